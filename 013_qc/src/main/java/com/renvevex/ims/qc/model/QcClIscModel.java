/*
 * Serves quality-check documents stored in qc_cl whose lau_type is 3, with their project,
 * license-plate, process and attachment rows, on top of the framework's MasterDataModel. The
 * constructor only sets up queries, default values and verification rules; the inherited flow then
 * calls back into beforeSelect and beforeUpdateRow, and the submit, unsubmit and confirm entry
 * points lead to the row hooks here. Most business rules are handed to QcClService, with the type
 * argument 3 wherever the service takes one. Confirming either opens an MRB record or rewrites the
 * plates in bs_lpn_stock, logs each change and, unless the header's is_qctrx is "n", queues stock
 * transactions. Each extra POST endpoint checks the caller's right on org_code before it does a
 * lookup, a plate split, an edit or a print-data build.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcMrbService;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsDisassyService;
import com.renvevex.ims.common.util.QcServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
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
 * The annotation registers the model under qc/qcClIsc with attachment support. confirm, submit and
 * unSubmit below only forward to inherited internal methods, while confirmRow, submitRow and
 * unSubmitRow are overridden here as the row-level hooks.
 */
@DataModel(value = "qc/qcClIsc", supportAtt = true)
public class QcClIscModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    /**
     * Holds the QC rules used by validation, submit, unsubmit, confirm, lookups and plate splits.
     * Every call in this class that takes a type argument passes 3, the same value the base query
     * filters lau_type on, so moving this model to another lau_type means changing all of them
     * together.
     */
    @Autowired
    private QcClService qcClService;
    /**
     * Used to write plate history through insertBsLog and document history through insertBsDocLog,
     * and to draw the transaction code from the BS_TRX_CODE numbering rule during confirmation.
     */
    @Autowired
    private BsService bsService;

    /**
     * Used only by getPrintData, to validate the requested label template; the row it returns
     * becomes the response that print_datas is added to.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    /**
     * confirmRow passes the whole current row to addMrb when is_mrb is "y" and cl_rs is 2, and in
     * that case this class makes no stock change.
     */
    @Autowired
    private QcMrbService qcMrbService;

    /**
     * Custom hook point called twice: after the confirmation work and after the print data are
     * built, each time wrapped in checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private QcServiceIntercept qcServiceIntercept;
    /**
     * Called from confirmRow only when WMS is enabled and the header's sd_trx_code names an
     * existing wms_disassy record of the same org.
     */
    @Autowired
    private WmsDisassyService wmsDisassyService;

    /**
     * Sets up the master query, defaults and rules first, then the sub-models. The project, plate
     * and process queries bind :org_code and :cl_code, and the project attachment query also binds
     * :seq, so those parameters have to be supplied under exactly these names.
     */
    public QcClIscModel() {
        setModelCode("qc_cl");
        // Every join is a left join, so a header is still listed when its material, supplier, user
        // or lookup rows are missing, with the joined name columns left null. ims_user is joined
        // four times under separate aliases to turn audit_user, cl_user, sd_user and unsd_user
        // into their own name columns, and qc_mrb is joined by cl_code and org_code to show
        // mrb_rs. The closing where clause keeps only lau_type 3 rows.
        setBaseSelectSql("select qc_cl.*,\n" +
                "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.is_use_sku, " +
                "bs_sup.sup_name, qc_mrb.mrb_rs, qc_tspl_type.tspl_type_name, qc_mtrl.spl_type_code, qc_spl_type.spl_type_name,\n" +
                "ims_org.org_name,bs_mtrl_sku_hd.sku_name,\n" +
                "au_user.user_name audit_user_name,\n" +
                "sd_user.user_name sd_user_name,\n" +
                "cl_user.user_name cl_user_name,\n" +
                "unsd_user.user_name unsd_user_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "qc_cl left join vi_created_name on qc_cl.created_by=vi_created_name.user_code\n" +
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
                " where qc_cl.lau_type = 3");
        // Values for a new header: pack count, status and result start at 0, every y/n flag starts
        // at "n", tspl_ctrl at 2 and cl_lb_type at 1.
        setDefaultValueProvider(values -> {
            values.setInt("pack_cnt", 0);
            values.setInt("cl_stat", 0);
            values.setInt("cl_rs", 0);
            values.setInt("tspl_stat", 0);
            values.setInt("tspl_ctrl", 2);
            values.setString("is_urgent", "n");
            values.setString("is_sts_qc", "n");
            values.setString("is_audit", "n");
            values.setString("is_mrb", "n");
            values.setInt("cl_lb_type", 1);
        });

        // Column names are handed to the framework's update-where setting as plain strings;
        // nothing here checks them against qc_cl, so a renamed column has to be changed in this
        // list by hand.
        setUpdateWhereColumns(new String[]{"sd_mqty", "mtrl_code", "tspl_ctrl", "mg_type", "is_sts_qc", "cl_stat",
                "is_audit", "sup_code", "cl_rs", "qc_lev105e", "qc_lev1916"});
        // sd_mqty is kept under a numeric rule. The relation rules that follow test uploaded codes
        // against their lookup tables, and all four use the same CoreUtils.bitOr(9L) value.
        addVerificationRule(new UpdateNumberVerificationRule("sd_mqty", 512L));
        //维护更新字段的关联字段信息是否合法，例如：上传org_code则判断是否有权限访问org_code下的数据
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // The material code is verified against qc_mtrl, not bs_mtrl, although the base query
        // takes the material name and unit from bs_mtrl.
        addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "qc_mtrl", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type", CoreUtils.bitOr(9L)));

        //自动编号
        setAutoCodeColumns(new String[]{"cl_code"});

        // Project rows of one check, limited to its org_code and cl_code and joined to their
        // project, sampling scheme, sampling tool and sub-material names.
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
        // New project rows start with spl_count 1 and val_src_type 1, while the acceptance,
        // rejection, level and aql values are set to null explicitly instead of being left out.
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

        //维护更新字段的关联字段信息是否合法，例如：上传org_code则判断是否有权限访问org_code下的数据
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // Project, scheme and tool codes on a project row are each verified against their own
        // table; the tool is checked against the vi_bs_spl_tool view that the query also joins.
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool", CoreUtils.bitOr(9L)));
        qcsClPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 512L));
        //自动编号
        qcsClPrjModel.setAutoIncColumnCode("seq");
        // seq is numbered from 1; the attachment sub-model below selects by :seq, so a project
        // row's attachments are found through its seq and global_id.
        qcsClPrjModel.setAutoIncBaseNum(1);

        // Attachments of one project row: ims_atts rows whose att_ref_id equals that project row's
        // global_id, reached through qc_cl_prj by org_code, cl_code and seq. The plain join drops
        // attachment rows whose project row no longer exists.
        SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        dtAttsModel.setTableName("ims_atts");
        dtAttsModel.setBaseSelectSql("select ims_atts.*,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from ims_atts\n" +
                "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
                " join qc_cl_prj on qc_cl_prj.global_id=ims_atts.att_ref_id " +
                "where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.seq = :seq ");
        // Added to the project sub-model, not to the master, so it sits one level below qc_cl_prj.
        qcsClPrjModel.add(dtAttsModel);

        add(qcsClPrjModel);

        // License-plate rows of a check. qc_cl is joined back in only so that the header's
        // mtrl_code can be used in the SKU name lookup together with the plate's sku_code.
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
        // New plate rows start with lpn_rs 0; the confirmation logic treats lpn_rs 2 differently
        // from every other value, this default included.
        qcsClLpnModel.setDefaultValueProvider(values -> values.setInt("lpn_rs", 0));
        qcsClLpnModel.setUpdateWhereColumns(new String[]{"sku_code", "lotno", "lpn", "lpn_qty", "init_lqty", "lpn_rs"});
        //自动编号
        qcsClLpnModel.setAutoIncColumnCode("seq");
        // seq starts at 1; qc_cl_proc points at a plate through lpn_seq, and confirmation keys its
        // working maps by seq and resolves src_seq through it, so seq values must stay stable once
        // process or split rows refer to them.
        qcsClLpnModel.setAutoIncBaseNum(1);

        add(qcsClLpnModel);

        // Process rows are read with inner joins, so a row is returned only when its project row
        // (matched by spl_prj_code), its header, its plate row (matched by lpn_seq) and its
        // bs_spl_prj row all exist; sub-material and defect item names are optional left joins.
        SubDataModel qcClProcModel = new SubDataModel("qc_cl_proc");
        qcClProcModel.setBaseSelectSql("select qc_cl_proc.*,qc_cl_prj.seq,qc_cl_prj.spl_sch_code,qc_cl.mtrl_code," +
                "qc_cl_lpn.lpn,qc_cl_lpn.lotno,qc_cl_lpn.sku_code,bs_spl_prj.spl_prj_name," +
                "bs_mtrl.mtrl_name sub_mtrl_name,bs_ng_item.ng_item_name from qc_cl_proc \n" +
                "inner join qc_cl_prj on qc_cl_prj.org_code= qc_cl_proc.org_code and qc_cl_prj.cl_code = qc_cl_proc.cl_code and qc_cl_prj.spl_prj_code = qc_cl_proc.spl_prj_code \n" +
                "inner join qc_cl on qc_cl.org_code= qc_cl_proc.org_code and qc_cl.cl_code = qc_cl_proc.cl_code \n" +
                "inner join qc_cl_lpn  on qc_cl_lpn.org_code= qc_cl_proc.org_code and qc_cl_lpn.cl_code = qc_cl_proc.cl_code and qc_cl_lpn.seq = qc_cl_proc.lpn_seq \n" +
                "inner join bs_spl_prj on bs_spl_prj.org_code= qc_cl_prj.org_code and bs_spl_prj.spl_prj_code = qc_cl_prj.spl_prj_code " +
                "left join bs_mtrl on bs_mtrl.org_code= qc_cl_proc.org_code and bs_mtrl.mtrl_code = qc_cl_proc.sub_mtrl_code " +
                "left join bs_ng_item on bs_ng_item.org_code= qc_cl_proc.org_code and bs_ng_item.ng_item_code = qc_cl_proc.ng_item_code " +
                "where qc_cl_proc.org_code = :org_code and qc_cl_proc.cl_code = :cl_code ");

        // Added directly under the header rather than under a plate or project row, even though
        // each process row points at both.
        add(qcClProcModel);


        // Header-level attachments, kept apart from the project-row attachments configured above.
        add(new ImsAttsDataModel());
    }

    /**
     * When the caller gives no order, urgent checks come first and then the oldest: in descending
     * order "y" sorts above "n", so is_urgent "y" rows lead, and created_date asc orders each
     * group from earliest creation. Any order the caller supplies replaces both keys.
     */
    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("is_urgent desc,created_date asc");
        }
    }

    /**
     * The inherited checks run first. The model code test limits checkQcCl to header rows, so
     * events for any other model code pass with only the inherited checks; the service also
     * receives type 3 and the update type.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject eventObject) {
        super.beforeUpdateRow(eventObject);
        if (Objects.equals("qc_cl", eventObject.getModel().getModelCode())) {
            // 通过标准检查
            qcClService.checkQcCl(eventObject.getCurrentRow(), 3, eventObject.getUpdateType());
        }
    }
    /**
     * Forwards to the inherited internalConfirm; confirmRow below is the overridden row hook.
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
     * All submit checks live in the service, called with the current row and type 3; the previous
     * values in oldParams are not used here.
     */
    protected void submitRow(DataRow oldParams, DataRow currentRow) {
        // 校验
        qcClService.submitRow(currentRow, 3);
    }

    /**
     * Unlike submitRow, both the previous and current values are handed over, and no type argument
     * is passed.
     */
    protected void unSubmitRow(DataRow oldParams, DataRow currentRow) {
        qcClService.unSubmitRow(oldParams, currentRow);
    }

    /**
     * Order of work: service validation, then either the MRB hand-off or the stock rewrite with
     * the optional WMS step, and last the custom interface call, which runs on both branches. An
     * exception from the validation stops this method before any stock or MRB change.
     */
    @Override
    protected void confirmRow(DataRow oldParams, DataRow currentRow) {
        // 校验
        qcClService.confirmRow(currentRow);
        // Both conditions must hold: is_mrb "y" with cl_rs 1, or cl_rs 2 with is_mrb "n", goes
        // down the stock branch instead.
        if (Objects.equals("y", currentRow.getString("is_mrb")) && currentRow.getInt("cl_rs") == 2) {
            qcMrbService.addMrb(currentRow);
        } else {

            // The stock rewrite and any transaction queueing happen before the WMS step, so
            // qcToDisassy runs after bs_lpn_stock has already been changed in this call.
            this.insertTrxQueueAndUpdateStock(currentRow);
            if (grantHelper.enableWms()) {
                // Only a header with a non-empty sd_trx_code can lead to disassembly; that code is
                // looked up as a disassy_code in the same org.
                if (currentRow.existsAndNotEmpty("sd_trx_code")) {
                    DataRow selectRow = DataRowImpl.create();
                    selectRow.setString("org_code", currentRow.getString("org_code"));
                    selectRow.setString("disassy_code", currentRow.getString("sd_trx_code"));
                    // The null check shows this lookup can return nothing; when no wms_disassy row
                    // matches, the disassembly step is skipped without error. The same selectRow
                    // is then cleared and refilled, so the service receives only org_code and
                    // cl_code.
                    DataRow disassyFlag = this.checkHelper.checkData("wms_disassy", selectRow, 0L);
                    if (null != disassyFlag) {
                        selectRow.clear();
                        selectRow.setString("org_code", currentRow.getString("org_code"));
                        selectRow.setString("cl_code", currentRow.getString("cl_code"));
                        wmsDisassyService.qcToDisassy(selectRow);
                    }
                }
            }
        }
        // Runs after either branch, so the hook sees the check after its MRB record or stock
        // changes have been made.
        this.checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcSaveForClAuditApi(currentRow));
    }

    /**
     * Dispatches a lookup by check_type: 1 calls getPrjDataAndComplexMtrl, 2 getMtrlParams, 3
     * getAcre and 4 get1916Result, each with type 3. Any other number, such as 5, raises a
     * BusinessException built from the common.invalid.operator.type message with that number.
     * check_type is verified before the select right is checked.
     */
    @ResponseBody
    @RequestMapping(value = "/selectQcClData", method = RequestMethod.POST)
    public DataRow selectQcClData(@RequestBody final Params params) {
        checkHelper.checkParams(params, "check_type", 3L);
        int checkType = params.getInt("check_type");
        authorityHelper.checkUrl("select", params.getString("org_code"));
        if (checkType == 1) {
            return qcClService.getPrjDataAndComplexMtrl(params, 3);
        } else if (checkType == 2) {
            return qcClService.getMtrlParams(params, 3);
        } else if (checkType == 3) {
            return qcClService.getAcre(params, 3);
        } else if (checkType == 4) {
            return qcClService.get1916Result(params, 3);
        } else {
            throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", params.getInt("check_type")));
        }
    }

    /**
     * Needs org_code, mtrl_code and cl_code plus the select right on org_code, then returns the
     * service's process table as it is.
     */
    @ResponseBody
    @RequestMapping(value = "/queryProc", method = RequestMethod.POST)
    public DataTable queryProc(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        return qcClService.queryProc(params);
    }

    /**
     * Checks the modify right rather than select; the required keys are the same as for queryProc,
     * and the service gets type 3.
     */
    @ResponseBody
    @RequestMapping(value = "/splitLpn", method = RequestMethod.POST)
    public DataRow splitLpn(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.splitLpn(params, 3);
    }

    /**
     * Same checks and type argument as splitLpn; only the service method differs.
     */
    @ResponseBody
    @RequestMapping(value = "/splitScrapLpn", method = RequestMethod.POST)
    public DataRow splitScrapLpn(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "cl_code"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.splitScrapLpn(params, 3);
    }

    /**
     * The method name differs from the /editQcData path. No required-parameter check runs here;
     * only the modify right on org_code is checked before editQcData receives the raw params.
     */
    @ResponseBody
    @RequestMapping(value = "/editQcData", method = RequestMethod.POST)
    public DataRow editProc(@RequestBody final Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        return qcClService.editQcData(params);
    }

    /**
     * Returns the attachments stored against the QC material definition: ims_atts rows whose
     * att_ref_id is the global_id of the qc_mtrl row for org_code and mtrl_code. A material
     * without a qc_mtrl row gives an empty table.
     */
    @ResponseBody
    @RequestMapping(value = "/getMtrlStdAtts", method = RequestMethod.POST)
    public DataTable getMtrlStdAtts(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));
        String sql = "select ims_atts.*  from ims_atts\n" +
                " join qc_mtrl on qc_mtrl.global_id=ims_atts.att_ref_id " +
                "where qc_mtrl.org_code=:org_code and qc_mtrl.mtrl_code=:mtrl_code ";
        DataTable mtrlAtts = this.masterDaoHelper.select(sql, params);
        return mtrlAtts;
    }

    /**
     * Only the "import" step gets extra checks. The inherited import runs first, then
     * importProcBaseCheck looks at params and the result; if total_error_count is above 0 the
     * result comes back at once, so importProcSplCountCheck runs only when the count is 0 or less.
     * Every other step goes straight to the inherited method.
     */
    @Override
    protected DataRow internalImportData(DataRow params) {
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

    /**
     * Builds label print rows for selected plates. mg_type picks the source: 1 merges registered
     * plates from bs_lpn_reg with the QC or MRB plate rows, while 2 and 3 read only the QC or MRB
     * plate rows. The rows go into print_datas on the row returned by checkLabelTempData, and the
     * print hook receives the final params and result.
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mg_type", "label_temp_code", "print_method", "select_data"}, 3L);
        authorityHelper.checkUrl("select", params.getString("org_code"));

        // Each selected row must carry seq, and lpn as well for mg_type 1. Only the first row's
        // mrb_code or cl_code decides which document is read, so all selected rows are expected to
        // come from one check or one MRB.
        DataTable selectData = params.getObject("select_data", DataTable.class);
        final DataRow result = bsLabelPrintService.checkLabelTempData(params);
        // Plate rows of a check, limited to the selected seq values; material and SKU names are
        // joined through the header's mtrl_code.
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
        // MRB plate rows, reached through qc_mrb back to the originating qc_cl for the material
        // code; the column list matches the check query, so either result gives the template the
        // same name columns.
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
        // Any mg_type other than 1, 2 or 3 leaves printDataTable null, skips the lotno_qty copy
        // and puts null into print_datas.
        int mgType = params.getInt("mg_type");
        DataTable printDataTable = null;
        // Registered plates are read first, looked up by the lpn values of the selection.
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
            DataRow inParams = DataRowImpl.create();
            List<String> lpnList = new ArrayList<>(16);
            selectData.forEach((x) -> {
                lpnList.add(x.getString("lpn"));
            });
            inParams.setObject("lpn_list", lpnList);
            inParams.setObject("org_code", params.getObject("org_code"));
            // Plates that were never registered are missing from this table; the QC or MRB rows
            // below fill them in.
            DataTable regLpnTable = masterDaoHelper.select(sql, inParams);

            inParams.clear();
            // inParams is cleared and reused, so the second query gets only seq_list, org_code and
            // one document key.
            List<Object> seqList = new ArrayList<>(16);
            selectData.forEach((x) -> {
                seqList.add(x.getObject("seq"));
            });
            inParams.setObject("seq_list", seqList);
            inParams.setObject("org_code", params.getObject("org_code"));
            // A non-empty mrb_code on the first row switches both the query and its key to the
            // MRB; otherwise cl_code is bound.
            if (selectData.get(0).existsAndNotEmpty("mrb_code")) {
                mtrlSql = mtrlMrbSql;
                inParams.setObject("mrb_code", selectData.get(0).getObject("mrb_code"));
            } else {
                inParams.setObject("cl_code", selectData.get(0).getObject("cl_code"));
            }
            DataTable qcLpnTable = masterDaoHelper.select(mtrlSql, inParams);
            // Merge rule for each QC or MRB row: when no registered row has the same lpn it is
            // appended; when one does but lpn_qty differs, the registered row is removed and the
            // QC row appended. Example: registered A at 100 and QC A at 60 leaves only the QC row
            // with 60, while QC A at 100 keeps the registered row with its supplier and country
            // names.
            if (qcLpnTable.isNotEmpty()) {
                qcLpnTable.forEach((x) -> {
                    // Only the first registered row with that lpn is compared.
                    Optional<DataRowImpl> findFirst = regLpnTable.stream().filter((y) -> {
                        return Objects.equals(y.getString("lpn"), x.getString("lpn"));
                    }).findFirst();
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
            printDataTable = regLpnTable;
            // The merged table is named bs_lpn_reg even when it holds QC or MRB rows, so the
            // template gets a single table name for mg_type 1.
            printDataTable.setTableName("bs_lpn_reg");

        } else if (mgType == 3) {
            // The mg_type 3 and 2 branches build identical queries; the only source is the QC or
            // MRB plate rows for the selected seq values.
            DataRow inParams = DataRowImpl.create();
            List<Object> seqList = new ArrayList<>(16);
            selectData.forEach((x) -> {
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
            // Named qc_cl_lpn even when the rows were read from qc_mrb_lpn.
            printDataTable.setTableName("qc_cl_lpn");
        } else if (mgType == 2) {
            // Same steps as the mg_type 3 branch, table name included.
            DataRow inParams = DataRowImpl.create();
            List<Object> seqList = new ArrayList<>(16);
            selectData.forEach((x) -> {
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
        // For plate-only prints the plate quantity is also exposed as lotno_qty, so lpn_qty 60
        // gives lotno_qty 60; mg_type 1 rows get no such column.
        if (mgType == 3 || mgType == 2) {
            printDataTable.forEach((x) -> {
                x.setObject("lotno_qty", x.getObject("lpn_qty"));
            });
        }
        result.setObject("print_datas", printDataTable);

        // The request URI is put into params only after all queries, so it reaches the print hook
        // but no query.
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        this.checkHelper.checkCustomInterfaceCall(() -> qcServiceIntercept.qcGetWebPrintDataApi(params, result));

        return result;
    }

    /**
     * Applies a confirmed check to stock. It reads the header and its plate rows, then in two
     * passes updates each existing plate in bs_lpn_stock or inserts a new stock plate for each
     * split row, logging every change and the document itself. Unless is_qctrx is "n", it then
     * draws one transaction code and writes bs_queue rows per plate and material, plus
     * bs_mtrl_tran and bs_storeloc_tran rows where a quantity moved. A plate row with lpn_id
     * stands for an existing stock plate; one without is a split whose root plate is found through
     * ext_seq.
     */
    private void insertTrxQueueAndUpdateStock(DataRow currentRow) {
        DataRow selectParams = DataRowImpl.create();
        selectParams.setString("org_code", currentRow.getString("org_code"));
        selectParams.setString("cl_code", currentRow.getString("cl_code"));
        // The header is read again from the table; cl_rs, is_qctrx, sup_code and ref_trx_seq below
        // come from this row, while the component query further down still binds currentRow.
        DataRow qcClRow = checkHelper.checkData("qc_cl", selectParams, 1L);
        String sql;
        // ext_seq ties a split row to its root plate, src_seq to the plate row it was split from,
        // and qlty_stat_old is compared with lpn_rs to detect a result change. The query binds
        // currentRow, so its org_code and cl_code are the keys.
        sql = "select org_code,cl_code,seq,lpn,lpn_id,lotno,sku_code,init_lqty,lpn_qty,lpn_rs,scrap_qty,sng_qty,sam_qty,sam_user,sam_date,ext_lpn,ref_lpn,ref_lpn_id,src_seq,ref_ext_lpn,ext_seq,qlty_stat_old from qc_cl_lpn where org_code=:org_code and cl_code=:cl_code";
        DataTable qcClLpnTable = masterDaoHelper.select(sql, currentRow);
        // Keyed by plate seq: for a plate with lpn_id it holds the stock row as read before any
        // update, otherwise a copy of the plate row itself; split rows receive their new lpn_id in
        // this map.
        Map<Long, DataRowImpl> clLpnStockRowMap = new HashMap<>(16);
        // Keyed by ext_seq, it holds the stock row of the root plate; when several plate rows with
        // lpn_id share an ext_seq, the last one read wins.
        Map<String, DataRowImpl> splitRowMap = new HashMap<>(16);
        // The maps are filled in a full pass of their own because the query has no order and a
        // split row may come before its root plate, while the second pass needs every root plate
        // already in splitRowMap.
        qcClLpnTable.forEach((d) -> {
            DataRow targetRow = null;
            DataRow rawRow = DataRowImpl.create();
            // A separate row is stored so that writing the new lpn_id into the map entry later
            // leaves d untouched; the final loop still sees an empty lpn_id on d and so treats the
            // row as a split.
            rawRow.addAll(d);
            if (d.existsAndNotEmpty("lpn_id")) {
                DataRow lpnRowParam = DataRowImpl.create();
                lpnRowParam.setString("lpn_id", d.getString("lpn_id"));
                lpnRowParam.setString("org_code", currentRow.getString("org_code"));
                lpnRowParam.setLong("check_type", 1L);
                lpnRowParam.setString("model_code", "bs_lpn_stock");
                //从原表获取最新数据
                targetRow = this.checkHelper.checkData(lpnRowParam);
                // Only rows with lpn_id register here, so a split row depends on a row with lpn_id
                // and the same ext_seq being in the same check; otherwise its lookup returns null.
                splitRowMap.put(d.getString("ext_seq"), (DataRowImpl) targetRow);
            }
            clLpnStockRowMap.put(d.getLong("seq"), null == targetRow ? (DataRowImpl) rawRow : (DataRowImpl) targetRow);
        });
        // Second pass: existing plates are updated in place, split rows become new bs_lpn_stock
        // rows.
        qcClLpnTable.forEach((d) -> {
            if (d.existsAndNotEmpty("lpn_id")) {
                DataRow lpnRow = clLpnStockRowMap.get(d.getLong("seq"));
                // The update row holds the new values together with the stock row's current ones
                // under old_ names, and the whole row is also stored in the history entry.
                DataRow addUpadlpnRow = DataRowImpl.create();
                addUpadlpnRow.setObject("old_lpn_id", lpnRow.getObject("lpn_id"));
                addUpadlpnRow.setObject("old_qlty_stat", lpnRow.getObject("qlty_stat"));
                addUpadlpnRow.setObject("old_lpn_qty", lpnRow.getObject("lpn_qty"));
                // A plate fully scrapped in QC shows lpn_qty 0, and its stock quantity becomes
                // scrap_qty instead: lpn_qty 0 with scrap_qty 40 sets stock lpn_qty to 40 and
                // is_scrap to "y".
                if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                    addUpadlpnRow.setObject("lpn_qty", d.getObject("scrap_qty"));
                    addUpadlpnRow.setObject("old_is_scrap", lpnRow.getObject("is_scrap"));
                    addUpadlpnRow.setObject("is_scrap", "y");
                } else {
                    addUpadlpnRow.setObject("lpn_qty", d.getObject("lpn_qty"));
                }
                // Result 2 maps to qlty_stat 3, and any other result maps to 2. The else branch
                // sets is_scrap back to "n" unless the lpn is scrapped (zero lpn_qty).
                if (d.getInt("lpn_rs") == 2) {
                    addUpadlpnRow.setObject("qlty_stat", 3);
                } else {
                    addUpadlpnRow.setObject("qlty_stat", 2);
                    if (!NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        addUpadlpnRow.setObject("old_is_scrap", lpnRow.getObject("is_scrap"));
                        addUpadlpnRow.setObject("is_scrap", "n");
                    }
                }
                // A plate row without ext_lpn clears ext_lpn on the stock plate, keeping the
                // previous value in old_ext_lpn.
                if (d.notExistsOrIsEmpty("ext_lpn")) {
                    addUpadlpnRow.setObject("old_ext_lpn", lpnRow.getObject("ext_lpn"));
                    addUpadlpnRow.setNull("ext_lpn");
                }
                this.masterDaoHelper.updateTable("bs_lpn_stock", addUpadlpnRow);
                //更新lpn库存履历
                BsLogDto bsLogDto = new BsLogDto();
                // lpn_qty_bf comes from the stock row read in the first pass, so it is the
                // quantity before this update, for example 100 before and 60 after.
                bsLogDto.getBody().setObject("org_code", lpnRow.getObject("org_code"));
                bsLogDto.getBody().setObject("evt_code", "EVT_QCS000017");
                bsLogDto.getBody().setObject("lpn_id", lpnRow.getObject("lpn_id"));
                bsLogDto.getBody().setObject("lpn_qty", addUpadlpnRow.getObject("lpn_qty"));
                bsLogDto.getBody().setObject("lpn_qty_bf", lpnRow.getObject("lpn_qty"));
                bsLogDto.getBody().setString("ref_trx_code", qcClRow.getString("cl_code"));
                if (lpnRow.existsAndNotEmpty("lpn")) {
                    bsLogDto.getBody().setObject("lpn", lpnRow.getObject("lpn"));
                }
                bsLogDto.getBody().setObject("mtrl_code", lpnRow.getObject("mtrl_code"));
                if (lpnRow.existsAndNotEmpty("storeloc_code")) {
                    bsLogDto.getBody().setObject("storeloc_code", lpnRow.getObject("storeloc_code"));
                }
                bsLogDto.getBody().setObject("qlty_stat", addUpadlpnRow.getObject("qlty_stat"));
                // The row returned by add is filled with every changed value, the old_ columns
                // included.
                DataRow nLpnRow = bsLogDto.add("bs_lpn_stock");
                // 存被修改对象
                nLpnRow.addAll(addUpadlpnRow);
                this.bsService.insertBsLog(bsLogDto);
            } else {
                // lpn 分割
                DataRow srcRow = splitRowMap.get(d.getString("ext_seq"));
                // The new stock plate starts as a copy of the root plate; identity, audit and
                // quantity columns are dropped and a fresh UUID becomes its lpn_id, while every
                // other column of the root plate, such as material, store, location and SKU,
                // carries over.
                DataRow lpnRow = new DataRowImpl();
                lpnRow.addAll(srcRow);
                //删除掉现有的字段
                lpnRow.remove(new String[]{"global_id", "created_by", "created_date", "updated_by", "updated_date", "lpn_id", "init_lqty", "lpn_qty"});
                // 生成一个UUID
                lpnRow.setString("lpn_id", uuidHelper.next());
                if (d.getInt("lpn_rs") == 2) {
                    lpnRow.setObject("qlty_stat", 3);
                } else {
                    lpnRow.setObject("qlty_stat", 2);
                }
                // lpn and lotno are taken from the plate row only when present; otherwise the root
                // plate's values stay.
                if (d.existsAndNotEmpty("lpn")) {
                    lpnRow.setObject("lpn", d.getObject("lpn"));
                }
                if (d.existsAndNotEmpty("lotno")) {
                    lpnRow.setObject("lotno", d.getObject("lotno"));
                }
                // Current and initial quantity both take the kept quantity, or scrap_qty for a
                // fully scrapped split, which is also marked is_scrap "y"; otherwise the split
                // keeps the root plate's is_scrap value.
                if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                    lpnRow.setObject("lpn_qty", d.getObject("scrap_qty"));
                    lpnRow.setObject("init_lqty", d.getObject("scrap_qty"));
                    lpnRow.setObject("is_scrap", "y");
                } else {
                    lpnRow.setObject("lpn_qty", d.getObject("lpn_qty"));
                    lpnRow.setObject("init_lqty", d.getObject("lpn_qty"));
                }
                // An empty ext_lpn on the plate row clears the value copied from the root plate.
                if (d.notExistsOrIsEmpty("ext_lpn")) {
                    lpnRow.setNull("ext_lpn");
                }

                this.masterDaoHelper.insertTable("bs_lpn_stock", lpnRow);

                // 记录分割信息
                clLpnStockRowMap.get(d.getLong("seq")).setString("lpn_id", lpnRow.getString("lpn_id"));
                // Split link: the new plate, the plate it was split from through src_seq, and the
                // root plate through ext_seq. src_seq is read as a string and parsed, so a missing
                // src_seq throws NumberFormatException. The lookup reads whatever lpn_id that map
                // entry holds now: a stock plate's id, or for a split of a split, the id given
                // once that row has been processed.
                DataRow lpnSpltRow = DataRowImpl.create();
                lpnSpltRow.setObject("lpn_id", lpnRow.getObject("lpn_id"));
                lpnSpltRow.setObject("src_lpn_id", clLpnStockRowMap.get(Long.valueOf(d.getString("src_seq"))).getObject("lpn_id"));
                lpnSpltRow.setObject("org_lpn_id", splitRowMap.get(d.getString("ext_seq")).getObject("lpn_id"));
                this.masterDaoHelper.insertTable("bs_lpn_stock_split", lpnSpltRow);
                // lpn库存履历
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setObject("org_code", d.getObject("org_code"));
                bsLogDto.getBody().setObject("evt_code", "EVT_QCS000017");
                bsLogDto.getBody().setObject("lpn_id", lpnRow.getObject("lpn_id"));
                bsLogDto.getBody().setObject("lpn_qty", lpnRow.getObject("lpn_qty"));
                bsLogDto.getBody().setString("ref_trx_code", qcClRow.getString("cl_code"));
                if (d.existsAndNotEmpty("lpn")) {
                    bsLogDto.getBody().setObject("lpn", d.getObject("lpn"));
                }
                bsLogDto.getBody().setString("mtrl_code", lpnRow.getString("mtrl_code"));
                if (lpnRow.existsAndNotEmpty("storeloc_code")) {
                    bsLogDto.getBody().setObject("storeloc_code", lpnRow.getObject("storeloc_code"));
                }
                bsLogDto.getBody().setObject("qlty_stat", lpnRow.getObject("qlty_stat"));
                DataRow nLpnRow = bsLogDto.add("bs_lpn_stock");
                // 存被修改对象
                lpnRow.forEach((k, v) -> {
                    if (v != null) {
                        nLpnRow.setObject(k, v);
                    }
                });
                this.bsService.insertBsLog(bsLogDto);
            }
        });

        // 记录单据履历
        BsLogDto bsDocLogDto = new BsLogDto();
        // Document history is written once per confirmation, after all plates, whether or not
        // transactions follow.
        bsDocLogDto.getBody().setObject("org_code", currentRow.getObject("org_code"));
        bsDocLogDto.getBody().setObject("evt_code", "EVT_QCS000017");
        bsDocLogDto.getBody().setObject("doc_code", currentRow.getObject("cl_code"));
        bsDocLogDto.getBody().setInt("doc_src_type", 9);
        // The remark is the display name of the cl_rs value on the header row read at the start,
        // not on currentRow.
        String columnValueName = columnMapHelper.getColumnValueName("cl_rs", qcClRow.getInt("cl_rs"));
        bsDocLogDto.getBody().setObject("remark", columnValueName);
        this.bsService.insertBsDocLog(bsDocLogDto);

        // Only the exact value "n" stops here; a null is_qctrx goes on to queueing, since
        // Objects.equals(null, "n") is false.
        if (Objects.equals(qcClRow.getString("is_qctrx"), "n")) {
            return;
        }
        // 生成交易号
        long l = 1;
        // One transaction code is drawn per confirmation from the BS_TRX_CODE rule of the header's
        // org; the counter l starts at 1 and numbers every bs_queue and bs_mtrl_tran row under
        // that code, so trx_seq rises across both tables, while bs_storeloc_tran rows take no
        // number.
        DataRow selectParam = DataRowImpl.create();
        selectParam.setString("org_code", qcClRow.getString("org_code"));
        selectParam.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = bsService.createCode(selectParam);
        //选取组合件
        DataRow signAndColumns = DataRowImpl.create();
        sql = "select * from bs_complex_mtrl where org_code = :org_code and complex_mtrl_code = :mtrl_code";
        // Components of the header material from bs_complex_mtrl, bound from currentRow's org_code
        // and mtrl_code.
        DataTable dataTable = masterDaoHelper.select(sql, currentRow);
        //板件物料
        DataRow amountRow = DataRowImpl.create();
        if (dataTable.isNotEmpty()) {
            // Component quantities are summed per material: rows C1 with 2, C1 with 3 and C2 with
            // 1 give amountRow C1=5 and C2=1, and signAndColumns maps each code to itself.
            Map<String, List<DataRowImpl>> dataMap = dataTable.stream().collect(Collectors.groupingBy(e -> DataRowUtils.getStringOrOld(e, "mtrl_code")));
            dataMap.forEach((k, v) -> {
                v.forEach((d) -> {
                    //存放数量
                    amountRow.setLong(k, amountRow.existsAndNotEmpty(k) ? amountRow.getLong(k) + d.getLong("board_qty") : d.getLong("board_qty"));
                    //存放物料
                    signAndColumns.setString(k, k);
                });
            });
        }

        //如果板件物料为空 QC物料加入到板件物料
        if (amountRow.keySet().size() <= 0) {
            // A material with no component rows counts as its own single component with multiplier
            // 1, so each plate that queues anything writes one bs_queue row.
            amountRow.setLong(qcClRow.getString("mtrl_code"), 1L);
            signAndColumns.setString(qcClRow.getString("mtrl_code"), qcClRow.getString("mtrl_code"));
        }
        // Third pass: existing plates write transactions only when something changed, while split
        // plates always write them.
        for (int i = 0; i < qcClLpnTable.size(); i++) {
            DataRow d = qcClLpnTable.get(i);
            if (d.existsAndNotEmpty("lpn_id")) {
                // lpnRow is still the stock row read in the first pass, so its lpn_qty is the
                // quantity before the update made above.
                DataRow lpnRow = clLpnStockRowMap.get(d.getLong("seq"));
                // A plate gets transactions when its quantity changed or its result differs from
                // qlty_stat_old minus 1. Example: qlty_stat_old 3 with lpn_rs 2 counts as
                // unchanged, so with stock and plate both at 100 nothing is written; lpn_rs 1 with
                // qlty_stat_old 3 writes queue rows even at equal quantity.
                if (!NumberUtils.equal(d.getNumeric("lpn_qty"), lpnRow.getNumeric("lpn_qty")) || d.getInt("lpn_rs") != (d.getInt("qlty_stat_old") - 1)) {
                    // addQty is the amount that left the plate: stock 100 and plate 60 give 40. It
                    // feeds only the bs_mtrl_tran and bs_storeloc_tran rows, not the queue
                    // quantity.
                    BigDecimal addQty = NumberUtils.subtract(lpnRow.getNumeric("lpn_qty"), d.getNumeric("lpn_qty"));
                    for (Map.Entry<String, Object> entry : amountRow.entrySet()) {
                        String mtrlCode = signAndColumns.getString(entry.getKey());
                        Long boardQty = (Long) entry.getValue();
                        // Both branches build the same queue row apart from the trx_type default,
                        // QCS0007 for lpn_rs 2 and QCS0006 otherwise; a fully scrapped plate
                        // overrides either with QCS0008.
                        if (d.getInt("lpn_rs") == 2) {
                            // 生成交易
                            DataRow bsQueueRow = DataRowImpl.create();
                            // Each queue row takes its own queue_inc from the database sequence
                            // and the next trx_seq.
                            bsQueueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                            bsQueueRow.setObject("org_code", qcClRow.getObject("org_code"));
                            bsQueueRow.setObject("trx_code", trxCode);
                            bsQueueRow.setObject("trx_seq", l++);
                            bsQueueRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
                            bsQueueRow.setObject("trx_by", requestHelper.getUser().getUserCode());
                            bsQueueRow.setObject("trx_type", "QCS0007");
                            if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                                bsQueueRow.setObject("trx_type", "QCS0008");
                            }
                            bsQueueRow.setObject("o_inf_type", 1);
                            bsQueueRow.setObject("mtrl_code", mtrlCode);
                            // The quantity is the plate's remaining quantity times the component
                            // multiplier, e.g. lpn_qty 60 with C1=5 gives 300; for a fully
                            // scrapped plate scrap_qty is used instead.
                            bsQueueRow.setObject("quantity", NumberUtils.multiply(d.getNumeric("lpn_qty"), boardQty.longValue()));
                            if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                                bsQueueRow.setObject("quantity", NumberUtils.multiply(d.getNumeric("scrap_qty"), boardQty.longValue()));
                            }
                            if (qcClRow.existsAndNotEmpty("sup_code")) {
                                bsQueueRow.setObject("sup_code", qcClRow.getString("sup_code"));
                            }
                            bsQueueRow.setObject("ref_trx_code", qcClRow.getString("cl_code"));
                            if (qcClRow.existsAndNotEmpty("ref_trx_seq")) {
                                bsQueueRow.setObject("ref_trx_seq", qcClRow.getString("ref_trx_seq"));
                            }
                            bsQueueRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                            if (lpnRow.existsAndNotEmpty("lpn")) {
                                bsQueueRow.setString("lpn", lpnRow.getString("lpn"));
                            }
                            if (lpnRow.existsAndNotEmpty("lotno")) {
                                bsQueueRow.setString("lotno", lpnRow.getString("lotno"));
                            }
                            if (lpnRow.existsAndNotEmpty("store_code")) {
                                bsQueueRow.setString("store_code", lpnRow.getString("store_code"));
                            }
                            if (lpnRow.existsAndNotEmpty("sku_code")) {
                                bsQueueRow.setString("sku_code", lpnRow.getString("sku_code"));
                            }
                            if (lpnRow.existsAndNotEmpty("lotno")) {
                                bsQueueRow.setString("erp_lotno", lpnRow.getString("lotno"));
                            }
                            // A bs_lpn_attr row of lpnattr_type 1 supplies rma_code when one
                            // exists; the query binds lpnRow, so its lpn_id is the key.
                            sql = "select w.* from bs_lpn_attr w where w.lpn_id=:lpn_id and lpnattr_type=1 ";
                            DataRow seLqcMrb = this.masterDaoHelper.selectOne(sql, lpnRow);
                            if (seLqcMrb != null) {
                                bsQueueRow.setString("rma_code", seLqcMrb.getString("lpnattr_value"));
                            }
                            bsQueueRow.setString("ref_trx_code", qcClRow.getString("cl_code"));
                            // These later assignments are the ones stored: ref_trx_seq ends up as
                            // the plate row's seq, replacing the header's ref_trx_seq set above.
                            bsQueueRow.setObject("ref_trx_seq", d.getObject("seq"));
                            bsQueueRow.setObject("opt_src_type", 85);
                            bsQueueRow.setObject("trx_post", "n");
                            bsQueueRow.setObject("post_num", 0);
                            bsQueueRow.setObject("is_del", "n");
                            // Queue rows start unposted, with trx_post "n", post_num 0 and is_del
                            // "n".
                            this.masterDaoHelper.insertTable("bs_queue", bsQueueRow);
                        } else {
                            DataRow bsQueueRow = DataRowImpl.create();
                            bsQueueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                            bsQueueRow.setObject("org_code", qcClRow.getObject("org_code"));
                            bsQueueRow.setObject("trx_code", trxCode);
                            bsQueueRow.setObject("trx_seq", l++);
                            bsQueueRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
                            bsQueueRow.setObject("trx_by", requestHelper.getUser().getUserCode());
                            bsQueueRow.setObject("trx_type", "QCS0006");
                            if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                                bsQueueRow.setObject("trx_type", "QCS0008");
                            }
                            bsQueueRow.setObject("o_inf_type", 1);
                            bsQueueRow.setObject("mtrl_code", mtrlCode);
                            bsQueueRow.setObject("quantity", NumberUtils.multiply(d.getNumeric("lpn_qty"), boardQty.longValue()));
                            if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                                bsQueueRow.setObject("quantity", NumberUtils.multiply(d.getNumeric("scrap_qty"), boardQty.longValue()));
                            }
                            if (qcClRow.existsAndNotEmpty("sup_code")) {
                                bsQueueRow.setObject("sup_code", qcClRow.getString("sup_code"));
                            }
                            bsQueueRow.setObject("ref_trx_code", qcClRow.getString("cl_code"));
                            if (qcClRow.existsAndNotEmpty("ref_trx_seq")) {
                                bsQueueRow.setObject("ref_trx_seq", qcClRow.getString("ref_trx_seq"));
                            }
                            bsQueueRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                            if (lpnRow.existsAndNotEmpty("lpn")) {
                                bsQueueRow.setString("lpn", lpnRow.getString("lpn"));
                            }
                            if (lpnRow.existsAndNotEmpty("lotno")) {
                                bsQueueRow.setString("lotno", lpnRow.getString("lotno"));
                            }
                            if (lpnRow.existsAndNotEmpty("store_code")) {
                                bsQueueRow.setString("store_code", lpnRow.getString("store_code"));
                            }
                            if (lpnRow.existsAndNotEmpty("sku_code")) {
                                bsQueueRow.setString("sku_code", lpnRow.getString("sku_code"));
                            }
                            if (lpnRow.existsAndNotEmpty("lotno")) {
                                bsQueueRow.setString("erp_lotno", lpnRow.getString("lotno"));
                            }
                            sql = "select w.* from bs_lpn_attr w where w.lpn_id=:lpn_id and lpnattr_type=1 ";
                            DataRow seLqcMrb = this.masterDaoHelper.selectOne(sql, lpnRow);
                            if (seLqcMrb != null) {
                                bsQueueRow.setString("rma_code", seLqcMrb.getString("lpnattr_value"));
                            }
                            bsQueueRow.setString("ref_trx_code", qcClRow.getString("cl_code"));
                            bsQueueRow.setObject("ref_trx_seq", d.getObject("seq"));
                            bsQueueRow.setObject("opt_src_type", 85);
                            bsQueueRow.setObject("trx_post", "n");
                            bsQueueRow.setObject("post_num", 0);
                            bsQueueRow.setObject("is_del", "n");
                            this.masterDaoHelper.insertTable("bs_queue", bsQueueRow);
                        }
                    }
                    // 处理分割的
                    if (!NumberUtils.equal(d.getNumeric("lpn_qty"), lpnRow.getNumeric("lpn_qty"))) {
                        // Material and location transactions are written only when the quantity
                        // changed; a result-only change gives queue rows but no bs_mtrl_tran. They
                        // use the header's mtrl_code and addQty without component multipliers.
                        DataRow tranRow = DataRowImpl.create();
                        tranRow.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
                        tranRow.setString("org_code", qcClRow.getString("org_code"));
                        tranRow.setString("trx_code", trxCode);
                        tranRow.setLong("trx_seq", l++);
                        if (d.getInt("lpn_rs") == 2) {
                            tranRow.setObject("trx_type", "QCS0007");
                        } else {
                            tranRow.setObject("trx_type", "QCS0006");
                        }
                        if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                            tranRow.setObject("trx_type", "QCS0008");
                        }
                        tranRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                        tranRow.setString("trx_by", requestHelper.getUser().getUserCode());
                        tranRow.setInt("opt_src_type", 85);
                        tranRow.setNumeric("trx_qty", addQty);
                        // The source plate is booked with io_type 2 and the amount that left it;
                        // split plates below use io_type 1 with their own quantity, so splitting
                        // 100 into 60 and 40 books 40 on each side.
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
                        tranRow.setString("ref_trx_code", qcClRow.getString("cl_code"));
                        tranRow.setObject("ref_trx_seq", d.getObject("seq"));
                        tranRow.setString("mtrl_code", qcClRow.getString("mtrl_code"));
                        tranRow.setString("is_vmtran", "n");
                        this.masterDaoHelper.insertTable("bs_mtrl_tran", tranRow);
                        // 物料库位履历
                        if (lpnRow.existsAndNotEmpty("storeloc_code")) {
                            // A location transaction follows only when the stock plate has a
                            // storeloc_code; it repeats the material transaction's quantity and
                            // io_type under its own loctran_inc.
                            DataRow storclocRow = DataRowImpl.create();
                            storclocRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                            storclocRow.setObject("org_code", qcClRow.getString("org_code"));
                            storclocRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                            storclocRow.setString("trx_by", requestHelper.getUser().getUserCode());
                            storclocRow.setInt("opt_src_type", 85);
                            storclocRow.setObject("trx_qty", addQty);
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
                            storclocRow.setObject("mtrl_code", qcClRow.getObject("mtrl_code"));
                            this.masterDaoHelper.insertTable("bs_storeloc_tran", storclocRow);
                        }
                    }
                }
            } else {
                // srcRow is the root stock plate found through ext_seq, and lpnRow is the map copy
                // of the plate row, now carrying the lpn_id given in the second pass.
                DataRow srcRow = splitRowMap.get(d.getString("ext_seq"));
                DataRow lpnRow = clLpnStockRowMap.get(d.getLong("seq"));
                // The split's quantity is lpn_qty, or scrap_qty when the split is fully scrapped:
                // lpn_qty 0 with scrap_qty 15 gives 15.
                BigDecimal subQty = d.getNumeric("lpn_qty");
                if (NumberUtils.equal(subQty, BigDecimal.ZERO)) {
                    subQty = d.getNumeric("scrap_qty");
                }
                // Split plates always write one queue row per component, with no change test.
                for (Map.Entry<String, Object> entry : amountRow.entrySet()) {
                    String mtrlCode = signAndColumns.getString(entry.getKey());
                    Long boardQty = (Long) entry.getValue();
                    DataRow bsQueueRow = DataRowImpl.create();
                    bsQueueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                    bsQueueRow.setObject("org_code", qcClRow.getObject("org_code"));
                    bsQueueRow.setObject("trx_code", trxCode);
                    bsQueueRow.setObject("trx_seq", l++);
                    bsQueueRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
                    bsQueueRow.setObject("trx_by", requestHelper.getUser().getUserCode());
                    // trx_type starts as QCS0006, becomes QCS0007 for lpn_rs 2, and QCS0008 for a
                    // zero lpn_qty whatever the result.
                    bsQueueRow.setObject("trx_type", "QCS0006");
                    if (d.getInt("lpn_rs") == 2) {
                        bsQueueRow.setObject("trx_type", "QCS0007");
                    }
                    if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        bsQueueRow.setObject("trx_type", "QCS0008");
                    }
                    bsQueueRow.setObject("o_inf_type", 1);
                    bsQueueRow.setObject("mtrl_code", mtrlCode);
                    // The whole split quantity times the multiplier is queued, so 40 split off
                    // with C1=5 gives 200.
                    bsQueueRow.setObject("quantity", NumberUtils.multiply(subQty, boardQty.longValue()));
                    if (qcClRow.existsAndNotEmpty("sup_code")) {
                        bsQueueRow.setObject("sup_code", qcClRow.getString("sup_code"));
                    }
                    bsQueueRow.setObject("ref_trx_code", qcClRow.getString("cl_code"));
                    if (qcClRow.existsAndNotEmpty("ref_trx_seq")) {
                        bsQueueRow.setObject("ref_trx_seq", qcClRow.getString("ref_trx_seq"));
                    }
                    // Plate number and lot come from the plate row, while store and SKU come from
                    // the root plate.
                    bsQueueRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                    if (d.existsAndNotEmpty("lpn")) {
                        bsQueueRow.setString("lpn", d.getString("lpn"));
                    }
                    if (d.existsAndNotEmpty("lotno")) {
                        bsQueueRow.setString("lotno", d.getString("lotno"));
                    }
                    if (srcRow.existsAndNotEmpty("store_code")) {
                        bsQueueRow.setString("store_code", srcRow.getString("store_code"));
                    }
                    if (srcRow.existsAndNotEmpty("sku_code")) {
                        bsQueueRow.setString("sku_code", srcRow.getString("sku_code"));
                    }
                    if (srcRow.existsAndNotEmpty("lotno")) {
                        bsQueueRow.setString("erp_lotno", srcRow.getString("lotno"));
                    }
                    // rma_code is taken from the root plate's columns first, then replaced by the
                    // lpnattr_type 1 attribute when one exists.
                    if (srcRow.existsAndNotEmpty("rma_code")) {
                        bsQueueRow.setString("rma_code", srcRow.getString("rma_code"));
                    }
                    if (srcRow.existsAndNotEmpty("lotno")) {
                        bsQueueRow.setString("erp_lotno", lpnRow.getString("lotno"));
                    }
                    sql = "select w.* from bs_lpn_attr w where w.lpn_id=:lpn_id and lpnattr_type=1 ";
                    // The attribute query binds srcRow, so it reads attributes of the root plate,
                    // not of the new lpn_id.
                    DataRow seLqcMrb = this.masterDaoHelper.selectOne(sql, srcRow);
                    if (seLqcMrb != null) {
                        bsQueueRow.setString("rma_code", seLqcMrb.getString("lpnattr_value"));
                    }
                    bsQueueRow.setString("ref_trx_code", qcClRow.getString("cl_code"));
                    bsQueueRow.setObject("ref_trx_seq", d.getObject("seq"));
                    bsQueueRow.setObject("opt_src_type", 85);
                    bsQueueRow.setObject("trx_post", "n");
                    bsQueueRow.setObject("post_num", 0);
                    bsQueueRow.setObject("is_del", "n");
                    this.masterDaoHelper.insertTable("bs_queue", bsQueueRow);
                }
                // 处理分割的
                if (!NumberUtils.equal(subQty, BigDecimal.ZERO)) {
                    // A material transaction is written only when subQty is non-zero; a split with
                    // both lpn_qty and scrap_qty at 0 has still written queue rows with quantity 0
                    // above.
                    DataRow tranRow = DataRowImpl.create();
                    tranRow.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
                    tranRow.setString("org_code", qcClRow.getString("org_code"));
                    tranRow.setString("trx_code", trxCode);
                    tranRow.setLong("trx_seq", l++);
                    if (d.getInt("lpn_rs") == 2) {
                        tranRow.setObject("trx_type", "QCS0007");
                    } else {
                        tranRow.setObject("trx_type", "QCS0006");
                    }
                    if (NumberUtils.equal(d.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
                        tranRow.setObject("trx_type", "QCS0008");
                    }
                    tranRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                    tranRow.setString("trx_by", requestHelper.getUser().getUserCode());
                    tranRow.setInt("opt_src_type", 85);
                    tranRow.setNumeric("trx_qty", subQty);
                    // The split plate takes in its whole subQty with io_type 1, the counterpart of
                    // the io_type 2 booking on its source plate.
                    tranRow.setInt("io_type", 1);
                    tranRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                    if (d.existsAndNotEmpty("lpn")) {
                        tranRow.setString("lpn", d.getString("lpn"));
                    }
                    if (d.existsAndNotEmpty("lotno")) {
                        tranRow.setString("lotno", d.getString("lotno"));
                    }
                    if (srcRow.existsAndNotEmpty("store_code")) {
                        tranRow.setString("store_code", srcRow.getString("store_code"));
                    }
                    if (srcRow.existsAndNotEmpty("sku_code")) {
                        tranRow.setString("sku_code", srcRow.getString("sku_code"));
                    }
                    tranRow.setString("ref_trx_code", qcClRow.getString("cl_code"));
                    tranRow.setObject("ref_trx_seq", d.getObject("seq"));
                    // Material transactions carry the header's material code, not a component
                    // code.
                    tranRow.setString("mtrl_code", qcClRow.getString("mtrl_code"));
                    tranRow.setString("is_vmtran", "n");
                    this.masterDaoHelper.insertTable("bs_mtrl_tran", tranRow);
                    // 物料库位履历
                    if (srcRow.existsAndNotEmpty("storeloc_code")) {
                        // A location transaction follows only when the root plate has a
                        // storeloc_code; it copies subQty and io_type 1 and takes store, SKU and
                        // location from srcRow.
                        DataRow storclocRow = DataRowImpl.create();
                        storclocRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                        storclocRow.setObject("org_code", qcClRow.getString("org_code"));
                        storclocRow.setDate("trx_date", masterDaoHelper.getServerDateTime());
                        storclocRow.setString("trx_by", requestHelper.getUser().getUserCode());
                        storclocRow.setInt("opt_src_type", 85);
                        storclocRow.setObject("trx_qty", subQty);
                        storclocRow.setObject("io_type", 1);
                        storclocRow.setString("lpn_id", lpnRow.getString("lpn_id"));
                        if (d.existsAndNotEmpty("lpn")) {
                            storclocRow.setString("lpn", d.getString("lpn"));
                        }
                        if (d.existsAndNotEmpty("lotno")) {
                            storclocRow.setString("lotno", d.getString("lotno"));
                        }
                        if (srcRow.existsAndNotEmpty("store_code")) {
                            storclocRow.setString("store_code", srcRow.getString("store_code"));
                        }
                        if (srcRow.existsAndNotEmpty("sku_code")) {
                            storclocRow.setString("sku_code", srcRow.getString("sku_code"));
                        }
                        if (srcRow.existsAndNotEmpty("storeloc_code")) {
                            storclocRow.setString("storeloc_code", srcRow.getString("storeloc_code"));
                        }
                        storclocRow.setObject("mtrl_code", qcClRow.getObject("mtrl_code"));
                        this.masterDaoHelper.insertTable("bs_storeloc_tran", storclocRow);
                    }
                }
            }
        }
    }
}
