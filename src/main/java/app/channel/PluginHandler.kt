/*
 * A single class that takes on many callback roles, choosing its behaviour by an integer kind and
 * an untyped target that each method casts to the type it needs. The constructors set kind and
 * target together. One registers a Flutter spellcheck or navigation method channel, one wraps a
 * suspend block so the object acts as a cold Flow, one opens an unstable content provider client,
 * one prepares a preferences store and clears it after a restore, and the no-arg one starts with
 * an empty map. Most overrides forward to the target, so calling a method whose target type
 * doesn't match the construction throws ClassCastException. onMethodCall is the one method that
 * branches on kind.
 */
package app.channel

import measurement.ServiceStarter
import measurement.PostedAction
import measurement.AnalyticsService
import measurement.AnalyticsHelper
import measurement.analytics

import activity.PluginCallback
import activity.ViewListener

import android.app.Activity
import android.app.Service
import android.content.ContentProviderClient
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View

import api.RemoteCall

import binding.PluginBinding

import cancel.Cancelable

import client.ServiceClient
import client.ServiceProxy

import com.dexterous.flutterlocalnotifications.PermissionRequestListener
import com.google.android.gms.internal.measurement.BaseProxy

import common.ApiClient
import common.ParcelableRequest

import completion.Listener
import completion.PendingResult
import completion.ResultSource

import connection.ServiceConnector

import content.ExecutorCloser
import content.Provider

import dart.EngineExecutor
import dart.MessageDispatcher

import flowinternal.SafeCollectorHolder

import handlers.Receiver

import holder.ServiceHolder

import loader.ContextHolder
import loader.ContextLoader

import locale.LocalizationHelper

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import menu.MenuBuilder
import menu.MenuCallback
import menu.MenuEntry
import menu.MenuItemHolder
import menu.MenuItemImpl
import menu.MenuState

import messaging.BinaryReply
import messaging.Callback
import messaging.MessageHandler
import messaging.MethodCall
import messaging.MethodChannel
import messaging.MethodResult
import messaging.ReplyCallback
import messaging.StandardCodec
import messaging.StringCodec

import org.json.JSONException
import org.json.JSONObject

import processtext.TextProcessor

import recycler.LayoutListener
import recycler.LayoutManager
import recycler.LayoutParams

import reply.ReplyResult

import storage.NoBackupFiles

import tasks.Task

import widget.ActionMenuState
import widget.ActivityDelegate
import widget.Dispatcher
import widget.ViewHolder

/**
 * Multi-purpose callback whose behaviour depends on [kind]; [target] holds the object it works on.
 */
