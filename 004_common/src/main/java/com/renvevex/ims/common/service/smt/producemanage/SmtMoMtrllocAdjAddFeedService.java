/*
 * Records an add-feed adjustment for a work order (mo) and rebuilds the data that depends on it,
 * and also answers the query that prefills the add-feed form. addFeed validates input and looks up
 * the material, device position, BOM rows and CAD points. It then writes the adjustment header,
 * backs up the mo's current mtrlloc rows, inserts new bs_mo_mtrlloc rows, and inserts or updates
 * bs_mn_mtrl and bs_mn_opts rows for the main mo and any sub mos. Last, it refreshes the queue and
 * may call smtRemovePreSL. All of these steps share one extParam DataRow: lookups go in first, and
 * the main and sub steps add the update lists that the queue refresh reads, so the steps must run
 * in this order. queryMoMtrllocOfAddFeed works out default dosage, point string, edit flags,
 * remaining quantity and usable points without writing anything.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * checkHelper, masterDaoHelper, messageHelper, uuidHelper, requestHelper and authorityHelper are
 * used here but declared outside this class, in BaseService or one of its ancestors.
 */
public class SmtMoMtrllocAdjAddFeedService extends BaseService {

    /**
     * Used only to turn adj_type into its display name for the remark passed to smtRemovePreSL.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Used only for bsGetBoardTimes, which supplies the jtimes multiplier for new mtrlloc rows.
     */
    @Autowired
    private BsService bsService;
    /**
     * Supplies the phase parameter mesp0010, the fallback wp_code when no matching mtrlloc row
     * exists yet.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Holds almost every query this class runs, plus the final commonSave.
     */
    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;
    /**
     * Supplies fl_day for every newly inserted bs_mn_mtrl row.
     */
    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;
    /**
     * Target of the removal call made by excuteSmtRemovePreSL.
     */
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;

