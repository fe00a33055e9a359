package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MasPreTranService extends BaseService {
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsService bsService;

    /**
     * 校验 tb_result 各行的剩余数量并设置 tf_m_stat
     */
    private void mergeMoTfTmsTbResult(DataRow params) {
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        DataRow bsMoHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        // For each result row: flag a negative remain_qty, set tf_m_stat, then check one-time
        // issue only for a positive quantity on an LPN not yet issued to the order.
        tbResult.forEach(b -> {
            BigDecimal remainQty = b.getNumeric("remain_qty");
            if (NumberUtils.less(remainQty, BigDecimal.ZERO)) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.get("mes.msg.0225"));
            }

            boolean f1 = "y".equals(b.getString("is_rc"));
            boolean f2 = 0 == bsMoHd.getInt("mo_type") || 3 == bsMoHd.getInt("mo_type");
            boolean f3 = 2 == bsMoHd.getInt("mo_type")
                    && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code"))
                    && b.notExistsOrIsEmpty("lpnattr_type");
            boolean f4 = 1 == bsMoHd.getInt("mo_type")
                    && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code"));
            // Status 1 wins over 3. A row matching neither keeps whatever tf_m_stat it had.
            // Example: is_rc y with mo_type 0 or 3 gives 1 whatever the material; with mo_type 1
            // only when mtrl_code differs from prod_code.
            if (f1 && (f2 || f3 || f4)) {
                b.setObject("tf_m_stat", 1);
            } else if (b.existsAndNotEmpty("mn_code_t")) {
                b.setObject("tf_m_stat", 3);
            }
            // The short-circuit limits the database checks to rows with remain_qty above zero; a
            // zero quantity is neither flagged nor checked.
            if (NumberUtils.greater(remainQty, BigDecimal.ZERO) && checkMoLpnLd(params, b)) {
                mergeMoNctlLd(params, b);
            }
        });
    }

    /**
     * 该 LPN 在工单领料记录中不存在时返回 true
     */
    private boolean checkMoLpnLd(DataRow params, DataRowImpl b) {
        // Returns true when no issue record exists for this LPN on the order.
        String sql = "select 1 from mes_mo_mtrl_ld where \n" +
                "org_code =:org_code and mo_code =:mo_code and lpn_id =:lpn_id";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));
        temp.setObject("mo_code", params.getObject("fm"));
        temp.setObject("lpn_id", b.getObject("lpn_id"));
        if (masterDaoHelper.hasData(sql, temp)) {
            return false;
        }
        return true;
    }

    /**
     * 检查主物料或更换的主物料是否为一次性领料，如果是则，领料单必须刷入条码或LPN单
     */
    private void mergeMoNctlLd(DataRow params, DataRowImpl b) {
        String sql = "select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \n" +
                "where org_code =:org_code and mo_code =:mo_code and is_main ='y' and nctl_ld = 'y' and main_code =:main_code ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("main_code", b.getObject("main_code"));
        // wp_code narrows the query only when the row has one; otherwise any work plant matches.
        if (b.existsAndNotEmpty("wp_code")) {
            in.setObject("wp_code", b.getObject("wp_code"));
            sql += " and wp_code=:wp_code ";
        }
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        // No one-time main material for this main_code means nothing to check.
        if (null == dataRow) {
            return;
        }
        String sql1 = "select 1 from mes_mo_mtrl_ld where org_code =:org_code and mo_code =:mo_code and mn_inc =:mn_inc ";
        // The same parameter row is reused, so it is cleared to keep main_code and wp_code out of
        // the second query.
        in.clear();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("mn_inc", b.getObject("mn_inc"));
        // Flagged only when no issue record carries this mn_inc; the message names the LPN when
        // present, otherwise the material.
        if (!masterDaoHelper.hasData(sql1, in)) {
            b.setObject("is_check_qty", "y");
            if (b.existsAndNotEmpty("lpn")) {
                String val = checkHelper.getColumnNameAndValue(b, "lpn");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0299", new Object[]{val}));
            } else {
                String val = checkHelper.getColumnNameAndValue(b, "mtrl_code");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0299", new Object[]{val}));
            }
        }
    }

    /**
     * tb_tms 为空时补一行 mo_code 为 "-" 的占位行
     */
    private void mergeMoTfForTbTms(DataRow row) {
        DataTable tbTms = (DataTable) row.getObject("tb_tms", DataTable.class);
        // After this call tb_tms always holds at least one row.
        if (tbTms.isEmpty()) {
            DataRowImpl temp = new DataRowImpl();
            temp.setObject("mo_code", "-");
            tbTms.add(temp);
        }
    }

    /**
     * 获取工序论单的生产投料行
     */
    private void mergeMoTfTms(DataRow params, DataRow row, DataRowImpl ttm) {
        // tfy 1 or 4 skips the whole step.
        if (1 == params.getInt("tfy") || 4 == params.getInt("tfy")) {
            return;
        }
        // Order matters: tm_mn_opts is written by mergeMoTfGetTmMnOpts before the per-result loop,
        // and the substitute check in preTfGetTmSkuMtrlLoc refuses to run without tm_mn_opts,
        // tb_tm_sub and mesp_0121 on the row.
        mergeMoTfTmsTbTm(params, row, ttm);
        mergeMoTfTmsTmMn(params, row, ttm);
        mergeMoTfGetTmMnOpts(params, row, ttm);
        mergeMoTfTmsTmTbResult(params, row);
    }

    private void mergeMoTfGetTmMnOpts(DataRow params, DataRow row, DataRowImpl ttm) {
        String orgCode = params.getString("forg");
        // Only options with a positive sku_mn_qty and a sku_code are loaded, keyed by ttm's
        // mo_code as mn_code.
        String sql = "select mtrl_code,sku_code,sup_code  \n" +
                "from bs_mn_opts \n" +
                "where org_code=:org_code and mn_code=:tm \n" +
                "and sku_mn_qty>0 and sku_code is not null ";
        DataRow in = new DataRowImpl();
        in.setObject("tm", ttm.getString("mo_code"));
        in.setObject("org_code", orgCode);
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mn_opts", dts);
    }

    /**
     * 遍历处理 TbResult
     */
    private void mergeMoTfTmsTmTbResult(DataRow params, DataRow row) {
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        // alist is created fresh per call and collects the chosen candidate for every result row,
        // so later rows see earlier picks when avoiding duplicates.
        DataTable alist = new DataTable();
        row.setObject("alist", alist);
        tbResult.forEach(tbReSultSub -> {
            if (tbReSultSub.existsAndNotEmpty("mn_code_t")) { // 已有 mn_code_t 的行跳过
                return;
            }
            mergeMoTfTmsTmMnNotTbBk(tbReSultSub, row);
            // "end" is a marker left on row by the called method; it is removed here so it does
            // not also stop the next result row.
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
            // tb_tm_sub is dropped after each result row because mergeMoTfTmsSub only creates it
            // when absent; keeping it would carry one row's candidates into the next.
            row.remove("tb_tm_sub");

        });
    }

    /**
     * 获取符合条件的生产投料
     */
    private void mergeMoTfTmsTmSub(DataRowImpl tbReSultSub, DataRow params) {
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        String isUseSku = tbReSultSub.getString("is_use_sku");
        if ("y".equals(isUseSku)) {
            //有开启替代料 需要控制料号替代关系
            preTfGetTmSkuMtrlLoc(tbReSultSub, params);

            //只剩一条时直接加入 alist
            DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
            // With substitutes enabled, a single remaining candidate is taken without the location
            // match.
            if (tbTmSub.size() == 1) {
                //add alist
                addAlist(tbReSultSub, tbTmSub.get(0), row);
                return;
            }
        }
        DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
        // First pass: take the first candidate whose wp_code+wu_code+dev_code+pos_code text equals
        // the result row's and whose full key is not yet in alist. lpn_mp_stat 2 takes it even
        // when it is already in alist.
        for (int i = 0; i < tbTmSub.size(); i++) {
            String m1 = tbReSultSub.getString("wp_code"); //生产工厂
            String m2 = tbReSultSub.getString("wu_code"); //加工单位
            String m3 = tbReSultSub.getString("dev_code"); //加工设备
            String m4 = tbReSultSub.getString("pos_code"); //工位
            String n0 = tbTmSub.get(i).getString("mtrl_code");
            String n1 = tbTmSub.get(i).getString("wp_code"); //生产工厂
            String n2 = tbTmSub.get(i).getString("wu_code"); //加工单位
            String n3 = tbTmSub.get(i).getString("dev_code"); //加工设备
            String n4 = tbTmSub.get(i).getString("pos_code"); //工位
            String n5 = tbTmSub.get(i).getString("main_code");
            // Keys are joined with no separator, so only the joined text is compared; "A"+"BC"
            // equals "AB"+"C", and a null field joins as "null".
            String t1 = m1 + m2 + m3 + m4;
            String t2 = n1 + n2 + n3 + n4;
            if (t1.equals(t2)) {
                DataTable alist = (DataTable) row.getObject("alist", DataTable.class);
                AtomicBoolean flagAlist = new AtomicBoolean(true);
                // Extended to mtrl_code+location+main_code, the same order as k0..k5, so it
                // compares against alist keys.
                t2 = n0 + t2 + n5;
                if (alist.isNotEmpty()) {
                    for (int k = 0; k < alist.getRows().size(); k++) {
                        String k0 = alist.get(k).getString("mtrl_code");
                        String k1 = alist.get(k).getString("wp_code"); //生产工厂
                        String k2 = alist.get(k).getString("wu_code"); //加工单位
                        String k3 = alist.get(k).getString("dev_code"); //加工设备
                        String k4 = alist.get(k).getString("pos_code"); //工位
                        String k5 = alist.get(k).getString("main_code"); //主物料
                        String temp2 = k0 + k1 + k2 + k3 + k4 + k5;
                        if (t2.equals(temp2)) {
                            flagAlist.set(false);
                        }
                    }
                }
                int lpnMpStat = tbReSultSub.getInt("lpn_mp_stat");
                if (flagAlist.get() || 2 == lpnMpStat) {
                    //add alist
                    addAlist(tbReSultSub, tbTmSub.get(i), row);
                    return;
                }
            }
        }
        // Fallback pass ignores location: take the first candidate not yet in alist, or the last
        // candidate when all are already there. With an empty tb_tm_sub nothing is added.
        for (int i = 0; i < tbTmSub.size(); i++) {
            String m0 = tbTmSub.get(i).getString("mtrl_code");
            String m1 = tbTmSub.get(i).getString("wp_code"); //生产工厂
            String m2 = tbTmSub.get(i).getString("wu_code"); //加工单位
            String m3 = tbTmSub.get(i).getString("dev_code"); //加工设备
            String m4 = tbTmSub.get(i).getString("pos_code"); //工位
            String m5 = tbTmSub.get(i).getString("main_code");
            DataTable alist = (DataTable) row.getObject("alist", DataTable.class);
            AtomicBoolean flagAlist = new AtomicBoolean(true);
            String tempAlist1 = m0 + m1 + m2 + m3 + m4 + m5;
            alist.forEach(k -> {
                String k0 = k.getString("mtrl_code");
                String k1 = k.getString("wp_code"); //生产工厂
                String k2 = k.getString("wu_code"); //加工单位
                String k3 = k.getString("dev_code"); //加工设备
                String k4 = k.getString("pos_code"); //工位
                String k5 = k.getString("main_code"); //主物料
                String temp2 = k0 + k1 + k2 + k3 + k4 + k5;
                if (tempAlist1.equals(temp2)) {
                    flagAlist.set(false);
                }
            });
            if (flagAlist.get() || tbTmSub.size() - 1 == i) {
                //add alist
                addAlist(tbReSultSub, tbTmSub.get(i), row);
                return;
            }
        }
    }

    private DataTable preTfGetTmSkuMtrlLoc(DataRowImpl tbReSultSub, DataRow params) {
        preTfGetTmSkuMtrlLocParams(params);
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        DataTable tmMnOpts = (DataTable) row.getObject("tm_mn_opts", DataTable.class);
        DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
        int mesp0121 = row.getInt("mesp_0121");
        DataTable tbTmSubResult = new DataTable();
        // Candidates are removed from this copy, never from tb_tm_sub being iterated; the copy
        // replaces tb_tm_sub at the end.
        tbTmSubResult.addRows(tbTmSub.getRows());
        tbTmSub.forEach(b -> {
            if (b.existsAndNotEmpty("sku_code")) {//替代sku
                //sku需要先比对mtrl_code
                String tempMtrlSku = tbReSultSub.getString("mtrl_code") + b.getString("sku_code");
                // Options match on mtrl_code+sku_code; an option with no mtrl_code counts as "" so
                // only its sku_code must match.
                List<DataRowImpl> list = tmMnOpts.stream().filter(k -> tempMtrlSku.equals((k.existsAndNotEmpty("mtrl_code") ? k.getString("mtrl_code") : "") + k.getString("sku_code"))).collect(Collectors.toList());
                if (list.isEmpty()) {
                    tbTmSubResult.remove(b);
                } else {
                    DataTable dsTmOpts = new DataTable();
                    dsTmOpts.addRows(list);
                    DataRow inParams = DataRowImpl.create();
                    inParams.setObject("aorg_code", tbReSultSub.getObject("org_code"));
                    inParams.setObject("amtrl_code", tbReSultSub.getObject("mtrl_code"));
                    inParams.setObject("ato_sku_code", b.getObject("sku_code"));
                    inParams.setObject("afm_sku_code", tbReSultSub.getObject("sku_code"));
                    DataTable dsDiffSkuValue = bsService.bsGetDiffSkuValue(inParams);

                    // Any difference value between the two SKUs drops the candidate.
                    if (dsDiffSkuValue.isNotEmpty()) {//替代sku存在差异值
                        tbTmSubResult.remove(b);
                    } else {
                        if ("y".equals(b.getString("is_led"))) {
                            //bsp024=1 即包装盒条码与投料需要供应商匹配，投料时需要验证
                            int bsp024Val = bsOrgPrmService.getInt(tbReSultSub.getString("org_code"), "bsp024", true);
                            // With bsp024 1 and is_led y, the LPN's supplier must appear among the
                            // matching options. If no bs_lpn_stock row exists the candidate is
                            // kept here.
                            if (bsp024Val == 1) {
                                //有关联包装盒条码的要比对供应商
                                String sql = "select sup_code from bs_lpn_stock where lpn_id  =:lpn_id ";
                                DataRow temp = new DataRowImpl();
                                temp.setObject("lpn_id", tbReSultSub.getObject("lpn_id"));
                                DataRow dataRow = masterDaoHelper.selectOne(sql, temp);

                                if (null != dataRow) {
                                    String supCode = dataRow.existsAndNotEmpty("sup_code") ? dataRow.getString("sup_code") : "";
                                    List<DataRowImpl> list1 = dsTmOpts.stream().filter(k -> (k.existsAndNotEmpty("sup_code") ? k.getString("sup_code") : "").equals(supCode)).collect(Collectors.toList());
                                    if (list1.isEmpty()) {
                                        tbTmSubResult.remove(b);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {//主料
                // A main-material candidate is dropped when tm_mn_opts holds any option for this
                // material. Otherwise it stays when the result row has no sku_code or mesp_0121 is
                // 2.
                DataTable list = BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true);
                if (list.isNotEmpty()) {
                    tbTmSubResult.remove(b);
                } else {
                    if (tbReSultSub.notExistsOrIsEmpty("sku_code")) {
                        return;
                    }
                    // 开启替代需要控制料号替代关系=2时不管领料单是否有SKU都可提交
                    boolean f1 = 2 == mesp0121;
                    if (f1) {
                        return;//不需要控制料号替代关系
                    }
                    tbTmSubResult.remove(b);
                }
            }
        });
        row.setObject("tb_tm_sub", tbTmSubResult);
        return tbTmSubResult;
    }

    private void preTfGetTmSkuMtrlLocParams(DataRow params) {
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        checkHelper.checkParams(row, new String[]{"tm_mn_opts", "tb_tm_sub", "mesp_0121"}, 5L);
    }

    /**
     * 删除无效的tm_mn
     */
    private void mergeMoTfTmsTmSubDel(DataRowImpl tbReSultSub, DataRow params) {
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        DataTable tmMnOpts = (DataTable) row.getObject("tm_mn_opts", DataTable.class);
        DataTable tbTmSub = (DataTable) row.getObject("tb_tm_sub", DataTable.class);
        int mesp0121 = row.getInt("mesp_0121");
        // 是否控制SKU料号替代关系
        boolean f1 = 2 == mesp0121;
        // With mesp_0121 2, tb_tm_sub is left untouched when every candidate and every option for
        // this material lacks sku_code.
        if (f1) {
            boolean f2 = true;
            if (tbTmSub.isNotEmpty()) {
                List<DataRowImpl> list = tbTmSub.stream().filter(b -> b.notExistsOrIsEmpty("sku_code")).collect(Collectors.toList());
                // 都是主料
                if (list.size() != tbTmSub.size()) {
                    f2 = false;
                }
            }
            boolean f3 = true;
            if (tmMnOpts.isNotEmpty()) {
                // 只有sku
                DataTable list = BsUtils.commonKey(tmMnOpts, "mtrl_code", tbReSultSub.getString("mtrl_code"), "mtrl_code", true);
                if (list.isNotEmpty()) {
                    List<DataRowImpl> list1 = list.stream().filter(b -> b.notExistsOrIsEmpty("sku_code")).collect(Collectors.toList());
                    //  都是主料
                    if (list.size() != list1.size()) {
                        f3 = false;
                    }
                }
            }
            if (f1 && f2 && f3) {
                return;  //不需要控制料号替代关系 且 投料和条码表都为主料
            }
        }

        // tb_tm_sub is replaced here and refilled below; the early returns leave it holding only
        // main materials, or empty when no candidate has a sku_code.
        DataTable temp = new DataTable();//重建 tb_tm_sub
        row.setObject("tb_tm_sub", temp);
        // With mesp_0121 1, a result row without sku_code keeps only main-material candidates; one
        // with sku_code sends only sku candidates on to the checks.
        boolean d1 = 1 == mesp0121; // 是否控制SKU料号替代关系
        if (d1) {
            if (tbReSultSub.notExistsOrIsEmpty("sku_code")) {
                tbTmSub.forEach(b -> {
                    if (b.notExistsOrIsEmpty("sku_code")) {// 只保留主料
                        temp.add(b);
                    }
                });
                return;
            } else {
                DataTable tbTmsubTemps = new DataTable();
                tbTmSub.forEach(b -> {
                    tbTmsubTemps.add(b);
                    if (b.notExistsOrIsEmpty("sku_code")) {// 只保留 sku 物料
                        tbTmsubTemps.remove(b);
                    }
                });
                if (tbTmsubTemps.isEmpty()) {
                    return;
                }
                tbTmSub = tbTmsubTemps;
            }

        }
        String skuCode = tbReSultSub.getString("sku_code");
        queryMnOptsTm(params);
        tbTmSub.forEach(b -> {
            // Each candidate is added first and removed again by any failed check, so it survives
            // only when every check passes.
            temp.add(b);
            DataRow inParams = DataRowImpl.create();
            inParams.setObject("aorg_code", tbReSultSub.getObject("org_code"));
            inParams.setObject("amtrl_code", tbReSultSub.getObject("mtrl_code"));
            inParams.setObject("ato_sku_code", b.getObject("sku_code"));
            inParams.setObject("afm_sku_code", skuCode);
            DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);
            if (dataTable.isNotEmpty()) {//替代sku存在差异值
                temp.remove(b);
            } else {
                if ("y".equals(b.getString("is_led"))) {
                    //bsp024=1 即包装盒条码与投料需要供应商匹配，投料时需要验证
                    int bsp024Val = bsOrgPrmService.getInt(tbReSultSub.getString("org_code"), "bsp024", true);
                    if (bsp024Val == 1) {
                        //有关联包装盒条码的要比对供应商
                        String sql = "select sup_code from bs_lpn_stock where lpn_id  =:lpn_id ";
                        DataRow temp1 = new DataRowImpl();
                        temp1.setObject("lpn_id", tbReSultSub.getObject("lpn_id"));
                        DataRow dataRow = masterDaoHelper.selectOne(sql, temp1);
                        // Unlike preTfGetTmSkuMtrlLoc, a missing bs_lpn_stock row removes the
                        // candidate here.
                        if (null == dataRow) {
                            temp.remove(b);
                        } else {
                            String supCode = dataRow.getString("sup_code");
                            String mtrlCode = tbReSultSub.getString("mtrl_code");
                            if (row.notExistsOrIsEmpty("mn_opts_tm")) {
                                temp.remove(b);
                            } else {
                                DataTable mnOptsTm = (DataTable) row.getObject("mn_opts_tm", DataTable.class);
                                if (mnOptsTm.isEmpty()) {
                                    temp.remove(b);
                                } else {
                                    // Requires an option matching the result row's sku_code and
                                    // mtrl_code and the LPN's supplier.
                                    List<DataRowImpl> sups = mnOptsTm.stream().filter(k -> skuCode.equals(k.getString("sku_code")) && mtrlCode.equals(k.getString("mtrl_code")) && supCode.equals(k.getString("sup_code"))).collect(Collectors.toList());
                                    if (sups.isEmpty()) {
                                        temp.remove(b);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        });
    }

    private void queryMnOptsTm(DataRow params) {
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        // A non-empty cached mn_opts_tm is reused; an empty result is queried again on each call.
        if (row.existsAndNotEmpty("mn_opts_tm")) {
            return;
        }
        String sql = "select org_code, mn_code, seq, sub_seq, mtrl_code, lotno, sku_code,\n" +
                "  sku_grp_code, sup_code, sku_mn_qty, audit_uncmp_qty, audit_cmp_qty \n" +
                "  from bs_mn_opts where org_code =:org_code and mn_code =:mn_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("forg"));
        temp.setObject("mn_code", params.getObject("tm"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("mn_opts_tm", dts);
    }

    private void mergeMoTfTmsSub(DataRowImpl tbReSultSub, DataRow row) {
        String mtrlCode = tbReSultSub.getString("mtrl_code");
        DataTable tbTm = (DataTable) row.getObject("tb_tm", DataTable.class);
        DataTable tmMn = (DataTable) row.getObject("tm_mn", DataTable.class);
        DataTable temp = new DataTable();
        // Created only when absent, so repeated calls append to the same table until it is removed
        // between result rows.
        if (row.notExists("tb_tm_sub")) {
            row.setObject("tb_tm_sub", temp);
        }
        tbTm.forEach(b -> {
            if (mtrlCode.equals(b.getString("mtrl_code"))) {
                String mainCode1 = b.getString("main_code");
                String temp1 = mtrlCode + mainCode1;
                // No candidate is added when tm_mn is empty.
                if (tmMn.isNotEmpty()) {
                    // The map holds one key, so the test is plain equality of mtrl_code+main_code
                    // against each tm_mn row.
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
}
