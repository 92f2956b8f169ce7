/*
 * Wraps a single non-null LiveDetail under the field name result.
 */
package jp.fendano.response

data class LiveDetailApiResponse(
    val result: LiveDetail
)
