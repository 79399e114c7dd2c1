package il.co.belrizo.hidshetach.mesh

/** A mesh message. `origin` + `seq` give a 32-bit key for de-duplication. */
class Msg(val type: Int, val origin: Int, val seq: Int, val hops: Int, val data: ByteArray) {
    /**
     * Origin fills the high 16 bits and seq the low 16, for example origin 0x0102 and seq 3 give
     * 0x01020003. Both must fit in 16 bits.
     */
    val key: Long get() = (origin.toLong() shl 16) or seq.toLong()
    /** Encoded size including its 7-byte header. */
    val size: Int get() = Wire.MSG_HEADER + data.size
    fun hop() = Msg(type, origin, seq, hops + 1, data)
}
