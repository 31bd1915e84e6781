/*
 * Serves the API through a ContentProvider where only call() does work: it identifies the caller
 * by Binder uid and packages, then authorizes the caller and runs the request on the IO dispatcher
 * with the calling identity cleared. It returns the ExternalApiResponse as a Bundle. Every
 * URI-based override goes through unsupported(), which repeats the access decision only to choose
 * which exception to throw. onCreate starts CLI publishing on a background thread and installs
 * change notifications.
 */
package com.torvovik.clustertune.api

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.os.Binder
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.Process
import com.torvovik.clustertune.api.contract.ClusterTuneApi
import com.torvovik.clustertune.cli.CliLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class ClusterTuneApiProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        val app = requireNotNull(context).applicationContext
        // ContentProvider.onCreate runs on the main thread at process start, so publishing is
        // moved off it and onCreate returns without waiting.
        Thread({ CliLauncher.publish(app) }, "clustertune-cli-launcher").start()
        // The provider starts with the app's process, so the API's change notifications start here.
        ExternalApiChanges.install(app)
        return true
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val app = requireNotNull(context)
        // The uid must be read before clearCallingIdentity, which makes later getCallingUid calls
        // report this process instead.
        val uid = Binder.getCallingUid()
        val packages = app.packageManager.getPackagesForUid(uid)?.toList().orEmpty()
        // The saved token is restored in finally, so the caller's identity comes back even when
        // authorization or execution throws.
        val identity = Binder.clearCallingIdentity()
        return try {
            // runBlocking holds the binder thread until the suspend authorization and request
            // finish on Dispatchers.IO.
            runBlocking(Dispatchers.IO) {
                when (val outcome = authorize(app, uid, packages)) {
                    is AccessOutcome.Refused -> outcome.response.toBundle()
                    is AccessOutcome.Granted -> {
                        // Unreadable extras become an invalid_argument response instead of an
                        // exception to the caller.
                        val values = readExtras(extras) ?: return@runBlocking ExternalApiResponse(false, "invalid_argument", "Invalid extras").toBundle()
                        // Only granted callers reach this line, and the label chosen by
                        // authorizeCaller goes with the raw method name and arg.
                        ExternalApiRequests.execute(app, outcome.callerLabel, method, arg, values).toBundle()
                    }
                }
            }
        } finally {
            Binder.restoreCallingIdentity(identity)
        }
    }

    override fun call(authority: String, method: String, arg: String?, extras: Bundle?): Bundle? {
        // Any other authority throws before any access check or request runs.
        if (authority != "com.torvovik.clustertune.api") throw IllegalArgumentException("Unknown API authority")
        return call(method, arg, extras)
    }

    /**
     * decideAccess judges the caller from its uid, this process's uid, its packages and the
     * registry's current entries. authorizeCaller turns that into Refused or Granted, using the
     * callbacks to label packages, prompt the user and record use. The second argument is "root"
     * only for ROOT_UID.
     */
    private suspend fun authorize(app: Context, uid: Int, packages: List<String>): AccessOutcome {
        val registry = ExternalApiRequests.container(app).appAccess
        return authorizeCaller(
            decideAccess(uid, Process.myUid(), packages, registry.current()),
            if (uid == ROOT_UID) "root" else "ClusterTune",
            labelFor = { packageName -> accessLabel(app, packageName) },
            showPrompt = { request -> AppAccessPrompt.show(app, request) },
            recordUse = { owner -> registry.recordUse(owner) },
            nowMillis = System.currentTimeMillis(),
        )
    }

    // Copies the extras into a map; null when the bundle can't be read.
    private fun readExtras(extras: Bundle?): Map<String, Any?>? = try {
        // An empty bundle is treated like a missing one, so both give an empty map. A
        // RuntimeException while reading keys or values gives null.
        val source = if (extras?.isEmpty == false) extras else null
        (source?.keySet()?.associateWith { source.get(it) } ?: emptyMap())
    } catch (_: RuntimeException) { null }

    /**
     * Declared Nothing, so it always throws. Unlike call(), it runs only decideAccess, so it shows
     * no prompt and records no use.
     */
    private fun unsupported(): Nothing {
        val app = requireNotNull(context)
        val uid = Binder.getCallingUid()
        val packages = app.packageManager.getPackagesForUid(uid)?.toList().orEmpty()
        val identity = Binder.clearCallingIdentity()
        val access = try {
            runBlocking(Dispatchers.IO) { decideAccess(uid, Process.myUid(), packages, ExternalApiRequests.container(app).appAccess.current()) }
        } finally {
            Binder.restoreCallingIdentity(identity)
        }
        // Callers with access learn to use call(); all others get SecurityException.
        if (access == CallerAccess.Trusted || access is CallerAccess.Allowed) throw UnsupportedOperationException("Use ContentResolver.call with a ClusterTune API method")
        throw SecurityException("This app is not allowed to use ClusterTune's API")
    }

    override fun query(uri: android.net.Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): android.database.Cursor? = unsupported()
    override fun getType(uri: android.net.Uri): String? = unsupported()
    override fun getTypeAnonymous(uri: android.net.Uri): String? = unsupported()
    override fun getStreamTypes(uri: android.net.Uri, mimeTypeFilter: String): Array<out String>? = unsupported()
    override fun insert(uri: android.net.Uri, values: android.content.ContentValues?): android.net.Uri? = unsupported()
    override fun bulkInsert(uri: android.net.Uri, values: Array<out android.content.ContentValues?>): Int = unsupported()
    override fun update(uri: android.net.Uri, values: android.content.ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = unsupported()
    override fun delete(uri: android.net.Uri, selection: String?, selectionArgs: Array<out String>?): Int = unsupported()
    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> = unsupported()
    override fun openFile(uri: android.net.Uri, mode: String): ParcelFileDescriptor? = unsupported()
    override fun openAssetFile(uri: android.net.Uri, mode: String): AssetFileDescriptor? = unsupported()
    override fun openTypedAssetFile(uri: android.net.Uri, mimeTypeFilter: String, opts: Bundle?): AssetFileDescriptor? = unsupported()
    override fun canonicalize(url: android.net.Uri): android.net.Uri? = unsupported()
    override fun uncanonicalize(url: android.net.Uri): android.net.Uri? = unsupported()
    override fun refresh(uri: android.net.Uri, args: Bundle?, cancellationSignal: android.os.CancellationSignal?): Boolean = unsupported()
}

/**
 * api_version is always present, and a null message is left out while a longer one is cut to 1000
 * characters. data travels as its toString() text.
 */
internal fun ExternalApiResponse.toBundle(): Bundle =
    Bundle().apply {
        putInt("api_version", ClusterTuneApi.VERSION)
        putBoolean("ok", ok)
        putString("code", code)
        message?.let { putString("message", it.take(1000)) }
        putString("data", data.toString())
    }
