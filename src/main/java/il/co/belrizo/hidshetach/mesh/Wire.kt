package il.co.belrizo.hidshetach.mesh

/**
 * Wire format, spoken in BLE manufacturer-specific data ([LEGACY_BUDGET] bytes on a
 * legacy advertisement, [EXTENDED_BUDGET] on an extended one). One advertisement
 * carries a *bundle* of whole messages, so that store-and-forward works: we forward
 * messages of other phones we have heard.
 *
 *   bundle:  magic(1) | senderId(2) | counter(2) | msg*
 *   msg:     type(1) | origin(2) | seq(2) | hops(1) | len(1) | data(len)
 *
 * counter is the sender's bundle count; gaps in it show a receiver where it
 * missed bundles (see MeshCore.Neighbor).
 *
 * Messages of any type are parsed by length, so unknown types are skipped over.
 */
object Wire {
    const val MAGIC: Byte = 0x5B
    const val HEADER = 5          // magic + id + counter
    const val MSG_HEADER = 7
    const val EXTENDED_BUDGET = 200
    const val LEGACY_BUDGET = 24
    const val COMPANY = 0xFFFF

    const val BEACON = 1
    const val PING = 2
    const val ACK = 3
    const val LOAD = 4

    fun encode(sender: Int, msgs: List<Msg>, counter: Int = 0): ByteArray {
        // len and hops are written as single bytes, so data must be at most 255 bytes and hops at
        // most 255 to read back unchanged.
        val size = HEADER + msgs.sumOf { it.size }
        val b = ByteArray(size)
        b[0] = MAGIC
        putU16(b, 1, sender)
        putU16(b, 3, counter and 0xFFFF)
        var i = HEADER
        for (m in msgs) {
            b[i++] = m.type.toByte()
            putU16(b, i, m.origin); i += 2
            putU16(b, i, m.seq); i += 2
            b[i++] = m.hops.toByte()
            b[i++] = m.data.size.toByte()
            m.data.copyInto(b, i); i += m.data.size
        }
        return b
    }

    fun decode(b: ByteArray): Bundle? {
        // Too short for the bundle header, or wrong magic: this is not our format.
        if (b.size < HEADER || b[0] != MAGIC) return null
        val sender = u16(b, 1)
        val counter = u16(b, 3)
        val msgs = ArrayList<Msg>()
        var i = HEADER
        // A bundle of only the header decodes to zero messages.
        while (i < b.size) {
            // A truncated message rejects the whole bundle. Messages parsed before it are not
            // returned.
            if (i + MSG_HEADER > b.size) return null
            val type = b[i++].toInt() and 0xFF
            val origin = u16(b, i); i += 2
            val seq = u16(b, i); i += 2
            val hops = b[i++].toInt() and 0xFF
            val len = b[i++].toInt() and 0xFF
            if (i + len > b.size) return null
            msgs.add(Msg(type, origin, seq, hops, b.copyOfRange(i, i + len)))
            i += len
        }
        return Bundle(sender, msgs, counter)
    }

    /**
     * Big-endian, keeping only the low 16 bits of v.
     */
    fun putU16(b: ByteArray, at: Int, v: Int) { b[at] = (v shr 8).toByte(); b[at + 1] = v.toByte() }
    fun u16(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) shl 8) or (b[at + 1].toInt() and 0xFF)

    fun utf8(s: String, max: Int): ByteArray {
        var str = s
        // Characters are cut from the end until the UTF-8 encoding fits in max bytes; a surrogate
        // pair goes as one.
        while (str.toByteArray(Charsets.UTF_8).size > max)
            str = str.dropLast(if (str.last().isLowSurrogate()) 2 else 1)
        return str.toByteArray(Charsets.UTF_8)
    }
}
