package air.stellio.player

import air.stellio.player.Activities.ShowCaseDialog
import air.stellio.player.Datas.CoverImageColor
import air.stellio.player.Datas.CoverImageData
import air.stellio.player.Datas.LyricsEncData
import air.stellio.player.Datas.TagEncData
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Dialogs.DownloadingDialog
import air.stellio.player.Fragments.local.TracksLocalFragment
import air.stellio.player.menu.LocalSection
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.w.BackKeyListener
import air.stellio.player.Datas.w.ProgressListener
import air.stellio.player.Datas.w.RefreshListener
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Fragments.AbsTracksFragment
import air.stellio.player.Fragments.BaseFragment
import air.stellio.player.Fragments.PlaybackFragment
import air.stellio.player.Fragments.QueueFragment
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.ad.AdController
import io.marketing.dialogs.MarketingDialogManager
import air.stellio.player.Helpers.CheckMediaChangeWorker
import air.stellio.player.backup.events.BackupEvent
import air.stellio.player.backup.utils.BackupDialogUtils
import air.stellio.player.Apis.LyricsLoader
import air.stellio.player.Datas.json.LyricsData
import air.stellio.player.vk.data.VkAccount
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.Helpers.PlaylistCreator
import air.stellio.player.Helpers.SearchBarHelper
import air.stellio.player.Helpers.securePreferences
import air.stellio.player.Services.PlayingService
import air.stellio.player.Tasks.NativeScanListener
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Views.SlidingUpPanel
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListAdapter
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import io.reactivex.Observable
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.util.Locale

/**
 * The main screen: the sliding menu, the list screens in the content frame, the now-playing
 * panel with its queue, and the search bar in the toolbar. It also stands for the app's native
 * library in its companion (tags, lyrics, covers and the media scan go through [nativeBridge]).
 */
class MainActivity : AbsMainActivity() {

    interface ActionBarScrollListener {
        fun sendActionBarScroll(id: Int, offset: Int, visibleHeight: Int, delta: Int, animate: Boolean)

        /** Hands the listener the activity's handler for the scroll its own lists report. */
        fun setMainScrollChangeSender(obtainScroll: (scrollValue: Int, isShown: Boolean, shuffleScrollIndex: Int?, isUserTouch: Boolean) -> Unit)
    }

    /** Lyrics search outside the store build. */
    class LyricsProvider {
        fun search(query: String): Observable<out List<LyricsData>> = LyricsLoader.loadLyrics(query)
    }

    /**
     * Tracks whether the cover pager is being dragged, so pages do not animate their covers
     * while it moves.
     */
    class PagerHelper {
        private var scrollState = 0

        fun onPageScrollStateChanged(state: Int) {
            scrollState = state
        }

        fun isScrolling(): Boolean = scrollState != 0
    }

