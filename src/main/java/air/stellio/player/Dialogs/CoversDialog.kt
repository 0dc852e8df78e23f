/*
 * Shows a dialog that searches for cover art for one or more audios, lays the found images out in
 * a grid, and saves a chosen image as their cover. The search text is seeded from tags the audios
 * share, onRefreshStarted runs a repository search, and the result goes through showCovers into
 * layoutViews. Each image becomes clickable once it has loaded. A click either reuses a cached
 * copy found by url or downloads the image in loadCover. Saving and deleting both walk the audios
 * through processAudios, then post a reload event carrying positionList and dismiss the dialog.
 * Found groups are kept in coverGroups so a recreated dialog can redraw them without searching
 * again.
 */
package air.stellio.player.Dialogs

import air.stellio.player.App
import air.stellio.player.Apis.StellioCoverRepository
import air.stellio.player.Apis.models.CoverGroup
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.local.AlbumItem
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Helpers.component
import air.stellio.player.Helpers.ImagePathData
import air.stellio.player.Helpers.ad.BannerDialogHelper
import air.stellio.player.Helpers.ad.getDefaultAdSize
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.FileUtils
import air.stellio.player.Utils.IntentUtils
import air.stellio.player.Utils.MediaPathResolver
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.io
import air.stellio.player.Utils.printDebug
import air.stellio.player.Views.ClickDrawEditText
import air.stellio.player.menu.toArrayList
import air.stellio.player.vk.api.model.VkAudio

import android.app.Activity
import android.content.Intent
import android.graphics.ColorFilter
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScaleTypeDrawable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Observable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import java.io.File
import java.util.ResourceBundle

import org.greenrobot.eventbus.EventBus

class CoversDialog : PullableDialog(), View.OnClickListener {
    override val fixedHeight: Int
        get() {
            // The base height is the lyrics dialog height; when the license is Locked, the default
            // banner ad height is added so the banner fits without shrinking the grid.
            var dialogHeight = resources.getDimensionPixelSize(R.dimen.lyrics_height)
            if (App.instance.resolvedLicense == ResolvedLicense.Locked) {
                val adSize = requireContext().getDefaultAdSize()
                dialogHeight += adSize.getHeightInPixels(requireActivity())
            }
            return dialogHeight
        }

    override val fixedWidth: Int
        get() {
            return resources.getDimensionPixelSize(R.dimen.covers_width)
        }

    /**
     * Read from the "tracks" argument in onCreate and never empty afterwards, because several
     * methods read element 0 without a check.
     */
    private lateinit var audios: List<AbsAudio>

    /**
     * May be null, for example when the dialog comes from newInstanceForAudio; it is only
     * forwarded in the reload event.
     */
    private var positionList: List<Int>? = null

    private lateinit var gridView: GridLayout

    private lateinit var editSearch: ClickDrawEditText

    /**
     * Only the values 2 and 3 are toggled by the columns button. The value is overwritten in
     * onViewCreated from the "column_count" preference, which defaults to 3.
     */
    private var columnCount: Int = 2

    private lateinit var textColumns: TextView

    private lateinit var buttonFromGallery: View

    private lateinit var checkBox: CheckBox

    /**
     * Stays null unless the checkbox button drawable is a LayerDrawable with a content layer;
     * onColorFilterChanged tints only this layer.
     */
    private var checkBoxDrawable: Drawable? = null

    /**
     * The border, corner radius and shadow are read from theme attributes in onActivityCreated and
     * applied by CoverImageController once an image has loaded.
     */
    private var borderSize: Float = 0f
    private var borderColor: Int = 0
    private var cornerRadius: Float = 0f
    private var shadowDrawable: Drawable? = null

    private var underlineColumns: Boolean = false
    private var groupByArtist: Boolean = false
    private var isTrack = false

    /**
     * Marked volatile because the subscription callbacks write it and onSaveInstanceState reads
     * it. It is null when no search result is held, so nothing is saved then.
     */
    @Volatile
    private var coverGroups: ArrayList<CoverGroup>? = null

    private val bannerHelper = BannerDialogHelper(this)

