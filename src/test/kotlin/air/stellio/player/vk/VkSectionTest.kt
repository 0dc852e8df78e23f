/*
 * Exercises the VK row of the store screen and a VK sign-in result under Robolectric. The first
 * test presses the row's button twice, checking the "vk_hidden" preference and whether
 * PluginManager still finds the VK plugin after each press. The second test hands a token to
 * onActivityResultVk and waits for the progress dialog it opens to close.
 */
package air.stellio.player.vk

import air.stellio.player.host.LocalServerTest
import air.stellio.player.Activities.StoreActivity
import air.stellio.player.App
import air.stellio.player.R
import air.stellio.player.menu.PluginManager
import air.stellio.player.store.StoreJobsTest.Companion.row
import air.stellio.player.store.StoreJobsTest.Companion.waitFor
import air.stellio.player.vk.data.VkAccount
import air.stellio.player.vk.plugin.VkPlugin
import air.stellio.player.vk.plugin.onActivityResultVk
import air.stellio.player.vk.sdk.VKSdk
import android.app.Activity
import android.content.Intent
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Hiding and showing the VK section from its row in the store. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["air.stellio.player.server"])
class VkSectionTest : LocalServerTest() {
    @Test
    fun storeRowHidesAndRestoresTheVkSection() {
        val activity = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        // The VK row is at position 3; the button is looked up again on each call so that a
        // rebound row is read.
        fun button() = row(list, 3).findViewById<TextView>(R.id.textInstall)
        assertEquals(activity.getString(R.string.delete), button().text.toString())
        assertNotNull(PluginManager().findPlugin(VkPlugin.pluginPackage))

        button().performClick()
        // The label leaving the delete text marks the section as hidden.
        waitFor { button().text.toString() != activity.getString(R.string.delete) }
        assertEquals(true, App.pref.getBoolean("vk_hidden", false))
        assertNull(PluginManager().findPlugin(VkPlugin.pluginPackage))

        button().performClick()
        waitFor { button().text.toString() == activity.getString(R.string.delete) }
        assertNotNull(PluginManager().findPlugin(VkPlugin.pluginPackage))
    }

    @Test
    fun vkSignInWithoutTheSitesPageScriptLeavesTheAccountSignedOut() {
        val activity = Robolectric.buildActivity(StoreActivity::class.java).setup().get()
        // The call returns true when it handles this request code with a result and a token.
        assertEquals(true, activity.onActivityResultVk(VKSdk.VK_SDK_REQUEST_CODE, Activity.RESULT_OK,
                Intent().putExtra(VKSdk.EXTRA_TOKEN, "token")))
        val progress = ShadowDialog.getLatestDialog()
        assertEquals(true, progress.isShowing)
        // The stand-in server has no page script, so the profile never loads.
        waitFor { !progress.isShowing }
        // A user id of 0 means no profile was stored.
        assertEquals(0L, VkAccount.getInstance().userId)
    }
}
