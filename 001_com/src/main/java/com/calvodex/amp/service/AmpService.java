package com.calvodex.amp.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.NotificationListener;
import com.calvodex.amp.audit.AMPAuditOperationTypes;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.utils.AMPNotificationUtils;
import com.calvodex.amp.utils.PMPAccessUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Startup hook for AMP. Only start does any work; create, stop and destroy just log entry and
 * exit.
 */
public class AmpService implements Service{
        private static Logger out = Logger.getLogger(AmpService.class.getName());
	
	public void create(DataObject dataobject)throws Exception{
		out.log(Level.INFO,"Entering AmpService CreateService start");
		out.log(Level.INFO,"Entering AmpService CreateService end");
	}
	
	public void start()throws Exception{
            out.log(Level.INFO,"Entering AmpService StartService start");
            // Any exception from these steps is logged and rethrown wrapped, so the later steps do
            // not run. truncateWebSocketManager, setDefaultRuleForAMP and
            // updateAMPRelatedOperationTypes catch their own exceptions, so they never abort
            // start.
            try {
                AMPNotificationUtils.truncateWebSocketManager();
                NotificationListener listener = new NotificationListener();
                listener.initialize();
                PMPRelatedChangesForAMP();

                //JumpServer
                HttpJumpServerUtil.createHttpsKeyStore();
                HttpJumpServerUtil.populateJumpServerConfigWithDefaultValue();
                // Runs last, only after the HTTPS keystore and default jump server config steps
                // have returned without throwing.
                initializeJumpServer();
            } catch (Exception e) {
                out.log(Level.SEVERE, e.getMessage(), e);
                throw new Exception(e);
            }
            out.log(Level.INFO,"Entering AmpService StartService end");
	}
	
	
	public void stop()throws Exception{
		out.log(Level.INFO,"Entering AmpService StopService start");
		out.log(Level.INFO,"Entering AmpService StopService end");
	}
	
	public void destroy()throws Exception{
		out.log(Level.INFO,"Entering AmpService DestroyService start");
		out.log(Level.INFO,"Entering AmpService DestroyService end");
	}
	
	/**
	 * Method to add amp related changes under pmp
	 * @throws Exception
	 */
        private static void PMPRelatedChangesForAMP() throws Exception {
            setDefaultRuleForAMP();
            updateAMPRelatedOperationTypes();

            // Assigned after the default rule and audit operation types are set up. This is a
            // shared static field read through AMPConnector.
            AMPConnector.ampAccess = PMPAccessUtil.getInstance();
        }

	/**
	 * Method to set default rule 
	 * @throws Exception
	 */
	private static void setDefaultRuleForAMP() throws Exception {
		try {
			String defaultPwdRule =  PersistenceHandler.getDefaultRule();
			// Writes the default rule only when it differs, so repeated starts leave an already
			// correct setting alone.
			if(!"_PmP_GeN_Pol".equals(defaultPwdRule)) {
				PersistenceHandler.setDefaultRule("_PmP_GeN_Pol");
			}
			Row defaultpRow  =  PersistenceHandler.getRuleDO(PersistenceHandler.getDefaultPasswordRuleId()).getRow("Ptrx_PasswordRule");
			// Inserts a rule with the default rule id only when none exists. It has no
			// character-class requirements, no validity period, no history, and a length range of
			// 1 to 50.
			if(defaultpRow == null) {
				DataObject d = PersistenceHandler.getNewDO();
				Row pass = new Row("Ptrx_PasswordRule");
				pass.set("PASSWDRULEID",PersistenceHandler.getDefaultPasswordRuleId()); 
				pass.set("PASSWDRULENAME","Password with no constraints");
				pass.set("OLDPASSWDNUM", 0);
				pass.set("SPLCHAR", "false");
				pass.set("NUMBERS", "false");
				pass.set("VALIDITYPERIOD", 0);
				pass.set("NUMOFLOWERCASE", 0);
				pass.set("NUMOFUPPERCASE", 0);
				pass.set("NUMOFNUMERAL", 0);
				pass.set("MINLENGTH", 1);
				pass.set("MAXLENGTH", 50);
				d.addRow(pass);
				PersistenceHandler.update(d);
			}
		}catch(Exception e) {
			// Failures are logged at FINEST only and swallowed, so startup continues without the
			// rule.
			out.log(Level.FINEST, "Exception in setting policy--"+e);
		}	
	}
	
	/**
	 * Method to update audit trail operation type in PMP
	 * @throws Exception
	 */
	private static void updateAMPRelatedOperationTypes() throws Exception {
		try {
			AMPAuditOperationTypes.fetchAMPOperationTypes();
		} catch (Exception e) {
			// Swallowed like the rule setup above; startup carries on even if the operation types
			// were not fetched.
			out.log(Level.FINEST, "Exception in updating AMP related operation types--"+e);
		}	
	}

        private static void initializeJumpServer() {
            HttpJumpServerUtil.getInstance().initJumpServers();
        }
}
