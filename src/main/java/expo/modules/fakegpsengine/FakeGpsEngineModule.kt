/*
 * Registers the module's JS surface in one definition block: plain and async functions, the event
 * names, the native map view and four Compose views. Map functions hand their arguments to body
 * objects, as AnimatePuckFunction does for the current map view. Every schedule change writes
 * ScheduleStore and then calls AlarmScheduler.armNext, so the single alarm follows the store.
 * Recorder functions send actions to LocationRecorderService. OnCreate points NavEventBus at
 * sendEvent, so engine and recorder code reach JS through the bus. It also puts a crash recorder
 * in front of the existing uncaught-exception handler.
 */
package expo.modules.fakegpsengine

import E7.s_2
import Q7.ModuleDefinition
import Q7.ModuleDefinitionData
import Q7.d_2
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import app.diagnostics.AlarmScheduler
import app.diagnostics.CrashRecorder
import app.diagnostics.NavEventBridge
import app.diagnostics.NavEventBus
import app.diagnostics.NavStateStore
import app.diagnostics.NotificationHelper
import app.diagnostics.OneShotLocation
import app.diagnostics.ScheduleStore
import app.diagnostics.ThrottledReporter
import expo.modules.fakegpsengine.nativemap.NativeMapView
import expo.modules.kotlin.views.t_2
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import registry.MapViewRegistry
import java.io.File

/**
 * The Expo module: map functions on the current map view, the native bridge, diagnostics,
 * schedules, the engine, the recorder, the map view and the four Compose views.
 */
class FakeGpsEngineModule : d_2() {
    /**
     * A getter, so the preferences are looked up on every access. NavigationService.onJoystick
     * writes the same file name, so both sides share the mode keys.
     */
    private val uiPrefs get() = context.getSharedPreferences("${context.packageName}_ui_prefs", Context.MODE_PRIVATE)

