/*
 * Scheduled job that takes, for each device and layer group, the first pending queue row and asks
 * the smart tower service to take the material when the location and queue states match. Rows are
 * read once for a window of one day either side of server time. They are grouped by device code
 * and layer group, and each group is handled on its own. A group with any row already at queue
 * status 2 is left alone, so only one command is in progress per group. Failures are logged and
 * added to the returned job result rather than stopping the run.
 */
package com.renvevex.ims.common.service.wms.jobmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.smarttower.service.SmartTowerPostImplService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSmartstoreUnLockCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料自动升降堂--接收物料请求
 *
 */
public class WmsSmartTowerTakeMtrlJobService extends BaseService implements Job {
    
    private static final Logger logger = LoggerFactory.getLogger(WmsSmartTowerTakeMtrlJobService.class);
    
    @Autowired
    private SmartTowerPostImplService smartTowerPostImplService;
    
    @Autowired
    private WmsSmartstoreUnLockCommonService wmsSmartstoreUnLockCommonService;
    
    @Override
    public DataRow execute() {
        // Collects the exception of each failed group through checkHelper and is the job's return
        // value.
        DataRow jobResult = new DataRowImpl();
        
        //查询前后一天内未完成的料塔队列
        DataRow queryParams = DataRowImpl.create()
            .setObject("swh_dmd_type", 0)
            .setObject("swh_op_type", Arrays.asList(new Integer[]{2, 10}))
            .setObject("before_date",CoreUtils.beforeOfDay(super.masterDaoHelper.getServerDateTime(),1))
            .setObject("after_date",CoreUtils.afterOfDay(super.masterDaoHelper.getServerDateTime(),1));
        // Only rows that are not deleted, with send status 0 or 1 and queue status 0, 1 or 2, are
        // read. Ordering by swh_queue_inc puts each group's lowest increment first.
        StringBuilder query = new StringBuilder();
        query.append("  select a.swh_queue_inc, a.org_code, a.store_code, a.storeloc_code, a.mtrl_code, a.lpn_id, a.lpn, a.is_del, a.swh_opt_side, \n");
        query.append("   a.swh_dev_code, a.swh_devlayer_no, a.swh_loc_no, b.swh_devlayer_grp, a.send_status, a.queue_status, c.swhdev_loc_stat \n");
        query.append("  from wms_swh_queue a \n");
        query.append("  left join bs_swh_dev c on c.swh_dev_code = a.swh_dev_code\n");
        query.append("  left join bs_swh_devlayer b on b.swh_dev_code = a.swh_dev_code and b.swh_devlayer_no = a.swh_devlayer_no \n");
        query.append("  where a.swh_dmd_type = :swh_dmd_type and a.swh_op_type in (:swh_op_type) \n");
        query.append("  and a.send_status in (0, 1) and a.queue_status in (0, 1, 2) \n");
        query.append(" and is_del = 'n' and a.created_date between :before_date and :after_date\n");
        query.append("  order by a.swh_queue_inc \n");
        DataTable dsSwhQueue = super.masterDaoHelper.select(query.toString(), queryParams);
        
        // A failed takeMtrl call is recorded for its group, and the remaining groups are still
        // handled in the same run.
        try {
            //按料塔及层组分组处理队列
            Map<String, List<DataRowImpl>> swhLayerQueueMap = (Map) dsSwhQueue.stream().collect(Collectors.groupingBy(drSwhQueue ->
                BsUtils.getKey(drSwhQueue, "swh_dev_code", "swh_devlayer_grp"))
            );
            
            // groupingBy gives no set order between groups, but each group's list keeps the query
            // order.
            for (Map.Entry<String, List<DataRowImpl>> layerGrpQueueEntry : swhLayerQueueMap.entrySet()) {
                String layerGrpKey = layerGrpQueueEntry.getKey();
                List<DataRowImpl> layerGrpQueueList = layerGrpQueueEntry.getValue();
                try {
                
                //层组中已有执行中的队列，不再下发命令
                boolean isToBePerform = layerGrpQueueList.stream().anyMatch(drQueue -> (2 == drQueue.getInt("queue_status")));
                // Example: a group whose rows have queue status 0 and 2 is skipped in this run.
                // Because the query is repeated on each execution, the group is looked at again
                // once no row is at 2.
                if (isToBePerform) {
                    logger.info("-----------料塔："+layerGrpKey+" 队列命令执行中。。。--------------");
                    continue;
                } else {
                    // Only the first row, the lowest swh_queue_inc in the group, is sent per run;
                    // the rest wait for later runs.
                    DataRow executeQueue = layerGrpQueueList.get(0);
                    
                    logger.info("-----------开始执行料塔："+layerGrpKey+" 队列命令start--------------");
                    logger.info(CoreUtils.objectToJson(executeQueue));
                    
                    int queueStatus = executeQueue.getInt("queue_status");
                    // swhdev_loc_stat comes from the device table join, so every group on the same
                    // device sees the same value.
                    int swhDevLocStat = executeQueue.getInt("swhdev_loc_stat");
                    
                    //料位状态0，队列状态1或2
                    boolean isInStockTrue = (0 == swhDevLocStat)
                        && ((1 == queueStatus) || (2 == queueStatus));
                    // Two state pairs lead to takeMtrl: location status 0 with queue status 1 or
                    // 2, and location status 1 with queue status 0. Any other pair sends nothing
                    // this run.
                    if (isInStockTrue) {
                        DataRow apiResult = this.smartTowerPostImplService.takeMtrl(executeQueue);
                        
                        // Any result_status other than 1, e.g. 0, becomes a BusinessException
                        // carrying result_msg, which the catch below records for this group only.
                        if (1 != apiResult.getInt("result_status")) {
                            throw new BusinessException(apiResult.getString("result_msg"));
                        }
                    }
                    
                    //料位状态1，队列状态0
                    if (1 == swhDevLocStat
                        && 0 == queueStatus) {
                        
                        // Example: a first row at queue status 0 on a device at location status 1
                        // is sent here. The same row on a device at location status 0 matches
                        // neither branch and is not sent.
                        DataRow apiResult = this.smartTowerPostImplService.takeMtrl(executeQueue);
                        
                        if (1 != apiResult.getInt("result_status")) {
                            throw new BusinessException(apiResult.getString("result_msg"));
                        }
                    }
                }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    checkHelper.addJobException(jobResult, e);
                }
            }
        } catch (Exception e) {
            // The outer catch covers grouping and key building, which happen before any per-group
            // handling.
            logger.error(e.getMessage(), e);
            checkHelper.addJobException(jobResult, e);
        }
        return jobResult;
    }
}
