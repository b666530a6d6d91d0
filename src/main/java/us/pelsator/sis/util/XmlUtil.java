package us.pelsator.sis.util;

/**
 * The engine's name for com.quavavex.util.XmlUtil; its static methods are reached through this
 * name too.
 */
public class XmlUtil extends com.quavavex.util.XmlUtil {

	private XmlUtil() {
	}
}
