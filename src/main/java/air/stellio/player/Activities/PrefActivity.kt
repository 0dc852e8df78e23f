/*
 * Settings screen on top of CoverBackgroundActivity. On a fresh start it adds PrefFragment, then
 * reports RESULT_OK and configures the sliding menu: swiping is off on tablets and works across
 * the whole screen elsewhere. It also sets the title and bar colors and reads a theme flag into
 * refreshCover.
 */
package air.stellio.player.Activities

import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper

import android.os.Bundle

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu

class PrefActivity : CoverBackgroundActivity() {
    /**
     * Set from the pref_check_bg_colored theme attribute in initViews, and false before that.
     */
    var refreshCover: Boolean = false
        private set

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = PrefFragment()
            supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commit()
        }
        setResult(RESULT_OK)
        slidingMenu.touchModeAbove = if (ResourcesHelper.isTablet) SlidingMenu.TOUCHMODE_NONE else SlidingMenu.TOUCHMODE_FULLSCREEN
        setActionBarTitle(getString(R.string.settings), R.attr.menu_ic_settings, true)
        refreshCover = ResourcesHelper.getBooleanFromAttr(R.attr.pref_check_bg_colored, this)
        systemBarController?.updateColors(R.attr.navbar_pref_activity_color)
    }
}
