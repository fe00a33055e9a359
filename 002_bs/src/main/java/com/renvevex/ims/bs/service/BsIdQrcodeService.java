/*
 * Turns a scanned code string into a label number (lpn) or a row of parsed field values, using a
 * rule set from bs_id_qrcode found either by the given qrcode_code or by the organisation
 * parameter bsp021. The rule set's qrcode_data JSON holds an ordered data list of rules. For
 * qrcode_type 2 the scanned text is read as a JSON object keyed by rel_key or field_rel; for any
 * other type it is cut into segments at each rule's separator, taken from the table built in
 * getSplitRel. getBsLbFieldRelDatRowByBsIdQrcode maps each rule's field_rel to a column name and a
 * message key, and segments flagged is_crt_lpn are joined into lpn. Number and date values are
 * validated, dates are parsed with the patterns from getDateRel and then shifted to the request
 * time zone; the strict parser throws on any mismatch, while the lenient one stops quietly on JSON
 * and separator problems. getLpn returns a direct bs_code_map entry keyed by du_code before it
 * applies any rule.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-call state in fields. Each call rebuilds its separator, date-pattern and field-name
 * tables, so a result depends only on the inputs and the current database rows.
 */
public class BsIdQrcodeService extends BaseService {
    /**
     * Reads the organisation parameter bsp021, which names the rule set to use when the caller
     * gives no qrcode_code.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Receives the separator table in getSplitRel, through checkHelper.checkCustomInterfaceCall,
     * before that table is used.
     */
    @Autowired
    private BsServiceIntercept bsServiceIntercept;

    /**
     * 根据条码解析条码分析数据，解析失败时不抛出异常
     * 
     * @param params
     *            参数 <br/>
     *            必传：lpn_qrcode 二维码 <br/>
     *            可选：qrcode_code 二维码规则编码 <br/>
     *            可选：org_code 组织 <br/>
     *            <hr/>
     * @return 列名命名请参照数据库表名
     */
    public DataRow analysisLpnQrcodeDataForThird(DataRow params) {
        // Delegates to the lenient parser. A lpn_qrcode that is not valid JSON for a type 2 rule
        // set yields an empty row instead of an error, and a missing separator ends parsing early;
        // bad number or date values can still throw from the final type check.
        return analysisLpnQrcodeDataBaseNotException(params);
    }

