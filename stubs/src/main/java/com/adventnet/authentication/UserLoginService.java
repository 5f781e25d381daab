// Stands in for the host's sign-in: checks a login name and password against the host user tables
// (AaaLogin, AaaUser, AaaAccount) for Jetty's HTTP BASIC authenticator.
package com.adventnet.authentication;

import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.role.util.PMPUserUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.servlet.ServletRequest;

import org.eclipse.jetty.security.DefaultIdentityService;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.UserIdentity;

public class UserLoginService implements LoginService
{
	private static Logger logger = Logger.getLogger(UserLoginService.class.getName());

	private static final String ADMIN_ROLE = "Administrator";

	private IdentityService identityService = new DefaultIdentityService();

	public String getName()
	{
		return "AMP";
	}

	public UserIdentity login(String username, Object credentials, ServletRequest request)
	{
		if (username == null || credentials == null)
		{
			return null;
		}
		String sql = "SELECT AaaLogin.USER_ID, AaaLogin.PASSWORD, AaaUser.ROLE_NAME, AaaAccount.ACCOUNT_ID FROM AaaLogin"
				+ " INNER JOIN AaaUser ON AaaUser.USER_ID = AaaLogin.USER_ID"
				+ " LEFT JOIN AaaAccount ON AaaAccount.LOGIN_ID = AaaLogin.LOGIN_ID WHERE AaaLogin.NAME = ?";
		try
		{
			List<Object[]> rows = PersistenceHandler.queryRows(sql, username);
			Object[] row = rows.isEmpty() ? null : rows.get(0);
			if (row == null || !sha256Hex(credentials.toString()).equalsIgnoreCase((String) row[1]))
			{
				return null;
			}
			Long accountId = row[3] == null ? null : ((Number) row[3]).longValue();
			Credential credential = new Credential(((Number) row[0]).longValue(), accountId, username,
					request == null ? null : request.getRemoteAddr(), ADMIN_ROLE.equals(row[2]));
			return new User(credential);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
			return null;
		}
	}

	public boolean validate(UserIdentity user)
	{
		return user instanceof User;
	}

	public IdentityService getIdentityService()
	{
		return identityService;
	}

	public void setIdentityService(IdentityService service)
	{
		identityService = service;
	}

	public void logout(UserIdentity user)
	{
	}

	/**
	 * The administrator holds every role; any other user holds the feature roles the host's role
	 * table gives him.
	 */
	public static boolean isUserInRole(Credential credential, String role)
	{
		if (credential.isAdmin())
		{
			return true;
		}
		try
		{
			return PMPUserUtil.isUserWithFeatureRole(credential.getUserId(), role);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;
		}
	}

	private static String sha256Hex(String text) throws Exception
	{
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest)
		{
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	private static class User implements UserIdentity
	{
		private final Credential credential;
		private final Subject subject = new Subject();

		User(Credential credential)
		{
			this.credential = credential;
			subject.getPrincipals().add(credential);
			subject.setReadOnly();
		}

		public Subject getSubject()
		{
			return subject;
		}

		public Principal getUserPrincipal()
		{
			return credential;
		}

		public boolean isUserInRole(String role, Scope scope)
		{
			String roleToTest = (scope != null && scope.getRoleRefMap() != null) ? scope.getRoleRefMap().get(role) : null;
			return UserLoginService.isUserInRole(credential, roleToTest == null ? role : roleToTest);
		}
	}
}
