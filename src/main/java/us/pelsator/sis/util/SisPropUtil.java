/*
 * Builds the connection property maps for two MongoDB targets, a config store and a log store,
 * from YFSSystem properties. Both maps use the same key constants, which MongoUtil reads, and
 * differ only in the property-name prefix, sis.cfg or sis.log. The SISCONFIG entry comes from
 * sis.config in both maps.
 */
package us.pelsator.sis.util;

import com.yantra.yfs.core.YFSSystem;

import java.util.HashMap;
import java.util.Map;

public class SisPropUtil {

    public final static String URI = "URI";
    public final static String DB = "DB";
    public final static String COLLECTION = "COLLECTION";


    public final static String USER = "USER";
    public final static String PASSWORD = "PASSWORD";

    public final static String SISCONFIG = "SISCONFIG";


    private SisPropUtil() {
    }


    public static Map<String, String> getCfgDbProp() {


        // A new map is built on every call, with each value read fresh from the system properties.
        // A caller may therefore change the map it gets without affecting other callers, and a
        // changed property shows up on the next call.
        Map<String, String> cfgProperties = new HashMap<>(5);
        cfgProperties.put(URI, YFSSystem.getProperty("sis.cfg.uri"));
        cfgProperties.put(DB, YFSSystem.getProperty("sis.cfg.db"));
        cfgProperties.put(COLLECTION, YFSSystem.getProperty("sis.cfg.collection"));
        cfgProperties.put(USER, YFSSystem.getProperty("sis.cfg.user"));
        cfgProperties.put(PASSWORD, YFSSystem.getProperty("sis.cfg.password"));
        cfgProperties.put(SISCONFIG, YFSSystem.getProperty("sis.config"));

        return cfgProperties;
    }

    public static Map<String, String> getLogDbProp() {

        Map<String, String> logProperties = new HashMap<>(5);
        logProperties.put(URI, YFSSystem.getProperty("sis.log.uri"));
        logProperties.put(DB, YFSSystem.getProperty("sis.log.db"));
        logProperties.put(COLLECTION, YFSSystem.getProperty("sis.log.collection"));
        logProperties.put(USER, YFSSystem.getProperty("sis.log.user"));
        logProperties.put(PASSWORD, YFSSystem.getProperty("sis.log.password"));
        logProperties.put(SISCONFIG, YFSSystem.getProperty("sis.config"));

        return logProperties;
    }

}
