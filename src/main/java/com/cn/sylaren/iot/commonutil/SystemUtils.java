/*
 * Process-level helpers: a sleep in seconds, running a shell command and collecting its standard
 * output, and detecting the platform from system properties. exec picks its shell from
 * WhrPublicConstants.OS, while detectOs reads os.name and java.vm.vendor directly; failures are
 * logged and come back as null instead of being thrown.
 */
package com.cn.sylaren.iot.commonutil;

import com.cn.sylaren.iot.constants.EnumRunPlatform;
import com.cn.sylaren.iot.constants.WhrPublicConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: 【SystemUtils】
 * @Description: 【系统相关工具类】
 */
public class SystemUtils {
	private static final Logger log = LoggerFactory.getLogger(SystemUtils.class);

	/**
	 * 停止的当前线程
	 * 
	 * @Methods Name 【sleep】
	 * @param second
	 *            要停止的秒数
	 */
	public static void sleep(int second) {
		try {
			// Multiplying by 1000L makes the product a long, so large second counts don't overflow
			// int; on an interrupt the method logs it and returns early.
			Thread.sleep(second * 1000L);
		} catch (InterruptedException e) {
			if (log.isErrorEnabled()) {
				log.error(e.toString());
			}
		}
	}

	/**
	 * 执行某条命令
	 * 
	 * @Methods Name 【exec】
	 * @param command
	 *            要执行的命令
	 * @param waitFor
	 *            是否等待执行，true为是，false为否
	 * @return 命令的结果，执行失败时返回null
	 */
	public static String exec(String command, boolean waitFor) {
		Runtime runtime = Runtime.getRuntime();
		try {
			Process process;
			// An OS string containing "win" selects cmd /c; anything else, including a null OS,
			// selects bash -c, so the command text must suit that shell.
			if (WhrPublicConstants.OS != null && WhrPublicConstants.OS.toLowerCase().contains("win")) {
				String[] commands = new String[] { "cmd", "/c", command };
				process = runtime.exec(commands);
			} else {
				String[] commands = new String[] { "/bin/bash", "-c", command };
				process = runtime.exec(commands);
			}
			InputStream in = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				// Lines are joined without separators, so output "a\nb" comes back as "ab".
				sb.append(line);
			}
			// The output is read first, so a command that fills the pipe is not left waiting on it.
			if (waitFor) {
				process.waitFor();
			}
			reader.close();
			process.getOutputStream().close();
			process.getErrorStream().close();
			return sb.toString();
		} catch (IOException | InterruptedException e) {
			if (log.isErrorEnabled()) {
				log.error(e.toString());
			}
			return null;
		}
	}

	/**
	 * 检测当前平台
	 * 
	 * @Methods Name 【detectOs】
	 * @return 当前平台值
	 */
	public static EnumRunPlatform detectOs() {
		EnumRunPlatform result;
		Properties props = System.getProperties();
		// Locale.ENGLISH keeps lowercasing the same under any default locale; os.name is checked
		// before the VM vendor, and anything unmatched counts as Linux.
		String name = props.getProperty("os.name").toLowerCase(Locale.ENGLISH);
		String vendor = props.getProperty("java.vm.vendor").toLowerCase(Locale.ENGLISH);
		if (name.contains(EnumRunPlatform.Windows.toString())) {
			result = EnumRunPlatform.Windows;
		} else if (vendor.contains(EnumRunPlatform.Android.toString())) {
			result = EnumRunPlatform.Android;
		} else {
			result = EnumRunPlatform.Linux;
		}
		return result;
	}
}
