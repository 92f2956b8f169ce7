/*
 * Moves an engine error onto the UI thread, where handleError posts the log and shows the closing
 * alert.
 */
package jp.fendano

/**
 * An engine error ends the talk with the error alert, e.g. err 17 gives "Other-error-errorCode-17".
 */
class ErrorRunnable(private val handler: VideoChatViewActivity.RtcEventHandler, private val err: Int) : Runnable {
    override fun run() {
        handler.activity.handleError("Other-error-errorCode-$err")
    }
}
