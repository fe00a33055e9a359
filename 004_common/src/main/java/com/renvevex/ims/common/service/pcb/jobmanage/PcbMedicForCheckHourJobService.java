/*
 * A scheduled job that raises an exception document for each open medic header with an overdue
 * unchecked item. execute loads pcb_medic_hd rows with cl_stat 1 or 2 and runs
 * pcbMedicForCheckHour on each one. For an overdue header, pcbMedicForCheckHour draws a document
 * code and looks up recipient levels. It then inserts notification queue rows and the document in
 * one master transaction.
 */
package com.renvevex.ims.common.service.pcb.jobmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.Job;

import java.math.BigDecimal;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class PcbMedicForCheckHourJobService extends BaseService implements Job {

    @Autowired
    private BsService bsService;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public DataRow execute() {
        DataRow result = DataRowImpl.create();
        String pcbMedicHdSql = "select org_code,medic_hd_code,wp_code,dev_code,sd_date,created_by \n"
                +"from pcb_medic_hd \n"
                +"where cl_stat in (1,2)";
        DataTable pcbMedicHdDatas = masterDaoHelper.select(pcbMedicHdSql);
        // Each header runs in its own try/catch. A failure is logged and added to the returned
        // row, and the remaining headers still run.
        pcbMedicHdDatas.forEach(
                row -> {
                    try{
                        pcbMedicForCheckHour(row);
                    }catch(Exception e){
                        logger.error(e.getMessage(),e);
                        checkHelper.addJobException(result,e);
                    }
                }
        );
        return result;
    }

    /**
     * PCB按检测时间间隔生成异常文档
     * 说明：当前时间大于等于单据时间+检测间隔时间的未检测项目存在时，生成一份异常文档。
     */
    private void pcbMedicForCheckHour(DataRow row){
        //当前时间的时间点
        Date aCurDate = masterDaoHelper.getServerDateTime();

        //未处理的检测项目 (spl_item_rs = 0 未检测)
        String unkownPrjSql = "select check_hour \n"
                +"from pcb_medic_prj \n"
                +"where org_code = :org_code and medic_hd_code = :medic_hd_code \n"
                +"and spl_item_rs=0";
        DataRow params =  new DataRowImpl();
        params.setObject("org_code",row.getObject("org_code"));
        params.setObject("medic_hd_code",row.getObject("medic_hd_code"));
        DataTable unkownPrjDatas = masterDaoHelper.select(unkownPrjSql,params);
        if(unkownPrjDatas.isNotEmpty()){
            for(DataRow prjRow :unkownPrjDatas.getRows()){
                // The due time is sd_date plus check_hour hours. With sd_date 08:00 and check_hour
                // 2, the item is due at 10:00. A run at exactly 10:00 already qualifies because
                // the comparison includes equality.
                Date checkDate = DateTimeUtils.addHours(row.getDate("sd_date"),prjRow.getInt("check_hour"));
                if(DateTimeUtils.greaterEqual(aCurDate,checkDate)){
                    // 生成异常文档
                    DataRow createExceDoc = new DataRowImpl();
                    createExceDoc.setString("dn_rule_code", "BS_EXCE_DOC_CODE");
                    createExceDoc.setString("org_code", params.getString("org_code"));
                    // The code from rule BS_EXCE_DOC_CODE is drawn before the transaction opens.
                    // The same row is then filled in, used as query parameters and finally
                    // inserted as the document.
                    String exceDocCode = bsService.createCode(createExceDoc);
                    createExceDoc.setObject("exce_doc_code",exceDocCode);
                    createExceDoc.setObject("exce_code","exce_087");
                    createExceDoc.setObject("exce_doc_type",2);
                    // The header's created_by becomes the document user. exce_info formats
                    // pcb.msg.0311 with the header code.
                    createExceDoc.setObject("exce_doc_user",row.getObject("created_by"));
                    createExceDoc.setObject("exce_doc_date",aCurDate);
                    createExceDoc.setObject("exce_info",messageHelper.getAsFormat("pcb.msg.0311",row.getObject("medic_hd_code")));
                    createExceDoc.setObject("exce_doc_stat",1);

                    //当前异常文档所有人员的异常级别
                    String allPeopleSql = "select distinct a.exce_lv \n"
                            +"from bs_exce_user a\n"
                            +"left join bs_exce_type d on a.org_code  =d.org_code and a.exce_type_code = d.exce_type_code \n"
                            +"left join bs_exce b on a.org_code = b.org_code  and b.exce_type_code  = a.exce_type_code \n"
                            +"left join ims_user c on a.org_code = c.org_code and c.user_code = a.rcv_user \n"
                            +"where a.org_code =:org_code\n"
                            +  " and b.exce_code =:exce_code\n"
                            +  " and c.is_valid = 'y'";
                    // createExceDoc is passed as the parameter row because it already holds
                    // org_code and exce_code. The query returns each distinct exce_lv of valid
                    // users set up for exce_087.
                    DataTable allPeopleExceLvs = masterDaoHelper.select(allPeopleSql,createExceDoc);

                    // Queue rows and the document are written in one transaction, with the
                    // document inserted last.
                    checkHelper.doMasterTransactionWrapper(()->{
                        //根据异常级别发送异常通知
                        if(allPeopleExceLvs.isNotEmpty()){
                            allPeopleExceLvs.forEach(lvRow->{
                                DataRow userParams = new DataRowImpl();
                                userParams.setObject("org_code",params.getObject("org_code"));
                                userParams.setObject("exce_code",createExceDoc.getObject("exce_code"));
                                userParams.setObject("exce_lv",lvRow.getObject("exce_lv"));
                                // Each level yields its own user list. A user listed under two
                                // levels is processed once per level.
                                DataTable userList =  bsService.getNoticeUserList(userParams);
                                for (DataRow userRow : userList.getRows()) {
                                    DataRow insertBsExceQueue = DataRowImpl.create();
                                    // 组织
                                    insertBsExceQueue.setObject("org_code", createExceDoc.getObject("org_code"));
                                    // 异常文档
                                    insertBsExceQueue.setObject("exce_doc_code", createExceDoc.getObject("exce_doc_code"));
                                    // 接收人
                                    insertBsExceQueue.setObject("user_code", userRow.getObject("rcv_user"));
                                    //是否发送完成 默认 n
                                    insertBsExceQueue.setObject("is_send_cmp", "n");
                                    //发送次数 默认0
                                    insertBsExceQueue.setObject("send_try_times", BigDecimal.ZERO);
                                    //通知状态 默认 1
                                    insertBsExceQueue.setObject("exce_dist_stat", 1);
                                    // 是否删除 n
                                    insertBsExceQueue.setObject("is_del", "n");
                                    // exce_stats is matched by substring, giving one queue row per
                                    // channel digit. 8 gives type 1 with no ref, 4 gives type 3
                                    // with open_id, 5 gives type 2 with email, and 7 gives type 4
                                    // with ding_user_id. For example, "4,5" inserts two rows.
                                    // Because the same row object is reused, each insert takes a
                                    // fresh exce_queue_inc and overwrites exce_dist_ref.
                                    String exceStats = userRow.getString("exce_stats");
                                    if(exceStats.contains(String.valueOf(8))){
                                        insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                                        insertBsExceQueue.setObject("exce_dist_type",1);
                                        masterDaoHelper.insertTable("bs_exce_queue",insertBsExceQueue);
                                    }
                                    if(exceStats.contains(String.valueOf(4))){
                                        insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                                        insertBsExceQueue.setObject("exce_dist_type",3);
                                        insertBsExceQueue.setObject("exce_dist_ref",userRow.getObject("open_id"));
                                        masterDaoHelper.insertTable("bs_exce_queue",insertBsExceQueue);
                                    }
                                    if(exceStats.contains(String.valueOf(5))){
                                        insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                                        insertBsExceQueue.setObject("exce_dist_type",2);
                                        insertBsExceQueue.setObject("exce_dist_ref",userRow.getObject("email"));
                                        masterDaoHelper.insertTable("bs_exce_queue",insertBsExceQueue);
                                    }
                                    if(exceStats.contains(String.valueOf(7))){
                                        insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
                                        insertBsExceQueue.setObject("exce_dist_type",4);
                                        insertBsExceQueue.setObject("exce_dist_ref",userRow.getObject("ding_user_id"));
                                        masterDaoHelper.insertTable("bs_exce_queue",insertBsExceQueue);
                                    }
                                }
                            });
                        }
                        masterDaoHelper.insertTable("bs_exce_doc",createExceDoc);
                    });
                    // The loop stops after the first overdue item, so a header gets at most one
                    // document per run even when several items are overdue.
                    break;
                }
            }
        }
    }
}
