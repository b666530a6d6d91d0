/*
 * Keeps parsed instruction files in two Ehcache caches configured by sisEhcache.xml. SIS_CACHE
 * maps an instruction name to the BSON Document parsed from the file's JSON text, and
 * SIS_LOCATION_CACHE maps the same name to that file's path. loadCache walks the instruction
 * directory tree and fills both caches, keyed by file name without its extension. The directory
 * comes from the SIS_INSTRUCTION_LOCATION system property or a fixed default. reloadInstruction
 * rereads one file, found through the location cache or a directory search, replaces its cached
 * Document and calls Xslt2Util.flushCache, while the name ALL reloads everything instead.
 */
package us.pelsator.sis.util;

import com.yantra.yfc.log.YFCLogCategory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.bson.Document;

public class CacheHelper {

    private CacheManager cacheManager;
    /**
     * The loading methods read and write the caches through this shared instance, not through
     * this, so they always fill the caches of the instance that getInstance returns.
     */
    private static CacheHelper singleton;
    final static YFCLogCategory logger = YFCLogCategory
            .instance(CacheHelper.class.getName());
    public final static String SIS_CACHE = "SIS_CACHE";
    public final static String SIS_LOCATION_CACHE = "SIS_LOCATION_CACHE";
    public final static String DEFAULT_INSTRUCTION_LOCATION = "/opt/IBM/sterling10/sisinstructions";
    public final static String SIS_INSTRUCTION_LOCATION = "SIS_INSTRUCTION_LOCATION";

    /**
     * sisEhcache.xml must define caches named SIS_CACHE and SIS_LOCATION_CACHE, because the
     * getters below look them up by those names.
     */
    public CacheHelper() {
        URL url = this.getClass().getResource("/sisEhcache.xml");
        this.cacheManager = new CacheManager(url);
        if (logger.isDebugEnabled()) {
            String cacheNames[] = this.cacheManager.getCacheNames();

            if (cacheNames != null) {
                for (int i = 0; i < cacheNames.length; i++) {
                    logger.debug("We have this cache:" + cacheNames[i]);
                }

            }
        }

    }

    /**
     * Creates the instance on the first call and returns the same one afterwards. Nothing is
     * loaded here, so loadCache must run before lookups can find instructions.
     */
    public static CacheHelper getInstance() {
        if (CacheHelper.singleton == null) {
            CacheHelper.singleton = new CacheHelper();
        }

        return CacheHelper.singleton;
    }

