package net.lanrarex.mmremotefree.communication;

/**
 * Reply states, read from the "s" code by position, so their order matters.
 */
public enum NetworkStatus
{
	Success,
	ServerError,
	InvalidCommand,
	NoMediaMonkey,
	NetworkError,
	ParseError,
	DEPRECATED_InvalidPassword,
	InvalidElevation,
	TooOldServer
}
