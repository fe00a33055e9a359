/*
 * Builds the SMT whole-MO material preparation list for LPN-managed materials, and checks scanned
 * LPNs against the MO placement table. getMpMnMtrlDtTableForSmtMoWholeMp loads placement, demand
 * and outbound rows for every MO joined through temp_mo and screens them. It spreads each MO
 * main-material quantity over placement positions by dosage, can merge demand across the MOs of a
 * group by material or by position, and returns the positions still short. Helpers pass state
 * through keys on params (loc_row, mpwork_sku_row, backup_mtrlloc_data,
 * main_merge_result_data_row, record_merge_mo_main) and through relation rows written in one step
 * and reread in later ones, so the call order in that method matters.
 */
package com.renvevex.ims.common.service.wms.mompmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import java.math.BigDecimal;
import java.util.stream.Collectors;
import java.util.Map;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import java.util.Comparator;

/**
 * Whole-MO variant of the LPN preparation service. isCalcWholeData reports true. The overrides
 * below switch between a group view and a single-MO view through showAllMoDateTableInfo: in the
 * group view messages and queries use mo_grp, and in the single-MO view they use mo_code.
 */
public class WmsMoMpForSmtWholeByLpnService extends BaseWmsMoMpForSmtByLpnService {
   private static final Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtWholeByLpnService.class);

   /**
    * Entry for the third selection table. The three mandatory keys are checked on the caller's row
    * first. The status default and every state key the whole-MO calculation stores are then
    * written to a fresh copy, and the copy is what the pipeline receives.
    */
   public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
      this.checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code"}, 3L);
      // Working on tableParams keeps show_mtrl_mp_stat, the rewritten mo_code and the many state
      // objects set during the calculation off the caller's row.
      DataRow tableParams = DataRowImpl.create();
      tableParams.addAll(params);
      // Default status filter: StringUtils.join of {0, 1, 3} with a comma gives the string
      // "0,1,3". A non-empty value supplied by the caller is kept unchanged.
      if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
         tableParams.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[]{0, 1, 3}, ","));
      }

      this.setSelectTableThirdAttr(tableParams);
      // Only an explicit "n" in check_mo runs the MO selection check. getStringOrDefaultBlank
      // turns a missing key into a blank string, so a missing key skips the check, just as any
      // other value does.
      if ("n".equals(this.getStringOrDefaultBlank(params, "check_mo"))) {
         this.checkStepSelectMoCode(tableParams);
      }

      return this.getMpMnMtrlDtTableForSmtMoWholeMp(tableParams);
   }

   /**
    * Plain entry without the required-key check and without the status default. It only copies
    * params so that the calculation's state keys stay off the caller's row.
    */
   @Override
   public DataTable getMpMnMtrlDtTable(DataRow params) {
      DataRow tableParams = DataRowImpl.create();
      tableParams.addAll(params);
      return this.getMpMnMtrlDtTableForSmtMoWholeMp(tableParams);
   }

   /**
    * Loads the placement rows for the scanned LPN's material within the temp_mo set. It writes
    * lpn_id and mtrl_code from the LPN stock row into params itself, so :mtrl_code in the query is
    * the LPN's material. It throws when no in-scope MO places that material.
    */
   @Override
   protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
      DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
      params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
      params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
      // mo_grp is copied to blindParams before it may be removed from params. getFinalBlindList
      // can therefore still compare a lock's group even in the single-MO view, where mo_grp is
      // dropped before addTempQuerySql builds the temp_mo part of the query.
      blindParams.setString("mo_grp", params.getString("mo_grp"));
      if (!this.showAllMoDateTableInfo(params)) {
         params.remove("mo_grp");
      }

      StringBuilder query = new StringBuilder();
      // addTempQuerySql puts the SQL that defines temp_mo in front of the select. The inner join
      // below therefore limits placement rows to the MOs that this SQL selects from params.
      this.addTempQuerySql(params, query);
      query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
      query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
      query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
      query.append(",bs_mo_mtrlloc.sku_code  \n");
      query.append("from bs_mo_mtrlloc\n");
      query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
      query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
      DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
      // An empty result means no in-scope MO places this material. The message names the group in
      // the group view and the MO otherwise. params still holds mo_grp in the group branch,
      // because it is removed only in the single-MO view.
      if (dataTable.isEmpty()) {
         if (this.showAllMoDateTableInfo(params)) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1222", new Object[]{lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_grp")}));
         } else {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1220", new Object[]{lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), params.getString("mo_code")}));
         }
      } else {
         return dataTable;
      }
   }

   /**
    * Decides which placement row a scanned LPN is offered first. A locked queue entry tied to the
    * current MO, or to the saved group, wins: one row built from the lock is appended and the
    * method returns. Otherwise the blind row that matches the currently selected table row is put
    * at the head of blindList.
    */
   @Override
   protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
      DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
      DataRow lpnLockQueue = this.wmsSwhDevService.getOneLockedQueueByLpnId(params);
      if (lpnLockQueue != null) {
         // The group is compared only when one was saved; otherwise the lock must match by MO.
         boolean isMoLock = lpnLockQueue.getString("ref_code").equals(params.getString("mo_code")) || (StringUtils.isNotEmpty(blindParams.getString("mo_grp")) && StringUtils.equals(lpnLockQueue.getString("mo_grp"), blindParams.getString("mo_grp")));
         if (isMoLock) {
            // The lock row takes its MO from the lock's ref_code and its main, device, sub and
            // position codes from the lock, while the material comes from the LPN stock row. The
            // method then returns, so the reordering below is skipped.
            DataRow lockRow = DataRowImpl.create();
            lockRow.setString("mo_code", lpnLockQueue.getString("ref_code"));
            lockRow.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
            lockRow.setString("main_code", lpnLockQueue.getString("main_code"));
            lockRow.setString("dev_code", lpnLockQueue.getString("dev_code"));
            lockRow.setString("sub_code", lpnLockQueue.getString("sub_code"));
            lockRow.setString("pos_code", lpnLockQueue.getString("pos_code"));
            blindList.add(lockRow);
            return;
         }
      }

      // With no matching lock, the selected table row's key over six fields (MO, device, sub,
      // position, main, material) is compared with the same six-field key of every blind row. Both
      // keys use the same field order, so equal values give equal keys.
      DataRow selMpMtrlTableRow = this.getSelectTableRow(params);
      String selectKey = this.getKey(selMpMtrlTableRow, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code", "mtrl_code"});
      DataRow oneRow = blindList.stream().filter((blindRow) -> {
         String thisKey = this.getKey(blindRow, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code", "mtrl_code"});
         return StringUtils.equals(selectKey, thisKey);
      }).findAny().orElse(null);
      // add(0, ...) inserts the found row at the front without removing it, so the same row object
      // sits at index 0 and at its earlier index. With no match the order of blindList is
      // unchanged.
      if (oneRow != null) {
         blindList.add(0, oneRow);
      }

   }

   /**
    * In the group view, checks that the scanned LPN may serve at least one placement of its
    * material among the in-scope MOs. The match is by lot, by SKU or by both, according to type.
    * In the single-MO view it returns at once without any check.
    */
   @Override
   protected void throwMoGrpNotUseLpn(DataRow lpnStockRow, DataRow params, String type) {
      if (!this.showAllMoDateTableInfo(params)) {
         return ;
      } else {
         StringBuilder query = new StringBuilder();
         this.addTempQuerySql(params, query);
         // Same placement query as getMtrlDtForBlind, plus an inner join to bs_mn_opts on MO (as
         // mn_code), material and SKU. That join supplies the lotno each row is compared with, and
         // placements without a bs_mn_opts row drop out of the result.
         query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
         query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
         query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
         query.append(",bs_mo_mtrlloc.sku_code,bs_mn_opts.lotno  \n");
         query.append("from bs_mo_mtrlloc\n");
         query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
         query.append("inner join bs_mn_opts on bs_mo_mtrlloc.org_code =bs_mn_opts.org_code and bs_mo_mtrlloc.mo_code =bs_mn_opts.mn_code and bs_mo_mtrlloc.mtrl_code =bs_mn_opts.mtrl_code and bs_mo_mtrlloc.sku_code =bs_mn_opts.sku_code\n");
         query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
         DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
         if (dataTable.isEmpty()) {
            throw new BusinessException(this.getThrowMoGrpNotUseLpnMsg(lpnStockRow, params, type));
         } else {
            // existsRow caches SKU pairs already tested. An empty bsGetDiffSkuValue result ends
            // the search as a match. A non-empty result stores "n" under the pair key, so later
            // rows with the same target SKU skip the service call and count as no match.
            DataRow existsRow = CaseSensitiveDataRowImpl.create();
            boolean hasMatch = false;
            // Type all needs both tests: the row's lot must equal the LPN's lot before the SKU
            // pair is checked. For example, an LPN with lot L1 and SKU S1 passes on a row with lot
            // L1 and SKU S2 when bsGetDiffSkuValue returns no rows for S2 and S1.
            if ("all".equals(type)) {
               hasMatch = dataTable.stream().anyMatch((row) -> {
                  if (!StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno"))) {
                     return false;
                  } else {
                     DataRow inParams = DataRowImpl.create();
                     inParams.setString("aorg_code", params.getString("org_code"));
                     inParams.setString("amtrl_code", params.getString("mtrl_code"));
                     inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                     inParams.setString("ato_sku_code", row.getString("sku_code"));
                     // The cache key uses only the target and source SKU. Organisation and
                     // material are the same for every row of this query (both bound from params),
                     // so the two SKUs are enough to identify the pair.
                     String key = this.getKey(inParams, new String[]{"ato_sku_code", "afm_sku_code"});
                     if (existsRow.exists(key)) {
                        if ("y".equals(existsRow.getString(key))) {
                           return true;
                        }
                     } else {
                        DataTable skuDataTable = this.bsService.bsGetDiffSkuValue(inParams);
                        if (skuDataTable.isEmpty()) {
                           return true;
                        }

                        existsRow.setString(key, "n");
                     }

                     return false;
                  }
               });
            } else if ("sku".equals(type)) {
               // Type sku drops the lot test: any row whose SKU pair passes the service check is
               // enough.
               hasMatch = dataTable.stream().anyMatch((row) -> {
                  DataRow inParams = DataRowImpl.create();
                  inParams.setString("aorg_code", params.getString("org_code"));
                  inParams.setString("amtrl_code", params.getString("mtrl_code"));
                  inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                  inParams.setString("ato_sku_code", row.getString("sku_code"));
                  String key = this.getKey(inParams, new String[]{"ato_sku_code", "afm_sku_code"});
                  if (existsRow.exists(key)) {
                     if ("y".equals(existsRow.getString(key))) {
                        return true;
                     }
                  } else {
                     DataTable skuDataTable = this.bsService.bsGetDiffSkuValue(inParams);
                     if (skuDataTable.isEmpty()) {
                        return true;
                     }

                     existsRow.setString(key, "n");
                  }

                  return false;
               });
            } else if ("lotno".equals(type)) {
               // Type lotno compares lots only. StringUtils.equals treats two null lots as equal,
               // so an LPN without a lot matches a row without a lot.
               hasMatch = dataTable.stream().anyMatch((row) -> {
                  return StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno"));
               });
            }

            // Any type other than all, sku or lotno leaves hasMatch false and therefore also ends
            // in the exception, with the text that getThrowMoGrpNotUseLpnMsg builds for that type.
            if (!hasMatch) {
               throw new BusinessException(this.getThrowMoGrpNotUseLpnMsg(lpnStockRow, params, type));
            }
         }
      }
   }

   /**
    * In the group view a lock held by another MO of the same group is accepted. In the single-MO
    * view it is rejected with wms.msg.1202.
    */
   @Override
   protected void checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(DataRow params) {
      if (!this.showAllMoDateTableInfo(params)) {
         throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1202", new Object[0]));
      }
   }

   /**
    * The device is checked only when dev_code is given. The two flag values passed to checkData
    * differ between the group view and the single-MO view and are used as they stand.
    */
   @Override
   protected void checkStepSelectMoCodeForDevCode(DataRow params) {
      if (params.existsAndNotEmpty("dev_code")) {
         if (this.showAllMoDateTableInfo(params)) {
            this.checkHelper.checkData("bs_dev", params, 16777225L);
         } else {
            this.checkHelper.checkData("bs_dev", params, 1099511627785L);
         }
      }

   }

   /**
    * When sub_code is given, confirms that a placement row exists for the device and sub code
    * within the group or within the current MO. It throws the matching message otherwise. The
    * query binds :dev_code in both variants.
    */
   @Override
   protected void checkStepSelectMoCodeForSubCode(DataRow params) {
      if (params.existsAndNotEmpty("sub_code")) {
         StringBuilder query = new StringBuilder();
         query.append("select 1 \n");
         query.append("from bs_mo_mtrlloc \n");
         query.append("left join bs_mo on bs_mo_mtrlloc.org_code =bs_mo.org_code and bs_mo_mtrlloc.mo_code =bs_mo.mo_code\n");
         query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.dev_code=:dev_code \n");
         query.append("and bs_mo_mtrlloc.sub_code=:sub_code\n");
         // The group filter reads the left-joined bs_mo row. Because the where clause compares
         // bs_mo.mo_grp, a placement row whose MO has no bs_mo row cannot pass this variant.
         if (this.showAllMoDateTableInfo(params)) {
            query.append("and bs_mo.mo_grp =:mo_grp \n");
            if (!this.masterDaoHelper.hasData(query.toString(), params)) {
               throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1274", new Object[]{params.getString("dev_code"), params.getString("sub_code"), params.getString("mo_grp")}));
            }
         } else {
            query.append("and bs_mo_mtrlloc.mo_code =:mo_code \n");
            if (!this.masterDaoHelper.hasData(query.toString(), params)) {
               throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0594", new Object[]{params.getString("dev_code"), params.getString("sub_code"), params.getString("mo_code")}));
            }
         }
      }

   }

   /**
    * Fills defaults only for keys that are missing or null, so an empty string already present is
    * kept. The values 26 and EVT_WMS00031 are used as they stand.
    */
   @Override
   protected void checkStepSelectMoCodeAfter(DataRow params) {
      if (params.notExistsOrIsNull("opt_src_type")) {
         params.setInt("opt_src_type", 26);
      }

      if (params.notExistsOrIsNull("evt_code")) {
         params.setString("evt_code", "EVT_WMS00031");
      }

   }

   /**
    * Reports to the base class that this service calculates whole-MO data.
    */
   @Override
   protected boolean isCalcWholeData() {
      return true;
   }

   /**
    * Main whole-MO pipeline. The steps change shared objects: params gains state keys,
    * moMtrllocDtList is filtered in place, demand rows get new_tn_qty values and may get merged
    * main codes, and both group helpers overwrite params mo_code. The steps therefore have to run
    * in this order.
    */
   public DataTable getMpMnMtrlDtTableForSmtMoWholeMp(DataRow params) {
      logger.debug("excute 获取SMT整工单备料列表明细method:{}  ,start.", "getMpMnMtrlDtTableForSmtMoWholeMp");
      // Has to run first. It stores mpwork_sku_row on params, and the merge screening methods read
      // that row directly, so it must exist before they run. In rework mode it also throws before
      // any other query when no matching rework rows exist.
      DataRow mpworkSkuDataRow = this.getMpworkSkuAttr(params);
      DataRow storelocCodeDataRow = this.getMoMtrlStorelocCodeData(params);
      // Empty unless ob_rute is pos_code. In that case it maps mtrlloc_id to the device-model
      // position sequence, which is later copied into pos_seq on the shown rows.
      DataRow moDevCodePosSeqDataRow = this.getMoDevCodePosSeqData(params);
      // Throws wms.msg.1207 when the scope has no placement rows and wms.msg.0588 for a position
      // without a main row. It stores loc_row on params, which the demand screening below reads.
      List<DataRowImpl> moMtrllocDtList = this.getAllMoMtrllocDt(params);
      // isGetTableThird chooses between returning an empty table and throwing at each stage that
      // can come up empty. The same pattern repeats after screening, after the show calculation
      // and after the device filter.
      if (moMtrllocDtList.isEmpty()) {
         if (this.isGetTableThird(params)) {
            return new DataTable();
         }

         this.throwMoMpMnMtrlDtTableNullException(params);
      }

      DataTable mnMtrlDataTable = this.getAllMoMnMtrlDt(params);
      DataTable mnLpnOutDataTable = this.getAllMoMtrlOutData(params);
      // MOs come in pbdate order with params mo_code moved to the front. The group helpers take
      // this list from the front, one MO per recursion level, and remove each head as they go.
      List<String> moList = this.getAllMoData(params);
      // Reset on every call. The screening step stores the extra positions of tray placements
      // here, and addShowTrayMoMtrlloc reads them back after the show calculation to add those
      // positions to the list again.
      params.setObject("backup_mtrlloc_data", CaseSensitiveDataRowImpl.create());
      // Returns the kept demand rows and replaces the contents of moMtrllocDtList with the kept
      // placement rows. It throws when a placement row has no matching demand.
      List<DataRow> moMnMtrlDtList = this.screenMnMtrlAndMtrllocDtList(params, mnMtrlDataTable, moMtrllocDtList);
      if (moMnMtrlDtList.isEmpty()) {
         if (this.isGetTableThird(params)) {
            return new DataTable();
         }

         this.throwMoMpMnMtrlDtTableNullException(params);
      }

      // Normalises outbound rows the way demand rows are normalised (mo_code taken from mn_code,
      // SKU cleared when the material does not use SKUs), so the outbound relation keys line up
      // with the demand keys.
      this.screenMnLpnOutDataTable(params, mnLpnOutDataTable);
      // Copies main dosage, MO+main total demand and MO+main+material+SKU demand onto each demand
      // row as dosage, new_tn_qty_s and new_tn_qty. Both merge calculations read these fields.
      this.calcMnMtrlRelationQty(params, moMnMtrlDtList);
      this.addPcbAndAuxUseRowData(params);
      List<DataRowImpl> showMoMtrllocDtList = null;
      // Material merge applies only when mo_grp is set (see isMpCalcByMtrl). Otherwise quantities
      // are first spread over positions per MO, and with a group the position-level merge then
      // pools positions across MOs.
      boolean isCalcByMtrl = this.isMpCalcByMtrl(params);
      if (isCalcByMtrl) {
         logger.debug("策略按【wmsp0021 - 整工单备料合并模式】= 物料，合并工单 - start");
         // Fresh map from an MO+old-main key to the MO+main key it was merged into.
         // getMergeMoMainKey follows its links to the head of a merge chain, and it is reset for
         // every call.
         params.setObject("record_merge_mo_main", CaseSensitiveDataRowImpl.create());
         this.calcResultShowOrHideForMoGrpByMtrl(params, moMnMtrlDtList, moMtrllocDtList, moList);
         showMoMtrllocDtList = this.getResultForMergeTypeByMtrl(params, moMtrllocDtList, storelocCodeDataRow, moDevCodePosSeqDataRow);
         logger.debug("策略按【wmsp0021 - 整工单备料合并模式】= 物料，合并工单 - end");
      } else {
         // Spreads each MO+main demand over its positions by dosage before any show/hide decision.
         // The material path skips this step and computes shortages per position instead.
         this.calcMoMtrllocRelationQty(params, moMtrllocDtList);
         if (params.existsAndNotEmpty("mo_grp")) {
            if (params.notExists("mo_mn_mtrl_can_merge_list")) {
               params.setObject("mo_mn_mtrl_can_merge_list", new ArrayList<>());
            }

            showMoMtrllocDtList = this.calcResultShowOrHideForMoGrp(params, moMtrllocDtList, storelocCodeDataRow, moDevCodePosSeqDataRow, moList, moMnMtrlDtList);
         } else {
            showMoMtrllocDtList = this.calcResultShowOrHide(params, moMtrllocDtList, storelocCodeDataRow, moDevCodePosSeqDataRow);
         }
      }

      // Adds back, as copies of the shown tray row, the tray positions set aside during screening.
      // This runs before the device filter, so the copies are filtered and adjusted like every
      // other row.
      this.addShowTrayMoMtrlloc(params, showMoMtrllocDtList);
      if (showMoMtrllocDtList.isEmpty()) {
         if (this.isGetTableThird(params)) {
            return new DataTable();
         }

         this.throwMoMpMnMtrlDtTableNullException(params);
      }

      // Keeps only the current MO (in the single-MO view), the requested device and sub code, and
      // rework SKUs. Outside material mode it also raises each row's total_mn_qty by the mergeable
      // demand of other mains.
      this.screenDevAndSubCodeAndMpworkSkuAttr(params, showMoMtrllocDtList, mpworkSkuDataRow);
      if (showMoMtrllocDtList.isEmpty()) {
         if (this.isGetTableThird(params)) {
            return new DataTable();
         }

         this.throwMoMpMnMtrlDtTableNullException(params);
      }

      Collection<DataRowImpl> resultList = this.orderByResultList(params, showMoMtrllocDtList);
      DataTable result = this.getMpMnMtrlDtTableResult(resultList);
      logger.debug("excute 获取SMT整工单备料列表明细method:{}  ,end.", "getMpMnMtrlDtTableForSmtMoWholeMp");
      this.wmsGetMtrlMpTableDataApi(params, result);
      return result;
   }

   @Override
   public Integer getMtrlMpTableSrc() {
      return 2;
   }

   // Merge by material only for an MO group, when point material is not needed or wmsp0021 selects mode 2
   private boolean isMpCalcByMtrl(DataRow params) {
      boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);
      int wmsp0021 = this.wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);
      // Example: with mo_grp set and isPointMtrlNeed true, only wmsp0021 = 2 selects material
      // merge. With isPointMtrlNeed false, every wmsp0021 value does. Without mo_grp the result is
      // false whatever the strategies return.
      return params.existsAndNotEmpty("mo_grp") && (!isPointMtrlNeed || 2 == wmsp0021);
   }

    /**
     * 合并工单
     * 按物料进行合并
     * 按照LPN计算
     *
     * @param params 参数
     * @return 查询结果
     */
    private List<DataRowImpl> getResultForMergeTypeByMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList,
                                                          DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow) {
        // Relation rows read for display: demand per MO+main+material (the tn_qty key), and demand
        // and outbound per MO+main+material+SKU.
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        // Keeps rows that are LPN managed, allowed as PCB (mtrl_spcl 4) or auxiliary material (5)
        // for their MO, not of mtrl_spcl 2 or 3, and still short. A row that received no over_qty
        // reads as zero and drops out with the rows that are covered.
        return moMtrllocDtList.stream().filter(row -> {
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));
            if (1 != row.getInt("mg_type")) {
                logger.debug("删除：物料非LPN管理,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (2 != row.getInt("mtrl_spcl") && 3 != row.getInt("mtrl_spcl")) {
                // over_qty here is the position's share of the merged over quantity and is
                // negative when the position is short. Zero or more means nothing is left to
                // prepare there.
                if (NumberUtils.greaterEqual(getNumberOrDefaultZero(row, "over_qty"), BigDecimal.ZERO)) {
                    logger.debug("删除：物料已备够需求,data:{}", CoreUtils.objectToJson(row));
                    return false;
                }
                // Display fields are cleared and then refilled: storeloc_code from the MO+material
                // map, and pos_seq from mtrlloc_id, which stays null unless ob_rute is pos_code.
                row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
                String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
                if (storelocCodeDataRow.exists(storelocKey)) {
                    row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
                }
                if (moDevCodePosSeqDataRow.exists(row.getString("mtrlloc_id"))) {
                    row.setNumeric("pos_seq", moDevCodePosSeqDataRow.getNumeric(row.getString("mtrlloc_id")));
                }
                String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
                row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
                // loc_mn_qty already has outbound netted out (it is the position's remaining
                // shortage), so the position total is shown with zero outbound.
                row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
                row.setNumeric("total_loc_out_qty", BigDecimal.ZERO);
                String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
                row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
                return true;
            } else {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")),
                        CoreUtils.objectToJson(row));
                return false;
            }
        }).collect(Collectors.toList());
    }

    /**
     * 整包计算 - 按工单分组
     * 排位表
     *
     * @param params 参数
     */
    private void calcResultShowOrHideForMoGrpByMtrl(DataRow params, List<DataRow> moMnMtrlDtList,
                                                    List<DataRowImpl> moMtrllocDtList, List<String> moList) {
        // Handles one MO per call. The head of moList becomes params mo_code, its demand rows are
        // merged with partner rows of later MOs, and the call recurses on the other MOs' rows with
        // the head removed. params mo_code ends set to the last MO handled.
        if (!moList.isEmpty()) {
            params.setString("mo_code", moList.get(0));
        }
        List<DataRow> moMnMtrlCanMergeList = new ArrayList<>();
        // isInitCalc is true only on the call that creates mo_mn_mtrl_can_merge_list. It limits
        // mergeMoSameMtrlMainCode to a single run across all recursion levels.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        boolean isInitCalc = false;
        if (params.notExists("mo_mn_mtrl_can_merge_list")) {
            params.setObject("mo_mn_mtrl_can_merge_list", moMnMtrlCanMergeList);
            isInitCalc = true;
        }
        List<DataRow> curMoMnMtrlList = new ArrayList<>();
        List<DataRow> otherMoMnMtrlList = new ArrayList<>();
        // groupByMoMnMtrlList splits the demand rows into those of the head MO and all others. The
        // others are what the recursive call receives.
        groupByMoMnMtrlList(params, moMnMtrlDtList, curMoMnMtrlList, otherMoMnMtrlList);
        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        // With point material needed, screenOtherMoCanMergeMnMtrlList and
        // screenCurMoCanMergeMnMtrlList run once before the same-MO merge. Otherwise the
        // ForNotPointMtrl variants run twice: first to collect rows for same-MO main merging,
        // then, after the main codes are rewritten, to pair the head's mains with other MOs'
        // mains.
        if (isPointMtrlNeed) {
            screenOtherMoCanMergeMnMtrlList(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);
            screenCurMoCanMergeMnMtrlList(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow,
                    otherMoCanMergeDataRow);
            //合并其它工单需求数
            if (isInitCalc) {
                if (params.notExists("new_main_row")) {
                    params.setObject("new_main_row", CaseSensitiveDataRowImpl.create());
                }
                mergeMoSameMtrlMainCode(params);
            }
        } else {
            // First pass (false): rows that pass the exclusion checks are only appended to
            // mo_mn_mtrl_can_merge_list and flagged in curMoCanMergeDataRow. The partner maps stay
            // empty.
            screenOtherMoCanMergeMnMtrlListForNotPointMtrl(params, otherMoMnMtrlList, otherMoCanMergeDataRow,
                    otherMoMtrlSkuMergeRow, false);
            screenCurMoCanMergeMnMtrlListForNotPointMtrl(params, curMoMnMtrlList, curMoCanMergeDataRow,
                    otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow, false);
            //合并其它工单需求数
            if (isInitCalc) {
                if (params.notExists("new_main_row")) {
                    params.setObject("new_main_row", CaseSensitiveDataRowImpl.create());
                }
                // mergeMoSameMtrlMainCode rewrites main_code on the listed rows to new_main_
                // codes. It has to run between the passes, because the second pass keys its
                // partner maps by those rewritten codes.
                mergeMoSameMtrlMainCode(params);
            }

            // Second pass (true): other MOs' rows are indexed by MO+main and by material+SKU, and
            // each head row claims, under its cur_mo_merge key, the other MO mains that share its
            // material+SKU. On later recursive calls the first pass still appends rows to the
            // list, but no merge runs.
            screenOtherMoCanMergeMnMtrlListForNotPointMtrl(params, otherMoMnMtrlList, otherMoCanMergeDataRow,
                    otherMoMtrlSkuMergeRow, true);
            screenCurMoCanMergeMnMtrlListForNotPointMtrl(params, curMoMnMtrlList, curMoCanMergeDataRow,
                    otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow, true);
        }

        // One result row is shared by every recursion level through params. It holds the merged
        // over and demand quantities per MO+main, the allot_merge_other_mo_data list and the
        // second-round results.
        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();
        if (params.notExists("main_merge_result_data_row")) {
            params.setObject("main_merge_result_data_row", mainMergeResultDataRow);
        }else {
            mainMergeResultDataRow = params.getObject("main_merge_result_data_row",DataRow.class);
        }
        List<DataRow> notMergeList = new ArrayList<>();
        List<DataRow> mergeList = new ArrayList<>();
        // With the non-point screens, every head row that passed the exclusions is flagged, even
        // when no other MO carries its material. Flagged rows go to the merge calculation; the
        // rest take the per-MO shortage calculation.
        curMoMnMtrlList.forEach(row -> {
            if (curMoCanMergeDataRow.exists(row.getString("global_id"))) {
                mergeList.add(row);
            } else {
                notMergeList.add(row);
            }
        });

        if (!notMergeList.isEmpty()) {
            getResultForNotMergeMergeTypeByMtrl(params, notMergeList, moMtrllocDtList);
        }
        if (!mergeList.isEmpty()) {
            getResultForMnMtrlMergeTypeByMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
        }
        // moList is never empty here: getAllMoData puts params mo_code at index 0, and the
        // recursion below only happens while entries remain after this removal.
        moList.remove(0);
        // Recursion stops in the single-MO view, so only the head MO is merged. In both views the
        // final distribution over positions runs once, in the innermost call, after all merged
        // totals are recorded.
        if (!moList.isEmpty() && showAllMoDateTableInfo(params)) {
            calcResultShowOrHideForMoGrpByMtrl(params, otherMoMnMtrlList, moMtrllocDtList, moList);
        } else {
            calcMoMtrllocMergeTypeByMtrl(params, mainMergeResultDataRow, moMtrllocDtList);
            // Entries whose key starts with cur_mo_merge hold lists of MO+main strings; every
            // other entry holds other MOs' demand rows, and those rows are logged at debug level.
            if (logger.isDebugEnabled() && !otherMoCanMergeDataRow.isEmpty()) {
                otherMoCanMergeDataRow.forEach((key, list) -> {
                    if (!key.startsWith("cur_mo_merge")) {
                        for (DataRow dataRow : (List<DataRow>) list) {
                            logger.debug("不合并：物料需求表工单：{}，物料：{}，主料：{}，SKU：{}未找到匹配数据", dataRow.getString("mo_code"),
                                    dataRow.getString("mtrl_code"),
                                    dataRow.getString("main_code"),
                                    dataRow.getString("sku_code"));
                        }
                    }
                });
            }
        }
    }

    /**
     * 合并物料排位
     *
     * @param params                  参数
     * @param mainMergeResultDataRow  合并结果
     * @param moMtrllocDtList 排位表数据
     */
    private void calcMoMtrllocMergeTypeByMtrl(DataRow params, DataRow mainMergeResultDataRow,
                                              List<DataRowImpl> moMtrllocDtList) {
        // Three passes over all placement rows, each skipping rows already finished or outside the
        // single MO. The first totals dosage per merged group, the second allots one shortage
        // share per position, and the third writes total demand, over_qty and loc_mn_qty to each
        // remaining row.
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);
        DataRow dosageRow = CaseSensitiveDataRowImpl.create();
        DataRow totalDosageRow = CaseSensitiveDataRowImpl.create();
        DataRow newMainRow = params.notExistsOrIsNull("new_main_row") ? CaseSensitiveDataRowImpl.create() :
                params.getObject("new_main_row", DataRow.class);
        // 合并后的dosage
        moMtrllocDtList.forEach(row -> {
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }
            // Every material row at a position carries the main's dosage, because
            // getAllMoMtrllocDt copies it there. Each MO+main+position is therefore counted once;
            // otherwise a main with an alternate material at the same position would double that
            // position's weight.
            String existsDosageKey = getKey(row, new String[]{"mo_code", "main_code",
                    "dev_code", "sub_code", "pos_code"}, "exists");
            // 防止主料用量重复相加
            if (dosageRow.exists(existsDosageKey)) {
                return;
            }

            // Dosage is summed under the head of the merge chain, so the positions of all MOs
            // whose mains were merged into one group share a single dosage total.
            String mergeDosagekey = getMergeMoMainKey(recordMergeMoMainRow, row);
            // 合并后的dosage
            addQtyToRow(totalDosageRow, mergeDosagekey, row.getNumeric("dosage"));
            dosageRow.setString(existsDosageKey, "y");
        });

        DataRow allotDosageRow = CaseSensitiveDataRowImpl.create();
        DataRow allotQtyRow = CaseSensitiveDataRowImpl.create();
        moMtrllocDtList.forEach(row -> {
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }
            // One allocation per MO+device+sub+position+main. Further rows at the same position
            // (alternate materials) are skipped once the key is marked below.
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code",
                    "sub_code", "pos_code", "main_code"}, "exist");
            if (allotDosageRow.notExists(locMainMnExistsKey)) {
                // newMainRow is keyed by the plain concatenation of MO and main code, which is how
                // mergeMoSameMtrlMainCode writes it. Mains that were not merged keep their own
                // code as new_main_code.
                String oldMainKey = row.getString("mo_code") + row.getString("main_code");
                if (newMainRow.notExistsOrIsEmpty(oldMainKey)) {
                    row.setString("new_main_code", row.getString("main_code"));
                } else {
                    String newMainCode = newMainRow.getString(oldMainKey);
                    row.setString("new_main_code", newMainCode);
                }
                String moMtrlSkuOverQtyExistsKey = getKey(row, new String[]{"mo_code", "new_main_code"}
                        , "merge_mtrl_over_qty");
                // Merged over quantity (outbound minus demand) for the MO+main group. A
                // second-round value, when one was recorded, replaces it.
                BigDecimal overQty = getNumberOrDefaultZero(mainMergeResultDataRow, moMtrlSkuOverQtyExistsKey);

                String moMainOverQtyExistsTwoKey = getKey(row, new String[]{"mo_code", "new_main_code"}
                        , "two_merge_mtrl_over_qty");
                if (mainMergeResultDataRow.existsAndNotEmpty(moMainOverQtyExistsTwoKey)) {
                    overQty = getNumberOrDefaultZero(mainMergeResultDataRow, moMainOverQtyExistsTwoKey);
                }

                String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, row);
                // Not short: the position gets over_qty 0, which also makes the write-back pass
                // skip it. Its dosage counts as allotted, so the dosage still to be shared by the
                // rest of the group shrinks.
                if (NumberUtils.greaterEqual(overQty, BigDecimal.ZERO)) {
                    row.setNumeric("over_qty", BigDecimal.ZERO);
                    // 统计已处理的用量，保证未处理的用量能少一点
                    BigDecimal curDosage = row.getNumeric("dosage");
                    addQtyToRow(allotDosageRow, mergeMoMainkey, curDosage);
                    return;
                }
                allotDosageRow.setString(locMainMnExistsKey, "y");
                BigDecimal moMainQty = overQty;
                BigDecimal curDosage = row.getNumeric("dosage");
                BigDecimal mainDosage = totalDosageRow.getNumeric(mergeMoMainkey);
                BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotQtyRow, mergeMoMainkey);
                BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotDosageRow, mergeMoMainkey);
                // 剩余用量
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);// 根据剩余用量计算可分配的需求数
                // Proportional share of the negative group over quantity; the position whose own
                // dosage covers the remaining dosage takes what is left. Example: over -40, dosage
                // 1 at MO A and 3 at merged MO B. A gets -40 × 1 / 4 = -10, then B's remaining
                // dosage 3 <= 3 gives -40 - (-10) = -30.
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) { // 如果剩余的dosage<=当前数据dosage，则直接将剩余的未分配的需求数量赋值上去
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                } else { // 按照用量比例进行分配
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
                    row.setNumeric("loc_mn_qty", curAllotQty);
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        row.setNumeric("loc_mn_qty", getIntegerQtyUp(curAllotQty));
                    }
                }
                addQtyToRow(allotQtyRow, mergeMoMainkey, row.getNumeric("loc_mn_qty"));
                addQtyToRow(allotDosageRow, mergeMoMainkey, curDosage);
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code",
                        "sub_code", "pos_code", "main_code"});
                // Accumulated per position in the shared placement relation row, where the
                // write-back pass reads it. Rows at the same position end up with the same value.
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{} - loc_mn_qty:{}", row.getString("mo_code"),
                        row.getString("main_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            }
        });

        // 赋值所有数据
        moMtrllocDtList.forEach(row -> {
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }
            if (row.notExistsOrIsEmpty("new_main_code")) {
                String oldMainKey = row.getString("mo_code") + row.getString("main_code");
                if (newMainRow.notExistsOrIsEmpty(oldMainKey)) {
                    row.setString("new_main_code", row.getString("main_code"));
                } else {
                    String newMainCode = newMainRow.getString(oldMainKey);
                    row.setString("new_main_code", newMainCode);
                }
            }
            String moMainMnQtyExistsKey = getKey(row, new String[]{"mo_code", "new_main_code"}
                    , "merge_mtrl_mn_qty");
            //有合并时为合并后的下单数
            row.setNumeric("total_mn_qty", mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey));

            String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code",
                    "sub_code", "pos_code", "main_code"});
            // over_qty becomes the position's accumulated share (zero when nothing was allotted)
            // and loc_mn_qty its negation, the quantity still to prepare. Example: a share of -30
            // gives over_qty -30 and loc_mn_qty 30.
            row.setNumeric("over_qty", getNumberOrDefaultZero(moMtrllocRelDataRow, locMainMnQtyKey));
            row.setNumeric("loc_mn_qty", NumberUtils.subtract(BigDecimal.ZERO, row.getNumeric("over_qty")));
            logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 位置：{} - 总需求数：{}，loc_mn_qty:{}", row.getString("mo_code"),
                    row.getString("main_code"), row.getString("pos_code"),
                    row.getNumeric("total_mn_qty"), row.getNumeric("loc_mn_qty"));
        });
    }

    /**
     * True for rows to leave alone. In the single-MO view with a group set, these are rows of
     * other MOs. In every view, they are rows that already have over_qty, set by the not-merge
     * calculation or by the not-short branch of calcMoMtrllocMergeTypeByMtrl.
     */
    private boolean isNotCalcMergeByMtrl(DataRow params, DataRow locRow) {
        if (!showAllMoDateTableInfo(params) && params.existsAndNotEmpty("mo_grp")
                && !params.getString("mo_code").equals(locRow.getString("mo_code"))) {
            return true;
        }
        if (locRow.exists("over_qty")) {
            return true;
        }
        return false;
    }

    /**
     * Returns the head of the merge chain for the row's MO+main key, so merged mains share dosage
     * and allotment totals.
     */
    private String getMergeMoMainKey(DataRow recordMergeMoMainRow, DataRow row) {
        String dosageKey = getKey(row, new String[]{"mo_code", "main_code"});
        String key = getMergeMoMainKeyForEach(recordMergeMoMainRow, row, dosageKey);
        return key;
    }

    /**
     * Follows record_merge_mo_main links until it reaches a key that maps to itself or has no
     * entry. Example: with A mapped to B and B to itself, both A and B resolve to B.
     */
    private String getMergeMoMainKeyForEach(DataRow recordMergeMoMainRow, DataRow row, String key) {
        if (recordMergeMoMainRow.existsAndNotEmpty(key)) {
            if (key.equals(recordMergeMoMainRow.getString(key))) {
                return key;
            } else {
                return getMergeMoMainKeyForEach(recordMergeMoMainRow, row, recordMergeMoMainRow.getString(key));
            }

        } else {
            return key;
        }
    }

    /**
     * Screens the head MO's demand rows. Three kinds of row stay out: rows whose main is marked
     * not_merge, PCB or auxiliary rows of an MO for which isEqualsBomSide with 0 is false, and
     * rows whose MO+material+SKU is in mpwork_sku_row. Every other row is flagged by global_id.
     */
    private void screenCurMoCanMergeMnMtrlListForNotPointMtrl(DataRow params, List<DataRow> curMoMnMtrlList,
                                                              DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow,
                                                              DataRow otherMoCanMergeDataRow, boolean isGroupByOtherMo) {
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        // existsMergeRow is local to one call. Each other MO+main key is claimed only by the first
        // head row that reaches it, so a partner is not listed under two head mains.
        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
        logger.debug("当前工单过滤可合并数据，start.");

        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);

        for (DataRow row : curMoMnMtrlList) {
            String moMainNotMergeKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(this.getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            // 如果物料特殊分类为【辅材】或【PCB】,且工单生产面非【整体】，则该物料不能合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl"))
                    && !isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            // 如果物料+SKU有前加工，则该物料不能合并
            String mpworkSkuDataKey = this.getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"),
                        row.getString("sku_code"), CoreUtils.objectToJson(row));
                continue;
            }

            if (isGroupByOtherMo) {
                // otherMoMtrlSkuMergeRow lists, per material+SKU, the other MO+main keys built by
                // screenOtherMoCanMergeMnMtrlListForNotPointMtrl. That method must therefore run
                // first with the same row.
                String mtrlSkuToMainKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                    for (String moMainStr : moMainList) {
                        if (existsMergeRow.notExists(moMainStr)) {
                            String curMoMainCanMergeKey = this.getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs = otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                            }
                            otherMoMainStrs.add(moMainStr);
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);

                            existsMergeRow.setString(moMainStr, "y");
                        }
                    }
                }
            } else {
                // First pass only: the row is handed over for same-MO main merging, and no partner
                // map is touched.
                List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
                moMnMtrlCanMergeList.add(row);
            }

            // Flagged even when no other MO carries the material. Such rows still go to the merge
            // calculation, which treats them as unmerged and offers them to the second round.
            curMoCanMergeDataRow.setString(row.getString("global_id"), "y");
        }
        logger.debug("当前工单过滤可合并数据，end.");
    }

    /**
     * Same exclusions for other MOs' rows. In grouping mode it builds the two maps the head-side
     * screen reads: material+SKU to a list of MO+main keys, and MO+main to its demand rows.
     */
    private void screenOtherMoCanMergeMnMtrlListForNotPointMtrl(DataRow params, List<DataRow> otherMoMnMtrlList,
                                                                DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow,
                                                                boolean isGroupByOtherMo) {
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        logger.debug("其它工单过滤可合并数据，start.");
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);

        otherMoMnMtrlList.stream().forEach(row -> {

            // 存在物料需求显性不合并的物料
            String moMainNotMergeKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(this.getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // 如果物料特殊分类为【辅材】或【PCB】,且工单生产面非【整体】，则该物料不能合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl"))
                    && !isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // 如果物料+SKU有前加工，则该物料不能合并
            String mpworkSkuDataKey = this.getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"),
                        row.getString("sku_code"), CoreUtils.objectToJson(row));
                return;
            }

            if (isGroupByOtherMo) {
                String mtrlSkuToMainKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                String moMainKey = this.getKey(row, new String[]{"mo_code", "main_code"});
                List<String> moMainList = new ArrayList<>();
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
                    // A new list is stored under the key first and filled afterwards. The contains
                    // check keeps an MO+main key from being listed twice.
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }

                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }

                List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(moMainKey, List.class);
                }
                otherMoMtrlSkuMnMtrlList.add(row);
                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuMnMtrlList);
            } else {
                List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
                moMnMtrlCanMergeList.add(row);
            }

        });
        logger.debug("其它工单过滤可合并数据，end.");
    }

    /**
     * Within each MO, merges mains whose rows share a material+SKU. Each main not yet grouped
     * becomes a group head and collects the other mains that its rows' materials appear under. All
     * mains in the group get one new_main_ code whose demand and outbound are the sums of those of
     * the old mains.
     */
    private void mergeMoSameMtrlMainCode(DataRow params) {
        logger.debug("合并本工单相同物料需求和备料数start。");
        List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
        DataRow newMainRow = params.getObject("new_main_row", DataRow.class);
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);
        // groupingBy guarantees no iteration order, so which main heads a group, and the order of
        // codes inside the new_main_ string, follow the map's iteration order.
        Map<String, List<DataRow>> moMap = moMnMtrlCanMergeList.stream().collect(Collectors.groupingBy(row -> row.getString("mn_code")));
        moMap.forEach((moCode, moList) -> {
            DataRow mtrlMainRow = CaseSensitiveDataRowImpl.create();
            DataRow allotMainRow = CaseSensitiveDataRowImpl.create();
            DataRow allotInitMainRow = CaseSensitiveDataRowImpl.create();
            List<String> oldMoCodeList = new ArrayList<>();
            // Indexes each material+SKU to the distinct mains it appears under within this MO.
            moList.forEach(row -> {
                String mtrlMainKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});
                String mainCode = row.getString("main_code");
                List<String> list = new ArrayList<>();
                if (mtrlMainRow.notExists(mtrlMainKey)) {
                    list.add(mainCode);
                    mtrlMainRow.setObject(mtrlMainKey, list);
                } else {
                    list = mtrlMainRow.getObject(mtrlMainKey, List.class);
                    if (!list.contains(mainCode)) {
                        list.add(mainCode);
                    }
                }
            });
            Map<String, List<DataRow>> mainMap = moList.stream().collect(Collectors.groupingBy(row -> row.getString("main_code")));
            // Example: mains M1 (materials P, Q), M2 (Q) and M3 (R). If M1 is visited first, it
            // claims M2 through Q, and M3 stays alone. Only the head's own materials are looked
            // at, so a main linked only through M2's materials is not pulled in.
            mainMap.forEach((mainCode, list) -> {
                if (allotMainRow.exists(mainCode)) {
                    return;
                }
                List<String> allotMoCodes = allotInitMainRow.exists(mainCode) ? allotInitMainRow.getObject(mainCode, List.class) : new ArrayList<>();
                allotMainRow.setString(mainCode, "y");
                oldMoCodeList.add(mainCode);
                list.forEach(row2 -> {
                    String mtrlMainKey = this.getKey(row2, new String[]{"mtrl_code", "sku_code"});
                    List<String> mainCodeList = mtrlMainRow.getObject(mtrlMainKey, List.class);
                    for (String otherMainCode : mainCodeList) {
                        if (allotMainRow.exists(otherMainCode) || StringUtils.equals(otherMainCode, mainCode)) {
                            continue;
                        }
                        allotMainRow.setString(otherMainCode, "y");
                        allotMoCodes.add(otherMainCode);
                    }
                });
                allotInitMainRow.setObject(mainCode, allotMoCodes);
            });
            DataRow firstMainRow = CaseSensitiveDataRowImpl.create();
            allotInitMainRow.forEach((mainCode, allotMoCodes) -> {
                List<String> newMainCodes = new ArrayList<>();
                newMainCodes.add(mainCode);
                newMainCodes.addAll((List<String>) allotMoCodes);
                // Example: head M1 with M2 gives new_main_M1,M2, and both M1 and M2 of this MO map
                // to that code in newMainRow.
                String newMainCode = "new_main_" + StringUtils.join(newMainCodes, ",");
                for (String oldMainCode : newMainCodes) {
                    newMainRow.setString(moCode + oldMainCode, newMainCode);
                    DataRow newRow = DataRowImpl.create();
                    newRow.setString("mo_code", moCode);
                    newRow.setString("main_code", oldMainCode);
                    String thisMainCodeKey = this.getKey(newRow, new String[]{"mo_code", "main_code"});
                    // Demand and outbound of each old main are added under the new MO+main key.
                    // The old keys keep their values.
                    BigDecimal thisMainMnQty = mnMtrlRelDataRow.getNumeric(thisMainCodeKey);
                    BigDecimal thisMainOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, thisMainCodeKey);
                    newRow.setString("main_code", newMainCode);
                    String newMainCodeKey = this.getKey(newRow, new String[]{"mo_code", "main_code"});
                    this.addQtyToRow(mnMtrlRelDataRow, newMainCodeKey, thisMainMnQty);
                    this.addQtyToRow(moMtrlOutRelDataRow, newMainCodeKey, thisMainOutQty);
                    logger.debug("重新合并计算本工单：{}，主料：{}，需求数：{},出库数:{}", newRow.getString("mo_code"), newRow.getString("main_code"),
                            mnMtrlRelDataRow.getNumeric(newMainCodeKey), moMtrlOutRelDataRow.getNumeric(newMainCodeKey));

                    DataRow recordRow = DataRowImpl.create();
                    recordRow.setString("mo_code", moCode);
                    recordRow.setString("old_main_code", oldMainCode);
                    recordRow.setString("new_main_code", newMainCode);
                    DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);
                    String newMoMainKey = this.getKey(recordRow, new String[]{"mo_code", "new_main_code"});
                    String oldMoMainKey = this.getKey(recordRow, new String[]{"mo_code", "old_main_code"});
                    // firstMainRow remembers the first old main of each new code.
                    // record_merge_mo_main maps every old main of the group to it, the first one
                    // included, so the first maps to itself and ends getMergeMoMainKey's walk.
                    if (firstMainRow.notExists(newMoMainKey)) {
                        String firstMoMainKey = this.getKey(recordRow, new String[]{"mo_code", "old_main_code"});
                        firstMainRow.setString(newMoMainKey, firstMoMainKey);
                    }
                    recordMergeMoMainRow.setString(oldMoMainKey, firstMainRow.getString(newMoMainKey));
                }
            });
        });
        // Rewrites the listed rows in place: the old main is kept as old_main_code, main_code
        // takes the new code, and new_tn_qty_s takes the merged demand. The second screening pass
        // and the merge calculation work on these same row objects.
        moMnMtrlCanMergeList.forEach(row -> {
            row.setString("old_main_code", row.getString("main_code"));
            row.setString("main_code", newMainRow.getString(row.getString("mn_code") + row.getString("main_code")));
            String moMainQtyKey = this.getKey(row, new String[]{"mn_code", "main_code"});
            BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
            row.setNumeric("new_tn_qty_s", moMainTnQtys);
            logger.debug("重新合并计算本工单并赋值工单：{}，主料：{}，需求数：{}", row.getString("mo_code"), row.getString("main_code"), moMainTnQtys);
        });
        logger.debug("合并本工单相同物料需求和备料数end。");
    }

    /**
     * Picks the calculation by isPointMtrlNeed, which is read from the strategy service again on
     * every call.
     */
    private void getResultForMnMtrlMergeTypeByMtrl(DataRow params, List<DataRow> mergeList, DataRow mainMergeResultDataRow, DataRow otherMoCanMergeDataRow) {
        boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);
        if (isPointMtrlNeed) {
            this.getResultForMnMtrlMergeTypeByMtrlAndIsPointMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
        } else {
            this.getResultForMnMtrlMergeTypeByMtrlAndNotPointMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
        }
    }

     /**
     * 合并物料：合并类型为按物料合并，且不是关键料
     * 计算结果
     * @param mainMergeResultDataRow 合并结果
     */
    private void getResultForMnMtrlMergeTypeByMtrlAndNotPointMtrl(DataRow params, List<DataRow> mergeList,
        DataRow mainMergeResultDataRow, DataRow otherMoCanMergeDataRow) {

        // 1、筛选 可合并的工单，并且计算总需求数量 暂无
        if(mergeList.isEmpty()){
            return ;
        }

        // 2、计算物料组件维度每个工单中，主料是否可以共同合并按物料合并
        Map<String, List<DataRow>> moMainDataListMap = mergeList.stream()
            .collect(Collectors.groupingBy(row -> getKey(row, new String[] { "mn_code","main_code"})));

        // 用户合并记录 的主料
        DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main",DataRow.class);

        // 工单维度 主料出库数
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

         // 物料拆分关联数据
         DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params) ;

        // 工单维度 合并后的主料 的需求数、总超发数
        DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();

        // 此次合并后，本工单的组件均允许超发合并的其它工单数据
        List<DataRow> allotMergeOtherMoData = new ArrayList<>();
        // allot_merge_other_mo_data lives in the shared result row across the recursive calls. It
        // collects the partner rows merged by earlier MOs, which the second round below offers to
        // this MO's mains that found no partner.
        if(mainMergeResultDataRow.notExists("allot_merge_other_mo_data")){
            mainMergeResultDataRow.setObject("allot_merge_other_mo_data", allotMergeOtherMoData);
        }
        allotMergeOtherMoData = (List<DataRow>) mainMergeResultDataRow.getObject(
            "allot_merge_other_mo_data", List.class);


        // 第二轮计算，当前投料工单未合并的组件
        List<DataRow> curMoAllotMergeOtherMoData =  new ArrayList<>();
        List<DataRow> curMoNotMergeData =  new ArrayList<>();
        // First round, per head row: reuse a stored result for its MO+main, or start from its own
        // over quantity (merged outbound minus merged demand). Each claimed partner main's share
        // is then added, and the totals are stored for the head and for every partner row.
        logger.debug("第一轮计算:当前工单:{}和其它可合并的工单的汇总超发数 - start" ,mergeList.get(0).getString("mn_code"));
        mergeList.forEach(row -> {
            // now ： 根据单上主料 汇总 计算除超发数 及 本次分配物料的
            String curMoMainKey = getKey(row, new String[] { "mo_code","old_main_code"});
            String moMainOverQtyExistsKey = getKey(row, new String[] { "mo_code","main_code"},"merge_mtrl_over_qty");
            String moMainMnQtyExistsKey = getKey(row, new String[] { "mo_code","main_code"},"merge_mtrl_mn_qty");

            // 合并后的结果，需要返回给前台
            String moMainOutQtyKey = getKey(row, new String[] { "mo_code","main_code"});
            String moMainMnQtyKey = getKey(row, new String[] { "mo_code","main_code"},"mn_qty");

            // A stored over quantity means this MO+main is already settled, either by an earlier
            // row of the same main or as a partner of an earlier MO. The stored pair is reused so
            // the main is not counted twice.
            if(mainMergeResultDataRow.existsAndNotNull(moMainOverQtyExistsKey)){
                // 已合并件，直接取值
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey,mainMergeResultDataRow.getNumeric(moMainOverQtyExistsKey));
                mnMtrlQtyRow.setNumeric(moMainMnQtyKey,mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey));

                logger.debug("已分配工单：{}， 主料：{},总需求数量：{}, 超发数量：{}",row.getString("mn_code")
                    ,row.getString("main_code")
                    ,mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey)
                    ,mainMergeResultDataRow.getNumeric(moMainOverQtyExistsKey));

            }else{
                // 当前组件超发数
                BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,moMainOutQtyKey);
                // 计算其它所有可合并的超发数量 需要 本次需求数量
                BigDecimal moMainMnQty = getNumberOrDefaultZero(mnMtrlRelDataRow, moMainOutQtyKey);
                mnMtrlQtyRow.setNumeric(moMainMnQtyKey, moMainMnQty); // 需求数
                // Example: head demand 100 and outbound 60 give an over quantity of -40, a
                // shortage of 40.
                BigDecimal moMainOverQty = NumberUtils.subtract(moMainOutQty, moMainMnQty);
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, moMainOverQty);

                logger.debug("当前工单：{} ，主料：{} ，超发数：{}",row.getString("mo_code"),
                    row.getString("main_code"),
                    moMainOverQty);

                // now ：以下用能 公用的当前工单 和 其它工单 主料 需求数 、总超发数

                // 获取当前主料在与其它工单合并后（同一物料）的结果
                String curMoMainCanMergeKey = getKey(row, new String[] { "mo_code","main_code" },"cur_mo_merge");

                // The cur_mo_merge entry lists the partner MO+main keys this head main claimed
                // during screening. Their demand rows are pooled and grouped back by MO+main
                // below.
                if(otherMoCanMergeDataRow.existsAndNotNull(curMoMainCanMergeKey)){
                    List<String> otherMoMainStrs = new ArrayList<>();
                    if(otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)){
                        otherMoMainStrs = (List<String>)otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey,List.class);
                    }
                    List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
                    for (String otherMoMainStr : otherMoMainStrs) {
                        otherMoMtrlSkuMnMtrlList.addAll((List<DataRow>)otherMoCanMergeDataRow.getObject(otherMoMainStr,List.class));
                    }
                    curMoAllotMergeOtherMoData.addAll(otherMoMtrlSkuMnMtrlList) ;
                    if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {

                        Map<String,List<DataRow>> otherMoMainDataListMap = otherMoMtrlSkuMnMtrlList.stream()
                            .collect(Collectors.groupingBy(row1 -> getKey(row1,
                            new String[] { "mn_code","main_code"})));
                        
                        // 当前工单主料
                        List<DataRow> curMoMainList = moMainDataListMap.get(getKey(row,new String[] { "mn_code","main_code"}));
                        // Materials of the head main. Only partner outbound on a material+SKU that
                        // also appears here counts toward what may be merged.
                        List<String> curMoMainMtrlList = curMoMainList.stream().map(row1 -> {
                            return getKey(row1, new String[]{"mtrl_code","sku_code"});
                        }).collect(Collectors.toList());

                        otherMoMainDataListMap.forEach((key, otherMoMainList) -> {
                            // 下面几行合并发放，超发数记录后续使用
                            String otherMoMtrlSkuOverQtyExistsKey = "merge_mtrl_over_qty"+key; 
                            if(mainMergeResultDataRow.exists(otherMoMtrlSkuOverQtyExistsKey)){
                                return;
                            }
                            DataRow mergeOtherMoQtyRow = CaseSensitiveDataRowImpl.create();
                            mergeOtherMoQtyRow.setNumeric("merge_qty",BigDecimal.ZERO);

                            otherMoMainList.forEach(otherMoRow -> {
                                String otherMoMtrlKey = getKey(otherMoRow, new String[]{"mtrl_code","sku_code"});
                                if(curMoMainMtrlList.contains(otherMoMtrlKey)){
                                    String otherMoMtrlSkuOutQtyKey = getKey(otherMoRow, new String[] { "mo_code", "old_main_code","mtrl_code","sku_code" });
                                    BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,otherMoMtrlSkuOutQtyKey);
                                    addQtyToRow(mergeOtherMoQtyRow, "merge_qty",otherMoMtrlSkuOutQty);
                                }
                                // The partner main's own over quantity and demand are taken once,
                                // from its first row. new_tn_qty_s is the same on every row of a
                                // main, because it is read by MO+main.
                                if(mergeOtherMoQtyRow.notExists("total_over_qty")){
                                   // 工单级别的主料超发数、总需求数没变 ， 只需计算一次
                                    String otherMoMainOutQtyKey = getKey(otherMoRow, new String[] { "mo_code", "old_main_code"});
                                    BigDecimal otherMoMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,otherMoMainOutQtyKey);
                                    BigDecimal otherMoMainOverQty1 = NumberUtils.subtract(otherMoMainOutQty,otherMoRow.getNumeric("new_tn_qty_s"));
                                    mergeOtherMoQtyRow.setNumeric("total_over_qty",otherMoMainOverQty1);
                                    mergeOtherMoQtyRow.setNumeric("total_mn_qty",otherMoRow.getNumeric("new_tn_qty_s"));
                                }
                                
                            });


                            // 单个工单主料超发数 - 求最小值来确定，可以合并谁多少
                            BigDecimal otherMoMainOverQty = mergeOtherMoQtyRow.getNumeric("merge_qty").min(getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
                            // 计算完单次度之工单主料后 记录超发结果 
                            addQtyToRow(mnMtrlQtyRow, moMainOutQtyKey, otherMoMainOverQty);
                            // The partner adds min(shared outbound, its own over quantity) plus
                            // its demand. Example: partner demand 50, outbound 80 on the shared
                            // material: min(80, 30) = 30 lifts the head from -40 to -10, and
                            // demand becomes 150. A short partner adds its negative over quantity
                            // and deepens the head's shortage.
                            addQtyToRow(mnMtrlQtyRow, moMainMnQtyKey,getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_mn_qty"));
                            
                            logger.debug("合并工单：{} ，主料：{} ，总需求数：{}，超发数：{} = min（其它工单允许合并的备料数({}),其它工单主料超发数({})",
                            otherMoMainList.get(0).getString("mo_code"),
                            otherMoMainList.get(0).getString("main_code")
                                ,getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_mn_qty")
                                ,otherMoMainOverQty
                                ,mergeOtherMoQtyRow.getNumeric("merge_qty")
                                ,getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
                        });

                        // 可以合并的其它工单 暂时 记录
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {

                            // Each partner row not yet settled receives the head's pooled totals.
                            // When its own MO later becomes the head, these keys are found and
                            // reused instead of being recalculated.
                            String otherMoMtrlSkuOverQtyExistsKey = getKey(otherRow, new String[] { "mo_code","main_code"},"merge_mtrl_over_qty");

                            if(mainMergeResultDataRow.exists(otherMoMtrlSkuOverQtyExistsKey)){
                                return;
                            }

                            mainMergeResultDataRow.setNumeric(otherMoMtrlSkuOverQtyExistsKey,mnMtrlQtyRow.getNumeric(moMainOutQtyKey));

                            // 合并后的需求数量
                            String otherMoMtrlSkuMnQtyExistsKey = getKey(otherRow, new String[] { "mo_code","main_code"},"merge_mtrl_mn_qty");

                            mainMergeResultDataRow.setNumeric(otherMoMtrlSkuMnQtyExistsKey,mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

                            // 其它工单 关联的其它工单 合并后的结果
                            String otherMoMainKey = getKey(otherRow, new String[] { "mo_code","old_main_code"});
                            // Links the partner's old main to the head's MO+old-main key. If the
                            // partner already has a link, the head of its existing chain is
                            // relinked instead, so mains merged earlier follow into the new group.
                            if(recordMergeMoMainRow.exists(otherMoMainKey)){
                                DataRow thisRow = DataRowImpl.create();
                                thisRow.addAll(otherRow);
                                thisRow.setString("main_code",otherRow.getString("old_main_code"));
                                String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, thisRow);
                                recordMergeMoMainRow.setString(mergeMoMainkey,curMoMainKey);
                            }else{
                                recordMergeMoMainRow.setString(otherMoMainKey,curMoMainKey);
                            }
                            
                        });
                    }else{
                        // 存储本次投料时，未合并的组件
                        curMoNotMergeData.add(row);
                        logger.debug("无可合并的其他工单数据。");
                    }
                }else{
                    // 存储本次投料时，未合并的组件
                    curMoNotMergeData.add(row);
                    logger.debug("无可合并的其他工单数据。");
                }

                // 计算完当前组件后再添加至 操作返回数据
                mainMergeResultDataRow.setNumeric(moMainOverQtyExistsKey,mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
                mainMergeResultDataRow.setNumeric(moMainMnQtyExistsKey,mnMtrlQtyRow.getNumeric(moMainMnQtyKey));
            }
        });

        logger.debug("第一轮计算:当前工单:{}和其它可合并的工单的汇总超发数 - end" ,mergeList.get(0).getString("mn_code"));

        // 上面循环完后就可根据超发数计算最终显示的超发数量，然后，再一次循环组织最终澄清数组

        // 第二轮计算，当前投料工单未合并的组件 可与前几个工单计算 超发合并，前提1:本次没合并（没有和当前工单合并） 前提2:前面的物料组已经合并后超发数 > 0

        if(allotMergeOtherMoData.isEmpty() || curMoNotMergeData.isEmpty()){
            // There is no second round when no earlier MO merged anything or when every head main
            // found a partner. This MO's partner rows are still appended for the MOs that follow.
            allotMergeOtherMoData.addAll(curMoAllotMergeOtherMoData) ;
            return ;
        }

        // Second round: a head main without partners may pool with partner rows recorded by
        // earlier MOs that share one of its material+SKU values, using the over quantities already
        // stored for those earlier mains.
        logger.debug("第二轮计算:当前工单:{}未合并的和之前工单已合并物料组的新超发数 - start" ,mergeList.get(0).getString("mn_code"));

        // 以筛选能够合并的 此次涉及本工单 物料组件
        List<DataRow> finalAllotMergeOtherMoData = allotMergeOtherMoData;
        DataRow existsRow = CaseSensitiveDataRowImpl.create() ;

        // 第二轮合并此次能涉及的工单主料
        DataRow otherMoCanMergeForSecondCalcDataRow = CaseSensitiveDataRowImpl.create() ;

        // 此次与之前工单的物料组是否有交接，筛选出来
        curMoNotMergeData.forEach(row -> {
           // 组件维度获取物料编码+sku
            String thisKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
            String thisMainKey = getKey(row,new String[] { "mn_code","main_code"});
            // Collects, per unmerged head MO+main, every earlier partner row with the same
            // material+SKU.
            finalAllotMergeOtherMoData.forEach(otherRow -> {
                String otherKey = getKey(otherRow, new String[]{"mtrl_code","sku_code"});
                if(StringUtils.equals(thisKey, otherKey)){
                    String otherMainKey = getKey(otherRow,new String[] { "mn_code","main_code"});
                    // 存储之前工单已经合并的所有主料组件
                    List<DataRow> otherList = new ArrayList<>();
                    if(otherMoCanMergeForSecondCalcDataRow.existsAndNotNull(thisMainKey)){
                        otherList = (List<DataRow>)otherMoCanMergeForSecondCalcDataRow.getObject(thisMainKey,List.class);
                    }else{
                        otherMoCanMergeForSecondCalcDataRow.setObject(thisMainKey,otherList);
                    }

                    otherList.add(otherRow);
                    existsRow.setString(otherMainKey,"y");
                }
            });
        });

        // 记录主料最终结果
        curMoNotMergeData.forEach(row -> {

            // 合并后的结果，需要输出到结果中
            String moMainOverQtyExistsTwoKey = getKey(row, new String[] { "mo_code","main_code"},"two_merge_mtrl_over_qty");
            // A stored second-round value is reused, and only mains without one are computed.
            if(mainMergeResultDataRow.existsAndNotNull(moMainOverQtyExistsTwoKey)){
                // 已合并件，直接取值
                String moMainOutQtyKey = getKey(row, new String[] { "mo_code","main_code"});

                mnMtrlQtyRow.setNumeric(moMainOutQtyKey,mainMergeResultDataRow.getNumeric(moMainOverQtyExistsTwoKey));

                return;
            }


            // 当前组件超发数
            String moMainOutQtyKey = getKey(row, new String[] { "mo_code","main_code"});
            String moMainOutQtyTwoKey = getKey(row, new String[] { "mo_code","main_code"},"two");

            // 存储之前已分配的合并结果 总超发 和 需求
            BigDecimal curMoMainOverQty = mnMtrlQtyRow.getNumeric(moMainOutQtyKey);

            // 获取可合并的主料
            String thisMainKey = getKey(row,new String[] { "mn_code","main_code"});
            // A main with no earlier partner sharing one of its materials keeps its first-round
            // result.
            if(!otherMoCanMergeForSecondCalcDataRow.existsAndNotNull(thisMainKey)){
                return;
            }
            // 可以合并的主料
            List<DataRow> otherList = (List<DataRow>) otherMoCanMergeForSecondCalcDataRow.getObject(thisMainKey,List.class);
            // 与之前最大维度是 与每个工单进行交集合并，下面使用 取 最小值，也是取 本工单 和 之前工单 最小的交集

            if(otherList.isEmpty()){
                return;
            }

            Map<String,List<DataRow>> otherMoMainDataListMap = otherList.stream()
            .collect(Collectors.groupingBy(row1 -> getKey(row1,
            new String[] { "mn_code","main_code"})));

            // 当前工单主料
            List<DataRow> curMoMainList = moMainDataListMap.get(getKey(row,new String[] { "mn_code","main_code"}));
            List<String> curMoMainMtrlList = curMoMainList.stream().map(row1 -> {
                return getKey(row1, new String[]{"mtrl_code","sku_code"});
            }).collect(Collectors.toList());

            List<String> otherSameMtrlSkuList = new ArrayList<>();
            otherMoMainDataListMap.forEach((key, otherMoMainList) -> {
                // 下面几行合并发放，超发数记录后续使用
                DataRow mergeOtherMoQtyRow = CaseSensitiveDataRowImpl.create();
                mergeOtherMoQtyRow.setNumeric("merge_qty",BigDecimal.ZERO);

                otherMoMainList.forEach(otherMoRow -> {
                    String otherMoMtrlKey = getKey(otherMoRow, new String[]{"mtrl_code","sku_code"});
                    if(curMoMainMtrlList.contains(otherMoMtrlKey)){
                        otherSameMtrlSkuList.add(otherMoMtrlKey);
                        String otherMoMtrlSkuOutQtyKey = getKey(otherMoRow, new String[] { "mo_code", "old_main_code","mtrl_code","sku_code" });
                        BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,otherMoMtrlSkuOutQtyKey);
                        addQtyToRow(mergeOtherMoQtyRow, "merge_qty",otherMoMtrlSkuOutQty);
                    }
                    if(mergeOtherMoQtyRow.notExists("total_over_qty")){
                        // 工单级别的主料超发数、总需求数没变 ， 只需计算一次
                        // 超发计算需要取 之前 当前工单在此次投料时 合并结果
                        String moMainOverQtyExistsKey = getKey(otherMoRow, new String[] { "mo_code","main_code"},"merge_mtrl_over_qty");
                        // Unlike the first round, the earlier main's over quantity is read from
                        // the stored merge result, so it is already pooled with that main's own
                        // partners.
                        mergeOtherMoQtyRow.setNumeric("total_over_qty",getNumberOrDefaultZero(mainMergeResultDataRow,moMainOverQtyExistsKey));
                    }
                });

                // 单个工单主料超发数 - 求最小值来确定，可以合并谁多少
                BigDecimal otherMoMainOverQty = mergeOtherMoQtyRow.getNumeric("merge_qty").min(getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
                // 计算完单次度之工单主料后 记录超发结果 
                addQtyToRow(mnMtrlQtyRow, moMainOutQtyTwoKey, otherMoMainOverQty);
         
                logger.debug("合并工单：{} ，主料：{} ，超发数：{} = min（其它工单允许合并的备料数({}),其它工单主料超发数({})",
                otherMoMainList.get(0).getString("mo_code"),
                otherMoMainList.get(0).getString("main_code")
                ,otherMoMainOverQty
                ,mergeOtherMoQtyRow.getNumeric("merge_qty")
                ,getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
            });


            // 计算本工单,与合并工单相同组件 物料编码+sku 维度合并发数量
            DataRow mergeCurMoQtyRow = CaseSensitiveDataRowImpl.create();
            // The head's own part is min(its outbound on the shared materials, its current over
            // quantity).
            curMoMainList.forEach(curRow -> {
                String curMoMtrlKey = getKey(curRow, new String[] { "mtrl_code", "sku_code" });
                if (otherSameMtrlSkuList.contains(curMoMtrlKey)) {
                    String curMoMtrlSkuOutQtyKey = getKey(curRow,
                            new String[] { "mo_code", "old_main_code", "mtrl_code", "sku_code" });
                    BigDecimal curMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, curMoMtrlSkuOutQtyKey);
                    addQtyToRow(mergeCurMoQtyRow, "merge_qty", curMoMtrlSkuOutQty);
                }
            });

            
            BigDecimal finalMoOverQty = NumberUtils.add(mergeCurMoQtyRow.getNumeric("merge_qty").min(curMoMainOverQty),mnMtrlQtyRow.getNumeric(moMainOutQtyTwoKey));
            // Example: head outbound 20 on the shared material with over -15 gives min(20, -15) =
            // -15. An earlier main adding min(30, 25) = 25 yields 10, which is stored as
            // two_merge_mtrl_over_qty. A result of zero or below stores nothing, so the
            // first-round value stays in force.
            if(NumberUtils.lessEqual(finalMoOverQty,BigDecimal.ZERO)){
                logger.debug("不合并第二轮计算，其它工单主料未超发，超发数为：{}",finalMoOverQty);
                return;
            }

            logger.debug("合并后新总超发数：{} = min(本工单允许合并的备料数：{},总超发数：{}) + 其它工单超发数：{}",finalMoOverQty
                ,mergeCurMoQtyRow.getNumeric("merge_qty")
                ,curMoMainOverQty
                ,mnMtrlQtyRow.getNumeric(moMainOutQtyTwoKey));

            // calcMoMtrllocMergeTypeByMtrl prefers this key over merge_mtrl_over_qty when it
            // allots the head's shortage to positions.
            mainMergeResultDataRow.setNumeric(moMainOverQtyExistsTwoKey, finalMoOverQty);

        });

        logger.debug("第二轮计算:当前工单:{}未合并的和之前工单已合并物料组的新超发数 - end" ,mergeList.get(0).getString("mn_code"));

        // Appended last, so this MO's second round only sees partners of earlier MOs and not its
        // own.
        allotMergeOtherMoData.addAll(curMoAllotMergeOtherMoData) ;

    }

    /**
     * 筛选并计算物料维度因并单导致需要拆分出来的拣配单主料欠量数据
     */
    private void getResultForMnMtrlMergeTypeByMtrlAndIsPointMtrl(DataRow params,
                                                                 List<DataRow> mnMtrlMergeTypeByMtrlList,
                                                                 DataRow mainMergeResultDataRow,
                                                                 DataRow otherMoCanMergeDataRow) {
        // 记录工单主料与合并到的工单主料的对应关系
        DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);

        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);//工单主料及工单主料SKU出仓数量

        //工单主料欠量计算辅助数据
        DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();

        // Point-material variant. A head main starts from outbound minus new_tn_qty_s. Each
        // partner row under the same material+SKU then adds its SKU-level outbound minus
        // new_tn_qty to the over quantity and its new_tn_qty to the demand. Example: head 60 out
        // of 100 (-40) and a partner 35 out of 20 give over -25 and demand 120.
        mnMtrlMergeTypeByMtrlList.forEach(row -> {
            String curMoMainKey = getKey(row, new String[]{"mo_code", "old_main_code"});//工单号 + 并单前主料号

            String moMtrlSkuOverQtyExistsKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");
            String moMtrlSkuMnQtyExistsKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_mtrl_mn_qty");

            String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
            String moMainMnQtyKey = getKey(row, new String[]{"mo_code", "main_code"}, "mn_qty");

            // Already recorded, for example because an earlier MO took this main as a partner; the
            // stored totals are reused.
            if (mainMergeResultDataRow.existsAndNotNull(moMtrlSkuOverQtyExistsKey)) {
                // 已有合并结果时沿用其超发数与需求数
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, mainMergeResultDataRow.getNumeric(moMtrlSkuOverQtyExistsKey));
                mnMtrlQtyRow.setNumeric(moMainMnQtyKey, mainMergeResultDataRow.getNumeric(moMtrlSkuMnQtyExistsKey));
            } else {
                // 取当前工单主料领料数
                BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);
                // 领料数 - 总需求数 = 超发数
                BigDecimal moMainOverQty = NumberUtils.subtract(moMainOutQty, row.getNumeric("new_tn_qty_s"));
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, moMainOverQty);
                mnMtrlQtyRow.setNumeric(moMainMnQtyKey, row.getNumeric("new_tn_qty_s"));
                logger.debug("当前工单：{} ，主料：{} ，总需求数：{}，超发数：{}", row.getString("mo_code"),
                        row.getString("main_code"), row.getNumeric("new_tn_qty_s"), moMainOverQty);

                // 累加待合并工单同物料SKU的超发数与需求数
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                if (otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey)) {
                    List<DataRow> otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                    if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                            String otherMoMtrlSkuOutQtyKey = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                            BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMtrlSkuOutQtyKey);
                            BigDecimal otherMoMtrlSkuOverQty = NumberUtils.subtract(otherMoMtrlSkuOutQty, otherRow.getNumeric("new_tn_qty"));
                            addQtyToRow(mnMtrlQtyRow, moMainOutQtyKey, otherMoMtrlSkuOverQty);
                            addQtyToRow(mnMtrlQtyRow, moMainMnQtyKey, otherRow.getNumeric("new_tn_qty"));
                            logger.debug("合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，总需求数：{}，超发数：{}",
                                    otherRow.getString("mo_code"), otherRow.getString("main_code"), otherRow.getString("mtrl_code"),
                                    otherRow.getString("sku_code"), otherRow.getNumeric("new_tn_qty"), otherMoMtrlSkuOverQty);
                        });
                        // 存待合并工单同物料SKU合并后的超发数与需求数
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                            String otherMoMtrlSkuOverQtyExistsKey = getKey(otherRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");
                            // Partners take the head's pooled totals under their own MO+main, so
                            // when their MO becomes the head these totals are reused rather than
                            // recalculated.
                            mainMergeResultDataRow.setNumeric(otherMoMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
                            String otherMoMtrlSkuMnQtyExistsKey = getKey(otherRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_mn_qty");
                            mainMergeResultDataRow.setNumeric(otherMoMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

                            // 记录待合并工单的并单前主料所合并到的当前工单主料
                            String otherMoMainKey = getKey(otherRow, new String[]{"mo_code", "old_main_code"});
                            if (recordMergeMoMainRow.exists(otherMoMainKey)) {//已有记录时按并单前主料另取记录key
                                DataRow thisRow = DataRowImpl.create();
                                thisRow.addAll(otherRow);
                                thisRow.setString("main_code", otherRow.getString("old_main_code"));
                                String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, thisRow);
                                recordMergeMoMainRow.setString(mergeMoMainkey, curMoMainKey);
                            } else {
                                recordMergeMoMainRow.setString(otherMoMainKey, curMoMainKey);
                            }
                        });

                    }
                }
                // 存当前工单主料合并后的超发数与需求数
                mainMergeResultDataRow.setNumeric(moMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
                mainMergeResultDataRow.setNumeric(moMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));
            }
        });
    }

    /**
     * 筛选并计算不因并单导致需要拆分出来的拣配单主料欠量数据
     */
    private void getResultForNotMergeMergeTypeByMtrl(DataRow params, List<DataRow> notMergeList,
                                                     List<DataRowImpl> moMtrllocDtList) {
        // Shortage calculation for mains that are not merged. It works out a shortage per MO+main,
        // spreads it over that main's positions by dosage, and writes over_qty and loc_mn_qty,
        // which makes the later merged distribution skip these rows.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);

        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);//工单主料及工单主料SKU出仓数量

        //工单主料欠量计算辅助数据
        DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow existsMoMainRow = CaseSensitiveDataRowImpl.create();
        notMergeList.forEach(row -> {
            // 待分配欠料工单主料
            existsMoMainRow.setString(getKey(row, new String[]{"mo_code", "main_code"}), "y");

            // 工单主料SKU超发数 = 领料数 - 需求数
            String moMtrlSkuOutQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            BigDecimal moMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMtrlSkuOutQtyKey);
            mnMtrlQtyRow.setNumeric(moMtrlSkuOutQtyKey, NumberUtils.subtract(moMtrlSkuOutQty, row.getNumeric("new_tn_qty")));

            // With point material or a SKU on the row, the main's shortage is the sum of its short
            // SKUs only, so a surplus on one SKU does not cover another. Example: S1 needs 10 with
            // 4 out (-6) and S2 needs 5 with 9 out (+4): the main gets -6.
            if (isPointMtrlNeed || row.existsAndNotEmpty("sku_code")) {
                // SKU欠料时，将其欠量累加到工单主料
                if (NumberUtils.less(moMtrlSkuOutQty, row.getNumeric("new_tn_qty"))) {
                    String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                    BigDecimal moMainOutQty = getNumberOrDefaultZero(mnMtrlQtyRow, moMainOutQtyKey);
                    mnMtrlQtyRow.setNumeric(moMainOutQtyKey, NumberUtils.add(moMainOutQty, NumberUtils.subtract(moMtrlSkuOutQty, row.getNumeric("new_tn_qty"))));
                }
            } else {
                // 领料数 - 总需求数
                String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                // Without a SKU the whole main is compared: outbound minus new_tn_qty_s. Every row
                // of the main writes the same value, since both figures are read by MO+main.
                BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, NumberUtils.subtract(moMainOutQty, row.getNumeric("new_tn_qty_s")));
            }
        });

        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);//工单主料总需求数
        DataRow allotRow = CaseSensitiveDataRowImpl.create();//已分配数量及用量

        // 按排位分摊工单主料欠料数
        moMtrllocDtList.forEach(row -> {
            // 待分配欠料工单主料
            if (existsMoMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"}))) {
                return;
            }

            //未分配过
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"}, "exist");
            // Each MO+position+main is allotted once. Other rows at the same position get the
            // result through the write-back loop.
            if (allotRow.notExists(locMainMnExistsKey)) {

                String overKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal overQty = getNumberOrDefaultZero(mnMtrlQtyRow, overKey);
                // 工单主料不欠料，只累计用量
                if (NumberUtils.greaterEqual(overQty, BigDecimal.ZERO)) {
                    // Not short: the position gets over_qty 0 and its dosage counts as allotted,
                    // without marking the position key.
                    row.setNumeric("over_qty", BigDecimal.ZERO);
                    BigDecimal curDosage = row.getNumeric("dosage");
                    String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                    addQtyToRow(allotRow, moMainDosageKey, curDosage);
                    return;
                }


                // A row whose own SKU is not short is skipped without marking the position or
                // using up dosage, so another SKU row at the same position can still take the
                // share.
                if (isPointMtrlNeed || row.existsAndNotEmpty("sku_code")) {
                    // 当前行工单主料SKU欠量
                    String moMtrlSkuOutQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                    BigDecimal curMtrlSkuOverQty = getNumberOrDefaultZero(mnMtrlQtyRow, moMtrlSkuOutQtyKey);
                    if (NumberUtils.greaterEqual(curMtrlSkuOverQty, BigDecimal.ZERO)) {//当前SKU不欠料
                        row.setNumeric("over_qty", BigDecimal.ZERO);
                        return;
                    }
                }


                //标记此排位主料已分配
                allotRow.setString(locMainMnExistsKey, "y");

                BigDecimal moMainQty = overQty;
                //当前行用量
                BigDecimal curDosage = row.getNumeric("dosage");
                // The main's total dosage was summed per MO+main by screenMnMtrlAndMtrllocDtList,
                // with a tray counted once per device.
                String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                //工单主料总用量
                BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);

                String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);//已分配数量
                BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotRow, moMainDosageKey);//已分配用量
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);//剩余用量

                // 剩余用量不大于当前用量时取剩余未分配数量，否则按用量占比分配
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                } else {
                    // Example: shortage -40 over dosages 1 and 3 gives -10 to the first position
                    // and the remaining -30 to the last.
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
                    row.setNumeric("loc_mn_qty", curAllotQty);

                    //主料按整数计算时向上取整
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        row.setNumeric("loc_mn_qty", getIntegerQtyUp(curAllotQty));
                    }
                }
                //累计工单主料已分配数量
                addQtyToRow(allotRow, moMainQtyKey, row.getNumeric("loc_mn_qty"));
                //累计工单主料已分配用量
                addQtyToRow(allotRow, moMainDosageKey, curDosage);

                //按排位存分配数量
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{} - loc_mn_qty:{}", row.getString("mo_code"),
                        row.getString("main_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            }
        });

        //回写排位的总需求数、分配数量与最终需求数
        moMtrllocDtList.forEach(row -> {
                    // 待分配欠料工单主料
                    if (existsMoMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"}))) {
                        return;
                    }
                    String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                    row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
                    // The over_qty written next replaces any 0 set above with the position's
                    // accumulated share. A row at a position that another row was allotted for
                    // takes that share too.
                    String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                    // 已分配工单主料数量
                    row.setNumeric("over_qty", getNumberOrDefaultZero(moMtrllocRelDataRow, locMainMnQtyKey));
                    // 最终需求数量
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(BigDecimal.ZERO, row.getNumeric("over_qty")));

                    logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 位置：{} - 总需求数：{}，" +
                            " loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), row.getString("pos_code"),
                            row.getNumeric("total_mn_qty"), row.getNumeric("loc_mn_qty"));

                }
        );
    }

    /**
     * 获取拣配明细完整数据
     */
    private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
        // Column attributes are set before the rows are added, so the listed columns exist in the
        // table even when resultList is empty.
        DataTable dataTable = new DataTable();
        dataTable.setColumnAttribute(new ColumnAttribute("mo_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("dev_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("sub_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("pos_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("main_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mn_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("total_mn_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("total_loc_mn_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("total_loc_out_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("storeloc_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("dosage", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("sku_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("lotno", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("pos_seq", "s"));

        dataTable.addRows(resultList);
        return dataTable;
    }

    /**
     * 以单号作为工单号，未使用SKU时清空SKU，并记录工单主料出仓数据
     */
    private void screenMnLpnOutDataTable(DataRow params, DataTable mnLpnOutDataTable) {
        mnLpnOutDataTable.forEach(row -> {
            row.setString("mo_code", row.getString("mn_code"));
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            // Recorded after normalising, so the outbound relation keys use the same mo_code and
            // SKU as the demand rows.
            setMoMtrlOutRelationData(params, row);
        });
    }

    /**
     * Two filters linked by marker rows. The demand filter records which keys exist, which have
     * zero demand and which are duplicates. The placement filter then drops or rejects placement
     * rows against those marks, and the caller's placement list is refilled with the rows kept.
     */
    private List<DataRow> screenMnMtrlAndMtrllocDtList(DataRow params,
                                                       DataTable mnMtrlDataTable,
                                                       List<DataRowImpl> moMtrllocDtList) {

        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);

        // loc_row was stored by getAllMoMtrllocDt and holds an MO+main+material+SKU flag for every
        // placement row.
        DataRow locRow = params.getObject("loc_row", DataRow.class);


        DataRow existsMtrlRow = CaseSensitiveDataRowImpl.create();
        DataRow repeatMtrlRow = CaseSensitiveDataRowImpl.create();
        DataRow zeroMtrlRow = CaseSensitiveDataRowImpl.create();

        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        DataRow showMainRow = params.exists("show_main_row") ?
                params.getObject("show_main_row", DataRow.class) :
                CaseSensitiveDataRowImpl.create();


        // Demand rows are normalised first (mo_code from mn_code, SKU cleared when not used), so
        // their keys match placement keys built the same way.
        List<DataRow> moMnMtrlDtList = mnMtrlDataTable.stream().filter(row -> {
            row.setString("mo_code", row.getString("mn_code"));

            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
            //------------------------------------------------------------
            // 记录总用量，用于最后的显示项判断
            //------------------------------------------------------------
            if (isMain(row)) {
                // Main demand rows record their dosage per MO+main. calcMnMtrlRelationQty later
                // copies it onto every demand row of that main.
                mnMtrlRelDataRow.setNumeric(moMainDosageKey, row.getNumeric("dosage"));
            }

            String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
            // Marked before any check, so the placement filter can tell a material that has demand
            // but was filtered out from one with no demand at all.
            existsMtrlRow.setString(moMainMtrlkey, "y");


            //------------------------------------------------------------
            // 后续的校验可能不通过并被删除
            // 如果被删除了，则说明他在工单排位表中未定义，也就不应该自动补全数据
            // 这里 只添加排位表中有定义的工单主料SKU
            //------------------------------------------------------------
            String key = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            // sku总需求数量
            if (NumberUtils.lessEqual(row.getNumeric("tn_qty_s"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表tn_qty_s:{}<=0,data:{}", row.getString("tn_qty_s"), CoreUtils.objectToJson(row));
                // Zero-demand keys are remembered so the matching placement rows are dropped
                // quietly instead of failing the existence check.
                zeroMtrlRow.setString(key, "y");
                return false;
            }

            if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表tn_qty:{}<=0,data:{}", row.getString("tn_qty"), CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            }

            if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("mn_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表mn_qty:{}<=0,data:{}", row.getString("mn_qty"), CoreUtils.objectToJson(row));
                zeroMtrlRow.setString(key, "y");
                return false;
            }

            // Demand for a material+SKU that no placement row carries is dropped here and never
            // reaches the merge steps.
            if (locRow.notExists(key)) {
                // 未在排位表中定义的物料
                logger.debug("删除：物料在排位表中未定义,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            // 保存后查询时，只处理保存后的主料对应的记录
            if (!showMainRow.isEmpty()
                    && showMainRow.notExists(getKey(row, new String[]{"mn_code", "main_code"}))) {
                logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            existsMtrlRow.setString(key, "y");
            // These recording calls run for every row that passed the checks, duplicates included.
            // Only the returned list is reduced to one row per full key.
            setIntegerMtrlData(params, row);
            setMoCodeList(params, row.getString("mn_code"));
            setMnMtrlRelationData(params, row);

            if (repeatMtrlRow.exists(key)) {
                return false;
            }

            repeatMtrlRow.setString(key, "y");
            return true;
        }).collect(Collectors.toList());


        DataRow backupMtrllocDataRow = params.getObject("backup_mtrlloc_data", DataRow.class);
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        // Main rows add their dosage to the MO+main total before any drop check, so positions
        // dropped later still count in the dosage used for proportional shares.
        List<DataRowImpl> newMoMtrllocDtList = moMtrllocDtList.stream().filter((row) -> {

            String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
            //------------------------------------------------------------
            // 记录总用量，用于最后的显示项判断
            //------------------------------------------------------------
            if (isMain(row)) {
                // A tray (pos_type 2) adds its dosage once per MO+main+device, however many
                // positions it covers.
                if (2 == row.getInt("pos_type")) {
                    //托盘名称重复的不重复计算用量
                    String trayDosageKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code"}, "tray_dosage");
                    if (repeatMtrlRow.notExistsOrIsEmpty(trayDosageKey)) {
                        addQtyToRow(moMtrllocRelDataRow,moMainDosageKey, row.getNumeric("dosage"));
                        repeatMtrlRow.setString(trayDosageKey,"y");
                    }
                } else {
                    addQtyToRow(moMtrllocRelDataRow,moMainDosageKey, row.getNumeric("dosage"));
                }
            }

            String key = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});

            if (zeroMtrlRow.exists(key)) {
                // 说明已被判定为需要删除的主料
                logger.debug("删除排位表：物料需求=0,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            if (!showMainRow.isEmpty()
                    && showMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"}))) {
                //保存后查询物料表记录
                logger.debug("删除：保存后查询单物料备料列表，该物料不显示,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            // No demand row was kept under this placement key. A row with a SKU fails with
            // bs.msg.2533, a material with no demand under the MO+main fails with bs.msg.2534, and
            // the remaining case fails with bs.msg.2168.
            if (existsMtrlRow.notExists(key)) {
                //物料必须SKU都查才能查到
                if (row.existsAndNotEmpty("sku_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2533",
                            row.getString("mo_code"),
                            row.getString("mtrl_code"),
                            row.getString("sku_code")));
                }
                String moMainMtrlkey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
                if (existsMtrlRow.notExists(moMainMtrlkey)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2534",
                            row.getString("mo_code"),
                            row.getString("mtrl_code")));
                } else {
                    // 说明被删除了，在排位表中未定义
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2168",
                            row.getString("mo_code"),
                            row.getString("mtrl_code"),
                            row.getString("dev_code"),
                            row.getString("pos_code")));
                }
            }


            // For trays, the first position seen per MO+main+device is kept. Further positions of
            // the same tray are moved to backup_mtrlloc_data for addShowTrayMoMtrlloc, while more
            // rows at the position already kept stay in the list.
            if (2 == row.getInt("pos_type")) {
                //托盘中所有主料SKU必须显示，重复的屏蔽并采用表示的SKU显示
                String trayKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code"}, "tray");

                String repeatTrayMainLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "tray");

                if (repeatMtrlRow.exists(trayKey)) {
                    //这里有个重复托盘需要记录和重复仓位的区别
                    // 如果不是重复的仓位，则相当于托盘中对应多个物料，则每个物料不需要重复累加用量
                    // 如果是重复托盘，则需要累加
                    if (repeatMtrlRow.notExists(repeatTrayMainLocKey)) {
                        // 重复托盘
                        logger.debug("删除排位表：托盘,data:{}", CoreUtils.objectToJson(row));

                        List<DataRow> trayList;
                        if (backupMtrllocDataRow.exists(trayKey)) {
                            trayList = backupMtrllocDataRow.getObject(trayKey, List.class);
                        } else {
                            trayList = new ArrayList<>();
                            backupMtrllocDataRow.setObject(trayKey, trayList);
                        }

                        DataRow otherTrayRow = DataRowImpl.create();
                        // A copy of the dropped row is what goes into the backup list.
                        otherTrayRow.addAll(row);
                        trayList.add(otherTrayRow);


                        return false;
                    }
                } else {
                    // 这个托盘可用
                    // 用于后续区分是否是重复托盘
                    repeatMtrlRow.setString(repeatTrayMainLocKey, "y");
                    repeatMtrlRow.setString(trayKey, "y");
                    repeatMtrlRow.setString(key, "y");

                }
            }


            setIntegerMtrlData(params, row);
            setMoMtrllocRelationData(params, row);


            return true;
        }).collect(Collectors.toList());

        // The caller's list object is refilled rather than replaced, so the caller sees only the
        // kept placement rows.
        moMtrllocDtList.clear();
        moMtrllocDtList.addAll(newMoMtrllocDtList);


        return moMnMtrlDtList;
    }

    private DataRow getMoDevCodePosSeqData(DataRow params) {

        DataRow moDevCodePosSeqDataRow = CaseSensitiveDataRowImpl.create();

        // Positions are ordered only when ob_rute is pos_code. With the default value mtrl_code an
        // empty map is returned, and pos_seq stays null on every row.
        String obRuteType = DataRowUtils.getStringOrDef(params, "ob_rute", "mtrl_code");

        //只有点击按位置出库才进行排序
        if (!StringUtils.equals(obRuteType, "pos_code")) {
            return moDevCodePosSeqDataRow;
        }

        StringBuilder query = new StringBuilder();

        addTempQuerySql(params, query);

        query.append("select mtrlloc_id,c.pos_seq from bs_mo_mtrlloc a \n");
        query.append("inner join temp_mo on temp_mo.org_code=a.org_code and a.mo_code =temp_mo.mo_code\n");

        // Left joins keep placement rows whose device or device-model position is missing; their
        // pos_seq is then null.
        query.append("left join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_Code \n");
        query.append("left join bs_dev_md_pos c on b.org_Code=c.org_code and b.dmd_code=c.dmd_Code \n");
        query.append("and a.sub_code=c.sub_code and a.pos_code=c.pos_code \n");

        query.append("where a.org_code =:org_code \n");


        DataTable dataTable = masterDaoHelper.select(query.toString(), params);


        if (dataTable.isEmpty()) {
            return moDevCodePosSeqDataRow;
        }

        dataTable.forEach((row) -> {
            moDevCodePosSeqDataRow.setNumeric(row.getString("mtrlloc_id"), row.getNumeric("pos_seq"));
        });


        return moDevCodePosSeqDataRow;
    }

    private DataRow getMpworkSkuAttr(DataRow params) {
        DataRow mpworkSkuDataRow = CaseSensitiveDataRowImpl.create();
        StringBuilder query = new StringBuilder();
        addTempQuerySql(params, query);

        addQueryMoMtrllocMpworkSkuSql(query);

        DataTable dataTable = masterDaoHelper.select(query.toString(), params);

        // Rework preparation needs at least one mpwork SKU row. In the group view any MO of the
        // set is enough; in the single-MO view the rows must include one for params mo_code.
        if ("y".equals(getStringOrDefaultBlank(params, "is_rework_mp"))) {
            //如果是返工备料，则必须有至少一行数据
            if (dataTable.isEmpty()) {

                if (showAllMoDateTableInfo(params)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1203",
                            params.getString("mo_code")));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586",
                            params.getString("mo_code")));
                }

            } else {
                if (!showAllMoDateTableInfo(params)) {
                    boolean isMatchMo = dataTable.stream().anyMatch(row -> {
                        return params.getString("mo_code").equals(row.getString("mo_code"));
                    });

                    if (!isMatchMo) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586",
                                params.getString("mo_code")));
                    }

                }
            }
        }

        // Marks keyed by MO+material+SKU, stored on params as mpwork_sku_row. The merge screens
        // exclude these rows, and in rework mode the final filter keeps only them.
        dataTable.forEach((row) -> {
            String key = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            mpworkSkuDataRow.setString(key, "y");
        });

        params.setObject("mpwork_sku_row", mpworkSkuDataRow);

        return mpworkSkuDataRow;
    }

    private void screenDevAndSubCodeAndMpworkSkuAttr(DataRow params,
                                                     List<DataRowImpl> showMoMtrllocDtList,
                                                     DataRow mpworkSkuDataRow) {
        boolean isDevCode = params.existsAndNotEmpty("dev_code");
        boolean isSubCode = params.existsAndNotEmpty("sub_code");
        boolean isReworkMp = "y".equals(getStringOrDefaultBlank(params, "is_rework_mp"));
        boolean isShowAllMo = showAllMoDateTableInfo(params);

        DataRow existsMoRow = CaseSensitiveDataRowImpl.create();

        // Outside material merge mode, calcCurMoMnMtrlQty is called once per MO, on that MO's
        // first row. Every row's total_mn_qty is then raised by the mergeable demand of other
        // mains for its MO+main, and this happens before the filters below run.
        boolean isCalcCurMoMtrlTnQty=isMpCalcByMtrl(params);
        List<DataRowImpl> newList = showMoMtrllocDtList.stream().filter((row) -> {


            if(!isCalcCurMoMtrlTnQty){
                if (existsMoRow.notExists(row.getString("mo_code"))) {
                    calcCurMoMnMtrlQty(params,row.getString("mo_code"));
                    existsMoRow.setString(row.getString("mo_code"),"y");
                }
                // 当前工单当前主料的总需求数量加上本工单可合并的其它工单该主料的需求数量

                DataRow mainMergeTnQtyRow=getCurMoCanMergeOtherMainRow(params);
                String mergeMoMainKey=getKey(row,new String[]{"mo_code","main_code"});
                BigDecimal otherMainMergeTnQty=getNumberOrDefaultZero(mainMergeTnQtyRow,mergeMoMainKey);
                logger.debug("工单：{}，主料：{} 增加本工单其它可合并需求数：{}",row.getString("mo_code"),row.getString("main_code"),otherMainMergeTnQty);
                addQtyToRow(row,"total_mn_qty",otherMainMergeTnQty);
            }

            // Rows of other MOs are removed only in the single-MO view; the group view shows every
            // MO of the set.
            if (!isShowAllMo && !StringUtils.equals(params.getString("mo_code"), row.getString("mo_code"))) {

                return false;
            }

            if (isDevCode && !StringUtils.equals(params.getString("dev_code"), row.getString("dev_code"))) {
                return false;
            }

            if (isSubCode && !StringUtils.equals(params.getString("sub_code"), row.getString("sub_code"))) {
                return false;
            }

            // In rework mode only rows whose MO+material+SKU has mpwork SKU attributes remain.
            if (isReworkMp) {
                String key = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
                if (mpworkSkuDataRow.notExists(key)) {
                    return false;
                }
            }

            return true;
        }).collect(Collectors.toList());

        showMoMtrllocDtList.clear();
        showMoMtrllocDtList.addAll(newList);
    }

    /**
     * Each shown tray row is cloned once per backup position of the same MO+main+device. A clone
     * keeps the shown row's quantities and takes the backup's non-blank ids, codes and names.
     */
    private void addShowTrayMoMtrlloc(DataRow params,
                                      List<DataRowImpl> showMoMtrllocDtList) {
        DataRow backupMtrllocDataRow = params.getObject("backup_mtrlloc_data", DataRow.class);

        List<DataRowImpl> addTrayList = new ArrayList<>();

        showMoMtrllocDtList.forEach((row) -> {
            if (2 == row.getInt("pos_type")) {
                String trayKey = getKey(row,
                        new String[]{"mo_code", "main_code", "dev_code"}, "tray");
                if (backupMtrllocDataRow.exists(trayKey)) {
                    List<DataRow> backupList = backupMtrllocDataRow.getObject(trayKey, List.class);
                    if (backupList == null || backupList.isEmpty()) {
                        return;
                    }
                    for (DataRow backupRow : backupList) {
                        DataRowImpl trayRow = new DataRowImpl();
                        trayRow.addAll(row);
                        BsUtils.copyNotBlankValue(backupRow, trayRow,
                                new String[]{"mtrlloc_id",
                                        "sub_code", "pos_code",
                                        "mtrl_code", "main_code",
                                        "mtrl_name", "mtrl_desc"});
                        addTrayList.add(trayRow);
                    }


                }
            }
        });

        // Clones are appended after the loop, so they are not themselves scanned for further
        // backups.
        showMoMtrllocDtList.addAll(addTrayList);
    }

    /**
     * Position-level group merge, one MO per call like the material variant. Head rows already
     * absorbed by an earlier MO are dropped, mergeable ones are pooled with matching positions of
     * later MOs, and the rest take the ordinary show/hide rule.
     */
    private List<DataRowImpl> calcResultShowOrHideForMoGrp(DataRow params,
                                                           List<DataRowImpl> moMtrllocDtList,
                                                           DataRow storelocCodeDataRow,
                                                           DataRow moDevCodePosSeqDataRow,
                                                           List<String> moList,
                                                           List<DataRow> moMnMtrlDtList) {


        if (!moList.isEmpty()) {
            params.setString("mo_code", moList.get(0));
        }

        calcMergeTnQtysForMoGrp(params, moMnMtrlDtList);

        List<DataRowImpl> curMoLocList = new ArrayList<>();
        List<DataRowImpl> otherMoLocList = new ArrayList<>();

        // Also creates main_merge_result_data_row when it is absent. It drops rows that cannot be
        // prepared (not LPN managed, PCB or auxiliary material not allowed, mtrl_spcl 2 or 3), so
        // those rows do not reach deeper recursion levels either.
        groupByMoMtrllocList(params, moMtrllocDtList, curMoLocList, otherMoLocList);

        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();

        screenOtherMoCanMergeLocList(params, otherMoLocList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);

        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        screenCurMoCanMergeLocList(params, curMoLocList,
                curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow);

        DataRow mainMergeResultDataRow = params.getObject("main_merge_result_data_row", DataRow.class);

        List<DataRowImpl> notMergeList = new ArrayList<>();

        List<DataRowImpl> pointAndMergeList = new ArrayList<>();

        curMoLocList.forEach(row -> {
            String mergeMoMainPosKey = getKey(row,
                    new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"});

            // Set by getResultForMergeAndIsPointMtrlNeed of an earlier head when it pooled this
            // position; the stored value is that head's MO.
            if (mainMergeResultDataRow.existsAndNotEmpty(mergeMoMainPosKey)) {
                logger.debug("删除：当前工单：{}主料：{}，设备：{}，分区：{}，位置：{} 已被工单：{}合并。",
                        row.getString("mo_code"), row.getString("main_code"),
                        row.getString("dev_code"), row.getString("sub_code"),
                        row.getString("pos_code"), mainMergeResultDataRow.getString(mergeMoMainPosKey));

                return;
            }

            if (curMoCanMergeDataRow.exists(row.getString("mtrlloc_id"))) {
                pointAndMergeList.add(row);
            } else {
                notMergeList.add(row);
            }
        });

        List<DataRowImpl> result = new ArrayList<>();

        if (!notMergeList.isEmpty()) {
            result.addAll(calcResultShowOrHide(params, notMergeList, storelocCodeDataRow, moDevCodePosSeqDataRow));
        }

        if (!pointAndMergeList.isEmpty()) {
            result.addAll(getResultForMergeAndIsPointMtrlNeed(params, pointAndMergeList, storelocCodeDataRow,
                    moDevCodePosSeqDataRow, mainMergeResultDataRow, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow));
        }


        // The head is removed from the shared list. Recursion continues with the other MOs' rows
        // only in the group view.
        moList.remove(0);
        if (!moList.isEmpty() && showAllMoDateTableInfo(params)) {

            result.addAll(calcResultShowOrHideForMoGrp(params, otherMoLocList,
                    storelocCodeDataRow, moDevCodePosSeqDataRow, moList, moMnMtrlDtList));

        } else {
            if (logger.isDebugEnabled()) {
                if (!otherMoCanMergeDataRow.isEmpty()) {
                    otherMoCanMergeDataRow.forEach((key, list) -> {
                        if (!key.startsWith("cur_mo_merge")) {
                            for (DataRow dataRow : ((List<DataRow>) list)) {
                                logger.debug("不合并：排位表工单：{}，物料：{}，设备：{}，分区：{}，位置：{}，SKU：{}未找到匹配数据",
                                        dataRow.getString("mo_code"), dataRow.getString("mtrl_code"),
                                        dataRow.getString("dev_code"), dataRow.getString("sub_code"),
                                        dataRow.getString("pos_code"), dataRow.getString("sku_code"));
                            }
                        }
                    });
                }
            }
        }


        return result;
    }

	/**
	 * 根据模式获取合并后的结果 展开主料行，加工得到该主料行的总需求数及总出库数
	 * 
	 * 根据模式过滤数据
	 * 
	 * @param moDevCodePosSeqDataRow 若取的模式为贴片，则需补充获取设备分区位置的上下料顺序
	 * @param otherMoCanMergeDataRow 按物料型号存放的可合并其它工单数据
	 * @param otherMoMtrlSkuMergeRow 各工单物料型号的合计数据
	 * @return 过滤并排序后的备料行
	 */
	private List<DataRowImpl> getResultForMergeAndIsPointMtrlNeed(DataRow params, List<DataRowImpl> list,
			DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow, DataRow mainMergeResultDataRow,
			DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {
		// 装载数据后按指定模式存放集合
		// 获取工单所有主料的需求数量信息、出库数量信息进行分离
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

		// 整单备料合并模式策略
		int wmsp0021 = wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);
		// wholeMoRow records, per MO+main+material+SKU, that at least one position is short.
		// checkParams is reused for every row when isAllowMtrlOver is asked.
		DataRow wholeMoRow = CaseSensitiveDataRowImpl.create();
		DataRow checkParams = CaseSensitiveDataRowImpl.create();
		List<DataRowImpl> newList = list.stream().filter(row -> {
			String mergeMoMainPosKey = getKey(row, new String[] { "mo_code", "main_code", "dev_code", "sub_code", "pos_code" });
			// Positions already pooled by an earlier head are dropped here as well.
			if (mainMergeResultDataRow.existsAndNotEmpty(mergeMoMainPosKey)) {
				logger.debug("删除：当前工单：{}主料：{}，设备：{}，分区：{}，位置：{} 已被工单：{}合并。", row.getString("mo_code"), row.getString("main_code"),
						row.getString("dev_code"), row.getString("sub_code"), row.getString("pos_code"), mainMergeResultDataRow.getString(mergeMoMainPosKey));
				return false;
			}
			
			// 复制超发检查所需的参数
			BsUtils.copyNotBlankValue(row, checkParams, new String[] { "org_code","mo_omtrl_type","phase_code"});
			// =2、求出超发的允许标记
			boolean isAllowMtrlOver = isAllowMtrlOver(checkParams,row.getInt("mtrl_lev"));

			// 获取位置显示时，重定义为总需求数量，出库数量处理
			BigDecimal mnQty = BigDecimal.ZERO, totalLocMnQty = BigDecimal.ZERO, totalLocOutQty = BigDecimal.ZERO;

			// 取此主料总需求数
			String moTnQtyKey = getKey(row, new String[] { "mn_code", "main_code", "mtrl_code" }, "tn_qty");// 取此主料需求数
			// mn_qty shows this material's demand under its MO+main. total_loc_mn_qty starts from
			// the position's distributed quantity and grows as partner positions are pooled.
			mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
			logger.debug("当前工单：{}，物料：{} ，需求数量:{}", row.getString("mo_code"), row.getString("mtrl_code"), mnQty);
			
			
			totalLocMnQty = row.getNumeric("loc_mn_qty");

			// 托盘物料处理
			if (2 == row.getInt("pos_type")) {
				logger.debug("当前工单托盘主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}", row.getString("main_code"), row.getString("dev_code"),
						row.getString("sub_code"), row.getString("pos_code"), totalLocMnQty);

				// 托盘位置的出库数按工单、设备、主料以 tray 为后缀取值
				String trayLocMainOutQtyKey = getKey(row, new String[] { "mo_code", "dev_code", "main_code" }, "tray");
				// Tray outbound is read per MO+device+main, since one tray covers several
				// positions.
				BigDecimal trayLocMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, trayLocMainOutQtyKey);
				totalLocOutQty = trayLocMainOutQty;
			} else {
				logger.debug("当前工单主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}", row.getString("main_code"), row.getString("dev_code"),
						row.getString("sub_code"), row.getString("pos_code"), totalLocMnQty);

				String locMainOutQtyKey = getKey(row, new String[] { "mo_code", "dev_code", "sub_code", "pos_code", "main_code" });
				BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
				totalLocOutQty = locMainOutQty;

			}
			logger.debug("当前工单主料：{}，设备：{}，分区：{}，位置：{}，位置出库数：{}", row.getString("main_code"), row.getString("dev_code"),
					row.getString("sub_code"), row.getString("pos_code"), totalLocOutQty);

			// 先取出当前主料的需求及出库信息
			String moMainMtrlSkuQtyKey = getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
			row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));
			row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));

			// 不同工单同物料同号时，将当前工单的数据与进行已进行合并工单的数据进行处理
			String mtrlSkuMergeKey = getKey(row, new String[] { "mtrl_code", "sku_code" });
			// Partner positions of later MOs for this material+SKU are pooled. A partner matches
			// on material, device, sub, position and SKU, or, when the partner is a tray, on
			// material, device and SKU only.
			if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
				// 计算当前物料型号的总需求数,总出库数
				List<DataRow> otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);

				logger.debug("mtrlSkuMergeKey:{},剩余可合并其它工单数据：{}条", mtrlSkuMergeKey, otherMoMtrlSkuLocList.size());

				List<DataRow> subMoMtrlSkuLocList = new ArrayList<>();
				for (DataRow otherRow : otherMoMtrlSkuLocList) {

					boolean isMerge = getKey(row, new String[] { "mtrl_code", "dev_code", "sub_code", "pos_code", "sku_code" }).equals(
							getKey(otherRow, new String[] { "mtrl_code", "dev_code", "sub_code", "pos_code", "sku_code" }));

					// 托盘物料合并重新认定规则
					if (2 == otherRow.getInt("pos_type")) {
						isMerge = getKey(row, new String[] { "mtrl_code", "dev_code", "sku_code" }).equals(
								getKey(otherRow, new String[] { "mtrl_code", "dev_code", "sku_code" }));
					}

					if (isMerge) {
						BigDecimal totalLocMnQtyForOther = otherRow.getNumeric("loc_mn_qty");
						// 托盘主料只存在托盘位置下
						if (2 == otherRow.getInt("pos_type")) {
							logger.debug("合并工单：{}，托盘主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"),
									otherRow.getString("dev_code"), otherRow.getString("sub_code"), otherRow.getString("pos_code"), totalLocMnQtyForOther);
							totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);

							String trayLocMainOutQtyKey = getKey(otherRow, new String[] { "mo_code", "dev_code", "main_code" }, "tray");
							BigDecimal trayLocMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow, trayLocMainOutQtyKey);
							totalLocOutQty = NumberUtils.add(trayLocMainOutQtyForOther, totalLocOutQty);

							logger.debug("合并工单：{}，托盘主料：{}，设备：{}，位置出库数：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"),
									otherRow.getString("dev_code"), trayLocMainOutQtyForOther);
						} else {
							logger.debug("合并工单：{}，主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"),
									otherRow.getString("dev_code"), otherRow.getString("sub_code"), otherRow.getString("pos_code"), totalLocMnQtyForOther);
							totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);

							String locMainOutQtyKey = getKey(otherRow, new String[] { "mo_code", "dev_code", "sub_code", "pos_code", "main_code" });
							BigDecimal locMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
							totalLocOutQty = NumberUtils.add(locMainOutQtyForOther, totalLocOutQty);

							logger.debug("合并工单：{}，主料：{}，设备：{}，分区：{}，位置：{}，位置出库数：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"),
									otherRow.getString("dev_code"), otherRow.getString("sub_code"), otherRow.getString("pos_code"), locMainOutQtyForOther);
						}

						// 加入合并工单的需求数及出库数
						String moMainMtrlSkuKeyForOther = getKey(otherRow, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
						addQtyToRow(row, "main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKeyForOther));
						addQtyToRow(row, "main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKeyForOther));

						// 标记该位置数据已被合并
						String mergeOtherMoMainPosKey = getKey(otherRow, new String[] { "mo_code", "main_code", "dev_code", "sub_code", "pos_code" });
						// The partner position is marked as pooled by this head. Only unmatched
						// partners are put back under the material+SKU key, so each partner
						// position is pooled by at most one head row.
						mainMergeResultDataRow.setString(mergeOtherMoMainPosKey, row.getString("mo_code"));

					} else {
						subMoMtrlSkuLocList.add(otherRow);
					}

				}
				otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, subMoMtrlSkuLocList); // 设置剩余数据
				logger.debug("剩余可合并其它工单数据：{}条", subMoMtrlSkuLocList.size());
			}

			// 是否要过滤
			String mtrlSkuKey = getKey(row, new String[] { "mtrl_code", "sku_code" });

			// Totals per material+SKU are taken from the relation rows when they hold them;
			// otherwise this row's pooled SKU demand and outbound are used.
			BigDecimal moMainMtrlSkuTnQtys = DataRowUtils.getNumericOrDef(mnMtrlRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_mn_qty"));
			BigDecimal moMainMtrlSkuOutQtys = DataRowUtils.getNumericOrDef(moMtrlOutRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_out_qty"));

			// Dropped when outbound covers demand and either wmsp0021 is 1 or over-issue is not
			// allowed. Example: pooled demand 150 and outbound 150, with over-issue not allowed,
			// removes the row.
			boolean isDel = ((1 == wmsp0021) || !isAllowMtrlOver) &&NumberUtils.greaterEqual(moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys);

			if (isDel) {
				if (1 == wmsp0021) {
					logger.debug("删除：wmsp0021=1(即物料+位置(物料总需求备够时不显示位置)),物料总出库数（{}）>=物料总需求数（{}） ,data:{}",
							moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys, CoreUtils.objectToJson(row));
				} else {
					logger.debug("删除：wmsp0021={}，物料不能超发,物料总出库数（{}）>=物料总需求数（{}） ,data:{}",wmsp0021, moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys, CoreUtils.objectToJson(row));
				}
				return false;
			}

			// With over-issue allowed in the group view, a material+SKU whose remaining group
			// demand is not above zero is hidden once its LPN count reaches the largest position
			// count of any MO. Example: remaining -5, 3 LPNs, position counts 2 and 3: 3 >= 3, so
			// the row is hidden.
			if (showAllMoDateTableInfo(params) && isAllowMtrlOver) {
				/**
				 * 剩余需求数不大于0，且已备LPN个数不小于各工单本物料型号的最大位置个数时，不显示该行
				 */
				BigDecimal curMtrlSkuSubMnQty = getNumberOrDefaultZero(otherMoMtrlSkuMergeRow,
						getKey(row, new String[] { "mtrl_code", "sku_code" }, "sub_mn_qty"));
				if (NumberUtils.lessEqual(curMtrlSkuSubMnQty, BigDecimal.ZERO)) {
					BigDecimal maxLocCount = BigDecimal.ZERO;
					List<String> moCodes = getMoCodeList(params); // 当前所有考虑的数据工单
					DataRow curMoCodeRow = CaseSensitiveDataRowImpl.create();
					curMoCodeRow.setObject("mtrl_code",row.getObject("mtrl_code"));
					curMoCodeRow.setObject("sku_code",row.getObject("sku_code"));
					// 查询数据工单里面本物料最大位置个数
					for(String moCode:moCodes){
						curMoCodeRow.setObject("mo_code", moCode);	
						String mtrlSkuLocCountKey = getKey(curMoCodeRow, new String[] {  "mo_code","mtrl_code", "sku_code" },"loc_count");
						BigDecimal mtrlSkuLocCount = getNumberOrDefaultZero(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey);
						maxLocCount = maxLocCount.max(mtrlSkuLocCount);
					}
					//=获取出本单本料型号lpn的个数
					BigDecimal lpnCount = getNumberOrDefaultZero(otherMoMtrlSkuMergeRow,
							getKey(row, new String[] { "mtrl_code", "sku_code" }, "lpn_count"));
					
					if (NumberUtils.greaterEqual(lpnCount, maxLocCount)) {
						logger.debug("删除：当前工单：{}主料：{}，设备：{}，分区：{}，位置：{}。", row.getString("mo_code"),
								row.getString("main_code"), row.getString("dev_code"), row.getString("sub_code"), row.getString("pos_code"));
						logger.debug("原因：工单显示模式为“默认”且允许合并及超发的物料，若总备料数达到总需求(剩余：{})，且已备LPN个数：{}"
								+ ">={}：max(各工单位置个数)时不显示", curMtrlSkuSubMnQty, lpnCount, maxLocCount);
						return false;
					}
				}
			}

			// 收集位置需求数量大于出库数的位置
			if (NumberUtils.greater(totalLocMnQty, totalLocOutQty)) {
				// Marks the material+SKU under this MO+main as short at one or more positions.
				String moMainMtrlSkuQtyNgKey = getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" }, "ng_loc");
				wholeMoRow.setString(moMainMtrlSkuQtyNgKey, "y");
			}

			row.setNull(new String[] { "lotno", "storeloc_code", "pos_seq" });
			// 加入物料库位结果
			String storelocKey = getKey(row, new String[] { "mn_code", "mtrl_code" });
			if (storelocCodeDataRow.exists(storelocKey)) {
				row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
			}

			// 获取上下料顺序
			if (moDevCodePosSeqDataRow.exists(row.getString("mtrlloc_id"))) {
				row.setNumeric("pos_seq", moDevCodePosSeqDataRow.getNumeric(row.getString("mtrlloc_id")));
			}

			row.setNumeric("mn_qty", mnQty);
			row.setNumeric("total_loc_mn_qty", totalLocMnQty);
			row.setNumeric("total_loc_out_qty", totalLocOutQty);

			// 获取总需求数量，优先取合并后的总需求数
			String moMainTnQtysKey = getKey(row, new String[] { "mo_code", "main_code" }, "merge_tn_qty_s");
			// A merged total demand for the MO+main, when recorded, takes priority over the plain
			// MO+main demand.
			if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
				row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
			} else {
				// 无合并需求数
				moMainTnQtysKey = getKey(row, new String[] { "mo_code", "main_code" });
				row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
			}

			logger.debug("备料列表当前行结果,data:{}", CoreUtils.objectToJson(row));

			return true; // 默认保存第一个合并的数据
		}).collect(Collectors.toList()).stream().sorted(Comparator.comparing(row -> ((DataRow) row).getString("dev_code")).thenComparing(row -> ((DataRow) row).getString("pos_code")))
				.collect(Collectors.toList());// 先按设备，再按位置排序

		// A row short at its own position always sets its own mark above. This filter therefore
		// keeps exactly the rows whose pooled position demand exceeds pooled outbound, in
		// device-then-position order.
		List<DataRowImpl> result = newList.stream().filter(row -> {
			String moMainMtrlSkuQtyNgKey = getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" }, "ng_loc");
			// 该主料型号存在位置需求数大于出库数的位置
			if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgKey)) {
				if (NumberUtils.greater(row.getNumeric("total_loc_mn_qty"), row.getNumeric("total_loc_out_qty"))) {
					return true;
				} else {
					logger.debug("删除：位置出库数（{}）>=位置需求数（{}） ,data:{}", row.getNumeric("total_loc_out_qty"), row.getNumeric("total_loc_mn_qty"), CoreUtils.objectToJson(row));
				}
			}else {
				logger.debug("删除：位置出库数（{}）>=位置需求数（{}） ,data:{}", row.getNumeric("total_loc_out_qty"), row.getNumeric("total_loc_mn_qty"), CoreUtils.objectToJson(row));
			}

			return false;
		}).collect(Collectors.toList());
		return result;
	}

    /**
     * Chooses the show/hide rule by isPointMtrlNeed. The non-point rule hands rows that carry a
     * SKU on to the point rule.
     */
    private List<DataRowImpl> calcResultShowOrHide(DataRow params, List<DataRowImpl> moMtrllocDtList,
            DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow) {
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        if (isPointMtrlNeed) {
            return this.calcResultShowOrHideForIsPointMtrl(params, moMtrllocDtList, storelocCodeDataRow,
                    moDevCodePosSeqDataRow);
        }
        return this.calcResultShowOrHideForNotPointMtrl(params, moMtrllocDtList, storelocCodeDataRow,
                moDevCodePosSeqDataRow);
    }

    /**
     * Position-mode screen for the head MO, with the same exclusions as the demand screens. With
     * point material it also rejects mains with more than one material in their mtrl_grp list,
     * requires another MO to carry the material+SKU, and adds to the group counters. Without point
     * material, head positions claim matching partner positions.
     */
    private void screenCurMoCanMergeLocList(DataRow params,
                                            List<DataRowImpl> curMoLocList,
                                            DataRow curMoCanMergeDataRow,
                                            DataRow otherMoMtrlSkuMergeRow,
                                            DataRow otherMoCanMergeDataRow) {
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();

        logger.debug("当前工单过滤可合并数据，start.");
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        for (DataRowImpl row : curMoLocList) {
            // 需求表明确标识物料不合并
            String moMainNotMergeKey = this.getKey(row, new String[] { "mn_code", "main_code" }, "not_merge");
            if ("y".equals(this.getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            // 物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】时，不允许合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl"))
                    && !this.isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            // SKU类型包含前加工排除
            String mpworkSkuDataKey = this.getKey(row, new String[] { "mo_code", "mtrl_code", "sku_code" });
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"),
                        CoreUtils.objectToJson(row));
                continue;
            }
            if (isPointMtrlNeed) {
                // 存在主替料关系
                String moMtrlGrpKey = this.getKey(row, new String[] { "mn_code", "main_code" }, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
                // 其它工单不存在符合条件的物料 + SKU
                String mtrlSkuMergeKey = this.getKey(row, new String[] { "mtrl_code", "sku_code" });
                if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
                    logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }

                // 跟其它工单合并时，累计出库批次
                String locMtrlOutLpnCountKey = this.getKey(row, new String[] { "mo_code", "dev_code",
                                "sub_code", "pos_code", "main_code", "mtrl_code" }, "lpn_count");
                // Counters kept per material+SKU across head and partner rows: LPN count from
                // outbound data, one per placement row for the per-MO position count, and
                // remaining demand (demand minus outbound). getResultForMergeAndIsPointMtrlNeed
                // reads them for its hide rule.
                this.addQtyToRow(otherMoMtrlSkuMergeRow, this.getKey(row, new String[] { "mtrl_code", "sku_code" }, "lpn_count"),
                        this.getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutLpnCountKey));

                // 跟其它工单合并时，累计库位数
                String mtrlSkuLocCountKey = this.getKey(row, new String[] { "mo_code", "mtrl_code", "sku_code" }, "loc_count");
                this.addQtyToRow(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey, BigDecimal.ONE);

                // 跟其它工单合并时，累计物料SKU在合并工单中，主料剩余需求
                String moMainMtrlSkuQtyKey = this.getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
                BigDecimal mnQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
                BigDecimal outQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
                this.addQtyToRow(otherMoMtrlSkuMergeRow, this.getKey(row, new String[] { "mtrl_code", "sku_code" }, "sub_mn_qty"),
                        NumberUtils.subtract(mnQty, outQty));

                logger.debug("指定物料需求，合共当前工单：{} ，物料：{} ，SKU：{} 需求数：{} ，出库数：{} ，剩余：{}", row.getString("mo_code"), row.getString("mtrl_code"),
                         row.getString("sku_code"), mnQty, outQty, NumberUtils.subtract(mnQty, outQty));


            } else {
                // 跟其它工单合并时，累计工单
                String mtrlSkuToMainKey = this.getKey(row, new String[] { "mtrl_code", "sku_code" }, "main");
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                    for (String moMainStr : moMainList) {
                        if (existsMergeRow.notExists(moMainStr)) {
                            // 将合并工单订单信息写入到当前工单中存放
                            String curMoMainCanMergeKey = this.getKey(row, new String[] { "mo_code", "main_code" }, "cur_mo_merge");
                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs = otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                            }
                            otherMoMainStrs.add(moMainStr);
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);

                            existsMergeRow.setString(moMainStr, "y");
                        }
                        // Rows of a partner MO+main are matched to this head position: trays on
                        // device+material+SKU, other positions on
                        // device+sub+position+material+SKU. Each partner device+main, or
                        // device+position+main, is attached once, under the head's matching key in
                        // curMoCanMergeDataRow.
                        List<DataRow> otherMoLocList = otherMoCanMergeDataRow.getObject(moMainStr, List.class);
                        // 合并至当前工单其它库位
                        for (DataRow otherMoLocRow : otherMoLocList) {
                            if (2 == row.getInt("pos_type") && 2 == otherMoLocRow.getInt("pos_type")) {
                                String curMoKey = this.getKey(row, new String[] { "dev_code", "mtrl_code", "sku_code" });
                                String otherMoKey = this.getKey(otherMoLocRow, new String[] { "dev_code", "mtrl_code", "sku_code" });
                                if (curMoKey.equals(otherMoKey)) {
                                    String otherMoMainPosKey = this.getKey(otherMoLocRow, new String[] { "dev_code", "main_code" });
                                    if (existsMergeRow.notExists(otherMoMainPosKey)) {
                                        // 将合并至其它工单需求写入当前工单
                                        String curMoMainPosKey = this.getKey(row, new String[] { "dev_code", "main_code" });
                                        List<DataRow> list = new ArrayList<>();
                                        if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                                            list = curMoCanMergeDataRow.getObject(curMoMainPosKey, List.class);
                                        }
                                        list.add(otherMoLocRow);
                                        curMoCanMergeDataRow.setObject(curMoMainPosKey, list);

                                        existsMergeRow.setString(otherMoMainPosKey, "y");
                                    }
                                }
                            } else {
                                String curMoKey = this.getKey(row, new String[] { "dev_code", "sub_code", "pos_code", "mtrl_code", "sku_code" });
                                String otherMoKey = this.getKey(otherMoLocRow, new String[] { "dev_code", "sub_code", "pos_code", "mtrl_code", "sku_code" });
                                if (curMoKey.equals(otherMoKey)) {
                                    String otherMoMainPosKey = this.getKey(otherMoLocRow, new String[] { "dev_code", "sub_code", "pos_code", "main_code" });
                                    if (existsMergeRow.notExists(otherMoMainPosKey)) {
                                        // 将合并至其它工单需求写入当前工单
                                        String curMoMainPosKey = this.getKey(row, new String[] { "dev_code", "sub_code", "pos_code", "main_code" });
                                        List<DataRow> list = new ArrayList<>();
                                        if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                                            list = curMoCanMergeDataRow.getObject(curMoMainPosKey, List.class);
                                        }
                                        list.add(otherMoLocRow);
                                        curMoCanMergeDataRow.setObject(curMoMainPosKey, list);
                                        existsMergeRow.setString(otherMoMainPosKey, "y");
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // mtrlloc_id marks the row as mergeable whether or not a partner was found.
            curMoCanMergeDataRow.setString(row.getString("mtrlloc_id"), "y");
        }
        logger.debug("当前工单过滤可合并数据，end.");

    }

    /**
     * Other MOs' side of the position screen. With point material it indexes rows by material+SKU
     * and flags that key for the head-side check. Without point material it indexes rows by
     * MO+main and lists MO+main keys per material+SKU, as the demand-row variant does.
     */
    private void screenOtherMoCanMergeLocList(DataRow params,
                                              List<DataRowImpl> otherMoLocList,
                                              DataRow otherMoCanMergeDataRow,
                                              DataRow otherMoMtrlSkuMergeRow) {
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        logger.debug("其它工单过滤可合并数据，start.");

        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        otherMoLocList.stream().forEach(row -> {
            String moMainNotMergeKey = this.getKey(row, new String[] { "mn_code", "main_code" }, "not_merge");
            if ("y".equals(this.getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // 物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】时，不允许合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl"))
                    && !this.isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            // SKU类型包含前加工排除
            String mpworkSkuDataKey = this.getKey(row, new String[] { "mo_code", "mtrl_code", "sku_code" });
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"),
                        CoreUtils.objectToJson(row));
                return;
            }
            if (isPointMtrlNeed) {
                // 存在主替料关系
                String moMtrlGrpKey = this.getKey(row, new String[] { "mn_code", "main_code" }, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    return;
                }

                String mtrlSkuMergeKey = this.getKey(row, new String[] { "mtrl_code", "sku_code" });
                otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");

                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                    otherMoMtrlSkuLocList = otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuLocList);

                // 跟其它工单合并时，累计出库批次
                String locMtrlOutLpnCountKey = this.getKey(row, new String[] { "mo_code", "dev_code",
                        "sub_code", "pos_code", "main_code", "mtrl_code" }, "lpn_count");
                this.addQtyToRow(otherMoMtrlSkuMergeRow, this.getKey(row, new String[] { "mtrl_code", "sku_code" }, "lpn_count"),
                        this.getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutLpnCountKey));

                // 跟其它工单合并时，累计库位数
                String mtrlSkuLocCountKey = this.getKey(row, new String[] { "mo_code", "mtrl_code", "sku_code" }, "loc_count");
                this.addQtyToRow(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey, BigDecimal.ONE);

                // 跟其它工单合并时，累计工单中物料主料剩余需求
                String moMainMtrlSkuQtyKey = this.getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
                BigDecimal mnQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
                BigDecimal outQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
                this.addQtyToRow(otherMoMtrlSkuMergeRow, this.getKey(row, new String[] { "mtrl_code", "sku_code" }, "sub_mn_qty"),
                        NumberUtils.subtract(mnQty, outQty));


                logger.debug("指定物料需求，合共工单：{} ，物料：{} ，SKU：{} 需求数：{} ，出库数：{} ，剩余：{}", row.getString("mo_code"), row.getString("mtrl_code"),
                         row.getString("sku_code"), mnQty, outQty, NumberUtils.subtract(mnQty, outQty));

            } else {
                // 跟其它工单合并时，累计工单
                String mtrlSkuToMainKey = this.getKey(row, new String[] { "mtrl_code", "sku_code" }, "main");
                String moMainKey = this.getKey(row, new String[] { "mo_code", "main_code" });

                List<String> moMainList = new ArrayList<>();
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }
                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }

                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuLocList = otherMoCanMergeDataRow.getObject(moMainKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuLocList);
            }

        });
        logger.debug("其它工单过滤可合并数据，end.");

    }

    /**
     * Filters out rows that cannot be prepared and splits the rest into the head MO's rows and the
     * others. It also creates main_merge_result_data_row when absent; calcResultShowOrHideForMoGrp
     * reads that row right afterwards.
     */
    private void groupByMoMtrllocList(DataRow params, List<DataRowImpl> moMtrllocDtList,
            List<DataRowImpl> curMoLocList, List<DataRowImpl> otherMoLocList) {
        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();
        if (params.notExists("main_merge_result_data_row")) {
            params.setObject("main_merge_result_data_row", mainMergeResultDataRow);
        }
        moMtrllocDtList.forEach(row -> {
            boolean isPcbCanMp = this.isPcbCanMpForMo(params, row.getString("mo_code"));
            boolean isAuxCanMp = this.isAuxCanMpForMo(params, row.getString("mo_code"));
            if (1 != row.getInt("mg_type")) {
                logger.debug("删除：物料非LPN管理,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")),
                        CoreUtils.objectToJson(row));
                return;
            }

            if (row.getString("mo_code").equals(params.getString("mo_code"))) {
                curMoLocList.add(row);
            } else {
                otherMoLocList.add(row);
            }
        });
    }

    /**
     * 计算数据结果集的隐藏显示
     */
    private List<DataRowImpl> calcResultShowOrHideForIsPointMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow) {

        //总需求数（制令单-物料）
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        //制令单-物料-批次出库数
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        //系统参数：制令单合并验配模式下是否允许验配数超出需求数
        int wmsp0040 = wmsStrategyService.getPhasePrmWholeMoNotMergeMpModelStrategy(params, null, null);

        //整单验配-需提示的位置
        DataRow wholeMoRow = CaseSensitiveDataRowImpl.create();

        //前端显示：采用算法：以需求料为大圆（360°），领出料为360°的一部分，盘出料为360°的一部分
        //1.按制令单、料号、批次维度：过滤生成可显示的物料集
        List<DataRowImpl> newList = moMtrllocDtList
                .stream()
                .filter(row -> {
                    //pcb，辅材是否可以备料
                    boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
                    boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));
                    // Point rule: same preparation exclusions as groupByMoMtrllocList, then judged
                    // per MO+main+material+SKU and per position, with no pooling across MOs.
                    if (1 != row.getInt("mg_type")) {
                        logger.debug("删除：物料非LPN管理,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                        logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                        logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    if (2 == row.getInt("mtrl_spcl")
                            || 3 == row.getInt("mtrl_spcl")) {
                        logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                        return false;
                    }

                    {
                        //总需求料
                        //制令单-主料
                        String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                        //总需求数
                        row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));
                        //总出库数
                        row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));

                        //2.按照系统参数wmsp0040，合并验配模式下是否允许验配数超出需求数配置，过滤领出料，主要过滤：已领料够 并且合并验配模式下不允许超领的情况
                        String mtrlSkuKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                        BigDecimal moMainMtrlSkuTnQtys = DataRowUtils.getNumericOrDef(mnMtrlRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_mn_qty"));
                        //已经领出总数
                        BigDecimal moMainMtrlSkuOutQtys = DataRowUtils.getNumericOrDef(moMtrlOutRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_out_qty"));
                        // With wmsp0040 = 1, a material+SKU whose outbound already covers its
                        // demand is hidden. With any other value the row stays and only the
                        // position checks below apply.
                        if (1 == wmsp0040) {
                            if (NumberUtils.greaterEqual(moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys)) {
                                logger.debug("删除：wmsp0040=1且物料总出库数（{}）>=物料总需求数（{}） ,data:{}", moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys, CoreUtils.objectToJson(row));
                                return false;
                            }
                        }

                        //子制令单-位置出库数=领出数
                        if (2 == row.getInt("pos_type")) {
                            //托盘模式
                            //制令单-设备-主料
                            String trayLocMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "main_code"}, "tray");
                            //位置已出库数
                            BigDecimal trayLocMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, trayLocMainOutQtyKey);
                            //位置领出数
                            row.setNumeric("loc_out_qty", trayLocMainOutQty);
                        } else {
                            //制令单-子制令单-线体-位置-主料
                            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                            //位置已出库数
                            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
                            //位置领出数
                            row.setNumeric("loc_out_qty", locMainOutQty);
                        }

                        //3.按照系统参数wmsp0040，合并验配模式下是否允许验配数超出需求数配置，并且按可领取数据（位置需求-位置领出>0），确定需提示的主料的位置
                        //有NG物料 不允许超领，物料在NG料位才提示
                        //位置需求数
                        if (NumberUtils.greater(row.getNumeric("loc_mn_qty"), row.getNumeric("loc_out_qty"))) {
                            //用于确定需提示的料号批
                            String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "ng_loc");
                            // Two marks are set: ng_loc per MO+main+material+SKU when this
                            // position is short, and ng_dev_loc per position when either the
                            // position is short or only the material's total is short.
                            wholeMoRow.setString(moMainMtrlSkuQtyNgKey, "y");

                            //用于确定需提示的料号批的位置
                            String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                            wholeMoRow.setString(moMainMtrlSkuQtyNgDevLocKey, "y");
                        } else if (NumberUtils.greater(moMainMtrlSkuTnQtys, moMainMtrlSkuOutQtys)) {
                            //主料总需求数 > 主料总领出数据 记录设备位置
                            String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                            wholeMoRow.setString(moMainMtrlSkuQtyNgDevLocKey, "y");
                        }
                    }
                    return true;
                })
                //过滤后按设备-位置升序排序
                .collect(Collectors.toList())
                .stream()
                .sorted(Comparator.comparing((DataRow row) -> row.getString("dev_code"))
                        .thenComparing(row -> row.getString("pos_code"))
                )
                .collect(Collectors.toList());


        //4.设定隐藏显示 4.1.过滤出需提示的制令单、料号、批次，但是位置还未领出料的。
        //对NG料处理
        List<DataRowImpl> result = newList.stream()
                .filter(row -> {
                    //如果存在NG料，位置需求数 >位置已领出数，在前端展示并提示
                    String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "ng_loc");
                    // Where some position of the material is short, only the short positions show.
                    // Where only the total is short, every flagged position shows for an MO group;
                    // otherwise only the first in device/position order shows. Example: demand 100
                    // with 90 out and positions P1, P2 each covered: only P1 shows outside a
                    // group.
                    if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgKey)) {
                        //把不需要提示的位置去除
                        if (NumberUtils.greater(row.getNumeric("loc_mn_qty"), row.getNumeric("loc_out_qty"))) {
                            return true;
                        } else {
                            logger.debug("删除：位置出库数（{}）>=位置需求数（{}） ,data:{}", row.getNumeric("loc_out_qty"), row.getNumeric("loc_mn_qty"), CoreUtils.objectToJson(row));
                        }
                    } else {
                        //没有NG料按设备和位置排序的第一位
                        String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                        if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgDevLocKey)) {
                            if (isMoGrp(params)) {
                                //制令单组时不只显示第一位
                                return true;
                            }
                            //按设备+位置排序，显示前面的位置
                            String moMainMtrlSkuQtyFirstKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "first");
                            //每个制令单、料号、批次只显示一次，且显示排在第一位的物料
                            if (wholeMoRow.notExistsOrIsEmpty(moMainMtrlSkuQtyFirstKey)) {
                                wholeMoRow.setString(moMainMtrlSkuQtyFirstKey, "y");
                                logger.debug("按设备+位置排序，显示排在第一位的位置 ,data:{}", CoreUtils.objectToJson(row));
                                return true;
                            } else {
                                logger.debug("删除：位置出库数（{}）>=位置需求数（{}）,且已显示第一位 ,data:{}", row.getNumeric("loc_out_qty"), row.getNumeric("loc_mn_qty"), CoreUtils.objectToJson(row));
                            }
                        }
                    }
                    return false;
                })
                .collect(Collectors.toList());


        result.forEach(row -> {
            //制令单+主料维度
            //制令单-主料
            String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});

            //以下为前端展示数据和提示用到的数量，不做参与计算 默认不满足 拟用虚拟仓库要以下数据
            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});

            //拟用虚拟仓库要以下数据
            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }

            //拟用虚拟仓库要以下数据
            if (moDevCodePosSeqDataRow.exists(row.getString("mtrlloc_id"))) {
                row.setNumeric("pos_seq", moDevCodePosSeqDataRow.getNumeric(row.getString("mtrlloc_id")));
            }

            //料号+PN-》制令单+主料 多个制令单备料合并验配（领出锁定备料）时需提示合并数量
            //料号+MN+PN
            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
            //制令单+主料
            String moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
            // The merged MO+main demand, when recorded, takes priority over the plain MO+main
            // demand.
            if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
            } else {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
            }

            // Position totals here are the row's own figures; this rule pools nothing across MOs.
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", row.getNumeric("loc_out_qty"));

            //以下为前端展示数据和提示用到的数量，不做参与计算
            //制令单+主料+料号+批次
            String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code",});
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
        });

        return result;
    }

    /**
     * 计算数据结果集的隐藏显示
     */
    private List<DataRowImpl> calcResultShowOrHideForNotPointMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow) {

        //总需求数（制令单-物料）
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        //制令单-物料-批次出库数
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        //系统参数：制令单合并验配模式下是否允许验配数超出需求数
        int wmsp0040 = wmsStrategyService.getPhasePrmWholeMoNotMergeMpModelStrategy(params, null, null);


        //前端显示：采用算法：以需求料为大圆（360°），领出料为360°的一部分，盘出料为360°的一部分
        //1.按制令单、料号、位置：过滤生成可显示的物料集
        List<DataRowImpl> skuList = new ArrayList<>();
        // Rows with a SKU are set aside during filtering and later go through the point rule. The
        // rest are judged per MO+main and per position only.
        List<DataRowImpl> result = moMtrllocDtList
                .stream()
                .filter(row -> {
                    //pcb，辅材是否可以备料
                    boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
                    boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));
                    if (1 != row.getInt("mg_type")) {
                        logger.debug("删除：物料非LPN管理,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                        logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                        logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                        return false;
                    }
                    if (2 == row.getInt("mtrl_spcl")
                            || 3 == row.getInt("mtrl_spcl")) {
                        logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                        return false;
                    }

                    {
                        //sku相关主料另行处理
                        if (row.existsAndNotEmpty("sku_code")) {
                            skuList.add(row);
                            return false;
                        }

                        //总需求料
                        //获取制令单-主料
                        String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                        {
                            //总需求数
                            BigDecimal moMainMnQty = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
                            //已经领出总数
                            BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainQtyKey);
                            // With wmsp0040 = 1, a main whose total outbound reaches its total
                            // demand is hidden.
                            if (1 == wmsp0040) {
                                if (NumberUtils.greaterEqual(moMainOutQty, moMainMnQty)) {
                                    logger.debug("删除：主料总出库数（{}）>=主料总需求数（{}） ,data:{}", moMainOutQty, moMainMnQty, CoreUtils.objectToJson(row));
                                    return false;
                                }
                            }
                        }

                        //一、制令单-设备-主料
                        {
                            //位置需求数
                            BigDecimal totalLocMnQty = row.getNumeric("loc_mn_qty");

                            //领出数
                            BigDecimal totalLocOutQty = BigDecimal.ZERO;
                            if (2 == row.getInt("pos_type")) {
                                //托盘模式
                                //制令单-设备-主料
                                String trayLocMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "main_code"}, "tray");
                                //位置已出库数
                                BigDecimal trayLocMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, trayLocMainOutQtyKey);
                                totalLocOutQty = trayLocMainOutQty;
                                // A tray position counts as covered when outbound on the tray
                                // (MO+device+main) reaches its distributed quantity.
                                if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                                    logger.debug("删除：托盘 -位置出库数（{}）>=位置需求数（{}） ,data:{}", totalLocOutQty, totalLocMnQty, CoreUtils.objectToJson(row));
                                    return false;
                                }
                            } else {
                                //一般模式
                                //制令单-子制令单-线体-位置-主料
                                String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                                //位置已出库数
                                BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
                                totalLocOutQty = locMainOutQty;
                                //位置已出库数 >= 位置需求数时删除
                                if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                                    logger.debug("删除：位置出库数（{}）>=位置需求数（{}） ,data:{}", totalLocOutQty, totalLocMnQty, CoreUtils.objectToJson(row));
                                    return false;
                                }
                            }

                            //以下为前端展示数据和提示用到的数量，不做参与计算 默认不满足 拟用虚拟仓库要以下数据
                            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});

                            //拟用虚拟仓库要以下数据
                            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
                            if (storelocCodeDataRow.exists(storelocKey)) {
                                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
                            }

                            //拟用虚拟仓库要以下数据
                            if (moDevCodePosSeqDataRow.exists(row.getString("mtrlloc_id"))) {
                                row.setNumeric("pos_seq", moDevCodePosSeqDataRow.getNumeric(row.getString("mtrlloc_id")));
                            }

                            //料号+PN-》制令单+主料 多个制令单备料合并验配（领出锁定备料）时需提示合并数量
                            //料号+MN+PN
                            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
                            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
                            //制令单+主料
                            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));

                            //分子，分母量设定
                            //设备位置维度的需求数
                            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
                            row.setNumeric("total_loc_out_qty", totalLocOutQty);


                            //以下为前端展示数据和提示用到的数量，不做参与计算
                            //制令单+主料+料号+批次
                            String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code",});
                            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
                            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
                        }
                    }
                    return true;
                })
                .collect(Collectors.toList());

        if (!skuList.isEmpty()) {
            //sku料按制令单、料号、批次维度计算隐藏显示
            List<DataRowImpl> newSkuList = calcResultShowOrHideForIsPointMtrl(params, skuList, storelocCodeDataRow, moDevCodePosSeqDataRow);
            result.addAll(newSkuList);
        }

        return result;
    }

    /**
     * Spreads each MO+main demand over its positions by dosage, once per
     * MO+device+sub+position+main. Each position's share is then copied to every row at that
     * position, alternate materials included.
     */
    private void calcMoMtrllocRelationQty(DataRow params, List<DataRowImpl> moMtrllocDtList) {
        DataRow mnMtrlRelationData = getMnMtrlRelationDataRow(params);
        DataRow moMtrllocRelationData = getMoMtrllocRelationData(params);

        //按dosage比例把工单主料的总qty分配到各排位：总qty * 当前dosage / 总dosage
        DataRow allotRow = CaseSensitiveDataRowImpl.create();
        //计算排位表单主料数量
        moMtrllocDtList.forEach(row -> {
            //判断是否拆分过了
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"}, "exist");
            if (allotRow.notExists(locMainMnExistsKey)) {
                allotRow.setString(locMainMnExistsKey, "y");

                //MO_CODE ~ MAIN_CODE
                //工单主料的总qty
                String moMainQtyTruthKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal moMainQty = mnMtrlRelationData.getNumeric(moMainQtyTruthKey);
                //当前排位的dosage
                BigDecimal curDosage = row.getNumeric("dosage");

                //剩余dosage不大于当前dosage时分配剩余qty，否则按比例分配
                String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                //所有需要的dosage
                BigDecimal mainDosage = moMtrllocRelationData.getNumeric(moMainDosageKey);
                //已分配的qty和dosage
                String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);
                BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotRow, moMainDosageKey);
                //计算剩余需要的dosage
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
                //最后一个排位，分配剩余qty
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                } else {
                    // Example: demand 100 with dosages 1, 1 and 2 (total 4) gives 25 and 25; the
                    // last position's remaining dosage 2 <= 2 then gives 100 - 50 = 50. For
                    // integer mains the share goes through getIntegerQtyDown, and the last
                    // position still takes the remainder.
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
                    row.setNumeric("loc_mn_qty", curAllotQty);
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        row.setNumeric("loc_mn_qty", getIntegerQtyDown(curAllotQty));
                    }
                }

                addQtyToRow(allotRow, moMainQtyKey, row.getNumeric("loc_mn_qty"));
                addQtyToRow(allotRow, moMainDosageKey, curDosage);
                //MO_CODE ~DEV_CODE~ SUB_CODE~ POS_CODE~ MAIN_CODE
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                addQtyToRow(moMtrllocRelationData, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"),
                        moMtrllocRelationData.getNumeric(locMainMnQtyKey));
            }
        });
        //赋值所有排位表数据
        moMtrllocDtList.forEach(row -> {
            //MO_CODE ~DEV_CODE~ SUB_CODE~ POS_CODE~ MAIN_CODE
            String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
            // Every row, alternate materials included, gets its position's total share.
            row.setNumeric("loc_mn_qty", moMtrllocRelationData.getNumeric(locMainMnQtyKey));
            logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 位置：{} - loc_mn_qty:{}",
                    row.getString("mo_code"), row.getString("main_code"), row.getString("pos_code"), row.getNumeric("loc_mn_qty"));
        });
    }

    /**
     * Copies main dosage, MO+main demand and MO+main+material+SKU demand from the relation row
     * onto each demand row. mergeMoSameMtrlMainCode later overwrites new_tn_qty_s for mains it
     * merges.
     */
    private void calcMnMtrlRelationQty(DataRow params, List<DataRow> moMnMtrlDtList) {
        DataRow mnMtrlRelationData = getMnMtrlRelationDataRow(params);
        //拆分工单的物料
        moMnMtrlDtList.forEach(row -> {
            //MN~MAIN
            String moMainDosageKey = getKey(row, new String[]{"mn_code", "main_code"}, "dosage");
            BigDecimal mainDosage = mnMtrlRelationData.getNumeric(moMainDosageKey);
            row.setNumeric("dosage", mainDosage);
            //MN~MAIN
            String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
            BigDecimal moMainTnQtys = mnMtrlRelationData.getNumeric(moMainQtyKey);
            row.setNumeric("new_tn_qty_s", moMainTnQtys);
            //MN~MAIN - MTRL~SKU
            String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            row.setNumeric("new_tn_qty", mnMtrlRelationData.getNumeric(moMainMtrlSkuQtyKey));
        });
    }

    /**
     * Lists the MOs of temp_mo in pbdate order without duplicates. It records each MO's bom_side
     * in params bom_side_row, using 0 when the MO has no wplan_code.
     */
    private List<String> getAllMoData(DataRow params) {
        StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);
        query.append("select temp_mo.wplan_code,bs_mo_sched.mo_code,bs_mo_sched.std_cy,bs_mo_smt.bom_side from bs_mo_sched\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_sched.org_code and bs_mo_sched.mo_code =temp_mo.mo_code\n");
        query.append("left join bs_mo_smt on temp_mo.org_code=bs_mo_smt.org_code and bs_mo_smt.mo_code =temp_mo.mo_code\n");
        query.append("order by bs_mo_sched.pbdate\n");
        DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
        DataRow bomSideRow = CaseSensitiveDataRowImpl.create();
        List<String> moList = new ArrayList<>();
        dataTable.forEach(row -> {
            if (row.notExistsOrIsEmpty("wplan_code")) {
                bomSideRow.setObject(row.getString("mo_code"), 0);
            } else {
                bomSideRow.setObject(row.getString("mo_code"), getNumberOrDefaultZero(row, "bom_side"));
            }
            if (!moList.contains(row.getString("mo_code"))) {
                moList.add(row.getString("mo_code"));
            }
        });
        params.setObject("bom_side_row", bomSideRow);
        // Moves params mo_code to the front. Example: [B, A, C] with mo_code A becomes [A, B, C].
        // A mo_code not in the list is still added at index 0, so the list always has a first
        // entry.
        moList.remove(params.getString("mo_code"));
        moList.add(0, params.getString("mo_code"));
        return moList;
    }

    /**
     * Loads every placement row in scope, sets mn_code from mo_code and clears unused SKUs, then
     * makes each row use the dosage of its position's main row. loc_row ends up holding both main
     * dosages per MO+main+position and flags per MO+main+material+SKU.
     */
    private List<DataRowImpl> getAllMoMtrllocDt(DataRow params) {
        //从排位表获取所有工单
        DataTable dataTable = getAllMoMtrllocDtTable(params);
        if (dataTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1207", params.getString("mo_code")));
        }
        DataRow locRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            row.setString("mn_code", row.getString("mo_code"));
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            //确定排位表中对应主料
            if (this.isMain(row)) {
                // A main dosage of zero or less becomes 1, so no main gives a position a zero or
                // negative weight in the proportional shares.
                if (NumberUtils.lessEqual(row.getNumeric("dosage"), BigDecimal.ZERO)) {
                    row.setNumeric("dosage", BigDecimal.ONE);
                }
                String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"});
                locRow.setNumeric(dosageMoMainKey, row.getNumeric("dosage"));
            }
        });
        //校验每个排位都定义了主料
        List<DataRowImpl> moMtrllocDtList = new ArrayList<>();
        dataTable.forEach(row -> {
            //存在排位单但未知主料的可能性
            String dosageMoMainKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"});
            // A row whose MO+main has no main row at the same position fails with wms.msg.0588,
            // which names the MO, device, sub code and position.
            if (locRow.notExists(dosageMoMainKey)) {
                logger.debug("删除：排位表主料未定义,data:{}", CoreUtils.objectToJson(row));
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0588", row.getString("mo_code")
                        , row.getString("dev_code"), row.getString("sub_code"), row.getString("pos_code")));
            }
            //标记工单主料下的物料和SKU
            String key = BsUtils.getKey(row,
                    new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            locRow.setString(key, "y");
            //使用对应主料的dosage
            row.setNumeric("dosage", locRow.getNumeric(dosageMoMainKey));
            moMtrllocDtList.add(row);
        });
        params.setObject("loc_row", locRow);
        return moMtrllocDtList;
    }

    /**
     * Placement rows left-joined to material attributes, which may therefore be null, and
     * inner-joined to temp_mo for each MO's outbound-material type and phase.
     */
    public DataTable getAllMoMtrllocDtTable(DataRow params) {
        StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);
        query.append("select bs_mo_mtrlloc.mtrlloc_id ,bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(",bs_mo_mtrlloc.pl_code ,bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code ,bs_mo_mtrlloc.is_main ,bs_mo_mtrlloc.dosage \n");
        query.append(",bs_mo_mtrlloc.sku_code ,bs_mo_mtrlloc.pos_type,bs_mo_mtrlloc.fbl_cmp \n");
        query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl,bs_mtrl.mtrl_lev\n");
        query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc\n");
        query.append(",temp_mo.mo_omtrl_type,temp_mo.phase_code\n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("left join bs_mtrl on bs_mo_mtrlloc.org_code =bs_mtrl.org_code and bs_mo_mtrlloc.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");

        return this.masterDaoHelper.select(query.toString(), params);
    }

    public DataTable getOneMtrlCodeRelationAllMnMtrlData(DataRow params) {
        return getOneMtrlCodeRelationAllMnMtrlDataNew(params);
    }
}
