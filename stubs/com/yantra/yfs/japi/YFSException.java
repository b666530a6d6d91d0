/*
 * Stand-in for Sterling's Java API (not the real product): only the members this project calls.
 */
package com.yantra.yfs.japi;

public class YFSException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public YFSException(String message) {
		super(message);
	}
}
