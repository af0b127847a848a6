/*
 * Builds a lookup from interface name to implementing class by scanning a package through the
 * context class loader. It first turns resource URLs into fully qualified class names, recursing
 * through directories and matching entry-name prefixes in jars. It then loads each name without
 * initializing it and keeps only classes carrying RPCService. The interfaces each class is offered
 * under come from the annotation or, when that lists none, from the interfaces the class declares
 * directly.
 */
package cn.garvanor.rpc.util;

import cn.garvanor.rpc.annotation.RPCService;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes of a package on the class path, in folders or jars, that are marked with
 * {@link RPCService}, keyed by the canonical name of each interface they are offered under.
 */
public final class PackageScanner {

    private PackageScanner() {
    }

    public static Map<String, Class<?>> getClasses(String pkg) {
        String packageName = pkg.trim();
        String path = packageName.replace('.', '/');
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<String> classNames = new ArrayList<>();
        try {
            // getResources yields one URL per class-path root holding the package path, so a
            // package spread over several folders and jars is scanned in each.
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    findInFolder(new File(url.toURI()), packageName, classNames);
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        // Prefix matching takes sub-package classes too, just like the recursive
                        // folder walk; e.g. the entry cn/x/a/Svc.class becomes cn.x.a.Svc after
                        // dropping the 6-character ".class".
                        if (name.startsWith(path + "/") && name.endsWith(".class")) {
                            classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot scan package " + packageName, e);
        }

        Map<String, Class<?>> classes = new HashMap<>();
        for (String className : classNames) {
            Class<?> clazz;
            try {
                // Passing false skips static initializers, so scanning runs no class code; nested
                // classes such as Outer$1 are loaded as well and are simply skipped when
                // unannotated.
                clazz = Class.forName(className, false, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("cannot load class " + className, e);
            }
            RPCService service = clazz.getAnnotation(RPCService.class);
            if (service == null) {
                continue;
            }
            // getInterfaces lists only interfaces the class itself implements, not ones inherited
            // through a superclass.
            Class<?>[] interfaces = service.interfaces().length > 0 ? service.interfaces() : clazz.getInterfaces();
            for (Class<?> anInterface : interfaces) {
                // When two classes offer the same interface, the one found later replaces the
                // earlier entry.
                classes.put(anInterface.getCanonicalName(), clazz);
            }
        }
        return classes;
    }

    private static void findInFolder(File folder, String packageName, List<String> classNames) {
        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a readable directory, which ends this branch
        // quietly.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // The sub-folder name extends the package, e.g. folder a under cn.x gives cn.x.a.
                findInFolder(file, packageName + "." + file.getName(), classNames);
            } else if (file.getName().endsWith(".class")) {
                classNames.add(packageName + "." + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }
}
