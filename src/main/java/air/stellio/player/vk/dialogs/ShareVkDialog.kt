/*
 * Shows a dialog for reposting an item, by its id, to the user's own wall, to a chosen group, or
 * in a message to a chosen friend, with an optional comment. newInstance puts the repost id, the
 * own-wall flag and the playlist hash into the arguments, and onCreate reads them back along with
 * any saved target id and avatar. In onViewCreated the radio buttons and the share button are
 * wired up. Picking group or message opens a chooser dialog whose result sets objectId and shows
 * that avatar, and changing the radio selection clears both. Share sends the repost and hands the
 * result to the listener.
 */
package air.stellio.player.vk.dialogs

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.Dialogs.BaseColoredDialog
import air.stellio.player.Fragments.putArgs
import air.stellio.player.R
import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.Errors
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.io
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.api.VkApi
import air.stellio.player.vk.fragments.LikeRepostInfo

import android.annotation.SuppressLint
import android.graphics.ColorFilter
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.lifecycle.Lifecycle

import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

@Suppress("DEPRECATION")
class ShareVkDialog : BaseColoredDialog(), View.OnClickListener {
    private lateinit var repostComment: EditText
    private lateinit var buttonShare: View
    private lateinit var radioGroup: RadioGroup
    private lateinit var radioButtonWall: RadioButton
    private lateinit var radioButtonGroup: RadioButton
    private lateinit var radioButtonMessage: RadioButton
    private lateinit var avatarIcon: SimpleDraweeView

    private var resultListener: ((LikeRepostInfo) -> Unit)? = null

    /**
     * Computed once, on the first avatar load, as 80dp converted to pixels.
     */
    private val imageSize by lazy { ResourcesHelper.dpToPx(80) }

    /**
     * Set in onCreate from "repost_id". If that argument is missing, the dialog dismisses itself
     * instead.
     */
    private lateinit var respostId: String
    private var playlistHash: String? = null
    /**
     * Id of the repost target. It stays null until a wall, group or friend is chosen, and share
     * only dismisses while it is null.
     */
    private var objectId: Long? = null
    private var avatarUrl: String? = null
    private var isMyWall = false

    // 0 - wall, 1 - group, 2 - message
    private val checkedTarget: Int
        get() = when (radioGroup.checkedRadioButtonId) {
            // With no button checked the id is -1, which falls to the else branch and counts as
            // message (2).
            R.id.radioButtonWall -> 0
            R.id.radioButtonGroup -> 1
            else -> 2
        }

    override val padding = 10

    /**
     * Fixed 350dp height in pixels, recomputed on each read.
     */
    override val fixedHeight: Int
        get() = ResourcesHelper.dpToPx(350)

