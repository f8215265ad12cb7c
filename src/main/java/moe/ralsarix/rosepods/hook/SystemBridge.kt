/*
 * Keeps one serial link to the chosen earbuds alive from inside the host Bluetooth service and
 * sends its state to other packages. attach runs once, registers the receivers and starts a link
 * if the target is already connected. After that, ACL broadcasts, app commands and notification
 * actions drive connectAsync, disconnect and sendMode. All link work runs on one daemon scheduler
 * thread, which also runs the connect watchdog, the retries and the HVA heartbeat. Client
 * callbacks write into a single PodsState guarded by stateLock, and most changes are followed by
 * broadcastState so listeners see the new values.
 */
package moe.ralsarix.rosepods.hook

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import moe.ralsarix.rosepods.core.PodsContract
import moe.ralsarix.rosepods.core.PodsState
import moe.ralsarix.rosepods.core.Reflect
import moe.ralsarix.rosepods.pods.CeramicsUPods
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs inside the Bluetooth adapter service. Listens to system ACL events,
 * keeps the SPP link to the target earbuds and accepts control commands
 * from the companion app.
 */
object SystemBridge {

    private const val TAG = "RosePods"
    /**
     * Delay after a successful connect() before the watchdog checks the link. If the client is
     * still current but the state no longer reads connected, the watchdog closes it.
     */
    private const val CONNECT_TIMEOUT_SEC = 35L
    /**
     * Fixed wait before each retry. With the cap of 10 in scheduleRetry, a run of failures keeps
     * retrying for at least ten minutes (10 × 60 s) before giving up.
     */
    private const val RETRY_DELAY_SEC = 60L

    /**
     * Guards attach so receivers are registered and the adapter is looked up only on the first
     * call. Every later call returns at once.
     */
    private val started = AtomicBoolean(false)
    /**
     * True while a connect attempt is queued or running on the scheduler. connectAsync sets it
     * with compareAndSet, so two triggers that arrive together start only one attempt.
     */
    private val connecting = AtomicBoolean(false)

    /**
     * Single thread, so connects, watchdog, retries and heartbeats run one at a time in submission
     * order. A connect that blocks inside client.connect delays every task queued after it. The
     * daemon flag keeps the thread from holding the process alive.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "RosePods-spp").apply { isDaemon = true }
    }

    @Volatile private var context: Context? = null
    @Volatile private var adapter: BluetoothAdapter? = null
    /**
     * The Service passed to attach. It is only handed to BatteryReporter or called reflectively,
     * so it is kept untyped.
     */
    @Volatile private var adapterService: Any? = null
    @Volatile private var targetDevice: BluetoothDevice? = null
    /**
     * Set just before connect() and cleared on close, failure or disconnect. connectAsync,
     * sendMode and the state-request handler treat it as the "link exists" flag. Callbacks compare
     * it by identity to ignore clients that have since been replaced.
     */
    @Volatile private var currentClient: CeramicsUPods? = null
    /**
     * True while a heartbeat chain is pending, so a reconnect does not start a second chain. The
     * chain clears it once it finds the state disconnected.
     */
    private val hvaHeartbeat = AtomicBoolean(false)
    /**
     * Counts retries scheduled since the last successful connect. Success resets it to 0.
     */
    private var retryCount = 0

    /**
     * Address set by CMD_SET_TARGET. When not blank, it takes priority over name hints in
     * resolveTarget and isTarget, and is compared ignoring case.
     */
    @Volatile private var configuredAddress: String = ""

    private val stateLock = Any()
    /**
     * Immutable value that is replaced whole under stateLock. systemOwned starts true and is set
     * again on every successful connect.
     */
    private var state = PodsState(systemOwned = true)

