/*
 * Drives the module's Compose views through Host under Robolectric: each test sets props, clicks
 * by visible text or content description, and compares the ordered events Host recorded. RoutePlan
 * is checked across its idle, running, error and collapsed states by swapping its props map. Its
 * drag handles are checked, along with a PlanReorderHandler fed raw touches and props that are
 * malformed. The replay options, marked point sheet and radius slider are rendered together so
 * their events land in one list.
 */
package expo.modules.fakegpsengine

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import app.diagnostics.PlanReorderHandler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The fixed 360×800 dp screen makes every test lay the views out at the same size.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ComposeViewsTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val host = Host()

    /**
     * Runs the module definition's onDestroy through Host after every test.
     */
    @After fun tearDown() { host.destroy() }

    private val points = """[{"id":"a","label":"A","role":"start","title":"Home"},
        {"id":"b","label":"1","role":"waypoint","title":"Shop"},{"id":"c","label":"B","role":"end","title":"Work"}]"""

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun clickDesc(desc: String) = rule.onNodeWithContentDescription(desc).performClick()

    @Test fun routePlanControlsSendTheirEventsByStatus() {
        // Held in Compose state, so each reassignment below recomposes RoutePlan with the merged
        // map, where a later key overrides the earlier value.
        var props by mutableStateOf(mapOf<String, Any?>(
            "pointsJson" to points, "status" to "idle", "canStart" to true, "summary" to "Home - Work",
            "distanceKm" to 12.34, "durationMin" to 25, "redLights" to true, "autoDecel" to false,
            "editing" to true, "editingTitle" to "Shop street", "labels" to mapOf("start" to "Go"),
        ))
        rule.setContent { host.ComposeView("RoutePlan", props) }
        // distanceKm 12.34 is shown with one decimal, 12.3, beside durationMin 25.
        rule.onNodeWithText("12.3 km · 25 phút").assertIsDisplayed()
        rule.onNodeWithText("Shop street").assertIsDisplayed()
        // The labels map renames the start button; without it the button reads Bắt đầu, as the
        // malformed-props test shows.
        click("Go")
        click("Đảo chiều")
        clickDesc("Lưu")
        click("50 km/h")
        // Each chip sends the opposite of its current prop: redLights true yields enabled false,
        // and autoDecel false yields enabled true.
        click("Dừng đèn đỏ")
        click("Tự giảm tốc")
        // Index 1 of the edit buttons and index 2 of the remove buttons belong to points b and c,
        // which the expected events name by id.
        rule.onAllNodesWithContentDescription("Sửa")[1].performClick()
        rule.onAllNodesWithContentDescription("Xoá")[2].performClick()
        // running together with isRouteSaved brings up Huỷ, Kết thúc and the Đã lưu control, which
        // sends sUnsave.
        props = props + mapOf("status" to "running", "isRouteSaved" to true)
        click("Huỷ")
        click("Kết thúc")
        clickDesc("Đã lưu")
        props = props + mapOf("status" to "error")
        click("Thử lại")
        // Collapsed, only the header stays.
        props = props + mapOf("collapsed" to true)
        rule.onAllNodesWithContentDescription("Sửa").assertCountEquals(0)
        rule.onNodeWithText("Thử lại").assertDoesNotExist()
        // Mở rộng stays reachable in the collapsed header and sends sToggle.
        clickDesc("Mở rộng")
        rule.waitForIdle()
        // Thirteen clicks give these thirteen events in the same order, so the props changes
        // themselves send nothing.
        assertEquals(listOf(
            "sStart" to emptyMap(), "sSwap" to emptyMap(), "sSave" to emptyMap(),
            "sSpeed" to mapOf("value" to 50.0),
            "sChip" to mapOf("id" to "redLights", "enabled" to false),
            "sChip" to mapOf("id" to "autoDecel", "enabled" to true),
            "sEdit" to mapOf("value" to "b"), "sRemove" to mapOf("value" to "c"),
            "sCancel" to emptyMap(), "sFinish" to emptyMap(), "sUnsave" to emptyMap(),
            "sRetry" to emptyMap(), "sToggle" to emptyMap(),
        ), host.events)
    }

    @Test fun draggingAHandlePastOneRowReordersIt() {
        // A handle whose id leaves the order list mid-drag moves nothing more and reports no move.
        val order = mutableStateListOf("gone", "a")
        val moves = mutableListOf<Pair<Int, Int>>()
        // stray drives an order list of its own, not RoutePlan's, and reports moves only into
        // moves.
        val stray = PlanReorderHandler("gone", order, mutableStateOf(null), mutableStateOf(0f),
            mutableStateOf(-1), { from, to -> moves += from to to }, 10f)
        rule.setContent {
            Column {
                host.ComposeView("RoutePlan", mapOf("pointsJson" to points))
                // stray is passed as both the key and the gesture block, so this box's touches go
                // straight to the handler.
                Box(Modifier.testTag("stray").size(24.dp).pointerInput(stray, stray))
            }
        }
        // One row is 52 dp in pixels; eight moves of 0.2 row drag 1.6 rows, which the assertion
        // shows yields exactly one step, index 0 to 1.
        val row = with(rule.density) { 52.dp.toPx() }
        rule.onNodeWithTag("handle:a").performTouchInput {
            down(center)
            repeat(8) { moveBy(Offset(0f, row * 0.2f)) }
            up()
        }
        rule.waitForIdle()
        assertEquals(listOf(mapOf("from" to 0, "to" to 1)), host.eventsNamed("sReorder"))
        // Dragging the last row up by one row moves it to index 1.
        rule.onNodeWithTag("handle:c").performTouchInput {
            down(center)
            repeat(8) { moveBy(Offset(0f, -row * 0.2f)) }
            up()
        }
        rule.waitForIdle()
        assertEquals(mapOf("from" to 2, "to" to 1), host.eventsNamed("sReorder")[1])
        // This first 100 px move happens while gone is still in the list, yet the final check
        // finds moves empty, so it reported nothing either.
        rule.onNodeWithTag("stray").performTouchInput { down(center); moveBy(Offset(0f, 100f)) }
        // runOnIdle removes the id between two parts of the same touch gesture.
        rule.runOnIdle { order.remove("gone") }
        rule.onNodeWithTag("stray").performTouchInput { moveBy(Offset(0f, 100f)); up() }
        rule.waitForIdle()
        assertEquals(listOf("a") to emptyList<Pair<Int, Int>>(), order.toList() to moves)
    }

    @Test fun badColourAndMalformedPointsStillRenderAndStartNeedsCanStart() {
        rule.setContent {
            // The accent cannot be parsed and pointsJson is cut off mid-object, so no points
            // render and no edit buttons exist.
            host.ComposeView("RoutePlan", mapOf("accent" to "not-a-colour", "pointsJson" to "[{\"id\":", "summary" to "Plan"))
        }
        rule.onNodeWithText("Plan").assertIsDisplayed()
        rule.onAllNodesWithContentDescription("Sửa").assertCountEquals(0)
        // With no canStart the start button is disabled, and clicking it sends nothing, as the
        // empty event list shows.
        rule.onNodeWithText("Bắt đầu").assertIsNotEnabled().performClick()
        rule.waitForIdle()
        assertEquals(emptyList<Any>(), host.events)
    }

    @Test fun replaySheetPointSheetAndRadiusSliderSendTheirEvents() {
        rule.setContent {
            Column {
                host.ComposeView("ReplayOptions", mapOf("name" to "Morning run", "color" to "#12"))
                host.ComposeView("MarkedPointSheet", mapOf("title" to "Cafe", "showDirections" to true))
                // The testTag box lets the matchers below find the slider's own controls apart
                // from the buttons in the two sheets above.
                Box(Modifier.testTag("radius")) { host.ComposeView("RadiusSlider", mapOf("step" to 0.0, "value" to 5.0)) }
            }
        }
        rule.onNodeWithText("Morning run").assertIsDisplayed()
        // Lặp lại and 4x only choose settings; they send nothing until Bắt đầu sends one sendStart
        // with mode loop and speed 4.
        click("Lặp lại")
        click("4x")
        click("Bắt đầu")
        clickDesc("Đóng")
        click("Di chuyển")
        clickDesc("Lưu")
        // Exactly two clickable nodes sit under the slider; with step 0.0 they still send deltas
        // of -1.0 and 1.0.
        val steps = rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag("radius")))
        steps.assertCountEquals(2)
        steps[0].performClick()
        steps[1].performClick()
        // Setting progress to 12 through the SetProgress action sends sendSet with 12.0.
        rule.onNode(hasAnyAncestor(hasTestTag("radius")) and SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        rule.waitForIdle()
        assertEquals(listOf(
            "sendStart" to mapOf("mode" to "loop", "speed" to 4), "sendClose" to emptyMap(),
            "sendDirections" to emptyMap(), "sendToggleFav" to emptyMap(),
            "sendDelta" to mapOf("value" to -1.0), "sendDelta" to mapOf("value" to 1.0),
            "sendSet" to mapOf("value" to 12.0),
        ), host.events)
    }
}
