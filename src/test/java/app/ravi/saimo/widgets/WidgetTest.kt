/*
 * Robolectric tests that write snapshot JSON straight into the preferences the renderer reads,
 * place widgets through Launcher and force redraws by calling provider callbacks. Results are read
 * from contentDescription, colour filters and visibility of the laid-out views, and the refresh
 * alarm through the alarm manager's shadow. Task times are built from now, taken once per test, so
 * running tasks are measured against the renderer's own clock a moment later.
 */
package app.ravi.saimo.widgets

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import app.ravi.saimo.Launcher
import app.ravi.saimo.MainActivity
import app.ravi.saimo.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The widgets as the home screen places, sizes, refreshes and taps them. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
  private val context = RuntimeEnvironment.getApplication()
  private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
  private val now = System.currentTimeMillis()

  /**
   * A null start is stored as JSONObject.NULL, because org.json's put with null would remove the
   * key instead of storing null.
   */
  private fun task(id :String, plannedSec :Int = 1800, workedSec :Int = 0, runningSinceMs :Long? = null, done :Boolean = false) =
    JSONObject().put("id", id).put("title", "Task $id").put("plannedSec", plannedSec).put("workedSec", workedSec)
      .put("runningSinceMs", runningSinceMs ?: JSONObject.NULL).put("done", done)

  /**
   * The day is written as yyyy-MM-dd in the default time zone. putOpt leaves out a null streak,
   * and commit writes synchronously so the next draw reads it.
   */
  private fun store(vararg tasks :JSONObject, streak :JSONObject? = null, day :Long = now) =
    context.getSharedPreferences("saimo_home_widgets", Context.MODE_PRIVATE).edit().putString("snapshot",
      JSONObject().put("day", SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(day))).put("date", "Tue")
        .put("tasks", JSONArray(tasks.toList())).putOpt("streak", streak).toString()).commit()

  private fun View.at(id :Int) :View = requireViewById(id)
  /**
   * Texts are checked through the contentDescription the renderer sets on each view.
   */
  private fun View.text(id :Int) = at(id).contentDescription?.toString()
  /**
   * Throws a ClassCastException unless the view carries a PorterDuffColorFilter.
   */
  private fun View.tint(id :Int) = ((at(id) as ImageView).colorFilter as PorterDuffColorFilter).color

  /** The home screen's update call to the Today widget's provider, then the widget as it shows. */
  private fun updateToday(today :Int) :View {
    // Called directly with one id. The redraw still covers both widgets.
    TodayWidgetProvider().onUpdate(context, Launcher.manager, intArrayOf(today))
    return Launcher.show(today, 150, 170)
  }

  /** The link that a tap on the view opens, as the activity it starts. */
  private fun tap(view :View) :Intent {
    // The click fires the view's pending intent, and nextStartedActivity returns the activity
    // intent it started.
    view.performClick()
    return shadowOf(context).nextStartedActivity
  }

  @Test
  fun todayWidgetShowsProgressRunningTaskAndStreak() {
    store(task("a", workedSec = 300, runningSinceMs = now), task("b"), streak = JSONObject().put("level", 4))
    val (today, _) = Launcher.place()
    // place already drew from the stored snapshot, so no onUpdate call is needed here.
    var view = Launcher.show(today, 150, 170)
    assertEquals(View.VISIBLE, view.at(R.id.progressBlock).visibility)
    assertEquals(View.GONE, view.at(R.id.taskBlock).visibility)
    assertEquals(View.VISIBLE, view.at(R.id.runningTitle).visibility)
    assertEquals("Task a", view.text(R.id.runningTitleText))
    assertEquals("saimo://widget/task?id=a", tap(view.at(R.id.runningTitle)).dataString)
    assertEquals("۴×", view.text(R.id.streakMultiplier))
    assertEquals(View.GONE, view.at(R.id.timeCaption).visibility)
    // No running task and a streak with a plan: the countdown.
    store(task("a", workedSec = 300), task("b", done = true), streak = JSONObject().put("hasPlan", true).put("remainingSec", 600).put("fetchedAtMs", now))
    view = updateToday(today)
    assertEquals(View.GONE, view.at(R.id.runningTitle).visibility)
    assertEquals("۱۰ دقیقه تا حفظ ضریب", view.text(R.id.streakText))
    // No streak: the progress summary, no badge and the clock.
    store(task("a", workedSec = 300), task("b", done = true))
    view = updateToday(today)
    // b carries the done flag, so one of two tasks is done.
    assertEquals("۱ از ۲ کار انجام شد", view.text(R.id.streakText))
    assertEquals(View.GONE, view.at(R.id.streakBadge).visibility)
    assertEquals(View.VISIBLE, view.at(R.id.timeCaption).visibility)
  }

  @Test
  fun todayWidgetTellsEachStateWithoutTasksApart() {
    val (today, _) = Launcher.place()
    val messages = LinkedHashSet<String?>()
    val prefs = context.getSharedPreferences("saimo_home_widgets", Context.MODE_PRIVATE)
    // Three states: no snapshot, a snapshot dated 86,400,000 ms (24 h) earlier, and today's
    // snapshot with no tasks. A LinkedHashSet keeps them in insertion order, so first() is the
    // message for no snapshot.
    for(state in listOf({ prefs.edit().remove("snapshot").commit() }, { store(task("a"), day = now - 86_400_000L) }, { store() })) {
      state()
      val view = updateToday(today)
      assertEquals(View.GONE, view.at(R.id.progressBlock).visibility)
      messages.add(view.text(R.id.taskBlock))
    }
    // Three distinct messages mean each state is told apart.
    assertEquals(3, messages.size)
    // A snapshot that can't be read counts as none.
    prefs.edit().putString("snapshot", "{not json").commit()
    assertEquals(messages.first(), updateToday(today).text(R.id.taskBlock))
  }

  @Test
  fun tasksWidgetPicksLayoutBySizeAndOrdersRows() {
    // Of the four tasks, only done has the done flag. The three open ones fill the rows.
    store(task("done", done = true), task("new"), task("run", workedSec = 60, runningSinceMs = now), task("paused", workedSec = 600))
    val (_, tasks) = Launcher.place()
    val short = Launcher.show(tasks, 320, 150)
    // One of four tasks is done.
    assertEquals("۱ از ۴", short.text(R.id.smallProgressText))
    // The short layout has no tall streak block at all, so findViewById gives null.
    assertNull(short.findViewById(R.id.tallStreakBlock))
    val tall = Launcher.show(tasks, 320, 260)
    assertEquals(View.VISIBLE, tall.at(R.id.tallStreakBlock).visibility)
    val rows = listOf(R.id.taskRow1, R.id.taskRow2, R.id.taskRow3)
    val titles = listOf(R.id.taskRow1Title, R.id.taskRow2Title, R.id.taskRow3Title)
    // Rows go running, then paused, then not started, and the done task is left out.
    assertEquals(listOf("Task run", "Task paused", "Task new"), titles.map { short.text(it) })
    // The status icons and time labels take the colour of their row's state.
    val colours = listOf(R.color.widget_progress_running, R.color.widget_progress_paused, R.color.widget_text_chip).map { context.getColor(it) }
    assertEquals(colours, listOf(R.id.taskRow1StatusIcon, R.id.taskRow2StatusIcon, R.id.taskRow3StatusIcon).map { short.tint(it) })
    // The not-started row's time label is muted instead of using the chip colour of its icon.
    assertEquals(colours.take(2) + context.getColor(R.color.widget_text_muted), listOf(R.id.taskRow1TimeLabel, R.id.taskRow2TimeLabel, R.id.taskRow3TimeLabel).map { short.tint(it) })
    // Per row: the running, other and done bar; only the one of the row's state shows.
    val bars = listOf(intArrayOf(R.id.taskRow1ProgressRunning, R.id.taskRow1ProgressOther, R.id.taskRow1ProgressDone), intArrayOf(R.id.taskRow2ProgressRunning, R.id.taskRow2ProgressOther, R.id.taskRow2ProgressDone), intArrayOf(R.id.taskRow3ProgressRunning, R.id.taskRow3ProgressOther, R.id.taskRow3ProgressDone))
    assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), bars[0].map { short.at(it).visibility })
    assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), bars[1].map { short.at(it).visibility })
    // Bars run from 0 to 1000: 600 s worked of 1800 planned gives 600 * 1000 / 1800 = 333.
    assertEquals(333, (short.at(bars[1][1]) as ProgressBar).progress)
    assertEquals("saimo://widget/task?id=paused", tap(short.at(rows[1])).dataString)
    // One done task: its row shows the done bar and icon and taps home; the others are kept empty.
    store(task("done", done = true))
    TasksWidgetProvider().onUpdate(context, Launcher.manager, intArrayOf(tasks))
    val done = Launcher.show(tasks, 320, 150)
    // Unused rows are INVISIBLE rather than GONE, so they keep their space.
    assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), rows.map { done.at(it).visibility })
    assertEquals(View.VISIBLE, done.at(R.id.taskRow1DoneIcon).visibility)
    assertEquals(View.GONE, done.at(R.id.taskRow1StatusIcon).visibility)
    // A done task's bar is full.
    assertEquals(1000, (done.at(bars[0][2]) as ProgressBar).progress)
    assertEquals(context.getColor(R.color.widget_progress_done), done.tint(R.id.taskRow1TimeLabel))
    // A done row opens home instead of the task.
    assertEquals("saimo://widget/home", tap(done.at(rows[0])).dataString)
  }

  @Test
  fun refreshAlarmFollowsRunningTasks() {
    store(task("a"))
    val (today, tasks) = Launcher.place()
    // Tomorrow at 00:00:05 in the default time zone. With no running task, the refresh alarm aims
    // there.
    val midnight = Calendar.getInstance().apply {
      add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 5); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    assertEquals(midnight, alarms.scheduledAlarms.single().triggerAtMs)
    // A task that ends in 20 s wakes the widgets one second after its end.
    val started = now - 10_000L
    // Started 10 s ago with 10 s already worked, so 30 s of the 40 planned remain from the start:
    // the end is started + 30,000 ms, and the alarm is set at started + 31,000 ms.
    store(task("a", plannedSec = 40, workedSec = 10, runningSinceMs = started))
    TodayWidgetProvider().onUpdate(context, Launcher.manager, intArrayOf(today))
    assertEquals(started + 31_000L, alarms.scheduledAlarms.single().triggerAtMs)
    // A running task with no planned time has no end to wake for, so the alarm stays ahead.
    store(task("a", plannedSec = 0, runningSinceMs = started))
    TodayWidgetProvider().onUpdate(context, Launcher.manager, intArrayOf(today))
    // Only that the alarm lies in the future is checked.
    assertTrue(alarms.scheduledAlarms.single().triggerAtMs > now)
    // The alarm's broadcast redraws from the snapshot stored since.
    store()
    // Firing sends the REFRESH broadcast. idle then runs the receiver on the main looper.
    alarms.fireAlarm(alarms.scheduledAlarms.single())
    shadowOf(context.mainLooper).idle()
    assertEquals(View.GONE, shadowOf(Launcher.manager).getViewFor(today).at(R.id.progressBlock).visibility)
    // Once the launcher has removed both widgets, onDisabled cancels the alarm.
    for(id in listOf(today, tasks)) shadowOf(Launcher.manager).bindAppWidgetId(id, ComponentName("launcher", "Removed"))
    TodayWidgetProvider().onDisabled(context)
    assertTrue(alarms.scheduledAlarms.isEmpty())
  }

  @Test
  fun tapsOpenTheirLinksInMainActivity() {
    val (today, tasks) = Launcher.place()
    val home = tap(Launcher.show(today, 150, 170).at(R.id.widgetRoot))
    assertEquals(Intent.ACTION_VIEW, home.action)
    assertEquals(context.packageName, home.`package`)
    assertEquals("saimo://widget/home", home.dataString)
    val add = tap(Launcher.show(tasks, 320, 150).at(R.id.addButton))
    assertEquals("saimo://widget/add", add.dataString)
    // The link resolves to MainActivity through its intent filter.
    assertEquals(MainActivity::class.java.name, context.packageManager.resolveActivity(add, 0)!!.activityInfo.name)
    // The link that takeLink hands over
    assertEquals("saimo://widget/add", Robolectric.buildActivity(MainActivity::class.java, add).setup().get().pendingLink)
  }
}
