/*
 * Releases LPNs from smart-warehouse locks and switches off the shelf light after a release.
 * wmsSaveSwhRelease goes through each ds_lpn row. For each row it clears the lock on the
 * bs_lpn_stock record and logs the change through addLog. If the row names a swh_queue_inc, it
 * also marks that wms_swh_queue entry deleted with status 8. wmsCloseLightByRelease starts from
 * one queue row of demand type 1 that has a ref_code. It frees the reference's colour use when no
 * live queue entries remain, then asks WmsSwhDevApiService to switch off the light at that row's
 * location.
 */
package com.renvevex.ims.common.service.wms.smartstoremanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.putinmanage.WmsLightStorelocBindByLpnService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @desc 智能仓库解锁活动
 */
public class WmsSmartstoreUnLockCommonService extends BaseService {

    @Autowired
    private BsService bsService;

    /**
     * Used here only to delete colour-use records by ref_code once no open queue entry shares that
     * reference.
     */
    @Autowired
    private WmsLightStorelocBindByLpnService wmsLightStorelocBindByLpnService;

    @Autowired
    private WmsSwhDevApiService wmsSwhDevApiService;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * @desc 智能仓库下架-保存下架信息
     */
    @MasterTransactional
    public void wmsSaveSwhRelease(DataRow params) {
        // ds_lpn is read as a DataTable whose rows must carry lpn_id; swh_queue_inc and del_reason
        // are optional per row.
        this.checkHelper.checkParams(params, new String[]{"aorg_code", "ds_lpn"}, 3L);
        DataTable dsLpnTable = params.getObject("ds_lpn", DataTable.class);
        dsLpnTable.forEach(drRow -> {
            //更新lpn为未锁定
            DataRow commonParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(commonParam, drRow, new String[]{"lpn_id"});
            commonParam.setObject("org_code", params.getObject("aorg_code"));
            // The stock row is fetched by lpn_id within aorg_code before any update, because its
            // current values become the old_ values on upRow and feed the log.
            DataRow bsLpnRow = this.checkHelper.checkData("bs_lpn_stock", commonParam, 1L);
            DataRow upRow = DataRowImpl.create();
            upRow.setObject("lpn_lock_type", 0);
            upRow.setNull("ref_lock_code");
            // addLog reads old_lpn_lock_type and old_ref_lock_code from upRow, so this copy must
            // happen before addLog runs.
            BsUtils.setOldColumnCodeAndValueFromRow(upRow, bsLpnRow, new String[]{"org_code", "lpn_id", "lpn_lock_type", "ref_lock_code"});
            this.masterDaoHelper.updateTable("bs_lpn_stock", upRow);
            addLog(bsLpnRow, upRow);
            // Rows without swh_queue_inc only unlock the LPN. commonParam is cleared and refilled
            // first, so lpn_id does not end up among the queue lookup keys.
            if (drRow.existsAndNotEmpty("swh_queue_inc")) {
                //更新队列为已删除
                commonParam.clear();
                BsUtils.setColumnCodeAndValueFromRow(commonParam, drRow, new String[]{"swh_queue_inc"});
                commonParam.setObject("org_code", params.getObject("aorg_code"));
                DataRow wmsSwhQueueRow = this.checkHelper.checkData("wms_swh_queue", commonParam, 1L);
                DataRow upQueueRow = DataRowImpl.create();
                upQueueRow.setObject("is_del", "y");
                // A caller-supplied del_reason wins; otherwise the message text under key
                // wms.msg.1504 is stored.
                if (drRow.existsAndNotEmpty("del_reason")) {
                    upQueueRow.setObject("del_reason", drRow.getObject("del_reason"));
                } else {
                    upQueueRow.setObject("del_reason", this.messageHelper.get("wms.msg.1504"));
                }
                upQueueRow.setObject("queue_status", 8);
                BsUtils.setOldColumnCodeAndValueFromRow(upQueueRow, wmsSwhQueueRow, new String[]{"org_code", "swh_queue_inc", "is_del", "del_reason", "queue_status"});
                this.masterDaoHelper.updateTable("wms_swh_queue", upQueueRow);
            }
        });


    }

