/*
 * Browses the file system one folder at a time and returns either the folder on screen or a set of
 * checked folders through selectionCallback, together with the request code from the arguments.
 * onActivityCreated picks the first folder. listDirectory reads and sorts its subfolders through
 * FolderFilter, and showFolder stores them in entriesFiles, which the inner FileSystemAdapter
 * reads for every row. In write mode, unwritable folders lead either to the app's own folder on a
 * memory card or to the system tree picker, whose result is mapped to a card path and saved with
 * its URI in preferences. Each row's popup menu can rename a folder, which also rewrites track
 * paths in playlistDB, or pass it to SingleActionFolderController.removeFolderTracks, with the
 * pull-to-refresh header showing progress meanwhile.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.Adapters.AbsListAdapter
import air.stellio.player.Adapters.FolderAdapter
import air.stellio.player.App
import air.stellio.player.Datas.NeoFile
import air.stellio.player.Datas.SafNeoFile
import air.stellio.player.Fragments.putArgs
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.actioncontroller.SingleActionFolderController
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Tasks.MediaScanner
import air.stellio.player.Utils.Async
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.StorageUtils
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.io

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ColorFilter
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.LruCache
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.TextView

import androidx.documentfile.provider.DocumentFile
import com.facebook.drawee.drawable.ScalingUtils
import androidx.fragment.app.Fragment

import com.facebook.drawee.view.SimpleDraweeView

import io.reactivex.Observable

import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Callable

import uk.co.senab.actionbarpulltorefresh.library.DialogHeaderTransformer
import uk.co.senab.actionbarpulltorefresh.library.Options
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher

/**
 * The arguments written by newInstance fix the mode in onCreate. A non-null selectedFolders list
 * turns on multi-selection with checkboxes; otherwise the save button returns the folder being
 * shown. currentDirectory and entriesFiles describe the listing on screen, and showFolder replaces
 * them together.
 */
