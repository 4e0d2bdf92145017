/*
 * Tests DataModelService against the platform database. The class setup adds three data models
 * once and builds their table. Most tests get a query id from getQueryId, which stores the request
 * as a task row in t_epdm_dataquerytask, and then call queryData with that id. status reads the
 * task's fstatus between calls. Rows inserted into t_dm_q by one test stay in the table for the
 * tests that run after it.
 */
package kd.epm.epdm;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.epm.Sql;
import kd.epm.epbs.business.mservice.EPDMDataRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.mservice.DataModelService;
import kd.epm.epdm.servicehelper.ServiceFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataModelServiceTest {

    /**
     * Fetched by name from the app's ServiceFactory and cast, so a wrong name fails when the test
     * class is instantiated.
     */
    private final DataModelService service = (DataModelService) ServiceFactory.getService("DataModelService");

    @BeforeClass
    public static void addModels() {
        // The four placeholders are id, number, type and table. Every model gets the name Q and a
        // details list of two entries, which queryDescribesTheDataModel asserts.
        String dm = "insert into t_epdm_dm values (?, ?, 'Q', ?, 1000000000001, ?, '[{\"number\":\"a\"},{\"number\":\"b\"}]')";
        DB.execute(null, dm, 8000000000001L, "dm_q", "DataTable", "t_dm_q");
        DB.execute(null, dm, 8000000000002L, "dm_api", "Api", "t_dm_q");
        // dm_gone names a table that is never created, for the missing-table case.
        DB.execute(null, dm, 8000000000003L, "dm_gone", "DataTable", "t_dm_gone");
        DB.execute(null, "create table t_dm_q (a int, b varchar(9), c int)");
        // Values for b alternate x, y, x, y, x, giving three x rows and two y rows for the group
        // test. Only rows 2 to 5 pass "a > 1".
        DB.execute(null, "insert into t_dm_q values (1, 'x', 0), (2, 'y', 0), (3, 'x', 0), (4, 'y', 0), (5, 'x', 0)");
    }

    private long queryId(String request) {
        // The id comes from the response data under "qid" and must be a Long.
        return (Long) service.getQueryId(JSON.parseObject(request, EPDMDataRequest.class)).getData().get("qid");
    }

    private static Object status(long qid) throws Exception {
        // get(0) throws when no task row has this id.
        return Sql.query("select fstatus from t_epdm_dataquerytask where fid = ?", qid).get(0).get("fstatus");
    }

    @Test
    public void queryDescribesTheDataModel() {
        Map<String, Object> model = service.query(JSON.parseObject("{'number':'dm_q','type':'DataTable'}"));
        assertEquals("Q", model.get("name"));
        assertEquals(2, ((List<?>) model.get("details")).size());
        // Adding catalog epm still finds the same model.
        assertEquals("Q", service.query(JSON.parseObject("{'number':'dm_q','type':'DataTable','catalog':'epm'}")).get("name"));
        assertError("请传模型类型(type)，支持类型：DataTable:数据表|DataView:视图。", "{'number':'dm_q'}");
        assertError("公共模型模型集下不存在编码为dm_q类型为DataView的数据模型。", "{'number':'dm_q','type':'DataView'}");
    }

    /**
     * The AssertionError is thrown only when query returns normally. It is not a KDBizException,
     * so the catch lets it through and the test fails.
     */
    private void assertError(String message, String params) {
        try {
            service.query(JSON.parseObject(params));
            throw new AssertionError();
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void getQueryIdStoresTheRequestAsATask() throws Exception {
        long qid = queryId("{'model':'dm_q','app':'t'}");
        Map<String, Object> task = Sql.query("select * from t_epdm_dataquerytask where fid = ?", qid).get(0);
        // Status and action are joined, so "0R" means status 0 with action R for a new task.
        assertEquals("0R", "" + task.get("fstatus") + task.get("faction"));
        assertEquals("dm_q", JSON.parseObject((String) task.get("fparams")).get("model"));
        // Missing parameters come back as a response message, not as an exception.
        assertEquals("请传入要查询的模型编码", service.getQueryId(JSON.parseObject("{'app':'t'}", EPDMDataRequest.class)).getMessage());
        assertEquals("请传入调用方应用编码", service.getQueryId(JSON.parseObject("{'model':'dm_q'}", EPDMDataRequest.class)).getMessage());
    }

    @Test
    public void queryDataPagesThroughTheFilteredRows() throws Exception {
        // With size 2, rows 5, 4, 3, 2 (ordered desc) split into two pages, so total 4 gives last
        // page 2.
        long qid = queryId("{'model':'dm_q','app':'t','size':2,'filter':'a > 1','orderBy':'a desc','selectFields':['a']}");
        EPDMDataResponse<List<Map<String, Object>>> page = service.queryData(qid);
        assertEquals("[{a=5}, {a=4}]", page.getData().toString());
        assertEquals("where a > 1", page.getWhere());
        assertEquals("4 2 1 2", page.getPager().getTotal() + " " + page.getPager().getSize() + " " + page.getPager().getPage() + " " + page.getPager().getLast());
        assertEquals("1", status(qid));
        // Each queryData call on the same id returns the next page.
        page = service.queryData(qid);
        assertEquals("[{a=3}, {a=2}]", page.getData().toString());
        assertEquals(2, page.getPager().getPage());
        assertEquals("3", status(qid));

        qid = queryId("{'model':'dm_q','app':'t','group':{'fields':'b, count(1) as n','groupBy':'b'},'orderBy':'b'}");
        assertEquals("[{b=x, n=3}, {b=y, n=2}]", service.queryData(qid).getData().toString());
    }

    @Test
    public void queryDataReadsAMainModelFromItsOwnTable() {
        // This model is addressed by its id rather than by a number, and its table is the same
        // t_dm_q.
        DB.execute(null, "insert into t_epdm_datamodel values (8000000000010, 'mm_q', 'M', 'DataTable', 1000000000001, 't_dm_q')");
        DB.execute(null, "insert into t_epdm_dm_preset values (8000000000011, 8000000000010, null, 'c', 'C', 'int', 0)");
        assertEquals(5, service.queryData(queryId("{'model':'8000000000010','app':'t'}")).getData().size());
    }

    @Test
    public void queryDataRejectsOtherTypesAndMissingTables() throws Exception {
        assertEquals("数据模型“dm_api”（Api）不支持数据查询。", service.queryData(queryId("{'model':'dm_api','app':'t'}")).getMessage());
        long qid = queryId("{'model':'dm_gone','app':'t'}");
        assertEquals("”t_dm_gone”表/视图在当前连接配置中不存在", service.queryData(qid).getMessage());
        // A failed query leaves the task at status 2.
        assertEquals("2", status(qid));
    }

    @Test
    public void queryDataWithoutCacheRunsItsSqlEachTime() {
        String request = "{'model':'dm_q','app':'t','cache':'N','filter':'c = 7'}";
        // Two ids for the same request. The second one still sees the row inserted after the first
        // one ran, so without cache the SQL runs at each queryData call.
        long first = queryId(request);
        long second = queryId(request);
        assertEquals(0, service.queryData(first).getData().size());
        DB.execute(null, "insert into t_dm_q values (6, 'z', 7)");
        assertEquals(1, service.queryData(second).getData().size());
    }

    @Test
    public void queryDataReadsTheTableOnTheLink() throws Exception {
        MainModelServiceTest.addLink();
        try (Connection link = DriverManager.getConnection(MainModelServiceTest.LINK_URL, "sa", "")) {
            // The linked database has its own t_dm_q with one row and no column c. The result
            // therefore proves that the rows come from the link.
            link.createStatement().execute("create table t_dm_q (a int, b varchar(9)); insert into t_dm_q values (9, 'l')");
        }
        assertEquals("[{a=9, b=l}]", service.queryData(queryId("{'model':'dm_q','app':'t','link':'lnk'}")).getData().toString());
    }
}
