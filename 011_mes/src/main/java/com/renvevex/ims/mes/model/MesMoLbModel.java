/*
 * Serves production-lot labels for one work order. It is a master model over bs_mo with three
 * child grids (initial/remaining lots, transition lots and auxiliary lots), POST endpoints that
 * hand most of their work to MesMoLbService, and the row-by-row import path. An import runs
 * beforeImport, then beforeVirtualImportRow for each row, then afterImport. Rows share state only
 * through requestHelper attributes: the import type, the cached work order, remaining quantity
 * budgets, pending label tables, batched unichk codes and an error latch. afterImport reads those
 * attributes to hand the collected labels to the service.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 生产批标签
 */

@DataModel("mes/mesMoLb")
public class MesMoLbModel extends MasterDataModel {


    /**
     * Supplies the phase parameters mesp0097, mesp0098 and mesp0099, which getMaxLbStdqty turns
     * into the ceiling on label quantity for a work order.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private CheckHelper checkHelper;

    /**
     * Does most of the checking and persistence. Several of its calls fill results into the passed
     * DataRow rather than returning them, so the endpoints often return params itself.
     */
    @Autowired
    private MesMoLbService mesMoLbService;

    /**
     * Holds the extension hooks. They are always invoked through
     * checkHelper.checkCustomInterfaceCall, never called directly.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    @Autowired
    private BsService bsService;

    /**
     * 1. 初始/剩余批生成 2.转部批量生成 3.附属批导入
     */
    private static final int ONE_DIY = 1;
    /**
     * The same three values serve two purposes: the import type stored under mes_mo_lb_import_type
     * and read back in afterImport, and the diy_type that the row checks switch on.
     */
    private static final int TWO_DIY = 2;
    private static final int THREE_DIY = 3;

    /**
     * Configures the master model on bs_mo and registers three sub-models. Each sub-model reads
     * through its own join but writes to its own table.
     */
    public MesMoLbModel() {
        setModelCode("mes_mo_lb");
        setTableName("bs_mo");
        // The empty-string columns lbrule_name, lb_code and prod_desc give the grid placeholder
        // fields. Every join is a left join, so a work order with no matching SMT, customer,
        // product, route or phase row still appears, with nulls in those columns.
        setBaseSelectSql("select '' as lbrule_name,'' as lb_code,'' as prod_desc,bs_phase.phase_type,bs_mo_smt.joined_board,bs_mo.*,\n" +
                "ims_org.org_name,bs_mo_mas.use_job,\n" +
                "vi_created_name.created_name,vi_updated_name.updated_name,\n" +
                "bs_cust.cust_name,vi_bs_prod.prod_name,bs_tp.tp_name,bs_phase.phase_name \n" +
                "from bs_mo \n" +
                "left join bs_mo_smt on bs_mo_smt.org_code = bs_mo.org_code and bs_mo.mo_code = bs_mo_smt.mo_code \n" +
                "left join ims_org on bs_mo.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_mo.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mo.updated_by=vi_updated_name.user_code\n" +
                "left join bs_cust on bs_cust.cust_code = bs_mo.cust_code \n" +
                "left join vi_bs_prod on vi_bs_prod.org_code = bs_mo.org_code and  vi_bs_prod.prod_code=bs_mo.prod_code \n" +
                "left join bs_tp on bs_tp.org_code = bs_mo.org_code and bs_tp.tp_code = bs_mo.tp_code \n" +
                "left join bs_phase on bs_phase.org_code = bs_mo.org_code and bs_phase.phase_code = bs_mo.phase_code\n" +
                "left join bs_mo_mas on bs_mo_mas.org_code = bs_mo.org_code and bs_mo.mo_code = bs_mo_mas.mo_code \n");

        // Checks that org_code exists in ims_org. The flag passed through CoreUtils.bitOr is
        // handed on unchanged.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));


        // 初始/剩余 生产批标签
        SubDataModel initialLbModel = new SubDataModel("initial_mes_mo_lb");
        // Lists lots whose route step has no new_lbtype_code, which means lots that are not
        // transition lots. mes_is_tailbox is 'y' when a lot was created with fewer units than the
        // step's standard quantity; for example, init 40 against lb_stdqty 50 gives 'y'.
        initialLbModel.setBaseSelectSql("select '' as wp_code,'' as wp_name,'' as wp_rs,mes_mo_lb.wp_sp_qty,mes_mo_lb.prod_lotno," +
                "mes_mo_lb.is_third_print,bs_mo_tpwp.lb_stdqty,case \n" +
                "when mes_mo_lb.init_lb_qty < bs_mo_tpwp.lb_stdqty  then\n" +
                "'y'\n" +
                "else \n" +
                "'n'\n" +
                "end mes_is_tailbox," +
                "mes_mo_lb.global_id,mes_mo_lb.lb_code,mes_mo_lb.lb_qty,mes_mo_lb.init_lb_qty,mes_mo_lb.lbtype_code,bs_lbtype.lbtype_name,mes_mo_lb.is_print,mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times,\n" +
                "mes_mo_lb.remark,mes_mo_lb.created_by,mes_mo_lb.created_date,mes_mo_lb.updated_by,mes_mo_lb.updated_date,\n" +
                "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name,mes_mo_lb.lb_grp,mes_mo_lb.src_lb_code,\n" +
                " mes_mo_lb_mas.scrap_type,mes_mo_lb.is_third_print \n" +
                "from mes_mo_lb   \n" +
                "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n" +
                "left join bs_mo_tpwp on bs_mo_tpwp.org_code = mes_mo_lb.org_code and bs_mo_tpwp.mo_code = mes_mo_lb.mo_code \n" +
                "and bs_mo_tpwp.mo_tpwp_id  = mes_mo_lb.mo_tpwp_id \n" +
                "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n" +
                "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb.org_code and bs_lbtype.lbtype_code = mes_mo_lb.lbtype_code \n" +
                "left join mes_mo_lb_mas on mes_mo_lb_mas.org_code = mes_mo_lb.org_code and mes_mo_lb_mas.lb_code = mes_mo_lb.lb_code \n" +
                " and mes_mo_lb_mas.mo_code = mes_mo_lb.mo_code \n" +
                "where bs_mo_tpwp.new_lbtype_code is null \n" +
                "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code ");
        // Writes go to mes_mo_lb while reads use the joined query above, so the joined display
        // columns are never stored.
        initialLbModel.setTableName("mes_mo_lb");
        add(initialLbModel);

        // 转部批
        SubDataModel transitionLbModel = new SubDataModel("transition_mes_mo_lb");
        // Lists lots whose type differs from the work order's init_lbtype_code. Here a lot also
        // counts as a tail box when it has been partly consumed: for example, lb_qty 30 with init
        // 50 gives 'y' even if init equals lb_stdqty. lb_qty_later starts at 0 for the grid.
        transitionLbModel.setBaseSelectSql("select mes_mo_lb.prod_lotno,0 as lb_qty_later,case \n" +
                "when (mes_mo_lb.init_lb_qty < bs_mo_tpwp.lb_stdqty)or\n" +
                "(mes_mo_lb.lb_qty>0 and mes_mo_lb.lb_qty<mes_mo_lb.init_lb_qty) then\n" +
                "'y'\n" +
                "else \n" +
                "'n'\n" +
                "end mes_is_tailbox," +
                "mes_mo_lb.global_id,mes_mo_lb.lb_code,mes_mo_lb.lb_qty,mes_mo_lb.init_lb_qty,mes_mo_lb.lbtype_code,bs_lbtype.lbtype_name,mes_mo_lb.is_print,mes_mo_lb.print_user,mes_mo_lb.print_date,\n" +
                "mes_mo_lb.print_times,\n" +
                "mes_mo_lb.remark,mes_mo_lb.created_by,mes_mo_lb.created_date,mes_mo_lb.updated_by,mes_mo_lb.updated_date,\n" +
                "bs_mo_tpwp.wp_code as mes_tr_wp_code,bs_wp.wp_name as tr_wp_name,\n" +
                "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from mes_mo_lb   \n" +
                "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n" +
                "left join bs_mo_tpwp on bs_mo_tpwp.org_code = mes_mo_lb.org_code and bs_mo_tpwp.mo_code = mes_mo_lb.mo_code \n" +
                "and bs_mo_tpwp.new_lbtype_code = mes_mo_lb.lbtype_code \n" +
                "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n" +
                "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb.org_code and bs_lbtype.lbtype_code = mes_mo_lb.lbtype_code \n" +
                "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n" +
                "where mes_mo_lb.lbtype_code <> (select init_lbtype_code  from bs_mo where org_code =:org_code and mo_code =:mo_code)  \n" +
                "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code  ");
        transitionLbModel.setTableName("mes_mo_lb");
        add(transitionLbModel);

        // 附属批
        SubDataModel auxiliaryLbModel = new SubDataModel("auxiliary_mes_mo_lb");
        // Lists auxiliary labels for the order. A null is_use or is_print is shown as 'n'. The
        // sub-type and sub-rule come from the standard accessory setting that the row points to.
        auxiliaryLbModel.setBaseSelectSql("select mes_mo_lb_acclb.org_code,mes_mo_lb_acclb.global_id,bmt.wp_code as mes_aux_wp_code,\n" +
                "bs_wp.wp_name as aux_wp_name,mes_mo_lb_acclb.acclb_code,\n" +
                "stdacc.sub_lbtype_code ,mes_mo_lb_acclb.lb_code,\n" +
                "bs_lbtype.lbtype_name sub_lbtype_name,\n" +
                "case when mes_mo_lb_acclb.is_use is null then cast('n' as varchar(256)) else \n" +
                "cast (mes_mo_lb_acclb.is_use as varchar(256)) end is_use,\n" +
                "case when mes_mo_lb_acclb.is_print is null then cast('n' as varchar(256)) else \n" +
                "cast (mes_mo_lb_acclb.is_print as varchar(256)) end is_print,\n" +
                "mes_mo_lb_acclb.print_user,mes_mo_lb_acclb.print_date,mes_mo_lb_acclb.print_times,mes_mo_lb_acclb.remark,\n" +
                "mes_mo_lb_acclb.created_by,mes_mo_lb_acclb.created_date,mes_mo_lb_acclb.updated_by,mes_mo_lb_acclb.updated_date,\n" +
                "stdacc.sub_lbrule_code ,bl.lbrule_name sub_lbrule_name\n" +
                "from mes_mo_lb_acclb \n" +
                "left join bs_mo_tpwp bmt on bmt.org_code = mes_mo_lb_acclb.org_code and bmt.mo_code = mes_mo_lb_acclb.mo_code and bmt.mo_tpwp_id = mes_mo_lb_acclb.mo_tpwp_id\n" +
                "left join bs_wp on bs_wp.org_code = mes_mo_lb_acclb.org_code and bs_wp.wp_code = bmt.wp_code \n" +
                "left join bs_mo_lb_stdacc stdacc on stdacc.org_code = mes_mo_lb_acclb.org_code and stdacc.bs_mo_lb_stdacc_id = mes_mo_lb_acclb.bs_mo_lb_stdacc_id \n" +
                "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb_acclb.org_code and bs_lbtype.lbtype_code = stdacc.sub_lbtype_code\n" +
                "left join bs_lbrule bl on bl.org_code = stdacc.org_code and bl.lbrule_code = stdacc.sub_lbrule_code \n" +
                "where mes_mo_lb_acclb.org_code = :org_code and mes_mo_lb_acclb.mo_code = :mo_code");
        auxiliaryLbModel.setTableName("mes_mo_lb_acclb");
        add(auxiliaryLbModel);
    }


