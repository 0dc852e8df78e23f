/*
 * Picks the cursor traversal direction: shuffle mode walks first to last with moveToNext,
 * otherwise last to first with moveToPrevious. Each method returns the cursor's own flag, which is
 * false for an empty cursor or when the walk runs past the end.
 */
package air.stellio.player.Services

import android.database.Cursor

object CursorNavigators {
    fun create(shuffleMode: Boolean): CursorNavigator {
        return if (shuffleMode)
            object : CursorNavigator {
                override fun moveToStart(cursor: Cursor): Boolean = cursor.moveToFirst()
                override fun advance(cursor: Cursor): Boolean = cursor.moveToNext()
            }
        else
            object : CursorNavigator {
                override fun moveToStart(cursor: Cursor): Boolean = cursor.moveToLast()
                override fun advance(cursor: Cursor): Boolean = cursor.moveToPrevious()
            }
    }
}
