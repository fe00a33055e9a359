/*
 * Checks and carries out the transfer-out of one production order. State is shared through the
 * params row, whose nested "row" holds s_time, the order header mo_hd and the process list wps.
 * Each transfer entry point validates fields, then ensures row exists, then loads mo_hd. This
 * order matters because the loader writes into row, and later steps read cal_res_type from mo_hd.
 * A cal_res_type of 2 skips the whole-order step, 1 skips the per-process step, and any other
 * value runs both.
 */
package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工单SD转出共用服务类.
 */
public class MasMoSdTranService extends BaseService {

    /**
     * Logs each per-process failure that moTfWuResult and checkMoTfWu catch and turn into
     * collected messages instead of rethrowing.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Does the per-process save, update and check calls, one call per wp_code in the process
     * loops.
     */
    @Autowired
    private MasSmartTranService mesSmartTranService;

    /**
     * Used only by moTfPl, whose disSmartTranTf runs saveMo and then upSmartTranTfCom once for the
     * whole order.
     */
    @Autowired
    private MasSmartTranCommonService mesSmartTranCommonService;

    /**
     * 检查:工单SD转出
     *
     * @param params
     *            参数
     */
    public void checkMoTfStat(DataRow params) {
        // 1.检查数据
        ckMoTfStatParams(params);

        // 2.缓存
        this.ckMoTfStatCache(params);

        // 3. 检查工单
        this.ckMoTfStatMo(params);

        // 4. 是否加锁
        this.ckMoTfStatLock(params);
    }

    /**
     * 按工单SD转出
     *
     * @param params
     *            参数
     */
    public void moTf(DataRow params) {
        // 1.检查数据
        ckMoTfStatParams(params);

        // 2.缓存
        ckMoTfStatCache(params);

        // 3. 检查工单
        ckMoTfStatMo(params);

        // 4. 按工单生产数据转出

        moTfPl(params);

        // 5. 按工单生产数据转出
        moTfWu(params);
    }

    /**
     * 工单物料回收检查
     *
     * @param params
     *            参数
     */
    public void checkBreMo(DataRow params) {
        // 1.检查数据
        checkBreMoParams(params);
        // 2.校验时间
        checkBreMoData(params);
    }

    /**
     * 查询工单物料批次
     *
     * @param params
     */
    public void queryMnLpn(DataRow params) {
        // 1.检查数据
        queryMnLpnParams(params);
        // 2.查询数据
        queryMnLpnData(params);
    }

    /**
     * 检查:工单SD转出-按防错
     *
     * @param params
     *            参数
     */
    public void checkMoTfWus(DataRow params) {
        // 1.检查数据
        ckMoTfStatParams(params);

        // 2.缓存
        ckMoTfStatCache(params);

        // 3. 检查工单
        ckMoTfStatMo(params);

        // 4. 检查生产资料转出状态( 单独 防错节点)
        checkMoTfPl(params);

        // 5. 检查工单防错关联的所有新制程的转出规则
        checkMoTfWu(params);
    }

    /**
     * Rejects a resubmission while the order's transfer lock is recent. It needs mo_hd from
     * ckMoTfStatMo and throws mes.msg.0319 when tf_lock_date is under 180000 ms before server
     * time. Example: a lock 2 minutes old gives 120000 and throws; a lock 4 minutes old gives
     * 240000 and passes; a lock date after server time gives a negative gap and also throws.
     */
    private void ckMoTfStatLock(DataRow params){
        DataRow row = params.getObject("row",DataRow.class);
        DataRow moHd = row.getObject("mo_hd",DataRow.class);
        // 3.3.1 转出锁定时间验证
        if (moHd.existsAndNotEmpty("tf_lock_date")) {
            // Uses the database server clock from masterDaoHelper, not the JVM clock.
            Date sTime = masterDaoHelper.getServerDateTime();
            Date lockTime = moHd.getDate("tf_lock_date");
            long currTime = sTime.getTime() - lockTime.getTime();
            // 3分钟
            if (currTime < 3 * 60 * 1000) {
                // xxx:重复提交
                String err = messageHelper.getAsFormat("mes.msg.0319", moHd.getObject("mo_code"));
                throw new BusinessException(err);
            }
        }
    }

