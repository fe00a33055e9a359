/*
 * Marks each queue row in ds_lpn as deleted and updates wms_swh_queue, with the queue status set
 * to 8. It keeps the row's prior deletion flag and reason. The delete reason is taken from
 * adel_reason or from a default message. All rows are updated inside the single
 * @MasterTransactional call.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

public class MesOnlineSmartstoreUnLockCommonService extends BaseService {


    /**
     * 在线物料解锁（智能仓）
     *
     * @param params 参数
     */
    @MasterTransactional
    public void mesSaveSwhRelease(DataRow params) {
        checkHelper.checkParams(params, new String[]{"aorg_code", "ds_lpn"}, 3);
        DataTable dsLpnTable = params.getObject("ds_lpn", DataTable.class);

        //每个要解锁队列
        dsLpnTable.forEach(drRow -> {
            checkHelper.checkParams(drRow, new String[]{"swh_queue_inc", "queue_status"}, 3);
            DataRow upQueueRow = DataRowImpl.create();//更新队列参数
            upQueueRow.setObject("is_del", "y");
            // A missing or empty is_del on the input row is recorded as an old value of n.
            if (drRow.existsAndNotEmpty("is_del")) {
                upQueueRow.setObject("old_is_del", drRow.getObject("is_del"));
            } else {
                upQueueRow.setObject("old_is_del", "n");
            }
            // The old reason starts as null and is overwritten only when the input row has the
            // key, even if its value is empty.
            upQueueRow.setNull("old_del_reason");
            if (drRow.exists("old_del_reason")){
                upQueueRow.setObject("old_del_reason", drRow.getObject("old_del_reason"));
            }
            if ( params.exists("adel_reason")) {
                upQueueRow.setObject("del_reason", params.getObject("adel_reason"));
            } else {
                upQueueRow.setObject("del_reason", messageHelper.get("wms.msg.1504"));
            }
            upQueueRow.setObject("queue_status", 8);
            //原始调整主键
            BsUtils.setOldColumnCodeAndValueFromRow(upQueueRow, drRow, new String[]{"swh_queue_inc", "queue_status"});
            masterDaoHelper.updateTable("wms_swh_queue", upQueueRow);//进行删除操作
        });//end 对队列解锁

    }


}
