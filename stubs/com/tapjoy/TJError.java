// Stand-in for the Tapjoy SDK's error report.
package com.tapjoy;

public class TJError {

	public int code;
	public String message;

	TJError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
