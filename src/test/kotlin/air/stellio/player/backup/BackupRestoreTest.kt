/*
 * Checks the backup side of the program at three levels. The first is the preference storages and
 * the key filter of a component group. The second is a full cycle where changes are written to
 * backup files and then imported. The third is the sync strategies that merge a backed-up database
 * into the live one. The full cycle replaces RxJava's schedulers, so the delayed backup runs only
 * when the test moves its clock; restore attaches a copy, lets a strategy merge it and detaches
 * it.
 */
package air.stellio.player.backup

import air.stellio.player.Activities.EqualizerActivity
import air.stellio.player.App
import air.stellio.player.Fragments.equalizer.EqualizerHostFragment
import air.stellio.player.Helpers.OthersDB
import air.stellio.player.Helpers.component
import air.stellio.player.Helpers.playlistDB
import air.stellio.player.R
import air.stellio.player.backup.utils.BackupFilesCore
import air.stellio.player.backup.helper.database.sync.UpgradeOpenHelper
import air.stellio.player.backup.helper.database.sync.strategy.CoverSyncStrategy
import air.stellio.player.backup.helper.database.sync.strategy.PlaylistSyncStrategy
import air.stellio.player.backup.helper.database.sync.strategy.SettingsSyncStrategy
import air.stellio.player.backup.helper.database.sync.strategy.SyncStrategy
import air.stellio.player.backup.prefs.component.block.ComponentGroup
import air.stellio.player.backup.prefs.component.block.CoverBlock
import air.stellio.player.backup.prefs.component.block.EmptyBlock
import air.stellio.player.backup.prefs.component.block.EqualizerBlock
import air.stellio.player.backup.prefs.component.block.LicenseBlock
import air.stellio.player.backup.prefs.component.block.VkBlock
import air.stellio.player.backup.storage.SharedPrefsStorage
import air.stellio.player.backup.storage.VkPrefsStorage
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.util.concurrent.TimeUnit

