/*
 * Tests MainModelService. create saves a main model, saves its fields as rows of t_epdm_dm_preset
 * and builds the model's table. fields, addField and delField list and change those fields.
 * iscReverse builds a data model from the table. A model with a link has its table on the linked
 * database. The create helper gives each model one varchar field dept and the table t_ plus its
 * number. LINK_URL and addLink are also used by DataModelServiceTest.
 */
package kd.epm.epdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.epm.Sql;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epdm.mservice.MainModelService;
import kd.epm.epdm.servicehelper.ServiceFactory;

import org.junit.Test;

public class MainModelServiceTest {

    /**
     * A named in-memory H2 database. DB_CLOSE_DELAY=-1 keeps its tables after the last connection
     * closes, so a table made through one connection is still there for the service's own
     * connection.
     */
    static final String LINK_URL = "jdbc:h2:mem:link;DB_CLOSE_DELAY=-1";

    private final MainModelService service = (MainModelService) ServiceFactory.getService("MainModelService");

    private long create(String number, String link) {
        // With no link the text reads 'link':null, a JSON null. Otherwise the link is quoted.
        EPDMDataResponse<Map<String, Object>> response = service.create(JSON.parseObject("{'number':'" + number + "','name':'M','table':'t_" + number
                + "','link':" + (link == null ? null : "'" + link + "'") + ",'fields':[{'number':'dept','name':'D','datatype':'varchar','length':20}]}"));
        // The service's message becomes the failure text, so a failed create shows its reason.
        assertEquals(response.getMessage(), 200, response.getCode());
        return (Long) response.getData().get("id");
    }

    static void addLink() {
        // merge keyed on fid lets both test classes call this repeatedly without a duplicate-key
        // error.
        DB.execute(null, "merge into t_epdm_link key (fid) values (9000000000001, 'lnk', 'Link', 'H2', ?, 'sa', '')", LINK_URL);
    }

    @Test
    public void createSavesTheModelAndBuildsItsTable() throws Exception {
        long id = create("mm_create", null);
        assertEquals("dept", Sql.query("select fnumber from t_epdm_dm_preset where fmainmodel = ?", id).get(0).get("fnumber"));
        assertTrue(DB.exitsTable(null, "t_mm_create"));

        DB.execute(null, "drop table t_mm_create");
        // Once the model exists, create with only the number still answers 200 and rebuilds the
        // dropped table.
        EPDMDataResponse<Map<String, Object>> again = service.create(JSON.parseObject("{'number':'mm_create'}"));
        assertEquals(200, again.getCode());
        assertEquals("模型编码[mm_create]已经存在，尝试建表。", again.getMessage());
        assertTrue(DB.exitsTable(null, "t_mm_create"));

        EPDMDataResponse<Map<String, Object>> empty = service.create(new HashMap<>());
        assertEquals(500, empty.getCode());
        assertEquals("查询参数不能为空", empty.getMessage());
    }

    @Test
    public void fieldsAreListedAddedAndDeleted() throws Exception {
        long id = create("mm_fields", null);
        // cols limits each returned field to the listed properties.
        List<Map<String, Object>> fields = service.fields(JSON.parseObject("{'model':" + id + ",'cols':['number']}")).getData();
        assertEquals("[{number=dept}]", fields.toString());

        Map<String, Object> added = service.addField(JSON.parseObject("{'model':" + id + ",'field':{'number':'region','datatype':'varchar','length':9}}")).getData();
        assertEquals(id, added.get("mainmodel"));
        // The select finds no rows but fails if the column region was not added to the table.
        assertTrue(Sql.query("select region from t_mm_fields").isEmpty());

        assertEquals("region", service.delField(JSON.parseObject("{'model':" + id + ",'field':'region'}")).getData());
        // After the delete only dept is left.
        assertEquals(1, service.fields(JSON.parseObject("{'model':" + id + "}")).getData().size());

        assertEquals("模型参数不能为空。", service.fields(new HashMap<>()).getMessage());
        assertEquals("字段参数不能为空。", service.delField(JSON.parseObject("{'model':" + id + "}")).getMessage());
    }

    @Test
    public void iscReverseBuildsTheDataModelOfTheTable() throws Exception {
        long id = create("mm_isc", null);
        EPDMDataResponse<Map<String, Object>> response = service.iscReverse(JSON.parseObject("{'model':" + id + "}"));
        assertEquals(response.getMessage(), 200, response.getCode());
        Object dm = response.getData().get("id");
        // The new data model's details mention dept, and the model's preset rows now point at it.
        assertTrue(Sql.query("select fdetails_tag from t_epdm_dm where fid = ?", dm).get(0).get("fdetails_tag").toString().contains("dept"));
        assertEquals(dm, Sql.query("select fdatamodel from t_epdm_dm_preset where fmainmodel = ?", id).get(0).get("fdatamodel"));
        // A second call returns the same data model instead of making another.
        assertEquals(dm, service.iscReverse(JSON.parseObject("{'model':" + id + "}")).getData().get("id"));

        DB.execute(null, "drop table t_mm_isc");
        response = service.iscReverse(JSON.parseObject("{'model':" + id + "}"));
        assertEquals(500, response.getCode());
        // The expected message includes the trailing line breaks exactly as the service returns
        // them.
        assertEquals("表t_mm_isc不存在。\r\n\n\n", response.getMessage());
    }

    @Test
    public void aLinkedModelsTableIsOnTheLink() throws Exception {
        addLink();
        long id = create("mm_link", "lnk");
        // The table is not in the platform database. The select on the link throws if it is
        // missing there.
        assertFalse(DB.exitsTable(null, "t_mm_link"));
        try (Connection link = DriverManager.getConnection(LINK_URL, "sa", "")) {
            link.createStatement().executeQuery("select dept from t_mm_link").close();
        }
        assertEquals(200, service.iscReverse(JSON.parseObject("{'model':" + id + ",'link':'lnk'}")).getCode());
    }
}
