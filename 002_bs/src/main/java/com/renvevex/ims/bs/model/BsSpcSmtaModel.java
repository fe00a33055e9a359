/*
 * Maintains SPC sample headers (bs_spc_smta), their subgroup rows (bs_spc_smta_sub) and their
 * individual sample values (bs_spc_smta_sub_dt), and derives control-chart rows in bs_spc_cmta
 * from the header statistics. On save, beforeUpdateRow either draws a new smta_code or deletes the
 * stored children. updateDt then rebuilds both child tables and the header statistics from a grid
 * in which each row is a subgroup and columns "1".."sub_cap" hold its samples. afterSelect turns
 * stored sample rows back into that grid. After an insert, afterUpdateRow passes the chosen chart
 * types to crtChartInsertDb, which computes limits, sigma and capability indices in
 * insertOrUpdateBsSpcCmta and writes each chart row inside one master transaction.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.service.BsSpcCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.impl.ModelColumnDtoImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Everything is keyed by org_code plus smta_code: the child selects filter on that pair, and chart
 * rows in bs_spc_cmta carry the header's smta_code.
 */
@DataModel("bs/bsSpcSmta")
public class BsSpcSmtaModel extends MasterDataModel {


    /**
     * Issues document codes from a numbering rule: smta_code for each new header and cmta_code for
     * each new chart row.
     */
    @Autowired
    private BsService bsService;

    /**
     * Applies the valid SPC rules to a chart row after its limits are written; called only when
     * the standard's spec_type is 1 and at least one rule exists.
     */
    @Autowired
    private BsSpcCommonService bsSpcCommonService;

    /**
     * Configures the header query, code generation, the default subgroup size, save and delete
     * checks, and the two child models the framework saves together with the header.
     */
    public BsSpcSmtaModel() {

        this.setModelCode("bs_spc_smta");
        // Every lookup join matches org_code as well as the code, so an equal code in another
        // organisation never attaches, and left joins keep the header when a lookup row is
        // missing; bs_dev is joined twice as dev1 and dev2 so mf_dev_code and ck_dev_code each get
        // their own name column.
        this.setBaseSelectSql("select bs_spc_smta.*,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.prod_model,\n" +
                "bs_spl_prj.spl_prj_name,\n" +
                "ims_dept.dept_name,\n" +
                "bs_pt.pt_name,\n" +
                "bs_pl.pl_name,\n" +
                "dev1.dev_name as bs_mf_dev_name,\n" +
                "dev2.dev_name as bs_ck_dev_name,\n" +
                "bs_wp.wp_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from bs_spc_smta\n" +
                "left join ims_org on bs_spc_smta.org_code = ims_org.org_code\n" +
                "left join bs_mtrl on bs_spc_smta.org_code = bs_mtrl.org_code and bs_spc_smta.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_spl_prj on bs_spc_smta.org_code = bs_spl_prj.org_code and bs_spc_smta.spl_prj_code = bs_spl_prj.spl_prj_code\n" +
                "left join ims_dept on ims_dept.org_code = bs_spc_smta.org_code and ims_dept.dept_code = bs_spc_smta.dept_code\n" +
                "left join bs_pt on bs_pt.org_code = bs_spc_smta.org_code and bs_pt.pt_code = bs_spc_smta.pt_code\n" +
                "left join bs_pl on bs_pl.org_code = bs_spc_smta.org_code and bs_pl.pl_code = bs_spc_smta.pl_code\n" +
                "left join bs_dev dev1 on dev1.org_code = bs_spc_smta.org_code and dev1.dev_code = bs_spc_smta.mf_dev_code\n" +
                "left join bs_dev dev2 on dev2.org_code = bs_spc_smta.org_code and dev2.dev_code = bs_spc_smta.ck_dev_code\n" +
                "left join bs_wp on bs_wp.org_code = bs_spc_smta.org_code and bs_wp.wp_code = bs_spc_smta.wp_code\n" +
                "left join vi_created_name on bs_spc_smta.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_spc_smta.updated_by=vi_updated_name.user_code\n");
        // On insert, beforeUpdateRow overwrites this column with a code from the BS_SPC_SMTA_CODE
        // rule before the row is written.
        this.setAutoCodeColumns("smta_code");

        // New headers start with five samples per subgroup; updateDt reads exactly sub_cap columns
        // from every grid row, so this value sets the grid width.
        this.setDefaultValueProvider(defaultValues -> {
            defaultValues.setNumeric("sub_cap", new BigDecimal(5));
        });

        // org_code is checked against ims_org on save, and bs_spc_cmta is registered as the table
        // consulted before a header is deleted, since chart rows hold this header's smta_code.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_spc_cmta"));

        // One row per subgroup (seq); the :org_code and :smta_code parameters bind it to the
        // header, and the two name views add the creator and updater display names that
        // afterSelect copies into the grid.
        SubDataModel bsSpcSmtaSubModel = new SubDataModel("bs_spc_smta_sub");
        bsSpcSmtaSubModel.setBaseSelectSql("select bs_spc_smta_sub.*,vi_created_name.created_name,vi_updated_name.updated_name \n" +
                "from bs_spc_smta_sub \n" +
                "left join vi_created_name on bs_spc_smta_sub.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_spc_smta_sub.updated_by=vi_updated_name.user_code \n" +
                "where bs_spc_smta_sub.org_code =:org_code and bs_spc_smta_sub.smta_code =:smta_code"
        );
        this.add(bsSpcSmtaSubModel);

        // Individual samples, several per seq and told apart by sub_seq; afterSelect pivots them
        // into the grid on read and updateDt rebuilds them from the grid on save.
        SubDataModel bsSpcSmtaSubDtModel = new SubDataModel("bs_spc_smta_sub_dt");
        bsSpcSmtaSubDtModel.setBaseSelectSql("select * from bs_spc_smta_sub_dt where org_code =:org_code and smta_code =:smta_code");
        // updateDt sets seq itself, numbering subgroups from 1 in grid order, which matches this
        // base of 1.
        bsSpcSmtaSubDtModel.setAutoIncColumnCode("seq");
        bsSpcSmtaSubDtModel.setAutoIncBaseNum(1);
        this.add(bsSpcSmtaSubDtModel);
    }


    /**
     * For the "complete" select only, replaces the flat sample table with one row per subgroup:
     * seq, remark and the audit columns come from bs_spc_smta_sub, and columns "1", "2", ... hold
     * that subgroup's samp_value in the order the sample rows were returned. Example: seq 1 with
     * samples 9.8, 10.1 and 10.0 becomes {seq: 1, "1": 9.8, "2": 10.1, "3": 10.0}. Other select
     * modes return the tables unchanged.
     */
    protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
        String selectModel = selectParams.getSelectModel();

