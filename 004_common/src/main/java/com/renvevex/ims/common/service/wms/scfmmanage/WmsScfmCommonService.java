/*
 * Posts inbound confirmations: checkByAuditOne validates one confirmation and gathers its header,
 * inbound notice, material, strategy values and lookup maps into a single params DataRow, and
 * saveByAuditOne takes that row and writes the results. Saving marks the confirmation and notice
 * lines as done and creates barcode stock with traceability nodes, attributes, RC links, location
 * bindings, material transactions and logs. It then spreads the confirmed quantities over the
 * notice material lines, and over composite or work-order children, to build bs_queue rows. The
 * helpers talk to each other through keys in params (insert_* batches, bs_lpn_stock_dto,
 * mp_lpn_ids, return_sup_data, cached trx codes), so their call order matters and later steps read
 * what earlier steps left there. wmsCheckStorelocForScfm is a separate pre-check of a target
 * location for the same kind of confirmation.
 */
package com.renvevex.ims.common.service.wms.scfmmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.prodmanage.MesMoSinService;
import com.renvevex.ims.common.service.sup.SupPoService;
import com.renvevex.ims.common.service.wms.romanage.WmsRoTypePrmService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 入库确认
 */
public class WmsScfmCommonService extends BaseService {

  private static final Logger logger = LoggerFactory.getLogger(WmsScfmCommonService.class);

  @Autowired
  private WmsRoTypePrmService wmsRoTypePrmService;

  @Autowired
  private BsOrgPrmService bsOrgPrmService;

  @Autowired
  private WmsTsHdCustomService wmsTsHdCustomService;

  @Autowired
  private BsLpnCommonService bsLpnCommonService;

  @Autowired
  private WmsStrategyService wmsStrategyService;

  @Autowired
  private BsService bsService;

  @Autowired
  private BsRcService bsRcService;

  @Autowired
  private GrantHelper grantHelper;

  @Autowired
  private MesMoSinService mesMoSinService;

  @Autowired
  private SupPoService supPoService;

  /**
   * Hands the stock ids gathered in mp_lpn_ids over to work orders; saveByAuditOne calls it only
   * when the ro0015 strategy value is 2.
   */
  @Autowired
  private WmsScfmToMoMpService wmsScfmToMoMpService;

  /**
   * Custom hooks: checkByAuditOne calls the check hook after all built-in checks have passed, and
   * saveByAuditOne calls the save hook with a copy of params plus the stock rows it wrote or
   * updated.
   */
  @Autowired
  protected WmsServiceIntercept wmsServiceIntercept;

  /**
   * Confirms every row of check_table. Every row is checked for org_code and scfm_code before any
   * row is processed, so a missing key stops the batch before anything is written; an absent or
   * empty table returns quietly. Rows are then checked and saved one after another, so an
   * exception on a later row comes after the save steps of the earlier rows have already run in
   * this call.
   */
  @MasterTransactional
  public void saveByAudit(DataRow params) {
    DataTable dataTable = params.getObject("check_table", DataTable.class);
    if (dataTable == null || dataTable.isEmpty()) {
      return;
    }
    dataTable.forEach(row -> {
      checkHelper.checkParams(row, "org_code", 3);
      checkHelper.checkParams(row, "scfm_code", 3);
    });

    // Check and save are paired per row: each save consumes the params row built by its own check.
    dataTable.forEach(row -> {
      DataRow saveParams = checkByAuditOne(row);
      saveByAuditOne(saveParams);
    });

  }

  /**
   * Validates one confirmation and returns the params row that saveByAuditOne needs. The steps
   * build on each other: the header check fills bs_mtrl and rma_ext_lpn_map, the notice lookup
   * sets ro_code, the strategy step sets bsp066 and bsp067 that the lock check reads, and the lock
   * check leaves mtrl_store_default_loc_map for stock creation. A failed rule throws
   * BusinessException, so a returned row means all checks passed.
   */
  public DataRow checkByAuditOne(DataRow dataRow) {
    DataRow params = DataRowImpl.create();
    //  检查 wms_store_cfm_hd 入库确认单头
    // 是否 scfm_code 存在
    // 是否 is_qc_scfm = y
    // 是否 is_scfm = n
    DataRow scfmHdDto = checkScfmCodeStat(dataRow, params);
    params.setString("org_code", dataRow.getString("org_code"));
    params.setString("scfm_code", dataRow.getString("scfm_code"));
    params.setObject("wms_store_cfm_hd_dto", scfmHdDto);
    params.setString("mtrl_code", scfmHdDto.getString("mtrl_code"));
    // opt_src_type 2 is copied onto the queue, material-transaction and location-transaction rows
    // built later.
    params.setObject("opt_src_type", 2);
    // Only a non-blank caller flag is copied; when it is absent the test below falls back to "y".
    BsUtils.copyNotBlankValue(dataRow, params, new String[] {"check_ext_lpn_in_store"});

    //  2. 查询通知单信息
    getWmsRoHdDto(params);
    //  3. 取出相关策略
    getStrategy(params);

    //  4. 检查盘点锁定
    checkStoreAttrForTsLock(params);

    // The external-barcode check runs unless the caller sends a value other than "y". It has to
    // come before checkLpnInStore, which reads and removes the ext_seq_lpn_rows and
    // ext_lpn_lowest_rel_row entries that this check leaves in params.
    if ("y".equals(DataRowUtils.getStringOrDef(dataRow, "check_ext_lpn_in_store", "y"))) {
      checkExtLpnInStore(params);
    }

    checkLpnInStore(params);

    // The custom check hook runs last, on the fully built params.
    checkHelper.checkCustomInterfaceCall(() -> {
      wmsServiceIntercept.wmsCheckLpnForScfmApi(params);
    });
    return params;
  }


  /**
   * 校验外部条码，不在未入账有效条码中
   *
   * @param params
   */
  private void checkExtLpnInStore(DataRow params) {
    //根据转储通知单号，找到对应的外部条码，查询是否在有效条码中存在
    String sql = "select a.lpn,a.ext_lpn,a.node_path,b.lpn_type\n"
        + "from bs_lpn_tree a\n"
        + "left join bs_lpn_reg b on a.lpn=b.lpn \n"
        + "where exists (\n"
        +"   select 1 from wms_store_cfm_dt c \n"
        +"   where a.lpn=c.ext_lpn \n"
        +"     and c.org_code =:org_code \n"
        +"     and c.scfm_code =:scfm_code \n"
        +")";

    // Traceability entries (bs_lpn_tree) whose lpn is an external barcode of this confirmation's
    // details; an empty result means no such barcode is in the tree and nothing more is checked.
    DataTable dataTable = masterDaoHelper.select(sql, params);
    if (dataTable.isEmpty()) {
      return;
    }
    // Collects the path prefixes of the trees to scan. A node without ext_lpn adds its own path; a
    // node with one adds the path of its top node. Example: node_path ".N1.N2." splits on dots
    // into "", "N1", "N2", so element 1 is N1 and the prefix becomes ".N1.". Duplicate prefixes
    // are skipped.
    List<String> nodePathList = new ArrayList<>();
    dataTable.forEach(row -> {
      if (row.notExistsOrIsEmpty("ext_lpn")) {
        if (!nodePathList.contains(row.getString("node_path"))) {
          nodePathList.add(row.getString("node_path"));
        }
      } else {
        String firstTreeNode = row.getString("node_path").split("\\.")[1];
        String firstNodePath = "." + firstTreeNode + ".";
        if (!nodePathList.contains(firstNodePath)) {
          nodePathList.add(firstNodePath);
        }

      }
    });
    if (nodePathList.isEmpty()) {
      return;
    }
    DataRow checkParams = DataRowImpl.create();
    DataTable extLpnDataTable = new DataTable();
    // Reads all nodes under each prefix with LIKE prefix + "%", in chunks of 500 prefixes, each
    // chunk one UNION ALL query. The first branch is written up front with node_path_0 and further
    // branches are appended only for i > 0, so each prefix appears once. Within a chunk rows come
    // deepest level first.
    for (List<String> splitList : BsUtils.splitList(nodePathList, 500)) {
      StringBuilder query = new StringBuilder();
      query.append("select lpn,ext_lpn ,node_level from (\n");
      query.append("  select lpn,ext_lpn ,node_level from bs_lpn_tree where node_path like :node_path_0\n");
      for (int i = 0; i < splitList.size(); i++) {
        String nodePathLike = splitList.get(i) + "%";
        checkParams.setString("node_path_" + i, nodePathLike);
        if (i > 0) {
          query.append("  union all\n");
          query.append("  select lpn,ext_lpn ,node_level from bs_lpn_tree where node_path like :node_path_" + i + "\n");
        }
      }
      query.append(") a \n");
      query.append("order by node_level desc\n");
      extLpnDataTable.mergeDataTable(masterDaoHelper.select(query.toString(), checkParams));
    }
    // No nodes under the prefixes means nothing further to check.
    if (extLpnDataTable.isEmpty()) {
      return;
    }

    // Maps each ext_lpn to the lowest lpn beneath it. Rows are read deepest first, so a child
    // comes before its parent: with leaf L under box B under box A, reading L sets B→L, and
    // reading B finds B already mapped, so A→L as well. The case-sensitive map is passed to
    // checkLpnInStore through params.
    DataRow extLpnLowestRelRow = CaseSensitiveDataRowImpl.create();
    // Every distinct lpn found in the trees, whatever its level, is collected for the stock
    // lookup.
    List<String> extLpns = new ArrayList<>();
    extLpnDataTable.stream().forEach(row -> {
      String curLpn = row.getString("lpn");
      if (!extLpns.contains(curLpn)) {
        extLpns.add(curLpn);
      }

      if (row.existsAndNotEmpty("ext_lpn")) {
        String curExtLpn = row.getString("ext_lpn");
        if (extLpnLowestRelRow.notExists(curLpn)) {
          extLpnLowestRelRow.setString(curExtLpn, curLpn);
        } else {
          extLpnLowestRelRow.setString(curExtLpn, extLpnLowestRelRow.getString(curLpn));
        }
      }

    });
    // checkLpnInStore reads this map and then removes it from params.
    params.setObject("ext_lpn_lowest_rel_row", extLpnLowestRelRow);

    List<DataRowImpl> extLpnRows = new ArrayList<>();
    // Loads live stock (lpn_lock_type not 3) for those barcodes, matched by ext_lpn or by lpn. The
    // second branch leaves out rows whose lpn equals their own ext_lpn, so such a row arrives
    // once, through the first branch. A stock row of lpn_type 2 stops the confirmation with
    // wms.msg.0142; the others are handed to checkLpnInStore.
    for (List<String> splitList : BsUtils.splitList(extLpns, 500)) {
      // checkParams still holds the node_path_i bindings from the prefix queries, so it is cleared
      // before each chunk.
      checkParams.clear();
      checkParams.setObject("ext_lpn_list", splitList);
      sql = "select lpn,lpn_qty,mtrl_code,loc_stat,is_useup,lpn_type,qlty_stat\n"
          + "from bs_lpn_stock\n"
          + "where lpn_lock_type <>3 and ext_lpn in (:ext_lpn_list)\n"
          + "union all \n"
          + "select lpn,lpn_qty,mtrl_code,loc_stat,is_useup,lpn_type,qlty_stat\n"
          + "from bs_lpn_stock\n"
          + "where lpn_lock_type <>3 and lpn in (:ext_lpn_list) and (ext_lpn is null or lpn<>ext_lpn)";

      DataTable lpnDataTable = masterDaoHelper.select(sql, checkParams);
      for (DataRowImpl bsLpnStockDto : lpnDataTable.getRows()) {
        if (2 == bsLpnStockDto.getInt("lpn_type")) {
          throw new BusinessException(messageHelper.getAsFormat("wms.msg.0142", new Object[] {bsLpnStockDto.getString("ext_lpn")}));
        }
        extLpnRows.add(bsLpnStockDto);
      }
    }
    params.setObject("ext_seq_lpn_rows", extLpnRows);
  }

  /**
   * 存仓确认时校验转储通知单中的条码是否在条码主档中
   *
   * @param params
   */
  private void checkLpnInStore(DataRow params) {
    //取出RMA出库的条码号
    StringBuilder query = new StringBuilder("\n");
    // RMA lines: details of this confirmation that have an lpn and whose notice line carries an
    // rma_code. Both the lpn and, when present, the ext_lpn are mapped to the rma_code, so either
    // barcode counts as RMA-linked below.
    query.append("select w.rma_code,m.lpn,m.ext_lpn\n");
    query.append("from wms_store_cfm_dt m\n");
    query.append("inner join wms_ro_lpn_dt w on w.org_code =m.org_code and w.ro_code =:ro_code and w.seq =m.seq and w.sub_seq =m.sub_seq\n");
    query.append("where m.scfm_code =:scfm_code and m.org_code =:org_code and m.lpn is not null and w.rma_code is not null\n");
    DataTable rmaLpnDataTable = masterDaoHelper.select(query.toString(), params);
    Map<Object, Object> rmaLpnMap = new HashMap<>(16);
    rmaLpnDataTable.stream().forEach(row -> {
      rmaLpnMap.put(row.getString("lpn"), row.getString("rma_code"));
      if (row.existsAndNotEmpty("ext_lpn")) {
        rmaLpnMap.put(row.getString("ext_lpn"), row.getString("rma_code"));
      }
    });

    // Live stock (lpn_lock_type not 3) that already carries a detail's lpn is a conflict
    // candidate. The external-barcode stock rows from checkExtLpnInStore are added and their key
    // removed from params, so they are read only once.
    query = new StringBuilder();
    query.append("select lpn,lpn_qty,mtrl_code,loc_stat,is_useup\n");
    query.append(",qlty_stat\n");
    query.append("from bs_lpn_stock\n");
    query.append("where lpn_lock_type <>3 and lpn is not null\n");
    query.append("and exists (select 1 from wms_store_cfm_dt \n");
    query.append("where wms_store_cfm_dt.lpn =bs_lpn_stock.lpn \n");
    query.append("and wms_store_cfm_dt.scfm_code =:scfm_code \n");
    query.append(")\n");
    DataTable lpnStockDataTable = masterDaoHelper.select(query.toString(), params);
    if (params.existsAndNotNull("ext_seq_lpn_rows")) {
      List<DataRowImpl> extSeqLpnRows = params.getObject("ext_seq_lpn_rows", List.class);
      lpnStockDataTable.addRows(extSeqLpnRows);
      params.remove("ext_seq_lpn_rows");
    }

    // Copy of the ext_lpn-to-lowest-lpn map; it stays empty when the external-barcode check was
    // skipped or found nothing.
    DataRow extLpnLowestRelRow = CaseSensitiveDataRowImpl.create();
    if (params.existsAndNotNull("ext_lpn_lowest_rel_row")) {
      extLpnLowestRelRow.addAll(params.getObject("ext_lpn_lowest_rel_row", DataRow.class));
      params.remove("ext_lpn_lowest_rel_row");
    }
    String mtrlCode = params.getString("mtrl_code");
    // Each existing stock row blocks the confirmation with wms.msg.0180 unless it is RMA-linked
    // and used up: lpn_qty not above zero, loc_stat 2, is_useup "y", the confirmation's material
    // and qlty_stat other than 1. A row with lpn_qty above zero fails at once, RMA or not.
    for (DataRowImpl bsLpnStockDto : lpnStockDataTable.getRows()) {
      String lpn = bsLpnStockDto.getString("lpn");
      if (bsLpnStockDto.getNumeric("lpn_qty").compareTo(BigDecimal.ZERO) > 0) {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", new Object[] {lpn}));
      }

      boolean lpnHasRmaCode = hasRmaCodeForLpn(rmaLpnMap, extLpnLowestRelRow, lpn);
      if (lpnHasRmaCode) {
        boolean isCanRepeatRmaRo = 2 == bsLpnStockDto.getInt("loc_stat") &&
            "y".equals(bsLpnStockDto.getString("is_useup")) &&
            StringUtils.equals(bsLpnStockDto.getString("mtrl_code"), mtrlCode) &&
            1 != bsLpnStockDto.getInt("qlty_stat");
        if (!isCanRepeatRmaRo) {
          throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", new Object[] {lpn}));
        }
      } else {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0180", new Object[] {lpn}));
      }
    }
  }

  /**
   * True when the lpn itself is an RMA barcode, or when the map from checkExtLpnInStore holds an
   * entry under that lpn whose value is an RMA barcode.
   */
  private boolean hasRmaCodeForLpn(Map<Object, Object> rmaLpnMap, DataRow extLpnLowestRelRow, String lpn) {
    if (rmaLpnMap.containsKey(lpn)) {
      return true;
    }

    if (extLpnLowestRelRow.existsAndNotEmpty(lpn) && rmaLpnMap.containsKey(extLpnLowestRelRow.getString(lpn))) {
      return true;
    }
    return false;
  }

  @MasterTransactional
  public void saveByAuditOne(DataRow params) {

    // Posts one confirmation prepared by checkByAuditOne. The header update locks existing RMA
    // stock before new stock is created. Stock creation caches trx_code_* per material, which
    // queue rows then reuse; queue building leaves new_ro_mtrl_dt_list and return_sup_data for the
    // next two steps; stock steps fill mp_lpn_ids used at the end. ro0015 is stored first because
    // stock creation reads it to decide whether equal-attribute stock is merged.
    int ro0015 = wmsStrategyService.getRoMtrlPointStrategy(params, null, null);
    params.setInt("ro0015", ro0015);

    //  7.  更新入库确认单（is_scfm = y）
    updateWmsStoreCfmHdDto(params);
    // 更新入库通知 中的行的状态wms_ro_lpn_dt.ro_lpn_stat = 4
    updateWmsRoLpnDtList(params);

    //  8.  生成条码库存
    List<DataRow> bsLpnStockList = insertBsLpnStockList(params);

    // Queue rows are built after stock so getTrxCode hands out the trx_code already cached for
    // each material; return-to-supplier data exists only after this call.
    insertBsQueueList(params);
    returnBackSupMtrlData(params);
    //  9.  更新wms_ro_mtrl_dt
    updateWmsRoMtrlDtList(params);

    // 10. 调用客制化接口
    checkHelper.checkCustomInterfaceCall(() -> {
      // The hook gets a copy of params with the written and updated stock rows, so keys it sets on
      // its row do not reach params.
      DataRow apiParams = DataRowImpl.create().addAll(params);
      apiParams.setObject("bs_lpn_stock_list", bsLpnStockList);
      wmsServiceIntercept.wmsSaveDataForScfmApi(apiParams);
    });

    DataRow wmsRoHdDto = params.getObject("wms_ro_hd_dto", DataRow.class);
    // Notices with rosrc_type 4 also audit the MES document whose sin_code is the notice ro_code.
    if (wmsRoHdDto.existsAndNotNull("rosrc_type") && 4 == wmsRoHdDto.getInt("rosrc_type")) {
      updateMesSinScfmStatByAudit(wmsRoHdDto);
    }

    // With ro0015 equal to 2, the stock ids in mp_lpn_ids go to the work-order step together with
    // the header's org, material and notice codes.
    if(2 == ro0015) {
      DataRow hdDto = params.getObject("wms_store_cfm_hd_dto", DataRow.class);
      DataRow checkParam = DataRowImpl.create();
      checkParam.setString("org_code", hdDto.getString("org_code"));
      checkParam.setString("mtrl_code", hdDto.getString("mtrl_code"));
      checkParam.setString("ro_code", hdDto.getString("ro_code"));
      List<String> lpnIds = getLpnIds(params);
      wmsScfmToMoMpService.autoMpToMo(checkParam, lpnIds);
    }
    // mp_lpn_ids is dropped whether or not it was used.
    params.remove("mp_lpn_ids");
  }

  private void returnBackSupMtrlData(DataRow params) {
    // Sends each aggregated return-to-supplier entry to supPoService, only for notices with
    // rosrc_type 2; the collected data is removed from params in both cases.
    if (params.exists("return_sup_data")) {
      DataRow wmsRoHdDto = params.getObject("wms_ro_hd_dto", DataRow.class);
      if (2 == wmsRoHdDto.getInt("rosrc_type")) {
        List<DataRow> returnSupData = params.getObject("return_sup_data", List.class);
        for (DataRow supData : returnSupData) {
          supPoService.supPoBackMtrl(supData);
        }
      }
      params.remove("return_sup_data");
    }
  }

  /**
   * Audits the MES document whose sin_code equals the notice header's ro_code.
   */
  private void updateMesSinScfmStatByAudit(DataRow params) {
    DataRow checkParams = DataRowImpl.create();
    checkParams.setString("org_code", params.getString("org_code"));
    checkParams.setString("sin_code", params.getString("ro_code"));
    mesMoSinService.audit(checkParams);
  }

