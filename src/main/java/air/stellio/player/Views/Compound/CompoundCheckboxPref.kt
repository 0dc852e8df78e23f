/*
 * Shows a horizontal settings row whose checkbox mirrors a boolean in App.pref. The title,
 * subtitle, icon, background, key and default are read from styled attributes. Each checked change
 * is saved to the preference, sent to PlayingService as a settings intent and passed to
 * onClickCompoundPref. An optional dependency key enables the row only while that preference
 * equals dependsValue; the row tracks it through a shared-preference listener. Instance state is
 * saved for the row itself through SavedState, not for its children.
 */
package air.stellio.player.Views.Compound

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.PrefActivity
import air.stellio.player.App
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.StyleableAttrs
import air.stellio.player.Utils.ResourcesHelper

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class CompoundCheckboxPref(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs),
        CompoundButton.OnCheckedChangeListener,
        android.view.View.OnClickListener,
        AbsMainActivity.ColorFilterListener,
        android.content.SharedPreferences.OnSharedPreferenceChangeListener {

    private var preferenceKey: String
    private var defaultChecked: Boolean

    private val checkBox: CompoundButton
    val textSubTitle: TextView
    var dependency: String? = null
    var onClickCompoundPref: ((key: String, checked: Boolean) -> Unit)? = null
    var dependsValue = false
    private val layerBackground: Drawable?

    init {
        // The params center the row's content vertically, and the same gravity is also set on the
        // layout itself.
        LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.CENTER_VERTICAL }.also {
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = it
        }

        orientation = LinearLayout.HORIZONTAL

        minimumHeight = Math.round(resources.getDimension(R.dimen.item_pref_min_height))

        // Attributes are read by index from StyleableAttrs.SettingsItemAttrs, and every read has
        // to come before the recycle below.
        val a = context.obtainStyledAttributes(attrs, StyleableAttrs.SettingsItemAttrs, 0, 0)
        val textTitle = a.getString(16)
        val textColor = a.getColor(15, 0)
        // The key is required: a missing value throws at the !! and stops the view from being
        // built.
        preferenceKey = a.getString(7)!!
        val textSub = a.getString(14)
        defaultChecked = a.getBoolean(1, false)
        val singleLine = a.getBoolean(10, false)
        val iconResId = a.getResourceId(6, 0)
        val background = a.getResourceId(0, 0)
        dependency = a.getString(3)
        // Without a dependency the row is never disabled by preferences and no change listener is
        // registered.
        if (dependency != null) {
            dependsValue = a.getBoolean(4, true)
            updateEnabled()
            App.pref.registerOnSharedPreferenceChangeListener(this)
        }

        a.recycle()

        // A background of 0 means none was given, so the theme's pref_inner_background is used.
        setBackgroundResource(if (background == 0)
            ResourcesHelper.resolveAttrResourceId(R.attr.pref_inner_background, context)
        else
            background)

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // The layout is attached to this row, so the children looked up by id below belong to it.
        inflater.inflate(ResourcesHelper.resolveAttrResourceId(R.attr.layout_pref_item_check, context), this, true)
        (findViewById<TextView>(R.id.textCompoundTitle)).also {
            it.text = textTitle
            if (singleLine) {
                it.setSingleLine(true)
                // A single-line title is also shrunk to 15sp.
                it.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)

            }
        }
        // A color of 0 is the "not given" default, so the layout's own title color stays.
        if (textColor != 0)
            (findViewById<TextView>(R.id.textCompoundTitle)).setTextColor(textColor)

        textSubTitle = findViewById(R.id.textCompoundSubTitle)
        // Subtitles that are null or contain only whitespace or control characters are hidden
        // rather than shown empty.
        if (textSub != null && textSub.trim { it <= ' ' } != "")
            textSubTitle.text = textSub
        else
            textSubTitle.visibility = View.GONE

        (findViewById<ImageView>(R.id.imageIcon)).also {
            if (iconResId == 0) {
                it.visibility = View.GONE
            } else {
                it.setImageResource(iconResId)
            }
        }

        checkBox =  findViewById(R.id.switchCompoundPref)
        // The stored state is set before the listener is attached, so loading it does not write
        // the preference or start the service.
        checkBox.isChecked = App.pref.getBoolean(preferenceKey, defaultChecked)
        checkBox.setOnCheckedChangeListener(this)
        // A click anywhere on the row toggles the checkbox and goes through onCheckedChanged.
        setOnClickListener(this)

        val buttonDrawable = ResourcesHelper.getDrawableFromAttr(R.attr.pref_checkbox_button, context)
        checkBox.setButtonDrawable(buttonDrawable)
        // Only the background layer of the checkbox drawable follows the color filter
        layerBackground = if (context is PrefActivity && context.refreshCover) {
            if (buttonDrawable is LayerDrawable) {
                buttonDrawable.findDrawableByLayerId(android.R.id.background)
            } else null
        } else null
    }

    override fun onColorFilterChanged(filter: ColorFilter?) {
        layerBackground?.colorFilter = filter
    }

    fun updateEnabled() {
        // Example: with dependsValue true, a stored false disables the row. A missing key returns
        // dependsValue itself, so the row stays enabled.
        isEnabled = dependsValue == App.pref.getBoolean(dependency, dependsValue)
    }

    /**
     * Children are neither restored nor frozen on their own. The checkbox state travels in
     * SavedState, so rows that inflate the same child ids do not overwrite each other.
     */
    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun onCheckedChanged(compoundButton: CompoundButton, checked: Boolean) {
        // The order is: persist the value, notify PlayingService with the key and new value, then
        // run the optional callback. This runs for any real change of the checkbox, including
        // setChecked and state restore.
        App.pref.edit().putBoolean(preferenceKey, checked).apply()
        context.startService(Intent(context, PlayingService::class.java)
                .setAction("air.stellio.player.action.SettingsChanged")
                .putExtra("Stellio.Key", preferenceKey)
                .putExtra("Stellio.SettingsValue", checked))

        onClickCompoundPref?.invoke(preferenceKey, checked)
    }

    override fun onClick(v: View?) {
        checkBox.isChecked = !checkBox.isChecked
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Unregistering is harmless when no listener was registered, which is the case for rows
        // without a dependency.
        App.pref.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // Any other state type throws ClassCastException here.
        state as SavedState
        super.onRestoreInstanceState(state.superState)
        preferenceKey = state.preferenceKey
        defaultChecked = state.defaultChecked
        // If the restored value differs from the current one, this goes through onCheckedChanged
        // and writes the preference again.
        checkBox.isChecked = state.checked
        dependency = state.dependency
        dependsValue = state.dependsValue
        if (dependency != null)
            App.pref.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSaveInstanceState(): Parcelable = SavedState(super.onSaveInstanceState()!!, dependency,
            dependsValue,
            preferenceKey, defaultChecked, checkBox.isChecked)

    /**
     * The parent class stores dependency and dependsValue. This class adds the key, the default
     * and the checked flag, written after the parent's fields. The parcel constructor has to read
     * them in the same order.
     */
    private class SavedState : CompoundItemPref.SavedState {

        val preferenceKey: String
        val defaultChecked: Boolean
        val checked: Boolean

        constructor(superState: Parcelable, dependency: String?, dependsValue: Boolean,
                    preferenceKey: String, defaultChecked: Boolean, checked: Boolean) : super(superState, dependency, dependsValue) {
            this.preferenceKey = preferenceKey
            this.defaultChecked = defaultChecked
            this.checked = checked
        }

        private constructor(parcel: Parcel) : super(parcel) {
            preferenceKey = parcel.readString()!!
            // Booleans are stored as bytes: 1 means true and any other byte means false.
            defaultChecked = parcel.readByte() == 1.toByte()
            checked = parcel.readByte() == 1.toByte()
        }

        override fun writeToParcel(destination: Parcel, flags: Int) {
            super.writeToParcel(destination, flags)

            destination.writeString(preferenceKey)
            destination.writeByte((if (defaultChecked) 1 else 0).toByte())
            destination.writeByte((if (checked) 1 else 0).toByte())
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel) = SavedState(parcel)

                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only changes to the dependency key change the enabled state; all other keys are ignored.
        if (key == dependency)
            updateEnabled()
    }

    /**
     * A change made here also persists and notifies, just like a user toggle.
     */
    fun setChecked(checked: Boolean) {
        checkBox.isChecked = checked
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        AppLogger.logDebug("pref: set enabled called enabled = $enabled")
        if (enabled) {
            setOnClickListener(this)
            alpha = 1f
        } else {
            // setOnClickListener marks a view clickable even when the listener is null, so
            // clickable is cleared afterwards. A disabled row is also dimmed to 60% alpha.
            setOnClickListener(null)
            isClickable = false
            alpha = .6f
        }
    }
}
