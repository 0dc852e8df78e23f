/*
 * Bootstraps the process-wide services and runs the skin system that restyles the player. onCreate
 * first sets the static instance, the handler and pref. It then registers for backup events,
 * restores the night-mode or saved theme, sets up Fresco and Remote Config, and sends startup
 * analytics on an IO thread. A skin is a separate APK whose resources loadSkin adds to an
 * AssetManager. While a skin is loaded, the getResources, getAssets and getTheme overrides return
 * the skin objects, so lookups through this context see the skin. The chosen theme lives in the
 * cur_theme_* preference keys, which initTheme, reloadThemeIfChanged and the night-mode check read
 * back; the companion's BASS setup also reads pref, so it must run after onCreate.
 */
package air.stellio.player

import air.stellio.player.Activities.StoreActivity
import air.stellio.player.Activities.ThemedActivity
import air.stellio.player.Activities.getVersionCode
import air.stellio.player.Apis.StellioApi
import air.stellio.player.Apis.models.getThemeFile
import air.stellio.player.Apis.models.getThemeVersionCode
import air.stellio.player.Datas.enums.ResolvedLicense
import air.stellio.player.Datas.enums.isFullAccess
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.Analytics.AnalyticManager
import air.stellio.player.Helpers.Analytics.CompositeAnalyticManager
import air.stellio.player.Helpers.Analytics.FirebaseAnalyticManager
import air.stellio.player.Helpers.CoverImageTagManager
import air.stellio.player.Helpers.GooglePlayPurchaseChecker
import air.stellio.player.Services.HeadsetMiniService
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.Utils.StringUtils
import air.stellio.player.Utils.ToastManager
import air.stellio.player.Utils.printDebug
import air.stellio.player.menu.PluginManager
import air.stellio.player.Datas.v.MessageBundleBuilder
import air.stellio.player.backup.BackupComponentProvider
import air.stellio.player.backup.events.BackupEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.StrictMode
import android.text.TextUtils
import android.util.DisplayMetrics

import androidx.multidex.MultiDex

import com.facebook.ads.AudienceNetworkAds
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.common.logging.FLog
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.squareup.leakcanary.LeakCanary
import io.reactivex.Completable
import io.reactivex.functions.Action
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import com.facebook.drawee.components.DraweeEventTracker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.un4seen.bass.BASS
import com.un4seen.bass.BASS_FX

import io.marketing.dialogs.DialogUtils

import air.stellio.player.DefaultLogFactory

import java.io.File
import java.util.Arrays

import kotlin.math.max
import kotlin.math.min

class App : Application() {

    /**
     * When non-null, this license alone decides hasLicense, even if it denies full access.
     */
    var resolvedLicense: ResolvedLicense? = null

    val hasLicense: Boolean
        get() {
            resolvedLicense?.let {
                return it.isFullAccess()
            }
            // Only reached without a resolved license: the Play checker's license or a saved code
            // each grant access.
            return GooglePlayPurchaseChecker.playerLicense.isFullAccess()
                    || GooglePlayPurchaseChecker.hasSavedCode
        }

    private val cacheSize: Long
        get() {
            val activityManager = instance.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val memoryClass = activityManager.memoryClass.toLong()
            // A quarter of the heap class in bytes, clamped to 4–20 MB. For example, a memory
            // class of 192 gives 48 MB, capped to 20 MB, and 12 gives 3 MB, raised to 4 MB.
            val size = memoryClass * 1024 * 1024 / 4
            return min(max(DISK_CACHE_MIN_SIZE, size), DISK_CACHE_MAX_SIZE)
        }

    /**
     * Skin resources and assets; while null, the overrides below fall back to the base ones from
     * super.
     */
    private var resources: Resources? = null
    private var assets: AssetManager? = null
    var themeId: Int = 0
        private set

    /**
     * Modification time of the skin file last loaded, which reloadThemeIfChanged compares against;
     * loadDefaultTheme sets it to 0.
     */
    private var themeLastModified: Long = 0

    /**
     * Once built, loadDefaultTheme restyles this Theme instead of clearing the skin objects.
     */
    private var theme: Resources.Theme? = null

