package air.stellio.player.Datas

import io.reactivex.Observable

/**
 * An item a context menu can show in its top panel: three lines of text and a cover.
 */
interface Searchable {
    /**
     * First line, and the text a search for this item uses.
     */
    val query: String?

    val subtitle: String?
        get() = null

    val secondaryText: String?
        get() = null

    /**
     * Emits the cover url.
     */
    val coverUrlObservable: Observable<String>?

    /**
     * The theme attribute of the cover placeholder.
     */
    val placeholderAttr: Int
}
