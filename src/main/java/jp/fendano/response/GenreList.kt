/*
 * Declares GenreList, a class in the response package with no members.
 */
package jp.fendano.response

class GenreList
