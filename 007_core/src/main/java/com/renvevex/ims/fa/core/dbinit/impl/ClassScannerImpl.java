/*
 * Collects the fully qualified names of top-level classes under a package and passes each one to a
 * callback. action builds a path list from the jars in the directory named by the loader.path
 * system property (default "lib") and from the java.class.path entries. It walks the package
 * subdirectory of every directory entry and reads every jar not matched by the exclusion prefixes.
 * Jars nested under BOOT-INF/lib are copied to a temp folder and read recursively. All names go
 * into one set, so a class found in several places is reported once.
 */
package com.renvevex.ims.fa.core.dbinit.impl;

import com.renvevex.ims.fa.core.dbinit.util.ClassScanner;
import com.renvevex.ims.fa.core.dbinit.util.ClassScannerCallback;
import com.renvevex.ims.fa.core.exception.SystemException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * 类扫描器
 *
 */
@SuppressWarnings("PMD.ExcessiveParameterList")
public class ClassScannerImpl implements ClassScanner {

    /**
     * Both prefixes use dots because entry names have their slashes turned into dots before these
     * are compared.
     */
    private static final String PREFIX_BOOT_INF_LIB = "BOOT-INF.lib.";
    private static final String PREFIX_BOOT_INF_CLASSES = "BOOT-INF.classes.";
    private static final String CLASS_FILE_SUFFIX = ".class";
    public static final String JAR_FILE_SUFFIX = ".jar";
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Each entry is matched case-insensitively as a prefix of a jar's short file name. Broad
     * entries such as "commons-" therefore exclude every jar whose name starts that way, for
     * example commons-text.jar.
     */
    private static final String[] EXCLUDEJARS = new String[]{
            //-------------------------------------相关依赖-------------------------------------
            //SPRING
            "spring-", "ims-server-",
            //JSON
            "jackson-",
            //LOG
            "logback-classic-", "logback-core-", "log4j-to-slf4j-", "log4j-api-", "jul-to-slf4j-",
            "javax.annotation-api-", "snakeyaml-",
            //TOMCAT
            "spring-boot-starter-tomcat-", "tomcat-embed-core-", "tomcat-embed-el-", "tomcat-embed-websocket-",
            //VALIDATION
            "hibernate-validator-", "jboss-logging-", "classmate-",
            //DB
            "HikariCP-",
            //JPA
            "slf4j-api-", "stax2-api-r", "woodstox-core-",
            "commons-io-",
            //WEBSERVICE
            "cxf-spring-boot-starter-", "cxf-spring-boot-autoconfigure-", "cxf-rt-transports-http-", "cxf-core-", "jaxb-runtime-", "txw2-", "stax-ex-", "FastInfoset-", "xmlschema-core-", "jakarta.xml.bind-api-", "cxf-rt-frontend-jaxws-", "xml-resolver-", "asm-", "cxf-rt-bindings-soap-", "cxf-rt-wsdl-", "wsdl4j-", "cxf-rt-databinding-jaxb-", "cxf-rt-bindings-xml-", "cxf-rt-frontend-simple-", "cxf-rt-ws-addr-", "cxf-rt-ws-policy-", "neethi-", "validation-api-", "jakarta.activation-r", "geronimo-ws-metadata_", "jaxws-api-", "javax.xml.soap-api-", "jaxb-api-", "javax.activation-api-", "jaxb-impl-", "istack-commons-runtime-", "jakarta.activation-api-", "txw2-", "stax-api-", "relaxngDatatype-", "commons-lang3-",
            //-------------------------------------各种驱动-------------------------------------
            //数据库驱动
            "ojdbc8-", "ucp-", "oraclepki-", "osdt_cert-", //oracle驱动
            "osdt_core-", "simplefan-", "ons-", //oracle驱动
            "postgresql-", "jakarta.activation-", "stax2-api-", //pg驱动
            //以下为前置虚拟绿色版的依赖
            "httpclient-", "httpcore-", "httpmime-", "commons-codec-", "jakarta.annotation-",

            //-------------------------------------ACTIVEMQ-------------------------------------
            "activemq-", "hawtbuf-", "jakarta.management.j2ee-", "jakarta.jms-", "jakarta.mail-", "pooled-jms-", "geronimo-", "commons-",

            //-------------------------------------EXTENDS-------------------------------------
            //加密-Jasypt
            "jasypt-",
            //	常规CHECK-QUAL
            "checker-qual-",
            //POI
            "poi-", "curvesapi-", "dom4j-", "xmlbeans-",
            //JWT
            "java-jwt-"

    };

