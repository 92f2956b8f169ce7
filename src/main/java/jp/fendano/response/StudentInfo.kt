/*
 * Pairs a student's name with an image string, both non-null.
 */
package jp.fendano.response

data class StudentInfo(
    val name: String,
    val image: String
)
