/*
 * Checks whether one item code can be received through pre-receiving quality inspection, then
 * records that receipt. The code must match either a self-made tool record or a spare record in
 * the organization, but not both. checkRefCode runs the checks and writes a tag (1 for tool, 2 for
 * spare) and the model, store and code fields back into params. save reads those same keys, so
 * checkRefCode must run on the params first, or the caller must supply them. save finds the item's
 * pending audit detail rows, gets a QC document from the QC service, marks the rows inspected,
 * increments the model-line inspected quantity, then sets the item's status to 4 and logs that
 * change.
 */
package com.renvevex.ims.common.service.eam.billmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.EamCommonCheckService;
import com.renvevex.ims.common.service.eam.EamReceiveService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcEamHdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * grantHelper, messageHelper, checkHelper, masterDaoHelper and requestHelper are not declared here
 * and come from BaseService.
 */
public class EamInspBeforeReceByIdService extends BaseService {

    /**
     * Supplies the spare lookup in checkRefCode, read from the dsspare entry of its result.
     */
    @Autowired
    private BsService bsService;

    /**
     * Returns an organization's configured value list for a parameter code such as bsp046; whether
     * a model type is in that list decides if the item may be received.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Turns a model type number into its display name for the error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private EamReceiveService eamReceiveService;

    /**
     * Creates the inspection document in save and returns its code under acl_code.
     */
    @Autowired
    private QcEamHdService qcEamHdService;

    /**
     * Refreshes audit-level inspection state for one audit after its detail rows have been
     * updated.
     */
    @Autowired
    private EamCommonCheckService eamCommonCheckService;

