/*
 * Shows the lyrics of one track in a pull-to-refresh dialog with play controls, and lets the user
 * pick, edit, save or clear them. A refresh builds one observable per lyrics source: first a
 * merged local one (VK, file tag, database), then an optional online search. It runs them in order
 * and puts each emitted list into lyricsContainer, either as collapsed items or as one expanded
 * editable item. lyricsItems is kept in the same order as the container's child views, and the
 * ViewModel holds it across recreation. Writes that need storage access go through
 * doWithSdcardAccess, which holds the action in pendingAction until onActivityResult gets request
 * code 373. A background thread ticks progressHandler so the seek bar follows PlayingService while
 * this dialog's track is the current one.
 */
package air.stellio.player.Dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.Utils.Errors
import air.stellio.player.Datas.DataViewModel
import air.stellio.player.Datas.w.ProgressListener
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.json.LyricsData
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Fragments.equalizer.AbsEqFragment
import air.stellio.player.Fragments.putArgs
import air.stellio.player.Helpers.actioncontroller.MultipleActionLocalController
import air.stellio.player.Helpers.ad.BannerDialogHelper
import air.stellio.player.Helpers.ad.getDefaultAdSize
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.Async
import air.stellio.player.Utils.IntentUtils
import air.stellio.player.Utils.LyricsManager
import air.stellio.player.Utils.ViewUtils
import air.stellio.player.Utils.io
import air.stellio.player.Views.ClickDrawEditText
import air.stellio.player.vk.api.model.VkAudio
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import java.util.concurrent.Callable

class LyricsDialog : PullableDialog(), SeekBar.OnSeekBarChangeListener, ProgressListener, View.OnClickListener {

    private lateinit var audio: AbsAudio
    /**
     * Position of the track passed to playTrack or playFromList when the play button is pressed.
     */
    private var trackIndex: Int = 0
    /**
     * Chooses mainActivity.listPlayer.playFromList over the normal play path in onClick.
     */
    private var isAudioFromList: Boolean = false
    /**
     * Read from the theme only below KitKat; while it is 0, createLyricsView adds no bottom margin
     * to collapsed items.
     */
    private var bottomMargin: Int = 0

    /**
     * Built in onCreate for audio; every load, search and save of lyrics goes through it.
     */
    lateinit var lyricsManager: LyricsManager

    private var isColoredProgress: Boolean = false
    private lateinit var playPauseButton: View
    private lateinit var seekBar: SeekBar
    lateinit var lyricsContainer: LinearLayout
    private lateinit var lyricsEditor: ClickDrawEditText
    private lateinit var trashButton: ImageView
    private lateinit var editButton: ImageView
    private lateinit var saveButton: Button
    private lateinit var addLyricsButton: Button
    private lateinit var savedSourceView: TextView
    private lateinit var currentTimeView: TextView
    private lateinit var totalTimeView: TextView
    private lateinit var inflater: LayoutInflater

    /**
     * True while the user drags the seek bar, so updateProgressBar does not move the thumb under
     * the finger.
     */
    private var isSeeking = false
    private var progressThread: Thread? = null

    /**
     * Once true, showLyricsItemAt keeps the current expanded view and only updates the source
     * label; onRefreshStarted resets it.
     */
    private var isExpanded: Boolean = false
    /**
     * Makes the next createLyricsTasks use firstRequest instead of the editor text; set after
     * lyrics are cleared.
     */
    private var isFirstRequest: Boolean = false

    /**
     * Identifier of the track from lyricsManager; createLyricsTasks compares the current query
     * with it to decide whether an online search is needed.
     */
    private lateinit var firstRequest: String
    /**
     * Text of the expanded item when it was passed in directly; the Save button and
     * watchTextChanges treat text equal to it as unchanged.
     */
    private var savedLyrics: String? = null
    /**
     * Query of the last refresh, kept in the saved state so the editor can show it after
     * recreation.
     */
    private var currentRequest: String? = null

    // Rx
    private var lyricsRequest: Disposable? = null
    /**
     * Subscription of the latest doAsync run; each run overwrites it, and onStop disposes only
     * this one.
     */
    private var fetchSubscription: Disposable? = null
    /**
     * Set to the task count before subscribing and lowered on every Rx event, so it reaches 0 on
     * the last task's list when each task emits one list.
     */
    private var pendingRequests = 0

    /**
     * Action waiting for storage access; run once when request 373 returns OK, then cleared.
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * Lyrics in the same order as the child views of lyricsContainer; an expanded state leaves a
     * single item at index 0.
     */
    internal var lyricsItems: MutableList<LyricsData> = mutableListOf()

    override val layoutResId: Int
        get() = R.layout.dialog_lyrics

    /**
     * Resolved once, on first read, from the license state.
     */
    private val needToDisplayAdView: Boolean by lazy {
        App.instance.resolvedLicense == ResolvedLicense.Locked
    }

    /**
     * Adds room for twice the default banner height when the license is Locked, so the ad does not
     * cover the lyrics area.
     */
    override val fixedHeight: Int
        get() = resources.getDimensionPixelSize(R.dimen.lyrics_height) + if (App.instance.resolvedLicense == ResolvedLicense.Locked) {
            requireContext().getDefaultAdSize().getHeightInPixels(requireActivity()) * 2
        } else 0

