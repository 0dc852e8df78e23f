/*
 * Hosts the equalizer screen on top of CoverBackgroundActivity. initViews reads three theme flags,
 * adds EqualizerHostFragment on a fresh start, configures the sliding menu, title and bar colors,
 * and picks the ad banner container. The activity listens to shared preferences from initViews
 * until onDestroy and recreates itself when the theme path or language changes. Ads are set up
 * only for licenses without full access and on large enough screens, and setResolvedLicense
 * repeats that check whenever the license changes.
 */
package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Fragments.equalizer.EqualizerHostFragment
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.ViewGroup

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu

class EqualizerActivity : CoverBackgroundActivity(), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The three flags come from theme attributes in initViews and keep these defaults until then.
     */
    var isCircleButtonActiveColored: Boolean = false
        private set
    var refreshCover: Boolean = false
        private set
    var isCircleTextActiveColored: Boolean = true
        private set

    private fun addEqualizerFragment() {
        val bundle = Bundle().apply {
            // The page defaults to 0 when the extra is absent.
            putInt("page", intent.getIntExtra("page", 0))
        }

        val equalizerFragment = EqualizerHostFragment().apply {
            arguments = bundle
        }

        supportFragmentManager.beginTransaction()
                .replace(R.id.content, equalizerFragment)
                .commit()
    }

    override fun setResolvedLicense(resolvedLicense: ResolvedLicense) {
        super.setResolvedLicense(resolvedLicense)

        initAdControllerIfNeed()
    }

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)
        isCircleButtonActiveColored = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_circle_button_active_colored, this)
        refreshCover = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_button_active_colored, this)
        isCircleTextActiveColored = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_circle_text_active_colored, this)

        // After recreation the fragment manager restores the existing fragment, and replacing it
        // would throw away that restored state.
        if (savedInstanceState == null) {
            addEqualizerFragment()
        }
        setResult(RESULT_OK)

        // Tablets cannot open the menu by swiping; phones only accept a swipe that starts within
        // 20 dp of the edge.
        if (ResourcesHelper.isTablet) {
            slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_NONE
        } else {
            slidingMenu.touchModeAbove = SlidingMenu.TOUCHMODE_MARGIN
            slidingMenu.touchmodeMarginThreshold = ResourcesHelper.dpToPx(20)
        }
        setActionBarTitle(getString(R.string.equalizer), R.attr.menu_ic_equalizer, true)

        App.pref.registerOnSharedPreferenceChangeListener(this)
        systemBarController?.updateColors(R.attr.navbar_equalizer_activity_color)
        // The banner goes into a different container depending on the tablet or phone layout.
        val adContainer = if (ResourcesHelper.isTablet) {
            findViewById<ViewGroup>(R.id.relativeContainer)!!
        } else {
            findViewById<ViewGroup>(R.id.viewAnim)!!
        }

        listContainerBanner = adContainer

        initAdControllerIfNeed()
    }

    /**
     * The margin equals the ad height alone; top and tabs are ignored.
     */
    override fun calculateContentMargin(top: Int, adHeight: Int, isWithTabs: Boolean) = adHeight

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 729) {
            // Reloads the menu after a return with request code 729.
            menuFragment.refresh()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        App.pref.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // A null key returns early, and only these two keys trigger recreate.
        when (key ?: return) {
            "cur_theme_path_1", "language" -> recreate()
        }
    }

    override fun initAdControllerIfNeed() {
        // Because && binds tighter than ||, the condition reads as "no full access and ((portrait
        // and short side above 340 dp) or large screen)". Example: a portrait phone with a 360 dp
        // short side shows ads, while the same phone in landscape does not unless it counts as
        // large.
        if (!App.instance.resolvedLicense.isFullAccess()
                && (!ResourcesHelper.isLandscape && ResourcesHelper.screenShortSide > ResourcesHelper.dpToPx(340) || ResourcesHelper.isLarge)) {
            super.initAdControllerIfNeed()
        }
    }
}
