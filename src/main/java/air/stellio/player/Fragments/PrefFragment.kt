package air.stellio.player.Fragments

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.BaseOrientationActivity.OrientationHelper
import air.stellio.player.Activities.NotifPrefActivity
import air.stellio.player.Adapters.AbsAudiosAdapter
import air.stellio.player.App
import air.stellio.player.Dialogs.FoldersChooserDialog
import air.stellio.player.R
import air.stellio.player.Views.Compound.CompoundCheckboxPref
import air.stellio.player.Views.Compound.CompoundListPref
import air.stellio.player.Views.Compound.CompoundMainPref
import air.stellio.player.menu.PrefView
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.ColorFilter
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.view.ViewGroup

/**
 * The settings screen (inside PrefActivity): sections of Compound* rows declared in
 * fragment_preferences, each writing the preference the rest of the app reads, then one section
 * per plugin. The companion reads the preferences whose stored form needs translating.
 */
class PrefFragment : BaseFragment(), AbsMainActivity.ColorFilterListener {

    private lateinit var container: ViewGroup
    private val pluginViews = ArrayList<PrefView>()

    override val layoutId: Int
        get() = R.layout.fragment_preferences

    override fun initView(view: View, s: Bundle?) {
        container = view.findViewById(R.id.linearPrefs)
        for (prefView in App.pluginController.getPreferences(this)) {
            container.addView(prefView.inflate(container, s))
            pluginViews.add(prefView)
        }
        view.findViewById<View>(R.id.prefMusicFolders).setOnClickListener {
            showFoldersDialog(REQUEST_MUSIC_FOLDERS, "/", ArrayList(getMusicFolders()))
        }
        view.findViewById<View>(R.id.prefBeginningFolder).setOnClickListener {
            showFoldersDialog(REQUEST_BEGINNING_FOLDER, getBeginningFolder(App.pref), null)
        }
        view.findViewById<View>(R.id.prefNotification).setOnClickListener {
            startActivity(Intent(activity, NotifPrefActivity::class.java))
        }
        view.findViewById<CompoundListPref>(R.id.prefTopField).onClickListPref = { _, pos -> AbsAudiosAdapter.setTopField(pos) }
        view.findViewById<CompoundListPref>(R.id.prefBottomField).onClickListPref = { _, pos -> AbsAudiosAdapter.setBottomField(pos) }
        view.findViewById<CompoundListPref>(R.id.prefAdditionalField).onClickListPref = { _, pos -> AbsAudiosAdapter.setAdditionalField(pos) }
        view.findViewById<CompoundCheckboxPref>(R.id.prefAutoRotate).onClickCompoundPref = { _, _ ->
            OrientationHelper.applyOrientation(activity, allowChange = true)
        }
        // A chooser restored after recreation gets its result callback back.
        (parentFragmentManager.findFragmentByTag(FOLDERS_DIALOG) as FoldersChooserDialog?)?.selectionCallback = ::onFoldersSelected
    }

    private fun showFoldersDialog(code: Int, initPath: String, selected: ArrayList<String>?) {
        val dialog = FoldersChooserDialog.newInstance(code, initPath, false, selected)
        dialog.selectionCallback = ::onFoldersSelected
        dialog.show(parentFragmentManager, FOLDERS_DIALOG)
    }

    private fun onFoldersSelected(folders: Set<String>, code: Int) {
        when (code) {
            REQUEST_MUSIC_FOLDERS -> App.pref.edit().putStringSet(KEY_MUSIC_FOLDERS, HashSet(folders)).apply()
            REQUEST_BEGINNING_FOLDER -> folders.firstOrNull()?.let {
                App.pref.edit().putString(KEY_BEGINNING_FOLDER, it).apply()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        absMainActivity?.addColorFilterListener(this)
        onColorFilterChanged(AbsMainActivity.colorFilter)
    }

    override fun onDestroyView() {
        absMainActivity?.removeColorFilterListener(this)
        pluginViews.forEach { it.onDestroyView() }
        pluginViews.clear()
        super.onDestroyView()
    }

    override fun onColorFilterChanged(filter: ColorFilter?) {
        for (i in 0 until container.childCount) {
            (container.getChildAt(i) as? CompoundMainPref)?.setColorFilter(filter)
        }
    }

    companion object {
        private const val FOLDERS_DIALOG = "FoldersChooserDialog"
        private const val REQUEST_MUSIC_FOLDERS = 371
        private const val REQUEST_BEGINNING_FOLDER = 372
        const val KEY_MUSIC_FOLDERS = "music_folders"
        const val KEY_BEGINNING_FOLDER = "beginningfolder"

        /**
         * The interface language code: the chosen entry of the "language" list, or the system's
         * language for its first entry.
         */
        fun getLanguage(): String {
            val codes = App.instance.resources.getStringArray(R.array.pref_language_codes)
            val code = codes.getOrNull(App.pref.getInt("language_pos", 0)) ?: ""
            return if (code.isEmpty()) Resources.getSystem().configuration.locale.language else code
        }

        /** Folder the folder browser opens at; the device storage when none was chosen. */
        fun getBeginningFolder(prefs: SharedPreferences): String =
                prefs.getString(KEY_BEGINNING_FOLDER, null) ?: Environment.getExternalStorageDirectory().absolutePath

        /** Folders the library scan reads; "/" alone means all storage. */
        fun getMusicFolders(): List<String> =
                App.pref.getStringSet(KEY_MUSIC_FOLDERS, null)?.toList()?.takeIf { it.isNotEmpty() } ?: listOf("/")

        /** Charset of tags without a declared one; null (the first, "auto" entry) leaves them as read. */
        fun getEncoding(prefs: SharedPreferences): String? = listCharset(prefs, "encoding")

        /** Charset of .cue files; null for the "auto" entry. */
        fun getCueEncoding(prefs: SharedPreferences): String? = listCharset(prefs, "cue_encoding")

        private fun listCharset(prefs: SharedPreferences, key: String): String? =
                if (prefs.getInt("${key}_pos", 0) == 0) null else prefs.getString(key, null)
    }
}
