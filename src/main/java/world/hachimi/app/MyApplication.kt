/*
 * Process-level startup: stores the application context, starts Koin with appModule, then
 * initializes the shared GlobalStore.
 */
package world.hachimi.app

import android.app.Application

import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

import world.hachimi.app.di.appModule
import world.hachimi.app.model.GlobalStore

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Set first, so applicationContext is ready before Koin or GlobalStore.initialize run.
        initializeGlobalContext(this)

        val koin = startKoin {
            androidContext(this@MyApplication)
            modules(appModule)
        }.koin
        val globalStore = koin.get<GlobalStore>()
        globalStore.initialize()
    }
}
