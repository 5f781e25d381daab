// Stands in for the host's CLI transport credentials (login name and password for a remote machine).
package com.adventnet.cli.transport;

public class Credentials {

	private String loginName;
	private String password;

	public Credentials() {
	}

	public Credentials(String loginName, String password) {
		this.loginName = loginName;
		this.password = password;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
