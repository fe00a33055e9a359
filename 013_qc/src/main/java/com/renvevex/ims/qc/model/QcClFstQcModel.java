/*
 * Backs the first-piece inspection checklist: a master model over qc_cl with child models for
 * project lines (and their attachments), labels, process records and unapply logs, plus row hooks
 * for submit, unsubmit and confirm. Submitting a checklist opens an exce_084 exception row in
 * bs_exce_handle for its manufacturing order and sends an IoT stop command. Unsubmitting or
 * confirming closes that open row and sends a start command. Confirming can also close or open an
 * exce_080 row, record a qc_cl_cfm confirmation and report the first-piece result to the order or
 * work process. The POST endpoints check parameters and URL authority before delegating to the QC
 * and MES services.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.BsLinkCommonService;
import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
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

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registers the model under the path "qc/qcClFstQc" with attachment support switched on; the
 * request mappings below are declared inside this model.
 */
@DataModel(value = "qc/qcClFstQc", supportAtt = true)
public class QcClFstQcModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    /**
     * Shared QC checklist service. Most calls to it here pass the integer 4, the same value the
     * base query filters lau_type on under menu qc1400.001.
     */
    @Autowired
    private QcClService qcClService;

    @Autowired
    private QcMrbService qcMrbService;

    @Autowired
    private QcClCommonService qcClCommonService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Label checks: checkForScrap during confirm when MES is enabled, and checkForQc in getLbInfo.
     */
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    /**
     * Receives the first-piece result at the end of confirm, through either wpFirstPiece or
     * moFirstPiece.
     */
    @Autowired
    private BsLinkCommonService bsLinkCommonService;

    /**
     * Gets a stop command each time an exception row is inserted here and a start command each
     * time one is closed.
     */
    @Autowired
    private IotExceHandleManageService iotExceHandleManageService;

    /**
     * Called only once, at the end of confirmRow, inside checkCustomInterfaceCall.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;

    /**
     * Child models are attached in the order written. The attachment model dt_atts is added to the
     * project-line model before that model is added to this one, so it hangs under each project
     * line rather than under the header.
     */
    public QcClFstQcModel() {
        super.setModelCode("qc_cl");
        // Builds the header query on each select. It ends in "where 1 = 1" so extra filters can
        // always be appended as " and ..." without checking whether a where clause already exists.
        super.setBaseSelectSqlProvider(eventObject -> {
            StringBuilder bsSql = new StringBuilder("select qc_cl.*,\n" +
                    "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.is_use_sku,bs_mo.pspl_fst_type,\n" +
                    "bs_cust.cust_name, qc_mrb.mrb_rs, qc_tspl_type.tspl_type_name,qc_wp.wp_code wp_name,bs_pl.pl_name,\n" +
                    "qc_mtrl.spl_type_code, qc_spl_type.spl_type_name,\n" +
                    "ims_org.org_name,bs_mtrl_sku_hd.sku_name,\n" +
                    "au_user.user_name audit_user_name,\n" +
                    "sd_user.user_name sd_user_name,\n" +
                    "cl_user.user_name cl_user_name,\n" +
                    "unsd_user.user_name unsd_user_name,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name\n" +
                    "from\n" +
                    "qc_cl\n" +
                    "left join vi_created_name on qc_cl.created_by=vi_created_name.user_code\n" +
                    "left join vi_updated_name on qc_cl.updated_by=vi_updated_name.user_code\n" +
                    "left join ims_org on qc_cl.org_code = ims_org.org_code \n" +
                    "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = qc_cl.org_code and bs_mtrl_sku_hd.mtrl_code = qc_cl.mtrl_code and bs_mtrl_sku_hd.sku_code = qc_cl.sku_code \n" +
                    "left join bs_pl on qc_cl.org_code=bs_pl.org_code and qc_cl.pl_code=bs_pl.pl_code\n" +
                    "left join ims_user au_user on qc_cl.audit_user = au_user.user_code\n" +
                    "left join ims_user cl_user on qc_cl.cl_user = cl_user.user_code\n" +
                    "left join ims_user sd_user on qc_cl.sd_user = sd_user.user_code\n" +
                    "left join ims_user unsd_user on qc_cl.unsd_user = unsd_user.user_code\n" +
                    "left join bs_mtrl on qc_cl.org_code = bs_mtrl.org_code and qc_cl.mtrl_code = bs_mtrl.mtrl_code\n" +
                    "left join bs_cust on qc_cl.cust_code = bs_cust.cust_code\n" +
                    "left join qc_mtrl on qc_cl.org_code = qc_mtrl.org_code and qc_cl.mtrl_code = qc_mtrl.mtrl_code\n" +
                    "left join bs_wp qc_wp on qc_wp.org_code = qc_cl.org_code and qc_wp.wp_code = qc_cl.qc_wp_code\n" +
                    "left join bs_mo bs_mo on bs_mo.org_code = qc_cl.org_code and bs_mo.mo_code = qc_cl.mo_code\n" +
                    "left join qc_spl_type on qc_mtrl.spl_type_code = qc_spl_type.spl_type_code and qc_cl.org_code = qc_spl_type.org_code\n" +
                    "left join bs_inspect_loc on bs_inspect_loc.inspect_loc_code = qc_cl.inspect_loc_code and qc_cl.org_code = bs_inspect_loc.org_code\n" +
                    "left join qc_mrb on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code\n" +
                    "left join qc_tspl_type on qc_cl.tspl_type_code = qc_tspl_type.tspl_type_code and qc_cl.org_code = qc_tspl_type.org_code\n" +
                    " where  1 = 1");
            String menuCode = eventObject.getFixedParams().getString("menu_code");
            // Only this menu narrows the list to lau_type 4. Any other or missing menu_code leaves
            // the query unfiltered on lau_type.
            if ("qc1400.001".equals(menuCode)) {//首件检查
                bsSql.append(" and qc_cl.lau_type = 4");
            }
            return bsSql.toString();
        });

        // New headers start with zero package count, zero state, zero result and tspl_stat,
        // tspl_ctrl 2, cl_lb_type 1, and every yes/no flag set to "n".
        super.setDefaultValueProvider((values) -> {
            values.setInt("pack_cnt", 0);//物料包数
            values.setInt("cl_stat", 0);//状态
            values.setInt("cl_rs", 0);//检验结论
            values.setInt("tspl_stat", 0);
            values.setInt("tspl_ctrl", 2);
            values.setString("is_urgent", "n");//否
            values.setString("is_sts_qc", "n");//否
            values.setString("is_audit", "n");//否
            values.setString("is_mrb", "n");//否
            values.setInt("cl_lb_type", 1);
        });

        super.setUpdateWhereColumns(new String[]{"sd_mqty", "mtrl_code", "tspl_ctrl", "mg_type", "is_sts_qc", "cl_stat", "is_audit", "cl_rs", "qc_lev105e", "qc_lev1916", "mo_code", "qc_wp_code"});//可以修改的字段

        // Number rule on the submitted quantity; the flag value 512L is passed through unchanged
        // to the rule.
        super.addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 512L));
        // Each relation rule ties a column to the table its value must refer to. All the relation
        // rules in this model pass the same flag built by CoreUtils.bitOr(9L).
        super.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));//组织
        super.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "qc_mtrl", CoreUtils.bitOr(9L)));//物料
        super.addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));//供应商
        super.addVerificationRule(new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type", CoreUtils.bitOr(9L)));//送样类型

        // cl_code is generated for new headers rather than taken from the client.
        super.setAutoCodeColumns(new String[]{"cl_code"});
        // Project lines of a checklist, loaded by the parent's org_code and cl_code and joined to
        // names of the sampling project, scheme, tool and sub-material.
        SubDataModel qcsClPrjModel = new SubDataModel("qc_cl_prj");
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

        // New project lines get one sampling pass and val_src_type 1. The acceptance, rejection,
        // level and AQL values are set to null explicitly, so a new line starts with none of them.
        qcsClPrjModel.setDefaultValueProvider((values) -> {
            values.setInt("spl_count", 1);
            values.setNull("spl_ac");
            values.setNull("spl_re");
            values.setNull("spl_lev");
            values.setNull("aql");
            values.setInt("val_src_type", 1);
        });

        qcsClPrjModel.setUpdateWhereColumns(new String[]{"spl_sch_type", "spl_prj_code", "aql", "spl_sqty", "spl_ac", "spl_re", "spl_sch_code", "val_src_type", "spl_lev", "spl_item_rs", "sub_mtrl_code"});//可以修改的字段
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));//组织
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(9L)));//抽样项目
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(9L)));//抽样方案
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool", CoreUtils.bitOr(9L)));//检验工具
        qcsClPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 512L));//抽样次数
        // seq numbers project lines starting at 1. dt_atts and qc_cl_proc both find a project line
        // through it or through spl_prj_code.
        qcsClPrjModel.setAutoIncColumnCode("seq");//自增列
        qcsClPrjModel.setAutoIncBaseNum(1);//自增列基础值

        // Attachments of a single project line. They are stored in ims_atts and matched by
        // qc_cl_prj.global_id = att_ref_id for the given org_code, cl_code and seq. The join to
        // qc_cl_prj is an inner join, so attachments whose project line no longer exists are not
        // listed.
        SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        dtAttsModel.setTableName("ims_atts");
        dtAttsModel.setBaseSelectSql(
                "select ims_atts.*," +
                        "vi_created_name.created_name," +
                        "vi_updated_name.updated_name\n" +
                        "from ims_atts\n" +
                        "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
                        " join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ");
        qcsClPrjModel.add(dtAttsModel);
        add(qcsClPrjModel);

        // Label and lot rows of the checklist. The join to qc_cl supplies the header's mtrl_code,
        // because the SKU name lookup needs the material, and the label row only carries sku_code.
        SubDataModel qcsClLpnModel = new SubDataModel("qc_cl_lpn");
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
        // New label rows start with lpn_rs 0; confirm later reads lpn_rs as each label's result.
        qcsClLpnModel.setDefaultValueProvider((values) -> {
            values.setInt("lpn_rs", 0);
        });
        qcsClLpnModel.setUpdateWhereColumns(new String[]{"sku_code", "lotno", "lpn", "lpn_qty", "init_lqty", "lpn_rs"});

        // Label seq starts at 1 and is what qc_cl_proc.lpn_seq refers to.
        qcsClLpnModel.setAutoIncColumnCode("seq");//自增列
        qcsClLpnModel.setAutoIncBaseNum(1);//自增列基础值
        add(qcsClLpnModel);

        add(new ImsAttsDataModel());

        // Process records of the checklist. All four of the first joins are inner joins, so a
        // process row is hidden unless its project line, header, label (by lpn_seq) and sampling
        // project all exist. The material and NG item joins are left joins and may come back
        // empty.
        SubDataModel qcClProcModel = new SubDataModel("qc_cl_proc");
        qcClProcModel.setBaseSelectSql("select qc_cl_proc.*," +
                "qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code,qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name,bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n" +
                "inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n" +
                "inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n" +
                "inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n" +
                "inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code " +
                "left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code " +
                "left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code " +
                "where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code ");
        add(qcClProcModel);

        // Unapply history of the header, matched on the header's global_id and listed newest first
        // by unapplylog_inc.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * Fills in a default sort only when the client sent none. With "is_urgent desc", rows flagged
     * "y" sort before "n", and within each group the oldest created_date comes first.
     */
    @Override
    public void beforeSelect(SelectParams selectParams, DataRow mainDataRow) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("is_urgent desc,created_date asc");
        }

        // The request's menu code is copied into the main data row so later steps of the select
        // can read it from there.
        mainDataRow.setString("menu_code", selectParams.getMenuCode());//菜单编码

    }

    /**
     * The base checks run first. The early return then limits the QC check to header rows, so
     * child rows such as labels or project lines pass through unchecked here.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        if (!Objects.equals("qc_cl", event.getModel().getModelCode()))
            return;

        // Validates the header row for launch type 4 against the kind of update being made
        // (insert, modify and so on).
        qcClService.checkQcCl(event.getCurrentRow(), 4, event.getUpdateType());
    }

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
     * After the service submits the row, this makes sure an open exce_084 exception exists for the
     * order, and creates one and stops the line if none does.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        qcClService.submitRow(dataRow, 4);

        // 首件提交生成电子看板异常。
        DataRow exceParams = DataRowImpl.create();
        exceParams.setObject("org_code", dataRow.getObject("org_code"));
        exceParams.setObject("exce_code", "exce_084");
        // The exception code must be defined for the row's organisation. If it is not, the whole
        // submit fails with qc.msg.0664 after the service submit has already run in this call.
        final DataRow excRow = checkHelper.checkData("bs_exce", exceParams, 0L);
        if (null == excRow)
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0664", "exce_084", dataRow.getObject("org_code")));
        DataRow exceHandCheckParams = DataRowImpl.create();
        // Copies org_code and mo_code from the checklist; the query compares
        // bs_exce_handle.doc_code against mo_code.
        BsUtils.setColumnCodeAndValueFromRow(exceHandCheckParams, dataRow, new String[]{"org_code", "mo_code"});
        exceHandCheckParams.setObject("exce_hand_stat", 0);
        exceHandCheckParams.setObject("exce_code", "exce_084");
        // Looks for an open (state 0) exce_084 on the same order. The work process filter is added
        // only when the checklist has qc_wp_code. Example: with qc_wp_code W1, an open row for W2
        // on order M1 does not block a new row for W1. Without qc_wp_code, any open exce_084 on M1
        // blocks it.
        StringBuilder exceHandSql = new StringBuilder("select 1 from bs_exce_handle where org_code = :org_code and doc_code = :mo_code and exce_hand_stat =:exce_hand_stat and exce_code = :exce_code");
        if (dataRow.existsAndNotEmpty("qc_wp_code")) {
            exceHandSql.append(" and wp_code = :wp_code\n");
            exceHandCheckParams.setObject("wp_code", dataRow.getString("qc_wp_code"));
        }
        // A row is inserted only when the exception definition has is_valid "y" and no matching
        // open row exists. Otherwise submit finishes with no new row and no stop command.
        if (Objects.equals("y", excRow.getString("is_valid")) && !masterDaoHelper.hasData(exceHandSql.toString(), exceHandCheckParams)) {
            DataRow addExceRow = DataRowImpl.create();
            // The primary key comes from the exce_hand_inc sequence, not from the table.
            addExceRow.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
            addExceRow.setObject("org_code", dataRow.getString("org_code"));
            addExceRow.setObject("doc_code", dataRow.getString("mo_code"));
            addExceRow.setObject("exce_code", "exce_084");
            if (dataRow.existsAndNotEmpty("qc_wp_code")) {
                addExceRow.setObject("wp_code", dataRow.getString("qc_wp_code"));
            }
            //查询生产计划里的productionLine
            DataRow schParams = DataRowImpl.create();
            schParams.setString("org_code", dataRow.getString("org_code"));
            schParams.setString("mo_code", dataRow.getString("mo_code"));
            // The production line is copied from the order schedule when one exists and has
            // pl_code; otherwise pl_code stays unset.
            final DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", schParams, 0L);
            if (dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code")) {
                addExceRow.setString("pl_code", dsMoSched.getString("pl_code"));
            }
            addExceRow.setObject("mtrl_code", dataRow.getString("mtrl_code"));

            addExceRow.setObject("exce_hand_stat", 0);
            // 异常来源
            addExceRow.setObject("exce_src", 0);
            addExceRow.setObject("remark", dataRow.getString("cl_code"));
            // Default text carries the checklist code; the next step replaces it with the variant
            // that also names the work process when qc_wp_code is present.
            addExceRow.setObject("exce_info", messageHelper.getAsFormat("qc.msg.0665", dataRow.getString("cl_code")));
            if (dataRow.existsAndNotEmpty("qc_wp_code")) {
                addExceRow.setObject("exce_info", messageHelper.getAsFormat("qc.msg.0666", dataRow.getString("cl_code"), dataRow.getString("qc_wp_code")));
            }
            masterDaoHelper.insertTable("bs_exce_handle", addExceRow);
            // The row is given mo_code equal to doc_code before it is passed to the stop command,
            // so it carries the order under both column names.
            addExceRow.setString("mo_code", addExceRow.getString("doc_code"));
            iotExceHandleManageService.sendStopCommandByExce(addExceRow);
        }
    }

    /**
     * Reverses submit: after the service unsubmits the row, the open exce_084 for the same order
     * (and work process, if set) is closed and a start command is sent.
     */
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        qcClService.unSubmitRow(params, dataRow);
        DataRow exceHandCheckParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(exceHandCheckParams, dataRow, new String[]{"org_code", "mo_code"});
        exceHandCheckParams.setObject("exce_hand_stat", 0);
        exceHandCheckParams.setObject("exce_code", "exce_084");
        // Same order, state, code and work process filter as the duplicate check in submitRow, so
        // unsubmit finds the row that submit created. The listed columns are the ones used for the
        // update and the start command.
        StringBuilder exceHandSql = new StringBuilder("select exce_hand_inc,org_code,doc_code,exce_code,wp_code,pl_code,dev_code,sub_code,pos_code,exce_hand_user,exce_hand_method,exce_hand_stat " +
                " from bs_exce_handle where org_code = :org_code and doc_code = :mo_code and exce_hand_stat =:exce_hand_stat and exce_code = :exce_code ");
        if (dataRow.existsAndNotEmpty("qc_wp_code")) {
            exceHandSql.append(" and wp_code = :wp_code\n");
            exceHandCheckParams.setObject("wp_code", dataRow.getString("qc_wp_code"));
        }
        DataRow execHandleRow = masterDaoHelper.selectOne(exceHandSql.toString(), exceHandCheckParams);
        // When no open row matches, nothing is updated and no start command is sent.
        if (null != execHandleRow) {
            DataRow updateParams = DataRowImpl.create();
            updateParams.setInt("exce_hand_stat", 1); //修改异常处理状态
            // Closing records the server time, the current user, and a handling text naming the
            // checklist, or the checklist and work process.
            updateParams.setObject("exce_hand_cmp_date", masterDaoHelper.getServerDateTime());
            updateParams.setObject("exce_hand_user", requestHelper.getUser().getUserCode());
            updateParams.setObject("exce_hand_method", messageHelper.getAsFormat("qc.msg.0667", dataRow.getString("cl_code")));
            if (dataRow.existsAndNotEmpty("qc_wp_code")) {
                updateParams.setObject("exce_hand_method", messageHelper.getAsFormat("qc.msg.0668", dataRow.getString("cl_code"), dataRow.getString("qc_wp_code")));
            }
            // The fetched row's values for these columns, including its exce_hand_inc key, are
            // attached as old values to the update parameters before updateTable.
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, execHandleRow, new String[]{"exce_hand_stat", "exce_hand_user", "exce_hand_method", "exce_hand_inc"});
            masterDaoHelper.updateTable("bs_exce_handle", updateParams);
            execHandleRow.setString("mo_code", execHandleRow.getString("doc_code"));
            iotExceHandleManageService.sendStartCommandByExce(execHandleRow);
        }
    }

    /**
     * Runs the service confirm, then label scrap checks under MES. It reads the order and its
     * phase parameter qcsp0001, and either only records a pending confirmation or handles
     * exceptions, records the confirmation and reports the first-piece result. The custom
     * interface hook runs at the end in both cases.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        qcClService.confirmRow(dataRow);
        // The scrap check only runs when grantHelper.enableMes() returns true; it gets the order
        // and the checklist's labels.
        if (grantHelper.enableMes()) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", dataRow.getString("org_code"));
            checkParams.setString("mo_code", dataRow.getString("mo_code"));

            DataTable curLbs = new DataTable();
            String sql = "select lpn,lpn_qty,lpn_rs,scrap_qty from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            DataRow selectParams = DataRowImpl.create();
            selectParams.setString("org_code", dataRow.getString("org_code"));
            selectParams.setString("cl_code", dataRow.getString("cl_code"));
            DataTable lpns = masterDaoHelper.select(sql, selectParams);
            // Each label row is renamed into the MES label shape. Example: lpn L1, lpn_qty 10,
            // lpn_rs 2, scrap_qty 1 becomes lb_code L1, lb_qty 10, lbcl_rs 2, scrap_qty 1.
            lpns.forEach((d) -> {
                DataRow lpn = DataRowImpl.create();
                lpn.setString("lb_code", d.getString("lpn"));
                lpn.setNumeric("lb_qty", d.getNumeric("lpn_qty"));
                lpn.setInt("lbcl_rs", d.getInt("lpn_rs"));
                lpn.setNumeric("scrap_qty", d.getNumeric("scrap_qty"));
                curLbs.add((DataRowImpl) lpn);
            });
            checkParams.setObject("cur_lbs", curLbs);

            mesLbScanCheckService.checkForScrap(checkParams);
        }

        // The order row supplies phase_code for the parameter lookup, pspl_fst_type for the shift
        // and routing choices, and mo_code for the exce_080 row.
        String sql = "select phase_code, pspl_fst_type, mo_code from bs_mo where org_code =:org_code and mo_code = :mo_code";
        DataRow selectParams = DataRowImpl.create();
        selectParams.setString("org_code", dataRow.getString("org_code"));
        selectParams.setString("mo_code", dataRow.getString("mo_code"));
        DataRow moRow = masterDaoHelper.selectOne(sql, selectParams);

        // qcsp0001 is a comma-separated list for the order's phase. If any entry equals 1, confirm
        // only inserts a qc_cl_cfm row with state 0 and skips every exception and first-piece
        // step. Example: "2,1" matches and takes that path; "2" or an empty value takes the else
        // branch. An entry that is not an integer makes parseInt throw, and the confirm fails.
        String cfmValue = bsPhasePrmService.getString(dataRow.getString("org_code"), moRow.getString("phase_code"), "qcsp0001", false);
        if (!StringUtils.isEmpty(cfmValue) && Arrays.stream(cfmValue.split(",")).anyMatch(s -> Integer.parseInt(s) == 1)) {
            DataRow insertQcClCfm = DataRowImpl.create();
            insertQcClCfm.setObject("org_code", dataRow.getObject("org_code"));
            insertQcClCfm.setObject("cl_code", dataRow.getObject("cl_code"));
            insertQcClCfm.setObject("cl_cfm_stat", 0);//未确认
            masterDaoHelper.insertTable("qc_cl_cfm", insertQcClCfm);
        } else {
            // Closes the exce_084 opened at submit, using the same lookup as unSubmitRow but the
            // handling texts qc.msg.0669 and 0670.
            DataRow exceHandCheckParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(exceHandCheckParams, dataRow, new String[]{"org_code", "mo_code"});
            exceHandCheckParams.setObject("exce_hand_stat", 0);
            exceHandCheckParams.setObject("exce_code", "exce_084");
            StringBuilder exceHandSql = new StringBuilder("select exce_hand_inc,org_code,doc_code,exce_code,wp_code,pl_code,dev_code,sub_code,pos_code,exce_hand_user,exce_hand_method,exce_hand_stat " +
                    " from bs_exce_handle where org_code = :org_code and doc_code = :mo_code and exce_hand_stat =:exce_hand_stat and exce_code = :exce_code ");
            if (dataRow.existsAndNotEmpty("qc_wp_code")) {
                exceHandSql.append(" and wp_code = :wp_code\n");
                exceHandCheckParams.setObject("wp_code", dataRow.getString("qc_wp_code"));
            }
            DataRow execHandleRow = masterDaoHelper.selectOne(exceHandSql.toString(), exceHandCheckParams);
            if (null != execHandleRow) {
                DataRow updateParams = DataRowImpl.create();
                updateParams.setInt("exce_hand_stat", 1); //修改异常处理状态
                updateParams.setObject("exce_hand_cmp_date", masterDaoHelper.getServerDateTime());
                updateParams.setObject("exce_hand_user", requestHelper.getUser().getUserCode());
                updateParams.setObject("exce_hand_method", messageHelper.getAsFormat("qc.msg.0669", dataRow.getString("cl_code")));
                if (dataRow.existsAndNotEmpty("qc_wp_code")) {
                    updateParams.setObject("exce_hand_method", messageHelper.getAsFormat("qc.msg.0670", dataRow.getString("cl_code"), dataRow.getString("qc_wp_code")));
                }
                BsUtils.setOldColumnCodeAndValueFromRow(updateParams, execHandleRow, new String[]{"exce_hand_stat", "exce_hand_user", "exce_hand_method", "exce_hand_inc"});
                masterDaoHelper.updateTable("bs_exce_handle", updateParams);
                execHandleRow.setString("mo_code", execHandleRow.getString("doc_code"));
                iotExceHandleManageService.sendStartCommandByExce(execHandleRow);
            }

            // When cl_rs is 1, an open exce_080 on the same order and work process is also closed,
            // with a start command sent for it.
            if (dataRow.getInt("cl_rs") == 1) {
                exceHandCheckParams = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(exceHandCheckParams, dataRow, new String[]{"org_code", "mo_code"});
                exceHandCheckParams.setObject("exce_hand_stat", 0);
                exceHandCheckParams.setObject("exce_code", "exce_080");
                exceHandSql = new StringBuilder("select exce_hand_inc,org_code,doc_code,exce_code,wp_code,pl_code,dev_code,sub_code,pos_code,exce_hand_user,exce_hand_method,exce_hand_stat " +
                        " from bs_exce_handle where org_code = :org_code and doc_code = :mo_code and exce_hand_stat =:exce_hand_stat and exce_code = :exce_code ");
                if (dataRow.existsAndNotEmpty("qc_wp_code")) {
                    exceHandSql.append(" and wp_code = :wp_code\n");
                    exceHandCheckParams.setObject("wp_code", dataRow.getString("qc_wp_code"));
                }
                execHandleRow = masterDaoHelper.selectOne(exceHandSql.toString(), exceHandCheckParams);
                if (null != execHandleRow) {
                    DataRow updateParams = DataRowImpl.create();
                    updateParams.setInt("exce_hand_stat", 1); //修改异常处理状态
                    updateParams.setObject("exce_hand_cmp_date", masterDaoHelper.getServerDateTime());
                    updateParams.setObject("exce_hand_user", requestHelper.getUser().getUserCode());
                    updateParams.setObject("exce_hand_method", messageHelper.getAsFormat("qc.msg.0671", dataRow.getString("cl_code")));
                    if (dataRow.existsAndNotEmpty("qc_wp_code")) {
                        updateParams.setObject("exce_hand_method", messageHelper.getAsFormat("qc.msg.0672", dataRow.getString("cl_code"), dataRow.getString("qc_wp_code")));
                    }
                    BsUtils.setOldColumnCodeAndValueFromRow(updateParams, execHandleRow, new String[]{"exce_hand_stat", "exce_hand_user", "exce_hand_method", "exce_hand_inc"});
                    masterDaoHelper.updateTable("bs_exce_handle", updateParams);
                    execHandleRow.setString("mo_code", execHandleRow.getString("doc_code"));
                    iotExceHandleManageService.sendStartCommandByExce(execHandleRow);
                }
            }

            // Runs after the exce_084 close above. With cl_rs 2, the line first gets a start
            // command for exce_084 and then a stop command for the new exce_080.
            if (dataRow.getInt("cl_rs") == 2) {
                // 首件不合格。

                // 生成停线看板异常
                DataRow exceParams = DataRowImpl.create();
                exceParams.setObject("org_code", dataRow.getObject("org_code"));
                exceParams.setObject("exce_code", "exce_080");
                // A missing exce_080 definition for the organisation aborts the confirm with
                // qc.msg.0664.
                final DataRow excRow = checkHelper.checkData("bs_exce", exceParams, 0L);
                if (null == excRow)
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0664", "exce_080", dataRow.getObject("org_code")));
                exceHandCheckParams = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(exceHandCheckParams, dataRow, new String[]{"org_code", "mo_code"});
                exceHandCheckParams.setObject("exce_hand_stat", 0);
                exceHandCheckParams.setObject("exce_code", "exce_080");
                exceHandSql = new StringBuilder("select 1 from bs_exce_handle where org_code = :org_code and doc_code = :mo_code and exce_hand_stat =:exce_hand_stat and exce_code = :exce_code");
                if (dataRow.existsAndNotEmpty("qc_wp_code")) {
                    exceHandSql.append(" and wp_code = :wp_code\n");
                    exceHandCheckParams.setObject("wp_code", dataRow.getString("qc_wp_code"));
                }
                // Same duplicate rule as submit: insert only when the definition has is_valid "y"
                // and no open exce_080 exists for the order (and work process, if set). doc_code
                // here comes from the order row read above.
                if (Objects.equals("y", excRow.getString("is_valid")) && !masterDaoHelper.hasData(exceHandSql.toString(), exceHandCheckParams)) {
                    DataRow addExceRow = DataRowImpl.create();
                    addExceRow.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
                    addExceRow.setObject("org_code", dataRow.getString("org_code"));
                    addExceRow.setObject("doc_code", moRow.getString("mo_code"));
                    addExceRow.setObject("exce_code", "exce_080");
                    if (dataRow.existsAndNotEmpty("qc_wp_code")) {
                        addExceRow.setObject("wp_code", dataRow.getString("qc_wp_code"));
                    }
                    //查询生产计划里的productionLine
                    DataRow schParams = DataRowImpl.create();
                    schParams.setString("org_code", dataRow.getString("org_code"));
                    schParams.setString("mo_code", moRow.getString("mo_code"));
                    final DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", schParams, 0L);
                    if (dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code")) {
                        addExceRow.setString("pl_code", dsMoSched.getString("pl_code"));
                    }

                    addExceRow.setObject("mtrl_code", dataRow.getString("mtrl_code"));
                    addExceRow.setObject("exce_hand_stat", 0);
                    // 异常来源
                    addExceRow.setObject("exce_src", 0);
                    addExceRow.setObject("remark", dataRow.getString("cl_code"));
                    addExceRow.setObject("exce_info", messageHelper.getAsFormat("qc.msg.0646", dataRow.getString("cl_code")));
                    if (dataRow.existsAndNotEmpty("qc_wp_code")) {
                        addExceRow.setObject("exce_info", messageHelper.getAsFormat("qc.msg.0656", dataRow.getString("cl_code"), dataRow.getString("qc_wp_code")));
                    }
                    masterDaoHelper.insertTable("bs_exce_handle", addExceRow);
                    addExceRow.setString("mo_code", addExceRow.getString("doc_code"));
                    iotExceHandleManageService.sendStopCommandByExce(addExceRow);
                }
            }
            // The confirmation copies cl_rs as its state and records the confirming user and
            // server time. Example: cl_rs 2 gives cl_cfm_stat 2.
            DataRow insertQcClCfm = DataRowImpl.create();
            insertQcClCfm.setObject("org_code", dataRow.getObject("org_code"));
            insertQcClCfm.setObject("cl_code", dataRow.getObject("cl_code"));
            insertQcClCfm.setObject("cl_cfm_stat", dataRow.getObject("cl_rs"));
            insertQcClCfm.setObject("cl_cfm_by", requestHelper.getUser().getUserCode());
            insertQcClCfm.setObject("cl_cfm_date", masterDaoHelper.getServerDateTime());
            masterDaoHelper.insertTable("qc_cl_cfm", insertQcClCfm);

            // pspl_fst_rs carries the checklist result into the first-piece call, together with
            // the same label list built for the scrap check.
            DataRow fstParams = DataRowImpl.create();
            fstParams.setString("org_code", dataRow.getString("org_code"));
            fstParams.setString("cl_code", dataRow.getString("cl_code"));
            fstParams.setString("mo_code", dataRow.getString("mo_code"));
            fstParams.setInt("pspl_fst_rs", dataRow.getInt("cl_rs"));

            DataTable curLbs = new DataTable();
            sql = "select lpn,lpn_qty,lpn_rs,scrap_qty from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
            selectParams = DataRowImpl.create();
            selectParams.setString("org_code", dataRow.getString("org_code"));
            selectParams.setString("cl_code", dataRow.getString("cl_code"));
            DataTable lpns = masterDaoHelper.select(sql, selectParams);
            lpns.forEach((d) -> {
                DataRow lpn = DataRowImpl.create();
                lpn.setString("lb_code", d.getString("lpn"));
                lpn.setNumeric("lb_qty", d.getNumeric("lpn_qty"));
                lpn.setInt("lbcl_rs", d.getInt("lpn_rs"));
                lpn.setNumeric("scrap_qty", d.getNumeric("scrap_qty"));
                curLbs.add((DataRowImpl) lpn);
            });
            fstParams.setObject("cur_lbs", curLbs);

            // The header is re-read from the table, because shift_code and shift_time are taken
            // from the stored row, not from the submitted one.
            DataRow dataRowDb = checkHelper.checkData("qc_cl", dataRow, 1L);
            // Shift details are passed only for orders with pspl_fst_type 3 whose stored checklist
            // has a shift_code.
            if (dataRowDb.existsAndNotEmpty("shift_code") && moRow.getInt("pspl_fst_type") == 3) {
                fstParams.setString("pspl_shift_code", dataRowDb.getString("shift_code"));
                fstParams.setString("pspl_shift_time", dataRowDb.getString("shift_time"));
            }

            // Type 1 reports per work process with wp_code taken from qc_wp_code. Every other
            // type, including 3, reports at order level.
            if (moRow.getInt("pspl_fst_type") == 1) {
                fstParams.setString("wp_code", dataRow.getString("qc_wp_code"));
                bsLinkCommonService.wpFirstPiece(fstParams);
            } else {
                bsLinkCommonService.moFirstPiece(fstParams);
            }
        }

        checkHelper.checkCustomInterfaceCall(() -> {
            // 此处调用接口用于自定义模块
            qcServiceIntercept.qcSaveForClAuditApi(dataRow);
        });
    }

    /**
     * check_type must be present and the caller must have select authority on the organisation
     * before dispatch. Types 1 to 4 each call a service method with launch type 4. Any other
     * value, for example 5, fails with common.invalid.operator.type.
     */
    @ResponseBody
    @RequestMapping(value = "/selectQcClData", method = RequestMethod.POST)
    public DataRow selectQcClData(@RequestBody Params params) {
        checkHelper.checkParams(params, "check_type", 3L);

        int checkType = params.getInt("check_type");
        //权限控制
        authorityHelper.checkUrl("select", params.getString("org_code"));
        if (checkType == 1) {//获取项目数据和复合物料
            return qcClService.getPrjDataAndComplexMtrl(params, 4);
        } else if (checkType == 2) {//获取物料参数
            return qcClService.getMtrlParams(params, 4);
        } else if (checkType == 3) {//获取接收数和拒收数
            return qcClService.getAcre(params, 4);
        } else if (checkType == 4) {//获取1916结果
            return qcClService.get1916Result(params, 4);
        }

        throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
    }

    @ResponseBody
    @RequestMapping(value = "/queryProc", method = RequestMethod.POST)
    public DataTable queryProc(@RequestBody Params params) {
        // Requires organisation, material and checklist code, then returns the service's process
        // data after the select authority check.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        //权限控制
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcClService.queryProc(params);
    }

    @ResponseBody
    @RequestMapping(value = "/getLbInfo", method = RequestMethod.POST)
    public DataRow getLbInfo(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "scanlpn"}, 3L);
        //权限控制
        authorityHelper.checkUrl("select", params.getString("org_code"));
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        if (params.existsAndNotEmpty("mo_code")) {
            dataRow.setString("mo_code", params.getString("mo_code"));
        }
        DataTable curLbs = new DataTable();
        DataRow labelRow = DataRowImpl.create();
        labelRow.setString("lb_code", params.getString("scanlpn"));
        curLbs.add((DataRowImpl) labelRow);
        dataRow.setObject("cur_lbs", curLbs);
        DataRow resultRow = mesLbScanCheckService.checkForQc(dataRow);

        String sql = "select phase_code, pspl_fst_type from bs_mo where org_code =:org_code and mo_code = :mo_code";
        DataRow selectParams = DataRowImpl.create();
        selectParams.setString("org_code", DataRowUtils.getStringOrOld(params, "org_code"));
        // The order is taken from the label check's result, using its current or old mo_code, not
        // from the request. This way a scan without mo_code still resolves the order the label
        // belongs to.
        selectParams.setString("mo_code", DataRowUtils.getStringOrOld(resultRow, "mo_code"));
        DataRow moRow = masterDaoHelper.selectOne(sql, selectParams);
        if (moRow.getInt("pspl_fst_type") == 1) {
            resultRow.setString("is_pspl_fst", "y");
        }
        if (moRow.getInt("pspl_fst_type") == 3) {
            resultRow.setString("has_shift", "y");
        }
        return resultRow;
    }

    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        //权限控制
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.splitLpn(params, 4);
    }

    @ResponseBody
    @RequestMapping(value = "/editQcData", method = RequestMethod.POST)
    public DataRow editProc(@RequestBody Params params) {
        //权限控制
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.editQcData(params);
    }

    @ResponseBody
    @RequestMapping(value = "/getMtrlStdAtts", method = RequestMethod.POST)
    public DataTable getMtrlStdAtts(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"}, 3L);
        //权限控制
        authorityHelper.checkUrl("select", params.getString("org_code"));
        String sql = "select ims_atts.*  from ims_atts\n join qc_mtrl on qc_mtrl.global_id=ims_atts.att_ref_id where qc_mtrl.org_code=:org_code and qc_mtrl.mtrl_code=:mtrl_code ";
        DataTable mtrlAtts = masterDaoHelper.select(sql, params);
        return mtrlAtts;
    }

    /**
     * Only the "import" step adds checks after the base import: the base process check always
     * runs, and the sampling count check runs only when that left no errors. Example:
     * total_error_count 3 returns the result at once. Every other step goes straight to the base
     * import.
     */
    @Override
    protected DataRow internalImportData(DataRow params) {
        final String step = params.getString("step");
        if ("import".equals(step)) {
            final DataRow result = super.internalImportData(params);
            qcClService.importProcBaseCheck(params, result);
            if (result.getInt("total_error_count") > 0) {
                return result;
            }
            qcClService.importProcSplCountCheck(params, result);
            return result;
        }
        return super.internalImportData(params);
    }
}
