/*
 * Tests the update banner and the install section's buttons. openWith serves a JSON text from a
 * temporary file through UpdateServer while open waits for the check; for null, it runs no server
 * at all. install registers a made-up activity and intent filter in Robolectric's package manager,
 * so that intents can resolve to it.
 */
package il.co.belrizo.hidshetach

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import il.co.belrizo.hidshetach.stubs.Screen
import il.co.belrizo.hidshetach.stubs.UpdateServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    @get:Rule val folder = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Opens the app while the update server serves [json] (no server at all when null). */
    private fun openWith(json: String?): Screen {
        phone()
        if (json == null) return open().second
        val file = folder.newFile().apply { writeText(json) }
        // use closes the server once open returns, which is only after the check has been
        // answered.
        return UpdateServer(file).use { server -> open(server).second }
    }

    /** Installs an app whose [component] takes what [filter] lets through. */
    private fun install(component: ComponentName, filter: IntentFilter) {
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        // Implicit startActivity intents resolve only to activities that declare the DEFAULT
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter)
    }

    @Test
    fun newerVersionShowsTheBanner() {
        // 494172 is one above the app's own version code, 494171.
        val screen = openWith("""{"versionCode": 494172, "versionName": "0.3.2"}""")
        assertTrue(screen.texts().toString(), screen.shows("יש גרסה חדשה 0.3.2"))
        screen.tap("הורדה")
        assertEquals(Uri.parse(Updates.LINK), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun noBannerWhenNotNewerOrTheCheckFails() {
        // The cases are the same version code, no server, a missing versionCode, and a reply that
        // is not JSON. None of them shows the banner.
        for (json in listOf("""{"versionCode": 494171, "versionName": "0.3.1"}""", null, """{"versionName": "9.9"}""", "<html>")) {
            val screen = openWith(json)
            assertTrue(screen.shows("חידשטח · ניסוי רשת"))
            assertFalse(json, screen.shows("יש גרסה חדשה"))
        }
    }

    @Test
    fun downloadOpensTheLinkInTheBrowserOrToasts() {
        phone()
        val screen = open().second
        // checkActivities(true) makes Robolectric's startActivity throw when no activity matches.
        shadowOf(app).checkActivities(true)
        screen.tap("הורדה והתקנה")
        // Nothing handles an https view yet, so the tap ends in this toast.
        assertEquals("אין דפדפן לפתוח את הקישור", ShadowToast.getTextOfLatestToast())
        install(ComponentName("org.browser", "org.browser.Main"), IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        screen.tap("הורדה והתקנה")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse(Updates.LINK), view.action to view.data)
    }

    @Test
    fun whatsAppThenWhatsAppBusinessThenTheChooser() {
        phone()
        val screen = open().second
        shadowOf(app).checkActivities(true)
        // At first only the chooser resolves, so the link goes through it.
        install(ComponentName("android", "com.android.internal.app.ChooserActivity"), IntentFilter(Intent.ACTION_CHOOSER))
        fun sent(): Intent { screen.tap("שליחה בוואטסאפ"); return shadowOf(app).nextStartedActivity }
        val chooser = sent()
        assertEquals(Intent.ACTION_CHOOSER to "שליחת קישור", chooser.action to chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        install(ComponentName("com.whatsapp.w4b", "com.whatsapp.Main"), IntentFilter(Intent.ACTION_SEND, "text/plain"))
        assertEquals("com.whatsapp.w4b", sent().`package`)
        // With both installed, the plain WhatsApp package wins over the business one.
        install(ComponentName("com.whatsapp", "com.whatsapp.Main"), IntentFilter(Intent.ACTION_SEND, "text/plain"))
        val whatsApp = sent()
        assertEquals("com.whatsapp", whatsApp.`package`)
        assertEquals(Updates.shareText, whatsApp.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun copyPutsTheLinkOnTheClipboard() {
        phone()
        open().second.tap("העתקת הקישור")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(Updates.LINK, clip.getItemAt(0).text)
        assertNull(ShadowToast.getLatestToast()) // SDK 35 confirms a copy itself
    }
}
