/*
 * A vertical expandable section: a clickable header row toggles a container between zero height
 * and its measured natural height, either animated or instantly, and rotates an arrow to 0 or 180
 * degrees to match. The subclass supplies the layout, whose views are looked up by fixed ids, and
 * any extra XML children are moved into the container after inflation. A one-shot global layout
 * listener records the container's natural height into heightContainer and then collapses the
 * container unless it is already expanded, so the expand methods rely on that height having been
 * measured first. The expanded flag survives configuration changes through SavedState.
 */
package air.stellio.player.Views.Compound

import air.stellio.player.R
import air.stellio.player.Utils.ViewUtils

import android.content.Context
import android.graphics.ColorFilter
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

abstract class CompoundExpandable @JvmOverloads constructor(
        context: Context, attrs: AttributeSet?,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    protected val imageIcon: ImageView
    protected val textTitle: TextView
    protected val imageArrow: ImageView
    protected val linearContainer: LinearLayout
    protected val linearItem: LinearLayout
    /**
     * Optional hook that toggle consults before its default behaviour; returning true from it
     * cancels the toggle.
     */
    private var clickListener: CompoundExpandableClickListener? = null
    private var expanded: Boolean = false
    /**
     * Natural height of the container, 0 until the first layout pass with a non-zero height;
     * expand and expandInstantly size the container to this value.
     */
    protected var heightContainer: Int = 0
    /**
     * Each read builds a new listener object; the one registered in init removes itself through
     * this once it has measured.
     */
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener
        get() = object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val height = linearContainer.height

                // The height may be captured only once; a second capture throws.
                if (heightContainer != 0) {
                    throw IllegalStateException()
                }

                // Zero-height passes are ignored, and the listener stays registered until the
                // container has real content height.
                if (height != 0) {
                    heightContainer = height
                    linearContainer.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    if (isExpanded()) {
                        imageArrow.rotation = 180f
                    } else {
                        // The collapsed state is applied only after measuring, so the natural
                        // height is read before it is forced to 0.
                        linearContainer.layoutParams =
                                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
                    }
                    // Lets outside code react once the measured height is known.
                    layoutListener?.onGlobalLayout()
                }

            }

        }

    var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    val containerChildCount: Int
        get() = linearContainer.childCount

    /**
     * Read inside init, before subclass property initializers run, so an override must not depend
     * on subclass fields.
     */
    protected abstract val layoutId: Int

    init {
        orientation = LinearLayout.VERTICAL
        LayoutInflater.from(context).inflate(layoutId, this, true)

        imageIcon = findViewById(R.id.imageIcon)
        textTitle = findViewById(R.id.textTitle)
        imageArrow = findViewById(R.id.imageArrow)
        linearContainer = findViewById(R.id.linearContainer)
        linearItem = findViewById(R.id.linearItem)

        linearItem.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                toggle()
            }
        })

        // Registered on the container's own observer so that its first real height is captured.
        linearContainer.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    fun expand() {
        setExpandedValue(true)
        // Animates from collapsed to heightContainer; if called before measurement, that target is
        // 0.
        ViewUtils.animateHeightExpandGrad(linearContainer, imageArrow, heightContainer)
    }

    fun collapseInstantly() {
        setExpandedValue(false)
        linearContainer.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                 0)
        imageArrow.rotation = 0f
    }

    fun collapse() {
        setExpandedValue(false)
        ViewUtils.animateHeightCollapseGrad(linearContainer, imageArrow)
    }

    fun isExpanded(): Boolean {
        return expanded
    }

    /**
     * Writes the flag directly and bypasses setExpandedValue, so subclass overrides of that hook
     * do not run.
     */
    protected fun setExpanded(expanded: Boolean) {
        this.expanded = expanded
    }

    protected open fun toggle() {
        if (clickListener != null) {
            if (this.clickListener!!.onClick(this)) {
                return
            }
        }

        if (expanded) {
            collapse()
        } else {
            expand()
        }
    }

    fun expandInstantly() {
        setExpandedValue(true)
        linearContainer.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                 heightContainer)
        imageArrow.rotation = 180f
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        while (childCount > 2) {// children beyond the first two are moved into the container
            // Index 2 is removed repeatedly so the remaining children shift down and keep their
            // order; for example, with five children the original third, fourth and fifth end up
            // in the container in that order.
            val child = getChildAt(2)
            removeViewAt(2)
            linearContainer.addView(child)
        }
    }

    public override fun onRestoreInstanceState(state: Parcelable) {
        // States of any other type go straight to the superclass.
        if (state !is CompoundExpandable.SavedState) {
            super.onRestoreInstanceState(state)
            return
        }
        super.onRestoreInstanceState(state.superState)

        // Only the flag is restored; the arrow rotation and container height are not touched here.
        expanded = state.isExpanded
    }

    public override fun onSaveInstanceState(): Parcelable? {
        // The non-null assertion throws if the superclass returns no state.
        val superState = super.onSaveInstanceState()!!
        val ss = SavedState(superState)

        ss.setExpanded2(expanded)

        return ss
    }

    /**
     * Parcels the expanded flag after the superclass state as an int, 1 for expanded and 0
     * otherwise; the private Parcel constructor reads it back in the same order through CREATOR.
     */
    class SavedState : View.BaseSavedState {

        var isExpanded: Boolean = false
            private set

        internal constructor(superState: Parcelable) : super(superState) {}

        private constructor(`in`: Parcel) : super(`in`) {
            this.isExpanded = `in`.readInt() == 1
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(if (this.isExpanded) 1 else 0)
        }

        fun setExpanded2(expanded: Boolean) {
            isExpanded = expanded
        }

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(source: Parcel): SavedState {
                    return SavedState(source)
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Does nothing when the flag already matches, so repeated calls don't reset layout params or
     * rotation.
     */
    fun setExpandedAndPerformInstantly(expanded: Boolean) {
        if (expanded != this.expanded) {
            if (expanded) {
                expandInstantly()
            } else {
                collapseInstantly()
            }
        }
    }

    /**
     * Open hook that every expand and collapse path goes through, letting subclasses react to
     * state changes.
     */
    protected open fun setExpandedValue(expanded: Boolean) {
        this.expanded = expanded
    }

    /**
     * Must be called before the container is measured, because the layout listener reads this flag
     * to decide whether to collapse; afterwards it throws.
     */
    fun setInitialExpandedValue(expanded: Boolean) {
        if (this.heightContainer != 0) {
            throw IllegalStateException()
        }

        this.expanded = expanded
    }

    fun setArrowVisibility(visibility: Int) {
        imageArrow.visibility = visibility
    }

    fun setTitle(title: String) {
        textTitle.text = title
    }

    open fun setColorFilter(colorFilter: ColorFilter?) {
        // Relies on the header row having a background drawable; the filter tints that drawable.
        val gradientDrawable = linearItem.background
        gradientDrawable.colorFilter = colorFilter
        linearItem.invalidate()
    }

    fun setOnClickCompoundExpandableClickListener(onClickCompoundExpandableClickListener: CompoundExpandableClickListener) {
        this.clickListener = onClickCompoundExpandableClickListener
    }
}
