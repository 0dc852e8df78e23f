/*
 * Checks the helpers that store lists: joining and parsing comma-separated ids, hex and chunk
 * conversions, saving list states into a Parcel, and saving string lists in shared preferences.
 */
package air.stellio.player

import air.stellio.player.Datas.states.LocalState
import air.stellio.player.Datas.states.getArrayList
import air.stellio.player.Datas.states.putIterable
import air.stellio.player.Utils.StringUtils
import air.stellio.player.vk.plugin.VkState
import android.os.Parcel
import android.os.Parcelable
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The id lists and string lists that playlists, queues and settings are stored as. */
@RunWith(RobolectricTestRunner::class)
class StoredListsTest {

    @Test
    fun idListsJoinAndParse() {
        // Duplicates are kept in order, while an empty list gives null, not an empty string.
        assertEquals("1,1,3", StringUtils.join(listOf(1, 1, 3)))
        assertNull(StringUtils.join(emptyList<Int>()))
        // A trailing comma adds no element, and null parses to an empty list.
        assertEquals(arrayListOf(1, 2), StringUtils.parseIntList("1,2,"))
        assertEquals(arrayListOf<Int>(), StringUtils.parseIntList(null))
        // Each byte becomes two upper-case hex digits: 0 gives 00 and 10 gives 0A.
        assertEquals("000A", StringUtils.toHex(byteArrayOf(0, 10)))
        // The last chunk holds what is left, here one character.
        assertEquals(listOf("ab", "cd", "e"), StringUtils.chunk("abcde", 2).toList())
        assertEquals(7, StringUtils.parseIntOrDefault("x", 7))
    }

    @Test
    fun listStatesWithNoEarlierScreenLeaveWhatFollowsThemInASavedParcel() {
        // The int 42 written after each state must be the next value read back, which holds only
        // if reading the state consumes exactly what writing it produced.
        for (state in listOf<Parcelable>(LocalState(0), VkState(6))) {
            val parcel = Parcel.obtain()
            parcel.writeParcelable(state, 0)
            parcel.writeInt(42)
            parcel.setDataPosition(0)
            // The state's own class loader lets the Parcel find its CREATOR.
            parcel.readParcelable<Parcelable>(state.javaClass.classLoader)
            assertEquals(42, parcel.readInt())
            parcel.recycle()
        }
    }

    @Test
    fun preferenceListsKeepNullsAndFallBackWhenBlank() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("t", 0)
        // The null in the middle must come back as null in the same position.
        prefs.edit().putIterable("k", listOf("a", null, "b")).commit()
        assertEquals(arrayListOf("a", null, "b"), prefs.getArrayList<String?>("k", null) { it })
        // A blank stored string makes getArrayList return the given fallback.
        prefs.edit().putString("k", " ").commit()
        val fallback = arrayListOf<String?>("x")
        assertEquals(fallback, prefs.getArrayList("k", fallback) { it })
    }
}
