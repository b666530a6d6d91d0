/*
 * Stand-in for a MongoDB server (not the real product): mongo-java-server's in-memory server.
 */
package standin;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.bson.Document;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Usage: MongoStandIn port [instructions.json db collection]. Serves an in-memory MongoDB on
 * 127.0.0.1:port until stopped; with a JSON file shaped like formatted_sis_instructions.json it
 * first stores each instruction under SisInstructions as a document of db.collection.
 */
public class MongoStandIn {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		if (args.length >= 4) {
			Document file = Document.parse(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
			Document instructions = file.get("SisInstructions", Document.class);
			MongoClient client = new MongoClient("127.0.0.1", port);
			MongoCollection<Document> collection = client.getDatabase(args[2]).getCollection(args[3]);
			for (String name : instructions.keySet()) {
				collection.insertOne(instructions.get(name, Document.class));
			}
			client.close();
			System.out.println("Loaded " + instructions.size() + " instructions into " + args[2] + "." + args[3]);
		}
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
