/*
 * Loads component classes from JAR files stored in the database, turns them into beans, and calls
 * their methods by reflection using a class name and a method name. invoke first calls loadJar.
 * Under a lock on this, loadJar saves every valid JAR to a local cache directory, checks one JAR's
 * @ApiVersion class for project code and version, and instantiates each @ApiComponent class with
 * its no-arg constructor into beans. It then fills null @Autowired fields and posts a cluster
 * event. beans, extInfo and loaded are shared between calls; reset clears the flag and the error
 * data so the next invoke reloads, and names not loaded from a JAR fall back to the Spring
 * context.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.core.util.Constants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.CustomConfigure;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ReflectUtils;
import com.renvevex.ims.fa.core.util.VersionUtils;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.annotation.ApiVersion;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.ResolvableType;

/**
 * [ApiComponent] 组件助手
 */
public class ApiComponentHelper implements BaseCache {
    /**
     * jar文件版本号
     */
    public static final String ATTRIBUTE_JAR_VERSION = "jar_version";
    /**
     * jar文件名称
     */
    public static final String ATTRIBUTE_JAR_NAME = "jar_name";
    /**
     * jar文件加载状态
     */
    public static final String ATTRIBUTE_JAR_LOAD_STAT = "jar_load_stat";
    /**
     * jar文件加载时间
     */
    public static final String ATTRIBUTE_LOADED_DATE = "loaded_date";
    /**
     * 最后发生的错误编号
     */
    public static final String ATTRIBUTE_LAST_ERROR_CODE = "last_error_code";
    /**
     * 最后发生的错误消息
     */
    public static final String ATTRIBUTE_LAST_ERROR_MSG = "last_error_msg";
    /**
     * Api接口版本号分隔符
     */
    public static final String API_VERSION_SPLIT_CHAR = "&";
    /**
     * class文件后缀
     */
    private static final String CLASS_SUFFIX = ".class";
    /**
     * Jar文件错误类型-1
     * Jar文件无法读取、未找到@ApiVersion，或创建类对象失败
     */
    private static final int ERROR_CODE_1 = 5001;
    /**
     * Jar文件错误类型-2
     * 本地Jar项目代码与Api接口项目代码不一致
     */
    private static final int ERROR_CODE_2 = 5002;
    /**
     * 日志对象
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * 已注册的Bean列表
     */
    private Map<String, BeanDesc> beans = new ConcurrentHashMap<>(16);
    /**
     * 扩展信息
     */
    private Map<String, Object> extInfo = new ConcurrentHashMap<>(16);
    /**
     * 是否已经完成加载
     */
    private AtomicBoolean loaded = new AtomicBoolean(false);
    /**
     * The beans below are injected by Spring into this helper only; beans built from JAR classes
     * get their fields from autoMaticInjection instead.
     */
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private ConfigHelper configHelper;
    @Autowired
    private UuidHelper uuidHelper;
    @Autowired
    private AppBeanContext appBeanContext;
    @Autowired
    private AttHelper attHelper;
    /**
     * Optional: when no CustomConfigure bean exists, checkJarInfo skips the project code check and
     * getProjectVersion returns "", which turns off the version comparison in loadJar.
     */
    @Autowired(required = false)
    private CustomConfigure customConfigure;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private RequestHelper requestHelper;
    /**
     * Injected as a lazy proxy, so the real EventHelper is resolved at its first use, the post at
     * the end of loadJar.
     */
    @Lazy
    @Autowired
    private EventHelper eventHelper;