    override val fixedWidth: Int
        get() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    override val layoutResId = R.layout.dialog_vk_shared

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written only when set, because a Bundle cannot hold a null Long. onCreate checks for the
        // key before reading it back.
        objectId?.let { outState.putLong("object_id", it) }
        outState.putString("avatar_url", avatarUrl)
    }

    @SuppressLint("CheckResult")
    override fun onClick(v: View) {
        when (v.id) {

            R.id.buttonShare -> {
                val repostTarget = checkedTarget
                // The wall target always uses the current account's user id and replaces any
                // earlier choice.
                if (repostTarget == 0) {
                    objectId = VkAccount.getInstance().userId
                }
                objectId?.let {
                    // The fourth argument is true for wall and group and false for message. The
                    // request runs through io(), is cut off on ON_DESTROY, and dismisses the
                    // dialog after success or error. Errors go to the toast handler.
                    VkApi.repost(
                        respostId,
                        it,
                        repostComment.text.toString(),
                        repostTarget != 2,
                        playlistHash
                    )
                        .io()
                        .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                        .doFinally { dismiss() }
                        .subscribe({ resultListener?.invoke(it) }, Errors.toastErrorHandler)

                    // Sent right after subscribing, so it is logged whatever the repost's outcome.
                    App.analyticManager.sendEvent("share_vk", false, block = {
                        putString(
                            "target",
                            when (repostTarget) {
                                0 -> "wall"
                                1 -> "group"
                                else -> "message"
                            }
                        )
                    })

                } ?: dismiss()
            }
            // Opens the group chooser on every tap. Its result stores the picked id and shows that
            // avatar.
            R.id.radioButtonGroup -> {
                GroupsChooserVkDialog().apply {
                    setResultListener { userId, avatarUrl ->
                        objectId = userId
                        loadAvatar(avatarUrl)
                    }
                }.show(fragmentManager!!, GroupsChooserVkDialog::class.java.simpleName)
            }
            R.id.radioButtonMessage -> {
                FriendsChooserVkDialog().apply {
                    setResultListener { userId, avatarUrl ->
                        objectId = userId
                        loadAvatar(avatarUrl)
                    }
                }.show(fragmentManager!!, FriendsChooserVkDialog::class.java.simpleName)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repostId = arguments?.getString("repost_id")
        isMyWall = arguments?.getBoolean("is_my_wall") ?: false
        playlistHash = arguments?.getString("playlist_hash", null)
        // The early return skips restoring state when no repost id was given.
        respostId = repostId ?: run {
            dismiss()
            return
        }
        // Without the containsKey check, getLong would turn a missing value into 0 instead of
        // null.
        objectId = savedInstanceState?.takeIf { it.containsKey("object_id") }?.getLong("object_id")
        avatarUrl = savedInstanceState?.getString("avatar_url")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        repostComment = view.findViewById(R.id.repostComment)
        buttonShare = view.findViewById(R.id.buttonShare)
        radioGroup = view.findViewById(R.id.radioGroup)
        radioButtonWall = view.findViewById(R.id.radioButtonWall)
        radioButtonGroup = view.findViewById(R.id.radioButtonGroup)
        radioButtonMessage = view.findViewById(R.id.radioButtonMessage)
        avatarIcon = view.findViewById(R.id.avatarIcon)
        // On the user's own wall the wall option is greyed out and nothing is preselected.
        // Otherwise wall starts checked.
        if (isMyWall) {
            radioButtonWall.alpha = 0.5f
            radioButtonWall.isEnabled = false
        } else {
            radioGroup.check(R.id.radioButtonWall)
        }

        buttonShare.setOnClickListener(this)
        radioButtonMessage.setOnClickListener(this)
        radioButtonGroup.setOnClickListener(this)
        // Shows the avatar of a target that was restored from saved state.
        avatarUrl?.let(this::loadAvatar)

        // The listener is attached only after a post, so the check made above and any selection
        // restored with the view state do not clear the restored target.
        radioGroup.post {
            // A tapped radio button changes its checked state before its click listener runs. The
            // old target and avatar are therefore cleared before a chooser opens and sets the new
            // one.
            radioGroup.setOnCheckedChangeListener { _, _ ->
                avatarIcon.visibility = View.GONE
                objectId = null
                avatarUrl = null
            }
        }

        radioButtonGroup.styleRadioButton()
        radioButtonMessage.styleRadioButton()
        radioButtonWall.styleRadioButton()

    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        // The share button background follows the color filter only when rightButtonColored is
        // set.
        if (rightButtonColored) {
            buttonShare.background?.colorFilter = colorFilter
        }
    }

    /**
     * Replaces the radio drawable with the themed one. If it is a LayerDrawable, only the
     * android.R.id.content layer gets the app color filter.
     */
    private fun RadioButton.styleRadioButton() {
        val drawable = ResourcesHelper.getDrawableFromAttr(R.attr.dialog_vk_shared_radio_button, this@ShareVkDialog.context!!)
        buttonDrawable = drawable
        if (drawable is LayerDrawable) {
            val radioDrawable = drawable.findDrawableByLayerId(android.R.id.content)
            radioDrawable.colorFilter = AbsMainActivity.colorFilter
        }
    }

    fun setResultListener(resultListener: (LikeRepostInfo) -> Unit) {
        this.resultListener = resultListener
    }

    /**
     * Keeps the url so onSaveInstanceState can save it. The placeholder is the friend icon for the
     * message target and the group icon otherwise.
     */
    private fun loadAvatar(avatarUrl: String) {
        this.avatarUrl = avatarUrl
        val genericDraweeHierarchy = avatarIcon.hierarchy
        val attr = if (checkedTarget == 2)
            R.attr.list_icon_friend_empty
        else
            R.attr.list_icon_group_empty
        val placeholder = ResourcesHelper.resolveAttrResourceId(attr, context!!)

        genericDraweeHierarchy.setPlaceholderImage(placeholder, ScalingUtils.ScaleType.FIT_CENTER)
        avatarIcon.visibility = View.VISIBLE
        avatarIcon.aspectRatio = 1f

        // Loads the avatar into a square view at imageSize.
        CoverUtils.setCoverImage(avatarUrl, avatarIcon, imageSize, null, null)
    }

    companion object {

        /**
         * Builds the dialog with its arguments. The playlist hash may be null, and onCreate then
         * reads it back as null.
         */
        fun newInstance(
            repostId: String,
            isMyWall: Boolean = false,
            playlistHash: String? = null
        ) =
            ShareVkDialog().putArgs {
                putString("repost_id", repostId)
                putBoolean("is_my_wall", isMyWall)
                putString("playlist_hash", playlistHash)
            }
    }
}
