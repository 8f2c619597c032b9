package app.koin.holder

import org.koin.core.KoinApplication

fun createKoinApp(appDeclaration: KoinApplication.() -> Unit): KoinApplication {
    return KoinApplication.a().let { koinApplication ->
        GlobalKoinHolder.startKoin(koinApplication)
        koinApplication.appDeclaration()
        koinApplication.d()
        koinApplication
    }
}