/** Backing up preferences and others.db when they change, then restoring only what the user chose. */
@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun preferencesRoundTripKeepingTypesAndTheChosenKeys() {
        val source = context.getSharedPreferences("backup_src", 0)
        source.edit().putBoolean("equal_on", true).putInt("sort", 3).putLong("time", 5L).putFloat("speed", 1.5f)
                .putString("vk_token", "t").putStringSet("dirs", setOf("/a", "/b")).commit()
        val target = context.getSharedPreferences("backup_dst", 0)
        // Reading one storage and writing the result into another must keep each value's type, so
        // the int 3, the long 5, the float and the string set all compare equal.
        SharedPrefsStorage(target).write(SharedPrefsStorage(source).read())
        assertEquals(source.all, target.all)

        // Only the encrypted strings of the secure file are copied.
        val vk = context.getSharedPreferences("vk_dst", 0)
        // The int entry is dropped and only the string entry is kept.
        VkPrefsStorage(vk).write(mapOf("k" to "enc", "n" to 1))
        assertEquals(mapOf("k" to "enc"), VkPrefsStorage(vk).read())

        // The settings group as the backup screen builds it: settings on, equalizer and licence off.
        val group = ComponentGroup(true, listOf(EqualizerBlock(false), CoverBlock(true), VkBlock(true),
                LicenseBlock(false), EmptyBlock()))
        // The group's first argument is its own switch. Keys that no block claims, such as sort,
        // follow it, while claimed keys follow their block.
        assertFalse(group.includes("equal_band3"))
        assertFalse(group.includes("powereffects"))
        assertFalse(group.includes("license_state"))
        assertTrue(group.includes("vk_token"))
        assertTrue(group.includes("sort"))
        // With the group off, an unclaimed key is left out.
        assertFalse(ComponentGroup(false, listOf(EmptyBlock())).includes("sort"))
    }

    @Test
    // a sandbox of its own: the app's one-per-process databases are this test's files
    @Config(instrumentedPackages = ["air.stellio.player.backup.local"])
    fun changesAreBackedUpAndImportBringsThemBack() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
        val clock = TestScheduler()
        // Computation work waits on this clock and io work runs at once on the calling thread, so
        // the backup fires only when the clock is advanced.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val host = Robolectric.buildActivity(EqualizerActivity::class.java).setup().get()
                .supportFragmentManager.findFragmentById(R.id.content) as EqualizerHostFragment
        // The backup provider is set before the changes below, so those changes are seen and
        // backed up.
        App.setBackupProvider(BackupComponentProvider.Builder(context).build())
        App.pref.edit().putInt("sort", 3).commit()
        host.createPlaylist("Kept")
        val id = playlistDB.createPlaylist("Road")
        // 20 seconds of test time let the pending backup run and write the three files.
        clock.advanceTimeBy(20, TimeUnit.SECONDS)
        for (name in listOf("main_pref.json", "others.db", "playlist.db")) assertTrue(name, BackupFilesCore.getBackupFile(name).exists())

        // These changes come after the backup, so the import must undo all three.
        App.pref.edit().putInt("sort", 0).commit()
        component.deletePreset("Kept")
        playlistDB.deletePlaylist(id)
        // Import restores the preferences, presets and playlists from the backup files written
        // above.
        Robolectric.buildActivity(BackupActivity::class.java).setup().get().onImportClicked(host.requireView())
        assertEquals(3, App.pref.getInt("sort", 0))
        assertTrue(component.presetExists("Kept"))
        assertTrue(playlistDB.playlistExists("Road"))
        // Puts RxJava's default schedulers back for later tests.
        RxJavaPlugins.reset()
    }

    private fun restore(live: SQLiteDatabase, copy: String, strategy: SyncStrategy) {
        // The copy is attached under the alias tempDb, which the strategy reads. Detaching it
        // afterwards lets the next restore attach again under the same name.
        live.execSQL("ATTACH DATABASE '${context.getDatabasePath(copy)}' AS tempDb")
        strategy.sync(live)
        live.execSQL("DETACH tempDb")
    }

    /**
     * Returns the first column of the first row, for COUNT queries, which always return one row.
     */
    private fun count(db: SQLiteDatabase, sql: String) = db.rawQuery(sql, null).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun restoreMergesOnlyTheChosenTablesOfOthersDb() {
        val live = OthersDB(context).writableDatabase
        live.execSQL("INSERT INTO covers(identifier, path) VALUES ('song', '/old.jpg')")
        live.execSQL("INSERT INTO presets(name, band0) VALUES ('Rock', 1)")

        // The backed-up copy is brought to the app's schema by the app's own upgrade.
        val helper = UpgradeOpenHelper(context, "others_copy.db", OthersDB.DATABASE_VERSION, OthersDB(context)::onUpgrade)
        // The helper opened the copy through the app's own onUpgrade, so it has the current schema
        // with the url column this insert uses.
        helper.writableDatabase.apply {
            execSQL("INSERT INTO covers(identifier, path, url) VALUES ('song', '/new.jpg', 'u'), ('other', '/o.jpg', 'v')")
            execSQL("INSERT INTO presets(name, band0) VALUES ('Pop', 2)")
            execSQL("CREATE TABLE skins(name TEXT PRIMARY KEY, color INTEGER)")
            execSQL("INSERT INTO skins VALUES ('dark', 1)")
        }
        helper.close()

        // Covers merge by identifier: song now points to /new.jpg and other is added, giving 2
        // rows. Presets keep only Rock, since the covers choice does not touch them.
        restore(live, "others_copy.db", CoverSyncStrategy())
        assertEquals(2, count(live, "SELECT COUNT(*) FROM covers"))
        assertEquals(1, count(live, "SELECT COUNT(*) FROM covers WHERE identifier = 'song' AND path = '/new.jpg'"))
        assertEquals(1, count(live, "SELECT COUNT(*) FROM presets"))

        // Settings take the tables no other choice covers, creating those the live database lacks.
        restore(live, "others_copy.db", SettingsSyncStrategy())
        // skins was missing from the live database and is created together with its row.
        assertEquals(1, count(live, "SELECT COUNT(*) FROM skins WHERE color = 1"))
        // Presets are still 1, so Pop was not taken by the settings choice.
        assertEquals(1, count(live, "SELECT COUNT(*) FROM presets"))

        // Playlists take the list and each playlistN table, nothing else.
        val copy = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("playlist_copy.db"), null)
        // playlist_x does not fit playlist followed by digits, so it is the control case.
        for (table in listOf("playlists", "playlist12", "playlist_x")) copy.execSQL("CREATE TABLE $table(_id INTEGER PRIMARY KEY)")
        copy.close()
        restore(live, "playlist_copy.db", PlaylistSyncStrategy())
        // playlists and playlist12 are now in the live database, and playlist_x is not.
        assertEquals(2, count(live, "SELECT COUNT(*) FROM sqlite_master WHERE name IN ('playlists', 'playlist12')"))
        assertEquals(0, count(live, "SELECT COUNT(*) FROM sqlite_master WHERE name = 'playlist_x'"))
    }
}
