/*
 * Builds label print data for PDA requests. It first checks the input and the label template, then
 * reads pda_print_data and uses bits of its check_type to run one or both LPN lookups. Each lookup
 * writes a print_datas table of stock rows into result. A custom-interface hook then gets the same
 * params and result, so it sees whatever the built-in branches wrote. The row returned is the one
 * from the template check, extended in place.
 */
package com.renvevex.ims.common.service.mes;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

public class MesPrintCommonService extends BaseService {
  @Autowired
  private BsLabelPrintService bsLabelPrintService;
  @Autowired
  private MesServiceIntercept messServiceIntercept;
  @Autowired
  private BsService bsService;

  /**
   * PDA打印标签1、检查标签模板是否存在??2、检查打印数据是否存在
   */
  public DataRow getPdaPrintData(DataRow params) {
    // 1、参数检查
    checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "pda_print_data"}, 3L);
    // 2、检查标签模板是否存在
    DataRow result = bsLabelPrintService.checkLabelTempData(params);
    // 3、获取打印参数
    DataRow pdaPrintParams = params.getObject("pda_print_data", DataRow.class);
    // 4、检查方式checkType
    long checkType = pdaPrintParams.getLong("check_type");
    // 4.0 在线拆件
    if (CoreUtils.bitIsSet(checkType, 512L)) {
      // Bit 512 selects the online-split lookup and bit 1024 the part-borrow lookup: checkType 512
      // runs only this branch, 1024 runs only the next, and 1536 runs both.
      this.getPdaPrintDataForPartInOnlineSplit(pdaPrintParams, result);
    }
    // 4.1 【MES模块】借料报工单
    if (CoreUtils.bitIsSet(checkType, 1024L)) {
      // Both branches write print_datas, so when both bits are set this one runs second and its
      // table replaces the split table. If neither bit is set, print_datas is not set by this
      // method at all.
      this.getPdaPrintDataForPartInPartBorrow(pdaPrintParams, result);
    }
    // 5、【MES模块】自定义接口调用
    checkHelper.checkCustomInterfaceCall(() ->
        messServiceIntercept.mesGetPdaPrintData(params, result)
    );
    return result;
  }

  /**
   * PDA借料，获取LPN打印数据
   *
   * @param pdaPrintParams pda打印参数
   * @param result         返回结果
   */
  private void getPdaPrintDataForPartInPartBorrow(DataRow pdaPrintParams, DataRow result) {
    // Rows are added for the old LPN first, then the new, so a request with both ids yields a
    // two-row table in that order. With neither id, an empty table is still stored under
    // print_datas.
    DataTable printDataTable = new DataTable();
    // 1，老LPN编号不为空，需要查询老LPN，并打印需要
    if (pdaPrintParams.existsAndNotEmpty("old_lpn_id")) {
      // 1，查询老lpn
      DataRow checkDataRow = DataRowImpl.create();
      checkDataRow.setString("lpn_id", pdaPrintParams.getString("old_lpn_id"));
      // The stock row is fetched by lpn_id, and its stored lpn_id, not the raw input, is used for
      // the quantity lookup below.
      DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkDataRow, 1L);

      // 2，查询老lpn的实际数量
      DataRow p = DataRowImpl.create();
      p.setString("alpn_id", oldBsLpnStockRow.getString("lpn_id"));
      DataRow oldBsMnLpnRow = bsService.bsGetLpnLastMnInfo(p);
      // Without a last movement record, lpn_qty keeps the value held in the stock row; otherwise
      // it is replaced by remain_qty.
      if (null != oldBsMnLpnRow) {
        oldBsLpnStockRow.setObject("lpn_qty", oldBsMnLpnRow.getObject("remain_qty"));
      }

      // 3，获取其他需要打印的打印相关的字段信息
      printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(oldBsLpnStockRow));
    }
    // 2，新LPN编号不为空，需要查询新LPN，并打印需要
    if (pdaPrintParams.existsAndNotEmpty("new_lpn_id")) {
      // 1，查询新lpn
      DataRow checkDataRow = DataRowImpl.create();
      checkDataRow.setString("lpn_id", pdaPrintParams.getString("new_lpn_id"));
      DataRow newBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkDataRow, 1L);

      // 2，查询新lpn的实际数量
      DataRow p = DataRowImpl.create();
      p.setString("alpn_id", newBsLpnStockRow.getString("lpn_id"));
      DataRow newsMnLpnRow = bsService.bsGetLpnLastMnInfo(p);
      if (null != newsMnLpnRow) {
        newBsLpnStockRow.setObject("lpn_qty", newsMnLpnRow.getObject("remain_qty"));
      }
      // 3，获取其他需要打印的打印相关的字段信息
      printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(newBsLpnStockRow));
    }
    // 3，结果返回
    result.setObject("print_datas", printDataTable);
  }

  /**
   * PDA拆件，获取LPN打印数据
   *
   * @param pdaPrintParams pda打印参数
   * @param result         返回结果
   */
  private void getPdaPrintDataForPartInOnlineSplit(DataRow pdaPrintParams, DataRow result) {
    // Same old-then-new lookup as the part-borrow path; the only difference is the column
    // attribute set on the table below.
    DataTable printDataTable = new DataTable();
    // 1，老LPN编号不为空，需要查询老LPN，并打印需要
    if (pdaPrintParams.existsAndNotEmpty("old_lpn_id")) {
      // 1，查询老lpn
      DataRow checkDataRow = DataRowImpl.create();
      checkDataRow.setString("lpn_id", pdaPrintParams.getString("old_lpn_id"));
      DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkDataRow, 1L);

      // 2，查询老lpn的实际数量
      DataRow p = DataRowImpl.create();
      p.setString("alpn_id", oldBsLpnStockRow.getString("lpn_id"));
      DataRow oldBsMnLpnRow = bsService.bsGetLpnLastMnInfo(p);
      if (null != oldBsMnLpnRow) {
        oldBsLpnStockRow.setObject("lpn_qty", oldBsMnLpnRow.getObject("remain_qty"));
      }

      // 3，获取其他需要打印的打印相关的字段信息
      printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(oldBsLpnStockRow));
    }
    // 2，新LPN编号不为空，需要查询新LPN，并打印需要
    if (pdaPrintParams.existsAndNotEmpty("new_lpn_id")) {
      // 1，查询新lpn
      DataRow checkDataRow = DataRowImpl.create();
      checkDataRow.setString("lpn_id", pdaPrintParams.getString("new_lpn_id"));
      DataRow newBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkDataRow, 1L);

      // 2，查询新lpn的实际数量
      DataRow p = DataRowImpl.create();
      p.setString("alpn_id", newBsLpnStockRow.getString("lpn_id"));
      DataRow newsMnLpnRow = bsService.bsGetLpnLastMnInfo(p);
      if (null != newsMnLpnRow) {
        newBsLpnStockRow.setObject("lpn_qty", newsMnLpnRow.getObject("remain_qty"));
      }

      // 3，获取其他需要打印的打印相关的字段信息
      printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(newBsLpnStockRow));
    }
    // Set after all rows are added, so it applies to the mf_date column of the whole table,
    // whether it holds zero, one or two rows.
    printDataTable.setColumnAttribute(new ColumnAttribute("mf_date","d"));

    // 3，结果返回
    result.setObject("print_datas", printDataTable);
  }
}
