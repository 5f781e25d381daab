package com.calvodex.amp.proxyServer.utils;

public class GatewayServerCustomPropertyUtils {

	/**
	 * The HTTPS gateway here is the module's own jump server (HttpJumpServerUtil), reached under
	 * /RID_<resourceId>_/ paths; no separate gateway server is configured.
	 */
	public static Boolean isOldModel() {
		return Boolean.TRUE;
	}
}
