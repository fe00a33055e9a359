/*
 * Looks one key up in as many as three application.properties files on every call, with no
 * caching. The classpath copy is read first, then the file in the application user directory, then
 * the one in its config subdirectory. A later file's value replaces the earlier one only when it
 * is non-empty, so the config subdirectory wins. Read errors are rethrown as SystemException.
 */
package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.exception.SystemException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * 该类用于读取 application.properties 文件配置信息。<br/>
 * 优先从:
 * /config/application.properties中读取。
 * 其次：/application.properties中读取
 * 最后：classpath将配置文件打进 jar包时读取。
 */
public class ApplicationPropertiesUtils {

    public static final String CONFIG_FILE_NAME = "application.properties";

    /**
     * 获取指定key数据
     *
     * @param key 属性key
     * @return 返回 key对应的属性值 , 不存在则返回空字符串
     */
    public static String getString(final String key) {
        // A key found in none of the files comes back as this empty string.
        String value = "";
        try (InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(CONFIG_FILE_NAME)) {
            // 默认配置文件读取
            if (stream != null) {
                value = get(stream, key);
            }
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
        // application.properties 外部文件优先read
        String configFileName = Constants.APP_USER_DIR + File.separator + CONFIG_FILE_NAME;
        File configFile = new File(configFileName);
        // Example: classpath key=a, user-directory file key=b, and a config file lacking the key
        // gives b.
        if (configFile.exists()) {
            try (FileInputStream inputStream = new FileInputStream(configFileName);) {
                String v = get(inputStream, key);
                if (StringUtils.isNotEmpty(v)) {
                    value = v;
                }
            } catch (IOException ex) {
                throw new SystemException(ex.getMessage(), ex);
            }
        }
        // /config/application.properties 外部文件优先read
        configFileName = Constants.APP_USER_DIR + File.separator + "config" + File.separator + CONFIG_FILE_NAME;
        configFile = new File(configFileName);
        if (configFile.exists()) {
            try (FileInputStream inputStream = new FileInputStream(configFileName);) {
                String v = get(inputStream, key);
                if (StringUtils.isNotEmpty(v)) {
                    value = v;
                }
            } catch (IOException ex) {
                throw new SystemException(ex.getMessage(), ex);
            }
        }
        return value;
    }

    /**
     * Loads the whole stream into a fresh Properties and returns the value's text, or "" when the
     * key is absent.
     */
    private static String get(final InputStream stream, final String key) throws IOException {
        Properties properties = new Properties();
        properties.load(stream);
        Object value = properties.get(key);
        return value != null ? value.toString() : "";
    }

}
