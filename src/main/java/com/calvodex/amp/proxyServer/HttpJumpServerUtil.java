/*
 * Starts and stops loopback-bound Membrane routers for one HTTP and one HTTPS jump server, each
 * described by a row of a configuration table. At startup the keystore file is created with
 * keytool, then one row per server type is seeded, then initJumpServers runs on the singleton.
 * initJumpServers shuts down every router it holds and builds one router per row, attaching the
 * plain or the TLS target interceptor. The static routers and ports maps, both keyed by the secure
 * flag, are the shared state that the port and running queries read.
 */
package com.calvodex.amp.proxyServer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.predic8.membrane.core.HttpRouter;
import com.predic8.membrane.core.RuleManager;
import com.predic8.membrane.core.config.security.KeyStore;
import com.predic8.membrane.core.config.security.SSLParser;
import com.predic8.membrane.core.rules.ServiceProxy;
import com.predic8.membrane.core.rules.ServiceProxyKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HTTP and HTTPS jump servers: Membrane routers on this machine whose proxy carries the
 * module's target interceptor. Settings (system properties): amp.jumpserver.http.port and
 * amp.jumpserver.https.port (0, the default, takes a free port at each start),
 * amp.jumpserver.keystore (default jumpserver.keystore under amp.data.dir, itself "data" by
 * default) and amp.jumpserver.keystore.password.
 */
public class HttpJumpServerUtil {

	private static Logger logger = Logger.getLogger(HttpJumpServerUtil.class.getName());

	/**
	 * Configuration table with a SERVER_TYPE, PORT and IS_SECURE row per server; the HTTPS row
	 * also holds the keystore columns. initJumpServers reads all of its rows.
	 */
	private static final String TABLE = "PTRX_JUMP_SERVER_CONFIGURATION";

	/**
	 * Created lazily by getInstance; initJumpServers is the only instance method.
	 */
	private static HttpJumpServerUtil instance = null;

	/**
	 * The running routers and their ports, keyed by IS_SECURE.
	 */
	private static HashMap<Boolean, HttpRouter> routers = new HashMap<Boolean, HttpRouter>();
	/**
	 * Entries are put and removed together with those in routers, so both maps hold the same keys.
	 */
	private static HashMap<Boolean, Integer> ports = new HashMap<Boolean, Integer>();

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized HttpJumpServerUtil getInstance() {
		if (instance == null) {
			instance = new HttpJumpServerUtil();
		}
		return instance;
	}

	/**
	 * amp.jumpserver.keystore takes precedence over the path built from amp.data.dir. A relative
	 * result resolves against the working directory, so with neither property set this gives the
	 * absolute path of data/jumpserver.keystore.
	 */
	public static String getDefaultKeyStorePath() {
		String defaultPath = new File(System.getProperty("amp.data.dir", "data"), "jumpserver.keystore").getPath();
		return new File(System.getProperty("amp.jumpserver.keystore", defaultPath)).getAbsolutePath();
	}

	/**
	 * The same value serves as both the store and the key password, in createHttpsKeyStore and in
	 * the seeded HTTPS row.
	 */
	public static String getDefaultKeyStorePassword() {
		return System.getProperty("amp.jumpserver.keystore.password", "changeit");
	}

	/**
	 * The port the jump server listens on, or null when it is not running.
	 */
	public static synchronized Integer getJumpServerPort(boolean isSecure) {
		// The running check comes first, so a router that has stopped reports null rather than its
		// last recorded port.
		return isJumpServerRunning(isSecure) ? ports.get(isSecure) : null;
	}

	public static synchronized Boolean isJumpServerRunning(boolean isSecure) {
		HttpRouter router = routers.get(isSecure);
		// An absent entry and a stopped router both give false.
		return router != null && router.isRunning();
	}