    override fun definition(): ModuleDefinitionData = ModuleDefinition {
        Name("FakeGpsEngine")
        // These are the event names JS can subscribe to. The bus listener set in OnCreate passes
        // through whatever name the sender uses, such as navTick or navError from
        // NavigationService.
        Events("anr", "navTick", "navPaused", "navTrafficLight", "navError", "navComplete", "onScheduleFire",
            "recTick", "recSaved", "recDiscarded", "recError")

        // Map view
        Function("animatePuckTo", CoordinateTypeProvider, CoordinateTypeProvider, IntTypeProvider, body = AnimatePuckFunction())
        // Like animatePuckTo, each map function delegates to a body object that receives the raw
        // argument array.
        Function("setCenter", DoubleClassProvider, DoubleClassProviderB, IntClassProvider, body = SetCenterHandler())
        Function("recenter", body = RecenterMapFunction())
        Function("stopFollowing", body = StopFollowingHandler())
        Function("setPuckVisible", BooleanTypeProvider, body = SetPuckVisibilityFunction())
        Function("setRealPuckVisible", RealPuckTypeProvider, body = SetRealPuckVisibilityFunction())
        Function("setRealPuckPulsing", BooleanClassProvider, body = SetRealPuckPulsingHandler())
        Function("setStops", StringTypeProvider, body = SetStopsFunction())
        Function("setRouteColors", MapTypeProvider) { args -> MapStyleUpdater()(args) }
        Function("setRouteProgress", DoubleClassProviderC, IntClassProviderB, body = SetRouteProgressHandler())
        Function("setRemaining", DoubleClassProviderD, body = SetRemainingHandler())
        Function("setNavigating", BooleanClassProviderB, body = SetNavigatingHandler())
        Function("setToken", TokenTypeProvider, body = SetTokenFunction())

        // Native bridge, digest, ANR watchdog
        Function("nativeBridgeStatus", body = NativeBridgeStatusFunction())
        Function("verifySignature", TextTypeProvider, StringTypeProvider5, body = VerifySignatureFunction(this@FakeGpsEngineModule))
        AsyncFunction("sha256", StringClassProviderB, body = ThreadStartFunction())
        Function("startAnrWatchdog", body = StartAnrWatchdogFunction())
        Function("stopAnrWatchdog", body = StopAnrWatchdogFunction())

        // Current position, link resolution, notification
        AsyncFunction("getCurrentPosition", DoubleTypeProvider3) { args, promise ->
            OneShotLocation.requestLocation(context, (args[0] as Double? ?: 6000.0).toLong()) { location ->
                if (location == null) promise.resolve(null) else PromiseResolver(promise)(location)
            }
        }
        // All three arguments are cast to non-null Double. The third is narrowed to Float before
        // reaching ThrottledReporter.
        Function("reportLocation", DoubleClassProviderE, DoubleClassProviderF, DoubleClassProviderG) { args ->
            ThrottledReporter.reportLocation(context, args[0] as Double, args[1] as Double, (args[2] as Double).toFloat())
        }
        Function("reportEvent") { ThrottledReporter.reportEvent(context) }
        // A missing wait argument defaults to 4000 ms before the WebView result is taken.
        AsyncFunction("resolveLink", IdentifierTypeProvider, NumberTypeProvider) { args, promise ->
            resolveLink(args[0] as String, (args[1] as Double? ?: 4000.0).toLong(), promise)
        }
        Function("showNotification", NameTypeProvider, LabelTypeProvider, StringClassProvider) { args ->
            NotificationHelper.showNotification(context, args[0] as String, args[1] as String, args[2] as String?)
        }

        // Shared UI prefs, crashes, nav state
        Function("readUiPrefs") {
            // Returns a map with all three keys, even when their values are absent. A key with no
            // stored string maps to null.
            listOf("fakegps_pending_schedule", "fakegps_last_fire", "fakegps_pending_crash")
                .associateWith { uiPrefs.getString(it, null) }
        }
        // commit writes synchronously before returning. The USER source and a fresh timestamp mark
        // the mode as set by hand, and onJoystick in NavigationService writes the same three keys.
        Function("setUserMode", LabelTypeProvider2) { args ->
            uiPrefs.edit().putString("fakegps_mode", args[0] as String)
                .putLong("fakegps_mode_ts", System.currentTimeMillis())
                .putString("fakegps_mode_src", "USER").commit()
        }
        // Flattens the snapshot into a plain map. waiting becomes its remaining count, or null
        // when there is no waiting info.
        Function("getNavState") {
            // Reads the volatile snapshot once, so every field in the map comes from the same
            // state.
            NavStateStore.state.let {
                mapOf("active" to it.active, "paused" to it.paused, "speedKmh" to it.speedKmh,
                    "etaSeconds" to it.etaSeconds, "progress" to it.progress, "waiting" to it.waiting?.remaining)
            }
        }

        // Schedules and the engine
        Function("saveSchedule", StringTypeProvider4()) { args -> saveSchedule(JSONObject(args[0] as String)) }
        // The alarm is re-armed after removal because armNext recomputes the next due schedule
        // from the store. Without it, the old alarm could still fire for the removed id.
        Function("removeSchedule", StringClassProviderD) { args ->
            ScheduleStore.remove(context, args[0] as String)
            AlarmScheduler.armNext(context)
        }
        // Enabling or disabling changes which schedule is next due, so the alarm is re-armed the
        // same way.
        Function("setScheduleEnabled", StringClassProviderC, EnabledTypeProvider) { args ->
            ScheduleStore.setEnabled(context, args[0] as String, args[1] as Boolean)
            AlarmScheduler.armNext(context)
        }
        Function("listSchedules") { ScheduleStore.getAllJson(context) }
        Function("setHighReliability", EnabledFlagTypeProvider) { args ->
            SchedulerWatchdogService.setHighReliability(context, args[0] as Boolean)
        }
        Function("isHighReliability") { SchedulerWatchdogService.isHighReliability(context) }
        // The JS map is turned into a JSONObject. CommandDispatcher then reads the sub-object
        // named after the action, for example rec.navigate for "navigate".
        Function("dispatchAction", StringTypeProvider, MapTypeProvider4) { args ->
            CommandDispatcher.dispatch(context, args[0] as String, JSONObject(args[1] as Map<*, *>))
        }

        // Recorder and probe
        Function("recStart") { startRecorder(LocationRecorderService.ACTION_REC_START) }
        Function("recPause") { startRecorder(LocationRecorderService.ACTION_REC_PAUSE) }
        Function("recResume") { startRecorder(LocationRecorderService.ACTION_REC_RESUME) }
        // The name may be null. It travels as the "name" extra next to the stop-and-save action.
        Function("recStopSave", StringClassProviderC) { args ->
            startRecorder(LocationRecorderService.ACTION_REC_STOP_SAVE) { putExtra("name", args[0] as String?) }
        }
        Function("recDiscard") { startRecorder(LocationRecorderService.ACTION_REC_STOP_DISCARD) }
        Function("recRecover") { startRecorder(LocationRecorderService.ACTION_REC_RECOVER) }
        Function("recStatus") { LocationRecorderService.status() }
        Function("startLsposedProbe") { context.startService(Intent(context, LsposedProbeService::class.java)) }
        // Returns null when the probe has not written its state file yet.
        Function("readLsposedProbe") {
            File(context.filesDir, "lsposed_probe_state.txt").takeIf { it.exists() }?.readText()
        }

        View(::NativeMapView) {
            // Creating a view registers it as the registry's view. MapViewDestroyer detaches it
            // again before destroying it.
            OnViewCreated { MapViewRegistry.instance.attach(it as NativeMapView) }
            OnViewDidUpdateProps(MapViewValidator())
            OnViewDestroys(MapViewDestroyer())
        }

        // Each delegate binds one event dispatcher of this view to eventBody. RoutePlanContent
        // receives the dispatchers in this fixed order.
        ComposeView("RoutePlan", RoutePlanProps::class) {
            val sToggle by PropsDelegateA(this, eventBody)
            val sStart by PropsDelegateB(this, eventBody)
            val sCancel by PropsDelegateC(this, eventBody)
            val sSwap by PropsDelegateD(this, eventBody)
            val sRetry by PropsDelegateE(this, eventBody)
            val sEdit by PropsDelegateF(this, eventBody)
            val sRemove by PropsDelegateG(this, eventBody)
            val sReorder by PropsDelegateH(this, eventBody)
            val sSpeed by PropsDelegateI(this, eventBody)
            val sChip by PropsDelegateJ(this, eventBody)
            val sSave by BearingPropertyDelegate(this, eventBody)
            val sUnsave by FlagPropertyDelegate(this, eventBody)
            val sFinish by IntPropertyDelegate(this, eventBody)
            Content(RoutePlanContent(sToggle, sStart, sCancel, sSwap, sRetry, sEdit, sRemove, sReorder, sSpeed, sChip,
                sSave, sUnsave, sFinish))
        }
        ComposeView("ReplayOptions", ReplayOptionsProps::class) {
            val sendClose by LabelPropertyDelegate(this, eventBody)
            val sendStart by MapPropertyDelegate(this, eventBody)
            Content(ReplayOptionsContent(sendClose, sendStart))
        }
        ComposeView("MarkedPointSheet", MarkedPointSheetProps::class) {
            val sendDirections by NamePropertyDelegate(this, eventBody)
            val sendToggleFav by RealPuckPropertyDelegate(this, eventBody)
            Content(MarkedPointSheetContent(sendDirections, sendToggleFav))
        }
        ComposeView("RadiusSlider", RadiusSliderProps::class) {
            val sendDelta by TokenPropertyDelegate(this, eventBody)
            val sendSet by ViewPropertyDelegate(this, eventBody)
            Content(RadiusSliderContent(sendDelta, sendSet))
        }

        // Runs once when the module is created, before any bus event can reach JS.
        OnCreate {
            NavEventBus.setListener { name, data -> sendEvent(name, data) }
            NavEventBridge.register()
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            // Records the crash, then hands the exception to the handler that was installed
            // before. This keeps the platform's default crash handling.
            Thread.setDefaultUncaughtExceptionHandler { thread, e ->
                CrashRecorder.record(context, "uncaught", thread.name, e.javaClass.name, e.message ?: "", e.stackTraceToString())
                previous?.uncaughtException(thread, e)
            }
        }
        // Only the bridge is unregistered here.
        OnDestroy { NavEventBridge.unregister() }
    }

