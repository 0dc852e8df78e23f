/*
 * Base activity that hosts a sliding side menu by handing all menu work to a SlidingActivityHelper
 * created in onCreate. Views passed to setContentView are registered with the helper as the
 * content above the menu, and setBehindContentView or setBehindLayout supply the menu beneath it.
 * findViewById searches the activity first and then the helper. Every member that touches mHelper
 * depends on onCreate having run, and onPostCreate applies a fallback theme before passing the
 * call on to the helper.
 */
package air.stellio.player.Activities

import air.stellio.player.R
import air.stellio.player.StyleableAttrs
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper

/**
 * Базовый класс для Activity, поддерживающих SlidingMenu.
 */
abstract class SlidingMenuActivity : ThemedActivity() {
    /**
     * lateinit, so any use before onCreate throws UninitializedPropertyAccessException.
     */
    private lateinit var mHelper: SlidingActivityHelper

    /**
     * The typed array is recycled before setTheme is called. The setTheme call resolves to
     * ThemedActivity.setTheme, which ignores the style it is given and applies
     * App.instance.themeId only when that id differs from the last one applied.
     */
    protected fun applyDefaultTheme() {
        val a = this.obtainStyledAttributes(StyleableAttrs.AppCompatTheme)
        val hasValue = a.hasValue(androidx.appcompat.R.styleable.AppCompatTheme_windowActionBar)
        a.recycle()

        if (!hasValue) {
            setTheme(R.style.Skin1_jfrost)
        }
    }

    val slidingMenu: SlidingMenu
        get() = mHelper.slidingMenu

    fun showMenu() {
        mHelper.showMenu()
    }

    fun showContent() {
        mHelper.showContent()
    }

    fun toggleMenu() {
        mHelper.toggle()
    }

    fun setSlidingEnabled2(slidingEnabled: Boolean) {
        mHelper.slidingMenu.isSlidingEnabled = slidingEnabled
    }

    /**
     * Searches the activity's own hierarchy first and only asks the helper on a miss. The cast to
     * T is unchecked, so a wrong type fails at the caller's use site.
     */
    override fun <T : View> findViewById(id: Int): T? {
        var v: View? = super.findViewById<View>(id)
        if (v == null) {
            v = mHelper.findViewById(id)
        }
        return v as T?
    }

    /**
     * Inflated with a null root, so the layout's root layout_* attributes are not applied, and the
     * MATCH_PARENT default params are used instead.
     */
    fun setBehindLayout(layoutId: Int) {
        val v = layoutInflater.inflate(layoutId, null)
        setBehindContentView(v)
    }

    /**
     * The helper must be created here, before any other member reads mHelper.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHelper = SlidingActivityHelper(this)
        mHelper.onCreate(savedInstanceState)
    }

    /**
     * The fallback theme is checked before super.onPostCreate runs, and only then is the helper
     * told about post-creation.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        applyDefaultTheme()
        super.onPostCreate(savedInstanceState)
        mHelper.onPostCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mHelper.onSaveInstanceState(outState)
    }

    /**
     * Passes through the two-argument overload with MATCH_PARENT in both dimensions, so the helper
     * still registers the view.
     */
    override fun setContentView(v: View) {
        this.setContentView(v, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun setContentView(v: View, params: ViewGroup.LayoutParams) {
        super.setContentView(v, params)
        // The helper is told about the view only after the activity has attached it.
        mHelper.registerAboveContentView(v, params)
    }

    @JvmOverloads
    fun setBehindContentView(v: View, params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) {
        mHelper.setBehindContentView(v, params)
    }
}
