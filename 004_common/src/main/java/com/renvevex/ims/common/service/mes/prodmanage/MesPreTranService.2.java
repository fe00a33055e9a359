package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MesPreTranService extends BaseService {
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsService bsService;

    private void mergeMoTfTrTfmStat(DataRow params, DataRow row) {
        final DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            // Only rows still at tf_m_stat 0 are set. tfy 1 or 2 gives 1, 3 or 4 gives 2, and
            // other values leave 0.
            if (b.getInt("tf_m_stat") != 0) return;
            if (1 == params.getInt("tfy") || 2 == params.getInt("tfy"))
                b.setObject("tf_m_stat", 1);
            if (3 == params.getInt("tfy") || 4 == params.getInt("tfy"))
                b.setObject("tf_m_stat", 2);
            // A tb_bk row with the same material forces 1, overriding the value from tfy.
            if (row.exists("tb_bk")) {
                final DataTable tbBk = (DataTable) row.getObject("tb_bk", DataTable.class);
                if (tbBk.isNotEmpty()) {
                    final String mtrlCode = b.getString("mtrl_code");
                    List<DataRowImpl> mtrlBk = tbBk.stream().filter(k -> mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
                    if (mtrlBk.size() > 0) b.setObject("tf_m_stat", 1);
                }
            }
        });
    }

    private void mergeMoTfTmsTbResult(DataRow params) {
        final DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        final DataRow row = (DataRow) params.getObject("row", DataRow.class);
        final DataRow bsMoHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        tbResult.forEach(b -> {
            BigDecimal remainQty = b.getNumeric("remain_qty");
            // Negative remain_qty marks the row for a quantity check. Zero neither flags it nor
            // triggers the load check below.
            if (NumberUtils.less(remainQty, BigDecimal.ZERO)) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.get("mes.msg.0225"));
            }
            final boolean f1 = "y".equals(b.getString("is_rc"));
            final boolean f2 = 0 == bsMoHd.getInt("mo_type") || 3 == bsMoHd.getInt("mo_type");
            final boolean f3 = 2 == bsMoHd.getInt("mo_type") && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code")) && b.notExistsOrIsEmpty("lpnattr_type");
            final boolean f4 = 1 == bsMoHd.getInt("mo_type") && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code"));
            // Stat 1 needs is_rc "y" and one of: mo_type 0 or 3; mo_type 1 with a material other
            // than the header product; or mo_type 2 likewise with no lpnattr_type. Otherwise a row
            // with mn_code_t gets 3, and any other row keeps its stat.
            if (f1 && (f2 || f3 || f4)) b.setObject("tf_m_stat", 1);
            else if (b.existsAndNotEmpty("mn_code_t")) b.setObject("tf_m_stat", 3);
            // Only rows with a positive remainder whose LPN is not yet in mes_mo_mtrl_ld get the
            // load check.
            if (NumberUtils.greater(remainQty, BigDecimal.ZERO) && checkMoLpnLd(params, b)) mergeMoNctlLd(params, b);
        });
    }
    /**
     * True when mes_mo_mtrl_ld has no row for this org (forg), MO (fm) and LPN.
     */
    private boolean checkMoLpnLd(DataRow params, DataRowImpl b) {
        String sql = "select 1 from mes_mo_mtrl_ld where \norg_code =:org_code and mo_code =:mo_code and lpn_id =:lpn_id";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));
        temp.setObject("mo_code", params.getObject("fm"));
        temp.setObject("lpn_id", b.getObject("lpn_id"));
        if (masterDaoHelper.hasData(sql, temp)) return false;
        return true;
    }
    private void mergeMoNctlLd(DataRow params, DataRowImpl b) {
        // Looks for the main location with nctl_ld 'y' for this main_code, narrowed by wp_code
        // only when the row has one. No match means nothing to check.
        String sql = "select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \nwhere org_code =:org_code and mo_code =:mo_code and is_main ='y' and nctl_ld = 'y' and main_code =:main_code ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("main_code", b.getObject("main_code"));
        if (b.existsAndNotEmpty("wp_code")) {
            in.setObject("wp_code", b.getObject("wp_code"));
            sql += " and wp_code=:wp_code ";
        }
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) return;
        String val;
        String sql1 = "select 1 from mes_mo_mtrl_ld where org_code =:org_code and mo_code =:mo_code and mn_inc =:mn_inc ";
        // in is reused; clear drops main_code and wp_code, which sql1 does not bind.
        in.clear();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("mn_inc", b.getObject("mn_inc"));
        // With no load recorded for mn_inc the row is flagged. The message names the LPN when
        // present, else the material.
        if (!masterDaoHelper.hasData(sql1, in)) {
            b.setObject("is_check_qty", "y");
            if (b.existsAndNotEmpty("lpn")) {
                val = checkHelper.getColumnNameAndValue(b, "lpn");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0299", new Object[]{val}));
            } else {
                val = checkHelper.getColumnNameAndValue(b, "mtrl_code");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0299", new Object[]{val}));
            }
        }
    }
    // 当 tb_tms 为空时补一行占位数据
    private void mergeMoTfForTbTms(DataRow row) {
        final DataTable tbTms = (DataTable) row.getObject("tb_tms", DataTable.class);
        if (tbTms.isEmpty()) {
            DataRowImpl temp = new DataRowImpl();
            temp.setObject("mo_code", "-");
            tbTms.add(temp);
        }
    }

    private void mergeMoTfTms(DataRow params, DataRow row, DataRowImpl ttm) {
        // tfy 1 and 4 skip the whole tm stage. The steps run in this order; mergeMoTfGetTmMnOpts
        // fills tm_mn_opts, which the SKU filter later reads.
        if (1 != params.getInt("tfy") && 4 != params.getInt("tfy")) {
            mergeMoTfTmsTbTm(params, row, ttm);
            mergeMoTfTmsTmMn(params, row, ttm);
            mergeMoTfGetTmMnOpts(params, row, ttm);
            mergeMoTfTmsTmTbResult(params, row);
        }
    }

    private void mergeMoTfGetTmMnOpts(DataRow params, DataRow row, DataRowImpl ttm) {
        String orgCode = params.getString("forg");
        String sql = "select mtrl_code,sku_code,sup_code \nfrom bs_mn_opts \nwhere org_code=:org_code and mn_code=:tm \nand sku_mn_qty>0 and sku_code is not null ";
        DataRow in = new DataRowImpl();
        // The tm row's mo_code serves as mn_code. Only options with positive sku_mn_qty and a
        // sku_code are loaded.
        in.setObject("tm", ttm.getString("mo_code"));
        in.setObject("org_code", orgCode);
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mn_opts", dts);
    }

    private void mergeMoTfTmsTmTbResult(DataRow params, DataRow row) {
        final DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        final DataTable alist = new DataTable();
        // A fresh alist per call, so duplicate picks are avoided only among result rows of this
        // one pass.
        row.setObject("alist", alist);
        tbResult.forEach(tbReSultSub -> {
            // Rows with mn_code_t take no candidate.
            if (tbReSultSub.existsAndNotEmpty("mn_code_t")) return;

            mergeMoTfTmsTmMnNotTbBk(tbReSultSub, row);
            // An "end" key left in row stops handling of this result row. It is removed at once so
            // it does not also skip the next row.
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            mergeMoTfTmsTactics(tbReSultSub, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            mergeMoTfTmsSub(tbReSultSub, row);
            mergeMoTfTmsTmSub(tbReSultSub, params);
            // Dropped after each result row so a later row never sees this row's candidates.
            row.remove("tb_tm_sub");
        });
    }

    private void mergeMoTfTmsTmSub(DataRowImpl tbReSultSub, DataRow params) {
        final DataRow row = (DataRow) params.getObject("row", DataRow.class);
        String isUseSku = tbReSultSub.getString("is_use_sku");
        if ("y".equals(isUseSku)) {
            preTfGetTmSkuMtrlLoc(tbReSultSub, params);
            DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
            // A single surviving candidate is taken directly, without location matching.
            if (tbTmSub.size() == 1) {
                addAlist(tbReSultSub, tbTmSub.get(0), row);
                return;
            }
        }
        // Read again rather than reused. For is_use_sku "y" the filter above has replaced
        // tb_tm_sub in row with its filtered copy, so both passes work on the survivors. Otherwise
        // the unfiltered table is used.
        DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
        for (int i = 0; i < tbTmSub.size(); i++) {
            String m1 = tbReSultSub.getString("wp_code");
            String m2 = tbReSultSub.getString("wu_code");
            String m3 = tbReSultSub.getString("dev_code");
            String m4 = tbReSultSub.getString("pos_code");

            String n0 = tbTmSub.get(i).getString("mtrl_code");
            String n1 = tbTmSub.get(i).getString("wp_code");
            String n2 = tbTmSub.get(i).getString("wu_code");
            String n3 = tbTmSub.get(i).getString("dev_code");
            String n4 = tbTmSub.get(i).getString("pos_code");
            String n5 = tbTmSub.get(i).getString("main_code");

            String t1 = m1 + m2 + m3 + m4;
            String t2 = n1 + n2 + n3 + n4;
            // First pass: a candidate qualifies only when its wp, wu, dev and pos codes, joined in
            // that order, equal the result row's. The first qualifying candidate not already in
            // alist (keyed by material, those four codes and main_code) is taken. With lpn_mp_stat
            // 2 it is taken even when alist already holds it.
            if (t1.equals(t2)) {
                DataTable alist = (DataTable) row.getObject("alist", DataTable.class);
                AtomicBoolean flagAlist = new AtomicBoolean(true);
                t2 = n0 + t2 + n5;
                if (alist.isNotEmpty()) {
                    for (int k = 0; k < alist.getRows().size(); k++) {
                        String k0 = alist.get(k).getString("mtrl_code");
                        String k1 = alist.get(k).getString("wp_code");
                        String k2 = alist.get(k).getString("wu_code");
                        String k3 = alist.get(k).getString("dev_code");
                        String k4 = alist.get(k).getString("pos_code");
                        String k5 = alist.get(k).getString("main_code");
                        String temp2 = k0 + k1 + k2 + k3 + k4 + k5;
                        if (t2.equals(temp2))
                            flagAlist.set(false);
                    }
                }
                final int lpnMpStat = tbReSultSub.getInt("lpn_mp_stat");
                if (flagAlist.get() || 2 == lpnMpStat) {
                    addAlist(tbReSultSub, tbTmSub.get(i), row);
                    return;
                }
            }
        }

        // Second pass, reached only when the first pass took nothing. The first candidate not yet
        // in alist wins; if all are already there, the last one is used. So a non-empty tb_tm_sub
        // always gives exactly one addAlist call, and an empty one gives none.
        for (int i = 0; i < tbTmSub.size(); i++) {
            String m0 = tbTmSub.get(i).getString("mtrl_code");
            String m1 = tbTmSub.get(i).getString("wp_code");
            String m2 = tbTmSub.get(i).getString("wu_code");
            String m3 = tbTmSub.get(i).getString("dev_code");
            String m4 = tbTmSub.get(i).getString("pos_code");
            String m5 = tbTmSub.get(i).getString("main_code");
            AtomicBoolean flagAlist = new AtomicBoolean(true);
            DataTable alist = (DataTable) row.getObject("alist", DataTable.class);
            String tempAlist1 = m0 + m1 + m2 + m3 + m4 + m5;

            alist.forEach(k -> {
                String k01 = k.getString("mtrl_code");
                String k11 = k.getString("wp_code");
                String k21 = k.getString("wu_code");
                String k31 = k.getString("dev_code");
                String k41 = k.getString("pos_code");
                String k51 = k.getString("main_code");
                String temp21 = k01 + k11 + k21 + k31 + k41 + k51;
                if (tempAlist1.equals(temp21)) flagAlist.set(false);
            });
            if (flagAlist.get() || tbTmSub.size() - 1 == i) {
                addAlist(tbReSultSub, tbTmSub.get(i), row);
                return;
            }
        }
    }

    //获取tm任务单lpn的sku和物料(SKU列为空时，直接携带过来.)
    private DataTable preTfGetTmSkuMtrlLoc(DataRowImpl tbReSultSub, DataRow params) {
        preTfGetTmSkuMtrlLocParams(params);
        final DataRow row = (DataRow) params.getObject("row", DataRow.class);
        final DataTable tmMnOpts = (DataTable) row.getObject("tm_mn_opts", DataTable.class);
        final DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
        int mesp0121 = row.getInt("mesp_0121");
        // Works on a copy so rows can be removed while tb_tm_sub is iterated. The copy replaces
        // tb_tm_sub in row at the end and is also returned.
        DataTable tbTmSubResult = new DataTable();
        tbTmSubResult.addRows(tbTmSub.getRows());
        tbTmSub.forEach(b -> {
            if (b.existsAndNotEmpty("sku_code")) {
                String tempMtrlSku = tbReSultSub.getString("mtrl_code")+ b.getString("sku_code");
                // A candidate with a SKU must match an option row on material and SKU joined
                // together. An option with no material counts as empty text.
                List<DataRowImpl> list = tmMnOpts.stream().filter(k -> tempMtrlSku.equals((k.existsAndNotEmpty("mtrl_code") ? k.getString("mtrl_code") : "") + k.getString("sku_code"))).collect(Collectors.toList());
                if (list.isEmpty()) {
                    tbTmSubResult.remove(b);
                    return;
                }
                DataTable dsTmOpts = new DataTable();
                dsTmOpts.addRows(list);
                DataRow inParams = DataRowImpl.create();
                inParams.setObject("aorg_code", tbReSultSub.getObject("org_code"));
                inParams.setObject("amtrl_code", tbReSultSub.getObject("mtrl_code"));
                inParams.setObject("ato_sku_code", b.getObject("sku_code"));
                inParams.setObject("afm_sku_code", tbReSultSub.getObject("sku_code"));
                // Any row returned for moving from the result's SKU to the candidate's SKU drops
                // the candidate.
                final DataTable dsDiffSkuValue = bsService.bsGetDiffSkuValue(inParams);
                if (dsDiffSkuValue.isNotEmpty()) {
                    tbTmSubResult.remove(b);
                    return;
                }
                if ("y".equals(b.getString("is_led"))) {
                    // For an is_led candidate with org parameter bsp024 = 1, the LPN's stock
                    // supplier must appear on one matched option row, with empty equal to empty.
                    // No stock row for the LPN keeps the candidate.
                    final int bsp024Val = bsOrgPrmService.getInt(tbReSultSub.getString("org_code"), "bsp024", true);
                    if (bsp024Val == 1) {
                        String sql = "select sup_code from bs_lpn_stock where lpn_id  =:lpn_id ";
                        DataRow temp1 = new DataRowImpl();
                        temp1.setObject("lpn_id", tbReSultSub.getObject("lpn_id"));
                        DataRow dataRow = masterDaoHelper.selectOne(sql, temp1);
                        if (null != dataRow) {
                            String supCode = dataRow.existsAndNotEmpty("sup_code") ? dataRow.getString("sup_code") : "";
                            List<DataRowImpl> list1 = dsTmOpts.stream().filter(k -> (k.existsAndNotEmpty("sup_code") ? k.getString("sup_code") : "").equals(supCode)).collect(Collectors.toList());
                            if (list1.isEmpty()) tbTmSubResult.remove(b);
                        }
                    }
                }
            } else {
                // A SKU-less candidate is dropped when commonKey finds options for this material.
                // Otherwise it is kept if the result row has no SKU or mesp_0121 is 2, and dropped
                // in every other case.
                DataTable list = BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true);
                if (list.isNotEmpty()) {
                    tbTmSubResult.remove(b);
                    return;
                }
                if (tbReSultSub.notExistsOrIsEmpty("sku_code")) return;
                final boolean f1 = 2 == mesp0121;
                if (f1) return;
                tbTmSubResult.remove(b);
            }
        });
        row.setObject("tb_tm_sub", tbTmSubResult);
        return tbTmSubResult;
    }

    private void preTfGetTmSkuMtrlLocParams(DataRow params) {
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        checkHelper.checkParams(row, new String[]{"tm_mn_opts", "tb_tm_sub", "mesp_0121"}, 5L);
    }

    private void mergeMoTfTmsTmSubDel(DataRowImpl tbReSultSub, DataRow params) {
        final DataRow row = (DataRow) params.getObject("row", DataRow.class);
        final DataTable tmMnOpts = (DataTable) row.getObject("tm_mn_opts", DataTable.class);
        DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
        int mesp0121 = row.getInt("mesp_0121");
        final boolean f1 = 2 == mesp0121;
        // With mesp_0121 2, tb_tm_sub is left as it is when neither the candidates nor this
        // material's option rows carry any SKU. Empty tables count as carrying none.
        if (f1) {
            final boolean f2 =
                    tbTmSub.isNotEmpty() ?
                            tbTmSub.stream().filter(b -> b.notExistsOrIsEmpty("sku_code")).collect(Collectors.toList())
                                    .size() != tbTmSub.size() ?
                                    false :
                                    true :
                            true;

            final boolean f3 =
                    tmMnOpts.isNotEmpty() ?
                            BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true).isNotEmpty() ?
                                    BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true)
                                            .stream().filter(b -> b.notExistsOrIsEmpty("sku_code")).collect(Collectors.toList())
                                            .size() != BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true).size() ?
                                            false :
                                            true :
                                    true :
                            true;

            if (f1 && f2 && f3) return;
        }
        // In every other case tb_tm_sub is replaced by a new table filled below, which may end up
        // empty.
        final DataTable temp = new DataTable();
        row.setObject("tb_tm_sub", temp);
        final boolean d1 = 1 == mesp0121;
        if (d1) {
            // mesp_0121 1 with a SKU-less result row keeps only SKU-less candidates and skips the
            // checks below.
            if (tbReSultSub.notExistsOrIsEmpty("sku_code")) {
                tbTmSub.forEach(b -> {
                    if (b.notExistsOrIsEmpty("sku_code")) temp.add(b);
                });
                return;
            }
            // 提取带有sku的值
            final DataTable tbTmsubTemps = new DataTable();
            // Adding and then removing leaves only candidates with a sku_code. If none remain,
            // tb_tm_sub stays empty.
            tbTmSub.forEach(b -> {
                tbTmsubTemps.add(b);
                if (b.notExistsOrIsEmpty("sku_code")) tbTmsubTemps.remove(b);
            });
            if (tbTmsubTemps.isEmpty()) return;
            tbTmSub = tbTmsubTemps;
        }
        final String skuCode = tbReSultSub.getString("sku_code");
        queryMnOptsTm(params);
        tbTmSub.forEach(b -> {
            DataRow inParams = DataRowImpl.create();
            inParams.setObject("aorg_code", tbReSultSub.getObject("org_code"));
            inParams.setObject("amtrl_code", tbReSultSub.getObject("mtrl_code"));
            inParams.setObject("ato_sku_code", b.getObject("sku_code"));
            inParams.setObject("afm_sku_code", skuCode);
            // Added first and taken out again on any failed check, so only passing candidates
            // stay.
            temp.add(b);
            DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);
            if (dataTable.isNotEmpty()) {
                temp.remove(b);
                return;
            }
            if ("y".equals(b.getString("is_led"))) {
                int bsp024Val = bsOrgPrmService.getInt(tbReSultSub.getString("org_code"), "bsp024", true);
                if (bsp024Val == 1) {
                    String sql = "select sup_code from bs_lpn_stock where lpn_id  =:lpn_id ";
                    DataRow temp1 = new DataRowImpl();
                    temp1.setObject("lpn_id", tbReSultSub.getObject("lpn_id"));
                    DataRow dataRow = masterDaoHelper.selectOne(sql, temp1);
                    // Here a missing stock row, or no mn_opts_tm rows, drops the candidate. A
                    // match needs the result's SKU, its material and the stock supplier on one
                    // option row.
                    if (null == dataRow) {
                        temp.remove(b);
                        return;
                    }
                    final String supCode = dataRow.getString("sup_code");
                    final String mtrlCode = tbReSultSub.getString("mtrl_code");
                    if (row.notExistsOrIsEmpty("mn_opts_tm")) {
                        temp.remove(b);
                        return;
                    }
                    final DataTable mnOptsTm = (DataTable) row.getObject("mn_opts_tm", DataTable.class);
                    if (mnOptsTm.isEmpty()) {
                        temp.remove(b);
                        return;
                    }
                    final List<DataRowImpl> sups =
                            mnOptsTm.stream().filter(k -> skuCode.equals(k.getString("sku_code")) && mtrlCode.equals(k.getString("mtrl_code")) && supCode.equals(k.getString("sup_code"))).collect(Collectors.toList());
                    if (sups.isEmpty()) temp.remove(b);
                }
            }
        });
    }

    private void queryMnOptsTm(DataRow params) {
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        // Cached in row under mn_opts_tm. An empty earlier result counts as missing, so it is
        // queried again.
        if (row.existsAndNotEmpty("mn_opts_tm")) {
            return;
        }
        String sql = "select org_code, mn_code, seq, sub_seq, mtrl_code, lotno, sku_code,\n" +
                "  sku_grp_code, sup_code, sku_mn_qty, audit_uncmp_qty, audit_cmp_qty \n  from bs_mn_opts where org_code =:org_code and mn_code =:mn_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));
        // mn_code comes from params "tm", not from the tm row.
        temp.setObject("mn_code", params.getObject("tm"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("mn_opts_tm", dts);
    }
}
