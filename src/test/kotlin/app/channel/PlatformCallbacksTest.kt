/*
 * Exercises the remaining PluginHandler roles against Robolectric components: flow collection, a
 * content provider client, app-id preferences, a map provider and loader, analytics events, a
 * one-way binder call, and task completion. FontProvider echoes its query's selection and single
 * argument back as one row, so the test sees exactly what the client sent.
 */
package app.channel

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import client.ServiceClient
import client.ServiceProxy
import common.ParcelableRequest
import completion.ResultSource
import holder.ServiceHolder
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import loader.ContextHolder
import loader.ContextLoader
import measurement.AnalyticsHelper
import measurement.AnalyticsService
import measurement.analytics
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class FontProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * args?.single() throws unless exactly one argument is passed.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(arrayOf("selection", "arg")).apply { addRow(arrayOf(selection, args?.single())) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class PlatformCallbacksTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun flowEmitsAndReleasesItsCollector() = runBlocking {
        // The collector is kept so it can be tried again after collection ends.
        lateinit var emitter: FlowCollector<Any?>
        assertEquals(listOf(1, "b"), PluginHandler { emitter = it; it.emit(1); it.emit("b") }.toList())
        // Emitting after toList returns must throw, which shows the collector was released.
        assertTrue(runCatching { emitter.emit(2) }.exceptionOrNull() is IllegalStateException)
        // Even when the flow body throws, the error reaches toList and the kept collector is still
        // released.
        val failing = PluginHandler { emitter = it; throw IOException() }
        assertTrue(runCatching { failing.toList() }.exceptionOrNull() is IOException)
        assertTrue(runCatching { emitter.emit(3) }.exceptionOrNull() is IllegalStateException)
    }

    @Test
    fun fontProviderClient() {
        Robolectric.setupContentProvider(FontProvider::class.java, "fonts")
        val uri = Uri.parse("content://fonts/query")
        // The query is expected to reach the provider for the uri's authority, with "query = ?" as
        // its selection.
        val fonts = PluginHandler(context, uri)
        fonts.query(uri, null, arrayOf("Roboto"))!!.use {
            it.moveToFirst()
            assertEquals(listOf("query = ?", "Roboto"), listOf(it.getString(0), it.getString(1)))
        }
        fonts.close()
        // close is expected to release the underlying ContentProviderClient.
        assertTrue(shadowOf(fonts.target as android.content.ContentProviderClient).isReleased)
        // With no provider for the authority, query is expected to return null and close to still
        // be callable.
        val none = PluginHandler(context, Uri.parse("content://none/query"))
        assertNull(none.query(uri, null, arrayOf("Roboto")))
        none.close()
    }

    @Test
    fun appIdStoreClearsRestoredPreferences() {
        val preferences = context.getSharedPreferences("com.google.android.gms.appid", 0)
        preferences.edit().putString("token", "t").commit()
        // The first store is expected to create the no-backup marker file and clear existing
        // preferences. Once the marker exists, a second store keeps them until clearPreferences
        // runs.
        PluginHandler(context)
        assertTrue(File(context.noBackupFilesDir, "com.google.android.gms.appid-no-backup").exists())
        assertTrue(preferences.all.isEmpty())
        preferences.edit().putString("token", "t").commit()
        val store = PluginHandler(context)
        assertEquals("t", preferences.getString("token", null))
        store.clearPreferences()
        assertTrue(preferences.all.isEmpty())
    }

    @Test
    fun mapProviderAndLoader() {
        val provider = PluginHandler()
        assertTrue(provider.get() is HashMap<*, *>)
        assertSame(provider.get(), provider.get())
        // createLoader is expected to reach the ContextHolder through ServiceHolder and return a
        // ContextLoader over the same context.
        assertSame(context, (PluginHandler(13, ServiceHolder(13, ContextHolder(context))).createLoader() as ContextLoader).context)
    }

    @Test
    fun loggerAndEvents() {
        val service = Robolectric.setupService(AnalyticsService::class.java)
        val handler = PluginHandler(14, service)
        // Expects the logger from the service's AnalyticsHelper, and the same object on every
        // call.
        assertSame(service.helper!!.logger, handler.getLogger())
        assertSame(handler.getLogger(), handler.getLogger())
        // A fresh analytics object was never marked initialized, so the check throws.
        assertThrows(IllegalStateException::class.java) { AnalyticsHelper.ensureInitialized(analytics()) }

        val params = Bundle()
        handler.logEvent("app", "open", params)
        // An empty app id is expected to be dropped with a warning. The logged event reaches
        // events only after the main looper runs.
        handler.logEvent("", "close", null)
        assertTrue(service.events.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(Triple("app", "open", params)), service.events)
        assertTrue(ShadowLog.getLogs().any { it.msg == "AppId not known when logging event: close" })
    }

    @Test
    fun acceptSendsOneWayTransaction() {
        val sent = ArrayList<String>()
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("remote.Service")
                // An int flag of 1 means a bundle follows; any other value means no request was
                // sent.
                val request = if (data.readInt() == 1) data.readBundle(javaClass.classLoader)!!.getString("k") else "none"
                sent.add("$code $flags $request")
                return true
            }
        }
        val client = ServiceClient(ServiceProxy(binder, "remote.Service"))
        val source = ResultSource()
        PluginHandler(16, ParcelableRequest(Bundle().apply { putString("k", "v") })).accept(client, source)
        PluginHandler(16, null).accept(client, ResultSource())
        // Both calls are expected to use transaction code 1 with the one-way flag 1, and the
        // source to be completed with null.
        assertEquals(listOf("1 1 v", "1 1 none"), sent)
        assertTrue(source.task.isComplete)
        assertNull(source.task.result)
    }

    @Test
    fun onCompleteCountsDown() {
        val latch = CountDownLatch(2)
        val source = ResultSource()
        // Registering before completion does not count down; setResult then runs the listener
        // once.
        source.task.addOnCompleteListener(PluginHandler(17, latch))
        assertEquals(2, latch.count)
        source.setResult(null)
        assertEquals(1, latch.count)
        // Adding after completion calls the listener at once, bringing the count to zero.
        source.task.addOnCompleteListener(PluginHandler(17, latch))
        assertEquals(0, latch.count)
    }
}