    /**
     * Looks the code up both as a tool and as a spare, and requires that exactly one lookup
     * returns a row. The branch for that row checks validity, status, the model's receive flag,
     * the org parameter lists and the assignment status. If every check passes, it writes tag and
     * the eam_* keys into params for save.
     */
    public void checkRefCode(DataRow params, DataRow result)
    {
        //质量权限
        BusinessAssertion.isTrue(grantHelper.enableQc(),
                messageHelper.getAsFormat("common.system.not.auth",
                        new Object[]{messageHelper.get("system_name_key.qc")}));

        //组织
        String orgCode = checkHelper.checkParamsAndGetValue(params,"org_code", 3, String.class);
        //设备
        String refCode = checkHelper.checkParamsAndGetValue(params,"ref_code", 3, String.class);
        //类型
        Integer tag = 0;



    /* 是否可以作为自制工具收容检核 */
    DataRow tmptool = DataRowImpl.create();
    tmptool.setString("model_code", "bs_mtool");// 自制工具库
    tmptool.setString("mtool_code", refCode);// 自制工具编码
    tmptool.setString("org_code", orgCode);// 组织
    tmptool.setLong("check_type", 0);
    // dsmtool may be null here; null means "not a tool" and is weighed against the spare lookup
    // below instead of failing on its own.
    DataRow dsmtool = checkHelper.checkData(tmptool);

    /* 是否可以作为设备收容检核 */
    DataRow spare = DataRowImpl.create();
    spare.setString("spare_code", refCode); // 设备编码
    spare.setString("org_code", orgCode); //组织

    // 根据设备编码和组织获取备件数据
    DataRow dsspare = bsService.bsGetSpareDataRow(spare).getObject("dsspare",DataRow.class);
    // Fails when the code matches neither a tool nor a spare, naming the code and the organization
    // in the message.
    BusinessAssertion.isFalse(dsmtool == null && dsspare == null,
            messageHelper.getAsFormat("common.undefined.with.org",
                    new Object[] {messageHelper.get("eam.msg.0281"),
                            refCode, orgCode}));

    // 自制工具 && 设备， 二选一，不能同时存在
    BusinessAssertion.isFalse(dsmtool != null && dsspare != null,
            messageHelper.getAsFormat("eam.msg.0273", new Object[] {refCode}));


    // Tool branch, tag 1. The assertion above rules out both rows being present, so at most one of
    // this branch and the spare branch runs.
    if(dsmtool != null) {
        // 自制工具 收容
        tag = 1;
        // The tool must be enabled (is_valid "y"), and checkStat checks mtool_stat against 0
        // before any model check.
        BusinessAssertion.isTrue("y".equals(dsmtool.getString("is_valid")),
                checkHelper.getColumnNotEnableMsg(dsmtool,
                        new String[]{"org_code", "mtool_code"}));
        checkHelper.checkStat(dsmtool, "mtool_code", "mtool_stat", 0);

        /* 是否可以作为设备收容检核 */
        DataRow toolmd = DataRowImpl.create();
        // Reads the tool's model, whose is_mtool_rcvtn must be "y" and whose code and name are
        // passed on to save.
        toolmd.setString("model_code", "bs_mtool_md");
        toolmd.setString("mmd_code", dsmtool.getString("mmd_code"));
        toolmd.setString("org_code", orgCode);
        toolmd.setLong("check_type", 9);
        DataRow dstoolmd = checkHelper.checkData(toolmd);
        BusinessAssertion.isTrue("y".equals(dstoolmd.getString("is_mtool_rcvtn")),
                messageHelper.getAsFormat("eam.msg.0282", new Object[]{refCode,
                        dsmtool.getString("mmd_code")}));

        //组织配置-参数配置(BSP046) 是否可以作为设备收容
        boolean flag;
        // The org parameter list holds model types as strings, so mmd_type is converted before the
        // contains test. For example, a list of "1" and "3" accepts mmd_type 3 and rejects 2.
        int mmd_type = dsmtool.getInt("mmd_type");
        flag = bsOrgPrmService.getList(orgCode, "bsp046",false)
                .contains(String.valueOf(mmd_type));
        BusinessAssertion
                .isTrue(flag, messageHelper.getAsFormat("eam.msg.0283", new Object[] {
                        dsmtool.getString("mmd_code"), columnMapHelper
                        .getColumnValueName("mmd_type", mmd_type),
                        orgCode,
                        messageHelper.get("org_prm_name_key.bsp046") }));

        //组织配置-参数配置(BSP049) 是否仅允许搁置库下设备作为设备收容
        flag = bsOrgPrmService.getList(orgCode, "bsp049",false).contains(String.valueOf(mmd_type));
        // Only when the model type is also listed under bsp049 must loc_stat pass checkStat
        // against 2; otherwise the location is not checked.
        if(flag){
            checkHelper.checkStat(dsmtool, "mtool_code", "loc_stat", 2);
        }

        // 检核工具模型维护时，分配状态 - 已分配 的设备不能作为设备收容
        BusinessAssertion.isFalse(dsmtool.getInt("mdt_pas_stat") == 2,
                messageHelper.getAsFormat("eam.msg.0284", new Object[] {refCode }));

        // These keys hand the result to save. store_code is the fallback store when no audit rows
        // match. eam_model_code and eam_model_name go into the QC request. The *_column keys name
        // the columns the values came from, and eam_code is the code save updates, here equal to
        // refCode.
        params.setString("store_code",dsmtool.getString("store_code"));
        params.setString("eam_model_code", dstoolmd.getString("mmd_code"));
        params.setString("eam_model_code_column", "mmd_code");
        params.setString("eam_model_name", dstoolmd.getString("mmd_name"));
        params.setInt("eam_model_md_type", dstoolmd.getInt("mmd_type"));
        params.setString("eam_model_md_type_column", "mmd_type");
        params.setString("ref_code_column", "mtool_code");
        params.setString("eam_code", refCode);
    }

    // Spare branch, tag 2, with the same sequence of checks as the tool branch but against spare
    // columns and parameters bsp055 and bsp058.
    if(dsspare != null) {
        // 备件 收容
        tag = 2;
        BusinessAssertion.isTrue("y".equals(dsspare.getString("is_valid")),
                checkHelper.getColumnNotEnableMsg(dsspare,
                        new String[] { "org_code", "spare_code" }));
        // Both is_valid "y" and spare_stat passing checkStat against 0 are required.
        checkHelper.checkStat(dsspare, "spare_code", "spare_stat", 0);

        //是否可以作为备件收容检核
        DataRow sparemd = DataRowImpl.create();
        // Reads the spare's model, whose is_spare_rcvtn must be "y".
        sparemd.setString("model_code", "bs_spare_md");
        sparemd.setString("smd_code",dsspare.getString("smd_code"));
        sparemd.setString("org_code", orgCode);
        sparemd.setLong("check_type",9);
        DataRow dssparemd = checkHelper.checkData(sparemd);
        BusinessAssertion.isTrue("y".equals(dssparemd.getString("is_spare_rcvtn")),
                messageHelper.getAsFormat("eam.msg.0285", new Object[] {refCode,
                        dsspare.getString("smd_code") }));

        //组织配置-参数配置(BSP055) 是否可以作为备件收容
        boolean flag;
        // smd_type must appear, as a string, in the bsp055 list; e.g. a list of "2" accepts only
        // smd_type 2.
        int smd_type = dsspare.getInt("smd_type");
        flag = bsOrgPrmService.getList(orgCode, "bsp055",false)
                .contains(String.valueOf(smd_type));
        BusinessAssertion
                .isTrue(flag, messageHelper.getAsFormat("eam.msg.0286", new Object[] {
                        dsspare.getString("smd_code"), columnMapHelper
                                .getColumnValueName("smd_type", smd_type),
                        orgCode,
                        messageHelper.get("org_prm_name_key.bsp055") }));

        //组织配置-参数配置(BSP058) 是否仅允许搁置库下备件作为备件收容
        //是否仅允许搁置库下备件作为备件收容检核
        flag = bsOrgPrmService.getList(orgCode, "bsp058",false).contains(String.valueOf(smd_type));
        // Only when smd_type is in bsp058 does loc_stat also have to pass checkStat against 2.
        if(flag){
            checkHelper.checkStat(dsspare, "spare_code", "loc_stat", 2);
        }

        // 检核工具模型维护时，分配状态 - 已分配 的设备不能作为备件收容
        BusinessAssertion.isFalse(dsspare.getInt("mdt_pas_stat") == 2,
                messageHelper.getAsFormat("eam.msg.0287", new Object[] {refCode}));

        // eam_code is taken from the spare row's spare_code, not from the input refCode.
        params.setString("store_code",dsspare.getString("store_code"));
        params.setString("eam_model_code", dssparemd.getString("smd_code"));
        params.setString("eam_model_code_column","smd_code");
        params.setString("eam_model_name", dssparemd.getString("smd_name"));
        params.setInt("eam_model_md_type", dssparemd.getInt("smd_type"));
        params.setString("eam_model_md_type_column","smd_type");
        params.setString("ref_code_column", "spare_code");
        params.setString("eam_code", dsspare.getString("spare_code"));
    }

    // tag stays 0 only when neither branch ran, which the first assertion prevents when it holds;
    // save acts only on 1 and 2.
    params.setInt("tag", tag);
}

