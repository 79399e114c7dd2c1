package il.co.belrizo.hidshetach

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import kotlin.random.Random

class MainActivity : ComponentActivity() {
    private lateinit var node: LabNode

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the app is open.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val prefs = getSharedPreferences("lab", MODE_PRIVATE)
        // The upper bound is exclusive, so guid falls in 1..65534 and is never zero. A new one is
        // drawn on every onCreate.
        val guid = Random.nextInt(1, 0xFFFF)
        node = LabNode(applicationContext, guid)
        // The ?: keeps name non-null when the stored value comes back null.
        node.lab.name = prefs.getString("name", "") ?: ""
        setContent {
            // Layout is right-to-left whatever the device locale is.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                MaterialTheme(colorScheme = lightColorScheme(primary = Green)) {
                    Surface(Modifier.fillMaxSize()) {
                        LabScreen(node, { n -> prefs.edit().putString("name", n).apply() },
                            ::share)
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // This runs on every destroy, including recreation, and the next onCreate builds a fresh
        // node with a new guid.
        node.stop()
        super.onDestroy()
    }

    fun share(text: String) {
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "שיתוף תוצאות"
            )
        )
    }
}