    override fun onClick(view: View) {
        when (view.id) {
            R.id.buttonFromGallery -> {
                val intent = IntentUtils.createImagePickIntent()
                if (IntentUtils.canResolveIntent(activity!!, intent)) {
                    // The result arrives in onActivityResult under request code 666.
                    startActivityForResult(intent, 666)
                } else {
                    ToastManager.showShort(R.string.fnct_not_available)
                }
            }
            R.id.imageTrash -> {
                // The cover is removed first, then listeners are told to reload images, and the
                // dialog closes only after both.
                deleteImage()

                sendReloadImageBroadcast()

                dismiss()
            }
            R.id.textColumns -> {
                // Any other stored value is left unchanged, so only a count of 2 or 3 toggles.
                when (columnCount) {
                    2 -> columnCount = 3
                    3 -> columnCount = 2
                }

                App.pref
                    .edit()
                    .putInt("column_count", columnCount)
                    .apply()

                // Detach all children so they can be laid out again with the new column count
                val views = (0 until gridView.childCount)
                    .map {
                        // Always index 0: each removal shifts the remaining children down, so this
                        // takes them all in their original order.
                        val view = gridView.getChildAt(0)
                        gridView.removeView(view)
                        return@map view
                    }
                    .toTypedArray()

                gridView.columnCount = columnCount
                // Existing layout params are reused and overwritten by layoutViews, so the images
                // only need resizing and repositioning, not reloading.
                layoutViews(views)

                updateColumnsText()
            }
        }
    }

    private fun deleteImage() {
        val audioList = mutableListOf<AbsAudio>()
        // Every audio is collected, so saveCoverToAudios clears the cover on all of them
        // regardless of refreshOnly.
        processAudios { identifier, audio, refreshOnly ->
            val refreshOnlyHere = refreshOnly || CoverUtils.getAlbumCoverPath(audio) != null && CoverUtils.getTitleCoverPath(audio) != null

            // No image path is passed, which clears the cache entry. The entry is only refreshed
            // when the caller asks for that, or when the audio still has both an album and a title
            // cover path.
            CoverUtils.updateCoverCache(identifier, refreshOnly = refreshOnlyHere)

            audioList.add(audio)
        }

        CoverUtils.saveCoverToAudios(audioList, null)
    }

    private fun refreshSearch() {
        // The 100 ms delay lets a pending layout or refresh start settle before the
        // pull-to-refresh indicator and header are hidden.
        editSearch.postDelayed({
            pullToRefreshAttacher.setRefreshing(false)
            headerTransformer.hideHeaderView()
        }, 100)
    }

    private fun sendReloadImageBroadcast() {
        val event = MessageBundleBuilder("air.stellio.player.action.reload_image")
        // A null positionList is put into the bundle as null; receivers must handle its absence.
        event.putIntegerArrayList(
            "positionList",
            positionList?.toArrayList()
        )
        EventBus.getDefault().post(event)
    }

    private fun applySearch() {
        // Pending requests are disposed first, so a result from an older query cannot land after
        // the new search starts.
        disposeRequests()
        startRefresh()
    }

    private fun updateColumnsText() {
        val columnsString = SpannableString(getString(R.string.columns) + ": " + columnCount.toString())
        if (underlineColumns) {
            // The underline covers the whole label, and is added only when the theme attribute
            // asks for it.
            columnsString.setSpan(UnderlineSpan(), 0, columnsString.length, 0)
        }
        textColumns.text = columnsString
    }

