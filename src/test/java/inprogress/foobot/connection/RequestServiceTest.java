package inprogress.foobot.connection;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import inprogress.foobot.AppTest;
import standin.cloud.CloudStandIn;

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
            service.addRequestToQueue(new Request(null) {
                @Override
                public void execute() {
                    runs.incrementAndGet();
                }
            });
            // The next one is queued just as the service thread, done with this one, looks at the queue.
            long end = System.currentTimeMillis() + 20000;
            while (runs.get() < i) {
                assertTrue("request " + i + " never ran", System.currentTimeMillis() < end);
            }
        }
    }
}
