package jp.fendano

import jp.fendano.api.APIClient

import kotlin.jvm.internal.Ref

class PostLiveLogTask(private val parameters: Ref.ObjectRef<Map<String, String?>>) : () -> Unit {
    override fun invoke() {
        try {
            // Reads element at run time; failures are printed, never rethrown.
            APIClient.postLiveLog(parameters.element as Map<String, Any>)
        } catch (e: Exception) {
            println(e)
        }
    }
}
