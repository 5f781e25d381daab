package com.calvodex.amp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The HTTP and HTTPS gateway proxies for HTTPS-type (web) connections (J28, issue 21), and who reaches a connection (issue 15). */
class GatewayProxyTest
{
	private static HttpServer target;

	private static final AtomicReference<String> seenUri = new AtomicReference<String>();

	private static final AtomicReference<String> seenCookie = new AtomicReference<String>();

	private static final AtomicReference<String> seenEncoding = new AtomicReference<String>();

	/** What the target answers: a redirect to this Location (a page if null), and the cookie it sets. */
	private static final AtomicReference<String> location = new AtomicReference<String>();

	private static final AtomicReference<String> setCookie = new AtomicReference<String>();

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

	@BeforeEach
	void targetAnswersAPage()
	{
		location.set(null);
		setCookie.set("app=1; Path=/app");
	}

	@AfterAll
	static void stop() throws Exception
	{
		target.stop(0);
		TestServer.stop();
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		seenUri.set(exchange.getRequestURI().toString());
		seenCookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
		seenEncoding.set(exchange.getRequestHeaders().getFirst("Content-Encoding"));
		byte[] page = ("<html><body>target page " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/html");
		exchange.getResponseHeaders().add("Set-Cookie", setCookie.get());
		if (location.get() != null)
		{
			exchange.getResponseHeaders().add("Location", location.get());
		}
		exchange.sendResponseHeaders(location.get() != null ? 302 : 200, page.length);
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
		return TestServer.send(proxyRequest(false, path, sso).GET().build());
	}

	/** A request to the HTTP proxy (at 127.0.0.1) or the HTTPS one (at localhost, its certificate's name). */
	static HttpRequest.Builder proxyRequest(boolean secure, String path, String sso)
	{
		Integer port = HttpJumpServerUtil.getJumpServerPort(secure);
		assertNotNull(port, "jump server not running");
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create((secure ? "https://localhost" : "http://" + InetAddress.getLoopbackAddress().getHostAddress()) + ":" + port + path));
		if (sso != null)
		{
			request.header("Cookie", "JSESSIONID=x; JSESSIONID_SSO=" + sso + "; app1=one;app2=two");
		}
		return request;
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

	/**
	 * Issue 21: a redirect to the target (stored with its port) or to the proxy, or a request
	 * without the RID from a proxied page, comes back under the proxy and the connection's RID;
	 * a cookie's domain and path both move to the proxy; a plain posted body goes on without a
	 * content encoding.
	 */
	@Test
	void redirectsCookiesAndPostedBodiesPassTheProxyIntact() throws Exception
	{
		long resourceId = addWebConnection("redirecting");
		String proxy = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + HttpJumpServerUtil.getJumpServerPort(false) + "/RID_" + resourceId + "_";
		location.set("http://localhost:" + target.getAddress().getPort() + "/next?b=2");
		HttpResponse<String> toTarget = viaProxy("/RID_" + resourceId + "_/start", ssoId);
		assertEquals(302, toTarget.statusCode());
		assertEquals(proxy + "/next?b=2", toTarget.headers().firstValue("Location").orElse(null));
		location.set(proxy + "/next");
		assertEquals(proxy + "/next", viaProxy("/RID_" + resourceId + "_/start", ssoId).headers().firstValue("Location").orElse(null));
		// a page's request for "/style.css" is sent under the RID of the page it came from
		HttpResponse<String> fromPage = TestServer.send(proxyRequest(false, "/style.css", ssoId).header("Referer", proxy + "/page").GET().build());
		assertEquals("/RID_" + resourceId + "_/style.css", fromPage.headers().firstValue("Location").orElse(null));

		location.set(null);
		setCookie.set("d=1; Domain=localhost; Path=/app");
		HttpResponse<String> posted = TestServer.send(proxyRequest(false, "/RID_" + resourceId + "_/form", ssoId).header("Accept-Encoding", "gzip, deflate")
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("a=1")).build());
		assertTrue(posted.body().contains("target page a=1"), posted.body());
		assertNull(seenEncoding.get());
		assertEquals("d=1; domain=" + InetAddress.getLoopbackAddress().getHostAddress() + "; path=/RID_" + resourceId + "_/app", posted.headers().firstValue("Set-Cookie").orElse(null));
	}

	/**
	 * Issue 21: the HTTPS proxy reaches a target only over a certificate the JVM trusts and only
	 * under a name that certificate carries. The target serves the jump server's own self-signed
	 * certificate for localhost, trusted as an operator would: javax.net.ssl.trustStore names it.
	 */
	@Test
	void httpsTargetIsReachedOnlyOverATrustedCertificateForItsName() throws Exception
	{
		char[] password = HttpJumpServerUtil.getDefaultKeyStorePassword().toCharArray();
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(HttpJumpServerUtil.getDefaultKeyStorePath()))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsServer secureTarget = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		secureTarget.setHttpsConfigurator(new HttpsConfigurator(tls));
		secureTarget.createContext("/", GatewayProxyTest::answer);
		secureTarget.start();
		HttpClient client = HttpClient.newBuilder().sslContext(tls).build();
		String port = String.valueOf(secureTarget.getAddress().getPort());
		String byName = "/RID_" + TestServer.addConnection("https", "secure-site", "443", "addConnIPAddress", "https://localhost:" + port).getLong("resource ID") + "_/page";
		String byAddress = "/RID_" + TestServer.addConnection("https", "secure-ip", "443", "addConnIPAddress", "https://127.0.0.1:" + port).getLong("resource ID") + "_/page";
		try
		{
			seenUri.set(null);
			assertNotEquals(200, securePage(client, byName));
			assertNull(seenUri.get(), "an untrusted target was reached");

			System.setProperty("javax.net.ssl.trustStore", HttpJumpServerUtil.getDefaultKeyStorePath());
			System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
			HttpResponse<String> posted = client.send(proxyRequest(true, byName, ssoId).header("Accept-Encoding", "gzip")
					.POST(HttpRequest.BodyPublishers.ofString("a=1")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, posted.statusCode(), posted.body());
			assertTrue(posted.body().contains("target page a=1"), posted.body());
			assertNull(seenEncoding.get());

			seenUri.set(null);
			assertNotEquals(200, securePage(client, byAddress));
			assertNull(seenUri.get(), "a target was reached under a name its certificate lacks");
		}
		finally
		{
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			secureTarget.stop(0);
		}
	}

	/** The status of a page through the HTTPS proxy; 0 when the proxy closes the connection without an answer. */
	static int securePage(HttpClient client, String path) throws Exception
	{
		try
		{
			return client.send(proxyRequest(true, path, ssoId).GET().build(), HttpResponse.BodyHandlers.ofString()).statusCode();
		}
		catch (IOException e)
		{
			return 0;
		}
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
