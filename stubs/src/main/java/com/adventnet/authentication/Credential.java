// Stands in for the host authentication layer's credential of the signed-in user.
package com.adventnet.authentication;

import java.security.Principal;

public class Credential implements Principal
{
	private final Long userId;
	private final Long accountId;
	private final String loginName;
	private final String hostName;
	private final boolean admin;

	public Credential(Long userId, Long accountId, String loginName, String hostName, boolean admin)
	{
		this.userId = userId;
		this.accountId = accountId;
		this.loginName = loginName;
		this.hostName = hostName;
		this.admin = admin;
	}

	public Long getUserId()
	{
		return userId;
	}

	public Long getAccountId()
	{
		return accountId;
	}

	public String getLoginName()
	{
		return loginName;
	}

	/**
	 * The address of the client the user signed in from.
	 */
	public String getHostName()
	{
		return hostName;
	}

	public boolean isAdmin()
	{
		return admin;
	}

	public String getName()
	{
		return loginName;
	}
}
