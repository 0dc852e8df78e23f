/*
 * Runs the first-launch screen where the user picks a light, dark or automatic (system night mode)
 * look and previews it. Choosing a radio button goes through onCheckedChanged, then selectTheme,
 * then applyTheme, which recolours the views and the window, animating the change when going dark.
 * The dark look needs the "jblack" theme package, so checkDownload and downloadJblackTheme fetch
 * or update it in the background, and a connectivity receiver retries after an offline failure.
 * The Next and Close buttons save the choice to preferences, apply or load the theme, and open
 * MainActivity. Unlicensed users see a buy link that goes to an in-app purchase or to BuyActivity.
 */
package air.stellio.player.Activities

import air.stellio.player.App
import air.stellio.player.BuildConfig
import air.stellio.player.MainActivity
import air.stellio.player.R
import air.stellio.player.isNightMode
import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.writeReadFile
import air.stellio.player.Apis.models.StoreConfig
import air.stellio.player.Apis.models.StoreEntryData
import air.stellio.player.Apis.models.getThemeFile
import air.stellio.player.Helpers.Analytics.AnalyticEvents
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.Helpers.MultipleBroadcastReceiver
import air.stellio.player.Helpers.SystemBarController
import air.stellio.player.Utils.ColorUtils
import air.stellio.player.Utils.printDebug
import air.stellio.player.Utils.MediaUtils
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.io
import io.marketing.dialogs.DialogUtils
import io.reactivex.disposables.Disposable
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindUntilEvent
import org.solovyev.android.checkout.Purchase
import org.solovyev.android.checkout.RequestListener

class PickThemeActivity : BaseOrientationActivity(), CompoundButton.OnCheckedChangeListener {
    companion object ThemeHelper {
        /**
         * Night mode counts as set only on API 23 and later, and only when the mode reported by
         * the manager is not -1.
         */
        fun isUiNightModeSet(uiManager: UiModeManager = App.instance.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager): Boolean =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && uiManager.nightMode != -1

        // True once a week has passed since the dark theme was first applied
        fun isDarkThemeDue(checkLicense: Boolean = true): Boolean {
            // A licensed user never gets a due result unless the caller passes checkLicense =
            // false. A stored time of 0 means the dark theme was never applied, so it is not due.
            if (!checkLicense || !App.instance.hasLicense) {
                val darkThemeAppliedTime = App.pref.getLong("dark_theme_applied_first_time", 0)
                if (darkThemeAppliedTime == 0L) {
                    return false
                }

                return (darkThemeAppliedTime < System.currentTimeMillis() - 7 * DialogUtils.ONE_DAY)
            }
            return false
        }
    }

    lateinit var textTitle: TextView
    lateinit var subtitle: TextView
    lateinit var darkThemeSubtitle: TextView
    lateinit var automaticallySubtitle: TextView
    lateinit var lightTheme: RadioButton
    lateinit var darkTheme: RadioButton
    lateinit var automatically: RadioButton
    lateinit var imagePickTheme: ImageView
    lateinit var textBuy: TextView
    /**
     * Null until the first applyTheme call, so that call always runs past the unchanged-state
     * check. After that it holds the previewed look.
     */
    private var themeIsWhite: Boolean? = null
    /**
     * Set while a theme download is running and cleared in doFinally. The connectivity handler and
     * onClickNext both test it for null to see whether a download is in flight.
     */
    var downloadDisposable: Disposable? = null
    var progressDialog: ProgressDialog? = null
    /**
     * Set when a download could not start because there was no network, or when it failed. The
     * connectivity receiver uses it to decide whether to retry.
     */
    var couldntDownloadNoInternet = false
    private var connectivityReceiver: MultipleBroadcastReceiver? = null
    var purchaseChecker: GooglePlayPurchaseChecker? = null
    val apkUrlsHolder by lazy { ApkUrlsHolder() }
    var systemBarsHelper: SystemBarController? = null
        private set

    /**
     * In automatic mode the system night mode decides the look, unless the free dark period has
     * ended. In that case the screen falls back to light and opens the buy screen. In manual mode
     * a null or true themeIsWhite gives white.
     */
    fun selectTheme(automatically: Boolean, showToast: Boolean = true) {
        when {
            automatically -> {
                if (ThemeHelper.isDarkThemeDue()) {
                    selectLightThemeDelayed()
                } else {
                    val shouldSetDarkTheme = isNightMode()
                    applyTheme(!shouldSetDarkTheme, showToast)
                }

            }
            else -> applyTheme(themeIsWhite != false, showToast)
        }
    }

