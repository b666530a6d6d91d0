/*
 * Stand-in for Sterling's Java API (not the real product): only the members this project calls.
 */
package com.yantra.interop.japi;

import com.sterlingcommerce.baseutil.SCXmlUtil;
import com.yantra.yfs.core.YFSSystem;
import com.yantra.yfs.japi.YFSEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The in-process API: getProperty answers from YFSSystem, getCommonCodeList answers the code
 * value held by the system property named by CodeType, login succeeds, and every other API and
 * every service answers a copy of its input.
 */
class LocalApi implements YIFApi {

	public YFSEnvironment createEnvironment(Document environmentDoc) {
		final Map<String, Document> templates = new HashMap<>();
		return (apiName, template) -> templates.put(apiName, template);
	}

	public Document login(YFSEnvironment env, Document loginDoc) {
		return SCXmlUtil.createDocument("Login");
	}

	public Document invoke(YFSEnvironment env, String apiName, Document input) {
		Element in = input.getDocumentElement();
		if ("getProperty".equals(apiName)) {
			Document out = SCXmlUtil.createDocument("GetProperty");
			String name = in.getAttribute("PropertyName");
			String value = YFSSystem.getProperty(name);
			out.getDocumentElement().setAttribute("PropertyName", name);
			out.getDocumentElement().setAttribute("PropertyValue", value == null ? "" : value);
			return out;
		}
		if ("getCommonCodeList".equals(apiName)) {
			Document out = SCXmlUtil.createDocument("CommonCodeList");
			String value = YFSSystem.getProperty(in.getAttribute("CodeType"));
			if (value != null) {
				Element code = out.createElement("CommonCode");
				code.setAttribute("CodeType", in.getAttribute("CodeType"));
				code.setAttribute("CodeValue", value);
				out.getDocumentElement().appendChild(code);
			}
			return out;
		}
		return copy(input);
	}

	public Document executeFlow(YFSEnvironment env, String serviceName, Document input) {
		return copy(input);
	}

	private static Document copy(Document input) {
		return input == null ? null : (Document) input.cloneNode(true);
	}
}
