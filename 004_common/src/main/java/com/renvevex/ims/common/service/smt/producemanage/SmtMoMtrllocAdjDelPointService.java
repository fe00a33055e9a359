/*
 * Removes placement points from one machine slot (dev/sub/pos) of a work order and brings the
 * dependent quantity tables in line with the points that remain. delPoint first records the
 * adjustment in mes_mo_mtrlloc_adj and backs up every bs_mo_mtrlloc row of the order under the
 * adj_code. If every old point is being removed, it hands the whole slot to the slot-deletion
 * service. Otherwise it rewrites the slot's point strings and dosages, reduces bs_mn_mtrl and
 * rebalances bs_mn_opts for this level and for complex sub orders, queues a stock refresh, and
 * copies the new dosage onto bs_mn_lpn and mes_mo_mtrl_ld. The steps share an extParam DataRow
 * (bs_mtrl_main_db, main_update_mn_mtrl_list, sub_mo_up_mn_mtrl_map), so main handling must run
 * before sub handling, and both before the refresh. queryMoMtrllocOfDelPoint,
 * getPointInfoOfDelPoint and checkDelPoint supply and validate the input that delPoint later
 * receives.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The checkHelper, masterDaoHelper, messageHelper, requestHelper and authorityHelper used below
 * are not declared here, so they are inherited from BaseService; only the collaborators listed
 * next are injected into this class.
 */
public class SmtMoMtrllocAdjDelPointService extends BaseService {

  @Autowired
  private ColumnMapHelper columnMapHelper;

  @Autowired
  private BsService bsService;
  
  @Autowired
  private BsPhasePrmService bsPhasePrmService;

  @Autowired
  private SmtMoMtrllocAdjCommonService smtMoMtrllocAdjCommonService;

  @Autowired
  private SmtMoMtrllocAdjDellocService smtMoMtrllocAdjDellocService;

  /**
   * bsMoDb is the already loaded bs_mo row of the order. The adjustment record is written before
   * anything else. Then comes the backup, then one of the two deletion branches, then commonSave,
   * and the caller gets back only the adj_code. On the partial branch params may have gained
   * mn_mtrl_change = "y", and commonSave sees that because it receives the same params row.
   */
  public DataRow delPoint(DataRow params, DataRow bsMoDb) {
    checkHelper.checkDataRow(params,
        new String[] { "org_code", "mo_code", "adj_type", "adj_code",
            "dev_code_new", "sub_code_new", "pos_code_new", "main_code",
            "point_del", "dosage_del", "mnmtrl_decre", "recom_mnmtrl_decre",
            "point_old" },
        3L);

    String adjCode = params.getString("adj_code");
    String pointOld = params.getString("point_old");
    String pointDel = params.getString("point_del");

    // mes_mo_mtrlloc_adj 插入
    this.insertMesMoMtrllocAdj(params, bsMoDb);
    //
    DataRow mtrllocParam = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params,
        "org_code", "mo_code");
    //
    DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
    // Every bs_mo_mtrlloc row of the order is backed up, not just the edited slot, and this
    // happens before any update. Each copy is tagged with adj_code so the pre-adjustment state can
    // be matched to this adjustment.
    if (moMtrllocTable.isNotEmpty()) {
      // 历史备份
      for (DataRow moMtrlloc : moMtrllocTable.getRows()) {
        DataRow insertlocBakRow = DataRowImpl.create();
        insertlocBakRow.setObject("adj_code", adjCode);
        insertlocBakRow.addAll(moMtrlloc);
        //
        masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", insertlocBakRow);
      }
    }

    // point去重
    List<String> pointList = Arrays.asList(pointOld.split(",")).stream()
        .distinct().collect(Collectors.toList());
    // distinct only drops exact duplicates; split keeps spaces, so "R1, R2" yields " R2", which
    // will not match "R2".
    List<String> pointDelList = Arrays.asList(pointDel.split(",")).stream()
        .distinct().collect(Collectors.toList());
    // 点位全部删除时 调用删除机台位
    if (pointDelList.containsAll(pointList)) {
      // Full deletion example: point_old "R1,R2,R3" and point_del "R3,R1,R2" gives containsAll
      // true, so the whole slot is removed. point_del "R1" takes the partial branch. Extra points
      // in point_del that are absent from point_old do not block the full deletion.
      this.invokeDelloc(params, bsMoDb);
    } else {
      this.excuteDelPointLogic(params, bsMoDb);
    }

    // Runs on both branches, after all table updates have been issued.
    smtMoMtrllocAdjCommonService.commonSave(params);

