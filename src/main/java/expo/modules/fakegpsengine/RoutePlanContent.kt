/*
 * Bridges a view scope and thirteen event delegates into a four-argument drawing function for
 * drawRoutePlanContent. invoke casts its untyped arguments, merges change bits for scope and props
 * into dirty, and then either skips the pass or reads every delegate and builds one callback per
 * event. Each callback is remembered in its own replace group and rebuilt only when scope or that
 * delegate's read value changes. The companion ties each delegate to a fixed entry in a property
 * metadata array. When a nested action fires, it resolves its delegate again through that entry
 * and passes Unit or a small payload to scope.n.
 */
package expo.modules.fakegpsengine

import kotlin.reflect.KProperty0
import expo.modules.kotlin.views.Q_2
import expo.modules.kotlin.views.t_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.jvm.internal.PropertyReference0Impl
import kotlin.jvm.internal.Reflection
import ui.drawRoutePlanContent

/**
 * Adapts the thirteen event delegates into the callbacks drawRoutePlanContent expects. Each
 * delegate is read once per drawing pass in invoke, and again inside its action whenever that action
 * fires.
 */
internal class RoutePlanContent(
    private val toggle: t_2,
    private val start: t_2,
    private val cancel: t_2,
    private val swap: t_2,
    private val retry: t_2,
    private val edit: t_2,
    private val remove: t_2,
    private val reorder: t_2,
    private val speed: t_2,
    private val chip: t_2,
    private val save: t_2,
    private val unsave: t_2,
    private val finish: t_2,
) : (Any?, Any?, Any?, Any?) -> Any? {
    /**
     * Expects p1 as Q_2, p2 as RoutePlanProps, p3 as Composer and p4 as a Number of change bits. A
     * wrong type or null throws at the cast. Always returns Unit, whether the pass is skipped or
     * drawn.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        val scope = p1 as Q_2
        val props = p2 as RoutePlanProps
        val composer = p3 as Composer
        // Any Number is accepted and truncated by toInt(), so a Long or Double change value still
        // yields an Int bit set.
        val changed = (p4 as Number).toInt()
        // The run block gives the skip path a label to leave by, so return@run falls through to
        // the shared return at the end.
        run {
            // dirty starts as the caller's bits and only gains bits below. No bit the caller set
            // is ever cleared.
            var dirty = changed

            // Bits 0x6 describe scope. When the caller left them at zero they are filled here: 0x4
            // if the check on scope returns true, 0x2 otherwise. Bit 0x8 picks whether changed or changedInstance
            // makes that check.
            if ((changed and 0x6) == 0) {
                dirty = dirty or (if ((changed and 0x8) == 0) composer.changed(scope) else composer.changedInstance(scope))
                    .let { if (it) 0x4 else 0x2 }
            }
            // Props use the same scheme one field up: bits 0x30 hold the result, 0x20 for changed
            // and 0x10 for unchanged, and bit 0x40 picks changedInstance. With changed = 0 and
            // unchanged scope and props, dirty becomes 0x12.
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if ((changed and 0x40) == 0) composer.changed(props) else composer.changedInstance(props))
                    .let { if (it) 0x20 else 0x10 }
            }
            // Drawing is skipped only when bit 0x1 is clear, bits 0x2, 0x10 and 0x80 are all set,
            // and composer.skipping returns true. For example, dirty 0x92 with skipping true calls skipToGroupEnd() and
            // returns. 0x94 never skips, because its scope bits read 0x4.
            if ((dirty and 0x93) == 0x92 && composer.skipping) {
                // Bit 0x80 is never added in this method, so a skip happens only when the caller
                // already passed it in changed. For example, changed 0x80 with unchanged scope and
                // props gives 0x92. skipToGroupEnd keeps the content of the previous pass.
                composer.skipToGroupEnd()
                // Leaving here bypasses both trace calls and every delegate read, so no trace
                // event is left open.
                return@run
            }
            // Guarded by isTraceInProgress(). The closing traceEventEnd() below uses the same guard, so the two
            // calls stay paired on every path that reaches drawing.
            if (isTraceInProgress()) traceEventStart(
                397724812,
                dirty,
                -1,
                "expo.modules.fakegpsengine.FakeGpsEngineModule.definition.<anonymous>.<anonymous>.<anonymous> (FakeGpsEngineModule.kt:143)"
            )

            // The values read here, not the raw delegates, are what changedInstance compares and
            // what each action captures. A read that returns a new instance therefore rebuilds
            // only that event's callback.
            val toggleProp = FakeGpsEngineModule.readToggle(toggle)
            val startProp = FakeGpsEngineModule.readStart(start)
            val cancelProp = FakeGpsEngineModule.readCancel(cancel)
            val swapProp = FakeGpsEngineModule.readSwap(swap)
            val retryProp = FakeGpsEngineModule.readRetry(retry)
            val editProp = FakeGpsEngineModule.readEdit(edit)
            val removeProp = FakeGpsEngineModule.readRemove(remove)
            val reorderProp = FakeGpsEngineModule.readReorder(reorder)
            val speedProp = FakeGpsEngineModule.readSpeed(speed)
            val chipProp = FakeGpsEngineModule.readChip(chip)
            val saveProp = FakeGpsEngineModule.readSave(save)
            val unsaveProp = FakeGpsEngineModule.readUnsave(unsave)
            val finishProp = FakeGpsEngineModule.readFinish(finish)

            // The final flag argument shifts the props bits down into the first parameter's slot.
            // For dirty 0x20: 0x20 shr 3 = 0x4, masked with 0xe.
            drawRoutePlanContent(
                routePlan = props,
                onToggle = run {
                    // Each callback block opens with startReplaceGroup, always with the same key, and must close
                    // with its own endReplaceGroup. The thirteen blocks run between those pairs in a fixed
                    // order.
                    composer.startReplaceGroup(-1633490746)
                    // invalid is true when the scope bits read 0x4, or when bit 0x8 is set and
                    // changedInstance(scope) returns true. The last `or` does not short-circuit, so
                    // changedInstance(toggleProp) is called on every pass. Using || instead would skip that call
                    // whenever the left side is already true.
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(toggleProp)
                    // rememberedValue returns what this group stored on the previous pass, or
                    // Composer.Empty on the first pass.
                    val it = composer.rememberedValue()
                    // A fresh ToggleAction is built and passed to updateRememberedValue only when invalid is true or
                    // rememberedValue() returned Composer.Empty. Otherwise the object from rememberedValue() is
                    // reused, so the callback stays the same instance across passes.
                    val result = if (invalid || it == Composer.Empty) {
                        // Built with the toggleProp already read above. The action resolves that
                        // value again through the companion only when it fires.
                        val value = RoutePlanContent.ToggleAction(scope, toggleProp)
                        // Storing the new action lets later passes reuse it until scope or
                        // toggleProp changes again.
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    // Closed before the cast, so the group is already balanced if the cast below
                    // throws.
                    composer.endReplaceGroup()
                    // The remembered object comes back as Any?, so it is cast to the function type
                    // the onToggle parameter takes.
                    result as () -> Any?
                },
                onStart = run {
                    // Same pattern for start. Remembered slots are matched by position among these
                    // same-keyed groups, so dropping or reordering a block would hand one callback
                    // the action stored by another.
                    composer.startReplaceGroup(-1633490746)
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(startProp)
                    val it = composer.rememberedValue()
                    val result = if (invalid || it == Composer.Empty) {
                        // A changed scope sets the scope bits to 0x4, which makes invalid true in
                        // every block and rebuilds all thirteen callbacks together.
                        val value = RoutePlanContent.StartAction(scope, startProp)
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    composer.endReplaceGroup()
                    result as () -> Any?
                },
                onCancel = run {
                    // Cancel follows the same rule. changedInstance also records its argument for
                    // the next pass, so calling it on every pass keeps each stored comparison
                    // value in step.
                    composer.startReplaceGroup(-1633490746)
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(cancelProp)
                    val it = composer.rememberedValue()
                    val result = if (invalid || it == Composer.Empty) {
                        // CancelAction captures cancelProp and scope, the two values whose change
                        // triggers this rebuild.
                        val value = RoutePlanContent.CancelAction(scope, cancelProp)
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    composer.endReplaceGroup()
                    result as () -> Any?
                },
                onSwap = run {
                    // Swap block, keyed on swapProp. A new SwapAction replaces the stored one only
                    // when swapProp or scope invalidates it.
                    composer.startReplaceGroup(-1633490746)
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(swapProp)
                    val it = composer.rememberedValue()
                    val result = if (invalid || it == Composer.Empty) {
                        // SwapAction captures swapProp, which it resolves through the companion
                        // again when it fires.
                        val value = RoutePlanContent.SwapAction(scope, swapProp)
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    composer.endReplaceGroup()
                    result as () -> Any?
                },
                onRetry = run {
                    // Retry block, keyed on retryProp, with the same invalidation as the blocks
                    // above.
                    composer.startReplaceGroup(-1633490746)
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(retryProp)
                    val it = composer.rememberedValue()
                    val result = if (invalid || it == Composer.Empty) {
                        // RetryAction captures retryProp and is stored only on the rebuild path.
                        val value = RoutePlanContent.RetryAction(scope, retryProp)
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    composer.endReplaceGroup()
                    result as () -> Any?
                },
                onEdit = run {
                    // Edit block. Its remembered action receives an id argument, but invalidation
                    // still depends only on scope and editProp.
                    composer.startReplaceGroup(-1633490746)
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(editProp)
                    val it = composer.rememberedValue()
                    val result = if (invalid || it == Composer.Empty) {
                        // EditAction captures editProp. The id comes from drawRoutePlanContent on
                        // each call, not from this pass.
                        val value = RoutePlanContent.EditAction(scope, editProp)
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    composer.endReplaceGroup()
                    // The edit and remove callbacks receive a String id, so their actions
                    // implement (String) -> Unit instead of () -> Any?.
                    result as (String) -> Unit
                },
                onRemove = run {
                    // Remove block, keyed on removeProp, shaped like the edit block.
                    composer.startReplaceGroup(-1633490746)
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(removeProp)
                    val it = composer.rememberedValue()
                    val result = if (invalid || it == Composer.Empty) {
                        // RemoveAction captures removeProp and forwards whatever id it is called
                        // with.
                        val value = RoutePlanContent.RemoveAction(scope, removeProp)
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    composer.endReplaceGroup()
                    result as (String) -> Unit
                },
                onReorder = run {
                    // Reorder block, keyed on reorderProp.
                    composer.startReplaceGroup(-1633490746)
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(reorderProp)
                    val it = composer.rememberedValue()
                    val result = if (invalid || it == Composer.Empty) {
                        // ReorderAction captures reorderProp. Its two Int arguments arrive only
                        // when the callback is called.
                        val value = RoutePlanContent.ReorderAction(scope, reorderProp)
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    composer.endReplaceGroup()
                    // Cast to (Int, Int) -> Unit, the function type ReorderAction implements.
                    result as (Int, Int) -> Unit
                },
                onSpeedChange = run {
                    // Speed block, keyed on speedProp.
                    composer.startReplaceGroup(-1633490746)
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(speedProp)
                    val it = composer.rememberedValue()
                    val result = if (invalid || it == Composer.Empty) {
                        // SpeedAction captures speedProp and converts its Int argument when it
                        // fires.
                        val value = RoutePlanContent.SpeedAction(scope, speedProp)
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    composer.endReplaceGroup()
                    // Cast to (Int) -> Unit, the function type SpeedAction implements.
                    result as (Int) -> Unit
                },
                onChipToggle = run {
                    // Chip block, keyed on chipProp.
                    composer.startReplaceGroup(-1633490746)
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(chipProp)
                    val it = composer.rememberedValue()
                    val result = if (invalid || it == Composer.Empty) {
                        // ChipToggleAction captures chipProp and builds its payload only when
                        // called.
                        val value = RoutePlanContent.ChipToggleAction(scope, chipProp)
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    composer.endReplaceGroup()
                    // Cast to (String, Boolean) -> Unit, the function type ChipToggleAction
                    // implements.
                    result as (String, Boolean) -> Unit
                },
                onSaveRoute = run {
                    // Save block, keyed on saveProp, sending Unit like the toggle block.
                    composer.startReplaceGroup(-1633490746)
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(saveProp)
                    val it = composer.rememberedValue()
                    val result = if (invalid || it == Composer.Empty) {
                        // SaveAction captures saveProp and is stored only on the rebuild path.
                        val value = RoutePlanContent.SaveAction(scope, saveProp)
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    composer.endReplaceGroup()
                    result as () -> Any?
                },
                onUnsaveRoute = run {
                    // Unsave block, keyed on unsaveProp.
                    composer.startReplaceGroup(-1633490746)
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(unsaveProp)
                    val it = composer.rememberedValue()
                    val result = if (invalid || it == Composer.Empty) {
                        // UnsaveAction captures unsaveProp and is stored only on the rebuild path.
                        val value = RoutePlanContent.UnsaveAction(scope, unsaveProp)
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    composer.endReplaceGroup()
                    result as () -> Any?
                },
                onFinishNow = run {
                    // Finish block, keyed on finishProp, the last of the thirteen groups.
                    composer.startReplaceGroup(-1633490746)
                    val invalid = (((dirty and 0xe) == 0x4) ||
                            (((dirty and 0x8) != 0) &&
                                    composer.changedInstance(scope))) or composer.changedInstance(finishProp)
                    val it = composer.rememberedValue()
                    val result = if (invalid || it == Composer.Empty) {
                        val value = RoutePlanContent.FinishAction(scope, finishProp)
                        composer.updateRememberedValue(value)
                        value
                    } else it
                    // After this group closes, drawRoutePlanContent receives all thirteen
                    // callbacks together with composer and the shifted props bits.
                    composer.endReplaceGroup()
                    result as () -> Any?
                },
                composer,
                dirty shr 0x3 and 0xe,
                0,
            )
            if (isTraceInProgress()) traceEventEnd()
        }
        // The same Unit is returned on both the skip path and the drawing path, as the Any? return
        // type allows.
        return kotlin.Unit
    }

    /**
     * Holds the metadata array and the lookups that pair a delegate with its array index. Nested
     * actions call the private resolvers directly.
     */
    companion object {
        // Property metadata passed when reading each event delegate.
        private val properties = arrayOf<KProperty0<*>>(
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sToggle", "<v#15>", 0)),
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sStart", "<v#16>", 0)),
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sCancel", "<v#17>", 0)),
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sSwap", "<v#18>", 0)),
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sRetry", "<v#19>", 0)),
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sEdit", "<v#20>", 0)),
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sRemove", "<v#21>", 0)),
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sReorder", "<v#22>", 0)),
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sSpeed", "<v#23>", 0)),
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sChip", "<v#24>", 0)),
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sSave", "<v#25>", 0)),
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sUnsave", "<v#26>", 0)),
            Reflection.property0(PropertyReference0Impl(FakeGpsEngineModule::class.java, "sFinish", "<v#27>", 0)),
        )

        /**
         * Index 0 belongs to sToggle. Each resolver's index must match its entry's position in
         * properties, so inserting or reordering entries would pair a delegate with the wrong
         * metadata. Every resolver passes null as the first argument to c.
         */
        private fun resolveToggle(prop: t_2) = prop.c(null, properties[0])
        private fun resolveStart(prop: t_2) = prop.c(null, properties[1])
        private fun resolveCancel(prop: t_2) = prop.c(null, properties[2])
        private fun resolveSwap(prop: t_2) = prop.c(null, properties[3])
        private fun resolveRetry(prop: t_2) = prop.c(null, properties[4])
        private fun resolveEdit(prop: t_2) = prop.c(null, properties[5])
        private fun resolveRemove(prop: t_2) = prop.c(null, properties[6])
        private fun resolveReorder(prop: t_2) = prop.c(null, properties[7])
        private fun resolveSpeed(prop: t_2) = prop.c(null, properties[8])
        private fun resolveChip(prop: t_2) = prop.c(null, properties[9])
        private fun resolveSave(prop: t_2) = prop.c(null, properties[10])
        private fun resolveUnsave(prop: t_2) = prop.c(null, properties[11])
        /**
         * Index 12 is the last of the thirteen entries. A fourteenth delegate needs both a new
         * array entry and a new resolver.
         */
        private fun resolveFinish(prop: t_2) = prop.c(null, properties[12])
        /**
         * The public getters forward unchanged to the private resolvers, giving code outside the
         * companion the same index mapping.
         */
        fun getToggle(prop: t_2) = resolveToggle(prop)
        fun getStart(prop: t_2) = resolveStart(prop)
        fun getCancel(prop: t_2) = resolveCancel(prop)
        fun getSwap(prop: t_2) = resolveSwap(prop)
        fun getRetry(prop: t_2) = resolveRetry(prop)
        fun getEdit(prop: t_2) = resolveEdit(prop)
        fun getRemove(prop: t_2) = resolveRemove(prop)
        fun getReorder(prop: t_2) = resolveReorder(prop)
        fun getSpeed(prop: t_2) = resolveSpeed(prop)
        fun getChip(prop: t_2) = resolveChip(prop)
        fun getSave(prop: t_2) = resolveSave(prop)
        fun getUnsave(prop: t_2) = resolveUnsave(prop)
        fun getFinish(prop: t_2) = resolveFinish(prop)
    }

    /**
     * Holds the scope and the toggle value read during drawing. On each call it resolves that
     * value through resolveToggle and passes the result with Unit to scope.n, so nothing is
     * resolved until the callback fires.
     */
    private class ToggleAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : () -> Any? {
        override operator fun invoke() {
            (scope).n(resolveToggle(prop),kotlin.Unit)
        }
    }

    /**
     * Same shape as ToggleAction: resolves through index 1 and sends Unit.
     */
    private class StartAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : () -> Any? {
        override operator fun invoke() {
            (scope).n(resolveStart(prop),kotlin.Unit)
        }
    }

    /**
     * Resolves through index 2 and sends Unit.
     */
    private class CancelAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : () -> Any? {
        override operator fun invoke() {
            (scope).n(resolveCancel(prop),kotlin.Unit)
        }
    }

    /**
     * Resolves through index 3 and sends Unit.
     */
    private class SwapAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : () -> Any? {
        override operator fun invoke() {
            (scope).n(resolveSwap(prop),kotlin.Unit)
        }
    }

    /**
     * Resolves through index 4 and sends Unit.
     */
    private class RetryAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : () -> Any? {
        override operator fun invoke() {
            (scope).n(resolveRetry(prop),kotlin.Unit)
        }
    }

    /**
     * Resolves through index 5 and passes the caller's id string to scope.n as given.
     */
    private class EditAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : (String) -> Unit {
        override operator fun invoke(id: String) {
            (scope).n(resolveEdit(prop),id)
        }
    }

    /**
     * Resolves through index 6 and passes the caller's id string to scope.n as given.
     */
    private class RemoveAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : (String) -> Unit {
        override operator fun invoke(id: String) {
            (scope).n(resolveRemove(prop),id)
        }
    }

    /**
     * Resolves through index 7 and wraps both Int arguments, in order, in one ReorderPayload, so
     * scope.n still receives a single value.
     */
    private class ReorderAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : (Int, Int) -> Unit {
        override operator fun invoke(p1: Int, p2: Int) {
            (scope).n(resolveReorder(prop), ReorderPayload(p1, p2))
        }
    }

    private class SpeedAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : (Int) -> Unit {
        /**
         * Resolves through index 8 and widens the Int to Double before sending, so a value of 30
         * arrives as 30.0.
         */
        override operator fun invoke(int: Int) {
            (scope).n(resolveSpeed(prop),int.toDouble())
        }
    }

    /**
     * Resolves through index 9 and packs the string as id and the boolean as enabled into one
     * ChipTogglePayload.
     */
    private class ChipToggleAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : (String, Boolean) -> Unit {
        override operator fun invoke(string: String, boolean: Boolean) {
            (scope).n(resolveChip(prop), ChipTogglePayload(id=string, enabled=boolean,))
        }
    }

    /**
     * Resolves through index 10 and sends Unit.
     */
    private class SaveAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : () -> Any? {
        override operator fun invoke() {
            (scope).n(resolveSave(prop),kotlin.Unit)
        }
    }

    /**
     * Resolves through index 11 and sends Unit.
     */
    private class UnsaveAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : () -> Any? {
        override operator fun invoke() {
            (scope).n(resolveUnsave(prop),kotlin.Unit)
        }
    }

    /**
     * Resolves through index 12, the last metadata entry, and sends Unit.
     */
    private class FinishAction(
        private val scope: Q_2,
        private val prop: t_2,
    ) : () -> Any? {
        override operator fun invoke() {
            (scope).n(resolveFinish(prop),kotlin.Unit)
        }
    }
}
