package com.renvevex.ims.common.service.mas.prodmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

public class MasSmartTranService extends BaseService {

    /**
     * 计算预留(不带主料) - 查询工序物料
     */
    private void queryStTfMoCalWpMnMtrls(DataRow params) {
        String sql = "select seq, mn_src_type, mtrl_code, dosage,\n" +
                "nn_qty, tn_qty, nn_qty_s, tn_qty_s, is_main, main_code\n" +
                "from bs_mn_mtrl where org_code =:org_code and mn_code =:mn_code ";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        // mn_code is bound from the order code, so material rows are keyed by the order.
        temp.setObject("mn_code", params.getObject("mo_code"));

        DataTable dts = this.masterDaoHelper.select(sql, temp);

        // The result goes into params.row, not a separate argument.
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        row.setObject("mn_mtrls", dts);
    }

    /**
     * 计算预留(不带主料) - 查询预留
     */
    private void ckStTfMoCalResNotWpMainBml(DataRow params, DataRow row) {
        // Only reserves of source type 2 are loaded.
        String sql = "select org_code,mn_code,mtrl_code,is_main,main_code,\n" +
                "lpn_mp_stat,lpn_init_qty,bk_qty,overbk_qty from bs_mn_lpn where org_code =:org_code and mn_code =:mn_code and mn_src_type = 2";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));

        DataTable dts = this.masterDaoHelper.select(sql, temp);

        row.setObject("bs_mn_lpns", dts);
    }

    /**
     * 计算预留(不带主料) - 查询派工量
     */
    private DataTable ckStTfMoCalResNotWpMainQ(DataRow params) {
        // Rows survive only when every other process using the same main code already has progress
        // rows, since the current wp_code is forced to 4 in other_wpstat. Dosage 0 counts as 1,
        // and t_qtys is capped at the order's p_qty.
        String sql = "with temp_mtrlloc as (\n" +
                "  select x1.wp_code,x1.main_code,case when x1.dosage=0 then 1 else x1.dosage end dosage, \n" +
                "  case when x2.t_qtys is null then 0 when x2.t_qtys>x3.p_qty then x3.p_qty else x2.t_qtys end t_qtys,\n" +
                "  case when x2.scqty_qtys is null then 0 else x2.scqty_qtys end scqty_qtys,\n" +
                "    case when x2.wp_code is null then 1 else 4 end wp_stat,x3.p_qty\t\n" +
                "  from ( select a.wp_code,a.main_code,max(a.dosage) dosage \n" +
                "      from bs_mo_mtrlloc a where a.org_code=:org_code and a.mo_code=:mo_code and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.main_code=x.mtrl_code and x.mtrl_spcl in (1,4,5))  group by wp_code,main_code ) x1\n" +
                "    left join (  select c.wp_code,max(case when b.wp_stat=4 then 4 else 1 end ) wp_stat, sum(case when b.wp_tqty is null then 0 else b.wp_tqty end) t_qtys,\n" +
                "    sum(case when b.wp_scqty is null then 0 else b.wp_scqty end) scqty_qtys \n" +
                "      from bs_mo_prog_wp b  inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id  where b.org_code=:org_code and b.mo_code=:mo_code group by c.wp_code ) x2 on x1.wp_code=x2.wp_code\n" +
                "    inner join bs_mo x3 on 1=1 and x3.org_code=:org_code and x3.mo_code=:mo_code)\n" +
                "select a.* from (select p_qty,wp_code,t_qtys,scqty_qtys,main_code,dosage,sum(dosage) over(partition by main_code) dosages,count(1) over(partition by main_code) main_cn, \n" +
                "    min(case when wp_code=:wp_code then 4 else wp_stat end) over(partition by main_code) other_wpstat\t\n" +
                "    from temp_mtrlloc) a where a.other_wpstat=4";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));

        return this.masterDaoHelper.select(sql, temp);
    }

    /**
     * 计算预留(不带主料) - 按主料编码检查
     */
    private void ckStTfMoCalResNotWpMainn(DataRow params, DataRow row) {
        // Requires row to hold map_q, wp_main, mn_mtrls, mo_hd and map_deci. flag ends false as
        // soon as any main code falls short.
        Map<String, Object> mapQ = (Map<String, Object>) row.getObject("map_q", Map.class);
        AtomicBoolean flag = new AtomicBoolean(true);
        DataTable wpMain = (DataTable) row.getObject("wp_main", DataTable.class);

        DataTable materialData = new DataTable();

        DataTable mnMtrls = (DataTable) row.getObject("mn_mtrls", DataTable.class);
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        BigDecimal pQty = moHd.getNumeric("p_qty");


        for (int i = 0; i < wpMain.size(); i++) {
            BigDecimal nnQty = BigDecimal.ZERO;
            DataRowImpl material = new DataRowImpl();
            DataRow mainTemp = wpMain.get(i);
            String mtrlCode = mainTemp.getString("main_code");

            // Throws only while wp_main has rows. An empty wp_main returns flag true and empty
            // material_data.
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
                // Only rows flagged is_main 'y' count here, using nn_qty_s. The per-material check
                // sums nn_qty over all rows instead.
                if (mtrl.existsAndNotEmpty("is_main") && "y".equals(mtrl.getString("is_main"))) {
                    nnQty = NumberUtils.add(nnQty, mtrl.getNumeric("nn_qty_s"));
                }
            }

            BigDecimal q = BigDecimal.ZERO;
            // A main code missing from map_q gives q zero, so nq is zero and the code is skipped.
            if (mapQ.containsKey(mtrlCode)) {
                q = (BigDecimal) mapQ.get(mtrlCode);
            }

            // Need is spread by order quantity: nnQty 10, q 30, pQty 100 gives 3.
            BigDecimal nq = NumberUtils.divide(NumberUtils.multiply(nnQty, q), pQty);
            if (!NumberUtils.equal(nq, BigDecimal.ZERO)) { //检查齐套
                //小数点位数控制
                AtomicBoolean mapDeci = (AtomicBoolean) row.getObject("map_deci", AtomicBoolean.class);
                // Rounds up to a whole number only when map_deci is set and all three values carry
                // a BigDecimal scale above zero, e.g. 2.4 becomes 3. A pQty of scale 0 leaves nq
                // fractional.
                if (mapDeci.get() && pQty.scale() > 0 && nnQty.scale() > 0 && nq.scale() > 0) {
                    nq = nq.setScale(0, RoundingMode.UP);
                }
                // Reserve is matched by main_code here, while the per-material check matches by
                // mtrl_code.
                DataRow dataRow = ckStTfMoCalResNotWpMainySumQty(params, mtrlCode, "y");
                //预留数量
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
     * 计算预留(不带主料) - 按物料编码检查
     */
    private void ckStTfMoCalResNotWpMainy(DataRow params, DataRow row) {
        Map<String, Object> mapQ = (Map<String, Object>) row.getObject("map_q", Map.class);
        AtomicBoolean flag = new AtomicBoolean(true);
        DataTable wpMain = (DataTable) row.getObject("wp_main", DataTable.class);

        DataTable materialData = new DataTable();

        DataTable mnMtrls = (DataTable) row.getObject("mn_mtrls", DataTable.class);
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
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
            // mainCode joins every matching main_code with commas in mn_mtrls order, e.g. "A,B",
            // and must match the map_q key exactly. Otherwise q stays zero and the material is
            // never checked.
            String mainCode = "";
            for (DataRowImpl mtrl : mtrls) {
                mainCode = mainCode + mtrl.getString("main_code") + ",";
                nnQty = NumberUtils.add(nnQty, mtrl.getNumeric("nn_qty"));
            }
            // Cutting off the trailing comma is safe only because the mtrls list was proved
            // non-empty above.
            mainCode = mainCode.substring(0, mainCode.length() - 1);
            //主料需求
            BigDecimal q = BigDecimal.ZERO;
            if (mapQ.containsKey(mainCode)) {
                q = (BigDecimal) mapQ.get(mainCode);
            }
            //需求量
            BigDecimal nq = NumberUtils.divide(NumberUtils.multiply(nnQty, q), pQty);
            if (!NumberUtils.equal(nq, BigDecimal.ZERO)) {//检查齐套
                //小数点位数控制
                AtomicBoolean mapDeci = (AtomicBoolean) row.getObject("map_deci", AtomicBoolean.class);
                if (mapDeci.get() && pQty.scale() > 0 && nnQty.scale() > 0 && nq.scale() > 0) {
                    nq = nq.setScale(0, RoundingMode.UP);
                }

                //查询预留
                DataRow dataRow = ckStTfMoCalResNotWpMainySumQty(params, mtrlCode, "n");
                //预留数量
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
     * 计算预留(不带主料) - 预留求和
     */
    private DataRow ckStTfMoCalResNotWpMainySumQty(DataRow params, String mtrlCode, String isMain) {
        // Reads bs_mn_lpns from params.row, so the row given to ckStTfMoCalResNotWpMainBml must be
        // that same object.
        DataRow row = (DataRow) params.getObject("row", DataRow.class);

        DataTable bsMnLpns = (DataTable) row.getObject("bs_mn_lpns", DataTable.class);

        // Returns null when nothing is reserved. Callers treat null as a reserve of zero and
        // report the full need as short.
        if (bsMnLpns.isEmpty()) {
            return null;
        }

        List<DataRowImpl> mtrls = null;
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
            // The reserve still available is the initial quantity less booked and over-booked,
            // e.g. 100 - (30 + 5) = 65.
            BigDecimal subtract = NumberUtils.subtract(dataRow.getNumeric("lpn_init_qty"), NumberUtils.add(dataRow.getNumeric("bk_qty"), dataRow.getNumeric("overbk_qty")));
            qty = NumberUtils.add(qty, subtract);
        }

        temp.setObject("qty", qty);

        return temp;
    }

    /**
     * 查询同工序其他作业单元有无未完成的进度,<br/>
     * 有则检查本作业单元主料预留是否满足需求
     */
    private void ckStTfMoCalResNotProgWp(DataRow params, DataRow row) {
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));

        // The wp_code filter on the left-joined table drops progress rows without a matching
        // bs_mo_tpwp. Transferred rows, where tf_code is set, are ignored.
        String sql = "select a.global_id,a.wp_stat,a.seq\n" +
                "from bs_mo_prog_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
                "where a.org_code = :org_code  and a.mo_code =:mo_code and a.wu_code != :wu_code and b.wp_code = :wp_code and a.tf_code is null ";

        DataTable dts = this.masterDaoHelper.select(sql, temp);

        // Status 4 counts as finished. Other units with only finished progress need no reserve
        // check.
        List<DataRowImpl> wps = (List) dts.stream().filter(b -> b.getInt("wp_stat") != 4).collect(Collectors.toList());

        if (wps.size() == 0) {
            return;
        }

        ckStTfMoCalResNotProgWpn(params, row);
        // ckStTfMoCalResNotProgWpn sets mq_flag on every path, so the unboxing here has a value.
        Boolean mqFlag = (Boolean) row.getObject("mq_flag", Boolean.class);
        if (mqFlag) {
            params.setObject("end", "y");
            return;
        } else {
            // mesp0045 1 reports the shortage and continues, and 2 reports it and stops. Any other
            // value ends without passing material_data.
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
            // end is set whether or not a shortage tip is raised, so the caller stops after this
            // check.
            params.setObject("end", "y");
        }
    }

    /**
     * 检查本作业单元主料预留是否满足需求,不足的记入缺料数据
     */
    private void ckStTfMoCalResNotProgWpn(DataRow params, DataRow row) {
        // Needs for this process and work unit filter material type on mtrl_code, whereas sql2
        // filters on main_code.
        String sql = "select a.main_code ,dosage from bs_mo_mtrlloc a\n" +
                "left join bs_mtrl d on a.org_code = d.org_code and a.mtrl_code = d.mtrl_code \n" +
                "left join bs_mo_tpwp b on b.org_code = a.org_code and a.mo_code = b.mo_code and a.wp_code = b.wp_code \n" +
                "left join bs_mo_prog_wp c on a.org_code = c.org_code and a.mo_code = c.mo_code \n" +
                "and b.mo_tpwp_id = c.mo_tpwp_id \n" +
                "where d.mtrl_spcl in (1,4,5) and a.org_code = :org_code and a.is_main ='y'\n" +
                "and a.mo_code = :mo_code and a.wp_code = :wp_code and c.wu_code =:wu_code";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));

        DataTable nqs = this.masterDaoHelper.select(sql, temp);

        String sql2 = "select a.main_code  from bs_mo_mtrlloc a\n" +
                "left join bs_mtrl b on b.org_code = a.org_code and b.mtrl_code = a.main_code  \n" +
                "left join bs_mo_tpwp c on c.org_code = a.org_code and c.mo_code = a.mo_code and c.wp_code = a.wp_code \n" +
                "left join bs_mo_prog_wp d on d.org_code = a.org_code and d.mo_code = a.mo_code and d.mo_tpwp_id = c.mo_tpwp_id \n" +
                "where b.mtrl_spcl in (1,4,5) and a.is_main = 'y' and d.wp_stat != 4 and a.org_code = :org_code \n" +
                "and a.mo_code =:mo_code and a.wp_code !=:wp_code and d.tf_code is null ";

        DataTable tempWpMain = this.masterDaoHelper.select(sql2, temp);

        // Main codes that unfinished, untransferred rows of other processes still need are passed
        // to remove from nqs, so only codes owned solely by this process are checked.
        if (tempWpMain.isNotEmpty()) {
            tempWpMain.forEach(b -> {
                String mainCode = b.getString("main_code");
                List<DataRowImpl> msins = (List) nqs.stream().filter(k -> k.getString("main_code").equals(mainCode)).collect(Collectors.toList());

                if (msins.size() > 0) {
                    nqs.remove(msins);
                }
            });
        }

        // When every main code is still needed by other unfinished processes, nothing is checked
        // here. material_data is not reset on this path.
        if (nqs.isEmpty()) {
            row.setObject("mq_flag", true);
            return;
        }

        // Available reserve per main code for this work unit, counting only source type 2.
        String sql1 = "select bs_mn_lpn.main_code ,sum(lpn_init_qty-bk_qty-overbk_qty) qty  from bs_mn_lpn \n" +
                "left join bs_mtrl on bs_mn_lpn.org_code = bs_mtrl.org_code \n" +
                "and bs_mn_lpn.mtrl_code = bs_mtrl.mtrl_code \n" +
                "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5) and bs_mn_lpn.org_code =:org_code and mn_code =:mn_code and bs_mn_lpn.wu_code =:wu_code  \n" +
                "group by bs_mn_lpn.main_code";
        temp.clear();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));

        DataTable mqs = this.masterDaoHelper.select(sql1, temp);

        AtomicBoolean flag = new AtomicBoolean(true);

        DataTable materialData = new DataTable();

        if (nqs.isNotEmpty()) {
            //去重,否则会产生多条记录
            List<DataRowImpl> list = (List) nqs.stream().distinct().collect(Collectors.toList());

            list.forEach(b -> {
                DataRowImpl material = new DataRowImpl();
                String mtrlCode = b.getString("main_code");
                BigDecimal dosage = b.getNumeric("dosage");
                // Need is q times dosage, e.g. q 50, dosage 2 gives 100. The row must hold q.
                BigDecimal nq = NumberUtils.multiply(row.getNumeric("q"), dosage);

                // Returning from the lambda skips only this main code.
                if (NumberUtils.equal(nq, BigDecimal.ZERO)) {
                    //等于零不需要提示
                    return;
                }

                List<DataRowImpl> temps = (List) mqs.stream().filter(k -> mtrlCode.equals(k.getString("main_code"))).collect(Collectors.toList());

                if (temps.size() == 0) {
                    flag.set(false);
                    material.setObject("main_code", mtrlCode);
                    material.setObject("bs_tran_qty_a", nq);
                    material.setObject("bs_tran_qty_b", 0);
                    material.setObject("bs_tran_qty_c", nq);
                    material.setObject("global_id", uuidHelper.next());

                    materialData.add(material);
                    return;
                }
                // sql1 groups by main_code, so at most one row matches.
                BigDecimal mq = temps.get(0).getNumeric("qty");
                if (NumberUtils.less(mq, nq)) {
                    flag.set(false);
                    material.setObject("main_code", mtrlCode);
                    material.setObject("bs_tran_qty_a", nq);
                    material.setObject("bs_tran_qty_b", mq);
                    material.setObject("bs_tran_qty_c", NumberUtils.subtract(nq, mq));
                    material.setObject("global_id", uuidHelper.next());
                    materialData.add(material);
                }
            });
        }
        row.setObject("mq_flag", flag.get());
        row.setObject("material_data", materialData);
    }
}
