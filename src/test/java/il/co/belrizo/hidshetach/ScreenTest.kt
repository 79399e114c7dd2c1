/*
 * Checks MainActivity's own screen. Every test calls phone and then open, acts through Screen by
 * tapping or typing at Hebrew texts, and checks what is shown against Robolectric's shadows of the
 * activity and the LE scanner. Where another phone is needed, a LabNode joins the same Air and is
 * stopped at the end.
 */
package il.co.belrizo.hidshetach

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.WindowManager
import il.co.belrizo.hidshetach.stubs.Air
import il.co.belrizo.hidshetach.stubs.Screen
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val start = "▶ הפעל את הניסוי"
    /**
     * Holds the scans of this app and of any node alike, which is why the stop test still expects
     * one.
     */
    private fun scans() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner).activeScans

    @Test
    fun opensWithTheSettingsAndTheInstallSection() {
        phone()
        val (activity, screen) = open()
        for (text in listOf("חידשטח · ניסוי רשת", "מצב טיסה + בלוטות' דולק", "השם שלך", "שידור בלוטות' 5",
            "להעביר הלאה הודעות של אחרים", "להאזין גם לשידור טווח ארוך (Coded)", start, "התקנה ועדכון",
            "גרסה 0.3.1-lab (494171)")) assertTrue(text, screen.shows(text))
        val id = Regex("מזהה [0-9A-F]{4} · בלוטות' 5: יש · Coded: יש · עד 1650 בתים")
        assertTrue(screen.texts().toString(), screen.texts().any(id::matches))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("חידשטח", activity.applicationInfo.loadLabel(activity.packageManager))
    }

    @Test
    fun nameIsCutToTwentyAndBackOnTheNextLaunch() {
        phone()
        val (activity, screen) = open()
        screen.type("השם שלך", "מעבדת הרשת של בית הספר")
        // The typed name cut to 5 + 1 + 4 + 1 + 2 + 1 + 3 + 1 + 2 = 20 characters.
        val name = "מעבדת הרשת של בית הס"
        assertEquals(name, activity.getSharedPreferences("lab", Context.MODE_PRIVATE).getString("name", null))
        // A second open in the same test reads the saved name back from the preferences.
        assertTrue(open().second.texts().contains(name))
    }

    @Test
    fun startRunsScanAndAdvertisingAndTheStatusCard() {
        phone()
        val (activity, screen) = open()
        screen.tap(start)
        val other = node(0x0B0B)
        other.lab.ping()
        Screen.pass(3000)
        // Every active scan, the app's and the node's, carries a single filter with this id and
        // data.
        for (scan in scans()) {
            assertEquals(0xFFFF, scan.scanFilters().single().manufacturerId)
            assertArrayEquals(byteArrayOf(0x5B), scan.scanFilters().single().manufacturerData)
        }
        assertTrue(screen.number("פועל ") in 2..3)
        assertTrue(screen.number("שלחתי ") > 10)
        assertTrue(screen.number("קיבלתי ") > 10)
        assertTrue(screen.number("שידורים · ") >= 1) // fresh: the other phone's ping
        assertTrue(screen.number("הודעות חדשות · ") >= 1) // its repeats
        assertTrue(screen.number("העברתי ") >= 1)
        assertTrue(screen.shows("ממתינות ") && screen.shows("דילוגים 0 · שידורים שנכשלו 0"))
        // The share report counts the same broadcasts, with none of them failed.
        assertTrue(Regex("שידורים: [1-9]\\d* הצליחו, 0 נכשלו").containsMatchIn(report(activity, screen)))
        other.stop()
    }

    @Test
    fun startShowsWhyTheRadioCannotRun() {
        phone(grant = false)
        val (activity, screen) = open()
        screen.tap(start)
        val request = shadowOf(activity).lastRequestedPermission
        // Answers the request as a user who denies all would, refusing each permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertTrue(screen.shows("בלי הרשאת בלוטות' אי אפשר לבדוק."))
        assertTrue(scans().isEmpty())

        phone()
        // phone() again clears Air and grants the permissions; then the adapter is switched off
        // before a fresh activity opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val off = open().second
        off.tap(start)
        Screen.pass(600)
        assertTrue(off.shows("צריך להדליק בלוטות'"))

        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val none = open().second
        none.tap(start)
        Screen.pass(600)
        assertTrue(none.shows("אין בלוטות' בטלפון"))
    }

    @Test
    fun radioOptionsApplyAtStart() {
        phone()
        // AirAdapter reports this as the radio's maximum advertising data length.
        Air.maxDataLength = 251
        val (activity, screen) = open()
        screen.tap(start)
        val first = report(activity, screen)
        assertTrue(first, "משדר מורחב: true · עד 251 בתים, משתמש ב-200" in first)
        assertTrue(first, "סריקת Coded: false" in first && "מעביר: true" in first)
        assertEquals(BluetoothDevice.PHY_LE_1M, scans().single().scanSettings()!!.phy)

        // Options are read at start, so the test stops before switching them and then starts
        // again.
        screen.tap("עצור")
        screen.toggle("שידור בלוטות' 5")
        screen.toggle("להעביר הלאה")
        screen.toggle("להאזין גם לשידור טווח ארוך")
        screen.tap(start)
        val second = report(activity, screen)
        // With extended advertising off, the report still shows the radio's 251 but a smaller size
        // in use.
        assertTrue(second, "משדר מורחב: false · עד 251 בתים, משתמש ב-24" in second)
        assertTrue(second, "סריקת Coded: true" in second && "מעביר: false" in second)
        // Turning Coded listening on widens the scan to every supported PHY.
        assertEquals(ScanSettings.PHY_LE_ALL_SUPPORTED, scans().single().scanSettings()!!.phy)
    }

    @Test
    fun tickChipsSetTheAdvertisingPeriod() {
        phone()
        val screen = open().second
        screen.tap(start)
        // The first second lets the start settle; the count is then taken over the next three
        // seconds.
        fun sentIn3s(): Long { Screen.pass(1000); val n = screen.number("שלחתי "); Screen.pass(3000); return screen.number("שלחתי ") - n }
        // 3000 / 150 = 20 sends, and with 20 ms added to each, 3000 / 170 ≈ 17; the range allows
        // for both.
        assertTrue(sentIn3s() in 14..24) // every 0.15 s and up to 20 ms
        screen.tap("0.50 ש׳")
        // At one send every 0.5 s, three seconds give about 6.
        assertTrue(sentIn3s() in 4..8)
    }

    @Test
    fun stopEndsScanAndAdvertising() {
        phone()
        val screen = open().second
        screen.tap(start)
        val other = node(0x0B0B)
        Screen.pass(1000)
        // The node hears this app before the stop, so an unchanged count after it means sending
        // has ended.
        assertTrue(other.core.bundlesIn > 0)
        screen.tap("עצור")
        assertTrue(screen.shows(start) && screen.shows("להעביר הלאה"))
        val heard = other.core.bundlesIn
        Screen.pass(2000)
        assertEquals(heard, other.core.bundlesIn)
        assertEquals(1, scans().size) // the other phone's
        other.stop()
    }

    @Test
    fun shareSendsTheReportThroughTheChooser() {
        phone()
        val (activity, screen) = open()
        screen.type("השם שלך", "דנה")
        screen.tap(start)
        Screen.pass(1000)
        val chooser = share(activity, screen)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("שיתוף תוצאות", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val send = chooser.shared()
        assertEquals(Intent.ACTION_SEND to "text/plain", send.action to send.type)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The report opens with the version, the typed name and the 4-hex-digit id, followed by a
        // newline.
        assertTrue(text, Regex("^חידשטח ניסוי 0.3.1-lab \\(494171\\) · דנה \\([0-9A-F]{4}\\)\n").containsMatchIn(text))
        assertTrue(text, "לשנייה: שלחתי" in text && "עומס שהגיע: 0" in text)
    }
}