    /**
     * 加上料
     *
     * @param params 参数
     * @param bsMoDb 工单数据
     * @return 执行结果
     */
    public DataRow addFeed(DataRow params, DataRow bsMoDb) {
        // All eight keys go through checkDataRow with level 3L; point_str gets its own call with
        // level 1L, and later code still treats it as possibly absent.
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "adj_type", "adj_code", "mtrl_code",
                "dosage", "add_tn_qty", "recom_add_tn_qty" }, 3L);
        // Because of this separate check, insertSingleMoMtrloc writes a null point_str and zero
        // top/bottom dosages when point_str is missing.
        checkHelper.checkDataRow(params, new String[] { "point_str" }, 1L);

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String adjCode = params.getString("adj_code");

        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", params.getString("org_code"));
        mtrlParam.setString("mtrl_code", params.getString("mtrl_code"));
        // The material row must exist. Its mtrl_spcl later decides the nctl_ld flag and whether
        // smtRemovePreSL is called.
        DataRow bsMtrlMainDb = this.checkHelper.checkData("bs_mtrl", mtrlParam, 9L);
        DataRow bsDevMdPosDb = null;

        // The position is resolved only for a real device; when dev_code_new is missing or "-",
        // bsDevMdPosDb stays null, so new rows get pos_type 0 and track_num 0 and the
        // smtRemovePreSL step is skipped.
        if (params.existsAndNotEmpty("dev_code_new")
                && !"-".equals(params.getString("dev_code_new"))) {
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("dev_code", params.getString("dev_code_new"));
            DataRow bsDevDb = checkHelper.checkData("bs_dev", p, 3L);

            // p is cleared before reuse so that dev_code drops out of the filter; positions are
            // looked up by the device's dmd_code with sub_code_new and pos_code_new.
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("dmd_code", bsDevDb.getString("dmd_code"));
            p.setString("sub_code", params.getString("sub_code_new"));
            p.setString("pos_code", params.getString("pos_code_new"));
            bsDevMdPosDb = checkHelper.checkData("bs_dev_md_pos", p, 3L);
        }

        // Looks for an existing mtrlloc row at the same mo, device, sub, position and material.
        // dev_code_new goes in as given, even when it is "-" or empty.
        DataRow mtrllocParam = DataRowImpl.create();

        mtrllocParam.setString("org_code", orgCode);
        mtrllocParam.setString("mo_code", moCode);
        mtrllocParam.setString("dev_code", params.getString("dev_code_new"));
        mtrllocParam.setString("sub_code", params.getString("sub_code_new"));
        mtrllocParam.setString("pos_code", params.getString("pos_code_new"));
        mtrllocParam.setString("mtrl_code", params.getString("mtrl_code"));
        DataTable bsMoMtrllocTable = this.smtMoMtrllocAdjCommonService.queryMoMtrllocByMoDevSubPos(mtrllocParam);
        DataRow bsMoMtrllocDb = null;
        // Only the first matching row is kept, and insertSingleMoMtrloc reads only its wp_code
        // from it.
        if (bsMoMtrllocTable.isNotEmpty()) {
            bsMoMtrllocDb = bsMoMtrllocTable.get(0);
        }

        // BOM rows for the mo's product, filtered by bom_ver only when the mo has one. Each
        // returned row (mtrl_code with its main_code) later yields its own mtrlloc and mn_mtrl
        // row; an empty table falls back to a single row for the material itself.
        DataRow bomParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(bomParam, params, new String[] { "org_code", "mtrl_code" });
        bomParam.setString("prod_code", bsMoDb.getString("prod_code"));
        if (bsMoDb.existsAndNotEmpty("bom_ver")) {
            bomParam.setString("bom_ver", bsMoDb.getString("bom_ver"));
        }
        DataTable bomMtrlDataTable = this.smtMoMtrllocAdjCommonService.queryBomMtrlAndReplMtrl(bomParam);
        // CAD points are fetched for the whole product without a side filter, so
        // insertSingleMoMtrloc can sort every point into top or bottom by side_flag.
        DataRow cadPointParam = DataRowImpl.create();
        cadPointParam.setObject("org_code", orgCode);
        cadPointParam.setObject("prod_code", bsMoDb.getObject("prod_code"));
        DataTable cadPointTable = this.smtMoMtrllocAdjCommonService.queryBsCadPoint(cadPointParam);

        // extParam is the state shared by every helper below. dealMainMoBsMnMtrlAndOpts and
        // dealSubMoBsMnMtrlAndOpts later add main_update_mn_mtrl_list and sub_mo_up_mn_mtrl_map to
        // it.
        DataRow extParam = DataRowImpl.create();
        extParam.setObject("bs_mtrl_main_db", bsMtrlMainDb);
        extParam.setObject("bs_dev_md_pos_db", bsDevMdPosDb);
        extParam.setObject("bs_mo_mtrlloc_db", bsMoMtrllocDb);
        extParam.setObject("bom_mtrl_datatable", bomMtrlDataTable);
        extParam.setObject("cad_point_datatable", cadPointTable);

        // The header row goes in first, and writing it also runs the audit-user and
        // confirm-permission check.
        this.insertMesMoMtrllocAdj(params, bsMoDb);
        // 将工单原上料点备份
        mtrllocParam.clear();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[] { "org_code", "mo_code" });
        // The backup reads the mo's rows before insertBsMoMtrlloc runs, so it holds only the rows
        // that existed before this adjustment, each tagged with adj_code.
        DataTable moMtrllocTable = this.smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        if (moMtrllocTable.isNotEmpty()) {
            for (DataRow moMtrlloc : moMtrllocTable.getRows()) {
                DataRow insertlocBakRow = DataRowImpl.create();
                insertlocBakRow.setObject("adj_code", adjCode);
                insertlocBakRow.addAll(moMtrlloc);
                masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow);
            }
        }

        // 插入bs_mo_mtrlloc
        insertBsMoMtrlloc(params, bsMoDb, extParam);
        // bs_mn_mtrl，bs_mn_opts
        params.setObject("mn_mtrl_change", "y");
        // The main mo is handled before the sub mos. Both steps must finish before
        // invokeBsRefreshQueue, which reads the lists they leave in extParam.
        this.dealMainMoBsMnMtrlAndOpts(params, bsMoDb, extParam);
        // This call puts sub_mo_up_mn_mtrl_map into extParam even when it returns early, so the
        // queue refresh always finds a map.
        this.dealSubMoBsMnMtrlAndOpts(params, bsMoDb, extParam);

        // 刷新队列
        this.invokeBsRefreshQueue(params, bsMoDb, extParam);

        // Removal runs after all inserts and updates, and only under the position and material
        // conditions checked inside it.
        this.excuteSmtRemovePreSL(params, extParam);
        // By now params also carries mn_mtrl_change = "y", set just before the mn_mtrl steps.
        this.smtMoMtrllocAdjCommonService.commonSave(params);

        // The caller gets back only the adjustment code it passed in.
        DataRow result = DataRowImpl.create();
        result.setString("adj_code", adjCode);
        return result;
    }

    /**
     * Calls smtRemovePreSL only when a device position was resolved, its pos_type is 1 or 3, and
     * the material's mtrl_spcl is 1. Arguments use the "a"-prefixed keys that call expects.
     */
    private void excuteSmtRemovePreSL(DataRow params, DataRow extParam) {
        DataRow bsMtrlMainDb = extParam.getObject("bs_mtrl_main_db", DataRow.class);
        DataRow bsDevMdPosDb = extParam.getObject("bs_dev_md_pos_db", DataRow.class);
        if (bsDevMdPosDb == null) {
            return;
        }
        List<Integer> posTypeList = Arrays.asList(1, 3);
        // Example: pos_type 3 with mtrl_spcl 1 gives true; pos_type 2 with mtrl_spcl 1 gives
        // false.
        boolean flag = posTypeList.contains(bsDevMdPosDb.getInt("pos_type")) && 1 == bsMtrlMainDb.getInt("mtrl_spcl");
        if (flag) {
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code", params.getObject("org_code"));
            p.setObject("amo_code", params.getObject("mo_code"));
            p.setObject("remove_tag", 1);
            p.setObject("adev_code", params.getString("dev_code_new"));
            p.setObject("asub_code", params.getString("sub_code_new"));
            // The remark is message smt.msg.0419 filled with the adj_type display name and the
            // adj_code.
            p.setObject("aremark", messageHelper.getAsFormat("smt.msg.0419", new Object[] {
                    this.columnMapHelper.getColumnValueName("adj_type", params.getInt("adj_type")),
                    params.getString("adj_code") }));
            this.smtRelieveCommonService.smtRemovePreSL(p);
        }
    }

    /**
     * Does nothing when the mo has no vm_store_code. Otherwise it passes the main and sub update
     * lists built earlier to mtrllocAdjRefreashQueue, together with the mo and phase.
     */
    private void invokeBsRefreshQueue(DataRow params, DataRow bsMoDb, DataRow extParam) {
        if (bsMoDb.notExistsOrIsEmpty("vm_store_code")) {
            return;
        }

        // Never null here: dealMainMoBsMnMtrlAndOpts always stores this list before any early
        // exit.
        List<DataRow> mainUpdateMnMtrlList = (List<DataRow>) extParam.getObject("main_update_mn_mtrl_list", List.class);
        Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
        // Falls back to the empty map created above when the stored map is empty.
        if (extParam.existsAndNotEmpty("sub_mo_up_mn_mtrl_map")) {
            subMoUpMnMtrlMap = (Map<String, Object>) extParam.getObject("sub_mo_up_mn_mtrl_map", Map.class);
        }
        DataRow p = DataRowImpl.create();
        // opt_src_type is always 40 for this adjustment.
        p.setObject("opt_src_type", 40);
        p.setString("aorg_code", params.getString("org_code"));
        p.setString("amo_code", params.getString("mo_code"));
        p.setString("aphase_code", bsMoDb.getString("phase_code"));
        p.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
        p.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);

        this.smtMoMtrllocAdjCommonService.mtrllocAdjRefreashQueue(p);
    }

    /**
     * Handles sub mos. It runs only when is_complex_mo is not "n" (a missing value also passes)
     * and ds_sub_mo is present.
     */
    private void dealSubMoBsMnMtrlAndOpts(DataRow params, DataRow bsMoDb, DataRow extParam) {
        Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
        // The map is stored before the early returns so that invokeBsRefreshQueue always has one
        // to read.
        extParam.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
        if (StringUtils.equals("n", bsMoDb.getString("is_complex_mo"))) {
            return;
        }

        if (params.notExistsOrIsEmpty("ds_sub_mo")) {
            return;
        }

        // ds_sub_mo must hold a DataTable; checkParamsAndGetValue validates it with level 3L.
        DataTable dsSubMo = this.checkHelper.checkParamsAndGetValue(params, "ds_sub_mo",
                3L, DataTable.class);
        // 只保留加料数量大于0的子工单
        List<DataRowImpl> subMoList = dsSubMo.stream()
                .filter(e -> NumberUtils.greater(e.getNumeric("smt_tn_add_qty"), BigDecimal.ZERO))
                .collect(Collectors.toList());
        // seq is 1-based over the filtered list. Sub mos with smt_tn_add_qty 5, 0 and 3 become seq
        // 1 and 2, so skipped rows leave no gap.
        for (int i = 0; i < subMoList.size(); i++) {
            DataRow subMo = subMoList.get(i);
            int seq = i + 1;
            subMo.setLong("seq", seq);
            // The adj_sub row is written before the sub mo's mn_mtrl rows change, and it reads the
            // seq just set on subMo.
            insertMoMtrllocAdjSubOfSingleSubMo(params, subMo);
            dealSingleSubMoBsMnMtrlAndOpts(params, subMo, extParam);
        }

    }

    /**
     * Same flow as the main mo, but for one sub mo: its own smt_tn_add_qty is the quantity, its
     * dosage and point_str are copied, and no bs_mn_opts rows are changed.
     */
    private void dealSingleSubMoBsMnMtrlAndOpts(DataRow params, DataRow subMo, DataRow extParam) {
        String orgCode = params.getString("org_code");
        String moCode = subMo.getString("mo_code");
        DataTable bomMtrlDataTable = extParam.getObject("bom_mtrl_datatable", DataTable.class);
        Map<String, Object> subMoUpMnMtrlMap = (Map<String, Object>) extParam.getObject("sub_mo_up_mn_mtrl_map",
                Map.class);

        List<DataRow> subUpdateMnMtrlList = new ArrayList<>(16);
        // The list is registered under the sub mo_code before the add and update helpers run,
        // because both fetch it back from the map by that key.
        subMoUpMnMtrlMap.put(subMo.getString("mo_code"), subUpdateMnMtrlList);

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("main_code", params.getString("mtrl_code"));

        // Existing bs_mn_mtrl rows of the sub mo whose main_code is the added material. This table
        // is read once and shared, so rows inserted by the add step are not in it and are not
        // updated again.
        DataTable bsMnMtrlTable = this.smtMoMtrllocAdjCommonService.queryBsMnMtrl(p);

        DataRow singleParam = DataRowImpl.create();
        singleParam.setObject("bs_mn_mtrl_datatable", bsMnMtrlTable);
        singleParam.setNumeric("qty", subMo.getNumeric("smt_tn_add_qty"));

        // Every BOM row gets a chance to insert a missing mn_mtrl row; with no BOM rows, the
        // material is treated as its own main.
        if (bomMtrlDataTable.isNotEmpty()) {
            for (DataRow bomMtrl : bomMtrlDataTable.getRows()) {
                // 循环物料bom获取主物料等
                singleParam.setString("cur_mtrl_code", bomMtrl.getString("mtrl_code"));
                singleParam.setString("main_code", bomMtrl.getString("main_code"));
                this.addBsMnMtrlOfSingleSubMo(params, subMo, extParam, singleParam);
            }
        } else {
            singleParam.setString("cur_mtrl_code", params.getString("mtrl_code"));
            singleParam.setString("main_code", params.getString("mtrl_code"));
            this.addBsMnMtrlOfSingleSubMo(params, subMo, extParam, singleParam);
        }
        // 更新已有的备料明细
        this.updateBsMnMtrlOfSingleSubMo(params, subMo, extParam, singleParam);
    }

    /**
     * Updates every existing row found for the sub mo, not only the ones matching BOM rows. Main
     * rows (mtrl_code equal to main_code) get qty in nn_qty and tn_qty, substitute rows get zero,
     * and the _s columns always get qty. Example with qty 10: main nn_qty = tn_qty = 10,
     * substitute 0, and every nn_qty_s = tn_qty_s = 10.
     */
    private void updateBsMnMtrlOfSingleSubMo(DataRow params, DataRow subMo, DataRow extParam, DataRow singleParam) {
        DataTable bsMnMtrlTable = singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        BigDecimal qty = singleParam.getNumeric("qty");
        // No existing rows means nothing to update; rows just inserted by the add step are already
        // in the list.
        if (bsMnMtrlTable.isEmpty()) {
            return;
        }
        Map<String, Object> subMoUpMnMtrlMap = (Map<String, Object>) extParam.getObject("sub_mo_up_mn_mtrl_map",
                Map.class);
        // Fetches the list dealSingleSubMoBsMnMtrlAndOpts stored under this sub mo_code.
        List<DataRow> subUpdateMnMtrlList = (List<DataRow>) CurrencyMapUtils.getObject(subMoUpMnMtrlMap,
                subMo.getString("mo_code"), List.class);

        for (DataRow curMnMtrlRow : bsMnMtrlTable.getRows()) {
            String curMtrlCode = curMnMtrlRow.getString("mtrl_code");
            String mainCode = curMnMtrlRow.getString("main_code");
            DataRow upateMnMtrlRow = DataRowImpl.create();
            upateMnMtrlRow.setObject("dosage", subMo.getObject("dosage"));
            upateMnMtrlRow.setObject("point_str", subMo.getObject("point_str"));
            if (curMtrlCode.equals(mainCode)) {
                upateMnMtrlRow.setObject("nn_qty", qty);
                upateMnMtrlRow.setObject("tn_qty", qty);
            } else {
                upateMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                upateMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }

            upateMnMtrlRow.setObject("nn_qty_s", qty);
            upateMnMtrlRow.setObject("tn_qty_s", qty);
            // Copies the key columns (org_code, mn_code, seq) and the row's current quantity and
            // dosage values into the update row as old values before updateTable runs.
            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, curMnMtrlRow, new String[] { "org_code", "mn_code",
                    "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s", "dosage" });
            this.masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);
            // mtrl_code and main_code are added only after the update, so they go to the refresh
            // queue without being part of the update row.
            BsUtils.setColumnCodeAndValueFromRow(upateMnMtrlRow, curMnMtrlRow, new String[] { "mtrl_code", "main_code" });
            subUpdateMnMtrlList.add(upateMnMtrlRow);
        }
    }

    /**
     * Inserts a bs_mn_mtrl row for the current BOM pair in the sub mo, but only when no existing
     * row matches both mtrl_code and main_code. Unlike the main mo version, not_merge is always
     * "n".
     */
    private void addBsMnMtrlOfSingleSubMo(DataRow params, DataRow subMo, DataRow extParam, DataRow singleParam) {
        String orgCode = params.getString("org_code");
        String moCode = subMo.getString("mo_code");
        DataTable bsMnMtrlTable = singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        BigDecimal qty = singleParam.getNumeric("qty");
        String curMtrlCode = singleParam.getString("cur_mtrl_code");
        String mainCode = singleParam.getString("main_code");
        Map<String, Object> subMoUpMnMtrlMap = (Map<String, Object>) extParam.getObject("sub_mo_up_mn_mtrl_map",
                Map.class);
        List<DataRow> subUpdateMnMtrlList = (List<DataRow>) CurrencyMapUtils.getObject(subMoUpMnMtrlMap, moCode,
                List.class);

        DataRow curMnMtrlRow = null;
        if (bsMnMtrlTable.isNotEmpty()) {
            // A row matches only on both codes, so the same mtrl_code under a different main_code
            // still counts as missing.
            Optional<DataRowImpl> mnMtrlOpt = bsMnMtrlTable.stream().filter(
                    e -> curMtrlCode.equals(e.getString("mtrl_code")) && mainCode.equals(e.getString("main_code")))
                    .findFirst();
            if (mnMtrlOpt.isPresent()) {
                curMnMtrlRow = mnMtrlOpt.get();
            }
        }

        if (curMnMtrlRow == null) {
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mn_code", moCode);
            // The highest seq is read again for every insert, and the new row takes that value
            // plus one.
            long maxSeq = this.smtMoMtrllocAdjCommonService.getMaxSeqOfBsMnMtrl(p);
            DataRow insertMnMtrlRow = DataRowImpl.create();
            insertMnMtrlRow.setObject("org_code", orgCode);
            insertMnMtrlRow.setObject("mn_code", moCode);
            insertMnMtrlRow.setObject("seq", maxSeq + 1);
            insertMnMtrlRow.setObject("mn_src_type", 2);
            insertMnMtrlRow.setObject("mtrl_code", curMtrlCode);
            insertMnMtrlRow.setObject("main_code", mainCode);
            insertMnMtrlRow.setObject("dosage", subMo.getObject("dosage"));
            // Quantity split by role: the main row gets qty in nn_qty and tn_qty, a substitute
            // gets zero there; both get qty in the _s columns.
            if (curMtrlCode.equals(mainCode)) {
                insertMnMtrlRow.setObject("is_main", "y");
                insertMnMtrlRow.setObject("nn_qty", qty);
                insertMnMtrlRow.setObject("tn_qty", qty);
            } else {
                insertMnMtrlRow.setObject("is_main", "n");
                insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            insertMnMtrlRow.setObject("nn_qty_s", qty);
            insertMnMtrlRow.setObject("tn_qty_s", qty);
            insertMnMtrlRow.setObject("point_str", subMo.getObject("point_str"));
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("mtrl_code", curMtrlCode);
            BigDecimal flDay = this.wmsAllotCommonService.getFlDayByMtrl(p);

            insertMnMtrlRow.setObject("fl_day", flDay);
            insertMnMtrlRow.setObject("not_merge", "n");
            masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
            // The old quantities are set after insertTable has run, so they are not inserted; in
            // the refresh list they mark the row as changing from zero.
            insertMnMtrlRow.setObject("old_nn_qty", BigDecimal.ZERO);
            insertMnMtrlRow.setObject("old_tn_qty", BigDecimal.ZERO);
            subUpdateMnMtrlList.add(insertMnMtrlRow);
        }
    }

    /**
     * Writes one mes_mo_mtrlloc_adj_sub row per sub mo under the header's adj_code. The sub mo's
     * smt_tn_add_qty becomes adj_user_qty and its point_str becomes loc_new.
     */
    private void insertMoMtrllocAdjSubOfSingleSubMo(DataRow params, DataRow subMo) {
        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("org_code", params.getObject("org_code"));
        insertRow.setObject("adj_code", params.getObject("adj_code"));
        insertRow.setObject("seq", subMo.getObject("seq"));
        insertRow.setObject("mtrl_code", params.getObject("mtrl_code"));
        insertRow.setObject("dosage", subMo.getObject("dosage"));
        insertRow.setObject("adj_user_qty", subMo.getObject("smt_tn_add_qty"));
        insertRow.setObject("loc_new", subMo.getObject("point_str"));
        insertRow.setObject("mo_code", subMo.getObject("mo_code"));

        this.masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub", insertRow);

    }

    /**
     * Handles the main mo's bs_mn_mtrl rows using add_tn_qty as the quantity. It first inserts
     * rows missing for each BOM pair, then updates every existing row and rescales its bs_mn_opts.
     */
    private void dealMainMoBsMnMtrlAndOpts(DataRow params, DataRow bsMoDb, DataRow extParam) {
        String orgCode = params.getString("org_code");
        String moCode = bsMoDb.getString("mo_code");
        DataTable bomMtrlDataTable = extParam.getObject("bom_mtrl_datatable", DataTable.class);

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setString("main_code", params.getString("mtrl_code"));

        DataTable bsMnMtrlTable = this.smtMoMtrllocAdjCommonService.queryBsMnMtrl(p);

        // The list is stored in extParam before the add and update helpers run, because both
        // append to it and invokeBsRefreshQueue reads it afterwards.
        List<DataRow> mainUpdateMnMtrlList = new ArrayList<>(16);
        extParam.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);

        DataRow singleParam = DataRowImpl.create();
        singleParam.setObject("bs_mn_mtrl_datatable", bsMnMtrlTable);
        singleParam.setNumeric("qty", params.getNumeric("add_tn_qty"));

        if (bomMtrlDataTable.isNotEmpty()) {
            for (DataRow bomMtrl : bomMtrlDataTable.getRows()) {
                // 循环物料bom获取主物料等
                String curMtrlCode = bomMtrl.getString("mtrl_code");
                String mainCode = bomMtrl.getString("main_code");
                singleParam.setString("cur_mtrl_code", curMtrlCode);
                singleParam.setString("main_code", mainCode);
                // other_mtrl_list holds the BOM rows for every other material;
                // addBsMnMtrlOfSingleMo checks them for no-merge data. The fallback branch sets no
                // such list.
                List<DataRowImpl> otherMtrlList = bomMtrlDataTable.stream()
                        .filter(e -> !e.getString("mtrl_code").equals(curMtrlCode)).collect(Collectors.toList());
                singleParam.setObject("other_mtrl_list", otherMtrlList);
                this.addBsMnMtrlOfSingleMo(params, bsMoDb, extParam, singleParam);
            }
        } else {
            singleParam.setString("cur_mtrl_code", params.getString("mtrl_code"));
            singleParam.setString("main_code", params.getString("mtrl_code"));
            this.addBsMnMtrlOfSingleMo(params, bsMoDb, extParam, singleParam);
        }

        // The update uses the table queried before the inserts, so only rows that already existed
        // have their quantities and opts changed.
        this.updateBsMnMtrlAndOptsOfSingleMo(params, bsMoDb, extParam, singleParam);
    }

    /**
     * Same quantity rules as the sub mo update, taking dosage and point_str from params. After
     * each bs_mn_mtrl update, the row's bs_mn_opts are rescaled to the new tn_qty.
     */
    private void updateBsMnMtrlAndOptsOfSingleMo(DataRow params, DataRow bsMoDb, DataRow extParam,
            DataRow singleParam) {
        DataTable bsMnMtrlTable = singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        BigDecimal qty = singleParam.getNumeric("qty");
        if (bsMnMtrlTable.isEmpty()) {
            return;
        }
        List<DataRow> mainUpdateMnMtrlList = (List<DataRow>) extParam.getObject("main_update_mn_mtrl_list",
                List.class);
        for (DataRow curMnMtrlRow : bsMnMtrlTable.getRows()) {
            String curMtrlCode = curMnMtrlRow.getString("mtrl_code");
            String mainCode = curMnMtrlRow.getString("main_code");
            DataRow upateMnMtrlRow = DataRowImpl.create();
            upateMnMtrlRow.setObject("dosage", params.getObject("dosage"));
            upateMnMtrlRow.setObject("point_str", params.getObject("point_str"));

            if (curMtrlCode.equals(mainCode)) {
                upateMnMtrlRow.setObject("nn_qty", qty);
                upateMnMtrlRow.setObject("tn_qty", qty);
            } else {
                upateMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                upateMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }

            upateMnMtrlRow.setObject("nn_qty_s", qty);
            upateMnMtrlRow.setObject("tn_qty_s", qty);
            BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, curMnMtrlRow, new String[] { "org_code", "mn_code",
                    "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s", "dosage" });
            this.masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);
            BsUtils.setColumnCodeAndValueFromRow(upateMnMtrlRow, curMnMtrlRow, new String[] { "mtrl_code", "main_code" });
            // The update row goes into the list before updateMnOptsOfSingleMnMtrl runs, which
            // reads its tn_qty as the new total.
            mainUpdateMnMtrlList.add(upateMnMtrlRow);

            // bs_mn_opts
            singleParam.setString("cur_mtrl_code", curMtrlCode);
            singleParam.setString("main_code", mainCode);
            singleParam.setObject("update_mn_mtrl_row", upateMnMtrlRow);
            singleParam.setObject("cur_mn_mtrl_row", curMnMtrlRow);
            this.updateMnOptsOfSingleMnMtrl(params, bsMoDb, extParam, singleParam);
        }
    }

    /**
     * Inserts a missing bs_mn_mtrl row for one BOM pair of the main mo, using the same seq and
     * quantity rules as the sub mo version. It also decides not_merge.
     */
    private void addBsMnMtrlOfSingleMo(DataRow params, DataRow bsMoDb, DataRow extParam, DataRow singleParam) {
        String orgCode = params.getString("org_code");
        String moCode = bsMoDb.getString("mo_code");
        DataTable bsMnMtrlTable = singleParam.getObject("bs_mn_mtrl_datatable", DataTable.class);
        BigDecimal qty = singleParam.getNumeric("qty");
        String curMtrlCode = singleParam.getString("cur_mtrl_code");
        String mainCode = singleParam.getString("main_code");
        List<DataRow> mainUpdateMnMtrlList = (List<DataRow>) extParam.getObject("main_update_mn_mtrl_list",
                List.class);
        DataRow curMnMtrlRow = null;
        if (bsMnMtrlTable.isNotEmpty()) {
            Optional<DataRowImpl> mnMtrlOpt = bsMnMtrlTable.stream().filter(
                    e -> curMtrlCode.equals(e.getString("mtrl_code")) && mainCode.equals(e.getString("main_code")))
                    .findFirst();
            if (mnMtrlOpt.isPresent()) {
                curMnMtrlRow = mnMtrlOpt.get();
            }
        }

        if (curMnMtrlRow == null) {
            DataRow p = DataRowImpl.create();
            p.setString("org_code", orgCode);
            p.setString("mn_code", moCode);
            long maxSeq = this.smtMoMtrllocAdjCommonService.getMaxSeqOfBsMnMtrl(p);
            DataRow insertMnMtrlRow = DataRowImpl.create();
            insertMnMtrlRow.setObject("org_code", orgCode);
            insertMnMtrlRow.setObject("mn_code", moCode);
            insertMnMtrlRow.setObject("seq", maxSeq + 1);
            insertMnMtrlRow.setObject("mn_src_type", 2);
            insertMnMtrlRow.setObject("mtrl_code", curMtrlCode);
            insertMnMtrlRow.setObject("main_code", mainCode);
            insertMnMtrlRow.setObject("dosage", params.getObject("dosage"));
            if (curMtrlCode.equals(mainCode)) {
                insertMnMtrlRow.setObject("is_main", "y");
                insertMnMtrlRow.setObject("nn_qty", qty);
                insertMnMtrlRow.setObject("tn_qty", qty);
            } else {
                insertMnMtrlRow.setObject("is_main", "n");
                insertMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
                insertMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
            }
            insertMnMtrlRow.setObject("nn_qty_s", qty);
            insertMnMtrlRow.setObject("tn_qty_s", qty);
            insertMnMtrlRow.setObject("point_str", params.getObject("point_str"));
            // p now holds org_code and the current material, and both getFlDayByMtrl and the first
            // nomergeMtrlHasData call use it, so this reset must come before them.
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("mtrl_code", curMtrlCode);
            BigDecimal flDay = this.wmsAllotCommonService.getFlDayByMtrl(p);

            insertMnMtrlRow.setObject("fl_day", flDay);

            // not_merge becomes "y" when the current material has no-merge data and the mo has a
            // mo_grp, or when any other BOM material has no-merge data whatever mo_grp is.
            // Example: a substitute with no-merge data on a mo without mo_grp still gives "y".
            boolean notMergeFlag = (this.smtMoMtrllocAdjCommonService.nomergeMtrlHasData(p)
                    && bsMoDb.existsAndNotEmpty("mo_grp"));

            boolean otherNotMergeFlag = false;
            if (singleParam.existsAndNotEmpty("other_mtrl_list")) {
                List<DataRowImpl> otherMtrlList = (List<DataRowImpl>) singleParam.getObject("other_mtrl_list",
                        List.class);
                // Stops at the first other material that has no-merge data.
                for (DataRow otherMtrl : otherMtrlList) {
                    p.clear();
                    p.setString("org_code", orgCode);
                    p.setString("mtrl_code", otherMtrl.getString("mtrl_code"));
                    boolean repHasData = this.smtMoMtrllocAdjCommonService.nomergeMtrlHasData(p);
                    if (repHasData) {
                        otherNotMergeFlag = true;
                        break;
                    }
                }
            }

            if (notMergeFlag || otherNotMergeFlag) {
                insertMnMtrlRow.setObject("not_merge", "y");
            } else {
                insertMnMtrlRow.setObject("not_merge", "n");
            }
            masterDaoHelper.insertTable("bs_mn_mtrl", insertMnMtrlRow);
            // Set after the insert; to the refresh queue this reads as a change from zero.
            insertMnMtrlRow.setObject("old_nn_qty", BigDecimal.ZERO);
            insertMnMtrlRow.setObject("old_tn_qty", BigDecimal.ZERO);
            mainUpdateMnMtrlList.add(insertMnMtrlRow);
        }
    }

    /**
     * Spreads the row's new tn_qty (q) over its bs_mn_opts rows in proportion to their current
     * sku_mn_qty, rounding down. The last row takes the remainder so the parts add up to exactly
     * q. Example with integers, shares 3, 5, 2 (total 10) and q = 7: 3×7/10 = 2.1 → 2, 5×7/10 =
     * 3.5 → 3, last = 7 − 5 = 2.
     */
    private void updateMnOptsOfSingleMnMtrl(DataRow params, DataRow bsMoDb, DataRow extParam, DataRow singleParam) {
        String orgCode = params.getString("org_code");
        String moCode = bsMoDb.getString("mo_code");
        DataRow bsMtrlMainDb = extParam.getObject("bs_mtrl_main_db", DataRow.class);
        String isUseSku = bsMtrlMainDb.getString("is_use_sku");
        DataRow upateMnMtrlRow = singleParam.getObject("update_mn_mtrl_row", DataRow.class);
        DataRow curMnMtrlRow = singleParam.getObject("cur_mn_mtrl_row", DataRow.class);
        // For substitute rows q is zero, so every opts row ends at zero.
        BigDecimal q = upateMnMtrlRow.getNumeric("tn_qty");

        DataRow mnOptsParam = DataRowImpl.create();
        mnOptsParam.setString("org_code", orgCode);
        mnOptsParam.setString("mo_code", moCode);
        mnOptsParam.setObject("seq", curMnMtrlRow.getObject("seq"));
        DataTable mnOptsTable = this.smtMoMtrllocAdjCommonService.queryBsMnOptsOfOneMnMtrl(mnOptsParam);
        // The total is taken before any row changes, so every share is measured against the old
        // quantities.
        BigDecimal totalSkuQty = mnOptsTable.stream().map(e -> e.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO,
                BigDecimal::add);
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < mnOptsTable.size(); i++) {
            DataRow curOpts = mnOptsTable.get(i);
            BigDecimal newSkuMnQty = BigDecimal.ZERO;
            // The last row gets q minus the sum so far, which absorbs every rounding loss. With a
            // single opts row it simply gets q.
            if (i == mnOptsTable.size() - 1) {
                newSkuMnQty = NumberUtils.subtract(q, sum);
            } else {
                // Whole-number scale is used only when the new tn_qty, this row's dosage and the
                // mo's p_qty all read as integers; otherwise the QTY column precision is used,
                // still rounding down.
                boolean isIntFlag = CoreUtils.isInteger(String.valueOf(upateMnMtrlRow.getObject("tn_qty")))
                        && CoreUtils.isInteger(String.valueOf(curMnMtrlRow.getObject("dosage")))
                        && CoreUtils.isInteger(String.valueOf(bsMoDb.getObject("p_qty")));
                boolean totalSkuQtyIsZero = NumberUtils.equal(totalSkuQty, BigDecimal.ZERO) ? true : false;
                // When the old total is zero, every row except the last gets zero and the last
                // gets all of q, which avoids dividing by zero.
                if (totalSkuQtyIsZero) {
                    newSkuMnQty = BigDecimal.ZERO;
                } else {
                    if (isIntFlag) {
                        newSkuMnQty = NumberUtils.divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"), q),
                                totalSkuQty, 0, RoundingMode.DOWN);
                    } else {
                        newSkuMnQty = NumberUtils.divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"), q),
                                totalSkuQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    }
                }
            }
            sum = NumberUtils.add(sum, newSkuMnQty);
            DataRow updateOptsRow = DataRowImpl.create();
            updateOptsRow.setObject("sku_mn_qty", newSkuMnQty);
            // The old sku_mn_qty and the key columns org_code, mn_code, seq and sub_seq go into
            // the update row as old values.
            BsUtils.setOldColumnCodeAndValueFromRow(updateOptsRow, curOpts, new String[] { "sku_mn_qty", "org_code",
                    "mn_code", "seq", "sub_seq" });
            this.masterDaoHelper.updateTable("bs_mn_opts", updateOptsRow);
        }
    }

    /**
     * Works out jtimes once, as the board times for joined_type and joined_mult multiplied by
     * joined_board. Example: board times 2 and joined_board 3 give jtimes 6. It then inserts one
     * bs_mo_mtrlloc row per BOM pair, or a single row for the material when the BOM is empty.
     */
    private void insertBsMoMtrlloc(DataRow params, DataRow bsMoDb, DataRow extParam) {
        DataTable bomMtrlDataTable = extParam.getObject("bom_mtrl_datatable", DataTable.class);

        DataRow p = DataRowImpl.create();
        p.setObject("ajoined_type", bsMoDb.getObject("joined_type"));
        p.setObject("ajoined_mult", bsMoDb.getObject("joined_mult"));
        DataRow boardTimesRow = this.bsService.bsGetBoardTimes(p);
        BigDecimal jTimes = boardTimesRow.getNumeric("jtimes");
        jTimes = NumberUtils.multiply(bsMoDb.getNumeric("joined_board"), jTimes);
        DataRow singleMtrllocParam = DataRowImpl.create();
        singleMtrllocParam.setObject("jtimes", jTimes);

        if (bomMtrlDataTable.isNotEmpty()) {
            for (DataRow bomMtrl : bomMtrlDataTable.getRows()) {
                // 循环物料bom获取主物料等
                singleMtrllocParam.setString("cur_mtrl_code", bomMtrl.getString("mtrl_code"));
                singleMtrllocParam.setString("main_code", bomMtrl.getString("main_code"));
                this.insertSingleMoMtrloc(params, bsMoDb, extParam, singleMtrllocParam);
            }
        } else {
            singleMtrllocParam.setString("cur_mtrl_code", params.getString("mtrl_code"));
            singleMtrllocParam.setString("main_code", params.getString("mtrl_code"));
            this.insertSingleMoMtrloc(params, bsMoDb, extParam, singleMtrllocParam);
        }
    }

    /**
     * Builds one bs_mo_mtrlloc row. Dosage and points are scaled by jtimes, and points are split
     * into top and bottom counts using the CAD side flags.
     */
    private void insertSingleMoMtrloc(DataRow params, DataRow bsMoDb, DataRow extParam, DataRow singleMtrllocParam) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow bsDevMdPosDb = extParam.getObject("bs_dev_md_pos_db", DataRow.class);
        DataRow bsMoMtrllocDb = extParam.getObject("bs_mo_mtrlloc_db", DataRow.class);
        DataTable cadPointTable = extParam.getObject("cad_point_datatable", DataTable.class);
        DataRow bsMtrlMainDb = extParam.getObject("bs_mtrl_main_db", DataRow.class);

        String curMtrlCode = singleMtrllocParam.getString("cur_mtrl_code");
        String mainCode = singleMtrllocParam.getString("main_code");
        BigDecimal jTimes = singleMtrllocParam.getNumeric("jtimes");
        DataRow insertMoMtrllocRow = DataRowImpl.create();
        // Every inserted row gets a fresh id from uuidHelper.
        insertMoMtrllocRow.setObject("mtrlloc_id", this.uuidHelper.next());
        insertMoMtrllocRow.setObject("org_code", orgCode);
        insertMoMtrllocRow.setObject("mo_code", moCode);
        // wp_code is taken from the matching existing mtrlloc row. Failing that it comes from
        // phase parameter mesp0010, and failing that it is "-".
        if (bsMoMtrllocDb != null) {
            insertMoMtrllocRow.setObject("wp_code", bsMoMtrllocDb.getObject("wp_code"));
        } else {
            String mesp0010 = this.bsPhasePrmService.getString(orgCode, bsMoDb.getString("phase_code"), "mesp0010",
                    false);
            String wpCode = StringUtils.isNotBlank(mesp0010) ? mesp0010 : "-";
            insertMoMtrllocRow.setObject("wp_code", wpCode);
        }
        insertMoMtrllocRow.setObject("pl_code", bsMoDb.getObject("pl_code"));
        // Missing device, sub or position codes are stored as "-".
        String devCode = params.existsAndNotEmpty("dev_code_new") ? params.getString("dev_code_new") : "-";
        insertMoMtrllocRow.setObject("dev_code", devCode);
        String subCode = params.existsAndNotEmpty("sub_code_new") ? params.getString("sub_code_new") : "-";
        insertMoMtrllocRow.setObject("sub_code", subCode);
        String posCode = params.existsAndNotEmpty("pos_code_new") ? params.getString("pos_code_new") : "-";
        insertMoMtrllocRow.setObject("pos_code", posCode);
        if (bsDevMdPosDb != null) {
            insertMoMtrllocRow.setObject("pos_type", bsDevMdPosDb.getObject("pos_type"));

        } else {
            insertMoMtrllocRow.setObject("pos_type", 0);
        }

        insertMoMtrllocRow.setObject("mtrl_code", curMtrlCode);

        // A row is main when its material is its own main_code.
        if (mainCode.equals(curMtrlCode)) {
            insertMoMtrllocRow.setObject("is_main", "y");
        } else {
            insertMoMtrllocRow.setObject("is_main", "n");
        }

        insertMoMtrllocRow.setObject("main_code", mainCode);
        BigDecimal dosage = params.getNumeric("dosage");
        // Example: dosage 2 with jtimes 6 is stored as 12.
        insertMoMtrllocRow.setObject("dosage", NumberUtils.multiply(dosage, jTimes));
        // 顶点和底点
        List<String> cadTopPointList = cadPointTable.stream().filter(e -> e.getInt("side_flag") == 1)
                .map(e -> e.getString("point_loc")).collect(Collectors.toList());
        if (params.existsAndNotEmpty("point_str")) {
            String newPointStr = params.getString("point_str");
            // point_str is split on commas with no trimming, so "R1, R2" keeps " R2" with its
            // leading space and it will not match a CAD point.
            List<String> pointList = Arrays.asList(newPointStr.split(","));

            // Example: "R1,R2" with jtimes 2 becomes "R1,R1,R2,R2". If only R1 has side_flag 1,
            // top_dosage is 2 and bot_dosage is 2.
            List<String> newPointList = getPointMultiply(pointList, jTimes);
            newPointStr = newPointList.stream().collect(Collectors.joining(","));

            List<String> topPointList = Lists.newArrayList();
            List<String> botPointList = Lists.newArrayList();

            newPointList.forEach(point -> {
                if (cadTopPointList.contains(point)) {
                    topPointList.add(point);
                } else {
                    botPointList.add(point);
                }
            });

            insertMoMtrllocRow.setObject("point_str", newPointStr);
            insertMoMtrllocRow.setObject("top_dosage", topPointList.size());
            insertMoMtrllocRow.setObject("bot_dosage", botPointList.size());
        } else {
            insertMoMtrllocRow.setObject("point_str", null);
            insertMoMtrllocRow.setObject("top_dosage", BigDecimal.ZERO);
            insertMoMtrllocRow.setObject("bot_dosage", BigDecimal.ZERO);
        }
        insertMoMtrllocRow.setObject("fbl_cmp", "n");
        List<Integer> mtrlSpclList = Arrays.asList(2, 3, 5);
        // nctl_ld is "y" only for mtrl_spcl 2, 3 or 5.
        if (mtrlSpclList.contains(bsMtrlMainDb.getInt("mtrl_spcl"))) {
            insertMoMtrllocRow.setObject("nctl_ld", "y");
        } else {
            insertMoMtrllocRow.setObject("nctl_ld", "n");
        }

        if (bsDevMdPosDb != null) {
            // track_num comes from the device position when one was resolved, otherwise 0.
            insertMoMtrllocRow.setObject("track_num", bsDevMdPosDb.getObject("track_num"));
        } else {
            insertMoMtrllocRow.setObject("track_num", 0);
        }

        // These flags are always fixed: is_mixed and locgrp_flag "n", prod_dosage 1.
        insertMoMtrllocRow.setObject("is_mixed", "n");
        insertMoMtrllocRow.setObject("locgrp_flag", "n");
        insertMoMtrllocRow.setObject("prod_dosage", BigDecimal.ONE);
        masterDaoHelper.insertTable("bs_mo_mtrlloc", insertMoMtrllocRow);
    }

    /**
     * Repeats each point multi.intValue() times and keeps the points in their original order:
     * ["A","B"] with 2 gives ["A","A","B","B"]. intValue truncates, so 2.7 repeats twice; zero or
     * less gives an empty list, as does a null or empty input.
     */
    private List<String> getPointMultiply(List<String> pointList, BigDecimal multi) {
        List<String> list = new ArrayList<>(16);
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

    /**
     * Writes the mes_mo_mtrlloc_adj header row. add_tn_qty is stored as adj_user_qty and
     * recom_add_tn_qty goes into remark.
     */
    private void insertMesMoMtrllocAdj(DataRow params, DataRow bsMoDb) {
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
        insertAdjRow.setObject("mtrl_code", params.getObject("mtrl_code"));
        insertAdjRow.setObject("dev_code_new", params.getObject("dev_code_new"));
        insertAdjRow.setObject("sub_code_new", params.getObject("sub_code_new"));
        insertAdjRow.setObject("pos_code_new", params.getObject("pos_code_new"));
        insertAdjRow.setObject("dosage", params.getObject("dosage"));
        insertAdjRow.setObject("point_str", params.getObject("point_str"));
        insertAdjRow.setObject("adj_user_qty", params.getObject("add_tn_qty"));
        insertAdjRow.setObject("remark", params.getObject("recom_add_tn_qty"));

        // adj_cause is copied only when given; otherwise the column is left out of the insert.
        if (params.existsAndNotEmpty("adj_cause")) {
            insertAdjRow.setObject("adj_cause", params.getObject("adj_cause"));
        }

        // audit_user defaults to the current user. When the caller supplies audit_user, that value
        // is stored and the confirm permission check is skipped; otherwise checkUrl("confirm",
        // orgCode) must pass for the current user.
        String auditUser = this.requestHelper.getUser().getUserCode();
        if (params.existsAndNotEmpty("audit_user")) {
            auditUser = params.getString("audit_user");
        } else {
            this.authorityHelper.checkUrl("confirm", orgCode);
        }
        insertAdjRow.setObject("audit_user", auditUser);

        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow);
    }

    /**
     * 加上料查询
     *
     * @param params 参数
     * @return 执行结果
     */
    public DataRow queryMoMtrllocOfAddFeed(DataRow params) {
        // Only reads data. The result carries dosage and point_str defaults, sub-mo rows for
        // complex mos, edit flags, the remaining quantity and the usable points.
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "adj_type", "mtrl_code", },
                3L);

        DataRow result = DataRowImpl.create();

        DataRow p = DataRowImpl.create();

        DataRow bsDevMdDb = null;
        // Unlike addFeed, any non-empty dev_code_new, including "-", is looked up here, and the
        // device must exist under level 9L.
        if (params.existsAndNotEmpty("dev_code_new")) {
            p.setString("org_code", params.getString("org_code"));
            p.setString("dev_code", params.getString("dev_code_new"));
            DataRow bsDevDb = checkHelper.checkData("bs_dev", p, 9L);

            p.clear();
            p.setString("org_code", params.getString("org_code"));
            p.setString("dmd_code", bsDevDb.getString("dmd_code"));
            bsDevMdDb = checkHelper.checkData("bs_dev_md", p, 9L);
        }

        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "mo_code" });
        DataRow bsMoDb = this.checkHelper.checkData("bs_mo", p, 9L);

        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "mtrl_code" });
        DataRow bsMtrlDb = checkHelper.checkData("bs_mtrl", p, 9L);

        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "mtrl_code" });
        p.setString("prod_code", bsMoDb.getString("prod_code"));
        if (bsMoDb.existsAndNotEmpty("bom_ver")) {
            p.setString("bom_ver", bsMoDb.getString("bom_ver"));
        }
        // Uses queryBomMtrl, not the variant with replacement materials that addFeed uses.
        // dealOrdinary and dealNotOrdinary read the first row returned.
        DataTable bomMtrlTable = this.smtMoMtrllocAdjCommonService.queryBomMtrl(p);

        DataRow extParams = DataRowImpl.create();
        extParams.setObject("bs_dev_md_db", bsDevMdDb);
        extParams.setObject("bs_mo_db", bsMoDb);
        extParams.setObject("bs_mtrl_db", bsMtrlDb);
        extParams.setObject("bom_mtrl_table", bomMtrlTable);

        // Complex mos always report dosage 0 here. Otherwise mtrl_spcl 1 takes the ordinary path
        // and every other value the non-ordinary path.
        if ("y".equals(bsMoDb.getString("is_complex_mo"))) {
            this.dealComplex(params, extParams, result);
            result.setNumeric("dosage", BigDecimal.ZERO);
        } else if (bsMtrlDb.getInt("mtrl_spcl") == 1) {
            this.dealOrdinary(params, extParams, result);
        } else {
            this.dealNotOrdinary(params, extParams, result);
        }

        // point_edit is "y" only when no sub-mo table was produced, mtrl_spcl is 1, a device model
        // was found and its incl_loc is "y".
        boolean flag = result.notExistsOrIsNull("sub_mo_qty_datatable") && bsMtrlDb.getInt("mtrl_spcl") == 1
                && bsDevMdDb != null && "y".equals(bsDevMdDb.getString("incl_loc"));
        if (flag) {
            result.setString("point_edit", "y");
        } else {
            result.setString("point_edit", "n");
        }

        List<Integer> notOrdinaryList = Arrays.asList(2, 3, 4, 5);
        // dosage_edit is "y" when no sub-mo table was produced and either mtrl_spcl is 2 to 5 or
        // the device model is missing or not incl_loc "y". Example: mtrl_spcl 1 on an incl_loc "y"
        // device gives point_edit "y" and dosage_edit "n".
        flag = result.notExistsOrIsNull("sub_mo_qty_datatable")
                && (notOrdinaryList.contains(bsMtrlDb.getInt("mtrl_spcl"))
                        || (bsDevMdDb == null || !"y".equals(bsDevMdDb.getString("incl_loc"))));
        if (flag) {
            result.setString("dosage_edit", "y");
        } else {
            result.setString("dosage_edit", "n");
        }

        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "mo_code" });
        DataTable moProgTable = this.smtMoMtrllocAdjCommonService.queryBsMoProg(p);

        BigDecimal tQty = moProgTable.stream().map(e -> e.getNumeric("t_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);

        // The remaining quantity is p_qty minus the sum of all progress t_qty, floored at zero.
        // Example: p_qty 100 with progress 60 and 50 gives −10, so 0.
        BigDecimal reQty = NumberUtils.subtract(bsMoDb.getNumeric("p_qty"), tQty);
        if (NumberUtils.less(reQty, BigDecimal.ZERO)) {
            reQty = BigDecimal.ZERO;
        }
        result.setNumeric("re_qty", reQty);
        // Usable points are computed on every path, including complex mos.
        List<String> useablePointList = this.getMoUseablePoint(params, extParams);
        result.setObject("useable_point_list", useablePointList);
        return result;
    }

    /**
     * For complex mos with mtrl_spcl 1 or 5, lists the sub mos (bs_mo rows whose complex_mo_code
     * is this mo) with zero dosage, null point_str and zero smt_tn_add_qty, and sets sub-level
     * edit flags. For other mtrl_spcl values nothing is set, so the main-level flags are computed
     * as for a plain mo.
     */
    private void dealComplex(DataRow params, DataRow extParams, DataRow result) {
        DataRow bsDevMdDb = extParams.getObject("bs_dev_md_db", DataRow.class);
        DataRow bsMoDb = extParams.getObject("bs_mo_db", DataRow.class);
        DataRow bsMtrlDb = extParams.getObject("bs_mtrl_db", DataRow.class);
        DataTable bomMtrlTable = extParams.getObject("bom_mtrl_table", DataTable.class);
        List<Integer> mtrlSpclList = Arrays.asList(1, 5);
        if (!mtrlSpclList.contains(bsMtrlDb.getInt("mtrl_spcl"))) {
            return;
        }

        String sql = "select global_id,mo_code,erp_mo,p_qty,0 dosage,null point_str,0 smt_tn_add_qty,a.bom_ver,a.prod_code \n"
                + " from bs_mo a where org_code=:org_code and complex_mo_code=:mo_code";
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "mo_code" });
        DataTable subMoQtyTable = this.masterDaoHelper.select(sql, p);
        String dosageCanEdit = "n";
        String pointCanEdit = "n";
        // Sub dosage is editable when the device model has incl_loc "n" or mtrl_spcl is 5. A
        // device model whose incl_loc is missing enables neither this nor the point flag.
        boolean flag = (bsDevMdDb != null && "n".equals(bsDevMdDb.getString("incl_loc")))
                || bsMtrlDb.getInt("mtrl_spcl") == 5;
        if (flag) {
            dosageCanEdit = "y";
        }
        // Sub points are editable only for mtrl_spcl 1 on a device model with incl_loc "y".
        flag = bsMtrlDb.getInt("mtrl_spcl") == 1 && bsDevMdDb != null && "y".equals(bsDevMdDb.getString("incl_loc"));
        if (flag) {
            pointCanEdit = "y";
        }
        result.setString("sub_dosage_edit", dosageCanEdit);
        result.setString("sub_point_edit", pointCanEdit);

        result.setObject("sub_mo_qty_datatable", subMoQtyTable);

    }

    /**
     * Usable points are the product's CAD points (limited to bom_side unless it is 0) minus every
     * point already used by this mo's mtrlloc rows. When the BOM has points for this main
     * material, only those points are kept, in BOM order with duplicates removed; otherwise all
     * remaining CAD points are returned in set order. Example: CAD {C1,C2,C3}, used "C1", BOM
     * points C3,C2 → [C3,C2].
     */
    private List<String> getMoUseablePoint(DataRow params, DataRow extParams) {
        DataRow bsMoDb = extParams.getObject("bs_mo_db", DataRow.class);

        // 获取点
        DataRow cadPointParam = DataRowImpl.create();
        cadPointParam.setObject("org_code", params.getString("org_code"));
        cadPointParam.setObject("prod_code", bsMoDb.getObject("prod_code"));
        // bom_side 0 means no side filter.
        if (bsMoDb.getInt("bom_side") != 0) {
            cadPointParam.setObject("side_flag", bsMoDb.getObject("bom_side"));
        }

        DataTable cadPointTable = this.smtMoMtrllocAdjCommonService.queryBsCadPoint(cadPointParam);
        // CAD中的全部点位
        Set<String> cadPointSet = cadPointTable.stream().map(e -> e.getString("point_loc")).collect(Collectors.toSet());

        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "mo_code" });
        // Only mtrlloc rows with a non-null point_str are read, so the split below never sees
        // null.
        p.setString("point_str_notnull", "y");
        DataTable allMoMtrlloc = this.smtMoMtrllocAdjCommonService.queryMoMtrlloc(p);

        // 工单上料点已使用的点
        Set<String> pointSet = Sets.newHashSet();
        List<String> pointStrList = allMoMtrlloc.stream().map(e -> e.getString("point_str")).collect(Collectors.toList());
        if (pointStrList != null && pointStrList.size() > 0) {
            pointSet = pointStrList.stream()
                    .flatMap(obj -> Arrays.asList(obj.replaceAll(" ", "").split(",")).stream()).collect(Collectors.toSet());
        }

        // Used points are compared as exact strings after spaces are removed and the text is split
        // on commas.
        cadPointSet.removeAll(pointSet);
        List<String> list = new ArrayList<>(16);
        // 从物料清单所有点中过滤
        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code" });
        p.setString("prod_code", bsMoDb.getString("prod_code"));
        p.setString("main_code", params.getString("mtrl_code"));
        if (bsMoDb.existsAndNotEmpty("bom_ver")) {
            p.setString("bom_ver", bsMoDb.getString("bom_ver"));
        }
        DataTable bomPointTable = this.smtMoMtrllocAdjCommonService.queryBsBomPointOfMain(p);
        if (bomPointTable.isEmpty()) {
            list.addAll(cadPointSet);
        } else {
            List<String> bomPointLocList = bomPointTable.stream().map(e -> e.getString("point_loc")).distinct()
                    .collect(Collectors.toList());
            for (String bomPointLoc : bomPointLocList) {
                if (cadPointSet.contains(bomPointLoc)) {
                    list.add(bomPointLoc);
                }
            }
        }
        return list;

    }

    /**
     * Works only when the first BOM row is main. With no BOM points for this main material, dosage
     * is that row's dosage; otherwise dosage is the number of usable points and point_str lists
     * them. Example: three usable points give dosage 3 and "C1,C2,C3". With no main BOM row,
     * dosage is 0 and point_str null.
     */
    private void dealOrdinary(DataRow params, DataRow extParams, DataRow result) {
        DataRow bsMoDb = extParams.getObject("bs_mo_db", DataRow.class);
        DataTable bomMtrlTable = extParams.getObject("bom_mtrl_table", DataTable.class);
        BigDecimal dosage = BigDecimal.ZERO;
        String retPointStr = null;
        if (bomMtrlTable.isNotEmpty() && "y".equals(bomMtrlTable.get(0).getString("is_main"))) {
            DataRow bomMtrlRow = bomMtrlTable.get(0);
            DataRow p = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code" });
            p.setString("prod_code", bsMoDb.getString("prod_code"));
            p.setString("main_code", params.getString("mtrl_code"));
            if (bsMoDb.existsAndNotEmpty("bom_ver")) {
                p.setString("bom_ver", bsMoDb.getString("bom_ver"));
            }
            DataTable bomPointTable = this.smtMoMtrllocAdjCommonService.queryBsBomPointOfMain(p);

            if (bomPointTable.isEmpty()) {
                dosage = bomMtrlRow.getNumeric("dosage");
            } else {
                List<String> useablePointList = this.getMoUseablePoint(params, extParams);
                dosage = BigDecimal.valueOf(useablePointList.size());
                retPointStr = useablePointList.stream().collect(Collectors.joining(","));
            }
        }

        result.setString("point_str", retPointStr);
        result.setNumeric("dosage", dosage);
    }

    /**
     * Default dosage is 1. When the first BOM row is main, dosage becomes the largest dosage among
     * all BOM rows: dosages 2, 4 and 1 give 4.
     */
    private void dealNotOrdinary(DataRow params, DataRow extParams, DataRow result) {
        DataTable bomMtrlTable = extParams.getObject("bom_mtrl_table", DataTable.class);
        BigDecimal dosage = BigDecimal.ONE;

        if (bomMtrlTable.isNotEmpty() && "y".equals(bomMtrlTable.get(0).getString("is_main"))) {
            BigDecimal max = bomMtrlTable.stream().map(e -> e.getNumeric("dosage"))
                    .max((a, b) -> NumberUtils.greater(a, b) ? 1 : -1).get();

            dosage = max;
        }

        result.setNumeric("dosage", dosage);
    }
}
