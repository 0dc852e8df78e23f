/*
 * Asks the user to confirm deleting one cached track file, then deletes it and passes the change
 * on. newInstance packs the path, track, list position and plugin id into the arguments, and
 * onCreate unpacks them before onViewCreated reads the file's size and the track's names for the
 * subtitle. Pressing delete saves the checkbox as the "cache_no_ask" preference and deletes the
 * file. On success it drops the file's row from "alltracks", tells the plugin and the activity,
 * and shows a toast; either way the dialog closes.
 */
package air.stellio.player.Dialogs

import air.stellio.player.App
import air.stellio.player.Datas.NeoFile
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Fragments.AbsTracksFragment
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.ellipsize
import air.stellio.player.vk.api.model.VkAudio
import air.stellio.player.vk.plugin.VkState
import android.graphics.ColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import java.io.File

class DeleteCacheDialog : BaseColoredDialog(), View.OnClickListener {

    companion object {
        @Suppress("PropertyName")
        private var _PATH = "path"

        private var _PLUGINID = "pluginId"

        /**
         * The keys written here must match the ones onCreate reads back.
         */
        fun newInstance(
            path: String,
            audio: AbsAudio,
            index: Int,
            pluginId: String
        ): DeleteCacheDialog {
            val args = Bundle()
            args.putString(_PATH, path)
            args.putParcelable("track", audio)
            args.putInt("index_track", index)
            args.putString(_PLUGINID, pluginId)
            val dialog = DeleteCacheDialog()
            dialog.arguments = args
            return dialog
        }
    }

    override val fixedWidth: Int get() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    private lateinit var buttonDelete: View
    private lateinit var audio: AbsAudio
    private lateinit var file: File
    private lateinit var checkBox: CheckBox
    private lateinit var pluginId: String

    private var fromPlayback: Boolean = false
    private var trackIndex: Int = 0

    private var contentDrawable: Drawable? = null

    override val layoutResId: Int
        get() = R.layout.dialog_delete_cash

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        checkBox = view.findViewById(R.id.checkBox)
        val b = ResourcesHelper.getDrawableFromAttr(
            R.attr.dialog_checkbox_button,
            context!!
        )
        checkBox.buttonDrawable = b
        // Only a LayerDrawable is searched for a content layer; otherwise contentDrawable stays
        // null and is never tinted.
        if (b is LayerDrawable) {
            contentDrawable = b.findDrawableByLayerId(R.id.content)
        }

        buttonDelete = view.findViewById(R.id.buttonDelete)
        buttonDelete.setOnClickListener(this)

        val subTitle = view.findViewById<TextView>(R.id.textSubTitle)
        // Float division keeps the fraction, so 5,242,880 bytes gives 5.0, shown as "5.00 mb" in
        // the default locale's number format.
        val sizeMb = file.length() / (1024 * 1024f)
        val sizeStr = String.format("%.2f mb", sizeMb)
        // The resource string takes four arguments in order: artist, title, file name, size.
        // Html.fromHtml renders any markup in it, and each name is shortened to 250 characters
        // first.
        subTitle.text =
            Html.fromHtml(
                String.format(
                    getString(R.string.delete_cache_strings),
                    audio.artist.ellipsize(250), audio.title.ellipsize(250),
                    file.name, sizeStr
                )
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onCreate runs before onViewCreated, so file and audio are set by the time the subtitle
        // reads them. A missing argument throws here because of the non-null assertions.
        file = File(arguments!!.getString(_PATH)!!)
        fromPlayback = arguments!!.getBoolean("fromPlayback")
        trackIndex = arguments!!.getInt("index_track")
        pluginId = arguments!!.getString(_PLUGINID)!!
        audio = arguments!!.getParcelable<AbsAudio>("track")!!
    }

    override fun onClick(v: View) {
        val musicService = activity as MainActivity
        val sp = App.pref
        val sEdit = sp.edit()
        // The preference is saved before the delete is tried, so it is kept even when the delete
        // fails.
        sEdit.putBoolean("cache_no_ask", checkBox.isChecked).apply()
        if (NeoFile.newInstance(file).delete()) {
            val path = file.path
            // The database row is removed only while no media scan is running.
            if (!MediaScanner.isScanning)
                playlistDB.writableDatabase.delete("alltracks", "_data = ?", arrayOf(path))
            val plugin = App.pluginController.getPluginOrDefault(pluginId)
            // An owner id is passed only for a VkAudio; any other track sends null.
            plugin.onFileChanged(path, (audio as? VkAudio)?.ownerId, audio.duration)
            // A cached list shown loses the row, as it does when no dialog is asked.
            val shown = (musicService.refreshListener as? AbsTracksFragment<*, *>)?.adapter?.audioList
            // The row is removed at trackIndex, the same position later handed to onCacheDeleted.
            if ((shown?.state as? VkState)?.isCachedList == true) shown?.removeAt(trackIndex)
            musicService.onCacheDeleted(trackIndex, pluginId, fromPlayback)
            ToastManager.showShort(R.string.successfully)
        } else {
            ToastManager.showShort(R.string.error)
        }
        dismiss()
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)

        // The delete button's background is tinted only when rightButtonColored is set; the
        // checkbox's content layer is tinted either way.
        if (rightButtonColored) {
            val background = buttonDelete.background
            background.colorFilter = colorFilter
        }

        contentDrawable?.colorFilter = colorFilter
    }
}
