/*
 * Records the return of spare parts from EAM audit lines back into spare stock.
 * getEamAuSpareDtReturnList lists the spare detail rows that can still be returned, along with
 * their remaining quantity. checkBeforeSave validates the storage location and the entered
 * quantity, then swaps the caller's selected row for a freshly queried one. insertDb reads that
 * row, because it needs the query's derived columns such as eam_can_rtn_qty, smd_type and
 * smd_name. In one master transaction, insertDb updates the detail row, rolls its status up to the
 * audit line and header, books the quantity into stock, writes a transaction record, and may split
 * stock off for QC. It then reports through is_warehousing_done whether more rows remain.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcclmanage.QcEamHdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class EamSpareReturnService extends BaseService {

  /**
   * Key for the DataTable of spare detail rows. As input it holds the row the user selected (only
   * index 0 is read); as output it holds the returnable rows or the next row to process.
   */
  public static final String AU_SPARE_DT_TABLE = "au_spare_dt_table";

  /**
   * Output flag set by insertDb: "y" when no returnable row is left for this org and smd code, "n"
   * otherwise.
   */
  public static final String IS_WAREHOUSING_DONE = "is_warehousing_done";

  @Autowired
  private BsService bsService;

  @Autowired
  private BsOrgPrmService bsOrgPrmService;

  @Autowired
  private QcEamHdService qcEamHdService;


  /**
   * org_code and smd_code must be present in params. The returned DataRow carries the matching
   * rows under AU_SPARE_DT_TABLE, and the table may be empty.
   */
  public DataRow getEamAuSpareDtReturnList(DataRow params) {
    checkHelper.checkParamsAndGetValue(params,"org_code",   3L, String.class);
    checkHelper.checkParamsAndGetValue(params,"smd_code",   3L, String.class);

    // A row qualifies only if its spare model has smd_mg_type 1, its audit line has enable_eam_rtn
    // 'y', and the row is not yet flagged returned with quantity still outstanding. A null
    // eam_rtn_qty counts as 0, so qty 5 with null gives eam_can_rtn_qty 5, and qty 5 with 2
    // returned gives 3.
    String sql = "select b.global_id,b.org_code,b.audit_code,b.seq,b.sub_seq,b.smd_code,b.spare_code,b.store_code,\n"
        + "b.storeloc_code,b.qty,b.is_eam_rcv,b.eam_rcv_by,b.eam_rcv_date,b.is_eam_rtn,b.eam_rtn_by,b.eam_rtn_date,\n"
        + "b.qlty_stat,b.au_qc_stat,b.cl_code,b.srqc_by,b.srqc_date,b.is_store_cfm,b.remark,b.created_by,\n"
        + "b.created_date,b.updated_by,b.updated_date,b.eam_rtn_qty,\n"
        + "b.qty - case when b.eam_rtn_qty is null then 0 else b.eam_rtn_qty end eam_can_rtn_qty,c.smd_name,c.smd_type,d.user_name as eam_rcv_name,e.store_name\n"
        + "from eam_au_smd_dt a \n"
        + "  inner join eam_au_spare_dt b on a.org_code=b.org_code and a.audit_code=b.audit_code and a.seq = b.seq\n"
        + "  inner join bs_spare_md c on a.org_code=c.org_code and a.smd_code=c.smd_code\n"
        + "  left join bs_store e on e.org_code=b.org_code and e.store_code=b.store_code\n"
        + "  left join ims_user d on b.eam_rcv_by=d.user_code \n"
        + "where a.org_code=:org_code\n"
        + "  and a.smd_code=:smd_code\n"
        + "  and c.smd_mg_type=1\n"
        + "  and a.enable_eam_rtn='y'\n"
        + "  and b.is_eam_rtn='n'\n"
        + "  and (b.qty > b.eam_rtn_qty or b.eam_rtn_qty is null)\n"
        + "order by a.audit_code";
    DataTable dateTable = masterDaoHelper.select(sql, params);
    DataRow result = DataRowImpl.create();
    result.setObject(AU_SPARE_DT_TABLE,dateTable);
    return result;
  }



  /**
   * Builds a check request for model bs_storeloc keyed by org, store and location code, and hands
   * it to checkHelper.checkData.
   */
  public void checkStoreLocCode(DataRow params){
    String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
    String storeLocCode = checkHelper.checkParamsAndGetValue(params, "storeloc_code", 3L, String.class);
    String storeCode = checkHelper.checkParamsAndGetValue(params, "store_code", 3L, String.class);

    DataRow storelocParam = DataRowImpl.create();
    storelocParam.setLong("check_type", 1033L);
    storelocParam.setString("model_code", "bs_storeloc");
    storelocParam.setString("org_code", orgCode);
    storelocParam.setString("store_code", storeCode);
    storelocParam.setString("storeloc_code", storeLocCode);
    checkHelper.checkData(storelocParam);
  }

  /**
   * Re-runs the returnable-row query with the current params and looks for the caller's selected
   * row by audit_code, seq and sub_seq. This makes the quantity check use current database values
   * rather than what the client last saw.
   */
  public void checkInputQty(DataRow params){
    BigDecimal eamRtnQty = checkHelper.checkParamsAndGetValue(params, "eam_rtn_qty", 3L, BigDecimal.class);
    DataTable spareDtTable = params.getObject(AU_SPARE_DT_TABLE, DataTable.class);
    DataRow dtTable = spareDtTable.get(0);

    DataRow returnList = getEamAuSpareDtReturnList(params);
    DataTable auSpareDtTable = returnList.getObject(AU_SPARE_DT_TABLE, DataTable.class);

    DataRowImpl dtRow = auSpareDtTable.stream().filter(row ->
        StringUtils.equals(row.getString("audit_code"),dtTable.getString("audit_code"))
            && row.getLong("seq") == dtTable.getLong("seq")
            && row.getLong("sub_seq") == dtTable.getLong("sub_seq")
    ).findFirst().orElse(null);

    // Fails with eam.msg.0364 when the selected row is no longer returnable, for example because
    // another return already completed it.
    BusinessAssertion.isFalse(Objects.isNull(dtRow),messageHelper.getAsFormat("eam.msg.0364",dtTable.getString("smd_code")));
    // Replaces the caller's row with the reloaded one, so insertDb works from current eam_rtn_qty
    // and eam_can_rtn_qty values and from the joined columns.
    DataTable dataTable = new DataTable();
    dataTable.add(dtRow);
    params.setObject(AU_SPARE_DT_TABLE, dataTable);
    // The entered quantity must lie between one and the row's remaining quantity.
    boolean initQtyBool = BsUtils.bigDecimalIsBetween(eamRtnQty, BigDecimal.ONE,
        dtRow.getNumeric("eam_can_rtn_qty"));
    if(!initQtyBool){
      String mess = messageHelper.get("column.eam_rtn_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(eamRtnQty);
      throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.2", mess,BigDecimal.ZERO,
          dtRow.getNumeric("eam_can_rtn_qty")));
    }
  }


  /**
   * The location check is skipped only when storeloc_code is present but empty. The quantity check
   * always runs, and it must run before insertDb because it installs the reloaded row.
   */
  public void checkBeforeSave(DataRow params) {
    boolean flag = params.existsAndIsEmpty("storeloc_code");
    if (!flag) {
      checkStoreLocCode(params);
    }
    checkInputQty(params);
  }


  /**
   * Expects params as left by checkBeforeSave. Every write below shares the master transaction, so
   * a failure at any step, including the QC call, leaves none of the changes.
   */
  @MasterTransactional
  public void insertDb(DataRow params) {
    String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
    String smdCode = checkHelper.checkParamsAndGetValue(params, "smd_code", 3L, String.class);
    String storeCode = checkHelper.checkParamsAndGetValue(params, "store_code", 3L, String.class);
    BigDecimal eamRtnQty = checkHelper.checkParamsAndGetValue(params, "eam_rtn_qty", 3L, BigDecimal.class);
    // One server timestamp is used for the return date, the log event and the transaction date.
    Date now = masterDaoHelper.getServerDateTime();
    String userCode = Objects.requireNonNull(requestHelper.getUser()).getUserCode();

    DataTable spareDtTable = params.getObject(AU_SPARE_DT_TABLE, DataTable.class);
    DataRow dtTable = spareDtTable.get(0);

    //更新明细表
    DataRow updateSpareDt = DataRowImpl.create();
    // New returned total = previous total + entered quantity. Example: qty 5, previously 2
    // returned, 3 entered gives 5. That equals qty, so the row also gets is_eam_rtn 'y' and the
    // returning user and date.
    updateSpareDt.setObject("eam_rtn_qty", NumberUtils.add(dtTable.getNumeric("eam_rtn_qty"), eamRtnQty));
    boolean equal = NumberUtils.equal(updateSpareDt.getNumeric("eam_rtn_qty"), dtTable.getNumeric("qty"));
    if (equal) {
      updateSpareDt.setObject("eam_rtn_by", userCode);
      updateSpareDt.setObject("eam_rtn_date", now);
      updateSpareDt.setObject("is_eam_rtn", "y");
    }
    // The old_ entries pass the key and previously read values to updateTable next to the new
    // values.
    updateSpareDt.setObject("old_eam_rtn_by", dtTable.getObject("eam_rtn_by"));
    updateSpareDt.setObject("old_eam_rtn_date", dtTable.getObject("eam_rtn_date"));
    updateSpareDt.setObject("old_eam_rtn_qty", dtTable.getObject("eam_rtn_qty"));
    updateSpareDt.setObject("old_is_eam_rtn", dtTable.getObject("is_eam_rtn"));
    updateSpareDt.setObject("old_org_code", dtTable.getObject("org_code"));
    updateSpareDt.setObject("old_audit_code", dtTable.getObject("audit_code"));
    updateSpareDt.setObject("old_seq", dtTable.getObject("seq"));
    updateSpareDt.setObject("old_sub_seq", dtTable.getObject("sub_seq"));
    masterDaoHelper.updateTable("eam_au_spare_dt", updateSpareDt);

    // 判断该行下是否仍有未退回的备件明细
    //更新eam_au_smd_dt表
    String sql = "select 1 from eam_au_spare_dt where org_code=:org_code and audit_code=:audit_code and seq=:seq and is_eam_rtn='n'";
    // True while any spare detail row under the same audit line is still not flagged returned.
    Boolean spareDtBool = masterDaoHelper.hasData(sql, dtTable);

    DataRow checkParams = DataRowImpl.create();
    checkParams.setLong("check_type", 1L);
    checkParams.setString("model_code", "eam_au_smd_dt");
    checkParams.setString("org_code", dtTable.getString("org_code"));
    checkParams.setString("audit_code", dtTable.getString("audit_code"));
    checkParams.setLong("seq", dtTable.getLong("seq"));
    // Loads the parent audit line so its current eam_rtn_stat can be passed as the old value.
    DataRow auDmdDtRow = checkHelper.checkData(checkParams);

    // Audit line return status: 1 while some spare rows are still out, 2 once all are returned.
    int eamRtnStat = spareDtBool ? 1 : 2;
    DataRow updateSmdDt = DataRowImpl.create();
    updateSmdDt.setObject("eam_rtn_stat", eamRtnStat);
    updateSmdDt.setObject("old_org_code", auDmdDtRow.getObject("org_code"));
    updateSmdDt.setObject("old_audit_code", auDmdDtRow.getObject("audit_code"));
    updateSmdDt.setObject("old_seq", auDmdDtRow.getObject("seq"));
    updateSmdDt.setObject("old_eam_rtn_stat", auDmdDtRow.getObject("eam_rtn_stat"));
    masterDaoHelper.updateTable("eam_au_smd_dt", updateSmdDt);

    // AND binds tighter than OR, so a line is pending if it is under-completed (qty > cmp_qty) or
    // if it is return-enabled with eam_rtn_stat 0 or 1.
    String smdDtSql = "select 1 from eam_au_smd_dt\n"
        + "where org_code =:org_code and audit_code =:audit_code\n"
        + "and (qty>cmp_qty or enable_eam_rtn ='y' and eam_rtn_stat in (0, 1))";
    Boolean smdDtBool = masterDaoHelper.hasData(smdDtSql, dtTable);

    //如果所有的明细都回退完成，那么更新表头
    if (eamRtnStat == 2 && !smdDtBool) {
      DataRow updateRow = DataRowImpl.create();
      updateRow.setObject("old_org_code", dtTable.getObject("org_code"));
      updateRow.setObject("old_audit_code", dtTable.getObject("audit_code"));
      updateRow.setObject("old_audit_stat", 2);
      updateRow.setObject("audit_stat", 3);
      masterDaoHelper.updateTable("eam_au_smd_hd", updateRow);

      BsLogDto bsLogDto = new BsLogDto();
      bsLogDto.getBody().setString("org_code", params.getString("org_code"));
      bsLogDto.getBody().setString("evt_code", "EVT_EAM000034");
      bsLogDto.getBody().setDate("evt_date", now);
      bsLogDto.getBody().setString("evt_by", userCode);
      bsLogDto.getBody().setString("doc_code", dtTable.getString("audit_code"));
      bsLogDto.getBody().setInt("doc_src_type", 1);
      DataRow otherRow = bsLogDto.add("eam_au_smd_hd");
      otherRow.setObject("audit_stat", 3);
      otherRow.setObject("old_audit_stat", 2);
      bsService.insertBsDocLog(bsLogDto);
    }

    // Returned parts are merged into an existing stock row with spare_stat 0 for the same org,
    // store and spare model. Location must match, or be null when no location was given.
    String stockSql = "";
    boolean flag = params.existsAndNotEmpty("storeloc_code");
    if (flag) {
      stockSql = "select spare_qty,spare_stat,nid_stock_id,storeloc_code from bs_spare_nid_stock where org_code = :org_code and store_code = :store_code and smd_code = :smd_code and storeloc_code =:storeloc_code and spare_stat =0";
    } else {
      stockSql = "select spare_qty,spare_stat,nid_stock_id,storeloc_code from bs_spare_nid_stock where org_code = :org_code and store_code = :store_code and smd_code = :smd_code and storeloc_code is null and spare_stat =0";
    }

    DataRow drStock = DataRowImpl.create();
    // Binds from params, so org_code, store_code, smd_code and storeloc_code come from the
    // request, not from the detail row.
    DataRow nidStockRow = masterDaoHelper.selectOne(stockSql, params);
    // If there is no matching stock row, a new one is created holding just the returned quantity.
    // Otherwise the quantity is added to the existing row. Either way drStock ends up holding the
    // post-update stock row.
    if (Objects.isNull(nidStockRow)) {
      DataRow newNidStockRow = DataRowImpl.create();
      newNidStockRow.setObject("nid_stock_id", uuidHelper.next());
      newNidStockRow.setObject("org_code", params.getObject("org_code"));
      newNidStockRow.setObject("store_code", params.getObject("store_code"));
      newNidStockRow.setObject("smd_code", params.getObject("smd_code"));
      newNidStockRow.setObject("storeloc_code", params.getObject("storeloc_code"));
      newNidStockRow.setObject("spare_qty", params.getObject("eam_rtn_qty"));
      newNidStockRow.setObject("spare_stat", 0);
      masterDaoHelper.insertTable("bs_spare_nid_stock", newNidStockRow);
      drStock.addAll(newNidStockRow);
    } else {
      DataRow updateNidStock = DataRowImpl.create();
      updateNidStock.setObject("spare_qty", NumberUtils.add(nidStockRow.getNumeric("spare_qty"), eamRtnQty));
      updateNidStock.setObject("spare_stat", 0);
      updateNidStock.setObject("old_spare_qty", nidStockRow.getObject("spare_qty"));
      updateNidStock.setObject("old_spare_stat", nidStockRow.getObject("spare_stat"));
      updateNidStock.setObject("old_nid_stock_id", nidStockRow.getObject("nid_stock_id"));
      masterDaoHelper.updateTable("bs_spare_nid_stock", updateNidStock);
      // Mirrors the database update in memory so drStock holds the new quantity used by the bsp057
      // comparisons.
      nidStockRow.setObject("spare_qty", NumberUtils.add(nidStockRow.getNumeric("spare_qty"), eamRtnQty));
      nidStockRow.setObject("spare_stat", 0);
      drStock.addAll(nidStockRow);
    }

    //插入eam smd trans
    DataRow codeParams = DataRowImpl.create();
    codeParams.setString("org_code", dtTable.getString("org_code"));
    codeParams.setString("dn_rule_code", "BS_TRX_CODE");

    DataRow transDataRow = DataRowImpl.create();
    transDataRow.setObject("org_code", orgCode);
    transDataRow.setObject("trx_code", bsService.createCode(codeParams));
    transDataRow.setObject("seq", BigDecimal.ONE);
    transDataRow.setObject("trx_type", "EAM0030");
    transDataRow.setObject("trx_date", now);
    transDataRow.setObject("smd_code", dtTable.getObject("smd_code"));
    transDataRow.setObject("io_type", 1);
    transDataRow.setObject("store_code", storeCode);
    transDataRow.setObject("qty", eamRtnQty);

    transDataRow.setObject("src_trx_code", dtTable.getObject("audit_code"));
    transDataRow.setObject("src_trx_seq", dtTable.getObject("seq"));
    masterDaoHelper.insertTable("eam_smd_trans", transDataRow);

    // The org parameter lists bsp057 and bsp111 are matched against the row's smd_type. A type
    // listed in both is rejected with eam.msg.0322.
    boolean bsp057 = bsOrgPrmService.getList(orgCode, "bsp057", false)
        .contains(dtTable.getString("smd_type"));
    boolean bsp111 = bsOrgPrmService.getList(orgCode, "bsp111", false)
        .contains(dtTable.getString("smd_type"));
    BusinessAssertion.isFalse(bsp057 && bsp111, messageHelper.getAsFormat("eam.msg.0322",orgCode));

    String message = "";
    // For bsp057 types the returned quantity is moved to a stock row with spare_stat 4 and a QC
    // record is started. The stock row always includes the just-added quantity, so at most one of
    // the two branches below runs.
    if (bsp057) {
      // If the stock row holds exactly the returned quantity, the whole row switches to status 4
      // and its location is cleared. Its id becomes the QC source.
      if (NumberUtils.equal(eamRtnQty, drStock.getNumeric("spare_qty"))) {
        DataRow updateNidStock = DataRowImpl.create();
        updateNidStock.setNull("storeloc_code");
        updateNidStock.setObject("spare_stat", 4);
        updateNidStock.setObject("old_storeloc_code", drStock.getObject("storeloc_code"));
        updateNidStock.setObject("old_spare_stat", drStock.getObject("spare_stat"));
        updateNidStock.setObject("old_nid_stock_id", drStock.getObject("nid_stock_id"));
        masterDaoHelper.updateTable("bs_spare_nid_stock", updateNidStock);
        DataRow inParams = DataRowImpl.create();
        inParams.setString("aorg_code", params.getString("org_code"));
        inParams.setInt("aeam_model_type", 3);
        inParams.setString("aeam_model_code", dtTable.getString("smd_code"));
        inParams.setString("aeam_model_name", dtTable.getString("smd_name"));
        DataRowImpl item = new DataRowImpl();
        item.setString("eam_model_code", dtTable.getString("smd_name"));
        item.setString("ref_code", null);
        item.setString("store_code", dtTable.getString("store_code"));
        item.setObject("qty", eamRtnQty);
        DataTable dataSetTable = new DataTable();
        dataSetTable.add(item);
        inParams.setObject("eam_code_data_set", dataSetTable);
        inParams.setObject("asd_trx_code", drStock.getObject("nid_stock_id"));
        // The QC service receives the spare model as the inspection subject and the stock row id
        // as asd_trx_code. The acl_code it returns is put into the success message eam.msg.0517.
        DataRow result = qcEamHdService.qmsEamQcForRtn(inParams);
        message = messageHelper.getAsFormat("eam.msg.0517",
            messageHelper.get("column.smd_code"), smdCode,
            result.getString("acl_code"));
      }
      // If stock exceeds the returned quantity, the row is split: existing stock is reduced by the
      // return and a new status 4 row holds the returned quantity. Example: stock 10 after adding
      // 3 leaves 7 at status 0 and a new row of 3 at status 4.
      if (NumberUtils.greater(drStock.getNumeric("spare_qty"), eamRtnQty)) {
        DataRow updateNidStock = DataRowImpl.create();
        updateNidStock.setObject("spare_qty", NumberUtils.subtract(drStock.getNumeric("spare_qty"), eamRtnQty));
        updateNidStock.setObject("old_spare_qty", drStock.getObject("spare_qty"));
        updateNidStock.setObject("old_nid_stock_id", drStock.getObject("nid_stock_id"));
        masterDaoHelper.updateTable("bs_spare_nid_stock", updateNidStock);

        DataRow insertNidStock = DataRowImpl.create();
        insertNidStock.setObject("nid_stock_id", uuidHelper.next());
        insertNidStock.setObject("org_code", orgCode);
        insertNidStock.setObject("smd_code", smdCode);
        insertNidStock.setObject("store_code", storeCode);
        insertNidStock.setObject("storeloc_code", params.getObject("storeloc_code"));
        insertNidStock.setObject("spare_stat", 4);
        insertNidStock.setObject("spare_qty", eamRtnQty);
        masterDaoHelper.insertTable("bs_spare_nid_stock", insertNidStock);

        DataRow inParams = DataRowImpl.create();
        inParams.setString("aorg_code", params.getString("org_code"));
        inParams.setInt("aeam_model_type", 3);
        inParams.setString("aeam_model_code", dtTable.getString("smd_code"));
        inParams.setString("aeam_model_name", dtTable.getString("smd_name"));
        DataRowImpl item = new DataRowImpl();
        item.setString("eam_model_code", dtTable.getString("smd_name"));
        item.setString("ref_code", null);
        item.setString("store_code", dtTable.getString("store_code"));
        item.setObject("qty", eamRtnQty);
        DataTable dataSetTable = new DataTable();
        dataSetTable.add(item);
        inParams.setObject("eam_code_data_set", dataSetTable);
        inParams.setObject("asd_trx_code", insertNidStock.getObject("nid_stock_id"));
        DataRow result = qcEamHdService.qmsEamQcForRtn(inParams);
        message = messageHelper.getAsFormat("eam.msg.0517",
            messageHelper.get("column.smd_code"), smdCode,
            result.getString("acl_code"));
      }
    }
    // Stays empty unless a QC record was created.
    params.setString("success_message", message);
    // Remaining = the reloaded eam_can_rtn_qty minus the entered quantity. Example: 5 − 3 = 2, so
    // the same row stays selected with 2 remaining and is_warehousing_done 'n'.
    BigDecimal canRtnQty = NumberUtils.subtract(dtTable.getNumeric("eam_can_rtn_qty"),
        params.getNumeric("eam_rtn_qty"));

    boolean flagQty = NumberUtils.lessEqual(canRtnQty, BigDecimal.ZERO);
    if (!flagQty) {
      dtTable.setObject("eam_can_rtn_qty", canRtnQty);
      params.setString(IS_WAREHOUSING_DONE, "n");
    } else {
      // When the row is exhausted, the list is re-queried. The first remaining row becomes the
      // next selection; if none remain, processing is reported as done.
      DataRow returnList = getEamAuSpareDtReturnList(params);
      DataTable auSpareDtTable = returnList.getObject(AU_SPARE_DT_TABLE, DataTable.class);
      if (auSpareDtTable.isEmpty()) {
        params.setString(IS_WAREHOUSING_DONE, "y");
      } else {
        DataTable dataTable = new DataTable();
        dataTable.add(auSpareDtTable.get(0));
        params.setObject(AU_SPARE_DT_TABLE, dataTable);
        params.setString(IS_WAREHOUSING_DONE, "n");
      }
    }
  }
}
