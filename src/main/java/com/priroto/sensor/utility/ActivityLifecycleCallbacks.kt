/*
 * Tracks the activity most recently created or resumed, in currentActivity, once registered on the
 * Application.
 */
package com.priroto.sensor.utility

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Keeps the activity that was created or resumed last; it is dropped when destroyed.
 */
class ActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    var currentActivity: Activity? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The identity check keeps a late destroy of an older activity from clearing a newer one
        // resumed in between.
        if (currentActivity === activity) currentActivity = null
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
