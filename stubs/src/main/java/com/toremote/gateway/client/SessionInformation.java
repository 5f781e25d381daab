// Stands in for the RDP/SSH gateway's information about a running session.
package com.toremote.gateway.client;

public class SessionInformation {

	private final Long accountId;
	private final Long resourceId;
	private final String userName;
	private final String clientAddress;

	public SessionInformation(Long accountId, Long resourceId, String userName, String clientAddress) {
		this.accountId = accountId;
		this.resourceId = resourceId;
		this.userName = userName;
		this.clientAddress = clientAddress;
	}

	public Long getAccountId() {
		return accountId;
	}

	public Long getResourceId() {
		return resourceId;
	}

	/**
	 * The login name of the user who opened the session.
	 */
	public String getUserName() {
		return userName;
	}

	public String getClientAddress() {
		return clientAddress;
	}
}
