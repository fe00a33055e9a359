/*
 * Drains the smt_queue table. Each run selects unposted rows with fewer than three attempts inside
 * a date window around the server time. Each row is routed by its source code and type to a
 * matching SmtAsmDealTraceService method, then marked posted with the attempt counted. One cache
 * row is shared by every handler call of the run, so data cached while handling one queue row is
 * visible to later ones. A failing row is logged, recorded in the returned result row and written
 * back unposted with its attempt counted.
 */
package com.renvevex.ims.common.service.smt.jobmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.asmmanage.service.SmtAsmCommonService;
import com.renvevex.ims.common.service.smt.jobmanage.service.SmtAsmDealTraceService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.Job;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 根据追溯记录和备份记录，进行 MesDevProd,MesDevMo,MesDevStyle的计算和更新工作.
 *
 */
public class SmtAsmDealTraceJobService implements Job {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    protected MessageHelper messageHelper;
    @Autowired
    protected CheckHelper checkHelper;
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    private SmtAsmDealTraceService smtAsmDealTraceService;
    @Autowired
    private SmtAsmCommonService smtAsmCommonService;


    public DataRow execute() {
        return executeJobLogic();
    }

    private DataRow executeJobLogic() {
        DataRow result = DataRowImpl.create();
        //1.读取数据队列表
        String sql = "select a.* from smt_queue a  where a.is_post='n'\n" +
                " and a.post_num <3\n" +
                " and a.created_date between :before_date and :after_date ";
        // Both the success and failure paths add one to post_num, so together with post_num < 3 a
        // row is tried at most three times: after attempts at 0, 1 and 2 it reaches 3 and is no
        // longer selected.
        DataRow p = DataRowImpl.create();
        // Both window bounds come from masterDaoHelper.getServerDateTime(), shifted by CoreUtils
        // 30 days back and 1 day ahead.
        p.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 30));
        p.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dsQu = masterDaoHelper.select(sql, p);
        // With nothing queued the empty result row is returned at once.
        if (dsQu.isEmpty()) {
            return result;
        }


        // Created once per run and passed to every handler, so anything a handler stores here is
        // reused by later queue rows of this run and dropped when the run ends.
        DataRow moInfoCache = DataRowImpl.create();
        for (DataRow rsQu : dsQu.getRows()) {
            // Each queue row has its own try, so one failing row does not stop the rest of the
            // batch.
            try {
                //处理smtqueue的Job
                //2.处理单条追溯记录
                int smtqueueSrc =  rsQu.getInt("smtqueue_src");
                //01.ASM 02.Pana_CIM 03.Fuji 04.Europlacer
                if (smtqueueSrc == 1) {
                    //ASM的数据入库
                    this.handleSingleSmtQueueOfAsm(rsQu, moInfoCache);
                } else if (smtqueueSrc == 2) {
                    //Pana_Cim的数据入库
                    this.handleSingleSmtQueueOfPanaCim(rsQu, moInfoCache);
                } else if (smtqueueSrc == 3) {
                    //Fuji的数据入库
                    this.handleSingleSmtQueueOfFuji(rsQu, moInfoCache);
                } else if (smtqueueSrc == 4) {
                    //Europlacer的数据入库
                    this.handleSingleSmtQueueOfEuroplacer(rsQu, moInfoCache);
                }

                //3.更新MES数据队列表
                //rs_qu可能被处理函数修改，判断是否需要再次更新
                if (rsQu.notExistsOrIsEmpty("is_update_smtqueue")) {
                    // Success path: is_post becomes y so the row is not selected again, and
                    // post_num goes up by one, e.g. 0 to 1. A source code outside 1 to 4 runs no
                    // handler but still reaches this step and is marked posted.
                    DataRow updateSmtQueueRow = DataRowImpl.create();
                    updateSmtQueueRow.setObject("is_post", "y");
                    updateSmtQueueRow.setObject("post_num", rsQu.getNumeric("post_num").add(BigDecimal.ONE));
                    //修改之前的数据
                    BsUtils.setOldColumnCodeAndValueFromRow(updateSmtQueueRow, rsQu, new String[]{"smtqueue_inc", "is_post", "post_num"});
                    //更新
                    smtAsmCommonService.updateSmtQueueOfTraceJobInPord(updateSmtQueueRow);
                }

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                //记录异常结果
                checkHelper.addJobException(result, ex);

                //记录异常数据
                //如果异常信息中有关键代码，输出异常信息
                StringBuffer sb = new StringBuffer(ex.getClass().getSimpleName()).append(":").append(ex.getMessage());
                // post_info keeps the exception's simple class name and message plus, in brackets,
                // only the first stack frame whose text contains .service.smt., giving a form like
                // IllegalStateException:msg[frame].
                if (null != ex.getStackTrace() && ex.getStackTrace().length > 0) {
                    for (int i = 0; i < ex.getStackTrace().length; i++) {
                        String stackTraceStr = ex.getStackTrace()[i].toString();
                        if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".service.smt.")) {
                            sb.append("[").append(stackTraceStr).append("]");
                            break;
                        }
                    }
                }
                // Failure path: is_post stays n so the row is retried next run until post_num
                // reaches 3, and post_info is overwritten. This update is outside any try, so an
                // exception here leaves the loop and ends the run.
                DataRow updateSmtQueueRow = DataRowImpl.create();
                updateSmtQueueRow.setObject("is_post", "n");
                updateSmtQueueRow.setObject("post_num", rsQu.getNumeric("post_num").add(BigDecimal.ONE));
                updateSmtQueueRow.setObject("post_info", sb.toString());
                //修改之前的数据
                BsUtils.setOldColumnCodeAndValueFromRow(updateSmtQueueRow, rsQu, new String[]{"smtqueue_inc", "is_post", "post_info", "post_num"});
                //更新
                smtAsmCommonService.updateSmtQueueOfTraceJobInPord(updateSmtQueueRow);
            }
        }

        return result;
    }

    //处理Asm的追溯数据
    private void handleSingleSmtQueueOfAsm(DataRow rsQu, DataRow moInfoCache) {
        // smtqueue_type 1 goes to the production-list update and every other value to the trace
        // handler; the other three handlers split the same way.
        int smtqueueType = rsQu.getInt("smtqueue_type");
        if(smtqueueType == 1){
            //处理队列表ASM数据(更新生产列表)
            smtAsmDealTraceService.dealUpdateProdSmtqueue(rsQu, moInfoCache);
        }else{
            //处理队列表ASM数据(追溯)
            smtAsmDealTraceService.dealTraceSmtqueue(rsQu, moInfoCache);
        }
    }
    //处理PanaCim的追溯数据
    private void handleSingleSmtQueueOfPanaCim(DataRow rsQu, DataRow moInfoCache) {
        int smtqueueType = rsQu.getInt("smtqueue_type");
        if(smtqueueType == 1){
            //处理队列表PanaCim数据(更新生产列表)
            smtAsmDealTraceService.dealUpdateProdSmtqueueOfPanaCim(rsQu, moInfoCache);
        }else{
            //处理队列表PanaCim数据(追溯)
            smtAsmDealTraceService.dealTraceSmtqueueOfPanaCim(rsQu, moInfoCache);
        }
    }
    //处理Fuji的追溯数据
    private void handleSingleSmtQueueOfFuji(DataRow rsQu, DataRow moInfoCache) {
        int smtqueueType = rsQu.getInt("smtqueue_type");
        if(smtqueueType == 1){
            //处理队列表Fuji数据(更新生产列表)
            smtAsmDealTraceService.dealUpdateProdSmtqueueOfFuji(rsQu, moInfoCache);
        }else{
            //处理队列表Fuji数据(追溯)
            smtAsmDealTraceService.dealTraceSmtqueueOfFuji(rsQu, moInfoCache);
        }
    }

    //处理Europlacer的追溯数据
    private void handleSingleSmtQueueOfEuroplacer(DataRow rsQu, DataRow moInfoCache) {
        int smtqueueType = rsQu.getInt("smtqueue_type");
        if(smtqueueType == 1){
            //处理队列表Europlacer数据(更新生产列表)
            smtAsmDealTraceService.dealUpdateProdSmtqueueOfEuroplacer(rsQu, moInfoCache);
        }else{
            //处理队列表Europlacer数据(追溯)
            smtAsmDealTraceService.dealTraceSmtqueueOfEuroplacer(rsQu, moInfoCache);
        }
    }
}
