package com.selnovio.fiberscopeapp

import android.app.Application
import com.selnovio.fiberanalyser.FiberAnalyser
import com.selnovio.report.ResourcesLoader
import di.getAllModules
import app.files.AndroidLogTree
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import za.a_2

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        // Koin starts before anything else, so the modules from getAllModules are registered
        // before any component asks for a dependency.
        initKoin()
        FiberAnalyser.Init(this)
        ResourcesLoader.init(this)
        a_2.a.l(AndroidLogTree())
    }

    private fun initKoin() {
        startKoin {
            androidContext(this@App)
            androidLogger()
            modules(getAllModules())
        }
    }
}
