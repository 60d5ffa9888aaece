/*
 * Declares the Koin dependency graph. One module holds app-wide singletons for system services and
 * the device and chart managers. The other modules each bind view models to a scope named after a
 * fragment type. Singletons are built lazily on first request and shared. Scoped instances are
 * created per scope instance and released when that scope closes.
 */
package com.priroto.sensor.koin

import android.bluetooth.BluetoothManager
import android.content.Context
import android.hardware.usb.UsbManager
import com.priroto.sensor.device.DeviceManager
import com.priroto.sensor.ui.chart.ChartManager
import com.priroto.sensor.ui.chart.GraphFragment
import com.priroto.sensor.ui.chart.VisualizationViewModel
import com.priroto.sensor.ui.chartsetting.ChartSettingFragment
import com.priroto.sensor.ui.chartsetting.ChartSettingMoreFragment
import com.priroto.sensor.ui.digitalview.DigitalViewFragment
import com.priroto.sensor.ui.digitalview.DigitalVisualizationManager
import com.priroto.sensor.ui.griddata.GridDataFragment
import com.priroto.sensor.ui.griddata.GridDataViewModel
import com.priroto.sensor.ui.sensorsettings.SensorSettingFragment
import com.priroto.sensor.ui.sensorsettings.SensorSettingMoreFragment
import com.priroto.sensor.ui.sensorsettings.SensorSettingViewModel
import com.priroto.sensor.ui.sensorsettings.SettingInteractor
import com.priroto.sensor.utility.ActivityLifecycleCallbacks
import org.koin.core.qualifier.named
import org.koin.dsl.module

val application = module {
    // A Context must be registered in Koin before these definitions resolve; a null service makes
    // the cast throw when first requested.
    single { get<Context>().getSystemService(Context.USB_SERVICE) as UsbManager }
    single { get<Context>().getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }
    // Both constructor arguments are resolved by parameter type from the Koin graph.
    single { DeviceManager(get(), get()) }
    // Koin caches whatever getInstance returns on the first request and hands out that same object
    // afterwards.
    single { ChartManager.getInstance() }
    single { DigitalVisualizationManager() }
    single { ActivityLifecycleCallbacks() }

}
val graphViewModel = module {
    // The scope is named by the fragment type, so only a scope created for a GraphFragment can
    // resolve this view model.
    scope(named<GraphFragment>()) {
        scoped { VisualizationViewModel(get()) }
    }
}

val digitalViewModel = module {
    // This is the same view model class as in the graph scope, but a separate instance per
    // DigitalViewFragment scope.
    scope(named<DigitalViewFragment>()) {
        scoped { VisualizationViewModel(get()) }
    }
}

val dataViewModel = module {
    scope(named<GridDataFragment>()) {
        scoped { GridDataViewModel(get()) }
    }
}
val sensorSettingViewModel = module {
    scope(named<SensorSettingFragment>()) {
        // All four setting scopes repeat this pair, so each fragment type gets its own interactor
        // and view model instead of sharing one.
        scoped { SettingInteractor(get(), get()) }
        scoped { SensorSettingViewModel(get()) }
    }
}

val chartSettingMoreViewModel = module {
    scope(named<ChartSettingMoreFragment>()) {
        scoped { SettingInteractor(get(), get()) }
        scoped { SensorSettingViewModel(get()) }
    }
}
val chartSettingViewModel = module {
    scope(named<ChartSettingFragment>()) {
        scoped { SettingInteractor(get(), get()) }
        scoped { SensorSettingViewModel(get()) }
    }
}
val sensorSettingViewModelMore = module {
    scope(named<SensorSettingMoreFragment>()) {
        scoped { SettingInteractor(get(), get()) }
        scoped { SensorSettingViewModel(get()) }
    }
}
