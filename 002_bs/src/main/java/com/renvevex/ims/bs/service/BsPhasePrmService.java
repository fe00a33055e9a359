package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 作业参数服务
 */
public class BsPhasePrmService implements BaseCache {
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

    @Autowired
    private MessageHelper messageHelper;
    /**
     * 数据操作工具类, 注入
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * 获取公司作业参数, 无默认值
     *
     * @param orgCode       公司代码
     * @param phaseCode     作业代码
     * @param phasePrmCode 作业参数键
     * @param notEmpty      参数值不能为空
     * @return 作业参数值
     * @throws SystemException ex
     */
    public String getString(final String orgCode, final String phaseCode, final String phasePrmCode,final boolean notEmpty) throws SystemException {
        // 获取作业参数
        String defaultPrmValue = "";
        final DataRow params = new DataRowImpl();
        params.setString("org_code",orgCode);
        params.setString("phase_code", phaseCode);
        params.setString("phase_prm_code", phasePrmCode);
        final String sql = "select org_code,phase_code,phase_prm_code,phase_prm_value,phase_prm_name_key from bs_phase_prm\n" +
                "where org_code=:org_code and phase_code=:phase_code and phase_prm_code=:phase_prm_code";
        //执行sql
        final DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        // No row exists for this company and phase, so the lookup falls back to defaults stored
        // under org code "." and phase code ".". Defaults are keyed by parameter code only, so one
        // default serves every company and phase. An existing row always wins, even when its value
        // is empty.
        if(dataRow == null){
            // 查各个公司都有的默认参数
            if(!defaultLoaded){
                // Double-checked load. The volatile flag is set only after the map is filled, so
                // threads that read it as true outside the lock also see the entries.
                synchronized(this){
                    if(!defaultLoaded){
                        // 查各个公司都有的默认参数
                        final String selectSql = "select phase_prm_code,phase_prm_value from bs_phase_prm\n" +
                                "where org_code=:org_code and phase_code=:phase_code";
                        final DataRow selectParams = new DataRowImpl();
                        selectParams.setString("org_code", ".");
                        selectParams.setString("phase_code", ".");
                        final DataTable dataTable = masterDaoHelper.select(selectSql, selectParams);
                        // A new map is filled and then swapped in, so codes removed from the table
                        // stop resolving after reset().
                        final Map<String, String> loaded = new ConcurrentHashMap<>();
                        dataTable.forEach(dr -> loaded.put(dr.getString("phase_prm_code"),dr.getString("phase_prm_value")));
                        defaultValues = loaded;
                        defaultLoaded = true;
                    }
                }
            }
            final Object prmValue = defaultValues.get(phasePrmCode);
            // The code is defined neither for this company and phase nor in the defaults.
            if(prmValue == null){
                throw new SystemException(messageHelper.getAsFormat("common.undefined",
                        new Object[]{messageHelper.get("column.phase_prm_code"),phasePrmCode}));
            }else{
                defaultPrmValue = prmValue.toString();
            }
        }
        // 返回作业参数值
        final String prmValue = (dataRow != null) ? dataRow.getString("phase_prm_value") : defaultPrmValue;
        // 数据校验
        if(StringUtils.isEmpty(prmValue) && notEmpty){
            // The message names the phase, not the company.
            final StringBuilder phasePrmCodeNameMessage = new StringBuilder();
            phasePrmCodeNameMessage.append("phase_prm_name_key.");
            phasePrmCodeNameMessage.append(phasePrmCode);
            final String phasePrmCodeName = messageHelper.get(phasePrmCodeNameMessage.toString());
            throw new SystemException(messageHelper.getAsFormat("bs.msg.0332",
                    new Object[]{phasePrmCodeName,phaseCode}));
        }
        return prmValue;
    }


    /**
     * 获取公司作业参数
     *
     * @param orgCode      公司代码
     * @param phaseCode    作业代码
     * @param prmCode      作业参数键
     * @param defaultValue 作业参数的默认值,如果公司没有配置该参数,返回设置的默认值
     * @return 作业参数值
     * @throws SystemException ex
     */
    public String getStringDef(final String orgCode, final String phaseCode, final String prmCode,final String defaultValue) throws SystemException {
        // Unlike BsOrgPrmService, this value is not trimmed. A whitespace-only value is returned
        // as is instead of defaultValue.
        final String value =this.getString(orgCode,phaseCode, prmCode,false);
        return StringUtils.isNotEmpty(value)?value:defaultValue;
    }

