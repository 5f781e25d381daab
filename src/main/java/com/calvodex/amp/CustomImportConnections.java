/*
 * Imports remote connections from an uploaded CSV in two requests, chosen by the "phase"
 * parameter. Phase ONE reads each uploaded file line by line and rejects flagged content or uneven
 * column counts. It stores the trimmed rows in the session under "csvImportFileData" and returns
 * the header row so the client can map columns. Phase TWO reads request parameters that give a
 * column index for each connection field, then builds one connection per stored data row through
 * addConnection and audits each outcome. Phase TWO needs phase ONE to have succeeded in the same
 * session first.
 */
package com.calvodex.amp;

import com.adventnet.i18n.I18N;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.utils.ConnectionsAdvSettingsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class CustomImportConnections {

	/**
	 * Only one such character at the start of a line is removed by removeUTF8BOM, so the first
	 * header cell does not carry it.
	 */
	private static final String UTF8_BOM = "\uFEFF";

	private static final Logger LOG = Logger.getLogger(CustomImportConnections.class.getName());

	/**
	 * Opens its own reader, so the caller's reader stays at the start of the file. The result is
	 * true when every line has length zero, so a file of only blank lines counts as empty; a read
	 * error before any non-empty line also leaves it true.
	 */
	private static Boolean isFileEmpty(File file) throws IOException {
		Boolean status = true;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.length() > 0) {
					status = false;
					break;
				}
			}

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (br != null) {
				br.close();
			}
		}
		return status;
	}

	/**
	 * A line is flagged when it is null or empty, or when either ClientUtil check returns true.
	 * The caller skips empty lines before calling this.
	 */
	private static Boolean isHarmfulContent(String content) {
		if (content == null || content.isEmpty()) {
			return true;
		}
		boolean xssWhiteListError = ClientUtil.isWhiteListed(content);
		boolean xssBlackListError = ClientUtil.isBlackListed(content);
		return xssWhiteListError || xssBlackListError;
	}

	/**
	 * Trims each cell in the given array in place and copies it to the list in column order. An
	 * empty array yields an empty list.
	 */
	private static ArrayList<String> stripAddEntries(String[] columns) {
		ArrayList<String> list = new ArrayList<>();
		if (columns.length > 0) {
			for (int i = 0; i < columns.length; i++) {
				columns[i] = columns[i].trim();
				list.add(columns[i]);
			}
		}
		return list;
	}

	/**
	 * Status codes are 339 (stream open failed), 340 (no multipart attribute), 342 (flagged line),
	 * 343 (empty file), 345 (column mismatch) and 200. An exception caught by the outer handler
	 * leaves the status at -1 with an empty message.
	 */
	public static JSONObject importConnectionsCSVStepOne(HttpServletRequest request) throws IOException {
		int status = -1;
		String message = "";
		JSONObject response = new JSONObject();
		File file = null;
		BufferedReader br = null;
		HashMap<Integer, ArrayList> csvRows = new HashMap<>();
		ArrayList<String> firstRow = new ArrayList<>();
		// an invalid file leaves this block with its error status instead of the success status
		readFiles: try {
			if (request.getAttribute("MULTIPART_FORM_REQUEST") != null) {
				List<UploadedFileItem> fileList = (ArrayList<UploadedFileItem>) request
						.getAttribute("MULTIPART_FORM_REQUEST");
				for (UploadedFileItem uploadedFile : fileList) {
					try {
						file = uploadedFile.getUploadedFile();
						// Closing the previous file's reader before opening the next keeps only
						// one stream open; the finally block closes the last one.
						if (br != null) {
							br.close();
						}
						br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
					}
					catch (Exception e) {
						LOG.log(Level.INFO, "Exception occured while getting file stream! File name: " + file.getName());
						e.printStackTrace();
						message = "Failed to read file!";
						status = 339;
						break readFiles;
					}
					if (br != null) {
						if (!isFileEmpty(file)) {
							// The row counter and column count restart for each file, while
							// csvRows is shared. A later file's rows therefore replace entries
							// under the same keys, and firstRow becomes that file's header.
							int row = 0;
							int totalColumns = 0;
							String entry = "";
							while ((entry = br.readLine()) != null) {
								entry = removeUTF8BOM(entry);
								if (entry.length() > 0) {
									if (!isHarmfulContent(entry)) {
										if (row == 0) {
											// The first non-empty line fixes the expected column
											// count. String.split drops trailing empty cells, so
											// with header "name,type,host" (3 columns) the line
											// "web01,ssh," splits into 2 and fails with row number
											// 2.
											totalColumns = entry.split(",").length;
										}
										String[] columns = entry.split(",");
										int columnCount = columns.length;
										if (columnCount == totalColumns) {
											ArrayList<String> currentRow = stripAddEntries(columns);
											firstRow = (row == 0) ? currentRow : firstRow;
											csvRows.put(row, currentRow);
											row++;
										}
										else {
											status = 345;
											message = "column count mismatch! row number: " + (row + 1);
											break readFiles;
										}
									}
									else {
										status = 342;
										message = "Harmful Content!";
										break readFiles;
									}
								}
							}
						}
						else {
							status = 343;
							message = "Empty File!";
							break readFiles;
						}
					}

				}
				// This line is reached only when no check broke out of the labelled block.
				status = 200;
				message = "processed";
			}
			else {
				status = 340;
				message = "invalid form submit";
			}
		}
		catch (Exception e) {
			LOG.log(Level.INFO, e.getMessage());
			e.printStackTrace();
		}
		finally {
			if (br != null) {
				br.close();
			}

		}
		// Message and status are always returned; the header data and the session rows are added
		// only on status 200.
		response.put("message", message);
		response.put("status", status);
		if (status == 200) {
			response.put("data", firstRow);
			// Rows are keyed 0..n-1 in read order, with the header at key 0; step two walks the
			// keys after it in order and needs them contiguous.
			request.getSession().setAttribute("csvImportFileData", csvRows);
		}
		return response;
	}

	/**
	 * Positions 0, 1, 3 and 4 of fields are the name, type, username and password mappings; each
	 * must pass MSPUtil.isValid. DNS, domain and the private flag may be left unmapped.
	 */
	private static Boolean isMandatoryFieldsMapped(HttpServletRequest request, String[] fields) {
		String conn_name = request.getParameter(fields[0]);
		String conn_type = request.getParameter(fields[1]);
		String username = request.getParameter(fields[3]);
		String password = request.getParameter(fields[4]);
		if (MSPUtil.isValid(conn_name) && MSPUtil.isValid(conn_type) && MSPUtil.isValid(username) && MSPUtil.isValid(password)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns status 911 when no rows are stored and 913 when a mandatory mapping is missing. The
	 * loop starts at key 1 to skip the header. A row that throws marks the import unsuccessful and
	 * continues. Only the last failing row's number survives in MESSAGE, and status 200 is then
	 * left out.
	 */
	private static JSONObject importConnectionsCSVStepTwo(HttpServletRequest request) throws Exception {
		String apiMessage = "Error occured";
		JSONObject response = new JSONObject();
		String[] fields = { "conn_name", "conn_type", "conn_dns", "username", "password", "domain", "isprivateconn" };
		HashMap<Integer, ArrayList<String>> csvData = (HashMap<Integer, ArrayList<String>>) request.getSession().getAttribute("csvImportFileData");
		if (csvData != null && csvData.size() >= 1) {
			if (!isMandatoryFieldsMapped(request, fields)) {
				apiMessage = "Mandatory Fields not mapped!";
				response.put("message", apiMessage);
				response.put("status", 913);
				return response;
			}
			boolean isSuccess = true;
			String message = I18NUtil.getMsg("java.CustomImportResourcesAction.FAILURE");
			boolean isPartial = false;
			boolean isKeyStore = false;
			boolean isVaild = false;
			Boolean isFreeCheck = false;
			isVaild = AMPUtils.isVaildConnCount();
			if (isVaild) {
				// The import status stays RUNNING until it is reset to COMPLETED after the loop or
				// on the Freecheck early return.
				PersistenceHandler.resetResImportStatus("RUNNING");
				Map<String, String> csvMap = new HashMap<>();
				for (int k = 0; k < fields.length; k++) {
					csvMap.put(fields[k], request.getParameter(fields[k]));
				}
				// When true, conn_type carries the type itself rather than a column index; a
				// missing parameter gives false.
				boolean defaultConnType = Boolean.valueOf(request.getParameter("isDefaultConnType"));
				String userName = request.getUserPrincipal().getName();
				String clientIP = ClientUtil.getRemoteHost(request);
				Boolean isConnectionAdded = false;
				String reason = "";
				String loginUser = PersistenceHandler.getUserName(PersistenceHandler.getUserId(request));
				for (int i = 1; i < csvData.size(); i++) {
					try {
						reason = I18NUtil.getMsg("java.AddAccountAction.NA");
						isConnectionAdded = false;
						ArrayList<String> row = csvData.get(i);
						// Name and type are resolved the same way addConnection resolves them, for
						// use in auditing and in the post-add steps below.
						String connectionName = csvMap.get(fields[0]);
						connectionName = MSPUtil.isValid(connectionName) ? row.get(Integer.parseInt(connectionName)) : null;
						String conType = csvMap.get(fields[1]);
						if (!defaultConnType) {
							conType = MSPUtil.isValid(conType) ? row.get(Integer.parseInt(conType)) : null;
						}
						JSONObject connectionResponse = addConnection(row, csvMap, userName, clientIP, fields, defaultConnType);
						if (connectionResponse.has("status")) {
							isConnectionAdded = (Boolean) connectionResponse.get("status");
						}
						if (connectionResponse.has("message")) {
							reason = connectionResponse.getString("message");
						}
						if (!isConnectionAdded) {
							isPartial = true;

							// A true Freecheck ends the whole import at once. Rows already added
							// stay added, later rows are skipped, and the session data is not
							// removed.
							if (connectionResponse.has("Freecheck")) {
								isFreeCheck = (Boolean) connectionResponse.get("Freecheck");

								if (isFreeCheck) {
									PersistenceHandler.resetResImportStatus("COMPLETED");
									message = I18NUtil.getMsg("amp.ImportConnectionAction.Only_resources_are_allowed");
									response.put("IS_SUCCESS", false);
									response.put("MESSAGE", message);
									return response;
								}
							}

							PersistenceHandler.resourceAudit(connectionName, "N/A", loginUser, clientIP, AMPAuditConstants.IMPORT_CONNECTION_FAILED, reason);
						}
						else {
							// A successful add is followed by a lookup of the new resource by name
							// and storage of the lowercase type. Advanced settings are applied
							// using the resource's first account, and the audit entry records that
							// account's name.
							Long resourceId = PersistenceHandler.getResourceId(connectionName, null);
							conType = conType.toLowerCase();
							AMPRequestUtils.updateConnectionDetails(resourceId, conType);
							Long accountId = (Long) PersistenceHandler.getAccountId(resourceId.longValue()).get(0);
							String accName = PMPUtils.getAccountName(accountId);
							ConnectionsAdvSettingsUtils.setConnectionAdvSettings(resourceId, accountId, conType, null);
							PersistenceHandler.resourceAudit(connectionName, accName, loginUser, clientIP, AMPAuditConstants.CONNECTION_ADDED, I18N.getMsg("java.PersistenceHandler.Imported_from_CSV", new Object[0]));
						}
					}
					catch (Exception e) {
						isSuccess = false;
						response.put("IS_SUCCESS", false);
						response.put("MESSAGE", "Failed at row number " + (i + 1));
						e.printStackTrace();
					}
				}
				if (isSuccess) {
					response.put("status", 200);
					response.put("IS_SUCCESS", true);
					if (isPartial) {
						response.put("MESSAGE", I18NUtil.getMsg("amp.connections.importedpartially"));
					}
					else {
						response.put("MESSAGE", I18NUtil.getMsg("amp.connections.importedSuccessfully"));
					}
				}
				PersistenceHandler.resetResImportStatus("COMPLETED");
				// Removing the stored rows means another phase TWO needs a fresh phase ONE.
				request.getSession().removeAttribute("csvImportFileData");
			}
			else {

				message = I18NUtil.getMsg("amp.ImportConnectionAction.Only_resources_are_allowed");

				response.put("IS_SUCCESS", false);
				response.put("MESSAGE", message);

			}
			return response;
		}
		response.put("message", apiMessage);
		response.put("status", 911);
		return response;
	}

	private static JSONObject addConnection(ArrayList<String> row, Map<String, String> csvMap, String userName,
			String clientIP, String[] fields, boolean defaultConnType) throws Exception {
		String connectionName = csvMap.get(fields[0]);
		// Trimming needs a mapped name; step two's mandatory check guarantees one before this
		// call.
		connectionName = (MSPUtil.isValid(connectionName) ? row.get(Integer.parseInt(connectionName)) : null).trim();
		String conType = csvMap.get(fields[1]);
		if (!defaultConnType) {
			conType = MSPUtil.isValid(conType) ? row.get(Integer.parseInt(conType)) : null;
		}
		String conDNS = csvMap.get(fields[2]);
		// An unmapped DNS column falls back to the literal "telnet".
		conDNS = MSPUtil.isValid(conDNS) ? row.get(Integer.parseInt(conDNS)) : "telnet";
		String accountName = csvMap.get(fields[3]);
		accountName = MSPUtil.isValid(accountName) ? row.get(Integer.parseInt(accountName)) : null;
		String accPassword = csvMap.get(fields[4]);
		accPassword = MSPUtil.isValid(accPassword) ? row.get(Integer.parseInt(accPassword)) : null;
		String domain = csvMap.get(fields[5]);
		domain = MSPUtil.isValid(domain) ? row.get(Integer.parseInt(domain)) : null;
		String isPrivateConn = csvMap.get(fields[6]);

		Boolean isPrivateConnection = true;
		// "on" makes the connection shared and any other value makes it private, as does a missing
		// value. With IS_GLOBAL_SHARE disabled, every connection is forced private.
		if (isPrivateConn != null) {
			isPrivateConnection = !"on".equalsIgnoreCase(isPrivateConn);
		}
		if (!PMPUtils.isSettingEnabled("IS_GLOBAL_SHARE")) {
			isPrivateConnection = true;
		}
		HashMap resourceHash = new HashMap();
		HashMap udfHash = new HashMap();
		Long rdpPort = 3389L;
		Long sshPort = 22L;
		Long vncPort = 5900L;
		Long telnetPort = 23L;
		Long mssqlPort = 1433L;
		Long mysqlPort = 3306L;
		Long sybasePort = 5000L;
		Long oraclePort = 1521L;
		Long pgsqlPort = 5432L;
		Boolean isEdit = false;
		Boolean isAccessControlEnabled = false;
		String sysType = "Windows";
		// Only the VNC and RDP cases pass this system type; the other cases use a fixed type.
		if (MSPUtil.isValid(domain)) {
			sysType = "WindowsDomain";
		}
		JSONObject response = new JSONObject();
		// Matching is case-insensitive, so "SSH" and "ssh" take the same branch. An unknown type
		// returns an empty object, which step two counts as not added and audits with the default
		// reason.
		switch (conType.toLowerCase()) {
			case "linux":
			case "ssh": {
				response = AMPIntegUtil.addSSHConnection(userName, clientIP, connectionName, accountName, accPassword, conDNS, domain, sshPort, isEdit, "Linux", resourceHash, udfHash, isAccessControlEnabled, "", "", isPrivateConnection);
				break;
			}
			case "vnc": {
				// VNC ignores the mapped username and always uses "anonymous".
				response = AMPIntegUtil.addVNCConnection(userName, clientIP, connectionName, "anonymous", accPassword, conDNS, domain, vncPort, isEdit, sysType, resourceHash, udfHash, isAccessControlEnabled, "", "", isPrivateConnection);
				break;
			}
			case "rdp":
			case "windows": {
				response = AMPIntegUtil.addRDPConnection(userName, clientIP, connectionName, accountName, accPassword, conDNS, domain, rdpPort, isEdit, sysType, resourceHash, udfHash, isAccessControlEnabled, "", "", isPrivateConnection);
				break;
			}
			case "telnet": {
				response = AMPIntegUtil.addTelnetConnection(userName, clientIP, connectionName, accountName, accPassword, conDNS, domain, isEdit, "Linux", resourceHash, udfHash, isAccessControlEnabled, null, null, isPrivateConnection);
				break;
			}
			case "sql":
			case "mssqlserver": {
				// Only the MS SQL branch passes connection properties: the fixed port, a simple
				// connection with SQL authentication, and the mapped account name.
				Properties mssqlProps = new Properties();
				mssqlProps.setProperty("MSSQL_PORT", String.valueOf(mssqlPort));
				mssqlProps.setProperty("MSSQL_CONNECTION", "SIMPLE");
				mssqlProps.setProperty("MSSQLAUTH", "MSSQL_AUTH");
				mssqlProps.setProperty("MSSQLACCNAME", accountName);
				response = AMPIntegUtil.addSqlConnection(userName, clientIP, connectionName, accountName, accPassword, conDNS, null, mssqlPort, isEdit, "MS SQL Server", resourceHash, udfHash, isAccessControlEnabled, null, null, mssqlProps, null, null, isPrivateConnection);
				break;
			}
			case "mysqlserver": {
				response = AMPIntegUtil.addSqlConnection(userName, clientIP, connectionName, accountName, accPassword, conDNS, null, mysqlPort, isEdit, "MySQL Server", resourceHash, udfHash, isAccessControlEnabled, null, null, null, null, null, isPrivateConnection);
				break;
			}
			case "sybasease": {
				response = AMPIntegUtil.addSqlConnection(userName, clientIP, connectionName, accountName, accPassword, conDNS, null, sybasePort, isEdit, "Sybase ASE", resourceHash, udfHash, isAccessControlEnabled, null, null, null, null, null, isPrivateConnection);
				break;
			}
			case "oracledbserver": {
				response = AMPIntegUtil.addSqlConnection(userName, clientIP, connectionName, accountName, accPassword, conDNS, null, oraclePort, isEdit, "Oracle DB Server", resourceHash, udfHash, isAccessControlEnabled, null, null, null, null, null, isPrivateConnection);
				break;
			}
			case "postgresql": {
				response = AMPIntegUtil.addSqlConnection(userName, clientIP, connectionName, accountName, accPassword, conDNS, null, pgsqlPort, isEdit, "PostgreSQL", resourceHash, udfHash, isAccessControlEnabled, null, null, null, null, null, isPrivateConnection);
				break;
			}
			default: {
				break;
			}
		}
		return response;
	}

	/**
	 * Any phase other than "ONE" or "TWO", including none, returns an empty JSON object.
	 */
	public static JSONObject importConnectionsCSV(HttpServletRequest request) throws Exception {
		String phase = request.getParameter("phase");
		if ("ONE".equals(phase)) {
			return importConnectionsCSVStepOne(request);
		}
		else if ("TWO".equals(phase)) {
			return importConnectionsCSVStepTwo(request);
		}
		return new JSONObject();
	}

	private static String removeUTF8BOM(String entries) {
		if (entries.startsWith(CustomImportConnections.UTF8_BOM)) {
			entries = entries.substring(1);
		}
		return entries;
	}

}
