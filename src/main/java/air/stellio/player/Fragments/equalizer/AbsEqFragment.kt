/*
 * Base fragment for one equalizer effect screen, nested inside an EqualizerHostFragment parent
 * that owns the global enabled state and preset saving. In onCreate it reads the power-saving
 * preferences and, if the subclass gives a preferenceKey, that effect's enabled flag. In
 * onViewCreated it adds the subclass's equalizer views to the sliding menu's ignored views, which
 * onDestroyView removes again, and wires the disabled-equalizer toast. In onActivityCreated it
 * reads the theme flags, applies the activity's colour filter, and either shows the first-run
 * showcase or reattaches the bass warning dialog callback. Subclasses supply the views, preset
 * application and colour filtering, and the companion tints seek bars.
 */
package air.stellio.player.Fragments.equalizer

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.EqualizerActivity
import air.stellio.player.Activities.ShowCaseDialog
import air.stellio.player.App
import air.stellio.player.Datas.PresetData
import air.stellio.player.Dialogs.AlertDialog
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager

import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.AbsSeekBar
import android.widget.SeekBar

abstract class AbsEqFragment : BaseFragment() {

    /**
     * This and the other colour flags stay false until onActivityCreated reads them from theme
     * attributes.
     */
    protected var thumbColored: Boolean = false
        private set
    protected var seeksProgressColored: Boolean = false
        private set
    protected var activityFlag: Boolean = false
        private set

    protected var circleProgressColored: Boolean = false
        private set

    /**
     * Throws if the fragment has no parent, or if its parent is not an EqualizerHostFragment.
     */
    val hostFragment: EqualizerHostFragment
        get() = requireParentFragment() as EqualizerHostFragment

    protected abstract val equalizerViews: List<View>

    protected open val limitMessageRes: Int
        get() = R.string.enable_limit

    abstract val showCaseMode: ShowCaseDialog.ShowCaseMode

    /**
     * True only when both "powersaving" and "powereffects" are on; showEnableHint uses it to pick
     * its message.
     */
    private var powerSavingEnabled = false

    /**
     * Stays false when preferenceKey is null, because onCreate only reads it when a key exists.
     */
    protected var effectEnabled = false
        private set

    protected open val preferenceKey: String?
        get() = null

    /**
     * Set in onViewCreated and stays null if the layout lacks toastDisableEqualizer.
     */
    private var toastView  : View?=null

    protected open fun onBassWarningConfirmed() {}

    abstract fun applyPreset(preset: PresetData)

    abstract fun applyColorFilter(cf : ColorFilter?)


    protected fun showEnableHint() {
        if (powerSavingEnabled) {
            ToastManager.showShort(R.string.please_disable_powersaving)
        } else {
            ToastManager.showShort(R.string.error_enable_equalizer)
        }
    }

    protected val isEqualizerEnabled: Boolean
        get() = hostFragment.getEqualizerEnabled()

    fun refreshHost() {
        hostFragment.markPresetUnsaved()
    }


    protected fun showBassWarningDialog() {
        // The effect is switched off and persisted before the dialog is shown. The
        // "AlertBassDialog" tag is what onActivityCreated looks up after the fragment is
        // recreated.
        effectEnabled = false
        App.pref.edit().putBoolean(preferenceKey, effectEnabled).apply()
        val d = AlertDialog.create(R.layout.dialog_equalizer_warning, limitMessageRes)
        d.setCallback { onBassWarningConfirmed() }
        d.show(activity!!.supportFragmentManager, "AlertBassDialog")
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.bar_help, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.itemHelp) {
            absMainActivity!!.showShowCase(showCaseMode)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // For example, powersaving=true with powereffects unset gives true, while powersaving=true
        // with powereffects=false gives false.
        powerSavingEnabled = App.pref.getBoolean("powersaving", false) && App.pref.getBoolean("powereffects", true)
        setHasOptionsMenu(true)

        preferenceKey?.let {
            effectEnabled = App.pref.getBoolean(it, true)
        }
    }

