// Stands in for the host application's AMPPMPAuditConstants: the operation types the host audits
// for the module's connections.
package com.adventnet.passtrix;

public class AMPPMPAuditConstants {

	public static final String CONNECTION_REQUESTED = AuditConstants.getI18NMsg("java.AuditConstants.amp_Connection_Requested");
	public static final String CONNECTION_CHECKED_OUT = AuditConstants.getI18NMsg("java.AuditConstants.amp_Connection_Checked_Out");
	public static final String CONNECTION_CHECKED_IN = AuditConstants.getI18NMsg("java.AuditConstants.amp_Connection_Checked_In");
}
