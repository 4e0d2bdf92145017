/*
 * Reports scanned custom metadata to the DMP helper after an upgrade step.
 * afterExecuteSqlWithResult hands syncDmp to a shared thread pool and returns at once, so the
 * upgrade does not wait for the report. syncDmp walks a nested map of app key, then identifier
 * key, then entity numbers. It packs these into text chunks of about two thousand characters and
 * sends each one through sendBug, which uses the lazily built DmpServiceHelper. Any failure is
 * logged and also written back through MetaDataCheckUtils.syncDB as a single error record.
 */
package kd.epm.epbs.mservice.upgrade;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.epm.epbs.business.permission.util.DmpLoginModel;
import kd.epm.epbs.business.permission.util.DmpServiceHelper;
import kd.epm.epbs.business.permission.util.MetaDataCheckUtils;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.common.configuration.factory.ConfigurationFactory;
import kd.epm.epbs.common.thread.EpbsThreadPools;

/**
 * 自定义元数据、页面检测服务
 **/
@SDKMsService
public class EpmCustomMetaPageCheckService implements IUpgradeService {

    protected static final Log log = LogFactory.getLog(EpmCustomMetaPageCheckService.class);
    /**
     * Built on the first call to getDmpApi and reused for every later send.
     */
    private DmpServiceHelper dmpApi;

    public DmpServiceHelper getDmpApi() {
        if (dmpApi == null) {
            // The login settings come from epbs/dmp_conf.properties. That file is read only while
            // no helper exists yet.
            Map<String, String> dmpMap = ConfigurationFactory.readFileProps("epbs/dmp_conf.properties");
            dmpApi = new DmpServiceHelper(DmpLoginModel.create(dmpMap));
        }
        return dmpApi;
    }

    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The report runs on a pool thread and handles its own exceptions. The returned
        // UpgradeResult is the default one whatever the outcome.
        EpbsThreadPools.commonExecute(() -> {
            syncDmp(null);
        });
        return new UpgradeResult();
    }

    public void syncDmp(Map<String, Map<String, List<String>>> data) {
        try {
            // A null argument means scan now; a caller may pass prepared data to skip the scan.
            if (data == null) {
                data = MetaDataCheckUtils.scanData();
            }
            if (data.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Map<String, List<String>>> appnum : data.entrySet()) {
                for (Map.Entry<String, List<String>> isv : appnum.getValue().entrySet()) {
                    // This check runs before each identifier group starts. A buffer already past
                    // 1900 characters is sent with a trailing <br> and replaced by an empty one,
                    // so a group begins in a fresh chunk when little room is left.
                    if (sb.length() > 1900) {
                        sendBug(sb + "<br>");
                        sb = new StringBuilder();
                    }
                    String format = String.format(ResManager.loadKDString("应用(%1$s)标识(%2$s)元数据:", "EpmCustomMetaPageCheckService_1", "epm-epbs-mservice", new Object[0]),
                            appnum.getKey(),
                            isv.getKey());
                    sb.append(format);
                    for (String entitynumber : isv.getValue()) {
                        // Inside a group the limit is 1980. The limit is tested before appending,
                        // so a chunk can run over by the last entity number added.
                        if (sb.length() > 1980) {
                            sendBug(sb + "<br>");
                            // The new buffer starts with the same header, so every chunk names its
                            // app and identifier. For example, the header followed by ",e41,e42"
                            // continues a long group.
                            sb = new StringBuilder(format);
                        }
                        sb.append(",").append(entitynumber);
                    }
                }
            }
            // Sends the remainder, without the trailing <br> used for mid-stream sends.
            if (sb.length() > 0) {
                sendBug(sb.toString());
            }
        } catch (Exception e) {
            // Any error in scanning or sending ends the whole sync. Chunks already sent stay sent.
            log.error(e.getMessage());
            printError(e.getMessage());
        }
    }

    public void printError(String errorLog) {
        Map<String, Map<String, List<String>>> error = new HashMap<>(16);
        // Wraps the message as {"error": {"error": ["error:" + message]}}, the same nested shape
        // syncDmp accepts, so that syncDB can store it.
        error.computeIfAbsent("error", k -> new HashMap<>()).put("error", Collections.singletonList("error:" + errorLog));
        MetaDataCheckUtils.syncDB(error);
    }

    private void sendBug(String bugDesc) {
        // Each chunk is placed under the bugdes key of the record the helper sends.
        getDmpApi().sendBugData(e -> e.put("bugdes", bugDesc));
    }
}