  /**
   * 插入队列表
   *
   * @param params 参数
   */
  private void insertBsQueueList(DataRow params) {
    // Builds bs_queue rows for the confirmation. Quantities are first spread over the notice
    // material lines and any composite or work-order children, collecting rows in a batch list
    // kept in params; the changed lines go to new_ro_mtrl_dt_list for updateWmsRoMtrlDtList. The
    // spreading runs even when ro0014 lists 3, so the wms_ro_comp_dt updates and
    // return-to-supplier data it produces remain; only the bs_queue insert is skipped.
    DataRow scfmHdDto = params.getObject("wms_store_cfm_hd_dto", DataRow.class);
    String mtrlCode = scfmHdDto.getString("mtrl_code");
    String orgCode = scfmHdDto.getString("org_code");
    // The batch list must exist before allocation, since addBsQueueByCompList reads it from
    // params.
    params.setObject("batch_insert_bs_queue_list", new ArrayList<>());

    DataRow selectAllParams = DataRowImpl.create();
    selectAllParams.setString("org_code", orgCode);
    selectAllParams.setObject("complex_mtrl_code", mtrlCode);
    // Child materials of a composite with their board_qty per unit; an empty table means the
    // material is not composite.
    DataTable complexMtrlDataTable = bsService.getComplexMtrlRows(selectAllParams);

    // The confirmation groups whose quantities are spread.
    DataTable scfmDtTable = getScfmLpnDtForQueue(params);
    // 分配
    List<DataRow> wmsRoMtrlDtlist = new ArrayList<>();
    insertBsQueueAllot(params, complexMtrlDataTable, wmsRoMtrlDtlist, scfmDtTable);
    params.setObject("new_ro_mtrl_dt_list", wmsRoMtrlDtlist);

    List<DataRow> batchInsertBsQueueList = params.getObject("batch_insert_bs_queue_list", List.class);
    String ro0014 = params.getString("ro0014");
    if (BsUtils.includeElement(ro0014, new Object[] {3})) {
      params.remove("batch_insert_bs_queue_list");
      //按参数不产生队列
      return;
    }

    // Nothing placed means no queue insert.
    if (!batchInsertBsQueueList.isEmpty()) {
      batchInsertBsQueueTable(params, batchInsertBsQueueList);
    }

    params.remove("batch_insert_bs_queue_list");

  }

  /**
   * Spreads each confirmation group over the notice material lines, which are changed in memory
   * and returned through newWmsRoMtrlDtlist. When the material uses SKU and the first notice line
   * has a sku_code, a SKU-matched pass runs first and the unfiltered pass then places what is
   * left. In each pass g_qty room is filled before m_qty. queueParmas lives for the whole call, so
   * the work-order caches it holds are shared by all lines.
   */
  private void insertBsQueueAllot(DataRow params, DataTable complexMtrlDataTable, List<DataRow> newWmsRoMtrlDtlist, DataTable scfmDtTable) {
    DataRow mtrlDto = params.getObject("bs_mtrl", DataRow.class);
    boolean isUseSku = "y".equals(mtrlDto.getString("is_use_sku"));
    DataTable wmsRoMtrlDtlist = getWmsRoMtrlDtList(params);
    // 通知单物料行带有sku
    boolean hasMtrlSkuDt = wmsRoMtrlDtlist.get(0).existsAndNotEmpty("sku_code");
    DataRow queueParmas = CaseSensitiveDataRowImpl.create();
    if (isUseSku && hasMtrlSkuDt) {
      insertBsQueueAllotForGqty(params, complexMtrlDataTable, scfmDtTable, wmsRoMtrlDtlist, queueParmas, true);
      insertBsQueueAllotForMqty(params, complexMtrlDataTable, scfmDtTable, wmsRoMtrlDtlist, queueParmas, true);
    }

    insertBsQueueAllotForGqty(params, complexMtrlDataTable, scfmDtTable, wmsRoMtrlDtlist, queueParmas, false);
    insertBsQueueAllotForMqty(params, complexMtrlDataTable, scfmDtTable, wmsRoMtrlDtlist, queueParmas, false);
    newWmsRoMtrlDtlist.addAll(wmsRoMtrlDtlist.getRows());
  }

  /**
   * Notice material lines of this material, by seq. scfm_qty and g_scfm_qty are read twice: once
   * to be raised during allocation, and once as old_scfm_qty and old_g_scfm_qty, the values before
   * allocation that updateWmsRoMtrlDtList sends with the update.
   */
  private DataTable getWmsRoMtrlDtList(DataRow params) {
    StringBuilder query = new StringBuilder();
    query.append("select org_code ,ro_code ,seq ,sku_code,po_code,third_rwn,store_code ,mtrl_code ,m_qty,g_qty,ac_qty,smqc_qty,scfm_qty,mo_code,ref_mn_code \n");
    query.append(",g_scfm_qty,scfm_qty old_scfm_qty,g_scfm_qty old_g_scfm_qty\n");
    query.append("from wms_ro_mtrl_dt wrmd\n");
    query.append("where ro_code =:ro_code and org_code =:org_code and mtrl_code =:mtrl_code\n");
    query.append("order by seq\n");
    DataRow queryParams = DataRowImpl.create();
    BsUtils.copyNotBlankValue(params, queryParams, new String[] {"ro_code", "org_code", "mtrl_code"});
    return masterDaoHelper.select(query.toString(), queryParams);
  }

  /**
   * Places each group's remaining qcdeal_qty and lpn_qty on the notice lines in seq order,
   * lowering the group and raising the line in memory, so later lines and passes see only what is
   * left. Groups with neither quantity above zero are skipped, and with isValidSku only lines of
   * the group's SKU are used. Each placed part becomes queue rows through addBsQueueByCompList.
   */
  private void insertBsQueueAllotForMqty(DataRow params, DataTable complexMtrlDataTable, DataTable scfmDtTable, DataTable wmsRoMtrlDtlist, DataRow queueParmas, boolean isValidSku) {
    for (DataRowImpl mesStoreCfmDtForm : scfmDtTable.getRows()) {
      queueParmas.setObject("scfm_dt_dto", mesStoreCfmDtForm);

      BigDecimal lpnQty = mesStoreCfmDtForm.getNumeric("lpn_qty");
      BigDecimal qcdealQty = mesStoreCfmDtForm.getNumeric("qcdeal_qty");
      if ((!NumberUtils.greater(lpnQty, BigDecimal.ZERO)) && (!NumberUtils.greater(qcdealQty, BigDecimal.ZERO))) {
        continue;
      }

      for (DataRow row1 : wmsRoMtrlDtlist.getRows()) {
        if (isValidSku && !StringUtils.equals(row1.getString("sku_code"), mesStoreCfmDtForm.getString("sku_code"))) {
          continue;
        }
        lpnQty = mesStoreCfmDtForm.getNumeric("lpn_qty");
        qcdealQty = mesStoreCfmDtForm.getNumeric("qcdeal_qty");
        queueParmas.setObject("ro_mtrl_dt_dto", row1);

        // 1. 先把qcqty分配完
        if (NumberUtils.greater(qcdealQty, BigDecimal.ZERO)) {
          // Step 1: qcdeal_qty is capped only by ac_qty minus scfm_qty and counted as m-type
          // (is_gqty "n", is_qcqty "y"); m_qty does not limit it.
          BigDecimal subtractMtrlQty = NumberUtils.subtract(row1.getNumeric("ac_qty"), row1.getNumeric("scfm_qty"));
          BigDecimal curAllotQty = qcdealQty.min(subtractMtrlQty).max(BigDecimal.ZERO);
          queueParmas.setNumeric("in_stock_qty", curAllotQty);
          queueParmas.setString("is_gqty", "n");
          queueParmas.setString("is_qcqty", "y");
          addBsQueueByCompList(params, queueParmas, complexMtrlDataTable);
          mesStoreCfmDtForm.setNumeric("qcdeal_qty", qcdealQty.subtract(curAllotQty));
          row1.setNumeric("scfm_qty", NumberUtils.add(row1.getNumeric("scfm_qty"), curAllotQty));
        }

        // 2. 把mqty分配完
        //     入库确认后 入库通知行的 scfm_qty 需要小于等于 m_qty；
        if (NumberUtils.greater(lpnQty, BigDecimal.ZERO)) {
          // Step 2 cap: the smaller of ac_qty minus scfm_qty and m_qty minus the m part already
          // confirmed (scfm_qty minus g_scfm_qty), floored at zero. Example: m_qty 10, g_qty 5,
          // ac_qty 20, scfm_qty 0, g_scfm_qty 0 and lpn_qty 12 give min(20, 10) = 10, so 10 go in
          // and scfm_qty becomes 10.
          BigDecimal subtractMtrlQty = NumberUtils.subtract(row1.getNumeric("ac_qty"), row1.getNumeric("scfm_qty"));
          BigDecimal subtractScfmQty = NumberUtils.subtract(row1.getNumeric("m_qty"), 
              NumberUtils.subtract(row1.getNumeric("scfm_qty"), getNumberOrDefaultZero(row1, "g_scfm_qty")))
              .max(BigDecimal.ZERO);
          BigDecimal maxAllotMqty = subtractMtrlQty.min(subtractScfmQty);

          BigDecimal curAllotQty = lpnQty.min(maxAllotMqty).max(BigDecimal.ZERO);
          queueParmas.setNumeric("in_stock_qty", curAllotQty);
          queueParmas.setString("is_gqty", "n");
          queueParmas.setString("is_qcqty", "n");
          addBsQueueByCompList(params, queueParmas, complexMtrlDataTable);
          mesStoreCfmDtForm.setNumeric("lpn_qty", lpnQty.subtract(curAllotQty));
          row1.setNumeric("scfm_qty", NumberUtils.add(row1.getNumeric("scfm_qty"), curAllotQty));

        }

        // 3. 把gqty分配完
        lpnQty = mesStoreCfmDtForm.getNumeric("lpn_qty");
        // Step 3, after lpn_qty is re-read because step 2 lowered it: what is left goes to g_qty,
        // capped by the smaller of ac_qty minus scfm_qty and g_qty minus g_scfm_qty. Continuing
        // the example: min(10, 5) = 5 with 2 left, so 2 go in, scfm_qty becomes 12 and g_scfm_qty
        // 2.
        if (NumberUtils.greater(lpnQty, BigDecimal.ZERO)) {
          BigDecimal subtractMtrlQty = NumberUtils.subtract(row1.getNumeric("ac_qty"), row1.getNumeric("scfm_qty"));
          BigDecimal subtractScfmQty = NumberUtils.subtract(row1.getNumeric("g_qty"), getNumberOrDefaultZero(row1, "g_scfm_qty"))
              .max(BigDecimal.ZERO);
          BigDecimal maxAllotMqty = subtractMtrlQty.min(subtractScfmQty);

          BigDecimal curAllotQty = lpnQty.min(maxAllotMqty).max(BigDecimal.ZERO);
          queueParmas.setNumeric("in_stock_qty", curAllotQty);
          queueParmas.setString("is_gqty", "y");
          queueParmas.setString("is_qcqty", "n");
          addBsQueueByCompList(params, queueParmas, complexMtrlDataTable);
          mesStoreCfmDtForm.setNumeric("lpn_qty", lpnQty.subtract(curAllotQty));
          row1.setNumeric("scfm_qty", NumberUtils.add(row1.getNumeric("scfm_qty"), curAllotQty));
          row1.setNumeric("g_scfm_qty", NumberUtils.add(row1.getNumeric("g_scfm_qty"), curAllotQty));

        }

      }
    }
  }

  /**
   * Fills the g_qty room of each notice line before the m_qty pass runs. qcdeal_qty may always
   * fill it; lpn_qty only for released groups (qc_scfm_stat 2, 3 or 4, or qlty_stat 3). Other
   * groups put only qcdeal_qty here and leave lpn_qty for insertBsQueueAllotForMqty.
   */
  private void insertBsQueueAllotForGqty(DataRow params, DataTable complexMtrlDataTable, DataTable scfmDtTable, DataTable wmsRoMtrlDtlist, DataRow queueParmas, boolean isValidSku) {

    for (DataRowImpl mesStoreCfmDtForm : scfmDtTable.getRows()) {
      queueParmas.setObject("scfm_dt_dto", mesStoreCfmDtForm);
      for (DataRow row1 : wmsRoMtrlDtlist.getRows()) {
        queueParmas.setObject("ro_mtrl_dt_dto", row1);

        if (isValidSku && !StringUtils.equals(row1.getString("sku_code"), mesStoreCfmDtForm.getString("sku_code"))) {
          continue;
        }

        BigDecimal curGqty = row1.getNumeric("g_qty");
        BigDecimal curGscfmQty = row1.getNumeric("g_scfm_qty");

        // Room is the smaller of g_qty minus g_scfm_qty and ac_qty minus scfm_qty, floored at
        // zero. Example: g_qty 10, g_scfm_qty 4, ac_qty 20, scfm_qty 15 give min(6, 5) = 5;
        // qcdeal_qty 3 puts 3 in and leaves 2, and lpn_qty 8 under qc_scfm_stat 3 adds 2 more,
        // leaving lpn_qty 6 for the next line.
        BigDecimal subtractMtrlQty = NumberUtils.subtract(row1.getNumeric("ac_qty"), row1.getNumeric("scfm_qty"));
        BigDecimal subtractGqty = NumberUtils.subtract(curGqty, curGscfmQty)
            .min(subtractMtrlQty)
            .max(BigDecimal.ZERO);
        if (NumberUtils.greater(subtractGqty, BigDecimal.ZERO)) {

          // 1.  先分配 qcqty
          if (NumberUtils.greater(mesStoreCfmDtForm.getNumeric("qcdeal_qty"), BigDecimal.ZERO)) {
            BigDecimal qcdealQty = mesStoreCfmDtForm.getNumeric("qcdeal_qty");
            BigDecimal curAllotQty = qcdealQty.min(subtractGqty);
            queueParmas.setNumeric("in_stock_qty", curAllotQty);
            queueParmas.setString("is_gqty", "y");
            queueParmas.setString("is_qcqty", "y");
            addBsQueueByCompList(params, queueParmas, complexMtrlDataTable);
            subtractGqty = NumberUtils.subtract(subtractGqty, curAllotQty);
            mesStoreCfmDtForm.setNumeric("qcdeal_qty", qcdealQty.subtract(curAllotQty));
            row1.setNumeric("scfm_qty", NumberUtils.add(row1.getNumeric("scfm_qty"), curAllotQty));
            row1.setNumeric("g_scfm_qty", NumberUtils.add(row1.getNumeric("g_scfm_qty"), curAllotQty));
          }

          // The room was used up by qcdeal_qty; move on to the next line.
          if (NumberUtils.lessEqual(subtractGqty, BigDecimal.ZERO)) {
            continue;
          }

          int qcScfmStat = mesStoreCfmDtForm.getInt("qc_scfm_stat");
          boolean isAllotGqty = (3 == qcScfmStat ||
              2 == qcScfmStat ||
              4 == qcScfmStat ||
              3 == mesStoreCfmDtForm.getInt("qlty_stat"));

          // 2. 再分配qty
          if (isAllotGqty) {
            BigDecimal lpnQty = mesStoreCfmDtForm.getNumeric("lpn_qty");
            if (NumberUtils.greater(lpnQty, BigDecimal.ZERO)) {
              BigDecimal curAllotQty = lpnQty.min(subtractGqty);
              queueParmas.setNumeric("in_stock_qty", curAllotQty);
              queueParmas.setString("is_gqty", "y");
              queueParmas.setString("is_qcqty", "n");
              addBsQueueByCompList(params, queueParmas, complexMtrlDataTable);
              mesStoreCfmDtForm.setNumeric("lpn_qty", lpnQty.subtract(curAllotQty));
              row1.setNumeric("scfm_qty", NumberUtils.add(row1.getNumeric("scfm_qty"), curAllotQty));
              row1.setNumeric("g_scfm_qty", NumberUtils.add(row1.getNumeric("g_scfm_qty"), curAllotQty));
            }
          }
        }
      }
    }
  }

  /**
   * Turns one placed part (in_stock_qty on the current notice line) into queue rows. A line whose
   * work order has child orders is split by production share; otherwise a composite material with
   * component lines on the notice is split by board_qty over those lines; anything else becomes
   * one row with the line's own material.
   */
  private void addBsQueueByCompList(DataRow params, DataRow queueParmas, DataTable complexMtrlDataTable) {
    DataRow wmsRoMtrlDtDto = queueParmas.getObject("ro_mtrl_dt_dto", DataRow.class);
    BigDecimal inStockQty = queueParmas.getNumeric("in_stock_qty");
    // Zero or negative parts make no rows; the allocators call this even when their cap came out
    // as zero.
    if (null != inStockQty && inStockQty.compareTo(BigDecimal.ZERO) <= 0) {
      return;
    }

    List<DataRow> batchInsertBsQueueList = params.getObject("batch_insert_bs_queue_list", List.class);

    // 生产订单
    if (wmsRoMtrlDtDto.existsAndNotEmpty("mo_code")) {
      // Child orders and the parent p_qty are cached in queueParmas per mo_code (cmt_ and cmt_qty_
      // keys), so bs_mo is read once per work order for the whole allocation.
      String complextMoKey = "cmt_" + wmsRoMtrlDtDto.getString("mo_code");
      String complextMoPqtyKey = "cmt_qty_" + wmsRoMtrlDtDto.getString("mo_code");
      DataTable complexMoTable;
      if (queueParmas.notExists(complextMoKey)) {
        String sql = "select org_code ,mo_code, prod_code, p_qty from bs_mo where is_complex_mo = 'n' and complex_mo_code=:mo_code and org_code =:org_code";
        complexMoTable = masterDaoHelper.select(sql, wmsRoMtrlDtDto);
        queueParmas.setObject("cmt_" + wmsRoMtrlDtDto.getString("mo_code"), complexMoTable);
      } else {
        complexMoTable = queueParmas.getObject(complextMoKey, DataTable.class);
      }

      BigDecimal pqty;
      if (queueParmas.notExists(complextMoPqtyKey)) {
        DataRow bsMoRow = checkHelper.checkData("bs_mo", wmsRoMtrlDtDto, 1);
        pqty = bsMoRow.getNumeric("p_qty");
        queueParmas.setNumeric(complextMoPqtyKey, pqty);
      } else {
        pqty = queueParmas.getNumeric(complextMoPqtyKey);
      }

      // 存在子工单时按子工单拆分
      if (complexMoTable.isNotEmpty()) {
        // Each child order gets in_stock_qty times child p_qty divided by parent p_qty, two
        // decimals rounded down. Example: 100 placed with child p_qty 30 and parent p_qty 120
        // gives 25.00; 7 with 1 and 3 gives 2.33. The return below means such lines skip the
        // composite split.
        for (DataRowImpl row : complexMoTable.getRows()) {
          queueParmas.setString("mtrl_code", row.getString("prod_code"));
          queueParmas.setString("child_mo_code", row.getString("mo_code"));
          queueParmas.setNumeric("quantity", NumberUtils.divide(NumberUtils.multiply(inStockQty, row.getNumeric("p_qty")), pqty, 2, RoundingMode.DOWN));
          queueParmas.setObject("third_rwn", wmsRoMtrlDtDto.getObject("third_rwn"));
          insertBsQueueOne(params, queueParmas, batchInsertBsQueueList);
        }
        return;
      }

    }

    // Component lines are read only when the material has composite children.
    DataTable roCompDtTable = new DataTable();
    if (complexMtrlDataTable.isNotEmpty()) {
      roCompDtTable = getRoCompDtMtrlRows(wmsRoMtrlDtDto);
    }

    // 入库物料是复材托
    if (!(complexMtrlDataTable.isEmpty() || roCompDtTable.isEmpty())) {
      //物料是复合托或复材托
      boolean isGqty = StringUtils.equals(DataRowUtils.getStringOrDef(queueParmas, "is_gqty", "n"), "y");
      // Both flags come from the allocator that placed this part; either one makes g_qty the first
      // target for the children.
      boolean isQcqty = StringUtils.equals(DataRowUtils.getStringOrDef(queueParmas, "is_qcqty", "n"), "y");
      // Holds, per child material, what is left after the first pass; the second pass starts from
      // it instead of recomputing.
      DataRow allotQtyRow = CaseSensitiveDataRowImpl.create();

      // 复合托拆分
      for (DataRowImpl childRow : complexMtrlDataTable.getRows()) {
        queueParmas.setString("mtrl_code", childRow.getString("mtrl_code"));

        BigDecimal boardQty = childRow.getNumeric("board_qty");
        // First-pass amount is in_stock_qty times board_qty. Example: 4 placed with board_qty 3
        // gives 12; if the g_qty pass places 5, 7 are stored and the second pass sends them to
        // m_qty. Two children with the same mtrl_code share one entry, so the second starts from
        // the first one's remainder.
        BigDecimal curAllotQty = NumberUtils.multiply(inStockQty, boardQty);

        String key = BsUtils.getKey(childRow, new String[] {"mtrl_code"});
        if (allotQtyRow.exists(key)) {
          curAllotQty = allotQtyRow.getNumeric(key);
        }

        if (isGqty || isQcqty) {
          // 退货的和放行的数量才可以优先分配g_qty，其它的优先分配m_qty
          curAllotQty = allotComplexMtrlScfmQtyForGqty(childRow, roCompDtTable, curAllotQty, params, queueParmas, batchInsertBsQueueList);
          allotQtyRow.setNumeric(key, curAllotQty);
        } else {
          // 优先分配MQTY
          curAllotQty = allotComplexMtrlScfmQtyForMqty(childRow, roCompDtTable, curAllotQty, params, queueParmas, batchInsertBsQueueList);
          allotQtyRow.setNumeric(key, curAllotQty);
        }
      }
      // 剩余数量再按另一种数量类型分配
      for (DataRowImpl childRow : complexMtrlDataTable.getRows()) {
        // Second pass: the remainder goes to the other quantity type; whatever still does not fit
        // makes no queue row.
        queueParmas.setString("mtrl_code", childRow.getString("mtrl_code"));

        BigDecimal boardQty = childRow.getNumeric("board_qty");
        BigDecimal curAllotQty = NumberUtils.multiply(inStockQty, boardQty);

        String key = BsUtils.getKey(childRow, new String[] {"mtrl_code"});
        if (allotQtyRow.exists(key)) {
          curAllotQty = allotQtyRow.getNumeric(key);
        }

        if (isGqty || isQcqty) {
          // g_qty分配后剩余的分配到m_qty
          curAllotQty = allotComplexMtrlScfmQtyForMqty(childRow, roCompDtTable, curAllotQty, params, queueParmas, batchInsertBsQueueList);
          allotQtyRow.setNumeric(key, curAllotQty);
        } else {
          // m_qty分配后剩余的分配到g_qty
          curAllotQty = allotComplexMtrlScfmQtyForGqty(childRow, roCompDtTable, curAllotQty, params, queueParmas, batchInsertBsQueueList);
          allotQtyRow.setNumeric(key, curAllotQty);
        }
      }
    } else {
      // 不是生产订单和复合托的单独生成队列表
      queueParmas.setString("mtrl_code", wmsRoMtrlDtDto.getString("mtrl_code"));
      // Plain case: one row with the notice line's material, its third_rwn and the whole part.
      queueParmas.setObject("third_rwn", wmsRoMtrlDtDto.getObject("third_rwn"));
      queueParmas.setObject("quantity", inStockQty);
      insertBsQueueOne(params, queueParmas, batchInsertBsQueueList);
    }


  }

