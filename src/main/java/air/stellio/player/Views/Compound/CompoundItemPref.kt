/*
 * A settings row view: a horizontal layout that reads title, summary, icon, background, text
 * colour and dependency from styled attributes, inflates a themed item layout, and hides its
 * switch, plus the summary or icon when unused. When a dependency key is set, the row is enabled
 * only while that boolean preference equals dependsValue, and it re-checks on each change of that
 * key through a SharedPreferences listener registered while attached to the window. Disabled rows
 * are dimmed and made non-clickable. Saved instance state covers only this view, not its children,
 * and carries the dependency key and expected value.
 */
package air.stellio.player.Views.Compound

import air.stellio.player.App
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.R
import air.stellio.player.StyleableAttrs
import air.stellio.player.Utils.ResourcesHelper

import android.content.Context
import android.content.SharedPreferences
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

open class CompoundItemPref @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyle: Int = 0) : LinearLayout(context, attrs, defStyle), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Preference key this row depends on; null means the enabled state is not tied to any
     * preference.
     */
    var dependency: String? = null
    /**
     * Boolean the dependency must hold for the row to be enabled; read from attributes with a
     * default of true.
     */
    var dependsValue: Boolean = false

    private val titleView: TextView
    private val subTitleView: TextView

    init {
        val attrParams = LayoutParams(LayoutParams.MATCH_PARENT,
                                      LayoutParams.WRAP_CONTENT)
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = attrParams
        minimumHeight = resources.getDimensionPixelSize(R.dimen.item_pref_min_height)
        // Attributes are read by index from the shared settings styleable array, which is recycled
        // below before any view work.
        val a = context.obtainStyledAttributes(attrs, StyleableAttrs.SettingsItemAttrs, 0, 0)
        val title = a.getString(16)
        val summary = a.getString(14)
        val drawable = a.getResourceId(6, 0)
        val bg = a.getResourceId(0, 0)
        val textColor = a.getColor(15, 0)
        dependency = a.getString(3)
        if (dependency != null) {
            dependsValue = a.getBoolean(4, true)
            // Runs before the child views are inflated and applies the initial enabled state
            // through setEnabled.
            updateEnabled()
        }

        a.recycle()

        if (bg != 0) {
            setBackgroundResource(bg)
        } else {
            // Without an explicit background, the theme attribute supplies one.
            val bgTheme = ResourcesHelper.resolveAttrResourceId(R.attr.pref_inner_background, context)
            setBackgroundResource(bgTheme)
        }
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(ResourcesHelper.resolveAttrResourceId(R.attr.layout_pref_item_check, context), this, true)
        titleView = findViewById<TextView>(R.id.textCompoundTitle)
        titleView.text = title
        if (textColor != 0) titleView.setTextColor(textColor)

        findViewById<View>(R.id.switchCompoundPref).visibility = View.GONE

        subTitleView = findViewById<TextView>(R.id.textCompoundSubTitle)
        subTitleView.maxLines = 5
        // A summary that is null, empty, or only whitespace or control characters hides the
        // subtitle row rather than showing blank space.
        if (summary != null && summary.trim { it <= ' ' } != "") {
            subTitleView.text = summary
        } else {
            subTitleView.visibility = View.GONE
        }
        val iconView = findViewById<ImageView>(R.id.imageIcon)
        // A resource id of 0 means no icon attribute was given.
        if (drawable == 0) {
            iconView.visibility = View.GONE
        } else {
            iconView.setImageResource(drawable)
        }

        AppLogger.logDebug("pref: init $dependency")
    }

    fun updateEnabled() {
        // The preference is read with a default of true, so a missing key counts as true; for
        // example, dependsValue false with the key unset gives false == true, which is false, so
        // the row is disabled.
        isEnabled = dependsValue == App.pref.getBoolean(dependency, true)
    }

    protected val textSubTitle: TextView
        get() = subTitleView

    protected val textTitle: TextView
        get() = titleView

    override fun dispatchRestoreInstanceState(container: SparseArray<Parcelable>) {
        // Thaws only this view's state, so child views inside the inflated layout do not restore
        // their own state.
        dispatchThawSelfOnly(container)
    }

    override fun dispatchSaveInstanceState(container: SparseArray<Parcelable>) {
        dispatchFreezeSelfOnly(container)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        AppLogger.logDebug("pref: onAttachedToWindow " + dependency)
        // The listener is registered only when a dependency exists, while onDetachedFromWindow
        // unregisters unconditionally.
        if (dependency != null) {
            App.pref.registerOnSharedPreferenceChangeListener(this)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        App.pref.unregisterOnSharedPreferenceChangeListener(this)
        AppLogger.logDebug("pref: onDetachedToWindow " + dependency)
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        // The cast throws if handed state of any other type.
        val ss = state as SavedState
        super.onRestoreInstanceState(ss.superState)
        dependency = ss.dependency
        dependsValue = ss.dependsValue
        // Registers the listener whether or not a dependency was restored.
        App.pref.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSaveInstanceState(): Parcelable? {
        val superState = super.onSaveInstanceState()!!
        return SavedState(superState, dependency, dependsValue)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only changes to the dependency key recompute the enabled state.
        if (key == dependency) {
            updateEnabled()
        }
    }

    /**
     * Writes dependency as a string, then dependsValue as a byte 1 or 0; the Parcel constructor
     * reads them back in that same order, and the two must stay in step.
     */
    open class SavedState : View.BaseSavedState {
        val dependsValue: Boolean
        val dependency: String?

        internal constructor(superState: Parcelable, dependency: String?, dependsValue: Boolean) : super(
                superState) {
            this.dependsValue = dependsValue
            this.dependency = dependency
        }

        override fun writeToParcel(destination: Parcel, flags: Int) {
            super.writeToParcel(destination, flags)
            destination.writeString(dependency)
            destination.writeByte((if (dependsValue) 1 else 0).toByte())
        }

        protected constructor(parcel: Parcel) : super(parcel) {
            dependency = parcel.readString()
            dependsValue = parcel.readByte().toInt() == 1
        }

        companion object {
            /**
             * Required field that makes Parcelables from a Parcel
             */
            @JvmField
            val CREATOR: Parcelable.Creator<CompoundItemPref.SavedState> = object : Parcelable.Creator<CompoundItemPref.SavedState> {
                override fun createFromParcel(parcel: Parcel): CompoundItemPref.SavedState {
                    return SavedState(
                            parcel)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Overridden so that every enabled change, including those from updateEnabled, also sets
     * clickability and opacity.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        AppLogger.logDebug("pref: set enabled called enabled = $enabled")

        if (enabled) {
            isClickable = true
            alpha = 1f
        } else {
            isClickable = false
            // Disabled rows are drawn at 60% opacity.
            alpha = 0.6f
        }
    }

    fun setSubTitle(subTitle: String?) {
        // Setting a subtitle always makes it visible, even if the constructor hid it for an empty
        // summary.
        this.subTitleView.visibility = View.VISIBLE
        this.subTitleView.text = subTitle
    }

    fun setTitle(title: String?) {
        this.titleView.text = title
    }
}
