/*
 * Turns a pair of "yyyy-MM-dd HH:mm:ss" timestamps into a short label, and picks a web host from
 * the build's brand and build type.
 */
package jp.fendano.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import jp.fendano.BuildConfig

/**
 * Returns null when either string fails to parse. Only the start time is printed, followed by the
 * separator, and the end time only decides whether seconds appear.
 */
fun getTimeString(startTime: String, endTime: String): String? {
    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    simpleDateFormat.timeZone = TimeZone.getTimeZone("JST")

    // A ParseException becomes null here, so bad input gives a null result instead of throwing.
    val st = try {
        simpleDateFormat.parse(startTime)
    } catch (e: ParseException) {
        null
    }
    val et = try {
        simpleDateFormat.parse(endTime)
    } catch (e: ParseException) {
        null
    }

    val startCal = Calendar.getInstance()
    val endCal = Calendar.getInstance()
    var timeStr: String? = null
    if (st != null && et != null) {
        startCal.time = st
        endCal.time = et
        // Seconds are shown only when either time has a non-zero seconds field
        timeStr = if (startCal.get(Calendar.SECOND) != 0 || endCal.get(Calendar.SECOND) != 0) {
            // For example, start seconds 00 and end seconds 15 select this pattern, so a 10:00:00
            // start prints as 10:00:00.
            val fmt1 = SimpleDateFormat("M/d HH:mm:ss")
            "${fmt1.format(st)} 〜 "
        } else {
            val fmt1 = SimpleDateFormat("M/d HH:mm")
            "${fmt1.format(st)} 〜 "
        }
    }
    return timeStr
}

/**
 * Recomputed on each access. Any brand other than the two checked falls to the default host, and
 * only the "debug" build type picks a staging host.
 */
val withLIVEHost: String get() {
    val brand = BuildConfig.BRAND
    return if (brand == "girls") {
        if (BuildConfig.BUILD_TYPE == "debug") {
            "https://fanstage-girls-web-staging.example"
        } else {
            "https://girls.fanstage.example"
        }
    } else if (brand == "vtuber") {
        if (BuildConfig.BUILD_TYPE == "debug") {
            "https://fanstage-vtuber-web-staging.example"
        } else {
            "https://vtuber.fanstage.example"
        }
    } else {
        if (BuildConfig.BUILD_TYPE == "debug") {
            "https://fanstage-web-staging.example"
        } else {
            "https://www.fanstage.example"
        }
    }
}
