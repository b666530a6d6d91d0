/*
 * Builds a logging context from the root attributes of a DOM input document, then pushes it into
 * or removes it from the log4j MDC. removeLoggingContext should get the same map that was given to
 * addLoggingContext so every key that was put is removed.
 */
package com.quavavex.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.MDC;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class LoggingUtil {
	
	private LoggingUtil() {
	}
	
	public static Map<String, String> getInputContext(Document inputDocument) {
		
		Map<String, String> contextDataMap = new HashMap<>();
		
		Element root = inputDocument.getDocumentElement();
		
		NamedNodeMap attributes = root.getAttributes();
		int numAttrs = attributes.getLength();
		
		for (int i = 0; i < numAttrs; i++) {
			Attr attr = (Attr) attributes.item(i);
			String attrName = attr.getNodeName();
			
			// Suffix checks are case-sensitive: OrderNo="1" is kept, while OrderId and Status are
			// not.
			boolean match = attrName.endsWith("Key") || attrName.endsWith("No") || attrName.endsWith("ID")
			        || attrName.endsWith("Code");
			
			if (match) {
				contextDataMap.put(attr.getNodeName(), attr.getNodeValue());
			}
		}
		
		return contextDataMap;
	}
	
	public static void addLoggingContext(Map<String, String> contextMap) {
		contextMap.forEach((key, value) -> MDC.put(key, value));
	}
	
	public static void removeLoggingContext(Map<String, String> contextMap) {
		contextMap.forEach((key, value) -> MDC.remove(key));
	}
}