    /**
     * Needs org_code, ref_code, tag and eam_code in params, plus eam_model_code, eam_model_name
     * and store_code from checkRefCode. org_code and ref_code are also bound by name into the
     * queries below. With any tag other than 1 or 2 nothing is written.
     */
    @MasterTransactional
    public void save(DataRow params, DataRow result) {
        // 组织
        String orgCode =checkHelper.checkParamsAndGetValue(params,"org_code",
                3,String.class);
        // 设备
        String refCode =checkHelper.checkParamsAndGetValue(params,"ref_code",
                3,String.class);
        // 类型
        Integer tag = checkHelper.checkParamsAndGetValue(params,"tag", 3, Integer.class);

        // Written into params by checkRefCode. It is the code whose tool or spare record gets the
        // new status.
        String eamCode = checkHelper.checkParamsAndGetValue(params, "eam_code", 3, String.class);

        // The tool query picks detail rows still waiting for inspection (au_qc_stat 0). Their
        // audits must have audit_stat 2 and audit_type 2, and their model lines must enable both
        // QC and receiving. c.qty is aliased mtool_qty so it stays apart from the model line's
        // b.qty, which the inspected-status test uses.
        if (tag == 1){
            //更新动态明细
            String sql = "select c.org_code,c.audit_code,c.seq,c.sub_seq,c.au_qc_stat,c.cl_code,c.srqc_by,c.srqc_date,c.store_code,b.qty,b.smqc_stat,b.smqc_qty,c.qty mtool_qty\n"
                    + "from eam_au_mmd_hd a \n"
                    +"  inner join eam_au_mmd_dt b on a.org_code=b.org_code and a.audit_code=b.audit_code\n"
                    +"  inner join eam_au_mtool_dt c on a.org_code=c.org_code and a.audit_code=c.audit_code and b.seq=c.seq\n"
                    + "where a.org_code=:org_code\n"
                    + "  and a.audit_stat=2\n"
                    + "  and a.audit_type=2\n"
                    + "  and b.enable_eam_qc='y'\n"
                    + "  and b.enable_eam_rcv='y'\n"
                    + "  and c.au_qc_stat=0\n"
                    + "  and c.mtool_code=:ref_code";

            // The result may be empty. In that case the related update still creates a QC document
            // for one unit but touches no audit rows. The tool's own update runs afterwards
            // whatever the row count.
            DataTable dsOutCheck = masterDaoHelper.select(sql,params);

            // 更新动态清单表信息并更新自制工具最新状态
            this.updateMtoolBeInterrelated(params,dsOutCheck);

            // 更新自制工具信息
            this.updateMtool(orgCode,eamCode);
        }else if(tag == 2){
            // Same filters as the tool query, over the spare audit tables, with the spare detail
            // quantity aliased spare_qty.
            String sql = "select c.org_code,c.audit_code,c.seq,c.sub_seq,c.au_qc_stat,c.cl_code,c.srqc_by,c.srqc_date,c.store_code,b.qty,b.smqc_stat,b.smqc_qty,c.qty spare_qty\n"
                    + "from eam_au_smd_hd a \n"
                    +"  inner join eam_au_smd_dt b on a.org_code=b.org_code and a.audit_code=b.audit_code\n"
                    +"  inner join eam_au_spare_dt c on a.org_code=c.org_code and a.audit_code=c.audit_code and b.seq=c.seq\n"
                    + "where a.org_code=:org_code\n"
                    + "  and a.audit_stat=2\n"
                    + "  and a.audit_type=2\n"
                    + "  and b.enable_eam_qc='y'\n"
                    + "  and b.enable_eam_rcv='y'\n"
                    + "  and c.au_qc_stat=0\n"
                    + "  and c.spare_code=:ref_code\n";

            // As in the tool path, the audit rows are updated first and the spare record second.
            DataTable dsOutCheck = masterDaoHelper.select(sql,params);
            // 更新动态清单表信息并更新备件最新状态
            this.updateSpareBeInterrelated(params,dsOutCheck);

            // 更新备件信息
            this.updateSpare(orgCode,eamCode);
        }

    }

