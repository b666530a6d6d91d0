package us.pelsator.sis.test;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import us.pelsator.sis.SisTestSupport;

/**
 * The TestXquery harness runs the query held in the file it is given.
 */
public class TestXqueryTest {

	@Test
	public void runsTheQueryOfTheGivenFile() throws Exception {
		File query = File.createTempFile("lines", ".xq");
		query.deleteOnExit();
		Files.write(query.toPath(), "count(/Order/OrderLines/OrderLine)".getBytes(StandardCharsets.UTF_8));

		assertEquals("4", TestXquery.transformXquery(SisTestSupport.order(), query.getPath(), null));
	}
}
