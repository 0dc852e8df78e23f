/*
 * Builds the notification settings screen in code as a vertical list of two labelled spinners,
 * each bound to one int preference. A selection is stored as its position in the info_types array,
 * and getInfoText reads that number as a TYPE_ constant. The array's order must therefore match
 * the constants' values. The companion's getInfoText is also what turns a stored type into text
 * for a given track.
 */
package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.R
import air.stellio.player.Utils.MediaUtils
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Notification settings: what the two text lines of the playback notification show. The choices
 * are the info types of getInfoText, which the home-screen widgets use as well.
 */
class NotifPrefActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.notification_settings)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // Converts 16 dp to pixels: at density 2.0 the padding is 32 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        root.setPadding(padding, padding, padding, padding)
        addTypeRow(root, R.string.notification_first_line, KEY_FIRST_LINE, TYPE_TITLE)
        addTypeRow(root, R.string.notification_second_line, KEY_SECOND_LINE, TYPE_ARTIST)
        setContentView(root)
    }

    private fun addTypeRow(root: LinearLayout, titleRes: Int, key: String, defaultType: Int) {
        root.addView(TextView(this).apply { setText(titleRes) })
        val spinner = Spinner(this)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                resources.getStringArray(R.array.info_types))
        // With nothing stored, the first line shows the title and the second the artist.
        spinner.setSelection(App.pref.getInt(key, defaultType))
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner also reports its initial selection after layout, which just stores
                // the index already shown.
                App.pref.edit().putInt(key, position).apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        root.addView(spinner)
    }

    companion object {
        const val KEY_FIRST_LINE = "notif_first_line_type"
        const val KEY_SECOND_LINE = "notif_second_line_type"

        const val TYPE_TITLE = 0
        const val TYPE_ARTIST = 1
        const val TYPE_ALBUM = 2
        const val TYPE_GENRE = 3
        const val TYPE_YEAR = 4
        const val TYPE_COMPOSER = 5
        const val TYPE_DURATION = 6
        const val TYPE_BITRATE = 7
        const val TYPE_FILE_NAME = 8
        const val TYPE_TRACK_NUMBER = 9
        const val TYPE_NOTHING = 10
        const val TYPE_POSITION = 11

        /**
         * The text of one info type for the playing track; position is 0-based, so position 0
         * of 12 gives "1/12".
         */
        fun getInfoText(type: Int, audio: AbsAudio, count: Int, position: Int): String = when (type) {
            TYPE_TITLE -> audio.title
            TYPE_ARTIST -> audio.artist ?: ""
            TYPE_ALBUM -> audio.album ?: ""
            TYPE_GENRE -> audio.genre ?: ""
            // The year is known only for LocalAudio; any other audio, or a year of 0, gives an
            // empty string.
            TYPE_YEAR -> ((audio as? LocalAudio)?.albumYear ?: 0).let { if (it > 0) it.toString() else "" }
            TYPE_COMPOSER -> audio.composer ?: ""
            TYPE_DURATION -> MediaUtils.formatSeconds(audio.length)
            TYPE_BITRATE -> if (audio.bitrate > 0) "${audio.bitrate} kbps" else ""
            TYPE_FILE_NAME -> audio.fileName ?: ""
            TYPE_TRACK_NUMBER -> if (audio.trackNumber > 0) audio.trackNumber.toString() else ""
            // Turns the 0-based position into a 1-based counter: position 4 of count 10 gives
            // "5/10".
            TYPE_POSITION -> "${position + 1}/$count"
            else -> ""
        }
    }
}
