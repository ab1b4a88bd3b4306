/*
 * Shows one tutorial page whose text, images and Lottie animation depend on the head unit stored
 * in preferences. newInstance puts the page in the fragment's arguments, and tutorialPage reads it
 * back whenever it is needed. onCreateView reads the head-unit preference and inflates one of two
 * layouts, or no view at all. onViewCreated reads the same preference again and passes the view to
 * the matching bind method, which fills the same view IDs from one TutorialPages entry. On the
 * last page the start button marks the tutorial as finished and calls the hosting
 * TutorialActivity, so the fragment must be hosted by that activity.
 */
package com.garmin.android.apps.autolynk.tutorial

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.garmin.android.apps.autolynk.R
import com.garmin.android.apps.autolynk.Utils
import com.garmin.android.apps.autolynk.logging.LogHelper
import com.garmin.android.apps.autolynk.qrcode.QrCodeFormat

/**
 * One tutorial page. The page shown comes from the fragment's arguments, and the layout comes
 * from the stored head-unit preference.
 */
class TutorialFragment : Fragment() {
    companion object {
        /**
         * Used both as the log tag and as the value returned by getTag().
         */
        private val TAG: String = TutorialFragment::class.java.simpleName
        private const val ARG_PAGE = "page"

        /**
         * The page travels in the fragment's arguments, so each instance keeps its own page, also
         * when the system restores it.
         */
        fun newInstance(tutorialPageType: TutorialPage): TutorialFragment {
            return TutorialFragment().apply {
                // putSerializable stores the enum; tutorialPage reads it back with getSerializable
                // and a cast, so both sides must use the same ARG_PAGE key.
                arguments = Bundle().apply { putSerializable(ARG_PAGE, tutorialPageType) }
            }
        }

        /**
         * Returns the simple class name, "TutorialFragment". It lives in the companion, so callers
         * get it from the class before any instance or transaction exists.
         */
        fun getTag(): String = TAG

    }

    /**
     * Each fragment instance builds its own TutorialPages. The bind methods read one entry from
     * it: page1..page3 for the TXTW22 layout, wifiPage1..wifiPage3 for the LIIN22 layout.
     */
    private val tutorialContent = TutorialPages()

    /**
     * Read from the arguments on every access rather than cached. requireArguments throws if the
     * fragment was built without newInstance, and the cast fails if the stored value is not a
     * TutorialPage.
     */
    private val tutorialPage: TutorialPage
        get() = requireArguments().getSerializable(ARG_PAGE) as TutorialPage

    /**
     * Fills the fragment_tutorial layout: a description string, indicator and illustration
     * drawables, and a Lottie animation plus its image-asset folder, all taken from one
     * TutorialPages entry chosen by the page.
     */
    private fun bindTxtwPage(view: View) {
        val animationView = view.findViewById<LottieAnimationView>(R.id.tutorial_animationView)

        // Page_1 to Page_3 map to page1 to page3. Any other TutorialPage value hits the empty else
        // branch, so the views keep whatever the layout declares.
        when (tutorialPage) {
            TutorialPage.Page_1 -> {
                view.findViewById<TextView>(R.id.tutorial_description_textview).also {
                    it.text = getString(tutorialContent.page1.descriptionRes)
                }
                view.findViewById<ImageView>(R.id.tutorial_indicator_imageview).also {
                    it.setImageDrawable(Utils.getDrawableResource(tutorialContent.page1.indicatorRes))
                }
                view.findViewById<ImageView>(R.id.tutorial_wave_imageview).also {
                    it.setImageDrawable(Utils.getDrawableResource(tutorialContent.page1.illustrationRes))
                }
                // The image-assets folder tells Lottie where to find the bitmaps that the
                // animation file refers to, so both values must come from the same entry.
                animationView.apply {
                    setAnimation(tutorialContent.page1.animationFile)
                    setImageAssetsFolder(tutorialContent.page1.animationFolder)
                }

            }
            TutorialPage.Page_2 -> {
                view.findViewById<TextView>(R.id.tutorial_description_textview).also {
                    it.text = getString(tutorialContent.page2.descriptionRes)
                }
                view.findViewById<ImageView>(R.id.tutorial_indicator_imageview).also {
                    it.setImageDrawable(Utils.getDrawableResource(tutorialContent.page2.indicatorRes))
                }
                view.findViewById<ImageView>(R.id.tutorial_wave_imageview).also {
                    it.setImageDrawable(Utils.getDrawableResource(tutorialContent.page2.illustrationRes))
                }
                animationView.apply {
                    setAnimation(tutorialContent.page2.animationFile)
                    setImageAssetsFolder(tutorialContent.page2.animationFolder)
                }
            }
            TutorialPage.Page_3 -> {
                view.findViewById<TextView>(R.id.tutorial_description_textview).also {
                    it.text = getString(tutorialContent.page3.descriptionRes)
                }
                view.findViewById<ImageView>(R.id.tutorial_indicator_imageview).also {
                    it.setImageDrawable(Utils.getDrawableResource(tutorialContent.page3.indicatorRes))
                }
                view.findViewById<ImageView>(R.id.tutorial_wave_imageview).also {
                    it.setImageDrawable(Utils.getDrawableResource(tutorialContent.page3.illustrationRes))
                }
                animationView.apply {
                    setAnimation(tutorialContent.page3.animationFile)
                    setImageAssetsFolder(tutorialContent.page3.animationFolder)
                }
            }
            else -> {

            }
        }
    }

