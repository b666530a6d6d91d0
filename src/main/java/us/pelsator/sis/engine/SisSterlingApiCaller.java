package us.pelsator.sis.engine;

import com.yantra.interop.japi.YIFApi;
import com.yantra.interop.japi.YIFClientCreationException;
import com.yantra.interop.japi.YIFClientFactory;
import com.yantra.yfs.japi.YFSEnvironment;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import us.pelsator.sis.SisEngine;
import us.pelsator.sis.util.XmlUtil;

/**
 * 
 * Calls Sterling APIs and services through YIFClientFactory, using the local
 * API or, when running in an external server, an HTTP/HTTPS API.
 *
 */
public class SisSterlingApiCaller {

    private static volatile boolean initialized = false;
    private static Object initializeLock = new Object();
    private static final Logger logger = Logger.getLogger(SisSterlingApiCaller.class);
    private static YIFApi localApi = null;
    /**
     * Kept equal to the login Timeout of 30 * 60 * 1000 = 1,800,000 ms, so a re-login happens once
     * the token may have lapsed.
     */
    private static final int apiTokenTimeout = 30; // minutes

    /**
     * One logged-in environment per thread, used only in an external server. It is built on the
     * first get() of each thread and relies on localApi, so initialize() must run first. Any
     * failure yields null, which is removed again so the thread's next call retries.
     */
    private static final ThreadLocal<YFSEnvironment> localEnv = new ThreadLocal<YFSEnvironment>() {

        @Override
        protected YFSEnvironment initialValue() {

            if (!SisEngine.isInExternalServer()) {
                return null;
            }

            try {
                Document envDoc = XmlUtil.getDocument("<YFSEnvironment userId='' progId='SISGateway'/>");
                envDoc.getDocumentElement().setAttribute("userId", (SisEngine.getExecutionContext().getHttpUserId()));
                YFSEnvironment env = localApi.createEnvironment(envDoc);
                Document loginDoc = XmlUtil.getDocument("<Login LoginID='' Password='' CreateUserToken='true' Timeout='1800000'/>");
                loginDoc.getDocumentElement().setAttribute("LoginID", (SisEngine.getExecutionContext().getHttpUserId()));
                loginDoc.getDocumentElement().setAttribute("Password", (SisEngine.getExecutionContext().getHttpPassword()));
                loginDoc.getDocumentElement().setAttribute("Timeout", String.valueOf(apiTokenTimeout * 60 * 1000L));
                localApi.login(env, loginDoc);
                // Reading it here seeds the thread's last execution time at login, so the first
                // call after login does not log in again.
                lastExecutionDate.get();
                return env;

            } catch (Exception e) {
                logger.error("Error while creating localEnv.. ", e);
            }

            return null;

        }
    };

    /**
     * Defaults to the time of first access on each thread.
     */
    private static final ThreadLocal<Date> lastExecutionDate = ThreadLocal.withInitial(() -> {

        return Calendar.getInstance().getTime();

    });

    /**
     * Chooses the remote HTTP or HTTPS API when running in an external server, otherwise the
     * in-process local API. Called only under initializeLock; initialized is set only once
     * localApi is assigned, so a failed creation is tried again on the next call.
     */
    private static void initialize() throws YIFClientCreationException {
        if (SisEngine.isInExternalServer()) {
            String proto = "HTTP";
            if (SisEngine.getExecutionContext().getIsSecureHTTP()) {
                proto = "HTTPS";
            }
            localApi = YIFClientFactory.getInstance().getApi(proto, SisEngine.getExecutionContext().getYIFProps());
        } else {
            localApi = YIFClientFactory.getInstance().getLocalApi();
        }
        initialized = true;

    }

    /**
     * Invokes an API, or a service when {@code isService} is set. When running
     * in an external server the thread's own environment is used instead of
     * {@code env}.
     * 
     * @param env
     *            The YFSEnvironment in which to run the API.
     * @param apiName
     *            The name of the API.
     * @param isService
     *            If {@code true}, use the Executeflow java API call.
     * @param input
     *            Any input to the API.
     * @param outputTemplate
     *            The output template for the API.
     * @return The output from the API.
     * @throws Exception
     */
    public static Document invoke(final YFSEnvironment env, final String apiName, final boolean isService, final Document input,
            final Document outputTemplate) throws Exception {

        return invokeInternal(env, apiName, isService, input, outputTemplate);

    }

    /**
     * Internal method used by
     * {@link #invoke(YFSEnvironment, String, boolean, Document, Document)}
     * which actually executes the API.
     */
    private static Document invokeInternal(final YFSEnvironment env, final String apiName, final boolean isService, final Document input,
            final Document outputTemplate) throws Exception {

        try {

            // Double-checked so only the first caller builds localApi; later callers skip the
            // lock.
            if (!initialized) {
                synchronized (initializeLock) {
                    if (!initialized) {
                        initialize();
                    }
                }

            }

            // In an external server the env argument is ignored and the thread's own environment
            // is used.
            YFSEnvironment methEnv = null;
            if (SisEngine.isInExternalServer()) {

                methEnv = localEnv.get();
                if (null == methEnv) {
                    localEnv.remove();
                    throw new IllegalStateException("YFSEnvironment is null..Cannot execute the API/Service");
                }
            } else {
                methEnv = env;
            }

            if (apiName == null || apiName.length() == 0) {
                throw new IllegalArgumentException("apiName is null or empty");
            }

            // The template is set on the environment under the API name before the call that uses
            // it.
            if (outputTemplate != null) {
                methEnv.setApiTemplate(apiName, outputTemplate);
            }

            // Runs before the call so an idle thread renews its token first.
            callLoginIfRequired(methEnv);

            if (isService) {
                return localApi.executeFlow(methEnv, apiName, input);
            } else {
                return localApi.invoke(methEnv, apiName, input);
            }

        } finally {
            // Runs in finally, so a failed call still counts as activity and postpones the next
            // re-login.
            if (SisEngine.isInExternalServer()) {
                lastExecutionDate.set(new Date(System.currentTimeMillis()));
            }
        }

    }

    // Logs in again when the last call on this thread is older than the token timeout.
    private static void callLoginIfRequired(final YFSEnvironment env) throws ParserConfigurationException, SAXException, IOException, RemoteException {

        if (!SisEngine.isInExternalServer()) {
            return;
        }

        Date lastExecDate = lastExecutionDate.get();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(System.currentTimeMillis());
        // With now at 10:40 the threshold is 10:10; a last call at 10:05 forces a login, one at
        // 10:15 does not.
        nowCal.add(Calendar.MINUTE, -apiTokenTimeout);
        Date timeApiTimeoutMinAgo = nowCal.getTime();

        if (timeApiTimeoutMinAgo.after(lastExecDate)) {
            Document loginDoc = XmlUtil.getDocument("<Login LoginID='' Password='' CreateUserToken='true' Timeout='1800000'/>");
            loginDoc.getDocumentElement().setAttribute("LoginID", (SisEngine.getExecutionContext().getHttpUserId()));
            loginDoc.getDocumentElement().setAttribute("Password", (SisEngine.getExecutionContext().getHttpPassword()));
            localApi.login(env, loginDoc);
        }

    }

}