    public Cache getSisCache() {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting instruction cache from memory");
        }
        return this.cacheManager.getCache(CacheHelper.SIS_CACHE);
    }

    public Cache getSisLocationCache() {

        if (logger.isDebugEnabled()) {
            logger.debug("Getting location cache from memory");
        }
        return this.cacheManager.getCache(CacheHelper.SIS_LOCATION_CACHE);
    }

    public void loadCache() {
        if (logger.isDebugEnabled()) {
            logger.debug("Starting loadCache method");
        }

        // The property is read on every load, so a changed value takes effect at the next refresh.
        String fileDirectory = System.getProperty(
                CacheHelper.SIS_INSTRUCTION_LOCATION, CacheHelper.DEFAULT_INSTRUCTION_LOCATION);
        loadInstructionsFromDirectory(fileDirectory);

        if (logger.isDebugEnabled()) {
        	for(Object k : CacheHelper.getInstance().getSisCache().getKeys()) {
        		logger.debug("sis cache has the following keys:" + k.toString());
        	}
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Ending loadCache method");
        }
    }

    private void loadInstructionsFromDirectory(String fileDirectory) {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering loadInstructionsFromDirectory method");
            logger.debug("Loading instructions from :" + fileDirectory);
        }
        File directoryFiles = new File(fileDirectory);
        // listFiles returns null when the path is missing or is not a directory, and the caches
        // are then left unchanged.
        File files[] = directoryFiles.listFiles();

        if (files != null) {

            for (File file : files) {
                if (file.isFile()) {

                    FileInputStream sis = null;
                    ByteArrayOutputStream byos = null;

                    try {

                        if (logger.isDebugEnabled()) {
                            logger.debug("we are trying to load the following file:"
                                    + file.getAbsolutePath());
                        }

                        sis = new FileInputStream(file);
                        byos = new ByteArrayOutputStream();

                        // The whole file is collected as raw bytes and decoded as UTF-8 only once,
                        // so multibyte characters are never split.
                        int charCaptured = sis.read();
                        // read the whole file into the byte buffer
                        while (charCaptured != -1) {
                            byos.write((byte) charCaptured);
                            charCaptured = sis.read();
                        }

                        // Document.parse expects JSON text, and it reports bad input with an
                        // unchecked exception, which the IOException handler below does not catch.
                        Document d = Document.parse(byos.toString("UTF-8"));

                        // The key is the name up to its last dot, so orders.v2.json gives
                        // orders.v2 and a file named README keeps README.
                        if (d != null) {
                            // strip off the file extension
                            String cacheKey = file.getName().lastIndexOf(".") < 0 ? file.getName()
                                    : file.getName().substring(0, file.getName().lastIndexOf("."));
                                                   
                            if (logger.isDebugEnabled()) {
                                logger.debug("adding the following file:"
                                        + file.getAbsolutePath());
                            }
                            // The first file loaded for a key is kept, and later files with the
                            // same base name are skipped, wherever they sit in the tree. listFiles
                            // returns files in no fixed order, so which duplicate is kept is not
                            // fixed. Both caches get an entry only together, so they stay paired.
                            if (CacheHelper.getInstance().getSisCache().get(cacheKey) == null) {                       
                                CacheHelper.getInstance().getSisCache().put(new Element(cacheKey, d));

                                CacheHelper
                                        .getInstance()
                                        .getSisLocationCache()
                                        .put(new Element(cacheKey, file.getAbsolutePath()));
                            }
                        }

                        if (logger.isDebugEnabled()) {
                            logger.debug("finished loading " + file.getName());
                        }

                    } catch (IOException e) {
                        logger.error("Problem trying to read the following file:"
                                + file.getName());
                    } finally {
                        try {
                            if (sis != null) {
                                sis.close();
                            }
                        } catch (IOException ie) {
                            logger.error("Problem closing buffered input stream");
                        }

                        try {
                            if (byos != null) {
                                byos.close();
                            }
                        } catch (IOException ie) {
                            logger.error("Problem buffered output stream");
                        }
                    }
                } else if (file.isDirectory()) {
                    // Subdirectories are loaded recursively, and keys from every depth share one
                    // flat namespace.
                    loadInstructionsFromDirectory(file.getAbsolutePath());
                }

            }
        }

        if (logger.isDebugEnabled()) {
        	
            logger.debug("loaded this many instructions:"
                    + CacheHelper.getInstance().getSisCache().getSize());
            logger.debug("Exiting loadInstructionsFromDirectory method");
        }

    }

    /**
     * Searches depth-first for instructionName plus .json, ignoring case, and returns the first
     * absolute path found. It returns an empty string when no file matches. Unlike the loader, it
     * matches only the .json extension.
     */
    private String findFileLocation(String instructionName, String fileDirectory) {
        if (logger.isDebugEnabled()) {
            logger.debug("Entering findFileLocation method");
        }

        String location = "";
        File directoryFiles = new File(fileDirectory);
        File files[] = directoryFiles.listFiles();

        if (files != null) {

            for (File file : files) {

                if (file.isFile()) {

                    if (file.getName().equalsIgnoreCase(instructionName + ".json")) {
                        location = file.getAbsolutePath();
                        break;
                    }
                } else {
                    // Anything that is not a plain file is searched as a directory. Where
                    // listFiles returns null for it, the result is an empty string.
                    location = findFileLocation(instructionName,
                            file.getAbsolutePath());

                    if (!"".equalsIgnoreCase(location)) {
                        break;
                    }
                }

            }

        }

        if (logger.isDebugEnabled()) {
            logger.debug("Exiting findFileLocation method with file location:"
                    + location);
        }
        return location;
    }

    public Document reloadInstruction(String instructionName) {

        if (logger.isDebugEnabled()) {
            logger.debug("Starting reloadInstruction method");
            logger.debug("Reloading the following instruction:" + instructionName);
        }

        Document doc = null;
        Element elem = null;
        FileInputStream sis = null;
        ByteArrayOutputStream byos = null;

        // ALL is a reserved name: it empties and reloads both caches through refreshCache and
        // returns null instead of a Document.
        if ("ALL".equalsIgnoreCase(instructionName)) {
            refreshCache();
            Xslt2Util.flushCache();
            if (logger.isDebugEnabled()) {
                logger.debug("Ending reloadInstruction method");
            }
            return doc;
        } else if (getSisLocationCache().get(instructionName) != null) {
            elem = getSisLocationCache().get(instructionName);
        } else {
            String fileLocation = findFileLocation(
                    instructionName,
                    (System.getProperty(CacheHelper.SIS_INSTRUCTION_LOCATION) != null) ? System.getProperty(CacheHelper.SIS_INSTRUCTION_LOCATION)
                            : CacheHelper.DEFAULT_INSTRUCTION_LOCATION);

            // The found path is stored even when it is empty, so later reloads of this name reuse
            // the stored value instead of searching again.
            elem = new Element(instructionName, fileLocation);

            getSisLocationCache().put(elem);

        }

        String fileLocation = elem.getValue().toString();

        if (logger.isDebugEnabled()) {
            logger.debug("the file location is:" + fileLocation);
        }

        try {

            if (logger.isDebugEnabled()) {
                logger.debug("we are trying to load the following file:"
                        + fileLocation);
            }

            // An empty or missing path throws FileNotFoundException, which is an IOException. It
            // is logged, doc stays null, and SIS_CACHE is left unchanged.
            sis = new FileInputStream(elem.getValue().toString());
            byos = new ByteArrayOutputStream();

            int charCaptured = sis.read();
            // read the whole file into the byte buffer
            while (charCaptured != -1) {
                byos.write((byte) charCaptured);
                charCaptured = sis.read();
            }

            doc = Document.parse(byos.toString("UTF-8"));

            if (doc != null) {

                // Removing and then putting replaces only this name's entry, and other
                // instructions keep their cached Documents.
                CacheHelper.getInstance().getSisCache().remove(instructionName);
                CacheHelper.getInstance().getSisCache().put(new Element(instructionName, doc));

            }

            // Runs after every successful read, in the same way as in the ALL case.
            Xslt2Util.flushCache();
            if (logger.isDebugEnabled()) {
                logger.debug("finished loading " + instructionName);
            }

        } catch (IOException e) {
            logger.error("Problem trying to read the following file:" + fileLocation);
        } finally {
            try {
                if (sis != null) {
                    sis.close();
                }
            } catch (IOException ie) {
                logger.error("Problem closing buffered input stream");
            }

            try {
                if (byos != null) {
                    byos.close();
                }
            } catch (IOException ie) {
                logger.error("Problem buffered output stream");
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Ending reloadInstruction method");
        }
        return doc;
    }

    /**
     * Both caches are emptied before loadCache runs, so lookups can miss during the reload, and
     * instructions deleted from disk drop out of the cache.
     */
    public void refreshCache() {

        if (logger.isDebugEnabled()) {
            logger.debug("Starting refreshCache method");
        }
        if (logger.isDebugEnabled()) {
        	logger.debug("removing this number of cache entries:" + getSisCache().getSize());
        }
        getSisCache().removeAll();
        getSisLocationCache().removeAll();
        

        loadCache();

        if (logger.isDebugEnabled()) {
            logger.debug("Ending refreshCache method");
        }
    }
}
