/*
 * Holds the protocol byte codes, enums and runtime settings that the socket code shares. A static
 * initializer runs once when the class first loads. It sets the AES key and IV and works out the
 * run directory from the class path. It then reads config.properties from that directory and fills
 * the remaining settings, using a default where a key is absent. WhrHexDataAnalysis writes the
 * state codes and enums into its JSON results and uses the protocol enum to choose frame headers.
 */
package com.cn.ralrivia.commonutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class WhrPublicConstants {
	public final static byte BLANK_CHANNEL = 46;// .

	/**
	 * Single-byte status codes. analysisAfterDecryptedState compares a one-byte frame against
	 * RELOGIN and HEARTBEAT, and checks the first command byte against WIFI_VERSION together with
	 * a command length of 6.
	 */
	public final static byte RETURN_STATE_OFFLINE = (byte) 70;// F
	public final static byte RETURN_STATE_RELOGIN = (byte) 71;// G
	public final static byte RETURN_STATE_HEARTBEAT = (byte) 72;// H
	public final static byte RETURN_STATE_PCB_VERSION = (byte) 'T';
	public final static byte RETURN_STATE_WIFI_VERSION = (byte) 'R';
	public final static byte RETURN_STATE_UPGRADE_STATE = (byte) 'S';
	public final static byte RETURN_STATE_DISPLAY_UPGRADE_STATE = (byte) 'T';
	public final static byte RETURN_STATE_CONTROL_UPGRADE_STATE = (byte) 'U';
	public final static byte UNBIND_DEVICE = (byte) 'Q';// Q

	/**
	 * Frame source markers. The bytes '0', '1' and '9' are the same ones that encrypt writes as
	 * the head for Mac, UserId and UserId2, and that DEVICE_MODE carries.
	 */
	public final static byte FROM_ALI_BANLANCE = '/';// /
	@Deprecated
	public final static byte FROM_DEVICE_V1_PUBLISH = '0';// 0
	@Deprecated
	public final static byte FROM_APP_V1 = '1';// 1
	@Deprecated
	public final static byte FROM_DEVICE_FOR_GOME = '2';// 2
	@Deprecated
	public final static byte FROM_DEVICE_FOR_WEIXIN = '3';// 3
	@Deprecated
	public final static byte FROM_APP_V2_SUBSCRIBE = '9';// 9

	public final static byte FROM_APP_TO_INFO_BY_USERID_OBSOLETE = '5';// 5
	public final static byte FROM_INFO_TO_APP_BY_USERID_OBSOLETE = '4';// 4
	public final static byte FROM_INFO_TO_APP_BY_DEVICEID = '6';// 6

	/**
	 * Text forms of the codes above; the heartbeat request and the heartbeat response share one
	 * value.
	 */
	public static String tReloginMsg = "G";
	public static String tHeartbeatReqMsg = "H";
	public static String tHeartbeatResMsg = "H";
	public static String tOfflineMsg = "F";

	public static String key;
	public static String iv;

	public static Properties properties = new Properties();
	public static String OS;
	public static String RUN_PATH;
	@Deprecated
	public static String testIp;
	@Deprecated
	public static String zk_host;
	@Deprecated
	public static String zk_path;

	public static String SEND_DATALINES_URL;
	public static String LOCALIP;

	@Deprecated
	public static String infoServerUrl;

	// localip,sendUrl,zkhost,zkpath
	static {
		// Run order matters: RUN_PATH must be resolved before config.properties can be located. A
		// missing or unreadable file is only logged, and the getProperty calls after the try then
		// fall back to their defaults; infoServerUrl has no default and stays null.
		try {
			// 16-char AES key and IV
			key = "AES_KEY_PLACEHLD";
			iv = "AES_IV_PLACEHOLD";

			// Class-path root of the context class loader; when it is null, the JVM working
			// directory is used instead.
			URL resource = Thread.currentThread().getContextClassLoader().getResource("./");
			String temp_run_path = null;

			if (resource == null) {
				temp_run_path = System.getProperty("user.dir");
			} else {
				temp_run_path = resource.getPath();
			}

			// fix space in path
			temp_run_path = temp_run_path.replace("%20", " ");

			OS = System.getProperty("os.name");

			// Example on Windows: "/D:/app/" loses its leading and trailing slash and becomes
			// "D:/app".
			if (OS.toLowerCase().startsWith("win")) {
				temp_run_path = temp_run_path.replace("file://", "").replace("file:/", "").replace("file:\\", "");
				// extra head and tail splash in string
				// like "/D:/"
				if (temp_run_path.startsWith("/")) {
					temp_run_path = temp_run_path.substring(1, temp_run_path.length());
				}

				if (temp_run_path.endsWith("/")) {
					temp_run_path = temp_run_path.substring(0, temp_run_path.length() - 1);
				}
			} else {
				// Other systems keep a leading slash after the file: scheme is dropped. A path
				// that is just "/" is taken to mean Android, and the config is then read from
				// /assets as a class-path resource.
				temp_run_path = temp_run_path.replace("file://", "/").replace("file:/", "/").replace("file:\\", "\\");
				// like "/"
				if (temp_run_path.equals("/")) {
					OS = "android";
					temp_run_path = "/assets";
				}
			}

			System.out.println("Current OS is:" + OS);
			// Inside a jar the path ends in ".jar!/". For example, "/opt/app/svc.jar!/" is cut
			// after ".jar" to "/opt/app/svc.jar", and then cut at the last slash to the folder
			// "/opt/app".
			int jar_position = temp_run_path.indexOf(".jar!/");
			if (jar_position > 0) {
				temp_run_path = temp_run_path.substring(0, jar_position + 4);
				int last_splash = temp_run_path.lastIndexOf("/");
				RUN_PATH = temp_run_path.substring(0, last_splash);
			} else {
				RUN_PATH = temp_run_path;
			}
			System.out.println("current jar execute directory is : " + RUN_PATH);

			String path = RUN_PATH + File.separator + "config.properties";
			properties = new Properties();

			if (OS.equals("android")) {
				InputStream inputStream = WhrPublicConstants.class.getResourceAsStream(path);
				properties.load(inputStream);
				inputStream.close();
			} else {
				File file = new File(path);
				FileInputStream propertiesStream = new FileInputStream(file);
				properties.load(propertiesStream);
				propertiesStream.close();
			}
		} catch (FileNotFoundException e) {
			System.out.println("cannt find config.properties");
		} catch (IOException e) {
			System.out.println("load config.properties IO error");
		}

		// These lines run after the try, so the defaults apply whether or not the file was read.
		testIp = properties.getProperty("testIp", "trustIpListIsEmpty");
		zk_host = properties.getProperty("zk_host", "203.0.113.10:2181");
		zk_path = properties.getProperty("zk_path", "/whr-control-v2");

		SEND_DATALINES_URL = properties.getProperty("SEND_DATALINES_URL", "127.0.0.1");

		LOCALIP = NetworkUtils.getLocalIp();

		infoServerUrl = properties.getProperty("infoServerUrl");
		System.out.println("LOCAL IP ADDRESS:" + LOCALIP);
	}

	/**
	 * Values written as "state" in the JSON that WhrHexDataAnalysis returns.
	 */
	public enum RETURN_STATE {
		/**
		 * 掉线
		 */
		OFFLINE,
		/**
		 * 登录
		 */
		RELOGIN,
		/**
		 * 心跳
		 */
		HEARTBEAT,
		/**
		 * 无线版本状态
		 */
		WIFI_VERSION,
		/**
		 * 升级状态
		 */
		UPGRADE_STATE,
		/**
		 * PCB版本状态
		 */
		PCB_VERSION,
		/**
		 * 显示板升级状态
		 */
		DISPLAY_UPGRADE_STATE,
		/**
		 * 控制板升级状态
		 */
		CONTROL_UPGRADE_STATE,
		/**
		 * 设备解绑
		 */
		UNBIND,
		/**
		 * 控制信息
		 */
		MACHINE_STATE
	}

	/**
	 * Maps each source to its marker byte; analysisCommandState uses DEVICE's '0' when it rebuilds
	 * a frame.
	 */
	public enum DEVICE_MODE {
		/**
		 * 设备自己发来的消息
		 */
		DEVICE((byte) '0'),
		/**
		 * 老版本手机app全流程
		 */
		MOBILEV1((byte) '1'),
		/**
		 * GOME平台订阅
		 */
		GOME((byte) '2'),
		/**
		 * 微信平台订阅
		 */
		WECHAT((byte) '3'),
		/**
		 * 新版本SDK模式手机app全流程
		 */
		MOBILEV2((byte) '9');

		private byte value;

		private DEVICE_MODE(byte value) {
			this.value = value;
		}

		public byte getValue() {
			return value;
		}
	}

	/**
	 * 设备绑定状态
	 */
	public enum DEVICE_BINDMODE {
		/**
		 * 未进行绑定过（新电器）
		 */
		NOT_BIND,
		/**
		 * 已进行绑定
		 */
		BINDED,
		/**
		 * 已进行解绑
		 */
		UNBINDED,
		/**
		 * 等待手机验证success(AP模式)
		 */
		AP_WAITING_MOBILE_VERIFY
	}

	/**
	 * Selects the head and field layout that WhrHexDataAnalysis.encrypt builds.
	 */
	public enum WhrProtocalType {
		Mac/* 旧设备MAC解密 */, UserId/* 旧手机协议 */, UserId2/* 新手机采用最新SDK */
	}
}
