/*
 * Serves the handling screen for exception documents. The main list returns only documents that
 * have a bs_exce_queue row for :current_user_code, and each loaded document brings its attachment
 * and queue sub-lists. signSave records the signer and sets status 2. preCheck and preSave
 * validate the same conditions; preSave also stores cause, method and result, replaces the type-2
 * attachment and sets status 3. upCheck and upSave share their validations, and upSave escalates
 * by creating a new document at the next configured level, copying attachments, queueing notices
 * per recipient channel and setting the source to status 5. Each posted action re-reads the stored
 * document and checks its status and the caller's queue membership before it writes anything.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registers the model under bs/bsExceDocHandle with attachment support. checkHelper,
 * masterDaoHelper, requestHelper, authorityHelper, messageHelper and uuidHelper are not declared
 * here; they are inherited and do the validation and data access in every action below.
 */
@DataModel(value = "bs/bsExceDocHandle", supportAtt = true)
public class BsExceDocHandleModel extends MasterDataModel {
    /**
     * Used only by upSave, to find the users to notify at the new level and to generate the new
     * document code.
     */
    @Autowired
    private BsService bsService;

    /**
     * Builds the query tree: a main select over bs_exce_doc and two child models keyed by the
     * document.
     */
    public BsExceDocHandleModel() {
        setModelCode("bs_exce_doc");
        // Joins display names from bs_exce, bs_exce_type, bs_wu, bs_pt, bs_pl, bs_dev, bs_mtrl,
        // the product view and one ims_user alias per user column. The exception name comes from
        // ims_message when a row exists for :locale_code, and otherwise from bs_exce. The exists
        // clause limits rows to documents that are queued for :current_user_code.
        setBaseSelectSql(
                "select bs_exce_doc.*,\n" +
                        "bs_mo.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,\n" +
                        "case when im.msg_key is not null then im.msg_value else bs_exce.exce_name end exce_name,\n" +
                        "bs_exce_type.exce_class,bs_exce_type.exce_mtype,bs_exce.exce_type_code,bs_exce_type.qd_type,\n" +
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
                        "where exists (\n" +
                        "select 1 from bs_exce_queue x\n" +
                        "where\n" +
                        " x.org_code = bs_exce_doc.org_code\n" +
                        " and x.exce_doc_code = bs_exce_doc.exce_doc_code\n" +
                        " and x.user_code =:current_user_code)");
        // Attachment rows are filtered by exce_doc_code only, not by org_code.
        SubDataModel exceAttModel = new SubDataModel("bs_exce_att");
        exceAttModel.setBaseSelectSql("select bs_exce_att.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from bs_exce_att \n" +
                "left join vi_created_name on bs_exce_att.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on bs_exce_att.updated_by=vi_updated_name.user_code \n" +
                "where bs_exce_att.exce_doc_code=:exce_doc_code \n");
        this.add(exceAttModel);
        // Nests file records under each attachment row, giving the chain document, then
        // bs_exce_att, then ims_atts.
        exceAttModel.add(new ImsAttsDataModel());
        SubDataModel bsExceQueueModel = new SubDataModel("bs_exce_queue");
        // Queue rows are filtered by both org_code and exce_doc_code, and they carry the
        // recipient's user_name and mobile.
        bsExceQueueModel.setBaseSelectSql(
                "select bs_exce_queue.*,\n" +
                        "ims_user.user_name ,ims_user.mobile,ims_org.org_name,\n" +
                        "vi_created_name.created_name,vi_updated_name.updated_name\n" +
                        "from bs_exce_queue\n" +
                        "left join ims_user on ims_user.user_code = bs_exce_queue.user_code\n" +
                        "left join ims_org on ims_org.org_code = bs_exce_queue.org_code \n" +
                        "left join vi_created_name on bs_exce_queue.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on bs_exce_queue.updated_by=vi_updated_name.user_code\n" +
                        "where bs_exce_queue.org_code = :org_code and bs_exce_queue.exce_doc_code = :exce_doc_code");
        this.add(bsExceQueueModel);
    }