class FoldersChooserDialog : BaseColoredDialog(), View.OnClickListener, AdapterView.OnItemClickListener,
    DialogInterface.OnKeyListener {

  private lateinit var cache: LruCache<String, Bitmap>

  /**
   * Passed to CoverUtils.setCoverImage for every row cover, and cleared in onDestroyView.
   */
  private lateinit var processor: FolderAdapter.FolderPostprocessor

  /**
   * The folder on screen, set only by showFolder, so it is uninitialised until the first listing.
   * The save button, the back key and the new-folder and rename callbacks all read it.
   */
  private lateinit var currentDirectory: File

  /**
   * The folder picked for renaming from the popup menu. It is saved under fileToRename in
   * onSaveInstanceState and restored in onActivityCreated, so a re-created rename dialog still
   * knows its target.
   */
  var renamedFile: File? = null

  /**
   * The rows of the list, in nameComparator order; an adapter position indexes this array
   * directly.
   */
  private lateinit var entriesFiles: Array<File>
  private lateinit var textCurrentDir: TextView
  private lateinit var adapter: FileSystemAdapter

  private lateinit var pullToRefreshAttacher: PullToRefreshAttacher

  private lateinit var buttonSaveNewDialog: View

  /**
   * Sent back unchanged with every selection, so the caller can tell several choosers apart.
   */
  private var requestCode: Int = 0

  /**
   * Canonical paths checked in select mode. The checkbox listener in bindViewHolder removes any
   * selected path that lies inside another selected path.
   */
  var selectedFolders: HashSet<String> = HashSet()
    private set
  private var writeMode: Boolean = false
  private var selectMode: Boolean = false

  /**
   * Pairs the callback bundle stored in a fragment's arguments with the card path that
   * parseCallback read from the picker result.
   */
  class SureResult(val callbackBundle: Bundle?, private var sdcardPath: String) {
    /**
     * Null when there is no bundle; when the bundle has no callback_int entry, Bundle.getInt
     * yields 0.
     */
    val callbackInt: Int?
      get() = callbackBundle?.getInt("callback_int")

    override fun toString(): String {
      return "SureResult{" +
          "callback=" + callbackBundle +
          ", sdcardPath='" + sdcardPath + '\''.toString() +
          '}'.toString()
    }
  }

  /**  accepts readable folders, except those whose path is in the media scanner's path set
   * @return true if file should be accepted or false if it is rejected
   */
  private class FolderFilter : FileFilter {
    /**
     * Built once per filter instance from MediaScanner.getScanPaths(true, true). Because
     * fileFilter is created with the dialog, the set stays as it was when the dialog opened.
     */
    private val folderSet: HashSet<String>
        = HashSet(listOf(*MediaScanner.getScanPaths(true, true)))

    private fun containsFolder(s: String): Boolean {
      return folderSet.contains(s)
    }

    /**
     * A non-directory is rejected at once. When the canonical path equals the given path, the
     * folder is hidden if that path is in folderSet. When the two differ, as through a link, it is
     * hidden only if both paths are in the set. Any folder not hidden is still rejected when
     * canRead is false.
     */
    override fun accept(file: File): Boolean {
      if (!file.isDirectory) {
        return false
      }
      val dirPath = FileUtils.getCanonicalPathOrAbsolute(file)
      val acceptedByCanonical = if (dirPath == file.path) {
        containsFolder(dirPath)
      } else {
        if (containsFolder(dirPath)) {
          containsFolder(file.path)
        } else false
      }
      return !acceptedByCanonical && file.canRead()
    }
  }

  override val fixedHeight: Int get() {
    return resources.getDimensionPixelSize(R.dimen.lyrics_height)
  }

  override val fixedWidth: Int get() {
    return resources.getDimensionPixelSize(R.dimen.new_playlist_width)
  }

  /**
   * Drops the cover bitmaps held by the postprocessor and by the LRU cache when the view goes
   * away.
   */
  override fun onDestroyView() {
    super.onDestroyView()
    processor.clearCache()
    cache.evictAll()
  }

  /**
   * The save button has three outcomes. In select mode an empty selection is sent as the root path
   * "/", and otherwise the whole set is sent. Outside select mode the canonical current folder is
   * sent, after a write check when writeMode is on. Every branch that sends also dismisses; a
   * failed write check only shows a toast and keeps the dialog open.
   */
  override fun onClick(view: View) {
    when (view.id) {
      R.id.textFolder -> navigateUp()
      R.id.imageCreate -> {
        // Opened with code 4 and newFolderCallback; the tag lets onActivityCreated find this
        // dialog again after re-creation and attach the callback once more.
        NewPlaylistDialog.newInstance(4).also {
          it.setCallbacks(newFolderCallback)
        }
            .show(fragmentManager!!, "newFolderCallbacs")
      }
      R.id.buttonSaveNewDialog -> {
        if (selectMode) {
          if (selectedFolders.size == 0) {
            notifySelection("/")
          } else {
            selectionCallback?.invoke(selectedFolders, requestCode)
            dismiss()
          }
        } else {
          // The canonical path is used so that a folder reached through a link is reported by its
          // real path.
          val canonicalPath = FileUtils.getCanonicalPathOrAbsolute(currentDirectory)
          if (writeMode) {
            val canWrite = NeoFile.newInstance(canonicalPath).canWrite()
            if (!canWrite) {
              ToastManager.showShortMessage(
                  getString(R.string.error) + getString(R.string.error_cant_write_folder))
            } else {
              // On systems below NeoFile.minSdkSdcard, an unwritable folder on a memory card is
              // swapped for the app's own folder on that card. When promptSdcard returns true it
              // has already listed that folder, so nothing is sent yet.
              if (Build.VERSION.SDK_INT < NeoFile.minSdkSdcard)
                if (promptSdcard(currentDirectory, canonicalPath))
                  return
              notifySelection(canonicalPath)
            }
          } else {
            notifySelection(canonicalPath)
          }
        }
      }
    }
  }

  /**
   * Returns false at the filesystem root, where File.parent is null, so onKey leaves the back key
   * unconsumed there. upPressed=true makes listDirectory fall back to the root if the parent can't
   * be listed.
   */
  private fun navigateUp(): Boolean {
    if (currentDirectory.parent == null) {
      return false
    }
    listDirectory(currentDirectory.parentFile, true)
    return true
  }

  override fun onItemClick(
    adapterView: AdapterView<*>,
    view: View,
    position: Int,
    id: Long
  ) {
    // Ignores positions past the end of entriesFiles.
    if (entriesFiles.size > position) {
      val f = entriesFiles[position]
      // Opening an unwritable folder in write mode is intercepted. Below NeoFile.minSdkSdcard, a
      // card folder gets the first card alert (API 19 and up only) and any other folder gets a
      // toast. From that version on, a card root without a stored writable tree permission sends
      // the user to the system tree picker. The card path is kept in the arguments, where
      // onActivityCreated looks for it.
      if (writeMode && !f.canWrite()) {
        if (Build.VERSION.SDK_INT < NeoFile.minSdkSdcard) {
          val sdcardPath = findSdcardFor(f, FileUtils.getCanonicalPathOrAbsolute(f))
          if (Build.VERSION.SDK_INT >= 19 && sdcardPath != null) {
            showSdcardFirstDialog(sdcardPath.absolutePath)
          } else {
            ToastManager.showShort(R.string.cant_write_folder)
          }
        } else {
          // if we're writing to sdcard but it doesn't have access rights - start action intent
          if (StorageUtils.getPossibleSdcardPaths().contains(f.absolutePath) &&
              !hasSdcardPermission(f.absolutePath)
          ) {
            arguments!!.putString(ARG_SDCARD_PATH, FileUtils.getCanonicalPathOrAbsolute(f))
            startActivityWriteSdcard(this, requestCodeSdCard)
          } else {
            listDirectory(f, false)
          }
        }
      } else {
        listDirectory(f, false)
      }
    }
  }

  /**
   * Only a back-key press-down is handled here, by going up one folder; at the root it returns
   * false. Every other event, including the release of the back key, goes to the base keyListener.
   */
  override fun onKey(dialogInterface: DialogInterface, keyCode: Int, keyEvent: KeyEvent): Boolean {
    if (keyEvent.keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_DOWN) {
      if (navigateUp()) {
        return true
      }
    } else if (keyListener.onKey(dialogInterface, keyCode, keyEvent)) {
      return true
    }
    return false
  }

  override fun onActivityCreated(bundle: Bundle?) {
    super.onActivityCreated(bundle)

    // Re-creation path. The rename target is restored, and callbacks are set again on the dialogs
    // the fragment manager brought back, so their results reach this instance. Then the saved
    // folder is listed, or the root when no path was saved.
    if (bundle != null) {
      if (bundle.containsKey("fileToRename")) {
        val fileToRename1 = bundle.getString("fileToRename")!!
        renamedFile = File(fileToRename1)
      }

      val sureDialog = fragmentManager!!.findFragmentByTag("SureDialog") as SureDialog?
      if (sureDialog != null) {
        if ("deleteFolderNoAsk" == sureDialog.key) {
          // The confirm dialog returns the row position it was created with. That position indexes
          // entriesFiles once the saved folder below has been listed again.
          sureDialog.setCallback { position ->
            startScan(entriesFiles[position]) }
        }
      }
      val alertDialog = fragmentManager!!.findFragmentByTag(AlertDialog::class.java.simpleName) as AlertDialog?
      if (alertDialog != null) {
        // ARG_SDCARD_PATH is present only after showSdcardFirstDialog or the picker branch of
        // onItemClick has stored it.
        if (arguments!!.containsKey(ARG_SDCARD_PATH)) {
          alertDialog.setCallback(getOnFirstSdSureListener(arguments!!.getString(ARG_SDCARD_PATH)!!))
        }
      }

      (fragmentManager!!.findFragmentByTag("newFolderCallbacs") as NewPlaylistDialog?)?.setCallbacks(newFolderCallback)
      (fragmentManager!!.findFragmentByTag("editFolderDialog") as NewPlaylistDialog?)?.setCallbacks(editFolderCallback)

      var dirPath: String? = bundle.getString(currentDirKey)
      if (FileUtils.isBlank(dirPath)) {
        dirPath = rootPath
      }
      listDirectory(File(dirPath!!), false)
    } else {
      // First start: initPath is created if it is missing. If it still doesn't exist afterwards,
      // the listing starts at the root instead.
      val extraDirPath: String? = arguments!!.getString("initPath")
      var dirPath: String = extraDirPath ?: rootPath
      var dir = File(dirPath)
      dir.mkdirs()
      if (!dir.exists()) {
        dirPath = rootPath
        dir = File(dirPath)
      }
      listDirectory(dir, false)
    }

    // Routes the dialog's key events to onKey, so the back key navigates up before closing
    // anything.
    dialog?.setOnKeyListener(this)
  }

  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    // we will keep up to 1000 bitmaps in cache
    cache = LruCache(1000)
    processor = FolderAdapter.FolderPostprocessor(activity!!)

    // The mode flags are read once here and never changed afterwards. A non-null folder list both
    // enables select mode and seeds the selection.
    requestCode = arguments!!.getInt(codeKey)
    writeMode = arguments!!.getBoolean("write")
    val selectedFolders1 = arguments!!.getStringArrayList("selectedFolders")
    if (selectedFolders1 != null) {
      selectMode = true
      selectedFolders = HashSet(selectedFolders1)
      AppLogger.logDebug("scan: passed folders = $selectedFolders")
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Read back in onActivityCreated under the same keys.
    outState.putString(currentDirKey, currentDirectory.absolutePath)
    renamedFile?.let {
      outState.putString("fileToRename", it.absolutePath)
    }
  }

  @TargetApi(19)
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)

    // A successful tree-picker result is resolved to a card path, which getSdcardPathFromIntent
    // also records together with its URI, and that card is then listed. A null path leaves the
    // current listing as it was.
    if (resultCode == Activity.RESULT_OK && requestCode == requestCodeSdCard) {
      getSdcardPathFromIntent(data)?.also {
        listDirectory(File(it), false)
      }
    }
  }

  // app-specific folder on the given card
  @TargetApi(19)
  fun getSdcardFolder(sdcardPath: String, create: Boolean): File {
    // For a card "/storage/card", the result is "/storage/card/Android/data/<package>/files/"
    // followed by FileUtils.getAppFolderName(). When create is set, this folder and every
    // directory returned by getExternalFilesDirs are created before returning.
    val file = File(FileUtils.joinPath(sdcardPath,
        "Android/data/" + activity!!.packageName + "/files/" + FileUtils.getAppFolderName()))
    if (create) {
      if (!file.exists()) {
        file.mkdirs()
      }
      val externalFilesDirs = activity!!.getExternalFilesDirs(null)
      if (externalFilesDirs != null) {
        for (dir in externalFilesDirs) {
          dir?.mkdirs()
        }
      }
    }
    return file
  }

  /**
   * At the root "/", the storage volumes from StorageUtils are listed instead of the real root;
   * elsewhere, subfolders pass through FolderFilter. listFiles gives null for a missing or
   * unreadable folder. In that case going up falls back to the root, and any other move shows an
   * error toast and leaves the previous listing in place.
   */
  private fun listDirectory(directory: File, upPressed: Boolean) {
    val files = if (rootPath == directory.absolutePath)
      StorageUtils.getStorageDirectories().toTypedArray()
    else
      directory.listFiles(fileFilter)
    if (files == null) {
      if (upPressed) {
        listDirectory(File(rootPath), false)
      } else {
        ToastManager.showShortMessage(getString(R.string.error) + getString(R.string.error_dir_doesnt_exist))
      }
      return
    }
    // Sorted in place by name, ignoring case, before being handed to showFolder.
    files.sortWith(nameComparator)
    showFolder(directory, files)
  }

  /**
   * Order matters here: entriesFiles is replaced before setShowFullPath calls
   * notifyDataSetChanged, so the adapter redraws from the new array. The header shows a phone icon
   * at the root and a folder icon elsewhere, with the path passed through replaceSdcardPrefix.
   */
  private fun showFolder(directory: File, files: Array<File>) {
    currentDirectory = directory
    val currentDirPath = FileUtils.getCanonicalPathOrAbsolute(currentDirectory)
    textCurrentDir.setCompoundDrawablesWithIntrinsicBounds(
        ResourcesHelper.resolveAttrResourceId(
            if (rootPath == currentDirPath)
              R.attr.list_folder_icon_small_phone
            else
              R.attr.list_folder_icon_small_folder,
            activity!!),
        0,
        0,
        0)
    textCurrentDir.text = playlistDB.replaceSdcardPrefix(currentDirPath)
    entriesFiles = files
    adapter.setShowFullPath(rootPath == directory.absolutePath)
  }

  /**
   * Returns true only when findSdcardFor maps the folder to a card. In that case the app folder on
   * the card is created and listed, and the second card alert is shown.
   */
  private fun promptSdcard(directory: File, path: String): Boolean {
    val sdcardFolder = findSdcardFor(directory, path)
    if (sdcardFolder != null) {
      listDirectory(getSdcardFolder(sdcardFolder.absolutePath, true), false)
      AlertDialog.newInstance(R.string.alert_sdcard_second, false)
          .show(fragmentManager!!, AlertDialog::class.java.simpleName + "_second")
      return true
    }
    return false
  }

  /**
   * The card path also goes into the arguments, so that after re-creation onActivityCreated can
   * attach the same listener to this alert again.
   */
  private fun showSdcardFirstDialog(sdcardPath: String) {
    val alertDialog = AlertDialog.newInstance(R.string.alert_sdcard_first, true)
    alertDialog.setCallback(getOnFirstSdSureListener(sdcardPath))
    alertDialog.show(fragmentManager!!, AlertDialog::class.java.simpleName)
    arguments!!.putString(ARG_SDCARD_PATH, sdcardPath)
  }

  /**
   * Sends a one-element set, so single-folder mode and select mode pass the same shape to
   * selectionCallback.
   */
  private fun notifySelection(path: String) {
    selectionCallback?.invoke(setOf(path), requestCode)
    dismiss()
  }

  /**
   * Probes by actually writing one byte to a fixed temporary file name. The file is deleted in
   * finally whether or not the write worked. An IOException is logged and reported as false.
   */
  private fun isWritable(directory: File): Boolean {
    val someFile = File(directory, "air.stellio.player.temp.file.need.delete")
    var fos: FileOutputStream? = null
    try {
      fos = FileOutputStream(someFile)
      fos.write('P'.toInt())

      return true
    } catch (e: IOException) {
      AppLogger.logException(e)
    } finally {
      try {
        fos?.close()
      } catch (ignored: IOException) {

      }
      someFile.delete()
    }
    return false
  }

  /**
   * Returns the card root that contains the path, but only when the folder fails the write probe
   * and is not already the app's own folder on that card, so a folder is never redirected to
   * itself. Otherwise it returns null, which includes every writable folder.
   */
  private fun findSdcardFor(directory: File, path: String): File? {
    val paths = StorageUtils.getPossibleSdcardPaths()
    if (!isWritable(directory)) {
      for (sdcard in paths) {
        if (path.startsWith(sdcard) || path == sdcard) {
          val dir = getSdcardFolder(sdcard, false)
          if (directory.path != dir.path) {
            return File(sdcard)
          }
        }
      }
    }
    return null
  }

  /**
   * Marks MediaScanner as scanning while removeFolderTracks runs for the folder, which makes
   * onMenuItemClick refuse new actions in the meantime. The result is handled only while isInvalid
   * is false: true re-lists the current folder, and false shows an error toast.
   */
  private fun startScan(file: File) {
    pullToRefreshAttacher.setRefreshing(true)
    Async.fromCallable(Callable {
      MediaScanner.setScanning(true)
      SingleActionFolderController.removeFolderTracks(file)
    }).subscribe {
      MediaScanner.setScanning(false)
      if (!isInvalid) {
        pullToRefreshAttacher.setRefreshing(false)
        if (it) {
          listDirectory(currentDirectory, false)
        } else {
          ToastManager.showShortMessage(getString(R.string.error_unknown))
        }
      }
    }
  }

  /**
   * The save button follows the theme colour filter only when the base class reports
   * rightButtonColored.
   */
  override fun onColorFilterChanged(filter: ColorFilter?) {
    super.onColorFilterChanged(filter)
    if (rightButtonColored) {
      buttonSaveNewDialog.background.colorFilter = filter
    }
  }

  override val layoutResId: Int get() {
    return R.layout.dialog_directory_chooser
  }

  /**
   * entriesFiles gets an empty array before the adapter is attached, so getDataCount works before
   * the first listing in onActivityCreated. The pull-to-refresh attacher serves here as a progress
   * header, switched on and off by startScan and the rename callback.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    textCurrentDir = view.findViewById(R.id.textFolder)
    textCurrentDir.setOnClickListener(this)
    val listView = view.findViewById<ListView>(R.id.listView)
    entriesFiles = emptyArray()
    buttonSaveNewDialog = view.findViewById(R.id.buttonSaveNewDialog)
    buttonSaveNewDialog.setOnClickListener(this)
    view.findViewById<View>(R.id.imageCreate).setOnClickListener(this)
    listView.setOnItemClickListener(this)
    adapter = FileSystemAdapter(activity!!)
    listView.adapter = adapter
    // A long press marks the row and opens its popup menu, anchored on the row's dots icon.
    listView.setOnItemLongClickListener { parent, view, position, id ->
      adapter.selectItemView(position, view.findViewById(R.id.imageDots))
      true
    }

    val attacherCallback = DialogHeaderTransformer()
    val fragmentActivity = activity!!
    val optionsBuilder = Options.Builder()
    optionsBuilder.headerTransformer(attacherCallback)
    optionsBuilder.headerLayout(R.layout.dialog_header)

    val options = optionsBuilder.build()

    pullToRefreshAttacher = PullToRefreshAttacher(fragmentActivity,
        options,
        view.findViewById<FrameLayout>(R.id.ptr_container))
    attacherCallback.setProgressBarColor(AbsMainActivity.currentColor)

  }

  /**
   * Receives the chosen paths and requestCode. When it is null, the selection is dropped but the
   * dialog still dismisses.
   */
  var selectionCallback: ((strings: Set<String>, code: Int) -> Unit)? = null

  private val fileFilter = FolderFilter()

  /**
   * Sorts names case-insensitively, so "music" and "Music" compare equal and "apps" sorts before
   * "Books".
   */
  private val nameComparator = Comparator<File> { fileFirst, fileSecond ->
    fileFirst.name.compareTo(fileSecond.name, true)
  }

  /**
   * The Int passed by the alert is ignored; confirming creates the app folder on the card and
   * lists it.
   */
  fun getOnFirstSdSureListener(sdcardPath: String):
      (Int) -> Unit {
    return {
      listDirectory(getSdcardFolder(sdcardPath, true), false)
    }
  }

  private val newFolderCallback = object : NewPlaylistDialog.PlaylistCallbacks {
    // Resolves the typed name inside the folder on screen at the time the check runs.
    override fun checkNameExists(s: String): Observable<Boolean> =
        Observable.fromCallable(Callable { File(currentDirectory.path, s).exists() })

    // Creates the subfolder through NeoFile, then shows it directly as an empty listing rather
    // than reading it from disk. A null result, or a folder that doesn't exist afterwards, gives
    // an error toast.
    override fun createPlaylist(s: String) {
      val cpath = currentDirectory.absolutePath
      NeoFile.newInstance(cpath).createDirectory(s)?.let {
        if (it.exists()) {
          showFolder(it.file, emptyArray())
          return
        }
      }
      ToastManager.showShort(R.string.error_unknown)
    }
  }

  private val editFolderCallback = object : NewPlaylistDialog.PlaylistCallbacks {
    override fun checkNameExists(s: String): Observable<Boolean> =
        Observable.fromCallable(Callable { File(currentDirectory.path, s).exists() })

    // renamedFile is copied into a local before the Async call, so the rename works on the folder
    // picked when the name was confirmed. Its result is applied only while isInvalid is false.
    override fun createPlaylist(newName: String) {
      pullToRefreshAttacher.setRefreshing(true)
      val file = renamedFile
      Async.fromCallable(Callable {
        renameFolder(file!!, newName)
      }).subscribe {
        if (!isInvalid) {
          pullToRefreshAttacher.setRefreshing(false)
          if (it!!)
            listDirectory(currentDirectory, false)
          else
            ToastManager.showShortMessage(getString(R.string.error_unknown))
        }
      }
    }
  }

  /**
   * Reads the dialog's entriesFiles for its count and rows, so it must be notified after that
   * array changes. Each row loads its own cover and track count, and menuPosition remembers which
   * row's popup is open.
   */
  private inner class FileSystemAdapter(context: Context) : AbsListAdapter<FolderViewHolder>(
      context, null, null), PopupMenu.OnMenuItemClickListener, PopupMenu.OnDismissListener {

    private val emptyIconAttr = ResourcesHelper.resolveAttrResourceId(
        R.attr.list_icon_folder_empty,
        context)
    private val thumbSize = ResourcesHelper.dpToPx(30)
    private var menuPosition: Int = 0
    private var showFullPath: Boolean = false

    override fun getDataCount(): Int {
      return entriesFiles.size
    }

    /**
     * Calls the base run2 directly, skipping this class's override, so menuPosition keeps its row
     * index after the popup closes.
     */
    override fun onDismiss(menu: PopupMenu) {
      super.run2()
    }

    /**
     * In select mode the dots button is hidden and a checkbox is shown, tinted with the current
     * colour filter when its drawable is a layer list. Otherwise the checkbox is invisible but
     * still takes up its space.
     */
    override fun createViewHolder(position: Int, parent: ViewGroup): FolderViewHolder {
      val holder = FolderViewHolder(
          inflateView(R.layout.item_file_less, parent))
      if (selectMode) {
        holder.dots.visibility = View.GONE
        holder.checkBox.visibility = View.VISIBLE
        val switchButtonBg = ResourcesHelper.getDrawableFromAttr(R.attr.dialog_checkbox_button, context)
        holder.checkBox.setButtonDrawable(switchButtonBg)
        (switchButtonBg as? LayerDrawable)?.let {
          it.findDrawableByLayerId(R.id.content).setColorFilter(AbsMainActivity.colorFilter)
        }
      } else {
        holder.checkBox.visibility = View.INVISIBLE
      }
      return holder
    }

    public override fun run2() {
      super.run2()
      menuPosition = 0
    }

    /**
     * Compares whole path segments: "/a/b" is inside "/a", but "/ab" is not. A trailing slash on
     * folder is trimmed first, so for "/" the prefix stays "/" and every absolute path counts as
     * inside it.
     */
    private fun isSameOrInside(path: String, folder: String): Boolean =
        path == folder || path.startsWith(folder.trimEnd('/') + "/")

    /**
     * A row shows as checked when it or any folder above it is selected. The length test skips
     * selected paths longer than the row, since those can't contain it.
     */
    fun isFolderSelected(displayedFolder: String) : Boolean {
      for (selectedFolder in selectedFolders) {
        if (displayedFolder.length >= selectedFolder.length) {
          if (isSameOrInside(displayedFolder, selectedFolder)) {
            return true
          }
        }
      }
      return false
    }

    override fun bindViewHolder(position: Int, holder: FolderViewHolder) {
      val folderPath = FileUtils.getCanonicalPathOrAbsolute(entriesFiles[position])
      if (selectMode) {
        // The old listener is removed first, so setting isChecked for a reused holder doesn't fire
        // the listener of another folder.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = isFolderSelected(folderPath)
        // Worked example: with selected = {/a/b, /a/c}, checking /a leaves {/a}. With selected =
        // {/a} and rows /a/b and /a/c, unchecking /a/b removes /a and adds the other row, leaving
        // {/a/c}.
        holder.checkBox.setOnCheckedChangeListener { button, checked ->
          if (checked) {
            selectedFolders.add(folderPath)
            // the checked folder replaces its already selected subfolders
            HashSet(selectedFolders).forEach { selectedF ->
              if (isSameOrInside(selectedF, folderPath) && selectedF.length > folderPath.length) {
                selectedFolders.remove(selectedF)
              }
            }
          } else {
            // drop this folder and its subfolders; a selected parent is replaced
            // by the other listed folders
            HashSet(selectedFolders).forEach { selectedF ->
              if (isSameOrInside(selectedF, folderPath)) {
                selectedFolders.remove(selectedF)
              } else if (isSameOrInside(folderPath, selectedF)) {
                selectedFolders.remove(selectedF)
                if (selectedF != folderPath) {
                  entriesFiles.forEach {
                    val itPath = FileUtils.getCanonicalPathOrAbsolute(it)
                    if (itPath != folderPath) {
                      selectedFolders.add(itPath)
                    }
                  }
                }
              }
            }
          }
          AppLogger.logDebug("scan: after checked changed = $selectedFolders")
        }
      } else {
        // Outside select mode, the dots view carries the row position as its tag and sends its
        // clicks to this adapter.
        holder.dots.tag = position
        holder.dots.setOnClickListener(this)
      }

      holder.itemView.isActivated = getSelectedPosition() == position

      holder.imageIcon.hierarchy.setPlaceholderImage(emptyIconAttr,
          ScalingUtils.ScaleType.CENTER_INSIDE)

      val hierarchy = holder.imageIcon.hierarchy

      hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)

      hierarchy.fadeDuration = 300
      holder.subTitle.tag = folderPath

      // The cover path and track count are fetched through io(). The subTitle tag, set just above,
      // is compared when the result arrives, so a reused row that now shows another folder ignores
      // a late result.
      Observable.fromCallable<Array<Any?>> {
        arrayOf(MainActivity.getFolderCoverPath(folderPath),
            playlistDB.countTracksInFolder(folderPath))
      }.io().subscribe {
        if (!isInvalid && holder.subTitle.tag == folderPath) {
          val files = it[0] as String?
          val tracksCount = it[1] as Int
          // A null or empty cover path falls back to the empty-folder icon.
          if (files != null && files.isNotEmpty()) {
            CoverUtils.setCoverImage(
                CoverUtils.toFileUri(files),
                holder.imageIcon,
                thumbSize,
                processor)
          } else {
            holder.imageIcon.setActualImageResource(emptyIconAttr, activity)
          }

          holder.subTitle.text = "${context.getString(R.string.tracks)}: $tracksCount"
        }
      }

      // Only the row whose popup is open gets the selector background; every other row has its
      // background cleared, so reused views don't keep it.
      if (getSelectedPosition() == position) {
        holder.itemView.setBackgroundResource(selectorResId)
      } else {
        holder.itemView.setBackgroundDrawable(null)
      }

      // At the root the rows are storage volumes, shown by full path without the leading slash:
      // "/storage/emulated/0" becomes "storage/emulated/0", while a lone "/" is kept as it is.
      var name = if (showFullPath) {
        entriesFiles[position].absolutePath.run {
          if (length > 1) substring(1) else this
        }
      } else {
        entriesFiles[position].name
      }
      var convertedName = playlistDB.replaceSdcardPrefix(name)

      holder.title.text = convertedName
    }

    fun setShowFullPath(showFullPath: Boolean) {
      this.showFullPath = showFullPath
      notifyDataSetChanged()
    }

    /**
     * Remembers the row for onMenuItemClick and marks it selected. It then climbs from the anchor
     * view to the list row, the ancestor whose parent is the ListView, and sets that row activated
     * before opening the popup.
     */
    override fun selectItemView(position: Int, view: View) {
      menuPosition = position
      setSelectedPosition(position)
      (view.parent as View).setBackgroundResource(selectorResId)
      var vw: View? = view
      while (vw != null && vw.parent !is ListView) {
        vw = vw.parent as? ViewGroup
      }
      vw?.isActivated = true
      with(PopupMenu(activity, view)) {
        inflate(R.menu.action_filesystem_less)
        setOnMenuItemClickListener(this@FileSystemAdapter)
        setOnDismissListener(this@FileSystemAdapter)
        show()
      }
    }

    /**
     * While MediaScanner reports a scan, every action is refused with a toast; this includes the
     * removal started by startScan. Rename stores the target in renamedFile and opens
     * NewPlaylistDialog with code 5, prefilled with the folder name. Delete runs at once when the
     * deleteFolderNoAsk preference is true, and otherwise only after confirmation.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
      if (MediaScanner.isScanning) {
        ToastManager.showShort(R.string.please_wait)
        return true
      }
      when (item.itemId) {
        R.id.itemEditAlbum -> {
          renamedFile = entriesFiles[menuPosition]
          NewPlaylistDialog.newInstance(5,
              renamedFile!!.name)
              .also {
                it.setCallbacks(editFolderCallback)
              }
              .show(fragmentManager!!, "editFolderDialog")
        }
        R.id.itemDeleteFile -> {
          if (App.pref.getBoolean("deleteFolderNoAsk", false)) {
            startScan(entriesFiles[menuPosition])
          } else {
            SureDialog.newInstance("deleteFolderNoAsk", this@FoldersChooserDialog.getString(R.string.delete),
                menuPosition)
                .also {
                  it.setCallback { position -> startScan(entriesFiles[position]) }
                }
                .show(fragmentManager!!, "SureDialog")
          }
        }
      }
      return true
    }
  }

  /**
   * Looks up the views of an item_file_less row once, when the holder is created.
   */
  private class FolderViewHolder(
    convertView: View
  ) : AbsListAdapter.ItemViewHolder(convertView) {
    var title: TextView
      private set
    var subTitle: TextView
      private set
    var imageIcon: SimpleDraweeView
      private set
    var dots: View
      private set
    var checkBox: CheckBox
      private set

    init {
      title = convertView.findViewById(R.id.textTitle)
      subTitle = convertView.findViewById(R.id.textSubTitle)
      imageIcon = convertView.findViewById(R.id.imageIcon)
      dots = convertView.findViewById(R.id.imageDots)
      checkBox  = convertView.findViewById(R.id.checkBox)
    }
  }

  /**
   * Helpers that need no dialog instance: building the chooser, asking for and storing memory-card
   * tree permissions, and renaming a folder both on disk and in playlistDB.
   */
  companion object {
    private var requestCodeSdCard = 979
    private var permissionSdCardKey = "permission_sd_card_uri"

    private var rootPath = "/"
    private var ARG_SDCARD_PATH = "arg_sdcard"

    private var currentDirKey = "currentDir"
    private var codeKey = "code"

    /**
     * Builds the preference key for a card's tree URI: permissionSdCardKey, two underscores, then
     * FileUtils.getFileName of the card path. getSdcardPathFromIntent writes under this key and
     * getSdcardDocumentUri reads from it.
     */
    private fun buildPrefKey(path: String): String {
      return permissionSdCardKey + "__" + FileUtils.getFileName(path)
    }

    fun getSdcardDocumentUri(sdcardPath: String): String? {
      val key = buildPrefKey(sdcardPath)
      AppLogger.logDebug("neofile: getSdcardDocumentUri key = $key")
      return App.pref.getString(key, null)
    }

    fun getPermissionKey(): String {
      return permissionSdCardKey
    }

    fun getRootPath(): String {
      return rootPath
    }

    /**
     * Creates folder chooser
     *
     * @param code request code passed back together with the selection
     * @param initPath folder which is shown first
     * @param canWrite whether the chosen folder must be writable
     * @param selectedFolders preselected folders, non-null enables selecting several folders
     * @return folder chooser
     */
    fun newInstance(
      code: Int,
      initPath: String,
      canWrite: Boolean,
      selectedFolders: ArrayList<String>? = null
    ): FoldersChooserDialog {
      // code, write and selectedFolders are read in onCreate, and initPath in onActivityCreated. A
      // null selectedFolders keeps single-folder mode.
      return FoldersChooserDialog().apply {
        putArgs {
          putInt(codeKey, code)
          putString("initPath", initPath)
          putBoolean("write", canWrite)
          putStringArrayList("selectedFolders", selectedFolders)
        }
      }
    }

    /**
     * Explains the request in an alert first. Confirming launches the system tree picker with
     * extras that show advanced storage and local content only, and the result comes back to the
     * fragment's onActivityResult with requestCode. If no activity can handle the picker, the
     * exception message is shown in a toast.
     */
    fun startActivityWriteSdcard(fragment: Fragment, requestCode: Int) {
      val dialog = AlertDialog.newInstance(R.string.alert_permission_sdcard, false)
      dialog.setCallback(sdcardPicker@ {
        try {
          val picker = Intent("android.intent.action.OPEN_DOCUMENT_TREE")
          picker.putExtra("android.content.extra.SHOW_ADVANCED", true)
          picker.putExtra("android.content.extra.LOCAL_ONLY", true)
          fragment.startActivityForResult(picker, requestCode)
        } catch (e: ActivityNotFoundException) {
          ToastManager.showShortMessage(ResourcesHelper.getString(R.string.error)
              + ": "
              + e.message)
        }
      })
      dialog.isCancelable = true
      dialog.show(fragment.fragmentManager!!, "AlertDialogSd")
    }

    /**
     * True only when a tree URI is stored for the card and DocumentFile reports it writable; an
     * IllegalArgumentException while reading it also counts as no permission.
     */
    fun hasSdcardPermission(sdcardPath: String): Boolean {
      val uri = getSdcardDocumentUri(sdcardPath) ?: return false
      try {
        val sdcard = DocumentFile.fromTreeUri(App.instance, Uri.parse(uri))
        return sdcard != null && sdcard.canWrite()
      } catch (e: IllegalArgumentException) {
        return false
      }
    }

    /**
     * Maps a tree URI to a path with NeoFile.treeUriToPath and accepts it only for card paths.
     * When that path doesn't exist but exactly one possible card is found, that card is returned
     * instead; with zero or several cards the result is null.
     */
    private fun getRealPathFromUri(uri: Uri): String? {
      val uriString = uri.toString()
      val sdcardPath = NeoFile.treeUriToPath(uriString)
      AppLogger.logDebug("neofile: getRealPathFromDocumentUri = $sdcardPath uri = $uri")
      if (sdcardPath != null) {
        if (NeoFile.isSdCardPath(sdcardPath)) {
          val file = File(sdcardPath)
          if (file.exists()) {
            return sdcardPath
          }
          // so if real sdcard is another then the uri
          // let's fix it if there is not so many sdcards
          val cards = StorageUtils.getPossibleSdcardPaths()
          AppLogger.logDebug("neofile: getPossible sd cards marshmallow = $cards")
          if (cards.size == 1) {
            return cards.iterator().next()
          }
        }
      }
      return null
    }

    /**
     * Returns null when the fragment has no callback argument or when no card path could be read.
     * With asModifyCallback the intent is not read at all, so no permission is taken or stored.
     */
    fun parseCallback(data: Intent?, fragment: Fragment, asModifyCallback: Boolean = false): SureResult? {
      if (fragment.arguments != null && fragment.arguments!!.containsKey("callback")) {
        val callback = fragment.arguments!!.getBundle("callback")
        val sdcardPath = if (asModifyCallback) "" else FoldersChooserDialog.getSdcardPathFromIntent(data)
        if (sdcardPath != null) {
          return FoldersChooserDialog.SureResult(callback, sdcardPath)

        }
      } else {
        AppLogger.logDebug("neofile: ARGS are empty... :(")
      }
      return null
    }

    @TargetApi(19)
    fun getSdcardPathFromIntent(data: Intent?): String? {
      // takePersistableUriPermission keeps read and write access to the tree after the app
      // restarts. The URI is then saved under the card's key for hasSdcardPermission and
      // getSdcardDocumentUri. If no card path can be derived, the permission is still taken, but
      // nothing is saved and a toast reports the wrong card.
      if (data != null) {
        val uri = data.data
        if (uri != null) {
          App.instance
              .contentResolver
              .takePersistableUriPermission(
                  uri,
                  Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
          val sdcardPath = getRealPathFromUri(uri)
          AppLogger.logDebug("neofile: after fix slashes = $sdcardPath")
          if (sdcardPath != null) {
            val key = buildPrefKey(sdcardPath)
            AppLogger.logDebug("neofile: successfully write sdcard path = $sdcardPath key = $key")
            App.pref.edit().putString(key, uri.toString()).apply()
            return sdcardPath
          } else {
            ToastManager.showLong(R.string.error_wrong_sdcard_name)
          }
        } else {
          AppLogger.logDebug("neofile: onActivityResultSdCard uri is null!")
        }
      }
      return null
    }

    /**
     * Renames on disk through NeoFile first and touches the database only on success. Example:
     * renaming /m/A to B gives targetPath /m/B. A track with _data /m/A/x/s.mp3 and parent /m/A/x
     * then gets parent /m/B/x and _data /m/B/x/s.mp3.
     */
    fun renameFolder(fileToRename: File, newName: String): Boolean {
      val file = NeoFile.newInstance(fileToRename)
      val renamed = file.rename(newName)
      if (renamed) {
        val sourcePath = FileUtils.getCanonicalPathOrAbsolute(fileToRename)
        val targetParentPath1 = FileUtils.getParentPath(sourcePath)!!
        val targetPath = FileUtils.joinPath(targetParentPath1, newName)
        // The pattern matches rows whose _data begins with sourcePath followed by a separator.
        val cursor = playlistDB.db.query(
            "alltracks", arrayOf("_data", "parent"),
            "_data" + " LIKE ?", arrayOf(sourcePath + "/%"), null, null, null)
        // The row updates and the folder rebuild share one transaction; if anything throws,
        // endTransaction runs without success being set, and the changes are rolled back.
        playlistDB.db.beginTransactionNonExclusive()
        try {
        if (cursor.moveToFirst()) {
          do {
            val oldParent = cursor.getString(1)
            val oldPath = cursor.getString(0)
            // LIKE treats _ and % inside sourcePath as wildcards, so rows from another folder can
            // match the query; this exact prefix check skips them.
            if (!oldPath.startsWith("$sourcePath/")) continue
            val newParent = targetPath +
                oldParent.substring(sourcePath.length, oldParent.length)
            val newPath = newParent + oldPath.substring(oldParent.length, oldPath.length)
            AppLogger.logDebug(
                "oldPath = $oldPath, newPath $newPath\noldParent $oldParent, " +
                    "newParent $newParent oldRootParent = $sourcePath newRootParent = $targetPath")
            val reg = ContentValues()
            reg.put("parent", newParent)
            reg.put("_data", newPath)
            playlistDB.db
                .update("alltracks", reg, "_data" + " = ?", arrayOf(oldPath))
          } while (cursor.moveToNext())
        }
        // The folders table is rebuilt from the tracks, as a full scan does.
        playlistDB.db.execSQL("DELETE FROM tablefolders")
        playlistDB.allFolders
        playlistDB.db.setTransactionSuccessful()
        } finally {
        playlistDB.db.endTransaction()
        cursor.close()
        }
      } else {
        AppLogger.logDebug(
            "folder wasn't renamed!!! just false ^( path = " +
                file.getAbsolutePath() + " instanceOfDoc = " + (file is SafNeoFile))
      }
      return renamed
    }
  }
}
