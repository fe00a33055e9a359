/*
 * Maintains pcb_ncn documents with their pcb_ncn_mo, pcb_ncn_reason, pcb_ncn_plan and
 * bs_unapply_log child rows and attachments, and moves each document through numbered ncn_stat
 * values. The constructor gives the MasterDataModel base the select SQL, editable columns and
 * child models. The base save path then calls beforeUpdate and beforeUpdateRow. The submit,
 * unSubmit, confirm and closeDoc operations hand off to base internal methods, and the matching
 * *Row overrides hold the per-document checks and updates. Separate POST endpoints handle
 * receiving (2 to 3), executing (to 5 or 10) and planning (to 8). Every status change writes an
 * ims log through insertLog and a business document log through insertDocLog, each carrying new
 * and old_ values side by side.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbNcnService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 不良品处理单
 */
@DataModel(value = "pcb/pcbNcn", supportAtt = true)
public class PcbNcnModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {
    /**
     * Used in two places: beforeUpdateRow gets the ncn_code of a new document from it, and
     * insertDocLog writes the business document log through it.
     */
    @Autowired
    private BsService bsService;

    /**
     * Runs the pre-save check that pcbCheckCreateNcn builds for every inserted or updated master
     * row; an exception from it stops the save.
     */
    @Autowired
    private PcbNcnService pcbNcnService;

    /**
     * All model configuration is set here once. Child selects use named parameters: :org_code and
     * :ncn_code for the document children, and :global_id for bs_unapply_log, which matches the
     * global_id that unSubmitRow writes.
     */
    public PcbNcnModel() {
        this.setModelCode("pcb_ncn");
        // ims_user is joined eight times (aliases a to h), once per person column, and each join
        // also matches org_code, so a user code resolves only within the document's own
        // organisation. component_name comes from a CASE on component_type: 2 takes the dev group
        // name, 3 takes the pl name, and any other value gives null. Both pcb_dev_group and bs_pl
        // are joined on component_code, so that column holds one kind of code or the other
        // depending on component_type.
        String baseSql = "select pcb_ncn.*," +
                "\nims_org.org_name," +
                "\na.user_name start_name,b.user_name post_name,c.user_name receive_name,d.user_name do_name,e.user_name audit_name,f.user_name close_name,g.user_name reply_name,h.user_name fault_name," +
                "\nbs_wp.wp_name,bs_wp_pcb.component_type,bs_ng_item.ng_item_name,bs_dev.dev_name,pcb_ws.ws_name fault_ws_name," +
                "\ncase " +
                " when bs_wp_pcb.component_type = 2 then pcb_dev_group.dev_group_name " +
                "when bs_wp_pcb.component_type = 3 then bs_pl.pl_name  end component_name ," +
                "\npcb_dev_group.dev_group_code,pcb_dev_group.dev_group_name,bs_pl.pl_code,bs_pl.pl_name," +
                "\nvi_created_name.created_name," +
                "\nvi_updated_name.updated_name" +
                "\nfrom pcb_ncn" +
                "\nleft join ims_org on pcb_ncn.org_code = ims_org.org_code" +
                "\nleft join vi_created_name on pcb_ncn.created_by=vi_created_name.user_code" +
                "\nleft join vi_updated_name on pcb_ncn.updated_by=vi_updated_name.user_code" +
                "\nleft join ims_user a  on pcb_ncn.start_by=a.user_code and a.org_code = pcb_ncn.org_code " +
                "\nleft join ims_user b  on pcb_ncn.post_by=b.user_code and b.org_code = pcb_ncn.org_code " +
                "\nleft join ims_user c  on pcb_ncn.receive_by=c.user_code and c.org_code = pcb_ncn.org_code " +
                "\nleft join ims_user d  on pcb_ncn.do_by=d.user_code and d.org_code = pcb_ncn.org_code " +
                "\nleft join ims_user e  on pcb_ncn.audit_by=e.user_code and e.org_code = pcb_ncn.org_code " +
                "\nleft join ims_user f  on pcb_ncn.close_by=f.user_code and f.org_code = pcb_ncn.org_code " +
                "\nleft join ims_user g  on pcb_ncn.reply_by=g.user_code and g.org_code = pcb_ncn.org_code " +
                "\nleft join ims_user h  on pcb_ncn.fault_by=h.user_code and h.org_code = pcb_ncn.org_code " +
                "\nleft join bs_wp  on pcb_ncn.wp_code=bs_wp.wp_code and bs_wp.org_code = pcb_ncn.org_code " +
                "\nleft join bs_wp_pcb  on pcb_ncn.wp_code=bs_wp_pcb.wp_code and bs_wp_pcb.org_code = pcb_ncn.org_code " +
                "\nleft join bs_ng_item  on pcb_ncn.ng_item_code=bs_ng_item.ng_item_code and bs_ng_item.org_code = pcb_ncn.org_code " +
                "\nleft join bs_dev  on pcb_ncn.dev_code=bs_dev.dev_code and bs_dev.org_code = pcb_ncn.org_code " +
                "\nleft join pcb_ws   on pcb_ncn.fault_ws_code=pcb_ws.ws_code and pcb_ws.org_code = pcb_ncn.org_code " +
                "\nleft join pcb_dev_group on pcb_ncn.org_code = pcb_dev_group.org_code and pcb_dev_group.dev_group_code = pcb_ncn.component_code" +
                "\nleft join bs_pl on pcb_ncn.org_code = bs_pl.org_code and bs_pl.pl_code = pcb_ncn.component_code "
                + "\n";
        this.setBaseSelectSql(baseSql);
        // Fills start_by and start_name on new rows from the current user. requireNonNull throws
        // NullPointerException when the request has no user, so the second getUser call runs only
        // after the first returned a user.
        this.setDefaultValueProvider(values -> {
            values.setString("start_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
            values.setString("start_name", requestHelper.getUser().getUserName());
        });
        // ncn_code is also overwritten in beforeUpdateRow on insert with a code from the
        // PCB_NCN_CODE numbering rule.
        this.setAutoCodeColumns("ncn_code");
        // Editable master columns. pcbCheckCreateNcn reads most of the same fields (wp_code,
        // ng_item_code, component_code, dev_code, ncn_src, start_by, remark) from each saved row.
        this.setUpdateWhereColumns("ncn_stat", "dev_code", "dev_group_code", "pl_code", "wp_code",
                "start_by", "ng_item_code", "component_code", "ncn_src", "remark");
        // Saved org_code values are checked against ims_org, and ng_item_code values against
        // bs_ng_item. The flag argument is passed to the rule as it stands.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("ng_item_code", "bs_ng_item",
                CoreUtils.bitOr(9L)));

