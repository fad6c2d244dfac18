package ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valsalor.netoptimizer.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

import model.PingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** PingTask runs the system ping: a host that answers gets its latency, one that does not gets the no-answer text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PingTaskTest {
    @Test
    public void answeredHostGivesLatencyAndSilentHostGivesNoAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // fe80::1 on the loopback interface: no host owns it, and nothing leaves this machine.
        String[] hosts = {"Loopback,127.0.0.1", "Silent,fe80::1%lo"};

        List<PingItem> results = new PingTask(app, hosts, false).execute().get(30, TimeUnit.SECONDS);

        assertEquals(2, results.size());
        assertEquals("Loopback", results.get(0).getName());
        assertEquals("127.0.0.1", results.get(0).getAddress());
        assertTrue(Float.parseFloat(results.get(0).getLatency()) > 0f);
        assertEquals(app.getString(R.string.no_answer), results.get(1).getLatency());
    }
}
