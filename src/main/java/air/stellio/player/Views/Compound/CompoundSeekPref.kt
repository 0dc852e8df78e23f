/*
 * Shows an integer setting whose value is chosen in a PrefSeekDialog. The value is stored in the
 * app preferences under the row's key. Setup reads the range, step, key and default from XML
 * attributes, then loads the stored value. A click opens the dialog, and onPrefChange saves the
 * result, asks PlayingService to reload its settings and tells an optional listener.
 */
package air.stellio.player.Views.Compound

import air.stellio.player.App
import air.stellio.player.Dialogs.PrefSeekDialog
import air.stellio.player.Services.PlayingService
import air.stellio.player.StyleableAttrs

import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.View

import androidx.fragment.app.FragmentActivity

class CompoundSeekPref @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyle: Int = 0): CompoundItemPref(context, set, defStyle), View.OnClickListener {

    /**
     * Holds the stored setting value, shown as the starting value of the dialog.
     */
    private var value: Int = 0
    private val minValue: Int
    private val maxValue: Int
    private val key: String
    private val step: Int

    private var listener: PrefSeekDialog.OnValueChangedListener? = null

    init {
        context.obtainStyledAttributes(set, StyleableAttrs.SettingsItemAttrs, 0, 0).apply {
            minValue = getInt(13, 0)
            maxValue = getInt(12, 0)
            key = getString(7)!!


            step = getInt(11, 0)

            val defaultValue = getInt(2, 0)
            recycle()
            value = App.pref.getInt(key, defaultValue)
        }

        setOnClickListener(this)

        // A dialog restored under the "PrefSeekDialog" tag may belong to another seek row, since
        // every row uses that tag. The key check makes sure only the row that owns the dialog
        // takes its callback again.
        with ((getContext() as FragmentActivity).supportFragmentManager) {
            findFragmentByTag("PrefSeekDialog")?.let {
                if (key == (it as PrefSeekDialog).getKey()) {
                    it.setValueListener(this@CompoundSeekPref::onPrefChange)
                }
            }
        }
    }

    /**
     * Only the value is used; the passed key and row are ignored, and this row's own key and
     * instance are used instead.
     */
    fun onPrefChange(value: Int, key: String?, prefItem: CompoundSeekPref?) {
        this.value = value

        App.pref.edit().putInt(this.key, value).apply()
        // The playback service reads its settings again (shake sensitivity, buffer size).
        context.startService(Intent(context, PlayingService::class.java)
                .setAction(PlayingService.ACTION_SETTINGS).putExtra("Stellio.Key", this.key))

        listener?.onValueChanged(value, this.key, this)
    }

    /**
     * Holds one listener at a time; a later call replaces the earlier one.
     */
    fun setListener(listener: PrefSeekDialog.OnValueChangedListener) {
        this.listener = listener
    }

    override fun onClick(v: View) {
        with((context as FragmentActivity).supportFragmentManager) {
            PrefSeekDialog.newInstance(value, minValue, maxValue, textTitle.text.toString(), key, step).let {
                it.setValueListener(this@CompoundSeekPref::onPrefChange)
                it.show(this, "PrefSeekDialog")
            }
        }
    }

    /**
     * Disabling removes the click listener, so a disabled row cannot open the dialog.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        if (enabled) {
            setOnClickListener(this)
        } else {
            setOnClickListener(null)
        }
    }
}