    /**
     * Re-reads the spare with check_type 1 so its current spare_stat and mdt_pas_stat can be
     * passed as old_ values. It sets spare_stat to 4 and mdt_pas_stat to 0, with old_org_code and
     * old_spare_code naming the row. The change is then logged against the row read before the
     * update.
     */
    private void updateSpare(String orgCode, String refCode) {
        // 重新获取备件库最新内容
        DataRow spare = DataRowImpl.create();
        spare.setString("model_code", "bs_spare");
        spare.setString("spare_code", refCode);
        spare.setString("org_code", orgCode);
        spare.setLong("check_type", 1);
        DataRow dsspare = checkHelper.checkData(spare);

        //重新分配备件
        DataRow modifyspare = DataRowImpl.create();
        modifyspare.setObject("spare_stat",4);
        modifyspare.setObject("mdt_pas_stat",0);
        modifyspare.setObject("old_spare_stat",dsspare.getObject("spare_stat"));
        modifyspare.setObject("old_mdt_pas_stat",dsspare.getObject("mdt_pas_stat"));
        modifyspare.setObject("old_org_code",orgCode);
        modifyspare.setObject("old_spare_code",refCode);
        masterDaoHelper.updateTable("bs_spare", modifyspare);
        // The log takes doc_code from the row read before the update and stores the modify row as
        // its data.
        insertLog(dsspare,modifyspare,"spare_code");

    }

