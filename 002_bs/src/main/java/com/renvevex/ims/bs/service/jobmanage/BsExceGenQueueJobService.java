/*
 * Finds exception handling records from about the last three days that are still at status 0 and
 * have no notification queue, along with each recipient who can be reached over one of the
 * channels their exception type enables. It then asks BsExceDocService.updateExceGenQueueJob to
 * build the queue for one exce_hand_inc at a time. The query returns one row per handle record and
 * recipient, so the whole result table goes to each call together with the id to process. Each
 * call has its own try block, so one failing record does not stop the rest.
 */
package com.renvevex.ims.bs.service.jobmanage;

import com.renvevex.ims.bs.service.BsExceDocService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BsExceGenQueueJobService extends BaseService implements Job {

    private static final Logger logger = LoggerFactory.getLogger(BsExceGenQueueJobService.class);

    @Autowired
    private BsExceDocService bsExceDocService;

    /**
     * 执行job任务
     */
    @Override
    public DataRow execute() {

        DataRow jobResult = new DataRowImpl();

        // temp_excetype keeps only valid types whose exce_stats string contains 4, 5, 7, 8 or 9,
        // and the inner join drops handle records of other types. A row survives only if at least
        // one enabled channel has a matching contact: 4 needs open_id, 5 email, 7 ding_user_id, 8
        // rcv_user and 9 wecom_user_id. For example, exce_stats '45' with an email but no open_id
        // still passes through 5. The e.is_valid filter also drops rows without a valid ims_user.
        String sql = "with temp_excetype as (\n"
                + "  select org_code,exce_type_code,exce_stats\n"
                + "  from bs_exce_type\n"
                + "  where is_valid = 'y' and (exce_stats like '%4%' or exce_stats like '%5%' or exce_stats like '%7%' or exce_stats like '%8%' or exce_stats like '%9%')\n"
                + ")\n"
                + "select a.org_code,a.exce_hand_inc,b.exce_type_code,b.exce_code,c.exce_stats,\n"
                + "  d.rcv_user,d.pt_code,d.pl_code,d.dev_code,d.exce_lv,e.email,\n"
                + "  e.weixin,g.open_id,bdu.ding_user_id,bwu.wecom_user_id,\n"
                + "  a.is_create_queue,a.create_queue_date,a.created_date\n"
                + "from bs_exce_handle a\n"
                + "left join bs_exce b on a.org_code = b.org_code and a.exce_code = b.exce_code\n"
                + "inner join temp_excetype c on a.org_code = c.org_code and b.exce_type_code = c.exce_type_code\n"
                + "left join bs_exce_user d on c.org_code = d.org_code and c.exce_type_code = d.exce_type_code\n"
                + "left join ims_user e on d.rcv_user = e.user_code\n"
                + "left join ims_org f on a.org_code=f.org_code\n"
                + "left join bs_wechat bw on f.wechat_app_id=bw.app_id and bw.is_valid='y'\n"
                + "left join bs_wechat_user g on bw.app_id=g.app_id and e.user_code=g.user_code\n"
                + " left join bs_ding bd on f.ding_app_key=bd.app_key and bd.is_valid='y'\n"
                + " left join bs_ding_user bdu on bd.app_key=bdu.app_key and e.user_code=bdu.user_code\n"
                + " left join bs_wecom bwc on f.wecom_app_key=bwc.app_key and bwc.is_valid='y'\n"
                + " left join bs_wecom_user bwu on bwc.app_key=bwu.app_key and e.user_code=bwu.user_code\n"
                + "where\n"
                + "  a.exce_hand_stat = 0  and e.is_valid='y'\n"
                + "  and a.created_date>:date\n"
                + "  and (a.is_create_queue is null\n"
                + "  or a.is_create_queue = 'n')\n"
                + "  and b.exce_type_code is not null\n"
                + "  and ((case when c.exce_stats like '%4%' and g.open_id is not null then 1 else 0 end)=1\n"
                + "      or (case when c.exce_stats like '%5%' and e.email is not null then 1 else 0 end)=1\n"
                + "      or (case when c.exce_stats like '%7%' and bdu.ding_user_id is not null then 1 else 0 end)=1\n"
                + "      or (case when c.exce_stats like '%8%' and d.rcv_user is not null then 1 else 0 end)=1 \n"
                + "      or (case when c.exce_stats like '%9%' and bwu.wecom_user_id is not null then 1 else 0 end)=1) \n"
                + "order by a.exce_hand_inc";
        DataRow p = DataRowImpl.create();
        // Records created on or before this lower bound are ignored.
        p.setObject("date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),3)); // 查近3天
        DataTable dsExceHandle = masterDaoHelper.select(sql, p);
        // With no matching records, no call is made and jobResult is returned empty.
        if(dsExceHandle.isNotEmpty()){
            // distinct keeps each id's first appearance. Because the query orders by
            // exce_hand_inc, ids are handled in ascending order, once each, even when a record has
            // several recipient rows.
            List<BigDecimal> exceincMap = dsExceHandle.stream().map(row -> row.getNumeric("exce_hand_inc")).distinct().collect(Collectors.toList());
            for(BigDecimal handInc : exceincMap){
                try {
                    // The full table is passed on every call. A failure is logged and added to
                    // jobResult before the next id is tried.
                    bsExceDocService.updateExceGenQueueJob(dsExceHandle,handInc);
                } catch (Exception e) {
                    logger.error(e.getMessage(),e);
                    checkHelper.addJobException(jobResult, e);
                }
            }
        }

        return jobResult;
    }

}