  private BigDecimal allotComplexMtrlScfmQtyForMqty(DataRow childRow, DataTable roCompDtTable, BigDecimal curAllotQty, DataRow params, DataRow queueParmas, List<DataRow> batchInsertBsQueueList) {
    // Places a child's amount on its component lines in order, up to each line's m_qty room, and
    // returns what did not fit. Each placed part raises scfm_qty in memory, is written back at
    // once with the key and old scfm_qty, and adds one queue row.
    if (NumberUtils.lessEqual(curAllotQty, BigDecimal.ZERO)) {
      return curAllotQty;
    }
    for (DataRow roCompDtRow : roCompDtTable.getRows()) {
      if (NumberUtils.lessEqual(curAllotQty, BigDecimal.ZERO)) {
        break;
      }

      // Only component lines of the same child material take its amount.
      if (!roCompDtRow.getString("mtrl_code").equals(childRow.getString("mtrl_code"))) {
        continue;
      }
      // 最大可分配数量
      BigDecimal maxAllotQty = NumberUtils.subtract(roCompDtRow.getNumeric("smqc_qty"), roCompDtRow.getNumeric("scfm_qty"));
      // 当前qty的数量
      BigDecimal curScfmQty = NumberUtils.subtract(roCompDtRow.getNumeric("scfm_qty"), roCompDtRow.getNumeric("g_scfm_qty"));
      // Room is the smaller of smqc_qty minus scfm_qty and m_qty minus the m part already
      // confirmed. Example: smqc_qty 10, scfm_qty 6, g_scfm_qty 2, m_qty 5 give min(4, 5 − 4) = 1.
      BigDecimal curMaxScfmQty = NumberUtils.subtract(roCompDtRow.getNumeric("m_qty"), curScfmQty);
      BigDecimal subtractQty = NumberUtils.min(maxAllotQty, curMaxScfmQty);
      if (NumberUtils.lessEqual(subtractQty, BigDecimal.ZERO)) {
        // m_qty不能超
        continue;
      }
      BigDecimal addScfmQty = NumberUtils.min(curAllotQty, subtractQty);

      // 扣减当前分配的数量
      curAllotQty = NumberUtils.subtract(curAllotQty, addScfmQty);
      BigDecimal oldScfmQty = roCompDtRow.getNumeric("scfm_qty");
      roCompDtRow.setNumeric("scfm_qty", NumberUtils.add(addScfmQty, oldScfmQty));
      queueParmas.setObject("third_rwn", roCompDtRow.getObject("third_rwn"));
      queueParmas.setObject("quantity", addScfmQty);
      // Writing per part keeps the in-memory line and the table in step, since the next part or
      // portion reads the raised scfm_qty as its old value.
      if (roCompDtRow.existsAndNotNull("ro_code")) {
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("scfm_qty", roCompDtRow.getNumeric("scfm_qty"));
        updateRow.setObject("old_scfm_qty", oldScfmQty);
        updateRow.setObject("old_org_code", roCompDtRow.getObject("org_code"));
        updateRow.setObject("old_ro_code", roCompDtRow.getObject("ro_code"));
        updateRow.setObject("old_seq", roCompDtRow.getObject("seq"));
        updateRow.setObject("old_sub_seq", roCompDtRow.getObject("sub_seq"));
        masterDaoHelper.updateTable("wms_ro_comp_dt", updateRow);
      }
      insertBsQueueOne(params, queueParmas, batchInsertBsQueueList);
    }
    return curAllotQty;
  }

  private BigDecimal allotComplexMtrlScfmQtyForGqty(DataRow childRow, DataTable roCompDtTable, BigDecimal curAllotQty, DataRow params, DataRow queueParmas, List<DataRow> batchInsertBsQueueList) {
    // Same as the m_qty version, but room is the smaller of smqc_qty minus scfm_qty and g_qty
    // minus g_scfm_qty, and both scfm_qty and g_scfm_qty are raised and written back. Example:
    // smqc_qty 10, scfm_qty 6, g_qty 3, g_scfm_qty 1 give min(4, 2) = 2.
    if (NumberUtils.lessEqual(curAllotQty, BigDecimal.ZERO)) {
      return curAllotQty;
    }
    for (DataRow roCompDtRow : roCompDtTable.getRows()) {
      if (NumberUtils.lessEqual(curAllotQty, BigDecimal.ZERO)) {
        break;
      }

      if (!roCompDtRow.getString("mtrl_code").equals(childRow.getString("mtrl_code"))) {
        continue;
      }

      // 最大可分配数量
      BigDecimal maxAllotQty = NumberUtils.subtract(roCompDtRow.getNumeric("smqc_qty"), roCompDtRow.getNumeric("scfm_qty"));
      BigDecimal curMaxScfmQty = NumberUtils.subtract(roCompDtRow.getNumeric("g_qty"), roCompDtRow.getNumeric("g_scfm_qty"));
      BigDecimal subtractQty = NumberUtils.min(maxAllotQty, curMaxScfmQty);
      if (NumberUtils.lessEqual(subtractQty, BigDecimal.ZERO)) {
        //  g_qty不能超
        continue;
      }
      BigDecimal addScfmQty = NumberUtils.min(curAllotQty, subtractQty);

      // 扣减当前分配的数量
      curAllotQty = NumberUtils.subtract(curAllotQty, addScfmQty);
      BigDecimal oldScfmQty = roCompDtRow.getNumeric("scfm_qty");
      roCompDtRow.setNumeric("scfm_qty", NumberUtils.add(addScfmQty, oldScfmQty));
      BigDecimal oldGscfmQty = roCompDtRow.getNumeric("g_scfm_qty");
      roCompDtRow.setNumeric("g_scfm_qty", NumberUtils.add(addScfmQty, oldGscfmQty));
      queueParmas.setObject("third_rwn", roCompDtRow.getObject("third_rwn"));
      queueParmas.setObject("quantity", addScfmQty);
      if (roCompDtRow.existsAndNotNull("ro_code")) {
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("scfm_qty", roCompDtRow.getNumeric("scfm_qty"));
        updateRow.setObject("old_scfm_qty", oldScfmQty);
        updateRow.setObject("g_scfm_qty", roCompDtRow.getNumeric("g_scfm_qty"));
        updateRow.setObject("old_g_scfm_qty", oldGscfmQty);
        updateRow.setObject("old_org_code", roCompDtRow.getObject("org_code"));
        updateRow.setObject("old_ro_code", roCompDtRow.getObject("ro_code"));
        updateRow.setObject("old_seq", roCompDtRow.getObject("seq"));
        updateRow.setObject("old_sub_seq", roCompDtRow.getObject("sub_seq"));
        masterDaoHelper.updateTable("wms_ro_comp_dt", updateRow);
      }
      insertBsQueueOne(params, queueParmas, batchInsertBsQueueList);
    }
    return curAllotQty;
  }

  private void insertBsQueueOne(DataRow params, DataRow queueParmas, List<DataRow> batchInsertBsQueueList) {
    // Builds one bs_queue row from the current group, notice line, headers and material, adds it
    // to the batch list, and records return-to-supplier data for it when needed. Rows are only
    // collected here; batchInsertBsQueueTable merges and inserts them.
    DataRow wmsRoMtrlDtDto = queueParmas.getObject("ro_mtrl_dt_dto", DataRow.class);
    DataRow wmsScfmDtDto = queueParmas.getObject("scfm_dt_dto", DataRow.class);

    DataRow scfmHdDto = params.getObject("wms_store_cfm_hd_dto", DataRow.class);
    DataRow wmsRoHdDto = params.getObject("wms_ro_hd_dto", DataRow.class);
    DataRow mtrlDto = params.getObject("bs_mtrl", DataRow.class);
    int mgType = mtrlDto.getInt("mg_type");

    String trxType = params.getString("ro0124");
    String isGqty = queueParmas.getString("is_gqty");
    String isQcqty = queueParmas.getString("is_qcqty");
    String mtrlCode = queueParmas.getString("mtrl_code");

    String userCode = requestHelper.getUser().getUserCode();
    Date curDate = masterDaoHelper.getServerDateTime();
    DataRow insertQueueRow = DataRowImpl.create();
    insertQueueRow.setObject("org_code", wmsRoHdDto.getObject("org_code"));
    insertQueueRow.setObject("trx_by", userCode);
    insertQueueRow.setObject("trx_date", curDate);
    insertQueueRow.setObject("o_inf_type", 1);
    insertQueueRow.setObject("mtrl_code", mtrlCode);
    insertQueueRow.setObject("store_code", wmsScfmDtDto.getObject("store_code"));
    insertQueueRow.setObject("sup_code", wmsRoHdDto.getObject("sup_code"));
    insertQueueRow.setObject("cust_code", wmsRoHdDto.getObject("cust_code"));
    insertQueueRow.setObject("po_code", wmsRoMtrlDtDto.getObject("po_code"));
    insertQueueRow.setObject("asn", wmsRoHdDto.getObject("asn"));
    insertQueueRow.setObject("ref_trx_code", scfmHdDto.getObject("scfm_code"));
    insertQueueRow.setObject("ref_trx_seq", 0);
    insertQueueRow.setObject("opt_src_type", params.getObject("opt_src_type"));
    insertQueueRow.setObject("rma_code", wmsScfmDtDto.getObject("rma_code"));
    insertQueueRow.setObject("erp_lotno", wmsScfmDtDto.exists("erp_lotno") ? wmsScfmDtDto.getObject("erp_lotno") : null);
    insertQueueRow.setObject("sku_code", wmsScfmDtDto.exists("sku_code") ? wmsRoMtrlDtDto.getObject("sku_code") : null);
    insertQueueRow.setObject("mo_code", wmsRoMtrlDtDto.getObject("mo_code"));
    insertQueueRow.setObject("erp_mo", wmsRoMtrlDtDto.getObject("ref_mn_code"));
    insertQueueRow.setObject("third_rwn", queueParmas.getObject("third_rwn"));
    insertQueueRow.setObject("quantity", queueParmas.getObject("quantity"));
    // trx_type is chosen by overriding in turn, so the last matching rule wins: ro0124 by default,
    // ro0126 for g_qty, ro0130/ro0128 for qlty_stat 3, ro0134/ro0132 for qc_scfm_stat 3,
    // ro0138/ro0136 for 2, ro0144 for 4, and ro0142/ro0140 for QC-dealt quantity (g/m variant).
    // Example: qlty_stat 3, qc_scfm_stat 2, is_gqty "y" and is_qcqty "n" end at ro0138.
    String thisTrxType = trxType;
    if ("y".equals(isGqty)) {
      thisTrxType = params.getString("ro0126");
    }
    int qltyStat = wmsScfmDtDto.getInt("qlty_stat");
    if (3 == qltyStat) {
      if ("y".equals(isGqty)) {
        thisTrxType = params.getString("ro0130");
      } else {
        thisTrxType = params.getString("ro0128");
      }
    }

    int qcScfmStat = wmsScfmDtDto.getInt("qc_scfm_stat");
    if (3 == qcScfmStat) {
      if ("y".equals(isGqty)) {
        thisTrxType = params.getString("ro0134");
      } else {
        thisTrxType = params.getString("ro0132");
      }
    } else if (2 == qcScfmStat) {
      if ("y".equals(isGqty)) {
        thisTrxType = params.getString("ro0138");
      } else {
        thisTrxType = params.getString("ro0136");
      }
    } else if (4 == qcScfmStat) {
      thisTrxType = params.getString("ro0144");
    }
    // QC检验数量
    if ("y".equals(isQcqty)) {
      if ("y".equals(isGqty)) {
        thisTrxType = params.getString("ro0142");
      } else {
        thisTrxType = params.getString("ro0140");
      }
    }
    if ((3 == qltyStat) && (2 == scfmHdDto.getInt("scfm_type"))) {
    }
    insertQueueRow.setObject("trx_type", thisTrxType);
    insertQueueRow.setObject("trx_post", "n");
    insertQueueRow.setObject("post_num", 0);
    insertQueueRow.setObject("is_del", "n");
    // Caller-set queue_sku_code and queue_erp_lotno replace the values from the lines; the bsp060
    // rules below can still clear them.
    if(params.exists("queue_sku_code")) {
      insertQueueRow.setObject("sku_code", params.getString("queue_sku_code"));
    }
    if(params.exists("queue_erp_lotno")) {
      insertQueueRow.setObject("erp_lotno", params.getString("queue_erp_lotno"));
    }

    // bsp060 is taken from params when set there, otherwise from the material transaction-model
    // strategy.
    int bsp060;
    if (params.existsAndNotEmpty("bsp060")) {
      bsp060 = params.getInt("bsp060");
    } else {
      bsp060 = wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, params.getString("org_code"));
    }
    // For bsp060 1 or 3 on materials whose mg_type is not 3, erp_lotno is kept only when the
    // material's lotno_tran_cls list contains 0. Example: "1,0" keeps it; "1,2" or no setting
    // clears it. The setting is cached in params, with a null placeholder stored first so a
    // material without a row is not read again.
    if ((1 == bsp060 || 3 == bsp060) && mgType != 3) {
      if (params.notExists("lotno_tran_cls")) {
        DataRow wmsBsMtrlRow = checkHelper.checkData("wms_bs_mtrl", mtrlDto, 0);
        params.setNull("lotno_tran_cls");
        if (null != wmsBsMtrlRow && wmsBsMtrlRow.existsAndNotEmpty("lotno_tran_cls")) {
          params.setString("lotno_tran_cls", wmsBsMtrlRow.getString("lotno_tran_cls"));
        }
      }
      if (params.existsAndNotEmpty("lotno_tran_cls")) {
        String[] valueArr = params.getString("lotno_tran_cls").split(",");
        if (!Arrays.asList(valueArr).contains(String.valueOf(0))) {
          insertQueueRow.setNull("erp_lotno");
        }
      } else {
        insertQueueRow.setNull("erp_lotno");
      }
    }

    // bsp060 1 or 2 sends no sku_code.
    if (1 == bsp060 || 2 == bsp060) {
      insertQueueRow.setNull("sku_code");
    }

