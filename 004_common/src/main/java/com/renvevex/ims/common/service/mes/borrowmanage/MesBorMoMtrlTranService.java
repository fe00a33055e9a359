/*
 * Moves the material that one manufacturing order has left in use (its LPN records in bs_mn_lpn)
 * over to a replacement order, in two passes that share a DataRow protocol. ckBmMtrlTran builds a
 * proposal table, ds_result, by pairing each usable LPN of old_mo_code with a material-location
 * line of new_mo_code. The common branch handles phase types 1 and 5 and the SMT branch handles
 * phase type 2. saveBmMtrlTran takes that table back, keeps the rows marked 1 and splits them by
 * main_code across up to five pooled workers. Each worker takes LPNs offline, borrows them onto
 * the new order and, for SMT, rebinds feeders, before counts and a log entry are written. Scratch
 * data lives under params "row", which each step fills and later steps read, so the step order
 * inside each entry point must be kept.
 */
package com.renvevex.ims.common.service.mes.borrowmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.borrowmanage.MasBorrowCommonService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.othermanage.SmtOtherManageCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.Executeable;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The checkHelper, masterDaoHelper and messageHelper members used throughout are not declared
 * here, so they are inherited through BaseService. Every public entry point takes one mutable
 * DataRow and leaves its answer in it.
 */
