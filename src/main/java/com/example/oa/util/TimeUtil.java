/*
 * Turns second and millisecond timestamps into display text: relative ages for list rows,
 * formatted dates and the days left before a deadline. It also parses dotted dates back into
 * milliseconds. All formatting goes through getStrTimeFromLong, which expects milliseconds.
 */
package com.example.oa.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import android.text.format.DateFormat;

/**
 * 时间显示工具
 */
public class TimeUtil {

	/**
	 * 列表中显示的时间：刚刚、N分钟前、N小时前，一天以前显示日期
	 * @param time 时间戳(单位秒；本机发送的汇报以毫秒记，也按秒显示)
	 */
	public static String convertTime(long time) {
		// Values above 10^11 are read as milliseconds and cut to seconds, so both units reach the
		// same comparison below.
		if (time > 100000000000L)
			time /= 1000;
		long diff = System.currentTimeMillis() / 1000 - time;
		// Future times (negative diff) and ages of one day or more show the date. Otherwise a diff
		// of 150 gives "2分钟前" and a diff of 7300 gives "2小时前".
		if (diff < 0 || diff >= 24 * 3600) {
			return getStrTimeFromLong(time * 1000, "yyyy-MM-dd kk:mm");
		} else if (diff < 60) {
			return "刚刚";
		} else if (diff < 3600) {
			return diff / 60 + "分钟前";
		}
		return diff / 3600 + "小时前";
	}

	/**
	 * 上月的分组标题，如"5月"
	 */
	public static String getLastMonth() {
		return DateUtil.getLastMonthOfYear() + "月";
	}

	/**
	 * @param time 时间戳(单位毫秒)
	 * @param pattern 格式，如"yyyy.MM.dd"
	 */
	public static String getStrTimeFromLong(long time, String pattern) {
		return DateFormat.format(pattern, time).toString();
	}

	/**
	 * @param time 毫秒时间戳的数字字符串
	 */
	public static String getStrTime(String time, String pattern) {
		// Long.parseLong throws NumberFormatException when the text is not a plain number.
		return getStrTimeFromLong(Long.parseLong(time), pattern);
	}

	/**
	 * 距截止日期的天数
	 * @param endTime 截止时间(单位秒)
	 */
	public static String getDayNum(long endTime) {
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(endTime * 1000);
		// Both ends are moved to midnight first, so a deadline at 09:00 tomorrow is 1 day away
		// even at 23:00 today. Rounding absorbs days that last 23 or 25 hours. A deadline earlier
		// today gives "剩余0天", and one two days ago gives "超期2天".
		long days = Math.round((startOfDay(end) - startOfDay(Calendar.getInstance())) / (24 * 3600 * 1000.0));
		return days >= 0 ? "剩余" + days + "天" : "超期" + (-days) + "天";
	}

	/**
	 * Changes the Calendar it is given to that day's midnight, then returns that instant in
	 * milliseconds.
	 */
	private static long startOfDay(Calendar c) {
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * @param date 日期，如"2014.03.05"或"2014.3.5"
	 * @return 当天零点的时间戳(单位毫秒)，无法解析时为0
	 */
	public static long getLongTime(String date) {
		try {
			return new SimpleDateFormat("yyyy.MM.dd").parse(date).getTime();
		} catch (ParseException e) {
			// Text that cannot be parsed is logged and gives 0 instead of an exception.
			e.printStackTrace();
			return 0;
		}
	}
}
