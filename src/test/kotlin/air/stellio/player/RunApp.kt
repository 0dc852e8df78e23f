package air.stellio.player

import android.app.Activity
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/**
 * Runs the program for a person, outside `mvn test`, doing the host's part: Robolectric starts the
 * Application, the driver launches the launcher activity, creates the services the program starts,
 * follows the activities it opens, carries out the steps it is given, prints the visible view tree
 * with its texts and saves a screenshot.
 *
 * -Dmusic=DIR copies the files of DIR into the device's Music folder before the start.
 * -Dgrant=NAME,NAME grants those permissions (android.permission.NAME) before the start.
 * -Dsteps="step;step;..." with steps:
 *   tap:ID | tap:=Text | longtap:ID | pull:ID (drag down) | item:ID=POSITION (a list row) | type:ID=text | back | menu:ID | wait:MS | dump | shot:FILE
 *   activity:ACTION[:Class] | service:ACTION[:Class] | broadcast:ACTION[:Class] | widget:Class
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
        }
        dumpScreen()
        screenshot(System.getProperty("screenshot", "target/screenshot.png"))
    }

    /** The activity's views, then each dialog shown over it and the last toast. */
    private fun dumpScreen() {
        dump(activity.window.decorView, 0)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dump(it.window!!.decorView, 1) }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast \"$it\"") }
    }

    private fun runStep(step: String) {
        val name = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (name) {
            "tap" -> find(arg).performClick()
            "longtap" -> find(arg).performLongClick()
            "touch" -> arg.split(',').map { it.trim().toFloat() }.let { (x, y) ->
                for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP))
                    activity.window.decorView.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0))
            }
            "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "pull" -> pullDown(find(arg))
            "item" -> (find(arg.substringBefore('=')) as android.widget.AdapterView<*>).let { list ->
                val position = arg.substringAfter('=').toInt()
                val row = list.getChildAt(position - list.firstVisiblePosition)
                list.performItemClick(row, position, list.getItemIdAtPosition(position))
            }
            "back" -> activity.onBackPressed()
            "menu" -> shadowOf(activity).clickMenuItem(id(arg))
            "wait" -> repeat(10) {
                Thread.sleep(arg.toLong() / 10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(arg.toLong() / 10))
            }
            "dump" -> dumpScreen()
            "shot" -> screenshot(arg)
            "activity" -> app.startActivity(intent(arg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "service" -> app.startService(intent(arg))
            "broadcast" -> app.sendBroadcast(intent(arg))
            "widget" -> {
                val provider = ComponentName(app, className(arg))
                val manager = AppWidgetManager.getInstance(app)
                val ids = shadowOf(manager).createWidgets(Class.forName(className(arg)) as Class<out android.appwidget.AppWidgetProvider>, 0, 1)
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
            answerPermissionRequest()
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

    private fun launch(intent: Intent) {
        val cls = Class.forName(intent.component?.className
                ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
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

    private fun intent(arg: String): Intent {
        val intent = Intent(arg.substringBefore(':'))
        arg.substringAfter(':', "").takeIf { it.isNotEmpty() }?.let { intent.setClassName(app, className(it)) }
        return intent
    }

    private fun className(name: String) = if (name.startsWith(".")) app.packageName + name else "${app.packageName}.$name"

    private fun id(name: String) = (app.resources.getIdentifier(name, "id", app.packageName)
            .takeIf { it != 0 } ?: app.resources.getIdentifier(name, "id", "android")).also {
        require(it != 0) { "no id $name" }
    }

    private fun find(arg: String): View {
        val root = activity.window.decorView
        if (arg.startsWith("=")) return findText(root, arg.substring(1)) ?: error("no view with text ${arg.substring(1)}")
        return root.findViewById(id(arg)) ?: error("no view $arg on screen")
    }

    private fun findText(v: View, text: String): View? {
        if (v.visibility != View.VISIBLE) return null
        if ((v is TextView && v.text.toString() == text) || v.contentDescription?.contains(text) == true) return generateSequence(v as View) { it.parent as? View }
                .firstOrNull { it.isClickable } ?: v
        if (v is ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
        return null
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
        root.draw(Canvas(bmp))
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