    open fun setToastHidden(hide : Boolean) {
        // Passing true hides the view with GONE, so it takes no layout space.
        toastView?.visibility = if (hide) View.GONE else View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val views = equalizerViews
        // Undoes the registration done in onViewCreated.
        val menu = absMainActivity!!.slidingMenu
        views.forEach {
            menu.removeIgnoredView(it)
        }
    }

    fun sendEffectChanged(effectName: String, value: Float) {
        App.analyticManager.sendEvent("eq_effect_change", false) {
            putString("name", effectName)
            putFloat("value", value)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val views = equalizerViews
        val menu = absMainActivity?.slidingMenu
        views.forEach {
            menu?.addIgnoredView(it)
        }
        toastView = view.findViewById(R.id.toastDisableEqualizer)
        // A tap shows a hint only while the equalizer is disabled, and does nothing otherwise.
        toastView?.setOnClickListener({
            if (!isEqualizerEnabled) {
                showEnableHint()
            }
        })
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        thumbColored = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_thumb_colored, activity!!)
        seeksProgressColored = ResourcesHelper.getBooleanFromAttr(R.attr.equalizer_seeks_progress_colored, activity!!)
        activityFlag = (activity as EqualizerActivity).refreshCover
        // True when the attribute resolves to no resource id, that is, 0.
        circleProgressColored = ResourcesHelper.resolveAttrResourceId(R.attr.equalizer_circle_progress_color, activity!!) == 0
        applyColorFilter(AbsMainActivity.colorFilter)
        // On a fresh start the showcase shows once per mode. For example, a mode with ordinal 2
        // uses the key "showcase_equalizer_2", which defaults to true and is then stored as false.
        if (savedInstanceState == null) {
            val mode = showCaseMode
            val preferenceId = "showcase_equalizer_" + mode.ordinal
            if (App.pref.getBoolean(preferenceId, true)) {
                absMainActivity!!.showShowCase(mode)
                App.pref.edit().putBoolean(preferenceId, false).apply()
            }
        } else {
            // Sets the callback again on the dialog the fragment manager restored, so that
            // confirming it reaches this instance's onBassWarningConfirmed.
            val dn = activity!!.supportFragmentManager.findFragmentByTag("AlertBassDialog") as AlertDialog?
            dn?.setCallback { onBassWarningConfirmed() }
        }
        // The toast is hidden while the equalizer is enabled and shown while it is disabled.
        setToastHidden(isEqualizerEnabled)
    }

    protected fun isZero(value: Float): Boolean {
        // Math.round on a Float returns an Int, so any value from -0.5 up to just under 0.5 counts
        // as zero. For example, 0.49 gives true, 0.5 rounds to 1 and gives false, and -0.5 rounds
        // to 0 and gives true.
        return Math.round(value) == 0
    }

    companion object {

        /**
         * API 16 and later use the public getter. Below that, a missing or inaccessible field is
         * rethrown as a RuntimeException.
         */
        fun getThumb(seekBar: SeekBar): Drawable? {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                return seekBar.thumb
            } else {
                try {
                    // Older platforms have no public thumb getter, so read the private field
                    val field = AbsSeekBar::class.java.getDeclaredField("mThumb")
                    field.isAccessible = true
                    return field.get(seekBar) as Drawable
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(e)
                } catch (e: NoSuchFieldException) {
                    throw RuntimeException(e)
                }

            }
        }

        fun tintSeekBar(seekBar: SeekBar, filter: ColorFilter?, thumbColored: Boolean) {
            // The progress drawable must be a LayerDrawable, otherwise the cast throws; only its
            // progress layer is tinted.
            val layerDrawable = seekBar.progressDrawable as LayerDrawable
            val progressDrawable = layerDrawable.findDrawableByLayerId(android.R.id.progress)
            progressDrawable.colorFilter = filter
            if (thumbColored) {
                val thumb = getThumb(seekBar)
                // A layered thumb gets only its background layer tinted, so its other layers keep
                // their colours. A plain thumb is tinted as a whole, and a null thumb is skipped.
                if (thumb is LayerDrawable) {
                    val drBackground = thumb.findDrawableByLayerId(R.id.background)
                    drBackground.colorFilter = filter
                } else thumb?.colorFilter = filter
            }
        }
    }
}
