package cz.winstrom.net.brotherdiscovery;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.winstrom.api.HostAndPort;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.asynchttpclient.AsyncCompletionHandler;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Param;
import org.asynchttpclient.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the maker's asynchronous health check of one application server: a GET of
 * {@code http://host:port/status} whose outcome is handed to the callback as a new
 * {@link HostState}, built on the previous one.
 */
public class HostStateAsyncCheck {

    private static final Logger LOG = LoggerFactory.getLogger(HostStateAsyncCheck.class);

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final AsyncHttpClient client;

    private final HostAndPort hostAndPort;

    private final HostState previous;

    private final Consumer<HostState> callback;

    /**
     * previous may be null (no check yet).
     */
    public HostStateAsyncCheck(AsyncHttpClient client, HostAndPort hostAndPort, HostState previous,
            Consumer<HostState> callback) {
        this.client = client;
        this.hostAndPort = hostAndPort;
        this.previous = previous;
        this.callback = callback;
    }

    /**
     * Sends the request with params as its query and returns at once; the callback runs on a
     * client thread. A 200 answer with a readable status body is OK; anything else is FAILED.
     */
    public void checkHostState(List<Param> params) {
        long start = System.currentTimeMillis();
        client.prepareGet("http://" + hostAndPort + "/status").addQueryParams(params)
                .execute(new AsyncCompletionHandler<Void>() {
                    @Override
                    public Void onCompleted(Response response) {
                        HostState.ExtendedStatus es = null;
                        if (response.getStatusCode() == 200) {
                            try {
                                es = MAPPER.readValue(response.getResponseBodyAsBytes(), HostState.ExtendedStatus.class);
                            } catch (IOException e) {
                                LOG.debug("Bad status body from {}", hostAndPort, e);
                            }
                        } else {
                            LOG.debug("Status {} from {}", response.getStatusCode(), hostAndPort);
                        }
                        finish(start, es);
                        return null;
                    }

                    @Override
                    public void onThrowable(Throwable t) {
                        LOG.debug("Status check of {} failed", hostAndPort, t);
                        finish(start, null);
                    }
                });
    }

    /**
     * es null means the check failed.
     */
    private void finish(long start, HostState.ExtendedStatus es) {
        HostState result = new HostState();
        result.lastCheck = new Date();
        result.requestTimeInMs = result.lastCheck.getTime() - start;
        if (es != null) {
            result.state = FailureState.OK;
            result.lastSuccess = result.lastCheck;
            result.es = es;
        } else {
            result.state = FailureState.FAILED;
            if (previous != null) {
                result.failureCount = previous.failureCount + 1;
                result.lastSuccess = previous.lastSuccess;
                result.es = previous.es;
            } else {
                result.failureCount = 1;
            }
        }
        callback.accept(result);
    }
}
