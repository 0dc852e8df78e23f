/*
 * Builds the rows of a search result list that mixes category headers, audio tracks, other result
 * items and an optional trailing "more" row. Every position is resolved through
 * SearchCategory.SearchCategoryHelper against the current category list: a null item means a
 * header, an AbsAudio means a track, and anything else is treated as the DataItem alias. When
 * showMoreItem is on and the list is not force-empty, getCount adds one slot for the "more" row at
 * the end. setCategories swaps the list and moves the change observer from the old audio results
 * to the new ones, so updates to those results redraw the list.
 */
package air.stellio.player.Adapters

import com.facebook.drawee.drawable.ScalingUtils
import air.stellio.player.AbsMainActivity
import air.stellio.player.Datas.ScheduledObservable
import air.stellio.player.Datas.SearchCategory
import air.stellio.player.Datas.AbsAudiosSearchCategory
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.DataItem as SearchDisplayItem
import air.stellio.player.Fragments.SearchResultFragment
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.albumOrUnknown
import air.stellio.player.R

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView

import com.mobeta.android.dslv.DragSortItemView

import java.util.Observable
import java.util.Observer

class SearchAdapter(context: Context, view: AbsListView, private val fragment: SearchResultFragment,
                    searchCategories: List<SearchCategory<*, *>>)
  : AbsAudiosAdapter<SearchAdapter.ItemViewHolder>(context, null, view) {

  /**
   * Replaced only through setCategories; categories exposes it read-only.
   */
  private var searchCategories = searchCategories

  val categories: List<SearchCategory<*, *>>
    get() = searchCategories

  /**
   * Captured from a third line in saveTextColors so resetTextColors can restore it; it stays null
   * until a holder has been saved.
   */
  private var textColors: ColorStateList? = null

  /**
   * True when the theme attribute resolves to no resource id (0); header subtitles then take the
   * current accent color.
   */
  private val useInvertedColors = ResourcesHelper.resolveAttrResourceId(
      R.attr.list_search_open_more_color, context) == 0

  /**
   * Comes from the most recently created "more" row and is re-tinted in getView and
   * applyThemeColors.
   */
  private var colorFilterDrawable: Drawable? = null

  /**
   * Added to the results of each AbsAudiosSearchCategory, so any change there refreshes the whole
   * list.
   */
  private val dataObserver = object : Observer {
    override fun update(observable: Observable?, data: Any?) {
      notifyDataSetChanged()
    }
  }

  var showMoreItem = false
    set(value) {
      // Setting the same value returns early and does not notify the list again.
      if (field == value) return
      field = value
      notifyDataSetChanged()
    }
  /**
   * A forced-empty list never shows the "more" row, even when showMoreItem is true.
   */
  private val shouldShowMore
    get() = !getForceEmpty() && showMoreItem

  /**
   * For example, 12 data positions with the "more" row shown give 13 rows, and position 12 is the
   * "more" row.
   */
  override fun getCount(): Int = super.getCount() + if (shouldShowMore) 1 else 0

  override fun getViewTypeCount(): Int = 3

  /**
   * Type 2 is the "more" row, type 1 is a category header, and audio and other items use the base
   * adapter's type.
   */
  override fun getItemViewType(position: Int): Int {
    return when {
      isMorePosition(position) -> 2
      SearchCategory.SearchCategoryHelper.getSearchItem(categories, position).item == null -> 1
      else -> super.getItemViewType(position)
    }
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    if (isMorePosition(position)) {
      val holder: AbsListAdapter.ItemViewHolder
      if (convertView == null) {
        // createListItem returns the row view together with the drawable that must follow the
        // color filter.
        val pair = fragment.mainActivity!!
            .createListItem(parent)
        colorFilterDrawable = pair.second
        holder = AbsListAdapter.ItemViewHolder(pair.first)
      } else {
        holder = convertView.tag as AbsListAdapter.ItemViewHolder
      }

      colorFilterDrawable?.setColorFilter(AbsMainActivity.colorFilter)
      return holder.itemView
    } else {
      val searchItem = SearchCategory.SearchCategoryHelper.getSearchItem(categories, position)
      if (searchItem.item == null) {
        val holder: TitleViewHolder
        var result = convertView

        // A recycled view is reused only when its tag already holds a TitleViewHolder; otherwise a
        // new header is inflated and tagged.
        if (result == null || result.tag !is TitleViewHolder) {
          holder = TitleViewHolder(inflateView(R.layout.item_search_title, parent))
          if (useInvertedColors) {
            holder.subTitleView.setTextColor(AbsMainActivity.currentColor)
          }
          holder.itemView.setBackgroundDrawable(
              ResourcesHelper.getDrawableFromAttr(R.attr.list_search_title_background, context))

          result = holder.itemView
          result.tag = holder
        } else {
          holder = result.tag as TitleViewHolder
        }

        holder.titleView.text = searchItem.category.title
        // A collapsed category hides the header subtitle.
        val visibility = if (!searchItem.category.isExpanded) View.GONE else View.VISIBLE
        holder.subTitleView.visibility = visibility

        return result
      }
      return super.getView(position, convertView, parent)
    }
  }

  fun isMorePosition(position: Int) = shouldShowMore && position == count - 1

  /**
   * Counts only data positions; the "more" row is added on top of this in getCount.
   */
  override fun getDataCount(): Int = SearchCategory.SearchCategoryHelper.getTotalCount(categories)

  override fun saveTextColors(holder: ItemViewHolder) {
    super.saveTextColors(holder)
    textColors = holder.thirdLine.textColors
  }

  override fun createViewHolder(position: Int, parent: ViewGroup): ItemViewHolder {
    val holder = ItemViewHolder(inflateView(
        ResourcesHelper.resolveAttrResourceId(R.attr.list_search_item, context),
        parent))
    setupImageIcon(holder)

    return holder
  }

  override fun setHolderPosition(position: Int, holder: ItemViewHolder) {
    super.setHolderPosition(position, holder)
    val searchItem = SearchCategory.SearchCategoryHelper.getSearchItem(categories, position)


    val item = searchItem.item
    if (item is AbsAudio) {
      with(holder) {
        subTitleView.visibility = View.VISIBLE
        dotsView?.visibility = View.VISIBLE

        updateAlphaByAudio(holder, item)
        // The row is marked as current only when it is the playing audio and its category state
        // equals the service state.
        bindItem(holder, item,
            item == PlayingService.currentAudio
                && searchItem.category.state == PlayingService.state, position,
            resources.getDimensionPixelOffset(R.dimen.list_search_item_height))
        // Assumes any category holding an AbsAudio is an AbsAudiosSearchCategory;
        // searchItem.position indexes its results.
        bindFields(holder, item, searchItem.category.state.isSearchable,
            (searchItem.category as AbsAudiosSearchCategory).results, searchItem.position)

        // Example: an empty album with bitrate 320 shows the albumOrUnknown text plus " (320)",
        // while an empty album with bitrate 0 hides the line.
        thirdLine.visibility =
            if (item.album.isNullOrEmpty() && item.bitrate == 0) View.GONE
            else {
              val bitrate = if (item.bitrate == 0) "" else " (${item.bitrate})"
              thirdLine.text = "${item.album.albumOrUnknown()}$bitrate"
              View.VISIBLE
            }
      }
    } else {
      setItemAlpha(holder, 1f)

      // Every non-audio item must be a DataItem; any other type throws ClassCastException here.
      item as SearchDisplayItem

      holder.cachedView.visibility =View.INVISIBLE
      holder.titleView.text = item.albumName
      holder.subTitleView.text = item.thumbnail
      holder.subTitleView.visibility =
          if (item.thumbnail.isNullOrEmpty()) View.GONE else View.VISIBLE

      holder.thirdLine.text = item.cover
      holder.thirdLine.visibility =
          if (item.cover.isNullOrEmpty()) View.GONE else View.VISIBLE

      holder.bitrateView.text = item.artist
      holder.imageIcon.hierarchy.setPlaceholderImage(
          ResourcesHelper.resolveAttrResourceId(item.placeholderAttr, context),
          ScalingUtils.ScaleType.CENTER_CROP)

      // coverUrlObservable must be non-null, or !! throws.
      loadImage(ScheduledObservable(item.coverUrlObservable!!, false),
          holder,
          position,
          resources.getDimensionPixelSize(R.dimen.list_search_item_height),
          null)

      if (item.isPlayable) {
        holder.dotsView?.apply {
          visibility = View.VISIBLE
          // Clicks go to the adapter, and the tag carries the list position to the handler.
          setOnClickListener(this@SearchAdapter)
          tag = position
        }
      } else {
        holder.dotsView?.visibility = View.INVISIBLE
      }

      setAnimationEndPosition(holder, position)
    }

    startItemAnimation(holder.itemView, position)
  }

  override fun applyThemeColors(holder: ItemViewHolder) {
    super.applyThemeColors(holder)
    holder.thirdLine.setTextColor(AbsMainActivity.currentColor)

    colorFilterDrawable?.setColorFilter(AbsMainActivity.colorFilter)
  }

  /**
   * Header rows are ignored. The category supplies the action controller, and only a non-null
   * controller leads to highlighting and running the action with the in-category index.
   */
  public override fun selectItemView(position: Int, view: View) {
    val searchItem = SearchCategory.SearchCategoryHelper.getSearchItem(categories, position)
    searchItem.item ?: return

    setActionController(searchItem.category.obtainController(fragment))

    if (getActionController() != null) {
      setSelectedPosition(position)

      val revertParent = view.parent as View
      revertParent.setBackgroundResource(selectorResId)

      // climb up to the view held directly by the DragSortItemView
      var activatedView: View? = view
      // Stops at the view whose parent is a DragSortItemView, or at null if there is none.
      while (activatedView != null && activatedView.parent !is DragSortItemView) {
        activatedView = activatedView.parent as? ViewGroup
      }
      activatedView?.isActivated = true

      performItemAction(searchItem.position, view)
    }
  }

  override fun setItemAlpha(holder: ItemViewHolder, alpha: Float) {
    super.setItemAlpha(holder, alpha)
    holder.thirdLine.alpha = alpha
  }

  override fun resetTextColors(holder: ItemViewHolder) {
    super.resetTextColors(holder)

    // Colors are restored only after saveTextColors has captured them.
    if (textColors != null) {
      holder.thirdLine.setTextColor(textColors)
    }
  }

  fun setCategories(absSearchCategories: List<SearchCategory<*, *>>) {
    // Detaches from the old results first so they no longer trigger refreshes.
    searchCategories.forEach {
      if (it is AbsAudiosSearchCategory) it.results.deleteObserver(dataObserver)
    }

    searchCategories = absSearchCategories
    // Refreshes with the new list before observing its results.
    notifyDataSetChanged()
    absSearchCategories.forEach {
      if (it is AbsAudiosSearchCategory) it.results.addObserver(dataObserver)
    }
  }

  /**
   * Adds the third text line used for album and bitrate, or for other items' text.
   */
  class ItemViewHolder(view: View) : AbsAudiosAdapter.ViewHolder(view, false) {
    val thirdLine: TextView = view.findViewById(R.id.textThirdLine)
  }

  /**
   * Holder for category header rows: title plus a subtitle shown only while the category is
   * expanded.
   */
  class TitleViewHolder(view: View) : AbsListAdapter.ItemViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.textTitle)
    val subTitleView: TextView = view.findViewById(R.id.textSubTitle)
  }
}
