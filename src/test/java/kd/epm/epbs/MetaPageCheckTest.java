/*
 * Tests how EpmCustomMetaPageCheckService reports custom metadata to a DMP server, played here by
 * a local HTTP server that records the bugdes text of every JSON body it receives. Three metadata
 * rows are added once for the class. A new server is started before each test and stopped after
 * it. Each test then reads the received messages or, when the server is down, the error row the
 * service stores.
 */
package kd.epm.epbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import dmp.DmpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.DB;
import kd.epm.Sql;
import kd.epm.epbs.mservice.upgrade.EpmCustomMetaPageCheckService;
import kd.epm.epbs.servicehelper.ServiceFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MetaPageCheckTest {

    private final EpmCustomMetaPageCheckService service = (EpmCustomMetaPageCheckService) ServiceFactory.getService("EpmCustomMetaPageCheckService");
    /**
     * A copy-on-write list, since the server's thread adds messages while the test's thread reads
     * them.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    private HttpServer dmp;

    @BeforeClass
    public static void addMetadata() {
        // Only me_custom has app epdm and an isv other than host; me_host and me_other are the
        // rows the scan must skip.
        DB.execute(null, "insert into t_meta_entity values (8200000000001, 'me_custom', 'epdm', 'isv_a'), "
                + "(8200000000002, 'me_host', 'epdm', 'host'), (8200000000003, 'me_other', 'other', 'isv_a')");
    }

    @Before
    public void startDmp() throws Exception {
        dmp = DmpServer.start(18089, body -> received.add(JSON.parseObject(body).getString("bugdes")));
    }

    @After
    public void stopDmp() {
        dmp.stop(0);
    }

    private static Map<String, Map<String, List<String>>> data(int entities) {
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < entities; i++) {
            // Three-digit numbers give entity_000 to entity_299 for 300, so every name has the
            // same length.
            numbers.add(String.format("entity_%03d", i));
        }
        Map<String, Map<String, List<String>>> data = new HashMap<>();
        data.put("epdm", Collections.singletonMap("isv_b", numbers));
        return data;
    }

    @Test
    public void syncDmpSendsLongListsInPartsWithTheirHeader() {
        service.syncDmp(data(300));
        // 300 names don't fit in one message: each part repeats the app and isv header and stays
        // under 2010 characters, and the first, middle and last names must all arrive.
        assertTrue(received.size() > 1);
        String all = String.join("", received);
        for (String message : received) {
            assertTrue(message.startsWith("应用(epdm)标识(isv_b)元数据:,entity_"));
            assertTrue(message.length() < 2010);
        }
        assertTrue(all.contains(",entity_000") && all.contains(",entity_150") && all.contains(",entity_299"));

        received.clear();
        // An empty map sends nothing, while null in the next test makes the service scan the
        // metadata itself.
        service.syncDmp(new HashMap<>());
        assertEquals(0, received.size());
    }

    @Test
    public void syncDmpWithoutDataReportsTheScannedCustomMetadata() {
        service.syncDmp(null);
        assertEquals("[应用(epdm)标识(isv_a)元数据:,me_custom]", received.toString());
    }

    @Test
    public void upgradeReportsInTheBackground() throws Exception {
        service.afterExecuteSqlWithResult("1", "1", "epbs", "x.sql");
        // The report runs in the background, so the test polls up to 100 times, 50 ms apart, for
        // about five seconds.
        for (int i = 0; i < 100 && received.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("[应用(epdm)标识(isv_a)元数据:,me_custom]", received.toString());
    }

    @Test
    public void anUnreachableDmpServerIsStoredAsAnError() throws Exception {
        // Stopping the server first makes the send fail, which the service must record as a row
        // with fapp 'error' and text starting with "error:".
        dmp.stop(0);
        service.syncDmp(data(1));
        assertTrue(Sql.query("select fentities from t_epbs_metacheck where fapp = 'error'").get(0).get("fentities").toString().startsWith("error:"));
    }
}
