package com.renvevex.ims.common.service.smt.producemanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the data for moving material from one work order ("fm") to another ("tm"). Each step
 * stores its result under a key of the shared row or params map, and later steps read those keys,
 * so the call order matters.
 */
public class SmtPreTranService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    private void mergeMoTfTmsTbTmRe(DataRow params, DataRow row) {
        String sql = "select a.global_id,b.mtrl_spcl,a.pl_code,a.wp_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.mtrl_code,a.is_main,a.main_code,b.is_use_sku,\n" +
                " case when b.is_use_sku='y' then a.sku_code else  null end sku_code,\n" +
                " c.mo_code,b.mtrl_name,b.mtrl_desc,b.is_led \n" +
                "from bs_mo_mtrlloc a \n" +
                " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                " inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" +
                "where a.org_code=:forg  and c.mo_code=:tm and b.mtrl_spcl in (1,4,5) \n" +
                "order by a.dev_code,a.sub_code";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("tm", params.getObject("tm"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("tb_tm", dts);
    }

    private void mergeMoTmGetTmMp(DataRow params, DataRow row) {
        // Union of the tm lpns in states 1 and 2 with the lpns in state 6 moved to tm, which
        // report their target device and position. The position type is taken from the device
        // model. UNION also removes duplicate rows.
        String sql = "select a.sub_code,a.mtrl_code,a.pos_type,a.mtrl_spcl,a.dev_code,a.pos_code \n" +
                "from bs_mn_lpn a\n" +
                "where a.org_code=:forg and a.mn_code=:tm and a.lpn_mp_stat in(1,2) \n" +
                "group by a.mtrl_code,a.pos_type,a.mtrl_spcl,a.dev_code,a.pos_code,a.sub_code \n" +
                "union \n" +
                "select a.sub_code,a.mtrl_code,c.pos_type,a.mtrl_spcl,a.dev_code_t,a.pos_code_t from bs_mn_lpn a\n" +
                "inner join bs_dev b on a.dev_code_t=b.dev_code and a.org_code=b.org_code\n" +
                "inner join bs_dev_md_pos c on a.org_code=c.org_code and b.dmd_code=c.dmd_code and a.pos_code=c.pos_code\n" +
                "where a.org_code=:forg and a.mn_code_t=:tm and  a.lpn_mp_stat =6 \n" +
                "group by  a.mtrl_code,c.pos_type,a.mtrl_spcl,a.dev_code_t,a.pos_code_t,a.sub_code ";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("tm", params.getObject("tm"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("tm_mp", dts);
    }

    private void mergeMoTagSysCle(DataRow params, DataRow row) {
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        String phaseCode = bsMoFmHd.getString("phase_code");
        String orgCode = bsMoFmHd.getString("org_code");
        String mesp0035 = "mesp0035";
        int value35 = this.bsPhasePrmService.getInt(orgCode, phaseCode, mesp0035, true);
        // Runs only when phase parameter mesp0035 is not 2 and fns_mo_flg is "n". mergeMoFmQty
        // must run before mergeMoFmTbResult, which reads fm_qty.
        if (value35 != 2 && "n".equals(params.getString("fns_mo_flg"))) {
            this.mergeMoFmMn(params, row);
            this.mergeMoFmQty(params, row);
            this.mergeMoFmLd(params, row);
            this.mergeMoFmBup(params, row);
            this.mergeMoFmTbResult(params, row);
        }
    }

    private void mergeMoFmTbResult(DataRow params, DataRow row) {
        DataRow fmQty = (DataRow) row.getObject("fm_qty", DataRow.class);
        BigDecimal thisQtyTemp = null;
        // Zero when the planned quantity is already covered by the dated progress (t_qtys minus
        // the undated t_qty). Example: p_qty 80, t_qtys 120, t_qty 30 gives 80 <= 90, so zero;
        // with p_qty 100 the result is 30.
        if (NumberUtils.lessEqual(fmQty.getNumeric("p_qty"), NumberUtils.subtract(fmQty.getNumeric("t_qtys"), fmQty.getNumeric("t_qty")))) {
            thisQtyTemp = BigDecimal.ZERO;
        } else {
            thisQtyTemp = fmQty.getNumeric("t_qty");
        }

        // An explicit this_t_qty overrides the computed value, even when the computed value is
        // zero.
        if (params.existsAndNotEmpty("this_t_qty")) {
            thisQtyTemp = params.getNumeric("this_t_qty");
        }
        // Final copy so the lambda below can capture it.
        BigDecimal thisQty = thisQtyTemp;
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            // Rows already flagged by an earlier check are not checked again.
            if ("y".equals(b.getString("is_check_qty"))) {
                return;
            }
            this.ngMergeMoFmTbResultFmMnLd(params, row, b);
            // The "end" key is removed as soon as it is seen so it cannot affect the next row. A
            // positive quantity then blocks the row with message 0900.
            if (params.exists("end")) {
                params.remove("end");
                if (NumberUtils.greater(thisQty, BigDecimal.ZERO)) {
                    b.setObject("mp_stat_t", 0);
                    b.setObject("is_check_qty", "y");
                    b.setObject("check_cause", this.messageHelper.getAsFormat("smt.msg.0900", new Object[]{b.getString("main_code")}));
                }
            } else {
                this.ngMergeMoFmTrThisQty(params, row, b, thisQty);
            }
        });
    }

    private void mergeMoFmBup(DataRow params, DataRow row) {
        // Keeps the lowest lpn for each main_code, device and position among rows with chkqty_stat
        // 1.
        String sql = "select main_code,dev_code,pos_code,min(lpn) lpn  \n" +
                "from mes_mo_mtrl_ld a where a.mo_code=:fm and a.org_code=:forg and chkqty_stat=1\n" +
                "group by a.main_code,a.dev_code,a.pos_code ";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("fm_bup", dts);
    }

    private void mergeMoFmLd(DataRow params, DataRow row) {
        // Rows with ld_stat 3 count their used quantity instead of the loaded quantity. Only rows
        // with no tf_code are summed.
        String sql = "select main_code,sum(case when a.ld_stat=3 then used_qty else ld_qty end) ld_qty,\n" +
                "sum(used_qty) used_qty from mes_mo_mtrl_ld a \n" +
                "where  a.mo_code=:fm  and a.org_code=:forg  and a.tf_code is null group by a.main_code";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("fm_ld", dts);
    }

    private void mergeMoFmQty(DataRow params, DataRow row) {
        // max() only collapses the single work order row. Because of the left join, an order with
        // no progress rows gives null sums.
        String sql = "select max(a.p_qty) p_qty,sum(b.t_qty) t_qtys,\n" +
                "sum(case when b.tf_date is null then b.t_qty else 0 end) t_qty from bs_mo a \n" +
                "left join bs_mo_prog b on a.mo_code=b.mo_code and a.org_code=b.org_code \n" +
                "where a.mo_code=:fm and a.org_code=:forg";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
        row.setObject("fm_qty", dataRow);
    }

    private void mergeMoFmMnp(DataRow params, DataRow row) {
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        String orgCode = params.getString("forg");
        String phaseCode = bsMoFmHd.getString("phase_code");
        int p13 = this.bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);

        String sql = "select a.mtrl_code,a.main_code,a.not_merge from\n" +
                "(select  a.mtrl_code,a.main_code,max(a.not_merge) \n" +
                "over(partition by a.main_code) not_merge,a.tn_qty,a.tn_qty_s\n" +
                "from bs_mn_mtrl a where a.org_code=:forg and a.mn_code=:fm ) a \n" +
                "where case when :p13=0 then a.tn_qty  else a.tn_qty_s end>0 \n" +
                "group by a.mtrl_code,a.main_code,a.not_merge";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        in.setObject("p13", p13);
        DataTable dts = this.masterDaoHelper.select(sql, in);
        // Writes the same "fm_mn" key as mergeMoFmMn, so whichever runs later wins.
        row.setObject("fm_mn", dts);
    }

