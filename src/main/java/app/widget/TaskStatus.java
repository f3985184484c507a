/*
 * Lists the four states that WidgetTask.stateAt can report.
 */
package app.widget;

public enum TaskStatus {
    DONE, RUNNING, PAUSED, NOT_STARTED,
}
