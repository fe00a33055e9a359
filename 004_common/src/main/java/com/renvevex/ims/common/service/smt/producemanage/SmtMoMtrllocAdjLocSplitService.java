/*
 * Moves part of one material's loading for a production order from an old device, sub and position
 * to a new one. The given placement points and dosage are split off into a new loading row.
 * locSplit drives the whole flow: it loads the source loading row, the CAD points and the target
 * device and position, then records the adjustment and backs up every loading row of the order. It
 * then optionally reduces the source row, inserts the new row, adjusts the matching LPN and
 * material-load quantities, releases pre-loading on the target and ends with the shared save.
 * getSpdFlg decides whether the source is reduced at all, and queryMoMtrllocOfLocSplit supplies
 * the per-point counts a caller needs to build point_str.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.materialmanage.SmtRelieveCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * MES生产上料点位调整(单个物料的多点位拆分)
 **/
public class SmtMoMtrllocAdjLocSplitService extends BaseService {
    /**
     * Used only to turn the numeric adj_type into its display name for the pre-loading release
     * remark.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Supplies the loading-row and CAD-point queries, the point-to-top/bottom dosage calculation
     * and the final commonSave.
     */
    @Autowired
    private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;
    /**
     * Provides the pre-loading release that is called when the target position type is 1 or 3.
     */
    @Autowired
    private SmtRelieveCommonService smtRelieveCommonService;