    /** Stores a schedule, with its next fire time from its recurrence, and re-arms the alarm. */
    private fun saveSchedule(rec: JSONObject): Double {
        val id = rec.getString("id")
        val enabled = rec.optBoolean("enabled", true)
        // With a recurrence, the next fire is computed from now. For example, a daily 07:30 saved
        // at 08:00 gives tomorrow 07:30, and 0 when the recurrence names no time. Without a
        // recurrence, the record's own nextFireMs is used, or 0.
        val next = rec.optJSONObject("recurrence")?.let { AlarmScheduler.nextFireTime(it, System.currentTimeMillis()) }
            ?: rec.optLong("nextFireMs")
        // Writes the resolved values back, so the stored JSON agrees with the enabled and
        // nextFireMs columns passed beside it.
        rec.put("enabled", enabled).put("nextFireMs", next)
        ScheduleStore.save(context, id, rec.optString("name"), enabled, rec.optString("action"), next,
            rec.optLong("lastFiredMs"), rec.toString())
        AlarmScheduler.armNext(context)
        // Returned as Double, the numeric type this function hands back to JS.
        return next.toDouble()
    }

    /**
     * The extras block runs on the intent after the action is set, so callers can add extras such
     * as the recording name.
     */
    private fun startRecorder(action: String, extras: Intent.() -> Unit = {}) {
        context.startService(Intent(context, LocationRecorderService::class.java).setAction(action).apply(extras))
    }

