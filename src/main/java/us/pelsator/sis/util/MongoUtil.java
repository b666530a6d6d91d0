/*
 * Returns MongoDB collections for a connection described by a property map, keeping one
 * MongoClient per URI string in a static cache that is never emptied. The public getCollection
 * reads the URI, DB and COLLECTION keys defined in SisPropUtil, gets or creates the client for
 * that URI, then looks up the database and the collection on it.
 */
package us.pelsator.sis.util;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.Hashtable;
import java.util.Map;

import org.bson.Document;

public class MongoUtil {

    private static Map<String, MongoClient> mongoClientCache = new Hashtable<>();
    /**
     * Lock held only while a client is created. Plain cache reads rely on the synchronized
     * Hashtable and do not take this lock.
     */
    private static Object clientCacheSyncObj = new Object();

    private MongoUtil() {
    }


    private static MongoClient getClient(final String mongoDbUri) {

        // Double-checked lookup: the second containsKey inside the lock stops two threads that
        // both missed from each creating a client for the same URI. Keys are compared as exact
        // strings, so two spellings of one server get two clients.
        if (!mongoClientCache.containsKey(mongoDbUri)) {
            synchronized (clientCacheSyncObj) {
                if (!mongoClientCache.containsKey(mongoDbUri)) {
                    MongoClientURI uri = new MongoClientURI(mongoDbUri);
                    MongoClient client = new MongoClient(uri);
                    mongoClientCache.put(mongoDbUri, client);
                    return client;
                }
            }
        }

        return mongoClientCache.get(mongoDbUri);
    }


    public static MongoCollection<Document> getCollection(final Map<String, String> dbConnProp,
            boolean createIfNotExist) {
        // The USER and PASSWORD entries of the map are not read here; only the URI string reaches
        // the client.
        return getCollection(dbConnProp.get(SisPropUtil.URI), dbConnProp.get(SisPropUtil.DB),
                dbConnProp.get(SisPropUtil.COLLECTION), createIfNotExist);
    }


    private static MongoCollection<Document> getCollection(final String mongoDbUri, final String dbName,
            final String collectionName, boolean createIfNotExist) {
        MongoClient client = getClient(mongoDbUri);
        return getCollection(client, dbName, collectionName, createIfNotExist);
    }

    private static MongoCollection<Document> getCollection(final MongoClient client, final String dbName,
            final String collectionName, boolean createIfNotExist) {
        if (client == null) {
            throw new NullPointerException("mongoclient cannot be null.");
        }

        MongoDatabase db = client.getDatabase(dbName);

        if (db == null) {
            throw new IllegalArgumentException("Cannot find db with name of " + dbName + " in " + client.getAddress());
        }

        MongoCollection<Document> col = db.getCollection(collectionName);


        if (col == null && createIfNotExist) {
            db.createCollection(collectionName);
            return db.getCollection(collectionName);
        }

        return col;
    }


}
