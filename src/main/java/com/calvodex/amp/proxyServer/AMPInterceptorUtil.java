/*
 * Rewrites proxied HTTP traffic so a target application's cookies and pages work when served
 * through this proxy. getRequestCookie builds the Cookie value to forward, dropping the proxy's
 * own cookies listed in ampCookies. responseCookie rewrites each Set-Cookie header from the
 * target, moving its path under a per-resource prefix and pointing a matching domain at the proxy
 * host. updateRefererPolicy widens an origin or no-referrer meta referrer policy in the HTML body
 * to origin-when-cross-origin. The response methods read the target and resourceId properties and
 * the original Host header from the exchange.
 */
package com.calvodex.amp.proxyServer;

import com.predic8.membrane.core.exchange.Exchange;
import com.predic8.membrane.core.http.HeaderField;
import com.predic8.membrane.core.http.HeaderName;
import com.predic8.membrane.core.http.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.htmlparser.Parser;
import org.htmlparser.Tag;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.SimpleNodeIterator;

public class AMPInterceptorUtil {

    private static Logger logger = Logger.getLogger(AMPInterceptorUtil.class.getName());
    /**
     * Request cookie names are matched against these with List.contains, which is an exact,
     * case-sensitive equals.
     */
    private static ArrayList<String> ampCookies = new ArrayList<>();

    static {
        // Note that the key names should match with the cookie name even if theres slight difference in case
        ampCookies.add("_zcsr_tmp");
        ampCookies.add("pmpcc");
        ampCookies.add("JSESSIONID");
        ampCookies.add("PMP_Auto_Logout_Cookie");
        ampCookies.add("JSESSIONID_SSO");
        ampCookies.add("ISMSPUSER");
        ampCookies.add("ISMSPADMIN");
        ampCookies.add("ORGID");
    }

    /**
     * Keeps only fragments that contain '=' and whose trimmed name is not in ampCookies. The kept
     * fragments are trimmed and joined with "; ": "JSESSIONID=a; foo=b; c=d" yields
     * "foo=b; c=d". A missing Cookie header gives an empty string.
     */
    public static String getRequestCookie(Exchange exchange) {
        String requestCookie = "";
        String cookieString = exchange.getRequest().getHeader().getFirstValue("Cookie");
        String[] cookies;
        if (cookieString != null) {
            cookies = cookieString.split(";");
        } else {
            cookies = new String[0];
        }

        for (String cookie : cookies) {
            String cookieName = cookie.contains("=") ? cookie.split("=")[0].trim() : null;
            if (cookieName != null && !ampCookies.contains(cookieName)) {
                requestCookie += (requestCookie.isEmpty() ? "" : "; ") + cookie.trim();
            }
        }
        return requestCookie;
    }

    public static void responseCookie(Exchange exchange) {
        String proxyHostName = exchange.getOriginalHostHeaderHost();
        String targetHost = (String) exchange.getProperty("target");
        Long resourceId = (Long) exchange.getProperty("resourceId");
        // Cookies of each resource get their own path prefix: resourceId 42 gives context
        // /RID_42_.
        String cookiePrefix = "RID_" + resourceId + "_";
        String context = "/" + cookiePrefix;
        List<HeaderField> setCookieHeaders = exchange.getResponse().getHeader().getValues(new HeaderName("Set-Cookie"));
        for (HeaderField setCookie : setCookieHeaders) {
            String cookieValue = setCookie.getValue();
            if (cookieValue != null) {
                // A cookie with neither a path nor a domain attribute just gets a path appended in
                // the else branch; the others are rewritten attribute by attribute.
                if (cookieValue.toLowerCase().contains("path=") || cookieValue.toLowerCase().contains("domain=")) {
                    String[] parsedCookieValue = cookieValue.split(";");
                    // The loop walks the attributes as first split while cookieValue collects
                    // replacements, each located by the original attribute text.
                    for (String attributeValue : parsedCookieValue) {
                        if (attributeValue != null && attributeValue.toLowerCase().contains("path=")) {
                            String[] pathKeyValue = attributeValue.split("=");
                            String path = pathKeyValue.length > 1 ? pathKeyValue[1] : "";
                            // Path=/app becomes path=/RID_42_/app; a path already containing the
                            // context is left alone, so it is never prefixed twice.
                            if (!path.contains(context)){
                                cookieValue = cookieValue.replace(attributeValue, " path=" + context + path);
                                setCookie.setValue(cookieValue);
                            }
                        } else if (attributeValue != null && attributeValue.toLowerCase().contains("domain=")) {
                            String[] keyAndValue = attributeValue.split("=");
                            String domainFromResponse = keyAndValue != null && keyAndValue.length > 1 ? keyAndValue[1] : "";
                            // After the leading dot is stripped, the domain is replaced by the
                            // proxy host when it and the target host contain one another, ignoring
                            // case: .example.com matches target app.example.com.
                            domainFromResponse = domainFromResponse.startsWith(".") ? domainFromResponse.substring(1) : domainFromResponse;

                            if (targetHost.toLowerCase().contains(domainFromResponse.toLowerCase()) || domainFromResponse.toLowerCase().contains(targetHost.toLowerCase())) {
                                cookieValue = cookieValue.replace(attributeValue, " domain=" + proxyHostName);
                                setCookie.setValue(cookieValue);
                            }

                        }
                    }

                } else {
                    // For resourceId 42, a=b becomes a=b; path=/RID_42_.
                    cookieValue = cookieValue + "; " + "path=" + context;
                    setCookie.setValue(cookieValue);
                }
            }
        }
    }

    public static void updateRefererPolicy(Exchange exchange){
        Message response = exchange.getResponse();
        String responseString = response.getBodyAsStringDecoded();
        Parser parser = null;
        try {
            parser = new Parser(responseString);
            // Parsing only locates META tags; the rewrite itself is a plain string replace over
            // the whole body.
            NodeList nodeList = parser.parse(new TagNameFilter("META"));
            SimpleNodeIterator iterator = nodeList.elements();
            while (iterator.hasMoreNodes()) {
                Tag htmlTag = (Tag) iterator.nextNode();
                String metaName = htmlTag.getAttribute("NAME");
                // Only a meta named referrer, in any case, whose content is exactly origin or
                // no-referrer causes a change, and the break stops after the first one.
                if (metaName != null && metaName.equalsIgnoreCase("referrer")) {
                    String referrerPolicy = htmlTag.getAttribute("CONTENT");
                    if ("origin".equals(referrerPolicy) || "no-referrer".equals(referrerPolicy)) {
                        responseString = "origin".equals(referrerPolicy) ? responseString.replace("\"origin\"", "\"origin-when-cross-origin\"") : responseString.replace("\"no-referrer\"", "\"origin-when-cross-origin\"");
                        response.setBodyContent(responseString.getBytes(response.getCharset()));
                        // The body is now written from decoded text, so a leftover
                        // Content-Encoding header would describe an encoding the new bytes lack.
                        response.getHeader().removeFields("Content-Encoding");
                        break;
                    }
                }
            }
        } catch (ParserException |UnsupportedEncodingException e) {
            // On a parse or charset failure the body stays unchanged and only the request URI is
            // logged, without the exception.
            logger.log(Level.SEVERE, "Exception while parsing html for uri - "+ exchange.getOriginalRequestUri());
        }
    }
}
