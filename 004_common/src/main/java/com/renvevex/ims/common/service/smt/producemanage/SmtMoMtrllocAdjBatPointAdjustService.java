/*
 * Records a batch adjustment of one material's placement points on a work order, then rewrites the
 * live placement, label and loading data to match. batPointAdjust writes the adjustment header and
 * detail rows and backs up every bs_mo_mtrlloc row of the order. Each selected position is then
 * handled by its new dosage: zero or less takes the LPN offline, unbinds the feeder, moves bound
 * labels elsewhere and deletes the placement rows; above zero recalculates dosage from the
 * product's CAD points and pushes it to bs_mn_lpn and mes_mo_mtrl_ld.
 * queryMoMtrllocOfBatPointAdjust builds the per-point dosage grid and the maximum dosage that such
 * an adjustment starts from.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Sets;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless apart from the injected services; every method works only on the DataRow and DataTable
 * values passed in.
 */
public class SmtMoMtrllocAdjBatPointAdjustService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Supplies every lookup used here (placement rows, CAD points, bs_mn_lpn, mes_mo_mtrl_ld) and
     * the closing commonSave.
     */
    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;
    @Autowired
    protected FormatHelper formatHelper;
    @Autowired
    private SmtMoMtrllocAdjDellocService smtMoMtrllocAdjDellocService;
    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;

    /**
     * Expects params to carry sel_datas as a DataTable of rows with dev_code, sub_code, pos_code,
     * smt_loc_old, smt_loc_new and dosage_new; bsMoDb must be the loaded bs_mo row, which supplies
     * prod_code and pl_code. Returns only the adjustment code.
     */
    public DataRow batPointAdjust(DataRow params, DataRow bsMoDb) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "adj_type", "adj_code", "mtrl_code", "sel_datas"}, 3);
        String adjCode = params.getString("adj_code");
        // mes_mo_mtrlloc_adj
        this.insertMesMoMtrllocAdj(params, bsMoDb);
        // mes_mo_mtrlloc_adj_sub
        this.insertMesMoMtrllocAdjSub(params);
        // 插入当前工单关联所有的bs_mo_mtrlloc备份数据
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code"});
        // The backup covers the whole order, not just the adjusted material, and runs before
        // dealSelDatas so it holds the rows as they were before any update or delete.
        DataTable mo_mtrloc_table = this.smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        if (mo_mtrloc_table.isNotEmpty()) {
            for (DataRow mo_mtrloc : mo_mtrloc_table.getRows()) {
                DataRow insertlocBakRow = DataRowImpl.create();
                insertlocBakRow.setObject("adj_code", adjCode);
                insertlocBakRow.addAll(mo_mtrloc);
                this.masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow);
            }
        }
        // update bs_mo_mtrlloc,bs_mn_lpn,mes_mo_mtrl_ld
        this.dealSelDatas(params, bsMoDb);
        // common save
        this.smtMoMtrllocAdjCommonService.commonSave(params);
        // Only adj_code goes back to the caller; all other effects are database writes.
        DataRow result = DataRowImpl.create();
        result.setString("adj_code", adjCode);
        return result;
    }

    /**
     * Placement rows and CAD points are loaded once up front and shared by every selected row, so
     * the loop never re-reads what earlier iterations changed.
     */
    private void dealSelDatas(DataRow params, DataRow bsMoDb) {
        DataTable selDatasTable = params.getObject("sel_datas", DataTable.class);
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code"});
        mtrllocParam.setString("main_code", params.getString("mtrl_code"));
        // main_code is filled from mtrl_code, so only the adjusted material's placement rows are
        // candidates for update or delete.
        DataTable mtrllocTable = this.smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        DataRow cadPointParam = DataRowImpl.create();
        cadPointParam.setObject("org_code", params.getString("org_code"));
        cadPointParam.setObject("prod_code", bsMoDb.getObject("prod_code"));
        DataTable cadPointTable = this.smtMoMtrllocAdjCommonService.queryBsCadPoint(cadPointParam);
        // Holds one selected row per distinct dev_code and sub_code pair whose new dosage is zero
        // or less; it drives the station-level removal after the loop.
        List<DataRow> devSubRowList = new ArrayList<>(16);
        for (int i = 0; i < selDatasTable.size(); i++) {
            DataRow selData = selDatasTable.get(i);
            BigDecimal dosageNew = selData.getNumeric("dosage_new");
            // lessEqual sends both zero and negative new dosages down the removal path.
            if (NumberUtils.lessEqual(dosageNew, BigDecimal.ZERO)) {
                //当前因子为0时
                String curDevCode = selData.getString("dev_code");
                String curSubCode = selData.getString("sub_code");
                // Duplicate check: rows at dev D1, sub S1, positions P1 and P2 add only the first
                // to devSubRowList, so that station is released once.
                Optional<DataRow> opt = devSubRowList.stream().filter(e -> curDevCode.equals(e.getString("dev_code")) && curSubCode.equals(e.getString("sub_code"))).findAny();
                if (!opt.isPresent()) {
                    devSubRowList.add(selData);
                }
                // lpn下线
                this.invokeLpnOffline(params, selData);
                // 当前因子为0时 若已绑定飞达则解绑
                this.invokeFeederUnBind(params, selData);
                // 当前因子为0时，将bs_mn_lpn的站位变更到其他用量大于0的站位（无则不处理）
                this.updateBsMnLpnOfDosageZero(params, selData);
                // 当前因子为0时，删除bs_mo_mtrlloc数据
                deleteMtrllocOfDosageZero(params, selData, mtrllocTable);
            } else {
                // 大于0的话更新bs_mo_mtrlloc表的用量
                this.updateMtrllocOfDosageGtZero(params, selData, mtrllocTable, cadPointTable);
            }
        }
        // Runs after every position is processed, once per collected station pair, never per
        // position.
        if (devSubRowList.size() > 0) {
            // 因子为0的站别解除预备
            this.invokeSmtRemovePreSl(params, devSubRowList);
        }
    }

    /**
     * Finds the placement rows at the selected position, rewrites their point string and dosages
     * from smt_loc_new, then passes the new dosage on to labels and loading records.
     */
    private void updateMtrllocOfDosageGtZero(DataRow params, DataRow selData, DataTable mtrllocTable, DataTable cadPointTable) {
        String smtLocNew = selData.getString("smt_loc_new");
        String curDevCode = selData.getString("dev_code");
        String curSubCode = selData.getString("sub_code");
        String curPosCode = selData.getString("pos_code");
        // Matching uses all three of dev_code, sub_code and pos_code; a selected row matching no
        // placement row leaves the list empty.
        List<DataRowImpl> curPosMtrllocRowList = mtrllocTable.stream().filter(e -> curDevCode.equals(e.getString("dev_code")) && curSubCode.equals(e.getString("sub_code")) && curPosCode.equals(e.getString("pos_code"))).collect(Collectors.toList());
        BigDecimal afDosage = BigDecimal.ZERO;
        for (DataRow mtrllocRow : curPosMtrllocRowList) {
            // The inputs do not change between iterations, so every row gets the same dosage info;
            // afDosage ends up holding that value, or zero if no row matched.
            DataRow pointDosageInfo = smtMoMtrllocAdjCommonService.getPointStrDosageInfo(smtLocNew, cadPointTable);
            afDosage = pointDosageInfo.getNumeric("dosage");
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("point_str", smtLocNew);
            updateRow.setObject("dosage", pointDosageInfo.getObject("dosage"));
            updateRow.setObject("top_dosage", pointDosageInfo.getObject("top_dosage"));
            updateRow.setObject("bot_dosage", pointDosageInfo.getObject("bot_dosage"));
            // The old_ values, like the ones set by hand in updateBsMnLpnAndMtrlLd, come from the
            // loaded row's id and its dosage figures before the change.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrllocRow, new String[]{"mtrlloc_id", "dosage", "top_dosage", "bot_dosage"});
            this.masterDaoHelper.updateTable("bs_mo_mtrlloc", updateRow);
        }
        // bs_mn_lpn,mes_mo_mtrl_ld用量变更
        this.updateBsMnLpnAndMtrlLd(params, curPosMtrllocRowList, afDosage);
    }

    /**
     * Copies the new dosage onto the position's active labels and open loading records. Only the
     * position keys are taken from the placement rows.
     */
    private void updateBsMnLpnAndMtrlLd(DataRow params, List<DataRowImpl> curPosMtrllocRowList, BigDecimal afDosage) {
        // Needs at least one matching placement row: with an empty list get(0) throws, and no
        // label or loading record is touched.
        DataRow mtrllocRow = curPosMtrllocRowList.get(0);
        DataRow bsMnLpnParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(bsMnLpnParam, mtrllocRow, new String[]{"org_code", "mo_code", "dev_code", "sub_code", "pos_code"});
        // Label statuses 1 and 2 are both updated here, whereas the zero-dosage paths look at 1
        // and 2 separately.
        List<Integer> lpnMpStatList = Arrays.asList(1, 2);
        bsMnLpnParam.setObject("lpn_mp_stat_list", lpnMpStatList);
        DataTable bsMnLpnTable = this.smtMoMtrllocAdjCommonService.queryBsMnLpn(bsMnLpnParam);
        // 更新bs_mn_lpn包材用量
        if (bsMnLpnTable.isNotEmpty()) {
            for (DataRow bsMnLpnRow : bsMnLpnTable.getRows()) {
                DataRow updateMnLpnRow = DataRowImpl.create();
                updateMnLpnRow.setObject("dosage", afDosage);
                // old_dosage and old_mn_inc hold the label's current values, so each update
                // targets that label row alone.
                updateMnLpnRow.setObject("old_dosage", bsMnLpnRow.getObject("dosage"));
                updateMnLpnRow.setObject("old_mn_inc", bsMnLpnRow.getObject("mn_inc"));
                masterDaoHelper.updateTable("bs_mn_lpn", updateMnLpnRow);
            }
        }
        // 更新mes_mo_mtrl_ld包材用量
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, mtrllocRow, new String[]{"org_code", "mo_code", "dev_code", "sub_code", "pos_code"});
        // Only loading records with ld_stat 1 are given the new dosage.
        List<Integer> ldStatList = Collections.singletonList(1);
        p.setObject("ld_stat_list", ldStatList);
        DataTable mtrlLdTable = this.smtMoMtrllocAdjCommonService.queryMesMoMtrlLd(p);
        if (mtrlLdTable.isNotEmpty()) {
            for (DataRow mtrlldRow : mtrlLdTable.getRows()) {
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("dosage", afDosage);
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlldRow, new String[]{"ld_inc", "dosage"});
                this.masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateRow);
            }
        }
    }


    /**
     * Removes every placement row at the selected position by mtrlloc_id, using the rows loaded
     * before the loop.
     */
    private void deleteMtrllocOfDosageZero(DataRow params, DataRow selData, DataTable mtrllocTable) {
        String curDevCode = selData.getString("dev_code");
        String curSubCode = selData.getString("sub_code");
        String curPosCode = selData.getString("pos_code");
        List<DataRowImpl> curPosMtrllocRowList = mtrllocTable.stream().filter(e -> curDevCode.equals(e.getString("dev_code")) && curSubCode.equals(e.getString("sub_code")) && curPosCode.equals(e.getString("pos_code"))).collect(Collectors.toList());
        for (DataRow mtrllocRow : curPosMtrllocRowList) {
            DataRow deleteRow = DataRowImpl.create();
            deleteRow.setObject("old_mtrlloc_id", mtrllocRow.getObject("mtrlloc_id"));
            this.masterDaoHelper.deleteTable("bs_mo_mtrlloc", deleteRow);
        }
    }

    /**
     * Labels of this material with lpn_mp_stat 1 at a zero-dosage position are moved to a position
     * that still has dosage; if none is bound, nothing happens.
     */
    private void updateBsMnLpnOfDosageZero(DataRow params, DataRow selData) {
        DataTable selDatasTable = params.getObject("sel_datas", DataTable.class);
        DataRow bsMnLpnParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(bsMnLpnParam, params, new String[]{"org_code", "mo_code", "mtrl_code"});
        BsUtils.setColumnCodeAndValueFromRow(bsMnLpnParam, selData, new String[]{"dev_code", "sub_code", "pos_code"});
        // Only status 1 labels are moved; status 2 labels are handled beforehand by
        // invokeLpnOffline.
        bsMnLpnParam.setInt("lpn_mp_stat", 1);
        DataTable bsMnLpnTable = this.smtMoMtrllocAdjCommonService.queryBsMnLpn(bsMnLpnParam);
        // 没有绑定这个料的情况
        if (bsMnLpnTable.isEmpty()) {
            return;
        }
        // 有绑定这个料的情况
        Optional<DataRowImpl> otherSelDataOpt = selDatasTable.stream().filter(e -> NumberUtils.greater(e.getNumeric("dosage_new"), BigDecimal.ZERO)).findFirst();
        if (otherSelDataOpt.isPresent()) {
            DataRow otherSelData = otherSelDataOpt.get();
            for (DataRow bsMnLpn : bsMnLpnTable.getRows()) {
                DataRow updataRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(updataRow, otherSelData, new String[]{"dev_code", "sub_code", "pos_code"});
                // The label's mn_inc and old position identify the row; the new position comes
                // from otherSelData.
                BsUtils.setOldColumnCodeAndValueFromRow(updataRow, bsMnLpn, new String[]{"mn_inc", "dev_code", "sub_code", "pos_code"});
                this.masterDaoHelper.updateTable("bs_mn_lpn", updataRow);
            }
        }
    }

    /**
     * Calls the station-level removal once per collected dev and sub pair, with the order and
     * organisation passed under the a-prefixed keys that service reads.
     */
    private void invokeSmtRemovePreSl(DataRow params, List<DataRow> devSubRowList) {
        // 调用分站拆除预备接口
        for (DataRow devSubRow : devSubRowList) {
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code", params.getString("org_code"));
            p.setObject("amo_code", params.getString("mo_code"));
            p.setObject("remove_tag", 1);
            p.setObject("adev_code", devSubRow.getString("dev_code"));
            p.setObject("asub_code", devSubRow.getString("sub_code"));
            // The remark is built from the adj_type display name and the adjustment code, so each
            // removal can be traced back to this adjustment.
            p.setObject("aremark", messageHelper.getAsFormat("smt.msg.0419",
                    new Object[]{columnMapHelper.getColumnValueName("adj_type", params.getInt("adj_type")), params.getString("adj_code")}));
            this.smtRelieveCommonService.smtRemovePreSL(p);
        }
    }

    /**
     * Finds every label of this material at the position flagged with bind_feeder 'y' and unbinds
     * each one's feeder.
     */
    private void invokeFeederUnBind(DataRow params, DataRow selData) {
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "mtrl_code"});
        BsUtils.setColumnCodeAndValueFromRow(p, selData, new String[]{"dev_code", "sub_code", "pos_code"});
        p.setObject("bind_feeder", "y");
        DataTable dataTable = this.smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
        if (dataTable.isEmpty()) {
            return;
        }
        // The full label row is handed over as dr_mn_lpn, together with the same event code that
        // the offline step uses.
        dataTable.forEach(row -> {
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setString("aorg_code", params.getString("org_code"));
            lpnRow.setObject("dr_mn_lpn", row);
            lpnRow.setObject("evt_code", "EVT_MES00009");
            this.smtEquipCommonService.smtFeederUnBindByMnInc(lpnRow);
        });
    }

    /**
     * Takes at most one label offline per position: the chosen one among the status 2 labels of
     * this material at the selected position.
     */
    private void invokeLpnOffline(DataRow params, DataRow selData) {
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "mtrl_code"});
        BsUtils.setColumnCodeAndValueFromRow(p, selData, new String[]{"dev_code", "sub_code", "pos_code"});
        // Status 2 only; status 1 labels are moved by updateBsMnLpnOfDosageZero instead.
        p.setObject("lpn_mp_stat", 2);
        DataTable dataTable = this.smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
        if (dataTable.isEmpty()) {
            return;
        }
        List<DataRowImpl> samePosRackLpnList = dataTable.getRows();
        //按上料时间倒序排序，无上料时间的排在前面
        samePosRackLpnList.sort((e1, e2) -> {
            if (e1.notExistsOrIsEmpty("ld_date")) {
                return -1;
            }
            if (e2.notExistsOrIsEmpty("ld_date")) {
                return 1;
            }
            return e2.getDate("ld_date").compareTo(e1.getDate("ld_date"));
        });
        // Only the head of the sorted list is taken offline; any other status 2 labels at the
        // position are left alone.
        DataRow samePosRackLpn = samePosRackLpnList.get(0);
        DataRow lpnRow = new DataRowImpl();
        lpnRow.setObject("aorg_code", samePosRackLpn.getObject("org_code"));
        lpnRow.setObject("alpn_id", samePosRackLpn.getObject("lpn_id"));
        lpnRow.setObject("evt_code", "EVT_MES00009");
        DataRow lpnOffineDataRow = DataRowImpl.create();
        // The check and the save are called in this order with the same lpnRow and the same holder
        // row.
        this.mesLpnOfflineService.checkLpnOffline(lpnRow, lpnOffineDataRow);
        this.mesLpnOfflineService.saveLpnOffline(lpnRow, lpnOffineDataRow);
    }

    /**
     * Writes one detail row per selected row, in selection order.
     */
    private void insertMesMoMtrllocAdjSub(DataRow params) {
        String orgCode = params.getString("org_code");
        String adjCode = params.getString("adj_code");
        DataTable selDatasTable = params.getObject("sel_datas", DataTable.class);
        for (int i = 0; i < selDatasTable.size(); i++) {
            DataRow selData = selDatasTable.get(i);
            DataRow insertRow = DataRowImpl.create();
            insertRow.setObject("org_code", orgCode);
            insertRow.setObject("adj_code", adjCode);
            // seq starts at 1 and follows each row's index in sel_datas, so three rows get 1, 2
            // and 3.
            insertRow.setObject("seq", i + 1);
            insertRow.setObject("dev_code", selData.getObject("dev_code"));
            insertRow.setObject("sub_code", selData.getObject("sub_code"));
            insertRow.setObject("mtrl_code", params.getObject("mtrl_code"));
            insertRow.setObject("pos_code", selData.getObject("pos_code"));
            insertRow.setObject("loc_old", selData.getObject("smt_loc_old"));
            insertRow.setObject("loc_new", selData.getObject("smt_loc_new"));
            insertRow.setNumeric("dosage", selData.getNumeric("dosage_new"));
            // adj_cause is written only when the selected row has a non-empty value; otherwise the
            // column is left out of the insert.
            if (selData.existsAndNotEmpty("adj_cause")) {
                insertRow.setObject("adj_cause", selData.getObject("adj_cause"));
            }
            this.masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub", insertRow);
        }
    }

    /**
     * Writes the adjustment header. Order, type and material come from params; product and line
     * come from the loaded order row.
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
        //audit_user
        String auditUser = this.requestHelper.getUser().getUserCode();
        // A supplied audit_user replaces the current user and skips the permission check; without
        // one, the current user must pass the confirm check for the organisation.
        if (params.existsAndNotEmpty("audit_user")) {
            auditUser = params.getString("audit_user");
        } else {
            this.authorityHelper.checkUrl("confirm", orgCode);
        }
        insertAdjRow.setObject("audit_user", auditUser);
        this.masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow);
    }

    /**
     * Builds the data behind a batch point adjustment. It returns the material's main placement
     * rows, each with its per-point dosage list, plus per-point totals and the maximum allowed
     * dosage.
     */
    public DataRow queryMoMtrllocOfBatPointAdjust(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "mtrl_code"}, 3);
        DataRow result = DataRowImpl.create();
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code"});
        // Loads the order row, which supplies pl_code for the query and the joined-board fields
        // for the maximum.
        DataRow bsMoDb = checkHelper.checkData("bs_mo", p, 9);
        // Old and new columns both start from the current point_str and dosage, so an untouched
        // row shows no change. adj_cause starts as null, and rows with an empty point string are
        // excluded.
        String sql = "select global_id,dev_code,sub_code,pos_code,point_str smt_loc_old,dosage dosage_old,"
                + " point_str smt_loc_new,dosage as dosage_new,null adj_cause\n" + "from bs_mo_mtrlloc x\n" + "where x.org_code=:org_code \n" + "and x.mo_code=:mo_code\n" + "and x.pl_code=:pl_code\n" + "and x.is_main='y'\n" + "and length(point_str)>0\n" + "and x.mtrl_code=:mtrl_code\n";
        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "mtrl_code"});
        p.setString("pl_code", bsMoDb.getString("pl_code"));
        DataTable dataTable = this.masterDaoHelper.select(sql, p);
        // pointSet is the union of every point name across all rows, with spaces removed and the
        // strings split on commas.
        Set<String> pointSet = Sets.newHashSet();
        List<String> pointStrList = dataTable.stream().map((e) -> {
            return e.getString("smt_loc_old");
        }).collect(Collectors.toList());
        if (pointStrList != null && pointStrList.size() > 0) {
            pointSet = pointStrList.stream().flatMap((obj) -> {
                return Arrays.asList(obj.replaceAll(" ", "").split(",")).stream();
            }).collect(Collectors.toSet());
        }

        Map<String, BigDecimal> pointTotalMap = new HashMap(16);
        for (DataRow row : dataTable.getRows()) {
            String pointStr = row.getString("smt_loc_old");
            // Counts how often each point appears in this row's string. Example: rows "R1,R2" and
            // "R2, R2" give the set {R1,R2}; row one gets R1=1, R2=1, row two gets R1=0, R2=2.
            Map<String, Long> pointMap = Arrays.stream(pointStr.replaceAll(" ", "").split(",")).collect(Collectors.groupingBy((obj) -> {
                return obj;
            }, Collectors.counting()));
            List<DataRow> pointDosageList = new ArrayList(16);
            // Every row gets an entry for every point in the set, in the set's iteration order,
            // with zero for points it lacks.
            for (String point : pointSet) {
                DataRow pointDtRow = DataRowImpl.create();
                pointDtRow.setString("point_loc", point);
                if (pointMap.get(point) != null) {
                    pointDtRow.setObject("dosage", pointMap.get(point));
                } else {
                    pointDtRow.setObject("dosage", BigDecimal.ZERO);
                }

                pointDosageList.add(pointDtRow);
                // Keeps a running total per point across rows; with the example above the totals
                // are R1=1 and R2=3.
                if (pointTotalMap.get(point) != null) {
                    BigDecimal totalDosage = pointTotalMap.get(point);
                    BigDecimal newTotalDosage = NumberUtils.add(totalDosage, pointDtRow.getNumeric("dosage"));
                    pointTotalMap.put(point, newTotalDosage);
                } else {
                    pointTotalMap.put(point, pointDtRow.getNumeric("dosage"));
                }
            }

            row.setObject("point_dosage_list", pointDosageList);
        }

        p.clear();
        p.setObject("ajoined_type", bsMoDb.getObject("joined_type"));
        p.setObject("ajoined_mult", bsMoDb.getObject("joined_mult"));
        DataRow boardTimesRow = this.bsService.bsGetBoardTimes(p);
        BigDecimal jTimes = boardTimesRow.getNumeric("jtimes");
        // The maximum dosage is joined_board times the jtimes that bsGetBoardTimes derives from
        // the order's joined_type and joined_mult.
        BigDecimal maxDosage = NumberUtils.multiply(bsMoDb.getNumeric("joined_board"), jTimes);
        result.setObject("mo_mtrlloc_datatable", dataTable);
        result.setNumeric("max_dosage", maxDosage);
        result.setObject("point_total_map", pointTotalMap);
        return result;
    }
}