    private fun initSearchText() {
        // A tag is kept only if every audio has the same non-null value; the first mismatch nulls
        // it for good. With two audios by artist A on different albums, searchTitle stays A and
        // searchArtist becomes null, so the field shows A.
        val audio = audios.get(0)
        var searchTitle: String? = audio.artist
        // With a single audio the loop below does not run, so its title is used as the second
        // candidate instead of its album.
        var searchArtist: String? = if (audios.size == 1) audio.title else audio.album
        var searchComposer: String? = audio.composer

        val audiosCount = audios.size
        for (i in 1 until audiosCount) {
            val audioOther = audios.get(i)

            searchTitle = if (searchTitle != null && searchTitle == audioOther.artist) {
                searchTitle
            } else {
                null
            }
            searchArtist = if (searchArtist != null && searchArtist == audioOther.album) {
                searchArtist
            } else {
                null
            }
            searchComposer = if (searchComposer != null && searchComposer == audioOther.composer) {
                searchComposer
            } else {
                null
            }
        }

        // Priority is artist, then title or album, then composer. If none is left, the field is
        // empty and onRefreshStarted will ask for text.
        val searchText = if (TextUtils.isEmpty(searchTitle)) {
            if (!TextUtils.isEmpty(searchArtist)) {
                searchArtist
            } else if (!TextUtils.isEmpty(searchComposer)) {
                searchComposer
            } else {
                ""
            }
        } else {
            searchTitle
        }

        editSearch.setText(searchText)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both the arguments bundle and the tracks list are required; a dialog not built through
        // newInstance fails here.
        audios = arguments!!.getParcelableArrayList<AbsAudio>("tracks")!!
        positionList = arguments!!.getIntegerArrayList("positionList")
        isTrack = arguments!!.getBoolean("is_track")
        groupByArtist = arguments!!.getBoolean("is_group_by_artist")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (coverGroups != null) {
            // Only the last successful search result is saved; the error path clears coverGroups,
            // so a failed search is repeated after recreation.
            outState.putParcelableArrayList("listCoverGroup", coverGroups)
        }
    }

    private fun saveImage(url: String, imagePathData: ImagePathData) {
        val audioList = mutableListOf<AbsAudio>()

        // Each identifier's cache entry points at the new cached image, whether or not it is only
        // refreshed.
        processAudios { identifier, audio, refreshOnly ->
            CoverUtils.updateCoverCache(identifier, imagePath = imagePathData.imageCachedPath, refreshOnly = refreshOnly)

            // The cache is updated for every identifier. Only entries with refreshOnly false are stored
            // and get the new cover written to their audio.
            if (!refreshOnly) {
                component.insertCover(
                    identifier,
                    imagePathData.imageCachedPath,
                    url,
                    imagePathData.isFromGallery,
                    imagePathData.imageHash,
                    imagePathData.imageCachedPreviewPath,
                    imagePathData.imageCachedPlaylistPath
                )

                audioList.add(audio)
            }
        }

        // Only the audios collected above get the new cover path.
        CoverUtils.saveCoverToAudios(audioList, imagePathData.imageCachedPath)
    }

