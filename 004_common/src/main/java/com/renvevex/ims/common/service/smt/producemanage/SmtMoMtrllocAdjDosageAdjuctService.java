/*
 * Adjusts the dosage and point string of a production order's material location and pushes the new
 * dosage to dependent records. dosageAdjuct writes the adjustment record and backs up every
 * bs_mo_mtrlloc row of the order under adj_code. It then rewrites the rows at the old device, sub
 * and position, and finally sets the new dosage on matching bs_mn_lpn rows with mp status 1 or 2
 * and mes_mo_mtrl_ld rows with ld status 1. queryMoMtrllocOfDosageAdjuct is the read side: for the
 * same main material it lists each point with its current count and the most that can be assigned.
 * Every update uses the row's queried values as conditions.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料位置调整--用量位置调整（Dosage 调整）
 */
public class SmtMoMtrllocAdjDosageAdjuctService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Provides the queries for bs_mo_mtrlloc, bs_mn_lpn, mes_mo_mtrl_ld and bs_cad_point, plus the
     * point-string dosage calculation.
     */
    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;


    /**
     * 用量调整
     */
    public DataRow dosageAdjuct(DataRow params, DataRow bsMoDb) {
        ///////////////// 入参检查 ////////////////////////////
        checkHelper.checkDataRow(
                params,
                new String[]{
                        "org_code", "mo_code",
                        "adj_type", "adj_code",
                        "dev_code_old", "sub_code_old", "pos_code_old",
                        "dosage_old", "dosage_new"
                },
                3L
        );
        // loc_new, the new point string, is validated separately from the required keys above,
        // with a different check level.
        checkHelper.checkDataRow(
                params, new String[]{"loc_new"}, 1L
        );

        ///////////////// 数据处理 /////////////////////////////

        String adjCode = params.getString("adj_code");

        // 生产物料位置用量调整-修改记录
        this.insertMesMoMtrllocAdj(params, bsMoDb);

        // bs_mo_mtrlloc 备份
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params,
                new String[]{"org_code", "mo_code"});
        DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
            // The backup covers every location row of the order, filtered only by org_code and
            // mo_code, and runs before any update so it holds the old values.
            if (moMtrllocTable.isNotEmpty()) {
            for (DataRow moMtrlloc : moMtrllocTable.getRows()) {
                DataRow insertlocBakRow = DataRowImpl.create();
                insertlocBakRow.setObject("adj_code", adjCode);
                insertlocBakRow.addAll(moMtrlloc);
                masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow);
            }
        }

        // 更新bs_mo_mtrlloc
        this.updateMoMtrlloc(params, bsMoDb);

        // 部分（上料，已配送未上料的）：修改 bs_mn_lpn 用量
        this.updateBsMnLpn(params);

        // 部分（已注册未上料）：修改 mes_mo_mtrl_ld 用量
        this.updateMesMoMtrlLd(params);

        //////////////////返回结果////////////////////////////////
        DataRow result = DataRowImpl.create();
        result.setString("adj_code", adjCode);
        return result;
    }

    /**
     * 更新 mes_mo_mtrl_ld 中状态为 1 的记录用量
     */
    private void updateMesMoMtrlLd(final DataRow params) {
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params,
                new String[]{"org_code", "mo_code", "main_code"});
        p.setString("dev_code", params.getString("dev_code_old"));
        p.setString("sub_code", params.getString("sub_code_old"));
        p.setString("pos_code", params.getString("pos_code_old"));
        // Only load records in state 1 get the new dosage; records in any other state keep their
        // dosage.
        List<Integer> ldStatList = Collections.singletonList(1);
        p.setObject("ld_stat_list", ldStatList);
        DataTable dataTable = smtMoMtrllocAdjCommonService.queryMesMoMtrlLd(p);
        // Nothing registered at the old position means nothing to change.
        if (dataTable.isEmpty()) return;

        for (DataRow mtrlldRow : dataTable.getRows()) {
            DataRow updateRow = DataRowImpl.create();

            updateRow.setObject("dosage", params.getObject("dosage_new"));

            // 原值作为更新条件
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlldRow,
                    new String[]{"ld_inc", "dosage"});

            // ld_inc and the queried dosage form the condition, so a record whose dosage changed
            // after the query is skipped.
            masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateRow);
        }
    }

    /**
     * 更新 bs_mn_lpn 中状态为 1、2 的记录用量
     */
    private void updateBsMnLpn(final DataRow params) {
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params,
                new String[]{"org_code", "mo_code", "main_code"});
        p.setString("dev_code", params.getString("dev_code_old"));
        p.setString("sub_code", params.getString("sub_code_old"));
        p.setString("pos_code", params.getString("pos_code_old"));

        // Only lpn records whose mp status is 1 or 2 are changed.
        List<Integer> lpnMpStatList = Arrays.asList(1, 2);
        p.setObject("lpn_mp_stat_list", lpnMpStatList);

        DataTable dataTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
        if (dataTable.isEmpty()) return;

        for (DataRow mnLpnRow : dataTable.getRows()) {
            DataRow updateRow = DataRowImpl.create();

            updateRow.setObject("dosage", params.getObject("dosage_new"));

            // 原值作为更新条件
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mnLpnRow,
                    new String[]{"mn_inc", "dosage"});

            // mn_inc and the queried dosage are the update condition.
            masterDaoHelper.updateTable("bs_mn_lpn", updateRow);
        }
    }

    /**
     * 更新bs_mo_mtrlloc
     */
    private void updateMoMtrlloc(final DataRow params,
                                 final DataRow bsMoDb) {
        // Point string to write, made of comma-separated point codes; the query method counts a
        // repeated code as dosage on that point.
        String pointStr = params.getString("loc_new"); // 物料位置
        // query bs_mo_mtrlloc
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params,
                new String[]{"org_code", "mo_code"});
        mtrllocParam.setString("dev_code", params.getString("dev_code_old"));
        mtrllocParam.setString("sub_code", params.getString("sub_code_old"));
        mtrllocParam.setString("pos_code", params.getString("pos_code_old"));
        // This filter has no main_code, so every location row at the old device, sub and position
        // receives the new point string and dosage.
        DataTable mtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);

        // 获取 top_dosage bot_dosage
        DataRow cadPointParam = DataRowImpl.create();
        cadPointParam.setObject("org_code", params.getString("org_code"));
        cadPointParam.setObject("prod_code", bsMoDb.getObject("prod_code"));
        DataTable cadPointTable = smtMoMtrllocAdjCommonService.queryBsCadPoint(cadPointParam);
        // top_dosage and bot_dosage are derived once from loc_new and the product's CAD points,
        // then written unchanged to every row.
        DataRow pointDosageInfo = smtMoMtrllocAdjCommonService.getPointStrDosageInfo(pointStr, cadPointTable);

        for (DataRow mtrllocRow : mtrllocTable.getRows()) {
            DataRow updateRow = DataRowImpl.create();

            // 物料位置
            updateRow.setObject("point_str", pointStr);

            // 用量
            updateRow.setObject("dosage", params.getObject("dosage_new"));

            // 拼板用量
            updateRow.setObject("top_dosage", pointDosageInfo.getObject("top_dosage"));
            updateRow.setObject("bot_dosage", pointDosageInfo.getObject("bot_dosage"));

            // 原值作为更新条件
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrllocRow,
                    new String[]{"mtrlloc_id", "dosage", "top_dosage", "bot_dosage"});

            masterDaoHelper.updateTable("bs_mo_mtrlloc", updateRow);
        }
    }

    /**
     * 记录 物料位置调整-记录
     */
    private void insertMesMoMtrllocAdj(final DataRow params,
                                       final DataRow bsMoDb) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String adjCode = params.getString("adj_code");

        DataRow insertAdjRow = DataRowImpl.create();
        insertAdjRow.setObject("org_code", orgCode);
        insertAdjRow.setObject("adj_code", adjCode);
        insertAdjRow.setObject("mo_code", moCode);
        insertAdjRow.setObject("adj_type", params.getObject("adj_type"));
        insertAdjRow.setObject("prod_code", bsMoDb.getObject("prod_code"));
        insertAdjRow.setObject("pl_code", bsMoDb.getObject("pl_code"));
        insertAdjRow.setObject("dev_code_old", params.getObject("dev_code_old"));
        insertAdjRow.setObject("sub_code_old", params.getObject("sub_code_old"));
        insertAdjRow.setObject("pos_code_old", params.getObject("pos_code_old"));
        insertAdjRow.setObject("mtrl_code", params.getObject("main_code"));
        insertAdjRow.setObject("dosage_old", params.getObject("dosage_old"));
        // The new dosage goes into the record's dosage column, and loc_new into point_str.
        insertAdjRow.setObject("dosage", params.getObject("dosage_new"));
        insertAdjRow.setObject("point_str", params.getObject("loc_new"));

        if (params.existsAndNotEmpty("adj_cause")) {
            insertAdjRow.setObject("adj_cause", params.getObject("adj_cause"));
        }

        // Same audit rule as for other adjustments: the current user is recorded and must pass the
        // "confirm" check for the org, unless params supply audit_user.
        String auditUser = requestHelper.getUser().getUserCode();
        if (params.existsAndNotEmpty("audit_user")) { // 过程
            auditUser = params.getString("audit_user");
        } else { // 马上审核
            authorityHelper.checkUrl("confirm", orgCode);
        }
        insertAdjRow.setObject("audit_user", auditUser);

        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow);
    }

    /**
     * 用量调整 查询. 当修改用量位置只能填充 bs_mo_mtrlloc 中重叠位置以及剩余可用位置
     *
     * @param params 关键字：org_code mo_code dmd_code dev_code sub_code pos_code
     * @return loc_old, dosage_old, point_det, main_code, main_name
     */
    public DataRow queryMoMtrllocOfDosageAdjuct(DataRow params) {
        ///////////////// 入参检查 ////////////////////////////
        checkHelper.checkDataRow(
                params,
                new String[]{"org_code", "mo_code", "dmd_code",
                        "dev_code", "sub_code", "pos_code"},
                3L
        );

        ///////////////// 数据处理 /////////////////////////////
        DataRow result = DataRowImpl.create();

        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params,
                new String[]{"org_code", "mo_code"});
        // The order row is needed for joined_type, joined_mult and joined_board; the device model
        // row is needed for incl_loc.
        DataRow bsMoDb = checkHelper.checkData("bs_mo",
                p, 9L);
        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params,
                new String[]{"org_code", "dmd_code"});
        DataRow bsDevMdDb = checkHelper.checkData("bs_dev_md",
                p, 9L);

        // 当前位置
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code",});
        mtrllocParam.setString("dev_code", params.getString("dev_code"));
        mtrllocParam.setString("sub_code", params.getString("sub_code"));
        mtrllocParam.setString("pos_code", params.getString("pos_code"));
        mtrllocParam.setString("is_main", "y");
        DataTable moMtrllocPosMainTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        // The first main-material row at the given position is taken, so the query is expected to
        // return at least one row.
        DataRow moMtrllocPosMain = moMtrllocPosMainTable.get(0);
        String pointStr = moMtrllocPosMain.getString("point_str");
        BigDecimal dosage = moMtrllocPosMain.getNumeric("dosage");

        // 计算可修改的 点位明细
        List<DataRow> pointDetList = Lists.newArrayList();
        // Point details are built only when the device model includes locations and this row has a
        // point string. Otherwise point_det comes back empty, while loc_old and dosage_old are
        // still returned.
        if ("y".equals(bsDevMdDb.getString("incl_loc"))
                && moMtrllocPosMain.existsAndNotEmpty("point_str")) {
            p.clear();
            p.setObject("ajoined_type", bsMoDb.getObject("joined_type"));
            p.setObject("ajoined_mult", bsMoDb.getObject("joined_mult"));
            // The per-point ceiling is joined_board multiplied by the jtimes that bsGetBoardTimes
            // returns. For example, joined_board 2 and jtimes 4 give maxDosage 8.
            DataRow boardTimesRow = bsService.bsGetBoardTimes(p);
            BigDecimal jTimes = boardTimesRow.getNumeric("jtimes");
            // 最大用量
            BigDecimal maxDosage = NumberUtils.multiply(bsMoDb.getNumeric("joined_board"), jTimes);

            // 找到同物料的位置列表
            p.clear();
            BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code"});
            p.setString("main_code", moMtrllocPosMain.getString("main_code"));
            p.setString("is_main", "y");
            // 增加过滤 (忽略 point_Str isnull 的数据)
            p.setString("point_str_notnull", "y");

            DataTable sameMainMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(p);

            // 同物料的全部点位
            Set<String> pointSet = Sets.newHashSet();

            // pointSet is the union of distinct point codes across all main rows of this material,
            // with spaces removed.
            List<String> pointStrList = sameMainMtrllocTable
                    .stream().map(e -> e.getString("point_str")).collect(Collectors.toList());
            if (pointStrList != null && pointStrList.size() > 0) {
                // 读取同物料位置,给出全部点位
                pointSet = pointStrList
                        .stream()
                        .flatMap(obj -> Arrays.asList(obj.replaceAll(" ", "").split(",")).stream())
                        .collect(Collectors.toSet());
            }

            // 当前使用的位置用量
            Map<String, Long> pointUsedDosageMap = new HashMap<>(16);

            // Counts how many times each point code appears across all rows of the material. For
            // example, rows "C1,C2" and "C1" give C1=2 and C2=1. Each key in pointSet therefore
            // has an entry here.
            for (DataRow mtrllocRow : sameMainMtrllocTable.getRows()) {
                String curPointStr = mtrllocRow.getString("point_str");
                Map<String, Long> curPointMap = Arrays.stream(curPointStr.replaceAll(" ", "").split(","))
                        .collect(Collectors.groupingBy(obj -> obj, Collectors.counting()));
                for (Map.Entry<String, Long> entry : curPointMap.entrySet()) {
                    String loc = entry.getKey();
                    long locDosage = entry.getValue();
                    if (pointUsedDosageMap.get(loc) == null) {
                        pointUsedDosageMap.put(loc, locDosage);
                    } else {
                        long usedDosage = pointUsedDosageMap.get(loc);
                        pointUsedDosageMap.put(loc, usedDosage + locDosage);
                    }
                }
            }

            // 当前位置的用量
            Map<String, Long> pointMap = Arrays.stream(pointStr.replaceAll(" ", "").split(","))
                    .collect(Collectors.groupingBy(obj -> obj, Collectors.counting()));

            // A point the current row already uses gets max − used + its own count, because that
            // share is freed when the row is edited. With max 8, used 3 and own 1, the limit is 6.
            // A point it does not use gets max − used and is left out when that is zero or less,
            // so full points are not offered.
            for (String key : pointSet) {
                DataRow pointDtRow = DataRowImpl.create();
                if (pointMap.get(key) != null) {
                    pointDtRow.setString("point_loc", key);
                    pointDtRow.setObject("dosage_old", pointMap.get(key));
                    pointDtRow.setObject("dosage_new", pointMap.get(key));

                    // 剩余可用用量 = 最大用量 - 已用用量 + 当前位置用量
                    long usedDosage = pointUsedDosageMap.get(key);
                    BigDecimal remainDosage = NumberUtils.subtract(maxDosage, usedDosage);
                    remainDosage = NumberUtils.add(remainDosage, pointMap.get(key).longValue());
                    pointDtRow.setNumeric("dosage_max", remainDosage);

                } else {
                    // 剩余可用用量 = 最大用量 - 已用用量
                    long usedDosage = pointUsedDosageMap.get(key);
                    BigDecimal remainDosage = NumberUtils.subtract(maxDosage, usedDosage);
                    if (NumberUtils.lessEqual(remainDosage, BigDecimal.ZERO)) {
                        continue;
                    }
                    pointDtRow.setString("point_loc", key);
                    pointDtRow.setObject("dosage_old", 0);
                    pointDtRow.setObject("dosage_new", 0);

                    pointDtRow.setNumeric("dosage_max", remainDosage);
                }
                pointDetList.add(pointDtRow);
            }
            // The sort compares point codes as strings, so "C10" comes before "C2".
            pointDetList.sort(Comparator.comparing(e -> e.getString("point_loc")));
        }

        //////////////////返回结果////////////////////////////////
        result.setObject("loc_old", pointStr);
        // dosage_old is the row's stored dosage column, not a count from point_str.
        result.setObject("dosage_old", dosage);
        result.setObject("point_det", pointDetList);
        result.setString("main_code", moMtrllocPosMain.getString("main_code"));
        result.setString("main_name", moMtrllocPosMain.getString("main_name"));
        return result;
    }
}
