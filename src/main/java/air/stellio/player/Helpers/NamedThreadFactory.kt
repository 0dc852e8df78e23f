/*
 * Creates daemon threads at maximum priority named pool-N-thread-M. N counts the factories created
 * in this process and M counts the threads made by this factory, and both start at 1.
 */
package air.stellio.player.Helpers

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * Factory for new threads creation
 */
class NamedThreadFactory : ThreadFactory {
    private val group: ThreadGroup
    private val threadNumber = AtomicInteger(1)
    private val namePrefix: String

    init {
        val s = System.getSecurityManager()
        // Uses the security manager's thread group when one is installed, and otherwise the
        // calling thread's group.
        group = if (s != null) s.threadGroup else Thread.currentThread().threadGroup
        namePrefix = "pool-" + POOL_COUNTER.getAndIncrement() + "-thread-"
    }

    override fun newThread(r: Runnable): Thread {
        val t = Thread(
            group, r,
            namePrefix + threadNumber.getAndIncrement(),
            0
        )
        // Daemon threads do not keep the JVM running at exit.
        if (!t.isDaemon)
            t.isDaemon = true
        if (t.priority != Thread.MAX_PRIORITY)
            t.priority = Thread.MAX_PRIORITY
        return t
    }

    companion object {
        private val POOL_COUNTER = AtomicInteger(1)
    }

}