    private fun loadCoverWithFallback(url: String, coverIndex: Int) {
        // A cover stored earlier under the same url is reused only if its cached file is still on
        // disk; otherwise the image is downloaded again.
        val imageDataPair = component.getCoverByUrl(url)

        if (imageDataPair != null && File(imageDataPair.imageCachedPath).exists()) {
            saveImage(url, imageDataPair)

            sendReloadImageBroadcast()

            dismiss()
        } else {
            // The indicator shows while loadCover works; both its success and error paths hide it
            // through refreshSearch.
            pullToRefreshAttacher.setRefreshing(true)
            loadCover(url, coverIndex)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // These values only style loaded images. The border colour is read only when a border
        // width is set.
        shadowDrawable = ResourcesHelper.getDrawableFromAttr(R.attr.dialog_cover_image_shadow, activity!!)
        cornerRadius = ResourcesHelper.getDimensionFromAttr(R.attr.dialog_cover_image_corners, activity!!)
        borderSize = ResourcesHelper.getDimensionFromAttr(R.attr.dialog_cover_image_border_size, activity!!)
        if (borderSize != 0f) {
            borderColor = ResourcesHelper.getColorValueFromAttr(R.attr.dialog_cover_image_border_color, activity!!)
        }

        // A fresh dialog builds its query and searches. A recreated one redraws the saved groups,
        // and searches again only if none were saved.
        if (savedInstanceState == null) {
            initSearchText()
            startRefresh()
        } else {
            coverGroups = savedInstanceState.getParcelableArrayList("listCoverGroup")
            if (coverGroups != null) {
                // Restored covers need the grid width, so wait for the first layout pass
                gridView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    private var isHandled: Boolean = false

                    override fun onGlobalLayout() {
                        // The flag stops a second draw if the listener is called again before its
                        // removal takes effect.
                        if (!isHandled) {
                            isHandled = true
                            showCovers(coverGroups!!)
                        }
                        gridView.viewTreeObserver.removeGlobalOnLayoutListener(this)
                    }
                })
            } else {
                startRefresh()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        underlineColumns = ResourcesHelper.getBooleanFromAttr(R.attr.dialog_cover_text_column_underline, context!!)
        // The column count is kept across dialogs in preferences and defaults to 3 on first use.
        columnCount = App.pref.getInt("column_count", 3)

        checkBox = view.findViewById(R.id.checkBox)

        val audio = audios.get(0)
        // The album checkbox appears only for a single non-VK track with a non-empty album whose
        // album track count is not exactly 1.
        val visibleCheckBox = audio !is VkAudio && isTrack && audios.size <= 1
                && audio.album?.isNotEmpty() == true
                && AlbumItem.countAudioTracks(audio, groupByArtist) != 1
        if (!visibleCheckBox) {
            checkBox.visibility = View.GONE

            val frameContent = view.findViewById<View>(R.id.frameContent)
            val layoutParams = frameContent.layoutParams as RelativeLayout.LayoutParams
            // With the checkbox gone, the content area gains the theme's extra bottom margin and
            // anchors directly above the bottom bar.
            layoutParams.bottomMargin += ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.dialog_cover_content_checkbox_hide_margin_bottom,
                    context!!
            )
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.linearBottom)
            frameContent.layoutParams = layoutParams
        } else {
            val buttonDrawable = ResourcesHelper.getDrawableFromAttr(R.attr.dialog_cover_checkbox_button, context!!)
            checkBox.setButtonDrawable(buttonDrawable)
            if (buttonDrawable is LayerDrawable) {
                checkBoxDrawable = buttonDrawable.findDrawableByLayerId(R.id.content)
            }
        }

        buttonFromGallery = view.findViewById(R.id.buttonFromGallery)
        buttonFromGallery.setOnClickListener(this)

        textColumns = view.findViewById(R.id.textColumns)
        textColumns.setOnClickListener(this)
        updateColumnsText()

        view.findViewById<View>(R.id.imageTrash).setOnClickListener(this)

        gridView = view.findViewById(R.id.grid)
        gridView.columnCount = columnCount
        gridView.useDefaultMargins = false

        editSearch = view.findViewById(R.id.editNewPlaylist)

        editSearch.setDrawableClickListener(object : ClickDrawEditText.DrawableClickListener {

            override fun onDrawableClick(target: ClickDrawEditText.DrawableClickListener.DrawablePosition?) {
                when (target) {
                    // Only the right-hand drawable reacts. It launches speech recognition, whose
                    // result returns under request code 183; a failure to start shows a "not
                    // available" toast.
                    ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT -> {
                        try {
                            val intent = IntentUtils.createSpeechRecognitionIntent("Say something...")
                            this@CoversDialog.startActivityForResult(intent, 183)
                        } catch (ae: Exception) {
                            ToastManager.showShort(R.string.fnct_not_available)
                        }
                    }
                    else -> {
                    }
                }
            }
        })

