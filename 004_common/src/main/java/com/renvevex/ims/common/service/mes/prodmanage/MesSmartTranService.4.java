package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Checks prepared-material stock against consumption when production is reported.
 */
public class MesSmartTranService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;


    /**
     * 计算各主料的耗料数，并校验备料剩余数量
     */
    private void ckStTfMoCalResNotWpMain(DataRow params, DataRow row) {
        ckStTfMoCalResNotWpMainBml(params, row);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataTable dts = ckStTfMoCalResNotWpMainQ(params);
        DataTable temps = new DataTable();
        DataTable wpMain = row.getObject("wp_main", DataTable.class);
        Map<String, Object> maps = new HashMap<>();
        // Keeps the first row per main code; only the keys are used below.
        wpMain.forEach(b -> {
            if (!maps.containsKey(b.getString("main_code"))) {
                maps.put(b.getString("main_code"), b);
            }
        });
        if (dts.isNotEmpty()) {
            dts.forEach(b -> {
                if (maps.containsKey(b.getString("main_code"))) {
                    temps.add(b);
                }
            });
        }
        // Distinct non-empty route codes of the remaining rows; their count chooses the formula
        // below.
        List<String> wps = new ArrayList<>();
        if (temps.isNotEmpty()) {
            temps.forEach(b -> {
                if (b.existsAndNotEmpty("wp_code")) {
                    if (wps.isEmpty()) {
                        wps.add(b.getString("wp_code"));
                        return;
                    }
                    if (wps.contains(b.getString("wp_code"))) {
                        return;
                    }
                    wps.add(b.getString("wp_code"));
                }
            });
        }
        Map<String, Object> mapq = new HashMap<>();
        // A mutable holder passed through row as "map_deci"; the check methods read it after this
        // loop.
        AtomicBoolean mapDeci = new AtomicBoolean(true);
        row.setObject("map_q", mapq);
        row.setObject("map_deci", mapDeci);
        int mesp0114 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"), "mesp0114", true);
        DataRow dsWpWuQty = row.getObject("ds_wp_wu_qty", DataRow.class);
        for (String mainMtrl : maps.keySet()) {
            BigDecimal q = BigDecimal.ZERO;
            // With more than one route the weighted sum applies. Otherwise the first remaining row
            // serves every main code, adjusted by this report's quantities.
            if (wps.size() > 1) {
                List<DataRowImpl> list = (List) temps.stream().filter(b -> b.getString("main_code").equals(mainMtrl)).collect(Collectors.toList());
                for (int i = 0; i < list.size(); i++) {
                    BigDecimal tQtys = list.get(i).getNumeric("t_qtys");
                    // Mode 2 counts good quantity net of scrap.
                    if (2 == mesp0114) {
                        tQtys = NumberUtils.subtract(tQtys, list.get(i).getNumeric("scqty_qtys"));
                    }
                    BigDecimal dosage = list.get(i).getNumeric("dosage");
                    BigDecimal dosages = list.get(i).getNumeric("dosages");
                    // A dosages value written with decimal places, even 4.0, turns off whole-unit
                    // rounding for every main code in this call.
                    if (new BigDecimal(list.get(i).getString("dosages")).scale() > 0) {
                        mapDeci.set(false);
                    }
                    // Each route adds its share of the main code's total dosage. Example: routes
                    // with dosage 1 and 3 (dosages 4) and t_qtys 100 and 80 give 25 + 60 = 85.
                    q = NumberUtils.add(q, NumberUtils.divide(NumberUtils.multiply(tQtys, dosage), dosages));
                }
            } else {
                BigDecimal tQtys = temps.get(0).getNumeric("t_qtys");
                if (new BigDecimal(temps.get(0).getString("dosages")).scale() > 0) {
                    mapDeci.set(false);
                }
                q = tQtys;
                if (2 == mesp0114) {
                    q = NumberUtils.subtract(q, temps.get(0).getNumeric("scqty_qtys"));
                    // Swaps the quantity already booked for this work unit for the incoming one.
                    // Example in mode 2: t_qtys 100, scrap 5, stored this_tqty 20 and scrap 2, new
                    // 30 and 3 gives 100 - 5 - 18 + 30 - 3 = 104.
                    q = NumberUtils.subtract(q, NumberUtils.subtract(dsWpWuQty.getNumeric("this_tqty"), dsWpWuQty.getNumeric("this_scrapqty")));
                    if (params.existsAndNotEmpty("this_tqty")) {
                        q = NumberUtils.add(q, params.getNumeric("this_tqty"));
                    }
                    if (params.existsAndNotEmpty("this_scrapqty")) {
                        q = NumberUtils.subtract(q, params.getNumeric("this_scrapqty"));
                    }
                } else {
                    // Outside mode 2 scrap is ignored, and only the reported quantity is swapped.
                    q = NumberUtils.subtract(q, dsWpWuQty.getNumeric("this_tqty"));
                    if (params.existsAndNotEmpty("this_tqty")) {
                        q = NumberUtils.add(q, params.getNumeric("this_tqty"));
                    }
                }
            }
            mapq.put(mainMtrl, q);
        }
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // Stores mn_mtrls on params' "row", while the check methods read it from the row argument,
        // so both must be the same DataRow. ckStTfMoCalResNotWpMainySumQty reads bs_mn_lpns the
        // same way.
        queryStTfMoCalWpMnMtrls(params);
        // bsp0001 0 compares stock per material code; any other value compares per main code.
        int bs0001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        if (0 == bs0001) {
            ckStTfMoCalResNotWpMainy(params, row);
        } else {
            ckStTfMoCalResNotWpMainn(params, row);
        }
        // True only when no shortage was found. Both check methods always set it before returning,
        // so the unboxing never meets null here.
        Boolean flag = row.getObject("flag", Boolean.class);
        if(flag){
            params.setObject("end","y");
            return;
        }
        // mesp0045 1 shows the shortage and lets processing continue, 2 shows it and stops; other
        // values set nothing.
        int mesp0045 = row.getInt("mesp0045");
        if (1 == mesp0045) {
            params.setObject("material_data", row.getObject("material_data"));
            params.setObject("end_tips", "y");
            params.setObject("continue_to_next", "y");
        }
        if (2 == mesp0045) {
            params.setObject("material_data", row.getObject("material_data"));
            params.setObject("end_tips", "y");
            params.setObject("continue_to_next", "n");
        }
    }

    /**
     * Loads the order's material lines; the order code is bound as mn_code.
     */
    private void queryStTfMoCalWpMnMtrls(DataRow params) {
        String sql = "select seq, mn_src_type, mtrl_code, dosage,\n" +
                "nn_qty, tn_qty, nn_qty_s, tn_qty_s, is_main, main_code\n" +
                "from bs_mn_mtrl where org_code =:org_code and mn_code =:mn_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        params.getObject("row", DataRow.class).setObject("mn_mtrls",dts);
    }

    private void ckStTfMoCalResNotWpMainBml(DataRow params, DataRow row) {
        String sql = "select org_code,mn_code,mtrl_code,is_main,main_code,\n" +
                "lpn_mp_stat,lpn_init_qty,bk_qty,overbk_qty from bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and mn_src_type = 2";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("bs_mn_lpns",dts);
    }

    /**
     * Returns per route and main code the dosage, the good and scrap totals and the main code's
     * dosage sum, for main codes whose other routes all have progress.
     */
    private DataTable ckStTfMoCalResNotWpMainQ(DataRow params) {
        // Zero dosage counts as 1, and a route's good quantity is capped at the order's p_qty. A
        // route is marked 4 as soon as it has any progress row. The outer filter keeps a main code
        // only when every route other than the given wp_code has progress. dosages and main_cn are
        // totals per main code. Only materials with mtrl_spcl 1, 4 or 5 are included.
        String sql = "with temp_mtrlloc as (\n" +
                "  select x1.wp_code,x1.main_code,case when x1.dosage=0 then 1 else x1.dosage end dosage, \n" +
                "  case when x2.t_qtys is null then 0 when x2.t_qtys>x3.p_qty then x3.p_qty else x2.t_qtys end t_qtys,\n" +
                "  case when x2.scqty_qtys is null then 0 else x2.scqty_qtys end scqty_qtys,\n" +
                "    case when x2.wp_code is null then 1 else 4 end wp_stat,x3.p_qty \n" +
                "  from ( select a.wp_code,a.main_code,max(a.dosage) dosage \n" +
                "      from bs_mo_mtrlloc a where a.org_code=:org_code and a.mo_code=:mo_code and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.main_code=x.mtrl_code and x.mtrl_spcl in (1,4,5))  group by wp_code,main_code ) x1\n" +
                "    left join (  select c.wp_code,max(case when b.wp_stat=4 then 4 else 1 end ) wp_stat, sum(case when b.wp_tqty is null then 0 else b.wp_tqty end) t_qtys,\n" +
                "    sum(case when b.wp_scqty is null then 0 else b.wp_scqty end) scqty_qtys \n" +
                "      from bs_mo_prog_wp b  inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id  where b.org_code=:org_code and b.mo_code=:mo_code group by c.wp_code ) x2 on x1.wp_code=x2.wp_code\n" +
                "    inner join bs_mo x3 on 1=1 and x3.org_code=:org_code and x3.mo_code=:mo_code)\n" +
                "select a.* from (select p_qty,wp_code,t_qtys,scqty_qtys,main_code,dosage,sum(dosage) over(partition by main_code) dosages,count(1) over(partition by main_code) main_cn, \n" +
                "    min(case when wp_code=:wp_code then 4 else wp_stat end) over(partition by main_code) other_wpstat \n" +
                "    from temp_mtrlloc) a where a.other_wpstat=4";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        return masterDaoHelper.select(sql, temp);
    }

    /**
     * 按主料编码汇总备料剩余数量并与耗料数比较
     */
    private void ckStTfMoCalResNotWpMainn(DataRow params, DataRow row) {
        Map<String, Object> mapQ = row.getObject("map_q", Map.class);
        AtomicBoolean flag = new AtomicBoolean(true);
        DataTable wpMain = row.getObject("wp_main", DataTable.class);
        DataTable materialData = new DataTable();
        DataTable mnMtrls = row.getObject("mn_mtrls", DataTable.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        BigDecimal pQty = moHd.getNumeric("p_qty");
        for (int i = 0; i < wpMain.size(); i++) {
            BigDecimal nnQty = BigDecimal.ZERO;
            DataRowImpl material = new DataRowImpl();
            DataRow mainTemp = wpMain.get(i);
            String mtrlCode = mainTemp.getString("main_code");
            // Any wp_main code missing from bs_mn_mtrl aborts the whole check with wms.msg.0412.
            if (mnMtrls.isEmpty()) {
                String errorMessage = messageHelper.getAsFormat("wms.msg.0412", new Object[]{mtrlCode, params.getString("mo_code")});
                throw new BusinessException(errorMessage);
            }
            List<DataRowImpl> mtrls = (List) mnMtrls.stream().filter(b -> mtrlCode.equals(b.getString("mtrl_code"))).collect(Collectors.toList());
            if (mtrls.isEmpty()) {
                String errorMessage = messageHelper.getAsFormat("wms.msg.0412", new Object[]{mtrlCode, params.getString("mo_code")});
                throw new BusinessException(errorMessage);
            }
            for (DataRowImpl mtrl : mtrls) {
                // Only rows flagged is_main "y" count here, using nn_qty_s. The material-code
                // variant sums nn_qty over all matching rows.
                if (mtrl.existsAndNotEmpty("is_main") && "y".equals(mtrl.getString("is_main"))) {
                    nnQty = NumberUtils.add(nnQty, mtrl.getNumeric("nn_qty_s"));
                }
            }
            BigDecimal q = BigDecimal.ZERO;
            if (mapQ.containsKey(mtrlCode)) {
                q = (BigDecimal) mapQ.get(mtrlCode);
            }
            // Scales the per-order quantity by the good quantity. Example: nn_qty_s 200, q 85 and
            // p_qty 100 give 170.
            BigDecimal nq = NumberUtils.divide(NumberUtils.multiply(nnQty, q), pQty);
            // Zero demand skips the stock check for this code.
            if (!NumberUtils.equal(nq, BigDecimal.ZERO)) {
                AtomicBoolean mapDeci = row.getObject("map_deci", AtomicBoolean.class);
                // Rounds up to a whole unit only when no dosages total had decimal places and plan
                // quantity, per-order demand and result all have a fractional scale. Scale counts
                // written digits, so 2.00 counts as fractional. Example: 2.30 becomes 3.
                if (mapDeci.get() && pQty.scale() > 0 && nnQty.scale() > 0 && nq.scale() > 0) {
                    nq = nq.setScale(0, RoundingMode.UP);
                }
                DataRow dataRow = ckStTfMoCalResNotWpMainySumQty(params, mtrlCode, "y");
                BigDecimal mq = BigDecimal.ZERO;
                if (null == dataRow) {
                    flag.set(false);
                    material.setObject("main_code", mtrlCode);
                    material.setObject("bs_tran_qty_a", nq);
                    material.setObject("bs_tran_qty_b", 0);
                    material.setObject("bs_tran_qty_c", nq);
                    material.setObject("global_id", uuidHelper.next());
                    materialData.add(material);
                    row.setObject("flag", flag.get());
                    row.setObject("material_data", materialData);
                } else {
                    mq = dataRow.getNumeric("qty");
                    // Equal stock passes; only a strict shortfall is recorded.
                    if (NumberUtils.less(mq, nq)) {
                        flag.set(false);
                        material.setObject("main_code", mtrlCode);
                        material.setObject("bs_tran_qty_a", nq);
                        material.setObject("bs_tran_qty_b", mq);
                        material.setObject("bs_tran_qty_c", NumberUtils.subtract(nq, mq));
                        material.setObject("global_id", uuidHelper.next());
                        materialData.add(material);
                    }
                }
            }
        }
        row.setObject("flag", flag.get());
        row.setObject("material_data", materialData);
    }

    /**
     * 按物料编码汇总备料剩余数量并与耗料数比较
     */
    private void ckStTfMoCalResNotWpMainy(DataRow params, DataRow row) {
        Map<String, Object> mapQ = row.getObject("map_q", Map.class);
        AtomicBoolean flag = new AtomicBoolean(true);
        DataTable wpMain = row.getObject("wp_main", DataTable.class);
        DataTable materialData = new DataTable();
        DataTable mnMtrls = row.getObject("mn_mtrls", DataTable.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        BigDecimal pQty = moHd.getNumeric("p_qty");
        for (int i = 0; i < wpMain.size(); i++) {
            BigDecimal nnQty = BigDecimal.ZERO;
            DataRowImpl material = new DataRowImpl();
            DataRow mainTemp = wpMain.get(i);
            String mtrlCode = mainTemp.getString("mtrl_code");
            if (mnMtrls.isEmpty()) {
                String errorMessage = messageHelper.getAsFormat("wms.msg.0412", new Object[]{mtrlCode, params.getString("mo_code")});
                throw new BusinessException(errorMessage);
            }
            List<DataRowImpl> mtrls = (List) mnMtrls.stream().filter(b -> mtrlCode.equals(b.getString("mtrl_code"))).collect(Collectors.toList());
            if (mtrls.isEmpty()) {
                String errorMessage = messageHelper.getAsFormat("wms.msg.0412", new Object[]{mtrlCode, params.getString("mo_code")});
                throw new BusinessException(errorMessage);
            }
            // Joins the main codes of all matching rows with commas, e.g. "A,B".
            String mainCode = "";
            for (DataRowImpl mtrl : mtrls) {
                mainCode += mtrl.getString("main_code") + ",";
                nnQty = NumberUtils.add(nnQty, mtrl.getNumeric("nn_qty"));
            }
            mainCode = mainCode.substring(0, mainCode.length() - 1);
            BigDecimal q = BigDecimal.ZERO;
            // mapQ is keyed by single main codes, so this hits only when exactly one bs_mn_mtrl
            // row matched. Otherwise q stays zero and the stock check below is skipped.
            if (mapQ.containsKey(mainCode)) {
                q = (BigDecimal) mapQ.get(mainCode);
            }
            BigDecimal nq = NumberUtils.divide(NumberUtils.multiply(nnQty, q), pQty);
            if (!NumberUtils.equal(nq, BigDecimal.ZERO)) {
                AtomicBoolean mapDeci = row.getObject("map_deci", AtomicBoolean.class);
                if (mapDeci.get() && pQty.scale() > 0 && nnQty.scale() > 0 && nq.scale() > 0) {
                    nq = nq.setScale(0, RoundingMode.UP);
                }
                DataRow dataRow = ckStTfMoCalResNotWpMainySumQty(params, mtrlCode, "n");
                BigDecimal mq = BigDecimal.ZERO;
                if (null == dataRow) {
                    flag.set(false);
                    material.setObject("mtrl_code", mtrlCode);
                    material.setObject("main_code", mainCode);
                    material.setObject("bs_tran_qty_a", nq);
                    material.setObject("bs_tran_qty_b", 0);
                    material.setObject("bs_tran_qty_c", nq);
                    material.setObject("global_id", uuidHelper.next());
                    materialData.add(material);
                    row.setObject("flag", flag.get());
                    row.setObject("material_data", materialData);
                } else {
                    mq = dataRow.getNumeric("qty");
                    if (NumberUtils.less(mq, nq)) {
                        flag.set(false);
                        material.setObject("mtrl_code", mtrlCode);
                        material.setObject("main_code", mainCode);
                        material.setObject("bs_tran_qty_a", nq);
                        material.setObject("bs_tran_qty_b", mq);
                        material.setObject("bs_tran_qty_c", NumberUtils.subtract(nq, mq));
                        material.setObject("global_id", uuidHelper.next());
                        materialData.add(material);
                    }
                }
            }
        }
        row.setObject("flag", flag.get());
        row.setObject("material_data", materialData);
    }

    /**
     * Sums remaining prepared stock for a code and returns null when there is none; callers then
     * report the full demand as shortage.
     */
    private DataRow ckStTfMoCalResNotWpMainySumQty(DataRow params, String mtrlCode, String isMain) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable bsMnLpns = row.getObject("bs_mn_lpns", DataTable.class);
        if (bsMnLpns.isEmpty()) {
            return null;
        }
        List<DataRowImpl> mtrls = null;
        // "y" matches LPNs by main code; any other value matches by material code.
        if ("y".equals(isMain)) {
            mtrls = (List) bsMnLpns.stream().filter(b -> mtrlCode.equals(b.getString("main_code"))).collect(Collectors.toList());
        } else {
            mtrls = (List) bsMnLpns.stream().filter(b -> mtrlCode.equals(b.getString("mtrl_code"))).collect(Collectors.toList());
        }
        if (mtrls.isEmpty()) {
            return null;
        }
        BigDecimal qty = BigDecimal.ZERO;
        DataRow temp = new DataRowImpl();
        temp.setString("mtrl_code", mtrlCode);
        for (int i = 0; i < mtrls.size(); i++) {
            DataRowImpl dataRow = mtrls.get(i);
            // Remaining stock of an LPN is its initial quantity less booked and over-booked
            // quantity, e.g. 500 - (300 + 20) = 180. Remainders are summed with no floor, so a
            // negative one lowers the total.
            BigDecimal subtract = NumberUtils.subtract(dataRow.getNumeric("lpn_init_qty"), NumberUtils.add(dataRow.getNumeric("bk_qty"), dataRow.getNumeric("overbk_qty")));
            qty = NumberUtils.add(qty, subtract);
        }
        temp.setObject("qty", qty);
        return temp;
    }

    /**
     * 同工序在其他工作单元存在未完工的生产进度时校验耗料
     */
    private void ckStTfMoCalResNotProgWp(DataRow params, DataRow row) {
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        String sql = "select a.global_id,a.wp_stat,a.seq\n" +
                "from bs_mo_prog_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
                "where a.org_code = :org_code  and a.mo_code =:mo_code and a.wu_code <> :wu_code and b.wp_code = :wp_code and a.tf_code is null ";
        DataTable dts = masterDaoHelper.select(sql, temp);
        // Only unfinished progress (wp_stat other than 4) without tf_code, on another work unit of
        // the same process, triggers the check; otherwise params are left untouched.
        List<DataRowImpl> wps = (List) dts.stream().filter(b -> b.getInt("wp_stat") != 4).collect(Collectors.toList());
        if (wps.size() == 0) {
            return;
        }
        ckStTfMoCalResNotProgWpn(params, row);
        Boolean mqFlag = row.getObject("mq_flag", Boolean.class);
        if(mqFlag){
            params.setObject("end","y");
            return;
        }
        int mesp0045 = row.getInt("mesp0045");
        if (1 == mesp0045) {
            params.setObject("material_data", row.getObject("material_data"));
            params.setObject("end_tips", "y");
            params.setObject("continue_to_next", "y");
        }
        if (2 == mesp0045) {
            params.setObject("material_data", row.getObject("material_data"));
            params.setObject("end_tips", "y");
            params.setObject("continue_to_next", "n");
        }
        // Set after the check even when mesp0045 allowed continuing.
        params.setObject("end","y");
    }

}
