/*
 * Wraps WaitInfo entries keyed by string together with a suspend flag.
 */
package jp.fendano.response

data class WaitInfoMap(val result: Map<String, WaitInfo>, val suspend: Boolean)
