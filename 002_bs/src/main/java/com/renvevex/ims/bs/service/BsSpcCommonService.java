/*
 * Checks control-chart rule templates against stored subgroup data and saves the outcome.
 * cmtaRuleHandle handles a measurement record: it loads its header row, uses getTypeList to build
 * a first and a second value series from the subgroup rows, and runs each requested template on
 * both series. ccntRuleHandle handles a count record, where the series holds defect rates or
 * defect quantities. Each insertBsSpc…ByRtempNNN helper appends exactly one result row to a table
 * the handler owns, with rule_result 2 when it produced a message and 1 otherwise. The handler
 * then rewrites the header status, replaces the stored rule rows with the new ones and, if any row
 * is 2, inserts an exception document whose code comes from BsService.createCode.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Besides the two injected beans, this class reads checkHelper, masterDaoHelper and messageHelper,
 * which it inherits from BaseService. It keeps no other fields, so every call works only from its
 * params row and the database.
 */
public class BsSpcCommonService extends BaseService {

    /**
     * Used only to generate the cexce_doc_code of a new exception record when a rule result is 2.
     */
    @Autowired
    private BsService bsService;
    /**
     * Used only by the 009 template, to turn the param_n grade number into its display name for
     * the message.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Each rule row's rtemp_code is matched against these nine codes. Codes 001 to 008 are handled
     * by both handlers. Code 009 is handled only by cmtaRuleHandle, and a code matching none of
     * them adds no result row.
     */
    public static final String RTEMP_001 = "rtemp_001";
    public static final String RTEMP_002 = "rtemp_002";
    public static final String RTEMP_003 = "rtemp_003";
    public static final String RTEMP_004 = "rtemp_004";
    public static final String RTEMP_005 = "rtemp_005";
    public static final String RTEMP_006 = "rtemp_006";
    public static final String RTEMP_007 = "rtemp_007";
    public static final String RTEMP_008 = "rtemp_008";
    public static final String RTEMP_009 = "rtemp_009";

    @MasterTransactional
    public void cmtaRuleHandle(DataRow params) {
        // Requires the five keys that the method reads. smta_code is never read into a local; it
        // is bound by name from params into the subgroup query below.
        checkHelper.checkParams(params, new String[]{"org_code", "cmta_code", "cc_type", "smta_code", "ds_spc_rule_table"}, 5L);
        String orgCode = params.getString("org_code");
        String cmtaCode = params.getString("cmta_code");
        int ccType = params.getInt("cc_type");
        // 获取CMTA
        DataRow cmtaP = DataRowImpl.create();
        cmtaP.setObject("org_code", orgCode);
        cmtaP.setObject("cmta_code", cmtaCode);
        DataRow dsSpcCmta = checkHelper.checkData("bs_spc_cmta", cmtaP, 1L);
        // 获取SMTA明细
        String smtaSubSql = "select seq,sub_avg,sub_r,sub_sd,sub_med,sub_mr from bs_spc_smta_sub where org_code =:org_code and smta_code =:smta_code order by seq";
        // The rows are ordered by seq, so the run-based templates (003 to 008) see points in
        // sequence order. Reordering here would change which points count as consecutive.
        DataTable smtaSubTable = this.masterDaoHelper.select(smtaSubSql, params);
        // 根据管制图类型，取第一图的值
        List<DataRow> typeList1 = getTypeList(1, ccType, smtaSubTable);
        // 根据管制图类型，取第二图的值
        List<DataRow> typeList2 = getTypeList(2, ccType, smtaSubTable);
        // 校验规则
        DataTable dsCmtaRule = new DataTable();
        // The caller supplies the rule rows directly. Each one carries rtemp_code plus the
        // org_code, spc_rule_code and param_n/param_m/param_k columns that are copied into its
        // result rows.
        DataTable ruleTable = params.getObject("ds_spc_rule_table", DataTable.class);
        for (DataRow dsRule : ruleTable.getRows()) {
            String rtempCode = dsRule.getString("rtemp_code");
            // Templates 001 to 008 each run twice, once on the first series with sub type 1 and
            // once on the second with sub type 2. So each such rule adds two result rows, while
            // 009 adds one row with sub type 0.
            switch (rtempCode) {
                case RTEMP_001:
                    this.insertBsSpcCmtaRuleByRtemp001(typeList1, dsSpcCmta, 1, dsRule, dsCmtaRule);
                    this.insertBsSpcCmtaRuleByRtemp001(typeList2, dsSpcCmta, 2, dsRule, dsCmtaRule);
                    break;
                case RTEMP_002:
                    this.insertBsSpcCmtaRuleByRtemp002(typeList1, dsSpcCmta, 1, dsRule, dsCmtaRule);
                    this.insertBsSpcCmtaRuleByRtemp002(typeList2, dsSpcCmta, 2, dsRule, dsCmtaRule);
                    break;
                case RTEMP_003:
                    this.insertBsSpcCmtaRuleByRtemp003(typeList1, dsSpcCmta, 1, dsRule, dsCmtaRule);
                    this.insertBsSpcCmtaRuleByRtemp003(typeList2, dsSpcCmta, 2, dsRule, dsCmtaRule);
                    break;
                case RTEMP_004:
                    this.insertBsSpcCmtaRuleByRtemp004(typeList1, dsSpcCmta, 1, dsRule, dsCmtaRule);
                    this.insertBsSpcCmtaRuleByRtemp004(typeList2, dsSpcCmta, 2, dsRule, dsCmtaRule);
                    break;
                case RTEMP_005:
                    this.insertBsSpcCmtaRuleByRtemp005(typeList1, dsSpcCmta, 1, dsRule, dsCmtaRule);
                    this.insertBsSpcCmtaRuleByRtemp005(typeList2, dsSpcCmta, 2, dsRule, dsCmtaRule);
                    break;
                case RTEMP_006:
                    this.insertBsSpcCmtaRuleByRtemp006(typeList1, dsSpcCmta, 1, dsRule, dsCmtaRule);
                    this.insertBsSpcCmtaRuleByRtemp006(typeList2, dsSpcCmta, 2, dsRule, dsCmtaRule);
                    break;
                case RTEMP_007:
                    this.insertBsSpcCmtaRuleByRtemp007(typeList1, dsSpcCmta, 1, dsRule, dsCmtaRule);
                    this.insertBsSpcCmtaRuleByRtemp007(typeList2, dsSpcCmta, 2, dsRule, dsCmtaRule);
                    break;
                case RTEMP_008:
                    this.insertBsSpcCmtaRuleByRtemp008(typeList1, dsSpcCmta, 1, dsRule, dsCmtaRule);
                    this.insertBsSpcCmtaRuleByRtemp008(typeList2, dsSpcCmta, 2, dsRule, dsCmtaRule);
                    break;
                case RTEMP_009:
                    this.insertBsSpcCmtaRuleByRtemp009(dsSpcCmta, dsRule, dsCmtaRule);
                    break;
            }
        }
        // A non-empty result table means at least one known template ran. Only then are the stored
        // rule rows replaced.
        if (dsCmtaRule.isNotEmpty()) {
            DataRow updateSpcCmta = DataRowImpl.create();
            // The worst result decides the header. One result row of 2 is enough to set both
            // spc_result and cmta_stat to 2; otherwise both become 1.
            boolean anyMatch = dsCmtaRule.stream().anyMatch(row -> 2 == row.getInt("rule_result"));
            updateSpcCmta.setObject("spc_result", anyMatch ? 2 : 1);
            updateSpcCmta.setObject("cmta_stat", anyMatch ? 2 : 1);
            // The old_-prefixed keys carry the header's current status values and key columns
            // alongside the new ones. This is the same naming that the delete query below produces
            // by aliasing its columns.
            updateSpcCmta.setObject("old_spc_result", dsSpcCmta.getObject("spc_result"));
            updateSpcCmta.setObject("old_cmta_stat", dsSpcCmta.getObject("cmta_stat"));
            updateSpcCmta.setObject("old_org_code", dsSpcCmta.getObject("org_code"));
            updateSpcCmta.setObject("old_cmta_code", dsSpcCmta.getObject("cmta_code"));
            this.masterDaoHelper.updateTable("bs_spc_cmta", updateSpcCmta);
            // A log entry is written only when the status actually changes. For example, a stored
            // cmta_stat of 1 with a new value of 2 is logged, while 2 followed by 2 is not.
            if (dsSpcCmta.getInt("cmta_stat") != updateSpcCmta.getInt("cmta_stat")) {
                this.insertImsLog(updateSpcCmta, dsSpcCmta, "cmta_code");
            }
            // Selects the existing rule rows for this record by org, code, rule code and sub type.
            // Each key column is aliased with old_, so the rows can go straight to deleteTable.
            String delRuleSql = new StringBuilder()
                    .append("select org_code old_org_code,cmta_code old_cmta_code,spc_rule_code old_spc_rule_code,\n")
                    .append("cmta_sub_type old_cmta_sub_type from bs_spc_cmta_rule where org_code =:org_code and cmta_code =:cmta_code").toString();
            // dsSpcCmta supplies the org_code and cmta_code bind values for the query.
            DataTable cmtaRuleTable = this.masterDaoHelper.select(delRuleSql, dsSpcCmta);
            if (cmtaRuleTable.isNotEmpty()) {
                // Deleting first means a rerun leaves only this run's result rows in
                // bs_spc_cmta_rule instead of adding them to earlier ones.
                this.masterDaoHelper.deleteTable("bs_spc_cmta_rule", cmtaRuleTable.getRows());
            }
            this.masterDaoHelper.insertTable("bs_spc_cmta_rule", dsCmtaRule);
            // An exception record is created only when some rule result is 2. A run in which every
            // rule passes adds nothing to bs_spc_exce.
            if (anyMatch) {
                DataRow createParams = new DataRowImpl();
                createParams.setString("org_code", orgCode);
                createParams.setString("dn_rule_code", "BS_SPC_CEXCE_CODE");
                // The exception document code is generated per organisation under the
                // BS_SPC_CEXCE_CODE numbering rule.
                String cexceDocCode = this.bsService.createCode(createParams);
                DataRow insertBsSpcExce = DataRowImpl.create();
                insertBsSpcExce.setObject("org_code", orgCode);
                insertBsSpcExce.setObject("cexce_doc_code", cexceDocCode);
                // spc_data_type 1 marks a record that came from this measurement handler
                // (ccntRuleHandle writes 2), and cc_code holds the cmta code. The stat, method and
                // is_mj values are fixed starting values.
                insertBsSpcExce.setObject("spc_data_type", 1);
                insertBsSpcExce.setObject("cc_code", cmtaCode);
                insertBsSpcExce.setObject("cexce_stat", 1);
                insertBsSpcExce.setObject("cexce_method", 0);
                insertBsSpcExce.setObject("is_mj", "n");
                this.masterDaoHelper.insertTable("bs_spc_exce", insertBsSpcExce);
            }
        } else {
            // No rule produced a row, for example because the rule table was empty or held only
            // unknown codes. The header is set to 1, the existing rule rows are left as they are,
            // and no exception record is made.
            DataRow updateSpcCmta = DataRowImpl.create();
            updateSpcCmta.setObject("spc_result", 1);
            updateSpcCmta.setObject("cmta_stat", 1);
            updateSpcCmta.setObject("old_spc_result", dsSpcCmta.getObject("spc_result"));
            updateSpcCmta.setObject("old_cmta_stat", dsSpcCmta.getObject("cmta_stat"));
            updateSpcCmta.setObject("old_org_code", dsSpcCmta.getObject("org_code"));
            updateSpcCmta.setObject("old_cmta_code", dsSpcCmta.getObject("cmta_code"));
            this.masterDaoHelper.updateTable("bs_spc_cmta", updateSpcCmta);
            if (dsSpcCmta.getInt("cmta_stat") != updateSpcCmta.getInt("cmta_stat")) {
                this.insertImsLog(updateSpcCmta, dsSpcCmta, "cmta_code");
            }
        }
    }