    fun selectLightThemeDelayed() {
        // The light radio is checked after a 200 ms delay rather than at once. This lets the
        // current check-change callback finish before the selection changes again.
        lightTheme.postDelayed({
            lightTheme.isChecked = true
        }, 200)
        openBuyActivity()

    }

    /**
     * When nothing changes (themeIsWhite already equals white), the call ends after the checks and
     * the log line, so repeated calls do not restart the animation.
     */
    fun applyTheme(white: Boolean, showToast: Boolean) {
        if (!white && ThemeHelper.isDarkThemeDue()) {
            selectLightThemeDelayed()
            return
        }

        if (!white && !isJblackInstalled && couldntDownloadNoInternet) {
            ToastManager.showShortMessage(getString(R.string.pick_theme_please_connect))
        }

        AppLogger.logDebug("theme: applyTheme white = $white, jblackInstalled = $isJblackInstalled, couldntDownloadBecauseNoInternet = $couldntDownloadNoInternet")
        if (themeIsWhite == white) return
        themeIsWhite = white

        val subtitleColor: Int
        val radioTitleColor: Int
        val radioDrawableRes: Int
        val screenDrawable: Int
        val windowBackgroundTo: Int

        if (white) {
            textTitle.setTextColor(0xFF111111.toInt())

            subtitleColor = 0xFF8D92A8.toInt()
            radioTitleColor = 0xFF252643.toInt()
            radioDrawableRes = R.drawable.pick_theme_radio_white
            screenDrawable = R.drawable.pick_theme_screen_white
            windowBackgroundTo = 0xFFFFFFFF.toInt()
        } else {
            textTitle.setTextColor(0xFFFFFFFF.toInt())

            subtitleColor = 0xFFA5A5A5.toInt()
            radioTitleColor = 0xFFFFFFFF.toInt()
            radioDrawableRes = R.drawable.pick_theme_radio_black
            screenDrawable = R.drawable.pick_theme_screen_black
            windowBackgroundTo = 0xFF2D2D2E.toInt()
        }

        // Local helper, so the text and radio colours can be applied either at once or partway
        // through the animation.
        fun applyColors() {
            subtitle.setTextColor(subtitleColor)
            darkThemeSubtitle.setTextColor(subtitleColor)
            automaticallySubtitle.setTextColor(subtitleColor)
            lightTheme.setTextColor(radioTitleColor)
            darkTheme.setTextColor(radioTitleColor)
            automatically.setTextColor(radioTitleColor)
            lightTheme.setButtonDrawable(radioDrawableRes)
            darkTheme.setButtonDrawable(radioDrawableRes)
            this.automatically.setButtonDrawable(radioDrawableRes)
        }

        val useAnimation = showToast

        val defaultNavigationBar = R.array.navbar_store_color
        // Only a user-driven switch to dark is animated. Initial setup passes showToast = false,
        // and switching to light always takes the instant branch.
        if (useAnimation && !white) {
            val anim = ValueAnimator.ofFloat(0F, 1F)
            anim.duration = 250
            anim.interpolator = LinearInterpolator()
            val windowBackgroundFrom = if (white) 0xFF2D2D2E.toInt() else 0xFFFFFFFF.toInt()

            val drawable = ColorDrawable(windowBackgroundFrom)
            var colorSet = false

            imagePickTheme.setImageResource(screenDrawable)
            systemBarsHelper?.updateColorsAnimated(0, false, if (!white) R.array.navbar_queue_color else defaultNavigationBar)
            // The fraction runs linearly from 0 to 1 over 250 ms. The window drawable is
            // recoloured by blending the two background colours on each frame.
            anim.addUpdateListener {
                drawable.color = ColorUtils.blendColors(windowBackgroundTo, windowBackgroundFrom, it.animatedFraction)
                window.setBackgroundDrawable(drawable)

                systemBarsHelper?.setBlendFraction(if (white) 1 - it.animatedFraction else it.animatedFraction)

                // Switch text colors once the background is mostly faded
                if (it.animatedFraction >= 0.7f && !colorSet) {
                    applyColors()
                    colorSet = true
                }
            }
            anim.start()

        } else {
            applyColors()
            systemBarsHelper?.updateColors(0, if (!white) R.array.navbar_queue_color else defaultNavigationBar)
            window.setBackgroundDrawable(ColorDrawable(windowBackgroundTo))
            imagePickTheme.setImageResource(screenDrawable)
        }
    }

