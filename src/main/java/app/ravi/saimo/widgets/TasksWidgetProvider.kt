/*
 * A second widget provider that behaves exactly as TodayWidgetProvider.
 */
package app.ravi.saimo.widgets

class TasksWidgetProvider : TodayWidgetProvider()
