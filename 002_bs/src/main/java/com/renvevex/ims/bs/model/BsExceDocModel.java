/*
 * Manages exception documents: a master model that registers them, records who signs for them,
 * closes them, returns them and hands them over, with attachment and notification-queue sub-models
 * beneath it. Framework callbacks shape the read query and the save of a new or deleted document,
 * while the POST endpoints move one stored document through its status values with direct table
 * updates. On insert, each recipient from BsService becomes one bs_exce_queue row per channel code
 * found in that recipient's exce_stats; returnSave and changeSave build queue rows the same way
 * for a single user. Every status-changing endpoint reads the stored row first, checks its status
 * and, except signSave, requires that the caller be the document's registrar before writing.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.system.service.CoreService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Master model for bs_exce_doc, with attachments enabled; the constructor below wires its query,
 * defaults, rules and sub-models.
 */
@DataModel(value = "bs/bsExceDoc", supportAtt = true)
public class BsExceDocModel extends MasterDataModel {

    /** 异常单类型：常规异常 */
    private static final int EXCE_DOC_TYPE_1_ZJDJ = 1;
    /** 异常单状态：未处理、已签到、预解除、已解除 */
    private static final int EXCE_DOC_STAT_1_DJ = 1;
    /**
     * Status moves made in this class: signSave takes 1 to 2, returnSave takes 3 back to 2,
     * comSave takes 2 or 3 to 4 depending on bsp165, and delete and changeSave require 1. Nothing
     * in this class sets 3.
     */
    private static final int EXCE_DOC_STAT_2_QRJ = 2;
    private static final int EXCE_DOC_STAT_3_ZB = 3;
    private static final int EXCE_DOC_STAT_4_TH = 4;
    /** 附件类型：解除附件 */
    private static final int EXCE_ATT_TYPE_2_HCZL = 2;
    /** 通知类型：邮件 */
    private static final int EXCE_DIST_TYPE_2_DZYJ = 2;
    /** 管控类型：微信公众号、邮件、钉钉、消息、企业微信通知 */
    private static final int EXCE_STATS_4_WELXIN = 4;
    /**
     * Each channel code is matched as a substring of an exce_stats string and written as an
     * exce_dist_type: 8 gives 1, 4 gives 3, 5 gives 2, 7 gives 4 and 9 gives 5. For example,
     * "4,5,8" yields three queue rows, of types 1, 3 and 2.
     */
    private static final int EXCE_STATS_5_EMAIL = 5;
    private static final int EXCE_STATS_7_DDTZ = 7;
    private static final int EXCE_STATS_8_XT = 8;
    private static final int EXCE_STATS_9_WECOM = 9;

    /**
     * Supplies numbering (createCode) and the recipient list (getNoticeUserList) for new documents
     * and for the preview endpoint.
     */
    @Autowired
    private BsService bsService;

    /**
     * Used only by signSave, to verify the signing user's credentials before the status change.
     */
    @Autowired
    private CoreService coreService;

