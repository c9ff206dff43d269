/*
 * Static string helpers: null and blank checks, regex checks for phone numbers, integers, numbers
 * and letter/digit/CJK text, zero padding, quote and HTML tag removal, path separator fixing and
 * Java object serialisation. The methods keep no state; they share only the precompiled patterns
 * and the logger. isNumeric, isChinese, padNumber and stringFilter all go through isEmpty, so they
 * treat null and "" the same way.
 */
package com.cn.sylaren.iot.commonutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: 【StringUtils】
 * @Description: 【字符串工具类】
 */
@SuppressWarnings({ "AlibabaAvoidManuallyCreateThread", "AlibabaUndefineMagicConstant" })
public class StringUtils {
	static final String PATERN_PHONE_NUMBER = "1([\\d]{10})|((\\+[0-9]{2,4})?\\(?[0-9]+\\)?-?)?[0-9]{7,8}";
	// Matches the whole string as an optional sign followed by digits, e.g. "-42" matches and
	// "4.2" does not; it checks only the characters, not whether the value fits an int.
	static final Pattern PATTERN_INTEGER = Pattern.compile("^[-+]?[\\d]*$");
	// Like PATTERN_INTEGER, but dots may appear among the digits, so "-12.5" matches and "1e3"
	// does not.
	static final Pattern PATTERN_DOUBLE = Pattern.compile("^[-+]?[.\\d]*$");

	private static final Logger log = LoggerFactory.getLogger(StringUtils.class);

	/**
	 * 将某个实体序列化
	 * 
	 * @Methods Name 【serialize】
	 * @param object
	 *            要序列化的实体
	 * @return 序列化后的字节数组，失败时返回null
	 */
	@Deprecated
	public static byte[] serialize(Object object) {
		// Returns the Java-serialised bytes of the object, or null when writing fails, e.g. when
		// the object is not Serializable; a failure while closing either stream is only logged.
		ObjectOutputStream objectOut = null;
		ByteArrayOutputStream memOut = null;
		try {
			// 序列化
			memOut = new ByteArrayOutputStream();
			objectOut = new ObjectOutputStream(memOut);
			objectOut.writeObject(object);
			return memOut.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			if (objectOut != null) {
				try {
					objectOut.close();
				} catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error("流关闭失败:" + e);
					}
				}
			}

