package com.renvevex.ims.common.service.mas.prodmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Private helpers that apply a work order's line or work-unit change to bs_mo, bs_mo_prog,
 * bs_mo_sched and bs_mo_prog_wp. Every bs_mo or bs_mo_sched update writes an EVT_MES00014 document
 * log with doc_src_type 3.
 */
public class MasSmartTranService extends BaseService {
    @Autowired
    private BsService bsService;
    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    private void saveMaterialMoSwWuMo(DataRow params, DataRow row) {
        DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", bsMoHd.getString("org_code"));
        p.setString("amo_code", bsMoHd.getString("mo_code"));
        DataRow r = wmsMoCommonService.wmsGetMoMpStatForMes(p);
        int newMoMpStat = r.getInt("mo_mp_stat");
        // bs_mo is updated and logged only when the status from wmsGetMoMpStatForMes differs from
        // the stored one. Equal values change nothing.
        if (bsMoHd.getInt("mo_mp_stat") != newMoMpStat) {
            DataRow upMo = new DataRowImpl();
            upMo.setObject("old_org_code", bsMoHd.getObject("org_code"));
            upMo.setObject("old_mo_code", bsMoHd.getObject("mo_code"));
            upMo.setObject("old_mo_mp_stat", bsMoHd.getObject("mo_mp_stat"));
            upMo.setObject("mo_mp_stat", newMoMpStat);
            // Any status other than 2 clears mo_mp_edate and pm_dpart. The previous pm_dpart is
            // passed along only in this case.
            if ( newMoMpStat != 2) {
                upMo.setNull("mo_mp_edate");
                upMo.setObject("old_pm_dpart", bsMoHd.getObject("pm_dpart"));
                upMo.setNull("pm_dpart");
            }
            masterDaoHelper.updateTable("bs_mo", upMo);
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
            bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
            bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
            bsLogDto.getBody().setObject("doc_src_type", 3);

            // The bs_mo_tf log detail is added only when bs_mo_log is present. mo_stat and
            // have_paused are copied only when non-empty, while is_tf_lock and tf_lock_date are
            // always copied.
            if (row.exists("bs_mo_log")) {
                DataRow bsMoLog = (DataRow) row.getObject("bs_mo_log", DataRow.class);
                DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
                if (bsMoLog.existsAndNotEmpty("mo_stat")) {
                    otherBsLogRow.setObject("mo_stat", bsMoLog.getObject("mo_stat"));
                }
                otherBsLogRow.setObject("is_tf_lock", bsMoLog.getObject("is_tf_lock"));
                otherBsLogRow.setObject("tf_lock_date", bsMoLog.getObject("tf_lock_date"));
                if (bsMoLog.existsAndNotEmpty("have_paused")) {
                    otherBsLogRow.setObject("have_paused", bsMoLog.getObject("have_paused"));
                }
            }
            bsService.insertBsDocLog(bsLogDto);
        }
    }

    private void saveMaterialMoSwPl(DataRow params, DataRow row) {
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        // cal_res_type 2 skips every step below.
        if (2 == moHd.getInt("cal_res_type")) {
            return;
        }
        //修改工单信息
        saveMaterialMoSwPlMo(params, row);
        //修改工单排程信息
        saveMaterialMoSwPlProg(params, row);
        saveMaterialMoSwPlShced(params, row);
        //新增工单工序排程信息
        saveMaterialMoSwPlProgWp(params, row);
    }

