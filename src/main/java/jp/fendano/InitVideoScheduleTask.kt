/*
 * Timer task that passes itself to the supplied callback on every run.
 */
package jp.fendano

import java.util.TimerTask

class InitVideoScheduleTask(private val timerTask: (task: TimerTask) -> Unit): TimerTask() {
    override fun run() {
        timerTask(this)
    }
}
