/*
 * Posts the given map as a live log when invoked as a no-argument function, without showing any
 * alert.
 */
package jp.fendano

import jp.fendano.api.APIClient

/**
 * Any post failure is only printed.
 */
internal class HandleErrorNoAlertAction(private val param: Map<String, Any>) :
    () -> Unit {
    override fun invoke() {
        try {
            APIClient.postLiveLog(param)
        } catch (e: Exception) {
            println(e)
        }
    }
}
