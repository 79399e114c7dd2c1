package il.co.belrizo.hidshetach.mesh

import kotlin.random.Random

/**
 * אוסף המדידות.
 *
 * פינג מקבל **קפיצות הלוך ושוב וזמן-סבב**: sentAt נמדד בשולח
 * וההחזרה מחזירה גם את [Ack.hopsOut] שספר הפינג. בלי שעון משותף.
 */
class Lab(
    val core: MeshCore,
    private val now: () -> Long,
    private val rnd: Random = Random.Default,
) {
    var name = ""
    var extendedCapable = false // משודר בהכרזה

    /** מה ידוע על כל מכשיר. ב-RAM בלבד. */
    class Peer(var name: String = "", var extended: Boolean = false,
               var firstSeq: Int = -1, var lastSeq: Int = -1, var got: Int = 0,
               var maxHops: Int = 0, var lastSeen: Long = 0) {
        /** חלק ההודעות שהגיעו מתוך טווח המספרים שנראה. */
        val delivery: Double get() =
            if (firstSeq < 0) 0.0 else got.toDouble() / (lastSeq - firstSeq + 1).coerceAtLeast(1)
    }
    val peers = HashMap<Int, Peer>()

    /** פינגים ששלחתי והתשובות שהגיעו לכל אחד. */
    val pings = ArrayList<PingRun>()
    class PingRun(val seq: Int, val sentAt: Long) {
        val acks = LinkedHashMap<Int, Ack>()
    }
    class Ack(val from: Int, val rttMs: Long, val hopsOut: Int, val hopsBack: Int)

    /** פינגים של אחרים ששמעתי. */
    val pingsHeard = ArrayList<Heard>()
    class Heard(val from: Int, val seq: Int, val hops: Int, val at: Long)

    /** כמה הודעות עומס התקבלו. */
    var loadIn = 0L
        private set

    /**
     * Replaces any handler already set on core.
     */
    init { core.onMessage = { m, _, _ -> handle(m) } }

    /** הכרזה (סוג 1): דגל שידור מוארך ואחריו השם, מקוצר לתקציב. */
    fun beacon() {
        val body = byteArrayOf(if (extendedCapable) 1 else 0) +
                Wire.utf8(name, core.budget - 1 - 12)
        core.send(Wire.BEACON, body)
    }

    /** פינג (סוג 2) בלי תוכן. */
    fun ping(): PingRun {
        val m = core.send(Wire.PING, ByteArray(0))
        val run = PingRun(m.seq, now())
        synchronized(pings) { pings += run }
        return run
    }

    /** הודעת עומס (סוג 4) עם 4 בייטים אקראיים. */
    fun load() { val b = ByteArray(4); rnd.nextBytes(b); core.send(Wire.LOAD, b) }

    private fun handle(m: Msg) {
        // Every message, whatever its type, updates the sender's stats before dispatch.
        val p = synchronized(peers) { peers.getOrPut(m.origin) { Peer() } }
        // Sequences count on past 65535 (the value nearest the last one, modulo 2^16), so a wrap
        // to 0 keeps the range contiguous.
        val s = if (p.lastSeq < 0) m.seq else p.lastSeq + (m.seq - p.lastSeq).toShort()
        // A lower sequence arriving late widens the range downward.
        if (p.firstSeq < 0 || s < p.firstSeq) p.firstSeq = s
        if (s > p.lastSeq) p.lastSeq = s
        p.got++; p.maxHops = maxOf(p.maxHops, m.hops); p.lastSeen = now()

        when (m.type) {
            // הכרזה
            Wire.BEACON -> if (m.data.isNotEmpty()) {
                // Only bit 0 of the flag byte is read.
                p.extended = (m.data[0].toInt() and 1) == 1
                p.name = String(m.data.copyOfRange(1, m.data.size), Charsets.UTF_8)
            }
            // פינג: רושמים ועונים (סוג 3) עם המקור, המספר וכמות הקפיצות
            Wire.PING -> {
                synchronized(pingsHeard) { pingsHeard += Heard(m.origin, m.seq, m.hops, now()) }
                val r = ByteArray(5)
                // Layout: origin u16, sequence u16, outbound hops in one byte, read back as
                // 0..255.
                Wire.putU16(r, 0, m.origin); Wire.putU16(r, 2, m.seq); r[4] = m.hops.toByte()
                core.send(Wire.ACK, r)
            }
            // תשובת פינג
            Wire.ACK -> if (m.data.size == 5) {
                if (Wire.u16(m.data, 0) != core.me) return // רק תשובות לפינג שלי
                val seq = Wire.u16(m.data, 2)
                synchronized(pings) {
                    // findLast picks the newest run when sequence numbers repeat; return leaves
                    // handle entirely.
                    val run = pings.findLast { it.seq == seq } ?: return
                    // The first reply per origin is kept; duplicates never overwrite the RTT.
                    run.acks.putIfAbsent(m.origin,
                        Ack(m.origin, now() - run.sentAt, m.data[4].toInt() and 0xFF, m.hops))
                }
            }
            // עומס
            Wire.LOAD -> loadIn++
        }
    }
}
