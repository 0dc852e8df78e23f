/*
 * Builds and drives one plugin's side-menu panel: a subclass supplies the root view and its own
 * entries, and buildView wraps that root in a ScrollView and appends fixed settings, store and
 * equalizer entries below it. The menuItems list is shared state, used by selection, recoloring
 * and click wiring, so those calls only cover items registered before they run. buildView must run
 * first, because the lateinit views are assigned there and later calls read them. Coloring follows
 * three MenuFragment flags, itemsColored, iconsUnselectedColored and itemsBackgroundColored, which
 * selectMenuItem and applyColorFilter both check.
 */
package air.stellio.player.menu

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Fragments.MenuFragment
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.resetColorFilter
import air.stellio.player.Views.Compound.CompoundMenuItem

import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

@Suppress("LeakingThis")
abstract class MenuPanel(
        protected val menuFragment: MenuFragment,
        private val absPlugin: AbsPlugin<*>
) {
    abstract fun attachTo(menuPanelsContainer: ViewGroup)
    abstract fun getSelectedIndex(): Int
    abstract fun onItemSelected(index: Int)
    abstract fun getPanel(index: Int): FragmentItem
    abstract fun getMenuId(): Int
    abstract fun applyItemColor(itemId: Int, color: ColorFilter)
    abstract fun setMenuEnabled(enabled: Boolean)
    open fun onMenuShown() {}
    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    /**
     * Top row of the fixed block; it takes the vertical padding from setSpacePadding and holds the
     * trial view.
     */
    private lateinit var space: LinearLayout
    protected val plugin get() = absPlugin
    private lateinit var compoundSettings: CompoundMenuItem
    private lateinit var compoundEqualizer: CompoundMenuItem
    private lateinit var compoundStore: CompoundMenuItem
    /**
     * Found inside the store layout; assigned in buildView, so reading it earlier throws.
     */
    lateinit var itemShopDot: View
        private set
    /**
     * Items added through addMenuItemById during initViews come before the three fixed entries,
     * which buildView appends afterwards.
     */
    val menuItems = mutableListOf<CompoundMenuItem>()
    private var trialView: View? = null

    val pluginName: String
        get() = absPlugin.title
    private lateinit var  additionalMenuItems: LinearLayout
    var scrollView: ViewGroup? = null
        private set
    var rootView: ViewGroup? = null
        private set
    /**
     * Cached by applyEdgeGlowColor after a reflective lookup succeeds, so later calls skip
     * reflection.
     */
    private var edgeGlowTopEdge: Drawable? = null
    private var edgeGlowTop: Drawable? = null
    private var edgeGlowBottomEdge: Drawable? = null
    private var edgeGlowBottom: Drawable? = null

    abstract fun initViews()

    fun buildView(resolvedView: View, context: Context): ViewGroup {
        rootView = resolvedView as ViewGroup
        // rootView is set before this call so that subclass code can look up views in it, and the
        // fixed block is appended only after it.
        initViews()

        additionalMenuItems = LinearLayout(context).apply {
            clipChildren = false
            clipToPadding = false
            layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                // Leaves 18dp of space under the fixed entries.
                bottomMargin = ResourcesHelper.dpToPx(18)
            }
            orientation = LinearLayout.VERTICAL

        }

        rootView!!.addView(additionalMenuItems)

        space = LinearLayout(context).apply {
            clipChildren = false
            clipToPadding = false
            layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP
        }

        val settingsRes = ResourcesHelper.resolveAttrResourceId(R.attr.menu_item_settings_layout, context)

        // Inflated with attachToRoot false so the parent's layout params apply; the view is added
        // later in a fixed order.
        compoundSettings = LayoutInflater.from(context)
                .inflate(settingsRes, additionalMenuItems, false) as CompoundMenuItem

        val equalizerRes = ResourcesHelper.resolveAttrResourceId(R.attr.menu_item_equalizer_layout, context)

        compoundEqualizer = LayoutInflater.from(context)
                .inflate(equalizerRes, additionalMenuItems, false) as CompoundMenuItem

        val shopView = LayoutInflater.from(context)
                .inflate(R.layout.item_menu_store, additionalMenuItems, false) as ViewGroup
        // The store entry is an inner view of shopView: shopView goes into the layout, while
        // compoundStore is what gets selected, colored and clicked.
        compoundStore = shopView.findViewById(R.id.itemShopMenu)
        itemShopDot = shopView.findViewById<View>(R.id.itemShopDot)

        // Visual order is space, settings, store, equalizer, which differs from the order in
        // menuItems.
        additionalMenuItems.addView(space)
        additionalMenuItems.addView(compoundSettings)
        additionalMenuItems.addView(shopView)
        additionalMenuItems.addView(compoundEqualizer)

        menuItems.add(compoundSettings)
        menuItems.add(compoundEqualizer)
        menuItems.add(compoundStore)

        // The ScrollView, not rootView, is the returned view; isFillViewport stretches the content
        // to at least the viewport height.
        scrollView = ScrollView(context).apply {
            isFillViewport = true
            addView(resolvedView)
            isVerticalScrollBarEnabled = false
        }

        return scrollView!!
    }

    /**
     * Returns null before buildView; the three fixed entries resolve through their fields, and any
     * other id is looked up as a view id under rootView.
     */
    fun findMenuItem(id: Int): CompoundMenuItem? {
        if (rootView == null) {
            return null
        }
        return when (id) {
            R.id.menuSettings -> compoundSettings
            R.id.menuEqualizer -> compoundEqualizer
            R.id.menuStore -> compoundStore
            else -> rootView?.findViewById(id)
        }
    }

    /**
     * Clears selection on every registered item, then marks only the one found for id; an unknown
     * id leaves nothing selected.
     */
    fun selectMenuItem(id: Int) {
        for (menuItem in menuItems) {
            menuItem.isSelected = false
        }
        val selectedItem = findMenuItem(id)
        selectedItem?.isSelected = true

        // Clears every item's icon and title color, then lets the fragment highlight just the
        // selected one.
        if (menuFragment.itemsColored) {
            for (menuItem in menuItems) {
                menuItem.setImageItemColor(null)
                menuItem.setTitleItemColor(null)
            }
            menuFragment.highlightItemColor(selectedItem)
        }

        if (menuFragment.iconsUnselectedColored) {
            if (menuFragment.itemsBackgroundColored) {
                for (menuItem in menuItems) {
                    // Backgrounds are reset first so only the selected item keeps the active
                    // filter.
                    menuItem.background.resetColorFilter()
                }
                selectedItem?.background?.colorFilter = AbsMainActivity.colorFilter
            }

            // The fixed settings, equalizer and store entries are never tinted here
            val selectableItems = mutableListOf<CompoundMenuItem>()
            for (menuItem in menuItems) {
                if (menuItem != compoundEqualizer && menuItem != compoundSettings && menuItem != compoundStore) {
                    selectableItems.add(menuItem)
                }
            }
            for (menuItem in selectableItems) {
                menuItem.setImageItemColor(AbsMainActivity.colorFilter)
            }
            // The selected icon is left untinted while the other selectable icons carry the
            // filter, and the highlight is applied again afterwards.
            selectedItem?.setImageItemColor(null)
            if (menuFragment.itemsColored) {
                menuFragment.highlightItemColor(selectedItem)
            }
        }
    }

    fun setSpacePadding(padding: Int) {
        space.setPadding(0, padding, 0, padding)
    }

    /**
     * Repaints for a new color. Example: with iconsUnselectedColored and itemsBackgroundColored
     * both set, only the selected item's background gets color, and unselected non-fixed icons get
     * color while the selected icon gets null.
     */
    fun applyColorFilter(itemId: Int?, color: ColorFilter?) {
        scrollView?.let {
            applyEdgeGlowColor(color)
        }

        if (menuFragment.itemsBackgroundColored) {
            for (menuItem in menuItems) {
                // When unselected icons are colored, only the selected background is tinted;
                // otherwise every background is.
                if (!menuFragment.iconsUnselectedColored || menuItem.isSelected) {
                    menuItem.background.colorFilter = color
                }
            }
        }

        if (menuFragment.iconsUnselectedColored) {
            val selectableItems = mutableListOf<CompoundMenuItem>()
            for (menuItem in menuItems) {
                if (menuItem != compoundEqualizer && menuItem != compoundSettings && menuItem != compoundStore) {
                    selectableItems.add(menuItem)
                }
            }
            for (menuItem in selectableItems) {
                menuItem.setImageItemColor(if (menuItem.isSelected) null else color)
            }
        }

        // Runs last so the fragment's highlight on the selected item wins over the icon tint set
        // above.
        if (menuFragment.itemsColored) {
            for (menuItem in menuItems) {
                if (menuItem.isSelected) {
                    menuFragment.highlightItemColor(menuItem)
                } else {
                    menuItem.setImageItemColor(null)
                    menuItem.setTitleItemColor(null)
                }
            }
        }
    }

    /**
     * Does nothing from Lollipop on; below that, reaches ScrollView's private edge-glow objects
     * through reflection and tints their edge and glow drawables.
     */
    fun applyEdgeGlowColor(color: ColorFilter?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return
        }

        // The bottom glow drawable is the last one cached, so once it exists the four cached
        // drawables are recolored directly.
        if (edgeGlowBottom != null) {
            edgeGlowTopEdge!!.colorFilter = color
            edgeGlowTop!!.colorFilter = color
            edgeGlowBottomEdge!!.colorFilter = color
            edgeGlowBottom!!.colorFilter = color
            return
        }

        // Any exception from the reflective lookup is swallowed, and drawables that were never
        // resolved stay null, so the next call tries again.
        try {
            val scrollClass = scrollView!!.javaClass
            var field = scrollClass.getDeclaredField("mEdgeGlowTop")
            field.isAccessible = true
            val topGlow = field.get(scrollView)
            if (topGlow != null) {
                val glowClass = topGlow.javaClass
                field = glowClass.getDeclaredField("mEdge")
                field.isAccessible = true
                edgeGlowTopEdge = field.get(topGlow) as Drawable
                edgeGlowTopEdge!!.colorFilter = color

                field = glowClass.getDeclaredField("mGlow")
                field.isAccessible = true
                edgeGlowTop = field.get(topGlow) as Drawable
                edgeGlowTop!!.colorFilter = color
            }

            field = scrollClass.getDeclaredField("mEdgeGlowBottom")
            field.isAccessible = true
            val edgeGlowBottom = field.get(scrollView)
            if (edgeGlowBottom != null) {
                val bottomGlowClass = topGlow!!.javaClass
                field = bottomGlowClass.getDeclaredField("mEdge")
                field.isAccessible = true
                this.edgeGlowBottomEdge = field.get(edgeGlowBottom) as Drawable
                this.edgeGlowBottomEdge!!.colorFilter = color

                field = bottomGlowClass.getDeclaredField("mGlow")
                field.isAccessible = true
                this.edgeGlowBottom = field.get(edgeGlowBottom) as Drawable
                this.edgeGlowBottom!!.colorFilter = color
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * Only items already in menuItems get a listener; items added later are not wired.
     */
    fun setOnItemClickListener(onClickListener: (View, Int) -> Unit) {
        for (menuItem in menuItems) {
            menuItem.setOnClickListener { v ->
                onClickListener(v, computeMenuId(v))
            }
        }
    }

    /**
     * Maps the fixed entries to the same ids findMenuItem accepts, and other views to their own
     * view id.
     */
    private fun computeMenuId(v: View) = when (v) {
        compoundEqualizer -> R.id.menuEqualizer
        compoundSettings -> R.id.menuSettings
        compoundStore -> R.id.menuStore
        else -> v.id
    }

    /**
     * Ignored before buildView, since additionalMenuItems is not yet assigned.
     */
    fun setAdditionalVisible(visible: Boolean) {
        if (rootView != null) {
            additionalMenuItems.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    /**
     * Requires buildView to have set rootView; an id with no matching view is not caught here.
     */
    protected fun addMenuItemById(id: Int) {
        this.menuItems.add(rootView!!.findViewById(id))
    }

    /**
     * Claims a state for this panel when its queue was modified, when it equals PlayingService's
     * current state, or when it equals the state the plugin controller creates for its plugin id;
     * otherwise returns null.
     */
    open fun getStateMenuId(state: AbsState<*>): Int? {
        if (state.isQueueModified ||
                state == PlayingService.state ||
                state == App.pluginController.createState(state.pluginId)) {
            return getMenuId()
        }

        return null
    }

    fun addTrialView(context: Context) {
        // rootView is passed only to resolve layout params; the view is attached to space below.
        trialView = LayoutInflater.from(context).inflate(R.layout.menu_trial, rootView, false)
        menuFragment.setupTrialView(this.trialView!!)
        space.addView(trialView)
    }

    fun removeTrialView() {
        space.removeView(trialView)
        trialView = null
    }

    companion object Defaults
}
