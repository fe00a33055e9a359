/*
 * Applies manual operator actions to a single bs_exce_queue row: a forced delete with a reason, or
 * a reset of the send retry counter. Both methods validate the parameters and load the row by
 * exce_queue_inc. They reject a row that is already sent or already deleted, then write the change
 * with old_ copies of the values as read.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

/**
 * 异常队列服务实现
 *
 */
public class BsExceQueueService extends BaseService {

    /**
     * 队列强制设定已删除
     *
     * @param params 参数
     */
    @MasterTransactional
    public void setCompelDelete(DataRow params) {
        // Both the queue key and a deletion reason must be supplied before the row is loaded.
        this.checkHelper.checkParams(params, new String[]{"exce_queue_inc", "del_reason"}, 3L);

        DataRow bsExceQueueRow = this.checkHelper.checkData(
                "bs_exce_queue", params, 1L);

        // The sent check runs before the deleted check, so a row that is both sent and deleted
        // reports bs.msg.1247.
        if ("y".equals(bsExceQueueRow.getString("is_send_cmp"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.1247", bsExceQueueRow.getLong("exce_queue_inc")));
        }

        if ("y".equals(bsExceQueueRow.getString("is_del"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0469", bsExceQueueRow.getLong("exce_queue_inc")));
        }

        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("del_reason", params.getObject("del_reason"));
        updateRow.setObject("is_del", "y");

        // The key and the prior del_reason and is_del values travel as old_ fields next to the new
        // ones.
        updateRow.setObject("old_exce_queue_inc", bsExceQueueRow.getObject("exce_queue_inc"));
        updateRow.setObject("old_del_reason", bsExceQueueRow.getObject("del_reason"));
        updateRow.setObject("old_is_del", bsExceQueueRow.getObject("is_del"));

        this.masterDaoHelper.updateTable("bs_exce_queue", updateRow);
    }


    /**
     * 异常队列发送次数清零
     *
     * @param params 参数
     */
    @MasterTransactional
    public void setSendTryTimesClear(DataRow params) {
        // Only the queue key is required here.
        this.checkHelper.checkParams(params, new String[]{"exce_queue_inc"}, 3L);

        DataRow bsExceQueueRow = this.checkHelper.checkData(
                "bs_exce_queue", params, 1L);

        if ("y".equals(bsExceQueueRow.getString("is_send_cmp"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.1247", bsExceQueueRow.getLong("exce_queue_inc")));
        }

        if ("y".equals(bsExceQueueRow.getString("is_del"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0469", bsExceQueueRow.getLong("exce_queue_inc")));
        }

        DataRow updateRow = DataRowImpl.create();
        // Resets the retry counter to zero and leaves is_send_cmp and is_del as they are.
        updateRow.setObject("send_try_times", BigDecimal.ZERO);

        updateRow.setObject("old_exce_queue_inc", bsExceQueueRow.getObject("exce_queue_inc"));
        updateRow.setObject("old_send_try_times", bsExceQueueRow.getObject("send_try_times"));

        this.masterDaoHelper.updateTable("bs_exce_queue", updateRow);
    }
}