    @Override
    public void action(final String packageName, final ClassScannerCallback callback) {
        //构造类路径
        Collection<String> pathList = new ArrayList<>(16);
        //添加springmvc项目lib路径
        File fileLoader = new File(System.getProperty("loader.path", "lib"));
        // listFiles returns null when the directory does not exist, hence the null check.
        // Lowercasing the name lets ".JAR" files match too.
        File[] loaderJars = fileLoader.listFiles(candidate -> candidate.getName().toLowerCase().endsWith(ClassScannerImpl.JAR_FILE_SUFFIX));
        if (loaderJars != null) {
            for (File file : loaderJars) {
                pathList.add(file.getAbsolutePath());
            }
        }

        //添加其位置路径【通过搜集类的路径来完成】
        String[] cPaths = System.getProperty("java.class.path").split(File.pathSeparator);
        // Class path entries are made absolute and skipped if already listed, so a jar found both
        // in the loader directory and on the class path is scanned only once.
        for (String fileName : cPaths) {
            File file = new File(fileName);
            if (!pathList.contains(file.getAbsolutePath())) {
                pathList.add(file.getAbsolutePath());
            }
        }

        //扫描类文件
        Collection<String> classNames = new HashSet<>();
        String[] classPaths = new String[pathList.size()];
        pathList.toArray(classPaths);

        for (String fileName : classPaths) {
            File currentFile = new File(fileName);
            // Directories are scanned only when packageName is non-empty. Jar matching also
            // rejects an empty package, so an empty package yields no names and the callback is
            // never invoked.
            if (!currentFile.isDirectory() || !StringUtils.isNotEmpty(packageName)) {
                continue;
            }
            // For example, directory /app/classes with package com.a gives /app/classes/com/a. The
            // package name is passed along so that names come out as com.a.X.
            String subPath = fileName + File.separator + packageName.replace(".", File.separator);
            classNames.addAll(this.getClassNameFromDir(subPath, packageName, true));
        }

        for (String fileName : classPaths) {
            File currentFile = new File(fileName);
            // Only regular files ending in .jar (in any case) that are not excluded are opened.
            if (!currentFile.isFile() || !currentFile.getPath().toLowerCase().endsWith(ClassScannerImpl.JAR_FILE_SUFFIX)
                    || this.isExcludeJars(fileName)) {
                continue;
            }

            try (JarFile jarFile = new JarFile(fileName)) {
                Set<String> classesNames = this.getClassNameFromJar(jarFile, packageName);
                classNames.addAll(classesNames);
            } catch (Exception e) {
                // A failure while opening or reading any jar aborts the whole scan. No names reach
                // the callback, because delivery only happens after all paths are scanned.
                throw new SystemException(e.getMessage(), e);
            }
        }

        // Classes under com.renvevex.ims.custom.server are passed to the callback after all others.
        // Order within each group follows the HashSet and is not fixed.
        if (callback != null) {
            for (String className : classNames) {
                if (className.startsWith("com.renvevex.ims.custom.server")) {
                    continue;
                }
                callback.action(className);
            }
            for (String className : classNames) {
                if (!className.startsWith("com.renvevex.ims.custom.server")) {
                    continue;
                }
                callback.action(className);
            }
        }
    }

    /**
     * 从目录中获取class
     *
     * @param filePath    文件路径
     * @param packageName 包名
     * @param isRecursion 是否递归
     * @return 类
     */
    private Set<String> getClassNameFromDir(final String filePath, final String packageName, final boolean isRecursion) {
        // Returns an empty set when the directory is missing, because listFiles then gives null.
        Set<String> classNames = new HashSet<>(16);
        File[] files = new File(filePath).listFiles();
        if (files == null) {
            files = new File[0];
        }
        for (File childFile : files) {
            if (childFile.isDirectory() && isRecursion) {
                // Subdirectory names extend the package, so com.a plus child b gives com.a.b. With
                // an empty package the child name alone is used.
                String pkName = StringUtils.isEmpty(packageName) ? "" : (packageName + ".");
                classNames.addAll(this.getClassNameFromDir(childFile.getPath(), pkName + childFile.getName(), isRecursion));
            } else {
                String shortName = childFile.getName();
                // Names containing "$" are skipped so that nested and anonymous classes such as
                // Outer$Inner.class are left out.
                if (!shortName.endsWith(ClassScannerImpl.CLASS_FILE_SUFFIX) || shortName.contains("$")) {
                    continue;
                }
                // For example, Foo.class under package com.a becomes com.a.Foo.
                classNames.add(packageName + "." + shortName.replace(ClassScannerImpl.CLASS_FILE_SUFFIX, ""));
            }
        }

        return classNames;
    }

