package com.torvovik.clustertune.overlay

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.os.IBinder
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.torvovik.clustertune.AppContainer
import com.torvovik.clustertune.apps.ForegroundAppInfo
import com.torvovik.clustertune.apps.VisibleAppSnapshot
import com.torvovik.clustertune.apps.VisibleAppWindowEvents
import com.torvovik.clustertune.apps.nominalDisplayRefreshRateFps
import com.torvovik.clustertune.autotune.AdaptiveTuneRuntime
import com.torvovik.clustertune.model.AppProfileAssignment
import com.torvovik.clustertune.model.PerformanceProfile
import com.torvovik.clustertune.ui.AppListAction
import com.torvovik.clustertune.ui.CompactOverlayMode
import com.torvovik.clustertune.ui.TunerViewModel
import com.torvovik.clustertune.ui.theme.ClusterTuneTheme
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Hosts the overlay windows: the left-edge handle, the compact profile picker (the quick tuner)
 * and the performance HUD. It is its windows' lifecycle, saved-state and view-model owner, and
 * stops once no window shows and no work of theirs runs.
 */
class OverlayHostService : Service(), LifecycleOwner, SavedStateRegistryOwner, ViewModelStoreOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry
    override val viewModelStore = ViewModelStore()

    lateinit var container: AppContainer
        private set
    lateinit var viewModel: TunerViewModel
        private set
    lateinit var windowController: OverlayWindowController
        private set

    /** The overlays show on the default display, so only its apps are the foreground. */
    val overlayDisplayId: Int = Display.DEFAULT_DISPLAY

    /** Windows of these packages (this app's overlays, the system UI) are never the foreground app. */
    val foregroundExcludedPackages: Set<String> by lazy { setOf(packageName, SYSTEM_UI_PACKAGE) }

    /** While one of these shows on top, the foreground app shown before stays. */
    val foregroundIgnoredPackages: Set<String> get() = foregroundExcludedPackages

    val foregroundAppResolver by lazy { ForegroundAppResolver(this) }

    // --- Compact profile picker state: one session per opening, named by its token.
    val compactProfilePickerForeground = MutableStateFlow<ForegroundAppInfo?>(null)
    val compactOverlayMode = MutableStateFlow(CompactOverlayMode.PROFILES)

    /** The picker's app profile switch: while on, a picked profile is saved for the app. */
    val compactAppProfileEnabled = MutableStateFlow(false)
    var compactAssignmentMutationJob: Job? = null
    internal val compactScrolledProfileIndex = mutableIntStateOf(0)
    var compactProfilePickerSession = 0L
        private set
    private var compactProfilePickerJob: Job? = null
    private var edgeHandleJob: Job? = null

    // --- Performance HUD state, published while it shows.
    val performanceHudForeground = MutableStateFlow<ForegroundAppInfo?>(null)
    val performanceHudTelemetry = MutableStateFlow(PerformanceHudTelemetryState())
    val performanceHudGraphHistory = MutableStateFlow(PerformanceHudGraphHistory())
    val performanceHudRefreshRateFps = MutableStateFlow<Int?>(null)
    val performanceHudVendorState = MutableStateFlow(PerformanceHudVendorState())
    val performanceHudModel = MutableStateFlow<PerformanceHudUiModel?>(null)
    val performanceHudVendorReader = PerformanceHudVendorReader()
    private var performanceHudJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        savedStateController.performRestore(null)
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
        container = AppContainer(this)
        viewModel = ViewModelProvider(this, viewModelFactory { initializer { TunerViewModel(container) } })[TunerViewModel::class.java]
        windowController = OverlayWindowController(getSystemService(Context.WINDOW_SERVICE) as WindowManager)
        // The windows are visible UI, which Compose only draws (and tests only find) when resumed.
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        lifecycleScope.launch { observeHudSettings() }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // A restart after the process died brings the handle back if it is still wanted.
            null, ACTION_SHOW_EDGE_HANDLE -> showEdgeHandleWindow()
            ACTION_SHOW_COMPACT_OVERLAY -> openCompactOverlay(
                intent.getStringExtra(EXTRA_MODE)?.let(CompactOverlayMode::valueOf) ?: CompactOverlayMode.PROFILES,
            )
            ACTION_TOGGLE_PERFORMANCE_HUD ->
                if (windowController.isPerformanceHudShowing) hidePerformanceHud() else showPerformanceHud()
        }
        stopIfIdle()
        return START_STICKY
    }

    override fun onDestroy() {
        OverlayType.entries.forEach(windowController::dismiss)
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        viewModelStore.clear()
        container.close()
        super.onDestroy()
    }

    /** Stops the service when no window shows and no picker mutation or HUD cleanup runs. */
    fun stopIfIdle() {
        val busy = !windowController.isIdle || edgeHandleJob != null || compactProfilePickerJob != null ||
            compactAssignmentMutationJob != null || performanceHudJob?.isActive == true
        if (!busy) stopSelf()
    }

    fun dismissOverlay(type: OverlayType) {
        when (type) {
            OverlayType.PERFORMANCE_HUD -> hidePerformanceHud()
            OverlayType.EDGE_HANDLE -> edgeHandleJob?.cancel()
            OverlayType.COMPACT_PROFILE_PICKER -> {
                compactProfilePickerJob?.cancel()
                compactProfilePickerJob = null
            }
        }
        windowController.dismiss(type)
        stopIfIdle()
    }

    private fun overlayParams(width: Int, height: Int, gravity: Int) = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT,
    ).also { it.gravity = gravity }

    private fun composeView(content: @Composable () -> Unit) = ComposeView(this).apply {
        setViewTreeLifecycleOwner(this@OverlayHostService)
        setViewTreeSavedStateRegistryOwner(this@OverlayHostService)
        setViewTreeViewModelStoreOwner(this@OverlayHostService)
        setContent(content)
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    // --- Edge handle -------------------------------------------------------------------------

    /** Shows the handle while the setting is on and overlays are allowed; removes it when the setting goes off. */
    private fun showEdgeHandleWindow() {
        if (edgeHandleJob != null) return
        val job = lifecycleScope.launch(start = CoroutineStart.LAZY) {
            try {
                if (!loadCompactSettings().leftEdgeProfilePickerEnabled || !OverlayPermission.canDrawOverlays(this@OverlayHostService)) return@launch
                windowController.show(OverlayType.EDGE_HANDLE, edgeHandleView(), overlayParams(dp(16), dp(120), Gravity.START or Gravity.CENTER_VERTICAL))
                container.settingsStorage.settings.first { !it.leftEdgeProfilePickerEnabled }
            } finally {
                windowController.dismiss(OverlayType.EDGE_HANDLE)
            }
        }
        edgeHandleJob = job
        job.invokeOnCompletion {
            if (edgeHandleJob === job) edgeHandleJob = null
            stopIfIdle()
        }
        job.start()
    }

    // A tap or a swipe away from the edge opens the picker; the view's own click does too, so a
    // click on the window (as a test or accessibility service makes it) works alike.
    private fun edgeHandleView(): View = composeView {
        val dragDistance = remember { mutableFloatStateOf(0f) }
        val swipeThresholdPx = with(LocalDensity.current) { 24.dp.toPx() }
        val settings by viewModel.settings.collectAsState()
        ClusterTuneTheme(settings) {
            Box(
                Modifier
                    .fillMaxSize()
                    .testTag(EDGE_HANDLE_TEST_TAG)
                    .pointerInput(Unit) { edgeHandleDragGesture(dragDistance, swipeThresholdPx, this@OverlayHostService) }
                    .clickable(onClick = ::openProfilePickerForForegroundApp)
                    .background(Color.Gray.copy(alpha = 0.5f), RoundedCornerShape(topEnd = 8.dp, bottomEnd = 8.dp)),
            )
        }
    }.also { it.setOnClickListener { openProfilePickerForForegroundApp() } }

    // --- Compact profile picker --------------------------------------------------------------

    fun openProfilePickerForForegroundApp() = openCompactOverlay(CompactOverlayMode.PROFILES)

    /**
     * Opens a new picker session in [mode] for the app in the foreground; while it shows, it
     * follows the foreground app.
     */
    fun openCompactOverlay(mode: CompactOverlayMode) {
        if (!OverlayPermission.canDrawOverlays(this)) return
        val session = ++compactProfilePickerSession
        compactProfilePickerJob?.cancel()
        RefreshLiveStateAction(viewModel)()
        compactProfilePickerJob = lifecycleScope.launch {
            val (settings, foreground, assignments) = loadCompactProfilePickerInputs(this@OverlayHostService)
            compactProfilePickerForeground.value = foreground
            compactOverlayMode.value = mode
            compactAppProfileEnabled.value = foreground != null && assignments.any { it.packageName == foreground.packageName }
            windowController.show(
                OverlayType.COMPACT_PROFILE_PICKER,
                composeView { CompactProfilePickerWindow(this@OverlayHostService, settings, session) },
                overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, Gravity.START),
            )
            VisibleAppWindowEvents.snapshots.collect(CompactProfilePickerCollector(this@OverlayHostService, mode, assignments, session))
        }.also { job ->
            job.invokeOnCompletion {
                if (compactProfilePickerJob === job) compactProfilePickerJob = null
                stopIfIdle()
            }
        }
    }

    /** The foreground app now, as the picker opens. */
    suspend fun detectForegroundApp(): ForegroundAppInfo? = resolveCompactForegroundApp()

    /** True while session [sessionToken] is the open picker and it still targets [app]. */
    fun ensureCurrentCompactProfilePickerTarget(app: ForegroundAppInfo, sessionToken: Long): Boolean =
        sessionToken == compactProfilePickerSession &&
            windowController.isShowing(OverlayType.COMPACT_PROFILE_PICKER) &&
            compactProfilePickerForeground.value?.packageName == app.packageName

    /**
     * Takes the foreground the open picker observed, kept stable while the apps are obscured. A
     * new app gets its own switch state from [assignments]; without an app, Auto Tune mode has
     * nothing to tune and the profiles show.
     */
    fun applyCompactProfilePickerForegroundDetection(
        rawForeground: ForegroundAppInfo?,
        appsObscured: Boolean,
        mode: CompactOverlayMode,
        assignments: List<AppProfileAssignment>,
        sessionToken: Long,
    ) {
        if (sessionToken != compactProfilePickerSession) return
        val previous = compactProfilePickerForeground.value
        val stable = updateCompactProfilePickerForeground(previous, rawForeground, foregroundIgnoredPackages, appsObscured)
        if (stable?.packageName == previous?.packageName) return
        compactProfilePickerForeground.value = stable
        compactAppProfileEnabled.value = stable != null && assignments.any { it.packageName == stable.packageName }
        if (stable == null && mode == CompactOverlayMode.AUTO_TUNE) compactOverlayMode.value = CompactOverlayMode.PROFILES
    }

    // The service stays while a mutation runs, so closing the picker never cuts an apply short.
    private fun launchCompactMutation(block: suspend CoroutineScope.() -> Unit) {
        val job = lifecycleScope.launch(start = CoroutineStart.LAZY, block = block)
        compactAssignmentMutationJob = job
        job.invokeOnCompletion {
            if (compactAssignmentMutationJob === job) compactAssignmentMutationJob = null
            stopIfIdle()
        }
        job.start()
    }

    /** A profile row of the picker: applies [profile], or saves it for the app when the switch is on. */
    fun applyProfileFromOverlay(profile: PerformanceProfile, sessionToken: Long) {
        val foreground = compactProfilePickerForeground.value
        val appProfileEnabled = compactAppProfileEnabled.value
        launchCompactMutation {
            ApplyProfileFromOverlayRunner(this@OverlayHostService, viewModel.state.value, profile, sessionToken, foreground, appProfileEnabled).run()
        }
    }

    /** The tuner mode's Apply: the edited values, or those in effect when nothing was edited. */
    fun applyCurrentFromOverlay(edited: PerformanceProfile?, sessionToken: Long) {
        val foreground = compactProfilePickerForeground.value
        val appProfileEnabled = compactAppProfileEnabled.value
        val current = viewModel.state.value
        val state = edited?.let {
            current.copy(currentValues = it.maxFrequencies, currentGpuMaxFrequencyHz = it.gpuMaxFrequencyHz, currentControls = it.controls)
        } ?: current
        launchCompactMutation {
            applyCurrentFromOverlayBlock(foreground, this@OverlayHostService, sessionToken, null, appProfileEnabled, state.currentValues, state)
        }
    }

    /** What the picker asks for the foreground app. */
    fun onCompactOverlayAction(action: AppListAction, sessionToken: Long) {
        val app = compactProfilePickerForeground.value ?: return
        val targetFps = when (action) {
            is AppListAction.SetAppProfileEnabled -> {
                compactAppProfileEnabled.value = action.enabled
                return
            }
            is AppListAction.SetAutoTuneTarget -> action.targetFps
            // With nothing to save, the mutation deletes the app's assignment.
            AppListAction.ClearAssignment -> null
        }
        launchCompactMutation {
            CompactProfileAssignmentMutation(this@OverlayHostService, app, sessionToken, null, null, null, targetFps).run()
        }
    }

    // --- Performance HUD ---------------------------------------------------------------------

    fun showPerformanceHud() {
        if (windowController.isPerformanceHudShowing || !OverlayPermission.canDrawOverlays(this)) return
        windowController.show(
            OverlayType.PERFORMANCE_HUD,
            composeView { PerformanceHudWindow(this@OverlayHostService) },
            overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END)
                .also { it.y = dp(48) },
        )
        performanceHudJob = lifecycleScope.launch {
            launchPerformanceHudSession(this@OverlayHostService, PerformanceHudGraphAccumulator())
        }
    }

    /** Closes the HUD; the service may stop once its telemetry session has been stopped. */
    fun hidePerformanceHud() {
        windowController.dismiss(OverlayType.PERFORMANCE_HUD)
        val job = performanceHudJob ?: return
        job.cancel()
        performanceHudTelemetry.value = PerformanceHudTelemetryState()
        performanceHudGraphHistory.value = PerformanceHudGraphHistory()
        performanceHudModel.value = null
        lifecycleScope.launch { awaitHudCleanup(job) }
    }

    /** Keeps the foreground the HUD samples, as the apps and Auto Tune change. */
    internal suspend fun collectPerformanceHudAppState() {
        combine(VisibleAppWindowEvents.snapshots, AdaptiveTuneRuntime.state, ::Pair)
            .collect { (snapshot, runtime) -> resolvePerformanceHudSampling(snapshot, runtime) }
    }

    /** The HUD's model, with the refresh rate and the vendor readings it shows. */
    internal suspend fun collectPerformanceHudOverlay() = coroutineScope {
        launch { runPerformanceHudRefresh(this@OverlayHostService) }
        collectPerformanceHudModel()
    }

    /** The foreground app of [snapshot], as the picker would target it. */
    internal fun foregroundAppInfo(snapshot: VisibleAppSnapshot): ForegroundAppInfo? =
        compactProfilePickerTargetSnapshot(snapshot, overlayDisplayId, foregroundExcludedPackages)
            ?.let { foregroundAppResolver.resolve(it, overlayDisplayId, foregroundExcludedPackages) }

    fun currentPerformanceHudRefreshRateFps(): Int? =
        getSystemService(DisplayManager::class.java)?.getDisplay(overlayDisplayId)?.refreshRate?.let(::nominalDisplayRefreshRateFps)

    /** The HUD's Auto Tune slider: a new target for the app's assignment. */
    fun commitPerformanceHudTarget(packageName: String, targetFps: Int, configuredTargetFps: Int) {
        if (targetFps == configuredTargetFps) return
        lifecycleScope.launch { container.profileStorage.updateAutoTuneTarget(packageName, targetFps) }
    }

    // The HUD goes with Auto Tune: it closes when the setting is off. A store that cannot be read
    // closes it too, and the observer tries again.
    private suspend fun observeHudSettings() {
        while (true) {
            try {
                AutoTuneFlow(container.settingsStorage.settings).collect(HudVisibilityCollector(this))
                return
            } catch (e: CancellationException) {
                throw e
            } catch (e: IOException) {
                logHudSettingsUnavailable(e)
                delay(1000L)
            } catch (e: Throwable) {
                logHudSettingsObserverStopped(e)
                return
            }
        }
    }

    companion object {
        private const val TAG = "OverlayHostService"
        private const val SYSTEM_UI_PACKAGE = "com.android.systemui"
        const val ACTION_SHOW_EDGE_HANDLE = "com.torvovik.clustertune.overlay.SHOW_EDGE_HANDLE"
        const val ACTION_SHOW_COMPACT_OVERLAY = "com.torvovik.clustertune.overlay.SHOW_COMPACT_OVERLAY"
        const val ACTION_TOGGLE_PERFORMANCE_HUD = "com.torvovik.clustertune.overlay.TOGGLE_PERFORMANCE_HUD"
        const val EXTRA_MODE = "mode"
        const val EDGE_HANDLE_TEST_TAG = "overlay_edge_handle"

        /** Shows the left-edge handle if the setting is on and overlays are allowed (at boot too). */
        fun showEdgeHandle(context: Context) = start(context, Intent(ACTION_SHOW_EDGE_HANDLE))

        fun showCompactOverlay(context: Context, mode: CompactOverlayMode) =
            start(context, Intent(ACTION_SHOW_COMPACT_OVERLAY).putExtra(EXTRA_MODE, mode.name))

        fun togglePerformanceHud(context: Context) = start(context, Intent(ACTION_TOGGLE_PERFORMANCE_HUD))

        private fun start(context: Context, intent: Intent) {
            runCatching { context.startService(intent.setClass(context, OverlayHostService::class.java)) }
                .onFailure { Log.w(TAG, "Overlay service not started", it) }
        }
    }
}