    @Override
    protected void beforeImport(DataRow importParams) {

        // Stores the start time only on the real import step, not on any other step that passes
        // through this hook.
        if ("import".equals(importParams.getString("step"))) {
            // 记录导入时间

            importParams.setLong("start_date",new Date().getTime());
        }

    }

    /**
     * Runs once after all rows. It first flushes the pending unichk codes and then publishes the
     * labels collected during the row phase. It reads the import type that beforeVirtualImportRow
     * stored, so that attribute must already be set whenever successes exist.
     */
    @Override
    protected void afterImport(DataRow importParams, DataRow result) {

        // Only the three lot sub-models trigger post-processing; imports into any other model pass
        // through untouched.
        if ("import".equals(importParams.getString("step"))
                && ("initial_mes_mo_lb".equals(importParams.getString("model_code")) || "transition_mes_mo_lb".equals(importParams.getString("model_code")) || "auxiliary_mes_mo_lb".equals(importParams.getString("model_code")))
        ) {
            // temp carries only org_code, mo_code and lb_list. This row is what the phase check
            // receives.
            DataRow temp = new DataRowImpl();
            temp.addAll(importParams, "org_code", "mo_code");
            // 新增的导入批
            DataTable lbList = new DataTable();
            temp.setObject("lb_list", lbList);

            // Any row error aborts all post-processing, so nothing is published even when some
            // rows succeeded.
            if (result.getLong("total_error_count") > 0) {
                return;
            }

            // 新增生产批标签
            if (result.getLong("total_success_count") > 0) {
                // 保存导入参数
                requestHelper.setAttribute("lbs_params", importParams);
                // result_data holds every imported row. Rows that carry an _error_message_ field
                // are filtered out below.
                DataTable resultData = result.getObject("result_data", DataTable.class);
                // 取出无错误的导入行
                List<DataRowImpl> list = resultData.stream().filter(b -> b.notExistsOrIsEmpty("_error_message_")).collect(Collectors.toList());
                // The error-free rows go into lb_list on temp, which mesMoLbImpCheckPhase then
                // inspects for types 1 and 2.
                lbList.addRows(list);

                // The phase check applies to initial and transition lots only; auxiliary lots
                // (type 3) skip it.
                if (1 == (int) requestHelper.getAttribute("mes_mo_lb_import_type") || 2 == (int) requestHelper.getAttribute("mes_mo_lb_import_type")) {
                    mesMoLbService.mesMoLbImpCheckPhase(temp);
                }

                // 系统扩展导入生产批检查
                checkHelper.checkCustomInterfaceCall(
                        () -> mesServiceIntercept.mesMoLbCheckForApi(importParams)
                );

                // Initial/remaining lots publish resultData directly, after the last partial batch
                // of codes has been checked against bs_lb_unichk.
                if (1 == (int) requestHelper.getAttribute("mes_mo_lb_import_type")) {
                    // Passing null flushes the codes still collected below the 500 batch size.
                    checkUnichkLbs(null);
                    // 导入初始/剩余批 发布消息
                    mesMoLbService.disBatchLbs(resultData);
                }

                // 转部批新增
                if (2 == (int) requestHelper.getAttribute("mes_mo_lb_import_type")) {
                    // Transition lots need the same final unichk flush as initial lots.
                    checkUnichkLbs(null);
                    // 转部批初始数量为导入数，批数量为0
                    DataTable lbs = (DataTable) requestHelper.getAttribute("mes_mo_lb_import_dlbs");
                    // Publishes the transition rows recorded in mes_mo_lb_import_dlbs, where each
                    // lb_qty holds the imported count.
                    mesMoLbService.disBatchLbs(lbs);
                    // Done after publishing: each result row's imported lb_qty moves to
                    // init_lb_qty and lb_qty becomes zero. For example, an imported 120 becomes
                    // init 120 with lot quantity 0.
                    resultData.forEach(b -> {
                        b.setObject("init_lb_qty", b.getObject("lb_qty"));
                        b.setObject("lb_qty", BigDecimal.ZERO);
                    });
                }

                // 附属批新增
                if (3 == (int) requestHelper.getAttribute("mes_mo_lb_import_type")) {
                    // Auxiliary lots were gathered under mes_mo_lb_import_lbs during the row
                    // phase. This call takes no arguments.
                    mesMoLbService.disBatchAccLbs();
                }
            }
        }

    }

    /**
     * Called per imported row; dispatches on the sub-model code. The import type is set only while
     * the attribute is still empty, so the first row's sub-model fixes the type for the whole
     * import.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // Read once before the branches. A later branch in the same call therefore sees the old
        // value, not the one set just above it.
        Object obj = requestHelper.getAttribute("mes_mo_lb_import_type");

        // 导入初始/剩余批
        if ("initial_mes_mo_lb".equals(event.getModel().getModelCode())) {
            if (null == obj) {
                requestHelper.setAttribute("mes_mo_lb_import_type", ONE_DIY);
            }
            disposeImportInitMesMoLb(event);
        }

        // 新增转部批
        if ("transition_mes_mo_lb".equals(event.getModel().getModelCode())) {
            if (null == obj) {
                requestHelper.setAttribute("mes_mo_lb_import_type", TWO_DIY);
            }
            disposeImportTrMesMoLb(event);
        }

        // 新增附属批
        if ("auxiliary_mes_mo_lb".equals(event.getModel().getModelCode())) {
            if (null == obj) {
                requestHelper.setAttribute("mes_mo_lb_import_type", THREE_DIY);
            }
            disposeImportAccMesMoLb(event);
        }
        // Reached only when the chosen dispose method did not throw. After an earlier failure the
        // dispose methods return at once, so the row is still flagged applied.
        event.setApplied(true);

    }


    /**
     * 列表查询
     *
     * @param params params
     * @return DataRow
     */
    @ResponseBody
    @RequestMapping(value = "/queryDatas", method = {RequestMethod.POST})
    public DataRow queryDatas(@RequestBody final Params params) {
        // type_lb selects the operation. A missing or unknown value falls to default, which echoes
        // params back unchanged.
        int type = params.getInt("type_lb");
        switch (type) {
            case 1:
                return querysAll(params);
            case 2:
                return checkTrLbtypeNum(params);
            case 3:
                return checkAccLbtypeNum(params);
            case 4:
                return getPrintData(params);
            case 5:
                return queryTypeDatas(params);


            default:
                return params;
        }
    }

    /**
     * 设为第三方打印
     */
    @ResponseBody
    @RequestMapping(value = "/disThirdPrint", method = {RequestMethod.POST})
    public DataRow disThirdPrint(@RequestBody final Params params) {
        // Authority is checked against the request's org_code before any validation or save.
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        mesMoLbService.checkThirdPrint(params);
        mesMoLbService.saveThirdPrint(params);
        DataRow row = params.getObject("row", DataRow.class);
        // The service leaves its outcome in params.row. Counters are copied up only when
        // total_count is present, so a plain save returns params without them.
        if (row.existsAndNotEmpty("total_count")) {
            params.setString("result_message", row.getString("result_message"));
            params.setLong("total_count", row.getLong("total_count"));
            params.setLong("total_success_count", row.getLong("total_success_count"));
            params.setLong("total_error_count", row.getLong("total_error_count"));
        }
        return params;
    }

    /**
     * 生成生产批标签编码
     */
    @ResponseBody
    @RequestMapping(value = "/generateLbCode", method = {RequestMethod.POST})
    public DataRow generateLbCode(@RequestBody final Params params) {
        // This first pass may put tips_msg into params. In that case the caller gets the prompt
        // back and must call again to actually generate codes.
        mesMoLbService.generateLbCodeList(params);
        // 确认
        if (params.exists("tips_msg")) {
            return params;
        }
        // 生成
        mesMoLbService.generateLbCode(params);
        return params;
    }


    /**
     * 删除
     *
     * @param params 参数
     */
    @ResponseBody
    @RequestMapping(value = "/delMoLb", method = {RequestMethod.POST})
    public void delMoLb(@RequestBody final Params params) {
        // Validation runs first and throws on failure, so delMoLb never runs for rejected input.
        mesMoLbService.checkDelMoLb(params);
        mesMoLbService.delMoLb(params);
    }


    /**
     * 转部数量修改
     *
     * @param params 参数
     */
    @ResponseBody
    @RequestMapping(value = "/upTfQty", method = {RequestMethod.POST})
    public void upTfQty(@RequestBody final Params params) {
        // Same check-then-apply order as delMoLb.
        mesMoLbService.checkTfQty(params);
        mesMoLbService.upTfQty(params);
    }

    /**
     * 更新打印数据
     */
    @ResponseBody
    @PostMapping(value = "/updatePrintData")
    public DataRow updatePrintData(@RequestBody final Params params) {
        // The service stores its outcome under params.result, and only that row is returned.
        mesMoLbService.disCheckPrintData(params);
        mesMoLbService.disUpPrintData(params);
        return params.getObject("result", DataRow.class);
    }

    /**
     * 查询相应的数据
     *
     * @param params params
     * @return DataRow
     */
    private DataRow querysAll(DataRow params) {

        return mesMoLbService.querysAll(params);
    }


    /**
     * 获取打印数据
     *
     * @param params params
     * @return DataRow
     */
    private DataRow getPrintData(DataRow params) {
        // is_authority is set to y before the service call, and the service fills params.result.
        params.setString("is_authority", "y");
        mesMoLbService.getPrintData(params);
        // The same result row is passed to both extension hooks, so they can change what is
        // returned in place.
        DataRow result = params.getObject("result", DataRow.class);

        // 系统扩展  获取生产批标签打印数据
        checkHelper.checkCustomInterfaceCall(() ->
                mesServiceIntercept.getPrintDataOfMesMoLb(params, result)
        );

        // 扩展样式打印参数
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        // The second hook receives the request URI in params.cur_uri, which is set just before it.
        checkHelper.checkCustomInterfaceCall(
                () -> mesServiceIntercept.mesGetWebPrintDataApi(params, result)
        );

        return result;
    }

