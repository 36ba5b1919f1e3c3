package elvetia.gamebox;

import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HelperEdgeCasesTest {

    @Test
    public void noDelaysReportNothing() {
        EventReporter.reportDelays(RuntimeEnvironment.getApplication(), "grdl", "com.demo", new ArrayList<Pair<Long, Integer>>(), 600);
    }

    @Test
    public void urlWithoutQueryHasNoParameters() throws Exception {
        assertTrue(UrlParamParser.parseQuery(new URI("http://127.0.0.1/api"), "UTF-8").isEmpty());
    }
}
