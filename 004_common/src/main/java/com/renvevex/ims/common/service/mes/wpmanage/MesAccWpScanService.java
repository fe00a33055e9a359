/*
 * Validates, submits, queues, prints and unbinds accessory labels scanned at a work-order
 * production step. scanLb runs the main-label part first: checkLb, optional code generation
 * through lbCreate, checkAccLb and submitLb. It then runs the accessory part: empty and duplicate
 * checks, checkAccLb, rule matching, label-group expansion and an optional submit. checkAccLb
 * calls accLbCheck, which loads the step's accessory rules and runs checkBsMoLbStdacc on each
 * scanned row, attaching the rules that pass as bs_mo_lb_stdaccs. All working data travels in the
 * shared DataRow context; the class keeps no state besides its injected services.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CustomInterfaceException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * 辅料工序扫描类
 *
 */
public class MesAccWpScanService extends BaseService {

    /**
     * Used only by submitLb, to log a failure of the secondary submit step that is not a
     * CustomInterfaceException.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    //扫描检查
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    //扫描工序提交
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;

    //扫描公共服务
    @Autowired
    private MesLbScanCommonService mesLbScanCommonService;

    //通用后台服务类
    @Autowired
    private BsService bsService;

    //条码打印
    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    //mes条码服务类
    @Autowired
    private MesMoLbService mesMoLbService;

    /**
     * Turns a numeric lb_crt_type into its display name for the error raised when a label type's
     * creation type is 3.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Reads the per-phase parameters mesp0112, mesp0125 and bsp0001 that switch rule matching,
     * step and rule binding checks, and substitute-material filtering.
     */
    @Autowired
    protected BsPhasePrmService bsPhasePrmService;
    /**
     * Formats the server date-time placed at the start of the success and failure messages written
     * by asynSubmit.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     *  Title:检查扫描条码信息<br>
     *  Description: 检查扫描条码信息
     *  @param mesWpContext
     *  @return DataRow<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    public DataRow checkLb(DataRow mesWpContext) {
        // Only the common step, label and order checks run here; the accessory rules are checked
        // by checkAccLb.
        return mesLbScanCheckService.check(mesWpContext);
    }

    /**
     *  Title:辅料扫描是检查校验<br>
     *  Description: 1,根据表单进行校验<br>
     *  @param mesWpContext
     *  @return DataRow<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    public DataRow checkAccLb(DataRow mesWpContext){
        //判断 数据来源 1 选单提交 2 导入提交
        int dataTransType = 1;
        // data_trans_type defaults to 1 when absent or empty. Values 1 and 2 get the full check;
        // every other value is treated as a queued submission whose rows were already checked when
        // they were queued.
        if(mesWpContext.existsAndNotEmpty("data_trans_type")){
            dataTransType  = mesWpContext.getInt("data_trans_type");
        }
        if(dataTransType == 1 || dataTransType== 2){
            //1.1:工序、条码、工单检查
            mesLbScanCheckService.check(mesWpContext);
            //1.2:辅料扫描校验
            //1.2.1:校验参数
            //1.2.2:检查计划，校验扫描条码是否符合当前工单的辅料规则
            this.accLbCheck(mesWpContext);
        }else{ //其他,队列提交
            // On the queued path acc_lbs must be present, because isNotEmpty is called on it
            // without a null check.
            DataTable accLbs = mesWpContext.getObject("acc_lbs", DataTable.class);
            if(accLbs.isNotEmpty()){
                for(int i=0;i<accLbs.size();i++){
                    DataRow accLb = accLbs.get(i);
                    // The test is true both for rows with a filled code and for rows lacking the
                    // acclb_code key. Only rows whose key exists but is empty are skipped.
                    if(!accLb.existsAndIsEmpty("acclb_code")){
                        // Builds a one-element rule list from the ids already on the row, so later
                        // code that reads bs_mo_lb_stdaccs works without querying the rules again.
                        List<DataRow> bsMoLbStdaccDataRows = new ArrayList<>();
                        DataRow dataRow = DataRowImpl.create();
                        dataRow.setString("sub_lbtype_code", accLb.getString("sub_lbtype_code"));
                        dataRow.setString("bs_mo_lb_stdacc_id",accLb.getString("bs_mo_lb_stdacc_id"));
                        bsMoLbStdaccDataRows.add(dataRow);
                        accLb.setObject("bs_mo_lb_stdaccs",bsMoLbStdaccDataRows);
                    }
                }
            }
        }
        return mesWpContext;
    }

    /**
     *  Title:辅料提交<br>
     *  Description: 辅料扫描过站提交<br>
     *  @param mesWpContext
     *  @throws BusinessException
     *  @throws SystemException
     */
    public DataRow submitLb(DataRow mesWpContext){
        // The queue copy is built from the context as it arrives, before checkAccLb adds its
        // results, so the queued record holds the caller's input.
        DataRow mesWpContextQueue = DataRowImpl.create();
        mesWpContextQueue.addAll(mesWpContext);
        //判断 数据来源 1 选单提交 2 导入提交
        int dataTransType = 1;
        // Type 1 submits at once. Type 2 is checked here but saved to the queue. Any other type is
        // queued without checks.
        if(mesWpContext.existsAndNotEmpty("data_trans_type")){
            dataTransType  = mesWpContext.getInt("data_trans_type");
        }
        if(dataTransType == 1 || dataTransType== 2){
            this.checkAccLb(mesWpContext);
            //这里如果是导入提交，根据输入标签，再次校验输入的标签是否有遗漏
            DataRow wpInfo = mesWpContext.getObject("wp_info",DataRow.class);
            // wp_info.acc_lbs holds the accessory rules configured for the step. The count of
            // supplied rows must equal it, e.g. 3 configured rules with 2 scanned rows fails, and
            // the message shows 3.
            List<DataRowImpl> bsMoLbStdaccDataRows = wpInfo.getObject("acc_lbs",List.class);
            DataTable accLbs =  mesWpContext.getObject("acc_lbs", DataTable.class);
            if(accLbs.size() != bsMoLbStdaccDataRows.size()){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0874", bsMoLbStdaccDataRows.size()));
            }
        }
        if(dataTransType == 1){
            // Only type 1 reaches the direct submit; asynSubmit forces type 1 so that queued
            // records also take this path.
            mesLbScanSubmitService.submit(mesWpContext);
            // A failure of the follow-up quantity step does not undo the submit, except for a
            // CustomInterfaceException, which is rethrown with the same message and cause. Any
            // other exception is only logged.
            try{
                mesLbScanSubmitService.lbwpForSmtSubQtyType(mesWpContext);
            }catch (Exception e){
                if(e instanceof CustomInterfaceException){
                    throw new CustomInterfaceException(e.getMessage(),e.getCause());
                }else{
                    logger.error(e.getMessage());
                    e.printStackTrace();
                }
            }
        }else{
            // Bulky lookup results are stripped from the queue copy so that only the raw input is
            // persisted. They are rebuilt when asynSubmit replays the record through submitLb.
            mesWpContextQueue.remove("lb_info", "mo_info"
                    , "wp_info", "wu_info", "dev_info",
                    "lbwp_info", "relation_wps", "mo_tpwps"
                    , "mo_tpstrus","mes_mo_lbtimes"
                    , "lbs_grp","lbs_by_grp"
                    ,"next_lb_track_wp_info","lb_track_wp_info"
                    ,"spare_lbtrack_lb_info","next_spare_lbtrack_lb_info"
                    ,"prev_lb_track_wp_info","prev_spare_lbtrack_lb_info"
                    ,"retest_wps","scrap_lb_across");
            mesLbScanSubmitService.saveQueue(mesWpContextQueue);
            // The caller gets the queue record back under mes_lbwp_queue instead of a submit
            // result.
            mesWpContext.setObject("mes_lbwp_queue",mesWpContextQueue);
        }
        return mesWpContext;
    }