    private void mergeMoFmMn(DataRow params, DataRow row) {
        String sql = "select * from bs_mn_mtrl a \n" +
                "where a.org_code=:forg and a.mn_code=:fm and a.is_main='y'";
        DataRow in = new DataRowImpl();
        in.setObject("forg", params.getObject("forg"));
        in.setObject("fm", params.getObject("fm"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("fm_mn", dts);
    }

    private void mergeMoTfTrTfmStat(DataRow params) {
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        tbResult.forEach(b -> {
            // Only rows still at tf_m_stat 0 are changed. tfy 1 or 2 sets 1 and tfy 3 or 4 sets 2.
            // A material listed in tb_bk is set to 1 whatever tfy is.
            if (b.getInt("tf_m_stat") != 0) {
                return;
            }
            if (1 == params.getInt("tfy") || 2 == params.getInt("tfy")) {
                b.setObject("tf_m_stat", 1);
            }
            if (3 == params.getInt("tfy") || 4 == params.getInt("tfy")) {
                b.setObject("tf_m_stat", 2);
            }
            DataRow row = (DataRow) params.getObject("row", DataRow.class);
            if (row.exists("tb_bk")) {
                DataTable tbBk = (DataTable) row.getObject("tb_bk", DataTable.class);
                if (tbBk.isNotEmpty()) {
                    String mtrlCode = b.getString("mtrl_code");
                    List<DataRowImpl> mtrlBk = tbBk.stream().filter(k -> mtrlCode.equals(k.getString("mtrl_code"))).collect(Collectors.toList());
                    if (mtrlBk.size() > 0) {
                        b.setObject("tf_m_stat", 1);
                    }
                }
            }
        });
    }

    private void saveUpMoTfsLog(DataRow params) {
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00018");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);
        DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
        otherBsLogRow.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));
        otherBsLogRow.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));
        otherBsLogRow.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        otherBsLogRow.setObject("post_tf_type", params.getObject("post_tf_type"));
        otherBsLogRow.setObject("is_rx_bind_k", "n");
        otherBsLogRow.setObject("is_rx_bind_c", "n");
        // The old_* values are logged only when a previous transfer header exists. The rx binding
        // flags are always logged as "n".
        if (row.notExists("bs_mo_tf_is_empty")) {
            DataRow bsMoTfHd = (DataRow) row.getObject("bs_mo_tf_hd", DataRow.class);
            otherBsLogRow.setObject("old_mtrl_tf_type", bsMoTfHd.getObject("mtrl_tf_type"));
            otherBsLogRow.setObject("old_tf_mo_stat", bsMoTfHd.getObject("tf_mo_stat"));
            otherBsLogRow.setObject("old_mtool_tf_type", bsMoTfHd.getObject("mtool_tf_type"));
            otherBsLogRow.setObject("old_post_tf_type", bsMoTfHd.getObject("post_tf_type"));
            otherBsLogRow.setObject("old_is_rx_bind_k", bsMoTfHd.getObject("is_rx_bind_k"));
            otherBsLogRow.setObject("old_is_rx_bind_c", bsMoTfHd.getObject("is_rx_bind_c"));
        }
        bsLogDto.getBody().setObject("remark", this.messageHelper.get("mes.msg.0241"));
        this.bsService.insertBsDocLog(bsLogDto);
    }

    private void mergeMoTfTmsTbResult(DataRow params, DataRow row, DataRowImpl ttm) {
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        DataRow bsMoHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        tbResult.forEach(b -> {
            b.getString("lpn");
            BigDecimal remainQty = b.getNumeric("remain_qty");
            // A negative remaining quantity flags the row but does not stop the rest of the
            // evaluation.
            if (NumberUtils.less(remainQty, BigDecimal.ZERO)) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", this.messageHelper.get("mes.msg.0225"));
            }
            boolean f1 = "y".equals(b.getString("is_rc"));
            boolean f2 = 0 == bsMoHd.getInt("mo_type") || 3 == bsMoHd.getInt("mo_type");
            boolean f3 = 2 == bsMoHd.getInt("mo_type") && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code")) && b.notExistsOrIsEmpty("lpnattr_type");
            boolean f4 = 1 == bsMoHd.getInt("mo_type") && !bsMoHd.getString("prod_code").equals(b.getString("mtrl_code"));
            // A row with is_rc "y" is set to tf_m_stat 1 and skipped when mo_type is 0 or 3. It is
            // also set and skipped when the material is not the product and mo_type is 1, or
            // mo_type is 2 with no lpnattr_type.
            if (f1 && (f2 || f3 || f4)) {
                b.setObject("tf_m_stat", 1);
                return;
            }
            // An existing but empty target stops here. A missing mn_code_t key does not.
            if (b.existsAndIsEmpty("mn_code_t")) {
                return;
            }
            if (b.getInt("mtrl_spcl") == 4) {
                // With no tm mo_code, a type 4 row gets no status change and goes on to the
                // binding check.
                if (ttm.existsAndNotEmpty("mo_code")) {
                    DataRow temp = new DataRowImpl();
                    temp.setObject("aorg_code", params.getObject("forg"));
                    temp.setObject("amo_code", ttm.getObject("mo_code"));
                    DataRow dataRow = this.bsService.bsGetPcbCanUseTag(temp);
                    // When the PCB tag is not usable, the target fields are cleared unless the row
                    // already has status 3.
                    if (dataRow.getInt("pcb_tag") != 1) {
                        if (b.existsAndNotEmpty("tf_m_stat") && 3 == b.getInt("tf_m_stat")) {
                            return;
                        }
                        b.setNull("mn_code_t");
                        b.setNull("mo_code_t");
                        b.setNull("wp_code_t");
                        b.setNull("pl_code_t");
                        b.setNull("dev_code_t");
                        b.setNull("sub_code_t");
                        b.setNull("pos_code_t");
                        b.setObject("pos_type_t", 0);
                        return;
                    } else {
                        b.setObject("tf_m_stat", 3);
                    }
                }
            } else {
                if (b.getInt("mtrl_spcl") == 5) {
                    DataRow temp = new DataRowImpl();
                    temp.setString("aorg_code", params.getString("forg"));
                    temp.setString("amo_code", ttm.getString("mo_code"));
                    DataRow auxRow = this.bsService.bsGetAuxCanUseTag(temp);
                    if (1 != auxRow.getInt("aux_tag")) {

                        if (b.existsAndNotEmpty("tf_m_stat") && 3 == b.getInt("tf_m_stat")) {
                            return;
                        }

                        b.setNull("mn_code_t");
                        b.setNull("mo_code_t");
                        b.setNull("wp_code_t");
                        b.setNull("pl_code_t");
                        b.setNull("dev_code_t");
                        b.setNull("sub_code_t");
                        b.setNull("pos_code_t");
                        b.setObject("pos_type_t", 0);
                        return;
                    }
                }
                // Reached by type 5 rows whose AUX tag is usable and by every other material type.
                b.setObject("tf_m_stat", 3);
            }
            if (!"y".equals(b.getString("is_bind"))) {
                return;
            }
            // Bound rows are collected only for tfy 2 or 3 with fc "n".
            if (params.getInt("tfy") == 2 && "n".equals(params.getString("fc"))) {
                this.mergeMoTbResultsTempCdsAdd(row, b);
            }
            if (params.getInt("tfy") == 3 && "n".equals(params.getString("fc"))) {
                this.mergeMoTbResultsTempCdsAdd(row, b);
            }
        });
    }

    private void mergeMoTbResultsTempCdsAdd(DataRow row, DataRowImpl b) {
        if (row.notExists("temp_cds")) {
            row.setObject("temp_cds", new DataTable());
        }
        DataTable tempCds = (DataTable) row.getObject("temp_cds", DataTable.class);
        if (tempCds.isEmpty()) {
            tempCds.add(b);
            return;
        }
        // Rows are deduplicated on device code plus position code. The first row added for a pair
        // is kept.
        String tempSrc = b.getString("dev_code") + b.getString("pos_code");

        List<DataRowImpl> rows = tempCds.stream().filter(k ->
                (k.getString("dev_code") + k.getString("pos_code")).equals(tempSrc)).collect(Collectors.toList());
        if (rows.isEmpty()) {
            tempCds.add(b);
        }
    }

    private void mergeMoTfTms(DataRow params, DataRow row, DataRowImpl ttm) {
        this.mergeMoTfTmsTbBk(params, row);
        this.mergeMoTfTmsTbTm(params, row, ttm);
        // tfy 1 and 4 need only tb_bk and tb_tm. The remaining steps run in order because tm_mn,
        // fm_mn and tm_mn_opts are stored before the result rows are evaluated.
        if (1 == params.getInt("tfy") || 4 == params.getInt("tfy")) {
            return;
        }
        this.mergeMoTfTmsTmMn(params, row, ttm);
        this.mergeMoFmMnp(params, row);
        this.mergeMoTfGetTmMnOpts(params, row, ttm);
        this.mergeMoTfTmsTmTbResult(params, row);
        this.mergeMoTfTmsTmAlistAutoSl(params, row);
    }

    private void mergeMoTfGetTmMnOpts(DataRow params, DataRow row, DataRowImpl ttm) {
        String orgCode = params.getString("forg");
        String sql = "select mtrl_code,sku_code,sup_code  \n" +
                "from bs_mn_opts \n" +
                "where org_code=:org_code and mn_code=:tm \n" +
                "and sku_mn_qty>0 and sku_code is not null ";
        DataRow in = new DataRowImpl();
        // Binds the tm order from ttm's mo_code, not from params.
        in.setObject("tm", ttm.getString("mo_code"));
        in.setObject("org_code", orgCode);
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("tm_mn_opts", dts);
    }

    private void mergeMoTfTmsTmAlistAutoSl(DataRow params, DataRow row) {
        DataRow bsMoFmHd = (DataRow) row.getObject("bs_mo_fm_hd", DataRow.class);
        // Group type 2 always selects automatically and keeps the existing a_list.
        if (2 == bsMoFmHd.getInt("mo_grp_type")) {
            params.setObject("auto_sl", "y");
            return;
        }
        row.remove("a_list");
        params.setObject("auto_sl", "n");
        DataRow bsPhaseFmHd = (DataRow) row.getObject("bs_phase_fm_hd", DataRow.class);
        DataRow bsMoTmHd = (DataRow) row.getObject("bs_mo_tm_hd", DataRow.class);
        BigDecimal pQty = bsMoTmHd.getNumeric("p_qty");
        int bsp032 = this.bsPhasePrmService.getInt(bsPhaseFmHd.getString("org_code"), bsPhaseFmHd.getString("phase_code"), "mesp0032", true);
        // Otherwise auto_sl becomes "y" only if tm p_qty <= mesp0032 and the position rate >=
        // mesp0031. A missing rate counts as 0. Example: limit 500, p_qty 300, threshold 0.9, rate
        // 0.95 gives "y".
        if (NumberUtils.lessEqual(pQty, bsp032)) {
            BigDecimal bsp031 = this.bsPhasePrmService.getNumeric(bsPhaseFmHd.getString("org_code"), bsPhaseFmHd.getString("phase_code"), "mesp0031", true);
            BigDecimal tempRate = null;
            DataRow rate = this.getAnalystReMoData(params);
            if (null == rate) {
                tempRate = BigDecimal.ZERO;
            } else {
                tempRate = rate.getNumeric("mes_mtrl_pos_rate");
            }
            if (NumberUtils.greaterEqual(tempRate, bsp031)) {
                params.setObject("auto_sl", "y");
            }
        }
    }

    private void mergeMoTfTmsTbBk(DataRow params, DataRow row) {
        String sql = "select mtrl_code from mes_nthd_mtrl where org_code=:forg and nthd_type like '%3%'";
        // params is passed as the bind map, so forg must be present in it.
        DataTable dts = this.masterDaoHelper.select(sql, params);
        row.setObject("tb_bk", dts);
    }

    private void mergeMoTfTmsTmTbResult(DataRow params, DataRow row) {
        DataTable tbResult = (DataTable) params.getObject("tb_result", DataTable.class);
        DataTable alist = new DataTable();
        // A fresh alist replaces any earlier one on every call.
        row.setObject("alist", alist);
        tbResult.forEach(tbReSultSub -> {
            tbReSultSub.getString("lpn");
            // Rows that already have a target are left as they are.
            if (tbReSultSub.existsAndNotEmpty("mn_code_t")) {
                return;
            }
            this.mergeMoTfTmsTmMnNotTbBk(tbReSultSub, row);
            // A step can stop the current row by setting "end". The key is removed at once so the
            // next row starts clear.
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            this.mergeMoTfTmsTactics(tbReSultSub, row);
            if (row.exists("end")) {
                row.remove("end");
                return;
            }
            this.mergeMoTfTmsSub(tbReSultSub, row);
            this.mergeMoTfTmsTmSub(tbReSultSub, params);
            // Removed per row so tb_tm_sub from one row is not seen by the next.
            row.remove("tb_tm_sub");
        });
    }

}
