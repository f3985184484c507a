/*
 * Holds one day's widget content: the task list, a date string and an optional streak. Equality,
 * hash and text cover all three fields. It can also count how many tasks are done at a given time.
 */
package app.widget;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class TodaySummary extends HomeWidgetRenderer {
    public final ArrayList<WidgetTask> tasks;
    public final String date;
    public final WidgetStreak streak;

    public TodaySummary(ArrayList<WidgetTask> tasks, String date, WidgetStreak streak) {
        this.tasks = tasks;
        this.date = date;
        this.streak = streak;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TodaySummary)) {
            return false;
        }
        TodaySummary other = (TodaySummary) obj;
        // tasks and date must be non-null here and in hashCode; only streak may be null, and it is
        // compared null-safely.
        if (!tasks.equals(other.tasks) || !date.equals(other.date) || !Intrinsics.areEqual(streak, other.streak)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = ((tasks.hashCode() * 31) + date.hashCode()) * 31;
        return hash + (streak == null ? 0 : streak.hashCode());
    }

    public String toString() {
        return "Today(tasks=" + tasks + ", date=" + date + ", streak=" + streak + ")";
    }

    /**
     * Counts tasks whose status at nowMs is DONE, including tasks that reached their planned time
     * while running but are not flagged done.
     */
    public int countDone(long nowMs) {
        int n = 0;
        for (WidgetTask widgetTask : tasks) {
            // The pre-increment is checked for wrapping below zero, which would take more than
            // Integer.MAX_VALUE done tasks.
            if (widgetTask.stateAt(nowMs) == TaskStatus.DONE && ++n < 0) {
                throw new ArithmeticException("Count overflow has happened.");
            }
        }
        return n;
    }
}
