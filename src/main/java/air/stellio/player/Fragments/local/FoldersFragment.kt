/*
 * Provides a folder browser over the local track database. Each load builds child folders plus the
 * tracks directly in the current path, and the adapter shows the folders first. List positions
 * below the folder count are folders, and later positions are shifted down before reaching the
 * inherited track handling. All navigation goes through openFolder, which writes state.path,
 * reloads and refreshes the star. navDepth and the saved scroll-position list move together so
 * returning to a parent can restore its scroll. The star toggles the "beginningfolder" preference,
 * which also stops upward navigation.
 */
package air.stellio.player.Fragments.local

import air.stellio.player.AbsMainActivity
import air.stellio.player.Adapters.FolderAdapter
import air.stellio.player.App
import air.stellio.player.Datas.AudioSource
import air.stellio.player.Datas.AudiosWithFiles
import air.stellio.player.Datas.local.LocalDataItem
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Dialogs.FoldersChooserDialog
import air.stellio.player.Fragments.PrefFragment
import air.stellio.player.Helpers.ActivityResultHandler
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.actioncontroller.SingleActionFolderController
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.R
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.menu.LocalSection
import android.app.Activity
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import io.reactivex.Observable
import java.io.File

class FoldersFragment : AbsTracksLocalFragment<FolderAdapter>(), View.OnClickListener {
    private var smallFolderIcon: Int = 0
    private var smallPhoneIcon: Int = 0
    /**
     * Set when a child folder is opened so that the next setDataWithHeader scrolls to the top
     * instead of restoring a saved position.
     */
    private var skipNextScroll = false

    /**
     * Read once from preferences when the fragment is built. It is narrowed to a parent path
     * during upward navigation and compared against in onBackPressed.
     */
    private var beginningFolder: String = App.pref.getString("beginningfolder", "")!!
    private lateinit var textCurrentDir: TextView
    private lateinit var starImage: ImageView
    private var coloredStartImage = false
    /**
     * Created in initView and handed to the adapter, so initView must run before createAdapter. It
     * is cleared on partial refreshes and when the view is destroyed.
     */
    private lateinit var mapCount: MutableMap<String, String>
    private val keepHeader: Boolean = false
    /**
     * fromCallable defers the database work in folderData2 until subscription, so every reload
     * reads the current state.path.
     */
    override fun createSource(): Observable<AudioSource<*>> = Observable.fromCallable { folderData2 }

    /**
     * Number of folder levels entered by tapping, kept equal to the saved scroll stack size after
     * recreation. Upward navigation decrements it but never below zero.
     */
    private var navDepth = 0

    private val folderData2: AudiosWithFiles
        get() {
            // Normalizes the path first: an empty path or the root maps to the root path.
            // Otherwise the database folder's path is used when the lookup returns a named folder,
            // and the raw path is kept when it does not.
            val root = playlistDB.getRootFolder()

            var path = state.path!!
            if (path == root.path || path.isEmpty()) {
                path = root.path
            } else {
                val folder = playlistDB.findFolder(path)
                if (folder.name.isNotEmpty()) {
                    path = folder.path
                }
            }

            val folders = playlistDB.getChildFolders(path, false)
            val tracks = queryTracksByPath(path, "")
            // Written back before clone() so the LocalAudios snapshot and later star and title
            // updates see the normalized path.
            state.path = path
            return AudiosWithFiles(LocalAudios(state.clone(), tracks), folders)
        }

    private fun updateStarImage() {
        // The star is active only when the stored beginning folder equals the current path
        // exactly.
        if (App.pref.getString("beginningfolder", "") == state.path) {
            starImage.apply {
                setImageResource(
                    ResourcesHelper.resolveAttrResourceId(
                        R.attr.list_folder_indicator_star_image_active,
                        requireContext()
                    )
                )
                isActivated = true
            }
        } else {
            starImage.apply {
                setImageResource(
                    ResourcesHelper.resolveAttrResourceId(
                        R.attr.list_folder_indicator_star_image,
                        requireContext()
                    )
                )
                isActivated = false
            }
        }

        // Called after isActivated is set because updateStarFilter reads it to choose the filter.
        updateStarFilter(AbsMainActivity.colorFilter)
    }

