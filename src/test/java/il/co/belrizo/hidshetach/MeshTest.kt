/*
 * Runs this app's screen and further LabNodes in one Air, where each phone is placed on a line in
 * the order its radio starts. Screen.pass lets main-looper time go by so the phones exchange
 * bundles. The screen's phone starts first, through started, so it takes the first position, and
 * nodes built afterwards take the rest.
 */
package il.co.belrizo.hidshetach

import il.co.belrizo.hidshetach.stubs.Air
import il.co.belrizo.hidshetach.stubs.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Phones that hear each other through the air: the first is the app's own screen. */
@RunWith(RobolectricTestRunner::class)
class MeshTest {
    private fun started(vararg line: Double): Screen {
        // phone() clears Air, positions included, so it must run before the positions are added.
        phone()
        Air.positions += line.toList()
        return open().second.also { it.tap("▶ הפעל את הניסוי") }
    }

    @Test
    fun pingIsAnsweredFastestFirstAcrossALine() {
        val screen = started(0.0, 1.0, 2.0) // A - B - C: A and C hear only B
        val b = node(0x0B0B)
        val c = node(0x0C0C)
        screen.tap("שלח פינג לכל הסביבה")
        Screen.pass(3000)
        // B hears the ping straight from A; C hears it only through B's relay, one hop on.
        assertEquals(0 to 1, b.lab.pingsHeard.single().hops to c.lab.pingsHeard.single().hops)
        val texts = screen.texts()
        val run = texts.indexOfFirst { Regex("^פינג #\\d+: ענו 2 · ").containsMatchIn(it) }
        assertTrue(texts.toString(), Regex("^0B0B · \\d+ מ״ש · 0\\+0 קפיצות$").matches(texts[run + 1]))
        assertTrue(texts.toString(), Regex("^0C0C · \\d+ מ״ש · 1\\+1 קפיצות$").matches(texts[run + 2]))

        c.lab.ping()
        Screen.pass(1000)
        assertTrue(screen.texts().toString(), screen.shows("פינגים שקיבלתי: 0C0C #"))
    }

    @Test
    fun loadChipSendsLoadThatTheOtherPhoneCounts() {
        val screen = started()
        val b = node(0x0B0B)
        screen.tap("5")
        b.loadPerSec = 1
        Screen.pass(4000)
        assertTrue("${b.lab.loadIn}", b.lab.loadIn in 15..21) // about 5 a second
        assertTrue(screen.number("תשובות מדומות שהגיעו: ") in 3..4)
    }

    @Test
    fun beaconsListThePeersWithNamesHopsAndReception() {
        phone()
        Air.positions += listOf(0.0, 1.0, 2.0)
        val screen = open().second
        screen.type("השם שלך", "דנה")
        screen.tap("▶ הפעל את הניסוי")
        val b = node(0x0B0B)
        node(0x0C0C, "יוסי")
        Screen.pass(11_000) // the first beacons go out once the phones' clocks pass 10 s
        val peers = screen.texts()
        assertTrue(peers.toString(), peers.contains("טלפונים ברשת: 2 · שומע ישירות: 1"))
        // At distance 1, Air gives -40 - 20 × 1 = -60 dBm. C, two away, is out of range, so its
        // row below has no direct part.
        val direct = Regex("^0B0B ⁵ · הגיעו 100% · עד 0 קפיצות · ישיר -60dBm · שומע 100% מהשידורים · לפני \\d+ ש׳$")
        assertTrue(peers.toString(), peers.any(direct::matches))
        assertTrue(peers.toString(), peers.any(Regex("^יוסי ⁵ · הגיעו 100% · עד 1 קפיצות · לפני \\d+ ש׳$")::matches))
        // B has learned the screen phone's name, keyed by the id that the screen shows.
        val id = peers.firstNotNullOf { Regex("מזהה ([0-9A-F]{4})").find(it) }.groupValues[1].toInt(16)
        assertEquals("דנה", b.lab.peers[id]!!.name)
    }
}