class PluginHandler(
    val kind: Int,
    var target: Any?
) : ServiceStarter, PluginCallback, Flow<Any?>,
    PermissionRequestListener, Listener, Provider, ServiceConnector, Callback, ActivityDelegate, Presenter, RemoteCall,
    LayoutListener, MessageHandler, ViewHolder, MenuCallback, Cancelable {

    /**
     * The kind equals the tag passed in. Tag 25 registers the spellcheck channel with the string
     * codec and a ServiceHolder wrapping this object as handler, leaving target null. Any other
     * tag registers the navigation channel with the standard codec, keeps that channel in target
     * and routes its calls to a Receiver.
     */
    constructor(messenger: EngineExecutor, tag: Int) : this(tag, null) {
        when(tag) {
            25 -> {
                val holder = ServiceHolder(25, this)
                MethodChannel(messenger, "flutter/spellcheck", StringCodec.instance, null).setMethodCallHandler(holder)
            }
            else -> {
                val receiver = Receiver(4)
                val channel = MethodChannel(messenger, "flutter/navigation", StandardCodec.instance, null)
                target = channel
                channel.setMethodCallHandler(receiver)
            }
        }
    }

    /**
     * Kind 6. The target is the suspend block that collect runs, so each collect call runs the
     * block afresh.
     */
    constructor(block: suspend (FlowCollector<Any?>) -> Unit) : this(6, block)

    /**
     * Kind 10. The target is null when no provider matches the uri, and query and close both allow
     * for that.
     */
    constructor(context: Context, uri: Uri) : this(10, null) {
        target = context.contentResolver.acquireUnstableContentProviderClient(uri)
    }


    /**
     * Kind 18. The no-backup directory is not restored from a backup, so a missing marker file
     * together with non-empty preferences means the preferences came from a restore, and they are
     * wiped. On a first run the marker is created while the preferences are still empty, so
     * nothing is cleared. On later runs the marker exists and the check is skipped.
     */
    constructor(context: Context) : this(18, null) {
        val preferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        target = preferences
        val marker = File(NoBackupFiles.getNoBackupFilesDir(context), "com.google.android.gms.appid-no-backup")
        if (!marker.exists())
            try {
                // createNewFile returns false if the file appeared in the meantime, and in that
                // case nothing is cleared.
                if (marker.createNewFile()) {
                    val empty: Boolean
                    // This takes the same lock that @Synchronized gives clearPreferences, so the
                    // emptiness read can't interleave with a clear.
                    synchronized(this) {
                        empty = preferences.all.isEmpty()
                    }
                    if (!empty) {
                        Log.i("FirebaseMessaging", "App restored, clearing state")
                        clearPreferences()
                    }
                }
            } catch (e: IOException) {
                // The failure is only logged at debug level, and construction still completes with
                // the preferences in target.
                if (Log.isLoggable("FirebaseMessaging", Log.DEBUG))
                    Log.d("FirebaseMessaging", "Error creating file in no backup dir: " + e.message)
            }
    }

    /**
     * Kind 0, with an empty HashMap as the target.
     */
    constructor() : this(0, HashMap<Any, Any>())

    companion object {
        // Volatile, so a value written from one thread is seen by reads on other threads.
        @Volatile
        var instance: PluginHandler? = null

        // Joins two parts with fixed separators, e.g. joinKey("a", "b") gives "a|T|b|*".
        fun joinKey(s: String, s1: String): String {
            return s + "|T|" + s1 + "|*";
        }
    }

    /**
     * commit writes synchronously, so the cleared state is persisted before this returns. Only
     * valid when target holds SharedPreferences (kind 18).
     */
    @Synchronized
    fun clearPreferences() {
        val sharedPreferences = target as SharedPreferences
        sharedPreferences.edit().clear().commit()
    }

    /**
     * Requires target to be a Service. The logger is initialized before it is handed out.
     */
    fun getLogger(): analytics {
        val logger = AnalyticsHelper.getInstance(target as Service, null, null).logger
        AnalyticsHelper.ensureInitialized(logger)
        return logger
    }

    /**
     * Sends the request held in target to the remote service as a one-way binder call. The parcel
     * holds the interface token, then 0 for a null request, or 1 followed by the request's own
     * parcel form. A one-way call has no reply parcel, so the result source is completed with null
     * as soon as transact returns.
     */
    override fun accept(client: Any, completion: Any) {
        val apiClient: ApiClient = client as ServiceClient
        val source = completion as ResultSource
        val proxy: BaseProxy = apiClient.getService() as ServiceProxy

        val n = target as ParcelableRequest?
        val parcel = Parcel.obtain()
        parcel.writeInterfaceToken(proxy.descriptor)
        if (n == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            n.writeToParcel(parcel, 0)
        }
        try {
            proxy.remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            parcel.recycle()
        }

        source.setResult(null)

    }

    override fun createLoader(): Any {
        // Expects target to be a ServiceHolder whose own target is a ContextHolder.
        val context = ((target as ServiceHolder).target as ContextHolder).context
        return ContextLoader(context)
    }

    /**
     * Counts the latch down once, releasing a thread that waits for this task to finish.
     */
    override fun onComplete(task: PendingResult) {
        (target as CountDownLatch).countDown()
    }

    override fun setEnabledState(enabled: Boolean) {
        (target as MethodResult).success(enabled)
    }

    override fun setMessageHandler(channel: String, handler: BinaryReply?) {
        (target as MessageDispatcher).setMessageHandler(channel, handler, null)
    }

    /**
     * Returns the raw target whatever the kind.
     */
    override fun get(): Any? {
        return target
    }

    override fun createTask(): Task {
        // A fresh StandardCodec is passed as the options for each task created.
        val options = StandardCodec()
        val n = target as MessageDispatcher
        return n.createTaskWith(options)
    }

    /**
     * Kind 22 serves localization lookups from a JSON argument with "key" and an optional
     * "locale". Kinds other than 21 and 22 serve process-text calls. When the binding has no
     * plugin, no reply of any kind is sent.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when(kind) {
            21 -> {
                target as Receiver
                return
            }
            22 -> {
                val binding = target as PluginBinding
                if ((binding.plugin as PluginHandler?) != null) {
                    if (call.method != "Localization.getStringResource") {
                        (result as ReplyResult).notImplemented()
                    } else {
                        val b = call.arguments as JSONObject
                        try {
                            val string = b.getString("key")
                            var locale: String? = null
                            val has = b.has("locale")
                            // Without "locale" the value stays null, and the lookup uses the app's
                            // current configuration.
                            if (has) {
                                locale = b.getString("locale")
                            }
                            // A missing resource gives null, which is still sent as a success
                            // reply.
                            val resource: String? =
                                (binding.plugin as PluginHandler).getStringResource(string, locale)
                            (result as ReplyResult).success(resource)
                        } catch (e: JSONException) {
                            // A JSONException, for instance when "key" is absent, becomes an error
                            // reply with code "error".
                            val message = e.message
                            (result as ReplyResult).error("error", message, null)
                        }

                    }
                }
            }
            else -> {
                val binding = target as PluginBinding
                val processor = binding.plugin as TextProcessor?
                if (processor != null) {
                    val method = call.method
                    val arguments = call.arguments
                    when(method) {
                        "ProcessText.processTextAction" -> {
                            try {
                                // The arguments list is positional: index 0 is the action id, 1
                                // the text, 2 the read-only flag. Only IllegalStateException is
                                // turned into an error reply here.
                                val list = arguments as ArrayList<*>
                                val id: String = list[0] as String
                                val text = list[1] as String
                                val readOnly = list[2] as Boolean
                                // The processor gets the result object itself and is responsible
                                // for replying.
                                processor.processTextAction(id, text, readOnly, result)
                            } catch (e: IllegalStateException) {
                                val message = e.message
                                (result as ReplyResult).error("error", message , null)
                            }
                        }
                        "ProcessText.queryTextActions" -> {
                            try {
                                val actions = processor.queryTextActions()
                                (result as ReplyResult).success(actions)
                            } catch (e: IllegalStateException) {
                                val message = e.message
                                (result as ReplyResult).error("error", message, null)
                            }
                        }
                        else -> {
                            (result as ReplyResult).notImplemented()
                        }
                    }
                }
            }
        }
    }

    override fun setMessageHandler(channel: String, handler: BinaryReply?, task: Task?) {
        // Passes the task queue through, so the handler runs on that queue instead of the default
        // one.
        val dispatcher = target as MessageDispatcher
        dispatcher.setMessageHandler(channel, handler, task)
    }

    override fun sendBinaryMessageWithReply(channel: String, message: ByteBuffer?, reply: ReplyCallback?) {
        (target as MessageDispatcher).sendBinaryMessageWithReply(channel, message, reply)
    }

    /**
     * An empty or null appId causes the event to be dropped with a warning. Otherwise the event is
     * posted to the service's scheduler as a PostedAction.
     */
    override fun logEvent(appId: String?, name: String?, params: Bundle?) {
        val service = target as AnalyticsService
        if (TextUtils.isEmpty(appId)) {
            val helper = service.helper
            // When the service has no helper, the event is dropped without any log.
            if (helper != null) {
                val logger = helper.logger
                AnalyticsHelper.ensureInitialized(logger)
                logger.warnings.log(name, "AppId not known when logging event")
            }
            return
        }
        service.getScheduler().post(PostedAction(this, appId, name, params))
    }

    /**
     * Fails the new request with code "permissionRequestInProgress" while an earlier one is
     * pending.
     */
    override fun reportRequestInProgress() {
        (target as MethodResult).error("permissionRequestInProgress", "Another permission request is already in progress", null)
    }

    override fun query(uri: Uri, projection: Array<String>?, selectionArgs: Array<String>?): Cursor? {
        // A null client, meaning no provider was found at construction, yields a null cursor. The
        // selection is fixed as "query = ?", so selectionArgs must supply the single value for
        // that placeholder.
        val client = target as ContentProviderClient? ?: return null
        return try {
            client.query(uri, projection, "query = ?", selectionArgs, null, null)
        } catch (e: RemoteException) {
            // A RemoteException, such as when the provider process has died, is logged and mapped
            // to null.
            Log.w("FontsProvider", "Unable to query the content provider", e)
            null
        }
    }

    /**
     * Looks up a string resource by name in the app package. With a locale tag, it copies the
     * current configuration, sets that locale and reads through a configuration context. For key
     * "title" with tag "fr", the French value is returned if it exists. An identifier of 0 means
     * no such resource, and the result is null.
     */
    fun getStringResource(key: String, localeTag: String?): String? {
        val helper = target as LocalizationHelper
        var context = helper.context
        if (localeTag != null) {
            val locale = LocalizationHelper.localeFromString(localeTag)
            val configuration = Configuration(helper.context.resources.configuration)
            configuration.setLocale(locale)
            context = helper.context.createConfigurationContext(configuration)
        }
        // The package name comes from the base context. The configuration context only changes
        // resources, not the package.
        val packageName = helper.context.packageName
        val identifier = context.resources.getIdentifier(key, "string", packageName)
        if (identifier != 0) {
            return context.resources.getString(identifier)
        }
        return null
    }

    override fun getParentStart(): Int {
        // The start bound of the usable area is the parent's left padding.
        return ((target as LayoutManager)).getPaddingLeft()
    }

    override fun getViewAt(index: Int): View? {
        val manager = target as LayoutManager
        return manager.getChildAt(index)
    }

    override fun addListener(listener: ViewListener) {
        (target as Dispatcher).addListener(listener)
    }

    override fun sendBinaryMessage(s: String, byteBuffer: ByteBuffer?) {
        (target as MessageDispatcher).sendBinaryMessageWithReply(s, byteBuffer, null)
    }

    override fun getActivity(): Activity {
        return (target as Dispatcher).activity
    }

    /**
     * Returns false for the state's own root menu. For any other menu it defers to the callback,
     * and returns false when there is none.
     */
    override fun shouldCollapseMenu(menu: MenuBuilder): Boolean {
        val state = target as ActionMenuState
        if (menu === state.menu) {
            return false
        }
        (menu as MenuItemImpl).item
        val q = state.callback
        if (q != null) {
            return q.shouldCollapseMenu(menu)
        }
        return false
    }

    override fun getViewLeftEdge(view: View): Int {
        val layoutParams = view.layoutParams as LayoutParams
        // Widens the view by its decoration inset and margin, e.g. left 50 with inset 4 and margin
        // 6 gives 40.
        return view.left - layoutParams.insets.left - layoutParams.leftMargin
    }

    override fun getViewRightEdge(view: View): Int {
        val layoutParams = view.layoutParams as LayoutParams
        // The mirror of the left edge, e.g. right 200 with inset 4 and margin 6 gives 210.
        return view.right + layoutParams.insets.right + layoutParams.rightMargin
    }

    override fun getParentEnd(): Int {
        val manager = target as LayoutManager
        // The end bound is the width minus the right padding, e.g. 500 − 16 = 484.
        return manager.width - manager.getPaddingRight()
    }

    override fun notifyMenuClosed(menu: MenuBuilder, allMenusAreClosing: Boolean) {
        // Closing a submenu closes the whole menu chain from its root before the callback is told.
        if (menu is MenuItemImpl) {
            menu.parentMenu.getRootMenu().close(false)
        }
        val q = (target as ActionMenuState).callback
        q?.notifyMenuClosed(menu, allMenusAreClosing)
    }

    /**
     * Drops every pending callback on the handler, then finds the entry whose menu is this menu.
     * It posts a PostedAction 200 ms later with the entry after that one, or null if the match is
     * last. Nothing is posted when there is no match, but earlier callbacks are removed either
     * way.
     */
    override fun scheduleMenuNavigation(menu: MenuBuilder, item: MenuItemHolder) {
        val state = target as MenuState
        val handler: Handler = state.handler
        handler.removeCallbacksAndMessages(null)
        val t = state.entries
        val size = t.size
        var i = 0
        while (true) {
            if (i >= size) {
                i = -1
                break
            }
            if (menu === (t[i] as MenuEntry).menu) {
                break
            }
            i++
        }
        if (i == -1) {
            return
        }
        // With 3 entries, a match at index 1 selects entry 2, while a match at index 2 gives 3,
        // which is past the end, so null.
        i++
        // the entry after the matching one, if any
        val menuEntry2: MenuEntry? = if (i < t.size) t[i] as MenuEntry else null
        // Using the menu as the token lets cancelMenuCallbacks remove just this posting.
        handler.postAtTime(PostedAction(this, menuEntry2, item, menu, 8), menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun cancelMenuCallbacks(menu: MenuBuilder, item: MenuItem) {
        (target as MenuState).handler.removeCallbacksAndMessages(menu)
    }

    /**
     * Picks a closing path by runtime type: AutoCloseable is closed, ExecutorService is shut down,
     * and anything else is released. A null target does nothing.
     */
    override fun close() {
        val unstableContentProviderClient = target as ContentProviderClient?
        if (unstableContentProviderClient != null) {
            if (unstableContentProviderClient is AutoCloseable) {
                unstableContentProviderClient.close()
                return
            }
            if (unstableContentProviderClient is ExecutorService) {
                ExecutorCloser.shutdown(unstableContentProviderClient)
                return
            }
            unstableContentProviderClient.release()
        }
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Wraps the collector with the caller's coroutine context before running the block, and
        // releases the wrapper in finally, so it is freed on normal completion, on exceptions and
        // on cancellation.
        val safeCollector = SafeCollectorHolder(collector, coroutineContext)
        try {
            @Suppress("UNCHECKED_CAST")
            val block = target as suspend (FlowCollector<Any?>) -> Unit
            block(safeCollector)
        } finally {
            safeCollector.release()
        }
    }


}