    /**
     * 判断转部批提交的转部批类型个数
     *
     * @param params params
     * @return DataRow
     */
    private DataRow checkTrLbtypeNum(DataRow params) {
        // The service fills result_num and related fields into params, and the endpoint returns
        // params itself. The import path reads result_num from the service's return value instead.
        mesMoLbService.checkTrLbtypeNum(params);
        return params;
    }


    /**
     * 判断附属批提交的附属批类型个数
     *
     * @param params params
     * @return DataRow
     */
    private DataRow checkAccLbtypeNum(DataRow params) {
        mesMoLbService.checkAccLbtypeNum(params);
        return params;
    }

    /**
     * 查询类型数据
     *
     * @param params params
     * @return DataRow
     */
    private DataRow queryTypeDatas(DataRow params) {
        mesMoLbService.queryTypeDatas(params);
        return params;
    }


    @ResponseBody
    @RequestMapping(value = "/downXlsx", method = {RequestMethod.POST})
    public void downXlsx() {
        // Returns an import template with a header row only; the workbook holds no data rows.
        downloadXlsx(requestHelper.getResponse());
    }

    private void downloadXlsx(HttpServletResponse response) {
        // try-with-resources closes the workbook even when writing the response fails.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            String fileName = messageHelper.get("mes.msg.0279") + ".xlsx";
            XSSFSheet sheet = workbook.createSheet("sheet1");
            XSSFRow row = sheet.createRow(0);
            // Headers are localized column labels in the order lb_code, lbtype_code, lb_qty,
            // lb_grp.
            row.createCell(0).setCellValue(messageHelper.getColumn("lb_code"));
            row.createCell(1).setCellValue(messageHelper.getColumn("lbtype_code"));
            row.createCell(2).setCellValue(messageHelper.getColumn("lb_qty"));
            row.createCell(3).setCellValue(messageHelper.getColumn("lb_grp"));
            BsUtils.downloadXlsx(response, workbook, fileName);
        } catch (Exception ex) {
            // Any failure, including I/O on the response, is rethrown as SystemException.
            throw new SystemException(ex.getMessage(), ex);
        }
    }


    /**
     * 导入附属批号
     *
     * @param event UpdateRowEventObject
     */
    private void disposeImportAccMesMoLb(UpdateRowEventObject event) {


        // Once any row has failed, the latch is n and every later auxiliary row is skipped without
        // checks.
        Object objMsg = requestHelper.getAttribute("mes_mo_lb_pre_ci_is_msg");

        if (null != objMsg && "n".equals(objMsg)) {
            return;
        }


        try {
            DataRow parentRow = event.getParentRow();
            DataRow currentRow = event.getCurrentRow();
            // Auxiliary rows inherit org_code and mo_code from the parent work-order row.
            currentRow.addAll(parentRow, "org_code", "mo_code");
            // diy_option part and diy_type 3 steer the shared checks into the auxiliary,
            // one-label-at-a-time branches.
            int diyType = THREE_DIY;
            currentRow.setObject("diy_option", "part");
            currentRow.setInt("diy_type", diyType);
            List<String> list = new ArrayList<>();
            // Loads the work order once and reuses it for the whole import.
            DataRow mo = getMo(currentRow);

            // Requires acclb_code, copies it into lb_code and adds it to list, whose first element
            // becomes the new label code.
            checkImportAddData(currentRow, diyType, list);

            // 验证附属批号是否被使用
            checkImportUnLbCode(currentRow);

            // The standard accessory settings are read once per import and cached.
            DataTable rowBsMoLbStdaccs = getBsMoLbStdacc(currentRow);
            // Validates sub_lbtype_code against those settings, and rejects the row when the first
            // setting has an outer label rule.
            checkImportOlbRuleCode(rowBsMoLbStdaccs, list, currentRow);

            // Resolves the sub-type and setting id for the row, then checks the per-order label
            // budget.
            checkImportGenAccLbType(event, currentRow, mo, rowBsMoLbStdaccs);
            // Only appends to the pending list; nothing is written here. afterImport publishes the
            // pending labels.
            addMesMoLbAcclbs(mo, list, currentRow);

        } catch (Exception e) {
            // Sets the latch and keeps the message, then rethrows so this row is marked failed.
            requestHelper.setAttribute("mes_mo_lb_pre_ci_is_msg", "n");
            requestHelper.setAttribute("mes_mo_lb_pre_ci_msg", e.getMessage());
            throw new BusinessException(e.getMessage(), e);
        }
    }

    /**
     * 检查标签规则类型
     *
     * @param rowBsMoLbStdaccs rowBsMoLbStdaccs
     * @param list             list
     * @param params           params
     */
    private void checkImportOlbRuleCode(DataTable rowBsMoLbStdaccs, List<String> list, DataRow params) {

        // result_num y means the order has more than one auxiliary type, so the row must name one.
        DataRow tempData = mesMoLbService.checkAccLbtypeNum(params);

        // Without a sub_lbtype_code the row is ambiguous when result_num is y, so it is rejected.
        if ("y".equals(tempData.getString("result_num")) && params.notExistsOrIsEmpty("sub_lbtype_code")) {
            String errorMessage = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.get("column.sub_lbtype_code")});
            throw new BusinessException(errorMessage);
        }

        // A named sub-type must exist in the order's settings and be unique there.
        if (params.existsAndNotEmpty("sub_lbtype_code")) {
            String acclbtypeCode = params.getString("sub_lbtype_code");
            if (rowBsMoLbStdaccs.isEmpty()) {
                String msg = messageHelper.getAsFormat("bs.msg.2551", new Object[]{messageHelper.getColumn("sub_lbtype_code"), acclbtypeCode, params.getString("mo_code")});
                throw new BusinessException(msg);
            }
            // The per-code key means the bs_lbtype existence check runs once for each distinct
            // sub-type in an import.
            Object tempAccType = requestHelper.getAttribute("mes_mo_lb_import_lbtype_" + params.getString("sub_lbtype_code"));

            if (null == tempAccType) {
                DataRow in = new DataRowImpl();
                in.setString("model_code", "bs_lbtype");
                in.setString("org_code", params.getString("org_code"));
                in.setString("lbtype_code", params.getString("sub_lbtype_code"));
                in.setLong("check_type", 1L);
                // checkData is expected to throw when the code is not valid; the key is only set
                // after it returns.
                checkHelper.checkData(in);
                requestHelper.setAttribute("mes_mo_lb_import_lbtype_" + params.getString("sub_lbtype_code"), "y");
            }

            // Matches on lbtype_code, the bs_lbtype column joined on sub_lbtype_code, so a
            // sub-type with no bs_lbtype row cannot match here.
            List<DataRowImpl> accs = rowBsMoLbStdaccs.stream().
                    filter(b -> acclbtypeCode.equals(b.getString("lbtype_code"))).
                    collect(Collectors.toList());
            if (accs.isEmpty()) {
                String msg = messageHelper.getAsFormat("bs.msg.2551", new Object[]{messageHelper.getColumn("sub_lbtype_code"), acclbtypeCode, params.getString("mo_code")});
                throw new BusinessException(msg);
            }
            // Two settings with the same sub-type leave the choice undefined, so the row is
            // rejected.
            if (accs.size() > 1) {
                String msg = messageHelper.get("mes.msg.1776");
                throw new BusinessException(msg);
            }
        }

        // 查询出数据
        if (rowBsMoLbStdaccs.isEmpty()) {
            // No settings means no outer rule to check. checkImportGenAccLbType reports the
            // missing settings afterwards.
            return;
        }
        // 取第一行
        DataRow dataRow = rowBsMoLbStdaccs.get(0);

        // Only the first setting row is checked for an outer label rule.
        if (dataRow.notExistsOrIsEmpty("olbrule_code")) {
            return;
        }

        // When an outer rule is set, the row is always rejected. The message names sub_lbrule_code
        // when that is filled and olbrule_code otherwise.
        if (dataRow.existsAndNotEmpty("sub_lbrule_code")) {
            String msg = messageHelper.getAsFormat("mes.msg.1723", new Object[]{
                    messageHelper.getColumn("sub_lbrule_code"), dataRow.getString("sub_lbrule_code")
            });
            throw new BusinessException(msg);

        }

        // Reached only when olbrule_code is set and sub_lbrule_code is empty.
        String msg = messageHelper.getAsFormat("mes.msg.1723", new Object[]{
                messageHelper.getColumn("olbrule_code"), dataRow.getString("olbrule_code")
        });
        throw new BusinessException(msg);

    }


    /**
     * 检查附属最多附属批数量
     *
     * @param event            event
     * @param params           params
     * @param mo               mo
     * @param rowBsMoLbStdaccs rowBsMoLbStdaccs
     */
    private void checkImportGenAccLbType(UpdateRowEventObject event, DataRow params, DataRow mo, DataTable rowBsMoLbStdaccs) {


        // currentRow and params are the same row here: the caller passes event.getCurrentRow() as
        // params.
        DataRow currentRow = event.getCurrentRow();

        // Counts labels already on the order plus those pending in this import.
        long useQty = getImportAccLbQty(mo);


        BigDecimal lbStdqty = mo.getNumeric("lb_stdqty");
        BigDecimal lbCnt = null;

        // With no settings the row fails either way. The message depends on whether a sub-type was
        // given.
        if (rowBsMoLbStdaccs.isEmpty()) {

            if (currentRow.notExistsOrIsEmpty("sub_lbtype_code")) {
                String errorMessage = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.get("column.sub_lbtype_code")});
                throw new BusinessException(errorMessage);
            }

            String acclbtypeCode = params.getString("sub_lbtype_code");
            String msg = messageHelper.getAsFormat("bs.msg.2551", new Object[]{messageHelper.getColumn("sub_lbtype_code"), acclbtypeCode, params.getString("mo_code")});
            throw new BusinessException(msg);
        }

        if (rowBsMoLbStdaccs.isNotEmpty()) {

            // Several settings require the row to name its sub-type.
            if (rowBsMoLbStdaccs.size() > 1 && currentRow.notExistsOrIsEmpty("sub_lbtype_code")) {
                String errorMessage = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.get("column.sub_lbtype_code")});
                throw new BusinessException(errorMessage);
            }

            // A single setting fills the sub-type in for the row. Otherwise the row's own
            // sub_lbtype_code is copied to lbtype_code.
            if (rowBsMoLbStdaccs.size() == 1) {
                // 取第一行
                DataRow dataRow = rowBsMoLbStdaccs.get(0);
                params.setObject("sub_lbtype_code", dataRow.getObject("lbtype_code"));
                currentRow.setObject("lbtype_code", dataRow.getObject("lbtype_code"));
            } else {
                currentRow.setObject("lbtype_code", params.getObject("sub_lbtype_code"));

            }

            // Selects the setting for the chosen sub-type. An empty match is reported as a missing
            // sub-type.
            List<DataRowImpl> list = rowBsMoLbStdaccs.stream().filter(b -> params.getString("sub_lbtype_code").equals(b.getString("sub_lbtype_code"))).collect(Collectors.toList());
            if (list.isEmpty()) {
                String errorMessage = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.get("column.sub_lbtype_code")});
                throw new BusinessException(errorMessage);
            }

            DataRowImpl dataRow = list.get(0);
            // A setting without a sub label rule cannot produce labels, so the row is rejected.
            if (dataRow.notExistsOrIsEmpty("sub_lbrule_code")) {
                String msg = messageHelper.getAsFormat("mes.msg.1769", new Object[]{
                        dataRow.getString("sub_lbtype_code")
                });
                throw new BusinessException(msg);
            }

            // lb_cnt is the number of auxiliary labels allowed per standard lot. It is used in the
            // budget below.
            lbCnt = dataRow.getNumeric("lb_cnt");

            // The setting id is carried into the pending row by addMesMoLbAcclbs.
            params.setObject("bs_mo_lb_stdacc_id", dataRow.getObject("bs_mo_lb_stdacc_id"));


        }


        // Auxiliary imports always set part, so this budget check always runs on that path.
        if ("part".equals(params.getString("diy_option"))) {

            BigDecimal diyQty = BigDecimal.ONE;

            // The order's quantity ceiling is computed once per import and cached.
            Object tempLbMax = requestHelper.getAttribute("mes_mo_lb_import_lb_max");
            BigDecimal maxLbStdqty = null;
            if (null == tempLbMax) {
                maxLbStdqty = getMaxLbStdqty(mo);
                requestHelper.setAttribute("mes_mo_lb_import_lb_max", maxLbStdqty);
            } else {
                maxLbStdqty = (BigDecimal) tempLbMax;
            }

            // 计算最多可生成的附属批数量并减去已经存在的数量
            BigDecimal maxNum = NumberUtils.multiply(NumberUtils.divide(maxLbStdqty, lbStdqty), lbCnt);
            // Example with exact division: ceiling 1000, lot standard 100 and lb_cnt 2 allow 20
            // labels. With 19 already used, 1 remains and the row passes; with 20 used, 0 remains
            // and the row fails below.
            maxNum = NumberUtils.subtract(maxNum, useQty);

            // Each row adds exactly one label, so the import fails when fewer than one slot is
            // left.
            if (NumberUtils.greater(diyQty, maxNum)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", new Object[]{
                        maxLbStdqty
                }));

            }
        }

    }

    /**
     * The first call counts the labels in mes_mo_lb_acclb, caches the count and returns it. Later
     * calls add the size of the pending list: for example, 5 stored and 3 pending give 8.
     */
    private long getImportAccLbQty(DataRow mo) {
        Object tempQty = requestHelper.getAttribute("mes_mo_lb_import_qty");
        if (null == tempQty) {
            String sql = "select count(1) as qty from mes_mo_lb_acclb where org_code =:org_code and mo_code =:mo_code ";
            long qty = masterDaoHelper.selectOne(sql, mo).getLong("qty");
            requestHelper.setAttribute("mes_mo_lb_import_qty", qty);
            return qty;
        }
        // The cached count stays fixed; growth during the import comes only from the pending list.
        long qty = (long) tempQty;
        Object lbs = requestHelper.getAttribute("mes_mo_lb_import_lbs");
        if (null == lbs) {
            return qty;
        }
        DataTable accLbs = (DataTable) lbs;
        return qty + accLbs.size();
    }


    /**
     * 导入转部批号
     *
     * @param event UpdateRowEventObject
     */
    private void disposeImportTrMesMoLb(UpdateRowEventObject event) {

        // Same failure latch as the auxiliary path: after one failed row, all later transition
        // rows are skipped.
        Object objMsg = requestHelper.getAttribute("mes_mo_lb_pre_ci_is_msg");

        if (null != objMsg && "n".equals(objMsg)) {
            return;
        }


        try {

            // Set by addMesMoLbs after the first accepted row. Null therefore means this is the
            // first row.
            Object obj = requestHelper.getAttribute("mes_mo_lb_add_data");

            DataRow currentRow = event.getCurrentRow();

            // Adds the row's lb_code to the batch checked against bs_lb_unichk.
            checkUnichkLbs(currentRow);


            int diyType = TWO_DIY;
            DataTable dlbs = null;

            List<String> lbtypeTf = null;

            // 验证转部批次数量
            boolean flag = true;

            // 判断转出标签类型是否都为同一个
            List<String> flagTfLbtypeCodeY = null;

            // Records for each row whether it named a lbtype_code (y) or not (n). The list lives
            // for the whole import.
            Object mesMoLbTfLbtypeCodeY = requestHelper.getAttribute("mes_mo_lb_tf_lbtype_code_y");
            if (null == mesMoLbTfLbtypeCodeY) {
                flagTfLbtypeCodeY = new ArrayList<>();
                requestHelper.setAttribute("mes_mo_lb_tf_lbtype_code_y", flagTfLbtypeCodeY);
            } else {
                flagTfLbtypeCodeY = (List<String>) mesMoLbTfLbtypeCodeY;
            }

            // A row that repeats an already registered type clears flag, so the full checks below
            // are skipped for it.
            if (currentRow.existsAndNotEmpty("lbtype_code")) {

                String lbtypeCode = currentRow.getString("lbtype_code");

                Object mesMoLbTfLbtype = requestHelper.getAttribute("mes_mo_lb_tf_lbtype");
                if (null == mesMoLbTfLbtype) {
                    lbtypeTf = new ArrayList<>();
                } else {
                    lbtypeTf = (List<String>) mesMoLbTfLbtype;
                }

                // lbtypeTf holds the types added so far, seeded by addMesMoLbs from the first row.
                if (lbtypeTf.contains(lbtypeCode)) {
                    flag = false;
                } else {
                    lbtypeTf.add(lbtypeCode);
                }
                flagTfLbtypeCodeY.add("y");

            } else {
                flagTfLbtypeCodeY.add("n");
            }

            // Judged only once two rows exist. Mixing rows with and without a type is rejected;
            // for example y,n fails while y,y passes.
            if (flagTfLbtypeCodeY.size() >= 2) {
                List<String> list1 = flagTfLbtypeCodeY.stream().filter(b -> "y".equals(b)).collect(Collectors.toList());
                List<String> list2 = flagTfLbtypeCodeY.stream().filter(b -> "n".equals(b)).collect(Collectors.toList());

                // The list is mixed when it is neither all y nor all n.
                if (list1.size() != flagTfLbtypeCodeY.size() && list2.size() != flagTfLbtypeCodeY.size()) {
                    String errorMessage = messageHelper.get("mes.msg.1751");
                    throw new BusinessException(errorMessage);
                }

                // When no row names a type, rows after the first skip the full checks.
                if (list2.size() == flagTfLbtypeCodeY.size()) {
                    flag = false;
                }
            }


            // Full checks run for the first row, or for any later row whose type has not been seen
            // yet.
            if (null == obj || flag) {
                // 标识为部分转部
                currentRow.setObject("diy_option", "part");
                currentRow.setInt("diy_type", diyType);

                // Validates init_lb_qty as a number; the flag value is handed to checkHelper
                // unchanged.
                checkHelper.checkNumberDataRow(currentRow, "init_lb_qty", 512);
                List<String> list = new ArrayList<>();
                DataRow mo = getMo(currentRow);
                checkImportAddData(currentRow, diyType, list);

                // 是否存在批号
                disposeImportMesMoLbUnLb(currentRow);

                // Throws when the order has no transition settings, so the checks below always
                // receive a non-empty table.
                DataTable changeLbDatas = getChangeLbData(currentRow);

                // Resolves new_lbtype_code and lb_stdqty on the row and seeds the per-type
                // quantity budget.
                checkImportGenLbType(event, mo, changeLbDatas);

                // Uses the lb_stdqty just copied onto the row by checkImportGenLbType.
                checkImportLbNumber(currentRow, diyType, mo);

                // Has an effect only the first time per source table; later calls find
                // mes_mo_lb_add_data already set.
                addMesMoLbs(event, diyType, mo, list, currentRow);


            }

            // Always true on this path, so every transition row, including ones that skip the full
            // checks, is recorded and charged against its type's budget.
            if (TWO_DIY == diyType) {
                // 记录转部批，初始数量为导入数
                Object mesMoLbImportLbs = requestHelper.getAttribute("mes_mo_lb_import_dlbs");
                // Collects the row in the transition list that afterImport publishes.
                dlbs = null == mesMoLbImportLbs ? new DataTable() : (DataTable) mesMoLbImportLbs;
                DataRowImpl temp = new DataRowImpl();
                dlbs.add(temp);
                temp.setObject("lb_code", currentRow.getObject("lb_code"));
                temp.setObject("lb_qty", currentRow.getObject("init_lb_qty"));

                if (currentRow.existsAndNotEmpty("prod_lotno")) {
                    temp.setObject("prod_lotno", currentRow.getObject("prod_lotno"));
                }

                // 这里如果存在转换类型则取转换类型
                if (currentRow.notExistsOrIsEmpty("new_lbtype_code")) {
                    // 用户没有填写标签类型则取第一行的标签类型
                    if (currentRow.notExistsOrIsEmpty("lbtype_code")) {
                        // With no type on the row, it takes the type of the first recorded
                        // transition row.
                        temp.setString("lbtype_code", dlbs.get(0).getString("lbtype_code"));
                    } else {
                        temp.setString("lbtype_code", currentRow.getString("lbtype_code"));
                    }
                } else {
                    // A resolved new_lbtype_code takes precedence over the type the row gave.
                    temp.setString("lbtype_code", currentRow.getString("new_lbtype_code"));
                }

                requestHelper.setAttribute("mes_mo_lb_import_dlbs", dlbs);

                String lbtypeCode = null;
                // The budget key uses the row's own type, or the first recorded row's type when
                // the row gave none.
                if (currentRow.existsAndNotEmpty("lbtype_code")) {
                    lbtypeCode = currentRow.getString("lbtype_code");
                } else {
                    mesMoLbImportLbs = requestHelper.getAttribute("mes_mo_lb_import_dlbs");
                    dlbs = null == mesMoLbImportLbs ? new DataTable() : (DataTable) mesMoLbImportLbs;
                    lbtypeCode = dlbs.get(0).getString("lbtype_code");
                }


                checkHelper.checkNumberDataRow(currentRow, "init_lb_qty", 512);
                BigDecimal lbQty = currentRow.getNumeric("init_lb_qty");
                // Two per-type attributes exist: max_qty is the remaining budget and max_qty_1 is
                // the ceiling shown in the message. checkImportGenLbType sets both.
                BigDecimal maxQty = (BigDecimal) requestHelper.getAttribute("mes_mo_lb_max_qty" + lbtypeCode);
                BigDecimal maxLbtypeQty = (BigDecimal) requestHelper.getAttribute("mes_mo_lb_max_qty_1" + lbtypeCode);


                // Checks the remainder left by earlier rows, before this row's quantity is taken
                // off.
                if (NumberUtils.less(maxQty, BigDecimal.ZERO)) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", new Object[]{
                            maxLbtypeQty
                    }));
                }

                // Takes this row's quantity off the stored remainder for its type.
                BigDecimal subtract = NumberUtils.subtract(maxQty, lbQty);
                requestHelper.setAttribute("mes_mo_lb_max_qty" + lbtypeCode, subtract);

                // The standard lot size stored by checkImportLbNumber. Larger quantities get a
                // bounded range check.
                BigDecimal lbStdqty = (BigDecimal) requestHelper.getAttribute("mes_mo_lb_max_lb_stdqty");
                if (NumberUtils.greater(lbQty, lbStdqty)) {
                    checkHelper.checkNumberDataRow(currentRow, "init_lb_qty", 65536, BigDecimal.ZERO, lbStdqty);
                }
            }
        } catch (Exception e) {
            // Latches the failure and rethrows with the original message.
            requestHelper.setAttribute("mes_mo_lb_pre_ci_is_msg", "n");
            requestHelper.setAttribute("mes_mo_lb_pre_ci_msg", e.getMessage());
            throw new BusinessException(e.getMessage(), e);

        }

    }

    private void checkImportLbtypeIsNotNull() {
    }

    /**
     * Rejects a label code that already exists on the same work order.
     */
    private void disposeImportMesMoLbUnLb(DataRow params) {
        String sql = "select global_id,mo_code from mes_mo_lb where org_code =:org_code and mo_code=:mo_code  and lb_code =:lb_code ";

        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("lb_code", params.getObject("lb_code"));
        in.setObject("mo_code", params.getObject("mo_code"));

        DataTable lbs = masterDaoHelper.select(sql, in);

        // Any existing row, whatever its state, blocks the import.
        if (lbs.isNotEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.1701", new Object[]{
                    messageHelper.getColumn("lb_code"), params.getString("lb_code"),
                    messageHelper.getColumn("mo_code"), params.getString("mo_code")
            });
            throw new BusinessException(msg);
        }
    }


    /**
     * 转部批----转部批导入数获取标签类型
     *
     * @param event
     * @param mo
     * @param changeLbDatas
     */
    private void checkImportGenLbType(UpdateRowEventObject event, DataRow mo, DataTable changeLbDatas) {

        // currentRow carries diy_option, init_lb_qty and org/mo keys set by the caller.
        DataRow currentRow = event.getCurrentRow();

        // result_num y means the order has several transition types, so the row must name one.
        DataRow tempData = mesMoLbService.checkTrLbtypeNum(currentRow);

        // A multi-type order with no lbtype_code on the row is rejected.
        if ("y".equals(tempData.getString("result_num")) && currentRow.notExistsOrIsEmpty("lbtype_code")) {
            String errorMessage = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.get("column.lbtype_code")});
            throw new BusinessException(errorMessage);
        }

        if (currentRow.existsAndNotEmpty("lbtype_code")) {
            String acclbtypeCode = currentRow.getString("lbtype_code");
            if (changeLbDatas.isEmpty()) {
                String msg = messageHelper.getAsFormat("bs.msg.2551", new Object[]{messageHelper.getColumn("lbtype_code"), acclbtypeCode, currentRow.getString("mo_code")});
                throw new BusinessException(msg);
            }

            // A named type must match a new_lbtype_code in the order's transition settings.
            List<DataRowImpl> accs = changeLbDatas.stream().filter(b -> acclbtypeCode.equals(b.getString("new_lbtype_code"))).collect(Collectors.toList());
            if (accs.isEmpty()) {
                String msg = messageHelper.getAsFormat("bs.msg.2551", new Object[]{messageHelper.getColumn("lbtype_code"), acclbtypeCode, currentRow.getString("mo_code")});
                throw new BusinessException(msg);
            }
        }

        // The row's type, or else the first setting's, becomes new_lbtype_code. checkBsLbType then
        // also copies that type's lb_stdqty onto the row.
        if (changeLbDatas.isNotEmpty()) {
            if (currentRow.existsAndNotEmpty("lbtype_code")) {
                currentRow.setObject("new_lbtype_code", currentRow.getObject("lbtype_code"));
                checkBsLbType(currentRow, currentRow);
            } else {
                // No type given: the first transition setting decides.
                currentRow.setObject("new_lbtype_code", changeLbDatas.get(0).getObject("new_lbtype_code"));
            }
        }

        DataTable lbTypes = new DataTable();

        // One setting is taken as is. With several, only settings matching the row's lbtype_code
        // remain, so a row with no type matches none.
        if (changeLbDatas.isNotEmpty()) {
            if (changeLbDatas.size() == 1) {
                lbTypes.addRows(changeLbDatas.getRows());
            } else {
                // Compares with currentRow.lbtype_code, not new_lbtype_code.
                List<DataRowImpl> list = changeLbDatas.stream().filter(b ->
                        b.existsAndNotEmpty("new_lbtype_code") && b.getString("new_lbtype_code").equals(currentRow.getString("lbtype_code"))
                ).collect(Collectors.toList());
                lbTypes.addRows(list);
            }
        }

        if (lbTypes.isEmpty()) {
            return;
        }

        // Only the first matching setting is checked for an outer label rule.
        checkTfLbCrtType(lbTypes.get(0));

        // For each matching setting, the range of lb_stdqty is checked, the setting's values are
        // copied onto the row, and in part mode the type's budget is reset.
        for (int i = 0; i < lbTypes.size(); i++) {
            DataRow dataRow = lbTypes.get(i);

            BigDecimal lbStdqty = dataRow.getNumeric("lb_stdqty");
            // 检验转部标签数量
            checkMoLbStdqty(currentRow, dataRow, mo);
            currentRow.setObject("lb_stdqty", lbStdqty);
            currentRow.setObject("new_lbtype_code", dataRow.getObject("new_lbtype_code"));
            // 获取当前新标签类型数量，导入用到
            BigDecimal mesMoLbQty = getInitMmlBsMoTpwpQty(mo, dataRow.getString("new_lbtype_code"));

            // 记录当前可新增标签数
            if ("part".equals(currentRow.getString("diy_option"))) {
                // The budget is keyed by the row's lbtype_code, or by new_lbtype_code when the row
                // gave none.
                BigDecimal lbQty = currentRow.getNumeric("init_lb_qty");

                String lbtypeCode = null;
                if (currentRow.notExistsOrIsEmpty("lbtype_code")) {
                    lbtypeCode = currentRow.getString("new_lbtype_code");
                } else {
                    lbtypeCode = currentRow.getString("lbtype_code");
                }

                // Recomputed here for each matching setting rather than read from the import
                // cache.
                BigDecimal maxLbStdqty = getMaxLbStdqty(mo);

                requestHelper.setAttribute("mes_mo_lb_max_qty_1" + lbtypeCode, maxLbStdqty);

                // Example: ceiling 1050, this row 200 and existing 800 leave 50 and pass; existing
                // 900 leaves -50 and fails below.
                BigDecimal maxNum = NumberUtils.subtract(maxLbStdqty, NumberUtils.add(lbQty, mesMoLbQty));

                // Seeds the remainder that disposeImportTrMesMoLb later reduces row by row.
                requestHelper.setAttribute("mes_mo_lb_max_qty" + lbtypeCode, maxNum);

                if (NumberUtils.less(maxNum, BigDecimal.ZERO)) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", new Object[]{
                            maxLbStdqty
                    }));
                }
            }
        }
    }

    /**
     * 上级标签类型标签规则是否为空
     *
     * @param dataRow
     */
    private void checkTfLbCrtType(DataRow dataRow) {
        // A transition setting that has an outer label rule cannot be imported. An empty rule
        // passes silently.
        if (dataRow.notExistsOrIsEmpty("olbrule_code")) {
            return;
        }

        String msg = messageHelper.getAsFormat("mes.msg.1723", new Object[]{
                messageHelper.getColumn("new_lbtype_code"), dataRow.getString("new_lbtype_code")
        });
        throw new BusinessException(msg);
    }

    /**
     * 验证标签类型在工单转部设置中存在且标准数量大于0
     *
     * @param currentRow
     * @param params
     */
    private void checkBsLbType(DataRow currentRow, DataRow params) {

        // Runs only when the row names a type; the caller calls it only in that case.
        if (currentRow.notExistsOrIsEmpty("lbtype_code")) {
            return;
        }

        // The first lookup's rows are stored under a single key and reused by every later call in
        // the import.
        Object tempNewLbtype = requestHelper.getAttribute("mes_mo_lb_import_new_lbtype");
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", currentRow.getObject("org_code"));
        temp.setObject("mo_code", currentRow.getObject("mo_code"));
        temp.setObject("new_lbtype_code", currentRow.getObject("lbtype_code"));

        DataTable dts = null;
        // Selects lb_stdqty for the route steps whose new_lbtype_code equals the row's type.
        if (null == tempNewLbtype) {
            String sql = "select lb_stdqty from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and new_lbtype_code=:new_lbtype_code";
            dts = masterDaoHelper.select(sql, temp);
            requestHelper.setAttribute("mes_mo_lb_import_new_lbtype", dts);
        } else {
            dts = (DataTable) tempNewLbtype;
        }

        // No matching step means the type is not defined for this order.
        if (dts.isEmpty()) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(temp,
                    new String[]{"org_code", "mo_code", "new_lbtype_code"}));
        }

        // A standard quantity of zero or less is rejected, because lot sizes are measured against
        // it.
        if (NumberUtils.lessEqual(dts.get(0).getNumeric("lb_stdqty"), BigDecimal.ZERO)) {

            String paramLbType = messageHelper.get("column.lbtype_code");
            String dataLbStdqty = messageHelper.get("column.lb_stdqty");
            String message = messageHelper.getAsFormat("common.column.stat.not.opt",
                    new Object[]{paramLbType, currentRow.getObject("lbtype_code"), dataLbStdqty, dts.get(0).getObject("lb_stdqty")});
            throw new BusinessException(message);
        }

        // Copies the standard quantity and type onto params; the import passes the row itself as
        // params.
        params.setObject("lb_stdqty", dts.get(0).getObject("lb_stdqty"));
        params.setObject("lbtype_code", currentRow.getObject("lbtype_code"));


    }

    /**
     * 导入初始/剩余批
     */
    private void disposeImportInitMesMoLb(UpdateRowEventObject event) {

        // Same failure latch as the other dispose methods.
        Object objMsg = requestHelper.getAttribute("mes_mo_lb_pre_ci_is_msg");

        if (null != objMsg && "n".equals(objMsg)) {
            return;
        }
        try {

            // Null only before the first accepted row, so the full checks below run once per
            // import.
            Object obj = requestHelper.getAttribute("mes_mo_lb_add_data");

            DataRow currentRow = event.getCurrentRow();

            // Queues lb_code for the batched bs_lb_unichk lookup.
            checkUnichkLbs(currentRow);
            // Validates lb_qty as a number; the flag value is handed to checkHelper unchanged.
            checkHelper.checkNumberDataRow(currentRow, "lb_qty", 512);
            int diyType = ONE_DIY;

            // Later rows skip straight to the budget check below.
            if (null == obj) {
                currentRow.setObject("diy_option", "part");
                currentRow.setInt("diy_type", diyType);
                List<String> list = new ArrayList<>();
                DataRow mo = getMo(currentRow);

                // rowData.mo_hd exposes the work order to preCheckInitCommonLbCre and
                // importCreLbsUpMesMoLb, which read it from row.
                DataRow rowData = new DataRowImpl();
                currentRow.setObject("row", rowData);
                rowData.setObject("mo_hd", mo);
                mesMoLbService.preCheckInitCommonLbCre(currentRow);

                // Rejects the import when the order's initial label type has an outer label rule.
                checkInitLbCrtType(mo);

                checkImportAddData(currentRow, diyType, list);

                // 是否存在批号
                disposeImportMesMoLbUnLb(currentRow);

                // 检查批号是否已被其他未完工的生产批使用
                importCreLbsUpMesMoLb(currentRow);

                // Sets mes_mo_lb_max_qty and mes_mo_lb_max_lb_stdqty, which every later row reads.
                checkImportLbNumber(currentRow, diyType, mo);

                checkImportLbProdLotno(currentRow);

                // mo is the cached work order, so the imported quantity also stays on it for later
                // getMo callers. addMesMoLbs uses it as both lb_qty and init_lb_qty.
                mo.setObject("lb_stdqty", currentRow.getObject("lb_qty"));

                addMesMoLbs(event, diyType, mo, list, currentRow);
            }

            // From here every row, first or later, is charged against the shared budget.
            BigDecimal lbQty = currentRow.getNumeric("lb_qty");
            BigDecimal maxQty = (BigDecimal) requestHelper.getAttribute("mes_mo_lb_max_qty");

            // Example: 150 remaining, then rows of 100 and 60. The first leaves 50, and the second
            // fails because 60 is greater than 50.
            if (NumberUtils.greater(lbQty, maxQty)) {

                BigDecimal pqty = (BigDecimal) requestHelper.getAttribute("mes_mo_lb_pqty");
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", new Object[]{
                        NumberUtils.toStr(pqty)
                }));
            }

            // Stores the reduced remainder for the next row.
            BigDecimal subtract = NumberUtils.subtract(maxQty, lbQty);
            requestHelper.setAttribute("mes_mo_lb_max_qty", subtract);

            // Quantities above the standard lot size get a bounded range check of 0 to lb_stdqty.
            BigDecimal lbStdqty = (BigDecimal) requestHelper.getAttribute("mes_mo_lb_max_lb_stdqty");
            if (NumberUtils.greater(lbQty, lbStdqty)) {
                checkHelper.checkNumberDataRow(currentRow, "lb_qty", 65536, BigDecimal.ZERO, lbStdqty);
            }
        } catch (Exception e) {
            requestHelper.setAttribute("mes_mo_lb_pre_ci_is_msg", "n");
            requestHelper.setAttribute("mes_mo_lb_pre_ci_msg", e.getMessage());
            throw new BusinessException(e.getMessage(), e);

        }

    }

    private void checkImportLbProdLotno(DataRow currentRow) {
    }

    /**
     * 初始/剩余批生产批检查
     */
    private void checkInitLbCrtType(DataRow mo) {
        // An order whose initial label type has an outer label rule cannot take imported initial
        // lots.
        if (mo.notExistsOrIsEmpty("olbrule_code")) {
            return;
        }

        String msg = messageHelper.getAsFormat("mes.msg.1723", new Object[]{
                messageHelper.getColumn("init_lbtype_code"), mo.getString("init_lbtype_code")
        });
        throw new BusinessException(msg);

    }

    /**
     * 收集导入批号，按批检查是否存在于 bs_lb_unichk
     *
     * @param params 导入行数据，为空时处理剩余已收集的批号
     */
    private void checkUnichkLbs(DataRow params) {
        // Codes are gathered across rows and checked in batches of up to 500 per IN query. Any
        // code found in bs_lb_unichk is appended to skip_lb_unichks.
        int count = 500;
        List<String> lbs = new ArrayList<>();
        // A null row means end of import: whatever is left in the batch gets checked.
        if (null == params) {
            // 导入结束时处理剩余已收集的批号
            Object lbUnichks = requestHelper.getAttribute("lb_unichks");
            // When no row ever queued a code, an empty list is stored and no query runs.
            if (null == lbUnichks) {
                requestHelper.setAttribute("lb_unichks", lbs);
                return;
            }

            lbs = (List<String>) lbUnichks;
            // An empty leftover batch needs no query.
            if (lbs.size() > 0) {
                String sql = "select lb_code from bs_lb_unichk where lb_code in(:lbs) ";
                DataRow temp = new DataRowImpl();
                temp.setObject("lbs", lbs);
                DataTable temps = masterDaoHelper.select(sql, temp);

                // The batch is cleared before the results are looked at, so the same codes are
                // never queried twice.
                requestHelper.setAttribute("lb_unichks", null);
                if (temps.isEmpty()) {
                    return;
                }

                List<String> skipLbs = new ArrayList<>();

                // The first hits create skip_lb_unichks; later hits are appended to the same list.
                Object skipLbUnichks = requestHelper.getAttribute("skip_lb_unichks");
                if (null == skipLbUnichks) {
                    for (DataRowImpl b : temps.getRows()) {
                        skipLbs.add(b.getString("lb_code"));
                    }
                    requestHelper.setAttribute("skip_lb_unichks", skipLbs);
                    return;
                }

                skipLbs = (List<String>) skipLbUnichks;

                for (DataRowImpl b : temps.getRows()) {
                    skipLbs.add(b.getString("lb_code"));
                }

                requestHelper.setAttribute("skip_lb_unichks", skipLbs);


            }
            return;
        }

        // Rows without lb_code are not queued.
        if (params.existsAndNotEmpty("lb_code")) {
            Object lbUnichks = requestHelper.getAttribute("lb_unichks");
            // The first code starts a new batch list.
            if (null == lbUnichks) {
                lbs.add(params.getString("lb_code"));
                requestHelper.setAttribute("lb_unichks", lbs);
                return;
            }

            lbs = (List<String>) lbUnichks;
            lbs.add(params.getString("lb_code"));

            // At 500 codes the batch is queried and cleared. Below that, the list is stored back
            // and grows with the next row.
            if (lbs.size() >= count) {
                String sql = "select lb_code from bs_lb_unichk where lb_code in(:lbs) ";
                DataRow temp = new DataRowImpl();
                temp.setObject("lbs", lbs);
                DataTable temps = masterDaoHelper.select(sql, temp);
                requestHelper.setAttribute("lb_unichks", null);
                if (temps.isEmpty()) {
                    return;
                }
                List<String> skipLbs = new ArrayList<>();

                Object skipLbUnichks = requestHelper.getAttribute("skip_lb_unichks");
                if (null == skipLbUnichks) {
                    for (DataRowImpl b : temps.getRows()) {
                        skipLbs.add(b.getString("lb_code"));
                    }
                    requestHelper.setAttribute("skip_lb_unichks", skipLbs);
                    return;
                }

                skipLbs = (List<String>) skipLbUnichks;

                for (DataRowImpl b : temps.getRows()) {
                    skipLbs.add(b.getString("lb_code"));
                }

                requestHelper.setAttribute("skip_lb_unichks", skipLbs);
                return;


            }
            // Reached only below the batch size.
            requestHelper.setAttribute("lb_unichks", lbs);
        }
    }

    /**
     * 查询生产批号中是否存在批号
     *
     * @param par 参数
     */
    private void importCreLbsUpMesMoLb(DataRow par) {

        // Looks for the newest unfinished lot in the same org using this code, on any work order.
        String sql = " select mo_code,ng_judge_type,wp_rs from mes_mo_lb where org_code =:org_code and lb_code =:lb_code and is_wp_cmp = 'n'" +
                "order by created_date desc";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", par.getObject("org_code"));
        in.setObject("lb_code", par.getObject("lb_code"));

        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        // No unfinished lot with this code means the code is free.
        if (null != dataRow) {

            DataRow rowData = par.getObject("row", DataRow.class);
            DataRow moHd = rowData.getObject("mo_hd", DataRow.class);
            // Reuse is allowed only when ng_judge_type is 1 or 4, wp_rs is 0 and the current
            // order's mo_type is 1. Any other combination rejects the row.
            boolean b1 = (1 == dataRow.getInt("ng_judge_type") || 4 == dataRow.getInt("ng_judge_type"))
                    && 0 == dataRow.getInt("wp_rs") && 1 == moHd.getInt("mo_type");

            if (!b1) {
                String msg = messageHelper.getAsFormat("mes.msg.0212", new Object[]{
                        in.getObject("lb_code"), dataRow.getObject("mo_code")
                });

                throw new BusinessException(msg);
            }
        }

    }

    /**
     * 判断自定义数量
     *
     * @param params params
     * @param mo     mo
     */
    private void checkImportLbNumber(DataRow params, int diyType, DataRow mo) {

        // lb_qty is read up front. The transition branch compares it against the row's own
        // lb_stdqty.
        BigDecimal lbQty = params.getNumeric("lb_qty");
        switch (diyType) {
            case ONE_DIY:
                if (mo.notExistsOrIsEmpty("init_lbtype_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0991", new Object[]{
                            mo.getString("mo_code")
                    }));
                }
                // The initial branch needs init_lbtype_code and computes the remaining quantity
                // budget.
                BigDecimal qty = getInitQty(params, mo);
                requestHelper.setAttribute("mes_mo_lb_max_qty", qty);
                params.setObject("anum", qty);
                // Stored for later rows, which compare their lb_qty to this standard lot size.
                BigDecimal lbStdqty = mo.getNumeric("lb_stdqty");
                requestHelper.setAttribute("mes_mo_lb_max_lb_stdqty", lbStdqty);
                if (NumberUtils.greater(lbQty, lbStdqty)) {
                    checkHelper.checkNumberDataRow(params, "lb_qty", 65536, BigDecimal.ZERO, lbStdqty);
                }
                break;
            case TWO_DIY:
                // Transition rows use the lb_stdqty copied onto them from the route setting.
                lbStdqty = params.getNumeric("lb_stdqty");
                requestHelper.setAttribute("mes_mo_lb_max_lb_stdqty", lbStdqty);

                if (NumberUtils.greater(lbQty, lbStdqty)) {

                    checkHelper.checkNumberDataRow(params, "lb_qty", 65536, BigDecimal.ZERO, lbStdqty);
                }
                break;

        }

    }


    /**
     * 验证附属批号是否已被使用
     *
     * @param params
     */
    private void checkImportUnLbCode(DataRow params) {
        DataRow row = new DataRowImpl();
        // Applies to auxiliary rows only.
        if (THREE_DIY != params.getInt("diy_type")) {
            return;
        }


        // Any existing auxiliary label with the same code in the org rejects the row, whichever
        // work order holds it.
        String accSql = "select mo_code from mes_mo_lb_acclb where org_code =:org_code and acclb_code =:acclb_code ";

        row.setObject("acclb_code", params.getObject("lb_code"));
        row.setObject("org_code", params.getObject("org_code"));
        DataTable dts = masterDaoHelper.select(accSql, row);
        if (dts.isNotEmpty()) {

            String message = messageHelper.getAsFormat("mes.msg.1758", new Object[]{
                    row.getString("acclb_code"), dts.get(0).getString("mo_code")
            });
            throw new BusinessException(message);
        }
    }


    /**
     * 检验导入必填数据并收集批号
     *
     * @param currentRow 当前行
     */
    private void checkImportAddData(DataRow currentRow, int diyType, List<String> list) {


        // Auxiliary rows name their code in acclb_code, which is mirrored into lb_code for the
        // shared checks.
        if (THREE_DIY == diyType) {
            checkHelper.checkDataRow(currentRow, "acclb_code", 5L);
            currentRow.setObject("lb_code", currentRow.getObject("acclb_code"));
            list.add(currentRow.getString("acclb_code"));

        } else {
            // Initial and transition rows need lb_code; only initial rows also need lb_qty.
            checkHelper.checkDataRow(currentRow, "lb_code", 5L);

            if (ONE_DIY == diyType) {
                checkHelper.checkDataRow(currentRow, "lb_qty", 5L);
            }
            // Each imported row creates one lot, so diy_qty is 1.
            currentRow.setObject("diy_qty", BigInteger.ONE);
            list.add(currentRow.getString("lb_code"));
        }


    }


    /**
     * 获取转部批标签类型设置
     *
     * @param params params     单据主表数据
     * @return DataTable
     */
    private DataTable getChangeLbData(DataRow params) {
        // Selects the route steps flagged as transition points that define a new label type.
        String sql = "select  mo_tpwp_id, org_code, mo_code, tp_code,\n" +
                "tp_seq, wp_code, seq,new_lbtype_code, lb_stdqty,\n" +
                "lbrule_code,olbrule_code, label_temp_code\n" +
                "from bs_mo_tpwp \n" +
                "where org_code =:org_code and mo_code =:mo_code \n" +
                " and is_tf_lb = 'y' and new_lbtype_code is not null";
        DataTable dts = masterDaoHelper.select(sql, params);

        // An order with no such steps cannot take transition lots.
        if (dts.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.2206", new Object[]{
                    params.getString("mo_code")
            });
            throw new BusinessException(msg);
        }

        return dts;

    }

    /**
     * 获取单据当前标签类型对应规则 bs_mo_lb_stdacc
     *
     * @param params params
     * @return DataTable
     */

    private DataTable getBsMoLbStdacc(DataRow params) {
        // Queried once per import with the first row's org_code and mo_code, then cached.
        Object tempDts = requestHelper.getAttribute("mes_mo_lb_import_lb_std_acc");

        if (null == tempDts) {
            // Joins the label type, rules, template, route step and work procedure onto each
            // accessory setting of the order.
            String sql = "select bs_mo_lb_stdacc.sub_lbtype_code,bs_mo_lb_stdacc.org_code,bs_mo_lb_stdacc.bs_mo_lb_stdacc_id,bs_lbtype.lbtype_code,bs_lbtype.lbtype_name,bs_wp.wp_name,bs_mo_lb_stdacc.lb_cnt,bs_mo_lb_stdacc.sub_lbrule_code,bs_mo_lb_stdacc.olbrule_code,bs_wp.wp_code \n" +
                    "from bs_mo_lb_stdacc  \n" +
                    "left join bs_lbtype on bs_lbtype.org_code = bs_mo_lb_stdacc.org_code and bs_lbtype.lbtype_code = bs_mo_lb_stdacc.sub_lbtype_code  \n" +
                    "left join bs_lbrule on bs_lbrule.org_code = bs_mo_lb_stdacc.org_code and bs_lbrule.lbrule_code  = bs_mo_lb_stdacc.sub_lbrule_code \n" +
                    "left join bs_olbrule on bs_olbrule.org_code = bs_mo_lb_stdacc.org_code and bs_olbrule.olbrule_code  = bs_mo_lb_stdacc.olbrule_code \n" +
                    "left join bs_label_temp on bs_label_temp.label_temp_code  = bs_mo_lb_stdacc.label_temp_code \n" +
                    "left join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id  = bs_mo_lb_stdacc.mo_tpwp_id \n" +
                    "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code  \n" +
                    "where bs_mo_lb_stdacc.org_code =:org_code and bs_mo_lb_stdacc.mo_code =:mo_code";
            DataTable dts = masterDaoHelper.select(sql, params);

            requestHelper.setAttribute("mes_mo_lb_import_lb_std_acc", dts);
            return dts;
        } else {
            return (DataTable) tempDts;
        }
    }


    /**
     * 附属批添加至mes_mo_lb_acclb
     *
     * @param moData  单据主表数据
     * @param lbCodes 标签编码集合
     * @param params  导入数据
     */
    private void addMesMoLbAcclbs(DataRow moData, List<String> lbCodes, DataRow params) {
        // Builds the pending auxiliary row. The label code is the first element of lbCodes, the
        // acclb_code.
        DataRowImpl add = new DataRowImpl();

        add.setObject("org_code", moData.getObject("org_code"));
        add.setObject("acclb_code", lbCodes.get(0));
        add.setObject("sub_lbtype_code", params.getObject("sub_lbtype_code"));
        add.setObject("mo_code", moData.getObject("mo_code"));
        add.setObject("bs_mo_lb_stdacc_id", params.getObject("bs_mo_lb_stdacc_id"));


        // wp_code is copied only when the imported row gives it.
        if (params.existsAndNotEmpty("wp_code")) {
            add.setObject("wp_code", params.getObject("wp_code"));
        }

        // The first pending label creates the list. getImportAccLbQty counts this list toward the
        // budget.
        Object lbs = requestHelper.getAttribute("mes_mo_lb_import_lbs");
        if (null == lbs) {
            DataTable accLbs = new DataTable();
            accLbs.add(add);
            requestHelper.setAttribute("mes_mo_lb_import_lbs", accLbs);
            return;
        }

        DataTable accLbs = (DataTable) lbs;
        accLbs.add(add);

    }

    /**
     * 新增生产批数据
     * 1: 初始/剩余批
     * 2: 转部批
     *
     * @param event
     * @param diyType 1,2
     * @param moData  单据
     * @param lbCodes 标签编码
     * @param params  参数
     */
    private void addMesMoLbs(UpdateRowEventObject event, int diyType, DataRow moData, List<String> lbCodes, DataRow params) {
        // Builds the template lot only once per source table, with the first accepted row's
        // values.
        if (event.getSourceDataTable().getExt().notExistsOrIsEmpty("mes_mo_lb_add_data")) {

            DataRow add = new DataRowImpl();

            add.setObject("org_code", moData.getObject("org_code"));
            add.setObject("mo_code", moData.getObject("mo_code"));
            add.setObject("lb_code", lbCodes.get(0));
            // New lots start with fixed defaults: flags n and the counters and states as set here.
            add.setObject("wp_rs", 99);
            add.setObject("ng_judge_type", 0);
            add.setObject("src_lb_type", 99);
            add.setObject("et_side", 0);
            add.setObject("track_num", 0);
            add.setObject("is_chg_lb", "n");
            add.setObject("is_wp_cmp", "n");
            add.setObject("is_print", "n");
            add.setObject("is_split_lb", "n");
            add.setObject("is_tf_lb", "n");
            add.setObject("is_cpx_pack", "n");
            add.setObject("is_sdcl", "n");
            // Type 1 takes its quantities from mo.lb_stdqty, which the caller has set to the row's
            // lb_qty. Type 2 starts at 0 with the imported initial quantity.
            switch (diyType) {
                case ONE_DIY:
                    if (moData.notExistsOrIsEmpty("init_lbtype_code")) {
                        throw new BusinessException(
                                messageHelper.getAsFormat("common.detail.not.empty", new Object[]{
                                        messageHelper.getColumn("init_lbtype_code")
                                })
                        );
                    }
                    add.setObject("lb_qty", moData.getObject("lb_stdqty"));
                    add.setObject("init_lb_qty", moData.getObject("lb_stdqty"));
                    add.setObject("lbtype_code", moData.getObject("init_lbtype_code"));
                    if (params.existsAndNotEmpty("lb_grp")) {
                        add.setObject("lb_grp", params.getObject("lb_grp"));
                    }
                    break;
                case TWO_DIY:
                    add.setObject("lb_qty", BigDecimal.ZERO);
                    add.setObject("init_lb_qty", params.getObject("init_lb_qty"));
                    add.setObject("lbtype_code", params.getObject("new_lbtype_code"));
                    break;
            }
            // Stored in two places: the table extension guards re-entry here, and the request
            // attribute tells the dispose methods that the first row is done.
            event.getSourceDataTable().getExt().setObject("mes_mo_lb_add_data", add);
            requestHelper.setAttribute("mes_mo_lb_add_data", add);

            List<String> lbtypeTf = null;

            // Registers the lot's type in the shared transition type list read by
            // disposeImportTrMesMoLb.
            Object mesMoLbTfLbtype = requestHelper.getAttribute("mes_mo_lb_tf_lbtype");
            if (null == mesMoLbTfLbtype) {
                lbtypeTf = new ArrayList<>();
                requestHelper.setAttribute("mes_mo_lb_tf_lbtype", lbtypeTf);
            } else {
                lbtypeTf = (List<String>) mesMoLbTfLbtype;
            }

            // Keeps the list free of duplicate types.
            if (!lbtypeTf.contains(add.getString("lbtype_code"))) {
                lbtypeTf.add(add.getString("lbtype_code"));
            }

        }
    }

    /**
     * 获取行单据
     *
     * @param params params
     */
    private DataRow getMo(DataRow params) {


        // The first row's order keys decide the cached work order for the whole import.
        Object tempMo = requestHelper.getAttribute("mes_mo_lb_import_mo");

        if (null == tempMo) {
            // The service loads and checks the order; its result is reused without further checks.
            DataRow mo = mesMoLbService.preAllCheckCommonLbCre(params);
            requestHelper.setAttribute("mes_mo_lb_import_mo", mo);
            return mo;
        }

        return (DataRow) tempMo;
    }


    /**
     * 根据标签类型获取
     *
     * @param moData      moData
     * @param newLbtypeCode newLbtypeCode
     * @return BigDecimal
     */
    private BigDecimal getInitMmlBsMoTpwpQty(DataRow moData, String newLbtypeCode) {
        // Sums init_lb_qty of the order's lots of the given transition type, counting only lots
        // not yet completed or with a lbwp_id.
        String sql = "select sum(mes_mo_lb.init_lb_qty) as lb_qty,mes_mo_lb.mo_code,mes_mo_lb.org_code\n" +
                "from mes_mo_lb   \n" +
                "left join ims_org on mes_mo_lb.org_code = ims_org.org_code\n" +
                "left join bs_mo_tpwp on bs_mo_tpwp.org_code = mes_mo_lb.org_code and bs_mo_tpwp.mo_code = mes_mo_lb.mo_code \n" +
                "and bs_mo_tpwp.new_lbtype_code = mes_mo_lb.lbtype_code \n" +
                "left join vi_created_name on mes_mo_lb.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mes_mo_lb.updated_by=vi_updated_name.user_code\n" +
                "left join bs_lbtype on bs_lbtype.org_code = mes_mo_lb.org_code and bs_lbtype.lbtype_code = mes_mo_lb.lbtype_code \n" +
                "left join bs_wp on bs_wp.org_code = bs_mo_tpwp.org_code and bs_wp.wp_code = bs_mo_tpwp.wp_code \n" +
                "where bs_mo_tpwp.new_lbtype_code =:new_lbtype_code \n" +
                "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code and (mes_mo_lb.is_wp_cmp='n' or mes_mo_lb.lbwp_id is not null )" +
                "   group by mes_mo_lb.mo_code ,mes_mo_lb.org_code";
        // Writes new_lbtype_code onto moData, which is the cached work order, as the query
        // parameter.
        moData.setObject("new_lbtype_code", newLbtypeCode);
        DataRow dataRow = masterDaoHelper.selectOne(sql, moData);

        // No row or no lb_qty column counts as zero quantity.
        if (null == dataRow) {
            return BigDecimal.ZERO;
        }

        if (dataRow.notExists("lb_qty")) {
            return BigDecimal.ZERO;
        }

        return dataRow.getNumeric("lb_qty");
    }

    /**
     * 获取初始批可新增数量
     *
     * @param params
     * @param moData
     * @return
     */
    private BigDecimal getInitQty(DataRow params, DataRow moData) {

        // p_qty is the default ceiling, which part mode replaces with the phase-based maximum.
        BigDecimal maxLbStdqty = moData.getNumeric("p_qty");
        BigDecimal lbStdqty = moData.getNumeric("lb_stdqty");

        // Lots already on the order that are not of a transition type.
        BigDecimal mesMoLbQty = getInitMesMoLbQty(moData);

        // Import rows always use part mode.
        if ("part".equals(params.getString("diy_option"))) {

            maxLbStdqty = getMaxLbStdqty(moData);

            requestHelper.setAttribute("mes_mo_lb_pqty", maxLbStdqty);

            // diy_qty is 1 from checkImportAddData. For type 1 it becomes one standard lot: 1
            // times 100 gives 100.
            BigDecimal diyQty = params.getNumeric("diy_qty");
            if (1 == params.getInt("diy_type")) {
                diyQty = NumberUtils.multiply(diyQty, lbStdqty);
            }

            // Example: ceiling 1000, existing 850 and one new lot of 100 give 950, which passes;
            // existing 950 gives 1050 and fails.
            if (NumberUtils.greater(NumberUtils.add(diyQty, mesMoLbQty), maxLbStdqty)) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", new Object[]{
                        maxLbStdqty
                }));

            }

        }


        // An order already at or over its ceiling cannot take more. The message depends on whether
        // part mode is active.
        if (NumberUtils.greaterEqual(mesMoLbQty, maxLbStdqty)) {
            if ("part".equals(params.getString("diy_option"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", new Object[]{
                        maxLbStdqty
                }));
            }
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0008", new Object[0]));
        }

        // 剩余数量
        if (NumberUtils.lessEqual(NumberUtils.subtract(maxLbStdqty, mesMoLbQty), BigDecimal.ZERO)) {
            // Reached only if the remainder is zero or less, which the check just above already
            // covers.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0007", new Object[]{
                    maxLbStdqty
            }));
        }

        // Outside part mode with type 1, both values are converted to counts of standard lots. For
        // example, 1000 and 850 with lot 100 give 10 and 8.5.
        if (!"part".equals(params.getString("diy_option"))) {
            if (1 == params.getInt("diy_type")) {
                maxLbStdqty = NumberUtils.divide(maxLbStdqty, lbStdqty);
                mesMoLbQty = NumberUtils.divide(mesMoLbQty, lbStdqty);
            }
        }

        // In part mode the result is a raw quantity: 1000 minus 850 gives 150.
        return NumberUtils.subtract(maxLbStdqty, mesMoLbQty);
    }

    private BigDecimal getInitMesMoLbQty(DataRow moData) {

        // Sums lb_qty over the order's lots whose type is not a transition type, counting lots not
        // completed or with a lbwp_id.
        String sql = "select sum(mes_mo_lb.lb_qty) as lb_qty\n" +
                "from mes_mo_lb   \n" +
                "where not exists  \n" +
                "(select 1 from bs_mo_tpwp b where b.org_code= mes_mo_lb.org_code and b.mo_code= mes_mo_lb.mo_code and \n" +
                "b.new_lbtype_code = mes_mo_lb.lbtype_code)\n" +
                "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code  and (mes_mo_lb.is_wp_cmp='n' or mes_mo_lb.lbwp_id is not null ) ";

        DataRow dataRow = masterDaoHelper.selectOne(sql, moData);

        // With no row or no lb_qty column, the result is one rather than zero.
        if (null == dataRow) {
            return BigDecimal.ONE;
        }

        if (!dataRow.exists("lb_qty")) {
            return BigDecimal.ONE;
        }

        return dataRow.getNumeric("lb_qty");
    }

    /**
     * 检验标签数量
     *
     * @param params       导入行参数
     * @param changeLbData 转换批对象 bs_mo_tpwp
     * @param moData       mo单头数据
     */
    private void checkMoLbStdqty(DataRow params, DataRow changeLbData, DataRow moData) {
        // The lot standard must lie between 0 and the order's ceiling. The ceiling is p_qty, or
        // the phase-based maximum in part mode.
        BigDecimal maxLbStdqty = moData.getNumeric("p_qty");

        if ("part".equals(params.getString("diy_option"))) {
            maxLbStdqty = getMaxLbStdqty(moData);
        }

        // With no transition setting, the check falls back to the work order's own lb_stdqty.
        if (null == changeLbData) {
            checkHelper.checkNumberDataRow(moData, "lb_stdqty", 65536, BigDecimal.ZERO, maxLbStdqty);
            return;
        }
        checkHelper.checkNumberDataRow(changeLbData, "lb_stdqty", 65536, BigDecimal.ZERO, maxLbStdqty);


    }


    /**
     * 获取标签最大数量
     *
     * @param moData 单头单据数据包含（p_qty,phase_code）
     * @return BigDecimal
     */
    private BigDecimal getMaxLbStdqty(DataRow moData) {
        // Both org_code and p_qty must be present before the phase lookup.
        checkHelper.checkDataRow(moData, "org_code", 5L);
        checkHelper.checkDataRow(moData, "p_qty", 5L);

        BigDecimal pQty = moData.getNumeric("p_qty");
        String orgCode = moData.getString("org_code");

        String phaseCode = moData.getString("phase_code");

        // 获取工序参数 MESP0097

        int mes97 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0097", true);

        // 未设置时不限制数量
        if (0 == mes97) {
            // Mode 0 means no limit: the largest INT64 value is returned as the ceiling.
            return DbConstants.INT64_MAX_VALUE;
        }

        // mesp0098 is a fixed extra quantity and mesp0099 a percentage, which is divided by 100
        // just below.
        BigDecimal mes98 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true);
        BigDecimal mes99 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true);

        // 百分比
        mes99 = NumberUtils.divide(mes99, 100);

        // 按单数
        if (1 == mes97) {
            // Mode 1 uses the order quantity as is. Mode 2 adds the fixed amount: 1000 plus 30
            // gives 1030. Mode 3 adds the percentage: 1000 with 5 gives 1050. Mode 4 takes the
            // larger of the two, here 1050.
            return pQty;

        } else if (2 == mes97) {
            // 按单数+固定数量
            return NumberUtils.add(mes98, pQty);
        } else if (3 == mes97) {
            // 按单数+百分比
            return NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
        } else if (4 == mes97) {
            // 按单数+数量、百分比，取最大值

            return NumberUtils.greater(NumberUtils.add(pQty, mes98),
                    NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99))) ?
                    NumberUtils.add(pQty, mes98) : NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));

        } else {
            // Any other mode value falls back to the order quantity.
            return pQty;
        }
    }
}
