/*
 * Lays out a playlist's cover mosaic in an ImagesHolder, either one big cover or a grid of up to
 * four small ones, chosen by how many cover URLs are given. loadPlaylistCovers first calls
 * sizeCovers so every view starts as a square fitted to the width. It then overrides heights and
 * visibilities for the 0, 1, 2, 3 and 4-or-more cases, sets the corner radii and passes the URLs
 * in order to loadCovers. Layout params are changed in place, so the final requestLayout is what
 * applies them. applyRoundedHierarchy and clearPictures act on the same five views separately.
 */
@file:JvmName("AbsPlaylistFragmentKt")

package air.stellio.player.Fragments

import air.stellio.player.R
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.ResourcesHelper

import android.content.Context
import android.view.View
import android.view.ViewGroup

import androidx.annotation.AttrRes

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView

fun loadPlaylistCovers(
    width: Int,
    coverUrls: List<String>,
    holder: AbsPlaylistFragment.ImagesHolder,
    context: Context,
    @AttrRes emptyIconAttrId: Int = R.attr.list_playlist_empty_icon_big,
    topLeftRadius: Float? = null,
    bottomRightRadius: Float? = null
) {
    val imageViews = arrayOf(
        holder.imageView1,
        holder.imageView2,
        holder.imageView3,
        holder.imageView4,
        holder.bigImageView
    )
    // Only imageView1's top-left and imageView2's bottom-right corners are touched. Null leaves a
    // corner as it is, while 0f resets a radius left on the same holder by an earlier call.
    fun applyCorners(topLeft: Float?, bottomRight: Float?) {
        topLeft?.let { ColorUtils.setCornerRadii(holder.imageView1, topLeft = it) }
        bottomRight?.let { ColorUtils.setCornerRadii(holder.imageView2, bottomRight = it) }
    }
    val imageView1Params = holder.imageView1.layoutParams as ViewGroup.MarginLayoutParams?
    val imageView2Params = holder.imageView2.layoutParams as ViewGroup.MarginLayoutParams?
    val imageView4Params = holder.imageView4.layoutParams as ViewGroup.MarginLayoutParams?
    val bigImageSize = sizeCovers(width, holder)
    // Same cell size as sizeCovers: width 300, leftMargin 10, rightMargin 5 gives (300-10-10)/2 =
    // 140. imageDoubleSize is then 140*2+10 = 290, two cells plus the gap between them.
    val imageSize = (width - imageView2Params!!.leftMargin - imageView2Params.rightMargin * 2) / 2
    val imageDoubleSize = imageSize * 2 + imageView2Params.leftMargin
    // With more than four URLs the else branch still fills four cells, because loadCovers skips
    // URLs beyond the views it is given.
    when (coverUrls.size) {
        0 -> {
            setVisibilities(imageViews, arrayOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE))
            // With attr 0 the big view is neither cleared nor given a placeholder, so it keeps
            // whatever it showed before.
            if (emptyIconAttrId != 0) {
                // Clearing the URI first lets the placeholder show instead of a previous
                // playlist's cover.
                holder.bigImageView.setImageURI(null as String?)
                holder.bigImageView.hierarchy.setPlaceholderImage(
                    ResourcesHelper.resolveAttrResourceId(emptyIconAttrId, context), ScalingUtils.ScaleType.FIT_CENTER
                )
            }
        }
        1 -> {
            setVisibilities(imageViews, arrayOf(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE))
            loadCovers(coverUrls, bigImageSize, arrayOf(holder.bigImageView))
        }
        2 -> {
            setVisibilities(imageViews, arrayOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.INVISIBLE))
            // With two covers, each one is stretched to the double height set above.
            imageView1Params!!.height = imageDoubleSize
            imageView2Params.height = imageDoubleSize
            applyCorners(topLeftRadius, bottomRightRadius)
            loadCovers(coverUrls, bigImageSize, arrayOf(holder.imageView1, holder.imageView2))
        }
        3 -> {
            setVisibilities(imageViews, arrayOf(View.VISIBLE, View.VISIBLE, View.GONE, View.VISIBLE, View.INVISIBLE))
            imageView1Params!!.height = imageDoubleSize
            imageView2Params.height = imageSize
            imageView4Params!!.height = imageSize
            applyCorners(topLeftRadius, 0f)
            loadCovers(
                coverUrls, bigImageSize,
                arrayOf(holder.imageView1, holder.imageView2, holder.imageView4)
            )
        }
        else -> {
            setVisibilities(imageViews, arrayOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE))
            // Heights are reset to one cell here, because an earlier call on the same holder may
            // have left the double heights in place.
            imageView1Params!!.height = imageSize
            imageView2Params.height = imageSize
            imageView4Params!!.height = imageSize
            applyCorners(0f, 0f)
            loadCovers(
                coverUrls, bigImageSize,
                arrayOf(holder.imageView1, holder.imageView2, holder.imageView3, holder.imageView4)
            )
        }
    }
    holder.root.requestLayout()
}