    /**
     * Same steps as updateSpare but on bs_mtool: mtool_stat becomes 4 and mdt_pas_stat 0, with the
     * previously read values passed as old_ entries and the change logged.
     */
    private void updateMtool(String orgCode, String refCode) {
        // 重新获取自制工具库最新内容
        DataRow tmptool = DataRowImpl.create();
        tmptool.setString("model_code", "bs_mtool");// 自制工具库
        tmptool.setString("mtool_code", refCode);// 自制工具编码
        tmptool.setString("org_code", orgCode);// 组织
        tmptool.setLong("check_type", 1);
        DataRow dsmtool = checkHelper.checkData(tmptool);

        //重新分配自制工具
        DataRow modifyspare = DataRowImpl.create();
        modifyspare.setObject("mtool_stat",4);
        modifyspare.setObject("mdt_pas_stat",0);
        modifyspare.setObject("old_mtool_stat",dsmtool.getObject("mtool_stat"));
        modifyspare.setObject("old_mdt_pas_stat",dsmtool.getObject("mdt_pas_stat"));
        modifyspare.setObject("old_org_code",orgCode);
        modifyspare.setObject("old_mtool_code",refCode);
        masterDaoHelper.updateTable("bs_mtool", modifyspare);

        insertLog(dsmtool,modifyspare,"mtool_code");

    }

