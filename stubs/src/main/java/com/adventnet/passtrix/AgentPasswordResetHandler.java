// Stands in for the host application's AgentPasswordResetHandler (password resets run by agents
// on remote machines). No agent runs here, so no operation is ever counted.
package com.adventnet.passtrix;

public class AgentPasswordResetHandler {

	public static int getNoOfAgentOperation(Long userId, String operation, String status) {
		return 0;
	}
}
