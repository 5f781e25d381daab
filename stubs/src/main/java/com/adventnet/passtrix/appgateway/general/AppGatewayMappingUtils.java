// Stands in for the host application's application-gateway mapping (no application gateway is configured).
package com.adventnet.passtrix.appgateway.general;

public class AppGatewayMappingUtils {

	public static boolean isConnectViaAG(Long resourceId) {
		return false;
	}
}
