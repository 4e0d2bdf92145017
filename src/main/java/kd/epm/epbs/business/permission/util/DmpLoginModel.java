package kd.epm.epbs.business.permission.util;

import java.util.Map;

/**
 * Where the DMP server takes bug reports, from epbs/dmp_conf.properties.
 */
public class DmpLoginModel {

    private String url;

    public static DmpLoginModel create(Map<String, String> props) {
        DmpLoginModel model = new DmpLoginModel();
        model.url = props.get("url");
        return model;
    }

    public String getUrl() {
        return url;
    }
}
