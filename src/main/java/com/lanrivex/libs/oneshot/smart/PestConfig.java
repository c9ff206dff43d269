/*
 * Provisions a Wi-Fi device by encoding a password, and optionally the SSID and BSSID of the
 * current access point, into a series of SSID strings and broadcasting them as hidden-network
 * scans. startP starts a StartThread, which registers mReceiver and repeats sendData while
 * isWorking holds. sendData calls startConfigInner, which builds the payload through PackManager
 * and hands the resulting SSIDs to sendProbeRequest. The receiver and the worker share
 * property.scanning and property.errorId: each scan waits until the receiver clears scanning, and
 * any error id above zero aborts the run. When the worker ends it posts StopThread, which removes
 * the added networks and re-enables the user's own networks.
 */
package com.lanrivex.libs.oneshot.smart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class PestConfig implements ISmartConfig {

	// The receiver clears these on the main thread while the worker thread fills them.
	private List<String> netSsidLst = new CopyOnWriteArrayList<String>();
	/**
	 * Network ids of the added SSIDs; rebuilt from netSsidLst on every sendProbeRequest call.
	 */
	private List<Integer> netIds = new CopyOnWriteArrayList<Integer>();
	/**
	 * Quoted SSID strings of the user's networks that sendProbeRequest disabled; clearNetList
	 * re-enables them.
	 */
	private List<String> userConfigs = new CopyOnWriteArrayList<String>();
	
	/**
	 * Shared with mReceiver: scanning is set before each startScan and cleared by the receiver,
	 * and errorId above zero stops the send loop.
	 */
	private ConfigProperty property = null;
	private Context context = null;
	private IntentFilter mIntentFilter = null;
	/**
	 * Created without a Looper argument, so it posts to the thread that constructed this object;
	 * StopThread runs there.
	 */
	private Handler handler = new Handler();

	
	/**
	 * Keeps the StartThread loop and the scan waits going; stopConfig and any failed sendData
	 * clear it.
	 */
	private boolean isWorking = false;
	private String ssid = null;
	// ssid given by the caller; when null the connected network's ssid is used
	private String param_ssid = null;
	/**
	 * Lets the first scan of a run skip the one-second pause; only startP resets it, so later
	 * sendData rounds keep pausing.
	 */
	private boolean isFirst = true;
	
	/**
	 * Listens for scan completion, Wi-Fi on/off and network state changes; mReceiver is registered
	 * with this filter only while StartThread runs.
	 */
	PestConfig(Context context) {
		this.context = context;
		mIntentFilter = new IntentFilter();
		property = new ConfigProperty();
		mIntentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	}



	
	/**
	 * Removes each added SSID by looking up its quoted form among the configured networks, then
	 * re-enables the user networks recorded in userConfigs if Wi-Fi is on. It finishes with a
	 * forced clearOurSsids pass that also catches leftover networks.
	 */
	private void clearNetList()
	{
		WifiManager wifiManager = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);
		for (String configSsid : netSsidLst) {
			String SSID = String.format("\"%s\"", configSsid);
			int nId = -1;
			if(wifiManager.getConfiguredNetworks()!=null)
				for (WifiConfiguration wifiConf : wifiManager.getConfiguredNetworks()) {
					if (wifiConf.SSID.equals(SSID)) {
						nId = wifiConf.networkId;
						break;
					}
				}

			if (nId >= 0) {
				wifiManager.removeNetwork(nId);
			}
		}
		
		netSsidLst.clear();
		
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (String userConfig : userConfigs) {
				int nId = -1;

				for (WifiConfiguration wifiConf : configs) {
					if (wifiConf.SSID.equals(userConfig)) {
						nId = wifiConf.networkId;
					}
				}
				if (nId >= 0)
					if(wifiManager.isWifiEnabled())
						wifiManager.enableNetwork(nId, false);
			}

		}

		userConfigs.clear();
		clearOurSsids(true);
	}

	
	private void clearNetIdList()
	{
		WifiManager wifiManager = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);
		for (int nId: netIds)
		{
			if (nId >= 0) {
				wifiManager.removeNetwork(nId);
			}
		}
		netIds.clear();
	}
	
	
	
	

	/**
	 * Converts MHz to a channel number: 2437 gives (2437-2407)/5 = 6, 2484 gives 14, and 5180
	 * gives 5180/5-1000 = 36.
	 */
	private int ieee80211_frequency_to_channel(int freq) {
		return (freq < 2484) ? (freq - 2407) / 5 : (freq == 2484) ? 14
				: (freq / 5 - 1000);
	}

	/**
	 * Runs a single send with payload type 1 on the calling thread, without the receiver
	 * registration that StartThread performs.
	 */
	@Override
	public boolean startConfig(String passWord) throws OneShotException {
		return sendData(passWord, (byte) 1);

	}

	
	
	
	
	/**
	 * Returns false when there is no BSSID, which makes sendData stop the loop. It throws error
	 * 101 when Wi-Fi is off, 102 without connection info, and 103 when no channel of 14 or below
	 * is found.
	 */
	private boolean startConfigInner(String passWord, byte type)
			throws OneShotException {

		boolean ret = false;
		WifiManager wm = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);
		if ( wm == null )
			return ret;
		
		// make sure wifi is on
		if (!wm.isWifiEnabled()) {
			property.errorId = 101;
			throw new OneShotException(property.errorId);
		}

		clearOurSsids(false);
		WifiInfo wifiInfo = wm.getConnectionInfo();
		if ( wifiInfo == null ) {
			property.errorId = 102;
			throw new OneShotException(property.errorId);
		}
		
		String bssid = wifiInfo.getBSSID();
		if (bssid == null || "".equals(bssid)) {
			return ret;
		}

		if (param_ssid == null) {
			this.ssid = wifiInfo.getSSID();
			// From API 17 on, getSSID wraps the name in quotes, so they are removed here.
			if ((getAndroidSDKVersion() > 16) && this.ssid.startsWith("\"")
					&& this.ssid.endsWith("\"")) {
				this.ssid = this.ssid.substring(1, (this.ssid.length() - 1));
			}
		} else
			this.ssid = param_ssid;
		
				
		// The channel comes from the scan result whose BSSID matches the connected access point;
		// it stays 0 if there is no match.
		property.channel = 0;
		List<ScanResult> scanResults = wm.getScanResults();
		boolean need5G = false;
		for (ScanResult scanResult : scanResults) {
			if (scanResult.BSSID.equalsIgnoreCase(wifiInfo.getBSSID())) {
				property.channel = this.ieee80211_frequency_to_channel(scanResult.frequency);
				if (property.channel > 14)
					need5G = true;
			}
		}

		// connected on 5GHz: look for a 2.4GHz access point with the same ssid
		if (need5G)
		{
			// The channel ends up as the last same-SSID result's channel, so a 5 GHz entry listed
			// after a 2.4 GHz one still triggers error 103.
			for (ScanResult scanResult : scanResults) {
				if (scanResult.SSID.equalsIgnoreCase(this.ssid)) {
					property.channel = this
							.ieee80211_frequency_to_channel(scanResult.frequency);
					if ( property.channel <= 14)
						bssid = scanResult.BSSID;
				}
			}
		}
		
		// we only support 2.4ghz
		if (property.channel > 14) {	
			property.errorId = 103;
			throw new OneShotException(property.errorId);
		}
		PackManager pm = new PackManager(this.property);
		ArrayList<String> netList = new ArrayList<String>();
		ArrayList<byte[]> ssidLst = new ArrayList<byte[]>();

		// Type 1 sends the password followed by marker 1, then the raw BSSID bytes with marker 2
		// only when the SSID fails isAssic, then the SSID with marker 4. Any other type sends only
		// the password followed by the type byte itself.
		if ( type == 1 ) {
			ssidLst.add(pm.getBytes(passWord));
			ssidLst.add(new byte[] { 1 });
			if (!pm.isAssic(this.ssid)) {
				ssidLst.add(pm.hexStr2Str(bssid.replaceAll(":", "")));
				ssidLst.add(new byte[] { 2 });
			}
			ssidLst.add(pm.getBytes(this.ssid));
			ssidLst.add(new byte[] { 4 });
		}
		else {
			ssidLst.add(pm.getBytes(passWord));
			ssidLst.add(new byte[] { type });
		}
			
        netList.addAll(pm
				.preparePacks(ssidLst));
        // OneShotException is passed on to sendData. Other failures are logged and leave ret
        // false.
        try{
        	this.sendProbeRequest(wm, netList);
        	ret = true;
		}	
		catch (OneShotException ex) {
			throw ex;
		}
		catch (Exception ex1) {
			ex1.printStackTrace();
		}
		return ret;
	}

	
	
	
	
	/**
	 * Deletes every configured network whose unquoted SSID passes isOurSsid. Without mustClear it
	 * only does this while netSsidLst is empty, so networks of a running session are left alone.
	 */
	private void clearOurSsids(boolean mustClear) {

		WifiManager wm = (WifiManager) this.context
				.getSystemService(Context.WIFI_SERVICE);

		if (netSsidLst.size() == 0 || mustClear) {
			List<WifiConfiguration> configs = wm.getConfiguredNetworks();
			// null while wifi is disabled
			if (configs != null)
			for (WifiConfiguration wifiConfig : configs) {
				String ssid = wifiConfig.SSID;
				if ((ssid.startsWith("\"")) && (ssid.endsWith("\"")))
					ssid = ssid.substring(1, (ssid.length() - 1));
				if (this.isOurSsid(ssid.getBytes())) {
					wm.removeNetwork(wifiConfig.networkId);
				}
			}
			if (mustClear)
				netSsidLst.clear();
		}
	}

	/**
	 * Checks the SSID's layout. It needs at least 7 bytes, and the first four bytes must have 01
	 * as their top bits. Each set bit in the low six bits of byte 3 adds one length byte. For
	 * example, 0x43 gives two length bytes; if they hold 5 and 3, the message is 8 bytes long, and
	 * the total must be 6+2+8 = 16.
	 */
	private boolean isOurSsid(byte[] bSSID) {
		boolean retval = false;

		if (bSSID.length < 7) {
			return retval;
		}

		// The most significant two bits should always be 01
		for (int i = 0; i < 4; i++) {
			if ((bSSID[i] & 0xC0) != 0x40) {
				return retval;
			}
		}

		// Count the number of bytes encoding message length
		int mask = 0x01;
		int numMsgLengthBytes = 0;
		for (int i = 0; i < 6; i++) {
			if ((bSSID[3] & 0x3F & mask) == mask) {
				++numMsgLengthBytes;
			}
			mask <<= 1;
		}

		int msgLength = 0;
		for (int i = 0; i < numMsgLengthBytes; i++) {

			if (4 + i >= bSSID.length) {
				return retval;
			}

			msgLength += (bSSID[4 + i] & 0x3F);
		}

		if (msgLength > 0 && msgLength <= 26) {
			int lenWithHeader = 6 + numMsgLengthBytes + msgLength;
			if (lenWithHeader != bSSID.length) {
				return retval;
			} else {
				// verify message CRC and digest CRC
				PackManager pm = new PackManager(this.property);

				// The CRC over all bytes but the last two must be stored as (crc & 0x3F) + 0x3F.
				// The raw CRC is then written back into that byte, because the digest CRC is
				// computed over it.
				byte msgCRC = pm.calCRC8(bSSID, bSSID.length - 2);

				if ((msgCRC & 0x3F) + 0x3F == bSSID[bSSID.length - 2]) {
					bSSID[bSSID.length - 2] = msgCRC;
				} else {
					return retval;
				}

				byte digestCRC = pm.calCRC8(bSSID, bSSID.length - 1);

				if ((digestCRC & 0x3F) + 0x3F == bSSID[bSSID.length - 1]) {
					retval = true;
				} else {
					return retval;
				}

			}
		}

		return retval;
	}

	
	
	
	@Override
	public void stopConfig() {
		isWorking = false;
	}
	// //////////////////////private function/////////////////////
	private int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer
					.valueOf(Build.VERSION.SDK_INT);
		} catch (NumberFormatException e) {
			Log.e(e.toString(), e.getMessage());
		}
		return version;
	}

	/**
	 * Disables every configured network that has another SSID and is not one of ours, recording it
	 * for later re-enabling. It then adds each new SSID as a hidden open network with priority 50,
	 * collects their ids, and cycles them through scans.
	 */
	List<Integer> sendProbeRequest(WifiManager wifiManager, List<String> ssids) throws Exception {

		for (WifiConfiguration wifiConfig : wifiManager
				.getConfiguredNetworks()) {
			String ssid = wifiConfig.SSID;
			if (ssid == null) {
				continue;
			}
			
			if ((ssid.startsWith("\"")) && (ssid.endsWith("\"")))
			{
				ssid = ssid.substring(1, (ssid.length() - 1));
			}
			
			// Runs only when this.ssid is set, and skips the network the phone is using, so it
			// stays enabled.
			if (( this.ssid != null && !this.ssid.equals(ssid) ) ) {	
				if (!this.netSsidLst.contains(ssid) ) {
					
					if (!this.userConfigs.contains(wifiConfig.SSID)) {
						this.userConfigs.add(wifiConfig.SSID);
					}
					if(wifiManager.isWifiEnabled())
						wifiManager.disableNetwork(wifiConfig.networkId);
				}
			}
		}
		// Duplicate SSIDs are skipped, so one network is added per distinct string.
		for (String tmpssid : ssids)
		{
			if(netSsidLst.contains(tmpssid))
				continue;
			netSsidLst.add(tmpssid);
			WifiConfiguration netconf = new WifiConfiguration();
			netconf.SSID =String.format("\"%s\"", tmpssid);
			netconf.BSSID = null;
			netconf.preSharedKey = null;
			netconf.wepKeys = new String[4];
			netconf.wepTxKeyIndex = 0;						
			netconf.priority = 50;
			netconf.hiddenSSID = true;							
			netconf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);										
			netconf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			netconf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			netconf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
			netconf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
			netconf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			netconf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			netconf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			netconf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			wifiManager.addNetwork(netconf);
		}		
		// The ids are looked up again after adding, because addNetwork's return value is not kept.
		netIds.clear();
		for (String ssid : netSsidLst)
		{
			String SSID = String.format("\"%s\"", ssid);
			int nId = -1;
			for (WifiConfiguration wifiConf : wifiManager.getConfiguredNetworks()) {
				if (wifiConf.SSID.equals(SSID)) {
					nId = wifiConf.networkId;
					break;
				}
			}
			if ( nId >= 0 )
				netIds.add(nId);
		}	
		
		this.sendProbeRequest(wifiManager, netIds, true);
		return netIds;
	}
	
	/**
	 * For each id, waits in 10 ms steps until the receiver reports that the previous scan
	 * finished. It returns when isWorking turns false and throws when errorId is set. With
	 * needLoop false only the first id is handled.
	 */
	void sendProbeRequest(WifiManager wifiManager, List<Integer> oldId, boolean needLoop) throws Exception {
		
		for (int ssididx : oldId){			
			// wait until the previous scan has delivered its results
			while (property.scanning)
			{
				Thread.sleep(10);
				if (!isWorking) {
					return;
				}
				if(property.errorId > 0)
					throw new OneShotException(property.errorId);
			}
			
			if(!isFirst) {
				Thread.sleep(1000);
			}
			if(isFirst)
				isFirst = false;
			
			if (!isWorking) {
				return;
			}
			if(property.errorId > 0)
				throw new OneShotException(property.errorId);
			
			// Toggling the network and then calling startScan makes the hidden SSID appear in the
			// probe requests of that scan.
			if(wifiManager.isWifiEnabled())
				wifiManager.disableNetwork(ssididx);
			Thread.sleep(100);
			if(wifiManager.isWifiEnabled())
				wifiManager.enableNetwork(ssididx, false);
			Thread.sleep(100);		
			
			System.out.println("SCAN start");
			property.scanning = true;
			wifiManager.startScan();

			if (!needLoop)
				break;
		}
	}

	@Override
	public boolean sendData(String data) {
		return this.sendData(data, (byte) 8);
	}
	
	/**
	 * Clears errorId before each round. Any failure or false result calls stopConfig, which ends
	 * the StartThread loop. OneShotException still reaches the caller.
	 */
	private boolean sendData(String data, byte type) {
		boolean ret = true;
		this.isWorking = true;
		property.errorId = 0;
		try {
			ret = this.startConfigInner(data, type);
		} catch (OneShotException e) {
			ret = false;
			throw e;
		} catch (Exception e) {
			ret = false;
		} finally {
			if (!ret)
				stopConfig();
		}

		return ret;
	}
	
	public ConfigProperty getProperty() {
		return this.property;
	}
	
	/**
	 * Worker started by startP; it keeps the receiver registered for exactly the duration of the
	 * send loop.
	 */
	class StartThread implements Runnable {
		WifiManager wifiManager = null;
		String passWord = null;
		byte type = 1;
		public void setWifiManager(WifiManager wifiManager) {
			this.wifiManager = wifiManager;
		}
		
		public void setPassWord(String passWord) {
			this.passWord = passWord;
		}
		
		public void setType(byte type) {
			this.type = type;
		}
		
		@Override
		public void run() {
			try {
				context.registerReceiver(mReceiver, mIntentFilter);	
				while (isWorking) {
					if ( !sendData(this.passWord, this.type) )
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Cleanup is posted to the handler rather than run here, and errorId and scanning
				// are reset so the next startP begins in a neutral state.
				handler.post(new StopThread());
				try {
					context.unregisterReceiver(mReceiver);
				} catch (Exception e) {
					e.printStackTrace();
				}
				property.errorId = 0;
				property.scanning = false;
			}
		}
	}
	
	class StopThread implements Runnable {
		@Override
		public void run() {
			try {
				PestConfig.this.clearNetList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Clears scanning when results arrive. When the network becomes unavailable it sets errorId
	 * 102 and cleans up; when Wi-Fi is disabled it sets 101. Clearing scanning in these error
	 * cases lets the waiting worker see the error instead of looping.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
				property.scanning = false;
			}else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION ) )
			{
				try{
					Parcelable parcelableExtra = intent
							.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (null != parcelableExtra) {
						NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
						boolean isConnected = networkInfo.isAvailable();
						if( !isConnected ) {
							property.errorId = 102;
							property.scanning = false;
							PestConfig.this.clearNetList();
						}
						
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			else {	
				try
				{
					int wifiState = intent
							.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
							
					switch(wifiState)
					{
						case WifiManager.WIFI_STATE_DISABLING:
							PestConfig.this.clearNetList();
							break;
						case WifiManager.WIFI_STATE_DISABLED:
							property.errorId = 101;
							property.scanning = false;
							break;
						case WifiManager.WIFI_STATE_ENABLED:
							// When Wi-Fi comes back on, networks left over from an earlier run are
							// removed.
							PestConfig.this.clearOurSsids(true);
							break;
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	
	/**
	 * Ignored while a run is active. A null ssid makes startConfigInner use the connected
	 * network's SSID.
	 */
	void startP(WifiManager wifiManager, String ssid, String passWord, byte type) {
		if (!isWorking) {
			param_ssid = ssid;
			isWorking = true;
			isFirst = true;
			StartThread t = new StartThread();
			t.setPassWord(passWord);
			t.setType(type);
			t.setWifiManager(wifiManager);
			(new Thread(t)).start();
		}
	}
	
	void startP(WifiManager wifiManager, String passWord) {
		startP(wifiManager, null, passWord, (byte) 1);
	}

}