    /**
     * 判断工单的状态
     *
     * @param params 参数
     */
    private void ckMoTfStatMo(DataRow params) {
        // Needs the row that ckMoTfStatCache creates. The header returned by checkData replaces
        // any earlier mo_hd.
        DataRow row = params.getObject("row", DataRow.class);

        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        // Status 5 is the only value allowed here. checkBreMoData, which uses check type 6145,
        // tests mo_stat 5 itself instead.
        in.setObject("_stat_values_in_mo_stat", Collections.singletonList(5));
        in.setLong("check_type", 6185L);
        DataRow dataRow = checkHelper.checkData(in);
        // mo_hd is where the lock check, both transfer steps and both per-type checks read
        // cal_res_type or tf_lock_date.
        row.setObject("mo_hd", dataRow);

        // 放入缓存，以免后续再次重新查询
        params.setObject("cal_res_type", dataRow.getObject("cal_res_type")); // 计划产出类型
    }

    /**
     * 缓存
     *
     * @param params 参数
     */
    private void ckMoTfStatCache(DataRow params) {
        // Creates row only when it is absent, so a caller may pass a prepared row, and repeated
        // calls keep earlier values.
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }

        DataRow row = params.getObject("row", DataRow.class);

        // 生产时间
        if (row.notExists("s_time")) {
            // s_time is taken in this order: a value already on row, then the caller's s_time,
            // then the current JVM time.
            if (params.existsAndNotEmpty("s_time")) {
                row.setDate("s_time", params.getDate("s_time"));
            } else {
                row.setDate("s_time", new Date());
            }
        }
    }

    /**
     * 检查参数
     *
     * @param params 前台传递的参数
     */
    private void ckMoTfStatParams(DataRow params) {

        // All six fields go through checkParams with mode 3L, the same mode the other parameter
        // checks here use.
        String[] fields = {"org_code", "mo_code", "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type"};
        checkHelper.checkParams(params, fields, 3L);
    }

    /**
     * 工单生产数据转出
     *
     * @param params 参数
     */
    private void moTfPl(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        // A cal_res_type of 2 skips the whole-order transfer; any other value falls through.
        int calResType = moHd.getInt("cal_res_type");
        if (calResType == 2) {
            return;
        }

        // fns_mo_flg stays set on params after this method returns, and moTfWuResult sets it again
        // for each process.
        params.setObject("fns_mo_flg", "y");
        mesSmartTranCommonService.disSmartTranTf(params);
    }

    /**
     * 工单生产数据转出
     */
    private void moTfWu(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        // A cal_res_type of 1 skips this step. So type 1 runs only moTfPl, type 2 runs only this
        // method, and other values run both.
        int calResType = moHd.getInt("cal_res_type");
        if (calResType == 1) {
            return;
        }

        // For each mo_tpwp_id, row_number ordered by seq descending marks the latest progress
        // record. A process is kept when that latest wp_stat is not 4, is_ngdeal_wp is 'n' and
        // is_rnd_wp_type is 1; distinct merges repeated wp_code values. Example: seq 1 with stat 2
        // and seq 2 with stat 4 leaves stat 4 as latest, so that process is dropped.
        String sql = "select distinct wp_code from (\n" +
                "select c.wp_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id order by b.mo_tpwp_id ,b.seq desc) rw\n" +
                "from bs_mo a \n" +
                "  inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                "\tinner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \n" +
                "where a.org_code=:org_code and a.mo_code=:fm and c.is_ngdeal_wp='n' \n" +
                "and c.is_rnd_wp_type=1 ) x where rw=1 and wp_stat<>4";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("fm", params.getObject("mo_code"));

        DataTable dts = masterDaoHelper.select(sql, temp);
        // With no pending process this throws mes.msg.0290. In moTf, moTfPl has already run by
        // this point when cal_res_type is neither 1 nor 2.
        if (dts.isEmpty()) {
            // xxx:没有找到待转出制程
            String err =  messageHelper.getAsFormat("mes.msg.0290", params.getObject("mo_code"));
            throw new BusinessException(err);
        }

        // moTfWuResult reads the process list back from row.
        row.setObject("wps", dts);
        moTfWuResult(params);
    }

    /**
     * 工单转出结果返回信息
     */
    private void moTfWuResult(DataRow params){
        DataRow row = params.getObject("row", DataRow.class);
        DataTable tables = row.getObject("wps", DataTable.class);
        // success and unSuccess count per-process outcomes. totalErrorCount rises with unSuccess
        // and only limits how many messages are kept.
        int success = 0;
        int unSuccess = 0;
        // result is "ok" even when some processes fail; the counts and result_message carry the
        // outcome.
        params.setObject("result","ok");
        params.setInt("total", tables.size());

        DataRow par = new DataRowImpl();
        par.setObject("user_code",requestHelper.getUser().getUserCode());
        par.setObject("org_code",requestHelper.getUser().getOrgCode());
        par.setDate("user_date",masterDaoHelper.getServerDateTime());

        //错误消息
        StringBuilder errMsg = new StringBuilder();
        int totalErrorCount = 0;
        for (int i=0;i<tables.size();i++){
            // Each process runs in its own try, so one failure is logged and counted while the
            // loop goes on to the rest.
            try{
                String wpCode = tables.get(i).getString("wp_code");
                // wp_code is overwritten on each pass, so after the loop params holds the last
                // process's code.
                params.setObject("wp_code",wpCode);
                params.setObject("fns_mo_flg", "y");
                mesSmartTranService.saveMo(params);
                mesSmartTranService.upSmartTranTfCom(params);

                success ++;
            }catch (Exception e){
                logger.error(e.getMessage(),e);
                unSuccess ++;
                totalErrorCount++;
                // Only the first three error messages are kept, joined by newlines. Example: five
                // failures give unSuccess 5 but only three message lines.
                if (totalErrorCount <= 3) {// 最多顯示三条数据
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
            }
        }

        String message = "";
        // mes.msg.2216 is used when nothing failed and mes.msg.2217 otherwise, each given label
        // mes.msg.2218 and the total, success and failure counts. Example: 4 processes with 1
        // failure give 2217 with 4, 3 and 1, followed by the error text.
        if (unSuccess == 0){
            message = messageHelper.getAsFormat("mes.msg.2216",messageHelper.get("mes.msg.2218"),tables.size(),success,unSuccess);
        }else{
            message = messageHelper.getAsFormat("mes.msg.2217",messageHelper.get("mes.msg.2218"),tables.size(),success,unSuccess) + "\n" + errMsg;
        }

        params.setObject("result_message", message);
        params.setInt("total_count", tables.size());
        params.setInt("total_success_count", success);
        params.setInt("total_error_count", unSuccess);
    }


    /**
     * 校验参数
     *
     * @param params 参数
     */
    private void checkBreMoParams(DataRow params) {
        String[] fields = {"org_code", "mo_code"};
        checkHelper.checkParams(params, fields, 3L);
    }

    /**
     * 工单锁定状态检查
     *
     * @param params 参数
     */
    private void checkBreMoData(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 6145L);
        // Check type 6145 is used here instead of 6185, and the status test follows explicitly.
        DataRow dataRow = checkHelper.checkData(in);

        // Any mo_stat other than 5 throws the message built by getColumnStatNotOptMsg.
        if (5 != dataRow.getInt("mo_stat")) {
            // xxx:状态不允许操作
            String err = checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat");
            throw new BusinessException(err);
        }

        // 3.2.1 转出锁定时间验证
        if (dataRow.existsAndNotEmpty("tf_lock_date")) {
            // Applies the same 3-minute repeat-submit rule as ckMoTfStatLock to the header from
            // checkData: a tf_lock_date less than 180000 ms before server time throws
            // mes.msg.0319.
            Date sTime = masterDaoHelper.getServerDateTime();
            Date lockTime = dataRow.getDate("tf_lock_date");
            long currTime = sTime.getTime() - lockTime.getTime();
            // 3分钟
            if (currTime < 3 * 60 * 1000) {
                // xxx:重复提交
                String err = messageHelper.getAsFormat("mes.msg.0319", dataRow.getObject("mo_code"));
                throw new BusinessException(err);
            }
        }
    }

    /**
     * 校验并查询参数
     *
     * @param params 参数
     */
    private void queryMnLpnParams(DataRow params) {
        String[] fields = {"org_code", "mo_code"};
        checkHelper.checkParams(params, fields, 3L);
    }

    /**
     * 校验并查询数据
     *
     * @param params 参数
     */
    private void queryMnLpnData(DataRow params) {
        // Lists the order's batches with lpn_mp_stat 1, joined on mn_code = mo_code. The inner
        // join to bs_mtrl drops batches whose material has no bs_mtrl row.
        String sql = "select a.global_id,b.lpn_id,b.lpn,b.mtrl_code,c.mtrl_name,c.mtrl_desc,b.lpn_mp_stat,b.remain_qty,\n"
                + "b.is_main,b.main_code,b.tf_m_stat,b.pl_code,b.wp_code,b.wu_code,b.dev_code,b.pos_code,\n"
                + "b.pos_type,b.mtrl_spcl,b.mn_out_way,a.mo_code,a.prod_code,b.remark,b.created_by,b.created_date \n"
                + "from bs_mo a \n"
                + "inner join bs_mn_lpn b on a.org_code=b.org_code and a.mo_code=b.mn_code \n"
                + "inner join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code \n"
                + "and b.lpn_mp_stat=1";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        // An empty table is stored without error, so callers always get lpn_dts.
        params.setObject("lpn_dts",dts);
    }

    /**
     * 检查新制程的防错
     *
     * @param params 参数
     */
    private void checkMoTfWu(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        // Uses the same gate as moTfWu: a cal_res_type of 1 skips the per-process checks.
        int calResType = moHd.getInt("cal_res_type");
        if (calResType == 1) {
            return;
        }

        // Uses the same pending-process query as moTfWu, so the check and the transfer select the
        // same processes.
        String sql = "select distinct wp_code from (\n" +
                "select c.wp_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id order by b.mo_tpwp_id ,b.seq desc) rw\n" +
                "from bs_mo a \n" +
                "  inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                "\tinner join bs_mo_tpwp c on b.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \n" +
                "where a.org_code=:org_code and a.mo_code=:fm and c.is_ngdeal_wp='n' \n" +
                "and c.is_rnd_wp_type=1 ) x where rw=1 and wp_stat<>4";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("fm", params.getObject("mo_code"));

        DataTable dts = masterDaoHelper.select(sql, temp);
        // This throw is outside the loop's try, so an order with no pending process fails the
        // whole check.
        if (dts.isEmpty()) {
            // xxx:没有找到待转出制程
            String err =  messageHelper.getAsFormat("mes.msg.0290", params.getObject("mo_code"));
            throw new BusinessException(err);
        }

        row.setObject("wps", dts);

        // 4.1 防呆
        DataTable wps = row.getObject("wps", DataTable.class);
        for (int i = 0; i < wps.size(); i++) {
            try{
                // Clears end before each process, so one process's check does not start with the
                // flag left by the previous one.
                if (params.existsAndNotEmpty("end")) {
                    // 移除参数
                    params.remove("end");
                }
                String wpCode = wps.get(i).getString("wp_code");
                params.setObject("wp_code", wpCode);
                mesSmartTranService.checkSmartTranTf(params);
                // When the check sets end_tips to y, its material_data is recorded under the
                // current wp_code, and end_tips is removed before the next process.
                if (params.existsAndNotEmpty("end_tips") && "y".equals(params.getString("end_tips"))) {
                    // 累积消息
                    DataTable material = params.getObject("material_data", DataTable.class);
                    addMaterialMsg(params, material);

                    // 移除参数
                    params.remove("end_tips");
                }
            } catch (Exception ex) {
                // A failed check becomes an entry in msg_list instead of an exception, so every
                // process is checked and the caller reads all messages together.
                logger.error(ex.getMessage(), ex);
                addSdTranMsg(params, ex.getMessage());
            }
        }
    }

    /**
     * 累积消息
     * @param params 参数
     */
    private void addMaterialMsg(DataRow params, DataTable material) {

        // 填充参数
        material.forEach(b->b.setObject("wp_code", params.getObject("wp_code")));

        // material_list is created on first use and then appended to in place. Each entry is one
        // process's material table, already tagged with its wp_code.
        @SuppressWarnings("unchecked")
        List<DataTable> msgList = params.exists("material_list") ? params.getObject("material_list", List.class) : new ArrayList<>();
        msgList.add(material);
        params.setObject("material_list", msgList);
    }

    /**
     * 累积消息
     * @param params 参数
     * @param msg 消息
     */
    private void addSdTranMsg(DataRow params, String msg) {

        // msg_list follows the same pattern with plain message strings, kept in process order.
        @SuppressWarnings("unchecked")
        List<String> msgList = params.exists("msg_list") ? params.getObject("msg_list", List.class) : new ArrayList<>();
        msgList.add(msg);
        params.setObject("msg_list", msgList);
    }

    /**
     * 新制程产出防错
     *
     * @param params 参数
     */
    private void checkMoTfPl(DataRow params) {

        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        // A cal_res_type of 2 skips this whole-order check, matching moTfPl.
        int calResType = moHd.getInt("cal_res_type");
        if (calResType == 2) {
            return;
        }

        // Runs once for the whole order with params as they stand. Any end_tips it sets stays on
        // params when checkMoTfWu runs next.
        mesSmartTranService.checkSmartTranTf(params);
        // 如果出现了end_tips，说明已经可以结束了
        if(params.exists("end_tips")){
            return;
        }
    }
}
