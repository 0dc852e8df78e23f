package air.stellio.player.Fragments.equalizer

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Datas.PresetData
import air.stellio.player.Dialogs.NewPlaylistDialog
import air.stellio.player.Dialogs.PresetsDialog
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.SearchResultFragment
import air.stellio.player.Helpers.AppComponentHolder
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.ViewUtils
import air.stellio.player.Views.AnimFragmentTabHost
import air.stellio.player.Views.setBackgroundColorFilter
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.media.audiofx.AudioEffect
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import com.un4seen.bass.BASS
import io.reactivex.Observable

class EqualizerHostFragment : BaseFragment(), AbsMainActivity.VisualListener, View.OnClickListener,
        NewPlaylistDialog.PlaylistCallbacks, PresetsDialog.PresetActionListener {
    lateinit var tabHost: AnimFragmentTabHost
    lateinit var presetText: String
    private var equalizerEnabled: Boolean = false
    private var powerSaving: Boolean = false
    private var tabsColored: Boolean = false
    lateinit var editPresets: TextView

    private var defaultTabTextColors: ColorStateList? = null

    /**
     * Tab indices must match the order tabs are added in initView: 0 is bands, 1 is the first
     * effects tab, 2 is the second. Any other index throws.
     */
    val currentFragment: AbsEqFragment?
        get() {
            return when (tabHost.currentTab) {
                0 -> childFragmentManager.findFragmentByTag(BANDS_TAB) as AbsEqFragment?
                1 -> childFragmentManager.findFragmentByTag(EFFECTS_ONE_TAB) as AbsEqFragment?
                2 -> childFragmentManager.findFragmentByTag(EFFECTS_SECOND_TAB) as AbsEqFragment?
                else -> throw IllegalArgumentException("unknown page")
            }
        }

    fun getEqualizerEnabled() = equalizerEnabled

    fun setEqualizerEnabled(enabled: Boolean) {
        equalizerEnabled = enabled
        currentFragment?.setEqualizerEnabled(enabled)
    }

    override fun getLayoutId() = R.layout.equalizer_host

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Power saving counts only when both prefs are on, and it forces the equalizer off
        // regardless of the saved flag.
        powerSaving = App.prefs.getBoolean("powersaving", false)
                && App.prefs.getBoolean("powereffects", true)
        setHasOptionsMenu(true)
        equalizerEnabled = App
                .prefs
                .getBoolean(EQUALIZER_KEY, true) && !powerSaving
    }

    private fun applyTabGradients() {
        updateTabTextColors()
        // Text colors are updated on every theme, but gradients are tinted only when the theme
        // marks tabs as colored.
        if (!tabsColored) return

        val tabWidget = tabHost.tabWidget
        val colorFilter = AbsMainActivity.colorFilter
        for (i in 0..2) {
            val tabView = tabWidget.getChildTabViewAt(i)
            val gradient = tabView.findViewById<View>(R.id.viewGradient)
            // Tabs without a gradient child get the filter on the whole tab view.
            val target = gradient ?: tabView
            target.setBackgroundColorFilter(colorFilter)
            target.invalidate()
        }
    }

    private fun updateTabTextColors() {
        // A null value means active tab tinting is off for this theme.
        if (defaultTabTextColors == null) return
        val tabWidget = tabHost.tabWidget
        for (i in 0..2) {
            val tabView = tabWidget.getChildTabViewAt(i)
            val textView = tabView.findViewById<TextView>(R.id.textTab)
            val imageView = tabView.findViewById<ImageView>(R.id.imageIcon)
            if (i == tabHost.currentTab) {
                textView.setTextColor(AbsMainActivity.getFilterMinValue())
                imageView.setColorFilter(AbsMainActivity.colorFilter)
            } else {
                textView.setTextColor(defaultTabTextColors)
                imageView.clearColorFilter()
            }
        }
    }

    private fun setPresetName(presetName: String, position: Int) {
        presetText = presetName
        // Name and position are always stored together so the presets dialog reopens on the
        // matching item.
        App.prefs.edit().putString(presetNameKey, presetText).putInt(presetPosKey, position).apply()
        editPresets.text = presetText
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val absActivity = mainActivity
        val isWideLayout = SearchResultFragment.tablet
        val theEditPresets = (absActivity ?: throw NullPointerException()).inflate2(R.layout.edit_presets)

        val width = if (isWideLayout)
            resources.getDimensionPixelSize(R.dimen.action_bar_view_tablet_width)
        else
            ActionBar.LayoutParams.MATCH_PARENT
        val ab = ActionBar.LayoutParams(
                width, ActionBar.LayoutParams.WRAP_CONTENT)
        ab.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        ab.rightMargin = ResourcesHelper.dpToPx(10)

        editPresets = (theEditPresets ?: throw NullPointerException()).findViewById<View>(R.id.textCompoundTitle) as TextView
        // Falls back to "Flat" when no preset name was saved.
        presetText = App.prefs.getString(presetNameKey, "Flat") ?: throw NullPointerException()
        editPresets.text = presetText
        theEditPresets.setOnClickListener(this)

        val actionBar = absActivity.supportActionBar
        if (actionBar != null) {
            actionBar.f(isWideLayout)
            actionBar.e(true)
            actionBar.setCustomView(theEditPresets, ab)
        }

        val tabWidget = tabHost.tabWidget
        tabWidget.setDividerPadding(0)
        tabWidget.setDividerDrawable(ResourcesHelper.getDrawableFromAttr(R.attr.equalizer_tab_divider, activity ?: throw NullPointerException()))
        absActivity.addVisualListener(this)

        tabHost.setAnimations(
                R.anim.equalizer_enter_left, R.anim.equalizer_exit_left,
                R.anim.equalizer_enter_right, R.anim.equalizer_exit_right)

        // Dialogs restored after recreation lose their listeners, so they are reattached. Each one
        // is looked up in the same manager it was shown with: the presets dialog in
        // fragmentManager, the new preset dialog in the activity's manager.
        if (savedInstanceState != null) {
            val presetsDialog = (fragmentManager ?: throw NullPointerException()).findFragmentByTag("PresetsDialog") as PresetsDialog?
            presetsDialog?.setListener(this)
            val newPlaylistDialog = (activity ?: throw NullPointerException()).supportFragmentManager
                    .findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog?
            newPlaylistDialog?.setCallbacks(this)
        }
        // Runs after tabs exist and after defaultTabTextColors may have been captured in initView.
        applyTabGradients()

        // keep the tab content below the action bar (and the status bar when it is translucent)
        var topPadding = ResourcesHelper.getDimensionPixelSizeFromAttr(
                android.R.attr.actionBarSize, absActivity)
        // A translucent status bar draws over content, so its height is added to the action bar
        // offset.
        if (absActivity.isStatusBarTranslucent) {
            topPadding += absActivity.statusBarHeight
        }
        ViewUtils.setMargins((view ?: throw NullPointerException()).findViewById<View>(R.id.realtabcontent),
                T = topPadding)

    }

    override fun createPlaylist(pls: String) {
        // Disabled effects are saved as 0F, which is the value the apply methods treat as off.
        // Band defaults are 50, and bands 15, 20 and 21 default to 100.
        val optionsFirstEffect = EqualizerEffFirstFragment.getEnableEffects(App.prefs)
        val optionsSecondEffect = EqualizerEffSecondFragment.getEnableEffects(App.prefs)
        AppComponentHolder.component.apply { addPreset(
                pls,
                App.prefs.getInt("equal0", 50),
                App.prefs.getInt("equal1", 50),
                App.prefs.getInt("equal2", 50),
                App.prefs.getInt("equal3", 50),
                App.prefs.getInt("equal4", 50),
                App.prefs.getInt("equal5", 50),
                App.prefs.getInt("equal6", 50),
                App.prefs.getInt("equal7", 50),
                App.prefs.getInt("equal8", 50),
                App.prefs.getInt("equal9", 50),
                App.prefs.getInt("equal10", 50),
                App.prefs.getInt("equal11", 50),
                App.prefs.getInt("equal12", 50),
                App.prefs.getBoolean("btn13", false),
                App.prefs.getBoolean("btn14", false),
                App.prefs.getInt("equal15", 100),
                if (optionsFirstEffect[0]) App.prefs.getFloat("equalF16", 0F) else 0F,
                if (optionsFirstEffect[1]) App.prefs.getFloat("equalF17", 0F) else 0F,
                if (optionsFirstEffect[2]) App.prefs.getFloat("equalF18", 0F) else 0F,
                if (optionsFirstEffect[3]) App.prefs.getFloat("equalF19", 0F) else 0F,
                App.prefs.getInt("equal20", 100),
                App.prefs.getInt("equal21", 100),
                if (optionsSecondEffect[0]) App.prefs.getFloat("equalF22", 0F) else 0F,
                if (optionsSecondEffect[1]) App.prefs.getFloat("equalF23", 0F) else 0F,
                if (optionsSecondEffect[2]) App.prefs.getFloat("equalF24", 0F) else 0F,
                optionsSecondEffect[3],
                App.prefs.getBoolean("btnPro", false))
            // Assumes the new preset is appended last, so its index is count minus 1.
            val pos = presetsCount - 1
            setPresetName(pls, pos)

            App.analytics.sendEvent("eq_preset_created", false) { putString("name", pls) }
        }
    }

    /**
     * An unsaved state uses position -1, so no list item is selected.
     */
    override fun setUnsavedPreset() {
        val salved = getString(R.string.unsaved)
        setPresetName(salved, DEFAULT_PRESET_POS)
    }

    override fun savePresetPosition(index: Int) {
        App.prefs.edit().putInt(presetPosKey, index).apply()
    }

    override fun savePreset(name: String) {
        AppComponentHolder.component.savePreset(name)
    }

    override fun onResume() {
        super.onResume()
        if (activity != null)
            (mainActivity ?: throw NullPointerException()).onFragmentResumed(this)
    }

    /**
     * backgroundId 0 selects the default tab background. Otherwise the theme default is used when
     * the given attribute does not resolve.
     */
    private fun createTabIndicator(resIcon: Int, text: String, backgroundId: Int): View {
        val absActivity = mainActivity ?: throw NullPointerException()
        val themeId = ResourcesHelper.resolveAttrResourceId(R.attr.layout_tabs_equalizer, activity ?: throw NullPointerException())
        val tabIndicator = absActivity.inflate2(themeId, tabHost.tabWidget, false)
                ?: throw NullPointerException()

        val imageView = tabIndicator.findViewById<ImageView>(R.id.imageIcon)
        imageView.setImageResource(ResourcesHelper.resolveAttrResourceId(resIcon, activity ?: throw NullPointerException()))
        val textView = tabIndicator.findViewById<TextView>(R.id.textTab)

        textView.text = text

        val tabHeight = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.equalizer_tab_height, activity ?: throw NullPointerException())
        // Width 0 with weight 1 makes the three tabs share the row equally.
        val params = LinearLayout.LayoutParams(0, tabHeight)
        params.weight = 1f
        tabIndicator.layoutParams = params
        if (backgroundId == 0) {
            val bg = ResourcesHelper.getDrawableFromAttr(R.attr.equalizer_tab_background, activity ?: throw NullPointerException())
            if (bg != null)
                tabIndicator.setBackgroundDrawable(bg)
        } else {
            var bg = ResourcesHelper.getDrawableFromAttr(backgroundId, activity ?: throw NullPointerException())
            if (bg == null)
                bg = ResourcesHelper.getDrawableFromAttr(R.attr.equalizer_tab_background, activity ?: throw NullPointerException())
            tabIndicator.setBackgroundDrawable(bg)
        }
        return tabIndicator
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        tabsColored = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_tab_colored, activity ?: throw NullPointerException())
        tabHost = view.findViewById<View>(android.R.id.tabhost) as AnimFragmentTabHost
        // Must run before addTab.
        tabHost.setup(activity, childFragmentManager, R.id.realtabcontent)
        tabHost.addTab(tabHost.newTabSpec(BANDS_TAB).setIndicator(
                createTabIndicator(R.attr.equalizer_tab_icon_bands, BANDS_TAB, R.attr.equalizer_tab_background_left)),
                EqualizerBandsFragment::class.java, null)
        tabHost.addTab(tabHost.newTabSpec(EFFECTS_ONE_TAB).setIndicator(
                createTabIndicator(R.attr.equalizer_tab_icon_eff1, EFFECTS_ONE_TAB, 0)),
                EqualizerEffFirstFragment::class.java, null)

        tabHost.addTab(tabHost.newTabSpec(EFFECTS_SECOND_TAB).setIndicator(
                createTabIndicator(R.attr.equalizer_tab_icon_eff2, EFFECTS_SECOND_TAB, R.attr.equalizer_tab_background_right)),
                EqualizerEffSecondFragment::class.java, null)


        // The page argument is used only on first creation; after recreation the tab host keeps
        // its restored tab.
        if (savedInstanceState == null && arguments != null) {
            tabHost.currentTab = (arguments ?: throw NullPointerException()).getInt("page", 0)
        }
        // Only on first creation, so recreation does not log the tab again.
        if (savedInstanceState == null) {
            sendCurrentTabEvent()
        }

        (mainActivity ?: throw NullPointerException()).systemBarController
                ?.addView2(view.findViewById(R.id.linearRoot))
        val isColoredTabs = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_content_tab_active_colored, activity ?: throw NullPointerException())
        if (isColoredTabs) {
            // Default text colors are taken from tab 0 before updateTabTextColors has tinted any
            // tab.
            val childTabView = tabHost.tabWidget.getChildTabViewAt(0)
            val textView = childTabView.findViewById<TextView>(R.id.textTab)
            defaultTabTextColors = textView.textColors
            tabHost.setOnTabChangedListener {
                updateTabTextColors()
                sendCurrentTabEvent()
            }
        } else {
            tabHost.setOnTabChangedListener { sendCurrentTabEvent() }
        }
    }

    /**
     * Skips rewriting prefs when the preset is already marked unsaved.
     */
    fun markPresetUnsaved() {
        if (presetText == getString(R.string.unsaved))
            return
        setUnsavedPreset()
    }

    fun sendCurrentTabEvent() {
        // Any index other than 1 or 2 is reported as the bands tab.
        App.analytics.sendEvent("eq_open_tab", false) { putString("name", when (tabHost.currentTab) {
            1 -> EFFECTS_ONE_TAB
            2 -> EFFECTS_SECOND_TAB
            else -> BANDS_TAB
        }) }
    }

    /**
     * Compares each preset effect value with the current effective value, which is 0 when that
     * effect is switched off. A preset value of 0 disables the effect and clears its btn flag. A
     * nonzero value only updates a running effect, or enables it on the channel if it was at 0.
     * For example, stored damp 0 and preset 0.4 calls enableBand16 and sets btn16 to true.
     */
    private fun applyEffectFirstBands(options: PresetData, edit: SharedPreferences.Editor) {
        val effectsFirst = EqualizerEffFirstFragment.getEnableEffects(App.prefs)

        // Bass and band 15 are touched only when the preset differs from the stored value.
        if (options.btn14 != App.prefs.getBoolean("btn14", false)) {
            edit.putBoolean("btn14", options.btn14)
            PlayingService.audioController.setBand14Enabled(options.btn14)
        }

        if (options.band15 != App.prefs.getInt("equal15", 100)) {
            edit.putInt("equal15", options.band15)
            PlayingService.audioController.setBand15(options.band15.toFloat(), PlayingService.audioController.channel)
        }

        val damp = if (effectsFirst[0]) App.prefs.getFloat("equalF16", 0F) else 0F
        val size = if (effectsFirst[1]) App.prefs.getFloat("equalF17", 0F) else 0F
        val density = if (effectsFirst[2]) App.prefs.getFloat("equalF18", 0F) else 0F
        val mix = if (effectsFirst[3]) App.prefs.getFloat("equalF19", 0F) else 0F
        if (options.band16 != damp) {
            edit.putFloat("equalF16", options.band16)
            if (options.band16 == 0f) {
                PlayingService.audioController.disableBand16()
                edit.putBoolean("btn16", false)
            } else {
                if (damp > 0)
                    PlayingService.audioController.setBand16(options.band16)
                else {
                    PlayingService.audioController.enableBand16(PlayingService.audioController.channel, options.band16)
                    edit.putBoolean("btn16", true)
                }
            }
        }
        if (options.band17 != size) {
            edit.putFloat("equalF17", options.band17)
            if (options.band17 == 0f) {
                PlayingService.audioController.disableBand17()
                edit.putBoolean("btn17", false)
            } else {
                if (size > 0)
                    PlayingService.audioController.setBand17(options.band17)
                else {
                    PlayingService.audioController.enableBand17(PlayingService.audioController.channel, options.band17)
                    edit.putBoolean("btn17", true)
                }
            }
        }
        if (options.band18 != density) {
            edit.putFloat("equalF18", options.band18)
            if (options.band18 == 0f) {
                PlayingService.audioController.disableBand18()
                edit.putBoolean("btn18", false)
            } else {
                if (density > 0)
                    PlayingService.audioController.setBand18(options.band18)
                else {
                    PlayingService.audioController.enableBand18(PlayingService.audioController.channel, options.band18)
                    edit.putBoolean("btn18", true)
                }
            }
        }
        if (options.band19 != mix) {
            edit.putFloat("equalF19", options.band19)
            if (options.band19 == 0f) {
                PlayingService.audioController.disableBand19()
                edit.putBoolean("btn19", false)
            } else {
                if (mix > 0)
                    PlayingService.audioController.setBand19(options.band19)
                else {
                    PlayingService.audioController.enableBand19(PlayingService.audioController.channel, options.band19)
                    edit.putBoolean("btn19", true)
                }
            }
        }
    }

    private fun applyEffectSecondBands(options: PresetData, edit: SharedPreferences.Editor) {
        val effectsSecond = EqualizerEffSecondFragment.getEnableEffects(App.prefs)
        if (options.band20 != App.prefs.getInt("equal20", 100)) {
            edit.putInt("equal20", options.band20)
            PlayingService.audioController.setBand20(options.band20, PlayingService.audioController.channel)
        }

        if (options.band21 != App.prefs.getInt("equal21", 100)) {
            edit.putInt("equal21", options.band21)
            PlayingService.audioController.setBand21(PlayingService.audioController.channel, options.band21)
        }

        val rate = if (effectsSecond[0]) App.prefs.getFloat("equalF22", 0F) else 0f
        val semitones = if (effectsSecond[1]) App.prefs.getFloat("equalF23", 0F) else 0f
        val octaves = if (effectsSecond[2]) App.prefs.getFloat("equalF24", 0F) else 0f
        if (options.band22 != rate) {
            edit.putFloat("equalF22", options.band22)
            if (options.band22 == 0f) {
                PlayingService.audioController.disableBand22()
                edit.putBoolean("btn22", false)
            } else {
                if (rate > 0)
                    PlayingService.audioController.setBand22(options.band22)
                else {
                    PlayingService.audioController.enableBand22(PlayingService.audioController.channel, options.band22)
                    edit.putBoolean("btn22", true)
                }
            }
        }
        if (options.band23 != semitones) {
            edit.putFloat("equalF23", options.band23)
            if (options.band23 == 0f) {
                PlayingService.audioController.disableBand23()
                edit.putBoolean("btn23", false)
            } else {
                if (semitones > 0)
                    PlayingService.audioController.setBand23(options.band23)
                else {
                    PlayingService.audioController.enableBand23(PlayingService.audioController.channel, options.band23)
                    edit.putBoolean("btn23", true)
                }
            }
        }
        if (options.band24 != octaves) {
            edit.putFloat("equalF24", options.band24)
            if (options.band24 == 0f) {
                PlayingService.audioController.disableBand24()
                edit.putBoolean("btn24", false)
            } else {
                if (octaves > 0)
                    PlayingService.audioController.setBand24(options.band24)
                else {
                    PlayingService.audioController.enableBand24(PlayingService.audioController.channel, options.band24)
                    edit.putBoolean("btn24", true)
                }
            }
        }
        // btn25 is a plain switch; it is compared with the stored enable flag rather than a value.
        if (options.btn25 != effectsSecond[3]) {
            edit.putBoolean("btn25", options.btn25)
            if (options.btn25)
                PlayingService.audioController.enableBand25(PlayingService.audioController.channel)
            else
                PlayingService.audioController.disableBand25()
        }
    }

    /**
     * Pushes the preset's main band levels and bass, Pro and band 12 switches to the audio
     * controller and stages them in the shared editor. Every band level is applied, whether or not
     * it changed.
     */
    private fun applyBandSettings(namedOptions: PresetData, edit: SharedPreferences.Editor) {
        val targetBass = App.prefs.getBoolean("btn13", false)

        if (namedOptions.btn13 != targetBass) {
            PlayingService.audioController.setBand13Enabled(namedOptions.btn13)
            edit.putBoolean("btn13", namedOptions.btn13)
        }

        // band values are read from the fields band0, band1, ... by name
        val size = EqualizerBandsFragment.bandsCount
        for (i in 0 until size) {
            try {
                // Fields must be named band0 up to band(bandsCount - 1) and readable as Int. A
                // missing or inaccessible field is rethrown as RuntimeException, so adding bands
                // requires matching PresetData fields.
                val field = PresetData::class.java.getDeclaredField("band$i")
                val value = field.getInt(namedOptions)
                PlayingService.audioController.setBandLevel(value.toFloat(), i)
                edit.putInt("equal$i", value)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            } catch (e: NoSuchFieldException) {
                throw RuntimeException(e)
            }
        }


        if (namedOptions.btnPro != App.prefs.getBoolean("btnPro", false)) {
            edit.putBoolean("btnPro", namedOptions.btnPro)
            PlayingService.audioController.setProEnabled(namedOptions.btnPro, -1)
        }
        if (namedOptions.band12 != App.prefs.getInt("equal12", 50)) {
            PlayingService.audioController.setBand12(namedOptions.band12)
            edit.putInt("equal12", namedOptions.band12)
        }
        // Writes the band keys synchronously. The effect methods then stage their keys on the same
        // editor, and those reach storage through the apply in onPresetClick.
        edit.commit()
    }

    override fun onClick(v: View) {
        // The presets dialog opens only while the equalizer is enabled.
        if (equalizerEnabled) {
            val presetsDialog = PresetsDialog.newInstance(App.prefs.getInt(presetPosKey, 0))
            presetsDialog.show(fragmentManager ?: throw NullPointerException(), "PresetsDialog")
            presetsDialog.setListener(this)
        } else {
            ToastManager.showShort(R.string.error_enable_equalizer)
        }
    }

    /**
     * The name and position are persisted first. The visible tab then shows the preset, and only
     * then are audio and prefs updated.
     */
    override fun onPresetClick(data: PresetData, itemPosition: Int) {
        val name = data.name ?: throw NullPointerException()
        setPresetName(name, itemPosition)

        App.analytics.sendEvent("eq_preset_set", false) { putString("name", data.name ?: throw NullPointerException()) }
        (currentFragment ?: throw NullPointerException()).applyPreset(data)
        // The apply methods compare against App.prefs, so their keys must still hold the previous
        // values when they run. The edit is written only after all three.
        val edit = App.prefs.edit()
        applyBandSettings(data, edit)
        applyEffectFirstBands(data, edit)
        applyEffectSecondBands(data, edit)
        edit.apply()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.itemNewPlaylist) {
            val newPlaylistDialog = NewPlaylistDialog.newInstance(3, count = AppComponentHolder.component.presetsCount)
            newPlaylistDialog.setCallbacks(this)
            newPlaylistDialog.show((activity ?: throw NullPointerException()).supportFragmentManager, "NewPlaylistDialog")
        } else if (id == enableMenuId) {
            // Enabling is refused under power saving, matching the rule applied in onCreate.
            if (powerSaving) {
                ToastManager.showShort(R.string.please_disable_powersaving)
            } else {
                // Persists the flag, updates the visible tab, and rebuilds the menu so the disable
                // item replaces the enable item. It also tells the playing service about the
                // change.
                App.prefs.edit().putBoolean(EQUALIZER_KEY, true).apply()
                setEqualizerEnabled(true)
                (activity ?: throw NullPointerException()).invalidateOptionsMenu()
                PlayingService.audioController.onEqualizerEnabled()

                (activity ?: throw NullPointerException()).startService(
                        Intent(activity, PlayingService::class.java)
                        .setAction("air.stellio.player.action.SettingsChanged")
                        .putExtra("Stellio.Key", EQUALIZER_KEY)
                        .putExtra("Stellio.SettingsValue", true))
            }
            return true
        } else if (id == disableMenuId) {
            // Same sequence as enabling, except the controller is not called here.
            App.prefs.edit().putBoolean(EQUALIZER_KEY, false).apply()
            setEqualizerEnabled(false)

            (activity ?: throw NullPointerException()).invalidateOptionsMenu()
            (activity ?: throw NullPointerException()).startService(
                    Intent(activity, PlayingService::class.java)
                    .setAction("air.stellio.player.action.SettingsChanged")
                    .putExtra("Stellio.Key", EQUALIZER_KEY)
                    .putExtra("Stellio.SettingsValue", false))


            ToastManager.showLongMessage(getString(R.string.equalizer_compatible_enabled))

            return true
        } else if (id == systemEqMenuId) {
            // The system effects panel is offered only while this equalizer is off.
            if (!equalizerEnabled) {
                try {
                    startActivityForResult(
                            Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL")
                                    .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, BASS.BASS_GetConfig(62))
                                    .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, (activity ?: throw NullPointerException()).packageName)
                                    .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC), 99)
                    return true
                } catch (notFound: ActivityNotFoundException) {
                    ToastManager.showShort(R.string.fnct_not_available)
                    return true
                }

            } else {
                ToastManager.showLongMessage(getString(R.string.equalizer_disable_to_use_system))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.bar_equalizer, menu)
        // Only one of enable or disable is added, chosen by the current state, which is why
        // toggling calls invalidateOptionsMenu. All three added items start invisible.
        if (equalizerEnabled) {
            menu.add(Menu.NONE, disableMenuId, Menu.NONE, getString(R.string.disable))
                    .setIcon(ResourcesHelper.resolveAttrResourceId(R.attr.context_menu_ic_disable, context ?: throw NullPointerException())).isVisible = false
        } else {
            menu.add(Menu.NONE, enableMenuId, Menu.NONE, getString(R.string.enable))
                    .setIcon(ResourcesHelper.resolveAttrResourceId(R.attr.context_menu_ic_disable, context ?: throw NullPointerException())).isVisible = false
        }
        menu.add(Menu.NONE, systemEqMenuId, Menu.NONE, R.string.equalizer_system)
                .setIcon(ResourcesHelper.resolveAttrResourceId(R.attr.context_menu_ic_system_equalizer, context ?: throw NullPointerException())).isVisible = false
    }

    override fun onColorFilterChanged(filter: ColorFilter?) {
        // Filter updates arriving after the fragment is stale are ignored.
        if(isStale) return
        currentFragment?.applyColorFilter(filter)
        applyTabGradients()
    }

    /**
     * presetExists runs on subscription, not when this method is called.
     */
    override fun checkPlaylistExists(pls: String): Observable<Boolean> =
            Observable.fromCallable { AppComponentHolder.component.presetExists(pls) }

    companion object {
        val debugFlag = false

        const val BANDS_TAB = "Bands"
        const val EFFECTS_ONE_TAB = "Effects1"
        const val EFFECTS_SECOND_TAB = "Effects2"

        val presetNameKey = "preset_name"
        val presetPosKey = "preset_pos"
        val DEFAULT_PRESET_POS = -1
        private val enableMenuId = 294034
        private val disableMenuId = 948753
        private val systemEqMenuId = 486480

        private val EQUALIZER_KEY = "equalizer"

        /**
         * Accepts an Int tag or a numeric String. A non-numeric String throws
         * NumberFormatException.
         */
        fun getTagInt(view: View): Int {
            return when (val tag = view.tag) {
                is Int -> tag
                is String -> Integer.parseInt(tag)
                else -> throw IllegalArgumentException("tag not instance of Integer and String")
            }
        }

        /**
         * Int levels use the "equal" key prefix and floats use "equalF", the same keys read when
         * applying or saving presets.
         */
        fun saveBandInt(value: Int, band: Int) {
            val edit = App.prefs.edit()
            edit.putInt("equal$band", value)
            edit.apply()
        }

        fun saveBandFloat(value: Float, band: Int) {
            val edit = App.prefs.edit()
            edit.putFloat("equalF$band", value)
            edit.apply()
        }
    }
}
