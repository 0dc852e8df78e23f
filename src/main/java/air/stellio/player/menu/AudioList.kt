/*
 * Keeps a mutable list of audio items behind the AbsAudios interface and edits it in place. Bulk
 * inserts always call notifyChanged, and single edits call it only when asked. Moving an item in
 * the list that is playing also updates PlayingService.currentPosition. Equality compares the
 * exact class and the items in order, and the common getters report a value that every item
 * shares.
 */
package air.stellio.player.menu

import air.stellio.player.Datas.main.AbsAudio
import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Datas.states.AbsState
import air.stellio.player.Helpers.AppLogger
import air.stellio.player.Services.PlayingService
import air.stellio.player.Utils.MediaUtils

abstract class AudioList<ITEM : AbsAudio>(
  state: AbsState<*>,
  list: MutableList<ITEM>
): AbsAudios<ITEM>(state), Cloneable {

  override var items: MutableList<ITEM> = list

  override fun size(): Int = items.size

  fun toArrayList(): ArrayList<ITEM> =
      items.toArrayList()

  val list: List<ITEM>
    get() = items

  @Suppress("UNCHECKED_CAST")
  override fun addAll(audios: List<*>) {
    items.addAll(audios as List<ITEM>)
    notifyChanged()
  }

  /**
   * The clone gets its own copy of the items, so later edits to one list's items don't reach the
   * other.
   */
  public override fun clone() = (super<AbsAudios>.clone() as AudioList<ITEM>).also {
    it.items = it.items.toMutableList()
  }

  @Suppress("UNCHECKED_CAST")
  override fun insertAll(index: Int, audios: List<*>) {
    items.addAll(index, audios as List<ITEM>)
    notifyChanged()
  }

  /**
   * Overwrites the element at index rather than shifting the others, so index must already be in
   * range.
   */
  override fun insertItem(index: Int, audio: ITEM, messageNeeded: Boolean) {
    items[index] = audio
    if (messageNeeded) notifyChanged()
  }

  override fun moveItem(from: Int, to: Int, messageNeeded: Boolean) {
    // Checked before the move because equals compares items in order: a separate copy of the
    // playing list stops matching once it is reordered.
    val needEvent = this == PlayingService.audios
    val item = get(from)
    items.removeAt(from)
    items.add(to, item)
    if (needEvent) PlayingService.currentPosition = adjustIndexAfterMove(from, to)
    if (messageNeeded) notifyChanged()
  }

  /**
   * Removes from this list every item found in filtered; filtered must be an AudioList or the cast
   * throws.
   */
  override fun replaceItems(filtered: AbsAudios<ITEM>) {
    items.removeAll((filtered as AudioList<*>).items)
  }

  override fun get(pos: Int) = items[pos]

  override fun getItem(index: Int) = items[index]

  override fun indexOf(audio: AbsAudio?) = items.indexOf(audio)

  override protected fun removeItem(index: Int) {
    items.removeAt(index)
  }

  /** The value all items share, or null when they differ or the list is empty. */
  private fun <T> commonOf(selector: (ITEM) -> T): T? {
    // Example: albums A, A give A, and A, B give null. A selector result of null can't be told
    // apart from having no common value.
    val first = items.firstOrNull() ?: return null
    val value = selector(first)
    return if (items.all { selector(it) == value }) value else null
  }

  val commonPath: String?
    get() = commonOf { it.composer }

  val commonTitle: String?
    get() = commonOf { it.album }

  val commonNumber: Int?
    get() = commonOf { it.bitrate }

  override fun hashCode() = items.hashCode()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || javaClass != other.javaClass) return false
    val otherList =
      other as AudioList<*>

    val size = size()
    if (size != otherList.size()) {
      AppLogger.logDebug("equalsCollections false size is different $size, ${otherList.size()}")
      return false
    }

    for (index in 0 until size) {
      if (get(index) != otherList.get(index)) {
        AppLogger.logDebug("equalsCollections false this = $this, second = $otherList")
        return false
      }
    }
    return true
  }

  val totalDuration: Int
    get() = items.sumBy { it.length }
}
