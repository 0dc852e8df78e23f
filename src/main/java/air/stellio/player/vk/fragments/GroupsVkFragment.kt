/*
 * Lists the user's VK groups, or group search results when itemId is 20, through the same
 * load-then-bind flow as FriendsVkFragment, whose adapter extends the AbsGroupsAdapter defined
 * here. AbsGroupsAdapter inflates item_group rows into a GroupViewHolder. It shows each Profile's
 * name and description and loads its avatar through Fresco with an optional shadow post-processor.
 * Subclasses only choose the placeholder icon. Tapping a group opens a MyMusicHostFragment for it.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.Adapters.AbsAudiosAdapter
import air.stellio.player.Adapters.AbsItemsAdapter
import air.stellio.player.Adapters.AbsListAdapter
import air.stellio.player.R
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.api.filterProfiles
import air.stellio.player.vk.api.model.Profile
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import io.reactivex.Observable

class GroupsVkFragment : AbsVkFragment<Profile, GroupsVkFragment.GroupsAdapter>() {

    override fun updateSubtitle() {
        // Unlike the friends screen, the title is always the groups label, with ": filter" added
        // for a filter that is not blank.
        val title =
            getString(R.string.Groups) + (if (state.filter.isNullOrBlank()) "" else ": " + state.filter)
        setActionBarTitle(title, R.attr.menu_ic_group)
    }

    override fun createSource(): Observable<List<Profile>> {
        return if (state.itemId == 20) {
            // A null filter throws here; for the user's own group list, a non-empty filter is
            // applied locally with filterProfiles.
            VkApi.searchGroups(state.filter!!)
        } else {
            var source = GroupsApi.loadGroups()
            if (!state.filter.isNullOrEmpty()) {
                source = source
                    .filterProfiles(state.filter!!)
            }
            source
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        adapter?.onStateChanged()
    }

    override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
        val profile = adapter!!.getItemAt(i)
        // Passes 12 where the friends screen passes 2, together with the group's name and id.
        switchContent(
            MyMusicHostFragment().withState(state.copyWith(12, profile.name, profile.id)),
            true
        )
    }

    override fun onItemLongClick(
        adapterView: AdapterView<*>,
        view: View,
        i: Int,
        l: Long
    ): Boolean {
        return true
    }

    override fun bindData(data: List<Profile>) {
        adapter = GroupsAdapter(activity!!, data, listView)
    }

    class GroupsAdapter(context: Context, list: List<Profile>, listView: AbsListView?) :
        AbsGroupsAdapter(context, list, listView) {
        override fun getEmptyIcon(): Int = R.attr.list_icon_group_empty
    }

    abstract class AbsGroupsAdapter(context: Context, list: List<Profile>, listView: AbsListView?) :
        AbsItemsAdapter<Profile, GroupViewHolder>(context, list, null, listView) {
        /**
         * Resolved once from the theme; when it is null, no post-processor is made and avatars are
         * set without the shadow.
         */
        private val shadow: Drawable? = ResourcesHelper.getDrawableFromAttr(
            R.attr.list_group_vk_image_shadow,
            context
        )

        protected abstract fun getEmptyIcon(): Int

        // Drops every cached entry of the image pipeline
        override fun onStateChanged() {
            // This clears the whole memory cache, so every image in the app, not only these
            // avatars, loses its cached bitmap.
            Fresco.getImagePipeline()
                .bitmapMemoryCache
                .removeAll { true }
        }

        override fun bindViewHolder(position: Int, holder: GroupViewHolder) {
            startItemAnimation(holder.itemView, position)
            val pair = getItemAt(position)
            holder.title.text = pair.name
            holder.subTitle.text = pair.description

            // The cast needs the icon view in item_group to be a SimpleDraweeView; otherwise it
            // throws ClassCastException.
            val avatarIcon = holder.icon as SimpleDraweeView
            val postProcessor = shadow?.let { AbsAudiosAdapter.createCoverListener(avatarIcon, it) }
            CoverUtils.setCoverImage(
                pair.avatarUrl, avatarIcon, resources.getDimensionPixelSize(R.dimen.item_group_size),
                null, postProcessor
            )
        }

        override fun createViewHolder(i: Int, parent: ViewGroup): GroupViewHolder {
            val holder = GroupViewHolder(inflateView(R.layout.item_group, parent))
            val avatarIcon = holder.icon as SimpleDraweeView
            // The placeholder comes from the subclass's theme attribute and is fit-centered; an
            // aspect ratio of 1 keeps the avatar square.
            avatarIcon.getHierarchy()
                .setPlaceholderImage(
                    ResourcesHelper.resolveAttrResourceId(getEmptyIcon(), context),
                    com.facebook.drawee.drawable.ScalingUtils.ScaleType.FIT_CENTER
                )
            avatarIcon.setAspectRatio(1f)
            return holder
        }
    }

    class GroupViewHolder(root: View) : AbsListAdapter.ItemViewHolder(root) {
        val title: TextView = root.findViewById(R.id.textTitle)
        val subTitle: TextView = root.findViewById(R.id.textSubTitle)
        val icon: ImageView = root.findViewById(R.id.icon)
    }
}