    /**
     * Loads a skin APK and returns the style id it applied, or 0 on failure; most failure paths
     * reset to the default theme first. It is synchronized so two loads cannot interleave their
     * swaps of assets, resources and theme.
     */
    @Synchronized
    fun loadSkin(
        fileTheme: File?,
        packageTheme: String,
        needToSaveSettings: Boolean = false,
        themeIdToSave: Int = 0,
        currentUrl: String? = null
    ): Int {
        var fileTheme = fileTheme

        // With no readable file, the skin is found through its installed package: its APK path and
        // its optional works_from_build integer, the lowest player build it accepts.
        if (fileTheme == null || !fileTheme.exists() || !fileTheme.canRead()) {
            val skinPath: String
            val skinWorksFromBuild: Int
            try {
                val skinContext = createPackageContext(
                        packageTheme,
                        Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY
                )

                skinPath = skinContext.applicationInfo.sourceDir
                val resId = skinContext.resources.getIdentifier(
                        "works_from_build",
                        "integer",
                        packageTheme
                )
                // A skin without works_from_build counts as 0 and so passes the build check below.
                skinWorksFromBuild =
                        if (resId == 0) 0 else skinContext.resources.getInteger(resId)

            } catch (e: PackageManager.NameNotFoundException) {
                AppLogger.logDebug("theme: null theme because file is incorrect " + (fileTheme?.absolutePath?:"null"))
                resetTheme()
                return 0
            }

            // For example, a skin declaring 500 is refused by a player whose version code is 499.
            if (getVersionCode() < skinWorksFromBuild) {
                AppLogger.logDebug("theme: null because skinWorksFromBuild = $skinWorksFromBuild")
                resetTheme()
                return 0
            }

            fileTheme = File(skinPath)
            if (!fileTheme.exists() || !fileTheme.canRead()) {
                AppLogger.logDebug("theme: null theme because file is incorrect " + fileTheme.absolutePath)
                resetTheme()
                return 0
            }

            // Stored so that initTheme and reloadThemeIfChanged can find the APK later.
            pref.edit().putString("cur_theme_path_1", skinPath).apply()
        }

        var newAssetManager: AssetManager? = null

        try {
            // Before Lollipop, a new AssetManager is built and the player's own APK is added
            // first, so player resources stay reachable next to the skin's.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                newAssetManager = AssetManager::class.java.getConstructor().newInstance()
                // addAssetPath is a hidden API, so it is reached through reflection
                val addAssetPathMethod = newAssetManager.javaClass.getMethod(
                        "addAssetPath",
                        String::class.java
                )

                if (addAssetPathMethod.invoke(newAssetManager, applicationInfo.sourceDir) as Int == 0) {
                    newAssetManager = null
                }

            } else {
                // From Lollipop on, a package context of the player itself supplies an
                // AssetManager that already holds the player's resources.
                val skinContext = createPackageContext(
                        applicationInfo.packageName,
                        Context.CONTEXT_IGNORE_SECURITY or Context.CONTEXT_INCLUDE_CODE
                )
                newAssetManager = skinContext.assets
            }

            if (newAssetManager == null) {
                return 0
            }
            // The skin APK is added to the same manager. A 0 result means the path was not added,
            // and this return leaves the earlier skin in place.
            val addAssetPathMethod = newAssetManager.javaClass.getMethod(
                    "addAssetPath",
                    String::class.java
            )
            if (addAssetPathMethod.invoke(newAssetManager, fileTheme.path) as Int == 0) {
                return 0
            }

            // The new Resources copy the base configuration and display metrics, so skin values
            // resolve for the same locale and density.
            val superRes = baseContext.resources

            val config = Configuration(superRes.configuration)
            val dm = DisplayMetrics()
            dm.setTo(superRes.displayMetrics)

            val curResources = Resources(newAssetManager, dm, config)
            // Recorded so that reloadThemeIfChanged skips this file until its modification time
            // changes.
            themeLastModified = fileTheme.lastModified()

            assets = newAssetManager
            resources = curResources

            AppLogger.logDebug("theme: loadCustomSkin from resources themeId = " + resources!!.getIdentifier("Skin1", "style", packageTheme) + ", fileTheme = " + fileTheme.absolutePath + ", size = " + fileTheme.length().toDouble() / 1024 / 1024)

            // A style id passed by the caller wins; otherwise the Skin1 style is looked up in the
            // skin package's namespace.
            var themeId = themeIdToSave
            if (themeId == 0) {
                themeId = curResources.getIdentifier(
                        "Skin1",
                        "style",
                        packageTheme
                )
            }

            if (themeId == 0) {
                AppLogger.logDebug("theme: nullThemes because themeId is 0")
                resetTheme()
                return 0
            }

            // applyTheme reads through getResources, which now returns the skin resources assigned
            // above.
            applyTheme(themeId, packageTheme, pref)

            // Only explicit choices persist the settings and report analytics; initTheme and
            // reloadThemeIfChanged call with the default false.
            if (needToSaveSettings) {
                ThemedActivity.saveThemeSettings(
                        themeId,
                        packageTheme,
                        fileTheme.absolutePath,
                        currentUrl
                )
                sendThemeAnalytics(packageTheme, themeId)
            }

            return themeId
        } catch (ex: Throwable) {
            // Any reflection or resource error ends in the default theme rather than in a partly
            // applied skin.
            ex.printDebug()
        }