    /**
     * Fills :locale_code before each select, so the exception name follows the requester's locale
     * whenever ims_message has a matching key.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        fixedParams.setObject("locale_code", requestHelper.getLocaleCode());
    }

    /**
     * Signs the document for the caller. The stored row must pass the status check for value 1,
     * its exception type must pass the qd_type check for value 2, and the caller must have a queue
     * row for the document. exce_doc_stat then becomes 2, and si_user and si_date are set to the
     * caller and the server time.
     */
    @ResponseBody
    @PostMapping("/signSave")
    public void signSave(@RequestBody Params params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        String exceDocCode = checkHelper.checkParamsAndGetValue(params, "exce_doc_code", 3, String.class);
        // exce_type_code must be present in the request, even though its value is replaced below.
        checkHelper.checkParamsAndGetValue(params, "exce_type_code", 3, String.class);
        authorityHelper.checkUrl("modify", orgCode);
        String userCode = requestHelper.getUser().getUserCode();

        // Reloads the stored row. The status and the exce_code used for the type lookup come from
        // this row, not from the request.
        DataRow dataRow = checkHelper.checkData("bs_exce_doc", params, 1);
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_stat", 1);

        // The type is taken from the document's exception, not from the request.
        String typeSql = "select exce_type_code from bs_exce where org_code = :org_code and exce_code = :exce_code";
        DataRow exceRow = masterDaoHelper.selectOne(typeSql, dataRow);
        // A missing bs_exce row yields a null type code, which is passed unchanged to the
        // bs_exce_type check.
        params.setString("exce_type_code", exceRow == null ? null : exceRow.getString("exce_type_code"));
        DataRow exceTypeRow = checkHelper.checkData("bs_exce_type", params, 1);
        // Copies the document code onto the type row, because checkStat is given exce_doc_code as
        // its key field and reads it from the row it checks.
        exceTypeRow.setString("exce_doc_code", exceDocCode);
        checkHelper.checkStat(exceTypeRow, "exce_doc_code", "qd_type", 2);

        // Same membership query as in the other actions. user_code is written into params first so
        // that :user_code binds; a caller with no queue row gets message bs.msg.2611.
        String sql = "select 1 from bs_exce_queue where org_code = :org_code and exce_doc_code = :exce_doc_code and user_code =:user_code";
        params.setString("user_code", userCode);
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.2611", userCode));

        // The update row holds only the changed columns. The old_ entries carry the key (org_code,
        // exce_doc_code) and the status, si_user and si_date values read at 104.
        DataRow updateBsExceDoc = DataRowImpl.create();
        updateBsExceDoc.setObject("exce_doc_stat", 2);
        updateBsExceDoc.setObject("si_user", userCode);
        updateBsExceDoc.setObject("si_date", masterDaoHelper.getServerDateTime());
        updateBsExceDoc.setObject("old_org_code", dataRow.getObject("org_code"));
        updateBsExceDoc.setObject("old_exce_doc_code", dataRow.getObject("exce_doc_code"));
        updateBsExceDoc.setObject("old_exce_doc_stat", dataRow.getObject("exce_doc_stat"));
        updateBsExceDoc.setObject("old_si_user", dataRow.getObject("si_user"));
        updateBsExceDoc.setObject("old_si_date", dataRow.getObject("si_date"));
        masterDaoHelper.updateTable("bs_exce_doc", updateBsExceDoc);

    }

    /**
     * Runs the same checks as preSave (status 2, exce_doc_type 1, queue membership) but writes
     * nothing.
     */
    @ResponseBody
    @PostMapping("/preCheck")
    public void preCheck(@RequestBody Params params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        checkHelper.checkParamsAndGetValue(params, "exce_doc_code", 3, String.class);
        String userCode = requestHelper.getUser().getUserCode();
        authorityHelper.checkUrl("modify", orgCode);
        DataRow dataRow = checkHelper.checkData("bs_exce_doc", params, 1);
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_stat", 2);
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_type", 1);

        String sql = "select 1 from bs_exce_queue where org_code = :org_code and exce_doc_code = :exce_doc_code and user_code =:user_code";
        params.setString("user_code", userCode);
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.2611", userCode));
    }

