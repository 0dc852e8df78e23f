/*
 * Shows a full-screen, half-transparent overlay of tip cards, selected by a ShowCaseMode and
 * advanced one step at a time. newInstance packs the start step, the mode ordinal and a one-step
 * flag into the fragment arguments, and onViewCreated reads them back and calls showStep. Each
 * showStep removes the views recorded in mCurViews by the previous step, then builds and records
 * the views for the current mode and step. Next clicks increment stepIndex, and reaching the
 * mode's step count dismisses the dialog. Some steps post EventBus actions along the way, and
 * every dismissal posts a finished action.
 */
package air.stellio.player.Activities

import air.stellio.player.AbsMainActivity
import air.stellio.player.App
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ViewUtils
import air.stellio.player.Views.CircleCaseView

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import org.greenrobot.eventbus.EventBus

import kotlin.math.min

class ShowCaseDialog : DialogFragment(), View.OnClickListener {

    /**
     * The step count is how many steps a mode shows, numbered from 0. StartUpListAndDrag's 5 is
     * the four list steps plus one drag step.
     */
    enum class ShowCaseMode(private val stepCount: Int) {
        StartUpList(4),
        ListDrag(1),
        StartUpListAndDrag(5),
        Playback(1),
        EqualizerBands(1),
        EqualizerEff1(1),
        EqualizerEff2(1),
        Lockscreen(1),
        Queue(1);

        fun getStepCount(): Int {
            return stepCount
        }
    }

    /**
     * The overlay root from activity_show_case. It is only assigned in onCreateView, so every
     * add*View method needs that call to have run first.
     */
    private lateinit var relativeLayout: RelativeLayout
    /**
     * The index of the step currently shown. onSaveInstanceState writes it back into the arguments
     * so a recreated fragment resumes at the same step.
     */
    private var stepIndex: Int = 0
    private var showCaseMode: ShowCaseMode? = null
    /**
     * When true, the list steps never offer a Next button, so the user can only close.
     */
    private var oneStep: Boolean = false
    /**
     * The views added for the current step. showStep removes exactly these before building the
     * next step, so a view added without being recorded here stays on screen.
     */
    private val mCurViews: MutableList<View> by lazy { mutableListOf<View>() }

    /**
     * Posts the FAKE_PROGRESS action on the default EventBus for any subscriber. It is sent when
     * list step 1 is built.
     */
    private fun sendFakeProgress() {
        EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.FAKE_PROGRESS"))
    }

    private fun sendFakeTracks() {
        EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.FAKE_TRACKS"))
    }

    /**
     * Builds the drag tip. The card gets only a centred Close button, and a 100dp CircleCaseView
     * is pinned to the right edge. Its -32dp top margin pushes the circle partly above the layout.
     */
    private fun addPlaylistView() {
        val inflater = LayoutInflater.from(activity)
        val viewMenuDrag = inflater.inflate(R.layout.case_playlist_dialog, relativeLayout, false)
        bindCloseAndNext(viewMenuDrag, false)
        addViewToLayout(viewMenuDrag, viewMenuDrag.layoutParams)
        val circleCase = CircleCaseView(requireActivity())
        val layoutParamsCase = ResourcesHelper.dpToPx(100)
        val lpAddCase = RelativeLayout.LayoutParams(layoutParamsCase, layoutParamsCase)
        lpAddCase.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        lpAddCase.topMargin = -ResourcesHelper.dpToPx(32)
        lpAddCase.rightMargin = ResourcesHelper.dpToPx(34)
        addViewToLayout(circleCase, lpAddCase)
    }