        if ("complete".equals(selectModel)) {
            // Only the first header row is reshaped, so this mode expects a result with at least
            // one, normally exactly one, header.
            DataRow dataRow = dataTable.get(0);

            DataTable bsSpcSmtaSubDt = new DataTable();
            DataTable subTable = dataRow.getObject("bs_spc_smta_sub", DataTable.class);
            // The grid is driven by the subgroup rows: samples whose seq has no bs_spc_smta_sub
            // row never appear in it.
            for (DataRow subRow : subTable.getRows()) {
                long seq = subRow.getLong("seq");
                DataRowImpl dtRow = new DataRowImpl();
                dtRow.setObject("seq", seq);
                dtRow.setObject("remark", subRow.getObject("remark"));
                dtRow.setObject("created_by", subRow.getObject("created_by"));
                dtRow.setObject("created_name", subRow.getObject("created_name"));
                dtRow.setObject("created_date", subRow.getObject("created_date"));
                dtRow.setObject("updated_by", subRow.getObject("updated_by"));
                dtRow.setObject("updated_name", subRow.getObject("updated_name"));
                dtRow.setObject("updated_date", subRow.getObject("updated_date"));

                // The flat table is scanned once per subgroup and filtered by seq, so the cost
                // grows with subgroups times samples.
                DataTable subDtTable = dataRow.getObject("bs_spc_smta_sub_dt", DataTable.class);
                List<DataRowImpl> subDtList = subDtTable.stream().filter(e -> e.getLong("seq") == seq).collect(Collectors.toList());

                // Column keys are 1-based positions within the filtered list, not sub_seq values,
                // so the returned row order decides which sample lands in which column.
                for (int i = 1; i <= subDtList.size(); i++) {
                    DataRowImpl subDtRow = subDtList.get(i - 1);
                    String key = String.valueOf(i);

                    dtRow.setObject(key, subDtRow.getObject("samp_value"));
                }
                bsSpcSmtaSubDt.add(dtRow);
            }
            // Removing the old entry and setting the new one under the same key swaps the flat
            // table for the column-per-sample grid, the same shape updateDt reads from the save
            // request.
            dataRow.remove("bs_spc_smta_sub_dt");
            dataRow.setObject("bs_spc_smta_sub_dt", bsSpcSmtaSubDt);
        }
    }


    /**
     * Acts only on the header row. On insert it draws smta_code and rebuilds children and
     * statistics from the submitted row. On update it deletes every stored child under the old
     * key, reloads the stored header, overlays the edited sub_cap and crt_cc_type, and rebuilds
     * from that merged row while writing results onto the submitted row.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {

        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        // Child rows raise the same event; comparing the model instance keeps code generation and
        // the rebuild on the header only.
        boolean isParent = event.getModel() == BsSpcSmtaModel.this;
        if (isInsert && isParent) {
            DataRow params = new DataRowImpl();
            params.setString("org_code", row.getString("org_code"));
            params.setString("dn_rule_code", "BS_SPC_SMTA_CODE");
            // The code has to exist before updateDt, which copies smta_code into every child row
            // it builds.
            row.setString("smta_code", bsService.createCode(params));

            // On insert the row is both source and target, so sub_cap, spc_sub_count and
            // crt_cc_type come straight from the submitted header.
            updateDt(row, row, event);
        }
        if (isUpdate && isParent) {

            // Children are removed and then re-inserted in full by updateDt, so an update never
            // merges with stored samples; the old_ keys identify the header as stored before this
            // edit.
            String sqlSub = "delete from bs_spc_smta_sub where org_code =:old_org_code and smta_code =:old_smta_code";
            masterDaoHelper.update(sqlSub, row);

            String sqlSubDt = "delete from bs_spc_smta_sub_dt where org_code =:old_org_code and smta_code =:old_smta_code";
            masterDaoHelper.update(sqlSubDt, row);

            // Stored header values fill in what the edit may leave out, such as spc_sub_count,
            // mtrl_code and the keys, which updateDt and the standard lookup need.
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", row.getObject("old_org_code"));
            p.setObject("smta_code", row.getObject("old_smta_code"));

            DataRow dataRow = checkHelper.checkData("bs_spc_smta", p, 1);
            // An empty or absent sub_cap in the edit keeps the stored subgroup size.
            if (row.existsAndNotEmpty("sub_cap")) {
                dataRow.setObject("sub_cap", row.getObject("sub_cap"));
            }

            // Uses exists rather than existsAndNotEmpty, so a present but empty crt_cc_type is
            // passed through as sent; only an absent key falls back to the stored value.
            if (row.exists("crt_cc_type")) {
                dataRow.setObject("crt_cc_type", row.getObject("crt_cc_type"));
            } else {
                String oldCrtCmtaType = dataRow.getString("crt_cc_type");
                // The stored column is a comma string such as "1,3"; splitting gives ["1", "3"]
                // because updateDt expects a list and joins it back, while a null stored value
                // stays null.
                List<String> stringList = oldCrtCmtaType != null ? Arrays.asList(oldCrtCmtaType.split(",")) : null;
                dataRow.setObject("crt_cc_type", stringList);
            }

            // dataRow supplies sub_cap, spc_sub_count and the keys; the computed statistics and
            // new child tables are written onto row, which is what gets saved.
            updateDt(row, dataRow, event);
        }
    }


    /**
     * After a header insert that selected chart types, creates their bs_spc_cmta rows. By this
     * point updateDt has joined crt_cc_type into a comma string, so it is parsed back into
     * integers: "1,3" becomes [1, 3]. A token that is not an integer makes Integer.parseInt throw
     * NumberFormatException and the insert fails. Updates do not build charts here; that runs
     * through the crtChartInsertDb endpoint.
     */
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isParent = event.getModel() == BsSpcSmtaModel.this;
        if (isInsert && isParent && row.existsAndNotEmpty("crt_cc_type")) {
            String oldCrtCmtaType = row.getString("crt_cc_type");
            // 先将字符串按逗号分割成数组，然后使用 map 函数将字符串转换为整数，最后使用 collect 函数将结果收集到一个列表中
            List<Integer> stringList = Arrays.stream(oldCrtCmtaType.split(","))
                    .map(Integer::parseInt)
                    .collect(Collectors.toList()); // 将字符串转换为整数并收集到 List<Integer> 中

            // crtChartInsertDb takes only keys and types; it reloads the header and the standard
            // from the database by these keys.
            Params dataRow = new Params();
            dataRow.setObject("org_code", row.getObject("org_code"));
            dataRow.setObject("smta_code", row.getObject("smta_code"));
            dataRow.setObject("cc_type", stringList);

            crtChartInsertDb(dataRow);
        }
    }

    /**
     * Describes imported columns: every mapped target column except remark is declared with the
     * QTY type, type description, size and precision from ColumnDescDef, so the sample columns of
     * an imported grid are parsed as numbers. Keys are the target column codes, so two source
     * columns mapped to one target yield one entry; importParams and sourceTable are not read.
     */
    public Map<String, ModelColumnDto> getAfterDataParserColumnDesc(final DataRow importParams,
                                                                    final DataTable sourceTable, final Map<String, String> columnMaps) {
        Map<String, ModelColumnDto> map = new HashMap<>(16);
        for (String column : columnMaps.values()) {
            if (!StringUtils.equals(column, "remark")) {
                ModelColumnDtoImpl columnDto = new ModelColumnDtoImpl();
                columnDto.setColumnCode(column);
                columnDto.setColumnType(ColumnDescDef.QTY.getType());
                columnDto.setColumnTypeDesc(ColumnDescDef.QTY.getTypeDesc());
                columnDto.setColumnSize(ColumnDescDef.QTY.getSize());
                columnDto.setColumnPrecision(ColumnDescDef.QTY.getPrecision());

                map.put(columnDto.getColumnCode(), columnDto);
            }
        }
        return map;
    }


    /**
     * Creates or refreshes one bs_spc_cmta row per requested cc_type and then records the list on
     * the header. For each type, a row with cmta_stat 0 or 1 is recalculated, updated and logged
     * as "m"; a missing row is created with a new code and logged as "a"; any other status is left
     * untouched and skips rule handling. All writes run inside one master transaction, and the
     * header's crt_cc_type is finally replaced by the full requested list.
     */
    @ResponseBody
    @RequestMapping(value = "/crtChartInsertDb", method = RequestMethod.POST)
    public void crtChartInsertDb(final @RequestBody Params params) {


        // All three keys are required; cc_type must be a list of integers such as [1, 3].
        checkHelper.checkParams(params, new String[]{"org_code", "smta_code", "cc_type"}, 5L);
        DataRow spcSmtaRow = checkHelper.checkData("bs_spc_smta", params, 1);
        // The standard is located from the stored header row rather than from the request
        // parameters.
        DataRow dsStd = checkHelper.checkData("bs_spc_std", spcSmtaRow, 1);
        // spec_type 1 chooses the two-sided capability formulas in insertOrUpdateBsSpcCmta and
        // also gates rule handling below.
        int specType = dsStd.getInt("spec_type");

        // 将list中的每个元素作为参数传入SQL语句
        String orgCode = params.getString("org_code");

        String smtaCode = params.getString("smta_code");

        // The loop iterates this list reference, so overwriting params cc_type with single values
        // inside the loop does not change which types are processed.
        List<Integer> cmtaTypeList = params.getObject("cc_type", List.class);

        checkHelper.doMasterTransactionWrapper(() -> {
            for (Integer ccType : cmtaTypeList) {
                // Stored columns come back with an old_ prefix, the same convention as the header
                // update at the end of this method; insertOrUpdateBsSpcCmta then adds the
                // unprefixed new values to the same row, which is passed as is to updateTable.
                String sql = "select org_code old_org_code,cmta_code old_cmta_code,\n" +
                        "std_usl old_std_usl,\n" +
                        "std_sl old_std_sl,\n" +
                        "std_lsl old_std_lsl,\n" +
                        "is_std_ctl old_is_std_ctl,\n" +
                        "std_x_ucl old_std_x_ucl,\n" +
                        "std_x_cl old_std_x_cl,\n" +
                        "std_x_lcl old_std_x_lcl,\n" +
                        "std_r_ucl old_std_r_ucl,\n" +
                        "std_r_cl old_std_r_cl,\n" +
                        "std_r_lcl old_std_r_lcl,\n" +
                        "spc_sigma old_spc_sigma,\n" +
                        "spc_ppm old_spc_ppm,\n" +
                        "spc_ppk old_spc_ppk,\n" +
                        "spc_pp old_spc_pp,\n" +
                        "spc_ca old_spc_ca,\n" +
                        "spc_cp old_spc_cp,\n" +
                        "spc_cpk old_spc_cpk,\n" +
                        "spc_grade old_spc_grade,\n" +
                        "spc_result old_spc_result,\n" +
                        "cmta_stat old_cmta_stat\n" +
                        "from bs_spc_cmta \n" +
                        "where org_code = :org_code and smta_code =:smta_code and cc_type =:cc_type";
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", params.getObject("org_code"));
                p.setObject("smta_code", smtaCode);
                p.setObject("cc_type", ccType);
                // One chart row per header and cc_type is expected; selectOne yields null when
                // there is none, which selects the insert branch.
                DataRow cmta = masterDaoHelper.selectOne(sql, p);

                String cmtaCode = "";


                // Status 0 or 1 rows are recalculated; insertOrUpdateBsSpcCmta also sets cmta_stat
                // and spc_result back to 0.
                if (cmta != null && (cmta.getInt("old_cmta_stat") == 0 || cmta.getInt("old_cmta_stat") == 1)) {
                    insertOrUpdateBsSpcCmta(cmta, spcSmtaRow, dsStd, ccType);
                    masterDaoHelper.updateTable("bs_spc_cmta", cmta);
                    cmtaCode = cmta.getString("old_cmta_code");
                    //新增日志
                    DataRow logParams = new DataRowImpl();
                    logParams.setObject("log_type", "m");
                    logParams.setObject("log_data", cmta);
                    logParams.setObject("doc_code", cmtaCode);
                    // The log stores the whole recalculated row, both old_ and new values, under
                    // the existing chart code.
                    masterDaoHelper.insertImsLog(logParams);

                } else if (cmta == null) {
                    // A missing row gets a new code from the BS_SPC_CMTA_CODE rule in the
                    // request's organisation.
                    DataRow createParams0 = new DataRowImpl();
                    createParams0.setString("org_code", orgCode);
                    createParams0.setString("dn_rule_code", "BS_SPC_CMTA_CODE");
                    String createCmtaCode = bsService.createCode(createParams0);

                    DataRow insertBsSpcCmta = DataRowImpl.create();
                    insertBsSpcCmta.setObject("org_code", orgCode);
                    insertBsSpcCmta.setObject("cmta_code", createCmtaCode);
                    insertBsSpcCmta.setObject("smta_code", smtaCode);
                    insertBsSpcCmta.setObject("cc_type", ccType);
                    insertOrUpdateBsSpcCmta(insertBsSpcCmta, spcSmtaRow, dsStd, ccType);
                    // The new row carries keys, smta_code and cc_type set above plus every
                    // computed column from insertOrUpdateBsSpcCmta.
                    masterDaoHelper.insertTable("bs_spc_cmta", insertBsSpcCmta);
                    cmtaCode = createCmtaCode;
                    DataRow logParams = new DataRowImpl();
                    logParams.setObject("log_type", "a");
                    logParams.setObject("log_data", insertBsSpcCmta);
                    logParams.setObject("doc_code", CoreUtils.getColumnValue(insertBsSpcCmta, "cmta_code"));
                    //新增日志end
                    masterDaoHelper.insertImsLog(logParams);
                } else {
                    // Any other status, such as 2 which checkCmtaStat reports as blocking, keeps
                    // the stored row, skips rule handling for this type and goes on to the next
                    // one.
                    continue;
                }

                // Valid rules with spc_data_type 1 for the request's org_code; the query is re-run
                // for every type.
                String ruleSql = "select org_code,spc_rule_code,spc_rule_name,rtemp_code,spc_data_type,param_n,param_m,param_k \n" +
                        "from bs_spc_rule where org_code=:org_code and spc_data_type=1 and is_valid='y'";
                DataTable ruleTable = masterDaoHelper.select(ruleSql, params);
                // Rules run only for two-sided specifications; with no valid rules nothing happens
                // for this type.
                if (ruleTable.isNotEmpty() && specType == 1) {
                    // params is changed and handed to the rule service, so it sees the current
                    // type's cmta_code and cc_type; each iteration overwrites the previous values.
                    params.setString("cmta_code", cmtaCode);
                    params.setInt("cc_type", ccType);
                    params.setObject("ds_spc_rule_table", ruleTable);
                    bsSpcCommonService.cmtaRuleHandle(params);
                }
            }


            // old_crt_cc_type carries the stored value and crt_cc_type becomes the joined request
            // list, for example [1, 3] gives "1,3"; types whose rows were skipped still appear in
            // it.
            DataRow updateBsSpcSmta = DataRowImpl.create();
            updateBsSpcSmta.setObject("old_org_code", orgCode);
            updateBsSpcSmta.setObject("old_smta_code", smtaCode);

            updateBsSpcSmta.setObject("old_crt_cc_type", spcSmtaRow.getObject("crt_cc_type"));
            // 使用逗号连接
            String join = cmtaTypeList.stream()
                    .map(Object::toString) // 将每个元素作为字符串进行映射
                    .collect(Collectors.joining(","));
            updateBsSpcSmta.setObject("crt_cc_type", join);
            masterDaoHelper.updateTable("bs_spc_smta", updateBsSpcSmta);


        });
    }

    /**
     * Rejects with bs.msg.3765, naming the header and chart code, when any chart row of the given
     * smta_code has cmta_stat 2; otherwise returns normally. The query filters on smta_code alone,
     * so a match in any organisation counts, and only the first match is reported.
     */
    @ResponseBody
    @RequestMapping(value = "/checkCmtaStat", method = RequestMethod.POST)
    public void checkCmtaStat(final @RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"smta_code"}, 5L);
        String sql = "select cmta_code,smta_code from bs_spc_cmta where smta_code = :smta_code and cmta_stat = 2";
        DataRow cmtaRow = masterDaoHelper.selectOne(sql, params);
        if (cmtaRow != null) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.3765", cmtaRow.getString("smta_code"), cmtaRow.getString("cmta_code")));
        }

    }

    /**
     * Fills a chart row in place. It copies the specification limits, sets control limits either
     * from the standard (is_std_ctl 'y') or from subgroup averages times coefficients looked up by
     * subgroup size, and estimates sigma by dividing an average range or deviation by a
     * coefficient. It then computes ppm, Pp, Ppk, Ca, Cp and Cpk from samp_avg, samp_sd and sigma,
     * and sets the grade. The averages it reads, such as samp_avg and sub_r_avg, are the ones
     * updateDt stored on the header.
     */
    private void insertOrUpdateBsSpcCmta(DataRow insertBsSpcCmta, DataRow spcSmtaRow, DataRow dsStd, int ccType) {
        String smtaCode = spcSmtaRow.getString("smta_code");
        BigDecimal sampSd = spcSmtaRow.getNumeric("samp_sd");
        BigDecimal stdUsl = dsStd.getNumeric("std_usl");
        BigDecimal stdSl = dsStd.getNumeric("std_sl");
        BigDecimal stdLsl = dsStd.getNumeric("std_lsl");
        String isStdCtl = dsStd.getString("is_std_ctl");
        int specType = dsStd.getInt("spec_type");
        // Without standard control the size used for the coefficient lookup is at least 2, so a
        // stored 1 becomes 2; with standard control the stored value is used unchanged, also by
        // the sigma lookup below.
        long subCap = !"y".equals(isStdCtl) && spcSmtaRow.getLong("sub_cap") < 2 ? 2 : spcSmtaRow.getLong("sub_cap");
        BigDecimal subRavg = spcSmtaRow.getNumeric("sub_r_avg");
        BigDecimal subSdAvg = spcSmtaRow.getNumeric("sub_sd_avg");
        BigDecimal subMrAvg = spcSmtaRow.getNumeric("sub_mr_avg");

        insertBsSpcCmta.setObject("std_usl", stdUsl);
        insertBsSpcCmta.setObject("std_sl", stdSl);
        insertBsSpcCmta.setObject("std_lsl", stdLsl);
        insertBsSpcCmta.setObject("is_std_ctl", isStdCtl);


        // Control limits stay zero when not standard-controlled and cc_type is not 1 to 4.
        BigDecimal stdXucl = BigDecimal.ZERO;
        BigDecimal stdXcl = BigDecimal.ZERO;
        BigDecimal stdXlcl = BigDecimal.ZERO;

        BigDecimal stdRucl = BigDecimal.ZERO;
        BigDecimal stdRcl = BigDecimal.ZERO;
        BigDecimal stdRlcl = BigDecimal.ZERO;

        BigDecimal sampAvg = spcSmtaRow.getNumeric("samp_avg");

        // Standard-controlled: the chart keeps the fixed limits defined in the standard, and no
        // coefficient table is read for the limits.
        if ("y".equals(isStdCtl)) {
            stdXucl = dsStd.getNumeric("std_x_ucl");
            stdXcl = dsStd.getNumeric("std_x_cl");
            stdXlcl = dsStd.getNumeric("std_x_lcl");

            stdRucl = dsStd.getNumeric("std_r_ucl");
            stdRcl = dsStd.getNumeric("std_r_cl");
            stdRlcl = dsStd.getNumeric("std_r_lcl");
        } else {
            if (spcSmtaRow.getLong("sub_cap") < 2) {
                // Writes back into the caller's header row, which crtChartInsertDb reuses for
                // every cc_type.
                spcSmtaRow.setObject("sub_cap", 2);
            }
            BigDecimal subMedAvg = spcSmtaRow.getNumeric("sub_med_avg");
            BigDecimal a2;
            BigDecimal d4;
            switch (ccType) {
                case 1:
                    String sqlXr = "select sub_cap,xr_a2,xr_d2,xr_d3,xr_d4 from bs_spc_coef_xr";
                    // The coefficient table holds one row per subgroup size.
                    DataTable xrTable = masterDaoHelper.select(sqlXr);
                    // The largest sub_cap in the table bounds the allowed size, so the table needs
                    // at least one row for get() to succeed; a larger size is rejected with
                    // bs.msg.3701 naming the header and size.
                    long subCapXrMax = xrTable.stream().max(Comparator.comparing(r -> r.getLong("sub_cap"))).get().getLong("sub_cap");
                    if (subCap > subCapXrMax) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3701", smtaCode, subCap));
                    }

                    // A size within range but absent from the table leaves every coefficient at
                    // zero, so the limits collapse to samp_avg and zero.
                    DataRowImpl xrRow = xrTable.stream().filter(item -> item.getLong("sub_cap") == subCap).findFirst().orElse(null);
                    a2 = BigDecimal.ZERO;
                    if (xrRow != null && xrRow.existsAndNotEmpty("xr_a2")) {
                        // X-bar/R: with samp_avg 10, sub_r_avg 2 and xr_a2 = 0.5, the X limits
                        // come out as 11 and 9 around a centre of 10.
                        a2 = xrRow.getNumeric("xr_a2");
                    }
                    // std_x_ucl = samp_avg + sub_r_avg * xr_a2
                    stdXucl = NumberUtils.add(sampAvg, NumberUtils.multiply(subRavg, a2));
                    // std_x_lcl = samp_avg - sub_r_avg * xr_a2
                    stdXlcl = NumberUtils.subtract(sampAvg, NumberUtils.multiply(subRavg, a2));
                    // std_x_cl  = samp_avg
                    stdXcl = sampAvg;

                    d4 = BigDecimal.ZERO;
                    if (xrRow != null && xrRow.existsAndNotEmpty("xr_d4")) {
                        d4 = xrRow.getNumeric("xr_d4");
                    }
                    // std_r_ucl = sub_r_avg * xr_d4
                    stdRucl = NumberUtils.multiply(subRavg, d4);
                    // std_r_cl  = sub_r_avg
                    stdRcl = subRavg;
                    BigDecimal xrD3 = BigDecimal.ZERO;
                    if (xrRow != null && xrRow.existsAndNotEmpty("xr_d3")) {
                        xrD3 = xrRow.getNumeric("xr_d3");
                    }
                    // std_r_lcl = sub_r_avg * xr_d3
                    stdRlcl = NumberUtils.multiply(subRavg, xrD3);
                    break;
                case 2:
                    // X-bar/S: same pattern as case 1, but widths come from sub_sd_avg and the xs_
                    // coefficients, and the second chart tracks subgroup standard deviations.
                    String sqlXs = "select sub_cap,xs_a3,xs_c4,xs_b3,xs_b4 from bs_spc_coef_xs";
                    DataTable xsTable = masterDaoHelper.select(sqlXs);
                    long subCapXsMax = xsTable.stream().max(Comparator.comparing(r -> r.getLong("sub_cap"))).get().getLong("sub_cap");
                    // Sizes beyond the table are rejected with bs.msg.3702.
                    if (subCap > subCapXsMax) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3702", smtaCode, subCap));
                    }

                    DataRowImpl xsRow = xsTable.stream().filter(item -> item.getLong("sub_cap") == subCap).findFirst().orElse(null);
                    BigDecimal a3 = BigDecimal.ZERO;
                    if (xsRow != null && xsRow.existsAndNotEmpty("xs_a3")) {
                        a3 = xsRow.getNumeric("xs_a3");
                    }
                    // 标准X管制图上限 = samp_avg + sub_sd_avg * xs_a3
                    stdXucl = NumberUtils.add(sampAvg, NumberUtils.multiply(subSdAvg, a3));
                    // 标准X管制图下限 = samp_avg - sub_sd_avg * xs_a3
                    stdXlcl = NumberUtils.subtract(sampAvg, NumberUtils.multiply(subSdAvg, a3));
                    // 标准X管制图中线 = samp_avg
                    stdXcl = sampAvg;
                    // 标准S管制图上限 = sub_sd_avg * xs_b4
                    BigDecimal b4 = BigDecimal.ZERO;
                    if (xsRow != null && xsRow.existsAndNotEmpty("xs_b4")) {
                        b4 = xsRow.getNumeric("xs_b4");
                    }
                    stdRucl = NumberUtils.multiply(subSdAvg, b4);
                    // 标准S管制图中线 = sub_sd_avg
                    stdRcl = subSdAvg;
                    // 标准S管制图下限 = sub_sd_avg * xs_b3
                    BigDecimal xsB3 = BigDecimal.ZERO;
                    if (xsRow != null && xsRow.existsAndNotEmpty("xs_b3")) {
                        xsB3 = xsRow.getNumeric("xs_b3");
                    }
                    stdRlcl = NumberUtils.multiply(subSdAvg, xsB3);
                    break;
                //中位数
                case 3:
                    // Median chart: the centre is sub_med_avg rather than samp_avg, while the
                    // widths still use sub_r_avg.
                    String sqlXme = "select sub_cap,xmed_a2,xmed_d2,xmed_d3,xmed_d4 from bs_spc_coef_xmed";
                    DataTable xmeTable = masterDaoHelper.select(sqlXme);
                    long subCapXmeMax = xmeTable.stream().max(Comparator.comparing(r -> r.getLong("sub_cap"))).get().getLong("sub_cap");
                    // Sizes beyond the table are rejected with bs.msg.3703.
                    if (subCap > subCapXmeMax) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3703", smtaCode, subCap));
                    }
                    DataRowImpl xmeRow = xmeTable.stream().filter(item -> item.getLong("sub_cap") == subCap).findFirst().orElse(null);
                    BigDecimal xmedA2 = BigDecimal.ZERO;
                    if (xmeRow != null && xmeRow.existsAndNotEmpty("xmed_a2")) {
                        xmedA2 = xmeRow.getNumeric("xmed_a2");
                    }
                    // 标准中位数管制图上限 = sub_med_avg + sub_r_avg * xmed_a2
                    stdXucl = NumberUtils.add(subMedAvg, NumberUtils.multiply(subRavg, xmedA2));
                    // 标准中位数管制图下限 = sub_med_avg - sub_r_avg * xmed_a2
                    stdXlcl = NumberUtils.subtract(subMedAvg, NumberUtils.multiply(subRavg, xmedA2));
                    // 标准中位数管制图中线 = sub_med_avg
                    stdXcl = subMedAvg;
                    // R值管制图上限 = sub_r_avg * xmed_d4
                    BigDecimal xmedD4 = BigDecimal.ZERO;
                    if (xmeRow != null && xmeRow.existsAndNotEmpty("xmed_d4")) {
                        xmedD4 = xmeRow.getNumeric("xmed_d4");
                    }
                    stdRucl = NumberUtils.multiply(subRavg, xmedD4);
                    // R值管制图中线 = sub_r_avg
                    stdRcl = subRavg;
                    // R值管制图下限 = sub_r_avg * xmed_d3
                    BigDecimal xmedD3 = BigDecimal.ZERO;
                    if (xmeRow != null && xmeRow.existsAndNotEmpty("xmed_d3")) {
                        xmedD3 = xmeRow.getNumeric("xmed_d3");
                    }
                    stdRlcl = NumberUtils.multiply(subRavg, xmedD3);
                    break;
                //移动极差
                case 4:
                    // Individuals chart: the widths use sub_mr_avg, the average absolute change
                    // between consecutive subgroup means computed in updateDt.
                    String sqlXmr = "select sub_cap,xmr_e2,xmr_d2,xmr_d3,xmr_d4 from bs_spc_coef_xmr";
                    DataTable xmrTable = masterDaoHelper.select(sqlXmr);
                    long subCapXmrMax = xmrTable.stream().max(Comparator.comparing(r -> r.getLong("sub_cap"))).get().getLong("sub_cap");
                    // Sizes beyond the table are rejected with bs.msg.3704.
                    if (subCap > subCapXmrMax) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.3704", smtaCode, subCap));
                    }
                    DataRowImpl xmrRow = xmrTable.stream().filter(item -> item.getLong("sub_cap") == subCap).findFirst().orElse(null);
                    BigDecimal xmrE2 = BigDecimal.ZERO;
                    if (xmrRow != null && xmrRow.existsAndNotEmpty("xmr_e2")) {
                        xmrE2 = xmrRow.getNumeric("xmr_e2");
                    }
                    // 标准X管制图上限 = samp_avg + sub_mr_avg * xmr_e2
                    stdXucl = NumberUtils.add(sampAvg, NumberUtils.multiply(subMrAvg, xmrE2));
                    // 标准X管制图下限 = samp_avg - sub_mr_avg * xmr_e2
                    stdXlcl = NumberUtils.subtract(sampAvg, NumberUtils.multiply(subMrAvg, xmrE2));
                    // 标准X管制图中线 = samp_avg
                    stdXcl = sampAvg;
                    // 标准移动极差管制图上限 = sub_mr_avg * xmr_d4
                    BigDecimal xmrD4 = BigDecimal.ZERO;
                    if (xmrRow != null && xmrRow.existsAndNotEmpty("xmr_d4")) {
                        xmrD4 = xmrRow.getNumeric("xmr_d4");
                    }
                    stdRucl = NumberUtils.multiply(subMrAvg, xmrD4);
                    // 标准移动极差管制图中线 = sub_mr_avg
                    stdRcl = subMrAvg;
                    // 标准移动极差管制图下限 = sub_mr_avg * xmr_d3
                    BigDecimal xmrD3 = BigDecimal.ZERO;
                    if (xmrRow != null && xmrRow.existsAndNotEmpty("xmr_d3")) {
                        xmrD3 = xmrRow.getNumeric("xmr_d3");
                    }
                    stdRlcl = NumberUtils.multiply(subMrAvg, xmrD3);
                    break;
                default:

                    break;
            }
        }

        // Sigma is estimated for every cc_type, including standard-controlled rows, so the table
        // size check below also applies to sizes the limit step did not check or raise to 2.
        BigDecimal spcSigma = BigDecimal.ZERO;
        switch (ccType) {
            case 1:
                String sqlXr = "select sub_cap,xr_a2,xr_d2,xr_d3,xr_d4 from bs_spc_coef_xr";
                DataTable xrTable = masterDaoHelper.select(sqlXr);
                long subCapXrMax = xrTable.stream().max(Comparator.comparing(r -> r.getLong("sub_cap"))).get().getLong("sub_cap");
                if (subCap > subCapXrMax) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3701", smtaCode, subCap));
                }

                DataRowImpl xrRow = xrTable.stream().filter(item -> item.getLong("sub_cap") == subCap).findFirst().orElse(null);
                BigDecimal xrD2 = BigDecimal.ZERO;
                if (xrRow != null && xrRow.existsAndNotEmpty("xr_d2")) {
                    xrD2 = xrRow.getNumeric("xr_d2");
                }
                // sigma = sub_r_avg / xr_d2, or zero when the coefficient is zero or missing; for
                // example sub_r_avg 2 with xr_d2 2 gives 1.
                spcSigma = NumberUtils.notEqual(xrD2, BigDecimal.ZERO) ? NumberUtils.divide(subRavg, xrD2) : BigDecimal.ZERO;
                break;
            case 2:
                String sqlXs = "select sub_cap,xs_a3,xs_c4,xs_b3,xs_b4 from bs_spc_coef_xs";
                DataTable xsTable = masterDaoHelper.select(sqlXs);
                long subCapXsMax = xsTable.stream().max(Comparator.comparing(r -> r.getLong("sub_cap"))).get().getLong("sub_cap");
                if (subCap > subCapXsMax) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3702", smtaCode, subCap));
                }

                DataRowImpl xsRow = xsTable.stream().filter(item -> item.getLong("sub_cap") == subCap).findFirst().orElse(null);
                BigDecimal xsC4 = BigDecimal.ZERO;
                if (xsRow != null && xsRow.existsAndNotEmpty("xs_c4")) {
                    xsC4 = xsRow.getNumeric("xs_c4");
                }
                // sigma = sub_sd_avg / xs_c4, zero when the coefficient is zero or missing.
                spcSigma = NumberUtils.notEqual(xsC4, BigDecimal.ZERO) ? NumberUtils.divide(subSdAvg, xsC4) : BigDecimal.ZERO;
                break;
            case 3:
                String sqlXme = "select sub_cap,xmed_a2,xmed_d2,xmed_d3,xmed_d4 from bs_spc_coef_xmed";
                DataTable xmeTable = masterDaoHelper.select(sqlXme);
                long subCapXmeMax = xmeTable.stream().max(Comparator.comparing(r -> r.getLong("sub_cap"))).get().getLong("sub_cap");
                if (subCap > subCapXmeMax) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3703", smtaCode, subCap));
                }

                DataRowImpl xmeRow = xmeTable.stream().filter(item -> item.getLong("sub_cap") == subCap).findFirst().orElse(null);
                BigDecimal xmedD2 = BigDecimal.ZERO;
                if (xmeRow != null && xmeRow.existsAndNotEmpty("xmed_d2")) {
                    xmedD2 = xmeRow.getNumeric("xmed_d2");
                }
                // sigma = sub_r_avg / xmed_d2, zero when the coefficient is zero or missing.
                spcSigma = NumberUtils.notEqual(xmedD2, BigDecimal.ZERO) ? NumberUtils.divide(subRavg, xmedD2) : BigDecimal.ZERO;
                break;
            case 4:
                String sqlXmr = "select sub_cap,xmr_e2,xmr_d2,xmr_d3,xmr_d4 from bs_spc_coef_xmr";
                DataTable xmrTable = masterDaoHelper.select(sqlXmr);
                long subCapXmrMax = xmrTable.stream().max(Comparator.comparing(r -> r.getLong("sub_cap"))).get().getLong("sub_cap");
                if (subCap > subCapXmrMax) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.3704", smtaCode, subCap));
                }

                DataRowImpl xmrRow = xmrTable.stream().filter(item -> item.getLong("sub_cap") == subCap).findFirst().orElse(null);
                BigDecimal xmrD2 = BigDecimal.ZERO;
                if (xmrRow != null && xmrRow.existsAndNotEmpty("xmr_d2")) {
                    xmrD2 = xmrRow.getNumeric("xmr_d2");
                }
                // sigma = sub_mr_avg / xmr_d2, zero when the coefficient is zero or missing.
                spcSigma = NumberUtils.notEqual(xmrD2, BigDecimal.ZERO) ? NumberUtils.divide(subMrAvg, xmrD2) : BigDecimal.ZERO;
                break;
            default:
                break;
        }

        insertBsSpcCmta.setObject("std_x_ucl", stdXucl);
        insertBsSpcCmta.setObject("std_x_cl", stdXcl);
        insertBsSpcCmta.setObject("std_x_lcl", stdXlcl);

        insertBsSpcCmta.setObject("std_r_ucl", stdRucl);
        insertBsSpcCmta.setObject("std_r_cl", stdRcl);
        insertBsSpcCmta.setObject("std_r_lcl", stdRlcl);

        insertBsSpcCmta.setObject("spc_sigma", spcSigma);

        // Indices start at zero, so any index a branch does not compute is stored as 0.
        double spcPpm = 0;
        BigDecimal spcPpk = BigDecimal.ZERO;
        BigDecimal spcPp = BigDecimal.ZERO;
        BigDecimal spcCa = BigDecimal.ZERO;
        BigDecimal spcCp = BigDecimal.ZERO;
        BigDecimal spcCpk = BigDecimal.ZERO;

        // Two-sided specification: ppm counts the expected share outside both limits. Example:
        // samp_avg 10, sigma 1, USL 13, LSL 7 gives normal values of about 0.99865 and 0.00135, so
        // ppm ≈ (1 - 0.99865 + 0.00135) × 1e6 = 2700.
        if (specType == 1) {
            double normal1 = normalDist(stdUsl, sampAvg, spcSigma);
            double normal2 = normalDist(stdLsl, sampAvg, spcSigma);
            spcPpm = (1 - normal1 + normal2) * 1e6;
            BigDecimal min1 = BigDecimal.ZERO;
            BigDecimal min2 = BigDecimal.ZERO;
            // SPC Ppk= min(等式1,等式2)
            if (NumberUtils.notEqual(sampSd, BigDecimal.ZERO)) {
                // 等式1=（USL-samp_avg）/（3* samp_sd）
                min1 = NumberUtils.divide(NumberUtils.subtract(stdUsl, sampAvg), NumberUtils.multiply(BigDecimal.valueOf(3L), sampSd));
                // 等式2=（samp_avg-LSL）/（3* samp_sd）
                min2 = NumberUtils.divide(NumberUtils.subtract(sampAvg, stdLsl), NumberUtils.multiply(BigDecimal.valueOf(3L), sampSd));
            }
            // With samp_sd zero both terms stay 0, so Ppk is 0.
            spcPpk = NumberUtils.min(min1, min2);

            // SPC Pp=（USL-LSL）/（6* samp_sd）
            if (NumberUtils.notEqual(sampSd, BigDecimal.ZERO)) {
                // Pp uses samp_sd, the spread of all samples, whereas Cp below uses the estimated
                // sigma.
                spcPp = NumberUtils.divide(NumberUtils.subtract(stdUsl, stdLsl), NumberUtils.multiply(BigDecimal.valueOf(6L), sampSd));
            }
            // samp_avg-（(USL+LSL)/2）
            BigDecimal subtract = NumberUtils.subtract(sampAvg, NumberUtils.divide(NumberUtils.add(stdUsl, stdLsl), 2));
            // (USL-LSL)/2
            BigDecimal divide = NumberUtils.divide(NumberUtils.subtract(stdUsl, stdLsl), 2);
            // SPC Ca=|samp_avg-(USL+LSL)/2| / ((USL-LSL)/2)
            spcCa = NumberUtils.divide(subtract.abs(), divide);
            // SPC Cp=（USL-LSL）/（6* spcSigma）
            if (NumberUtils.notEqual(spcSigma, BigDecimal.ZERO)) {
                // Example: USL 13, LSL 7, samp_avg 10.5, sigma 1 gives Ca = 0.5 / 3 ≈ 0.167 and Cp
                // = 6 / 6 = 1, so Cpk ≈ 0.833 and grade 4.
                spcCp = NumberUtils.divide((NumberUtils.subtract(stdUsl, stdLsl)), (NumberUtils.multiply(BigDecimal.valueOf(6L), spcSigma)));
            }
            // SPC Cpk=（1-spc_ca）* spc_cp
            spcCpk = NumberUtils.multiply((NumberUtils.subtract(BigDecimal.valueOf(1L), spcCa)), spcCp);

        } else {
            //单边规格：有USL时按上限计算，否则按下限计算
            if (dsStd.existsAndNotEmpty("std_usl")) {
                // spcPpm=（1-normal(USL)）*1000000
                double normal1 = normalDist(stdUsl, sampAvg, spcSigma);
                // One-sided: the upper formulas apply whenever the standard has std_usl, otherwise
                // the lower ones; Ca stays 0 on this path.
                spcPpm = (1 - normal1) * 1e6;
                if (NumberUtils.notEqual(sampSd, BigDecimal.ZERO)) {
                    // spcPpk=（USL-samp_avg）/（3* samp_sd）
                    spcPpk = NumberUtils.divide(NumberUtils.subtract(stdUsl, sampAvg), NumberUtils.multiply(BigDecimal.valueOf(3L), sampSd));
                }
                if (NumberUtils.notEqual(spcSigma, BigDecimal.ZERO)) {
                    // spcCp=USL/（3*sigma）
                    spcCp = NumberUtils.divide(stdUsl, NumberUtils.multiply(BigDecimal.valueOf(3L), spcSigma));
                }
            } else {//LSL
                // spcPpm=normal(LSL)*1000000
                double normal2 = normalDist(stdLsl, sampAvg, spcSigma);
                // Lower-limit case: ppm is the expected share below LSL.
                spcPpm = normal2 * 1e6;
                // spcPpk=（samp_avg-LSL）/（3* samp_sd）
                spcPpk = NumberUtils.divide(NumberUtils.subtract(sampAvg, stdLsl), NumberUtils.multiply(BigDecimal.valueOf(3L), sampSd));
                // spcCp=LSL/（3*sigma）
                if (NumberUtils.notEqual(spcSigma, BigDecimal.ZERO)) {
                    spcCp = NumberUtils.divide(stdLsl, NumberUtils.multiply(BigDecimal.valueOf(3L), spcSigma));
                }
            }
            // spcPp=spcPpk
            spcPp = spcPpk;
            // spcCpk=spcCp
            spcCpk = spcCp;
        }
        // spc_ppm is stored as a double; the other indices are BigDecimal.
        insertBsSpcCmta.setObject("spc_ppm", spcPpm);
        insertBsSpcCmta.setObject("spc_ppk", spcPpk);
        insertBsSpcCmta.setObject("spc_pp", spcPp);
        insertBsSpcCmta.setObject("spc_ca", spcCa);
        insertBsSpcCmta.setObject("spc_cp", spcCp);
        insertBsSpcCmta.setObject("spc_cpk", spcCpk);

        // spc_grade计算
        //spcCpk >= 1.67 = 1
        //spcCpk < 1.67 and >= 1.33 = 2
        //spcCpk < 1.33 and >= 1 = 3
        //spcCpk < 1 and >= 0.67 = 4
        //否则 = 5
        int spcGrade = (NumberUtils.greaterEqual(spcCpk, new BigDecimal("1.67"))) ? 1 : ((NumberUtils.less(spcCpk, new BigDecimal("1.67"))) && NumberUtils.greaterEqual(spcCpk, new BigDecimal("1.33"))) ? 2 :
                ((NumberUtils.less(spcCpk, new BigDecimal("1.33"))) && NumberUtils.greaterEqual(spcCpk, new BigDecimal("1"))) ? 3 :
                        ((NumberUtils.less(spcCpk, new BigDecimal("1"))) && NumberUtils.greaterEqual(spcCpk, new BigDecimal("0.67"))) ? 4 : 5;
        // Grades run from 1 (Cpk ≥ 1.67) to 5 (Cpk < 0.67 or negative); for example Cpk 1.4 gives
        // 2 and Cpk 0.9 gives 4.
        insertBsSpcCmta.setObject("spc_grade", spcGrade);

        // Each recalculation resets result and status to 0, so an updated row is treated like a
        // new one.
        insertBsSpcCmta.setObject("spc_result", 0);
        insertBsSpcCmta.setObject("cmta_stat", 0);


    }

    // 定义X，均值和标准差
    private double normalDist(BigDecimal x, BigDecimal mean, BigDecimal sd) {
        // 当标准差等于0时，返回0
        if (NumberUtils.equal(sd, BigDecimal.ZERO)) {
            // A zero sigma returns 0 instead of dividing, which makes two-sided and upper-limit
            // ppm 1,000,000 and lower-limit ppm 0.
            return 0;
        }
        // 计算标准正态分布
        BigDecimal z = NumberUtils.divide(NumberUtils.subtract(x, mean), sd);
        // Standard normal distribution (mean 0, sd 1) from commons-math; the result is the
        // probability below z, for example z = 3 gives about 0.99865.
        NormalDistribution distribution = new NormalDistribution();
        return distribution.cumulativeProbability(z.doubleValue());
    }


    /**
     * Rebuilds both child tables and the header statistics from the submitted grid. dataRow
     * supplies the keys, sub_cap and spc_sub_count (the stored header on update, the submitted one
     * on insert); everything computed goes onto row, together with the new child tables marked for
     * insert. crt_cc_type and old_crt_cc_type lists are flattened into comma strings for storage.
     */
    private void updateDt(DataRow row, DataRow dataRow, UpdateRowEventObject event) {
        // A missing standard is rejected with bs.msg.2696, naming the row's mtrl_code,
        // spl_prj_code and org_code; its USL and LSL are used below to flag out-of-spec samples.
        DataRow dsStd = checkHelper.checkData("bs_spc_std", dataRow, 0L);
        BusinessAssertion.isFalse(dsStd == null, messageHelper.getAsFormat("bs.msg.2696", dataRow.getString("mtrl_code"), dataRow.getString("spl_prj_code"), dataRow.getString("org_code")));


        BigDecimal stdUsl = dsStd.getNumeric("std_usl");
        BigDecimal stdLsl = dsStd.getNumeric("std_lsl");

        // The grid comes from the save request's extra data, one row per subgroup with sample
        // columns "1".."sub_cap", the shape afterSelect produces.
        DataTable bsSpcSmtaSubDtShow = event.getSourceDataTable().getExt().getObject("bs_spc_smta_sub_dt", DataTable.class);
        // Exactly sub_cap columns are read per row; further columns are ignored, and each of the
        // first sub_cap must hold a numeric string because new BigDecimal throws on anything else.
        int subCap = dataRow.getInt("sub_cap");
        DataTable bsSpcSmtaSubTable = new DataTable();
        DataTable bsSpcSmtaSubDtTable = new DataTable();
        // Mean of the previous subgroup, used for the moving range.
        BigDecimal subAvg = BigDecimal.ZERO; //上一个子组均值
        // arrSum collects each subgroup's total and arrValue every individual sample, both used
        // for samp_sd.
        List<Double> arrSum = new ArrayList<>();
        List<Double> arrValue = new ArrayList<>();
        // i is the 1-based subgroup number and becomes seq in both child tables.
        for (int i = 1; i <= bsSpcSmtaSubDtShow.size(); i++) {
            DataRow subRow = bsSpcSmtaSubDtShow.get(i - 1);
            BigDecimal sampValueSum = BigDecimal.ZERO; //子组内样本合计
            List<Double> arr = new ArrayList<>();
            for (int j = 1; j <= subCap; j++) {
                //bs_spc_smta_sub_dt行-样本列
                String sampValueStr = subRow.getString(j + "");
                BigDecimal sampValue = new BigDecimal(sampValueStr); //样本值
                //sub_sum
                sampValueSum = NumberUtils.add(sampValueSum, sampValue);
                //bs_spc_smta_sub_dt行
                arr.add(sampValue.doubleValue());
                DataRowImpl insertSubDt = new DataRowImpl();
                insertSubDt.setObject("org_code", dataRow.getObject("org_code"));
                insertSubDt.setObject("smta_code", dataRow.getObject("smta_code"));
                insertSubDt.setObject("seq", i);
                insertSubDt.setObject("sub_seq", j);
                insertSubDt.setObject("samp_value", sampValue);
                // is_out_std
                if (NumberUtils.greater(sampValue, stdUsl) || NumberUtils.less(sampValue, stdLsl)) {
                    insertSubDt.setObject("is_out_std", "y");
                }
                insertSubDt.setObject("_update_type_", "insert");
                bsSpcSmtaSubDtTable.add(insertSubDt);
            }
            // bs_spc_smta_sub行
            DataRowImpl insertSub = new DataRowImpl();
            insertSub.setObject("org_code", dataRow.getObject("org_code"));
            insertSub.setObject("smta_code", dataRow.getObject("smta_code"));
            insertSub.setObject("seq", i);
            insertSub.setObject("sub_sum", sampValueSum);
            // Subgroup mean over sub_cap; for example samples 1, 2 and 3 give sum 6 and mean 2.
            insertSub.setObject("sub_avg", NumberUtils.divide(sampValueSum, subCap));
            Optional<Double> max = arr.stream().max(Double::compareTo);
            Optional<Double> min = arr.stream().min(Double::compareTo);
            double numberMax = max.orElse(0.0);
            double numberMin = min.orElse(0.0);
            // Range is max minus min, so 1, 2 and 3 give 2.
            insertSub.setObject("sub_r", numberMax - numberMin); //子组极差=子组内样本最大值-子组内样本最小值
            // Sample deviation with n - 1; for 1, 2 and 3 with mean 2, the squares sum to 2,
            // divided by 2 gives 1, so sub_sd is 1.
            double subSd = calculateStandardDeviation(arr, subCap, calculateMean(arr, subCap));  //子组标准差
            insertSub.setObject("sub_sd", subSd);

            // Sorted after the deviation is taken, because calculateMedian needs ascending order;
            // arrValue then receives the sorted values, which does not change the totals.
            Collections.sort(arr);
            double subMed = calculateMedian(arr);//子组中位数
            insertSub.setObject("sub_med", subMed);
            //第1个子组移动极差=0 否则 当前子组-上一个子组平均值
            if (i == 1) {
                insertSub.setObject("sub_mr", BigDecimal.ZERO);  //子组移动极差
            } else {
                BigDecimal subtract = NumberUtils.subtract(insertSub.getNumeric("sub_avg"), subAvg);
                insertSub.setObject("sub_mr", subtract.abs());  //子组移动极差
            }

            if (subRow.exists("remark")) {
                insertSub.setObject("remark", subRow.getObject("remark"));
            }

            insertSub.setObject("_update_type_", "insert");
            bsSpcSmtaSubTable.add(insertSub);
            // The subgroup total is kept alongside the raw values so samp_sd can recover the grand
            // mean.
            arrSum.add(arr.stream().mapToDouble(Double::doubleValue).sum());
            arrValue.addAll(arr);
            subAvg = insertSub.getNumeric("sub_avg");

        }

        //samp_count = sub_cap * spc_sub_count
        row.setObject("samp_count", NumberUtils.multiply(dataRow.getNumeric("sub_cap"), dataRow.getNumeric("spc_sub_count")));

        //业务描述一表单头赋值
        //samp_sum bs_spc_smta_sub.sub_sum对应列求和
        BigDecimal sampSum = bsSpcSmtaSubTable.stream().map(sub -> sub.getNumeric("sub_sum")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // samp_count (above) is sub_cap × spc_sub_count taken from dataRow, not the number of grid
        // values; samp_sum adds the subgroup totals.
        row.setObject("samp_sum", sampSum);

        //samp_avg = samp_sum/samp_count
        int sampCount = row.getInt("samp_count");
        // samp_avg divides by that samp_count, so it equals the plain mean of the grid only when
        // the grid holds spc_sub_count rows.
        row.setObject("samp_avg", NumberUtils.divide(sampSum, sampCount));

        //samp_sd 样本标准差
        double sampSd = calculateStandardDeviation(arrValue, sampCount, calculateMean(arrSum, sampCount));
        // calculateMean over the subgroup totals divided by sampCount equals the grand mean,
        // because the totals add up to the sum of all values. Example: grid [1, 2, 3] and [4, 5,
        // 6] with spc_sub_count 2 gives mean 21 / 6 = 3.5, squared deviations 17.5, divided by 5
        // gives 3.5, so samp_sd ≈ 1.871.
        row.setObject("samp_sd", sampSd);

        //sub_r_avg bs_spc_smta_sub.sub_r对应列求平均
        BigDecimal subRsum = bsSpcSmtaSubTable.stream().map(sub -> sub.getNumeric("sub_r")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Averages are taken over the number of grid rows; in the example, ranges 2 and 2 give
        // sub_r_avg 2.
        row.setObject("sub_r_avg", NumberUtils.divide(subRsum, bsSpcSmtaSubTable.size()));

        //sub_r_sum bs_spc_smta_sub.sub_r对应列求和
        row.setObject("sub_r_sum", subRsum);

        //sub_sd_avg bs_spc_smta_sub.sub_sd对应列求平均
        BigDecimal subSdSum = bsSpcSmtaSubTable.stream().map(sub -> sub.getNumeric("sub_sd")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Mean of the subgroup standard deviations, used by the X-bar/S limits and sigma.
        row.setObject("sub_sd_avg", NumberUtils.divide(subSdSum, bsSpcSmtaSubTable.size()));

        //sub_sd_sum bs_spc_smta_sub.sub_sd对应列求和
        row.setObject("sub_sd_sum", subSdSum);

        //sub_med_avg bs_spc_smta_sub.sub_med对应列求平均
        BigDecimal subMedSum = bsSpcSmtaSubTable.stream().map(sub -> sub.getNumeric("sub_med")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Mean of the subgroup medians, the centre line of the median chart.
        row.setObject("sub_med_avg", NumberUtils.divide(subMedSum, bsSpcSmtaSubTable.size()));

        //sub_med_sum bs_spc_smta_sub.sub_med对应列求和
        row.setObject("sub_med_sum", subMedSum);

        //sub_mr_avg  bs_spc_smta_sub.sub_mr对应列求和/子组数-1
        BigDecimal subMrSum = bsSpcSmtaSubTable.stream().map(sub -> sub.getNumeric("sub_mr")).reduce(BigDecimal.ZERO, BigDecimal::add);

        // The first subgroup's moving range is always 0, so the sum is divided by one less than
        // the subgroup count; moving ranges 0 and 3 give 3 / 1 = 3, and a single subgroup gives 0.
        if ((bsSpcSmtaSubTable.size() - 1) > 0) {
            row.setObject("sub_mr_avg", NumberUtils.divide(subMrSum, (bsSpcSmtaSubTable.size() - 1)));
        } else {
            row.setObject("sub_mr_avg", BigDecimal.ZERO);
        }
        //sub_mr_sum  bs_spc_smta_sub.sub_mr对应列求和
        row.setObject("sub_mr_sum", subMrSum);

        // When present, old_crt_cc_type is expected as a list and joined into a comma string, and
        // an empty list becomes null.
        if (row.existsAndNotEmpty("old_crt_cc_type")) {
            List<String> oldCrtCmtaType = (List<String>) row.getObject("old_crt_cc_type",List.class);
            String newStr = String.join(",", oldCrtCmtaType);
            row.setObject("old_crt_cc_type", StringUtils.isNotEmpty(newStr) ? newStr : null);
        }
        // On update this is the list prepared in beforeUpdateRow; ["1", "3"] becomes "1,3", and an
        // empty or missing list stores null.
        List<String> crtCmtaTypes = (List<String>)dataRow.getObject("crt_cc_type",List.class);
        if(crtCmtaTypes != null){
            String newStr = String.join(",", crtCmtaTypes);
            row.setObject("crt_cc_type",  StringUtils.isNotEmpty(newStr) ? newStr : null);
        } else {
            row.setObject("crt_cc_type", null);
        }

        // The grid is swapped for the flat sample rows, so the child models save one row per
        // sample alongside the new subgroup rows.
        row.remove("bs_spc_smta_sub_dt");
        row.setObject("bs_spc_smta_sub", bsSpcSmtaSubTable);
        row.setObject("bs_spc_smta_sub_dt", bsSpcSmtaSubDtTable);
    }

    /**
     * Expects the list already sorted in ascending order; empty gives 0, odd size returns the
     * middle value, even size averages the two middle values, for example [1, 2, 3, 4] gives 2.5.
     */
    private static double calculateMedian(List<Double> sortedNumbers) {
        int size = sortedNumbers.size();

        if (size == 0) {
            return 0;
        }
        int middle = size / 2;
        if (size % 2 == 1) {
            // 奇数个元素，返回中间的元素
            return sortedNumbers.get(middle);
        } else {
            // 偶数个元素，返回中间两个元素的平均值
            double firstMiddle = sortedNumbers.get(middle - 1);
            double secondMiddle = sortedNumbers.get(middle);
            return (firstMiddle + secondMiddle) / 2.0;
        }
    }
    // 计算平均值  公式为所有项之和除以给定的数量
    private static double calculateMean(List<Double> subgroup, int subCapOrCount) {
        // Divides by the count argument, not the list size: updateDt passes subgroup values with
        // sub_cap, and subgroup totals with samp_count to obtain the grand mean.
        double sum = 0.0;
        for (double value : subgroup) {
            sum += value;
        }
        return sum / subCapOrCount; // 总计样本数
    }

    // 计算标准差 公式是每一项的值减去平均值，得出的差的平方相加之和再除以(数量-1)，得出的结果开平方
    private static double calculateStandardDeviation(List<Double> subgroup, int subCapOrCount, double mean) {
        // The divisor n - 1 comes from the count argument, not from the list, so for samp_sd it is
        // samp_count - 1.
        double sumOfSquaresOfDifferences = 0.0;
        for (double value : subgroup) {
            sumOfSquaresOfDifferences += Math.pow(value - mean, 2);
        }
        double variance = sumOfSquaresOfDifferences / (subCapOrCount - 1);  // 减1为了进行"无偏估计"
        // A variance that is not positive, as when all values are equal, returns 0; NaN also fails
        // this test and returns 0.
        if (variance > 0) {
            return Math.sqrt(variance);
        }
        return 0;
    }

}
