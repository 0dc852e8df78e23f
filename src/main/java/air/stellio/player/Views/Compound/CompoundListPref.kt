/*
 * Shows one settings row that opens a choice dialog and stores the picked entry in the app
 * preferences. Setup reads the title, key, entry array and mode from XML attributes, then fills
 * the subtitle from the stored value. A click opens a PrefDialog, and the dialog calls back into
 * onClickPrefSingle, which saves the choice and updates the row. When a dependency key is set, the
 * row listens for preference changes while attached to a window. It turns itself on or off from
 * the boolean stored under that key.
 */
package air.stellio.player.Views.Compound

import air.stellio.player.App
import air.stellio.player.Dialogs.PrefDialog
import air.stellio.player.Dialogs.PrefMultipleDialog
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.R
import air.stellio.player.StyleableAttrs
import air.stellio.player.Utils.ResourcesHelper

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import java.util.Arrays

class CompoundListPref(
        context: Context,
        attrs: AttributeSet
) : LinearLayout(context, attrs), View.OnClickListener, PrefMultipleDialog.Callback,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Holds the text of the current choice. It is null or empty until something is stored, and
     * then the subtitle view stays hidden.
     */
    private var subTitle: String? = null
    private val key: String
    private val title: String
    private val displayValues: Array<String>
    private val subTitleView: TextView
    private val selectionMode: Int
    private var needMargin = true
    /**
     * Holds the index of the chosen entry in displayValues, or -1 when no "${key}_pos" value is
     * stored yet.
     */
    private var selectedPosition: Int = 0

    var dependency: String? = null
    var dependsValue = false
    /**
     * Called after a single choice is saved, with the preference key and the chosen index.
     */
    var onClickListPref: ((key: String, position: Int) -> Unit)? = null

    init {

        needMargin = ResourcesHelper.getBooleanFromAttr(R.attr.pref_inner_list_need_margin, context)

        this.orientation = HORIZONTAL
        this.gravity = Gravity.CENTER_VERTICAL
        minimumHeight = context.resources.getDimensionPixelOffset(R.dimen.item_pref_min_height)
        setBackgroundResource(ResourcesHelper.resolveAttrResourceId(R.attr.pref_inner_list_background, context))
        context.obtainStyledAttributes(attrs, StyleableAttrs.SettingsItemAttrs, 0, 0).also {
            title = it.getString(16)!!
            key = it.getString(7)!!
            val keyDialog = it.getResourceId(5, 0)
            displayValues = resources.getStringArray(keyDialog)
            subTitle = App.pref.getString(key, it.getString(14))
            selectedPosition = App.pref.getInt("${key}_pos", -1)
            // 1 is the single choice mode
            selectionMode = it.getInt(9, 1)
            it.getString(8)
            dependency = it.getString(3)
            if (dependency != null) {
                dependsValue = it.getBoolean(4, true)

                // Runs before the layout is inflated, so the row starts with the right enabled
                // state and alpha.
                updateEnabledState()
            }
        }.recycle()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.compound_pref_list, this, true)
        findViewById<TextView>(R.id.textCompoundTitle).text = title
        subTitleView = findViewById(R.id.textCompoundSubTitle)
        if (TextUtils.isEmpty(subTitle)) {
            subTitleView.visibility = View.GONE
        } else {
            subTitleView.text = subTitle
        }
        setOnClickListener(this)

    }

    /**
     * Stores the choice in two places: the entry text under the key and its index under
     * "${key}_pos". onClick later reads the index back to preselect the dialog. The text shows in
     * the subtitle.
     */
    fun onClickPrefSingle(position: Int): Boolean {

        subTitle = displayValues[position]
        selectedPosition = position
        subTitleView.text = subTitle
        subTitleView.visibility = View.VISIBLE

        App.pref.edit().apply {
            putString(key, subTitle)
            putInt("${key}_pos", position)
            apply()
        }
        onClickListPref?.invoke(key, position)

        return false
    }

    /**
     * Listens only while attached, and only when a dependency exists, so the enabled state follows
     * the stored boolean.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        AppLogger.logDebug("pref: onAttachedToWindow $dependency")

        if (dependency != null) {

            App.pref.registerOnSharedPreferenceChangeListener(this)
        }
    }

    /**
     * Disabling removes the click listener, so a disabled row cannot open the dialog. It also dims
     * the row to 0.6 alpha.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        if (enabled) {
            setOnClickListener(this)

            alpha = 1f
        } else {
            setOnClickListener(null)

            alpha = 0.6f
        }

        isFocusable = enabled
    }

    /**
     * Adds 8dp side margins and 3dp top and bottom margins. This happens only when the theme asks
     * for margins and the params are LinearLayout params.
     */
    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        if (needMargin && params is LayoutParams) {
            val horizontalMargin = ResourcesHelper.dpToPx(8)
            val verticalMargin = ResourcesHelper.dpToPx(3)
            params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
        }
        super.setLayoutParams(params)
    }

    /**
     * Callback from PrefMultipleDialog with one flag per entry. It shows the chosen entries joined
     * by format; this method does not save anything to preferences.
     */
    override fun onClickPref(pos: BooleanArray, z: Boolean) {
        subTitle = format(pos, displayValues)
        setSubTitle(subTitle)
    }

    override fun onClick(view: View) {
        if (selectionMode == 1) {
            // When the "hide_redline_list1" flag is true (the default) and the key is
            // "animatelist", the last entry is left out of the list the dialog shows.
            val displayValues = App.pref.getBoolean("hide_redline_list1", true).let { hideRedLine ->
                if (hideRedLine && key == "animatelist") {
                    Arrays.asList(*this.displayValues).subList(0, this.displayValues.size - 1).toTypedArray()
                } else
                    this.displayValues
            }

            // With no stored index, the index is found by matching the subtitle text to an entry.
            // For example, subtitle "B" with entries [A, B, C] gives selectedPosition 1.
            if (selectedPosition < 0) {
                val subTitle: String = subTitleView.text.toString()
                for (i in this.displayValues.indices) {
                    if (subTitle == this.displayValues[i]) {
                        selectedPosition = i
                        break
                    }
                }
            }

            PrefDialog.newInstance(selectedPosition, displayValues, title).apply {
                setItemInterceptor(this@CompoundListPref::onClickPrefSingle)
            }.show((context as FragmentActivity).supportFragmentManager, "PrefDialog")
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        App.pref.unregisterOnSharedPreferenceChangeListener(this)

        AppLogger.logDebug("pref: onDetachedToWindow $dependency")
    }


    /**
     * The fragment manager can restore a dialog under the "PrefDialog" tag. The callback is set
     * again on that dialog so its choices reach this view.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        super.onRestoreInstanceState(state)

        with((context as FragmentActivity).supportFragmentManager) {
            findFragmentByTag("PrefDialog")?.run {
                when (this) {
                    is PrefDialog -> (this).setItemInterceptor(this@CompoundListPref::onClickPrefSingle)
                    is PrefMultipleDialog -> {
                        setSelectionListener(this@CompoundListPref::onClickPref)
                    }
                }
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPrefs: SharedPreferences?, key: String?) {
        if (key == dependency) {
            updateEnabledState()
        }
    }

    /**
     * The row is enabled only when the boolean under dependency (default true) equals
     * dependsValue. For example, with dependsValue false and a stored true, the row is disabled.
     */
    private fun updateEnabledState() {
        isEnabled = dependsValue == App.pref.getBoolean(dependency, true)
    }

    fun setSubTitle(value: String?) {
        subTitle = value
        subTitleView.text = value
        subTitleView.visibility = View.VISIBLE
    }

    companion object {
        /**
         * Joins the entries whose flag is true with ", ". A null array selects every entry. For
         * example, [true, false, true] over [A, B, C] builds "A, C, ", and the last two characters
         * are cut to give "A, C".
         */
        fun format(values: BooleanArray?, displayValues: Array<String>): String {
            val array = when (values) {
                null -> BooleanArray(displayValues.size).apply { this.fill(true) }
                else -> values
            }
            val sb = StringBuilder()
            array.forEachIndexed { index, _ ->
                if (array[index]) {
                    sb.append(displayValues[index]).append(", ")
                }
            }
            return sb.substring(0, sb.length - 2)
        }
    }
}
