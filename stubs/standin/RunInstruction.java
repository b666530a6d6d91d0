/*
 * Stand-in for the Sterling host (not the real product): does only its part in running the
 * SisEngine custom API.
 */
package standin;

import com.quavavex.util.XmlUtil;
import com.yantra.interop.japi.YIFApi;
import com.yantra.interop.japi.YIFClientFactory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.w3c.dom.Document;

import us.pelsator.sis.SisEngine;

/**
 * Usage: RunInstruction instructionName inputFile.xml [argument=value ...]. Sterling properties
 * are JVM system properties (-Dname=value).
 */
public class RunInstruction {

	public static void main(String[] args) throws Exception {
		YIFApi api = YIFClientFactory.getInstance().getLocalApi();
		YFSEnvironment env = api.createEnvironment(XmlUtil.getDocument("<YFSEnvironment userId='admin' progId='RunInstruction'/>"));
		Properties arguments = new Properties();
		arguments.setProperty("InstructionName", args[0]);
		for (int i = 2; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			arguments.setProperty(pair[0], pair[1]);
		}
		SisEngine engine = new SisEngine();
		engine.setProperties(arguments);
		Document input;
		try (InputStream in = new FileInputStream(args[1])) {
			input = XmlUtil.getDocument(in);
		}
		Document output = engine.executeInstruction(env, input);
		System.out.println(output == null ? "(no output)" : XmlUtil.prettyPrint(XmlUtil.getXmlString(output)));
	}
}