    /**
     *  Title:异步提交队列<br>
     *  Description:异步提交队列<br>
     *  @param mesWpContextQueue<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    public DataRow asynSubmit(DataRow mesWpContextQueue) {
        // Requires the queue id, organisation and main labels. Only the first cur_lbs row's
        // lb_code is used, and only for the status messages.
        checkHelper.checkParams(mesWpContextQueue, new String[]{"lbwp_queue_id", "org_code", "cur_lbs"}, 3L);
        DataTable curLbs = mesWpContextQueue.getObject("cur_lbs", DataTable.class);
        String lbCode = curLbs.get(0).getString("lb_code");
        // The stored type is saved and then replaced with 1, so submitLb runs the full check and
        // direct submit instead of queueing the record again.
        int dataTransType = mesWpContextQueue.getInt("data_trans_type");
        mesWpContextQueue.setInt("data_trans_type", 1);
        int lbwpQueueStat = 0;
        String lbwpQueueMsg = null;
        // Any exception from the replay, checks included, is caught and turned into status 2 with
        // its message. Status 1 means success, and 0 is used only before the attempt.
        try{
            this.submitLb(mesWpContextQueue);
            lbwpQueueStat = 1;
            lbwpQueueMsg = messageHelper.getAsFormat("mes.msg.1161",
                    formatHelper.formatDateTime(this.masterDaoHelper.getServerDateTime())
                    , mesWpContextQueue.getString("wp_code")
                    , lbCode ,mesWpContextQueue.getString("mo_code"));
        }catch (Exception e){
            lbwpQueueStat = 2; // 失败
            lbwpQueueMsg = messageHelper.getAsFormat("mes.msg.1162",
                    formatHelper.formatDateTime(this.masterDaoHelper.getServerDateTime())
                    , mesWpContextQueue.getString("wp_code")
                    , lbCode , mesWpContextQueue.getString("mo_code"), e.getMessage());
        }
        // The original type is restored before the status is saved, so the queue record keeps the
        // value it was queued with.
        mesWpContextQueue.setInt("data_trans_type", dataTransType);
        this.mesLbScanSubmitService.saveQueue(mesWpContextQueue, lbwpQueueStat, lbwpQueueMsg);
        DataRow dataRow = DataRowImpl.create();
        dataRow.setInt("queue_stat", lbwpQueueStat);
        // On success the result carries what the caller needs to print the accessory labels: the
        // acc_lbs rows and print type 2. A failure forces is_auto_print_lb to n.
        if(lbwpQueueStat == 1){   //成功
            dataRow.setString("org_code",mesWpContextQueue.getString("org_code"));
            dataRow.setString("mo_code",mesWpContextQueue.getString("mo_code"));
            dataRow.setString("wp_code",mesWpContextQueue.getString("wp_code"));
            dataRow.setString("is_auto_print_lb",mesWpContextQueue.getString("is_auto_print_lb"));
            DataTable accLbs =  mesWpContextQueue.getObject("acc_lbs", DataTable.class);
            dataRow.setObject("print_lbs",accLbs.getRows());
            dataRow.setInt("type", 2);
        }else{  //失败返回信息
            dataRow.setString("is_auto_print_lb","n");
        }
        dataRow.setString("queue_msg", lbwpQueueMsg);
        return dataRow;
    }

    /**
     *  Title:辅料校验<br>
     *  Description: 1,检查是否需要条码<br>
     *    2,根据表单进行校验<br>
     *  @param mesWpContext
     *  @return DataRow<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    public DataRow accLbCheck(DataRow mesWpContext){
        //1.检查参数
        checkHelper.checkParams(mesWpContext, new String[]{"org_code", "mo_code", "mo_info", "wp_info", "wp_rs", "cur_lbs","acc_lbs"}, 3L);
        //2.获取工单基础信息
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        //3.获取工序的基本信息
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        //4.获取输入的辅料信息
        //判断当前输入的条码与辅料是否一致
        DataTable accLbs = mesWpContext.getObject("acc_lbs", DataTable.class);
        // The context-level acclb_code must not be one of the main labels being processed;
        // otherwise a main label would be bound to itself as an accessory.
        if(mesWpContext.existsAndNotEmpty("cur_lbs") && mesWpContext.existsAndNotEmpty("acclb_code")){
            DataTable curLbDataTable= mesWpContext.getObject("cur_lbs", DataTable.class);
            List<String> lbCodes = curLbDataTable.stream().map((mesMoLb) -> {
                return mesMoLb.getString("lb_code");
            }).collect(Collectors.toList());
            if(lbCodes.contains(mesWpContext.getString("acclb_code"))){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0875", mesWpContext.getString("acclb_code")));
            }
        }
        //判断当前扫描的条码和辅料是否一致
        if(mesWpContext.existsAndNotEmpty("cur_lbs") && accLbs.isNotEmpty()){
            DataTable curLbDataTable= mesWpContext.getObject("cur_lbs", DataTable.class);
            List<String> accLbCodeList = accLbs.stream().filter((accLb) -> {
                return accLb.existsAndNotEmpty("acclb_code");
            }).map((accLb) -> {
                return accLb.getString("acclb_code");
            }).collect(Collectors.toList());
            if(accLbCodeList.size()>0){
                if(accLbCodeList.contains(curLbDataTable.get(0).getString("lb_code"))){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0875", curLbDataTable.get(0).getString("lb_code")));
                }
            }

        }

        //接单扫描判断当前工序对应辅料信息
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",mesWpContext.getString("org_code"));
        dataRow.setString("mo_code",mesWpContext.getString("mo_code"));
        dataRow.setString("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        // Fetches every accessory rule of this order and step (mo_tpwp_id from wp_info), together
        // with label type, rule, material, template and checking-step names. These rows are the
        // candidate rules for each scanned code.
        String sql = "select blt.label_temp_name, blt.prt_tool_type, wp.wp_code chk_wp_code, wp.wp_name chk_wp_name, o.olbrule_name, l.lbtype_name sub_lbtype_name, l.lb_crt_type, r.lbrule_name sub_lbrule_name, c.mtrl_name, b.* from bs_mo_lb_stdacc b\n"
                + " left join bs_lbtype l on l.org_code = b.org_code and l.lbtype_code = b.sub_lbtype_code\n"
                + " left join bs_lbrule r on r.org_code = b.org_code and r.lbrule_code = b.sub_lbrule_code\n"
                + " left join bs_mtrl c on c.org_code = b.org_code and c.mtrl_code = b.mtrl_code\n"
                + " left join bs_olbrule o on o.org_code = b.org_code and o.olbrule_code = b.olbrule_code\n"
                + " left join bs_label_temp blt on blt.label_temp_code = b.label_temp_code\n"
                + " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = b.mo_tpwp_id\n"
                + " left join bs_wp wp on bmt.org_code = wp.org_code and bmt.wp_code = wp.wp_code\n"
                + "where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        //获取流程参数mesp0112（是否组合工序）
        int mesp0112 = bsPhasePrmService.getInt(moInfo.getString("org_code")
                , moInfo.getString("phase_code"),"mesp0112",true);
        // Rows with an empty accessory code are skipped and get no bs_mo_lb_stdaccs, so later
        // submit and generation steps see them as not yet scanned.
        for(int i=0;i<accLbs.size();i++){
            DataRow accLb = accLbs.get(i);
            if(accLb.existsAndIsEmpty("acclb_code")){
                continue;
            }
            accLb.setString("org_code",mesWpContext.getString("org_code"));
            List<String> errorMsgs = new ArrayList<>();
            // The same rule rows are shared by all scanned codes unless mesp0112 narrows them for
            // a row.
            List<DataRowImpl> list = dataTable.getRows();
            //如果是组合工序根据扫描辅料获取判断辅料是否与辅料规则相符合
            if(1 == mesp0112 && accLb.existsAndNotEmpty("bs_mo_lb_stdacc_id")){
                list = list.stream().filter(bsMoLbStdacc->
                        bsMoLbStdacc.getString("bs_mo_lb_stdacc_id").equals(accLb.getString("bs_mo_lb_stdacc_id"))
                ).collect(Collectors.toList());
                if(list.size() == 0){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1117",accLb.getString("acclb_code")));
                }
            }
            // phase_code is copied onto each rule row because checkBsMoLbStdacc reads phase_code
            // from the rule row to look up mesp0125.
            for(DataRow bsMoLbStdAcclb : list){
                bsMoLbStdAcclb.setString("phase_code",moInfo.getString("phase_code"));
            }
            List<DataRowImpl> bsMoLbStdaccDataRows = this.checkBsMoLbStdacc(list,accLb,errorMsgs);
            // No rule accepted the code. With no collected messages (no candidate rules)
            // mes.msg.1117 is raised. Otherwise a message whose text starts with MES1237 is
            // preferred over the first message collected.
            if(bsMoLbStdaccDataRows.size()==0){
                if(errorMsgs.isEmpty()){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1117",accLb.getString("acclb_code")));
                }
                List<String> temp = errorMsgs.stream().filter(errorMsg -> errorMsg.startsWith("MES1237")).collect(Collectors.toList());
                if(temp.size()>0){
                    throw new BusinessException(temp.get(0));
                }
                throw new BusinessException(errorMsgs.get(0));
            }
            //给辅料信息设置辅料规则，便于后续生成条码
            accLb.setObject("bs_mo_lb_stdaccs",bsMoLbStdaccDataRows);
        }
        // The rows were changed in place; setting acc_lbs again just places the same table back in
        // the context.
        mesWpContext.setObject("acc_lbs",accLbs);
        return mesWpContext;
    }

    /**
     *  Title:修改是否已打印,打印人,打印时间<br>
     *  Description: 修改是否已打印,打印人,打印时间<br>
     *  @param params 查询参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    @MasterTransactional
    public void updatePrintData(DataRow params){
        // select_datas must be a table of printed acclb rows. Each row needs print_times, which is
        // incremented.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_datas", 5L, DataTable.class);
        String tableName = "mes_mo_lb_acclb";
        List<DataRow> updateList = new ArrayList<>();
        for(DataRow dataRow : selectData.getRows()){
            DataRow updateRow = DataRowImpl.create();
            // Fills updateRow from the selected row for the listed key and print columns, which
            // updateTable uses to find the row to update.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"is_print", "print_user", "print_times","org_code","mo_code","lb_code","acclb_code","mo_acclb_id"});
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_user", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // The print count goes up by one per call, e.g. 2 becomes 3; a missing print_times is
            // read through getLong.
            updateRow.setObject("print_times", dataRow.getLong("print_times")+1);
            updateList.add(updateRow);
        }
        // All rows are updated in one updateTable call inside the master transaction, so a failure
        // on any row fails the whole call.
        masterDaoHelper.updateTable(tableName, updateList);
        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        params.setObject("result", result);
    }

    /**
     *  Title:物料条码生成<br>
     *  Description: 物料条码生成<br>
     *  @param params 参数<br>
     *  @return DataRow<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    public DataRow lbCreate(DataRow params) {
        // diy_type 2 makes warehouse-transfer labels and 3 makes accessory labels. Any other value
        // returns an empty result without error.
        int diyType = params.getInt("diy_type");
        DataRow result = new DataRowImpl();
        // ck_mo_stat is forced to y and then passed to the code generators.
        params.setString("ck_mo_stat", "y");
        switch(diyType) {
            case 2:
               this.lbCreateTr(params);
               result.setObject("new_tf_lbs", params.getObject("row", DataRow.class).getObject("new_tf_lbs"));
               break;
            case 3:
                this.lbCreateAcc(params);
                result.setObject("new_acc_lbs", params.getObject("row", DataRow.class).getObject("new_acc_lbs"));
                break;
        }
        return result;
    }

    /**
     *  Title: 条码页面显示扫描处理<br>
     *  Description: 条码页面显示扫描处理<br>
     *  @param params 参数<br>
     *  @return DataRow<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    public DataRow scanLb(DataRow params) {
        disHtml(params);
        return params;
    }

    /**
     *  Title: 扫描绑定回显页面<br>
     *  Description: 扫描绑定回显页面<br>
     *  @param params 参数<br>
     *  @return DataRow<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    public DataTable bindAcc(final DataRow params) {
        // Organisation, order and step are required. The step record is then loaded with the
        // composite check type, and only its acc_mo_wp_bindaccs table is returned, which can be
        // null if that key is absent.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code"}, 5L);
        long checkTypeLong = 4503599627370505L;
        DataRow bsWpDataRow = checkHelper.checkData("bs_wp", params, checkTypeLong);
        DataTable accMoWpBindaccs = bsWpDataRow.getObject("acc_mo_wp_bindaccs",DataTable.class);
        return accMoWpBindaccs;
    }

    /**
     * Title: 获取工单工序物料<br>
     * Description: 获取工单工序物料<br>
     * @param params 参数<br>
     * @return DataRow<br>
     * @throws BusinessException
     * @throws SystemException
     */
    public DataRow getTpwpWuData(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code","wu_code"}, 3L);
        // Finds the schedule row for the order whose step, joined through bs_mo_tpwp, has the
        // given step code and work-unit code. selectOne returns at most one row.
        String sql = "select a.* from bs_mo_sched_wp a\n"
                + "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
                + "and a.mo_tpwp_id = b.mo_tpwp_id \n"
                + "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n"
                + "where a.org_code = :org_code and a.mo_code =:mo_code \n"
                + "and a.wu_code =:wu_code and c.wp_code = :wp_code ";
        return masterDaoHelper.selectOne(sql, params);
    }


