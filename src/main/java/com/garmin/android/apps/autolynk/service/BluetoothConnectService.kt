/*
 * A lock on the service guards the reported state, so the polling thread and the broadcast
 * receiver, which runs on the main thread, do not both report one change. onStart opens the
 * profile proxies, registers for their broadcasts and starts polling. connectBt may request
 * bonding and then restarts or re-arms the poll. setServerCallback can swap the listener at any
 * time, and release() undoes onStart.
 */
package com.garmin.android.apps.autolynk.service

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.garmin.android.apps.autolynk.AutoLynkApplication
import com.garmin.android.apps.autolynk.UsbLinkProtocol
import com.garmin.android.apps.autolynk.listener.DisplaySink
import com.garmin.android.apps.autolynk.logging.LogHelper
import com.garmin.android.apps.autolynk.transport.Transport
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Watches whether the head unit (UsbLinkProtocol.Analytics.btAddressHost) is connected to the phone
 * over Bluetooth, through Android's A2DP and headset profile proxies, and tells the display sink
 * onBtConnected / onBtDisconnected on each change. The profile check thread polls the proxies
 * while a connection is awaited, and a new check reports a head unit that is already connected;
 * profile broadcasts report later changes until release().
 */
class BluetoothConnectService(
    // The link whose head unit this service watches.
    private val transportRef: WeakReference<Transport>,
    private var sinkRef: WeakReference<DisplaySink>?
) {
    companion object {
        private val TAG = BluetoothConnectService::class.java.simpleName
        private const val CHECK_INTERVAL_MS = 500L
        private val PROFILES = intArrayOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET)
    }

    /**
     * Null where the device has no Bluetooth; every adapter call is then skipped, no proxy
     * arrives, and the head unit always counts as disconnected.
     */
    private val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    /**
     * Filled and emptied by profileListener as proxies come and go, and read by the check thread
     * and the receiver, hence a concurrent map.
     */
    private val proxies = ConcurrentHashMap<Int, BluetoothProfile>()
    /**
     * Its identity is the stop signal: the running thread ends once this field no longer refers to
     * it.
     */
    @Volatile
    private var checkThread: Thread? = null
    /**
     * Guards unregisterReceiver, which throws for a receiver that is not registered.
     */
    private var receiverRegistered = false

    /** Whether the head unit was connected at the last check. */
    @Volatile
    var isBluetoothConnected = false
        private set

    /** The head unit's address while it is connected over Bluetooth, else null. */
    @Volatile
    var btAddress: String? = null
        private set

    /** Set when a new check is asked for, so that a head unit already connected is reported to it. */
    @Volatile
    private var reportConnected = false

    private val profileListener = object : BluetoothProfile.ServiceListener {
        // Proxies arrive asynchronously after getProfileProxy, so checks made before that see no
        // connected device.
        override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
            proxies[profile] = proxy
        }

        override fun onServiceDisconnected(profile: Int) {
            proxies.remove(profile)
        }
    }

    private val profileReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            LogHelper.logger.logDebug(TAG, "profile state changed: ${intent.action}")
            // A change on any device triggers a full check; isHostConnected filters for the head
            // unit's address.
            checkProfiles()
        }
    }

    /**
     * Replaces the sink for later reports; with a null or cleared reference, changes are still
     * tracked but not reported.
     */
    fun setServerCallback(sinkRef: WeakReference<DisplaySink>?) {
        this.sinkRef = sinkRef
    }

    /** Opens the profile proxies, listens for profile changes and starts the profile check. */
    fun onStart() {
        val context = AutoLynkApplication.getAppContext()
        for (profile in PROFILES) {
            adapter?.getProfileProxy(context, profileListener, profile)
        }
        val filter = IntentFilter()
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
        context.registerReceiver(profileReceiver, filter)
        receiverRegistered = true
        startCheckProfileThread()
    }

    /**
     * Asks Android to connect to the head unit: bonding is requested when it was never bonded, or
     * always when [pair] is true; the profile check then reports the connection once the head
     * unit's profiles connect.
     */
    fun connectBt(pair: Boolean) {
        val host = UsbLinkProtocol.Analytics.btAddressHost
        LogHelper.logger.logDebug(TAG, "connectBt host: $host, pair: $pair")
        // checkBluetoothAddress accepts only the upper-case "AA:BB:CC:DD:EE:FF" form, so any other
        // host skips bonding, but the check still starts.
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(host)) {
            val device = adapter.getRemoteDevice(host)
            if (pair || device.bondState == BluetoothDevice.BOND_NONE) {
                device.createBond()
            }
        }
        startCheckProfileThread()
    }

    private fun startCheckProfileThread() {
        // Set before the thread test, so a thread that is already running also reports a connected
        // head unit at its next check.
        reportConnected = true
        if (checkThread != null) {
            return
        }
        val thread = Thread({ runProfileCheck() }, "BtProfileCheck")
        checkThread = thread
        thread.start()
    }

    private fun runProfileCheck() {
        val self = Thread.currentThread()
        // The first check comes one interval after the start, once the caller's own countdown runs.
        while (true) {
            try {
                Thread.sleep(CHECK_INTERVAL_MS)
            } catch (e: InterruptedException) {
                break
            }
            // Ends the thread once stopCheckProfileThread has cleared the field or a newer thread
            // has replaced it, even when the interrupt landed outside the sleep.
            if (checkThread !== self) {
                break
            }
            // Polling continues every 500 ms while this thread is current, whether or not the head
            // unit is connected.
            checkProfiles()
        }
    }

    fun stopCheckProfileThread() {
        val thread = checkThread
        // Cleared before interrupting, so the thread's identity check fails even if the interrupt
        // arrives during checkProfiles; a later start creates a new thread.
        checkThread = null
        thread?.interrupt()
    }

    private fun isHostConnected(): Boolean {
        val host = UsbLinkProtocol.Analytics.btAddressHost
        // Addresses are compared ignoring case, and one profile reporting the head unit is enough.
        return proxies.values.any { proxy ->
            proxy.connectedDevices.any { it.address.equals(host, ignoreCase = true) }
        }
    }

    /** Reads the head unit's state from the proxies and tells the sink when it changed. */
    private fun checkProfiles() {
        // Read outside the lock; only the comparison and the update are guarded.
        val connected = isHostConnected()
        synchronized(this) {
            // Traced: stored false, now true: report connected. Stored true, now true, flag set:
            // report connected again and clear the flag. Stored true, now true, flag clear:
            // nothing. Stored true, now false: report disconnected.
            if (connected == isBluetoothConnected && !(connected && reportConnected)) {
                return
            }
            reportConnected = false
            isBluetoothConnected = connected
            btAddress = if (connected) UsbLinkProtocol.Analytics.btAddressHost else null
        }
        LogHelper.logger.logDebug(TAG, "head unit Bluetooth connected: $connected")
        // The sink is called on whichever thread made the check, outside the lock.
        val sink = sinkRef?.get()
        if (connected) {
            sink?.onBtConnected()
        } else {
            sink?.onBtDisconnected()
        }
    }

    /** Stops the check, the profile broadcasts and the proxies. */
    fun release() {
        // Stops polling first, then the broadcasts, then closes each proxy; the map is cleared so
        // a later check finds no proxy.
        stopCheckProfileThread()
        if (receiverRegistered) {
            AutoLynkApplication.getAppContext().unregisterReceiver(profileReceiver)
            receiverRegistered = false
        }
        for ((profile, proxy) in proxies) {
            adapter?.closeProfileProxy(profile, proxy)
        }
        proxies.clear()
    }
}
