/*
 * Collects key/value pairs into one pending broadcast Intent and sends it to a receiver in the
 * com.htc.biservice package. PushBIData creates the Intent on first use, stamping the action,
 * app_id and a timestamp, then adds each pair. SendBIData resolves broadcast receivers through the
 * activity's PackageManager, targets the first receiver from that package and clears the pending
 * Intent. The activity comes from UnityPlayer.currentActivity, read once by reflection and cached.
 */
package com.htc.surfacehelper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class IBIService {

	private static final String TAG = "VD_BIService";
	private static HashMap<String, String> m_BIData = new HashMap<String, String>();
	/**
	 * The pending batch: null means nothing is queued, and it lives from the first PushBIData
	 * until the next SendBIData.
	 */
	private Intent m_intent = null;
	
	public IBIService() {
	}

	private Activity _unityActivity;

	Activity getActivity() {

		if (_unityActivity == null) {
			try {
				Class<?> classtype = Class
						.forName("com.unity3d.player.UnityPlayer");
				Field activityField = classtype
						.getDeclaredField("currentActivity");
				_unityActivity = (Activity) activityField
						.get(classtype);
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "ClassNotFoundException: [com.unity3d.player.UnityPlayer]");
			} catch (IllegalAccessException e) {
				Log.e(TAG, "IllegalAccessException: [com.unity3d.player.UnityPlayer]");
			} catch (NoSuchFieldException e) {
				Log.e(TAG, "NoSuchFieldException: [com.unity3d.player.UnityPlayer]");
			}
		}
		return _unityActivity;
	}

	public void PushBIData(String key, String value) {
		
		if( m_intent == null ) {
			m_intent = new Intent();
			m_intent.setAction("com.htc.biservice.broadcast.internal");
			m_intent.putExtra("app_id", "com.htc.vive.vrs");
			// The timestamp is taken when the batch is opened, not when it is sent, and Locale.US
			// keeps the format independent of the device locale.
			SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			String nowStr = outputFormat.format(new Date());
			m_intent.putExtra("Timestamp", nowStr);
			Log.i(TAG,"PushBIData, intent is null create one. app_id: [com.htc.vive.vrs], Time: ["+nowStr+"]");
		}
		// A repeated key overwrites the earlier value in the same batch.
		m_intent.putExtra(key, value);
	}

	public void SendBIData() {
		
		if( m_intent == null ) {
			Log.e(TAG,"SendBIData: There is no BI data in queue.");
			return;
		}
		
		Activity activity = getActivity();
		PackageManager pkgmgr = activity.getPackageManager();
		
		List<ResolveInfo> list = pkgmgr.queryBroadcastReceivers(m_intent, 0);
		for(int i=0;i<list.size();i++)
		{
			ResolveInfo info = list.get(i);
			if( "com.htc.biservice".equals(info.activityInfo.packageName) ) {
				ComponentName componentName = new ComponentName(info.activityInfo.packageName,info.activityInfo.name);
				m_intent.setComponent(componentName);
				activity.sendBroadcast(m_intent,"com.htc.permission.APP_PLATFORM");
				break;
			}
		}
		
		// The batch is discarded whether or not a com.htc.biservice receiver matched, so pushed
		// data is not kept for a later send.
		m_intent = null;
		Log.i(TAG,"SendBIData() Complete");
	}
}