    /**
     * 获取INT作业参数
     *
     * @param orgCode  公司代码
     * @param phaseCode 作业代码
     * @param prmCode  作业参数键
     * @param notEmpty 作业参数值不能为空
     * @return INT型作业参数
     * @throws SystemException ex
     */
    public int getInt(final String orgCode, final String phaseCode, final String prmCode,final boolean notEmpty) throws SystemException {
        try{
            final String value = this.getString(orgCode,phaseCode, prmCode,notEmpty).trim();
            // An empty value gives 0 only when notEmpty is false. Otherwise getString has already
            // thrown.
            return StringUtils.isNotEmpty(value) ?Integer.parseInt(value):0;
        }catch(final NumberFormatException e){
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取INT作业参数
     *
     * @param orgCode      公司代码
     * @param phaseCode    作业代码
     * @param prmCode      作业参数键
     * @param defaultValue 作业参数的默认值,如果公司没有配置该参数,返回设置的默认值
     * @return INT型作业参数
     * @throws SystemException ex
     */
    public int getIntDef(final String orgCode, final String phaseCode, final String prmCode,final int defaultValue) throws SystemException {
        try{
            final String value = this.getString(orgCode,phaseCode, prmCode,false).trim();
            // An unparseable value throws instead of falling back to defaultValue. Only an empty
            // trimmed value falls back.
            return StringUtils.isNotEmpty(value) ?Integer.parseInt(value):defaultValue;
        }catch(final NumberFormatException e){
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取long公司作业参数
     *
     * @param orgCode  公司代码
     * @param phaseCode 作业代码
     * @param prmCode  作业参数键
     * @param notEmpty 作业参数值不能为空
     * @return long型作业参数
     * @throws SystemException ex
     */
    public long getLong(final String orgCode, final String phaseCode, final String prmCode,final boolean notEmpty) throws SystemException {
        try{
            final String value = this.getString(orgCode,phaseCode, prmCode,notEmpty).trim();
            return StringUtils.isNotEmpty(value) ?Long.parseLong(value):0;
        }catch(final NumberFormatException e){
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取long公司作业参数
     *
     * @param orgCode      公司代码
     * @param phaseCode    作业代码
     * @param prmCode      作业参数键
     * @param defaultValue 作业参数的默认值,如果公司没有配置该参数,返回设置的默认值
     * @return long型作业参数
     * @throws SystemException ex
     */
    public long getLongDef(final String orgCode, final String phaseCode, final String prmCode,final long defaultValue) throws SystemException {
        try{
            final String value = this.getString(orgCode,phaseCode, prmCode,false).trim();
            return StringUtils.isNotEmpty(value) ?Long.parseLong(value):defaultValue;
        }catch(final NumberFormatException e){
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取numeric 作业参数
     *
     * @param orgCode  公司代码
     * @param phaseCode 作业代码
     * @param prmCode  作业参数键
     * @param notEmpty 作业参数值不能为空
     * @return Numeric型作业参数
     * @throws SystemException ex
     */
    public BigDecimal getNumeric(final String orgCode, final String phaseCode, final String prmCode,final boolean notEmpty) throws SystemException {
        try{
            final String value = this.getString(orgCode,phaseCode, prmCode,notEmpty).trim();
            // The text is parsed as written, so "2.0" keeps scale 1. An empty value gives
            // BigDecimal.ZERO.
            return StringUtils.isNotEmpty(value) ?new BigDecimal(value):BigDecimal.ZERO;
        }catch(final NumberFormatException e){
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取Numeric作业参数
     *
     * @param orgCode      公司代码
     * @param phaseCode    作业代码
     * @param prmCode      作业参数键
     * @param defaultValue 作业参数的默认值,如果公司没有配置该参数,返回设置的默认值
     * @return numeric型作业参数
     * @throws SystemException ex
     */
    public BigDecimal getNumericDef(final String orgCode, final String phaseCode, final String prmCode,final BigDecimal defaultValue) throws SystemException {
        try{
            final String value = this.getString(orgCode,phaseCode, prmCode,false).trim();
            return StringUtils.isNotEmpty(value) ?new BigDecimal(value):defaultValue;
        }catch(final NumberFormatException e){
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取Date作业参数
     *
     * @param orgCode  公司代码
     * @param phaseCode 作业代码
     * @param prmCode  作业参数键
     * @param notEmpty 作业参数值不能为空
     * @return DATE型作业参数
     * @throws SystemException ex
     */
    public Date getDate(final String orgCode, final String phaseCode, final String prmCode,final boolean notEmpty) throws SystemException {
        try{
            // A new formatter is created per call because SimpleDateFormat is not thread-safe. The
            // value is not trimmed, and an empty one yields null.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String value = this.getString(orgCode,phaseCode, prmCode,notEmpty);
            return StringUtils.isNotEmpty(value) ?simpleDateFormat.parse(value):null;
        }catch(final ParseException e){
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 作业参数是数组列表，并且包含了元素
     *
     * @param orgCode   公司代码
     * @param phaseCode 作业代码
     * @param prmCode   作业参数键
     * @param values    要判断的参数值列表
     * @return 元素在列表里面返回true，否则返回false
     * @throws SystemException ex
     */
    public boolean contain(final String orgCode, final String phaseCode, final String prmCode, final Object... values) throws SystemException {
        // The raw, untrimmed value is passed on. An undefined code throws first.
        return BsUtils.includeElement(this.getString(orgCode,phaseCode, prmCode,false), values);
    }


    @Override
    public void reset() {
        // This only clears the flag. Old defaults stay until the next row miss reloads them.
        // Specific rows are always read from the database.
        defaultLoaded = false;
        logger.info("reset.");
    }


}
