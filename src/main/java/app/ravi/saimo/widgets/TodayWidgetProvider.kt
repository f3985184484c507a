/*
 * Turns each home-screen callback into a redraw of all widgets or a rescheduling of the refresh
 * alarm. Which widget ids arrive does not matter.
 */
package app.ravi.saimo.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.widget.HomeWidgetRenderer

/**
 * HomeWidgetRenderer draws every placed widget of both providers at once, so TasksWidgetProvider
 * answers the home screen the same way.
 */
open class TodayWidgetProvider : AppWidgetProvider() {
  override fun onUpdate(context :Context, appWidgetManager :AppWidgetManager, appWidgetIds :IntArray) =
    HomeWidgetRenderer.updateAllWidgets(context)

  // The drawing depends on the size options.
  override fun onAppWidgetOptionsChanged(context :Context, appWidgetManager :AppWidgetManager, appWidgetId :Int, newOptions :Bundle) =
    HomeWidgetRenderer.updateAllWidgets(context)

  // With no widget left, this cancels the refresh alarm.
  override fun onDisabled(context :Context) = HomeWidgetRenderer.scheduleNextRefresh(context)

  // scheduleNextRefresh's alarm
  override fun onReceive(context :Context, intent :Intent) =
    if(intent.action == "app.ravi.saimo.widgets.REFRESH") HomeWidgetRenderer.updateAllWidgets(context)
    else super.onReceive(context, intent)
}
