/*
 * Stand-in for Sterling's Java API (not the real product): only the members this project calls.
 */
package com.yantra.interop.japi;

import java.util.Map;

/**
 * Hands out the one in-process API, for the local and for the HTTP/HTTPS protocols alike.
 */
public class YIFClientFactory {

	private static final YIFClientFactory INSTANCE = new YIFClientFactory();
	private final YIFApi api = new LocalApi();

	public static YIFClientFactory getInstance() {
		return INSTANCE;
	}

	public YIFApi getLocalApi() throws YIFClientCreationException {
		return api;
	}

	public YIFApi getApi(String protocol, Map<?, ?> properties) throws YIFClientCreationException {
		return api;
	}
}
