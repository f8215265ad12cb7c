/*
 * Implements a classic Bluetooth RFCOMM client for an earbud device. connect makes up to three
 * rounds; each round tries two service UUIDs, insecure before secure. On the first success it
 * stores the socket and its streams, starts a daemon reader thread and sends a batch of info
 * queries. Outgoing command bodies go through send, which wraps them into frames via PodsCodec
 * with a one-byte sequence counter that resets to zero on each new connection. The reader gathers
 * bytes into frames and passes noise-mode and battery entries to the constructor callbacks;
 * onClosed fires only when the link drops without close() being called.
 */
package moe.ralsarix.rosepods.pods

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import moe.ralsarix.rosepods.core.PodsCodec
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Ceramics-U 经典蓝牙 SPP(RFCOMM) 客户端。
 * 帧的封装、拆分与校验由 [PodsCodec] 提供。
 */
@SuppressLint("MissingPermission")
class CeramicsUPods(
    private val onBattery: (l: Int, r: Int, c: Int, lCharging: Boolean) -> Unit,
    private val onNoiseMode: (mode: Int) -> Unit,
    private val trace: ((String) -> Unit)? = null,
) {

    companion object {
        private const val TAG = "RosePods"
        val SPP_UUID: UUID = UUID.fromString("0CF12D31-FAC3-4553-BD80-D6832E7B3931")

        const val NOISE_ANC = 1
        const val NOISE_NORMAL = 2
        const val NOISE_TRANSPARENT = 3
        const val NOISE_WIND = 4
        const val NOISE_ADAPTIVE = 5
        const val NOISE_DEEP = 6
        const val NOISE_DYNAMIC = 7

        const val LEVEL_LIGHT = 1
        const val LEVEL_MEDIUM = 3
        const val LEVEL_DEEP = 5
    }

    private var socket: BluetoothSocket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    @Volatile private var running = false
    @Volatile var connected = false
        private set
    @Volatile private var cancelled = false
    private var seq = 0
    var adapter: BluetoothAdapter? = null
    var lastConnectMethod: String = ""
    var onClosed: (() -> Unit)? = null
    /** 细粒度电量回调:(L,R,C,lChg,rChg,cChg) */
    var onBatteryDetail: ((Int, Int, Int, Boolean, Boolean, Boolean) -> Unit)? = null

    fun connect(device: BluetoothDevice) {
        // close() sets cancelled, so it must be reset after this call, or every attempt would stop
        // at once.
        close()
        cancelled = false
        adapter?.cancelDiscovery()
        // 最多尝试 3 次,两次之间间隔 3s
        val lastErr = StringBuilder()
        for (attempt in 0 until 3) {
            // close() on another thread ends the retries here, between rounds; the 3 s sleep
            // itself is not cut short.
            if (cancelled) throw IOException("连接已取消")
            val err = tryConnect(device)
            if (err == null) return // 成功
            lastErr.append("try$attempt: ").append(err).append(" ")
            if (attempt < 2) Thread.sleep(3000)
        }
        // The message collects each round's summary, e.g. "try0: ceramics-u/i:IOException
        // spp/s:IOException try1: ...".
        throw IOException("连接失败：" + lastErr)
    }

    /** 返回 null 表示成功,否则返回错误摘要 */
    private fun tryConnect(device: BluetoothDevice): String? {
        val err = StringBuilder()
        // 多 UUID × 多方式(insecure 优先)
        val uuids = listOf("ceramics-u" to SPP_UUID,
            "spp" to UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        for ((uname, uuid) in uuids) {
            if (cancelled) return "cancelled"
            // Each call makes up to four attempts in order: ceramics-u insecure, ceramics-u
            // secure, spp insecure, spp secure.
            for (secure in listOf(false, true)) {
                if (cancelled) return "cancelled"
                val s = try {
                    if (secure) device.createRfcommSocketToServiceRecord(uuid)
                    else device.createInsecureRfcommSocketToServiceRecord(uuid)
                } catch (e: Exception) { continue }
                try {
                    s.connect()
                    // The streams and running must be set before the reader starts, because
                    // readLoop exits as soon as input is null or running is false.
                    socket = s; input = s.inputStream; output = s.outputStream
                    running = true; connected = true; seq = 0
                    lastConnectMethod = "$uname-${if (secure) "secure" else "insecure"}"
                    trace?.invoke("已连接 $lastConnectMethod")
                    val rx = Thread(::readLoop, "CeramicsU-rx").apply { isDaemon = true }
                    rx.start()
                    Thread.sleep(300)
                    // The result of requestInfo is ignored, so the connection counts as made even
                    // if the queries fail to send.
                    requestInfo()
                    return null
                } catch (e: Exception) {
                    connected = false
                    err.append("${uname}/${if (secure) "s" else "i"}:${e.javaClass.simpleName} ")
                    runCatching { s.close() }
                }
            }
        }
        return err.toString()
    }

    fun close() {
        // running is cleared before the streams are closed. The reader, unblocked by the closed
        // stream, then sees it was not running and does not call onClosed.
        cancelled = true
        running = false; connected = false
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
        socket = null; input = null; output = null
    }

    /** 用当前 seq 封帧并递增 seq(帧逻辑由 PodsCodec 提供) */
    private fun buildFrame(body: ByteArray): ByteArray {
        val f = PodsCodec.buildFrame(seq, body)
        // The counter wraps within one byte: after 255 comes 0.
        seq = (seq + 1) and 0xFF
        return f
    }

    /**
     * Synchronized so that concurrent callers cannot interleave frame bytes or share a seq value.
     */
    @Synchronized
    private fun send(body: ByteArray): Boolean {
        val out = output ?: return false
        val f = buildFrame(body)
        return try {
            out.write(f); out.flush()
            val hex = "TX " + PodsCodec.toHex(f)
            Log.i(TAG, hex); trace?.invoke(hex)
            true
        } catch (e: Exception) { trace?.invoke("TX失败 ${e.javaClass.simpleName}"); false }
    }

    /** 发送任意帧体(hex 字符串) */
    fun sendRaw(hex: String): Boolean {
        val body = PodsCodec.parseHex(hex) ?: return false
        return send(body)
    }

    /**
     * Each body is a type byte followed by one value byte truncated to 8 bits, e.g.
     * setNoiseMode(NOISE_ANC) sends body 09 01.
     */
    fun setNoiseMode(mode: Int) = send(byteArrayOf(0x09, mode.toByte()))
    fun setNoiseLevel(level: Int) = send(byteArrayOf(0x2C, level.toByte()))
    fun setTransparencyLevel(level: Int) = send(byteArrayOf(0x2D, level.toByte()))

    fun requestInfo(): Boolean {
        // This body is 0xFA followed by a list of type bytes. Types 0x09, 0x0C, 0x2C and 0x2D are
        // then also queried one by one, and only this first send's result is returned.
        val ok = send(byteArrayOf(0xFA.toByte(), 0x01, 0x07, 0x08, 0x09, 0x0C, 0x0D, 0x0E,
            0x12, 0x2A, 0x2B, 0x2C, 0x2D, 0x2E, 0x2F, 0x31, 0x32, 0x33, 0x36, 0x37, 0x38, 0x39,
            0x3A, 0x3B, 0x3C, 0x3D, 0x3F, 0x45, 0x46, 0x49))
        send(byteArrayOf(0xFA.toByte(), 0x09)) // 降噪模式
        send(byteArrayOf(0xFA.toByte(), 0x0C)) // 电量
        send(byteArrayOf(0xFA.toByte(), 0x2C)) // ANC 等级
        send(byteArrayOf(0xFA.toByte(), 0x2D)) // 通透等级
        return ok
    }

    private fun readLoop() {
        val tmp = ByteArray(1024)
        // The accumulator keeps bytes between reads, because a frame can arrive split across
        // several reads.
        val acc = ArrayList<Byte>(4096)
        try {
            while (running) {
                val ins = input ?: break
                val n = ins.read(tmp)
                // -1: the remote side ended the stream, so the link is closed.
                if (n < 0) break
                if (n == 0) continue
                for (i in 0 until n) acc.add(tmp[i])
                // splitFrames returns the complete frames plus the unfinished tail, and that tail
                // becomes the new accumulator.
                val (frames, rest) = PodsCodec.splitFrames(acc)
                for (f in frames) handleFrame(f)
                acc.clear(); acc.addAll(rest)
                // If more than 4096 bytes pile up without completing a frame, they are dropped so
                // parsing can start over.
                if (acc.size > 4096) acc.clear()
            }
        } catch (e: Exception) {
            trace?.invoke("读取中断 ${e.javaClass.simpleName}")
        } finally {
            // running is false here only if close() ran, so this separates a local close from a
            // remote end or a read error.
            val wasRunning = running
            running = false; connected = false
            trace?.invoke("连接已断开")
            if (wasRunning) runCatching { onClosed?.invoke() } // 非主动关闭时通知上层
        }
    }

    private fun handleFrame(f: ByteArray) {
        if (f.size < 5) return
        trace?.invoke("RX " + PodsCodec.toHex(f))
        // A checksum mismatch is only traced; the frame's entries are still parsed and dispatched.
        if (!PodsCodec.isChecksumValid(f)) {
            val calc = PodsCodec.checksum(f, f.size - 2)
            val got = f[f.size - 2].toInt() and 0xFF
            trace?.invoke("CS 不匹配 期望=${calc.toString(16)} 实际=${got.toString(16)}")
        }
        for (entry in PodsCodec.parseEntries(f)) {
            if (entry.type == 0x0C || entry.type == 0x09 || entry.type == 0x2C)
                trace?.invoke("条目 0x${entry.type.toString(16)} len=${entry.value.size} val=${PodsCodec.toHex(entry.value)}")
            when (entry.type) {
                0x09 -> if (entry.value.isNotEmpty()) {
                    val mode = entry.value[0].toInt() and 0xFF
                    trace?.invoke("降噪模式=$mode"); onNoiseMode(mode)
                }
                // Example: raw 0xD5 has low bits 0x55 = 85 and the high bit set, giving 85 % and
                // charging. Raw 0x00 or 0x80 gives -1 and not charging, since the flag requires a
                // valid level.
                0x0C -> if (entry.value.size >= 3) {
                    // 低 7 位为 1-100 时是有效电量百分比,否则视为无效;高位为充电指示
                    val rawL = entry.value[0].toInt() and 0xFF; val rawR = entry.value[1].toInt() and 0xFF; val rawC = entry.value[2].toInt() and 0xFF
                    val l = if ((rawL and 0x7F) in 1..100) rawL and 0x7F else -1
                    val r = if ((rawR and 0x7F) in 1..100) rawR and 0x7F else -1
                    val c = if ((rawC and 0x7F) in 1..100) rawC and 0x7F else -1
                    val lc = l >= 0 && (rawL and 0x80) != 0; val rc = r >= 0 && (rawR and 0x80) != 0; val cc = c >= 0 && (rawC and 0x80) != 0
                    trace?.invoke("电量 左=$l 右=$r 仓=$c 充电(L=$lc R=$rc C=$cc) raw ${rawL.toString(16)}/${rawR.toString(16)}/${rawC.toString(16)}")
                    // onBattery receives only the left-bud charging flag; onBatteryDetail receives
                    // all three.
                    onBattery(l, r, c, lc); onBatteryDetail?.invoke(l, r, c, lc, rc, cc)
                }
            }
        }
    }
}