    /**
     * Reads the per-organisation parameter bsp165, which decides the status a document must have
     * before comSave will accept it.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Everything registered here is configuration that the framework applies to later reads and
     * saves, so the order of the calls below does not change the result.
     */
    public BsExceDocModel() {
        // Model code; beforeUpdateRow compares the queue sub-model's own code, bs_exce_queue,
        // against this kind of code to spot its rows.
        setModelCode("bs_exce_doc");
        // Returns only documents registered by the logged-in user, via :current_user_code. The
        // exception name comes from ims_message in the request locale when a message key matches,
        // and falls back to bs_exce.exce_name otherwise. The :locale_code value is supplied by
        // beforeSelect, and the several ims_user joins resolve display names for the registrar,
        // signer, ug, pre and completing users.
        setBaseSelectSql("select bs_exce_doc.*,\n" +
        "bs_mo.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,\n" +
        "case when im.msg_key is not null then im.msg_value else bs_exce.exce_name end exce_name,\n" +
        "bs_exce_type.exce_class,bs_exce_type.exce_mtype,bs_exce_type.qd_type,\n" +
        "bs_wu.wu_name,bs_pt.pt_name,bs_pl.pl_name,bs_dev.dev_name,bs_mtrl.mtrl_name,\n" +
        "doc_user.user_name bs_exce_doc_name,si_user.user_name bs_si_name,ug_user.user_name bs_ug_name,\n" +
        "pre_user.user_name bs_pre_name,cmp_user.user_name bs_cmp_name,\n" +
        "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
        "from bs_exce_doc\n" +
        "left join ims_org on ims_org.org_code = bs_exce_doc.org_code \n" +
        "left join bs_exce on bs_exce_doc.org_code = bs_exce.org_code and bs_exce_doc.exce_code = bs_exce.exce_code\n" +
        "left join ims_message im on bs_exce.exce_name_key = im.msg_key and im.locale_code =:locale_code \n" +
        "left join bs_exce_type on bs_exce_type.org_code = bs_exce.org_code and bs_exce_type.exce_type_code = bs_exce.exce_type_code\n" +
        "left join bs_wu on bs_wu.org_code = bs_exce_doc.org_code and bs_wu.wu_code = bs_exce_doc.wu_code \n" +
        "left join bs_mo on bs_mo.org_code = bs_exce_doc.org_code and bs_mo.mo_code = bs_exce_doc.mo_code \n" +
        "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and vi_bs_prod.org_code = bs_mo.org_code \n" +
        "left join bs_pt on bs_pt.org_code = bs_exce_doc.org_code and bs_pt.pt_code = bs_exce_doc.pt_code \n" +
        "left join bs_pl on bs_pl.org_code = bs_exce_doc.org_code and bs_pl.pl_code = bs_exce_doc.pl_code\n" +
        "left join bs_dev on bs_dev.org_code = bs_exce_doc.org_code and bs_dev.dev_code = bs_exce_doc.dev_code \n" +
        "left join bs_mtrl on bs_mtrl.org_code = bs_exce_doc.org_code and bs_mtrl.mtrl_code = bs_exce_doc.mtrl_code\n" +
        "left join ims_user doc_user on doc_user.user_code = bs_exce_doc.exce_doc_user \n" +
        "left join ims_user si_user on si_user.user_code = bs_exce_doc.si_user \n" +
        "left join ims_user ug_user on ug_user.user_code = bs_exce_doc.ug_user \n" +
        "left join ims_user pre_user on pre_user.user_code = bs_exce_doc.pre_user \n" +
        "left join ims_user cmp_user on cmp_user.user_code = bs_exce_doc.cmp_user  \n" +
        "left join vi_created_name on bs_exce_doc.created_by=vi_created_name.user_code\n" +
        "left join vi_updated_name on bs_exce_doc.updated_by=vi_updated_name.user_code\n" +
        "where bs_exce_doc.exce_doc_user = :current_user_code");
        // Defaults for a new row: ordinary type, status 1, level 1, a notice counter of zero, and
        // the logged-in user as registrar, whose name fills the display column that the select
        // normally derives by join.
        setDefaultValueProvider(values -> {
            values.setInt("exce_doc_type", EXCE_DOC_TYPE_1_ZJDJ);
            values.setInt("exce_doc_stat", EXCE_DOC_STAT_1_DJ);
            values.setInt("exce_lv", 1);
            values.setInt("notice_times", 0);
            values.setObject("exce_doc_user", requestHelper.getUser().getUserCode());
            values.setObject("bs_exce_doc_name", requestHelper.getUser().getUserName());
        });
        // Checks org_code against ims_org using flag value 9L.
        addVerificationRule(new UpdateRelationVerificationRule(
                "org_code", "ims_org", CoreUtils.bitOr(9L)));
        // On insert, beforeUpdateRow also writes exce_doc_code from the BS_EXCE_DOC_CODE numbering
        // rule, so the number stored is the one that method sets.
        setAutoCodeColumns("exce_doc_code");
        // Checks exce_code against bs_exce with flag 9L; the listed names match columns that the
        // base select derives from bs_exce and bs_exce_type.
        addVerificationRule(new UpdateRelationVerificationRule(
                "exce_code", "bs_exce", CoreUtils.bitOr(9L), new String[]{"exce_name", "exce_class", "qd_type", "exce_mtype"}));

        // Attachment sub-model, filtered by document code alone rather than by organisation plus
        // code.
        SubDataModel exceAttModel = new SubDataModel("bs_exce_att");
        exceAttModel.setBaseSelectSql("select bs_exce_att.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from bs_exce_att \n" +
                "left join vi_created_name on bs_exce_att.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_exce_att.updated_by=vi_updated_name.user_code \n" +
                "where bs_exce_att.exce_doc_code=:exce_doc_code \n");
        add(exceAttModel);
        // File records nest under each attachment row; comSave links them through att_ref_id = the
        // attachment's global_id.
        exceAttModel.add(new ImsAttsDataModel());

        // Notification-queue sub-model, one row per recipient and channel, with the recipient's
        // name and mobile joined in for display.
        SubDataModel bsExceQueueModel = new SubDataModel("bs_exce_queue");
        bsExceQueueModel.setBaseSelectSql("select bs_exce_queue.*,\n" +
                "ims_user.user_name ,ims_user.mobile,ims_org.org_name,\n" +
                "vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from bs_exce_queue\n" +
                "left join ims_user on ims_user.user_code = bs_exce_queue.user_code\n" +
                "left join ims_org on ims_org.org_code = bs_exce_queue.org_code \n" +
                "left join vi_created_name on bs_exce_queue.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_exce_queue.updated_by=vi_updated_name.user_code\n" +
                "where bs_exce_queue.org_code = :org_code and bs_exce_queue.exce_doc_code = :exce_doc_code");
        add(bsExceQueueModel);
    }

