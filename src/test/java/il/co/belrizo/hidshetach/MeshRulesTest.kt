/*
 * Drives MeshCore directly, with no radio. Bytes from one core's nextBundle, or from Wire.encode,
 * go into another core's receive, and the tests then read that core's counters. Time is the field
 * t, which a test moves by assigning to it. JUnit makes a new instance for each test, so t starts
 * at 0 every time.
 */
package il.co.belrizo.hidshetach

import il.co.belrizo.hidshetach.mesh.Lab
import il.co.belrizo.hidshetach.mesh.MeshCore
import il.co.belrizo.hidshetach.mesh.Msg
import il.co.belrizo.hidshetach.mesh.Wire
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import kotlin.random.Random

/** The rules that the mesh between phones rests on, in MeshCore, Wire and Lab as LabNode joins them. */
class MeshRulesTest {
    private var t = 0L
    /**
     * The lambda reads t on every call, so a later assignment moves the time of cores already
     * built. The fixed seed repeats any random choice on every run.
     */
    private fun core(id: Int, budget: Int = Wire.EXTENDED_BUDGET) = MeshCore(id, budget, { t }, Random(7))
    private val ping = Msg(Wire.PING, 1, 5, 0, ByteArray(0))

    @Test
    fun aBundleIsFreshOnceThenADuplicate() {
        val a = core(1)
        val b = core(2)
        val sent = a.send(Wire.LOAD, byteArrayOf(1, 2, 3, 4))
        val bundle = a.nextBundle()
        val heard = ArrayList<Msg>()
        b.onMessage = { m, from, _ -> heard += m; assertEquals(1, from) }
        b.receive(bundle, -50)
        b.receive(bundle, -50)
        // Both copies count as bundles in, but only the first counts as fresh. relayed stays at 1,
        // so the copy is not queued a second time.
        assertEquals(listOf(2L, 1L, 1L, 1L), listOf(b.bundlesIn, b.fresh, b.dups, b.relayed))
        assertEquals(sent.key, heard.single().key)
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), heard.single().data)
    }

    @Test
    fun truncatedOrForeignBundlesAreDropped() {
        val a = core(1)
        a.send(Wire.LOAD, byteArrayOf(1, 2, 3, 4))
        val bytes = a.nextBundle()
        val b = core(2)
        // The four inputs are one byte short, cut after the header and three bytes, changed in the
        // first byte, and a two-byte array. None of them counts even as a bundle in.
        for (bad in listOf(bytes.copyOf(bytes.size - 1), bytes.copyOf(Wire.HEADER + 3), byteArrayOf(0x5A) + bytes.copyOfRange(1, bytes.size), byteArrayOf(0x5B, 0)))
            b.receive(bad, -50)
        assertEquals(0L to 0L, b.bundlesIn to b.fresh)
    }

    @Test
    fun relayAddsAHopAfterItsJitterAndStopsAtTheHopLimit() {
        val relay = core(2).apply { relayJitterMs = 1000 }
        // Both messages are fresh, but only ping is relayed: the second, at maxHops - 1, would
        // reach the limit on its next hop.
        relay.receive(Wire.encode(1, listOf(ping, Msg(Wire.PING, 1, 6, relay.maxHops - 1, ByteArray(0)))), -50)
        assertEquals(2L to 1L, relay.fresh to relay.relayed)
        assertEquals(0, Wire.decode(relay.nextBundle())!!.msgs.size) // still within its jitter
        t = 1000
        val out = Wire.decode(relay.nextBundle())!!.msgs.single()
        // At t = 1000 the jitter is over, and ping leaves with one hop more.
        assertEquals(listOf(1, 5, 1), listOf(out.origin, out.seq, out.hops))
    }

    @Test
    fun relayIsSuppressedAfterThreeOtherCarriersAndOffRelaysNothing() {
        val relay = core(2)
        relay.receive(Wire.encode(1, listOf(ping)), -50)
        relay.receive(Wire.encode(1, listOf(ping)), -50) // its origin is no carrier
        // Carriers 3, 3 and 4 make only two others, because the repeat counts once, so the message
        // still waits. A third carrier, 5, drops it as suppressed.
        for (carrier in listOf(3, 3, 4)) relay.receive(Wire.encode(carrier, listOf(ping.hop())), -50)
        assertEquals(1, relay.waiting)
        relay.receive(Wire.encode(5, listOf(ping.hop())), -50)
        assertEquals(0 to 1L, relay.waiting to relay.suppressed)

        val off = core(6).apply { this.relay = false }
        off.receive(Wire.encode(1, listOf(ping)), -50)
        assertEquals(listOf(1L, 0L, 0L), listOf(off.fresh, off.relayed, off.waiting.toLong()))
    }

    @Test
    fun urgentMessagesGoBeforeLoadWithinTheBudget() {
        val a = core(1, Wire.LEGACY_BUDGET)
        a.send(Wire.LOAD, ByteArray(4))
        a.send(Wire.LOAD, ByteArray(4))
        a.send(Wire.PING, ByteArray(0))
        val bundle = a.nextBundle()
        assertEquals(listOf(Wire.PING, Wire.LOAD), Wire.decode(bundle)!!.msgs.map { it.type })
        // Only one of the two 4-byte loads fits, and the bundle ends one byte below LEGACY_BUDGET.
        // A 13-byte payload is refused at send.
        assertEquals(Wire.LEGACY_BUDGET - 1, bundle.size)
        assertThrows(IllegalArgumentException::class.java) { a.send(Wire.LOAD, ByteArray(13)) }
    }

    @Test
    fun neighborReceptionCountsAcrossTheCounterWrap() {
        val n = MeshCore.Neighbor(-50, 0, 0)
        // the first; the next; a copy of it; 1 past the wrap, 0 missed; a leap (a restart), no loss;
        // counting goes on after it, 40_001 missed
        for (c in listOf(65534, 65535, 65535, 1, 40_000, 40_002)) n.count(c)
        assertEquals(listOf(7L, 5L, 1L), listOf(n.span, n.caught, n.copies))
        assertEquals(5.0 / 7, n.reception, 1e-9)
    }

    @Test
    fun peerDeliveryCountsAcrossTheSequenceWrap() {
        val lab = Lab(core(2), { t })
        for (seq in listOf(65534, 65535, 0, 1))
            lab.core.receive(Wire.encode(1, listOf(Msg(Wire.LOAD, 1, seq, 0, ByteArray(4)))), -50)
        // 65535 followed by 0 is not a gap, so all four messages arrive and delivery stays at 1.0.
        assertEquals(1.0, lab.peers[1]!!.delivery, 1e-9)
    }
}
