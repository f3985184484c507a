/*
 * Dispatches Flutter method-channel calls to Android services, and the constructor's mode picks
 * which set of commands this instance answers: screen state, permission status and settings
 * navigation, click-sound playback, home widget snapshot storage, or a pending link. Each branch
 * replies once through the given Result, and unknown method names get notImplemented. The widget
 * commands write shared preferences first and only then ask HomeWidgetRenderer to redraw every
 * widget.
 */
package app.channel.handler

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import app.ravi.saimo.MainActivity
import app.ravi.saimo.R
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import app.widget.HomeWidgetRenderer

// mode でどのチャンネルの呼び出しを処理するかを切り替える
class ChannelHandler(val activity :MainActivity, val mode :Int) : MethodChannel.MethodCallHandler{
  /**
   * Any mode other than 0 to 3 falls through to the link branch at the end.
   */
  override fun onMethodCall(call :MethodCall, result :MethodChannel.Result) = when(mode) {
    0 -> when(call.method) {
      "isScreenOn" -> result.success((activity.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive)
      else -> result.notImplemented()
    }
    1 -> when(call.method){
      "access" -> result.success(
        mapOf(
          "xiaomi" to MainActivity.isXiaomi(),
          "lockScreen" to if(MainActivity.isXiaomi()) activity.getOpStatus(10020) else null,
          "backgroundPopup" to if(MainActivity.isXiaomi()) activity.getOpStatus(10021) else null,
          "battery" to (activity.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(activity.packageName)))
      "release" -> {
        activity.setWakeLock(false)
        result.success(null)
      }
      "openSetting" -> {
        // An argument that is not a String becomes null, hits the else case and leaves only the
        // app details fallback.
        val par = call.arguments as? String
        // Builds a list of candidate screens for the requested setting and always appends the app
        // details screen last. any stops at the first intent that startActivity accepts, so the
        // reply is true if some screen opened. For example, "battery" on a non-Xiaomi device tries
        // only the app details screen.
        result.success(
          (when(par){
            "lockScreen", "backgroundPopup" ->
              if(MainActivity.isXiaomi()) {
                // The two activity names are tried in this order, and the second is used only if
                // starting the first throws.
                listOf(
                  "com.miui.permcenter.permissions.PermissionsEditorActivity",
                  "com.miui.permcenter.permissions.AppPermissionsEditorActivity"
                ).map {
                  Intent("miui.intent.action.APP_PERM_EDITOR")
                    .setClassName("com.miui.securitycenter", it)
                    .putExtra("extra_pkgname", activity.packageName)
                }
              } else emptyList()
            "battery" ->
              if(MainActivity.isXiaomi()) listOf(Intent()
                .setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")
                .putExtra("package_name", activity.packageName)
                .putExtra("package_label", activity.applicationInfo.loadLabel(activity.packageManager).toString()))
              else emptyList()
            "notifications" ->
              if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) listOf(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)) else emptyList()
            else -> emptyList()
          } + Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
          // 開けるものが見つかるまで順に試す
          .any { try { activity.startActivity(it); true } catch(e :Exception){ false } })
      }
      else -> result.notImplemented()
    }
    2 -> when(call.method){
      "play" -> {
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Plays only in normal ringer mode, so silent or vibrate skips the sound.
        if(audio.ringerMode == AudioManager.RINGER_MODE_NORMAL){
          MediaPlayer.create(
            activity,
            R.raw.click,
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build(),
            audio.generateAudioSessionId()
          )
            ?.let { // 作成に失敗したらそのまま無視
              // A new player is created on each call, so it is released once playback completes.
              it.setOnCompletionListener(CompletionListener())
              it.start()
            }
        }
        // Replies success whether or not a sound was played.
        result.success(null)
      }
      else -> result.notImplemented()
    }
    3 -> when(call.method) {
      "update" -> {
        // A null or non-String argument is stored as an empty string rather than removing the key.
        activity.applicationContext
          .getSharedPreferences("saimo_home_widgets", Context.MODE_PRIVATE)
          .edit()
          .putString("snapshot", (call.arguments as? String).orEmpty())
          .apply()
        HomeWidgetRenderer.updateAllWidgets(activity.applicationContext)
        result.success(null)
      }
      "clear" -> {
        activity.applicationContext
          .getSharedPreferences("saimo_home_widgets", Context.MODE_PRIVATE)
          .edit()
          .remove("snapshot")
          .apply()
        HomeWidgetRenderer.updateAllWidgets(activity.applicationContext)
        result.success(null)
      }
      else -> result.notImplemented()
    }
    else -> when(call.method) {
      "takeLink" -> {
        // Works as a one-time take: the link is returned once, then cleared, so a second call gets
        // null.
        result.success(activity.pendingLink)
        activity.pendingLink = null
      }
      else -> result.notImplemented()
    }
  }
  /**
   * Releases whichever player it is attached to, so a single listener type serves every playback.
   */
  private class CompletionListener : MediaPlayer.OnCompletionListener{
    override fun onCompletion(player :MediaPlayer) =
      player.release() // 要らないリソースを解放
  }
}