/**
 * Sizes the four small covers and the big cover to fit [fullWidth]; returns the big cover size.
 */
fun sizeCovers(
    fullWidth: Int,
    holder: AbsPlaylistFragment.ImagesHolder
): Int {
    val imageView1Params = holder.imageView1.layoutParams as ViewGroup.MarginLayoutParams?
    val imageView2Params = holder.imageView2.layoutParams as ViewGroup.MarginLayoutParams?
    val imageView3Params = holder.imageView3.layoutParams as ViewGroup.MarginLayoutParams?
    val imageView4Params = holder.imageView4.layoutParams as ViewGroup.MarginLayoutParams?
    val bigImageViewParams = holder.bigImageView.layoutParams as ViewGroup.MarginLayoutParams?
    val imageSize = (fullWidth - imageView2Params!!.leftMargin - 2 * imageView2Params.rightMargin) / 2
    // When the halving is exact this equals imageDoubleSize: 300 - 2*5 = 290.
    val imageBigSize = fullWidth - 2 * imageView2Params.rightMargin

    imageView1Params!!.width = imageSize
    imageView1Params.height = imageSize

    imageView2Params.width = imageSize
    imageView2Params.height = imageSize

    imageView3Params!!.width = imageSize
    imageView3Params.height = imageSize

    imageView4Params!!.width = imageSize
    imageView4Params.height = imageSize

    bigImageViewParams!!.width = imageBigSize
    bigImageViewParams.height = imageBigSize

    return imageBigSize
}

/**
 * Fresco fade-in durations: 150 ms for the small covers and 300 ms for the big one.
 */
fun applyRoundedHierarchy(holder: AbsPlaylistFragment.ImagesHolder) {
    holder.imageView1.hierarchy.setFadeDuration(150)
    holder.imageView2.hierarchy.setFadeDuration(150)
    holder.imageView3.hierarchy.setFadeDuration(150)
    holder.imageView4.hierarchy.setFadeDuration(150)
    holder.bigImageView.hierarchy.setFadeDuration(300)
}

/**
 * vis is read by the same index, so it must be at least as long as imgsArr or an
 * ArrayIndexOutOfBoundsException is thrown.
 */
fun setVisibilities(imgsArr: Array<SimpleDraweeView>, vis: Array<Int>) {
    for (index in imgsArr.indices) {
        imgsArr[index].visibility = vis[index]
    }
}

fun clearPictures(holder: AbsPlaylistFragment.ImagesHolder) {
    holder.imageView1.setActualImageResource(0)
    holder.imageView2.setActualImageResource(0)
    holder.imageView3.setActualImageResource(0)
    holder.imageView4.setActualImageResource(0)
    holder.bigImageView.setActualImageResource(0)
}

fun loadCovers(
    albumsUrlsSet: List<String>,
    size: Int,
    holdersImgList: Array<SimpleDraweeView>
) {
    // Views without a URL are left untouched. Every view is requested at the same size, which
    // loadPlaylistCovers passes as the big cover size.
    albumsUrlsSet.forEachIndexed { index, bitmapUrl ->
        if (index < holdersImgList.size) {
            CoverUtils.setCoverImage(bitmapUrl, holdersImgList[index], size, null)
        }
    }
}
