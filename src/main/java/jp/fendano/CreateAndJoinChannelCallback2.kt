package jp.fendano

import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback

/**
 * Prints the outcome only; a failed join is not retried here.
 */
class CreateAndJoinChannelCallback2 : ResultCallback<Void> {
    override fun onSuccess(responseInfo: Void?) {
        println("join channel success")
    }

    override fun onFailure(errorInfo: ErrorInfo?) {
        println("join channel failed")
    }
}