        resetTheme()
        return 0
    }

    /**
     * Reloads the stored skin when the file at the saved path has a different modification time
     * from the one last loaded, for example after that file was rewritten.
     */
    fun reloadThemeIfChanged() {
        val themePath = pref.getString("cur_theme_path_1", null)
        val themePackage = pref.getString("cur_theme_package_1", null)

        if (!TextUtils.isEmpty(themePath)) {
            val fileTheme = File(themePath!!)
            if (fileTheme.lastModified() != themeLastModified && themePackage != null) {
                val themeId = pref.getInt("cur_theme_id_1", 0)
                loadSkin(
                        fileTheme,
                        themePackage
                )
                sendThemeAnalytics(themePackage, themeId)
            }
        }
    }

    /**
     * Builds a fresh Theme from whatever getResources returns now, so it must run after resources
     * has been swapped.
     */
    private fun applyTheme(themeId: Int, packageTheme: String, pref: SharedPreferences) {
        this.themeId = themeId
        theme = this.getResources().newTheme()
        theme!!.applyStyle(themeId, true)

        // для темы redline выбираем последнюю анимацию из списка
        if ("io.stellio.player.skin.redline" == packageTheme && !pref.contains("hide_redline_list1")) {
            // Storing hide_redline_list1 makes this a one-time default. For example, with five
            // animations, position 4 and its name are saved.
            val redlineAnimations = this.getResources().getStringArray(R.array.list_animations)
            val typeAnimation = redlineAnimations.size - 1
            pref.edit()
                    .putBoolean("hide_redline_list1", false)
                    .putInt("animatelist_pos", typeAnimation)
                    .putString("animatelist", redlineAnimations[typeAnimation])
                    .apply()
        }
    }

    /**
     * Switches between the default jfrost style and the jblack skin by night mode. It acts only
     * when according_night_mode is on and the saved theme is one of those two, and returns true
     * only when it switched.
     */
    fun checkChangeThemeAccordingToNightMode(): Boolean {
        val needCheck = pref.getBoolean("according_night_mode", false)
        if (needCheck) {
            if (pref.getInt("cur_theme_id_1", R.style.Skin1_jfrost).let {
                        it != R.style.Skin1_jfrost
                    } && pref.getString("cur_theme_package_1", null).let {
                        it != "io.stellio.player.skin.jblack"
                    }) {
                AppLogger.logDebug("theme: checkChangeThemeAccordingToNightMode result = false")
                return false
            }

            // With jfrost saved, night mode loads jblack from its theme file and persists it; if
            // the file is missing, nothing changes. With jblack saved, daytime restores jfrost.
            if (pref.getInt("cur_theme_id_1", R.style.Skin1_jfrost)
                    == R.style.Skin1_jfrost) {
                if (isNightMode()) {
                    getThemeFile("jblack").also {
                        if (it.exists()) {
                            loadSkin(it, "io.stellio.player.skin.jblack", true)
                            AppLogger.logDebug("theme: checkChangeThemeAccordingToNightMode result = true")
                            return true
                        }
                    }
                }
            } else {
                if (!isNightMode()) {
                    loadDefaultTheme(R.style.Skin1_jfrost)
                    AppLogger.logDebug("theme: checkChangeThemeAccordingToNightMode result = true")
                    return true
                }
            }
        }

        AppLogger.logDebug("theme: checkChangeThemeAccordingToNightMode result = false")
        return false
    }

    val isDefaultTheme: Boolean
        get() = this.themeId == R.style.Skin1_jfrost

    /**
     * ThemeBase and jfrost count as built-in; any other style id counts as custom.
     */
    val isCustomTheme: Boolean
        get() {
            val themeId = this.themeId
            return themeId != R.style.ThemeBase && themeId != R.style.Skin1_jfrost
        }

    fun resetTheme() {
        AppLogger.logDebug("theme: nullThemes")
        loadDefaultTheme(R.style.Skin1_jfrost)
    }

    /**
     * With a Theme already built, the style is forced onto it and the skin resources stay in
     * place. With none, the skin assets and resources are cleared and the base setTheme applies
     * the style.
     */
    fun loadDefaultTheme(themeId: Int) {
        AppLogger.logDebug("theme: loadDefaultThemeResource $themeId")

        themeLastModified = 0

        this.themeId = themeId
        theme?.applyStyle(this.themeId, true)
                ?: run {
                    assets = null
                    resources = null
                    setTheme(themeId)

                }

        ThemedActivity.saveThemeSettings(themeId, null, null)
        sendThemeAnalytics(null, this.themeId)
    }

    /**
     * MultiDex is installed here, before onCreate loads classes that may live in secondary dex
     * files.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onConfigurationChanged(paramConfiguration: Configuration) {
        try {
            // Density refresh errors are ignored so that the configuration change still reaches
            // the skin resources and super.
            ResourcesHelper.initDensity()
        } catch (ignored: Throwable) {

        }

        // Skin resources receive the new configuration with the base display metrics; without a
        // skin, this is skipped.
        resources?.updateConfiguration(paramConfiguration, super.getResources().displayMetrics)

        super.onConfigurationChanged(paramConfiguration)
    }

    /**
     * Together with getResources and getTheme, this makes lookups through the application context
     * see the loaded skin.
     */
    override fun getAssets(): AssetManager {
        return assets ?: super.getAssets()
    }

    override fun getResources(): Resources {
        return resources ?: super.getResources()
    }

    override fun getTheme(): Resources.Theme {
        return theme ?: super.getTheme()
    }

    /**
     * Runs on an IO thread from onCreate. Besides setting user properties, it migrates old
     * preference keys; for example, an old audiooutput of true becomes audiooutput2_pos 1, and
     * false becomes 0.
     */
    fun sendStartupAnalytics() {
        analyticManager.setUserProperty("day_since_first_opened", DialogUtils.getDaySinceFirstLaunch(pref).toString())
        analyticManager.setUserProperty("arch", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            Arrays.toString(Build.SUPPORTED_ABIS) else Build.CPU_ABI)

        // Only on API 26 are the stored auto-rotate keys removed.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            if (pref.contains("disable_auto_rotate")) {
                pref.edit().remove("disable_auto_rotate").remove("rotation_disable_auto_rotate").apply()
            }
        }

        if (!pref.contains("audiooutput2_pos")) {
            val eqOn = pref.getBoolean("audiooutput", true)
            pref.edit()
                    .remove("audiooutput")
                    .putInt("audiooutput2_pos", if (eqOn) 1 else 0)
                    .apply()

        }

        // On release 5.1, the headset plug-play preference is set to false when it has no value
        // yet.
        if ("5.1" == Build.VERSION.RELEASE) {
            if (!pref.contains(HeadsetMiniService.getHeadsetPlugPlayKey())) {
                pref.edit().putBoolean(HeadsetMiniService.getHeadsetPlugPlayKey(), false).apply()
            }
        }

        // lock screen is off by default
        if (!pref.contains("lockscreen")) {
            // False is written only when the lock screen is unavailable or the device runs
            // Lollipop or later; on other devices the key stays unset.
            if (!PlayingService.isLockScreenAvailable(this) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pref.edit().putBoolean("lockscreen", false).apply()
            }
        }
    }

    /**
     * Night-mode switching takes precedence. Otherwise an empty saved path means a built-in style,
     * applied directly with setTheme, and a saved path means a skin APK.
     */
    private fun initTheme() {
        // Проверяем включена ли NightMode
        if (!checkChangeThemeAccordingToNightMode()) {
            // Загружаем сохраненную тему
            val currentThemePath = pref.getString("cur_theme_path_1", null)
            var newThemeId = pref.getInt("cur_theme_id_1", R.style.Skin1_jfrost)
            val packageTheme = pref.getString("cur_theme_package_1", null)

            if (TextUtils.isEmpty(currentThemePath)) {
                this.themeId = newThemeId
                setTheme(newThemeId)

            } else {
                // A stored path is expected to come with a stored package; the !! throws if it
                // does not.
                val themeBuildNumber = getThemeVersionCode(packageTheme!!)
                AppLogger.logDebug(
                        "theme: initTheme, buildNumber = $themeBuildNumber, " +
                                "themePackage = $packageTheme, isThemeFresh = " +
                                StoreActivity.isThemeFresh(packageTheme, themeBuildNumber)
                )

                // Обновляем, если выпустили новую версию
                if (themeBuildNumber != 0 && !StoreActivity.isThemeFresh(packageTheme, themeBuildNumber)) {
                    // An installed skin that is not fresh for its build number is replaced by the
                    // default, and its package and path are kept in the top-level theme property
                    // as a ThemeInfo.
                    resetTheme()
                    AppLogger.logDebug("theme: needToShowUpdate, themeBuildNumber = $themeBuildNumber")
                    air.stellio.player.theme = ThemeInfo(packageTheme, currentThemePath!!)

                } else {
                    loadSkin(File(currentThemePath!!), packageTheme)
                }
            }

            sendThemeAnalytics(packageTheme, newThemeId)
        }
    }

    /**
     * Sets up Fresco over an OkHttp client that retries failed connections. The low-disk cache is
     * a quarter of the main cache with a floor of 2 MB; for example, 20 MB gives 5 MB, and 4 MB
     * gives 1 MB, raised to 2 MB.
     */
    private fun initImageLoader() {
        val cacheSize = cacheSize

        val httpClient =
                StellioApi.newHttpClientBuilder()
                        .apply {
                            retryOnConnectionFailure(true)
                        }
                        .build()
        val imageConfigBuilder = OkHttpImagePipelineConfigFactory.newBuilder(this, httpClient)
        val mainDiskCacheConfig = DiskCacheConfig.newBuilder(this)
                .apply {
                    setVersion(1)
                    setMaxCacheSize(cacheSize)
                    setMaxCacheSizeOnLowDiskSpace(max(cacheSize / 4, 2 * 1024 * 1024L))
                }
                .build()

        imageConfigBuilder.setMainDiskCacheConfig(mainDiskCacheConfig)
        imageConfigBuilder.setDownsampleEnabled(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageConfigBuilder.setResizeAndRotateEnabledForNetwork(true)
        }

        // Fresco must be initialized before any Drawee view is inflated, so this runs during
        // onCreate.
        Fresco.initialize(this, imageConfigBuilder.build())
        FLog.setMinimumLoggingLevel(10)


        DraweeEventTracker.disable()
    }

    /**
     * The top-level remoteConfig is assigned before use. Fetches run at most every 7200 seconds,
     * and the XML defaults serve until the asynchronous fetchAndActivate completes.
     */
    private fun initRemoteConfig() {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        remoteConfig = firebaseRemoteConfig

        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .apply {
                    setMinimumFetchIntervalInSeconds(7200L)
                }
                .build()

        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        remoteConfig.fetchAndActivate()
    }

    private fun isAppInForeground(): Boolean {
        // The process is found by its fixed name. A null process list or a missing entry gives
        // false; otherwise the importance must be foreground or higher.
        val activityManager = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val runningProcesses = activityManager.runningAppProcesses
        val foregroundProcess: ActivityManager.RunningAppProcessInfo? =
                runningProcesses?.firstOrNull { it.processName == "air.stellio.player" }
        return foregroundProcess != null &&
                foregroundProcess.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }

    /**
     * Before Android 9 this is always true; from API 28 on it also requires the foreground check.
     */
    fun canRunServices() = Build.VERSION.SDK_INT < Build.VERSION_CODES.P || isAppInForeground()

    /**
     * Logger output and uncaught exceptions both go through the same log factory; the handler
     * replaces the thread default that was set earlier.
     */
    private fun initCrashHandler() {
        val logFactory = DefaultLogFactory.create()
        AppLogger.setLogger(logFactory.logger)
        Thread.setDefaultUncaughtExceptionHandler(logFactory.getUncaughtExceptionHandler(this))
    }

    override fun onCreate() {
        // The instance is set before super.onCreate, so code reached from there can already use
        // App.instance.
        instance = this
        super.onCreate()

        // The ad and leak-analyzer processes stop here and skip theme, image and backup setup, so
        // pref and handler stay uninitialized in them.
        if (AudienceNetworkAds.isInAdsProcess(this)) return
        if (LeakCanary.isInAnalyzerProcess(this)) return
        LeakCanary.install(this)

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)

        handler = Handler()
        // pref and handler must exist before initTheme and the companion helpers that read them.
        pref = getSharedPreferences("main_pref", 0)
        System.currentTimeMillis()

        // Rx errors that no subscriber can take, such as those from the startup Completable below,
        // go to ThrowableLogger instead of being rethrown.
        RxJavaPlugins.setErrorHandler(ThrowableLogger)
        // Lets the main thread do disk and network work without StrictMode penalties.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder()
                .permitAll()
                .build())

        initCrashHandler()

        pluginController = PluginManager()
        coverImageTagManager.attachPluginController(pluginController)

        // Backed-up data is watched from the start: with backups off, changes still offer them.
        backupProvider = if (BackupComponentProvider.isEnabled()) BackupComponentProvider.Builder(this).build()
        else BackupComponentProvider.create(this)
        // Registration comes after backupProvider is set, because a sticky BackupEvent is
        // delivered at once during register and onBackupEvent uses the provider.
        EventBus.getDefault().register(this)

        initTheme()
        initImageLoader()
        initRemoteConfig()

        // subscribe() has no error callback, so a failure in sendStartupAnalytics reaches the Rx
        // error handler set above.
        Completable
                .fromAction(Action {
                    sendStartupAnalytics()
                })
                .subscribeOn(Schedulers.io())
                .subscribe()
    }

    /**
     * Backed-up data changed: with backups on, a backup is requested; otherwise the event stays
     * for the main screen, which offers the backup.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onBackupEvent(event: BackupEvent) {
        if (BackupComponentProvider.isEnabled()) {
            // Removing the sticky event stops it from being delivered again; with backups off, it
            // stays for a later subscriber.
            EventBus.getDefault().removeStickyEvent(event)
            backupProvider?.requestBackup()
        }
    }

    /** Reports a background media scan to the open main screen, which shows it as refreshing. */
    class MediaScanCallback {
        fun updateMediaScannerPercent(percent: Int) {
            // The percent travels in a bundle tagged with the scan_progress action, which
            // subscribers of that bundle type can pick up.
            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.scan_progress").putInt("percent", percent))
        }
    }

    /** Runs the player update check again, after an activation code changed what may be installed. */
    class AppUpdateJob {
        fun restart(source: String) {
            AppLogger.logDebug("update: check restarted by $source")
            // The build may be offered again, even if it was offered before.
            pref.edit().remove("checked_player_${getVersionCode()}").apply()
            // Posted after the key is removed, so a subscriber that checks for updates sees the
            // build as not yet checked.
            EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.check_update"))
        }
    }


    companion object {

        /**
         * Bounds for cacheSize, in bytes: 4 MB and 20 MB.
         */
        private const val DISK_CACHE_MIN_SIZE = 4 * 1024 * 1024L
        private const val DISK_CACHE_MAX_SIZE = 20 * 1024 * 1024L

        lateinit var instance: App
            private set

        val app: App
            get() = instance

        val coverImageTagManager: CoverImageTagManager = CoverImageTagManager()

        /**
         * Built on first use; every analytics call in this class goes to the composite, which
         * wraps the Firebase manager.
         */
        val analyticManager: AnalyticManager by lazy {
            CompositeAnalyticManager(
                    FirebaseAnalyticManager()
            )
        }

        /**
         * Set once in onCreate; reading it earlier, or in a process that returned early, throws.
         */
        lateinit var pluginController: PluginManager
            private set

        lateinit var pref: SharedPreferences
            private set

        lateinit var handler: Handler
            private set

        /**
         * Shared single instances that other classes reach through the companion.
         */
        val mediaScanCallback = MediaScanCallback()

        val jobAppUpdateByCode = AppUpdateJob()

        /** The backup the app keeps up to date; the backup screen hands in the one it restored. */
        private var backupProvider: BackupComponentProvider? = null

        /**
         * Replaces the provider that onCreate built, so later data changes and backup requests go
         * to the new one.
         */
        fun setBackupProvider(provider: BackupComponentProvider) {
            backupProvider = provider
        }

        /** A backed-up database (named by its file) was written. */
        fun onBackupDataChanged(name: String) = backupProvider?.onDataChanged(name)

        /** Drops a pending backup offer once the backup screen is done. */
        fun clearBackupState() {
            // Removes any pending sticky BackupEvent, so later subscribers, App included, do not
            // receive it.
            EventBus.getDefault().removeStickyEvent(BackupEvent::class.java)
        }

        /**
         * Reads pref, so it may only run after App.onCreate. The output rate is the device's
         * reported native rate; it falls back to 48000 when the rate is not reported, cannot be
         * parsed, or the device runs below API 17.
         */
        fun initBass(context: Context) {
            // BASS options and flags are passed as their numeric values
            BASS.BASS_SetConfig(27, 200)
            BASS.BASS_SetConfig(1, 60)
            BASS.BASS_SetConfig(45, 262144)
            BASS.BASS_SetConfig(23, 262144)
            BASS.BASS_SetConfig(52, 65536)

            var freq = 48000
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                val audioManager = context
                    .getSystemService(Context.AUDIO_SERVICE) as AudioManager

                val frequency = audioManager
                    .getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE)
                if (frequency != null) {
                    freq = StringUtils.parseIntOrDefault(frequency, 48000)
                }
            }

            // With the equalizer off, the output position is forced to 0; otherwise
            // audiooutput2_pos is used, defaulting to 1. Position 2 changes one config value, and
            // position 0 changes the init flags.
            val output = if (!pref.getBoolean("equalizer", true))
                0
            else
                pref.getInt("audiooutput2_pos", 1)
            BASS.BASS_SetConfig(67, if (output == 2) 1 else 0)
            BASS.BASS_Init(
                    -1,
                    freq,
                    if (output == 0) 131072 else 0
            )
            BASS.BASS_Start()
            BASS.BASS_SetConfig(9, 1)
            BASS.BASS_SetConfig(15, 0)
            BASS.BASS_SetConfig(37, 0)
            // The buffer length comes from audiobuffersize, defaulting to 1000; it is set after
            // BASS_Init and BASS_Start.
            BASS.BASS_SetConfig(0, pref.getInt("audiobuffersize", 1000))

            loadBassPlugins(context)

            BASS_FX.BASS_FX_GetVersion()

            AppLogger.logDebug("BASS inited, version = " + BASS.BASS_GetVersion())
        }

        /**
         * Each plugin is tried by its full path in nativeLibraryDir, then by its bare file name.
         * Only a second failure is recorded; when isEnabled is true and failures exist, they are
         * shown in one long toast.
         */
        fun loadBassPlugins(context: Context) {
            context.applicationInfo?.also { appInfo ->
                val debugInfo = mutableListOf<String>()

                fun loadPlugin(path: String, plugin: String) {
                    if (BASS.BASS_PluginLoad("$path/$plugin", 0) == 0) {
                        AppLogger.logDebug("$plugin failed to load, try alternative")
                        BASS.BASS_PluginLoad(plugin, 0).let {
                            if (it == 0) {
                                debugInfo.add("$plugin failed to load")
                            } else {
                                AppLogger.logDebug("$plugin alternative loading was successful $it")
                            }
                        }
                    }
                }

                loadPlugin(appInfo.nativeLibraryDir, "libbass_aac.so")
                loadPlugin(appInfo.nativeLibraryDir, "libbass_ape.so")
                loadPlugin(appInfo.nativeLibraryDir, "libbass_mpc.so")
                loadPlugin(appInfo.nativeLibraryDir, "libbassflac.so")
                loadPlugin(appInfo.nativeLibraryDir, "libbassopus.so")
                loadPlugin(appInfo.nativeLibraryDir, "libbasswv.so")
                loadPlugin(appInfo.nativeLibraryDir, "libbassalac.so")
                loadPlugin(appInfo.nativeLibraryDir, "libbasshls.so")
                if (isEnabled) {
                    with(debugInfo) {
                        if (isEmpty()) return
                        ToastManager.showLongMessage(toString())
                    }
                }
            }
        }

        /**
         * Reports only when the resolved name differs from the last one stored, so repeated loads
         * of one theme send a single event. The new name is stored before sending.
         */
        fun sendThemeAnalytics(themePackage: String?, themeId: Int) {
            val lastThemeName = pref.getString("analytics_set_theme_name", null)
            val themeName = resolveThemeName(themePackage, themeId)
            if (lastThemeName != themeName) {
                pref.edit().putString("analytics_set_theme_name", themeName).apply()
                analyticManager.setUserProperty("theme", themeName)
                analyticManager.sendEvent("theme_applied", false) {
                    putString("name", themeName)
                }
            }
        }
    }
}
