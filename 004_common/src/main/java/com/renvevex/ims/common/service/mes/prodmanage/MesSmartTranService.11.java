package com.renvevex.ims.common.service.mes.prodmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.postmanage.MesPostCommonService;
import com.renvevex.ims.common.service.mes.postmanage.MesPostService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Writes the records for a transfer order (tf_code) on a work order: load rows, issue rows,
 * transfer material rows, stock flags and staff on/off-line records.
 */
public class MesSmartTranService extends BaseService {
    
    @Autowired
    private BsService bsService;

    @Autowired
    private MesPostService mesPostService;

    @Autowired
    private MesPostCommonService mesPostCommonService;

    /**保存物料装载表-批次记录-生成调拨单*/
    private void saveMaterialBsMnLpn(DataRow params, DataRow row) {
        
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        //更新装载表，准备数据
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        temp.setObject("tf_code", row.getObject("tf_code"));
        temp.setObject("updated_by", requestHelper.getUser().getUserCode());
        temp.setObject("updated_date", startTime);
        String sql = "update bs_mn_lpn set tf_code=:tf_code,updated_by=:updated_by,updated_date =:updated_date \n" +
            "where org_code =:org_code and mn_code =:mn_code and tf_code is null ";

        // Keep this filter in step with the update text. Both strings get the same wp_code/wu_code
        // clauses, so the count check below compares like with like.
        String s = "select lpn_id from bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and tf_code is null ";
        // Work-process and work-unit filters apply only when cal_res_type is 2. Otherwise every
        // unassigned load row of the work order gets the tf_code.
        if(2 == calResType) {
            if(params.existsAndNotEmpty("wp_code")) {
                sql += "and wp_code=:wp_code";
                s += "and wp_code=:wp_code";
                temp.setObject("wp_code", params.getObject("wp_code"));
            }
            if(params.existsAndNotEmpty("wu_code")) {
                sql += " and wu_code=:wu_code";
                s += " and wu_code=:wu_code";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }
        }
        DataTable dts = masterDaoHelper.select(s, temp);
        // No unassigned load rows means nothing to tag. Returning here also keeps a zero-row
        // update from reaching the count check.
        if(dts.isEmpty()) {
            return;
        }
        // The update must touch exactly the rows counted by the select above, with the same
        // filters. If another writer sets tf_code in between, the counts differ and the call
        // throws.
        int update = masterDaoHelper.update(sql, temp);
        if(update != dts.size()) {
            String msg = messageHelper.getAsFormat("common.zero.row.affected", "bs_mn_lpn");
            throw new BusinessException(msg);
        }
    }

    /**保存物料调拨记录-生成调拨单*/
    private void saveMaterialTbResult(DataRow params, DataRow row) {
        // For each result row the load table is updated before the transfer material row is
        // inserted.
        DataTable tbResult = row.getObject("tb_result", DataTable.class);
        tbResult.forEach(b ->{
            //物料装载表
            saveMaterialTbResultBml(params, row, b);

            //工单调拨物料表
            saveMaterialTbResultBmtm(params, row, b);
        });
    }

    private void saveMaterialTbResultbmtm(DataRow params, DataRow row) {
        if(row.notExists("tb_result_db")) return;

        DataTable tbResultDb = row.getObject("tb_result_db", DataTable.class);
        if(tbResultDb.isEmpty()) return;

        // A single row with an empty mo_code is treated as no result, and nothing is inserted.
        if(tbResultDb.size() == 1 && tbResultDb.get(0).existsAndIsEmpty("mo_code")) return;

        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow moHdNew = row.getObject("mo_hd_new", DataRow.class);

        DataTable adds = new DataTable();
        // One bs_mo_tf_mtrl row per result row, with fixed values: mn_inc 0, lpn_id "-",
        // lpn_mp_stat 0, tf_m_stat 4. org_code comes from mo_hd, while prod_code comes from
        // mo_hd_new.
        tbResultDb.forEach(b ->{
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            add.setObject("bs_mo_tf_mtrl_id", uuidHelper.next());
            add.setObject("org_code", moHd.getObject("org_code"));
            add.setObject("mo_code", b.getObject("mo_code"));
            add.setObject("mn_inc", 0);
            add.setObject("prod_code", moHdNew.getObject("prod_code"));
            add.setObject("lpn_id","-");
            add.setObject("wp_code", b.getObject("wp_code"));
            add.setObject("wu_code", b.getObject("wu_code"));
            add.setObject("pl_code", b.getObject("pl_code"));
            add.setObject("dev_code", b.getObject("dev_code"));
            add.setObject("sub_code", b.getObject("sub_code"));
            add.setObject("pos_code", b.getObject("pos_code"));
            add.setObject("pos_type", b.getObject("pos_type"));
            add.setObject("lpn_mp_stat", 0);
            add.setObject("mtrl_code", b.getObject("mtrl_code"));
            add.setObject("is_main", b.getObject("is_main"));
            add.setObject("main_code", b.getObject("main_code"));
            add.setObject("tf_code", row.getObject("tf_code"));
            add.setObject("tf_m_stat", 4);
            add.setObject("is_auto_bind", "n");
            add.setObject("is_check_qty", "n");
        });
        masterDaoHelper.insertTable("bs_mo_tf_mtrl", adds.getRows());
    }

