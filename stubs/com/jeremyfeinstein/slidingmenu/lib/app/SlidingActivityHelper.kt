/*
 * Stand-in for SlidingMenu's SlidingActivityHelper (jfeinstein10), because the library is not
 * served by any package registry. It gives an activity a SlidingMenu: after onCreate the activity
 * registers its content and menu views, and onPostCreate puts the menu in place of the content
 * view inside android.R.id.content, with the content sliding above the menu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu

class SlidingActivityHelper(private val activity: Activity) {
    private var menu: SlidingMenu? = null
    private var viewAbove: View? = null
    private var viewBehind: View? = null

    val slidingMenu: SlidingMenu
        get() = menu ?: throw IllegalStateException("onCreate has not been called")

    fun onCreate(savedInstanceState: Bundle?) {
        menu = SlidingMenu(activity)
    }

    fun onPostCreate(savedInstanceState: Bundle?) {
        val above = viewAbove
        val behind = viewBehind
        check(above != null && behind != null) {
            "Both setBehindContentView must be called in onCreate in addition to setContentView."
        }
        val menu = slidingMenu
        val parent = above.parent as? ViewGroup
        if (parent != null && parent !== menu) {
            val index = parent.indexOfChild(above)
            val params = above.layoutParams
            parent.removeView(above)
            parent.addView(menu, index, params)
        }
        menu.setContent(above)
        if (savedInstanceState?.getBoolean(STATE_OPEN) == true) menu.showMenu(false) else menu.showContent(false)
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_OPEN, menu?.isMenuShowing() == true)
    }

    fun findViewById(id: Int): View? = menu?.findViewById(id)

    fun registerAboveContentView(view: View, params: ViewGroup.LayoutParams) {
        viewAbove = view
    }

    fun setBehindContentView(view: View, params: ViewGroup.LayoutParams) {
        viewBehind = view
        slidingMenu.setMenu(view)
    }

    fun showMenu() = slidingMenu.showMenu(true)

    fun showContent() = slidingMenu.showContent(true)

    fun toggle() = slidingMenu.toggle(true)

    private companion object {
        const val STATE_OPEN = "SlidingActivityHelper.open"
    }
}
