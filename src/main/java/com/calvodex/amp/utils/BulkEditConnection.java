/*
 * Edits many connections in one request. editConnection reads the request, schedules one task on
 * the shared pool and blocks until it ends; the task turns resource ids, or the connections of
 * connection groups, into connection ids and passes them to updateConnection. The two overloads
 * that do the work load each connection's details and overwrite the address, domain and
 * type-specific port only when a non-empty value is given. They let only the owner change sharing
 * and access control, then save and audit the connection, and write the collected SQL port changes
 * once. A failing connection is remembered and its exception rethrown after the rest are done.
 */
package com.calvodex.amp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.passtrix.AMPPMPIntegUtil;
import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.ResourceDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.AMPUtils;
import com.calvodex.amp.ConnectionGroupUtils;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.amp.proxyServer.HttpsTargetConnectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class BulkEditConnection {
    private static Logger logger = Logger.getLogger(BulkEditConnection.class.getName());
    /**
     * Bulk edits run on this shared pool of ten threads; the request waits for its edit to end.
     */
    static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(10);
    
    
    /**
     * Request values are read here on the request thread and copied into final locals for the
     * delayed task. IS_SUCCESS is false when any connection of the edit failed; the other
     * connections are still edited.
     */
    public static JSONObject editConnection(HttpServletRequest request) throws Exception{
		JSONObject json = new JSONObject();
		// The editing user's id drives the restricted-connection filter and, through its name, the
		// owner checks in updateConnection.
		Long userId = PersistenceHandler.getUserId(request);
		String connIPaddress = request.getParameter("connIPAddress");
		String connectionType = request.getParameter("connectionType");
		String targetConnIPAddress = request.getParameter("targetConnIPAddress");
		String connPort = request.getParameter("connPort");
		String connUsername = request.getParameter("connUsername");
		String domainName = request.getParameter("connDomain");
		String ipAddress = ClientUtil.getRemoteHost(request);
		String loginUser = request.getUserPrincipal().getName();
		// RESOURCEID wins over GROUPID; with neither present the task does nothing, yet success is
		// still reported.
		final String[] ids = AuthorizationUtil.getParameterValues(request, "RESOURCEID");
		final String[] groupIds = AuthorizationUtil.getParameterValues(request, "GROUPID");
		final String sharedConn = request.getParameter("sharedConnectionSelect");

		try {
			final String fipaddress = connIPaddress;
			final String fPort = connPort;
			final String fusername = connUsername;
			final String fdomainName = domainName;
			final String fsharedConn = sharedConn;
			final Long fuserId = userId;
			final String fIpAddress = ipAddress;
			// connectionType is stored here, but updateConnection never reads it; it looks up each
			// connection's own type with AMPUtils.getConnectionType.
			JSONObject additionalParams = new JSONObject();
            additionalParams.put("connectionType", connectionType);
		    // org.json's put with a null value removes the key, so a missing targetConnIPAddress
		    // makes has("targetUrl") false and HTTPS addresses stay as they are.
		    additionalParams.put("targetUrl", targetConnIPAddress);
		    // A missing accessControlSelect likewise leaves no key, and optString then yields
		    // "none", so access control is not touched.
		    additionalParams.put("accessControl", request.getParameter("accessControlSelect"));
			// Runs once, one second after scheduling.
			SCHEDULER.schedule(new Runnable() {
				public void run() {
					try {
						if (ids != null) {
							Long[] resourceIdArray = PMPUtils
									.getValidLongArrayFromStringArray(ids);
							String type = AuditConstants.bulkResourceOperationTriggered;
		    			    String reason = I18NUtil.getMsg("amp.java.reason.bulk_connection_edit");
		    			    // One audit entry records the bulk operation as a whole, before
		    			    // updateConnection writes one CONNECTION_MODIFIED entry per edited
		    			    // connection.
		    			    AMPAuditUtils.connectionAudit(I18NUtil.getMsg("java.operation.bulk_operation"),"N/A",loginUser, ipAddress, type, reason);
							updateConnection(resourceIdArray, fuserId,
									fipaddress, fPort, fusername, fdomainName,fsharedConn,fIpAddress,additionalParams);
						} else if (groupIds != null) {
							Long[] groupIdArray = PMPUtils
									.getValidLongArrayFromStringArray(groupIds);
							String type = AuditConstants.bulkResourceOperationTriggered;
		    			    String reason = I18N.getMsg("amp.java.reason.bulk_connection_edit", new Object[0]);
		    			    AMPAuditUtils.connectionAudit(I18NUtil.getMsg("java.operation.bulk_operation"),"N/A",loginUser, ipAddress, type, reason);
							// Only the last group failure is kept; every group is still tried
							// before it is rethrown.
							Exception failure = null;
							for (Long groupId : groupIdArray) {
								try {
								ArrayList<Long> connList = ConnectionGroupUtils
										.getResourceIdsOfGroup(groupId);
								// A group without connections yields null and is skipped.
								if (connList != null) {
									Long[] connIds = connList.toArray(new Long[0]);
									updateConnection(connIds, fuserId,
											fipaddress, fPort, fusername,
											fdomainName,fsharedConn,fIpAddress,additionalParams);
								}
								} catch (Exception e) {
									failure = e;
								}
							}
							if (failure != null) {
								throw failure;
							}
						}
					} catch (Exception e) {
						// Runnable.run cannot throw checked exceptions, so the failure is wrapped;
						// get() then throws it as an ExecutionException, which the outer catch
						// turns into IS_SUCCESS false.
						throw new RuntimeException(e);
					}

				}
			}, 1, TimeUnit.SECONDS).get();
			// Reached only when get() returned normally, so success means every connection edit
			// completed without an exception.
			json.put("IS_SUCCESS", true);
			json.put("MESSAGE", I18NUtil.getMsg("amp.Edit.Bulk_Connection_edit_Action"));

		} catch (Exception e) {
			json.put("IS_SUCCESS", false);
			// This message is a fixed literal, unlike the localized success message; the details
			// only reach the printed stack trace.
			json.put("MESSAGE","Check Logs");
			e.printStackTrace();
		}
		return json;

	    }
    /**
     * Passes empty extra parameters, so targetUrl is null and HTTPS connections keep their current
     * address.
     */
    public static void updateConnection(Long[] resIds, long userId, String dnsName, String port, String username, String domainName,String sharedConn,String ipAddress) throws Exception{
    	updateConnection(resIds, userId, dnsName, port, username, domainName,sharedConn, ipAddress, new JSONObject());
    }

    public static void updateConnection(Long[] resIds, long userId, String dnsName, String port, String username, String domainName,String sharedConn,String ipAddress, JSONObject additionalParams) throws Exception{
    	Exception failure = null;
    	try{
    		// The name is compared with each resource's owner name to decide whether sharing and
    		// access control may be changed.
    		String userName = PersistenceHandler.getUserName(userId);      	
        	// Ptrx_ResourceSync rows are loaded once; SQL port changes collect here and are
        	// written in one update after the loop. A connection that fails is left as it was, the
        	// others are still edited, and the failure is thrown once the changes are saved.
        	DataObject portUpdate = PersistenceHandler.getObjects("Ptrx_ResourceSync", (Criteria)null);
        	// Connections the user may not edit are skipped without notice.
        	List<Long> restrictedConnIds = AccessControlUtils.getRestrictedConnections(resIds, userId);
        	for (Long resId : resIds) {  
        		if(!restrictedConnIds.contains(resId)){ 	
        		try{
        		String resName = PersistenceHandler.getResourceName(resId);
        		String connType = AMPUtils.getConnectionType(resId);
				// The same trimmed target URL is applied to every HTTPS connection in the batch;
				// for instance " host.example " becomes "host.example".
				String targetUrl = additionalParams.has("targetUrl") ? additionalParams.getString("targetUrl").trim() : null;
				DataObject resourceDO = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", resId);
				// An id with no Ptrx_Resource row is passed over with no change, no audit entry
				// and no failure.
				if(resourceDO.containsTable("Ptrx_Resource")) {
					resourceDO.getFirstRow("Ptrx_Resource");					
					String resourceName = PersistenceHandler.getResourceName(resId);
					ResourceDetails rDetails = ResourceUtils.getResourceDetails(resId);
					// HTTPS connections take the address from targetUrl, all others from dnsName;
					// a null or empty value keeps the stored one.
					if("https".equalsIgnoreCase(connType)) {
						if(targetUrl != null && !targetUrl.isEmpty()) {						
							rDetails.setDnsName(targetUrl);			
						}
					}else {
						// Both null and "" mean keep the stored address.
						if(dnsName!=null && !dnsName.equals("")){
							rDetails.setDnsName(dnsName);
						}
					}
					// The domain is applied only when MSPUtil.isValid accepts it; Windows-synced
					// resources then become WindowsDomain.
					if (domainName != null && !domainName.equals("") && MSPUtil.isValid(domainName))
					{
						rDetails.setDomainName(domainName);
						String syncType = PersistenceHandler.getSyncType(resId);
						if ("Windows".equalsIgnoreCase(syncType))
						{
							rDetails.setResourceType("WindowsDomain");
						}
					}
					if(port!=null && !port.equals("")){

						// The same port goes to the field that matches the connection type; a
						// non-numeric port throws NumberFormatException and fails this connection.
						if ("ssh".equalsIgnoreCase(connType))
						{
							// Example: port "2222" on an ssh connection sets only the SSH port; on
							// an rdp connection the same value would set the RDP port instead.
							rDetails.setSshPort(Long.valueOf(port));
						}
						else if ("rdp".equalsIgnoreCase(connType))
						{
							rDetails.setPort(Long.valueOf(port));
						}
						else if ("vnc".equalsIgnoreCase(connType))
						{
							rDetails.setVNCPort(Long.valueOf(port));
						}
						else if ("sql".equalsIgnoreCase(connType))
						{
							// SQL ports are not part of the resource details; the matching
							// preloaded sync row is changed in memory and only reaches the
							// database through the update after the loop.
							Criteria resCri = new Criteria(new Column("Ptrx_ResourceSync", "RESOURCEID"), resId, QueryConstants.EQUAL);
							Row syncRow = portUpdate.getRow("Ptrx_ResourceSync",resCri);
							syncRow.set("PORT", port);
							portUpdate.updateRow(syncRow);
						}
					}
					
					// Only the resource owner can change sharing; "none" leaves it as it is.
					if(PersistenceHandler.isResourceOwner(resName, userName) && sharedConn != null && !"none".equalsIgnoreCase(sharedConn)){
					
						Boolean sharedType = null;
						if("disable".equalsIgnoreCase(sharedConn)){
							sharedType = false;
						}else if("enable".equalsIgnoreCase(sharedConn)){
							sharedType = true;
						}
						// Sharing is changed before the resource details are saved below, so a
						// failure here leaves this connection's details unsaved.
						updateSharedconnDetails(sharedType , resId ,userId);
					}					
					String accessControl = additionalParams.optString("accessControl", "none");
					if(PersistenceHandler.isResourceOwner(resName, userName) && !"none".equalsIgnoreCase(accessControl)){
						// "enable" turns access control on; any other value that is not "none"
						// turns it off.
						updateAccessControlDetails("enable".equalsIgnoreCase(accessControl), resId);
					}
					// Saved only after every field change above succeeded; an exception earlier in
					// this iteration skips the save and the audit.
					PersistenceHandler.updateResourceDetails(rDetails);
					// The target connection record is updated only when a new target URL was
					// actually given.
					if(("https".equals(connType)) && (targetUrl != null && !targetUrl.isEmpty())) {
						HttpsTargetConnectionUtil.editTargetConnectionDetails(null, resName, resId, targetUrl);
					}
					AMPAuditUtils.connectionAudit(resourceName,"N/A",userName, ipAddress, AMPAuditConstants.CONNECTION_MODIFIED, I18NUtil.getMsg("amp.java.reason.bulk_connection_edit"));
				  }
        		}catch(Exception e){e.printStackTrace(); failure = e;}
        		}
			}
        	// Runs even when some connections failed, so SQL port changes of the connections that
        	// succeeded are still written.
        	PersistenceHandler.update(portUpdate);
    	}catch(Exception e){e.printStackTrace(); failure = e;}
    	// Only the most recent failure is rethrown; earlier ones are visible only in the printed
    	// stack traces.
    	if(failure != null){
    		throw failure;
    	}
    }
    
    /**
     * Does nothing when the connection already has the requested state. Sharing a private
     * connection drops its private details and restores global ownership; making a shared one
     * private also removes favourites and disables its access control.
     */
    public static void updateSharedconnDetails(boolean sharedType,long resId,long userId) throws Exception
    {
    	// The private state is read once and decides which of the two transitions, if any, runs.
    	boolean isPrivate= AMPUtils.isPrivateConnectionForUser(resId, userId);
	if(sharedType)
	{
		if(isPrivate)
		{
			AMPUtils.deletePrivateConnectionDetails(resId, userId);
			// Ownership becomes global again only after the private details are removed.
			ResourceUtils.performGlobalOwnership(resId);
			
		}		
	}
	else
	{
		if(!isPrivate)
		{
			AMPUtils.updatePrivateConnectionDetails(resId, userId);
			ResourceUtils.removeGlobalOwnership(resId);
			ResourceUtils.removeFavouriteConnectionForResource(resId);
			// The access-control id is looked up first because disabling here is keyed by that id,
			// the resource and the access-control table.
			Long accessControlId = AccessControlUtils.getResourceAccessControlId(resId);
			AccessControlUtils.disbleAccessControl(accessControlId, resId, "Ptrx_ResourceAccessControl");
	
		}
	}
    	
    }
    

	/**
	 * Unlike the JSON overload, this one takes access control as a plain string, does not filter
	 * out restricted connections and has no HTTPS target handling; the connection type is looked
	 * up only when a port is given.
	 */
	public static void updateConnection(Long[] resIds, long userId,String dnsName, String port, String username,String domainName, String sharedConn, String accessControl, String ipAddress)
			throws Exception {
		Exception failure = null;
		try {
			String userName = PersistenceHandler.getUserName(userId);
			DataObject portUpdate = PersistenceHandler.getObjects("Ptrx_ResourceSync", (Criteria)null);
			for (Long resId : resIds) {
				try {
				String resName = PersistenceHandler.getResourceName(resId);
				DataObject resourceDO = PersistenceHandler.getObjects("Ptrx_Resource", "RESOURCEID", resId);
				if (resourceDO.containsTable("Ptrx_Resource")) {
					resourceDO.getFirstRow("Ptrx_Resource");
					String resourceName = PersistenceHandler.getResourceName(resId);
					ResourceDetails rDetails = ResourceUtils.getResourceDetails(resId);
					if (dnsName != null && !dnsName.equals("")) {
						rDetails.setDnsName(dnsName);
					}
					if (domainName != null && !domainName.equals("") && MSPUtil.isValid(domainName)) {
						rDetails.setDomainName(domainName);
						String syncType = PersistenceHandler.getSyncType(resId);
						if ("Windows".equalsIgnoreCase(syncType)) {
							rDetails.setResourceType("WindowsDomain");
						}
					}
					if (port != null && !port.equals("")) {
						String connType = AMPUtils.getConnectionType(resId);
						if ("ssh".equalsIgnoreCase(connType)) {
							rDetails.setSshPort(Long.valueOf(port));
						} else if ("rdp".equalsIgnoreCase(connType)) {
							rDetails.setPort(Long.valueOf(port));
						} else if ("vnc".equalsIgnoreCase(connType)) {
							rDetails.setVNCPort(Long.valueOf(port));
						} else if ("sql".equalsIgnoreCase(connType)) {
							Criteria resCri= new Criteria(new Column("Ptrx_ResourceSync", "RESOURCEID"), resId, QueryConstants.EQUAL);
							Row syncRow=portUpdate.getRow("Ptrx_ResourceSync",resCri);
							syncRow.set("PORT",port);
							portUpdate.updateRow(syncRow);
						}
					}
					// Both the sharing and the access-control changes sit under one owner check,
					// so a non-owner can still change address, domain and port.
					if(PersistenceHandler.isResourceOwner(resName, userName)) {
						if (sharedConn != null && !"none".equalsIgnoreCase(sharedConn)) {
							Boolean sharedType = null;
							if ("disable".equalsIgnoreCase(sharedConn)) {
								sharedType = false;
							} else if ("enable".equalsIgnoreCase(sharedConn)) {
								sharedType = true;
							}
							updateSharedconnDetails(sharedType,resId,userId);
						}
						if (accessControl != null && !"none".equalsIgnoreCase(accessControl)) {
							Boolean  accessType= null;
							if ("disable".equalsIgnoreCase(accessControl)) {
								accessType =false;
							} else if ("enable".equalsIgnoreCase(accessControl)) {
								accessType =true;
							}
							updateAccessControlDetails(accessType,resId);
						}
					}
					PersistenceHandler.updateResourceDetails(rDetails);
					AMPAuditUtils.connectionAudit(resourceName, "N/A", userName, ipAddress, AMPAuditConstants.CONNECTION_MODIFIED, I18NUtil.getMsg("amp.java.reason.bulk_connection_edit"));
				}
				} catch (Exception e) {
					e.printStackTrace();
					failure = e;
				}
			}
			PersistenceHandler.update(portUpdate);
		} catch (Exception e) {
			e.printStackTrace();
			failure = e;
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Enabling configures access control through AMPPMPIntegUtil with fixed arguments and makes
	 * the resource owner the only approver; disabling needs just the resource id.
	 */
	public static void updateAccessControlDetails(boolean accessControlEnabled, long resourceId) throws Exception{
		if (accessControlEnabled) {
			ArrayList<Long> approverIds = new ArrayList<>();
			// The owner's id is the single entry in the approver list.
			approverIds.add(PMPUtils.getResourceOwnerId(resourceId));
			AMPPMPIntegUtil.accessControlMethodForAMP(resourceId, "2", "30","15", false,false,true,false,false,"10",false,"5",false,new HashMap<>(),false);
			// Approvers are set after access control has been configured for the resource.
			AccessControlUtils.updateAccessControlAdmins(resourceId, approverIds);
		}
		else {
			AccessControlUtils.disbleAccessControl(resourceId);
		}
	}
}
