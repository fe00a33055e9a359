/*
 * Serves confirmation headers from mas_wpout_cfm_hd joined to product, supplier, department,
 * workplace, organisation and user names, with two detail sub-models over mas_wpout_cfm_dt that
 * split the detail rows by qlty_stat 2 and qlty_stat 3. beforeSelect rewrites a label-code filter
 * into subqueries against those same detail rows. The POST endpoints for label split, marking rows
 * bad and cancelling bad rows each run the service's check method before its action method.
 * Confirmation goes through the inherited internalConfirm, and confirmRow applies the same
 * check-then-act order to each confirmed row.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutConfirmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mas/masWpOutCfmHd")
public class MasWpOutCfmHdModel extends MasterDataModel implements ConfirmOperation {

    /**
     * Every business check and write in this model goes through this service; the model only
     * builds the parameter rows it passes in.
     */
    @Autowired
    private MasWpOutConfirmService masWpOutConfirmService;

    public MasWpOutCfmHdModel() {
        // The header select uses left joins only, so a header row is still returned when a lookup
        // row is missing; ims_user is joined twice, as a for rcv_cfm_by and as b for scfm_stat_by,
        // giving rcv_cfm_name and scfm_stat_name.
        setModelCode("mas_wpout_cfm_hd");
        //@formatter:off
        setBaseSelectSql(
            "select mas_wpout_cfm_hd.*\n"
            +",vi_bs_prod.prod_name,vi_bs_prod.prod_desc,mas_wp_out.sup_code\n"
            +",bs_sup.sup_name,ims_dept.dept_name,bs_wp.wp_name,mas_wp_out.dept_code\n"
            +",ims_org.org_name,a.user_name rcv_cfm_name,b.user_name scfm_stat_name,\n"
            +"vi_created_name.created_name,\n"
            +"vi_updated_name.updated_name\n"
            +"from mas_wpout_cfm_hd\n"
            +"left join ims_org on mas_wpout_cfm_hd.org_code = ims_org.org_code\n"
            +"left join vi_created_name on mas_wpout_cfm_hd.created_by=vi_created_name.user_code\n"
            +"left join vi_updated_name on mas_wpout_cfm_hd.updated_by=vi_updated_name.user_code\n"
            +"left join vi_bs_prod on mas_wpout_cfm_hd.org_code = vi_bs_prod.org_code and\n"
            +"mas_wpout_cfm_hd.prod_code = vi_bs_prod.prod_code\n"
            +"left join mas_wp_out on mas_wpout_cfm_hd.wp_out_code = mas_wp_out.wp_out_code\n"
            +"and mas_wpout_cfm_hd.org_code = mas_wp_out.org_code\n"
            +"left join bs_sup on bs_sup.sup_code = mas_wp_out.sup_code\n"
            +"left join ims_dept on ims_dept.dept_code = mas_wp_out.dept_code\n"
            +"and ims_dept.org_code = mas_wp_out.org_code\n"
            +"left join bs_wp on bs_wp.wp_code = mas_wp_out.wp_code\n"
            +"and bs_wp.org_code = mas_wp_out.org_code \n"
            +"left join ims_user a on mas_wpout_cfm_hd.rcv_cfm_by=a.user_code\n"
            +"left join ims_user b on mas_wpout_cfm_hd.scfm_stat_by=b.user_code\n"
        );
        //@formatter:on
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        // Good-label detail, filtered to qlty_stat = 2 and bound to the header through :org_code
        // and :out_cfm_code; heat_code and heat_lotno come from receive row f, matched on
        // src_lb_code, when the row has a source label, otherwise from receive row e, matched on
        // lb_code and out_rcv_id.
        SubDataModel masWpOutLbGoodModel = new SubDataModel("mas_wpout_cfm_dt_good");
        // Both sub-models have their own codes, so each sets the physical table name to the same
        // mas_wpout_cfm_dt.
        masWpOutLbGoodModel.setTableName("mas_wpout_cfm_dt");
        //@formatter:off
        masWpOutLbGoodModel.setBaseSelectSql(
            "select mas_wpout_cfm_dt.*,ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name,\n"
            +"(case when mas_wpout_cfm_dt.src_lb_code is not null then f.heat_code else e.heat_code end) heat_code,\n"
            +"(case when mas_wpout_cfm_dt.src_lb_code is not null then f.heat_lotno  else e.heat_lotno end) heat_lotno\n"
            +"from mas_wpout_cfm_dt \n"
            +"left join ims_org on mas_wpout_cfm_dt.org_code = ims_org.org_code\n"
            +"left join vi_created_name on mas_wpout_cfm_dt.created_by=vi_created_name.user_code\n"
            +"left join vi_updated_name on mas_wpout_cfm_dt.updated_by=vi_updated_name.user_code\n"
            +"left join mas_wpout_cfm_hd b on mas_wpout_cfm_dt.out_cfm_code =b.out_cfm_code and b.org_code = mas_wpout_cfm_dt.org_code \n"
            +"left join mas_out_rcv e on b.org_code = e.org_code and b.wp_out_code  = e.wp_out_code  and mas_wpout_cfm_dt.lb_code = e.lb_code and mas_wpout_cfm_dt.out_rcv_id = e.out_rcv_id\n"
            +"left join mas_out_rcv f on b.org_code = f.org_code and b.wp_out_code  = f.wp_out_code  and mas_wpout_cfm_dt.src_lb_code = f.lb_code\n"
            +"where mas_wpout_cfm_dt.org_code=:org_code and mas_wpout_cfm_dt.out_cfm_code=:out_cfm_code and mas_wpout_cfm_dt.qlty_stat = 2\n"
        );
        //@formatter:on
        add(masWpOutLbGoodModel);

        // Bad-label detail: the SQL matches the good sub-model except for qlty_stat = 3, so any
        // change to the joins or heat columns has to be made in both places.
        SubDataModel masWpOutLbBadModel = new SubDataModel("mas_wpout_cfm_dt_bad");
        masWpOutLbBadModel.setTableName("mas_wpout_cfm_dt");
        //@formatter:off
        masWpOutLbBadModel.setBaseSelectSql(
            "select mas_wpout_cfm_dt.*,ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name,\n"
            +"(case when mas_wpout_cfm_dt.src_lb_code is not null then f.heat_code else e.heat_code end) heat_code,\n"
            +"(case when mas_wpout_cfm_dt.src_lb_code is not null then f.heat_lotno  else e.heat_lotno end) heat_lotno\n"
            +"from mas_wpout_cfm_dt \n"
            +"left join ims_org on mas_wpout_cfm_dt.org_code = ims_org.org_code\n"
            +"left join vi_created_name on mas_wpout_cfm_dt.created_by=vi_created_name.user_code\n"
            +"left join vi_updated_name on mas_wpout_cfm_dt.updated_by=vi_updated_name.user_code\n"
            +"left join mas_wpout_cfm_hd b on mas_wpout_cfm_dt.out_cfm_code =b.out_cfm_code and b.org_code = mas_wpout_cfm_dt.org_code \n"
            +"left join mas_out_rcv e on b.org_code = e.org_code and b.wp_out_code  = e.wp_out_code  and mas_wpout_cfm_dt.lb_code = e.lb_code and mas_wpout_cfm_dt.out_rcv_id = e.out_rcv_id\n"
            +"left join mas_out_rcv f on b.org_code = f.org_code and b.wp_out_code  = f.wp_out_code  and mas_wpout_cfm_dt.src_lb_code = f.lb_code\n"
            +"where mas_wpout_cfm_dt.org_code=:org_code and mas_wpout_cfm_dt.out_cfm_code=:out_cfm_code and mas_wpout_cfm_dt.qlty_stat = 3\n"
        );
        //@formatter:on
        add(masWpOutLbBadModel);
    }

    /**
     * When a lb_code filter is present, it is turned into a raw SQL condition that matches a
     * header if one of its detail rows with qlty_stat 2 or 3 has that label; the subqueries refer
     * to the outer header row as xx.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Only one lb_code condition is rewritten; getAnyOne picks it when several are supplied.
        Collection<ConditionDto> lbList = selectParams.getConditionDto("lb_code");
        if (CollectionUtils.isNotEmpty(lbList)) {
            ConditionDto conditionDto = CoreUtils.getAnyOne(lbList);
            conditionDto.getCondition().setCustom("n");
            // 转为SQL类型的条件
            conditionDto.getCondition().setOperator("sql");
            // The typed label value has to be saved as the :lb_code bind parameter before the
            // condition value is replaced by the SQL text below, or the value would be lost.
            fixedParams.setObject("lb_code", conditionDto.getCondition().getValue());

            conditionDto.getCondition().setValue(" exists (select 1 from mas_wpout_cfm_dt dt \n"
                    + " where dt.org_code=xx.org_code and dt.out_cfm_code=xx.out_cfm_code and dt.qlty_stat = 2 and dt.lb_code=:lb_code) \n"
                    + " or exists (select 1 from mas_wpout_cfm_dt dt \n"
                    + "where dt.org_code=xx.org_code and dt.out_cfm_code=xx.out_cfm_code and dt.qlty_stat = 3 and dt.lb_code =:lb_code ) \n");
        }
    }

    @ResponseBody
    @PostMapping("/outCfmLbSplit")
    public DataRow outCfmLbSplit(@RequestBody Params params) {
        masWpOutConfirmService.outCfmLbSplitCheck(params);
        masWpOutConfirmService.outCfmLbSplit(params);
        return params;
    }

    @ResponseBody
    @PostMapping("/outCfmSelectBad")
    public DataRow outCfmSelectBad(@RequestBody Params params) {
        // ng_judge_type and qlty_stat are checked together in one call and check_table in another,
        // each with its own flag value.
        checkHelper.checkParams(params, new String[] { "ng_judge_type", "qlty_stat" }, 3L);
        checkHelper.checkParams(params, new String[] { "check_table" }, 1L);

        DataRow result = DataRowImpl.create();
        DataTable dataTable = params.getObject("check_table", DataTable.class);
        // An empty check_table is rejected before any row is touched, so the success and error
        // counts below always have at least one row.
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        List<DataRowImpl> rows = dataTable.getRows();
        StringBuilder sBuilder = new StringBuilder();

        int errorCount = 0;
        // Each row is checked and processed in its own try block, so a failing row is counted and
        // the loop moves on to the next one.
        for (DataRowImpl dataRow : rows) {
            try {
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("org_code", dataRow.getString("org_code"));
                checkParams.setString("out_cfm_code", dataRow.getString("out_cfm_code"));
                checkParams.setString("lb_code", dataRow.getString("lb_code"));
                checkParams.setNumeric("lb_qty", dataRow.getNumeric("lb_qty"));
                // Batch-wide values from the request are copied onto every row's parameters;
                // scrap_type is copied only when the request has it, while qc_scfm_stat is read
                // without a prior check.
                checkParams.setInt("ng_judge_type", params.getInt("ng_judge_type"));
                if (params.exists("scrap_type")) {
                    checkParams.setInt("scrap_type", params.getInt("scrap_type"));
                }
                checkParams.setInt("qlty_stat", params.getInt("qlty_stat"));
                checkParams.setInt("qc_scfm_stat", params.getInt("qc_scfm_stat"));
                masWpOutConfirmService.outCfmSelectBadCheck(checkParams);
                masWpOutConfirmService.outCfmSelectBad(checkParams);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // Every failure adds to errorCount, but only the first three messages are kept,
                // joined by newlines; with 5 rows of which 4 fail, errorCount is 4 and the text
                // holds three messages.
                if (++errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }

                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message;
        // The format arguments are total, successes and failures; for 10 rows with 2 failures they
        // are {10, 8, 2}, and the kept error texts are appended after a newline.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[] { dataTable.size(), dataTable.size() - errorCount, errorCount });
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[] { dataTable.size(), dataTable.size() - errorCount, errorCount }) + "\n" + sBuilder;
        }

        // The same three counts are also returned as separate fields, so the caller can read them
        // without parsing the message.
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);

        return result;
    }

    @ResponseBody
    @PostMapping("/outCfmCancelBad")
    public DataRow outCfmCancelBad(@RequestBody Params params) {
        // Cancelling needs only check_table; each row contributes just its org_code, out_cfm_code
        // and lb_code.
        checkHelper.checkParams(params, new String[] { "check_table" }, 1L);

        DataRow result = DataRowImpl.create();
        DataTable dataTable = params.getObject("check_table", DataTable.class);
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        List<DataRowImpl> rows = dataTable.getRows();
        StringBuilder sBuilder = new StringBuilder();

        int errorCount = 0;
        // Rows are processed independently in the same way as in outCfmSelectBad, with one row's
        // failure not stopping the rest.
        for (DataRowImpl dataRow : rows) {
            try {
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("org_code", dataRow.getString("org_code"));
                checkParams.setString("out_cfm_code", dataRow.getString("out_cfm_code"));
                checkParams.setString("lb_code", dataRow.getString("lb_code"));
                masWpOutConfirmService.outCfmCancelBadCheck(checkParams);
                masWpOutConfirmService.outCfmCancelBad(checkParams);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // Capped at three messages as above, while errorCount still counts every failure.
                if (++errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }

                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message;
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[] { dataTable.size(), dataTable.size() - errorCount, errorCount });
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[] { dataTable.size(), dataTable.size() - errorCount, errorCount }) + "\n" + sBuilder;
        }

        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);

        return result;
    }

    /**
     * Public entry for confirmation; all the work is handed to the inherited internalConfirm.
     */
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        masWpOutConfirmService.outCfmConfirmCheck(dataRow);
        masWpOutConfirmService.outCfmConfirm(dataRow);
    }
}
