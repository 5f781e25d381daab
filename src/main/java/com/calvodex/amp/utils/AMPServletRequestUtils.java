/*
 * Every handler reads its parameters, validates them, writes through the persistence layer, audits
 * only what was actually written, and answers through getResult, which sets IS_SUCCESS and a
 * localized MESSAGE. Association changes and group membership both go through setMappedIds.
 * setMappedIds compares the wanted id set with the stored mapping rows, inserts the missing rows,
 * deletes the extra ones, and returns the lists of added and removed ids, which drive the per-item
 * audits. getMapping turns a level into its mapping table and entity column. isNameExists enforces
 * case-insensitive name uniqueness for commands and for groups.
 */
package com.calvodex.amp.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.AMPUtils;
import com.calvodex.amp.ConnectionGroupUtils;
import com.calvodex.amp.audit.AMPAuditConstants;
import com.calvodex.amp.audit.AMPAuditUtils;
import com.calvodex.passtrix.framework.persistence.PasstrixliteUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Web handlers for SSH command control: commands, command groups and their association with
 * accounts, resources and resource groups. Each reads the request parameters, works on the
 * command-control tables of CommandControlUtils, audits the change and returns a JSON result with
 * IS_SUCCESS and MESSAGE.
 */
public class AMPServletRequestUtils {

    private static Logger logger = Logger.getLogger(AMPServletRequestUtils.class.getName());

    /**
     * Aliases for the CommandControlUtils table names. MEMBERS holds one GROUP_ID/COMMAND_ID row
     * per command in a group.
     */
    private static final String COMMANDS = CommandControlUtils.COMMANDS_TABLE;
    private static final String GROUPS = CommandControlUtils.GROUPS_TABLE;
    private static final String MEMBERS = CommandControlUtils.GROUP_MEMBERS_TABLE;

    // ----- commands -----

    public static JSONObject addSSHCommand(HttpServletRequest request) throws Exception {
        // The name is normalized before any check. An empty name returns without an audit; a
        // duplicate is audited as a failure with a reason; a successful insert puts the generated
        // COMMAND_ID into the result.
        JSONObject json = new JSONObject();
        String userName = PasstrixliteUtil.getUserName(request);
        String userIPAddress = ClientUtil.getRemoteHost(request);
        String commandName = CommandControlUtils.normalize(request.getParameter("commandName"));
        String description = request.getParameter("description");
        if (commandName.isEmpty()) {
            return getResult(json, false, "amp.command_control.command_name_empty");
        }
        // A null excludeId means any stored row with this name, in any case, counts as a clash.
        if (isCommandNameExists(commandName, null)) {
            AMPAuditUtils.connectionAudit(commandName, "N/A", userName, userIPAddress, AMPAuditConstants.ADD_COMMAND_FAILED,
                    I18NUtil.getMsg("amp.command_control.command_name_exists"));
            return getResult(json, false, "amp.command_control.command_name_exists");
        }
        try {
            json.put("COMMAND_ID", addCommand(commandName, description));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            // An insert failure is audited without a reason text.
            AMPAuditUtils.connectionAudit(commandName, "N/A", userName, userIPAddress, AMPAuditConstants.ADD_COMMAND_FAILED);
            return getResult(json, false, "amp.command_control.command_add_failed");
        }
        AMPAuditUtils.connectionAudit(commandName, "N/A", userName, userIPAddress, AMPAuditConstants.ADD_COMMAND);
        return getResult(json, true, "amp.command_control.command_added");
    }

