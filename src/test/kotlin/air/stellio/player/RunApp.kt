package air.stellio.player

import android.app.Activity
import android.app.Notification
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Runs the program for a person, outside `mvn test`, doing the host's part: Robolectric starts the
 * Application, the driver launches the launcher activity, creates the services the program starts,
 * follows the activities it opens, carries out the steps it is given, prints the visible view tree
 * with its texts (every window: dialogs, popups, the action mode bar; then placed widgets) and saves a screenshot.
 * Intents to other apps are printed, not followed; a finished activity hands its result back; toasts are printed.
 *
 * -Dmusic=DIR copies the files of DIR into the device's Music folder before the start.
 * -Dgrant=NAME,NAME grants those permissions (android.permission.NAME) before the start.
 * -Dsteps="step;step;..." with steps:
 *   tap:ID | tap:=Text | touch:X,Y | touch:ID=FRACTION (of its width) | longtap:ID | pull:ID (drag down) | item:ID=POSITION (a list row) | longitem:ID=POSITION
 *   type:ID=text | back | menu:ID | wait:MS | dump | shot:FILE | music:DIR (copy more music onto the device) | notif (print notifications) | notif:N | notif:content
 *   activity:ACTION[:Class][@URI] (a link) | service:ACTION[:Class] | broadcast:ACTION[:Class][|key=value,...] (extras) | widget:Class
 * ID is a resource id name of the program; Class is relative to the program's package.
 * Not matched by Surefire's includes, so `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppDriver {
    private val app get() = RuntimeEnvironment.getApplication()
    private val controllers = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, Service>()
    private val activity get() = controllers.last().get()
    private val widgets = ArrayList<View>()
    private var toast: android.widget.Toast? = null

    @Test
    fun run() {
        // the host's part: the device's storage is mounted, an installed app has a native library folder
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        app.applicationInfo.nativeLibraryDir = File(app.dataDir, "lib").apply { mkdirs() }.path
        System.getProperty("music")?.takeIf { it.isNotEmpty() }?.let { dir ->
            val target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
            File(dir).copyRecursively(target, overwrite = true)
            println("Music copied to $target")
            // the system's media scanner indexes them in the media store
            val info = android.content.pm.ProviderInfo().apply { authority = MediaStore.AUTHORITY }
            org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY,
                    air.stellio.player.host.HostMediaStore(target).apply { attachInfo(app, info) })
        }
        // the system starts the app's content providers with its process
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<android.content.ContentProvider>).create(it)
        }
        // permissions the person granted in the system settings before the start
        System.getProperty("grant").orEmpty().split(',').filter { it.isNotBlank() }
                .forEach { shadowOf(app).grantPermissions("android.permission.${it.trim()}") }
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        launch(launcher)
        println("Android SDK ${Build.VERSION.SDK_INT}, launched ${activity.javaClass.name} in ${app.javaClass.name}")
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            println("> $step")
            runStep(step)
            pump()
            org.robolectric.shadows.ShadowToast.getLatestToast()?.takeIf { it !== toast }?.let {
                toast = it
                println("Toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
            }
        }
        dumpAll()
        screenshot(System.getProperty("screenshot", "target/screenshot.png"))
    }

    private fun runStep(step: String) {
        val name = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (name) {
            "tap" -> find(arg).let { v -> // a row of a list (a dialog's, a popup's) is tapped through its list
                (v.parent as? android.widget.AdapterView<*>)?.takeIf { !v.isClickable }?.let {
                    it.performItemClick(v, it.getPositionForView(v), it.getItemIdAtPosition(it.getPositionForView(v)))
                } ?: v.performClick()
            }
            "longtap" -> find(arg).performLongClick()
            "touch" -> if ('=' in arg) find(arg.substringBefore('=')).let { v -> // at that part of the view's width (a slider)
                for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP))
                    v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, v.width * arg.substringAfter('=').toFloat(), v.height / 2f, 0))
            } else arg.split(',').map { it.trim().toFloat() }.let { (x, y) ->
                for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP))
                    activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0))
            }
            "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "pull" -> pullDown(find(arg))
            "item", "longitem" -> (find(arg.substringBefore('=')) as android.widget.AdapterView<*>).let { list ->
                val position = arg.substringAfter('=').toInt()
                val row = list.getChildAt(position - list.firstVisiblePosition)
                if (name == "item") list.performItemClick(row, position, list.getItemIdAtPosition(position))
                else list.onItemLongClickListener?.onItemLongClick(list, row, position, list.getItemIdAtPosition(position))
            }
            "back" -> activity.onBackPressed()
            "menu" -> shadowOf(activity).clickMenuItem(id(arg))
            "wait" -> repeat(10) {
                Thread.sleep(arg.toLong() / 10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(arg.toLong() / 10))
            }
            "dump" -> dumpAll()
            "notif" -> shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.let { all ->
                if (arg.isEmpty()) all.forEach { n ->
                    val texts = listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT).map { n.extras.getCharSequence(it) }
                    println("Notification $texts, actions ${n.actions.orEmpty().mapIndexed { i, a -> "$i:${a.title}" }}")
                } else all.last().let { if (arg == "content") it.contentIntent else it.actions[arg.toInt()].actionIntent }.send()
            }
            "shot" -> screenshot(arg)
            "music" -> File(arg).copyRecursively(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), overwrite = true)
            "activity" -> app.startActivity(intent(arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "service" -> app.startService(intent(arg))
            "broadcast" -> app.sendBroadcast(intent(arg))
            "widget" -> {
                val provider = ComponentName(app, className(arg))
                val manager = AppWidgetManager.getInstance(app)
                // the launcher inflates the provider's initialLayout, named in its widget info (meta-data)
                val info = app.resources.getXml(app.packageManager.getReceiverInfo(provider, PackageManager.GET_META_DATA).metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
                while (info.next() != org.xmlpull.v1.XmlPullParser.START_TAG) continue
                val layout = info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0)
                val ids = shadowOf(manager).createWidgets(Class.forName(className(arg)) as Class<out android.appwidget.AppWidgetProvider>, layout, 1)
                ids.mapTo(widgets) { shadowOf(manager).getViewFor(it) }
                app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
            }
            else -> error("unknown step $step")
        }
    }

    /** A finger drags down from the top of the view. */
    private fun pullDown(view: View) {
        val time = android.os.SystemClock.uptimeMillis()
        val x = view.width / 2f
        fun event(action: Int, y: Float, dt: Long) =
                android.view.MotionEvent.obtain(time, time + dt, action, x, y, 0).also { view.dispatchTouchEvent(it) }
        event(android.view.MotionEvent.ACTION_DOWN, 10f, 0)
        for (i in 1..10) event(android.view.MotionEvent.ACTION_MOVE, 10f + i * view.height / 15f, i * 20L)
        event(android.view.MotionEvent.ACTION_UP, 10f + view.height * 10 / 15f, 220)
    }

    /** The host's part after each step: start what the program asked for, then let it run. */
    private fun pump() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            closeFinished()
            answerPermissionRequest()
            shadowOf(app).broadcastIntents.drop(broadcastsSeen).also { broadcastsSeen += it.size }
                    .filter { it.action?.startsWith("air.stellio") == false && !it.action!!.startsWith("android.") }
                    .forEach { println("Broadcast to other apps: ${describe(it)}") }
            val started = shadowOf(app).nextStartedActivity
            val service = shadowOf(app).nextStartedService
            if (started == null && service == null) return
            if (started != null) launch(started)
            if (service != null) startService(service)
        }
    }

    /** The person at the permission dialog taps "Allow". */
    private fun answerPermissionRequest() {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (request === answered) return
        answered = request
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        println("Permission dialog: allowed ${request.requestedPermissions.joinToString()}")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(Looper.getMainLooper()).idle()
    }

    private var answered: Any? = null
    private var broadcastsSeen = 0

    /** A finished activity is destroyed and hands its result to the one that started it, which is current again. */
    private fun closeFinished() {
        while (controllers.size > 1 && activity.isFinishing) {
            val done = controllers.removeAt(controllers.size - 1).pause().stop().destroy()
            val result = shadowOf(done.get())
            println("Finished ${done.get().javaClass.simpleName}, back to ${activity.javaClass.simpleName}")
            runCatching { shadowOf(activity).receiveResult(done.intent, result.resultCode, result.resultIntent) }
        }
    }

    private fun launch(intent: Intent) {
        val cls = Class.forName(intent.component?.className?.takeIf { intent.component!!.packageName == app.packageName }
                ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.takeIf { it.packageName == app.packageName }?.name
                ?: return println("Another app's screen, not opened: ${describe(intent)}"))
        @Suppress("UNCHECKED_CAST")
        controllers += Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
        pump()
    }

    private fun startService(intent: Intent) {
        val cls = intent.component?.className ?: app.packageManager.resolveService(intent, 0)?.serviceInfo?.name ?: return
        // a service that the program bound is created by Robolectric (robolectric.bindRealServices);
        // the bind's own intent is no start command
        val record = boundRecord(ComponentName(app.packageName, cls))
        if (record != null) {
            @Suppress("UNCHECKED_CAST")
            val binders = field(record, "binders") as Map<*, *>
            if (binders.containsKey(Intent.FilterComparison(intent))) return
            services.putIfAbsent(cls, field(record, "service") as Service)
        }
        val service = services.getOrPut(cls) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(cls) as Class<Service>, intent).create().get()
        }
        service.onStartCommand(intent, 0, services.size)
    }

    private fun boundRecord(component: ComponentName): Any? {
        val instrumentation = org.robolectric.shadow.api.Shadow.extract<Any>(
                org.robolectric.shadows.ShadowInstrumentation.getInstrumentation())
        return (field(field(instrumentation, "realBoundServices")!!, "records") as Map<*, *>)[component]
    }

    private fun field(o: Any, name: String): Any? =
            o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /** ACTION[:Class][@URI][|key=value,...]: a value that is a whole number goes as an int extra, any other as a string. */
    private fun intent(arg: String): Intent {
        val target = arg.substringBefore('|').substringBefore('@')
        val intent = Intent(target.substringBefore(':'))
        arg.substringBefore('|').substringAfter('@', "").takeIf { it.isNotEmpty() }?.let { intent.data = android.net.Uri.parse(it) }
        target.substringAfter(':', "").takeIf { it.isNotEmpty() }?.let { intent.setClassName(app, className(it)) }
        arg.substringAfter('|', "").split(',').filter { '=' in it }.forEach { extra ->
            val (key, value) = extra.split('=', limit = 2)
            value.toIntOrNull()?.let { intent.putExtra(key, it) } ?: intent.putExtra(key, value)
        }
        return intent
    }

    private fun describe(intent: Intent): String = "${intent.action} ${intent.data ?: ""} " + intent.extras?.let { extras ->
        extras.keySet().map { "$it=${(extras.get(it) as? Intent)?.let(::describe) ?: extras.get(it)}" } }.orEmpty()

    private fun className(name: String) = if (name.startsWith(".")) app.packageName + name else "${app.packageName}.$name"

    private fun id(name: String) = (app.resources.getIdentifier(name, "id", app.packageName)
            .takeIf { it != 0 } ?: app.resources.getIdentifier(name, "id", "android")).also {
        require(it != 0) { "no id $name" }
    }

    /** The windows on screen, the top-most first (dialogs, popups), less those of activities behind the current one. */
    private val windows get() = android.view.WindowManagerGlobal.getInstance().windowViews.reversed().filter { w ->
        generateSequence(((w as? ViewGroup)?.getChildAt(0) ?: w).context) { (it as? android.content.ContextWrapper)?.baseContext }
                .firstOrNull { it is Activity }.let { it == null || it === activity }
    }

    private fun find(arg: String): View {
        val roots = windows + widgets
        if (arg.startsWith("=")) return roots.firstNotNullOfOrNull { findText(it, arg.substring(1)) } ?: error("no view with text ${arg.substring(1)}")
        return roots.firstNotNullOfOrNull { it.findViewById(id(arg)) } ?: error("no view $arg on screen")
    }

    private fun findText(v: View, text: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if ((v is TextView && v.text.toString() == text) || v.contentDescription?.contains(text) == true) return generateSequence(v as View) { it.parent as? View }
                .firstOrNull { it.isClickable || it.parent is android.widget.AdapterView<*> } ?: v
        if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun dumpAll() {
        windows.forEach { println("Window ${(it.layoutParams as? android.view.WindowManager.LayoutParams)?.title}"); dump(it, 1) }
        widgets.forEach { println("Widget"); dump(it, 1) }
    }

    private fun dump(v: View, depth: Int) {
        if (v.visibility != View.VISIBLE) return
        val text = ((v as? TextView)?.text ?: v.contentDescription)?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        val id = if (v.id > 0) runCatching { " #" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        println("  ".repeat(depth) + v.javaClass.simpleName + id + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    private fun screenshot(path: String) {
        val root = activity.window.decorView
        val out = File(path).absoluteFile
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        for (w in windows.reversed()) { // dialogs and popups drawn centred over the activity
            canvas.save()
            if (w !== root) canvas.drawColor(0x99000000.toInt()) // the dim behind a dialog
            canvas.translate((root.width - w.width) / 2f, (root.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        out.parentFile.mkdirs()
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot ${root.width}x${root.height} -> $out")
    }
}

object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        // the stand-in servers run beside the host, before the program reads their addresses
        println("Stand-in servers at ${air.stellio.player.server.LocalServers.start()}")
        val result = JUnitCore.runClasses(AppDriver::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
