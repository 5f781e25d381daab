/*
 * Handles password-manager AJAX calls: the "type" request parameter picks one branch, and each
 * branch adds its own keys to a JSON object that always carries IS_SUCCESS. Before any branch
 * runs, a two-factor gate checks the GOOGLE_AUTH TOTP state. That state comes from the session
 * flag ISTOTPVERIFIED, or else from the user's secret key, and the verifyGAuth branch is the one
 * that writes the flag. The main branch, PasswordRetrived, finds the password and runs
 * access-control, auto-logon and helpdesk checks. It returns either the plain password or a denial
 * marker string, and it writes an audit record on most paths. Any exception turns the reply into
 * IS_SUCCESS false.
 */
package com.calvodex.amp;

import com.adventnet.passtrix.AccessControlUtils;
import com.adventnet.passtrix.AuditConstants;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;
import com.adventnet.passtrix.TwoFactorAuthUtils;
import com.adventnet.passtrix.UserDefinedFields;
import com.adventnet.passtrix.client.util.ClientUtil;
import com.adventnet.passtrix.ed.PMPAPI;
import com.adventnet.passtrix.role.util.PMPUserUtil;
import com.adventnet.passtrix.security.AuthorizationUtil;
import com.adventnet.passtrix.twofactor.SecretKey;
import com.adventnet.passtrix.utils.HelpDeskUtil;
import com.adventnet.passtrix.utils.I18NUtil;
import com.adventnet.passtrix.utils.PasswordUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * Holds no fields: every piece of state it reads or writes lives in the request, the session or
 * the persistence layer.
 */
