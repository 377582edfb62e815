package io.bridetor.singularity_sdk_android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import io.bridetor.singularity_sdk_android.stubs.PageStandIn
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Records what the SDK tells its host, one line an event. */
class RecordingListener : SingularityListener {
    val events = mutableListOf<String>()
    override fun onGetSingularityUserInfo(user: Map<*, *>?) { events += "user $user" }
    override fun onSingularityLogout() { events += "logout" }
    override fun onSingularityClose() { events += "close" }
    override fun onSingularityError(errorMessage: String?, errorCode: Int?) { events += "error $errorCode $errorMessage" }
    override fun onSignatureReceived(signature: String) { events += "signature $signature" }
    override fun onSwitchChainRequested(switchChainUri: String) { events += "switchChain $switchChainUri" }
}

/**
 * Runs the SDK as a host app does: initialize, a host activity, the activities the SDK starts.
 * The SDK's state is process-wide, so every activity a test opens is closed after it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val listener = RecordingListener()
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** Initializes the SDK with a key and environment and sets the listener; returns the page. */
    fun initSdk(environment: Int = 0, key: String = "1234", callback: SingularityInitCallback? = null): PageStandIn {
        SingularitySDKInitializer.initializeSingularity(
            RuntimeEnvironment.getApplication(),
            mapOf("key" to key, "singularityConfig" to mapOf("environment" to environment)),
            callback
        )
        SingularitySDKInitializer.setSingularityListener(listener)
        return PageStandIn(SingularitySDKInitializer.singularityWebView!!)
    }

    fun host(): Activity = open(Activity::class.java, null)

    /** Opens the login screen from a host, as startLogin does. */
    fun openLogin(): SingularityLoginActivity {
        val host = host()
        SingularitySDKInitializer.startLogin(host)
        return startedBy(host) as SingularityLoginActivity
    }

    /** Opens the activity that [from] last started, as Android would; null when it started none. */
    fun startedBy(from: Activity): Activity? {
        val intent = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        return open(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    fun <T : Activity> open(type: Class<T>, intent: Intent?): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        opened += controller
        idle()
        return controller.get()
    }

    /** Delivers an intent to an open singleTask/singleTop activity, as Android does. */
    fun newIntent(activity: Activity, intent: Intent) {
        opened.first { it.get() === activity }.newIntent(intent)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs what the main looper has due in the next [millis] ms, such as the bridge's delayed posts. */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @After
    fun closeActivities() {
        opened.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        idle()
    }
}
