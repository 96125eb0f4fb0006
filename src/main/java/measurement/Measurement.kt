/*
 * Analytics plumbing. AnalyticsService creates the process-wide AnalyticsHelper on create, and
 * that helper's logger is marked initialized. PostedAction is a Runnable meant for a Handler: it
 * either records a logged event into the service's events list or, for kind 8, closes a menu and
 * performs an item.
 */
package measurement

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import app.channel.PluginHandler
import menu.MenuBuilder
import menu.MenuEntry
import menu.MenuItemHolder

interface ServiceStarter {
    fun logEvent(appId: String?, name: String?, params: Bundle?)
}

class AnalyticsService : Service() {
    var helper: AnalyticsHelper? = null
    /**
     * PostedAction appends here when it runs. PlatformCallbacksTest expects nothing until the main
     * looper runs the posted work.
     */
    val events = ArrayList<Triple<String?, String?, Bundle?>>()

    override fun onCreate() {
        super.onCreate()
        helper = AnalyticsHelper.getInstance(this, null, null)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each call makes a new Handler on the main looper, so anything posted through it runs on the
     * main thread in posting order.
     */
    fun getScheduler() = Handler(Looper.getMainLooper())
}

class AnalyticsHelper private constructor() {
    val logger = analytics()

    companion object {
        private var instance: AnalyticsHelper? = null

        // Returns the one shared instance. The first call creates it and marks its logger
        // initialized; later calls return that same instance.
        @Synchronized
        fun getInstance(context: Context, a: Any?, b: Any?): AnalyticsHelper =
            instance ?: AnalyticsHelper().also { it.logger.initialized = true; instance = it }

        fun ensureInitialized(logger: analytics) {
            // A logger made outside getInstance stays uninitialized and fails this check.
            if (!logger.initialized) throw IllegalStateException("Component not initialized")
        }
    }
}

class analytics {
    var initialized = false
    val warnings = Warnings()

    class Warnings {
        fun log(arg: Any?, message: String) {
            Log.w("Measurement", "$message: $arg")
        }
    }
}

/** Kind 8 closes the next entry's menu, then performs the item; other kinds record the event in the service. */
class PostedAction(val handler: PluginHandler, val args: List<Any?>, val kind: Int) : Runnable {
    constructor(handler: PluginHandler, appId: String?, name: String?, params: Bundle?) :
            this(handler, listOf(appId, name, params), 0)

    constructor(handler: PluginHandler, entry: MenuEntry?, item: MenuItemHolder, menu: MenuBuilder, kind: Int) :
            this(handler, listOf(entry, item, menu), kind)

    override fun run() {
        if (kind == 8) {
            (args[0] as MenuEntry?)?.menu?.close(false)
            (args[2] as MenuBuilder).performItemAction(args[1] as MenuItemHolder)
        } else {
            (handler.target as AnalyticsService).events.add(Triple(args[0] as String?, args[1] as String?, args[2] as Bundle?))
        }
    }
}
