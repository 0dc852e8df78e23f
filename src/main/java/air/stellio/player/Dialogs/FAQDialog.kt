/*
 * Shows a themed dialog with an expandable list of help questions, each opening to one answer text
 * with clickable links. newInstance stores a purchase-only flag in the arguments; onViewCreated
 * reads it and asks FaqItem.items for the matching entries, which FaqAdapter shows as groups with
 * a single child each. The dialog height is halved to about 56% while compactHeight is true.
 */
package air.stellio.player.Dialogs

import air.stellio.player.BuildConfig
import air.stellio.player.R

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.TextView

import androidx.annotation.StringRes

class FAQDialog : AbsThemedDialog() {

    override val fixedHeight: Int get() {
        val height = resources.getDimensionPixelSize(R.dimen.lyrics_height)
        // For example, a lyrics_height of 540 px gives 540 / 1.8 = 300 px when compact.
        return if (compactHeight) {
            (height / 1.8f).toInt()
        } else {
            height
        }
    }

    override val fixedWidth: Int get() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    override val layoutResId: Int get() = R.layout.dialog_faq

    private var compactHeight: Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val listView = view.findViewById<ExpandableListView>(R.id.listView)

        // Missing arguments or a missing key count as false, which gives the full list.
        val adapter = FaqAdapter(FaqItem.items(arguments?.getBoolean(onlyAboutPurchaseKey) == true))

        listView.setAdapter(adapter)
        // Removing both indicators leaves expansion shown only by the child row appearing.
        listView.setGroupIndicator(null)
        listView.setChildIndicator(null)
    }

    private inner class FaqAdapter(private val items: List<FaqItem>) : BaseExpandableListAdapter() {

        override fun getGroupCount() = items.size

        /**
         * Each question has exactly one child, its answer, so child positions are always 0.
         */
        override fun getChildrenCount(groupPosition: Int) = 1

        override fun getGroup(groupPosition: Int): Any? = null

        override fun getChild(groupPosition: Int, childPosition: Int): Any? = null

        /**
         * FaqItem does not override hashCode, so this is its identity hash; it stays stable
         * because the adapter keeps one list for its whole life.
         */
        override fun getGroupId(groupPosition: Int) = items[groupPosition].hashCode().toLong()

        override fun getChildId(groupPosition: Int, childPosition: Int) = 0L

        override fun hasStableIds() = true

        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
            val returnedView = convertView ?:
                LayoutInflater.from(activity).inflate(R.layout.item_faq_parent, parent, false)
            (returnedView as TextView).setText(items[groupPosition].titleRes)
            return returnedView
        }

        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean,
                                  convertView: View?, parent: ViewGroup): View {
            // Link handling is set only when a view is inflated, because a recycled convertView
            // already has it.
            val returnedView = convertView ?:
                (LayoutInflater.from(activity).inflate(R.layout.item_faq_child, parent, false) as TextView).apply {
                    linksClickable = true
                    movementMethod = LinkMovementMethod.getInstance()
                }
            (returnedView as TextView).text = getString(items[groupPosition].contentRes)
            return returnedView
        }

        /**
         * Answers cannot be selected, though links inside them still react through the movement
         * method.
         */
        override fun isChildSelectable(groupPosition: Int, childPosition: Int) = false

    }

    /**
     * The private constructor means entries come only from items().
     */
    class FaqItem private constructor(@param:StringRes val titleRes: Int,
                                      @param:StringRes val contentRes: Int) {

        companion object {
            /**
             * Each access builds a new list. The code entries are left out when only purchases are
             * asked about; the purchase entry appears only in builds where BuildConfig.isFree is false.
             */
            fun items(onlyAboutPurchase: Boolean): MutableList<FaqItem> {
                    val items = mutableListOf<FaqItem>()
                    if (!onlyAboutPurchase) {
                        items.add(FaqItem(R.string.faq_bind_code_title, R.string.faq_bind_code_content))
                        items.add(FaqItem(R.string.faq_forget_code_title, R.string.faq_forget_code_content))
                    }
                    if (!BuildConfig.isFree) {
                        items.add(FaqItem(R.string.faq_alternative_purchase_title, R.string.faq_alternative_purchase_content))
                    }
                    return items
                }
        }
    }

    companion object {
        /**
         * The same key is written in newInstance and read in onViewCreated.
         */
        var onlyAboutPurchaseKey = "onlyAboutPurchase"
            private set

        fun newInstance(onlyAboutPurchase: Boolean): FAQDialog {
            val dialog = FAQDialog()
            val args = Bundle()
            args.putBoolean(onlyAboutPurchaseKey, onlyAboutPurchase)
            dialog.arguments = args
            return dialog
        }
    }
}
