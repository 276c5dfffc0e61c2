/*
 * Sets up app-wide helpers when the process starts and keeps a count of started activities, so
 * other code can ask whether any screen is on view. The count goes up on each start and down on
 * each stop.
 */
package kr.pelvara.common.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.core.AppContext
import app.util.Prefs
import app.util.ThemeManager

class RanchatApplication : Application() {

    /** Activities started and not yet stopped; above zero the app is on screen. */
    private var startedActivities = 0

    override fun onCreate() {
        super.onCreate()
        AppContext.init(this)
        Prefs.init()
        ThemeManager.applyDefaultTheme()
        // Starts and stops are counted in pairs. While one activity hands over to another, the new
        // one starts before the old one stops, so the count goes 1, 2, 1 and never reads zero in
        // between.
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                startedActivities++
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities--
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /**
     * True between an activity's onStart and its onStop. For example, the count is 1 after one
     * start and 0 after the matching stop.
     */
    fun isForeground(): Boolean = startedActivities > 0
}
