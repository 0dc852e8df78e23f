/*
 * Abstracts which end a cursor starts from and which way it steps.
 */
package air.stellio.player.Services

import android.database.Cursor

interface CursorNavigator {
    fun moveToStart(cursor: Cursor): Boolean
    fun advance(cursor: Cursor): Boolean
}
