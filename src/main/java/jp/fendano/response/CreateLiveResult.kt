/*
 * Declares CreateLiveResult, a class in the response package with no members.
 */
package jp.fendano.response

class CreateLiveResult
