// Stands in for the host framework's start: opens the database, runs the module's services and
// serves its servlets, view pages and websocket endpoints (named in amp-module.json) with Jetty,
// behind the sign-in; and the session gateway (SessionGateway) on a port of its own.
package com.adventnet.mfw;

import com.adventnet.authentication.SignInFilter;
import com.adventnet.authentication.UserLoginService;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.service.Service;
import com.adventnet.passtrix.discovery.AMPAccessServlet;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.adventnet.persistence.WritableDataObject;
import com.toremote.gateway.client.SessionGateway;
import com.zoho.client.websocket.PushEndpoint;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.DispatcherType;
import javax.servlet.Servlet;
import javax.websocket.Encoder;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;
import org.json.JSONArray;
import org.json.JSONObject;

public class Starter
{
	private static Logger logger = Logger.getLogger(Starter.class.getName());

	private static final String DESCRIPTOR = "amp-module.json";

	private static final String VIEW_SERVLET = "com.adventnet.client.view.web.ViewServlet";

	private static Server server;

	private static List<Service> services = new ArrayList<Service>();

	private static ScheduledExecutorService schedule;

	public static void main(String[] args) throws Exception
	{
		start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try
			{
				stop();
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "The services did not stop", e);
			}
		}, "AMP-shutdown"));
		server.join();
	}

	/**
	 * Starts with the system properties amp.db.url (default an H2 file under data/) and amp.port
	 * (default 8080, 0 for a free port); returns the bound port.
	 */
	public static int start() throws Exception
	{
		return start(System.getProperty("amp.db.url", "jdbc:h2:./data/amp"), Integer.getInteger("amp.port", 8080));
	}

	public static synchronized int start(String dbUrl, int port) throws Exception
	{
		if (server != null)
		{
			return port();
		}
		if (System.getProperty("server.dir") == null)
		{
			// the host's home folder, where the module keeps its working files
			System.setProperty("server.dir", System.getProperty("amp.data.dir", "data"));
		}
		openDatabase(dbUrl);
		SessionGateway.start();
		JSONObject module;
		try (InputStream in = Starter.class.getClassLoader().getResourceAsStream(DESCRIPTOR))
		{
			module = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		JSONArray serviceList = module.optJSONArray("services");
		for (int i = 0; serviceList != null && i < serviceList.length(); i++)
		{
			Class<?> cls = load(serviceList.getJSONObject(i).getString("class"));
			if (cls != null)
			{
				Service service = (Service) cls.getDeclaredConstructor().newInstance();
				try
				{
					service.create(new WritableDataObject());
					service.start();
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE, "Service " + cls.getName() + " did not start", e);
				}
				services.add(service);
			}
		}
		// the host's daily job, run at start too: purge the web recordings past their retention
		schedule = Executors.newSingleThreadScheduledExecutor();
		if (AMPConnector.ampAccess != null)
		{
			AMPConnector.ampAccess.purgeWebRecordedSessionAuditForAllOrgs();
			schedule.scheduleAtFixedRate(AMPConnector.ampAccess::purgeWebRecordedSessionAuditForAllOrgs, 1, 1, TimeUnit.DAYS);
		}
		server = new Server(port);
		server.setHandler(context(module));
		server.start();
		logger.info("Serving on port " + port());
		return port();
	}

	/**
	 * The port the server listens on.
	 */
	public static synchronized int port()
	{
		return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	public static synchronized void stop() throws Exception
	{
		if (server == null)
		{
			return;
		}
		server.stop();
		server = null;
		schedule.shutdownNow();
		SessionGateway.stop();
		for (int i = services.size() - 1; i >= 0; i--)
		{
			services.get(i).stop();
			services.get(i).destroy();
		}
		services.clear();
	}

	/**
	 * Opens the database in PostgreSQL mode; a new one gets the host and module schemas and seeds.
	 */
	private static void openDatabase(String url) throws Exception
	{
		if (url.startsWith("jdbc:h2:"))
		{
			if (!url.toUpperCase().contains(";MODE="))
			{
				url += ";MODE=PostgreSQL";
			}
			if (url.startsWith("jdbc:h2:mem:") && !url.toUpperCase().contains(";DB_CLOSE_DELAY="))
			{
				url += ";DB_CLOSE_DELAY=-1";
			}
		}
		RelationalAPI api = RelationalAPI.getInstance();
		api.initialize(url);
		if (!api.tableExists("AaaUser"))
		{
			logger.info("New database, creating the schema");
			for (String script : new String[] { "host-schema.sql", "amp-schema.sql", "host-seed.sql", "amp-seed.sql" })
			{
				if (Starter.class.getClassLoader().getResource(script) != null)
				{
					api.executeScript(script);
				}
				else if (!"amp-seed.sql".equals(script))
				{
					throw new IllegalStateException(script + " is not on the classpath");
				}
			}
		}
	}

	/**
	 * A context at "/" behind the sign-in: HTTP BASIC against the host's users, then the sign-in filter.
	 */
	public static ServletContextHandler signedInContext()
	{
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS | ServletContextHandler.SECURITY);
		context.setContextPath("/");

		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, Constraint.ANY_AUTH);
		constraint.setAuthenticate(true);
		ConstraintMapping mapping = new ConstraintMapping();
		mapping.setPathSpec("/*");
		mapping.setConstraint(constraint);
		ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
		security.addConstraintMapping(mapping);
		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(new UserLoginService());
		context.addFilter(SignInFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		return context;
	}

	private static ServletContextHandler context(JSONObject module) throws Exception
	{
		ServletContextHandler context = signedInContext();

		JSONArray servlets = module.optJSONArray("servlets");
		for (int i = 0; servlets != null && i < servlets.length(); i++)
		{
			JSONObject servlet = servlets.getJSONObject(i);
			Class<?> cls = load(servlet.getString("class"));
			if (cls != null)
			{
				ServletHolder holder = new ServletHolder(cls.asSubclass(Servlet.class));
				JSONArray paths = servlet.getJSONArray("paths");
				for (int j = 0; j < paths.length(); j++)
				{
					context.addServlet(holder, paths.getString(j));
				}
			}
		}
		context.addServlet(AMPAccessServlet.class, "/host/*");
		Class<?> viewServlet = load(VIEW_SERVLET);
		if (viewServlet != null)
		{
			context.addServlet(viewServlet.asSubclass(Servlet.class), "*.ec");
		}

		List<ServerEndpointConfig> endpoints = new ArrayList<ServerEndpointConfig>();
		JSONArray websockets = module.optJSONArray("websockets");
		for (int i = 0; websockets != null && i < websockets.length(); i++)
		{
			JSONObject websocket = websockets.getJSONObject(i);
			Class<?> encoder = load(websocket.getString("encoder"));
			if (encoder != null)
			{
				List<Class<? extends Encoder>> encoders = new ArrayList<Class<? extends Encoder>>();
				encoders.add(encoder.asSubclass(Encoder.class));
				endpoints.add(ServerEndpointConfig.Builder.create(PushEndpoint.class, websocket.getString("path")).encoders(encoders).build());
			}
		}
		WebSocketServerContainerInitializer.configure(context, (servletContext, container) -> {
			for (ServerEndpointConfig endpoint : endpoints)
			{
				container.addEndpoint(endpoint);
			}
		});
		return context;
	}

	/**
	 * The named class, or null (with a log line) when it is not in the build.
	 */
	private static Class<?> load(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException | NoClassDefFoundError e)
		{
			logger.info(name + " is not in the build, skipped");
			return null;
		}
	}
}
