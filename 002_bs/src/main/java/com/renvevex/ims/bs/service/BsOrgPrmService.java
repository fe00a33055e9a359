package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 公司参数服务
 */
public class BsOrgPrmService implements BaseCache {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * 参数拼接字符串
     */
    public static final String PRM_SPLIT_STR = ",";

    /**
     * 默认参数值
     */
    private volatile Map<String, String> defaultValues = new ConcurrentHashMap<>();
    /**
     * 是否已经加载默认参数
     */
    private volatile boolean defaultLoaded = false;
    /**
     * 国际化工具类,注入
     */
    @Autowired
    private MessageHelper messageHelper;
    /**
     * 数据库访问工具类,注入
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /**
     * 获取全局参数, 无默认值
     *
     * @param prmCode  参数键
     * @param notEmpty 参数值不能为空
     * @return 全局参数值
     * @throws SystemException ex
     */
    public String getString(final String prmCode, final boolean notEmpty) throws SystemException {
        // 获取全局参数
        final String sql = "select global_prm_code,global_prm_value from bs_global_prm where global_prm_code=:global_prm_code";
        final DataRow params = new DataRowImpl();
        params.setString("global_prm_code", prmCode);
        // 数据校验
        final DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        // A missing row is always an error, whatever notEmpty says. Global parameters have no
        // fallback defaults.
        if (dataRow == null) {
            throw new SystemException(messageHelper.getAsFormat("common.undefined",
                    new Object[]{messageHelper.get("column.global_prm_code"), prmCode}));
        } else {
            // An empty value is returned unchanged when notEmpty is false.
            if (dataRow.existsAndIsEmpty("global_prm_value") && notEmpty) {
                throw new SystemException(messageHelper.getAsFormat("bs.msg.0330",
                        new Object[]{messageHelper.get("global_prm_name_key." + prmCode)}));
            }
        }
        return dataRow.getString("global_prm_value");
    }

    /**
     * 获取全局参数
     *
     * @param prmCode     参数键
     * @param defaultValue 参数的默认值,如果系统没有配置该参数,返回设置的默认值
     * @return 全局参数值
     * @throws SystemException ex
     */
    public String getStringDef(final String prmCode,final String defaultValue) throws SystemException {
        // The default replaces only an empty or whitespace-only value. An undefined code still
        // throws from getString.
        final String value = this.getString(prmCode,false).trim();
        return StringUtils.isNotEmpty(value) ? value : defaultValue;
    }


    /**
     * 获取公司参数, 无默认值
     *
     * @param orgCode  公司代码
     * @param prmCode  参数键
     * @param notEmpty 参数值不能为空
     * @return 公司参数值
     * @throws SystemException ex
     */
    public String getString(final String orgCode, final String prmCode, final boolean notEmpty) throws SystemException {
        // 获取公司参数
        String defaultPrmValue = "";
        final DataRow params = new DataRowImpl();
        params.setString("org_code", orgCode);
        params.setString("org_prm_code", prmCode);
        final String sql = "select org_code,org_prm_code,org_prm_value from bs_org_prm\nwhere org_code=:org_code and org_prm_code=:org_prm_code";
        final DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        if (dataRow == null) {
            // 查各个公司都有的默认参数
            if (!defaultLoaded) {
                synchronized (this) {
                    if (!defaultLoaded) {
                        final String defSelectSql = "select org_prm_code,org_prm_value from bs_org_prm\nwhere org_code=:org_code";
                        final DataRow selectParams = new DataRowImpl();
                        // Rows under org code "." hold the defaults shared by every company. They
                        // are keyed by parameter code alone.
                        selectParams.setString("org_code", ".");
                        final DataTable dataTable = masterDaoHelper.select(defSelectSql, selectParams);
                        // A new map is filled and then swapped in, so codes deleted from the table
                        // since the last load stop resolving after reset().
                        final Map<String, String> loaded = new ConcurrentHashMap<>();
                        // 保存默认值
                        dataTable.forEach(row -> loaded.put(row.getString("org_prm_code"),row.getString("org_prm_value")));
                        defaultValues = loaded;
                        // The flag is set only after the map is filled. Because it is volatile, a
                        // thread that sees true outside the lock also sees the loaded entries.
                        defaultLoaded = true;
                    }
                }
            }
            final Object prmValue = defaultValues.get(prmCode);
            // The code is defined neither for the company nor in the "." defaults.
            if (prmValue == null) {
                throw new SystemException(messageHelper.getAsFormat("common.undefined",
                        new Object[]{messageHelper.get("column.org_prm_code"), prmCode}));
            } else {
                defaultPrmValue = prmValue.toString();
            }
        }
        // A company row always wins, even when its value is empty or null. The "." default is used
        // only when no company row exists at all, so clearing a company value does not bring the
        // default back.
        final String prmValue = (dataRow != null) ? dataRow.getString("org_prm_value") : defaultPrmValue;
        // 数据校验
        if (StringUtils.isEmpty(prmValue) && notEmpty) {
            // The message names the requested company even when the empty value came from the
            // defaults.
            throw new SystemException(messageHelper.getAsFormat("bs.msg.0331",
                    new Object[]{messageHelper.get("org_prm_name_key." + prmCode), orgCode}));
        }
        return prmValue;
    }