	/**
	 * Creates the default keystore, with a self-signed certificate for localhost, when its file
	 * is missing; the JDK's keytool does the work.
	 */
	public static void createHttpsKeyStore() throws Exception {
		File keyStoreFile = new File(getDefaultKeyStorePath());
		// An existing file is kept as it is, so a later change to the password property does not
		// regenerate it.
		if (keyStoreFile.exists()) {
			return;
		}
		// Parent directories are created so that keytool can write the file at the -keystore path.
		keyStoreFile.getParentFile().mkdirs();
		String password = getDefaultKeyStorePassword();
		// Uses keytool from the running JRE, with the JRE's default keystore type; initJumpServers
		// opens the store with that same type.
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin" + File.separator + "keytool").getPath(),
				"-genkeypair", "-alias", "jumpserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-storetype", java.security.KeyStore.getDefaultType(), "-keystore", keyStoreFile.getPath(),
				"-storepass", password, "-keypass", password);
		// Merges stderr into stdout so that the exception message below carries keytool's error
		// text.
		builder.redirectErrorStream(true);
		Process process = builder.start();
		String output;
		// Reads all of the output before waitFor, so a full output pipe cannot stall the child
		// process.
		try (InputStream in = process.getInputStream()) {
			output = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// A non-zero exit code and a missing file are both treated as failure.
		if (process.waitFor() != 0 || !keyStoreFile.exists()) {
			throw new Exception("Jump server keystore not created: " + output);
		}
		logger.log(Level.INFO, "Jump server keystore created at " + keyStoreFile.getPath());
	}

	/**
	 * Adds the HTTP and the HTTPS row when missing. The HTTPS row carries the default keystore.
	 */
	public static void populateJumpServerConfigWithDefaultValue() throws Exception {
		// Looks rows up by SERVER_TYPE and never overwrites an existing row, so edited values
		// survive a restart.
		for (String serverType : new String[] { JumpServerConstants.HTTP, JumpServerConstants.HTTPS }) {
			DataObject configDO = PersistenceHandler.getObjects(TABLE,
					new Criteria(Column.getColumn(TABLE, "SERVER_TYPE"), serverType, QueryConstants.EQUAL));
			if (configDO != null && configDO.containsTable(TABLE)) {
				continue;
			}
			boolean isSecure = JumpServerConstants.HTTPS.equals(serverType);
			Row configRow = new Row(TABLE);
			configRow.set("SERVER_TYPE", serverType);
			// The port property is read when the row is seeded; a missing or non-numeric value
			// stores 0.
			configRow.set("PORT", Integer.getInteger(getPortProperty(isSecure), 0));
			configRow.set("IS_SECURE", isSecure);
			// Only the HTTPS row gets the keystore columns; the HTTP row leaves them unset.
			if (isSecure) {
				configRow.set("KEYSTORE_PATH", getDefaultKeyStorePath());
				configRow.set("KEYSTORE_PASSWORD", getDefaultKeyStorePassword());
			}
			DataObject newDO = PersistenceHandler.getNewDO();
			newDO.addRow(configRow);
			PersistenceHandler.update(newDO);
		}
	}

