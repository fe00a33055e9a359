/*
 * Validates and gathers data for transferring a production order (MO). checkBreMo checks the order
 * keys, requires mo_stat 5 and requires any transfer lock to be old enough. queryMnLpn lists the
 * order's bound barcodes, and queryMoDsTqtys sums its transfer quantities and loads the
 * material-loading header. None of the public methods returns a value: each writes its result back
 * into the caller's params row under ds_tqtys, smt_hd or lpn_dts, so callers must read those keys
 * after the call.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtMoSdTranService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 校验生产订单是否可进行转移
     * 
     * @param params 参数
     */
    public void checkBreMo(DataRow params) {
        // 1.校验参数合法性
        checkBreMoParams(params);

        // 2.校验生产订单相关数据
        checkBreMoData(params);
    }

    /**
     * 查询生产订单已配套的条码
     * 
     * @param params 参数
     */
    public void queryMnLpn(DataRow params) {
        // 1.校验参数合法性
        queryMnLpnParams(params);
        // 2.查询条码数据
        queryMnLpnData(params);
    }

    /**
     * 功能描述：获取MO的各类转移数量和上料表头
     * 
     * @param params 参数1
     */
    public void queryMoDsTqtys(DataRow params) {
        // 1.获取各类转移数量
        getMoTfDsTqtys(params);
        // 2.获取上料表头资料
        getMoTfBsMoSmt(params);
    }

    /**
     * Runs one grouped query over bs_mo left-joined to bs_mo_prog. Example: a progress row with
     * tf_code T1 and t_qty 10 plus one with tf_code '-' and t_qty 4 give t_qtys 10 and this_tqty
     * 4. With no progress rows the left join still keeps the order, so the transferred sums come
     * out 0 while the this_ sums are SQL SUM over NULL, which is null.
     */
    private void getMoTfDsTqtys(DataRow params) {
        DataRow temp = new DataRowImpl();
        // Only org_code and mo_code are copied, so the query binds exactly its two named
        // parameters and no other caller keys reach the SQL.
        temp.addAll(params, new String[] {"org_code", "mo_code"});
        // 获取生产订单的各类转移数量,
        // 以TF_CODE是否为空('-'或NULL)区分已转移的数量与当前还处于处理中的数量
        String sql =
            "select a.p_qty," + "\n" + " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.t_qty else 0 end) t_qtys,"
                + "\n"
                + " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.scrap_qty else 0 end) scrap_qtys,"
                + "\n"
                + " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.top_t_qty else 0 end) top_qtys,"
                + "\n"
                + " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.bot_t_qty else 0 end) bot_qtys,"
                + "\n"
                + " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.one_t_qty else 0 end) one_qtys,"
                + "\n"
                + " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.two_t_qty else 0 end) two_qtys,"
                + "\n"
                + " sum(case when b.tf_code='-' or b.tf_code is null then b.t_qty else 0 end) this_tqty,"
                + "\n"
                + " sum(case when b.tf_code='-' or b.tf_code is null then b.top_t_qty else 0 end) this_topqty,"
                + "\n"
                + " sum(case when b.tf_code='-' or b.tf_code is null then b.bot_t_qty else 0 end) this_botqty,"
                + "\n"
                + " sum(case when b.tf_code='-' or b.tf_code is null then b.one_t_qty else 0 end) this_oneqty,"
                + "\n"
                + " sum(case when b.tf_code='-' or b.tf_code is null then b.two_t_qty else 0 end) this_twoqty,"
                + "\n"
                + " sum(case when b.tf_code='-' or b.tf_code is null then b.scrap_qty else 0 end) this_scrapqty"
                + "\n" + " from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code "
                + "\n" + " where a.org_code=:org_code and a.mo_code=:mo_code group by a.p_qty ";

        // The query groups by a.p_qty for one order key, so a single bs_mo row yields one result
        // row.
        DataRow dsTqtys = super.masterDaoHelper.selectOne(sql, temp);
        // 将结果存放在参数内的对象DS_TQTYS中
        params.setObject("ds_tqtys", dsTqtys);

    }

    /**
     * 获取生产订单的上料表头资料
     * 
     * @param params params
     */
    private void getMoTfBsMoSmt(DataRow params) {
        // 1.获取ROW数据
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_smt");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        // The lookup names the bs_mo_smt model and the order key with check_type 1; whatever
        // checkData returns is stored as smt_hd as is.
        DataRow dataRow = this.checkHelper.checkData(in);
        // 2.将表头选项存放在SMT_HD的OBJECT中
        params.setObject("smt_hd", dataRow);
    }

    /**
     * 校验生产订单状态及转移锁定时间
     * 
     * @param params params
     */
    private void checkBreMoData(DataRow params) {
        // 1.校验生产订单的合法性
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 6145L);
        DataRow dataRow = this.checkHelper.checkData(in);
        // Only mo_stat 5 lets the check continue; any other value throws with a message built from
        // the mo_code and mo_stat columns.
        if (5 != dataRow.getInt("mo_stat")) {
            String msg = checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat");
            throw new BusinessException(msg);
        }
        if (dataRow.existsAndNotEmpty("tf_lock_date")) {
            // Elapsed time is measured against the database server clock, so the lock date and the
            // current time come from the same source.
            Date serverDateTime = masterDaoHelper.getServerDateTime();
            Date tfLockDate = dataRow.getDate("tf_lock_date");
            // Example: a lock at 10:00:00 and server time 10:02:00 give 120000 ms, below the
            // limit, so it throws. Exactly 180000 ms passes, and a lock date in the future gives a
            // negative value and is also rejected.
            long currTime = serverDateTime.getTime() - tfLockDate.getTime();
            // 后台超过3分钟，则可以再次取条码
            // 180000毫秒=3分钟
            if (currTime < 180000L) {
                String msg = messageHelper.getAsFormat("mes.msg.0319", new Object[] {dataRow.getObject("mo_code")});
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 校验参数合法性
     * 
     * @param params 参数
     */
    private void checkBreMoParams(DataRow params) {
        // 校验输入参数
        checkHelper.checkParams(params, new String[] {"org_code", "mo_code"}, 3L);
    }

    /**
     * 查询生产订单已配套的条码
     * 
     * @param params 参数
     */
    private void queryMnLpnData(DataRow params) {
        // 1.根据生产订单查询组套条码
        String sql =
            "select a.global_id,b.lpn_id,b.lpn,b.mtrl_code,c.mtrl_name,c.mtrl_desc,b.lpn_mp_stat,b.remain_qty,"
                + "\n" + "b.is_main,b.main_code,b.tf_m_stat,b.pl_code,b.wp_code,b.wu_code,b.dev_code,b.pos_code,"
                + "\n" + "b.pos_type,b.mtrl_spcl,b.mn_out_way,a.mo_code,a.prod_code,b.remark,b.created_by,b.created_date "
                + "\n" + "from bs_mo a " + "\n"
                + "inner join bs_mn_lpn b on a.org_code=b.org_code and a.mo_code=b.mn_code " + "\n"
                + "inner join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code " + "\n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code " + "\n" + "and b.lpn_mp_stat="
                + 1;
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        // Bound barcodes are bs_mn_lpn rows whose mn_code equals the order's mo_code and whose
        // lpn_mp_stat is 1. The inner join on bs_mtrl drops any barcode whose material has no
        // bs_mtrl row. All matching rows, possibly none, are stored as lpn_dts.
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        // 2.存放结果
        params.setObject("lpn_dts", dts);

    }

    /**
     * 校验参数合法性
     * 
     * @param params 参数
     */
    private void queryMnLpnParams(DataRow params) {
        // 校验参数合法性
        checkHelper.checkParams(params, new String[] {"org_code", "mo_code"}, 3L);

    }
}
