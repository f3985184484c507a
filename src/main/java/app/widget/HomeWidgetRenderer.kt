/*
 * Draws the two home-screen widgets, Today and Tasks, from a JSON snapshot saved in shared
 * preferences, and keeps them up to date with an alarm. updateAllWidgets reads the snapshot once
 * through readSnapshot and builds RemoteViews for every placed instance of both providers. All
 * text is drawn into bitmaps through setTextImage, and the task bars are drawn as white layers
 * that tintView then colors. updateAllWidgets ends by calling scheduleNextRefresh. That call sets
 * a REFRESH broadcast to TodayWidgetProvider, or cancels it when no widget is placed.
 */
package app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import app.ravi.saimo.R
import app.ravi.saimo.widgets.TasksWidgetProvider
import app.ravi.saimo.widgets.TodayWidgetProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Every member sits in the companion, so callers use the class without an instance. readSnapshot
 * returns PlaceholderState.EMPTY, PlaceholderState.LOADING or a TodaySummary, all typed as this
 * class.
 */
internal abstract class HomeWidgetRenderer {
internal companion object {
    // Per-slot view ids of the three task rows
    val taskRowIds = intArrayOf(R.id.taskRow1, R.id.taskRow2, R.id.taskRow3)
    /**
     * Each array is indexed by row slot 0..2, in the same order as taskRowIds, so one slot index
     * addresses every view of a row.
     */
    val statusIconIds = intArrayOf(R.id.taskRow1StatusIcon, R.id.taskRow2StatusIcon, R.id.taskRow3StatusIcon)
    val doneIconIds = intArrayOf(R.id.taskRow1DoneIcon, R.id.taskRow2DoneIcon, R.id.taskRow3DoneIcon)
    val taskTitleIds = intArrayOf(R.id.taskRow1Title, R.id.taskRow2Title, R.id.taskRow3Title)
    val timeLabelIds = intArrayOf(R.id.taskRow1TimeLabel, R.id.taskRow2TimeLabel, R.id.taskRow3TimeLabel)

    // Progress bar variants per slot: running, other, done
    val progressBarIds = arrayOf(
        intArrayOf(R.id.taskRow1ProgressRunning, R.id.taskRow1ProgressOther, R.id.taskRow1ProgressDone),
        intArrayOf(R.id.taskRow2ProgressRunning, R.id.taskRow2ProgressOther, R.id.taskRow2ProgressDone),
        intArrayOf(R.id.taskRow3ProgressRunning, R.id.taskRow3ProgressOther, R.id.taskRow3ProgressDone),
    )

    // Data reading

    fun readSnapshot(context: Context, nowMs: Long): HomeWidgetRenderer {
        // The snapshot is a single JSON string under the "snapshot" key; a missing or blank value
        // yields EMPTY.
        val prefs = context.getSharedPreferences("saimo_home_widgets", Context.MODE_PRIVATE)
        val raw = prefs.getString("snapshot", null)
        if (raw.isNullOrBlank()) return PlaceholderState.EMPTY

        return try {
            val obj = JSONObject(raw)
            // The date key is formatted in the device's default time zone. A snapshot written for
            // another day therefore shows LOADING until a fresh one arrives.
            val todayKey = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(nowMs))
            // This return leaves readSnapshot directly from inside the try, so the tasks and
            // streak are never parsed for a stale day.
            if (obj.optString("day") != todayKey) return PlaceholderState.LOADING
            val arr = obj.optJSONArray("tasks")
            val tasks = ArrayList<WidgetTask>(arr?.length() ?: 0)
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // getJSONObject throws when an entry is not an object, and the catch below
                    // then turns the whole snapshot into EMPTY.
                    val t = arr.getJSONObject(i)
                    // Missing numeric fields become 0 and a missing done flag becomes false.
                    // isNull is true for both an absent key and a JSON null, so either case gives
                    // a null runningSinceMs.
                    tasks.add(
                        WidgetTask(
                            t.optString("id"),
                            t.optString("title"),
                            t.optInt("plannedSec"),
                            t.optInt("workedSec"),
                            if (t.isNull("runningSinceMs")) null
                            else t.optLong("runningSinceMs"),
                            t.optBoolean("done"),
                        )
                    )
                }
            }
            // A missing streak object leaves streak null; callers then hide the badge and the
            // streak label. Inside it, level defaults to 1 and fetchedAtMs defaults to nowMs.
            val streakObj = obj.optJSONObject("streak")
            val streak = streakObj?.let {
                WidgetStreak(
                    it.optInt("level", 1),
                    it.optBoolean("countedToday"),
                    it.optBoolean("hasPlan"),
                    it.optInt("remainingSec"),
                    it.optLong("fetchedAtMs", nowMs),
                )
            }
            TodaySummary(tasks, obj.optString("date"), streak)
        } catch (_: Exception) {
            // Any parse failure, such as malformed JSON, shows the signed-out EMPTY message
            // instead of crashing the update.
            PlaceholderState.EMPTY
        }
    }

    // Alarm scheduling

    /**
     * Schedules the next refresh shortly after midnight, or sooner while a task is running.
     * Cancels it when no widget is placed.
     */
    fun scheduleNextRefresh(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The same action, component and request code 0 are used on every call. The PendingIntent
        // therefore matches the one from earlier calls, so cancel and set both act on that single
        // alarm.
        val intent = Intent(context, TodayWidgetProvider::class.java).setAction("app.ravi.saimo.widgets.REFRESH")
        val pending = PendingIntent.getBroadcast(
            context, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val manager = AppWidgetManager.getInstance(context)
        val hasWidgets =
            manager.getAppWidgetIds(ComponentName(context, TodayWidgetProvider::class.java)).isNotEmpty() ||
                manager.getAppWidgetIds(ComponentName(context, TasksWidgetProvider::class.java)).isNotEmpty()
        // The alarm is kept only while at least one Today or Tasks widget is placed.
        if (!hasWidgets) {
            alarmManager.cancel(pending)
            return
        }
        val nowMs = System.currentTimeMillis()
        // Tomorrow at 00:00:05 local time. For example, a call at 22:30 targets 00:00:05 the next
        // day, a few seconds after the date key in readSnapshot changes.
        val midnight = Calendar.getInstance().apply {
            timeInMillis = nowMs
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 5)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // A placeholder snapshot casts to null here and leaves runningTasks empty, so the alarm
        // falls back to midnight.
        val summary = readSnapshot(context, nowMs) as? TodaySummary
        val runningTasks = summary?.tasks?.filter { it.stateAt(nowMs) == TaskStatus.RUNNING }.orEmpty()
        val nextWakeMs = when {
            runningTasks.isEmpty() -> midnight
            else -> {
                // Cap ordinary wakeups to one minute, then schedule a one-shot near the nearest end.
                val nextMinute = nowMs + 60_000L
                val nextTaskEnd = runningTasks
                    .mapNotNull { task ->
                        val startedAt = task.runningSinceMs ?: return@mapNotNull null
                        // The end time is runningSinceMs plus the remaining planned seconds. For
                        // example, planned 1500 and worked 900 give runningSinceMs + 600000 ms.
                        // An overrun task's end has passed; it is dropped below so the wake is
                        // never set in the past, and the one-minute wake stays.
                        if (task.done) null else startedAt + max(0, task.plannedSec - task.workedSec) * 1000L
                    }
                    .filter { it > nowMs }
                    .minOrNull()
                // Example: one minute from now is N+60000. A task ending at N+300000 leaves that
                // minute as the wake time, while one ending at N+20000 wakes at N+21000, one
                // second after its end. Midnight wins only when it comes first.
                minOf(midnight, nextMinute, nextTaskEnd?.plus(1_000L) ?: Long.MAX_VALUE)
            }
        }
        // RTC alarms do not wake a sleeping device, and set is inexact on newer Android versions,
        // so the refresh can arrive late.
        alarmManager.set(AlarmManager.RTC, nextWakeMs, pending)
    }

    // Refresh

    fun updateAllWidgets(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        val nowMs = System.currentTimeMillis()
        // The snapshot is read once and shared by every widget instance, so all instances show the
        // same moment.
        val data = readSnapshot(context, nowMs)

        val todayIds = manager.getAppWidgetIds(ComponentName(context, TodayWidgetProvider::class.java))
        for (appWidgetId in todayIds) {
            // The 150 by 170 defaults apply when the launcher reports no size in the widget
            // options.
            val (widthSp, heightSp) = widgetSize(manager, appWidgetId, 150f, 170f)
            val views = RemoteViews(context.packageName, R.layout.widget_today)

            // Request code 0 is shared with the Tasks widget's root, which opens the same home
            // URI.
            views.setOnClickPendingIntent(R.id.widgetRoot, openUriPendingIntent(0, context, "saimo://widget/home"))
            val summary = data as? TodaySummary

            val textWidth = widthSp - 28f
            setTextImageWithDefaults(context, views, R.id.widgetHeaderText, "امروز", 13f, 700, R.color.widget_text_primary)
            if (summary != null && summary.tasks.isNotEmpty()) {
                views.setViewVisibility(R.id.progressBlock, View.VISIBLE)
                views.setViewVisibility(R.id.taskBlock, View.GONE)
                // The time caption and the streak badge take turns: the caption is hidden exactly
                // when bindStreak showed the badge.
                views.setViewVisibility(R.id.timeCaption, if (bindStreak(context, views, summary)) View.GONE else View.VISIBLE)
                val barMax = 110f
                val barMin = 28f
                // Height left after the header and texts, clamped to 28..110. For example, height
                // 170 gives 38, 150 gives 28 (raised from 18) and 300 gives 110.
                val barHeight = (heightSp - 132f).coerceIn(barMin, barMax)
                drawTaskBars(
                    context, views, summary, nowMs,
                    availableWidth = textWidth,
                    barHeight = barHeight,
                    maxBarWidth = 20f,
                    summaryTextSize = 26f,
                )
                // A running task replaces the streak line with its own tappable title. Only the
                // first running task in list order is shown.
                val runningTask = summary.tasks.firstOrNull { it.stateAt(nowMs) == TaskStatus.RUNNING }
                if (runningTask != null) {
                    views.setViewVisibility(R.id.streakText, View.GONE)
                    views.setViewVisibility(R.id.runningTitle, View.VISIBLE)
                    // Title text inside the running row
                    setTextImageWithDefaults(context, views, R.id.runningTitleText, runningTask.title, 11f, 700, R.color.widget_accent, textWidth - 20f - 12f)
                    views.setOnClickPendingIntent(R.id.runningTitle, openUriPendingIntent(10, context, "saimo://widget/task?id=" + Uri.encode(runningTask.id)))
                } else {
                    views.setViewVisibility(R.id.runningTitle, View.GONE)
                    views.setViewVisibility(R.id.streakText, View.VISIBLE)
                    // Without a streak or a plan, buildStreakLabel returns null and the line falls
                    // back to the done count in the primary color.
                    val (streakText, streakColor) = buildStreakLabel(summary, nowMs)
                        ?: (progressSummary(summary, nowMs) to R.color.widget_text_primary)
                    setTextImageWithDefaults(context, views, R.id.streakText, streakText, 11.5f, 700, streakColor, textWidth, centered = false)
                }
            } else {
                views.setViewVisibility(R.id.progressBlock, View.GONE)
                views.setViewVisibility(R.id.taskBlock, View.VISIBLE)
                views.setViewVisibility(R.id.streakBadge, View.GONE)
                views.setViewVisibility(R.id.timeCaption, View.VISIBLE)
                // emptyMessage picks one text for a signed-out, stale or empty-plan state; up to 3
                // lines are allowed here.
                setTextImage(context, views, R.id.taskBlock, emptyMessage(data), 12f, 400, R.color.widget_text_muted, textWidth, 3, centered = true)
            }

            // Each instance is pushed on its own. The Tasks loop below reuses the same snapshot
            // and nowMs.
            manager.updateAppWidget(appWidgetId, views)
        }

        val taskIds = manager.getAppWidgetIds(ComponentName(context, TasksWidgetProvider::class.java))
        for (appWidgetId in taskIds) {
            // The 320 by 150 defaults apply when the launcher reports no size.
            val (widthSp, heightSp) = widgetSize(manager, appWidgetId, 320f, 150f)
            // From Android 12 the launcher picks the short or tall layout by size.
            val views = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val narrowSize = SizeF(180f, 100f)
                // Both variants are built at the same width; only the layout and its contents
                // differ by height.
                val narrowViews = buildViews(context, data, nowMs, widthSp, tall = false)
                val wideSize = SizeF(180f, 220f)
                val wideViews = buildViews(context, data, nowMs, widthSp, tall = true)
                WidgetHelper.createRemoteViews(mapOf(narrowSize to narrowViews, wideSize to wideViews))
            } else {
                // Before Android 12 the layout is fixed at update time: a reported height of at
                // least 220 selects the tall one.
                buildViews(context, data, nowMs, widthSp, tall = heightSp >= 220f)
            }
            manager.updateAppWidget(appWidgetId, views)
        }

        // Runs after every update, so each refresh also plans the next one.
        scheduleNextRefresh(context)
    }

    private fun widgetSize(manager: AppWidgetManager, appWidgetId: Int, defaultWidth: Float, defaultHeight: Float): Pair<Float, Float> {
        // Width comes from the minimum reported width and height from the maximum reported height;
        // both are dp values and are 0 when not reported.
        val options = manager.getAppWidgetOptions(appWidgetId)
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        val width = if (minWidth > 0) minWidth.toFloat() else defaultWidth
        val height = if (maxHeight > 0) maxHeight.toFloat() else defaultHeight
        return width to height
    }

    private fun buildViews(context: Context, data: HomeWidgetRenderer, nowMs: Long, widthSp: Float, tall: Boolean): RemoteViews {
        // The tall and short layouts have different ids, so each id below is only touched on the
        // branch that uses it.
        val layout = if (tall) R.layout.widget_tasks_tall else R.layout.widget_tasks
        val views = RemoteViews(context.packageName, layout)
        views.setOnClickPendingIntent(R.id.widgetRoot, openUriPendingIntent(0, context, "saimo://widget/home"))
        // The distinct request codes keep the root (0), the row slots (1..3), the running title
        // (10) and the add button (20) as separate PendingIntents.
        views.setOnClickPendingIntent(R.id.addButton, openUriPendingIntent(20, context, "saimo://widget/add"))

        val summary = data as? TodaySummary
        val hasTasks = summary != null && summary.tasks.isNotEmpty()
        if (tall) {
            setTextImageWithDefaults(context, views, R.id.widgetHeaderText, "امروز", 14f, 700, R.color.widget_text_primary)
        } else {
            setTextImageWithDefaults(context, views, R.id.widgetTitleText, "کارهای امروز", 13f, 700, R.color.widget_text_primary)
            // The date label is set only when the snapshot gives one. Otherwise the layout's own
            // content for dateText stays.
            val dateLabel = summary?.date.orEmpty()
            if (dateLabel.isNotEmpty()) {
                setTextImageWithDefaults(context, views, R.id.dateText, dateLabel, 10.5f, 400, R.color.widget_text_muted)
            }
        }

        if (!hasTasks) {
            views.setViewVisibility(R.id.taskList, View.GONE)
            views.setViewVisibility(R.id.emptyView, View.VISIBLE)
            if (tall) views.setViewVisibility(R.id.tallStreakBlock, View.GONE)
            else views.setViewVisibility(R.id.smallProgressText, View.GONE)
            // Two lines here, against three in the Today widget.
            setTextImage(context, views, R.id.emptyView, emptyMessage(data), 12f, 400, R.color.widget_text_muted, widthSp - 28f, maxLines = 2, centered = true)
            return views
        }

        // The non-null assertion holds because hasTasks was true, and that needs a non-null
        // summary.
        val tasks = summary!!.tasks
        views.setViewVisibility(R.id.taskList, View.VISIBLE)
        views.setViewVisibility(R.id.emptyView, View.GONE)

        if (tall) {
            bindStreak(context, views, summary)
            // The texts beside the bars get the width the bars leave free.
            val streakTextMax = widthSp - 28f - drawTaskBars(
                context, views, summary, nowMs,
                availableWidth = (widthSp - 28f) * 0.55f,
                barHeight = 54f,
                maxBarWidth = 18f,
                summaryTextSize = 20f,
            ) - 14f
            setTextImageWithDefaults(context, views, R.id.tallProgressText, progressSummary(summary, nowMs), 12f, 700, R.color.widget_text_primary, textMaxWidth = streakTextMax)
            val streakLabel = buildStreakLabel(summary, nowMs)
            // Streak label below the progress text
            if (streakLabel != null) {
                views.setViewVisibility(R.id.tallStreakLabel, View.VISIBLE)
                val (text, color) = streakLabel
                setTextImageWithDefaults(context, views, R.id.tallStreakLabel, text, 11f, 700, color, textMaxWidth = streakTextMax)
            } else {
                views.setViewVisibility(R.id.tallStreakLabel, View.GONE)
            }
        } else {
            views.setViewVisibility(R.id.smallProgressText, View.VISIBLE)
            // The short layout shows only "done of total" in Persian digits, with no streak.
            val done = summary.countDone(nowMs)
            setTextImageWithDefaults(context, views, R.id.smallProgressText, "${toPersianDigits(done)} از ${toPersianDigits(tasks.size)}", 11f, 700, R.color.widget_text_primary)
        }

        val priority = arrayOf(TaskStatus.RUNNING, TaskStatus.PAUSED, TaskStatus.NOT_STARTED, TaskStatus.DONE)
        // The list is sorted with this state order and nowMs through TaskStateComparator. Only the
        // first three sorted tasks get rows.
        val ordered = tasks.sortedWith(TaskStateComparator(priority.toList(), nowMs))
        val shown = ordered.take(3)
        for (slot in 0 until 3) {
            val task = shown.getOrNull(slot)
            if (task == null) {
                // INVISIBLE, unlike GONE, keeps the empty row's space, so the filled rows keep
                // their positions.
                views.setViewVisibility(taskRowIds[slot], View.INVISIBLE)
                continue
            }
            views.setViewVisibility(taskRowIds[slot], View.VISIBLE)
            val state = task.stateAt(nowMs)
            val plannedSec = task.plannedSec
            val plannedMinutes = plannedSec / 60
            // The remaining time is rounded up to whole minutes. For example, 1500 planned and
            // 1430 worked gives (70 + 59) / 60 = 2.
            val remainingMinutes = ((plannedSec - task.workedSecAt(nowMs)) + 59) / 60
            // RemoteViews calls setBackgroundResource by name, which swaps in the running chip for
            // the running task.
            views.setInt(taskRowIds[slot], "setBackgroundResource", if (state == TaskStatus.RUNNING) R.drawable.widget_task_chip_running else R.drawable.widget_task_chip)

            val isDone = state == TaskStatus.DONE
            views.setViewVisibility(doneIconIds[slot], if (isDone) View.VISIBLE else View.GONE)
            views.setViewVisibility(statusIconIds[slot], if (isDone) View.GONE else View.VISIBLE)
            if (!isDone) {
                // Done rows show the done icon untinted. Every other state tints the status icon;
                // only running and paused get their own colors.
                val tone = when (state) {
                    TaskStatus.RUNNING -> R.color.widget_progress_running
                    TaskStatus.PAUSED -> R.color.widget_progress_paused
                    else -> R.color.widget_text_chip
                }
                tintView(context, views, statusIconIds[slot], tone)
            }

            // The style is the column index into progressBarIds: 0 is the running bar, 1 is the
            // other bar and 2 is the done bar.
            val style = when (state) {
                TaskStatus.DONE -> 2
                TaskStatus.RUNNING -> 0
                else -> 1
            }
            // Progress is in thousandths to match the bar maximum of 1000. For example, 900 worked
            // of 1500 planned gives 600. A zero plan avoids the division and shows 0.
            val progress = if (plannedSec > 0) task.workedSecAt(nowMs) * 1000 / plannedSec else 0
            for (progressIndex in progressBarIds[slot].indices) {
                // Only the bar for this style stays visible; the other two are set to GONE.
                views.setViewVisibility(progressBarIds[slot][progressIndex], if (progressIndex == style) View.VISIBLE else View.GONE)
            }
            views.setProgressBar(progressBarIds[slot][style], 1000, if (isDone) 1000 else progress, false)

            val (timeText, timeColorRes) = when (state) {
                TaskStatus.DONE -> "انجام شد" to R.color.widget_progress_done
                TaskStatus.RUNNING -> "${toPersianDigits(remainingMinutes)} دقیقه مانده" to R.color.widget_progress_running
                TaskStatus.PAUSED -> "${toPersianDigits(remainingMinutes)} دقیقه مانده" to R.color.widget_progress_paused
                else -> "${toPersianDigits(plannedMinutes)} دقیقه" to R.color.widget_text_muted
            }
            // The time label is drawn first so its real width can be taken off the title's width.
            val timeBitmap = TextBitmapRenderer.renderTextBitmap(context, timeText, 11f, 700, 1000f, 1, false)
            views.setImageViewBitmap(timeLabelIds[slot], timeBitmap)
            tintView(context, views, timeLabelIds[slot], timeColorRes)
            // Pixel width back to dp.
            val timeWidthDp = timeBitmap.width / context.resources.displayMetrics.density
            // The title gets the row width left after paddings, icon and time label.
            val titleWidth = widthSp - 28f - 20f - 14f - 8f - 10f - timeWidthDp
            setTextImageWithDefaults(context, views, taskTitleIds[slot], task.title, 12.5f, if (state == TaskStatus.RUNNING) 700 else 400, if (isDone) R.color.widget_text_muted else R.color.widget_text_primary, titleWidth)
            // A done row opens the home screen; any other row opens its own task, with the id
            // URI-encoded.
            val tapUri = if (isDone) "saimo://widget/home"
            else "saimo://widget/task?id=" + Uri.encode(task.id)
            views.setOnClickPendingIntent(taskRowIds[slot], openUriPendingIntent(slot + 1, context, tapUri))
        }
        return views
    }

    // Texts

    private fun toPersianDigits(value: Int): String {
        // Example: adding 1728 maps '5' (U+0035) to U+06F5. Characters that are not digits, such
        // as a minus sign, pass through unchanged.
        val text = value.toString()
        val chars = ArrayList<Char>(text.length)
        for (ch in text) {
            // Shift ASCII digits to the Extended Arabic-Indic digits.
            chars.add(if (ch in '0'..'9') ch + 1728 else ch)
        }
        return chars.joinToString("")
    }

    private fun progressSummary(summary: TodaySummary, nowMs: Long): String {
        val done = summary.countDone(nowMs)
        val total = summary.tasks.size
        // This branch covers the case where countDone reports every task; otherwise the text reads
        // "done of total tasks done".
        if (done == total) {
            return "همه\u200cی کارها انجام شد"
        }
        return toPersianDigits(done) + " از " + toPersianDigits(total) + " کار انجام شد"
    }

    /**
     * A TodaySummary reaches here only when its task list is empty.
     */
    private fun emptyMessage(data: HomeWidgetRenderer): String = when (data) {
        PlaceholderState.EMPTY -> "برای دیدن برنامه\u200cی امروز وارد سایمو شوید"
        PlaceholderState.LOADING -> "برنامه\u200cی امروز را در سایمو ببینید"
        is TodaySummary -> "برای امروز کاری نچیده\u200cاید"
        else -> throw NoWhenBranchMatchedException()
    }

    // Streak

    private fun bindStreak(context: Context, views: RemoteViews, summary: TodaySummary): Boolean {
        // The return value says whether the badge is shown. The Today widget uses it to hide the
        // time caption.
        val streak = summary.streak
        if (streak == null) {
            views.setViewVisibility(R.id.streakBadge, View.GONE)
            return false
        }
        views.setViewVisibility(R.id.streakBadge, View.VISIBLE)
        // Multiplier text inside the badge
        setTextImageWithDefaults(context, views, R.id.streakMultiplier, toPersianDigits(streak.level) + "×", 11f, 800, R.color.widget_accent)
        return true
    }

    private fun buildStreakLabel(summary: TodaySummary, nowMs: Long): Pair<String, Int>? {
        val streak = summary.streak
        // No streak, or a streak without a plan, gives no label. Callers then show the progress
        // summary or hide the label.
        if (streak == null || !streak.hasPlan) {
            return null
        }
        // Time worked since the streak data was fetched counts against the remaining time.
        var workedSinceFetch = 0
        for (task in summary.tasks) {
            // Each task adds the seconds it gained between fetchedAtMs and nowMs, as reported by
            // workedSecAt. This lets the countdown move between snapshot writes.
            workedSinceFetch += task.workedSecAt(nowMs) - task.workedSecAt(streak.fetchedAtMs)
        }
        // Example: remainingSec 900 with 300 worked since the fetch gives 600, shown as 10
        // minutes. The floor of 0 stops an overshoot from going negative.
        val remainingSec = max(0, streak.remainingSec - workedSinceFetch)
        if (!streak.countedToday && remainingSec > 0) {
            // Rounded up, so 601 seconds shows as 11 minutes.
            val text = toPersianDigits((remainingSec + 59) / 60) + " دقیقه تا حفظ ضریب"
            return text to R.color.widget_accent
        }
        // Reached when the day was already counted or no time is left.
        return "امروز حساب شد" to R.color.widget_progress_done
    }

    // Bars

    /** Draws one bar per task and returns the width of the drawn bars in dp. */
    private fun drawTaskBars(
        context: Context,
        views: RemoteViews,
        summary: TodaySummary,
        nowMs: Long,
        availableWidth: Float,
        barHeight: Float,
        maxBarWidth: Float,
        summaryTextSize: Float,
    ): Float {
        val tasks = summary.tasks
        var plannedSec = 0
        for (task in tasks) {
            plannedSec += task.plannedSec
        }
        var workedSec = 0
        for (task in tasks) {
            workedSec += task.workedSecAt(nowMs)
        }
        // Worked and planned minutes
        setTextImageWithDefaults(context, views, R.id.workedMinutes, toPersianDigits(workedSec / 60), summaryTextSize, 800, R.color.widget_text_primary)
        // Both totals are truncated to whole minutes, so 899 seconds shows as 14.
        setTextImageWithDefaults(context, views, R.id.plannedMinutes, "از " + toPersianDigits(plannedSec / 60) + " دقیقه", 10.5f, 400, R.color.widget_text_muted)

        val density = context.resources.displayMetrics.density
        // Each bar needs 16dp including its 5dp gap.
        val maxBars = max(1, floor((availableWidth + 5f) / 16f).toInt())
        val (shownTasks, hiddenCount) = if (tasks.size > maxBars) {
            // One slot is kept for the "+N" overflow marker. Example: 9 tasks with maxBars 7 keep
            // 6 bars and 1 marker, with 3 tasks hidden.
            val keep = max(1, maxBars - 1)
            val shown = tasks.take(keep).toMutableList()
            // A running task always keeps a bar, in the last slot.
            val running = tasks.firstOrNull { it.stateAt(nowMs) == TaskStatus.RUNNING }
            if (running != null && !shown.contains(running)) {
                // The running task takes the last kept slot, and the task that was there joins the
                // hidden count. A running task already among the first ones stays where it is.
                shown[keep - 1] = running
            }
            shown to (tasks.size - shown.size)
        } else {
            tasks to 0
        }

        val slotCount = shownTasks.size + (if (hiddenCount > 0) 1 else 0)
        val gaps = (slotCount - 1) * 5f
        // Bars share the space evenly but never grow past maxBarWidth. Example: 4 slots with 15dp
        // of gaps in 160.6dp gives min(18, 36.4) = 18.
        val barWidth = min(maxBarWidth, (availableWidth - gaps) / slotCount)
        // Both sizes are at least 1 pixel, because Bitmap.createBitmap rejects zero sizes.
        val bitmapWidth = max(1, ((slotCount * barWidth + gaps) * density).toInt())
        val bitmapHeight = max(1, (barHeight * density).toInt())
        val barWidthPx = barWidth * density
        // Each color is a separate bitmap painted in white. tintView colors each one, and the
        // layout stacks them.
        val trackBitmap = createBitmap(bitmapWidth, bitmapHeight, context)
        val doneBitmap = createBitmap(bitmapWidth, bitmapHeight, context)
        val runningBitmap = createBitmap(bitmapWidth, bitmapHeight, context)
        val pausedBitmap = createBitmap(bitmapWidth, bitmapHeight, context)
        val overflowBitmap = createBitmap(bitmapWidth, bitmapHeight, context)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.WHITE
        val gapPx = density * 5f
        // Bars are laid out from right to left; each layer is tinted separately.
        for ((index, task) in shownTasks.withIndex()) {
            // Index 0 sits at the right edge, and each later bar moves one bar width plus one gap
            // to the left.
            val right = bitmapWidth - (barWidthPx + gapPx) * index
            val rect = RectF(right - barWidthPx, 0f, right, bitmapHeight.toFloat())
            val radius = barWidthPx / 2
            Canvas(trackBitmap).drawRoundRect(rect, radius, radius, paint)
            val state = task.stateAt(nowMs)
            val planned = task.plannedSec
            val fraction = when {
                state == TaskStatus.DONE -> 1f
                // A not-started task draws no fill even if it reports worked time.
                state != TaskStatus.NOT_STARTED && planned > 0 -> task.workedSecAt(nowMs).toFloat() / planned
                else -> 0f
            }
            if (fraction > 0f) {
                val target = when (state) {
                    // The paused layer takes every state other than done or running that has
                    // progress.
                    TaskStatus.DONE -> doneBitmap
                    TaskStatus.RUNNING -> runningBitmap
                    else -> pausedBitmap
                }
                // The fill is at least one bar width tall, so its rounded ends form a full cap,
                // and the fraction is capped at 1 so overruns stay inside the track.
                val fillHeight = max(barWidthPx, rect.height() * fraction.coerceAtMost(1f))
                Canvas(target).drawRoundRect(RectF(rect.left, rect.bottom - fillHeight, rect.right, rect.bottom), radius, radius, paint)
            }
        }
        if (hiddenCount > 0) {
            // The marker sits in the slot after the last shown bar, to its left.
            val right = bitmapWidth - (barWidthPx + gapPx) * shownTasks.size
            val rect = RectF(right - barWidthPx, 0f, right, bitmapHeight.toFloat())
            val radius = barWidthPx / 2
            Canvas(trackBitmap).drawRoundRect(rect, radius, radius, paint)
            val label = TextBitmapRenderer.renderTextBitmap(context, toPersianDigits(hiddenCount) + "+", 10.5f, 900, 1000f, 1, false)
            // The "+N" label is centered in its track slot on its own layer, so it gets the
            // primary text color.
            Canvas(overflowBitmap).drawBitmap(label, rect.centerX() - label.width / 2f, rect.centerY() - label.height / 2f, null)
        }
        val layers = listOf(
            Triple(R.id.barTrack, trackBitmap, R.color.widget_bar_track),
            Triple(R.id.barDone, doneBitmap, R.color.widget_progress_done),
            Triple(R.id.barRunning, runningBitmap, R.color.widget_progress_running),
            Triple(R.id.barPaused, pausedBitmap, R.color.widget_progress_paused),
            Triple(R.id.barOverflow, overflowBitmap, R.color.widget_text_primary),
        )
        for ((viewId, bitmap, colorRes) in layers) {
            views.setImageViewBitmap(viewId, bitmap)
            tintView(context, views, viewId, colorRes)
        }
        // The bars are only an image, so the track carries the done summary for accessibility.
        views.setContentDescription(R.id.barTrack, progressSummary(summary, nowMs))
        // The truncated pixel width converted back to dp, which callers subtract from their width.
        return trackBitmap.width / context.resources.displayMetrics.density
    }

    private fun createBitmap(width: Int, height: Int, context: Context): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Each bitmap is tagged with the display density so that any code using it reads its
        // pixels at that density.
        bitmap.density = context.resources.displayMetrics.densityDpi
        return bitmap
    }

    // Views

    private fun openUriPendingIntent(requestCode: Int, context: Context, uri: String): PendingIntent {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // setPackage limits the ACTION_VIEW to this app's own activities.
        intent.setPackage(context.packageName)
        // NEW_TASK lets the activity start from outside an activity context. SINGLE_TOP reuses the
        // instance already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * Text is shown as a rendered bitmap in an image view. The content description carries the
     * same string so screen readers can still read it.
     */
    fun setTextImage(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        text: String,
        textSizeSp: Float,
        weight: Int,
        colorRes: Int,
        textMaxWidth: Float = 1000f,
        maxLines: Int = 1,
        centered: Boolean = true,
    ) {
        val bitmap = TextBitmapRenderer.renderTextBitmap(
            context,
            text,
            textSizeSp,
            weight,
            textMaxWidth,
            maxLines,
            centered,
        )
        views.setImageViewBitmap(viewId, bitmap)
        views.setContentDescription(viewId, text)
        tintView(context, views, viewId, colorRes)
    }

    /**
     * Same as setTextImage but always with one line.
     */
    fun setTextImageWithDefaults(
        context: Context,
        views: RemoteViews,
        viewId: Int,
        text: String,
        textSizeSp: Float,
        weight: Int,
        colorRes: Int,
        textMaxWidth: Float = 1000f,
        centered: Boolean = true,
    ) = setTextImage(context, views, viewId, text, textSizeSp, weight, colorRes, textMaxWidth, centered = centered)

    private fun tintView(context: Context, views: RemoteViews, viewId: Int, colorRes: Int) {
        // From Android 12 the color is set through WidgetHelper. Older versions pass the resolved
        // color to the ImageView's setColorFilter, which recolors the white pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            WidgetHelper.setTintColor(views, viewId, colorRes)
        } else {
            // Older versions get the resolved color as a filter.
            views.setInt(viewId, "setColorFilter", context.getColor(colorRes))
        }
    }
}
}
