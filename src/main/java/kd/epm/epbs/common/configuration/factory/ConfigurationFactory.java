/*
 * Loads a properties resource from the classpath, read as UTF-8, into a plain map of strings.
 * ConfigurationContext reads app settings through it.
 */
package kd.epm.epbs.common.configuration.factory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigurationFactory {

    /**
     * The properties of a classpath resource; empty when it is absent.
     */
    public static Map<String, String> readFileProps(String path) {
        Properties props = new Properties();
        try (InputStream in = ConfigurationFactory.class.getClassLoader().getResourceAsStream(path)) {
            // A missing resource leaves props empty, so the result is an empty map rather than an
            // error.
            if (in != null) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // A read failure surfaces as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
        Map<String, String> map = new HashMap<>(16);
        props.stringPropertyNames().forEach(key -> map.put(key, props.getProperty(key)));
        return map;
    }
}