    fun downloadJblackTheme() {
        couldntDownloadNoInternet = false
        // The stream emits progress values, which drive the dialog if one is shown. It is disposed
        // when the activity is destroyed.
        downloadDisposable = apkUrlsHolder
                .downloadTheme("jblack")
                .io()
                .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                .doFinally {
                    downloadDisposable?.dispose()
                    downloadDisposable = null
                }
                .subscribe({ status ->
                    progressDialog?.let {
                        // The first progress value switches the dialog from indeterminate to a
                        // determinate bar.
                        if (it.isIndeterminate) {
                            progressDialog?.isIndeterminate = false
                        }

                        progressDialog?.progress = status
                    }
                }, {
                    it.printDebug()
                    progressDialog?.dismiss()
                    progressDialog = null
                    // Any failure is treated as a connectivity problem, so the next connectivity
                    // change triggers a retry.
                    couldntDownloadNoInternet = true
                }, {
                    // The theme is applied on completion only when a progress dialog is still
                    // open, meaning the user asked to continue with dark. A silent background
                    // download just leaves the package installed.
                    if (progressDialog != null) {
                        saveJblackAndApply()
                    }

                    progressDialog?.dismiss()
                    progressDialog = null
                })
    }

    private fun registerConnectivityReceiver() {
        // Registers at most one receiver. onDestroy unregisters it and resets the field.
        if (connectivityReceiver == null) {
            connectivityReceiver = MultipleBroadcastReceiver().apply {
                buildGlobalReceiver(this)
                registerReceiver(this, createIntentFilter())
            }

        }
    }

    fun buildGlobalReceiver(receiver: MultipleBroadcastReceiver) {
        receiver.addHandler({
                    // A retry runs only when nothing is downloading, the theme is missing, and the
                    // last attempt failed. It calls checkDownload without a dialog, so the theme
                    // is not applied on completion.
                    if (downloadDisposable == null && !isJblackInstalled && couldntDownloadNoInternet) {
                        checkDownload()
                    }
                }, "android.net.conn.CONNECTIVITY_CHANGE")
    }

    /**
     * Must run right after setContentView, before anything touches the lateinit views.
     */
    fun findViews() {
        textTitle = findViewById(R.id.textTitle)
        subtitle = findViewById(R.id.subtitle)
        darkThemeSubtitle = findViewById(R.id.darkThemeSubtitle)
        automaticallySubtitle = findViewById(R.id.automaticallySubtitle)
        lightTheme = findViewById(R.id.lightTheme)
        darkTheme =  findViewById(R.id.darkTheme)
        automatically = findViewById(R.id.automatically)
        imagePickTheme = findViewById(R.id.imagePickTheme)
        textBuy = findViewById(R.id.textBuy)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        setContentView(R.layout.activity_pick_theme)
        findViews()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The controller is kept only on API 26 and later, and only if installInsetsListener
            // succeeds. Otherwise systemBarsHelper stays null and every bar-colour call through ?.
            // is skipped.
            SystemBarController(this).apply {
                setDisabled(!SystemBarController.isTablet(this@PickThemeActivity),
                        listOfNotNull(SystemBarController.createContent(findViewById<View>(R.id.root))))
                if (installInsetsListener()) {
                    systemBarsHelper = this
                }
            }
        }

        automaticallySubtitle.setOnClickListener {
            automatically.isChecked = true
        }

        val isUiNightModeSet = ThemeHelper.isUiNightModeSet()
        if (!isUiNightModeSet) {
            // INVISIBLE rather than GONE, so the hidden option keeps its space in the layout.
            automatically.visibility = View.INVISIBLE
            automaticallySubtitle.visibility = View.INVISIBLE
        }

        val darkThemeDue = ThemeHelper.isDarkThemeDue()
        if (darkThemeDue) {
            darkThemeSubtitle.setText(R.string.theme_for_paid)
        }

        // The box is checked before the listener is attached, so the initial selection does not
        // fire onCheckedChanged.
        fun enableThemeCheckBox(checkBox: RadioButton) {
            checkBox.isChecked = true
            setCheckedChangeListener(this)
        }

        when {
            // Order of precedence: a saved automatic choice, then an installed dark skin, then
            // light. A due dark period always ends up on light.
            !darkThemeDue && isUiNightModeSet && App.pref.getBoolean("according_night_mode", false) -> {
                enableThemeCheckBox(automatically)
                selectTheme(automatically = true, showToast = false)
            }
            !darkThemeDue && App.pref.getString("cur_theme_package_1", null) == "io.stellio.player.skin.jblack" -> {
                enableThemeCheckBox(darkTheme)
                applyTheme(white = false, showToast = false)
            }
            else -> {
                enableThemeCheckBox(lightTheme)
                applyTheme(white = true, showToast = false)
            }
        }

