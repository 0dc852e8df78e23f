/*
 * A reusable name-entry dialog for a playlist, preset, folder or theme, driven by the integer
 * "title" argument (1 to 6), which picks the title, hint, left icon and count line. Saving, by the
 * button or an IME action, takes the typed text, or the hint when the field is empty. It then asks
 * PlaylistCallbacks.checkNameExists and either shows an error or dismisses and calls
 * createPlaylist. Callbacks must be set through setCallbacks before the user saves. Tapping the
 * right-hand drawable starts speech recognition, and the first recognized phrase replaces the
 * text. The typed text is kept in the arguments under "init_title" so it survives recreation.
 */
package air.stellio.player.Dialogs

import air.stellio.player.R
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Fragments.putArgs
import air.stellio.player.Utils.IntentUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.ViewUtils
import air.stellio.player.Utils.io
import air.stellio.player.Views.ClickDrawEditText

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.ColorFilter
import android.os.Bundle
import android.speech.RecognizerIntent
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.lifecycle.Lifecycle

import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent

import io.reactivex.Observable

class NewPlaylistDialog : BaseColoredDialog(), View.OnClickListener {
    /**
     * Dialog width in pixels, read from a dimension resource each time the property is accessed.
     */
    override val fixedWidth: Int get() =
            resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    /**
     * Assigned only by setCallbacks and not restored after recreation; onClick and submitName
     * dereference it with !!.
     */
    private var callbacks: PlaylistCallbacks? = null
    private var editText: ClickDrawEditText? = null
    private var wrongNameText: TextView? = null
    private lateinit var buttonSave: View

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The text goes into the arguments bundle rather than outState, so onViewCreated's read of
        // "init_title" restores the typed text after recreation.
        arguments?.putString("init_title", editText?.text?.toString())
    }

    @SuppressLint("CheckResult")
    override fun onClick(v: View?) {
        // An empty field falls back to the hint, so saving a blank type-1 dialog uses the
        // new_playlist string as the name.
        val textString = editText!!.text.toString().ifEmpty {
            editText!!.hint.toString()
        }

        // Reached only when both the text and the hint are empty.
        if (textString.isEmpty()) {
            wrongNameText!!.visibility = View.VISIBLE
            wrongNameText!!.text = getString(R.string.enter_more_symbols)
        } else {
            // bindUntilEvent disposes the subscription at ON_DESTROY, so a late answer never
            // touches the destroyed dialog.
            callbacks!!.checkNameExists(textString)
                    .io()
                    .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                    .subscribe {
                        // true means the name is taken; the error is shown and the dialog stays
                        // open.
                        if (it) {
                            wrongNameText!!.visibility = View.VISIBLE
                            wrongNameText!!.setText(R.string.already_exist)
                        } else {
                            submitName(textString)
                        }
                    }
        }
    }

    /**
     * Hides the keyboard, closes the dialog, then hands the accepted name to the callbacks.
     */
    fun submitName(name: String) {
        AbsListFragment.hideKeyboard(editText!!)
        dismiss()
        callbacks!!.createPlaylist(name)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        buttonSave = view.findViewById(R.id.buttonSaveNewDialog)
        buttonSave.setOnClickListener(this)

        val textTitle = view.findViewById<TextView>(R.id.textTitle)
        val textCount = view.findViewById<TextView>(R.id.textCount)
        val textSubTitle = view.findViewById<TextView>(R.id.textSubTitle)
        editText = view.findViewById(R.id.editNewPlaylist)

        // The voice icon is placed as the right compound drawable; clicks on it are handled by
        // drawableClickListener below.
        val recognizerId: Int = ResourcesHelper.resolveAttrResourceId(R.attr.dialog_inner_icon_voice, activity!!)

        // Stays 0 for types 3 and 6, and 0 means no left drawable in
        // setCompoundDrawablesWithIntrinsicBounds.
        var leftIconId = 0
        // A negative count hides the count line through setCountText.
        val count = arguments!!.getInt("count")
        // The type comes from newInstance; any value outside 1 to 6 throws.
        when (arguments!!.getInt("title")) {
            1 -> { // new playlist
                editText!!.hint = getString(R.string.new_playlist)
                textSubTitle.text = getString(R.string.name_playlist)
                textTitle.text = getString(R.string.new_playlist)
                leftIconId = ResourcesHelper.resolveAttrResourceId(R.attr.dialog_icon_playlist, activity!!)
                setCountText(textCount, R.string.playlists_count, count)
            }
            2 -> { // edit playlist
                editText!!.hint = getString(R.string.new_playlist)
                textTitle.text = getString(R.string.edit_playlist)
                textSubTitle.text = getString(R.string.name_playlist)
                leftIconId = ResourcesHelper.resolveAttrResourceId(R.attr.dialog_icon_playlist, activity!!)
                setCountText(textCount, R.string.playlists_count, count)
            }
            3 -> { // save preset
                editText!!.hint = getString(R.string.new_preset)
                textTitle.text = getString(R.string.new_preset)
                textSubTitle.text = getString(R.string.name_preset)
                setCountText(textCount, R.string.presets_count, count)
            }
            4 -> { // create folder
                textCount.visibility = View.INVISIBLE
                editText!!.hint = getString(R.string.new_folder)
                textTitle.text = getString(R.string.create_folder)
                textSubTitle.text = getString(R.string.folder_name)
                leftIconId = ResourcesHelper.resolveAttrResourceId(R.attr.dialog_icon_folder, activity!!)
            }
            5 -> { // rename folder
                textCount.visibility = View.INVISIBLE
                editText!!.hint = getString(R.string.new_folder)
                textTitle.text = getString(R.string.change_folder_name)
                textSubTitle.text = getString(R.string.folder_name)
                leftIconId = ResourcesHelper.resolveAttrResourceId(R.attr.dialog_icon_folder, activity!!)
            }
            6 -> { // save theme
                editText!!.hint = getString(R.string.new_theme)
                textTitle.text = getString(R.string.new_theme)
                textSubTitle.text = getString(R.string.name_theme)
                setCountText(textCount, R.string.themes_count, count)
            }
            else -> throw IllegalArgumentException("unknown type ")
        }

        // Without a left icon, the theme may supply a left margin for the edit field; a value of 0
        // leaves the margins unchanged.
        if (leftIconId == 0) {
            val leftIconMissingPaddingLeft = ResourcesHelper.getDimensionPixelSizeFromAttr(R.attr.dialog_left_icon_missing_padding_left, context!!)
            if (leftIconMissingPaddingLeft != 0) {
                ViewUtils.setMargins(editText!!, leftIconMissingPaddingLeft)
            }
        }
        // Restores saved or initial text; a null value leaves the field empty so the hint shows.
        editText!!.setText(arguments!!.getString("init_title"))
        editText!!.setCompoundDrawablesWithIntrinsicBounds(leftIconId, 0, recognizerId, 0)

        wrongNameText = view.findViewById(R.id.textDialogWrongName)
        wrongNameText!!.visibility = View.INVISIBLE

        editText!!.drawableClickListener = object : ClickDrawEditText.DrawableClickListener {
            override fun onDrawableClick(target: ClickDrawEditText.DrawableClickListener.DrawablePosition) {
                // Only the right (voice) drawable reacts. Any exception from starting the
                // recognizer, such as no app handling the intent, becomes a short toast.
                if (target === ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT) {
                    try {
                        // Request code 364 is matched again in onActivityResult.
                        this@NewPlaylistDialog.startActivityForResult(
                                IntentUtils.createSpeechRecognitionIntent("Say something..."), 364)
                    } catch (e: Exception) {
                        ToastManager.showShort(R.string.fnct_not_available)
                    }

                }
            }
        }

        // Search, Done, Go and Next on the keyboard submit exactly like the save button; returning
        // true consumes the action.
        editText!!.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE, EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_NEXT -> {
                    onClick(null)
                    true
                }
                else -> false
            }
        }

        // The entry animation runs only on first creation, not after a restore.
        if (savedInstanceState == null) {
            AbsListFragment.startAnimation(editText!!)
        }
    }

    fun setCallbacks(newPlaylistCallbacks: PlaylistCallbacks) {
        callbacks = newPlaylistCallbacks
    }

    /**
     * A count of 0 or more is formatted into the string, e.g. 3 with playlists_count; a negative
     * count hides the view but keeps its space.
     */
    private fun setCountText(view: TextView, resId: Int, count: Int) {
        if (count >= 0) {
            view.text = getString(resId, count)
        } else {
            view.visibility = View.INVISIBLE
        }
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        // rightButtonColored is inherited from BaseColoredDialog and decides whether the save
        // button is tinted with the new filter.
        if (rightButtonColored) {
            buttonSave.background.setColorFilter(colorFilter)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request 364 is used; an empty result list leaves the text
        // unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 364) {
            val result = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            if (result.size > 0) {
                editText!!.setText(result[0])
            }
        }
    }

    override val layoutResId: Int get() = R.layout.dialog_new_playlist

    companion object {
        /**
         * type must be 1 to 6, as handled in onViewCreated. The default plsCount 0 shows a zero
         * count line for types 1, 2, 3 and 6.
         */
        fun newInstance(type: Int, initTitle: String? = null, plsCount: Int = 0): NewPlaylistDialog {
            val dialog = NewPlaylistDialog()
            dialog.putArgs {
                putInt("title", type)
                putString("init_title", initTitle)
                putInt("count", plsCount)
            }
            return dialog
        }
    }

    /**
     * Used for every dialog type, not just playlists: checkNameExists emits true when the name is
     * taken, and createPlaylist receives the accepted name.
     */
    interface PlaylistCallbacks {
        fun checkNameExists(name: String): Observable<Boolean>
        fun createPlaylist(name: String)
    }
}
