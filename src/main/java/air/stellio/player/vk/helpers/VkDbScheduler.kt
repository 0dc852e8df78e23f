package air.stellio.player.vk.helpers

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

/**
 * One background thread for the VK database and cache work, so those writes run in order.
 */
object VkDbScheduler {
    private val scheduler: Scheduler by lazy {
        Schedulers.from(Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "vk-db").apply { isDaemon = true } })
    }

    fun get(): Scheduler = scheduler
}
