/*
 * Tests the data model write service end to end on table t_dm_w of model dm_w. A request first
 * gets a task id (CUDid) from createCUDid or createMultCUDid, and that id then authorizes a
 * create, update or delete, or a batch run by actionMult. Tasks are checked in
 * t_epdm_dataquerytask, and the tests that write t_dm_w empty it so that the others start with no
 * rows.
 */
package kd.epm.epdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.epm.Sql;
import kd.epm.epbs.business.mservice.EPDMCUDRequest;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.mservice.DataModelCUDService;
import kd.epm.epdm.servicehelper.ServiceFactory;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataModelCUDServiceTest {

    private final DataModelCUDService service = (DataModelCUDService) ServiceFactory.getService("DataModelCUDService");

    @BeforeClass
    public static void addModel() {
        // The model's number is dm_w, its id 8100000000001 and its table t_dm_w; requests may name
        // it by either number or id.
        DB.execute(null, "insert into t_epdm_dm values (8100000000001, 'dm_w', 'W', 'DataTable', 1000000000001, 't_dm_w', '[]')");
        DB.execute(null, "create table t_dm_w (k varchar(9), v int)");
    }

    private Object cudId(String request) {
        return service.createCUDid(JSON.parseObject(request, EPDMCUDRequest.class)).getData().get("CUDid");
    }

    private static String rows() throws Exception {
        return Sql.query("select k, v from t_dm_w order by k").toString();
    }

    private static Object status(Object id) throws Exception {
        return Sql.query("select fstatus from t_epdm_dataquerytask where fid = ?", id).get(0).get("fstatus");
    }

    @Test
    public void createCUDidStoresOnlyValidRequests() throws Exception {
        // The lower-case action c is stored as C, with status 0 for a new task.
        Object id = cudId("{'model':'dm_w','app':'t','action':'c'}");
        assertEquals("[{faction=C, fapp=t, fstatus=0}]", Sql.query("select faction, fapp, fstatus from t_epdm_dataquerytask where fid = ?", id).toString());
        // This count must be unchanged after the four invalid requests below, so a refused request
        // stores no task.
        int tasks = Sql.query("select fid from t_epdm_dataquerytask").size();
        assertEquals("请传入要查询的模型编码", service.createCUDid(JSON.parseObject("{'app':'t','action':'C'}", EPDMCUDRequest.class)).getMessage());
        assertEquals("请传入调用方应用编码", service.createCUDid(JSON.parseObject("{'model':'dm_w','action':'C'}", EPDMCUDRequest.class)).getMessage());
        assertEquals("请传入操作类型", service.createCUDid(JSON.parseObject("{'model':'dm_w','app':'t'}", EPDMCUDRequest.class)).getMessage());
        // R is a task action, but not one this service accepts.
        assertEquals("服务不支持操作类型[R]", service.createCUDid(JSON.parseObject("{'model':'dm_w','app':'t','action':'R'}", EPDMCUDRequest.class)).getMessage());
        assertEquals(tasks, Sql.query("select fid from t_epdm_dataquerytask").size());
    }

    @Test
    public void createUpdateAndDeleteWriteTheTable() throws Exception {
        Object id = cudId("{'model':'dm_w','app':'t','action':'C'}");
        // Two rows in give a count of 2; an empty list and a missing CUDid are refused with
        // messages.
        assertEquals(2, service.create(JSON.parseObject("{'CUDid':" + id + ",'rows':[{'k':'c1','v':1},{'k':'c2','v':2}]}")).getData().get("count"));
        assertEquals("传入的数据列表为空。", service.create(JSON.parseObject("{'CUDid':" + id + ",'rows':[]}")).getMessage());
        assertEquals("请传入授权ID", service.create(JSON.parseObject("{'rows':[{'k':'c3'}]}")).getMessage());

        // The model is named here by its id, and the task's filter limits the update to k = 'c1'.
        id = cudId("{'model':'8100000000001','app':'t','action':'U','filter':\"k = 'c1'\"}");
        assertEquals(1, service.update(JSON.parseObject("{'CUDid':" + id + ",'row':{'v':10}}")).getData().get("count"));
        id = cudId("{'model':'dm_w','app':'t','action':'D','filter':\"k = 'c2'\"}");
        assertEquals(1, service.delete(JSON.parseObject("{'CUDid':" + id + "}")).getData().get("count"));
        // After the update and delete only c1 is left, with v changed from 1 to 10.
        assertEquals("[{k=c1, v=10}]", rows());
        DB.execute(null, "delete from t_dm_w");
    }

    private EPDMDataResponse<Map<String, Object>> multId(String requests) {
        return service.createMultCUDid(JSON.parseArray(requests, EPDMCUDRequest.class));
    }

    private List<Map<String, Object>> params(Object id, String rows) {
        // Two parameter entries on one CUDid: pkey a creates m1, and the second is built from
        // rows, so each call varies only the second.
        return (List) JSON.parseArray("[{'CUDid':" + id + ",'pkey':'a','rows':[{'k':'m1','v':1}]},{'CUDid':" + id + "," + rows + "}]");
    }

    @Test
    public void actionMultRunsTheBatchInOneTransaction() throws Exception {
        // The update in b filters on m1, the row that a creates in the same batch.
        String requests = "[{'model':'dm_w','app':'t','action':'C','pkey':'a'},{'model':'dm_w','app':'t','action':'U','pkey':'b','filter':\"k = 'm1'\"}]";
        Object id = multId(requests).getData().get("CUDid");
        EPDMDataResponse<List<Map<String, Object>>> response = service.actionMult(params(id, "'pkey':'b','row':{'v':5}"));
        assertEquals("[{count=1, pkey=a}, {count=1, pkey=b}]", response.getData().toString());
        assertEquals("[{k=m1, v=5}]", rows());
        // Status 3 marks the task done.
        assertEquals("3", status(id));
        DB.execute(null, "delete from t_dm_w");
        id = multId("[{'model':'dm_w','app':'t','action':'c','pkey':'a'}]").getData().get("CUDid");
        // The batch holds only request a, so the b entry gets no result.
        assertEquals("[{count=1, pkey=a}]", service.actionMult(params(id, "'pkey':'b'")).getData().toString());
        DB.execute(null, "delete from t_dm_w");

        id = multId(requests).getData().get("CUDid");
        // The unknown column nope fails b: code 500, a message naming the column, no row left from
        // a, and status 2 for failed.
        response = service.actionMult(params(id, "'pkey':'b','row':{'nope':5}"));
        assertEquals(500, response.getCode());
        assertTrue(response.getMessage(), response.getMessage().contains("nope"));
        assertEquals("[]", rows());
        assertEquals("2", status(id));
        // Reusing the failed task's id also answers 500.
        assertEquals(500, service.actionMult(params(id, "'row':{'v':5}")).getCode());

        // A batch is refused as a whole when any of its requests lacks an action.
        assertEquals("请传入操作类型", multId("[{'model':'dm_w','app':'t','action':'C'},{'model':'dm_w','app':'t'}]").getMessage());
    }
}
