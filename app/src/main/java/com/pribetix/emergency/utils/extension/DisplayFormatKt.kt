/*
 * Turns raw numbers into display text: message timestamps become Chinese relative or calendar
 * labels, byte counts become B, KB, MB or GB with one decimal, and millisecond durations become
 * mm:ss.
 */
package com.pribetix.emergency.utils.extension

import java.text.DecimalFormat
import java.util.Calendar

/**
 * 聊天栏时间显示内容格式化
 */
fun formatChatTime(time: Long, now: Long = System.currentTimeMillis()): String {
    //用于显示的时间消息
    var temp: String
    //当前时间
    val curDate = Calendar.getInstance()
    curDate.timeInMillis = now
    //要显示的消息
    val pubDate = Calendar.getInstance()
    pubDate.timeInMillis = time
    // Within the 259200000 ms window the label depends on calendar days apart, not elapsed hours:
    // a message two hours old but sent before midnight yields 昨天, and a gap spanning three
    // calendar days falls through to the month-day label.
    if (curDate.timeInMillis - pubDate.timeInMillis < 259200000) {
        var t1 = curDate[Calendar.DAY_OF_YEAR]
        val t2 = pubDate[Calendar.DAY_OF_YEAR]
        if (curDate[Calendar.YEAR] > pubDate[Calendar.YEAR]) {
            // Across a year boundary, the current day is shifted by the length of the message's
            // year; for example Jan 1 is day 1+365=366, one day after a Dec 31 (day 365) message.
            t1 += pubDate.getActualMaximum(Calendar.DAY_OF_YEAR)
        }
        when (t1 - t2) {
            0 -> {
                val hh = String.format("%02d", pubDate[Calendar.HOUR_OF_DAY])
                val mm = String.format("%02d", pubDate[Calendar.MINUTE])
                temp = hh+":"+mm
            }
            1 -> temp = "昨天"
            2 -> temp = "前天"
            else -> temp = (pubDate[Calendar.MONTH] + 1).toString()+"月"+pubDate[Calendar.DAY_OF_MONTH]+"日"
        }
    } else {
        // Older messages show only month and day when sent in the current calendar year, with the
        // year prefixed otherwise.
        if (curDate[Calendar.YEAR] == pubDate[Calendar.YEAR]) {
            temp = (pubDate[Calendar.MONTH] + 1).toString()+"月"+pubDate[Calendar.DAY_OF_MONTH]+"日"
        } else {
            temp = pubDate[Calendar.YEAR].toString()+"年"+(pubDate[Calendar.MONTH] + 1)+"月"+pubDate[Calendar.DAY_OF_MONTH]+"日"
        }
    }
    return temp
}

/**
 * 格式化文件大小
 */
fun formatFileSize(size:Long):String{
    val df = DecimalFormat("0.0")
    // Each unit applies once the size reaches 1024 of the unit below: 1536 gives 1.5KB, and 1023
    // gives 1023B with no decimal.
    return when{
        size < 1024 -> "${size}B"
        size < 1024 * 1024 -> "${df.format(size / 1024f)}KB"
        size < 1024 * 1024 * 1024 -> "${df.format(size / (1024f * 1024f))}MB"
        else -> "${df.format(size / (1024f * 1024f * 1024f))}GB"
    }
}

/**
 * 格式化音频时长
 */
fun formatDuration(time:Long):String{
    val second = time / 1000
    // Minutes are not folded into hours, so 3723000 ms gives 62:03, and 125000 gives 02:05.
    val m = second / 60
    val s = second % 60
    val mm = String.format("%02d",m)//分
    val ss = String.format("%02d",s)//秒
    return "$mm:$ss"
}
