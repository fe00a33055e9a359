package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Pre-transfer calculations for manufacturing orders: building the old and new material
 * and work-position lists, counting matches, and computing transfer rates and types.
 */
public class SmtPreTranService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * 填充转产 可转产 数据
     * part1 参数校验
     */
    private void analystReMoDataParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "init_pbdate", "init_pedate", "tf_mo_stat"}, 3L);
        checkHelper.checkParams(params, new String[]{"pt_list", "pl_list"}, 1L);
    }

    /**
     * Loads the current order's distinct material locations for material specials 1, 4 and 5, with
     * the SKU kept only for SKU-managed materials.
     */
    private void analystReDsOldMoLoc(DataRow params, DataRow row) {
        DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);

        StringBuilder sql = new StringBuilder("select distinct a.mo_code,a.global_id,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n");
        sql.append(" case when b.is_use_sku='y' then a.sku_code else null end sku_code\n");
        sql.append("from bs_mo_mtrlloc a \n");
        sql.append(" inner join bs_mtrl b on a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n");
        sql.append("where a.org_code=:org_code \n");
        sql.append("and a.mo_code =:mo_code \n");
        sql.append("and b.mtrl_spcl in (1,4,5)");
        String temp = " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code \n" +
                "and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code) ";
        // When this phase parameter is 0, only materials with tn_qty above zero in bs_mn_mtrl are
        // kept.
        int bsp0001 = bsPhasePrmService.getInt(params.getString("org_code"), bsMoHd.getString("phase_code"), "bsp0001", true);
        if (0 == bsp0001) {
            temp = " and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code \n" +
                    "and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and x.tn_qty>0) ";
        }
        DataRow in = new DataRowImpl();
        in.setObject("org_code", bsMoHd.getObject("org_code"));
        in.setObject("mo_code", bsMoHd.getObject("mo_code"));

        sql.append(temp);

        DataTable dts = masterDaoHelper.select(sql.toString(), in);
        // The transfer cannot be analysed without material locations, so an empty result is
        // rejected.
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator"));
        }
        row.setObject("ds_old_mo_loc", dts);
    }

    /**
     * Loads material locations of candidate orders in the same phase whose schedule start falls
     * between init_pbdate and init_pedate.
     */
    private void analystReDsNewMoLoc(DataRow params, DataRow row) {
        DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);

        setPtOrPlList(params);
        List<String> ptList = (List<String>) params.getObject("pt_list", List.class);
        List<String> plList = (List<String>) params.getObject("pl_list", List.class);

        DataRow in = new DataRowImpl();
        in.setObject("org_code", bsMoHd.getObject("org_code"));
        in.setObject("mo_code", bsMoHd.getObject("mo_code"));
        in.setObject("phase_code", bsMoHd.getObject("phase_code"));
        // Only candidate orders created within the last 180 days of server time are considered.
        in.setObject("created_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        in.setObject("start", params.getObject("init_pbdate"));
        in.setObject("end", params.getObject("init_pedate"));
        in.setObject("is_prochk", "y");
        in.setObject("is_cancel", "n");

        StringBuilder sql = new StringBuilder("with tmp_newmo as (\n");
        sql.append("select  a.global_id,a.mo_code,a.org_code  \n");
        sql.append("from bs_mo a\n  inner join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code\n");
        sql.append("left join bs_mtrl e on a.prod_code=e.mtrl_code and a.org_code=e.org_code \n");
        sql.append("where a.mo_type in (0,3) \n  and a.mo_stat in (1,2,5)\n  and a.phase_code=:phase_code  \n");
        sql.append("  and a.is_prochk=:is_prochk  \n  and a.include_pos=1   and a.is_cancel=:is_cancel  \n");
        // The current order is excluded from its own candidates.
        sql.append("  and a.mo_code<>:mo_code \n  and a.org_code=:org_code \n  and b.pbdate between :start and :end\n");
        sql.append("  and a.created_date >:created_date  ");
        // An empty list adds no filter on that column.
        if (!ptList.isEmpty()) {
            sql.append(" and a.pt_code in (:pt_list) ");
            in.setObject("pt_list", ptList);
        }
        if (!plList.isEmpty()) {
            sql.append(" and b.pl_code in (:pl_list) ");
            in.setObject("pl_list", plList);
        }

        // Candidates must share the current order's group. An order with no group only matches
        // other ungrouped orders.
        if (bsMoHd.existsAndNotEmpty("mo_grp")) {
            sql.append(" and a.mo_grp = :mo_grp");
            in.setObject("mo_grp", bsMoHd.getObject("mo_grp"));
        } else {
            sql.append(" and a.mo_grp is null");
        }

        if (params.existsAndNotEmpty("cust_code")) {
            sql.append(" and a.cust_code = :cust_code");
            in.setObject("cust_code", params.getObject("cust_code"));
        }
        // Closes the tmp_newmo CTE that the main select below refers to.
        sql.append(" )");

        sql.append("select distinct a.mo_code,a.mtrl_code,a.wp_code,a.dev_code,a.pos_code,\n");
        sql.append("   case when b.is_use_sku='y' then a.sku_code else null end sku_code\n");
        sql.append("from bs_mo_mtrlloc a \n");
        sql.append("   inner join bs_mtrl b on a.mtrl_code=b.mtrl_code and a.org_code=b.org_code\n");
        sql.append("where a.org_code=:org_code \n");
        sql.append("and b.mtrl_spcl in (1,4,5) ");
        String temp = " and exists(select 1 from tmp_newmo y where a.org_code=y.org_code and a.mo_code=y.mo_code) " +
                "and exists(select 1 from bs_mn_mtrl x where a.org_code=x.org_code and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code";
        // Same phase switch as for the old order. It adds the tn_qty condition inside the exists
        // clause that is still open.
        int bsp0001 = bsPhasePrmService.getInt(params.getString("org_code"), bsMoHd.getString("phase_code"), "bsp0001", true);
        if (0 == bsp0001) {
            temp += " and x.tn_qty>0 ";
        }
        // Closes the bs_mn_mtrl exists clause. This must come after the optional tn_qty condition.
        temp = temp + " ) ";
        sql.append(temp);

        DataTable dts = masterDaoHelper.select(sql.toString(), in);
        // No candidate order with matching material locations aborts the analysis.
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.not.data.operator"));
        }
        row.setObject("ds_new_mo_loc", dts);
    }

    private void analystReDsOldMtrl(DataRow row) {
        DataTable dts = (DataTable) row.getObject("ds_old_mo_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsOldMtrl = new DataTable();
        row.setObject("ds_old_mtrl", dsOldMtrl);
        dts.forEach(oldRow -> {
            String mtrlCode = oldRow.getString("mtrl_code");
            String skuCode = oldRow.getString("sku_code");
            // A row is skipped only when both codes are blank; a row with just one of them still
            // counts.
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            // Rows with the same key overwrite each other, so one row is kept per material and SKU
            // pair. A null code is concatenated as the text "null".
            count.put(mtrlCode + skuCode, oldRow);
        });

        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            dsOldMtrl.add((DataRowImpl) next.getValue());
        }

        // Distinct material count. It is the denominator of mes_mtrl_rate.
        row.setInt("old_num", count.size());
    }

    private void analystReDsOldWpMtrl(DataRow row) {
        DataTable dts = (DataTable) row.getObject("ds_old_mo_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsOldWpMtrl = new DataTable();
        row.setObject("ds_old_wp_mtrl", dsOldWpMtrl);

        dts.forEach(moLocRow -> {
            String mtrlCode = moLocRow.getString("mtrl_code");
            String skuCode = moLocRow.getString("sku_code");
            String devCode = moLocRow.getString("dev_code");
            String posCode = moLocRow.getString("pos_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(devCode) && StringUtils.isBlank(posCode)) {
                return;
            }
            // Key order is material, device, SKU, position. It must match the keys built in
            // analystReForNewPosNum, or no rows will match.
            count.put(mtrlCode + devCode + skuCode + posCode, moLocRow);
        });

        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            dsOldWpMtrl.add((DataRowImpl) next.getValue());
        }
        // Distinct material-position count. It is the denominator of mes_mtrl_pos_rate.
        row.setInt("old_wp_num", count.size());
    }

    /**
     * Keeps only the rows of the candidate order currently being compared.
     */
    private void analystReForDsNewOneLoc(DataRow row) {
        DataTable dts = (DataTable) row.getObject("ds_new_mo_loc", DataTable.class);
        // new_mo_code must be set; a null value throws NullPointerException on the first row.
        String newMoCode = row.getString("new_mo_code");
        DataTable dsNewOneLoc = new DataTable();
        row.setObject("ds_new_one_loc", dsNewOneLoc);
        dts.forEach(moLocRow -> {
            String moCode = moLocRow.getString("mo_code");
            if (newMoCode.equals(moCode)) {
                dsNewOneLoc.add(moLocRow);
            }
        });
    }

    /**
     * Builds one row per distinct material and SKU pair of the candidate order, keyed the same way
     * as the old list.
     */
    private void analystReForDsNewMtrl(DataRow row) {
        DataTable dts = (DataTable) row.getObject("ds_new_one_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsNewMtrl = new DataTable();
        row.setObject("ds_new_mtrl", dsNewMtrl);
        dts.forEach(oneLocRow -> {
            String mtrlCode = oneLocRow.getString("mtrl_code");
            String skuCode = oneLocRow.getString("sku_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            count.put(mtrlCode + skuCode, oneLocRow);
        });

        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            dsNewMtrl.add((DataRowImpl) next.getValue());
        }
    }

    /**
     * Rebuilds the old keys from ds_old_mtrl so both sides are compared on the same key.
     */
    private void analystReForNewNum(DataRow row) {
        DataTable dsOldMtrl = (DataTable) row.getObject("ds_old_mtrl", DataTable.class);
        DataTable dsNewMtrl = (DataTable) row.getObject("ds_new_mtrl", DataTable.class);

        Map<String, Object> countOldMtrl = new HashMap<>(16);
        Map<String, Object> count = new HashMap<>(16);

        dsOldMtrl.forEach(oldRow -> {
            String mtrlCode = oldRow.getString("mtrl_code");
            String skuCode = oldRow.getString("sku_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            countOldMtrl.put(mtrlCode + skuCode, oldRow);
        });
        dsNewMtrl.forEach(newRow -> {
            String mtrlCode = newRow.getString("mtrl_code");
            String skuCode = newRow.getString("sku_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode)) {
                return;
            }
            String key = mtrlCode + skuCode;
            // Counts only new keys that also occur in the old list, so new_num never exceeds
            // old_num and the material rate stays between 0 and 100.
            if (countOldMtrl.containsKey(key)) {
                count.put(key, countOldMtrl.get(key));
            }
        });

        row.setInt("new_num", count.size());
    }

    private void analystReForMtrlRate(DataRow row) {
        long newNum = row.getLong("new_num");
        long oldNum = row.getLong("old_num");
        BigDecimal n1 = new BigDecimal(newNum);
        BigDecimal n2 = new BigDecimal(oldNum);
        // Share of old materials found in the new order, as a percentage. For example 3 matches
        // out of 4 old materials gives 3 / 4 × 100 = 75.
        BigDecimal divide = NumberUtils.multiply(NumberUtils.divide(n1, n2), 100);
        row.setObject("mes_mtrl_rate", divide);
    }

    private void analystReForDsNewPosMtrl(DataRow row) {
        DataTable dts = (DataTable) row.getObject("ds_new_one_loc", DataTable.class);
        Map<String, Object> count = new HashMap<>(16);
        DataTable dsNewPosMtrl = new DataTable();
        // Stored under ds_new_wp_mtrl, the key analystReForNewPosNum reads.
        row.setObject("ds_new_wp_mtrl", dsNewPosMtrl);
        dts.forEach(oneLocRow -> {
            String mtrlCode = oneLocRow.getString("mtrl_code");
            String skuCode = oneLocRow.getString("sku_code");
            String devCode = oneLocRow.getString("dev_code");
            String posCode = oneLocRow.getString("pos_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(devCode) && StringUtils.isBlank(posCode)) {
                return;
            }
            count.put(mtrlCode + devCode + skuCode + posCode, oneLocRow);
        });
        Iterator<Map.Entry<String, Object>> iterator = count.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> next = iterator.next();
            dsNewPosMtrl.add((DataRowImpl) next.getValue());
        }
    }

    private void analystReForNewPosNum(DataRow row) {
        DataTable dsOldWpMtrl = (DataTable) row.getObject("ds_old_wp_mtrl", DataTable.class);
        DataTable dsNewPosMtrl = (DataTable) row.getObject("ds_new_wp_mtrl", DataTable.class);

        Map<String, Object> countOldMtrl = new HashMap<>(16);
        Map<String, Object> count = new HashMap<>(16);

        dsOldWpMtrl.forEach(oldRow -> {
            String mtrlCode = oldRow.getString("mtrl_code");
            String skuCode = oldRow.getString("sku_code");
            String devCode = oldRow.getString("dev_code");
            String posCode = oldRow.getString("pos_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(devCode) && StringUtils.isBlank(posCode)) {
                return;
            }
            countOldMtrl.put(mtrlCode + devCode + skuCode + posCode, oldRow);
        });
        dsNewPosMtrl.forEach(newRow -> {
            String mtrlCode = newRow.getString("mtrl_code");
            String skuCode = newRow.getString("sku_code");
            String devCode = newRow.getString("dev_code");
            String posCode = newRow.getString("pos_code");
            if (StringUtils.isBlank(mtrlCode) && StringUtils.isBlank(skuCode) && StringUtils.isBlank(devCode) && StringUtils.isBlank(posCode)) {
                return;
            }
            String key = mtrlCode + devCode + skuCode + posCode;
            if (countOldMtrl.containsKey(key)) {
                count.put(key, countOldMtrl.get(key));
            }
        });
        row.setInt("new_wp_num", count.size());
    }

    private void analystReForMtrlWpRate(DataRow row) {
        long newNum = row.getLong("new_wp_num");
        long oldNum = row.getLong("old_wp_num");
        BigDecimal n1 = new BigDecimal(newNum);
        BigDecimal n2 = new BigDecimal(oldNum);
        // Same percentage as the material rate, taken over material-position keys. For example 6
        // of 8 gives 75.
        BigDecimal value = NumberUtils.multiply(NumberUtils.divide(n1, n2), 100);
        row.setObject("mes_mtrl_pos_rate", value);
    }


    private void analystReForIsTfMoStat(DataRow params, DataRow row) {
        // Applies only when tf_mo_stat is 1; otherwise the row is left unchanged.
        if (params.getInt("tf_mo_stat") == 1) {
            DataRowImpl prmData = (DataRowImpl) row.getObject("prm_data", DataRowImpl.class);
            BigDecimal mtrlSin = prmData.getNumeric("comp_mtrl_rate");
            BigDecimal mtrlWpSin = prmData.getNumeric("comp_mtrl_pos_rate");

            BigDecimal mtrlRate = (BigDecimal) row.getObject("mes_mtrl_rate", BigDecimal.class);
            BigDecimal mtrlWpRate = (BigDecimal) row.getObject("mes_mtrl_pos_rate", BigDecimal.class);

            // Stops only when both rates fall below their thresholds; if either rate reaches its
            // threshold, scoring goes on.
            if (!NumberUtils.greaterEqual(mtrlRate, mtrlSin) && !NumberUtils.greaterEqual(mtrlWpRate, mtrlWpSin)) {
                // Marks the candidate as not qualifying; no score or type is set.
                row.setObject("end", "y");
                return;
            }
            BigDecimal compMtrlSeq = prmData.getNumeric("comp_mtrl_seq");
            BigDecimal compMtrlPosSeq = prmData.getNumeric("comp_mtrl_pos_seq");

            // Weighted score: material rate times comp_mtrl_seq plus position rate times
            // comp_mtrl_pos_seq. For example 80 × 1 + 60 × 0 = 80, which is above zero and gives
            // type 2; a score of zero or less gives type 1.
            BigDecimal tjRate = NumberUtils.add(NumberUtils.multiply(mtrlRate, compMtrlSeq), NumberUtils.multiply(mtrlWpRate, compMtrlPosSeq));

            if (NumberUtils.greater(tjRate, BigDecimal.ZERO)) {
                row.setInt("mes_tj_mtrl_tf_type", 2);
            } else {
                row.setInt("mes_tj_mtrl_tf_type", 1);
            }
            row.setObject("mes_tj_rate", tjRate);
        }
    }

    private void analystReForNotTfMoStat(DataRow params, DataRow row) {
        // Applies only when tf_mo_stat is 2.
        if (params.getInt("tf_mo_stat") == 2) {
            DataRowImpl prmData = (DataRowImpl) row.getObject("prm_data", DataRowImpl.class);
            BigDecimal mtrlSin = prmData.getNumeric("stop_mtrl_rate");
            BigDecimal mtrlWpSin = prmData.getNumeric("stop_mtrl_pos_rate");

            BigDecimal mtrlRate = (BigDecimal) row.getObject("mes_mtrl_rate", BigDecimal.class);
            BigDecimal mtrlWpRate = (BigDecimal) row.getObject("mes_mtrl_pos_rate", BigDecimal.class);

            if (!NumberUtils.greaterEqual(mtrlRate, mtrlSin) && !NumberUtils.greaterEqual(mtrlWpRate, mtrlWpSin)) {
                row.setObject("end", "y");
                return;
            }
            BigDecimal stopMtrlSeq = prmData.getNumeric("stop_mtrl_seq");
            BigDecimal stopMtrlPosSeq = prmData.getNumeric("stop_mtrl_pos_seq");

            // Same weighted score as the convertible case, using the stop weights; above zero
            // gives type 3, otherwise type 4.
            BigDecimal tjRate = NumberUtils.add(NumberUtils.multiply(mtrlRate, stopMtrlSeq), NumberUtils.multiply(mtrlWpRate, stopMtrlPosSeq));

            if (NumberUtils.greater(tjRate, BigDecimal.ZERO)) {
                row.setInt("mes_tj_mtrl_tf_type", 3);
            } else {
                row.setInt("mes_tj_mtrl_tf_type", 4);
            }
            row.setObject("mes_tj_rate", tjRate);
        }
    }

    private void analystReForDsTjMo(DataRow row, DataRowImpl tjRow) {
        DataTable dsTjMo = null;
        // Reuses the existing table so that qualifying candidates accumulate across calls.
        if (row.exists("ds_tj_mo")) {
            dsTjMo = (DataTable) row.getObject("ds_tj_mo", DataTable.class);
        } else {
            dsTjMo = new DataTable();
        }
        row.setObject("ds_tj_mo", dsTjMo);

        dsTjMo.add(tjRow);
        tjRow.setObject("mes_mtrl_rate", row.getObject("mes_mtrl_rate"));
        tjRow.setObject("mes_mtrl_pos_rate", row.getObject("mes_mtrl_pos_rate"));
        tjRow.setObject("mes_tj_rate", row.getObject("mes_tj_rate"));
        tjRow.setObject("mes_tj_mtrl_tf_type", row.getObject("mes_tj_mtrl_tf_type"));
        // mtrl_tf_type takes the same value as mes_tj_mtrl_tf_type.
        tjRow.setObject("mtrl_tf_type", row.getObject("mes_tj_mtrl_tf_type"));
    }
}