    /**
     * 获取jar中的class类
     *
     * @param jarFile     jar文件
     * @param packageName 包名
     * @return
     * @throws IOException 输入输出异常
     */
    private Set<String> getClassNameFromJar(final JarFile jarFile, final String packageName) throws IOException {
        // Walks every file entry of the jar. Spring Boot style BOOT-INF/lib jars are unpacked and
        // scanned recursively, BOOT-INF/classes entries are stripped of that prefix, and the
        // remaining .class entries under the package are kept.
        Set<String> classNames = new HashSet<>(16);
        Enumeration<JarEntry> jarEntries = jarFile.entries();
        while (jarEntries.hasMoreElements()) {
            JarEntry jarEntry = jarEntries.nextElement();
            if (jarEntry.isDirectory()) {
                continue;
            }
            // entryName is the dotted form used for the prefix and package tests. entryFileName
            // keeps the platform separator and is used only to derive the short jar file name.
            String entryName = jarEntry.getName().replace("/", ".");
            String entryFileName = jarEntry.getName().replace("/", File.separator);

            // "BOOT-INF.lib.x.jar" becomes "x.jar". After any nested jar is processed, that name
            // still falls through to the class test below, where it is rejected because it does
            // not end in .class.
            if (entryName.startsWith(ClassScannerImpl.PREFIX_BOOT_INF_LIB)) {
                entryName = StringUtils.right(entryName,
                        entryName.length() - ClassScannerImpl.PREFIX_BOOT_INF_LIB.length());
                // A nested jar is unpacked only if its own short name passes the same exclusion
                // list.
                if (entryName.toLowerCase().endsWith(ClassScannerImpl.JAR_FILE_SUFFIX)
                        && !this.isExcludeJars(entryFileName)) {
                    // 先将jar解压到临时目录，然后再读取内容
                    String outFileName = SystemUtils.getJavaIoTmpDir() + File.separator + "imsv6";
                    //noinspection ResultOfMethodCallIgnored
                    new File(outFileName).mkdirs();
                    // The copy goes to <tmp>/imsv6/<short name>. A nested jar with the same short
                    // name from another outer jar overwrites the earlier copy.
                    outFileName += File.separator + new File(entryFileName).getName();
                    try (InputStream zStream = jarFile.getInputStream(jarEntry);
                         FileOutputStream outputStream = new FileOutputStream(outFileName)) {
                        byte[] buffers = new byte[ClassScannerImpl.BUFFER_SIZE];
                        int readCount = 0;
                        while ((readCount = zStream.read(buffers)) > 0) {
                            outputStream.write(buffers, 0, readCount);
                        }
                    }
                    // The copy is reopened as a jar and scanned with the same method, so its
                    // classes join this jar's set.
                    try (JarFile file = new JarFile(outFileName)) {
                        classNames.addAll(this.getClassNameFromJar(file, packageName));
                    }
                }
            } else if (entryName.startsWith(ClassScannerImpl.PREFIX_BOOT_INF_CLASSES)) {
                // "BOOT-INF.classes.com.a.Foo.class" becomes "com.a.Foo.class", so application
                // classes inside a fat jar match the package like ordinary entries.
                entryName = StringUtils.right(entryName,
                        entryName.length() - ClassScannerImpl.PREFIX_BOOT_INF_CLASSES.length());
            }

            if (!entryName.endsWith(ClassScannerImpl.CLASS_FILE_SUFFIX) || entryName.contains("$")
                    || !this.startsWithPackages(entryName, packageName)) {
                continue;
            }

            // Removes only the trailing suffix, so "com.a.Foo.class" becomes "com.a.Foo".
            entryName = StringUtils.removeEnd(entryName, ClassScannerImpl.CLASS_FILE_SUFFIX);
            classNames.add(entryName);
        }

        return classNames;
    }

    /**
     * 是否以包名开头
     *
     * @param entryName   条目名
     * @param packageName 包名
     * @return
     */
    private boolean startsWithPackages(final String entryName, final String packageName) {
        // A null or empty package always gives false, so no jar entry is selected without a
        // package.
        boolean result = false;
        if (StringUtils.isNotEmpty(packageName)) {
            result = entryName.startsWith(packageName);
        }
        return result;
    }

    /**
     * 是否为相关依赖
     *
     * @param fileName 文件名
     * @return
     */
    private boolean isExcludeJars(final String fileName) {
        boolean result = false;
        // Only the final path element is compared, so the directories leading to the jar never
        // cause an exclusion. For example, /opt/lib/Jackson-core.jar matches "jackson-" after
        // lowercasing.
        String shortName = (new File(fileName)).getName();
        for (String excudeFileName : ClassScannerImpl.EXCLUDEJARS) {
            if (shortName.toLowerCase().startsWith(excudeFileName.toLowerCase())) {
                result = true;
                break;
            }
        }
        return result;
    }
}