    /**
     * Title: 获取打印数据-信息<br>
     * Description: 获取打印数据-信息<br>
     *  @param params<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    public void getAccPrintData(DataRow params){
        // Collects the acclb codes of the selected rows and loads their full mes_mo_lb_acclb
        // records for the order into select_datas.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);
        List<String> lbs = new ArrayList<>();
        String sql = "select global_id, mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date, remark, created_by, created_date, updated_by, updated_date from \n"
                +"mes_mo_lb_acclb where org_code =:org_code and mo_code=:mo_code and  acclb_code in (:acclb_codes)";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        DataTable dtsTemps = new DataTable();
        int count = 200;
        for(int i=0;i<selectData.size();i++){
            lbs.add(selectData.get(i).getString("acclb_code"));
            if(i>=count){
                temp.setObject("acclb_codes",lbs);
                DataTable dts = masterDaoHelper.select(sql, temp);
                dtsTemps.addRows(dts.getRows());
                lbs.clear();
            }
        }
        // Codes still held in lbs after the loop are fetched in one last query. With at most 200
        // selected rows this is the only query. With no selected rows no query runs and
        // select_datas is an empty table.
        if(!lbs.isEmpty()){
            temp.setObject("acclb_codes",lbs);
            DataTable dts = masterDaoHelper.select(sql, temp);
            dtsTemps.addRows(dts.getRows());
        }
        params.setObject("select_datas",dtsTemps);
    }

    /**
     *
     * @Title: 查询工单工序外箱条码规则<br>
     * @Description: 查询工单工序外箱条码规则<br>
     * @param params<br>
     * @return DataRow<br>
     * @throws BusinessException
     * @throws SystemException
     */
    public DataRow accWpScanQueryDatas(DataRow params){
        // Only type 1 (the step's outer-box rule lookup) is handled. Other types return params
        // unchanged.
        int type = params.getInt("type");
        switch(type) {
            case 1:
                this.getAccMoWpOlbrule(params);
                break;
        }
        return params;
    }

