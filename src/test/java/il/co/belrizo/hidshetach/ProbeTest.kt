package il.co.belrizo.hidshetach

import android.Manifest
import android.app.Application
import il.co.belrizo.hidshetach.stubs.Screen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
  @Test fun opens() {
    shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val s = Screen(a)
    s.tap("הפעל את הניסוי")
    Screen.pass(3000)
    println(s.texts().joinToString("\n")); println("REQ " + shadowOf(a).lastRequestedPermission?.requestedPermissions?.toList()); val n = MainActivity::class.java.getDeclaredField("node").apply { isAccessible = true }.get(a) as LabNode; println("ERR ${n.lastError} ${n.radio.running} ${n.radio.available} ${n.radio.enabled}")
  }
}