	/**
	 * Stops the jump servers that run and starts one for each configured row. A port setting
	 * overrides the row's PORT; 0 takes a free port.
	 */
	public synchronized void initJumpServers() {
		// The keys are copied into an array first because stopJumpServer removes entries from
		// routers while the loop runs.
		for (Boolean isSecure : routers.keySet().toArray(new Boolean[0])) {
			stopJumpServer(isSecure);
		}
		Iterator<Row> configRows;
		try {
			SelectQuery select = new SelectQueryImpl(Table.getTable(TABLE));
			select.addSelectColumn(Column.getColumn(TABLE, "*"));
			// If this read fails, the method returns and the servers stopped above stay stopped.
			DataObject configDO = PersistenceHandler.persistence.get(select);
			configRows = configDO.getRows(TABLE);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Jump server configuration not read", e);
			return;
		}
		while (configRows.hasNext()) {
			Row configRow = configRows.next();
			String serverType = (String) configRow.get("SERVER_TYPE");
			// A null IS_SECURE value is treated as HTTP.
			boolean isSecure = Boolean.TRUE.equals(configRow.getBoolean("IS_SECURE"));
			HttpRouter router = null;
			try {
				// The system property overrides the row, and a null PORT becomes 0. For example,
				// with no property and PORT 8443 the port is 8443; with
				// amp.jumpserver.https.port=9000 it is 9000.
				Integer port = Integer.getInteger(getPortProperty(isSecure), configRow.getInt("PORT") != null ? configRow.getInt("PORT") : 0);
				if (port == 0) {
					// Binds an ephemeral loopback port, reads its number and closes the socket, so
					// the router can then bind that number.
					try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
						port = socket.getLocalPort();
					}
				}
				// Wildcard host and method, no path, on the chosen port.
				ServiceProxyKey key = new ServiceProxyKey("*", "*", null, port);
				// Restricts the listener to the loopback address.
				key.setIp(InetAddress.getLoopbackAddress().getHostAddress());
				// No fixed target is set; forwarding is left to the interceptor added below.
				ServiceProxy proxy = new ServiceProxy(key, null, 0);
				proxy.setName(serverType);
				if (isSecure) {
					// Keystore location and password come from the row, and the key password is
					// the same value, matching how createHttpsKeyStore builds the store.
					KeyStore keyStore = new KeyStore();
					keyStore.setLocation((String) configRow.get("KEYSTORE_PATH"));
					keyStore.setPassword((String) configRow.get("KEYSTORE_PASSWORD"));
					keyStore.setKeyPassword((String) configRow.get("KEYSTORE_PASSWORD"));
					keyStore.setType(java.security.KeyStore.getDefaultType());
					SSLParser sslParser = new SSLParser();
					sslParser.setKeyStore(keyStore);
					proxy.setSslInboundParser(sslParser);
					proxy.getInterceptors().add(HttpsTargetInterceptor.getInstance());
				} else {
					proxy.getInterceptors().add(HttpTargetInterceptor.getInstance());
				}
				router = new HttpRouter();
				router.setHotDeploy(false);
				router.getRuleManager().addProxy(proxy, RuleManager.RuleDefinitionSource.MANUAL);
				// The router is started before it goes into the maps, so the maps only hold
				// routers whose start returned normally.
				router.start();
				routers.put(isSecure, router);
				ports.put(isSecure, port);
				logger.log(Level.INFO, serverType + " jump server running on port " + port);
				audit(serverType, AMPAuditConstants.jumpServerRunning, "REASON_TBC");
			} catch (Exception e) {
				logger.log(Level.SEVERE, serverType + " jump server did not start", e);
				// A router that was built but failed to start is shut down here. The loop then
				// carries on with the next row.
				if (router != null) {
					try {
						router.shutdown();
					} catch (IOException ioe) {
						logger.log(Level.FINE, ioe.getMessage(), ioe);
					}
				}
				audit(serverType, AMPAuditConstants.jumpServerStartServerFailed, e.getMessage());
			}
		}
	}

	/**
	 * Callers pass keys taken from routers, so remove returns a router.
	 */
	private static void stopJumpServer(Boolean isSecure) {
		HttpRouter router = routers.remove(isSecure);
		// The port is removed even if the shutdown below throws.
		ports.remove(isSecure);
		String serverType = isSecure ? JumpServerConstants.HTTPS : JumpServerConstants.HTTP;
		try {
			router.shutdown();
			// The stop audit is written only after shutdown returns.
			audit(serverType, AMPAuditConstants.jumpServerStopped, "REASON_TBC");
		} catch (IOException e) {
			logger.log(Level.SEVERE, serverType + " jump server did not stop", e);
		}
	}

	private static String getPortProperty(boolean isSecure) {
		return isSecure ? "amp.jumpserver.https.port" : "amp.jumpserver.http.port";
	}

	/**
	 * Audit failures are logged and swallowed, so auditing never aborts a start or a stop.
	 */
	private static void audit(String serverType, String operationType, String reason) {
		try {
			AMPAuditUtils.connectionAudit(serverType, "N/A", "System", "localhost", operationType, reason);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Jump server audit failed", e);
		}
	}
}
