package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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

/** The HTTP gateway proxy for HTTPS-type (web) connections (J28), and who reaches a connection (issue 15). */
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
		ssoId = signIn("admin");
	}

	/** The SSO session the user's sign-in opens. */
	static String signIn(String user) throws Exception
	{
		HttpResponse<String> signedIn = TestServer.send(TestServer.request(user, "/amp/api/GET_CONNECTIONS").GET().build());
		String id = null;
		for (String cookie : signedIn.headers().allValues("Set-Cookie"))
		{
			if (cookie.startsWith("JSESSIONID_SSO="))
			{
				id = cookie.substring("JSESSIONID_SSO=".length()).split(";")[0];
			}
		}
		assertNotNull(id, signedIn.headers().map().toString());
		return id;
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

	/** A web connection of admin's to the target; the pairs given add form fields. */
	static long addWebConnection(String name, String... pairs) throws Exception
	{
		JSONObject added = TestServer.post("admin", "addconnection/https", TestServer.form("addConnConnectionName", name,
				"addConnIPAddress", "http://localhost:" + target.getAddress().getPort(), "addConnPort", "80", "addConnDomain", "") + "&" + TestServer.form(pairs));
		assertTrue(added.getBoolean("IS_SUCCESS"), added.toString());
		return added.getLong("resource ID");
	}

	/** The request through the proxy, in the SSO session given (none if null). */
	static HttpResponse<String> viaProxy(String path, String sso) throws Exception
	{
		Integer port = HttpJumpServerUtil.getJumpServerPort(false);
		assertNotNull(port, "HTTP jump server not running");
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port + path));
		if (sso != null)
		{
			request.header("Cookie", "JSESSIONID=x; JSESSIONID_SSO=" + sso + "; app1=one;app2=two");
		}
		return TestServer.send(request.GET().build());
	}

	@Test
	void signedInRequestReachesTheTargetAndItsCookiePathIsMovedUnderTheRid() throws Exception
	{
		long resourceId = addWebConnection("intranet");
		HttpResponse<String> page = viaProxy("/RID_" + resourceId + "_/app/page?a=1&SESSION_ID=s", ssoId);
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
		long resourceId = addWebConnection("guarded", "isPrivateConn", "on");
		HttpResponse<String> noCookie = viaProxy("/RID_" + resourceId + "_/", null);
		assertEquals(400, noCookie.statusCode());
		assertTrue(noCookie.body().contains("Bad Request: Context / Session invalid"), noCookie.body());

		HttpResponse<String> unknown = viaProxy("/RID_" + (resourceId + 1000) + "_/", ssoId);
		assertEquals(400, unknown.statusCode());
		assertTrue(unknown.body().contains("Bad Request: Context invalid"), unknown.body());

		JSONObject enabled = TestServer.post("admin", "enableAccessControl", TestServer.form("RESOURCEID", String.valueOf(resourceId),
				"REQ_TIMEOUT", "1", "CHECKOUT_TIMEOUT", "30", "REMINDER_MINUTES", "5", "GRACE_TIME", "0", "CHECKIN_TIME", "0"));
		assertTrue(enabled.getBoolean("IS_SUCCESS"), enabled.toString());
		// for a user it is shared with; its owner needs no request
		HttpResponse<String> controlled = viaProxy("/RID_" + resourceId + "_/", signIn("user"));
		assertEquals(400, controlled.statusCode());
		assertTrue(controlled.body().contains("Access Control is enabled, request admin for access"), controlled.body());
		assertEquals(200, viaProxy("/RID_" + resourceId + "_/", ssoId).statusCode());
	}

	/**
	 * Issue 15: the user reaches a connection of admin's only when it is shared with him: its
	 * website through the proxy, the transfer list, SFTP with its account, RDP with its account as
	 * the other credential.
	 */
	@Test
	void theUserReachesOnlyConnectionsSharedWithHimThroughEachPath() throws Exception
	{
		String userSso = signIn("user");
		HttpResponse<String> privateSite = viaProxy("/RID_" + addWebConnection("private-site") + "_/", userSso);
		assertEquals(400, privateSite.statusCode());
		assertTrue(privateSite.body().contains("Unauthorized access"), privateSite.body());
		assertEquals(200, viaProxy("/RID_" + addWebConnection("shared-site", "isPrivateConn", "on") + "_/", userSso).statusCode());

		JSONObject privateSsh = TestServer.addConnection("ssh", "private-ssh", "22");
		JSONObject sharedSsh = TestServer.addConnection("ssh", "shared-ssh", "22", "isPrivateConn", "on");
		JSONObject eligible = TestServer.post("user", "GET_CONNECTIONS_FOR_TRANSFER", null);
		assertTrue(eligible.has("shared-ssh") && !eligible.has("private-ssh"), eligible.toString());
		assertFalse(sftp(privateSsh).getBoolean("IS_SUCCESS"));
		assertTrue(sftp(sharedSsh).getBoolean("IS_SUCCESS"));

		String rdp = "ACCOUNT_ID=" + TestServer.addConnection("rdp", "shared-rdp", "3389", "isPrivateConn", "on").getLong("account ID") + "&otherCredAccId=";
		assertFalse(TestServer.get("user", "GET_RDP_MODEL", rdp + privateSsh.getLong("account ID")).getBoolean("is_accessable"));
		assertTrue(TestServer.get("user", "GET_RDP_MODEL", rdp + "-1").getBoolean("is_accessable"));
	}

	static JSONObject sftp(JSONObject connection) throws Exception
	{
		return TestServer.post("user", "connectRemoteDirectory", TestServer.form("RESOURCEID", "" + connection.getLong("resource ID"), "ACCOUNTID", "" + connection.getLong("account ID")));
	}
}