			if (memOut != null) {
				try {
					memOut.close();
				} catch (IOException e) {
					if (log.isErrorEnabled()) {
						log.error("流关闭失败:" + e);
					}
				}
			}
		}
	}

	/**
	 * 删除'与"字符
	 *
	 * @param str
	 *            原字符串,可以为null
	 * @return 返回null或删除了'与"字符后的字符串
	 */
	@Deprecated
	public static String removeQuotes(String str) {
		if (str != null) {
			return str.replace("'", "").replace("\"", "");
		} else {
			return null;
		}
	}

	/**
	 * 字符串转Ascii
	 */
	@Deprecated
	public static String string2Ascii(String str) {
		// Each char's decimal code is appended with no separator, e.g. "AB" gives "6566"; str must
		// not be null.
		StringBuilder asc = new StringBuilder();
		int length = str.length();
		for (int i = 0; i < length; i++) {
			char c = str.charAt(i);
			asc.append((int) c);
		}
		return asc.toString();
	}

	/**
	 * 将'与"字符替换为HTML编码
	 *
	 * @param str
	 *            原字符串,不可为null
	 */
	@Deprecated
	public static String replaceQuotes(String str) {
		return str.replace("'", "&#39;").replace("\"", "&quot;");
	}

	/**
	 * 删除HTML标签
	 *
	 * @param str
	 *            源字符串，如果传入null，方法返回null
	 * @return 删除后的字符串
	 */
	@Deprecated
	@SuppressWarnings("all")
	public static String removeHtml(String str) {
		if (str == null) {
			log.error("源字符串为null，无法删除html标签");
			return null;
		}

		int startPos = 0, endEndPos = 0;
		// Each pass searches from the start and cuts the first '<' through the first '>' after it,
		// until no such pair is left: "a<b>c</b>" becomes "ac", an unclosed "a<b" is returned
		// unchanged, and a '>' before any '<' is kept.
		while (startPos >= 0) {
			try {
				startPos = str.indexOf('<');
				// 只查找'<'之后的'>'
				endEndPos = startPos >= 0 ? str.indexOf('>', startPos) : -1;
				if (startPos >= 0 && endEndPos >= 0) {
					str = str.substring(0, startPos) + str.substring(endEndPos + 1);
				} else {
					break;
				}
			} catch (Exception ex) {
				if (log.isErrorEnabled()) {
					log.error(ex.toString());
				}
				return null;
			}
		}
		return str;
	}

	/**
	 * 使用0来补缺数字如果原字符串长度大于或等于所需长度,则返回原字符串本身(不裁剪)
	 *
	 * @param number
	 *            需缺省的数字,可以为null或空字符串
	 * @param wantedLength
	 *            需缺省后所需的长度
	 * @return 缺省完毕后的字符串
	 */
	public static String padNumber(String number, int wantedLength) {
		// 如果原数字为空
		if (isEmpty(number)) {
			number = "";
		}
		// Zeros are inserted at the front until wantedLength is reached: ("42", 5) gives "00042"
		// and (null, 3) gives "000"; a longer input is returned as is.
		StringBuilder result = new StringBuilder(number);
		while (result.length() < wantedLength) {
			result.insert(0, '0');
		}
		return result.toString();
	}

	/**
	 * 修正系统路径为当前操作系统使用的路径
	 * 
	 * @Methods Name 【fixSystemPath】
	 * @param systemPath
	 *            原有的系统路径
	 * @return 修正后的系统路径
	 */
	@Deprecated
	public static String fixSystemPath(String systemPath) {
		// 空值
		if (systemPath == null) {
			return null;
		}

		// 将"\"、"//"和"/"统一替换为当前系统的路径分隔符
		systemPath = systemPath.replace("\\", File.separator).replace("//", File.separator).replace("/",
				File.separator);

		// The replacements run in this order, so on a '/' system "C:\dir//x" becomes "C:/dir/x".
		return systemPath;
	}

	@SuppressWarnings("AlibabaUndefineMagicConstant")
	public static boolean isPhoneNumber(String phoneNumber) {
		if (phoneNumber == null) {
			return false;
		}
		// Only 11-character input reaches the pattern, which must match the whole string: either
		// '1' plus ten digits, such as "13812345678", or a number with an area code, such as
		// "010-1234567".
		if (phoneNumber.length() != 11) {
			return false;
		}
		String pattern = "1([\\d]{10})|((\\+[0-9]{2,4})?\\(?[0-9]+\\)?-?)?[0-9]{7,8}";
		return Pattern.matches(pattern, phoneNumber);
	}

	/**
	 * 检查字符串是否为Integer数值
	 *
	 * @param str
	 *            要检查的字符串,可以为null
	 * @return boolean
	 */
	public static boolean isInteger(String str) {
		if (str == null || "".equals(str)) {
			return false;
		}
		// 验证字符串是否为数字整型
		Matcher isInteger = PATTERN_INTEGER.matcher(str);
		return isInteger.matches();
	}

	/**
	 * 检查字符串是否为数值
	 *
	 * @param str
	 *            要检查的字符串
	 * @return boolean
	 */
	public static boolean isNumeric(String str) {
		if (isEmpty(str)) {
			return false;
		}
		// 验证是否是数字整型或浮点型
		Matcher isNumber = PATTERN_DOUBLE.matcher(str);
		return isNumber.matches();
	}

	/**
	 * 检查字符串是否只包含字母、数字或汉字
	 */
	public static boolean isChinese(String str) {
		// Every char must be an ASCII letter, a digit or in U+4E00 to U+9FA5, so "abc中文1" passes
		// and "a b" fails.
		if (!isEmpty(str)) {
			// 支持字母、数字和中文
			String regex = "[a-zA-Z0-9\\u4E00-\\u9FA5]+";
			return Pattern.matches(regex, str);
		}
		return false;
	}

	/**
	 * 判断字符串是否为空 当字符串为null或长度为0则返回true
	 *
	 * @param str
	 *            要判断的字符串
	 * @return true或false
	 */
	public static boolean isEmpty(String str) {
		return (str == null || str.length() == 0);
	}

	public static boolean isNotEmpty(String str) {
		return (!isEmpty(str));
	}

	/**
	 * 判断字符串是否为空格 当字符串为null或长度为0或字符串全为空格或为制表符（同\t）则返回true
	 *
	 * @param str
	 *            要判断的字符串
	 * @return true或false
	 */
	public static boolean isBlank(String str) {
		// trim drops every char up to U+0020, so newlines and other control characters also count
		// as blank.
		return (str == null || str.length() == 0 || str.trim().length() == 0);
	}

	public static boolean isNull(Object object) {
		return (object == null);
	}

	public static boolean isNotNull(Object object) {
		return (!isNull(object));
	}

	/**
	 * 过滤字符串，只剩下数字和字母和汉字
	 */
	public static String stringFilter(String str) {
		// Null or empty input gives null, not ""; otherwise chars outside letters, digits and
		// U+4E00 to U+9FA5 are removed, e.g. "a-b 中!" gives "ab中".
		if (isEmpty(str)) {
			return null;
		}
		// 只保留字母、数字和汉字，清除其他字符
		String regEx = "[^0-9a-zA-Z\\u4E00-\\u9FA5]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}
}