    override val fixedWidth: Int
        get() = resources.getDimensionPixelSize(R.dimen.covers_width)

    /**
     * Handler created with the constructing thread's looper; every message, whatever its code,
     * refreshes the progress views, and hideLoadingDelayed also posts through it.
     */
    private val progressHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            updateProgressBar()
        }
    }

    private val bannerHelper = BannerDialogHelper(this)

    /**
     * Reads the arguments written by newInstance; a missing track argument throws at once.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        with(arguments!!) {
            audio = getParcelable("track")!!
            trackIndex = getInt("index_track")
            isAudioFromList = getBoolean("isAudioFromList")
        }

        lyricsManager = LyricsManager(audio)
        firstRequest = lyricsManager.identifier
    }

    /**
     * Only the query is saved here; the lyrics list survives through the ViewModel instead.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("currentRequest", currentRequest)
    }

    /**
     * On a fresh start the ViewModel is pointed at lyricsItems and the identifier is searched. On
     * restore, lists left in the ViewModel are read first, then it is pointed at this instance's
     * empty lyricsItems, and the views are rebuilt: one item is shown expanded, more become
     * collapsed items.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        inflater = LayoutInflater.from(activity)

        if (savedInstanceState == null) {
            @Suppress("UNCHECKED_CAST")
            (ViewModelProviders.of(this).get(DataViewModel::class.java) as DataViewModel<List<LyricsData>>).data = lyricsItems
            lyricsEditor.setText(firstRequest)
            startRefresh()
        } else {
            currentRequest = savedInstanceState.getString("currentRequest")
            lyricsEditor.setText(currentRequest)

            val viewModel = ViewModelProviders.of(this).get(DataViewModel::class.java)
            if (viewModel.data == null) {
                @Suppress("UNCHECKED_CAST")
                (viewModel as DataViewModel<List<LyricsData>>).data = lyricsItems
                startRefresh()
            } else {
                @Suppress("UNCHECKED_CAST")
                val items = viewModel.data as List<LyricsData>
                @Suppress("UNCHECKED_CAST")
                (viewModel as DataViewModel<List<LyricsData>>).data = lyricsItems
                if (items.size == 1) {
                    showLyricsItemAt(items[0])
                } else {
                    addLyricsViews(items)
                }
            }
        }
    }

    /**
     * Also cancels lyricsRequest on top of the base class cleanup.
     */
    override fun disposeRequests() {
        super.disposeRequests()

        lyricsRequest?.dispose()
        lyricsRequest = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Canceled or failed results are ignored, so a pendingAction set before stays in place.
        if (resultCode != Activity.RESULT_OK)
            return

        when (requestCode) {
            // Voice input for the search query
            183 -> {
                // Takes the first recognition match as the new query and refreshes at once through
                // onRefreshStarted.
                val matches = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                if (matches.size > 0) {
                    lyricsEditor.setText(matches[0])
                    showLoading()

                    onRefreshStarted(null)
                }
            }
            // Access to the sd card was granted
            373 -> {
                // When a lambda is still held it runs; otherwise the task is rebuilt from the
                // bundle made by createTaskArgs.
                val result = FoldersChooserDialog.parseCallback(data, this)
                if (resultCode == Activity.RESULT_OK && result != null) {
                    if (pendingAction != null) {
                        pendingAction!!.invoke()
                    } else {
                        saveLyricsFromArgs(result.callbackBundle)
                    }
                }
                pendingAction = null
            }
        }
    }

    /**
     * Each progress callback resyncs the play controls with the service.
     */
    override fun onProgress(progress: Int) {
        showErrorView()
    }

    /**
     * Enables the seek bar and starts ticking only while this dialog's track is the service's
     * current audio; otherwise resets both times to 0:00 and stops the ticking thread.
     */
    fun showErrorView() {
        if (isCurrentAudioPlaying()) {
            playPauseButton.isSelected = PlayingService.isPlaying
            seekBar.isEnabled = true
            startProgressUpdates()
        } else {
            playPauseButton.isSelected = false
            totalTimeView.text = "0:00"
            currentTimeView.text = "0:00"
            seekBar.isEnabled = false
            seekBar.progress = 0
            stopProgressUpdates()
        }
    }

    override fun onComplete() {
        if (isCurrentAudioPlaying()) {
            playPauseButton.isSelected = PlayingService.isPlaying
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        lyricsContainer = view.findViewById(R.id.linearContainer)
        val scrollView: ScrollView = view.findViewById(R.id.scrollView)
        lyricsEditor = view.findViewById(R.id.editNewPlaylist)
        playPauseButton = view.findViewById(R.id.imagePlayPause)
        currentTimeView = view.findViewById(R.id.textCurrent)
        totalTimeView = view.findViewById(R.id.textTotal)
        seekBar = view.findViewById(R.id.seekBar)
        trashButton = view.findViewById(R.id.imageTrash)
        trashButton.setOnClickListener(this)

        editButton = view.findViewById(R.id.imageEdit)
        editButton.setOnClickListener(this)

        saveButton = view.findViewById(R.id.buttonSave)
        saveButton.setOnClickListener(this)

        addLyricsButton = view.findViewById(R.id.buttonAddLyrics)
        addLyricsButton.setOnClickListener(this)

        savedSourceView = view.findViewById(R.id.textSavedSource)

        playPauseButton.setOnClickListener(this)
        seekBar.setOnSeekBarChangeListener(this)

        // The seek bar works in steps of 1/2000 of the duration; updateProgressBar converts
        // positions to this scale, and onProgressChanged passes the raw step to
        // PlayingService.seekTo.
        seekBar.max = 2000

        // Tapping the right drawable starts speech input with request code 183, handled in
        // onActivityResult; any failure to launch shows a toast.
        lyricsEditor.setDrawableClickListener { position ->
            if (position == ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
                try {
                    val i = IntentUtils.createSpeechRecognitionIntent("Say something...")
                    startActivityForResult(i, 183)
                } catch (e: Exception) {
                    ToastManager.showShort(R.string.fnct_not_available)
                }

            }
        }


        // Search, Done, Go and Next all refresh with the editor text and consume the event; other
        // actions fall through.
        lyricsEditor.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_NEXT) {

                startRefresh()
                true
            } else {
                false
            }
        }

        isColoredProgress = ResourcesHelper
                .getBooleanFromAttr(R.attr.dialog_download_progress_colored, activity!!)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            bottomMargin = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.dialog_lyrics_margin_bottom, context!!)
        }

        // Applies the current color filter once, after all views are bound.
        onColorFilterChanged(AbsMainActivity.colorFilter)

        bannerHelper.showTopBannerAdIfNeed(view)
    }

    /**
     * The seek bar is tinted only when the theme asks for colored progress, and the two text
     * buttons only when the title is colored.
     */
    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)

        if (isColoredProgress) {
            AbsEqFragment.tintSeekBar(seekBar, colorFilter, false)
        }

        if (isTitleColored) {
            saveButton.background?.colorFilter = colorFilter
            addLyricsButton.background?.colorFilter = colorFilter
        }

        playPauseButton.background?.colorFilter = colorFilter
    }

    /**
     * Reports the error and clears the disposable held by the base class.
     */
    override fun onError(throwable: Throwable) {
        super.onError(throwable)
        Errors.toastErrorHandler(throwable)

        setDisposable(null)
    }

    /**
     * Returns the dialog to its collapsed, empty state before subscribing, so results from an
     * older refresh cannot mix with new ones.
     */
    override fun onRefreshStarted(view: View?) {
        isExpanded = false
        hideErrorView()
        disposeRequests()
        showLoading()
        updateButtons(false)
        lyricsContainer.removeAllViews()
        lyricsItems.clear()

        // Local to this call: the error callback only stores it, and doFinally reports it after
        // hiding the loader.
        var error: Throwable? = null
        setDisposable(getLyricsObservable()
                .io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .doFinally {
                    hideLoadingDelayed()
                    error?.let { onError(it) }
                }
                .doOnEach {
                    // doOnEach also fires on the terminal event, so the counter drops once more
                    // after the last list.
                    pendingRequests -= 1
                }
                .subscribe({ list ->
                    if (list.isNotEmpty()) {
                        // Expands a single result only if it is the last task's list and nothing
                        // is shown yet. With a local task emitting [] and a search emitting [x],
                        // the counter goes 2→1→0 and x opens expanded; if the local task had
                        // emitted [a], a is added collapsed and x joins it.
                        if (pendingRequests == 0 && lyricsContainer.childCount == 0 && list.size == 1) {
                            showLyricsItemAt(list[0])
                        } else {
                            addLyricsViews(list)
                        }
                    }
                }, {
                    error = it
                }))
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Stops loading and opens an empty new lyrics entry in the editor with the keyboard
            // shown.
            R.id.buttonAddLyrics -> {
                hideErrorView()
                disposeRequests()
                hideLoadingDelayed()

                showLyricsItemAt(lyricsManager.createLyricsData())
                showSoftKeyboardFor(context, getLyricsEditText())
            }

            R.id.buttonSave -> {
                // Reads the expanded item's text; text that is null or equal to savedLyrics just
                // closes the dialog.
                val text = getLyricsEditText()?.text?.toString()

                if (text != null && text != savedLyrics) {
                    lyricsItems[0].lyrics = text

                    // Task index 1: when access is already granted the first action saves and
                    // dismisses. When access must be requested, the second action saves now and
                    // only updates the source label, and the first waits in pendingAction.
                    showLoading()
                    doWithSdcardAccess(doAsync({
                        lyricsManager.saveLyricsAll(lyricsItems[0])
                    }, {
                        dismiss()
                    }, { error ->
                        Errors.toastErrorHandler(error)
                    }), doAsync({
                        lyricsManager.saveLyricsAll(lyricsItems[0])
                    }, {
                        savedLyrics = null
                        hideLoadingDelayed()
                        showSavedSource()
                    }), 1, lyricsItems[0].lyrics)
                } else {
                    dismiss()
                }
            }

            R.id.imageEdit -> showSoftKeyboardFor(context, getLyricsEditText())

            // A track from a list plays through playFromList with the icon argument; the current
            // track toggles; any other track is forced to play by index.
            R.id.imagePlayPause -> {
                if (isAudioFromList) {
                    mainActivity.listPlayer?.playFromList(trackIndex, arguments!!.getInt("icon"))
                } else if (isCurrentAudioPlaying()) {
                    mainActivity.playPause()
                } else {
                    PlayingService.forcePlay = true
                    mainActivity.playTrack(trackIndex)
                }
            }

            R.id.imageTrash -> {
                // Clears the stored lyrics, then refreshes with firstRequest; the same action is
                // given for both paths, so it runs now and again after access is granted.
                val trashAction = doAsync({
                    lyricsManager.updateLyrics()
                }, {
                    isFirstRequest = true
                    startRefresh()
                })
                doWithSdcardAccess(trashAction, trashAction, 0)
            }
        }
    }

    /**
     * Equality with the service's current audio, so it is also true while that track is paused.
     */
    private fun isCurrentAudioPlaying(): Boolean {
        return PlayingService.currentAudio == audio
    }

    /**
     * Maps position to the 0..2000 scale with integer math: position 30 and duration 240 give 30 *
     * 2000 / 240 = 250. A zero duration shows 0 rather than dividing by zero.
     */
    private fun updateProgressBar() {
        if (!isSeeking) {
            val position = PlayingService.player.position
            val duration = PlayingService.player.duration

            val progress = if (duration == 0) 0 else position * 2000 / duration

            totalTimeView.text = MediaUtils.formatSeconds(duration)
            currentTimeView.text = MediaUtils.formatSeconds(position)
            seekBar.progress = progress
        }
    }

    /**
     * Keeps at most one ticking thread; a running one makes this a no-op.
     */
    private fun startProgressUpdates() {
        if (progressThread != null && !progressThread!!.isInterrupted) {
            return
        }

        // Ticks every 100 ms through progressHandler. The loop ends on interrupt or once the dialog is
        // invalid.
        progressThread = Thread(Runnable {
            while (!Thread.interrupted()) {
                if (isInvalid) {
                    return@Runnable
                }

                // handleMessage does not read the message code; every message just triggers
                // updateProgressBar.
                progressHandler.sendEmptyMessage(2957)

                try {
                    Thread.sleep(100)
                } catch (e: InterruptedException) {
                    return@Runnable
                }
            }
        })

        progressThread!!.priority = Thread.MIN_PRIORITY
        progressThread!!.start()
    }

    /**
     * Interrupts the thread and drops the reference, so the next startProgressUpdates makes a
     * fresh one.
     */
    private fun stopProgressUpdates() {
        if (progressThread != null && !progressThread!!.isInterrupted) {
            progressThread!!.interrupt()
            progressThread = null
        }
    }

    /**
     * Only drags by the user seek; progress set by updateProgressBar is ignored here.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            PlayingService.seekTo(progress)
            currentTimeView.text = MediaUtils.formatSeconds(PlayingService.player.position)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        isSeeking = true
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        isSeeking = false
    }

    /**
     * Drops pending ticks and any delayed loader hide, and disposes the latest doAsync so its
     * callbacks are not delivered after stop.
     */
    override fun onStop() {
        super.onStop()
        progressHandler.removeCallbacksAndMessages(null)

        if (fetchSubscription != null && !fetchSubscription!!.isDisposed) {
            fetchSubscription?.dispose()
        }
    }

    /**
     * Detaches from the activity's progress callbacks and stops ticking; onResume attaches again
     * and resyncs.
     */
    override fun onPause() {
        super.onPause()
        mainActivity.setProgressListener(null)
        progressHandler.removeCallbacksAndMessages(null)
        stopProgressUpdates()
    }

    override fun onResume() {
        super.onResume()

        mainActivity.setProgressListener(this)
        showErrorView()
    }

    internal fun showLoading() {
        pullToRefreshAttacher.setRefreshing(true)
    }

    /**
     * Hides the refresh indicator 100 ms later through progressHandler; onPause and onStop clear
     * that post.
     */
    internal fun hideLoadingDelayed() {
        progressHandler.postDelayed({
            pullToRefreshAttacher.setRefreshing(false)
            headerTransformer.hideHeaderView()
        }, 100)
    }

    /**
     * Looks only at the first child, which is the single item when expanded; null when the
     * container is empty.
     */
    private fun getLyricsEditText(): EditText? {
        return lyricsContainer.getChildAt(0)?.findViewById(R.id.textLyrics)
    }

    private fun getLyricsObservable(): Observable<List<LyricsData>> {
        val tasks = createLyricsTasks()

        // Must be set before subscription, because every event lowers this counter.
        pendingRequests = tasks.size

        // concat subscribes to each task only after the one before completes, so local lyrics
        // always come before search results.
        return Observable.concat<List<LyricsData>>(tasks)
    }

    private fun createLyricsTasks(): MutableList<Observable<List<LyricsData>>> {
        val tasks = mutableListOf<Observable<List<LyricsData>>>()
        val request: String
        // The flag is used once: it switches the query back to the identifier and then clears
        // itself.
        request = if (isFirstRequest) {
            isFirstRequest = false
            firstRequest
        } else {
            lyricsEditor.text.toString()
        }
        currentRequest = request

        // *** Fetching local lyrics
        val idTag = audio.fileName
        // The tag is read only when the audio has a file name; a failing read gives an empty list.
        var mergedObservable =
                if (idTag != null) {
                    Observable
                            .fromCallable {
                                lyricsManager.loadLyrics()?.let { lyricsData ->
                                    listOf(lyricsData)
                                } ?: emptyList()
                            }
                            .onErrorReturn { emptyList() }
                } else null

        // A working cache means marked lyrics in the tag or any lyrics in the database; with it, a
        // search on the identifier is skipped.
        var hasWorkingCache = mergedObservable != null && lyricsManager.isTagLyricsMarked()
        val cacheObservable: Observable<List<LyricsData>>? = if (lyricsManager.hasLyricsInDb()) {
            hasWorkingCache = true
            Observable
                    .fromCallable {
                        lyricsManager.loadLyricsFromDb()?.let { lyricsData ->
                            listOf(lyricsData)
                        } ?: emptyList()
                    }
                    .onErrorReturn { emptyList() }
        } else null

        // Tag results come first in the merged list, then database results.
        mergedObservable = mergeObservables(mergedObservable, cacheObservable)

        // VK lyrics are queried only for VK audio with a non-zero lyricsId; a failure gives an
        // empty list.
        val vkObservable: Observable<List<LyricsData>>? =
                if (audio is VkAudio && (audio as VkAudio).lyricsId != 0L) {
                    lyricsManager.loadVkLyrics().map { listOf(it) }.onErrorReturn { emptyList() }
                } else null

        // VK results go ahead of tag and database results.
        mergedObservable = mergeObservables(vkObservable, mergedObservable)

        mergedObservable?.let { tasks.add(it) }

        // *** Fetching lyrics from online sources
        if (currentRequest != firstRequest || !hasWorkingCache) {
            // The search runs when the query differs from the identifier or no working cache
            // exists. New results are filtered against what is shown, stored under the query and
            // emitted; any failure gives an empty list.
            val search = lyricsManager.searchLyrics(mainActivity, request).map { newLyricsItems ->
                val checkedList = newLyricsItems.filterNewLyrics()
                if (checkedList.isNotEmpty()) {
                    lyricsManager.storeLyrics(checkedList, request)
                }
                checkedList
            }.onErrorReturn {
                emptyList()
            }

            // Results stored earlier for this query are read instead of searching again.
            val hasCache = lyricsManager.hasQuery(request)

            if (hasCache) {
                val cacheObservable = Observable
                        .fromCallable {
                            val list = lyricsManager.findLyricsByQuery(request)
                            // A null or empty stored list falls back to the search, blocking on
                            // the same io thread.
                            if (list?.isEmpty() != false) search.blockingFirst() else list
                        }
                        .onErrorReturn { emptyList() }

                tasks.add(cacheObservable)
            } else {
                tasks.add(search)
            }
        }

        return tasks
    }

    /**
     * Either argument may be null; when both exist, zip pairs their first lists and emits the
     * first argument's items followed by the second's.
     */
    private fun mergeObservables(vkObservable: Observable<List<LyricsData>>?,
                                 otherObservable: Observable<List<LyricsData>>?): Observable<List<LyricsData>>? =
            when {
                vkObservable == null && otherObservable == null -> null
                vkObservable == null -> otherObservable
                otherObservable == null -> vkObservable
                else -> Observable.zip(vkObservable, otherObservable,
                        BiFunction<List<LyricsData>, List<LyricsData>, List<LyricsData>> { first, second -> first + second })
            }

    /**
     * Keeps items whose trimmed text is not shown yet and not repeated later in this list, so the
     * last copy of a duplicate wins. With [A, B, A'] where A' trims to A, the result is [B, A'].
     */
    private fun List<LyricsData>.filterNewLyrics(): List<LyricsData> {
        val checkedList = mutableListOf<LyricsData>()
        forEachIndexed { position, lyricsData ->
            val existingPosition = findLyricsIndex(lyricsData)
            if (existingPosition == null) {
                for (k in position + 1 until size) {
                    val newLyricsTrim = lyricsData.lyrics.trim()
                    val followingLyricsTrim = get(k).lyrics.trim()
                    if (newLyricsTrim == followingLyricsTrim)
                        return@forEachIndexed
                }
                checkedList += lyricsData
            }
        }
        return checkedList
    }

    /**
     * Linear scan on trimmed text; returns the first match in lyricsItems or null.
     */
    private fun findLyricsIndex(lyricsData: LyricsData): Int? {
        for (i in 0 until lyricsItems.size) {
            val existingLyricsTrim = lyricsItems[i].lyrics.trim()
            val newLyricsTrim = lyricsData.lyrics.trim()
            if (existingLyricsTrim == newLyricsTrim) {
                return i
            }
        }
        return null
    }

    /**
     * Items already shown are skipped. Each item goes into lyricsItems and the container at the
     * same index, so both stay aligned.
     */
    private fun addLyricsViews(items: List<LyricsData>) {
        items.forEach { lyricsData ->
            if (findLyricsIndex(lyricsData) != null) return@forEach
            // -2 marks lyrics read from the tag, -3 lyrics from VK
            val localData = lyricsData.id == -2L
            val vkData = lyricsData.id == -3L
            // Database lyrics are found by exact, untrimmed text match with what the database
            // holds.
            val databaseCache = !localData && !vkData && lyricsManager.getLyricsInDb() == lyricsData.lyrics
            // Tag, VK and database items are inserted at the top and others appended. A merged
            // list [vk, tag, db] therefore ends up shown as db, tag, vk above any search results.
            val newItemIndex = if (localData || vkData || databaseCache) 0 else lyricsItems.size
            val lyricsView = createLyricsView(lyricsData, false, localData, databaseCache, vkData)
            lyricsItems.add(newItemIndex, lyricsData)
            lyricsContainer.addView(lyricsView, newItemIndex)
        }
    }

    /**
     * An explicit lyricsData wins over index; with neither, nothing happens. The first call
     * collapses everything to this one expanded item.
     */
    internal fun showLyricsItemAt(lyricsData: LyricsData? = null, index: Int = 0) {
        val item = lyricsData ?: lyricsItems.getOrNull(index)
        if (item != null) {
            if (!isExpanded) {
                isExpanded = true
                // Taken from the argument only, so opening by index leaves savedLyrics null and
                // any non-empty text counts as changed.
                savedLyrics = lyricsData?.lyrics

                lyricsContainer.removeAllViews()
                // Here any positive id is labelled as cache, unlike addLyricsViews, which compares
                // text.
                lyricsContainer.addView(
                    createLyricsView(item, true, item.id == -2L,
                            item.id > 0L, item.id == -3L))
                lyricsItems.clear()
                lyricsItems.add(item)

                updateButtons(true)
            }

            showSavedSource(item)
        }
    }

    /**
     * Defaults to the first item, which is the expanded one.
     */
    private fun showSavedSource(lyricsData: LyricsData = lyricsItems[0]) {
        savedSourceView.setText(getSourceTextRes(lyricsData))
    }

    /**
     * Any id other than -2 and -3 is shown as database lyrics.
     */
    private fun getSourceTextRes(lyricsData: LyricsData): Int = when (lyricsData.id) {
        -2L -> R.string.dialog_lyrics_text_from_tag
        -3L -> R.string.dialog_lyrics_text_from_vk
        else -> R.string.dialog_lyrics_text_from_database
    }

    fun expandLyricsTag(lyricsData: LyricsData, needAd: Boolean) {
        // When needAd is set and the tag lyrics are not marked yet, the database lyrics are
        // cleared before saving; this path does not ask for storage access.
        val isMarkLyricsAdFromTag = needAd && !lyricsManager.isTagLyricsMarked()

        doAsync({
            if (isMarkLyricsAdFromTag) {
                lyricsManager.clearLyricsInDb()
            }
            lyricsManager.saveLyricsIfNeeded(lyricsData, lyricsData.lyrics)
        }, {
            hideLoadingDelayed()
            showLyricsItemAt(lyricsData)
        })()
    }

    fun expandLyricsVkOrCache(lyricsData: LyricsData) {
        // Task index 2; the same action is given for both paths, so it runs now and again after
        // access is granted.
        val expandLyricsVkAction = doAsync({
            lyricsManager.saveLyricsAll(lyricsData)
        }, {
            hideLoadingDelayed()
            showLyricsItemAt(lyricsData)
        })
        doWithSdcardAccess(expandLyricsVkAction, expandLyricsVkAction, 2, lyricsData.lyrics)
    }

    /**
     * Expanded shows trash, edit and the source label and hides Add; Save becomes INVISIBLE,
     * keeping its space until watchTextChanges reveals it. Collapsed hides Save fully.
     */
    private fun updateButtons(expanded: Boolean) {
        val editableViewsVisibility = if (expanded) View.VISIBLE else View.GONE
        val lyricsSourceVisibility = if (expanded) View.GONE else View.VISIBLE
        val saveButtonVisibility = if (expanded) View.INVISIBLE else View.GONE

        trashButton.visibility = editableViewsVisibility
        editButton.visibility = editableViewsVisibility
        savedSourceView.visibility = editableViewsVisibility
        addLyricsButton.visibility = lyricsSourceVisibility
        saveButton.visibility = saveButtonVisibility

        if (expanded) {
            // Each expansion adds one more watcher to the new editor view.
            getLyricsEditText()?.let {
                watchTextChanges(it, saveButton)
            }
        }
    }

    private fun createTaskArgs(taskIndex: Int, lyrics: String?): Bundle {
        // An explicit text wins over the first item's lyrics; when both are null the key is left
        // out of the bundle.
        val text = lyrics ?: lyricsItems.getOrNull(0)?.lyrics
        val bundle = Bundle()
        bundle.putInt("task_sdcard_arg_index", taskIndex)
        // Always 0, which points at the expanded item when saveLyricsFromArgs reads it back.
        bundle.putInt("task_sdcard_arg_lyrics_index", 0)
        if (text != null) {
            bundle.putString("task_sdcard_arg_lyrics", text)
        }
        return bundle
    }

    // Runs the action at once, or keeps it until the access to the sd card is granted
    internal fun doWithSdcardAccess(onAction: () -> Unit, onRequestAction: (() -> Unit)? = null,
                                   taskIndex: Int, lyrics: String? = null) {
        // Without a file name the action runs at once. When checkFolderAccess returns false,
        // onRequestAction runs now and onAction waits for request 373; a later call replaces an
        // earlier waiting action.
        val path = audio.fileName
        if (path != null && !MultipleActionLocalController.checkFolderAccess(path, 373, this, createTaskArgs(taskIndex, lyrics))) {
            onRequestAction?.invoke()
            pendingAction = onAction
        } else {
            onAction()
        }
    }

    /**
     * Builds a lambda and does no work until it is invoked. Each run replaces fetchSubscription
     * without disposing the older one, is bound to ON_DESTROY, and on error hides the loader,
     * calls onErrorAction and logs.
     */
    internal fun doAsync(onAction: () -> Unit, onSubscribeAction: (() -> Unit)? = null,
                        onErrorAction: ((Throwable) -> Unit)? = null): () -> Unit = {
        fetchSubscription = Async.fromCallable(Callable { onAction() })
                .io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe({
                    onSubscribeAction?.invoke()
                }, {
                    hideLoadingDelayed()
                    onErrorAction?.invoke(it)
                    AppLogger.logException("Error during working with lyrics", it)
                })
    }

    private fun saveLyricsFromArgs(data: Bundle?) {
        if (data == null) return
        val taskIndex = data.getInt("task_sdcard_arg_index", -1)
        // Indexes outside 0..3 are ignored; 0 clears lyrics, 1 saves and dismisses, 2 and 3 save
        // and expand.
        if (taskIndex !in 0..3) return
        var lyricsIndex = -1
        var lyricsText: String? = null
        if (taskIndex != 0) {
            lyricsIndex = data.getInt("task_sdcard_arg_lyrics_index", -1)
            lyricsText = data.getString("task_sdcard_arg_lyrics")
            // Non-zero tasks need a valid item index or a text; with neither there is nothing to
            // save.
            if (lyricsIndex !in 0 until lyricsItems.size && lyricsText == null) return
        }
        val onAction: () -> Unit = {
            if (taskIndex != 0) {
                if (lyricsIndex !in 0 until lyricsItems.size) {
                    // With no matching item the bundled text is saved: for bundle (2, index 0,
                    // "x") and an empty list, "x" is saved and the later showLyricsItemAt(null, 0)
                    // finds nothing to show.
                    lyricsManager.saveLyricsAll(lyrics = lyricsText)
                } else {
                    lyricsManager.saveLyricsAll(lyricsItems[lyricsIndex])
                }
            } else {
                lyricsManager.updateLyrics()
            }
        }
        val onSubscribeAction: () -> Unit = {
            when (taskIndex) {
                0 -> {
                    isFirstRequest = true
                    startRefresh()
                }
                1 -> dismiss()
                else -> {
                    hideLoadingDelayed()
                    showLyricsItemAt(null, lyricsIndex)
                }
            }
        }
        // Only save tasks report errors; a failed clear stays silent apart from the log.
        val onErrorAction: (Throwable) -> Unit = { error ->
            if (taskIndex != 0) {
                Errors.toastErrorHandler(error)
            }
        }
        doAsync(onAction, onSubscribeAction, onErrorAction)()
    }

    /**
     * Expanded views are editable with no header, fade or arrow. Collapsed views get a header and
     * a read-only preview, and for tag, cache or VK items also a source label, an edit icon and an
     * expand icon in place of the save icon.
     */
    private fun createLyricsView(lyricsData: LyricsData, expanded: Boolean,
                                 isTag: Boolean, isCache: Boolean, isVk: Boolean): View {
        val view = inflater.inflate(R.layout.item_lyrics, null)
        val lyricsText = view.findViewById<EditText>(R.id.textLyrics)
        val shadowView = view.findViewById<View>(R.id.textLyricsShadow)
        val expandArrow = view.findViewById<ImageView>(R.id.imageArrow)

        lyricsText.setText(lyricsData.lyrics.trim())

        if (expanded) {
            view.visibility = View.VISIBLE
            shadowView.visibility = View.GONE
            view.findViewById<View>(R.id.linearAudio).visibility = View.GONE
            expandArrow.visibility = View.GONE
            lyricsText.setPadding(ResourcesHelper.dpToPx(2), ResourcesHelper.dpToPx(8), 0, 0)
            ViewUtils.setMargins(lyricsText, top = 0)
        } else {
            val typeDefined = isTag || isCache || isVk

            val saveImageView = view.findViewById<ImageView>(R.id.imageSave)

            if (typeDefined) {
                with(view.findViewById<TextView>(R.id.textSource)) {
                    // Tag takes priority over cache, and cache over VK.
                    visibility = View.VISIBLE
                    setText(if (isTag) R.string.dialog_lyrics_text_from_tag else if (isCache) R.string.dialog_lyrics_text_from_database else R.string.dialog_lyrics_text_from_vk)
                }

                with(view.findViewById<View>(R.id.imageEdit)) {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        disposeRequests()
                        hideLoadingDelayed()

                        showLyricsItemAt(lyricsData)
                        showSoftKeyboardFor(context, getLyricsEditText())
                    }
                }

                with(view.findViewById<ImageView>(R.id.imageSave)) {
                    setImageResource(ResourcesHelper.resolveAttrResourceId(
                        R.attr.dialog_lyrics_ic_expand, this@LyricsDialog.context!!))
                    visibility = View.VISIBLE
                }
            } else {
                saveImageView.setImageResource(ResourcesHelper.resolveAttrResourceId(
                    R.attr.dialog_lyrics_ic_save, context!!))
            }

            // Tag items expand through expandLyricsTag and VK or cache items through
            // expandLyricsVkOrCache; other items are saved with task index 2 and then expanded.
            saveImageView.setOnClickListener {
                if (typeDefined) {
                    if (isTag) {
                        expandLyricsTag(lyricsData, true)
                    } else {
                        expandLyricsVkOrCache(lyricsData)
                    }
                } else {
                    showLoading()
                    doWithSdcardAccess(doAsync({
                        lyricsManager.saveLyricsAll(lyricsData)
                    }, {
                        hideLoadingDelayed()
                        showLyricsItemAt(lyricsData)
                    }, { error ->
                        Errors.toastErrorHandler(error)
                    }), null, 2, lyricsData.lyrics)
                }
            }

            // Optional theme background laid over the item as a fade; null when the attribute
            // gives no drawable.
            val shadowContainer: View? = ResourcesHelper
                    .getDrawableFromAttr(R.attr.dialog_lyrics_item_hidden_background, activity!!)
                    ?.let { background ->
                        val container = FrameLayout(activity!!)
                        container.setBackgroundDrawable(background)
                        val layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        (view as ViewGroup).addView(container, layoutParams)
                        container
                    }

            val artistView = view.findViewById<TextView>(R.id.textArtist)
            val titleView = view.findViewById<TextView>(R.id.textTitle)
            var artist = lyricsData.artist
            var title = lyricsData.title
            // Without a title the artist field may hold both parts split by a hyphen
            if (title.isBlank()) {
                // Text before the first hyphen becomes the title and the rest the artist: "Foo -
                // Bar" shows as artist "Bar" and title " - Foo".
                val hyphen = artist.indexOf('-')
                if (hyphen != -1) {
                    title = artist.substring(0, hyphen).trim()
                    artist = artist.substring(hyphen + 1).trim()
                }
            }
            artistView.text = artist
            if (!title.isBlank()) {
                // The separator appears only when there is an artist to separate from.
                titleView.text = (if (!artist.isBlank()) " - " else "") + title
            }
            view.tag = false

            // Collapsed previews cannot be focused or typed into; editing happens only in the
            // expanded view.
            with(lyricsText) {
                isFocusable = false
                isFocusableInTouchMode = false
                isCursorVisible = false

                if (bottomMargin != 0) {
                    ViewUtils.setMargins(lyricsText, 0, 0, 0, bottomMargin)
                }

                post {
                    // Show the fade and the arrow only when the lyrics don't fit into the item
                    val isCut = (lyricsText.layout?.height ?: 0) > lyricsText.height
                    // Measured in a post so the text has been laid out; a missing layout counts as
                    // not cut.
                    val fadeVisibility = if (isCut) View.VISIBLE else View.GONE
                    shadowContainer?.visibility = fadeVisibility
                    shadowView.visibility = fadeVisibility
                    expandArrow.visibility = fadeVisibility
                }
            }

        }
        return view
    }

    private fun watchTextChanges(editText: EditText, targetView: View) {
        // A one-element array so the anonymous watcher can change it; true while the target is
        // VISIBLE.
        val hidden = booleanArrayOf(false)
        editText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Toggles only when the changed state flips. With savedLyrics "abc", typing "abcd"
                // shows Save, and going back to "abc" or clearing the text hides it again.
                if (hidden[0] xor (savedLyrics != editText.text.toString() && editText.text.toString().isNotEmpty())) {
                    targetView.visibility = if (hidden[0]) {
                        hidden[0] = false
                        View.INVISIBLE
                    } else {
                        hidden[0] = true
                        View.VISIBLE
                    }
                }
            }
        })
    }

    companion object {
        /**
         * Writes the argument keys that onCreate reads, plus the icon read when playing from a
         * list.
         */
        fun newInstance(audio: AbsAudio, index: Int,
                        isAudioFromList: Boolean, icon: Int): LyricsDialog {
            val dialog = LyricsDialog()

            dialog.putArgs {
                putParcelable("track", audio)
                putInt("index_track", index)
                putBoolean("isAudioFromList", isAudioFromList)
                putInt("icon", icon)
            }

            return dialog
        }

        /**
         * Does nothing when either argument is null; otherwise focuses the editor, moves the
         * cursor to the end and forces the keyboard open.
         */
        fun showSoftKeyboardFor(context: Context?, editText: EditText?) {
            if (editText != null && context != null) {
                editText.requestFocus()
                editText.setSelection(editText.text.length)

                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY)
            }
        }
    }
}