    /**
     * Lenient variant of analysisLpnQrcodeDataBase. Values are stored as found (strings in text
     * mode, JSON values in JSON mode) and are converted only at the end by
     * checkColumnTypeForNumberAndDate, driven by the three maps below, which record the rule's
     * dtype_rel, date_rel and display name for each column name.
     */
    private DataRow analysisLpnQrcodeDataBaseNotException(DataRow params) {
        // Keyed by resolved column name and filled only when a rule's field has a non-blank column
        // name; all three maps are read by checkColumnTypeForNumberAndDate.
        Map<String, String> columnDtypeRelMap = new HashMap<>(16);
        Map<String, String> columnDateRelMap = new HashMap<>(16);
        Map<String, String> columnFieldMsgNameMap = new HashMap<>(16);
        DataRow dateRelDataRow = getDateRel(params);
        DataRow result = DataRowImpl.create();
        // lpn_qrcode is checked before any lookup; its value is the raw scanned text that
        // everything below parses.
        checkHelper.checkParams(params, "lpn_qrcode", 3L);
        String lpnQrcode = params.getString("lpn_qrcode");

        // With no qrcode_code, the rule set comes from the organisation parameter bsp021 and is
        // written back into params, so the caller's row changes and the bs_id_qrcode lookup below
        // finds the rule set by qrcode_code.
        if (params.notExistsOrIsEmpty("qrcode_code")) {
            if (params.notExistsOrIsEmpty("org_code")) {
                checkHelper.checkParams(params, "qrcode_code", 3L);
            }

            String orgCode = params.getString("org_code");
            String qrcodeCodeStrategy = bsOrgPrmService.getString(orgCode, "bsp021", true);
            params.setString("qrcode_code", qrcodeCodeStrategy);
        }

        // Loads the bs_id_qrcode row that matches params; its qrcode_data and qrcode_type drive
        // every step after this point.
        DataRow dataRow = checkHelper.checkData("bs_id_qrcode", params, 11L);

        if (dataRow.isEmpty()) {
            String errorMsg = messageHelper.getAsFormat("common.multi.column.undefined",
                    checkHelper.getColumnNameAndValue(dataRow, "qrcode_code"));
            throw new BusinessException(errorMsg);
        }

        String qrcodeData = dataRow.getString("qrcode_data");
        DataRow splitRelDataRow = getSplitRel(params);
        // qrcode_data is JSON whose data entry is the rule list. Each rule map is read for
        // field_rel, rel_key, dtype_rel, date_rel, is_crt_lpn, is_valid, split_rel and
        // split_value, and for text codes the list order is the segment order.
        Map<String, Object> qrcodeDataDataRow = (Map<String, Object>) CoreUtils.jsonToObject(qrcodeData, Map.class);
        List<Map<String, Object>> ruleDataTable = (List<Map<String, Object>>) qrcodeDataDataRow.get("data");
        // Maps each field_rel key to a column name and msg_key_<key> to a message key. A rule
        // whose field has a blank column name is left out of the three maps above, so the final
        // type check does not cover it.
        DataRow record = getBsLbFieldRelDatRowByBsIdQrcode();
        int qrcodeType = dataRow.getInt("qrcode_type");
        // Joins the values of rules flagged is_crt_lpn in the order they are met; the result
        // becomes the lpn column only if it is not blank.
        String ruleLpn = "";

        // qrcode_type 2 means the scanned text is itself a JSON object; every other type is
        // treated as separator-delimited text.
        if (2 == qrcodeType) {
            Map<String, Object> resourceData = null;
            try {
                resourceData = (Map<String, Object>) CoreUtils.jsonToObject(lpnQrcode, Map.class);
            } catch (Exception e) {
                // Unparsable JSON returns the still empty result, where the strict parser throws
                // bs.msg.0470 at the same step.
                return result;
            }

            // Each key of the scanned object is matched to the first rule whose rel_key or
            // field_rel equals it. Keys that match no rule are ignored here, whereas the strict
            // parser throws bs.msg.0014. In JSON mode ruleLpn follows the iteration order of the
            // scanned object's keys, not the rule order.
            Iterator<String> iterator = resourceData.keySet().iterator();
            while (iterator.hasNext()) {
                String qrkey = iterator.next();
                String key = "";
                for (Map<String, Object> row : ruleDataTable) {

                    String fieldRelKey = row.get("field_rel").toString();
                    // A rule matches either by its rel_key or by the field_rel value itself, so a
                    // scanned object may use either form of key.
                    if (qrkey.equals(row.getOrDefault("rel_key", "")) || qrkey.equals(fieldRelKey)) {
                        key = fieldRelKey;
                        String field = record.getString(key);
                        String fieldMsgName = messageHelper.get(record.getString("msg_key_" + key));
                        Object value = resourceData.get(qrkey);
                        String dtypeRel = row.get("dtype_rel").toString();
                        // date_rel defaults to "1", which getDateRel maps to yyyyMMdd, when the
                        // rule leaves it null or empty.
                        String dateRel = "1";
                        if (row.get("date_rel") != null && !"".equals(row.get("date_rel").toString())) {
                            dateRel = row.get("date_rel").toString();
                        }
                        if (StringUtils.isNotBlank(field)) {
                            columnDtypeRelMap.put(field, dtypeRel);
                            columnDateRelMap.put(field, dateRel);
                            columnFieldMsgNameMap.put(field, fieldMsgName);
                        }

                        // The raw JSON value is stored unconverted; a date or number is converted
                        // or checked only in checkColumnTypeForNumberAndDate at the end.
                        result.setObject(field, value);

                        if ("y".equals(row.get("is_crt_lpn").toString())) {
                            // String concatenation appends the value's text form, so numbers join
                            // as their digits.
                            ruleLpn += value;

                        }
                        // Stops at the first matching rule, so a later rule with the same key is
                        // never used.
                        break;
                    }

                }

            }
        } else {

            // lastIndex is where the next segment starts; i counts the rules whose separator has
            // been found, not counting rules with is_valid n.
            int lastIndex = 0;
            int i = 0;
            for (Map<String, Object> row : ruleDataTable) {

                String fieldRelKey = row.get("field_rel").toString();
                // 不校验的跳过即可
                if ("n".equals(row.getOrDefault("is_valid", "y"))) {
                    continue;
                }
                String splitRel = getSplitRelValue(splitRelDataRow, row);
                // Searches for this rule's separator from the end of the previous segment, so the
                // rules consume the text and their separators in turn. Example: with two & rules
                // and "ABC&10&", the first cut is ABC (index 3, lastIndex becomes 4) and the
                // second is 10 (index 6, lastIndex 7).
                int index = lpnQrcode.indexOf(splitRel, lastIndex);

                // 找不到分隔符时，不进行异常处理，取剩余部分后结束解析
                if (index < 0) {
                    // When the first processed rule finds no separator, nothing has been cut yet,
                    // so an empty row comes back and the whole text is ignored.
                    if (i == 0) {
                        checkColumnTypeForNumberAndDate(result, columnDtypeRelMap, columnDateRelMap, columnFieldMsgNameMap,
                                dateRelDataRow);
                        return result;
                    }
                    // A later rule with no separator takes the rest of the text as its value. With
                    // two & rules and "ABC&10", the second rule gets substring(4), which is 10,
                    // and parsing ends without an error.
                    String text = lpnQrcode.substring(lastIndex);
                    String dtypeRel = row.get("dtype_rel").toString();

                    String fieldMsgName = messageHelper.get(record.getString("msg_key_" + fieldRelKey));
                    String fieldName = record.getString(fieldRelKey);

                    String dateRel = "1";
                    if (row.get("date_rel") != null && !"".equals(row.get("date_rel").toString())) {
                        dateRel = row.get("date_rel").toString();
                    }
                    if (StringUtils.isNotBlank(fieldName)) {
                        columnDtypeRelMap.put(fieldName, dtypeRel);
                        columnDateRelMap.put(fieldName, dateRel);
                        columnFieldMsgNameMap.put(fieldName, fieldMsgName);
                    }

                    result.setObject(fieldName, text);
                    if ("y".equals(row.get("is_crt_lpn").toString())) {
                        ruleLpn += text;
                    }
                    // 不继续向下解析: the lpn is set and the types are checked after the loop
                    break;
                }
                i++;
                // 分隔符位置在上次截取位置之前时，直接返回
                if (lastIndex > index) {
                    checkColumnTypeForNumberAndDate(result, columnDtypeRelMap, columnDateRelMap, columnFieldMsgNameMap,
                            dateRelDataRow);
                    // 不继续向下解析
                    return result;
                }

                String text = lpnQrcode.substring(lastIndex, index);
                String dtypeRel = row.get("dtype_rel").toString();
                String fieldMsgName = messageHelper.get(record.getString("msg_key_" + fieldRelKey));
                String fieldName = record.getString(fieldRelKey);
                String dateRel = "1";
                if (row.get("date_rel") != null && !"".equals(row.get("date_rel").toString())) {
                    dateRel = row.get("date_rel").toString();
                }
                if (StringUtils.isNotBlank(fieldName)) {
                    columnDtypeRelMap.put(fieldName, dtypeRel);
                    columnDateRelMap.put(fieldName, dateRel);
                    columnFieldMsgNameMap.put(fieldName, fieldMsgName);
                }
                result.setObject(fieldName, text);

                if ("y".equals(row.get("is_crt_lpn").toString())) {
                    ruleLpn += text;

                }

                // Moves past the separator by its actual length, so multi-character custom
                // separators from split_value also work.
                lastIndex = index + splitRel.length();

            }
        }

        // lpn is set only when some is_crt_lpn segment had text; otherwise no lpn column is added.
        if (StringUtils.isNotBlank(ruleLpn)) {
            result.setObject("lpn", ruleLpn);
        }
        // Converts date-typed strings to Date and validates number-typed strings; in this variant
        // this is where bad values throw.
        checkColumnTypeForNumberAndDate(result, columnDtypeRelMap, columnDateRelMap, columnFieldMsgNameMap, dateRelDataRow);
        return result;
    }

    /**
     * 根据条码获取二维码中的内容
     * 
     * @param lpnQrcode
     * @param orgCode
     * @return
     */
    public String getLpn(String lpnQrcode, String orgCode) {
        // Builds a parameter row so that the overload below applies the same code-map lookup, rule
        // resolution and length check.
        DataRow params = DataRowImpl.create();
        params.setString("org_code", orgCode);
        params.setString("lpn_qrcode", lpnQrcode);
        return getLpn(params);
    }