    // 复合托
    if (queueParmas.existsAndNotEmpty("child_mo_code")) {
      // Rows from a work-order split carry the child order as mo_code and the notice line's order
      // as vm_mo_code.
      insertQueueRow.setObject("mo_code", queueParmas.getString("child_mo_code"));
      insertQueueRow.setObject("vm_mo_code", wmsRoMtrlDtDto.getObject("mo_code"));
    }
    batchInsertBsQueueList.add(insertQueueRow);
    // 退回供应商数据,用于更新采购单行
    if (2 == qcScfmStat &&
        (thisTrxType.equals(params.getString("ro0138")) || thisTrxType.equals(params.getString("ro0136")))) {
      // Only qc_scfm_stat 2 rows whose final trx_type is ro0138 or ro0136 are collected for
      // returning to the supplier; a QC-dealt part ends on ro0140 or ro0142 instead and is left
      // out unless those codes coincide.
      addReturnSupData(insertQueueRow, params);
    }
  }

  private void addReturnSupData(DataRow insertQueueRow, DataRow params) {
    // Sums queue quantities into return_sup_data, one entry per org, PO, third_rwn and material,
    // stored under a-prefixed names with the total in aback_qty. An entry's key is built from its
    // a-prefixed columns in the same order, so the same four values match. Example: rows of 3 and
    // 4 for one PO line give one entry with aback_qty 7.
    if (params.notExists("return_sup_data")) {
      params.setObject("return_sup_data", new ArrayList<>());
    }

    List<DataRow> returnSupData = params.getObject("return_sup_data", List.class);
    String key = BsUtils.getKey(insertQueueRow, new String[] {"org_code", "po_code", "third_rwn", "mtrl_code"});
    boolean isCompare = false;
    for (DataRow rsd : returnSupData) {
      String curKey = BsUtils.getKey(rsd, new String[] {"aorg_code", "apo_code", "aseq", "amtrl_code"});
      if (curKey.equals(key)) {
        isCompare = true;
        rsd.setNumeric("aback_qty", NumberUtils.add(rsd.getNumeric("aback_qty"), insertQueueRow.getNumeric("quantity")));
        break;
      }
    }

    if (!isCompare) {
      DataRow rsd = DataRowImpl.create();
      rsd.setString("aorg_code", insertQueueRow.getString("org_code"));
      rsd.setString("apo_code", insertQueueRow.getString("po_code"));
      rsd.setObject("aseq", insertQueueRow.getObject("third_rwn"));
      rsd.setString("amtrl_code", insertQueueRow.getString("mtrl_code"));
      rsd.setNumeric("aback_qty", insertQueueRow.getNumeric("quantity"));
      returnSupData.add(rsd);
    }
  }

  private DataTable getRoCompDtMtrlRows(DataRow wmsRoMtrlDtDto) {
    // Component lines of one notice line: its org_code, ro_code and seq, with its mtrl_code
    // matched as complex_mtrl_code, bound straight from the line row.
    String sql = "select org_code,ro_code,seq,sub_seq,mtrl_code ,third_rwn ,m_qty ,g_qty ,smqc_qty, scfm_qty, g_scfm_qty\n" +
        "from wms_ro_comp_dt wrcd\n" +
        "where ro_code =:ro_code and org_code =:org_code and seq=:seq\n" +
        "and complex_mtrl_code =:mtrl_code\n";
    return masterDaoHelper.select(sql, wmsRoMtrlDtDto);
  }

  private String getGqtyTotalMtrlSkuKey(DataRow scfmDtRow, DataRow qtyMtrlSkuMap) {
    // Returns "gqty_" plus the row's sku_code (or "-"), falling back to "gqty_-" when the map
    // holds no value under the SKU key, and seeds the chosen key with zero when it has none.
    // Example: SKU S1 with no entry gives "gqty_-".
    String gqtyKeyPrefix = "gqty_";
    String qtyKey = gqtyKeyPrefix + getExistsStrOrNullKey(scfmDtRow, "sku_code");
    if (qtyMtrlSkuMap.notExistsOrIsNull(qtyKey)) {
      if (qtyMtrlSkuMap.notExistsOrIsNull(qtyKey)) {
        qtyKey = gqtyKeyPrefix + "-";
      }
    }
    if (qtyMtrlSkuMap.notExistsOrIsNull(qtyKey)) {
      qtyMtrlSkuMap.setNumeric(qtyKey, BigDecimal.ZERO);
    }
    return qtyKey;
  }

  private DataTable getScfmLpnDtForQueue(DataRow params) {
    // Confirmation details summed into groups by store, QC state, quality state, RMA code, ERP lot
    // and SKU; these groups are what the allocators spread over notice lines. The left join keeps
    // details without a notice line, with null RMA code, lot and SKU.
    StringBuilder query = new StringBuilder();
    query.append("select sum(m.lpn_qty) lpn_qty,m.store_code,m.qc_scfm_stat,sum(m.qcdeal_qty) qcdeal_qty,m.qlty_stat,w.rma_code");
    query.append(",w.erp_lotno");
    query.append(",w.sku_code");
    query.append("\n");
    query.append("from wms_store_cfm_dt m\n");
    query.append("left join wms_ro_lpn_dt w on w.org_code =m.org_code and w.ro_code =:ro_code and w.seq =m.seq and w.sub_seq =m.sub_seq\n");
    query.append("where m.scfm_code =:scfm_code and m.org_code =:org_code\n");
    query.append("group by m.store_code,m.qc_scfm_stat,m.qlty_stat,w.rma_code");
    query.append(",w.erp_lotno");
    query.append(",w.sku_code");
    return masterDaoHelper.select(query.toString(), params);
  }

  private List<DataRow> insertBsLpnStockList(DataRow params) {

    // Creates the barcode stock for the confirmation and writes all rows collected along the way.
    // Each detail passes through insertBsLpnStockDto, insertBsMtrlTranDto and insertBsLogDto,
    // which queue rows under insert_* keys in params; the batches are then written table by table
    // and cleared from params. Returns the inserted stock rows followed by the update rows for
    // existing stock.
    DataRow mtrlDto = params.getObject("bs_mtrl", DataRow.class);

    // 物料有保质期编码时取保质天数
    if (mtrlDto.existsAndNotEmpty("sl_code")) {
      DataRow clRow = checkHelper.checkData("bs_sl", mtrlDto, 1);
      params.setInt("shelf_life", clRow.getInt("shelf_life"));
    }
    StringBuilder query = new StringBuilder();
    // 汇总未登记为包装条码的外部箱号数量
    query.append("select m.ext_lpn,b.lpn,sum(m.lpn_qty) lpn_qty,sum(m.qcdeal_qty) qcdeal_qty\n");
    query.append("from wms_store_cfm_dt m\n");
    query.append("left join bs_lpn_reg b on m.ext_lpn=b.lpn and b.lpn_type=2\n");
    query.append("where m.scfm_code=:scfm_code and m.org_code =:org_code\n");
    query.append("and b.lpn is null and m.ext_lpn is not null\n");
    query.append("and m.qc_scfm_stat not in ('2','4')\n");  // 去掉逃逸的条码
    query.append("group by m.ext_lpn,b.lpn\n");

    // Unregistered external boxes (no pack registration), with lpn_qty and qcdeal_qty summed over
    // the details kept by the filter above. The case-sensitive map is keyed by ext_lpn; each such
    // box becomes a single stock row below.
    DataTable rmaDataTable = masterDaoHelper.select(query.toString(), params);
    DataRow rmaMap = CaseSensitiveDataRowImpl.create();
    rmaDataTable.forEach(row -> {
      if (row.existsAndNotEmpty("ext_lpn")) {
        rmaMap.setObject(row.getString("ext_lpn"), row);
      }
    });

    params.setObject("seq", 1);
    DataRow extLpnMap = CaseSensitiveDataRowImpl.create();
    List<DataRow> insertSnTreeList = new ArrayList<>();

    // Details with their notice lines, extra attributes and barcode registration. The created_date
    // windows run from the notice header's creation to one day after server time, bounding the
    // scan of each joined table.
    query = new StringBuilder();
    query.append("select wms_store_cfm_dt.scfm_id,wms_store_cfm_dt.org_code ,wms_store_cfm_dt.scfm_code ,wms_store_cfm_dt.seq,wms_store_cfm_dt.sub_seq ,\n");
    query.append("wms_store_cfm_dt.lpn,wms_store_cfm_dt.qc_scfm_stat ,wms_store_cfm_dt.qlty_stat ,wms_store_cfm_dt.ext_lpn ,wms_store_cfm_dt.lpn_qty ,\n");
    query.append("wms_store_cfm_dt.qcdeal_qty ,wms_store_cfm_dt.store_code ,wms_store_cfm_dt.scsrc_lpn \n");
    query.append(",case when wms_ro_lpn_dt.mo_code is null then wms_ro_mtrl_dt.mo_code else wms_ro_lpn_dt.mo_code end mo_code\n");
    query.append(",wms_ro_mtrl_dt.third_rwn\n");
    query.append(",bs_lpn_reg.lpn_type\n");
    query.append(",wms_ro_lpn_dt.rma_code\n");
    query.append(",wms_ro_lpn_dt.prt_md_code,wms_ro_lpn_dt.po_code,wms_ro_lpn_dt.sup_code,wms_ro_lpn_dt.sup_mtrl_code,wms_ro_lpn_dt.lotno\n");
    query.append(",wms_ro_lpn_dt.erp_lotno,wms_ro_lpn_dt.dc,wms_ro_lpn_dt.mf_date,wms_ro_lpn_dt.mf_code,wms_ro_lpn_dt.mf_mtrl_code\n");
    query.append(",wms_ro_lpn_dt.sku_code,wms_ro_lpn_dt.ro_date,wms_ro_lpn_dt.cust_code,wms_ro_lpn_dt.cust_mtrl_code\n");
    query.append(",wms_ro_lpn_dt_mas.heat_code,wms_ro_lpn_dt_mas.heat_lotno,wms_ro_lpn_dt_mas.cast_no,wms_ro_lpn_dt_mas.frgd_lotno\n");
    query.append("from wms_store_cfm_dt\n");
    query.append("inner join wms_ro_lpn_dt on wms_ro_lpn_dt.org_code =wms_store_cfm_dt.org_code and wms_ro_lpn_dt.ro_code =:ro_code and wms_ro_lpn_dt.seq =wms_store_cfm_dt.seq and wms_ro_lpn_dt.sub_seq =wms_store_cfm_dt.sub_seq\n");
    query.append("  and wms_ro_lpn_dt.created_date between :ro_before_date and :after_date\n");
    query.append("left join wms_ro_lpn_dt_mas on wms_ro_lpn_dt_mas.org_code =wms_store_cfm_dt.org_code and wms_ro_lpn_dt_mas.ro_code =wms_ro_lpn_dt.ro_code and wms_ro_lpn_dt_mas.seq =wms_store_cfm_dt.seq and wms_ro_lpn_dt_mas.sub_seq =wms_store_cfm_dt.sub_seq\n");
    query.append("  and wms_ro_lpn_dt_mas.created_date between :ro_before_date and :after_date\n");
    query.append("inner join wms_ro_mtrl_dt on wms_ro_lpn_dt.org_code =wms_ro_mtrl_dt.org_code and wms_ro_lpn_dt.ro_code =wms_ro_mtrl_dt.ro_code and wms_ro_lpn_dt.seq =wms_ro_mtrl_dt.seq\n");
    query.append("left join bs_lpn_reg on wms_store_cfm_dt.lpn =bs_lpn_reg.lpn \n");
    query.append("where wms_store_cfm_dt.scfm_code=:scfm_code and wms_store_cfm_dt.org_code =:org_code\n");
    query.append("and wms_store_cfm_dt.created_date between :ro_before_date and :after_date\n");
    DataRow checkParams = DataRowImpl.create();
    BsUtils.copyNotBlankValue(params, checkParams, new String[] {"org_code", "ro_code", "scfm_code"});
    DataRow scfmHdDataRow;
    // The confirmation header comes from params when present, otherwise it is loaded.
    if (params.existsAndNotNull("wms_store_cfm_hd_dto")) {
      scfmHdDataRow = params.getObject("wms_store_cfm_hd_dto", DataRow.class);
    } else {
      scfmHdDataRow = checkHelper.checkData("wms_store_cfm_hd", params, 1);
    }

    checkParams.setDate("scfm_before_date", scfmHdDataRow.getDate("created_date"));
    if (scfmHdDataRow.existsAndNotEmpty("src_scfm_code")) {
      DataRow srcScfmRow = DataRowImpl.create();
      srcScfmRow.setString("org_code", scfmHdDataRow.getString("org_code"));
      srcScfmRow.setString("scfm_code", scfmHdDataRow.getString("src_scfm_code"));
      DataRow srcScfmHdRow = checkHelper.checkData("wms_store_cfm_hd", srcScfmRow, 1);
      checkParams.setDate("scfm_before_date", srcScfmHdRow.getDate("created_date"));
    }

    if (params.existsAndNotNull("wms_ro_hd_dto")) {
      DataRow wmsRoHdDto = params.getObject("wms_ro_hd_dto", DataRow.class);
      checkParams.setDate("ro_before_date", wmsRoHdDto.getDate("created_date"));
    } else {
      DataRow wmsRoHdDto = checkHelper.checkData("wms_ro_hd_dto", params, 1);
      checkParams.setDate("ro_before_date", wmsRoHdDto.getDate("created_date"));
    }

    checkParams.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

    DataTable wmsScfmLpnDtDataTable = masterDaoHelper.select(query.toString(), checkParams);

    DataRow updateLpnStockExistsRow = CaseSensitiveDataRowImpl.create();
    DataRow hbLpnDataRow = CaseSensitiveDataRowImpl.create();
    DataRow lpnMoDataRow = CaseSensitiveDataRowImpl.create();

    DataRow existsSnRow = CaseSensitiveDataRowImpl.create();

    List<Object> delLpnList = new ArrayList<>();
    DataRow existsTreeNodeRow = CaseSensitiveDataRowImpl.create();
    List<DataRow> delTreeNodeRowList = new ArrayList<>();
    // 处理合包逻辑，如合包的话condition值改为y
    for (DataRowImpl dtDto : wmsScfmLpnDtDataTable.getRows()) {
      // 去掉逃逸和质检的数据
      if ((2 == dtDto.getInt("qc_scfm_stat") || 4 == dtDto.getInt("qc_scfm_stat"))) {
        continue;
      }

      // First pass, for unregistered boxes only: a box whose details carry different mo_code
      // values is marked as merged in hbLpnDataRow, and each box is listed once for removal from
      // the traceability tree.
      if (dtDto.existsAndNotEmpty("ext_lpn")) {
        String lpn = dtDto.getString("ext_lpn");
        if (rmaMap.existsAndNotEmpty(lpn)) {
          // 判断MO CODE是否不同，不同则标记为合包
          if (lpnMoDataRow.notExists(lpn)) {
            lpnMoDataRow.setString(lpn, dtDto.getString("mo_code"));
          } else {
            // 已存在
            if (!StringUtils.equals(lpnMoDataRow.getString(lpn), dtDto.getString("mo_code"))) {
              hbLpnDataRow.setString(lpn, "y");
            }
          }
          if (!delLpnList.contains(dtDto.getString("ext_lpn"))) {
            delLpnList.add(dtDto.getString("ext_lpn"));
          }

        }
      }
    }

    // Reads the tree entries of those boxes in chunks of 500: each box's ext_lpn there becomes its
    // final_ext_lpn, and each distinct tree_node is queued for deletion, carried out after the
    // loop.
    DataRow tempFinalExtLpnRow = CaseSensitiveDataRowImpl.create();
    if (!delLpnList.isEmpty()) {
      // 删除外部箱号原有的追溯树节点，并记录最终外部条码
      String lpnTreeSql = "select lpn,ext_lpn,tree_node from bs_lpn_tree where lpn in (:del_lpn_list) and org_code=:org_code";
      for (List<Object> splitList : BsUtils.splitList(delLpnList, 500)) {
        DataRow lpnTreeParams = DataRowImpl.create();
        lpnTreeParams.setObject("del_lpn_list", splitList);
        lpnTreeParams.setObject("org_code", params.getString("org_code"));
        DataTable treeDataTable = masterDaoHelper.select(lpnTreeSql, lpnTreeParams);
        if (treeDataTable.isNotEmpty()) {
          treeDataTable.forEach(row -> {
            tempFinalExtLpnRow.setString(row.getString("lpn"), row.getString("ext_lpn"));
            String treeNode = row.getString("tree_node");
            if (existsTreeNodeRow.notExists(treeNode)) {
              DataRow delRow = DataRowImpl.create();
              delRow.setObject("old_tree_node", treeNode);
              delTreeNodeRowList.add(delRow);
              existsTreeNodeRow.setString(treeNode, "y");
            }
          });
        }

      }
    }

    for (DataRowImpl dtDto : wmsScfmLpnDtDataTable.getRows()) {
      // 去掉逃逸和质检的数据
      if ((2 == dtDto.getInt("qc_scfm_stat") || 4 == dtDto.getInt("qc_scfm_stat"))) {
        continue;
      }
      // Second pass. Each detail of an unregistered box gets a traceability node, but only the
      // first one makes stock: it takes the box's summed quantities and is_rma_seq_lpn "y", and
      // later details of the same box are skipped with no stock, transaction or log row.
      String isRmaSeqLpn = "n";
      if (dtDto.existsAndNotEmpty("ext_lpn")) {
        String extLpn = dtDto.getString("ext_lpn");
        if (rmaMap.existsAndNotEmpty(extLpn)) {
          // 填充bs_sn_tree
          insertBsSnTreeDto(dtDto, insertSnTreeList, existsSnRow);
          if (tempFinalExtLpnRow.existsAndNotEmpty(extLpn)) {
            dtDto.setString("final_ext_lpn", getStringOrDefaultBlank(tempFinalExtLpnRow, extLpn));
          }
          // 同一外部箱号只生成一次库存，数量取汇总值
          if (extLpnMap.notExists(extLpn)) {
            isRmaSeqLpn = "y";
            extLpnMap.setString(extLpn, "y");
            DataRow curDtDto = rmaMap.getObject(extLpn, DataRow.class);
            dtDto.setNumeric("lpn_qty", curDtDto.getNumeric("lpn_qty"));
            dtDto.setNumeric("qcdeal_qty", curDtDto.getNumeric("qcdeal_qty"));
          } else {
            continue;
          }
        }
      }

      // is_rma_seq_lpn is read from params inside insertBsLpnStockDto, so it is set for each
      // detail that gets this far, "n" by default.
      params.setString("is_rma_seq_lpn", isRmaSeqLpn);
      // A merged box keeps no work order on its stock.
      if (hbLpnDataRow.existsAndNotEmpty(dtDto.getString("ext_lpn"))) {
        // 合包条码不记录工单
        dtDto.setNull("mo_code");
      }

      // insertBsLpnStockDto leaves bs_lpn_stock_dto in params, which the transaction and log
      // builders read, so these three calls keep this order.
      insertBsLpnStockDto(params, dtDto, updateLpnStockExistsRow);
      // 插入物料事务表，需先生成 bs_lpn_stock_dto
      insertBsMtrlTranDto(params, dtDto);
      insertBsLogDto(params, dtDto);
    }

    // Writing starts here: old tree nodes deleted, new traceability nodes, new stock, updates,
    // attributes, RC links, location bindings, transactions and logs.
    if (!delTreeNodeRowList.isEmpty()) {
      masterDaoHelper.deleteTable("bs_lpn_tree", delTreeNodeRowList);
    }

    if (!insertSnTreeList.isEmpty()) {
      masterDaoHelper.insertTable("bs_sn_tree", insertSnTreeList);
    }

    List<DataRow> bsLpnStockList = new ArrayList<>();
    // Inserted stock enters the returned list before the location-binding logs are built from it.
    List<DataRow> insertBsLpnStockList = getInsertObjList(params, "bs_lpn_stock");
    if (!insertBsLpnStockList.isEmpty()) {
      masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStockList);
      bsLpnStockList.addAll(insertBsLpnStockList);
      removeInsertObjFromParams(params, "bs_lpn_stock");
      insertImsLogForStorelocBind(mtrlDto.getInt("mg_type"), params, bsLpnStockList);
    }

    // Update entries: keys starting with lpn_ hold full rows for production stock raised in place;
    // keys starting with mtrl_ hold the merge target found for a material (null when none was
    // found, skipped here) and become a quantity update carrying lpn_id and the old quantities.
    if (!updateLpnStockExistsRow.isEmpty()) {
      List<DataRow> updList = new ArrayList<>();
      updateLpnStockExistsRow.forEach((key, lpnStockRow) -> {
        if (key.startsWith("lpn_")) {
          updList.add((DataRow) lpnStockRow);
        }
        if (key.startsWith("mtrl_")) {
          if (null != lpnStockRow) {
            DataRow updDataRow = DataRowImpl.create();
            updDataRow.setObject("lpn_qty", ((DataRow) lpnStockRow).getObject("new_lpn_qty"));
            updDataRow.setObject("init_lqty", ((DataRow) lpnStockRow).getObject("new_init_lqty"));
            updDataRow.setObject("old_lpn_id", ((DataRow) lpnStockRow).getObject("lpn_id"));
            updDataRow.setObject("old_lpn_qty", ((DataRow) lpnStockRow).getObject("old_lpn_qty"));
            updDataRow.setObject("old_init_lqty", ((DataRow) lpnStockRow).getObject("old_init_lqty"));
            updList.add(updDataRow);
          }
        }
      });
      if (!updList.isEmpty()) {
        masterDaoHelper.updateTable("bs_lpn_stock", updList);
        bsLpnStockList.addAll(updList);
      }
    }

    //追溯条码属性
    List<DataRow> insertBsLpnAttrList = getInsertObjList(params, "bs_lpn_attr");
    // Attribute rows queued by addOrUpdateBsLpnAttrList.
    if (!insertBsLpnAttrList.isEmpty()) {
      masterDaoHelper.insertTable("bs_lpn_attr", insertBsLpnAttrList);
      removeInsertObjFromParams(params, "bs_lpn_attr");
    }

    //更新追溯属性
    if (params.exists("update_lpn_attr_list")) {
      List<DataRow> updateLpnAttrList = params.getObject("update_lpn_attr_list", List.class);
      if (!updateLpnAttrList.isEmpty()) {
        masterDaoHelper.updateTable("bs_lpn_attr", updateLpnAttrList);
      }
      params.remove("update_lpn_attr_list");
    }

    //条码rc记录
    List<DataRow> insertBsRcLpnList = getInsertObjList(params, "bs_rc_lpn");
    if (!insertBsRcLpnList.isEmpty()) {
      masterDaoHelper.insertTable("bs_rc_lpn", insertBsRcLpnList);
      removeInsertObjFromParams(params, "bs_rc_lpn");
    }

    //绑定库位
    List<DataRow> insertBsStorelocTranList = getInsertObjList(params, "bs_storeloc_tran");
    if (!insertBsStorelocTranList.isEmpty()) {
      // bs_storeloc_tran rows are written unless the caller sets write_bs_storeloc_tran to a value
      // other than "y"; the batch is cleared either way.
      if ("y".equals(DataRowUtils.getStringOrDef(params, "write_bs_storeloc_tran", "y"))) {
        batchInsertTable("bs_storeloc_tran", "loctran_inc", insertBsStorelocTranList);
      }
      removeInsertObjFromParams(params, "bs_storeloc_tran");
    }

    List<DataRow> insertBsMtrlTranList = getInsertObjList(params, "bs_mtrl_tran");
    if (!insertBsMtrlTranList.isEmpty()) {
      // Each transaction row gets its own tran_inc value.
      batchInsertTable("bs_mtrl_tran", "tran_inc", insertBsMtrlTranList);
      removeInsertObjFromParams(params, "bs_mtrl_tran");
    }


    List<BsLogDto> insertBsLogList = getInsertBsLogList(params);
    if (!insertBsLogList.isEmpty()) {
      bsService.insertBsLog(insertBsLogList);
      removeInsertObjFromParams(params, "bs_log");
    }

    return bsLpnStockList;
  }


  /**
   * 为库位绑定生成日志表
   *
   * @param mgType
   * @param params
   * @param bsLpnStockList
   */
  private void insertImsLogForStorelocBind(int mgType, DataRow params, List<DataRow> bsLpnStockList) {
    // Builds ims log rows for the new stock. doc_code is the lpn by default, the material for
    // mg_type 2, and the lotno (or the material when lotno is blank) for mg_type 3. log_data
    // carries the row's lpn_id, mtrl_code and lpn as old_ columns plus its storeloc_code as
    // old_storeloc_code.
    List<DataRow> insertImsLogList = new ArrayList<>();

    Map<String, String> existsImsLogMap = new HashMap<>(16);
    for (DataRow bsLpnStockDto : bsLpnStockList) {
      String docCode = bsLpnStockDto.getString("lpn");
      if (existsImsLogMap.get(docCode) == null) {
        if (2 == mgType) {
          docCode = bsLpnStockDto.getString("mtrl_code");
        }

        if (3 == mgType) {
          docCode = bsLpnStockDto.getString("lotno");
          if (StringUtils.isBlank(docCode)) {
            docCode = bsLpnStockDto.getString("mtrl_code");
          }
        }

        DataRow imsLog = new DataRowImpl();
        imsLog.setString("log_type", "m");
        DataRow updateLpnStockRow = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(updateLpnStockRow, bsLpnStockDto, new String[] {"lpn_id", "mtrl_code", "lpn"});
        updateLpnStockRow.setNull("old_storeloc_code");
        updateLpnStockRow.setString("old_storeloc_code", bsLpnStockDto.getString("storeloc_code"));

        imsLog.setObject("log_data", updateLpnStockRow);
        imsLog.setString("doc_code", docCode);
        insertImsLogList.add(imsLog);
      } else {
        if (2 == mgType) {
          break;
        }
      }
    }

    if (!insertImsLogList.isEmpty()) {
      masterDaoHelper.insertImsLog(insertImsLogList);
    }
  }

  private void batchInsertTable(String tableName, String sequenceName, List<DataRow> insertDataList) {
    // Fetches one sequence value per row in a single call, stores it in the column named like the
    // sequence, then inserts the batch; a blank sequence name inserts without numbering.
    if (StringUtils.isNotBlank(sequenceName)) {
      List<Long> incList = masterDaoHelper.getSequenceValueList(sequenceName, insertDataList.size());
      int i = 0;
      for (DataRow row : insertDataList) {
        row.setLong(sequenceName, incList.get(i));
        i++;
      }
    }
    masterDaoHelper.insertTable(tableName, insertDataList);
  }

  private void batchInsertBsQueueTable(DataRow params, List<DataRow> insertDataList) {
    // Merges equal queue rows first, so sequence values, trx_code and trx_seq go only to the
    // merged rows. trx_code comes from the per-material cache shared with bs_mtrl_tran, while
    // trx_seq counts separately under the bs_queue table name.
    String sequenceName = "queue_inc";
    List<DataRow> newInsertDataList = mergeSameAttrQueueList(insertDataList);
    List<Long> incList = masterDaoHelper.getSequenceValueList(sequenceName, newInsertDataList.size());
    int i = 0;
    for (DataRow row : newInsertDataList) {
      row.setLong(sequenceName, incList.get(i));
      if (row.notExistsOrIsEmpty("trx_code")) {
        row.setObject("trx_code", getTrxCode(params, row.getString("mtrl_code")));
      }
      if (row.notExistsOrIsEmpty("trx_seq")) {
        row.setObject("trx_seq", getTrxSeq("bs_queue", params, row.getString("mtrl_code")));
      }
      i++;
    }
    masterDaoHelper.insertTable("bs_queue", newInsertDataList);
  }

  private List<DataRow> mergeSameAttrQueueList(List<DataRow> insertDataList) {
    // Rows equal on these nine columns collapse into the first one seen, whose quantity becomes
    // the sum. Example: rows of 5 and 3 with the same material, store, PO and trx_type give one
    // row of 8. The result follows HashMap iteration order rather than input order, so trx_seq
    // numbering follows that order too.
    String[] keyAttrs = new String[]{"mtrl_code", "store_code", "po_code", "rma_code",
        "erp_lotno", "sku_code", "mo_code", "third_rwn", "trx_type"};
    List<DataRow> result = new ArrayList<>();
    Map<String, DataRow> existsKeyRow = new HashMap<>(16);
    insertDataList.forEach(row -> {
      String key = BsUtils.getKey(row, keyAttrs);
      if (existsKeyRow.get(key) == null) {
        existsKeyRow.put(key, row);
      } else {
        DataRow curRow = existsKeyRow.get(key);
        curRow.setNumeric("quantity", NumberUtils.add(curRow.getNumeric("quantity"), row.getNumeric("quantity")));
      }
    });
    existsKeyRow.forEach((key, row) -> {
      result.add(row);
    });
    return result;
  }

  private void insertBsSnTreeDto(DataRowImpl dtDto, List<DataRow> insertSnTreeList, DataRow existsLpnRow) {
    // 外部条码数据存在，包装条码存在
    String orgCode = dtDto.getString("org_code");

    DataRow bsSnTreeRow;
    String extLpn = dtDto.getString("ext_lpn");
    if (existsLpnRow.notExists(extLpn)) {
      String lpnOsnTreeNode = getSnTreeNode(orgCode);
      DataRow insertRow = new DataRowImpl();
      insertRow.setString("sn_tree_node", lpnOsnTreeNode);
      insertRow.setString("org_code", orgCode);
      // 外部条码
      insertRow.setString("lpn", extLpn);
      insertRow.setString("ext_lpn", null);
      insertRow.setString("node_path", "." + lpnOsnTreeNode + ".");
      insertRow.setInt("node_level", 0);
      insertSnTreeList.add(insertRow);
      bsSnTreeRow = insertRow;
      existsLpnRow.setObject(extLpn, bsSnTreeRow);
    } else {
      bsSnTreeRow = existsLpnRow.getObject(extLpn, DataRow.class);
    }
    String lpnOsnTreeNode = getSnTreeNode(orgCode);
    DataRow insertRow = new DataRowImpl();
    insertRow.setString("sn_tree_node", lpnOsnTreeNode);
    insertRow.setString("org_code", orgCode);
    insertRow.setString("lpn", dtDto.getString("lpn"));
    insertRow.setString("mo_code", dtDto.getString("mo_code"));
    insertRow.setString("ext_lpn", extLpn);
    insertRow.setString("node_path", bsSnTreeRow.getString("node_path") + lpnOsnTreeNode + ".");
    insertRow.setInt("node_level", 1);
    insertSnTreeList.add(insertRow);

  }

  /**
   * 取得节点值
   *
   * @param orgCode
   * @return
   */
  private String getSnTreeNode(String orgCode) {
    // Each call draws a new code from the BS_SN_TREE_NODE numbering rule of the given org_code.
    DataRow bsTreeCodeParams = new DataRowImpl();
    bsTreeCodeParams.setString("org_code", orgCode);
    bsTreeCodeParams.setString("dn_rule_code", "BS_SN_TREE_NODE");
    return bsService.createCode(bsTreeCodeParams);
  }

  /**
   * 写入条码库存日志到 insert_bs_log
   *
   * @param params   参数
   * @param dtDto:入库确认子单头
   */
  private void insertBsLogDto(DataRow params, DataRowImpl dtDto) {
    // Queues a stock log (EVT_BS00001) for the row in bs_lpn_stock_dto. A merged row, recognised
    // by cur_add_lpn_qty, logs its quantity before and after the addition; a new row logs each
    // column with a null old value and adds attribute entries for rma_code, prt_md_code and
    // mo_code as types 1, 2 and 3, the same types insertBsLpnAttr writes.
    DataRow hdDto = params.getObject("wms_store_cfm_hd_dto", DataRow.class);
    DataRow bsLpnStockDto = params.getObject("bs_lpn_stock_dto", DataRow.class);

    BsLogDto bsLogDto = new BsLogDto();
    if (bsLpnStockDto.exists("cur_add_lpn_qty")) {
      bsLogDto.getBody().setObject("org_code", bsLpnStockDto.getObject("org_code"));
      bsLogDto.getBody().setObject("evt_code", "EVT_BS00001");
      bsLogDto.getBody().setObject("lpn", getExistsValue(bsLpnStockDto, "lpn"));
      bsLogDto.getBody().setObject("lpn_id", getExistsValue(bsLpnStockDto, "lpn_id"));
      bsLogDto.getBody().setObject("mtrl_code", getExistsValue(bsLpnStockDto, "mtrl_code"));
      bsLogDto.getBody().setObject("lpn_qty", getExistsValue(bsLpnStockDto, "new_lpn_qty"));
      bsLogDto.getBody().setObject("lpn_qty_bf", getExistsValue(bsLpnStockDto, "cur_add_lpn_qty"));
      bsLogDto.getBody().setObject("loc_stat", getExistsValue(bsLpnStockDto, "loc_stat"));
      bsLogDto.getBody().setObject("qlty_stat", getExistsValue(bsLpnStockDto, "qlty_stat"));
      bsLogDto.getBody().setObject("store_code", getExistsValue(bsLpnStockDto, "store_code"));
      bsLogDto.getBody().setObject("storeloc_code", getExistsValue(bsLpnStockDto, "storeloc_code"));
      bsLogDto.getBody().setObject("ref_trx_code", hdDto.getObject("scfm_code"));

      DataRow otherRow = bsLogDto.add("bs_lpn_stock");
      otherRow.setObject("old_lpn_qty", getExistsValue(bsLpnStockDto, "cur_add_lpn_qty"));
      otherRow.setObject("lpn_qty", getExistsValue(bsLpnStockDto, "new_lpn_qty"));
      otherRow.setObject("old_init_lqty", getExistsValue(bsLpnStockDto, "cur_add_init_lqty"));
      otherRow.setObject("init_lqty", getExistsValue(bsLpnStockDto, "new_init_lqty"));
      otherRow.setObject("old_trx_code", hdDto.getObject("scfm_code"));

      addInsertObjToParams(params, "bs_log", bsLogDto);
      return;
    }

    bsLogDto.getBody().setObject("org_code", bsLpnStockDto.getObject("org_code"));
    bsLogDto.getBody().setObject("evt_code", "EVT_BS00001");
    bsLogDto.getBody().setObject("lpn", getExistsValue(bsLpnStockDto, "lpn"));
    bsLogDto.getBody().setObject("lpn_id", getExistsValue(bsLpnStockDto, "lpn_id"));
    bsLogDto.getBody().setObject("mtrl_code", getExistsValue(bsLpnStockDto, "mtrl_code"));
    bsLogDto.getBody().setObject("lpn_qty", getExistsValue(bsLpnStockDto, "lpn_qty"));
    bsLogDto.getBody().setObject("loc_stat", getExistsValue(bsLpnStockDto, "loc_stat"));
    bsLogDto.getBody().setObject("qlty_stat", getExistsValue(bsLpnStockDto, "qlty_stat"));
    bsLogDto.getBody().setObject("store_code", getExistsValue(bsLpnStockDto, "store_code"));
    bsLogDto.getBody().setObject("storeloc_code", getExistsValue(bsLpnStockDto, "storeloc_code"));
    bsLogDto.getBody().setObject("ref_trx_code", hdDto.getObject("scfm_code"));

    DataRow otherRow = bsLogDto.add("bs_lpn_stock");
    setOldLogDataNull(otherRow, "lpn_id", bsLpnStockDto);
    setOldLogDataNull(otherRow, "lpn", bsLpnStockDto);
    setOldLogDataNull(otherRow, "mtrl_code", bsLpnStockDto);
    setOldLogDataNull(otherRow, "lpn_qty", bsLpnStockDto);
    setOldLogDataNull(otherRow, "loc_stat", bsLpnStockDto);
    setOldLogDataNull(otherRow, "qlty_stat", bsLpnStockDto);
    setOldLogDataNull(otherRow, "store_code", bsLpnStockDto);
    setOldLogDataNull(otherRow, "storeloc_code", bsLpnStockDto);
    otherRow.setObject("old_trx_code", hdDto.getObject("scfm_code"));

    if (dtDto.existsAndNotEmpty("rma_code")) {
      DataRow attrRow = bsLogDto.add("bs_lpn_attr_0");
      setOldLogDataNull(attrRow, "lpn_id", bsLpnStockDto);
      attrRow.setObject("old_lpnattr_type", null);
      attrRow.setObject("lpnattr_type", 1);
      attrRow.setObject("old_lpnattr_value", null);
      attrRow.setObject("lpnattr_value", dtDto.getObject("rma_code"));
    }

    if (dtDto.existsAndNotEmpty("prt_md_code")) {
      DataRow attrRow = bsLogDto.add("bs_lpn_attr_1");
      setOldLogDataNull(attrRow, "lpn_id", bsLpnStockDto);
      attrRow.setObject("old_lpnattr_type", null);
      attrRow.setObject("lpnattr_type", 2);
      attrRow.setObject("old_lpnattr_value", null);
      attrRow.setObject("lpnattr_value", dtDto.getObject("prt_md_code"));
    }

    if (dtDto.existsAndNotEmpty("mo_code")) {
      DataRow attrRow = bsLogDto.add("bs_lpn_attr_2");
      setOldLogDataNull(attrRow, "lpn_id", bsLpnStockDto);
      attrRow.setObject("old_lpnattr_type", null);
      attrRow.setObject("lpnattr_type", 3);
      attrRow.setObject("old_lpnattr_value", null);
      attrRow.setObject("lpnattr_value", dtDto.getObject("mo_code"));
    }
    addInsertObjToParams(params, "bs_log", bsLogDto);
  }

  /**
   * Logs a column as newly set: old_ value null, new value copied from the stock row.
   */
  private void setOldLogDataNull(DataRow logDataRow, String columnCode, DataRow newValueDataRow) {
    logDataRow.setObject("old_" + columnCode, null);
    logDataRow.setObject(columnCode, newValueDataRow.getObject(columnCode));
  }

  private String getTrxCode(DataRow params, String mtrlCode) {
    // One trx_code per material per params, cached as trx_code_ plus the material, so stock
    // transactions and queue rows of the same material share it. A blank material falls back to
    // params mtrl_code.
    if(StringUtils.isBlank(mtrlCode)) {
      mtrlCode = params.getString("mtrl_code");
    }
    String key = "trx_code_" + mtrlCode;
    if(params.existsAndNotEmpty(key)) {
      return params.getString(key);
    }
    DataRow selParams = new DataRowImpl();
    selParams.setString("org_code", params.getString("org_code"));
    selParams.setString("dn_rule_code", "BS_TRX_CODE");
    params.setString(key, bsService.createCode(selParams));
    return params.getString(key);
  }

  private int getTrxSeq(String tableName, DataRow params, String mtrlCode) {
    // Counter per trx_code and table kept in params: returns the current value, starting at 1, and
    // stores the next. Example: the first bs_mtrl_tran call returns 1 and stores 2, while bs_queue
    // starts at 1 on its own counter.
    if(StringUtils.isBlank(mtrlCode)) {
      mtrlCode = params.getString("mtrl_code");
    }
    String trxCode = getTrxCode(params, mtrlCode);
    String key = "trx_seq_" + trxCode + "_" + tableName;

    int seq = 1;
    if(params.existsAndNotEmpty(key)) {
      seq = params.getInt(key);
    }
    params.setInt(key, 1 + seq);
    return seq;
  }

  /**
   * 向物料事务表插入数据
   *
   * @param params
   * @param dtDto
   */
  private void insertBsMtrlTranDto(DataRow params, DataRowImpl dtDto) {

    // Queues one incoming transaction (io_type 1, trx_type ro0124) for the row in
    // bs_lpn_stock_dto. Its quantity is the detail's lpn_qty, which for an unregistered box is the
    // box total, and a row is written even when the stock was merged into existing stock.
    DataRow hdDto = params.getObject("wms_store_cfm_hd_dto", DataRow.class);
    String userCode = requestHelper.getUser().getUserCode();
    Date curDate = masterDaoHelper.getServerDateTime();

    DataRow bsLpnStockDto = params.getObject("bs_lpn_stock_dto", DataRow.class);
    String mtrlCode = bsLpnStockDto.getString("mtrl_code");
    String trxType = params.getString("ro0124");

    String tableName = "bs_mtrl_tran";

    DataRow insertRow = DataRowImpl.create();
    insertRow.setObject("org_code", getExistsValue(bsLpnStockDto, "org_code"));
    insertRow.setObject("trx_code", getTrxCode(params, mtrlCode));
    insertRow.setObject("trx_seq", getTrxSeq(tableName, params, mtrlCode));
    insertRow.setObject("trx_type", trxType);
    insertRow.setObject("trx_date", curDate);
    insertRow.setObject("trx_by", userCode);
    insertRow.setObject("opt_src_type", params.getObject("opt_src_type"));
    // The added quantity, not the resulting stock total, is recorded.
    insertRow.setObject("trx_qty", dtDto.getNumeric("lpn_qty"));
    insertRow.setObject("io_type", 1);
    insertRow.setObject("lpn_id", getExistsValue(bsLpnStockDto, "lpn_id"));
    insertRow.setObject("lpn", getExistsValue(bsLpnStockDto, "lpn"));
    insertRow.setObject("mtrl_code", getExistsValue(bsLpnStockDto, "mtrl_code"));
    insertRow.setObject("store_code", getExistsValue(bsLpnStockDto, "store_code"));
    insertRow.setObject("sup_code", getExistsValue(bsLpnStockDto, "sup_code"));
    insertRow.setObject("cust_code", getExistsValue(bsLpnStockDto, "cust_code"));
    insertRow.setObject("po_code", getExistsValue(bsLpnStockDto, "po_code"));
    insertRow.setObject("third_rwn", getExistsValue(dtDto, "third_rwn"));
    insertRow.setObject("asn", getExistsValue(bsLpnStockDto, "asn"));
    insertRow.setObject("erp_lotno", getExistsValue(bsLpnStockDto, "erp_lotno"));
    insertRow.setObject("sku_code", getExistsValue(bsLpnStockDto, "sku_code"));
    insertRow.setObject("ref_trx_code", hdDto.getObject("scfm_code"));
    insertRow.setObject("ref_trx_seq", 0);
    insertRow.setObject("is_vmtran", "n");
    addInsertObjToParams(params, "bs_mtrl_tran", insertRow);

  }

  /**
   * bs_lpn_stock 中插入托
   *
   * @param params
   * @param dtDto
   */
  private void insertBsLpnStockDto(DataRow params, DataRow dtDto, DataRow updateLpnStockExistsRow) {
    // Builds the stock row for one detail and decides where it goes: merged into existing stock
    // with the same attributes, added onto an existing production barcode, or queued as a new row
    // with its attributes and RC links. Each path leaves the resulting row in params as
    // bs_lpn_stock_dto for the transaction and log builders.
    Date curDate = masterDaoHelper.getServerDateTime();
    DataRow hdDto = params.getObject("wms_store_cfm_hd_dto", DataRow.class);
    String isRmaSeqLpn = params.getString("is_rma_seq_lpn");
    DataRow roHdDto = params.getObject("wms_ro_hd_dto", DataRow.class);
    DataRow mtrlDto = params.getObject("bs_mtrl", DataRow.class);
    int mgType = mtrlDto.getInt("mg_type");
    // ro_code is written onto the detail row itself.
    dtDto.setString("ro_code", roHdDto.getString("ro_code"));


    DataRow lpnDtDto = DataRowImpl.create();
    lpnDtDto.addAll(dtDto);

    // prt_md_code, rma_code and mo_code are parked in params for the attribute writers that run
    // later for this row.
    params.setObject("prt_md_code", lpnDtDto.getObject("prt_md_code"));

    String rmaCode = dtDto.getString("rma_code");
    params.setObject("rma_code", rmaCode);
    String moCode = dtDto.getString("mo_code");
    params.setObject("mo_code", moCode);

    DataRow insertBsLpnStockDto = DataRowImpl.create();

    insertBsLpnStockDto.setString("lpn_id", uuidHelper.next());
    insertBsLpnStockDto.setString("org_code", hdDto.getString("org_code"));
    insertBsLpnStockDto.setString("mtrl_code", hdDto.getString("mtrl_code"));
    insertBsLpnStockDto.setObject("lpn_type", 0);
    insertBsLpnStockDto.setObject("loc_stat", 1);
    insertBsLpnStockDto.setObject("store_code", getExistsValue(dtDto, "store_code"));
    insertBsLpnStockDto.setObject("qlty_stat", dtDto.getObject("qlty_stat"));
    insertBsLpnStockDto.setObject("init_lqty", dtDto.getNumeric("lpn_qty"));
    insertBsLpnStockDto.setObject("lpn_qty", dtDto.getNumeric("lpn_qty"));
    insertBsLpnStockDto.setObject("is_scrap", "n");
    // qc_scfm_stat 3 stock is marked as scrap.
    if (3 == dtDto.getInt("qc_scfm_stat")) {
      insertBsLpnStockDto.setObject("is_scrap", "y");
    }
    insertBsLpnStockDto.setObject("po_code", getExistsValue(lpnDtDto, "po_code"));
    insertBsLpnStockDto.setObject("sup_code", lpnDtDto.existsAndNotEmpty("sup_code") ?
        lpnDtDto.getString("sup_code") : getExistsValue(roHdDto, "sup_code"));
    insertBsLpnStockDto.setObject("sup_mtrl_code", getExistsValue(lpnDtDto, "sup_mtrl_code"));
    insertBsLpnStockDto.setObject("asn", getExistsValue(roHdDto, "asn"));
    insertBsLpnStockDto.setObject("lotno", getExistsValue(lpnDtDto, "lotno"));
    insertBsLpnStockDto.setObject("erp_lotno", getExistsValue(lpnDtDto, "erp_lotno"));
    // lotno and erp_lotno fill each other when only one is present; when both are present or both
    // empty they stay as they are.
    if (insertBsLpnStockDto.existsAndIsEmpty("lotno")
        && insertBsLpnStockDto.existsAndNotEmpty("erp_lotno")) {
      insertBsLpnStockDto.setObject("lotno", getExistsValue(insertBsLpnStockDto, "erp_lotno"));
    }
    if (insertBsLpnStockDto.existsAndIsEmpty("erp_lotno")
        && insertBsLpnStockDto.existsAndNotEmpty("lotno")) {
      insertBsLpnStockDto.setObject("erp_lotno", getExistsValue(insertBsLpnStockDto, "lotno"));
    }
    insertBsLpnStockDto.setObject("dc", getExistsValue(lpnDtDto, "dc"));

    insertBsLpnStockDto.setObject("mf_date", getExistsValue(lpnDtDto, "mf_date"));
    insertBsLpnStockDto.setObject("mf_code", getExistsValue(lpnDtDto, "mf_code"));
    insertBsLpnStockDto.setObject("mf_mtrl_code", getExistsValue(lpnDtDto, "mf_mtrl_code"));
    insertBsLpnStockDto.setObject("sku_code", getExistsValue(lpnDtDto, "sku_code"));

    // fifo_date is the manufacturing date when known, otherwise now; exp_date is derived from it
    // further down.
    if (lpnDtDto.existsAndNotNull("mf_date")) {
      insertBsLpnStockDto.setObject("fifo_date", getExistsValue(lpnDtDto, "mf_date"));
    } else {
      insertBsLpnStockDto.setObject("fifo_date", curDate);
    }
    insertBsLpnStockDto.setObject("ro_date", getExistsValue(lpnDtDto, "ro_date"));
    insertBsLpnStockDto.setObject("cust_code", lpnDtDto.existsAndNotEmpty("cust_code") ?
        lpnDtDto.getString("cust_code") : getExistsValue(roHdDto, "cust_code"));
    insertBsLpnStockDto.setObject("cust_mtrl_code", getExistsValue(lpnDtDto, "cust_mtrl_code"));
    insertBsLpnStockDto.setObject("scfm_code", getExistsValue(hdDto, "scfm_code"));

    // lpn 先置空
    insertBsLpnStockDto.setString("lpn", null);
    // The location starts empty and is set only by the rules below.
    insertBsLpnStockDto.setString("storeloc_code", null);
    insertBsLpnStockDto.setObject("is_return", "n");
    insertBsLpnStockDto.setObject("is_useup", "n");
    insertBsLpnStockDto.setObject("msd_stat", 0);
    insertBsLpnStockDto.setObject("sp_stat", 0);
    insertBsLpnStockDto.setObject("review_times", BigDecimal.ZERO);
    insertBsLpnStockDto.setObject("lpn_lock_type", 0);

    int autoBindDefaultStorelocValue = params.getInt("bsp066");
    int bindStorelocTypeValue = params.getInt("bsp067");
    // An explicit abind_storeloc_code wins. Otherwise, with bsp066 1, the default location found
    // for this material and store in checkStoreAttrForTsLock is used, keyed like "M1S1", or "M1-"
    // when the store is blank.
    if (params.existsAndNotEmpty("abind_storeloc_code")) {
      insertBsLpnStockDto.setObject("storeloc_code", params.getObject("abind_storeloc_code"));
    } else if (1 == autoBindDefaultStorelocValue) {
      DataRow mtrlAndStoreLocMap = params.getObject("mtrl_store_default_loc_map", DataRow.class);
      String key = getExistsStrOrNullKey(insertBsLpnStockDto, "mtrl_code")
          + getExistsStrOrNullKey(insertBsLpnStockDto, "store_code");

      Object storelocCode = getExistsValue(mtrlAndStoreLocMap, key);
      // bsp067 绑定库位模式  1 自动绑定  2 强制绑定
      if (null == storelocCode && 2 == bindStorelocTypeValue) {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0122", new Object[] {insertBsLpnStockDto.getString("mtrl_code"), insertBsLpnStockDto.getString("store_code")}));
      }
      insertBsLpnStockDto.setObject("storeloc_code", storelocCode);
    }

    // mg_type 1: the detail's lpn is used, typed 2 when it is blank or registered as a pack and 1
    // otherwise. For the stock of an unregistered box the box becomes the lpn and its tree
    // ext_lpn, if any, becomes ext_lpn; other details keep their own ext_lpn.
    if (1 == mgType) {
      insertBsLpnStockDto.setString("lpn", dtDto.getString("lpn"));
      if (StringUtils.isBlank(dtDto.getString("lpn"))) {
        insertBsLpnStockDto.setObject("lpn_type", 2);
      } else if (isPackLpn(dtDto)) {
        insertBsLpnStockDto.setObject("lpn_type", 2);
      } else {
        insertBsLpnStockDto.setObject("lpn_type", 1);
      }

      if ("y".equals(isRmaSeqLpn)) {
        if (dtDto.existsAndNotEmpty("ext_lpn")) {
          String curExtLpn = dtDto.getString("ext_lpn");
          insertBsLpnStockDto.setString("lpn", curExtLpn);
          if (dtDto.existsAndNotEmpty("final_ext_lpn")) {
            insertBsLpnStockDto.setString("ext_lpn", dtDto.getString("final_ext_lpn"));
          }
        }
      } else {
        insertBsLpnStockDto.setObject("ext_lpn", getExistsValue(dtDto, "ext_lpn"));
      }

      // lpn为空时使用外部箱号
      if (insertBsLpnStockDto.notExistsOrIsEmpty("lpn")) {
        // With no lpn, ext_lpn stands in as the lpn.
        insertBsLpnStockDto.setString("lpn", insertBsLpnStockDto.getString("ext_lpn"));
      }
    } else if (2 == mgType) {
      // mg_type 2, unless ro0015 is 2: looks for live stock with the same attributes to add to.
      // rma_code is only part of the cache key and is removed from the row afterwards; the query
      // tests it through bs_lpn_attr type 1. The lookup result, null included, is cached per key
      // for the whole run.
      if (2 != DataRowUtils.getIntOrDef(params, "ro0015", 0)) {
        insertBsLpnStockDto.setString("rma_code", rmaCode);
        // 查找可合并的已有库存
        String updateLpnStockExistsKey = "mtrl_" + BsUtils.getKey(insertBsLpnStockDto,
            new String[] {"org_code", "mtrl_code", "sup_code", "store_code", "storeloc_code",
                "qlty_stat", "sku_code", "is_scrap", "asn", "po_code", "rma_code"});
        insertBsLpnStockDto.remove("rma_code");
        if (updateLpnStockExistsRow.notExists(updateLpnStockExistsKey)) {
          DataRow selParams = DataRowImpl.create();
          selParams.setObject("org_code", getExistsValue(insertBsLpnStockDto, "org_code"));
          selParams.setObject("mtrl_code", getExistsValue(insertBsLpnStockDto, "mtrl_code"));
          selParams.setObject("sup_code", getExistsValue(insertBsLpnStockDto, "sup_code"));
          selParams.setObject("store_code", getExistsValue(insertBsLpnStockDto, "store_code"));
          selParams.setObject("storeloc_code", getExistsValue(insertBsLpnStockDto, "storeloc_code"));
          selParams.setObject("qlty_stat", getExistsValue(insertBsLpnStockDto, "qlty_stat"));
          selParams.setObject("sku_code", getExistsValue(insertBsLpnStockDto, "sku_code"));
          selParams.setObject("is_scrap", getExistsValue(insertBsLpnStockDto, "is_scrap"));
          selParams.setObject("asn", getExistsValue(insertBsLpnStockDto, "asn"));
          selParams.setObject("po_code", getExistsValue(insertBsLpnStockDto, "po_code"));
          selParams.setObject("loc_stat", 1);

          StringBuilder query = new StringBuilder();
          query.append("select org_code,lpn_id,lpn,mtrl_code,store_code,sup_code,cust_code,po_code,asn,erp_lotno,sku_code,loc_stat \n");
          query.append(",qlty_stat,storeloc_code,lpn_qty ,init_lqty ,lotno,lpn_type,ext_lpn  \n");
          query.append("from bs_lpn_stock\n");
          query.append("where lpn_lock_type=0 \n");
          query.append("and is_useup='n' and lpn_qty>0 \n");
          // A null parameter becomes an is null test, so a row without a location or SKU only
          // matches stock without one.
          selParams.forEach((columnCode, columnValue) -> {
            if (columnValue == null) {
              query.append(" and " + columnCode + " is null \n");
            } else {
              query.append(" and " + columnCode + "=:" + columnCode + " \n");
            }
          });
          if (StringUtils.isNotBlank(rmaCode)) {
            query.append("and exists (select 1 from bs_lpn_attr where bs_lpn_attr.lpn_id =bs_lpn_stock.lpn_id and bs_lpn_attr.lpnattr_type =1 and bs_lpn_attr.lpnattr_value =:rma_code)\n");
            selParams.setString("rma_code", rmaCode);
          } else {
            query.append("and not exists (select 1 from bs_lpn_attr where bs_lpn_attr.lpn_id =bs_lpn_stock.lpn_id and bs_lpn_attr.lpnattr_type =1)\n");
          }

          DataRow oneRow = masterDaoHelper.selectOne(query.toString(), selParams);
          updateLpnStockExistsRow.setObject(updateLpnStockExistsKey, oneRow);
        }

        if (updateLpnStockExistsRow.isNotNull(updateLpnStockExistsKey)) {
          DataRow curDataRow = updateLpnStockExistsRow.getObject(updateLpnStockExistsKey, DataRow.class);
          // The first addition records old_ values and sets cur_add_* to the existing quantity;
          // later additions move cur_add_* to the previous total. Example: existing 50, then 10
          // and 5 added: cur_add 50 and new 60, then cur_add 60 and new 65, while old_lpn_qty
          // stays 50.
          if (curDataRow.exists("cur_add_lpn_qty")) {
            curDataRow.setObject("cur_add_lpn_qty", curDataRow.getNumeric("new_lpn_qty"));
            curDataRow.setObject("cur_add_init_lqty", curDataRow.getNumeric("new_init_lqty"));
            curDataRow.setObject("new_lpn_qty", curDataRow.getNumeric("new_lpn_qty").add(insertBsLpnStockDto.getNumeric("lpn_qty")));
            curDataRow.setObject("new_init_lqty", curDataRow.getNumeric("new_init_lqty").add(insertBsLpnStockDto.getNumeric("init_lqty")));
          } else {
            curDataRow.setObject("cur_add_lpn_qty", curDataRow.getNumeric("lpn_qty"));
            curDataRow.setObject("cur_add_init_lqty", curDataRow.getNumeric("init_lqty"));
            curDataRow.setObject("new_lpn_qty", curDataRow.getNumeric("lpn_qty").add(insertBsLpnStockDto.getNumeric("lpn_qty")));
            curDataRow.setObject("new_init_lqty", curDataRow.getNumeric("init_lqty").add(insertBsLpnStockDto.getNumeric("init_lqty")));
            curDataRow.setObject("old_init_lqty", curDataRow.getObject("init_lqty"));
            curDataRow.setObject("old_lpn_qty", curDataRow.getObject("lpn_qty"));
          }
          // A copy becomes bs_lpn_stock_dto; a merge creates no new stock, attributes or RC links.
          DataRow newBsLpnStockDto = DataRowImpl.create();
          newBsLpnStockDto.addAll(curDataRow);
          params.setObject("bs_lpn_stock_dto", newBsLpnStockDto);
          addMpToMoLpnStockData(params, newBsLpnStockDto.getString("lpn_id"));
          return;
        }
      }
    }

    // exp_date is fifo_date plus shelf_life days, only for a positive shelf life.
    if (params.existsAndNotEmpty("shelf_life")) {
      int shelfLife = params.getInt("shelf_life");
      if (shelfLife > 0) {
        Date expDate = DateTimeUtils.addDays(insertBsLpnStockDto.getDate("fifo_date"), shelfLife);
        insertBsLpnStockDto.setObject("exp_date", expDate);
      }
    }

    // A row placed in a location gets a binding log and a bs_storeloc_tran row.
    if (insertBsLpnStockDto.existsAndNotEmpty("storeloc_code")) {
      insertBsLogByStorelocBind(params, insertBsLpnStockDto);
    }

    setRcAttrToBsLpnStock(insertBsLpnStockDto, params);
    updateMesProdScfmBsLpnStock(insertBsLpnStockDto, params, updateLpnStockExistsRow);

    // When production stock was raised in place, no new row is inserted.
    if ("y".equals(params.getString("is_update_lpn_stock"))) {
      params.setObject("bs_lpn_stock_dto", insertBsLpnStockDto);
      return;
    }

    // 无lpn和外部箱号时为物料
    if (insertBsLpnStockDto.notExistsOrIsEmpty("lpn")
        && insertBsLpnStockDto.notExistsOrIsEmpty("ext_lpn")) {
      // Neither lpn nor ext_lpn: the row is plain material stock with lpn_type 0.
      insertBsLpnStockDto.setObject("lpn_type", 0);
    }

    // A copy is queued, so later changes to this row do not reach the batch.
    addInsertObjToParams(params, "bs_lpn_stock", insertBsLpnStockDto);

    params.setObject("bs_lpn_stock_dto", insertBsLpnStockDto);
    // Heat and cast attributes of mg_type 1 stock go straight into bs_lpn_stock_mas, outside the
    // batches, when any of the four is present.
    if (1 == mgType &&
        (dtDto.existsAndNotEmpty("heat_code") || dtDto.existsAndNotEmpty("heat_lotno") ||
            dtDto.existsAndNotEmpty("cast_no") || dtDto.existsAndNotEmpty("frgd_lotno"))) {
      DataRow masLpn = new DataRowImpl();
      masLpn.setString("lpn_id", insertBsLpnStockDto.getString("lpn_id"));
      masLpn.setString("heat_code", dtDto.getString("heat_code"));
      masLpn.setString("heat_lotno", dtDto.getString("heat_lotno"));
      masLpn.setString("cast_no", dtDto.getString("cast_no"));
      masLpn.setString("frgd_lotno", dtDto.getString("frgd_lotno"));
      masterDaoHelper.insertTable("bs_lpn_stock_mas", masLpn);
    }

    // The new row's id is recorded for the work-order step.
    addMpToMoLpnStockData(params, insertBsLpnStockDto.getString("lpn_id"));

    // 处理RMA号，附加PRT_MD_CODE，mo_code
    insertBsLpnAttr(insertBsLpnStockDto, params, rmaCode);

    insertBsRcLpnList(insertBsLpnStockDto, params);
  }

  private boolean isPackLpn(DataRow dtDto) {
    // True only for a detail with an lpn registered as lpn_type 2; lpn_type comes from the
    // bs_lpn_reg join.
    if (dtDto.existsAndNotEmpty("lpn") && dtDto.existsAndNotEmpty("lpn_type")) {
      return 2 == dtDto.getInt("lpn_type");
    }
    return false;
  }

  private void addInsertObjToParams(DataRow params, String tableName, DataRow insertDto) {
    // Appends a copy of the row to the insert_ plus table list in params, creating the list when
    // missing or empty.
    String key = "insert_" + tableName;
    if (params.notExistsOrIsEmpty(key)) {
      params.setObject(key, new ArrayList<>());
    }
    List<DataRow> list = params.getObject(key, List.class);
    DataRow row = DataRowImpl.create();
    row.addAll(insertDto);
    list.add(row);
  }

  private void addInsertObjToParams(DataRow params, String tableName, BsLogDto bsLogDto) {
    // Log overload: stores the BsLogDto itself, not a copy.
    String key = "insert_" + tableName;
    if (params.notExistsOrIsEmpty(key)) {
      params.setObject(key, new ArrayList<>());
    }
    List<BsLogDto> list = params.getObject(key, List.class);
    list.add(bsLogDto);
  }

  private void removeInsertObjFromParams(DataRow params, String tableName) {
    String key = "insert_" + tableName;
    params.remove(key);
  }

  private List<BsLogDto> getInsertBsLogList(DataRow params) {
    String key = "insert_bs_log";
    if (params.notExistsOrIsEmpty(key)) {
      params.setObject(key, new ArrayList<>());
    }
    return params.getObject(key, List.class);
  }

  private List<DataRow> getInsertObjList(DataRow params, String tableName) {
    // Returns the insert_ plus table list, leaving an empty one in params when none exists, so
    // callers can test isEmpty without null checks.
    String key = "insert_" + tableName;
    if (params.notExistsOrIsEmpty(key)) {
      params.setObject(key, new ArrayList<>());
    }
    return params.getObject(key, List.class);
  }

  private void setRcAttrToBsLpnStock(DataRow insertBsLpnStockDto, DataRow params) {
    // is_rc stays "n" unless QC is enabled. Otherwise the RC codes for the row's org, material,
    // supplier, maker, lot and date code are looked up once per combination and cached in
    // check_rc_result (a marker under the key plus is_rc_ and rc_code_list_ entries); rc_code_list
    // in params then carries the codes for insertBsRcLpnList.
    insertBsLpnStockDto.setObject("is_rc", "n");
    if (grantHelper.enableQc()) {
      if (params.notExists("check_rc_result")) {
        params.setObject("check_rc_result", CaseSensitiveDataRowImpl.create());
      }

      DataRow checkRcResult = params.getObject("check_rc_result", DataRow.class);
      String key = BsUtils.getKey(insertBsLpnStockDto, new String[] {"org_code", "mtrl_code",
          "sup_code", "mf_code", "lotno", "dc"});


      if (checkRcResult.existsAndNotEmpty(key)) {
        insertBsLpnStockDto.setObject("is_rc", checkRcResult.getObject("is_rc_" + key));
        params.setObject("rc_code_list", checkRcResult.getObject("rc_code_list_" + key));
        return;
      }

      DataRow rcParams = DataRowImpl.create();
      String prefixKey = "a";
      rcParams.setObject(prefixKey + "org_code", getExistsValue(insertBsLpnStockDto, "org_code"));
      rcParams.setObject(prefixKey + "mtrl_code", getExistsValue(insertBsLpnStockDto, "mtrl_code"));
      rcParams.setObject(prefixKey + "sup_code", getExistsValue(insertBsLpnStockDto, "sup_code"));
      rcParams.setObject(prefixKey + "mf_code", getExistsValue(insertBsLpnStockDto, "mf_code"));
      rcParams.setObject(prefixKey + "lotno", getExistsValue(insertBsLpnStockDto, "lotno"));
      rcParams.setObject(prefixKey + "dc", getExistsValue(insertBsLpnStockDto, "dc"));
      rcParams.setString("all_flg", "y");
      List<DataRowImpl> dataRows = bsRcService.bsGetMtrlRcCodeDataSet(rcParams);
      // No RC codes: the combination is cached as not RC and the row keeps is_rc "n".
      if (null == dataRows || dataRows.size() == 0) {
        checkRcResult.setString(key, "y");
        checkRcResult.setObject("is_rc_" + key, "n");
        checkRcResult.setNull("rc_code_list_" + key);
        return;
      }

      List<String> rcCodes = dataRows.stream().map(row -> row.getString("rc_code")).collect(Collectors.toList());
      insertBsLpnStockDto.setObject("is_rc", "y");
      params.setObject("rc_code_list", rcCodes);

      checkRcResult.setString(key, "y");
      checkRcResult.setObject("is_rc_" + key, "y");
      checkRcResult.setObject("rc_code_list_" + key, rcCodes);

    }
  }

  private void insertBsLogByStorelocBind(DataRow params, DataRow insertBsLpnStockDto) {
    // Queues a binding log (EVT_BS00002, old location null) and a bs_storeloc_tran row with the
    // stock quantity for a new row placed in a location.
    BsLogDto bsLogDto = new BsLogDto();
    bsLogDto.getBody().setString("org_code", insertBsLpnStockDto.getString("org_code"));
    bsLogDto.getBody().setString("evt_code", "EVT_BS00002");
    bsLogDto.getBody().setString("lpn", insertBsLpnStockDto.getString("lpn"));
    bsLogDto.getBody().setString("lpn_id", insertBsLpnStockDto.getString("lpn_id"));
    bsLogDto.getBody().setString("mtrl_code", insertBsLpnStockDto.getString("mtrl_code"));
    bsLogDto.getBody().setString("sku_code", insertBsLpnStockDto.getString("sku_code"));
    bsLogDto.getBody().setString("storeloc_code", insertBsLpnStockDto.getString("storeloc_code"));


    DataRow otherRow = bsLogDto.add("bs_lpn_stock");
    otherRow.setObject("old_storeloc_code", null);
    otherRow.setObject("storeloc_code", insertBsLpnStockDto.getString("storeloc_code"));

    addInsertObjToParams(params, "bs_log", bsLogDto);

    String userCode = requestHelper.getUser().getUserCode();
    Date curDate = masterDaoHelper.getServerDateTime();

    DataRow insertRow = DataRowImpl.create();
    insertRow.setObject("org_code", getExistsValue(insertBsLpnStockDto, "org_code"));
    insertRow.setObject("trx_date", curDate);
    insertRow.setObject("trx_by", userCode);
    insertRow.setObject("opt_src_type", params.getObject("opt_src_type"));
    insertRow.setObject("trx_qty", getExistsValue(insertBsLpnStockDto, "lpn_qty"));
    insertRow.setObject("io_type", 1);
    insertRow.setObject("lpn_id", getExistsValue(insertBsLpnStockDto, "lpn_id"));
    insertRow.setObject("lpn", getExistsValue(insertBsLpnStockDto, "lpn"));
    insertRow.setObject("mtrl_code", getExistsValue(insertBsLpnStockDto, "mtrl_code"));
    insertRow.setObject("store_code", getExistsValue(insertBsLpnStockDto, "store_code"));
    insertRow.setObject("storeloc_code", getExistsValue(insertBsLpnStockDto, "storeloc_code"));
    addInsertObjToParams(params, "bs_storeloc_tran", insertRow);


  }

  private void insertBsRcLpnList(DataRow insertBsLpnStockDto, DataRow params) {
    // One bs_rc_lpn row per RC code, each with a new id, only for rows flagged is_rc "y".
    if ("y".equals(insertBsLpnStockDto.getString("is_rc")) && params.existsAndNotNull("rc_code_list")) {
      List<String> rcCodes = params.getObject("rc_code_list", List.class);
      for (String rcCode : rcCodes) {
        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("rc_lpn_id", uuidHelper.next());
        insertRow.setObject("org_code", getExistsValue(insertBsLpnStockDto, "org_code"));
        insertRow.setObject("rc_code", rcCode);
        insertRow.setObject("lpn_id", getExistsValue(insertBsLpnStockDto, "lpn_id"));
        insertRow.setObject("lpn", getExistsValue(insertBsLpnStockDto, "lpn"));
        addInsertObjToParams(params, "bs_rc_lpn", insertRow);
      }
    }
  }

  /**
   * 写入条码追溯属性：RMA码、prt_md_code、mo_code
   *
   * @param bsLpnStockDto
   * @param params
   * @param rmaCode
   */
  private void insertBsLpnAttr(DataRow bsLpnStockDto, DataRow params, String rmaCode) {

    // Attribute types: 1 for rma_code, 2 for prt_md_code, 3 for mo_code; blank values are not
    // written. prt_md_code and mo_code come from params, as set by insertBsLpnStockDto for this
    // detail.
    String lpnId = bsLpnStockDto.getString("lpn_id");
    if (StringUtils.isNotBlank(rmaCode)) {
      int lpnattrType = 1;
      addOrUpdateBsLpnAttrList(params, lpnId, lpnattrType, rmaCode);
    }

    if (params.existsAndNotEmpty("prt_md_code")) {
      int lpnattrType = 2;
      addOrUpdateBsLpnAttrList(params, lpnId, lpnattrType, params.getString("prt_md_code"));
    }

    if (params.existsAndNotEmpty("mo_code")) {
      int lpnattrType = 3;
      addOrUpdateBsLpnAttrList(params, lpnId, lpnattrType, params.getString("mo_code"));
    }
  }

  private void addOrUpdateBsLpnAttrList(DataRow params, String lpnId, int lpnattrType, String newLpnattrValue) {
    // Compares with attributes already stored for production barcodes, keyed lpn_id followed by
    // the type (id "X" and type 3 give "X3"): a different value is queued as an update, an equal
    // value is left alone, and an unknown key is queued as an insert.
    DataRow prodStorageStockAttrRow = CaseSensitiveDataRowImpl.create();
    if (params.exists("prod_storage_stock_attr_row")) {
      prodStorageStockAttrRow.addAll(params.getObject("prod_storage_stock_attr_row", DataRow.class));
    }

    if (params.notExists("update_lpn_attr_list")) {
      params.setObject("update_lpn_attr_list", new ArrayList<>());
    }
    List<DataRow> updateLpnAttrList = params.getObject("update_lpn_attr_list", List.class);
    String key = lpnId + lpnattrType;

    if (prodStorageStockAttrRow.existsAndNotEmpty(key)) {
      String oldLpnattrValue = prodStorageStockAttrRow.getString(key);
      if (!StringUtils.equals(oldLpnattrValue, newLpnattrValue)) {
        DataRow updParams = DataRowImpl.create();
        updParams.setObject("old_lpn_id", lpnId);
        updParams.setObject("old_lpnattr_type", lpnattrType);
        updParams.setObject("old_lpnattr_value", oldLpnattrValue);
        updParams.setObject("lpnattr_value", newLpnattrValue);
        updateLpnAttrList.add(updParams);
      }
    } else {
      DataRow insertDto = DataRowImpl.create();
      insertDto.setString("lpn_id", lpnId);
      insertDto.setInt("lpnattr_type", lpnattrType);
      insertDto.setString("lpnattr_value", newLpnattrValue);
      addInsertObjToParams(params, "bs_lpn_attr", insertDto);
    }
  }

  /**
   * 更新生产入库单对应的库存
   *
   * @param insertBsLpnStockDto
   * @param params
   * @param updateLpnStockExistsRow
   */
  private void updateMesProdScfmBsLpnStock(DataRow insertBsLpnStockDto, DataRow params, DataRow updateLpnStockExistsRow) {
    // Acts only for confirmations with scfm_type 2 and rows with a barcode, reusing existing stock
    // of that barcode. is_update_lpn_stock is reset to "n" first, so one detail's flag does not
    // carry over to the next.
    params.setString("is_update_lpn_stock", "n");
    //生产入库时更新已有条码库存
    DataRow hdDto = params.getObject("wms_store_cfm_hd_dto", DataRow.class);
    if (2 == hdDto.getInt("scfm_type")
        && insertBsLpnStockDto.existsAndNotEmpty("lpn")) {

      // Existing stock and its type 1-3 attributes for the confirmation's lpn and ext_lpn values
      // are loaded once per params and cached, empty maps included; the window runs from a day
      // before the header's creation to a day after server time.
      if (params.notExists("prod_storage_stock_row")) {

        StringBuilder query = new StringBuilder();
        query.append("with temp_scfm_dt_lpn as (\n");
        query.append("    select distinct lpn,org_code from wms_store_cfm_dt where org_code =:org_code and scfm_code =:scfm_code\n");
        query.append("      and created_date between :before_date and :after_date \n");
        query.append("    union all\n");
        query.append("    select distinct ext_lpn,org_code  from wms_store_cfm_dt where org_code =:org_code and scfm_code =:scfm_code\n");
        query.append("      and created_date between :before_date and :after_date \n");
        query.append(")\n");
        query.append("select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.lpn_qty,sup_code,lotno,erp_lotno,dc,mf_date,mf_code,mf_mtrl_code,cust_code,cust_mtrl_code,loc_stat\n");
        query.append(",bs_lpn_attr.lpnattr_value, bs_lpn_attr.lpnattr_type\n");
        query.append("from bs_lpn_stock\n");
        query.append("left join bs_lpn_attr on bs_lpn_stock.lpn_id=bs_lpn_attr.lpn_id and bs_lpn_attr.lpnattr_type in (1,2,3)\n");
        query.append("where org_code=:org_code and mtrl_code=:mtrl_code and lpn_lock_type <>3 and lpn is not null\n");
        query.append("and exists (select 1 from temp_scfm_dt_lpn where temp_scfm_dt_lpn.org_code=bs_lpn_stock.org_code and bs_lpn_stock.lpn=temp_scfm_dt_lpn.lpn and lpn is not null)\n");

        DataRow selParams = DataRowImpl.create();
        selParams.setString("mtrl_code", params.getString("mtrl_code"));
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("scfm_code", params.getString("scfm_code"));
        selParams.setDate("before_date", CoreUtils.beforeOfDay(hdDto.getDate("created_date"), 1));
        selParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        DataTable dataTable = masterDaoHelper.select(query.toString(), selParams);
        if (dataTable.isEmpty()) {
          params.setObject("prod_storage_stock_row", DataRowImpl.create());
          params.setObject("prod_storage_stock_attr_row", DataRowImpl.create());
        } else {

          DataRow prodStorageStockRow = CaseSensitiveDataRowImpl.create();
          DataRow prodStorageStockAttrRow = CaseSensitiveDataRowImpl.create();
          dataTable.stream().forEach(row -> {
            prodStorageStockRow.setObject(row.getString("lpn"), row);
            prodStorageStockAttrRow.setObject(row.getString("lpn_id") + row.getInt("lpnattr_type"), row.getString("lpnattr_value"));
          });
          params.setObject("prod_storage_stock_row", prodStorageStockRow);
          params.setObject("prod_storage_stock_attr_row", prodStorageStockAttrRow);
        }
      }

      DataRow prodStorageStockRow = params.getObject("prod_storage_stock_row", DataRow.class);
      // A barcode without existing stock is left for the normal insert path.
      if (prodStorageStockRow.notExists(insertBsLpnStockDto.getString("lpn"))) {
        return;
      }
      DataRow row = prodStorageStockRow.getObject(insertBsLpnStockDto.getString("lpn"), DataRow.class);
      // A known barcode keeps its lpn_id, and empty columns are filled from the stored row.
      insertBsLpnStockDto.setString("lpn_id", row.getString("lpn_id"));
      String[] updColumns = new String[] {"sup_code", "lotno", "erp_lotno", "dc", "mf_date", "mf_code", "mf_mtrl_code", "cust_code", "cust_mtrl_code"};
      for (String updColumn : updColumns) {
        if (insertBsLpnStockDto.getObject(updColumn) == null) {
          insertBsLpnStockDto.setObject(updColumn, row.getObject(updColumn));
        }
      }

      // 在库条码直接累加库存数量
      if (1 == row.getInt("loc_stat")
          && insertBsLpnStockDto.getNumeric("lpn_qty").compareTo(BigDecimal.ZERO) > 0) {
        // In-store stock with a positive addition is raised in place instead of inserted.
        // Additions to one lpn_id accumulate: existing 20, then 5 and 3, give 25 and then 28, with
        // old_lpn_qty 20.
        params.setString("is_update_lpn_stock", "y");

        addMpToMoLpnStockData(params, row.getString("lpn_id"));

        String updateLpnStockExistsKey = "lpn_" + row.getObject("lpn_id");
        if (updateLpnStockExistsRow.notExists(updateLpnStockExistsKey)) {
          DataRow updDataRow = DataRowImpl.create();
          updDataRow.addAll(insertBsLpnStockDto);
          updDataRow.setObject("old_lpn_id", row.getObject("lpn_id"));
          updDataRow.setObject("old_lpn_qty", row.getObject("lpn_qty"));
          updDataRow.setObject("lpn_qty", NumberUtils.add(row.getNumeric("lpn_qty"), insertBsLpnStockDto.getNumeric("lpn_qty")));
          updateLpnStockExistsRow.setObject(updateLpnStockExistsKey, updDataRow);
        } else {
          DataRow updDataRow = updateLpnStockExistsRow.getObject(updateLpnStockExistsKey, DataRow.class);
          updDataRow.setObject("lpn_qty", NumberUtils.add(updDataRow.getNumeric("lpn_qty"), insertBsLpnStockDto.getNumeric("lpn_qty")));
        }
      }

      // Attributes and RC links for a known production barcode are queued here.
      String rmaCode = params.getString("rma_code");
      insertBsLpnAttr(insertBsLpnStockDto, params, rmaCode);
      insertBsRcLpnList(insertBsLpnStockDto, params);
    }
  }

  private void addMpToMoLpnStockData(DataRow params, String lpnId) {
    // Adds a stock id to the shared mp_lpn_ids list once.
    List<String> lpnIds = getLpnIds(params);
    if (!lpnIds.contains(lpnId)) {
      lpnIds.add(lpnId);
    }
  }

  private List<String> getLpnIds(DataRow params) {
    // Creates mp_lpn_ids in params on first use.
    if (params.notExists("mp_lpn_ids")) {
      params.setObject("mp_lpn_ids", new ArrayList<>());
    }
    return params.getObject("mp_lpn_ids", List.class);
  }

  private void updateWmsRoMtrlDtList(DataRow params) {
    // Writes the notice material lines back. Without new_ro_mtrl_dt_list each line of the material
    // gets scfm_qty = m_qty + g_qty; with it each line gets its allocated scfm_qty (and g_scfm_qty
    // when present), sent with its key and the old values read before allocation.
    if (params.notExists("new_ro_mtrl_dt_list")) {
      DataTable wmsRoMtrlDtTable = getWmsRoMtrlDtList(params);
      wmsRoMtrlDtTable.forEach(row -> {
            DataRow updRow = DataRowImpl.create();
            updRow.setObject("scfm_qty", NumberUtils.add(row.getNumeric("m_qty"), row.getNumeric("g_qty")));
            updRow.setObject("old_org_code", row.getObject("org_code"));
            updRow.setObject("old_ro_code", row.getObject("ro_code"));
            updRow.setObject("old_seq", row.getObject("seq"));
            updRow.setObject("old_scfm_qty", row.getObject("old_scfm_qty"));
            masterDaoHelper.updateTable("wms_ro_mtrl_dt", updRow);
          }
      );
    } else {
      List<DataRowImpl> newRoMtrlDtlist = params.getObject("new_ro_mtrl_dt_list", List.class);
      newRoMtrlDtlist.forEach(row -> {
        DataRow updRow = DataRowImpl.create();
        updRow.setObject("scfm_qty", row.getObject("scfm_qty"));
        if (row.existsAndNotEmpty("g_scfm_qty")) {
          updRow.setObject("g_scfm_qty", row.getObject("g_scfm_qty"));
          updRow.setObject("old_g_scfm_qty", row.getObject("old_g_scfm_qty"));
        }

        updRow.setObject("old_org_code", row.getObject("org_code"));
        updRow.setObject("old_ro_code", row.getObject("ro_code"));
        updRow.setObject("old_seq", row.getObject("seq"));
        updRow.setObject("old_scfm_qty", row.getObject("old_scfm_qty"));
        masterDaoHelper.updateTable("wms_ro_mtrl_dt", updRow);
      });
    }
  }

  private void updateWmsRoLpnDtList(DataRow params) {
    // Moves notice barcode lines at ro_lpn_stat 2 or 3 to 4 and totals their confirmed quantities
    // into lpn_sku_qty_row for later steps.
    checkHelper.checkParams(params, "org_code", 3);
    checkHelper.checkParams(params, "scfm_code", 3);
    checkHelper.checkParams(params, "ro_code", 3);
    DataRow lpnSkuQtyRow = CaseSensitiveDataRowImpl.create();

    StringBuilder query = new StringBuilder("\n");
    query.append("select w.org_code,w.ro_code ,w.seq ,w.sub_seq,w.ro_lpn_stat,m.scsrc_lpn\n");
    query.append(",w.mtrl_code,w.sku_code,m.lpn_qty,m.qcdeal_qty\n");
    query.append(",m.qc_scfm_stat,m.qlty_stat\n");
    query.append(",m.store_code,w.in_store_code\n");
    query.append("from wms_store_cfm_dt m\n");
    query.append("inner join wms_ro_lpn_dt w on w.org_code =m.org_code and w.ro_code =:ro_code and w.seq =m.seq and w.sub_seq =m.sub_seq\n");
    query.append("where m.scfm_code =:scfm_code and m.org_code =:org_code\n");
    DataTable dataTable = masterDaoHelper.select(query.toString(), params);


    List<DataRow> updateRoLpnDtList = new ArrayList<>();
    dataTable.forEach(row -> {
      if (2 == row.getInt("ro_lpn_stat") || 3 == row.getInt("ro_lpn_stat")) {
        DataRow updRow = DataRowImpl.create();
        updRow.setObject("ro_lpn_stat", 4);
        updRow.setObject("old_org_code", row.getObject("org_code"));
        updRow.setObject("old_ro_code", row.getObject("ro_code"));
        updRow.setObject("old_seq", row.getObject("seq"));
        updRow.setObject("old_sub_seq", row.getObject("sub_seq"));
        updRow.setObject("old_ro_lpn_stat", row.getObject("ro_lpn_stat"));
        // 只更新没有来源条码的通知单行
        if (row.notExistsOrIsEmpty("scsrc_lpn")) {
          // 非逃逸、非质检且有数量时记录入库仓库
          if ((2 != row.getInt("qc_scfm_stat")
              && 4 != row.getInt("qc_scfm_stat"))
              && NumberUtils.greater(row.getNumeric("lpn_qty"), BigDecimal.ZERO)) {
            updRow.setObject("old_in_store_code", row.getObject("in_store_code"));
            updRow.setObject("in_store_code", row.getObject("store_code"));
          }
          updateRoLpnDtList.add(updRow);
        }

        // 按物料和sku汇总数量
        String key = row.getString("mtrl_code") + getExistsStrOrNullKey(row, "sku_code");
        // Totals lpn_qty plus qcdeal_qty under material+SKU and under material alone, SKU "-" when
        // empty. Example: material M without SKU, 5 and 1, adds 6 to both "M-" and "M". Lines with
        // a source barcode are totalled even though they are not updated.
        BigDecimal curLpnSkuQty = NumberUtils.add(getNumberOrDefaultZero(row, "lpn_qty"), getNumberOrDefaultZero(row, "qcdeal_qty"));
        lpnSkuQtyRow.setNumeric(key, NumberUtils.add(curLpnSkuQty.add(getNumberOrDefaultZero(lpnSkuQtyRow, key))));

        key = row.getString("mtrl_code");
        lpnSkuQtyRow.setNumeric(key, NumberUtils.add(curLpnSkuQty.add(getNumberOrDefaultZero(lpnSkuQtyRow, key))));

        // Rows other than qlty_stat 2 with qc_scfm_stat 1 are also totalled under bad_-prefixed
        // keys.
        if (2 != row.getInt("qlty_stat") || 1 != row.getInt("qc_scfm_stat")) {
          String badKey = "bad_" + row.getString("mtrl_code") + getExistsStrOrNullKey(row, "sku_code");
          lpnSkuQtyRow.setNumeric(badKey, NumberUtils.add(curLpnSkuQty.add(getNumberOrDefaultZero(lpnSkuQtyRow, badKey))));

          badKey = "bad_" + row.getString("mtrl_code");
          lpnSkuQtyRow.setNumeric(badKey, NumberUtils.add(curLpnSkuQty.add(getNumberOrDefaultZero(lpnSkuQtyRow, badKey))));
        }

      }
    });

    masterDaoHelper.updateTable("wms_ro_lpn_dt", updateRoLpnDtList);

    params.setObject("lpn_sku_qty_row", lpnSkuQtyRow);
  }

  private void updateWmsStoreCfmHdDto(DataRow params) {
    // Marks the confirmation done with user and server time, matched on its key and is_scfm "n",
    // and logs the change as JSON.
    String userCode = requestHelper.getUser().getUserCode();
    Date curDate = masterDaoHelper.getServerDateTime();
    DataRow updRow = DataRowImpl.create();
    updRow.setObject("is_scfm", "y");
    updRow.setObject("scfm_by", userCode);
    updRow.setObject("scfm_date", curDate);

    DataRow hdDto = params.getObject("wms_store_cfm_hd_dto", DataRow.class);
    updRow.setObject("old_org_code", hdDto.getObject("org_code"));
    updRow.setObject("old_scfm_code", hdDto.getObject("scfm_code"));
    updRow.setObject("old_is_scfm", "n");
    updRow.setObject("old_scfm_by", null);
    updRow.setObject("old_scfm_date", null);
    masterDaoHelper.updateTable("wms_store_cfm_hd", updRow);

    DataRow logRow = DataRowImpl.create();
    logRow.setString("log_type", "m");
    logRow.setObject("log_data", CoreUtils.objectToJsonBytes(updRow));
    logRow.setString("doc_code", hdDto.getString("scfm_code"));
    masterDaoHelper.insertImsLog(logRow);

    // 更新存在RMA代码的托的状态
    StringBuilder query = new StringBuilder();
    // Locks (lpn_lock_type 3) lpn_type 1 stock whose lpn matches a detail's lpn or ext_lpn on an
    // RMA notice line. This runs before new stock is written, so only stock already present is
    // locked, and later reads filtering lpn_lock_type <> 3 skip it. A stock id matched by both
    // branches is updated once.
    query.append("select x.lpn_id,x.lpn_lock_type from bs_lpn_stock x\n");
    query.append("where exists (\n");
    query.append("  select 1 from wms_store_cfm_dt y \n");
    query.append("  inner join wms_ro_lpn_dt z on z.org_code =y.org_code and z.ro_code =:ro_code \n");
    query.append("    and z.seq =y.seq and z.sub_seq =y.sub_seq and z.rma_code is not null\n");
    query.append("  where y.org_code =:org_code and y.scfm_code =:scfm_code \n");
    query.append("  and x.lpn = y.lpn\n");
    query.append(")\n");
    query.append("and x.lpn_lock_type <>3 and x.lpn_type =1\n");

    query.append("union all \n");
    query.append("select x.lpn_id,x.lpn_lock_type from bs_lpn_stock x\n");
    query.append("where exists (\n");
    query.append("  select 1 from wms_store_cfm_dt y \n");
    query.append("  inner join wms_ro_lpn_dt z on z.org_code =y.org_code and z.ro_code =:ro_code \n");
    query.append("    and z.seq =y.seq and z.sub_seq =y.sub_seq and z.rma_code is not null\n");
    query.append("  where y.org_code =:org_code and y.scfm_code =:scfm_code \n");
    query.append("  and x.lpn =y.ext_lpn\n");
    query.append(")\n");
    query.append("and x.lpn_lock_type <>3 and x.lpn_type =1\n");

    DataTable rmaLpnStockDataTable = masterDaoHelper.select(query.toString(), hdDto);
    List<DataRow> rmaList = new ArrayList<>();

    DataRow existsRmaLpnRow = CaseSensitiveDataRowImpl.create();
    rmaLpnStockDataTable.forEach(row -> {
      String lpnId = row.getString("lpn_id");
      if (existsRmaLpnRow.notExists(lpnId)) {
        existsRmaLpnRow.setString(lpnId, "y");
        DataRow rmaRow = DataRowImpl.create();
        rmaRow.setObject("lpn_lock_type", 3);
        rmaRow.setObject("old_lpn_lock_type", row.getObject("lpn_lock_type"));
        rmaRow.setObject("old_lpn_id", lpnId);
        rmaList.add(rmaRow);
      }
    });

    if (!rmaList.isEmpty()) {
      masterDaoHelper.updateTable("bs_lpn_stock", rmaList);
    }
  }

  private void checkStoreAttrForTsLock(DataRow params) {
    // Checks each distinct material, customer, SKU, lot and store of the details against stocktake
    // locks, throwing wms.msg.0814 on a lock, and builds mtrl_store_default_loc_map for stock
    // creation.
    checkHelper.checkParams(params, "org_code", 3);
    checkHelper.checkParams(params, "scfm_code", 3);
    checkHelper.checkParams(params, "ro_code", 3);
    int bsp066 = params.getInt("bsp066");
    String sql = "";
    // bsp066=1 时同时取物料默认库位
    if (1 == bsp066) {
      // With bsp066 1, default locations of class 2 or 3 are joined in, with their sub-store and
      // rack for the lock check; otherwise the map values stay null.
      StringBuilder query = new StringBuilder();
      query.append("select m.org_code,w.mtrl_code ,w.cust_code ,w.sku_code ,w.lotno,m.store_code,b.storeloc_code,j.storesub_code,j.storerack_code\n");
      query.append("from wms_store_cfm_dt m\n");
      query.append("left join wms_ro_lpn_dt w on w.org_code =m.org_code and w.ro_code =:ro_code and w.seq =m.seq and w.sub_seq =m.sub_seq\n");
      query.append("left join bs_storeloc_mtrl b on b.mtrl_code=w.mtrl_code and b.store_code=m.store_code and b.org_code=m.org_code and storeloc_class in ('2','3')\n");
      query.append("left join bs_storeloc j on j.storeloc_code=b.storeloc_code and b.org_code=j.org_code\n");
      query.append("where m.scfm_code =:scfm_code and m.org_code =:org_code\n");
      query.append("group by m.org_code,w.mtrl_code ,w.cust_code ,w.sku_code ,w.lotno,m.store_code,b.storeloc_code,j.storesub_code,j.storerack_code\n");
      sql = query.toString();
    } else {
      StringBuilder query = new StringBuilder();
      query.append("select m.org_code,w.mtrl_code,w.cust_code,w.sku_code,w.lotno,m.store_code\n");
      query.append("from wms_store_cfm_dt m\n");
      query.append("left join wms_ro_lpn_dt w on w.org_code =m.org_code and w.ro_code =:ro_code and w.seq =m.seq and w.sub_seq =m.sub_seq\n");
      query.append("where m.scfm_code =:scfm_code and m.org_code =:org_code\n");
      query.append("group by m.org_code,w.mtrl_code,w.cust_code,w.sku_code,w.lotno,m.store_code\n");
      sql = query.toString();
    }

    DataRow mtrlStoreDefaultLocMap = CaseSensitiveDataRowImpl.create();

    DataTable dataTable = masterDaoHelper.select(sql, params);
    dataTable.forEach(row -> {
      DataRow srcRowPam = DataRowImpl.create();
      srcRowPam.setString("aorg_code", getStringOrDefaultBlank(row, "org_code"));
      srcRowPam.setString("amtrl_code", getStringOrDefaultBlank(row, "mtrl_code"));
      srcRowPam.setString("astore_code", getStringOrDefaultBlank(row, "store_code"));
      srcRowPam.setString("astoresub_code", getStringOrDefaultBlank(row, "storesub_code"));
      srcRowPam.setString("astorerack_code", getStringOrDefaultBlank(row, "storerack_code"));
      srcRowPam.setString("astoreloc_code", getStringOrDefaultBlank(row, "storeloc_code"));
      srcRowPam.setString("acust_code", getStringOrDefaultBlank(row, "cust_code"));
      srcRowPam.setString("asku_code", getStringOrDefaultBlank(row, "sku_code"));

      DataRow srcRetRow = wmsTsHdCustomService.getMtrlLockInfoForRo(srcRowPam);
      if (srcRetRow.existsAndNotEmpty("is_lock") && "y".equals(srcRetRow.getString("is_lock"))) {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0814", new Object[] {srcRetRow.getString("ts_code")}));
      }

      // Keyed material+store with "-" for blanks; when several default locations match one pair,
      // the last row read wins.
      mtrlStoreDefaultLocMap.setObject(getExistsStrOrNullKey(row, "mtrl_code") + getExistsStrOrNullKey(row, "store_code"), getExistsValue(row, "storeloc_code"));
    });
    params.setObject("mtrl_store_default_loc_map", mtrlStoreDefaultLocMap);

  }

  /**
   * 取列值作为键，为空时返回 -
   *
   * @param dataRow    该行
   * @param columnCode 表列编码
   * @return
   */
  private String getExistsStrOrNullKey(DataRow dataRow, String columnCode) {
    // For example, material M1 with a blank store forms the key "M1-".
    if (dataRow.existsAndNotEmpty(columnCode)) {
      return dataRow.getString(columnCode);
    }
    return "-";
  }

  private Object getExistsValue(DataRow dataRow, String columnCode) {
    // Null both when the column is missing and when it holds null.
    if (dataRow.existsAndNotNull(columnCode)) {
      return dataRow.getObject(columnCode);
    }
    return null;
  }

  private void getWmsRoHdDto(DataRow params) {

    // Loads the notice header by the confirmation header's keys and publishes ro_code for the
    // queries that bind :ro_code.
    DataRow scfmHdDto = params.getObject("wms_store_cfm_hd_dto", DataRow.class);
    DataRow wmsRoHdDto = checkHelper.checkData("wms_ro_hd", scfmHdDto, 1);
    params.setObject("wms_ro_hd_dto", wmsRoHdDto);
    params.setObject("ro_code", wmsRoHdDto.getString("ro_code"));
  }

  private void getStrategy(DataRow params) {
    // Collects org parameters and the notice-type parameter row into params; the type row's
    // columns are merged in as they are.
    String orgCode = params.getString("org_code");
    DataRow wmsRoHdDto = params.getObject("wms_ro_hd_dto", DataRow.class);
    String roTypeCode = wmsRoHdDto.getString("ro_type_code");

    //  bsp066  自动绑定默认库位
    int bsp066 = bsOrgPrmService.getInt(orgCode, "bsp066", true);
    params.setInt("bsp066", bsp066);
    //  bsp067  绑定库位模式：1 自动绑定    2 强制绑定
    int bsp067 = bsOrgPrmService.getInt(orgCode, "bsp067", true);
    params.setInt("bsp067", bsp067);
    //  wms_ro_hd_dto.ro_type_code
    params.setString("ro_type_code", roTypeCode);

    //  wms_ro_type_prm
    params.addAll(wmsRoTypePrmService.getDataRow(orgCode, roTypeCode, true));

    wmsStrategyService.setGetLastestStrategyAttrFalse(params);
  }

  /**
   * 校验入库确认单状态
   *
   * @param dataRow
   * @param params
   * @return wms_store_cfm_hd_dto
   */
  private DataRow checkScfmCodeStat(DataRow dataRow, DataRow params) {
    // Header rules: is_qc_scfm "n" throws wms.msg.0119 and is_scfm "y" throws wms.msg.0120.
    DataRow scfmHdDataRow = checkHelper.checkData("wms_store_cfm_hd", dataRow, 1);
    String scfmCode = scfmHdDataRow.getString("scfm_code");

    if ("n".equals(scfmHdDataRow.getString("is_qc_scfm"))) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0119", new Object[] {scfmCode}));
    }

    if ("y".equals(scfmHdDataRow.getString("is_scfm"))) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0120", new Object[] {scfmCode}));
    }

    // All details of one unregistered external box must share qlty_stat, qc_scfm_stat and
    // store_code, since the box becomes a single stock row; the first mismatch throws wms.msg.0121
    // naming the column. Box codes are trimmed before comparing.
    StringBuilder query = new StringBuilder();
    query.append("select m.ext_lpn,b.lpn,m.qlty_stat,m.qc_scfm_stat,m.store_code\n");
    query.append("from wms_store_cfm_dt m\n");
    query.append("left join bs_lpn_reg b on m.ext_lpn=b.lpn and b.lpn_type=2\n");
    query.append("where m.scfm_code=:scfm_code and m.org_code =:org_code\n");
    query.append("and b.lpn is null and m.ext_lpn is not null\n");
    query.append("group by m.ext_lpn,b.lpn,m.qlty_stat,m.qc_scfm_stat,m.store_code\n");

    DataTable dataTable = masterDaoHelper.select(query.toString(), scfmHdDataRow);
    DataRow rmaExtLpnMap = CaseSensitiveDataRowImpl.create();
    DataRow snAttrMap = CaseSensitiveDataRowImpl.create();
    dataTable.forEach(row -> {
      String extLpn = row.getString("ext_lpn").trim();

      if (rmaExtLpnMap.notExistsOrIsEmpty(extLpn)) {
        rmaExtLpnMap.setString(extLpn, extLpn);
        snAttrMap.setObject(extLpn + "qlty_stat", row.getObject("qlty_stat"));
        snAttrMap.setObject(extLpn + "qc_scfm_stat", row.getObject("qc_scfm_stat"));
        snAttrMap.setObject(extLpn + "store_code", row.getObject("store_code"));
      } else {
        if (snAttrMap.getInt(extLpn + "qlty_stat") != row.getInt("qlty_stat")) {
          throw new BusinessException(messageHelper.getAsFormat("wms.msg.0121", new Object[] {extLpn, messageHelper.getColumn("qlty_stat")}));
        }
        if (snAttrMap.getInt(extLpn + "qc_scfm_stat") != row.getInt("qc_scfm_stat")) {
          throw new BusinessException(messageHelper.getAsFormat("wms.msg.0121", new Object[] {extLpn, messageHelper.getColumn("qc_scfm_stat")}));
        }

        if (!StringUtils.equals(snAttrMap.getString(extLpn + "store_code"), row.getString("store_code"))) {
          throw new BusinessException(messageHelper.getAsFormat("wms.msg.0121", new Object[] {extLpn, messageHelper.getColumn("store_code")}));
        }
      }

    });

    params.setObject("rma_ext_lpn_map", rmaExtLpnMap);

    DataRow mtrlDto = checkHelper.checkData("bs_mtrl", scfmHdDataRow, 1);
    params.setObject("bs_mtrl", mtrlDto);

    // A registered pack box may appear with only one store on this confirmation; one found with
    // two throws wms.msg.1424. The window starts a day before the header's creation.
    query = new StringBuilder();
    query.append("select ext_lpn from (\n");
    query.append("select distinct ext_lpn,store_code from wms_store_cfm_dt a where a.org_code=:org_code and a.scfm_code=:scfm_code \n");
    query.append("and exists(\n");
    query.append("    select 1 from bs_lpn_reg x \n");
    query.append("    where a.ext_lpn=x.lpn and x.lpn_type=2\n");
    query.append(") \n");
    query.append("and a.created_date between :before_date and :after_date \n");
    query.append(") a \n");
    query.append("group by ext_lpn having count(1)>1\n");

    DataRow checkParams = DataRowImpl.create();
    BsUtils.copyNotBlankValue(scfmHdDataRow, checkParams, new String[] {"org_code", "scfm_code"});
    checkParams.setDate("before_date", CoreUtils.beforeOfDay(scfmHdDataRow.getDate("created_date"), 1));
    checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

    DataRow oneRow = masterDaoHelper.selectOne(query.toString(), checkParams);
    if (null != oneRow) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.1424", new Object[] {oneRow.getString("ext_lpn")}));
    }

    return scfmHdDataRow;
  }


  private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
    return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
  }

  private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
    return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
  }

  public void wmsCheckStorelocForScfm(DataRow inParams) {
    // Pre-checks that location astoreloc_code can take the confirmation, from a-prefixed inputs
    // with the prefix stripped. The header must be QC-confirmed and not yet confirmed. Details
    // with lpn_qty above 0 and qc_scfm_stat 1 or 3 must share one store (wms.msg.1639), and their
    // customer/SKU pairs are checked for stocktake locks before user, material and location
    // rights. No such detail means nothing is checked.
    checkHelper.checkParams(inParams, new String[] {"aorg_code", "ascfm_code", "astoreloc_code"}, 3);
    DataRow params = BsUtils.removeColumnCodePrefixA(inParams, new String[] {"org_code", "scfm_code", "storeloc_code", "mtrl_code", "wms_store_scfm_dt"});

    // 检查 wms_store_cfm_hd 入库确认单头
    // 是否 scfm_code 存在
    // 是否 is_qc_scfm = y
    // 是否 is_scfm = n
    DataRow scfmHdDataRow = checkHelper.checkData("wms_store_cfm_hd", params, 1);
    String scfmCode = scfmHdDataRow.getString("scfm_code");

    if ("n".equals(scfmHdDataRow.getString("is_qc_scfm"))) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0119", new Object[] {scfmCode}));
    }

    if ("y".equals(scfmHdDataRow.getString("is_scfm"))) {
      throw new BusinessException(messageHelper.getAsFormat("wms.msg.0120", new Object[] {scfmCode}));
    }

    params.setString("mtrl_code", scfmHdDataRow.getString("mtrl_code"));
    params.setString("amtrl_code", scfmHdDataRow.getString("mtrl_code"));
    BsUtils.copyNotBlankValue(scfmHdDataRow, params, new String[] {"ro_code"});

    DataRow storeRow = DataRowImpl.create();
    List<String> custAndSkuKeys = new ArrayList<>();
    DataRow custAndSkuDataRow = CaseSensitiveDataRowImpl.create();
    DataTable scfmDt = getWmsStoreScfmDt(params);
    List<Integer> qcScfmStatList = Arrays.asList(1, 3);
    List<DataRowImpl> dsSubLpn = scfmDt.stream().filter(row -> {
      boolean isToBeScfm = NumberUtils.greater(row.getNumeric("lpn_qty"), BigDecimal.ZERO) && qcScfmStatList.contains(row.getInt("qc_scfm_stat"));
      if (isToBeScfm) {
        // The first non-empty store sets the expected value; a later different store fails.
        if (storeRow.existsAndNotEmpty("store_code") && !storeRow.getString("store_code").equals(row.getString("store_code"))) {
          throw new BusinessException(messageHelper.getAsFormat("wms.msg.1639", new Object[] {scfmCode}));
        }
        if (storeRow.notExistsOrIsEmpty("store_code") && row.existsAndNotEmpty("store_code")) {
          storeRow.setString("store_code", row.getString("store_code"));
        }

        // Each distinct customer/SKU pair is kept with its values under cust_ and sku_ prefixes
        // for checkStorelocTsLock.
        String custAndSkuKey = BsUtils.getKey(row, new String[] {"cust_code", "sku_code"});
        if (!custAndSkuKeys.contains(custAndSkuKey)) {
          custAndSkuKeys.add(custAndSkuKey);
          custAndSkuDataRow.setString("cust_" + custAndSkuKey, row.getString("cust_code"));
          custAndSkuDataRow.setString("sku_" + custAndSkuKey, row.getString("sku_code"));
        }
      }
      return isToBeScfm;
    }).collect(Collectors.toList());

    if (dsSubLpn.isEmpty()) {
      return;
    }

    // The location is validated against the first kept detail's store.
    String astoreCode = dsSubLpn.get(0).getString("store_code");
    params.setString("store_code", astoreCode);

    DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", params, 1033L);

    // 检查库位是否被盘点锁定
    checkStorelocTsLock(params, bsStorelocRow, custAndSkuKeys, custAndSkuDataRow);

    // 用户授权仓库
    params.setString("user_code", requestHelper.getUser().getUserCode());
    bsService.bsCheckUserStorePower(params);

    //物料库位校验
    DataRow checkParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "mtrl_code", "store_code", "storeloc_code"});
    // The material-location check takes a-prefixed keys, so the plain values are re-prefixed
    // first.
    bsService.bsCheckMtrlStoreloc(checkParams);

    //物料授权
    DataRow csParams = DataRowImpl.create();
    csParams.setString("aorg_code", params.getString("org_code"));
    csParams.setObject("auser_code", requestHelper.getUser().getUserCode());
    csParams.setObject("auser_ctl_item", 1);
    csParams.setObject("amtrl_codes", Collections.singletonList(params.getString("mtrl_code")));
    bsService.bsCheckMtrlUserPower(csParams);

  }

  /**
   * 按客户和sku检查指定库位是否被盘点锁定
   *
   * @param params
   * @param bsStorelocRow
   * @param custAndSkuKeys
   * @param custAndSkuDataRow
   */
  private void checkStorelocTsLock(DataRow params, DataRow bsStorelocRow, List<String> custAndSkuKeys, DataRow custAndSkuDataRow) {
    // One lock query per customer/SKU pair on the location's store, sub-store, rack and location;
    // a lock throws wms.msg.0610 with the location and stocktake code.
    custAndSkuKeys.forEach(custAndSkuKey -> {
      DataRow srcRowPam = DataRowImpl.create();
      srcRowPam.setString("aorg_code", getStringOrDefaultBlank(params, "org_code"));
      srcRowPam.setString("amtrl_code", getStringOrDefaultBlank(params, "mtrl_code"));
      srcRowPam.setString("astore_code", getStringOrDefaultBlank(bsStorelocRow, "store_code"));
      srcRowPam.setString("astoresub_code", getStringOrDefaultBlank(bsStorelocRow, "storesub_code"));
      srcRowPam.setString("astorerack_code", getStringOrDefaultBlank(bsStorelocRow, "storerack_code"));
      srcRowPam.setString("astoreloc_code", getStringOrDefaultBlank(bsStorelocRow, "storeloc_code"));
      srcRowPam.setString("acust_code", custAndSkuDataRow.getString("cust_" + custAndSkuKey));
      srcRowPam.setString("asku_code", custAndSkuDataRow.getString("sku_" + custAndSkuKey));
      DataRow srcRetRow = wmsTsHdCustomService.getMtrlLockInfoForRo(srcRowPam);
      if (srcRetRow.existsAndNotEmpty("is_lock") && "y".equals(srcRetRow.getString("is_lock"))) {
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0610", new Object[] {bsStorelocRow.getString("storeloc_code"), srcRetRow.getString("ts_code")}));
      }
    });
  }

  /**
   * 取待存仓的确认明细
   *
   * @param params
   * @return
   */
  private DataTable getWmsStoreScfmDt(DataRow params) {
    // Uses caller-supplied rows when given. Otherwise the query already keeps only lpn_qty > 0 and
    // qc_scfm_stat 1 or 3 and returns the constant 1 for both, so the caller's filter accepts
    // every row.
    if (params.notExistsOrIsNull("wms_store_scfm_dt")) {
      String sql = "select distinct a.store_code,b.cust_code,b.sku_code,1 lpn_qty,1 qc_scfm_stat\n" +
          "from wms_store_cfm_dt a \n" +
          "  inner join wms_ro_lpn_dt b on a.org_code=b.org_code and b.ro_code=:ro_code and a.seq=b.seq and a.sub_seq=b.sub_seq \n" +
          "where a.org_code=:org_code \n" +
          "  and a.scfm_code=:scfm_code \n" +
          "  and a.lpn_qty>0 \n" +
          "  and a.qc_scfm_stat in (1,3)";
      return masterDaoHelper.select(sql, params);
    } else {
      return params.getObject("wms_store_scfm_dt", DataTable.class);
    }
  }

}
