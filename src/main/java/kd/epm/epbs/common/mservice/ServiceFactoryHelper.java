/*
 * Finds service classes by scanning the classpath. For each package it collects class names from
 * jar entries or directory trees. It then loads each class without initializing it and records
 * those annotated with SDKMsService under their service name. addClassNames walks directories
 * recursively and fills the same list as the jar branch.
 */
package kd.epm.epbs.common.mservice;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;

import kd.epm.epbs.common.annotation.SDKMsService;

public class ServiceFactoryHelper {

    /**
     * Maps service name to class name for every class with @SDKMsService in the packages and their
     * subpackages, in folders and jars of the classpath. Interfaces are skipped.
     */
    public static Map<String, String> getServiceMap(String... packages) {
        Map<String, String> serviceMap = new HashMap<>(16);
        ClassLoader loader = ServiceFactoryHelper.class.getClassLoader();
        try {
            for (String pkg : packages) {
                String path = pkg.replace('.', '/');
                List<String> classNames = new ArrayList<>();
                Enumeration<URL> urls = loader.getResources(path);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    // The jar branch lists every entry of the jar. Entries under deeper paths are
                    // kept, so subpackages come in too.
                    if ("jar".equals(url.getProtocol())) {
                        Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
                        while (entries.hasMoreElements()) {
                            String name = entries.nextElement().getName();
                            // The trailing slash keeps a sibling package with the same prefix out
                            // of the list, such as a.b.cx when scanning a.b.c. The 6 stripped
                            // characters are ".class".
                            if (name.startsWith(path + "/") && name.endsWith(".class")) {
                                classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
                            }
                        }
                    } else {
                        // Any other protocol is treated as a directory. The file path is
                        // URL-decoded first, so a space encoded as %20 resolves.
                        addClassNames(new File(URLDecoder.decode(url.getFile(), "UTF-8")), pkg, classNames);
                    }
                }
                for (String className : classNames) {
                    // Passing false skips static initializers, so the scan runs no code in the
                    // classes it inspects.
                    Class<?> type = Class.forName(className, false, loader);
                    SDKMsService service = type.getAnnotation(SDKMsService.class);
                    if (service != null && !type.isInterface()) {
                        // With no alias, a trailing "Impl" is stripped: DataModelServiceImpl
                        // becomes DataModelService. A class without that suffix keeps its simple
                        // name.
                        String name = service.alias().isEmpty() ? type.getSimpleName().replaceAll("Impl$", "") : service.alias();
                        // A later class with the same service name replaces an earlier one, so
                        // among duplicate names the last one found wins.
                        serviceMap.put(name, className);
                    }
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // A resource that cannot be read or a class that cannot be loaded aborts the whole
            // scan.
            throw new IllegalStateException(e);
        }
        return serviceMap;
    }

    private static void addClassNames(File folder, String pkg, List<String> classNames) {
        File[] files = folder.listFiles();
        // listFiles returns null for a non-directory or on an IO error. That case is treated as an
        // empty folder.
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                // Each subfolder extends the package name, so folder x under a.b yields classes
                // named a.b.x.
                addClassNames(file, pkg + "." + name, classNames);
            } else if (name.endsWith(".class")) {
                classNames.add(pkg + "." + name.substring(0, name.length() - 6));
            }
        }
    }
}
