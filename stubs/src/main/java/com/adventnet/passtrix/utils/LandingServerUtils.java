// Stands in for the host application's landing servers (outside this edition, none configured) and connection credentials.
package com.adventnet.passtrix.utils;

import com.adventnet.cli.transport.Credentials;
import com.adventnet.passtrix.PMPUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.ResourceUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;

public class LandingServerUtils {

	private static Logger logger = Logger.getLogger(LandingServerUtils.class.getName());

	public static boolean isResourceAssociatedForLandingServer(Long resourceId) {
		return false;
	}

	public static Long getAssociatedLandingServerId(Long resourceId) {
		return null;
	}

	public static JSONArray getLandingServerSequence(Long resourceId, Long accountId, Long landingServerId, Object sequence, Object request) {
		return new JSONArray();
	}

	/**
	 * The stored account name and password of the account, for the owner of its resource and the
	 * users it is shared with; none for anyone else.
	 */
	public static Credentials getCredentialObject(Long resourceId, Long accountId, HttpServletRequest request, boolean isLandingServer, boolean isPKI) {
		Credentials credentials = new Credentials();
		if (!ResourceUtils.isResourceSharedWithUser(ResourceUtils.getResourceIdFromAccountId(accountId), PersistenceHandler.getUserId(request))) {
			return credentials;
		}
		try {
			credentials.setLoginName(PMPUtils.getAccountName(accountId));
			credentials.setPassword(PersistenceHandler.getPassword(PersistenceHandler.getPasswordId(accountId)));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot read the credentials of account " + accountId, e);
		}
		return credentials;
	}

	public static Credentials getCredentialObjectForDomain(Long resourceId, String userName, String password, String protocol) {
		return new Credentials(userName, password);
	}

	/**
	 * Without landing servers the chain is the target account alone.
	 */
	public static void constructCredentials(Long resourceId, Long accountId, HttpServletRequest request, boolean isLandingServer) {
		request.setAttribute("CREDENTIALS", new Credentials[] { getCredentialObject(resourceId, accountId, request, isLandingServer, false) });
	}
}
