/*
 * Picks up pending CTU_OUT queue entries for agv type 2 and, for each one in queue order, has
 * BsAgvService create and save an RCS outbound task, then updates the queue row's status. Each row
 * runs in its own try block, so a failing row is logged and added to the returned job result while
 * later rows still run.
 */
package com.renvevex.ims.bs.service.jobmanage;

import com.renvevex.ims.bs.service.BsAgvService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BsCtuOutJobService extends BaseService implements Job{

    private static final Logger logger = LoggerFactory.getLogger(BsCtuOutJobService.class);

    @Autowired
    private BsAgvService bsAgvService;

    /**
     * 执行job任务
     */
    @Override
    public DataRow execute() {

        DataRow jobResult = new DataRowImpl();

        // The creation-date window is built from two separate server-time reads:
        // CoreUtils.beforeOfDay with 3 gives the lower bound and afterOfDay with 1 gives the upper
        // bound.
        DataRow queryParams = DataRowImpl.create()
                .setObject("scene_code", "CTU_OUT")
                .setObject("agv_type", 2)
                .setObject("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),3))
                .setObject("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        StringBuilder query = new StringBuilder();
        query.append("  select a.* \n");
        query.append("  from bs_agv_task_queue a\n");
        query.append("  where a.scene_code = :scene_code and a.agv_type = :agv_type \n");
        // Only rows with ims_status 0, queue_status 0 or 4 and is_del 'n' are taken; ordering by
        // agv_queue_inc makes earlier queue entries get their tasks first.
        query.append("  and a.ims_status = 0 and a.queue_status in (0,4) and is_del = 'n' \n");
        query.append("  and a.created_date between :before_date and :after_date\n");
        query.append("  order by a.agv_queue_inc \n");
        DataTable dsTaskQueue = masterDaoHelper.select(query.toString(), queryParams);

        for(DataRow drQueue : dsTaskQueue.getRows()){
            try{
	            // 用lpn填充main_lpn后再创建出库任务
	            drQueue.setString("main_lpn", drQueue.getString("lpn"));
                DataRow apiResult = bsAgvService.createCtuOutRcsTaskAndSave(drQueue);
                // Any result_status other than 1 becomes a BusinessException carrying result_msg,
                // so the status update below is skipped for that row.
                if(1 != apiResult.getInt("result_status")){
                	throw new BusinessException(apiResult.getString("result_msg"));
                }
                // Reached only after the RCS task was created and saved with result_status 1.
                bsAgvService.updateAgvQueueStatusByCtuOutJob(drQueue);
            }
            catch (Exception e) {
                logger.error(e.getMessage(),e);
                checkHelper.addJobException(jobResult, e);
            }
        }
        return jobResult;
    }

}
