/*
 * Loads classes whose names start with CLASS_PREFIX straight from its own jar URLs, child-first,
 * instead of asking the parent loader first. Every other class name goes through normal
 * URLClassLoader delegation.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.exception.SystemException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class WpclClassLoader extends URLClassLoader {

    public static final String CLASS_PREFIX = "com.renvevex.ims.custom.server";

    public WpclClassLoader(final URL[] urls) {
        super(urls);
    }

    @Override
    public Class<?> loadClass(final String name) throws ClassNotFoundException {
        // This is a plain string prefix check, so a name like "com.renvevex.ims.custom.serverX.A"
        // also takes this path.
        if (name.startsWith(CLASS_PREFIX)) {
            // Holding the per-name loading lock around the loaded-class check and defineClass
            // keeps two threads from defining the same class, which defineClass would reject.
            synchronized (getClassLoadingLock(name)) {
                Class<?> classRef = findLoadedClass(name);
                if (classRef != null) {
                    return classRef;
                }

                String classPath = name.replace(".", "/").concat(".class");
                for (URL url : getURLs()) {
                    // Each URL is opened as a jar file path, and the first jar containing the
                    // entry wins.
                    try (JarFile jarFile = new JarFile(url.getFile())) {
                        JarEntry jarEntry = jarFile.getJarEntry(classPath);
                        if (jarEntry != null) {
                            ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                            InputStream inputStream = jarFile.getInputStream(jarEntry);
                            int c;
                            while ((c = inputStream.read()) != -1) {
                                oStream.write(c);
                            }
                            byte[] classData = oStream.toByteArray();
                            return defineClass(name, classData, 0, classData.length);
                        }
                    } catch (Exception ex) {
                        // Any read or define failure becomes a SystemException instead of
                        // ClassNotFoundException.
                        throw new SystemException(ex.getMessage(), ex);
                    }
                }
            }
        }
        // A prefixed class found in none of the jars also reaches this delegating lookup.
        return super.loadClass(name);
    }
}
