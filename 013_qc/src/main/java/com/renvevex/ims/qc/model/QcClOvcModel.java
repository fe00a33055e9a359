/*
 * Backs the qc/qcClOvc data model for inspection sheets stored in qc_cl with lau_type 2, together
 * with their test-item, LPN, process and attachment child tables, and adds POST endpoints for
 * sample and standard lookups, LPN splitting, data edits, material standard attachments and label
 * print data. Header and child rows flow through the inherited MasterDataModel save, submit,
 * unsubmit and confirm paths, with the row hooks here delegating most checks to QcClService using
 * the constant 2. Confirming a sheet either creates an MRB record or runs
 * insertTrxQueueAndUpdateStock. That method rewrites bs_lpn_stock, creates stock rows for split
 * LPNs and writes logs. Unless the header's is_qctrx is 'n', it also inserts bs_queue,
 * bs_mtrl_tran and bs_storeloc_tran rows under one generated transaction code.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcMrbService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registers the model under the code qc/qcClOvc with attachment support; the operation interfaces
 * are met by the public submit, unSubmit and confirm methods, which forward to the inherited
 * internal methods.
 */
@DataModel(value = "qc/qcClOvc", supportAtt = true)
public class QcClOvcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    @Autowired
    private QcClService qcClService;
    @Autowired
    private QcMrbService qcMrbService;
    @Autowired
    private QcClCommonService qcClCommonService;
    @Autowired
    private BsService bsService;
    //标签打印
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Custom-interface hooks, called after a row is confirmed and after print data is assembled,
     * each wrapped in checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    /**
     * Sets up the header query, defaults, validation rules and child models once per instance; the
     * children are added as test items (with their own attachment child), LPN details, process
     * records and the generic attachment model.
     */
    public QcClOvcModel() {
        // qc_cl is also the model code that beforeUpdateRow compares against to tell header rows
        // from child rows.
        setModelCode("qc_cl");
        // Header rows come only from qc_cl with lau_type = 2, the same 2 the service calls below
        // receive; every other table is left-joined, so a header still appears when a material,
        // supplier, user or MRB row is missing, with those joined columns null.
        setBaseSelectSql("select qc_cl.*,\n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.is_use_sku, bs_sup.sup_name, qc_mrb.mrb_rs, qc_tspl_type.tspl_type_name, qc_mtrl.spl_type_code, qc_spl_type.spl_type_name,\n" +
                "ims_org.org_name,bs_mtrl_sku_hd.sku_name,\n" +
                "au_user.user_name audit_user_name,\n" +
                "sd_user.user_name sd_user_name,\n" +
                "cl_user.user_name cl_user_name,\n" +
                "unsd_user.user_name unsd_user_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "qc_cl " +
                "left join vi_created_name on qc_cl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_cl.updated_by=vi_updated_name.user_code\n" +
                "left join ims_org on qc_cl.org_code = ims_org.org_code \n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl.sku_code \n" +
                "left join ims_user au_user on qc_cl.audit_user = au_user.user_code\n" +
                "left join ims_user cl_user on qc_cl.cl_user = cl_user.user_code\n" +
                "left join ims_user sd_user on qc_cl.sd_user = sd_user.user_code\n" +
                "left join ims_user unsd_user on qc_cl.unsd_user = unsd_user.user_code\n" +
                "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_sup on qc_cl.sup_code = bs_sup.sup_code\n" +
                "left join qc_mtrl on qc_cl.org_code = qc_mtrl.org_code and qc_cl.mtrl_code = qc_mtrl.mtrl_code\n" +
                "left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and qc_cl.org_code = qc_spl_type.org_code\n" +
                "left join bs_inspect_loc on bs_inspect_loc.inspect_loc_code = qc_cl.inspect_loc_code and qc_cl.org_code = bs_inspect_loc.org_code\n" +
                "left join qc_mrb on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" +
                "left join qc_tspl_type on qc_cl.tspl_type_code = qc_tspl_type.tspl_type_code and qc_cl.org_code = qc_tspl_type.org_code\n" +
                " where qc_cl.lau_type = 2");
        // New headers start with zero counts and results and every y/n flag at 'n'; with is_mrb
        // 'n', confirmRow takes the stock path unless the flag is changed before confirming.
        setDefaultValueProvider(values -> {
            values.setInt("pack_cnt", 0);
            values.setInt("cl_stat", 0);
            values.setInt("cl_rs", 0);
            values.setInt("tspl_stat", 0);
            // 临时控制
            values.setInt("tspl_ctrl", 2);
            values.setString("is_urgent", "n");
            values.setString("is_sts_qc", "n");
            values.setString("is_audit", "n");
            values.setString("is_mrb", "n");
            values.setInt("cl_lb_type", 1);
        });
        setUpdateWhereColumns(new String[]{"sd_mqty", "mtrl_code", "tspl_ctrl", "mg_type", "is_sts_qc", "cl_stat",
                "is_audit", "sup_code", "cl_rs", "qc_lev105e", "qc_lev1916"});
        addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 512L));

        //当父表组织修改时子表不可带入旧的参数
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // Each relation rule ties a header code to the table that must hold it: material to
        // qc_mtrl rather than bs_mtrl, which is only joined for display, supplier to bs_sup and
        // test sample type to qc_tspl_type.
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "qc_mtrl", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type", CoreUtils.bitOr(9L)));

        // cl_code is listed as an auto-code column, so the framework fills in the sheet number
        // instead of the caller.
        setAutoCodeColumns(new String[]{"cl_code"});

        //测试项目子表
        SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
        // Test items are read per header through the :org_code and :cl_code parameters and
        // enriched with project, scheme, tool and sub-material names; spl_sch_type comes from the
        // joined qc_spl_sch row.
        qcsClPrjModel.setBaseSelectSql("select qc_cl_prj.*,\n" +
                "bs_spl_prj.spl_prj_name,\n" +
                "qc_spl_sch.spl_sch_name,\n" +
                "qc_spl_sch.spl_sch_type,\n" +
                "vi_bs_spl_tool.spl_tool_name,\n" +
                "bs_mtrl.mtrl_name sub_mtrl_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_cl_prj\n" +
                "left join bs_spl_prj on bs_spl_prj.org_code = qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code\n" +
                "left join qc_spl_sch on qc_spl_sch.org_code = qc_cl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_cl_prj.spl_sch_code\n" +
                "left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_cl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_cl_prj.spl_tool_code\n" +
                "left join bs_mtrl on qc_cl_prj.org_code = bs_mtrl.org_code and qc_cl_prj.sub_mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join ims_org on qc_cl_prj.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_cl_prj.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_cl_prj.updated_by=vi_updated_name.user_code\n" +
                "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code=:cl_code");
        // A new test item defaults to one sample and value source type 1, and explicitly nulls the
        // acceptance, rejection, level and AQL columns.
        qcsClPrjModel.setDefaultValueProvider(values -> {
            values.setInt("spl_count", 1);
            values.setNull("spl_ac");
            values.setNull("spl_re");
            values.setNull("spl_lev");
            values.setNull("aql");
            values.setInt("val_src_type", 1);
        });
        qcsClPrjModel.setUpdateWhereColumns(new String[]{"spl_sch_type", "spl_prj_code", "aql", "spl_sqty", "spl_ac",
                "spl_re", "spl_sch_code", "val_src_type", "spl_lev", "spl_item_rs", "sub_mtrl_code"});
        //当父表组织修改时子表不可带入旧的参数
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // Project, scheme and tool codes must exist in their master tables; the tool check uses
        // the view vi_bs_spl_tool, the same one joined for spl_tool_name.
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 512L));
        // seq numbers test items from 1 within a sheet; the nested attachment query selects by
        // this seq.
        qcsClPrjModel.setAutoIncColumnCode("seq");
        qcsClPrjModel.setAutoIncBaseNum(1);


        //测试项目子表，附件
        SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        // The dt_atts child reads and writes ims_atts, linked to a test item through att_ref_id =
        // qc_cl_prj.global_id and selected by org, sheet code and the item's seq.
        dtAttsModel.setTableName("ims_atts");
        dtAttsModel.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from ims_atts\n" +
                "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
                " join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ");

        // The attachment model sits under the test-item model, not the header, because its query
        // needs the item's :seq alongside the sheet keys.
        qcsClPrjModel.add(dtAttsModel);

        add(qcsClPrjModel);

        //批次明细子表
        SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
        // LPN rows join back to qc_cl only to reach mtrl_code for the SKU name, because qc_cl_lpn
        // holds sku_code while the SKU table is also keyed by material.
        qcsClLpnModel.setBaseSelectSql("select qc_cl_lpn.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "bs_mtrl_sku_hd.sku_name \n" +
                "from qc_cl_lpn\n" +
                "left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl.cl_code = qc_cl_lpn.cl_code \n" +
                "left join ims_org on qc_cl_lpn.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_cl_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl_lpn.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl_lpn.sku_code \n" +
                "where qc_cl_lpn.org_code = :org_code and qc_cl_lpn.cl_code=:cl_code");
        // Each new LPN row starts with lpn_rs 0; at confirmation lpn_rs 2 leads to one quality
        // status and any other value, 0 included, to the other.
        qcsClLpnModel.setDefaultValueProvider(values -> {
            values.setInt("lpn_rs", 0);
        });
        qcsClLpnModel.setUpdateWhereColumns(new String[]{"sku_code", "lotno", "lpn", "lpn_qty", "init_lqty", "lpn_rs"});

        // seq numbers LPN rows from 1 per sheet; confirmation keys clLpnMap by it and resolves
        // src_seq against it, and qc_cl_proc joins on lpn_seq = seq.
        qcsClLpnModel.setAutoIncColumnCode("seq");
        qcsClLpnModel.setAutoIncBaseNum(1);

        add(qcsClLpnModel);

        //检验工序 子表
        SubDataModel qcClProcModel = new SubDataModel("qc_cl_proc");
        // Process records use inner joins, so one appears only when its test item (matched by
        // spl_prj_code), header, LPN (lpn_seq = seq) and bs_spl_prj row all exist; material and
        // defect names are optional. No defaults or auto-increment are set for this child.
        qcClProcModel.setBaseSelectSql("select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name,bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n" +
                "inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n" +
                "inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n" +
                "inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n" +
                "inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code " +
                "left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code " +
                "left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code " +
                "where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code ");
        add(qcClProcModel);

        // 附件模型
        add(new ImsAttsDataModel());
    }

    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Fills in an order only when the caller gave none: urgent sheets first, since 'y' sorts
        // after 'n' and desc puts it on top, then the oldest created.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("is_urgent desc,created_date asc");
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        // Comparing the model code keeps checkQcCl to header rows; child rows get only the
        // inherited checks.
        if (Objects.equals("qc_cl", event.getModel().getModelCode())) {
            qcClService.checkQcCl(event.getCurrentRow(), 2, event.getUpdateType());
        }
    }


    /**
     * Public entry points for the operation interfaces; the work, including the per-row hooks
     * below, runs inside the inherited internal methods.
     */
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Per-row submit passes the row and the model's constant 2 to the service; the params row is
     * not passed on.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        qcClService.submitRow(dataRow, 2);
    }

    /**
     * Unlike submitRow, unsubmit hands the request params row to the service along with the data
     * row.
     */
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        qcClService.unSubmitRow(params, dataRow);
    }

    /**
     * The service confirms the row first, then is_mrb and cl_rs are read from the same dataRow.
     * Only is_mrb 'y' together with cl_rs 2 creates an MRB record; any other combination, such as
     * is_mrb 'y' with cl_rs 1, goes to stock and queue processing. The custom audit hook runs last
     * on both paths, after MRB or stock work has finished.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        qcClService.confirmRow(dataRow);
        if (Objects.equals("y", dataRow.getString("is_mrb")) && dataRow.getInt("cl_rs") == 2) {
            qcMrbService.addMrb(dataRow);
        } else {
            // 插入先入先出队列
            this.insertTrxQueueAndUpdateStock(dataRow);
        }
        checkHelper.checkCustomInterfaceCall(() -> {
            qcServiceIntercept.qcSaveForClAuditApi(dataRow);
        });
    }

    /**
     * Dispatches on check_type to one of four service lookups, each called with the constant 2;
     * for example check_type 3 returns qcClService.getAcre. Any other value raises a
     * BusinessException whose message carries the value. check_type is checked before it is read,
     * and read permission is then checked against the request's org_code.
     */
    @RequestMapping(value = "/selectQcClData", method = RequestMethod.POST)
    @ResponseBody
    /**
     * check_type：1-样本选择,2-判定标准,3-AQL,4-1916结果
     */
    public DataRow selectQcClData(@RequestBody Params params) {
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        authorityHelper.checkUrl("select", params.getString("org_code"));

        if (Objects.equals(checkType, 1)) {
            return qcClService.getPrjDataAndComplexMtrl(params, 2);
        } else if (Objects.equals(checkType, 2)) {
            return qcClService.getMtrlParams(params, 2);
        } else if (Objects.equals(checkType, 3)) {
            return qcClService.getAcre(params, 2);
        } else if (Objects.equals(checkType, 4)) {
            return qcClService.get1916Result(params, 2);
        } else {
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
        }

    }


    /**
     * Requires org, material and sheet code plus read permission on the org; the lookup itself
     * lives in the service.
     */
    @RequestMapping(value = "/queryProc", method = RequestMethod.POST)
    @ResponseBody
    public DataTable queryProc(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcClService.queryProc(params);
    }


    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    @ResponseBody
    /**
     * 不需要先保存,直接调用接口
     */
    public DataRow splitLpn(@RequestBody Params params) {
        // Requires org, material and sheet code and modify permission on the org before the
        // service call with the constant 2.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.splitLpn(params, 2);
    }

    @RequestMapping(value = "/splitScrapLpn", method = RequestMethod.POST)
    @ResponseBody
    public DataRow splitScrapLpn(@RequestBody Params params) {
        // Same parameter and permission checks as splitLpn; only the service method differs.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.splitScrapLpn(params, 2);
    }

    @RequestMapping(value = "/editQcData", method = RequestMethod.POST)
    @ResponseBody
    /**
     * 不需要先保存,直接调用接口
     */
    public DataRow editProc(@RequestBody Params params) {
        // Unlike the other endpoints here, no required parameters are checked, only modify
        // permission; the method name differs from the /editQcData path it serves.
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.editQcData(params);
    }


    /**
     * 获取对应物料标准附件
     */
    @ResponseBody
    @RequestMapping(value = "/getMtrlStdAtts", method = RequestMethod.POST)
    public DataTable getMtrlStdAtts(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        // Returns the attachments stored against the qc_mtrl row of the given material, matched by
        // att_ref_id = qc_mtrl.global_id; a material without such attachments yields no rows.
        String sql = "select ims_atts.*  from ims_atts\n" +
                " join qc_mtrl on qc_mtrl.global_id=ims_atts.att_ref_id where qc_mtrl.org_code=:org_code and qc_mtrl.mtrl_code=:mtrl_code ";
        DataTable mtrlAtts = masterDaoHelper.select(sql, params);
        return mtrlAtts;
    }


    @Override
    protected DataRow internalImportData(DataRow params) {
        // Only the import step gets extra checks: the base import runs, the base check adds its
        // errors to the same result, and any error returns at once so the sample-count check never
        // runs on failed data. Every other step is left to the base class.
        if ("import".equals(params.getString("step"))) {
            DataRow result = super.internalImportData(params);
            qcClService.importProcBaseCheck(params, result);
            if (result.getInt("total_error_count") > 0) {
                return result;
            }
            qcClService.importProcSplCountCheck(params, result);
            return result;
        }
        return super.internalImportData(params);
    }


    @PostMapping("/getPrintData")
    @ResponseBody
    public DataRow getPrintData(@RequestBody final Params params) {
        checkHelper.checkParams(params,
                new String[]{"org_code", "mg_type", "label_temp_code", "print_method", "select_data"},
                3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));

        // select_data must hold at least one row: the first row alone decides whether seqs are
        // read from qc_mrb_lpn (when it has mrb_code) or qc_cl_lpn and supplies the single
        // document code, so all selected rows must come from one sheet or one MRB.
        DataTable selectData = params.getObject("select_data", DataTable.class);
        // The template check produces the result row that print_datas is added to at the end.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);

        // Both LPN queries reach material and SKU details through qc_cl; the MRB variant reaches
        // qc_cl via qc_mrb.cl_code. Both filter by seq_list, so the seqs must belong to the chosen
        // document.
        String mtrlSql = "select qc_cl_lpn.*,bs_mtrl.mtrl_code,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.is_led,\n" +
                "bs_mtrl.is_msd,\n" +
                "bs_mtrl.munit,\n" +
                "bs_mtrl.is_use_sku,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_cl_lpn\n" +
                "left join qc_cl on qc_cl.cl_code = qc_cl_lpn.cl_code and qc_cl.org_code = qc_cl_lpn.org_code\n" +
                "left join bs_mtrl_sku_hd on qc_cl_lpn.org_code = bs_mtrl_sku_hd.org_code\n" +
                "and qc_cl.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" +
                "and qc_cl_lpn.sku_code = bs_mtrl_sku_hd.sku_code\n" +
                "left join bs_mtrl on qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "and qc_cl.org_code = bs_mtrl.org_code\n" +
                "left join ims_org on qc_cl_lpn.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_cl_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_cl_lpn.updated_by=vi_updated_name.user_code\n" +
                " where qc_cl_lpn.org_code = :org_code and qc_cl_lpn.cl_code = :cl_code and qc_cl_lpn.seq in (:seq_list)";
        String mtrlMrbSql = "select qc_mrb_lpn.*,bs_mtrl.mtrl_code,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "bs_mtrl.is_led,\n" +
                "bs_mtrl.is_msd,\n" +
                "bs_mtrl.munit,\n" +
                "bs_mtrl.is_use_sku,\n" +
                "ims_org.org_name,\n" +
                "bs_mtrl_sku_hd.sku_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_mrb_lpn\n" +
                "left join qc_mrb on qc_mrb.mrb_code = qc_mrb_lpn.mrb_code and qc_mrb.org_code = qc_mrb_lpn.org_code\n" +
                "left join qc_cl on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" +
                "left join bs_mtrl_sku_hd on qc_mrb_lpn.org_code = bs_mtrl_sku_hd.org_code\n" +
                "and qc_cl.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" +
                "and qc_mrb_lpn.sku_code = bs_mtrl_sku_hd.sku_code\n" +
                "left join bs_mtrl on qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "and qc_cl.org_code = bs_mtrl.org_code\n" +
                "left join ims_org on qc_mrb_lpn.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_mrb_lpn.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_mrb_lpn.updated_by=vi_updated_name.user_code\n" +
                " where qc_mrb_lpn.org_code = :org_code and qc_mrb_lpn.mrb_code = :mrb_code and qc_mrb_lpn.seq in (:seq_list)";
        // mg_type picks the source: 1 merges registered LPNs with inspection rows, 2 and 3 read
        // only inspection or MRB LPN rows through identical code, and any other value leaves
        // print_datas null.
        int mgType = params.getInt("mg_type");
        DataTable printDataTable = null;
        if (mgType == 1) {
            String sql = "select bs_lpn_reg.*,\n" +
                    "bs_mtrl.mtrl_name,\n" +
                    "bs_mtrl.mtrl_desc,\n" +
                    "bs_mtrl.is_led,\n" +
                    "bs_mtrl.is_msd,\n" +
                    "bs_mtrl.munit,\n" +
                    "bs_mtrl.is_use_sku,\n" +
                    "bs_mtrl_msd.msd_lv_code,\n" +
                    "bs_sup.sup_name,\n" +
                    "bs_cust.cust_name,\n" +
                    "bs_mf.mf_name,\n" +
                    "ims_org.org_name,\n" +
                    "bs_country.country_name,\n" +
                    "bs_mtrl_sku_hd.sku_name,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name\n" +
                    "from bs_lpn_reg\n" +
                    "left join bs_mtrl_sku_hd on bs_lpn_reg.org_code = bs_mtrl_sku_hd.org_code\n" +
                    "and bs_lpn_reg.mtrl_code = bs_mtrl_sku_hd.mtrl_code\n" +
                    "and bs_lpn_reg.sku_code = bs_mtrl_sku_hd.sku_code\n" +
                    "left join bs_country on bs_lpn_reg.country_code = bs_country.country_code\n" +
                    "left join bs_mf on bs_lpn_reg.mf_code = bs_mf.mf_code\n" +
                    "left join bs_sup on bs_lpn_reg.sup_code = bs_sup.sup_code\n" +
                    "left join bs_cust on bs_lpn_reg.cust_code = bs_cust.cust_code\n" +
                    "left join bs_mtrl on bs_lpn_reg.mtrl_code = bs_mtrl.mtrl_code\n" +
                    "and bs_lpn_reg.org_code = bs_mtrl.org_code\n" +
                    "left join bs_mtrl_msd on bs_lpn_reg.mtrl_code = bs_mtrl_msd.mtrl_code\n" +
                    "and bs_lpn_reg.org_code = bs_mtrl_msd.org_code\n" +
                    "left join ims_org on bs_lpn_reg.org_code = ims_org.org_code\n" +
                    "left join vi_created_name on bs_lpn_reg.created_by=vi_created_name.user_code\n" +
                    "left join vi_updated_name on bs_lpn_reg.updated_by=vi_updated_name.user_code\n" +
                    " where bs_lpn_reg.org_code = :org_code and bs_lpn_reg.lpn in (:lpn_list)";
            // Registered LPN rows are fetched by the selected lpn values; inParams is then cleared
            // and reused for the seq query.
            DataRow inParams = DataRowImpl.create();
            List<String> lpnList = new ArrayList<>(16);
            selectData.forEach(x -> {
                lpnList.add(x.getString("lpn"));
            });
            inParams.setObject("lpn_list", lpnList);
            inParams.setObject("org_code", params.getObject("org_code"));
            DataTable regLpnTable = masterDaoHelper.select(sql, inParams);
            inParams.clear();

            List<Object> seqList = new ArrayList<>(16);
            selectData.forEach(x -> {
                seqList.add(x.getObject("seq"));
            });
            inParams.setObject("seq_list", seqList);
            inParams.setObject("org_code", params.getObject("org_code"));

            if (selectData.get(0).existsAndNotEmpty("mrb_code")) {
                mtrlSql = mtrlMrbSql;
                inParams.setObject("mrb_code", selectData.get(0).getObject("mrb_code"));
            } else {
                inParams.setObject("cl_code", selectData.get(0).getObject("cl_code"));
            }

            DataTable qcLpnTable = masterDaoHelper.select(mtrlSql, inParams);

            // Merge by lpn: an inspection row with no registered match is appended, and a
            // registered row is replaced by the inspection row when lpn_qty differs. Example:
            // registered L1 with qty 100 and inspection L1 with qty 90 leave only the inspection
            // row for L1; equal quantities keep the registered row with its supplier and country
            // names.
            if (qcLpnTable.isNotEmpty() == true) {
                qcLpnTable.forEach(x -> {
                    Optional<DataRowImpl> findFirst =
                            regLpnTable.stream().filter(y -> (Objects.equals(y.getString("lpn"), x.getString("lpn")))).findFirst();
                    if (!findFirst.isPresent()) {
                        regLpnTable.add(x);
                    } else {
                        DataRow regLpnRow = findFirst.get();
                        if (NumberUtils.notEqual(regLpnRow.getNumeric("lpn_qty"), x.getNumeric("lpn_qty"))) {
                            regLpnTable.remove(regLpnRow);
                            regLpnTable.add(x);
                        }
                    }
                });
            }

            // The merged table keeps the bs_lpn_reg name even when it holds inspection rows.
            printDataTable = regLpnTable;
            printDataTable.setTableName("bs_lpn_reg");
        } else if (mgType == 3) {
            DataRow inParams = DataRowImpl.create();
            List<Object> seqList = new ArrayList<>(16);
            selectData.forEach(x -> {
                seqList.add(x.getObject("seq"));
            });
            inParams.setObject("seq_list", seqList);
            inParams.setObject("org_code", params.getObject("org_code"));

            if (selectData.get(0).existsAndNotEmpty("mrb_code")) {
                mtrlSql = mtrlMrbSql;
                inParams.setObject("mrb_code", selectData.get(0).getObject("mrb_code"));
            } else {
                inParams.setObject("cl_code", selectData.get(0).getObject("cl_code"));
            }

            // mg_type 3 and 2 name the table qc_cl_lpn even when the rows come from qc_mrb_lpn.
            printDataTable = masterDaoHelper.select(mtrlSql, inParams);
            printDataTable.setTableName("qc_cl_lpn");
        } else if (mgType == 2) {
            DataRow inParams = DataRowImpl.create();
            List<Object> seqList = new ArrayList<>(16);
            selectData.forEach(x -> {
                seqList.add(x.getObject("seq"));
            });
            inParams.setObject("seq_list", seqList);
            inParams.setObject("org_code", params.getObject("org_code"));

            if (selectData.get(0).existsAndNotEmpty("mrb_code")) {
                mtrlSql = mtrlMrbSql;
                inParams.setObject("mrb_code", selectData.get(0).getObject("mrb_code"));
            } else {
                inParams.setObject("cl_code", selectData.get(0).getObject("cl_code"));
            }

            printDataTable = masterDaoHelper.select(mtrlSql, inParams);
            printDataTable.setTableName("qc_cl_lpn");
        }

        // For mg_type 2 and 3, lotno_qty is copied from lpn_qty, so a row with lpn_qty 25 prints
        // lotno_qty 25; type 1 rows are left as read.
        if (mgType == 3 || mgType == 2) {
            printDataTable.forEach(x -> {
                x.setObject("lotno_qty", x.getObject("lpn_qty"));
            });
        }

        result.setObject("print_datas", printDataTable);
        // The request URI is added to params just before the custom print hook, so the hook
        // receives it; result is returned after the hook has run.
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> {
            qcServiceIntercept.qcGetWebPrintDataApi(params, result);
        });
        return result;
    }

    /**
     * Applies a confirmed sheet's LPN results to stock in three passes over the same qc_cl_lpn
     * rows. The first loads the current bs_lpn_stock row of each LPN that has an lpn_id. The
     * second updates those rows or inserts stock rows for split LPNs, writing an LPN log for each.
     * The third, skipped when is_qctrx is 'n', writes queue and transaction rows. A document log
     * is written between the second and third passes.
     */
    private void insertTrxQueueAndUpdateStock(DataRow dataRow) {
        //获取检验单
        DataRow clParams = DataRowImpl.create();
        clParams.setString("org_code", dataRow.getString("org_code"));
        clParams.setString("cl_code", dataRow.getString("cl_code"));
        // The header is reloaded through checkHelper rather than taken from dataRow; cl_rs,
        // is_qctrx, sup_code, ref_trx_seq and the other header values used below come from this
        // copy.
        DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);

        //里面包含了置检的LPN
        String sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,sam_qty,sam_user,sam_date,ext_lpn,ref_lpn,ref_lpn_id,src_seq,ref_ext_lpn,ext_seq,qlty_stat_old from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
        // dataRow itself serves as the parameter row, so org_code and cl_code come from the
        // confirmed header.
        DataTable lpns = masterDaoHelper.select(sql, dataRow);

        // clLpnMap maps each seq to the stock row read before any update (LPNs with lpn_id) or to
        // a copy of the inspection row (split LPNs); stockLpnMap maps ext_seq to the stock row of
        // the LPN carrying it. A split row finds its source stock through ext_seq, so it must
        // share ext_seq with an LPN that has an lpn_id.
        Map<Long, DataRowImpl> clLpnMap = new HashMap<>(16);
        Map<String, DataRowImpl> stockLpnMap = new HashMap<>(16);

        //获取批次更改数据，更新批次，如果是置检LPN则进行拆分
        //获取物料保质期编码
        sql = "select sl_code from bs_mtrl where org_code = :org_code and mtrl_code = :mtrl_code and is_valid = 'y'";
        DataRow selectParams = DataRowImpl.create();
        selectParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        selectParams.setString("mtrl_code", DataRowUtils.getStringOrOld(dataRow, "mtrl_code"));
        // drow holds the material's sl_code, which selects the shelf-life rules used when a
        // passing LPN's expiry is extended.
        DataRow drow = masterDaoHelper.selectOne(sql, selectParams);

        //获取保质期 规则
        sql = "select org_code,sl_code,sl_times,rv_shelf_life from bs_sl_life where org_code = :org_code and sl_code = :sl_code ";
        selectParams = DataRowImpl.create();
        selectParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        selectParams.setString("sl_code", DataRowUtils.getStringOrOld(drow, "sl_code"));
        DataTable slLife = masterDaoHelper.select(sql, selectParams);

        // The first pass changes nothing in the database, so the later passes see stock
        // quantities, review counts and expiry dates as they were before confirmation.
        lpns.forEach(d -> {
            DataRow lpnStockRow = null;
            DataRow rawRow = DataRowImpl.create();
            rawRow.addAll(d);
            if (d.existsAndNotEmpty("lpn_id")) {
                //组织LPN参数,数据已被检验,且组织正确
                DataRow lpnStockParam = DataRowImpl.create();
                lpnStockParam.setString("lpn_id", d.getString("lpn_id"));
                lpnStockParam.setString("org_code", dataRow.getString("org_code"));
                lpnStockParam.setLong("check_type", 1L);
                lpnStockParam.setString("model_code", "bs_lpn_stock");
                lpnStockRow = checkHelper.checkData(lpnStockParam);
                // Keyed by the inspection row's ext_seq so split rows with the same value can copy
                // this stock row.
                stockLpnMap.put(d.getString("ext_seq"), (DataRowImpl) lpnStockRow);
            }
            // rawRow is a separate copy, so the new lpn_id written into it later leaves the lpns
            // row itself untouched.
            clLpnMap.put(d.getLong("seq"), lpnStockRow == null ? (DataRowImpl) rawRow : (DataRowImpl) lpnStockRow);
        });

        lpns.forEach(d -> {
            if (d.existsAndNotEmpty("lpn_id")) {
                //更新LPN库存
                DataRow lpnRow = clLpnMap.get(d.getLong("seq"));
                // Only changed columns are set, each paired with an old_ entry holding the value
                // read in the first pass; lpn_id appears only as old_lpn_id. review_times rises by
                // one, e.g. 2 becomes 3.
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("old_lpn_id", lpnRow.getObject("lpn_id"));
                updateRow.setObject("old_qlty_stat", lpnRow.getObject("qlty_stat"));
                updateRow.setObject("old_review_times", lpnRow.getObject("review_times"));
                updateRow.setObject("review_times", lpnRow.getLong("review_times") + 1);
                updateRow.setObject("old_lpn_qty", lpnRow.getObject("lpn_qty"));
                // A zero inspected quantity switches to scrap: the stock quantity becomes
                // scrap_qty and is_scrap 'y'. Example: lpn_qty 0 with scrap_qty 40 stores 40 units
                // flagged as scrap.
                if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                    updateRow.setObject("lpn_qty", d.getObject("scrap_qty"));
                    updateRow.setObject("old_is_scrap", lpnRow.getObject("is_scrap"));
                    updateRow.setObject("is_scrap", "y");
                } else {
                    updateRow.setObject("lpn_qty", d.getObject("lpn_qty"));
                }
                // lpn_rs 2 maps to qlty_stat 3 and any other result to 2; the third pass compares
                // lpn_rs with qlty_stat_old - 1 under the same mapping.
                if (d.getInt("lpn_rs") == 2) {
                    updateRow.setObject("qlty_stat", 3);
                } else {
                    updateRow.setObject("qlty_stat", 2);
                    // A zero-quantity row keeps the is_scrap 'y' set above.
                    if (!NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        updateRow.setObject("old_is_scrap", lpnRow.getObject("is_scrap"));
                        updateRow.setObject("is_scrap", "n");
                    }
                    // Shelf-life extension applies only to non-2 results: a rule whose sl_times
                    // equals the new review count adds rv_shelf_life days to the stored exp_date.
                    // Example: review_times 1 becomes 2, and a rule with sl_times 2 and
                    // rv_shelf_life 30 moves expiry 30 days later. Each match starts from the
                    // stored date, so if several rules match, the last one wins.
                    for (int i1 = 0; i1 < slLife.size(); i1++) {
                        DataRow life = slLife.get(i1);
                        if (life.getLong("sl_times") == lpnRow.getLong("review_times") + 1) {
                            updateRow.setObject("old_exp_date", lpnRow.getObject("exp_date"));
                            updateRow.setObject("exp_date", DateTimeUtils.addDays(lpnRow.getDate("exp_date"), life.getInt("rv_shelf_life")));
                        }
                    }
                }
                // An empty ext_lpn on the inspection row clears the stock row's ext_lpn; a filled
                // one leaves the stock value as it is, since ext_lpn is never copied over.
                if (d.notExistsOrIsEmpty("ext_lpn")) {
                    updateRow.setObject("old_ext_lpn", lpnRow.getObject("ext_lpn"));
                    updateRow.setNull("ext_lpn");
                }
                masterDaoHelper.updateTable("bs_lpn_stock", updateRow);
                // The LPN log records the quantity before (from the first-pass stock row) and
                // after, the new quality status, and the whole update row under bs_lpn_stock.
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setObject("org_code", lpnRow.getObject("org_code"));
                bsLogDto.getBody().setObject("evt_code", "EVT_QCS000016");
                bsLogDto.getBody().setObject("lpn_id", lpnRow.getObject("lpn_id"));
                bsLogDto.getBody().setObject("lpn_qty", updateRow.getObject("lpn_qty"));
                bsLogDto.getBody().setObject("lpn_qty_bf", lpnRow.getObject("lpn_qty"));
                bsLogDto.getBody().setString("ref_trx_code", clRow.getString("cl_code"));
                if (lpnRow.existsAndNotEmpty("lpn")) {
                    bsLogDto.getBody().setObject("lpn", lpnRow.getObject("lpn"));
                }
                bsLogDto.getBody().setObject("mtrl_code", lpnRow.getObject("mtrl_code"));
                if (lpnRow.existsAndNotEmpty("storeloc_code")) {
                    bsLogDto.getBody().setObject("storeloc_code", lpnRow.getObject("storeloc_code"));
                }
                bsLogDto.getBody().setObject("qlty_stat", updateRow.getObject("qlty_stat"));
                DataRow otherRow = bsLogDto.add("bs_lpn_stock");
                otherRow.addAll(updateRow);
                bsService.insertBsLog(bsLogDto);
            } else {
                //新增拆分LPN
                //增加批次库存并记录追踪表数据
                DataRow lpnStock = stockLpnMap.get(d.getString("ext_seq"));
                DataRow newLpnStock = new DataRowImpl();
                newLpnStock.addAll(lpnStock);
                // Identity, audit and quantity columns are dropped from the copy before a fresh
                // lpn_id is drawn from uuidHelper.
                newLpnStock.remove(new String[]{"global_id", "created_by", "created_date", "updated_by", "updated_date", "lpn_id", "init_lqty", "lpn_qty"});
                newLpnStock.setString("lpn_id", uuidHelper.next());
                if (d.getInt("lpn_rs") == 2) {
                    newLpnStock.setObject("qlty_stat", 3);
                } else {
                    newLpnStock.setObject("qlty_stat", 2);
                }
                if (d.existsAndNotEmpty("lpn")) {
                    newLpnStock.setObject("lpn", d.getObject("lpn"));
                }
                if (d.existsAndNotEmpty("lotno")) {
                    newLpnStock.setObject("lotno", d.getObject("lotno"));
                }
                // Quantities follow the same zero rule as the update branch and init_lqty equals
                // the starting quantity: lpn_qty 15 gives 15 and 15, while lpn_qty 0 with
                // scrap_qty 4 gives 4 and is_scrap 'y'. A non-zero row keeps the source's
                // is_scrap.
                if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                    newLpnStock.setObject("lpn_qty", d.getObject("scrap_qty"));
                    newLpnStock.setObject("init_lqty", d.getObject("scrap_qty"));
                    newLpnStock.setObject("is_scrap", "y");
                } else {
                    newLpnStock.setObject("lpn_qty", d.getObject("lpn_qty"));
                    newLpnStock.setObject("init_lqty", d.getObject("lpn_qty"));
                }
                if (d.notExistsOrIsEmpty("ext_lpn")) {
                    newLpnStock.setNull("ext_lpn");
                }
                // review_times is one above the source's count, the same increment applied to LPNs
                // updated in place.
                newLpnStock.setObject("review_times", lpnStock.getLong("review_times") + 1);
                masterDaoHelper.insertTable("bs_lpn_stock", newLpnStock);
                // Writing the new lpn_id into clLpnMap lets the third pass, and any later split
                // whose src_seq names this row, use the new id; a split whose src_seq names a
                // split row not yet reached in this pass sees that row's empty lpn_id.
                clLpnMap.get(d.getLong("seq")).setString("lpn_id", newLpnStock.getString("lpn_id"));
                DataRow addSplitRow = DataRowImpl.create();
                addSplitRow.setObject("lpn_id", newLpnStock.getObject("lpn_id"));
                // The split record links three ids: the new LPN, the source named by src_seq
                // (looked up by seq in clLpnMap, so src_seq must be numeric text) and the stock
                // LPN found through ext_seq.
                addSplitRow.setObject("src_lpn_id", clLpnMap.get(Long.valueOf(d.getString("src_seq"))).getObject("lpn_id"));
                addSplitRow.setObject("org_lpn_id", stockLpnMap.get(d.getString("ext_seq")).getObject("lpn_id"));
                masterDaoHelper.insertTable("bs_lpn_stock_split", addSplitRow);

                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setObject("org_code", d.getObject("org_code"));
                bsLogDto.getBody().setObject("evt_code", "EVT_QCS000016");
                bsLogDto.getBody().setObject("lpn_id", newLpnStock.getObject("lpn_id"));
                bsLogDto.getBody().setObject("lpn_qty", newLpnStock.getObject("lpn_qty"));
                bsLogDto.getBody().setString("ref_trx_code", clRow.getString("cl_code"));
                if (d.existsAndNotEmpty("lpn")) {
                    bsLogDto.getBody().setObject("lpn", d.getObject("lpn"));
                }
                bsLogDto.getBody().setString("mtrl_code", newLpnStock.getString("mtrl_code"));
                if (newLpnStock.existsAndNotEmpty("storeloc_code")) {
                    bsLogDto.getBody().setObject("storeloc_code", newLpnStock.getObject("storeloc_code"));
                }
                bsLogDto.getBody().setObject("qlty_stat", newLpnStock.getObject("qlty_stat"));
                DataRow otherRow = bsLogDto.add("bs_lpn_stock");
                // Only non-null columns of the new stock row go into the log section, whereas the
                // update branch copies its whole update row.
                newLpnStock.forEach((k, v) -> {
                    if (v != null) {
                        otherRow.setObject(k, v);
                    }
                });
                bsService.insertBsLog(bsLogDto);
            }
        });

        // One document log per sheet, written before the is_qctrx check so it is recorded even
        // when no transactions follow; its remark is the display name of the header's cl_rs from
        // columnMapHelper.
        BsLogDto bsDocLogDto = new BsLogDto();
        bsDocLogDto.getBody().setObject("org_code", dataRow.getObject("org_code"));
        bsDocLogDto.getBody().setObject("evt_code", "EVT_QCS000016");
        bsDocLogDto.getBody().setObject("doc_code", dataRow.getObject("cl_code"));
        bsDocLogDto.getBody().setInt("doc_src_type", 9);
        String clRsValue = columnMapHelper.getColumnValueName("cl_rs", clRow.getInt("cl_rs"));
        bsDocLogDto.getBody().setObject("remark", clRsValue);
        bsService.insertBsDocLog(bsDocLogDto);


        // A sheet with is_qctrx 'n' stops here: stock rows and logs are already written, but no
        // queue, material or location transactions are made.
        if (Objects.equals(clRow.getString("is_qctrx"), "n") == true) {
            return;
        }
        //插入历史表
        //插入先入先出队列
        //判定才更新实时库存
        long trxSeq = 1L;
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", clRow.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        // The transaction code is drawn from the BS_TRX_CODE rule only after the is_qctrx check,
        // so sheets that stop early use no code.
        String trxCode = bsService.createCode(codeParams);
        DataRow tempRow = DataRowImpl.create();
        //如果是复合料查询复合料信息
        sql = "select * from bs_complex_mtrl where org_code = :org_code and complex_mtrl_code = :mtrl_code";
        DataTable mtrlTable = masterDaoHelper.select(sql, dataRow);
        DataRow mtrlBoard = DataRowImpl.create();
        if (mtrlTable.isNotEmpty()) {
            Map<String, List<DataRowImpl>> mtrlMap = mtrlTable.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "mtrl_code")));
            mtrlMap.forEach((k, v) -> {
                v.forEach(d -> {
                    //数量
                    mtrlBoard.setLong(k, mtrlBoard.existsAndNotEmpty(k) ? mtrlBoard.getLong(k) + d.getLong("board_qty") : d.getLong("board_qty"));
                    tempRow.setString(k, k);
                });
            });
        }
        // A plain material gets a single entry with factor 1, so each LPN's queue rows carry the
        // sheet's own material.
        if (mtrlBoard.keySet().size() <= 0) {
            mtrlBoard.setLong(clRow.getString("mtrl_code"), 1L);
            tempRow.setString(clRow.getString("mtrl_code"), clRow.getString("mtrl_code"));
        }
        // The third pass walks lpns again: rows with lpn_id take the change branch and split rows
        // the add branch.
        for (int i = 0; i < lpns.size(); i++) {
            DataRow clLpnRow = lpns.get(i);
            if (clLpnRow.existsAndNotEmpty("lpn_id")) {
                DataRow lpnRow = clLpnMap.get(clLpnRow.getLong("seq"));
                // An existing LPN produces rows only if its inspected quantity differs from the
                // pre-confirmation stock quantity or its result differs from qlty_stat_old - 1.
                // Example: stock 100, inspected 100, lpn_rs 2, qlty_stat_old 3 gives nothing;
                // inspected 90 gives queue rows and a transaction.
                if (!NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), lpnRow.getNumeric("lpn_qty")) || (clLpnRow.getInt("lpn_rs") != (clLpnRow.getInt("qlty_stat_old")) - 1)) {
                    //LPN变更检验前数量 更新先入先出以及库存表
                    BigDecimal diffQty = NumberUtils.subtract(lpnRow.getNumeric("lpn_qty"), clLpnRow.getNumeric("lpn_qty"));
                    for (Map.Entry<String, Object> entry : mtrlBoard.entrySet()) {
                        String mtrlCode = tempRow.getString(entry.getKey());
                        Long boardQty = (Long) entry.getValue();

                        DataRow lpnBsQueue = DataRowImpl.create();
                        // Each queue row takes its own queue_inc sequence value and the server
                        // time.
                        lpnBsQueue.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                        lpnBsQueue.setObject("org_code", clRow.getObject("org_code"));
                        lpnBsQueue.setObject("trx_code", trxCode);
                        lpnBsQueue.setObject("trx_seq", trxSeq++);
                        lpnBsQueue.setObject("trx_date", masterDaoHelper.getServerDateTime());
                        lpnBsQueue.setObject("trx_by", requestHelper.getUser().getUserCode());
                        // Type code: QCS0004 for lpn_rs 2, QCS0003 otherwise, and QCS0005 whenever
                        // the inspected quantity is 0, overriding both.
                        if (clLpnRow.getInt("lpn_rs") == 2) {
                            lpnBsQueue.setObject("trx_type", "QCS0004");
                        } else {
                            lpnBsQueue.setObject("trx_type", "QCS0003");
                        }
                        if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                            lpnBsQueue.setObject("trx_type", "QCS0005");
                        }
                        lpnBsQueue.setObject("o_inf_type", 1);
                        lpnBsQueue.setObject("mtrl_code", mtrlCode);
                        // The queue quantity is the whole inspected quantity times the component
                        // factor, not diffQty; a zero quantity uses scrap_qty instead, so
                        // scrap_qty 6 with factor 5 queues 30.
                        lpnBsQueue.setObject("quantity", NumberUtils.multiply(clLpnRow.getNumeric("lpn_qty"), boardQty.longValue()));
                        if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                            //标识作废
                            lpnBsQueue.setObject("quantity", NumberUtils.multiply(clLpnRow.getNumeric("scrap_qty"), boardQty.longValue()));
                        }
                        if (clRow.existsAndNotEmpty("sup_code")) {
                            lpnBsQueue.setObject("sup_code", clRow.getString("sup_code"));
                        }
                        lpnBsQueue.setObject("ref_trx_code", clRow.getString("cl_code"));
                        if (clRow.existsAndNotEmpty("ref_trx_seq")) {
                            lpnBsQueue.setObject("ref_trx_seq", clRow.getString("ref_trx_seq"));
                        }
                        lpnBsQueue.setString("lpn_id", lpnRow.getString("lpn_id"));
                        if (lpnRow.existsAndNotEmpty("lpn")) {
                            lpnBsQueue.setString("lpn", lpnRow.getString("lpn"));
                        }
                        if (lpnRow.existsAndNotEmpty("lotno")) {
                            lpnBsQueue.setString("lotno", lpnRow.getString("lotno"));
                        }
                        if (lpnRow.existsAndNotEmpty("store_code")) {
                            lpnBsQueue.setString("store_code", lpnRow.getString("store_code"));
                        }
                        if (lpnRow.existsAndNotEmpty("sku_code")) {
                            lpnBsQueue.setString("sku_code", lpnRow.getString("sku_code"));
                        }
                        if (lpnRow.existsAndNotEmpty("lotno")) {
                            lpnBsQueue.setString("erp_lotno", lpnRow.getString("lotno"));
                        }

                        // The RMA code, if present, is the lpnattr_value of the LPN's lpnattr_type
                        // 1 attribute, looked up again for each component row.
                        String rmaSql = "select w.* from bs_lpn_attr w where w.lpn_id=:lpn_id and lpnattr_type=1 ";
                        DataRow rmaDb = masterDaoHelper.selectOne(rmaSql, lpnRow);
                        if (rmaDb != null) {
                            lpnBsQueue.setString("rma_code", rmaDb.getString("lpnattr_value"));
                        }

                        // ref_trx_seq first takes the header's value and is then overwritten with
                        // the LPN seq, so queue rows carry the LPN seq.
                        lpnBsQueue.setString("ref_trx_code", clRow.getString("cl_code"));
                        lpnBsQueue.setObject("ref_trx_seq", clLpnRow.getObject("seq"));
                        lpnBsQueue.setObject("opt_src_type", 84);
                        // Queue rows start unposted: trx_post 'n', post_num 0, is_del 'n'.
                        lpnBsQueue.setObject("trx_post", "n");
                        lpnBsQueue.setObject("post_num", 0);
                        lpnBsQueue.setObject("is_del", "n");
                        masterDaoHelper.insertTable("bs_queue", lpnBsQueue);
                    }

                    // Material and location transactions are written once per LPN rather than per
                    // component, with the sheet's own mtrl_code, and only when the quantity
                    // changed.
                    if (!(NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), lpnRow.getNumeric("lpn_qty")))) {
                        //库存变更
                        DataRow tranRow = DataRowImpl.create();
                        tranRow.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
                        tranRow.setString("org_code", clRow.getString("org_code"));
                        tranRow.setString("trx_code", trxCode);
                        tranRow.setLong("trx_seq", trxSeq++);
                        if (clLpnRow.getInt("lpn_rs") == 2) {
                            tranRow.setObject("trx_type", "QCS0004");
                        } else {
                            tranRow.setObject("trx_type", "QCS0003");
                        }
                        if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                            tranRow.setObject("trx_type", "QCS0005");
                        }
                        tranRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                        tranRow.setString("trx_by", requestHelper.getUser().getUserCode());
                        tranRow.setInt("opt_src_type", 84);
                        tranRow.setNumeric("trx_qty", diffQty);
                        tranRow.setInt("io_type", 2);
                        tranRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                        if (lpnRow.existsAndNotEmpty("lpn")) {
                            tranRow.setString("lpn", lpnRow.getString("lpn"));
                        }
                        if (lpnRow.existsAndNotEmpty("lotno")) {
                            tranRow.setString("lotno", lpnRow.getString("lotno"));
                        }
                        if (lpnRow.existsAndNotEmpty("store_code")) {
                            tranRow.setString("store_code", lpnRow.getString("store_code"));
                        }
                        if (lpnRow.existsAndNotEmpty("sku_code")) {
                            tranRow.setString("sku_code", lpnRow.getString("sku_code"));
                        }
                        tranRow.setString("ref_trx_code", clRow.getString("cl_code"));
                        tranRow.setObject("ref_trx_seq", clLpnRow.getObject("seq"));
                        tranRow.setString("mtrl_code", clRow.getString("mtrl_code"));
                        tranRow.setString("is_vmtran", "n");
                        masterDaoHelper.insertTable("bs_mtrl_tran", tranRow);

                        // A location transaction is added only when the stock row has a
                        // storeloc_code, with the same diffQty and io_type 2.
                        if (lpnRow.existsAndNotEmpty("storeloc_code")) {
                            DataRow storclocRow = DataRowImpl.create();
                            storclocRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                            storclocRow.setObject("org_code", clRow.getString("org_code"));
                            storclocRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                            storclocRow.setString("trx_by", requestHelper.getUser().getUserCode());
                            storclocRow.setInt("opt_src_type", 84);
                            storclocRow.setObject("trx_qty", diffQty);
                            storclocRow.setObject("io_type", 2);
                            storclocRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                            if (lpnRow.existsAndNotEmpty("lpn")) {
                                storclocRow.setString("lpn", lpnRow.getString("lpn"));
                            }
                            if (lpnRow.existsAndNotEmpty("lotno")) {
                                storclocRow.setString("lotno", lpnRow.getString("lotno"));
                            }
                            if (lpnRow.existsAndNotEmpty("store_code")) {
                                storclocRow.setString("store_code", lpnRow.getString("store_code"));
                            }
                            if (lpnRow.existsAndNotEmpty("sku_code")) {
                                storclocRow.setString("sku_code", lpnRow.getString("sku_code"));
                            }
                            if (lpnRow.existsAndNotEmpty("storeloc_code")) {
                                storclocRow.setString("storeloc_code", lpnRow.getString("storeloc_code"));
                            }
                            storclocRow.setObject("mtrl_code", clRow.getObject("mtrl_code"));
                            masterDaoHelper.insertTable("bs_storeloc_tran", storclocRow);
                        }
                    }
                }
            } else {
                //新增LPN 考虑拆分LPN，
                //增加库存
                DataRow lpnSrcRow = stockLpnMap.get(clLpnRow.getString("ext_seq"));
                DataRow lpnRow = clLpnMap.get(clLpnRow.getLong("seq"));

                // The whole quantity is added with io_type 1: lpn_qty, or scrap_qty when lpn_qty
                // is 0. Example: lpn_qty 0 and scrap_qty 8 add 8 as QCS0005; if both are 0, queue
                // rows are still written but no transactions.
                BigDecimal diffQty = clLpnRow.getNumeric("lpn_qty");
                if (NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
                    diffQty = clLpnRow.getNumeric("scrap_qty");
                }

                for (Map.Entry<String, Object> entry : mtrlBoard.entrySet()) {
                    String mtrlCode = tempRow.getString(entry.getKey());
                    Long boardQty = (Long) entry.getValue();
                    DataRow lpnBsQueue = DataRowImpl.create();
                    lpnBsQueue.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                    lpnBsQueue.setObject("org_code", clRow.getObject("org_code"));
                    lpnBsQueue.setObject("trx_code", trxCode);
                    lpnBsQueue.setObject("trx_seq", trxSeq++);
                    lpnBsQueue.setObject("trx_date", masterDaoHelper.getServerDateTime());
                    lpnBsQueue.setObject("trx_by", requestHelper.getUser().getUserCode());
                    if (clLpnRow.getInt("lpn_rs") == 2) {
                        lpnBsQueue.setObject("trx_type", "QCS0004");
                    } else {
                        lpnBsQueue.setObject("trx_type", "QCS0003");
                    }
                    if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        lpnBsQueue.setObject("trx_type", "QCS0005");
                    }
                    lpnBsQueue.setObject("o_inf_type", 1);
                    lpnBsQueue.setObject("mtrl_code", mtrlCode);
                    lpnBsQueue.setObject("quantity", NumberUtils.multiply(diffQty, boardQty.longValue()));
                    if (clRow.existsAndNotEmpty("sup_code")) {
                        lpnBsQueue.setObject("sup_code", clRow.getString("sup_code"));
                    }
                    // A header with cl_rs 1, a positive ssng_qty and a bad_store_code sends the
                    // queue row to bad_store_code, but a store_code on the source stock row, set
                    // just below, replaces it.
                    if (clRow.getInt("cl_rs") == 1 && clRow.existsAndNotEmpty("ssng_qty") &&
                            NumberUtils.greater(clRow.getNumeric("ssng_qty"), BigDecimal.ZERO) && clRow.existsAndNotEmpty("bad_store_code")) {
                        lpnBsQueue.setObject("store_code", clRow.getString("bad_store_code"));
                    }
                    lpnBsQueue.setObject("ref_trx_code", clRow.getString("cl_code"));
                    if (clRow.existsAndNotEmpty("ref_trx_seq")) {
                        lpnBsQueue.setObject("ref_trx_seq", clRow.getString("ref_trx_seq"));
                    }
                    lpnBsQueue.setString("lpn_id", lpnRow.getString("lpn_id"));
                    if (clLpnRow.existsAndNotEmpty("lpn")) {
                        lpnBsQueue.setString("lpn", clLpnRow.getString("lpn"));
                    }
                    if (clLpnRow.existsAndNotEmpty("lotno")) {
                        lpnBsQueue.setString("lotno", clLpnRow.getString("lotno"));
                    }
                    if (lpnSrcRow.existsAndNotEmpty("store_code")) {
                        lpnBsQueue.setString("store_code", lpnSrcRow.getString("store_code"));
                    }
                    if (lpnSrcRow.existsAndNotEmpty("sku_code")) {
                        lpnBsQueue.setString("sku_code", lpnSrcRow.getString("sku_code"));
                    }
                    if (lpnSrcRow.existsAndNotEmpty("lotno")) {
                        lpnBsQueue.setString("erp_lotno", lpnSrcRow.getString("lotno"));
                    }

                    String rmaSql = "select w.* from bs_lpn_attr w where w.lpn_id=:lpn_id and lpnattr_type=1 ";
                    DataRow rmaDb = masterDaoHelper.selectOne(rmaSql, lpnSrcRow);
                    if (rmaDb != null) {
                        lpnBsQueue.setString("rma_code", rmaDb.getString("lpnattr_value"));
                    }

                    lpnBsQueue.setString("ref_trx_code", clRow.getString("cl_code"));
                    lpnBsQueue.setObject("ref_trx_seq", clLpnRow.getObject("seq"));
                    lpnBsQueue.setObject("opt_src_type", 84);
                    lpnBsQueue.setObject("trx_post", "n");
                    lpnBsQueue.setObject("post_num", 0);
                    lpnBsQueue.setObject("is_del", "n");
                    masterDaoHelper.insertTable("bs_queue", lpnBsQueue);
                }
                //库存变更
                if (!(NumberUtils.equal(diffQty, BigDecimal.ZERO))) {
                    DataRow tranRow = DataRowImpl.create();
                    tranRow.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
                    tranRow.setString("org_code", clRow.getString("org_code"));
                    tranRow.setString("trx_code", trxCode);
                    tranRow.setLong("trx_seq", trxSeq++);
                    if (clLpnRow.getInt("lpn_rs") == 2) {
                        tranRow.setObject("trx_type", "QCS0004");
                    } else {
                        tranRow.setObject("trx_type", "QCS0003");
                    }
                    if (NumberUtils.equal(clLpnRow.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        tranRow.setObject("trx_type", "QCS0005");
                    }
                    tranRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                    tranRow.setString("trx_by", requestHelper.getUser().getUserCode());
                    tranRow.setInt("opt_src_type", 84);
                    tranRow.setNumeric("trx_qty", diffQty);
                    tranRow.setInt("io_type", 1);
                    tranRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                    if (clLpnRow.existsAndNotEmpty("lpn")) {
                        tranRow.setString("lpn", clLpnRow.getString("lpn"));
                    }
                    if (clLpnRow.existsAndNotEmpty("lotno")) {
                        tranRow.setString("lotno", clLpnRow.getString("lotno"));
                    }
                    if (lpnSrcRow.existsAndNotEmpty("store_code")) {
                        tranRow.setString("store_code", lpnSrcRow.getString("store_code"));
                    }
                    if (lpnSrcRow.existsAndNotEmpty("sku_code")) {
                        tranRow.setString("sku_code", lpnSrcRow.getString("sku_code"));
                    }
                    tranRow.setString("ref_trx_code", clRow.getString("cl_code"));
                    tranRow.setObject("ref_trx_seq", clLpnRow.getObject("seq"));
                    // The transaction's mtrl_code is the sheet material even when queue rows are
                    // split per component.
                    tranRow.setString("mtrl_code", clRow.getString("mtrl_code"));
                    tranRow.setString("is_vmtran", "n");
                    masterDaoHelper.insertTable("bs_mtrl_tran", tranRow);
                    // The location transaction follows the source stock row: it is written only
                    // when that row has a storeloc_code, and it carries the added quantity with
                    // io_type 1.
                    if (lpnSrcRow.existsAndNotEmpty("storeloc_code")) {
                        DataRow storclocRow = DataRowImpl.create();
                        storclocRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                        storclocRow.setObject("org_code", clRow.getString("org_code"));
                        storclocRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                        storclocRow.setString("trx_by", requestHelper.getUser().getUserCode());
                        storclocRow.setInt("opt_src_type", 84);
                        storclocRow.setObject("trx_qty", diffQty);
                        storclocRow.setObject("io_type", 1);
                        storclocRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                        if (clLpnRow.existsAndNotEmpty("lpn")) {
                            storclocRow.setString("lpn", clLpnRow.getString("lpn"));
                        }
                        if (clLpnRow.existsAndNotEmpty("lotno")) {
                            storclocRow.setString("lotno", clLpnRow.getString("lotno"));
                        }
                        if (lpnSrcRow.existsAndNotEmpty("store_code")) {
                            storclocRow.setString("store_code", lpnSrcRow.getString("store_code"));
                        }
                        if (lpnSrcRow.existsAndNotEmpty("sku_code")) {
                            storclocRow.setString("sku_code", lpnSrcRow.getString("sku_code"));
                        }
                        if (lpnSrcRow.existsAndNotEmpty("storeloc_code")) {
                            storclocRow.setString("storeloc_code", lpnSrcRow.getString("storeloc_code"));
                        }
                        storclocRow.setObject("mtrl_code", clRow.getObject("mtrl_code"));
                        masterDaoHelper.insertTable("bs_storeloc_tran", storclocRow);
                    }
                }
            }
        }
    }
}