        // 生产批明细表
        SubDataModel subDataModel = new SubDataModel("pcb_ncn_mo");
        // Each pcb_ncn_mo row is joined through bs_mo to bs_mo_pcb and bs_mtrl to show prod_ver
        // (taken from bom_ver), prod_name, prod_desc, prod_layer and prod_code. Every join matches
        // org_code as well as the code.
        String pcbNcnMoSql = "select pcb_ncn_mo.*," +
                "\nims_org.org_name," +
                "\nvi_created_name.created_name," +
                "\nvi_updated_name.updated_name," +
                "\n bs_mo.bom_ver prod_ver,bs_mtrl.mtrl_name prod_name,bs_mtrl.mtrl_desc prod_desc,bs_mo_pcb.prod_layer,bs_mo.prod_code  " +
                "\nfrom pcb_ncn_mo" +
                "\nleft join ims_org on pcb_ncn_mo.org_code = ims_org.org_code" +
                "\nleft join vi_created_name on pcb_ncn_mo.created_by=vi_created_name.user_code" +
                "\nleft join vi_updated_name on pcb_ncn_mo.updated_by=vi_updated_name.user_code" +
                "\nleft join bs_mo on pcb_ncn_mo.org_code = bs_mo.org_code and bs_mo.mo_code = pcb_ncn_mo.mo_code" +
                "\nleft join bs_mo_pcb on bs_mo.org_code = bs_mo_pcb.org_code and bs_mo.mo_code = bs_mo_pcb.mo_code" +
                "\nleft join bs_mtrl on bs_mtrl.org_code = bs_mo.org_code and bs_mtrl.mtrl_code = bs_mo.prod_code " +
                "\nwhere pcb_ncn_mo.org_code = :org_code and pcb_ncn_mo.ncn_code=:ncn_code";
        subDataModel.setBaseSelectSql(pcbNcnMoSql);
        DataRow baseSelectParam = DataRowImpl.create();
        baseSelectParam.setObject("_stat_values_in_mo_stat", Arrays.asList(2, 1));
        // Only these mo columns are editable. doEditNcnData later writes single mo rows directly
        // through updateTable, outside this list.
        subDataModel.setUpdateWhereColumns("do_type", "mo_code", "lb_code", "exam_type", "inspect_qty", "un_qty", "remark");
        //新增行自动增加序号，缺省值为1
        subDataModel.setAutoIncColumnCode("seq");
        // New mo rows get seq values counted from 1.
        subDataModel.setAutoIncBaseNum(1);
        this.add(subDataModel);


        // 不良品原因表
        SubDataModel subDataModel1 = new SubDataModel("pcb_ncn_reason");
        // Only reason rows with reason_type 1 belong to this child. The outflow child below reads
        // the same table with reason_type 2.
        String ncnReasonSql = "select pcb_ncn_reason.*," +
                "\nims_org.org_name," +
                "\nvi_created_name.created_name," +
                "\nvi_updated_name.updated_name" +
                "\nfrom pcb_ncn_reason" +
                "\nleft join ims_org on pcb_ncn_reason.org_code = ims_org.org_code" +
                "\nleft join vi_created_name on pcb_ncn_reason.created_by=vi_created_name.user_code" +
                "\nleft join vi_updated_name on pcb_ncn_reason.updated_by=vi_updated_name.user_code" +
                "\nwhere pcb_ncn_reason.org_code = :org_code and pcb_ncn_reason.ncn_code=:ncn_code " +
                " and pcb_ncn_reason.reason_type = 1";
        subDataModel1.setBaseSelectSql(ncnReasonSql);
        subDataModel1.setAutoIncColumnCode("seq");
        subDataModel1.setAutoIncBaseNum(1);
        this.add(subDataModel1);


        // 不良流出处理原因表
        SubDataModel subDataModel2 = new SubDataModel("pcb_ncn_outflow_reason");
        // This model has its own name, so the submitted data carries it under the key
        // pcb_ncn_outflow_reason, but setTableName points its writes at pcb_ncn_reason. The two
        // reason children therefore share one table and one seq space per ncn_code, which is why
        // beforeUpdate numbers new rows of both with a single counter.
        subDataModel2.setTableName("pcb_ncn_reason");
        String ncnOutFlowReasonSql = "select pcb_ncn_reason.*," +
                "\nims_org.org_name," +
                "\nvi_created_name.created_name," +
                "\nvi_updated_name.updated_name" +
                "\nfrom pcb_ncn_reason" +
                "\nleft join ims_org on pcb_ncn_reason.org_code = ims_org.org_code" +
                "\nleft join vi_created_name on pcb_ncn_reason.created_by=vi_created_name.user_code" +
                "\nleft join vi_updated_name on pcb_ncn_reason.updated_by=vi_updated_name.user_code" +
                "\nwhere pcb_ncn_reason.org_code = :org_code and pcb_ncn_reason.ncn_code=:ncn_code and pcb_ncn_reason.reason_type = 2";
        subDataModel2.setBaseSelectSql(ncnOutFlowReasonSql);
        subDataModel2.setAutoIncColumnCode("seq");
        subDataModel2.setAutoIncBaseNum(1);
        this.add(subDataModel2);


        // 后续纠正预防计划表/改善措施
        SubDataModel subDataModel3 = new SubDataModel("pcb_ncn_plan");
        // Plan rows have no type filter. unSubmitRow resets their exam_* columns, and closeDocRow
        // reads exam_res from them before it allows a close.
        String ncnPlanSql = "select pcb_ncn_plan.*," +
                "\nims_org.org_name," +
                "\nvi_created_name.created_name," +
                "\nvi_updated_name.updated_name" +
                "\nfrom pcb_ncn_plan" +
                "\nleft join ims_org on pcb_ncn_plan.org_code = ims_org.org_code" +
                "\nleft join vi_created_name on pcb_ncn_plan.created_by=vi_created_name.user_code" +
                "\nleft join vi_updated_name on pcb_ncn_plan.updated_by=vi_updated_name.user_code" +
                "\nwhere pcb_ncn_plan.org_code = :org_code and pcb_ncn_plan.ncn_code=:ncn_code";
        subDataModel3.setBaseSelectSql(ncnPlanSql);
        subDataModel3.setAutoIncColumnCode("seq");
        subDataModel3.setAutoIncBaseNum(1);
        this.add(subDataModel3);

        // Read-only history of withdrawals for the document. unSubmitRow inserts these rows, and
        // the newest unapplylog_inc is listed first.
        SubDataModel subDataModel4 = new SubDataModel("bs_unapply_log");
        String sSCUnapplyLogSql = "select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id";
        subDataModel4.setBaseSelectSql(sSCUnapplyLogSql);
        subDataModel4.setOrderBy("unapplylog_inc desc");
        this.add(subDataModel4);


