/*
 * Returns the audio list PlayingService holds at call time, for deferred reading in observables.
 */
package air.stellio.player.vk.fragments

import air.stellio.player.Datas.main.AbsAudios
import air.stellio.player.Services.PlayingService
import java.util.concurrent.Callable

internal object CurrentAudiosCallable : Callable<AbsAudios<*>> {

    override fun call() = PlayingService.audios
}
