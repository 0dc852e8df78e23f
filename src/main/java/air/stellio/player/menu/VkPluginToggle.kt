package air.stellio.player.menu

import air.stellio.player.App
import air.stellio.player.Datas.v.MessageBundleBuilder
import android.app.Activity
import org.greenrobot.eventbus.EventBus

fun Activity.toggleVkPlugin() {
    App.pref.edit().putBoolean("vk_hidden", !App.pref.getBoolean("vk_hidden", false)).apply()
    EventBus.getDefault().post(MessageBundleBuilder("air.stellio.player.action.vk_plugin_changed"))
}
