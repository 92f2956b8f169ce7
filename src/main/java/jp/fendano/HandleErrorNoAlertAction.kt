package jp.fendano

import jp.fendano.api.APIClient
import kotlin.jvm.internal.Ref

/**
 * param.element is read when the action runs, not when it is built, and any post failure is only
 * printed.
 */
internal class HandleErrorNoAlertAction(private val param: Ref.ObjectRef<Map<String, Any>>) :
    () -> Unit {
    override fun invoke() {
        try {
            APIClient.postLiveLog(param.element)
        } catch (e: Exception) {
            println(e)
        }
    }
}
