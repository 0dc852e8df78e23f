/*
 * Assembles and drives a set of backup factories, keyed by file name, that cover three SQLite
 * databases and two preference stores. Builder turns per-type choices into factories and calls
 * useEmptyDb on any factory whose types are all switched off. It passes one ListenerRegistry to
 * every factory and to the provider, which registers itself there as the change listener. Backup
 * requests go through a throttled subject that runs backupAll on the io scheduler. Data-change
 * callbacks reach the notifier only outside the suppression window and only when some factory
 * reports changes. restoreAll and backupAll visit the factories in the map's insertion order.
 */
package air.stellio.player.backup

import air.stellio.player.App
import air.stellio.player.Helpers.ClientHelper
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.R
import air.stellio.player.Utils.ResourcesHelper
import air.stellio.player.backup.observer.ChangeListener
import air.stellio.player.backup.observer.ChangeNotifier
import air.stellio.player.backup.observer.ListenerRegistry
import air.stellio.player.backup.prefs.component.block.ComponentGroup
import air.stellio.player.backup.prefs.component.block.CoverBlock
import air.stellio.player.backup.prefs.component.block.EmptyBlock
import air.stellio.player.backup.prefs.component.block.EqualizerBlock
import air.stellio.player.backup.prefs.component.block.LicenseBlock
import air.stellio.player.backup.prefs.component.block.VkBlock
import air.stellio.player.backup.storage.SharedPrefsStorage
import air.stellio.player.backup.storage.VkPrefsStorage
import air.stellio.player.backup.factory.BackupFactory
import air.stellio.player.backup.factory.PreferencesBackupFactory
import air.stellio.player.backup.factory.SQLiteDatabaseBackupFactory
import air.stellio.player.backup.helper.database.sync.strategy.CoverSyncStrategy
import air.stellio.player.backup.helper.database.sync.strategy.EqualizerSyncStrategy
import air.stellio.player.backup.helper.database.sync.strategy.LyricsSyncStrategy
import air.stellio.player.backup.helper.database.sync.strategy.PlaylistSyncStrategy
import air.stellio.player.backup.helper.database.sync.strategy.SettingsSyncStrategy
import air.stellio.player.backup.helper.database.sync.strategy.SyncStrategy
import air.stellio.player.backup.utils.BackupDialogUtils
import air.stellio.player.vk.helpers.VkDB
import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

