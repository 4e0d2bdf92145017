/*
 * Runs as an upgrade hook after SQL scripts execute. It reads a classpath list of XML resource
 * names, one per line, and for each longtextdata element in each file writes that element's data
 * text into one column of the row identified by its primary-key attributes. Errors while parsing
 * one file or updating one element are logged and skipped so the rest continue, and the hook
 * returns a default UpgradeResult whether or not anything was updated.
 */
package kd.epm.epdm.mservice.upgrade;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.epbs.common.annotation.SDKMsService;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 描述：对长文本字段的导入进行升级兼容
 *
 **/
@SDKMsService
public class HandleLongTextUpgradeService implements IUpgradeService {
    private static final Log log = LogFactory.getLog(HandleLongTextUpgradeService.class);

    /**
     * Classpath resource whose lines are themselves classpath resource names of XML files.
     */
    public static final String FILE_LIST_PATH = "epdm/preinsdata/xml/file_list.txt";
    public static final String LONG_TEXT_DATA = "longtextdata";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        try {
            // If the list resource is missing, the null stream makes the reader constructor throw,
            // which is logged, and nothing is updated.
            try ( InputStream in = HandleLongTextUpgradeService.class.getClassLoader().getResourceAsStream(FILE_LIST_PATH) ) {
                try ( BufferedReader bfReader = new BufferedReader(new InputStreamReader(in))  ) {
                    String line;
                    // 按行读取文件
                    while ((line = bfReader.readLine()) != null) {
                        // Every line, blank ones included, is tried as a resource name; a failure
                        // inside dealOneFile is logged there and reading continues.
                        dealOneFile(line);
                    }
                }
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return new UpgradeResult();
    }

    private void dealOneFile(String fileName) {
        List<Element> longTextDataList;
        try {
            try (InputStream in = HandleLongTextUpgradeService.class.getClassLoader().getResourceAsStream(fileName)) {

                SAXReader saxReader = new SAXReader();
                // 禁止解析外部实体
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // Together with the two features above, this stops the parser from fetching
                // external entities or DTDs.
                saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = saxReader.read(in);
                // Only direct children of the root element with this name are processed.
                longTextDataList = document.getRootElement().elements(LONG_TEXT_DATA);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return;
        }

        for (Element element : longTextDataList) {

            // 解析属性
            Map<String, String> colMap = getNodeAttributes(element);

            // 解析主键
            List<Map<String, String>> pkList = getPkColList(element);

            // 数据
            Element data = element.element("data");
            // The data element's text becomes the new column value, or null when the element has
            // none.
            String colValue = data == null ? null : String.valueOf(data.getData());

            // Entries without attributes, without primary-key columns or with an empty value are
            // skipped rather than producing a partial update.
            if (colMap.isEmpty() || pkList.isEmpty() || StringUtils.isEmpty(colValue)) {
                continue;
            }

            // 执行更新sql
            try {
                executeUpdateSql(colMap, pkList, colValue);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * The entry's attributes dbkey, tablename and colname choose the route, table and column.
     */
    private void executeUpdateSql(Map<String, String> tableMap, List<Map<String, String>> pkList, String fieldValue) {
        String dbkey = tableMap.get("dbkey");
        String tableName = tableMap.get("tablename");
        String colName = tableMap.get("colname");

        // A table absent on that route is skipped silently.
        boolean tableExist = DB.exitsTable(DBRoute.of(dbkey), tableName);
        if (!tableExist) {
            return;
        }

        // Builds a parameterized statement with the value first and then one Long per key. For
        // example, pkcol name "fid" value "5" gives "update T set C =? where fid =? " with
        // parameters [text, 5]; a non-numeric key value throws NumberFormatException, which the
        // caller logs.
        List<Object> paramList = new ArrayList<>(10);
        StringBuilder sbf = new StringBuilder();
        sbf.append("update ");
        sbf.append(tableName);
        sbf.append(" set ");
        sbf.append(colName);
        sbf.append(" =? ");
        paramList.add(fieldValue);
        sbf.append("where ");

        boolean first = true;
        for (Map<String, String> pkMap : pkList) {
            String pkName = pkMap.get("name");
            String pkValue = pkMap.get("value");
            // Every key after the first is joined with "and".
            if (!first) {
                sbf.append("and ");
            }
            first = false;
            sbf.append(pkName);
            sbf.append(" =? ");
            paramList.add(Long.valueOf(pkValue));
        }

        DB.execute(DBRoute.of(dbkey), sbf.toString(), paramList.toArray());
    }

    /**
     * Each entry needs a pkcols child; without one the list is empty. Each of its pkcol elements
     * supplies name and value attributes.
     */
    private List<Map<String, String>> getPkColList(Element node) {
        Element pkElements = node.element("pkcols");
        List<Element> pkColList = pkElements == null ? new ArrayList<>(0) : pkElements.elements("pkcol");
        List<Map<String, String>> attList = new ArrayList<>(10);

        for (Element element : pkColList) {
            attList.add(getNodeAttributes(element));
        }

        return attList;
    }

    /**
     * Maps each attribute name to its value; XML forbids repeated attribute names on one element,
     * so no entry is overwritten.
     */
    private Map<String, String> getNodeAttributes(Element node) {
        Map<String, String> attributeMap = new HashMap(16);

        // 获取要解析的节点的属性
        List<Attribute> attList = node.attributes();
        for (Attribute attribute : attList) {
            attributeMap.put(attribute.getName(), attribute.getValue());
        }

        return attributeMap;
    }

}
