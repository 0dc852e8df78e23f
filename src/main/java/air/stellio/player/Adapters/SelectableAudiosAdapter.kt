/*
 * Adapts an audio source's track list into list rows that support multi-selection and highlight
 * the track the playing service is on. A null selectedItems means selection mode is off;
 * enterSelectionMode creates the flag array and must run before toggleSelection, which flips one
 * flag, adjusts selectedCount and restyles the row's root view in place. Row creation can wrap
 * each track layout in a themed container with extra icon spacing, used only when the source's
 * state is unmodified. updateHolder swaps the source and controller, and subclasses bind rows
 * through bindViewHolder and applyDimming.
 */
package air.stellio.player.Adapters

import air.stellio.player.AbsMainActivity
import air.stellio.player.Datas.AudioSource
import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Helpers.actioncontroller.AbsContextMenuController
import air.stellio.player.R
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ViewUtils

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView

abstract class SelectableAudiosAdapter(
        audioHolder: AudioSource<*>,
        context: Context,
        controller: AbsContextMenuController,
        view: AbsListView?,
        compact: Boolean = false
) : AbsAudiosAdapter<AbsAudiosAdapter.ViewHolder>(context, controller, view, compact) {

    /**
     * Reassigned only in updateHolder, together with audioList, so both refer to the same source.
     */
    var audioHolder: AudioSource<*> = audioHolder
        private set

    /**
     * One flag per row while selection mode is on; null when it is off, which also makes the dots
     * button clickable in bindViewHolder.
     */
    var selectedItems: BooleanArray? = null
        private set
    /**
     * Changed by toggleSelection with each flip, set to one by enterSelectionMode and reset to
     * zero by clearSelection.
     */
    var selectedCount = 0
        private set
    private var highlightPlaying = false
    var audioList = audioHolder.audios
        private set
    private var hasAdditionalIcons = false
    private var additionalIconPaddingLeft = 0
    private var additionalIconMarginLeft = 0
    private var additionalCachedPaddingRight = 0
    private var additionalDotsPaddingRight = 0

    init {
        // The extra icon spacing and themed container apply only to unmodified states; the four
        // dimensions are read once here, and a zero value means that adjustment is skipped.
        hasAdditionalIcons = audioHolder.audios.state.isUnmodified
        if (hasAdditionalIcons) {
            additionalIconPaddingLeft = ResourcesHelper.getDimensionPixelSizeFromAttr(
                    R.attr.album_list_additional_icon_padding_left, context)
            additionalIconMarginLeft = ResourcesHelper.getDimensionPixelSizeFromAttr(
                    R.attr.album_list_additional_icon_margin_left, context)
            additionalCachedPaddingRight = ResourcesHelper.getDimensionPixelSizeFromAttr(
                    R.attr.album_list_additional_cached_padding_right, context)
            additionalDotsPaddingRight = ResourcesHelper.getDimensionPixelSizeFromAttr(
                    R.attr.album_list_additional_dots_padding_right, context)
        }
    }

    private var compactMode = false

    override fun isAudioAvailable(audio: AbsAudio, forPlaying: Boolean): Boolean {
        return AbsAudio.isAvailable(audio, forPlaying, audioHolder.audios.state)
    }

    fun clearSelection() {
        selectedItems = null
        selectedCount = 0
        notifyDataSetChanged()
    }

    fun setHighlightPlaying(highlightPlaying: Boolean) {
        this.highlightPlaying = highlightPlaying
    }

    override fun createSpacerView(position: Int): Boolean {
        // A selected row also gets a spacer; the size check skips rows added after the array was
        // made, e.g. size 5 and position 5 gives 5 >= 6, which is false.
        return super.createSpacerView(position) || selectedItems?.let {
            it.size >= position + 1 && it[position]
        } == true
    }

    fun enterSelectionMode(position: Int, root: View) {
        // Every row starts unselected, sized to the list at this moment; rows added later are
        // covered by the growth step in toggleSelection.
        selectedItems = BooleanArray(audioList.size()) { false }
        toggleSelection(position, root)
        // toggleSelection has already moved the count from its previous value, so it is set to
        // exactly one here.
        selectedCount = 1
        notifyDataSetChanged()
    }

    open fun getAudio(position: Int) = audioList[position]

    fun getAudioAt(position: Int) = audioList.getOrNull(position)

    fun isCurrentItem(position: Int): Boolean {
        // Positions past the end of the list are never the current item.
        if (audioList.size() <= position) {
            return false
        }
        val currentAudio = audioList.getItem(position)
        return isPlayingAudio(currentAudio, position)
    }


    override fun getDataCount(): Int {
        return audioList.size()
    }

    /**
     * Swaps controller and source, then refreshes; an existing selection array is kept as it is.
     */
    open fun updateHolder(audioHolder: AudioSource<*>,
                          singleActionController: AbsContextMenuController) {
        setActionController(singleActionController)
        this.audioHolder = audioHolder
        audioList = audioHolder.audios
        notifyDataSetChanged()
    }

    fun setCompactMode(compactMode: Boolean) {
        this.compactMode = compactMode

        notifyDataSetChanged()
    }

    fun toggleSelection(position: Int, parent: View) {
        // selectedItems must be non-null here, so enterSelectionMode has to run first; when the
        // list has grown past the array, it is enlarged to the list size, keeping earlier flags.
        if (position >= selectedItems!!.size) {
            selectedItems = copySelection(audioList.size(), selectedItems)
        }
        selectedItems!![position] = !selectedItems!![position]
        val viewSelected = parent.findViewById<View>(R.id.root)
        if (selectedItems!![position]) {
            ++selectedCount
            viewSelected.setBackgroundResource(selectorResId)
            viewSelected.isActivated = true

            // The cached icon loses its tint while selected and gets it back when the row is
            // deselected below.
            if (imageCachedColored) {
                viewSelected.findViewById<View>(R.id.imageCached)?.background?.clearColorFilter()
            }
        } else {
            --selectedCount
            // Deselecting the playing track's row keeps it activated with the selected background,
            // tinted with the activity colour filter when isSelectedColored is set, instead of the
            // plain item background.
            val currentItem = isCurrentItem(position)
            if (currentItem) {
                val dr = resources.getDrawable(selectedBackground)
                if (isSelectedColored) {
                    dr.setColorFilter(AbsMainActivity.colorFilter)
                }

                viewSelected.setBackgroundDrawable(dr)
                viewSelected.isActivated = true
            } else {
                if (imageCachedColored) {
                    viewSelected.findViewById<View>(R.id.imageCached)?.background?.setColorFilter(AbsMainActivity.colorFilter)
                }

                viewSelected.setBackgroundResource(itemBackgroundRes)
                viewSelected.isActivated = false
            }
        }
    }

    override fun createViewHolder(position: Int, parent: ViewGroup): ViewHolder {
        var containerView: View? = null
        // The wrapper layout comes from a theme attribute; a zero resource id means the theme has
        // none, and the track layout is used alone.
        if (hasAdditionalIcons) {
            val parentLayout = ResourcesHelper
                    .resolveAttrResourceId(R.attr.playlist_top_list_item_track_parent, context)
            if (parentLayout != 0) {
                containerView = inflateView(parentLayout, parent)
            }
        }

        val parentForView: ViewGroup = if (containerView != null) containerView.findViewById(R.id.parent) else parent

        val itemLayout = ResourcesHelper
                .resolveAttrResourceId(R.attr.list_item_track, context)
        val infated = inflateView(itemLayout, parentForView)

        // inflateView never attaches, so the track view is added to the container's parent slot
        // here; without a container the list attaches it later.
        containerView?.let { parentForView.addView(infated) }

        // The holder's root is the container when one exists, while the third argument is always
        // the inner track view.
        val holder = ViewHolder(
                containerView ?: infated,
                audioList.state.isDimmed,
                infated
        )

        if (hasAdditionalIcons) {
            if (additionalIconPaddingLeft != 0) {
                ViewUtils.addPadding(holder.imageIcon, additionalIconPaddingLeft, 0, 0, 0)
            }
            if (additionalIconMarginLeft != 0) {
                ViewUtils.setMargins(holder.imageIcon, additionalIconMarginLeft, 0, 0, 0)
            }
            if (additionalCachedPaddingRight != 0) {
                ViewUtils.addPadding(holder.cachedView, 0, 0, additionalCachedPaddingRight, 0)
            }
            if (additionalDotsPaddingRight != 0) {
                ViewUtils.addPadding(holder.dotsView, 0, 0, additionalDotsPaddingRight, 0)
            }
        }

        setupImageIcon(holder)

        return holder
    }

    override fun selectItemView(position: Int, view: View) {
        // Besides the base behaviour, the direct parent of the given view is activated as well.
        super.selectItemView(position, view)
        (view.parent as View).isActivated = true
    }

    fun isPlayingAudio(localAudio: AbsAudio, position: Int): Boolean {
        val playingIndex: Int = PlayingService.currentPosition
        // With highlightPlaying set, a row matches only at the service's current index; e.g. the
        // same track at rows 2 and 7 while index 7 plays highlights only row 7, otherwise both,
        // provided the list state equals the service state.
        if (highlightPlaying && playingIndex != position) {
            return false
        }
        return (audioList.state == PlayingService.state
                && localAudio == PlayingService.audios.getOrNull(playingIndex))
    }

    // Grows the selection array to the given size, keeping the existing flags
    private fun copySelection(n: Int, source: BooleanArray?): BooleanArray {
        val selectedItems = BooleanArray(n)
        // Flags past the end of source become false; e.g. n = 10 from 6 flags keeps rows 0 to 5
        // and clears 6 to 9, and a smaller n drops the tail.
        for (i in 0 until n) {
            selectedItems[i] = source?.getOrNull(i) ?: false
        }
        return selectedItems
    }

    protected fun bindViewHolder(holder: ViewHolder, position: Int, audio: AbsAudio) {
        holder.dotsView?.let {
            // The dots button works only outside selection mode.
            it.isClickable = selectedItems == null
        }
        // The row height is resolved from the theme on every bind.
        bindItem(holder, audio, isPlayingAudio(audio, position),
                position, ResourcesHelper.getDimensionPixelSizeFromAttr(
                R.attr.list_track_item_height, context))
    }

    protected fun applyDimming(view: View?, isDimmed: Boolean) {
        if (!isDimmed || view == null) {
            return
        }
        // In compact mode a dimmed row is shown undimmed, with translation and alpha set back to
        // their defaults.
        if (compactMode) {
            view.translationX = 0f
            view.alpha = 1f
            return
        }
        // Otherwise a dimmed row shifts 2 dp to the left and drops to 60 percent opacity.
        view.translationX = (-ResourcesHelper.dpToPx(2)).toFloat()
        view.alpha = 0.6f
    }

}
