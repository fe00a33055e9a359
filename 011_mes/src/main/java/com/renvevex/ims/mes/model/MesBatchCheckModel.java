/*
 * Serves the mes/mesBatchCheck data model over mes_mo_sdcl records, with a sub-model holding each
 * record's mes_mo_sdcl_flb label rows. disposePartition splits a label and returns a print_result
 * row carrying new_lb_code, which has the shape that updatePrintData reads when it records a
 * print. getPrintData fetches a label's print template and print rows. beforeSelect rewrites an
 * lb_code filter into a filter on matching record codes. beforeUpdateRow hands an updated master
 * row's cl_rs and label table to MesBatQcWpScanService.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.mes.wpmanage.MesBatQcWpScanService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mes/mesBatchCheck")
public class MesBatchCheckModel extends MasterDataModel {

    /**
     * Spring-injected services: label splitting and QC updates go through mesBatQcWpScanService,
     * template and print rows through mesMoLbService and bsLabelPrintService, and the custom print
     * hook through mesServiceIntercept.
     */
    @Autowired
    private MesMoLbCommonService mesMoLbCommonService;

    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    @Autowired
    private MesBatQcWpScanService mesBatQcWpScanService;

    @Autowired
    private MesMoLbService mesMoLbService;

    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    public MesBatchCheckModel() {
        super();
        setModelCode("mes_mo_sdcl");
        // The trailing WHERE keeps only phase_type 1, 2 or 4; because bs_phase is left-joined, a
        // record whose order has no matching phase yields NULL there and is dropped as well.
        setBaseSelectSql(
            " select mes_mo_sdcl.*, bs_pl.pl_code, \n" +
                " bs_pl.pl_name, \n" +
                " bs_phase.phase_type, \n" +
                " vi_bs_prod.prod_code, \n" +
                " vi_bs_prod.prod_name, \n" +
                " sd_tpwp.wp_code sd_wp_code, \n" +
                " sd_wp.wp_name sd_wp_name, \n" +
                " qc_tpwp.wp_code qc_wp_code, \n" +
                " qc_wp.wp_name qc_wp_name, \n" +
                " sdu.user_name sd_user_name, \n" +
                " qc.user_name cl_user_name, \n" +
                " io.org_name,\n" +
                " vi_created_name.created_name,\n" +
                " vi_updated_name.updated_name\n" +
                " from \n" +
                " mes_mo_sdcl \n" +
                " left join bs_mo on bs_mo.org_code=mes_mo_sdcl.org_code and bs_mo.mo_code = mes_mo_sdcl.mo_code \n" +
                " left join bs_mo_tpwp sd_tpwp on mes_mo_sdcl.org_code=sd_tpwp.org_code and mes_mo_sdcl.sd_mo_tpwp_id = " +
                "sd_tpwp.mo_tpwp_id \n" +
                " left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo" +
                ".mo_code \n" +
                " left join bs_pl on bs_pl.org_code = bs_mo.org_code and bs_pl.pl_code = bs_mo_sched.pl_code \n" +
                " left join bs_wp sd_wp on sd_wp.org_code=mes_mo_sdcl.org_code and sd_wp.wp_code = sd_tpwp.wp_code " +
                "\n" +
                " left join bs_phase on bs_phase.org_code = bs_mo.org_code and bs_phase.phase_code = bs_mo" +
                ".phase_code \n" +
                " left join bs_mo_tpwp qc_tpwp on mes_mo_sdcl.org_code=qc_tpwp.org_code and mes_mo_sdcl.qc_mo_tpwp_id" +
                " = qc_tpwp.mo_tpwp_id \n" +
                " left join bs_wp qc_wp on qc_wp.org_code=mes_mo_sdcl.org_code and qc_wp.wp_code = qc_tpwp.wp_code " +
                "\n" +
                " left join ims_user sdu on mes_mo_sdcl.sd_cl_user=sdu.user_code \n" +
                " left join ims_user qc on mes_mo_sdcl.ck_cl_user=qc.user_code \n" +
                " left join vi_bs_prod on bs_mo.org_code=vi_bs_prod.org_code and bs_mo.prod_code = vi_bs_prod" +
                ".prod_code \n" +
                " left join vi_created_name on mes_mo_sdcl.created_by=vi_created_name.user_code\n" +
                " left join vi_updated_name on mes_mo_sdcl.updated_by=vi_updated_name.user_code\n" +
                " left join ims_org io on io.org_code = mes_mo_sdcl.org_code where bs_phase.phase_type in (1, 2, 4)\n"
        );
        addVerificationRule(
            new UpdateRelationVerificationRule(
                "org_code",
                "ims_org",
                CoreUtils.bitOr(9L)
            )
        );
        setUpdateWhereColumns(new String[]{"cl_rs"});
        // The sub-model's SQL binds :org_code and :sdcl_code, so it loads the label rows of
        // exactly one master record.
        SubDataModel sdclLbDt = new SubDataModel("mes_mo_sdcl_flb");
        sdclLbDt.setBaseSelectSql(
            " select mes_mo_sdcl_flb.*, mes_mo_sdcl_flb.lb_qty ls_lb_qty, io.org_name,\n" +
            " vi_created_name.created_name,\n" +
            " vi_updated_name.updated_name\n" +
            "  from mes_mo_sdcl_flb\n" +
            " left join vi_created_name on mes_mo_sdcl_flb.created_by=vi_created_name.user_code\n" +
            " left join vi_updated_name on mes_mo_sdcl_flb.updated_by=vi_updated_name.user_code\n" +
            " left join ims_org io on io.org_code = mes_mo_sdcl_flb.org_code \n" +
            " where mes_mo_sdcl_flb.org_code =:org_code and mes_mo_sdcl_flb.sdcl_code = :sdcl_code "
        );

        add(sdclLbDt);
    }



    /**
     * 分割基础信息
     *
     * @param params 传递过来的参数
     * @return 返回结果
     */
    @ResponseBody
    @RequestMapping(value = "/disposePartition", method = RequestMethod.POST)
    public DataRow disposePartition(@RequestBody final Params params) {
        // All four keys are required before anything is read, and the modify permission is checked
        // for the given organisation.
        checkHelper.checkParams(params, new String[] {"org_code", "sdcl_code", "lb_code", "spin_qty"}, 0x3L);
        // 先判断权限
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        // 生成新的标签的表
        DataRow result = DataRowImpl.create();
        // 旧的lb
        DataRow flbDataRow = checkHelper.checkData("mes_mo_sdcl_flb", params, 1L);
        // The requested spin_qty is copied under the split_qty key, and lb_qty is taken from the
        // stored label row rather than from the request, before params are handed to
        // partitionSdclLb, which returns the new label row.
        params.setNumeric("split_qty", params.getNumeric("spin_qty"));
        params.setNumeric("lb_qty", flbDataRow.getNumeric("lb_qty"));
        DataRow newMesMoLbDataRow = mesBatQcWpScanService.partitionSdclLb(params);
        // 生成新的确认明细表
        String flbSql = " select global_id, sdcl_code, org_code, lb_code, lbcl_rs, ng_deal_type, clscrap_qty, \n" +
                " spin_qty, lb_qty, ext_lb_code, src_lb_code, remark, created_by, created_date, updated_by, " +
                "updated_date\n" +
                " from mes_mo_sdcl_flb where org_code=:org_code and sdcl_code=:sdcl_code";
        // Re-reads every label row of the same record after the split, so the caller receives the
        // table as it now stands.
        DataRow flbParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(flbParams, params, new String[] {"org_code", "sdcl_code"});
        DataTable newTable = masterDaoHelper.select(flbSql, flbParams);

        // The new label row is copied into a fresh DataRowImpl and wrapped in a one-row DataTable
        // under new_lb_table; the raw row is also returned under new_lb_data.
        DataRowImpl newLb = new DataRowImpl();
        newLb.addAll(newMesMoLbDataRow);
        DataTable lbTable = new DataTable();
        lbTable.getRows().add(newLb);
        result.setObject("new_lb_table", lbTable);
        // print_result is the request params plus new_lb_code; updatePrintData later reads
        // new_lb_code, org_code and mo_code from a row of this shape.
        params.setObject("new_lb_code", newMesMoLbDataRow.getString("lb_code"));
        result.setObject("print_result", params);
        result.setObject("new_table", newTable);
        result.setObject("new_lb_data", newMesMoLbDataRow);
        return result;

    }

    @ResponseBody
    @PostMapping(value = "/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[] {"org_code", "print_method", "select_data"}, 0x3L);
        // 先判断权限
        authorityHelper.checkUrl("select", params.getString("org_code"));
        // Only the first selected row's lb_code drives the template lookup, whatever else
        // select_data holds.
        DataTable selectData = params.getObject("select_data", DataTable.class);
        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        printParams.setString("lb_code", selectData.get(0).getString("lb_code"));
        // The service result carries the template code under a_print_temp_code and the print rows
        // under ds_mo_lb_print; the template code is passed on as label_temp_code for
        // checkLabelTempData.
        DataRow mesReslt = mesMoLbService.mesGetMoLbPrintTemp(printParams);
        // 模板代码
        params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        DataTable printDataTable = mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        // The print rows are relabelled as table mes_mo_lb before being returned as print_datas.
        printDataTable.setTableName("mes_mo_lb");

        result.setObject("print_datas", printDataTable);
        // 记录当前请求地址，供自定义接口使用
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());

        // 通用自定义接口调用
        checkHelper.checkCustomInterfaceCall(() -> {
            // The hook receives params, now holding cur_uri, and a result that already contains
            // the template check and print_datas, so a custom handler sees the full payload.
            mesServiceIntercept.mesGetWebPrintDataApi(params, result);
        });

        return result;
    }


    @ResponseBody
    @PostMapping(value = "/updatePrintData")
    public DataRow updatePrintData(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"print_result"}, 0x3L);
        // The permission check uses the organisation inside print_result, not a top-level
        // org_code.
        DataRow printResult = params.getObject("print_result", DataRow.class);
        // 先判断权限
        authorityHelper.checkUrl("modify", printResult.getString("org_code"));
        // The lookup row names the mes_mo_lb model, check type 1 and the keys lb_code (taken from
        // new_lb_code), org_code and mo_code; checkData(temp) returns the existing label row.
        DataRow temp = new DataRowImpl();
        temp.setString("model_code", "mes_mo_lb");
        temp.setObject("lb_code", printResult.getObject("new_lb_code"));
        BsUtils.setColumnCodeAndValueFromRow(temp, printResult, new String[]{"org_code", "mo_code"});
        temp.setLong("check_type", 1L);
        DataRow oldMoLbRow = checkHelper.checkData(temp);
        DataRow upRow = new DataRowImpl();
        // Records the existing values of the print columns and of the key columns global_id,
        // org_code, mo_code and lb_code as the update row's old values before the new print values
        // are set.
        BsUtils.setOldColumnCodeAndValueFromRow(upRow, oldMoLbRow, new String[]{"global_id", "is_print", "print_user", "print_date", "print_times","org_code", "mo_code", "lb_code"});
        upRow.setObject("is_print", "y");
        upRow.setObject("print_user", requestHelper.getUser().getUserCode());
        upRow.setObject("print_date", masterDaoHelper.getServerDateTime());
        // print_times grows by one per call, for example 2 becomes 3; the user and the server time
        // of this print are stored alongside it.
        upRow.setObject("print_times", NumberUtils.add(oldMoLbRow.getNumeric("print_times"), BigDecimal.ONE));
        masterDaoHelper.updateTable("mes_mo_lb", upRow);
        return upRow;
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {

        // The only pre-select step is the lb_code rewrite, which may also add sdcl_codes to
        // fixedParams.
        checkLbCodeFindClRow(selectParams, fixedParams);
    }

    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // isIns is true only when the update type is "update", so inserts and deletes skip the
        // whole block.
        boolean isIns = "update".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        // 只根据cl_rs 更新标签，反过来由标签分割更新状态
        if (event.getModel() == this && isIns) {
            // Runs only for rows of this master model, not for its label sub-model, and reloads
            // the stored record by org_code and sdcl_code.
            DataRow commonRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRowOrOld(commonRow, currentRow, new String[] {"org_code", "sdcl_code"});
            DataRow sdClRow = checkHelper.checkData("mes_mo_sdcl", commonRow, 1L);
            // The row is set to sdcl_stat 3, and the status it had before is kept in
            // old_sdcl_stat.
            currentRow.setInt("sdcl_stat", 3);
            currentRow.setInt("old_sdcl_stat", sdClRow.getInt("sdcl_stat"));
            DataRow mesMoSdclDataRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mesMoSdclDataRow, sdClRow, new String[] {"org_code", "mo_code", "cl_code", "sdcl_code"});
            // cl_rs comes from the current row, or from its old value when the client did not
            // change it.
            mesMoSdclDataRow.setInt("cl_rs",DataRowUtils.getIntOrOld(currentRow, "cl_rs"));
            // The label table is read from the source table's ext under the key flb_talbe, so the
            // client must send it under exactly that spelling.
            DataTable sdclLbTable = event.getSourceDataTable().getExt().getObject("flb_talbe", DataTable.class);
            mesMoSdclDataRow.setObject("sdcl_dts", sdclLbTable);
            // Attachments are forwarded only when present and non-empty, but they are removed from
            // the row in every case after being copied.
            if (currentRow.existsAndNotEmpty("ims_mes_atts")) {
                DataTable imsMesAtts = currentRow.getObject("ims_mes_atts", DataTable.class);
                mesMoSdclDataRow.setObject("ims_mes_atts", imsMesAtts);
            }
            currentRow.remove("ims_mes_atts");
            // The labels are processed first, then mes_mo_lb is updated, both from the same
            // assembled row.
            mesBatQcWpScanService.qcSdLbsForMes(mesMoSdclDataRow);
            mesBatQcWpScanService.updateQcMesMoLb(mesMoSdclDataRow);
        }
    }

    /**
     * Builds a one-row table by merging the label row with its mes_mo_sdcl record and its
     * mes_mo_sdcl_flb row, in that order.
     */
    private DataTable getPrintResult(DataRow params) {
        DataTable dts = new DataTable();
        DataRow printResult = params.getObject("print_result", DataRow.class);
        DataRowImpl temp = new DataRowImpl();
        temp.setObject("lb_code", printResult.getObject("new_lb_code"));
        BsUtils.setColumnCodeAndValueFromRow(temp, printResult, new String[]{"org_code", "mo_code"});
        DataRow oldMoLbRow = checkHelper.checkData("mes_mo_lb", temp, 1L);
        // sdcl_code is added only after the label lookup, so the record and flb lookups use
        // org_code, mo_code, lb_code and sdcl_code together.
        temp.setObject("sdcl_code", printResult.getObject("sdcl_code"));
        DataRow sdclRow = checkHelper.checkData("mes_mo_sdcl", temp, 1L);
        oldMoLbRow.addAll(sdclRow);
        DataRow sdclFlRow = checkHelper.checkData("mes_mo_sdcl_flb", temp, 1L);
        oldMoLbRow.addAll(sdclFlRow);
        dts.getRows().add((DataRowImpl) oldMoLbRow);
        return dts;
    }

    /**
     * 按标签号（含外部标签号）查出对应的确认单号，并改写lb_code查询条件
     *
     * @param selectParams 查询参数
     * @param fixedParams  固定参数
     */
    private void checkLbCodeFindClRow(SelectParams selectParams, final DataRow fixedParams) {
        // With no lb_code condition the query is left untouched; if several exist, only one of
        // them is rewritten.
        Collection<ConditionDto> aList = selectParams.getConditionDto("lb_code");
        if (aList.isEmpty()) {
            return;
        }
        ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
        // The condition is turned into one whose value is SQL text, which is filled in below.
        conditionDto.getCondition().setCustom("n");
        conditionDto.getCondition().setOperator("sql");
        DataRow params = new DataRowImpl();
        // The filter value is stringified and restricted to the organisations the user may select.
        params.setObject("lb_code", conditionDto.getCondition().getValue() + "");
        params.setObject("org_code_list", authorityHelper.getWhereOrgList("select"));
        // Matches either the internal or the external label code, only for records in sdcl_stat 2
        // or 3, newest first.
        String sqlStr = " select mes_mo_sdcl.sdcl_code from mes_mo_sdcl " +
            " left join mes_mo_sdcl_flb on mes_mo_sdcl.org_code = mes_mo_sdcl_flb.org_code and mes_mo_sdcl.sdcl_code " +
            "= mes_mo_sdcl_flb.sdcl_code " +
            " where mes_mo_sdcl.org_code in (:org_code_list) and mes_mo_sdcl.sdcl_stat in (2,3) " +
            "and (mes_mo_sdcl_flb.lb_code=:lb_code or mes_mo_sdcl_flb.ext_lb_code=:lb_code) " +
            " order by mes_mo_sdcl.created_date desc";
        DataTable cfmDts = masterDaoHelper.select(sqlStr, params);
        if (cfmDts.isEmpty()) {
            // With no match, the always-false "1 = 0" makes the main query return no rows instead
            // of ignoring the filter.
            conditionDto.getCondition().setValue(" 1 = 0 ");
        } else {
            // For example, codes [A, B] are stored as sdcl_codes in fixedParams and bound inside
            // an EXISTS subquery correlated on org_code and sdcl_code through the outer alias xx.
            List<String> sdclCodes = cfmDts.stream().map(e -> e.getString("sdcl_code")).collect(Collectors.toList());
            fixedParams.setObject("sdcl_codes", sdclCodes);
            conditionDto.getCondition().setValue("exists (select 1 from mes_mo_sdcl ms\n" +
                "where xx.org_code = ms.org_code and xx.sdcl_code = ms.sdcl_code and\n ms.sdcl_code in(:sdcl_codes))"
            );
        }
    }
}
