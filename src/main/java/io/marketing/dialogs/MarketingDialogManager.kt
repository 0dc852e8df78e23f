/*
 * Decides when to show remote marketing dialogs in an activity and shows them, with a feedback
 * dialog as the fallback. checkDialogRequest, openSpecificDialog and handleIntent are the entry
 * points. They either refresh the dialog list from the network, which caches its JSON, or read
 * that cached JSON. checkDialogConditions then picks the first eligible dialog and either shows it
 * or parks it as pending. All show history lives in SharedPreferences: a comma-separated id list,
 * per-id show times and counts, and a global last-show time. Subscriptions are tied to the
 * activity lifecycle and dropped on stop.
 */
package io.marketing.dialogs

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.json.JSONException

class MarketingDialogManager
/**
 * Constructor of MarketingDialogManager
 *
 * @param activity                 reference to activity, should be non null
 * @param pref                     shared preferences
 * @param appId                    application id
 * @param dataSupplier             provides data to determine if the marketing dialog should be shown or not
 * @param feedbackMode             check to show feedback dialog at the end of marketing dialogs lifetime
 * @param showIntervalMs           marketing dialog is not shown more often than this interval, in milliseconds
 * @param maxOneTimeShows          maximum number of repeated shows of the same dialog
 */
(private val activity: AppCompatActivity,
 private val pref: SharedPreferences, private val appId: Int,
 private val dataSupplier: DataSupplier,
 feedbackMode: Int = 3, showIntervalMs: Long = 2L * 60 * 60 * 1000, maxOneTimeShows: Int = 2) {
    private val feedbackMode = feedbackMode
    // A value of zero turns off both the global show interval in isIntervalElapsed and the
    // one-hour network throttle in checkDialogRequest.
    private val intervalMillis: Long = showIntervalMs
    private val maxOneTimeShows = maxOneTimeShows
    // Set to null on ON_STOP. Always reach it through compositeDisposables, which builds a fresh
    // one on the next use.
    private var disposables: CompositeDisposable? = null
    // Holds a dialog whose userEvents is "select_menu" until showPendingDialog is called. Only the
    // latest such dialog is kept.
    private var pendingDialog: MarketingDialogData? = null
    private val handler = Handler()

    private val api = DialogApiClient(appId, dataSupplier.getLanguage())
    private val appContext: Context


    // Lazily recreates the container, because a disposed CompositeDisposable cannot take new
    // subscriptions after a stop/start cycle.
    private val compositeDisposables: CompositeDisposable
        get() {
            var disposables = disposables
            if (disposables == null) {
                disposables = CompositeDisposable()
                this.disposables = disposables
            }
            return disposables
        }

    init {
        appContext = activity.applicationContext
        // ON_START reconnects a dialog fragment that the fragment manager recreated, since
        // intentResolver is not part of the fragment arguments. ON_STOP cancels all pending loads
        // so no subscriber runs after the activity stops.
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    // reattach the resolver to a dialog restored by the fragment manager
                    val dialog = activity.supportFragmentManager.findFragmentByTag(DIALOG_TAG) as MarketingDialog?
                    dialog?.intentResolver = dataSupplier
                }

                Lifecycle.Event.ON_STOP -> {
                    Log.d(TAG, "onStop call dispose")
                    disposables?.dispose()
                    disposables = null
                    handler.removeCallbacksAndMessages(null)
                }
                else -> {
                }
            }
        })
    }

    // Runs synchronously inside the callable, so callers must subscribe on a background scheduler.
    // It fetches, parses, pre-downloads images for dialogs not yet shown, then caches the JSON and
    // the check time. A fetch or parse exception fails the stream before anything is cached.
    private fun getDataFromNet(): Observable<ArrayList<MarketingDialogData>> {
        return Observable.fromCallable {
            val json = api.fetchDialogs(false)
            val datas = MarketingDialogData.parseJson(json, dataSupplier.getLanguage())
            val shownIds = getShownDialogIds(pref)

            Log.d(TAG, "load marketing dialog request, shownIds = $shownIds")
            for (item in datas) {
                val shown = shownIds.contains(item.id)
                if (!shown) {
                    val imageUrl = item.imageUrl
                    Log.d(TAG, "trying to download image $imageUrl")
                    if (!TextUtils.isEmpty(imageUrl)) {
                        // The local file name is the last URL path segment: "a/b/c.png" gives
                        // "c.png". A URL with no '/' is skipped.
                        val i = imageUrl!!.lastIndexOf('/')
                        if (i != -1) {
                            val imageName = imageUrl.substring(i + 1)
                            val f = appContext.getFileStreamPath(imageName)
                            // An existing file is reused, so two dialogs whose image URLs end in
                            // the same name share one file.
                            if (!f.exists()) {
                                try {
                                    AppUtils.downloadImage(imageUrl, api._defaultClient) {
                                        appContext.openFileOutput(imageName, Context.MODE_PRIVATE)
                                    }
                                } catch (e: Exception) {
                                    // A failed image download is only logged and does not fail the
                                    // whole load.
                                    Log.e(TAG, "error downloading image $imageUrl", e)
                                }
                            }
                        }
                    }
                }
            }
            // commit() writes synchronously, which is acceptable here because this runs on the io
            // scheduler. The time saved is what checkDialogRequest compares against to throttle
            // network checks.
            pref.edit()
                    .putString("stellio_dialog_json", json)
                    .putLong("check_dialog_last_time", System.currentTimeMillis())
                    .commit()
            datas
        }
    }

    // Always reads the cached JSON, never the network. An empty cache gives an empty list, and
    // other errors show the feedback dialog.
    private fun subscribeDialogData(callback: ((ArrayList<MarketingDialogData>) -> Unit)) {
        compositeDisposables.add(Observable.fromCallable {
            val json = pref.getString("stellio_dialog_json", "")
            Log.d(TAG, "got marketing dialog json $json")
            if (TextUtils.isEmpty(json)) {
                return@fromCallable ArrayList<MarketingDialogData>()
            }
            try {
                return@fromCallable MarketingDialogData.parseJson(json!!, dataSupplier.getLanguage())
            } catch (e: JSONException) {
                // Drops the corrupt cache so the next read returns an empty list instead of
                // failing again. The error is then passed on to the subscriber.
                pref.edit().remove("stellio_dialog_json").commit()
                throw e
            }
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(DialogCheckConsumer(callback))
                { error ->
                    showFeedbackDialog()
                    Log.e(TAG, "error happened in CheckDialogConditions", error)
                })
    }

    private fun checkDialogConditionsFromPrefs() {
        Log.d(TAG, "checkDialogConditionsFromPref call, rightTime = ${isIntervalElapsed(pref, intervalMillis)}")
        // Global throttle: nothing is shown if any dialog was shown within intervalMillis.
        if (!isIntervalElapsed(pref, intervalMillis)) {
            return
        }

        subscribeDialogData { data -> checkDialogConditions(data) }
    }

    fun getActivityRef(): AppCompatActivity {
        return activity
    }

    fun getDataSupplier(): DataSupplier {
        return dataSupplier
    }

    fun getPrefs(): SharedPreferences {
        return pref
    }

    /**
     * shows the dialog that was postponed for the "select_menu" event.
     */
    fun showPendingDialog() {
        // Cleared even when showDialogIfNotShown declines because a dialog is already attached, so
        // a pending dialog is offered once.
        pendingDialog?.let { dialog ->
            showDialogIfNotShown(dialog)
            pendingDialog = null

        }
    }

    private fun showDialog(dialog: MarketingDialogData) {
        val fragm = MarketingDialog()
        val args = Bundle()
        args.putParcelable("item", dialog)
        args.putString("lang", dataSupplier.getLanguage())
        args.putInt("app_id", appId)
        fragm.arguments = args
        // The resolver is set after show(). Fragment recreation later relies on the ON_START hook
        // to set it again.
        fragm.show(activity.supportFragmentManager, DIALOG_TAG)
        Log.d(TAG, "show marketing dialog $dialog")
        fragm.intentResolver = dataSupplier
    }

    /**
     * handles a link or a dialog id passed in the intent
     *
     * @param intent send intent from the outside
     * @return true if something happened
     */
    fun handleIntent(intent: Intent?): Boolean {
        // A link takes priority over a dialog id. A dialog id of 0 means none.
        val result = AppUtils.parseIntent(intent, pref)
        if (result != null) {
            val link = result.first
            if (link != null) {
                activity.startActivity(AppUtils.createLinkIntent(link))
                // Replacing the activity intent stops a later checkDialogRequest(checkIntent =
                // true) from handling the same request again.
                activity.intent = Intent()
                return true
            }
            val dialog = result.second
            if (dialog != 0) {
                openSpecificDialog(dialog)
                activity.intent = Intent()
                return true
            }
        }
        return false
    }

    /**
     * show a dialog with this id if it exists
     *
     * @param dialog_id dialog id
     */
    fun openSpecificDialog(dialog_id: Int) {
        // Ids below 1 are ignored. The cached list is searched first, and the network is used only
        // when the id is absent.
        if (dialog_id < 1) return
        subscribeDialogData { data ->
            val existing = data.firstOrNull { item -> item.id == dialog_id }
            if (existing == null) {
                // so, try to load it explicitly

                compositeDisposables.add(getDataFromNet()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ marketingDialogDatas ->
                            val specific = marketingDialogDatas.firstOrNull() { item -> item.id == dialog_id }
                            if (specific != null) {
                                // The network path applies the real days since install, unlike the
                                // cached path below.
                                val diff = AppUtils.getDaysFromInstall(pref, true)
                                if (specific.needShowRightNow(diff, dataSupplier, appContext)) {
                                    showDialogIfNotShown(specific)
                                }
                            }
                        }, ErrorLogConsumer))

            } else {
                // Passes Int.MAX_VALUE as the day count instead of the real days since install.
                val show = existing.needShowRightNow(Int.MAX_VALUE, dataSupplier, appContext)
                if (show) showDialogIfNotShown(existing)
            }
        }
    }

    /**
     * checks whether a marketing dialog should be shown
     *
     * @param loadOnly if we only need to load data from cache or from the network
     */
    @SuppressLint("CheckResult")
    fun checkDialogRequest(loadOnly: Boolean, checkIntent: Boolean) {
        Log.d(TAG, "check dialog request only load  = $loadOnly licenseState = ${dataSupplier.getTrialState()}")
        // When the intent was handled, an automatic dialog is skipped. In loadOnly mode the data
        // refresh still proceeds.
        if (checkIntent && handleIntent(activity.intent) && !loadOnly) return
        // A trial state of -1 suppresses all marketing checks.
        if (dataSupplier.getTrialState() == -1) return
        val checkDialog = pref.getLong("check_dialog_last_time", 0)
        val currTime = System.currentTimeMillis()
        // The network is hit at most once per hour unless intervalMillis is 0. Example: last check
        // at 10:00 and now 10:30, so 10:00 + 1h is not before 10:30 and the cache path is used.
        val timeout = if (this.intervalMillis != 0L) 3600 * 1000 else 0
        if (checkDialog + timeout < currTime) {
            compositeDisposables.add(getDataFromNet()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ marketingDialogDatas ->
                        if (!loadOnly) {
                            checkDialogConditions(marketingDialogDatas)
                        }
                    }, { error ->
                        Log.e(TAG, "error getting marketing data", error)
                        if (!loadOnly) {
                            // If the network fails, the code falls back to the last cached JSON,
                            // which may be empty.
                            checkDialogConditionsFromPrefs()
                        }
                    }))
        } else if (!loadOnly) {
            checkDialogConditionsFromPrefs()
        }
    }

    private fun showDialogIfNotShown(dialog: MarketingDialogData) {
        Log.d(TAG, "show lumio dialog id = " + dialog.id)
        val fm = activity.supportFragmentManager
        // Only one marketing dialog can be attached at a time. A second request while one is
        // present is dropped without marking it.
        val previouslyShown = fm.findFragmentByTag(DIALOG_TAG)
        if (previouslyShown == null) {
            val id = dialog.id
            // The show is recorded before the fragment is displayed, so the count and times update
            // even if the user dismisses it at once.
            markDialogShown(id, pref)
            showDialog(dialog)
        }
    }

    // Decides whether an already shown dialog may repeat. A null or 0 interval means it never
    // repeats.
    private fun isDialogDue(dialogId: Int, interval: Int?): Boolean {
        if (interval == null || interval == 0) return false
        val shownTime = getDialogShownTime(pref, dialogId)
        var shownOnce = pref.getInt("show_dialog_ones_" + dialogId, 0)

        // a shown dialog without a counter counts as shown once
        if (shownOnce == 0) {
            pref.edit().putInt("show_dialog_ones_" + dialogId, 1).apply()
            shownOnce = 1
        }

        // no recorded show time: start counting the interval from now
        if (shownTime == 0L) {
            pref.edit().putLong("show_dialog_time_" + dialogId, System.currentTimeMillis()).apply()
            return false
        }

        // AppUtils.getIntervalMillis converts the dialog's interval value to milliseconds.
        val diff = AppUtils.getIntervalMillis(interval)
        val timedUp = shownTime + diff < System.currentTimeMillis()
        // Example with maxOneTimeShows = 2: a count of 1 after the interval is due, while a count
        // of 2 repeats only when the trial state is not 0.
        return (timedUp
                && (shownOnce < maxOneTimeShows || dataSupplier.getTrialState() != 0))
    }

    private fun checkDialogConditions(datas: ArrayList<MarketingDialogData>): Boolean {
        var showSmth = false
        val shownIds = getShownDialogIds(pref)
        Log.d(TAG, "checkDialogConditions call " + datas.size + " shownIds = " + shownIds)
        // Walks the list in order, and the first dialog that qualifies ends the loop.
        for (t in datas) {
            val dialogManagerShown = shownIds.contains(t.id)
            if (!dialogManagerShown || isDialogDue(t.id, t.interval)) {
                val diff = AppUtils.getDaysFromInstall(pref, true)
                val show = t.needShowRightNow(diff, dataSupplier, appContext)
                if (show) {
                    // A "select_menu" dialog is parked for showPendingDialog instead of being
                    // shown. It still counts as handled, so no feedback dialog appears.
                    if ("select_menu" == t.userEvents) {
                        pendingDialog = t
                        showSmth = true
                        break
                    }
                    // The result controls the outcome: 1 skips to the next dialog, 2 or 3 shows
                    // this one, and any other value stops the loop without showing anything.
                    val processUserEventResult = dataSupplier.getInstalledVersion(t.userEvents.orEmpty())
                    Log.d(TAG, "need to showdialog! processUserEventResult = " + processUserEventResult)
                    if (processUserEventResult == 1)
                        continue
                    if (processUserEventResult == 2 || processUserEventResult == 3) {
                        showDialogIfNotShown(t)
                    }
                    showSmth = true
                    break
                }
            } else {
                Log.d(TAG, "don't show dialog because it was already shown = " + t.id)
            }
        }
        Log.d(TAG, "checkDialogConditions data.size = " + datas.size + " showSmth = " + showSmth)
        // The feedback dialog is the fallback only when no marketing dialog was chosen or parked.
        if (!showSmth) {
            showFeedbackDialog()
        }
        return showSmth
    }

    fun showFeedbackDialog() {
        // try to show feedback dialog
        if (FeedbackHelper.isFeedbackDue(feedbackMode, appContext)) {
            val b = FeedbackHelper.FeedbackDialog(activity)
            b.setMinRating(5f)
            // Feedback is sent on the io scheduler. Both success and failure are ignored through
            // the no-op handlers.
            b.setOnFeedbackListener { feedback, contact, rating ->
                Completable.fromAction {
                    api.sendFeedback(feedback, contact, rating, appContext)
                }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(NoOpAction, NoOpErrorConsumer)
            }
            b.build().show()
        } else {
            dataSupplier.markShown()
        }
    }

    private class DialogCheckConsumer
    // Adapts a Kotlin lambda to an RxJava Consumer so subscribeDialogData can hand results to its
    // callback on the main thread.
    constructor(val callback: (ArrayList<MarketingDialogData>) -> Unit) : Consumer<ArrayList<MarketingDialogData>> {
        override fun accept(t: ArrayList<MarketingDialogData>) {
            Log.e(TAG, "checkDialogConditions")
            callback(t)
        }
    }

    private object ErrorLogConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {
            Log.e(TAG, "error getting marketing data", t)
        }
    }

    private object NoOpErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable?) {}
    }

    private object NoOpAction : Action {
        override fun run() {}
    }

    companion object {
        private val TAG = "marketing_dialog"
        private const val DIALOG_TAG = "MarketingDialog"


        /**
         * Per-id keys (show_dialog_time_*, show_dialog_ones_*) are kept, so repeat counts survive
         * this reset.
         */
        fun clearPrefs(pref: SharedPreferences) {
            pref.edit()
                    .remove("show_dialog_ids_0")
                    .remove("show_dialog_last_time")
                    .remove("check_dialog_last_time")
                    .remove("stellio_dialog_json")
                    .apply()
        }

        /**
         * @return true if it's the first application open
         */
        fun isFirstOpen(pref: SharedPreferences): Boolean {
            // Only the first call returns true, because it records the first-open timestamp as a
            // side effect.
            if (pref.contains("time_on_first_open")) {
                return false
            } else {
                pref.edit().putLong("time_on_first_open", System.currentTimeMillis()).apply()
                return true
            }
        }

        fun getShownDialogIds(pref: SharedPreferences): Set<Int> {
            val ids = HashSet<Int>()
            val shown = pref.getString("show_dialog_ids_0", null)
            if (!TextUtils.isEmpty(shown)) {
                // Entries that fail to parse are skipped: "3,7,x" gives {3, 7}. Duplicate ids
                // collapse in the set.
                for (s in shown!!.split(",".toRegex()).dropLastWhile { it.isEmpty() }) {
                    try {
                        ids.add(Integer.parseInt(s))
                    } catch (e: NumberFormatException) {
                    }

                }
            }
            return ids
        }

        fun isIntervalElapsed(pref: SharedPreferences, intervalMs: Long): Boolean {
            // An interval of zero disables the throttle entirely.
            if (intervalMs == 0L) return true
            val shownTime = pref.getLong("show_dialog_last_time", 0)
            return shownTime + intervalMs < System.currentTimeMillis()
        }

        fun getDialogShownTime(pref: SharedPreferences, id: Int): Long {
            return pref.getLong("show_dialog_time_" + id, 0)
        }

        /**
         * Appends the id to the shown list, increments its show count and stamps both its own time
         * and the global last-show time used by isIntervalElapsed.
         */
        fun markDialogShown(id: Int, pref: SharedPreferences) {
            val shown = pref.getString("show_dialog_ids_0", null)
            val editor = pref.edit()
            if (TextUtils.isEmpty(shown)) {
                editor.putString("show_dialog_ids_0", "" + id)
            } else {
                // A repeated show appends the id again, so the stored string can hold duplicates.
                // getShownDialogIds removes them when it builds its set.
                editor.putString("show_dialog_ids_0", shown + "," + id)
            }
            editor.putLong("show_dialog_time_" + id, System.currentTimeMillis())
                    .putInt("show_dialog_ones_" + id, pref.getInt("show_dialog_ones_" + id, 0) + 1)
                    .putLong("show_dialog_last_time", System.currentTimeMillis())
                    .apply()
        }
    }
}
