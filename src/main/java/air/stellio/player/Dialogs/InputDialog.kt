/*
 * Shows a one-line text input dialog. Its title, hint, starting text and optional underlined left
 * action come from the arguments Bundle that newInstance builds. Typed text reaches the caller
 * only through an InputListener: saveInput asks validate for an error message, and only a null
 * result leads to onSave and dismissal. The edit field's right drawable launches speech
 * recognition, and onActivityResult writes the first recognized phrase back into the field.
 * setInputListener must be called before the user can save or tap the left text, because both
 * paths dereference the listener with !!.
 */
package air.stellio.player.Dialogs

import air.stellio.player.R
import air.stellio.player.Utils.IntentUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Views.ClickDrawEditText

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.ColorFilter
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class InputDialog : BaseColoredDialog(), View.OnClickListener {

    private var editText: ClickDrawEditText? = null
    private var inputListener: InputListener? = null
    /**
     * Assigned in onViewCreated, so onColorFilterChanged reading it with rightButtonColored set
     * before the view exists would throw.
     */
    private lateinit var buttonSave: View

    override val fixedWidth: Int
        get() = resources.getDimensionPixelSize(R.dimen.new_playlist_width)

    override val layoutResId: Int
        get() = R.layout.dialog_input

    override fun onClick(v: View) {
        when (v.id) {
            // Tapping the left label only dismisses when the listener's canDismiss agrees; it
            // never calls onSave or validate.
            R.id.textLeft -> if (inputListener!!.canDismiss()) {
                dismiss()
            }
            R.id.buttonSaveNewDialog -> saveInput()
        }
    }

    fun setInputListener(inputListener: InputListener) {
        this.inputListener = inputListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val textViewTitle = view.findViewById<TextView>(R.id.textTitle)
        editText = view.findViewById(R.id.editNewPlaylist)

        textViewTitle.text = arguments!!.getString("title")
        editText!!.hint = arguments!!.getString("hint")
        // Seeds the field only on first creation, so text restored from saved state is not
        // replaced by the original argument.
        if (savedInstanceState == null)
            editText!!.setText(arguments!!.getString("text"))
        // The voice icon is resolved from a theme attribute and put in the right slot, which is
        // the position the RIGHT branch below reacts to.
        editText!!.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                ResourcesHelper.resolveAttrResourceId(R.attr.dialog_inner_icon_voice, activity!!), 0)
        buttonSave = view.findViewById(R.id.buttonSaveNewDialog)
        buttonSave.setOnClickListener(this)
        editText!!.setDrawableClickListener(object : ClickDrawEditText.DrawableClickListener {
            override fun onDrawableClick(target: ClickDrawEditText.DrawableClickListener.DrawablePosition) {

                when (target) {

                    // the right drawable starts voice input; 364 is the request code checked in onActivityResult
                    ClickDrawEditText.DrawableClickListener.DrawablePosition.RIGHT -> try {
                        val speechIntent = IntentUtils.createSpeechRecognitionIntent("Say something...")
                        startActivityForResult(speechIntent, 364)
                    } catch (e: Exception) {
                        ToastManager.showShort(R.string.fnct_not_available)
                    }

                    else -> {
                    }
                }
            }
        })
        editText!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                return when (actionId) {
                    // Any of these keyboard actions submits the same way as the save button;
                    // returning true consumes the action, and other actions are left to the
                    // default handling.
                    EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> {
                        saveInput()
                        true
                    }
                    else -> false
                }
            }
        })
        val leftTextView = view.findViewById<TextView>(R.id.textLeft)
        val leftText = arguments!!.getString("leftText")
        // With no left label the view is cleared and gets no click listener, so the textLeft
        // branch of onClick cannot fire.
        if (TextUtils.isEmpty(leftText)) {
            leftTextView.text = null
        } else {
            val spannableString = SpannableString(leftText)
            val underlineSpan = UnderlineSpan()
            // The underline spans the whole label, from 0 to its length, with no span flags.
            spannableString.setSpan(underlineSpan, 0, leftText!!.length, 0)
            leftTextView.text = spannableString
            leftTextView.setOnClickListener(this)
        }
    }

    override fun onColorFilterChanged(colorFilter: ColorFilter?) {
        super.onColorFilterChanged(colorFilter)
        // Only tints the save button's background when the theme marks the right button as
        // colored; a null background is skipped.
        if (rightButtonColored) {

            val background = buttonSave.background

            background?.colorFilter = colorFilter
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores cancelled results and results for any other request code.
        if (resultCode == Activity.RESULT_OK && requestCode == 364) {
            val thingsYouSaid = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // An empty results list leaves the current text unchanged.
            if (thingsYouSaid.size > 0) {
                editText!!.setText(thingsYouSaid[0])
            }
        }
    }

    private fun saveInput() {
        // The text is passed on exactly as typed, with no trimming, so an empty field reaches
        // validate as "".
        val newName = editText!!.text.toString()
        val message = inputListener!!.validate(newName)
        if (message == null) {
            inputListener!!.onSave(newName)
            dismiss()
        } else {
            ToastManager.showShortMessage(message)
        }
    }

    /**
     * validate returns null to accept the text or a message to show as a toast; onSave receives
     * the accepted text; canDismiss gates the left-label dismissal.
     */
    interface InputListener {

        fun validate(string: String): String?

        fun onSave(result: String)

        fun canDismiss(): Boolean
    }

    companion object InputDialogFactory {
        /**
         * Returns true only when Color.parseColor accepts the text, for example "#FF0000".
         * Malformed input throws IllegalArgumentException, and an empty string throws an index
         * exception on its first character, so both are caught and give false.
         */
        fun isValidColor(text: String): Boolean {
            return try {
                Color.parseColor(text)
                true
            } catch (e: IllegalArgumentException) {
                false
            } catch (e: IndexOutOfBoundsException) {
                false
            }

        }

        /**
         * A null left hides the left action. Each key written here is read back in onViewCreated.
         */
        fun newInstance(hintText: String, title: String, text: String, left: String?): InputDialog {
            val inputDialog = InputDialog()
            val args = Bundle()
            args.putString("hint", hintText)
            args.putString("title", title)
            args.putString("text", text)
            args.putString("leftText", left)
            inputDialog.arguments = args
            return inputDialog
        }
    }
}
