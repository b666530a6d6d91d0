/*
 * Shared helpers for the engine tests. startMongo starts an in-memory MongoDB on a free port,
 * points the cfg and log system properties at it and keeps a client in a static field, so it must
 * be called before collection, addInstruction or any run that logs; each call starts a new, empty
 * server and replaces that client. run builds a Sterling environment and the service properties
 * (InstructionName plus name=value arguments) and calls executeInstruction on a new SisEngine.
 */
package us.pelsator.sis;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.quavavex.util.XmlUtil;
import com.yantra.interop.japi.YIFClientFactory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import javax.xml.xpath.XPathFactory;

import org.bson.Document;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Runs instructions as the Sterling host joins the engine, against an in-memory MongoDB that
 * holds the config collection "cfg" and the log collection "log".
 */
public final class SisTestSupport {

	private static MongoClient client;

	private SisTestSupport() {
	}

	public static void startMongo() {
		InetSocketAddress address = new MongoServer(new MemoryBackend()).bind();
		client = new MongoClient("127.0.0.1", address.getPort());
		// Both kinds get the same URI and database "sis", and the collection is named after the
		// kind, so sis.log.collection is "log".
		for (String kind : new String[] { "cfg", "log" }) {
			System.setProperty("sis." + kind + ".uri", "mongodb://127.0.0.1:" + address.getPort());
			System.setProperty("sis." + kind + ".db", "sis");
			System.setProperty("sis." + kind + ".collection", kind);
		}
	}

	public static MongoCollection<Document> collection(String name) {
		return client.getDatabase("sis").getCollection(name);
	}

	public static void addInstruction(String json) {
		collection("cfg").insertOne(Document.parse(json));
	}

	/**
	 * Runs the instruction with the service arguments given as name=value.
	 */
	public static org.w3c.dom.Document run(String instruction, org.w3c.dom.Document input, String... arguments)
			throws Exception {
		YFSEnvironment env = YIFClientFactory.getInstance().getLocalApi()
				.createEnvironment(XmlUtil.getDocument("<YFSEnvironment userId='admin' progId='test'/>"));
		Properties properties = new Properties();
		properties.setProperty("InstructionName", instruction);
		for (String argument : arguments) {
			String[] pair = argument.split("=", 2);
			properties.setProperty(pair[0], pair[1]);
		}
		SisEngine engine = new SisEngine();
		engine.setProperties(properties);
		return engine.executeInstruction(env, input);
	}

	public static org.w3c.dom.Document order() throws Exception {
		// The path is relative to the working directory, so tests must run from the project root.
		try (InputStream in = new FileInputStream("test_file/order_detail_om1000002.xml")) {
			return XmlUtil.getDocument(in);
		}
	}

	public static String xpath(org.w3c.dom.Node node, String expression) throws Exception {
		// evaluate answers a string: count() gives "3", and a path that matches nothing gives an
		// empty string.
		return XPathFactory.newInstance().newXPath().evaluate(expression, node);
	}
}
