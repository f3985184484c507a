/*
 * Holds one timed task, from which the worked time and status at any instant are derived.
 * workedSec is the time stored so far. While runningSinceMs is set, workedSecAt adds the whole
 * seconds elapsed since that moment, capped at plannedSec. stateAt builds on workedSecAt, and both
 * TaskStateComparator and TodaySummary call stateAt.
 */
package app.widget;

import kotlin.jvm.internal.Intrinsics;

public final class WidgetTask {
    public final String id;
    public final String title;
    public final int plannedSec;
    public final int workedSec;
    /**
     * Start of the current run in epoch ms, or null when the task is not running.
     */
    public final Long runningSinceMs;
    public final boolean done;

    public WidgetTask(String id, String title, int plannedSec, int workedSec, Long runningSinceMs,
               boolean done) {
        this.id = id;
        this.title = title;
        this.plannedSec = plannedSec;
        this.workedSec = workedSec;
        this.runningSinceMs = runningSinceMs;
        this.done = done;
    }

    public int workedSecAt(long epochMs) {
        // A done task reports its full planned time whatever workedSec holds.
        if (done) return plannedSec;
        int worked = workedSec;
        if (runningSinceMs != null) {
            // Integer division truncates to whole seconds, and a clock reading before the start
            // counts as 0. For example, workedSec 100, started 2500 ms ago, with plannedSec 600,
            // gives 102.
            long delta = (epochMs - runningSinceMs) / 1000;
            if (delta < 0) delta = 0;
            // The sum is formed in long before the cap, so it cannot overflow int, and the cap
            // keeps the cast within int range.
            worked = (int) Math.min(plannedSec, worked + delta);
        } else {
            worked = Math.min(plannedSec, worked);
        }
        return worked;
    }

    public TaskStatus stateAt(long epochMs) {
        // The plannedSec > 0 check stops a zero-length task from counting as done just because 0
        // >= 0; such a task instead falls through to its flags.
        if (done || (plannedSec > 0 && workedSecAt(epochMs) >= plannedSec)) {
            return TaskStatus.DONE;
        } else if (runningSinceMs != null) {
            return TaskStatus.RUNNING;
        } else if (workedSec > 0) {
            return TaskStatus.PAUSED;
        } else {
            return TaskStatus.NOT_STARTED;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WidgetTask)) return false;
        WidgetTask that = (WidgetTask) o;
        if (!Intrinsics.areEqual(id, that.id)) return false;
        if (!Intrinsics.areEqual(title, that.title)) return false;
        if (plannedSec != that.plannedSec) return false;
        if (workedSec != that.workedSec) return false;
        if (!Intrinsics.areEqual(runningSinceMs, that.runningSinceMs)) return false;
        return done == that.done;
    }

    @Override
    public int hashCode() {
        // id and title must be non-null here, even though equals compares them null-safely.
        int result = id.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + Integer.hashCode(plannedSec);
        result = 31 * result + Integer.hashCode(workedSec);
        result = 31 * result + (runningSinceMs == null ? 0 : runningSinceMs.hashCode());
        result = 31 * result + Boolean.hashCode(done);
        return result;
    }

    @Override
    public String toString() {
        return "WidgetTask(id=" + id + ", title=" + title + ", plannedSec=" + plannedSec + ", workedSec=" + workedSec + ", runningSinceMs=" + runningSinceMs + ", done=" + done + ")";
    }
}