    /**
     * Runs before every read of this model and supplies the locale that the ims_message join in
     * the base select needs; without it :locale_code is unbound.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        fixedParams.setObject("locale_code", requestHelper.getLocaleCode());
    }

    /**
     * Hook for each row saved through the framework. For a new master row it assigns the number
     * and date, writes the queue rows and, when asked, raises a maintenance order on the device;
     * for a deleted master row it enforces status and ownership. Queue sub-model rows are flagged
     * at the end. Update rows of the master take neither insert nor delete branch.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        // Sub-model rows reach this hook with their own model, so only rows of the master document
        // pass this test.
        boolean isParent = event.getModel() == this;
        if(isParent) {
            if(isInsert) {
                // The number is generated before anything else because the queue rows, the queue
                // check and the maintenance-order remark all use exce_doc_code.
                DataRow params = new DataRowImpl();
                params.setString("dn_rule_code", "BS_EXCE_DOC_CODE");
                params.setString("org_code", row.getString("org_code"));
                String exceDocCode = bsService.createCode(params);
                row.setObject("exce_doc_code", exceDocCode);
                row.setObject("exce_doc_date", masterDaoHelper.getServerDateTime());

                // The recipient list is fetched with the full incoming row, before the helper
                // columns are stripped below.
                DataTable userList = bsService.getNoticeUserList(row);
                // One shared row object per recipient, reused across channels: each insert
                // overwrites exce_queue_inc, exce_dist_type and exce_dist_ref. Because the
                // system-message row (code 8) is inserted first, it carries no exce_dist_ref.
                for (DataRow userRow : userList.getRows()) {
                    DataRow insertBsExceQueue = DataRowImpl.create();
                    insertBsExceQueue.setObject("org_code",row.getObject("org_code"));
                    insertBsExceQueue.setObject("exce_doc_code",row.getObject("exce_doc_code"));
                    insertBsExceQueue.setObject("user_code",userRow.getObject("rcv_user"));
                    insertBsExceQueue.setObject("is_send_cmp","n");
                    insertBsExceQueue.setObject("send_try_times", BigDecimal.ZERO);
                    insertBsExceQueue.setObject("exce_dist_stat",1);
                    insertBsExceQueue.setObject("is_del","n");

                    // Substring matching: for a user whose exce_stats is "5,9", the two branches
                    // for 5 and 9 fire and write an email row and an enterprise-WeChat row.
                    String exceStats = userRow.getString("exce_stats");
                    if(exceStats.contains(String.valueOf(EXCE_STATS_8_XT))) {
                        // Each queue row takes a fresh value from the exce_queue_inc sequence,
                        // which changeSave later uses to delete individual rows.
                        insertBsExceQueue.setObject("exce_queue_inc",masterDaoHelper.getSequenceValue("exce_queue_inc"));
                        insertBsExceQueue.setObject("exce_dist_type",1);
                        masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
                    }
                    if(exceStats.contains(String.valueOf(EXCE_STATS_4_WELXIN))) {
                        insertBsExceQueue.setObject("exce_queue_inc",masterDaoHelper.getSequenceValue("exce_queue_inc"));
                        insertBsExceQueue.setObject("exce_dist_type",3);
                        insertBsExceQueue.setObject("exce_dist_ref",userRow.getObject("open_id"));
                        masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
                    }
                    if(exceStats.contains(String.valueOf(EXCE_STATS_5_EMAIL))) {
                        insertBsExceQueue.setObject("exce_queue_inc",masterDaoHelper.getSequenceValue("exce_queue_inc"));
                        insertBsExceQueue.setObject("exce_dist_type",2);
                        insertBsExceQueue.setObject("exce_dist_ref",userRow.getObject("email"));
                        masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
                    }
                    if(exceStats.contains(String.valueOf(EXCE_STATS_7_DDTZ))) {
                        insertBsExceQueue.setObject("exce_queue_inc",masterDaoHelper.getSequenceValue("exce_queue_inc"));
                        insertBsExceQueue.setObject("exce_dist_type",4);
                        insertBsExceQueue.setObject("exce_dist_ref",userRow.getObject("ding_user_id"));
                        masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
                    }
                    if(exceStats.contains(String.valueOf(EXCE_STATS_9_WECOM))) {
                        insertBsExceQueue.setObject("exce_queue_inc",masterDaoHelper.getSequenceValue("exce_queue_inc"));
                        insertBsExceQueue.setObject("exce_dist_type",5);
                        insertBsExceQueue.setObject("exce_dist_ref",userRow.getObject("wecom_user_id"));
                        masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
                    }
                }

                // Rejects the new document unless at least one queue row was written for it. Empty
                // recipient lists and users with no matching channel code both end here, with a
                // message that names the exception type code.
                String sql = "select 1 from bs_exce_queue where org_code =:org_code and exce_doc_code =:exce_doc_code";
                Boolean hasData = masterDaoHelper.hasData(sql, row);
                BusinessAssertion.isTrue(hasData,messageHelper.getAsFormat("bs.msg.3762",row.getString("exce_type_code")));

                // entity属性is_create_eam_rp值是y，且设备状态为2或8时：生成设备保养单 eam_rp（设备保养单主表）
                String isCreateEamRp = event.getSourceDataTable().getExt().getString("is_create_eam_rp");
                if ("y".equals(isCreateEamRp)) {
                    // 检查设备编码是否存在
                    DataRow devDb = checkHelper.checkData("bs_dev", row, 9L);
                    // Only device status 2 or 8 triggers the order; any other status leaves the
                    // device untouched.
                    if (2 == devDb.getInt("dev_stat") || 8 == devDb.getInt("dev_stat")) {
                        // 设备保养单编码
                        DataRow createP = new DataRowImpl();
                        createP.setString("dn_rule_code", "EAM_RP_CODE");
                        createP.setString("org_code", devDb.getString("org_code"));
                        String code = bsService.createCode(createP);
                        // 设备保养单
                        DataRow p = DataRowImpl.create();
                        p.setObject("org_code", row.getObject("org_code"));
                        p.setObject("rp_code", code);
                        p.setObject("eam_model_code", devDb.getObject("dmd_code"));
                        p.setObject("ref_code", row.getObject("dev_code"));// 设备编码
                        p.setObject("src_ref_stat", devDb.getObject("dev_stat"));// 设备原状态
                        p.setObject("eam_model_src", 1);
                        p.setObject("remark", messageHelper.getAsFormat("bs.msg.2692", exceDocCode));
                        masterDaoHelper.insertTable("eam_rp", p);
                        // 更新设备状态
                        DataRow updateDev = DataRowImpl.create();
                        updateDev.setObject("dev_stat", 4);
                        updateDev.setObject("old_dev_stat", devDb.getObject("dev_stat"));
                        updateDev.setObject("old_org_code", devDb.getObject("org_code"));
                        updateDev.setObject("old_dev_code", devDb.getObject("dev_code"));
                        masterDaoHelper.updateTable("bs_dev", updateDev);
                    }
                }
                // Drops input-only columns from the row before it is stored. This must stay after
                // the queue check, whose message reads exce_type_code.
                row.remove("exce_date", "exce_type_code", "week_day", "shift_list");
            }
            // Deletion takes its keys from the old_ columns, since that is where a deleted row
            // carries them.
            if(isDelete) {
                DataRow params = DataRowImpl.create()
                        .setObject("org_code", row.getObject("old_org_code"))
                        .setObject("exce_doc_code", row.getObject("old_exce_doc_code"));
                // Re-reads the stored document so that the status and registrar checks use
                // database values, not client values.
                DataRow dataRow = checkHelper.checkData("bs_exce_doc", params, 1L);
                // Only a document still in status 1 may be deleted.
                checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_stat", EXCE_DOC_STAT_1_DJ);
                // 只有登记人可以删除
                String userCode = requestHelper.getUser().getUserCode();
                boolean docUserBool = StringUtils.equals(dataRow.getString("exce_doc_user"), userCode);
                BusinessAssertion.isTrue(docUserBool, messageHelper.getAsFormat("bs.msg.2603", userCode, row.getObject("old_exce_doc_code")));
            }
        }
        // Applies to every update type of queue sub-model rows, whichever model saved the master.
        if("bs_exce_queue".equals(event.getModel().getModelCode())) {
            event.setApplied(true);
        }
    }

    /**
     * Returns the lowest notification level set up for the exception's type. The left join keeps
     * the bs_exce row even when no bs_exce_user rows exist, and the case then yields 1: levels 2
     * and 3 give 2, and no levels give 1.
     */
    @ResponseBody
    @PostMapping("/getMinExceLv")
    public DataRow getMinExceLv(@RequestBody Params params) {
        checkHelper.checkParamsAndGetValue(params,"org_code",3L, String.class);
        checkHelper.checkParamsAndGetValue(params,"exce_code",3L, String.class);
        String sql = "select case when min(bs_exce_user.exce_lv) is null then 1 else min(bs_exce_user.exce_lv) end exce_lv from bs_exce\n" +
                "left join bs_exce_user on bs_exce.org_code = bs_exce_user.org_code and bs_exce.exce_type_code = bs_exce_user.exce_type_code\n" +
                "where bs_exce.org_code =:org_code and bs_exce.exce_code =:exce_code";
        // selectOne returns one row holding the single column exce_lv.
        return masterDaoHelper.selectOne(sql, params);
    }