    /**
     * 获取Bean对象
     *
     * @param className Bean注册名
     * @return 返回Bean对象
     */
    public Object getBean(final String className) throws NoSuchBeanDefinitionException {
        // 从已注册的Bean列表中获取
        BeanDesc beanDesc = beans.get(className);
        // 非JAR文件加载
        if (beanDesc == null) {
            // Names not registered from a JAR are looked up in the Spring context; a
            // NoSuchBeanDefinitionException there is swallowed so that the single throw below
            // reports the missing name.
            try {
                Object beanObject = appBeanContext.getBean(className);
                if (beanObject != null) {
                    // Double check under the monitor of this, so two threads resolving the same
                    // name store only one BeanDesc and the first one stored is returned to both.
                    synchronized (this) {
                        beanDesc = beans.get(className);
                        if (beanDesc == null) {
                            // 将获取到的Bean对象注册到beans中
                            beanDesc = new BeanDesc(className, beanObject);
                            // Cached entries spare later calls the context lookup, but loadJar's
                            // beans.clear() removes them again on a reload.
                            beans.put(className, beanDesc);
                        }
                    }
                }
            } catch (NoSuchBeanDefinitionException ex) {
                // IGNORE
            }
        }
        // 抛出Bean未定义异常
        if (beanDesc == null) {
            // Reached only when neither the JAR beans nor the Spring context know the name; the
            // JAR beans are keyed by fully qualified class name.
            throw new NoSuchBeanDefinitionException(className);
        }
        return beanDesc.getObject();
    } // end getBean(String)

    /**
     * 重置JAR文件加载状态及相关信息
     */
    @Override
    public void reset() {
        // 将加载状态重置为未加载
        loaded.set(false);
        // 清除错误信息
        extInfo.remove(ATTRIBUTE_LAST_ERROR_CODE);
        // The error entries must go too, because loadJar throws on any stored error code or
        // message before it looks at the loaded flag, so a reload would otherwise never run.
        extInfo.remove(ATTRIBUTE_LAST_ERROR_MSG);
        extInfo.remove(ATTRIBUTE_LOADED_DATE);
        extInfo.remove(ATTRIBUTE_JAR_VERSION);
        extInfo.remove(ATTRIBUTE_JAR_LOAD_STAT);
    }  // end method