    @MasterTransactional
    public void ccntRuleHandle(DataRow params) {
        // As in cmtaRuleHandle, scnt_code is not read into a local; it is bound by name into the
        // SCNT subgroup query through params.
        checkHelper.checkParams(params, new String[]{"org_code", "ccnt_code", "cc_type", "scnt_code", "ds_spc_rule_table"}, 5L);
        String orgCode = params.getString("org_code");
        String ccntCode = params.getString("ccnt_code");
        int ccType = params.getInt("cc_type");
        // 获取CCNT
        DataRow cmtaP = DataRowImpl.create();
        cmtaP.setObject("org_code", orgCode);
        cmtaP.setObject("ccnt_code", ccntCode);
        // Loads the single count header row. Its std_ucl/std_cl/std_lcl, status values and code
        // are used below, and the rule helpers read cc_type again from this row rather than from
        // params.
        DataRow dsSpcCcnt = checkHelper.checkData("bs_spc_ccnt", cmtaP, 1L);
        // 获取CCNT明细
        String ccntSubSql = "select seq,std_bs,std_ucl,std_cl,std_lcl from bs_spc_ccnt_sub where org_code =:org_code and ccnt_code =:ccnt_code";
        // This query has no ORDER BY. The rule helpers only look rows up in it by seq, so the row
        // order does not matter.
        DataTable ccntSubTable = this.masterDaoHelper.select(ccntSubSql, params);
        // 获取SCNT明细
        String scntSubSql = "select seq,sub_ng_qty,sub_ng_rate from bs_spc_scnt_sub where org_code =:org_code and scnt_code =:scnt_code order by seq";
        // Ordered by seq, so the run-based checks see points in sequence order.
        DataTable scntSubTable = this.masterDaoHelper.select(scntSubSql, params);
        // 根据管制图类型，得到SCNT的值
        List<DataRow> typeList = new ArrayList<>();
        // cc_type 5 or 8 puts the defect rate into the series; every other type uses the defect
        // quantity. This series feeds only templates 003 to 005. The other templates read the two
        // sub tables themselves because 5/8 needs limits per seq.
        if ( 5 == ccType || 8 == ccType) {
            for (DataRow smtaSubRow : scntSubTable.getRows()) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("seq", smtaSubRow.getObject("seq"));
                dataRow.setObject("value", smtaSubRow.getObject("sub_ng_rate"));
                typeList.add(dataRow);
            }
        } else {
            for (DataRow smtaSubRow : scntSubTable.getRows()) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("seq", smtaSubRow.getObject("seq"));
                dataRow.setObject("value", smtaSubRow.getObject("sub_ng_qty"));
                typeList.add(dataRow);
            }
        }
        // 校验规则
        DataTable dsCcntRule = new DataTable();
        DataTable ruleTable = params.getObject("ds_spc_rule_table", DataTable.class);
        for (DataRow dsRule : ruleTable.getRows()) {
            String rtempCode = dsRule.getString("rtemp_code");
            // Unlike the measurement handler, each template runs once here with no sub type, so
            // each known rule adds exactly one result row. Code 009 is not handled and adds
            // nothing.
            switch (rtempCode) {
                case RTEMP_001:
                    this.insertBsSpcCcntRuleByRtemp001(dsRule, dsSpcCcnt, scntSubTable, ccntSubTable, dsCcntRule);
                    break;
                case RTEMP_002:
                    this.insertBsSpcCcntRuleByRtemp002(dsRule, dsSpcCcnt, scntSubTable, ccntSubTable, dsCcntRule);
                    break;
                case RTEMP_003:
                    this.insertBsSpcCcntRuleByRtemp003(typeList, dsSpcCcnt, dsRule, dsCcntRule);
                    break;
                case RTEMP_004:
                    this.insertBsSpcCcntRuleByRtemp004(typeList, dsSpcCcnt, dsRule, dsCcntRule);
                    break;
                case RTEMP_005:
                    this.insertBsSpcCcntRuleByRtemp005(typeList, dsSpcCcnt, dsRule, dsCcntRule);
                    break;
                case RTEMP_006:
                    this.insertBsSpcCcntRuleByRtemp006(dsRule, dsSpcCcnt, scntSubTable, ccntSubTable, dsCcntRule);
                    break;
                case RTEMP_007:
                    this.insertBsSpcCcntRuleByRtemp007(dsRule, dsSpcCcnt, scntSubTable, ccntSubTable, dsCcntRule);
                    break;
                case RTEMP_008:
                    this.insertBsSpcCcntRuleByRtemp008(dsRule, dsSpcCcnt, scntSubTable, ccntSubTable, dsCcntRule);
                    break;
            }
        }
        if (dsCcntRule.isNotEmpty()) {
            DataRow updateSpcCcnt = DataRowImpl.create();
            // Same status rule as the measurement handler: a single result of 2 sets spc_result
            // and ccnt_stat to 2.
            boolean anyMatch = dsCcntRule.stream().anyMatch(row -> 2 == row.getInt("rule_result"));
            updateSpcCcnt.setObject("spc_result", anyMatch ? 2 : 1);
            updateSpcCcnt.setObject("ccnt_stat", anyMatch ? 2 : 1);
            updateSpcCcnt.setObject("old_spc_result", dsSpcCcnt.getObject("spc_result"));
            updateSpcCcnt.setObject("old_ccnt_stat", dsSpcCcnt.getObject("ccnt_stat"));
            updateSpcCcnt.setObject("old_org_code", dsSpcCcnt.getObject("org_code"));
            updateSpcCcnt.setObject("old_ccnt_code", dsSpcCcnt.getObject("ccnt_code"));
            this.masterDaoHelper.updateTable("bs_spc_ccnt", updateSpcCcnt);
            // Logs only on a status change, keyed by the header's ccnt_code.
            if (dsSpcCcnt.getInt("ccnt_stat") != updateSpcCcnt.getInt("ccnt_stat")) {
                this.insertImsLog(updateSpcCcnt, dsSpcCcnt, "ccnt_code");
            }
            // Count rule rows are keyed without a sub type column, so the delete uses org, ccnt
            // code and rule code only.
            String delRuleSql = new StringBuilder()
                    .append("select org_code old_org_code,ccnt_code old_ccnt_code,spc_rule_code old_spc_rule_code\n")
                    .append("from bs_spc_ccnt_rule where org_code =:org_code and ccnt_code =:ccnt_code").toString();
            DataTable ccntRuleTable = this.masterDaoHelper.select(delRuleSql, dsSpcCcnt);
            if (ccntRuleTable.isNotEmpty()) {
                this.masterDaoHelper.deleteTable("bs_spc_ccnt_rule", ccntRuleTable.getRows());
            }
            // The delete above runs first, so only this run's rows remain for the record.
            this.masterDaoHelper.insertTable("bs_spc_ccnt_rule", dsCcntRule);
            if (anyMatch) {
                DataRow createParams = new DataRowImpl();
                createParams.setString("org_code", orgCode);
                createParams.setString("dn_rule_code", "BS_SPC_CEXCE_CODE");
                String cexceDocCode = this.bsService.createCode(createParams);
                DataRow insertBsSpcExce = DataRowImpl.create();
                insertBsSpcExce.setObject("org_code", orgCode);
                insertBsSpcExce.setObject("cexce_doc_code", cexceDocCode);
                // spc_data_type 2 marks an exception that came from a count record, and cc_code
                // holds the ccnt code.
                insertBsSpcExce.setObject("spc_data_type", 2);
                insertBsSpcExce.setObject("cc_code", ccntCode);
                insertBsSpcExce.setObject("cexce_stat", 1);
                insertBsSpcExce.setObject("cexce_method", 0);
                insertBsSpcExce.setObject("is_mj", "n");
                this.masterDaoHelper.insertTable("bs_spc_exce", insertBsSpcExce);
            }
        } else {
            // No known template ran. The header returns to 1, and the stored count rule rows and
            // exceptions are untouched.
            DataRow updateSpcCcnt = DataRowImpl.create();
            updateSpcCcnt.setObject("spc_result", 1);
            updateSpcCcnt.setObject("ccnt_stat", 1);
            updateSpcCcnt.setObject("old_spc_result", dsSpcCcnt.getObject("spc_result"));
            updateSpcCcnt.setObject("old_ccnt_stat", dsSpcCcnt.getObject("ccnt_stat"));
            updateSpcCcnt.setObject("old_org_code", dsSpcCcnt.getObject("org_code"));
            updateSpcCcnt.setObject("old_ccnt_code", dsSpcCcnt.getObject("ccnt_code"));
            this.masterDaoHelper.updateTable("bs_spc_ccnt", updateSpcCcnt);
            if (dsSpcCcnt.getInt("ccnt_stat") != updateSpcCcnt.getInt("ccnt_stat")) {
                this.insertImsLog(updateSpcCcnt, dsSpcCcnt, "ccnt_code");
            }
        }
    }

    /**
     * Maps the subgroup rows to {seq, value} rows for one chart. type selects the first or second
     * chart, and ccType selects the column: 1 gives sub_avg/sub_r, 2 gives sub_avg/sub_sd, 3 gives
     * sub_med/sub_r, and any other value gives sub_avg/sub_mr. The first chart of types 1, 2 and
     * any value other than 3 is therefore always the average.
     */
    private List<DataRow> getTypeList(int type, int ccType, DataTable smtaSubTable) {
        List<DataRow> typeList = new ArrayList<>();
        // Each branch copies seq unchanged, so later rules can report and look up points by the
        // same sequence numbers as the source rows.
        if (1 == ccType) {
            if (type == 1) {
                for (DataRow smtaSubRow : smtaSubTable.getRows()) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setObject("seq", smtaSubRow.getObject("seq"));
                    dataRow.setObject("value", smtaSubRow.getObject("sub_avg"));
                    typeList.add(dataRow);
                }
            } else {
                for (DataRow smtaSubRow : smtaSubTable.getRows()) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setObject("seq", smtaSubRow.getObject("seq"));
                    dataRow.setObject("value", smtaSubRow.getObject("sub_r"));
                    typeList.add(dataRow);
                }
            }
        } else {
            // Reached for any ccType other than 1. The nested else chain means an unrecognised
            // type falls through to the average/moving-range pair.
            if (2 == ccType ) {
                if (type == 1) {
                    for (DataRow smtaSubRow : smtaSubTable.getRows()) {
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setObject("seq", smtaSubRow.getObject("seq"));
                        dataRow.setObject("value", smtaSubRow.getObject("sub_avg"));
                        typeList.add(dataRow);
                    }
                } else {
                    for (DataRow smtaSubRow : smtaSubTable.getRows()) {
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setObject("seq", smtaSubRow.getObject("seq"));
                        dataRow.setObject("value", smtaSubRow.getObject("sub_sd"));
                        typeList.add(dataRow);
                    }
                }
            } else {
                // Type 3 is the only mapping whose first chart uses the median instead of the
                // average.
                if (3 == ccType ) {
                    if (type == 1) {
                        for (DataRow smtaSubRow : smtaSubTable.getRows()) {
                            DataRow dataRow = DataRowImpl.create();
                            dataRow.setObject("seq", smtaSubRow.getObject("seq"));
                            dataRow.setObject("value", smtaSubRow.getObject("sub_med"));
                            typeList.add(dataRow);
                        }
                    } else {
                        for (DataRow smtaSubRow : smtaSubTable.getRows()) {
                            DataRow dataRow = DataRowImpl.create();
                            dataRow.setObject("seq", smtaSubRow.getObject("seq"));
                            dataRow.setObject("value", smtaSubRow.getObject("sub_r"));
                            typeList.add(dataRow);
                        }
                    }
                } else {
                    // Fallback for every ccType other than 1, 2 and 3, including values the caller
                    // may not expect.
                    if (type == 1) {
                        for (DataRow smtaSubRow : smtaSubTable.getRows()) {
                            DataRow dataRow = DataRowImpl.create();
                            dataRow.setObject("seq", smtaSubRow.getObject("seq"));
                            dataRow.setObject("value", smtaSubRow.getObject("sub_avg"));
                            typeList.add(dataRow);
                        }
                    } else {
                        for (DataRow smtaSubRow : smtaSubTable.getRows()) {
                            DataRow dataRow = DataRowImpl.create();
                            dataRow.setObject("seq", smtaSubRow.getObject("seq"));
                            dataRow.setObject("value", smtaSubRow.getObject("sub_mr"));
                            typeList.add(dataRow);
                        }
                        // Drops the first moving-range entry, so this second series is one row
                        // shorter than the first and starts at the second seq. It needs at least
                        // one subgroup row, since subList(0, 1) requires one element.
                        typeList.subList(0, 1).clear();
                    }
                }
            }
        }
        return typeList;
    }

    /**
     * Writes a log entry of type "m". The new field values go in as log_data, and the document
     * code is read from the loaded header row under the column named by docCode (cmta_code or
     * ccnt_code).
     */
    private void insertImsLog(DataRow updateSpc, DataRow dsSpc, String docCode) {
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", updateSpc);
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dsSpc, new String[]{docCode}));
        this.masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Template 001 flags every point strictly above UCL or strictly below LCL. Points exactly on a
     * limit pass. For example, with UCL 10, LCL 2 and values 11, 10, 1, the points 11 and 1 are
     * flagged.
     */
    private void insertBsSpcCmtaRuleByRtemp001(List<DataRow> typeList, DataRow dsSpcCmta, int cmtaSubType, DataRow dsRule, DataTable dsCmtaRule) {
        String cmtaCode = dsSpcCmta.getString("cmta_code");
        BigDecimal uclValue, lclValue;
        // Sub type 1 checks against the std_x_* limits. Any other sub type checks against std_r_*,
        // even when the second series holds sd or mr values.
        if (1 == cmtaSubType) {
            uclValue = dsSpcCmta.getNumeric("std_x_ucl");
            lclValue = dsSpcCmta.getNumeric("std_x_lcl");
        } else {
            uclValue = dsSpcCmta.getNumeric("std_r_ucl");
            lclValue = dsSpcCmta.getNumeric("std_r_lcl");
        }
        // 校验结果
        String resultDesc = null;
        // 是否超出当前CMTA指定的UCL、LCL之外
        List<DataRow> nList = typeList.stream()
                .filter(e -> NumberUtils.greater(e.getNumeric("value"), uclValue)
                        || NumberUtils.less(e.getNumeric("value"), lclValue))
                .collect(Collectors.toList());
        if (nList.size() > 0) {
            // 如果满足上述条件，则规则验证不通过，提示消息：
            // 抽样总数量范围：XXX（替换为验证不通过的值）分组的均值超出规定范围，请检查（下限：XXX（下限替换为该CMTA的LCL）;上限：XXX（上限替换为该CMTA的UCL））！
            String collect = nList.stream().map(row -> row.getString("value")).map(Object::toString).collect(Collectors.joining(","));
            // The message arguments are the joined values, then LCL, then UCL.
            resultDesc = this.messageHelper.getAsFormat("bs.msg.3705", new Object[]{collect, lclValue, uclValue});
        }
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("cmta_code", cmtaCode);
        insertRule.setObject("cmta_sub_type", cmtaSubType);
        // Any non-empty message makes the result 2. An empty series or no breaches gives 1 with a
        // null description.
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", resultDesc);
        dsCmtaRule.add(insertRule);
    }

    /**
     * Template 002 derives sigma as (UCL − CL) / 3 and flags points outside CL ± M·sigma. For
     * example, UCL 13, CL 10 and M 2 give sigma 1 and bounds 8 to 12. With values 12.5, 11 and 7,
     * two points breach, so N = 2 fails and N = 3 passes.
     */
    private void insertBsSpcCmtaRuleByRtemp002(List<DataRow> typeList, DataRow dsSpcCmta, int cmtaSubType, DataRow dsRule, DataTable dsCmtaRule) {
        String cmtaCode = dsSpcCmta.getString("cmta_code");
        BigDecimal uclValue, clValue;
        if (1 == cmtaSubType) {
            uclValue = dsSpcCmta.getNumeric("std_x_ucl");
            clValue = dsSpcCmta.getNumeric("std_x_cl");
        } else {
            uclValue = dsSpcCmta.getNumeric("std_r_ucl");
            clValue = dsSpcCmta.getNumeric("std_r_cl");
        }
        // 当前规则设定M值
        BigDecimal paramM = dsRule.getNumeric("param_m");
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");
        // 校验结果
        String resultDesc = null;
        // Sigma comes from the upper limit only, so the band is symmetric around CL even if LCL is
        // not.
        BigDecimal asigma = NumberUtils.divide(NumberUtils.subtract(uclValue, clValue), 3);
        // 当前规则设定的M值标准差
        BigDecimal asigmaM = NumberUtils.multiply(asigma, paramM);
        // 上限
        BigDecimal asigmaMup = NumberUtils.add(clValue, asigmaM);
        // 下限
        BigDecimal asigmaMlow = NumberUtils.subtract(clValue, asigmaM);
        // 超出M倍标准差范围的所有点
        List<DataRow> nList = typeList.stream()
                .filter(e -> NumberUtils.greater(e.getNumeric("value"), asigmaMup)
                        || NumberUtils.less(e.getNumeric("value"), asigmaMlow))
                .collect(Collectors.toList());
        // The check counts all breaching points anywhere in the series, not consecutive ones. The
        // size > 0 guard keeps an N of 0 or less from failing a series with no breaches.
        if (nList.size() > 0 && NumberUtils.greaterEqual(BigDecimal.valueOf(nList.size()), paramN)) {
            // 如果满足上述条件，则规则验证不通过，提示消息：
            // 抽样总数量范围：共XXX（数量替换为超范围点数量）个点（第：seq组成的数据替换）超出M（M替换为当前规则设定的M值）倍标准差范围，请检查（M倍标准差：XXX（M倍标准差的数值替换为当前规则计算的标准差）;下限：XXX（下限替换为中心线-当前规则计算的标准差）;上限：XXX（上限替换为中心线+当前规则计算的标准差））！
            String collect = nList.stream().map(row -> row.getNumeric("seq")).map(Object::toString).collect(Collectors.joining(","));
            // The arguments are count, seq list, M, sigma, lower bound, upper bound. Note that
            // sigma is passed, not M·sigma.
            resultDesc = this.messageHelper.getAsFormat("bs.msg.3706", new Object[]{nList.size(), collect, paramM, asigma, asigmaMlow, asigmaMup});
        }
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("cmta_code", cmtaCode);
        insertRule.setObject("cmta_sub_type", cmtaSubType);
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", resultDesc);
        dsCmtaRule.add(insertRule);
    }

    /**
     * Template 003 flags runs of at least N consecutive points strictly above CL, then separately
     * runs strictly below CL. A point exactly on CL breaks both kinds of run.
     */
    private void insertBsSpcCmtaRuleByRtemp003(List<DataRow> typeList, DataRow dsSpcCmta, int cmtaSubType, DataRow dsRule, DataTable dsCmtaRule) {
        String cmtaCode = dsSpcCmta.getString("cmta_code");
        BigDecimal clValue;
        if (1 == cmtaSubType) {
            clValue =  dsSpcCmta.getNumeric("std_x_cl");
        } else {
            clValue =  dsSpcCmta.getNumeric("std_r_cl");
        }
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");
        // 校验结果
        // 此规则有多重结果，则将结果存入此list中
        List<String> resultDescList = new ArrayList<>();
        List<Long> aList = new ArrayList<>();
        // 中心线以上的情况
        for (DataRow typeRow : typeList) {
            BigDecimal value = typeRow.getNumeric("value");
            if (NumberUtils.greater(value, clValue)) {
                aList.add(typeRow.getLong("seq"));
            }  else {
                // The run is cleared as soon as one point is not above CL, so aList always holds
                // the current unbroken run of seq numbers.
                aList.clear();
            }
            // The check fires on every point once the run reaches N. With N = 3 and four points
            // above CL, messages are added at the third point ("1,2,3") and again at the fourth
            // ("1,2,3,4").
            if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                // 验证合理性
                // 如果全部满足下述条件，则规则验证不通过，提示消息：
                // 抽样总数量范围：共XXX（数量替换为该时间段内分组连续点的数目）个点（组成的数据替换：seq）均大于/小于管制图中心线，请检查！
                String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3707", new Object[]{aList.size(), collect}));
            }
        }
        // 中心线以下的情况
        aList.clear();
        for (DataRow typeRow : typeList) {
            BigDecimal value = typeRow.getNumeric("value");
            if (NumberUtils.less(value, clValue)) {
                aList.add(typeRow.getLong("seq"));
            }  else {
                aList.clear();
            }
            if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3707", new Object[]{aList.size(), collect}));
            }
        }
        // The messages are joined with a full-width semicolon. With no messages the result is an
        // empty string, which yields result 1 and a null description below.
        String resultDesc = resultDescList.stream().map(Object::toString).collect(Collectors.joining("；"));
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("cmta_code", cmtaCode);
        insertRule.setObject("cmta_sub_type", cmtaSubType);
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", StringUtils.isNotEmpty(resultDesc) ? resultDesc : null);
        dsCmtaRule.add(insertRule);
    }

    /**
     * Template 004 flags runs of strictly decreasing points, then runs of strictly increasing
     * points, once a run holds N points. For example, values 5, 4, 3, 2 with N = 3 give decreasing
     * messages at the third point (seqs 1 to 3) and the fourth (seqs 1 to 4).
     */
    private void insertBsSpcCmtaRuleByRtemp004(List<DataRow> typeList, DataRow dsSpcCmta, int cmtaSubType, DataRow dsRule, DataTable dsCmtaRule) {
        String cmtaCode = dsSpcCmta.getString("cmta_code");
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");
        // 此规则有多重结果，则将结果存入此list中
        List<String> resultDescList = new ArrayList<>();
        List<Long> aList = new ArrayList<>();
        // 递减
        for (int i = 0; i < typeList.size(); i++) {
            DataRow typeRow = typeList.get(i);
            BigDecimal value = typeRow.getNumeric("value");
            // 为第一个时，初始化
            if (i == 0) {
                // The first point always starts a run of length 1, and no check is made for it. So
                // even N = 1 first fires at the second point.
                aList.add(typeRow.getLong("seq"));
            } else {
                // The comparison is against the immediately preceding row in list order, not
                // against the last seq in the run.
                if (NumberUtils.less(value, typeList.get(i-1).getNumeric("value"))) {
                    aList.add(typeRow.getLong("seq"));
                }  else {
                    // An equal or rising value restarts the run with the current point as its
                    // first member, so a run can begin on the point that ended the previous one.
                    aList.clear();
                    aList.add(typeRow.getLong("seq"));
                }
                if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                    // 验证合理性
                    // 如果全部满足下述条件，则规则验证不通过，提示消息：
                    // 抽样总数量范围：该时间段内连续递减点共（数量替换为该时间段内分组连续点的数目），请检查（组成的数据替换：seq）！
                    String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3708", new Object[]{aList.size(), collect}));
                }
            }
        }
        // 递增
        aList.clear();
        for (int i = 0; i < typeList.size(); i++) {
            DataRow typeRow = typeList.get(i);
            BigDecimal value = typeRow.getNumeric("value");
            // 为第一个时，初始化
            if (i == 0) {
                aList.add(typeRow.getLong("seq"));
            }  else {
                // The increasing pass mirrors the decreasing one: an equal value also breaks the
                // run.
                if (NumberUtils.greater(value, typeList.get(i-1).getNumeric("value"))) {
                    aList.add(typeRow.getLong("seq"));
                }  else {
                    aList.clear();
                    aList.add(typeRow.getLong("seq"));
                }
                if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                    // 验证合理性
                    // 如果全部满足下述条件，则规则验证不通过，提示消息：
                    // 抽样总数量范围：该时间段内连续递增点共（数量替换为该时间段内分组连续点的数目），请检查（组成的数据替换：seq）！
                    String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3709", new Object[]{aList.size(), collect}));
                }
            }
        }
        String resultDesc = resultDescList.stream().map(Object::toString).collect(Collectors.joining("；"));
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("cmta_code", cmtaCode);
        insertRule.setObject("cmta_sub_type", cmtaSubType);
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", StringUtils.isNotEmpty(resultDesc) ? resultDesc : null);
        dsCmtaRule.add(insertRule);
    }

    /**
     * Template 005 flags zig-zag runs, where each new point reverses the direction of the previous
     * step, once N points are in the run. For example, values 1, 3, 2, 4 at seqs 1 to 4: 1→3→2 is
     * up then down and 3→2→4 is down then up, so the run reaches 4 points.
     */
    private void insertBsSpcCmtaRuleByRtemp005(List<DataRow> typeList, DataRow dsSpcCmta, int cmtaSubType, DataRow dsRule, DataTable dsCmtaRule) {
        String cmtaCode = dsSpcCmta.getString("cmta_code");
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");
        // 此规则有多重结果，则将结果存入此list中
        List<String> resultDescList = new ArrayList<>();
        List<Long> aList = new ArrayList<>();
        for (int i = 0; i < typeList.size(); i++) {
            DataRow typeRow = typeList.get(i);
            BigDecimal value = typeRow.getNumeric("value");
            // 为前两个时，初始化
            if (i == 0 || i == 1) {
                // The first two points are taken without any test, because a direction change
                // needs two earlier points.
                aList.add(typeRow.getLong("seq"));
            } else {
                // The last two seqs of the current run are the reference points. After a reset
                // these are the previous point and the one before the current point.
                int size = aList.size();
                long oneSeq = aList.get(size - 1);
                long twoSeq = aList.get(size - 2);
                // The values are found again by seq through a linear scan of the series, taking
                // the first match. If no row has that seq, the comparison uses zero.
                BigDecimal oneValue = typeList.stream().filter(row -> row.getLong("seq") == oneSeq).map(row -> row.getNumeric("value")).findFirst().orElse(BigDecimal.ZERO);
                BigDecimal twoValue = typeList.stream().filter(row -> row.getLong("seq") == twoSeq).map(row -> row.getNumeric("value")).findFirst().orElse(BigDecimal.ZERO);
                // 上一点较再前一点下降,当前点较上一点上升
                boolean upTrend = NumberUtils.greater(twoValue, oneValue) && NumberUtils.less(oneValue, value);
                // 上一点较再前一点上升,当前点较上一点下降
                boolean downTrend = NumberUtils.less(twoValue, oneValue) && NumberUtils.greater(oneValue, value);
                if (upTrend || downTrend) {
                    aList.add(typeRow.getLong("seq"));
                } else {
                    // On a break the run keeps the previous point and adds the current one, so a
                    // new zig-zag can continue from this two-point base. With N of 2 or less the
                    // check below therefore fires even on a break.
                    aList.clear();
                    aList.add(oneSeq);
                    aList.add(typeRow.getLong("seq"));
                }
                // The check runs after every point from the third on. A growing run produces one
                // message per point once it holds N or more.
                if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                    // 验证合理性
                    // 如果全部满足下述条件，则规则验证不通过，提示消息：
                    // 抽样总数量范围：该时间段内点呈周期变化（连续N（N替换为设定的N值）个点成周期变化），请检查（组成的数据替换：seq）！
                    String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3710", new Object[]{aList.size(), collect}));
                }
            }
        }
        String resultDesc = resultDescList.stream().map(Object::toString).collect(Collectors.joining("；"));
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("cmta_code", cmtaCode);
        insertRule.setObject("cmta_sub_type", cmtaSubType);
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", StringUtils.isNotEmpty(resultDesc) ? resultDesc : null);
        dsCmtaRule.add(insertRule);
    }

    /**
     * Template 006 collects the seqs of points strictly beyond CL ± K·sigma, with sigma = (UCL −
     * CL) / 3. It then slides a window of M breaching seqs over them and flags a window whose
     * first-to-last seq span is at most N. Upper and lower breaches are checked separately.
     */
    private void insertBsSpcCmtaRuleByRtemp006(List<DataRow> typeList, DataRow dsSpcCmta, int cmtaSubType, DataRow dsRule, DataTable dsCmtaRule) {
        String cmtaCode = dsSpcCmta.getString("cmta_code");
        BigDecimal uclValue, clValue;
        if (1 == cmtaSubType) {
            uclValue = dsSpcCmta.getNumeric("std_x_ucl");
            clValue = dsSpcCmta.getNumeric("std_x_cl");
        } else {
            uclValue = dsSpcCmta.getNumeric("std_r_ucl");
            clValue = dsSpcCmta.getNumeric("std_r_cl");
        }
        // 当前规则设定K值
        BigDecimal paramK = dsRule.getNumeric("param_k");
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");
        // 当前规则设定M值
        long paramM = dsRule.getLong("param_m");
        BigDecimal asigma = NumberUtils.divide(NumberUtils.subtract(uclValue, clValue), 3);
        // 当前规则设定的K值标准差
        BigDecimal asigmaK = NumberUtils.multiply(asigma, paramK);
        // 上限
        BigDecimal asigmaMup = NumberUtils.add(clValue, asigmaK);
        // 下限
        BigDecimal asigmaMlow = NumberUtils.subtract(clValue, asigmaK);

        // 此规则有多重结果，则将结果存入此list中
        List<String> resultDescList = new ArrayList<>();
        // 上限
        List<Long> aList = new ArrayList<>();
        // Collects every seq above the upper bound. No run is reset here, because closeness is
        // judged later from the seq numbers.
        for (int i = 0; i < typeList.size(); i++) {
            DataRow typeRow = typeList.get(i);
            if (NumberUtils.greater(typeRow.getNumeric("value"), asigmaMup)) {
                aList.add(typeRow.getLong("seq"));
            }
        }
        // Windows of M consecutive entries in the breach list. For example, M 2 and breaches at
        // seqs 2, 4, 9 give windows [2,4] and [4,9]. Fewer than M breaches give no windows and so
        // no message.
        List<List<Long>> groupList = groupInList(aList, paramM);
        for (List<Long> group : groupList) {
            Long head = group.get(0);
            // The last element of a window, at index M − 1.
            Long tail = group.get((int)(paramM - 1));
            // The span tail − head + 1 counts the seq positions the window covers. For N = 3,
            // [2,4] spans 3 and is flagged, while [4,9] spans 6 and is not. This treats seq values
            // as evenly spaced positions.
            if (NumberUtils.lessEqual(BigDecimal.valueOf(tail - head + 1), paramN)) {
                String collect = group.stream().map(Object::toString).collect(Collectors.joining(","));
                // The arguments are N, M, the window's seqs, K, K·sigma, lower bound, upper bound.
                // Every flagged window adds its own message.
                resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3711",new Object[]{paramN, paramM, collect, paramK, asigmaK, asigmaMlow, asigmaMup }));
            }
        }
        // 下限
        List<Long> bList = new ArrayList<>();
        for (int i = 0; i < typeList.size(); i++) {
            DataRow typeRow = typeList.get(i);
            // The lower-bound pass is the same as the upper one but collects points strictly below
            // CL − K·sigma. Windows never mix upper and lower breaches.
            if (NumberUtils.less(typeRow.getNumeric("value"), asigmaMlow)) {
                bList.add(typeRow.getLong("seq"));
            }
        }
        List<List<Long>> groupListB = groupInList(bList, paramM);
        for (List<Long> group : groupListB) {
            Long head = group.get(0);
            Long tail = group.get((int)(paramM - 1));
            if (NumberUtils.lessEqual(BigDecimal.valueOf(tail - head + 1), paramN)) {
                String collect = group.stream().map(Object::toString).collect(Collectors.joining(","));
                resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3711",new Object[]{paramN, paramM, collect, paramK, asigmaK, asigmaMlow, asigmaMup }));
            }
        }
        String resultDesc = resultDescList.stream().map(Object::toString).collect(Collectors.joining("；"));
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("cmta_code", cmtaCode);
        insertRule.setObject("cmta_sub_type", cmtaSubType);
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", resultDesc);
        dsCmtaRule.add(insertRule);
    }

    /**
     * Template 007 flags runs of at least N consecutive points strictly inside CL ± M·sigma, with
     * sigma = (UCL − CL) / 3. For example, UCL 13 and CL 10 give sigma 1; M 1 gives bounds 9 to
     * 11, and values 10, 10.5, 9.5 with N 3 fail.
     */
    private void insertBsSpcCmtaRuleByRtemp007(List<DataRow> typeList, DataRow dsSpcCmta, int cmtaSubType, DataRow dsRule, DataTable dsCmtaRule) {
        String cmtaCode = dsSpcCmta.getString("cmta_code");
        BigDecimal uclValue, clValue;
        if (1 == cmtaSubType) {
            uclValue = dsSpcCmta.getNumeric("std_x_ucl");
            clValue = dsSpcCmta.getNumeric("std_x_cl");
        } else {
            uclValue = dsSpcCmta.getNumeric("std_r_ucl");
            clValue = dsSpcCmta.getNumeric("std_r_cl");
        }
        // 当前规则设定M值
        BigDecimal paramM = dsRule.getNumeric("param_m");
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");
        BigDecimal asigma = NumberUtils.divide(NumberUtils.subtract(uclValue, clValue), 3);
        // 当前规则设定的M值标准差
        BigDecimal asigmaM = NumberUtils.multiply(asigma, paramM);
        // 上限
        BigDecimal asigmaMup = NumberUtils.add(clValue, asigmaM);
        // 下限
        BigDecimal asigmaMlow = NumberUtils.subtract(clValue, asigmaM);

        // 此规则有多重结果，则将结果存入此list中
        List<String> resultDescList = new ArrayList<>();
        List<Long> aList = new ArrayList<>();
        for (DataRow typeRow : typeList) {
            BigDecimal value = typeRow.getNumeric("value");
            // Both comparisons are strict, so a point exactly on either bound counts as outside
            // and breaks the run.
            if (NumberUtils.less(value , asigmaMup) && NumberUtils.greater(value, asigmaMlow)) {
                aList.add(typeRow.getLong("seq"));
            }  else {
                aList.clear();
            }
            // Like 003, this fires again at every further point of the same run, each time with
            // the longer seq list.
            if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                // 验证合理性
                // 如果全部满足下述条件，则规则验证不通过，提示消息：
                // 抽样总数量范围：连续XXX（数量替换为该时间段内分组连续点的数目）个点（组成的数据替换：seq）均在M（M替换为当前规则设定的M值）倍标准差内，请检查（M倍标准差：XXX（M倍标准差的数值替换为当前规则计算的标准差）;下限：XXX（下限替换为中心线-当前规则计算的标准差）;上限：XXX（上限替换为中心线+当前规则计算的标准差））！
                String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3712",new Object[]{aList.size(), collect, paramM, asigmaM, asigmaMlow, asigmaMup }));
            }
        }

        String resultDesc = resultDescList.stream().map(Object::toString).collect(Collectors.joining("；"));
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("cmta_code", cmtaCode);
        insertRule.setObject("cmta_sub_type", cmtaSubType);
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", resultDesc);
        dsCmtaRule.add(insertRule);
    }

    /**
     * Template 008 is the opposite of 007: it flags runs of at least N consecutive points strictly
     * outside CL ± M·sigma. A point on a bound counts as inside and breaks the run.
     */
    private void insertBsSpcCmtaRuleByRtemp008(List<DataRow> typeList, DataRow dsSpcCmta, int cmtaSubType, DataRow dsRule, DataTable dsCmtaRule) {
        String cmtaCode = dsSpcCmta.getString("cmta_code");
        BigDecimal uclValue, clValue;
        if (1 == cmtaSubType) {
            uclValue = dsSpcCmta.getNumeric("std_x_ucl");
            clValue = dsSpcCmta.getNumeric("std_x_cl");
        } else {
            uclValue = dsSpcCmta.getNumeric("std_r_ucl");
            clValue = dsSpcCmta.getNumeric("std_r_cl");
        }
        // 当前规则设定M值
        BigDecimal paramM = dsRule.getNumeric("param_m");
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");
        BigDecimal asigma = NumberUtils.divide(NumberUtils.subtract(uclValue, clValue), 3);
        // 当前规则设定的M值标准差
        BigDecimal asigmaM = NumberUtils.multiply(asigma, paramM);
        // 上限
        BigDecimal asigmaMup = NumberUtils.add(clValue, asigmaM);
        // 下限
        BigDecimal asigmaMlow = NumberUtils.subtract(clValue, asigmaM);

        // 此规则有多重结果，则将结果存入此list中
        List<String> resultDescList = new ArrayList<>();
        List<Long> aList = new ArrayList<>();
        for (DataRow typeRow : typeList) {
            BigDecimal value = typeRow.getNumeric("value");
            // Points above and below the band extend the same run, so an alternation between the
            // two sides still counts as consecutive.
            if (NumberUtils.greater(value , asigmaMup) || NumberUtils.less(value, asigmaMlow)) {
                aList.add(typeRow.getLong("seq"));
            } else {
                aList.clear();
            }
            if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                // 验证合理性
                // 如果全部满足下述条件，则规则验证不通过，提示消息：
                // 抽样总数量范围：连续XXX（数量替换为该时间段内分组连续点的数目）个点（组成的数据替换：seq）均在M（M替换为当前规则设定的M值）倍标准差外，请检查（M倍标准差：XXX（M倍标准差的数值替换为当前规则计算的标准差）;下限：XXX（下限替换为中心线-当前规则计算的标准差）;上限：XXX（上限替换为中心线+当前规则计算的标准差））！
                resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3713",new Object[]{aList.size(), collect, paramM, asigmaM, asigmaMlow, asigmaMup }));
            }
        }

        String resultDesc = resultDescList.stream().map(Object::toString).collect(Collectors.joining("；"));
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("cmta_code", cmtaCode);
        insertRule.setObject("cmta_sub_type", cmtaSubType);
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", resultDesc);
        dsCmtaRule.add(insertRule);
    }

    /**
     * Template 009 ignores the subgroup data. It compares the header's spc_grade as an integer
     * with param_n and fails when the grade is equal or higher. For example, a grade of 3 with
     * param_n 3 fails, while 2 passes.
     */
    private void insertBsSpcCmtaRuleByRtemp009(DataRow dsSpcCmta, DataRow dsRule, DataTable dsCmtaRule) {
        String cmtaCode = dsSpcCmta.getString("cmta_code");
        // Spc级别
        int spcGrade = dsSpcCmta.getInt("spc_grade");
        // Spc 维护的级别
        int paramN = dsRule.getInt("param_n");
        // 校验结果
        String resultDesc = null;
        if (spcGrade >= paramN) {
            // 如果满足上述条件，则规则验证不通过，提示消息：
            // SPC级别大于等于组内设定的参数级别（参数级别替换为对应的描述）！
            resultDesc = this.messageHelper.getAsFormat("bs.msg.3714",new Object[]{this.columnMapHelper.getColumnValueName("spc_grade", paramN)});
        }
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("cmta_code", cmtaCode);
        // Sub type 0 marks a result that belongs to neither chart. It is also part of the key the
        // delete query uses.
        insertRule.setObject("cmta_sub_type", 0);
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", resultDesc);
        dsCmtaRule.add(insertRule);
    }

    /**
     * Count template 001 flags points outside the control limits. For cc_type 5 or 8, each point's
     * sub_ng_rate is checked against the limits stored for its seq in the CCNT sub table. For
     * other types, sub_ng_qty is checked against the header's std_ucl and std_lcl.
     */
    private void insertBsSpcCcntRuleByRtemp001(DataRow dsRule, DataRow dsSpcCcnt, DataTable scntSubTable, DataTable ccntSubTable, DataTable dsCcntRule) {
        int ccType = dsSpcCcnt.getInt("cc_type");
        BigDecimal stdUcl = dsSpcCcnt.getNumeric("std_ucl");
        BigDecimal stdLcl = dsSpcCcnt.getNumeric("std_lcl");
        // 是否超出当前CCNT指定的UCL、LCL之外
        List<String> nList = new ArrayList<>();
        if (5 == ccType ||  8 == ccType) {
            for (DataRow scntSub : scntSubTable.getRows()) {
                BigDecimal subNgRate = scntSub.getNumeric("sub_ng_rate");
                long seq = scntSub.getLong("seq");
                // The per-seq limit row is found by linear search, taking the first match. A point
                // with no limit row for its seq is skipped and can never fail this rule.
                DataRowImpl ccntSub = ccntSubTable.stream().filter(row -> row.getLong("seq") == seq).findFirst().orElse(null);
                if (ccntSub == null) {
                    continue;
                }
                if (NumberUtils.greater(subNgRate, ccntSub.getNumeric("std_ucl")) || NumberUtils.less(subNgRate, ccntSub.getNumeric("std_lcl"))) {
                    // The rate is stored as its string form so both branches fill the same
                    // List<String> of offending values.
                    nList.add(NumberUtils.toStr(subNgRate));
                }
            }
        } else {
            // In the fixed-limit path, the offending quantities are kept as their string values,
            // not as seqs.
            nList = scntSubTable.stream()
                    .filter(row -> NumberUtils.greater(row.getNumeric("sub_ng_qty"), stdUcl)
                            || NumberUtils.less(row.getNumeric("sub_ng_qty"), stdLcl))
                    .map(row -> row.getString("sub_ng_qty")).collect(Collectors.toList());
        }
        // 校验结果
        String resultDesc = null;
        if (nList.size() > 0) {
            // 如果满足上述条件，则规则验证不通过，提示消息：
            // 缺陷数（平均）：XXX（替换为验证不通过的值）点的缺陷数超出规定范围，请检查（下限：XXX（下限替换为该CCNT的LCL）;上限：XXX（上限替换为该CCNT的UCL））！
            String collect = nList.stream().map(Object::toString).collect(Collectors.joining(","));
            resultDesc = this.messageHelper.getAsFormat("bs.msg.3705", new Object[]{collect, stdLcl, stdUcl});
            // For 5/8 the message is rebuilt with empty limit arguments, since each point had its
            // own limits and no single pair applies.
            if (5 == ccType ||  8 == ccType) {
                resultDesc = this.messageHelper.getAsFormat("bs.msg.3705", new Object[]{collect, "", ""});
            }
        }
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("ccnt_code", dsSpcCcnt.getObject("ccnt_code"));
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", resultDesc);
        dsCcntRule.add(insertRule);
    }

    /**
     * Count template 002 flags any point outside CL ± M·sigma, where sigma = (UCL − CL) / 3. For
     * 5/8, sigma and CL come from each seq's own CCNT sub row; otherwise they come from the
     * header. The rule fails as soon as one point breaches, and unlike the measurement version,
     * param_n is not used.
     */
    private void insertBsSpcCcntRuleByRtemp002(DataRow dsRule, DataRow dsSpcCcnt, DataTable scntSubTable, DataTable ccntSubTable, DataTable dsCcntRule) {
        // 当前规则设定M值
        BigDecimal paramM = dsRule.getNumeric("param_m");
        int ccType = dsSpcCcnt.getInt("cc_type");
        BigDecimal aStdUcl = dsSpcCcnt.getNumeric("std_ucl");
        dsSpcCcnt.getNumeric("std_lcl");
        BigDecimal aStdcl = dsSpcCcnt.getNumeric("std_cl");

        // These start at zero so the message arguments are defined even in the 5/8 path, which
        // never computes a single sigma or band.
        BigDecimal asigma = BigDecimal.ZERO;
        BigDecimal asigmaM, asigmaMup = BigDecimal.ZERO, asigmaMlow = BigDecimal.ZERO;
        // 验证合理性
        // 超出M倍标准差范围的所有点
        List<Long> nList = new ArrayList<>();
        if (5 == ccType ||  8 == ccType) {
            List<DataRow> sigmaMlist = new ArrayList<>();
            for (DataRow ccntSu : ccntSubTable.getRows()) {
                BigDecimal ccntSuStdUcl = ccntSu.getNumeric("std_ucl");
                BigDecimal ccntSuStdCl = ccntSu.getNumeric("std_cl");
                // Per-seq width M·(std_ucl − std_cl)/3. For example, a row with std_ucl 0.08,
                // std_cl 0.05 and M 2 gives a width of 0.02, so its band is 0.03 to 0.07.
                BigDecimal sigma = NumberUtils.multiply(NumberUtils.divide(NumberUtils.subtract(ccntSuStdUcl, ccntSuStdCl), 3), paramM);
                DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("seq", ccntSu.getObject("seq"));
                dataRow.setObject("value", sigma);
                sigmaMlist.add(dataRow);
            }
            for (DataRow scntSub : scntSubTable.getRows()) {
                BigDecimal subNgRate = scntSub.getNumeric("sub_ng_rate");
                long seq = scntSub.getLong("seq");
                // Points without a CCNT sub row for their seq are skipped, as are points without a
                // width row.
                DataRowImpl ccntSub = ccntSubTable.stream().filter(row -> row.getLong("seq") == seq).findFirst().orElse(null);
                if (ccntSub == null) {
                    continue;
                }
                DataRow sigmaRow = sigmaMlist.stream().filter(row -> row.getLong("seq") == seq).findFirst().orElse(null);
                if (sigmaRow == null) {
                    continue;
                }
                BigDecimal sigmaMsum = sigmaRow.getNumeric("value");
                // The band is centred on each seq's own std_cl, not on the header's.
                BigDecimal uclList = NumberUtils.add(ccntSub.getNumeric("std_cl"), sigmaMsum);
                BigDecimal lclList = NumberUtils.subtract(ccntSub.getNumeric("std_cl"), sigmaMsum);
                if (NumberUtils.greater(subNgRate, uclList) || NumberUtils.less(subNgRate, lclList)) {
                    nList.add(scntSub.getLong("seq"));
                }
            }

        } else {
            // Header-wide sigma. For example, std_ucl 13, std_cl 10 and M 2 give sigma 1 and a
            // band of 8 to 12 for sub_ng_qty.
            asigma = NumberUtils.divide(NumberUtils.subtract(aStdUcl, aStdcl), 3);
            // 当前规则设定的M值标准差
            asigmaM = NumberUtils.multiply(asigma, paramM);
            // 上限
            asigmaMup = NumberUtils.add(aStdcl, asigmaM);
            // 下限
            asigmaMlow = NumberUtils.subtract(aStdcl, asigmaM);
            // These copies exist only because lambdas need effectively final variables, and
            // asigmaMlow/asigmaMup are reassigned from their zero start.
            BigDecimal finalAsigmaMlow = asigmaMlow;
            BigDecimal finalAsigmaMup = asigmaMup;
            // Here the list holds the breaching seqs, which the message then joins.
            nList = scntSubTable.stream()
                    .filter(row -> NumberUtils.greater(row.getNumeric("sub_ng_qty"), finalAsigmaMup)
                            || NumberUtils.less(row.getNumeric("sub_ng_qty"), finalAsigmaMlow))
                    .map(row -> row.getLong("seq")).collect(Collectors.toList());
        }
        // 校验结果
        String resultDesc = null;
        if (nList.size() > 0) {
            // 如果满足上述条件，则规则验证不通过，提示消息：
            // 抽样总数量范围：共XXX（数量替换为超范围点数量）个点（第：seq组成的数据替换）超出M（M替换为当前规则设定的M值）倍标准差范围，请检查（M倍标准差：XXX（M倍标准差的数值替换为当前规则计算的标准差）;下限：XXX（下限替换为中心线-当前规则计算的标准差）;上限：XXX（上限替换为中心线+当前规则计算的标准差））！
            String collect = nList.stream().map(Object::toString).collect(Collectors.joining(","));
            resultDesc = this.messageHelper.getAsFormat("bs.msg.3706", new Object[]{nList.size(), collect, paramM, asigma, asigmaMlow, asigmaMup});
            if (5 == ccType ||  8 == ccType) {
                // For 5/8 the sigma and bound arguments are sent empty, since they differ per
                // point.
                resultDesc = this.messageHelper.getAsFormat("bs.msg.3706", new Object[]{nList.size(), collect, paramM, "", "", "",});
            }
        }
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("ccnt_code", dsSpcCcnt.getObject("ccnt_code"));
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", resultDesc);
        dsCcntRule.add(insertRule);
    }

    /**
     * Count template 003 works like the measurement version but compares the rate or quantity
     * series with the header's std_cl. For 5/8 the series holds rates but this centre line is a
     * single header value.
     */
    private void insertBsSpcCcntRuleByRtemp003(List<DataRow> typeList, DataRow dsSpcCcnt, DataRow dsRule, DataTable dsCcntRule) {
        BigDecimal clValue =  dsSpcCcnt.getNumeric("std_cl");
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");
        // 校验结果
        // 此规则有多重结果，则将结果存入此list中
        List<String> resultDescList = new ArrayList<>();
        List<Long> aList = new ArrayList<>();
        // 中心线以上的情况
        for (DataRow typeRow : typeList) {
            BigDecimal value = typeRow.getNumeric("value");
            if (NumberUtils.greater(value, clValue)) {
                aList.add(typeRow.getLong("seq"));
            }  else {
                // Any point not strictly above CL clears the run. A value equal to CL therefore
                // ends runs on both sides.
                aList.clear();
            }
            // Fires at every point from the N-th of a run onward. A run of N+2 points adds three
            // messages.
            if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                // 验证合理性
                // 如果全部满足下述条件，则规则验证不通过，提示消息：
                // 抽样总数量范围：共XXX（数量替换为该时间段内分组连续点的数目）个点（组成的数据替换：seq）均大于/小于管制图中心线，请检查！
                String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3707", new Object[]{aList.size(), collect}));
            }
        }
        // 中心线以下的情况
        aList.clear();
        for (DataRow typeRow : typeList) {
            BigDecimal value = typeRow.getNumeric("value");
            if (NumberUtils.less(value, clValue)) {
                aList.add(typeRow.getLong("seq"));
            }  else {
                aList.clear();
            }
            if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3707", new Object[]{aList.size(), collect}));
            }
        }
        String resultDesc = resultDescList.stream().map(Object::toString).collect(Collectors.joining("；"));
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("ccnt_code", dsSpcCcnt.getObject("ccnt_code"));
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", StringUtils.isNotEmpty(resultDesc) ? resultDesc : null);
        dsCcntRule.add(insertRule);
    }

    /**
     * Count template 004 flags strictly decreasing, then strictly increasing runs of at least N
     * points in the rate or quantity series. The header's limits are not used.
     */
    private void insertBsSpcCcntRuleByRtemp004(List<DataRow> typeList, DataRow dsSpcCcnt, DataRow dsRule, DataTable dsCcntRule) {
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");
        // 校验结果
        // 此规则有多重结果，则将结果存入此list中
        List<String> resultDescList = new ArrayList<>();
        List<Long> aList = new ArrayList<>();
        // 递减
        for (int i = 0; i < typeList.size(); i++) {
            DataRow typeRow = typeList.get(i);
            BigDecimal value = typeRow.getNumeric("value");
            // 为第一个时，初始化
            if (i == 0) {
                // The first point starts the run without being checked, so no message can come
                // from it alone.
                aList.add(typeRow.getLong("seq"));
            } else {
                if (NumberUtils.less(value, typeList.get(i-1).getNumeric("value"))) {
                    aList.add(typeRow.getLong("seq"));
                }  else {
                    // A break restarts the run at the current point, so the point that ended one
                    // run can start the next.
                    aList.clear();
                    aList.add(typeRow.getLong("seq"));
                }
                if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                    // 验证合理性
                    // 如果全部满足下述条件，则规则验证不通过，提示消息：
                    // 抽样总数量范围：该时间段内连续递减点共（数量替换为该时间段内分组连续点的数目），请检查（组成的数据替换：seq）！
                    String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3708", new Object[]{aList.size(), collect}));
                }
            }
        }
        // 递增
        aList.clear();
        for (int i = 0; i < typeList.size(); i++) {
            DataRow typeRow = typeList.get(i);
            BigDecimal value = typeRow.getNumeric("value");
            // 为第一个时，初始化
            if (i == 0) {
                aList.add(typeRow.getLong("seq"));
            }  else {
                if (NumberUtils.greater(value, typeList.get(i-1).getNumeric("value"))) {
                    aList.add(typeRow.getLong("seq"));
                }  else {
                    aList.clear();
                    aList.add(typeRow.getLong("seq"));
                }
                if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                    // 验证合理性
                    // 如果全部满足下述条件，则规则验证不通过，提示消息：
                    // 抽样总数量范围：该时间段内连续递增点共（数量替换为该时间段内分组连续点的数目），请检查（组成的数据替换：seq）！
                    String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3709", new Object[]{aList.size(), collect}));
                }
            }
        }
        String resultDesc = resultDescList.stream().map(Object::toString).collect(Collectors.joining("；"));
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("ccnt_code", dsSpcCcnt.getObject("ccnt_code"));
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", StringUtils.isNotEmpty(resultDesc) ? resultDesc : null);
        dsCcntRule.add(insertRule);
    }

    /**
     * Count template 005 looks for zig-zag runs in the series, as in the measurement version. For
     * example, quantities 2, 5, 3, 6, 1 alternate direction at every step, and with N 5 the fifth
     * point fails.
     */
    private void insertBsSpcCcntRuleByRtemp005(List<DataRow> typeList, DataRow dsSpcCcnt, DataRow dsRule, DataTable dsCcntRule) {
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");
        // 此规则有多重结果，则将结果存入此list中
        List<String> resultDescList = new ArrayList<>();
        List<Long> aList = new ArrayList<>();
        for (int i = 0; i < typeList.size(); i++) {
            DataRow typeRow = typeList.get(i);
            BigDecimal value = typeRow.getNumeric("value");
            // 为前两个时，初始化
            if (i == 0 || i == 1) {
                // The first two points seed the run unconditionally. This needs a series of at
                // least two points before any comparison can happen.
                aList.add(typeRow.getLong("seq"));
            } else {
                int size = aList.size();
                long oneSeq = aList.get(size - 1);
                long twoSeq = aList.get(size - 2);
                // Values are looked up again by seq in the series, with zero used if no row
                // matches.
                BigDecimal oneValue = typeList.stream().filter(row -> row.getLong("seq") == oneSeq).map(row -> row.getNumeric("value")).findFirst().orElse(BigDecimal.ZERO);
                BigDecimal twoValue = typeList.stream().filter(row -> row.getLong("seq") == twoSeq).map(row -> row.getNumeric("value")).findFirst().orElse(BigDecimal.ZERO);
                // 上一点较再前一点下降,当前点较上一点上升
                boolean upTrend = NumberUtils.greater(twoValue, oneValue) && NumberUtils.less(oneValue, value);
                // 上一点较再前一点上升,当前点较上一点下降
                boolean downTrend = NumberUtils.less(twoValue, oneValue) && NumberUtils.greater(oneValue, value);
                if (upTrend || downTrend) {
                    aList.add(typeRow.getLong("seq"));
                } else {
                    // A break keeps the previous point so the next reversal can build on it. The
                    // run never shrinks below two points after the second point.
                    aList.clear();
                    aList.add(oneSeq);
                    aList.add(typeRow.getLong("seq"));
                }
                if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                    // 验证合理性
                    // 如果全部满足下述条件，则规则验证不通过，提示消息：
                    // 抽样总数量范围：该时间段内点呈周期变化（连续N（N替换为设定的N值）个点成周期变化），请检查（组成的数据替换：seq）！
                    String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3710", new Object[]{aList.size(), collect}));
                }
            }
        }
        String resultDesc = resultDescList.stream().map(Object::toString).collect(Collectors.joining("；"));
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("ccnt_code", dsSpcCcnt.getObject("ccnt_code"));
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", StringUtils.isNotEmpty(resultDesc) ? resultDesc : null);
        dsCcntRule.add(insertRule);
    }

    /**
     * Count template 006 collects the seqs of points beyond CL ± K·sigma and flags any window of M
     * such seqs whose seq span is at most N. For 5/8 each seq has its own band from its CCNT sub
     * row; otherwise one band comes from the header. M is a long because it serves as the window
     * size and an index.
     */
    private void insertBsSpcCcntRuleByRtemp006(DataRow dsRule, DataRow dsSpcCcnt, DataTable scntSubTable, DataTable ccntSubTable, DataTable dsCcntRule) {
        int ccType = dsSpcCcnt.getInt("cc_type");
        // 当前规则设定M值
        long paramM = dsRule.getLong("param_m");
        // 当前规则设定K值
        BigDecimal paramK = dsRule.getNumeric("param_k");
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");

        // 此规则有多重结果，则将结果存入此list中
        List<String> resultDescList = new ArrayList<>();
        if (5 == ccType ||  8 == ccType) {
            List<DataRow> sigmaMlist = new ArrayList<>();
            for (DataRow ccntSu : ccntSubTable.getRows()) {
                BigDecimal ccntSuStdUcl = ccntSu.getNumeric("std_ucl");
                BigDecimal ccntSuStdCl = ccntSu.getNumeric("std_cl");
                // Per-seq width K·(std_ucl − std_cl)/3, held by seq so the loops below can pair it
                // with each point.
                BigDecimal sigma = NumberUtils.multiply(NumberUtils.divide(NumberUtils.subtract(ccntSuStdUcl, ccntSuStdCl), 3), paramK);
                DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("seq", ccntSu.getObject("seq"));
                dataRow.setObject("value", sigma);
                sigmaMlist.add(dataRow);
            }
            // 上限
            List<Long> aList = new ArrayList<>();
            for (DataRow scntSub : scntSubTable.getRows()) {
                BigDecimal subNgRate = scntSub.getNumeric("sub_ng_rate");
                long seq = scntSub.getLong("seq");
                // A point is skipped if no CCNT sub row or width row matches its seq. It then can
                // neither breach nor count toward a window.
                DataRowImpl ccntSub = ccntSubTable.stream().filter(row -> row.getLong("seq") == seq).findFirst().orElse(null);
                if (ccntSub == null) {
                    continue;
                }
                DataRow sigmaRow = sigmaMlist.stream().filter(row -> row.getLong("seq") == seq).findFirst().orElse(null);
                if (sigmaRow == null) {
                    continue;
                }
                BigDecimal sigmaMsum = sigmaRow.getNumeric("value");
                BigDecimal uclList = NumberUtils.add(ccntSub.getNumeric("std_cl"), sigmaMsum);
                if (NumberUtils.greater(subNgRate, uclList)) {
                    // 是否超出K倍标准差上限
                    aList.add(seq);
                }
            }
            // Sliding windows of M upper breaches. For example, M 2 and breaches at seqs 3, 5, 6
            // give [3,5] and [5,6].
            List<List<Long>> groupList = groupInList(aList, paramM);
            for (List<Long> group : groupList) {
                Long head = group.get(0);
                Long tail = group.get((int)(paramM - 1));
                // The span tail − head + 1 must be at most N. With N 3, [3,5] spans 3 and [5,6]
                // spans 2, so both are flagged and each adds a message.
                if (NumberUtils.lessEqual(BigDecimal.valueOf(tail - head + 1), paramN)) {
                    // 验证合理性 上限
                    // 提示消息：
                    // 抽样总数量范围：连续最多XXX（数量替换为设定的N值）个点中存在XXX（数量替换为设定的M值）个点（位于第：seq组成的数据）超出K（K替换为当前规则设定的K值）倍标准差外，请检查！
                    String collect = group.stream().map(Object::toString).collect(Collectors.joining(","));
                    // For 5/8 the sigma and bound arguments are empty, because the band differs
                    // per seq.
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3711",new Object[]{paramN, paramM, collect, paramK, "", "", ""}));
                }
            }
            // 下限
            List<Long> bList = new ArrayList<>();
            for (DataRow scntSub : scntSubTable.getRows()) {
                BigDecimal subNgRate = scntSub.getNumeric("sub_ng_rate");
                long seq = scntSub.getLong("seq");
                DataRowImpl ccntSub = ccntSubTable.stream().filter(row -> row.getLong("seq") == seq).findFirst().orElse(null);
                if (ccntSub == null) {
                    continue;
                }
                DataRow sigmaRow = sigmaMlist.stream().filter(row -> row.getLong("seq") == seq).findFirst().orElse(null);
                if (sigmaRow == null) {
                    continue;
                }
                BigDecimal sigmaMsum = sigmaRow.getNumeric("value");
                BigDecimal lclList = NumberUtils.subtract(ccntSub.getNumeric("std_cl"), sigmaMsum);
                // The lower pass reuses the same per-seq widths, subtracted from each seq's
                // std_cl. Its breaches are grouped separately from the upper ones.
                if (NumberUtils.less(subNgRate, lclList)) {
                    // 是否低于K倍标准差下限
                    bList.add(seq);
                }
            }
            List<List<Long>> groupListB = groupInList(bList, paramM);
            for (List<Long> group : groupListB) {
                Long head = group.get(0);
                Long tail = group.get((int)(paramM - 1));
                if (NumberUtils.lessEqual(BigDecimal.valueOf(tail - head + 1), paramN)) {
                    // 验证合理性 下限
                    String collect = group.stream().map(Object::toString).collect(Collectors.joining(","));
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3711",new Object[]{paramN, paramM, collect, paramK, "", "", ""}));
                }
            }

        } else {
            // Header-wide band. For example, std_ucl 13, std_cl 10 and K 1.5 give sigma 1, K·sigma
            // 1.5, and bounds 8.5 to 11.5 for sub_ng_qty.
            BigDecimal uclValue = dsSpcCcnt.getNumeric("std_ucl");
            BigDecimal clValue = dsSpcCcnt.getNumeric("std_cl");
            // 标准差
            BigDecimal asigma = NumberUtils.divide(NumberUtils.subtract(uclValue, clValue), 3);
            // 当前规则设定的K值标准差
            BigDecimal asigmaK = NumberUtils.multiply(asigma, paramK);
            // 上限
            BigDecimal asigmaMup = NumberUtils.add(clValue, asigmaK);
            // 下限
            BigDecimal asigmaMlow = NumberUtils.subtract(clValue, asigmaK);
            List<Long> aList = new ArrayList<>();
            for (DataRow typeRow : scntSubTable.getRows()) {
                BigDecimal value = typeRow.getNumeric("sub_ng_qty");
                // Only points strictly above the upper bound are collected here. A point exactly
                // on it does not count.
                if (NumberUtils.greater(value , asigmaMup)) {
                    // 是否超出K倍标准差上限
                    aList.add(typeRow.getLong("seq"));
                }
            }
            // The same windowing is applied to the header-band breaches. With fewer than M
            // breaches, no window is formed and the upper side passes.
            List<List<Long>> groupList = groupInList(aList, paramM);
            for (List<Long> group : groupList) {
                Long head = group.get(0);
                Long tail = group.get((int)(paramM - 1));
                if (NumberUtils.lessEqual(BigDecimal.valueOf(tail - head + 1), paramN)) {
                    // 验证合理性 上限
                    // 提示消息：
                    // 抽样总数量范围：连续最多XXX（数量替换为设定的N值）个点中存在XXX（数量替换为设定的M值）个点（位于第：seq组成的数据）超出K（K替换为当前规则设定的K值）倍标准差外，请检查（K倍标准差：XXX（K倍标准差的数值替换为当前规则计算的标准差）;下限：XXX（下限替换为中心线-当前规则计算的标准差）;上限：XXX（上限替换为中心线+当前规则计算的标准差））！
                    String collect = group.stream().map(Object::toString).collect(Collectors.joining(","));
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3711",new Object[]{paramN, paramM, collect, paramK, asigmaK, asigmaMlow, asigmaMup }));
                }
            }
            // 下限
            List<Long> bList = new ArrayList<>();
            for (DataRow typeRow : scntSubTable.getRows()) {
                BigDecimal value = typeRow.getNumeric("sub_ng_qty");
                // Points strictly below the lower bound form a separate breach list, so one upper
                // and one lower breach never share a window.
                if (NumberUtils.less(value, asigmaMlow)) {
                    // 是否低于K倍标准差下限
                    bList.add(typeRow.getLong("seq"));
                }
            }
            List<List<Long>> groupListB = groupInList(bList, paramM);
            for (List<Long> group : groupListB) {
                Long head = group.get(0);
                Long tail = group.get((int)(paramM - 1));
                if (NumberUtils.lessEqual(BigDecimal.valueOf(tail - head + 1), paramN)) {
                    // 验证合理性 下限
                    String collect = group.stream().map(Object::toString).collect(Collectors.joining(","));
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3711",new Object[]{paramN, paramM, collect, paramK, asigmaK, asigmaMlow, asigmaMup }));
                }
            }
        }
        String resultDesc = resultDescList.stream().map(Object::toString).collect(Collectors.joining("；"));
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("ccnt_code", dsSpcCcnt.getObject("ccnt_code"));
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", StringUtils.isNotEmpty(resultDesc) ? resultDesc : null);
        dsCcntRule.add(insertRule);
    }

    /**
     * Count template 007 flags runs of at least N consecutive points strictly inside CL ± M·sigma,
     * with per-seq bands for 5/8 and a header band otherwise. For example, a header band of 9 to
     * 11 with quantities 10, 10, 9.5 and N 3 fails at the third point.
     */
    private void insertBsSpcCcntRuleByRtemp007(DataRow dsRule, DataRow dsSpcCcnt, DataTable scntSubTable, DataTable ccntSubTable, DataTable dsCcntRule) {
        int ccType = dsSpcCcnt.getInt("cc_type");
        // 当前规则设定M值
        BigDecimal paramM = dsRule.getNumeric("param_m");
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");
        // 此规则有多重结果，则将结果存入此list中
        List<String> resultDescList = new ArrayList<>();
        if (5 == ccType ||  8 == ccType) {
            List<DataRow> sigmaMlist = new ArrayList<>();
            for (DataRow ccntSu : ccntSubTable.getRows()) {
                BigDecimal ccntSuStdUcl = ccntSu.getNumeric("std_ucl");
                BigDecimal ccntSuStdCl = ccntSu.getNumeric("std_cl");
                BigDecimal sigma = NumberUtils.multiply(NumberUtils.divide(NumberUtils.subtract(ccntSuStdUcl, ccntSuStdCl), 3), paramM);
                DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("seq", ccntSu.getObject("seq"));
                dataRow.setObject("value", sigma);
                sigmaMlist.add(dataRow);
            }
            List<Long> aList = new ArrayList<>();
            for (DataRow scntSub : scntSubTable.getRows()) {
                BigDecimal subNgRate = scntSub.getNumeric("sub_ng_rate");
                long seq = scntSub.getLong("seq");
                // Skipped points (no CCNT sub row for the seq) neither extend nor clear the run.
                // The points on either side of a gap can therefore count as consecutive.
                DataRowImpl ccntSub = ccntSubTable.stream().filter(row -> row.getLong("seq") == seq).findFirst().orElse(null);
                if (ccntSub == null) {
                    continue;
                }
                DataRow sigmaRow = sigmaMlist.stream().filter(row -> row.getLong("seq") == seq).findFirst().orElse(null);
                if (sigmaRow == null) {
                    continue;
                }
                BigDecimal sigmaMsum = sigmaRow.getNumeric("value");
                BigDecimal uclList = NumberUtils.add(ccntSub.getNumeric("std_cl"), sigmaMsum);
                BigDecimal lclList = NumberUtils.subtract(ccntSub.getNumeric("std_cl"), sigmaMsum);
                // 验证合理性
                // 提示消息：
                // 抽样总数量范围：连续XXX（数量替换为该时间段内分组连续点的数目）个点（组成的数据替换：seq）均在M（M替换为当前规则设定的M值）倍标准差内，请检查！
                if (NumberUtils.less(subNgRate, uclList) && NumberUtils.greater(subNgRate, lclList)) {
                    aList.add(seq);
                }  else {
                    aList.clear();
                }
                if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                    String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                    // For 5/8 the sigma and bound arguments are empty, because each point had its
                    // own band.
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3712",new Object[]{aList.size(), collect, paramM, "", "", "" }));
                }
            }
        } else {
            BigDecimal uclValue = dsSpcCcnt.getNumeric("std_ucl");
            BigDecimal clValue = dsSpcCcnt.getNumeric("std_cl");
            BigDecimal asigma = NumberUtils.divide(NumberUtils.subtract(uclValue, clValue), 3);
            // 当前规则设定的M值标准差
            BigDecimal asigmaM = NumberUtils.multiply(asigma, paramM);
            // 上限
            BigDecimal asigmaMup = NumberUtils.add(clValue, asigmaM);
            // 下限
            BigDecimal asigmaMlow = NumberUtils.subtract(clValue, asigmaM);
            List<Long> aList = new ArrayList<>();
            for (DataRow typeRow : scntSubTable.getRows()) {
                BigDecimal value = typeRow.getNumeric("sub_ng_qty");
                // The nested checks equal one strict inside-the-band test. Failing either bound
                // clears the run.
                if (NumberUtils.less(value , asigmaMup)) {
                    // 是否低于上限
                    if (NumberUtils.greater(value, asigmaMlow)) {
                        // 是否高于下限
                        aList.add(typeRow.getLong("seq"));
                    } else {
                        aList.clear();
                    }
                } else {
                    aList.clear();
                }
                // Fires at every point once the run holds N, each time listing the whole run so
                // far.
                if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                    String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3712",new Object[]{aList.size(), collect, paramM, asigmaM, asigmaMlow, asigmaMup }));
                }
            }
        }
        String resultDesc = resultDescList.stream().map(Object::toString).collect(Collectors.joining("；"));
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("ccnt_code", dsSpcCcnt.getObject("ccnt_code"));
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", StringUtils.isNotEmpty(resultDesc) ? resultDesc : null);
        dsCcntRule.add(insertRule);
    }

    /**
     * Count template 008 is the mirror of 007: it flags runs of at least N consecutive points
     * strictly outside CL ± M·sigma. 5/8 again use per-seq bands and other types a header band. A
     * point on a bound breaks the run.
     */
    private void insertBsSpcCcntRuleByRtemp008(DataRow dsRule, DataRow dsSpcCcnt, DataTable scntSubTable, DataTable ccntSubTable, DataTable dsCcntRule) {
        int ccType = dsSpcCcnt.getInt("cc_type");
        // 当前规则设定M值
        BigDecimal paramM = dsRule.getNumeric("param_m");
        // 当前规则设定N值
        BigDecimal paramN = dsRule.getNumeric("param_n");
        // 此规则有多重结果，则将结果存入此list中
        List<String> resultDescList = new ArrayList<>();
        if (5 == ccType ||  8 == ccType) {
            List<DataRow> sigmaMlist = new ArrayList<>();
            for (DataRow ccntSu : ccntSubTable.getRows()) {
                BigDecimal ccntSuStdUcl = ccntSu.getNumeric("std_ucl");
                BigDecimal ccntSuStdCl = ccntSu.getNumeric("std_cl");
                BigDecimal sigma = NumberUtils.multiply(NumberUtils.divide(NumberUtils.subtract(ccntSuStdUcl, ccntSuStdCl), 3), paramM);
                DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("seq", ccntSu.getObject("seq"));
                dataRow.setObject("value", sigma);
                sigmaMlist.add(dataRow);
            }
            List<Long> aList = new ArrayList<>();
            for (DataRow typeRow : scntSubTable.getRows()) {
                BigDecimal subNgRate = typeRow.getNumeric("sub_ng_rate");
                long seq = typeRow.getLong("seq");
                // A point without a CCNT sub row for its seq is skipped and leaves the run as it
                // is, so the run can span that gap.
                DataRowImpl ccntSub = ccntSubTable.stream().filter(row -> row.getLong("seq") == seq).findFirst().orElse(null);
                if (ccntSub == null) {
                    continue;
                }
                DataRow sigmaRow = sigmaMlist.stream().filter(row -> row.getLong("seq") == seq).findFirst().orElse(null);
                if (sigmaRow == null) {
                    continue;
                }
                BigDecimal sigmaMsum = sigmaRow.getNumeric("value");
                BigDecimal uclList = NumberUtils.add(ccntSub.getNumeric("std_cl"), sigmaMsum);
                BigDecimal lclList = NumberUtils.subtract(ccntSub.getNumeric("std_cl"), sigmaMsum);
                // 验证合理性
                // 如果全部满足下述条件，则规则验证不通过，提示消息：
                // 抽样总数量范围：连续XXX（数量替换为该时间段内分组连续点的数目）个点（组成的数据替换：seq）均在M（M替换为当前规则设定的M值）倍标准差外，请检查！
                if (NumberUtils.greater(subNgRate, uclList) || NumberUtils.less(subNgRate, lclList)) {
                    aList.add(seq);
                }  else {
                    aList.clear();
                }
                if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                    String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3713",new Object[]{aList.size(), collect, paramM, "", "", "" }));
                }
            }
        } else {
            BigDecimal uclValue = dsSpcCcnt.getNumeric("std_ucl");
            BigDecimal clValue = dsSpcCcnt.getNumeric("std_cl");
            // Header-wide sigma. For example, std_ucl 16 and std_cl 10 give sigma 2, and M 1 gives
            // bounds 8 to 12, so quantities 13, 7, 14 with N 3 fail.
            BigDecimal asigma = NumberUtils.divide(NumberUtils.subtract(uclValue, clValue), 3);
            // 当前规则设定的M值标准差
            BigDecimal asigmaM = NumberUtils.multiply(asigma, paramM);
            // 上限
            BigDecimal asigmaMup = NumberUtils.add(clValue, asigmaM);
            // 下限
            BigDecimal asigmaMlow = NumberUtils.subtract(clValue, asigmaM);
            List<Long> aList = new ArrayList<>();
            for (DataRow typeRow : scntSubTable.getRows()) {
                BigDecimal value = typeRow.getNumeric("sub_ng_qty");
                // A point exactly on a bound counts as inside and clears the run.
                if (NumberUtils.greater(value, asigmaMup) || NumberUtils.less(value, asigmaMlow)) {
                    aList.add(typeRow.getLong("seq"));
                } else {
                    aList.clear();
                }
                if (NumberUtils.greaterEqual(BigDecimal.valueOf(aList.size()), paramN)) {
                    String collect = aList.stream().map(Object::toString).collect(Collectors.joining(","));
                    resultDescList.add(this.messageHelper.getAsFormat("bs.msg.3713",new Object[]{aList.size(), collect, paramM, asigmaM, asigmaMlow, asigmaMup }));
                }
            }
        }
        String resultDesc = resultDescList.stream().map(Object::toString).collect(Collectors.joining("；"));
        DataRowImpl insertRule = new DataRowImpl();
        BsUtils.copyNotBlankValue(dsRule, insertRule,new String[]{"org_code", "spc_rule_code", "rtemp_code", "param_n", "param_m", "param_k"});
        insertRule.setObject("ccnt_code", dsSpcCcnt.getObject("ccnt_code"));
        insertRule.setObject("rule_result", StringUtils.isNotEmpty(resultDesc) ? 2 : 1);
        insertRule.setObject("result_desc", StringUtils.isNotEmpty(resultDesc) ? resultDesc : null);
        dsCcntRule.add(insertRule);
    }

    // 按groupSize大小做滑动窗口分组
    private static List<List<Long>> groupInList(List<Long> list, long groupSize) {
        // Builds windows of groupSize consecutive entries. For example, [2,4,9] with groupSize 2
        // gives [[2,4],[4,9]], and a list shorter than groupSize gives no windows. Each window is
        // copied into its own ArrayList, so it does not stay a view backed by the input list.
        List<List<Long>> groupedList = new ArrayList<>();
        int size = list.size();
        // The bound size − groupSize is computed as a long. Window start i runs up to the last
        // position that still has groupSize elements after it.
        for (int i = 0; i <= size- groupSize; i++) {
            groupedList.add(new ArrayList<>(list.subList(i, (int)(i + groupSize))));
        }
        return groupedList;
    }

}