    /**
     * Builds the equalizer bands tip. Its layout is attached straight into the overlay, and a
     * presets card is placed depending on orientation and screen size.
     */
    private fun addEqualizerBandsView() {
        val lInf = LayoutInflater.from(activity)

        val landscape = ResourcesHelper.isLandscape
        val tablet = ResourcesHelper.isLarge

        lInf.inflate(R.layout.case_equalizer_bands, relativeLayout, true)

        val viewPresets: View
        val lp = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

        var equalizerContentPadding = 0

        // Landscape phones and all large screens use the right-hand presets layout, moved left by
        // 90dp plus the tablet action bar width. The top margin is 8dp on large screens and 4dp
        // otherwise. Portrait phones use the left-hand layout at 7dp/40dp.
        if (landscape || tablet) {
            val factor = if (tablet) 8 else 4
            viewPresets = lInf.inflate(R.layout.case_presets_right, relativeLayout, false)
            lp.topMargin = ResourcesHelper.dpToPx(factor)
            lp.rightMargin = ResourcesHelper.dpToPx(90) + resources.getDimensionPixelSize(R.dimen.action_bar_view_tablet_width)

            // Only a large screen in landscape shifts the bands content right by the sliding menu
            // width, so in every other case the left padding stays 0.
            if (tablet && landscape) {
                equalizerContentPadding = resources.getDimensionPixelSize(R.dimen.slidingmenu_width);
            }
        } else {
            viewPresets = lInf.inflate(R.layout.case_presets_left, relativeLayout, false)
            lp.topMargin = ResourcesHelper.dpToPx(7)
            lp.rightMargin = ResourcesHelper.dpToPx(40)
        }

        // The top padding keeps the content below the theme's action bar height, and the bottom
        // padding keeps it above the equalizer tabs.
        relativeLayout.findViewById<View>(R.id.caseEqualizerContent).setPadding(
                equalizerContentPadding,
                resolveThemeDimension(android.R.attr.actionBarSize),
                0,
                resources.getDimensionPixelSize(R.dimen.equalizer_tab_height))

        // The whole overlay is searched, so the Close button inside the attached bands layout is
        // found too.
        bindCloseAndNext(relativeLayout, false)

        addViewToLayout(viewPresets, lp)
    }

    /**
     * Builds the first effects tip as a centred card 360dp wide in landscape or 300dp in portrait.
     * That width is limited by clampToWindowWidth.
     */
    private fun addEqualizerEff1View() {
        val equalizerPrimaryView = LayoutInflater.from(activity)
                .inflate(R.layout.case_efffirst, null, false) as LinearLayout
        val landscape = ResourcesHelper.isLandscape

        val lpE1 = RelativeLayout.LayoutParams(
                clampToWindowWidth(ResourcesHelper.dpToPx(if (landscape) 360 else 300)),
                ViewGroup.LayoutParams.WRAP_CONTENT)

        lpE1.addRule(RelativeLayout.CENTER_HORIZONTAL)
        lpE1.addRule(RelativeLayout.CENTER_VERTICAL)

        // In landscape the button row is hidden and the divider removed, so this card has no Close
        // button there. In portrait only Close is bound.
        if (landscape) {
            equalizerPrimaryView.findViewById<View>(R.id.linearCaseButtons).visibility = View.GONE
            equalizerPrimaryView.dividerDrawable = null
        } else {
            bindCloseAndNext(equalizerPrimaryView, false)
        }

        addViewToLayout(equalizerPrimaryView, lpE1)
    }

    /**
     * Builds the second effects tip. It uses the same width, centring and landscape handling as
     * addEqualizerEff1View, with the case_effsecond layout.
     */
    private fun addEqualizerEff2View() {
        val eqSecondaryView = LayoutInflater.from(activity)
                .inflate(R.layout.case_effsecond, null, false) as LinearLayout

        val landscape = ResourcesHelper.isLandscape
        val lpE2 = RelativeLayout.LayoutParams(
                clampToWindowWidth(ResourcesHelper.dpToPx(if (landscape) 360 else 300)),
                ViewGroup.LayoutParams.WRAP_CONTENT)
        lpE2.addRule(RelativeLayout.CENTER_HORIZONTAL)
        lpE2.addRule(RelativeLayout.CENTER_VERTICAL)

        if (landscape) {
            eqSecondaryView.findViewById<View>(R.id.linearCaseButtons).visibility = View.GONE
            eqSecondaryView.dividerDrawable = null
        } else {
            bindCloseAndNext(eqSecondaryView, false)
        }

        addViewToLayout(eqSecondaryView, lpE2)
    }

