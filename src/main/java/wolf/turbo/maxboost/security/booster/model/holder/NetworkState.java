/*
 * Bundles a network's connection type, title, integer type and the Android NetworkInfo into one
 * object. The fields are set in the constructor and read through getters, though other classes in
 * the package can reach them directly.
 */
package wolf.turbo.maxboost.security.booster.model.holder;

import android.net.NetworkInfo;

public class NetworkState {

	String connectType;
	String title;
	int networkType;
	NetworkInfo info;

	public NetworkState(String connectType, String title, int networkType, NetworkInfo info) {
		super();
		this.connectType = connectType;
		this.title = title;
		this.networkType = networkType;
		this.info = info;
	}
	
	public String getNetworkConnectType() {
		return connectType;
	}
	public NetworkInfo getInfo() {
		return info;
	}
	
	public int getNetworkType() {
		return networkType;
	}

	public String getTitle() {
		return title;
	}
	
}
