/*
 * Turns a name into a one-letter group key taken from the first non-blank character.
 */
package com.example.oa.util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 姓名拼音首字母，用于同事录分组
 */
public class PinYinUtil {

	/**
	 * @return 姓名第一个字的拼音首字母(大写)，不是字母或汉字时为"#"
	 */
	public static String getFirstSpell(String name) {
		if (name == null || name.trim().length() == 0) {
			return "#";
		}
		char c = name.trim().charAt(0);
		// pinyin4j gives null for a character without a Chinese reading, so a Latin letter is kept
		// as it is. A character with several readings uses the first one. For example "zhang"
		// gives "Z" and "3x" gives "#".
		String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
		if (pinyin != null && pinyin.length > 0) {
			c = pinyin[0].charAt(0);
		}
		c = Character.toUpperCase(c);
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}
}