    /**
     * 获取条码 <br/>
     * 如果获取二维码中信息，则需要组织下有启用二维码规则<br/>
     * 
     * @param params
     *            参数 <br/>
     *            必传：lpn_qrcode 二维码 <br/>
     *            可选：org_code 组织 <br/>
     *            可选：lpn_type 条码类型 <br/>
     *            <hr/>
     * @return 获取条码
     */
    public String getLpn(DataRow params) {
        // lpn_type defaults to 1; only the value 2 changes the behaviour, and it returns the raw
        // text untouched.
        int lpnType = 1;
        if (params.existsAndNotEmpty("lpn_type")) {
            lpnType = params.getInt("lpn_type");
        }
        checkHelper.checkParams(params, "lpn_qrcode", 3L);
        String lpnQrcode = params.getString("lpn_qrcode");

        // 条码类型为2时直接返回原码
        if (2 == lpnType) {
            return lpnQrcode;
        }

        DataRow bsCodeMapParams = DataRowImpl.create();
        // 外部条码
        bsCodeMapParams.setString("du_code", lpnQrcode);
        // A bs_code_map row whose du_code equals the scanned text overrides every rule. Its si_doc
        // is returned as is, without the length check at the end.
        DataRow bsCodeMapDataRow = checkHelper.checkData("bs_code_map", bsCodeMapParams, 0L);
        // 外部是否有映射
        if (bsCodeMapDataRow != null && bsCodeMapDataRow.existsAndNotEmpty("si_doc")) {
            return bsCodeMapDataRow.getString("si_doc");
        }

        // Unlike the parsers, a missing organisation parameter is not an error here. bsp021 is
        // read with false as the last argument, and a blank result returns the raw text as the
        // lpn.
        if (params.notExistsOrIsEmpty("qrcode_code")) {
            // 根据组织启用的二维码规则获取条码
            if (params.notExistsOrIsEmpty("org_code")) {
                checkHelper.checkParams(params, "org_code", 3L);
            }

            // 根据组织编码寻找二维码规则编码
            String orgCode = params.getString("org_code");
            String qrcodeCodeStrategy = bsOrgPrmService.getString(orgCode, "bsp021", false);
            // 没有则直接返回当前二维码，表明无需截取
            if (StringUtils.isBlank(qrcodeCodeStrategy)) {
                return lpnQrcode;
            }
            params.setString("qrcode_code", qrcodeCodeStrategy);
        }

        DataRow dataRow = checkHelper.checkData("bs_id_qrcode", params, 11L);

        if (dataRow == null) {
            String errorMsg = messageHelper.getAsFormat("common.multi.column.undefined",
                    checkHelper.getColumnNameAndValue(dataRow, "qrcode_code"));
            throw new BusinessException(errorMsg);
        }

        String qrcodeData = dataRow.getString("qrcode_data");
        String finalLpn;
        // Type 2 rule sets treat the scanned text as JSON; all others cut it at separators.
        if (2 == dataRow.getInt("qrcode_type")) {
            finalLpn = getLpnByJson(lpnQrcode, qrcodeData);
        } else {
            finalLpn = getLpnByText(lpnQrcode, qrcodeData);
        }

        // Every rule-derived lpn is checked against the LPN column size; a longer value throws
        // SystemException.
        checkLpnLengthSize(finalLpn);
        return finalLpn;
    }

