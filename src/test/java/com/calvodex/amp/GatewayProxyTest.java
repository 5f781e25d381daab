package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The HTTP gateway proxy for HTTPS-type (web) connections (J28). */
class GatewayProxyTest
{
	private static HttpServer target;

	private static final AtomicReference<String> seenUri = new AtomicReference<String>();

	private static final AtomicReference<String> seenCookie = new AtomicReference<String>();

	private static String ssoId;

	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
		target = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		target.createContext("/", GatewayProxyTest::answer);
		target.start();
		HttpResponse<String> signedIn = TestServer.send(TestServer.request("admin", "/amp/api/GET_CONNECTIONS").GET().build());
		for (String cookie : signedIn.headers().allValues("Set-Cookie"))
		{
			if (cookie.startsWith("JSESSIONID_SSO="))
			{
				ssoId = cookie.substring("JSESSIONID_SSO=".length()).split(";")[0];
			}
		}
		assertNotNull(ssoId, signedIn.headers().map().toString());
	}

	@AfterAll
	static void stop() throws Exception
	{
		target.stop(0);
		TestServer.stop();
	}

	private static void answer(HttpExchange exchange) throws java.io.IOException
	{
		seenUri.set(exchange.getRequestURI().toString());
		seenCookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
		byte[] page = "<html><body>target page</body></html>".getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html");
		exchange.getResponseHeaders().add("Set-Cookie", "app=1; Path=/app");
		exchange.sendResponseHeaders(200, page.length);
		exchange.getResponseBody().write(page);
		exchange.close();
	}

	static long addWebConnection(String name) throws Exception
	{
		JSONObject added = TestServer.post("admin", "addconnection/https", TestServer.form("addConnConnectionName", name,
				"addConnIPAddress", "http://localhost:" + target.getAddress().getPort(), "addConnPort", "80", "addConnDomain", ""));
		assertTrue(added.getBoolean("IS_SUCCESS"), added.toString());
		return added.getLong("resource ID");
	}

	static HttpResponse<String> viaProxy(String path, boolean withCookie) throws Exception
	{
		Integer port = HttpJumpServerUtil.getJumpServerPort(false);
		assertNotNull(port, "HTTP jump server not running");
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + path));
		if (withCookie)
		{
			request.header("Cookie", "JSESSIONID=x; JSESSIONID_SSO=" + ssoId + "; app1=one;app2=two");
		}
		return TestServer.send(request.GET().build());
	}

	@Test
	void signedInRequestReachesTheTargetAndItsCookiePathIsMovedUnderTheRid() throws Exception
	{
		long resourceId = addWebConnection("intranet");
		HttpResponse<String> page = viaProxy("/RID_" + resourceId + "_/app/page?a=1&SESSION_ID=s", true);
		assertEquals(200, page.statusCode(), page.body());
		assertTrue(page.body().contains("target page"), page.body());
		assertEquals("/app/page?a=1&", seenUri.get());
		// the application's own cookies stay behind, the target's go on separated
		assertEquals("app1=one; app2=two", seenCookie.get());
		assertEquals("app=1; path=/RID_" + resourceId + "_/app", page.headers().firstValue("Set-Cookie").orElse(null));
	}

	@Test
	void requestsWithoutSessionForUnknownResourceOrUnderAccessControlAreRefused() throws Exception
	{
		long resourceId = addWebConnection("guarded");
		HttpResponse<String> noCookie = viaProxy("/RID_" + resourceId + "_/", false);
		assertEquals(400, noCookie.statusCode());
		assertTrue(noCookie.body().contains("Bad Request: Context / Session invalid"), noCookie.body());

		HttpResponse<String> unknown = viaProxy("/RID_" + (resourceId + 1000) + "_/", true);
		assertEquals(400, unknown.statusCode());
		assertTrue(unknown.body().contains("Bad Request: Context invalid"), unknown.body());

		JSONObject enabled = TestServer.post("admin", "enableAccessControl", TestServer.form("RESOURCEID", String.valueOf(resourceId),
				"REQ_TIMEOUT", "1", "CHECKOUT_TIMEOUT", "30", "REMINDER_MINUTES", "5", "GRACE_TIME", "0", "CHECKIN_TIME", "0"));
		assertTrue(enabled.getBoolean("IS_SUCCESS"), enabled.toString());
		HttpResponse<String> controlled = viaProxy("/RID_" + resourceId + "_/", true);
		assertEquals(400, controlled.statusCode());
		assertTrue(controlled.body().contains("Access Control is enabled, request admin for access"), controlled.body());
	}
}
