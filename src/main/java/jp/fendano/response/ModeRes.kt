/*
 * Carries a single mode flag that, being Boolean, cannot be null.
 */
package jp.fendano.response

data class ModeRes(
    val mode: Boolean
)
