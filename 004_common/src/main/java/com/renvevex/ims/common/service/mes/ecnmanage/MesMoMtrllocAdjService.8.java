package com.renvevex.ims.common.service.mes.ecnmanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adjusts an order's standard material locations and the lots tied to them when material moves
 * between processes.
 */
public class MesMoMtrllocAdjService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsService bsService;

    /**
     * Moves a main code's material, for one order, from wp_code_old to wp_code_new: reassigns
     * active lots, merges or moves locations, updates dosages on lots and pickings, and retargets
     * status-6 lots. Reads org_code, mo_code, wp_code_old, wp_code_new, mtrl_code, dosage,
     * phase_code and phase_type from params.
     */
    private void updateBsMnLpnByWpMtrlAdjust(DataRow params) {
        String aorgCode = params.getString("org_code");
        String amoCode = params.getString("mo_code");
        String awpCodeNew = params.getString("wp_code_new");
        // Dosage of the moved location; added to any location already on the new process.
        BigDecimal dosageOld = params.getNumeric("dosage");
        //查询当前工单批号主信息
        String sql = """
                select a.mtrl_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.dosage,a.sku_code,a.wp_code,
                a.wu_code,a.is_cmp_sku,a.mn_inc,a.org_code,a.lpn_id,a.lpn,a.mn_code,a.lpn_mp_stat,
                b.sku_code sku_code_1
                from bs_mn_lpn a
                inner join bs_lpn_stock b on a.lpn_id = b.lpn_id
                where
                  a.org_code =:org_code
                  and a.mn_code =:mo_code
                  and a.wp_code =:wp_code_old
                  and a.main_code =:mtrl_code
                  and a.lpn_mp_stat = 1""";

        // Active lots (lpn_mp_stat 1) of this main code on the old process, with the stock SKU as
        // sku_code_1.
        DataTable dsLpn = masterDaoHelper.select(sql, params);

        //查询当前MO能用的标准用料
        sql = """
                select global_id,mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,pos_code,mtrl_code,is_main,
                main_code,dosage,point_str,sku_code,pos_type,fed_desc,top_dosage,bot_dosage,fbl_cmp,nctl_ld,verb_code,pole_value,
                track_num,is_mixed,locgrp_flag,prod_dosage,remark,created_by,created_date,updated_by,updated_date from bs_mo_mtrlloc
                where
                  org_code =:org_code
                  and mo_code =:mo_code
                  and main_code =:mtrl_code
                  and wp_code <>:wp_code_old
                order by
                  case when wp_code =:wp_code_new then 0 else 1 end""";
        // Rows on the new process sort first, so the first location of a material, which supplies
        // wuCode and the non-SKU target, is on the new process whenever one exists there.
        DataTable dsMtrlLoc = masterDaoHelper.select(sql, params);
        DataTable dsOpts = new DataTable();
        // Only a value of 2 turns on the option check; otherwise dsOpts stays empty and no
        // location matches an option.
        int mesp0121Value = bsPhasePrmService.getInt(params.getString("org_code"), params.getString("phase_code"), "mesp0121", true);
        boolean mesp0121Bool = 2 == mesp0121Value;
        if (mesp0121Bool) {
            String sqlOpts = """
                      select distinct a.mtrl_code,b.main_code from bs_mn_opts a   
                      inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mn_code=b.mn_code 
                      and a.seq=b.seq where a.org_code=:org_code and a.mn_code=:mo_code and a.sku_mn_qty>0
                    and a.sku_code is not null and b.created_date between :date1 and :date2""";
            DataRow bsMo = getBsMo(aorgCode, amoCode);
            DataRow p = DataRowImpl.create();
            p.setString("org_code", aorgCode);
            p.setString("mo_code", amoCode);
            // Options created from one day before the order to one day after now, e.g. order
            // created on day 10 and run on day 20 gives days 9 to 21.
            p.setObject("date1", DateTimeUtils.addDays(bsMo.getDate("created_date"), -1));
            p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            dsOpts = masterDaoHelper.select(sqlOpts, p);
        }
        //当前批号存在
        if (dsLpn.isNotEmpty()) {
            //查询相关工序对应的wu_code
            sql = """
                    select distinct a.wp_code, b.wu_code
                    from bs_mo_tpwp a
                    left join bs_mo_sched_wp b on a.mo_tpwp_id = b.mo_tpwp_id
                    where
                      a.org_code =:org_code
                      and a.mo_code =:mo_code
                      and a.wp_code in (:wp_code_list)
                      and case when b.is_cancel is null then N'n' else b.is_cancel end ='n'""";
            // The left join, with a null is_cancel read as 'n', keeps processes that have no
            // schedule row; their wu_code is null.
            DataRow tpwpParam = DataRowImpl.create();
            tpwpParam.setString("org_code", aorgCode);
            tpwpParam.setString("mo_code", amoCode);
            // Keeps one location per distinct wp_code; the new process is added after, and a
            // repeat in the IN list does no harm.
            List<String> wpCodeList = dsMtrlLoc.stream().collect(Collectors.collectingAndThen(Collectors.toCollection(()
                    -> new TreeSet<>(Comparator.comparing(o -> o.getString("wp_code")))), ArrayList::new))
                    .stream().map(item -> item.getString("wp_code")).collect(Collectors.toList());
            wpCodeList.add(params.getString("wp_code_new"));
            tpwpParam.setObject("wp_code_list", wpCodeList);
            DataTable dsWu = masterDaoHelper.select(sql, tpwpParam);
            // Both checks raise the same message: first when none of the processes is found, then
            // when the new process itself is missing.
            BusinessAssertion.isFalse(dsWu.isEmpty(), messageHelper.getAsFormat("mes.msg.0767", awpCodeNew, amoCode));
            //判断当前工序是否存在
            DataRow dsWuWpCodeRow = dsWu.stream().filter(item -> StringUtils.equals(item.getString("wp_code"), awpCodeNew)).findFirst().orElse(null);
            BusinessAssertion.isFalse(dsWuWpCodeRow == null, messageHelper.getAsFormat("mes.msg.0767", awpCodeNew, amoCode));
            boolean dsMtrlLocBool = dsMtrlLoc.stream().anyMatch(item -> StringUtils.equals(item.getString("wp_code"), awpCodeNew));

            //当前工序存在于标准用料中
            if (dsMtrlLocBool) {
                //当前待更新的物料主码
                String amtrlCode = dsLpn.get(0).getString("mtrl_code");
                //筛选这个物料主码所相关的物料 实际批号和标准用料
                List<DataRowImpl> dsSubLpn = dsLpn.stream().filter(item -> StringUtils.equals(item.getString("mtrl_code"), amtrlCode)).collect(Collectors.toList());
                List<DataRowImpl> dsSubMtrlLoc = dsMtrlLoc.stream().filter(item -> StringUtils.equals(item.getString("mtrl_code"), amtrlCode)).collect(Collectors.toList());
                //存在该物料的标准用料
                if (!dsSubMtrlLoc.isEmpty()) {
                    //根据第一条记录的wp_code取出wu_code
                    String wuCode = null;
                    Iterator<DataRowImpl> rowIt = dsSubMtrlLoc.iterator();
                    if (rowIt.hasNext()) {
                        var dr = rowIt.next();
                        // wuCode stays null when the first location's process has no row in dsWu.
                        DataRow dsWuWuCodeRow = dsWu.stream().filter(item -> StringUtils.equals(item.getString("wp_code"), dr.getString("wp_code"))).findFirst().orElse(null);
                        if (dsWuWuCodeRow != null) {
                            wuCode = dsWuWuCodeRow.getString("wu_code");
                        }
                    }
                    //取出当前待更新的物料主信息
                    DataRow bsMtrl = getBsMtrl(aorgCode, amtrlCode);
                    //启用SKU更新
                    if ("y".equals(bsMtrl.getString("is_use_sku"))) {
                        for (DataRow lpnRow : dsSubLpn) {
                            DataTable dsSku = new DataTable();
                            for (DataRow subMtrlloc : dsSubMtrlLoc) {
                                boolean match = dsOpts.stream().anyMatch(opts -> opts.getString("mtrl_code").equals(subMtrlloc.getString("mtrl_code"))
                                        && opts.getString("main_code").equals(subMtrlloc.getString("main_code")));
                                // With mesp0121 at 2, a location without sku_code whose mtrl_code
                                // and main_code pair is not among the order options is taken
                                // without any SKU comparison.
                                if (mesp0121Bool && !match && subMtrlloc.existsAndIsNull("sku_code")) {
                                    String awpCode = subMtrlloc.getString("wp_code");
                                    String aisCmpSku = "n";
                                    if (subMtrlloc.existsAndNotEmpty("sku_code") && StringUtils.equals(subMtrlloc.getString("sku_code"), lpnRow.getString("sku_code_1"))) {
                                        aisCmpSku = "y";
                                    }
                                    updateBsMnLpnBySubMtrlLoc(lpnRow, subMtrlloc, awpCode, wuCode, aisCmpSku);
                                    break;
                                } else {
                                    DataRow dataRow = DataRowImpl.create();
                                    dataRow.setString("aorg_code", aorgCode);
                                    dataRow.setString("amtrl_code", amtrlCode);
                                    dataRow.setString("ato_sku_code", subMtrlloc.getString("sku_code"));
                                    dataRow.setString("afm_sku_code", lpnRow.getString("sku_code_1"));
                                    // An empty difference result means the lot's stock SKU fits
                                    // this location, so the lot moves there and the search stops.
                                    dsSku = bsService.bsGetDiffSkuValue(dataRow);
                                    if (dsSku.isEmpty()) {
                                        String awpCode = subMtrlloc.getString("wp_code");
                                        String aisCmpSku = "n";
                                        if (subMtrlloc.existsAndNotEmpty("sku_code") && StringUtils.equals(subMtrlloc.getString("sku_code"), lpnRow.getString("sku_code_1"))) {
                                            aisCmpSku = "y";
                                        }
                                        updateBsMnLpnBySubMtrlLoc(lpnRow, subMtrlloc, awpCode, wuCode, aisCmpSku);
                                        break;
                                    }
                                }
                            }
                            // dsSku holds only the last comparison made for this lot; non-empty
                            // means the lot did not fit the last location tried.
                            if (dsSku.isNotEmpty()) {
                                updateBsMnLpn(lpnRow);
                            }
                        }
                    } else {
                        //非启用SKU更新
                        for (DataRow subLpn : dsSubLpn) {
                            // Without SKU control every lot takes the first location, which is on
                            // the new process when one exists there.
                            updateBsMnLpnBySubLpn(dsSubMtrlLoc.get(0), subLpn, wuCode);
                        }
                    }

                } else {
                    //没有该物料的标准用料
                    dsSubLpn.forEach(this::updateBsMnLpn);
                }
            } else {
                //当前工序不存在于标准用料中
                //当前工序所对应的wu_code
                String awuCode = dsWuWpCodeRow.getString("wu_code");

                //遍历批号
                dsLpn.forEach(lpnRow -> {
                    updateBsMnLpnByWpCodeAndWuCode(lpnRow, awpCodeNew, awuCode);
                });
            }
        }

        BigDecimal dosage = dosageOld;
        //工单标准用料更新用量
        List<DataRowImpl> collect = dsMtrlLoc.stream().filter(r -> r.getString("wp_code").equals(awpCodeNew)).collect(Collectors.toList());
        //新工序下没有标准用料时，将原工序的标准用料改到新工序
        if (collect.isEmpty()) {
            // Once these rows carry the new process code, the later query on wp_code_old no longer
            // returns them, so the second move block finds nothing to do.
            DataTable newDsMtrlLoc = getBsMoMtrllocByWpCodeOld(params);
            newDsMtrlLoc.forEach(item -> {
                DataRow p = DataRowImpl.create();
                p.setObject("wp_code", params.getString("wp_code_new"));
                p.setObject("old_wp_code", item.getString("wp_code"));
                p.setObject("old_mtrlloc_id", item.getObject("old_mtrlloc_id"));
                masterDaoHelper.updateTable("bs_mo_mtrlloc", p);
            });
        }
        for (DataRow row : collect) {
            DataRow updateBsMoMtrlloc = DataRowImpl.create();
            // The new process keeps its own dosage plus the moved one, e.g. 2 there and 3 moved
            // gives 5; with several rows, the last sum is the one later updates use.
            dosage = NumberUtils.add(row.getNumeric("dosage"), dosageOld);
            updateBsMoMtrlloc.setObject("dosage", dosage);
            updateBsMoMtrlloc.setObject("old_dosage", row.getObject("dosage"));
            updateBsMoMtrlloc.setObject("old_org_code", row.getObject("org_code"));
            updateBsMoMtrlloc.setObject("old_mo_code", row.getObject("mo_code"));
            updateBsMoMtrlloc.setObject("old_mtrl_code", row.getObject("mtrl_code"));
            updateBsMoMtrlloc.setObject("old_mtrlloc_id", row.getObject("mtrlloc_id"));
            masterDaoHelper.updateTable("bs_mo_mtrlloc", updateBsMoMtrlloc);
        }

        //工单批号用量更新
        sql = """
                select a.mtrl_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.dosage,a.sku_code,a.wp_code,
                a.wu_code,a.is_cmp_sku,a.mn_inc,a.org_code,a.lpn_id,a.lpn,a.mn_code,a.lpn_mp_stat, 
                b.sku_code sku_code_1
                from bs_mn_lpn a
                inner join bs_lpn_stock b on a.lpn_id = b.lpn_id
                where
                  a.org_code =:org_code
                  and a.mn_code =:mo_code
                  and a.wp_code =:wp_code_new
                  and a.main_code =:mtrl_code
                  and a.lpn_mp_stat = 1""";
        dsLpn = masterDaoHelper.select(sql, params);
        for (DataRow dataRow : dsLpn.getRows()) {
            DataRow updateBsMnLpn = DataRowImpl.create();
            // Every active lot on the new process gets the same dosage.
            updateBsMnLpn.setObject("dosage", dosage);
            updateBsMnLpn.setObject("old_dosage", dataRow.getObject("dosage"));
            updateBsMnLpn.setObject("old_mn_inc", dataRow.getObject("mn_inc"));
            masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);
        }
        //工单领料用量更新
        sql = """
                select dosage,ld_inc from mes_mo_mtrl_ld 
                where org_code =:org_code
                and mo_code =:mo_code
                and wp_code =:wp_code_new
                and main_code =:mtrl_code
                and ld_stat =1""";
        // Pickings with ld_stat 1 on the new process get the same dosage as the lots.
        DataTable mtrlLdTable = masterDaoHelper.select(sql, params);
        for (DataRow dataRow : mtrlLdTable.getRows()) {
            DataRow updateP = DataRowImpl.create();
            updateP.setObject("dosage", dosage);
            updateP.setObject("old_dosage", dataRow.getObject("dosage"));
            updateP.setObject("old_ld_inc", dataRow.getObject("ld_inc"));
            masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateP);
        }

        // 获取原标准用料，并从原标准用料中删除在其他工序下已存在的相同bs_mo_mtrlloc
        DataTable newDsMtrlLoc = getBsMoMtrllocByWpCodeOld(params);
        if (newDsMtrlLoc.isNotEmpty()) {
            // When no other process has locations for this main code, every old-process row is
            // moved with its dosage left as is.
            if (dsMtrlLoc.isNotEmpty()) {
                //遍历要移位的标准用料，如果用料已经存在其他工序下，就直接删除，不存在，就将旧的标准用料改为新的
                for (DataRow row : newDsMtrlLoc.getRows()) {
                    // A location counts as already present when another process of the order has
                    // the same mtrl_code and main_code; dsMtrlLoc never holds old-process rows, so
                    // a row cannot match itself.
                    boolean anyMatch = dsMtrlLoc.stream().anyMatch(b -> b.getString("mtrl_code")
                            .equals(row.getString("mtrl_code")) && b.getString("main_code")
                            .equals(row.getString("main_code")));
                    if (anyMatch) {
                        // 在其他工序中有,直接删除
                        masterDaoHelper.deleteTable("bs_mo_mtrlloc", row);
                        // 阶段类型为5时同时删除bs_mo_mtrlloc_mas中的记录
                        if (5 == params.getInt("phase_type")) {
                            masterDaoHelper.deleteTable("bs_mo_mtrlloc_mas", row);
                        }
                    } else {
                        DataRow p = DataRowImpl.create();
                        // Moved rows take the summed dosage from above, or the moved dosage when
                        // the new process had none.
                        p.setObject("dosage", dosage);
                        p.setObject("wp_code", params.getString("wp_code_new"));
                        p.setObject("old_dosage", row.getNumeric("dosage"));
                        p.setObject("old_wp_code", row.getString("wp_code"));
                        p.setObject("old_mtrlloc_id", row.getObject("old_mtrlloc_id"));
                        masterDaoHelper.updateTable("bs_mo_mtrlloc", p);
                    }
                }
            } else {
                newDsMtrlLoc.forEach(item -> {
                    DataRow p = DataRowImpl.create();
                    p.setObject("wp_code", params.getString("wp_code_new"));
                    p.setObject("old_wp_code", item.getString("wp_code"));
                    p.setObject("old_mtrlloc_id", item.getObject("old_mtrlloc_id"));
                    masterDaoHelper.updateTable("bs_mo_mtrlloc", p);
                });
            }
        }

        //新工序存在有效进度记录时，更新批号的目标工序和wu_code
        String sqlWu = """
                select max(wu_code) wu_code from (
                select b.*,row_number() over(partition by a.mo_tpwp_id,b.wu_code order by b.mo_tpwp_id,b.wu_code,b.seq desc)  rw
                from bs_mo_tpwp a 
                  left join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id and a.org_code=b.org_code and a.mo_code=b.mo_code
                where a.org_code=:org_code
                  and a.mo_code=:mo_code
                  and a.wp_code=:wp_code_new
                ) x where rw=1
                  and  is_cancel='n'
                  and wp_stat<>4""";
        // Keeps the latest progress row (highest seq) per process task and wu_code, drops
        // cancelled ones and wp_stat 4, and max picks a single wu_code.
        DataRow dataRow = masterDaoHelper.selectOne(sqlWu, params);
        // An aggregate with no matching rows yields a null wu_code, so both cases skip the update.
        if (dataRow != null && dataRow.existsAndNotEmpty("wu_code")) {
            // Retargets lots with lpn_mp_stat 6 still aimed at the old process, only for materials
            // that have a location on the new process.
            String sqlUp = """
                    update bs_mn_lpn a set wp_code_t=:wp_code_new,wu_code_t=:awu_code 
                    where org_code=:org_code and mn_code_t=:mo_code 
                    and wp_code_t=:wp_code_old and lpn_mp_stat=6 
                    and exists(select 1 from bs_mo_mtrlloc x where a.org_code=x.org_code 
                    and a.mtrl_code=x.mtrl_code and x.mo_code=:mo_code and x.main_code=:mtrl_code and x.wp_code=:wp_code_new) 
                    and created_date between :date1 and :date2""";
            DataRow p = DataRowImpl.create();
            p.setObject("wp_code_new", params.getObject("wp_code_new"));
            p.setObject("awu_code", dataRow.getObject("wu_code"));
            p.setObject("org_code", params.getObject("org_code"));
            p.setObject("mo_code", params.getObject("mo_code"));
            p.setObject("wp_code_old", params.getObject("wp_code_old"));
            p.setObject("mtrl_code", params.getObject("mtrl_code"));
            // Limits the update to lots created from 360 days ago to one day ahead.
            p.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -360));
            p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            masterDaoHelper.update(sqlUp, p);
        }
    }

    /**
     * 根据原工序和原主码获取标准用料
     */
    private DataTable getBsMoMtrllocByWpCodeOld(DataRow params) {
        // mtrlloc_id is read as old_mtrlloc_id so a row can serve directly as the update key or as
        // the row to delete.
        String sql = """
                select mtrlloc_id old_mtrlloc_id,org_code,mo_code,wp_code,pl_code,dev_code,sub_code,
                pos_code,mtrl_code,is_main,main_code,dosage,point_str,sku_code,pos_type,
                fed_desc,top_dosage,bot_dosage,nctl_ld,verb_code,pole_value,track_num,
                is_mixed,locgrp_flag,prod_dosage,fbl_cmp from bs_mo_mtrlloc
                where
                  org_code =:org_code
                  and mo_code =:mo_code
                  and main_code =:mtrl_code
                  and wp_code = :wp_code_old""";
        return masterDaoHelper.select(sql, params);
    }

    /**
     * Copies the location's placement, dosage and SKU onto the lot, then writes event EVT_MES00009
     * with both new and previous values.
     */
    private void updateBsMnLpnBySubMtrlLoc(DataRow row, DataRow subMtrlloc, String awpCode, String wuCode, String aisCmpSku) {
        DataRow updateBsMnLpn = DataRowImpl.create();
        updateBsMnLpn.setObject("dev_code", subMtrlloc.getObject("dev_code"));
        updateBsMnLpn.setObject("sub_code", subMtrlloc.getObject("sub_code"));
        updateBsMnLpn.setObject("pos_code", subMtrlloc.getObject("pos_code"));
        updateBsMnLpn.setObject("pos_type", subMtrlloc.getObject("pos_type"));
        updateBsMnLpn.setObject("dosage", subMtrlloc.getObject("dosage"));
        updateBsMnLpn.setObject("sku_code", subMtrlloc.getObject("sku_code"));
        updateBsMnLpn.setObject("wp_code", awpCode);
        updateBsMnLpn.setObject("wu_code", wuCode);
        updateBsMnLpn.setObject("is_cmp_sku", aisCmpSku);
        // Fields with the old_ prefix carry the lot's current values; plain names carry the new
        // ones.
        updateBsMnLpn.setObject("old_dev_code", row.getObject("dev_code"));
        updateBsMnLpn.setObject("old_sub_code", row.getObject("sub_code"));
        updateBsMnLpn.setObject("old_pos_code", row.getObject("pos_code"));
        updateBsMnLpn.setObject("old_pos_type", row.getObject("pos_type"));
        updateBsMnLpn.setObject("old_dosage", row.getObject("dosage"));
        updateBsMnLpn.setObject("old_sku_code", row.getObject("sku_code"));
        updateBsMnLpn.setObject("old_wp_code", row.getObject("wp_code"));
        updateBsMnLpn.setObject("old_wu_code", row.getObject("wu_code"));
        updateBsMnLpn.setObject("old_is_cmp_sku", row.getObject("is_cmp_sku"));
        updateBsMnLpn.setObject("old_mn_inc", row.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", updateBsMnLpn);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", row.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00009");
        bsLogDto.getBody().setObject("lpn_id", row.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", row.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", row.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", row.getString("mn_code"));

        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
        // mn_inc only identifies the lot, so it is left out of the log.
        updateBsMnLpn.remove("old_mn_inc");
        otherBsLogRow.addAll(updateBsMnLpn);
        bsService.insertBsLog(bsLogDto);
    }

}
