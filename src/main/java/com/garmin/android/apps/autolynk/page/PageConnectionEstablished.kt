/*
 * A page shown once the link is up, which lets the user start screen projection. onCreate picks a
 * layout by head unit name, and the start button in each layout calls startProjection. That method
 * asks the system for screen-capture consent through the landing activity, unless the service
 * already holds a projection. The answer arrives in onActivityResult, which hands the projection
 * to the service, broadcasts that it is allowed, marks setup complete and opens the projection
 * page. Errors and disconnects send the user to other pages.
 */
package com.garmin.android.apps.autolynk.page

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.garmin.android.apps.autolynk.AutoLynkApplication
import com.garmin.android.apps.autolynk.LandingActivity
import com.garmin.android.apps.autolynk.R
import com.garmin.android.apps.autolynk.Utils
import com.garmin.android.apps.autolynk.logging.LogHelper
import com.garmin.android.apps.autolynk.model.ServiceState
import com.garmin.android.apps.autolynk.page.PageManager.PageType
import com.garmin.android.apps.autolynk.qrcode.QrCodeFormat

class PageConnectionEstablished(pageManager: PageManager) : BasePage(pageManager) {
  /**
   * onActivityResult dereferences this with !!, so it relies on startProjection having set it
   * first.
   */
  private var mediaProjectionManager: MediaProjectionManager? = null  // handle for ScreenRecord service

  private fun showLandingPage() {
    landingActivity?.let { activity ->
      activity.setContentView(R.layout.activity_landing)
      // The landing layout hides the animation and shows a static illustration instead.
      activity.findViewById<LottieAnimationView>(R.id.landing_animation_view).visibility = View.INVISIBLE

      activity.findViewById<ImageView>(R.id.landing_imageview).run {
        this.setImageDrawable(Utils.getDrawableResource(R.drawable.garmin_2autolynk_image_illustration_landingpage))
        this.visibility = View.VISIBLE
      }

      activity.findViewById<TextView>(R.id.landing_textview).run {
        text = getString(R.string.landing_start_projection_description)
      }
      activity.findViewById<Button>(R.id.landing_start_btn).apply {
        text = getString(R.string.app_start)
        setOnClickListener { startProjection() }
      }
    }
  }

  private fun showEstablishedPage() {
    landingActivity?.let { activity ->
      activity.setContentView(R.layout.page_connection_established)
      val startBtn = activity.findViewById<Button>(R.id.landing_start_btn)
      // The safe call allows a layout that has no start button.
      startBtn?.setOnClickListener {
        startProjection()
      }
    }
  }


  private fun startProjection() {
    LogHelper.logger.logDebug(TAG, "startProjection")
    // The consent request runs when the service is null or has no projection yet; otherwise the
    // button does nothing.
    usbLinkService?.mediaProjection ?: run {
      mediaProjectionManager =
          AutoLynkApplication.getAppContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
      mediaProjectionManager?.let {
        LogHelper.logger.logDebug(TAG, "LauncherActivity::Media Projection service inited success")
      }
      LogHelper.logger.logDebug(TAG, "onServiceConnected(): call startActivityForResult()")
      // The enum ordinal is the request code that onActivityResult matches.
      val request = LandingActivity.RequestCode.REQUEST_CODE_MEDIA_PROJECTION.ordinal
      LogHelper.logger.logDebug(TAG, "Issue SCREEN_RECORD_REQUEST (projection)")
      val captureScreenIntent = mediaProjectionManager!!.createScreenCaptureIntent()
      landingActivity?.startActivityForResult(captureScreenIntent, request)
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Cancelled consent or other request codes are ignored, and the page stays open.
    if (requestCode == LandingActivity.RequestCode.REQUEST_CODE_MEDIA_PROJECTION.ordinal
        && resultCode == Activity.RESULT_OK) {
      // data!! assumes a granted consent always comes back with an intent.
      val mediaProjection = mediaProjectionManager!!.getMediaProjection(resultCode, data!!)
      usbLinkService?.setupMediaProjection(mediaProjection)
      landingActivity?.sendBroadcast(Intent("action.allow.media.projection"))
      usbLinkService?.setTransportMode(ServiceState.SetupComplete.ordinal)
      pageManager?.openPage(PageType.PAGE_PROJECTION)
    }
  }

  override fun onCreate() {
    super.onCreate()
    LogHelper.logger.logDebug(TAG, "PageConnectionEstablished::create")
    // For any other name, or a null one, no layout is set, but setupViews still runs.
    when (pageManager?.headUnitName) {
      QrCodeFormat.TXTW22.name -> showLandingPage()
      QrCodeFormat.LIIN22.name -> showEstablishedPage()
    }
    setupViews()
  }

  override fun onDestroy() {
    super.onDestroy()
    LogHelper.logger.logDebug(TAG, "PageConnectionEstablished::destroy")
  }

  override fun onError(errorCode: Int) {
    super.onError(errorCode)
    // Every error code leads back to the prepare page.
    navigateTo(PageType.PAGE_CONNECTION_PREPARE)
  }

  override fun onUsbBtDisconnected() {
    super.onUsbBtDisconnected()
    // Transport is stopped first; head unit names not listed here leave the page open.
    usbLinkService?.stopTransport()
    when (pageManager?.headUnitName) {
      QrCodeFormat.TXTW22.name -> {
        navigateTo(PageType.PAGE_CONNECTION_FAIL)
      }
      QrCodeFormat.LIIN22.name -> {
        navigateTo(PageType.PAGE_CONNECTION_PREPARE)
      }
    }
  }

  companion object {
    private val TAG = PageConnectionEstablished::class.java.simpleName
  }
}
