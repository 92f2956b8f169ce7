/*
 * Runs on the UI thread and ends the talk when the engine reports a lost connection.
 */
package jp.fendano

class ConnectionLostRunnable(private val handler: VideoChatViewActivity.RtcEventHandler) : Runnable {
    override fun run() {
        handler.activity.handleError("Connection-Lost")
    }
}