        // Starts a silent install or update of the dark theme right away, so it is usually ready
        // by the time Next is pressed.
        checkDownload()
        registerConnectivityReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        downloadDisposable?.dispose()
        downloadDisposable = null
        connectivityReceiver?.let {
            unregisterReceiver(it)
            connectivityReceiver = null
        }
    }

    override fun onResume() {
        super.onResume()
        if (automatically.isChecked) {
            // The system night mode may have changed while the screen was paused, so the automatic
            // choice is evaluated again.
            selectTheme(true)
        }
    }

    override fun onStart() {
        super.onStart()

        if (!App.instance.hasLicense) {
            // Any failure gives a null config: no cached file (the !! throws), unparsable JSON, or
            // a null parse result. A null config shows the premium offer.
            val config: StoreConfig? = try {
                StellioApi.moshi.adapter(StoreConfig::class.java).fromJson(writeReadFile.read("monetization_object")!!)
                        ?: throw NullPointerException("cache is null")
            } catch (e: Exception) {
                null
            }

            darkThemeSubtitle.setOnClickListener {
                darkTheme.isChecked = true
            }
            textBuy.text = Html.fromHtml("<u>${ResourcesHelper.getString(R.string.banner_buy_button)}</u>")
            val showPremium = config == null || config.isShowBuyInApp

            if (showPremium && BuildConfig.GOOGLE_PLAY_VERSION) {
                // Created once and reused across later onStart calls. It is destroyed and cleared
                // after a successful purchase check.
                if (purchaseChecker == null) {
                    purchaseChecker = GooglePlayPurchaseChecker(this, object : RequestListener<Purchase> {
                        override fun onSuccess(result: Purchase) {
                            // A found purchase hides the paid-theme notice and the buy link.
                            darkThemeSubtitle.visibility = View.GONE
                            textBuy.visibility = View.GONE
                            purchaseChecker?.trackSku("stellio_premium", true)
                            purchaseChecker?.destroy()
                            purchaseChecker = null
                        }

                        override fun onError(response: Int, e: Exception) {
                            e.printDebug()
                        }

                    }, mutableMapOf("stellio_premium" to false))
                }

                textBuy.setOnClickListener {
                    purchaseChecker?.purchaseSku("stellio_premium")
                    App.analyticManager.sendEvent(AnalyticEvents.EventType.BUY_CLICK.eventName, false) {
                        putString("dialogShowSource", "pickTheme")
                    }
                }
            } else {
                textBuy.setOnClickListener {
                    openBuyActivity()
                }
            }
        } else {
            darkThemeSubtitle.visibility = View.GONE
            textBuy.visibility = View.GONE
        }
    }

    @SuppressLint("CheckResult")
    fun checkDownload(showProgressDialog: Boolean = false) {
        fun download() {
            if (MediaUtils.isNetworkConnected()) {
                if (showProgressDialog) {
                    showDownloadProgressDialog()
                }
                downloadJblackTheme()

            } else {
                couldntDownloadNoInternet = true
            }
        }
        when {
            // A missing theme is downloaded straight away. An installed one is downloaded again
            // only when the update check returns true.
            !isJblackInstalled -> download()
            else -> {
                apkUrlsHolder.checkNeedUpdate(listOf("io.stellio.player.skin.jblack"), "jblack")
                        .io()
                        .bindUntilEvent(this, Lifecycle.Event.ON_DESTROY)
                        .subscribe({
                            AppLogger.logDebug("theme: need to update jblack $it")
                            if (it) {
                                download()
                            }
                        }, {
                            it.printDebug()
                        })
            }

        }
    }

    /**
     * The `.apply {}` block is Kotlin's scope function on the editor. The trailing `.apply()` is
     * the asynchronous SharedPreferences write.
     */
    fun saveJblackAndApply() {
        App.pref.edit()
                .putBoolean("according_night_mode", automatically.isChecked)
                .apply {
                    // The first-applied time is written only once, so the one-week count in
                    // isDarkThemeDue is never restarted by later applies.
                    if (!App.pref.contains("dark_theme_applied_first_time")) {
                        putLong("dark_theme_applied_first_time",
                                System.currentTimeMillis())
                    }
                }.apply()

        when {
            App.pref.getString("cur_theme_path_1", null) != "io.stellio.player.skin.jblack" -> {
                // The skin is loaded only when the stored value differs from the theme package
                // name, which avoids reloading a skin that is already active.
                App.instance.loadSkin(getThemeFile("jblack"), "io.stellio.player.skin.jblack", true)
            }
        }

        finishAndOpenMain()
    }

    val isJblackInstalled: Boolean
        get() = StoreEntryData.isThemeInstalled(listOf("io.stellio.player.skin.jblack"), "jblack")

    fun onClickNext(view: View) {
        // With dark chosen: if a download is running, the dialog is shown and the completion
        // callback then applies the theme. If the theme is missing, the user may retry or skip.
        // Otherwise the theme is applied at once.
        if (themeIsWhite == false) {
            when {
                downloadDisposable != null -> showDownloadProgressDialog()
                !isJblackInstalled -> {
                    with(AlertDialog.Builder(this@PickThemeActivity)) {
                        setTitle(R.string.are_you_sure)
                        setMessage(getString(R.string.pick_theme_message_retry))
                        setPositiveButton(R.string.vk_retry) { _, _ -> checkDownload(true) }
                        // Skipping saves the choice but loads no theme.
                        setNegativeButton(getString(R.string.pick_theme_dialog_skip)) { _, _ -> saveChoiceAndFinish() }
                        show()
                    }
                }
                else -> saveJblackAndApply()
            }
        } else {
            // With light chosen, the default skin is loaded only if it is not already current.
            if (App.instance.themeId != R.style.Skin1_jfrost) {
                App.instance.loadDefaultTheme(R.style.Skin1_jfrost)
            }

            saveChoiceAndFinish()
        }
    }

    private fun saveChoiceAndFinish() {
        // According_night_mode records whether automatic was picked. No theme package is loaded
        // here.
        App.pref.edit().putBoolean("according_night_mode", automatically.isChecked).apply()
        finishAndOpenMain()
    }

    fun showDownloadProgressDialog() {
        progressDialog = ProgressDialog(this@PickThemeActivity).apply {
            setMessage("Downloading jblack theme")
            setCanceledOnTouchOutside(false)
            // Clearing the field on dismiss means a download that finishes afterwards does not
            // apply the theme.
            setOnDismissListener { progressDialog = null }
            show()
        }
    }

    fun openBuyActivity() {
        startActivity(Intent(this, BuyActivity::class.java).putExtra("source", "pickTheme"))
    }

    fun finishAndOpenMain() {
        sendAnalyticsPickedRadio()
        // Stores false under need_to_show_pick_theme before switching to MainActivity and
        // finishing.
        App.pref.edit().putBoolean("need_to_show_pick_theme", false).apply()
        startActivity(Intent(this@PickThemeActivity, MainActivity::class.java))
        finish()
    }

    fun sendAnalyticsPickedRadio() {
        // The choice is reported only when the screen was opened with on_close_to_list. If no
        // radio is checked, "unknown" is sent.
        if (intent.getBooleanExtra("on_close_to_list", false)) {
            App.analyticManager.sendEvent("pick_theme_choice", false) {
                putString("choice", when {
                    lightTheme.isChecked -> {
                        "light theme"
                    }

                    darkTheme.isChecked -> {
                        "dark theme"
                    }

                    automatically.isChecked -> {
                        "automatically"
                    }

                    else -> "unknown"
                })
            }
        }
    }

    override fun onBackPressed() {
        when {
            // When opened with on_close_to_list, Back finishes the same way as Next instead of
            // just closing.
            intent.getBooleanExtra("on_close_to_list", false) -> finishAndOpenMain()
            else -> super.onBackPressed()
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView) {
            darkTheme -> {
                selectTheme(false)
                applyTheme(false, true)
            }
            lightTheme -> {
                selectTheme(false)
                applyTheme(true, true)
            }
            else -> {
                selectTheme(true)
            }
        }

        // Setting isChecked on the other buttons would call this listener again. Detaching it
        // first stops that recursion, and the loop leaves only the clicked button checked.
        setCheckedChangeListener(null)
        val checkBoxes = arrayOf(darkTheme, lightTheme, automatically)
        checkBoxes.forEach { cb -> cb.isChecked = cb == buttonView }
        setCheckedChangeListener(this)
    }

    fun onClickClose(view: View) {
        onBackPressed()
    }

    /**
     * Passing null detaches the listener from all three buttons.
     */
    fun setCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        lightTheme.setOnCheckedChangeListener(listener)
        darkTheme.setOnCheckedChangeListener(listener)
        automatically.setOnCheckedChangeListener(listener)
    }
}