class BackupComponentProvider private constructor(
    private val providers: Map<String, BackupFactory<*, *>>,
    listenerRegistry: ListenerRegistry
) : ChangeListener {

    private val notifier = ChangeNotifier()
    /**
     * Time in epoch milliseconds before which onDataChanged does not forward changes; the starting
     * value of zero lets the first change through.
     */
    private var suppressUntil = 0L
    private val changeSubject: PublishSubject<Unit> = PublishSubject.create()

    init {
        listenerRegistry.register(this)
        // Backup requests are coalesced and run in the background
        changeSubject
            .throttleLatest(
                20000L,
                TimeUnit.MILLISECONDS
            )
            .flatMap {
                // A failing backup becomes an empty result, so the outer subscription is not
                // terminated and later requests still run.
                Observable.fromCallable { backupAll() }
                    .subscribeOn(Schedulers.io())
                    .onErrorResumeNext(Observable.empty<Unit>())
            }
            .subscribe()
    }

    class Builder(
        private val context: Context
    ) {
        /**
         * Holds only types set through setEnabled or disableAll; isEnabled and isDisabled each
         * read an absent entry differently.
         */
        private val enabled = mutableMapOf<RestoreType, Boolean>()
        /**
         * Shared by all factories built here and by the resulting provider.
         */
        private val listenerRegistry = ListenerRegistry()

        private fun buildSettingsComponent(): ComponentGroup {
            return ComponentGroup(
                isEnabled(RestoreType.SETTINGS),
                listOf(
                    EqualizerBlock(isEnabled(RestoreType.EQUALIZER)),
                    CoverBlock(isEnabled(RestoreType.COVER)),
                    VkBlock(isEnabled(RestoreType.VK)),
                    LicenseBlock(isEnabled(RestoreType.LICENSE)),
                    EmptyBlock()
                )
            )
        }

        private fun createMainPrefFactory(): PreferencesBackupFactory {
            val component = buildSettingsComponent()
            val storage = SharedPrefsStorage(
                BackupComponentProvider.getPrefs()
            )

            return PreferencesBackupFactory(
                context,
                "main_pref",
                component,
                listenerRegistry,
                storage = storage
            ).apply {
                // useEmptyDb is called only when all five of these types were explicitly set to
                // false; LYRICS and PLAYLIST play no part in this check.
                if (isDisabled(RestoreType.LICENSE)
                    && isDisabled(RestoreType.VK)
                    && isDisabled(RestoreType.COVER)
                    && isDisabled(RestoreType.SETTINGS)
                    && isDisabled(RestoreType.EQUALIZER)
                ) {
                    useEmptyDb()
                }
            }
        }

        private fun createPresetFactory(): SQLiteDatabaseBackupFactory {
            val helpers = collectDbSyncHelpers()
            return SQLiteDatabaseBackupFactory.create(
                context,
                ClientHelper.client(),
                helpers,
                listenerRegistry
            ).apply {
                // No strategy was selected for this database, which happens when cover, equalizer,
                // lyrics and settings are all disabled.
                if (helpers.isEmpty()) {
                    useEmptyDb()
                }
            }
        }

        private fun collectDbSyncHelpers(): MutableList<SyncStrategy> {
            val helpers = mutableListOf<SyncStrategy>()
            if (isEnabled(RestoreType.COVER)) {
                helpers.add(CoverSyncStrategy())
            }
            if (isEnabled(RestoreType.EQUALIZER)) {
                helpers.add(EqualizerSyncStrategy())
            }
            if (isEnabled(RestoreType.LYRICS)) {
                helpers.add(LyricsSyncStrategy())
            }
            if (isEnabled(RestoreType.SETTINGS)) {
                helpers.add(SettingsSyncStrategy())
            }
            return helpers
        }

        private fun createPlaylistFactory(): SQLiteDatabaseBackupFactory {
            val helpers = collectPlaylistHelpers()
            return SQLiteDatabaseBackupFactory.create(
                context,
                playlistDB,
                helpers,
                listenerRegistry
            ).apply {
                if (helpers.isEmpty()) {
                    useEmptyDb()
                }
            }
        }

        private fun collectPlaylistHelpers(): MutableList<SyncStrategy> {
            val helpers = mutableListOf<SyncStrategy>()
            if (isEnabled(RestoreType.PLAYLIST)) {
                helpers.add(PlaylistSyncStrategy())
            }
            return helpers
        }

        private fun getPrefs(name: String): SharedPreferences {
            return context.getSharedPreferences(name, Context.MODE_PRIVATE)
        }

        private fun createVkFactory(): SQLiteDatabaseBackupFactory {
            // Unlike the other database factories, this one gets no sync strategies, and only the
            // VK flag decides whether useEmptyDb is called.
            return SQLiteDatabaseBackupFactory.create(
                context,
                VkDB.instance,
                dataChangedListener = listenerRegistry
            ).apply {
                if (isDisabled(RestoreType.VK)) {
                    useEmptyDb()
                }
            }
        }

        private fun buildLicenseComponent(): ComponentGroup {
            return ComponentGroup(
                isEnabled(RestoreType.LICENSE),
                listOf(
                    EmptyBlock()
                )
            )
        }

        private fun createVkPrefFactory(): PreferencesBackupFactory {
            val component = buildLicenseComponent()
            val prefs = getPrefs("VkPref")
            val storage = VkPrefsStorage(prefs)
            return PreferencesBackupFactory(
                context,
                "VkPref",
                component,
                listenerRegistry,
                storage
            ).apply {
                // For the VkPref file, both the component group and useEmptyDb depend on LICENSE,
                // not on VK.
                if (isDisabled(RestoreType.LICENSE)) {
                    useEmptyDb()
                }
            }
        }

        /**
         * An absent entry is not disabled, so a fresh Builder with no setEnabled calls leaves
         * every factory off useEmptyDb.
         */
        private fun isDisabled(restoreType: RestoreType): Boolean {
            return enabled[restoreType] == false
        }

        // Types that were never set count as enabled
        private fun isEnabled(restoreType: RestoreType): Boolean {
            return enabled[restoreType] ?: true
        }

        fun build(): BackupComponentProvider {
            // mapOf keeps this insertion order, which is the order restoreAll and backupAll use;
            // getSqliteFactory and getPreferencesFactory look up these keys.
            return BackupComponentProvider(
                mapOf(
                    "playlist.db" to createPlaylistFactory(),
                    "Presetse.db" to createPresetFactory(),
                    "vk.db" to createVkFactory(),
                    "main_pref" to createMainPrefFactory(),
                    "VkPref" to createVkPrefFactory()
                ),
                listenerRegistry
            )
        }

        fun disableAll(): Builder {
            // Each type is set to false rather than removed, so isDisabled reports true for all of
            // them.
            for (type in RestoreType.values())
                enabled[type] = false
            return this
        }


        fun setEnabled(restoreType: RestoreType, z: Boolean): Builder {
            enabled[restoreType] = z
            return this
        }

    }

    enum class RestoreType {
        SETTINGS, PLAYLIST, EQUALIZER, COVER, LYRICS, LICENSE, VK
    }

    fun requestBackup() {
        // Requests are dropped entirely while backups are switched off in preferences; they are
        // not queued for later.
        if (isEnabled()) changeSubject.onNext(Unit)
    }

    private fun backupAll() {
        for (factory in providers.values)
            factory.backup()
    }

    private fun currentTime() = System.currentTimeMillis()

    fun postponeBackup() {
        // Suppresses change forwarding for the next ten seconds: a change at now plus 5000 ms is
        // ignored, while one at now plus 10001 ms passes if some factory has changes.
        suppressUntil = currentTime() + 10000L
    }

    fun markSynced() {
        // Ends any suppression; the check is strictly greater-than, so a change in the same
        // millisecond is still held back but any later one is not.
        suppressUntil = currentTime()
    }

    private fun shouldBackup(): Boolean {
        // One factory reporting changes is enough.
        return currentTime() > suppressUntil &&
                providers.values.any {
                    it.hasChanges()
                }
    }

    override fun onDataChanged(key: String) {
        AppLogger.logDebug("#BackupVkDb onDataChanged key = $key")
        if (shouldBackup()) {
            notifier.notifyChanged(key)
        }
    }

    fun getSqliteFactory(
        dbName: String
    ): SQLiteDatabaseBackupFactory {
        // The unchecked cast throws when the name is absent or maps to a preferences factory;
        // valid names are playlist.db, Presetse.db and vk.db.
        return providers[dbName] as SQLiteDatabaseBackupFactory
    }

    fun getPreferencesFactory(
        prefName: String
    ): PreferencesBackupFactory {
        // Likewise, this throws unless the name is main_pref or VkPref.
        return providers[prefName] as PreferencesBackupFactory
    }

    fun needsBackup(): Boolean {
        // Stops at the first factory that reports needing a backup.
        return providers.values.any {
            it.needsBackup()
        }
    }

    fun restoreAll() {
        for (factory in providers.values)
            factory.restore()
    }

    companion object Companion {

        /**
         * Both this key and the default below are read once, on first use of the companion, from
         * the app's resources.
         */
        private val backupEnabledKey: String =
            ResourcesHelper.getString(R.string.pref_backup_is_enabled_key)

        private val backupEnabledDefault = App.instance.resources.getBoolean(R.bool.backup_is_enabled_default_value)

        fun getEnabledKey(): String = backupEnabledKey
        fun getPrefs(): SharedPreferences = App.pref

        fun create(context: Context): BackupComponentProvider {
            // disableAll sets every type to false, so all five factories built here get
            // useEmptyDb.
            return Builder(context)
                .disableAll()
                .build()
        }

        fun isEnabled() = getPrefs()
            .getBoolean(
                getEnabledKey(),
                backupEnabledDefault
            )

        fun enableAndNotify() {
            // Persists the flag with apply, which writes asynchronously; isEnabled reads it back
            // from the same preferences.
            getPrefs()
                .edit()
                .putBoolean(
                    getEnabledKey(),
                    true
                ).apply()
            BackupDialogUtils.markFirstTimeShown()
        }

    }
}