    /**
     * Folders fill the first entries.size list positions, and tracks follow them.
     */
    private fun isFolderPosition(position: Int): Boolean {
        return position < adapter!!.entries.size
    }

    /**
     * Despite its name, this moves up one folder. The parent comes from the database folder, or
     * from FileUtils.getParentPath when the lookup has no path. It does nothing at the root, at
     * the preference beginning folder, or when there is no parent.
     */
    fun checkActionBarShadowVisibilityOnScroll() {
        val currentFolder = playlistDB.findFolder(state.path!!)
        var currentPath = currentFolder.path
        val parentPath: String?
        if (currentPath.isEmpty()) {
            currentPath = state.path!!
            parentPath = FileUtils.getParentPath(currentPath)
        } else {
            parentPath = currentFolder.parentPath
        }

        // This is a substring test. For example, with beginningFolder "/storage/emulated/0/Music"
        // and parent "/storage/emulated/0", beginningFolder becomes the parent, so back presses
        // can climb past it.
        if (parentPath != null && beginningFolder.contains(parentPath)) {
            beginningFolder = parentPath
        }

        if (parentPath != null &&
            currentPath != playlistDB.getRootFolder().path &&
            currentPath != PrefFragment.getBeginningFolder(App.pref)
        ) {
            if (navDepth > 0) navDepth--
            openFolder(parentPath)
        }
    }

    /**
     * Only drops the cached per-folder counts held in mapCount.
     */
    fun getCurrentData() {
        mapCount.clear()
    }

    fun getHeaderHolder() {
        getCurrentData()
        // Reopens the same folder after clearing the counts so that they are recomputed.
        openFolder(state.path)
    }

    fun openFolder(name: String?) {
        state.path = name
        loadData()
        updateStarImage()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        getCurrentData()
        adapter?.onStateChanged()
    }

    /**
     * Back is consumed when a search closes or action mode is active. Otherwise it navigates up
     * unless the resolved path is the beginning folder or the root, and it returns false there so
     * the activity handles back.
     */
    override fun onBackPressed(): Boolean {
        if (closeSearchIfNeeded()) {
            return true
        }
        if (actionController.isActionModeActive) {
            return true
        }

        val currentFolder = playlistDB.findFolder(state.path!!)
        val path = if (currentFolder.path.isEmpty()) state.path!! else currentFolder.path
        return if (path != beginningFolder && path != playlistDB.getRootFolder().path) {
            checkActionBarShadowVisibilityOnScroll()
            true
        } else {
            false
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            starImage.id -> {
                val current = App.pref.getString("beginningfolder", "") == state.path
                // Pressing the star on the current beginning folder resets the preference to the
                // root. Pressing it on the root when the root is already the beginning folder
                // changes nothing, but the icon is still refreshed.
                if (current && state.path != playlistDB.getRootFolder().path) {
                    App.pref
                        .edit()
                        .putString("beginningfolder", playlistDB.getRootFolder().path)
                        .apply()

                    // The current folder was the beginning one, reset it to the root
                    ToastManager.showShortMessage(ResourcesHelper.getString(R.string.beginning_folder_msg_reset))
                } else if (!current) {
                    // In another folder, show a "set" message
                    App.pref.edit().putString("beginningfolder", state.path).apply()
                    ToastManager.showShortMessage(ResourcesHelper.getString(R.string.beginning_folder_msg_set))
                }

                updateStarImage()
            }
            textCurrentDir.id -> {
                // Ignore if in ActionMode
                if (actionController.isActionModeActive != true) {
                    checkActionBarShadowVisibilityOnScroll() // Go to parent folder
                }
            }
        }
    }

