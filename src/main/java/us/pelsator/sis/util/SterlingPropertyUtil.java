/*
 * Looks up configuration values in a Sterling environment through two APIs: getProperty, by
 * property name, and getCommonCodeList, by code type under the DEFAULT organization. Each method
 * builds a small input document, calls SisSterlingApiCaller.invoke and reads one attribute from
 * the result. It falls back to the caller's default when that value is blank or missing, or when
 * any exception occurs. Exceptions are logged, not rethrown, so callers always get a value, which
 * may be the default.
 */
package us.pelsator.sis.util;

import com.yantra.yfs.japi.YFSEnvironment;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import us.pelsator.sis.engine.SisSterlingApiCaller;

public class SterlingPropertyUtil {

    private static final String COMMON_CODE_EL = "CommonCode";
    private static final String GET_COMMON_CODE_LIST_API = "getCommonCodeList";
    private static final String DEFAULT_ORG = "DEFAULT";
    private static final String CALLING_ORGANIZATION_CODE = "CallingOrganizationCode";
    private static final String CODE_TYPE = "CodeType";
    private static final String COMMON_CODE = "<CommonCode/>";

    private static Logger logger = Logger.getLogger(SterlingPropertyUtil.class);

    private static final String PROPERTY_VALUE = "PropertyValue";
    private static final String PROPERTY_NAME = "PropertyName";
    private static final String GET_PROPERTY_XML_INPUT = "<GetProperty />";
    private static final String GET_PROPERTY_API = "getProperty";

    public static String getSterlingProperty(YFSEnvironment env, String propName, String defValue) {


        try {


            // A new input document is parsed on each call, so separate calls never edit the same
            // element.
            Document docInApi = XmlUtil.getDocument(GET_PROPERTY_XML_INPUT);

            Element eleInApi = docInApi.getDocumentElement();
            eleInApi.setAttribute(PROPERTY_NAME, propName);

            Document docOutApi = SisSterlingApiCaller.invoke(env, GET_PROPERTY_API, false, docInApi, null);

            Element eleOutApi = docOutApi.getDocumentElement();
            String propVal = eleOutApi.getAttribute(PROPERTY_VALUE);

            // Blank covers null, empty and whitespace-only values, so a property set to spaces
            // yields defValue.
            return StringUtils.isBlank(propVal) ? defValue : propVal;

        } catch (Exception e) {
            logger.error("Error:", e);
        }

        return defValue;

    }


    public static String getSterlingCommonCodeValue(YFSEnvironment env, String codeType, String defValue) {

        try {

            Document docInApi = XmlUtil.getDocument(COMMON_CODE);

            Element eleInApi = docInApi.getDocumentElement();
            eleInApi.setAttribute(CODE_TYPE, codeType);
            eleInApi.setAttribute(CALLING_ORGANIZATION_CODE, DEFAULT_ORG);

            Document docOutApi = SisSterlingApiCaller.invoke(env, GET_COMMON_CODE_LIST_API, false, docInApi, null);

            Element eleOutApi = docOutApi.getDocumentElement();

            // Only one CommonCode child is read. Other entries returned for the same code type are
            // ignored, and when there is no entry at all the default is returned.
            Element commonCodeEl = (Element) XmlUtil.getChildNodeByName(eleOutApi, COMMON_CODE_EL, false);

            if (null == commonCodeEl) {

                return defValue;
            }

            // DOM getAttribute returns an empty string for an absent attribute, and isNotBlank
            // turns that into defValue.
            String val = commonCodeEl.getAttribute("CodeValue");

            return StringUtils.isNotBlank(val) ? val : defValue;

        } catch (Exception e) {
            logger.error("Error:", e);
        }

        return defValue;

    }
}
