/*
 * Generates a batch of label codes for one label rule. Each code is the rule's fixed prefix, then
 * date parts or caller-supplied values, then a zero-padded serial number in the rule's radix. The
 * serial counter lives in bs_label_rule_dt with one row per rule and MD5 of the built prefix, so
 * each distinct prefix counts from 1 on its own. getPrefix must run before the counter is read
 * because its hash selects the counter row. getSeqMaxValue only feeds the overflow message. The
 * work runs in a new transaction, separate from the caller's.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.util.DigestUtils;

public class BsLabelRuleHdInternalService {
    
    // 规则元素
    private static final String[] ELEMENTS = {"yyyy", "yy", "MM", "M", "ww", "dd", "d"};
    
    @Autowired
    private MessageHelper messageHelper;
    
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    
    @Autowired
    private CheckHelper checkHelper;
    
    /** 批量生成条码 */
    @MasterTransactional(propagation = Propagation.REQUIRES_NEW)
    public List<String> internalCreateLabelCode(final DataRow params) {
        checkHelper.checkParams(params, "label_rule_code", 3L);
        // Without a supplied current_date the server time is used, so the prefix's date parts and
        // the header's updated_date come from the same value.
        if (params.notExistsOrIsNull("current_date")) {
            params.setDate("current_date", masterDaoHelper.getServerDateTime());
        }
        if (params.notExistsOrIsNull("count")) {
            params.setLong("count", 1L);
        }
        checkHelper.checkNumberParams(params, "count", 2049L, 1L, 10000L);
        
        String labelRuleCode = params.getString("label_rule_code");
        
        // 采集字段[参数采集]
        String fieldRelSql =
            "select lb_field_rel_key,field_name from bs_lb_field_rel_dt where lb_field_type_code=:lb_field_type_code";
        DataRow selPrams = new DataRowImpl();
        selPrams.setString("lb_field_type_code", "bs_label_rule_hd");
        DataTable fieldRelTable = masterDaoHelper.select(fieldRelSql, selPrams);
        DataRow fieldRelMap = new DataRowImpl();
        // No mapping rows for this type is reported as an undefined lb_field_type_code.
        if (fieldRelTable.isEmpty()) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(selPrams, new String[] {"lb_field_type_code"}));
        }
        fieldRelTable
            .forEach(row -> fieldRelMap.setString(row.getString("lb_field_rel_key"), row.getString("field_name")));
        // 更新单据头
        DataRow updateParams = new DataRowImpl();
        String upSql = "update bs_label_rule_hd set updated_date=:current_date where label_rule_code=:old_label_rule_code";
        updateParams.clear();
        updateParams.setString("old_label_rule_code", labelRuleCode);
        updateParams.setDate("current_date", params.getDate("current_date"));
        // Touching updated_date proves the header exists, since zero updated rows raises the
        // undefined-rule error. In row-locking databases it also holds the header row until this
        // transaction ends, so concurrent calls for the same rule wait here before reading the
        // counter.
        int updateCount =
            masterDaoHelper.update(
                "update bs_label_rule_hd set updated_date=:current_date where label_rule_code=:old_label_rule_code",
                updateParams);
        if (updateCount <= 0) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[] {"label_rule_code"}));
        }
        
        // 获取条码规则
        selPrams.clear();
        selPrams.setString("model_code", "bs_label_rule_hd");
        selPrams.setLong("check_type", 9L);
        selPrams.setString("label_rule_code", labelRuleCode);
        // The returned header row supplies prefix, rule_data, sn_code and sn_size for everything
        // below.
        DataRow labelRuleHdRow = checkHelper.checkData(selPrams);
        
        String prefixValue = getPrefix(labelRuleHdRow, fieldRelMap, params);
        // The counter is keyed by the prefix hash. When a date part in the prefix changes, the
        // hash changes, so a new counter row starting at 1 is created.
        String ruleMd5 = DigestUtils.md5DigestAsHex(prefixValue.getBytes(StandardCharsets.UTF_8));
        
        String sql =
            "select label_rule_code,rule_md5,sn_value from bs_label_rule_dt where label_rule_code=:label_rule_code and rule_md5=:rule_md5";
        selPrams.clear();
        selPrams.setString("label_rule_code", labelRuleCode);
        selPrams.setString("rule_md5", ruleMd5);
        DataRow labelRuleDtRow = masterDaoHelper.selectOne(sql, selPrams);
        // beginMaxValue and endMaxValue bound the serials handed out, inclusive, and endMaxValue
        // becomes the stored sn_value. First use with count 3 gives 1 to 3 and stores 3; a later
        // call with count 2 reads 3, yields 4 to 5 and stores 5.
        long beginMaxValue = 1L;
        long endMaxValue = params.getLong("count");
        if (labelRuleDtRow == null) {// 第一次单据行为空
            updateParams.clear();
            updateParams.setString("label_rule_code", labelRuleCode);
            updateParams.setString("rule_md5", ruleMd5);
            updateParams.setLong("sn_value", endMaxValue);
            // 添加单据行
            masterDaoHelper.insertTable("bs_label_rule_dt", updateParams);
        } else {
            beginMaxValue = labelRuleDtRow.getLong("sn_value");
            endMaxValue = beginMaxValue + params.getLong("count");
            beginMaxValue = beginMaxValue + 1;
            updateParams.clear();
            updateParams.setObject("old_label_rule_code", labelRuleDtRow.getObject("label_rule_code"));
            updateParams.setObject("old_rule_md5", ruleMd5);
            updateParams.setObject("old_sn_value", labelRuleDtRow.getObject("sn_value"));
            updateParams.setLong("sn_value", endMaxValue);
            // 修改单据行
            masterDaoHelper.updateTable("bs_label_rule_dt", updateParams);
        }
        List<String> result = new ArrayList<>(16);
        int snCode = labelRuleHdRow.getInt("sn_code");
        int snSize = labelRuleHdRow.getInt("sn_size");
        // Each index is written in the radix set by sn_code: 2 is hex, 3 is base 32, 4 is base 36,
        // and anything else is decimal. Long.toString produces lowercase letters.
        for (long index = beginMaxValue; index <= endMaxValue; index++) {
            String seqValue = "";
            if (snCode == 2) {// 16进制(0-F)
                seqValue += Long.toString(index, 16);
            } else if (snCode == 3) {// 32进制(0-V)
                seqValue += Long.toString(index, 32);
            } else if (snCode == 4) {// 0-Z
                seqValue += Long.toString(index, 36);
            } else {
                seqValue += Long.toString(index);// 10进制
            }
            // A serial longer than sn_size cannot fit the fixed width, so the whole batch fails,
            // and the message gives the largest value that fits.
            if (seqValue.length() > snSize) {
                final String seqMaxValue = getSeqMaxValue(snCode, snSize);
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0001",
                    new Object[] {checkHelper.getColumnNameAndValue(params, "label_rule_code"), seqMaxValue}));
            }
            // Pads by prepending zeros and keeping the rightmost sn_size characters; prefix LB,
            // hex, sn_size 5 and index 26 give LB0001a.
            result.add(prefixValue + StringUtils.right("00000000000000" + seqValue, snSize));
        }
        return result;
    }
    
    /** 获取字符对应的最大值 */
    private String getSeqMaxValue(final int snCode, final int snSize) {
        // The largest value is radix to the power sn_size minus one, written in that radix: hex
        // with sn_size 3 gives 4095, shown as fff.
        int radix = 10;
        if (snCode == 2) {// 16进制(0-F)
            radix = 16;
        } else if (snCode == 3) {// 32进制(0-V)
            radix = 32;
        } else if (snCode == 4) {// 0-Z
            radix = 36;
        } else {
            radix = 10;// 10进制
        }
        long val = (BigDecimal.valueOf(radix)).pow(snSize).longValue() - 1;
        return Long.toString(val, radix);
    }
    
    /** 获取Prefix */
    private String getPrefix(final DataRow labelRuleHdRow, final DataRow fieldRelMap, final DataRow params) {
        // 生成条码的前缀
        final StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(labelRuleHdRow.getString("prefix"));// 前缀
        final String[] ruleData = labelRuleHdRow.getString("rule_data").split(",");
        Date currentDate = params.getDate("current_date");
        
        if (ruleData != null && ruleData.length > 0) {
            for (int i = 0; i < ruleData.length; i++) {
                // Keys that are blank or absent from the field map are skipped rather than
                // rejected.
                if (!fieldRelMap.existsAndNotEmpty(ruleData[i].trim())) {// 关系中没有找到的配置是无效的
                    continue;
                }
                final String columnCode = fieldRelMap.getString(ruleData[i].trim());
                // 判断是否是内置的规则元素
                if (ArrayUtils.contains(ELEMENTS, columnCode)) {
                    String formatString = "";
                    // 将值拼接到条码的中
                    if ("yyyy".equals(columnCode)) {
                        formatString = "yyyy";
                    } else if ("yy".equals(columnCode)) {
                        formatString = "yy";
                    } else if ("MM".equals(columnCode)) {
                        formatString = "MM";
                    } else if ("M".equals(columnCode)) {
                        formatString = "M";
                    } else if ("ww".equals(columnCode)) {
                        formatString = "ww";
                    } else if ("dd".equals(columnCode)) {
                        formatString = "dd";
                    } else if ("d".equals(columnCode)) {
                        formatString = "d";
                    } else {
                        final String errorMsg =
                            messageHelper.getAsFormat("common.column.map.value.error",
                                new Object[] {messageHelper.get("bs.msg.0010"), columnCode});
                        throw new SystemException(errorMsg);
                    }
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString);
                    sBuilder.append(simpleDateFormat.format(currentDate));
                } else {
                    // Any other mapped name must be present in params, and its value is appended
                    // as it is.
                    checkHelper.checkParams(params, columnCode, 1L);
                    sBuilder.append(params.getString(columnCode));
                }
            }
        }
        return sBuilder.toString();
    }
}
