package air.stellio.player.host

import android.content.Context
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The host's part for Fresco's native loader: Robolectric's application has no native library
 * folder, so SoLoader is put in its test mode, where libraries load from the JVM's library path.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, flags: Int) {
            SoLoader.setInTestMode()
        }
    }
}
