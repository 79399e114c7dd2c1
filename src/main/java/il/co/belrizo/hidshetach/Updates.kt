/*
 * Handles distribution of the app: fetching the published latest version, opening the download
 * link, sharing it through a messaging app or the chooser, and copying it. latest runs its
 * blocking HTTP request on the IO dispatcher and turns every error into null, so callers only test
 * for null. The other functions run synchronously and need a Context that can start activities or
 * reach the clipboard service.
 */
package il.co.belrizo.hidshetach

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object Updates {
    /**
     * openDownload, copy and shareText all use this link, so changing it updates all three.
     */
    const val LINK = "https://app-download.example/"
    private const val VERSION_URL = "https://app-download.example/version.json"

    val shareText =
        "חידשטח – משחק חידון בלי קליטה. להורדה ולהתקנה:\n$LINK"

    data class Latest(val code: Int, val name: String)

    // Returns null on any failure (offline, timeout, bad json).
    suspend fun latest(): Latest? = withContext(Dispatchers.IO) {
        try {
            // Both timeouts are 4 s, and caching is off so that a stale version file is not
            // reused.
            val c = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 4000; readTimeout = 4000; useCaches = false
            }
            try {
                // versionCode is required, since getInt throws when it is absent and the result
                // becomes null. A missing versionName becomes an empty string instead.
                val o = JSONObject(c.inputStream.bufferedReader().readText())
                Latest(o.getInt("versionCode"), o.optString("versionName"))
            } finally { c.disconnect() }
        } catch (e: Throwable) { null }
    }

    // Opens the download link in the browser.
    fun openDownload(ctx: Context) {
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(LINK)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, "אין דפדפן לפתוח את הקישור", Toast.LENGTH_SHORT).show()
        }
    }

    // Tries WhatsApp, then WhatsApp Business, then falls back to the system chooser.
    fun sendWhatsApp(ctx: Context) {
        val base = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, shareText)
        // Each attempt copies the base intent. The first package that resolves returns at once,
        // and the chooser opens only after both packages throw.
        for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            try { ctx.startActivity(Intent(base).setPackage(pkg)); return }
            catch (e: ActivityNotFoundException) {}
        }
        ctx.startActivity(Intent.createChooser(base, "שליחת קישור"))
    }

    fun copy(ctx: Context) {
        val cm = ctx.getSystemService(ClipboardManager::class.java)!!
        cm.setPrimaryClip(ClipData.newPlainText("חידשטח", LINK))
        // From API 33 the system shows its own clipboard confirmation, so the toast appears only
        // on older releases.
        if (Build.VERSION.SDK_INT < 33) Toast.makeText(ctx, "הקישור הועתק", Toast.LENGTH_SHORT).show()
    }
}
