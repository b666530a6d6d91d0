/*
 * Stand-in for Sterling's Java API (not the real product): only the members this project calls.
 */
package com.yantra.yfs.japi;

import org.w3c.dom.Document;

public interface YFSEnvironment {

	void setApiTemplate(String apiName, Document template);
}
