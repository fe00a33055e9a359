package com.renvevex.ims.common.service.mas.prodmanage;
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
 * This class holds the steps run when a production plan is transferred. They stamp the transfer
 * code on lpn and material-load records, write bs_mo_tf_mtrl rows, and move posts on and off line.
 */
public class MasSmartTranService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private MesPostService mesPostService;

    @Autowired
    private MesPostCommonService mesPostCommonService;

    //==============lpn================
    /**
     *转移生产计划时更新领料记录的转移单号
     * @param params
     * @param row
     */
    private void saveMaterialBsMnLpn(DataRow params, DataRow row){
        // Server time is used rather than the local clock, so updated_date follows the database.
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow moHd = (DataRow) row.getObject("mo_hd",DataRow.class);
        int calResType = moHd.getInt("cal_res_type");

        final DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mn_code",params.getObject("mo_code"));
        temp.setObject("tf_code",row.getObject("tf_code"));
        temp.setObject("updated_by",requestHelper.getUser().getUserCode());
        temp.setObject("updated_date",startTime);

        String sql = "update bs_mn_lpn set tf_code=:tf_code,updated_by=:updated_by,updated_date =:updated_date \n" +
                "where org_code =:org_code and mn_code =:mn_code and tf_code is null ";
        String s = "select lpn_id from bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and tf_code is null ";
        // The wp_code and wu_code filters narrow both statements only when cal_res_type is 2.
        // Otherwise every untransferred lpn row of the plan gets the transfer code.
        if(2 == calResType){
            if(params.existsAndNotEmpty("wp_code")){
                sql += "and wp_code=:wp_code";
                s += "and wp_code=:wp_code";
                temp.setObject("wp_code",params.getObject("wp_code"));
            }
            if(params.existsAndNotEmpty("wu_code")){
                sql += " and wu_code=:wu_code";
                s += " and wu_code=:wu_code";
                temp.setObject("wu_code",params.getObject("wu_code"));
            }
        }

        DataTable dts = masterDaoHelper.select(s,temp);
        if(dts.isEmpty()){
            return;
        }

        int update = masterDaoHelper.update(sql,temp);
        // The update reuses the select's filters, so the number of rows it changes must equal the
        // number just selected. Any difference, for example a row whose tf_code was set between
        // the two statements, aborts with the zero-rows message even when some rows changed.
        if(update != dts.size()){
            String msg = messageHelper.getAsFormat("common.zero.row.affected",new Object[]{"bs_mn_lpn"});
            throw new BusinessException(msg);
        }
    }

    /**
     * 生产转移生产计划生成mo_tf_mtrl
     * @param params
     * @param row
     */
    private void saveMaterialTbResult(DataRow params, DataRow row){
        DataTable tbResult = (DataTable) row.getObject("tb_result", DataTable.class);

        // For each result row, bs_mn_lpn is updated before its bs_mo_tf_mtrl record is inserted.
        tbResult.forEach(b -> {
            saveMaterialTbResultBml(params,row,b);
            saveMaterialTbResultBmtm(params,row,b);
        });
    }

    /**
     * 保存生产计划需要新增的领料记录
     * @param params
     * @param row
     */
    private void saveMaterialTbResultbmtm(DataRow params,DataRow row){
        if(row.notExists("tb_result_db")){
            return ;
        }

        DataTable tbResultDb = (DataTable) row.getObject("tb_result_db", DataTable.class);

        if(tbResultDb.isEmpty()){
            return ;
        }

        // A single row with an empty mo_code is treated as no data, so nothing is inserted.
        if(tbResultDb.size() == 1){
            if(tbResultDb.get(0).existsAndIsEmpty("mo_code")){
                return;
            }
        }

        DataRow moHd = (DataRow) row.getObject("mo_hd",DataRow.class);
        DataRow moHdNew = (DataRow) row.getObject("mo_hd_new",DataRow.class);
        DataTable adds = new DataTable();
        // org_code comes from the source header and prod_code from the new header, with mn_inc
        // fixed at 0 and lpn_id "-". All rows go into one insert call.
        tbResultDb.forEach(b->{
            DataRowImpl add = new DataRowImpl();
            adds.add(add);

            add.setObject("bs_mo_tf_mtrl_id",uuidHelper.next());
            add.setObject("org_code",moHd.getObject("org_code"));
            add.setObject("mo_code",b.getObject("mo_code"));
            add.setObject("mn_inc",0);
            add.setObject("prod_code",moHdNew.getObject("prod_code"));
            add.setObject("lpn_id","-");
            add.setObject("wp_code",b.getObject("wp_code"));
            add.setObject("wu_code",b.getObject("wu_code"));
            add.setObject("pl_code",b.getObject("pl_code"));
            add.setObject("dev_code",b.getObject("dev_code"));
            add.setObject("sub_code",b.getObject("sub_code"));
            add.setObject("pos_code",b.getObject("pos_code"));
            add.setObject("pos_type",b.getObject("pos_type"));
            add.setObject("lpn_mp_stat",0);
            add.setObject("mtrl_code",b.getObject("mtrl_code"));
            add.setObject("is_main",b.getObject("is_main"));
            add.setObject("main_code",b.getObject("main_code"));
            add.setObject("tf_code",row.getObject("tf_code"));
            add.setObject("tf_m_stat",4);
            add.setObject("is_auto_bind","n");
            add.setObject("is_check_qty","n");

        });

        masterDaoHelper.insertTable("bs_mo_tf_mtrl",adds.getRows());
    }

    private void saveMaterialTbResultBmtm(DataRow params, DataRow row, DataRowImpl b) {
        DataRow moHd = (DataRow) row.getObject("mo_hd",DataRow.class);
        DataRow add = new DataRowImpl();

        add.setObject("bs_mo_tf_mtrl_id",uuidHelper.next());
        add.setObject("org_code",params.getObject("org_code"));
        add.setObject("mo_code",params.getObject("mo_code"));
        add.setObject("prod_code",moHd.getObject("prod_code"));
        add.setObject("is_auto_bind","n");

        // This is the same tf_m_stat to lpn_mp_stat table as in saveMaterialTbResultBml.
        if(1 == b.getInt("tf_m_stat")){
            add.setObject("lpn_mp_stat",4);
        }else if(2 == b.getInt("tf_m_stat")){
            add.setObject("lpn_mp_stat",1);
        }else if(3 == b.getInt("tf_m_stat")){
            add.setObject("lpn_mp_stat",6);
        }else if(5 == b.getInt("tf_m_stat")){
            add.setObject("lpn_mp_stat",3);
        }

        String[] filed = new String[]{"mn_inc", "wp_code", "wu_code", "pl_code", "dev_code", "sub_code", "pos_code",
                "pos_type", "check_cause", "is_check_qty", "mp_stat_t", "pos_code_t", "sub_code_t",
                "mo_code_t", "dev_code_t", "pl_code_t", "wu_code_t", "wp_code_t", "remain_qty",
                "loss_qty", "used_qty", "tf_m_stat", "tf_code", "lpn_id", "lpn", "mtrl_code", "is_main", "main_code"
                ,"main_code_t"};

        // Only the listed fields are copied from the result row. The later steps then override
        // tf_code with the row's transfer code when present and fill mo_code_t from the source key
        // mn_code_t.
        BsUtils.copyNotBlankValue(b,add,filed);


        if(row.existsAndNotEmpty("tf_code")){
            add.setObject("tf_code",row.getObject("tf_code"));
        }

        if(b.existsAndNotEmpty("mn_code_t")){
            // The source row names the target plan mn_code_t, while bs_mo_tf_mtrl stores it as
            // mo_code_t.
            add.setObject("mo_code_t",b.getObject("mn_code_t"));
        }

        masterDaoHelper.insertTable("bs_mo_tf_mtrl",add);
    }

    private void saveMaterialTbResultLog(DataRow params, DataRow row, DataRow stockUp,DataRow dataRow){
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code",params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code","EVT_MES00006");
        bsLogDto.getBody().setObject("mtrl_code",dataRow.getObject("mtrl_code"));

        bsLogDto.getBody().setObject("mo_code",params.getObject("mo_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
        otherBsLogRow.setObject("old_lpn",dataRow.getObject("lpn"));
        otherBsLogRow.setObject("old_lpn_id",dataRow.getObject("lpn_id"));

        otherBsLogRow.setObject("old_is_useup",stockUp.getObject("old_is_useup"));
        otherBsLogRow.setObject("is_useup",stockUp.getObject("is_useup"));
        bsService.insertBsLog(bsLogDto);
    }

    private void saveMaterialTbResultBml(DataRow params, DataRow row, DataRowImpl b) {
        DataRow moHd = (DataRow) row.getObject("mo_hd",DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        String sql = "select main_code_t,mn_inc,org_code,mn_code,lpn_id, lpn, out_store_code, out_storeloc_code, mtrl_code,\n" +
                "main_code, is_main, mtrl_spcl, lotno, sku_code, is_cmp_sku,\n" +
                "lpn_init_qty, lpn_out_stat, lpn_mp_stat, is_rcv, rcv_by, rcv_date,\n" +
                "is_wrqueue, bk_qty, bk_by, bk_date, lbk_qty, bk_type, is_rc,\n" +
                "in_store_code, remain_qty, mn_out_way, is_out_qc, userrt_initqty,\n" +
                "overbk_qty, wp_code, pl_code, dev_code, wu_code, sub_code, pos_code,\n" +
                "pos_type, dosage, is_bind, feeder_code, bind_by, bind_date, unbind_by,\n" +
                "unbind_date, ld_by, ld_date, lld_qty, ud_by, ud_date, lud_qty, mn_code_t,\n" +
                "wp_code_t, pl_code_t, dev_code_t, wu_code_t, sub_code_t, pos_code_t,\n" +
                "mp_stat_t, is_auto_bind, is_check_qty, check_cause, is_online_check, \n"+
                "online_check_by, online_check_date, tf_code, tf_m_stat from bs_mn_lpn \n" +
                "where mn_src_type =2 and org_code =:org_code and mn_code =:mn_code and mn_inc =:mn_inc ";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mn_code",params.getObject("mo_code"));
        temp.setObject("mn_inc",b.getObject("mn_inc"));
        DataTable dts = masterDaoHelper.select(sql,temp);

        DataTable ups = new DataTable();
        // Each old_ key carries the value read from bs_mn_lpn next to the new value taken from b,
        // one update row per matching lpn record. The mn_inc filter in the query ties the records
        // to this result row.
        dts.forEach(k -> {

            DataRowImpl up = new DataRowImpl();
            ups.add(up);

            up.setObject("old_org_code",params.getObject("org_code"));
            up.setObject("old_mn_src_type",2);
            up.setObject("old_mn_code",params.getObject("mo_code"));
            up.setObject("old_tf_code",k.getObject("tf_code"));
            up.setObject("old_mn_inc",k.getObject("mn_inc"));
            up.setObject("tf_code",row.getObject("tf_code"));

            up.setObject("old_mp_stat_t",k.getObject("mp_stat_t"));
            up.setObject("mp_stat_t",b.getObject("mp_stat_t"));

            up.setObject("old_tf_m_stat",k.getObject("tf_m_stat"));
            up.setObject("tf_m_stat",b.getObject("tf_m_stat"));

            // tf_m_stat maps to lpn_mp_stat as 1→4, 2→1, 3→6, 5→3. The same table is in
            // saveMaterialTbResultBmtm, so change both together. Any other tf_m_stat leaves
            // lpn_mp_stat unset.
            if(b.getInt("tf_m_stat") == 1){
                up.setObject("lpn_mp_stat",4);
            }else if(b.getInt("tf_m_stat") == 2){
                up.setObject("lpn_mp_stat",1);
            }else if(b.getInt("tf_m_stat") == 3){
                up.setObject("lpn_mp_stat",6);
            }else if(b.getInt("tf_m_stat") == 5){
                up.setObject("lpn_mp_stat",3);
            }

            // old_lpn_mp_stat is recorded only when a new lpn_mp_stat was derived, so the pair is
            // always set together or not at all.
            if(up.exists("lpn_mp_stat")){
                up.setObject("old_lpn_mp_stat",k.getObject("lpn_mp_stat"));
            }

            up.setObject("old_mn_code_t",k.getObject("mn_code_t"));
            up.setObject("mn_code_t",b.getObject("mn_code_t"));

            up.setObject("old_wp_code_t",k.getObject("wp_code_t"));
            up.setObject("wp_code_t",b.getObject("wp_code_t"));

            up.setObject("old_wu_code_t",k.getObject("wu_code_t"));
            up.setObject("wu_code_t",b.getObject("wu_code_t"));

            up.setObject("old_pl_code_t",k.getObject("pl_code_t"));
            up.setObject("pl_code_t",b.getObject("pl_code_t"));

            up.setObject("old_dev_code_t",k.getObject("dev_code_t"));
            up.setObject("dev_code_t",b.getObject("dev_code_t"));

            up.setObject("old_sub_code_t",k.getObject("sub_code_t"));
            // sub_code_t takes b's value if given. If b has dev_code_t but no sub_code_t, it
            // becomes "-". If neither is given, the key is left out.
            if(b.existsAndNotEmpty("sub_code_t")){
                up.setObject("sub_code_t",b.getObject("sub_code_t"));
            }else if(b.existsAndNotEmpty("dev_code_t")){
                up.setObject("sub_code_t","-");
            }

            up.setObject("old_pos_code_t",k.getObject("pos_code_t"));
            up.setObject("pos_code_t",b.getObject("pos_code_t"));

            up.setObject("old_main_code_t",k.getObject("main_code_t"));
            up.setObject("main_code_t",b.getObject("main_code_t"));

            up.setObject("old_is_check_qty",k.getObject("is_check_qty"));
            up.setObject("is_check_qty",b.getObject("is_check_qty"));

            up.setObject("old_check_cause",k.getObject("check_cause"));
            up.setObject("check_cause",b.getObject("check_cause"));

            // Work-unit reassignment happens only for cal_res_type 2, the same case in which the
            // lpn update filters by work unit.
            if(calResType == 2){
                saveMaterialTbResultBmlWu(params, b, k, up);
            }


        });

        if(ups.isNotEmpty()){
            masterDaoHelper.updateTable("bs_mn_lpn",ups.getRows());
        }

        //判断是否用完
        if(b.getInt("tf_m_stat") == 5){
            DataRow stockUp = new DataRowImpl();
            DataRow dataRow = new DataRowImpl();
            dataRow.setObject("model_code", "bs_lpn_stock");
            dataRow.setObject("org_code", params.getObject("org_code"));
            dataRow.setObject("lpn_id",b.getObject("lpn_id"));
            dataRow.setLong("check_type",1L);
            dataRow = checkHelper.checkData(dataRow);
            if("n".equals(dataRow.getString("is_useup"))){
                stockUp.setObject("old_lpn_id",dataRow.getObject("lpn_id"));
                stockUp.setObject("old_is_useup", dataRow.getObject("is_useup"));
                stockUp.setObject("is_useup", "y");
                masterDaoHelper.updateTable("bs_lpn_stock",stockUp);
                saveMaterialTbResultLog(params,row,stockUp,dataRow);
            }
        }

    }

    /**
     * 工序物料转移时不同工单工序相同物料处理
     * @param params
     * @param b
     * @param k
     * @param up
     */
    private void saveMaterialTbResultBmlWu(DataRow params, DataRowImpl b, DataRowImpl k, DataRow up) {
        // Reassignment applies only to tf_m_stat 2 with tf_mo_stat 1. Otherwise, or when no
        // candidate row is found, wp_code and wu_code stay as they are.
        if(2 == b.getInt("tf_m_stat")){
            // Candidates are the material locations of the plan joined to the newest progress row
            // per route step and work unit (highest seq). Only non-cancelled rows count, with
            // is_ngdeal_wp 'n' and is_rnd_wp_type 1, and wp_stat must not be 4.
            String sql1 = "select mtrl_code,a.wp_code,b.wu_code,b.wp_stat\n" +
                    "from (\n" +
                    "  select mtrl_code,wp_code  \n" +
                    "  from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code group by mtrl_code,wp_code) a \n" +
                    "  inner join (\n" +
                    "   select wp_code,wp_stat,wu_code\n" +
                    "   from ( \n" +
                    "      select c.wp_code,b.wu_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id,b.wu_code order by b.mo_tpwp_id, b.wu_code,b.seq desc) rw\n" +
                    "    from bs_mo a \n" +
                    "      inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                    "      inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id \n" +
                    "    where a.org_code=:org_code  and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and c.is_rnd_wp_type=1 and b.is_cancel = 'n' \n" +
                    "   ) x where rw=1 \n" +
                    "  ) b on a.wp_code=b.wp_code\n" +
                    "where b.wp_stat <>4\n";
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code",params.getObject("org_code"));
            temp.setObject("mo_code",params.getObject("mo_code"));
            DataTable dsWu = masterDaoHelper.select(sql1,temp);
            if(params.getInt("tf_mo_stat") == 1){
                List<DataRowImpl> wus = (List<DataRowImpl>) dsWu.stream().filter(j -> j.getString("mtrl_code").equals(k.getString("mtrl_code"))).collect(Collectors.toList());
                if(!wus.isEmpty()){
                    // The first choice is a work unit in the requested wp_code that differs from
                    // the record's own. Failing that, any row for the material with a different
                    // work unit, together with its process, is taken. In both cases the first
                    // match wins.
                    List<DataRowImpl> wus1 = wus.stream().filter(o -> o.getString("wp_code").equals(params.getString("wp_code"))
                            && !o.getString("wu_code").equals(k.getString("wu_code"))).collect(Collectors.toList());
                    if(!wus1.isEmpty()){
                        up.setObject("old_wp_code",k.getObject("wp_code"));
                        up.setObject("wp_code",params.getObject("wp_code"));
                        up.setObject("old_wu_code",k.getObject("wu_code"));
                        up.setObject("wu_code",wus1.get(0).getObject("wu_code"));
                    }else{
                        List<DataRowImpl> wus2 = wus.stream().filter(o -> o.getString("mtrl_code").equals(k.getString("mtrl_code"))
                                && !o.getString("wu_code").equals(k.getString("wu_code"))).collect(Collectors.toList());
                        if(!wus2.isEmpty()){
                            up.setObject("old_wp_code",k.getObject("wp_code"));
                            up.setObject("wp_code",wus2.get(0).getObject("wp_code"));
                            up.setObject("old_wu_code",k.getObject("wu_code"));
                            up.setObject("wu_code",wus2.get(0).getObject("wu_code"));
                        }
                    }
                }
            }
        }
    }


    /**
     * 更新领料单
     * @param params
     * @param row
     */
    private void saveMaterialMmml(DataRow params, DataRow row){
        DataRow moHd = (DataRow) row.getObject("mo_hd",DataRow.class);
        int calResType = moHd.getInt("cal_res_type");

        String sql = "select global_id,tf_code from mes_mo_mtrl_ld\n" +
                "where org_code=:org_code and mo_code=:mo_code and tf_code is null ";

        final DataRow temp = new DataRowImpl();
        temp.setObject("org_code",params.getObject("org_code"));
        temp.setObject("mo_code",params.getObject("mo_code"));

        // Unlike the lpn update, wp_code narrows this query for any cal_res_type, while wu_code
        // counts only when cal_res_type is 2. The update below repeats the same filters so it
        // touches the selected rows.
        if(params.existsAndNotEmpty("wp_code")){
            temp.setObject("wp_code",params.getObject("wp_code"));
            sql += " and wp_code=:wp_code ";
        }

        if(params.existsAndNotEmpty("wu_code") && 2 == calResType){
            temp.setObject("wu_code",params.getObject("wu_code"));
            sql += " and wu_code=:wu_code ";
        }

        DataTable dts = masterDaoHelper.select(sql,temp);
        if(dts.isEmpty()){
            return;
        }

        String upSql = "update mes_mo_mtrl_ld set tf_code=:tf_code,updated_by =:updated_by,updated_date=:updated_date \n" +
                " where org_code=:org_code and mo_code=:mo_code and tf_code is null ";
        final DataRow up = new DataRowImpl();
        up.setObject("org_code",params.getObject("org_code"));
        up.setObject("mo_code",params.getObject("mo_code"));
        up.setObject("tf_code",row.getObject("tf_code"));
        up.setObject("updated_by",requestHelper.getUser().getUserCode());
        up.setObject("updated_date",masterDaoHelper.getServerDateTime());

        if(params.existsAndNotEmpty("wp_code")){
            up.setObject("wp_code",params.getObject("wp_code"));
            upSql += " and wp_code=:wp_code ";
        }

        if(params.existsAndNotEmpty("wu_code") && 2 == calResType){
            up.setObject("wu_code",params.getObject("wu_code"));
            upSql += " and wu_code=:wu_code ";
        }

        int update = masterDaoHelper.update(upSql,up);
        // This only checks that some row changed, not that the count matches the rows selected.
        if(update == 0){
            String msg = messageHelper.getAsFormat("common.zero.row.affected",new Object[]{"mes_mo_mtrl_ld"});
            throw new BusinessException(msg);
        }
    }


    //========转移后目标岗位上岗===================
    private void checkPostDownTfPtl(DataRow params,DataRow row){

        DataTable dsPostLd = (DataTable) row.getObject("post_tf_list",DataTable.class);

        List<String> puList = new ArrayList<>();
        dsPostLd.forEach(b -> {
            // Each pstld_user is put on line only once. Their first row supplies the process, work
            // unit and post.
            if(puList.contains(b.getString("pstld_user")))
                return;

            puList.add(b.getString("pstld_user"));
            DataRow temp = new DataRowImpl();
            temp.setObject("aorg_code",params.getObject("org_code"));
            // The user goes on line on the target plan mo_code_t, and the check runs before the
            // save.
            temp.setObject("amo_code",params.getObject("mo_code_t"));
            temp.setObject("awp_code",b.getObject("wp_code"));
            temp.setObject("awu_code",b.getObject("wu_code"));
            temp.setObject("aps_code",b.getObject("ps_code"));
            temp.setObject("aem_code",b.getObject("pstld_user"));
            temp.setObject("ais_em_skip","y");

            if(params.existsAndNotEmpty("tf_code")){
                temp.setObject("atf_code",params.getObject("tf_code"));
            }

            mesPostService.checkMesPostOnLine(temp);
            mesPostService.saveMesPostOnLine(temp);
        });
    }

    //=====================转移后始发岗位下班================
    private void checkPostDownTfDpl(DataRow params, DataRow row) {
        DataTable dsPostLd = (DataTable) row.getObject("ds_post_ld", DataTable.class);
        // Unlike the on-line step, rows are not deduplicated by user, so every row starts its own
        // off-line call on the source mo_code.
        dsPostLd.forEach(b -> {
            DataRow t = new DataRowImpl();
            t.setObject("aorg_code", params.getObject("org_code"));
            t.setObject("amo_code", params.getObject("mo_code"));
            t.setObject("aem_code", b.getObject("pstld_user"));
            if (b.existsAndNotEmpty("wp_code")) {
                t.setObject("awp_code", b.getObject("wp_code"));
            }
            if (b.existsAndNotEmpty("wu_code")) {
                t.setObject("awu_code", b.getObject("wu_code"));
            }
            if(params.existsAndNotEmpty("tf_code")){
                t.setObject("atf_code",params.getObject("tf_code"));
            }
            // When the row gives no post_deal_type, deal type 1 is used.
            if (b.existsAndNotEmpty("post_deal_type")) {
                t.setObject("apost_deal_type", b.getObject("post_deal_type"));
            } else {
                t.setObject("apost_deal_type", 1);
            }
            mesPostCommonService.mesPostOffLineByScope(t);
        });
    }
}