    private void saveMaterialTbResultBmtm(DataRow params,DataRow row,DataRowImpl b) {
        //生成调拨后的物料
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow add = new DataRowImpl();
        add.setObject("bs_mo_tf_mtrl_id", uuidHelper.next());
        add.setObject("org_code", params.getObject("org_code"));
        add.setObject("mo_code", params.getObject("mo_code"));
        add.setObject("prod_code", moHd.getObject("prod_code"));
        add.setObject("is_auto_bind", "n");

        // Same tf_m_stat to lpn_mp_stat mapping as in saveMaterialTbResultBml: 1→4, 2→1, 3→6, 5→3.
        // Any other tf_m_stat leaves lpn_mp_stat unset. Change both places together.
        if (1 == b.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 4);
        } else if (2 == b.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 1);
        } else if (3 == b.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 6);
        } else if (5 == b.getInt("tf_m_stat")) {
            add.setObject("lpn_mp_stat", 3);
        }

        String[] filed={"mn_inc","wp_code","wu_code","pl_code","dev_code","sub_code",
            "pos_code","pos_type","check_cause","is_check_qty","mp_stat_t",
            "pos_code_t","sub_code_t","mo_code_t","dev_code_t","pl_code_t",
            "wu_code_t","wp_code_t","remain_qty","loss_qty","used_qty",
            "tf_m_stat","tf_code","lpn_id","lpn","mtrl_code","is_main","main_code","main_code_t"};
        // Non-blank fields of b are copied after the fixed values. The two overrides below then
        // win over the copied tf_code and mo_code_t.
        BsUtils.copyNotBlankValue(b,add,filed);
        // The order's tf_code replaces any tf_code copied from b, but only when the order carries
        // one.
        if(row.existsAndNotEmpty("tf_code")) {
            add.setObject("tf_code", row.getObject("tf_code"));
        }
        // b's mn_code_t is stored as mo_code_t and overrides a copied mo_code_t.
        if(b.existsAndNotEmpty("mn_code_t")){
            add.setObject("mo_code_t", b.getObject("mn_code_t"));
        }

        masterDaoHelper.insertTable("bs_mo_tf_mtrl", add);
    }

    private void saveMaterialTbResultLog(DataRow params, DataRow row,DataRow stockUp,DataRow dataRow) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00006");
        bsLogDto.getBody().setObject("mtrl_code", dataRow.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
        otherBsLogRow.setObject("old_lpn", dataRow.getObject("lpn"));
        otherBsLogRow.setObject("old_lpn_id", dataRow.getObject("lpn_id"));
        otherBsLogRow.setObject("old_is_useup", stockUp.getObject("old_is_useup"));
        otherBsLogRow.setObject("is_useup", stockUp.getObject("is_useup"));
        bsService.insertBsLog(bsLogDto);
    }

    private void saveMaterialTbResultBml(DataRow params, DataRow row,DataRowImpl b) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        // Only rows with mn_src_type 2 and the mn_inc of this result row are read. Each one yields
        // one update row.
        String sql = "select main_code_t,mn_inc,org_code,mn_code,lpn_id, lpn, out_store_code, out_storeloc_code, mtrl_code,\n" +
            "main_code, is_main, mtrl_spcl, lotno, sku_code, is_cmp_sku,\n" +
            "lpn_init_qty, lpn_out_stat, lpn_mp_stat, is_rcv, rcv_by, rcv_date,\n" +
            "is_wrqueue, bk_qty, bk_by, bk_date, lbk_qty, bk_type, is_rc,\n" +
            "in_store_code, remain_qty, mn_out_way, is_out_qc, userrt_initqty,\n" +
            "overbk_qty, wp_code, pl_code, dev_code, wu_code, sub_code, pos_code,\n" +
            "pos_type, dosage, is_bind, feeder_code, bind_by, bind_date, unbind_by,\n" +
            "unbind_date, ld_by, ld_date, lld_qty, ud_by, ud_date, lud_qty, mn_code_t,\n" +
            "wp_code_t, pl_code_t, dev_code_t, wu_code_t, sub_code_t, pos_code_t,\n" +
            "mp_stat_t, is_auto_bind, is_check_qty, check_cause, is_online_check, \n" +
            "online_check_by, online_check_date, tf_code, tf_m_stat from bs_mn_lpn \n" +
            "where mn_src_type =2 and org_code =:org_code and mn_code =:mn_code and mn_inc =:mn_inc ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        temp.setObject("mn_inc", b.getObject("mn_inc"));

        DataTable dts = masterDaoHelper.select(sql, temp);
        DataTable ups = new DataTable();
        dts.forEach(k -> {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code", params.getObject("org_code"));
            // Each old_ key carries the value read for row k, set next to the new value taken from
            // b.
            up.setObject("old_mn_src_type", 2);
            up.setObject("old_mn_code", params.getObject("mo_code"));
            up.setObject("old_tf_code", k.getObject("tf_code"));
            up.setObject("old_mn_inc", k.getObject("mn_inc"));
            up.setObject("tf_code", row.getObject("tf_code"));

            up.setObject("old_mp_stat_t", k.getObject("mp_stat_t"));
            up.setObject("mp_stat_t", b.getObject("mp_stat_t"));

            up.setObject("old_tf_m_stat", k.getObject("tf_m_stat"));
            up.setObject("tf_m_stat", b.getObject("tf_m_stat"));
            if(b.getInt("tf_m_stat") == 1){
                up.setObject("lpn_mp_stat", 4);
            }else if(b.getInt("tf_m_stat") == 2){
                up.setObject("lpn_mp_stat", 1);
            }else if(b.getInt("tf_m_stat") == 3){
                up.setObject("lpn_mp_stat", 6);
            }else if(b.getInt("tf_m_stat") == 5){
                up.setObject("lpn_mp_stat", 3);
            }
            // The previous lpn_mp_stat is recorded only when a new one was mapped from tf_m_stat.
            if(up.exists("lpn_mp_stat")){
                up.setObject("old_lpn_mp_stat", k.getObject("lpn_mp_stat"));
            }

            up.setObject("old_mn_code_t", k.getObject("mn_code_t"));
            up.setObject("mn_code_t", b.getObject("mn_code_t"));

            up.setObject("old_wp_code_t", k.getObject("wp_code_t"));
            up.setObject("wp_code_t", b.getObject("wp_code_t"));

            up.setObject("old_wu_code_t", k.getObject("wu_code_t"));
            up.setObject("wu_code_t", b.getObject("wu_code_t"));

            up.setObject("old_pl_code_t", k.getObject("pl_code_t"));
            up.setObject("pl_code_t", b.getObject("pl_code_t"));

            up.setObject("old_dev_code_t", k.getObject("dev_code_t"));
            up.setObject("dev_code_t", b.getObject("dev_code_t"));

            up.setObject("old_sub_code_t", k.getObject("sub_code_t"));
            // sub_code_t takes b's value when present, else "-" when a target device is given.
            // Otherwise it is not set at all.
            if (b.existsAndNotEmpty("sub_code_t")) {
                up.setObject("sub_code_t", b.getObject("sub_code_t"));
            } else if (b.existsAndNotEmpty("dev_code_t")) {
                up.setObject("sub_code_t", "-");
            }

            up.setObject("old_pos_code_t", k.getObject("pos_code_t"));
            up.setObject("pos_code_t", b.getObject("pos_code_t"));

            up.setObject("old_main_code_t", k.getObject("main_code_t"));
            up.setObject("main_code_t", b.getObject("main_code_t"));

            up.setObject("old_is_check_qty", k.getObject("is_check_qty"));
            up.setObject("is_check_qty", b.getObject("is_check_qty"));

            up.setObject("old_check_cause", k.getObject("check_cause"));
            up.setObject("check_cause", b.getObject("check_cause"));

            //按工序重新分配工作单元
            if(calResType == 2){
                saveMaterialTbResultBmlWu(params,b,k,up);
            }
        });
        // The batch update is skipped when no load rows matched.
        if(ups.isNotEmpty()) {
            masterDaoHelper.updateTable("bs_mn_lpn", ups.getRows());
        }

        // tf_m_stat 5 marks the LPN's stock as used up and logs the old and new is_useup values.
        if(b.getInt("tf_m_stat") == 5) {
            DataRow stockUp = new DataRowImpl();
            DataRow in = new DataRowImpl();
            in.setObject("model_code", "bs_lpn_stock");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("lpn_id", b.getObject("lpn_id"));
            in.setLong("check_type", 1L);
            DataRow dataRow = checkHelper.checkData(in);
            // Only a stock row currently flagged "n" is changed. A null or any other value skips
            // both the update and the log.
            if ("n".equals(dataRow.getString("is_useup"))) {
                stockUp.setObject("old_lpn_id", dataRow.getObject("lpn_id"));
                stockUp.setObject("old_is_useup", dataRow.getObject("is_useup"));
                stockUp.setObject("is_useup", "y");
                masterDaoHelper.updateTable("bs_lpn_stock", stockUp);
                saveMaterialTbResultLog(params, row, stockUp, dataRow);
            }
        }
    }

    private void saveMaterialTbResultBmlWu(DataRow params, DataRowImpl b,DataRowImpl k,DataRow up) {
        // Reassignment runs only for tf_m_stat 2, and below only when tf_mo_stat is 1.
        if (2 == b.getInt("tf_m_stat")) {
            // For each process of the work order's material locations, this takes the latest
            // progress row (highest seq) per process and work unit. Rework and cancelled ones are
            // left out, and wp_stat 4 is excluded.
            String sql1 = "select mtrl_code,a.wp_code,b.wu_code,b.wp_stat\n" +
                    "from (\n" +
                    "  select mtrl_code,wp_code  \n" +
                    "  from bs_mo_mtrlloc " +
                    "where org_code=:org_code and mo_code=:mo_code group by mtrl_code,wp_code) a \n" +
                    "  inner join (\n" +
                    "   select wp_code,wp_stat,wu_code\n" +
                    "   from ( \n" +
                    "      select c.wp_code,b.wu_code,b.wp_stat,row_number() " +
                    "over(partition by b.mo_tpwp_id,b.wu_code order by b.mo_tpwp_id, " +
                    "b.wu_code,b.seq desc) rw\n" +
                    "    from bs_mo a \n" +
                    "      inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                    "      inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id \n" +
                    "    where a.org_code=:org_code  and a.mo_code=:mo_code and c.is_ngdeal_wp='n'" +
                    " and c.is_rnd_wp_type=1 and b.is_cancel = 'n' \n" +
                    "   ) x where rw=1 \n" +
                    "  ) b on a.wp_code=b.wp_code\n" +
                    "where b.wp_stat <>4\n";
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code", params.getObject("mo_code"));
            DataTable dsWu = masterDaoHelper.select(sql1, temp);

            if (params.getInt("tf_mo_stat") == 1) {

                List<DataRowImpl> wus = (List) dsWu.stream().filter(
                        j -> j.getString("mtrl_code").equals(k.getString("mtrl_code")))
                        .collect(Collectors.toList());
                if (!wus.isEmpty()) {
                    // First choice is another work unit in the requested wp_code. The first row in
                    // query order is used, and the query sets no ordering.
                    List<DataRowImpl> wus1 = wus.stream().filter(o ->
                            o.getString("wp_code").equals(params.getString("wp_code")
                                    ) && !o.getString("wu_code").equals(k.getString("wu_code"))
                    ).collect(Collectors.toList());
                    if (!wus1.isEmpty()) {
                        up.setObject("old_wp_code", k.getObject("wp_code"));
                        up.setObject("wp_code", params.getObject("wp_code"));
                        up.setObject("old_wu_code", k.getObject("wu_code"));
                        up.setObject("wu_code", wus1.get(0).getObject("wu_code"));
                    } else {
                        // Fallback is any other work unit for the same material, in any process.
                        // If none exists, wp_code and wu_code stay unchanged.
                        List<DataRowImpl> wus2 = wus.stream().filter(o -> o.getString("mtrl_code").equals(
                                k.getString("mtrl_code")) && !o.getString("wu_code"
                        ).equals(k.getString("wu_code"))).collect(Collectors.toList());
                        if (!wus2.isEmpty()) {
                            up.setObject("old_wp_code", k.getObject("wp_code"));
                            up.setObject("wp_code", wus2.get(0).getObject("wp_code"));
                            up.setObject("old_wu_code", k.getObject("wu_code"));
                            up.setObject("wu_code", wus2.get(0).getObject("wu_code"));
                        }
                    }
                }
            }
        }
    }

    /**发料表-生成调拨单*/
    private void saveMaterialMmml(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        String sql="select global_id,tf_code from mes_mo_mtrl_ld\n" +
            "where org_code=:org_code and mo_code=:mo_code and tf_code is null ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        if(params.existsAndNotEmpty("wp_code")) {
            temp.setObject("wp_code", params.getObject("wp_code"));
            sql += " and wp_code=:wp_code ";
        }
        // Unlike the load table, the wp_code filter here applies for any cal_res_type. Only
        // wu_code depends on cal_res_type being 2.
        if(params.existsAndNotEmpty("wu_code") && 2 == calResType) {
            temp.setObject("wu_code", params.getObject("wu_code"));
            sql += " and wu_code=:wu_code ";
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        if(dts.isEmpty()) {
            return;
        }
        String upSql = "update mes_mo_mtrl_ld set tf_code=:tf_code,updated_by =:updated_by,updated_date=:updated_date \n" +
            " where org_code=:org_code and mo_code=:mo_code and tf_code is null ";

        DataRow up = new DataRowImpl();
        up.setObject("org_code", params.getObject("org_code"));
        up.setObject("mo_code", params.getObject("mo_code"));
        up.setObject("tf_code", row.getObject("tf_code"));
        up.setObject("updated_by", requestHelper.getUser().getUserCode());
        up.setObject("updated_date", masterDaoHelper.getServerDateTime());

        if(params.existsAndNotEmpty("wp_code")) {
            up.setObject("wp_code", params.getObject("wp_code"));
            upSql += " and wp_code=:wp_code ";
        }
        if(params.existsAndNotEmpty("wu_code") && 2 == calResType) {
            up.setObject("wu_code", params.getObject("wu_code"));
            upSql += " and wu_code=:wu_code ";
        }
        int update = masterDaoHelper.update(upSql, up);
        // Here only a zero-row update fails. A partial count is accepted, unlike the exact check
        // in saveMaterialBsMnLpn.
        if(update == 0) {
            String msg = messageHelper.getAsFormat("common.zero.row.affected", "mes_mo_mtrl_ld");
            throw new BusinessException(msg);
        }
    }
    
    /**保存上线任务单收集员工*/
    private void checkPostDownTfPtl(DataRow params, DataRow row) {
        // Only the first row per pstld_user is used, so that row's wp_code, wu_code and ps_code
        // decide the on-line record.
        DataTable dsPostLd = row.getObject("post_tf_list", DataTable.class);
        List<String> puList = new ArrayList<>();
        dsPostLd.forEach(b ->{
            if(puList.contains(b.getString("pstld_user"))) {
                return;
            }
            puList.add(b.getString("pstld_user"));
            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code", params.getObject("org_code"));
            // The on-line record is tied to the target work order mo_code_t, not to mo_code.
            temp.setObject("amo_code", params.getObject("mo_code_t"));
            temp.setObject("awp_code", b.getObject("wp_code"));
            temp.setObject("awu_code", b.getObject("wu_code"));
            temp.setObject("aps_code", b.getObject("ps_code"));
            temp.setObject("aem_code", b.getObject("pstld_user"));
            temp.setObject("ais_em_skip", "y");
            if(params.existsAndNotEmpty("tf_code")) {
                temp.setObject("atf_code", params.getObject("tf_code"));
            }
            // The check runs before each save. A failure for one user stops the loop, leaving
            // users already saved as saved.
            mesPostService.checkMesPostOnLine(temp);
            mesPostService.saveMesPostOnLine(temp);
        });
    }
    
    /**下线任务单-收集员工*/
    private void checkPostDownTfDpl(DataRow params, DataRow row) {
        DataTable dsPostLd = row.getObject("ds_post_ld", DataTable.class);
        // Every row is taken off-line, with no de-duplication by user.
        dsPostLd.forEach(b ->{
            DataRow t = new DataRowImpl();
            t.setObject("aorg_code", params.getObject("org_code"));
            t.setObject("amo_code", params.getObject("mo_code"));
            t.setObject("aem_code", b.getObject("pstld_user"));
            if(b.existsAndNotEmpty("wp_code")) {
                t.setObject("awp_code", b.getObject("wp_code"));
            }
            if(b.existsAndNotEmpty("wu_code")) {
                t.setObject("awu_code", b.getObject("wu_code"));
            }
            if(params.existsAndNotEmpty("tf_code")) {
                t.setObject("atf_code", params.getObject("tf_code"));
            }
            if(b.existsAndNotEmpty("post_deal_type")) {
                t.setObject("apost_deal_type", b.getObject("post_deal_type"));
            }else {
                // post_deal_type defaults to 1 when the row has none.
                t.setObject("apost_deal_type", 1);
            }
            mesPostCommonService.mesPostOffLineByScope(t);
        });
    }

}