    /**
     * Requests a QC document for the spare, stamps its code and the current user on each pending
     * audit row, and increments the inspected count of each row's model line. Rows are only
     * updated when the query returned some.
     */
    private void updateSpareBeInterrelated(DataRow params, DataTable dsOutCheck) {
        String orgCode = params.getString("org_code");
        String eamCode = params.getString("eam_code");
        //生成质检单并更新动态清单质检状态
        String auditCode = null;
        // Only the first row's audit_code is sent to the QC service and to the closing refresh;
        // with no rows it stays null.
        if(dsOutCheck.isNotEmpty()) {
            auditCode =  dsOutCheck.get(0).getString("audit_code");
        }
        DataRow inParams = DataRowImpl.create();
        inParams.setString("aorg_code",orgCode);
        inParams.setString("aaudit_code",auditCode);
        // Model type 3 is sent for spares, while the tool path sends 2.
        inParams.setInt("aeam_model_type",3);
        inParams.setString("aeam_model_code",params.getString("eam_model_code"));
        inParams.setString("aeam_model_name",params.getString("eam_model_name"));
        DataTable eamCodeDataSet = new DataTable();
        // Builds one item per audit row, carrying that row's store and quantity. With no rows, a
        // single item uses the store_code from checkRefCode and a quantity of 1, so a QC document
        // is requested either way.
        if(dsOutCheck.isNotEmpty()) {
            for (DataRow outCheck : dsOutCheck.getRows()) {
                DataRowImpl setItem = new DataRowImpl();
                setItem.setString("eam_model_code",params.getString("eam_model_code"));
                setItem.setString("ref_code",eamCode);
                setItem.setString("store_code",outCheck.getString("store_code"));
                setItem.setNumeric("qty",outCheck.getNumeric("spare_qty"));
                eamCodeDataSet.add(setItem);
            }
        }else {
            DataRowImpl setItem = new DataRowImpl();
            setItem.setString("eam_model_code",params.getString("eam_model_code"));
            setItem.setString("ref_code",eamCode);
            setItem.setString("store_code",params.getString("store_code"));
            setItem.setNumeric("qty", BigDecimal.ONE);
            eamCodeDataSet.add(setItem);
        }

        inParams.setObject("eam_code_data_set",eamCodeDataSet);


        // The returned acl_code is stamped on every audit row below as cl_code.
        DataRow result = qcEamHdService.qmsEamQcForLy(inParams);
        String clCode = result.getString("acl_code");

        //更新质检状态
        if(dsOutCheck.isNotEmpty()){
            // Each row's spare-detail line is keyed by org, audit, seq and sub_seq. Its QC status
            // becomes 1, with the inspector and the database server's time.
            for(DataRow outCheck:dsOutCheck.getRows()){
                DataRow updateDtParams = DataRowImpl.create();
                updateDtParams.setObject("au_qc_stat",1);
                updateDtParams.setObject("cl_code",clCode);
                updateDtParams.setObject("srqc_by",requestHelper.getUser().getUserCode());
                updateDtParams.setObject("srqc_date",masterDaoHelper.getServerDateTime());
                updateDtParams.setObject("old_au_qc_stat",outCheck.getObject("au_qc_stat"));
                updateDtParams.setObject("old_cl_code",outCheck.getObject("cl_code"));
                updateDtParams.setObject("old_srqc_by",outCheck.getObject("srqc_by"));
                updateDtParams.setObject("old_srqc_date",outCheck.getObject("srqc_date"));
                updateDtParams.setObject("old_org_code",outCheck.getObject("org_code"));
                updateDtParams.setObject("old_audit_code",outCheck.getObject("audit_code"));
                updateDtParams.setObject("old_seq",outCheck.getObject("seq"));
                updateDtParams.setObject("old_sub_seq",outCheck.getObject("sub_seq"));
                masterDaoHelper.updateTable("eam_au_spare_dt", updateDtParams);
                // The same row object is reused for the model-line update, so it is cleared to
                // keep the spare-detail columns out of the second update.
                updateDtParams.clear();

                // Adds one inspected unit to the model line and sets status 2 once the planned qty
                // is at most the new count, otherwise 1. For example, qty 3 with smqc_qty 1 gives
                // 2 and status 1; with smqc_qty 2 it gives 3 and status 2.
                BigDecimal smqcQty = NumberUtils.add(outCheck.getNumeric("smqc_qty"),BigDecimal.ONE);
                updateDtParams.setObject("smqc_qty",smqcQty);
                updateDtParams.setObject("smqc_stat", NumberUtils.lessEqual(outCheck.getNumeric("qty"),smqcQty)?2:1);
                updateDtParams.setObject("old_smqc_qty",outCheck.getObject("smqc_qty"));
                updateDtParams.setObject("old_smqc_stat",outCheck.getObject("smqc_stat"));
                updateDtParams.setObject("old_org_code",outCheck.getObject("org_code"));
                updateDtParams.setObject("old_audit_code",outCheck.getObject("audit_code"));
                updateDtParams.setObject("old_seq",outCheck.getObject("seq"));
                // The model line is keyed without sub_seq, because eam_au_smd_dt joins to the
                // spare details on seq alone.
                masterDaoHelper.updateTable("eam_au_smd_dt", updateDtParams);
            }

            // Runs after every row update so the refresh sees the new inspected counts.
            DataRow p = DataRowImpl.create();
            p.setString("aorg_code",orgCode);
            p.setString("aaudit_code",auditCode);
            eamCommonCheckService.eamRefreshSmqcForSpare(p);
        }

    }

