/*
 * Application entry point. On startup it registers itself on the default EventBus, publishes
 * itself through the static instance, and plants a Timber tree that accepts only INFO and higher.
 */
package cn.belderia.scip

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class ScipApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // EventBus.register throws if the subscriber has no @Subscribe method, so onAgreedEvent
        // must stay even though its body is empty.
        EventBus.getDefault().register(this)
        instance = this
        initLogUtil()
    }
    @Subscribe
    fun onAgreedEvent(event: AgreedEvent) {

    }
    private fun initLogUtil() {
        //log初始化
        Timber.plant(CrashReportingTree())
    }
    /**
     * Returns true only if a running process matches both this pid and the application's declared
     * process name, which tells the main app process apart from other processes of the same app.
     */
    private fun isAppProcess(): Boolean {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningApps = am.runningAppProcesses
        val processName = this.applicationInfo.processName
        val pid = android.os.Process.myPid()
        for (procInfo in runningApps) {
            if (procInfo.pid == pid && processName == procInfo.processName) {
                return true
            }
        }
        return false
    }
    class CrashReportingTree : Timber.Tree() {
        override fun isLoggable(tag: String?, priority: Int): Boolean {
            return priority >= Log.INFO
        }
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        }
    }
    companion object {
        /**
         * Set in onCreate. Reading it before Application.onCreate has run throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: ScipApplication
            private set
    }
}
