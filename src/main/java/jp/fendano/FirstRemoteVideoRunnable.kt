/*
 * Posts the remote view setup to the UI thread, where view changes must be made.
 */
package jp.fendano

/**
 * Shows the checker's first decoded video.
 */
class FirstRemoteVideoRunnable(private val handler: VideoChatViewActivity.RtcEventHandler, private val uid: Int) : Runnable {
    override fun run() {
        handler.activity.setupRemoteVideo(uid)
    }
}
