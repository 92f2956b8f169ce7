package jp.fendano.response

//トーク情報
data class TalkInfo(
    val end_time: String?
)