    /**
     * Mirrors updateSpareBeInterrelated for a tool. It sends model type 2, takes quantities from
     * mtool_qty, writes eam_au_mtool_dt and eam_au_mmd_dt, and refreshes through
     * eamRefreshSmqcForMtool.
     */
    private void updateMtoolBeInterrelated(DataRow params,DataTable dsOutCheck) {
        //更新动态明细
        String orgCode = params.getString("org_code");
        // Items use ref_code here, which checkRefCode made equal to eam_code for tools.
        String refCode = params.getString("ref_code");
        String auditCode = null;
        if(dsOutCheck.isNotEmpty()) {
            auditCode =  dsOutCheck.get(0).getString("audit_code");
        }
        DataRow inParams = DataRowImpl.create();
        inParams.setString("aorg_code",orgCode);
        inParams.setString("aaudit_code",auditCode);
        // Model type 2 is sent for self-made tools.
        inParams.setInt("aeam_model_type",2);
        inParams.setString("aeam_model_code",params.getString("eam_model_code"));
        inParams.setString("aeam_model_name",params.getString("eam_model_name"));
        DataTable eamCodeDataSet = new DataTable();
        if(dsOutCheck.isNotEmpty()) {
            for (DataRow outCheck : dsOutCheck.getRows()) {
                DataRowImpl setItem = new DataRowImpl();
                setItem.setString("eam_model_code",params.getString("eam_model_code"));
                setItem.setString("ref_code",refCode);
                setItem.setString("store_code",outCheck.getString("store_code"));
                setItem.setNumeric("qty",outCheck.getNumeric("mtool_qty"));
                eamCodeDataSet.add(setItem);
            }
        }else {
            DataRowImpl setItem = new DataRowImpl();
            setItem.setString("eam_model_code",params.getString("eam_model_code"));
            setItem.setString("ref_code",refCode);
            setItem.setString("store_code",params.getString("store_code"));
            setItem.setNumeric("qty", BigDecimal.ONE);
            eamCodeDataSet.add(setItem);
        }

        inParams.setObject("eam_code_data_set",eamCodeDataSet);


        // The returned acl_code becomes cl_code on each tool audit row below.
        DataRow result = qcEamHdService.qmsEamQcForLy(inParams);
        String clCode = result.getString("acl_code");

        //更新质检状态
        if(dsOutCheck.isNotEmpty()){
            for(DataRow outCheck:dsOutCheck.getRows()){
                DataRow updateDtParams = DataRowImpl.create();
                updateDtParams.setObject("au_qc_stat",1);
                updateDtParams.setObject("cl_code",clCode);
                updateDtParams.setObject("srqc_by",requestHelper.getUser().getUserCode());
                updateDtParams.setObject("srqc_date",masterDaoHelper.getServerDateTime());
                updateDtParams.setObject("old_au_qc_stat",outCheck.getObject("au_qc_stat"));
                updateDtParams.setObject("old_cl_code",outCheck.getObject("cl_code"));
                updateDtParams.setObject("old_srqc_by",outCheck.getObject("srqc_by"));
                updateDtParams.setObject("old_srqc_date",outCheck.getObject("srqc_date"));
                updateDtParams.setObject("old_org_code",outCheck.getObject("org_code"));
                updateDtParams.setObject("old_audit_code",outCheck.getObject("audit_code"));
                updateDtParams.setObject("old_seq",outCheck.getObject("seq"));
                updateDtParams.setObject("old_sub_seq",outCheck.getObject("sub_seq"));
                masterDaoHelper.updateTable("eam_au_mtool_dt", updateDtParams);
                // Cleared before reuse so the mtool-detail columns do not reach the model-line
                // update.
                updateDtParams.clear();

                // Same rule as the spare path: one more inspected unit, and status 2 when qty is
                // at most the new count.
                BigDecimal smqcQty = NumberUtils.add(outCheck.getNumeric("smqc_qty"),BigDecimal.ONE);
                updateDtParams.setObject("smqc_qty",smqcQty);
                updateDtParams.setObject("smqc_stat", NumberUtils.lessEqual(outCheck.getNumeric("qty"),smqcQty)?2:1);
                updateDtParams.setObject("old_smqc_qty",outCheck.getObject("smqc_qty"));
                updateDtParams.setObject("old_smqc_stat",outCheck.getObject("smqc_stat"));
                updateDtParams.setObject("old_org_code",outCheck.getObject("org_code"));
                updateDtParams.setObject("old_audit_code",outCheck.getObject("audit_code"));
                updateDtParams.setObject("old_seq",outCheck.getObject("seq"));
                masterDaoHelper.updateTable("eam_au_mmd_dt", updateDtParams);
            }

            DataRow p = DataRowImpl.create();
            p.setString("aorg_code",orgCode);
            p.setString("aaudit_code",auditCode);
            eamCommonCheckService.eamRefreshSmqcForMtool(p);
        }

    }

    /**
     * Writes one log row of type "m" whose data is the update row and whose doc_code is the item's
     * code.
     */
    private void insertLog(DataRow dataRow,DataRow updateParams,String codeName) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        // codeName is spare_code or mtool_code, read from the row fetched before the update.
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[] {codeName }));
        masterDaoHelper.insertImsLog(logParams);
    }
}
