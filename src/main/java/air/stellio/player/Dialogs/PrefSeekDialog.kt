/*
 * Lets the user pick an integer between min and max in steps of adjust with a seek bar, then
 * reports it. newInstance packs the settings into the arguments Bundle, and onCreate reads them
 * back. onViewCreated converts the value range into bar steps. Each progress change turns the step
 * back into a value for the label. The OK button passes the value to valueListener and dismisses.
 * onSaveInstanceState writes the current value back into the arguments, so a recreated dialog
 * reopens at the chosen value rather than the first one.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.Fragments.equalizer.AbsEqFragment
import air.stellio.player.Helpers.SeekBarTouchListener
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Views.Compound.CompoundSeekPref
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

class PrefSeekDialog : BaseColoredDialog(), SeekBar.OnSeekBarChangeListener,
    View.OnClickListener {
    /**
     * Invoked only from onClick, which always passes null for key and pref even though key is
     * held.
     */
    private var valueListener: ((value: Int, key: String?, pref: CompoundSeekPref?) -> Unit)? = null

    private var max: Int = 0
    private var min: Int = 0
    /**
     * Step size between values, used as a divisor in onViewCreated, so it must be nonzero or the
     * division throws ArithmeticException.
     */
    private var adjust: Int = 0
    private lateinit var title: String
    private lateinit var textCurrent: TextView
    private var selectedValue: Int = 0
    private lateinit var buttonOk: View
    private lateinit var seekBar: SeekBar
    private var key: String? = null

    fun getKey(): String? {
        return key
    }

    fun setValueListener(listener: ((value: Int, key: String?, pref: CompoundSeekPref?) -> Unit)?) {
        this.valueListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments!!

        selectedValue = args.getInt("current", 0)
        max = args.getInt("max", 0)
        min = args.getInt("min", 0)
        title = args.getString("title")!!
        key = args.getString("key")
        adjust = args.getInt("adjust")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Overwrites "current" so onCreate restores the shown value after recreation; for example,
        // with min 10, adjust 5 and progress 3 it stores 25.
        arguments!!.putInt("current", seekBar.progress * adjust + min)
    }

    override val layoutResId: Int get() = R.layout.dialog_seek_pref

    override fun onClick(v: View) {
        // Converts the step back to a value the same way onProgressChanged does, so the reported
        // number matches the label.
        valueListener?.invoke(seekBar.progress * adjust + min, null, null)

        dismiss()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        textCurrent.text = (progress * adjust + min).toString()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }

    override val fixedWidth: Int get() {
        return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        val textMin = view.findViewById<TextView>(R.id.textMin)
        val textMax = view.findViewById<TextView>(R.id.textMax)
        val textTitle = view.findViewById<TextView>(R.id.textTitle)
        textCurrent = view.findViewById(R.id.textCurrent)
        seekBar = view.findViewById(R.id.seekBar)
        seekBar.setOnSeekBarChangeListener(this)
        // the bar counts steps of "adjust" above "min"
        seekBar.max = (max - min) / adjust
        // Integer division rounds both ends down to whole steps: min 0, max 95, adjust 10 gives 9
        // steps (top value 90), and selectedValue 27 with adjust 5 starts at step 5, shown as 25.
        seekBar.progress = (selectedValue - min) / adjust
        seekBar.setOnTouchListener(SeekBarTouchListener())
        textTitle.text = title
        textMin.text = min.toString()
        textMax.text = max.toString()
        buttonOk = view.findViewById(R.id.buttonOk)
        buttonOk.setOnClickListener(this)
        // Tinting is driven by theme attributes: the first decides whether the bar is tinted at
        // all, the second whether its thumb is tinted too.
        if (ResourcesHelper.getBooleanFromAttr(
                R.attr.dialog_seek_progress_colored,
                activity!!
            )
        ) {
            AbsEqFragment.tintSeekBar(
                seekBar,
                AbsMainActivity.colorFilter,
                ResourcesHelper.getBooleanFromAttr(R.attr.dialog_seek_thumb_colored, activity!!)
            )
        }
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        // buttonOk is assigned in onViewCreated, so this relies on the filter arriving after the
        // view exists.
        if (rightButtonColored)
            buttonOk.background.setColorFilter(colorFilter)
    }


    companion object FACTORY {
        fun newInstance(
                current: Int, min: Int, max: Int, title: String, key: String,
                adjust: Int
        ): PrefSeekDialog {
            // All settings travel in the arguments Bundle so they survive the fragment being
            // recreated; the keys must match those read in onCreate.
            return PrefSeekDialog().apply {
                arguments = Bundle().apply {
                    putInt("current", current)
                    putInt("min", min)
                    putInt("max", max)
                    putString("title", title)
                    putString("key", key)
                    putInt("adjust", adjust)
                }
            }
        }
    }

    interface OnValueChangedListener {
        fun onValueChanged(value: Int, key: String?, pref: CompoundSeekPref?)
    }
}
