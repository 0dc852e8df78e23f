package air.stellio.player.Activities

import air.stellio.player.R
import air.stellio.player.StyleableAttrs
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import com.jeremyfeinstein.slidingmenu.lib.e.a_2

/**
 * Базовый класс для Activity, поддерживающих SlidingMenu.
 */
abstract class SlidingMenuActivity : ThemedActivity() {
    private lateinit var mHelper: a_2

    private fun applyDefaultTheme() {
        val a = this.obtainStyledAttributes(StyleableAttrs.AppCompatTheme)
        val hasValue = a.hasValue(115)
        a.recycle()

        if (!hasValue) {
            setTheme(R.style.Skin1_jfrost)
        }
    }

    val slidingMenu: SlidingMenu
        get() = mHelper.a()

    fun showMenu() {
        mHelper.b()
    }

    fun showContent() {
        mHelper.c()
    }

    fun toggleMenu() {
        mHelper.d()
    }

    fun setSlidingEnabled2(slidingEnabled: Boolean) {
        mHelper.a().a(slidingEnabled)
    }

    override fun <T : View> findViewById(id: Int): T? {
        var v: View? = super.findViewById<View>(id)
        if (v == null) {
            v = mHelper.a(id)
        }
        return v as T?
    }

    fun setBehindLayout(layoutId: Int) {
        val v = layoutInflater.inflate(layoutId, null)
        setBehindContentView(v)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHelper = a_2(this)
        mHelper.a(savedInstanceState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        applyDefaultTheme()
        super.onPostCreate(savedInstanceState)
        mHelper.b(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mHelper.c(outState)
    }

    override fun setContentView(v: View) {
        this.setContentView(v, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun setContentView(v: View, params: ViewGroup.LayoutParams) {
        super.setContentView(v, params)
        mHelper.a(v, params)
    }

    @JvmOverloads
    fun setBehindContentView(v: View, params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)) {
        mHelper.b(v, params)
    }
}
