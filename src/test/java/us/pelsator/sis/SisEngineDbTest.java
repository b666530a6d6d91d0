/*
 * Runs instructions inserted into the cfg collection (sisFileLocation DB) against a fresh
 * in-memory MongoDB. Logging is switched by common code: sislogenabled names COMMON_CODE and
 * SIS_LOG_ENABLED is N, so a successful run leaves no log entry, yet a failing step is still
 * written to the log collection with its exception before the exception reaches the caller.
 * Routing to a method name that does not exist, or to the method doing the routing, is refused
 * with an IllegalArgumentException.
 */
package us.pelsator.sis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static us.pelsator.sis.SisTestSupport.addInstruction;
import static us.pelsator.sis.SisTestSupport.collection;
import static us.pelsator.sis.SisTestSupport.order;
import static us.pelsator.sis.SisTestSupport.run;
import static us.pelsator.sis.SisTestSupport.xpath;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Instructions from the config database, with their routing errors, and logging switched off by
 * common code.
 */
public class SisEngineDbTest {

	@BeforeClass
	public static void setUp() {
		SisTestSupport.startMongo();
		System.setProperty("sisFileLocation", "DB");
		System.setProperty("sislogenabled", "COMMON_CODE");
		System.setProperty("SIS_LOG_ENABLED", "N");
		System.setProperty("sisFileLogEnabled", "N");
		// The XQuery copies OrderNo from the input Order, giving Found OrderNo='OM1000002' for the
		// bundled order.
		addInstruction("{name: 'dbLookup', methods: [{name: 'only', process: {type: 'xquery',"
				+ " instruction: \"<Found OrderNo='{/Order/@OrderNo}'/>\"}}]}");
		// The route's XQuery is a quoted string literal, so it evaluates to the text missing, a
		// name no method of this instruction has.
		addInstruction("{name: 'routeToMissing', methods: [{name: 'first', process: {type: 'none'},"
				+ " route: {type: 'xquery', instruction: \"'missing'\"}}, {name: 'second', process: {type: 'none'}}]}");
		// The route names its own method, first, which the engine reports as a loop.
		addInstruction("{name: 'routeToItself', methods: [{name: 'first', process: {type: 'none'},"
				+ " route: {type: 'xquery', instruction: \"'first'\"}}, {name: 'second', process: {type: 'none'}}]}");
		// sql is not a process type the engine knows, so the step fails at its process stage.
		addInstruction("{name: 'unknownProcess', methods: [{name: 'only', process: {type: 'sql', instruction: 'select 1'}}]}");
	}

	@Test
	public void runsTheInstructionFoundByNameWithoutLogging() throws Exception {
		org.w3c.dom.Document out = run("dbLookup", order());

		assertEquals("OM1000002", xpath(out, "/Found/@OrderNo"));
		assertEquals(0, collection("log").countDocuments(new Document("instructionName", "dbLookup")));
	}

	@Test
	public void refusesARouteToAnUnknownMethodOrToItself() throws Exception {
		try {
			run("routeToMissing", order());
			fail("route to an unknown method");
		} catch (IllegalArgumentException e) {
			// The message quotes the unknown method name.
			assertTrue(e.getMessage().contains("\"missing\". Routing failed"));
		}
		try {
			run("routeToItself", order());
			fail("route to itself");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Route loop detected"));
		}
	}

	@Test
	public void logsAFailingStepWithItsExceptionAndRethrowsIt() throws Exception {
		try {
			run("unknownProcess", order());
			fail("unknown process type");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Unknow process type of sql"));
		}
		// The failed step's entry names the stage ("process") and carries the exception text.
		Document entry = collection("log").find(new Document("instructionName", "unknownProcess")).first();
		assertEquals("process", entry.getString("process"));
		assertTrue(entry.getString("exception").contains("Unknow process type of sql"));
	}
}
