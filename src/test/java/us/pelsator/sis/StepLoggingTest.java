/*
 * Switches on both the log collection and the log file, captures the SisProcessExecutor logger's
 * events in memory, runs testXqueryAndXslt once and checks that each of its five steps appears in
 * the log collection, in order, and once in the captured log output. The in-memory database is new
 * for this class, so the log collection holds only this run's entries.
 */
package us.pelsator.sis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static us.pelsator.sis.SisTestSupport.collection;
import static us.pelsator.sis.SisTestSupport.order;
import static us.pelsator.sis.SisTestSupport.run;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * Each step written to the log collection and to the log file.
 */
public class StepLoggingTest {

	/**
	 * Logback appenders drop events until started, which setUp does before attaching it.
	 */
	private static final ListAppender<ILoggingEvent> logFile = new ListAppender<>();

	@BeforeClass
	public static void setUp() {
		SisTestSupport.startMongo();
		System.setProperty("sisFileLocation", "FILE");
		System.setProperty("sislogenabled", "Y");
		System.setProperty("sisFileLogEnabled", "Y");
		logFile.start();
		((Logger) LoggerFactory.getLogger(SisProcessExecutor.class.getName())).addAppender(logFile);
	}

	@Test
	public void writesEveryStepToTheLogCollectionAndTheLogFile() throws Exception {
		run("testXqueryAndXslt", order(), "paramWeight=10");

		List<String> steps = new ArrayList<>();
		// find() with no filter reads every entry in insertion order, giving the step list
		// compared below.
		for (Document entry : collection("log").find()) {
			steps.add(entry.getString("methodName") + "/" + entry.getString("process") + "/" + entry.getString("processType"));
		}
		assertEquals("[selectLines/preprocess/xquery, selectLines/process/xslt, selectLines/route/xquery,"
				+ " listItems/process/xslt, listItems/route/stop]", steps.toString());

		// The first entry whose stage is "process" is selectLines' XSLT step, whose stylesheet
		// text and output hold OrderSummary.
		Document process = collection("log").find(new Document("process", "process")).first();
		assertEquals("testXqueryAndXslt", process.getString("instructionName"));
		assertTrue(process.getString("processInstruct").contains("OrderSummary"));
		assertTrue(process.getString("input").contains("<Order OrderNo=\"OM1000002\""));
		assertTrue(process.getString("output").contains("<OrderSummary"));
		assertNotNull(process.getDate("inputTime"));
		assertNotNull(process.getDate("outputTime"));

		// One message starting with bson-start per step, so five for the five log entries above.
		long fileEntries = logFile.list.stream().filter(e -> e.getFormattedMessage().startsWith("bson-start")).count();
		assertEquals(5, fileEntries);
	}
}
