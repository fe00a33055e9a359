/*
 * Re-notifies and escalates open exception documents (type 1, status 1) whose notice count is
 * still under the organisation's bsp166 limit or not yet set. For each document it loads the
 * notice users through BsService.getNoticeUserList and takes their largest qover_time in minutes.
 * Once the document date plus that time has passed, and any next_notice_date has passed too, it
 * chooses a target level from the higher levels in bs_exce_user. It then passes the document, the
 * recipients and that level to BsExceDocService.updateExceDocJob. One server time, read at the
 * start, is used for every document, and a failure on one document is logged and recorded in
 * jobResult.
 */
package com.renvevex.ims.bs.service.jobmanage;

import com.renvevex.ims.bs.service.BsExceDocService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class BsExceDocIsSignJobService extends BaseService implements Job {

    private static final Logger logger = LoggerFactory.getLogger(BsExceDocIsSignJobService.class);

    @Autowired
    private BsExceDocService bsExceDocService;
    @Autowired
    private BsService bsService;

    /**
     * 执行job任务
     */
    @Override
    public DataRow execute() {

        DataRow jobResult = new DataRowImpl();
        Date now = masterDaoHelper.getServerDateTime();

        // bs_exce supplies exce_type_code, which the level query below needs. When an organisation
        // has no bsp166 row, the notice_times comparison is not true, so only documents whose
        // notice_times is null pass the filter.
        String sql = "select a.org_code,a.exce_doc_code,a.exce_code,a.exce_doc_type,e.exce_type_code,\n"
                + "a.wu_code,a.pt_code,a.pl_code,a.dev_code,a.mtrl_code, a.m_qty,\n"
                + "a.exce_info,a.exce_doc_stat,a.exce_lv,a.exce_doc_date,\n"
                + "a.next_notice_date,a.notice_times,a.remark, \n"
                + "b.org_prm_value max_notice_times,c.org_prm_value interval_notice_time \n"
                + "from bs_exce_doc a \n"
                + "left join bs_exce e on a.org_code=e.org_code and a.exce_code=e.exce_code\n"
                + "left join bs_org_prm b on a.org_code=b.org_code and b.org_prm_code='bsp166'\n"
                + "left join bs_org_prm c on a.org_code=c.org_code and c.org_prm_code='bsp167' \n"
                + "where a.exce_doc_type=1 and a.exce_doc_stat=1 \n"
                + "and (a.notice_times<cast(b.org_prm_value as numeric(8,0)) or a.notice_times is null)";
        DataTable dsExceDoc = masterDaoHelper.select(sql);
        for (DataRow exceDoc : dsExceDoc.getRows()) {
            try{
                BigDecimal overtime = BigDecimal.ZERO;
                // p asks for the recipients of the document's current level, dated at the
                // document's own exce_doc_date.
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", exceDoc.getObject("org_code"));
                p.setObject("exce_code", exceDoc.getObject("exce_code"));
                p.setObject("exce_lv", exceDoc.getObject("exce_lv"));
                p.setObject("exce_date", exceDoc.getObject("exce_doc_date"));
                p.setObject("pt_code", exceDoc.getObject("pt_code"));
                p.setObject("pl_code", exceDoc.getObject("pl_code"));
                p.setObject("dev_code", exceDoc.getObject("dev_code"));
                DataTable dsExceUser = new DataTable();
            	// A lookup failure is only logged: dsExceUser stays an empty table, so the
            	// document is skipped without an entry in jobResult.
            	try {
            		dsExceUser = bsService.getNoticeUserList(p); 
            	} catch (Exception e) {
        			logger.error(e.getMessage(),e);
        		}
                if (dsExceUser.isNotEmpty()) {
                	// The largest qover_time among the recipients is the timeout. For example, 30
                	// adds 30*60*1000 = 1,800,000 ms to exce_doc_date before the document counts
                	// as overdue.
                	List<BigDecimal> decimals = dsExceUser.stream().map(row -> row.getNumeric("qover_time")).collect(Collectors.toList());
                    overtime = Collections.max(decimals);
                    // A timeout of zero or less means the document is never treated as overdue, so
                    // nothing happens to it.
                    if (NumberUtils.greater(overtime, BigDecimal.ZERO)) {
                        long docDateTime = (exceDoc.getDate("exce_doc_date").getTime()) + (overtime.longValue() * 60L * 1000L);
                        boolean greater = now.getTime() > docDateTime;
                        if (greater) {
                            boolean noticeDateBool;
                            // An empty next_notice_date lets the first notice through at once. A
                            // future one skips the document until a later run, once now is past
                            // it.
                            if (exceDoc.existsAndNotEmpty("next_notice_date")) {
                                noticeDateBool = now.getTime() > exceDoc.getDate("next_notice_date").getTime();
                                if (!noticeDateBool) {
                                    continue;
                                }
                            }
                            // 计算异常级别
                            sql = "select distinct exce_lv from bs_exce_user where org_code = :org_code and exce_lv > :exce_lv and exce_type_code =:exce_type_code order by exce_lv";
                            DataTable table = masterDaoHelper.select(sql, exceDoc);
                            long newExcelv = 0L;
                            if (table.isNotEmpty()) {
                                // notice_times picks the next level, capped at the highest. For
                                // example, with current level 1 and higher levels [2,3,5],
                                // notice_times 0 gives 2, 1 gives 3, and 4 gives 5.
                                int noticeTimes = exceDoc.getInt("notice_times");
                                if (noticeTimes < table.size()) {
                                    newExcelv = table.get(noticeTimes).getLong("exce_lv");
                                } else {
                                    newExcelv = table.get(table.size() - 1).getLong("exce_lv");
                                }
                            } else {
                                // With no higher level configured, the document keeps its current
                                // level.
                                newExcelv = exceDoc.getLong("exce_lv");
                            }
                            // Every value in a non-empty table is above the current level, so this
                            // branch is taken whenever a higher level exists. Recipients are then
                            // looked up for the new level, dated now.
                            if (newExcelv > exceDoc.getLong("exce_lv")) {
                                DataRow ps = DataRowImpl.create();
                                ps.setObject("org_code", exceDoc.getObject("org_code"));
                                ps.setObject("exce_code", exceDoc.getObject("exce_code"));
                                ps.setObject("exce_lv", newExcelv);
                                ps.setObject("exce_date", now);
                                ps.setObject("pt_code", exceDoc.getObject("pt_code"));
                                ps.setObject("pl_code", exceDoc.getObject("pl_code"));
                                ps.setObject("dev_code", exceDoc.getObject("dev_code"));
                                DataTable dsExceUserTow = new DataTable();
                            	try {
                            		dsExceUserTow = bsService.getNoticeUserList(ps); 
                            	} catch (Exception e) {
                        			logger.error(e.getMessage(),e);
                        		}
                                // If the new level has no recipients, nothing is updated this run,
                                // so the document stays eligible next time.
                                if(dsExceUserTow.isNotEmpty()){
                                    // 升级异常等级，通知新级别的异常接收人
                                    bsExceDocService.updateExceDocJob(exceDoc, dsExceUserTow,newExcelv , now);
                                }
                            } else if(dsExceUser.isNotEmpty()){
                                // 级别没变，通知原来的异常接收人
                                bsExceDocService.updateExceDocJob(exceDoc, dsExceUser, newExcelv, now);
                            }
                        }
                    }
                }
            }catch (Exception e) {
                // Any other failure for this document is logged and added to jobResult, and the
                // loop moves on to the next document.
                logger.error(e.getMessage(),e);
                checkHelper.addJobException(jobResult, e);
            }			

        }
        return jobResult;
    }

}