    public static JSONObject editSSHCommand(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        String userName = PasstrixliteUtil.getUserName(request);
        String userIPAddress = ClientUtil.getRemoteHost(request);
        // A missing or non-numeric commandId throws NumberFormatException out of the handler.
        Long commandId = Long.parseLong(request.getParameter("commandId"));
        String commandName = CommandControlUtils.normalize(request.getParameter("commandName"));
        String description = request.getParameter("description");
        // The row is read first so that the old name is available for the audits and an unknown id
        // fails without an audit.
        Row commandRow = getRow(COMMANDS, "COMMAND_ID", commandId);
        if (commandRow == null) {
            return getResult(json, false, "amp.command_control.command_not_found");
        }
        String oldName = (String) commandRow.get("COMMAND_NAME");
        // Passing the command's own id lets it keep its name or change only its case. For example,
        // renaming "ls" to "LS" passes when the only "ls" row is this one.
        if (commandName.isEmpty() || isCommandNameExists(commandName, commandId)) {
            AMPAuditUtils.connectionAudit(oldName, "N/A", userName, userIPAddress, AMPAuditConstants.EDIT_COMMAND_FAILED);
            return getResult(json, false, commandName.isEmpty() ? "amp.command_control.command_name_empty" : "amp.command_control.command_name_exists");
        }
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(COMMANDS);
            updateQuery.setUpdateColumn("COMMAND_NAME", commandName);
            updateQuery.setUpdateColumn("DESCRIPTION", description);
            updateQuery.setCriteria(new Criteria(Column.getColumn(COMMANDS, "COMMAND_ID"), commandId, QueryConstants.EQUAL));
            PersistenceHandler.persistence.update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            AMPAuditUtils.connectionAudit(oldName, "N/A", userName, userIPAddress, AMPAuditConstants.EDIT_COMMAND_FAILED);
            return getResult(json, false, "amp.command_control.command_update_failed");
        }
        // When the name changed, the reason reads "old -> new", for example "ls -> ls -la";
        // otherwise the fixed REASON_TBC value is used.
        AMPAuditUtils.connectionAudit(commandName, "N/A", userName, userIPAddress, AMPAuditConstants.EDIT_COMMAND_SUCCESS,
                oldName.equals(commandName) ? "REASON_TBC" : oldName + " -> " + commandName);
        return getResult(json, true, "amp.command_control.command_updated");
    }

    public static JSONObject deleteCommand(HttpServletRequest request) throws Exception {
        Long commandId = Long.parseLong(request.getParameter("commandId"));
        // Single delete: no bulk summary audit is written, only the per-command audit.
        return deleteCommands(request, new Long[] { commandId }, false);
    }

    public static JSONObject bulkDeleteCommands(HttpServletRequest request) throws Exception {
        // Duplicate ids collapse in the set; an empty set ends in the select_commands failure
        // inside deleteCommands.
        Set<Long> commandIds = CommandControlUtils.toLongSet(AuthorizationUtil.getParameterValues(request, "commandIds"));
        return deleteCommands(request, commandIds.toArray(new Long[0]), true);
    }

    /**
     * Parameter files of the multipart request: one command per line, "command[,description]";
     * a first line naming the columns is skipped. Names already stored, or repeated in the file,
     * are skipped.
     */
    public static JSONObject importCommandsFromCSV(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        String userName = PasstrixliteUtil.getUserName(request);
        String userIPAddress = ClientUtil.getRemoteHost(request);
        // The uploaded files arrive as a request attribute; a missing or empty list fails before
        // anything is read.
        List<UploadedFileItem> fileList = (List<UploadedFileItem>) request.getAttribute("MULTIPART_FORM_REQUEST");
        if (fileList == null || fileList.isEmpty()) {
            return getResult(json, false, "amp.command_control.import.no_file");
        }
        JSONArray added = new JSONArray();
        JSONArray skipped = new JSONArray();
        // Lowercased names seen so far, kept across all files, so a name repeated in another file
        // or in a different case is also skipped.
        Set<String> seen = new LinkedHashSet<String>();
        for (UploadedFileItem uploadedFile : fileList) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(uploadedFile.getUploadedFile()), "UTF-8"))) {
                String line;
                // Reset for each file, so every file may start with its own header line.
                boolean isFirstLine = true;
                while ((line = br.readLine()) != null) {
                    // Removes byte-order-mark characters anywhere in the line, so a BOM at the
                    // start of a file does not become part of the first name.
                    line = line.replace("\uFEFF", "");
                    List<String> cells = parseCSVLine(line);
                    // Only the first cell is normalized. Blank lines and lines whose first cell is
                    // empty are skipped before the header check, so leading blank lines do not use
                    // up the header test.
                    String commandName = cells.isEmpty() ? "" : CommandControlUtils.normalize(cells.get(0));
                    if (commandName.isEmpty()) {
                        continue;
                    }
                    if (isFirstLine) {
                        isFirstLine = false;
                        // Header detection lowercases the cell and drops spaces and underscores,
                        // so "Command Name", "COMMAND_NAME" and "command" are all treated as the
                        // header.
                        String header = commandName.toLowerCase().replace(" ", "").replace("_", "");
                        if ("command".equals(header) || "commandname".equals(header)) {
                            continue;
                        }
                    }
                    // seen.add runs first, so the in-file repeat check needs no query. A name
                    // already stored is also recorded in seen, so its later repeats are skipped as
                    // well. For example, the lines ls, LS add ls and skip LS.
                    if (!seen.add(commandName.toLowerCase()) || isCommandNameExists(commandName, null)) {
                        skipped.put(commandName);
                        continue;
                    }
                    // The second cell, trimmed, becomes the description and any further cells are
                    // ignored. An exception here ends the import, and commands added before it
                    // stay.
                    addCommand(commandName, cells.size() > 1 ? cells.get(1).trim() : null);
                    AMPAuditUtils.connectionAudit(commandName, "N/A", userName, userIPAddress, AMPAuditConstants.ADD_COMMAND,
                            I18NUtil.getMsg("amp.command_control.import.reason"));
                    added.put(commandName);
                }
            }
        }
        // A single summary audit is written after all files, with the added and skipped counts.
        AMPAuditUtils.connectionAudit("N/A", "N/A", userName, userIPAddress, AMPAuditConstants.BULK_COMMAND_OPERATION,
                I18NUtil.getMsg("amp.command_control.import.result", new String[] { String.valueOf(added.length()), String.valueOf(skipped.length()) }));
        json.put("ADDED_COUNT", added.length());
        json.put("ADDED_COMMANDS", added);
        json.put("SKIPPED_COUNT", skipped.length());
        json.put("SKIPPED_COMMANDS", skipped);
        // Nothing added is a failure even when lines were skipped. All added gives success; a mix
        // of added and skipped gives partial.
        if (added.length() == 0) {
            return getResult(json, false, "amp.command_control.import.nothing_added");
        }
        return getResult(json, true, skipped.length() == 0 ? "amp.command_control.import.success" : "amp.command_control.import.partial");
    }

    public static JSONObject isCommandNameValid(HttpServletRequest request) throws Exception {
        // The name is normalized the same way as in addSSHCommand, so the check matches what an
        // add would test.
        return getValidity(isCommandNameExists(CommandControlUtils.normalize(request.getParameter("commandName")), null),
                "amp.command_control.command_name_exists");
    }

    public static JSONObject isCommandNameValidForEdit(HttpServletRequest request) throws Exception {
        Long commandId = Long.parseLong(request.getParameter("commandId"));
        // Excluding the command's own id means keeping its current name reports as valid.
        return getValidity(isCommandNameExists(CommandControlUtils.normalize(request.getParameter("commandName")), commandId),
                "amp.command_control.command_name_exists");
    }

    public static JSONObject getCommandDetails(HttpServletRequest request) throws Exception {
        Long commandId = Long.parseLong(request.getParameter("commandId"));
        // Reuses getCommandsJSON for one id, so the result also carries COMMAND_GROUPS and
        // GROUP_COUNT.
        JSONArray commands = getCommandsJSON(new Long[] { commandId });
        if (commands.length() == 0) {
            return getResult(new JSONObject(), false, "amp.command_control.command_not_found");
        }
        JSONObject json = commands.getJSONObject(0);
        // IS_SUCCESS is set on the command object itself, and no MESSAGE is added.
        json.put("IS_SUCCESS", true);
        return json;
    }

    /**
     * Every command with the groups that hold it, for the command cards.
     */
    public static JSONObject getCommandDetailsForCardView(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        JSONArray commands = getCommandsJSON(null);
        json.put("COMMANDS", commands);
        // TOTAL_COUNT is the length of the returned array, not a separate count query.
        json.put("TOTAL_COUNT", commands.length());
        json.put("IS_SUCCESS", true);
        return json;
    }

    /**
     * Every command group with its commands and the number of accounts, resources and resource
     * groups it is associated with, for the group cards.
     */
    public static JSONObject getCommandGroupDetailsForCardView(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        // withCounts is true, so each group carries per-level association counts, at three extra
        // queries per group.
        JSONArray groups = getGroupsJSON(null, true);
        json.put("COMMAND_GROUPS", groups);
        json.put("TOTAL_COUNT", groups.length());
        json.put("IS_SUCCESS", true);
        return json;
    }

    /**
     * The commands about to be deleted, with the groups that would lose them.
     */
    public static JSONObject getCommandDetailsForDelete(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        Set<Long> commandIds = CommandControlUtils.toLongSet(AuthorizationUtil.getParameterValues(request, "commandIds"));
        // An empty id set yields an empty array without querying.
        json.put("COMMANDS", commandIds.isEmpty() ? new JSONArray() : getCommandsJSON(commandIds.toArray(new Long[0])));
        json.put("IS_SUCCESS", true);
        return json;
    }

    public static JSONObject getAllCommands(HttpServletRequest request) throws Exception {
        // Sorted by name; rows are converted with getCommandJSON, so no group information is
        // included.
        return getAll(COMMANDS, "COMMAND_NAME", "COMMANDS", AMPServletRequestUtils::getCommandJSON);
    }

    // ----- command groups -----

    public static JSONObject addCommandGroup(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        String userName = PasstrixliteUtil.getUserName(request);
        String userIPAddress = ClientUtil.getRemoteHost(request);
        // Normalized the same way as command names, and the emptiness check runs on the normalized
        // value.
        String groupName = CommandControlUtils.normalize(request.getParameter("groupName"));
        if (groupName.isEmpty()) {
            return getResult(json, false, "amp.command_control.group_name_empty");
        }
        // Unlike commands, a duplicate group name returns without an audit.
        if (isGroupNameExists(groupName, null)) {
            return getResult(json, false, "amp.command_control.group_name_exists");
        }
        // Ids that are not stored commands are dropped later by getStoredIds inside
        // updateGroupCommands.
        Set<Long> commandIds = CommandControlUtils.toLongSet(AuthorizationUtil.getParameterValues(request, "commandIds"));
        Long groupId;
        try {
            Row groupRow = new Row(GROUPS);
            groupRow.set("GROUP_NAME", groupName);
            groupRow.set("DESCRIPTION", request.getParameter("description"));
            // Only "true", in any case, sets an allow list; a missing or other value stores false.
            groupRow.set("IS_ALLOW_LIST", "true".equalsIgnoreCase(request.getParameter("isAllowList")));
            DataObject groupDO = PersistenceHandler.getNewDO();
            groupDO.addRow(groupRow);
            // add returns the object with the generated GROUP_ID filled in.
            groupDO = PersistenceHandler.persistence.add(groupDO);
            groupId = CommandControlUtils.toLong(groupDO.getFirstValue(GROUPS, "GROUP_ID"));
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return getResult(json, false, "amp.command_control.group_add_failed");
        }
        // The group audit is written before the per-command membership audits.
        AMPAuditUtils.connectionAudit(groupName, "N/A", userName, userIPAddress, AMPAuditConstants.ADD_COMMANDS_GROUP);
        // An exception here propagates out of the handler, and the group row already added stays.
        updateGroupCommands(groupId, groupName, commandIds, userName, userIPAddress);
        json.put("GROUP_ID", groupId);
        return getResult(json, true, "amp.command_control.group_added");
    }

    public static JSONObject editCommandGroup(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        String userName = PasstrixliteUtil.getUserName(request);
        String userIPAddress = ClientUtil.getRemoteHost(request);
        // A missing or non-numeric groupId throws NumberFormatException out of the handler.
        Long groupId = Long.parseLong(request.getParameter("groupId"));
        String groupName = CommandControlUtils.normalize(request.getParameter("groupName"));
        Row groupRow = getRow(GROUPS, "GROUP_ID", groupId);
        if (groupRow == null) {
            return getResult(json, false, "amp.command_control.group_not_found");
        }
        String oldName = (String) groupRow.get("GROUP_NAME");
        // Excluding groupId lets the group keep its name or change only its case.
        if (groupName.isEmpty() || isGroupNameExists(groupName, groupId)) {
            AMPAuditUtils.connectionAudit(oldName, "N/A", userName, userIPAddress, AMPAuditConstants.EDIT_COMMANDS_GROUP_FAILED);
            return getResult(json, false, groupName.isEmpty() ? "amp.command_control.group_name_empty" : "amp.command_control.group_name_exists");
        }
        // These ids replace the whole membership, so an empty set removes every command from the
        // group.
        Set<Long> commandIds = CommandControlUtils.toLongSet(AuthorizationUtil.getParameterValues(request, "commandIds"));
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl(GROUPS);
            updateQuery.setUpdateColumn("GROUP_NAME", groupName);
            updateQuery.setUpdateColumn("DESCRIPTION", request.getParameter("description"));
            // A request without isAllowList turns the allow list off.
            updateQuery.setUpdateColumn("IS_ALLOW_LIST", "true".equalsIgnoreCase(request.getParameter("isAllowList")));
            updateQuery.setCriteria(new Criteria(Column.getColumn(GROUPS, "GROUP_ID"), groupId, QueryConstants.EQUAL));
            PersistenceHandler.persistence.update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            AMPAuditUtils.connectionAudit(oldName, "N/A", userName, userIPAddress, AMPAuditConstants.EDIT_COMMANDS_GROUP_FAILED);
            return getResult(json, false, "amp.command_control.group_update_failed");
        }
        // The reason follows the same rule as command edits: "old -> new" when renamed, otherwise
        // REASON_TBC.
        AMPAuditUtils.connectionAudit(groupName, "N/A", userName, userIPAddress, AMPAuditConstants.EDIT_COMMANDS_GROUP_SUCCESS,
                oldName.equals(groupName) ? "REASON_TBC" : oldName + " -> " + groupName);
        // Membership changes are applied and audited after the rename audit.
        updateGroupCommands(groupId, groupName, commandIds, userName, userIPAddress);
        return getResult(json, true, "amp.command_control.group_updated");
    }

    public static JSONObject deleteCommandsGroup(HttpServletRequest request) throws Exception {
        Long groupId = Long.parseLong(request.getParameter("groupId"));
        // Single delete: no bulk summary audit is written, only per-group audits.
        return deleteGroups(request, new Long[] { groupId }, false);
    }

    public static JSONObject bulkDeleteCommandsGroup(HttpServletRequest request) throws Exception {
        // Duplicate ids collapse in the set; an empty set ends in the select_groups failure.
        Set<Long> groupIds = CommandControlUtils.toLongSet(AuthorizationUtil.getParameterValues(request, "groupIds"));
        return deleteGroups(request, groupIds.toArray(new Long[0]), true);
    }

    public static JSONObject isCommandsGroupNameValid(HttpServletRequest request) throws Exception {
        return getValidity(isGroupNameExists(CommandControlUtils.normalize(request.getParameter("groupName")), null),
                "amp.command_control.group_name_exists");
    }

    public static JSONObject isCommandsGroupNameValidForEdit(HttpServletRequest request) throws Exception {
        Long groupId = Long.parseLong(request.getParameter("groupId"));
        return getValidity(isGroupNameExists(CommandControlUtils.normalize(request.getParameter("groupName")), groupId),
                "amp.command_control.group_name_exists");
    }

    /**
     * Every command, split into those the group holds (selectedCommands) and the rest
     * (availableCommands). Without groupId every command is available.
     */
    public static JSONObject getAllCommandsForGroup(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        String groupIdString = request.getParameter("groupId");
        Set<Long> inGroup = new LinkedHashSet<Long>();
        // A missing or empty groupId leaves inGroup empty, so every command is listed as
        // available.
        if (groupIdString != null && !groupIdString.isEmpty()) {
            DataObject membersDO = PersistenceHandler.persistence.get(MEMBERS,
                    new Criteria(Column.getColumn(MEMBERS, "GROUP_ID"), Long.parseLong(groupIdString), QueryConstants.EQUAL));
            inGroup.addAll(CommandControlUtils.columnValues(membersDO, MEMBERS, "COMMAND_ID"));
        }
        JSONArray selected = new JSONArray();
        JSONArray available = new JSONArray();
        // Commands come sorted by name, so both lists keep name order.
        DataObject commandsDO = getAllDO(COMMANDS, "COMMAND_NAME");
        if (commandsDO.containsTable(COMMANDS)) {
            Iterator<Row> rows = commandsDO.getRows(COMMANDS);
            while (rows.hasNext()) {
                Row commandRow = rows.next();
                JSONObject command = getCommandJSON(commandRow);
                (inGroup.contains(CommandControlUtils.toLong(commandRow.get("COMMAND_ID"))) ? selected : available).put(command);
            }
        }
        json.put("selectedCommands", selected);
        json.put("availableCommands", available);
        json.put("IS_SUCCESS", true);
        return json;
    }

    public static JSONObject getCommandsGroupDetails(HttpServletRequest request) throws Exception {
        Long groupId = Long.parseLong(request.getParameter("groupId"));
        // With counts, so the single group also carries its per-level association counts.
        JSONArray groups = getGroupsJSON(groupId, true);
        if (groups.length() == 0) {
            return getResult(new JSONObject(), false, "amp.command_control.group_not_found");
        }
        JSONObject json = groups.getJSONObject(0);
        json.put("IS_SUCCESS", true);
        return json;
    }

    public static JSONObject getCommandsForCommandGroup(HttpServletRequest request) throws Exception {
        JSONObject json = new JSONObject();
        Long groupId = Long.parseLong(request.getParameter("groupId"));
        // An unknown id gives an empty COMMANDS array and IS_SUCCESS false, with no MESSAGE.
        JSONArray groups = getGroupsJSON(groupId, false);
        json.put("COMMANDS", groups.length() == 0 ? new JSONArray() : groups.getJSONObject(0).getJSONArray("COMMANDS"));
        json.put("IS_SUCCESS", groups.length() > 0);
        return json;
    }

    public static JSONObject getAllCommandsGroup(HttpServletRequest request) throws Exception {
        // Sorted by GROUP_NAME; rows become getGroupJSON objects without their commands.
        return getAll(GROUPS, "GROUP_NAME", "COMMAND_GROUPS", AMPServletRequestUtils::getGroupJSON);
    }

    // ----- associations -----

    public static JSONObject getCommandGroupsForAccount(HttpServletRequest request) throws Exception {
        // The id parameter must be numeric or parseLong throws; the same applies to the two
        // handlers below.
        return getGroupsForEntity(CommandControlUtils.LEVEL_ACCOUNT, Long.parseLong(request.getParameter("accountId")));
    }

    public static JSONObject getCommandGroupsForResource(HttpServletRequest request) throws Exception {
        return getGroupsForEntity(CommandControlUtils.LEVEL_RESOURCE, Long.parseLong(request.getParameter("resourceId")));
    }

    public static JSONObject getCommandGroupsForResourceGroup(HttpServletRequest request) throws Exception {
        return getGroupsForEntity(CommandControlUtils.LEVEL_RESOURCE_GROUP, Long.parseLong(request.getParameter("resourceGroupId")));
    }

    public static JSONObject associateCommandGroupToAccount(HttpServletRequest request) throws Exception {
        // The given groupIds replace the account's groups; any unknown group id rejects the whole
        // request.
        return associate(request, CommandControlUtils.LEVEL_ACCOUNT, Long.parseLong(request.getParameter("accountId")),
                AuthorizationUtil.getParameterValues(request, "groupIds"));
    }

    public static JSONObject associateCommandGroupToResource(HttpServletRequest request) throws Exception {
        return associate(request, CommandControlUtils.LEVEL_RESOURCE, Long.parseLong(request.getParameter("resourceId")),
                AuthorizationUtil.getParameterValues(request, "groupIds"));
    }

    public static JSONObject associateCommandGroupToResourceGroup(HttpServletRequest request) throws Exception {
        return associate(request, CommandControlUtils.LEVEL_RESOURCE_GROUP, Long.parseLong(request.getParameter("resourceGroupId")),
                AuthorizationUtil.getParameterValues(request, "groupIds"));
    }

    public static JSONObject clearAssociatedCommandsGroupForAccount(HttpServletRequest request) throws Exception {
        // An empty id array makes setMappedIds remove every mapped group, each audited as revoked.
        return associate(request, CommandControlUtils.LEVEL_ACCOUNT, Long.parseLong(request.getParameter("accountId")), new String[0]);
    }

    public static JSONObject clearAssociatedCommandsGroupForResource(HttpServletRequest request) throws Exception {
        return associate(request, CommandControlUtils.LEVEL_RESOURCE, Long.parseLong(request.getParameter("resourceId")), new String[0]);
    }

    public static JSONObject clearAssociatedCommandsGroupForResourceGroup(HttpServletRequest request) throws Exception {
        return associate(request, CommandControlUtils.LEVEL_RESOURCE_GROUP, Long.parseLong(request.getParameter("resourceGroupId")), new String[0]);
    }

    /**
     * Sets the groupIds as the command groups of every entityIds of the given level (ACCOUNT,
     * the default, RESOURCE or RESOURCE_GROUP).
     */
    public static JSONObject bulkConfigureCommandsGroup(HttpServletRequest request) throws Exception {
        // Every entity receives the same validated group set.
        return bulkAssociate(request, AuthorizationUtil.getParameterValues(request, "groupIds"));
    }

    public static JSONObject bulkClearCommandGroupConfiguration(HttpServletRequest request) throws Exception {
        // An empty group array clears every selected entity.
        return bulkAssociate(request, new String[0]);
    }

    // ----- helpers -----

    private static JSONObject bulkAssociate(HttpServletRequest request, String[] groupIds) throws Exception {
        JSONObject json = new JSONObject();
        // An unknown level becomes null and fails with the same message as an empty entity
        // selection.
        String level = getLevel(request.getParameter("level"));
        Set<Long> entityIds = CommandControlUtils.toLongSet(AuthorizationUtil.getParameterValues(request, "entityIds"));
        if (level == null || entityIds.isEmpty()) {
            return getResult(json, false, "amp.command_control.select_entities");
        }
        String userName = PasstrixliteUtil.getUserName(request);
        String userIPAddress = ClientUtil.getRemoteHost(request);
        // The summary audit is written before any entity is processed, so it appears even if every
        // entity then fails.
        AMPAuditUtils.connectionAudit("N/A", "N/A", userName, userIPAddress,
                AMPAuditConstants.BULK_COMMAND_CONTROL_CONFIGURATION, I18NUtil.getMsg("amp.command_control.bulk.reason", new String[] { level, String.valueOf(entityIds.size()) }));
        // Validated once for all entities. Any unknown group id gives null, which marks every
        // entity as failed.
        Set<Long> valid = getValidGroupIds(groupIds);
        JSONArray failed = new JSONArray();
        for (Long entityId : entityIds) {
            // For example, with three entities where the second one's mapping write throws,
            // FAILED_IDS is that id and the message is partial; if all three fail, it is
            // association_failed.
            if (valid == null || !associate(level, entityId, valid, userName, userIPAddress).getBoolean("IS_SUCCESS")) {
                failed.put(entityId);
            }
        }
        json.put("FAILED_IDS", failed);
        if (failed.length() > 0) {
            return getResult(json, false, failed.length() == entityIds.size() ? "amp.command_control.association_failed" : "amp.command_control.association_partial");
        }
        // An empty group list means the call cleared the associations.
        return getResult(json, true, groupIds.length == 0 ? "amp.command_control.association_cleared" : "amp.command_control.association_updated");
    }

    /**
     * Makes groupIds the command groups of the entity; audits each group added
     * (COMMAND_CONTROL_CONFIGURED) and removed (COMMAND_CONTROL_REVOKED).
     */
    private static JSONObject associate(HttpServletRequest request, String level, Long entityId, String[] groupIds) throws Exception {
        String userName = PasstrixliteUtil.getUserName(request);
        String userIPAddress = ClientUtil.getRemoteHost(request);
        // A null result means at least one id is not a stored group, and nothing is changed.
        Set<Long> valid = getValidGroupIds(groupIds);
        if (valid == null) {
            return getResult(new JSONObject(), false, "amp.command_control.group_not_found");
        }
        return associate(level, entityId, valid, userName, userIPAddress);
    }

    /**
     * The groupIds as stored command groups, or null when any of them is not stored.
     */
    private static Set<Long> getValidGroupIds(String[] groupIds) throws Exception {
        // Duplicates collapse here, so a repeated id does not cause a size mismatch below.
        Set<Long> selected = CommandControlUtils.toLongSet(groupIds);
        Set<Long> valid = getStoredIds(GROUPS, "GROUP_ID", selected);
        // For example, ids {5, 7} where only 5 is stored gives sizes 1 and 2, so null. An empty
        // input gives two empty sets and returns the empty set, which is what clearing relies on.
        return valid.size() == selected.size() ? valid : null;
    }

    /**
     * Makes the stored groups in valid the command groups of the entity.
     */
    private static JSONObject associate(String level, Long entityId, Set<Long> valid, String userName, String userIPAddress) throws Exception {
        JSONObject json = new JSONObject();
        // Level to mapping table and entity column; any unknown level maps to the account table.
        String[] mapping = getMapping(level);
        List<List<Long>> changes;
        try {
            // If this throws, the method returns a failure and writes no audits.
            changes = setMappedIds(mapping[0], mapping[1], entityId, "GROUP_ID", valid);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return getResult(json, false, "amp.command_control.association_failed");
        }
        // Index 0 holds the added group ids and index 1 the removed ones, as setMappedIds returns
        // them.
        for (Long groupId : changes.get(0)) {
            auditAssociation(level, entityId, groupId, AMPAuditConstants.COMMAND_CONTROL_CONFIGURED, userName, userIPAddress);
        }
        for (Long groupId : changes.get(1)) {
            auditAssociation(level, entityId, groupId, AMPAuditConstants.COMMAND_CONTROL_REVOKED, userName, userIPAddress);
        }
        json.put("ASSOCIATED_GROUP_IDS", new JSONArray(changes.get(0)));
        json.put("DISSOCIATED_GROUP_IDS", new JSONArray(changes.get(1)));
        // An empty valid set means every association of the entity was cleared.
        return getResult(json, true, valid.isEmpty() ? "amp.command_control.association_cleared" : "amp.command_control.association_updated");
    }

    /**
     * Any failure, including a group row that no longer exists, is logged at FINEST and dropped,
     * so an audit problem never fails the association.
     */
    private static void auditAssociation(String level, Long entityId, Long groupId, String auditMessage, String userName, String userIPAddress) {
        try {
            String groupName = (String) getRow(GROUPS, "GROUP_ID", groupId).get("GROUP_NAME");
            String[] names = getEntityNames(level, entityId);
            AMPAuditUtils.connectionAudit(names[0], names[1], userName, userIPAddress, auditMessage, groupName);
        } catch (Exception e) {
            logger.log(Level.FINEST, e.getMessage(), e);
        }
    }

    /**
     * {resource or group name, account name} of an entity, as the audit rows want them.
     */
    private static String[] getEntityNames(String level, Long entityId) throws Exception {
        // For an account, the first name is the account's resource and the second is the account
        // name.
        if (CommandControlUtils.LEVEL_ACCOUNT.equals(level)) {
            return new String[] { AMPUtils.getResourceNameFromAccountId(entityId), PMPUtils.getAccountName(entityId) };
        }
        if (CommandControlUtils.LEVEL_RESOURCE.equals(level)) {
            return new String[] { PersistenceHandler.getResourceName(entityId), "N/A" };
        }
        // A resource group with no details row is named by its id.
        Row groupRow = ConnectionGroupUtils.getConnectionGroupDetails(entityId);
        return new String[] { groupRow == null ? entityId.toString() : (String) groupRow.get("GROUP_NAME"), "N/A" };
    }

    private static JSONObject getGroupsForEntity(String level, Long entityId) throws Exception {
        JSONObject json = new JSONObject();
        String[] mapping = getMapping(level);
        // Ids of the groups currently mapped to the entity at this level.
        List<Long> mapped = CommandControlUtils.getMappedGroupIds(mapping[0], mapping[1], entityId);
        JSONArray selected = new JSONArray();
        JSONArray available = new JSONArray();
        // Every group with its commands but without counts, split into selected and available by
        // the mapped ids.
        JSONArray groups = getGroupsJSON(null, false);
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            (mapped.contains(group.getLong("GROUP_ID")) ? selected : available).put(group);
        }
        json.put("selectedGroups", selected);
        json.put("availableGroups", available);
        json.put("IS_SUCCESS", true);
        return json;
    }

    private static JSONObject deleteCommands(HttpServletRequest request, Long[] commandIds, boolean isBulk) throws Exception {
        JSONObject json = new JSONObject();
        String userName = PasstrixliteUtil.getUserName(request);
        String userIPAddress = ClientUtil.getRemoteHost(request);
        // An empty selection fails before any query.
        if (commandIds.length == 0) {
            return getResult(json, false, "amp.command_control.select_commands");
        }
        Criteria idCriteria = new Criteria(Column.getColumn(COMMANDS, "COMMAND_ID"), commandIds, QueryConstants.IN);
        // Only stored commands are named and deleted; unknown ids in the array are ignored, and
        // none stored gives not_found.
        DataObject commandsDO = PersistenceHandler.persistence.get(COMMANDS, idCriteria);
        if (!commandsDO.containsTable(COMMANDS)) {
            return getResult(json, false, "amp.command_control.command_not_found");
        }
        List<String> names = new ArrayList<String>();
        Iterator<Row> rows = commandsDO.getRows(COMMANDS);
        while (rows.hasNext()) {
            names.add((String) rows.next().get("COMMAND_NAME"));
        }
        try {
            // Membership rows go first, so no group is left holding a removed command.
            CommandControlUtils.deleteRows(MEMBERS, new Criteria(Column.getColumn(MEMBERS, "COMMAND_ID"), commandIds, QueryConstants.IN));
            CommandControlUtils.deleteRows(COMMANDS, idCriteria);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return getResult(json, false, "amp.command_control.command_delete_failed");
        }
        // The bulk summary counts the commands found, not the ids requested.
        if (isBulk) {
            AMPAuditUtils.connectionAudit("N/A", "N/A", userName, userIPAddress, AMPAuditConstants.BULK_COMMAND_OPERATION,
                    I18NUtil.getMsg("amp.command_control.bulk_delete.reason", new String[] { String.valueOf(names.size()) }));
        }
        // Each deleted command gets its own audit after the rows are gone.
        for (String name : names) {
            AMPAuditUtils.connectionAudit(name, "N/A", userName, userIPAddress, AMPAuditConstants.DELETE_COMMAND);
        }
        json.put("DELETED_COMMANDS", new JSONArray(names));
        return getResult(json, true, "amp.command_control.command_deleted");
    }

    /**
     * Deleting a group also clears its associations with accounts, resources and resource groups
     * (each audited COMMAND_CONTROL_REVOKED) and its command membership.
     */
    private static JSONObject deleteGroups(HttpServletRequest request, Long[] groupIds, boolean isBulk) throws Exception {
        JSONObject json = new JSONObject();
        String userName = PasstrixliteUtil.getUserName(request);
        String userIPAddress = ClientUtil.getRemoteHost(request);
        if (groupIds.length == 0) {
            return getResult(json, false, "amp.command_control.select_groups");
        }
        // Only stored groups are processed; if none exist the request fails.
        DataObject groupsDO = PersistenceHandler.persistence.get(GROUPS,
                new Criteria(Column.getColumn(GROUPS, "GROUP_ID"), groupIds, QueryConstants.IN));
        if (!groupsDO.containsTable(GROUPS)) {
            return getResult(json, false, "amp.command_control.group_not_found");
        }
        if (isBulk) {
            // Unlike deleteCommands, the bulk summary counts the ids requested, not the groups
            // found.
            AMPAuditUtils.connectionAudit("N/A", "N/A", userName, userIPAddress, AMPAuditConstants.BULK_COMMANDS_GROUP_OPERATION,
                    I18NUtil.getMsg("amp.command_control.bulk_delete_group.reason", new String[] { String.valueOf(groupIds.length) }));
        }
        JSONArray deleted = new JSONArray();
        Iterator<Row> rows = groupsDO.getRows(GROUPS);
        while (rows.hasNext()) {
            Row groupRow = rows.next();
            Long groupId = CommandControlUtils.toLong(groupRow.get("GROUP_ID"));
            String groupName = (String) groupRow.get("GROUP_NAME");
            // The affected entities are collected before their mapping rows are deleted, since the
            // rows are needed afterwards to name them in the revoke audits.
            List<Object[]> revoked = new ArrayList<Object[]>();
            try {
                for (String level : new String[] { CommandControlUtils.LEVEL_ACCOUNT, CommandControlUtils.LEVEL_RESOURCE, CommandControlUtils.LEVEL_RESOURCE_GROUP }) {
                    String[] mapping = getMapping(level);
                    Criteria groupCriteria = new Criteria(Column.getColumn(mapping[0], "GROUP_ID"), groupId, QueryConstants.EQUAL);
                    for (Long entityId : CommandControlUtils.columnValues(PersistenceHandler.persistence.get(mapping[0], groupCriteria), mapping[0], mapping[1])) {
                        revoked.add(new Object[] { level, entityId });
                    }
                    // Deletion order per group: the three level mappings, then the command
                    // memberships, then the group row itself.
                    CommandControlUtils.deleteRows(mapping[0], groupCriteria);
                }
                Criteria memberCriteria = new Criteria(Column.getColumn(MEMBERS, "GROUP_ID"), groupId, QueryConstants.EQUAL);
                CommandControlUtils.deleteRows(MEMBERS, memberCriteria);
                CommandControlUtils.deleteRows(GROUPS, new Criteria(Column.getColumn(GROUPS, "GROUP_ID"), groupId, QueryConstants.EQUAL));
            } catch (Exception e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
                // A failure stops the loop. Groups handled earlier stay deleted and audited, but
                // the response reports failure without DELETED_GROUPS.
                return getResult(json, false, "amp.command_control.group_delete_failed");
            }
            // Revoke audits run only after the group's rows are deleted; a failure to look up a
            // name is logged at FINEST and skipped.
            for (Object[] entity : revoked) {
                try {
                    String[] names = getEntityNames((String) entity[0], (Long) entity[1]);
                    AMPAuditUtils.connectionAudit(names[0], names[1], userName, userIPAddress, AMPAuditConstants.COMMAND_CONTROL_REVOKED, groupName);
                } catch (Exception e) {
                    logger.log(Level.FINEST, e.getMessage(), e);
                }
            }
            AMPAuditUtils.connectionAudit(groupName, "N/A", userName, userIPAddress, AMPAuditConstants.DELETE_COMMANDS_GROUP);
            deleted.put(groupName);
        }
        json.put("DELETED_GROUPS", deleted);
        return getResult(json, true, "amp.command_control.group_deleted");
    }

    /**
     * Makes commandIds the commands of the group; audits each command added to and removed from it.
     */
    private static void updateGroupCommands(Long groupId, String groupName, Set<Long> commandIds, String userName, String userIPAddress) throws Exception {
        // Only stored command ids are kept. For example, a group holding {1, 2} asked for {2, 3},
        // with 3 stored, adds [3] and removes [1].
        List<List<Long>> changes = setMappedIds(MEMBERS, "GROUP_ID", groupId, "COMMAND_ID", getStoredIds(COMMANDS, "COMMAND_ID", commandIds));
        for (Long commandId : changes.get(0)) {
            auditCommandInGroup(commandId, groupName, AMPAuditConstants.COMMAND_ASSOCIATED_TO_COMMAND_GROUP, userName, userIPAddress);
        }
        for (Long commandId : changes.get(1)) {
            auditCommandInGroup(commandId, groupName, AMPAuditConstants.COMMAND_DISSOCIATED_FROM_COMMAND_GROUP, userName, userIPAddress);
        }
    }

    /**
     * The ids that stand in the table.
     */
    private static Set<Long> getStoredIds(String table, String idColumn, Set<Long> ids) throws Exception {
        // An empty input returns an empty set without running a query.
        Set<Long> stored = new LinkedHashSet<Long>();
        if (!ids.isEmpty()) {
            DataObject dataObject = PersistenceHandler.persistence.get(table,
                    new Criteria(Column.getColumn(table, idColumn), ids.toArray(new Long[0]), QueryConstants.IN));
            stored.addAll(CommandControlUtils.columnValues(dataObject, table, idColumn));
        }
        return stored;
    }

    /**
     * Makes ids the values of idColumn in the mapping rows of the owner: adds the missing rows and
     * deletes the others. Answers {the ids added, the ids removed}.
     */
    private static List<List<Long>> setMappedIds(String mappingTable, String ownerColumn, Long ownerId, String idColumn, Set<Long> ids) throws Exception {
        // For example, with stored ids [4, 6] and wanted ids {6, 9}, a row for 9 is inserted in
        // one add and 4 is deleted by owner and id, giving [[9], [4]]. Additions run before
        // removals, each removal is its own delete, and duplicate wanted ids cannot occur because
        // ids is a set.
        Criteria ownerCriteria = new Criteria(Column.getColumn(mappingTable, ownerColumn), ownerId, QueryConstants.EQUAL);
        List<Long> existing = CommandControlUtils.columnValues(PersistenceHandler.persistence.get(mappingTable, ownerCriteria), mappingTable, idColumn);
        DataObject mappingDO = PersistenceHandler.getNewDO();
        List<Long> added = new ArrayList<Long>();
        for (Long id : ids) {
            if (!existing.contains(id)) {
                Row mappingRow = new Row(mappingTable);
                mappingRow.set(ownerColumn, ownerId);
                mappingRow.set(idColumn, id);
                mappingDO.addRow(mappingRow);
                added.add(id);
            }
        }
        // The add call is skipped when there is nothing new to insert.
        if (!added.isEmpty()) {
            PersistenceHandler.persistence.add(mappingDO);
        }
        List<Long> removed = new ArrayList<Long>();
        for (Long id : existing) {
            if (!ids.contains(id)) {
                CommandControlUtils.deleteRows(mappingTable, ownerCriteria.and(new Criteria(Column.getColumn(mappingTable, idColumn), id, QueryConstants.EQUAL)));
                removed.add(id);
            }
        }
        return Arrays.asList(added, removed);
    }

    private static void auditCommandInGroup(Long commandId, String groupName, String auditMessage, String userName, String userIPAddress) {
        try {
            Row commandRow = getRow(COMMANDS, "COMMAND_ID", commandId);
            // A command that no longer exists is named by its id in the audit.
            String commandName = commandRow == null ? commandId.toString() : (String) commandRow.get("COMMAND_NAME");
            AMPAuditUtils.connectionAudit(commandName, "N/A", userName, userIPAddress, auditMessage, groupName);
        } catch (Exception e) {
            logger.log(Level.FINEST, e.getMessage(), e);
        }
    }

    /**
     * User-added commands are stored with IS_DEFAULT false; the generated COMMAND_ID is read back
     * from the returned object.
     */
    private static Long addCommand(String commandName, String description) throws Exception {
        Row commandRow = new Row(COMMANDS);
        commandRow.set("COMMAND_NAME", commandName);
        commandRow.set("DESCRIPTION", description);
        commandRow.set("IS_DEFAULT", false);
        DataObject commandDO = PersistenceHandler.getNewDO();
        commandDO.addRow(commandRow);
        commandDO = PersistenceHandler.persistence.add(commandDO);
        return CommandControlUtils.toLong(commandDO.getFirstValue(COMMANDS, "COMMAND_ID"));
    }

    /**
     * Names are compared without regard to case; excludeId leaves out the row being edited.
     */
    private static boolean isCommandNameExists(String commandName, Long excludeId) throws Exception {
        return isNameExists(COMMANDS, "COMMAND_NAME", "COMMAND_ID", commandName, excludeId);
    }

    private static boolean isGroupNameExists(String groupName, Long excludeId) throws Exception {
        return isNameExists(GROUPS, "GROUP_NAME", "GROUP_ID", groupName, excludeId);
    }

    private static boolean isNameExists(String table, String nameColumn, String idColumn, String name, Long excludeId) throws Exception {
        // The false argument makes the match ignore case, as the comment on isCommandNameExists
        // states. With excludeId, the row being edited is left out through NOT_EQUAL on its id.
        Criteria criteria = new Criteria(Column.getColumn(table, nameColumn), name, QueryConstants.EQUAL, false);
        if (excludeId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(table, idColumn), excludeId, QueryConstants.NOT_EQUAL));
        }
        return PersistenceHandler.persistence.get(table, criteria).containsTable(table);
    }

    /**
     * Every row of the table, sorted by its name column, as a JSON array under the key.
     */
    private static JSONObject getAll(String table, String nameColumn, String key, Function<Row, JSONObject> toJSON) throws Exception {
        JSONObject json = new JSONObject();
        JSONArray all = new JSONArray();
        DataObject dataObject = getAllDO(table, nameColumn);
        // A result without the table means there are no rows; the answer is then an empty array,
        // still with IS_SUCCESS true.
        if (dataObject.containsTable(table)) {
            Iterator<Row> rows = dataObject.getRows(table);
            while (rows.hasNext()) {
                all.put(toJSON.apply(rows.next()));
            }
        }
        json.put(key, all);
        json.put("IS_SUCCESS", true);
        return json;
    }

    /**
     * Every row of the table, sorted by its name column.
     */
    private static DataObject getAllDO(String table, String nameColumn) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        // Ascending order by the name column.
        query.addSortColumn(new SortColumn(Column.getColumn(table, nameColumn), true));
        return PersistenceHandler.persistence.get(query);
    }

    /**
     * The commands (all when commandIds is null) with the groups that hold each of them.
     */
    private static JSONArray getCommandsJSON(Long[] commandIds) throws Exception {
        JSONArray commands = new JSONArray();
        // With null, every command is fetched sorted by name; with ids, only those are fetched
        // through an IN query, with no sort.
        DataObject commandsDO = commandIds == null ? getAllDO(COMMANDS, "COMMAND_NAME")
                : PersistenceHandler.persistence.get(COMMANDS, new Criteria(Column.getColumn(COMMANDS, "COMMAND_ID"), commandIds, QueryConstants.IN));
        if (!commandsDO.containsTable(COMMANDS)) {
            return commands;
        }
        // All groups and their memberships are loaded once and then filtered in memory for each
        // command.
        DataObject groupsDO = CommandControlUtils.getGroupsWithCommands(null);
        Iterator<Row> rows = commandsDO.getRows(COMMANDS);
        while (rows.hasNext()) {
            Row commandRow = rows.next();
            JSONObject command = getCommandJSON(commandRow);
            Long commandId = CommandControlUtils.toLong(commandRow.get("COMMAND_ID"));
            JSONArray groups = new JSONArray();
            if (groupsDO.containsTable(MEMBERS)) {
                // The membership rows of this command, each resolved to its group row. A
                // membership whose group row is absent is skipped.
                Iterator<Row> members = groupsDO.getRows(MEMBERS, new Criteria(Column.getColumn(MEMBERS, "COMMAND_ID"), commandId, QueryConstants.EQUAL));
                while (members.hasNext()) {
                    Row groupRow = groupsDO.getRow(GROUPS, new Criteria(Column.getColumn(GROUPS, "GROUP_ID"),
                            CommandControlUtils.toLong(members.next().get("GROUP_ID")), QueryConstants.EQUAL));
                    if (groupRow != null) {
                        groups.put(getGroupJSON(groupRow));
                    }
                }
            }
            command.put("COMMAND_GROUPS", groups);
            // GROUP_COUNT is the number of group rows actually found for the command.
            command.put("GROUP_COUNT", groups.length());
            commands.put(command);
        }
        return commands;
    }

    /**
     * The groups (all when groupId is null) with their commands and, with withCounts, the number
     * of accounts, resources and resource groups each is associated with.
     */
    private static JSONArray getGroupsJSON(Long groupId, boolean withCounts) throws Exception {
        JSONArray groups = new JSONArray();
        List<Long> groupIds = null;
        // A single id is wrapped in a list; null asks getGroupsWithCommands for every group.
        if (groupId != null) {
            groupIds = new ArrayList<Long>();
            groupIds.add(groupId);
        }
        DataObject groupsDO = CommandControlUtils.getGroupsWithCommands(groupIds);
        if (!groupsDO.containsTable(GROUPS)) {
            return groups;
        }
        Iterator<Row> rows = groupsDO.getRows(GROUPS);
        while (rows.hasNext()) {
            Row groupRow = rows.next();
            JSONObject group = getGroupJSON(groupRow);
            Long id = CommandControlUtils.toLong(groupRow.get("GROUP_ID"));
            JSONArray commands = new JSONArray();
            // The commands of this group as an id-to-name map built from the already loaded
            // object.
            for (Map.Entry<Long, String> command : CommandControlUtils.getCommands(groupsDO, id).entrySet()) {
                JSONObject commandJSON = new JSONObject();
                commandJSON.put("COMMAND_ID", command.getKey());
                commandJSON.put("COMMAND_NAME", command.getValue());
                commands.put(commandJSON);
            }
            group.put("COMMANDS", commands);
            group.put("COMMAND_COUNT", commands.length());
            // Three queries per group. The key is the level constant followed by _COUNT, and the
            // value is the number of mapping rows for the group at that level.
            if (withCounts) {
                for (String level : new String[] { CommandControlUtils.LEVEL_ACCOUNT, CommandControlUtils.LEVEL_RESOURCE, CommandControlUtils.LEVEL_RESOURCE_GROUP }) {
                    String[] mapping = getMapping(level);
                    DataObject mappingDO = PersistenceHandler.persistence.get(mapping[0],
                            new Criteria(Column.getColumn(mapping[0], "GROUP_ID"), id, QueryConstants.EQUAL));
                    group.put(level + "_COUNT", CommandControlUtils.columnValues(mappingDO, mapping[0], mapping[1]).size());
                }
            }
            groups.put(group);
        }
        return groups;
    }

    private static JSONObject getCommandJSON(Row commandRow) {
        JSONObject command = new JSONObject();
        command.put("COMMAND_ID", CommandControlUtils.toLong(commandRow.get("COMMAND_ID")));
        command.put("COMMAND_NAME", commandRow.get("COMMAND_NAME"));
        // A null description is returned as an empty string.
        command.put("DESCRIPTION", commandRow.get("DESCRIPTION") == null ? "" : commandRow.get("DESCRIPTION"));
        // IS_DEFAULT is normalized to a boolean through isTrue.
        command.put("IS_DEFAULT", CommandControlUtils.isTrue(commandRow.get("IS_DEFAULT")));
        return command;
    }

    private static JSONObject getGroupJSON(Row groupRow) {
        JSONObject group = new JSONObject();
        group.put("GROUP_ID", CommandControlUtils.toLong(groupRow.get("GROUP_ID")));
        group.put("GROUP_NAME", groupRow.get("GROUP_NAME"));
        group.put("DESCRIPTION", groupRow.get("DESCRIPTION") == null ? "" : groupRow.get("DESCRIPTION"));
        // IS_ALLOW_LIST is normalized to a boolean through isTrue.
        group.put("IS_ALLOW_LIST", CommandControlUtils.isTrue(groupRow.get("IS_ALLOW_LIST")));
        return group;
    }

    private static Row getRow(String table, String idColumn, Long id) throws Exception {
        DataObject dataObject = PersistenceHandler.persistence.get(table, new Criteria(Column.getColumn(table, idColumn), id, QueryConstants.EQUAL));
        // The first matching row, or null when there is none.
        return dataObject.containsTable(table) ? dataObject.getFirstRow(table) : null;
    }

    /**
     * {mapping table, entity column} of a level.
     */
    private static String[] getMapping(String level) {
        // Only the resource and resource-group levels are matched explicitly; everything else,
        // null included, maps to the account table.
        if (CommandControlUtils.LEVEL_RESOURCE.equals(level)) {
            return new String[] { CommandControlUtils.RESOURCE_MAPPING_TABLE, "RESOURCE_ID" };
        }
        if (CommandControlUtils.LEVEL_RESOURCE_GROUP.equals(level)) {
            return new String[] { CommandControlUtils.RESOURCE_GROUP_MAPPING_TABLE, "RESOURCE_GROUP_ID" };
        }
        return new String[] { CommandControlUtils.ACCOUNT_MAPPING_TABLE, "ACCOUNT_ID" };
    }

    /**
     * ACCOUNT when the parameter is missing; null for a level that does not exist.
     */
    private static String getLevel(String level) {
        if (level == null || level.isEmpty()) {
            return CommandControlUtils.LEVEL_ACCOUNT;
        }
        // Uppercases the input and replaces RESOURCEGROUP with the resource-group constant, so an
        // input spelled resourceGroup in any case matches that level.
        level = level.toUpperCase().replace("RESOURCEGROUP", CommandControlUtils.LEVEL_RESOURCE_GROUP);
        for (String known : new String[] { CommandControlUtils.LEVEL_ACCOUNT, CommandControlUtils.LEVEL_RESOURCE, CommandControlUtils.LEVEL_RESOURCE_GROUP }) {
            if (known.equals(level)) {
                return known;
            }
        }
        return null;
    }

    /**
     * Splits one CSV line; a cell may be quoted, with "" standing for a quote inside it.
     */
    private static List<String> parseCSVLine(String line) {
        // Trace: a,"b,c","say ""hi""" gives [a, b,c, say "hi"]. A quote may start in the middle of
        // a cell, a trailing comma adds an empty last cell, and an empty line gives a single empty
        // cell. Cells are not trimmed here.
        List<String> cells = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (inQuotes) {
                // Inside quotes, a doubled quote adds one quote and skips its partner.
                if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    inQuotes = false;
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                inQuotes = true;
            } else if (c == ',') {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // The last cell is always added, even when it is empty.
        cells.add(cell.toString());
        return cells;
    }

    private static JSONObject getValidity(boolean isNameExists, String messageKey) {
        JSONObject json = new JSONObject();
        // IS_VALID and isNameExists always hold opposite values.
        json.put("IS_VALID", !isNameExists);
        json.put("isNameExists", isNameExists);
        // MESSAGE is present only when the name is taken.
        if (isNameExists) {
            json.put("MESSAGE", I18NUtil.getMsg(messageKey));
        }
        return json;
    }

    private static JSONObject getResult(JSONObject json, boolean isSuccess, String messageKey) {
        json.put("IS_SUCCESS", isSuccess);
        // The key is translated through I18NUtil, and the passed object is changed in place and
        // returned.
        json.put("MESSAGE", I18NUtil.getMsg(messageKey));
        return json;
    }
}
