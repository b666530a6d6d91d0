/*
 * Stand-in for Sterling's Java API (not the real product): only the members this project calls.
 */
package com.yantra.interop.japi;

import java.util.Properties;

/**
 * A custom API: the host hands it the service arguments before it calls the API's method.
 */
public interface YIFCustomApi {

	void setProperties(Properties properties) throws Exception;
}
