package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtPreTranService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Picks at most one target station for one source reel and passes it to addAlist. Stations are
     * compared by dev_code, pos_code and sub_code joined into one string.
     */
    private void mergeMoTfTmsTmSub(DataRowImpl tbReSultSub, DataRow params) {
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        //1.直接使用sku换盘
        String isUseSku = tbReSultSub.getString("is_use_sku");
        if ("y".equals(isUseSku)) {
            preTfGetTmSkuMtrlLoc(tbReSultSub, params);
            DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
            // A SKU-matching station is taken directly only when exactly one remains; zero or
            // several fall through to the station matching below.
            if (tbTmSub.size() == 1) {
                addAlist(tbReSultSub, tbTmSub.get(0), row);
                return;
            }
        }
        //2.判断现有站位表是否有相同站位
        DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
        for (int i = 0; i < tbTmSub.size(); i++) {
            String m3 = tbReSultSub.getString("dev_code");
            String m4 = tbReSultSub.getString("pos_code");
            String m5 = tbReSultSub.getString("sub_code");
            String n3 = tbTmSub.get(i).getString("dev_code");
            String n4 = tbTmSub.get(i).getString("pos_code");
            String n5 = tbTmSub.get(i).getString("sub_code");
            String t1 = m3 + m4 + m5;
            String t2 = n3 + n4 + n5;
            if (t1.equals(t2)) {
                //判断是否换过站位置,以及是否已经拆盘 或者 绑定的物料
                DataTable alist = (DataTable) row.getObject("alist", DataTable.class);
                AtomicBoolean flagAlist = new AtomicBoolean(true);
                alist.forEach(k -> {
                    String k3 = k.getString("dev_code");
                    String k4 = k.getString("pos_code");
                    String k5 = k.getString("sub_code");
                    String temp2 = k3 + k4 + k5;
                    if (t2.equals(temp2)) {
                        flagAlist.set(false);
                    }
                });
                int lpnMpStat = tbReSultSub.getInt("lpn_mp_stat");
                // A station already in alist is still reused when the reel has lpn_mp_stat 2 or is
                // bound.
                if (flagAlist.get() || 2 == lpnMpStat || "y".equals(tbReSultSub.getString("is_bind"))) {
                    addAlist(tbReSultSub, tbTmSub.get(i), row);
                    return;
                }
            }
        }
        // 3.取第一个未使用的站位，都已使用则取最后一个
        for (int i = 0; i < tbTmSub.size(); i++) {
            String m3 = tbTmSub.get(i).getString("dev_code");
            String m4 = tbTmSub.get(i).getString("pos_code");
            String m5 = tbTmSub.get(i).getString("sub_code");
            DataTable alist = (DataTable) row.getObject("alist", DataTable.class);
            AtomicBoolean flagAlist = new AtomicBoolean(true);
            String tempAlist1 = m3 + m4 + m5;
            alist.forEach(k -> {
                String k3 = k.getString("dev_code");
                String k4 = k.getString("pos_code");
                String k5 = k.getString("sub_code");
                String temp2 = k3 + k4 + k5;
                if (tempAlist1.equals(temp2)) {
                    flagAlist.set(false);
                }
            });
            // If every station is already in alist, the last one is used. An empty tb_tm_sub adds
            // nothing.
            if (flagAlist.get() || tbTmSub.size() - 1 == i) {
                addAlist(tbReSultSub, tbTmSub.get(i), row);
                return;
            }
        }
    }


    /**
     * Drops stations that cannot take this reel. With a station SKU, the reel's material plus that
     * SKU must occur in tm_mn_opts, the SKU attributes must not differ, and for is_led materials
     * with bsp024 equal to 1 the reel's supplier must occur among the matching options.
     */
    private DataTable preTfGetTmSkuMtrlLoc(DataRowImpl tbReSultSub, DataRow params) {
        preTfGetTmSkuMtrlLocParams(params);
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        DataTable tmMnOpts = (DataTable) row.getObject("tm_mn_opts", DataTable.class);
        DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
        int mesp0121 = row.getInt("mesp_0121");
        DataTable tbTmSubResult = new DataTable();
        // Candidates are copied into a separate table and removed only from that copy, so the
        // forEach over tb_tm_sub never changes the table it iterates.
        tbTmSubResult.addRows(tbTmSub.getRows());
        tbTmSub.forEach(b -> {
            if (b.existsAndNotEmpty("sku_code")) {
                String tempMtrlSku = tbReSultSub.getString("mtrl_code") + b.getString("sku_code");
                List<DataRowImpl> list = tmMnOpts.stream().filter(k -> {
                    return tempMtrlSku.equals((k.existsAndNotEmpty("mtrl_code")
                                ? k.getString("mtrl_code")
                                : "")
                                + k.getString("sku_code"));
                }).collect(Collectors.toList());
                if (list.isEmpty()) {
                    tbTmSubResult.remove(b);
                    return;
                }
                // 拆盘建议时，不能使用SKU属性不一致的料
                DataTable dsTmOpts = new DataTable();
                dsTmOpts.addRows(list);
                DataRow inParams = DataRowImpl.create();
                inParams.setObject("aorg_code", tbReSultSub.getObject("org_code"));
                inParams.setObject("amtrl_code", tbReSultSub.getObject("mtrl_code"));
                inParams.setObject("ato_sku_code", b.getObject("sku_code"));
                inParams.setObject("afm_sku_code", tbReSultSub.getObject("sku_code"));
                DataTable dsDiffSkuValue = this.bsService.bsGetDiffSkuValue(inParams);
                if (dsDiffSkuValue.isNotEmpty()) {
                    tbTmSubResult.remove(b);
                    return;
                }
                //当排阻器时判断供应商是否一致
                if ("y".equals(b.getString("is_led"))) {
                    //系统参数是否启用排阻供应商校验
                    int bsp024Val = this.bsOrgPrmService.getInt(tbReSultSub.getString("org_code"), "bsp024", true);
                    if (bsp024Val == 1) {
                        //根据原始物料条码资讯拿到供应商
                        String sql = "select sup_code from bs_lpn_stock where lpn_id  =:lpn_id ";
                        DataRow temp1 = new DataRowImpl();
                        temp1.setObject("lpn_id", tbReSultSub.getObject("lpn_id"));
                        DataRow dataRow = masterDaoHelper.selectOne(sql, temp1);
                        // If the reel has no bs_lpn_stock row, the supplier check is skipped and
                        // the station is kept.
                        if (null != dataRow) {
                            String supCode = dataRow.existsAndNotEmpty("sup_code") ? dataRow.getString("sup_code") : "";
                            List<DataRowImpl> list1 = dsTmOpts.stream().filter(k -> {
                                return (k.existsAndNotEmpty("sup_code") ? k.getString("sup_code") : "").equals(supCode);
                            }).collect(Collectors.toList());
                            if (list1.isEmpty()) {
                                tbTmSubResult.remove(b);
                            }
                        }
                    }
                }
            } else {
                //根据站位表替换料号，过滤自己
                DataTable list  = BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true);
                // Without a station SKU, the station is dropped when the tm_mn_opts lookup by the
                // reel's material returns rows.
                if (list.isNotEmpty()) {
                    tbTmSubResult.remove(b);
                } else {
                    // Otherwise the station is kept when the reel has no SKU or mesp_0121 is 2,
                    // and dropped in every other case.
                    if (tbReSultSub.notExistsOrIsEmpty("sku_code")) {
                        return;
                    }
                    boolean f1 = 2 == mesp0121;
                    if (f1) {
                        return;
                    }
                    tbTmSubResult.remove(b);
                }
            }
        });
        // The filtered table replaces tb_tm_sub in row, so later reads of tb_tm_sub see only the
        // surviving stations.
        row.setObject("tb_tm_sub", tbTmSubResult);
        return tbTmSubResult;
    }

    private void preTfGetTmSkuMtrlLocParams(DataRow params) {
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        this.checkHelper.checkParams(row, new String[] { "tm_mn_opts", "tb_tm_sub", "mesp_0121" }, 0x5L);
    }

    /**
     * Adds to tb_tm_sub the tb_tm rows for the reel's material whose material and main_code pair
     * occurs in tm_mn. An empty tm_mn adds nothing. The reel's mtrl_code must be non-null.
     */
    private void mergeMoTfTmsSub(DataRowImpl tbReSultSub, DataRow row) {
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tbTm = (DataTable) row.getObject("tb_tm", DataTable.class);
        DataTable tmMn = (DataTable) row.getObject("tm_mn", DataTable.class);
        DataTable temp = new DataTable();
        // An existing tb_tm_sub is appended to rather than replaced, so rows build up across calls
        // on the same row.
        if (row.notExists("tb_tm_sub")) {
            row.setObject("tb_tm_sub", temp);
        }
        tbTm.forEach(b -> {
            if (mtrlCode.equals(b.getString("mtrl_code"))) {
                String mainCode1 = b.getString("main_code");
                String temp1 = mtrlCode + mainCode1;
                if (tmMn.isNotEmpty()) {
                    Map<String, Boolean> m = new HashMap<>();
                    m.put(temp1, Boolean.TRUE);
                    boolean f = false;
                    for (DataRowImpl k : tmMn.getRows()) {
                        String temp2 = k.getString("mtrl_code") + k.getString("main_code");
                        if (m.containsKey(temp2)) {
                            f = true;
                            break;
                        }
                    }
                    if (f) {
                        ((DataTable) row.getObject("tb_tm_sub", DataTable.class)).add(b);
                    }
                }
            }
        });
    }


    /**
     * Sets end to "y" to stop merging this material. Each of tm_mn and fm_mn stops it when bsp0001
     * is 0 and a main_code group holding the material has two or more rows, or when any row of the
     * material has not_merge "y". This method only sets the flag and never clears it.
     */
    private void mergeMoTfTmsTactics(DataRowImpl tbReSultSub, DataRow row) {
        DataRow bsPhaseFmHd = (DataRow) row.getObject("bs_phase_fm_hd", DataRow.class);
        DataTable tmMn = (DataTable) row.getObject("tm_mn", DataTable.class);
        DataTable fmMn = (DataTable) row.getObject("fm_mn", DataTable.class);
        String orgCode = bsPhaseFmHd.getString("org_code");
        String phaseCode = bsPhaseFmHd.getString("phase_code");
        int bsp001 = this.bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        AtomicInteger countTm = new AtomicInteger(0);
        AtomicInteger countFm = new AtomicInteger(0);
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        if (tmMn.isNotEmpty()) {
            List<DataRowImpl> tmMtrls = tmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code")))
                .collect(Collectors.toList());
            if (!tmMtrls.isEmpty()) {
                for (DataRowImpl d : tmMtrls) {
                    String mainCode = d.getString("main_code");
                    List<DataRowImpl> tmMains = tmMn.stream()
                        .filter(b -> mainCode.equals(b.getString("main_code")))
                        .collect(Collectors.toList());
                    // Example: rows (M1, G1) and (M2, G1) give material M1 a group size of 2.
                    if (tmMains.size() >= 2) {
                        countTm.set(tmMains.size());
                        break;
                    }
                }
            }
            boolean flags = (0 == bsp001 && countTm.get() >= 2);
            if (flags) {
                row.setObject("end", "y");
                return;
            }
            // This not_merge check runs whatever the value of bsp0001.
            List<DataRowImpl> list1 = tmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code"))
                    && "y".equals(b.getString("not_merge")))
                .collect(Collectors.toList());
            if (!list1.isEmpty()) {
                row.setObject("end", "y");
                return;
            }
        }
        if (fmMn.isNotEmpty()) {
            List<DataRowImpl> fmMtrls = fmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code")))
                .collect(Collectors.toList());
            if (!fmMtrls.isEmpty()) {
                for (DataRowImpl d : fmMtrls) {
                    String mainCode = d.getString("main_code");
                    List<DataRowImpl> fmMains = fmMn.stream()
                        .filter(b -> mainCode.equals(b.getString("main_code")))
                        .collect(Collectors.toList());
                    if (fmMains.size() >= 2) {
                        countFm.set(fmMains.size());
                        break;
                    }
                }
            }
            boolean flags = (0 == bsp001 && countFm.get() >= 2);
            if (flags) {
                row.setObject("end", "y");
                return;
            }
            List<DataRowImpl> list2 = fmMn.stream()
                .filter(b -> mtrlCode.equals(b.getString("mtrl_code"))
                    && "y".equals(b.getString("not_merge")))
                .collect(Collectors.toList());
            if (!list2.isEmpty()) {
                row.setObject("end", "y");
                return;
            }
        }
    }

    /**
     * Sets end to "y" when the material is absent from tm_mn or present in tb_bk. It stays unset
     * only when the material is in tm_mn and not in tb_bk.
     */
    private void mergeMoTfTmsTmMnNotTbBk(DataRowImpl tbReSultSub, DataRow row) {
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tmMn = (DataTable) row.getObject("tm_mn", DataTable.class);
        DataTable tbBk = (DataTable) row.getObject("tb_bk", DataTable.class);
        AtomicBoolean t1 = new AtomicBoolean(true);
        AtomicBoolean t2 = new AtomicBoolean(false);
        tmMn.forEach(j -> {
            if (j.get("mtrl_code").equals(mtrlCode)) {
                t1.set(false);
            }
        });
        if (!t1.get()) {
            tbBk.forEach(j -> {
                if (j.get("mtrl_code").equals(mtrlCode)) {
                    t2.set(true);
                }
            });
        }
        if (!t1.get() && !t2.get()) {
            return;
        }
        row.setObject("end", "y");
    }

    private void mergeMoTfTmsTmMn(DataRow params, DataRow row, DataRowImpl ttm) {
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        // The org comes from params while the phase comes from the source MO header.
        int p13 = this.bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        // max(not_merge) over main_code spreads a "y" to every material in the same main group.
        // bsp0001 picks the quantity column: tn_qty when 0, tn_qty_s otherwise. Only rows above
        // zero are kept, and group by removes duplicates.
        String sql =
            "select a.mtrl_code,a.main_code,a.not_merge from (select  \n" + "a.mtrl_code,a.main_code,max(a.not_merge) over(partition by\n"
                + "a.main_code) not_merge,a.tn_qty,a.tn_qty_s from bs_mn_mtrl a\n"
                + "where a.org_code=:forg and a.mn_code=:ttm ) a where case when :p13=0\n"
                + "then a.tn_qty  else a.tn_qty_s end>0 group by a.mtrl_code,a.main_code,a.not_merge";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("ttm", ttm.getObject("mo_code"));
        in.setObject("p13", p13);
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("tm_mn", dts);
    }

    private void mergeMoTfTmsTbTm(DataRow params, DataRow row, DataRow ttm) {
        // sku_code is returned only when is_use_sku is 'y', and that decides the SKU branch in
        // preTfGetTmSkuMtrlLoc. Ordering by dev_code and sub_code sets the order in which stations
        // are appended to tb_tm_sub.
        String sql =
            "select a.global_id,b.mtrl_spcl,a.pl_code,a.wp_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku,\n"
            + " case when b.is_use_sku='y' then a.sku_code else  null end sku_code,\n"
            + " c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n" + "from bs_mo_mtrlloc a \n"
            + " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"
            + " inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" + "where a.org_code=:forg  and c.mo_code=:tm and b.mtrl_spcl in (1,4,5) \n"
            + "order by a.dev_code,a.sub_code";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("tm", ttm.getObject("mo_code"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("tb_tm", dts);
    }

    /**
     * Guarantees tb_tms has at least one row, using "-" as mo_code when no target MO was found.
     */
    private void mergeMoTfForTbTms(DataRow params, DataRow row) {
        DataTable tbTms = (DataTable) row.getObject("tb_tms", DataTable.class);
        if (tbTms.isEmpty()) {
            DataRowImpl temp = new DataRowImpl();
            temp.setObject("mo_code", "-");
            tbTms.add(temp);
        }
    }

    /**
     * Target MOs are looked up only when params has a non-empty tm, but the value of tm is never
     * bound. Targets share the source MO's mo_grp, exclude the source itself and are ordered by
     * pbdate.
     */
    private void mergeMoTfTbTms(DataRow params, DataRow row) {
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        String sql =
            "select a.mo_code from bs_mo a \n" + "inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code ";
        if (params.existsAndNotEmpty("tm")) {
            sql = sql
                + " where a.org_code=:org_code and a.mo_stat in (1,2,3,5) and a.mo_grp=:mo_grp and a.mo_code<>:fm order by b.pbdate ";
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("forg"));
            temp.setObject("mo_grp", bsMoFmHd.getObject("mo_grp"));
            temp.setObject("fm", bsMoFmHd.getObject("mo_code"));
            DataTable tbTms = this.masterDaoHelper.select(sql, temp);
            row.setObject("tb_tms", tbTms);
        } else {
            // "where 1=0" yields an empty table rather than null, so tb_tms is always set.
            sql += " where 1=0 ";
            DataTable tbTms = this.masterDaoHelper.select(sql);
            row.setObject("tb_tms", tbTms);
        }
    }

    /**
     * Loads the source MO's reels with lpn_mp_stat 1 or 2 into tb_result in params. This replaces
     * any earlier value, even when the result is empty.
     */
    private void mergeMoTfGetTbResult(DataRow params) {
        // For lpn_mp_stat 2 the remaining quantity comes from the active load record. Within each
        // station the order puts status 2 first, then the latest ld_inc, then bound reels.
        String sql =
            "select a.mn_code_t as mo_code_t,a.mn_code as mo_code,a.wp_code,a.pl_code,a.org_code,b.mtrl_code,\n"
            + "a.global_id,a.is_bind,a.lpn_id,a.lpn,\n" + "a.lpn_mp_stat,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.is_main,a.main_code,c.is_use_sku, \n"
            + "case when c.is_use_sku='y' then b.sku_code else null end sku_code, \n" + "     0 tf_m_stat,c.mtrl_lev,c.mtrl_spcl,a.is_rc,a.tf_code,case when a.lpn_mp_stat=2 then f.remain_qty else a.remain_qty end remain_qty,a.is_check_qty,a.mn_inc,f.ld_inc,f.used_qty,f.loss_qty,c.is_led,c.mtrl_name,c.mtrl_desc,c.munit,a.mn_out_way,a.feeder_code,a.check_cause,att.lpnattr_type   \n"
            + "from bs_mn_lpn a \n" + "    inner join bs_lpn_stock b on a.lpn_id=b.lpn_id and a.org_code=b.org_code\n"
            + "    left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code=c.org_code\n"
            + "    left join bs_dev d  on a.dev_code = d.dev_code and a.org_code=d.org_code\n"
            + "    left join bs_dev_md_pos e on d.dmd_code = e.dmd_code and a.sub_code=e.sub_code and a.pos_code=e.pos_code and a.org_code=e.org_code\n"
            + "    left join mes_mo_mtrl_ld f on a.mn_inc=f.mn_inc and a.org_code=f.org_code and f.ld_stat=1\n" + " left join bs_lpn_attr att on att.lpn_id = a.lpn_id and att.lpnattr_type = 1 \n"
            + "  where a.org_code=:forg and a.mn_code=:fm and a.lpn_mp_stat in(1,2) and a.mtrl_spcl in (1,4,5)  " + "order by a.dev_code,a.sub_code,e.pos_seq,a.lpn_mp_stat desc,f.ld_inc desc,a.is_bind desc";
        DataRow in = new DataRowImpl();
        in.addAll(params, new String[] { "forg", "fm" });
        DataTable dts = this.masterDaoHelper.select(sql, in);
        if (dts.isNotEmpty()) {
            // Target-side fields start empty, with flags set to "n" and mp_stat_t set to 0.
            dts.forEach(b -> {
                b.setNull("mn_code_t");
                b.setNull("wp_code_t");
                b.setNull("pl_code_t");
                b.setNull("dev_code_t");
                b.setNull("sub_code_t");
                b.setNull("pos_code_t");
                b.setNull("pos_type_t");
                b.setObject("mp_stat_t", 0);
                b.setObject("pos_code_final", "n");
                b.setObject("is_auto_bind", "n");
                // is_check_qty and check_cause are reset unless fns_mo_flg holds a value other
                // than "n".
                if (params.notExistsOrIsEmpty("fns_mo_flg")
                    || params.existsAndNotEmpty("fns_mo_flg") && "n".equals(params.getString("fns_mo_flg"))) {
                    b.setObject("is_check_qty", "n");
                    b.setNull("check_cause");
                }
                b.setObject("auto_sl", "n");
                b.setObject("is_check_force", "n");
            });
        }
        params.setObject("tb_result", dts);
    }

}
