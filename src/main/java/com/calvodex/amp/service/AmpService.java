/*
 * Sets up remote access features when the service starts; create, stop and destroy only log. start
 * clears the web socket manager, then runs one branch when FeatureEditionMapper.isRAMOnly() is
 * true and another when isRAMLicensed() is true, both running if both flags hold. The first
 * installs a NotificationListener, ensures a default password rule and loads operation types; the
 * second sets the shared AMPConnector.ampAccess, runs restart cleanup for recordings and SFTP
 * transfers, and brings up jump servers.
 */
package com.calvodex.amp.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.discovery.AMPConnector;
import com.adventnet.passtrix.edition.FeatureEditionMapper;
import com.adventnet.passtrix.organization.OrganizationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.calvodex.amp.NotificationListener;
import com.calvodex.amp.audit.AMPAuditOperationTypes;
import com.calvodex.amp.proxyServer.HttpJumpServerUtil;
import com.calvodex.amp.sftp.SFTPUtils;
import com.calvodex.amp.utils.AMPNotificationUtils;
import com.calvodex.amp.utils.CommandControlUtils;
import com.calvodex.amp.utils.PMPAccessUtil;
import com.calvodex.amp.websessionrecording.utils.WebSessionUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AmpService implements Service{
	private static Logger logger = Logger.getLogger(AmpService.class.getName());
	
	public void create(DataObject dataObject) throws Exception {
		logger.log(Level.INFO, "Entering AmpService CreateService start");
		logger.log(Level.INFO, "Entering AmpService CreateService end");
	}

	public void start() throws Exception {
		logger.log(Level.INFO, "Entering AmpService StartService start");
		// One try covers every step, so an exception skips the remaining steps and is only
		// printed, and start still returns normally.
		try 
		{
			AMPNotificationUtils.truncateWebSocketManager();
			if(FeatureEditionMapper.isRAMOnly()) {
				NotificationListener listener = new NotificationListener();
				listener.initialize();
				PMPRelatedChangesForAMP();
			}
			if(FeatureEditionMapper.isRAMLicensed()) {
				doThisForAMPAndPAM();
				warmStart();		

				//JumpServer
				HttpJumpServerUtil.createHttpsKeyStore();
				HttpJumpServerUtil.populateJumpServerConfigWithDefaultValue();
				initializeJumpServer();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		logger.log(Level.INFO, "Entering AmpService StartService end");
	}

	private void warmStart() {
		try {
			// The callback ignores its org argument and returns null; since both calls share one
			// try, an exception here also skips the SFTP cleanup and is logged at INFO, not
			// rethrown.
			OrganizationUtil.doThisForAllOrg(org -> {
				WebSessionUtils.moveUnmovedFiles();
				return null;
			});
			SFTPUtils.terminateAllActiveTransfersOnApplicationRestart();
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in transferring files",e);
		}
	}

	public void stop() throws Exception {
		logger.log(Level.INFO, "Entering AmpService StopService start");
		logger.log(Level.INFO, "Entering AmpService StopService end");
	}

	public void destroy() throws Exception {
		logger.log(Level.INFO, "Entering AmpService DestroyService start");
		logger.log(Level.INFO, "Entering AmpService DestroyService end");
	}
	
	private static void PMPRelatedChangesForAMP() throws Exception
	{
		setDefaultRuleForAMP();
		updateAMPRelatedOperationTypes();
	}
	
	private static void doThisForAMPAndPAM() throws Exception{
		AMPConnector.ampAccess = PMPAccessUtil.getInstance();
		// Default command audits are added only on a cold start.
		if(PersistenceInitializer.isColdStart())
		{
			CommandControlUtils.addAuditForDefaultCommands(null);
		}
	}
	
	private static void setDefaultRuleForAMP() throws Exception
	{
		try
		{
			// A stored default rule name other than the literal _PmP_GeN_Pol is reset to it; if no
			// row exists for the default rule id, one is inserted allowing 1 to 50 characters,
			// with zero for history, validity period and every character count.
			String defaultPwdRule = PersistenceHandler.getDefaultRule();
			if(!"_PmP_GeN_Pol".equals(defaultPwdRule)){
				PersistenceHandler.setDefaultRule("_PmP_GeN_Pol");
			}
			Row defaultRuleRow = PersistenceHandler.getRuleDO(PersistenceHandler.getDefaultPasswordRuleId()).getRow("Ptrx_PasswordRule");
			if(defaultRuleRow == null){
				DataObject ruleDO = PersistenceHandler.getNewDO(); 
				Row ruleRow = new Row("Ptrx_PasswordRule");
				ruleRow.set("PASSWDRULEID", PersistenceHandler.getDefaultPasswordRuleId());
				ruleRow.set("PASSWDRULENAME","Password with no constraints");
				ruleRow.set("OLDPASSWDNUM",0);
				ruleRow.set("SPLCHAR", "false");
				ruleRow.set("NUMBERS","false");
				ruleRow.set("VALIDITYPERIOD",0);
				ruleRow.set("NUMOFLOWERCASE",0);
				ruleRow.set("NUMOFUPPERCASE",0);
				ruleRow.set("NUMOFNUMERAL",0);
				ruleRow.set("MINLENGTH",1);
				ruleRow.set("MAXLENGTH",50);
				ruleDO.addRow(ruleRow);
				PersistenceHandler.update(ruleDO);
			}
		}
		catch(Exception e)
		{           
			// Logged only at FINEST, below the usual INFO default, and not rethrown, so despite
			// the throws clause no Exception reaches the caller.
			logger.log(Level.FINEST,"Exception in setting policy--"+e);
		}
	}
	
	private static void updateAMPRelatedOperationTypes() throws Exception
	{
		try
		{
			AMPAuditOperationTypes.fetchAMPOperationTypes();
		}
		catch(Exception e)
		{           
			// As above, an Exception here is logged at FINEST and swallowed.
			logger.log(Level.FINEST,"Exception in updating AMP related operation types--"+e);
		}
	}

	private static void initializeJumpServer() {
		HttpJumpServerUtil.getInstance().initJumpServers();
	}
}
