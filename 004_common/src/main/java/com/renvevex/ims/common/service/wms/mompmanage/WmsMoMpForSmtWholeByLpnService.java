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

public class WmsMoMpForSmtWholeByLpnService extends BaseWmsMoMpForSmtByLpnService {
   private static final Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtWholeByLpnService.class);

   public DataTable getMpMnMtrlDtTableForThird(DataRow params) {
      this.checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code"}, 3L);
      // The defaults are set on a new row, so the caller's params never gain show_mtrl_mp_stat.
      DataRow tableParams = DataRowImpl.create();
      tableParams.addAll(params);
      // An absent or empty filter defaults to the states joined as "0,1,3".
      if (tableParams.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
         tableParams.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[]{0, 1, 3}, ","));
      }

      this.setSelectTableThirdAttr(tableParams);
      // The MO step check runs only when check_mo is exactly "n"; a missing or blank value skips
      // it.
      if ("n".equals(this.getStringOrDefaultBlank(params, "check_mo"))) {
         this.checkStepSelectMoCode(tableParams);
      }

      return this.getMpMnMtrlDtTableForSmtMoWholeMp(tableParams);
   }

   @Override
   public DataTable getMpMnMtrlDtTable(DataRow params) {
      DataRow tableParams = DataRowImpl.create();
      tableParams.addAll(params);
      return this.getMpMnMtrlDtTableForSmtMoWholeMp(tableParams);
   }

   @Override
   protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
      // blindParams must hold lpn_stock_row; the next line dereferences it.
      DataRow lpnStockRow = (DataRow)blindParams.getObject("lpn_stock_row", DataRow.class);
      // This overwrites lpn_id and mtrl_code in the caller's params. The query binds :mtrl_code
      // from the LPN's stock row, not from the request.
      params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
      params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
      // mo_grp is copied to blindParams before it may be removed from params, because
      // getFinalBlindList compares the lock queue against blindParams' mo_grp.
      blindParams.setString("mo_grp", params.getString("mo_grp"));
      if (!this.showAllMoDateTableInfo(params)) {
         params.remove("mo_grp");
      }

      StringBuilder query = new StringBuilder();
      this.addTempQuerySql(params, query);
      query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
      query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
      query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
      query.append(",bs_mo_mtrlloc.sku_code  \n");
      query.append("from bs_mo_mtrlloc\n");
      query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
      query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
      DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
      // No location for this material in the MO set is an error. Message 1222 names the group, and
      // 1220 names the single MO.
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

   @Override
   protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
      DataRow lpnStockRow = (DataRow)blindParams.getObject("lpn_stock_row", DataRow.class);
      DataRow lpnLockQueue = this.wmsSwhDevService.getOneLockedQueueByLpnId(params);
      if (lpnLockQueue != null) {
         // StringUtils.equals treats two nulls as equal, so the group test also passes when both
         // the lock queue and blindParams carry no mo_grp.
         boolean isMoLock = lpnLockQueue.getString("ref_code").equals(params.getString("mo_code")) || StringUtils.equals(lpnLockQueue.getString("mo_grp"), blindParams.getString("mo_grp"));
         // A lock held for this MO or its group decides the location: only the locked slot is
         // added to blindList and no other row is promoted.
         if (isMoLock) {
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

      DataRow selMpMtrlTableRow = this.getSelectTableRow(params);
      // The selected table row is matched on all six location fields. The found row object is
      // inserted again at index 0 and also stays where it was, so it then appears twice. With no
      // match, blindList is left unchanged.
      String selectKey = this.getKey(selMpMtrlTableRow, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code", "mtrl_code"});
      DataRow oneRow = (DataRow)blindList.stream().filter((blindRow) -> {
         String thisKey = this.getKey(blindRow, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code", "mtrl_code"});
         return StringUtils.equals(selectKey, thisKey);
      }).findAny().orElse(null);
      if (oneRow != null) {
         blindList.add(0, oneRow);
      }

   }

   @Override
   protected void throwMoGrpNotUseLpn(DataRow lpnStockRow, DataRow params, String type) {
      if (!this.showAllMoDateTableInfo(params)) {
         return ;
      } else {
         StringBuilder query = new StringBuilder();
         this.addTempQuerySql(params, query);
         query.append("select bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
         query.append(",bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
         query.append(",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code  \n");
         query.append(",bs_mo_mtrlloc.sku_code,bs_mn_opts.lotno  \n");
         query.append("from bs_mo_mtrlloc\n");
         query.append("inner join temp_mo on temp_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =temp_mo.mo_code\n");
         // bs_mn_opts is joined on mn_code = mo_code to get each location's lot number for
         // comparing with the LPN.
         query.append("inner join bs_mn_opts on bs_mo_mtrlloc.org_code =bs_mn_opts.org_code and bs_mo_mtrlloc.mo_code =bs_mn_opts.mn_code and bs_mo_mtrlloc.mtrl_code =bs_mn_opts.mtrl_code and bs_mo_mtrlloc.sku_code =bs_mn_opts.sku_code\n");
         query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mtrl_code=:mtrl_code\n");
         DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
         if (dataTable.isEmpty()) {
            throw new BusinessException(this.getThrowMoGrpNotUseLpnMsg(lpnStockRow, params, type));
         } else {
            // This caches SKU pairs already found to differ, so bsGetDiffSkuValue runs at most
            // once per pair. Org and material are the same for every row, so the two SKUs are
            // enough for the key.
            DataRow existsRow = CaseSensitiveDataRowImpl.create();
            boolean hasMatch = false;
            // For "all", the lot must match first, then the SKUs. An empty bsGetDiffSkuValue
            // result counts as a match.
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
               hasMatch = dataTable.stream().anyMatch((row) -> {
                  return StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno"));
               });
            }

            // Any type other than all, sku or lotno leaves hasMatch false and always throws.
            if (!hasMatch) {
               throw new BusinessException(this.getThrowMoGrpNotUseLpnMsg(lpnStockRow, params, type));
            }
         }
      }
   }

   @Override
   protected void checkLightShelfStrategyAndLockDataForMoGrpLockByOtherMo(DataRow params) {
      // The lock check passes only in MO group mode; in single MO mode it always throws 1202.
      if (!this.showAllMoDateTableInfo(params)) {
         throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1202", new Object[0]));
      }
   }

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

   @Override
   protected void checkStepSelectMoCodeForSubCode(DataRow params) {
      if (params.existsAndNotEmpty("sub_code")) {
         StringBuilder query = new StringBuilder();
         query.append("select 1 \n");
         query.append("from bs_mo_mtrlloc \n");
         query.append("left join bs_mo on bs_mo_mtrlloc.org_code =bs_mo.org_code and bs_mo_mtrlloc.mo_code =bs_mo.mo_code\n");
         query.append("where bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.dev_code=:dev_code \n");
         query.append("and bs_mo_mtrlloc.sub_code=:sub_code\n");
         // In group mode the sub slot may belong to any MO of the group through bs_mo.mo_grp;
         // otherwise it must belong to the given mo_code.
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

   @Override
   protected void checkStepSelectMoCodeAfter(DataRow params) {
      // Unlike show_mtrl_mp_stat, these defaults apply only when a value is absent or null; an
      // empty string is kept.
      if (params.notExistsOrIsNull("opt_src_type")) {
         params.setInt("opt_src_type", 26);
      }

      if (params.notExistsOrIsNull("evt_code")) {
         params.setString("evt_code", "EVT_WMS00031");
      }

   }

   @Override
   protected boolean isCalcWholeData() {
      return true;
   }

   public DataTable getMpMnMtrlDtTableForSmtMoWholeMp(DataRow params) {
      logger.debug("excute 获取SMT整工单备料列表明细method:{}  ,start.", "getMpMnMtrlDtTableForSmtMoWholeMp");
      DataRow mpworkSkuDataRow = this.getMpworkSkuAttr(params);
      DataRow storelocCodeDataRow = this.getMoMtrlStorelocCodeData(params);
      DataRow moDevCodePosSeqDataRow = this.getMoDevCodePosSeqData(params);
      List<DataRowImpl> moMtrllocDtList = this.getAllMoMtrllocDt(params);
      // The third-table request gets an empty table at every empty stage. Other callers go through
      // throwMoMpMnMtrlDtTableNullException.
      if (moMtrllocDtList.isEmpty()) {
         if (this.isGetTableThird(params)) {
            return new DataTable();
         }

         this.throwMoMpMnMtrlDtTableNullException(params);
      }

      DataTable mnMtrlDataTable = this.getAllMoMnMtrlDt(params);
      DataTable mnLpnOutDataTable = this.getAllMoMtrlOutData(params);
      List<String> moList = this.getAllMoData(params);
      // A fresh backup row is set on each call, so data from an earlier call on the same params is
      // not reused.
      params.setObject("backup_mtrlloc_data", CaseSensitiveDataRowImpl.create());
      List<DataRow> moMnMtrlDtList = this.screenMnMtrlAndMtrllocDtList(params, mnMtrlDataTable, moMtrllocDtList);
      if (moMnMtrlDtList.isEmpty()) {
         if (this.isGetTableThird(params)) {
            return new DataTable();
         }

         this.throwMoMpMnMtrlDtTableNullException(params);
      }

      this.screenMnLpnOutDataTable(params, mnLpnOutDataTable);
      this.calcMnMtrlRelationQty(params, moMnMtrlDtList);
      this.addPcbAndAuxUseRowData(params);
      List<DataRowImpl> showMoMtrllocDtList = null;
      boolean isCalcByMtrl = this.isMpCalcByMtrl(params);
      if (isCalcByMtrl) {
         logger.debug("策略按【wmsp0021 - 整工单备料合并模式】= 物料，合并工单 - start");
         // The merge record is likewise reset per call, and only in merge-by-material mode.
         params.setObject("record_merge_mo_main", CaseSensitiveDataRowImpl.create());
         this.calcResultShowOrHideForMoGrpByMtrl(params, moMnMtrlDtList, moMtrllocDtList, moList);
         showMoMtrllocDtList = this.getResultForMergeTypeByMtrl(params, moMtrllocDtList, storelocCodeDataRow, moDevCodePosSeqDataRow);
         logger.debug("策略按【wmsp0021 - 整工单备料合并模式】= 物料，合并工单 - end");
      } else {
         this.calcMoMtrllocRelationQty(params, moMtrllocDtList);
         if (params.existsAndNotEmpty("mo_grp")) {
            // A list the caller already supplied is kept and added to, not replaced.
            if (params.notExists("mo_mn_mtrl_can_merge_list")) {
               params.setObject("mo_mn_mtrl_can_merge_list", new ArrayList<>());
            }

            showMoMtrllocDtList = this.calcResultShowOrHideForMoGrp(params, moMtrllocDtList, storelocCodeDataRow, moDevCodePosSeqDataRow, moList, moMnMtrlDtList);
         } else {
            showMoMtrllocDtList = this.calcResultShowOrHide(params, moMtrllocDtList, storelocCodeDataRow, moDevCodePosSeqDataRow);
         }
      }

      this.addShowTrayMoMtrlloc(params, showMoMtrllocDtList);
      // Emptiness is checked both before and after the dev, sub and SKU screening, since either
      // stage can leave no rows.
      if (showMoMtrllocDtList.isEmpty()) {
         if (this.isGetTableThird(params)) {
            return new DataTable();
         }

         this.throwMoMpMnMtrlDtTableNullException(params);
      }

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
      // The API hook gets the final ordered table after the end log entry.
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
      return params.existsAndNotEmpty("mo_grp") && (!isPointMtrlNeed || 2 == wmsp0021);
   }
}
