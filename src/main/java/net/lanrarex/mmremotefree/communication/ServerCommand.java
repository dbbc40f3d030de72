package net.lanrarex.mmremotefree.communication;

/**
 * Commands the server can ask of the client, read from "c" by position.
 */
public enum ServerCommand
{
	None,
	ClientInfo,
	GetLog
}