    /**
     * 获取设备状态
     */
    @ResponseBody
    @PostMapping("/getDevStat")
    public DataRow getDevStat(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"org_code","dev_code"}, 3L);
        return checkHelper.checkData("bs_dev",params,5L);
    }

    /**
     * Previews the recipients a document would notify at a given level, without writing anything;
     * rows are shaped like bs_exce_queue rows with exce_queue_inc empty and exce_dist_stat 1.
     */
    @ResponseBody
    @PostMapping("/getDocUserTable")
    public DataTable getDocUserTable(@RequestBody Params params){
        checkHelper.checkParamsAndGetValue(params,"org_code",3L,String.class);
        checkHelper.checkParamsAndGetValue(params,"exce_code",3L,String.class);
        checkHelper.checkParamsAndGetValue(params,"exce_lv",3L,Integer.class);

        // Any error from the recipient lookup is logged and swallowed, and the loop then runs over
        // the empty table, so the caller gets an empty result instead of an error.
        DataTable noticeUserList = new DataTable();
        try {
            noticeUserList = bsService.getNoticeUserList(params);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        DataTable resultList = new DataTable();
        for (DataRow userRow : noticeUserList.getRows()) {
            // The first result row is built with user_code alone so it can serve as the key for
            // the ims_user lookup. The system-message branch then reuses it, while each later
            // branch starts a new row and sets user_code again.
            DataRowImpl result = new DataRowImpl();
            result.setObject("user_code", userRow.getObject("rcv_user"));
            DataRow imsUser =
                    checkHelper.checkData("ims_user", result, 1L);
            String userName = imsUser.getString("user_name");
            String mobile = imsUser.getString("mobile");

            String exceStats = userRow.getString("exce_stats");
            // As in the insert hook, one recipient can produce up to five rows here; "8,4" yields
            // a type-1 row with no reference and a type-3 row carrying the open_id.
            if(exceStats.contains(String.valueOf(EXCE_STATS_8_XT))) {
                result.setObject("exce_queue_inc",null);
                result.setObject("user_name",userName);
                result.setObject("mobile",mobile);
                result.setObject("exce_dist_type",1);
                result.setObject("exce_dist_stat",1);
                result.setObject("exce_dist_ref",null);
                resultList.add(result);
            }
            if(exceStats.contains(String.valueOf(EXCE_STATS_4_WELXIN))) {
                result = new DataRowImpl();
                result.setObject("exce_queue_inc",null);
                result.setObject("user_code",userRow.getObject("rcv_user"));
                result.setObject("user_name",userName);
                result.setObject("mobile",mobile);
                result.setObject("exce_dist_type",3);
                result.setObject("exce_dist_stat",1);
                result.setObject("exce_dist_ref",userRow.getObject("open_id"));
                resultList.add(result);
            }
            if(exceStats.contains(String.valueOf(EXCE_STATS_5_EMAIL))) {
                result = new DataRowImpl();
                result.setObject("exce_queue_inc",null);
                result.setObject("user_code",userRow.getObject("rcv_user"));
                result.setObject("user_name",userName);
                result.setObject("mobile",mobile);
                result.setObject("exce_dist_type",2);
                result.setObject("exce_dist_stat",1);
                result.setObject("exce_dist_ref",userRow.getObject("email"));
                resultList.add(result);
            }
            if(exceStats.contains(String.valueOf(EXCE_STATS_7_DDTZ))) {
                result = new DataRowImpl();
                result.setObject("exce_queue_inc",null);
                result.setObject("user_code",userRow.getObject("rcv_user"));
                result.setObject("user_name",userName);
                result.setObject("mobile",mobile);
                result.setObject("exce_dist_type",4);
                result.setObject("exce_dist_stat",1);
                result.setObject("exce_dist_ref",userRow.getObject("ding_user_id"));
                resultList.add(result);
            }
            if(exceStats.contains(String.valueOf(EXCE_STATS_9_WECOM))) {
                result = new DataRowImpl();
                result.setObject("exce_queue_inc",null);
                result.setObject("user_code",userRow.getObject("rcv_user"));
                result.setObject("user_name",userName);
                result.setObject("mobile",mobile);
                result.setObject("exce_dist_type",5);
                result.setObject("exce_dist_stat",1);
                result.setObject("exce_dist_ref",userRow.getObject("wecom_user_id"));
                resultList.add(result);
            }
        }
        return resultList;
    }

    @ResponseBody
    @PostMapping("/signSave")
    public void signSave(@RequestBody Params params) {
        String orgCode =
                checkHelper.checkParamsAndGetValue(params, "org_code",3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "exce_doc_code",3L, String.class);
        String userCode =
                checkHelper.checkParamsAndGetValue(params, "user_code",3L, String.class);
        // The password is only checked for presence here; verification happens in
        // userAuthorityVerify below, which receives the whole params.
        checkHelper.checkParamsAndGetValue(params, "pass",3L, String.class);
        authorityHelper.checkUrl("modify", orgCode);

        // Loads the stored row with flag 1L so that status and old_ values come from the database.
        DataRow dataRow = checkHelper.checkData("bs_exce_doc", params, 1L);
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_stat", EXCE_DOC_STAT_1_DJ);

        coreService.userAuthorityVerify(params);
        // The signer must have at least one queue row for this document, on any channel; otherwise
        // the call fails with a message naming the user.
        String sql = "select user_code from bs_exce_queue where org_code = :org_code and exce_doc_code = :exce_doc_code and user_code =:user_code";
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.2611", userCode));

        // As in every updateTable call in this class, the new values sit beside old_ entries that
        // carry the row's key and the values being replaced.
        DataRow updateBsExceDoc = DataRowImpl.create();
        updateBsExceDoc.setObject("exce_doc_stat", EXCE_DOC_STAT_2_QRJ);
        updateBsExceDoc.setObject("si_user", userCode);
        updateBsExceDoc.setObject("si_date", masterDaoHelper.getServerDateTime());
        updateBsExceDoc.setObject("old_org_code",dataRow.getObject("org_code"));
        updateBsExceDoc.setObject("old_exce_doc_code",dataRow.getObject("exce_doc_code"));
        updateBsExceDoc.setObject("old_exce_doc_stat",dataRow.getObject("exce_doc_stat"));
        updateBsExceDoc.setObject("old_si_user",dataRow.getObject("si_user"));
        updateBsExceDoc.setObject("old_si_date",dataRow.getObject("si_date"));
        masterDaoHelper.updateTable("bs_exce_doc", updateBsExceDoc);
    }

    @MasterTransactional
    @ResponseBody
    @PostMapping("/comSave")
    public void comSave(@RequestBody Params params) {

        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code",3L, String.class);
        String exceDocCode = checkHelper.checkParamsAndGetValue(params, "exce_doc_code",3L, String.class);
        authorityHelper.checkUrl("modify", orgCode);

        DataRow dataRow = checkHelper.checkData("bs_exce_doc", params, 1L);
        // bsp165 = 1 allows only status 3; 2 or 3 allows status 2 or 3. Any other value skips the
        // status check, leaving only the type and registrar checks.
        int bsp165 = bsOrgPrmService.getInt(orgCode, "bsp165", true);
        if(bsp165 == 1){
            checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_stat", EXCE_DOC_STAT_3_ZB);
        }
        if(bsp165 == 2 || bsp165 ==3){
            checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_stat", new int[]{EXCE_DOC_STAT_2_QRJ, EXCE_DOC_STAT_3_ZB});
        }
        // Only ordinary documents (type 1) can be closed here.
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_type", EXCE_DOC_TYPE_1_ZJDJ);
        String userCode = requestHelper.getUser().getUserCode();
        boolean docUserBool = StringUtils.equals(dataRow.getString("exce_doc_user"), userCode);
        BusinessAssertion.isTrue(docUserBool, messageHelper.getAsFormat("bs.msg.2603", userCode, exceDocCode));

        DataRow updateBsExceDoc = DataRowImpl.create();
        updateBsExceDoc.setObject("exce_doc_stat", EXCE_DOC_STAT_4_TH);
        updateBsExceDoc.setObject("cmp_user", userCode);
        updateBsExceDoc.setObject("cmp_date", masterDaoHelper.getServerDateTime());
        // Cause, method and result are written only when sent and non-empty, so an omitted field
        // keeps its stored value; each is paired with its old_ value.
        if(params.existsAndNotEmpty("cmp_cause")) {
            updateBsExceDoc.setObject("cmp_cause", params.getObject("cmp_cause"));
            updateBsExceDoc.setObject("old_cmp_cause",dataRow.getObject("cmp_cause"));
        }
        if(params.existsAndNotEmpty("cmp_method")) {
            updateBsExceDoc.setObject("cmp_method", params.getObject("cmp_method"));
            updateBsExceDoc.setObject("old_cmp_method",dataRow.getObject("cmp_method"));
        }
        if(params.existsAndNotEmpty("cmp_result")) {
            updateBsExceDoc.setObject("cmp_result", params.getObject("cmp_result"));
            updateBsExceDoc.setObject("old_cmp_result",dataRow.getObject("cmp_result"));
        }
        updateBsExceDoc.setObject("old_org_code",dataRow.getObject("org_code"));
        updateBsExceDoc.setObject("old_exce_doc_code",dataRow.getObject("exce_doc_code"));
        updateBsExceDoc.setObject("old_exce_doc_stat",dataRow.getObject("exce_doc_stat"));
        updateBsExceDoc.setObject("old_cmp_user",dataRow.getObject("cmp_user"));
        updateBsExceDoc.setObject("old_cmp_date",dataRow.getObject("cmp_date"));
        masterDaoHelper.updateTable("bs_exce_doc", updateBsExceDoc);

        // Writes the attachment type into params so that the lookup below and the later insert
        // both use the closing-attachment type 2.
        params.setObject("exce_att_type", EXCE_ATT_TYPE_2_HCZL);
        // Flag 0L here, and the code then allows a null result, meaning no closing attachment
        // exists yet.
        DataRow attRow = checkHelper.checkData("bs_exce_att", params, 0L);
        DataTable imsAtts = params.getObject("ims_atts", DataTable.class);
        // A closing attachment is inserted only when files were sent and none exists, so a repeat
        // call leaves the existing attachment and its files as they are.
        if (imsAtts.isNotEmpty() && attRow == null) {
            masterDaoHelper.insertTable("bs_exce_att", params);
            DataRow exceAttP = DataRowImpl.create();
            exceAttP.setObject("org_code", orgCode);
            exceAttP.setObject("old_exce_doc_code", exceDocCode);
            exceAttP.setObject("exce_att_type", EXCE_ATT_TYPE_2_HCZL);
            // Re-reads the new attachment to obtain its global_id, which links the file rows.
            DataRow bsExceAtt = checkHelper.checkData("bs_exce_att", params, 1L);
            String sql = "select 1 from ims_atts where att_ref_id=:global_id ";
            Boolean hasData = masterDaoHelper.hasData(sql, bsExceAtt);
            // Files are linked only if none already reference this attachment, so the rows of
            // ims_atts are not duplicated.
            if (!hasData) {
                for (DataRow att : imsAtts.getRows()) {
                    att.setObject("att_ref_id", bsExceAtt.getObject("global_id"));
                    masterDaoHelper.insertTable("ims_atts", att);
                }
            }
        }
    }
    @MasterTransactional
    @ResponseBody
    @PostMapping("/returnSave")
    public void returnSave(@RequestBody Params params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code",3L, String.class);
        String exceDocCode = checkHelper.checkParamsAndGetValue(params, "exce_doc_code",3L, String.class);
        String returnCause = checkHelper.checkParamsAndGetValue(params, "return_cause",3L, String.class);

        authorityHelper.checkUrl("modify", orgCode);

        DataRow dataRow = checkHelper.checkData("bs_exce_doc", params, 1L);
        // Only status 3 may be returned, and only for type 1 by the registrar, matching the
        // closing rules.
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_stat", EXCE_DOC_STAT_3_ZB);
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_type", EXCE_DOC_TYPE_1_ZJDJ);
        String userCode = requestHelper.getUser().getUserCode();
        boolean docUserBool = StringUtils.equals(dataRow.getString("exce_doc_user"), userCode);
        BusinessAssertion.isTrue(docUserBool, messageHelper.getAsFormat("bs.msg.2603", userCode, exceDocCode));


        DataRow updateBsExceDoc = DataRowImpl.create();
        updateBsExceDoc.setObject("exce_doc_stat", EXCE_DOC_STAT_2_QRJ);
        updateBsExceDoc.setObject("return_cause", returnCause);
        updateBsExceDoc.setObject("return_date", masterDaoHelper.getServerDateTime());
        updateBsExceDoc.setObject("old_org_code",dataRow.getObject("org_code"));
        updateBsExceDoc.setObject("old_exce_doc_code",dataRow.getObject("exce_doc_code"));
        updateBsExceDoc.setObject("old_exce_doc_stat",dataRow.getObject("exce_doc_stat"));
        updateBsExceDoc.setObject("old_return_cause",dataRow.getObject("return_cause"));
        updateBsExceDoc.setObject("old_return_date",dataRow.getObject("return_date"));

        // The status update is written before the channel checks, and a missing channel setup
        // below then ends the call with a BusinessException after this update.
        masterDaoHelper.updateTable("bs_exce_doc", updateBsExceDoc);
        // Reads the type's exce_stats and the pre_user's email for this document. The pre_user is
        // not null condition makes selectOne return null when none is set, and the whole notice
        // step is then skipped.
        String sql =
                "select c.exce_stats,a.pre_user,d.weixin ,d.email ,a.org_code from bs_exce_doc a\n" +
                "left join bs_exce b on a.org_code = b.org_code and a.exce_code = b.exce_code \n"+
                "left join bs_exce_type c on b.org_code = c.org_code and b.exce_type_code = c.exce_type_code\n"+
                "left join ims_user d on a.pre_user = d.user_code\n"+
                "where a.org_code =:org_code and a.exce_doc_code  =:exce_doc_code and a.pre_user is not null";
        DataRow dsExceType = masterDaoHelper.selectOne(sql, dataRow);
        if(dsExceType!=null){
            String exceStats = dsExceType.getString("exce_stats");
            String preUser = dsExceType.getString("pre_user");
            List<String> strType =new ArrayList<>();
            List<String> strClass = new ArrayList<>();
            // The email is reported missing only when the column is present but empty.
            if(exceStats.contains(String.valueOf(EXCE_STATS_5_EMAIL)) && dsExceType.existsAndIsEmpty("email")){
                strType.add(columnMapHelper.getColumnValueName("exce_stats", EXCE_STATS_5_EMAIL));
                strClass.add(columnMapHelper.getColumnValueName("exce_dist_type", EXCE_DIST_TYPE_2_DZYJ));
            }
            // The WeChat open_id comes from the organisation's valid WeChat app binding for the
            // pre_user. When no row is found, that channel is recorded as missing; otherwise the
            // open_id is kept on dsExceType for the insert below.
            if(exceStats.contains(String.valueOf(EXCE_STATS_4_WELXIN))){
                String sqlOrg = "select g.open_id from ims_org f \n left join bs_wechat bw on f.wechat_app_id=bw.app_id and bw.is_valid='y'\n" +
                        " left join bs_wechat_user g on bw.app_id=g.app_id\n" +
                        " where f.org_code=:org_code and g.user_code=:pre_user";
                // dsExceType supplies both :org_code and :pre_user for this query; the DingTalk
                // and enterprise-WeChat lookups below use it the same way.
                DataRow wechatRow = masterDaoHelper.selectOne(sqlOrg, dsExceType);
                if(null==wechatRow) {
                    strType.add(columnMapHelper.getColumnValueName("exce_stats", EXCE_STATS_4_WELXIN));
                    strClass.add(messageHelper.get("bs.msg.2689"));
                }else{
                    dsExceType.setObject("open_id",wechatRow.getObject("open_id"));
                }
            }
            //钉钉通知
            if(exceStats.contains(String.valueOf(EXCE_STATS_7_DDTZ))){
                String sqlOrg = "select g.ding_user_id,g.user_code from ims_org f \n left join bs_ding bw on f.ding_app_key=bw.app_key and bw.is_valid='y'\n"+
                        " left join bs_ding_user g on bw.app_key=g.app_key\n" +
                        " where f.org_code=:org_code and g.user_code=:pre_user";
                DataRow dingRow = masterDaoHelper.selectOne(sqlOrg, dsExceType);
                if(null==dingRow) {
                    strType.add(columnMapHelper.getColumnValueName("exce_stats", EXCE_STATS_7_DDTZ));
                    strClass.add(messageHelper.get("bs.msg.2690"));
                }else{
                    dsExceType.setObject("ding_user_id",dingRow.getObject("ding_user_id"));
                }
            }
            // 企业微信
            if(exceStats.contains(String.valueOf(EXCE_STATS_9_WECOM))){
                String sqlOrg = "select g.wecom_user_id,g.user_code from ims_org f \n left join bs_wecom bw on f.wecom_app_key=bw.app_key and bw.is_valid='y'\n"+
                        " left join bs_wecom_user g on bw.app_key=g.app_key\n" +
                        " where f.org_code=:org_code and g.user_code=:pre_user";
                DataRow weRow = masterDaoHelper.selectOne(sqlOrg, dsExceType);
                if(null==weRow) {
                    strType.add(columnMapHelper.getColumnValueName("exce_stats", EXCE_STATS_9_WECOM));
                    strClass.add(messageHelper.get("bs.msg.3781"));
                }else{
                    dsExceType.setObject("wecom_user_id", weRow.getObject("wecom_user_id"));
                }
            }
            // Every missing channel is gathered before failing, so one message lists them all,
            // joined with "、" and naming the pre_user.
            if(strType.size()>0){
                String joinType =StringUtils.join(strType,"、");
                String joinClass =StringUtils.join(strClass,"、");
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2688",preUser,joinType,joinClass));
            }
            // Returned-document queue rows are written with exce_dist_stat 4, whereas new
            // documents and handovers use 1. This table's insert order is 8, 4, 7, 5, 9, and the
            // single row object is reused as in the insert hook.
            DataRow insertBsExceQueue = DataRowImpl.create();
            insertBsExceQueue.setObject("org_code",dataRow.getObject("org_code"));
            insertBsExceQueue.setObject("exce_doc_code",dataRow.getObject("exce_doc_code"));
            insertBsExceQueue.setObject("user_code",dataRow.getObject("pre_user"));
            insertBsExceQueue.setObject("is_send_cmp","n");
            insertBsExceQueue.setObject("send_try_times", BigDecimal.ZERO);
            insertBsExceQueue.setObject("exce_dist_stat",4);
            insertBsExceQueue.setObject("is_del","n");

            if(exceStats.contains(String.valueOf(EXCE_STATS_8_XT))) {
                insertBsExceQueue.setObject("exce_queue_inc",masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type",1);
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            if(exceStats.contains(String.valueOf(EXCE_STATS_4_WELXIN))) {
                insertBsExceQueue.setObject("exce_queue_inc",masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type",3);
                insertBsExceQueue.setObject("exce_dist_ref",dsExceType.getObject("open_id"));
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            if(exceStats.contains(String.valueOf(EXCE_STATS_7_DDTZ))) {
                insertBsExceQueue.setObject("exce_queue_inc",masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type",4);
                insertBsExceQueue.setObject("exce_dist_ref",dsExceType.getObject("ding_user_id"));
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            if(exceStats.contains(String.valueOf(EXCE_STATS_5_EMAIL))) {
                insertBsExceQueue.setObject("exce_queue_inc",masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type",2);
                insertBsExceQueue.setObject("exce_dist_ref",dsExceType.getObject("email"));
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            if(exceStats.contains(String.valueOf(EXCE_STATS_9_WECOM))) {
                insertBsExceQueue.setObject("exce_queue_inc",masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type",5);
                insertBsExceQueue.setObject("exce_dist_ref",dsExceType.getObject("wecom_user_id"));
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }


        }

    }

    @MasterTransactional
    @ResponseBody
    @PostMapping("/changeSave")
    public void changeSave(@RequestBody Params params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String exceDocCode = checkHelper.checkParamsAndGetValue(params, "exce_doc_code", 3L, String.class);
        String changeUserCode = checkHelper.checkParamsAndGetValue(params, "user_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "sel_user_code", 3L, String.class);
        // The document must be in status 1, and only its registrar may hand it over.
        DataRow dataRow = checkHelper.checkData("bs_exce_doc", params, 1L);
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_stat", EXCE_DOC_STAT_1_DJ);
        String userCode = requestHelper.getUser().getUserCode();
        boolean docUserBool = StringUtils.equals(dataRow.getString("exce_doc_user"), userCode);
        BusinessAssertion.isTrue(docUserBool, messageHelper.getAsFormat("bs.msg.2603", userCode, exceDocCode));

        DataRow userParams = DataRowImpl.create();
        userParams.setObject("user_code", changeUserCode);
        // Confirms the target user exists; the email used below comes from this row.
        DataRow imsUser = checkHelper.checkData("ims_user", userParams, 1L);

        String sql =
                "select c.exce_stats from bs_exce_doc a\n" +
                        "left join bs_exce b on a.org_code = b.org_code and a.exce_code = b.exce_code \n" +
                        "left join bs_exce_type c on b.org_code = c.org_code and b.exce_type_code = c.exce_type_code\n" +
                        "where a.org_code =:org_code and a.exce_doc_code  =:exce_doc_code";
        // Reads exce_stats for the document's exception type; when no document row matches,
        // nothing is deleted or inserted.
        DataRow dsExceType = masterDaoHelper.selectOne(sql, params);
        if (dsExceType != null) {
            String exceStats = dsExceType.getString("exce_stats");
            List<String> strType = new ArrayList<>();
            List<String> strClass = new ArrayList<>();
            // Channel setup is checked for the target user, because :user_code in params is the
            // new user.
            if (exceStats.contains(String.valueOf(EXCE_STATS_5_EMAIL)) && imsUser.existsAndIsEmpty("email")) {
                strType.add(columnMapHelper.getColumnValueName("exce_stats", EXCE_STATS_5_EMAIL));
                strClass.add(columnMapHelper.getColumnValueName("exce_dist_type", EXCE_DIST_TYPE_2_DZYJ));//Email
            }
            if (exceStats.contains(String.valueOf(EXCE_STATS_4_WELXIN))) {
                String sqlOrg = "select g.open_id from ims_org f \n left join bs_wechat bw on f.wechat_app_id=bw.app_id and bw.is_valid='y'\n" +
                        " left join bs_wechat_user g on bw.app_id=g.app_id\n" +
                        " where f.org_code=:org_code and g.user_code=:user_code";
                // Here params supplies :org_code and :user_code, so the open_id found belongs to
                // the new user.
                DataRow wechatRow = masterDaoHelper.selectOne(sqlOrg, params);
                if (null == wechatRow) {
                    strType.add(columnMapHelper.getColumnValueName("exce_stats", EXCE_STATS_4_WELXIN));
                    strClass.add(messageHelper.get("bs.msg.2689"));
                } else {
                    dsExceType.setObject("open_id", wechatRow.getObject("open_id"));
                }
            }
            //钉钉通知
            if (exceStats.contains(String.valueOf(EXCE_STATS_7_DDTZ))) {
                String sqlOrg = "select g.ding_user_id,g.user_code from ims_org f \n left join bs_ding bw on f.ding_app_key=bw.app_key and bw.is_valid='y'\n" +
                        " left join bs_ding_user g on bw.app_key=g.app_key\n" +
                        " where f.org_code=:org_code and g.user_code=:user_code";
                DataRow dingRow = masterDaoHelper.selectOne(sqlOrg, params);
                if (null == dingRow) {
                    strType.add(columnMapHelper.getColumnValueName("exce_stats", EXCE_STATS_7_DDTZ));
                    strClass.add(messageHelper.get("bs.msg.2690"));
                } else {
                    dsExceType.setObject("ding_user_id", dingRow.getObject("ding_user_id"));
                }
            }
            // 企业微信
            if (exceStats.contains(String.valueOf(EXCE_STATS_9_WECOM))) {
                String sqlOrg = "select g.wecom_user_id,g.user_code from ims_org f \n left join bs_wecom bw on f.wecom_app_key=bw.app_key and bw.is_valid='y'\n" +
                        " left join bs_wecom_user g on bw.app_key=g.app_key\n" +
                        " where f.org_code=:org_code and g.user_code=:user_code";
                DataRow weRow = masterDaoHelper.selectOne(sqlOrg, params);
                if (null == weRow) {
                    strType.add(columnMapHelper.getColumnValueName("exce_stats", EXCE_STATS_9_WECOM));
                    strClass.add(messageHelper.get("bs.msg.3781"));
                } else {
                    dsExceType.setObject("wecom_user_id", weRow.getObject("wecom_user_id"));
                }
            }
            // Any missing channel aborts before the deletions, so the old user's queue rows remain
            // in place.
            if (strType.size() > 0) {
                String joinType = StringUtils.join(strType, "、");
                String joinClass = StringUtils.join(strClass, "、");
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2688", changeUserCode, joinType, joinClass));
            }
            // Each of the old user's rows is deleted by its own exce_queue_inc; if sel_user_code
            // has no rows, the loop does nothing and the new rows are still added.
            sql = "select exce_queue_inc from bs_exce_queue where org_code = :org_code and exce_doc_code = :exce_doc_code and user_code = :sel_user_code";
            DataTable dataTable = masterDaoHelper.select(sql, params);
            for (DataRow row : dataTable.getRows()) {
                DataRow delParams = DataRowImpl.create();
                delParams.setObject("old_exce_queue_inc", row.getObject("exce_queue_inc"));
                masterDaoHelper.deleteTable("bs_exce_queue", delParams);
            }
            // New rows are written with exce_dist_stat 1, as for new documents. The insert order
            // 8, 4, 7, 5, 9 matches returnSave, and the email comes from the target's ims_user
            // row.
            DataRow insertBsExceQueue = DataRowImpl.create();
            insertBsExceQueue.setObject("org_code", params.getObject("org_code"));
            insertBsExceQueue.setObject("exce_doc_code", params.getObject("exce_doc_code"));
            insertBsExceQueue.setObject("user_code", changeUserCode);//change_user_code
            insertBsExceQueue.setObject("is_send_cmp", "n");
            insertBsExceQueue.setObject("send_try_times", BigDecimal.ZERO);
            insertBsExceQueue.setObject("exce_dist_stat", 1);
            insertBsExceQueue.setObject("is_del", "n");
            if (exceStats.contains(String.valueOf(EXCE_STATS_8_XT))) {
                insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 1);
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            if (exceStats.contains(String.valueOf(EXCE_STATS_4_WELXIN))) {
                insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 3);
                insertBsExceQueue.setObject("exce_dist_ref", dsExceType.getObject("open_id"));
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            if (exceStats.contains(String.valueOf(EXCE_STATS_7_DDTZ))) {
                insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 4);
                insertBsExceQueue.setObject("exce_dist_ref", dsExceType.getObject("ding_user_id"));
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            if (exceStats.contains(String.valueOf(EXCE_STATS_5_EMAIL))) {
                insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 2);
                insertBsExceQueue.setObject("exce_dist_ref", imsUser.getObject("email"));
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            if (exceStats.contains(String.valueOf(EXCE_STATS_9_WECOM))) {
                insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 5);
                insertBsExceQueue.setObject("exce_dist_ref", dsExceType.getObject("wecom_user_id"));
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }

        }

    }


}
