/*
 * Shows a menu as a cancelable dialog fragment: createContent copies the menu items, sorts them by
 * order and splits them at BottomButtonsOrder into a scrolling list and a row of bottom buttons.
 * An optional top panel is filled from a Searchable. List rows and bottom buttons both go through
 * performItemClick, which dismisses the dialog and then calls the menu item click listener. The
 * menu and listener must be set, as newInstance does, before the view is built. Theme attributes
 * read in createContent feed colors and corner radii to the companion's drawable builders. The
 * activity's color filter is reapplied through a listener registered in onActivityCreated.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Adapters.AbsListDataAdapter
import air.stellio.player.Datas.Searchable
import air.stellio.player.Utils.applyCornerRadius
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.io
import air.stellio.player.Utils.setTextOrHide
import air.stellio.player.menu.toArrayList

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

class ContextMenuDialog : BaseDialog(), AdapterView.OnItemClickListener, AbsMainActivity.ColorFilterListener {

    /**
     * When true the window is pinned to the top-right and fixedWidth gives 270dp; only newInstance
     * sets it.
     */
    private var anchoredTopRight: Boolean = false
    /**
     * Theme flags read in createContent: topColored lets the color filter tint the top panel
     * background, and imageColored tints the icons of list rows and bottom buttons.
     */
    private var topColored: Boolean = false
    private var imageColored: Boolean = false
    /**
     * Background and pressed colors of list rows; itemColor also fills the rounded separators.
     */
    private var itemColor: Int = 0
    private var itemColorPressed: Int = 0
    private var cornerRadius: Int = 0
    private var topPanelView: View? = null
    private var bottomPanelView: View? = null
    /**
     * Items shown as bottom buttons, assigned in createContent; onColorFilterChanged reads it only
     * when imageColored is true, and that flag is also set in createContent.
     */
    private lateinit var additionalMenuItemData: List<MenuItem>
    private var menu: Menu? = null
    private var panelData: Searchable? = null

    /**
     * When null the top panel's arrow is hidden and the panel takes no clicks; otherwise a panel
     * click dismisses the dialog and then runs this action.
     */
    var topPanelClickAction: (() -> Unit)? = null

    private var menuItemClickListener: PopupMenu.OnMenuItemClickListener? = null
    private var menuAdapter: MenuItemAdapter? = null
    private var dismissListener: BaseDialog.Callback? = null

    override val fixedHeight: Int
        get() = 0

    override val elevation: Int = 10

    /**
     * Example: an anchored dialog gets dpToPx(270); an unanchored one on a landscape or large
     * screen gets dpToPx(400); a portrait phone gets Integer.MAX_VALUE, so this getter sets no cap
     * there.
     */
    override val fixedWidth: Int
        get() {
            return if (anchoredTopRight) {
                ResourcesHelper.dpToPx(270)
            } else {
                if (ResourcesHelper.isLandscape || ResourcesHelper.isLarge) {
                    ResourcesHelper.dpToPx(400)
                } else {
                    Integer.MAX_VALUE
                }
            }
        }

    override val widthRatio: Float
        get() = 0.8f

    /**
     * Must be called before the view is created; createContent dismisses the dialog when no menu
     * was set.
     */
    fun setMenu(menu: Menu?) {
        this.menu = menu
    }

    /**
     * Undoes the color filter registration made in onActivityCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        val activity = activity
        if (activity is AbsMainActivity) {
            activity.removeColorFilterListener(this)
        }
    }

    /**
     * Runs the callback given to setDismissListener, if any, after the base handling, both for
     * item clicks, which call dismiss, and for cancellation.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (dismissListener != null) {
            dismissListener!!.run2()
        }
    }

    /**
     * Maps the clicked row position to the adapter's item; only list rows arrive here, while
     * bottom buttons call performItemClick directly.
     */
    override fun onItemClick(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
        val clickedItem = menuAdapter!!.getItemAt(i)
        performItemClick(clickedItem)
    }

    /**
     * Dismisses before the listener runs, then reports the item id to analytics. The listener is
     * dereferenced with !!, so it must have been set.
     */
    private fun performItemClick(clickedItem: MenuItem) {
        dismiss()
        menuItemClickListener!!.onMenuItemClick(clickedItem)
        App.analyticManager.trackContextItemClick(clickedItem.itemId)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = activity
        if (activity is AbsMainActivity) {
            activity.addColorFilterListener(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pressing back closes the dialog, which also reaches onDismiss.
        isCancelable = true
    }

    fun setPanelData(panelData: Searchable?) {
        this.panelData = panelData
    }

    /**
     * Builds the view from top to bottom: top panel or rounded separator, optional divider, the
     * item list (wrapped when a shadow applies), then a divider plus bottom buttons or a rounded
     * separator. Returns null after dismissing when no menu was set.
     */
    override fun createContent(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (menu == null) {
            dismiss()
            return null
        }
        // The dialog shows no title bar, so the custom layout fills the window.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        // These theme values must be read before any panel, separator or adapter is built, since
        // all of them use them.
        topColored = ResourcesHelper.getBooleanFromAttr(R.attr.context_menu_top_colored, activity!!)
        imageColored = ResourcesHelper.getBooleanFromAttr(R.attr.context_menu_image_colored, activity!!)
        itemColor = ResourcesHelper.getColorValueFromAttr(R.attr.context_menu_item_color, activity!!)
        itemColorPressed = ResourcesHelper.getColorValueFromAttr(R.attr.context_menu_item_color_pressed, activity!!)
        cornerRadius = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.context_menu_corner_radius, activity!!)

        // Copies the menu into a list so it can be sorted without changing the menu itself.
        val menuSize = menu!!.size()
        val menuItems = ArrayList<MenuItem>(menuSize)

        for (i in 0 until menuSize) {
            val menuItem = menu!!.getItem(i)
            menuItems.add(menuItem)
        }

        // Sorts ascending by order, which fixes the sequence within both the list and the bottom
        // row.
        menuItems.sortWith(MenuItemOrderComparator.ORDER_COMPARATOR)
        val rootLayout = LinearLayout(activity)
        rootLayout.orientation = LinearLayout.VERTICAL
        rootLayout.background = applyCornerRadius(
            ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_background, activity!!),
            cornerRadius,
            resources
        )

        if (panelData != null) {
            topPanelView = inflateTopPanel(inflater!!, rootLayout)
            rootLayout.addView(topPanelView)
            addStyledDivider(rootLayout, R.attr.context_menu_list_divider_top_style)
            if (topPanelClickAction == null) {
                topPanelView!!.findViewById<View>(R.id.imageArrow).visibility = View.GONE
            } else {
                topPanelView!!.setOnClickListener {
                    dismiss()
                    topPanelClickAction?.invoke()
                }
            }
        } else {
            // Without a top panel, a rounded strip in the item color gives the dialog its upper
            // corners.
            addSeparator(rootLayout, false)
        }

        val listView = ListView(activity, null, R.attr.context_menu_list_style)
        // items with a high order become buttons of the bottom panel
        val additionalItems = ArrayList<MenuItem>()
        for (menuItem in menuItems) {
            val menuItemOrder = menuItem.order
            // Example: BottomButtonsOrder is 262144 (1 shl 18), so items of order 5, 262144 and
            // 300000 give one list row and two bottom buttons.
            if (menuItemOrder >= BottomButtonsOrder) {
                additionalItems.add(menuItem)
            }
        }

        additionalMenuItemData = additionalItems
        // Shadow drawables are requested only for the edges that border a panel.
        val listShadow = createListShadow(topPanelView != null, !additionalMenuItemData.isEmpty())
        // With a shadow, the list sits in a weighted FrameLayout whose foreground draws the shadow
        // over the rows; without one, the list takes the weight itself. Either way, a height of 0
        // with weight 1 lets the list fill the space between the panels.
        if (listShadow != null) {
            val foreLayout = FrameLayout(activity!!)
            val w = LinearLayout.LayoutParams.MATCH_PARENT
            val h = 0
            val flParams = LinearLayout.LayoutParams(w, h)
            flParams.weight = 1f
            foreLayout.layoutParams = flParams
            foreLayout.foreground = listShadow
            listView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            foreLayout.addView(listView)
            rootLayout.addView(foreLayout)
        } else {
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0
            )
            params.weight = 1f
            listView.layoutParams = params
            rootLayout.addView(listView)
        }
        // Transparent, because each row draws its own pressed state through the ripple background
        // set in the adapter.
        listView.selector = ColorDrawable(Color.TRANSPARENT)
        listView.onItemClickListener = this
        listView.divider = ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_list_divider, activity!!)
        listView.dividerHeight =
            ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.context_menu_list_divider_height, activity!!)
        listView.setPadding(0, 0, 0, 0)
        // The bottom panel is added after the list so that it appears below it in the vertical
        // layout.
        if (!additionalMenuItemData.isEmpty()) {
            bottomPanelView = inflateBottomPanel(inflater!!, rootLayout.context, additionalMenuItemData)
            addStyledDivider(rootLayout, R.attr.context_menu_list_divider_bottom_style)
            rootLayout.addView(bottomPanelView)
        } else {
            addSeparator(rootLayout, true)
        }

        // Complement of the bottom split: only items below BottomButtonsOrder become list rows.
        val menuList = ArrayList<MenuItem>()
        for (menuItem in menuItems) {
            val menuItemOrder = menuItem.order
            if (menuItemOrder < BottomButtonsOrder) {
                menuList.add(menuItem)
            }
        }

        menuAdapter = MenuItemAdapter(menuList.toArrayList())
        listView.adapter = menuAdapter

        // Applies the current filter at once. Later changes arrive through the listener registered
        // in onActivityCreated.
        onColorFilterChanged(AbsMainActivity.colorFilter)

        // Places the window at the top-right with its own animation and offsets the content by
        // topMargin and rightMargin, 5dp each.
        if (anchoredTopRight) {
            val dialogWindow = dialog!!.window
            val wlp = dialogWindow!!.attributes
            wlp.gravity = Gravity.TOP or Gravity.RIGHT
            wlp.windowAnimations = R.style.DialogOptionsMenuAnimation
            dialog?.window?.attributes = wlp

            val topMarginPx = ResourcesHelper.dpToPx(topMargin)
            val margRightPx = ResourcesHelper.dpToPx(rightMargin)
            val lp = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.topMargin = topMarginPx
            lp.rightMargin = margRightPx
            rootLayout.layoutParams = lp
            // on API < 21 the margins are emulated by a padded wrapper
            if (Build.VERSION.SDK_INT < 21) {
                val rootWrapper = FrameLayout(activity!!)
                rootWrapper.setPadding(0, topMarginPx, margRightPx, 0)
                rootWrapper.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                rootWrapper.addView(rootLayout)
                return rootWrapper
            }
        }

        return rootLayout
    }

    /**
     * Returns a LayerDrawable with both shadows when both exist, otherwise the single non-null
     * one, or null when no panel is present or the theme gives no drawable.
     */
    private fun createListShadow(hasTopPanel: Boolean, hasBottomPanel: Boolean): Drawable? {
        var topShadow: Drawable? = null
        var bottomShadow: Drawable? = null

        if (hasTopPanel) {
            topShadow = ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_list_shadow_top, activity!!)
        }

        if (hasBottomPanel) {
            bottomShadow = ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_list_shadow_bottom, activity!!)
        }

        return when {
            topShadow != null && bottomShadow != null -> LayerDrawable(arrayOf(topShadow, bottomShadow))
            topShadow == null -> bottomShadow
            else -> topShadow
        }
    }

    fun setDismissListener(listener: BaseDialog.Callback) {
        dismissListener = listener
    }

    fun setMenuItemClickListener(onMenuItemClickListener: PopupMenu.OnMenuItemClickListener) {
        this.menuItemClickListener = onMenuItemClickListener
    }

    /**
     * Tints the top panel background only when topColored is set and the panel exists, and tints
     * the bottom button icons when imageColored is set. List row icons get their filter in
     * getView, so the adapter is refreshed to rebind them. A null filter clears the tint.
     */
    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        if (topColored && topPanelView != null) {
            val topBackground = topPanelView!!.background
            if (topBackground != null) {
                topBackground.colorFilter = colorFilter
            }
        }
        if (imageColored) {
            for (additionalMenuItem in additionalMenuItemData) {
                val menuItemIcon = additionalMenuItem.icon
                if (menuItemIcon != null) {
                    menuItemIcon.colorFilter = colorFilter
                }
            }

            if (menuAdapter != null) {
                // may be null before create content
                menuAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Adds a separatorHeight strip, 10dp, in the item color. With bottom false its top-left and
     * top-right corners are rounded, and with bottom true its bottom-right and bottom-left
     * corners, so the outline stays rounded where no panel is.
     */
    private fun addSeparator(rootLayout: ViewGroup, bottom: Boolean) {
        val separator = FrameLayout(activity!!)
        separator.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            separatorHeight
        )
        val d: Drawable
        if (bottom) {
            d = createRoundRectDrawable(itemColor, 0, 0, cornerRadius, cornerRadius)
        } else {
            d = createRoundRectDrawable(itemColor, cornerRadius, cornerRadius)
        }
        separator.background = d
        rootLayout.addView(separator)
    }

    /**
     * Adds a divider only when the theme resolves the attribute, and the wrapper takes its whole
     * look from that style as defStyleAttr; an unresolved attribute gives 0 and adds nothing.
     */
    private fun addStyledDivider(rootLayout: ViewGroup, dividerAttrId: Int) {
        if (ResourcesHelper.resolveAttrResourceId(dividerAttrId, activity!!) != 0) {
            val dividerWrapper = FrameLayout(activity!!, null, dividerAttrId)
            dividerWrapper.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            rootLayout.addView(dividerWrapper)
        }
    }

    /**
     * Fills the top panel from panelData: a placeholder from the item's attribute, a cover loaded
     * from an observable, and three text lines that setTextOrHide fills or hides.
     */
    private fun inflateTopPanel(inflater: LayoutInflater, rootLayout: ViewGroup): View {
        val topPanelView = inflater.inflate(R.layout.contextmenu_top_panel, rootLayout, false)
        val coverSize = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.context_menu_top_height,
            rootLayout.context)

        val imageCover = topPanelView.findViewById<SimpleDraweeView>(R.id.imageCover)
        val coverPlaceholderRes = ResourcesHelper.resolveAttrResourceId(panelData!!.placeholderAttr,
            rootLayout.context)
        if (coverPlaceholderRes != 0) {
            imageCover.hierarchy.setPlaceholderImage(coverPlaceholderRes, ScalingUtils.ScaleType.CENTER_INSIDE)
        }

        // The subscription is bound to ON_DESTROY, so a cover path emitted after the fragment is
        // destroyed is not delivered. The observable must be non-null.
        panelData!!.coverUrlObservable!!
            .io()
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe(CoverConsumer(imageCover, coverSize))

        val textFirstLine = topPanelView.findViewById<TextView>(R.id.textFirstLine)
        textFirstLine.setTextOrHide(panelData!!.query)
        val textSecondLine = topPanelView.findViewById<TextView>(R.id.textSecondLine)
        textSecondLine.setTextOrHide(panelData!!.subtitle)
        val textThirdLine = topPanelView.findViewById<TextView>(R.id.textThirdLine)
        textThirdLine.setTextOrHide(panelData!!.secondaryText)
        return topPanelView
    }

    /**
     * Builds an equal-weight row with one button per item, each bottomHeight tall, and a middle
     * divider when the theme supplies one.
     */
    private fun inflateBottomPanel(inflater: LayoutInflater, context: Context, items: List<MenuItem>): View {
        val bottomHeight = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.context_menu_bottom_height, context)
        val dividerDrawable = ResourcesHelper.getDrawableFromAttr(R.attr.context_menu_bottom_vertical_divider, context)
        val buttonsWrapper = LinearLayout(context)
        if (dividerDrawable != null) {
            buttonsWrapper.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            buttonsWrapper.dividerDrawable = dividerDrawable
        }
        val bottomButtonColor = ResourcesHelper.getColorValueFromAttr(R.attr.context_menu_bottom_color, context)
        val bottomButtonColorPressed = ResourcesHelper.getColorValueFromAttr(
            R.attr.context_menu_bottom_color_pressed,
            context
        )
        var buttonIndex = 0
        for (menuItem in items) {
            val button = inflater.inflate(R.layout.contextmenu_button, buttonsWrapper, false)
            val buttonParams = LinearLayout.LayoutParams(0, bottomHeight)
            buttonParams.weight = 1f
            button.layoutParams = buttonParams
            val buttonDrawable: Drawable
            // Only the outer buttons round their outer bottom corners: a single button rounds
            // both; with three buttons, index 0 rounds bottom-left, index 2 rounds bottom-right
            // and index 1 rounds none.
            if (items.size == 1) {
                buttonDrawable = createRippleDrawable(
                    bottomButtonColor, bottomButtonColorPressed,
                    0, 0, cornerRadius, cornerRadius
                )
            } else if (buttonIndex == 0) {
                buttonDrawable = createRippleDrawable(
                    bottomButtonColor, bottomButtonColorPressed,
                    0, 0, 0, cornerRadius
                )
            } else if (buttonIndex == items.size - 1) {
                buttonDrawable = createRippleDrawable(
                    bottomButtonColor, bottomButtonColorPressed,
                    0, 0, cornerRadius, 0
                )
            } else {
                buttonDrawable =
                        createRippleDrawable(bottomButtonColor, bottomButtonColorPressed, 0, 0, 0, 0)
            }
            button.background = buttonDrawable
            val tvButtonText = button.findViewById<TextView>(R.id.text)
            tvButtonText.text = menuItem.title
            val ivButtonIcon = button.findViewById<ImageView>(R.id.imageIcon)
            ivButtonIcon.setImageDrawable(menuItem.icon)
            // Buttons share performItemClick with list rows.
            button.setOnClickListener { performItemClick(menuItem) }
            buttonsWrapper.addView(button)
            buttonIndex++
        }
        return buttonsWrapper
    }

    /**
     * Binds list rows. The background is rebuilt on every bind, and the icon filter is read from
     * the activity's current colorFilter, so notifyDataSetChanged applies a new filter.
     */
    private inner class MenuItemAdapter(datas: ArrayList<MenuItem>) : AbsListDataAdapter<MenuItem>(activity!!, datas) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: inflateView(R.layout.contextmenu_item, parent)
            view.background = createRippleDrawable(itemColor, itemColorPressed, 0, 0, 0, 0)
            val item = getItemAt(position)
            val text = view.findViewById<TextView>(R.id.text)
            text.text = item.title
            val imageIcon = view.findViewById<ImageView>(R.id.imageIcon)
            if (imageColored) {
                imageIcon.setColorFilter(AbsMainActivity.colorFilter)
            }
            imageIcon.setImageDrawable(item.icon)
            return view
        }
    }

    companion object DialogFactory {
        private var separatorHeight = ResourcesHelper.dpToPx(10)
        private var topMargin = 5
        private var rightMargin = 5
        /**
         * Items whose order is at or above this value, 262144, become bottom buttons.
         */
        private val BottomButtonsOrder = 1 shl 18

        /**
         * On API 21 and up, returns a RippleDrawable that ripples pressedColor over the rounded
         * background, masked by a black shape with the same corners so the ripple stays inside
         * them. Older versions get a StateListDrawable that swaps in a pressedColor shape while
         * pressed. Radii run clockwise from top-left.
         */
        fun createRippleDrawable(
            backgroundColor: Int, pressedColor: Int, topLeftRadius: Int = 0, topRightRadius: Int = 0,
            bottomRightRadius: Int = 0,
            bottomLeftRadius: Int = 0
        ): Drawable {
            val background = createRoundRectDrawable(
                backgroundColor, topLeftRadius, topRightRadius, bottomRightRadius,
                bottomLeftRadius
            )
            val rippleBackground: Drawable
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rippleBackground = RippleDrawable(
                    ColorStateList.valueOf(pressedColor), background,
                    createRoundRectDrawable(
                        Color.BLACK, topLeftRadius, topRightRadius, bottomRightRadius,
                        bottomLeftRadius
                    )
                )
            } else {
                val states = StateListDrawable()
                states.addState(
                    intArrayOf(android.R.attr.state_pressed),
                    createRoundRectDrawable(
                        pressedColor, topLeftRadius, topRightRadius, bottomRightRadius,
                        bottomLeftRadius
                    )
                )
                // The empty state set matches any state, so it is added after the pressed state to
                // act as the fallback.
                states.addState(intArrayOf(), background)
                rippleBackground = states
            }
            return rippleBackground
        }

        /**
         * RoundRectShape takes an x and a y radius per corner, clockwise from top-left, so each
         * radius is repeated. Example: (color, 8, 8) rounds only the top corners by 8px.
         */
        fun createRoundRectDrawable(
            color: Int, topLeftRadius: Int = 0, topRightRadius: Int = 0, bottomRightRadius: Int = 0,
            bottomLeftRadius: Int = 0
        ): Drawable {
            val shapeDrawable = ShapeDrawable(
                RoundRectShape(
                    floatArrayOf(
                        topLeftRadius.toFloat(), topLeftRadius.toFloat(), topRightRadius.toFloat(), topRightRadius
                            .toFloat(), bottomRightRadius.toFloat(), bottomRightRadius.toFloat(), bottomLeftRadius.toFloat(),
                        bottomLeftRadius.toFloat()
                    ), null, null
                )
            )
            shapeDrawable.paint.color = color
            return shapeDrawable
        }

        /**
         * The cast requires c to be a FragmentActivity and throws otherwise.
         */
        fun newInstanceFromContext(c: Context, onMenuItemClickListener: PopupMenu.OnMenuItemClickListener, menu: Menu, data: Searchable? = null, topPanelAction: (() -> Unit)? = null, anchoredTopRight: Boolean = false): ContextMenuDialog {
            val fm = (c as FragmentActivity).supportFragmentManager
            return newInstance(fm, onMenuItemClickListener, menu, data, topPanelAction, anchoredTopRight)
        }

        /**
         * All state is set on the new fragment before show, because createContent reads it when
         * the view is built; the tag is the class's simple name.
         */
        fun newInstance(fm: FragmentManager, onMenuItemClickListener: PopupMenu.OnMenuItemClickListener, menu: Menu, data: Searchable? = null, topPanelAction: (() -> Unit)? = null, anchoredTopRight: Boolean = false): ContextMenuDialog {
            val dialogFragment = ContextMenuDialog()
            dialogFragment.setMenuItemClickListener(onMenuItemClickListener)
            dialogFragment.anchoredTopRight = anchoredTopRight
            dialogFragment.setMenu(menu)
            dialogFragment.setPanelData(data)
            dialogFragment.topPanelClickAction = topPanelAction
            dialogFragment.show(fm, ContextMenuDialog::class.java.getSimpleName())
            return dialogFragment
        }

        /**
         * Copies items into a new PopupMenu's menu, keeping group, id, order, title and icon. An
         * item is left out when it is visible and isActionHidden returns true, and the
         * itemAdditional item is always left out.
         */
        fun createInvisibleMenu(menu: Menu, context: Context): Menu {
            val popupMenu = PopupMenu(context, null)
            val visibleCopy = popupMenu.menu

            val size = menu.size()
            for (i in 0 until size) {
                val originalItem = menu.getItem(i)
                if (originalItem.isVisible && isActionHidden(originalItem) || originalItem.itemId ==
                    R.id.itemAdditional) {
                    continue
                }
                val copyItem = visibleCopy.add(
                    originalItem.groupId,
                    originalItem.itemId,
                    originalItem.order,
                    originalItem.title
                )
                copyItem.icon = originalItem.icon
            }

            return visibleCopy
        }

        @SuppressLint("RestrictedApi")
        private fun isActionHidden(item: MenuItem): Boolean {
            try {
                if (item is androidx.appcompat.view.menu.MenuItemImpl) {
                    return item.isActionButton
                }
                return true
            } catch (e: Exception) {
                return true
            }

        }

        /**
         * Returns -1, 0 or 1 as lhs is less than, equal to or greater than rhs; it uses no
         * subtraction, so large values cannot overflow.
         */
        fun compareInts(lhs: Int, rhs: Int): Int {
            return if (lhs < rhs)
                -1
            else if (lhs == rhs)
                0
            else
                1
        }
    }
}
