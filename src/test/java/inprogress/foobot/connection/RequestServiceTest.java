/*
 * Drives RequestService's request queue from the test thread, with CloudStandIn supplying the user
 * and monitor behind each login. The tests check four things. A request added while the service
 * thread is busy still runs. A request that throws a checked or an unchecked exception reaches its
 * listener's onFailure, and later requests still run. A DataTagLoader for a monitor outside the
 * account reports both of its error steps. A new setTemperatureAttribute call replaces the stored
 * unit. Each test creates its own user under its own address.
 */
package inprogress.foobot.connection;

import org.junit.Test;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import inprogress.foobot.AppTest;
import inprogress.foobot.helpers.TemperatureUnit;
import inprogress.foobot.model.Datapoint;
import inprogress.foobot.model.Tag;
import standin.cloud.CloudStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The request queue, filled by the UI thread while the service thread empties it. */
public class RequestServiceTest extends AppTest {

    @Test
    public void requestsQueuedWhileTheServiceThreadWorksAllRun() throws Exception {
        CloudStandIn.createUser("queue@mail.example", "secret1");
        CloudStandIn.addDevice("queue@mail.example", "queue1", "Office", 1500000000L);
        RequestService service = logIn("queue@mail.example", "secret1");
        AtomicInteger runs = new AtomicInteger();
        for (int i = 1; i <= 100000; i++) {
            // A null listener: the request only counts its runs in the shared AtomicInteger, which
            // the service thread writes and this thread reads.
            service.addRequestToQueue(new Request(null) {
                @Override
                public void execute() {
                    runs.incrementAndGet();
                }
            });
            // The next one is queued just as the service thread, done with this one, looks at the queue.
            long end = System.currentTimeMillis() + 20000;
            // Spins without sleeping so the next add follows the run as closely as possible; for i
            // = 3 the loop ends once runs reaches 3.
            while (runs.get() < i) {
                assertTrue("request " + i + " never ran", System.currentTimeMillis() < end);
            }
        }
    }

    @Test
    public void requestsThatThrowAreReportedAndThoseBehindThemStillRun() throws Exception {
        CloudStandIn.createUser("throw@mail.example", "secret1");
        CloudStandIn.addDevice("throw@mail.example", "throw1", "Office", 1500000000L);
        RequestService service = bindRequestService();
        service.authenticateUser("throw@mail.example", "secret1", null);
        // Synchronized because onFailure may be called from the thread that runs the requests
        // rather than from the test thread.
        List<Object> failures = Collections.synchronizedList(new ArrayList<>());
        Request.RequestListener listener = new Request.RequestListener() {
            @Override
            public void onSuccess(Object... response) {
            }

            @Override
            public void onFailure(Object... errors) {
                // Records only the first error argument, which the asserts below take to be the
                // thrown exception.
                failures.add(errors[0]);
            }
        };
        AtomicBoolean lastRan = new AtomicBoolean();
        // Queued while the login runs, so they wait for it one behind the other.
        service.addRequestToQueue(new Request(listener) {
            @Override
            public void execute() {
                throw new NullPointerException("no value");
            }
        });
        service.addRequestToQueue(new Request(listener) {
            @Override
            public void execute() throws Exception {
                throw new SocketTimeoutException("timeout");
            }
        });
        service.addRequestToQueue(new Request(null) {
            @Override
            public void execute() {
                lastRan.set(true);
            }
        });
        // The flag request sits last in the queue, so once it has run, both failing requests have
        // been handled.
        waitFor("the request queued last", lastRan::get);
        assertEquals(2, failures.size());
        assertTrue(failures.get(1) instanceof SocketTimeoutException);
    }

    @Test
    public void chartDataOfAMonitorNotOnTheAccountEndsInBothLoadingErrors() throws Exception {
        CloudStandIn.createUser("tags@mail.example", "secret1");
        RequestService service = logIn("tags@mail.example", "secret1");
        List<Integer> errors = Collections.synchronizedList(new ArrayList<>());
        Calendar end = Calendar.getInstance();
        // A clone, so moving start six hours back leaves end at now.
        Calendar start = (Calendar) end.clone();
        start.add(Calendar.HOUR, -6);
        new DataTagLoader("gone1", start, end, 3600, service, new DataTagLoader.OnDataTagLoadedListener() {
            @Override
            public void onDataTagLoaded(List<Datapoint> datapoints, List<Tag> tags) {
            }

            @Override
            public void onTagsLoaded(List<Tag> tags) {
            }

            @Override
            public void onDatapointsLoaded(List<Datapoint> datapoint) {
            }

            @Override
            public void onDataTagError(String errorMessage, int step) {
                // Collects the step codes, so the wait below can tell the datapoint error from the
                // tag error.
                errors.add(step);
            }
        }).execute();
        waitFor("both loading errors", () -> errors.contains(DataTagLoader.DATAPOINTS_LOADING_ERROR)
                && errors.contains(DataTagLoader.TAGS_LOADING_ERROR));
    }

    @Test
    public void aNewTemperatureUnitReplacesTheOldOne() throws Exception {
        CloudStandIn.createUser("unit@mail.example", "secret1");
        RequestService service = logIn("unit@mail.example", "secret1");
        service.setTemperatureAttribute(TemperatureUnit.FAHRENHEIT, 1);
        assertEquals(TemperatureUnit.FAHRENHEIT, service.getTemperatureUnit());
        service.setTemperatureAttribute(TemperatureUnit.CELSIUS, 1);
        assertEquals(TemperatureUnit.CELSIUS, service.getTemperatureUnit());
    }
}
