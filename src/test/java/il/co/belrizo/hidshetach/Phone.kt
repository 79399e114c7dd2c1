/*
 * Helpers that the Robolectric tests share. phone prepares the adapter, the permissions and a
 * cleared Air; open launches MainActivity; node adds another LabNode to the same Air; share and
 * report read what the status button starts. phone must run before open and node, since it clears
 * the Air they join.
 */
package il.co.belrizo.hidshetach

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import il.co.belrizo.hidshetach.stubs.Air
import il.co.belrizo.hidshetach.stubs.Screen
import il.co.belrizo.hidshetach.stubs.UpdateServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A phone with Bluetooth on, in a clear air; [grant] says whether the user has granted the app's permissions. */
fun phone(grant: Boolean = true) {
    Air.reset()
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
}

/**
 * Opens the app as its launcher entry does, and waits for its update check to come back from [server]
 * (or to fail, with none): Compose's main dispatcher stays stuck for the later tests if the answer
 * is posted after a test has ended.
 */
fun open(server: UpdateServer? = null): Pair<MainActivity, Screen> {
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
    // setup() takes the activity through create, start and resume, so its screen is composed by
    // the time it returns.
    val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
    Screen.awaitUpdateCheck(server)
    return activity to Screen(activity)
}

/** Another phone's node, started as the screen starts it. */
fun node(id: Int, name: String = "", relay: Boolean = true) =
    LabNode(RuntimeEnvironment.getApplication(), id).apply { lab.name = name; start(true, relay, false) }

/** The chooser that "שליחת סטטוס" starts. */
fun share(activity: MainActivity, screen: Screen): Intent {
    screen.tap("שליחת סטטוס")
    // nextStartedActivity removes the intent it returns, so each call sees the next start.
    return shadowOf(activity).nextStartedActivity
}

/** What the chooser offers to share. */
@Suppress("DEPRECATION")
fun Intent.shared() = getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

/** The status report that "שליחת סטטוס" hands to the share sheet. */
fun report(activity: MainActivity, screen: Screen) = share(activity, screen).shared().getStringExtra(Intent.EXTRA_TEXT)!!

/** The first number after [label] among the screen's texts. */
fun Screen.number(label: String) =
    texts().firstNotNullOf { Regex(Regex.escape(label) + "(\\d+)").find(it) }.groupValues[1].toLong()