    /**
     * Records handling. It sets status 3 with pre_user and pre_date, stores the request's
     * cmp_cause, cmp_method and cmp_result, and then replaces the document's type-2 attachment.
     */
    @MasterTransactional
    @ResponseBody
    @PostMapping("/preSave")
    public void preSave(@RequestBody Params params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        String exceDocCode = checkHelper.checkParamsAndGetValue(params, "exce_doc_code", 3, String.class);
        String userCode = requestHelper.getUser().getUserCode();
        authorityHelper.checkUrl("modify", orgCode);
        DataRow dataRow = checkHelper.checkData("bs_exce_doc", params, 1);
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_stat", 2);
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_type", 1);

        String sql = "select 1 from bs_exce_queue where org_code = :org_code and exce_doc_code = :exce_doc_code and user_code =:user_code";
        params.setString("user_code", userCode);
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.2611", userCode));

        DataRow updateBsExceDoc = DataRowImpl.create();
        updateBsExceDoc.setObject("exce_doc_stat", 3);
        updateBsExceDoc.setObject("pre_user", userCode);
        updateBsExceDoc.setObject("pre_date", masterDaoHelper.getServerDateTime());
        // The three cmp_ fields are not validated; they are copied from the request as sent.
        updateBsExceDoc.setObject("cmp_cause", params.getObject("cmp_cause"));

        updateBsExceDoc.setObject("cmp_method", params.getObject("cmp_method"));
        updateBsExceDoc.setObject("cmp_result", params.getObject("cmp_result"));

        updateBsExceDoc.setObject("old_org_code", dataRow.getObject("org_code"));
        updateBsExceDoc.setObject("old_exce_doc_code", dataRow.getObject("exce_doc_code"));
        updateBsExceDoc.setObject("old_exce_doc_stat", dataRow.getObject("exce_doc_stat"));
        updateBsExceDoc.setObject("old_cmp_method", dataRow.getObject("cmp_method"));
        updateBsExceDoc.setObject("old_cmp_cause", dataRow.getObject("cmp_cause"));
        updateBsExceDoc.setObject("old_cmp_result", dataRow.getObject("cmp_result"));
        updateBsExceDoc.setObject("old_pre_user", dataRow.getObject("pre_user"));
        updateBsExceDoc.setObject("old_pre_date", dataRow.getObject("pre_date"));
        masterDaoHelper.updateTable("bs_exce_doc", updateBsExceDoc);

        //修改资料

        DataRow exceAttP = DataRowImpl.create();
        exceAttP.setObject("org_code", orgCode);
        exceAttP.setObject("exce_doc_code", exceDocCode);
        exceAttP.setObject("exce_att_type", 2);
        // The key (org_code, exce_doc_code, exce_att_type 2) selects the document's type-2
        // attachment. Mode 0 allows a null result when no such row exists, which the check below
        // handles.
        DataRow bsExceAtt = checkHelper.checkData("bs_exce_att", exceAttP, 0);
        if (bsExceAtt != null) {
            DataRow att = DataRowImpl.create();
            att.setObject("old_org_code", bsExceAtt.getObject("org_code"));
            att.setObject("old_exce_doc_code", bsExceAtt.getObject("exce_doc_code"));
            att.setObject("old_exce_att_type", bsExceAtt.getObject("exce_att_type"));
            // Deletes the old attachment row and then its files. The select aliases att_code as
            // old_att_code so each returned row can serve as a delete key, and it finds the files
            // whose att_ref_id equals the old row's global_id.
            masterDaoHelper.deleteTable("bs_exce_att", att);
            sql = "select att_code old_att_code from ims_atts where att_ref_id=:global_id ";
            DataTable imsTable = masterDaoHelper.select(sql, bsExceAtt);
            masterDaoHelper.deleteTable("ims_atts", imsTable.getRows());
        }

        // New files arrive in params under ims_atts. Only a non-empty table creates a new
        // attachment row, so sending none leaves the document without a type-2 attachment after
        // the delete above.
        DataTable imsAtts = params.getObject("ims_atts", DataTable.class);
        if (imsAtts.isNotEmpty()) {
            params.setObject("exce_att_type", 2);
            // The whole request row is inserted into bs_exce_att, with exce_att_type forced to 2.
            masterDaoHelper.insertTable("bs_exce_att", params);
            // Re-reads the inserted row in mode 1 to get its global_id, which the files reference
            // through att_ref_id.
            DataRow bsExce = checkHelper.checkData("bs_exce_att", exceAttP, 1);

            sql = "select 1 from ims_atts where att_ref_id=:global_id ";
            hasData = masterDaoHelper.hasData(sql, bsExce);
            // No file rows are added if any row already points at that global_id.
            if (!hasData) {
                for (DataRow att : imsAtts.getRows()) {
                    att.setObject("att_ref_id", bsExce.getObject("global_id"));
                    masterDaoHelper.insertTable("ims_atts", att);
                }
            }
        }
    }

