package air.stellio.player.Datas.main

import air.stellio.player.Helpers.BassPlayer

/**
 * By default the data is local with no codec, and handleError never resolves an error.
 */
open class UrlData<T : AbsAudio>(val url: String, val audio: T) {
	open val codec: String? get() = null
	open val isRemote: Boolean
		get() = false
	open fun handleError(exception: BassPlayer.BassException): Boolean {
		// попробовать разрешить ошибку, вернуть признак, что кажется разрешили и надо прочитать заново
		return false
	}
}
