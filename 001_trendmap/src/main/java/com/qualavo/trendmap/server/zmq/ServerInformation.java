/*
 * Two getters returning server address strings, one for the current address.
 */
package com.qualavo.trendmap.server.zmq;

public interface ServerInformation {
	String getServerAddress();
	String getCurrServerAddress();
}