        editSearch.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(
                editText: TextView?,
                actionId: Int,
                event: KeyEvent?
            ): Boolean {
                return when (actionId) {
                    // Returning true consumes these actions. Any other action is passed on to the
                    // default handling.
                    EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT -> {
                        applySearch()
                        true
                    }
                    else -> false
                }
            }
        })

        // The banner is shown only when the helper decides it is needed; fixedHeight already
        // reserves space for the locked-license case.
        bannerHelper.showTopBannerAdIfNeed(view)
    }

    private fun createCoverView(coverIndex: Int, imageUrl: String): ImageView {
        val draweeView = SimpleDraweeView(activity)
        // A zero fade makes the loaded image replace the loading drawable at once.
        draweeView.hierarchy.fadeDuration = 0
        draweeView.hierarchy.setBackgroundImage(ResourcesHelper.getDrawableFromAttr(R.attr.dialog_cover_image_background, activity!!))
        val loadingDrawable = ResourcesHelper.getDrawableFromAttr(R.attr.dialog_cover_image_loading, activity!!)!!
        // The loading drawable is wrapped so it is centred and never scaled beyond its own size.
        draweeView.hierarchy.setProgressBarImage(ScaleTypeDrawable(loadingDrawable, ScalingUtils.ScaleType.CENTER_INSIDE))
        draweeView.background = null

        val controller = Fresco.newDraweeControllerBuilder()
        // Progressive rendering lets partially downloaded images appear while they stream in.
        controller.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).setProgressiveRenderingEnabled(true).setLocalThumbnailPreviewsEnabled(true).build())
        // No click listener is attached here; CoverImageController adds it only after the image
        // loads, so covers that fail to load cannot be chosen.
        controller.setControllerListener(CoverImageController(this, draweeView, imageUrl, coverIndex))

        draweeView.controller = controller.build()

        return draweeView
    }

    private fun onChooseCover(data: Intent) {
        try {
            // The gallery image is hashed, preview and playlist copies are cached, and it is saved
            // with "none" as its url and marked as coming from the gallery.
            val processImage = { imagePath: String ->
                val imageHash = MainActivity.nativeBridge.calculateHash(File(imagePath).readBytes())
                val imageCachedPreviewPath = CoverUtils.createCachedPreviewImage(imageHash, imagePath, true)
                val imageCachedPlaylistPath = CoverUtils.createCachedPlaylistPreview(imageHash, imagePath, true)
                val imagePathData = ImagePathData(imagePath, imageCachedPreviewPath, imageHash, true, imageCachedPlaylistPath)

                saveImage("none", imagePathData)

                sendReloadImageBroadcast()

                dismiss()
            }

            var imageData = data.data?.path
            // A uri path is used directly only if it names an existing image file. Otherwise the
            // content resolver is asked for a real file path and that result is checked the same
            // way.
            var valid = ImagePathValidator.isValidImagePath(imageData)
            if (!valid) {
                // The uri is not a plain file path, resolve it through the content resolver
                val contentResolver = activity!!.contentResolver
                imageData = MediaPathResolver.getImageDataPath(contentResolver, data.data!!)
                valid = ImagePathValidator.isValidImagePath(imageData)
            }

            if (!valid) {
                ToastManager.showShortMessage(getString(R.string.error_image_doesnt_exist))
                return
            }

            if (imageData != null) {
                processImage(imageData)
            } else {
                throw NullPointerException()
            }
        } catch (ex: IllegalArgumentException) {
            // Errors of these two types are shown as a toast with their message instead of being
            // thrown.
            ToastManager.showShortMessage(ex.message)
        } catch (ex: IllegalStateException) {
            ToastManager.showShortMessage(ex.message)
        }

    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)

        if (rightButtonColored) {
            // The gallery button background follows the tint only when the base dialog reports the
            // right button as coloured.
            buttonFromGallery.background?.colorFilter = colorFilter
        }
        checkBoxDrawable?.colorFilter = colorFilter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 666: image picked from the gallery, 183: speech recognition result
        if (resultCode != Activity.RESULT_CANCELED && requestCode == 666) {
            // Any result other than cancelled is handled here.
            when {
                data == null -> throw NullPointerException()
                data.data == null -> ToastManager.showShortMessage(getString(R.string.error_image_doesnt_exist))
                else -> onChooseCover(data)
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 183) {
            val text = (data ?: throw NullPointerException()).getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

            // Only the first recognition result is used, and it immediately starts a search.
            if (text!!.size > 0) {
                editSearch.setText(text[0])

                applySearch()
            }
        }
    }

    private fun showCovers(coverGroups: List<CoverGroup>) {
        // The finished request is released before the grid is rebuilt.
        setDisposable(null)

        refreshSearch()

        gridView.removeAllViews()
        // A copy is stored so later changes to the caller's list do not change what
        // onSaveInstanceState writes.
        this@CoversDialog.coverGroups = ArrayList(coverGroups)
        // If no group is valid, an error with a "cover not found" subtitle replaces the grid.
        val isValid = coverGroups.any { it.isValid() }
        if (!isValid) {
            showErrorWithSubtitleRes(R.string.nothing_found, R.string.cover_not_found)
        } else {
            viewStub.visibility = View.GONE

            val views = ArrayList<View>()
            for (covers in coverGroups) {
                val coversGroup = covers

                // Titles appear only when there is more than one group, and only for valid groups.
                if (covers.isValid() && coverGroups.size > 1) {
                    val textView = TextView(context, null, R.attr.dialog_cover_image_title_style)
                    textView.text = covers.title
                    views.add(textView)
                }

                val coversGroupSource = coversGroup.coverSources
                for (coversSource in coversGroupSource) {
                    val source = coversSource.source
                    for (url in coversSource.imageUrls) {
                        // The source of the group entry is passed as the cover index used later by
                        // processCoverImage.
                        val draweeView = createCoverView(source, url)
                        views.add(draweeView)
                    }
                }
            }

            layoutViews(views.toTypedArray())
        }
    }

    private fun layoutViews(views: Array<View>) {
        val padding = resources.getDimension(R.dimen.cover_item_padding)
        // Each cell is square: the grid width divided by the column count, minus the padding on
        // both sides. For example, a 600 px grid with 3 columns and 8 px padding gives cells 184
        // px wide and high.
        val columnWidth = Math.round(gridView.width.toFloat() / columnCount - 2 * padding)

        var column = 0
        var row = 0
        for (view in views) {
            val layoutParams: GridLayout.LayoutParams
            if (view.layoutParams != null) {
                layoutParams = view.layoutParams as GridLayout.LayoutParams
            } else {
                layoutParams = GridLayout.LayoutParams()
            }

            if (view is TextView) {
                // Group titles take a whole row of their own
                if (column != 0) {
                    column = 0
                    ++row
                }

                ++row

                layoutParams.rowSpec = GridLayout.spec(row - 1)
                layoutParams.columnSpec = GridLayout.spec(0, columnCount)
            } else if (view is ImageView) {
                layoutParams.height = columnWidth
                layoutParams.width = columnWidth
                layoutParams.setMargins(padding.toInt(), padding.toInt(), padding.toInt(), padding.toInt())
                layoutParams.rowSpec = GridLayout.spec(row)

                ++column
                layoutParams.columnSpec = GridLayout.spec(column - 1)

                // Filling the last column wraps to column 0 of the next row.
                if (column == columnCount) {
                    column = 0
                    ++row
                }
            }

            gridView.addView(view, layoutParams)
        }
    }

    override fun onRefreshStarted(view: View?) {
        ResourceBundle.clearCache()
        val searchFilter = editSearch.text.toString().trim().toString()
        if (searchFilter.isEmpty()) {
            refreshSearch()
            // An empty query shows an error and opens the keyboard on the search field instead of
            // sending a request.
            showError(R.string.error, getString(R.string.enter_text_search))
            LyricsDialog.showSoftKeyboardFor(context, editSearch)
            return
        }


        val observable: Observable<List<CoverGroup>>
        // The per-audio search is used only for a single audio whose artist equals the query,
        // ignoring case. This is the default query that initSearchText produces for such an audio.
        if (audios.size == 1 && searchFilter.equals(audios.get(0).artist,
                true)
        ) {
            observable = StellioCoverRepository.searchCoversForAudio(audios.get(0))
        } else {
            observable = StellioCoverRepository.searchCovers(searchFilter)
        }

        val scheduler = observable.io()
        // The subscription is kept through setDisposable, so disposeRequests and showCovers can
        // release it. It also ends when the dialog reaches ON_DESTROY.
        setDisposable(scheduler
            .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
            .subscribe(Consumer<List<CoverGroup>> { t -> showCovers(t) }, Consumer<Throwable> { e ->
                setDisposable(null)

                // Clearing the groups keeps a failed search from being saved and restored.
                coverGroups = null
                refreshSearch()

                gridView.removeAllViews()
                e?.printDebug()

                showError(R.string.error, Errors.toErrorMessage(e))
            }))
    }


    private fun processAudios(action: (identifier: String, audio: AbsAudio, refreshOnly: Boolean) -> Unit) {
        // The checkbox state is passed along even when the checkbox is hidden; its isChecked value
        // is read either way.
        CoverUtils.workWithAudioIdentifiers(audios, checkBox.isChecked, groupByArtist, action)
    }

    override val layoutResId: Int
        get() = R.layout.dialog_covers


    private fun loadCover(d: String, coverIndex: Int) {
        // The image for d is processed into a new url, a cached copy is made from that url, and it
        // is saved under d. A failed copy turns into an error instead of completing.
        val scheduler = (StellioCoverRepository.processCoverImage(coverIndex, d)
            .flatMapCompletable(Function<String, CompletableSource> { newUrl ->
                val imagePathData = CoverUtils.createCachedImageFromUrl(newUrl)

                if (imagePathData != null) {
                    saveImage(d, imagePathData)

                    Completable.complete()
                } else {
                    Completable.error(IllegalArgumentException("Error during image creation"))
                }
            })).io()

        // On success the indicator is hidden, listeners are told to reload, and the dialog closes.
        // On error only the indicator is hidden and a toast shows the message.
        scheduler.bindUntilEvent(this, Lifecycle.Event.ON_DESTROY).subscribe(Action {

            refreshSearch()

            sendReloadImageBroadcast()

            dismiss()
        }, Consumer<Throwable> { e ->
            refreshSearch()

            ToastManager.showShortMessage(Errors.toErrorMessage(e))
        })
    }

    companion object {

        fun newInstanceForAudio(audio: AbsAudio, isTrack: Boolean, groupByArtist: Boolean?): CoversDialog {
            return newInstance(arrayListOf(audio), null, isTrack, groupByArtist)
        }

        fun newInstance(audios: ArrayList<AbsAudio>, positionList: ArrayList<Int>?, isTrack: Boolean = false, groupByArtist: Boolean? = null): CoversDialog {
            val dialog = CoversDialog()
            val bundle = Bundle()
            // A null groupByArtist falls back to the "sortAlbums_top_check_add" preference, which
            // defaults to false.
            bundle.putBoolean("is_group_by_artist", groupByArtist ?: App.pref.getBoolean("sortAlbums_top_check_add", false))
            bundle.putBoolean("is_track", isTrack)
            bundle.putParcelableArrayList("tracks", audios)
            bundle.putIntegerArrayList("positionList", positionList)
            dialog.arguments = bundle
            return dialog
        }
    }

    private class CoverImageClickListener(
        private val dialog: CoversDialog,
        private val url: String,
        private val coverIndex: Int
    ) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Clicks go through the dialog, so a cached cover with the same url is reused before
            // any download.
            dialog.loadCoverWithFallback(url, coverIndex)
        }
    }

    private class CoverImageController(
        private val dialog: CoversDialog,
        private val draweeView: SimpleDraweeView,
        private val url: String,
        private val coverIndex: Int
    ) : BaseControllerListener<ImageInfo>() {

        /**
         * Once loaded, the image becomes clickable, its loading and background drawables are
         * dropped, and the theme's corners, optional border and shadow are applied.
         */
        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            draweeView.setOnClickListener(CoverImageClickListener(dialog, url, coverIndex))

            draweeView.hierarchy.setProgressBarImage(null)
            draweeView.hierarchy.setBackgroundImage(null as Drawable?)

            val roundingParams = RoundingParams.fromCornersRadius(dialog.cornerRadius)
            // A zero border size means no border, matching onActivityCreated, which reads the
            // colour only for a non-zero size.
            if (dialog.borderSize != 0f) {
                roundingParams.setBorder(dialog.borderColor, dialog.borderSize)
            }

            draweeView.hierarchy.setRoundingParams(roundingParams)

            draweeView.background = dialog.shadowDrawable
        }

        override fun onFailure(id: String?, throwable: Throwable?) {
            // A failed image load only shows a toast; that cover stays in the grid but never
            // becomes clickable.
            throwable?.let {
                Errors.toastErrorHandler(it)
            }
        }
    }

    private object ImagePathValidator {
        fun isValidImagePath(dataPath: String?): Boolean {
            // A path is valid only if it is non-empty, the file exists, and FileUtils accepts it
            // as an image.
            return !dataPath.isNullOrEmpty() && File(dataPath!!).exists() && FileUtils.isImageFile(dataPath)
        }

    }
}
