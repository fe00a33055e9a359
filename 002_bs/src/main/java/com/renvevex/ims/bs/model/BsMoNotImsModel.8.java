package com.renvevex.ims.bs.model;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@DataModel(value = "bs/bsMoNotIms", supportAtt = true)
public class BsMoNotImsModel extends MasterDataModel {

    /**
     * 获取tmpMn中该组织、工单的下一个seq（最大seq加1，无数据时为1）
     */
    private long getMaxSeq(DataTable tmpMn, String orgCode, String moCode) {
        // Matching is on org_code and mn_code. moCode is compared against mn_code, and a table
        // with no matching rows yields 1.
        boolean nData = tmpMn.stream().noneMatch(f -> orgCode.equals(f.getString("org_code")) && moCode.equals(f.getString("mn_code")));

        if (nData) {
            return 1;
        }
        List<DataRowImpl> tmpMnList = tmpMn.stream().filter(o -> orgCode.equals(o.getString("org_code")) && moCode.equals(o.getString("mn_code"))).collect(Collectors.toList());

        // The get() cannot fail because the noneMatch check above has already returned when no row
        // matches. Without that check, an empty match would throw NoSuchElementException. Example:
        // matching seqs 1, 3 and 2 give 4.
        return tmpMnList.stream().max(Comparator.comparing(o -> o.getLong("seq"))).get().getLong("seq") + 1;
    }

    /**
     * 赋值给母单实体
     */
    private void tmpParamSet(DataRow tmpMoRow, DataRow oldMoDs) {
        // Only the listed columns are copied. mo_code is not among them, so the target row keeps
        // its own code.
        tmpMoRow.setString("org_code", oldMoDs.getString("org_code"));
        tmpMoRow.setString("phase_code", oldMoDs.getString("phase_code"));
        tmpMoRow.setString("wplan_code", oldMoDs.getString("wplan_code"));
        tmpMoRow.setString("erp_mo", oldMoDs.getString("erp_mo"));
        tmpMoRow.setInt("mo_type", oldMoDs.getInt("mo_type"));
        tmpMoRow.setString("prod_code", oldMoDs.getString("prod_code"));
        tmpMoRow.setString("cust_code", oldMoDs.getString("cust_code"));
        tmpMoRow.setDate("delivery_date", oldMoDs.getDate("delivery_date"));
        tmpMoRow.setString("is_outs", oldMoDs.getString("is_outs"));
        tmpMoRow.setString("sup_code", oldMoDs.getString("sup_code"));
        tmpMoRow.setString("bom_ver", oldMoDs.getString("bom_ver"));
        tmpMoRow.setInt("cal_res_type", oldMoDs.getInt("cal_res_type"));
        tmpMoRow.setString("tp_code", oldMoDs.getString("tp_code"));
        tmpMoRow.setInt("mo_stat", oldMoDs.getInt("mo_stat"));
        tmpMoRow.setInt("mo_mp_stat", oldMoDs.getInt("mo_mp_stat"));
        tmpMoRow.setDate("mo_mp_bdate", oldMoDs.getDate("mo_mp_bdate"));
        tmpMoRow.setDate("mo_mp_edate", oldMoDs.getDate("mo_mp_edate"));
        tmpMoRow.setNumeric("pm_dpart", oldMoDs.getNumeric("pm_dpart"));
        tmpMoRow.setInt("mtrl_mp_stat", oldMoDs.getInt("mtrl_mp_stat"));
        tmpMoRow.setInt("mo_omtrl_type", oldMoDs.getInt("mo_omtrl_type"));
        tmpMoRow.setString("is_over", oldMoDs.getString("is_over"));
        tmpMoRow.setString("mo_grp", oldMoDs.getString("mo_grp"));
        tmpMoRow.setString("is_bonded", oldMoDs.getString("is_bonded"));
        tmpMoRow.setString("is_prochk", oldMoDs.getString("is_prochk"));
        tmpMoRow.setString("prochk_by", oldMoDs.getString("prochk_by"));
        tmpMoRow.setDate("prochk_date", oldMoDs.getDate("prochk_date"));
        tmpMoRow.setString("prod_sku_code", oldMoDs.getString("prod_sku_code"));
        tmpMoRow.setString("prod_lotno", oldMoDs.getString("prod_lotno"));
        tmpMoRow.setString("sku_src", oldMoDs.getString("sku_src"));
        tmpMoRow.setString("mtrl_lotno", oldMoDs.getString("mtrl_lotno"));
        tmpMoRow.setString("is_cancel", oldMoDs.getString("is_cancel"));
        tmpMoRow.setDate("cancel_date", oldMoDs.getDate("cancel_date"));
        tmpMoRow.setString("cancel_user", oldMoDs.getString("cancel_user"));
        tmpMoRow.setString("cancel_cause", oldMoDs.getString("cancel_cause"));
        tmpMoRow.setInt("fl_rule", oldMoDs.getInt("fl_rule"));
        tmpMoRow.setInt("rcv_type", oldMoDs.getInt("rcv_type"));
        tmpMoRow.setInt("rcv_stat", oldMoDs.getInt("rcv_stat"));
        tmpMoRow.setDate("rcv_bdate", oldMoDs.getDate("rcv_bdate"));
        tmpMoRow.setDate("rcv_edate", oldMoDs.getDate("rcv_edate"));
        tmpMoRow.setInt("include_pos", oldMoDs.getInt("include_pos"));
        tmpMoRow.setString("is_tf_lock", oldMoDs.getString("is_tf_lock"));
        tmpMoRow.setDate("tf_lock_date", oldMoDs.getDate("tf_lock_date"));
        tmpMoRow.setString("is_complex_mo", oldMoDs.getString("is_complex_mo"));
        tmpMoRow.setString("complex_mo_code", oldMoDs.getString("complex_mo_code"));
        tmpMoRow.setString("vm_store_code", oldMoDs.getString("vm_store_code"));
        tmpMoRow.setString("have_paused", oldMoDs.getString("have_paused"));
        tmpMoRow.setString("is_mtrlover", oldMoDs.getString("is_mtrlover"));
        tmpMoRow.setString("mo_code_src", oldMoDs.getString("mo_code_src"));
        tmpMoRow.setInt("lbcre_type", oldMoDs.getInt("lbcre_type"));
        tmpMoRow.setString("init_lbtype_code", oldMoDs.getString("init_lbtype_code"));
        tmpMoRow.setNumeric("lb_stdqty", oldMoDs.getNumeric("lb_stdqty"));
        tmpMoRow.setString("lbrule_code", oldMoDs.getString("lbrule_code"));
        tmpMoRow.setString("olbrule_code", oldMoDs.getString("olbrule_code"));
        tmpMoRow.setInt("pspl_fst_type", oldMoDs.getInt("pspl_fst_type"));
        tmpMoRow.setString("label_temp_code", oldMoDs.getString("label_temp_code"));
        tmpMoRow.setString("remark", oldMoDs.getString("remark"));
    }

