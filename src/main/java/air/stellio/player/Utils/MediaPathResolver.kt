/*
 * Resolves a content URI to a column value, typically the _data path, from the external MediaStore
 * tables. URIs with a media authority are queried directly. Other content URIs first try the id
 * taken from their document id. If that fails, the provider's own row is read and the MediaStore
 * row whose shared columns match it best is used. Only SecurityException is caught, and every call
 * logs its inputs and result.
 */
package air.stellio.player.Utils

import air.stellio.player.Helpers.AppLogger
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore

object MediaPathResolver {
    /**
     * Takes the second colon-separated segment of the document id, so "audio:42" gives "42". An id
     * without a colon is returned whole. Below API 19, or on any failure, the result is null.
     */
    private fun getIdPartFromDocumentId(documentProviderUri: Uri): String? {
        var id: String? = null
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                val fullDocId = DocumentsContract.getDocumentId(documentProviderUri)
                val split =
                        fullDocId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                id = if (split.size > 1) split[1] else fullDocId
            } catch (e: Exception) {
            }

        }
        return id
    }

    fun getAudioDataPath(
            contentResolver: ContentResolver,
            uri: Uri
    ): String? {
        return getValueByContentUri(contentResolver, uri,
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data", "_id")
    }

    fun getImageDataPath(
            contentResolver: ContentResolver,
            uri: Uri
    ): String? {
        return getValueByContentUri(contentResolver, uri,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data", "_id")
    }

    private fun getStringColumn(cursor: Cursor, columnName: String): String? {
        return cursor.getString(cursor.getColumnIndex(columnName))
    }

    /**
     * URIs whose scheme is not content return null without any query. Exceptions other than
     * SecurityException reach the caller.
     */
    fun getValueByContentUri(
            contentResolver: ContentResolver,
            providerUri: Uri,
            mediaUri: Uri,
            columnName: String,
            columnIdName: String
    ): String? {
        var result: String? = null
        try {
            if (ContentResolver.SCHEME_CONTENT == providerUri.scheme) {
                when (providerUri.authority) {
                    "media", "0@media" -> {
                        result = queryColumnWhere(
                                contentResolver,
                                providerUri,
                                columnName = columnName
                        )
                    }
                    else -> {
                        // The selection compares the id column with the id, for example "_id=?"
                        // with ["42"].
                        var id = getIdPartFromDocumentId(
                                providerUri
                        )
                        if (id != null) {
                            result = queryColumnWhere(
                                    contentResolver,
                                    mediaUri,
                                    columnName = columnName,
                                    selection = "$columnIdName=?",
                                    selectionArgs = arrayOf(id)
                            )
                        }
                        // This runs when there was no id, or when the id query found no row or
                        // only a null value.
                        if (result == null) {
                            result = queryColumnFromRow(
                                    contentResolver,
                                    providerUri,
                                    mediaUri,
                                    columnName
                            )
                        }
                    }
                }
            }
        } catch (e: SecurityException) {
            AppLogger.logException(
                    "Error during get value $columnName from $providerUri",
                    e
            )
        }
        // This is logged on every call, failures included, together with the resulting value.
        AppLogger.logError(
                "#MediaProvider getValueByContentUri: providerUri=$providerUri, " +
                        "columnName=$columnName, mediaUri=$mediaUri, result=$result"
        )
        return result
    }

    /**
     * Copies every non-null column of the provider's first row into a map that keeps column order.
     * The map then serves as the pattern for matching MediaStore rows. A missing row or an
     * all-null row gives null.
     */
    private fun queryColumnFromRow(
            resolver: ContentResolver,
            providedUri: Uri,
            mediaUri: Uri,
            columnName: String
    ): String? {

        resolver.query(providedUri, null, null, null, null)?.use {
            if (it.moveToFirst()) {
                val map = LinkedHashMap<String, String>()
                for (key in it.columnNames) {
                    val value = it.getString(it.getColumnIndex(key))
                    if (value != null) {
                        map[key] = value
                    }
                }

                if (!map.isEmpty()) {
                    return queryColumnWhere(resolver, mediaUri, map, columnName)
                }
            }
        }

        return null
    }

    /**
     * Without a map, or with an empty one, the column comes from the first row. With a map, every
     * row is scanned, and a row that equals the map on all columns the cursor has is returned at
     * once. Failing that, the row with the most matches before its first mismatch wins, and on a
     * tie the earlier row is kept. If no row matches at all, the result is null.
     */
    private fun queryColumnWhere(
            resolver: ContentResolver,
            uri: Uri,
            map: Map<String, String>? = null,
            columnName: String,
            selection: String? = null,
            selectionArgs: Array<String>? = null
    ): String? {
        resolver.query(uri, null, selection, selectionArgs, null)?.use {
            if (it.moveToFirst()) {
                if (map != null && !map.isEmpty()) {
                    var bestMatch = 0
                    var bestIndex = -1
                    do {
                        // Stays null when none of the map's columns exist in this cursor, so such
                        // a row never counts as a full match.
                        var found: Boolean? = null
                        var matchCount = 0
                        for ((column, expectedValue) in map) {
                            val index = it.getColumnIndex(column)
                            if (index == -1) {
                                continue
                            }

                            // Counting stops at the first differing column. For example, the map
                            // {a=1, b=2, c=3} against a row a=1, b=9, c=3 scores 1.
                            found = expectedValue == it.getString(index)
                            if (!found) {
                                break
                            }

                            ++matchCount
                        }

                        if (true == found) {
                            return getStringColumn(it, columnName)
                        }

                        // In a do-while loop, continue still evaluates moveToNext, so the scan
                        // goes on. Only a strictly higher count replaces the best row.
                        if (bestMatch >= matchCount) {
                            continue
                        }

                        bestIndex = it.position
                        bestMatch = matchCount
                    } while (it.moveToNext())
                    // bestMatch stays 0 unless some row matched at least one column, so bestIndex
                    // points to a real row whenever this branch runs.
                    if (bestMatch != 0) {
                        it.moveToPosition(bestIndex)
                        return getStringColumn(it, columnName)
                    }
                } else {
                    return getStringColumn(it, columnName)
                }
            }
        }

        return null
    }
}
