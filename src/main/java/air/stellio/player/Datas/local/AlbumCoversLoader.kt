/*
 * Builds a lazy Observable that walks a cursor and collects up to amount distinct cover paths that
 * are not placeholders and whose files exist on disk. getCursor is only called when the callable
 * runs on subscription, and use closes the cursor even when the loop breaks early.
 */
package air.stellio.player.Datas.local

import air.stellio.player.Utils.CoverUtils
import air.stellio.player.Utils.isPlaceholder

import android.database.Cursor
import android.net.Uri

import io.reactivex.Observable

import java.io.File
import java.util.HashSet

fun loadAlbumCovers(amount: Int, getCursor: () -> Cursor): Observable<Set<String>> {
    // A zero amount returns an empty set at once, without calling getCursor.
    if (amount == 0) {
        return Observable.just(emptySet())
    }
    return Observable.fromCallable<Set<String>> {
        val result = HashSet<String>(amount)
        val cursor = getCursor()
        cursor.use {
            if (cursor.moveToFirst()) {
                do {
                    val path = CoverUtils.getCoverPath(
                        artist = cursor.getString(1),
                        albumCover = cursor.getString(2),
                        album = cursor.getString(0),
                        currentPath = cursor.getString(3),
                        listSize = 2
                    )
                    if (!path.isPlaceholder()) {
                        if (File(Uri.parse(path).path).exists()) {
                            result += path!!
                            // Stopping here keeps the set at most amount entries; with amount 3
                            // the scan ends on the third existing cover.
                            if (result.size >= amount) {
                                break
                            }
                        }
                    }
                } while (cursor.moveToNext())
            }
        }
        return@fromCallable result
    }
}