    /**
     * 赋值给物料明细实体
     */
    private void tmpMnParamSet(DataRow tmpMnParam, DataRow subMtrlDsRow) {
        // seq is copied as is rather than taken from getMaxSeq. Only the summed nn_qty_s and
        // tn_qty_s are carried over, not the per-row nn_qty and tn_qty.
        tmpMnParam.setLong("seq", subMtrlDsRow.getLong("seq"));
        tmpMnParam.setInt("mn_src_type", subMtrlDsRow.getInt("mn_src_type"));
        tmpMnParam.setString("mtrl_code", subMtrlDsRow.getString("mtrl_code"));
        tmpMnParam.setNumeric("dosage", subMtrlDsRow.getNumeric("dosage"));
        tmpMnParam.setNumeric("nn_qty_s", subMtrlDsRow.getNumeric("nn_qty_s"));
        tmpMnParam.setNumeric("tn_qty_s", subMtrlDsRow.getNumeric("tn_qty_s"));
        tmpMnParam.setString("is_main", subMtrlDsRow.getString("is_main"));
        tmpMnParam.setString("main_code", subMtrlDsRow.getString("main_code"));
        tmpMnParam.setString("point_str", subMtrlDsRow.getString("point_str"));
        tmpMnParam.setNumeric("fl_day", subMtrlDsRow.getNumeric("fl_day"));
        tmpMnParam.setString("third_rwn", subMtrlDsRow.getString("third_rwn"));
        tmpMnParam.setString("not_merge", subMtrlDsRow.getString("not_merge"));
        tmpMnParam.setNumeric("audit_uncmp_qty", subMtrlDsRow.getNumeric("audit_uncmp_qty"));
        tmpMnParam.setNumeric("audit_cmp_qty", subMtrlDsRow.getNumeric("audit_cmp_qty"));
        tmpMnParam.setString("remark", subMtrlDsRow.getString("remark"));
    }

    /**
     * 判断是否是 int型数字
     */
    private boolean isIntValue(BigDecimal bs) {
        // The value is cut toward zero to the scale of the INT column definition and compared with
        // itself. Any nonzero digit dropped by the cut makes the result false.
        return NumberUtils.equal(bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }


    /**
     * 按main_code和mn_code分组，把组内nn_qty、tn_qty的合计更新到nn_qty_s、tn_qty_s
     */
    private void updateTmpMn(DataTable tmpMn) {

        // The key joins main_code and mn_code with "-". A null part becomes the text "null", so
        // rows with a null main_code still group together per mn_code.
        Map<String, List<DataRowImpl>> mainCodeMap = tmpMn.stream().collect(Collectors.groupingBy(o -> o.getString("main_code") + "-" + o.getString("mn_code")));

        Set<String> mainCodeKey = mainCodeMap.keySet();

        for (String mainCode : mainCodeKey) {

            // The grouping map is used only for its keys. Each total rescans the whole table with
            // the same composite key, so both filters must build the key exactly as the groupingBy
            // does.
            BigDecimal nnQtys = tmpMn.stream().filter(o -> mainCode.equals(o.getString("main_code") + "-" + o.getString("mn_code"))).map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal tnQtys = tmpMn.stream().filter(o -> mainCode.equals(o.getString("main_code") + "-" + o.getString("mn_code"))).map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Every row in a group gets the same totals, overwriting any nn_qty_s or tn_qty_s it
            // held. Example: two rows with nn_qty 2 and 3 both end up with nn_qty_s 5.
            tmpMn.stream().filter(o -> mainCode.equals(o.getString("main_code") + "-" + o.getString("mn_code"))).forEach(row -> {
                row.setNumeric("nn_qty_s", nnQtys);
                row.setNumeric("tn_qty_s", tnQtys);
            });

        }

    }

}
