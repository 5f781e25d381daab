/*
 * Links proxied HTTPS target connections to stored resources and resolves the sessions that use
 * them, all through static helpers over the persistence layer. Uploaded X.509 certificates go into
 * a keystore whose path and password come from the secure jump server configuration, or from
 * HttpJumpServerUtil defaults when no secure configuration row exists. Target rows in
 * PTRX_TARGET_CONNECTION_DETAILS are keyed by RESOURCE_ID for writes and by TARGET_ID for most
 * reads. The URI helpers share one convention: a path segment "RID_<id>_" carries the resource id,
 * and everything after its closing underscore is the real target path.
 */
package com.calvodex.amp.proxyServer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.predic8.membrane.core.exchange.Exchange;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class HttpsTargetConnectionUtil
{
	private static Logger logger = Logger.getLogger(HttpsTargetConnectionUtil.class.getName());

	/**
	 * Reads the uploaded files from the request attribute "MULTIPART_FORM_REQUEST" and adds each
	 * one as a trusted certificate under the alias in the "certificateName" parameter. The
	 * keystore is loaded and written back on every pass, so each file sees earlier writes; since
	 * every file uses the same alias, a later file replaces the entry stored by an earlier one.
	 * Any parse, load or store failure propagates to the caller.
	 */
	public static void importCertificateIntoKeyStore(HttpServletRequest request) throws Exception
	{
		List<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
		for (UploadedFileItem uploadedFile : fileList)
		{
			FileInputStream fileInputStream = null;
			FileInputStream keyStoreFileInputStream = null;
			DataInputStream dataInputStream = null;
			FileOutputStream fileOutputStream = null;

			try
			{
				File file = uploadedFile.getUploadedFile();

				fileInputStream = new FileInputStream(file);
				dataInputStream = new DataInputStream(fileInputStream);

				// The whole certificate is buffered into memory before parsing, so the parser gets
				// a byte stream.
				byte[] bytes = new byte[dataInputStream.available()];
				dataInputStream.readFully(bytes);
				InputStream bais = new ByteArrayInputStream(bytes);

				CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
				Certificate uploadedCertificate = certificateFactory.generateCertificate(bais);

				JSONObject keyStoreDetails = getKeystoreDetails();

				// With org.json, putting a null value drops the key, so a missing keystore path or
				// password in the configuration shows up here as an absent key.
				if (!keyStoreDetails.has("keyStorePath")
						|| !keyStoreDetails.has("keyStorePassword"))
				{
					logger.log(Level.SEVERE, "keyStorePath / keyStorePassword cannot be empty");
					throw new Exception("keyStorePath / keyStorePassword cannot be empty");
				}

				File keystoreFile = new File(keyStoreDetails.getString("keyStorePath"));
				keyStoreFileInputStream = new FileInputStream(keystoreFile);
				KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
				keystore.load(keyStoreFileInputStream,
						keyStoreDetails.getString("keyStorePassword").toCharArray());
				// The keystore file is closed before the same file is reopened for writing below;
				// the finally block closes it again, which has no further effect.
				keyStoreFileInputStream.close();
				String alias = request.getParameter("certificateName");
				keystore.setCertificateEntry(alias, uploadedCertificate);

				fileOutputStream = new FileOutputStream(keystoreFile);
				keystore.store(fileOutputStream, keyStoreDetails.getString("keyStorePassword").toCharArray());
				fileOutputStream.close();
			}
			finally
			{
				if (fileInputStream != null)
				{
					fileInputStream.close();
				}
				if (dataInputStream != null)
				{
					dataInputStream.close();
				}
				if (keyStoreFileInputStream != null)
				{
					keyStoreFileInputStream.close();
				}
				if (fileOutputStream != null)
				{
					fileOutputStream.close();
				}
			}
		}
	}

	/**
	 * Acts as an upsert keyed by resourceId: if a row already exists for the resource, the call
	 * becomes an edit. Otherwise it inserts a new row. An exception from the existence lookup
	 * reaches the caller, while an insert failure is only logged and reported as isSuccess false.
	 */
	public static JSONObject addTargetConnectionDetails(String certificateName, String name, Long resourceId, String targetUrl)
			throws Exception
	{
		JSONObject result = new JSONObject();
		result.put("isSuccess", false);

		DataObject targetConnectionDO = PersistenceHandler.getObjects("PTRX_TARGET_CONNECTION_DETAILS",
				new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));

		if(targetConnectionDO!=null && targetConnectionDO.containsTable("PTRX_TARGET_CONNECTION_DETAILS")){
			return editTargetConnectionDetails(certificateName, name, resourceId, targetUrl);
		}

		try
		{
			DataObject targetConnectionDetails = PersistenceHandler.getNewDO();
			Row targetConnectionRow = new Row("PTRX_TARGET_CONNECTION_DETAILS");
			targetConnectionRow.set("CERTIFICATE_PATH", certificateName);
			targetConnectionRow.set("PROXY_DISPLAY_NAME", name);
			targetConnectionRow.set("RESOURCE_ID", resourceId);
			targetConnectionRow.set("TARGET_URL", targetUrl);
			targetConnectionDetails.addRow(targetConnectionRow);
			PersistenceHandler.update(targetConnectionDetails);

			result.put("isSuccess", true);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}

		return result;
	}

	/**
	 * Updates every row whose RESOURCE_ID equals resourceId. A null or blank certificateName keeps
	 * the stored CERTIFICATE_PATH, so a re-save without a new upload keeps the old certificate;
	 * name and targetUrl are always overwritten, even with null. Failures are logged and returned
	 * as isSuccess false rather than thrown.
	 */
	public static JSONObject editTargetConnectionDetails(String certificateName, String name, Long resourceId, String targetUrl) throws Exception
	{
		JSONObject result = new JSONObject();
		result.put("isSuccess", false);
		try
		{
			UpdateQuery update = new UpdateQueryImpl("PTRX_TARGET_CONNECTION_DETAILS");

			if(certificateName != null && !certificateName.trim().isEmpty())
			{
				update.setUpdateColumn("CERTIFICATE_PATH", certificateName);
			}
			update.setUpdateColumn("PROXY_DISPLAY_NAME", name);
			// Setting RESOURCE_ID to the same value it is matched on leaves the key unchanged.
			update.setUpdateColumn("RESOURCE_ID", resourceId);
			update.setUpdateColumn("TARGET_URL", targetUrl);

			update.setCriteria(new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "RESOURCE_ID"),
					resourceId, QueryConstants.EQUAL));

			PersistenceHandler.persistence.update(update);
			result.put("isSuccess", true);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Uses the first row of the jump server configuration with IS_SECURE true. If no such row
	 * exists, it falls back to the default keystore path and password.
	 */
	private static JSONObject getKeystoreDetails() throws Exception
	{
		JSONObject keyStoreDetails = new JSONObject();
		DataObject jumpServerDO = PersistenceHandler.getObjects("PTRX_JUMP_SERVER_CONFIGURATION",
				new Criteria(Column.getColumn("PTRX_JUMP_SERVER_CONFIGURATION", "IS_SECURE"), Boolean.valueOf(true), QueryConstants.EQUAL));

		if (jumpServerDO != null && jumpServerDO.containsTable("PTRX_JUMP_SERVER_CONFIGURATION"))
		{
			logger.log(Level.FINE, "User defined keystore");
			keyStoreDetails.put("keyStorePath",
					(String) jumpServerDO.getFirstValue("PTRX_JUMP_SERVER_CONFIGURATION", "KEYSTORE_PATH"));
			keyStoreDetails.put("keyStorePassword",
					(String) jumpServerDO.getFirstValue("PTRX_JUMP_SERVER_CONFIGURATION", "KEYSTORE_PASSWORD"));
		}
		else
		{
			logger.log(Level.FINE, "Default keystore");
			keyStoreDetails.put("keyStorePath", HttpJumpServerUtil.getDefaultKeyStorePath());
			keyStoreDetails.put("keyStorePassword", HttpJumpServerUtil.getDefaultKeyStorePassword());
		}

		return keyStoreDetails;
	}
	
	/**
	 * Returns an empty string, not null, when no target row matches targetId, so callers can test
	 * with isEmpty.
	 */
	public static String getTargetUrl(Long targetId)throws Exception{
		String targetUrl = "";
		
		DataObject targetDO = PersistenceHandler.getObjects("PTRX_TARGET_CONNECTION_DETAILS",
				new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "TARGET_ID"), targetId, QueryConstants.EQUAL));
		if (targetDO != null && targetDO.containsTable("PTRX_TARGET_CONNECTION_DETAILS"))
		{
			targetUrl = (String) targetDO.getFirstValue("PTRX_TARGET_CONNECTION_DETAILS", "TARGET_URL");
		}

		return targetUrl;
	}

	/**
	 * Returns an empty map for a null URL or one without a usable "RID_<id>_" marker; otherwise
	 * the map holds only "targetResourceId".
	 */
	public static HashMap<String, String> getContext(String connectionUrl) throws Exception{
		HashMap<String, String> params = new HashMap<String, String>();
		if(connectionUrl != null)
		{
			String[] paramString = connectionUrl.split("\\?");
			if(paramString[0].contains("RID_") && paramString[0].indexOf("_", (paramString[0].indexOf("RID_") + 4)) >= 0){
				// Takes the text between "RID_" and the next underscore, so "/RID_42_app/x?a=b"
				// yields targetResourceId "42"; only the part before the first "?" is searched,
				// and without that underscore there is no resource id.
				String targetResourceKey = paramString[0].substring(paramString[0].indexOf("RID_") + 4, paramString[0].indexOf("_", (paramString[0].indexOf("RID_") + 4)));
				if(targetResourceKey != null && targetResourceKey.length() > 0){
					params.put("targetResourceId", targetResourceKey);
				}
			}
		}

		return params;
	}

	/**
	 * Follows the SSO id through the HTTP session, account session, account and login tables with
	 * inner joins, so a session missing any link yields null.
	 */
	public static Long getUserId(String ssoId) throws Exception
	{
		SelectQuery select = new SelectQueryImpl(Table.getTable("AaaAccHttpSession"));
		select.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
		select.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		select.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		select.addJoin(new Join("AaaAccHttpSession", "AaaAccSession",
				new String[] { "SESSION_ID" }, new String[] { "SESSION_ID" }, Join.INNER_JOIN));
		select.addJoin(new Join("AaaAccSession", "AaaAccount",
				new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
		select.addJoin(new Join("AaaAccount", "AaaLogin",
				new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		select.setCriteria(new Criteria(Column.getColumn("AaaAccHttpSession", "SSO_ID"), ssoId, QueryConstants.EQUAL));
		logger.log(Level.FINEST, "HttpsTargetConnectionUtil.getUserId - Select query - " + RelationalAPI.getInstance().getSelectSQL(select));
		DataObject sessionDO = PersistenceHandler.persistence.get(select);
		if (sessionDO.containsTable("AaaLogin"))
		{
			return (Long) sessionDO.getFirstValue("AaaLogin", "USER_ID");
		}

		return null;
	}

	/**
	 * Uses the same join as getUserId. For an unknown SSO id the result is an empty object, which
	 * getAuditDetails checks for. isActive is true only when the session STATUS is exactly
	 * "ACTIVE".
	 */
	public static JSONObject getUserModel(String ssoId) throws Exception
	{
		JSONObject userModel = new JSONObject();
		SelectQuery select = new SelectQueryImpl(Table.getTable("AaaAccHttpSession"));
		select.addSelectColumn(Column.getColumn("AaaAccSession", "*"));
		select.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		select.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		select.addJoin(new Join("AaaAccHttpSession", "AaaAccSession",
				new String[] { "SESSION_ID" }, new String[] { "SESSION_ID" }, Join.INNER_JOIN));
		select.addJoin(new Join("AaaAccSession", "AaaAccount",
				new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, Join.INNER_JOIN));
		select.addJoin(new Join("AaaAccount", "AaaLogin",
				new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.INNER_JOIN));
		select.setCriteria(new Criteria(Column.getColumn("AaaAccHttpSession", "SSO_ID"), ssoId, QueryConstants.EQUAL));
		logger.log(Level.FINEST, "HttpsTargetConnectionUtil.getUserModel - Select query - " + RelationalAPI.getInstance().getSelectSQL(select));
		DataObject sessionDO = PersistenceHandler.persistence.get(select);
		if (sessionDO.containsTable("AaaLogin"))
		{
			Long userId = (Long) sessionDO
					.getFirstValue("AaaLogin", "USER_ID");

			userModel.put("userId", userId);
		}
		
		if (sessionDO.containsTable("AaaAccSession"))
		{
			String status = (String) sessionDO.getFirstValue("AaaAccSession", "STATUS");
			if("ACTIVE".equals(status)){
				userModel.put("isActive", true);
			}
			else{
				userModel.put("isActive", false);
			}
		}

		return userModel;
	}
	
	public static Long getResourceIdFromTargetId(Long targetId)throws Exception{
		DataObject targetDO = PersistenceHandler.getObjects("PTRX_TARGET_CONNECTION_DETAILS",
				new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "TARGET_ID"), targetId, QueryConstants.EQUAL));

		if (targetDO != null && targetDO.containsTable("PTRX_TARGET_CONNECTION_DETAILS"))
		{
			return (Long) targetDO.getFirstValue("PTRX_TARGET_CONNECTION_DETAILS", "RESOURCE_ID");
		}

		return null;
	}
	
	public static Long getTargetIdFromResourceId(Long resourceId)throws Exception{
		DataObject targetDO = PersistenceHandler.getObjects("PTRX_TARGET_CONNECTION_DETAILS",
				new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));

		if (targetDO != null && targetDO.containsTable("PTRX_TARGET_CONNECTION_DETAILS"))
		{
			return (Long) targetDO.getFirstValue("PTRX_TARGET_CONNECTION_DETAILS", "TARGET_ID");
		}

		return null;
	}
	
	/**
	 * When several accounts belong to the resource, only the PASSWDID of the first returned row is
	 * used.
	 */
	public static Long getFirstAccountId(Long resourceId) throws Exception
	{
		DataObject accountDO = PersistenceHandler.getObjects("Ptrx_Account",
				new Criteria(Column.getColumn("Ptrx_Account", "RESOURCEID"), resourceId, QueryConstants.EQUAL));

		if (accountDO != null && accountDO.containsTable("Ptrx_Account"))
		{
			return (Long) accountDO.getFirstValue("Ptrx_Account", "PASSWDID");
		}

		return null;
	}

	/**
	 * Joins the target row to its accounts through RESOURCE_ID = RESOURCEID. When several accounts
	 * match, the first row's PASSWDID is returned; with no account the result is null.
	 */
	public static Long getPasswordIdFromTargetId(Long targetId) throws Exception
	{
		SelectQuery select = new SelectQueryImpl(Table.getTable("PTRX_TARGET_CONNECTION_DETAILS"));
		select.addSelectColumn(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "*"));
		select.addSelectColumn(Column.getColumn("Ptrx_Account", "*"));
		select.addJoin(new Join("PTRX_TARGET_CONNECTION_DETAILS", "Ptrx_Account", new String[] { "RESOURCE_ID" },
				new String[] { "RESOURCEID" }, Join.INNER_JOIN));
		select.setCriteria(new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "TARGET_ID"), targetId, QueryConstants.EQUAL));
		DataObject accountDO = PersistenceHandler.persistence.get(select);
		
		if (accountDO != null && accountDO.containsTable("Ptrx_Account"))
		{
			return (Long) accountDO.getFirstValue("Ptrx_Account", "PASSWDID");
		}
		
		return null;
	}

	/**
	 * Returns an empty object when the resource has no target row. The jump server port is chosen
	 * by the row's IS_SECURE flag, which is unboxed here and so must not be null.
	 */
	public static JSONObject getTargetConnectionDetailsFromResourceId(Long resourceId) throws Exception
	{
		JSONObject connectionDetails = new JSONObject();
		DataObject targetDO = PersistenceHandler.getObjects("PTRX_TARGET_CONNECTION_DETAILS",
				new Criteria(Column.getColumn("PTRX_TARGET_CONNECTION_DETAILS", "RESOURCE_ID"), resourceId, QueryConstants.EQUAL));
		if (targetDO != null && targetDO.containsTable("PTRX_TARGET_CONNECTION_DETAILS"))
		{
			Row targetConnectionRow = targetDO.getFirstRow("PTRX_TARGET_CONNECTION_DETAILS");
			boolean isSecure = (Boolean) targetConnectionRow.get("IS_SECURE");
			connectionDetails.put("isSecure", isSecure);
			connectionDetails.put("certificatePath", targetConnectionRow.get("CERTIFICATE_PATH"));
			connectionDetails.put("name", targetConnectionRow.get("PROXY_DISPLAY_NAME"));
			connectionDetails.put("jumpServerPort", HttpJumpServerUtil.getJumpServerPort(isSecure));
		}

		return connectionDetails;
	}
	
	// Strips the "RID_<id>_" prefix and the query string from the target URI
	public static String getUri(String targetUri){
		if(targetUri != null && targetUri.contains("RID_"))
		{
			// With "/RID_42_app/x?a=b" the text after the underscore that closes the id is kept,
			// giving "app/x?a=b". If no underscore follows "RID_", indexOf gives -1 and
			// substring(0) keeps the whole string.
			targetUri = targetUri.substring(targetUri.indexOf("_", (targetUri.indexOf("RID_")+4))+1);
		}
		
		if(targetUri != null)
		{
			// Dropping everything from the first "?" turns "app/x?a=b" into "app/x".
			targetUri = targetUri.split("\\?")[0];
		}
		
		return targetUri;
	}
	
	/**
	 * Splits the query into a map. "a=1&b" gives {a=1, b=""}, "a=" is skipped because split drops
	 * the trailing empty piece, and "a=1=2" keeps only "1". Values are not URL-decoded, and a
	 * repeated key keeps its last value.
	 */
	public static HashMap<String, String> getParams(String sourceURI)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		try
		{
			if(sourceURI != null)
			{
				String[] paramString = sourceURI.split("\\?");
				if(paramString != null && paramString.length > 1)
				{
					String[] paramList = paramString[1].split("&");
					if(paramList != null && paramList.length > 0)
					{
						for(int i = 0; i < paramList.length; i++)
						{
							if(paramList[i].contains("="))
							{
								String[] eachParam = paramList[i].split("=");
								if(eachParam != null && eachParam.length > 1)
								{
									params.put(eachParam[0], eachParam[1]);
								}
							}
							else
							{
								params.put(paramList[i], "");
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Exception while getting param for uri - "+sourceURI);
		}
		
		return params;
	}
	
	/**
	 * Builds the forwarded URI from the target path and its query parameters, leaving out
	 * SESSION_ID. "/RID_42_app/x?SESSION_ID=s&a=b" becomes "/app/x?a=b&": each pair is followed by
	 * "&", and parameter order follows HashMap iteration, not the original query.
	 */
	public static String reconstructUri(String targetUri)
	{
		String modifiedURI = getUri(new String(targetUri));
		HashMap<String, String> params = getParams(targetUri);
		params.remove("SESSION_ID");
		if(modifiedURI == null || modifiedURI.isEmpty())
		{
			// An empty path, as in "/RID_42_" with nothing after it, falls back to the root.
			modifiedURI = "/";
		}
		
		if(params.size() > 0)
		{
			modifiedURI = modifiedURI + "?";
			for(String key: params.keySet())
			{
				modifiedURI = modifiedURI + key + "=" + params.get(key) + "&";
			}
		}
		
		// getUri drops the slash that came before "RID_", so it is added back here; "app/x"
		// becomes "/app/x".
		if(modifiedURI != null && !modifiedURI.startsWith("/"))
		{
			modifiedURI = "/" + modifiedURI;
		}
		
		return modifiedURI;
	}
	
	/**
	 * Returns an empty object when the SSO id resolves to no session. Otherwise it records the
	 * user name for the session's user and the client IP taken from the exchange.
	 */
	public static JSONObject getAuditDetails(Exchange exchange, String ssoId) throws Exception
	{
		JSONObject auditDetails = new JSONObject();
		JSONObject userModel = getUserModel(ssoId);
		if(userModel.isEmpty()){
			return auditDetails;
		}
		
		String userName = PersistenceHandler.getUserName(userModel.getLong("userId"));
		
		auditDetails.put("ipAddress", exchange.getRemoteAddrIp());
		auditDetails.put("userName", userName);
		
		return auditDetails;
	}

	public static String trimHttpConnectionUrl(String ipAddress)
	{
		if(ipAddress != null)
		{
			ipAddress = ipAddress.trim();
			if(ipAddress.startsWith("http://") || ipAddress.startsWith("https://")){
				ipAddress = ipAddress.replace("http://", "");
				ipAddress = ipAddress.replace("https://", "");
			}
		}
		return ipAddress;
	}
	
	/**
	 * Access is granted unless the account's access control requires a request for this user and
	 * resource. In that case the stored request status must equal the PASSWORD_CAN_BE_USED state;
	 * any other status denies access.
	 */
	public static boolean isConnectionAccessible(Long passwordId, Long resourceId, Long userId) throws Exception
	{
		Long accountId = ResourceUtils.getAccountId(passwordId);
		Long accessControlId = AccessControlUtils.getAccessControlId(accountId);
		boolean isRequestRequired = AccessControlUtils.isRequestRequired(accessControlId, resourceId, userId);
		
		if(isRequestRequired)
		{
			byte requestStatus = AccessControlUtils.getRequestStatus(passwordId, userId);
			if(AccessControlUtils.AccessControlState.PASSWORD_CAN_BE_USED.stateIndentificationNumber == requestStatus)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		return true;
	}
}
