/*
 * Shared constants for calling the connect service: its base URL, the paths of its four methods,
 * and the short query parameter names for base URL, shared secret and account id.
 */
package com.zenrelix.ascema.connectappcommon;

public class ConnectURL {
	
	public static final String CONNECT_URL = "https://connect-app.example";
			
	public static final String FETCH_ALL_METHOD = "/fetchall";
	public static final String IS_DIRTY_METHOD = "/isdirty";
	public static final String FETCH_INDIVIDUAL = "/fetchindividual";
	public static final String SYNC = "/sync";
	
	public static final String PARAM_BASE_URL = "bu";
	public static final String PARAM_SHARED_SECRET = "ss";
	public static final String PARAM_ACCOUNT_ID = "aid";
}
