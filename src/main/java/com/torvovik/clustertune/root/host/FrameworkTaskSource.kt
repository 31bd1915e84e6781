/*
 * Tracks visible app tasks through the activity task manager's private interfaces, reached by
 * reflection. start registers a proxy listener whose binder calls changed for each recognised task
 * stack transaction except snapshot updates; read then asks for up to 512 tasks and turns the
 * visible ones owned by the given user into HostAppWindow entries; close unregisters that same
 * listener. All classes and members are resolved at construction, so a missing one throws when the
 * object is built.
 */
package com.torvovik.clustertune.root.host

import android.app.ActivityManager
import android.os.Binder
import android.os.Parcel
import java.lang.reflect.Proxy

// The task stack listener contract is private, so it is reached only through reflection.
internal class FrameworkTaskSource(
    private val changed: () -> Unit,
) : HostTaskSource {
    private val descriptor = "android.app.ITaskStackListener"
    private val listenerType = Class.forName(descriptor)
    private val managerType = Class.forName("android.app.IActivityTaskManager")
    private val manager = Class.forName("android.app.ActivityTaskManager")
        .getDeclaredMethod("getService")
        .invoke(null)
    private val taskInfoType = Class.forName("android.app.TaskInfo")
    private val visible = taskInfoType.getField("isVisible")
    private val focused = taskInfoType.getField("isFocused")
    private val display = taskInfoType.getField("displayId")
    private val activeTime = taskInfoType.getField("lastActiveTime")
    private val user = taskInfoType.getField("userId")
    /**
     * Prefers the four-parameter getTasks overload and falls back to the three-parameter one; read
     * chooses its argument list from parameterCount.
     */
    private val getTasks = managerType.methods.firstOrNull {
        it.name == "getTasks" && it.parameterTypes.contentEquals(
            arrayOf(Int::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!, Boolean::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!)
        )
    } ?: managerType.getMethod(
        "getTasks",
        Int::class.javaPrimitiveType!!,
        Boolean::class.javaPrimitiveType!!,
        Boolean::class.javaPrimitiveType!!,
    )
    /**
     * Maps each stub transaction code to its method name, so onTransact can tell listener calls
     * apart; codes not in the map go to Binder's default handling.
     */
    private val transactions = Class.forName("$descriptor\$Stub").declaredFields
        .filter { it.name.startsWith("TRANSACTION_") }
        .onEach { it.isAccessible = true }
        .associate { it.getInt(null) to it.name.removePrefix("TRANSACTION_") }
    private val callbackBinder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Answers the descriptor query so the system treats this binder as a task stack
            // listener.
            if (code == INTERFACE_TRANSACTION) {
                reply?.writeString(descriptor)
                return true
            }
            val method = transactions[code] ?: return super.onTransact(code, data, reply, flags)
            // enforceInterface throws if the parcel header does not carry this descriptor.
            data.enforceInterface(descriptor)
            // Snapshot updates do not change task membership or focus, so they are ignored.
            if (method != "onTaskSnapshotChanged") changed()
            return true
        }
    }
    /**
     * Only asBinder and Object methods do anything; every other listener method returns null,
     * because system callbacks arrive at callbackBinder.onTransact, not at the proxy.
     */
    private val listener = Proxy.newProxyInstance(listenerType.classLoader, arrayOf(listenerType)) { proxy, method, args ->
        when (method.name) {
            "asBinder" -> callbackBinder
            "equals" -> proxy === args?.firstOrNull()
            "hashCode" -> System.identityHashCode(proxy)
            "toString" -> "ClusterTune task listener"
            else -> null
        }
    }

    override fun start() {
        managerType.getMethod("registerTaskStackListener", listenerType).invoke(manager, listener)
    }

    override fun read(ownerUser: Int): List<HostAppWindow> {
        // Both calls ask for up to 512 tasks; -1 is passed only to the four-parameter overload.
        val tasks = if (getTasks.parameterCount == 4) {
            getTasks.invoke(manager, 512, false, false, -1)
        } else {
            getTasks.invoke(manager, 512, false, false)
        } as List<*>
        // Null when there is no focused root task, and then no window is marked focused.
        val focusedDisplay = managerType.getMethod("getFocusedRootTaskInfo").invoke(manager)
            ?.let(display::getInt)
        return tasks.mapNotNull { task ->
            val info = task as ActivityManager.RunningTaskInfo
            val activity = info.topActivity
            val packageName = activity?.packageName
            val displayId = display.getInt(info)
            // A task is kept only if it is visible, belongs to ownerUser, has a top activity with
            // a valid package name, and is on a non-negative display.
            if (visible.getBoolean(info)
                && user.getInt(info) == ownerUser
                && activity != null
                && packageName != null
                && displayId >= 0
                && HostTelemetryParsers.isValidPackageName(packageName)
            ) {
                HostAppWindow(
                    packageName = packageName,
                    displayId = displayId,
                    focused = focused.getBoolean(info) && focusedDisplay == displayId,
                    lastActiveTime = activeTime.getLong(info),
                    basePackageName = info.baseActivity?.packageName,
                )
            } else {
                null
            }
        }.distinct()
    }

    override fun close() {
        // Passes the same listener instance that start registered.
        managerType.getMethod("unregisterTaskStackListener", listenerType).invoke(manager, listener)
    }
}
