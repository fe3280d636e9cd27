/*
 * Month boundaries and weekday names, all taken from the device's default calendar and time zone.
 */
package com.example.oa.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	/**
	 * @return 本月1日零点的时间戳(单位毫秒)
	 */
	public static long getFirstDayOfThisMonthTimeStamp() {
		return firstDayOfMonth(0).getTimeInMillis();
	}

	/**
	 * @return 上月1日零点的时间戳(单位毫秒)
	 */
	public static long getFirstDayOfLastMonthTimeStamp() {
		return firstDayOfMonth(-1).getTimeInMillis();
	}

	/**
	 * @return 上个月的月份(1-12)
	 */
	public static int getLastMonthOfYear() {
		return firstDayOfMonth(-1).get(Calendar.MONTH) + 1;
	}

	private static Calendar firstDayOfMonth(int offset) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// The day is set to 1 before the month shift, so on March 31 an offset of -1 gives
		// February 1 rather than an overflowed date.
		c.add(Calendar.MONTH, offset);
		return c;
	}

	/**
	 * 星期几(跟在"星期"之后)
	 * @param date 日期，null表示今天
	 */
	public static String DateToWeek(Date date) {
		Calendar c = Calendar.getInstance();
		if (date != null) {
			c.setTime(date);
		}
		// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one gives the index into the
		// character string.
		return String.valueOf("日一二三四五六".charAt(c.get(Calendar.DAY_OF_WEEK) - 1));
	}
}
