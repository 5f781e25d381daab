// Stands in for the host application's ResourceDetails: the editable details of a resource
// (Ptrx_Resource row).
package com.adventnet.passtrix.utils;

public class ResourceDetails {

	private Long resourceId;
	private String dnsName;
	private String domainName;
	private String resourceType;
	private Long sshPort;
	private Long port;
	private Long vncPort;

	public Long getResourceId() {
		return resourceId;
	}

	public void setResourceId(Long resourceId) {
		this.resourceId = resourceId;
	}

	public String getDnsName() {
		return dnsName;
	}

	public void setDnsName(String dnsName) {
		this.dnsName = dnsName;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public Long getSshPort() {
		return sshPort;
	}

	public void setSshPort(Long sshPort) {
		this.sshPort = sshPort;
	}

	/** The RDP port. */
	public Long getPort() {
		return port;
	}

	public void setPort(Long port) {
		this.port = port;
	}

	public Long getVNCPort() {
		return vncPort;
	}

	public void setVNCPort(Long vncPort) {
		this.vncPort = vncPort;
	}
}
