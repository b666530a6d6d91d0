/*
 * Stand-in for Sterling's Java API (not the real product): only the members this project calls.
 */
package com.yantra.yfs.core;

/**
 * Sterling properties, read here from the JVM's system properties (-Dname=value).
 */
public final class YFSSystem {

	private YFSSystem() {
	}

	public static String getProperty(String name) {
		return System.getProperty(name);
	}
}
