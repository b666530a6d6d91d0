/*
 * Reads an XML input file line by line and posts its contents to the interop servlet in batches,
 * each batch wrapped in a header and footer element and sent as input to a named API. Each load
 * method supplies only the input path, wrapper element and API name, and passes them into
 * batchSterlingCall. batchSterlingCall skips lines before START_LINE_NUM and groups the rest.
 * executeBatch closes a batch with its footer, waits two seconds and sends it. callSterlingApi
 * prints the request, the response and the line counter. Batch boundaries fall on line counts, not
 * on element ends.
 */
package us.pelsator.sis.test;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

public class SterlingBatchRunner {

    private static final String interopURL = "http://sterling.example:8080/smcfs/interop/InteropHttpServlet";

    /**
     * Number of lines per request. A batch is closed whenever the 0-based line index is a multiple
     * of this value.
     */
    private static final int BATCH_SIZE = 40;

    //ignore lines before this line index (0-based)
    private static final int START_LINE_NUM = 22440;

    /**
     * Trying to call Sterling with HTTP
     *
     * @param args
     */
    public static void main(String[] args) throws IllegalArgumentException, ParserConfigurationException,
            SAXException, IOException, Exception {

        // Runs one load. The interop URL, batch size and start line are class constants shared by
        // every load method.
        loadPriceListLinesSaskatoon();

    }

    private static void loadCategory() throws IOException, ClientProtocolException, FileNotFoundException {


        String inputFilePath = "C:\\work\\acme\\categorySample7.xml";
        String batchHeader = "<CategoryList>";
        String batchFooter = "</CategoryList>";


        String apiName = "manageCategory";
        // Sends the category lines in batches wrapped in a CategoryList element to the
        // manageCategory API.
        batchSterlingCall(interopURL, apiName, inputFilePath, batchHeader, batchFooter);
    }

    private static void loadCustomer() throws IOException, ClientProtocolException, FileNotFoundException {


        String inputFilePath = "C:\\Users\\user1\\Documents\\EX_MANAGE_CUSTOMER.txt";
        String batchHeader = "<MultiApi>";
        String batchFooter = "</MultiApi>";
        String apiName = "multiApi";

        // Sends the customer lines in batches wrapped in a MultiApi element to the multiApi API.
        batchSterlingCall(interopURL, apiName, inputFilePath, batchHeader, batchFooter);

    }

    private static void loadItem() throws IOException, ClientProtocolException, FileNotFoundException {


        String inputFilePath = "C:\\work\\acme\\sample_item.xml";
        String batchHeader = "<ItemList>";
        String batchFooter = "</ItemList>";

        String apiName = "manageItem";
        batchSterlingCall(interopURL, apiName, inputFilePath, batchHeader, batchFooter);
    }

    private static void loadPriceListLinesSaskatoon() throws IOException, ClientProtocolException, FileNotFoundException {


        String inputFilePath = "/Users/admin/pricelists/Saskatoon.xml";


        // The organization code on the wrapper element applies to every line in each batch. The
        // other price-list loads differ only in this code and in the input file.
        String batchHeader = "<PricelistLineList OrganizationCode=\"904-Pricing\">";


        String batchFooter = "</PricelistLineList>";

        String apiName = "managePricelistLine";
        batchSterlingCall(interopURL, apiName, inputFilePath, batchHeader, batchFooter);

    }


    private static void loadPriceListLinesCalgary() throws IOException, ClientProtocolException, FileNotFoundException {


        String inputFilePath = "/Users/admin/pricelists/Calgary.xml";


        String batchHeader = "<PricelistLineList OrganizationCode=\"902-Pricing\">";


        String batchFooter = "</PricelistLineList>";

        String apiName = "managePricelistLine";
        batchSterlingCall(interopURL, apiName, inputFilePath, batchHeader, batchFooter);

    }

    private static void loadPriceListLinesEdmonton() throws IOException, ClientProtocolException,
            FileNotFoundException {


        String inputFilePath = "/Users/admin/pricelists/Edmonton.xml";


        String batchHeader = "<PricelistLineList OrganizationCode=\"907-Pricing\">";


        String batchFooter = "</PricelistLineList>";

        String apiName = "managePricelistLine";
        batchSterlingCall(interopURL, apiName, inputFilePath, batchHeader, batchFooter);

    }


