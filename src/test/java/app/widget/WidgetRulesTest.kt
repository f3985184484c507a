/*
 * Plain JUnit tests of the pure rules behind both widgets, with no Android runtime. They cover
 * worked seconds at a given time, the state a task is in at that time, the comparator that orders
 * rows by a status list, and TodaySummary's count of done tasks. Every case fixes the time in
 * milliseconds, so the results are exact.
 */
package app.widget

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules that both widgets draw from: worked time, a task's state and the rows' order. */
class WidgetRulesTest {
  @Test
  fun workedTimeIsCappedAndNeverRunsBackwards() {
    val running = WidgetTask("a", "A", 40, 30, 10_000L, false)
    // 30 s plus (25,500 − 10,000) ms of running gives 45.5 s, which is capped at the 40 planned.
    assertEquals(40, running.workedSecAt(25_500L))
    // A time before the start adds nothing, so the value stays 30.
    assertEquals(30, running.workedSecAt(5_000L))
    // A done task reports its planned 40 s, even though it has 0 worked.
    assertEquals(40, WidgetTask("b", "B", 40, 0, null, true).workedSecAt(0L))
  }

  @Test
  fun stateFollowsFlagsAndPlannedTime() {
    // At 60,000 ms the worked time reaches the 60 s planned, so the task is DONE without the flag.
    assertEquals(TaskStatus.DONE, WidgetTask("a", "A", 60, 0, 0L, false).stateAt(60_000L))
    assertEquals(TaskStatus.RUNNING, WidgetTask("a", "A", 60, 0, 0L, false).stateAt(59_000L))
    // With no planned time only the done flag makes a task done.
    assertEquals(TaskStatus.PAUSED, WidgetTask("b", "B", 0, 5, null, false).stateAt(0L))
    assertEquals(TaskStatus.NOT_STARTED, WidgetTask("c", "C", 60, 0, null, false).stateAt(0L))
  }

  @Test
  fun comparatorRanksByItsListAndCountDoneByStateNow() {
    val reached = WidgetTask("a", "A", 60, 0, 0L, false)
    val paused = WidgetTask("b", "B", 60, 5, null, false)
    val fresh = WidgetTask("c", "C", 60, 0, null, false)
    val order = listOf(TaskStatus.PAUSED, TaskStatus.DONE)
    // NOT_STARTED is missing from the list, so it sorts first.
    assertEquals(listOf(fresh, paused, reached), listOf(reached, paused, fresh).sortedWith(TaskStateComparator(order, 60_000L)))
    // Done is counted by state at 60,000 ms, so the task that reached its plan counts without the
    // flag: 1.
    assertEquals(1, TodaySummary(arrayListOf(reached, paused, fresh), "", null).countDone(60_000L))
  }
}