    fun attach(service: Service) {
        // Any call after the first returns immediately, even if the first call failed partway.
        if (!started.compareAndSet(false, true)) return
        try {
            // Prefers the application context so receivers and broadcasts are not tied to this
            // service instance.
            val ctx = service.applicationContext ?: service
            context = ctx
            adapterService = service
            val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            adapter = bm?.adapter
            registerReceivers(ctx)
            HookLog.i("SystemBridge attached (adapter=${runCatching { adapter?.address }.getOrNull()})")
            // Pick up a target device that is already connected.
            val dev = resolveTarget()
            // A link starts here only if the device is bonded, matches the target rules and is
            // reported connected. Below Android 11, the connected check always passes.
            if (dev != null && isSystemConnected(dev)) {
                targetDevice = dev
                updateState { copy(address = dev.address, name = safeName(dev)) }
                connectAsync("attach")
            }
            // Broadcasts even when no target was found, so listeners receive the initial
            // disconnected state.
            broadcastState()
        } catch (t: Throwable) {
            // Failures are logged and swallowed. Because started is already true, attach will not
            // run again.
            HookLog.e("SystemBridge attach failed", t)
        }
    }

    private fun registerReceivers(ctx: Context) {
        // Commands drive the link itself, so they come only from holders of PERMISSION_CMD.
        val cmd = IntentFilter(PodsContract.ACTION_CMD)
        // These actions share one exported receiver that is registered without a permission
        // requirement.
        val f = IntentFilter().apply {
            addAction(PodsContract.ACTION_STATE_REQ)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(PodsContract.ACTION_NOTIFICATION_DISCONNECT)
            addAction(PodsContract.ACTION_NOTIFICATION_MODE)
            addAction(PodsContract.ACTION_NOTIFICATION_SELECT_MODE)
            addAction(PodsContract.ACTION_HVA_ANC_SELECT)
            addAction(PodsContract.ACTION_HVA_REFRESH)
        }
        // From Android 13, a dynamic receiver must declare whether it is exported. Both receivers
        // are exported because their senders are other processes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, f, Context.RECEIVER_EXPORTED)
            ctx.registerReceiver(receiver, cmd, PodsContract.PERMISSION_CMD, null, Context.RECEIVER_EXPORTED)
        } else {
            ctx.registerReceiver(receiver, f)
            ctx.registerReceiver(receiver, cmd, PodsContract.PERMISSION_CMD, null)
        }
        HookLog.i("receivers registered")
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, intent: Intent?) {
            // A null intent is ignored.
            intent ?: return
            try {
                when (intent.action) {
                    PodsContract.ACTION_CMD -> onCommand(intent)
                    PodsContract.ACTION_STATE_REQ -> {
                        broadcastState()
                        // Queried state but no live serial link: recover it.
                        val t = targetDevice
                        if (currentClient == null && t != null && isSystemConnected(t)) {
                            HookLog.i("state request while disconnected -> reconnect")
                            connectAsync("state request")
                        }
                    }
                    BluetoothDevice.ACTION_ACL_CONNECTED ->
                        onAclChanged(intent, connected = true)
                    BluetoothDevice.ACTION_ACL_DISCONNECTED ->
                        onAclChanged(intent, connected = false)
                    // Notification mode button: advance to the next mode.
                    PodsContract.ACTION_NOTIFICATION_MODE -> {
                        HookLog.i("notification mode button -> cycle")
                        cycleMode()
                    }
                    // Notification mode selection: explicit target mode.
                    PodsContract.ACTION_NOTIFICATION_SELECT_MODE -> {
                        // A missing argument yields mode 0.
                        val m = intent.getIntExtra(PodsContract.EXT_ARG, 0)
                        HookLog.i("notification select mode -> $m")
                        // If sendMode fails, the state and notification stay unchanged. When there
                        // was no client, sendMode has already queued a connect.
                        if (!sendMode(m)) return
                        updateState { copy(mode = m) }
                        broadcastState()
                        val s = snapshot()
                        // The notification reuses the stored battery levels together with the
                        // newly set mode.
                        if (SettingsBridge.notification) MiuiHeadsetUi.post(
                            context, targetDevice, s.left, s.right, s.case,
                            s.leftCharging, s.rightCharging, s.caseCharging, m
                        )
                    }
                    PodsContract.ACTION_NOTIFICATION_DISCONNECT -> {
                        // Notification "Disconnect" button: drop this link, then
                        // disconnect all enabled profiles of the device.
                        HookLog.i("notification disconnect tapped")
                        val dev = targetDevice
                        // Without a known target, the tap does nothing.
                        if (dev != null) {
                            disconnect("notification")
                            val svc = adapterService
                            if (svc != null) {
                                runCatching {
                                    // Calls the method by name on the host service. If that fails,
                                    // the failure is only logged, and the serial link is already
                                    // closed by then.
                                    Reflect.callMethod(svc, "disconnectAllEnabledProfiles", dev)
                                }.onFailure { HookLog.e("disconnect profiles failed", it) }
                            }
                        }
                    }
                    PodsContract.ACTION_HVA_ANC_SELECT -> {
                        // Falls back to -1 when the extra is absent; hvaStatusToMode decides which
                        // mode that becomes.
                        val status = intent.getIntExtra(PodsContract.EXT_HVA_STATUS, -1)
                        val mode = PodsContract.hvaStatusToMode(status)
                        HookLog.i("HVA anc_select status=$status -> mode=$mode")
                        if (!sendMode(mode)) return
                        updateState { copy(mode = mode) }
                        broadcastState()
                        publishHvaState()
                    }
                    // HyperVolumeANC asks for our current state.
                    PodsContract.ACTION_HVA_REFRESH -> {
                        HookLog.i("HVA refresh requested")
                        publishHvaState()
                    }
                }
            } catch (t: Throwable) {
                // Exceptions from every branch, including IOException from onCommand, end here, so
                // onReceive never throws back to its caller.
                HookLog.e("receiver error (${intent.action})", t)
            }
        }
    }

    // ---------------- connection lifecycle ----------------

    private fun onAclChanged(intent: Intent, connected: Boolean) {
        // Events with no device extra, and devices that fail isTarget, are ignored.
        val device = intent.getParcelableExtra<BluetoothDevice>(
            BluetoothDevice.EXTRA_DEVICE
        ) ?: return
        if (!isTarget(device)) return
        // Storing the device from the event lets a later connectAsync use it directly instead of
        // searching the bonded devices.
        targetDevice = device
        HookLog.i("acl ${if (connected) "connected" else "disconnected"}: ${device.address}")
        if (connected) {
            updateState { copy(address = device.address, name = safeName(device)) }
            connectAsync("acl")
        } else {
            // disconnect also clears the battery report and the notification for this device.
            disconnect("acl disconnected")
        }
    }

    /** Open the SPP link on the worker thread. Never blocks the caller. */
    fun connectAsync(reason: String) {
        // A live client means there is nothing to do.
        if (currentClient != null) return
        // Tries the last known device first, then resolveTarget. If neither finds a device,
        // nothing is scheduled.
        val dev = targetDevice ?: resolveTarget() ?: run {
            HookLog.i("no target device found")
            return
        }
        targetDevice = dev
        // Returns while another attempt is still in flight; the target found above is kept.
        if (!connecting.compareAndSet(false, true)) return // attempt already running
        scheduler.execute {
            val client = try {
                CeramicsUPods(
                    onBattery = { l, r, c, ch -> onBattery(l, r, c, ch) },
                    onNoiseMode = { onMode(it) },
                    trace = { HookLog.i("spp $it") }
                )
            } catch (t: Throwable) {
                // This path must clear connecting itself, because the finally block below is never
                // reached.
                connecting.set(false)
                HookLog.e("create client failed", t)
                return@execute
            }
            client.adapter = adapter
            client.onBatteryDetail = { l, r, c, lc, rc, cc ->
                onBatteryDetail(l, r, c, lc, rc, cc)
            }
            // The identity check means closing a replaced or already-dropped client neither
            // changes the state nor schedules a retry.
            client.onClosed = {
                HookLog.i("spp link closed")
                if (currentClient === client) {
                    currentClient = null
                    updateState { copy(connected = false) }
                    broadcastState()
                    scheduleRetry()
                }
            }
            // Published before connect() so a concurrent connectAsync returns early, and an
            // onClosed during the handshake still matches.
            currentClient = client
            try {
                HookLog.i("connecting ${dev.address} ($reason)")
                // Blocks the scheduler thread until the link opens or throws.
                client.connect(dev)
                retryCount = 0
                updateState {
                    copy(connected = true, address = dev.address, name = safeName(dev), systemOwned = true)
                }
                broadcastState()
                if (SettingsBridge.statusbar) MiuiHeadsetUi.setHeadsetIcon(context, true)
                publishHvaState()
                // Starts a heartbeat chain only if none is pending.
                if (hvaHeartbeat.compareAndSet(false, true)) scheduleHvaHeartbeat()
                scheduleConnectWatchdog(client)
            } catch (t: Throwable) {
                HookLog.e("connect failed", t)
                // Clears the field only if no other path has replaced or dropped this client in
                // the meantime.
                if (currentClient === client) currentClient = null
                runCatching { client.close() }
                updateState { copy(connected = false) }
                broadcastState()
                scheduleRetry()
            } finally {
                connecting.set(false)
            }
        }
    }

    private fun scheduleConnectWatchdog(client: CeramicsUPods) {
        scheduler.schedule({
            try {
                // Runs CONNECT_TIMEOUT_SEC after connect() returned. It acts only if this client
                // is still current and the state reads disconnected.
                if (currentClient === client && !snapshot().connected) {
                    HookLog.i("connect watchdog: aborting stale attempt")
                    runCatching { client.close() }
                }
            } catch (t: Throwable) {
                HookLog.e("watchdog error", t)
            }
        }, CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS)
    }

    private fun scheduleRetry() {
        val attempts = retryCount
        // After 10 retries without a success, no more are scheduled. An ACL connect event or a
        // state request still calls connectAsync directly.
        if (attempts >= 10) {
            HookLog.i("give up retrying after $attempts attempts; wait for next ACL event")
            return
        }
        retryCount = attempts + 1
        // retryCount is read when the task runs, so the label shows the count at that moment.
        scheduler.schedule({
            try {
                val dev = targetDevice ?: return@schedule
                if (!snapshot().connected) {
                    // Skips the retry if the platform no longer reports the device connected.
                    if (isSystemConnected(dev)) connectAsync("retry #$retryCount")
                    else HookLog.i("retry skipped: device gone")
                }
            } catch (t: Throwable) {
                HookLog.e("retry error", t)
            }
        }, RETRY_DELAY_SEC, TimeUnit.SECONDS)
    }

    fun disconnect(reason: String) {
        HookLog.i("disconnect: $reason")
        // The field is cleared before close, so onClosed sees a mismatch and schedules no retry.
        // State is updated and broadcast even when there was no client.
        val c = currentClient
        currentClient = null
        runCatching { c?.close() }
        BatteryReporter.clear(adapterService, targetDevice)
        MiuiHeadsetUi.cancel(context, targetDevice)
        updateState { copy(connected = false) }
        broadcastState()
    }

    // ---------------- callbacks ----------------

    private fun onBattery(left: Int, right: Int, case: Int, charging: Boolean) {
        // A battery callback implies a live link, so connected is forced true.
        updateState {
            copy(connected = true, left = left, right = right, case = case, charging = charging)
        }
        // The reporter receives the summary values together with the shared charging flag.
        BatteryReporter.publish(adapterService, targetDevice, left, right, case, charging)
        broadcastState()
    }

    private fun onBatteryDetail(
        left: Int, right: Int, case: Int,
        leftCharging: Boolean, rightCharging: Boolean, caseCharging: Boolean
    ) {
        HookLog.i(
            "电池细节 L$left(${if (leftCharging) "充" else "-"}) " +
                "R$right(${if (rightCharging) "充" else "-"}) " +
                "C$case(${if (caseCharging) "充" else "-"})"
        )
        // Stores the per-component charging flags but does not call broadcastState. Listeners see
        // the flags with the next broadcast, while the notification and pushStatus are updated
        // now.
        updateState {
            copy(
                connected = true, left = left, right = right, case = case,
                leftCharging = leftCharging, rightCharging = rightCharging,
                caseCharging = caseCharging
            )
        }
        // Refresh the headset notification when it is enabled in the settings.
        if (SettingsBridge.notification) {
            MiuiHeadsetUi.post(
                context, targetDevice, left, right, case,
                leftCharging, rightCharging, caseCharging, snapshot().mode
            )
        }
        MiuiHeadsetBridge.pushStatus()
    }

    private fun onMode(mode: Int) {
        // A mode report also implies a live link.
        updateState { copy(connected = true, mode = mode) }
        broadcastState()
        publishHvaState()
        val s = snapshot()
        if (SettingsBridge.notification) MiuiHeadsetUi.post(
            context, targetDevice, s.left, s.right, s.case, s.leftCharging, s.rightCharging, s.caseCharging, mode
        )
        MiuiHeadsetBridge.pushStatus()
    }

    // ---------------- commands from the app ----------------

    @Throws(IOException::class)
    private fun onCommand(intent: Intent) {
        // A command without a name is ignored; a missing argument becomes 0.
        val cmd = intent.getStringExtra(PodsContract.EXT_CMD) ?: return
        val arg = intent.getIntExtra(PodsContract.EXT_ARG, 0)
        HookLog.i("command $cmd arg=$arg")
        when (cmd) {
            // The result is dropped; a failure is only logged inside sendMode.
            PodsContract.CMD_SET_MODE -> sendMode(arg)
            PodsContract.CMD_CYCLE -> cycleMode()
            PodsContract.CMD_REQUEST_INFO -> {
                // `!= true` covers both a missing client and a false return.
                if (currentClient?.requestInfo() != true) HookLog.i("requestInfo not ready")
            }
            PodsContract.CMD_SET_LEVEL -> {
                if (currentClient?.setNoiseLevel(arg) != true) HookLog.i("setNoiseLevel not ready")
            }
            PodsContract.CMD_SET_TARGET -> {
                // A missing address becomes blank, which claimTarget ignores.
                val address = intent.getStringExtra(PodsContract.EXT_ADDRESS).orEmpty()
                claimTarget(address)
            }
            PodsContract.CMD_DISCONNECT -> disconnect("app request")
            PodsContract.CMD_PING -> broadcastState()
            PodsContract.CMD_RAW -> {
                // Send an arbitrary hex payload over the link; replies come
                // back through the normal parsers.
                val hex = intent.getStringExtra(PodsContract.EXT_HEX).orEmpty()
                val sent = currentClient?.sendRaw(hex) == true
                HookLog.i("raw($hex) sent=$sent")
            }
            PodsContract.CMD_TEST_BATTERY -> {
                // Feed a value straight through the reporter without touching
                // the live connection.
                val t = targetDevice
                if (t != null) {
                    HookLog.i("test battery inject: $arg")
                    // Uses the same value for left, right and case, with charging false.
                    BatteryReporter.publish(adapterService, t, arg, arg, arg, false)
                }
            }
        }
    }

    /** False when no link took the mode. */
    private fun sendMode(mode: Int): Boolean {
        val client = currentClient
        if (client == null) {
            HookLog.i("setMode: not connected")
            // Starts a reconnect, but the requested mode is not kept. The caller must send it
            // again once the link is up.
            connectAsync("command")
            return false
        }
        if (!client.setNoiseMode(mode)) {
            HookLog.i("setNoiseMode failed")
            return false
        }
        // On success, state, broadcast, notification and pushStatus are all updated here.
        updateState { copy(mode = mode) }
        broadcastState()
        val s = snapshot()
        if (SettingsBridge.notification) MiuiHeadsetUi.post(
            context, targetDevice, s.left, s.right, s.case, s.leftCharging, s.rightCharging, s.caseCharging, mode
        )
        MiuiHeadsetBridge.pushStatus()
        return true
    }

    /** Advance one step through PodsContract.CYCLE_MODES. */
    private fun cycleMode() {
        val current = snapshot().mode
        val modes = PodsContract.CYCLE_MODES
        // For example, with three modes and the current one at index 2, (2+1) % 3 = 0 wraps to the
        // first mode. A mode missing from the list gives indexOf -1, so next is also the first
        // entry.
        val next = modes[(modes.indexOf(current) + 1) % modes.size]
        if (!sendMode(next)) return
        updateState { copy(mode = next) }
        broadcastState()
        val s = snapshot()
        if (SettingsBridge.notification) MiuiHeadsetUi.post(
            context, targetDevice, s.left, s.right, s.case, s.leftCharging, s.rightCharging, s.caseCharging, next
        )
    }

    private fun claimTarget(address: String) {
        if (address.isBlank()) return
        // Stored even if the lookup below fails, so a later resolveTarget or isTarget still uses
        // it.
        configuredAddress = address
        val a = adapter ?: return
        // Any failure of getRemoteDevice, such as a malformed address, returns without touching
        // the current link.
        val dev = runCatching { a.getRemoteDevice(address) }.getOrNull() ?: return
        // The current link is dropped before switching, even when the new address names the same
        // device.
        disconnect("target changed")
        targetDevice = dev
        if (isSystemConnected(dev)) connectAsync("target changed")
        else HookLog.i("target set: $address (not connected)")
    }

    private fun resolveTarget(): BluetoothDevice? {
        val a = adapter ?: return null
        // A failure reading the bonded set is treated as an empty set.
        val bonded = runCatching { a.bondedDevices }.getOrNull().orEmpty()
        if (configuredAddress.isNotBlank()) {
            // The configured address wins over name hints.
            bonded.firstOrNull { it.address.equals(configuredAddress, true) }?.let { return it }
        }
        return bonded.firstOrNull { isTarget(it) }
    }

    private fun isTarget(device: BluetoothDevice): Boolean {
        if (configuredAddress.isNotBlank() &&
            device.address.equals(configuredAddress, ignoreCase = true)
        ) return true
        val name = safeName(device)
        // Name hints match as case-insensitive substrings. A device whose name cannot be read is
        // treated as having an empty name.
        return PodsContract.TARGET_NAME_HINTS.any { name.contains(it, ignoreCase = true) }
    }

    private fun safeName(device: BluetoothDevice): String =
        runCatching { device.name }.getOrNull().orEmpty()

    private fun isSystemConnected(device: BluetoothDevice): Boolean {
        // Before Android 11 the device is assumed connected; from then on the
        // platform answers whether it is connected to the phone.
        return runCatching {
            // This return exits isSystemConnected directly. Any exception from the check yields
            // false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true
            device.isConnected
        }.getOrDefault(false)
    }

    // ---------------- state ----------------

    private fun snapshot(): PodsState = synchronized(stateLock) { state }

    /** Current state, or null while disconnected. */
    fun snapshotPublic(): PodsState? =
        synchronized(stateLock) { if (state.connected) state else null }

    private fun updateState(transform: PodsState.() -> PodsState) {
        // The transform runs while holding the lock, so every update sees the latest state.
        synchronized(stateLock) { state = state.transform() }
    }

    /** Tell HyperVolumeANC in SystemUI the current ANC mode. */
    private fun publishHvaState() {
        // Sends nothing before attach has set a context or while no target is known.
        val ctx = context ?: return
        val dev = targetDevice ?: return
        val s = snapshot()
        // The explicit package limits delivery to that one package.
        val intent = Intent(PodsContract.ACTION_HVA_STATE)
            .setPackage(PodsContract.SYSTEM_UI_PKG)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra(PodsContract.EXT_HVA_STATUS, PodsContract.modeToHvaStatus(s.mode))
            .putExtra(PodsContract.EXT_HVA_ADDRESS, dev.address)
        runCatching { ctx.sendBroadcast(intent) }
            .onSuccess { HookLog.i("HVA state -> SystemUI mode=${s.mode} addr=${dev.address}") }
            .onFailure { HookLog.e("HVA publish failed", it) }
    }

    /** Re-publish the HVA state every 30 s while connected. */
    private fun scheduleHvaHeartbeat() {
        // Each run reschedules itself while connected, so one chain has at most one pending task.
        scheduler.schedule({
            try {
                // The state is read twice, so a change between the reads can publish and then stop
                // the chain.
                if (snapshot().connected) publishHvaState()
                // Stopped while disconnected; the next connect starts it again.
                if (snapshot().connected) scheduleHvaHeartbeat() else hvaHeartbeat.set(false)
            } catch (t: Throwable) {
                HookLog.e("HVA heartbeat error", t)
            }
        }, PodsContract.HVA_HEARTBEAT_MS, TimeUnit.MILLISECONDS)
    }

    private fun broadcastState() {
        val s = snapshot()
        // Status for the Xiaomi Bluetooth, Settings and SystemUI packages.
        for (pkg in listOf(PodsContract.XIAOMI_BT_PKG, "com.android.settings", PodsContract.SYSTEM_UI_PKG)) {
            val intent = Intent(PodsContract.ACTION_STATUS_TO_XBT)
                .setPackage(pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(PodsContract.EXT_CONNECTED, s.connected)
                .putExtra(PodsContract.EXT_LEFT, s.left)
                .putExtra(PodsContract.EXT_RIGHT, s.right)
                .putExtra(PodsContract.EXT_CASE, s.case)
                .putExtra(PodsContract.EXT_CHARGING, s.charging)
                .putExtra("rightCharging", s.rightCharging)
                .putExtra("caseCharging", s.caseCharging)
                .putExtra(PodsContract.EXT_MODE, s.mode)
                .putExtra(PodsContract.EXT_ADDRESS, s.address)
                .putExtra(PodsContract.EXT_NAME, s.name)
            // With no context, each send is skipped silently.
            runCatching { context?.sendBroadcast(intent) }
        }
        // State for the companion app.
        val ctx = context ?: return
        // The app intent adds EXT_SYSTEM and the noise level, but not the per-side charging flags.
        val appIntent = Intent(PodsContract.ACTION_STATE).apply {
            setPackage(PodsContract.APP_PKG)
            putExtra(PodsContract.EXT_SYSTEM, true)
            putExtra(PodsContract.EXT_CONNECTED, s.connected)
            putExtra(PodsContract.EXT_LEFT, s.left)
            putExtra(PodsContract.EXT_RIGHT, s.right)
            putExtra(PodsContract.EXT_CASE, s.case)
            putExtra(PodsContract.EXT_CHARGING, s.charging)
            putExtra(PodsContract.EXT_MODE, s.mode)
            putExtra(PodsContract.EXT_LEVEL, s.level)
            putExtra(PodsContract.EXT_ADDRESS, s.address)
            putExtra(PodsContract.EXT_NAME, s.name)
        }
        runCatching { ctx.sendBroadcast(appIntent) }.onFailure { HookLog.e("broadcast state failed", it) }
    }
}