    /**
     *  Title:校验辅料条码数据集合<br>
     *  Description: 校验辅料条码数据集合<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    public List<DataRowImpl> checkBsMoLbStdacc(List<DataRowImpl> bsMoLbStdaccDataRows, DataRow accLb,List<String> errorMsgs){
        List<DataRowImpl> bsMoLbStdaccFormList = new ArrayList<>();
        // With exactly one candidate rule, its check exception reaches the caller unchanged and
        // errorMsgs stays empty. With several rules, each failure is kept as a message and only
        // the passing rules are returned.
        if(bsMoLbStdaccDataRows.size() ==1 ){
            DataRow bsMoLbStdaccDataRow = bsMoLbStdaccDataRows.get(0);
            this.checkBsMoLbStdacc(bsMoLbStdaccDataRow,accLb);
            return bsMoLbStdaccDataRows;
        }else{
            // With an empty candidate list nothing is tried, so an empty list comes back with no
            // messages, which accLbCheck reports as mes.msg.1117.
            for(DataRowImpl bsMoLbStdaccDataRow : bsMoLbStdaccDataRows){
                boolean check = true;
                try{
                    this.checkBsMoLbStdacc(bsMoLbStdaccDataRow,accLb);
                }catch (Exception e){
                    check = false;
                    errorMsgs.add(e.getMessage());
                }
                if(check){
                    bsMoLbStdaccFormList.add(bsMoLbStdaccDataRow);
                }
            }
        }
        return bsMoLbStdaccFormList;
    }


    /**
     *  Title:生成 辅料 条码<br>
     *  Description: 生成 辅料 条码<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void lbCreateAcc(DataRow params) {
        // Order matters: the parameter check creates params.row, the data check sets row.diy_qty,
        // and generation reads both.
        this.checkLbCreateParams(params);
        this.checkLbCreateData(params);
        this.generateLbCode(params);
    }

    /**
     *  Title:工单转仓条码生成<br>
     *  Description: 工单转仓条码生成<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void lbCreateTr(DataRow params) {
        // Parameters first (they create row and reject a zero standard quantity), then the order
        // and label-type checks that compute diy_qty and diy_qty_last, then generation.
        this.checkLbCreateTrParams(params);
        this.checkLbCreateTrData(params);
        this.generateLbTfCode(params);
    }

    /**
     *  Title:工单转仓条码生成 生成条码<br>
     *  Description: 工单转仓条码生成 生成条码<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void generateLbTfCode(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // new_tf_lbs holds codes already found for reuse. Only the shortfall is generated, e.g.
        // diy_qty 5 with 2 found makes 3. If none are missing nothing is generated; if more were
        // found, diy_qty is left as it is.
        if(row.exists("new_tf_lbs")) {
            List<String> newTfLbs = row.getObject("new_tf_lbs", List.class);
            long diyQty = row.getLong("diy_qty");
            long l = diyQty - newTfLbs.size();
            if(l==0) {
                return;
            }else if(l>0) {
                row.setObject("diy_qty", l);
            }
        }
        DataRow temp = new DataRowImpl();
        temp.addAll(params);
        temp.setObject("diy_option", "part");
        temp.setObject("diy_qty", row.getObject("diy_qty"));
        temp.setObject("new_lbtype_code", params.getObject("lbtype_code"));
        if(params.existsAndNotEmpty("ck_mo_stat")) {
            temp.setObject("ck_mo_stat", params.getObject("ck_mo_stat"));
        }
        if(params.existsAndNotEmpty("is_check_qty")) {
            temp.setObject("is_check_qty", params.getObject("is_check_qty"));
        }
        // The full code list is built first. The code then reads list_lbs from temp after this
        // call, and it must be present when the last label has a remainder quantity.
        List<String> dts = mesMoLbService.generateLbCodeList(temp);
        BigDecimal diyQtyLsst = row.getNumeric("diy_qty_last");
        // With no remainder every label gets the standard quantity in one call. Otherwise the last
        // code is generated in a second call with lb_stdqty_last, e.g. 1050 in boxes of 100 gives
        // 10 full labels plus one of 50.
        if (NumberUtils.equal(BigDecimal.ZERO, diyQtyLsst)) {
            mesMoLbService.generateLbCode(temp);
        }else {
                List<String> listLbs = temp.getObject("list_lbs", List.class);
                if(listLbs.size()>1) {
                    List<String> list1 = listLbs.subList(0, listLbs.size() - 1);
                    List<String> list2 = listLbs.subList(listLbs.size() - 1, listLbs.size());
                    temp.setObject("list_lbs", list1);
                    mesMoLbService.generateLbCode(temp);
                    temp.setObject("list_lbs", list2);
                    temp.setObject("lb_stdqty_last", diyQtyLsst);
                    mesMoLbService.generateLbCode(temp);
                }else {
                    mesMoLbService.generateLbCode(temp);
                }
        }
        // Reused codes are appended after the newly generated ones, so new_tf_lbs lists new codes
        // first.
        if(row.exists("new_tf_lbs")) {
            List<String> newTfLbs = row.getObject("new_tf_lbs", List.class);
            dts.addAll(newTfLbs);
        }
        row.setObject("new_tf_lbs", dts);
    }

    /**
     * Title: 工单转仓条码生成 - 查询测试未确认条码<br>
     * Description: 工单转仓条码生成 - 查询测试未确认条码<br>
     * @param params 参数<br>
     * @throws BusinessException
     * @throws SystemException
     */
    private void getNewTrlbs(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Looks for transfer labels of this order and label type that have zero quantity and
        // ng_judge_type 0, so that they can be reused.
        String sql = "select org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, org_lb_code\n"
                + " from mes_mo_lb \n"
                + " where org_code =:org_code and mo_code =:mo_code and lb_qty = 0 \n"
                + " and lbtype_code = :lbtype_code and ng_judge_type = 0";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "lbtype_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if(dts.isEmpty()) {
            return;
        }
        long diyQty = row.getLong("diy_qty");
        List<String> list = new ArrayList<>();
        row.setObject("new_tf_lbs", list);
        // Takes codes in query order until diy_qty are taken. new_tf_lbs is set only when at least
        // one candidate exists.
        for(int i=0;i<dts.size();i++) {
            DataRow dataRow = dts.get(i);
            if(list.size() == diyQty) {
                return;
            }else {
                list.add(dataRow.getString("lb_code"));
            }
        }
    }

    /**
     *  Title:工单转仓条码生成  检查<br>
     *  Description: 工单转仓条码生成 检查<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void checkLbCreateTrData(DataRow params) {
        this.checkLbCreateDataMo(params);
        this.checkLbCreateTrDataLbrule(params);
    }

    /**
     * Title: 工单转仓条码生成 条码<br>
     * Description: 工单转仓条码生成 条码<br>
     * @param params 参数<br>
     * @throws BusinessException
     * @throws SystemException
     */
    private void checkLbCreateTrDataLbrule(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_lbtype");
        in.setString("org_code", params.getString("org_code"));
        in.setString("lbtype_code", params.getString("lbtype_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        // Label types with creation type 3 cannot be generated here; the error names the type and
        // the display name of that creation type.
        if(3 == dataRow.getInt("lb_crt_type")) {
            String value = this.columnMapHelper.getColumnValueName("lb_crt_type", dataRow.getInt("lb_crt_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0002", dataRow.getString("lbtype_code"), value);
            throw new BusinessException(msg);
        }
        // diy_qty is the quotient rounded up and diy_qty_last the remainder, e.g. 1050/100 gives
        // 11 labels with remainder 50, and 1000/100 gives 10 with remainder 0.
        BigDecimal transTotal = params.getNumeric("trans_total");
        BigDecimal lbStdqty = params.getNumeric("lb_stdqty");
        BigDecimal divide = NumberUtils.divide(transTotal, lbStdqty);
        long num = divide.setScale(0, RoundingMode.CEILING).longValue();
        BigDecimal remainder = transTotal.remainder(lbStdqty);
        params.getObject("row", DataRow.class).setObject("diy_qty", num);
        params.getObject("row", DataRow.class).setObject("diy_qty_last", remainder);
    }

    /**
     *  Title:工单转仓条码生成  检查<br>
     *  Description: 工单转仓条码生成 检查<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void checkLbCreateTrParams(DataRow params) {
        // trans_total must be present, and the order, standard quantity and label type are
        // checked. The row holder is created here because every later step writes into it.
        checkHelper.checkParams(params, new String[]{"trans_total"}, 3L);
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "lb_stdqty", "lbtype_code"}, 3L);
        if(params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
        // A zero standard quantity would make the division fail. The message names the step when
        // wp_code is given and the column value otherwise.
        if(params.notExistsOrIsEmpty("wp_code")) {
            if(NumberUtils.equal(BigDecimal.ZERO, params.getNumeric("lb_stdqty"))) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero", checkHelper.getColumnNameAndValue(params, "lb_stdqty")));
            }
        }else {
            if(NumberUtils.equal(BigDecimal.ZERO, params.getNumeric("lb_stdqty"))) {
                String msg = messageHelper.getAsFormat("mes.msg.1710", messageHelper.getColumn("wp_code"), params.getString("wp_code"), messageHelper.getColumn("lb_stdqty"));
                throw new BusinessException(msg);
            }
        }
    }

    /**
     *  Title:校验单个辅料条码数据<br>
     *  Description: 校验单个辅料条码数据<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void checkBsMoLbStdacc(DataRow bsMoLbStdaccDataRow, DataRow accLb){

        // The order from the rule is written onto the scanned row, because the acclb lookup below
        // binds org_code and mo_code from accLb.
        accLb.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        accLb.setString("mo_code", bsMoLbStdaccDataRow.getString("mo_code"));
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
        dataRow.setString("lb_code",  accLb.getString("acclb_code"));
        // Looks up the scanned code as a main production label, newest first. Several later checks
        // use the first row.
        String sql = "select m.org_code, m.mo_code, m.lb_code, b.prod_code, t.prod_name, m.new_lb_code, m.is_wp_cmp  from mes_mo_lb m\n"
                + " left join bs_mo b on m.org_code = b.org_code and m.mo_code = b.mo_code\n"
                + " left join vi_bs_prod t on b.prod_code = t.prod_code and b.org_code = t.org_code\n"
                + " where m.org_code =:org_code and m.lb_code =:lb_code order by m.created_date desc, m.global_id  desc";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        //说明是内部生成条码
        String isInsideLb = bsMoLbStdaccDataRow.getString("is_inside_lb");//NOTE:STRING;Y;N;N;是否是内部生成条码
        if("y".equals(isInsideLb) && bsMoLbStdaccDataRow.getInt("lb_crt_type")==3 && dataTable.isEmpty()){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"org_code","lb_code"}));
        }

        // With is_chk_tfcmp set, the code must be an existing main label whose step is complete,
        // that has not been given a new code, and whose product equals the rule's material when
        // the rule names one.
        String isChkTfcmp = bsMoLbStdaccDataRow.getString("is_chk_tfcmp");
        if("y".equals(isChkTfcmp)){
            if(dataTable.isNotEmpty()){
                DataRow existAccLbForm = dataTable.get(0);
                if("n".equals(existAccLbForm.getString("is_wp_cmp"))){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0876",existAccLbForm.getString("lb_code")));
                }
                if(existAccLbForm.existsAndNotEmpty("new_lb_code")){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0877",existAccLbForm.getString("lb_code")));
                }
                if(bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code") && !existAccLbForm.getString("prod_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0878",existAccLbForm.getString("lb_code")));
                }
            } else {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1072",accLb.getString("acclb_code")));
            }
        }

        // Creation type 3 labels come from outside. They are validated only against the outer
        // label rule, when one is set, through bsCheckOllabel.
        if(bsMoLbStdaccDataRow.getInt("lb_crt_type") == 3){
            if(bsMoLbStdaccDataRow.existsAndNotEmpty("olbrule_code")){
                dataRow = DataRowImpl.create();
                dataRow.setString("aorg_code", bsMoLbStdaccDataRow.getString("org_code"));
                dataRow.setString("aolbrule_code", bsMoLbStdaccDataRow.getString("olbrule_code"));
                dataRow.setString("alabel_id", accLb.getString("acclb_code"));
                this.bsService.bsCheckOllabel(dataRow);
            }
        }else{
            //校验辅料条码相关信息是否正确
            sql = "select m.*, b.sub_lbtype_code, b.mo_tpwp_id acc_mo_tpwp_id from mes_mo_lb_acclb m\n" +
                            "left join bs_mo_lb_stdacc b on m.bs_mo_lb_stdacc_id = b.bs_mo_lb_stdacc_id\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.acclb_code =:acclb_code";
            DataRow mesMoLbAcclbDataRow = masterDaoHelper.selectOne(sql, accLb);
            if(null == mesMoLbAcclbDataRow){
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code","mo_code","acclb_code"}));
            }else if(!mesMoLbAcclbDataRow.getString("sub_lbtype_code").equals(bsMoLbStdaccDataRow.getString("sub_lbtype_code"))){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0879", mesMoLbAcclbDataRow.getString("acclb_code"), mesMoLbAcclbDataRow.getString("sub_lbtype_code")));
            }
            int mesp0125= this.bsPhasePrmService.getInt(bsMoLbStdaccDataRow.getString("org_code")
                    , bsMoLbStdaccDataRow.getString("phase_code"), "mesp0125", false);
            // mesp0125 equal to 2 also binds the code to the exact step and rule it was generated
            // for: a code made for one step cannot be scanned at another.
            if(mesp0125 == 2){
                if(!bsMoLbStdaccDataRow.getString("mo_tpwp_id").equals(mesMoLbAcclbDataRow.getString("acc_mo_tpwp_id"))){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1210",
                            mesMoLbAcclbDataRow.getString("acclb_code"), bsMoLbStdaccDataRow.getString("chk_wp_code")));
                }
                if(!mesMoLbAcclbDataRow.getString("bs_mo_lb_stdacc_id").equals(bsMoLbStdaccDataRow.getString("bs_mo_lb_stdacc_id"))){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1129",
                            mesMoLbAcclbDataRow.getString("acclb_code")));
                }
            }
        }

        // With is_chk_ootime set, the code's accessory records are searched across the whole
        // organisation. Any record that already has a main label bound rejects the scan with
        // mes.msg.1237, which accLbCheck prefers over other messages.
        String isChkOotime = bsMoLbStdaccDataRow.getString("is_chk_ootime");
        if("y".equals(isChkOotime)){
            DataTable mesMoLbAcclbDataTable = this.getAcclbInfo(bsMoLbStdaccDataRow.getString("org_code"), accLb.getString("acclb_code"));
            // 辅料信息为空
            if(mesMoLbAcclbDataTable.isEmpty() && bsMoLbStdaccDataRow.getInt("lb_crt_type") != 3){
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(accLb, new String[]{"org_code","acclb_code"}));
            }
            if(mesMoLbAcclbDataTable.isNotEmpty()){
                List<String> lbCodeList = mesMoLbAcclbDataTable.stream().filter((mesMoLbAcclb) -> {
                    return mesMoLbAcclb.existsAndNotEmpty("lb_code");
                }).map((mesMoLbAcclb) -> {
                    return mesMoLbAcclb.getString("lb_code");
                }).collect(Collectors.toList());
                if(lbCodeList.size()>0){
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1237",accLb.getString("acclb_code"),lbCodeList.get(0)));
                }
            }
        }

        /**校验物料与物料清单中的主料相关信息是否存在一致，bsp0001：追溯定义替代料 */
        if("y".equals(isInsideLb) && bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code")){
            boolean checkMtrl = false;
            List<String> mtrlCodeList = new ArrayList<>();
            mtrlCodeList.add(bsMoLbStdaccDataRow.getString("mtrl_code"));
            DataRow param = DataRowImpl.create();
            param.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
            param.setString("mn_code", bsMoLbStdaccDataRow.getString("mo_code"));
            param.setString("main_code", bsMoLbStdaccDataRow.getString("mtrl_code"));
            sql = "select mtrl_code, main_code, tn_qty from bs_mn_mtrl where org_code =:org_code and mn_code =:mn_code and main_code =:main_code";
            DataTable mtrlDataTable = masterDaoHelper.select(sql, param);
            // Substitutes recorded for the rule's material replace the single-material list. With
            // bsp0001 equal to 0, only substitutes with a positive tn_qty are kept.
            if(mtrlDataTable.isNotEmpty()){
                mtrlCodeList = mtrlDataTable.stream().map((bsMnMtrl) -> bsMnMtrl.getString("mtrl_code")).collect(Collectors.toList());
                sql = "select org_code, phase_code from bs_mo where org_code =:org_code and mo_code =:mo_code";
                DataRow bsMoDataRow = masterDaoHelper.selectOne(sql, accLb);
                int bsp0001= this.bsPhasePrmService.getInt(bsMoDataRow.getString("org_code")
                        , bsMoDataRow.getString("phase_code"), "bsp0001", true);
                if(bsp0001 == 0){
                    mtrlCodeList = mtrlDataTable.stream().filter((bsMnMtrl) -> NumberUtils.greater(bsMnMtrl.getNumeric("tn_qty"), BigDecimal.ZERO)).map((bsMnMtrl) -> bsMnMtrl.getString("mtrl_code")).collect(Collectors.toList());
                }
            }
            List<String> finalMtrlCodeList = mtrlCodeList;
            // The first source accepts the code when any main-label row's product is among the
            // allowed materials, e.g. rule material M1 with substitute M2 accepts a label of
            // product M2.
            List<DataRowImpl> list = dataTable.stream().filter((data) -> finalMtrlCodeList.contains(data.getString("prod_code"))).collect(Collectors.toList());
            if(list.size() > 0){
                checkMtrl = true;
            }else{
                dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoLbStdaccDataRow.getString("org_code"));
                dataRow.setString("lpn", accLb.getString("acclb_code"));
                // The second source matches the code as an LPN against stock of the rule's own
                // material only, not its substitutes. The third source searches the LPN tree for
                // any matching material.
                DataRow bsLpnStockDataRow = checkHelper.checkData("bs_lpn_stock", dataRow, 0L);
                if (null != bsLpnStockDataRow && bsLpnStockDataRow.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code"))) {
                    checkMtrl = true;
                } else {
                    sql = "select b.mtrl_code from bs_mn_sn_tree a\n" +
                                  " left join bs_mn_lpn b on a.mn_inc = b.mn_inc where a.lpn =:lpn and b.org_code =:org_code";
                    dataTable = masterDaoHelper.select(sql, dataRow);
                    if (dataTable.isNotEmpty()) {
                        boolean anyMatch = dataTable.stream().anyMatch((obj) -> obj.getString("mtrl_code").equals(bsMoLbStdaccDataRow.getString("mtrl_code")));
                        if (anyMatch) {
                            checkMtrl = true;
                        }
                    }
                }
            }
            if(!checkMtrl){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0881",accLb.getString("acclb_code"),bsMoLbStdaccDataRow.getString("mtrl_code")));
            }
        }

        // The first row of dataTable supplies the material code and name shown for the scanned
        // code.
        if(dataTable.isNotEmpty()){
            DataRow existAccLbForm = dataTable.get(0);
            if(null != existAccLbForm){
                accLb.setString("mtrl_code", existAccLbForm.getString("prod_code"));
                accLb.setString("mtrl_name", existAccLbForm.getString("prod_name"));
            }
        }
        //未传入产品信息时，从物料资料带出物料代码和名称
        if(accLb.notExistsOrIsEmpty("prod_code") && accLb.notExistsOrIsEmpty("prod_name") && bsMoLbStdaccDataRow.existsAndNotEmpty("mtrl_code")){
            DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", bsMoLbStdaccDataRow, 1L);
            accLb.setString("mtrl_code",bsMtrlDataRow.getString("mtrl_code"));
            accLb.setString("mtrl_name",bsMtrlDataRow.getString("mtrl_name"));
        }
    }


    /**
     * Title: 获取取单辅料条码信息<br>
     * Description: 获取取单辅料条码信息<br>
     * @param orgCode 组织代码<br>
     * @param acclbCode 辅料扫描条码<br>
     * @return DataTable<br>
     * @throws BusinessException
     * @throws SystemException
     */
    private DataTable getAcclbInfo(String orgCode, String acclbCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("acclb_code", acclbCode);
        // The query has no order filter, so every record of this code in the organisation is
        // returned.
        String acclbSql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date from mes_mo_lb_acclb \n" + "  where org_code =:org_code and acclb_code =:acclb_code";
        return masterDaoHelper.select(acclbSql, dataRow);
    }

    /**
     *  Title:获取打印条码标签信息<br>
     *  Description: 获取打印条码标签信息<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private String getAuxLabelCode(DataRow params) {
        DataTable srcDts = params.getObject("select_data", DataTable.class);
        // Returns the label template of the accessory rule configured for the step of the first
        // selected main label. A missing rule, step or template raises mes.msg.0385.
        String sql = "select bs_mo_lb_stdacc_id, org_code, mo_code, mo_tpwp_id, sub_lbtype_code, sub_lbrule_code, olbrule_code, lb_cnt, label_temp_code, is_chk_ootime, is_inside_lb, is_chk_tfcmp, cust_code, mtrl_code, remark\n" +
                               " from bs_mo_lb_stdacc where org_code =:org_code and mo_code =:mo_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if(dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "mes_mo_lb");
        in.addAll(params, new String[]{"org_code", "mo_code"});
        in.setObject("lb_code", srcDts.get(0).getObject("lb_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        if(dataRow.existsAndIsEmpty("mo_tpwp_id")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }
        // Only the first rule row whose step matches is used, even when several rules share the
        // step.
        List<DataRowImpl> ids = dts.stream().filter((b) -> {
            return dataRow.getString("mo_tpwp_id").equals(b.getString("mo_tpwp_id"));
        }).collect(Collectors.toList());
        if(ids.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }
        if(ids.get(0).existsAndIsEmpty("label_temp_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }
        return ids.get(0).getString("label_temp_code");
    }

    /**
     *  Title:判断补打权限<br>
     *  Description: 判断补打权限<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void ckAuthorityUserPtintLb(DataRow params) {
        // Decides whether printing needs reprint permission. Unprinted selected rows that the
        // database shows as printed are rejected, and mixing printed with unprinted rows is
        // rejected.
        DataTable srcDts = params.getObject("select_data", DataTable.class);
        if(srcDts.isEmpty()) {
            return;
        }
        String sql = "select org_code,mo_code,lb_code,is_print from mes_mo_lb where org_code=:org_code and mo_code=:mo_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable lbs = masterDaoHelper.select(sql, temp);
        srcDts.forEach((b) -> {
            String lbCode = b.getString("lb_code");
            List<DataRowImpl> lbts = lbs.stream().filter((k) -> {
                return k.getString("lb_code").equals(lbCode) && "y".equals(k.getString("is_print"));
            }).collect(Collectors.toList());
            if(lbts.size()>0 && "n".equals(b.getString("is_print"))){
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0384"));
            }
        });
        List<DataRowImpl> lbsPrint = srcDts.stream().filter((b) -> {
            return "y".equals(b.getString("is_print"));
        }).collect(Collectors.toList());
        if(lbsPrint.isEmpty()) {
            return;
        }else {
            if(lbsPrint.size() != srcDts.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0384"));
            }else {
                // Every selected row is already printed, so the user must hold the reprint menu
                // right.
                this.authorityHelper.checkMenu("reprint");
            }
        }
    }

    /**
     *  Title:工单转仓条码生成 - 查询未绑定的辅料条码<br>
     *  Description: 工单转仓条码生成 - 查询未绑定的辅料条码<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void getNewAcclbs(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Finds accessory codes of this order and step that are not yet bound to a main label
        // (lb_code is null), so that they can be reused.
        String sql = "select a.* from mes_mo_lb_acclb a\n"
                + "left join bs_mo_tpwp b on a.org_code =b.org_code and a.mo_tpwp_id = b.mo_tpwp_id and a.mo_code = b.mo_code \n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and b.wp_code =:wp_code and a.lb_code is null";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if(dts.isEmpty()) {
            return;
        }
        long diyQty = row.getLong("diy_qty");
        List<String> list = new ArrayList<>();
        row.setObject("new_acc_lbs", list);
        // Takes codes in query order until diy_qty are taken. new_acc_lbs is set only when a
        // candidate exists.
        for(int i=0;i<dts.size();i++) {
            DataRow dataRow = dts.get(i);
            if(list.size() == diyQty) {
                return;
            }else {
                list.add(dataRow.getString("acclb_code"));
            }
        }
    }

    /**
     *  Title:生成条码<br>
     *  Description: 生成条码<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void generateLbCode(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Reused codes reduce the number to generate in the same way as the transfer path. When
        // they already cover diy_qty, no code is generated.
        if(row.exists("new_acc_lbs")) {
            List<String> newAccLbs = row.getObject("new_acc_lbs", List.class);
            long diyQty = row.getLong("diy_qty");
            long l = diyQty - newAccLbs.size();
            if(l==0) {
                return;
            }else if(l>0) {
                row.setObject("diy_qty", l);
            }
        }
        //查询当前工单工序是否存在记录
        String sql = "select mo_tpwp_id, org_code, mo_code, tp_code, tp_seq, wp_code, seq, is_clct_wp, is_ngdeal_wp, is_bat_exec, is_rex_bat, is_tf_lb, is_bat_qc, cl_lev_type, lbwp_dpart_type, is_retest, is_rnd_wp_type, rnd_wp_type, rnd_wp_nu, rnd_wp_de, rnd_ctl_type, is_auto_rp, bat_qc_rnd_type, wrule_code, rework_tp_code, par_wp_grp, par_wp_grp_type, lbcre_type, new_lbtype_code, lb_stdqty, lbrule_code, olbrule_code, label_temp_code, is_pspl_fst, remark, wp_work_type, is_auto_scrap, rp_scrap_times\n"
                + " from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(params,new String[]{"org_code", "mo_code", "wp_code"});
        temp.setObject("diy_type", 3);
        temp.setObject("diy_option", "part");
        temp.setObject("diy_qty", row.getObject("diy_qty"));
        // The step's template row gives mo_tpwp_id. If the order has no such step, generation goes
        // on without it.
        DataRow dataRow = masterDaoHelper.selectOne(sql , temp);
        if(null!=dataRow){
            temp.setObject("mo_tpwp_id", dataRow.getObject("mo_tpwp_id"));
        }
        List<DataRow> tempD1 = new ArrayList<>();
        DataTable accLbs = params.getObject("acc_lbs", DataTable.class);
        // Keeps the first row of each distinct rule id, in order of first appearance, e.g. ids A,
        // B, A give A, B.
        accLbs.forEach((b) -> {
            List<DataRow> collect = tempD1.stream().filter((k) -> {
                return k.getString("bs_mo_lb_stdacc_id").equals(b.getString("bs_mo_lb_stdacc_id"));
            }).collect(Collectors.toList());
            if(!collect.isEmpty()) {
                return;
            }else {
                tempD1.add(b);
            }
        });
        List<String> listLbs = new ArrayList<>();
        // One generation run per rule, with a quantity equal to that rule's row count. For A, B, A
        // this makes 2 codes for A and then 1 for B, so the list reads a1, a2, b1. The diy_qty set
        // above is replaced here.
        for(DataRow d : tempD1) {
            List<DataRowImpl> list = accLbs.stream().filter((b) -> {
                return d.getString("bs_mo_lb_stdacc_id").equals(b.getString("bs_mo_lb_stdacc_id"));
            }).collect(Collectors.toList());
            temp.setObject("diy_qty", list.size());
            temp.setObject("sub_lbtype_code", d.getString("sub_lbtype_code"));
            temp.setObject("bs_mo_lb_stdacc_id", d.getString("bs_mo_lb_stdacc_id"));
            if(params.existsAndNotEmpty("ck_mo_stat")) {
                temp.setObject("ck_mo_stat", params.getObject("ck_mo_stat"));
            }
            List<String> dts = mesMoLbService.generateLbCodeList(temp);
            dts.forEach((lb) -> {
                listLbs.add(lb);
            });
            mesMoLbService.generateLbCode(temp);
        }
        // Reused codes are appended after the generated ones. disHtmlMainLbCreAcc relies on this
        // order when it hands codes out per rule.
        if(row.exists("new_acc_lbs")) {
            List<String> newAccLbs = row.getObject("new_acc_lbs", List.class);
            listLbs.addAll(newAccLbs);
        }
        row.setObject("new_acc_lbs", listLbs);
    }

    /**
     *  Title:物料转仓条码生成  检查<br>
     *  Description: 物料转仓条码生成 检查<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void checkLbCreateData(DataRow params) {
        this.checkLbCreateDataMo(params);
        this.checkLbCreateDataLbrule(params);
    }

    /**
     * Title: 辅料条码类型检查 <br>
     * Description: 辅料条码类型检查，并设置生成数量 <br>
     * @param params 参数 <br>
     * @throws BusinessException
     * @throws SystemException
     */
    private void checkLbCreateDataLbrule(DataRow params) {
        // An empty accessory list is rejected with mes.msg.0947. Otherwise every row's sub-type is
        // checked, and diy_qty becomes the total row count.
        DataTable accLbs = params.getObject("acc_lbs", DataTable.class);
        if(accLbs.isEmpty()) {
            String msg = messageHelper.get("mes.msg.0947");
            throw new BusinessException(msg);
        }
        AtomicInteger count = new AtomicInteger(0);
        accLbs.forEach((b) -> {
            DataRow lbtypeRow = getLbTypeData(params, b);
            // Any row whose sub label type has creation type 3 stops the whole run, because those
            // labels are not generated here.
            if(3 == lbtypeRow.getInt("lb_crt_type")) {
                String value = columnMapHelper.getColumnValueName("lb_crt_type", lbtypeRow.getInt("lb_crt_type"));
                String msg = messageHelper.getAsFormat("mes.msg.0002", lbtypeRow.getString("lbtype_code"), value);
                throw new BusinessException(msg);
            }
            count.addAndGet(1);
        });
        params.getObject("row", DataRow.class).setObject("diy_qty", count.get());
    }

    /**
     * Title: 条码类型 <br>
     * Description: 条码类型 <br>
     * @param params 参数 <br>
     * @param b <br>
     * @return DataRow <br>
     * @throws BusinessException
     * @throws SystemException
     */
    private DataRow getLbTypeData(DataRow params, DataRowImpl b) {
        // Loads the label type named by the accessory row's sub_lbtype_code; checkHelper raises an
        // error when check type 1 is not met.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_lbtype");
        in.setString("org_code", params.getString("org_code"));
        in.setString("lbtype_code", b.getString("sub_lbtype_code"));
        in.setLong("check_type", 1L);
        return checkHelper.checkData(in);
    }

    /**
     * Title: 物料转仓条码生成 工序 检查<br>
     * Description: 物料转仓条码生成 工序 检查<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void checkLbCreateDataWp(DataRow params) {
        // Loads the step record and keeps it on params.row as wp_hd.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("org_code"));
        in.setString("wp_code", params.getString("wp_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("wp_hd", dataRow);
    }

    /**
     *  Title:物料转仓条码生成  工单检查<br>
     *  Description: 物料转仓条码生成 工单检查<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void checkLbCreateDataMo(DataRow params) {
        // Loads the order record with check type 1 and keeps it as mo_hd. The row holder must
        // already exist, which the parameter checks ensure.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("mo_hd", dataRow);
    }

    /**
     *  Title:物料转仓条码生成  检查<br>
     *  Description: 物料转仓条码生成 检查<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void checkLbCreateParams(DataRow params) {
        // Besides the required keys, the row holder that later steps write diy_qty and new_acc_lbs
        // into is created here.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "acc_lbs"}, 3L);
        if(params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * Title: 显示条码绑定页面扫描 <br>
     * Description: 显示条码绑定页面扫描 <br>
     * @param params 参数 <br>
     * @throws BusinessException
     * @throws SystemException
     */
    private void disHtml(DataRow params) {
        //显示条码绑定页面扫描 - 扫描主料条码信息
        disHtmlMainLb(params);
        //显示条码绑定页面扫描 - 扫描辅料条码信息
        disHtmlAccLb(params);

    }

    /**
     * Title: 显示条码绑定页面扫描 - 扫描辅料条码信息<br>
     * Description: 显示条码绑定页面扫描 - 扫描辅料条码信息<br>
     * @param params 参数<br>
     * @throws BusinessException
     * @throws SystemException
     */
    private void disHtmlAccLb(DataRow params) {
        // Accessory handling runs only for an accessory scan. Grouping can set is_submit_lb to y,
        // which leads to the submit just below.
        if("scan_acclb_code".equals(params.getString("scan"))) {
            //扫描辅料 非空检查
            disHtmlAccLbs(params);
            //扫描辅料 重复检查
            disHtmlAccLbExists(params);
            //扫描辅料 校验
            checkAccLb(params);
            //判断接收辅料扫描的工序校验辅料条码和校验规则是否相符合
            this.disHtmlAccLbOlbrules(params);
            //对同辅料类型的进行分组,根据组合工序提交
            this.disHtmlAccLbSubTypeGroup(params);
            //需要提交时，校验当前辅料后提交
            if(params.existsAndNotEmpty("is_submit_lb") && "y".equals(params.getString("is_submit_lb"))){
                // The current scans are checked again on their own before the submit, which then
                // works on the full acc_lbs set.
                this.disHtmlAccLbCheck(params);
                submitLb(params);
                params.setString("is_submit_lb","y");
            }
        }
    }

    /**
     * Title: 判断是否需要对同辅料类型的进行分组处理工序<br>
     * Description: 判断是否需要对同辅料类型的进行分组处理工序<br>
     * @param params 参数 <br>
     * @throws BusinessException
     * @throws SystemException
     */
    private void disHtmlAccLbSubTypeGroup(DataRow params){
        //扫描页面没有辅料接收资料，返回参数
        if(params.notExistsOrIsEmpty("cur_acc_lbs")){
            // Expands a label group: when the scanned accessory code belongs to an lb_grp, the
            // other codes of that group fill the empty slots of acc_sub_list that have the same
            // sub-type.
            return;
        }
        if(params.notExistsOrIsEmpty("acc_sub_list")){
            return;
        }
        DataTable accSubList = params.getObject("acc_sub_list",DataTable.class);
        if(accSubList.isEmpty()){
            return;
        }
        //获取当前扫描的辅料信息
        DataTable curAccLbs = params.getObject("cur_acc_lbs",DataTable.class);
        if(curAccLbs.isEmpty()){
            return;
        }
        String acclbCode = curAccLbs.get(0).getString("acclb_code");
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("acclb_code", acclbCode);
        String sql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date from mes_mo_lb_acclb where org_code=:org_code \n" +
                "and acclb_code = :acclb_code and mo_code = :mo_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql,temp);
        if(null == dataRow){
            return;
        }
        //判断当前扫描辅料是否存在分组号
        if(dataRow.notExistsOrIsEmpty("lb_grp")){
            return;
        }
        String sql1 = "select a.*,b.sub_lbtype_code from mes_mo_lb_acclb a\n" +
                "left join bs_mo_lb_stdacc b on  a.bs_mo_lb_stdacc_id = b.bs_mo_lb_stdacc_id \n" +
                "where a.org_code=:org_code and a.lb_grp = :lb_grp and a.mo_code = :mo_code";
        temp.setObject("lb_grp",dataRow.getString("lb_grp"));
        DataTable dts = masterDaoHelper.select(sql1,temp);
        // No code of the group may already sit in a slot; the first one found raises the exists
        // message.
        dts.forEach(b ->{
            //同组辅料条码已经扫描过则报错
            List<DataRowImpl> list = accSubList.stream().filter(k ->
                    k.existsAndNotEmpty("acclb_code") && k.getString("acclb_code").equals(b.getString("acclb_code"))
            ).collect(Collectors.toList());
            if(list.isEmpty()){
                return;
            }
            DataRow tempEx = new DataRowImpl();
            tempEx.setObject("acclb_code", list.get(0).getString("acclb_code"));
            String msg = messageHelper.getAsFormat("common.record.multi.column.exists", checkHelper.getColumnNameAndValue(tempEx, new String[]{"acclb_code"}));
            throw new BusinessException(msg);
        });
        //获取分组条码数量大于录入辅料条码数量
        if(dts.size() > accSubList.size()){
            String msg= messageHelper.getAsFormat("mes.msg.1773",dts.size(),accSubList.size());
            throw new BusinessException(msg);
        }
        List<DataRowImpl> listCount = accSubList.stream().filter(b ->b.notExistsOrIsEmpty("acclb_code")).collect(Collectors.toList());
        if(dts.size()>listCount.size()){
            String msg= messageHelper.getAsFormat("mes.msg.1773",dts.size(),listCount.size());
            throw new BusinessException(msg);
        }
        DataTable accSubListTemp = new DataTable();
        //根据辅料条码是否已运算和组合工序数量依次推算条码
        accSubList.forEach(b ->{
            if(b.notExistsOrIsEmpty("acclb_code")){
                String subLbtypeCode = b.getString("sub_lbtype_code");
                List<DataRowImpl> list = dts.stream().filter(k -> subLbtypeCode.equals(k.getString("sub_lbtype_code"))).collect(Collectors.toList());
                if(list.isEmpty()){
                    return;
                }
                list.forEach(k ->{
                    //如果数据行已存在辅料条码直接可以跳过
                    if(b.existsAndNotEmpty("acclb_code")){
                        return;
                    }
                    String acclbCodeTemp = k.getString("acclb_code");
                    List<DataRowImpl> list1 = accSubList.stream().filter(j -> acclbCodeTemp.equals(j.getString("acclb_code"))).collect(Collectors.toList());
                    if(list1.isEmpty()){
                        b.setObject("acclb_code",k.getObject("acclb_code"));
                        accSubListTemp.add(b);
                    }
                });
            }
        });
        //分组条码数量大于可匹配的辅料数量
        if(dts.size()>accSubListTemp.size()){
            String msg= messageHelper.getAsFormat("mes.msg.1773",dts.size(),accSubListTemp.size());
            throw new BusinessException(msg);
        }
        DataTable accTemps = new DataTable();
        if(accSubListTemp.isNotEmpty()){
            // Each filled slot is checked alone by putting it in as the only acc_lbs row. The
            // checked row, with its attached rules, is collected.
            accSubListTemp.forEach(b->{
                DataTable accLbsTemp = new DataTable();
                DataRowImpl tempAcc = new DataRowImpl();
                accLbsTemp.add(tempAcc);
                tempAcc.setObject("acclb_code",b.getObject("acclb_code"));
                params.setObject("acc_lbs",accLbsTemp);
                this.checkAccLb(params);
                DataTable accLbs = params.getObject("acc_lbs",DataTable.class);
                accTemps.add((DataRowImpl)accLbs.get(0));
            });
        }
        // When no empty slots are left, the full slot list becomes acc_lbs and is marked for
        // submit. Otherwise only the newly checked rows are passed on.
        List<DataRowImpl> listCountTemp = accSubList.stream().filter(b ->b.notExistsOrIsEmpty("acclb_code")).collect(Collectors.toList());
        if(listCountTemp.size()==0){
            params.setObject("is_submit_lb","y");
            params.setObject("acc_lbs",accSubList);
            return;
        }
        if(accTemps.isNotEmpty()){
            params.setObject("acc_lbs",accTemps);
        }
    }

    /**
     * Title: 判断是否是组合工序，如果不是可以不进行录入<br>
     * Description: 判断是否是组合工序，如果不是可以不进行录入<br>
     *  @param params 参数 <br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void disHtmlAccLbSubType(DataRow params){

        // Without order keys nothing is done. With mesp0112 equal to 2 and one row, acc_lbs is
        // replaced by a fresh single row holding only the code.
        if(params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code")){
            return;
        }
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 1L);
        DataRow moInfo = checkHelper.checkData(in);
        //判断是否是组合工序
        int mesp0112= this.bsPhasePrmService.getInt(moInfo.getString("org_code")
                , moInfo.getString("phase_code"), "mesp0112", true);
        DataTable accLbs = params.getObject("acc_lbs",DataTable.class);
        //非组合工序只需要录入一个辅料条码数据即可
        if(2 == mesp0112 && accLbs.size() == 1){
            DataTable accLbsTemp = new DataTable();
            params.setObject("acc_lbs",accLbsTemp);
            DataRowImpl temp = new DataRowImpl();
            accLbsTemp.add(temp);
            DataRow dataRow = accLbs.get(0);
            temp.setObject("acclb_code",dataRow.getObject("acclb_code"));
        }
    }

    /**
     * Returns the sub-type of the first slot without a code, or null when every slot is filled.
     */
    private String getSubTypeCode(DataTable accSubList){
        //返回第一个未录入辅料条码的辅料类型
        for(int i=0;i<accSubList.getRows().size();i++){
            DataRow dataRow = accSubList.get(i);
            if(dataRow.notExistsOrIsEmpty("acclb_code")){
                return dataRow.getString("sub_lbtype_code");
            }
        }
        return null;
    }

    /**
     * Title: 通过条码信息<br>
     * Description: 通过条码信息<br>
     * @param params 参数<br>
     * @throws BusinessException
     * @throws SystemException
     */
    private void disHtmlAccLbs(DataRow params) {
        // Fails with the empty-value message when no accessory rows were sent.
        if(params.notExistsOrIsEmpty("acc_lbs")) {
            String msg = messageHelper.getAsFormat("common.column.value.is.empty", messageHelper.get("mes.msg.1030"));
            throw new BusinessException(msg);
        }
    }

    /**
     * Title: 查询辅料属性,判断接收辅料扫描的工序校验辅料条码和校验规则是否相符合<br>
     * Description: 查询辅料属性,判断接收辅料扫描的工序校验辅料条码和校验规则是否相符合<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void disHtmlAccLbOlbrules(DataRow params){
        // Makes sure the scanned code fits one of the still-empty slots. A rule is matched by rule
        // id plus outer rule code, using only the parts the matched rule itself has.
        if(params.notExistsOrIsEmpty("acc_sub_list")){
            return;
        }
        DataTable accSubList = params.getObject("acc_sub_list", DataTable.class);
        if(accSubList.isEmpty()){
            return;
        }
        List<DataRowImpl> listNotAccs = accSubList.stream().filter(b ->b.notExistsOrIsEmpty("acclb_code")).collect(Collectors.toList());
        if(listNotAccs.isEmpty()){
            return;
        }
        DataTable accLbs = params.getObject("acc_lbs", DataTable.class);
        if(accLbs.isEmpty()){
            return;
        }
        if(params.notExistsOrIsEmpty("cur_acc_lbs")){
            return;
        }
        DataTable curAccLbs = params.getObject("cur_acc_lbs", DataTable.class);
        if(curAccLbs.isEmpty()){
            return;
        }
        String acclbCode = curAccLbs.get(0).getString("acclb_code");
        List<DataRowImpl> oneAccs = accLbs.stream().filter(b ->  acclbCode.equals(b.getString("acclb_code"))).collect(Collectors.toList());
        if(oneAccs.isEmpty()){
            return;
        }
        if(oneAccs.get(0).notExistsOrIsEmpty("bs_mo_lb_stdaccs")){
            return;
        }
        List<DataRow> list = oneAccs.get(0).getObject("bs_mo_lb_stdaccs",List.class);
        if(null==list || list.isEmpty()){
            return;
        }
        //判断辅料条码是否符合未录入辅料的条码规则，不符合则报错
        AtomicBoolean flag = new AtomicBoolean(true);
        // Example: the scanned code passed rule A with outer rule R, giving key AR; an empty slot
        // with rule A and outer rule R builds AR too and clears the flag.
        for(DataRow dataRow : list){
            String temp1 = dataRow.existsAndNotEmpty("bs_mo_lb_stdacc_id") ? dataRow.getString("bs_mo_lb_stdacc_id") : "";
            String temp2 = dataRow.existsAndNotEmpty("olbrule_code") ? dataRow.getString("olbrule_code") : "";
            String tempAll = temp1 + temp2;
            for(DataRowImpl listNotAcc : listNotAccs){
                String accRu1 = dataRow.existsAndNotEmpty("bs_mo_lb_stdacc_id") ? listNotAcc.getString("bs_mo_lb_stdacc_id") : "";
                String accRu2 = dataRow.existsAndNotEmpty("olbrule_code") ? listNotAcc.getString("olbrule_code") : "";
                String accRuAll =  accRu1 + accRu2;
                if(accRuAll.equals(tempAll)){
                    flag.set(false);
                }
            }
        }
        // No empty slot fits. The error then names the code of a filled slot with the same key,
        // usually the slot this scan duplicates, or is empty when none exists.
        if(flag.get()){
            String val = "";
            List<DataRowImpl> listNotAccs1 = accSubList.stream().filter(b ->b.existsAndNotEmpty("acclb_code")).collect(Collectors.toList());
            for(DataRow dataRow : list){
                String temp1 = dataRow.existsAndNotEmpty("bs_mo_lb_stdacc_id") ? dataRow.getString("bs_mo_lb_stdacc_id") : "";
                String temp2 = dataRow.existsAndNotEmpty("olbrule_code") ? dataRow.getString("olbrule_code") : "";
                String tempAll = temp1 + temp2;
                for(DataRowImpl listNotAcc : listNotAccs1){
                    String accRu1 = dataRow.existsAndNotEmpty("bs_mo_lb_stdacc_id") ? listNotAcc.getString("bs_mo_lb_stdacc_id") : "";
                    String accRu2 = dataRow.existsAndNotEmpty("olbrule_code") ? listNotAcc.getString("olbrule_code") : "";
                    String accRuAll =  accRu1 + accRu2;
                    if(accRuAll.equals(tempAll)){
                        val = listNotAcc.getString("acclb_code");
                    }
                }
            }
            String msg = messageHelper.getAsFormat("mes.msg.1745",val);
            throw new BusinessException(msg);
        }
    }

    /**
     * Title: 进行辅料扫描校验<br>
     * Description: 进行辅料扫描校验<br>
     * @param params 参数 <br>
     * @throws BusinessException
     * @throws SystemException
     */
    private void disHtmlAccLbCheck(DataRow params) {
        // acc_lbs is swapped for the current scans during the check and then put back, so only the
        // new scans are checked while the full set stays for submission.
        DataTable temp = new DataTable();
        DataTable accLbs = params.getObject("acc_lbs",DataTable.class);
        temp.addRows(accLbs.getRows());
        DataTable curAccLbs = params.getObject("cur_acc_lbs",DataTable.class);
        params.setObject("acc_lbs",curAccLbs);
        this.checkAccLb(params);
        params.setObject("acc_lbs",temp);
    }

    /**
     * Title: 查询辅料是否重复扫描<br>
     * Description: 查询辅料是否重复扫描<br>
     * @param params 参数<br>
     * @throws BusinessException
     * @throws SystemException
     */
    private void disHtmlAccLbExists(DataRow params) {
        // Runs only when the caller marks the scanned code as already present. With mesp0125 equal
        // to 2 a repeated code is always rejected.
        if(params.notExistsOrIsEmpty("is_exists")) {
            return;
        }
        if("y".equals(params.getString("is_exists"))) {
            DataRow moInfo = this.checkHelper.checkData("bs_mo", params, 1L);
            int mesp0125 = this.bsPhasePrmService.getInt(moInfo.getString("org_code")
                    , moInfo.getString("phase_code"), "mesp0125", false);
            //mesp0125为2时不允许重复扫描辅料条码
            if(mesp0125 == 2){
                DataRow temp = new DataRowImpl();
                temp.setObject("acclb_code", params.getObject("current_lb_code"));
                String msg = this.messageHelper.getAsFormat("common.record.multi.column.exists", this.checkHelper.getColumnNameAndValue(temp, new String[]{"acclb_code"}));
                throw new BusinessException(msg);
            }else{
                // Otherwise a repeat is rejected only if a filled slot with this code has
                // is_chk_ootime y, meaning the code is allowed once only.
                DataTable accSubList = params.getObject("acc_sub_list",DataTable.class);
                List<String> existsAccList = accSubList.stream().filter((accSub)-> accSub.existsAndNotEmpty("acclb_code")
                        && accSub.getString("acclb_code").equals(params.getString("current_lb_code"))
                ).map((accSub)-> accSub.getString("is_chk_ootime")).collect(Collectors.toList());
                //判断是否需要重复扫描
                if(existsAccList.contains("y")){
                    DataRow temp = new DataRowImpl();
                    temp.setObject("acclb_code", params.getObject("current_lb_code"));
                    String msg = this.messageHelper.getAsFormat("common.record.multi.column.exists", this.checkHelper.getColumnNameAndValue(temp, new String[]{"acclb_code"}));
                    throw new BusinessException(msg);
                }
            }
        }
    }

    /**
     * Title: 主料条码<br>
     * Description: 主料条码<br>
     * @param params 参数 <br>
     * @throws BusinessException
     * @throws SystemException
     */
    private void disHtmlMainLb(DataRow params) {
        //判断扫描主料是否需要进行匹配工序条件
        if(params.existsAndNotEmpty("is_wp_need") && "y".equals(params.getString("is_wp_need"))){
            // is_wp_need y requires a step and always runs the main-label check before any
            // generation. Without it, a missing step or order falls back to a plain scan.
            this.checkIsExWp(params);
        }else{
            this.checkIsNotExWp(params);
        }
    }

    /**
     * Title: 续接列表查询不存在主料工序参数的提交<br>
     * Description: 续接列表查询不存在主料工序参数的提交<br>
     * @param params 参数 <br>
     * @throws BusinessException
     * @throws SystemException
     */
    private void checkIsNotExWp(DataRow params){
        // A missing step or order, or auto-generation set to n, means a plain receive scan.
        // Previous accessory rows are cleared so that stale codes are not bound to the new main
        // label.
        if("scan_lb_code".equals(params.getString("scan"))){
            boolean flag1 = params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code");
            boolean flag2 = "n".equals(params.getString("is_auto_generate_lb"));
            //非续接列表查询操作
            if(flag1 | flag2){
                //判断是否做清空辅料动作
                if(params.existsAndNotEmpty("acc_lbs")){
                    params.remove("acc_lbs");
                }
                this.checkLb(params);
                //当前是否是接收扫描操作
                params.setString("is_currency_wp_scan","y");
            }else if("y".equals(params.getString("is_auto_generate_lb"))){
                // With auto-generation, accessory codes are created, checked and submitted right
                // away, unless production_confirm is y, which stops after the check.
                this.disHtmlMainLbCreAcc(params);
                this.checkAccLb(params);
                //绑定生产确认时候判断是否需要绑定辅料条码
                if(params.existsAndNotEmpty("production_confirm") && "y".equals(params.getString("production_confirm"))){
                   return;
                }
                submitLb(params);
                params.setString("is_submit_lb","y");
            }
        }
    }

    /**
     * Title: 续接列表查询存在主料的工序参数的提交<br>
     * Description: 续接列表查询存在主料的工序参数的提交<br>
     * @param params 参数 <br>
     * @throws BusinessException
     * @throws SystemException
     */
    private void checkIsExWp(DataRow params){
        //主料扫描时候工序不允许为空
        if(params.notExistsOrIsEmpty("wp_code")){
            // A main-label scan in this mode needs the step, because it decides which accessory
            // rules apply.
            String msg = this.messageHelper.getAsFormat("common.column.value.is.null", this.messageHelper.getColumn("wp_code"));
            throw new BusinessException(msg);
        }
        if("scan_lb_code".equals(params.getString("scan"))){
            boolean flag2 = "n".equals(params.getString("is_auto_generate_lb"));
            if(flag2){
                //判断是否做清空辅料动作
                if(params.existsAndNotEmpty("acc_lbs")){
                    params.remove("acc_lbs");
                }
                this.checkLb(params);
                //当前是否是接收扫描操作
                params.setString("is_currency_wp_scan","y");
            }else if("y".equals(params.getString("is_auto_generate_lb"))){
                // Unlike the other mode, the main label is always checked first;
                // disHtmlMainLbCreAcc may check it again when acc_lbs is empty.
                this.checkLb(params);
                this.disHtmlMainLbCreAcc(params);
                this.checkAccLb(params);
                //绑定生产确认时候判断是否需要绑定辅料条码
                if(params.existsAndNotEmpty("production_confirm") && "y".equals(params.getString("production_confirm"))){
                    return;
                }
                submitLb(params);
                params.setString("is_submit_lb", "y");
            }
        }
    }

    /**
     * Title: 扫描主料条码信息生成辅料条码<br>
     * Description: 扫描主料条码信息生成辅料条码<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void disHtmlMainLbCreAcc(DataRow params) {
        //当前传入的参数不存在
        if(params.notExistsOrIsEmpty("acc_lbs")) {
            // With no rows sent, checkLb loads wp_info, and its configured accessory rules become
            // acc_lbs. acc_lbs is set before the error, so a failing call still leaves an empty or
            // partial table.
            this.checkLb(params);
            boolean flag = false;
            if(params.notExistsOrIsEmpty("wp_info")){
                flag = true;
            }
            DataRow wpInfo = params.getObject("wp_info", DataRow.class);
            if(null == wpInfo || wpInfo.notExistsOrIsEmpty("acc_lbs")){
                flag= true;
            }
            //绑定的辅料信息
            DataTable accLbs = new DataTable();
            params.setObject("acc_lbs",accLbs);
            List<DataRowImpl> list = null == wpInfo ? null : wpInfo.getObject("acc_lbs",List.class);
            if(null != list){
                list.forEach(b -> accLbs.add(b));
            }
            //没有返回辅料绑定信息
            if(flag) {
                String msg = this.messageHelper.getAsFormat("mes.msg.1791", params.getString("wp_code"));
                throw new BusinessException(msg);
            }
        }
        DataTable accLbs = params.getObject("acc_lbs", DataTable.class);
        // Codes are generated through lbCreate with diy_type 3, using the same acc_lbs rows, so
        // the count and rule order match the slots filled below.
        if("y".equals(params.getString("is_auto_generate_lb"))) {
            DataRow temp = new DataRowImpl();
            temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code","acc_lbs"});
            temp.setObject("diy_type", 3);
            DataRow result = this.lbCreate(temp);
            List newAccLbs = result.getObject("new_acc_lbs", List.class);
            // Generated codes come grouped by rule in order of first appearance, so they are
            // written to the rows of each rule in turn. newAccLbs must hold at least as many codes
            // as there are accLbs rows.
            List<String> stdaccIds = new ArrayList<>();
            for(int i=0;i<accLbs.size();i++) {
                String stdaccId = accLbs.get(i).getString("bs_mo_lb_stdacc_id");
                if(!stdaccIds.contains(stdaccId)) {
                    stdaccIds.add(stdaccId);
                }
            }
            int n = 0;
            for(String stdaccId : stdaccIds) {
                for(int i=0;i<accLbs.size();i++) {
                    DataRow dataRow = accLbs.get(i);
                    if(Objects.equals(stdaccId, dataRow.getString("bs_mo_lb_stdacc_id"))) {
                        dataRow.setObject("acclb_code", newAccLbs.get(n++));
                    }
                }
            }
        }
    }

    /**
     * Title: 获取外箱条码规则<br>
     * Description: 获取外箱条码规则<br>
     *  @param params 参数<br>
     *  @throws BusinessException
     *  @throws SystemException
     */
    private void getAccMoWpOlbrule(DataRow params) {
        //组织、工序、工单都不为空时查询
        if(!params.notExistsOrIsEmpty("org_code") && !params.notExistsOrIsEmpty("wp_code")
                && !params.notExistsOrIsEmpty("mo_code")){
            // Loads the order together with its outer-box rule for the step. Without a rule, both
            // keys are set to null so that any earlier value is cleared.
            DataRow in = new DataRowImpl();
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setObject("wp_code", params.getObject("wp_code"));
            BigInteger moCheckType = CoreUtils.bitOr(new Object[]{1L, BsCheckType.BsMo.GET_ACC_MO_WP_OLBRULE});
            DataRow moDb = this.checkHelper.checkData("bs_mo", in, moCheckType);
            if(moDb.notExistsOrIsEmpty("mo_wp_olbrule_code")){
                params.setNull("mo_wp_olbrule_code");
                params.setNull("mo_wp_olbrule_code_regex");
            }else{
                params.setObject("mo_wp_olbrule_code_regex", moDb.getObject("mo_wp_olbrule_code_regex"));
                params.setObject("mo_wp_olbrule_code", moDb.getObject("mo_wp_olbrule_code"));
            }
        }
    }


    /**
     * Title:辅料解绑扫描触发后台校验<br>
     * Description: 辅料解绑扫描触发后台校验<br>
     * @param params 参数<br>
     * @return DataRow<br>
     * @throws BusinessException
     * @throws SystemException
     */
    public DataRow accUnBindCheck(DataRow params){
        // Organisation, code and scan type are required. Only bindings still in use (is_use = 'y')
        // are returned.
        checkHelper.checkParams(params,new String[]{"org_code","lb_code","scan_type"}, 3L);
        String sql = "select a.*, b.prod_code, c.prod_name, c.prod_desc, d.wp_code, e.wp_name, f.sub_lbtype_code, f.sub_lbrule_code, f.olbrule_code, f.mtrl_code, vi_updated_name.updated_name\n"
                           + " from mes_mo_lb_acclb a\n"
                           + " inner join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
                           + " left join vi_bs_prod c on b.org_code = c.org_code and b.prod_code = c.prod_code \n"
                           + " left join bs_mo_tpwp d on a.org_code = d.org_code and a.mo_tpwp_id = d.mo_tpwp_id \n"
                           + " left join bs_wp e on d.org_code = e.org_code and d.wp_code = e.wp_code \n"
                           + " left join bs_mo_lb_stdacc f on a.bs_mo_lb_stdacc_id = f.bs_mo_lb_stdacc_id\n"
                           + " left join vi_updated_name on a.updated_by = vi_updated_name.user_code\n"
                           + " where a.org_code=:org_code and a.is_use = 'y'\n";
        // scan_type 1 treats the code as a main label and returns all its bound accessories. Any
        // other value treats it as an accessory code.
        if (params.getInt("scan_type") == 1) {
            sql += " and lb_code =:lb_code";
        } else {
            sql += " and a.acclb_code =:lb_code";
        }
        DataTable mesMoLbAcclbDataTable = masterDaoHelper.select(sql, params);
        // No active binding raises a SystemException instead of a BusinessException.
        if(mesMoLbAcclbDataTable.isEmpty()){
            throw new SystemException(messageHelper.get("common.not.data.operator"));
        }else {
            params.setObject("mes_mo_lb_acclb", mesMoLbAcclbDataTable);
        }
        return params;
    }

    /**
     * Title:辅料解绑触发后台提交<br>
     * Description: 辅料解绑触发后台提交<br>
     * @param params 参数<br>
     * @return DataRow<br>
     * @throws BusinessException
     * @throws SystemException
     */
    public DataRow accUnBindSubmit(DataRow params){
        checkHelper.checkParams(params,new String[]{"org_code","unbind_type","mes_mo_lb_acclb"}, 3L);
        DataTable mesMoLbAcclbDataTable = params.getObject("mes_mo_lb_acclb", DataTable.class);
        List<String> successList = new ArrayList<>();
        List<String> errorList = new ArrayList<>();
        List<String> errorMsgList = new ArrayList<>();
        // unbind_type 1 keeps the record but clears its main label and step and sets is_use to n.
        // Any other value deletes the record. Both kinds are logged with the accessory code as
        // document.
        if(params.getInt("unbind_type") == 1) { // 1:解绑
            for(DataRow mesMoLbAcclb : mesMoLbAcclbDataTable.getRows()) {
                DataRowImpl updateRow = new DataRowImpl();
                // The old_ keys identify the record and hold its prior values for updateTable,
                // while the plain keys hold the new values.
                updateRow.setObject("old_mo_acclb_id", mesMoLbAcclb.getObject("mo_acclb_id"));
                updateRow.setObject("old_lb_code", mesMoLbAcclb.getObject("lb_code"));
                updateRow.setObject("old_mo_tpwp_id", mesMoLbAcclb.getObject("mo_tpwp_id"));
                updateRow.setObject("old_is_use", mesMoLbAcclb.getObject("is_use"));
                updateRow.setString("lb_code", null);
                updateRow.setString("mo_tpwp_id", null);
                updateRow.setString("is_use", "n");
                // Failures are recorded per row instead of thrown, so one bad row does not stop
                // the rest.
                try {
                    this.masterDaoHelper.updateTable("mes_mo_lb_acclb", updateRow);
                    successList.add(mesMoLbAcclb.getString("acclb_code"));
                    DataRow imsLogDataRow = DataRowImpl.create();
                    imsLogDataRow.setString("log_type", "m");
                    imsLogDataRow.setObject("log_data", updateRow);
                    imsLogDataRow.setString("doc_code", mesMoLbAcclb.getString("acclb_code"));
                    this.masterDaoHelper.insertImsLog(imsLogDataRow);
                }catch (Exception e){
                    errorList.add(mesMoLbAcclb.getString("acclb_code"));
                    errorMsgList.add(e.getMessage());
                }
            }
        } else { // 其他:删除
            for(DataRow mesMoLbAcclb : mesMoLbAcclbDataTable.getRows()) {
                DataRowImpl delRow = new DataRowImpl();
                delRow.setObject("old_mo_acclb_id", mesMoLbAcclb.getObject("mo_acclb_id"));
                try {
                    this.masterDaoHelper.deleteTable("mes_mo_lb_acclb", delRow);
                    successList.add(mesMoLbAcclb.getString("acclb_code"));
                    DataRow imsLogDataRow = DataRowImpl.create();
                    imsLogDataRow.setString("log_type", "d");
                    imsLogDataRow.setObject("log_data", mesMoLbAcclb);
                    imsLogDataRow.setString("doc_code", mesMoLbAcclb.getString("acclb_code"));
                    this.masterDaoHelper.insertImsLog(imsLogDataRow);
                }catch (Exception e){
                    errorList.add(mesMoLbAcclb.getString("acclb_code"));
                    errorMsgList.add(e.getMessage());
                }
            }
        }
        params.setInt("total_count",mesMoLbAcclbDataTable.size());
        params.setInt("total_success_count",successList.size());
        params.setInt("total_error_count",errorList.size());
        String message = "";
        // Totals go into the batch message, e.g. 5 rows with 4 done and 1 failed. When anything
        // failed, every error text is appended on its own line.
        if(errorList.size() == 0){ // 完全成功
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", mesMoLbAcclbDataTable.size(), successList.size(), errorList.size());
        }else { // 有失败的
            StringBuilder errMsg = new StringBuilder();
            for(String err : errorMsgList) {
                if(errMsg.length() > 0 ) {
                    errMsg.append("\n");
                }
                errMsg.append(err);
            }
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", mesMoLbAcclbDataTable.size(), successList.size(), errorList.size()) + "\n" + errMsg;
        }
        params.setString("result_message",message);
        return params;
    }
}