    /**
     * Builds the lockscreen prompt as a centred card up to 340dp wide. Its three buttons are
     * routed to onClick, where each one dismisses the dialog and two of them also write a
     * preference.
     */
    private fun addLockscreenView() {
        val viewLockscreen = LayoutInflater.from(activity)
                .inflate(R.layout.case_lockscreen, null, false) as LinearLayout
        val lpLockscreen = RelativeLayout.LayoutParams(
                clampToWindowWidth(ResourcesHelper.dpToPx(340)),
                ViewGroup.LayoutParams.WRAP_CONTENT)
        lpLockscreen.addRule(RelativeLayout.CENTER_HORIZONTAL)
        lpLockscreen.addRule(RelativeLayout.CENTER_VERTICAL)

        viewLockscreen.findViewById<View>(R.id.textAskLater).setOnClickListener(this)
        viewLockscreen.findViewById<View>(R.id.textClose).setOnClickListener(this)
        viewLockscreen.findViewById<View>(R.id.textDisable).setOnClickListener(this)

        addViewToLayout(viewLockscreen, lpLockscreen)
    }

    /**
     * Builds the playback tip to fill the whole overlay.
     */
    private fun addPlaybackView() {
        val viewMenuPlayback = LayoutInflater.from(activity)
                .inflate(R.layout.case_playback_dialog_jfrost, null, false)

        val lpPlayback = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)

        // On a landscape window shorter than 360dp, the cache and context hints are hidden.
        if (ResourcesHelper.isLandscape) {
            if (ResourcesHelper.getWindowHeight(activity!!.windowManager) < ResourcesHelper.dpToPx(360)) {
                viewMenuPlayback.findViewById<View>(R.id.caseCache).visibility = View.GONE
                viewMenuPlayback.findViewById<View>(R.id.caseContext).visibility = View.GONE
            }
        }
        bindCloseAndNext(viewMenuPlayback, false)

