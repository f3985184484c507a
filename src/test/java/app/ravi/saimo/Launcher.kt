/*
 * Acts as a home screen for the tests through Robolectric's app widget manager. place creates both
 * widgets, which makes their providers draw. remoteViews reads the views the shadow keeps in
 * private fields. show inflates those views at a given dp size and lays them out as a launcher
 * would, so that the size-dependent layout, visibility and pixels can be checked.
 */
package app.ravi.saimo

import android.appwidget.AppWidgetManager
import android.util.SizeF
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import app.ravi.saimo.widgets.TasksWidgetProvider
import app.ravi.saimo.widgets.TodayWidgetProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The home screen's part: places the widgets and shows them at a size, as a launcher does. */
object Launcher {
  /**
   * A getter that fetches the manager again on each access, so it always belongs to the current
   * test's application.
   */
  val manager :AppWidgetManager get() = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())

  /** Places one Today and one Tasks widget; the providers draw them (onUpdate). */
  fun place() = shadowOf(manager).createWidget(TodayWidgetProvider::class.java, R.layout.widget_today) to
    shadowOf(manager).createWidget(TasksWidgetProvider::class.java, R.layout.widget_tasks)

  /** The RemoteViews that the provider last sent for the widget, which the shadow keeps privately. */
  fun remoteViews(widgetId :Int) :RemoteViews {
    // These field names are the shadow's private internals. getValue throws for a widget id that
    // was never created.
    val info = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(manager), "widgetInfos").getValue(widgetId)
    return ReflectionHelpers.getField(info, "lastRemoteViews")
  }

  /** The widget as the launcher shows it at widthDp x heightDp, laid out. */
  fun show(widgetId :Int, widthDp :Int, heightDp :Int) :View {
    val context = RuntimeEnvironment.getApplication()
    // The SizeF overload makes RemoteViews that map several sizes pick the layout for this size.
    // That is how 320x150 and 320x260 get different Tasks layouts.
    val view = remoteViews(widgetId).apply(context, FrameLayout(context), null, SizeF(widthDp.toFloat(), heightDp.toFloat()))
    val density = context.resources.displayMetrics.density
    // Converts dp to pixels through the display density. For example, at density 2, 150 dp becomes
    // an exact 300 px.
    view.measure(View.MeasureSpec.makeMeasureSpec((widthDp * density).toInt(), View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec((heightDp * density).toInt(), View.MeasureSpec.EXACTLY))
    // Layout gives the view its measured width and height, which drawing it into a bitmap needs.
    view.layout(0, 0, view.measuredWidth, view.measuredHeight)
    return view
  }
}
