/*
 * Hosts the equalizer screen. It is a three-tab host (bands and two effect pages) whose child
 * fragments are looked up by tab tag, plus an action-bar view that shows the current preset name
 * and opens the presets dialog. Equalizer and effect state lives in App.pref under keys such as
 * "equal<n>", "equalF<n>" and "btn<n>". createPlaylist reads those keys into a new preset, while
 * onPresetSelected pushes a chosen preset to PlayingService.player and writes it back to the same
 * keys. Options-menu items toggle the equalizer preference and notify PlayingService with a
 * SettingsChanged intent, or open the system audio effect panel; theme color changes recolor the
 * tabs and the visible page.
 */
package air.stellio.player.Fragments.equalizer

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Datas.PresetData
import air.stellio.player.Dialogs.NewPlaylistDialog
import air.stellio.player.Dialogs.PresetsDialog
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Helpers.component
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

/**
 * Registered as a color filter listener in onActivityCreated. After recreation it is attached
 * again to the restored PresetsDialog and NewPlaylistDialog, so their callbacks reach this new
 * instance.
 */
class EqualizerHostFragment : BaseFragment(), AbsMainActivity.ColorFilterListener, View.OnClickListener,
        NewPlaylistDialog.PlaylistCallbacks, PresetsDialog.PresetActionListener {
    /**
     * Assigned in initView. Every member that touches tabHost, including currentFragment, needs
     * initView to have run first.
     */
    lateinit var tabHost: AnimFragmentTabHost
    /**
     * Label shown in the action bar, mirrored to presetNameKey by setPresetName. markPresetUnsaved
     * compares it with the unsaved string.
     */
    lateinit var presetText: String
    /**
     * Starts from the EQUALIZER_KEY preference (default true) but is forced to false while
     * powerSaving holds. It gates the presets dialog and decides whether the enable or the disable
     * menu item is added.
     */
    private var equalizerEnabled: Boolean = false
    /**
     * Blocks the enable menu action with a toast while set.
     */
    private var powerSaving: Boolean = false
    /**
     * Theme flag deciding whether applyTabGradients tints tab backgrounds or only updates the text
     * colors.
     */
    private var tabsColored: Boolean = false
    lateinit var editPresets: TextView

    /**
     * Captured from the first tab only when the theme asks for a colored active tab. While it is
     * null, updateTabTextColors does nothing.
     */
    private var defaultTabTextColors: ColorStateList? = null

    /**
     * Maps the tab index to the tag used in initView. The result is null while the child fragment
     * has not been added yet, and an index above 2 throws because only three tabs exist.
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

    /**
     * Only updates the field and the visible page's toast flag. The menu handlers write the
     * EQUALIZER_KEY preference themselves.
     */
    fun setEqualizerEnabled(enabled: Boolean) {
        equalizerEnabled = enabled
        currentFragment?.setToastHidden(enabled)
    }

    override val layoutId: Int get() = R.layout.equalizer_host

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True only when both flags hold, e.g. powersaving=true with powereffects unset gives
        // true, while powersaving=false gives false whatever powereffects is.
        powerSaving = App.pref.getBoolean("powersaving", false)
                && App.pref.getBoolean("powereffects", true)
        setHasOptionsMenu(true)
        // Example: stored true but powerSaving true gives false, so the presets dialog is refused
        // and the enable item is shown.
        equalizerEnabled = App
                .pref
                .getBoolean(EQUALIZER_KEY, true) && !powerSaving
    }

    /**
     * Text colors are refreshed on every call, and background tint only when the theme colors
     * tabs. Each tab tints its R.id.viewGradient child when the layout has one, otherwise the
     * whole tab view.
     */
    private fun applyTabGradients() {
        updateTabTextColors()
        if (!tabsColored) return

        val tabWidget = tabHost.tabWidget
        val colorFilter = AbsMainActivity.colorFilter
        for (i in 0..2) {
            val tabView = tabWidget.getChildTabViewAt(i)
            val gradient = tabView.findViewById<View>(R.id.viewGradient)
            val target = gradient ?: tabView
            target.setBackgroundColorFilter(colorFilter)
            target.invalidate()
        }
    }

    /**
     * The active tab gets the current accent color on its text and the color filter on its icon.
     * The other two revert to the saved default text colors with no icon filter. It runs on every
     * tab change and color change.
     */
    private fun updateTabTextColors() {
        if (defaultTabTextColors == null) return
        val tabWidget = tabHost.tabWidget
        for (i in 0..2) {
            val tabView = tabWidget.getChildTabViewAt(i)
            val textView = tabView.findViewById<TextView>(R.id.textTab)
            val imageView = tabView.findViewById<ImageView>(R.id.imageIcon)
            if (i == tabHost.currentTab) {
                textView.setTextColor(AbsMainActivity.currentColor)
                imageView.setColorFilter(AbsMainActivity.colorFilter)
            } else {
                textView.setTextColor(defaultTabTextColors)
                imageView.clearColorFilter()
            }
        }
    }

    /**
     * Name and position go through one editor, so they are stored together. Position
     * DEFAULT_PRESET_POS (-1) marks the unsaved state.
     */
    private fun setPresetName(presetName: String, position: Int) {
        presetText = presetName
        App.pref.edit().putString(presetNameKey, presetText).putInt(presetPosKey, position).apply()
        editPresets.text = presetText
    }

    /**
     * Builds the preset-name view for the action bar. On tablets it gets a fixed width and the
     * title stays visible, while on phones it fills the bar and the title is hidden.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val absActivity = absMainActivity
        val isWideLayout = ResourcesHelper.isTablet
        val theEditPresets = (absActivity ?: throw NullPointerException()).layoutInflater.inflate(R.layout.edit_presets, null)

        val width = if (isWideLayout)
            resources.getDimensionPixelSize(R.dimen.action_bar_view_tablet_width)
        else
            ActionBar.LayoutParams.MATCH_PARENT
        val ab = ActionBar.LayoutParams(
                width, ActionBar.LayoutParams.WRAP_CONTENT)
        ab.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        ab.rightMargin = ResourcesHelper.dpToPx(10)

        editPresets = (theEditPresets ?: throw NullPointerException()).findViewById<TextView>(R.id.textCompoundTitle)
        // Falls back to "Flat" when no preset name has been stored yet.
        presetText = App.pref.getString(presetNameKey, "Flat") ?: throw NullPointerException()
        editPresets.text = presetText
        theEditPresets.setOnClickListener(this)

        val actionBar = absActivity.supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(isWideLayout)
            actionBar.setDisplayShowCustomEnabled(true)
            actionBar.setCustomView(theEditPresets, ab)
        }

        val tabWidget = tabHost.tabWidget
        tabWidget.setDividerPadding(0)
        tabWidget.setDividerDrawable(ResourcesHelper.getDrawableFromAttr(R.attr.equalizer_tab_divider, activity ?: throw NullPointerException()))
        // Needed for onColorFilterChanged to be called at all.
        absActivity.addColorFilterListener(this)

        tabHost.setAnimations(
                R.anim.equalizer_enter_left, R.anim.equalizer_exit_left,
                R.anim.equalizer_enter_right, R.anim.equalizer_exit_right)

        // Restored dialogs come back without a listener, so they are rebound here. PresetsDialog
        // is searched in fragmentManager and NewPlaylistDialog in the activity's
        // supportFragmentManager, matching where onClick and onOptionsItemSelected show them.
        if (savedInstanceState != null) {
            val presetsDialog = (fragmentManager ?: throw NullPointerException()).findFragmentByTag("PresetsDialog") as PresetsDialog?
            presetsDialog?.setListener(this)
            val newPlaylistDialog = (activity ?: throw NullPointerException()).supportFragmentManager
                    .findFragmentByTag("NewPlaylistDialog") as NewPlaylistDialog?
            newPlaylistDialog?.setCallbacks(this)
        }
        // Applies the current theme color to the tabs once, before any color change event arrives.
        applyTabGradients()

        // keep the tab content below the action bar (and the status bar when it is translucent)
        var topPadding = ResourcesHelper.getDimensionPixelSizeFromAttr(
                android.R.attr.actionBarSize, absActivity)
        if (absActivity.isStatusBarTransparent) {
            topPadding += absActivity.statusBarHeight
        }
        ViewUtils.setMargins((view ?: throw NullPointerException()).findViewById<View>(R.id.realtabcontent),
                top = topPadding)

    }

    /**
     * Snapshots the live preferences into a new preset named pls. An effect float is stored only
     * when its toggle is on and as 0 otherwise, matching the apply helpers, which treat 0 as
     * "effect removed". Bands default to 50, and equal15, equal20 and equal21 default to 100.
     */
    override fun createPlaylist(pls: String) {
        val optionsFirstEffect = EqualizerEffFirstFragment.readButtons(App.pref)
        val optionsSecondEffect = EqualizerEffSecondFragment.loadButtonStates(App.pref)
        component.apply { addPreset(
                pls,
                App.pref.getInt("equal0", 50),
                App.pref.getInt("equal1", 50),
                App.pref.getInt("equal2", 50),
                App.pref.getInt("equal3", 50),
                App.pref.getInt("equal4", 50),
                App.pref.getInt("equal5", 50),
                App.pref.getInt("equal6", 50),
                App.pref.getInt("equal7", 50),
                App.pref.getInt("equal8", 50),
                App.pref.getInt("equal9", 50),
                App.pref.getInt("equal10", 50),
                App.pref.getInt("equal11", 50),
                App.pref.getInt("equal12", 50),
                App.pref.getBoolean("btn13", false),
                App.pref.getBoolean("btn14", false),
                App.pref.getInt("equal15", 100),
                if (optionsFirstEffect[0]) App.pref.getFloat("equalF16", 0F) else 0F,
                if (optionsFirstEffect[1]) App.pref.getFloat("equalF17", 0F) else 0F,
                if (optionsFirstEffect[2]) App.pref.getFloat("equalF18", 0F) else 0F,
                if (optionsFirstEffect[3]) App.pref.getFloat("equalF19", 0F) else 0F,
                App.pref.getInt("equal20", 100),
                App.pref.getInt("equal21", 100),
                if (optionsSecondEffect[0]) App.pref.getFloat("equalF22", 0F) else 0F,
                if (optionsSecondEffect[1]) App.pref.getFloat("equalF23", 0F) else 0F,
                if (optionsSecondEffect[2]) App.pref.getFloat("equalF24", 0F) else 0F,
                optionsSecondEffect[3],
                App.pref.getBoolean("btnPro", false))
            // Takes the new preset to be the last one, e.g. with 5 presets before adding,
            // presetsCount becomes 6 and pos is 5.
            val pos = presetsCount - 1
            setPresetName(pls, pos)

            App.analyticManager.sendEvent("eq_preset_created", false) { putString("name", pls) }
        }
    }

    /**
     * Shows the unsaved label and stores position -1.
     */
    override fun onSelectionCleared() {
        val salved = getString(R.string.unsaved)
        setPresetName(salved, DEFAULT_PRESET_POS)
    }

    /**
     * Stores only the position. The displayed name and presetNameKey are left unchanged.
     */
    override fun onSelectedIndexChanged(index: Int) {
        App.pref.edit().putInt(presetPosKey, index).apply()
    }

    override fun onPresetDeleted(name: String) {
        component.deletePreset(name)
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Inflates the theme's tab layout. Zero width with weight 1 makes the three tabs share the row
     * equally. A backgroundId of 0 uses the default tab background only if the theme defines one,
     * otherwise the given attribute is tried first with the default as fallback.
     */
    private fun createTabIndicator(resIcon: Int, text: String, backgroundId: Int): View {
        val absActivity = absMainActivity ?: throw NullPointerException()
        val themeId = ResourcesHelper.resolveAttrResourceId(R.attr.layout_tabs_equalizer, activity ?: throw NullPointerException())
        val tabIndicator = absActivity.layoutInflater.inflate(themeId, tabHost.tabWidget, false)
                ?: throw NullPointerException()

        val imageView = tabIndicator.findViewById<ImageView>(R.id.imageIcon)
        imageView.setImageResource(ResourcesHelper.resolveAttrResourceId(resIcon, activity ?: throw NullPointerException()))
        val textView = tabIndicator.findViewById<TextView>(R.id.textTab)

        textView.text = text

        val tabHeight = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.equalizer_tab_height, activity ?: throw NullPointerException())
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

    /**
     * Tabs are added in the order bands, effects 1, effects 2, which defines the indices used by
     * currentFragment and sendCurrentTabEvent.
     */
    override fun initView(view: View, savedInstanceState: Bundle?) {
        tabsColored = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_tab_colored, activity ?: throw NullPointerException())
        tabHost = view.findViewById<AnimFragmentTabHost>(android.R.id.tabhost)
        tabHost.setup(requireActivity(), childFragmentManager, R.id.realtabcontent)
        tabHost.addTab(tabHost.newTabSpec(BANDS_TAB).setIndicator(
                createTabIndicator(R.attr.equalizer_tab_icon_bands, BANDS_TAB, R.attr.equalizer_tab_background_left)),
                EqualizerBandsFragment::class.java, null)
        tabHost.addTab(tabHost.newTabSpec(EFFECTS_ONE_TAB).setIndicator(
                createTabIndicator(R.attr.equalizer_tab_icon_eff1, EFFECTS_ONE_TAB, 0)),
                EqualizerEffFirstFragment::class.java, null)

        tabHost.addTab(tabHost.newTabSpec(EFFECTS_SECOND_TAB).setIndicator(
                createTabIndicator(R.attr.equalizer_tab_icon_eff2, EFFECTS_SECOND_TAB, R.attr.equalizer_tab_background_right)),
                EqualizerEffSecondFragment::class.java, null)


        // The "page" argument picks the starting tab only on first creation. After a restore, the
        // tab host keeps its saved tab.
        if (savedInstanceState == null && arguments != null) {
            tabHost.currentTab = (arguments ?: throw NullPointerException()).getInt("page", 0)
        }
        // The initial tab is reported once per fresh creation. Later tabs are reported by the
        // change listener.
        if (savedInstanceState == null) {
            sendCurrentTabEvent()
        }

        (absMainActivity ?: throw NullPointerException()).systemBarController
                ?.addView(view.findViewById(R.id.linearRoot))
        // Default colors are read before any recoloring, from tab 0, and the listener then also
        // recolors on every tab change. Without the theme flag, only the analytics event is sent.
        val isColoredTabs = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_content_tab_active_colored, activity ?: throw NullPointerException())
        if (isColoredTabs) {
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
     * Skips the work when the label already reads unsaved, so repeated edits do not rewrite the
     * preferences.
     */
    fun markPresetUnsaved() {
        if (presetText == getString(R.string.unsaved))
            return
        onSelectionCleared()
    }

    /**
     * Tab 1 and tab 2 report their tags, and any other index is reported as the bands tab.
     */
    fun sendCurrentTabEvent() {
        App.analyticManager.sendEvent("eq_open_tab", false) { putString("name", when (tabHost.currentTab) {
            1 -> EFFECTS_ONE_TAB
            2 -> EFFECTS_SECOND_TAB
            else -> BANDS_TAB
        }) }
    }

    /**
     * For each effect, the preset value is compared with the active level: the stored float if its
     * toggle is on, else 0. If the new value is 0, the effect is removed and its toggle cleared.
     * If the active level is above 0, only the gain changes. Otherwise the effect is added and its
     * toggle set. Example: equalF16=3 with its toggle off gives damp=0, and preset band16=3
     * differs, so addLowShelf runs and btn16 becomes true.
     */
    private fun applyEffectFirstBands(options: PresetData, edit: SharedPreferences.Editor) {
        val effectsFirst = EqualizerEffFirstFragment.readButtons(App.pref)

        // btn14 and band15 are compared with the stored values directly, without any toggle.
        if (options.btn14 != App.pref.getBoolean("btn14", false)) {
            edit.putBoolean("btn14", options.btn14)
            PlayingService.player.setDampEnabled(options.btn14)
        }

        if (options.band15 != App.pref.getInt("equal15", 100)) {
            edit.putInt("equal15", options.band15)
            PlayingService.player.setBalancePercent(options.band15.toFloat(), PlayingService.player.streamHandle)
        }

        val damp = if (effectsFirst[0]) App.pref.getFloat("equalF16", 0F) else 0F
        val size = if (effectsFirst[1]) App.pref.getFloat("equalF17", 0F) else 0F
        val density = if (effectsFirst[2]) App.pref.getFloat("equalF18", 0F) else 0F
        val mix = if (effectsFirst[3]) App.pref.getFloat("equalF19", 0F) else 0F
        if (options.band16 != damp) {
            edit.putFloat("equalF16", options.band16)
            if (options.band16 == 0f) {
                PlayingService.player.removeBass()
                edit.putBoolean("btn16", false)
            } else {
                if (damp > 0)
                    PlayingService.player.setBassGain(options.band16)
                else {
                    PlayingService.player.addLowShelf(PlayingService.player.streamHandle, options.band16)
                    edit.putBoolean("btn16", true)
                }
            }
        }
        if (options.band17 != size) {
            edit.putFloat("equalF17", options.band17)
            if (options.band17 == 0f) {
                PlayingService.player.removeCompressor()
                edit.putBoolean("btn17", false)
            } else {
                if (size > 0)
                    PlayingService.player.setCompressorGain(options.band17)
                else {
                    PlayingService.player.addCompressor(PlayingService.player.streamHandle, options.band17)
                    edit.putBoolean("btn17", true)
                }
            }
        }
        if (options.band18 != density) {
            edit.putFloat("equalF18", options.band18)
            if (options.band18 == 0f) {
                PlayingService.player.removeMid()
                edit.putBoolean("btn18", false)
            } else {
                if (density > 0)
                    PlayingService.player.setMidGain(options.band18)
                else {
                    PlayingService.player.addMidPeak(PlayingService.player.streamHandle, options.band18)
                    edit.putBoolean("btn18", true)
                }
            }
        }
        if (options.band19 != mix) {
            edit.putFloat("equalF19", options.band19)
            if (options.band19 == 0f) {
                PlayingService.player.removeTreble()
                edit.putBoolean("btn19", false)
            } else {
                if (mix > 0)
                    PlayingService.player.setTrebleGain(options.band19)
                else {
                    PlayingService.player.addTreble(PlayingService.player.streamHandle, options.band19)
                    edit.putBoolean("btn19", true)
                }
            }
        }
    }

    /**
     * Same compare-then-apply pattern as applyEffectFirstBands. Pitch and tempo are integers
     * defaulting to 100, and btn25 switches the flanger on or off directly.
     */
    private fun applyEffectSecondBands(options: PresetData, edit: SharedPreferences.Editor) {
        val effectsSecond = EqualizerEffSecondFragment.loadButtonStates(App.pref)
        if (options.band20 != App.pref.getInt("equal20", 100)) {
            edit.putInt("equal20", options.band20)
            PlayingService.player.setPitch(options.band20, PlayingService.player.streamHandle)
        }

        if (options.band21 != App.pref.getInt("equal21", 100)) {
            edit.putInt("equal21", options.band21)
            PlayingService.player.setTempo(PlayingService.player.streamHandle, options.band21)
        }

        val rate = if (effectsSecond[0]) App.pref.getFloat("equalF22", 0F) else 0f
        val semitones = if (effectsSecond[1]) App.pref.getFloat("equalF23", 0F) else 0f
        val octaves = if (effectsSecond[2]) App.pref.getFloat("equalF24", 0F) else 0f
        if (options.band22 != rate) {
            edit.putFloat("equalF22", options.band22)
            if (options.band22 == 0f) {
                PlayingService.player.removeEcho()
                edit.putBoolean("btn22", false)
            } else {
                if (rate > 0)
                    PlayingService.player.setEchoMix(options.band22)
                else {
                    PlayingService.player.addEcho(PlayingService.player.streamHandle, options.band22)
                    edit.putBoolean("btn22", true)
                }
            }
        }
        if (options.band23 != semitones) {
            edit.putFloat("equalF23", options.band23)
            if (options.band23 == 0f) {
                PlayingService.player.removeAutowah()
                edit.putBoolean("btn23", false)
            } else {
                if (semitones > 0)
                    PlayingService.player.setAutowahFeedback(options.band23)
                else {
                    PlayingService.player.addAutowah(PlayingService.player.streamHandle, options.band23)
                    edit.putBoolean("btn23", true)
                }
            }
        }
        if (options.band24 != octaves) {
            edit.putFloat("equalF24", options.band24)
            if (options.band24 == 0f) {
                PlayingService.player.removeReverb()
                edit.putBoolean("btn24", false)
            } else {
                if (octaves > 0)
                    PlayingService.player.setReverbMix(options.band24)
                else {
                    PlayingService.player.enableReverb(PlayingService.player.streamHandle, options.band24)
                    edit.putBoolean("btn24", true)
                }
            }
        }
        // effectsSecond[3] is the flanger state, read the same way createPlaylist reads it.
        if (options.btn25 != effectsSecond[3]) {
            edit.putBoolean("btn25", options.btn25)
            if (options.btn25)
                PlayingService.player.addFlanger(PlayingService.player.streamHandle)
            else
                PlayingService.player.removeFlanger()
        }
    }

    /**
     * btn13 switches the player's equalizer only when it differs from the stored value. Bands 0
     * until bandCount are pushed on every call, while btnPro and band12 are applied only on
     * change.
     */
    private fun applyBandSettings(namedOptions: PresetData, edit: SharedPreferences.Editor) {
        val targetBass = App.pref.getBoolean("btn13", false)

        if (namedOptions.btn13 != targetBass) {
            PlayingService.player.setEqualizerEnabled(namedOptions.btn13)
            edit.putBoolean("btn13", namedOptions.btn13)
        }

        // band values are read from the fields band0, band1, ... by name
        val size = EqualizerBandsFragment.bandCount
        for (i in 0 until size) {
            try {
                // Reads the preset by reflection, so PresetData must keep fields named band0,
                // band1 and so on. A renamed field throws NoSuchFieldException, which is rethrown
                // as RuntimeException.
                val field = PresetData::class.java.getDeclaredField("band$i")
                val value = field.getInt(namedOptions)
                PlayingService.player.setBandGain(value.toFloat(), i)
                edit.putInt("equal$i", value)
            } catch (e: IllegalAccessException) {
                throw RuntimeException(e)
            } catch (e: NoSuchFieldException) {
                throw RuntimeException(e)
            }
        }


        if (namedOptions.btnPro != App.pref.getBoolean("btnPro", false)) {
            edit.putBoolean("btnPro", namedOptions.btnPro)
            PlayingService.player.setProEqualizer(namedOptions.btnPro, -1)
        }
        if (namedOptions.band12 != App.pref.getInt("equal12", 50)) {
            PlayingService.player.setVolume(namedOptions.band12.toFloat())
            edit.putInt("equal12", namedOptions.band12)
        }
        edit.commit()
    }

    /**
     * Opens the presets dialog at the stored position, or shows a toast while the equalizer is
     * off. The listener is set here and rebound in onActivityCreated after recreation.
     */
    override fun onClick(v: View) {
        if (equalizerEnabled) {
            val presetsDialog = PresetsDialog.newInstance(App.pref.getInt(presetPosKey, 0))
            presetsDialog.show(fragmentManager ?: throw NullPointerException(), "PresetsDialog")
            presetsDialog.setListener(this)
        } else {
            ToastManager.showShort(R.string.error_enable_equalizer)
        }
    }

    /**
     * The name and position are saved first, then the visible page shows the preset via
     * applyPreset, then the player and preferences are updated.
     */
    override fun onPresetSelected(data: PresetData, itemPosition: Int) {
        val name = data.name ?: throw NullPointerException()
        setPresetName(name, itemPosition)

        App.analyticManager.sendEvent("eq_preset_set", false) { putString("name", data.name ?: throw NullPointerException()) }
        (currentFragment ?: throw NullPointerException()).applyPreset(data)
        // The apply methods compare against App.pref, so their keys must still hold the previous
        // values when they run. The edit is written only after all three.
        val edit = App.pref.edit()
        applyBandSettings(data, edit)
        applyEffectFirstBands(data, edit)
        applyEffectSecondBands(data, edit)
        edit.apply()
    }

    /**
     * Enable is refused under power saving. Otherwise it persists the flag, rebuilds the menu so
     * the disable item replaces it, reapplies the player's effects and notifies the service.
     * Disable does the same without reapplying effects. The system panel opens only while this
     * equalizer is off, and a missing activity just shows a toast.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == R.id.itemNewPlaylist) {
            // Handled without returning, so this branch falls through to the superclass call.
            val newPlaylistDialog = NewPlaylistDialog.newInstance(3, plsCount = component.presetsCount)
            newPlaylistDialog.setCallbacks(this)
            newPlaylistDialog.show((activity ?: throw NullPointerException()).supportFragmentManager, "NewPlaylistDialog")
        } else if (id == enableMenuId) {
            if (powerSaving) {
                ToastManager.showShort(R.string.please_disable_powersaving)
            } else {
                App.pref.edit().putBoolean(EQUALIZER_KEY, true).apply()
                setEqualizerEnabled(true)
                (activity ?: throw NullPointerException()).invalidateOptionsMenu()
                PlayingService.player.applyEffects()

                (activity ?: throw NullPointerException()).startService(
                        Intent(activity, PlayingService::class.java)
                        .setAction("air.stellio.player.action.SettingsChanged")
                        .putExtra("Stellio.Key", EQUALIZER_KEY)
                        .putExtra("Stellio.SettingsValue", true))
            }
            return true
        } else if (id == disableMenuId) {
            App.pref.edit().putBoolean(EQUALIZER_KEY, false).apply()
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

    /**
     * Only one of the enable or disable items is added, chosen by equalizerEnabled.
     * invalidateOptionsMenu in onOptionsItemSelected re-runs this so the choice follows the new
     * state. Each added item has isVisible set to false.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.bar_equalizer, menu)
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

    /**
     * Ignored while the fragment is stale. Otherwise the visible page and the tabs are recolored.
     */
    override fun onColorFilterChanged(filter: ColorFilter?) {
        if(isStale) return
        currentFragment?.applyColorFilter(filter)
        applyTabGradients()
    }

    /**
     * The lookup runs only when the Observable is subscribed, on whatever thread the subscriber
     * uses.
     */
    override fun checkNameExists(pls: String): Observable<Boolean> =
            Observable.fromCallable { component.presetExists(pls) }

    companion object {
        val debugFlag = false

        /**
         * The tab tags also serve as tab labels and as the analytics names in sendCurrentTabEvent.
         */
        const val BANDS_TAB = "Bands"
        const val EFFECTS_ONE_TAB = "Effects1"
        const val EFFECTS_SECOND_TAB = "Effects2"

        /**
         * Preference keys for the displayed preset name and its list position.
         */
        val presetNameKey = "preset_name"
        val presetPosKey = "preset_pos"
        val DEFAULT_PRESET_POS = -1
        /**
         * Ids for menu items added in code, told apart in onOptionsItemSelected, so they must
         * differ from each other and from the ids in bar_equalizer.
         */
        private val enableMenuId = 294034
        private val disableMenuId = 948753
        private val systemEqMenuId = 486480

        private val EQUALIZER_KEY = "equalizer"

        /** Gains and effect levels show one decimal in the Russian interface. */
        fun isFractionalMode(): Boolean = PrefFragment.getLanguage() == "ru"

        /**
         * Accepts an Int tag or a numeric String tag, e.g. "3" gives 3. A non-numeric String
         * throws NumberFormatException from parseInt.
         */
        fun getTagInt(view: View): Int {
            return when (val tag = view.tag) {
                is Int -> tag
                is String -> Integer.parseInt(tag)
                else -> throw IllegalArgumentException("tag not instance of Integer and String")
            }
        }

        /**
         * Writes "equal<band>", e.g. band 4 goes to "equal4", the integer key read by
         * createPlaylist and the apply helpers.
         */
        fun saveBandInt(value: Int, band: Int) {
            val edit = App.pref.edit()
            edit.putInt("equal$band", value)
            edit.apply()
        }

        /**
         * Writes "equalF<band>", e.g. band 16 goes to "equalF16", which counts only while that
         * effect's toggle is on.
         */
        fun saveBandFloat(value: Float, band: Int) {
            val edit = App.pref.edit()
            edit.putFloat("equalF$band", value)
            edit.apply()
        }
    }
}
