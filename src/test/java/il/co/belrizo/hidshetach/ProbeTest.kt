package il.co.belrizo.hidshetach

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
  @Test fun opens() {
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    shadowOf(Looper.getMainLooper()).idle()
    fun find(v: View): ViewRootForTest? = if (v is ViewRootForTest) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    val root = find(a.window.decorView)!!
    fun walk(n: SemanticsNode, out: MutableList<String>) { n.config.getOrNull(SemanticsProperties.Text)?.let { out += it.joinToString() }; n.children.forEach { walk(it, out) } }
    val out = ArrayList<String>(); walk(root.semanticsOwner.unmergedRootSemanticsNode, out)
    println(out.joinToString("\n"))
  }
}
