/*
 * Stand-in for FrescoImageViewer (stfalcon), because the library is not served by any package
 * registry: a full-screen dialog paging through the images (Fresco views) from a start position;
 * a tap or back closes it.
 */
package com.stfalcon.frescoimageviewer

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView

class ImageViewer<T> private constructor(private val builder: Builder<T>) {
    private val dialog = Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

    init {
        val context = builder.context
        val pager = ViewPager(context)
        pager.setBackgroundColor(Color.BLACK)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = builder.images.size

            override fun isViewFromObject(view: View, `object`: Any) = view === `object`

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val hierarchy = GenericDraweeHierarchyBuilder(context.resources)
                        .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                        .build()
                // A plain SimpleDraweeView fitted to the centre, so a page can't be pinch-zoomed
                // or swiped away, unlike FrescoImageViewer's zoomable pages.
                val image = SimpleDraweeView(context, hierarchy)
                image.setImageURI(builder.images[position].toString())
                image.setOnClickListener { dialog.dismiss() }
                container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return image
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }
        }
        pager.currentItem = builder.startPosition
        dialog.setContentView(pager)
    }

    fun show() {
        if (builder.images.isNotEmpty()) dialog.show()
    }

    class Builder<T>(internal val context: Context, internal val images: List<T>) {
        internal var startPosition = 0

        fun setStartPosition(position: Int) = apply { startPosition = position }

        fun build() = ImageViewer(this)

        fun show(): ImageViewer<T> = build().also { it.show() }
    }
}
