/*
 * Presents a database cursor as a read-only List whose rows are parsed on demand by parse. The
 * list can be reversed and can hold one extra placeholder item at its start, or at its end when
 * reversed. The cursor is opened once at construction and stays open until close. get and the
 * iterators all move that single cursor, so its position is shared between them.
 */
package air.stellio.player.Datas.local

import android.database.Cursor
import android.util.SparseArray

import java.io.Closeable

class CursorList<ITEM>(
    private val getCursor: () -> Cursor,
    val parse: (Cursor) -> ITEM,
    private val reversed: Boolean = false,
    val placeholder: ITEM? = null
) : List<ITEM>, Closeable {

    init {
        SparseArray<ITEM>()
    }

    var cursor = getCursor()
        private set

    override fun close() {
        cursor.close()
    }

    override fun contains(element: ITEM): Boolean {
        return any { it == element }
    }

    override fun containsAll(elements: Collection<ITEM>): Boolean {
        for (element in elements) {
            if (!contains(element)) {
                return false
            }
        }
        return true
    }

    override fun get(index: Int): ITEM {
        if (placeholder != null) {
            when {
                index == 0 && !reversed -> return placeholder
                index == size - 1 && reversed -> return placeholder
            }
        }

        // Example with a placeholder and count 3: get(1) maps to row 0. When reversed with size 4,
        // get(0) maps to row 2 and get(3) returns the placeholder.
        val position = if (placeholder != null && !reversed) index - 1 else index
        val index = if (reversed) cursor.count - (position + 1) else position
        cursor.moveToPosition(index)
        return parse(cursor)
    }

    override fun indexOf(element: ITEM): Int {
        return indexOfFirst { it == element }
    }

    override fun isEmpty(): Boolean = size == 0

    override fun iterator(): Iterator<ITEM> = this.listIterator()

    override fun lastIndexOf(element: ITEM): Int {
        return indexOfLast { it == element }
    }


    override fun listIterator(): ListIterator<ITEM> = listIterator(0)

    override fun listIterator(index: Int): ListIterator<ITEM> {
        var placeholderUsed = false
        if (index > 0 && !reversed) {
            placeholderUsed = placeholder != null
        }
        // The cursor starts one row before the first row to be read, so the first moveToNext, or
        // moveToPrevious when reversed, lands on it.
        cursor.moveToPosition(if (reversed) cursor.count - index else index - 1 - (if (placeholderUsed) 1 else 0))

        return object : ListIterator<ITEM> {
            override fun hasNext(): Boolean {
                return when {
                    // hasNext itself moves the cursor, so each hasNext call must be followed by
                    // exactly one next.
                    reversed -> cursor.moveToPrevious() || (placeholder != null && !placeholderUsed)
                    !placeholderUsed && placeholder != null -> true
                    else -> cursor.moveToNext()
                }
            }

            override fun hasPrevious(): Boolean = cursor.moveToPrevious() || placeholderUsed

            override fun next(): ITEM {
                return when {
                    // Going forward, the placeholder comes first. When reversed, it comes once the
                    // cursor has moved before the first row.
                    !placeholderUsed && placeholder != null && (!reversed || cursor.isBeforeFirst) -> {
                        placeholderUsed = true
                        placeholder
                    }
                    else -> parse(cursor)
                }
            }

            override fun nextIndex(): Int = cursor.position + (if (placeholderUsed) 1 else 0) + 1


            override fun previous(): ITEM = parse(cursor)

            override fun previousIndex(): Int = cursor.position + (if (placeholderUsed) 1 else 0) - 1

        }
    }

    override fun subList(fromIndex: Int, toIndex: Int): List<ITEM> {
        TODO("not implemented")
    }

    /**
     * Counts the cursor rows plus one when a placeholder is set.
     */
    override val size: Int
        get() = cursor.count + if (placeholder == null) 0 else 1
}
