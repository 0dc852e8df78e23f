/*
 * Builds the widget settings screen in code as a scrolling column of two checkboxes and six
 * spinners. Each control is seeded from WidgetPrefData and written back through save. Spinner
 * positions index fixed tables (COLORS, BACKGROUNDS, TEXT_SIZES). Several choices write one value
 * to a group of keys; the text colour, for example, sets the title, artist and count colours
 * together. save commits the change, reloads the cached data, then redraws the widgets. It does
 * this by a broadcast when the playing service runs, or directly otherwise.
 */
package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Datas.WidgetPrefData
import air.stellio.player.Helpers.WidgetHelper
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Settings screen of one home-screen widget type, opened from the widget's right-hand area.
 * Every change is stored at once under the keys WidgetPrefData reads, and the placed widgets are
 * redrawn with it.
 */
abstract class WidgetPreferenceActivity : AppCompatActivity() {

    /**
     * Publicly readable but assigned only in onCreate, so it cannot be used before onCreate has
     * run.
     */
    lateinit var checkCover: CheckBox
        private set

    private lateinit var data: WidgetPrefData

    /** The widget's name, which is also the key prefix of its settings. */
    abstract fun getWidgetName(): String

    /** Runs once all setting views exist; a widget without some of them hides them here. */
    open fun onViewReady(view: View) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before any view, since every control takes its starting state from it.
        data = WidgetPrefData(App.pref, getWidgetName())
        // Opened by the launcher as the widget's configuration screen: the widget is placed.
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        // RESULT_OK is set at once, so leaving the screen with Back still confirms the placed
        // widget. A cancelled result would drop the new widget.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val padding = (16 * resources.displayMetrics.density).toInt()
        root.setPadding(padding, padding, padding, padding)

        checkCover = CheckBox(this)
        checkCover.setText(R.string.widget_show_cover)
        checkCover.isChecked = data.showCover
        // The listener is attached after isChecked is set, so the starting state triggers no save.
        checkCover.setOnCheckedChangeListener { _, checked -> save { putBoolean(data.key("showCover"), checked) } }
        root.addView(checkCover)

        val checkBold = CheckBox(this)
        checkBold.setText(R.string.widget_title_bold)
        checkBold.isChecked = data.titleBold
        checkBold.setOnCheckedChangeListener { _, checked -> save { putBoolean(data.key("titleBold"), checked) } }
        root.addView(checkBold)

        val colorNames = resources.getStringArray(R.array.widget_color_names)
        // indexOf gives -1 for a stored colour missing from the table; addChoice then leaves the
        // spinner on its first entry.
        addChoice(root, R.string.widget_buttons_color, colorNames, COLORS.indexOf(data.buttonsColor)) {
            // The buttons choice sets the icon colour as well.
            putInt(data.key("buttonsColor"), COLORS[it]).putInt(data.key("iconColor"), COLORS[it])
        }
        addChoice(root, R.string.widget_text_color, colorNames, COLORS.indexOf(data.titleColor)) {
            putInt(data.key("titleColor"), COLORS[it]).putInt(data.key("artistColor"), COLORS[it])
                    .putInt(data.key("countColor"), COLORS[it])
        }
        addChoice(root, R.string.widget_background, resources.getStringArray(R.array.widget_background_names),
                BACKGROUNDS.indexOf(data.backgroundColor)) { putInt(data.key("backgroundColor"), BACKGROUNDS[it]) }
        // Labels carry a sign for positive steps: -2 shows as "-2", 0 as "0", 2 as "+2".
        val sizes = TEXT_SIZES.map { if (it > 0) "+$it" else it.toString() }.toTypedArray()
        // The title size alone picks the shown entry, but a choice sets the title, artist and
        // count sizes together.
        addChoice(root, R.string.widget_text_size, sizes, TEXT_SIZES.indexOf(data.titleSize.toInt())) {
            putInt(data.key("titleSize"), TEXT_SIZES[it]).putInt(data.key("artistSize"), TEXT_SIZES[it])
                    .putInt(data.key("countSize"), TEXT_SIZES[it])
        }
        val infoTypes = resources.getStringArray(R.array.info_types)
        // Stores the position itself, the same info type numbering that
        // NotifPrefActivity.getInfoText reads.
        addChoice(root, R.string.notification_first_line, infoTypes, data.titleInfoType) { putInt(data.key("titleInfoType"), it) }
        addChoice(root, R.string.notification_second_line, infoTypes, data.artistInfoType) { putInt(data.key("artistInfoType"), it) }

        val scroll = ScrollView(this)
        scroll.addView(root)
        setContentView(scroll)
        // Called after the content is set, so a subclass can hide rows of the finished layout.
        onViewReady(root)
    }

    private fun addChoice(root: LinearLayout, titleRes: Int, names: Array<String>, selected: Int,
                          store: android.content.SharedPreferences.Editor.(Int) -> android.content.SharedPreferences.Editor) {
        root.addView(TextView(this).apply { setText(titleRes) })
        val spinner = Spinner(this)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, names)
        // Out-of-range indexes, such as -1 from indexOf, leave the default first entry. No
        // animation is passed, so the first selection is not animated.
        if (selected in names.indices) spinner.setSelection(selected, false)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The first call only reports the initial selection.
                if (spinner.tag == null) spinner.tag = true else save { store(position) }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        root.addView(spinner)
    }

    /**
     * Stores the change and redraws the widgets: a running service reloads this widget's settings
     * on the update broadcast, otherwise the widgets are drawn directly.
     */
    private fun save(block: android.content.SharedPreferences.Editor.() -> android.content.SharedPreferences.Editor) {
        // The change is written before data is reloaded and the widgets are told, so both see the
        // new value.
        App.pref.edit().block().commit()
        data.reload(App.pref)
        if (PlayingService.isRunning()) {
            // setPackage keeps the broadcast inside this app. The extra names which widget's
            // settings the service should reload.
            sendBroadcast(Intent("air.stellio.player.action.update_widget").setPackage(packageName)
                    .putExtra(EXTRA_WIDGET_NAME, getWidgetName()))
        } else {
            WidgetHelper.updateWidgetOnly(this)
        }
    }

    companion object {
        const val EXTRA_WIDGET_NAME = "widget_name"
        /**
         * The order of COLORS must match widget_color_names, because a spinner position indexes
         * both.
         */
        private val COLORS = listOf(Color.WHITE, Color.LTGRAY, Color.GRAY, Color.BLACK, Color.RED,
                Color.rgb(0xFF, 0x98, 0x00), Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE)
        /**
         * The order must match widget_background_names in the same way.
         */
        private val BACKGROUNDS = listOf(Color.TRANSPARENT, Color.argb(0x55, 0, 0, 0), Color.argb(0xAA, 0, 0, 0),
                Color.BLACK, Color.argb(0xAA, 0xFF, 0xFF, 0xFF), Color.WHITE)
        private val TEXT_SIZES = listOf(-2, -1, 0, 1, 2, 3, 4)
    }
}