    /**
     * Writes event EVT_WMS00059 for one LPN. Identity fields come from the stored stock row, and
     * the before and after lock type and lock reference come from upRow, which must already hold
     * both.
     */
    private void addLog(DataRow bsLpnRow, DataRow upRow) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsLpnRow.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_WMS00059");
        bsLogDto.getBody().setObject("lpn", bsLpnRow.getString("lpn"));
        bsLogDto.getBody().setObject("evt_date", this.masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setObject("evt_by", this.requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setObject("lpn_id", bsLpnRow.getString("lpn_id"));
        bsLogDto.getBody().setObject("lpn", bsLpnRow.getString("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", bsLpnRow.getString("mtrl_code"));
        DataRow otherRow = bsLogDto.add("bs_lpn_stock");
        otherRow.setObject("old_lpn_lock_type", upRow.getObject("old_lpn_lock_type"));
        otherRow.setObject("lpn_lock_type", upRow.getObject("lpn_lock_type"));
        otherRow.setObject("old_ref_lock_code", upRow.getObject("old_ref_lock_code"));
        otherRow.setObject("ref_lock_code", upRow.getObject("ref_lock_code"));
        this.bsService.insertBsLog(bsLogDto);
    }

    /**
     * @desc 关闭智能上架指示灯
     */
    public void wmsCloseLightByRelease(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"aorg_code", "awms_swh_queue"}, 3L);
        DataRow queueRow = params.getObject("awms_swh_queue", DataRow.class);
        // Only demand type 1 with a ref_code goes on. For example, swh_dmd_type 2 returns at once,
        // and so does type 1 with an empty ref_code.
        boolean isReturn = !(1 == queueRow.getInt("swh_dmd_type")) || queueRow.existsAndIsEmpty("ref_code");
        if (isReturn) {
            return;
        }
        String sql = "select distinct swh_dev_code\n" +
                "from wms_swh_queue\n" +
                "where\n" +
                " ref_code=:ref_code\n" +
                "  and swhsrc_type=:swhsrc_type\n" +
                "  and queue_status in(0,1,2)\n" +
                "  and swh_dmd_type = 1 \n" +
                "  and created_date between :date1 and :date2 /*取当前时间-3天，当前时间+1天*/\n" +
                "  and is_del=:is_del\n";
        DataRow seleceParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(seleceParam, queueRow, new String[]{"ref_code", "swhsrc_type"});
        // As the SQL note says, the window runs from three days before server time (beforeOfDay
        // with 3) to one day after it (beforeOfDay with -1).
        seleceParam.setObject("date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 3));
        seleceParam.setObject("date2", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), -1));
        seleceParam.setObject("is_del","n");
        DataTable swhQueueTable = this.masterDaoHelper.select(sql, seleceParam);
        //如果不存在引用单据的数据
        if (swhQueueTable.isEmpty()) {
            // No undeleted type-1 entry with status 0, 1 or 2 is left for this ref_code and source
            // type, so the reference's colour use is deleted; if any remain, it is kept.
            DataRow deleteColoRow = DataRowImpl.create();
            deleteColoRow.setObject("ref_code", queueRow.getObject("ref_code"));
            this.wmsLightStorelocBindByLpnService.deleteSwhColourUseByRefCode(deleteColoRow);
        }
        // The light is switched off whether or not other entries remain, using location keys from
        // the queue row.
        DataRow lightRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(lightRow, queueRow, new String[]{"org_code", "store_code", "storeloc_code"});
        StringBuilder errInfo = new StringBuilder();
        // Any exception is logged and rethrown as a BusinessException. Even a null message appends
        // the text null, so errInfo is never blank after a failure.
        try {
            this.wmsSwhDevApiService.lightOffShelfStorelocOne(lightRow);
        } catch (Exception e) {
            logger.error("处理仓储设备队列数据失败，异常如下：");
            logger.error(e.getMessage(), e);
            errInfo.append(e.getMessage()).append("\n");
        }
        if (StringUtils.isNotBlank(errInfo)) {
            throw new BusinessException(errInfo.toString());
        }
    }
}
