package com.selnovio.fiberscopeapp

import android.app.Application
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.report.ResourcesLoader
import app.di.allModules
import app.files.AndroidLogTree
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import timber.log.Timber

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Koin starts before anything else, so the modules from allModules are registered
        // before any component asks for a dependency.
        initKoin()
        FiberAnalyser.Init(this)
        ResourcesLoader.init(this)
        Timber.plant(AndroidLogTree())
    }

    private fun initKoin() {
        startKoin {
            androidContext(this@App)
            androidLogger()
            modules(allModules)
        }
    }
}
