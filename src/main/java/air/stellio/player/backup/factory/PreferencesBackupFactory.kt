package air.stellio.player.backup.factory

import air.stellio.player.Utils.BackupUtils
import air.stellio.player.backup.db.BackupDatabase
import air.stellio.player.backup.db.EmptyBackupDatabase
import air.stellio.player.backup.observer.ChangeListener
import air.stellio.player.backup.prefs.component.block.ComponentGroup
import air.stellio.player.backup.storage.SharedPrefsStorage
import air.stellio.player.backup.utils.BackupFilesCore
import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Backs up the entries of the preferences file name that the component keeps, as JSON in
 * "<name>.json" of the backup folder. With a listener, each change of a kept entry is reported.
 */
class PreferencesBackupFactory(
    context: Context,
    private val name: String,
    private val component: ComponentGroup,
    private val listener: ChangeListener? = null,
    private val storage: SharedPrefsStorage
) : BackupFactory<BackupDatabase, SharedPrefsStorage>(storage) {

    private val prefsFile = File(File(context.applicationInfo.dataDir, "shared_prefs"), "$name.xml")

    private val backupFile: File
        get() = BackupFilesCore.getBackupFile("$name.json")

    private val emptyDb = EmptyBackupDatabase()

    /** A kept entry changed since the last backup: apply() writes the file only later. */
    private var changed = false

    // SharedPreferences keeps its listeners weakly, so this field keeps it alive.
    private val changeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && component.includes(key)) {
            changed = true
            listener?.onDataChanged(name)
        }
    }

    init {
        if (listener != null) storage.prefs.registerOnSharedPreferenceChangeListener(changeListener)
    }

    private val prefsBackup = object : BackupDatabase {
        override fun backup() {
            changed = false
            val json = JSONObject()
            for ((key, value) in storage.read()) {
                if (component.includes(key)) json.put(key, encode(value))
            }
            backupFile.writeText(json.toString())
        }

        override fun restore() {
            if (!backupFile.exists()) return
            val json = JSONObject(backupFile.readText())
            val values = HashMap<String, Any?>()
            for (key in json.keys()) {
                if (component.includes(key)) values[key] = decode(json.getJSONObject(key))
            }
            storage.write(values)
        }

        override fun hasChanges(): Boolean = changed || prefsFile.lastModified() > backupFile.lastModified()

        override fun needsBackup(): Boolean = !backupFile.exists()
    }

    override fun isAvailable() = BackupUtils.isBackupEnabled()

    override fun getActiveDb(): BackupDatabase = if (isReady()) prefsBackup else emptyDb

    private fun encode(value: Any?): JSONObject = JSONObject().apply {
        when (value) {
            is Boolean -> put("type", "boolean").put("value", value)
            is Int -> put("type", "int").put("value", value)
            is Long -> put("type", "long").put("value", value)
            is Float -> put("type", "float").put("value", value.toDouble())
            is Set<*> -> put("type", "set").put("value", JSONArray(value.toList()))
            else -> put("type", "string").put("value", value.toString())
        }
    }

    private fun decode(json: JSONObject): Any? = when (json.getString("type")) {
        "boolean" -> json.getBoolean("value")
        "int" -> json.getInt("value")
        "long" -> json.getLong("value")
        "float" -> json.getDouble("value").toFloat()
        "set" -> json.getJSONArray("value").let { array -> (0 until array.length()).map { array.getString(it) }.toSet() }
        else -> json.getString("value")
    }
}
