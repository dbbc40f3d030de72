package net.lanrarex.mmremotefree.communication;

/**
 * Transport kinds a server can use. TcpServer reports TCP.
 */
public enum ServerType
{
	TCP,
	UDP,
	Bluetooth
}