        addViewToLayout(viewMenuPlayback, lpPlayback)
    }

    /**
     * With attachToRoot true the inflater returns the parent layout, so the close/next lookup
     * searches the whole overlay.
     */
    private fun addQueueView() {
        val inflater = LayoutInflater.from(activity)
        val queueView = inflater.inflate(R.layout.case_queue, relativeLayout, true) as ViewGroup
        mCurViews.add(queueView)
        bindCloseAndNext(queueView, false)
    }

    /**
     * Reads a single dimension attribute from the activity theme, in pixels, falling back to 0
     * when it is not set. The TypedArray is recycled before returning.
     */
    private fun resolveThemeDimension(dimens: Int): Int {
        val attrs = intArrayOf(dimens)
        val ta = activity!!.obtainStyledAttributes(attrs)
        val actionBarSize = ta.getDimensionPixelSize(0, 0)
        ta.recycle()

        return actionBarSize
    }

    /**
     * Limits a requested width so it leaves 20dp of the window free. For example, at density 1 a
     * 360px request in a 340px-wide window gives min(360, 320) = 320.
     */
    private fun clampToWindowWidth(windowSizePx: Int): Int {
        return min(windowSizePx, ResourcesHelper.getWindowWidth(activity!!.windowManager)
                - ResourcesHelper.dpToPx(20))
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        // Only the view hierarchy is created here. Step content is added later in onViewCreated,
        // once relativeLayout is set.
        val v = inflater.inflate(R.layout.activity_show_case, container, false)
        relativeLayout = v.findViewById<RelativeLayout>(R.id.relativeLayout)

        // 255 * 0.5 = 127.5, which truncates to alpha 127, giving a roughly half-transparent black
        // backdrop.
        relativeLayout.setBackgroundColor(ColorUtils.withAlpha(Color.BLACK, (255 * 0.5f).toInt()))

        val activity = activity as? AbsMainActivity
        // With a transparent status bar on API levels above KITKAT, the content is padded down by
        // the status bar height. onCreateDialog makes the window fullscreen under the same
        // condition.
        if (activity != null && activity.isStatusBarTransparent && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            ViewUtils.applyPadding(relativeLayout, top = activity.statusBarHeight)
        }

        return v
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The step goes into the arguments bundle rather than outState. Fragment arguments survive
        // recreation, and onViewCreated reads this same key.
        arguments!!.putInt(extraStepKey, stepIndex)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Touches outside the content do not cancel the dialog. The zero dim and transparent
        // background leave the backdrop colour from onCreateView as the only shading.
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.setDimAmount(0f)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This has to run before the window gets content, which DialogFragment adds after this
        // method returns.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)

        val activity = activity as? AbsMainActivity
        if (activity != null && activity.isStatusBarTransparent && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            dialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }

        return dialog
    }

    /**
     * Draws the given step after clearing the previous step's views. For example, in StartUpList
     * (4 steps) pressing Next on step 3 calls showStep(4), which equals the count and dismisses
     * the dialog.
     */
    private fun showStep(step: Int) {
        stepIndex = step

        for (view in mCurViews) {
            relativeLayout.removeView(view)
        }

        mCurViews.clear()

        when {
            step == showCaseMode!!.getStepCount() -> dismiss()
            // A step beyond the count cannot be reached by Next. It can only come from a bad
            // argument, and it throws.
            step > showCaseMode!!.getStepCount() -> throw IllegalStateException()
            else -> {
                // Modes with a step count of 1 ignore the step and build their single view.
                if (showCaseMode == ShowCaseMode.StartUpList) {
                    showListStep(step, false)
                } else if (showCaseMode == ShowCaseMode.ListDrag) {
                    addPlaylistView()
                } else if (showCaseMode == ShowCaseMode.StartUpListAndDrag) {
                    showStartUpStep(step)
                } else if (showCaseMode == ShowCaseMode.Playback) {
                    addPlaybackView()
                } else if (showCaseMode == ShowCaseMode.EqualizerBands) {
                    addEqualizerBandsView()
                } else if (showCaseMode == ShowCaseMode.EqualizerEff1) {
                    addEqualizerEff1View()
                } else if (showCaseMode == ShowCaseMode.EqualizerEff2) {
                    addEqualizerEff2View()
                } else if (showCaseMode == ShowCaseMode.Lockscreen) {
                    addLockscreenView()
                } else if (showCaseMode == ShowCaseMode.Queue) {
                    addQueueView()
                } else {
                    throw IllegalArgumentException()
                }
            }
        }

    }

    override fun onClick(v: View) {
        when (v.id) {
            // The pre-increment updates stepIndex before the call, and showStep then stores the
            // same value again.
            R.id.imageNext, R.id.textNext -> showStep(++stepIndex)
            R.id.imageClose, R.id.textClose -> dismiss()
            R.id.textAskLater -> {
                // Ask later stores true under LockScreenActivity.key before closing.
                App.pref
                        .edit()
                        .putBoolean(LockScreenActivity.key, true)
                        .apply()

                dismiss()
            }
            R.id.textDisable -> {
                // Disable stores false under the "lockscreen" preference key.
                App.pref
                        .edit()
                        .putBoolean("lockscreen", false)
                        .apply()

                dismiss()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs on every dismissal, whether from Close, finishing the last step or a lockscreen
        // choice, so subscribers are told the show-case ended.
        EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.SHOW_CASE_FINISHED"))
    }

    /**
     * The window is resized to match the parent in both directions on each start, so the overlay
     * covers the whole screen instead of wrapping its content.
     */
    override fun onStart() {
        super.onStart()
        val dialog = dialog
        if (dialog != null) {
            val width = ViewGroup.LayoutParams.MATCH_PARENT
            val height = ViewGroup.LayoutParams.MATCH_PARENT
            val window = dialog.window!!
            val attributes = window.attributes
            attributes.height = height
            attributes.width = width
            window.attributes = attributes
        }
    }

    /**
     * Posts FAKE_AMODE with showElseHide. List step 3 sends true, and StartUpListAndDrag step 4
     * sends false before showing the drag tip.
     */
    private fun sendAModeEvent(showElseHide: Boolean) {
        val amodeEvent = MessageBundleBuilder("air.stellio.player.action.FAKE_AMODE")
        amodeEvent.putBoolean("showElseHide", showElseHide)
        EventBus.getDefault().post(amodeEvent)
    }

    /**
     * Maps combined mode steps 0–3 to the list steps, always offering Next on step 3 because step
     * 4 follows. Step 4 is the drag tip.
     */
    private fun showStartUpStep(step: Int) {
        when {
            step < 4 -> showListStep(step, true)
            step == 4 -> {
                sendAModeEvent(false)
                addPlaylistView()
            }
            else -> throw IllegalStateException()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = arguments!!
        // The mode is stored as an ordinal, so reordering ShowCaseMode changes which mode a saved
        // or passed ordinal selects.
        showCaseMode = ShowCaseMode.values()[args.getInt(modeKey)]
        oneStep = args.getBoolean(oneStepKey, false)
        stepIndex = args.getInt(extraStepKey)
        showStep(stepIndex)
    }

    /**
     * Every view added through here is recorded, so showStep can remove it on the next step.
     */
    private fun addViewToLayout(view: View, lp: ViewGroup.LayoutParams) {
        mCurViews.add(view)
        relativeLayout.addView(view, lp)
    }

    /**
     * Wires Close and, when showNext is true, Next to onClick. Without Next, the Next view is
     * hidden, and Close is centred with its side padding removed so it stands alone in the row. A
     * missing view is skipped.
     */
    private fun bindCloseAndNext(view: View, showNext: Boolean) {

        val nextView = view.findViewById<View>(R.id.textNext)

        if (nextView != null) {
            if (showNext) {
                nextView.setOnClickListener(this)
            } else {
                nextView.visibility = View.GONE
            }
        }

        val closeView = view.findViewById<TextView>(R.id.textClose)

        if (closeView != null) {
            closeView.setOnClickListener(this)
            if (!showNext) {
                closeView.gravity = Gravity.CENTER
                closeView.setPadding(0, closeView.paddingTop, 0, closeView.paddingBottom)
            }
        }
    }

    /**
     * Builds list step 0–3. Steps 1–3 share the tail that binds buttons and adds an accent view
     * plus a card aligned to the right edge.
     */
    private fun showListStep(step: Int, showNextAlways: Boolean) {
        val inflater = LayoutInflater.from(activity)
        val viewListDialog: View
        val lp: RelativeLayout.LayoutParams
        val viewAdd: View
        val lpAdd: RelativeLayout.LayoutParams
        when (step) {
            0 -> {
                // The section view is shown only when the screen is neither landscape nor large.
                val tabletLandscape = !ResourcesHelper.isLandscape && !ResourcesHelper.isLarge
                inflater.inflate(R.layout.case_list_first_dialog, relativeLayout, true)

                val sectionView = relativeLayout.findViewById<View>(R.id.caseMenu)

                sectionView.visibility = if (tabletLandscape) View.VISIBLE else View.GONE

                val progressView = relativeLayout.findViewById<View>(R.id.caseProgress)

                val mainActivity = activity as? MainActivity
                // When MainActivity reports a banner margin, the progress hint is pushed down by
                // it.
                if (mainActivity != null && mainActivity.bannerMargin != 0) {
                    ViewUtils.addPaddingTop(progressView, mainActivity.bannerMargin)
                }

                // This layout is attached directly, so its two views are recorded here by hand.
                // Step 0 returns early instead of using the shared tail.
                mCurViews.add(sectionView)
                mCurViews.add(progressView)

                bindCloseAndNext(relativeLayout, !oneStep)
                return
            }
            1 -> {
                sendFakeProgress()
                viewListDialog = inflater.inflate(R.layout.case_list_second_dialog, relativeLayout, false)
                lp = RelativeLayout.LayoutParams(ResourcesHelper.dpToPx(220),
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                // The card sits 10dp below the action bar. The 100dp circle uses negative margins
                // of -34dp and -26dp, so it sits partly outside the top-right corner.
                lp.topMargin = resolveThemeDimension(android.R.attr.actionBarSize) + ResourcesHelper.dpToPx(10)
                lp.rightMargin = ResourcesHelper.dpToPx(6)

                viewAdd = CircleCaseView(requireActivity())
                val layoutParamsCase = ResourcesHelper.dpToPx(100)
                lpAdd = RelativeLayout.LayoutParams(layoutParamsCase, layoutParamsCase)
                lpAdd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                lpAdd.topMargin = -ResourcesHelper.dpToPx(34)
                lpAdd.rightMargin = -ResourcesHelper.dpToPx(26)
            }
            2 -> {
                sendFakeTracks()

                viewListDialog = inflater.inflate(R.layout.case_list_third_dialog, relativeLayout, false)
                lp = RelativeLayout.LayoutParams(ResourcesHelper.dpToPx(270),
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                lp.topMargin = resolveThemeDimension(android.R.attr.actionBarSize) + ResourcesHelper.dpToPx(60)
                // The ad banner height, or 0 without an ad controller, moves the card down below
                // the banner. The 80dp circle then sits 50dp below the card's top.
                lp.topMargin += (activity as MainActivity).adController?.getBannerHeight() ?: 0
                lp.rightMargin = ResourcesHelper.dpToPx(44)

                viewAdd = CircleCaseView(requireActivity())
                val layoutParamsCase = ResourcesHelper.dpToPx(80)
                lpAdd = RelativeLayout.LayoutParams(layoutParamsCase, layoutParamsCase)
                lpAdd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                lpAdd.topMargin = lp.topMargin + ResourcesHelper.dpToPx(50)
                lpAdd.rightMargin = -ResourcesHelper.dpToPx(11)
            }
            3 -> {
                sendAModeEvent(true)
                viewListDialog = inflater.inflate(R.layout.case_list_fourth_dialog, relativeLayout, false)
                lp = RelativeLayout.LayoutParams(ResourcesHelper.dpToPx(280),
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                lp.topMargin = resolveThemeDimension(android.R.attr.actionBarSize) + ResourcesHelper.dpToPx(94)
                lp.topMargin += (activity as MainActivity).adController?.getBannerHeight() ?: 0
                // The hand image sits at the top before the orientation offset is applied
                val handTopMargin = lp.topMargin

                val isLandscape = ResourcesHelper.isLandscape
                // For example, with a 56dp action bar and no banner, the hand sits at 150dp. The
                // card moves to 104dp in landscape or 212dp in portrait.
                lp.topMargin += if (isLandscape) -ResourcesHelper.dpToPx(46) else ResourcesHelper.dpToPx(62)
                lp.rightMargin = if (isLandscape) ResourcesHelper.dpToPx(120) else ResourcesHelper.dpToPx(40)

                val handView = ImageView(activity)
                viewAdd = handView
                handView.setImageResource(R.drawable.tooltip_hand)
                lpAdd = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
                lpAdd.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                lpAdd.topMargin = handTopMargin
                lpAdd.rightMargin = ResourcesHelper.dpToPx(40)
            }
            else -> {
                // Any other step closes the overlay instead of building views.
                dismiss()
                return
            }
        }

        // The fourth step offers "next" only when another step follows it
        bindCloseAndNext(viewListDialog, !oneStep && (step != 3 || showNextAlways))

        // The accent view is added first, so the card is drawn above it where they overlap.
        addViewToLayout(viewAdd, lpAdd)
        addViewToLayout(viewListDialog, lp)
    }

    companion object {
        private var extraStepKey = "extra_step"
        private var oneStepKey = "one_step"
        private var modeKey = "mode"

        /**
         * Creates the dialog with its start step, mode and one-step flag in the arguments.
         * onViewCreated reads these back from the same keys.
         */
        fun newInstance(step: Int, mode: ShowCaseMode, oneStep: Boolean): ShowCaseDialog {
            val dialog = ShowCaseDialog()
            val args = Bundle()
            args.putInt(extraStepKey, step)
            args.putInt(modeKey, mode.ordinal)
            args.putBoolean(oneStepKey, oneStep)
            dialog.arguments = args
            return dialog
        }
    }
}
