/*
 * Wraps a lambda as a TimerTask and passes the running task to it, so the action can cancel its
 * own schedule.
 */
package jp.fendano

import java.util.TimerTask

internal class ScheduleTask(val action: (TimerTask) -> Unit) : TimerTask() {
    override fun run() {
        action(this)
    }
}