    /**
     * A folder tap navigates into the folder. Otherwise the position is converted to a track
     * index: with 3 folders, position 5 reaches super as track 2.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (adapter!!.entries.size > position) {
            if (actionController.isActionModeActive) return

            // Remove previous settings
            if (state.scrollPositionList.size > navDepth) {
                removeLastScrollPosition(state)
            }

            navDepth++

            saveCurrentScrollPosition(state)
            openFolder(adapter!!.entries[position].path)

            skipNextScroll = true
        } else {
            super.onItemClick(parent, view, position - adapter!!.entries.size, id)
        }
    }

    /**
     * A long press on a folder selects it using the dots icon view. It is refused during action
     * mode, and track positions are shifted by the folder count before reaching super.
     */
    override fun onItemLongClick(parent: AdapterView<*>?, view: View, position: Int, id: Long): Boolean {
        return if (isFolderPosition(position)) {
            if (actionController.isActionModeActive) return false

            adapter!!.selectItemView(position, view.findViewById(R.id.imageDots))
            true
        } else {
            super.onItemLongClick(parent, view, position - adapter!!.entries.size, id)
        }
    }

    /**
     * Inverse of the shift in onItemClick: track index 2 with 3 folders maps to list position 5.
     */
    override fun getListPosition(position: Int): Int {
        return position + adapter!!.entries.size
    }

