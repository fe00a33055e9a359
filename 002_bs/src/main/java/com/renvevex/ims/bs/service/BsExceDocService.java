/*
 * Turns exception handling records and escalated exception documents into notification rows in
 * bs_exce_queue, with one row per delivery channel that a recipient selected in exce_stats.
 * updateExceGenQueueJob queues the recipients of one handling record and then marks that record as
 * queued. updateExceDocJob creates a new exception document from an existing one and copies its
 * attachments, including the linked ims_atts rows, to the new code. It then queues every listed
 * user and moves the source document's notice count and next notice date forward.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <pre>
 * 概述：异常服务实现
 * </pre>
 */
public class BsExceDocService extends BaseService {

    /**
     * Used only by updateExceDocJob, to generate the new exception document code.
     */
    @Autowired
    private BsService bsService;

    /**
     * 更新异常消息生成队列数据
     *
     * @param dsExceHandle 异常处理列表
     * @param handInc      异常处理序号
     */
    @MasterTransactional
    public void updateExceGenQueueJob(DataTable dsExceHandle, BigDecimal handInc) {
        // Keeps only the rows whose exce_hand_inc matches handInc, compared through
        // NumberUtils.equal, so dsExceHandle may hold the recipients of several handling records
        // at once.
        @SuppressWarnings("unchecked")
        List<DataRowImpl> dsExceHandleOne = dsExceHandle.stream().filter(row ->
                NumberUtils.equal(row.getNumeric("exce_hand_inc"), handInc)).collect(Collectors.toList());
        // One DataRow is built per recipient and reused for every channel insert of that
        // recipient, so fields set by one branch stay in place for the branches after it.
        dsExceHandleOne.forEach(row -> {
            DataRow insertQueue = DataRowImpl.create();
            insertQueue.setObject("org_code", row.getObject("org_code"));
            insertQueue.setObject("exce_doc_code", "-");
            insertQueue.setObject("src_hand_inc", handInc);
            insertQueue.setObject("user_code", row.getObject("rcv_user"));
            insertQueue.setObject("is_send_cmp", "n");
            insertQueue.setObject("send_try_times", BigDecimal.ZERO);
            insertQueue.setObject("exce_dist_stat", 1);
            insertQueue.setObject("is_del", "n");

            // Each channel is found with String.contains on a single digit, so "4,5" queues both
            // the type 3 and the type 2 rows. A recipient with none of 8, 4, 7, 5 or 9 gets no
            // queue row.
            String exceStats = row.getString("exce_stats");

            if (exceStats.contains(String.valueOf(8))) {
                // The online branch runs first and sets no exce_dist_ref, so that row carries no
                // reference. If it ran later, it would inherit the reference left by an earlier
                // channel.
                insertQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertQueue.setObject("exce_dist_type", 1);
                masterDaoHelper.insertTable("bs_exce_queue", insertQueue);
            }
            if (exceStats.contains(String.valueOf(4))) {
                // Each insert draws a fresh exce_queue_inc from the sequence, because the reused
                // row would otherwise be inserted twice with the same key.
                insertQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertQueue.setObject("exce_dist_type", 3);
                // Every later branch overwrites exce_dist_ref with its own channel's address field
                // before inserting.
                insertQueue.setObject("exce_dist_ref", row.getObject("open_id"));
                masterDaoHelper.insertTable("bs_exce_queue", insertQueue);
            }
            if (exceStats.contains(String.valueOf(7))) {
                insertQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertQueue.setObject("exce_dist_type", 4);
                insertQueue.setObject("exce_dist_ref", row.getObject("ding_user_id"));
                masterDaoHelper.insertTable("bs_exce_queue", insertQueue);
            }
            if (exceStats.contains(String.valueOf(5))) {
                insertQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertQueue.setObject("exce_dist_type", 2);
                insertQueue.setObject("exce_dist_ref", row.getObject("email"));
                masterDaoHelper.insertTable("bs_exce_queue", insertQueue);
            }
            if (exceStats.contains(String.valueOf(9))) {
                insertQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertQueue.setObject("exce_dist_type", 5);
                insertQueue.setObject("exce_dist_ref", row.getObject("wecom_user_id"));
                masterDaoHelper.insertTable("bs_exce_queue", insertQueue);
            }
        });

        DataRow p = DataRowImpl.create().setObject("exce_hand_inc", handInc);
        // Reads the current bs_exce_handle row for handInc so that its present values can go into
        // the old_ fields of the update.
        DataRow bsExceHandle = checkHelper.checkData("bs_exce_handle", p, 1L);

        DataRow updateHandle = DataRowImpl.create();
        updateHandle.setObject("is_create_queue", "y");
        updateHandle.setObject("create_queue_date", masterDaoHelper.getServerDateTime());

        // Each update in this class pairs the new column values with old_-prefixed copies of the
        // key and the current values as read, and passes both to updateTable.
        updateHandle.setObject("old_is_create_queue", bsExceHandle.getObject("is_create_queue"));
        updateHandle.setObject("old_create_queue_date", bsExceHandle.getObject("create_queue_date"));
        updateHandle.setObject("old_exce_hand_inc", bsExceHandle.getObject("exce_hand_inc"));

        masterDaoHelper.updateTable("bs_exce_handle", updateHandle);
    }

