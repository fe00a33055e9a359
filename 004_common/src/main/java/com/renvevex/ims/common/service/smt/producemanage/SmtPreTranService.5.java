package com.renvevex.ims.common.service.smt.producemanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtPreTranService extends BaseService {


    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;



    /**
     * Sets params "end" to "y" when main_code is empty, when fm_mn has no row for that material,
     * or when fm_ld has no loaded row for it. Otherwise "end" stays absent. Callers can use it to
     * skip the quantity check for this row.
     */
    private void ngMergeMoFmTbResultFmMnLd(DataRow params, DataRow temp, DataRowImpl tb) {
        // Clears any "end" left by an earlier row first, so a stale flag cannot stop the check for
        // this row.
        if (params.exists("end")) {
            params.remove("end");
        }
        if (tb.existsAndIsEmpty("main_code")) {
            params.setObject("end", "y");
            return;
        }
        String main_code = tb.getString("main_code");
        DataTable fm_mn = temp.getObject("fm_mn", DataTable.class);
        List<DataRowImpl> mntrl = fm_mn.stream().filter(item -> main_code.equals(item.getString("mtrl_code")))
                .collect(Collectors.toList());
        if (mntrl.isEmpty()) {
            params.setObject("end", "y");
            return;
        }
        DataTable fm_ld = temp.getObject("fm_ld", DataTable.class);
        List<DataRowImpl> mtrl_ld = fm_ld.stream().filter(item -> main_code.equals(item.getString("main_code")))
                .collect(Collectors.toList());

        if (mtrl_ld.isEmpty()) {
            params.setObject("end", "y");
            return;
        }
    }

    /**
     * Precondition: the row must have passed ngMergeMoFmTbResultFmMnLd. Otherwise get(0) throws on
     * an empty match, and a null main_code or mtrl_code column throws in equals. The required
     * quantity is dosage * thisQty. For example, dosage 2 and thisQty 50 need 100, so used_qty 80
     * is short.
     */
    private void ngMergeMoFmTrThisQty(DataRow params, DataRow temp, DataRowImpl tb, BigDecimal thisQty) {
        String main_code = tb.getString("main_code");
        DataTable fm_lds = temp.getObject("fm_ld", DataTable.class);
        DataTable fm_mns = temp.getObject("fm_mn", DataTable.class);
        DataRowImpl fm_ld = (DataRowImpl) fm_lds.stream().filter(item -> item.get("main_code").equals(main_code))
                .collect(Collectors.toList()).get(0);
        DataRowImpl fm_mn = (DataRowImpl) fm_mns.stream().filter(item -> item.get("mtrl_code").equals(main_code))
                .collect(Collectors.toList()).get(0);
        DataRow bshd = temp.getObject("bs_mo_fm_hd", DataRow.class);
        String phase_code = bshd.getString("phase_code");
        String forg = params.getString("forg");
        String wms035 = "mesp0035";
        int value35 = bsPhasePrmService.getInt(forg, phase_code, wms035, true);
        // With mesp0035 at 0, only used_qty is checked. Any other value checks ld_qty first, then
        // used_qty, and checks used_qty only when lpn_mp_stat is 2.
        if (value35 == 0) {
            if (NumberUtils.less(fm_ld.getNumeric("used_qty"), NumberUtils.multiply(fm_mn.getNumeric("dosage"), thisQty)))
                ngMergeMoFmTrThisQtyTwo(tb, fm_ld, fm_mn, main_code, thisQty);
            else {
                if (tb.getInt("lpn_mp_stat") == 2) {
                    ngMergeMoFmTrThisQtyThr(temp, tb);
                }
            }
        } else {
            if (NumberUtils.less(fm_ld.getNumeric("ld_qty"), NumberUtils.multiply(fm_mn.getNumeric("dosage"), thisQty)))
                ngMergeMoFmTrThisQtyOne(tb, fm_ld, fm_mn, main_code, thisQty);
            else if (NumberUtils.less(fm_ld.getNumeric("used_qty"), NumberUtils.multiply(fm_mn.getNumeric("dosage"), thisQty))
                    && tb.getInt("lpn_mp_stat") == 2)
                ngMergeMoFmTrThisQtyTwo(tb, fm_ld, fm_mn, main_code, thisQty);
            else if (tb.getInt("lpn_mp_stat") == 2)
                ngMergeMoFmTrThisQtyThr(temp, tb);
        }
    }

    /**
     * Marks the row for checking when fm_bup holds a row with the same main_code, dev_code and
     * pos_code. The keys are compared as one concatenated string. getField throws a
     * BusinessException if any of the three is empty in tb or in any fm_bup row.
     */
    private void ngMergeMoFmTrThisQtyThr(DataRow temp, DataRowImpl tb) {
        DataTable fm_bup = temp.getObject("fm_bup", DataTable.class);
        if (fm_bup.isEmpty())
            return;
        String tempSrc = getField(tb, "main_code") + getField(tb, "dev_code") + getField(tb, "pos_code");
        List<DataRowImpl> dataRows = fm_bup.stream().filter(item -> tempSrc.equals(getField(item, "main_code")
                + getField(item, "dev_code") + getField(item, "pos_code"))).collect(Collectors.toList());
        if (!dataRows.isEmpty()) {
            tb.setObject("mp_stat_t", 0);
            tb.setObject("is_check_qty", "y");
            tb.setObject("is_check_force", "y");
            // The lpn shown is the first match's, which the fm_bup query has already reduced to
            // min(lpn) per slot.
            String msg = messageHelper.getAsFormat("smt.msg.0902", dataRows.get(0).getObject("lpn"));
            tb.setObject("check_cause", msg);
        }
    }

    private void ngMergeMoFmTrThisQtyTwo(DataRowImpl tb, DataRowImpl fm_ld, DataRowImpl fm_mn, String main_code, BigDecimal thisQty) {
        tb.setObject("mp_stat_t", 0);
        tb.setObject("is_check_qty", "y");
        String msg = messageHelper.getAsFormat("smt.msg.0901", main_code, fm_ld.getNumeric("used_qty"),
                NumberUtils.multiply(fm_mn.getNumeric("dosage"), thisQty), thisQty, fm_mn.getNumeric("dosage"));
        tb.setObject("check_cause", msg);
    }

    private void ngMergeMoFmTrThisQtyOne(DataRowImpl tb, DataRowImpl fm_ld, DataRowImpl fm_mn, String main_code, BigDecimal thisQty) {
        tb.setObject("mp_stat_t", 0);
        tb.setObject("is_check_qty", "y");
        String msg = messageHelper.getAsFormat("smt.msg.0903", main_code, fm_ld.getNumeric("ld_qty"),
                NumberUtils.multiply(fm_mn.getNumeric("dosage"), thisQty), thisQty, fm_mn.getNumeric("dosage"));
        tb.setObject("check_cause", msg);
    }

    /**
     * Keeps only rows with chkqty_stat 1, one per main_code/dev_code/pos_code slot.
     */
    private void ngMergeMoFmBup(DataRow params, DataRow temp) {
        String sql = "select main_code,dev_code,pos_code,min(lpn) lpn  \n" + "from mes_mo_mtrl_ld a where a.mo_code=:fm and a.org_code=:forg and chkqty_stat=1\n"
                + "group by a.main_code,a.dev_code,a.pos_code ";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        temp.setObject("fm_bup", dts);
    }

    /**
     * A row with ld_stat 3 counts its used_qty toward ld_qty instead of its ld_qty. Rows with a
     * tf_code are left out of both sums.
     */
    private void ngMergeMoFmLd(DataRow params, DataRow temp) {
        String sql = "select main_code,sum(case when a.ld_stat=3 then used_qty else ld_qty end) ld_qty,\n"
                + "sum(used_qty) used_qty from mes_mo_mtrl_ld a \n" + "where  a.mo_code=:fm  and a.org_code=:forg  and a.tf_code is null group by a.main_code";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        temp.setObject("fm_ld", dts);
    }

    /**
     * The left join still returns p_qty for an order with no progress rows; the sums are then
     * null. t_qty counts only progress rows without a tf_date, while t_qtys counts all of them.
     */
    private void ngMergeMoFmQty(DataRow params, DataRow temp) {
        String sql = "select max(a.p_qty) p_qty,sum(b.t_qty) t_qtys,\n" + "sum(case when b.tf_date is null then b.t_qty else 0 end) t_qty from bs_mo a \n"
                + "left join bs_mo_prog b on a.mo_code=b.mo_code and a.org_code=b.org_code \n"
                + "where a.mo_code=:fm and a.org_code=:forg";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        temp.setObject("fm_qty", dataRow);
    }

    /**
     * Only main materials (is_main 'y') of the bill bound to fm are loaded.
     */
    private void ngMergeMoFmMn(DataRow params, DataRow temp) {
        String sql = "select  mtrl_code,a.dosage from bs_mn_mtrl a \n" + "where a.org_code=:forg and a.mn_code=:fm and a.is_main='y'";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        temp.setObject("fm_mn", dts);
    }

    /**
     * Order matters. The first pass fills temp_cds, and the second consumes it.
     */
    private void ngMergeMoTbResults(DataRow params, DataRow temp) {
        ngMergeMoTbResultsEx(params, temp);
        ngMergeMoTbResultsNotEmpty(params, temp);
    }

    /**
     * temp_cds holds tb_result rows themselves, added by ngMergeMoTbResultsTempCdsAdd, so a row
     * can match its own entry. Rows are matched on dev_code + pos_code + sub_code. getField throws
     * if any of these is empty in a temp_cds row.
     */
    private void ngMergeMoTbResultsNotEmpty(DataRow params, DataRow temp) {
        if (temp.notExists("temp_cds"))
            return;
        DataTable temp_cds = temp.getObject("temp_cds", DataTable.class);
        if (temp_cds.isEmpty())
            return;
        DataTable tb_result = params.getObject("tb_result", DataTable.class);
        tb_result.forEach(tb -> {
            tb.getString("lpn");
            String tempSrc = tb.getString("dev_code") + tb.getString("pos_code") + tb.getString("sub_code");
            List<DataRowImpl> rows = temp_cds.stream().filter(item -> (getField(item, "dev_code") + getField(item, "pos_code") + getField(item, "sub_code")).equals(tempSrc))
                    .collect(Collectors.toList());
            boolean flag = false;
            boolean flag2 = false;
            if (rows.size() > 0) {
                if (StringUtils.isNotBlank("pos_type") && StringUtils.isNotBlank("pos_type_t")) {
                    if (tb.getInt("pos_type") == tb.getInt("pos_type_t"))
                        flag = true;
                }
                if (flag) {
                    if (StringUtils.equals(tb.getString("pos_code"), tb.getString("pos_code_t")))
                        flag2 = true;
                    // flag2 is set when the two pos_code values are equal, when both end in "-",
                    // or when their last "-" segments and last characters agree. For example,
                    // "A-01" and "B-01" both end in segment "01" and character '1'.
                    if (StringUtils.isNotBlank(tb.getString("pos_code")) && StringUtils.isNotBlank(tb.getString("pos_code_t"))) {
                        String txxb = tb.getString("pos_code");
                        String syz = tb.getString("pos_code_t");
                        if (syz.contains("-") && txxb.contains("-"))
                            if (((txxb.length() - 1) == txxb.lastIndexOf("-")) && ((syz.length() - 1) == syz.lastIndexOf("-")))
                                flag2 = true;
                        // String.split drops trailing empty strings, so "A-" splits to ["A"]. The
                        // length checks cover a value made only of dashes, which splits to an
                        // empty array.
                        String[] split1 = txxb.split("-");
                        String[] split2 = syz.split("-");
                        if (split1.length > 0 && split2.length > 0 && split1[split1.length - 1].equals(split2[split2.length - 1]) && (syz.contains("-") || txxb.contains("-")))
                            if (syz.substring(syz.length() - 1).equals(txxb.substring(txxb.length() - 1)))
                                flag2 = true;
                    }
                }
            }
            if (rows.size() > 0 && flag && flag2) {
                tb.setObject("is_auto_bind", "y");
                // Automatic loading is set only when auto_sl is "y", lpn_mp_stat is 2, remain_qty
                // is above zero, and line, device, position and sub position all equal their _t
                // counterparts.
                if ("y".equals(params.getString("auto_sl")) && tb.getInt("lpn_mp_stat") == 2) {
                    BigDecimal remain_qty = tb.getNumeric("remain_qty");
                    if (NumberUtils.greater(remain_qty, BigDecimal.ZERO)) {
                        String[] fs = new String[] { "pl_code_t", "pl_code", "dev_code_t", "dev_code", "pos_code_t", "pos_code" };
                        boolean existss = isExistss(tb, fs);
                        if (existss) {
                            if (StringUtils.equals(tb.getString("pl_code_t"), tb.getString("pl_code"))
                                    && StringUtils.equals(tb.getString("dev_code_t"), tb.getString("dev_code"))
                                    && StringUtils.equals(tb.getString("pos_code_t"), tb.getString("pos_code"))
                                    && StringUtils.equals(tb.getString("sub_code_t"), tb.getString("sub_code"))) {
                                tb.setObject("mp_stat_t", 2);
                                tb.setObject("auto_sl", "y");
                            }
                        }
                    }
                }
                // Removing the first match lets each collected entry bind at most one row. Later
                // rows on the same slot then find no match.
                temp_cds.remove(rows.get(0));
            }
        });
    }

    /**
     * tf_m_stat is decided in this order. is_rc rows on the listed order types get 1. Rows with an
     * empty mn_code_t get 1 or 2 by tfy, and their target fields are cleared. mtrl_spcl 4 or 5
     * rows get 1 or 2 unless tm is given and its tag is 1. Every other row gets 3. Each return
     * ends only the current row.
     */
    private void ngMergeMoTbResultsEx(DataRow params, DataRow temp) {
        DataTable tb_result = params.getObject("tb_result", DataTable.class);
        DataRow bshd = temp.getObject("bs_mo_fm_hd", DataRow.class);
        tb_result.forEach(tb -> {
            BigDecimal remain_qty = tb.getNumeric("remain_qty");
            // A negative remain_qty flags the row but does not stop the later steps.
            if (NumberUtils.less(remain_qty, BigDecimal.ZERO)) {
                tb.setObject("is_check_qty", "y");
                tb.setObject("check_cause", messageHelper.get("mes.msg.0225"));
            }
            boolean f1 = "y".equals(tb.getString("is_rc"));
            boolean f2 = 0 == bshd.getInt("mo_type") || 3 == bshd.getInt("mo_type");
            // prod_code is read only after mo_type matches, because && short-circuits.
            boolean f3 = 2 == bshd.getInt("mo_type") && !bshd.getString("prod_code").equals(tb.getString("mtrl_code")) && tb.notExistsOrIsEmpty("lpnattr_type");
            boolean f4 = 1 == bshd.getInt("mo_type") && !bshd.getString("prod_code").equals(tb.getString("mtrl_code"));
            if (f1 && (f2 || f3 || f4)) {
                tb.setObject("tf_m_stat", 1);
                return;
            }
            if (tb.existsAndIsEmpty("mn_code_t")) {
                if (1 == params.getInt("tfy") || 2 == params.getInt("tfy")) {
                    tb.setObject("tf_m_stat", 1);
                } else {
                    tb.setObject("tf_m_stat", 2);
                }
                // A row with the same mtrl_code in tb_bk forces tf_m_stat to 1, whatever tfy
                // chose.
                if (temp.exists("tb_bk")) {
                    DataTable tb_bk = temp.getObject("tb_bk", DataTable.class);
                    if (tb_bk.isNotEmpty()) {
                        String mtrl_code = tb.getString("mtrl_code");
                        List<DataRowImpl> mtrl_bks = tb_bk.stream().filter(item -> mtrl_code.equals(item.getString("mtrl_code")))
                                .collect(Collectors.toList());
                        if (mtrl_bks.size() > 0) {
                            tb.setObject("tf_m_stat", 1);
                        }
                    }
                }
                // The target side is reset so no stale target position stays with the row.
                tb.setNull("mn_code_t");
                tb.setNull("mo_code_t");
                tb.setNull("wp_code_t");
                tb.setNull("pl_code_t");
                tb.setNull("dev_code_t");
                tb.setNull("sub_code_t");
                tb.setNull("pos_code_t");
                tb.setObject("pos_type_t", 0);
                return;
            }
            if (tb.existsAndNotEmpty("mtrl_spcl") && 4 == tb.getInt("mtrl_spcl")) {
                boolean flag = true;
                if (params.existsAndNotEmpty("tm")) {
                    DataRow temps = new DataRowImpl();
                    temps.setObject("aorg_code", params.getObject("forg"));
                    temps.setObject("amo_code", params.getObject("tm"));
                    DataRow dataRow = bsService.bsGetPcbCanUseTag(temps);
                    if (dataRow.getInt("pcb_tag") == 1) {
                        flag = false;
                    }
                }
                // flag turns false only when tm is given and its tag is 1. That case falls through
                // to tf_m_stat 3.
                if (params.notExistsOrIsEmpty("tm") || flag) {
                    if (1 == params.getInt("tfy") || 2 == params.getInt("tfy")) {
                        tb.setObject("tf_m_stat", 1);
                    } else {
                        tb.setObject("tf_m_stat", 2);
                    }
                    return;
                }
            } else if (tb.getInt("mtrl_spcl") == 5) {
                boolean flag = true;
                if (params.existsAndNotEmpty("tm")) {
                    DataRow temps = new DataRowImpl();
                    temps.setString("aorg_code", params.getString("forg"));
                    temps.setString("amo_code", params.getString("tm"));
                    DataRow auxRow = bsService.bsGetAuxCanUseTag(temps);
                    if (1 == auxRow.getInt("aux_tag")) {
                        flag = false;
                    }
                }
                if (params.notExistsOrIsEmpty("tm") || flag) {
                    if (1 == params.getInt("tfy") || 2 == params.getInt("tfy")) {
                        tb.setObject("tf_m_stat", 1);
                    } else {
                        tb.setObject("tf_m_stat", 2);
                    }
                    return;
                }
            }
            tb.setObject("tf_m_stat", 3);

            // Rows with is_bind "n" keep tf_m_stat 3 but are never offered for binding.
            if (tb.existsAndNotEmpty("is_bind") && "n".equals(tb.getString("is_bind")))
                return;
            ngMergeMoTbResultsTempCds(params, temp, tb);
        });
    }

    private void ngMergeMoTbResultsTempCds(DataRow params, DataRow temp, DataRowImpl tb) {
        // Both branches need fc "n". tfy can match only one of them, so a row is added at most
        // once.
        if (2 == params.getInt("tfy") && "n".equals(params.getString("fc"))) {
            ngMergeMoTbResultsTempCdsAdd(temp, tb);
        }
        if (3 == params.getInt("tfy") && "n".equals(params.getString("fc"))) {
            ngMergeMoTbResultsTempCdsAdd(temp, tb);
        }
    }

    /**
     * Keeps only the first row per dev_code + pos_code, and later duplicates are dropped. The
     * first row is added without a check. getField throws on a later call if a stored row lacks
     * either field.
     */
    private void ngMergeMoTbResultsTempCdsAdd(DataRow temp, DataRowImpl tb) {
        if (temp.notExists("temp_cds"))
            temp.setObject("temp_cds", new DataTable());
        DataTable temp_cds = temp.getObject("temp_cds", DataTable.class);
        if (temp_cds.isEmpty()) {
            temp_cds.add(tb);
            return;
        }
        String tempSrc = tb.getString("dev_code") + tb.getString("pos_code");
        List<DataRowImpl> rows = temp_cds.stream().filter(item -> (getField(item, "dev_code") + getField(item, "pos_code")).equals(tempSrc))
                .collect(Collectors.toList());
        if (rows.isEmpty()) {
            temp_cds.add(tb);
        }
    }

    /**
     * Never returns null or an empty value. A missing or empty field raises a BusinessException
     * naming the column.
     */
    private String getField(DataRow params, String field) {
        if (params.existsAndNotEmpty(field)) {
            return params.getString(field);
        }
        throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn(field)));
    }

    /**
     * Applies only to order headers with cal_res_type 2, a non-empty wp_array, and rows whose
     * tf_m_stat is 1 or 3.
     */
    private void ngMergeMoCrtWpArray(DataRow params, DataRow temp, DataRowImpl tb) {
        DataRow bshd = temp.getObject("bs_mo_fm_hd", DataRow.class);
        if (bshd.getInt("cal_res_type") != 2)
            return;
        if (!params.exists("wp_array") || !params.existsAndNotEmpty("wp_array"))
            return;
        if (tb.getInt("tf_m_stat") != 1 && tb.getInt("tf_m_stat") != 3)
            return;
        // row_number keeps, for each mo_tpwp_id and wu_code, only the row with the highest seq.
        String sql = "select mtrl_code,max(case when b.wp_stat in(1,2,3) and \n"
                + "(a.wp_code not in (:wp_array) or a.wp_code in(:wp_array) and b.wu_code not in (:wu_array))  then 1 else 0 end) wp_stat  \n"
                + "from (select mtrl_code,wp_code  from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code group by mtrl_code,wp_code) a \n"
                + "  inner join (\n" + "select wp_code,wp_stat,wu_code \n"
                + "from (select c.wp_code,b.wu_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id, b.wu_code \n"
                + "order by b.mo_tpwp_id, b.wu_code,b.seq desc) rw\n" + "from bs_mo a \n"
                + "      inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
                + "      inner join bs_mo_tpwp c on a.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \n"
                + "    where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and is_rnd_wp_type=1 \n"
                + "    ) x where rw=1 \n" + "  ) b on a.wp_code=b.wp_code   group by mtrl_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", tb.getObject("org_code"));
        in.setObject("mo_code", tb.getObject("mo_code"));
        in.setObject("wp_array", params.getObject("wp_array"));
        in.setObject("wu_array", params.getObject("wu_array"));
        DataTable dts = masterDaoHelper.select(sql, in);
        if (dts.isEmpty()) {
            return;
        }
        // Any result row moves the row to tf_m_stat 2 and clears the check flag and cause set
        // earlier.
        tb.setObject("tf_m_stat", 2);
        tb.setObject("is_check_qty", "n");
        tb.setObject("check_cause", "");
    }

    /**
     * Stores the three phase parameters in temp "cr", keyed by their parameter codes.
     */
    private void ngMergeMoTfCkCr(DataRow params, DataRow temp) {
        DataRow bshd = temp.getObject("bs_mo_fm_hd", DataRow.class);
        String phase_code = bshd.getString("phase_code");
        String forg = params.getString("forg");
        String wmsp0007 = "wmsp0007";
        String wmsp0008 = "wmsp0008";
        String wmsp0009 = "wmsp0009";
        String value7 = bsPhasePrmService.getString(forg, phase_code, wmsp0007, false);
        String value8 = bsPhasePrmService.getString(forg, phase_code, wmsp0008, false);
        String value9 = bsPhasePrmService.getString(forg, phase_code, wmsp0009, false);

        DataRow cr = new DataRowImpl();
        cr.setObject(wmsp0007, value7);
        cr.setObject(wmsp0008, value8);
        cr.setObject(wmsp0009, value9);

        temp.setObject("cr", cr);
    }
}
