/*
 * Sends bug reports to the DMP server over HTTP. The constructor takes the model holding the
 * target URL. sendBugData lets the caller fill a map, serializes it with fastjson and POSTs it as
 * UTF-8 JSON.
 */
package kd.epm.epbs.business.permission.util;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.exception.KDBizException;

public class DmpServiceHelper {

    private final DmpLoginModel model;

    public DmpServiceHelper(DmpLoginModel model) {
        this.model = model;
    }

    /**
     * Posts the bug that the filler writes as JSON to the DMP server; throws when it is not taken.
     */
    public void sendBugData(Consumer<Map<String, Object>> filler) {
        Map<String, Object> bug = new HashMap<>(16);
        // The filler runs before any connection opens, so an exception it throws means no request
        // is sent.
        filler.accept(bug);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(model.getUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONString(bug).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status outside 200–299, such as 302 or 500, becomes a KDBizException carrying
            // the code. The response body is not read.
            if (code / 100 != 2) {
                throw new KDBizException("DMP " + code);
            }
        } catch (IOException e) {
            // IO failures, including a malformed URL, are rethrown as KDBizException with the
            // exception text.
            throw new KDBizException(e.toString());
        }
    }
}
