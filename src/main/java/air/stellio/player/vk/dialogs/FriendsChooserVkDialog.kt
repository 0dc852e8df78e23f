/*
 * Shows a themed dialog with a searchable list of VK profiles and passes the chosen profile's id
 * and avatar URL to a listener. By default the list holds the user's friends, with the user's own
 * account at the top. Loading runs from createFriendsObservable, through an optional text filter,
 * to a subscription that stores the list in FriendsViewModel and pushes it into the adapter. Each
 * change to the search text starts a new load and disposes the previous one. onViewCreated reuses
 * the ViewModel's stored list when it has one, so a recreated view does not reload. Subclasses can
 * override the source, the adapter, the title and the hint.
 */
package air.stellio.player.vk.dialogs

import air.stellio.player.Dialogs.AbsThemedDialog
import air.stellio.player.R
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.IntentUtils
import air.stellio.player.Utils.io
import air.stellio.player.Utils.setTextOrHide
import air.stellio.player.Views.ClickDrawEditText
import air.stellio.player.Views.DrawableItemDecoration
import air.stellio.player.vk.api.filterProfiles
import air.stellio.player.vk.api.model.Profile
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.fragments.FriendsApi
import air.stellio.player.Helpers.AppLogger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.cache.common.CacheKey
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

open class FriendsChooserVkDialog : AbsThemedDialog(), ClickDrawEditText.DrawableClickListener {
    override val fixedHeight get() = resources.getDimensionPixelSize(R.dimen.lyrics_height)
    override val fixedWidth get() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)
    private lateinit var recyclerView: RecyclerView
    private var friendsAdapter: FriendsAdapter? = null
    private lateinit var editSearch: ClickDrawEditText
    private var loadDisposable: Disposable? = null

    /**
     * Stays null until setResultListener is called; while null, choosing a profile only dismisses
     * the dialog.
     */
    private var resultListener: ((id: Long, avatarUrl: String) -> Unit)? = null

    /**
     * Gives subclasses the private click handler, so adapters they build still report to
     * resultListener and dismiss the dialog.
     */
    protected val onClickItemListenerValue: (id: Long, avatarUrl: String) -> Unit
        get() = onClickItemListener

    /**
     * The listener is invoked before dismiss(), so it runs while the dialog is still attached.
     */
    private val onClickItemListener = { id: Long, avatarUrl: String ->
        resultListener?.invoke(id, avatarUrl)
        dismiss()
    }

    /**
     * Inserts a profile for the current account at index 0 of the emitted list itself, which
     * requires that list to be a MutableList; its description is the send_yourself string.
     */
    protected open fun createFriendsObservable(): Observable<List<Profile>> {
        return FriendsApi.loadFriends()
                .map {
                    val account = VkAccount.getInstance()
                    (it as MutableList<Profile>).add(0, Profile(
                            account.avatarUrl,
                            getString(R.string.send_yourself),
                            id = account.userId,
                            name = account.displayName
                    ))
                    it
                }
    }

    /**
     * A query that is empty or blank skips filtering, so "   " shows the full list.
     */
    private fun loadFriends() {
        val searchQueryText = editSearch.text.toString()

        var loadFriendsObservable = createFriendsObservable()

        if (searchQueryText.isNotBlank()) {
            loadFriendsObservable = loadFriendsObservable.filterProfiles(searchQueryText)
        }

        loadFriendsObservable = loadFriendsObservable
                .io()

        // Disposing the earlier load keeps a slower, older query from overwriting the results of
        // the newest one.
        loadDisposable?.dispose()
        loadDisposable = loadFriendsObservable
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .subscribe(Consumer<List<Profile>> {
                    // Storing the latest list in the ViewModel lets onViewCreated show it after
                    // the view is recreated, for example on rotation.
                    ViewModelProviders.of(this).get(FriendsViewModel::class.java).friends = it
                    updateAdapter(it)
                }, SearchErrorLogger)
    }

    /**
     * The right icon is the voice icon when the field is empty and the close icon otherwise;
     * onDrawableClick relies on this pairing.
     */
    private fun updateSearchIcons() {
        val searchIcon = ResourcesHelper.resolveAttrResourceId(R.attr.dialog_vk_friends_chooser_icon_search, activity!!)
        val icon = if (editSearch.text.toString().isEmpty()) R.attr.dialog_vk_friends_icon_voice else R.attr.dialog_vk_friends_icon_close
        val iconVoiceOrClose = ResourcesHelper.resolveAttrResourceId(icon, activity!!)
        editSearch.setCompoundDrawablesWithIntrinsicBounds(searchIcon, 0, iconVoiceOrClose, 0)
    }

    protected open val searchHintRes: Int
        get() = R.string.search_friend_hit

    protected open val titleRes: Int
        get() = R.string.Friends

    override val layoutResId: Int get() = R.layout.dialog_vk_friends_chooser

    /**
     * Disposes any running load and clears Fresco's bitmap memory cache when the view goes away.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        loadDisposable?.dispose()
        friendsAdapter?.clearImageCache()
    }

    /**
     * The first call creates the adapter with stable ids taken from Profile.id. Later calls only
     * swap the items, and the adapter's setter then refreshes the whole list.
     */
    private fun updateAdapter(items: List<Profile>) {
        val adapter = friendsAdapter
        if (adapter == null) {
            friendsAdapter = createAdapter(items).apply {
                setHasStableIds(true)
            }
            recyclerView.adapter = this.friendsAdapter
        } else {
            adapter.items = items
        }
    }

    /**
     * Open so that subclasses can supply an adapter with a different placeholder icon.
     */
    protected open fun createAdapter(items: List<Profile>) =
            FriendsAdapter(context!!, items, onClickItemListener)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.textTitle).text = getText(titleRes)

        recyclerView = view.findViewById(R.id.recyclerView)

        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        ResourcesHelper.getDrawableFromAttr(R.attr.dialog_vk_friends_chooser_list_divider, context!!)?.let {
            recyclerView.addItemDecoration(DrawableItemDecoration(it))
        }

        editSearch = view.findViewById(R.id.editSearch)
        editSearch.setHint(getString(searchHintRes))
        editSearch.setDrawableClickListener(this)
        editSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateSearchIcons()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                loadFriends()
            }
        })
        // Sets the icons once, because the TextWatcher only fires after the first edit.
        updateSearchIcons()

        // Uses the stored list when there is one and loads otherwise.
        ViewModelProviders.of(this).get(FriendsViewModel::class.java).friends?.let {
            updateAdapter(it)
        } ?: loadFriends()
    }

    /**
     * Clicks on the left (search) icon are ignored.
     */
    override fun onDrawableClick(position: ClickDrawEditText.DrawableClickListener.DrawablePosition) {
        if (position != ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
            return
        }

        // Empty field: the right icon starts voice input, otherwise it clears the query
        if (TextUtils.isEmpty(editSearch.text)) {
            try {
                val intent = IntentUtils.createSpeechRecognitionIntent("Say something")
                // Request code 174 is matched in onActivityResult. Any exception, such as no app
                // to handle speech recognition, shows a "not available" toast instead.
                startActivityForResult(intent, 174)
            } catch (e: Exception) {
                ToastManager.showShort(R.string.fnct_not_available)
            }
        } else {
            editSearch.text.clear()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the first recognition result is used. setText fires the TextWatcher, which reloads
        // the list filtered by the spoken text.
        if (requestCode == 174 && resultCode == Activity.RESULT_OK && data != null) {
            val text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (text != null && text.isNotEmpty()) {
                editSearch.setText(text[0])
            }
        }
    }

    fun setResultListener(resultListener: (id: Long, avatarUrl: String) -> Unit) {
        this.resultListener = resultListener
    }

    /**
     * Logs a fixed message only; the Throwable itself is not written out.
     */
    object SearchErrorLogger: Consumer<Throwable> {
        override fun accept(error: Throwable) {
            AppLogger.logInfo("Error during search of friends")
        }
    }

    /**
     * Matches every cache key, so removeAll with this predicate empties the cache.
     */
    object AlwaysTruePredicate: com.facebook.common.internal.Predicate<CacheKey> {
        override fun apply(t: CacheKey?) = true
    }

    /**
     * Binds profiles to rows and, on click, calls the handler with the profile's id and avatar
     * URL.
     */
    open class FriendsAdapter(
            private val context: Context,
            items: List<Profile>,
            val onClickItemListener: (id: Long, avatarUrl: String) -> Unit) :
            RecyclerView.Adapter<FriendsAdapter.FriendViewHolder>() {

        protected open val emptyIconRes: Int
            get() = R.attr.list_icon_friend_empty

        private val inflater = LayoutInflater.from(context)

        /**
         * Every assignment calls notifyDataSetChanged, so the whole list is rebound.
         */
        var items: List<Profile> = items
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount(): Int = items.size

        /**
         * The avatar size of 40dp is converted to pixels once, on first bind.
         */
        private val imageSize by lazy {
            ResourcesHelper.dpToPx(40)
        }

        /**
         * Gives stable ids, so ids are expected to be unique within items.
         */
        override fun getItemId(position: Int) = items[position].id

        override fun onBindViewHolder(holder: FriendViewHolder, position: Int) {
            val item = items[position]

            holder.titleView.setTextOrHide(item.name)
            holder.subtitleView.setTextOrHide(item.description)
            CoverUtils.setCoverImage(item.avatarUrl, holder.iconView, imageSize, null, null)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FriendViewHolder {
            val holder = FriendViewHolder(inflater.inflate(R.layout.dialog_vk_friends_chooser_item, parent, false))
            val emptyDrawableRes = ResourcesHelper.resolveAttrResourceId(emptyIconRes, context)
            // The placeholder comes from a theme attribute via emptyIconRes, which subclasses
            // override. The aspect ratio of 1f keeps the icon square.
            holder.iconView.hierarchy.setPlaceholderImage(emptyDrawableRes, ScalingUtils.ScaleType.FIT_CENTER)
            holder.iconView.setAspectRatio(1f)

            holder.itemView.setOnClickListener {
                // A holder being removed or laid out reports NO_POSITION, and such clicks are
                // ignored. A null avatarUrl is passed on as an empty string.
                val adapterPosition = holder.adapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    onClickItemListener(items[adapterPosition].id, items[adapterPosition].avatarUrl.orEmpty())
                }
            }

            return holder
        }

        // Drops every entry from the bitmap memory cache
        fun clearImageCache() {
            Fresco.getImagePipeline().bitmapMemoryCache.removeAll(AlwaysTruePredicate)
        }

        class FriendViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
            val titleView = itemView.findViewById<TextView>(R.id.textTitle)
            val subtitleView = itemView.findViewById<TextView>(R.id.textSubTitle)
            val iconView = itemView.findViewById<SimpleDraweeView>(R.id.icon)
        }
    }

    /**
     * Keeps the last loaded list across view recreation; it is null until the first load succeeds.
     */
    class FriendsViewModel : ViewModel() {
        var friends: List<Profile>? = null
    }
}