    /**
     * Same binding steps as bindTxtwPage, but for the fragment_tutorial_wifi layout and the
     * wifiPage entries. Both layouts must therefore declare the same four view IDs, or
     * findViewById returns null and the .also blocks throw.
     */
    private fun bindLiinPage(view: View) {
        val animationView = view.findViewById<LottieAnimationView>(R.id.tutorial_animationView)
        // Page_1 to Page_3 map to wifiPage1 to wifiPage3. Any other value leaves the layout
        // untouched.
        when (tutorialPage) {
            TutorialPage.Page_1 -> {
                view.findViewById<TextView>(R.id.tutorial_description_textview).also {
                    it.text = getString(tutorialContent.wifiPage1.descriptionRes)
                }
                view.findViewById<ImageView>(R.id.tutorial_indicator_imageview).also {
                    it.setImageDrawable(Utils.getDrawableResource(tutorialContent.wifiPage1.indicatorRes))
                }
                view.findViewById<ImageView>(R.id.tutorial_wave_imageview).also {
                    it.setImageDrawable(Utils.getDrawableResource(tutorialContent.wifiPage1.illustrationRes))
                }
                animationView.apply {
                    setAnimation(tutorialContent.wifiPage1.animationFile)
                    setImageAssetsFolder(tutorialContent.wifiPage1.animationFolder)
                }

            }
            TutorialPage.Page_2 -> {
                view.findViewById<TextView>(R.id.tutorial_description_textview).also {
                    it.text = getString(tutorialContent.wifiPage2.descriptionRes)
                }
                view.findViewById<ImageView>(R.id.tutorial_indicator_imageview).also {
                    it.setImageDrawable(Utils.getDrawableResource(tutorialContent.wifiPage2.indicatorRes))
                }
                view.findViewById<ImageView>(R.id.tutorial_wave_imageview).also {
                    it.setImageDrawable(Utils.getDrawableResource(tutorialContent.wifiPage2.illustrationRes))
                }
                animationView.apply {
                    setAnimation(tutorialContent.wifiPage2.animationFile)
                    setImageAssetsFolder(tutorialContent.wifiPage2.animationFolder)
                }
            }
            TutorialPage.Page_3 -> {
                view.findViewById<TextView>(R.id.tutorial_description_textview).also {
                    it.text = getString(tutorialContent.wifiPage3.descriptionRes)
                }
                view.findViewById<ImageView>(R.id.tutorial_indicator_imageview).also {
                    it.setImageDrawable(Utils.getDrawableResource(tutorialContent.wifiPage3.indicatorRes))
                }
                view.findViewById<ImageView>(R.id.tutorial_wave_imageview).also {
                    it.setImageDrawable(Utils.getDrawableResource(tutorialContent.wifiPage3.illustrationRes))
                }
                animationView.apply {
                    setAnimation(tutorialContent.wifiPage3.animationFile)
                    setImageAssetsFolder(tutorialContent.wifiPage3.animationFolder)
                }
            }
            else -> {
            }
        }

    }

    /**
     * Runs only when onCreateView returned a view, so headUnit here is one of the two known values
     * unless the preference changed in between. The start button is set up for every page, not
     * only the last one.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must match the choice made in onCreateView. Binding TXTW22 content into the wifi layout,
        // or the other way round, would go unnoticed only if both layouts share the same IDs.
        val headUnit = Utils.getPreference(R.string.key_head_unit)
        if (headUnit == QrCodeFormat.TXTW22.name)
            bindTxtwPage(view)
        else if (headUnit == QrCodeFormat.LIIN22.name)
            bindLiinPage(view)

        // INVISIBLE rather than GONE, so the button still takes its space and the layout looks the
        // same on every page.
        view.findViewById<Button>(R.id.tutorial_start_btn).apply {
            // show the start button only on the last page, and only when the activity allows it
            visibility = if (tutorialPage == TutorialPage.Page_3 && (activity as TutorialActivity).showStartButton) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
            // The listener is attached even while the button is invisible. It has no effect until
            // the button is shown, because invisible views get no clicks.
            setOnClickListener {
                LogHelper.logger.logDebug(TAG, "finish tutorial, start app")
                // Stored as the string "true", so anything that reads key_tutorial_finish must
                // compare strings.
                Utils.setPreference(R.string.key_tutorial_finish, "true")
                (activity as TutorialActivity).finishWithOk()
            }
        }
    }


    /**
     * Picks the layout from the stored head unit: TXTW22 gets fragment_tutorial and LIIN22 gets
     * fragment_tutorial_wifi.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val headUnit = Utils.getPreference(R.string.key_head_unit)
        val view = if (headUnit == QrCodeFormat.TXTW22.name) {
            inflater.inflate(R.layout.fragment_tutorial, container, false)
        } else if (headUnit == QrCodeFormat.LIIN22.name) {
            inflater.inflate(R.layout.fragment_tutorial_wifi, container, false)
        } else {
            // Any other stored value, including a missing one, gives the fragment no view.
            // Fragment then skips onViewCreated, so no binding or start button runs.
            return null
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
