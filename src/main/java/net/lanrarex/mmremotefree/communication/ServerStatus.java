package net.lanrarex.mmremotefree.communication;

/**
 * Server availability states. hasNoPermissions returns false for every value.
 */
public enum ServerStatus
{
	Checking,
	Ready,
	Unavailable;

	public boolean hasNoPermissions() {
		return false;
	}
}
