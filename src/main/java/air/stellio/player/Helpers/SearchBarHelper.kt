/*
 * Inflates a search field and adds it to the toolbar, right-aligned, fixed-width on tablets and
 * full-width otherwise. The helper listens to its own field: each edit refreshes the icons and
 * then reaches textChangedCallback. The right icon shows voice while the field is empty and close
 * otherwise, and a tap on it either starts speech recognition or clears the text. The owning
 * activity has to route onActivityResult here so that the first recognized phrase is written into
 * the field, which again fires the text callback. removeFromToolbar detaches the inflated
 * container.
 */
package air.stellio.player.Helpers

import air.stellio.player.AbsMainActivity
import air.stellio.player.Activities.ThemedActivity
import air.stellio.player.Fragments.AbsListFragment
import air.stellio.player.Fragments.SearchResultFragment
import air.stellio.player.R
import air.stellio.player.Utils.IntentUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Views.ClickDrawEditText
import air.stellio.player.Views.ClickDrawEditText.DrawableClickListener

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

class SearchBarHelper(private val toolbar: Toolbar, private val activity: AbsMainActivity) : ActivityResultHandler, DrawableClickListener, TextWatcher {
    private val container: ViewGroup
    val editText: ClickDrawEditText

    /**
     * Runs after the icons are updated; while null, text changes only refresh the icons.
     */
    var textChangedCallback: ((Editable) -> Unit)? = null

    init {
        container = activity.inflate(R.layout.search_bar) as ViewGroup
        editText = container.findViewById(R.id.editSearch)
        // Called before the listeners are attached, so setting up the icons does not notify
        // anyone.
        updateIcons(ResourcesHelper.isLarge)
        editText.addTextChangedListener(this)
        editText.setDrawableClickListener(this)

        // fit size
        val width = if (ResourcesHelper.isTablet) activity.resources.getDimensionPixelSize(R.dimen.action_bar_view_tablet_width) else ViewGroup.LayoutParams.MATCH_PARENT
        val params = Toolbar.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
        toolbar.addView(container, params)
    }

    private fun startVoiceSearch() {
        // The right icon switches with the text, so an empty field means a voice tap and a
        // non-empty one means a clear tap.
        if (TextUtils.isEmpty(editText.text)) {
            // google voice search
            try {
                val intent = IntentUtils.createSpeechRecognitionIntent("Say something")
                // Request code 174 must match the check in onActivityResult, or the recognized
                // text is never applied.
                activity.startActivityForResult(intent, 174)
            } catch (e: Exception) {
                // device lacks voice search
                ToastManager.showShort(R.string.fnct_not_available)
            }

        } else {
            // Clearing triggers afterTextChanged, which brings back the voice icon and passes the
            // empty text to the callback.
            editText.setText("")
        }
    }

    override fun afterTextChanged(p0: Editable) {
        updateIcons()
        textChangedCallback?.invoke(p0)
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

    fun getText(): String {
        return editText.text.toString()
    }

    fun showKeyboard() {
        AbsListFragment.startAnimation(editText)
    }
    fun hideKeyboard() {
        AbsListFragment.hideKeyboard(editText)
    }

    fun setText(s: String?) {
        editText.setText(s)
    }

    fun removeFromToolbar() {
        toolbar.removeView(container)
    }

    private fun updateIcons(isLarge: Boolean = ResourcesHelper.isLarge) {
        val iconVoice = if (getText().isNullOrEmpty()) ResourcesHelper.resolveAttrResourceId(R.attr.action_bar_inner_icon_voice, activity) else ResourcesHelper.resolveAttrResourceId(R.attr.action_bar_inner_icon_close, activity)
        // An id of 0 draws no left icon, so the search glass is hidden on non-large screens while
        // the activity shows its own action bar icon.
        val iconSearch = if (!isLarge && activity.showActionBarIcon) 0 else ResourcesHelper.resolveAttrResourceId(R.attr.action_bar_inner_icon_search, activity)
        editText.setCompoundDrawablesWithIntrinsicBounds(iconSearch, 0, iconVoice, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Request 174 counts as handled even when cancelled, so the caller does not pass it on
        // elsewhere.
        if (requestCode == 174) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

                if (result != null && result.size > 0) {
                    // Only the first candidate is used; setting it fires afterTextChanged like
                    // typing would.
                    editText.setText(result[0])
                }
            }
            return true
        }
        return false
    }

    override fun onDrawableClick(target: DrawableClickListener.DrawablePosition?) {
        // Only the right drawable reacts; taps on the left search icon do nothing.
        if (target == DrawableClickListener.DrawablePosition.RIGHT) {
            startVoiceSearch()
        }
    }
}
