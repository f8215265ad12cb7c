/*
 * Checks PodsCodec, PodsState and the PodsContract mappings directly, without the Android host.
 * Frames are written as hex through parseHex and compared back as hex through toHex, so these two
 * functions underlie every other assertion in the file.
 */
package moe.ralsarix.rosepods

import moe.ralsarix.rosepods.core.PodsCodec
import moe.ralsarix.rosepods.core.PodsContract
import moe.ralsarix.rosepods.core.PodsState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on: the frame codec, the state's battery rules, the mode mappings. */
class CoreRulesTest {

  /**
   * Fails the test at once if a hex literal does not parse.
   */
  private fun bytes(hex: String) = PodsCodec.parseHex(hex)!!

  /**
   * A built frame must match the expected bytes and pass its own checksum; changing one byte after
   * building makes the checksum fail.
   */
  @Test fun framesAreBuiltWithSequenceChecksumAndTail() {
    val frame = PodsCodec.buildFrame(0x101, byteArrayOf(0x09, 0x03))
    assertEquals("ff010209030eaa", PodsCodec.toHex(frame))
    assertTrue(PodsCodec.isChecksumValid(frame))
    frame[3] = 0x0A
    assertFalse(PodsCodec.isChecksumValid(frame))
    // An empty payload still gives a complete frame, and a two-byte input is rejected by the
    // checksum check.
    assertEquals("ff0000ffaa", PodsCodec.toHex(PodsCodec.buildFrame(0, ByteArray(0))))
    assertFalse(PodsCodec.isChecksumValid(bytes("ffaa")))
  }

  @Test fun incomingBytesSplitIntoFramesWithTheRestKept() {
    // Complete frames come out in order, and the incomplete bytes at the end are returned as the
    // rest to be joined with the next read.
    val (frames, rest) = PodsCodec.splitFrames(bytes("dd00020903ebaa dd0103020901edaa dd01").toList())
    assertEquals(listOf("dd00020903ebaa", "dd0103020901edaa"), frames.map(PodsCodec::toHex))
    assertEquals(listOf(0xDD.toByte(), 0x01), rest)
    // 0xAA as sequence number and as payload byte stays inside the frame.
    assertEquals(listOf("ddaa0209aa3caa"), PodsCodec.splitFrames(bytes("ddaa0209aa3caa").toList()).first.map(PodsCodec::toHex))
    val partial = bytes("dd0008").toList()
    // Input that holds no complete frame comes back as the same list instance.
    assertSame(partial, PodsCodec.splitFrames(partial).second)
  }

  /**
   * A payload with well-formed lengths splits into typed entries.
   */
  @Test fun payloadParsesAsEntriesOrFallsBackToOne() {
    assertEquals(
      listOf(PodsCodec.Entry(0x09, bytes("01")), PodsCodec.Entry(0x0C, bytes("504b37"))),
      PodsCodec.parseEntries(bytes("dd0008020901040c504b37d3aa")))
    // A length that overruns, a zero length or a lone trailing byte: the first byte is the type.
    assertEquals(listOf(PodsCodec.Entry(0x09, bytes("03"))), PodsCodec.parseEntries(bytes("dd00020903ebaa")))
    assertEquals(listOf(PodsCodec.Entry(0x00, bytes("05"))), PodsCodec.parseEntries(bytes("dd0002000500aa")))
    assertEquals(listOf(PodsCodec.Entry(0x02, bytes("090107"))), PodsCodec.parseEntries(bytes("dd00040209010700aa")))
    // The last two cases give no entries at all.
    assertEquals(emptyList<PodsCodec.Entry>(), PodsCodec.parseEntries(bytes("120002090300aa")))
    assertEquals(emptyList<PodsCodec.Entry>(), PodsCodec.parseEntries(bytes("dd0000ddaa")))
  }

  /**
   * Output is lowercase with two digits per byte; input may contain spaces and uppercase, but a 0x
   * prefix or an odd number of digits gives null.
   */
  @Test fun hexIsWrittenAndReadLeniently() {
    assertEquals("0fff", PodsCodec.toHex(byteArrayOf(0x0F, -1)))
    assertArrayEquals(byteArrayOf(-6, 0x0C), PodsCodec.parseHex("fa 0C"))
    assertNull(PodsCodec.parseHex("0x1F"))
    assertNull(PodsCodec.parseHex("f"))
  }

  /**
   * 0 and 101 do not count as levels: left 0 leaves right's 80, the case's 101 is skipped so 30 is
   * the lowest, and no valid level gives -1.
   */
  @Test fun stateSummarisesBatteryAndMode() {
    assertEquals(80, PodsState(left = 0, right = 80).overallBattery)
    assertEquals(30, PodsState(left = 50, right = 30, case = 101).overallBattery)
    assertEquals(-1, PodsState().overallBattery)
    assertEquals("电量未知   模式 未知(0)", PodsState().summary())
    // Missing levels print as "—", and the charging marker sits between the levels and the mode.
    assertEquals("L 80%  R —  仓 —  充电中   模式 深度降噪",
      PodsState(left = 80, case = 101, charging = true, mode = 6).summary())
  }

  /**
   * Modes 1 and 6 both map to ANC, so the mapping back gives mode 1 for ANC; an unknown status
   * like 99 also gives mode 1.
   */
  @Test fun volumeRowStatusesMapToModesAndBack() {
    assertEquals(listOf(PodsContract.HVA_STATUS_ANC, PodsContract.HVA_STATUS_OFF, PodsContract.HVA_STATUS_TRANSPARENCY,
      PodsContract.HVA_STATUS_ANC), listOf(1, 2, 3, 6).map(PodsContract::modeToHvaStatus))
    assertEquals(listOf(2, 1, 3, 1), listOf(PodsContract.HVA_STATUS_OFF, PodsContract.HVA_STATUS_ANC,
      PodsContract.HVA_STATUS_TRANSPARENCY, 99).map(PodsContract::hvaStatusToMode))
    assertEquals("未知(9)", PodsContract.modeName(9))
  }
}
