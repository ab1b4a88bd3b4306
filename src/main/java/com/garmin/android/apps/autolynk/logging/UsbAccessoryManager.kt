/*
 * Manages the link to one USB accessory: it finds the accessory from an attach intent or a scan,
 * asks for permission when needed, opens a file descriptor and hands it, with screen settings, to
 * the AccessoryManagerCallback. The constructor registers a broadcast receiver, and that
 * receiver's events come back through the attach, detach, grant and deny callbacks. The flags
 * connected, permissionRequested and terminated are shared across these paths. connectUsbAccessory
 * clears terminated, and terminateLink sets it and closes the descriptor. A grant opens the link
 * after a one-second delay, and a failed open ends the link as a detach does.
 */
package com.garmin.android.apps.autolynk.logging

import android.app.PendingIntent
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import com.garmin.android.apps.autolynk.AutoLynkApplication
import com.garmin.android.apps.autolynk.R
import com.garmin.android.apps.autolynk.Utils
import com.garmin.android.apps.autolynk.listener.AccessoryManagerCallback
import com.garmin.android.apps.autolynk.listener.UsbAccessoryCallback
import com.garmin.android.apps.autolynk.model.ConnectionConfig
import com.garmin.android.apps.autolynk.receiver.UsbAccessoryReceiver

class UsbAccessoryManager(accessoryMgrCallback: AccessoryManagerCallback) : UsbAccessoryCallback {

  private var terminated = false // flag to determine if the link has terminated, so that we don't terminate it more than once.
  private var permissionRequested = false
  private var connected = false
  private val context: Context = AutoLynkApplication.getAppContext()
  private val usbManager: UsbManager
  private var linkDescriptor: ParcelFileDescriptor? = null
  private var accessory: UsbAccessory? = null

  private var accessoryReceiver: UsbAccessoryReceiver? = null
  private var callback: AccessoryManagerCallback? = null

  init {
    callback = accessoryMgrCallback
    // usbManager must be set before registerReceivers, because that call scans through it.
    usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    // This can already start connecting during construction, since the scan inside
    // registerReceivers may find a matching accessory.
    registerReceivers()
  }

