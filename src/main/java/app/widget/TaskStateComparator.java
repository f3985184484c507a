/*
 * Orders tasks by where each task's status at one fixed instant falls in a caller-supplied status
 * list, so the list sets the ranking.
 */
package app.widget;

import java.util.Comparator;
import java.util.List;

public final class TaskStateComparator implements Comparator<WidgetTask> {
    public final List<TaskStatus> order;
    public final long nowMs;

    public TaskStateComparator(List<TaskStatus> order, long nowMs) {
        this.order = order;
        this.nowMs = nowMs;
    }

    @Override
    public int compare(WidgetTask widgetTask, WidgetTask other) {
        // A status missing from order gets index -1 and therefore sorts before every listed
        // status.
        return Integer.compare(order.indexOf(widgetTask.stateAt(nowMs)), order.indexOf(other.stateAt(nowMs)));
    }
}