    private void saveMaterialMoSwPlProgWp(DataRow params, DataRow row) {
        // Both a missing key and an empty table end the method with nothing inserted.
        if (row.notExistsOrIsEmpty("bs_mo_prog_wp_row")) {
            return ;
        }
        DataTable bsMoProgWpRow = (DataTable) row.getObject("bs_mo_prog_wp_row", DataTable.class);
        if (bsMoProgWpRow.isEmpty()) {
            return;
        }
        String sql1="select seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code ";
        DataRow temp =new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code"});
        DataTable bsMoProgWps =masterDaoHelper.select(sql1,temp);
        //新序号从现有最大序号+1开始
        AtomicLong seq=new AtomicLong(0L);
        if (bsMoProgWps.isNotEmpty()) {
            // Sort by seq descending and take the first row to get the current max. New rows start
            // at max + 1, or at 0 when the work order has none. For example, existing 0, 3, 7
            // gives new rows 8, 9, 10.
            List<DataRowImpl> datas = bsMoProgWps.stream().sorted(Comparator.comparing((DataRow j) -> j.getNumeric("seq"),
                            Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            seq.addAndGet(datas.get(0).getLong("seq") + 1);
        }
        DataTable adds = new DataTable();
        bsMoProgWpRow.forEach(b -> {
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            add.setObject("org_code", params.getObject("org_code"));
            add.setObject("mo_code", params.getObject("mo_code"));
            add.setObject("seq", seq.get());
            add.setObject("mo_tpwp_id", b.getObject("mo_tpwp_id"));
            // A non-empty wu_code in params overrides the one on each source row for every
            // inserted row.
            if (params.notExistsOrIsEmpty("wu_code")) {
                add.setObject("wu_code", b.getObject("wu_code"));
            }else{
                add.setObject("wu_code", params.getObject("wu_code"));
            }
            add.setObject("wp_ld_stat", 0); //工作流水号状态
            // wp_ld_stat is kept only when it is 10. Any other value restarts at 0.
            if (10 == b.getInt("wp_ld_stat")) {
                add.setObject("wp_ld_stat", b.getInt("wp_ld_stat"));   //工作流水号状态   请领完毕 原值
            }
            add.setObject("wp_mtld_stat", b.getInt("wp_mtld_stat")); //物料请领状态   原值
            add.setObject("wp_pstld_stat", b.getInt("wp_pstld_stat")); //请领完毕注记    原值
            add.setObject("wp_stat", 5); //工序状态   新建5
            add.setObject("std_cy", b.getObject("std_cy"));  //标准周期   原值
            add.setObject("wp_tqty", BigDecimal.ZERO); //生产数量
            add.setObject("wp_psqty", BigDecimal.ZERO); //良品转出数
            add.setObject("wp_fpsqty", BigDecimal.ZERO);
            add.setObject("wp_ngqty", BigDecimal.ZERO);  //不良数量转出
            add.setObject("wp_scqty", BigDecimal.ZERO);
            add.setObject("wp_rwqty", BigDecimal.ZERO); //返工品转出
            add.setObject("wp_mjqty", BigDecimal.ZERO);
            add.setObject("wp_flqty", BigDecimal.ZERO);
            add.setObject("is_cancel", "n");
            // One seq per inserted row, in the input row order.
            seq.addAndGet(1L);
        });
        if (adds.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mo_prog_wp", adds.getRows());
        }
    }

    /**
     * Same insert as saveMaterialMoSwPlProgWp, limited to source rows for the wp_code in params.
     * Rows without a wu_code are skipped.
     */
    private void saveMaterialMoSwPlProgWpWu(DataRow params, DataRow row) {
        if (row.notExistsOrIsEmpty("bs_mo_prog_wp_row")) {
            return ;
        }
        DataTable bsMoProgWpRow = (DataTable) row.getObject("bs_mo_prog_wp_row", DataTable.class);
        if (bsMoProgWpRow.isEmpty()) {
            return;
        }
        String sql="select mo_tpwp_id from bs_mo_tpwp \n" +
                "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code ";
        DataRow temp=new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code","wp_code"});
        DataTable wps=masterDaoHelper.select(sql,temp);
        // If wp_code has no bs_mo_tpwp row for this work order, nothing is inserted.
        if(wps.isEmpty()){
            return;
        }
        // Only the first matching mo_tpwp_id is used when several rows match.
        String mo_tpwp_id=wps.get(0).getString("mo_tpwp_id");
        List<DataRowImpl> w1=null;
        // With a wu_code in params, only source rows whose wu_code equals it are taken.
        if(params.existsAndNotEmpty("wu_code")) {
            w1 = bsMoProgWpRow.stream().filter(b -> mo_tpwp_id.equals(b.getString("mo_tpwp_id")) && b.existsAndNotEmpty("wu_code")
                    && b.getString("wu_code").equals(params.getString("wu_code")))
                    .collect(Collectors.toList());
        }else{
            w1 = bsMoProgWpRow.stream().filter(b -> mo_tpwp_id.equals(b.getString("mo_tpwp_id")) && b.existsAndNotEmpty("wu_code"))
                    .collect(Collectors.toList());
        }
        // Returns when no source row matches, so no seq query is run.
        if(w1.isEmpty()){
            return;
        }
        temp.clear();
        temp.addAll(params,new String[]{"org_code","mo_code"});
        String sql1="select seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code ";
        DataTable bsMoProgWps =masterDaoHelper.select(sql1,temp);
        //新序号从现有最大序号+1开始
        AtomicLong seq=new AtomicLong(0L);
        if (bsMoProgWps.isNotEmpty()) {
            List<DataRowImpl> datas = bsMoProgWps.stream().sorted(Comparator.comparing((DataRow j) -> j.getNumeric("seq"),
                            Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            seq.addAndGet(datas.get(0).getLong("seq") + 1);
        }
        DataTable adds = new DataTable();
        w1.forEach(b -> {
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            add.setObject("org_code", params.getObject("org_code"));
            add.setObject("mo_code", params.getObject("mo_code"));
            add.setObject("seq",seq.get());
            add.setObject("mo_tpwp_id", b.getObject("mo_tpwp_id"));
            if (params.notExistsOrIsEmpty("wu_code")) {
                add.setObject("wu_code", b.getObject("wu_code"));
            }else{
                add.setObject("wu_code", params.getObject("wu_code"));
            }
            add.setObject("wp_ld_stat", 0); //工作流水号状态
            if (10 == b.getInt("wp_ld_stat")) {
                add.setObject("wp_ld_stat", b.getInt("wp_ld_stat"));   //工作流水号状态   请领完毕 原值
            }
            add.setObject("wp_mtld_stat", b.getInt("wp_mtld_stat")); //物料请领状态   原值
            add.setObject("wp_pstld_stat", b.getInt("wp_pstld_stat")); //请领完毕注记    原值
            add.setObject("wp_stat", 5); //工序状态   新建5
            add.setObject("std_cy", b.getObject("std_cy"));  //标准周期   原值
            add.setObject("wp_tqty", BigDecimal.ZERO); //生产数量
            add.setObject("wp_psqty", BigDecimal.ZERO); //良品转出数
            add.setObject("wp_fpsqty", BigDecimal.ZERO);
            add.setObject("wp_ngqty", BigDecimal.ZERO);  //不良数量转出
            add.setObject("wp_scqty", BigDecimal.ZERO);
            add.setObject("wp_rwqty", BigDecimal.ZERO); //返工品转出
            add.setObject("wp_mjqty", BigDecimal.ZERO);
            add.setObject("wp_flqty", BigDecimal.ZERO);
            add.setObject("is_cancel", "n");
            seq.addAndGet(1L);
        });
        if (adds.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mo_prog_wp", adds.getRows());
        }
    }

    private void saveMaterialMoSwPlShced(DataRow params, DataRow row) {
        DataRow moSchedHd = (DataRow) row.getObject("mo_sched_hd", DataRow.class);
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        // Latest planned end among the other open work orders on the same line in this org. The
        // current work order is excluded, so its own dates never push it back.
        String sql="select max(b.pedate) max_pedate from bs_mo a inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "where a.org_code=b.org_code and a.mo_code <>:mo_code and b.pl_code=:pl_code and a.org_code =:org_code and a.mo_stat in (1,5)";
        DataRow temp=new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));
        temp.setObject("pl_code",moSchedHd.getObject("pl_code"));
        DataRow dataRow=masterDaoHelper.selectOne(sql,temp);
        // If no other work order in stat 1 or 5 on this line has a planned end, the schedule is
        // left as is and no log is written. max() always yields one row, so an empty max_pedate is
        // the usual case here.
        if(null == dataRow || dataRow.existsAndIsEmpty("max_pedate")){
            return;
        }

        temp.clear();
        temp.setObject("aorg_code",moHd.getObject("org_code"));
        temp.setObject("aprod_code",moHd.getObject("prod_code"));
        temp.setObject("apl_code",moSchedHd.getObject("pl_code"));
        temp.setObject("aphase_code",moHd.getObject("phase_code"));
        temp.setInt("abom_side",0);
        temp.setObject("acy_num",moSchedHd.getObject("person_num"));
        DataTable stdCyDataTable=bsService.bsGetStdCyDataSet(temp);
        Date maxPedate=dataRow.getDate("max_pedate");
        BigDecimal moRemainQty=row.getNumeric("mo_remain_qty");
        DataRow up=new DataRowImpl();
        up.setObject("old_org_code",params.getObject("org_code"));
        up.setObject("old_mo_code",params.getObject("mo_code"));
        // Key values for the bs_mo_sched update come from params, while the lookups above use the
        // header's pl_code.
        up.setObject("old_pl_code",params.getObject("pl_code"));
        BigDecimal stdCy=null;
        // Prefer the looked-up standard cycle. Only then are old_std_cy and std_cy written, and
        // the header value is used just for the duration.
        if (stdCyDataTable.isNotEmpty()) {
            up.setObject("old_std_cy", moSchedHd.getObject("std_cy"));
            up.setObject("std_cy", stdCyDataTable.get(0).getObject("std_cy"));
            stdCy=stdCyDataTable.get(0).getNumeric("std_cy");
        } else {
            stdCy=moSchedHd.getNumeric("std_cy");
        }

        //最大 完成+10分钟
        Date date1 = DateTimeUtils.addMinutes(maxPedate,10);
        up.setObject("old_pbdate", moSchedHd.getObject("pbdate"));
        up.setObject("pbdate", date1);
        up.setObject("old_pedate", moSchedHd.getObject("pedate"));
        //(剩余数量*60/标准周期+10) 分钟, 换算为毫秒
        BigDecimal stdCyLong=NumberUtils.multiply(NumberUtils.add(NumberUtils.divide(NumberUtils.multiply(moRemainQty,60),stdCy),10),60000);
        long time=maxPedate.getTime();
        // longValue drops any fractional milliseconds left by the division.
        time+=stdCyLong.longValue();
        Date Date=new Date(time);
        up.setObject("pedate",Date);
        masterDaoHelper.updateTable("bs_mo_sched",up);

        DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        DataRow otherBsLogRow = bsLogDto.add("bs_mo_sched");
        otherBsLogRow.setObject("old_pbdate", up.getObject("old_pbdate"));
        otherBsLogRow.setObject("pbdate", up.getObject("pbdate"));
        otherBsLogRow.setObject("old_pedate", up.getObject("old_pedate"));
        otherBsLogRow.setObject("pedate", up.getObject("pedate"));
        // The cycle change is logged only when a lookup result exists and differs from the header
        // value.
        if (stdCyDataTable.isNotEmpty()) {
            if (NumberUtils.notEqual(up.getNumeric("old_std_cy"), up.getNumeric("std_cy"))) {
                otherBsLogRow.setObject("old_std_cy", up.getObject("old_std_cy"));
                otherBsLogRow.setObject("std_cy", up.getObject("std_cy"));
            }
        }
        bsService.insertBsDocLog(bsLogDto);
    }

    private void saveMaterialMoSwPlProg(DataRow params, DataRow row) {
        DataRow in=new DataRowImpl();
        in.setObject("org_code",params.getObject("org_code"));
        in.setObject("mo_code",params.getObject("mo_code"));
        String sql="select seq,tb_user,tf_code,tb_date,pl_code,tf_date,tf_user from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
        DataTable bsMoProgs=masterDaoHelper.select(sql,in);
        DataRow moSchedHd = (DataRow) row.getObject("mo_sched_hd", DataRow.class);
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        // New bs_mo_prog seq is the max existing seq + 1, or 0 when none exist. The same value
        // goes to bsCrtMoPrewk as aseq.
        long seq=0L;
        if(bsMoProgs.isNotEmpty()) {
            List<DataRowImpl> datas = bsMoProgs.stream().sorted(Comparator.comparing((DataRow j) -> j.getLong("seq"),
                            Comparator.reverseOrder()))
                    .collect(Collectors.toList());
            seq = datas.get(0).getLong("seq") + 1;
        }
        DataRow t=new DataRowImpl();
        t.setObject("aorg_code", moHd.getObject("org_code"));
        t.setObject("amo_code", moHd.getObject("mo_code"));
        t.setObject("aseq", seq);
        DataRow temp=new DataRowImpl();
        temp.setObject("aorg_code",moHd.getObject("org_code"));
        temp.setObject("aprod_code",moHd.getObject("prod_code"));
        temp.setObject("apl_code",moSchedHd.getObject("pl_code"));
        temp.setObject("aphase_code",moHd.getObject("phase_code"));
        temp.setInt("abom_side",0);
        temp.setObject("acy_num",moSchedHd.getObject("person_num"));
        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(temp);
        DataRow add=new DataRowImpl();
        add.setObject("org_code",params.getObject("org_code"));
        add.setObject("mo_code",params.getObject("mo_code"));
        add.setObject("seq",seq);
        add.setObject("pl_code",moSchedHd.getObject("pl_code"));
        // std_cy comes from the first lookup row, falling back to the schedule header when the
        // lookup is empty.
        if(stdCyDataTable.isEmpty()) {
            add.setObject("std_cy", moSchedHd.getObject("std_cy"));
        }else{
            add.setObject("std_cy", stdCyDataTable.get(0).getObject("std_cy"));
        }
        add.setObject("t_qty", BigDecimal.ZERO); //生产数量
        add.setObject("top_t_qty",BigDecimal.ZERO); //TOP生产数量
        add.setObject("bot_t_qty", BigDecimal.ZERO); //BOT生产数量
        add.setObject("one_t_qty", BigDecimal.ZERO); //OP1生产数量
        add.setObject("two_t_qty", BigDecimal.ZERO); //OP2生产数量
        add.setObject("scrap_qty", BigDecimal.ZERO); //报废数量
        add.setObject("ld_dpart", BigDecimal.ZERO);
        add.setObject("od_t_qty", BigDecimal.ZERO);
        add.setObject("od_top_t_qty", BigDecimal.ZERO);
        add.setObject("od_bot_t_qty", BigDecimal.ZERO);
        add.setObject("od_one_t_qty", BigDecimal.ZERO);
        add.setObject("od_two_t_qty", BigDecimal.ZERO);
        masterDaoHelper.insertTable("bs_mo_prog",add);
        // Runs after the insert so the new bs_mo_prog row with this seq already exists.
        bsService.bsCrtMoPrewk(t);
    }

    private void saveMaterialMoSwPlMo(DataRow params, DataRow row) {
        DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", bsMoHd.getString("org_code"));
        p.setString("amo_code", bsMoHd.getString("mo_code"));
        DataRow r = wmsMoCommonService.wmsGetMoMpStatForMes(p);
        int newMoMpStat = r.getInt("mo_mp_stat");
        if (bsMoHd.getInt("mo_mp_stat") != newMoMpStat) {
            DataRow upMo = new DataRowImpl();
            upMo.setObject("old_org_code", bsMoHd.getObject("org_code"));
            upMo.setObject("old_mo_code", bsMoHd.getObject("mo_code"));
            upMo.setObject("old_mo_mp_stat", bsMoHd.getObject("mo_mp_stat"));
            upMo.setObject("mo_mp_stat", newMoMpStat);
            // Any status other than 2 clears mo_mp_edate and pm_dpart, as in saveMaterialMoSwWuMo.
            if (newMoMpStat != 2) {
                upMo.setNull("mo_mp_edate");
                upMo.setObject("old_pm_dpart", bsMoHd.getObject("pm_dpart"));
                upMo.setNull("pm_dpart");
            }
            masterDaoHelper.updateTable("bs_mo", upMo);
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
            bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
            bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
            bsLogDto.getBody().setObject("doc_src_type", 3);

            if (row.exists("bs_mo_log")) {
                DataRow bsMoLog = (DataRow) row.getObject("bs_mo_log", DataRow.class);
                DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
                // Unlike saveMaterialMoSwWuMo, these three fields go through
                // BsUtils.copyNotBlankValue instead of direct copies.
                String[] fl = new String[]{"is_tf_lock", "tf_lock_date", "have_paused"};
                BsUtils.copyNotBlankValue(bsMoLog, otherBsLogRow, fl);
                if (bsMoLog.existsAndNotEmpty("mo_stat")) {
                    otherBsLogRow.setObject("mo_stat", bsMoLog.getObject("mo_stat"));
                }
            }
            bsService.insertBsDocLog(bsLogDto);
        }
    }
}
