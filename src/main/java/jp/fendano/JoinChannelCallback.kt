/*
 * Prints to standard output whether joining the messaging channel succeeded or failed, and does
 * nothing else.
 */
package jp.fendano

import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback

class JoinChannelCallback : ResultCallback<Void> {
    override fun onSuccess(responseInfo: Void?) {
        println("join channel success")
    }

    override fun onFailure(errorInfo: ErrorInfo?) {
        println("join channel failed")
    }
}