    /**
     * Resolves the player licence at start: the store's inventory decides, and without a store
     * answer the saved licence stays.
     */
    class MainPackageLicenseChecker(val activity: MainActivity) {
        fun check() {
            purchaseChecker(activity)
                .queryProducts(listOf("stellio_all_inclusive", "stellio_premium"))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ CheckLicenseInAppAction(this, null).invoke(it) }, { error ->
                    AppLogger.logException("license check failed", error)
                    activity.onLicenseResolved(GooglePlayPurchaseChecker.playerLicense)
                })
        }
    }

    private val colorFilterListeners = ArrayList<ColorFilterListener>()
    private val toolbarDoubleClickListeners = ArrayList<() -> Boolean>()
    private val actionBarScrollListeners = ArrayList<ActionBarScrollListener>()
    private val pendingActions = ArrayList<() -> Unit>()
    private val firebaseConfigSubject = PublishSubject.create<Unit>()
    private val pagerHelper = PagerHelper()
    private var purchaseChecker: GooglePlayPurchaseChecker? = null
    private var isResumedOnce = false
    private var lastToolbarClick = 0L
    private var offsetAnimator: ValueAnimator? = null
    private val authActions = ArrayList<() -> Unit>()
    private var onResumeCallback: (() -> Boolean)? = null
    private var onPauseCallback: (() -> Boolean)? = null
    val lyricsProvider = LyricsProvider()
    lateinit var marketingDialogManager: MarketingDialogManager
        private set

    var searchBarHelper: SearchBarHelper? = null
        private set
    var refreshListener: RefreshListener? = null
        private set
    var backKeyListener: BackKeyListener? = null
        private set
    var progressListener: ProgressListener? = null
        private set

    private lateinit var playerPanel: SlidingUpPanel
    private lateinit var queuePanel: SlidingUpPanel

    override val layoutId: Int
        get() = R.layout.main_screen

    val playbackFragment: PlaybackFragment?
        get() = supportFragmentManager.findFragmentByTag(PlaybackFragment.TAG) as PlaybackFragment?

    /** The list screen shown in the content frame, if it is a tracks list it plays from. */
    val listPlayer: AbsTracksFragment<*, *>?
        get() = supportFragmentManager.findFragmentById(R.id.content) as? AbsTracksFragment<*, *>

    val statusBarPadding: Int
        get() = statusBarMargin

    override fun onCreate(data: Bundle?) {
        super.onCreate(data)
        isRunning = true
        if (data == null) {
            // Each launch is a session; ads and marketing dialogs count them.
            App.pref.edit().putInt("session_num", App.pref.getInt("session_num", 0) + 1).apply()
            handleIntent(intent)
        }
        // The player's id in the dialogs service is 1.
        marketingDialogManager = MarketingDialogManager(this, App.pref, 1, MarketingDataSupplier(this))
        marketingDialogManager.checkDialogRequest(false, true)
    }

    override fun initViews(savedInstanceState: Bundle?) {
        super.initViews(savedInstanceState)
        playerPanel = findViewById(R.id.playerPanel)!!
        queuePanel = findViewById(R.id.queuePanel)!!
        playerPanel.setCollapsedHeight(ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.control_height, this))
        queuePanel.setCollapsedHeight(ResourcesHelper.dpToPx(48))
        queuePanel.addPanelListener { expanded -> if (expanded) onQueueShown() }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.playbackContainer, PlaybackFragment(), PlaybackFragment.TAG)
                .replace(R.id.queueContainer, QueueFragment(), "QueueFragment")
                .commit()
            showFragment(App.pluginController.createSection(AbsState.getActivePluginId()).fragment)
        }
        bindPlayingService()
        scanIfNeeded()
        // Library changes are watched in the background once storage may be read.
        if (hasWritePermission()) CheckMediaChangeWorker.startCheckMediaWork(this)
        listContainerBanner = findViewById<ViewGroup>(R.id.relativeContainer)!!
        initAdControllerIfNeed()
        MainPackageLicenseChecker(this).check()
        if (App.pref.getBoolean("check_player_update", true)) App.handler.post(CheckPlayerVersionRunnable(this))
        if (!App.pref.getBoolean("showcase_startup_shown", false)) {
            App.pref.edit().putBoolean("showcase_startup_shown", true).apply()
            postAction { showShowCase(ShowCaseDialog.ShowCaseMode.StartUpList) }
        }
    }

    /** The overflow items (sleep timer, equalizer, settings) that the options dialog lists. */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.bar_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * A panel item chosen in another screen arrives as the menu_item action with the item id; the
     * new-tracks notification's tap plays the recently added list.
     */
    private fun handleIntent(intent: Intent?) {
        App.analyticManager.mayTrackWidgetEngagement(intent)
        if (intent?.action == "air.stellio.player.action.menu_item") {
            val itemId = intent.getIntExtra("itemId", 0)
            postAction { menuFragment.selectItem(itemId, false) }
        } else if (intent?.action == "air.stellio.player.action.play_recently_added") {
            // The recently added list is playlist 1.
            val state = LocalState(LocalSection.DEFAULT.playlist(),
                getString(R.string.recently_added), path = "1")
            postAction {
                playAudios(state.currentAudioList, 0, false, true, true)
                showFragment(TracksLocalFragment().withState(state))
            }
        } else if (intent?.action == "air.stellio.player.action.downloads") {
            // A tap on the download notification opens the downloads.
            postAction { DownloadingDialog().showIfAbsent(supportFragmentManager, "DownloadingDialog") }
        }
    }

    override fun onResume() {
        super.onResume()
        App.instance.reloadThemeIfChanged()
        isResumedOnce = true
        val actions = ArrayList(pendingActions)
        pendingActions.clear()
        actions.forEach { it() }
        // A change of backed-up data that App left unhandled (backups off) offers the backup.
        if (EventBus.getDefault().getStickyEvent(BackupEvent::class.java) != null) BackupDialogUtils.showDialogIfNeeded(supportFragmentManager)
        // The callback tells whether a swipe anywhere may open the menu (a host on its first tab).
        onResumeCallback?.let { slidingMenu.touchModeAbove = if (it()) SlidingMenu.TOUCHMODE_FULLSCREEN else SlidingMenu.TOUCHMODE_NONE }
    }

    override fun onPause() {
        super.onPause()
        onPauseCallback?.invoke()
    }

    fun setOnResumeCallback(cb: (() -> Boolean)?) {
        onResumeCallback = cb
    }

    fun setOnPauseCallback(cb: (() -> Boolean)?) {
        onPauseCallback = cb
    }

    /** Runs the action now when VK is signed in, else once the VK sign-in completes. */
    fun runAfterAuth(action: () -> Unit) {
        if (VkAccount.getInstance().hasAccessToken) action() else authActions.add(action)
    }

    override fun onMessageReceived(messageEvent: MessageBundleBuilder) {
        super.onMessageReceived(messageEvent)
        if (messageEvent.message == "air.stellio.player.action.vk_log_in") {
            val actions = ArrayList(authActions)
            authActions.clear()
            actions.forEach { it() }
            RestoreBindKeysAction(this, VkAccount.getInstance())()
        }
    }

    /** Emits the banner built on the activity's ad controller; users without ads get nothing. */
    fun <T : Any> createAdBanner(create: (AdController) -> T): Observable<T> =
        adController?.let { Observable.just(create(it)) } ?: Observable.empty()

    override fun onDestroy() {
        isRunning = false
        purchaseChecker?.destroy()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (searchBarHelper?.onActivityResult(requestCode, resultCode, data) == true) return
        purchaseChecker?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back closes, in order: the menu, the queue, the now-playing panel, the list screen's own
     * state, then the back stack.
     */
    override fun onBackPressed() {
        when {
            slidingMenu.isMenuShowing() -> slidingMenu.showContent(true)
            queuePanel.isExpanded() -> queuePanel.collapsePanel()
            playerPanel.isExpanded() -> playerPanel.collapsePanel()
            backKeyListener?.onBackPressed() == true -> Unit
            else -> super.onBackPressed()
        }
    }

    override fun handleMenuKey(): Boolean {
        slidingMenu.toggle(true)
        return true
    }

    override fun isWithTabs(): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.content)
        return fragment is air.stellio.player.vk.fragments.AbsHostFragment
    }

    // Colours

    override fun addColorFilterListener(listener: ColorFilterListener) {
        if (!colorFilterListeners.contains(listener)) colorFilterListeners.add(listener)
    }

    override fun removeColorFilterListener(listener: ColorFilterListener) {
        colorFilterListeners.remove(listener)
    }

    /**
     * The accent follows the playing track: its palette slot, or the colour taken from its cover
     * when the theme colours by cover.
     */
    fun applyAccentColor(color: Int) {
        currentColor = color
        val filter = air.stellio.player.Utils.ColorUtils.createTintFilter(color)
        colorFilter = filter
        if (mActionBarColored) setActionBarColor(color)
        ArrayList(colorFilterListeners).forEach { it.onColorFilterChanged(filter) }
    }

    override fun onTrackChanged() {
        super.onTrackChanged()
        if (!darkTheme) applyAccentColor(getColorAt(PlayingService.currentPosition))
        refreshListener?.onNeedToRefresh(true, false)
        playbackFragment?.onTrackChanged()
    }

    // Fragments and navigation

    fun showFragment(fragment: Fragment) {
        selectPluginItem(fragment, false, true, false)
    }

    /**
     * Shows a panel item's screen in the content frame and closes the menu.
     */
    fun selectPluginItem(fragment: Fragment, addToBackStack: Boolean, closeMenu: Boolean, animate: Boolean) {
        closeSearch()
        val ft = supportFragmentManager.beginTransaction()
        if (addToBackStack) ft.addToBackStack(null)
        else supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        ft.replace(R.id.content, fragment).commitAllowingStateLoss()
        if (closeMenu) closeMenu(animate)
        onNewFragmentShown()
    }

    fun onNewFragmentShown() {
        showActionBar(animated = false)
        invalidateOptionsMenu()
    }

    fun selectState(state: AbsState<*>, force: Boolean = false) {
        menuFragment.selectMenuItemByState(state, force)
    }

    fun findQueueFragment(): QueueFragment? =
        supportFragmentManager.findFragmentById(R.id.queueContainer) as QueueFragment?

    fun refreshPlaylistViews() {
        findQueueFragment()?.refreshQueue(false, false, true)
        playbackFragment?.onQueueChanged()
    }

    fun onQueueShown() {
        findQueueFragment()?.refreshQueue(true, false, true)
    }

    fun queuePanel(): SlidingUpPanel = queuePanel

    fun playerPanel(): SlidingUpPanel = playerPanel

    /**
     * Runs the action once the activity is resumed, at once if it already is.
     */
    fun postAction(action: () -> Unit) {
        if (isResumedOnce && isActivityStarted()) action() else pendingActions.add(action)
    }

    fun setRefreshListener(listener: RefreshListener?) {
        refreshListener = listener
    }

    fun setBackKeyListener(listener: BackKeyListener?) {
        backKeyListener = listener
    }

    fun setProgressListener(listener: ProgressListener?) {
        progressListener = listener
    }

    /**
     * The list clips under the bar only when its content is taller than the visible area.
     */
    fun shouldClipToList(listView: AbsListView, adapter: ListAdapter?): Boolean {
        val count = adapter?.count ?: 0
        if (count == 0 || listView.childCount == 0) return false
        return listView.lastVisiblePosition < count - 1 || listView.getChildAt(listView.childCount - 1).bottom > listView.height
    }

    fun createWaitIndicator(container: ViewGroup): Pair<View, Drawable?> {
        val progressBar = ProgressBar(this)
        progressBar.isIndeterminate = true
        progressBar.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return progressBar to progressBar.indeterminateDrawable
    }

    /**
     * The "show more" row of a result list: a label with an arrow that takes the accent colour.
     */
    fun createListItem(parent: ViewGroup): Pair<View, Drawable?> {
        val text = TextView(parent.context)
        text.text = getString(R.string.search_show_more)
        text.gravity = Gravity.CENTER_VERTICAL
        val padding = ResourcesHelper.dpToPx(16)
        text.setPadding(padding, padding, padding, padding)
        val arrow = resources.getDrawable(R.drawable.ic_arrow).mutate()
        text.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null)
        text.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return text to arrow
    }

    // Toolbar and search

    fun showActionBar(animated: Boolean) {
        offsetAnimator?.cancel()
        if (animated && actionBarOffset != 0) {
            offsetAnimator = OffsetAnimatorCreator(ContentOffsetSetter(this, ::sendActionBarScroll, 0))
                .createOffsetAnimator(actionBarOffset, 0).also { it.start() }
        } else {
            ContentOffsetSetter(this, ::sendActionBarScroll, 0).applyContentOffset(0)
        }
    }

    private fun sendActionBarScroll(id: Int, offset: Int, visibleHeight: Int, delta: Int, animate: Boolean) {
        actionBarScrollListeners.forEach { it.sendActionBarScroll(id, offset, visibleHeight, delta, animate) }
    }

    fun actionBarHeight(): Int = actionBarSize

    fun refreshActionBarMargin(offset: Int) {
        refreshActionBarMarginToContent(offset)
    }

    fun addActionBarScrollListener(listener: ActionBarScrollListener) {
        actionBarScrollListeners.add(listener)
        listener.setMainScrollChangeSender(::onListScrollChange)
    }

    fun removeActionBarScrollListener(listener: ActionBarScrollListener) {
        actionBarScrollListeners.remove(listener)
    }

    /** A list's reported offset moves the toolbar; without an offset the toolbar comes back. */
    private fun onListScrollChange(id: Int, isShown: Boolean, offset: Int?, isUserTouch: Boolean) {
        if (offset == null || isShown) showActionBar(!isUserTouch)
        else ContentOffsetSetter(this, ::sendActionBarScroll, id).applyContentOffset(offset)
    }

    fun addToolbarDoubleClickListener(listener: () -> Boolean) {
        if (toolbarDoubleClickListeners.isEmpty()) {
            toolbar?.setOnClickListener {
                val now = System.currentTimeMillis()
                if (now - lastToolbarClick < 400) {
                    toolbarDoubleClickListeners.firstOrNull { it() }
                }
                lastToolbarClick = now
            }
        }
        toolbarDoubleClickListeners.add(listener)
    }

    fun removeToolbarDoubleClickListener(listener: () -> Boolean) {
        toolbarDoubleClickListeners.remove(listener)
    }

    fun invalidateControls() {
        invalidateOptionsMenu()
        playbackFragment?.updateControls()
    }

    /**
     * Puts the search field into the toolbar, filled with the given text.
     */
    fun showSearchBar(text: String?) {
        val helper = searchBarHelper ?: SearchBarHelper(toolbar!!, this).also { searchBarHelper = it }
        helper.setText(text)
        helper.showKeyboard()
    }

    fun setSearchText(text: String?) {
        if (searchBarHelper == null) showSearchBar(text) else searchBarHelper!!.setText(text)
    }

    fun resetSearchBar() {
        searchBarHelper?.textChangedCallback = null
    }

    fun closeSearch() {
        searchBarHelper?.let {
            it.hideKeyboard()
            it.removeFromToolbar()
        }
        searchBarHelper = null
    }

    fun isAnimationSuppressed(): Boolean = powerSaving && !powerAnimations

    /** Covers are hidden while the menu or the queue covers them. */
    fun isAnimationBlocked(): Boolean = slidingMenu.isMenuShowing() || queuePanel.isExpanded()

    fun getPagerHelper(): PagerHelper = pagerHelper

    fun getNoCoverResId(): Int = R.drawable.fallback_cover

    // Playback

    /**
     * Replaces the queue with the list and starts it at the position.
     */
    fun playAudios(audios: AbsAudios<*>, position: Int, shuffle: Boolean, startPlaying: Boolean,
                       notifyChanged: Boolean, seekTo: Int = 0) {
        // A list played as it is leaves no stored queue of an earlier edit behind it.
        if (audios.state.isQueueUnmodified) audios.state.clearQueue(false)
        PlayingService.audios = audios
        PlayingService.currentPosition = position
        if (shuffle != PlayingService.isShuffleEnabled) {
            sendMessagePlayingServiceForeground("air.stellio.player.action.shuffle")
        }
        if (startPlaying) playTrack(position)
        if (seekTo > 0) {
            startService(Intent(this, PlayingService::class.java)
                .setAction(PlayingService.ACTION_SEEK).putExtra("seekto", seekTo))
        }
        if (notifyChanged) NotifyPlaylistChangedAction(this).invoke(audios.state)
        refreshPlaylistViews()
    }

    fun playTrack(index: Int) {
        PlayingService.userInteraction = true
        startService(Intent(this, PlayingService::class.java)
            .setAction(PlayingService.ACTION_LOAD)
            .putExtra("index_track", index))
    }

    fun playPause() {
        sendMessagePlayingServiceForeground("air.stellio.player.action.play")
    }

    /**
     * Changes the playing queue, then tells the queue views and the service.
     */
    fun editQueue(edit: (AbsAudios<*>) -> Unit) {
        // While it plays as it was opened, the queue is the open screen's own list: the edit works on a copy, as the shuffle does.
        val audios = PlayingService.audios.let { if (it.state.isQueueUnmodified) it.copy() else it }
        edit(audios)
        // The queue no longer is the list it came from: it is stored apart (bit 0 stays the shuffle's).
        audios.state.saveQueue(audios, audios.state.queueModified or 2)
        PlayingService.audios = audios
        refreshPlaylistViews()
        EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.PlaylistChanged"))
    }

    fun playNext(list: List<AbsAudio>) {
        editQueue(PlayNextAction(list))
    }

    fun playLater(list: List<AbsAudio>) {
        editQueue(PlayLaterAction(list))
    }

    fun setAsRingtone(audio: LocalAudio) {
        MediaUtils.setAsRingtone(audio, this)
    }

    fun onCurrentItemClick() {
        playerPanel.expandPanel()
        queuePanel.collapsePanel()
    }

    /**
     * Offers the queue under a new playlist name.
     */
    fun saveQueueAsPlaylist() {
        PlaylistCreator.showDialog(supportFragmentManager, PlayingService.audios.items)
        PlaylistCreator.subscribeState(this, PlaylistCallbackFactory(this).invoke())
    }

    fun onCacheDeleted(trackIndex: Int = -1, pluginId: String = "", fromPlayback: Boolean = false) {
        val list = refreshListener as? AbsListFragment<*, *, *>
        if (trackIndex >= 0 && !fromPlayback && list != null) list.refreshPosition(trackIndex, pluginId, false, null)
        else refreshListener?.onNeedToRefresh(false, false)
        refreshPlaylistViews()
    }

    fun onDownloadStarted() {
        refreshPlaylistViews()
    }

    fun onActionModeStarted(mode: ActionMode) {
        setupActionModeView(mode)
    }

    fun firebaseConfigSubject(): PublishSubject<Unit> = firebaseConfigSubject

    // Licence

    fun onLicenseResolved(license: ResolvedLicense) {
        GooglePlayPurchaseChecker.savePlayerLicense(license)
        setResolvedLicense(license)
        refreshListener?.onLicenseResolved(license)
    }

    /**
     * Runs the restore for a bound account once per bind key.
     */
    fun checkBindKey(bindKey: String, restore: () -> Unit) {
        if (securePreferences["checked_bind_key"] != bindKey) {
            securePreferences.put("checked_bind_key", bindKey)
            restore()
        }
    }

    companion object {
        val nativeBridge: NativeBridge
            get() = NativeBridge

        /** Key of the VK page scripts, set by whoever serves them (a setting, nothing built in). */
        val key: String
            get() = App.pref.getString("vk_script_key", null) ?: ""

        @Volatile
        private var isRunning = false

        fun isRunning(): Boolean = isRunning

        fun purchaseChecker(activity: MainActivity): GooglePlayPurchaseChecker =
            activity.purchaseChecker ?: GooglePlayPurchaseChecker.createChecker(activity, null, true)
                .also { activity.purchaseChecker = it }

        fun getOffsetAnimator(activity: MainActivity): ValueAnimator? = activity.offsetAnimator

        /**
         * Tries to get the all-inclusive, then the premium key bound to the account; the server
         * decides.
         */
        fun restorePremiumKey(activity: MainActivity, bindKey: String) {
            Single.just(GooglePlayPurchaseChecker.playerLicense)
                .filter(LockedLicenseFilter)
                .map {
                    when {
                        AllInclusiveKeyCallable(bindKey).call() -> ResolvedLicense.AllInclusive
                        PlayerKeyCallable(bindKey).call() -> ResolvedLicense.Unlocked
                        else -> ResolvedLicense.Locked
                    }
                }
                .filter { it != ResolvedLicense.Locked }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LicenseConsumer { activity.onLicenseResolved(it) }, RestorePremiumErrorHandler)
        }

        fun restoreThemeKeys(activity: MainActivity, bindKey: String) {
            Observable.fromCallable(StoreDataCacheCallable)
                .map(StoreEntriesMapper)
                .flatMapIterable { it }
                .filter(PaidEntryFilter)
                .map(RestoreKeyMapper(bindKey))
                .subscribeOn(Schedulers.io())
                .subscribe(RestoreThemeKeyConsumer(bindKey), RestoreThemeErrorConsumer)
        }

        // The native library's entry points, on top of the bridge and the tag library

        fun tryLoadNativeLibrary(): Boolean = nativeBridge.isAvailable()

        private fun readTag(path: String): Tag? = try {
            AudioFileIO.read(File(path)).tag
        } catch (e: Exception) {
            null
        }

        /**
         * Title, artist, album, genre (kept in the composer slot), comment, duration and bitrate of
         * the file. The tag library gives Unicode text, so every encoding code is 0.
         */
        fun loadTags(path: String, data: TagEncData, applyEncoding: Boolean) {
            val info = nativeBridge.readTags(path)
            data.title = info?.title
            data.artist = info?.artist
            data.album = info?.album
            data.genre = info?.composer
            data.comment = info?.trackComment
            data.bitrate = info?.bitrate ?: 0
            data.duration = nativeBridge.getFileInfo(path)[2]
            if (applyEncoding) data.applyEncoding()
        }

        fun fillLyricsData(path: String, data: LyricsEncData) {
            data.lyrics = readTag(path)?.getFirst(FieldKey.LYRICS)?.ifEmpty { null }
            data.encLyrics = 0
        }

        fun fillCoverImageData(path: String, data: CoverImageData) {
            val bytes = readTag(path)?.firstArtwork?.binaryData?.takeIf { it.isNotEmpty() } ?: return
            data.imageData = bytes
            data.imageHash = nativeBridge.calculateHash(bytes).toByteArray()
        }

        /**
         * The cover's colours, most frequent first: pixels of a 32x32 copy grouped by their upper
         * four bits per channel, each group given its average colour and size.
         */
        fun fillCoverImageColor(bitmap: Bitmap, data: CoverImageColor) {
            val small = Bitmap.createScaledBitmap(bitmap, 32, 32, true)
            val sums = HashMap<Int, LongArray>()
            for (x in 0 until small.width) for (y in 0 until small.height) {
                val c = small.getPixel(x, y)
                if (Color.alpha(c) < 128) continue
                val key = (Color.red(c) shr 4 shl 8) or (Color.green(c) shr 4 shl 4) or (Color.blue(c) shr 4)
                val sum = sums.getOrPut(key) { LongArray(4) }
                sum[0] += Color.red(c).toLong(); sum[1] += Color.green(c).toLong(); sum[2] += Color.blue(c).toLong(); sum[3]++
            }
            if (small !== bitmap) small.recycle()
            val groups = sums.values.sortedByDescending { it[3] }.take(8)
            data.colors = IntArray(groups.size) { i ->
                val g = groups[i]
                Color.rgb((g[0] / g[3]).toInt(), (g[1] / g[3]).toInt(), (g[2] / g[3]).toInt())
            }
            data.colorCount = IntArray(groups.size) { groups[it][3].toInt() }
        }

        private val editableExtensions = arrayOf(".mp3", ".flac", ".ogg", ".m4a", ".mp4", ".wma", ".wav", ".aif", ".aiff", ".dsf", ".opus")

        /** Tags can be written into the formats the tag library handles, in a writable file. */
        fun canEditTags(path: String): Boolean =
            File(path).canWrite() && nativeBridge.isAvailable() &&
                editableExtensions.any { path.lowercase(Locale.ROOT).endsWith(it) }

        /**
         * Whether the file is there as a plain file; the tag names the check in the log.
         */
        fun checkFile(tag: String, file: File): Boolean =
            file.isFile.also { AppLogger.logDebug("checkFile $tag: ${file.path} = $it") }

        private val imageNames = arrayOf("cover", "folder", "album", "front", "albumart")
        private val imageExtensions = arrayOf(".jpg", ".jpeg", ".png")

        /**
         * The cover picture of a folder: a cover/folder/album image first, else any image.
         */
        fun getFolderCoverPath(folder: String): String? {
            val images = File(folder).listFiles { f ->
                f.isFile && imageExtensions.any { f.name.lowercase(Locale.ROOT).endsWith(it) }
            } ?: return null
            return (images.firstOrNull { f -> imageNames.any { f.name.lowercase(Locale.ROOT).startsWith(it) } }
                ?: images.minByOrNull { it.name })?.absolutePath
        }

        fun getImagePath(path: String): String? =
            getFolderCoverPath(if (File(path).isDirectory) path else File(path).parent ?: path)

        /**
         * Walks the folders and reports every audio file, cue and pls to the listener, tags read
         * through the bridge. [excludedPaths] are skipped; with [lessSecure] a folder holding a
         * .nomedia file is skipped; [isSystem] includes hidden entries; [deep] descends into
         * subfolders. Files shorter than [skipShortTime] seconds are left out.
         */
        fun scanAllFiles(paths: Array<String>, listener: NativeScanListener, lessSecure: Boolean,
                         extensions: Array<String>, skipShortTime: Int, excludedPaths: Array<String>,
                         isSystem: Boolean, deep: Boolean) {
            scanFiles(paths, listener, lessSecure, extensions, skipShortTime, excludedPaths, isSystem, deep, false)
        }

        /**
         * As scanAllFiles, but a track is read only when the listener says it is new or changed.
         */
        fun scanChangedFiles(paths: Array<String>, listener: NativeScanListener, lessSecure: Boolean,
                             extensions: Array<String>, skipShortTime: Int, excludedPaths: Array<String>,
                             isSystem: Boolean, deep: Boolean) {
            scanFiles(paths, listener, lessSecure, extensions, skipShortTime, excludedPaths, isSystem, deep, true)
        }

        private fun scanFiles(paths: Array<String>, listener: NativeScanListener, lessSecure: Boolean,
                              extensions: Array<String>, skipShortTime: Int, excludedPaths: Array<String>,
                              isSystem: Boolean, deep: Boolean, onlyChanged: Boolean) {
            val visited = HashSet<String>()
            fun scanDir(dir: File) {
                val canonical = try { dir.canonicalPath } catch (e: Exception) { dir.absolutePath }
                if (!visited.add(canonical) || excludedPaths.any { canonical == it || canonical.startsWith("$it/") }) return
                if (lessSecure && checkFile("scan", File(dir, ".nomedia"))) return
                val entries = dir.listFiles() ?: return
                entries.sortBy { it.name }
                for (entry in entries) {
                    if (!isSystem && entry.name.startsWith(".")) continue
                    if (entry.isDirectory) {
                        if (deep) scanDir(entry)
                        continue
                    }
                    val name = entry.name
                    val lower = name.lowercase(Locale.ROOT)
                    val parent = dir.absolutePath
                    when {
                        lower.endsWith(".cue") -> listener.onGetCue(parent, name)
                        lower.endsWith(".pls") -> listener.onGetPls(parent, name)
                        extensions.any { lower.endsWith(it) } -> {
                            val modTime = (entry.lastModified() / 1000).toInt()
                            if (onlyChanged && !listener.needToProcessTrack(parent, name, modTime)) continue
                            val tags = TagEncData()
                            loadTags(entry.absolutePath, tags, false)
                            if (tags.duration < skipShortTime) continue
                            val info = nativeBridge.getFileInfo(entry.absolutePath)
                            listener.onGetAudio(parent, name, tags.title ?: name.substringBeforeLast('.'),
                                tags.artist, tags.album, tags.genre, tags.encTitle, tags.encArtist, tags.encAlbum,
                                tags.encGenre, info[0], tags.duration, tags.bitrate, modTime, info[1])
                        }
                    }
                }
            }
            for (path in paths) {
                val root = File(path)
                if (root.isDirectory) scanDir(root)
            }
        }
    }
}
