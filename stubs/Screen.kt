/*
 * Stand-in for the phone's touch screen (a device, not rebuilt): reads the texts that the Compose
 * screen of an activity shows, in order, and taps or types into the node that shows a given text,
 * through the same semantics actions that a tap or the keyboard would trigger.
 */
package il.co.belrizo.hidshetach.stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class Screen(private val activity: Activity) {
    private fun root(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(root(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    private fun SemanticsNode.texts() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    /** Every text on the screen, by where it stands from the top. */
    fun texts(): List<String> { settle(); return nodes().sortedBy { it.positionInRoot.y }.flatMap { it.texts() } }

    fun shows(text: String) = texts().any { text in it }

    /** The node that shows [text] (whole, else in part), or the one around it that takes [action]. */
    private fun find(text: String, action: (SemanticsNode) -> Boolean): SemanticsNode {
        settle()
        val all = nodes()
        var n: SemanticsNode? = all.firstOrNull { text in it.texts() } ?: all.firstOrNull { n -> n.texts().any { text in it } }
            ?: error("no \"$text\" on the screen: ${texts()}")
        while (n != null && !action(n)) n = n.parent
        return n ?: error("\"$text\" takes no such action")
    }

    fun tap(text: String) {
        // The click action runs directly, with no touch event or hit test. Unlike a finger on a
        // real screen, it still reaches a node that another one covers.
        find(text) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        settle()
    }

    /** Taps the switch in front of [label] on its row. */
    fun toggle(label: String) {
        val text = find(label) { true }
        val row = text.parent!!.children
        row[row.indexOfFirst { it.id == text.id } - 1].config[SemanticsActions.OnClick].action!!()
        settle()
    }

    fun type(label: String, text: String) {
        // The whole text is replaced in one SetText action rather than typed key by key through
        // the keyboard.
        find(label) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle()
    }

    companion object {
        /** Runs what is due on the main thread now. */
        fun settle() = shadowOf(Looper.getMainLooper()).idle()

        /** Waits, in real time, for the screen's update check to be answered and come back. */
        fun awaitUpdateCheck(server: UpdateServer?) {
            val end = System.currentTimeMillis() + 5000
            while ((server?.served ?: 1) == 0 && System.currentTimeMillis() < end) Thread.sleep(20)
            repeat(30) { Thread.sleep(20); settle() }
        }

        /** Lets [ms] of the phone's clock pass, running what falls due on the way. */
        fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }
}
