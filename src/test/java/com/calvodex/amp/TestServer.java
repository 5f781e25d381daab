package com.calvodex.amp;

import com.adventnet.mfw.Starter;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Starts the program as the start does (a fresh in-memory database, a free port) and calls it
 * over HTTP as the seeded users: admin/admin and user/user.
 */
public final class TestServer
{
	private static final AtomicInteger DATABASES = new AtomicInteger();

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	public static int port;

	private TestServer()
	{
	}

	/** A new server on a new database; call from @BeforeAll. */
	public static int start() throws Exception
	{
		Starter.stop();
		port = Starter.start("jdbc:h2:mem:amptest" + DATABASES.incrementAndGet(), 0);
		return port;
	}

	public static void stop() throws Exception
	{
		Starter.stop();
	}

	public static String form(String... pairs)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < pairs.length; i += 2)
		{
			sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	public static HttpRequest.Builder request(String user, String path)
	{
		String auth = Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
		return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).header("Authorization", "Basic " + auth);
	}

	public static HttpResponse<String> send(HttpRequest request) throws Exception
	{
		return CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** GET /amp/api/&lt;operation&gt;?query and the body. */
	public static String getText(String user, String operation, String query) throws Exception
	{
		return send(request(user, "/amp/api/" + operation + (query == null ? "" : "?" + query)).GET().build()).body();
	}

	/** POST /amp/api/&lt;operation&gt; with a form body, and the body. */
	public static String postText(String user, String operation, String form) throws Exception
	{
		return send(request(user, "/amp/api/" + operation).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form == null ? "" : form)).build()).body();
	}

	public static JSONObject get(String user, String operation, String query) throws Exception
	{
		return new JSONObject(getText(user, operation, query));
	}

	public static JSONObject post(String user, String operation, String form) throws Exception
	{
		return new JSONObject(postText(user, operation, form));
	}
}
