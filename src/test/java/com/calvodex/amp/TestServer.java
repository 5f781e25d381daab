package com.calvodex.amp;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.Starter;
import com.adventnet.passtrix.PersistenceHandler;

import java.net.URI;
import java.nio.file.Files;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

	private static String database;

	private TestServer()
	{
	}

	/** A new server on a new database, its files in a new folder; call from @BeforeAll. */
	public static int start() throws Exception
	{
		Starter.stop();
		String dir = Files.createTempDirectory("amptest").toString();
		System.setProperty("amp.data.dir", dir);
		System.setProperty("server.dir", dir);
		System.setProperty("amp.gateway.port", "0");
		database = "jdbc:h2:mem:amptest" + DATABASES.incrementAndGet();
		port = Starter.start(database, 0);
		return port;
	}

	/** Stops the program and starts it again on the same database and data folder. */
	public static int restart() throws Exception
	{
		Starter.stop();
		port = Starter.start(database, 0);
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
		return request(user, port, path);
	}

	private static HttpRequest.Builder request(String user, long port, String path)
	{
		String auth = Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8));
		return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).header("Authorization", "Basic " + auth);
	}

	/** GET path?query at the session gateway, on the port the launch models name. */
	public static HttpResponse<String> gateway(String user, String path) throws Exception
	{
		return send(request(user, PersistenceHandler.sparkGatewayPort, path).GET().build());
	}

	/** Gets the launch model as the user and opens its PARAM at the gateway; the session opened. */
	public static JSONObject launch(String user, String operation, String query) throws Exception
	{
		return new JSONObject(gateway(user, "/open?" + get(user, operation, query).getString("PARAM")).body());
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

	/** The path of /amp/api/&lt;operation&gt;; an operation that starts with "/" (as /host/&lt;call&gt;) is the path itself. */
	private static String path(String operation)
	{
		return operation.startsWith("/") ? operation : "/amp/api/" + operation;
	}

	/** POST /amp/api/&lt;operation&gt; with a form body, and the body. */
	public static String postText(String user, String operation, String form) throws Exception
	{
		return send(request(user, path(operation)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form == null ? "" : form)).build()).body();
	}

	/** POST /amp/api/&lt;operation&gt;?query with one file as multipart/form-data, and the body. */
	public static String upload(String user, String operation, String query, String field, String fileName, byte[] content) throws Exception
	{
		String boundary = "----amptest" + System.nanoTime();
		byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] body = new byte[head.length + content.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(content, 0, body, head.length, content.length);
		System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
		return send(request(user, path(operation) + (query == null ? "" : "?" + query))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build()).body();
	}

	public static JSONObject get(String user, String operation, String query) throws Exception
	{
		return new JSONObject(getText(user, operation, query));
	}

	public static JSONObject post(String user, String operation, String form) throws Exception
	{
		return new JSONObject(postText(user, operation, form));
	}

	/** POST as admin, the form made of the name/value pairs. */
	/**
	 * POST addconnection/&lt;type&gt; as admin: account root/pw at &lt;name&gt;.local on the port, in no
	 * domain; the pairs given replace or add form fields.
	 */
	public static JSONObject addConnection(String type, String name, String port, String... pairs) throws Exception
	{
		Map<String, String> fields = new LinkedHashMap<String, String>(Map.of("addConnUsername", "root", "addConnPassword", "pw", "addConnConnectionName", name,
				"addConnIPAddress", name + ".local", "addConnPort", port, "addConnDomain", ""));
		for (int i = 0; i + 1 < pairs.length; i += 2)
		{
			fields.put(pairs[i], pairs[i + 1]);
		}
		List<String> form = new ArrayList<String>();
		for (Map.Entry<String, String> field : fields.entrySet())
		{
			form.add(field.getKey());
			form.add(field.getValue());
		}
		return adminPost("addconnection/" + type, form.toArray(new String[0]));
	}

	public static JSONObject adminPost(String operation, String... pairs) throws Exception
	{
		return post("admin", operation, form(pairs));
	}

	/** Writes a row as the host would; its generated key. */
	public static long insert(String sql, Object... values) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
		{
			for (int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys())
			{
				return keys.next() ? keys.getLong(1) : 0L;
			}
		}
	}

	/** The first column of the first row, or null. */
	public static Object value(String sql, Object... values) throws Exception
	{
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}
}
