package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MasSmartTranService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 校验当前工序所需物料（用量乘以作业量）与该作业单元的发料结存是否足够；
     * 不足的物料记入material_data，是否全部足够写入mq_flag
     */
    private void ckStTfMoCalResNotProgWpy(DataRow params, DataRow row) {
        // 取当前工序、作业单元下的物料用量
        String sql = "select a.mtrl_code,dosage from bs_mo_mtrlloc a\n" +
            "left join bs_mtrl d on a.org_code = d.org_code and a.mtrl_code = d.mtrl_code \n" +
            "left join bs_mo_tpwp b on b.org_code = a.org_code and a.mo_code = b.mo_code and a.wp_code = b.wp_code \n" +
            "left join bs_mo_prog_wp c on a.org_code = c.org_code and a.mo_code = c.mo_code \n" +
            "and b.mo_tpwp_id = c.mo_tpwp_id \n" +
            "where d.mtrl_spcl in (1,4,5) and a.org_code = :org_code \n" +
            "and a.mo_code = :mo_code and a.wp_code = :wp_code and c.wu_code =:wu_code";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));

        DataTable nqs = masterDaoHelper.select(sql, temp);

        String sql1 = "select bs_mn_lpn.mtrl_code ,sum(lpn_init_qty-bk_qty-overbk_qty) qty  from bs_mn_lpn \n" +
            "left join bs_mtrl on bs_mn_lpn.org_code = bs_mtrl.org_code \n" +
            "and bs_mn_lpn.mtrl_code = bs_mtrl.mtrl_code \n" +
            "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5)\n" +
            "and bs_mn_lpn.org_code =:org_code and mn_code =:mn_code and bs_mn_lpn.wu_code =:wu_code \n" +
            "group by bs_mn_lpn.mtrl_code ";
        temp.clear();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mn_code", params.getObject("mo_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));

        DataTable mqs = masterDaoHelper.select(sql1, temp);

        // 物料是否全部足够
        AtomicBoolean flag = new AtomicBoolean(true);
        // 不足物料明细
        DataTable materialData = new DataTable();
        if (nqs.isNotEmpty()) {
            List<DataRowImpl> list = nqs.stream().distinct().collect(Collectors.toList());
            list.forEach(b -> {
                DataRowImpl material = new DataRowImpl();
                String mtrlCode = b.getString("mtrl_code");
                BigDecimal dosage = b.getNumeric("dosage");
                // The requirement is the work quantity times the dosage. Example: q 10 and dosage
                // 2.5 need 25. A balance of 20 gives a=25, b=20, c=5.
                BigDecimal nq = NumberUtils.multiply(row.getNumeric("q"), dosage);
                // A zero requirement cannot be short, so it is skipped.
                if (NumberUtils.equal(nq, BigDecimal.ZERO)) return;
                List<DataRowImpl> temps = mqs.stream()
                    .filter(k -> mtrlCode.equals(k.getString("mtrl_code")))
                    .collect(Collectors.toList());
                // 无发料结存，则所需量全部记为不足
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
                // sql1 groups by mtrl_code, so at most one balance row matches.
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

    private void ckStTfMoCalRes(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        int mesp0045 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0045", true);
        // A value of 0 turns the whole check off and sets end without looking at material.
        if (0 == mesp0045) {
            params.setObject("end", "y");
            return;
        }
        // 如果不需要进行弹窗提示流转，不进行后续校验
        if (2 == params.getInt("tf_mo_stat")) return;
        row.setInt("mesp0045", mesp0045);
        // cal_res_type为1时校验物料
        if (1 == moHd.getInt("cal_res_type")) {
            ckStTfMoCalResCr(params, row);

            // Both Cr paths set flag_mpqtys_tns to true before checking, so it is never null here.
            // When every material is sufficient, end is set and no tips are raised.
            Boolean flag = row.getObject("flag_mpqtys_tns", Boolean.class);
            if (flag) {
                params.setObject("end", "y");
                return;
            }
            ckStTfMoCalResThr(params, row);
        }
    }

    private void ckStTfMoCalResThr(DataRow params, DataRow row) {
        // end_tips works as a toggle. The call that raises the tip sets it. The next call finds
        // it, removes it, and returns without tips, so the repeated submission passes.
        if (params.exists("end_tips")) {
            params.remove("end_tips");
            return;
        }
        int mesp0045 = row.getInt("mesp0045");

        // A value of 1 shows the shortage and still lets processing continue. A value of 2 shows
        // it and sets continue_to_next to "n". Any other value sets nothing.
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

    private void ckStTfMoCalResCr(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        BigDecimal q = row.getNumeric("q");
        BigDecimal pQty = row.getNumeric("p_qty");
        // cr = q/p_qty. Only a ratio of 1 or more is clamped to 1 and stored. Example: q 150,
        // p_qty 120 gives 1.25, which is stored as 1.
        BigDecimal cr = NumberUtils.divide(q, pQty);
        // 如果返修量比例大于等于1
        if (NumberUtils.greaterEqual(cr, BigDecimal.ONE)) {
            cr = BigDecimal.ONE;
            row.setNumeric("cr", cr);
            int bs0001 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
            // 如果返工，则按1回冲
            if (0 == bs0001) {
                ckStTfMoCalResCrY(params, row);
                // 不返工，按原领数回冲
            } else {
                ckStTfMoCalResCrN(params, row);
            }
            // 比例小于1
        } else {
            ckStTfMoCalResCrN(params, row);
        }
    }

    private void ckStTfMoCalResCrY(DataRow params, DataRow row) {
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));

        // Here the balance is lpn_init_qty minus bk_qty. The query at line 52 also subtracts
        // overbk_qty.
        String sql = "select bs_mn_lpn.mtrl_code ,sum(lpn_init_qty-bk_qty) qty  from bs_mn_lpn \n" +
            "left join bs_mtrl on bs_mn_lpn.org_code = bs_mtrl.org_code \n" +
            "and bs_mn_lpn.mtrl_code = bs_mtrl.mtrl_code \n" +
            "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5)\n" +
            "and bs_mn_lpn.org_code =:org_code and mn_code =:mn_code\n"
            + " and bs_mn_lpn.mn_out_date between :mn_out_date1 and :mn_out_date2 "
            + " group by bs_mn_lpn.mtrl_code ";
        temp.setObject("mn_code", params.getObject("mo_code"));
        // The balance covers lpn rows issued from 180 days before the server time to 1 day after
        // it.
        temp.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        temp.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dts = masterDaoHelper.select(sql, temp);

        String sql1 = "select bs_mn_mtrl.main_code,bs_mn_mtrl.mtrl_code ,sum(nn_qty) qty  from bs_mn_mtrl \n" +
            "left join bs_mtrl on bs_mn_mtrl.org_code = bs_mtrl.org_code \n" +
            "and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
            "where mn_src_type = 2 and bs_mtrl.mtrl_spcl in (1,4,5)\n" +
            "and bs_mn_mtrl.org_code =:org_code and mn_code =:mn_code"
            + " group by bs_mn_mtrl.mtrl_code,bs_mn_mtrl.main_code";

        DataTable mtrlDts = masterDaoHelper.select(sql1, temp);
        row.setObject("flag_mpqtys_tns", true);
        DataTable materialData = new DataTable();
        List<String> listMtrlCamp = new ArrayList<>();
        mtrlDts.forEach(b -> {
            DataRowImpl material = new DataRowImpl();
            String mtrlCode = b.getString("mtrl_code");
            String mainCode = b.getString("main_code");
            BigDecimal tns = b.getNumeric("qty");
            // A zero issued quantity is skipped and never reported.
            if (NumberUtils.equal(tns, BigDecimal.ZERO)) return;
            List<DataRowImpl> temps1 = dts.stream()
                .filter(k -> mtrlCode.equals(k.getString("mtrl_code")))
                .collect(Collectors.toList());
            // 无发料结存，则所需量全部记为不足
            if (temps1.size() == 0) {
                row.setObject("flag_mpqtys_tns", false);
                material.setObject("mtrl_code", mtrlCode);
                material.setObject("main_code", mainCode);
                material.setObject("bs_tran_qty_a", tns);
                material.setObject("bs_tran_qty_b", 0);
                material.setObject("bs_tran_qty_c", tns);
                material.setObject("global_id", uuidHelper.next());
                materialData.add(material);
                return;
            }
            BigDecimal mpQtys = BigDecimal.ZERO;
            // Only the first row seen for a material gets that material's balance; later rows with
            // the same mtrl_code but another main_code compare against zero. So any later nonzero
            // requirement is recorded as fully short. Example: a balance of 10 and requirements of
            // 5 and 3 under two main codes gives 10 vs 5 (enough), then 0 vs 3 (short 3).
            if (!listMtrlCamp.contains(b.getString("mtrl_code"))) {
                listMtrlCamp.add(b.getString("mtrl_code"));
                mpQtys = temps1.get(0).getNumeric("qty");
            }

            if (NumberUtils.less(mpQtys, tns)) {
                row.setObject("flag_mpqtys_tns", false);
                material.setObject("mtrl_code", mtrlCode);
                material.setObject("main_code", mainCode);
                material.setObject("bs_tran_qty_a", tns);
                material.setObject("bs_tran_qty_b", mpQtys);
                material.setObject("bs_tran_qty_c", NumberUtils.subtract(tns, mpQtys));
                material.setObject("global_id", uuidHelper.next());
                materialData.add(material);
            }
        });
        row.setObject("material_data", materialData);
        // 合并同物料多个主码
        if (materialData.isNotEmpty()) {
            List<String> temps = new ArrayList<>();
            DataTable materialDatas = new DataTable();
            materialData.forEach(b -> {
                String mtrlCode = b.getString("mtrl_code");
                List<DataRowImpl> list = materialData.stream()
                    .filter(k -> k.getString("mtrl_code").equals(mtrlCode))
                    .collect(Collectors.toList());
                DataRowImpl tempM = new DataRowImpl();
                tempM.setObject("mtrl_code", mtrlCode);
                String mains = "";
                BigDecimal qtyA = BigDecimal.ZERO;
                BigDecimal qtyB = BigDecimal.ZERO;
                BigDecimal qtyC = BigDecimal.ZERO;
                for (DataRowImpl dataRow : list) {
                    String mainCode = dataRow.getString("main_code");
                    mains = mains + mainCode + ",";
                    qtyA = NumberUtils.add(qtyA, dataRow.getNumeric("bs_tran_qty_a"));
                    qtyB = NumberUtils.add(qtyB, dataRow.getNumeric("bs_tran_qty_b"));
                    qtyC = NumberUtils.add(qtyC, dataRow.getNumeric("bs_tran_qty_c"));
                }
                mains = mains.substring(0, mains.length() - 1);
                tempM.setObject("main_code", mains);
                tempM.setObject("bs_tran_qty_a", qtyA);
                tempM.setObject("bs_tran_qty_b", qtyB);
                tempM.setObject("bs_tran_qty_c", qtyC);
                tempM.setObject("global_id", uuidHelper.next());
                // A merged row is built for every input row, but temps keeps only the first per
                // material, so each material appears once.
                if (!temps.contains(mtrlCode)) {
                    temps.add(mtrlCode);
                    materialDatas.add(tempM);
                }
            });
            row.setObject("material_data", materialDatas);
        }
    }

    private void ckStTfMoCalResCrN(DataRow params, DataRow row) {
        // 按合并后的主码组比较可用量与所需量，不足的记入material_data
        DataTable mpqtyTable = this.getMtrlMpQty(params.getString("org_code"), params.getString("mo_code"));
        DataTable bsMnMtrlNnQtyTable = this.getBsMnMtrlNnQty(params.getString("org_code"), params.getString("mo_code"));
        DataTable mainCodesNnQtysTable = this.mergerMainCode(new ArrayList<>(bsMnMtrlNnQtyTable.getRows()));
        // The flag starts true and is cleared by any shortage found in the loop.
        row.setObject("flag_mpqtys_tns", true);
        DataTable materialData = new DataTable();
        for (DataRow row1 : mainCodesNnQtysTable.getRows()) {
            List<BigDecimal> mpqtysList = new ArrayList<>();
            DataRowImpl material = new DataRowImpl();
            BigDecimal nnQtys = row1.getNumeric("nn_qtys");
            String mainCodes = row1.getString("main_codes");
            String mtrlCodes = row1.getString("mtrl_codes");


            String[] mainCodeArr = StringUtils.split(mainCodes, ",");
            String[] mtrlCodeArr = StringUtils.split(mtrlCodes, ",");
            for (String mainCode : mainCodeArr) {
                // With no lpn rows at all, each main code counts as 0 available.
                if (mpqtyTable.isEmpty()) {
                    mpqtysList.add(BigDecimal.ZERO);
                } else {
                    //如果同MainCode有多个，则SUM所有MpQty
                    List<DataRowImpl> list = mpqtyTable.stream()
                        .filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
                        .collect(Collectors.toList());
                    if (list.isEmpty()) {
                        mpqtysList.add(BigDecimal.ZERO);
                    } else {
                        // A main code can have several lpn rows, so their mpqty values are summed,
                        // with null counted as 0. The list is non-empty here, so get() returns a
                        // value.
                        BigDecimal currentMainCodeMpQty = mpqtyTable.stream()
                            .filter(x -> StringUtils.equals(x.getString("main_code"), mainCode))
                            .map(x -> (null == x.getNumeric("mpqty")) ? BigDecimal.ZERO : x.getNumeric("mpqty"))
                            .reduce((x, y) -> NumberUtils.add(x, y)).get();
                        mpqtysList.add(currentMainCodeMpQty);
                    }
                }
            }
            BigDecimal mpQtys = mpqtysList.stream().reduce((x, y) -> (NumberUtils.add(x, y))).get();
            BigDecimal tns = null;
            // cr is stored only when q/p_qty reached 1 (line 161). In that case the full issued
            // quantity is the requirement. Otherwise the requirement is prorated. Example: nn_qtys
            // 200, q 30, p_qty 120 gives 200*30/120 = 50.
            if (row.existsAndNotEmpty("cr") && NumberUtils.equal(row.getNumeric("cr"), BigDecimal.ONE)) {
                tns = nnQtys;
            } else {
                tns = NumberUtils.divide(NumberUtils.multiply(nnQtys, row.getNumeric("q")), row.getNumeric("p_qty"));
            }
            //去重，同一Main Code不需要重复记录
            if (mainCodeArr.length > 0) {
                Set<String> set = new HashSet<>(Arrays.asList(mainCodeArr));
                mainCodeArr = set.toArray(new String[0]);
            }
            //比较Mp和Tns时，Mp必须是可用量
            if (NumberUtils.less(mpQtys, tns)) {
                row.setObject("flag_mpqtys_tns", false);
                // This path stores main_code as a String array, while the other paths store a
                // single string.
                material.setObject("main_code", mainCodeArr);
                material.setObject("bs_tran_qty_a", tns);
                material.setObject("bs_tran_qty_b", mpQtys);
                material.setObject("bs_tran_qty_c", NumberUtils.subtract(tns, mpQtys));
                material.setObject("global_id", uuidHelper.next());
                materialData.add(material);
            }
        }
        row.setObject("material_data", materialData);
    }

    /**
     * 根据组织编号和工单号获取MPQTY
     */
    private DataTable getMtrlMpQty(String orgCode, String moCode) {
        String sql = "select a.mtrl_code , \n" +
            " a.main_code ,a.is_main ,b.mtrl_name ,b.mtrl_desc,b.mtrl_spcl, \n" +
            " (a.lpn_init_qty -a.bk_qty) mpqty \n" +
            " from bs_mn_lpn a \n" +
            " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
            " where a.org_code =:org_code \n" +
            " and a.mn_code =:mo_code \n" +
            " and b.mtrl_spcl in (1,4,5) \n" +
            " and a.mn_out_date between :mn_out_date1 and :mn_out_date2";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mn_out_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("mn_out_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Groups rows by main_code, then adds each group to the first merged list that shares any
     * mtrl_code with it. A group that overlaps two earlier lists joins only the first, and those
     * two lists stay separate.
     */
    private DataTable mergerMainCode(List<DataRow> bsMnMtrlRowList) {
        Map<String, List<DataRow>> mainCodeGroup = bsMnMtrlRowList.stream().collect(
            Collectors.groupingBy(x -> x.getString("main_code")));
        List<List<DataRow>> mergerList = new ArrayList<>();
        Iterator<Map.Entry<String, List<DataRow>>> iterator = mainCodeGroup.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<DataRow>> entry = iterator.next();
            List<DataRow> mtrlCodeRowList = entry.getValue();
            Set<String> currentMainCodeMtrlCodeSet = mtrlCodeRowList.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
            int matchIndex = -1;
            for (int i = 0; i < mergerList.size(); i++) {
                List<DataRow> tmpList = mergerList.get(i);
                Set<String> currentMergerMtrlCodeSet = tmpList.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toSet());
                currentMergerMtrlCodeSet.retainAll(currentMainCodeMtrlCodeSet);
                if (currentMergerMtrlCodeSet.size() > 0) {
                    matchIndex = i;
                    break;
                }
            }
            if (matchIndex > -1) {
                mergerList.get(matchIndex).addAll(mtrlCodeRowList);
            } else {
                mergerList.add(mtrlCodeRowList);
            }
        }
        DataTable table = new DataTable();
        for (List<DataRow> tmpList : mergerList) {
            // Only rows whose is_main equals "y", in any case, contribute to main_codes. If a list
            // has no such row, main_codes is empty.
            String mainCodes = tmpList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("is_main"), "y")).map(x -> x.getString("main_code")).collect(Collectors.joining(","));
            // Each list holds at least one row, so reduce always yields a value here.
            BigDecimal nnQtys = tmpList.stream().map(x -> x.getNumeric("nn_qty")).reduce((x, y) -> NumberUtils.add(x, y)).get();
            String mtrlCodes = tmpList.stream().filter(x -> x.existsAndNotEmpty("mtrl_code")).map(x -> x.getString("main_code")).collect(Collectors.joining(","));
            // mtrl_spcl is taken from the first row only, even if the merged rows differ.
            int mtrlSpcl = tmpList.get(0).getInt("mtrl_spcl");

            DataRow p = DataRowImpl.create();
            p.setString("mtrl_codes", mtrlCodes);
            p.setString("main_codes", mainCodes);
            p.setInt("mtrl_spcl", mtrlSpcl);
            p.setNumeric("nn_qtys", nnQtys);

            table.add((DataRowImpl) p);
        }
        return table;
    }

    /**
     * 根据组织编号和工单号获取BsMnMtrl中的nn_qty数据
     */
    private DataTable getBsMnMtrlNnQty(String orgCode, String moCode) {
        String sql = "select a.mtrl_code,a.main_code ,a.is_main,b.mtrl_spcl, a.nn_qty \n" +
            " from bs_mn_mtrl a \n" +
            " inner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
            " where a.org_code =:org_code \n" +
            " and a.mn_code =:mo_code \n" +
            " and a.mn_src_type =2 \n" +
            " and b.mtrl_spcl in (1,4,5) \n" +
            " and a.created_date between :created_date1 and :created_date2 ";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // The issue rows are limited to the same 180-days-back to 1-day-ahead window, here based
        // on created_date.
        p.setObject("created_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("created_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 计算工单剩余量，并校验流转管控及流转数量
     */
    private void ckStTfMoStatIsWork(DataRow params, DataRow row) {
        if (row.exists("p_qty") && row.exists("q")) {
            // mo_remain_qty is set only when both keys exist. Example: p_qty 120 and q 30 give 90.
            BigDecimal moRemainQty = NumberUtils.subtract(row.getNumeric("p_qty"), row.getNumeric("q"));
            row.setNumeric("mo_remain_qty", moRemainQty);
        }
        // 如果不需要进行弹窗提示流转，不进行后续校验
        if (2 == params.getInt("tf_mo_stat")) return;
        // Control is checked before the transfer quantity sum.
        ckStTfMoStatIsWkConTrol(params, row);
        ckStTfMoStatIsWkTfSumQty(params, row);
    }

}
