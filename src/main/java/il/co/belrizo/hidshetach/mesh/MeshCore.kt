package il.co.belrizo.hidshetach.mesh

import kotlin.random.Random

/**
 * Transport-agnostic mesh engine: one phone, identified by a 16-bit id, with a
 * queue of messages it wants to get to the other phones. Fresh messages received
 * are handed to [onMessage].
 *
 * [now] and [budget] are injected, so the same logic runs with real or virtual
 * time and any payload budget. There is no Android and no coroutine here.
 */
class MeshCore(
    val me: Int,
    var budget: Int,
    private val now: () -> Long,
    private val rnd: Random = Random.Default,
) {
    /** Called for every fresh message received, with (message, sender, rssi). */
    var onMessage: (Msg, Int, Int) -> Unit = { _, _, _ -> }

    /** When true, fresh received messages are queued to be relayed onward. */
    var relay = true

    var maxHops = 24

    /** Transmissions per own message. */
    var ownRepeats = 4

    /** Transmissions per relayed message. */
    var relayRepeats = 3

    /** Stop relaying a message once we have heard it relayed this many times
     *  from neighbors other than its origin. */
    var suppressAt = 3

    /** A relayed message may go out after a random delay of 0 to this many ms. */
    var relayJitterMs = 250L

    var bundlesIn = 0L
        private set
    var fresh = 0L
        private set
    var dups = 0L
        private set
    var relayed = 0L
        private set
    var suppressed = 0L
        private set
    var bundlesOut = 0L
        private set
    var msgsOut = 0L
        private set

    /** Per-neighbor signal record: latest RSSI, when last heard, bundles heard. */
    class Neighbor(var rssi: Int, var lastSeen: Long, var bundles: Int) {
        /**
         * -1 means nothing counted yet. Real counters are 0..65535 and never negative.
         */
        var lastCounter = -1
        /** Counter values covered since the first bundle heard, how many of them
         *  we actually got, and how many extra copies of an already counted value
         *  arrived. */
        var span = 0L
        var caught = 0L
        var copies = 0L

        /** Measured packet reception ratio, 0-1, or 0 if nothing is counted yet. */
        val reception: Double get() = if (span == 0L) 0.0 else caught.toDouble() / span

        /** Bundles received per counted counter value (1 = no duplicates), or 0 if
         *  nothing is counted yet. */
        val copiesEach: Double
            get() = if (caught == 0L) 0.0 else (caught + copies).toDouble() / caught

        /** Fold a counter value sampled from this neighbor into the tally. */
        fun count(c: Int) {
            val last = lastCounter
            if (last < 0) {
                lastCounter = c; span = 1; caught = 1; return
            }
            // Distance forward modulo 2^16, so a counter wrapping from 65535 to 0 still reads as a
            // small step: last 65534 and c 1 give gap 3.
            val gap = (c - last) and 0xFFFF
            when {
                gap == 0 -> copies++
                gap < 30_000 -> {
                    // Counter values skipped since the last one count as lost.
                    span += gap; caught++; lastCounter = c
                }
                // Otherwise a backwards or implausibly large leap (e.g. a peer
                // restart): counted as caught like a first bundle, not as loss,
                // and counting goes on from it.
                else -> { span++; caught++; lastCounter = c }
            }
        }
    }
    val neighbors = HashMap<Int, Neighbor>()

    // Sequence number of our own messages; starts at a random value.
    private var seq = rnd.nextInt(0, 30_000)

    // Keys of messages we have already seen or injected: never relay twice.
    // Bounded in size, the oldest entries are evicted first.
    private val seen = object : LinkedHashMap<Long, Boolean>(4096) {
        // Insertion order is kept, so past 60,000 keys the oldest is dropped. A dropped key that
        // shows up again is treated as fresh.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Boolean>?) = size > 60_000
    }

    // A pending transmission: sent `left` more times, not before `notBefore`.
    private class Out(val msg: Msg, var left: Int, val notBefore: Long, val isRelay: Boolean) {
        /** Neighbors we have heard this message relayed from. */
        val heardFrom = HashSet<Int>()
        /**
         * Every type except LOAD is urgent.
         */
        val urgent: Boolean get() = msg.type != Wire.LOAD
    }
    // Messages waiting to go out, keyed by message key, in insertion order.
    private val out = LinkedHashMap<Long, Out>()

    val waiting: Int
        @Synchronized get() = out.size

    /** Inject one of our own messages into the mesh. Returns it; fails on oversize. */
    @Synchronized
    fun send(type: Int, data: ByteArray): Msg {
        seq = (seq + 1) and 0xFFFF
        val msg = Msg(type, me, seq, 0, data)
        // The check comes after seq is advanced, so a rejected message still uses up a sequence
        // number.
        require(msg.size + Wire.HEADER <= budget) { "message too large: ${msg.size}" }
        // Our own message is marked seen, so its echo from neighbors counts as a duplicate and is
        // never queued again.
        seen[msg.key] = true
        out[msg.key] = Out(msg, ownRepeats, now(), false)
        return msg
    }

    /** Feed one bundle received from a neighbor's advertisement, with its RSSI. */
    @Synchronized
    fun receive(bytes: ByteArray, rssi: Int) {
        val bundle = Wire.decode(bytes) ?: return
        if (bundle.sender == me) return // our own bundle
        bundlesIn++
        val n = neighbors.getOrPut(bundle.sender) { Neighbor(rssi, 0L, 0) }
        n.rssi = rssi; n.lastSeen = now(); n.bundles++
        n.count(bundle.counter)
        for (msg in bundle.msgs) {
            if (seen.containsKey(msg.key)) {
                dups++
                // A message we are queued to relay, arriving from someone other
                // than its origin: one more independent carrier, and enough of
                // them means the neighborhood no longer needs us as one.
                val copy = out[msg.key]
                // Only queued relays are suppressed, never our own messages. add() is false for a
                // neighbor already counted, so each neighbor counts once.
                if (copy != null && copy.isRelay && bundle.sender != msg.origin &&
                    copy.heardFrom.add(bundle.sender) &&
                    copy.heardFrom.size >= suppressAt
                ) {
                    out.remove(msg.key)
                    suppressed++
                }
                continue
            }
            seen[msg.key] = true
            fresh++
            if (relay && msg.hops + 1 < maxHops && msg.size + Wire.HEADER <= budget) {
                out[msg.key] = Out(
                    msg.hop(), relayRepeats,
                    now() + rnd.nextLong(0, relayJitterMs + 1), true
                )
                relayed++
            }
            // This runs while the lock is held, after the message is already marked seen and
            // queued.
            onMessage(msg, bundle.sender, rssi)
        }
    }

    /** Build the next outgoing bundle: urgent messages first, then the rest,
     *  as many as fit in the budget. */
    @Synchronized
    fun nextBundle(): ByteArray {
        val t = now()
        var room = budget - Wire.HEADER
        val pick = ArrayList<Out>()
        // Urgent messages claim room first. A message too big for what is left is skipped, and
        // smaller ones after it may still fill the room.
        for (urgentPass in listOf(true, false)) {
            for (o in out.values) {
                if (o.urgent != urgentPass || o.notBefore > t) continue
                if (o.msg.size <= room) { pick.add(o); room -= o.msg.size }
            }
        }
        for (o in pick) {
            // Removing and re-inserting moves the message to the end of the queue, so messages
            // take turns. It leaves once left reaches 0.
            out.remove(o.msg.key); o.left--
            if (o.left > 0) out[o.msg.key] = o // back in line, behind the waiting
        }
        bundlesOut++
        msgsOut += pick.size
        // The counter goes on the wire as its low 16 bits.
        return Wire.encode(me, pick.map { it.msg }, bundlesOut.toInt())
    }
}
