/*
 * The start: stands in for the phone's launcher. It resolves the app's launcher entry from its
 * manifest (ACTION_MAIN, CATEGORY_LAUNCHER), opens that activity in Robolectric with the launcher's
 * intent, with Bluetooth on and the update server stand-in serving stubs/version.json, and prints
 * the app's label and the texts on its screen once the update check has come back.
 * Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
package il.co.belrizo.hidshetach.stubs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.WindowManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // setPackage limits the lookup to this app, while a real launcher lists the launcher
        // entries of every installed app.
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val entry = app.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        UpdateServer(File("stubs/version.json")).use { server ->
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(entry.name) as Class<Activity>,
                Intent(launcher).setClassName(entry.packageName, entry.name)).setup().get()
            Screen.awaitUpdateCheck(server)
            println("label: " + entry.loadLabel(app.packageManager))
            println("screen kept on: " + (activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0))
            Screen(activity).texts().filter { it.isNotEmpty() }.forEach(::println)
        }
    }
}