    /** Loads [url] in a WebView and, after [waitMs], resolves the URL it ended on. */
    private fun resolveLink(url: String, waitMs: Long, promise: s_2) {
        // WebView must be created and used on the main thread, so both the setup and the delayed
        // resolution run on the main looper.
        val main = Handler(Looper.getMainLooper())
        main.post {
            // The tracking client and the delayed resolver hold this same ref, which starts at the
            // requested URL.
            val urlRef = Ref.ObjectRef<String>().apply { element = url }
            val webView = WebView(context).apply {
                settings.javaScriptEnabled = true
                webViewClient = UrlTrackingClient(urlRef)
                loadUrl(url)
            }
            // Posted from inside the first post, so waitMs counts from when loading starts, not
            // from the call.
            main.postDelayed(IntentFallbackResolver(Ref.ObjectRef<WebView?>().apply { element = webView }, urlRef, promise), waitMs)
        }
    }

    companion object {
        /**
         * Passes event payloads through unchanged to each property delegate.
         */
        private val eventBody: (Any?) -> Any? = { payload -> payload }

        /**
         * Static forwarders to the content objects' getters, one per view event.
         */
        fun readToggle(t: t_2) = RoutePlanContent.getToggle(t)
        fun readStart(t: t_2) = RoutePlanContent.getStart(t)
        fun readCancel(t: t_2) = RoutePlanContent.getCancel(t)
        fun readSwap(t: t_2) = RoutePlanContent.getSwap(t)
        fun readRetry(t: t_2) = RoutePlanContent.getRetry(t)
        fun readEdit(t: t_2) = RoutePlanContent.getEdit(t)
        fun readRemove(t: t_2) = RoutePlanContent.getRemove(t)
        fun readReorder(t: t_2) = RoutePlanContent.getReorder(t)
        fun readSpeed(t: t_2) = RoutePlanContent.getSpeed(t)
        fun readChip(t: t_2) = RoutePlanContent.getChip(t)
        fun readSave(t: t_2) = RoutePlanContent.getSave(t)
        fun readUnsave(t: t_2) = RoutePlanContent.getUnsave(t)
        fun readFinish(t: t_2) = RoutePlanContent.getFinish(t)
        fun accessSendClose(t: t_2) = ReplayOptionsContent.getSendClose(t)
        fun accessSendStart(t: t_2) = ReplayOptionsContent.getSendStart(t)
        fun accessSendDirections(t: t_2) = MarkedPointSheetContent.getSendDirections(t)
        fun accessSendToggleFav(t: t_2) = MarkedPointSheetContent.getSendToggleFav(t)
        fun accessSendDelta(t: t_2) = RadiusSliderContent.getSendDelta(t)
        fun accessSendSet(t: t_2) = RadiusSliderContent.getSendSet(t)
    }
}