public class MesBorMoMtrlTranService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsService bsService;
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;
    @Autowired
    private MesBorrowCommonService mesBorrowCommonService;
    @Autowired
    private SmtOtherManageCommonService smtOtherManageCommonService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    /**
     * Runs the worker tasks built in disThreadDatas and hands back a CompletionService from which
     * finished results are taken.
     */
    @Autowired
    private SystemThreadHelper systemThreadHelper;
    @Autowired
    private WmsMoCommonService wmsMoCommonService;
    @Autowired
    private MasBorrowCommonService masBorrowCommonService;
    /**
     * Receives the stack traces of whole-worker failures in disThreadDatas; per-row failures
     * inside the workers only print their trace and set errmsg on the row.
     */
    private Logger logger=LoggerFactory.getLogger(MesBorMoMtrlTranService.class);
    private static final String REGEX = "[0-9]*";

    /**
     * Proposal pass. It validates org_code, old_mo_code and new_mo_code, makes sure a scratch
     * "row" exists, and builds ds_result through comMtrlList. It then removes "row" again and
     * fills missing mtrl_code_t values, so the caller gets back only ds_result. Each ds_result row
     * carries chpl_mtrl_stat: 1 means an LPN was paired with a line of the new order, and 3 means
     * a line or an LPN was left unpaired.
     */
    public void ckBmMtrlTran(DataRow params) {
        ckBmMtrlTranParams(params);
        ckBmMtrlTranSetRow(params);
        comMtrlList(params);
        setDsResult(params);
    }

    /**
     * Save pass. It expects the ds_result from ckBmMtrlTran, possibly edited by the caller. It
     * checks both orders again, keeps only rows with chpl_mtrl_stat 1 and processes them in
     * parallel. On return, params holds total, unsuccess, success, unSuccess and errmsg, and
     * ds_result holds every processed row with its final state.
     */
    public void saveBmMtrlTran(DataRow params) {
        saveBmMtrlTranParams(params);
        saveBmMtrlTranSetData(params);
        saveBmMtrlTranMo(params);
        saveBmMtDsResult(params);
        disThreadDatas(params);
        saveBmMtrlTranSetResult(params);
        // The scratch row holds order headers and per-worker lookups, so it is removed before
        // params goes back to the caller.
        if(params.exists("row")){
            params.remove("row");
        }
    }

    /**
     * Resolves a scanned code to an LPN. A non-empty is_ng aborts first with its text as the
     * message; otherwise the result lands in params "result".
     */
    public void getLpn(DataRow params) {
        checkIsNg(params);
        ckLpnParams(params);
        ckLpn(params);
    }

    /**
     * Splits the filtered ds_result into at most five buckets and runs the common and SMT save
     * steps on each bucket concurrently. It then merges every bucket's rows back into a single
     * ds_result and finishes with order-level updates. Rows sharing a main_code always land in the
     * same bucket. Because of that, the per-row de-duplication in saveBmMtSmtDsResult, whose key
     * includes main_code, never has to coordinate across workers.
     */
    private void disThreadDatas(DataRow params){
        DataTable dsResult=params.getObject("ds_result",DataTable.class);
        Map<String,List<DataRowImpl>> mainCodeGroupMap=new HashMap<>();
        // Groups rows by main_code while keeping their order within each group; the HashMap gives
        // no order between groups.
        dsResult.forEach(b->{
            if(mainCodeGroupMap.containsKey(b.getString("main_code"))){
                List<DataRowImpl> m1s=mainCodeGroupMap.get(b.getString("main_code"));
                m1s.add(b);
                return;
            }
            List<DataRowImpl> m1s=new ArrayList<>();
            m1s.add(b);
            mainCodeGroupMap.put(b.getString("main_code"),m1s);
        });
        List<DataTable> disThreads=new ArrayList<>();
        DataTable disThread=new DataTable();
        List<String> failureMsgList=new ArrayList<>();
        List<Executeable<List<String>>> executeableList=new ArrayList<>();
        // Caps both the number of buckets and the batch size for submission at five.
        int count=5;
        for(Map.Entry<String,List<DataRowImpl>> entry:mainCodeGroupMap.entrySet()){
            List<DataRowImpl> sameMainCodeRowList=entry.getValue();
            // Once five buckets exist, each further main_code group is added to the bucket that
            // currently has the fewest rows. For example, with bucket sizes [3,1,4,1,2] the next
            // group goes to index 1. The strict < keeps the first of two equal sizes.
            if(disThreads.size()>=count){
                int temp=disThreads.get(0).size();
                int seq=0;
                for(int i=0;i<disThreads.size();i++){
                    if(disThreads.get(i).size()<temp){
                        temp=disThreads.get(i).size();
                        seq=i;
                    }
                }
                DataTable temps=disThreads.get(seq);
                temps.addRows(sameMainCodeRowList);
                continue;
            }
            // While there are fewer than five buckets, each group gets a fresh DataTable of its
            // own.
            disThread.addRows(sameMainCodeRowList);
            disThreads.add(disThread);
            disThread=new DataTable();
        }

        // Shared sink for the rows of all workers. Workers add to it from pool threads, so every
        // addRows call on it is guarded by its monitor.
        DataTable resultThread=new DataTable();
        for(DataTable thread:disThreads){
            // One task per bucket. It returns a list holding the message of a failure that escaped
            // the save steps, or an empty list if none did.
            executeableList.add(()->{
                List<String> currentResultList=new ArrayList<>();
                DataRow tempParams=new DataRowImpl();
                DataRow tempRow=new DataRowImpl();
                try {
                    // Each task works on its own params and row containers, with ds_result
                    // replaced by its bucket. The scratch keys the save steps write into row (the
                    // valid-LPN table, a_lst, fed_lst, feeder lookups) therefore do not collide
                    // between workers.
                    tempParams.addAll(params);
                    tempRow.addAll(params.getObject("row",DataRowImpl.class));
                    tempParams.setObject("ds_result",thread);
                    tempParams.setObject("row",tempRow);
                    saveBmMtCom(tempParams);
                    saveBmMtSmt(tempParams);
                }catch (Exception e){
                    currentResultList.add(e.getMessage());
                    logger.error(e.getMessage(),e);
                    thread.forEach(r->{
                        if(1==r.getInt("chpl_mtrl_stat")){
                            r.setObject("chpl_mtrl_stat", 2);
                            r.setObject("errmsg", e.getMessage());
                        }
                    });
                    return currentResultList;
                }finally {
                    // Runs on success and on failure alike, so every bucket's rows, whatever their
                    // outcome, reach resultThread and are counted later.
                    DataTable dsResult1=tempParams.getObject("ds_result",DataTable.class);
                    synchronized (resultThread){
                        resultThread.addRows(dsResult1.getRows());
                    }
                }
                return currentResultList;
            });
        }

        // Submits tasks in batches of five and waits for each batch before starting the next.
        // Since there are never more than five buckets, at most one batch is sent, either inside
        // the loop or in the trailing block below.
        List<Executeable<List<String>>> temp=new ArrayList<>();
        for(int k=0;k<executeableList.size();k++){
            temp.add(executeableList.get(k));
            if(temp.size()>=count){
                CompletionService<List<String>> submitResult=systemThreadHelper.submit(temp);
                for(int i=0;i<temp.size();i++){
                    try {
                        // take() blocks until some task of the batch finishes. Looping temp.size()
                        // times collects every one of them. An execution exception ends the whole
                        // save with a SystemException.
                        List<String> errList=submitResult.take().get();
                        if(!errList.isEmpty()){
                            failureMsgList.addAll(errList);
                        }
                    }catch (Exception e){
                        throw new SystemException(e.getMessage(),e);
                    }
                }
                temp.clear();
            }
        }
        if(temp.size()>0){
            CompletionService<List<String>> submitResult=systemThreadHelper.submit(temp);
            for(int i=0;i<temp.size();i++){
                try {
                    List<String> errList=submitResult.take().get();
                    if(!errList.isEmpty()){
                        failureMsgList.addAll(errList);
                    }
                }catch (Exception e){
                    throw new SystemException(e.getMessage(),e);
                }
            }
        }
        // From here on, ds_result is the merged table, which saveBmMtrlTranSetResult later counts.
        params.setObject("ds_result",resultThread);
        disMoTpwp(params);
        // Records the same event, EVT_MES00038, against both orders: the old order through
        // updateBsMnDtoAndDocLogForBack and the new one through the ForMp variant. The same holder
        // p is reused, and each setObject overwrites the previous value.
        DataRow p=new DataRowImpl();
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("mo_code",params.getString("old_mo_code"));
        p.setObject("evt_code","EVT_MES00038");
        wmsMoCommonService.updateBsMoDtoAndDocLogForBack(p);
        p.setObject("org_code",params.getString("org_code"));
        p.setObject("mo_code",params.getString("new_mo_code"));
        p.setObject("evt_code","EVT_MES00038");
        wmsMoCommonService.updateBsMoDtoAndDocLogForMp(p);
    }

    /**
     * For common phases, asks mesLpnOfflineService.dealBsMoProgWp to process each distinct work
     * process and work unit of the old order that appears in the merged results. Both failed and
     * successful rows count towards these combinations.
     */
    private void disMoTpwp(DataRow params){
        DataTable resultThread=params.getObject("ds_result",DataTable.class);
        if(resultThread.isEmpty()){
            return;
        }
        if(params.notExistsOrIsEmpty("row")){
            return;
        }
        DataRow row=params.getObject("row",DataRow.class);
        Map<String,DataRow> m=new HashMap<>();
        DataRow phaseHd=row.getObject("phase_hd",DataRow.class);
        // Only phase types 1 and 5 carry wp_code and wu_code; SMT rows (type 2) are skipped
        // entirely.
        if(1==phaseHd.getInt("phase_type")||5==phaseHd.getInt("phase_type")){
            resultThread.forEach(b->{
                // The key is org_code + old_mo_code + wp_code + wu_code, leaving out whichever
                // codes are empty. Only the first row for each key is kept, so dealBsMoProgWp runs
                // once per combination.
                String t1=params.getString("org_code")+params.getString("old_mo_code");
                if(b.existsAndNotEmpty("wp_code")){
                    t1=t1+b.getString("wp_code");
                }
                if(b.existsAndNotEmpty("wu_code")){
                    t1=t1+b.getString("wu_code");
                }
                if(m.containsKey(t1)){
                    return;
                }
                m.put(t1,b);
            });
            if(m.entrySet().size()>0){
                for(Map.Entry<String,DataRow> entry:m.entrySet()){
                    DataRow v=entry.getValue();
                    DataRow t=new DataRowImpl();
                    t.setObject("org_code",params.getObject("org_code"));
                    t.setObject("mo_code",params.getObject("old_mo_code"));
                    if(v.existsAndNotEmpty("wp_code")){
                        t.setObject("wp_code",v.getObject("wp_code"));
                    }
                    // A wu_code of "-" is the placeholder for "no work unit", so it is left out of
                    // the call rather than passed on.
                    if(v.existsAndNotEmpty("wu_code")&&!"-".equals(v.getString("wu_code"))){
                        t.setObject("wu_code",v.getObject("wu_code"));
                    }
                    mesLpnOfflineService.dealBsMoProgWp(t);
                }
            }
        }
    }

    /**
     * Lets the caller abort getLpn with its own message: any non-empty is_ng is thrown unchanged
     * as a BusinessException.
     */
    private void checkIsNg(DataRow params) {
        if (params.existsAndNotEmpty("is_ng")) {
            throw new BusinessException(params.getString("is_ng"));
        }
    }

    /**
     * Re-checks the orders at save time, because the caller may send ds_result long after the
     * proposal. The old order goes through checkHelper with mo_stat 4 excluded and phase types 1,
     * 2 and 5 allowed. Its phase is then loaded. Both headers are stored in row as mo_hd and
     * phase_hd, where saveBmMtCom, saveBmMtSmt and disMoTpwp read phase_type.
     */
    private void saveBmMtrlTranMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        //检查数据
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("old_mo_code"));
        in.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        in.setObject("_stat_values_in_phase_type", Arrays.asList(1,2,5));
        in.setLong("check_type", 6241L);
        // checkData returns the order row; its phase_code drives the phase lookup right after.
        DataRow moHd = checkHelper.checkData(in);
        row.setObject("mo_hd", moHd);

        in.clear();
        //检查数据
        in.setObject("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("phase_code", moHd.getObject("phase_code"));
        in.setLong("check_type", 1L);
        DataRow phaseHd = checkHelper.checkData((in));
        row.setObject("phase_hd", phaseHd);

        // The new order is checked against the old one as its src_mo_code and must share its
        // phase_code. Only the check matters here; its return value is not kept.
        if(params.exists("new_mo_code")){
            //检查数据
            in.clear();
            in.setObject("model_code", "bs_mo");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("new_mo_code"));
            in.setObject("src_mo_code",params.getObject("old_mo_code"));
            in.setObject("phase_code", moHd.getObject("phase_code"));
            in.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
            in.setLong("check_type",537139265L);
            checkHelper.checkData(in);
        }
    }

    /**
     * Tallies the merged ds_result. Rows in state 2 count as failures and add one "lpn: message"
     * line each to errmsg, separated by newlines; all other rows count as successes. unSuccess
     * starts from the rows saveBmMtDsResult dropped before processing. For example, with total 10,
     * 3 rows dropped and 2 of the remaining 7 failing, success is 5 and unSuccess is 5.
     */
    private void saveBmMtrlTranSetResult(DataRow params) {
        AtomicInteger success=new AtomicInteger(0);
        // Seeded from "unsuccess", which saveBmMtDsResult sets, so this method must run after it.
        AtomicInteger unSuccess=new AtomicInteger(params.getInt("unsuccess"));
        StringBuilder errMsg=new StringBuilder();
        DataTable dsResult = params.getObject("ds_result",DataTable.class);
	    dsResult.forEach(b -> {
			if(2==b.getInt("chpl_mtrl_stat")){
                String errmsg=b.getString("lpn")+messageHelper.get("common.colon")+b.getString("errmsg");
			    if(errMsg.length()>0){
			        errMsg.append("\n");
                }
                errMsg.append(errmsg);
			    unSuccess.addAndGet(1);
            }else{
			    success.addAndGet(1);
            }
        });
        // The order-level log entry is written only when at least one row went through.
        if(success.get()>0){
            saveBmMtComBmImsLog(params);
        }
        params.setObject("success",success.get());
        params.setObject("unSuccess",unSuccess.get());
        params.setObject("errmsg",errMsg);
    }

    private void saveBmMtrlTranLog(DataRow params) {
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("doc_code", params.getObject("old_mo_code"));
        logParams.setObject("remark", messageHelper.getAsFormat("mes.msg.0364",
                params.getObject("new_mo_code")));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * SMT save path, used only when the old order's phase_type is 2. Rows are first taken offline
     * from their positions and then borrowed onto the new order. Each worker calls this right
     * after saveBmMtCom, and the two branches exclude each other by phase_type.
     */
    private void saveBmMtSmt(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow phaseHd = row.getObject("phase_hd", DataRow.class);
	    if (2 == phaseHd.getInt("phase_type")) {
            saveBmMtSmtDownMaterial(params);
            saveBmMtSmtBorMaterial(params);
	    }
    }

    /**
     * Order matters: the parameter check resets the row scratch lists, the valid-LPN lookup loads
     * the latest record per LPN, and only then are the rows borrowed.
     */
    private void saveBmMtSmtBorMaterial(DataRow params) {
        saveBmMtSmtBorParams(params);
        saveBmMtSmtBorDsValidLpn(params);
        saveBmMtSmtBorDsResult(params);
    }

    /**
     * For each row: find the LPN record whose mn_inc matches the row. If its lpn_mp_stat is 1,
     * borrow it onto the new order and move its location, then look up the resulting record on the
     * new order and optionally bind the feeder. Otherwise, report the state change. Every outcome
     * is written onto the row itself as chpl_mtrl_stat and errmsg; nothing is thrown out of the
     * loop.
     */
    private void saveBmMtSmtBorDsResult(DataRow params) {
        DataTable dsResult = params.getObject("ds_result",DataTable.class);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsValidLpn = row.getObject("ds_Valid_Lpn",DataTable.class);

	    dsResult.forEach(b -> {
		    long mnInc = b.getLong("mn_inc");
		    // mn_inc identifies one LPN record; no matching valid-LPN row means the record is
		    // older than 180 days or superseded, which is reported as mes.msg.0356.
		    List<DataRowImpl> incs =  dsValidLpn.stream().filter(k->mnInc == k.getLong("mn_inc")).collect(Collectors.toList());
            if (incs.isEmpty()) {
                b.setObject("chpl_mtrl_stat", 2);
                b.setObject("errmsg", messageHelper.get("mes.msg.0356"));
                return;
            }

            DataRowImpl v = incs.get(0);
            // Any state other than 1 goes to saveBmMtSmtBorDsResultSetB, which decides whether
            // this counts as a failure or only a note.
            if (1 != v.getInt("lpn_mp_stat")) {
                saveBmMtSmtBorDsResultSetB(b, incs);
                return;
            }

            // The borrow and the location update are one step for this row. A failure in either
            // marks the row as failed and skips the feeder binding below.
            try {
                // 借转出转入
                saveBmMtSmtBrLpnRawMaterial(params, b, incs);
                //更新托盘位置 mn_code
                upBsMnLpnLoc(v);
            } catch (Exception ex) {
                ex.printStackTrace();
                b.setObject("chpl_mtrl_stat", 2);
                b.setObject("errmsg", ex.getMessage());
                return;
            }

            //查找新工单下该LPN的托盘移转记录
            String sql ="select lpn,lpn_id,mn_inc,pl_code,sub_code,dev_code,pos_code,main_code,sku_code\n" +
                    "from bs_mn_lpn\n"+
                    "where org_code =:org_code and mn_code =:mn_code\n"+
                    "and lpn =:lpn and lpn_mp_stat = 1";
            // The borrowed LPN must now have an active record (lpn_mp_stat 1) under the new order.
            // Its line, device, position and lpn_id are what feederBing binds to.
            DataRow t = new DataRowImpl();
            t.addAll(b, "org_code", "lpn");
            t.setObject("mn_code", params.getObject("new_mo_code"));
            DataTable dts = masterDaoHelper.select(sql, t);
            // If the new record is missing, smt.msg.0126 is reported with the LPN, even though the
            // borrow itself already completed.
            if (dts.isEmpty()) {
                b.setObject("chpl_mtrl_stat", 2);
                String msg = messageHelper.getAsFormat("smt.msg.0126", t.getString("lpn"));
                b.setObject("errmsg", msg);
                return;
            }
            // dataRow is the LPN's record under the new order, and dsValidLpnRow is its last
            // record under the old order, which supplies feeder_code.
            DataRowImpl dataRow = (DataRowImpl) dts.get(0);
            DataRowImpl dsValidLpnRow = incs.get(0);
            // 绑定feeder
            if (dsValidLpnRow.existsAndNotEmpty("feeder_code")
                    && "y".equals(params.getString("auto_bind"))
                    && isFeederBind(params, b)) {
                // Binding happens only when the old record had a feeder, the caller asked for
                // auto_bind "y", and the device model of the row's dmd_code requires binding.
                // Because && short-circuits, isFeederBind queries only when the first two
                // conditions hold. getFeederData must succeed before the bind: its check
                // exceptions fall outside the try below and end this worker.
                String feederCode = dsValidLpnRow.getString("feeder_code");
                getFeederData(params, dsValidLpnRow);
                try {
                    feederBing(params, dataRow, dsValidLpnRow, feederCode);
                    b.setObject("errmsg", messageHelper.get("common.ui.pda.operatesuccess"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    b.setObject("chpl_mtrl_stat", 2);
                    b.setObject("errmsg", ex.getMessage());
                }
            } else {
                b.setObject("errmsg", messageHelper.get("common.ui.pda.operatesuccess"));
            }
	    });
    }

    /**
     * 借转出转入
     */
	private void saveBmMtSmtBrLpnRawMaterial(DataRow params, DataRowImpl b, List<DataRowImpl> incs) {
		// Builds the request for the SMT whole-LPN borrow from the row's target columns
		// (mo_code_t, pl_code_t, dev_code_t, sub_code_t, pos_code_t) and mn_inc. The full
		// remain_qty of the LPN record is moved as a batch, with the LPN value used both as lpn
		// and as lpn_qrcode.
		DataRowImpl dataRow = incs.get(0);
        DataRow temp = new DataRowImpl();
        temp.addAll(b, "mo_code_t", "pl_code_t", "dev_code_t", "sub_code_t", "pos_code_t", "mn_inc");
        temp.setObject("lpn", dataRow.getObject("lpn"));
        temp.setObject("lpn_qrcode", dataRow.getObject("lpn"));
        temp.setObject("qty", dataRow.getObject("remain_qty"));
        temp.setObject("is_batch", "y");

        // org_code from params wins, and the row's own org_code is used only when params has none.
        String orgCode = params.existsAndNotEmpty("org_code") ? params.getString("org_code") : b.getString("org_code");
	    temp.setObject("org_code", orgCode);

        // Validation of the LPN and of the quantity both run before the save. An exception from
        // any of the three calls reaches the caller's catch and marks the row as failed.
        smtOtherManageCommonService.wholeLpnBorrowValidateLpn(temp);
        smtOtherManageCommonService.wholeLpnBorrowValidateQty(temp);
        smtOtherManageCommonService.wholeLpnBorrowSave(temp);
    }
    private String getApos(DataRowImpl b, DataRow dsValidLpnRow){
        String aPos="";
        if(b.existsAndIsEmpty("pos_code_t")){
            String msg=messageHelper.getAsFormat("mes.msg.0360",messageHelper.getColumn("lpn"),
                    dsValidLpnRow.getString("lpn"));
            throw new BusinessException(msg);
        }
        String posCodeT=b.getString("pos_code_t");
        if(StringUtils.isEmpty(posCodeT)||posCodeT.length()<2){
            String msg=messageHelper.getAsFormat("mes.msg.0360",messageHelper.getColumn("lpn"),
                    dsValidLpnRow.getString("lpn"));
            throw new BusinessException(msg);
        }
        aPos=posCodeT.substring(posCodeT.length()-2);
        return aPos;
    }
    private String getAt(DataRow spareMdFeederHd,int feedType,int l){
			String at="";
			if(0==l){
				at=spareMdFeederHd.getString("feed_sfx_0");
			}else if(1==l){
				at=spareMdFeederHd.getString("feed_sfx_1");
			}else if(3==l){
				at=spareMdFeederHd.getString("feed_sfx_3");
			}else if(2==l&&2==feedType){
				at=spareMdFeederHd.getString("feed_sfx_3");
			}else if(2==l&&3==feedType){
				at=spareMdFeederHd.getString("feed_sfx_2");
			}
			if(StringUtils.isEmpty(at)){
				at=l+"";
			}
			return at;
    }
    /**
     * Binds feederCode to the LPN's new record. b here is that new-order record, so line, device,
     * sub, position, lpn_id and mn_inc all describe the new placement, with mo_code set to
     * new_mo_code. The unused dsValidLpnRow parameter is kept only for the signature.
     */
    private void feederBing(DataRow params,DataRowImpl b,DataRowImpl dsValidLpnRow,String feederCode){
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("pl_code", b.getObject("pl_code"));
        temp.setObject("mo_code", params.getObject("new_mo_code"));
        temp.setObject("lpn", b.getObject("lpn"));
        temp.setObject("lpn_id", b.getObject("lpn_id"));
        temp.setObject("feeder_code", feederCode);
        temp.setObject("mn_inc", b.getObject("mn_inc"));
        temp.setObject("ot_flag", "n");
        temp.setObject("sub_code", b.getObject("sub_code"));
        temp.setObject("dev_code", b.getObject("dev_code"));
        temp.setObject("pos_code", b.getObject("pos_code"));
        temp.setObject("main_code", b.getObject("main_code"));
        // sku_code is passed only when present, because not every material uses SKUs.
        if (b.existsAndNotEmpty("sku_code")) {
            temp.setObject("sku_code", b.getObject("sku_code"));
        }

        //feeder绑定
        smtEquipCommonService.feederBind(temp);
    }
    /**
     * 获取料盘规则
     */
    private void getFeederData(DataRow params, DataRowImpl dsValidLpnRow) {
        // Confirms that the feeder exists as a spare part and that its spare model has a feeder
        // definition. Both rows are stored in row as spare_hd and spare_md_feeder_hd. checkData
        // throws when a record fails its check, which stops the binding before feederBind is
        // called.
        DataRow row = params.getObject("row", DataRow.class);
        String feederCode = dsValidLpnRow.getString("feeder_code");

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_spare");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("spare_code", feederCode);
        in.setLong("check_type", 1L);
        // The spare row's smd_code links to the feeder model row loaded next.
        DataRow dataSpare = checkHelper.checkData((in));
        row.setObject("spare_hd", dataSpare);

        in.clear();
        in.setObject("model_code", "bs_spare_md_feeder");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("smd_code", dataSpare.getObject("smd_code"));
        in.setLong("check_type", 1L);
        // Only the existence check matters here: feederBing does not read spare_md_feeder_hd.
        DataRow dataFeeder = checkHelper.checkData(in);
        row.setObject("spare_md_feeder_hd", dataFeeder);
    }
    private boolean isApos(String aPos){
        if(aPos.length()<2){
            return false;
        }
        char[] chars=aPos.toCharArray();
        if("-".equals(chars[0]+"")){
            Pattern pattern=Pattern.compile(REGEX);
            return pattern.matcher(chars[1]+"").matches();
        }
        return false;
    }
    /**
     * Looks up the SMT device model named by the row's dmd_code, stores it as dev_md_smt_hd and
     * returns true only when its is_need_bind is "y". A missing model makes checkData throw rather
     * than return false.
     */
    private boolean isFeederBind(DataRow params, DataRowImpl b) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_dev_md_smt");
        in.setObject("org_code", b.getObject("org_code"));
        in.setObject("dmd_code", b.getObject("dmd_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData((in));
        row.setObject("dev_md_smt_hd", dataRow);

        if ("y".equals(dataRow.getString("is_need_bind"))) {
            return true;
        }

        return false;
    }
    /**
     * Common-phase borrow of one whole LPN onto the new order. The target order, work process,
     * work unit and phase come from the row's *_t columns, and the quantity is the record's full
     * remain_qty. Phase type 1 uses the MES borrow service and any other phase (in practice 5, the
     * only other common type) uses the MAS one. In both cases the check call comes before the
     * save.
     */
    private void saveBmMtComBrLpnRawMaterial(DataRow params, DataRowImpl b, List<DataRowImpl> incs) {
        DataRowImpl dataRow = incs.get(0);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", b.getObject("org_code"));
        temp.setObject("mo_code_t", b.getObject("mo_code_t"));
        // An empty target work process or work unit is sent as "-", the same placeholder that
        // disMoTpwp and cmListComDisDsResult treat as "none".
        if (b.existsAndNotEmpty("wp_code_t")) {
            temp.setObject("wp_code_t", b.getObject("wp_code_t"));
        } else {
            temp.setObject("wp_code_t", "-");
        }

        if (b.existsAndNotEmpty("wu_code_t")) {
            temp.setObject("wu_code_t", b.getObject("wu_code_t"));
        } else {
            temp.setObject("wu_code_t", "-");
        }

        temp.setObject("ph_code_t", b.getObject("phase_code_t"));
        // The target line is sent only when it is a real code; both empty and "-" are left out.
        if (b.existsAndNotEmpty("pl_code_t") && !"-".equals(b.getString("pl_code_t"))) {
            temp.setObject("pl_code_t", b.getObject("pl_code_t"));
        }

        temp.setObject("scan_lpn", dataRow.getObject("lpn"));
        temp.setObject("qty", dataRow.getObject("remain_qty"));
        temp.setObject("is_batch", "y");

        DataRow row = params.getObject("row", DataRow.class);
        DataRow phaseHd = row.getObject("phase_hd", DataRow.class);
        if (1 == phaseHd.getInt("phase_type")) {
	        mesBorrowCommonService.mesWholeLpnBorrowCheck(temp);
	        mesBorrowCommonService.mesWholeLpnBorrowSave(temp);
	    }
	    else {
            masBorrowCommonService.masWholeLpnBorrowCheck(temp);
            masBorrowCommonService.masWholeLpnBorrowSave(temp);
        }
    }
    /**
     * Handles a row whose LPN record is no longer active (lpn_mp_stat not 1). b holds the state
     * seen at proposal time and dataRow holds the state now. If it went from 2 to 3, the row only
     * gets the note mes.msg.0359 and keeps its chpl_mtrl_stat. If it went from 1 to anything else,
     * the row fails with the standard state message. Any other pair leaves the row unchanged.
     */
    private void saveBmMtSmtBorDsResultSetB(DataRowImpl b, List<DataRowImpl> incs) {
        DataRowImpl dataRow = incs.get(0);
        int oldStat = b.getInt("lpn_mp_stat");
        int newStat = dataRow.getInt("lpn_mp_stat");
        if (2 == oldStat && 3 == newStat) {
            b.setObject("errmsg", messageHelper.get("mes.msg.0359"));
        }

        if (1 == oldStat && 1 != newStat) {
            b.setObject("chpl_mtrl_stat", 2);
            String msg = checkHelper.getColumnStatNotOptMsg(dataRow, "lpn", "lpn_mp_stat");
            b.setObject("errmsg", msg);
        }
    }

    /**
     * Loads, for each lpn_id that was in the old order within the last 180 days, only its newest
     * record: row_number over mn_inc descending, keeping rw = 1. This runs after the offline step,
     * so states changed by that step are already visible when results are compared.
     */
    private void saveBmMtSmtBorDsValidLpn(DataRow params){
        String sql =" select * from (select lpn_id,lpn,\n" +
                "mn_inc,lpn_mp_stat,row_number() over(partition by lpn_id order by mn_inc desc) rw,remain_qty,feeder_code from bs_mn_lpn\n"+
                "where org_code=:org_code and mn_code=:old_mo_code and mn_out_date>=:date_180 \n"+
                ")a where rw =1";

        DataRow temp=new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("old_mo_code",params.getObject("old_mo_code"));
        // The 180-day window is measured from the database server's clock, not the application's,
        // and matches the window used by the proposal queries.
        temp.setObject("date_180", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),-180));
        DataRow row=params.getObject("row",DataRow.class);
        DataTable dts=masterDaoHelper.select(sql,temp);
        if(dts.isEmpty()){
            row.setObject("ds_valid_lpn",dts);
            return;
        }
        row.setObject("ds_valid_lpn",dts);
    }

    /**
     * Same checks as saveBmMtSmtParams plus auto_bind. The scratch lists are reset again before
     * the borrow phase.
     */
    private void saveBmMtSmtBorParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "old_mo_code", "ds_result", "row", "auto_bind"}, 3L);

        DataRow row=params.getObject("row", DataRow.class);
	    row.setObject("a_lst", new ArrayList<String>());
	    row.setObject("fed_lst", new ArrayList<String>());
    }

    /**
     * The offline step must run before the borrow step, because the borrow reads LPN states after
     * the offline step changed them.
     */
    private void saveBmMtSmtDownMaterial(DataRow params) {
        saveBmMtSmtParams(params);
        saveBmMtSmtDsResult(params);
    }

    /**
     * Takes offline each row whose LPN was in state 2 at proposal time. Rows sharing main_code +
     * dev_code + pos_code are taken offline only once. The loop also collects the distinct feeder
     * codes of bound rows, and those feeders are unbound after the loop. A failed offline marks
     * its row as 2 but does not stop the loop.
     */
    private void saveBmMtSmtDsResult(DataRow params) {
        DataTable dsResult = params.getObject("ds_result",DataTable.class);
        DataRow row = params.getObject("row", DataRow.class);

	    dsResult.forEach(b -> {
		    // Only state-2 rows are taken offline here; state-1 rows go straight to the borrow
		    // step.
		    if (2 == b.getInt("lpn_mp_stat")) {
                //同一主件料号+设备+点位只下线一次
                String aStr = b.getString("main_code")+
                        b.getString("dev_code")+b.getString("pos_code");
                // a_lst is this worker's record of keys already handled. The key is added even
                // when the offline call failed, so a second row with the same key is not retried.
                List<String> aLst= (List<String>) row.getObject("a_lst",List.class);
                List<String> as=aLst.stream().filter(k->aStr.equals(k)).collect(Collectors.toList());
                if(as.size()>0){
                return;
            }
                DataRow lpnRow=new DataRowImpl();
                lpnRow.setObject("aorg_code",b.getObject("org_code"));
                lpnRow.setObject("alpn_id",b.getObject("lpn_id"));
                lpnRow.setObject("lpn_offline_all","n");
                DataRow lpnOffline=DataRowImpl.create();
                try {
                    lpnRow.setObject("ais_batch","y");
                    mesLpnOfflineService.checkLpnOffline(lpnRow,lpnOffline);
                    mesLpnOfflineService.saveLpnOffline(lpnRow,lpnOffline);
                }catch (Exception ex){
				ex.printStackTrace();
                    b.setObject("chpl_mtrl_stat", 2);
                    b.setObject("errmsg",ex.getMessage());
                }
                aLst.add(aStr);
            }

            // A feeder is unbound at most once, even when several rows point at it.
            if("y".equals(b.getString("is_bind")) && b.existsAndNotEmpty("feeder_code")){
                List<String> fedLst1= (List<String>) row.getObject("fed_lst",List.class);
                String aStr=b.getString("feeder_code");
                List<String> ls=fedLst1.stream().filter(k->aStr.equals(k)).collect(Collectors.toList());
                if(ls.isEmpty()){
                    fedLst1.add(aStr);
                }
            }
        });
        // Unbinding happens after all offline calls and is not wrapped in a try, so a failing
        // unbind ends the whole worker. The worker's catch then marks its pending rows as failed.
        List<String> fedLst= (List<String>) row.getObject("fed_lst",List.class);
        if(fedLst.isEmpty()){
            return;
        }
        for(String feederCode:fedLst){
            DataRow dataRow=DataRowImpl.create();
            dataRow.setObject("aorg_code",params.getObject("org_code"));
            dataRow.setObject("afeeder_code",feederCode);
            smtEquipCommonService.smtFeederUnBindById(dataRow);
        }
    }

    /**
     * Requires the keys the SMT steps read and gives this worker a fresh a_lst and fed_lst in its
     * own row copy.
     */
    private void saveBmMtSmtParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "old_mo_code", "ds_result", "row"}, 3L);
        DataRow row=params.getObject("row", DataRow.class);
        row.setObject("a_lst", new ArrayList<String>());
        row.setObject("fed_lst", new ArrayList<String>());
    }
    /**
     * Common save path, active only for phase types 1 and 5. It runs the offline step first and
     * then the borrow step, in the same order as the SMT path.
     */
    private void saveBmMtCom(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow phaseHd = row.getObject("phase_hd", DataRow.class);
        if (1 == phaseHd.getInt("phase_type")
                || 5 == phaseHd.getInt("phase_type") ) {
            saveBmMtComDownMaterial(params);
            saveBmMtComBorMaterial(params);
        }
    }

    /**
     * Order matters: the parameter check comes first, then the newest-record lookup, then the
     * per-row borrow.
     */
    private void saveBmMtComBorMaterial(DataRow params) {
        saveBmMtComBmParams(params);
        saveBmMtComBmDsValidLpn(params);
        saveBmMtComBmDsResult(params);
    }

    /**
     * Writes an order-level log entry (log_type "m") against the old order, with mes.msg.0358
     * naming the target order.
     */
    private void saveBmMtComBmImsLog(DataRow params) {
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("doc_code", params.getObject("old_mo_code"));

        String msg = messageHelper.getAsFormat("mes.msg.0358", messageHelper.getColumn("mo_code_t"), params.getObject("new_mo_code"));
        logParams.setObject("remark", msg);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * For each row, finds the LPN record with the same mn_inc. A missing record fails with
     * mes.msg.0356. A record still in state 1 is borrowed and then has its location moved. Any
     * other state fails with the standard state message. Unlike the SMT variant, every non-1 state
     * counts as a failure here.
     */
    private void saveBmMtComBmDsResult(DataRow params) {
        DataTable dsResult = params.getObject("ds_result",DataTable.class);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsValidLpn = row.getObject("ds_Valid_Lpn",DataTable.class);

	    dsResult.forEach(b -> {
		    long mnInc = b.getLong("mn_inc");

		    // Rows are matched by mn_inc, which identifies a single LPN record.
		    List<DataRowImpl> incs = dsValidLpn.stream().filter(k->mnInc == k.getLong("mn_inc")).collect(Collectors.toList());
		    //没记录，直接报错
            if (incs.isEmpty()) {
                b.setObject("chpl_mtrl_stat", 2);
                b.setObject("errmsg", messageHelper.get("mes.msg.0356"));
                return;
            }

            DataRowImpl dataRow = incs.get(0);
            //托盘状态不为1时报错
            if (1 == dataRow.getInt("lpn_mp_stat")) {
                try {
                    saveBmMtComBrLpnRawMaterial(params, b, incs);
                    // Runs after the borrow so that bsGetLpnLastMnInfo returns the record the
                    // borrow left newest.
                    upBsMnLpnLoc(dataRow);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    b.setObject("chpl_mtrl_stat", 2);
                    b.setObject("errmsg", ex.getMessage());
                }
            }
            else {
                b.setObject("chpl_mtrl_stat", 2);
                String msg = checkHelper.getColumnStatNotOptMsg(dataRow, "lpn", "lpn_mp_stat");
                b.setObject("errmsg", msg);
            }
	    });
    }

    /**
     * Moves the LPN's location rows from the record just borrowed onto the newest record bsService
     * reports for the same lpn_id. For example, location rows with mn_inc 100 are updated to
     * mn_inc 137 if 137 is that newest record. Rows matching other mn_inc values are untouched.
     */
    private void upBsMnLpnLoc(DataRowImpl dataRow) {
        DataRow p = DataRowImpl.create();
        p.setString("alpn_id", dataRow.getString("lpn_id"));
        DataRow lastMnLpnInfo = bsService.bsGetLpnLastMnInfo(p);
        // The update is keyed only on mn_inc, which already identifies one LPN record, so no org
        // or lpn filter is needed.
        String upSql = "update bs_mn_lpn_loc set mn_inc =:last_mn_inc where mn_inc =:be_mn_inc";
        p.clear();
        p.setObject("last_mn_inc", lastMnLpnInfo.getObject("mn_inc"));
        p.setObject("be_mn_inc", dataRow.getObject("mn_inc"));
        masterDaoHelper.update(upSql, p);
    }

    /**
     * Same newest-record-per-LPN query as the SMT variant: the last record of each lpn_id under
     * the old order within 180 days of server time.
     */
    private void saveBmMtComBmDsValidLpn(DataRow params){
        String sql =" select * from (select lpn_id,lpn,\n" +
                "mn_inc,lpn_mp_stat,row_number() over(partition by lpn_id order by mn_inc desc) rw,remain_qty,feeder_code from bs_mn_lpn\n"+
                "where org_code=:org_code and mn_code=:old_mo_code and mn_out_date>=:date_180 \n"+
                ")a where rw =1";

        DataRow temp=new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("old_mo_code",params.getObject("old_mo_code"));
        temp.setObject("date_180", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),-180));
        DataRow row=params.getObject("row",DataRow.class);
        DataTable dts=masterDaoHelper.select(sql,temp);
        if(dts.isEmpty()){
            row.setObject("ds_valid_lpn",dts);
            return;
        }
        row.setObject("ds_valid_lpn",dts);
    }

    /**
     * The common save steps need only the order keys and the rows to process.
     */
    private void saveBmMtComBmParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "old_mo_code", "ds_result"}, 3L);
    }

    /**
     * The offline step runs first so that the borrow step works on the state it leaves behind.
     */
    private void saveBmMtComDownMaterial(DataRow params) {
        saveBmMtComDmParams(params);
        saveBmMtComDmDsResult(params);
    }

    /**
     * Takes offline every row whose LPN was in state 2 at proposal time, one LPN at a time,
     * through the check-then-save pair of mesLpnOfflineService. There is no de-duplication here,
     * unlike the SMT path. A failure marks only its own row.
     */
    private void saveBmMtComDmDsResult(DataRow params) {
        DataTable dsResult = params.getObject("ds_result",DataTable.class);

		dsResult.forEach(b -> {
			// State 1 rows need no offline step and go straight to the borrow.
			if (2 == b.getInt("lpn_mp_stat")) {
                DataRow lpnRow=new DataRowImpl();
                lpnRow.setObject("aorg_code",b.getObject("org_code"));
                lpnRow.setObject("alpn_id",b.getObject("lpn_id"));
                lpnRow.setObject("lpn_offline_all","n");
                DataRow dataRow=DataRowImpl.create();
                try{
                    lpnRow.setObject("ais_batch","y");
                    mesLpnOfflineService.checkLpnOffline(lpnRow,dataRow);
                    mesLpnOfflineService.saveLpnOffline(lpnRow,dataRow);
                }catch (Exception ex){
					ex.printStackTrace();
                    b.setObject("chpl_mtrl_stat", 2);
                    b.setObject("errmsg", ex.getMessage());
                }

            }
	    });
    }

    private void saveBmMtComDmParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "old_mo_code", "ds_result"}, 3L);
    }

    /**
     * Creates an empty scratch row only when the caller did not supply one, so the later steps can
     * always read and write params "row".
     */
    private void ckBmMtrlTranSetRow(DataRow params) {
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * All three keys are needed by both branches of the proposal.
     */
    private void ckBmMtrlTranParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "old_mo_code", "new_mo_code"}, 3L);
    }
    /**
     * Validates the keys again, then loads the old order's headers into row, and finally runs the
     * branch for its phase type. Only one of the two branch methods acts, because each tests
     * phase_type itself.
     */
    private void comMtrlList(DataRow params) {
        comMtrlListParams(params);
        comMtrlListData(params);
        comMtrlListCom(params);
        comMtrlListSmt(params);
    }

    /**
     * SMT proposal. Load and check both orders, start ds_result from the new order's material
     * lines, load the old order's LPNs, and tag both sides with device model and device rank. Then
     * pair the LPNs onto lines with progressively looser keys. The tagging must happen before
     * cmListSmtDisDsLpn, which matches on dmd_code and rw.
     */
    private void comMtrlListSmt(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow phaseHd = row.getObject("phase_hd", DataRow.class);
	    if (2 == phaseHd.getInt("phase_type")) {
            comMtrlListSmtParams(params);
            cmListSmtDsOldMo(params);
            cmListSmtDsNewMo(params);
            cmListSmtDsResult(params);
            cmListSmtDsLpn(params);
            cmListSmtDsNewDev(params);
            cmListSmtDsOldDev(params);
            cmListSmtDisDsLpn(params);
	    }
    }

    /**
     * Walks the old order's LPNs one material at a time and tries to place each on a new-order
     * line of the same material. The first attempt matches device rank, model and position; the
     * next drops the rank, then the position, and the last matches on material only. An LPN that
     * fits nowhere is appended to ds_result as an unpaired row (state 3). The finished table is
     * copied from row into params.
     */
    private void cmListSmtDisDsLpn(DataRow params) {
        DataRow row = params.getObject("row",DataRow.class);
        DataTable dsLpn = row.getObject("ds_lpn",DataTable.class);
        // With no LPNs to place, the unpaired lines from cmListSmtDsResult are returned unchanged.
        if(dsLpn.isEmpty()){
            params.addAll(row,"ds_result");
            return;
        }
        List<String> tempList=new ArrayList<>();
	    dsLpn.forEach(b -> {
		    String aMtrlCode = b.getString("mtrl_code");
		    // forEach visits every LPN, but each material's group is handled only on its first
		    // occurrence. Later LPNs of the same material were already placed with that group.
		    List<String> collect = tempList.stream().filter(j -> j.equals(aMtrlCode)).collect(Collectors.toList());
            if (collect.size() > 0) {
                return;
            }
            tempList.add(aMtrlCode);

            List<DataRowImpl> dsSubLpn = dsLpn.stream().filter(k -> k.getString("mtrl_code").equals(aMtrlCode)).collect(Collectors.toList());
            if (dsSubLpn.isEmpty()) {
                return;
            }

            // Each level only runs when the tighter one returned "n". For example, an LPN on the
            // second device of model M at a given position first looks for a line with the same
            // material on the second M device at that position, and only then for any M device at
            // that position.
            dsSubLpn.forEach(aOrgRowSet -> {
                DataRow aFilterMap = new DataRowImpl();
                aFilterMap.setObject("mtrl_code_t", aOrgRowSet.getObject("mtrl_code"));
                aFilterMap.setObject("rw", aOrgRowSet.getObject("rw"));
                aFilterMap.setObject("dmd_code", aOrgRowSet.getObject("dmd_code"));
                aFilterMap.setObject("pos_code_t", aOrgRowSet.getObject("pos_code"));

                //料号+设备序号+机型+点位匹配
                String aAssignLpn=assignLpnSmt(aOrgRowSet,aFilterMap,params);
                if("n".equals(aAssignLpn)){
                    aFilterMap = new DataRowImpl();
                    aFilterMap.setObject("mtrl_code_t", aOrgRowSet.getObject("mtrl_code"));
                    aFilterMap.setObject("dmd_code", aOrgRowSet.getObject("dmd_code"));
                    aFilterMap.setObject("pos_code_t", aOrgRowSet.getObject("pos_code"));
                    //料号+机型+点位匹配
                    if("n".equals(assignLpnSmt(aOrgRowSet,aFilterMap,params))){
                        aFilterMap = new DataRowImpl();
                        aFilterMap.setObject("mtrl_code_t", aOrgRowSet.getObject("mtrl_code"));
                        aFilterMap.setObject("dmd_code", aOrgRowSet.getObject("dmd_code"));
                        //料号+机型匹配
                        if("n".equals(assignLpnSmt(aOrgRowSet,aFilterMap,params)) ){
                            aFilterMap = new DataRowImpl();
                            aFilterMap.setObject("mtrl_code_t", aOrgRowSet.getObject("mtrl_code"));
                            //仅料号匹配
                            if("n".equals(assignLpnSmt(aOrgRowSet,aFilterMap,params)) ){
                                // Unplaced LPNs are appended as their own rows, so the caller sees
                                // every old-order LPN in ds_result.
                                aOrgRowSet.setInt("chpl_mtrl_stat",3);
                                DataTable dsResult=row.getObject("ds_result",DataTable.class);
                                dsResult.add(aOrgRowSet);
                            }
                        }
                    }
                }
            });
	    });
        params.addAll(row,"ds_result");
    }

    /**
     * Ranks the devices used on the old order's material locations (device model types 2 and 4).
     * rw is the position of a device among devices of the same model, ordered by dev_seq. Each old
     * LPN then takes the dmd_code and rw of its dev_code. LPNs on unlisted devices keep dmd_code
     * null and rw -1 from the LPN query.
     */
    private void cmListSmtDsOldDev(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        // The ranking is partitioned by model across all lines of the order, not per line. Two
        // model-M devices with dev_seq 3 and 7 get rw 1 and 2.
        String sql="select a.dev_code,c.dmd_code,row_number() over(partition by c.dmd_code order by c.dmd_code,a.dev_seq) rw\n" +
                "from bs_pl_dev a inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code   \n" +
                "inner join bs_dev_md c on b.org_code=c.org_code and b.dmd_code=c.dmd_code \n" +
                "where exists(select 1 from bs_mo_mtrlloc x where x.org_code=:org_code and x.mo_code=:old_mo_code \n" +
                "and a.org_code=x.org_code and a.pl_code=x.pl_code and a.dev_code=x.dev_code)\n" +
                "and c.dmd_type in (2,4)";

        DataRow temp=new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("old_mo_code",params.getObject("old_mo_code"));

        DataTable dts=masterDaoHelper.select(sql,temp);
        row.setObject("ds_old_dev",dts);

        DataTable dsLpn = row.getObject("ds_lpn",DataTable.class);
        if(dsLpn.isEmpty()||dts.isEmpty()){
            return;
        }
	    // A missing dev_code is compared as "-", which matches no listed device.
	    dsLpn.forEach(b -> {
            String devCodeT = b.existsAndNotEmpty("dev_code") ? b.getString("dev_code") : "-";
		    List<DataRowImpl> devs = dts.stream().filter(k -> devCodeT.equals(k.getString("dev_code"))).collect(Collectors.toList());

            if (devs.isEmpty()) {
                return;
            }
            b.setObject("dmd_code", devs.get(0).getObject("dmd_code"));
            b.setObject("rw", devs.get(0).getObject("rw"));
        });

    }

    /**
     * Same ranking for the new order's devices. Here it is applied to the ds_result lines through
     * their target device dev_code_t, so both sides use comparable dmd_code and rw values.
     */
    private void cmListSmtDsNewDev(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        String sql="select a.dev_code,c.dmd_code,row_number() over(partition by c.dmd_code order by c.dmd_code,a.dev_seq) rw\n" +
                "from bs_pl_dev a inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code \n" +
                "inner join bs_dev_md c on b.org_code=c.org_code and b.dmd_code=c.dmd_code \n" +
                "where exists(select 1 from bs_mo_mtrlloc x where x.org_code=:org_code and x.mo_code=:new_mo_code \n" +
                "and a.org_code=x.org_code and a.pl_code=x.pl_code and a.dev_code=x.dev_code)\n"+
                "  and c.dmd_type in (2,4)";

        DataRow temp=new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("new_mo_code",params.getObject("new_mo_code"));

        DataTable dts=masterDaoHelper.select(sql,temp);
        row.setObject("ds_new_dev",dts);

        DataTable dsResult = row.getObject("ds_result",DataTable.class);
        if(dsResult.isEmpty()||dts.isEmpty()){
            return;
        }
	    // If more than one ranking row shares a dev_code, the first one returned is used.
	    dsResult.forEach(b -> {
            String devCodeT = b.existsAndNotEmpty("dev_code_t") ? b.getString("dev_code_t") : "-";
            List<DataRowImpl> devs = dts.stream().filter(k -> devCodeT.equals(k.getString("dev_code"))).collect(Collectors.toList());

            if (devs.isEmpty()) {
                return;
            }
            b.setObject("dmd_code", devs.get(0).getObject("dmd_code"));
            b.setObject("rw", devs.get(0).getObject("rw"));

        });


    }

    /**
     * Loads the LPN records the old order can hand over: not is_rc, materials with mtrl_spcl 1, 4
     * or 5, state 1 or 2, quantity left, and taken within 180 days of server time. dmd_code and rw
     * start as null and -1 until cmListSmtDsOldDev fills them in.
     */
    private void cmListSmtDsLpn(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        String sql= "select a.global_id ,a.pl_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.lpn_id,a.lpn,a.mtrl_code,c.mtrl_name,c.mtrl_desc,a.is_bind,a.feeder_code,a.remain_qty,c.is_use_sku,b.sku_code,c.munit,c.mtrl_spcl,'n' flaguse,null dmd_code, -1 rw,a.mn_inc,a.lpn_mp_stat,a.main_code  \n" +
                "from bs_mn_lpn a inner join bs_lpn_stock b on a.lpn_id=b.lpn_id  \n" +
                "inner join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code  \n" +
                "where a.org_code=:org_code  and a.mn_code=:old_mo_code and a.is_rc='n' and c.mtrl_spcl in(1,4,5) and a.lpn_mp_stat in(1,2) and a.remain_qty>0 and a.mn_out_date>=:date_180";

        DataRow temp=new DataRowImpl();
        temp.addAll(params,"org_code","old_mo_code");
        temp.setObject("date_180", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),-180));

        DataTable dts=masterDaoHelper.select(sql,temp);
        row.setObject("ds_lpn",dts);

    }

    /**
     * Starts ds_result from the new order's material-location lines. Each line is marked unpaired
     * (3) until an LPN is assigned to it.
     */
    private void cmListSmtDsResult(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        // The join to bs_mn_lpn uses 1=0 and never matches, so every LPN column (lpn, lpn_id,
        // mn_inc and the rest) comes back null. That gives each line empty LPN fields, which
        // assignLpnSmt detects through an empty mn_inc and then fills.
        String sql="select a.mtrl_code,d.mg_type,mo.phase_code phase_code_t,a.org_code,a.global_id ,a.mo_code mo_code_t,a.pl_code pl_code_t,a.dev_code dev_code_t,a.sub_code sub_code_t,a.pos_code pos_code_t,a.pos_type pos_type_t,a.mtrl_code mtrl_code_t,a.is_main is_main_t,a.main_code main_code_t,a.dosage dosage_t,a.sku_code,c.pl_code,c.dev_code,c.sub_code,c.pos_code,c.pos_type,c.main_code,c.lpn,c.lpn_id,c.lpn_mp_stat,c.remain_qty,c.is_bind,c.feeder_code,d.munit,d.mtrl_spcl,d.mtrl_name, d.mtrl_desc,null dmd_code,-1 rw,c.mn_inc\n" +
                "from bs_mo_mtrlloc a left join bs_mo mo on mo.org_code = a.org_code and mo.mo_code = a.mo_code left join bs_mn_lpn c on 1=0 and c.mn_out_date>:date_1 \n" +
                "left join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code \n" +
                "where a.org_code=:org_code and a.mo_code=:new_mo_code  ";

        DataRow moHd = row.getObject("mo_hd",DataRow.class);

        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // When the phase parameter bsp0001 is 0, only lines whose material has tn_qty > 0 in
        // bs_mn_mtrl for the new order are offered.
        int bs0001 = bsPhasePrmService.getInt(orgCode, phaseCode,"bsp0001", true);
        if (0 == bs0001) {
            sql += "and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and x.tn_qty>0)";
        }
        DataRow temp=new DataRowImpl();
        temp.addAll(params,"org_code","new_mo_code");
        temp.setObject("date_1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
        DataTable dts=masterDaoHelper.select(sql,temp);
        // Every line starts in state 3, and assignment turns a line into 1.
        dts.forEach(b->{
            b.setInt("chpl_mtrl_stat",3);
        });
        row.setObject("ds_result",dts);

    }

    /**
     * Loads the new order and rejects it if it is missing, on a different phase than the old
     * order, finished (is_over), cancelled, in mo_stat 4, or has is_prochk "n". The phase check
     * reads ds_old_mo, so cmListSmtDsOldMo must run first.
     */
    private void cmListSmtDsNewMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        
        String sql="select  a.mo_code,a.org_code,\n" +
                "a.phase_code,a.is_over,a.is_cancel,a.mo_stat,a.is_prochk  \n" +
                "from bs_mo a where a.org_code=:org_code and a.mo_code=:new_mo_code";
        DataRow temp=new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("new_mo_code",params.getObject("new_mo_code"));
        DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
        if(null==dataRow){
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
                    messageHelper.get("column.mo_code_t"),
                    params.getObject("new_mo_code"),params.getObject("org_code")));
        }
        DataRow dsOldMo=row.getObject("ds_old_mo", DataRow.class);
        // StringUtils.equals treats two null phase codes as equal and a single null as unequal.
        if(!StringUtils.equals(dsOldMo.getString("phase_code"),dataRow.getString("phase_code"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0351", messageHelper.getColumn("mo_code_t"),
                    params.getString("new_mo_code"), messageHelper.getColumn("phase_code"),
                    dataRow.getObject("phase_code"), params.getObject("old_mo_code"));
            throw new BusinessException(msg);
        }
        if("y".equals(dataRow.getString("is_over"))){
            String msg=messageHelper.getAsFormat("mes.msg.0352",messageHelper.getColumn("mo_code_t"),params.getObject("new_mo_code"));
            throw new BusinessException(msg);
        }
        if("y".equals(dataRow.getString("is_cancel"))){
            String msg=messageHelper.getAsFormat("mes.msg.0321",messageHelper.getColumn("mo_code_t"),params.getObject("new_mo_code"));
            throw new BusinessException(msg);
        }
        if(dataRow.getInt("mo_stat")==4){
            String msg=messageHelper.getAsFormat("mes.msg.0353",messageHelper.getColumn("mo_code_t"),params.getObject("new_mo_code"));
            throw new BusinessException(msg);
        }
        // Only "n" blocks the order; an empty or missing is_prochk passes.
        if("n".equals(dataRow.getString("is_prochk"))){
            String msg=messageHelper.getAsFormat("mes.msg.0354",messageHelper.getColumn("mo_code_t"),params.getObject("new_mo_code"));
            throw new BusinessException(msg);
        }

        row.setObject("ds_new_mo",dataRow);
    }

    /**
     * Loads the old order with its phase type and accepts it only when that type is 2. A missing
     * order, or a phase code with no phase row, fails with an undefined message.
     */
    private void cmListSmtDsOldMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        
        String sql="select a.mo_code,a.org_code,a.phase_code,a.is_over,\n" +
                "a.is_cancel,b.phase_type from bs_mo a\n" +
                " left join bs_phase b on a.org_code=b.org_code and a.phase_code=b.phase_code \n" +
                " where a.org_code=:org_code  and a.mo_code=:old_mo_code";
        DataRow temp=new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("old_mo_code",params.getObject("old_mo_code"));
        DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
        if(null==dataRow){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params,
                    new String[]{"mo_code", "org_code"}));
        }
        if(dataRow.notExistsOrIsEmpty("phase_type")){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow,new String[]{"mo_code","phase_code"}));
        }
        // This guard keeps the SMT proposal from running on an order of any other phase type.
        if(dataRow.getInt("phase_type")!=2){
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"mo_code","phase_type"));
        }
        row.setObject("ds_old_mo",dataRow);
    }

    private void comMtrlListSmtParams(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","old_mo_code","new_mo_code","row"},3L);
    }

    /**
     * Loads the old order and its phase through checkHelper and stores them as mo_hd and phase_hd.
     * Both branches decide from phase_hd whether to run, and the result queries read mo_hd's
     * phase_code.
     */
    private void comMtrlListData(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        //检查数据
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("old_mo_code"));
        in.setLong("check_type", 1L);
        DataRow moHd = checkHelper.checkData(in);
        row.setObject("mo_hd",moHd);

        in.clear();
        //检查数据
        in.setObject("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("phase_code", moHd.getObject("phase_code"));
        in.setLong("check_type", 1L);
        DataRow phaseHd = checkHelper.checkData((in));
        row.setObject("phase_hd",phaseHd);
    }

    /**
     * Common proposal, entered for every phase type other than 2. The old-order check inside still
     * accepts only types 1 and 5 and throws for the rest. The steps: check both orders, start
     * ds_result from the new order's lines, load the old order's LPNs, narrow the lines to work
     * processes still open on the new order, and pair the LPNs.
     */
    private void comMtrlListCom(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow phaseHd = row.getObject("phase_hd", DataRow.class);
        if (2 != phaseHd.getInt("phase_type")) {
            comMtrlListParams(params);
            cmListComDsOldMo(params);
            cmListComDsNewMo(params);
            cmListComDsResult(params);
            cmListComDsLpn(params);
            cmListComDsOverWp(params);
            cmListComDisDsResult(params);
            cmListComDisDsLpn(params);
	    }
    }

    /**
     * Pairs the old order's LPNs with the new order's lines one material at a time, like the SMT
     * version, but on work process, work unit and device. Only LPNs whose material has mg_type 1
     * are matched. The levels are: material + work process + work unit + device, then without the
     * device, then without the work unit, then material only.
     */
    private void cmListComDisDsLpn(DataRow params) {
        DataRow row = params.getObject("row",DataRow.class);
        DataTable dsLpn = row.getObject("ds_lpn",DataTable.class);
        if(dsLpn.isEmpty()){
            params.addAll(row,"ds_result");
            return;
        }
        List<String> tempList=new ArrayList<>();
	    dsLpn.forEach(b -> {
		    String aMtrlCode = b.getString("mtrl_code");
		    List<String> collect = tempList.stream().filter(j -> j.equals(aMtrlCode)).collect(Collectors.toList());
            if (collect.size() > 0) {
                return;
            }
            tempList.add(aMtrlCode);

            List<DataRowImpl> dsSubLpn = dsLpn.stream().filter(k -> k.getString("mtrl_code").equals(aMtrlCode)).collect(Collectors.toList());
            if (dsSubLpn.isEmpty()) {
                return;
            }
            dsSubLpn.forEach(aOrgRowSet -> {
                // mg_type must be present and equal to 1. Every other LPN skips matching and is
                // listed as unpaired.
                if(aOrgRowSet.existsAndNotEmpty("mg_type")&&
                        1==aOrgRowSet.getInt("mg_type")){
                    DataRow aFilterMap=new DataRowImpl();
                    aFilterMap.setObject("mtrl_code_t",aOrgRowSet.getObject("mtrl_code"));
                    aFilterMap.setObject("wp_code_t",aOrgRowSet.getObject("wp_code"));
                    aFilterMap.setObject("wu_code_t",aOrgRowSet.getObject("wu_code"));
                    aFilterMap.setObject("dev_code_t",aOrgRowSet.getObject("dev_code"));
                    //料号+工序+工位+设备匹配
                    String aAssignLpn=assignLpnCom(aOrgRowSet,aFilterMap,params);
                    if("n".equals(aAssignLpn)){
                        aFilterMap=new DataRowImpl();
                        aFilterMap.setObject("mtrl_code_t",aOrgRowSet.getObject("mtrl_code"));
                        aFilterMap.setObject("wp_code_t",aOrgRowSet.getObject("wp_code"));
                        aFilterMap.setObject("wu_code_t",aOrgRowSet.getObject("wu_code"));
                        //料号+工序+工位匹配
                        if("n".equals(assignLpnCom(aOrgRowSet,aFilterMap,params))){
                            aFilterMap=new DataRowImpl();
                            aFilterMap.setObject("mtrl_code_t",aOrgRowSet.getObject("mtrl_code"));
                            aFilterMap.setObject("wp_code_t",aOrgRowSet.getObject("wp_code"));
                            //料号+工序匹配
                            if("n".equals(assignLpnCom(aOrgRowSet,aFilterMap,params))) {
                                aFilterMap = new DataRowImpl();
                                aFilterMap.setObject("mtrl_code_t", aOrgRowSet.getObject("mtrl_code"));
                                //仅料号匹配
                                if("n".equals(assignLpnCom(aOrgRowSet,aFilterMap,params))) {
                                    aOrgRowSet.setInt("chpl_mtrl_stat",3);
                                    DataTable dsResult=row.getObject("ds_result",DataTable.class);
                                    dsResult.add(aOrgRowSet);
                                }
                            }
                        }
                    }
                }else{
                    // Non-matched materials still appear in ds_result, marked 3.
                    aOrgRowSet.setInt("chpl_mtrl_stat",3);
                    DataTable dsResult=row.getObject("ds_result",DataTable.class);
                    dsResult.add(aOrgRowSet);
                }
            });
	    });
        params.addAll(row,"ds_result");
    }

    /**
     * Tries to place one LPN on a line of ds_result using the codes in aFilterMap. A line
     * qualifies when it has the same values for the filter fields it also carries, and ckSku
     * accepts the LPN's SKU. The first qualifying line that is still empty (mn_inc empty) takes
     * the LPN. If none is empty, a copy of the last qualifying line gets the LPN and is appended,
     * so one line can feed several LPNs. Returns "y" when placed and "n" otherwise.
     */
    private String assignLpnCom(DataRowImpl aOrgRowSet, DataRow aFilterMap, DataRow params) {
        DataRow row = params.getObject("row",DataRow.class);
        DataRow aRowSet=null;
        // Passing the filter as both arguments builds the target key from all its own fields, for
        // example mtrl_code_t "A" + wp_code_t "P" gives "AP".
        String tempSum=getFliterMapCom(aFilterMap,aFilterMap);
        DataTable dsResult=row.getObject("ds_result",DataTable.class);
        if(dsResult.isEmpty()){
            return "n";
        }
        List<DataRowImpl> dsResultTemp=null;
        // For each line, the key is built from the line's own values, but only for the fields the
        // filter names. A line with mtrl_code_t "A" and wp_code_t "P" therefore matches the filter
        // {A, P}.
        dsResultTemp=dsResult.stream().filter(b->{
            return tempSum.equals(getFliterMapCom(b,aFilterMap));
        }).collect(Collectors.toList());

        if(dsResultTemp.isEmpty()){
            return "n";
        }
        for(int i=0;i<dsResultTemp.size();i++){
            DataRow dataRow=dsResultTemp.get(i);
            if(ckSku(aOrgRowSet,dataRow,params)){
                // An empty mn_inc marks a line from cmListComDsResult that no LPN has taken yet;
                // addAll copies the LPN's columns onto it.
                if(dataRow.existsAndIsEmpty("mn_inc")){
                    dataRow.addAll(aOrgRowSet);
                    dataRow.setInt("chpl_mtrl_stat",1);
                    return "y";
                }else{
                    // Each later qualifying filled line replaces the earlier one, so the line that
                    // gets copied is the last qualifying one in table order.
                    aRowSet=new DataRowImpl();
                    aRowSet.addAll(dataRow);
                    continue;
                }
            }
            continue;
        }
        // Appending a copy lets a second LPN of the same material ride on an already paired line,
        // with its own row and state 1.
        if(aRowSet!=null&&!aRowSet.isEmpty()){
            aRowSet.addAll(aOrgRowSet);
            aRowSet.setInt("chpl_mtrl_stat",1);
            dsResult.add((DataRowImpl)aRowSet);
            return "y";
        }

        return "n";
    }

    /**
     * SMT counterpart of assignLpnCom, keyed on material, device rank, device model and position
     * through getFliterMapSmt. It fills the first qualifying empty line, or else appends a holder
     * built from the qualifying filled lines plus the LPN's columns.
     */
    private String assignLpnSmt(DataRowImpl aOrgRowSet, DataRow aFilterMap, DataRow params) {
        DataRow row = params.getObject("row",DataRow.class);
        DataRow aRowSet=new DataRowImpl();
        String tempSum=getFliterMapSmt(aFilterMap,aFilterMap);
        DataTable dsResult=row.getObject("ds_result",DataTable.class);
        if(dsResult.isEmpty()){
            return "n";
        }
        List<DataRowImpl> dsResultTemp=null;
        dsResultTemp=dsResult.stream().filter(b->{
            return tempSum.equals(getFliterMapSmt(b,aFilterMap));
        }).collect(Collectors.toList());

        if(dsResultTemp.isEmpty()){
            return "n";
        }
        for(int i=0;i<dsResultTemp.size();i++){
            DataRow dataRow=dsResultTemp.get(i);
            if(ckSku(aOrgRowSet,dataRow,params)){
                if(dataRow.existsAndIsEmpty("mn_inc")){
                    dataRow.addAll(aOrgRowSet);
                    dataRow.setInt("chpl_mtrl_stat",1);
                    return "y";
                }else{
                    // Every qualifying filled line is merged into the same holder, not just the
                    // last one, so the appended row starts from their combined values.
                    aRowSet.addAll(dataRow);
                }
            }
        }
        if(!aRowSet.isEmpty()){
            aRowSet.addAll(aOrgRowSet);
            aRowSet.setInt("chpl_mtrl_stat",1);
            dsResult.add((DataRowImpl)aRowSet);
            return "y";
        }

        return "n";
    }
    private String getValRow(DataRow dataRow){
			String temp="";
			if(dataRow.exists("wp_code_t")){
				temp=temp+dataRow.getString("wp_code_t");
			}
			if(dataRow.exists("wu_code_t")){
				temp=temp+dataRow.getString("wu_code_t");
			}
			if(dataRow.exists("dev_code_t")){
				temp=temp+dataRow.getString("dev_code_t");
			}
			return temp;
    }
    /**
     * Concatenates, in fixed order, mtrl_code_t, wp_code_t, wu_code_t and dev_code_t, taking the
     * values from the first argument. A field is included only when both rows contain that key.
     * Values are joined without separators, so the result is compared only against keys built by
     * this same method.
     */
    private String getFliterMapCom(DataRow aFilterMap,DataRow find){
        String tempSum="";
        if(find.exists("mtrl_code_t")&&aFilterMap.exists("mtrl_code_t")){
            String mtrlCodeT=aFilterMap.getString("mtrl_code_t");
            tempSum=tempSum+mtrlCodeT;
        }
        if(find.exists("wp_code_t")&&aFilterMap.exists("wp_code_t")){
            String wpCodeT=aFilterMap.getString("wp_code_t");
            tempSum=tempSum+wpCodeT;
        }
        if(find.exists("wu_code_t")&&aFilterMap.exists("wu_code_t")){
            String wuCodeT=aFilterMap.getString("wu_code_t");
            tempSum=tempSum+wuCodeT;
        }
        if(find.exists("dev_code_t")&&aFilterMap.exists("dev_code_t")){
            String devCodeT=aFilterMap.getString("dev_code_t");
            tempSum=tempSum+devCodeT;
        }
        return tempSum;
    }
    /**
     * SMT key: material, device rank, device model and position, in that order, taken from the
     * first argument. A field is included only when both rows carry it. rw is read as a long, so
     * -1 on both sides still yields equal keys.
     */
    private String getFliterMapSmt(DataRow aFilterMap,DataRow find){
        String tempSum="";
        if(find.exists("mtrl_code_t")&&aFilterMap.exists("mtrl_code_t")){
            String mtrlCodeT=aFilterMap.getString("mtrl_code_t");
            tempSum=tempSum+mtrlCodeT;
        }
        if(find.exists("rw")&&aFilterMap.exists("rw")){
            long rw=aFilterMap.getLong("rw");
            tempSum=tempSum+rw;
        }
        if(find.exists("dmd_code")&&aFilterMap.exists("dmd_code")){
            String dmdCode=aFilterMap.getString("dmd_code");
            tempSum=tempSum+dmdCode;
        }
        if(find.exists("pos_code_t")&&aFilterMap.exists("pos_code_t")){
            String posCodeT=aFilterMap.getString("pos_code_t");
            tempSum=tempSum+posCodeT;
        }
        return tempSum;
    }
    /**
     * Decides whether the LPN's SKU may go onto a line. Materials not flagged is_use_sku "y", and
     * LPNs with an empty sku_code, are always accepted. Otherwise bsGetDiffSkuValue compares the
     * LPN's SKU (from) with the line's (to), and an empty answer means accepted.
     */
    private boolean ckSku(DataRow aOrgRowSet,DataRow b ,DataRow params){
        if("y".equals(aOrgRowSet.getString("is_use_sku"))){
            // existsAndIsEmpty accepts only an LPN that has the sku_code column with no value.
            if(aOrgRowSet.existsAndIsEmpty("sku_code")){
                return true;
            }
            DataRow inParams= DataRowImpl.create();
            inParams.setObject("aorg_code",params.getObject("org_code"));
            inParams.setObject("amtrl_code",aOrgRowSet.getObject("mtrl_code"));
            inParams.setObject("ato_sku_code",b.getObject("sku_code"));
            inParams.setObject("afm_sku_code",aOrgRowSet.getObject("sku_code"));
            // A non-empty result means the service reported a difference between the two SKUs, so
            // this line is rejected.
            DataTable dts=bsService.bsGetDiffSkuValue(inParams);
            if(dts.isEmpty()){
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Keeps only lines whose target work process and work unit are still open on the new order, as
     * loaded by cmListComDsOverWp. Both sides treat an empty work unit as "-". For example, a line
     * with wp_code_t "P" and no work unit keeps the key "P-" and survives only if an open row has
     * wp_code "P" and no wu_code.
     */
    private void cmListComDisDsResult(DataRow params) {
        DataRow row = params.getObject("row",DataRow.class);
        DataTable dsResult = row.getObject("ds_result",DataTable.class);
        DataTable dsOverWp=row.getObject("ds_over_wp",DataTable.class);
        if(dsResult.isEmpty()){
            return;
        }
        DataTable dsResultTemp=new DataTable();
	    dsResult.forEach(b -> {
            // An empty wu_code_t becomes "-" so it lines up with open rows that also lack a work
            // unit.
            String wuCodet = b.existsAndNotEmpty("wu_code_t") ? b.getString("wu_code_t") : "-";
            String wpCodet = b.getString("wp_code_t");
            String tempB = wpCodet + wuCodet;

            // Keys are plain concatenations with no separator, built the same way on both sides.
            List<DataRowImpl> dataRowList = dsOverWp.stream().filter(k -> {
                return (k.getString("wp_code") + (k.existsAndNotEmpty("wu_code")?k.getString("wu_code"):"-")).equals(tempB);
            }).collect(Collectors.toList());

            if (!dataRowList.isEmpty()) {
                dsResultTemp.add(b);
            }
        });

        // Replaces ds_result with the kept lines; rows of lines that were dropped can no longer
        // receive an LPN.
        row.setObject("ds_result",dsResultTemp);
    }

    /**
     * Lists the new order's work processes and units with wp_stat 1, 2, 3 or 5 that are not
     * cancelled. A null or empty is_cancel counts as not cancelled.
     */
    private void cmListComDsOverWp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        String sql="select b.wp_code,a.wu_code from bs_mo_prog_wp a inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id \n" +
                "where a.org_code=b.org_code and a.mo_code=:new_mo_code and a.wp_stat in (1,2,3,5) \n" +
                "and (a.is_cancel='n' or a.is_cancel is null or a.is_cancel='') and a.org_code=:org_code";
        DataRow temp=new DataRowImpl();
        temp.setObject("new_mo_code",params.getObject("new_mo_code"));
        temp.setObject("org_code",params.getObject("org_code"));

        DataTable dts=masterDaoHelper.select(sql,temp);
        row.setObject("ds_over_wp",dts);
    }

    /**
     * Loads the old order's LPN records that can move: not is_rc, state 1 or 2, quantity left, and
     * within 180 days of server time. Unlike the SMT query, there is no mtrl_spcl filter, and
     * mg_type is carried so cmListComDisDsLpn can decide which LPNs to match.
     */
    private void cmListComDsLpn(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        String sql="select c.mg_type,a.global_id ,a.pl_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type, a.lpn_id,a.lpn,a.mtrl_code,c.mtrl_name, c.mtrl_desc,a.remain_qty,c.is_use_sku,b.sku_code,c.munit,c.mtrl_spcl,'n' flaguse,a.wu_code,a.mn_inc,a.lpn_mp_stat,a.main_code,a.wp_code\n" +
                "from bs_mn_lpn a \n"+
                "inner join bs_lpn_stock b on a.lpn_id=b.lpn_id  \n" +
                "inner join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code  \n" +
                "where a.org_code=:org_code  and a.mn_code=:old_mo_code and a.is_rc='n' and a.lpn_mp_stat in(1,2) and a.remain_qty>0\n" +
                "and a.mn_out_date>=:date_180";
        DataRow temp=new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("old_mo_code",params.getObject("old_mo_code"));
        temp.setObject("date_180", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),-180));

        DataTable dts=masterDaoHelper.select(sql,temp);
        row.setObject("ds_lpn",dts);

    }

    /**
     * Starts ds_result from the new order's material lines. Each line gets its target work unit
     * through the order's planned routing step (bs_mo_tpwp) and a non-cancelled schedule row, and
     * is marked unpaired (3).
     */
    private void cmListComDsResult(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        // The 1=0 join to bs_mn_lpn never matches, so the LPN columns, mn_inc included, come back
        // null as empty slots for assignLpnCom to fill.
        String sql="select a.mtrl_code,mo.phase_code phase_code_t,a.org_code,a.global_id ,a.mo_code mo_code_t,\n" +
                " a.pl_code pl_code_t, a.dev_code dev_code_t, a.sub_code sub_code_t,a.pos_code pos_code_t,\n" +
                "  a.wp_code wp_code_t,f.wu_code wu_code_t,a.pos_type pos_type_t, \n" +
                "  a.mtrl_code mtrl_code_t, a.is_main is_main_t, a.main_code main_code_t, a.dosage dosage_t, a.sku_code,\n" +
                "  c.pl_code,c.dev_code,c.sub_code, c.pos_code, c.pos_type,c.main_code,c.lpn,c.lpn_id,c.lpn_mp_stat ,\n" +
                "c.remain_qty,c.wp_code,c.wu_code,d.munit, d.mtrl_spcl,d.mtrl_name, d.mtrl_desc,c.mn_inc \n" +
                "from bs_mo_mtrlloc a \n" +
                "  left join bs_mn_lpn c on 1=0 and c.mn_out_date>:date_1 \n"+
                " left join bs_mo mo on mo.org_code = a.org_code and mo.mo_code = a.mo_code \n" +
                "  left join bs_mtrl d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code\n" +
                "  left join \n" +
                "  (select org_code,mo_code,mo_tpwp_id,wp_code \n" +
                "  from bs_mo_tpwp where org_code=:org_code and mo_code=:new_mo_code \n" +
                "  group by org_code,mo_code,mo_tpwp_id,wp_code) e on a.org_code=e.org_code and a.wp_code=e.wp_code\n" +
                "  left join bs_mo_sched_wp f on e.org_code=f.org_code and e.mo_code=f.mo_code \n" +
                "  and e.mo_tpwp_id=f.mo_tpwp_id and f.is_cancel='n' \n" +
                "where a.org_code=:org_code and a.mo_code=:new_mo_code  ";

        DataRow moHd = row.getObject("mo_hd",DataRow.class);

        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // A bsp0001 value of 0 limits the lines to materials with tn_qty > 0 in bs_mn_mtrl for the
        // new order, as in the SMT branch.
        int bs0001 = bsPhasePrmService.getInt(orgCode, phaseCode,"bsp0001", true);
        if (0 == bs0001) {
            sql += "and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mo_code=x.mn_code \n" +
                    "  and a.mtrl_code=x.mtrl_code and x.tn_qty>0)";
        }
        DataRow temp=new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("new_mo_code",params.getObject("new_mo_code"));
        temp.setObject("date_1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));

        DataTable dts=masterDaoHelper.select(sql,temp);
        row.setObject("ds_result",dts);

        // Marking happens after the table is stored in row; the same row objects are changed, so
        // the stored table sees state 3.
        dts.forEach(b->{
            b.setInt("chpl_mtrl_stat",3);
        });
    }

    /**
     * Common version of the new-order check. The order must exist, share the old order's phase and
     * not be finished, cancelled or in mo_stat 4. There is no is_prochk check in this branch. It
     * reads ds_old_mo, so cmListComDsOldMo must run first.
     */
    private void cmListComDsNewMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        String sql="select  a.mo_code,a.org_code,\n" +
                "a.phase_code,a.is_over,a.is_cancel,a.mo_stat,a.is_prochk  \n" +
                "from bs_mo a where a.org_code=:org_code and a.mo_code=:new_mo_code";
        DataRow temp=new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("new_mo_code",params.getObject("new_mo_code"));
        DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
        if(null==dataRow){
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
                    messageHelper.get("column.mo_code_t"),
                    params.getObject("new_mo_code"),params.getObject("org_code")));
        }
        DataRow dsOldMo=row.getObject("ds_old_mo", DataRow.class);
        if(!StringUtils.equals(dsOldMo.getString("phase_code"),dataRow.getString("phase_code"))){
            String msg =messageHelper.getAsFormat("mes.msg.0351", messageHelper.getColumn("mo_code_t"),
                    params.getString("new_mo_code"),messageHelper.getColumn("phase_code"),
                    dataRow.getObject("phase_code"),params.getObject("old_mo_code"));
            throw new BusinessException(msg);
        }
        if("y".equals(dataRow.getString("is_over"))){
            String msg=messageHelper.getAsFormat("mes.msg.0352",messageHelper.getColumn("mo_code_t"),params.getObject("new_mo_code"));
            throw new BusinessException(msg);
        }
        if("y".equals(dataRow.getString("is_cancel"))){
            String msg=messageHelper.getAsFormat("mes.msg.0321",messageHelper.getColumn("mo_code_t"),params.getObject("new_mo_code"));
            throw new BusinessException(msg);
        }
        if(dataRow.getInt("mo_stat")==4){
            String msg=messageHelper.getAsFormat("mes.msg.0353",messageHelper.getColumn("mo_code_t"),params.getObject("new_mo_code"));
            throw new BusinessException(msg);
        }

        row.setObject("ds_new_mo",dataRow);

    }

    /**
     * Loads the old order with its phase type and accepts only types 1 and 5. This is what rejects
     * orders of any other type, which comMtrlListCom lets through.
     */
    private void cmListComDsOldMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        String sql="select a.mo_code,a.org_code,a.phase_code,a.is_over,\n" +
                "a.is_cancel,b.phase_type from bs_mo a\n" +
                " left join bs_phase b on a.org_code=b.org_code and a.phase_code=b.phase_code \n" +
                " where a.org_code=:org_code  and a.mo_code=:old_mo_code";
        DataRow temp=new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("old_mo_code",params.getObject("old_mo_code"));
        DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
        if(null==dataRow){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params,
                    new String[]{"mo_code", "org_code"}));
        }
        if(dataRow.notExistsOrIsEmpty("phase_type")){
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow,new String[]{"mo_code","phase_code"}));
        }
        // Both comparisons must fail for the exception, that is, the type is neither 1 nor 5.
        if(dataRow.getInt("phase_type")!=1&&
                dataRow.getInt("phase_type")!=5){
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow,"mo_code","phase_type"));
        }
        row.setObject("ds_old_mo",dataRow);
    }

    private void comMtrlListParams(DataRow params) {

        checkHelper.checkParams(params,new String[]{"org_code","old_mo_code","new_mo_code","row"},3L);
    }

    /**
     * Narrows the caller's ds_result to rows marked 1 (paired) and fails with mes.msg.0355 when
     * the table is empty or has no such row. The original size goes into total, and the number of
     * rows left out goes into unsuccess, which saveBmMtrlTranSetResult adds to its failure count.
     * For example, 12 rows with 9 marked 1 give total 12 and unsuccess 3.
     */
    private void saveBmMtDsResult(DataRow params) {
        DataTable dsResult=params.getObject("ds_result",DataTable.class);
        if(dsResult.isEmpty()){
            throw new BusinessException(messageHelper.get("mes.msg.0355"));
        }
        // Rows without chpl_mtrl_stat are dropped as well, just like rows in state 3.
        List<DataRowImpl> dataRows=dsResult.stream().filter(b->{
            return b.exists("chpl_mtrl_stat")&&1==b.getInt("chpl_mtrl_stat");
        }).collect(Collectors.toList());
        DataTable temp=new DataTable();
        temp.addRows(dataRows);
        if(dataRows.isEmpty()){
            throw new BusinessException(messageHelper.get("mes.msg.0355"));
        }
        params.setObject("ds_result",temp);
        // Uses the pre-filter size, so unpaired rows count towards the total.
        params.setObject("total",dsResult.size());
        params.setObject("unsuccess",dsResult.size()-temp.size());
    }

    /**
     * Save-side counterpart of ckBmMtrlTranSetRow: makes sure a scratch row exists for
     * saveBmMtrlTranMo and the worker copies.
     */
    private void saveBmMtrlTranSetData(DataRow params) {
        if (params.notExists("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void saveBmMtrlTranParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "old_mo_code", "new_mo_code","ds_result"}, 3L);
    }

    /**
     * Resolves the scanned value as a QR code through bsIdQrcodeService and returns the LPN string
     * in params "result".
     */
    private void ckLpn(DataRow params) {
        DataRow strategyDataRow= DataRowImpl.create();
        strategyDataRow.setObject("org_code",params.getObject("org_code"));
        strategyDataRow.setObject("lpn_qrcode",params.getObject("lpn"));
        String newLpn=bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("result",newLpn);
    }

    /**
     * Both org_code and the scanned lpn are needed before the lookup.
     */
    private void ckLpnParams(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "lpn"}, 3L);
    }
    /**
     * Cleans the proposal for the caller: the scratch row is dropped, and each result row missing
     * mtrl_code_t gets mtrl_code instead. Unpaired LPN rows carry only mtrl_code, so after this
     * every row has a target material column to show.
     */
    private void setDsResult(DataRow params){
	    if(params.exists("row")){
	        params.remove("row");
        }
        if(params.existsAndNotEmpty("ds_result") ){
            DataTable dsResult=params.getObject("ds_result",DataTable.class);
            // Rows that already have mtrl_code_t, such as lines of the new order, are left
            // unchanged.
            dsResult.forEach(b->{
                if(b.notExistsOrIsEmpty("mtrl_code_t")){
                    b.setObject("mtrl_code_t",b.getObject("mtrl_code"));
                    return;
                }
                return;
            });
        }
    }
}