public class PasswordRetriveAjaxResponse
{
    /**
     * This method is used to process the requests of password retrieval and return the value as JSONObject
     * @param requestType unused; the request type is read from the "type" parameter
     * @param request the incoming request
     * @return JSONObject
     */
    public static JSONObject getResponse(String requestType, HttpServletRequest request){

        // IS_SUCCESS starts true. It becomes false only when the TOTP gate fails or when an
        // exception reaches the catch block.
        JSONObject responseObject = new JSONObject();
        responseObject.put("IS_SUCCESS", true);
        try
        {

            HttpSession session = request.getSession();
            // A missing or unknown type matches no branch, so the reply is just {"IS_SUCCESS":
            // true}.
            String reqType = request.getParameter("type");
            if(reqType != null) {

                System.getProperty("css.path", "" + (String) request.getAttribute("THEME_DIR"));
                // verifyGAuth skips the gate because it is the call that sets the session flag the
                // gate reads.
                String[] skipRequests = {"verifyGAuth"};
                List skipList = Arrays.asList(skipRequests);
                // Once verifyGAuth has stored the flag, the stored value wins and the secret key
                // is not read again.
                Object cachedTotpStatus = session.getAttribute("ISTOTPVERIFIED");
                // Defaults to verified. A user without two-factor, or a server with GOOGLE_AUTH
                // off, passes the gate.
                Boolean totpStatus = Boolean.TRUE;
                if (cachedTotpStatus != null) {
                    totpStatus = (Boolean) cachedTotpStatus;
                } else if (!skipList.contains(reqType)) {
                    // With no stored flag, the key status is read on every request and is not
                    // stored here.
                    Long totpUserId = PersistenceHandler.getUserId(request);
                    if (TwoFactorAuthUtils.isTwoFactorEnabledForUser(totpUserId) && TwoFactorAuthUtils.isTwoFactorEnabled("GOOGLE_AUTH")) {
                        SecretKey totpSecretKey = SecretKey.getUserSecretKey(totpUserId);
                        totpStatus = totpSecretKey.isTotpStatus();
                    }
                }

                // Example: type "PasswordRetrived" with ISTOTPVERIFIED false in the session
                // returns {"IS_SUCCESS": false}, and no branch runs.
                if ( !totpStatus && !skipList.contains(reqType)) {
                    responseObject.put("IS_SUCCESS", false);
                    return responseObject;
                }

                if("RetrivePersonalPassword".equals(reqType)) {
                    Long userId = PersistenceHandler.getUserId(request);
                    // A missing or non-numeric MID makes Long.valueOf throw, which the catch turns
                    // into IS_SUCCESS false.
                    Long mailId = Long.valueOf(request.getParameter("MID"));
                    String personalPassword = UserDefinedFields.getPersonalPassword(userId, mailId);
                    responseObject.put("RetrivePersonalPassword", personalPassword);

                } else if("PasswordRetrived".equals(reqType)) {
                    String name = request.getParameter("resource");
                    String account = request.getParameter("account");
                    String passwordId = request.getParameter("PASSWDID");
                    Long passwdId = null;
                    Long accountId = null;

                    // Default denial marker. The client sees this string in PASSWORD whenever
                    // retrieval does not happen and no other marker is chosen.
                    String password = "____ACCESS___DENIED___";
                    // The request must carry either a non-blank PASSWDID or both resource and
                    // account non-blank. Otherwise the marker is returned at once.
                    if(((name == null) || (name.trim().equals(""))) || ((account == null) || (account.trim().equals("")))){
                        if((passwordId != null) && (!passwordId.trim().equals(""))) {
                        }
                        else {
                            responseObject.put("PASSWORD", password);
                            return responseObject;
                        }
                    }

                    // Two lookup routes. Names lead to an account id and then a password id. A
                    // PASSWDID leads to the names and then the account id, and in that case it
                    // replaces any resource or account sent in the request.
                    if((passwordId == null) || (passwordId.trim().equals(""))) {
                        accountId = PersistenceHandler.getResourceId(name, account);
                        // An unknown resource/account pair is denied without an audit entry.
                        if(accountId == null)
                        {
                            responseObject.put("PASSWORD", password);
                            return responseObject;
                        }
                        passwdId = PersistenceHandler.getPasswordId(accountId);
                    } else {
                        // A non-numeric PASSWDID throws NumberFormatException, which is caught.
                        passwdId = new Long(passwordId);
                        account = ResourceUtils.getAccountName(passwdId);
                        name = ResourceUtils.getResourceName(passwdId);
                        accountId = PersistenceHandler.getResourceId(name, account);
                    }

                    // REASON is used below as the helpdesk request id, while ADDREASON is the
                    // free-text reason.
                    String reason = request.getParameter("REASON");
                    String addReason = request.getParameter("ADDREASON");

                    Long userId = PersistenceHandler.getUserId(request);
                    // Decides whether the raw REASON text goes into the audit record when no
                    // helpdesk is configured.
                    boolean retrievalReason = PMPUtils.isUserOptionEnabled(userId, "RETRIEVALREASON");
                    String userName = request.getUserPrincipal().getName();

                    // Both authorization calls return byte codes, which are compared with the code
                    // fields of the enums. A null accountId makes toString throw here, which ends
                    // in IS_SUCCESS false.
                    byte helpdeskStatusValue = AuthorizationUtil.retrievingHelpdeskAuthorizationResult(request, accountId.toString(), passwdId.toString(), account, name);
                    String ipAddress = ClientUtil.getRemoteHost(request);
                    byte accessControlStatus = AuthorizationUtil.retrievingAccessControlAuthorizationResult(request, accountId.toString(), passwdId.toString(), account, name);
                    // Any state other than PASSWORD_CAN_BE_USED skips everything below. PASSWORD
                    // then keeps the default marker and no audit record is written.
                    if(accessControlStatus == AccessControlUtils.AccessControlState.PASSWORD_CAN_BE_USED.stateIndentificationNumber){

                        if((addReason == null) || (addReason.trim().equals(""))) {
                            if(retrievalReason) {

                            } else {
                                // A blank ADDREASON becomes the localized "not entered" text only
                                // when the user is not required to give a retrieval reason.
                                addReason = I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Not_Entered");
                            }
                        }
                        boolean isAutoLogonOnlyAllowed = false;
                        //Password retrieval restriction
                        if(!(PMPUtils.isSettingEnabled("RETRIEVE_PASSWORD") && PMPUtils.isUserOptionEnabled(userId, "PASSRETRIVEDFORAUTOLOGON")) ){
                            Long resourceId = PersistenceHandler.getResourceId(name,null);
                            PMPUserUtil.getUserRole(userId);
                            // The resource and account ids are put on the request before
                            // getAutoLogonHelper, which receives that same request.
                            request.setAttribute("AUTO_RES_ID",resourceId );
                            request.setAttribute("AUTO_ACC_ID",accountId);
                            String resourceURL = PMPUtils.getresourceURL(resourceId);
                            String osType = PersistenceHandler.getOSType(resourceId);
                            ArrayList autoLogon = PMPUtils.getAutoLogonHelper(osType,request);
                            isAutoLogonOnlyAllowed = (!PMPUserUtil.isUserWithAdminTypeRole(userId)) && ((autoLogon !=null && autoLogon.size() > 0) || (ClientUtil.validateInput("(?i)(http://|https://|ftp://|www\\.).*", resourceURL)));
                        }
                        if(!isAutoLogonOnlyAllowed){
                            // A configured helpdesk sends retrieval through request-id validation.
                            // Otherwise the password is returned directly.
                            if(helpdeskStatusValue != HelpDeskUtil.HelpDeskEntities.HELPDESK_NOT_CONFIGURED.validationLevel) {
                                String helpdeskRequestId = reason;

                                boolean noHelpDeskCheck = false;
                                HashMap resultMap = null;
                                boolean result = false;
                                boolean hdAccess = false;
                                String auditReason = null;

                                // A blank request id skips the helpdesk check and counts as passed
                                // unless validation is mandatory. A null id under mandatory
                                // validation throws at trim below.
                                if (((helpdeskRequestId == null) || (helpdeskRequestId.trim().equals(""))) && helpdeskStatusValue != HelpDeskUtil.HelpDeskEntities.HELPDESK_REQUIRED_VALIDATION_MANDATORY.validationLevel){
                                    noHelpDeskCheck = true;
                                    result = true;
                                    helpdeskRequestId = I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.Not_Entered");
                                } else {
                                    helpdeskRequestId = helpdeskRequestId.trim();
                                    // The map must hold Boolean RESULT and HDACCESS values,
                                    // because unboxing a missing entry throws. AUDITREASON is
                                    // copied into the audit text.
                                    resultMap = HelpDeskUtil.checkViewHelpDesk(helpdeskRequestId, passwdId, userId, "RETRIEVAL");
                                    result = (((Boolean)resultMap.get("RESULT")).booleanValue());
                                    hdAccess = (((Boolean)resultMap.get("HDACCESS")).booleanValue());
                                    auditReason = (String) resultMap.get("AUDITREASON");
                                }
                                // On success the password is read, marked as accessed, added to
                                // the user's recent list and audited as retrieved.
                                if(result) {

                                    password = PersistenceHandler.getPassword(passwdId);
                                    PersistenceHandler.PasswordAccessed(name, account, userId);
                                    PasswordUtils.setRecentPassword(accountId, userId);
                                    if(!noHelpDeskCheck) {
                                        // Audit text format: "<AUDITREASON> - <request id
                                        // label>:<id> - <reason label>:<ADDREASON>". The
                                        // skipped-check branch leaves out the AUDITREASON part
                                        // because it would be null.
                                        reason = auditReason + " - " +I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.helpdesk_request_id") +":"+ helpdeskRequestId;
                                        reason = reason + " - " + I18NUtil.getMsg("java.PasswordRotationUtil.Reason") +":"+ addReason;
                                    } else {
                                        reason = I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.helpdesk_request_id") +":"+ helpdeskRequestId;
                                        reason = reason + " - " + I18NUtil.getMsg("java.PasswordRotationUtil.Reason") +":"+ addReason;
                                    }
                                    PersistenceHandler.resourceAudit(name, account, userName, ipAddress, AuditConstants.passwordRetrieved, reason, null, helpdeskRequestId);
                                } else {
                                    // A failed check still releases the password when the helpdesk
                                    // status is "not required", but the audit keeps the helpdesk
                                    // result text.
                                    if(helpdeskStatusValue == HelpDeskUtil.HelpDeskEntities.HELPDESK_NOT_REQUIRED.validationLevel) {
                                        password = PersistenceHandler.getPassword(passwdId);
                                        PersistenceHandler.PasswordAccessed(name, account, userId);
                                        PasswordUtils.setRecentPassword(accountId, userId);
                                        reason = auditReason + " - " +I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.helpdesk_request_id") +":"+ helpdeskRequestId;
                                        reason = reason + " - " + I18NUtil.getMsg("java.PasswordRotationUtil.Reason") +":"+ addReason;
                                        PersistenceHandler.resourceAudit(name, account, userName, ipAddress, AuditConstants.passwordRetrieved, reason, null, helpdeskRequestId);
                                    }else if (hdAccess){
                                        password = "____ACCESS___DENIED___HELPDESK";
                                        reason = auditReason + " - " +I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.helpdesk_request_id") +":"+ helpdeskRequestId;
                                        reason = reason + " - " + I18NUtil.getMsg("java.PasswordRotationUtil.Reason") +":"+ addReason;
                                        PersistenceHandler.resourceAudit(name, account, userName, ipAddress, AuditConstants.passwordRetrieveFailed, reason, null, helpdeskRequestId);
                                    } else {
                                        password= "____ACCESS___DENIED___HELPDESK___ACCESS";
                                        reason = auditReason + " - " +I18NUtil.getMsg("jsp.admin.HelpDeskIntegrate.helpdesk_request_id") +":"+ helpdeskRequestId;
                                        reason = reason + " - " + I18NUtil.getMsg("java.PasswordRotationUtil.Reason") +":"+ addReason;
                                        PersistenceHandler.resourceAudit(name, account, userName, ipAddress, AuditConstants.passwordRetrieveFailed, reason, null, helpdeskRequestId);
                                    }
                                }
                            } else{
                                // With no helpdesk configured, retrieval needs no request id. Only
                                // the audit call changes, depending on the retrieval-reason
                                // option.
                                password = PersistenceHandler.getPassword(passwdId);
                                PersistenceHandler.PasswordAccessed(name, account, userId);
                                PasswordUtils.setRecentPassword(accountId, userId);
                                if(retrievalReason){
                                    PersistenceHandler.resourceAudit(name, account, userName, ipAddress, AuditConstants.passwordRetrieved, reason);
                                }else{
                                    PersistenceHandler.resourceAudit(name, account, userName, ipAddress, AuditConstants.passwordRetrieved);
                                }
                            }
                        }else {
                            // When only auto-logon is allowed, the attempt is audited as forbidden
                            // and the entry is removed from the user's favourite and recent lists.
                            // PASSWORD keeps the default marker.
                            PersistenceHandler.resourceAudit(name, account, userName, ipAddress, AuditConstants.accessForbidden, I18NUtil.getMsg("java.PMPAPIUtils.User_attempted_to_retrieve_unauthorized"));
                            PasswordUtils.removeFavouritePassword(accountId, userId);
                            PasswordUtils.removeRecentPassword(accountId, userId);
                        }
                    }
                    // Every path that reaches here sets PASSWORD, either to the real password or
                    // to one of the three markers.
                    responseObject.put("PASSWORD", password);
                } else if( "RemoveFavPasswords".equals(reqType)) {
                    Long userId = PersistenceHandler.getUserId(request);
                    String account = request.getParameter("account");
                    String name = request.getParameter("resource");
                    // Looks up the entry by resource and account names only and clears it from
                    // both lists. The reply carries only IS_SUCCESS.
                    Long accountId = PersistenceHandler.getResourceId(name, account);
                    PasswordUtils.removeFavouritePassword(accountId, userId);
                    PasswordUtils.removeRecentPassword(accountId, userId);
                } else if ( "getIfPasswordChangeCompulsory".equals(reqType)) {
                    Long userId = PersistenceHandler.getUserId(request);
                    // The session's primary authentication mode is passed to the policy check
                    // along with the user id.
                    boolean compChangePassword = PMPUtils.isCompulsoryPassChangeNeedForUser(userId, (String)session.getAttribute("PRIMARY_AUTH_MODE"));
                    responseObject.put("getIfPasswordChangeCompulsory", compChangePassword);
                } else if ( "getIfAuthKeyLogin".equals(reqType)) {
	                // Only whether the attribute is present matters; its value is not read.
	                if(request.getSession().getAttribute("AUTHORIZE_IS_AUTH_KEY_LOGIN") != null){
	                    responseObject.put("getIfAuthKeyLogin", true);
	                } else {
                        responseObject.put("getIfAuthKeyLogin", false);
                    }
                } else if ( "getIfKeyPathChangeCompulsory".equals(reqType)) {
                    Long userId = PersistenceHandler.getUserId(request);

                    // A custom ED class in use turns off the install-directory test below, so the
                    // key counts as managed.
                    boolean isCustomED = PMPAPI.isCustomEDClassInUse();
                        boolean isKeyManaged = true;
                        String curConfPath = ClientUtil.getConfKeyPath();
                        // Both paths have their slashes and backslashes removed, so the
                        // containment test works whatever separator style the paths use.
                        curConfPath = curConfPath.replaceAll("\\\\", "");
                        curConfPath = curConfPath.replaceAll("/", "");
                        // Drops the last 11 characters. A path shorter than that throws, and the
                        // catch turns this into IS_SUCCESS false.
                        curConfPath = curConfPath.substring(0, curConfPath.length() - 11);
                        File currentDir = new File(".");
                        String path = currentDir.getCanonicalPath();
                        File canonicalDir = new File(path);
                        // The install directory is taken as the parent of the canonical working
                        // directory.
                        String installDirPath=canonicalDir.getParent();
                        installDirPath = installDirPath.replaceAll("\\\\", "");
                        installDirPath = installDirPath.replaceAll("/", "");
                        // the key is not managed when it still lies inside the installation directory
                        if(!isCustomED && (curConfPath.toUpperCase()).indexOf(installDirPath.toUpperCase()) != -1) {
                            isKeyManaged = false;
                        }
                        boolean keyManageNeed = false;
                        boolean isTotpVerified = true;
                        boolean isTwoFactorEnabledForUser = TwoFactorAuthUtils.isTwoFactorEnabledForUser(userId);
                        boolean isGoogleAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("GOOGLE_AUTH");
                        if (isTwoFactorEnabledForUser == true && isGoogleAuthChecked == true) {
                            SecretKey secretKey = SecretKey.getUserSecretKey(userId);
                            isTotpVerified = secretKey.isTotpStatus();
                        }
                        // A pending TOTP check forces the answer to false, whatever the key
                        // location.
                        boolean googleAuthVerifyNeed = ! isTotpVerified;
                        Boolean isAdmin = request.isUserInRole("Administrator");
                        boolean isRegistered = PMPUtils.isProductRegistered();
                        if ( !googleAuthVerifyNeed ) {
                            // Example: key path inside the install directory, no custom ED class,
                            // an Administrator, a registered product and TOTP verified give true.
                            keyManageNeed = !isKeyManaged && isAdmin && isRegistered;
                        }
                        responseObject.put("getIfKeyPathChangeCompulsory", keyManageNeed);
                } else if ( "verifyGAuth".equals(reqType)) {
                    Long userId = PersistenceHandler.getUserId(request);
                    boolean isTotpVerified = true;
                    boolean isGoogleAuthChecked = TwoFactorAuthUtils.isTwoFactorEnabled("GOOGLE_AUTH");
                    boolean isTwoFactorEnabledForUser = TwoFactorAuthUtils.isTwoFactorEnabledForUser(userId);
                    if (isTwoFactorEnabledForUser == true && isGoogleAuthChecked == true) {
                        SecretKey secretKey = SecretKey.getUserSecretKey(userId);
                        isTotpVerified = secretKey.isTotpStatus();
                    }
                    boolean googleAuthVerifyNeed = ! isTotpVerified;
                    boolean  verifyGAuth = false;
                    // The flag is reset to false first and set back to true only when verified, so
                    // each call leaves the current status in the session for the gate at the top.
                    session.setAttribute("ISTOTPVERIFIED", false);
                    if ( googleAuthVerifyNeed ) {
                        verifyGAuth = true;
                    }
                    if ( isTotpVerified ) {
                        session.setAttribute("ISTOTPVERIFIED", true);
                    }
                    // true means TOTP verification is still pending for this user.
                    responseObject.put("verifyGAuth", verifyGAuth);
                }
            }
        }
        catch(Exception ex)
        {
            // Any exception ends here. Keys put before the failure stay in the reply next to
            // IS_SUCCESS false.
            responseObject.put("IS_SUCCESS", false);
            ex.printStackTrace();
        }
        return responseObject;
    }

}
