/*
 * Sends proxy requests that carry a "/RID_<id>_" context to an HTTPS target and maps the target's
 * redirects back onto the proxy. handleRequest builds a TLS context and puts it on the exchange.
 * It then resolves the resource id from the destination, or redirects by way of the Referer, and
 * checks the SSO session and access. Last it rewrites the URI, destination, Referer, Cookie,
 * Accept-Encoding, Origin and Host. It stores "target", "resourceId" and "uri" as exchange
 * properties. handleResponse reads these to rewrite Location headers, so it depends on
 * handleRequest having run for the same exchange.
 */
package com.calvodex.amp.proxyServer;

import com.adventnet.passtrix.PersistenceHandler;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.Message;
import com.predic8.membrane.core.http.Response;
import com.predic8.membrane.core.interceptor.AbstractInterceptor;
import com.predic8.membrane.core.interceptor.Outcome;
import com.predic8.membrane.core.transport.ssl.StaticSSLContext;

import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class HttpsTargetInterceptor extends AbstractInterceptor {

	private static Logger logger = Logger.getLogger(HttpsTargetInterceptor.class.getName());
	private static HttpsTargetInterceptor instance = null;

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static HttpsTargetInterceptor getInstance() {

		if (instance == null)
			instance = new HttpsTargetInterceptor();

		return instance;
	}
	
	/**
	 * Replaced on every handleRequest call; each exchange keeps its own reference through the
	 * "SSL_CONTEXT" property.
	 */
	protected static StaticSSLContext sslContext=null;
	/**
	 * Passing a null KeyStore makes the factory load the JVM's default certificate store, so
	 * target certificates are checked against the default CAs.
	 */
	protected static TrustManager[] getTrustManager() throws Exception {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init((KeyStore) null);
		return trustManagerFactory.getTrustManagers();
	}

	@Override
	public Outcome handleRequest(Exchange exchange) throws Exception {

        // A new TLS context is built per request; null key managers mean no client certificate is
        // offered to the target.
        SSLContext context=null;
        try {
            context = SSLContext.getInstance("TLS");
            context.init(null, getTrustManager(), new SecureRandom());

            sslContext=new StaticSSLContext(new SSLParser(), context);
            exchange.setProperty("SSL_CONTEXT", sslContext);
        }
        catch (Exception e) {
            // If the context cannot be built, the exchange is aborted before any routing.
            logger.log(Level.SEVERE, e.getMessage(), e);
            return Outcome.ABORT;
        }
		String proxyHostName = exchange.getOriginalHostHeaderHost();
		int proxyPort = exchange.getHandler().getLocalPort();

		String refererToBeReplaced = null;
		
    	String refererFromRequest = exchange.getRequest().getHeader().getFirstValue("Referer");
        // Only the first destination is read; it is overwritten further down with the real target
        // URL.
        String destination = exchange.getDestinations().get(0);
        String targetUri = exchange.getRequest().getUri();
    	String ssoId = exchange.getRequest().getHeader().getFirstCookie("JSESSIONID_SSO");
        HashMap<String, String> connectionDetails = HttpsTargetConnectionUtil.getContext(destination);

		if (!connectionDetails.containsKey("targetResourceId") && refererFromRequest != null) {
			URL refererUrl = new URL(refererFromRequest);
			String uriPath = refererUrl.getPath();
			HashMap<String, String> contextFromReferer = HttpsTargetConnectionUtil.getContext(uriPath);
			String resourceId = contextFromReferer.get("targetResourceId");
			if (resourceId != null) {
				String actualUri = targetUri != null && targetUri.startsWith("/") ? targetUri.substring(1) : targetUri;
				String redirectToUrl = "https://" + exchange.getOriginalHostHeaderHost() + ":" + exchange.getHandler().getLocalPort() + "/" + "RID_" + resourceId + "_" + "/" + actualUri;
				exchange.setResponse(Response.redirect(redirectToUrl, false).build());
				return Outcome.RETURN;
			}
		}

        // parseLong throws if the stored id is not numeric.
        Long resourceId = connectionDetails.containsKey("targetResourceId") ? Long.parseLong(connectionDetails.get("targetResourceId")) : null;
        boolean isAudit = false;

        // The resource id and the JSESSIONID_SSO cookie are both required; if either is missing,
        // control falls through to the generic 400 at the end.
        if (resourceId != null && ssoId != null) {
            Long targetId = HttpsTargetConnectionUtil.getTargetIdFromResourceId(resourceId);
            if (targetId == null) {
                logger.log(Level.SEVERE, "[HttpsTargetInterceptor]: Invalid resourceId - "+ resourceId);
                exchange.setResponse(Response.badRequest("Bad Request: Context invalid").build());
                return Outcome.RETURN;
            }

			Long passwordId = HttpsTargetConnectionUtil.getPasswordIdFromTargetId(targetId);
			Long userId = HttpsTargetConnectionUtil.getUserId(ssoId);
			boolean isTargetAccessible = HttpsTargetConnectionUtil.isConnectionAccessible(passwordId, resourceId, userId);
			if (!isTargetAccessible) {
				logger.log(Level.SEVERE, "[HttpsTargetInterceptor]: Invalid resourceId - "+ resourceId);
				exchange.setResponse(Response.badRequest("Bad Request: Access Control is enabled, request admin for access").build());
				return Outcome.RETURN;
			}

            // The audit details are fetched before validation so that a denied attempt can still
            // be logged with the user name and IP.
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

            //Reconstruct the URI
            String modifiedURI = HttpsTargetConnectionUtil.reconstructUri(targetUri);
            String targetHost = HttpsTargetConnectionUtil.getTargetUrl(targetId);
			// The "uri" property is stored before the slash trim below, so it keeps its leading
			// character.
			exchange.setProperty("target", targetHost);
			exchange.setProperty("resourceId", resourceId);
			exchange.setProperty("uri", modifiedURI);

            // Drops the first character of the URI when the host ends in "/", so that host "t/"
            // and URI "/x" join as "t/x" rather than "t//x".
            if (targetHost != null && targetHost.endsWith("/")) {
                modifiedURI = modifiedURI.substring(1);
            }

			if (refererFromRequest != null && !refererFromRequest.isEmpty()) {
				String toBeReplacedString = null;
				// On ports 80 and 443 the browser's Host omits the port, so only the host name is
				// searched for in the Referer.
				if (proxyPort != 80 && proxyPort != 443) {
					toBeReplacedString = proxyHostName + ":" + proxyPort;
				} else {
					toBeReplacedString = proxyHostName;
				}

				if (refererFromRequest.contains(toBeReplacedString)) {
					refererToBeReplaced = refererFromRequest.replace(toBeReplacedString, targetHost);
					refererToBeReplaced = refererToBeReplaced.replace("/RID_" + resourceId +"_", "");
					refererToBeReplaced = refererToBeReplaced.contains("?") ? refererToBeReplaced.split("\\?")[0] : refererToBeReplaced;
				}
			}

			// A Referer that names neither the proxy host nor the proxy port is sent on unchanged.
			if (refererToBeReplaced != null) {
				exchange.getRequest().getHeader().setValue("Referer", refererToBeReplaced);
			}

			//Cookie header to be passed to the target
			String cookieToReplace = AMPInterceptorUtil.getRequestCookie(exchange);
			// The whole Cookie header is replaced by what getRequestCookie builds, not merged with
			// the incoming value.
			exchange.getRequest().getHeader().setValue("Cookie", cookieToReplace);
            exchange.getRequest().setUri(modifiedURI);
            exchange.setOriginalRequestUri(modifiedURI);
            String targetDestination = "https://" + targetHost + modifiedURI;
            exchange.getDestinations().set(0, targetDestination);

            //Restrict the accepted encoding to gzip or deflate
            String acceptedEncoding = exchange.getRequest().getHeader().getFirstValue("Accept-Encoding");
            // Narrows the header to a single value and prefers gzip, so "br, gzip, deflate"
            // becomes "gzip". A header holding neither value is left as sent.
            if (acceptedEncoding != null) {
                if (acceptedEncoding.contains("gzip")) {
                    exchange.getRequest().getHeader().setValue("Accept-Encoding","gzip");
                }
                else if (acceptedEncoding.contains("deflate")) {
                    exchange.getRequest().getHeader().setValue("Accept-Encoding","deflate");
                }
            }

            // Origin and Host are set to the target host so the request matches the target's own
            // origin.
            exchange.getRequest().getHeader().setValue("Origin", "https://"+targetHost);
            exchange.getRequest().getHeader().setValue("Host", targetHost);

            if (isAudit) {
                String connName = PersistenceHandler.getResourceName(resourceId);
                String loginUserName = auditDetails.getString("userName");
                String ipAddress = auditDetails.getString("ipAddress");

                AMPAuditUtils.connectionAudit(connName, "N/A", loginUserName, ipAddress, AMPAuditConstants.TARGET_CONNECTION_ACCESSED);
            }
            return Outcome.CONTINUE;
        }
        // Reached when the request has no resource id or no SSO cookie.
        exchange.setResponse(Response.badRequest("Bad Request: Context / Session invalid").build());
        return Outcome.RETURN;
    }

    @Override
    public Outcome handleResponse(Exchange exchange) throws Exception {

		// These properties come from handleRequest; the context string must match the "/RID_<id>_"
		// form used there.
		Long resourceId = (Long) exchange.getProperty("resourceId");
		String context = "/RID_" + resourceId + "_";
		String targetHostName = (String) exchange.getProperty("target");

		Message response = exchange.getResponse();

        if (response.isHTML()) {
            AMPInterceptorUtil.updateRefererPolicy(exchange);
        }

		AMPInterceptorUtil.responseCookie(exchange);
		String redirectLocationFromResponse = exchange.getResponse().getHeader().getFirstValue("Location");
		String statusMessage	= exchange.getResponse().getStatusMessage();

		// A permanent redirect is detected by its status text, not its code, and replaced with a
		// 403 that names the new location.
		if ("Moved Permanently".equals(statusMessage)) {
			exchange.setResponse(Response.forbidden("This server is moved permanently to " + redirectLocationFromResponse + ". Update this url in connection and try again").build());
			return Outcome.RETURN;
		}

		if (redirectLocationFromResponse != null) {
			if (!redirectLocationFromResponse.startsWith("http")) {
				if (redirectLocationFromResponse.contains(targetHostName)) {
					redirectLocationFromResponse = "https://" + redirectLocationFromResponse;
				} else {
					redirectLocationFromResponse = "https://" + targetHostName + redirectLocationFromResponse;
				}
			}

			URL locationUrlFromResponse = new URL(redirectLocationFromResponse);
			String replacingURL = "";
			String uriFromLocation = locationUrlFromResponse.getFile();
			String hostFromLocation = locationUrlFromResponse.getAuthority();

			// The stored target may include a path, so only the part before the first "/" is
			// compared, for example "t/app" becomes "t".
			targetHostName = targetHostName != null ? targetHostName.split("/")[0] : targetHostName;

			// Only redirects to the target or to the proxy itself are rewritten, onto the proxy's
			// original Host header with its port; redirects to other hosts pass through unchanged.
			if (hostFromLocation.contains(targetHostName) || hostFromLocation.contains(exchange.getOriginalHostHeaderHost())) {
				replacingURL = "https://" + exchange.getOriginalHostHeader();
			}

			if (!replacingURL.isEmpty()) {
				if (uriFromLocation != null && !uriFromLocation.contains(context)) {
					if (uriFromLocation.startsWith("/")) {
						replacingURL = replacingURL + context + uriFromLocation;
					} else {
						replacingURL = replacingURL + context + "/" + uriFromLocation;
					}
				} else {
					replacingURL = replacingURL + uriFromLocation;
				}

				exchange.getResponse().getHeader().setValue("Location", replacingURL);
			}
		}

        return Outcome.CONTINUE;
    }
}
