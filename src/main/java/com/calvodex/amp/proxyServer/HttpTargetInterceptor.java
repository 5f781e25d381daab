/*
 * Sends browser traffic that addresses the proxy under a "/RID_<id>_" path on to the stored target
 * host, and rewrites the responses so they point back at the proxy. handleRequest gets the
 * resource id from the destination's context, or redirects by the context found in the Referer. It
 * then checks the SSO session cookie against the access rules and rewrites the URI, destination,
 * Referer, Cookie, Accept-Encoding, Origin and Host before continuing. It stores the target host,
 * resource id and rewritten URI as exchange properties. handleResponse reads those properties from
 * the same exchange to map Location headers back onto the proxy host with the RID prefix.
 */
package com.calvodex.amp.proxyServer;

import com.adventnet.passtrix.PersistenceHandler;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Outcome;

import java.net.URL;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class HttpTargetInterceptor extends AbstractInterceptor {

	private static Logger logger = Logger.getLogger(HttpTargetInterceptor.class.getName());

	private static HttpTargetInterceptor instance = null;

	/**
	 * Lazily creates one shared interceptor; no per-request data is kept in fields, since
	 * everything travels on the Exchange.
	 */
	public static HttpTargetInterceptor getInstance() {
		if (instance == null) {
			instance = new HttpTargetInterceptor();
		}
		return instance;
	}

	@Override
	public Outcome handleRequest(Exchange exchange) throws Exception {
		// The proxy's own host and local port are used later to find the proxy's address inside
		// the Referer.
		String proxyHostName = exchange.getOriginalHostHeaderHost();
		int proxyPort = exchange.getHandler().getLocalPort();
		String refererToBeReplaced = null;
		String refererFromRequest = exchange.getRequest().getHeader().getFirstValue("Referer");
		// Only the first destination is read here, and it is the one overwritten further down.
		String destination = exchange.getDestinations().get(0);
		String targetUri = exchange.getRequest().getUri();
		String ssoId = exchange.getRequest().getHeader().getFirstCookie("JSESSIONID_SSO");
		HashMap<String, String> context = HttpsTargetConnectionUtil.getContext(destination);
		// Without a resource context, the id is recovered from the Referer path and the browser is
		// redirected under "/RID_<id>_/". For id 42 and URI "/a" this gives "/RID_42_/a": the
		// URI's leading slash is dropped.
		if (!context.containsKey("targetResourceId") && refererFromRequest != null) {
			URL refererUrl = new URL(refererFromRequest);
			String uriPath = refererUrl.getPath();
			HashMap<String, String> contextFromReferer = HttpsTargetConnectionUtil.getContext(uriPath);
			String resourceId = contextFromReferer.get("targetResourceId");
			if (resourceId != null) {
				String redirectToUrl = "/RID_" + resourceId + "_/" + (targetUri.startsWith("/") ? targetUri.substring(1) : targetUri);
				exchange.setResponse(Response.redirect(redirectToUrl, false).build());
				return Outcome.RETURN;
			}
		}
		// Long.parseLong throws NumberFormatException for a non-numeric id, and that exception
		// propagates out of handleRequest.
		Long resourceId = context.containsKey("targetResourceId") ? Long.parseLong(context.get("targetResourceId")) : null;
		boolean isAudit = false;
		// Both a resource id and the JSESSIONID_SSO cookie are required; without either, the
		// request gets the bad-request reply in the else branch.
		if (resourceId != null && ssoId != null) {
			// Each lookup needs the id from the one before it: resource gives target, target gives
			// password, and the SSO cookie gives the user.
			Long targetId = HttpsTargetConnectionUtil.getTargetIdFromResourceId(resourceId);
			if (targetId == null) {
				logger.log(Level.SEVERE, "[HttpTargetInterceptor]: Invalid resourceId - " + resourceId);
				exchange.setResponse(Response.badRequest("Bad Request: Context invalid").build());
				return Outcome.RETURN;
			}
			Long passwordId = HttpsTargetConnectionUtil.getPasswordIdFromTargetId(targetId);
			Long userId = HttpsTargetConnectionUtil.getUserId(ssoId);
			boolean isTargetAccessible = HttpsTargetConnectionUtil.isConnectionAccessible(passwordId, resourceId, userId);
			if (!isTargetAccessible) {
				logger.log(Level.SEVERE, "[HttpTargetInterceptor]: Invalid resourceId - " + resourceId);
				exchange.setResponse(Response.badRequest("Bad Request: Access Control is enabled, request admin for access").build());
				return Outcome.RETURN;
			}
			// Audit details are fetched before validation so that a denied access can still be
			// audited.
			JSONObject auditDetails = HttpsTargetConnectionUtil.getAuditDetails(exchange, ssoId);
			if (!TargetConnectionValidator.isValid(targetId, ssoId)) {
				if (auditDetails != null && !auditDetails.isEmpty()) {
					String connName = PersistenceHandler.getResourceName(resourceId);
					String loginUserName = auditDetails.getString("userName");
					String ipAddress = auditDetails.getString("ipAddress");
					AMPAuditUtils.connectionAudit(connName, "N/A", loginUserName, ipAddress, AMPAuditConstants.TARGET_CONNECTION_ACCESS_DENIED);
				}
				exchange.setResponse(Response.badRequest("Unauthorized access").build());
				return Outcome.RETURN;
			}
			String modifiedURI = HttpsTargetConnectionUtil.reconstructUri(targetUri);
			String targetHost = HttpsTargetConnectionUtil.getTargetUrl(targetId);
			if (refererFromRequest != null && !refererFromRequest.isEmpty()) {
				String toBeReplacedString = null;
				// Default ports are left out of the match string. Host "proxy" on port 8443 gives
				// "proxy:8443", while on 443 it gives just "proxy".
				if (proxyPort != 80 && proxyPort != 443) {
					toBeReplacedString = proxyHostName + ":" + proxyPort;
				} else {
					toBeReplacedString = proxyHostName;
				}
				if (refererFromRequest.contains(toBeReplacedString)) {
					refererToBeReplaced = refererFromRequest.replace(toBeReplacedString, targetHost);
					refererToBeReplaced = refererToBeReplaced.replace("/RID_"+resourceId+"_", "");
					refererToBeReplaced = refererToBeReplaced.contains("?") ? refererToBeReplaced.split("\\?")[0] : refererToBeReplaced;
				}
			}
			if(refererToBeReplaced != null){
				exchange.getRequest().getHeader().setValue("Referer", refererToBeReplaced);
			}
			// These properties are set before the slash trim below, so the "uri" property keeps
			// its leading character.
			exchange.setProperty("target", targetHost);
			exchange.setProperty("resourceId", resourceId);
			exchange.setProperty("uri", modifiedURI);
			// Drops the URI's first character when the host already ends in "/", which avoids a
			// double slash where the two are joined below.
			if(targetHost != null && targetHost.endsWith("/")){
				modifiedURI = modifiedURI.substring(1);
			}	
			String cookieToReplace = AMPInterceptorUtil.getRequestCookie(exchange);	       	        
	        exchange.getRequest().getHeader().setValue("Cookie", cookieToReplace);
	        
			// Both the request URI and the original request URI are set, so later stages of the
			// chain see the rewritten path.
			exchange.getRequest().setUri(modifiedURI);
			exchange.setOriginalRequestUri(modifiedURI);
			// The destination always uses the http scheme, whatever scheme the browser used.
			String targetDestination = "http://" + targetHost +  modifiedURI;
			exchange.getDestinations().set(0, targetDestination);
			String acceptedEncoding = exchange.getRequest().getHeader().getFirstValue("Accept-Encoding");
			if(acceptedEncoding != null) {
				// Accept-Encoding is narrowed to one coding, with gzip preferred over deflate.
				if (acceptedEncoding.contains("gzip")) {
		            exchange.getRequest().getHeader().setValue("Accept-Encoding", "gzip");
		        } else if (acceptedEncoding.contains("deflate")) {
		            exchange.getRequest().getHeader().setValue("Accept-Encoding", "deflate");
		        }
			}
			// Origin and Host are set to the target, so the request reaches the target as if made
			// to it directly.
			exchange.getRequest().getHeader().setValue("Origin", "http://" + targetHost);
			exchange.getRequest().getHeader().setValue("Host", targetHost);
			if (isAudit) {
				String connName = PersistenceHandler.getResourceName(resourceId);
				String loginUserName = auditDetails.getString("userName");
				String ipAddress = auditDetails.getString("ipAddress");
				AMPAuditUtils.connectionAudit(connName, "N/A", loginUserName, ipAddress, AMPAuditConstants.TARGET_CONNECTION_ACCESSED);
			}
			return Outcome.CONTINUE;
		} else {
			exchange.setResponse(Response.badRequest("Bad Request: Context / Session invalid").build());
			return Outcome.RETURN;
		}
	}
	
	@Override
    public Outcome handleResponse(Exchange exchange) throws Exception {
        // These values come from the properties handleRequest set; the cast matches the Long
        // stored there.
        Long resourceId = (Long) exchange.getProperty("resourceId");
        String context = "/RID_" + resourceId + "_";
        String targetHostName = (String) exchange.getProperty("target");
        Message response = exchange.getResponse();
        
        //update referrer header if HTML response
        if(response.isHTML()){
            AMPInterceptorUtil.updateRefererPolicy(exchange);
        }
        
        //update cookie in the response header if any
        AMPInterceptorUtil.responseCookie(exchange);
        
        //replace the URL if present in the Location header with proper host and uri
        String redirectLocationFromResponse =exchange.getResponse().getHeader().getFirstValue("Location");
        // The reason phrase is compared, not the status code, so a 301 with any other phrase falls
        // into the Location branch.
        String statusMessage = exchange.getResponse().getStatusMessage();
        if("Moved Permanently".equals(statusMessage)){
            // This Server moved permanently to, put it in browser
        	exchange.setResponse(Response.forbidden("This server is moved permanently to "+redirectLocationFromResponse + ". Update this url in connection and try again").build());
            return Outcome.RETURN;
        } else if(redirectLocationFromResponse != null) {
            
            if(!redirectLocationFromResponse.startsWith("http")){
                if(redirectLocationFromResponse.contains(targetHostName)){
                    redirectLocationFromResponse = "http://" + redirectLocationFromResponse;
                } else {
                    redirectLocationFromResponse = "http://" + targetHostName + redirectLocationFromResponse;
                }
            }
            // A Location that is still not a valid URL throws MalformedURLException out of
            // handleResponse.
            URL locationUrlFromResponse = new URL(redirectLocationFromResponse);
            String replacingURL = "";
            String uriFromLocation = locationUrlFromResponse.getFile();
            String hostFromLocation = locationUrlFromResponse.getAuthority();
            // The match is a substring check of the Location's host and port, as the target is
            // stored with its port. Locations pointing to the target or to the proxy are
            // rewritten to the proxy host header, and others are left untouched.
            if (hostFromLocation.contains(targetHostName) || hostFromLocation.contains(exchange.getOriginalHostHeaderHost())) {
                // The proxy host header the browser sent, including any port, replaces the scheme
                // and authority; the scheme is always http.
                replacingURL = "http://" + exchange.getOriginalHostHeader();
            } else {
                //IGNORE - The location header URL is from other server
            }
            if (!replacingURL.isEmpty()) {
                // getFile includes the query string. The RID prefix is added only if it is not
                // already present; a path that has it is kept as it is.
                if (uriFromLocation != null && !uriFromLocation.contains(context)) {
                    if(uriFromLocation.startsWith("/")){
                        replacingURL += context + uriFromLocation;
                    } else {
                        replacingURL += context + "/" + uriFromLocation;
                    }
                } else {
                    replacingURL += uriFromLocation;
                }
                exchange.getResponse().getHeader().setValue("Location", replacingURL);
            }
        }
        // Responses without a Location header, and those whose Location points elsewhere, continue
        // after only the Referer-Policy and cookie updates.
        return Outcome.CONTINUE;
    }
	
}