    /**
     * Validates an escalation without writing. The document must pass the status check for 1 or 2
     * and the type check for 1, and a status-2 document may be escalated only by its signer. The
     * caller must also be queued, and bs_exce_user must hold a level above exce_lv for the type.
     */
    @ResponseBody
    @PostMapping("/upCheck")
    public void upCheck(@RequestBody Params params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        String exceDocCode = checkHelper.checkParamsAndGetValue(params, "exce_doc_code", 3, String.class);
        String exceCode = checkHelper.checkParamsAndGetValue(params, "exce_code", 3, String.class);
        String exceTypeCode = checkHelper.checkParamsAndGetValue(params, "exce_type_code", 3, String.class);
        // exce_lv is read as a BigDecimal and binds to :exce_lv in the level query below.
        checkHelper.checkParamsAndGetValue(params, "exce_lv", 3, BigDecimal.class);
        String userCode = requestHelper.getUser().getUserCode();

        DataRow dataRow = checkHelper.checkData("bs_exce_doc", params, 1);
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_stat", 1, 2);
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_type", 1);
        // flat is true only for a signed document (status 2) whose si_user differs from the
        // caller. Example: signed by U1 and called by U2 gives true, so bs.msg.2618 is raised;
        // status 1 gives false for any caller. StringUtils.equals treats two nulls as equal.
        boolean flat = dataRow.getInt("exce_doc_stat") == 2 && !org.apache.commons.lang3.StringUtils.equals(dataRow.getString("si_user"), userCode);
        BusinessAssertion.isFalse(flat, messageHelper.getAsFormat("bs.msg.2618", userCode, exceDocCode));

        String sql = "select 1 from bs_exce_queue where org_code = :org_code and exce_doc_code = :exce_doc_code and user_code =:user_code";
        params.setString("user_code", userCode);
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.2611", userCode));

        // The comparison is strictly greater. Example: with exce_lv 3 and configured levels 1 to
        // 3, nothing matches and bs.msg.2619 is raised.
        sql = "select 1 from bs_exce_user where org_code = :org_code and exce_type_code = :exce_type_code and exce_lv > :exce_lv";
        Boolean exceUser = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(exceUser, messageHelper.getAsFormat("bs.msg.2619", exceCode, exceTypeCode));
    }

