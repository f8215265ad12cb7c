package moe.ralsarix.rosepods.core

/**
 * Pods frame codec.
 *
 * Frame layout:
 *
 *   [Header] [Seq] [PayloadLen] [Payload...] [Checksum] [Tail]
 *
 *   Header:      0xFF for host→device, 0xDD for device→host
 *   Seq:         sequence counter, 0x00-0xFF
 *   PayloadLen:  length of [Payload...]
 *   Payload:     length-type-value entries (see parseLtv)
 *   Checksum:    sum of all bytes before the checksum & 0xFF
 *   Tail:        0xAA
 *
 * Pure object — no Android-specific dependencies besides ByteArray and List.
 */
object PodsCodec {

    /** Frame header byte for host→device commands. */
    const val HEADER_HOST_TO_DEVICE = 0xFF

    /** Frame header byte for device→host responses and unsolicited events. */
    const val HEADER_DEVICE_TO_HOST = 0xDD

    /** Frame terminator byte (constant). */
    const val TAIL = 0xAA

    /**
     * Build a host-originated frame wrapping [body] (payload only, without
     * header, seq, length, checksum or tail). Safe to call when [body] is empty.
     */
    fun buildFrame(seq: Int, body: ByteArray): ByteArray {
        // Five framing bytes surround the body, so a 2-byte body gives a 7-byte frame.
        val out = ByteArray(body.size + 5) // header + seq + len + body + checksum + tail
        out[0] = HEADER_HOST_TO_DEVICE.toByte()
        out[1] = (seq and 0xFF).toByte()
        out[2] = body.size.toByte()
        System.arraycopy(body, 0, out, 3, body.size)
        // Checksum covers header, seq, length and body. Example: FF 01 01 02 sums to 0x103, so
        // 0x03 is stored.
        out[body.size + 3] = checksum(out, body.size + 3).toByte()
        out[body.size + 4] = TAIL.toByte()
        return out
    }

    /** Single-byte sum of the first [length] bytes of [bytes] (masked to 8 bits). */
    fun checksum(bytes: ByteArray, length: Int): Int {
        var sum = 0
        // Masking reads each byte as unsigned, so 0xFF adds 255 rather than -1.
        for (i in 0 until length) sum += bytes[i].toInt() and 0xFF
        return sum and 0xFF
    }

    /**
     * Split an incoming buffer into complete frames. A frame is
     * terminated by the [TAIL] (0xAA) that its PayloadLen byte points to. Any trailing partial
     * frame is returned as the remainder for accumulation across calls.
     *
     * Returns a Pair of (completeFrames, remainder). Remainder is a List<Byte>
     * so it can be extended across calls.
     */
    fun splitFrames(acc: List<Byte>): Pair<List<ByteArray>, List<Byte>> {
        val results = mutableListOf<ByteArray>()
        var start = 0
        for (i in acc.indices) {
            val b = acc[i].toInt() and 0xFF
            // A 0xAA in seq, payload or checksum is data: only a tail at or past the end that
            // PayloadLen gives ends the frame (a stray 0xAA in place of a header ends it at once).
            if (b == TAIL &&
                (i == start || i >= start + 2 && i - start >= (acc[start + 2].toInt() and 0xFF) + 4)
            ) {
                val frame = ByteArray(i + 1 - start)
                for (j in frame.indices) frame[j] = acc[start + j]
                results += frame
                start = i + 1
            }
        }
        // With no tail found, the input list itself is returned. Otherwise the unread tail is
        // copied out of acc.
        val remainder = if (start > 0) acc.subList(start, acc.size).toList() else acc
        return results to remainder
    }

    // ---------------------------------------------------------------------
    // Payload parsing
    // ---------------------------------------------------------------------

    data class Entry(val type: Int, val value: ByteArray) {
        /**
         * Overridden because data-class equality would compare the arrays by reference.
         */
        override fun equals(other: Any?): Boolean =
            other is Entry && other.type == type && other.value.contentEquals(value)

        override fun hashCode(): Int = 31 * type + value.contentHashCode()
    }

    /**
     * Parse the payload of [frame] (the bytes between the length byte and the
     * checksum) as a sequence of `(len, type, value...)` entries.
     *
     * Returns an empty list for short frames, unknown headers or an empty payload.
     * If the payload is not parseable as entries, the first byte is taken as the
     * type and the rest as the value of a single [Entry].
     */
    fun parseEntries(frame: ByteArray): List<Entry> {
        if (frame.size < 5) return emptyList()
        // The header is masked before the set lookup, so the signed byte -1 matches 0xFF.
        if (frame[0].toInt() and 0xFF !in setOf(HEADER_HOST_TO_DEVICE, HEADER_DEVICE_TO_HOST)) {
            return emptyList()
        }
        // Strip header (1) + seq (1) + payloadLen (1) + checksum (1) + tail (1).
        val payload = frame.copyOfRange(3, frame.size - 2)
        // A minimal 5-byte frame has no payload bytes.
        if (payload.isEmpty()) return emptyList()

        // Try TLV parse: need at least 2 bytes per entry (len + type).
        return parseLtv(payload) ?: listOf(Entry(payload[0].toInt() and 0xFF, payload.copyOfRange(1, payload.size)))
    }

    /**
     * Attempt to parse [body] as a sequence of (len, type, value...) entries.
     * Returns null if the body doesn't look like valid TLV (i.e., any len
     * overruns the buffer or any len byte is zero) or yields no entries.
     */
    private fun parseLtv(body: ByteArray): List<Entry>? {
        val out = mutableListOf<Entry>()
        var i = 0
        while (i < body.size) {
            // A single trailing byte with no type byte makes the whole payload invalid as entries.
            if (i + 1 >= body.size) return null
            val len = body[i].toInt() and 0xFF
            if (len < 1) return null
            // len counts the type byte plus the value. Example: 03 01 AA BB gives type 1, value AA
            // BB, and the next entry starts at index 4.
            val end = i + 1 + len
            if (end > body.size) return null
            val type = body[i + 1].toInt() and 0xFF
            out += Entry(type, body.copyOfRange(i + 2, end))
            i = end
        }
        return out.takeIf { it.isNotEmpty() }
    }

    /** True iff the frame checks out (length + checksum). */
    fun isChecksumValid(frame: ByteArray): Boolean {
        if (frame.size < 5) return false
        // The PayloadLen byte is not compared with the frame size; only the sum of everything
        // before the checksum is checked.
        val expected = checksum(frame, frame.size - 2)
        return expected == (frame[frame.size - 2].toInt() and 0xFF)
    }

    /** Hex log helper. */
    fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /** Parses hex digits, ignoring any other characters; null unless an even count of at least two remains. */
    fun parseHex(hex: String): ByteArray? {
        // A "0x" prefix keeps its '0', so "0x1F" becomes "01F", which has an odd length and
        // returns null.
        val stripped = hex.filter { it.isDigit() || it in "abcdefABCDEF" }
        if (stripped.length < 2 || stripped.length % 2 != 0) return null
        return ByteArray(stripped.length / 2) {
            // Each pair parses as 0 to 255 and wraps on toByte, so "ff" becomes -1.
            stripped.substring(it * 2, it * 2 + 2).toInt(16).toByte()
        }
    }
}
