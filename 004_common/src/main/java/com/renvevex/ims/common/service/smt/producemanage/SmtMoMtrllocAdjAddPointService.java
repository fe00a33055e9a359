/*
 * Adds placement points to one position of a work order and carries the change into every record
 * derived from it. addPoint is the only write path. It records the adjustment and backs up the
 * order's material locations. It rewrites the position's point string and dosage, updates the
 * order's component rows and their operation quantities, and repeats the component update for
 * linked sub-orders. It then requests a Bs refresh and finally rewrites dosage on open material
 * packages and loading records. Its private steps share one extParam row, so values written by
 * earlier steps are read by later ones, which fixes their order. The other public methods only
 * read: they validate a position, list points still free for the order and report points already
 * used by the same material.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * 工单物料位置站位加点调整服务类
 */
public class SmtMoMtrllocAdjAddPointService extends BaseService {
    /**
     * Turns the adj_type code into the display name used in checkAddPoint's confirmation prompt.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Provides bsGetBoardTimes, whose jtimes value updateMoMtrlloc multiplies by the order's
     * joined_board.
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads the bsp0001 phase parameter that dealComplex uses to choose which quantity column
     * filters sub-orders.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Holds the shared queries, the point-string dosage calculation, the refresh-queue call and
     * commonSave used throughout.
     */
    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;