    private static void loadPriceListLinesWinnipeg() throws IOException, ClientProtocolException,
            FileNotFoundException {


        String inputFilePath = "/Users/admin/pricelists/Winnipeg.xml";


        String batchHeader = "<PricelistLineList OrganizationCode=\"905-Pricing\">";


        String batchFooter = "</PricelistLineList>";

        String apiName = "managePricelistLine";
        batchSterlingCall(interopURL, apiName, inputFilePath, batchHeader, batchFooter);

    }


    private static void batchSterlingCall(final String interOpUrl, final String apiName, final String inputFilePath,
            final String batchHeader, final String batchFooter) throws IOException, ClientProtocolException,
            FileNotFoundException {


        // try-with-resources closes the reader even when a call throws partway. An exception from
        // a batch ends the whole run, and no later batch is sent.
        try (BufferedReader br = new BufferedReader(new FileReader(inputFilePath))) {

            int lineCounter = 0;
            String line = null;
            // Null means no batch is open. executeBatch returns null after sending, so the next
            // kept line opens a new batch starting with the header.
            StringBuilder batchRequestBuilder = null;

            while ((line = br.readLine()) != null) {
                if (lineCounter >= START_LINE_NUM) {
                    // Sends the open batch before appending the line whose index is a multiple of
                    // BATCH_SIZE. Example: START_LINE_NUM 22440 is 561 × 40, so index 22440 finds
                    // no open batch, nothing is sent and a batch opens. Indexes 22440 to 22479 are
                    // appended, and index 22480 sends them. A start index that is not a multiple
                    // of 40 would make the first batch shorter.
                    if (lineCounter % BATCH_SIZE == 0) {
                        batchRequestBuilder =
                                executeBatch(interOpUrl, apiName, batchRequestBuilder, lineCounter, batchFooter);
                    }

                    if (batchRequestBuilder == null) {
                        batchRequestBuilder = new StringBuilder(batchHeader);
                    }

                    // Lines are concatenated with no separator, so the line breaks from the file
                    // do not appear in the request.
                    batchRequestBuilder.append(line);


                }

                // Counts every line read, skipped ones included, so the counter always equals the
                // 0-based index of the next line.
                lineCounter++;
            }

            // Sends the last, possibly partial batch. If the file has no line at or past
            // START_LINE_NUM, the builder is still null and nothing is sent. Here the counter
            // equals the total number of lines.
            executeBatch(interOpUrl, apiName, batchRequestBuilder, lineCounter, batchFooter);

        }

    }

    private static StringBuilder executeBatch(final String interOpUrl, final String apiName,
            StringBuilder batchRequestBuilder, final int lineCounter, final String batchFooter)
            throws ClientProtocolException, IOException {
        // With no open batch, nothing is sent and the builder is returned unchanged, which is null
        // in the calls shown.
        if (batchRequestBuilder != null && batchRequestBuilder.length() > 0) {
            batchRequestBuilder.append(batchFooter);


            try {
                // Pauses two seconds before every request, spacing out the calls to the servlet.
                // If the thread is interrupted, the stack trace is printed and the request still
                // goes out.
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            callSterlingApi(interOpUrl, apiName, batchRequestBuilder.toString(), lineCounter);


            // Hands null back so the caller starts a fresh batch, with the header, on the next
            // kept line.
            batchRequestBuilder = null;
        }
        return batchRequestBuilder;
    }

    private static void callSterlingApi(final String interOpUrl, final String apiName, final String apiInput,
            final int lineCount) throws ClientProtocolException, IOException {

        // The printed number is the index of the line that triggered the send, one past the last
        // line in the batch. For the final batch it is the total line count.
        System.out.println("==================================== Trying Line Number " + lineCount + " ====================");
        System.out.println(apiInput);

        // Sends the batch XML as input to the named API with a fixed user name and the password
        // constant. The response text is printed as is; its content is not checked.
        String response =
                SterlingHttpTesterUtil.invoke(interOpUrl, "apiuser", "", null, "PASSWORD_PLACEHOLDER", apiName,
                        false, apiInput, null);

        System.out.println(response);


        System.out.println("************************************* Line Number " + lineCount + " Processed ***************");

    }


}
