package com.renvevex.ims.common.service.mes.prodmanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MesPreTranService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 查询目标模号下条码的物料上料位置(tm_mp)
     */
    private void ngMergeMoTmGetTmMp(DataRow params, DataRow row) {
        // Status 1 and 2 rows are read at their source position under tm. Status 6 rows are read
        // at their target position under mn_code_t, and only where that position exists on the
        // target device's model. The union also drops duplicate positions.
        String sql = "select  a.mtrl_code,a.mtrl_spcl,a.wp_code,a.wu_code,a.dev_code,a.pos_code         \nfrom bs_mn_lpn  a\nwhere  a.org_code =:org_code   and a.mn_code=:tm  and  a.lpn_mp_stat in(1,2) \ngroup by a.mtrl_code,a.mtrl_spcl,a.wp_code,a.wu_code,a.dev_code,a.pos_code       \nunion  \nselect  a.mtrl_code,a.mtrl_spcl,a.wp_code_t,a.wu_code_t,a.dev_code_t,a.pos_code_t  \nfrom bs_mn_lpn  a\ninner join bs_dev b on a.dev_code_t=b.dev_code and a.org_code=b.org_code\n    inner join bs_dev_md_pos c on b.dmd_code=c.dmd_code and a.pos_code=c.pos_code and b.org_code=c.org_code \nwhere  a.org_code=:org_code   and a.mn_code_t=:tm and  a.lpn_mp_stat =6\ngroup by  a.mtrl_code,a.mtrl_spcl,a.wp_code_t,a.wu_code_t,a.dev_code_t,a.pos_code_t ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("tm", params.getObject("tm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("tm_mp", dts);
    }

    /**
     * mesp0035不为2且非完工合并时，汇总源工单数据并校验投料
     */
    private void ngMergeMoTagSysCle(DataRow params, DataRow row) {
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String phaseCode = bsMoFmHd.getString("phase_code");
        String orgCode = bsMoFmHd.getString("org_code");
        String mesp0035 = "mesp0035";
        int value35 = bsPhasePrmService.getInt(orgCode, phaseCode, mesp0035, true);

        // Runs only when fns_mo_flg is exactly "n". The four loads must come before
        // ngMergeMoFmTbResult, which reads fm_mn, fm_qty, fm_ld and fm_bup from row.
        if (value35 != 2 && "n".equals(params.getString("fns_mo_flg"))) {
            ngMergeMoFmMn(params, row);
            ngMergeMoFmQty(params, row);
            ngMergeMoFmLd(params, row);
            ngMergeMoFmBup(params, row);

            ngMergeMoFmTbResult(params, row);
        }
    }

    /**
     * NG合并工单源投料判断数量满足
     */
    private void ngMergeMoFmTbResult(DataRow params, DataRow row) {
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            this.ngMergeMoFmTrBsMoMtrlloc(params, row, b);
            if (row.exists("end")) {
                row.remove("end");
                // This return only ends the current lambda call, so it acts as a continue: the
                // remaining tb_result rows are still checked. Removing "end" first keeps the flag
                // from stopping the next row.
                return;
            }
            this.ngMergeMoFmTrThisQty(params, row, b);
        });
    }

    /**
     * 判断1投料规则和数量数据问题
     */
    private void ngMergeMoFmTrThisQty(DataRow params, DataRow row, DataRowImpl b) {
        DataTable fmQty = row.getObject("fm_qty", DataTable.class);
        String wpCode = b.getString("wp_code");
        List<DataRowImpl> wps = fmQty.stream().filter(k -> k.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
        // fm_qty must already hold a row for this wp_code, or get(0) throws. ngMergeMoFmQty has to
        // run before this.
        BigDecimal pQty = wps.get(0).getNumeric("p_qty");
        BigDecimal tQtys = wps.get(0).getNumeric("t_qtys");
        BigDecimal tQty = wps.get(0).getNumeric("t_qty");
        BigDecimal thisQty = null;
        // p_qty <= t_qtys - t_qty  THEN v_this_qty := 0; ELSE v_this_qty := v_t_qty;
        if (NumberUtils.lessEqual(pQty, NumberUtils.subtract(tQtys, tQty))) {
            thisQty = BigDecimal.ZERO;
        } else {
            thisQty = tQty;
        }
        this.ngMergeMoFmTrTqFmMnFmLd(row, b, thisQty);
        if (row.exists("end")) {
            row.remove("end");
            return;
        }
        this.ngMergeMoFmTrTqRule(params, row, b, thisQty);
    }

    /**
     * 判断2投料规则和数量数据问题
     */
    private void ngMergeMoFmTrTqRule(DataRow params, DataRow row, DataRowImpl b, BigDecimal thisQty) {
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String phaseCode = bsMoFmHd.getString("phase_code");
        String orgCode = params.getString("forg");

        DataTable fmLd = row.getObject("fm_ld", DataTable.class);
        DataTable fmMn = row.getObject("fm_mn", DataTable.class);
        String mainCode = b.getString("main_code");

        int lpnMpStat = b.getInt("lpn_mp_stat");

        String wms035 = "mesp0035";
        // Same parameter as in ngMergeMoTagSysCle, but the org comes from params "forg" rather
        // than the header's org_code.
        int value35 = bsPhasePrmService.getInt(orgCode, phaseCode, wms035, true);
        //ng merge mo check lpn ld / mn ld / p_qty
        BigDecimal usedQty = BigDecimal.ZERO;
        BigDecimal dosage = BigDecimal.ZERO;
        BigDecimal dosages = BigDecimal.ZERO;
        BigDecimal ldQty = BigDecimal.ZERO;
        String sumCode = b.getString("main_code") + b.getString("wp_code");
        List<DataRowImpl> fmLdSums = fmLd.stream().filter(j -> sumCode.equals(j.getString("main_code") + j.getString("wp_code"))
        ).collect(Collectors.toList());
        List<DataRowImpl> fmMnSums = fmMn.stream().filter(j -> sumCode.equals(j.getString("main_code") + j.getString("wp_code"))
        ).collect(Collectors.toList());
        if (fmLdSums.size() > 0) {
            usedQty = fmLdSums.get(0).getNumeric("used_qty");
            ldQty = fmLdSums.get(0).getNumeric("ld_qty");
        }
        if (fmMnSums.size() > 0) {
            dosage = fmMnSums.get(0).getNumeric("dosage");
            dosages = fmMnSums.get(0).getNumeric("dosages");
        }
        // Required quantity for this main material and process. Example: dosage 6, thisQty 10,
        // dosages 4 gives 15.
        BigDecimal div = NumberUtils.divide(NumberUtils.multiply(dosage, thisQty), dosages);

        // With mesp0035 = 0 only the used quantity is compared. Otherwise the loaded quantity is
        // checked first, then the used quantity only for lpn_mp_stat 2. The first failure wins
        // because each branch returns.
        if (value35 == 0) {
            if (usedQty.compareTo(div) == -1) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0223",
                        mainCode, usedQty, div, thisQty, NumberUtils.divide(dosage, dosages)));
                return;
            }
        } else {
            if (ldQty.compareTo(div) == -1) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0998",
                        mainCode, ldQty, div, thisQty, NumberUtils.divide(dosage, dosages)));
                return;
            }
            if (usedQty.compareTo(div) == -1 && lpnMpStat == 2) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0223",
                        mainCode, usedQty, div, thisQty, NumberUtils.divide(dosage, dosages)));
                return;
            }
        }

        /* check  bup backup */
        DataTable fmBup = row.getObject("fm_bup", DataTable.class);
        if (lpnMpStat == 2) {
            String mtrlCode = b.getString("mtrl_code");
            String wpCode = b.getString("wp_code");
            String wuCode = b.getString("wu_code");
            String devCode = b.getString("dev_code");
            String posCode = b.getString("pos_code");
            String temp1 = mtrlCode + wpCode + wuCode + devCode + posCode;
            // A return inside forEach does not stop the loop. Every matching backup row sets
            // check_cause again, so the last match decides which lpn the message names.
            fmBup.forEach(k -> {
                String mtrlCodeb = k.getString("mtrl_code");
                String wpCodeb = k.getString("wp_code");
                String wuCodeb = k.getString("wu_code");
                String devCodeb = k.getString("dev_code");
                String posCodeb = k.getString("pos_code");
                String temp2 = mtrlCodeb + wpCodeb + wuCodeb + devCodeb + posCodeb;
                if (temp1.equals(temp2)) {
                    b.setObject("is_check_qty", "y");
                    b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0224", k.getString("lpn")));
                    return;
                }
            });
        }
    }

    /**
     * 判断3投料数量
     */
    private void ngMergeMoFmTrTqFmMnFmLd(DataRow row, DataRowImpl b, BigDecimal thisQty) {
        DataTable fmMn = row.getObject("fm_mn", DataTable.class);
        DataTable fmLd = row.getObject("fm_ld", DataTable.class);
        String mainCode = b.getString("main_code");
        String wpCode = b.getString("wp_code");
        String sumB = mainCode + wpCode;

        AtomicBoolean mnFlag = new AtomicBoolean(false);
        fmMn.forEach(k -> {
            String mtrlCodeMn = k.getString("main_code");
            String wpCodeMn = k.getString("wp_code");
            if ((mtrlCodeMn + wpCodeMn).equals(sumB)) {
                mnFlag.set(true);
            }
        });
        AtomicBoolean ldFlag = new AtomicBoolean(false);
        fmLd.forEach(k -> {
            String mtrlCodeLd = k.getString("main_code");
            String wpCodeLd = k.getString("wp_code");
            if ((mtrlCodeLd + wpCodeLd).equals(sumB)) {
                ldFlag.set(true);
            }
        });

        // The rule check below runs only when fm_mn and fm_ld both have a main_code+wp_code entry.
        // That is why the zero defaults in ngMergeMoFmTrTqRule are not used when it is reached
        // through this path.
        if (mnFlag.get() && ldFlag.get()) {
            return;
        }

        row.setObject("end", "y");
        // With a required quantity of zero, the row still stops with "end" but gets no error.
        // Nothing to feed means nothing is missing.
        if (NumberUtils.greater(thisQty, BigDecimal.ZERO)) {
            b.setObject("is_check_qty", "y");
            b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0222", mainCode));
        }
    }

    /**
     * 判断投料规则
     */
    private void ngMergeMoFmTrBsMoMtrlloc(DataRow params, DataRow row, DataRowImpl b) {
        String sql = "select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \nwhere org_code =:org_code and mo_code =:mo_code \nand mtrl_code =:mtrl_code and  is_main =:is_main and main_code =:main_code and wp_code=:wp_code ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("wp_code", b.getObject("wp_code"));
        in.setObject("mtrl_code", b.getObject("mtrl_code"));
        in.setObject("is_main", b.getObject("is_main"));
        in.setObject("main_code", b.getObject("main_code"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        // not found
        if (null == dataRow) {
            row.setObject("end", "y");
            return;
        }
        // A row already flagged is not checked again.
        if ("y".equals(b.getString("is_check_qty"))) {
            row.setObject("end", "y");
            return;
        }
    }

    /**
     * 工单合并BUP
     */
    private void ngMergeMoFmBup(DataRow params, DataRow row) {
        String sql = "select main_code,wp_code,wu_code,dev_code,pos_code,min(lpn) lpn,a.mtrl_code  \nfrom mes_mo_mtrl_ld a \nwhere a.mo_code=:fm  and a.org_code=:org_code  and chkqty_stat=1 and a.ld_date>=:date1   \ngroup by main_code,wp_code,wu_code,dev_code,pos_code, mtrl_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        // Only check-pending load lines from the last 180 days, counted from the database server
        // time, are considered. min(lpn) gives one lpn per position to name in the message.
        in.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("fm_bup", dts);
    }

    /**
     * 工单合并LD获取本阶段涉及的主料和制程的投料数量
     * 工单合并LD统计工单领料数量,判断领料数量够不够
     */
    private void ngMergeMoFmLd(DataRow params, DataRow row) {
        // Rows with ld_stat 3 count their used quantity as loaded quantity. Rows carrying a
        // tf_code are left out.
        String sql = "select main_code,wp_code,sum(case when a.ld_stat =3 then used_qty else ld_qty end) ld_qty, \nsum(used_qty) used_qty \nfrom mes_mo_mtrl_ld a \nwhere  a.mo_code=:fm  and a.org_code=:org_code  and a.tf_code is null \nand a.ld_date>=:date1 group by a.main_code ,a.wp_code  ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        in.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("fm_ld", dts);
    }

    /**
     * 工单合并数量 统计源工单本阶段总流转数量 统计上阶段各制程已流转的累积数量
     */
    private void ngMergeMoFmQty(DataRow params, DataRow row) {
        // t_qtys sums every transferred quantity and t_qty only rows with no tf_code. p_qty uses
        // max because the joins repeat the order's p_qty on every row. With no progress rows, the
        // left joins still give one row with a null wp_code.
        String sql = "select max(a.p_qty) p_qty,c.wp_code,sum(b.wp_tqty) t_qtys,\nsum(case when b.tf_code is null then b.wp_tqty else 0 end) t_qty \nfrom bs_mo a \nleft join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \nleft join bs_mo_tpwp c on a.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \nwhere a.org_code=:org_code and a.mo_code=:fm group by c.wp_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dataRow = masterDaoHelper.select(sql, in);
        row.setObject("fm_qty", dataRow);
    }

    /**
     * 工单合并领料获取来源本阶段的主料和单位用量和制程用量在单位用量的占比
     */
    private void ngMergeMoFmMn(DataRow params, DataRow row) {
        // Zero dosages are replaced by 1, so the product is not zeroed and prod_dosage is never a
        // zero divisor. dosages sums the process dosages per main_code. Example: main dosage 2,
        // process dosage 3, prod_dosage 1 gives dosage 6. Processes with dosage 3 and 1 give
        // dosages 4.
        String sql = "select a.main_code,b.wp_code, case when a.dosage=0 then 1 else a.dosage end * \ncase when b.dosage=0 then 1 else b.dosage end / case when b.prod_dosage=0 \nthen 1 else b.prod_dosage end dosage,\n  sum(case when b.dosage=0 then 1 else b.dosage end) over(partition by b.main_code) dosages \nfrom (select main_code,max(dosage) dosage from bs_mn_mtrl a where a.is_main='y' \nand a.org_code=:org_code and a.mn_code=:fm group by main_code) a \n  inner join (select main_code,wp_code,max(dosage) dosage,max(prod_dosage) prod_dosage \n  from bs_mo_mtrlloc where org_code=:org_code and mo_code=:fm \n   group by main_code,wp_code) b on a.main_code=b.main_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("fm_mn", dts);
    }

    /**
     * 判断数量是否满足,是否需要做转单
     */
    private void ngMergeMoTbResults(DataRow params, DataRow row) {
        DataTable tbResult = params.getObject("tb_result", DataTable.class);
        DataRow bsMoHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        tbResult.forEach(b -> {
            BigDecimal remainQty = b.getNumeric("remain_qty");
            // remain_qty must be present; compareTo is called on it. A negative value flags the
            // row but still lets tf_m_stat be set below.
            if (remainQty.compareTo(BigDecimal.ZERO) == -1) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.get("mes.msg.0225"));
            }
            boolean f1 = "y".equals(b.getString("is_rc"));
            boolean f2 = 0 == bsMoHd.getInt("mo_type") || 3 == bsMoHd.getInt("mo_type");
            // prod_code on the header must be non-null, since equals is called on it.
            boolean f3 = 2 == bsMoHd.getInt("mo_type") && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code"))
                    && b.notExistsOrIsEmpty("lpnattr_type");
            boolean f4 = 1 == bsMoHd.getInt("mo_type") && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code"));
            if (f1 && (f2 || f3 || f4)) {
                b.setObject("tf_m_stat", 1);
            } else if (b.existsAndNotEmpty("mn_code_t")) {
                b.setObject("tf_m_stat", 3);
            } else {
                if (1 == params.getInt("tfy") || 2 == params.getInt("tfy")) {
                    b.setObject("tf_m_stat", 1);
                } else {
                    b.setObject("tf_m_stat", 2);
                }
                // A material listed in tb_bk forces tf_m_stat 1, overriding the tfy choice above.
                if (row.exists("tb_bk")) {
                    DataTable tbBk = row.getObject("tb_bk", DataTable.class);
                    if (tbBk.isNotEmpty()) {
                        String mtrlCode = b.getString("mtrl_code");
                        List<DataRowImpl> mtrlBk = tbBk.stream().filter(k -> mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
                        if (mtrlBk.size() > 0) {
                            b.setObject("tf_m_stat", 1);
                        }
                    }
                }
            }
            // 不足量物料表判断
            if (NumberUtils.greater(remainQty, BigDecimal.ZERO)) {
                if (checkMoLpnLd(params, b) == true) {
                    this.ngMergeMoNctlLd(params, b);  // 判断非本工单余料是否需要转单
                }
            }
            // ng 递投料逻辑
            this.ngMergeMoCrtWpArray(params, row, b);

        });
    }

    /**
     * NG 递投料逻辑
     */
    private void ngMergeMoCrtWpArray(DataRow params, DataRow row, DataRowImpl b) {
        DataRow moHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        // Only for cal_res_type 2 with a non-empty wp_array.
        if (moHd.getInt("cal_res_type") != 2 || !params.exists("wp_array") || params.existsAndNotEmpty("wp_array") == false) {
            return;
        }
        if (b.getInt("tf_m_stat") != 1 && b.getInt("tf_m_stat") != 3) {
            return;
        }

        DataTable dts = getngMergeMoDsMtrlWpStat(params, b);
        if (dts.isEmpty()) {
            return;
        }
        // 递料正常流转则也把对应的物料按表流转
        b.setObject("tf_m_stat", 2);
        b.setObject("is_check_qty", "n");
        b.setObject("check_cause", "");

    }

    /**
     * 查询工单各物料对应制程的流转状态
     */
    private DataTable getngMergeMoDsMtrlWpStat(DataRow params, DataRowImpl b) {
        // Keeps the latest seq per process and work unit. Any returned row counts, since only
        // emptiness is checked.
        String sql = "select mtrl_code,max(case when b.wp_stat in(1,2,3) and \n(a.wp_code not in (:wp_array) or a.wp_code in(:wp_array) and b.wu_code not in (:wu_array))  then 1 else 0 end) wp_stat  \nfrom (select mtrl_code,wp_code  from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code group by mtrl_code,wp_code) a \n  inner join (\nselect wp_code,wp_stat,wu_code \nfrom (select c.wp_code,b.wu_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id, b.wu_code \norder by b.mo_tpwp_id, b.wu_code,b.seq desc) rw\nfrom bs_mo a \n inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \ninner join bs_mo_tpwp c on a.org_code=c.org_code and b.mo_tpwp_id=c.mo_tpwp_id \nwhere a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and is_rnd_wp_type=1 \n ) x where rw=1 \n ) b on a.wp_code=b.wp_code   group by mtrl_code";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", b.getObject("org_code"));
        in.setObject("mo_code", b.getObject("mo_code"));
        in.setObject("wp_array", params.getObject("wp_array"));
        in.setObject("wu_array", params.getObject("wu_array"));
        return masterDaoHelper.select(sql, in);
    }


    /**
     * 判断非本工单的余料属于，是否需要转到本工单
     */
    private void ngMergeMoNctlLd(DataRow params, DataRowImpl b) {
        String sql = "select mtrlloc_id,nctl_ld from bs_mo_mtrlloc \nwhere org_code =:org_code and mo_code =:mo_code and is_main ='y' and nctl_ld = 'y' and main_code =:main_code ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("main_code", b.getObject("main_code"));
        // The wp_code filter is added only when the row has one. Otherwise any process of that
        // main material matches.
        if (b.existsAndNotEmpty("wp_code")) {
            in.setObject("wp_code", b.getObject("wp_code"));
            sql = sql + " and wp_code=:wp_code ";
        }
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (null == dataRow) {
            return;
        }

        // Flags the row when its mn_inc was never loaded under the source order. The message names
        // the lpn if there is one, else the material.
        sql = "select 1 from mes_mo_mtrl_ld where org_code =:org_code and mo_code =:mo_code and mn_inc =:mn_inc ";
        // Reuses the parameter row, so the earlier bindings must be cleared.
        in.clear();
        in.setObject("org_code", params.getObject("forg"));
        in.setObject("mo_code", params.getObject("fm"));
        in.setObject("mn_inc", b.getObject("mn_inc"));
        if (!masterDaoHelper.hasData(sql, in)) {
            b.setObject("is_check_qty", "y");
            String val;
            if (b.existsAndNotEmpty("lpn")) {
                val = checkHelper.getColumnNameAndValue(b, "lpn");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0299", val));
            } else {
                val = checkHelper.getColumnNameAndValue(b, "mtrl_code");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0299", val));
            }

        }
    }

    /**
     * 执行投料系统选择
     */
    private void ngMergeMoTfCkCr(DataRow params, DataRow row) {
        DataRow bsMoFmHd = row.getObject("bs_mo_fm_hd", DataRow.class);
        String phaseCode = bsMoFmHd.getString("phase_code");
        String orgCode = params.getString("forg");

        String wmsp0007 = "wmsp0007";
        String wmsp0008 = "wmsp0008";
        String wmsp0009 = "wmsp0009";
        String value7 = bsPhasePrmService.getString(orgCode, phaseCode, wmsp0007, false);
        String value8 = bsPhasePrmService.getString(orgCode, phaseCode, wmsp0008, false);
        String value9 = bsPhasePrmService.getString(orgCode, phaseCode, wmsp0009, false);

        // The three parameter values are kept under their own parameter names.
        DataRow cr = new DataRowImpl();
        cr.setObject(wmsp0007, value7);
        cr.setObject(wmsp0008, value8);
        cr.setObject(wmsp0009, value9);
        row.setObject("cr", cr);
    }
}