    /**
     * Compares the character length with BsColumnDescDef.LPN.getSize(); the message names the lpn
     * column and that size.
     */
    private void checkLpnLengthSize(String finalLpn) {
        if (finalLpn.length() > BsColumnDescDef.LPN.getSize()) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.out.range",
                    messageHelper.getColumn("lpn"), BsColumnDescDef.LPN.getSize()));
        }
    }

    /**
     * 根据源码以及二维码规则截取成条码
     * 
     * @param lpnQrcode
     * @param qrcodeData
     * @return
     */
    private String getLpnByText(String lpnQrcode, String qrcodeData) {
        // Keeps the untouched text because lpnQrcode is shortened after each rule; it is returned
        // when no is_crt_lpn segment was joined and no field_rel 1 or 29 rule returned early.
        String oldData = lpnQrcode;

        DataRow splitRelDataRow = getSplitRel(null);

        Map<String, Object> qrcodeDataDataRow = (Map<String, Object>) CoreUtils.jsonToObject(qrcodeData, Map.class);

        List<Map<String, Object>> ruleDataTable = (List<Map<String, Object>>) qrcodeDataDataRow.get("data");

        String ruleLpn = "";
        String analysisLpn = "";
        int i = 0;
        // Unlike the parsers, each search starts at index 0 of the remaining text, because the
        // consumed prefix and its separator are cut off at the end of each pass. i counts every
        // rule, including those skipped for a blank split_rel, and is compared with the list size
        // so that the last rule does not cut.
        for (Map<String, Object> row : ruleDataTable) {
            i++;
            String splitRel = row.get("split_rel").toString();
            // 没有分隔符的规则跳过
            if (StringUtils.isBlank(splitRel)) {
                continue;
            }

            String split = getSplitRelValue(splitRelDataRow, row);
            int index = lpnQrcode.indexOf(split);
            String thisKeyValue = "";
            int oldIndex = index;

            // 找不到分隔符时取剩余全部内容
            if (index == -1) {
                index = lpnQrcode.length();
                thisKeyValue = lpnQrcode;
            } else {
                thisKeyValue = lpnQrcode.substring(0, index);
            }

            // field_rel 29 returns its segment at once, before the is_crt_lpn join; field_rel 1
            // returns its segment after the join. The casts require field_rel to be held as an
            // Integer. Example: rules with field_rel 2 and field_rel 1, both using &, and
            // "M1&LOT9&5": the first pass cuts M1 and leaves LOT9&5, then the second finds & at 4
            // and returns LOT9.
            if (29 == ((int) row.get("field_rel"))) {
                return thisKeyValue;
            }
            if ("y".equals(row.get("is_crt_lpn").toString())) {
                // index equals the remaining length when no separator was found, so the join takes
                // the same text as thisKeyValue.
                ruleLpn += lpnQrcode.substring(0, index);
            }
            if (1 == ((int) row.get("field_rel"))) {
                return thisKeyValue;
            }

            // Stops when the remaining text is blank or the separator was missing; oldIndex keeps
            // the -1 because index was overwritten above.
            if (StringUtils.isBlank(lpnQrcode) || oldIndex == -1) {
                break;
            }
            
            // The last rule does not cut, because the loop ends after it.
            if (i != ruleDataTable.size()){
                lpnQrcode = lpnQrcode.substring(index + split.length());
            }
        }
        // Joined is_crt_lpn segments take precedence; otherwise the original scanned text is
        // returned.
        if (StringUtils.isNotBlank(ruleLpn)) {
            return ruleLpn;
        }
        if (StringUtils.isNotBlank(analysisLpn)) {
            return analysisLpn;
        }

        return oldData;
    }

    /**
     * 根据JSON格式的二维码以及二维码规则获取条码，解析失败时返回原码
     * 
     * @param lpnQrcode
     * @param qrcodeData
     * @return
     */
    private String getLpnByJson(String lpnQrcode, String qrcodeData) {
        // Any failure, such as non-JSON text or a value that is absent, falls back to returning
        // the scanned text unchanged.
        try {
            Map<String, Object> dataJson = (Map<String, Object>) CoreUtils.jsonToObject(lpnQrcode, Map.class);
            String lpnKey = "1";
            // The rules are scanned only when key "1" is absent or empty. The first rule with
            // field_rel 1 supplies its rel_key as the key, provided the scanned object has a
            // non-empty field_rel entry. If no rule matches, lpnKey stays "1": an absent value
            // then fails in toString and the catch returns the raw text, while an empty value
            // returns an empty string.
            if (dataJson.get(lpnKey) == null || "".equals(dataJson.get(lpnKey).toString())) {
                Map<String, Object> qrcodeDataDataRow = (Map<String, Object>) CoreUtils.jsonToObject(qrcodeData, Map.class);

                List<Map<String, Object>> ruleDataTable = (List<Map<String, Object>>) qrcodeDataDataRow.get("data");
                for (Map<String, Object> row : ruleDataTable) {
                    if (dataJson.get("field_rel") != null && !"".equals(dataJson.get("field_rel").toString())
                            && 1 == ((int) row.get("field_rel"))) {
                        lpnKey = row.get("rel_key").toString();
                        break;
                    }
                }
                // A blank rel_key on the matched rule yields null instead of the raw text.
                if (StringUtils.isBlank(lpnKey)) {
                    return null;
                }

                return dataJson.get(lpnKey).toString();
            }
            return dataJson.get(lpnKey).toString();
        } catch (Exception e) {
            return lpnQrcode;
        }
    }

    /**
     * 根据二维码解析二维码分析数据
     * 
     * @param params
     *            参数 <br/>
     *            必传：lpn_qrcode 二维码 <br/>
     *            <hr/>
     * @return 列名命名请参照数据库表名
     */
    public DataRow analysisLpnQrcodeData(DataRow params) {
        // Runs the strict parser, then requires lpn, mtrl_code and qty to be present and
        // non-empty. Each throwException call passes a null value, so the bs.msg.0259 form, which
        // names only the field, is used.
        DataRow result = analysisLpnQrcodeDataBase(params);
        if (result.notExistsOrIsEmpty("lpn")) {
            throwException(messageHelper.get("bs_id_qrcode.lpn"), null);
        }

        if (result.existsAndNotEmpty("lpn")) {
            checkLpnLengthSize(result.getString("lpn"));
        }

        if (result.notExistsOrIsEmpty("mtrl_code")) {
            throwException(messageHelper.get("bs_id_qrcode.mtrl_code"), null);
        }
        if (result.notExistsOrIsEmpty("qty")) {
            throwException(messageHelper.get("bs_id_qrcode.qty"), null);
        }

        return result;
    }

    /**
     * Strict parser, in which every problem throws. Text mode validates numbers and converts dates
     * as each segment is cut, and JSON mode converts dates inline. By the final check, date fields
     * therefore already hold Date objects, which it skips, while number fields are still strings
     * and are checked again.
     */
    private DataRow analysisLpnQrcodeDataBase(DataRow params) {
        Map<String, String> columnDtypeRelMap = new HashMap<>(16);
        Map<String, String> columnDateRelMap = new HashMap<>(16);
        Map<String, String> columnFieldMsgNameMap = new HashMap<>(16);
        DataRow result = DataRowImpl.create();
        checkHelper.checkParams(params, "lpn_qrcode", 3L);

        String lpnQrcode = params.getString("lpn_qrcode");

        // Resolves the rule set the same way as the lenient parser, including writing qrcode_code
        // back into params.
        if (params.notExistsOrIsEmpty("qrcode_code")) {
            if (params.notExistsOrIsEmpty("org_code")) {
                checkHelper.checkParams(params, "qrcode_code", 3L);
            }

            String orgCode = params.getString("org_code");
            String qrcodeCodeStrategy = bsOrgPrmService.getString(orgCode, "bsp021", true);
            params.setString("qrcode_code", qrcodeCodeStrategy);
        }

        DataRow dataRow = checkHelper.checkData("bs_id_qrcode", params, 11L);

        if (dataRow.isEmpty()) {
            String errorMsg = messageHelper.getAsFormat("common.multi.column.undefined",
                    checkHelper.getColumnNameAndValue(dataRow, "qrcode_code"));
            throw new BusinessException(errorMsg);
        }

        String qrcodeData = dataRow.getString("qrcode_data");
        DataRow dateRelDataRow = getDateRel(params);
        DataRow splitRelDataRow = getSplitRel(params);
        Map<String, Object> qrcodeDataDataRow = (Map<String, Object>) CoreUtils.jsonToObject(qrcodeData, Map.class);
        List<Map<String, Object>> ruleDataTable = (List<Map<String, Object>>) qrcodeDataDataRow.get("data");
        DataRow record = getBsLbFieldRelDatRowByBsIdQrcode();
        int qrcodeType = dataRow.getInt("qrcode_type");
        String ruleLpn = "";

        if (2 == qrcodeType) {
            Map<String, Object> resourceData = null;
            try {
                resourceData = (Map<String, Object>) CoreUtils.jsonToObject(lpnQrcode, Map.class);
            } catch (Exception e) {
                // A type 2 rule set requires the scanned text to be JSON; anything else is
                // rejected with bs.msg.0470.
                throw new BusinessException(messageHelper.get("bs.msg.0470"));
            }

            Iterator<String> iterator = resourceData.keySet().iterator();
            while (iterator.hasNext()) {
                String qrkey = iterator.next();
                String key = "";
                // Set once the key matches a rule. A key that matches no rule throws bs.msg.0014
                // with the key, so every key in the scanned object must be known to the rule set.
                boolean isKeyExists = false;
                for (Map<String, Object> row : ruleDataTable) {

                    String fieldRelKey = row.get("field_rel").toString();
                    // 有的二维码直接是用的key来表示字段含义
                    if (qrkey.equals(row.getOrDefault("rel_key", "")) || qrkey.equals(fieldRelKey)) {
                        isKeyExists = true;
                        key = fieldRelKey;
                        String field = record.getString(key);
                        String fieldMsgName = messageHelper.get(record.getString("msg_key_" + key));
                        // This text form of the value is what throwException shows in error
                        // messages.
                        String fieldMsgValue = resourceData.get(qrkey).toString();
                        Object value = resourceData.get(qrkey);

                        String dtypeRel = row.get("dtype_rel").toString();

                        String dateRel = "1";
                        if (row.get("date_rel") != null && !"".equals(row.get("date_rel").toString())) {
                            dateRel = row.get("date_rel").toString();
                        }

                        if (StringUtils.isNotBlank(field)) {
                            columnDtypeRelMap.put(field, dtypeRel);
                            columnDateRelMap.put(field, dateRel);
                            columnDateRelMap.put(field, dateRel);
                            columnFieldMsgNameMap.put(field, fieldMsgName);
                        }

                        // Date conversion happens only when the field has a column name and the
                        // rule's dtype_rel is DATE; any other value is stored as found.
                        if (StringUtils.isNotBlank(field) && DtypeRel.DATE.equals(dtypeRel)) {
                            String formatDateStr = dateRelDataRow.getString(dateRel);
                            // A blank date value is stored as is and the inner loop is left, which
                            // also skips the is_crt_lpn join for this key; a blank mf_date is
                            // removed near the end.
                            if (value == null || StringUtils.isBlank(value.toString())) {
                                result.setObject(field, value);
                                break;
                            }
                            // Limits the characters to digits, '-', '/', '.', ':' and space before
                            // SimpleDateFormat sees the text.
                            checkDateStrCharPattern(value.toString(), fieldMsgName, fieldMsgValue);
                            try {
                                if (formatDateStr.toLowerCase().endsWith("ww")) {
                                    formatDateStr = formatDateStr.toLowerCase();
                                }
                                // A space means a time part follows, and the number of
                                // colon-separated pieces after the first space picks the time
                                // pattern to append. Example: a value ending in " 10:30" has two
                                // pieces, so " HH:mm" is appended; a bare " 10" has one, so " HH"
                                // is appended.
                                if (value.toString().contains(" ")) {
                                    String[] timeSplits = value.toString().split(" ");
                                    if (timeSplits.length > 1) {
                                        String timeStr = timeSplits[1];
                                        if (StringUtils.isNotBlank(timeStr)) {
                                            int l = 1;
                                            if (timeStr.contains(":")) {
                                                l = timeStr.split(":").length;
                                            }
                                            switch (l) {
                                                case 1:
                                                    formatDateStr += " HH";
                                                    break;
                                                case 2:
                                                    formatDateStr += " HH:mm";
                                                    break;
                                                case 3:
                                                    formatDateStr += " HH:mm:ss";
                                                    break;
                                                case 4:
                                                    formatDateStr += " HH:mm:ss:SSS";
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                }

                                // Non-lenient parsing rejects out-of-range fields, such as month
                                // 13, instead of rolling them over.
                                SimpleDateFormat sdf = new SimpleDateFormat(formatDateStr);
                                sdf.setLenient(false);
                                Date date = sdf.parse(value.toString());
                                // 如果后两位是00-09的，这里+2000年
                                if (DateTimeUtils.toCalendar(date).getWeekYear() < 10) {
                                    date = DateTimeUtils.addYears(date,2000);
                                }
                                result.setObject(field, date);
                            } catch (Exception e) {
                                // When the strict parse fails and the pattern ends in ww, a value
                                // whose last two characters are 01 is parsed again leniently and
                                // kept if that works; in every other case the field error is
                                // thrown.
                                boolean isThrowExc = true;
                                String text = value.toString();
                                // 检验一下后两位是否为WW的周，这里加了特殊处理，即用户打印的是首周，而解析的是首周前一周
                                if (formatDateStr.endsWith("ww")) {
                                    String weekNum = text.substring(text.length() - 2);
                                    if ("01".equals(weekNum)) {
                                        SimpleDateFormat sdf2 = new SimpleDateFormat(formatDateStr);
                                        sdf2.setLenient(true);
                                        try {
                                            Date date1 = sdf2.parse(text);
                                            // 如果后两位是00-09的，这里+2000年
                                            if (DateTimeUtils.toCalendar(date1).getWeekYear() < 10) {
                                                date1 = DateTimeUtils.addYears(date1,2000);
                                            }
                                            result.setObject(field, date1);
                                            isThrowExc = false;
                                        } catch (Exception e1) {

                                        }
                                    }
                                }
                                if (isThrowExc) {
                                    throwException(fieldMsgName, fieldMsgValue);
                                }

                            }

                            // Any date stored above is converted with the request's time zone from
                            // requestHelper before it is written back.
                            if (result.existsAndNotEmpty(field)) {
                                Date timeZoneDate = DateTimeUtils.convertDateWithTimeZone(result.getDate(field),
                                        requestHelper.getTimeZone());
                                result.setObject(field, timeZoneDate);
                            }

                        } else {
                            result.setObject(field, value);
                        }

                        // The raw value, not the parsed Date, is appended to ruleLpn.
                        if ("y".equals(row.get("is_crt_lpn").toString())) {
                            ruleLpn += value;

                        }

                        break;
                    }

                }

                if (!isKeyExists) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0014", qrkey));
                }
            }
        } else {
            // 文本类型二维码，按分隔符依次截取
            int lastIndex = 0;
            // i counts rows that were not skipped and were processed, and it is compared with the
            // count of rows that are not skipped.
            int i = 0;
            // Counted before the loop because the rule for a missing separator needs to know which
            // processed rule is the last one. Example: with three rules where the middle one has
            // is_valid n, validCount is 2, and a missing separator is accepted only on the second
            // processed rule, while i is 1.
            long validCount = ruleDataTable.stream()
                    .filter(r -> !"n".equals(r.getOrDefault("is_valid", "y"))).count();
            for (Map<String, Object> row : ruleDataTable) {

                String fieldRelKey = row.get("field_rel").toString();
                // 不校验的跳过即可
                if ("n".equals(row.getOrDefault("is_valid", "y"))) {
                    continue;
                }

                String splitRel = getSplitRelValue(splitRelDataRow, row);
                int index = lpnQrcode.indexOf(splitRel, lastIndex);

                // In the strict parse, a missing separator is tolerated only when i equals the
                // count of rows not skipped minus one. In every other case the code is rejected
                // with bs.msg.0470.
                if (index < 0) {
                    // 当不存在分隔符，并且不为最后一个时，则返回异常
                    if (i != validCount - 1) {
                        throw new BusinessException(messageHelper.get("bs.msg.0470"));
                    }
                    index = lpnQrcode.length();

                    // 最后一段以分隔符结尾时，去掉结尾的分隔符
                    if (splitRel.length() > 0 && lpnQrcode.endsWith(splitRel) && index > lastIndex) {
                        index = lpnQrcode.length() - splitRel.length();
                    }
                }
                i++;
                // 分隔符位置在上次截取位置之前时，返回异常
                if (lastIndex > index) {
                    throw new BusinessException(messageHelper.get("bs.msg.0470"));
                }

                String text = lpnQrcode.substring(lastIndex, index);
                String dtypeRel = row.get("dtype_rel").toString();
                String fieldMsgName = messageHelper.get(record.getString("msg_key_" + fieldRelKey));
                String fieldMsgValue = text;
                String fieldName = record.getString(fieldRelKey);
                String dateRel = "1";
                if (row.get("date_rel") != null && !"".equals(row.get("date_rel").toString())) {
                    dateRel = row.get("date_rel").toString();
                }
                if (StringUtils.isNotBlank(fieldName)) {
                    columnDtypeRelMap.put(fieldName, dtypeRel);
                    columnDateRelMap.put(fieldName, dateRel);
                    columnFieldMsgNameMap.put(fieldName, fieldMsgName);
                }

                // Numbers are validated as each segment is cut: the text must parse as BigDecimal,
                // its fraction must fit the QTY precision, and checkHelper.checkNumberDataRow
                // checks it under the qty name against 0 and DbConstants.QTY_MAX_VALUE. The
                // original string, not the BigDecimal, is what gets stored below.
                if (DtypeRel.NUMBER.equals(dtypeRel)) {
                    try {
                        new BigDecimal(text);
                    } catch (Exception e) {
                        throwException(fieldMsgName, fieldMsgValue);
                    }
                    BigDecimal decimalValue = new BigDecimal(text);

                    // lValue drops the fraction toward zero, and pValue comes from
                    // NumberUtils.subtract of the value and lValue. The length of pValue's plain
                    // string is compared with precision + 2, the 2 allowing for the leading "0.".
                    // Example: 12.3450 gives 0.345, five characters, which passes when the QTY
                    // precision is at least 3.
                    BigDecimal lValue = decimalValue.setScale(0, RoundingMode.DOWN);
                    BigDecimal pValue = NumberUtils.subtract(decimalValue, lValue);
                    if (pValue.stripTrailingZeros().toPlainString().length() > ColumnDescDef.QTY.getPrecision() + 2) {
                        throw new SystemException(
                                messageHelper.getAsFormat("common.column.value.decimal.overflow",
                                        messageHelper.getColumn("qty")
                                                + messageHelper.get("common.colon")
                                                + decimalValue.stripTrailingZeros().toPlainString(),
                                        ColumnDescDef.QTY.getPrecision()));
                    }

                    DataRow checkParams = DataRowImpl.create();
                    checkParams.setNumeric("qty", decimalValue);
                    checkHelper.checkNumberDataRow(checkParams, "qty",
                            65537L, new BigDecimal(0),
                            DbConstants.QTY_MAX_VALUE);

                } else if (DtypeRel.DATE.equals(dtypeRel) && StringUtils.isNotBlank(text)) {
                    checkDateStrCharPattern(text, fieldMsgName, fieldMsgValue);

                    String formatDateStr = dateRelDataRow.getString(dateRel);
                    if (formatDateStr.toLowerCase().endsWith("ww")) {
                        formatDateStr = formatDateStr.toLowerCase();
                    }
                    // Appends a time pattern from the text after the first space, in the same way
                    // as in JSON mode.
                    if (text.contains(" ")) {
                        String[] timeSplits = text.split(" ");
                        if (timeSplits.length > 1) {
                            String timeStr = timeSplits[1];
                            if (StringUtils.isNotBlank(timeStr)) {
                                int l = 1;
                                if (timeStr.contains(":")) {
                                    l = timeStr.split(":").length;
                                }
                                switch (l) {
                                    case 1:
                                        formatDateStr += " HH";
                                        break;
                                    case 2:
                                        formatDateStr += " HH:mm";
                                        break;
                                    case 3:
                                        formatDateStr += " HH:mm:ss";
                                        break;
                                    case 4:
                                        formatDateStr += " HH:mm:ss:SSS";
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat(formatDateStr);
                        sdf.setLenient(false);
                        Date date = sdf.parse(text);
                        // 如果后两位是00-09的，这里+2000年
                        if (DateTimeUtils.toCalendar(date).getWeekYear() < 10) {
                            date = DateTimeUtils.addYears(date,2000);
                        }
                        result.setObject(fieldName, date);
                    } catch (Exception e) {
                        // Makes the same week 01 lenient retry as in JSON mode before it reports
                        // the field error.
                        boolean isThrowExc = true;
                        // 检验一下后两位是否为WW的周，这里加了特殊处理，即用户打印的是首周，而解析的是首周前一周
                        if (formatDateStr.endsWith("ww")) {
                            String weekNum = text.substring(text.length() - 2);
                            if ("01".equals(weekNum)) {
                                SimpleDateFormat sdf2 = new SimpleDateFormat(formatDateStr);
                                sdf2.setLenient(true);
                                try {
                                    Date date1 = sdf2.parse(text);
                                    // 如果后两位是00-09的，这里+2000年
                                    if (DateTimeUtils.toCalendar(date1).getWeekYear() < 10) {
                                        date1 = DateTimeUtils.addYears(date1,2000);
                                    }
                                    result.setObject(fieldName, date1);
                                    isThrowExc = false;
                                } catch (Exception e1) {

                                }
                            }
                        }

                        if (isThrowExc) {
                            throwException(fieldMsgName, fieldMsgValue);
                        }

                    }
                    if (result.existsAndNotEmpty(fieldName)) {
                        Date timeZoneDate = DateTimeUtils.convertDateWithTimeZone(result.getDate(fieldName),
                                requestHelper.getTimeZone());
                        result.setObject(fieldName, timeZoneDate);
                    }
                }

                // 日期类型的检验下，其它则直接赋值
                if (!DtypeRel.DATE.equals(dtypeRel)) {
                    result.setObject(fieldName, text);
                }

                // Number segments and plain string segments both join ruleLpn as the text that was
                // cut.
                if ("y".equals(row.get("is_crt_lpn").toString())) {
                    ruleLpn += text;

                }

                lastIndex = index + splitRel.length();

            }
        }

        if (StringUtils.isNotBlank(ruleLpn)) {
            result.setObject("lpn", ruleLpn);
        }

        // A blank mf_date, which the JSON branch can store for an empty date value, is removed so
        // the row carries no empty entry for it.
        if (result.existsAndIsEmpty("mf_date")) {
            result.remove("mf_date");
        }

        checkColumnTypeForNumberAndDate(result, columnDtypeRelMap, columnDateRelMap, columnFieldMsgNameMap, dateRelDataRow);
        return result;
    }

    /**
     * 校验相关数字和日期字段是否合法
     * 
     * @param result
     * @param columnDtypeRelMap
     */
    private void checkColumnTypeForNumberAndDate(DataRow result, Map<String, String> columnDtypeRelMap,
            Map<String, String> columnDateRelMap, Map<String, String> columnFieldMsgNameMap, DataRow dateRelDataRow) {
        // Results go into a separate row and are merged back with addAll after the iteration, so
        // converted values are not written into result while it is being walked. Each entry is
        // copied first, and a date conversion then overwrites its copy.
        DataRow finalReulst = DataRowImpl.create();
        result.forEach((columnCode, value) -> {
            finalReulst.setObject(columnCode, value);

            // Empty values and values that are already Date or BigDecimal need no check. Every
            // other value is checked only if its column has a recorded dtype_rel: "2" for numbers
            // and "3" for dates, as in DtypeRel.
            if (result.notExistsOrIsEmpty(columnCode)) {
                return;
            }
            if (value instanceof Date) {
                return;
            }
            if (value instanceof BigDecimal) {
                return;
            }
            if (columnDtypeRelMap.get(columnCode) != null) {
                if ("2".equals(columnDtypeRelMap.get(columnCode))) {
                    checkColumnTypeForNumber(columnCode, value, columnFieldMsgNameMap);
                }
                if ("3".equals(columnDtypeRelMap.get(columnCode))) {
                    checkColumnTypeForDate(columnCode, value, columnFieldMsgNameMap, columnDateRelMap, finalReulst, dateRelDataRow);

                }
            }
        });

        // Merges the copied and converted entries back into result.
        result.addAll(finalReulst);

    }

    /**
     * 检验日期是否合格
     * 
     * @param columnCode
     * @param value
     * @param columnFieldMsgNameMap
     * @param columnDateRelMap
     */
    private void checkColumnTypeForDate(String columnCode, Object value, Map<String, String> columnFieldMsgNameMap,
            Map<String, String> columnDateRelMap, DataRow finalReulst, DataRow dateRelDataRow) {
        // Falls back to the column code as the message name and, below, to date_rel "1" (yyyyMMdd)
        // as the pattern.
        String fieldMsgName = columnFieldMsgNameMap.getOrDefault(columnCode, columnCode);
        String text = value.toString();
        String fieldMsgValue = text;
        // A blank value is left as it was copied, with no conversion.
        if (StringUtils.isNotBlank(text)) {
            checkDateStrCharPattern(text, fieldMsgName, fieldMsgValue);

            String dateRel = columnDateRelMap.getOrDefault(columnCode, "1");
            String formatDateStr = dateRelDataRow.getString(dateRel);
            if (formatDateStr.toLowerCase().endsWith("ww")) {
                formatDateStr = formatDateStr.toLowerCase();
            }
            if (text.contains(" ")) {
                String[] timeSplits = text.split(" ");
                if (timeSplits.length > 1) {
                    String timeStr = timeSplits[1];
                    if (StringUtils.isNotBlank(timeStr)) {
                        int l = 1;
                        if (timeStr.contains(":")) {
                            l = timeStr.split(":").length;
                        }
                        switch (l) {
                            case 1:
                                formatDateStr += " HH";
                                break;
                            case 2:
                                formatDateStr += " HH:mm";
                                break;
                            case 3:
                                formatDateStr += " HH:mm:ss";
                                break;
                            case 4:
                                formatDateStr += " HH:mm:ss:SSS";
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // Applies the same strict parse, year shift, week 01 retry and time zone conversion as
            // the inline date handling in analysisLpnQrcodeDataBase, but writes into finalReulst
            // instead of result.
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(formatDateStr);
                sdf.setLenient(false);
                Date date = sdf.parse(text);
                // 如果后两位是00-09的，这里+2000年
                if (DateTimeUtils.toCalendar(date).getWeekYear() < 10) {
                    date = DateTimeUtils.addYears(date,2000);
                }
                finalReulst.setObject(columnCode, date);
            } catch (Exception e) {
                boolean isThrowExc = true;
                // 检验一下后两位是否为WW的周，这里加了特殊处理，即用户打印的是首周，而解析的是首周前一周
                if (formatDateStr.endsWith("ww")) {
                    String weekNum = text.substring(text.length() - 2);
                    if ("01".equals(weekNum)) {
                        SimpleDateFormat sdf2 = new SimpleDateFormat(formatDateStr);
                        sdf2.setLenient(true);
                        try {
                            Date date = sdf2.parse(text);
                            // 如果后两位是00-09的，这里+2000年
                            if (DateTimeUtils.toCalendar(date).getWeekYear() < 10) {
                                date = DateTimeUtils.addYears(date,2000);
                            }
                            finalReulst.setObject(columnCode, date);
                            isThrowExc = false;
                        } catch (Exception e1) {

                        }
                    }
                }

                if (isThrowExc) {
                    throwException(fieldMsgName, fieldMsgValue);
                }

            }
            if (finalReulst.existsAndNotEmpty(columnCode)) {
                Date timeZoneDate = DateTimeUtils.convertDateWithTimeZone(finalReulst.getDate(columnCode),
                        requestHelper.getTimeZone());
                finalReulst.setObject(columnCode, timeZoneDate);
            }
        }
    }

    /**
     * 校验日期字符串的合法性
     * 
     * @param text
     * @param fieldMsgName
     * @param fieldMsgValue
     */
    private void checkDateStrCharPattern(String text, String fieldMsgName, String fieldMsgValue) {
        // The * quantifier lets an empty string match, so only text that contains a character
        // other than digits, '-', '/', '.', ':' and space fails; letters, such as in a month name,
        // are rejected before any parse.
        Pattern p = Pattern.compile("[-/.: 0-9]*");
        Matcher matcher = p.matcher(text);
        if (!matcher.matches()) {
            throwException(fieldMsgName, fieldMsgValue);
        }
    }

    /**
     * 校验数字字段是否合法
     * 
     * @param columnCode
     * @param value
     * @param columnFieldMsgNameMap
     */
    private void checkColumnTypeForNumber(String columnCode, Object value, Map<String, String> columnFieldMsgNameMap) {
        // Makes the same checks as the inline number branch of analysisLpnQrcodeDataBase
        // (BigDecimal parse, fraction length against the QTY precision, then the qty range check)
        // for every number-typed column, not only qty.
        String fieldMsgName = columnFieldMsgNameMap.getOrDefault(columnCode, columnCode);
        String text = value.toString();
        String fieldMsgValue = text;
        try {
            // Parsed once only to detect bad text; throwException always throws, so the second
            // parse below runs only on valid text.
            new BigDecimal(text);
        } catch (Exception e) {
            throwException(fieldMsgName, fieldMsgValue);
        }
        BigDecimal decimalValue = new BigDecimal(text);

        BigDecimal lValue = decimalValue.setScale(0, RoundingMode.DOWN);
        BigDecimal pValue = NumberUtils.subtract(decimalValue, lValue);
        if (pValue.stripTrailingZeros().toPlainString().length() > ColumnDescDef.QTY.getPrecision() + 2) {
            throw new SystemException(
                    messageHelper.getAsFormat("common.column.value.decimal.overflow",
                            messageHelper.getColumn("qty") + messageHelper.get("common.colon")
                                    + decimalValue.stripTrailingZeros().toPlainString(),
                            ColumnDescDef.QTY.getPrecision()));
        }

        DataRow checkParams = DataRowImpl.create();
        checkParams.setNumeric("qty", decimalValue);
        checkHelper.checkNumberDataRow(checkParams, "qty", 65537L,
                new BigDecimal(0), DbConstants.QTY_MAX_VALUE);
    }

    /**
     * 异常
     * 
     * @param fieldMsgName
     * @param fieldMsgValue
     */
    private void throwException(String fieldMsgName, String fieldMsgValue) {
        // Always throws: a blank or null value gives bs.msg.0259 with the field name only,
        // otherwise bs.msg.0199 with both name and value.
        if (StringUtils.isBlank(fieldMsgValue)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0259", fieldMsgName));
        }
        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0199", fieldMsgName, fieldMsgValue));
    }

    /**
     * 根据二维码规则，获得字段对应名称
     * 
     * @return
     */
    private DataRow getBsLbFieldRelDatRowByBsIdQrcode() {
        // Runs one query on each call. For each bs_lb_field_rel_dt row under a header with
        // lb_field_cls 2 it stores the key with its field_name, and msg_key_<key> with its
        // field_msg_key.
        DataRow result = DataRowImpl.create();
        String querySql = "select dt.lb_field_rel_key,dt.field_name,dt.field_msg_key from bs_lb_field_rel_dt dt\n" +
                "inner join bs_lb_field_rel_hd hd on hd.lb_field_type_code=dt.lb_field_type_code\n" +
                "where hd.lb_field_cls=2\n";
        DataTable dataTable = masterDaoHelper.select(querySql);
        dataTable.forEach(row -> {
            result.setString(row.getString("lb_field_rel_key"), row.getString("field_name"));
            result.setString("msg_key_" + row.getString("lb_field_rel_key"), row.getString("field_msg_key"));
        });
        return result;
    }

    /**
     * 获取日期格式关系
     * 
     * @param params
     * @return
     */
    private DataRow getDateRel(DataRow params) {
        // Maps date_rel codes "1" to "24" to SimpleDateFormat patterns. Codes 5, 6, 11, 12, 17,
        // 18, 23 and 24 use ww (week in year), which enables the week 01 retry after a failed
        // strict parse. The only separators the patterns use are '-', '/' and '.', all allowed by
        // checkDateStrCharPattern.
        DataRow dateRel = DataRowImpl.create();
        dateRel.setString("1", "yyyyMMdd");
        dateRel.setString("2", "yyMMdd");
        dateRel.setString("3", "yyyyMM");
        dateRel.setString("4", "yyMM");
        dateRel.setString("5", "yyyyww");
        dateRel.setString("6", "yyww");
        dateRel.setString("7", "yyyy-MM-dd");
        dateRel.setString("8", "yy-MM-dd");
        dateRel.setString("9", "yyyy-MM");
        dateRel.setString("10", "yy-MM");
        dateRel.setString("11", "yyyy-ww");
        dateRel.setString("12", "yy-ww");
        dateRel.setString("13", "yyyy/MM/dd");
        dateRel.setString("14", "yy/MM/dd");
        dateRel.setString("15", "yyyy/MM");
        dateRel.setString("16", "yy/MM");
        dateRel.setString("17", "yyyy/ww");
        dateRel.setString("18", "yy/ww");
        dateRel.setString("19", "yyyy.MM.dd");
        dateRel.setString("20", "yy.MM.dd");
        dateRel.setString("21", "yyyy.MM");
        dateRel.setString("22", "yy.MM");
        dateRel.setString("23", "yyyy.ww");
        dateRel.setString("24", "yy.ww");
        return dateRel;
    }

    /**
     * 获得分隔符关系值
     * 
     * 提供了中间一种自定义分隔符，所以这里需要多做一层判断。
     * 
     * @param splitRelDataRow
     * @param row
     * @return
     */
    private String getSplitRelValue(DataRow splitRelDataRow, Map<String, Object> row) {
        // 如果是自定义的
        if (StringUtils.equals(row.get("split_rel").toString(), "14")) {
            // split_rel "14" marks a custom separator; a non-blank split_value is used verbatim,
            // so it may be several characters long.
            String splitRel = row.getOrDefault("split_value", "").toString();
            // 自定义分隔符不为空时使用自定义分隔符
            if (StringUtils.isNotBlank(splitRel)) {
                return splitRel;
            }
            if (row.get("split_rel") == null) {
                return "&";
            }
        }
        // Other codes, and code 14 with a blank split_value, are looked up in the table from
        // getSplitRel, which itself fills only codes 1 to 13.
        return splitRelDataRow.getString(row.get("split_rel").toString());
    }

    /**
     * 获取分割符关系
     * 
     * @param params
     * @return
     */
    private DataRow getSplitRel(DataRow params) {
        // Maps split_rel codes "1" to "13" to separators; code 2 is a single space and code 9 a
        // single backslash.
        DataRow splitRel = DataRowImpl.create();
        splitRel.setString("1", "&");
        splitRel.setString("2", " ");
        splitRel.setString("3", "|");
        splitRel.setString("4", "#");
        splitRel.setString("5", "@");
        splitRel.setString("6", "-");
        splitRel.setString("7", "_");
        splitRel.setString("8", "/");
        splitRel.setString("9", "\\");
        splitRel.setString("10", "*");
        splitRel.setString("11", ",");
        splitRel.setString("12", ";");
        splitRel.setString("13", "$");

        // The finished table is passed to bsServiceIntercept.bsGetSplitRelApi inside
        // checkHelper.checkCustomInterfaceCall before it is returned, so callers get the table as
        // that call leaves it.
        checkHelper.checkCustomInterfaceCall(() -> bsServiceIntercept.bsGetSplitRelApi(splitRel));
        return splitRel;
    }

    /**
     * 字段数据类型
     */
    private static final class DtypeRel {

        /**
         * Compared with each rule's dtype_rel string; checkColumnTypeForNumberAndDate uses the
         * literal values of NUMBER and DATE instead of these constants.
         */
        public static final String STRING = "1";
        public static final String NUMBER = "2";
        public static final String DATE = "3";

    }

}