    DataRow result = DataRowImpl.create();
    result.setString("adj_code", adjCode);
    //
    return result;
  }

  /**
   * The slot being edited is passed to excuteSingleDelLoc under its "_old" column names, because
   * that service deletes an existing slot. mnmtrl_decre is renamed to smt_tj_qty and
   * recom_mnmtrl_decre to used_qty_recommend.
   */
  private void invokeDelloc(DataRow params, DataRow bsMoDb) {
    DataRow delLocParam = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(delLocParam, params, "org_code",
        "mo_code", "adj_type", "adj_code");
    delLocParam.setString("dev_code_old", params.getString("dev_code_new"));
    delLocParam.setString("sub_code_old", params.getString("sub_code_new"));
    delLocParam.setString("pos_code_old", params.getString("pos_code_new"));
    delLocParam.setString("main_code", params.getString("main_code"));
    delLocParam.setObject("smt_tj_qty", params.getObject("mnmtrl_decre"));
    delLocParam.setString("used_qty_recommend",
        params.getString("recom_mnmtrl_decre"));
    //
    smtMoMtrllocAdjDellocService.excuteSingleDelLoc(delLocParam, bsMoDb);
  }

  /**
   * The bs_mtrl row of the main material is fetched once and shared through extParam.
   * updateMoMtrlloc must run first, because the rows it returns supply the dosage later written to
   * bs_mn_lpn and mes_mo_mtrl_ld. The main and sub handlers must precede invokeBsRefreshQueue,
   * because it reads the lists they store in extParam.
   */
  private void excuteDelPointLogic(DataRow params, DataRow bsMoDb) {
    DataRow mtrlParam = DataRowImpl.create();
    mtrlParam.setString("org_code", params.getString("org_code"));
    mtrlParam.setString("mtrl_code", params.getString("main_code"));
    //
    DataRow bsMtrlMainDb = checkHelper.checkData("bs_mtrl",
        mtrlParam, 3L);
    DataRow extParam = DataRowImpl.create();
    //
    extParam.setObject("bs_mtrl_main_db", bsMtrlMainDb);
    //
    List<DataRow> updateMoMtrllocList = this.updateMoMtrlloc(params, bsMoDb);
    //
    /* 处理主用 */
    this.dealMainMoBsMnMtrlAndOpts(params, bsMoDb, extParam);
    // 繁体子阶处理
    this.dealSubMoBsMnMtrl(params, bsMoDb, extParam);
    // 更新库存
    this.invokeBsRefreshQueue(params, bsMoDb, extParam);
    // 更新bs_mn_lpn
    this.updateBsMnLpn(params, updateMoMtrllocList);
    // 更新MES_MO_MTRL_LD
    this.updateMesMoMtrlLd(params, updateMoMtrllocList);
  }

  /**
   * Writes the recomputed slot dosage to every mes_mo_mtrl_ld row that matches this order, main
   * material and slot with ld_stat 1. Each update carries the fetched row's ld_inc and dosage as
   * old-column values.
   */
  private void updateMesMoMtrlLd(DataRow params, List<DataRow> updateMoMtrllocList) {
    // Requires at least one slot row to have been updated; an empty list makes get(0) throw. Only
    // the first row's dosage is used, even when the slot holds several rows.
    BigDecimal dosage = updateMoMtrllocList.get(0).getNumeric("dosage");
    DataRow p = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(p, params, "org_code", "mo_code",
        "main_code");
    p.setString("dev_code", params.getString("dev_code_new"));
    p.setString("sub_code", params.getString("sub_code_new"));
    p.setString("pos_code", params.getString("pos_code_new"));
    List<Integer> ldStatList = Collections.singletonList(1);
    p.setObject("ld_stat_list", ldStatList);
    DataTable dataTable = smtMoMtrllocAdjCommonService.queryMesMoMtrlLd(p);
    if (dataTable.isEmpty()) {
      return;
    }
    //
    for (DataRow mtrlldRow : dataTable.getRows()) {
      DataRow updateRow = DataRowImpl.create();
      updateRow.setObject("dosage", dosage);
      //
      BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mtrlldRow,
          "ld_inc", "dosage");
      //
      masterDaoHelper.updateTable("mes_mo_mtrl_ld", updateRow);
    }
  }

  /**
   * Same as updateMesMoMtrlLd, but for bs_mn_lpn rows with lpn_mp_stat 1 or 2, using mn_inc and
   * dosage as the old-column values.
   */
  private void updateBsMnLpn(DataRow params, List<DataRow> updateMoMtrllocList) {
    BigDecimal dosage = updateMoMtrllocList.get(0).getNumeric("dosage");
    DataRow p = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(p, params, "org_code", "mo_code",
        "main_code");
    p.setString("dev_code", params.getString("dev_code_new"));
    p.setString("sub_code", params.getString("sub_code_new"));
    p.setString("pos_code", params.getString("pos_code_new"));
    List<Integer> lpnMpStatList = Arrays.asList(1, 2);
    p.setObject("lpn_mp_stat_list", lpnMpStatList);
    DataTable dataTable = smtMoMtrllocAdjCommonService.queryBsMnLpn(p);
    if (dataTable.isEmpty()) {
      return;
    }
    //
    for (DataRow mnLpnRow : dataTable.getRows()) {
      DataRow updateRow = DataRowImpl.create();
      updateRow.setObject("dosage", dosage);
      //
      BsUtils.setOldColumnCodeAndValueFromRow(updateRow, mnLpnRow,
          "mn_inc", "dosage");
      //
      masterDaoHelper.updateTable("bs_mn_lpn", updateRow);
    }
  }

  /**
   * Does nothing when dosage_del is zero or negative, or when is_complex_mo is exactly "n"; any
   * other value continues. ds_sub_mo is required only on this complex path. The map is placed into
   * extParam before the loop, and each processed sub order adds its own list to it.
   */
  private void dealSubMoBsMnMtrl(DataRow params, DataRow bsMoDb,
      DataRow extParam) {
    BigDecimal dosageDel = params.getNumeric("dosage_del");
    if (NumberUtils.lessEqual(dosageDel, BigDecimal.ZERO)) {
      return;
    }
    // 繁体才有子阶
    if ("n".equals(bsMoDb.getString("is_complex_mo"))) {
      return;
    }

    // 繁体才需要处理子阶
    DataTable dsSubMo = checkHelper.checkParamsAndGetValue(params,
        "ds_sub_mo", 3L, DataTable.class);
    // 子阶具体修改过的bs_mn_mtrl放到这里面 因为后面要把子阶的信息都更新一下 放到extParam里头
    Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
    extParam.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
    //
    List<DataRowImpl> subMoList = dsSubMo.stream()
        .filter(e -> e.existsAndNotEmpty("point_str"))
        .collect(Collectors.toList());
    // Only sub orders with a non-empty point_str take part. Each one uses its own dosage and
    // smt_tn_del_qty values rather than the top-level ones.
    for (int i = 0; i < subMoList.size(); i++) {
      DataRow subMo = subMoList.get(i);
      this.dealSingleSubMoBsMnMtrlAndOpts(params, subMo, extParam);
    }
  }

  /**
   * Mirrors dealMainMoBsMnMtrlAndOpts for one sub order, without touching bs_mn_opts. Rows are
   * selected by the sub order's mo_code and the top-level main_code. Quantity example: main tn_qty
   * 10 and smt_tn_del_qty 4 give chaTnQty 6, so the main row gets tn_qty 6. With tn_qty 3 the
   * result is -1, so the main row is zeroed and each substitute's tn_qty drops by 1.
   */
  private void dealSingleSubMoBsMnMtrlAndOpts(DataRow params,
      DataRow subMo, DataRow extParam) {
    BigDecimal dosageDel = subMo.getNumeric("dosage");
    BigDecimal mnmtrlDecre = subMo.getNumeric("smt_tn_del_qty");
    //
    String pointStr2 = subMo.getString("point_str");
    Map<String, Object> subMoUpMnMtrlMap = (Map<String, Object>) extParam
        .getObject("sub_mo_up_mn_mtrl_map", Map.class);
    // 从本体的bs_mn_mtrl层面 处理子阶bs_mn_mtrl
    DataRow p = DataRowImpl.create();
    p.setString("org_code", params.getString("org_code"));
    p.setString("mo_code", subMo.getString("mo_code"));
    p.setString("main_code", params.getString("main_code"));
    DataTable bsMnMtrlTable = smtMoMtrllocAdjCommonService.queryBsMnMtrl(p);
    if (bsMnMtrlTable.isEmpty()) {
      return;
    }
    // 找到主用的bs_mn_mtrl原始的nn_qty和tn_qty
    DataRow mnMtrlMain = bsMnMtrlTable.stream()
        .filter(e -> "y".equals(e.getString("is_main"))).findFirst().get();
    BigDecimal chaTnQty = NumberUtils
        .subtract(mnMtrlMain.getNumeric("tn_qty"), mnmtrlDecre);
    BigDecimal chaNnQty = NumberUtils
        .subtract(mnMtrlMain.getNumeric("nn_qty"), mnmtrlDecre);

    // 首先是找到所有可以删除的点位
    p.clear();
    BsUtils.setColumnCodeAndValueFromRow(p, subMo, "org_code", "mo_code");
    p.setString("point_del", subMo.getString("point_str"));
    p.setString("dev_code", params.getString("dev_code_new"));
    p.setString("sub_code", params.getString("sub_code_new"));
    p.setString("pos_code", params.getString("pos_code_new"));
    p.setString("main_code", params.getString("main_code"));
    // The sub order's own point_str is the deletion request. Only points that no other slot of
    // that sub order uses for this material are returned.
    List<String> pointDelableList = this.getPointDelable(p);
    //
    List<DataRow> subUpdateMnMtrlList = new ArrayList<>(16);
    // Registered under the sub mo_code before it is filled, so invokeBsRefreshQueue sees exactly
    // the rows updated for each sub order.
    subMoUpMnMtrlMap.put(subMo.getString("mo_code"), subUpdateMnMtrlList);
    for (DataRow mnMtrlRow : bsMnMtrlTable.getRows()) {
      // 还是bs_mn_mtrl的更新
      DataRow upateMnMtrlRow = DataRowImpl.create();
      // 目前的定额用量
      BigDecimal newDosage = NumberUtils.subtract(mnMtrlRow.getNumeric("dosage"),
          dosageDel);
      // The same dosage reduction applies to every row, main and substitutes alike.
      upateMnMtrlRow.setObject("dosage", newDosage);

      if ("y".equals(mnMtrlRow.getString("is_main"))) {
        // Zeroing of both nn_qty and tn_qty depends only on chaTnQty. When there is no shortfall,
        // substitutes get no nn_qty/tn_qty value here, so those columns stay out of the update
        // row.
        if (NumberUtils.less(chaTnQty, 0)) {
          upateMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
          upateMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
        } else {
          upateMnMtrlRow.setObject("nn_qty", chaNnQty);
          upateMnMtrlRow.setObject("tn_qty", chaTnQty);
        }
      } else {
        // 主用不足的部分由替代物承担
        if (NumberUtils.less(chaTnQty, 0)) {
          // Every substitute row absorbs the full shortfall of the main row, not a share of it.
          upateMnMtrlRow.setObject("tn_qty",
              NumberUtils.add(mnMtrlRow.getNumeric("tn_qty"), chaTnQty));
        }
        if (NumberUtils.less(chaNnQty, 0)) {
          upateMnMtrlRow.setObject("nn_qty",
              NumberUtils.add(mnMtrlRow.getNumeric("nn_qty"), chaNnQty));
        }
      }
      // The _s quantities are reduced by the decrement on every row, with no floor at zero.
      upateMnMtrlRow.setObject("nn_qty_s",
          NumberUtils.subtract(mnMtrlRow.getNumeric("nn_qty_s"), mnmtrlDecre));
      upateMnMtrlRow.setObject("tn_qty_s",
          NumberUtils.subtract(mnMtrlRow.getNumeric("tn_qty_s"), mnmtrlDecre));
      // Example: point_str "R1,R2,R3" with deletable [R2] becomes "R1,R3"; removeAll drops every
      // occurrence. point_str must be present on each row for split to work.
      List<String> curPointList = Arrays
          .asList(mnMtrlRow.getString("point_str").split(","));
      List<String> oldPointStrList = new ArrayList<>(curPointList);
      oldPointStrList.removeAll(pointDelableList);
      String newPointStr = oldPointStrList.stream()
          .collect(Collectors.joining(","));
      upateMnMtrlRow.setObject("point_str", newPointStr);

      BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, mnMtrlRow, "org_code",
          "mn_code", "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s", "dosage");

      // The update is issued before mtrl_code and main_code are copied onto the row. Those two
      // fields therefore reach only the refresh-queue payload, not the bs_mn_mtrl table.
      masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);
      // 因为子阶需要所以给它加几个字段
      BsUtils.setColumnCodeAndValueFromRow(upateMnMtrlRow, mnMtrlRow, "mtrl_code",
          "main_code");
      // 给子阶list的map添加对应的子阶 以及子阶具体要更新的bs_mn_mtrl
      subUpdateMnMtrlList.add(upateMnMtrlRow);
    }
  }

  /**
   * 刷新库存队列
   * 
   * @param params
   * @param bsMoDb
   * @param extParam
   */
  private void invokeBsRefreshQueue(DataRow params, DataRow bsMoDb,
      DataRow extParam) {
    // Skipped for a zero or negative dosage_del and for orders without vm_store_code. For simple
    // orders the sub map stays an empty HashMap.
    BigDecimal dosageDel = params.getNumeric("dosage_del");
    if (NumberUtils.lessEqual(dosageDel, BigDecimal.ZERO)) {
      return;
    }

    if (bsMoDb.notExistsOrIsEmpty("vm_store_code")) {
      return;
    }

    List<DataRow> mainUpdateMnMtrlList = (List<DataRow>) extParam
        .getObject("main_update_mn_mtrl_list", List.class);
    //
    Map<String, Object> subMoUpMnMtrlMap = new HashMap<>(16);
    if (extParam.existsAndNotEmpty("sub_mo_up_mn_mtrl_map")) {
      subMoUpMnMtrlMap = (Map<String, Object>) extParam
          .getObject("sub_mo_up_mn_mtrl_map", Map.class);
    }

    DataRow p = DataRowImpl.create();
    // A fixed source-type code sent to mtrllocAdjRefreashQueue; its meaning is defined by that
    // service.
    p.setObject("opt_src_type", 40);
    p.setString("aorg_code", params.getString("org_code"));
    p.setString("amo_code", params.getString("mo_code"));
    p.setString("aphase_code", bsMoDb.getString("phase_code"));
    // 本阶bs_mn_mtrl的更新
    p.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
    // 子阶bs_mn_mtrl的更新
    p.setObject("sub_mo_up_mn_mtrl_map", subMoUpMnMtrlMap);
    //
    smtMoMtrllocAdjCommonService.mtrllocAdjRefreashQueue(p);
  }

  /**
   * 处理本阶bs_mn_mtrl和bs_mn_opts
   * 
   * @param params
   * @param bsMoDb 工单信息
   */
  private void dealMainMoBsMnMtrlAndOpts(DataRow params, DataRow bsMoDb,
      DataRow extParam) {
    // Updates this level's bs_mn_mtrl rows for the main material, then redistributes each row's
    // bs_mn_opts sku_mn_qty so that the new tn_qty is shared in the old proportions. Returns
    // before any write when dosage_del is not positive or no bs_mn_mtrl row exists.
    String orgCode = params.getString("org_code");
    String moCode = bsMoDb.getString("mo_code");
    // 真实删除的点位
    String realDelPoint = params.getString("point_del");
    BigDecimal dosageDel = params.getNumeric("dosage_del");
    BigDecimal mnmtrlDecre = params.getNumeric("mnmtrl_decre");
    DataRow bsMtrlMainDb = extParam
        .getObject("bs_mtrl_main_db", DataRow.class);
    String isUseSKU = bsMtrlMainDb.getString("is_use_sku");
    if (NumberUtils.lessEqual(dosageDel, BigDecimal.ZERO)) {
      return;
    }
    // 本阶的bs_mn_mtrl的dosage 会有变化 通过标记要重新计算
    params.setObject("mn_mtrl_change", "y");

    // 获取本阶主用的bs_mn_mtrl记录
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    p.setString("main_code", params.getString("main_code"));
    DataTable bsMnMtrlTable = smtMoMtrllocAdjCommonService.queryBsMnMtrl(p);
    if (bsMnMtrlTable.isEmpty()) {
      return;
    }
    // 找到主用的bs_mn_mtrl原始的nn_qty和tn_qty
    DataRow mnMtrlMain = bsMnMtrlTable.stream()
        .filter(e -> "y".equals(e.getString("is_main"))).findFirst().get();
    // These differences are measured against the main row's original tn_qty and nn_qty, read
    // before any update, and every row in the loop uses them.
    BigDecimal chaTnQty = NumberUtils
        .subtract(mnMtrlMain.getNumeric("tn_qty"), mnmtrlDecre);
    BigDecimal chaNnQty = NumberUtils
        .subtract(mnMtrlMain.getNumeric("nn_qty"), mnmtrlDecre);

    // 首先是找到所有可以删除的点位
    p.clear();
    BsUtils.setColumnCodeAndValueFromRow(p, params, "org_code", "mo_code",
        "point_del", "main_code");
    p.setString("dev_code", params.getString("dev_code_new"));
    p.setString("sub_code", params.getString("sub_code_new"));
    p.setString("pos_code", params.getString("pos_code_new"));
    // Unlike updateMoMtrlloc, points still used by another slot of the same material are kept in
    // bs_mn_mtrl.point_str.
    List<String> pointDelableList = getPointDelable(p);
    //
    List<DataRow> mainUpdateMnMtrlList = new ArrayList<>(16);
    // Published before the loop, so the refresh queue receives every row updated below, including
    // mtrl_code and main_code.
    extParam.setObject("main_update_mn_mtrl_list", mainUpdateMnMtrlList);
    for (DataRow mnMtrlRow : bsMnMtrlTable.getRows()) {
      // 目前的定额用量是基于原始的dosage
      DataRow upateMnMtrlRow = DataRowImpl.create();

      BigDecimal newDosage = NumberUtils
          .subtract(mnMtrlRow.getNumeric("dosage"), dosageDel);
      upateMnMtrlRow.setObject("dosage", newDosage);
      if ("y".equals(mnMtrlRow.getString("is_main"))) {
        if (NumberUtils.less(chaTnQty, 0)) {
          upateMnMtrlRow.setObject("nn_qty", BigDecimal.ZERO);
          upateMnMtrlRow.setObject("tn_qty", BigDecimal.ZERO);
        } else {
          upateMnMtrlRow.setObject("nn_qty", chaNnQty);
          upateMnMtrlRow.setObject("tn_qty", chaTnQty);
        }
      } else {
        // 主用不足的部分由替代物承担
        if (NumberUtils.less(chaTnQty, 0)) {
          // Substitutes carry explicit tn_qty and nn_qty even when unchanged, so the refresh
          // payload always has both values.
          upateMnMtrlRow.setObject("tn_qty",
              NumberUtils.add(mnMtrlRow.getNumeric("tn_qty"), chaTnQty));
        } else {
          upateMnMtrlRow.setObject("tn_qty", mnMtrlRow.getNumeric("tn_qty"));
        }
        if (NumberUtils.less(chaNnQty, 0)) {
          upateMnMtrlRow.setObject("nn_qty",
              NumberUtils.add(mnMtrlRow.getNumeric("nn_qty"), chaNnQty));
        } else {
          upateMnMtrlRow.setObject("nn_qty", mnMtrlRow.getNumeric("nn_qty"));
        }
      }
      upateMnMtrlRow.setObject("nn_qty_s",
          NumberUtils.subtract(mnMtrlRow.getNumeric("nn_qty_s"), mnmtrlDecre));
      upateMnMtrlRow.setObject("tn_qty_s",
          NumberUtils.subtract(mnMtrlRow.getNumeric("tn_qty_s"), mnmtrlDecre));

      List<String> curPointList = Arrays
          .asList(mnMtrlRow.getString("point_str").split(","));
      List<String> oldPointStrList = new ArrayList<>(curPointList);
      oldPointStrList.removeAll(pointDelableList);
      String newPointStr = oldPointStrList.stream()
          .collect(Collectors.joining(","));
      upateMnMtrlRow.setObject("point_str", newPointStr);

      BsUtils.setOldColumnCodeAndValueFromRow(upateMnMtrlRow, mnMtrlRow, "org_code",
          "mn_code", "seq", "nn_qty", "tn_qty", "nn_qty_s", "tn_qty_s", "dosage");

      masterDaoHelper.updateTable("bs_mn_mtrl", upateMnMtrlRow);
      //
      BsUtils.setColumnCodeAndValueFromRow(upateMnMtrlRow, mnMtrlRow, "mtrl_code",
          "main_code");
      mainUpdateMnMtrlList.add(upateMnMtrlRow);

      // q is the new tn_qty of this bs_mn_mtrl row, and the bs_mn_opts rows of the same seq must
      // add up to it.
      BigDecimal q = upateMnMtrlRow.getNumeric("tn_qty");

      /* 本阶主用的所有替用物的bs_mn_opts */
      DataRow mnOptsParam = DataRowImpl.create();
      mnOptsParam.setString("org_code", orgCode);
      mnOptsParam.setString("mo_code", moCode);
      // 主用实际上有可能多条 相应的是由seq来的
      mnOptsParam.setObject("seq", mnMtrlRow.getObject("seq"));
      DataTable mnOptsTable = smtMoMtrllocAdjCommonService
          .queryBsMnOptsOfOneMnMtrl(mnOptsParam);

      // 这里先计算的是总的sku_mn_qty 后面处理要保持原始的比例
      BigDecimal totalSkuQty = mnOptsTable.stream().map(e -> e.getNumeric("sku_mn_qty"))
          .reduce(BigDecimal.ZERO, BigDecimal::add);

      // Proportional split example: sku_mn_qty 3 and 7 (total 10) with q = 5 in integer mode. The
      // first row gets 3*5/10 = 1.5 rounded down to 1, and the last gets 5 - 1 = 4, so the sum is
      // exactly q.
      BigDecimal sum = BigDecimal.ZERO;
      for (int i = 0; i < mnOptsTable.size(); i++) {
        DataRow curOpts = mnOptsTable.get(i);
        BigDecimal newSkuMnQty = BigDecimal.ZERO;
        // The last row takes the remainder, which absorbs all rounding loss. When the old total is
        // zero, every earlier row gets 0 and the last gets all of q.
        if (i == mnOptsTable.size() - 1) {
          // 保证sku_mn_qty总和等于bs_mn_mtrl.tn_qty
          newSkuMnQty = NumberUtils.subtract(q, sum);
        } else {
          // tn_qty dosage p_qty 都是整数时 按整数分配
          boolean isIntFlag = CoreUtils.isInteger(
              String.valueOf(mnMtrlRow.getObject("tn_qty")))
              && CoreUtils.isInteger(String.valueOf(mnMtrlRow.getObject("dosage")))
              && CoreUtils.isInteger(String.valueOf(bsMoDb.getObject("p_qty")));

          boolean totalSkuQtyIsZero = NumberUtils.equal(totalSkuQty, BigDecimal.ZERO);

          // sku_mn_qty / total_sku_qty 从之前值按比例调整
          if (totalSkuQtyIsZero) {
            newSkuMnQty = BigDecimal.ZERO;
          } else if (isIntFlag) {
            // Integer mode applies only when tn_qty, dosage and p_qty all pass
            // CoreUtils.isInteger. Otherwise the division uses the QTY column precision; both
            // modes round down.
            newSkuMnQty = NumberUtils
                .divide(NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"), q),
                    totalSkuQty, 0, RoundingMode.DOWN);
          } else {
            newSkuMnQty = NumberUtils.divide(
                NumberUtils.multiply(curOpts.getNumeric("sku_mn_qty"), q),
                totalSkuQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
          }
        }
        // 累计已分配的数量
        sum = NumberUtils.add(sum, newSkuMnQty);

        // 更新到数据库
        DataRow updateOptsRow = DataRowImpl.create();
        updateOptsRow.setObject("sku_mn_qty", newSkuMnQty);
        // The old sku_mn_qty is sent together with the key columns org_code, mn_code, seq and
        // sub_seq.
        BsUtils.setOldColumnCodeAndValueFromRow(updateOptsRow, curOpts,
            "sku_mn_qty", "org_code", "mn_code", "seq", "sub_seq");

        masterDaoHelper.updateTable("bs_mn_opts", updateOptsRow);
      }
    }
  }

  /**
   * Returns the points of point_del that appear in no other slot's point_str for the same order
   * and main material. A slot counts as other when any of dev, sub or pos differs. Example:
   * point_del "R1,R2" and another slot holding "R2, R5" give the set {R2,R5}, so the result is
   * [R1]. Spaces are stripped from the other slots' points but not from point_del, and duplicates
   * in point_del are kept.
   */
  private List<String> getPointDelable(DataRow params) {
    String devCode = params.getString("dev_code");
    String subCode = params.getString("sub_code");
    String posCode = params.getString("pos_code");
    String pointDel = params.getString("point_del");
    // An empty point_del yields an empty list, so no point is deletable.
    if (params.existsAndIsEmpty("point_del")) {
      return Lists.newArrayList();
    }
    List<String> pointDelList = Arrays.asList(pointDel.split(","));
    // 查询同一主料在各机台位上的点位
    DataRow mtrllocParam = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params,
        "org_code", "mo_code", "main_code");
    mtrllocParam.setString("point_str_notnull", "y");
    DataTable moMtrllocTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
    // 机台机台位和本机台位不一致就是其他机台位
    List<DataRowImpl> otherPosList = new ArrayList<>(16);
    if (moMtrllocTable.isNotEmpty()) {
      otherPosList = moMtrllocTable.stream()
          .filter(el -> !devCode.equals(el.getString("dev_code"))
              || !subCode.equals(el.getString("sub_code"))
              || !posCode.equals(el.getString("pos_code")))
          .collect(Collectors.toList());
    }
    // 分割为单独的用位 然后set
    Set<String> pointSet = otherPosList.stream().flatMap(
        obj -> Arrays.asList(obj.getString("point_str").replaceAll(" ", "").split(",")).stream())
        .collect(Collectors.toSet());

    // 不被其他机台位占用的点位才可删除
    List<String> result = new ArrayList<>(16);
    for (String point : pointDelList) {
      if (!pointSet.contains(point)) {
        result.add(point);
      }
    }
    return result;
  }

  /**
   * Removes every listed point from all bs_mo_mtrlloc rows at the slot, whatever their material,
   * without checking other slots. Each row's dosage and top/bottom dosages are then recomputed
   * from the remaining points and the product's CAD points. Example: "R1,R2,R3" minus "R2" becomes
   * "R1,R3". Returns the update rows in query order.
   */
  private List<DataRow> updateMoMtrlloc(DataRow params, DataRow bsMoDb) {
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    String pointDel = params.getString("point_del");
    List<DataRow> updateMoMtrllocList = new ArrayList<>(16);


    DataRow mtrllocParam = DataRowImpl.create();
    // 这里处理的是bs_mo_mtrlloc的机台机台位
    mtrllocParam.setString("org_code", orgCode);
    mtrllocParam.setString("mo_code", moCode);
    mtrllocParam.setString("dev_code", params.getString("dev_code_new"));
    mtrllocParam.setString("sub_code", params.getString("sub_code_new"));
    mtrllocParam.setString("pos_code", params.getString("pos_code_new"));
    //
    DataTable moMtrllocPosTable = smtMoMtrllocAdjCommonService
        .queryMoMtrllocByMoDevSubPos(mtrllocParam);

    // The CAD points are loaded once per call by prod_code and reused for every slot row.
    DataRow cadPointParam = DataRowImpl.create();
    cadPointParam.setObject("org_code", orgCode);
    cadPointParam.setObject("prod_code", bsMoDb.getObject("prod_code"));
    //
    DataTable cadPointTable = smtMoMtrllocAdjCommonService.queryBsCadPoint(cadPointParam);

    List<String> pointDelList = Arrays.asList(pointDel.split(","));
    for (DataRow moMtrllocRow : moMtrllocPosTable.getRows()) {
      DataRow updateRow = DataRowImpl.create();

      String pointStr = moMtrllocRow.getString("point_str");
      List<String> pointStrList = Arrays.asList(pointStr.split(","));

      List<String> oldPointStrList = new ArrayList<>(pointStrList);
      // 从原点位中去掉删除的点位
      oldPointStrList.removeAll(pointDelList);
      String newPointStr = oldPointStrList.stream()
          .collect(Collectors.joining(","));

      // 按剩余点位重新计算用量
      DataRow pointDosageInfo = smtMoMtrllocAdjCommonService
          .getPointStrDosageInfo(oldPointStrList, cadPointTable);

      updateRow.setObject("dosage", pointDosageInfo.getObject("dosage"));
      // 更新点位
      updateRow.setObject("point_str", newPointStr);

      // 重新计算顶面和底面的用量
      updateRow.setObject("top_dosage", pointDosageInfo.getObject("top_dosage"));
      updateRow.setObject("bot_dosage", pointDosageInfo.getObject("bot_dosage"));

      // mtrlloc_id and the old dosage values go along with the new values.
      BsUtils.setOldColumnCodeAndValueFromRow(updateRow, moMtrllocRow, "mtrlloc_id",
          "dosage", "top_dosage", "bot_dosage");
      masterDaoHelper.updateTable("bs_mo_mtrlloc", updateRow);
      updateMoMtrllocList.add(updateRow);
    }
    return updateMoMtrllocList;
  }

  /**
   * Column mapping: dosage_del goes to dosage, point_del to point_str, mnmtrl_decre to
   * adj_user_qty, and recom_mnmtrl_decre to remark. This is the first write made by delPoint.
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
    // 来自于bs_mo_mtrlloc
    insertAdjRow.setObject("mtrl_code", params.getObject("main_code"));
    insertAdjRow.setObject("dev_code_new", params.getObject("dev_code_new"));
    insertAdjRow.setObject("sub_code_new", params.getObject("sub_code_new"));
    insertAdjRow.setObject("pos_code_new", params.getObject("pos_code_new"));
    insertAdjRow.setObject("dosage", params.getObject("dosage_del"));
    insertAdjRow.setObject("point_str", params.getObject("point_del"));
    // 定额用量
    insertAdjRow.setObject("adj_user_qty", params.getObject("mnmtrl_decre"));
    // 推荐用量
    insertAdjRow.setObject("remark", params.getObject("recom_mnmtrl_decre"));
    if (params.existsAndNotEmpty("adj_cause")) {
      // 调整原因
      insertAdjRow.setObject("adj_cause", params.getObject("adj_cause"));
    }
    //
    String auditUser = requestHelper.getUser().getUserCode();
    // A supplied audit_user is recorded as given and skips the URL check. Without one, the current
    // user is recorded and checkUrl("confirm", orgCode) runs first.
    if (params.existsAndNotEmpty("audit_user")) {
      auditUser = params.getString("audit_user");
    } else {
      // 这里直接检查一下是否有权限
      authorityHelper.checkUrl("confirm", orgCode);
    }

    // 调整人
    insertAdjRow.setObject("audit_user", auditUser);
    //
    masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", insertAdjRow);
  }

  /**
   * Validates only when point_del is given. The slot must have bs_mo_mtrlloc rows, and one of them
   * must have a point_str exactly equal to point_old. The comparison is on the whole string, so
   * "R1,R2" does not match "R2,R1". Either failure throws smt.msg.0436 with the dev and pos codes.
   * The confirmation prompt is then built from the adj_type display name and handed to
   * authorConfirm together with result.
   */
  public DataRow checkDelPoint(DataRow params, DataRow result) {
    // 这里有个校验主用位的 所以point_old必填
    checkHelper.checkDataRow(params,
        new String[] { "org_code", "mo_code", "adj_type", "dev_code_new",
                "sub_code_new", "pos_code_new", "point_old" },
        3L);
    //
    String orgCode = params.getString("org_code");
    String moCode = params.getString("mo_code");
    String adjType = params.getString("adj_type");
    //
    StringBuilder messageBuil = new StringBuilder();
    // 校验机台位及其原点位
    if (params.existsAndNotEmpty("point_del")) {
      DataRow mtrllocParam = DataRowImpl.create();
      mtrllocParam.setString("org_code", orgCode);
      mtrllocParam.setString("mo_code", moCode);
      mtrllocParam.setString("dev_code", params.getString("dev_code_new"));
      mtrllocParam.setString("sub_code", params.getString("sub_code_new"));
      mtrllocParam.setString("pos_code", params.getString("pos_code_new"));
      //
      DataTable moMtrllocPosTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
      if (moMtrllocPosTable.isEmpty()) {
        throw new BusinessException(
            messageHelper.getAsFormat("smt.msg.0436",
                new Object[] { params.getString("dev_code_new"),
                    params.getString("pos_code_new") }));
      }
      Optional<DataRowImpl> opt = moMtrllocPosTable.stream()
          .filter(e -> params.getString("point_old").equals(e.getString("point_str")))
          .findAny();
      if (!opt.isPresent()) {
        throw new BusinessException(
            messageHelper.getAsFormat("smt.msg.0436",
                new Object[] { params.getString("dev_code_new"),
                    params.getString("pos_code_new") }));
      }
    }

    String adjMsg = columnMapHelper.getColumnValueName("adj_type", adjType);
    messageBuil.append(messageHelper.getAsFormat("common.ui.prompt.operator.ask",
        new Object[] { adjMsg }));
    smtMoMtrllocAdjCommonService.authorConfirm(messageBuil, result, params);
    //
    return result;
  }

  /**
   * 根据入参 (点位删除)查询本阶机台位主用的bs_mo_mtrlloc
   * 繁体工单同时查询可调整的子阶
   * 
   * @param params
   * @return
   */
  public DataRow queryMoMtrllocOfDelPoint(DataRow params) {
    // Assembles the data shown before a point deletion. It loads the bs_mo row, the slot's main
    // bs_mo_mtrlloc (the first is_main "y" row), sub order options for complex orders, the sum of
    // bs_mo_prog t_qty, the slot's distinct points and tn_qty. main_code and point_old are
    // returned so the caller can pass them back to delPoint and checkDelPoint.
    checkHelper.checkDataRow(params,
        new String[] { "org_code", "mo_code", "dev_code_new",
            "sub_code_new", "pos_code_new" },
        3L);

    DataRow result = DataRowImpl.create();
    DataRow p = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(p, params, "org_code", "mo_code");
    DataRow bsMoDb = checkHelper.checkData("bs_mo", p, 9L);

    // 查询本机台位的主用
    DataRow mtrllocParam = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params,
        "org_code", "mo_code");
    // 约定dev_code_new是必填
    mtrllocParam.setString("dev_code", params.getString("dev_code_new"));
    mtrllocParam.setString("sub_code", params.getString("sub_code_new"));
    mtrllocParam.setString("pos_code", params.getString("pos_code_new"));
    // 以防万一 查询的是主用
    mtrllocParam.setString("is_main", "y");
    DataTable moMtrllocPosMainTable = smtMoMtrllocAdjCommonService.queryMoMtrlloc(mtrllocParam);
    // The slot must have a main row; an empty table makes get(0) throw.
    DataRow moMtrllocPosMain = moMtrllocPosMainTable.get(0);

    DataRow extParams = DataRowImpl.create();
    // 当前机台位主用的bs_mo_mtrlloc
    extParams.setObject("mo_mtrlloc_pos_main", moMtrllocPosMain);
    // bs_mo_db
    extParams.setObject("bs_mo_db", bsMoDb);
    if ("y".equals(bsMoDb.getString("is_complex_mo"))) {
      this.dealComplex(params, extParams, result);
    }

    /* bs_mo_prog */
    p.clear();
    BsUtils.setColumnCodeAndValueFromRow(p, params, "org_code", "mo_code");
    DataTable moProgTable = smtMoMtrllocAdjCommonService.queryBsMoProg(p);

    // 展示内容的信息
    BigDecimal tQty = moProgTable.stream().map(e -> e.getNumeric("t_qty"))
        .reduce(BigDecimal.ZERO, BigDecimal::add);
    result.setNumeric("t_qty", tQty);
    // 可用的点位
    List<String> useablePointList = this.getMoUseablePoint(params, extParams);
    result.setObject("useable_point_list", useablePointList);

    /* bs_mn_mtrl */
    p.clear();
    // 本阶
    p.setString("org_code", bsMoDb.getString("org_code"));
    p.setString("mo_code", bsMoDb.getString("mo_code"));
    p.setString("main_code", moMtrllocPosMain.getString("main_code"));
    DataTable bsMnMtrlTable = smtMoMtrllocAdjCommonService.queryBsMnMtrl(p);
    // The dosage comes from the first bs_mn_mtrl row returned, whatever its seq or is_main value.
    // Example: p_qty 100 and dosage 2 give tn_qty 200.
    BigDecimal dosage = bsMnMtrlTable.get(0).getNumeric("dosage");
    // 定额用量按 p_qty * dosage 计算
    BigDecimal pQty = bsMoDb.getNumeric("p_qty");
    BigDecimal tnQty = NumberUtils.multiply(pQty, dosage);
    result.setObject("tn_qty", tnQty);

    // 这个搞出来主要是为了通过main_code能得到ds_sub_mo的主用位
    result.setString("main_code", moMtrllocPosMain.getString("main_code"));
    result.setString("main_name", moMtrllocPosMain.getString("main_name"));
    result.setString("point_old", moMtrllocPosMain.getString("point_str"));

    return result;
  }

  /**
   * Lists the sub orders whose mo has complex_mo_code equal to this order and whose bs_mn_mtrl for
   * the main material has points. Phase parameter bsp0001 decides the filter: 1 means tn_qty_s >
   * 0, anything else means tn_qty > 0. Each row also carries dosage, point_str and smt_tn_del_qty
   * as 0/null columns, the same fields dealSingleSubMoBsMnMtrlAndOpts later reads from ds_sub_mo.
   * sub_max_qty is the sub order's tn_qty.
   */
  private void dealComplex(DataRow params, DataRow extParams, DataRow result) {
    DataRow moMtrllocPosMain = extParams.getObject("mo_mtrlloc_pos_main", DataRow.class);
    DataRow bsMoDb = extParams.getObject("bs_mo_db", DataRow.class);
    // 查询含有本主料且有点位的子阶及其数量
    String extSql = "";
    // 按阶段参数bsp0001决定按tn_qty_s还是tn_qty过滤子阶
    int assignMtrl = bsPhasePrmService.getInt(params.getString("org_code"), bsMoDb.getString("phase_code"), "bsp0001", true);
    if(1 == assignMtrl) {
      extSql = " and b.tn_qty_s>0 ";
    }else {
      extSql = " and b.tn_qty>0 ";
    }
    String sql = "select a.global_id,a.mo_code,a.erp_mo,a.prod_code,a.p_qty,0 dosage,null point_str,0 smt_tn_del_qty,\n"
        + "b.main_code,b.point_str point_str_1, b.tn_qty sub_max_qty\n"
        + "from bs_mo a \n"
        + "inner join bs_mn_mtrl b on a.org_code=b.org_code and a.mo_code=b.mn_code\n"
        + "where a.org_code=:org_code \n"
        + "and a.complex_mo_code =:mo_code\n"
        + "and b.mtrl_code=:main_code\n"
        + "and length(b.point_str)>0\n"
        + extSql;
    DataRow p = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(p, params, "org_code", "mo_code");
    p.setString("main_code", moMtrllocPosMain.getString("main_code"));
    DataTable subMoQtyTable = masterDaoHelper.select(sql, p);
    // 子阶主用位和本阶主用的交集才能用位
    String mtrllocPointStr = moMtrllocPosMain.getString("point_str");
    List<String> mtrllocPointList = Arrays.asList(mtrllocPointStr.split(","));
    // Rows are removed through the iterator so the table can shrink while it is being traversed.
    // Each kept row has point_str_1 narrowed to its points shared with the main slot, deduplicated
    // and in the sub order's original order. Example: main "R1,R2,R3" and sub "R3,R4,R3" give
    // "R3"; with no common point the row is dropped.
    Iterator<DataRowImpl> it = subMoQtyTable.iterator();
    while (it.hasNext()) {
      DataRow subMo = it.next();
      if (subMo.notExistsOrIsEmpty("point_str_1")) {
        // 其实走不到这
        it.remove();
        continue;
      }
      String subMoPointStr = subMo.getString("point_str_1");
      List<String> subMoPointList = Arrays.asList(subMoPointStr.split(","));
      List<String> subUseablePointList = new ArrayList<>(16);
      for (String subMoPoint : subMoPointList) {
        if (mtrllocPointList.contains(subMoPoint) && !subUseablePointList.contains(subMoPoint)) {
          subUseablePointList.add(subMoPoint);
        }
      }
      if (subUseablePointList.size() == 0) {
        // 子阶没有可用的位进行调整 那不能用
        it.remove();
        continue;
      }
      // 只保留可用的点位
      String newPointStr = subUseablePointList.stream()
          .collect(Collectors.joining(","));
      subMo.setString("point_str_1", newPointStr);
      subMo.setObject("sub_useable_point_list", subUseablePointList);
    }

    // 可调整的子阶及其可用点位
    result.setObject("sub_mo_qty_datatable", subMoQtyTable);
  }

  /**
   * 获取可用位
   * 
   * @param params
   * @param extParams 含本机台位主用的bs_mo_mtrlloc
   * @return
   */
  private List<String> getMoUseablePoint(DataRow params, DataRow extParams) {
    // Returns the main slot's points without duplicates in their original order, or an empty list
    // when point_str is missing.
    DataRow moMtrllocPosMain = extParams.getObject("mo_mtrlloc_pos_main", DataRow.class);
    List<String> list = new ArrayList<>();
    if (moMtrllocPosMain.notExistsOrIsEmpty("point_str")) {
      return list;
    }
    String pointStr = moMtrllocPosMain.getString("point_str");
    //
    List<String> pointList = Arrays.asList(pointStr.split(","));
    list = pointList.stream().distinct().collect(Collectors.toList());
    return list;
  }

  /**
   * 获取删除的位点信息(重复的,不可删除的 之类的)
   * 
   * @param params
   * @return
   */
  public DataRow getPointInfoOfDelPoint(DataRow params) {
    // Lists, once each, the points of point_del that getPointDelable rejects because another slot
    // of the same material uses them. Example: point_del "R1,R2,R2" with R2 held elsewhere gives
    // repeat_point_list [R2]. msg is then formatted from smt.msg.0427 with main_code, count 1 and
    // "R2". msg stays null when every point is deletable.
    checkHelper.checkDataRow(params,
        new String[] { "org_code", "mo_code", "dev_code_new",
            "sub_code_new", "pos_code_new", "main_code", "point_del" },
        3L);

    String pointDel = params.getString("point_del");
    List<String> pointDelList = Arrays.asList(pointDel.split(","));

    DataRow p = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(p, params, "org_code", "mo_code",
        "main_code", "point_del");
    p.setString("dev_code", params.getString("dev_code_new"));
    p.setString("sub_code", params.getString("sub_code_new"));
    p.setString("pos_code", params.getString("pos_code_new"));
    List<String> pointDelableList = this.getPointDelable(p);

    // 不在里面 就得报错
    List<String> repeatPointList = new ArrayList<>(16);
    for (String point : pointDelList) {
      if (!pointDelableList.contains(point) && !repeatPointList.contains(point)) {
        repeatPointList.add(point);
      }
    }
    String msg = null;
    if (repeatPointList.size() > 0) {
      String repeatPointStr = repeatPointList.stream()
          .collect(Collectors.joining(","));
      msg = messageHelper.getAsFormat("smt.msg.0427",
          new Object[] { params.getString("main_code"),
              repeatPointList.size(), repeatPointStr });
    }
    DataRow result = DataRowImpl.create();
    result.setString("msg", msg);
    result.setObject("repeat_point_list", repeatPointList);
    //
    return result;
  }

}
