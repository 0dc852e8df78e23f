/*
 * Shows the power-saving dialog. On view creation it reads the saved "powersaving" flag, labels
 * the single button with the action a click would take, and routes the four compound preference
 * rows to one handler. Both user actions go to the PowerSavingListener, which must be set through
 * setListener before the user clicks, because each handler dereferences it with !!. The button
 * click reports the inverted flag and closes the dialog. Row clicks report the row's key and check
 * state together with the flag read at creation.
 */
package air.stellio.player.Dialogs

import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Views.Compound.CompoundCheckboxPref
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.Button

class PowerSavingDialog : BaseColoredDialog(), View.OnClickListener {
    override val fixedWidth: Int
        get() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    /**
     * Snapshot of the saved flag taken in onViewCreated; it is not refreshed while the dialog
     * stays open.
     */
    private var powerSavingEnabled = false
    private lateinit var buttonEnable: Button
    private var listener: PowerSavingListener? = null

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        powerSavingEnabled = App.pref.getBoolean("powersaving", false)
        buttonEnable = v.findViewById<Button>(R.id.buttonEnable)
        // When saving is on, the button offers to disable it; otherwise it offers to enable it.
        buttonEnable.setText(if (powerSavingEnabled) R.string.disable else R.string.enable)
        buttonEnable.setOnClickListener(this)
        val effectsPref = v.findViewById<CompoundCheckboxPref>(R.id.prefPowerEffects)
        val animationsPref = v.findViewById<CompoundCheckboxPref>(R.id.prefPowerAnimations)
        val colorsPref = v.findViewById<CompoundCheckboxPref>(R.id.prefPowerColors)
        val translatePref = v.findViewById<CompoundCheckboxPref>(R.id.prefPowerTranslate)
        effectsPref.onClickCompoundPref = this::onClickCompoundPref
        animationsPref.onClickCompoundPref = this::onClickCompoundPref
        colorsPref.onClickCompoundPref = this::onClickCompoundPref
        translatePref.onClickCompoundPref = this::onClickCompoundPref
    }

    fun onClickCompoundPref(key: String?, checked: Boolean) {
        listener!!.onCompoundPrefChanged(key, checked, powerSavingEnabled)
    }

    override fun onClick(view: View) {
        // Reports the opposite of the snapshot, so a stored false passes true; this dialog does
        // not write the preference itself.
        listener!!.onPowerSavingToggled(!powerSavingEnabled)
        dismiss()
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        // The button background is tinted only when the base class's rightButtonColored flag is
        // set.
        if (rightButtonColored) {
            buttonEnable.background.setColorFilter(colorFilter)
        }
    }

    fun setListener(listener: PowerSavingListener) {
        this.listener = listener
    }

    interface PowerSavingListener {
        fun onCompoundPrefChanged(key: String?, checked: Boolean, enabled: Boolean)

        fun onPowerSavingToggled(enabled: Boolean)
    }

    override val layoutResId: Int
        get() = R.layout.dialog_power_saving
}