    /**
     * 获取公司参数
     *
     * @param orgCode      公司代码
     * @param prmCode      参数键
     * @param defaultValue 参数的默认值,如果公司没有配置该参数,返回设置的默认值
     * @return 公司参数值
     * @throws SystemException ex
     */
    public String getStringDef(final String orgCode, final String prmCode, final String defaultValue) throws SystemException {
        // Same rule as the global version: an undefined code throws instead of returning the
        // default. The value is trimmed first, so "  " yields defaultValue.
        final String value = this.getString(orgCode, prmCode,false).trim();
        return StringUtils.isNotEmpty(value) ? value : defaultValue;
    }


    /**
     * 获取INT类型全局参数
     *
     * @param prmCode         参数键
     * @param notEmpty 参数值不能为空
     * @return INT类型全局参数值
     * @throws SystemException ex
     */
    public int getInt(final String prmCode, final boolean notEmpty) throws SystemException {
        try {
            final String value = this.getString(prmCode,notEmpty).trim();
            // An empty value maps to 0 only when notEmpty is false. Otherwise getString has
            // already thrown.
            return StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : 0;
        } catch (final NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取INT类型全局参数
     *
     * @param prmCode         参数键
     * @param defaultValue 参数的默认值,如果系统没有配置该参数,返回设置的默认值
     * @return INT类型全局参数值
     * @throws SystemException ex
     */
    public int getIntDef(final String prmCode,final int defaultValue) throws SystemException {
        try {
            final String value = this.getString(prmCode,false).trim();
            // An unparseable value throws and is not replaced by the default. For example "12 "
            // gives 12, but "1.5" throws.
            return StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : defaultValue;
        } catch (final NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取INT公司参数
     *
     * @param orgCode  公司代码
     * @param prmCode  参数键
     * @param notEmpty 参数值不能为空
     * @return INT型公司参数
     * @throws SystemException ex
     */
    public int getInt(final String orgCode, final String prmCode, final boolean notEmpty) throws SystemException {
        try {
            final String value = this.getString(orgCode, prmCode,notEmpty).trim();
            // Same rules as the global getInt: empty gives 0, and a non-integer or out-of-range
            // value throws.
            return StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : 0;
        } catch (final NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取INT公司参数
     *
     * @param orgCode      公司代码
     * @param prmCode      参数键
     * @param defaultValue 参数的默认值,如果公司没有配置该参数,返回设置的默认值
     * @return INT型公司参数
     * @throws SystemException ex
     */
    public int getIntDef(final String orgCode, final String prmCode,final int defaultValue) throws SystemException {
        try {
            final String value = this.getString(orgCode, prmCode,false).trim();
            return StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : defaultValue;
        } catch (final NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取long类型全局参数
     *
     * @param prmCode         参数键
     * @param notEmpty 参数值不能为空
     * @return long类型全局参数值
     * @throws SystemException ex
     */
    public long getLong(final String prmCode,final boolean notEmpty) throws SystemException {
        try {
            final String value = this.getString(prmCode,notEmpty).trim();
            // A value outside the long range throws like any other malformed number. An empty
            // value gives 0.
            return StringUtils.isNotEmpty(value) ? Long.parseLong(value) : 0;
        } catch (final NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取long类型全局参数
     *
     * @param prmCode         参数键
     * @param defaultValue 参数的默认值,如果系统没有配置该参数,返回设置的默认值
     * @return long类型全局参数值
     * @throws SystemException ex
     */
    public long getLongDef(final String prmCode,final long defaultValue) throws SystemException {
        try {
            final String value = this.getString(prmCode,false).trim();
            return StringUtils.isNotEmpty(value) ? Long.parseLong(value) : defaultValue;
        } catch (final NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取long公司参数
     *
     * @param orgCode  公司代码
     * @param prmCode  参数键
     * @param notEmpty 参数值不能为空
     * @return long型公司参数
     * @throws SystemException ex
     */
    public long getLong(final String orgCode, final String prmCode, final boolean notEmpty) throws SystemException {
        try {
            final String value = this.getString(orgCode, prmCode,notEmpty).trim();
            return StringUtils.isNotEmpty(value) ? Long.parseLong(value) : 0;
        } catch (final NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取long公司参数
     *
     * @param orgCode      公司代码
     * @param prmCode      参数键
     * @param defaultValue 参数的默认值,如果公司没有配置该参数,返回设置的默认值
     * @return long型公司参数
     * @throws SystemException ex
     */
    public long getLongDef(final String orgCode, final String prmCode,final long defaultValue) throws SystemException {
        try {
            final String value = this.getString(orgCode, prmCode,false).trim();
            return StringUtils.isNotEmpty(value) ? Long.parseLong(value) : defaultValue;
        } catch (final NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取Numeric类型全局参数
     *
     * @param prmCode         参数键
     * @param notEmpty 参数值不能为空
     * @return Numeric类型全局参数
     * @throws SystemException ex
     */
    public BigDecimal getNumeric(final String prmCode,final boolean notEmpty) throws SystemException {
        try {
            final String value = this.getString(prmCode,notEmpty).trim();
            // The text is parsed as written, so "1.50" keeps scale 2 and is not equals() to 1.5.
            return StringUtils.isNotEmpty(value) ? new BigDecimal(value) : BigDecimal.ZERO;
        } catch (final NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取Numeric类型全局参数
     *
     * @param prmCode         参数键
     * @param defaultValue 参数的默认值,如果系统没有配置该参数,返回设置的默认值
     * @return Numeric类型全局参数
     * @throws SystemException ex
     */
    public BigDecimal getNumericDef(final String prmCode,final BigDecimal defaultValue) throws SystemException {
        try {
            final String value = this.getString(prmCode,false).trim();
            return StringUtils.isNotEmpty(value) ? new BigDecimal(value) : defaultValue;
        } catch (final NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取Numeric公司参数
     *
     * @param orgCode  公司代码
     * @param prmCode  参数键
     * @param notEmpty 参数值不能为空
     * @return Numeric型公司参数
     * @throws SystemException ex
     */
    public BigDecimal getNumeric(final String orgCode, final String prmCode, final boolean notEmpty) throws SystemException {
        try {
            final String value = this.getString(orgCode, prmCode,notEmpty).trim();
            return StringUtils.isNotEmpty(value) ? new BigDecimal(value) : BigDecimal.ZERO;
        } catch (final NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取Numeric公司参数
     *
     * @param orgCode      公司代码
     * @param prmCode      参数键
     * @param defaultValue 参数的默认值,如果公司没有配置该参数,返回设置的默认值
     * @return Numeric型公司参数
     * @throws SystemException ex
     */
    public BigDecimal getNumericDef(final String orgCode, final String prmCode,final BigDecimal defaultValue) throws SystemException {
        try {
            final String value = this.getString(orgCode, prmCode,false).trim();
            return StringUtils.isNotEmpty(value) ? new BigDecimal(value) : defaultValue;
        } catch (final NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取DATE类型全局参数
     *
     * @param prmCode         参数键
     * @param notEmpty 参数值不能为空
     * @return DATE类型全局参数值
     * @throws SystemException ex
     */
    public Date getDate(final String prmCode, final boolean notEmpty) throws SystemException {
        try {
            // A new formatter is created on every call, because SimpleDateFormat keeps mutable
            // state and must not be shared across threads. Unlike the numeric getters, this value
            // is not trimmed. An empty value yields null.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String value = this.getString(prmCode,notEmpty);
            return StringUtils.isNotEmpty(value) ? simpleDateFormat.parse(value) : null;
        } catch (final ParseException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取Date公司参数
     *
     * @param orgCode  公司代码
     * @param prmCode  参数键
     * @param notEmpty 参数值不能为空
     * @return Date型公司参数
     * @throws SystemException ex
     */
    public Date getDate(final String orgCode, final String prmCode, final boolean notEmpty) throws SystemException {
        try {
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String value = this.getString(orgCode, prmCode,notEmpty);
            return StringUtils.isNotEmpty(value) ? simpleDateFormat.parse(value) : null;
        } catch (final ParseException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 全局参数是数组列表，并且包含了元素
     *
     * @param prmCode 参数键
     * @param values   要判断的参数值列表
     * @return 元素在列表里面返回true，否则返回false
     * @throws SystemException ex
     */
    public boolean contain(final String prmCode, final Object... values) throws SystemException {
        // The raw, untrimmed value is passed on. An undefined code throws before any element is
        // checked.
        return BsUtils.includeElement(this.getString(prmCode,false), values);
    }

    /**
     * 公司参数是数组列表，并且包含了元素
     *
     * @param orgCode 公司代码
     * @param prmCode 公司参数代码
     * @param values   要判断的参数值列表
     * @return 元素在列表里面返回true，否则返回false
     * @throws SystemException ex
     */
    public boolean contain(final String orgCode, final String prmCode, final Object... values) throws SystemException {
        return BsUtils.includeElement(this.getString(orgCode, prmCode,false), values);
    }

    /**
     * 获取全局参数列表, 无默认值
     * @param prmCode  参数键
     * @param notEmpty 参数值不能为空
     * @return 全局参数值
     * @throws SystemException ex
     */
    public List<String> getList(final String prmCode, final boolean notEmpty) throws SystemException {
        final String value = this.getString(prmCode,notEmpty);
        // Null, empty and whitespace-only values all give a new empty, mutable list.
        if (StringUtils.isBlank(value)){
            return new ArrayList<>(16);
        }
        // Elements are not trimmed, and String.split drops trailing empty parts. For example "A,
        // B,,C,," becomes ["A", " B", "", "C"].
        return Arrays.stream(value.split(PRM_SPLIT_STR)).collect(Collectors.toList());
    }

    /**
     * 获取公司参数列表, 无默认值
     * @param orgCode  公司代码
     * @param prmCode  参数键
     * @param notEmpty 参数值不能为空
     * @return 公司参数值
     * @throws SystemException ex
     */
    public List<String> getList(final String orgCode, final String prmCode, final boolean notEmpty) throws SystemException {
        final String value = this.getString(orgCode, prmCode,notEmpty);
        if (StringUtils.isBlank(value)){
            return new ArrayList<>(16);
        }
        return Arrays.stream(value.split(PRM_SPLIT_STR)).collect(Collectors.toList());
    }

    @Override
    public void reset() {
        // This only drops the flag. The map keeps its old entries until the next company-row miss
        // reloads it. Company rows are never cached and are always read from the database.
        defaultLoaded = false;
        logger.info("reset.");
    }


}