        // 添加附件
        this.add(new ImsAttsDataModel());
    }


    /**
     * Runs before the base persists a save. Every insert or update row goes through
     * pcbCheckCreateNcn first. Then, if the first row carries is_reply, the reply step moves a
     * stored status 5 to 6, numbers new reason rows and writes both logs.
     */
    @Override
    protected void beforeUpdate(DataTable dataTable) {
        super.beforeUpdate(dataTable);
        //保存前校验是否可以生成不良品
        pcbCheckCreateNcn(dataTable);
        // Only the first row of the table drives the reply handling.
        final DataRow dataRow = dataTable.getRows().get(0);

        //回复时取当前单据编号的信息
        if (dataRow.existsAndNotNull("is_reply")) {
            // Reply requires the stored document, re-read by org_code and ncn_code (current value
            // or old_ value), to be at status 5. Its status, reply_by and reply_date are taken
            // from the database, not from the client.
            DataRow params = new DataRowImpl();
            params.setObject("org_code", DataRowUtils.getObjectOrOld(dataRow, "org_code"));
            params.setObject("ncn_code", DataRowUtils.getObjectOrOld(dataRow, "ncn_code"));
            DataRow srcDataRow = checkHelper.checkData("pcb_ncn", params, 1L);
            checkHelper.checkStat(srcDataRow, "ncn_code", "ncn_stat", 5);
            //封装日志
            DataRow insertDocLogData = new DataRowImpl();
            insertDocLogData.setObject("ncn_stat", 6);
            insertDocLogData.setObject("reply_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
            insertDocLogData.setObject("reply_date", masterDaoHelper.getServerDateTime());
            insertDocLogData.setObject("old_ncn_stat", srcDataRow.getObject("ncn_stat"));
            insertDocLogData.setObject("old_reply_by", srcDataRow.getObject("reply_by"));
            insertDocLogData.setObject("old_reply_date", srcDataRow.getObject("reply_date"));
            // Merging the reply fields into the row being saved makes the base update write
            // ncn_stat 6, reply_by and reply_date together with the user's edits.
            dataRow.addAll(insertDocLogData);
            dataTable.getRows().get(0).addAll(insertDocLogData);
            // The ims log for a reply uses the localised submit button label as its remark.
            insertLog(srcDataRow, dataRow, messageHelper.get("common.ui.button.submit"));

            // Next seq is the current maximum plus one across both reason types. The CASE turns
            // "no rows" into 0, so the first reason gets 1. Example: stored seqs 1, 2 and 3 give
            // seq 4.
            String sql = "select case when max(seq) is null then 0 else max(seq) end seq \n" +
                    "  from pcb_ncn_reason \n" +
                    "  where org_code = :org_code and ncn_code = :ncn_code  ";
            DataRow drMaxSeasonSeq = masterDaoHelper.selectOne(sql, params);
            // If no row comes back at all, numbering starts at 1.
            long seq = drMaxSeasonSeq != null ? drMaxSeasonSeq.getLong("seq") + 1 : 1;

            DataTable ncnReasonLogData = new DataTable();
            DataTable ncnPlanLogData = new DataTable();
            // A reply must include the reason child table. Its absence raises the shared "column
            // value is empty" message with the reason label.
            if (!dataRow.existsAndNotNull("pcb_ncn_reason")) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.get("pcb.msg.0331")));
            }
            DataTable pcbNcnReasonData = dataRow.getObject("pcb_ncn_reason", DataTable.class);
            // Only rows marked insert get a new seq. Updated and deleted rows keep the seq they
            // have.
            for (DataRow reasonRow : pcbNcnReasonData.getRows()) {
                if (reasonRow.getObject("_update_type_").equals("insert")) {
                    reasonRow.setObject("seq", seq);
                    seq = seq + 1;
                }
            }
            ncnReasonLogData.mergeDataTable(pcbNcnReasonData);

            if (!dataRow.existsAndNotNull("pcb_ncn_outflow_reason")) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.get("pcb.msg.0332")));
            }
            // The same counter continues into the outflow reasons. Example: max seq 3, two new
            // reasons get 4 and 5, and one new outflow reason gets 6, so seq stays unique per
            // document in pcb_ncn_reason.
            DataTable pcbNcnOutflowReasonData = dataRow.getObject("pcb_ncn_outflow_reason", DataTable.class);
            for (DataRow outflowReasonRow : pcbNcnOutflowReasonData.getRows()) {
                if (outflowReasonRow.getObject("_update_type_").equals("insert")) {
                    outflowReasonRow.setObject("seq", seq);
                    seq = seq + 1;
                }
            }
            ncnReasonLogData.mergeDataTable(pcbNcnOutflowReasonData);
            // The plan table must be present and non-empty. This is a stricter test than the one
            // used for the two reason tables.
            if (dataRow.notExistsOrIsEmpty("pcb_ncn_plan")) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.get("pcb.msg.0325")));
            }
            ncnPlanLogData.mergeDataTable(dataRow.getObject("pcb_ncn_plan", DataTable.class));

            // The document log carries both reason types merged into one table under
            // pcb_ncn_reason, plus the plan rows.
            insertDocLogData.setObject("pcb_ncn_reason", ncnReasonLogData);
            insertDocLogData.setObject("pcb_ncn_plan", ncnPlanLogData);
            insertDocLog(srcDataRow, insertDocLogData, "EVT_PCB00005");
        }
    }

    /**
     * Called for every saved row of the master and of each child model. Only master rows are
     * checked here. A delete requires status 1. Other rows have their device and start_by checked,
     * and an insert also gets a generated ncn_code.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        boolean isInsert = Objects.equals("insert", event.getUpdateType());
        boolean isDelete = Objects.equals("delete", event.getUpdateType());
        DataRow dataRow = event.getCurrentRow();
        if (event.getModel() == this) {
            if (isDelete) {
                // A delete row may carry only old_ values, so ncn_stat is filled from old_ncn_stat
                // before checkStat reads it.
                dataRow.setObject("ncn_stat", DataRowUtils.getObjectOrOld(dataRow, "ncn_stat"));

                //判断是否满足删除条件
                checkHelper.checkStat(dataRow, "ncn_code", "ncn_stat", 1);
            } else {
                // Device checks run only when dev_code is sent. The lookup row mixes the new
                // dev_code with the current or old org_code and wp_code. component_type from
                // vi_pcb_wp decides which extra record must exist: 1 checks the device alone, 3
                // also checks bs_pl, 2 also checks pcb_dev_group, and any other type skips the
                // device check. The check flags are passed as they stand.
                if (dataRow.existsAndNotEmpty("dev_code")) {
                    DataRow row = new DataRowImpl();
                    row.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                    row.setString("dev_code", dataRow.getString("dev_code"));
                    row.setString("wp_code", DataRowUtils.getStringOrOld(dataRow, "wp_code"));
                    //判断工序是否存在
                    DataRow viPcbWpRow = checkHelper.checkData("vi_pcb_wp", row, 9L);
                    //判断设备是否存在
                    if (viPcbWpRow.getInt("component_type") == 1) {
                        checkHelper.checkData("bs_dev", row, 18014398509481993L);
                        //板材
                    } else if (viPcbWpRow.getInt("component_type") == 3) {
                        // pl_code falls back to its old_ value, so an edit that changes only
                        // dev_code still checks the stored pl_code.
                        String plCode = DataRowUtils.getStringOrOld(dataRow, "pl_code");
                        row.setString("pl_code", plCode);
                        //判断板材是否存在
                        checkHelper.checkData("bs_pl", row, 1073741833L);
                        checkHelper.checkData("bs_dev", row, 72057594037927945L);
                        //设备组
                    } else if (viPcbWpRow.getInt("component_type") == 2) {
                        // dev_group_code falls back to its old_ value in the same way.
                        String devGroupCode = DataRowUtils.getStringOrOld(dataRow, "dev_group_code");
                        row.setString("dev_group_code", devGroupCode);
                        //判断设备组是否存在
                        checkHelper.checkData("pcb_dev_group", row, 521L);
                        checkHelper.checkData("bs_dev", row, 36028797018963977L);
                    }

                }
                // When start_by is sent, it must be a user of the same organisation.
                if (dataRow.existsAndNotEmpty("start_by")) {

                    DataRow userParams = new DataRowImpl();
                    userParams.setObject("org_code", DataRowUtils.getObjectOrOld(dataRow, "org_code"));
                    userParams.setObject("user_code", dataRow.getObject("start_by"));
                    checkHelper.checkData("ims_user", userParams, 9L);
                }


            }
            // New documents always get their ncn_code from the PCB_NCN_CODE rule in the row's
            // org_code. Any ncn_code the client sent is replaced.
            if (isInsert) {
                DataRow params = new DataRowImpl();
                params.setString("org_code", dataRow.getString("org_code"));
                params.setString("dn_rule_code", "PCB_NCN_CODE");
                dataRow.setString("ncn_code", bsService.createCode(params));
            }
        }

    }


    /**
     * The four public operations only delegate to base internal methods. The per-document logic
     * lives in submitRow, unSubmitRow, confirmRow and closeDocRow.
     */
    @Override
    public DataRow closeDoc(Params params) {
        return internalCloseDoc(params);
    }

    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    @Override
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    /**
     * Submit moves a stored status 1 to 2 and stamps post_by and post_date. It is refused when the
     * document has no pcb_ncn_mo rows, and the error names the ncn_code.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {

        // The stored document is re-read, so the status check and the old_ values never depend on
        // client data.
        DataRow srcNcnRow = checkHelper.checkData("pcb_ncn", dataRow, 1L);
        checkHelper.checkStat(srcNcnRow, "ncn_code", "ncn_stat", 1);
        String sql = "select mo_code \n" +
                "  from pcb_ncn_mo \n" +
                "  where org_code = :org_code and ncn_code = :ncn_code  ";
        DataRow pcbNcnMoParam = DataRowImpl.create();
        pcbNcnMoParam.setObject("org_code", DataRowUtils.getObjectOrOld(dataRow, "org_code"));
        pcbNcnMoParam.setObject("ncn_code", DataRowUtils.getObjectOrOld(dataRow, "ncn_code"));
        DataTable pcbNcnMoData = masterDaoHelper.select(sql, pcbNcnMoParam);
        if (pcbNcnMoData.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0333", pcbNcnMoParam.getObject("ncn_code")));
        }
        // updateParams receives no identifying data except old_org_code and old_ncn_code, so that
        // pair carries the row key to updateTable. Every updateTable call in this class follows
        // the same pattern.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("ncn_stat", 2);
        updateParams.setObject("post_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_ncn_stat", srcNcnRow.getObject("ncn_stat"));
        updateParams.setObject("old_post_by", srcNcnRow.getObject("post_by"));
        updateParams.setObject("old_post_date", srcNcnRow.getObject("post_date"));
        updateParams.setObject("old_org_code", srcNcnRow.getObject("org_code"));
        updateParams.setObject("old_ncn_code", srcNcnRow.getObject("ncn_code"));

        masterDaoHelper.updateTable("pcb_ncn", updateParams);
        insertLog(srcNcnRow, updateParams, messageHelper.get("common.ui.button.submit"));
        //封装日志
        DataRow insertDocLogData = new DataRowImpl();
        insertDocLogData.setObject("ncn_stat", updateParams.getObject("ncn_stat"));
        insertDocLogData.setObject("post_by", updateParams.getObject("post_by"));
        insertDocLogData.setObject("post_date", updateParams.getObject("post_date"));
        insertDocLogData.setObject("old_post_date", updateParams.getObject("old_post_date"));
        insertDocLogData.setObject("old_ncn_stat", updateParams.getObject("old_ncn_stat"));
        insertDocLogData.setObject("old_post_by", updateParams.getObject("old_post_by"));

        insertDocLog(srcNcnRow, insertDocLogData, "EVT_BS00034");

    }

    /**
     * Withdrawal is allowed from status 2, 8 or 9. From 2 it goes back to 1 and clears the post
     * fields. From 8 or 9 it goes back to 6, clears the audit fields and resets every plan row's
     * exam data. Both paths then write the ims log and a bs_unapply_log entry with the caller's
     * reason.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow srcNcnRow = checkHelper.checkData("pcb_ncn", dataRow, 1L);
        //判断是否满足撤回条件
        checkHelper.checkStat(srcNcnRow, "ncn_code", "ncn_stat", new int[]{2, 8, 9});
        // The reason comes from the operation params, not from the row, and is stored as given,
        // including null.
        String reason = params.getString("reason");
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("old_org_code", srcNcnRow.getObject("org_code"));
        updateParams.setObject("old_ncn_code", srcNcnRow.getObject("ncn_code"));
        updateParams.setObject("old_ncn_stat", srcNcnRow.getObject("ncn_stat"));
        if (srcNcnRow.getInt("ncn_stat") == 2) {
            updateParams.setObject("ncn_stat", 1);
            // setNull sets both post_by and post_date to null in one call. The log below therefore
            // records nulls as the new values.
            updateParams.setNull("post_by", "post_date");
            updateParams.setObject("old_post_by", srcNcnRow.getObject("post_by"));
            updateParams.setObject("old_post_date", srcNcnRow.getObject("post_date"));
            masterDaoHelper.updateTable("pcb_ncn", updateParams);
            //封装日志
            DataRow insertDocLogData = new DataRowImpl();
            insertDocLogData.setObject("ncn_stat", updateParams.getObject("ncn_stat"));
            insertDocLogData.setObject("post_by", updateParams.getObject("post_by"));
            insertDocLogData.setObject("post_date", updateParams.getObject("post_date"));
            insertDocLogData.setObject("old_post_date", updateParams.getObject("old_post_date"));
            insertDocLogData.setObject("old_ncn_stat", updateParams.getObject("old_ncn_stat"));
            insertDocLogData.setObject("old_post_by", updateParams.getObject("old_post_by"));

            insertDocLog(srcNcnRow, insertDocLogData, "EVT_BS00031");

        } else if (srcNcnRow.getInt("ncn_stat") == 8
                || srcNcnRow.getInt("ncn_stat") == 9) {
            // Status 8 and status 9 both return to 6, so a confirmed document (9) loses its audit
            // and goes back to the state that beforeUpdate's reply step sets.
            updateParams.setObject("ncn_stat", 6);
            updateParams.setObject("audit_by", null);
            updateParams.setObject("audit_date", null);
            updateParams.setObject("old_audit_by", srcNcnRow.getObject("audit_by"));

            updateParams.setObject("old_audit_date", srcNcnRow.getObject("audit_date"));
            masterDaoHelper.updateTable("pcb_ncn", updateParams);
            //清空审核信息
            String sql = "select global_id, org_code, ncn_code, seq, \n" +
                    "exam_by, exam_date, exam_text, exam_res \n" +
                    "from pcb_ncn_plan \n" +
                    "where org_code =:org_code and ncn_code =:ncn_code ";
            // srcNcnRow itself serves as the parameter row, supplying :org_code and :ncn_code.
            DataTable pcbNcnPlanData = masterDaoHelper.select(sql, srcNcnRow);
            DataTable planLogData = new DataTable();
            // Each plan row is updated on its own and keyed by old_global_id, old_ncn_code,
            // old_org_code and old_seq. exam_by, exam_date and exam_text become null and exam_res
            // becomes 0.
            for (DataRow planRow : pcbNcnPlanData.getRows()) {
                DataRowImpl upPlanRow = new DataRowImpl();
                upPlanRow.setNull("exam_by", "exam_date", "exam_text");
                upPlanRow.setObject("exam_res", 0);
                upPlanRow.setObject("old_exam_by", planRow.getObject("exam_by"));
                upPlanRow.setObject("old_exam_date", planRow.getObject("exam_date"));
                upPlanRow.setObject("old_exam_text", planRow.getObject("exam_text"));
                upPlanRow.setObject("old_exam_res", planRow.getObject("exam_res"));
                // planLogData holds the same row objects, so the old_ key fields set afterwards
                // also show up in the document log.
                planLogData.add(upPlanRow);
                upPlanRow.setObject("old_global_id", planRow.getObject("global_id"));
                upPlanRow.setObject("old_ncn_code", planRow.getObject("ncn_code"));
                upPlanRow.setObject("old_org_code", planRow.getObject("org_code"));
                upPlanRow.setObject("old_seq", planRow.getObject("seq"));
                masterDaoHelper.updateTable("pcb_ncn_plan", upPlanRow);
            }
            //封装日志
            DataRow insertDocLogData = new DataRowImpl();
            insertDocLogData.setObject("ncn_stat", updateParams.getObject("ncn_stat"));
            insertDocLogData.setObject("audit_by", updateParams.getObject("audit_by"));
            insertDocLogData.setObject("audit_date", updateParams.getObject("audit_date"));
            insertDocLogData.setObject("old_audit_date", updateParams.getObject("old_audit_date"));
            insertDocLogData.setObject("old_ncn_stat", updateParams.getObject("old_ncn_stat"));
            insertDocLogData.setObject("old_audit_by", updateParams.getObject("old_audit_by"));
            insertDocLogData.setObject("pcb_ncn_plan", planLogData);
            insertDocLog(srcNcnRow, insertDocLogData, "EVT_BS00031");
        }
        // This runs after either branch, so every allowed status writes an ims log with the
        // unsubmit label.
        insertLog(srcNcnRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));

        DataRow insertUnapplyLog = DataRowImpl.create();
        // unapplylog_inc comes from a database sequence. The bs_unapply_log child orders by it
        // descending, so the latest withdrawal is listed first.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", srcNcnRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * Confirm moves a stored status 8 to 9 and stamps audit_by and audit_date from the current
     * user and server time.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        DataRow srcNcnRow = checkHelper.checkData("pcb_ncn", dataRow, 1L);
        //判断是否满足审核条件
        checkHelper.checkStat(srcNcnRow, "ncn_code", "ncn_stat", 8);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("ncn_stat", 9);
        updateParams.setObject("audit_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_ncn_stat", srcNcnRow.getObject("ncn_stat"));
        updateParams.setObject("old_audit_by", srcNcnRow.getObject("audit_by"));

        updateParams.setObject("old_audit_date", srcNcnRow.getObject("audit_date"));
        updateParams.setObject("old_org_code", srcNcnRow.getObject("org_code"));
        updateParams.setObject("old_ncn_code", srcNcnRow.getObject("ncn_code"));
        masterDaoHelper.updateTable("pcb_ncn", updateParams);
        insertLog(srcNcnRow, updateParams, messageHelper.get("common.ui.button.confirm"));
        //封装日志
        DataRow insertDocLogData = new DataRowImpl();
        insertDocLogData.setObject("ncn_stat", updateParams.getObject("ncn_stat"));
        insertDocLogData.setObject("audit_by", updateParams.getObject("audit_by"));
        insertDocLogData.setObject("audit_date", updateParams.getObject("audit_date"));
        insertDocLogData.setObject("old_audit_date", updateParams.getObject("old_audit_date"));
        insertDocLogData.setObject("old_ncn_stat", updateParams.getObject("old_ncn_stat"));
        insertDocLogData.setObject("old_audit_by", updateParams.getObject("old_audit_by"));
        insertDocLog(srcNcnRow, insertDocLogData, "EVT_BS00035");
    }

    /**
     * Closing requires stored status 9. It is refused when any plan row has exam_res 2, and the
     * message names the ncn_code. A document with no plan rows can be closed.
     */
    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = checkHelper.checkData("pcb_ncn", dataRow, 1L);
        //判断是否满足关闭条件
        checkHelper.checkStat(dataRowDb, "ncn_code", "ncn_stat", 9);
        String pcbNcnPlanDataSql = "select global_id, org_code, ncn_code, seq, plan_text, plan_date,\n" +
                "exam_by, exam_date, exam_text, exam_res, remark, created_by, created_date, updated_by, updated_date\n" +
                "from pcb_ncn_plan\n" +
                "where ncn_code  = :ncn_code  and org_code  = :org_code ";
        DataRow pcbNcnPlanParams = new DataRowImpl();
        pcbNcnPlanParams.setObject("org_code", DataRowUtils.getObjectOrOld(dataRowDb, "org_code"));
        pcbNcnPlanParams.setObject("ncn_code", DataRowUtils.getObjectOrOld(dataRowDb, "ncn_code"));
        DataTable pcbNcnPlanData = masterDaoHelper.select(pcbNcnPlanDataSql, pcbNcnPlanParams);
        if (!pcbNcnPlanData.isEmpty()) {
            pcbNcnPlanData.forEach(planRow -> {
                if (planRow.getInt("exam_res") == 2) {
                    throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0341", pcbNcnPlanParams.getObject("ncn_code")));
                }
            });
        }
        // The close sets status 10 with close_by and close_date. doEditNcnData can also reach 10
        // for affect_type 1 or 2.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("ncn_stat", 10);
        updateParams.setObject("close_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_ncn_stat", dataRowDb.getObject("ncn_stat"));
        updateParams.setObject("old_close_by", dataRowDb.getObject("close_by"));

        updateParams.setObject("old_close_date", dataRowDb.getObject("close_date"));
        updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
        updateParams.setObject("old_ncn_code", dataRowDb.getObject("ncn_code"));
        masterDaoHelper.updateTable("pcb_ncn", updateParams);
        insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.close"));
        //封装日志
        DataRow insertDocLogData = new DataRowImpl();
        // Only the listed status and close keys are copied into the document log. The old_ key
        // pair stays out of it.
        insertDocLogData.addAll(updateParams, "ncn_stat", "close_by", "close_date", "old_ncn_stat", "old_close_by", "old_close_date");
        insertDocLog(dataRowDb, insertDocLogData, "EVT_BS00030");
    }

    /**
     * Batch receive: each row of the required datatable param needs modify rights in its own
     * org_code, must pass checkRpStatIsReceive, and is saved by receiveSave in its own transaction
     * wrapper. A failing row is logged and counted, and the loop moves on to the next row.
     * Example: 5 rows with 2 failures give total 5, success 3, error 2, and the error template
     * followed by both messages.
     */
    @ResponseBody
    @RequestMapping(value = "/receiveInsertDB", method = RequestMethod.POST)
    public DataRow receiveInsertDb(@RequestBody Params params) {
        checkHelper.checkParams(params, "datatable", 3L);
        DataRow result = DataRowImpl.create();
        StringBuilder sBuilder = new StringBuilder();
        long errorCount = 0;
        DataTable dataTable = params.getObject("datatable", DataTable.class);
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            try {
                authorityHelper.checkUrl("modify", dataRow.getString("org_code"));
                DataRow rpRow = checkRpStatIsReceive(dataRow);
                receiveSave(rpRow);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;
                // At most the first three error messages are kept, joined by newlines, so the
                // result text stays short for large batches. errorCount still counts every
                // failure.
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        // When nothing failed, the success template is used and no error text is appended.
        String message = "";
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount) + "\n" + sBuilder;
        }
        result.setObject("result_message", message);
        result.setObject("total_count", dataTable.size());
        result.setObject("total_success_count", dataTable.size() - errorCount);
        result.setObject("total_error_count", errorCount);
        return result;

    }

    //不良品处理单执行处理
    @ResponseBody
    @RequestMapping(value = "/doEditNcnData", method = RequestMethod.POST)
    public void doEditNcnData(@RequestBody Params params) {
        // The whole body runs inside one master transaction. params may hold a single pcb_ncn row
        // and a single pcb_ncn_mo row, and each is updated only when present. A requested status
        // of 5 or 10 is replaced by a value decided from the stored affect_type. A document log
        // entry is written only when the final status is 5 or 10.
        checkHelper.doMasterTransactionWrapper(() -> {
            DataRow insertDocLogData = new DataRowImpl();
            //是否是已处理状态
            boolean isDone = false;
            DataRow isDoneParams = new DataRowImpl();
            if (params.existsAndNotEmpty("pcb_ncn")) {
                final DataRow updateParams = params.getObject("pcb_ncn", DataRow.class);
                // ncn_code is copied up to the top level of params because checkData is given
                // params, not the nested pcb_ncn row.
                params.setObject("ncn_code", DataRowUtils.getObjectOrOld(updateParams, "ncn_code"));
                DataRow srcDataRow = checkHelper.checkData("pcb_ncn", params, 1L);
                authorityHelper.checkUrl("modify", srcDataRow.getString("org_code"));
                BsUtils.setOldColumnCodeAndValueFromRow(updateParams, srcDataRow, "org_code", "ncn_code");

                //已处理状态
                if (updateParams.existsAndNotNull("ncn_stat") && (5 == updateParams.getInt("ncn_stat") || 10 == updateParams.getInt("ncn_stat"))) {

                    isDone = true;
                    isDoneParams.setObject("ncn_code", srcDataRow.getObject("ncn_code"));
                    isDoneParams.setObject("org_code", srcDataRow.getObject("org_code"));

                    // affect_type 1 or 2 always ends at status 10, with close_by and close_date
                    // copied from do_by and do_date. Types 3 and 4 end at 5. Any other type keeps
                    // the requested value. Example: request 5 with affect_type 2 stores 10 and
                    // closes the document.
                    if (srcDataRow.getInt("affect_type") == 1 || srcDataRow.getInt("affect_type") == 2) {

                        updateParams.setString("close_by", updateParams.getString("do_by"));
                        updateParams.setDate("close_date", updateParams.getDate("do_date"));
                        updateParams.setObject("ncn_stat", 10);
                        updateParams.setString("old_close_by", srcDataRow.getString("close_by"));
                        updateParams.setDate("old_close_date", srcDataRow.getDate("close_date"));
                    } else if (srcDataRow.getInt("affect_type") == 3 || srcDataRow.getInt("affect_type") == 4) {
                        updateParams.setObject("ncn_stat", 5);
                    }
                }
                masterDaoHelper.updateTable("pcb_ncn", updateParams);
                // ncn_stat is read again after the update, so this test sees the final value
                // chosen above.
                if (updateParams.getInt("ncn_stat") == 5 || updateParams.getInt("ncn_stat") == 10) {
                    insertLog(srcDataRow, updateParams, messageHelper.get("pcb.msg.0335"));
                    insertDocLogData.setObject("ncn_stat", updateParams.getObject("ncn_stat"));
                    insertDocLogData.setObject("do_by", updateParams.getObject("do_by"));
                    insertDocLogData.setObject("do_date", updateParams.getObject("do_date"));
                    insertDocLogData.setObject("old_ncn_stat", updateParams.getObject("old_ncn_stat"));
                    insertDocLogData.setObject("old_do_by", updateParams.getObject("old_do_by"));
                    insertDocLogData.setObject("old_do_date", updateParams.getObject("old_do_date"));
                    insertDocLog(srcDataRow, insertDocLogData, "EVT_PCB00006");
                }

            }
            DataRow updateNcnMoData = new DataRowImpl();
            // The mo row is updated even when no pcb_ncn part was sent. Its own org_code (current
            // or old) is checked for modify rights.
            if (params.existsAndNotEmpty("pcb_ncn_mo")) {

                updateNcnMoData.addAll(params.getObject("pcb_ncn_mo", DataRow.class));
                authorityHelper.checkUrl("modify", DataRowUtils.getStringOrOld(updateNcnMoData, "org_code"));
                masterDaoHelper.updateTable("pcb_ncn_mo", updateNcnMoData);
            }

            // Only when the document reached 5 or 10: the stored mo rows are re-read, and the row
            // whose seq equals the submitted mo row's seq (current or old) has do_type, plus
            // result_wp_code when sent, set on it.
            if (isDone) {
                String bsMoPcbDataSql = "select global_id, org_code, ncn_code, seq, mo_code, lb_code, \n" +
                        "pnl_qty, set_qty, pcs_qty, exam_type, inspect_qty, un_qty, un_ratio,\n" +
                        "do_type, result_wp_code, remark, created_by, created_date, updated_by, updated_date\n" +
                        "from pcb_ncn_mo \n" +
                        "where ncn_code =:ncn_code and org_code = :org_code ";
                DataTable srcPcbNcnMoDatas = masterDaoHelper.select(bsMoPcbDataSql, isDoneParams);
                srcPcbNcnMoDatas.forEach(pcbNcnMoRow -> {
                    if (NumberUtils.equal(pcbNcnMoRow.getNumeric("seq"), DataRowUtils.getNumericOrOld(updateNcnMoData, "seq"))) {
                        pcbNcnMoRow.setObject("do_type", updateNcnMoData.getObject("do_type"));
                        if (updateNcnMoData.existsAndNotNull("result_wp_code")) {
                            pcbNcnMoRow.setObject("result_wp_code", updateNcnMoData.getObject("result_wp_code"));
                        }
                    }
                });
            }
        });
    }

    //计划编辑不良品处理单
    @ResponseBody
    @RequestMapping(value = "/planEditNcnData", method = RequestMethod.POST)
    public void planEditNcnData(@RequestBody Params params) {
        // Same shape as doEditNcnData inside one master transaction. A requested status of 8 is
        // written as sent and logged with the exam_by and exam_date fields. An optional single
        // pcb_ncn_plan row is updated after a modify-rights check on its own org_code.
        checkHelper.doMasterTransactionWrapper(() -> {
            DataRow insertDocLogData = new DataRowImpl();
            DataRow isPlannedParams = new DataRowImpl();
            if (params.existsAndNotEmpty("pcb_ncn")) {
                final DataRow updateParams = params.getObject("pcb_ncn", DataRow.class);
                params.setObject("ncn_code", DataRowUtils.getObjectOrOld(updateParams, "ncn_code"));
                DataRow srcDataRow = checkHelper.checkData("pcb_ncn", params, 1L);
                authorityHelper.checkUrl("modify", srcDataRow.getString("org_code"));
                BsUtils.setOldColumnCodeAndValueFromRow(updateParams, srcDataRow, "org_code", "ncn_code");
                //已执行计划状态
                if (updateParams.existsAndNotNull("ncn_stat") && 8 == updateParams.getInt("ncn_stat")) {

                    isPlannedParams.setObject("ncn_code", srcDataRow.getObject("ncn_code"));
                    isPlannedParams.setObject("org_code", srcDataRow.getObject("org_code"));
                }
                masterDaoHelper.updateTable("pcb_ncn", updateParams);
                // Only a final status of 8 produces log entries. Other master edits are saved
                // without any log.
                if (updateParams.getInt("ncn_stat") == 8) {
                    insertLog(srcDataRow, updateParams, messageHelper.get("pcb.msg.0338"));
                    insertDocLogData.setObject("ncn_stat", updateParams.getObject("ncn_stat"));
                    insertDocLogData.setObject("exam_by", updateParams.getObject("exam_by"));
                    insertDocLogData.setObject("exam_date", updateParams.getObject("exam_date"));
                    insertDocLogData.setObject("old_ncn_stat", updateParams.getObject("old_ncn_stat"));
                    insertDocLogData.setObject("old_exam_by", updateParams.getObject("old_exam_by"));
                    insertDocLogData.setObject("old_exam_date", updateParams.getObject("old_exam_date"));
                    insertDocLog(srcDataRow, insertDocLogData, "EVT_PCB00007");
                }
            }

            if (params.existsAndNotEmpty("pcb_ncn_plan")) {
                DataRow updateNcnPlanData = params.getObject("pcb_ncn_plan", DataRow.class);
                authorityHelper.checkUrl("modify", DataRowUtils.getStringOrOld(updateNcnPlanData, "org_code"));
                masterDaoHelper.updateTable("pcb_ncn_plan", updateNcnPlanData);
            }
        });
    }

    /**
     * @Description 类似接口参数验证
     **/
    private DataRow checkRpStatIsReceive(DataRow dataRow) {
        // Prepares one receive row. It requires org_code, ncn_code, fault_ws_code, fault_by,
        // ncn_type and affect_type, and loads the stored document through the model_code and
        // check_type form of checkData. The stored status must be 2. The returned row is the
        // stored document with the four received fields written over it, and receiveSave saves
        // exactly that row.
        checkHelper.checkParams(dataRow, new String[]{"org_code", "ncn_code"}, 3L);
        String faultWsCode = checkHelper.checkParamsAndGetValue(dataRow, "fault_ws_code", 3L, String.class);
        String faultBy = checkHelper.checkParamsAndGetValue(dataRow, "fault_by", 3L, String.class);
        String ncnType = checkHelper.checkParamsAndGetValue(dataRow, "ncn_type", 3L, String.class);
        String affectType = checkHelper.checkParamsAndGetValue(dataRow, "affect_type", 3L, String.class);
        //判断主表单据状态
        DataRow paramsRow = DataRowImpl.create();
        paramsRow.setString("org_code", dataRow.getString("org_code"));
        paramsRow.setString("ncn_code", dataRow.getString("ncn_code"));
        paramsRow.setString("model_code", "pcb_ncn");
        paramsRow.setLong("check_type", 1);
        DataRow checkData = checkHelper.checkData(paramsRow);

        //判断状态是否为已提交
        boolean flag = 2 == checkData.getInt("ncn_stat");
        // When the status is not 2, the assertion fails with the standard "status does not allow
        // this" message for ncn_code and ncn_stat. receiveInsertDb counts that as one failed row.
        BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(checkData, "ncn_code", "ncn_stat"));

        checkData.setObject("fault_ws_code", faultWsCode);
        checkData.setObject("fault_by", faultBy);
        checkData.setObject("ncn_type", ncnType);
        checkData.setObject("affect_type", affectType);
        return checkData;
    }

    /**
     * @Description 接收
     **/
    private void receiveSave(DataRow dataRow) {
        // Runs one receive in its own transaction wrapper. It sets status 3, the four received
        // fields, and receive_by and receive_time from the current user and server time. Each new
        // value sits beside its stored old_ value.
        checkHelper.doMasterTransactionWrapper(() -> {
            String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
            String ncnCode = checkHelper.checkParamsAndGetValue(dataRow, "ncn_code", 3L, String.class);
            DataRow srcNcnDataRow = checkHelper.checkData("pcb_ncn", dataRow, 1L);
            DataRow insertDocLogData = new DataRowImpl();
            DataRow updateParam = DataRowImpl.create();
            updateParam.setObject("ncn_stat", 3);
            updateParam.setObject("fault_ws_code", dataRow.getObject("fault_ws_code"));
            updateParam.setObject("fault_by", dataRow.getObject("fault_by"));
            updateParam.setObject("ncn_type", dataRow.getObject("ncn_type"));
            updateParam.setObject("affect_type", dataRow.getObject("affect_type"));
            updateParam.setObject("receive_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
            updateParam.setObject("receive_time", masterDaoHelper.getServerDateTime());

            updateParam.setObject("old_receive_time", srcNcnDataRow.getObject("receive_time"));
            updateParam.setObject("old_receive_by", srcNcnDataRow.getObject("receive_by"));
            updateParam.setObject("old_ncn_stat", srcNcnDataRow.getObject("ncn_stat"));
            updateParam.setObject("old_fault_ws_code", srcNcnDataRow.getObject("fault_ws_code"));
            updateParam.setObject("old_fault_by", srcNcnDataRow.getObject("fault_by"));
            updateParam.setObject("old_ncn_type", srcNcnDataRow.getObject("ncn_type"));
            updateParam.setObject("old_affect_type", srcNcnDataRow.getObject("affect_type"));
            //日志数据赋值
            insertDocLogData.addAll(updateParam);
            updateParam.setObject("old_org_code", orgCode);
            updateParam.setObject("old_ncn_code", ncnCode);
            masterDaoHelper.updateTable("pcb_ncn", updateParam);
            // The ims log remark is a localised message from the eam message set, passed as it
            // stands.
            insertLog(dataRow, updateParam, messageHelper.get("eam.msg.0232"));
            insertDocLog(dataRow, insertDocLogData, "EVT_PCB00004");
        });
    }

    /**
     * Writes one ims log entry of type m whose log_data is the whole update row, old_ values
     * included. doc_code is read from the given row's ncn_code, and remark is the label or message
     * the caller chose.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "ncn_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Builds one business document log. The header holds org_code, the event code, the current
     * user, the server time, ncn_code as doc_code, and doc_src_type 10. The caller's new and old
     * fields go into a pcb_ncn section. dataRow must carry org_code and ncn_code directly, because
     * both are read with getString and have no old_ fallback.
     */
    private void insertDocLog(DataRow dataRow, DataRow insertDocLogData, String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setString("evt_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", dataRow.getString("ncn_code"));
        bsLogDto.getBody().setInt("doc_src_type", 10);
        DataRow dataLog = DataRowImpl.create();
        dataLog.addAll(dataRow);
        bsLogDto.add("pcb_ncn").addAll(insertDocLogData);
        bsService.insertBsDocLog(bsLogDto);
    }

    /*保存前校验是否可以生成不良品*/
    private void pcbCheckCreateNcn(DataTable dataTable) {
        // For each insert or update row, deletes excluded, builds apcb_ncn and, when a pcb_ncn_mo
        // table is present, apcb_ncn_mo, then hands both to the service. getObjectOrOld lets an
        // update that does not resend a field pass its old_ value instead.
        dataTable.forEach(row -> {
            if ("insert".equals(row.getObject("_update_type_")) || "update".equals(row.getObject("_update_type_"))) {
                DataRow inParam = new DataRowImpl();
                DataRow pcbNcnRow = new DataRowImpl();//封装系统生成到pcb_ncn参数
                DataTable pcbNcnMoData = new DataTable();//封装系统生成到pcb_ncn_mo参数

                /* 封装pcb_ncn数据，从pcb_ncn表格中获取*/
                pcbNcnRow.setObject("org_code", DataRowUtils.getObjectOrOld(row, "org_code"));
                //工序编码
                pcbNcnRow.setObject("wp_code", DataRowUtils.getObjectOrOld(row, "wp_code"));
                //异常编码
                pcbNcnRow.setObject("ng_item_code", DataRowUtils.getObjectOrOld(row, "ng_item_code"));
                //当设备组为空时不传递
                if (row.existsAndNotEmpty("component_code") || row.existsAndNotEmpty("old_component_code")) {
                    // Optional fields are added only when the current or old_ value is non-empty,
                    // so a missing value is left out rather than sent as null.
                    pcbNcnRow.setObject("component_code", DataRowUtils.getObjectOrOld(row, "component_code"));
                }
                if (row.existsAndNotEmpty("dev_code") || row.existsAndNotEmpty("old_dev_code")) {
                    pcbNcnRow.setObject("dev_code", DataRowUtils.getObjectOrOld(row, "dev_code"));
                }
                pcbNcnRow.setObject("ncn_src", DataRowUtils.getObjectOrOld(row, "ncn_src"));
                //发起人
                pcbNcnRow.setObject("start_by", DataRowUtils.getObjectOrOld(row, "start_by"));
                //备注
                if (row.existsAndNotEmpty("remark") || row.existsAndNotEmpty("old_remark")) {
                    pcbNcnRow.setObject("remark", DataRowUtils.getObjectOrOld(row, "remark"));
                }
                //影响数量, 由检查按生产批累加
                pcbNcnRow.setInt("affect_qty", 0);
                //将封装好的参数封装到传递的参数inParam中
                inParam.setObject("apcb_ncn", pcbNcnRow);


                /*封装参数pcb_ncn_mo数据，从pcb_ncn_mo表格中获取*/
                if (row.exists("pcb_ncn_mo")) {
                    //获取到不良品处理单关联的生产批表格
                    DataTable upDatePcbNcnMoData = row.getObject("pcb_ncn_mo", DataTable.class);

                    // Every child row becomes one mo entry, whatever its _update_type_. Deleted
                    // child rows are passed to the service as well.
                    upDatePcbNcnMoData.forEach(dtRow -> {

                        //工单编码
                        DataRowImpl inPcbMoRow = new DataRowImpl();
                        inPcbMoRow.setObject("mo_code", DataRowUtils.getObjectOrOld(dtRow, "mo_code"));
                        //框号
                        if (dtRow.existsAndNotEmpty("lb_code") || dtRow.existsAndNotEmpty("old_lb_code")) {
                            inPcbMoRow.setObject("lb_code", DataRowUtils.getObjectOrOld(dtRow, "lb_code"));
                        }
                        //检验方式
                        inPcbMoRow.setObject("exam_type", DataRowUtils.getObjectOrOld(dtRow, "exam_type"));
                        //检验数量
                        inPcbMoRow.setObject("inspect_qty", DataRowUtils.getObjectOrOld(dtRow, "inspect_qty"));
                        //不良数量
                        inPcbMoRow.setObject("un_qty", DataRowUtils.getObjectOrOld(dtRow, "un_qty"));
                        //备注
                        if (dtRow.existsAndNotEmpty("remark") || dtRow.existsAndNotEmpty("old_remark")) {
                            inPcbMoRow.setObject("remark", DataRowUtils.getObjectOrOld(dtRow, "remark"));
                        }

                        pcbNcnMoData.add(inPcbMoRow);
                    });

                    //将封装好的参数封装到传递的参数inParam中
                    inParam.setObject("apcb_ncn_mo", pcbNcnMoData);
                }
                // The service is called once per qualifying master row. An exception it throws
                // propagates out of beforeUpdate and stops the whole save.
                pcbNcnService.pcbCheckCreateNcn(inParam);
            }
        });


    }
}
