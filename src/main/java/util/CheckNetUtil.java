/*
 * Reports whether the device has an active network that is connected, asking the system
 * connectivity service on each call.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络检测
 */
public class CheckNetUtil {

	/**
	 * 当前是否有已连接的网络
	 * @param context
	 * @return 有已连接的活动网络时为 true
	 */
	public static boolean checkNetWork(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as no network rather than failing.
		if (manager == null) {
			return false;
		}
		// With no active network this is null, which also yields false.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