    fun getFolderAt(position: Int): LocalFolder {
        return adapter!!.entries[position]
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)
        // After recreation the depth is rebuilt from the restored scroll stack so that later
        // pushes and restores stay aligned.
        navDepth = state.scrollPositionList.size
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Results other than RESULT_OK are dropped here, and super is not called for them.
        if (resultCode == Activity.RESULT_OK) {
            // If handled by the controller, do not handle here separately
            var handled: Boolean? = null
            // Folder action results are routed to the adapter's controller chosen by the dialog
            // callback's int. super runs only when that controller is missing, is not an
            // ActivityResultHandler, or returns false.
            if (SingleActionFolderController.isFolderActionId(requestCode)) {
                val params = FoldersChooserDialog
                    .parseCallback(intent, this, true)
                    ?.callbackInt
                if (params != null) {
                    val controller = adapter?.getActionController(params)
                    handled = (controller as? ActivityResultHandler)?.onActivityResult(requestCode, resultCode, intent)
                }
            }

            if (handled != true) {
                super.onActivityResult(requestCode, resultCode, intent)
            }
        }
    }

    override fun initView(view: View, savedInstanceState: Bundle?) {
        super.initView(view, savedInstanceState)

        val rootView = view as ViewGroup
        // The title row with the directory text and star is inserted as the first child of the
        // root view.
        LayoutInflater.from(activity).inflate(R.layout.include_fs_title, rootView, false).apply {
            rootView.addView(this, 0)
        }

        textCurrentDir = rootView.findViewById(R.id.textTitle)
        starImage = rootView.findViewById(R.id.imageIcon)

        mapCount = HashMap()

        textCurrentDir.setOnClickListener(this)
        starImage.setOnClickListener(this)

        smallFolderIcon =
            ResourcesHelper.resolveAttrResourceId(
                R.attr.list_folder_icon_small_folder,
                activity!!
            )
        smallPhoneIcon =
            ResourcesHelper.resolveAttrResourceId(R.attr.list_folder_icon_small_phone, activity!!)

        coloredStartImage = ResourcesHelper.getBooleanFromAttr(R.attr.list_folder_start_image_colored, activity!!)

        val f = state.path
        // Falls back to the beginning folder when the saved path is blank or no longer exists on
        // disk, and then stores the canonical form.
        val dir =
            if (!FileUtils.isBlank(f) && File(f).exists()) File(f) else File(FileUtils.getBeginningFolder(true))

        state.path = FileUtils.getCanonicalPathOrAbsolute(dir)

        updateStarImage()
    }

    override fun onNeedToRefresh(refreshAll: Boolean, removePlayer: Boolean, position: Int?, positions: ArrayList<Int>?) {
        // A partial refresh clears the cached counts. A full refresh that removes exactly one
        // position also drops that item's cover in the adapter.
        if (!refreshAll) {
            mapCount.clear()
        } else if (removePlayer && positions != null && positions.size == 1) {
            adapter?.removeCover(positions[0])
        }
        super.onNeedToRefresh(refreshAll, removePlayer, position, positions)
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        updateStarFilter(colorFilter)
    }

    override fun createAdapter(source: AudioSource<*>): FolderAdapter {
        // createSource only emits AudiosWithFiles, so this cast holds for data loaded by this
        // fragment.
        source as AudiosWithFiles

        val allSource = source.audios
        return FolderAdapter(
            allSource,
            activity!!,
            allSource.createActionController(this, true)!!,
            source.files,
            SingleActionFolderController(this, state),
            mapCount,
            listView!!
        )
    }

    override fun setDataWithHeader(data: AudioSource<*>, removePlayer: Boolean, coversChanged: Boolean) {
        super.setDataWithHeader(data, removePlayer, coversChanged)

        val path: String = state.path!!
        // Set the current directory image and text
        if (path == playlistDB.getRootFolder().path) {
            textCurrentDir.setCompoundDrawablesWithIntrinsicBounds(smallPhoneIcon, 0, 0, 0)
        } else {
            textCurrentDir.setCompoundDrawablesWithIntrinsicBounds(smallFolderIcon, 0, 0, 0)
        }
        textCurrentDir.text = File(path).name

        // Opening a child resets the list to the top. Going up or reloading restores the parent's
        // saved position, but only when the stack holds an entry deeper than navDepth.
        if (skipNextScroll) {
            setScrollPosition(0, 0)
            skipNextScroll = false
        } else {
            // Restore the saved scroll position once the list view has handled the new data
            listView?.post {
                if (state.scrollPositionList.size > navDepth) {
                    restoreScrollPosition(state)
                }
            }
        }
    }

    private fun updateStarFilter(colorFilter: ColorFilter?) {
        // Tinting applies only when the theme attribute enables it. An inactive star gets a null
        // filter so that it loses any earlier tint.
        if (coloredStartImage) {
            val filter = if (starImage.isActivated) colorFilter else null
            starImage.setColorFilter(filter)
        }
    }

    override val shouldShowEmptyMessage = false

    override fun hasViewModelData(): Boolean {
        return false
    }

    companion object {

        /**
         * Evaluated once when the class is loaded: "/storage" is used if it exists and can be
         * listed, and "/mnt" otherwise.
         */
        private val rootPath = if (File("/storage").run { exists() && list() != null }) "/storage" else "/mnt"

        val folderPath
            get() = rootPath

        /**
         * Returns the tracks whose parent column equals the path exactly and whose _data contains
         * the filter. An empty filter gives "%%", which matches every track in that folder. Order
         * comes from the category sort preference, and the cursor is closed after the list is
         * built.
         */
        fun queryTracksByPath(path: String, filter: String): ArrayList<LocalAudio> {
            val selection = "parent = ? AND _data LIKE ? "

            val selectionArgs = arrayOf(path, "%$filter%")
            val cursor = playlistDB.db.query(
                "alltracks",
                PlaylistDB.allColumns,
                selection,
                selectionArgs,
                null,
                null,
                LocalDataItem.getSortOrderForTracks(
                    App.pref,
                    LocalSection.CategoryIds.sortKey()
                )
            )

            val list = LocalAudio.listFromCursor(
                cursor,
                App.pref.getBoolean(
                    "sortFolder_check",
                    false
                )
            )
            cursor.close()
            return list
        }

        /**
         * Unlike queryTracksByPath, this matches by path prefix, so tracks in every nested
         * subfolder are included, not only direct children.
         */
        fun queryTracksByFolder(folder: File): ArrayList<LocalAudio> {
            val folderPath = FileUtils.getCanonicalPathOrAbsolute(folder)
            val cursor = playlistDB.db.query(
                "alltracks",
                PlaylistDB.allColumns,
                "_data LIKE ? ",
                arrayOf("$folderPath/%"),
                null,
                null,
                LocalDataItem.getSortOrderForTracks(
                    App.pref,
                    LocalSection.CategoryIds.sortKey()
                )
            )

            val list = LocalAudio.listFromCursor(
                cursor,
                App.pref.getBoolean(
                    "sortFolder_check",
                    false
                )
            )
            cursor.close()
            return list
        }
    }
}
