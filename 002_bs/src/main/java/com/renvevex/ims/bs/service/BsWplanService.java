/*
 * Combines two or more unreleased master plans of one organization into a new virtual (combined)
 * plan. The method validates the members, picks the combined product and its quantity, and inserts
 * a new bs_wplan row copied from the first member. It then copies the members' side-0 material
 * rows under the new code and marks each member as released and linked to the new plan. All reads
 * and writes happen inside one method annotated @MasterTransactional.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 主计划服务：生成组合(虚拟)主计划。
 */
public class BsWplanService extends BaseService {

    /**
     * Used only to generate the new plan code from the numbering rule.
     */
    @Autowired
    private BsService bsService;

    /**
     * 生成虚拟工单(组合主计划)：org_code，wplan_code_list(逗号分隔的主计划代码，至少两个)，可选 prod_code(组合产品)。
     * 被组合的计划须未下达、不是组合计划也未被组合，且工艺段、工单类型相同。
     * 组合计划的产品缺省取包含全部成员产品的组合物料，数量按各成员数量除以拼板数取最大；没有组合物料时取首个成员的产品，
     * 数量为成员数量之和。组合计划的物料需求为各成员(不分面)需求的合并；成员改为已下达并记下组合计划代码。
     * 返回 wplan_code 与 bs_wplan(组合计划)。
     */
    @MasterTransactional
    public DataRow createComplaxWplan(Params params) {
        checkHelper.checkParams(params, new String[]{"org_code", "wplan_code_list"}, 3L);
        String orgCode = params.getString("org_code");
        // Splits on commas, trims, drops blanks and duplicates, so "A, B,,A" becomes [A, B] before
        // the lookup.
        List<String> wplanCodeList = Arrays.stream(params.getString("wplan_code_list").split(","))
                .map(String::trim).filter(code -> !code.isEmpty()).distinct().collect(Collectors.toList());
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", orgCode);
        queryParams.setObject("wplan_code_list", wplanCodeList);
        DataTable dsWplan = masterDaoHelper.select("select * from bs_wplan where org_code = :org_code \n"
                + "and wplan_code in (:wplan_code_list) order by wplan_code", queryParams);
        // A size mismatch means some listed code does not exist for this org; for example, [A, B,
        // C] with only A and B found gives 2 != 3 and fails. Fewer than two found leaves nothing
        // to combine.
        if (dsWplan.size() < 2 || dsWplan.size() != wplanCodeList.size()) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0541", String.join(",", wplanCodeList)));
        }
        // Because the query orders by wplan_code, this is the member with the smallest code. It is
        // the reference for phase_code and mo_type and the template for the new row.
        DataRow firstWplan = dsWplan.get(0);
        for (DataRow wplanRow : dsWplan) {
            // Every member must have status 0 and must not itself be a virtual plan.
            checkHelper.checkStat(wplanRow, "wplan_code", "wplan_stat", 0);
            checkHelper.checkStat(wplanRow, "wplan_code", "is_vm_wplan", "n");
            if (wplanRow.existsAndNotEmpty("vm_wplan_code")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(wplanRow, "wplan_code", "vm_wplan_code"));
            }
            if (!firstWplan.getString("phase_code").equals(wplanRow.getString("phase_code"))) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(wplanRow, "wplan_code", "phase_code"));
            }
            if (firstWplan.getInt("mo_type") != wplanRow.getInt("mo_type")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(wplanRow, "wplan_code", "mo_type"));
            }
        }

        // prod_cn is compared with the count of matching distinct products, so a combined material
        // qualifies only if it contains every member product; it may contain extra products too.
        List<String> prodCodes = dsWplan.stream().map(row -> row.getString("prod_code")).distinct().collect(Collectors.toList());
        queryParams.setObject("prod_codes", prodCodes);
        queryParams.setInt("prod_cn", prodCodes.size());
        String prodCode;
        BigDecimal pQty = BigDecimal.ZERO;
        DataTable dsComplex = new DataTable();
        // A caller-given prod_code is used as the combined-material code directly; if it has no
        // bs_complex_mtrl rows, dsComplex stays empty and the quantity falls back to the sum.
        if (params.existsAndNotEmpty("prod_code")) {
            prodCode = params.getString("prod_code");
            queryParams.setString("complex_mtrl_code", prodCode);
            dsComplex = masterDaoHelper.select("select prod_code, board_qty from bs_complex_mtrl \n"
                    + "where org_code = :org_code and complex_mtrl_code = :complex_mtrl_code", queryParams);
        } else {
            // Picks the valid combined material with the smallest code among those that cover all
            // member products.
            DataRow complexRow = masterDaoHelper.selectOne("select a.complex_mtrl_code from bs_complex_mtrl_hd a \n"
                    + "where a.org_code = :org_code and a.is_valid = 'y' \n"
                    + "and (select count(distinct b.prod_code) from bs_complex_mtrl b where b.org_code = a.org_code \n"
                    + "and b.complex_mtrl_code = a.complex_mtrl_code and b.prod_code in (:prod_codes)) = :prod_cn \n"
                    + "order by a.complex_mtrl_code", queryParams);
            if (complexRow == null) {
                // With no covering combined material, the plan takes the first member's product,
                // and pQty below becomes the plain sum of member quantities.
                prodCode = firstWplan.getString("prod_code");
            } else {
                prodCode = complexRow.getString("complex_mtrl_code");
                queryParams.setString("complex_mtrl_code", prodCode);
                dsComplex = masterDaoHelper.select("select prod_code, board_qty from bs_complex_mtrl \n"
                        + "where org_code = :org_code and complex_mtrl_code = :complex_mtrl_code", queryParams);
            }
        }
        for (DataRow wplanRow : dsWplan) {
            BigDecimal boardQty = dsComplex.stream().filter(row -> wplanRow.getString("prod_code").equals(row.getString("prod_code")))
                    .map(row -> row.getNumeric("board_qty")).findFirst().orElse(null);
            // Members whose product has no positive board_qty in a non-empty combination add
            // nothing. With no combination, each p_qty is summed. Otherwise the largest board
            // count wins, for example 100 at 3 per board gives 34 and 50 at 2 gives 25, so pQty is
            // 34.
            if (dsComplex.isEmpty() || boardQty == null || !NumberUtils.greater(boardQty, BigDecimal.ZERO)) {
                pQty = dsComplex.isEmpty() ? NumberUtils.add(pQty, wplanRow.getNumeric("p_qty")) : pQty;
            } else {
                // Scale 0 with RoundingMode.UP rounds partial boards up, so 100/3 becomes 34.
                BigDecimal boards = wplanRow.getNumeric("p_qty").divide(boardQty, 0, RoundingMode.UP);
                pQty = NumberUtils.greater(boards, pQty) ? boards : pQty;
            }
        }

        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", orgCode);
        codeParams.setString("dn_rule_code", "BS_WPLAN_CODE");
        String vmWplanCode = bsService.createCode(codeParams);
        DataRowImpl vmWplan = new DataRowImpl();
        // Copies every column of the first member; the lines below override what must differ.
        vmWplan.addAll(firstWplan);
        vmWplan.setString("wplan_code", vmWplanCode);
        vmWplan.setString("prod_code", prodCode);
        vmWplan.setNumeric("p_qty", pQty);
        vmWplan.setInt("wplan_stat", 0);
        vmWplan.setString("is_vm_wplan", "y");
        // A virtual plan points at itself through vm_wplan_code.
        vmWplan.setString("vm_wplan_code", vmWplanCode);
        // Lineage links of the first member do not carry over to the combined plan.
        vmWplan.setNull("wplan_code_par");
        vmWplan.setNull("wplan_code_src");
        vmWplan.setNull("wplan_code_org");
        // Dates are the earliest begin, latest end and earliest delivery across members; nulls are
        // skipped, and if all are null the field is null.
        vmWplan.setDate("pbdate", dsWplan.stream().map(row -> row.getDate("pbdate")).filter(date -> date != null).min(java.util.Date::compareTo).orElse(null));
        vmWplan.setDate("pedate", dsWplan.stream().map(row -> row.getDate("pedate")).filter(date -> date != null).max(java.util.Date::compareTo).orElse(null));
        vmWplan.setDate("delivery_date", dsWplan.stream().map(row -> row.getDate("delivery_date")).filter(date -> date != null).min(java.util.Date::compareTo).orElse(null));
        masterDaoHelper.insertTable("bs_wplan", vmWplan);

        // Reuses queryParams, which still holds wplan_code_list. Only bom_side 0 rows are copied,
        // one new row per source row, with no summing of equal materials.
        DataTable dsMn = masterDaoHelper.select("select * from bs_wplan_mn_mtrl where org_code = :org_code \n"
                + "and wplan_code in (:wplan_code_list) and bom_side = 0 order by wplan_code, seq", queryParams);
        List<DataRow> vmMnList = new ArrayList<>();
        long seq = 1L;
        for (DataRow mnRow : dsMn) {
            DataRowImpl vmMn = new DataRowImpl();
            vmMn.addAll(mnRow);
            vmMn.setString("wplan_code", vmWplanCode);
            // Renumbers from 1 in wplan_code, seq order, because source seq values repeat across
            // members.
            vmMn.setLong("seq", seq++);
            vmMnList.add(vmMn);
        }
        masterDaoHelper.insertTable("bs_wplan_mn_mtrl", vmMnList);

        List<DataRow> updateList = new ArrayList<>();
        for (DataRow wplanRow : dsWplan) {
            DataRow updateRow = DataRowImpl.create();
            // Seeds the update row from the member's current values of these four columns before
            // the new status and link are set.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, wplanRow, "org_code", "wplan_code", "wplan_stat", "vm_wplan_code");
            updateRow.setInt("wplan_stat", 1);
            updateRow.setString("vm_wplan_code", vmWplanCode);
            updateList.add(updateRow);
        }
        masterDaoHelper.updateTable("bs_wplan", updateList);

        DataRow result = DataRowImpl.create();
        result.setString("wplan_code", vmWplanCode);
        result.setObject("bs_wplan", vmWplan);
        return result;
    }
}
