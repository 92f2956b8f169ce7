/*
 * Handed to the RTM login in createAndJoinChannel. Neither branch changes any state, so the talk
 * screen carries on whatever the result.
 */
package jp.fendano

import io.agora.rtm.ErrorInfo
import io.agora.rtm.ResultCallback

/**
 * The RTM login's outcome is only printed; errorInfo is ignored and nothing retries.
 */
class RtmLoginCallback : ResultCallback<Void> {
    override fun onSuccess(responseInfo: Void?) {
        println("join channel success")
    }

    override fun onFailure(errorInfo: ErrorInfo?) {
        println("join channel failed")
    }
}