  private fun connectUsbAccessory(accessory: UsbAccessory) {
    LogHelper.logger.logDebug(TAG, "connectUsbAccessory()")
    // disconnect only clears the fields, so an existing link's descriptor stays open here; only
    // terminateLink closes it.
    if (connected) {
      disconnect()
    }
    // A new accessory is a new link, which may be terminated once again.
    terminated = false
    // While a request is pending and permission is still missing, a repeated attach does nothing;
    // a grant or deny answer clears the pending state.
    if (!usbManager.hasPermission(accessory) && !permissionRequested) {
      LogHelper.logger.logDebug(TAG, "USB::no permission !! issue request access to the accessory!")
      val intent = Intent("com.garmin.android.apps.garminusbink.ACTION_USB_ACCESSORY_PERMISSION")
      intent.setPackage(context.packageName)

      // The broadcast goes only to this package, where the registered receiver listens for this
      // action; FLAG_ONE_SHOT lets the PendingIntent be sent once.
      val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_ONE_SHOT)
      usbManager.requestPermission(accessory, pi)

      permissionRequested = true
    } else if (usbManager.hasPermission(accessory)) {
      onAccessoryGranted(accessory)
      permissionRequested = false
    }
  }

  /**
   * Tries openAccessory twice and returns false if both attempts throw or the result is null; on
   * success it passes the descriptor and config to the callback and only then marks the link
   * connected.
   */
  private fun openUsbLink(accessory: UsbAccessory?): Boolean {
    LogHelper.logger.logDebug(TAG, "launchAcmeUsbLink - accessory @" + accessory)

    var pfd: ParcelFileDescriptor? = null
    try {
      pfd = usbManager.openAccessory(accessory)
    } catch (e1: Exception) {
      LogHelper.logger.logDisabled("launchAcmeUsbLink - exception $e1")
      try {
        LogHelper.logger.logDebug(TAG, "launchAcmeUsbLink - failed open accessory, try again!!")
        pfd = usbManager.openAccessory(accessory)
      } catch (e2: Exception) {
        e2.printStackTrace()
        LogHelper.logger.logDebug(TAG, "launchAcmeUsbLink - finally got failed, no ok! quit!")
        return false
      }
    }
    // This is stored before the null check, so terminateLink can close whatever was opened.
    linkDescriptor = pfd // store for close
    if (pfd == null) {
      LogHelper.logger.logDisabled("(you should not see this:openAccessory failed on launchAcmeUsbLink")
      this.connected = false
      this.accessory = null
      return false
    }
    if (pfd != null) {
      // prepare configuration data for the callback
      val config = ConnectionConfig()
      config.setScreenWidth(Utils.getScreenWidth())
      config.setScreenHeight(Utils.getScreenHeight())
      config.setDensityDpi(Utils.getDensityDpi())
      config.setBuildTier(Utils.getBuildTier())
      config.setVersionMinor(Utils.getVersionMinor())
      callback?.onInitAccessoryTransport(pfd, config)
      connected = true
    }
    return true
  }

  /**
   * With a null intent, initAccessory only scans and returns false, so the attach action is added
   * in every case.
   */
  private fun registerReceivers() {
    val filter = IntentFilter()
    if (!this.initAccessory(null)) {
      LogHelper.logger.logDebug(TAG, "Activity not init from Accessory_attache!!!!")
      LogHelper.logger.logDebug(TAG, context.getString(R.string.no_connection_content_v2))
      filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
    }
    filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
    filter.addAction("com.garmin.android.apps.garminusbink.ACTION_USB_ACCESSORY_PERMISSION")

    filter.addAction("com.garmin.intent.user_press_back_key")
    filter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE)
    filter.addAction("android.hardware.usb.action.USB_STATE")

    accessoryReceiver = UsbAccessoryReceiver(this)
    // The receiver calls back into this object's UsbAccessoryCallback methods.
    context.registerReceiver(accessoryReceiver, filter)
  }

  private fun scanAccessories(): Boolean {
    LogHelper.logger.logDebug(TAG, "scanUsbAccessory")
    if (usbManager == null) {
      LogHelper.logger.logDisabled("USB Manager not available")
    }
    LogHelper.logger.logDebug(TAG, "scan usb accessory...")
    // A null list means no accessory is found, and the scan returns false.
    val accessories = usbManager.accessoryList
    accessories?.forEach { accessory ->
      if (accessory.manufacturer == "Garmin" && accessory.model == "Garmin AutoLynk Accessory") {
        LogHelper.logger.logDebug(TAG, "Acme USB Accessory Attached!")
        onAccessoryAttached(accessory)
        return true
      }
    }
    return false
  }

  /**
   * A null accessory only logs; a non-null one replaces any current link.
   */
  override fun onAccessoryAttached(accessory: UsbAccessory?) {
    if (accessory != null) {
      LogHelper.logger.logDisabled("onUsbAccesoryAttached:$accessory")
      if (this.connected) {
        LogHelper.logger.logDebug(TAG, "Accessory is already connected, replace it")
      }
      connectUsbAccessory(accessory)
      return
    } else {
      LogHelper.logger.logDebug(TAG, context.getString(R.string.no_connection_content_v2))
      return
    }
  }

  /**
   * The accessory argument is ignored, and any detach ends the current link.
   */
  override fun onAccessoryDetached(accessory: UsbAccessory?) {
    LogHelper.logger.logDebug(TAG, "USB::Accessory detached")
    terminateLink()
  }

  override fun onAccessoryGranted(accessory: UsbAccessory?) {
    LogHelper.logger.logDebug(TAG, "USB::onUsbAccessoryAccessGranted")
    this.accessory = accessory
    callback?.onAccessoryAccessGranted()
    // Handler() binds to the calling thread's Looper, so this must run on a thread that has one.
    Handler().postDelayed({
      // A link that cannot be opened ends as a detached one does.
      if (!openUsbLink(this.accessory)) {
        terminateLink()
      }
    }, 1000)
  }

  override fun onAccessoryDenied(accessory: UsbAccessory?) {
    // The prompt is answered, so the next attach may ask again.
    permissionRequested = false
    // Fields are cleared first, then onAccessoryDetached runs terminateLink, which stops the
    // service.
    disconnect()
    LogHelper.logger.logDebug(TAG, "USB::Accessory access denied")
    onAccessoryDetached(null)
  }

  /**
   * Clears references only and closes nothing.
   */
  fun disconnect() {
    LogHelper.logger.logDebug(TAG, "disconnectUsbAccessory()")
    connected = false
    accessory = null
    linkDescriptor = null
  }

  /**
   * Returns true only for an attach intent that carries an accessory extra; the scan path returns
   * false even when it connects.
   */
  fun initAccessory(intent: Intent?): Boolean {
    // first look for intent, and we have first one priority
    if (intent?.action != null && intent.action == UsbManager.ACTION_USB_ACCESSORY_ATTACHED) {
      val attachedAccessory = intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_ACCESSORY) as UsbAccessory
      LogHelper.logger.logDisabled("initUsbAccessory, has intent:$intent")
      if (attachedAccessory != null) {
        LogHelper.logger.logDisabled("Accessory found!$attachedAccessory")
        this.accessory = attachedAccessory

        onAccessoryAttached(this.accessory)
        // received from usb accessory attach and we have it
        return true
      }
    } else {
      // A successful scan has already started connecting through onAccessoryAttached.
      val scanOk: Boolean = scanAccessories()
      if (!scanOk) {
        LogHelper.logger.logDebug(TAG, context.getString(R.string.no_connection_content_v2))
      }
    }
    return false
  }

  /**
   * The flag is reset when an accessory connects, so this runs once per link. Synchronized so
   * concurrent detach and deny calls end the link once.
   */
  @Synchronized
  fun terminateLink() {
    if (terminated) {
      LogHelper.logger.logDebug(TAG, "terminateAcmeUsbLink already called")
      return
    }
    terminated = true
    LogHelper.logger.logDebug(TAG, "terminateAcmeUsbLink()")
    // The service is stopped before the descriptor is closed.
    callback?.onStopCoreService()
    try {
      linkDescriptor?.close()
    } catch (e: Exception) {
      // A failed close is only printed, and disconnect still runs.
      e.printStackTrace()
    }
    disconnect()
  }
  companion object {
    private val TAG = UsbAccessoryManager::class.java.simpleName
  }
}
