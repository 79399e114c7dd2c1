/*
 * Holds fixed Compose label lambdas, each showing one Hebrew Text, kept as object fields so the
 * same lambda instances are reused wherever they are passed as slot content.
 */
package il.co.belrizo.hidshetach

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ComposableSingletons {
  internal object MainActivityLambdas {
    /**
     * The RowScope receiver lets this lambda fit content slots typed as RowScope, as Material3
     * buttons use.
     */
    val updateButton: @Composable RowScope.() -> Unit = {
      Text("עדכן")
    }
    /**
     * This lambda has no receiver, unlike the others, so it fits plain composable slots.
     */
    val nameText: @Composable () -> Unit = {
      Text("השם שלך")
    }
    /**
     * This is the only label with an explicit 18.sp size; the rest use the surrounding text style.
     */
    val startButton: @Composable RowScope.() -> Unit = {
      Text("התחל", fontSize = 18.sp)
    }
    val stopButton: @Composable RowScope.() -> Unit = {
      Text("עצור")
    }
    val pingButton: @Composable RowScope.() -> Unit = {
      Text("📡 פינג לכולם")
    }
    val shareButton: @Composable RowScope.() -> Unit = {
      Text("שתף תוצאות")
    }
    val updateVersionButton: @Composable RowScope.() -> Unit = {
      Text("⬇️ עדכון לגרסה האחרונה")
    }
    val whatsappButton: @Composable RowScope.() -> Unit = {
      Text("שלח בוואטסאפ")
    }
    val copyLinkButton: @Composable RowScope.() -> Unit = {
      Text("העתק קישור")
    }
  }
}