    /**
     * 获取Jar文件信息
     *
     * @param jarFileName Jar文件名称
     * @return 返回Jar文件信息
     */
    public DataRow getJarInfo(final String jarFileName) {
        // Filled with jar_file_name, version and project_code on success; every failure ends in an
        // exception, so the caller never gets a partly filled row.
        DataRow resultRow = new DataRowImpl();
        try {
            Class<?> checkClass = null;
            // Builds a file URL from the plain path with no host, e.g. "/tmp/a.jar" gives
            // file:/tmp/a.jar, as the URLClassLoader-style loader expects.
            URL jarUrl = new URL("file", null, jarFileName);
            // 加载JAR包中项目代码和版本号
            try (WpclClassLoader wpclClassLoader = new WpclClassLoader(new URL[]{jarUrl});
                    JarFile jarFile = new JarFile(jarFileName)) {
                // Entries are scanned in archive order and the scan stops at the first class that
                // carries @ApiVersion, so only one such class per JAR is ever used.
                Enumeration<JarEntry> enumeration = jarFile.entries();
                while (enumeration.hasMoreElements()) {
                    JarEntry jarEntry = enumeration.nextElement();
                    String name = jarEntry.getName();
                    // 加载所有Class对象
                    if (name.endsWith(CLASS_SUFFIX)) {
                        // Turns the entry path into a binary class name, e.g. "com/x/Check.class"
                        // becomes "com.x.Check" and "com/x/A$B.class" becomes "com.x.A$B".
                        String className = name.substring(0, name.lastIndexOf('.')).replace('/', '.');
                        // Every .class entry before the match is loaded; one that fails to load
                        // ends up in the generic catch below as a SystemException, not as a
                        // JarLoadException.
                        Class<?> classObject = wpclClassLoader.loadClass(className);
                        if (classObject.isAnnotationPresent(ApiVersion.class)) {
                            checkClass = classObject;
                            break;
                        }
                    }
                }
            }
            // No @ApiVersion class in the JAR is error type 5001, reported with the file name
            // only, without its directory.
            if (checkClass == null) {
                String shortName = new File(jarFileName).getName();
                JarLoadException jarLoadException = new JarLoadException(ERROR_CODE_1,
                        messageHelper.getAsFormat("sys.msg.0388", new Object[]{shortName}));
                jarLoadException.setJarName(shortName);
                throw jarLoadException;
            }
            // 获得压缩包版本信息
            Constructor<?> defaultConstructor = checkClass.getDeclaredConstructor();
            if (defaultConstructor == null) {
                String shortName = new File(jarFileName).getName();
                JarLoadException jarLoadException = new JarLoadException(ERROR_CODE_1,
                        messageHelper.getAsFormat("sys.msg.0388", new Object[]{shortName}));
                jarLoadException.setJarName(shortName);
                throw jarLoadException;
            }
            String shortJarFileName = new File(jarFileName).getName();
            // Any failure while instantiating the class or calling getVersion and getCode,
            // including a result that is not a String, is turned into error 5001 for this JAR.
            try {
                // Both methods are called reflectively with no arguments, so the annotated class
                // needs a no-arg constructor and public-style getVersion and getCode methods.
                Object checkAnnotation = defaultConstructor.newInstance();
                String version = (String) ReflectUtils.invokeMethod(checkAnnotation, "getVersion", new Object[0],
                        new Class[0]);
                String projectCode = (String) ReflectUtils.invokeMethod(checkAnnotation, "getCode", new Object[0],
                        new Class[0]);
                // 设置返回结果
                resultRow.setString("jar_file_name", shortJarFileName);
                resultRow.setString("version", version);
                resultRow.setString("project_code", projectCode);
            } catch (Exception ex) {
                String shortName = new File(jarFileName).getName();
                JarLoadException jarLoadException = new JarLoadException(ERROR_CODE_1,
                        messageHelper.getAsFormat("sys.msg.0388", new Object[]{shortName}));
                jarLoadException.setJarName(shortName);
                throw jarLoadException;
            }
            return resultRow;
        } catch (JarLoadException ex) {
            throw ex;
        } catch (ZipException ex) {
            String shortName = new File(jarFileName).getName();
            JarLoadException jarLoadException = new JarLoadException(ERROR_CODE_1,
                    messageHelper.getAsFormat("sys.msg.0388", new Object[]{shortName}),
                    ex);
            jarLoadException.setJarName(shortName);
            throw jarLoadException;
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    } // end getJarInfo

    /**
     * 检查项目代码是否和主项目代码一致
     *
     * @param jarInfoRow Jar文件信息(project_code;version;jar_file_name)
     */
    public void checkJarInfo(final DataRow jarInfoRow) {
        // StringUtils.equals treats two nulls as equal, so a null project code passes only when
        // the configured code is null too; any other mismatch is error 5002.
        if (customConfigure != null
                && !StringUtils.equals(customConfigure.getCode(), jarInfoRow.getString("project_code"))) {
            JarLoadException jarLoadException = new JarLoadException(ERROR_CODE_2,
                    messageHelper.getAsFormat("sys.msg.0389", new Object[]{jarInfoRow.getString("jar_file_name")}));
            jarLoadException.setJarName(jarInfoRow.getString("jar_file_name"));
            throw jarLoadException;
        }
    }

    /**
     * 取得项目版本号
     *
     * @return 返回项目版本号
     */
    public String getProjectVersion() {
        // An empty result makes the isNotEmpty check in loadJar false, so the JAR is then loaded
        // whatever its version.
        return customConfigure != null ? customConfigure.getVersion() : "";
    } // end getProjectVersion

    /**
     * 取得JAR文件版号
     *
     * @return 返回JAR文件版本号
     */
    public String getJarVersion() {
        // Reads what loadJar stored or what updateExInf copied in; after reset or a load that
        // skipped the JAR, the key is absent.
        return CurrencyMapUtils.getString(extInfo, ATTRIBUTE_JAR_VERSION);
    } // end method

    /**
     * 取得JAR文件最后的加载时间
     *
     * @return 返回JAR文件最后的加载时间
     */
    public Date getJarLoadedDate() {
        return CurrencyMapUtils.getDate(extInfo, ATTRIBUTE_LOADED_DATE);
    }  // end method

    /**
     * 更新扩展信息
     *
     * @param extInfoData 扩展信息
     */
    public void updateExInf(final DataRow extInfoData) {
        // Only keys that exist with a non-null value are copied, so a row with just jar_version
        // leaves the stored loaded_date unchanged; other keys are ignored. The key names match the
        // ones loadJar posts in its cluster event.
        if (extInfoData.existsAndNotNull(ATTRIBUTE_JAR_VERSION)) {
            this.extInfo.put(ATTRIBUTE_JAR_VERSION, extInfoData.getString(ATTRIBUTE_JAR_VERSION));
        }
        if (extInfoData.existsAndNotNull(ATTRIBUTE_LOADED_DATE)) {
            this.extInfo.put(ATTRIBUTE_LOADED_DATE, extInfoData.getDate(ATTRIBUTE_LOADED_DATE));
        }
    }

    /**
     * 自动注入依赖Bean
     */
    private void autoMaticInjection() {
        // 加载私有字段的依赖Bean
        beans.forEach((beanName, beanDesc) -> {
            // Runs right after loadJar refilled beans from the JARs, so only JAR-loaded instances
            // are processed here.
            Class<?> objectClass = beanDesc.getObject().getClass();
            List<Field> fields = new ArrayList<>(16);
            // 取得本身对象的字段
            fields.addAll(Arrays.asList(objectClass.getDeclaredFields()));
            // 取得父类的字段
            Class<?> superClass = objectClass.getSuperclass();
            // Collects fields up to and including Object, so @Autowired fields inherited from
            // superclasses are injected too.
            while (superClass != null) {
                fields.addAll(Arrays.asList(superClass.getDeclaredFields()));
                superClass = superClass.getSuperclass();
            }
            try {
                for (Field field : fields) {
                    // 忽略静态属性
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    // Needed to read and write private fields; the finally block turns access off
                    // again even when injection fails.
                    field.setAccessible(true);
                    try {
                        Object tmpObject = field.get(beanDesc.getObject());
                        // Only fields that are still null are filled, so a value set by the
                        // constructor or a field initializer is kept.
                        if (tmpObject == null) {
                            Autowired autowired = field.getAnnotation(Autowired.class);
                            // 含有@Autowired注解
                            if (autowired != null) {
                                // A required field that cannot be resolved throws; the exception
                                // is wrapped below and ends the whole forEach, leaving beans
                                // already processed injected and the rest not. A field with
                                // required=false that cannot be resolved stays null.
                                Object fieldRefObject = internalGetBean(field);
                                if (autowired.required() && fieldRefObject == null) {
                                    throw new NoSuchBeanDefinitionException(ResolvableType.forClass(field.getType()));
                                }
                                field.set(beanDesc.getObject(), fieldRefObject);
                            }
                        }
                    } finally {
                        field.setAccessible(false);
                    }
                } // end for
            } catch (Exception ex) {
                throw new SystemException(ex.getMessage(), ex);
            }
        });
    } // end autoMaticInjection

    /**
     * 载入Jar文件
     */
    private DataRow loadJar() {
        DataRow resultRow = new DataRowImpl();
        // A code or message stored by an earlier failed load makes every call throw here until
        // reset removes them.
        int lastErrorCode = CurrencyMapUtils.getInt(extInfo, ATTRIBUTE_LAST_ERROR_CODE);
        // 最后错误消息
        String lastErrorMsg = CurrencyMapUtils.getString(extInfo, ATTRIBUTE_LAST_ERROR_MSG);
        // 检测是否有错误引发
        if (lastErrorCode != 0 || StringUtils.isNotEmpty(lastErrorMsg)) {
            // 5001 and 5002 rebuild their messages from the stored jar name; any other stored
            // error rethrows its stored message as is.
            if (lastErrorCode == ERROR_CODE_1) {// 读取JAR包处理阶段
                throw new SystemException(
                        messageHelper.getAsFormat("sys.msg.0388",
                                new Object[]{CurrencyMapUtils.getString(extInfo, ATTRIBUTE_JAR_NAME)}));
            } else if (lastErrorCode == ERROR_CODE_2) {// 项目代码检查阶段
                throw new SystemException(
                        messageHelper.getAsFormat("sys.msg.0389",
                                new Object[]{CurrencyMapUtils.getString(extInfo, ATTRIBUTE_JAR_NAME)}));
            } else {
                throw new SystemException(lastErrorMsg);
            }
        } // end if
        // Double-checked on the atomic flag, so only one thread loads and the others wait on this
        // monitor, then see loaded set to true.
        if (!loaded.get()) {
            synchronized (this) {
                if (!loaded.get()) {
                    // The JAR files are fetched and written to disk before the maps are cleared,
                    // so a failure while saving leaves the previous beans and extInfo in place.
                    Collection<String> jarFileNames = getJarAndSave();
                    {
                        // Clearing beans also drops the Spring beans that getBean cached, and
                        // clearing extInfo drops the old version, date and error data.
                        beans.clear();
                        extInfo.clear();
                    }
                    // 需要加载的Jar文件
                    if (!jarFileNames.isEmpty()) {
                        Collection<Class> classList = new ArrayList<>(16);
                        try {
                            // CoreUtils.getAnyOne picks one of the saved files; its project code
                            // and version stand for all the JARs that are loaded below.
                            DataRow jarInfoRow = getJarInfo(CoreUtils.getAnyOne(jarFileNames));
                            String apiVersion = jarInfoRow.getString("version");
                            String projectVersion = getProjectVersion();
                            boolean loadOption = true;
                            // 检查项目代码
                            checkJarInfo(jarInfoRow);
                            // 检查版本
                            if (StringUtils.isNotEmpty(apiVersion) && StringUtils.isNotEmpty(projectVersion)) {
                                long apiVersionInt = VersionUtils.toLong(apiVersion);
                                long projectVersionInt = VersionUtils.toLong(projectVersion);
                                // 判断接口的版本号是否高于项目的版本好
                                loadOption = apiVersionInt > projectVersionInt;
                            }
                            if (loadOption) {
                                // The version is recorded before any class loads, so a later
                                // failure can leave a jar_version in extInfo with no loaded_date.
                                extInfo.put(ATTRIBUTE_JAR_VERSION, apiVersion);
                                // 加载时间
                                Date loadDate = masterDaoHelper.getServerDateTime();
                                // One loader spans all JAR URLs, so a class in one JAR can refer
                                // to classes in another.
                                URL[] urlList = getJarURLs(jarFileNames);
                                ClassLoader targetLoader;
                                try (WpclClassLoader wpclClassLoader = new WpclClassLoader(urlList)) {
                                    targetLoader = wpclClassLoader;
                                    for (String jarFileName : jarFileNames) {
                                        // Each JAR adds its @ApiComponent classes to the same
                                        // list; a class name found in two JARs is added twice and
                                        // its later instance replaces the earlier one in beans.
                                        getJarClass(jarFileName, targetLoader, classList);
                                    }
                                }
                                // 遍历类对象列表
                                classList.forEach((theClass) -> {
                                    try {
                                        String beanName = theClass.getName();
                                        Constructor<?> defaultConstructor = theClass.getDeclaredConstructor();
                                        // 注册到Bean列表中
                                        beans.put(beanName, new BeanDesc(beanName, defaultConstructor.newInstance()));
                                        // 输出日志信息
                                        logger.info(String.format("Register Bean: '%s'", beanName));
                                    } catch (NoSuchMethodException
                                            | InstantiationException
                                            | IllegalAccessException
                                            | InvocationTargetException ex) {
                                        // 将反射异常转换为SystemException异常
                                        if (ex instanceof NoSuchMethodException) {
                                            throw new SystemException(
                                                    String.format("Class: %s does not have a default constructor.",
                                                            theClass.getName()));
                                        } else {
                                            throw new SystemException(ex.getMessage(), ex);
                                        }
                                    }
                                });
                                // 自动注入
                                autoMaticInjection();
                                // 写入JAR文件信息
                                extInfo.put(ATTRIBUTE_LOADED_DATE, loadDate);
                            }
                        } catch (JarLoadException ex) {
                            // A JarLoadException is recorded instead of thrown, so this call
                            // returns normally with no beans loaded, and the stored code makes the
                            // next loadJar throw.
                            extInfo.put(ATTRIBUTE_LAST_ERROR_CODE, ex.getCode());
                            extInfo.put(ATTRIBUTE_JAR_NAME, ex.getJarName());
                            extInfo.put(ATTRIBUTE_LAST_ERROR_MSG, ex.getMessage());
                        } catch (Exception ex) {
                            // Any other failure is recorded and also thrown at once, which skips
                            // the cluster event below; toString stands in when the exception has
                            // no message.
                            extInfo.put(ATTRIBUTE_LAST_ERROR_MSG, ex.getMessage() != null ? ex.getMessage() : ex.toString());
                            throw new SystemException(ex.getMessage(), ex);
                        } finally {
                            // 标识完成
                            loaded.set(true);
                        }
                    }
                    // 标识完成
                    loaded.set(true);
                    // 通知集群中其它的服务JAR加载信息
                    Params params = Params.create();
                    // Posted under the lock after each completed attempt, including ones that
                    // recorded a JarLoadException, so other servers learn the new version and load
                    // time.
                    params.setString("jar_version", CurrencyMapUtils.getString(extInfo, "jar_version"));
                    params.setDate("loaded_date", CurrencyMapUtils.getDate(extInfo, "loaded_date"));
                    params.setString("event_type", "api_jar_load_event");
                    eventHelper.post(params);
                }
            }
        } // end if
        // Always returns an empty row; callers act on the beans it registered.
        return resultRow;
    } // end loadJar()

    /**
     * 获得Jar包内所有标注@ApiComponent注解的class
     *
     * @param jarFileName Jar文件名称
     * @param classLoader 类加载器
     * @param classList   类对象列表(返回结果)
     */
    private void getJarClass(final String jarFileName, final ClassLoader classLoader, final Collection<Class> classList) {
        // Every .class entry is loaded through the shared loader, so one class that cannot be
        // loaded aborts the whole load.
        try {
            try (JarFile jarFile = new JarFile(jarFileName)) {
                Enumeration<JarEntry> enumeration = jarFile.entries();
                while (enumeration.hasMoreElements()) {
                    JarEntry jarEntry = enumeration.nextElement();
                    String name = jarEntry.getName();
                    // 加载所有Class对象
                    if (name.endsWith(CLASS_SUFFIX)) {
                        String className = name.substring(0, name.lastIndexOf('.')).replace('/', '.');
                        Class<?> classObject = classLoader.loadClass(className);
                        // Only classes that carry @ApiComponent become beans; other classes in the
                        // JAR are loaded but not collected.
                        if (classObject.isAnnotationPresent(ApiComponent.class)) {
                            classList.add(classObject);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    } // end getJarClass

    /**
     * 获取所有的Jar文件并保存到本地
     *
     * @return 返回Jar文件名称(绝对路径)
     */
    private Collection<String> getJarAndSave() {
        Collection<String> resultList = new ArrayList<>(16);
        // @formatter:off
        String sql = "select a.version_code,a.version_name,a.is_valid,b.att_code,b.att_st_type\n"
                + "from bs_wpcl_jar a\n"
                + "left join ims_atts b on a.global_id=b.att_ref_id\n"
                + "where a.is_valid=:is_valid\n"
                + "order by a.version_code desc";
        // @formatter:on
        DataTable table = masterDaoHelper.select(sql, DataRowImpl.create().setString("is_valid", "y"));
        // The cache directory is created and emptied only when valid rows exist; subdirectories
        // are kept and only plain files are deleted.
        if (table.isNotEmpty()) {
            String jarCacheDir = getJarCacheDir();
            // 建立目录
            new File(jarCacheDir).mkdirs();

            // 清空原有的JAR文件
            File jarCacheDirFile = new File(jarCacheDir);
            File[] files = jarCacheDirFile.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        } // end if
        // 读取Jar文件
        table.forEach(jarRow -> {
            // The row, which carries att_code and att_st_type from the join, is passed to
            // attHelper.getData with fetch_all_data set; the returned row must supply att_name and
            // att_data.
            jarRow.setString("fetch_all_data", "y");
            DataRow dataRow = attHelper.getData(jarRow);
            // 输出Jar缓存文件路径
            String jarFileName = getJarCacheDir() + File.separator + dataRow.getString("att_name");
            // 将文件保存到本地目录中
            try (FileOutputStream fileOutputStream = new FileOutputStream(jarFileName)) {
                // 保存文件
                fileOutputStream.write(dataRow.getBytes("att_data"));
            } catch (Exception ex) {
                // A write failure aborts the save, leaving the files already written in the cache
                // directory.
                throw new SystemException(ex.getMessage(), ex);
            }
            // Paths follow version_code in descending order; two rows with the same att_name write
            // the same file twice and add that path twice.
            resultList.add(jarFileName);
        });
        return resultList;
    } // end getJarAndSave

    /**
     * 取得URL地址列表
     *
     * @param jarFileNames 文件名称
     * @return 返回文件资源URL对象
     */
    private URL[] getJarURLs(final Collection<String> jarFileNames) {
        int i = 0;
        // The array is sized to the collection and filled in iteration order, so each URL sits at
        // the position of its file name.
        URL[] urlList = new URL[jarFileNames.size()];
        try {
            for (String jarFileName : jarFileNames) {
                urlList[i++] = new URL("file", null, jarFileName);
            }
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
        return urlList;
    }

    /**
     * 取得本地缓存目录地址
     *
     * @return 返回获取的本地地址
     */
    private String getJarCacheDir() {
        // Including the server port gives each server instance on a host its own directory, e.g.
        // port 8080 gives APP_TMP_DIR/8080/jarCache.
        return Constants.APP_TMP_DIR + File.separator +
                Integer.toString(configHelper.getServerPort()) +
                File.separator + "jarCache";
    }

    /**
     * 获取内部引用类的对象
     * 1)如果有@Qualifier定义则为@Qualifier属性字段
     * 2)如果无@Qualifier定义则为默认的适配该类型的对象
     *
     * @param field 字段对象
     * @return 返回Bean对象
     */
    private Object internalGetBean(final Field field) {
        // Looks up the field's declared type name in beans, so a JAR bean is matched only when the
        // field type is exactly its class, not an interface it implements.
        Object result = null;
        String className = field.getType().getName();
        // 从已注册的Bean列表中获取
        BeanDesc beanDesc = beans.get(className);
        // 非JAR文件加载
        if (beanDesc == null) {
            try {
                // 获取Spring注入的Bean
                Object beanObject = null;
                // 检测是否含有@Qualifier
                Qualifier qualifier = field.getAnnotation(Qualifier.class);
                // A non-empty @Qualifier value selects a Spring bean by name; otherwise the Spring
                // bean is looked up by the field's type.
                if (qualifier != null && StringUtils.isNotEmpty(qualifier.value())) {
                    beanObject = appBeanContext.getBean(qualifier.value());
                } else {
                    beanObject = appBeanContext.getBean(field.getType());
                }
                // 包装获取到的Bean对象
                beanDesc = new BeanDesc(CoreUtils.generateBeanName(className), beanObject);
            } catch (NoSuchBeanDefinitionException ex) {
                // IGNORE
            }
        }
        // Stays null when nothing matched, which autoMaticInjection treats as missing for required
        // fields.
        if (beanDesc != null) {
            result = beanDesc.getObject();
        }
        return result;
    }  // end method

    /**
     * Bean描述类
     * 如Bean Name(名称),Bean Object(对象)
     */
    static class BeanDesc {
        /**
         * Bean 名称
         */
        private final String name;
        /**
         * 对象实例
         */
        private Object object;

        /**
         * 构造函数
         *
         * @param beanName Bean 名称
         * @param beanObject   对象实例
         */
        public BeanDesc(final String beanName, final Object beanObject) {
            // The name is fixed once set; only the instance can be replaced, through setObject.
            this.name = beanName;
            this.object = beanObject;
        }

        /**
         * Bean 名称
         *
         * @return 返回Bean名称
         */
        public String getName() {
            return name;
        }

        /**
         * 对象实例
         *
         * @return Returns the object.
         */
        public Object getObject() {
            return object;
        }

        /**
         * 设置对象实例
         *
         * @param object 对象实例
         */
        public void setObject(final Object object) {
            this.object = object;
        }
    }  // End Class BeanDesc

    /**
     * Jar包载入异常类
     */
    public static class JarLoadException extends SystemException {
        /**
         * 造成异常的Jar文件名称
         */
        private String jarName = "";

        /**
         * jarName stays "" until setJarName is called; loadJar stores it under ATTRIBUTE_JAR_NAME
         * to rebuild messages on later calls.
         */
        public JarLoadException(final int code, final String message) {
            super(code, message);
        }
        /**
         * 构造函式
         *
         * @param errorCode 错误编号
         * @param errorMsg  错误讯息
         * @param cause     the cause (which is saved for later retrieval by the {@link
         *                  Throwable#getCause()} method). (A <tt>null</tt> value is permitted, and indicates that the
         *                  cause is nonexistent or unknown.)
         */
        public JarLoadException(final int errorCode, final String errorMsg, final Throwable cause) {
            // Keeps the underlying exception, used for ZipException failures, as the cause.
            super(errorCode, errorMsg, cause);
        }
        /**
         * 引发JAR文件错误
         *
         * @return 返回Jar名称
         */
        public String getJarName() {
            return jarName;
        }
        /**
         * 设置JAR文件名称
         *
         * @param jarName JAR文件名称
         */
        public void setJarName(final String jarName) {
            // Every throw in this helper sets the short file name right after construction.
            this.jarName = jarName;
        }
    } // end JarLoadException

    /**
     * 调用Bean方法(参数为DataRow)
     *
     * @param className  类名
     * @param methodName 方法名称
     * @param request    传递参数
     */
    public DataRow invoke(final String className, final String methodName, final DataRow request) {
        // Loads the JARs first if needed, so the first call may do the full load.
        loadJar();
        // Wraps the request into a one-element array typed DataRow.class, so the target must
        // declare a method taking exactly one DataRow and return a DataRow or null.
        return (DataRow) invoke(className, methodName, new DataRow[] { request }, new Class<?>[] { DataRow.class });

    } // end invoke(1)

    /**
     * 单个操作
     *
     * @param className    类名
     * @param methodName   方法名称
     * @param args         传递参数
     * @param paramsTypes  参数类别(如DataRow[].class,DataRow.class)
     * @return 返回绑定的数据
     */
    public Object invoke(
            final String className,
            final String methodName,
            final Object[] args,
            final Class<?>[] paramsTypes) {
        // A stored load error throws here before any bean is looked up.
        loadJar();
        try {
            // A NoSuchBeanDefinitionException from getBean is not caught below and reaches the
            // caller unwrapped.
            Object object = getBean(className);
            // getDeclaredMethod finds only methods declared on the bean's own class, with exactly
            // these parameter types; inherited methods are not found.
            Method method = object.getClass().getDeclaredMethod(methodName, paramsTypes);
            // Lets private and package-private methods be called as well.
            method.setAccessible(true);
            return method.invoke(object, args);
        } catch (IllegalAccessException ex) {
            throw new SystemException(ex.getMessage(), ex);
        } catch (InvocationTargetException | NoSuchMethodException ex) {
            // The exception thrown by the called method is unwrapped: a ClientConfirmException is
            // rethrown unchanged so the caller can ask for confirmation, and anything else is
            // wrapped with its own message.
            if (ex instanceof InvocationTargetException) {
                InvocationTargetException tex = (InvocationTargetException) ex;
                if (tex.getTargetException() != null) {
                    boolean needConfirm = tex.getTargetException() instanceof ClientConfirmException;
                    if (needConfirm) {
                        throw (ClientConfirmException) tex.getTargetException();
                    } else {
                        throw new SystemException(
                                tex.getTargetException().getMessage(),
                                tex.getTargetException());
                    }
                } else {
                    throw new SystemException(ex.getMessage(), ex);
                }
            } else {
                // A missing method becomes a SystemException carrying the NoSuchMethodException.
                throw new SystemException(ex.getMessage(), ex);
            }
        }
    } // end invoke(2)
}
