/*
 * Robolectric tests that call each channel handler through MainActivity.channels with a recording
 * Result and check the reply and its effects. JUnit makes a new instance for each test, so every
 * test gets its own activity. That activity is launched with a VIEW link, so the links channel
 * starts with a pending link. Shadows of the power, app-ops, audio and package managers set up the
 * conditions that the handlers read.
 */
package app.ravi.saimo

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.Uri
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.View
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Each channel call through the handler that MainActivity registered. */
@RunWith(RobolectricTestRunner::class)
class ChannelTest {
  /**
   * setup() runs the activity through create, start and resume, so the handlers are registered and
   * the link is kept before any call.
   */
  private val controller = Robolectric.buildActivity(MainActivity::class.java,
    Intent(Intent.ACTION_VIEW, Uri.parse("saimo://widget/task?id=t1"))).setup()
  private val activity = controller.get()
  private val power = activity.getSystemService(Context.POWER_SERVICE) as PowerManager

  private fun call(channel :String, method :String, argument :Any? = null) :Any? {
    // This sentinel separates a handler that never answered from one that answered null. Because
    // call returns right away, a reply that comes later would still show the sentinel.
    var reply :Any? = "no reply"
    // getValue throws NoSuchElementException when a channel name was not registered.
    activity.channels.getValue("app.ravi.saimo/$channel").onMethodCall(MethodCall(method, argument), object : MethodChannel.Result {
      // notImplemented is turned into a string, so assertEquals can compare it like any other
      // reply.
      override fun notImplemented() { reply = NOT_IMPLEMENTED }
      override fun success(value :Any?) { reply = value }
    })
    return reply
  }

  @Test
  fun isScreenOnFollowsPowerManager() {
    shadowOf(power).turnScreenOn(false)
    assertEquals(false, call("screen", "isScreenOn"))
    shadowOf(power).turnScreenOn(true)
    assertEquals(true, call("screen", "isScreenOn"))
  }

  @Test
  fun accessReadsOpsOnlyOnXiaomi() {
    // On other manufacturers both op entries are null and are not read. Battery is false because
    // the shadow does not report the app as ignoring optimizations by default.
    assertEquals(mapOf("xiaomi" to false, "lockScreen" to null, "backgroundPopup" to null, "battery" to false), call("access", "access"))
    ShadowBuild.setManufacturer("XIAOMI")
    val appOps = shadowOf(activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager)
    // The mode set for 10020 comes back as lockScreen and the one for 10021 as backgroundPopup.
    // Allowed gives true and ignored gives false.
    appOps.setMode(10020, Process.myUid(), activity.packageName, AppOpsManager.MODE_ALLOWED)
    appOps.setMode(10021, Process.myUid(), activity.packageName, AppOpsManager.MODE_IGNORED)
    shadowOf(power).setIgnoringBatteryOptimizations(activity.packageName, true)
    assertEquals(mapOf("xiaomi" to true, "lockScreen" to true, "backgroundPopup" to false, "battery" to true), call("access", "access"))
  }

  @Test
  fun releaseDropsTheWakeLock() {
    activity.setWakeLock(true)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    // release answers with success(null), so a null reply proves the handler replied.
    assertNull(call("access", "release"))
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun openSettingTriesEachScreenInOrder() {
    // The shadow records started activities, and each nextStartedActivity read removes the oldest
    // one.
    val started = shadowOf(activity)
    assertEquals(true, call("access", "openSetting", "notifications"))
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.nextStartedActivity.action)
    assertEquals(true, call("access", "openSetting", "lockScreen"))
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.nextStartedActivity.action)
    // On Xiaomi the first vendor screen is missing here, so the second one opens.
    ShadowBuild.setManufacturer("Xiaomi")
    // With this on, starting an intent that does not resolve throws ActivityNotFoundException, so
    // the handler's fallback to the next vendor screen can be observed.
    shadowOf(activity.application).checkActivities(true)
    val second = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity")
    shadowOf(activity.packageManager).addActivityIfNotPresent(second)
    // Implicit startActivity intents carry CATEGORY_DEFAULT, so the filter needs it to match.
    shadowOf(activity.packageManager).addIntentFilterForActivity(second, IntentFilter("miui.intent.action.APP_PERM_EDITOR").apply { addCategory(Intent.CATEGORY_DEFAULT) })
    assertEquals(true, call("access", "openSetting", "backgroundPopup"))
    assertEquals(second, started.nextStartedActivity.component)
    // No screen is registered for battery here, so the reply is false.
    assertEquals(false, call("access", "openSetting", "battery"))
  }

  @Test
  fun playClicksOnlyWithTheRingerNormal() {
    val players = ArrayList<ShadowMediaPlayer>()
    // Each player reports a 40 ms duration and no preparation delay, so playback can finish within
    // the 100 ms idled below.
    ShadowMediaPlayer.setMediaInfoProvider { _ :DataSource -> ShadowMediaPlayer.MediaInfo(40, 0) }
    ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
    val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    for(mode in listOf(AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE)) {
      audio.ringerMode = mode
      assertNull(call("sound", "play"))
    }
    // Silent and vibrate each reply null without creating a player.
    assertTrue(players.isEmpty())
    audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
    assertNull(call("sound", "play"))
    assertTrue(players.single().isReallyPlaying)
    shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofMillis(100))
    // After 100 ms the 40 ms clip has ended, and END shows the player was released.
    assertEquals(ShadowMediaPlayer.State.END, players.single().state)
  }

  @Test
  fun updateAndClearRedrawTheWidgets() {
    // The widgets must be placed, or update would have no views to redraw.
    val (today, _) = Launcher.place()
    // Today's date in the same format, because a snapshot from another day counts as having no
    // tasks.
    val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    val snapshot = """{"day":"$day","tasks":[{"id":"a","title":"Read","plannedSec":600,"workedSec":0}]}"""
    assertNull(call("widgets", "update", snapshot))
    val prefs = activity.getSharedPreferences("saimo_home_widgets", Context.MODE_PRIVATE)
    assertEquals(snapshot, prefs.getString("snapshot", null))
    // Robolectric applies later updates to this same view, so it is read again after clear without
    // fetching it again.
    val view = shadowOf(Launcher.manager).getViewFor(today)
    assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.progressBlock).visibility)
    assertNull(call("widgets", "clear"))
    assertFalse(prefs.contains("snapshot"))
    assertEquals(View.GONE, view.requireViewById<View>(R.id.progressBlock).visibility)
    // The message shown when there is no snapshot, checked by its opening words.
    assertTrue(view.requireViewById<View>(R.id.taskBlock).contentDescription.startsWith("برای دیدن برنامه"))
  }

  @Test
  fun takeLinkHandsOverEachLinkOnce() {
    assertEquals("saimo://widget/task?id=t1", call("links", "takeLink"))
    // The first take hands over the launching link and clears it, so the second take gets null.
    assertNull(call("links", "takeLink"))
    // newIntent goes through onNewIntent, which stores the new link.
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("saimo://widget/add")))
    assertEquals("saimo://widget/add", call("links", "takeLink"))
  }

  @Test
  fun otherMethodsAreNotImplemented() {
    // No handler knows "vibrate", so every channel replies notImplemented.
    for(channel in listOf("screen", "access", "sound", "widgets", "links")) assertEquals(NOT_IMPLEMENTED, call(channel, "vibrate"))
  }

  private companion object {
    const val NOT_IMPLEMENTED = "not implemented"
  }
}
