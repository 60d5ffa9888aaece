/*
 * Starts Koin when the application process is created, giving it the Android context, the
 * application module and the view-model modules, and then registers the activity lifecycle
 * callbacks object taken from the container. The registration has to follow startKoin, because
 * that object is fetched from the Koin instance started here.
 */
package com.priroto.sensor.application

import android.app.Application
import com.priroto.sensor.koin.application
import com.priroto.sensor.koin.chartSettingMoreViewModel
import com.priroto.sensor.koin.chartSettingViewModel
import com.priroto.sensor.koin.dataViewModel
import com.priroto.sensor.koin.digitalViewModel
import com.priroto.sensor.koin.graphViewModel
import com.priroto.sensor.koin.sensorSettingViewModel
import com.priroto.sensor.koin.sensorSettingViewModelMore
import com.priroto.sensor.utility.ActivityLifecycleCallbacks
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.java.KoinJavaComponent

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)

            modules(
                listOf(
                    application,
                    graphViewModel,
                    dataViewModel,
                    sensorSettingViewModel,
                    sensorSettingViewModelMore,
                    chartSettingViewModel,
                    chartSettingMoreViewModel,
                    digitalViewModel
                )
            )
        }

        // Resolved from the global Koin instance; if no loaded module defines
        // ActivityLifecycleCallbacks, Koin's get throws here and startup fails.
        registerActivityLifecycleCallbacks(KoinJavaComponent.getKoin().get<com.priroto.sensor.utility.ActivityLifecycleCallbacks>())
    }

}
