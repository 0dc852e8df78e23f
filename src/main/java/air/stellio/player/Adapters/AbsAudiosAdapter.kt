/*
 * Base list adapter that draws audio tracks as rows with a cover image, three text views filled
 * from configurable field codes, a cached marker and an optional dots view, and that marks the row
 * matching the playing position. bindItem either applies the playing look (overlay on the cover,
 * selected background, theme-tinted text) or restores the normal look through
 * setAnimationEndPosition, then schedules the cover load. bindFields fills the texts through the
 * companion's setField code table, whose field codes are shared by every adapter instance. Theme
 * attributes are resolved once per adapter when it is constructed. Position tags on the row and on
 * the bitrate view let asynchronous results notice that a recycled view now shows another position
 * and discard themselves.
 */
package air.stellio.player.Adapters

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Datas.ScheduledObservable
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.Async
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.albumOrUnknown
import air.stellio.player.Utils.artistOrUnknown
import air.stellio.player.Utils.genreOrUnknown

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView

import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.drawable.ScaleTypeDrawable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.Postprocessor

/**
 * V is the row holder type, so subclasses can add views while the binding logic here still reaches
 * the shared ones.
 */
abstract class AbsAudiosAdapter<V: AbsAudiosAdapter.ViewHolder>(
    context: Context,
    actionController: AbsContextMenuController?,
    listView: AbsListView?,
    animate: Boolean = false
) : AbsListAdapter<V>(context, actionController, listView, animate) {
    /**
     * The original text colors, captured from the first row bound while isElementsColored is set;
     * until then they stay null and resetTextColors leaves the texts untouched.
     */
    private var titleTextColors: ColorStateList? = null
    private var subTitleTextColors: ColorStateList? = null
    private var bitrateTextColors: ColorStateList? = null
    /**
     * Resource ids of the cover placeholders: the playing row uses defaultPlayingColor, every
     * other row uses defaultColor.
     */
    private val defaultPlayingColor =
        ResourcesHelper.resolveAttrResourceId(R.attr.list_audio_default_playing, context)
    private val defaultColor =
        ResourcesHelper.resolveAttrResourceId(R.attr.list_audio_default, context)
    /**
     * Overlay drawn over the playing row's cover, chosen by PlayingService.isPlaying:
     * overlayPlayColor while playing, overlayPauseColor while paused.
     */
    private val overlayPlayColor =
        ResourcesHelper.resolveAttrResourceId(R.attr.list_audio_overlay_play, context)
    private val overlayPauseColor =
        ResourcesHelper.resolveAttrResourceId(R.attr.list_audio_overlay_pause, context)
    /**
     * Background for the playing row when createSpacerView returns false; it is tinted only if
     * isSelectedColored.
     */
    protected val selectedBackground =
        ResourcesHelper.resolveAttrResourceId(R.attr.list_track_selected_background, context)

    protected val isSelectedColored: Boolean =
                ResourcesHelper.getBooleanFromAttr(R.attr.list_selected_colored, context)
    // elements are only tinted when the selection itself is not colored
    protected val isElementsColored: Boolean =
        !isSelectedColored && ResourcesHelper.getBooleanFromAttr(R.attr.list_elements_colored, context)

    /**
     * Background that a non-playing row returns to in setAnimationEndPosition.
     */
    protected open val itemBackgroundRes: Int =
                ResourcesHelper.resolveAttrResourceId(R.attr.list_item_background, context)

    /**
     * When set, the cached marker's background is tinted on normal rows and untinted on the
     * playing row.
     */
    protected val imageCachedColored: Boolean =
        ResourcesHelper.getBooleanFromAttr(R.attr.list_image_cached_colored, context)

    /**
     * Acts only as a switch in loadImage; when it is non-null, the shadow passed to the cover
     * listener is resolved again from the same attribute.
     */
    private val imageShadow: Drawable? =
        ResourcesHelper.getDrawableFromAttr(R.attr.list_audio_image_shadow, context)

    /**
     * True only while runWithImageLoading is active; bindItem passes its negation as the second
     * argument of each ScheduledObservable it creates.
     */
    private var imageLoading: Boolean = false

    /**
     * Looks up the row's views once per inflated layout. The non-null views must exist in the
     * layout, or findViewById fails when the holder is built; only the dots view may be missing.
     */
    open class ViewHolder(
        view: View,
        withDragAndDrop: Boolean,
        itemBackgroundView: View = view    // if not set, default itemView is in charge, else set it
        ) : AbsListAdapter.ItemViewHolder(
        view, itemBackgroundView
    ) {
        val titleView: TextView = view.findViewById(R.id.textTitle)
        val subTitleView: TextView = view.findViewById(R.id.textSubTitle)
        val bitrateView: TextView = view.findViewById(R.id.textBitrate)
        val imageIcon: SimpleDraweeView = view.findViewById(R.id.imageIcon)
        val dotsView: ImageView? = view.findViewById(R.id.imageDots)
        val cachedView: ImageView = view.findViewById(R.id.imageCached)
        /**
         * The drag-and-drop layout is inflated into itemBackgroundView, which must therefore be a
         * ViewGroup, because inflateDragAndDrop casts it.
         */
        val backgroundView: View? = if(withDragAndDrop) inflateDragAndDrop(itemBackgroundView) else null
    }

    // to colored view by default to audio color scheme
    protected open fun applyThemeColors(holder: V) {
        // Called only for the playing row and only when isElementsColored, so the tint never
        // reaches normal rows, which resetTextColors restores.
        holder.bitrateView.setTextColor(AbsMainActivity.currentColor)
        holder.titleView.setTextColor(AbsMainActivity.currentColor)
        holder.subTitleView.setTextColor(AbsMainActivity.currentColor)
        holder.dotsView?.setColorFilter(AbsMainActivity.colorFilter)
    }

    protected open fun saveTextColors(holder: V) {
            // Reads the holder's ColorStateLists as they stand, so it has to run before any tint
            // is applied.
            titleTextColors = holder.titleView.textColors
            subTitleTextColors = holder.subTitleView.textColors
            bitrateTextColors = holder.bitrateView.textColors
    }

    /**
     * Gives the cover a square shape, a 100 ms fade-in and center-crop scaling for the loaded
     * image.
     */
    protected fun setupImageIcon(holder: V) {
        with(holder.imageIcon) {
            aspectRatio = 1.0f
            hierarchy.setFadeDuration(100)
            hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
        }
    }

    // whether the position is the currently playing one
    protected open fun createSpacerView(position: Int): Boolean {
        // Used by bindItem and setAnimationEndPosition to choose between selectorResId and the
        // other row backgrounds.
        return PlayingService.currentPosition == position
    }

    override fun bindViewHolder(position: Int, holder: V) {
        // Only stores the position tag; loadImage later compares against it to drop covers for
        // positions the row no longer shows.
        setHolderPosition(position, holder)
    }

    open fun setHolderPosition(position: Int, holder: V) {
        // Stored under the R.id.position key and read back as Int? in loadImage.
        holder.itemView.setTag(R.id.position, position)
    }

    protected open fun resetTextColors(holder: V) {
        // Each saved list is applied only if it was captured; before the first capture the current
        // colors stay.
        bitrateTextColors?.let { holder.bitrateView.setTextColor(it) }
        titleTextColors?.let { holder.titleView.setTextColor(it) }
        subTitleTextColors?.let { holder.subTitleView.setTextColor(it) }

        // Undoes the dots filter set by applyThemeColors.
        holder.dotsView?.clearColorFilter()
    }

    open fun bindFields(
        holder: V, audio: AbsAudio, playing: Boolean, list: AbsAudios<*>, position: Int
    ) {
        // The bitrate view shows field 4 on the playing row and additionalFieldPos on all others.
        // With the default codes, title is 1 (title), subtitle is 2 (artist) and a normal row's
        // bitrate view is 3 (duration). count is the base adapter's item count, used by codes 11
        // and 12.
        setField(bottomFieldPos, audio, holder.subTitleView, count, position, list)
        setField(topFieldPos, audio, holder.titleView, count, position, list)
        setField(
            if (playing) playingFieldPos else additionalFieldPos,
            audio,
            holder.bitrateView,
            count,
            position,
            list
        )
    }

    open fun isAudioAvailable(audio: AbsAudio, cachedCheck: Boolean): Boolean {
        // Availability is decided only by audio.isInCache(true); subclasses can override it.
        return audio.isInCache(true)
    }

    protected fun updateAlphaByAudio(holder: V, current: AbsAudio) {
        // Available tracks show the cached marker at full opacity. Unavailable ones hide it with
        // INVISIBLE, which keeps its space in the layout, and are dimmed to 0.55 only when
        // explicit.
        if (isAudioAvailable(current, true)) {
            holder.cachedView.visibility = View.VISIBLE
            setItemAlpha(holder, 1f)
        } else {
            holder.cachedView.visibility = View.INVISIBLE
            setItemAlpha(holder, if (current.isExplicit) 0.55f else 1f)
        }
    }

    /**
     * The bitrate view is not dimmed; only the title, the subtitle and the cover get the alpha.
     */
    protected open fun setItemAlpha(holder: V, alpha: Float) {
            holder.subTitleView.alpha = alpha
            holder.titleView.alpha = alpha

        holder.imageIcon.alpha = alpha
    }

    protected fun bindItem(
        holder: V, audio: AbsAudio, playing: Boolean, position: Int,
        elementSize: Int
    ) {
        // Captures the untinted colors once, before applyThemeColors further down can tint this
        // holder. Capturing later could save an already tinted color as the one to restore.
        if(isElementsColored && titleTextColors == null) saveTextColors(holder)

            // The adapter itself handles the click, and the position tag tells it which row the
            // dots belong to.
            holder.dotsView?.apply {
                setOnClickListener(this@AbsAudiosAdapter)
                tag = position
            }

        if (playing) {
            val actualImageId = if (PlayingService.isPlaying) overlayPlayColor else overlayPauseColor
            val actualImage = ResourcesHelper.getDrawableById(actualImageId, holder.itemView.context)
            // A null overlay drawable is not tinted and is still wrapped as the overlay.
            if(isElementsColored && actualImage != null) actualImage.colorFilter = AbsMainActivity.colorFilter

            holder.imageIcon.hierarchy.setOverlayImage(
                ScaleTypeDrawable(
                    actualImage,
                    ScalingUtils.ScaleType.CENTER_CROP
                )
            )
            // The playing row gets the selector when createSpacerView matches its position, and
            // the selected background otherwise; either way the row is marked activated.
            if (createSpacerView(position)) {
                holder.itemBackgroundView.setBackgroundResource(selectorResId)
            } else {
                val drawable = context.resources.getDrawable(selectedBackground)
                if (isSelectedColored) drawable.colorFilter = AbsMainActivity.colorFilter
                holder.itemBackgroundView.setBackgroundDrawable(drawable)
            }
            holder.itemBackgroundView.isActivated = true

            if(isElementsColored) applyThemeColors(holder)

            if (imageCachedColored) {
                // mutate keeps the cleared filter from reaching other drawables that share this
                // background's state.
                holder.cachedView.background?.mutate()?.colorFilter = null
            }
        } else {
            // Non-playing rows go back to the normal look, which also removes an overlay left by a
            // previous binding of this recycled view.
            setAnimationEndPosition(holder, position)
        }

        // Set as the placeholder, so it shows until a cover arrives and stays if none does.
        val errorImage = ResourcesHelper.getDrawableById(
            if (playing) defaultPlayingColor else defaultColor, context
        )
        holder.imageIcon.hierarchy.setPlaceholderImage(
            ScaleTypeDrawable(
                errorImage,
                ScalingUtils.ScaleType.CENTER_CROP
            )
        )

        val url = ScheduledObservable(audio.getCoverUrl(false), !imageLoading)
        loadImage(url, holder, position, elementSize, null)
    }

    /**
     * The flag stays true while the action runs. With a view, it is cleared by a runnable posted
     * to the view, so work queued on that thread before the runnable still sees it set. Without a
     * view, it is cleared right away.
     */
    fun runWithImageLoading(view: AbsListView?, actionWithLoadImage: () -> Unit) {
        imageLoading = true
        actionWithLoadImage()

        if (view != null) {
            view.post {
                imageLoading = false
            }
        } else {
            imageLoading = false
        }
    }

    protected fun setAnimationEndPosition(holder: V, position: Int) {
        // Restores the colors saved by saveTextColors before deciding the background.
        if(isElementsColored ) resetTextColors(holder)

        holder.imageIcon.hierarchy.setOverlayImage(null)
        // A row whose position matches the playing position keeps the selector and the activated
        // state even when it is not bound as playing, and its cached marker loses its tint. Other
        // rows get itemBackgroundRes and a tinted marker.
        if (createSpacerView(position)) {
            holder.itemBackgroundView.setBackgroundResource(selectorResId)
            holder.itemBackgroundView.isActivated = true
            if (imageCachedColored) holder.cachedView.background?.clearColorFilter()
        } else {
            holder.itemBackgroundView.setBackgroundResource(itemBackgroundRes)
            holder.itemBackgroundView.isActivated = false
            if (imageCachedColored) {
                val background = holder.cachedView.background
                background?.colorFilter = AbsMainActivity.colorFilter
            }
        }
    }

    protected fun loadImage(
        coverUrl: ScheduledObservable<String>, holder: V, position: Int,
        imageSize: Int, postprocessor: Postprocessor?
    ) {
        // The cover is set only if the row's position tag still equals the position this load was
        // started for. A recycled view that was rebound in the meantime is left alone. Errors from
        // the observable are ignored by the empty handler.
        coverUrl.subscribe({ url ->
                val newPositionTag = holder.itemView.getTag(R.id.position) as Int?
                val controllListener = if (imageShadow != null) {
                    createCoverListener(
                        holder.imageIcon,
                        ResourcesHelper.getDrawableFromAttr(
                            R.attr.list_audio_image_shadow,
                            context
                        )
                    )
                } else {
                    null
                }
                if (newPositionTag != null && newPositionTag == position) {
                    CoverUtils.setCoverImage(
                        url, holder.imageIcon, imageSize, postprocessor, controllListener
                    )
                }
            }
        ) { }
    }

    companion object {
        /**
         * Field code used for the bitrate view of the playing row; 4 loads the value
         * asynchronously in setField.
         */
        private var playingFieldPos: Int = 4

        private var bitrateSuffix: String = " kbps"

        /**
         * Read from App.pref when the companion is first used, with defaults 1 (title), 3
         * (duration) and 2 (artist). These values are shared by every adapter instance.
         */
        private var topFieldPos: Int = App.pref.getInt("topfield_pos", 1)
        private var additionalFieldPos: Int = App.pref.getInt("additionalfield_pos", 3)
        private var bottomFieldPos: Int = App.pref.getInt("bottomfield_pos", 2)

        /**
         * The setters change only these in-memory values and do not write to App.pref. Rows
         * already on screen keep their text until they are bound again.
         */
        fun setTopField(number: Int) {
            topFieldPos = number
        }

        fun setAdditionalField(number: Int) {
            additionalFieldPos = number
        }

        fun setBottomField(number: Int) {
            bottomFieldPos = number
        }

        /**
         * Inflated with attachToRoot false, so it gets layout params from group, then added as the
         * first child so it comes first in drawing order.
         */
        protected fun inflateDragAndDrop(root: View): View {
            val group = root as ViewGroup
            val dragAndDrop = LayoutInflater.from(root.context).inflate(
                R.layout.include_drag_and_drop, group, false
            )
            group.addView(dragAndDrop, 0)

            return dragAndDrop
        }

        private fun setBitrateText(view: TextView, bitrate: Int) {
            // A bitrate of zero or less clears the text; for example, 320 becomes "320 kbps".
            view.text = if (bitrate <= 0) null else bitrate.toString() + bitrateSuffix
        }

        fun setField(
            field: Int,
            audio: AbsAudio,
            tv: TextView,
            audiosSize: Int,
            pos: Int,
            list: AbsAudios<*>
        ) {
            // Unknown codes clear the text, just like 0. Example for 11 and 12: pos 4 with 20
            // items gives "5/20" and "5. " followed by the title. For 9, an empty or null album
            // leaves only the artist.
            when (field) {
                0 -> tv.text = null
                1 -> tv.text = audio.title
                2 -> tv.text = audio.artist.artistOrUnknown()
                3 -> {
                    val duration = audio.length.toLong()
                    // A length of 0 leaves the view blank instead of showing a formatted zero.
                    if (duration == 0L) {
                        tv.text = null
                    } else {
                        tv.text = MediaUtils.formatSeconds(duration.toInt())
                    }
                }
                4 -> {
                    tv.text = null
                    // Tagging the view with pos lets the async result check that the view was not
                    // rebound to another position before it writes. Binding the view again updates
                    // the tag, so older results are dropped.
                    tv.tag = pos
                    list.getDurationOrLoad(pos).subscribe(
                        {
                            val tagPosition = tv.tag
                            // A result of -1 leaves the view blank.
                            if (tagPosition != null && tagPosition as Int == pos && (it == null || it != -1)) {
                                setBitrateText(tv, it!!)
                            }
                        },
                        { }, Async.bitrateScheduler
                    )
                }
                5 -> tv.text = audio.album.albumOrUnknown()
                6 -> tv.text = audio.genre.genreOrUnknown()
                7 -> tv.text = audio.filePath
                8 -> tv.text = audio.composer
                9 -> {
                    val album = audio.album
                    tv.text = if (TextUtils.isEmpty(album)) {
                        audio.artist.artistOrUnknown()
                    } else {
                        audio.artist.artistOrUnknown() + " - " + album
                    }
                }
                10 -> tv.text = audio.artist.artistOrUnknown() + " - " + audio.title
                11 -> tv.text = (pos + 1).toString() + "/" + audiosSize
                12 -> tv.text = (pos + 1).toString() + ". " + audio.title
                else -> tv.text = null
            }
        }

        fun createCoverListener(
            image: ImageView,
            shadow: Drawable?
        ): ControllerListener<ImageInfo> {
            // The background is cleared as soon as the listener is built, and the shadow is put
            // back only in onFinalImageSet. The shadow therefore sits only behind a loaded cover,
            // never behind the placeholder.
            image.background = null

            return object : BaseControllerListener<ImageInfo>() {
                override fun onFinalImageSet(
                    id: String?, imageInfo: ImageInfo?,
                    anim: Animatable?
                ) {
                    image.background = shadow
                }
            }
        }
    }
}