    /**
     * Writes one add-point adjustment and returns a row holding only its adj_code. bsMoDb is the
     * order row the caller already loaded; is_complex_mo, vm_store_code, phase_code, the joined_*
     * columns, prod_code and p_qty are read from it. With dosage_add at or below zero, only the
     * record, the backup, the position rewrite and the package/loading update take effect; the
     * component, sub-order and refresh steps return early.
     */
    public DataRow addPoint(DataRow params, DataRow bsMoDb) {
        // All twelve keys are required here; adj_cause and audit_user are optional and read later
        // by insertMesMoMtrllocAdj.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "adj_type", "adj_code",
                "dev_code_new", "sub_code_new", "pos_code_new",
                "main_code", "point_add", "dosage_add", "mnmtrl_incre", "recom_mnmtrl_incre"}, 3L);

        String adjCode = params.getString("adj_code");

        // 查询主物料
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", params.getString("org_code"));
        mtrlParam.setString("mtrl_code", params.getString("main_code"));
        // Main material lookup by main_code; the row is carried in extParam as bs_mtrl_main_db.
        DataRow bsMtrlMainDb = checkHelper.checkData("bs_mtrl", mtrlParam, 3L);

        // 获取站位上的工单组件信息
        DataRow mtrllocParam = DataRowImpl.create();
        mtrllocParam.setString("org_code", params.getString("org_code"));
        mtrllocParam.setString("mo_code", params.getString("mo_code"));
        mtrllocParam.setString("dev_code", params.getString("dev_code_new"));
        mtrllocParam.setString("sub_code", params.getString("sub_code_new"));
        mtrllocParam.setString("pos_code", params.getString("pos_code_new"));
        // Every component row at the target device, sub and position; updateMoMtrlloc rewrites
        // each of them and the package/loading step takes its keys from the first.
        DataTable moMtrllocPosTable = smtMoMtrllocAdjCommonService.queryMoMtrllocByMoDevSubPos(mtrllocParam);

        // 加点时重复点信息
        DataRow pointInfoRow = getRepeatPointInMnMtrl(params);
        List<String> repeatPointList = pointInfoRow.getObject("repeat_point_list", List.class);

        // Shared state for the steps below, which also write into it: updateMoMtrlloc leaves
        // af_dosage for the final package/loading step, and the main and sub-order component steps
        // leave main_update_mn_mtrl_list and sub_mo_up_mn_mtrl_map for the refresh step, so the
        // calls must stay in this order.
        DataRow extParam = DataRowImpl.create();
        extParam.setObject("bs_mtrl_main_db", bsMtrlMainDb);
        extParam.setObject("repeat_point_list", repeatPointList);
        extParam.setObject("mo_mtrlloc_pos_table", moMtrllocPosTable);

        // 1、插入工单调整记录表
        insertMesMoMtrllocAdj(params, bsMoDb);

        // 插入工单组件位置调整备份表
        mtrllocParam.clear();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code"});
        // All material location rows of the order, not only the target position, are copied to
        // bs_mo_mtrlloc_bak under this adj_code; this runs before updateMoMtrlloc, so the copies
        // hold the values from before the change.
        DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        if (moMtrllocTable.isNotEmpty()) {
            for (DataRow moMtrlloc : moMtrllocTable.getRows()) {
                DataRow insertlocBakRow = DataRowImpl.create();
                insertlocBakRow.setObject("adj_code", adjCode);
                insertlocBakRow.addAll(moMtrlloc);
                masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow);
            }
        }

        // 2、更新指定站位上的工单物料信息
        updateMoMtrlloc(params, bsMoDb, extParam);

        // 4、更新主工单物料信息和工序开工数量
        dealMainMoBsMnMtrlAndOpts(params, bsMoDb, extParam);

        // 5、根据主机种工单，处理子机种工单
        dealSubMoBsMnMtrl(params, bsMoDb, extParam);

        // 6、调Bs刷新件备
        invokeBsRefreshQueue(params, bsMoDb, extParam);

        // 7、更新工单上当前的物料包和上料记录单的配料数量
        updateBsMnLpnAndMtrlLd(params, bsMoDb, extParam);

        // 通用保存
        smtMoMtrllocAdjCommonService.commonSave(params);

        // Callers get back only the adjustment code; every other effect lands in the tables.
        DataRow result = DataRowImpl.create();
        result.setString("adj_code", adjCode);
        return result;
    }

    // 9、更新工单上当前的物料包和上料记录单的配料数量
    private void updateBsMnLpnAndMtrlLd(DataRow params, DataRow bsMoDb, DataRow extParam) {
        // 调整后的组件使用量
        BigDecimal afDosage = extParam.getNumeric("af_dosage");

        // 工单组件位置信息
        DataTable bsMoMtrllocSingleMainTable = extParam.getObject("mo_mtrlloc_pos_table", DataTable.class);

        // Keys come from the first row; the query in addPoint fixed device, sub and position, so
        // these key columns are the same in every row.
        DataRow mtrllocRow = bsMoMtrllocSingleMainTable.get(0);

        // 9.1 更新物料包
        DataRow bsMnLpnParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(bsMnLpnParam, mtrllocRow, new String[]{"org_code", "mo_code", "dev_code", "sub_code", "pos_code"});
        // Only packages with lpn_mp_stat 1 or 2 are rewritten; packages in other states keep their
        // dosage.
        List<Integer> lpnMpStatList = Arrays.asList(1, 2);
        bsMnLpnParam.setObject("lpn_mp_stat_list", lpnMpStatList);
        DataTable bsMnLpnTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(bsMnLpnParam);
        if (bsMnLpnTable.isNotEmpty()) {
            for (DataRow bsMnLpnRow : bsMnLpnTable.getRows()) {
                DataRow updateMnLpnRow = DataRowImpl.create();
                // Each package gets af_dosage, the absolute dosage computed for the new point
                // string, not an increment; the dosage and mn_inc read from the package travel as
                // old_dosage and old_mn_inc.
                updateMnLpnRow.setObject("dosage", afDosage);
                updateMnLpnRow.setObject("old_dosage", bsMnLpnRow.getObject("dosage"));
                updateMnLpnRow.setObject("old_mn_inc", bsMnLpnRow.getObject("mn_inc"));
                masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpnRow);
            }
        }

        // 9.2 更新配料记录单
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, mtrllocRow, new String[]{"org_code", "mo_code", "dev_code", "sub_code", "pos_code"});
        // Only loading records with ld_stat 1 are rewritten.
        List<Integer> ldStatList = Collections.singletonList(1);
        p.setObject("ld_stat_list", ldStatList);
        DataTable mtrlLdTable = smtMoMtrllocAdjCommonService.queryMesMoMtrlLd(p);
        if (mtrlLdTable.isNotEmpty()) {
            for (DataRow mtrlldRow : mtrlLdTable.getRows()) {
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("dosage", afDosage);
                // The read ld_inc and dosage are passed as old_ values beside the new dosage.
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlldRow, new String[]{"ld_inc", "dosage"});
                masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateRow);
            }
        }
    }


    // 5、根据主机种工单，处理子机种工单
    private void dealSubMoBsMnMtrl(DataRow params, DataRow bsMoDb, DataRow extParam) {
        // Stops when nothing is added or when is_complex_mo is exactly n; any other value,
        // including none, goes on, and ds_sub_mo must then be present in params.
        BigDecimal dosageAdd = params.getNumeric("dosage_add");
        // 若新增的组件使用量小于等于0则不继续进行工单物料信息、工序开工数量处理
        // 也不处理拼版子工单信息
        if (NumberUtils.lessEqual(dosageAdd, BigDecimal.ZERO) || "n".equals(bsMoDb.getString("is_complex_mo"))) {
            return;
        }

        DataTable dsSubMo = checkHelper.checkParamsAndGetValue(params, "ds_sub_mo", 3L,
                DataTable.class);

        // Placed in extParam before the loop, so the refresh step receives the map even when no
        // sub-order qualifies.
        Map<String, Object> subMoUpMnMtrlMap = new HashMap<String, Object>(16);
        extParam.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
        // Only sub-orders with a supplied point_str are updated; rows built by dealComplex start
        // with point_str null, so a sub-order left without points is skipped.
        List<DataRowImpl> subMoList = dsSubMo.stream()
                .filter(e -> e.existsAndNotEmpty("point_str"))
                .collect(Collectors.toList());
        for (int i = 0; i < subMoList.size(); i++) {
            DataRow subMo = subMoList.get(i);
            dealSingleSubMoBsMnMtrlAndOpts(params, subMo, extParam);
        }

    }

    /**
     * Updates one sub-order's component rows for the main material using that sub-order's own
     * dosage, smt_tn_add_qty and point_str. Unlike the main order, dosage grows by the supplied
     * dosage and the points are appended with no repeat filtering. Example: dosage 4 with sub
     * dosage 2, and point_str R1,R2 with R7 supplied, give 6 and R1,R2,R7. Each updated row, with
     * mtrl_code and main_code added, goes into sub_mo_up_mn_mtrl_map under the sub-order's
     * mo_code.
     */
    private void dealSingleSubMoBsMnMtrlAndOpts(DataRow params, DataRow subMo, DataRow extParam) {

        BigDecimal dosageAdd = subMo.getNumeric("dosage");
        BigDecimal mnmtrlIncre = subMo.getNumeric("smt_tn_add_qty");
        String pointAdd = subMo.getString("point_str");

        Map<String, Object> subMoUpMnMtrlMap = extParam.getObject("sub_mo_up_mn_mtrl_map", Map.class);

        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", subMo.getString("mo_code"));
        p.setString("main_code", params.getString("main_code"));
        DataTable bsMnMtrlTable = smtMoMtrllocAdjCommonService.queryBsMnMtrl(p);

        List<DataRow> subUpdateMnMtrlList = new ArrayList<DataRow>(16);
        // The list is registered before any row is added, so a sub-order with no matching
        // component rows still appears in the map with an empty list.
        subMoUpMnMtrlMap.put(subMo.getString("mo_code"), subUpdateMnMtrlList);
        for (DataRow mnMtrlRow : bsMnMtrlTable.getRows()) {
            DataRow upateMnMtrlRow = DataRowImpl.create();
            BigDecimal newDosage = NumberUtils.add(mnMtrlRow.getNumeric("dosage"), dosageAdd);
            upateMnMtrlRow.setObject("dosage", newDosage);

            if ("y".equals(mnMtrlRow.getString("is_main"))) {
                // 对应主物料组件时，注意将mnmtrlIncre增量加到NN_QTY(理论总请购数量())和TN_QTY(理论总消耗数量())上
                upateMnMtrlRow.setObject("nn_qty", NumberUtils.add(mnMtrlRow.getNumeric("nn_qty"), mnmtrlIncre));
                upateMnMtrlRow.setObject("tn_qty", NumberUtils.add(mnMtrlRow.getNumeric("tn_qty"), mnmtrlIncre));
            } else {
                // Non-main rows write nn_qty and tn_qty back as read.
                upateMnMtrlRow.setObject("nn_qty", mnMtrlRow.getObject("nn_qty"));
                upateMnMtrlRow.setObject("tn_qty", mnMtrlRow.getObject("tn_qty"));
            }

            // The _s quantities grow by the sub-order's increment on every row, main or not.
            upateMnMtrlRow.setObject("nn_qty_s", NumberUtils.add(mnMtrlRow.getNumeric("nn_qty_s"), mnmtrlIncre));
            upateMnMtrlRow.setObject("tn_qty_s", NumberUtils.add(mnMtrlRow.getNumeric("tn_qty_s"), mnmtrlIncre));
            // An empty point string takes the supplied points alone.
            String newPointStr = StringUtils.isEmpty(mnMtrlRow.getString("point_str")) ? pointAdd
                    : mnMtrlRow.getString("point_str") + "," + pointAdd;
            upateMnMtrlRow.setObject("point_str", newPointStr);

            // Key columns and the read quantities are passed as old_ values together with the new
            // ones.
            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, mnMtrlRow, new String[]{"org_code", "mn_code",
                    "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s", "dosage"});
            masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);

            // 增加mtrl_code、main_code到更新数据中，等待调用Bs刷新件备时使用
            BsUtils.setColumnCodeAndValueFromRow(upateMnMtrlRow, mnMtrlRow, new String[]{"mtrl_code", "main_code"});
            // mtrl_code and main_code were added after updateTable, only for the refresh step that
            // reads this list.
            subUpdateMnMtrlList.add(upateMnMtrlRow);
        }

    }

    // 6、调Bs刷新件备
    private void invokeBsRefreshQueue(DataRow params, DataRow bsMoDb, DataRow extParam) {

        // Shares the dosage_add exit with dealMainMoBsMnMtrlAndOpts, so whenever this goes on
        // main_update_mn_mtrl_list has been stored.
        BigDecimal dosageAdd = params.getNumeric("dosage_add");
        // 若新增的组件使用量小于等于0则不继续进行工单物料信息、工序开工数量处理，也不处理BS刷新件备
        if (NumberUtils.lessEqual(dosageAdd, BigDecimal.ZERO)) {
            return;
        }

        // 若工单没有指定原料站则不调用Bs刷新件备
        if (bsMoDb.notExistsOrIsEmpty("vm_store_code")) {
            // No refresh is requested for an order without vm_store_code.
            return;
        }

        List<DataRow> mainUpdateMnMtrlList = extParam.getObject("main_update_mn_mtrl_list", List.class);
        // Falls back to an empty map when dealSubMoBsMnMtrl returned before storing one, as it
        // does for an order whose is_complex_mo is n.
        Map<String, Object> subMoUpMnMtrlMap = new HashMap<String, Object>(16);
        if (extParam.existsAndNotEmpty("sub_mo_up_mn_mtrl_map")) {
            subMoUpMnMtrlMap = extParam.getObject("sub_mo_up_mn_mtrl_map", Map.class);
        }

        // One refresh request for the main order's org, order and phase carries both the main list
        // and the per-sub-order lists of changed component rows.
        DataRow p = DataRowImpl.create();
        p.setObject("opt_src_type", 40);
        p.setString("aorg_code", params.getString("org_code"));
        p.setString("amo_code", params.getString("mo_code"));
        p.setString("aphase_code", bsMoDb.getString("phase_code"));
        p.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
        p.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
        smtMoMtrllocAdjCommonService.mtrllocAdjRefreashQueue(p);
    }

    // 4、更新主工单物料信息和工序开工数量
    private void dealMainMoBsMnMtrlAndOpts(DataRow params, DataRow bsMoDb, DataRow extParam) {
        // Updates the main order's component rows for main_code and rescales the operation
        // quantities of each. Reads bs_mtrl_main_db and repeat_point_list from extParam and leaves
        // main_update_mn_mtrl_list there.
        DataRow bsMtrlMainDb = extParam.getObject("bs_mtrl_main_db", DataRow.class);
        List<String> repeatPointList = extParam.getObject("repeat_point_list", List.class);
        // 主工单
        String orgCode = params.getString("org_code");
        String moCode = bsMoDb.getString("mo_code");
        // 此次需要新增加到主机种工单上的点位
        String pointAdd = params.getString("point_add");
        BigDecimal dosageAdd = params.getNumeric("dosage_add");
        BigDecimal mnmtrlIncre = params.getNumeric("mnmtrl_incre");

        // 若新增的组件使用量小于等于0则不继续进行工单物料信息、工序开工数量处理
        if (NumberUtils.lessEqual(dosageAdd, BigDecimal.ZERO)) {
            return;
        }

        // Set only past the early exit, so it marks runs that rewrite component rows; params later
        // goes to commonSave.
        params.setObject("mn_mtrl_change", "y");

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("main_code", params.getString("main_code"));
        DataTable bsMnMtrlTable = smtMoMtrllocAdjCommonService.queryBsMnMtrl(p);

        // 此次需要新增加到主机种工单上的点位转换成ArrayList
        List<String> pointAddList = Arrays.asList(pointAdd.split(","));
        // 新增点位中不为重复点位的点位集合
        List<String> notRepeatPointList = pointAddList.stream()
                .filter(e -> !repeatPointList.contains(e))
                .collect(Collectors.toList());

        // 需要更新的组件消耗点位字符串
        String notRepeatPointAdd = "";
        // Added points are the comma-split point_add tokens, untrimmed, minus repeatPointList; if
        // none remain, notRepeatPointAdd stays empty and each point string is written back
        // unchanged.
        if (notRepeatPointList.size() > 0) {
            notRepeatPointAdd = notRepeatPointList.stream().collect(Collectors.joining(","));
        }
        List<DataRow> mainUpdateMnMtrlList = new ArrayList<DataRow>(16);
        extParam.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
        for (DataRow mnMtrlRow : bsMnMtrlTable.getRows()) {

            DataRow upateMnMtrlRow = DataRowImpl.create();
            // Dosage grows by the count of non-repeated points, not by dosage_add. Example:
            // point_add C1,C2,C3 with C2 repeated leaves C1,C3, so dosage 4 becomes 6 and
            // point_str R1 becomes R1,C1,C3.
            BigDecimal newDosage = NumberUtils.add(mnMtrlRow.getNumeric("dosage"), notRepeatPointList.size());
            upateMnMtrlRow.setObject("dosage", newDosage);

            if ("y".equals(mnMtrlRow.getString("is_main"))) {
                // 对应主物料组件时，注意将mnmtrlIncre增量加到NN_QTY(理论总请购数量())和TN_QTY(理论总消耗数量())上
                upateMnMtrlRow.setObject("nn_qty", NumberUtils.add(mnMtrlRow.getNumeric("nn_qty"), mnmtrlIncre));
                upateMnMtrlRow.setObject("tn_qty", NumberUtils.add(mnMtrlRow.getNumeric("tn_qty"), mnmtrlIncre));
            } else {
                upateMnMtrlRow.setObject("nn_qty", mnMtrlRow.getObject("nn_qty"));
                upateMnMtrlRow.setObject("tn_qty", mnMtrlRow.getObject("tn_qty"));
            }

            // The _s quantities grow by mnmtrl_incre on every row, main or not.
            upateMnMtrlRow.setObject("nn_qty_s", NumberUtils.add(mnMtrlRow.getNumeric("nn_qty_s"), mnmtrlIncre));
            upateMnMtrlRow.setObject("tn_qty_s", NumberUtils.add(mnMtrlRow.getNumeric("tn_qty_s"), mnmtrlIncre));
            String newPointStr = mnMtrlRow.getString("point_str");
            if (StringUtils.isNotBlank(notRepeatPointAdd)) {
                newPointStr = StringUtils.isEmpty(newPointStr) ? notRepeatPointAdd : newPointStr + "," + notRepeatPointAdd;
            }
            upateMnMtrlRow.setObject("point_str", newPointStr);

            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, mnMtrlRow, new String[]{"org_code", "mn_code",
                    "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s", "dosage"});
            masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);

            // 增加mtrl_code、main_code到更新数据中，等待调用Bs刷新件备时使用
            BsUtils.setColumnCodeAndValueFromRow(upateMnMtrlRow, mnMtrlRow, new String[]{"mtrl_code", "main_code"});
            mainUpdateMnMtrlList.add(upateMnMtrlRow);

            // 更新工单开工数量
            BigDecimal q = upateMnMtrlRow.getNumeric("tn_qty");

            // q was taken from the update row: the raised tn_qty for the main component, the read
            // tn_qty otherwise. The operations queried here belong to this component's seq.
            DataRow mnOptsParam = DataRowImpl.create();
            mnOptsParam.setString("org_code", orgCode);
            mnOptsParam.setString("mo_code", moCode);
            mnOptsParam.setObject("seq", mnMtrlRow.getObject("seq"));
            DataTable mnOptsTable = smtMoMtrllocAdjCommonService.queryBsMnOptsOfOneMnMtrl(mnOptsParam);

            // Spreads q over the operations in proportion to their current sku_mn_qty, rounding
            // each share down; the last operation takes q minus the earlier shares, so the total
            // is exactly q. Example: q 100 over 10, 10 and 10 gives 33, 33 and 34.
            if (mnOptsTable.isNotEmpty()) {
                BigDecimal totalSkuQty = mnOptsTable.stream().map(e -> e.getNumeric("sku_mn_qty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal sum = BigDecimal.ZERO;
                for (int i = 0; i < mnOptsTable.size(); i++) {
                    DataRow curOpts = mnOptsTable.get(i);
                    BigDecimal newSkuMnQty = BigDecimal.ZERO;
                    if (i == mnOptsTable.size() - 1) {
                        newSkuMnQty = NumberUtils.subtract(q, sum);
                    } else {
                        // Shares are whole numbers only when the read tn_qty, the read dosage and
                        // the order's p_qty all parse as integers; otherwise they keep the QTY
                        // column precision.
                        boolean isIntFlag = CoreUtils.isInteger(String.valueOf(mnMtrlRow.getObject("tn_qty")))
                                && CoreUtils.isInteger(String.valueOf(mnMtrlRow.getObject("dosage")))
                                && CoreUtils.isInteger(String.valueOf(bsMoDb.getObject("p_qty")));
                        boolean totalSkuQtyIsZero = NumberUtils.equal(totalSkuQty, BigDecimal.ZERO);
                        // With a zero total, every share but the last is zero and the last takes
                        // all of q.
                        if (totalSkuQtyIsZero) {
                            newSkuMnQty = BigDecimal.ZERO;
                        } else if (isIntFlag) {
                            newSkuMnQty = NumberUtils.divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"), q),
                                    totalSkuQty, 0, RoundingMode.DOWN);
                        } else {
                            newSkuMnQty = NumberUtils.divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"), q),
                                    totalSkuQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                        }
                    }

                    sum = NumberUtils.add(sum, newSkuMnQty);
                    DataRow updateOptsRow = DataRowImpl.create();
                    updateOptsRow.setObject("sku_mn_qty", newSkuMnQty);
                    // sku_mn_qty and the key columns read from the operation row travel as old_
                    // values.
                    BsUtils.setOldColumnCodeAndValueFromRow(updateOptsRow, curOpts,
                            new String[]{"sku_mn_qty", "org_code", "mn_code", "seq", "sub_seq"});
                    masterDaoHelper.updateTable("bs_mn_opts", updateOptsRow);
                }
            }

        }
    }

    // 2、更新指定站位上的工单物料信息
    private void updateMoMtrlloc(DataRow params, DataRow bsMoDb, DataRow extParam) {
        // Rewrites point_str, dosage and top/bottom dosage of every component row at the target
        // position, then stores the last computed dosage as af_dosage in extParam.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataTable moMtrllocPosTable = extParam.getObject("mo_mtrlloc_pos_table", DataTable.class);

        // 计算拼板数量
        DataRow p = DataRowImpl.create();
        p.setObject("ajoined_type", bsMoDb.getObject("joined_type"));
        p.setObject("ajoined_mult", bsMoDb.getObject("joined_mult"));
        DataRow boardTimesRow = bsService.bsGetBoardTimes(p);
        BigDecimal jTimes = boardTimesRow.getNumeric("jtimes");
        // Copies per added point: jtimes from bsGetBoardTimes times joined_board, e.g. jtimes 2
        // and joined_board 3 give 6.
        jTimes = NumberUtils.multiply(bsMoDb.getNumeric("joined_board"), jTimes);

        // 获取所有位置信息
        DataRow cadPointParam = DataRowImpl.create();
        cadPointParam.setObject("org_code", orgCode);
        cadPointParam.setObject("prod_code", bsMoDb.getObject("prod_code"));
        // CAD points of the whole product, with no side filter, feed the dosage calculation.
        DataTable cadPointTable = smtMoMtrllocAdjCommonService.queryBsCadPoint(cadPointParam);

        BigDecimal afDosage = BigDecimal.ZERO;
        for (DataRow moMtrllocRow : moMtrllocPosTable.getRows()) {

            DataRow updateRow = DataRowImpl.create();
            String pointAdd = params.getString("point_add");
            // Each added point is repeated jTimes times and appended to the row's point string:
            // C1,C2 with jTimes 2 on R1 gives R1,C1,C1,C2,C2.
            List<String> pointAddList = getPointMultiply(pointAdd, jTimes);
            String newPointStr = pointAddList.stream().collect(Collectors.joining(","));
            if (moMtrllocRow.existsAndNotEmpty("point_str")) {
                newPointStr = moMtrllocRow.getString("point_str") + "," + newPointStr;
            }

            // Dosage and its top/bottom split are derived from the complete new string, not from
            // the increment.
            DataRow pointDosageInfo = smtMoMtrllocAdjCommonService.getPointStrDosageInfo(newPointStr, cadPointTable);
            // With several rows only the last one's dosage survives in afDosage; with none it
            // stays zero.
            afDosage = pointDosageInfo.getNumeric("dosage");

            updateRow.setObject("dosage", pointDosageInfo.getObject("dosage"));
            updateRow.setObject("point_str", newPointStr);
            updateRow.setObject("top_dosage", pointDosageInfo.getObject("top_dosage"));
            updateRow.setObject("bot_dosage", pointDosageInfo.getObject("bot_dosage"));

            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, moMtrllocRow,
                    new String[]{"mtrlloc_id", "dosage", "top_dosage", "bot_dosage"});
            masterDaoHelper.updateTable("bs_mo_mtrlloc", updateRow);
        }

        // Read by updateBsMnLpnAndMtrlLd, which must therefore run after this method.
        extParam.setNumeric("af_dosage", afDosage);

    }

    // 根据点位个数和拼板个数，获取拼成拼版数量的点位串
    private List<String> getPointMultiply(List<String> pointList, BigDecimal multi) {
        // Repeats each point multi times in input order; intValue truncates, so 2.7 gives two
        // copies and zero or less gives none. A null or empty list yields an empty list.
        List<String> list = new ArrayList<String>(16);
        if (CollectionUtils.isEmpty(pointList)) {
            return list;
        }

        for (String point : pointList) {
            for (int i = 0; i < multi.intValue(); i++) {
                list.add(point);
            }
        }

        return list;
    }

    private List<String> getPointMultiply(String pointAdd, BigDecimal multi) {
        // Splits on commas without trimming, so any spaces stay inside the points.
        List<String> pointList = Arrays.asList(pointAdd.split(","));
        return getPointMultiply(pointList, multi);
    }

    // 1、插入工单调整记录表
    private void insertMesMoMtrllocAdj(DataRow params, DataRow bsMoDb) {
        // Writes the mes_mo_mtrlloc_adj record for this adjustment from params and the order row.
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
        insertAdjRow.setObject("mtrl_code", params.getObject("main_code"));
        insertAdjRow.setObject("dev_code_new", params.getObject("dev_code_new"));
        insertAdjRow.setObject("sub_code_new", params.getObject("sub_code_new"));
        insertAdjRow.setObject("pos_code_new", params.getObject("pos_code_new"));
        // The record keeps the requested dosage_add and the raw point_add, not the jTimes-repeated
        // string written to the position.
        insertAdjRow.setObject("dosage", params.getObject("dosage_add"));
        insertAdjRow.setObject("point_str", params.getObject("point_add"));
        // mnmtrl_incre is stored as adj_user_qty and recom_mnmtrl_incre as remark.
        insertAdjRow.setObject("adj_user_qty", params.getObject("mnmtrl_incre"));
        insertAdjRow.setObject("remark", params.getObject("recom_mnmtrl_incre"));
        if (params.existsAndNotEmpty("adj_cause")) {
            insertAdjRow.setObject("adj_cause", params.getObject("adj_cause"));
        }

        // audit_user defaults to the current user. A supplied audit_user replaces it and the
        // confirm check is not run; without one, checkUrl confirm runs for the org before the
        // insert.
        String auditUser = requestHelper.getUser().getUserCode();
        if (params.existsAndNotEmpty("audit_user")) {
            auditUser = params.getString("audit_user");
        } else {
            authorityHelper.checkUrl("confirm", orgCode);
        }
        insertAdjRow.setObject("audit_user", auditUser);

        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow);
    }

    /**
     * Validates a planned add-point before anything is written and fills result through
     * authorConfirm. Throws when the order has no material location at the new device, sub and
     * position; the message carries the device, position and order codes. The prompt text is built
     * around the display name of adj_type. Returns the same result row it was given.
     */
    public DataRow checkAddPoint(DataRow params, DataRow result) {
        // 参数检查
        checkHelper.checkDataRow(params,
                new String[]{"org_code", "mo_code", "adj_type", "dev_code_new", "sub_code_new", "pos_code_new",},
                3L);

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String adjType = params.getString("adj_type");

        StringBuilder messageBuil = new StringBuilder();

        // 检查工单组件位置是否存在
        DataRow mtrllocParam = DataRowImpl.create();
        mtrllocParam.setString("org_code", orgCode);
        mtrllocParam.setString("mo_code", moCode);
        mtrllocParam.setString("dev_code", params.getString("dev_code_new"));
        mtrllocParam.setString("sub_code", params.getString("sub_code_new"));
        mtrllocParam.setString("pos_code", params.getString("pos_code_new"));
        DataTable moMtrllocPosTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        if (moMtrllocPosTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0339",
                    params.getString("dev_code_new"), params.getString("pos_code_new"), moCode));
        }

        // 2、获取提示信息
        messageBuil.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask",
                columnMapHelper.getColumnValueName("adj_type", adjType)));

        // 3、是否需要授权
        smtMoMtrllocAdjCommonService.authorConfirm(messageBuil, result, params);

        return result;
    }

    /**
     * 加点时查询工单物料站位信息
     */
    public DataRow queryMoMtrllocOfAddPoint(DataRow params) {
        // Gathers what is shown for one position: the main component's codes and current points,
        // the remaining order quantity, the points still free and, for orders with is_complex_mo
        // y, the sub-order table.
        checkHelper.checkDataRow(params,
                new String[]{"org_code", "mo_code", "adj_type", "dev_code_new", "sub_code_new", "pos_code_new"},
                3L);

        DataRow result = DataRowImpl.create();
        DataRow p = DataRowImpl.create();

        // 工单信息
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code",});
        // Level 9L lookup of the order row, reused below for quantities, product and board side.
        DataRow bsMoDb = checkHelper.checkData("bs_mo", p, 9L);

        // 获取站位上的工单组件信息
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code"});
        mtrllocParam.setString("dev_code", params.getString("dev_code_new"));
        mtrllocParam.setString("sub_code", params.getString("sub_code_new"));
        mtrllocParam.setString("pos_code", params.getString("pos_code_new"));
        // Only is_main=y rows; the first one becomes the position's main component, whose
        // main_code, mtrl_code and point_str are used below.
        mtrllocParam.setString("is_main", "y");
        DataTable moMtrllocPosMainTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);

        // 站位上的主物料组件
        DataRow moMtrllocPosMain = moMtrllocPosMainTable.get(0);
        DataRow extParams = DataRowImpl.create();
        extParams.setObject("mo_mtrlloc_pos_main", moMtrllocPosMain);
        extParams.setObject("bs_mo_db", bsMoDb);

        // 处理拼版工单子板数量
        if ("y".equals(bsMoDb.getString("is_complex_mo"))) {
            // The sub-order rows it adds carry the columns dealSingleSubMoBsMnMtrlAndOpts reads
            // from each ds_sub_mo row.
            dealComplex(params, extParams, result);
        }

        // 剩余生产数量
        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code",});
        DataTable moProgTable = smtMoMtrllocAdjCommonService.queryBsMoProg(p);
        BigDecimal tQty = moProgTable.stream().map(e -> e.getNumeric("t_qty"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Remaining quantity is p_qty minus all progress t_qty, floored at zero: p_qty 1000 with
        // 300 and 500 gives 200, and with 1200 it gives 0.
        BigDecimal reQty = NumberUtils.subtract(bsMoDb.getNumeric("p_qty"), tQty);
        if (NumberUtils.less(reQty, BigDecimal.ZERO)) {
            reQty = BigDecimal.ZERO;
        }
        result.setNumeric("re_qty", reQty);

        // 还可以加点的位置
        List<String> useablePointList = getMoUseablePoint(params, extParams);
        // Sorted list of points from getMoUseablePoint.
        result.setObject("useable_point_list", useablePointList);

        result.setString("main_code", moMtrllocPosMain.getString("main_code"));
        result.setString("main_name", moMtrllocPosMain.getString("main_name"));
        result.setString("point_old", moMtrllocPosMain.getString("point_str"));

        return result;

    }

    /**
     * Lists the sub-orders of this order (complex_mo_code equal to its mo_code) that have a
     * component row for the position's material with a positive quantity, one row per sub-order.
     */
    private void dealComplex(DataRow params, DataRow extParams, DataRow result) {
        DataRow moMtrllocPosMain = extParams.getObject("mo_mtrlloc_pos_main", DataRow.class);
        DataRow bsMoDb = extParams.getObject("bs_mo_db", DataRow.class);
        String extSql = "";
        int assignMtrl = bsPhasePrmService.getInt(params.getString("org_code"), bsMoDb.getString("phase_code"),
                "bsp0001", true);
        // A bsp0001 value of 1 filters on tn_qty_s; any other value filters on tn_qty.
        if (1 == assignMtrl) {
            extSql = " and b.tn_qty_s>0 ";
        } else {
            extSql = " and b.tn_qty>0 ";
        }
        // extSql is one of the two fixed conditions above; org, order and material go in as named
        // parameters. dosage, point_str and smt_tn_add_qty come back as 0, null and 0, so each
        // sub-order starts with nothing added, and main_code is taken with max per group.
        String sql = "select a.mo_code,a.erp_mo,a.prod_code,a.p_qty,0 dosage,null point_str,0 smt_tn_add_qty ,max(main_code) main_code\n" +
                "from bs_mo a \n" +
                "inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code\n" +
                "where a.org_code=:org_code \n" +
                "and a.complex_mo_code =:mo_code\n" +
                "and b.mtrl_code=:mtrl_code \n" +
                extSql +
                "group by a.mo_code,a.erp_mo,a.prod_code,a.p_qty\n";

        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code"});
        p.setString("mtrl_code", moMtrllocPosMain.getString("mtrl_code"));
        // Stored in result as sub_mo_qty_datatable.
        DataTable subMoQtyTable = masterDaoHelper.select(sql, p);
        result.setObject("sub_mo_qty_datatable", subMoQtyTable);
    }

    /**
     * Computes the points this order can still add at the position: the product's CAD points,
     * minus every point already in the order's location strings, plus the points the same main
     * material holds at other positions.
     */
    private List<String> getMoUseablePoint(DataRow params, DataRow extParams) {
        // 1、获取位号表中所有的点位
        DataRow bsMoDb = extParams.getObject("bs_mo_db", DataRow.class);
        DataRow moMtrllocPosMain = extParams.getObject("mo_mtrlloc_pos_main", DataRow.class);
        DataRow cadPointParam = DataRowImpl.create();
        cadPointParam.setObject("org_code", params.getString("org_code"));
        cadPointParam.setObject("prod_code", bsMoDb.getObject("prod_code"));
        // bom_side 0 means no side filter; any other value restricts CAD points to that side_flag.
        if (bsMoDb.getInt("bom_side") != 0) {
            cadPointParam.setObject("side_flag", bsMoDb.getObject("bom_side"));
        }
        DataTable cadPointTable = smtMoMtrllocAdjCommonService.queryBsCadPoint(cadPointParam);
        Set<String> cadPointSet = cadPointTable.stream().map(e -> e.getString("point_loc")).collect(Collectors.toSet());

        // 2、从位号点位中移除工单组件位置已使用的point_str,最后保留的就是本工单还可以加点的位置
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code"});
        p.setString("point_str_notnull", "y");
        DataTable allMoMtrlloc = smtMoMtrllocAdjCommonService.queryMoMtrlloc(p);
        Set<String> pointSet = Sets.newHashSet();
        List<String> pointStrList = allMoMtrlloc.stream().map(e -> e.getString("point_str")).collect(Collectors.toList());
        if (pointStrList != null && pointStrList.size() > 0) {
            // Spaces are stripped before splitting, so a stored string like R1, R2 counts as R1
            // and R2.
            pointSet = pointStrList.stream().flatMap(obj ->
                    Arrays.asList(obj.replaceAll(" ", "").split(",")).stream()).collect(Collectors.toSet());
        }

        // This also removes the target position's own points, which stay removed because the step
        // below only adds back other positions.
        cadPointSet.removeAll(pointSet);

        // 3、加回同种物料在其它站位上的点位
        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code"});
        p.setObject("main_code", moMtrllocPosMain.getObject("main_code"));
        p.setString("point_str_notnull", "y");
        DataTable dsMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(p);
        List<DataRowImpl> dsMtrllocList = new ArrayList<>(16);
        if (dsMtrllocTable.isNotEmpty()) {
            String devCode = params.getString("dev_code_new");
            String subCode = params.getString("sub_code_new");
            String posCode = params.getString("pos_code_new");
            // A row counts as another position when any of the device, sub or position codes
            // differs.
            dsMtrllocList = dsMtrllocTable.stream().filter(el -> !devCode.equals(el.getString("dev_code")) ||
                    !subCode.equals(el.getString("sub_code"))
                    || !posCode.equals(el.getString("pos_code"))).collect(Collectors.toList());
        }
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(dsMtrllocList)) {
            List<String> otPointStrList = dsMtrllocList.stream().map(e -> e.getString("point_str")).collect(Collectors.toList());
            if (otPointStrList != null && otPointStrList.size() > 0) {
                Set<String> otPointSet = otPointStrList.stream().flatMap(obj ->
                        Arrays.asList(obj.replaceAll(" ", "").split(",")).stream()).collect(Collectors.toSet());
                cadPointSet.addAll(otPointSet);
            }
        }
        List<String> list = new ArrayList<>();
        list.addAll(cadPointSet);
        // Plain string order, so C10 sorts before C2.
        Collections.sort(list);
        return list;
    }

    /**
     * 加点时获取工单组件位置中的重复点位及提示信息
     */
    public DataRow getPointInfoOfAddPoint(DataRow params) {
        // Reports which points of point_add already appear in location strings of the same main
        // material anywhere in the order, with a formatted message when there are any.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "dev_code_new", "sub_code_new",
                        "pos_code_new", "main_code", "point_add"},
                3L);
        String pointAdd = params.getString("point_add");
        List<String> pointList = Arrays.asList(pointAdd.split(","));

        DataRow result = DataRowImpl.create();

        // 同种物料的组件位置信息
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code", "main_code"});
        mtrllocParam.setString("point_str_notnull", "y");
        DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        // No location rows for this material means nothing can repeat.
        if (moMtrllocTable.isEmpty()) {
            result.setObject("repeat_point_list", new ArrayList<String>(16));
            return result;
        }
        // Stored strings are stripped of spaces, while point_add tokens are compared exactly as
        // split.
        Set<String> pointSet = moMtrllocTable.stream().flatMap(obj ->
                Arrays.asList(obj.getString("point_str").replaceAll(" ", "").split(",")).stream()
        ).collect(Collectors.toSet());

        // 检查点位是否重复
        List<String> repeatPointList = new ArrayList<String>(16);
        // Keeps point_add order; a point given twice is listed twice.
        for (String point : pointList) {
            if (pointSet.contains(point)) {
                repeatPointList.add(point);
            }
        }

        String msg = null;
        // msg stays null when nothing repeats; otherwise it carries main_code, the repeat count
        // and the joined points.
        if (repeatPointList.size() > 0) {
            // 重复点位转换成字符串点位组
            String repeatPointStr = repeatPointList.stream().collect(Collectors.joining(","));
            msg = messageHelper.getAsFormat("smt.msg.0427",
                    params.getString("main_code"), repeatPointList.size(), repeatPointStr);
        }

        result.setString("msg", msg);
        result.setObject("repeat_point_list", repeatPointList);

        return result;
    }

    /**
     * 加点时获取工单物料中的重复点位
     */
    public DataRow getRepeatPointInMnMtrl(DataRow params) {
        // Same repeat check as getPointInfoOfAddPoint, but against the order's bs_mn_mtrl point
        // strings for main_code and with no message; addPoint uses it to keep repeats out of the
        // main order's dosage and point string.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "dev_code_new", "sub_code_new",
                        "pos_code_new", "main_code", "point_add"},
                3L);
        String pointAdd = params.getString("point_add");
        List<String> pointList = Arrays.asList(pointAdd.split(","));

        DataRow result = DataRowImpl.create();

        // 同种物料的工单物料信息
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code", "main_code"});
        mtrllocParam.setString("point_str_notnull", "y");
        DataTable datatable = smtMoMtrllocAdjCommonService.queryBsMnMtrl(mtrllocParam);
        // No component rows with point strings for this material gives an empty repeat list.
        if (datatable.isEmpty()) {
            result.setObject("repeat_point_list", new ArrayList<String>(16));
            return result;
        }
        Set<String> pointSet = datatable.stream().flatMap(obj ->
                Arrays.asList(obj.getString("point_str").replaceAll(" ", "").split(",")).stream()
        ).collect(Collectors.toSet());

        // 检查点位是否重复
        List<String> repeatPointList = new ArrayList<String>(16);
        for (String point : pointList) {
            if (pointSet.contains(point)) {
                repeatPointList.add(point);
            }
        }

        // Points from point_add found in any component row of the material, in point_add order.
        result.setObject("repeat_point_list", repeatPointList);

        return result;
    }
}