    /**
     * 生成异常通知单和异常消息队列
     *
     * @param exceDoc        异常单数据
     * @param dsExceUserTow  需要通知的异常人员清单
     * @param newExcelv      新异常级别序号
     * @param now 当前时间
     */
    @MasterTransactional
    public void updateExceDocJob(DataRow exceDoc, DataTable dsExceUserTow, long newExcelv, Date now) {
        // Asks bsService.createCode to generate a code under the BS_EXCE_DOC_CODE rule, scoped to
        // the source document's organisation.
        DataRow po = new DataRowImpl();
        po.setString("dn_rule_code", "BS_EXCE_DOC_CODE");
        po.setString("org_code", exceDoc.getString("org_code"));

        // The new document copies the source's location, material, quantity and info fields, but
        // gets type 2, status 4 and the escalated level newExcelv.
        DataRow insertBsExceDoc = DataRowImpl.create();
        insertBsExceDoc.setObject("org_code", exceDoc.getObject("org_code"));
        insertBsExceDoc.setObject("exce_doc_code", this.bsService.createCode(po));
        insertBsExceDoc.setObject("exce_code", exceDoc.getObject("exce_code"));
        insertBsExceDoc.setObject("exce_doc_type", 2);
        insertBsExceDoc.setObject("wu_code", exceDoc.getObject("wu_code"));
        insertBsExceDoc.setObject("pt_code", exceDoc.getObject("pt_code"));
        insertBsExceDoc.setObject("pl_code", exceDoc.getObject("pl_code"));
        insertBsExceDoc.setObject("dev_code", exceDoc.getObject("dev_code"));
        insertBsExceDoc.setObject("mtrl_code", exceDoc.getObject("mtrl_code"));
        insertBsExceDoc.setObject("m_qty", exceDoc.getObject("m_qty"));
        insertBsExceDoc.setObject("exce_info", exceDoc.getObject("exce_info"));
        insertBsExceDoc.setObject("exce_doc_stat", 4);
        insertBsExceDoc.setObject("exce_lv", newExcelv);
        // Links the new document back to the document it was generated from.
        insertBsExceDoc.setObject("exce_src_code", exceDoc.getObject("exce_doc_code"));

        masterDaoHelper.insertTable("bs_exce_doc", insertBsExceDoc);

        String sql = "select bs_exce_att.* from bs_exce_att where org_code = :org_code and exce_doc_code = :exce_doc_code";
        // exceDoc is the bind source, so it must hold org_code and exce_doc_code. This selects the
        // attachments of the source document, not of the new one.
        DataTable exceAttTable = masterDaoHelper.select(sql, exceDoc);
        exceAttTable.forEach(att -> {
            // Reads global_id before the row is reused. The copied attachment row gets a new
            // global_id.
            String globalId = att.getString("global_id");
            // The selected attachment row is reused as the insert row, with only its document code
            // switched to the new document.
            att.setObject("exce_doc_code", insertBsExceDoc.getObject("exce_doc_code"));
            masterDaoHelper.insertTable("bs_exce_att", att);

            String attsSql = "select ims_atts.* from ims_atts where att_ref_id = :global_id";
            // Looks up the file rows by the source attachment's global_id, read before the insert.
            DataTable imsAttsTable = masterDaoHelper.select(attsSql, DataRowImpl.create().setString("global_id", globalId));
            imsAttsTable.forEach(atts -> {
                // Each copied file row gets a new att_code and points at att's global_id as it
                // stands after the insert.
                atts.setObject("att_code", uuidHelper.next());
                atts.setObject("att_ref_id", att.getObject("global_id"));
                masterDaoHelper.insertTable("ims_atts", atts);
            });
        });

        // Uses the same channel selection as updateExceGenQueueJob. These rows, however, carry the
        // new document code and exce_dist_stat 3, and set no src_hand_inc.
        for (DataRow userRow : dsExceUserTow.getRows()) {
            DataRow insertBsExceQueue = DataRowImpl.create();
            insertBsExceQueue.setObject("org_code", exceDoc.getObject("org_code"));
            insertBsExceQueue.setObject("exce_doc_code", insertBsExceDoc.getObject("exce_doc_code"));
            insertBsExceQueue.setObject("user_code", userRow.getObject("rcv_user"));
            insertBsExceQueue.setObject("is_send_cmp", "n");
            insertBsExceQueue.setObject("send_try_times", BigDecimal.ZERO);
            insertBsExceQueue.setObject("exce_dist_stat", 3);
            insertBsExceQueue.setObject("is_del", "n");

            String exceStats = userRow.getString("exce_stats");

            // 如果用户配置的接收方式包括在线
            if (exceStats.contains(String.valueOf(8))) {
                insertBsExceQueue.setObject("exce_queue_inc", this.masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 1);
                this.masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            // 如果用户配置的接收方式包括微信
            if (exceStats.contains(String.valueOf(4))) {
                insertBsExceQueue.setObject("exce_queue_inc", this.masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 3);
                insertBsExceQueue.setObject("exce_dist_ref", userRow.getObject("open_id"));
                this.masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            // 如果用户配置的接收方式包括钉钉
            if (exceStats.contains(String.valueOf(7))) {
                insertBsExceQueue.setObject("exce_queue_inc", this.masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 4);
                insertBsExceQueue.setObject("exce_dist_ref", userRow.getObject("ding_user_id"));
                this.masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            // 如果用户配置的接收方式包括邮件
            if (exceStats.contains(String.valueOf(5))) {
                insertBsExceQueue.setObject("exce_queue_inc", this.masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 2);
                insertBsExceQueue.setObject("exce_dist_ref", userRow.getObject("email"));
                this.masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
            // 如果用户配置的接收方式包括企业微信
            if (exceStats.contains(String.valueOf(9))) {
                insertBsExceQueue.setObject("exce_queue_inc", this.masterDaoHelper.getSequenceValue("exce_queue_inc"));
                insertBsExceQueue.setObject("exce_dist_type", 5);
                insertBsExceQueue.setObject("exce_dist_ref", userRow.getObject("wecom_user_id"));
                this.masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
            }
        }

        DataRow updateBsExceDoc = DataRowImpl.create();
        // Raises the source document's notice_times by one through NumberUtils.add.
        updateBsExceDoc.setObject("notice_times", NumberUtils.add(exceDoc.getNumeric("notice_times"), BigDecimal.ONE));

        // interval_notice_time is in minutes and must hold whole-number text, or Long.parseLong
        // throws NumberFormatException. For example, "30" gives 30 × 60 × 1000 = 1,800,000 ms,
        // which puts the next notice 30 minutes after now.
        long time = Long.parseLong(exceDoc.getString("interval_notice_time"));
        // 转换为毫秒
        long noticeTime = now.getTime() + time * 60 * 1000;

        updateBsExceDoc.setObject("next_notice_date", new Date(noticeTime));

        // The update targets the source document, not the new one, with the key and current values
        // taken from exceDoc.
        updateBsExceDoc.setObject("old_org_code", exceDoc.getObject("org_code"));
        updateBsExceDoc.setObject("old_exce_doc_code", exceDoc.getObject("exce_doc_code"));
        updateBsExceDoc.setObject("old_notice_times", exceDoc.getObject("notice_times"));
        updateBsExceDoc.setObject("old_next_notice_date", exceDoc.getObject("next_notice_date"));

        this.masterDaoHelper.updateTable("bs_exce_doc", updateBsExceDoc);
    }
}
