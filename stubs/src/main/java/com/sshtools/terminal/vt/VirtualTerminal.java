// Stands in for the SSH terminal library's virtual terminal (no remote SSH machine is reached).
package com.sshtools.terminal.vt;

public class VirtualTerminal {

	private final Emulation emulation = new Emulation();

	public Emulation getEmulation() {
		return emulation;
	}

	public void disconnect(boolean sendDisconnect, Object reason) {
	}

	/**
	 * The terminal's screen; text written to it goes nowhere.
	 */
	public static class Emulation {

		public void writeString(String text) {
		}
	}
}
