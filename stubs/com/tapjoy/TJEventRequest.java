// Stand-in for the Tapjoy SDK's action request handed to TJEventCallback.didRequestAction.
package com.tapjoy;

public class TJEventRequest {

	public int type;
	public String identifier;
	public int quantity;
}