    /**
     * Runs one split adjustment and returns only the adj_code it was given. params carries the old
     * and new device, sub and position, adj_type, adj_code, dosage and point_str. bsMoDb is the
     * production order row loaded by the caller and supplies prod_code, pl_code and created_date.
     */
    public DataRow locSplit(DataRow params, DataRow bsMoDb) {
        // Check参数
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "adj_type", "adj_code", "dev_code_old",
                "sub_code_old", "pos_code_old", "dev_code_new", "sub_code_new", "pos_code_new", "dosage"}, 3L);
        checkHelper.checkDataRow(params, new String[]{"point_str"}, 1L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String adjCode = params.getString("adj_code");

        // Query 目前的生产工单上料数据
        DataRow mtrllocParam = DataRowImpl.create();
        mtrllocParam.setString("org_code", orgCode);
        mtrllocParam.setString("mo_code", moCode);
        mtrllocParam.setString("dev_code", params.getString("dev_code_old"));
        mtrllocParam.setString("sub_code", params.getString("sub_code_old"));
        mtrllocParam.setString("pos_code", params.getString("pos_code_old"));
        DataTable bsMoMtrllocSingleMainTable = smtMoMtrllocAdjCommonService.queryMoMtrllocByMoDevSubPos(mtrllocParam);
        // Only the first matching loading row is taken as the source, and its dosage becomes
        // dosage_old in the adjustment record.
        DataRow bsMoMtrllocDb = bsMoMtrllocSingleMainTable.get(0);

        // Query产品的CAD点位信息
        DataRow cadPointParam = DataRowImpl.create();
        cadPointParam.setObject("org_code", orgCode);
        cadPointParam.setObject("prod_code", bsMoDb.getObject("prod_code"));
        // The CAD points of the order's product are kept so that top and bottom dosages can be
        // computed from point lists later.
        DataTable cadPointTable = smtMoMtrllocAdjCommonService.queryBsCadPoint(cadPointParam);

        // 查询调整目的的设备信息
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("dev_code", params.getString("dev_code_new"));
        // The target device is looked up to get its dmd_code, which is the key the position table
        // is queried with, not dev_code.
        DataRow bsDevDb = checkHelper.checkData("bs_dev", p, 3L);

        // Query调整目的的料道信息
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("dmd_code", bsDevDb.getString("dmd_code"));
        p.setString("sub_code", params.getString("sub_code_new"));
        p.setString("pos_code", params.getString("pos_code_new"));
        // The target position row supplies pos_type, track_num and is_mixed for the new loading
        // row and decides whether pre-loading is released.
        DataRow bsDevMdPosDb = checkHelper.checkData("bs_dev_md_pos", p, 3L);

        // Query是否是同设备同料道类型的调整
        DataRow spdFlgRet = getSpdFlg(params);
        String spdFlg = spdFlgRet.getString("spd_flg");
        // When the move stays on the same device between two type-2 positions, spdFlg is "y" and
        // the source row, LPN and material-load quantities are left untouched. In every other case
        // they are reduced by the moved dosage.
        String updateLocFlg = "y".equals(spdFlg) ? "n" : "y";

        // 插入到MES_MO_MTRLLOC_ADJ
        insertMesMoMtrllocAdj(params, bsMoDb, bsMoMtrllocDb);

        // 备份旧的点位数据信息到BS_MO_MTRLLOC_BAK
        mtrllocParam.clear();
        // The backup covers every loading row of the order, not only the source, and each copy is
        // tagged with adj_code so it can be matched to this adjustment.
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{"org_code", "mo_code"});
        DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
        if (moMtrllocTable.isNotEmpty()){
            for (DataRow moMtrlloc : moMtrllocTable.getRows()){
                DataRow insertlocBakRow = DataRowImpl.create();
                insertlocBakRow.setObject("adj_code", adjCode);
                insertlocBakRow.addAll(moMtrlloc);
                masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow);
            }
        }

        // 更新或复制或切分 BS_MO_MTRLLOC
        DataRow extParam = DataRowImpl.create();
        // extParam carries the rows and tables loaded above to the private steps so they need not
        // query again. The source table here holds the values read before any update.
        extParam.setObject("bs_mo_db", bsMoDb);
        extParam.setObject("mo_mtrlloc_table", bsMoMtrllocSingleMainTable);
        extParam.setObject("cad_point_table", cadPointTable);
        extParam.setObject("bs_dev_md_pos_db", bsDevMdPosDb);

        // 扣减旧数据以及扣减占用点位信息
        if ("y".equals(updateLocFlg)) {
            // Must run after the backup loop, since it overwrites dosage and point_str of the
            // source row.
            updateMoMtrlloc(params, extParam);
        }

        // 新建新数据
        insertNewMoMtrlloc(params, extParam);

        // 点位调整如果发生扣减动作，则更新BS_MN_LPN ,MES_MO_MTRL_LD 的数量，扣减数量为点位调整数量
        if ("y".equals(updateLocFlg)) {
            // Runs after updateMoMtrlloc but still sees the old dosage, because it reads the
            // in-memory source row, which updateMoMtrlloc never changes.
            updateBsMnLpnAndMtrlLdOfOldPos(params, extParam);
        }

        // 新料道类型为1或3时解除预上料
        invokeSmtRemovePreSl(params, bsDevMdPosDb);

        // 公共Save
        smtMoMtrllocAdjCommonService.commonSave(params);

        // 结束
        DataRow result = DataRowImpl.create();
        result.setString("adj_code", adjCode);
        return result;
    }

    /**
     * Lowers the dosage on the LPN and material-load rows tied to the old position by the moved
     * amount. Both updates match only rows whose dosage still equals the source row's old dosage
     * and whose date lies between the order's creation and the current server time. Rows already
     * changed or outside that window are left as they are.
     */
    private void updateBsMnLpnAndMtrlLdOfOldPos(DataRow params, DataRow extParam){
        DataRow bsMoDb = extParam.getObject("bs_mo_db", DataRow.class);
        BigDecimal dosage = params.getNumeric("dosage");
        DataTable bsMoMtrllocSingleMainTable = extParam.getObject("mo_mtrlloc_table", DataTable.class);
        DataRow mtrllocRow = bsMoMtrllocSingleMainTable.get(0);
        BigDecimal oldDosage = mtrllocRow.getNumeric("dosage");
        // For example, an old dosage of 10 and a moved dosage of 4 gives 6 on both tables.
        BigDecimal afDosage = oldDosage.subtract(dosage);

        // 更新BS_MN_LPN
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, mtrllocRow, new String[]{"org_code", "mo_code", "dev_code",
                "sub_code", "pos_code"});
        p.setObject("af_dosage", afDosage);
        p.setObject("old_dosage", oldDosage);
        // The window from order creation to now bounds which LPN outputs and loads are changed.
        p.setObject("date1", bsMoDb.getObject("created_date"));
        p.setObject("date2", masterDaoHelper.getServerDateTime());
        // Only LPN rows in states 1 or 2 are changed, and the order code is matched against
        // mn_code here.
        String updateMnLpnSql = "update bs_mn_lpn set dosage=:af_dosage where org_code=:org_code " +
                "and mn_code=:mo_code and dev_code=:dev_code and sub_code=:sub_code " +
                "and pos_code=:pos_code and dosage=:old_dosage and lpn_mp_stat in (1,2) " +
                "and mn_out_date between :date1 and :date2";
        masterDaoHelper.update(updateMnLpnSql, p);

        // 更新MES_MO_MTRL_LD
        String updateMtrlLdSql = "update mes_mo_mtrl_ld set dosage=:af_dosage where org_code=:org_code " +
                "and mo_code=:mo_code and dev_code=:dev_code and sub_code=:sub_code and " +
                "pos_code=:pos_code and dosage=:old_dosage and ld_stat in (1) " +
                "and ld_date between :date1 and :date2";
        // Uses the same parameters; material-load rows are limited to state 1 and filtered on
        // ld_date.
        masterDaoHelper.update(updateMtrlLdSql, p);
    }

    /**
     * Inserts one new loading row at the target position for each source row. Material and
     * reference columns are copied from the source, while the position columns come from params
     * and the target position row.
     */
    private void insertNewMoMtrlloc(DataRow params, DataRow extParam){
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        // 源生产上料数据(单笔)
        DataTable bsMoMtrllocSingleMainTable = extParam.getObject("mo_mtrlloc_table", DataTable.class);
        DataTable cadPointTable = extParam.getObject("cad_point_table", DataTable.class);

        DataRow bsDevMdPosDb = extParam.getObject("bs_dev_md_pos_db", DataRow.class);
        DataRow bsMoDb = extParam.getObject("bs_mo_db", DataRow.class);
        for (DataRow moMtrllocMainRow : bsMoMtrllocSingleMainTable.getRows()){
            DataRow insertMoMtrllocRow = DataRowImpl.create();
            // Each new row gets a fresh id, so the source row is never overwritten here.
            insertMoMtrllocRow.setObject("mtrlloc_id", uuidHelper.next());
            insertMoMtrllocRow.setObject("org_code", orgCode);
            insertMoMtrllocRow.setObject("mo_code", moCode);
            insertMoMtrllocRow.setObject("wp_code", moMtrllocMainRow.getObject("wp_code"));
            insertMoMtrllocRow.setObject("pl_code",bsMoDb.getObject("pl_code"));
            insertMoMtrllocRow.setObject("dev_code", params.getObject("dev_code_new"));
            insertMoMtrllocRow.setObject("sub_code", params.getObject("sub_code_new"));
            insertMoMtrllocRow.setObject("pos_code", params.getObject("pos_code_new"));
            insertMoMtrllocRow.setObject("pos_type", bsDevMdPosDb.getObject("pos_type"));
            insertMoMtrllocRow.setObject("mtrl_code",moMtrllocMainRow.getObject("mtrl_code"));
            insertMoMtrllocRow.setObject("is_main", moMtrllocMainRow.getObject("is_main"));
            insertMoMtrllocRow.setObject("main_code", moMtrllocMainRow.getObject("main_code"));
            // The new row carries exactly the moved dosage, not the source dosage.
            insertMoMtrllocRow.setObject("dosage", params.getObject("dosage"));
            if (params.existsAndNotEmpty("point_str")){
                String newPointStr = params.getString("point_str");
                // top_dosage and bot_dosage are derived by matching the given points against the
                // product's CAD points. Without point_str both are zero and point_str stays null.
                DataRow pointDosageInfo = smtMoMtrllocAdjCommonService.getPointStrDosageInfo(newPointStr, cadPointTable);
                insertMoMtrllocRow.setObject("point_str", newPointStr);
                insertMoMtrllocRow.setObject("top_dosage", pointDosageInfo.getObject("top_dosage"));
                insertMoMtrllocRow.setObject("bot_dosage", pointDosageInfo.getObject("bot_dosage"));
            } else {
                insertMoMtrllocRow.setObject("point_str", null);
                insertMoMtrllocRow.setObject("top_dosage", BigDecimal.ZERO);
                insertMoMtrllocRow.setObject("bot_dosage", BigDecimal.ZERO);
            }
            // fbl_cmp starts as "n" for every new row.
            insertMoMtrllocRow.setObject("fbl_cmp", "n");
            insertMoMtrllocRow.setObject("sku_code", moMtrllocMainRow.getObject("sku_code"));
            insertMoMtrllocRow.setObject("fed_desc", moMtrllocMainRow.getObject("fed_desc"));
            insertMoMtrllocRow.setObject("nctl_ld", moMtrllocMainRow.getObject("nctl_ld"));
            insertMoMtrllocRow.setObject("verb_code", moMtrllocMainRow.getObject("verb_code"));
            insertMoMtrllocRow.setObject("track_num", bsDevMdPosDb.getObject("track_num"));
            insertMoMtrllocRow.setObject("is_mixed", bsDevMdPosDb.getObject("is_mixed"));
            insertMoMtrllocRow.setObject("locgrp_flag", moMtrllocMainRow.getObject("locgrp_flag"));
            insertMoMtrllocRow.setObject("prod_dosage", moMtrllocMainRow.getObject("prod_dosage"));
            masterDaoHelper.insertTable("bs_mo_mtrlloc", insertMoMtrllocRow);
        }
    }

    /**
     * Reduces each source row by the moved dosage and removes the moved points from its point
     * list. It then writes the row with updateTable, together with its previous dosage, top and
     * bottom dosages and mtrlloc_id under old_ keys.
     */
    private void updateMoMtrlloc(DataRow params, DataRow extParam){
        BigDecimal dosage = params.getNumeric("dosage");
        DataTable bsMoMtrllocSingleMainTable = extParam.getObject("mo_mtrlloc_table", DataTable.class);
        DataTable cadPointTable = extParam.getObject("cad_point_table", DataTable.class);
        for (DataRow moMtrllocMainRow : bsMoMtrllocSingleMainTable.getRows()){
            DataRow updateMoMtrllocRow = DataRowImpl.create();
            BigDecimal oldDosage = moMtrllocMainRow.getNumeric("dosage");
            // For example, a dosage of 10 with 4 moved leaves 6.
            updateMoMtrllocRow.setObject("dosage", oldDosage.subtract(dosage));

            // 更新剩余点位及正反面用量
            List<String> remainPointList = null;
            String oldPoint = moMtrllocMainRow.getString("point_str");
            String newPoint = params.getString("point_str");
            // The remaining list is computed only when the source row has points. Otherwise the
            // row ends with no points and zero top and bottom dosages.
            if (StringUtils.isNotBlank(oldPoint)){
                List<String> oldPointList = Arrays.asList(oldPoint.split(","));
                List<String> newPointList = Arrays.asList(newPoint.split(","));
                // ListUtils.subtract removes one occurrence for each element of the second list,
                // so duplicate points are counted. For example, old "R1,R2,R2,C3" minus "R2"
                // leaves "R1,R2,C3".
                remainPointList = ListUtils.subtract(oldPointList, newPointList);
            }
            if (remainPointList != null && remainPointList.size() > 0){
                String remainPoint = remainPointList.stream().collect(Collectors.joining(","));
                updateMoMtrllocRow.setObject("point_str", remainPoint);
                // Top and bottom dosages are recalculated from the points that remain, using the
                // list overload of getPointStrDosageInfo.
                DataRow pointDosageInfo = smtMoMtrllocAdjCommonService.getPointStrDosageInfo(remainPointList, cadPointTable);
                updateMoMtrllocRow.setObject("top_dosage", pointDosageInfo.getObject("top_dosage"));
                updateMoMtrllocRow.setObject("bot_dosage", pointDosageInfo.getObject("bot_dosage"));
            }else{
                updateMoMtrllocRow.setObject("point_str", null);
                updateMoMtrllocRow.setObject("top_dosage", BigDecimal.ZERO);
                updateMoMtrllocRow.setObject("bot_dosage", BigDecimal.ZERO);
            }

            // The old_ values hold the row's state read before this adjustment and are passed to
            // updateTable with the new values.
            updateMoMtrllocRow.setObject("old_dosage", moMtrllocMainRow.getObject("dosage"));
            updateMoMtrllocRow.setObject("old_top_dosage", moMtrllocMainRow.getObject("top_dosage"));
            updateMoMtrllocRow.setObject("old_bot_dosage", moMtrllocMainRow.getObject("bot_dosage"));
            updateMoMtrllocRow.setObject("old_mtrlloc_id", moMtrllocMainRow.getObject("mtrlloc_id"));
            masterDaoHelper.updateTable("bs_mo_mtrlloc", updateMoMtrllocRow);
        }
    }

    /**
     * Releases pre-loading on the target device and sub only when the target position type is 1 or
     * 3; other types skip the call.
     */
    private void invokeSmtRemovePreSl(DataRow params, DataRow bsDevMdPosDb) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String adjCode = params.getString("adj_code");

        // 新料道类型为1或3时,解除新料道上的预上料
        int newPosType = bsDevMdPosDb.getInt("pos_type");
        if (newPosType == 1 || newPosType == 3) {
            DataRow p = DataRowImpl.create();
            p.setObject("aorg_code", orgCode);
            p.setObject("amo_code", moCode);
            // Keys carry an "a" prefix. Only the target device and sub are passed, not pos_code,
            // and remove_tag is fixed at 1.
            p.setObject("remove_tag", 1);
            p.setObject("adev_code", params.getString("dev_code_new"));
            p.setObject("asub_code", params.getString("sub_code_new"));
            // The remark is built from message smt.msg.0419 with the display name of adj_type and
            // the adj_code, so the release can be traced to this adjustment.
            p.setObject("aremark", messageHelper.getAsFormat("smt.msg.0419", columnMapHelper.getColumnValueName("adj_type", params.getInt("adj_type")), adjCode));
            smtRelieveCommonService.smtRemovePreSL(p);
        }
    }

    /**
     * Writes the adjustment header row with the old and new positions, the moved and previous
     * dosage, point_str and the optional adj_cause.
     */
    private void insertMesMoMtrllocAdj(DataRow params, DataRow bsMoDb, DataRow bsMoMtrllocDb) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String adjCode = params.getString("adj_code");
        BigDecimal dosage = params.getNumeric("dosage");

        DataRow insertAdjRow = DataRowImpl.create();
        insertAdjRow.setObject("org_code", orgCode);
        insertAdjRow.setObject("adj_code", adjCode);
        insertAdjRow.setObject("mo_code", moCode);
        insertAdjRow.setObject("adj_type", params.getObject("adj_type"));
        insertAdjRow.setObject("prod_code", bsMoDb.getObject("prod_code"));
        insertAdjRow.setObject("pl_code", bsMoDb.getObject("pl_code"));
        insertAdjRow.setObject("dev_code_old", params.getObject("dev_code_old"));
        insertAdjRow.setObject("dev_code_new", params.getObject("dev_code_new"));
        insertAdjRow.setObject("sub_code_old", params.getObject("sub_code_old"));
        insertAdjRow.setObject("sub_code_new", params.getObject("sub_code_new"));
        insertAdjRow.setObject("pos_code_old", params.getObject("pos_code_old"));
        insertAdjRow.setObject("pos_code_new", params.getObject("pos_code_new"));
        insertAdjRow.setObject("dosage", dosage);
        // dosage_old is the source row's dosage as read before any reduction.
        insertAdjRow.setObject("dosage_old", bsMoMtrllocDb.getObject("dosage"));
        insertAdjRow.setObject("point_str", params.getObject("point_str"));
        if(params.existsAndNotEmpty("adj_cause")){
            insertAdjRow.setObject("adj_cause", params.getObject("adj_cause"));
        }
        // The current user is the default auditor. When audit_user is given it replaces that user,
        // and the confirm permission check is skipped. Without audit_user, checkUrl("confirm",
        // orgCode) runs before the insert.
        String auditUser = requestHelper.getUser().getUserCode();
        if(params.existsAndNotEmpty("audit_user")){
            auditUser = params.getString("audit_user");
        } else{
            authorityHelper.checkUrl("confirm", orgCode);
        }
        insertAdjRow.setObject("audit_user", auditUser);
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow);
    }

    /**
     * <pre>
     * 多点位调整查询
     * </pre>
     *
     * @param: params
     * @return: DataRow
     */
    public DataRow queryMoMtrllocOfLocSplit(DataRow params) {
        // 检查
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "dev_code", "sub_code", "pos_code"}, 3L);
        DataRow result = DataRowImpl.create();

        // Query生产上料信息
        DataTable dataTable = smtMoMtrllocAdjCommonService.queryMoMtrllocByMoDevSubPos(params);
        // An empty result, without mtrlloc_row or point_det, is returned when no loading row
        // matches the given device, sub and position.
        if (dataTable.isEmpty()) {
            return result;
        }
        // 封装返回的生产上料信息
        DataRow mtrllocRow = dataTable.get(0);
        // 封装返回的原点位信息
        List<DataRow> pointOldList = Lists.newArrayList();
        // A row without point_str yields an empty point_det list.
        if (mtrllocRow.existsAndNotEmpty("point_str")) {
            String pointStr = mtrllocRow.getString("point_str");
            // Points are counted by name. For example, "R1,R2,R1" gives R1 with dosage_old 2 and
            // R2 with dosage_old 1, and dosage_new starts at zero for the caller to fill.
            Map<String, Long> pointMap = Arrays.stream(pointStr.split(","))
                    .collect(Collectors.groupingBy(e -> e, Collectors.counting()));
            for (String key : pointMap.keySet()) {
                DataRow pointDtRow = DataRowImpl.create();
                pointDtRow.setString("point_loc", key);
                pointDtRow.setObject("dosage_old", pointMap.get(key));
                pointDtRow.setObject("dosage_new", BigDecimal.ZERO);
                pointOldList.add(pointDtRow);
            }
        }
        // Sorting is by string, so "R10" comes before "R2".
        pointOldList.sort(Comparator.comparing(e -> e.getString("point_loc")));
        result.setObject("mtrlloc_row", mtrllocRow);
        // The top-level dosage_old is the row's total dosage, separate from the per-point counts.
        result.setObject("dosage_old", mtrllocRow.getObject("dosage"));
        result.setObject("point_det", pointOldList);
        return result;
    }

    /**
     * <pre>
     * 判断是否是同设备,且新旧料道类型都为2
     * </pre>
     *
     * @param: params
     * @return: DataRow
     */
    public DataRow getSpdFlg(DataRow params) {
        // 检查
        checkHelper.checkDataRow(params, new String[]{"org_code", "dev_code_old", "sub_code_old", "pos_code_old",
                "dev_code_new", "sub_code_new", "pos_code_new"}, 3L);

        // Returns spd_flg "y" only when the old and new device are the same and both positions
        // exist with pos_type 2. locSplit then skips reducing the source.
        String devCodeOld = params.getString("dev_code_old");
        String devCodeNew = params.getString("dev_code_new");

        // 封装结果
        DataRow result = DataRowImpl.create();
        String spdFlg = "n";
        // A device change always gives "n", without querying the position table.
        if (devCodeOld.equals(devCodeNew)) {
            DataRow devParams = DataRowImpl.create();
            devParams.setString("org_code", params.getString("org_code"));
            devParams.setString("dev_code", params.getString("dev_code_old"));
            // Both positions are looked up through the device's dmd_code, because the position
            // table is queried by dmd_code rather than dev_code.
            DataRow devDb = checkHelper.checkData("bs_dev", devParams, 1L);

            // Query旧料道
            String sql = "select pos_type from bs_dev_md_pos where org_code=:org_code and dmd_code=:dmd_code " +
                    " and sub_code=:sub_code and pos_code=:pos_code ";
            int oldPosType = 0;
            DataRow posParam = DataRowImpl.create();
            posParam.setString("org_code", params.getString("org_code"));
            posParam.setString("dmd_code", devDb.getString("dmd_code"));
            posParam.setString("sub_code", params.getString("sub_code_old"));
            posParam.setString("pos_code", params.getString("pos_code_old"));
            DataRow oldPosRow = masterDaoHelper.selectOne(sql, posParam);
            // A missing position row leaves the type at 0, which never equals 2, so the flag stays
            // "n".
            oldPosType = oldPosRow != null ? oldPosRow.getInt("pos_type") : oldPosType;

            // Query新料道
            int newPosType = 0;
            posParam.clear();
            posParam.setString("org_code", params.getString("org_code"));
            posParam.setString("dmd_code", devDb.getString("dmd_code"));
            posParam.setString("sub_code", params.getString("sub_code_new"));
            posParam.setString("pos_code", params.getString("pos_code_new"));
            DataRow newPosRow = masterDaoHelper.selectOne(sql, posParam);
            newPosType = newPosRow != null ? newPosRow.getInt("pos_type") : newPosType;

            // For example, old type 2 and new type 2 on the same device give "y", while old type 2
            // and new type 1 give "n".
            if (oldPosType == 2 && newPosType == oldPosType) {
                spdFlg = "y";
            }
        }
        result.setString("spd_flg", spdFlg);
        return result;
    }
}
