package be.pelvelia.smsgateway

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.FileProvider
import be.pelvelia.smsgateway.stubs.SmsRadio
import java.util.concurrent.FutureTask
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The part of Android that Robolectric leaves to its caller: the user's Allow, handing the intents
 * that the app sends to SmsService, and running the main looper so that broadcasts arrive.
 */
class AndroidHost {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<SmsService>? = null
    private var startId = 0

    init {
        // Robolectric gives each test a new files folder, which no phone does: FileProvider's
        // cached roots must go with the old one.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    fun openApp(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        serve()
        return main
    }

    /** The user's Stop: a test that started the service sends it before it ends. */
    fun stop(main: MainActivity) {
        main.findViewById<Button>(R.id.btnStop).performClick()
        serve()
    }

    /** The user's Allow on each permission dialog: grants what the app asked for and returns it. */
    fun allow(activity: Activity): List<String> {
        val asked = generateSequence { shadowOf(activity).nextStartedActivity }
            .mapNotNull { it.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES") }
            .flatMap { it.asSequence() }.toMutableSet()
        shadowOf(activity).lastRequestedPermission?.let { asked.addAll(it.requestedPermissions) }
        shadowOf(app).grantPermissions(*asked.toTypedArray())
        return asked.toList()
    }

    /** Opens the activity that the given one started, as Android does. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T =
        Robolectric.buildActivity(type, shadowOf(from).nextStartedActivity).setup().get()

    fun click(activity: Activity, text: String) {
        fun find(view: View): Button? = when {
            view is Button && view.text == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(activity.window.decorView)!!.performClick()
    }

    /** One turn of the host: the radio answers, the main looper runs, and SmsService gets its intents. */
    fun serve(answer: () -> Unit = { SmsRadio.answer() }) {
        answer()
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val controller = service ?: Robolectric.buildService(SmsService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                service = null
            }
        }
    }

    /** Runs request on another thread, as a PC's call arrives, while the host keeps serving. */
    fun <T> whileServing(answer: () -> Unit = { SmsRadio.answer() }, request: () -> T): T {
        val task = FutureTask(request)
        Thread(task).start()
        while (!task.isDone) {
            serve(answer)
            Thread.sleep(5)
        }
        return task.get()
    }

    fun runningService(): SmsService? = service?.get()
}
