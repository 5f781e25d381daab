/*
 * Builds JSON for discovery profile screens: lists of saved profiles of one type, the payload that
 * opens a new or existing Linux profile, and the resources a user can choose. getProfileList reads
 * profiles through the private query method, and addNewProfile adds the user's resources from
 * getConnectionList. getProfileData fetches one profile through DiscoveryUtils. Failures in the
 * list builders are logged, so callers get an empty or partly filled object or array, or null from
 * getConnectionList when its outer handler runs.
 */
package com.calvodex.amp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.MSPUtil;
import com.adventnet.passtrix.PasswordHandler;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.discovery.DiscoveryUtils;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.passtrix.utils.QueryUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AMPDiscovery 
{
    private static Logger log = Logger.getLogger(AMPDiscovery.class.getName());
    /**
     * The int is passed on as the PROFILETYPE filter, so it selects a type of profile. If the JSON
     * put fails, the object is returned without the "profiles" key.
     */
    public static JSONObject getProfileList(int discoveryId)
    {
        JSONObject profiles = new JSONObject();
        try{
            profiles.put("profiles", getDiscoveryProfileDetails(discoveryId));
        }
        catch(Exception e){
            log.log(Level.WARNING,e.getMessage());
        }
        return profiles;
    }
    /**
     * For any value other than 4, an empty object is returned.
     */
    public static JSONObject addNewProfile(int discoveryId, Long userId) throws Exception
    {
        JSONObject profiles = new JSONObject();
        // 4 is the Linux host discovery type
        if(discoveryId==4)
        {
            profiles.put("templateName","discovery-profile-template");
            profiles.put("isLinux", true);
            profiles.put("connections", getConnectionList(userId));
        }
        return profiles;
    }
    /**
     * The payload is marked as a Linux edit whatever the stored profile's type is. Exceptions from
     * the lookup reach the caller.
     */
    public static JSONObject getProfileData(Long profileId) throws Exception
    {
        JSONObject profileData = new JSONObject();
        profileData.put("profiles", DiscoveryUtils.getDiscoveryProfile(profileId));
        profileData.put("isLinux", true);
        profileData.put("isEdit", true);
        return profileData;
    }
    /**
     * Returns the resources this user can reach that have at least one account, sorted by name.
     * Each entry holds resName and resId, and each distinct name appears once.
     */
    public static JSONArray getConnectionList(Long userId)
    {
        JSONArray jsonArray = new JSONArray();
        try {
            String query = "";
            QueryUtil queryUtil = new QueryUtil();
            ArrayList params = new ArrayList();
            ResultSet dataSet = null;
            ArrayList resourceNames = new ArrayList();
            // "1=1" always holds, so the WHERE clause can join each part with AND even when no
            // real filter applies.
            String filterCriteria="1=1"; //NOI18N
            String mspCriteria="1=1"; //NOI18N
            String criteria = null;
            if (criteria != null && !criteria.trim().equals("")) {
                filterCriteria = "PTRX_OSTYPE='" + criteria + "'";
                if (PersistenceHandler.isPGSQL) {
                    filterCriteria = "\"PTRX_OSTYPE\"='" + criteria + "'";
                }
            }
            try {
                // With MSPUtil.isMSPEnabled set, rows are limited to the current organization's
                // resource ID range from the thread-local org ID. For example, a range of {1000,
                // 1999} gives PTRX_RID BETWEEN 1000 AND 1999.
                if (MSPUtil.isMSPEnabled) {
                    Long orgId = Long.valueOf(MSPUtil.getOrgIdFromThreadLocal());
                    HashMap<Long, Long[]> orgIdRangeMap = OrganizationUtil.getInstance().getOrganizationIdRange();
                    Long[] idRange = orgIdRangeMap.get(orgId);
                    Long startId = idRange[0];
                    Long endId = idRange[1];
                    mspCriteria = " PTRX_RID BETWEEN " + startId + " AND " + endId + " ";
                    if (PersistenceHandler.isPGSQL) {
                        mspCriteria = " \"PTRX_RID\" BETWEEN " + startId + " AND " + endId + " ";
                    }
                }
                String optimizedQuery = null;
                String groupBy=null;
                // PostgreSQL and MSSQL group the inner query by the full column list, with
                // identifiers quoted for PostgreSQL. Other databases group by resource and account
                // ID only.
                if (PersistenceHandler.isPGSQL){
                     groupBy=" GROUP BY \"PTRX_RID\",\"PTRX_AID\",\"PTRX_RNAME\",\"PTRX_DESC\",\"DOMAINNAME\",\"PTRX_LNAME\",\"PTRX_PWD\",\"PTRX_ATYPE\",\"PTRX_DNSN\","
                            + "\"PTRX_DEPT\",\"PTRX_LOTN\",\"PTRX_OSTYPE\",\"PTRX_RURL\",\"C1\",\"C2\",\"C3\",\"C4\",\"C5\",\"C6\",\"C7\",\"C8\",\"C9\",\"C10\","
                            + "\"C11\",\"C12\",\"C13\",\"C14\",\"C15\",\"C16\",\"C17\",\"C18\",\"C19\",\"C20\",\"C21\",\"C22\",\"C23\",\"C24\"";
                    }else if (PersistenceHandler.isMSSQL){
                        groupBy=" GROUP BY PTRX_RID,PTRX_AID,PTRX_RNAME,PTRX_DESC,DOMAINNAME,PTRX_LNAME,PTRX_PWD,PTRX_ATYPE,PTRX_DNSN, PTRX_DEPT,PTRX_LOTN,PTRX_OSTYPE,PTRX_RURL,C1,C2,C3,C4,C5,C6,C7,C8,C9,C10,C11,C12,C13,C14,C15,C16,C17,C18,C19,C20,C21,C22,C23,C24";
                    }else{
                        groupBy = " GROUP BY PTRX_RID,PTRX_AID";
                    }
                if (criteria != null && !criteria.trim().equals("")) {
                    if (PersistenceHandler.isPGSQL) {
                        filterCriteria = "\"PTRX_OSTYPE\"=?";
                    } else {
                        filterCriteria = "PTRX_OSTYPE=?";
                    }
                    params.add(criteria);
                }
                // The inner row source is the per-user query from PasswordHandler. The outer query
                // reduces it to one row per resource and sorts the result by name.
                optimizedQuery = PasswordHandler.getComputedQuery(userId, true);
                  
                // The inner WHERE keeps only rows that have an account (PTRX_AID not null) and
                // fall inside the organization range. The outer GROUP BY then merges each
                // resource's accounts into a single row.
                query = "select PTRX_RID,PTRX_RNAME,PTRX_DESC,PTRX_OSTYPE from ( " + optimizedQuery
                        + " " + "WHERE " + filterCriteria + " AND " + mspCriteria + " AND PTRX_AID IS NOT NULL " + groupBy
                        + ") " + " AS GROUPPASSWORDS " + "GROUP BY PTRX_RID,PTRX_RNAME,PTRX_DESC,PTRX_OSTYPE ORDER BY PTRX_RNAME ASC";
                
                // On PostgreSQL, the same query is built again with quoted identifiers and
                // replaces the unquoted one.
                if (PersistenceHandler.isPGSQL){
                query = "SELECT \"PTRX_RID\",\"PTRX_RNAME\",\"PTRX_DESC\",\"PTRX_OSTYPE\"  from ("
                        + optimizedQuery
                        + " " + "WHERE " + filterCriteria + " AND " + mspCriteria + " AND \"PTRX_AID\" IS NOT NULL "
                        + groupBy + ") " + " AS GROUPPASSWORDS "
                        + "GROUP BY \"PTRX_RID\",\"PTRX_RNAME\",\"PTRX_DESC\",\"PTRX_OSTYPE\" ORDER BY \"PTRX_RNAME\" ASC";
                }
                dataSet = queryUtil.executeQuery(query, params);
                 while (dataSet.next()) {
                        // Column 1 is PTRX_RID and column 2 is PTRX_RNAME, as in the select list.
                        // The ID is read as a string and parsed, so a non-numeric value jumps to
                        // the inner catch, which keeps the entries gathered so far.
                        String resName = String.valueOf(dataSet.getString(2));
                        Long resId = Long.parseLong(String.valueOf(dataSet.getString(1)));
                        // Names already seen are skipped, so two resources that share a name give
                        // only the first one returned.
                        if (!resourceNames.contains(resName)) {
                            JSONObject json = new JSONObject();
                            resourceNames.add(resName);
                            json.put("resName", resName);
                            json.put("resId", resId);
                            jsonArray.put(json);
                    }
                }
            } catch (Exception exc) {
                log.log(Level.INFO, exc.getMessage());
                log.log(Level.FINEST, exc.getMessage(), exc);
            } finally {
                // The result set is closed whether the query succeeded or failed.
                queryUtil.safeClose(dataSet);
            }
            } catch (Exception e) {
                log.log(Level.INFO, e.getMessage());
                log.log(Level.FINEST, e.getMessage(), e);
                // Only failures outside the inner try reach here, and the caller then gets null
                // instead of an array.
                return null;
        }
        return jsonArray;
    }
    /**
     * Selects the ID, name and description of profiles whose PROFILETYPE equals the argument,
     * sorted by name ascending. The profile named Dummy_Linux_Discovery_Profile is left out.
     * Errors are logged, and the rows collected up to that point are returned.
     */
    private static JSONArray getDiscoveryProfileDetails(int profileType) throws Exception{
        JSONArray jsonArray=new JSONArray();
        try{
            SelectQueryImpl queryImpl=new SelectQueryImpl(new Table("Ptrx_DiscoveryProfiles"));  
            Column column = new Column("Ptrx_DiscoveryProfiles", "PROFILEID");
            queryImpl.addSelectColumn(column);
            column = new Column("Ptrx_DiscoveryProfiles", "NAME");
            queryImpl.addSelectColumn(column);
            // The sort uses NAME, which column still holds at this step, before column is reused
            // for DESCRIPTION.
            queryImpl.addSortColumn(new SortColumn(column, true));
            column = new Column("Ptrx_DiscoveryProfiles", "DESCRIPTION");
            queryImpl.addSelectColumn(column);
            Criteria profType = new Criteria(new Column("Ptrx_DiscoveryProfiles", "PROFILETYPE"), profileType, QueryConstants.EQUAL); //NO I18N
            queryImpl.setCriteria(profType);
            DataObject profilesDO=PersistenceHandler.persistence.get(queryImpl);
            // Rows come from the DataObject in query order, so the JSON array stays sorted by
            // name.
            Iterator<Row> it = profilesDO.getRows("Ptrx_DiscoveryProfiles"); //NO I18N
            while (it.hasNext()) {
                Row profileRow = it.next();
                String profile = (String)profileRow.get("NAME"); //NO I18N
                Long profileId = (Long)profileRow.get("PROFILEID"); //NO I18N
                String profDesc = (String)profileRow.get("DESCRIPTION"); //NO I18N
                if (!profile.equals("Dummy_Linux_Discovery_Profile")) {
                    JSONObject json=new JSONObject();
                    json.put("PROFILEID",profileId);
                    json.put("NAME",profile);
                    json.put("DESCRIPTION",profDesc);
                    jsonArray.put(json);
                }
            }
        }
        catch(Exception ex){
            log.log(Level.WARNING,ex.getMessage(),ex);
        }
        return jsonArray;
    }
}
