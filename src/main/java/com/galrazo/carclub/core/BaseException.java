package com.galrazo.carclub.core;

/**
 * A failure with a status code: a server error_code, an HTTP status, or a local code such as
 * -1000 (not logged in) or 404 (local file missing). The no-argument form carries UNKNOWN_CODE.
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Code of an exception built without one; distinct from 0, 1, 200, 201 and 405. */
	public static final int UNKNOWN_CODE = -1;

	private int statusCode = UNKNOWN_CODE;

	public BaseException() {
		super();
	}

	public BaseException(int statusCode) {
		super("status " + statusCode);
		this.statusCode = statusCode;
	}

	public BaseException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
