/*
 * Reads document-type parameters for the warehouse. It prefers the value stored for an
 * organization and document type in wms_ro_type_prm, and falls back to the
 * organization-independent default in wms_ro_type_prm_init when that value is missing or empty.
 * The public string and integer getters all pass through the private getString(DataRow, boolean),
 * which validates the three keys, runs both lookups and can raise an error when no value exists.
 * getDataRow instead builds a whole map of parameter code to value for one document type, with the
 * type-specific values laid over the defaults. No state is kept between calls, so reset has
 * nothing to clear.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 入出库单据参数Service
 */
public class WmsRoTypePrmService extends BaseService implements BaseCache {
    /**
     * Only reset writes to this logger; the lookups log nothing.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Turns a parameter code into its display name for the missing-value message, so it is used
     * only when a required parameter has no value.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 获取出入库单参数，数字类型
     *
     * @param orgCode    组织代码
     * @param roTypeCode 单据类型
     * @param roPrmCode  出入库单参数编码
     * @param notEmpty   是否不能为空
     * @return 值
     * @throws SystemException 异常
     */
    public int getInt(final String orgCode, final String roTypeCode, final String roPrmCode, final boolean notEmpty)
            throws SystemException {
        try {
            // Blank or whitespace-only values trim to an empty string and yield 0, so a missing
            // optional parameter reads as 0; " 12 " parses to 12.
            String value = StringUtils.trimToEmpty(getString(orgCode, roTypeCode, roPrmCode, notEmpty));
            return StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : 0;
        } catch (NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }


    /**
     * 获取出入库单参数，数字类型
     *
     * @param orgCode      组织代码
     * @param roTypeCode   单据类型
     * @param roPrmCode    出入库单参数编码
     * @param defaultValue 默认值
     * @return 值
     * @throws SystemException 异常
     */
    public int getIntDef(final String orgCode, final String roTypeCode, final String roPrmCode, final int defaultValue)
            throws SystemException {
        try {
            // Reads with notEmpty false, so a missing parameter falls through to defaultValue
            // instead of raising; a value that is present but non-numeric still throws.
            String value = StringUtils.trimToEmpty(getString(orgCode, roTypeCode, roPrmCode, false));
            return StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取出入库单参数，字符类型
     *
     * @param orgCode    组织代码
     * @param roTypeCode 单据类型
     * @param roPrmCode  出入库单参数编码
     * @param notEmpty   是否不能为空
     * @return 值
     * @throws SystemException 异常
     */
    public String getString(final String orgCode, final String roTypeCode, final String roPrmCode, final boolean notEmpty)
            throws SystemException {
        DataRow params = new DataRowImpl();
        params.setString("org_code", orgCode);
        params.setString("ro_type_code", roTypeCode);
        params.setString("ro_prm_code", roPrmCode);

        return this.getString(params, notEmpty);
    }

    /**
     * 获取出入库单参数，字符类型
     *
     * @param orgCode      组织代码
     * @param roTypeCode   单据类型
     * @param roPrmCode    出入库单参数编码
     * @param defaultValue 默认值
     * @return 值
     * @throws SystemException 异常
     */
    public String getStringDef(final String orgCode, final String roTypeCode, final String roPrmCode,
                               final String defaultValue) throws SystemException {
        String value = this.getString(orgCode, roTypeCode, roPrmCode, false);
        // isNotEmpty treats only null and "" as absent, so a value made of spaces is returned as
        // is rather than replaced by the default.
        return StringUtils.isNotEmpty(value) ? value : defaultValue;
    }

    /**
     * 获取出入库单参数，字符类型
     *
     * @param params   HASH
     * @param notEmpty 是否不能为空
     * @return 值
     */
    private String getString(final DataRow params, final boolean notEmpty) {
        // All three keys are validated with level 3 before any query, since both lookups depend on
        // them.
        checkHelper.checkParams(params, "org_code", 3);
        checkHelper.checkParams(params, "ro_type_code", 3);
        checkHelper.checkParams(params, "ro_prm_code", 3);
        final String prmCode = params.getString("ro_prm_code");
        String sql = "select ro_prm_code,ro_prm_value from wms_ro_type_prm where ro_prm_code=:ro_prm_code" +
                " and org_code=:org_code and ro_type_code=:ro_type_code";
        // An absent row is replaced by an empty row, so the fallback check below treats a missing
        // row and an empty value the same way.
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);

        if (dataRow == null) {
            dataRow = DataRowImpl.create();
        }

        // 如果单据类型的参数为空，则取默认参数
        if (dataRow.notExistsOrIsEmpty("ro_prm_value")) {
            // Defaults are keyed by parameter code only; the org and type entries also present in
            // params are not referenced by this query.
            sql = "select ro_prm_code,ro_prm_value from wms_ro_type_prm_init where ro_prm_code=:ro_prm_code";
            DataRow initDataRow = masterDaoHelper.selectOne(sql, params);
            if (initDataRow != null) {
                dataRow.setObject("ro_prm_value", initDataRow.getObject("ro_prm_value"));
            }
        }

        // A required parameter raises only after both lookups have failed; with notEmpty false the
        // method returns whatever the row holds for ro_prm_value, which may be empty.
        if (dataRow.notExistsOrIsEmpty("ro_prm_value") && notEmpty) {
            throw new SystemException(messageHelper.getAsFormat("wms.msg.0110",
                    columnMapHelper.getColumnValueName("ro_prm_name_key", prmCode)));
        }
        return dataRow.getString("ro_prm_value");
    }

    /**
     * 获取出入库单参数；key为参数编码，value为参数值
     *
     * @param orgCode    组织代码
     * @param roTypeCode 单据类型
     * @param notEmpty   是否不能为空
     * @return 值
     * @throws SystemException 异常
     */
    public DataRow getDataRow(final String orgCode, final String roTypeCode, final boolean notEmpty)
            throws SystemException {
        DataRow result = new DataRowImpl();
        DataRow params = new DataRowImpl();
        params.setString("org_code", orgCode);
        params.setString("ro_type_code", roTypeCode);

        // Validation runs after params is filled but before any query, so an invalid key stops the
        // call before the defaults are read.
        checkHelper.checkParams(params, "org_code", 3);
        checkHelper.checkParams(params, "ro_type_code", 3);

        // 默认参数
        String sql = "select ro_prm_code,ro_prm_value,prm_control_type" +
                " from wms_ro_type_prm_init";
        DataTable initDataTable = masterDaoHelper.select(sql);
        // Maps each default's code to its control type so that type-specific rows read later can
        // be converted the same way; Collectors.toMap throws IllegalStateException if
        // wms_ro_type_prm_init holds the same ro_prm_code twice.
        Map<String, String> prmControlTypeMap = initDataTable.stream().collect(Collectors.toMap(row -> row.getString("ro_prm_code"), row -> row.getString("prm_control_type")));
        initDataTable.forEach(row -> {
            result.setObject(row.getString("ro_prm_code"), row.getObject("ro_prm_value"));
            // Values of combox parameters are stored as int instead of the raw object; a
            // non-numeric combox value throws an unwrapped NumberFormatException.
            if ("combox".equals(row.getString("prm_control_type")) && row.existsAndNotEmpty("ro_prm_value")) {
                result.setInt(row.getString("ro_prm_code"), Integer.parseInt(row.getString("ro_prm_value")));
            }
        });

        // 单据类型参数
        sql =
                "select ro_prm_code,ro_prm_value from wms_ro_type_prm where org_code=:org_code and ro_type_code=:ro_type_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        // Type-specific rows replace defaults only when non-empty, so an empty stored value keeps
        // the default. Example: default A="1" (combox) with a type row A="3" gives A=3 as an int,
        // while a type row A="" leaves A=1.
        dataTable.forEach(row -> {
            if (row.existsAndNotEmpty("ro_prm_value")) {
                result.setObject(row.getString("ro_prm_code"), row.getObject("ro_prm_value"));
                // The control type is taken from the defaults, so a code that exists only in
                // wms_ro_type_prm is kept as its raw object.
                if ("combox".equals(prmControlTypeMap.get(row.getString("ro_prm_code")))) {
                    result.setInt(row.getString("ro_prm_code"), Integer.parseInt(row.getString("ro_prm_value")));
                }
            }
        });

        // The result is empty only when neither table contributed a row; in that case the message
        // has no parameter name to fill in.
        if (result.isEmpty() && notEmpty) {
            throw new SystemException(messageHelper.getAsFormat("wms.msg.0110", StringUtils.EMPTY));
        }

        return result;
    }

    @Override
    public void reset() {
        logger.info("reset.");
    }
}