    /**
     * Escalates the document after the upCheck checks plus the modify authority check. It inserts
     * a new document at the next level with a generated code and exce_src_code pointing back to
     * the source. It then copies every attachment and its files, queues notices for each
     * recipient, and sets the source to status 5 with ug_user and ug_date.
     */
    @MasterTransactional
    @ResponseBody
    @PostMapping("/upSave")
    public void upSave(@RequestBody Params params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        String exceDocCode = checkHelper.checkParamsAndGetValue(params, "exce_doc_code", 3, String.class);
        String exceCode = checkHelper.checkParamsAndGetValue(params, "exce_code", 3, String.class);
        String exceTypeCode = checkHelper.checkParamsAndGetValue(params, "exce_type_code", 3, String.class);
        BigDecimal exceLv = checkHelper.checkParamsAndGetValue(params, "exce_lv", 3, BigDecimal.class);
        // exce_info is required and becomes the new document's exce_info; the other copied fields
        // come from the stored row.
        String exceInfo = checkHelper.checkParamsAndGetValue(params, "exce_info", 3, String.class);
        String userCode = requestHelper.getUser().getUserCode();
        authorityHelper.checkUrl("modify", orgCode);

        DataRow dataRow = checkHelper.checkData("bs_exce_doc", params, 1);
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_stat", 1, 2);
        checkHelper.checkStat(dataRow, "exce_doc_code", "exce_doc_type", 1);

        boolean flat = dataRow.getInt("exce_doc_stat") == 2 && !org.apache.commons.lang3.StringUtils.equals(dataRow.getString("si_user"), userCode);
        BusinessAssertion.isFalse(flat, messageHelper.getAsFormat("bs.msg.2618", userCode, exceDocCode));

        String sql = "select 1 from bs_exce_queue where org_code = :org_code and exce_doc_code = :exce_doc_code and user_code =:user_code";
        params.setString("user_code", userCode);
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.2611", userCode));

        // Ordered ascending so that the first row is the nearest higher level. Example: exce_lv 1
        // with levels 2 and 3 configured picks 2.
        sql = "select exce_lv,rcv_user from bs_exce_user where org_code = :org_code and exce_type_code = :exce_type_code and exce_lv > :exce_lv order by exce_lv";
        DataRow exceUserRow = masterDaoHelper.selectOne(sql, params);
        // The null check comes before exceUserRow is used below.
        BusinessAssertion.isFalse(exceUserRow == null, messageHelper.getAsFormat("bs.msg.2619", exceCode, exceTypeCode));

        DataRow p;
        // row is the lookup key for getNoticeUserList: the request's exce_code, the new level, and
        // the source document's pt_code, pl_code and dev_code.
        DataRow row = DataRowImpl.create();
        row.setObject("org_code", orgCode);
        row.setObject("exce_code", exceCode);
        row.setObject("exce_lv", exceUserRow.getObject("exce_lv"));

        row.setObject("pt_code", dataRow.getObject("pt_code"));
        row.setObject("pl_code", dataRow.getObject("pl_code"));
        row.setObject("dev_code", dataRow.getObject("dev_code"));

        // Fetched before any insert. Each returned row supplies rcv_user and exce_stats, plus the
        // contact columns read for the channels it selects.
        DataTable noticeUserList = bsService.getNoticeUserList(row);

        // p names the numbering rule BS_EXCE_DOC_CODE for createCode.
        p = new DataRowImpl();
        p.setString("dn_rule_code", "BS_EXCE_DOC_CODE");
        p.setString("org_code", orgCode);

        // The new document starts at status 1 with the next level's exce_lv. It keeps the source's
        // exce_doc_user and exce_doc_date, and exce_code is taken from the stored row, not from
        // the request.
        DataRow insertBsExceDoc = DataRowImpl.create();
        insertBsExceDoc.setObject("org_code", dataRow.getObject("org_code"));
        insertBsExceDoc.setObject("exce_doc_code", bsService.createCode(p));
        insertBsExceDoc.setObject("exce_code", dataRow.getObject("exce_code"));
        insertBsExceDoc.setObject("exce_doc_type", dataRow.getObject("exce_doc_type"));

        insertBsExceDoc.setObject("wu_code", dataRow.getObject("wu_code"));
        insertBsExceDoc.setObject("pt_code", dataRow.getObject("pt_code"));
        insertBsExceDoc.setObject("pl_code", dataRow.getObject("pl_code"));
        insertBsExceDoc.setObject("dev_code", dataRow.getObject("dev_code"));
        insertBsExceDoc.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
        insertBsExceDoc.setObject("m_qty", dataRow.getObject("m_qty"));
        insertBsExceDoc.setObject("exce_info", exceInfo);
        insertBsExceDoc.setObject("exce_doc_stat", 1);
        insertBsExceDoc.setObject("exce_lv", exceUserRow.getObject("exce_lv"));
        insertBsExceDoc.setObject("exce_src_code", dataRow.getObject("exce_doc_code"));
        insertBsExceDoc.setObject("exce_doc_user", dataRow.getObject("exce_doc_user"));
        insertBsExceDoc.setObject("exce_doc_date", dataRow.getObject("exce_doc_date"));

        masterDaoHelper.insertTable("bs_exce_doc", insertBsExceDoc);
        // Copies every attachment of the source document, whatever its exce_att_type.
        sql = "select bs_exce_att.* from bs_exce_att where org_code = :org_code and exce_doc_code = :exce_doc_code";
        DataTable exceAttTable = masterDaoHelper.select(sql, params);
        exceAttTable.forEach(att -> {
            // globalId is captured before the row is changed and inserted, so the source's files
            // can still be found by it.
            String globalId = att.getString("global_id");
            att.setObject("exce_doc_code", insertBsExceDoc.getObject("exce_doc_code"));
            masterDaoHelper.insertTable("bs_exce_att", att);
            String _sql = "select ims_atts.* from ims_atts where att_ref_id = :global_id";
            DataTable imsAttsTable = masterDaoHelper.select(_sql, DataRowImpl.create().setString("global_id", globalId));
            imsAttsTable.forEach(atts -> {
                // Each copied file gets a fresh att_code from uuidHelper, and its att_ref_id is
                // read from att after att has been inserted.
                atts.setObject("att_code", uuidHelper.next());
                atts.setObject("att_ref_id", att.getObject("global_id"));
                masterDaoHelper.insertTable("ims_atts", atts);
            });
        });


        // Produces one queue row per recipient for each channel selected in exce_stats.
        for (DataRow userRow : noticeUserList.getRows()) {

            DataRow insertBsExceQueue = DataRowImpl.create();
            insertBsExceQueue.setObject("org_code", row.getObject("org_code"));
            insertBsExceQueue.setObject("exce_doc_code", insertBsExceDoc.getObject("exce_doc_code"));
            insertBsExceQueue.setObject("user_code", userRow.getObject("rcv_user"));
            // Fields shared by all channel rows are set once. The same row object is reused, so
            // later inserts also carry an exce_dist_ref set in an earlier branch unless it is
            // overwritten.
            insertBsExceQueue.setObject("is_send_cmp", "n");
            insertBsExceQueue.setObject("send_try_times", BigDecimal.ZERO);
            insertBsExceQueue.setObject("exce_dist_stat", 2);
            insertBsExceQueue.setObject("is_del", "n");
            // Channels are chosen by character containment in exce_stats. Example: "4,8" inserts a
            // type-1 row and then a type-3 row, each with its own exce_queue_inc sequence value.
            String exceStats = userRow.getString("exce_stats");
            if (exceStats.contains(String.valueOf(8))) {//简报

                insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 1);
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            if (exceStats.contains(String.valueOf(4))) {//公众号
                insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 3);
                insertBsExceQueue.setObject("exce_dist_ref", userRow.getObject("open_id"));
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }

            if (exceStats.contains(String.valueOf(7))) {//钉钉
                insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 4);
                insertBsExceQueue.setObject("exce_dist_ref", userRow.getObject("ding_user_id"));
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);

            }

            if (exceStats.contains(String.valueOf(5))) {//邮件
                insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 2);
                insertBsExceQueue.setObject("exce_dist_ref", userRow.getObject("email"));
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            if (exceStats.contains(String.valueOf(9))) {//企业微信
                insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 5);
                insertBsExceQueue.setObject("exce_dist_ref", userRow.getObject("wecom_user_id"));
                masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
        }
        // Marks the source document with status 5 and ug_user and ug_date. The old_ entries carry
        // its key and its prior status, ug_user and ug_date.
        DataRow updateBsExceDoc = DataRowImpl.create();
        updateBsExceDoc.setObject("exce_doc_stat", 5);
        updateBsExceDoc.setObject("ug_user", userCode);
        updateBsExceDoc.setObject("ug_date", masterDaoHelper.getServerDateTime());
        updateBsExceDoc.setObject("old_org_code", dataRow.getObject("org_code"));
        updateBsExceDoc.setObject("old_exce_doc_code", dataRow.getObject("exce_doc_code"));
        updateBsExceDoc.setObject("old_exce_doc_stat", dataRow.getObject("exce_doc_stat"));
        updateBsExceDoc.setObject("old_ug_user", dataRow.getObject("ug_user"));
        updateBsExceDoc.setObject("old_ug_date", dataRow.getObject("ug_date"));
        masterDaoHelper.updateTable("bs_exce_doc", updateBsExceDoc);

    }
}
