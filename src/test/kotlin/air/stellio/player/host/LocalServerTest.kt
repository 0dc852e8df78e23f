package air.stellio.player.host

import air.stellio.player.server.LocalServers
import org.junit.BeforeClass

/** Base of the tests that talk to the stand-in server: it is started once, before the class's tests. */
abstract class LocalServerTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            LocalServers.start()
        }
    }
}
