/*
 * Shows folder rows followed by track rows in one list: positions below the folder count are
 * folders, and setHolderPosition subtracts that count to index the tracks. A folder's cover string
 * is cached per path in covers. On a cache miss it is looked up on a background thread, first from
 * the database's tracks in that folder and then from an image path for the folder. The result is
 * stored and applied only if the row still shows that folder. Every folder image passes through
 * one FolderPostprocessor, which draws the cover in a tilted frame between two theme bitmaps.
 */
package air.stellio.player.Adapters

import com.facebook.drawee.drawable.ScalingUtils
import air.stellio.player.App
import air.stellio.player.Datas.AudioSource
import air.stellio.player.Datas.AudiosWithFiles
import air.stellio.player.Datas.main.LocalAudio
import air.stellio.player.Datas.main.LocalAudios
import air.stellio.player.Fragments.local.LocalFolder
import air.stellio.player.Helpers.PlaylistDB
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.Helpers.actioncontroller.SingleActionFolderController
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ViewUtils
import air.stellio.player.Utils.io
import air.stellio.player.Utils.isPlaceholder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.generic.RoundingParams

import io.reactivex.Observable

import java.util.concurrent.Callable

class FolderAdapter(
        list: LocalAudios,
        context: Context,
        singleActionController: AbsContextMenuController,
        entriesFiles: Array<LocalFolder>,
        popupFolderController: SingleActionFolderController,
        mapCovers: MutableMap<String, String>,
        listView: AbsListView
) : AbsPopupFolderAdapter(list, context, singleActionController, popupFolderController, listView) {

    /**
     * Replaced on each updateHolder; folder rows index directly into it, so it must match the
     * holder the base class currently shows.
     */
    var entries = entriesFiles
    /**
     * Maps a folder path to its resolved cover; an empty string is stored when nothing was found,
     * so the lookup is not repeated for that folder.
     */
    val covers = mapCovers
    private val folderProcessor = FolderPostprocessor(context)
    private val emptyFolderIconRes =
            ResourcesHelper.resolveAttrResourceId(R.attr.list_icon_folder_empty, context)

    override val folderCount: Int
        get() = entries.size

    /**
     * The !! throws if no track controller has been set.
     */
    fun getActionController(position: Int): AbsContextMenuController {
        return if (isFolderPosition(position)) getFolderController() else getActionController()!!
    }

    /**
     * Positions past the folder range are ignored; a removed entry is looked up again on the next
     * bindFolder.
     */
    fun removeCover(position: Int) {
        if (position < entries.size) {
            covers.remove(entries[position].path)
        }
    }

    /**
     * clearCache does its work only once per processor, and later process calls then skip all
     * drawing.
     */
    override fun onStateChanged() {
        super.onStateChanged()
        folderProcessor.clearCache()
    }

    override fun updateHolder(
            audioHolder: AudioSource<*>,
            singleActionController: AbsContextMenuController
    ) {
        super.updateHolder(audioHolder, singleActionController)
        // Throws ClassCastException unless the holder carries files alongside its audios.
        entries = (audioHolder as AudiosWithFiles).files
    }

    override fun setHolderPosition(position: Int, holder: ViewHolder) {
        super.setHolderPosition(position, holder)
        // With 3 folders, list position 5 maps to track index 2; a folder position gives a
        // negative index, getOrNull returns null and binding is skipped.
        val audiosPosition = position - entries.size
        val audio = audioList.getOrNull(audiosPosition)
        if (audio != null) {
            holder.itemView.setTag(R.id.position, audiosPosition)
            bindFields(holder, audio, false, audioList, audiosPosition)
            bindViewHolder(holder, audiosPosition, audio)
            // The dots view keeps the full list position, while the R.id.position tag above holds
            // the track index.
            holder.dotsView?.tag = position
        }
    }

    override fun getItemViewType(position: Int): Int {
        // These two type values must stay within getViewTypeCount so recycled views return only to
        // rows of the same kind.
        return if (isFolderPosition(position)) 1 else 0
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getView(position: Int, convertView1: View?, parent: ViewGroup): View {
        if (isFolderPosition(position)) {
            val holder: ViewHolder
            // Image settings are applied only when a row is first inflated; recycled folder rows
            // keep them.
            if (convertView1 == null) {
                val convertView = inflateView(
                        ResourcesHelper.resolveAttrResourceId(R.attr.list_item_track, context),
                        parent
                )
                holder = ViewHolder(convertView, false)

                holder.imageIcon.hierarchy.setPlaceholderImage(emptyFolderIconRes, ScalingUtils.ScaleType.CENTER_INSIDE)
                holder.imageIcon.hierarchy.setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE)
                holder.imageIcon.hierarchy.setFadeDuration(100)
                // Rounding is turned off so the shape comes from the postprocessor alone.
                holder.imageIcon.hierarchy.setRoundingParams(null as RoundingParams?)
                holder.imageIcon.aspectRatio = 1f
                ViewUtils.setViewHeight(holder.itemView, folderItemHeight)
            } else {
                // Relies on the recycled view's tag holding its ViewHolder.
                holder = convertView1.tag as ViewHolder
            }
            bindFolder(position, holder)
            return holder.itemView
        } else {
            return super.getView(position, convertView1, parent)
        }
    }

    override fun createSpacerView(itemPosition: Int): Boolean {
        // itemPosition is a track index while the selected position counts folders too: with 2
        // folders, selected position 4 is track 2.
        if (getSelectedPosition() == folderCount + itemPosition)
            return true

        val selected = selectedItems ?: return false

        // Indices beyond the selection list count as unselected.
        if (selected.size >= itemPosition + 1) {
            return selected[itemPosition]
        } else {
            return false
        }
    }

    fun bindFolder(position: Int, holder: ViewHolder) = with(holder) {
        dotsView?.tag = position

        if (isElementsColored) resetTextColors(this)

        // The dots view opens the popup only outside multi-selection mode.
        if (selectedItems == null)
            dotsView?.setOnClickListener(this@FolderAdapter)
        else
            dotsView?.isClickable = false

        val path = entries[position].path
        // The path tag lets the async callback check that this recycled view still shows the same
        // folder.
        imageIcon.setTag(R.id.position, path)
        val cover1 = covers[path]
        if (cover1 == null) {
            val observable = Observable.fromCallable(Callable {
                var cover = getFolderCover(path)
                if (cover.isNullOrEmpty()) {
                    cover = CoverUtils.toFileUri(MainActivity.getImagePath(path))
                }
                // An empty string replaces null, since RxJava 2 fails a fromCallable stream that
                // returns null.
                cover ?: ""
            })
            observable.io().subscribe { cover2 ->
                covers[path] = cover2

                // Without this check, a late result could paint its cover onto a row since reused
                // for another folder.
                if (imageIcon.getTag(R.id.position) == path) {
                    CoverUtils.setCoverImage(cover2, imageIcon, folderItemHeight, folderProcessor)
                }
            }
        } else {
            CoverUtils.setCoverImage(cover1, imageIcon, folderItemHeight, folderProcessor)
        }

        subTitleView.text = "${context.getString(R.string.tracks)}: ${entries[position].trackCount}"
        bitrateView.text = null
        titleView.text = entries[position].name

        // Folder rows compare the raw list position, because folders come first.
        if (getSelectedPosition() == position) {
            itemView.setBackgroundResource(selectorResId)
            itemView.isActivated = true
        } else {
            // A value of 0 means no background resource, so the background is cleared.
            if (itemBackgroundRes == 0) {
                @Suppress("DEPRECATION")
                itemView.setBackgroundDrawable(null)
            } else {
                itemView.setBackgroundResource(itemBackgroundRes)
            }
            itemView.isActivated = false
        }
    }

    /**
     * Scans tracks whose parent is this path in cursor order and returns the first cover that is
     * not a placeholder, or null if none is. Rows LocalAudio cannot build are skipped, and the
     * cursor is closed even on error.
     */
    private fun getFolderCover(path: String): String? {
        var result: String? = null
        val cursor = playlistDB.db.query(
                "alltracks", PlaylistDB.allColumns,
                "parent = ?",
                arrayOf(path), null, null, null
        )
        try {
            while (cursor.moveToNext()) {
                val audio = LocalAudio.fromCursor(cursor) ?: continue
                val cover = CoverUtils.getCoverPath(
                        audio.title,
                        audio.title,
                        audio.album,
                        null,
                        1
                )

                if (!cover.isPlaceholder()) {
                    result = cover
                    break
                }
            }
        } finally {
            cursor.close()
        }
        return result
    }

    class FolderPostprocessor(context: Context) : com.facebook.imagepipeline.request.BasePostprocessor() {
        /**
         * The theme id is part of the key, so images processed under different themes get
         * different cache keys.
         */
        val cacheKey = "${App.instance.themeId}folder"
        /**
         * Once set, process stops drawing and the layers are recycled.
         */
        private var cleared = false

        /**
         * layer1 is drawn beneath the cover and layer2 above it; each is null when the theme
         * defines no resource.
         */
        private var layer1: Bitmap? = null
        private var layer2: Bitmap? = null

        private val camera: Camera = Camera()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        private val scaleX: Float
        private val scaleY: Float
        private val translateX: Float
        private val translateY: Float

        private val offsetX: Float
        private val offsetY: Float
        private val plusHeight: Int
        private val plusWidth: Int
        private val cornerRadius: Float

        init {
            val res = context.resources
            val resLayer01 =
                    ResourcesHelper.resolveAttrResourceId(R.attr.folder_layer_1, context)
            val resLayer02 =
                    ResourcesHelper.resolveAttrResourceId(R.attr.folder_layer_2, context)
            layer1 = if (resLayer01 == 0) null else BitmapFactory.decodeResource(res, resLayer01)
            layer2 = if (resLayer02 == 0) null else BitmapFactory.decodeResource(res, resLayer02)

            val rotateX = ResourcesHelper.getFractionFromAttr(R.attr.folder_rotateX, context)
            val rotateY = ResourcesHelper.getFractionFromAttr(R.attr.folder_rotateY, context)
            val rotateZ = ResourcesHelper.getFractionFromAttr(R.attr.folder_rotateZ, context)
            // The rotation is set once here; process copies it into a fresh matrix for every
            // image.
            camera.rotateX(rotateX)
            camera.rotateY(rotateY)
            camera.rotateZ(rotateZ)

            // scaleX and scaleY are target sizes in pixels, not factors; process divides them by
            // the cover's size.
            scaleX = ResourcesHelper.getDimensionFromAttr(R.attr.folder_scaleX, context)
            scaleY = ResourcesHelper.getDimensionFromAttr(R.attr.folder_scaleY, context)
            translateX = ResourcesHelper.getDimensionFromAttr(R.attr.folder_translateX, context)
            translateY = ResourcesHelper.getDimensionFromAttr(R.attr.folder_translateY, context)
            offsetX = ResourcesHelper.getDimensionFromAttr(R.attr.folder_offsetX, context)
            offsetY = ResourcesHelper.getDimensionFromAttr(R.attr.folder_offsetY, context)
            // Width and height of every output bitmap, whatever the cover's size.
            plusHeight = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.folder_plusHeight, context)
            plusWidth = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.folder_plusWidth, context)

            cornerRadius = ResourcesHelper.getDimensionFromAttr(R.attr.folder_corner_radius, context)
        }

        // Draws a rounded-corner mask over the cover on the target canvas
        private fun drawFolderLayers(source: Bitmap, canvas: Canvas, matrix: Matrix) {
            val sourceW = source.width
            val sourceH = source.height
            val bitmap = Bitmap.createBitmap(sourceW, sourceH, Bitmap.Config.ARGB_8888)
            val maskCanvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.color = Color.RED
            val rect = RectF(.0f, .0f, sourceW.toFloat(), sourceH.toFloat())
            maskCanvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

            // DST_IN keeps what is already on the canvas only where the mask is opaque. Drawn
            // through the cover's matrix, it turns transparent the pixels inside the cover's area
            // but outside the rounded rectangle.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)

            canvas.drawBitmap(
                    bitmap,
                    matrix,
                    paint
            )
        }

        override fun getPostprocessorCacheKey(): com.facebook.cache.common.CacheKey {
            return com.facebook.cache.common.SimpleCacheKey(cacheKey)
        }

        /**
         * Recycles the layers and evicts in-memory bitmaps whose key contains a URI parsed from
         * cacheKey; repeated calls do nothing.
         */
        fun clearCache() {
            if (!cleared) {
                cleared = true

                if (layer1 != null && !layer1!!.isRecycled) {
                    layer1!!.recycle()
                    layer1 = null
                }
                if (layer2 != null && !layer2!!.isRecycled) {
                    layer2!!.recycle()
                    layer2 = null
                }

                val imagePipeline = Fresco.getImagePipeline()

                imagePipeline.bitmapMemoryCache
                        .removeAll(object : com.facebook.common.internal.Predicate<com.facebook.cache.common.CacheKey> {
                            override fun apply(key: com.facebook.cache.common.CacheKey): Boolean {
                                return key.containsUri(Uri.parse(cacheKey))
                            }
                        })
            }
        }

        override fun process(cover: Bitmap, bitmapFactory: com.facebook.imagepipeline.bitmaps.PlatformBitmapFactory): com.facebook.common.references.CloseableReference<Bitmap> {
            // The output uses the cover's bitmap config and is sized from the theme, not from the
            // cover.
            val result = bitmapFactory.createBitmap(
                    plusWidth,
                    plusHeight,
                    cover.config
            )
            try {
                // After clearCache the bitmap is returned without drawing, so recycled layers are
                // never touched.
                if (!cleared) {
                    val matrix = Matrix()
                    camera.getMatrix(matrix)

                    val newBitmap = result.get()
                    val canvas = Canvas(newBitmap)

                    // postTranslate applies after the camera rotation and preScale before it, so
                    // the cover is scaled, then tilted, then moved. A 500 px wide cover with
                    // scaleX 100 gets factor 0.2 and is 100 px wide before tilting.
                    matrix.postTranslate(translateX, translateY)
                    matrix.preScale(scaleX / cover.width, scaleY / cover.height)

                    layer1?.let {
                        canvas.drawBitmap(it, .0f, .0f, paint)
                    }
                    canvas.drawBitmap(cover, matrix, paint)

                    if (cornerRadius != .0f)
                        drawFolderLayers(cover, canvas, matrix)

                    layer2?.let {
                        canvas.drawBitmap(it, offsetX, offsetY, paint)
                    }
                }

                // The clone is the caller's reference; closing the local one in finally leaves the
                // bitmap owned only by the returned reference.
                return com.facebook.common.references.CloseableReference.cloneOrNull(result)!!
            } finally {
                com.facebook.common.references.CloseableReference.closeSafely(result)
            }
        }
    }
}
