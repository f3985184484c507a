/*
 * Registers five ChannelHandler instances under their channel names, each given this activity and
 * its index in the name list. From the launching intent and from every later one, it keeps any
 * VIEW link in pendingLink. It also offers the handlers two helpers: a reflective app-op check and
 * a screen wake lock that is created once and dropped on release.
 */
package app.ravi.saimo

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import app.channel.handler.ChannelHandler
import io.flutter.plugin.common.MethodChannel

/** The activity that Android launches and the Flutter UI runs in; it owns the UI's channels. */
class MainActivity : Activity() {
  /** The channel handlers by channel name, where the Flutter side looks them up. */
  val channels = HashMap<String, MethodChannel.MethodCallHandler>()
  /** The link that opened the activity, kept until takeLink hands it over. */
  var pendingLink :String? = null
  private var wakeLock :PowerManager.WakeLock? = null

  override fun onCreate(savedInstanceState :Bundle?) {
    super.onCreate(savedInstanceState)
    // The position in this list is the handler's mode.
    listOf("screen", "access", "sound", "widgets", "links").forEachIndexed { mode, name ->
      channels["app.ravi.saimo/$name"] = ChannelHandler(this, mode)
    }
    keepLink(intent)
  }

  // The widgets' intents carry SINGLE_TOP, so a tap while the activity is open arrives here.
  override fun onNewIntent(intent :Intent) {
    super.onNewIntent(intent)
    // Replaces what getIntent returns with the newest intent, so later reads of intent do not see
    // the launching one.
    setIntent(intent)
    keepLink(intent)
  }

  private fun keepLink(intent :Intent?) {
    // Only VIEW intents touch pendingLink, so a MAIN intent leaves an earlier link in place. A
    // VIEW intent without data sets it to null.
    if(intent?.action == Intent.ACTION_VIEW) pendingLink = intent.dataString
  }

  /** Whether the app op is allowed for this app; checkOpNoThrow(int, int, String) is hidden from the SDK. */
  fun getOpStatus(op :Int) :Boolean {
    val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val check = AppOpsManager::class.java.getMethod("checkOpNoThrow", Int::class.java, Int::class.java, String::class.java)
    // Any mode other than MODE_ALLOWED gives false, so ignored, errored and default modes all read
    // as not allowed.
    return check.invoke(appOps, op, Process.myUid(), packageName) == AppOpsManager.MODE_ALLOWED
  }

  @Suppress("DEPRECATION")
  fun setWakeLock(on :Boolean) {
    if(on) {
      // The lock is created only while none is kept, so repeated on-calls hold one lock and a
      // single off-call frees it. ACQUIRE_CAUSES_WAKEUP turns the screen on when it is acquired.
      if(wakeLock == null) wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "saimo:screen")
        .apply { acquire() }
    } else {
      wakeLock?.release()
      // Clearing the field lets the next on-call create a fresh lock.
      wakeLock = null
    }
  }

  companion object {
    /**
     * The comparison ignores case, so "XIAOMI" also counts.
     */
    fun isXiaomi() = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)
  }
}
