/*
 * Handles device report "561", which carries per-material suck and loss quantities for a
 * production line. process checks the request head and the line and device codes already resolved
 * into extendRow, then finds the MO in production and rejects the report when that MO's is_tf_lock
 * is "y". It loads the MO's material-load table once and stores it in extendRow, along with the
 * idata id, the device time and the track number. Each materialList entry is then applied by
 * excuteCutQtySingle inside its own master transaction wrapper, so one failing material does not
 * stop the rest. Any failures are counted, written to err_info and thrown together as one
 * BusinessException, and getRespMsg passes the response through the interception hook.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.AbstractPanaCimDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.PanaCimCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.dto.PanacimResResult;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理设备上报的物料吸料/抛料数量
 */
public class PanaCim561ProcessorImpl extends AbstractPanaCimDockProcessor {

  private Logger logger = LoggerFactory.getLogger(this.getClass());

  private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
  private PanaCimCommonService panaCimCommonService;
  private SmtServiceIntercept smtServiceIntercept;
  /**
   * The services are resolved from the bean context once per instance, while messageHelper,
   * checkHelper and masterDaoHelper used below are inherited from the superclass.
   */
  public PanaCim561ProcessorImpl(AppBeanContext appBeanContext) {
    super(appBeanContext);
    smtDevDepthDockCommonService = appBeanContext.getBean(SmtDevDepthDockCommonService.class);
    panaCimCommonService = appBeanContext.getBean(PanaCimCommonService.class);
    smtServiceIntercept = appBeanContext.getBean(SmtServiceIntercept.class);
  }

  @Override
  public String getProcApiName() {
    return "561";
  }

  @Override
  public void process(DevDepthDockProcessorParam param) throws Exception {

    DataRow updateIdataRow = param.getUpdateIdataRow();
    DataRow smtIdataRow = param.getSmtIdataRow();
    Map<String, Object> requestData = param.getRequestData();
    if (logger.isDebugEnabled()) {
      logger.debug("PanaCim540ProcessorImpl.process begin");
      logger.debug("invoke method:[PanaCim540ProcessorImpl.process()],params:[{}]",
          CoreUtils.objectToJson(requestData));
    }
    DataRow responseData = param.getResponseData();

    // The result starts as success, with every code "0", and is stored before any validation so
    // that the response already holds a result object if a later step throws.
    PanacimResResult resResult = new PanacimResResult();
    resResult.setErrorCode("0");
    resResult.setErrorText("");
    resResult.setActionCode("0");
    responseData.setObject("result", resResult);
    Map<String, Object> requestHead = CurrencyMapUtils
        .getObject(requestData, "requestHead", Map.class);
    Map<String, Object> requestBody = CurrencyMapUtils
        .getObject(requestData, "requestBody", Map.class);
    DataRow extendRow = param.getExtendRow();
    if (requestHead.get("lineCode") == null) {
      throw new BusinessException(
          messageHelper.getAsFormat("common.column.value.is.null", new Object[]{
              messageHelper.get("column.line_code")
          }));
    }
    // extendRow must already carry pl_code for the line; if it is missing, message smt.msg.1451 is
    // built with only the line code.
    if (extendRow.notExistsOrIsEmpty("pl_code")) {
      throw new BusinessException(
          messageHelper.getAsFormat("smt.msg.1451", new Object[]{
              CurrencyMapUtils.getString(requestHead, "lineCode")
          }));
    }
    String lineCode = CurrencyMapUtils.getString(requestHead, "lineCode");

    if (requestHead.get("machineCode") == null) {
      throw new BusinessException(
          messageHelper.getAsFormat("common.column.value.is.null", new Object[]{
              messageHelper.get("column.machine_code")
          }));
    }
    // Message smt.msg.1451 is reused for a missing dev_code, this time with both the line code and
    // the machine code as arguments.
    if (extendRow.notExistsOrIsEmpty("dev_code")) {
      String msg = messageHelper.getAsFormat("smt.msg.1451", new Object[]{
          lineCode, CurrencyMapUtils.getString(requestHead, "machineCode")
      });
      throw new BusinessException(msg);
    }

    String orgCode = extendRow.getString("org_code");
    String plCode = extendRow.getString("pl_code");

    //获取批次
    DataRow moParam = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(moParam, extendRow, "org_code", "pl_code");
    // The in-production MO is found by org_code and pl_code and written back into extendRow,
    // because excuteCutQtySingle reads it from there.
    String moCode = smtDevDepthDockCommonService.getInProduceMoCode(moParam);
    extendRow.setString("mo_code", moCode);

    // 检查批次
    DataRow p = DataRowImpl.create();
    p.setString("org_code", orgCode);
    p.setString("mo_code", moCode);
    DataRow moRow = checkHelper.checkData("bs_mo", p, 9L);
    // Only the exact value "y" blocks the report, and it does so before any material is touched.
    String isTfLock = moRow.getString("is_tf_lock");
    if (StringUtils.equals(isTfLock, "y")) {
      String errMsg = messageHelper.getAsFormat("bs.msg.0689", new Object[]{moCode});
      throw new BusinessException(errMsg);
    }

    // 获取批次用料暂存表
    DataTable dsMtrlLd = smtDevDepthDockCommonService
        .queryMoMtrlLdTable(extendRow.getString("org_code"), moCode);
    extendRow.setObject("ds_mtrl_ld", dsMtrlLd);

    //交易id
    extendRow.setString("idata_id", smtIdataRow.getString("idata_id"));
    //设备时间
    Date devTime = masterDaoHelper.getServerDateTime();
    if (requestBody.get("timePeriodStart") != null) {
      SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      try {
        devTime = sd.parse(CurrencyMapUtils.getString(requestBody, "timePeriodStart"));
      } catch (Exception ignored) {
      }
    }
    extendRow.setObject("dev_time", devTime);

    //轨道编码
    int trackNum = CurrencyMapUtils.getInt(requestHead, "laneNo");
    // The lane number becomes track_num, which is copied into every muinfo record inserted for
    // this report.
    extendRow.setObject("track_num", trackNum);

    List<Map<String, Object>> materialList = CurrencyMapUtils
        .getObject(requestBody, "materialList", List.class);
    // Each material increments either okNum or ngNum, so after the loop okNum + ngNum equals
    // totalCount.
    int totalCount = materialList.size();
    int okNum = 0, ngNum = 0;
    StringBuilder errMsg = new StringBuilder();
    for (Map<String, Object> material : materialList) {
      try {
        // Each material runs in its own wrapped master transaction, and an exception is caught
        // here so the loop goes on with the next material.
        checkHelper.doMasterTransactionWrapper(() -> excuteCutQtySingle(material, extendRow));
        okNum++;
      } catch (Exception ex) {
        logger.error(ex.getMessage(), ex);
        ngNum++;
        // Only the first three failures add their message and import-line detail, so five failures
        // give ngNum 5 but only three messages in errMsg.
        if (ngNum <= 3) {
          if (errMsg.length() > 0) {
            errMsg.append("\n");
          }
          errMsg.append(ex.getMessage());
          super.appendExceptionImportLine(ex, errMsg);
        }
      }
    }

    // The org and MO codes are recorded on the update row before the possible throw below.
    updateIdataRow.setString("org_code", extendRow.getString("org_code"));
    updateIdataRow.setString("mo_code", moCode);

    String message = "";
    if (ngNum == 0) {
      message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
          new Object[]{totalCount, okNum, ngNum});
    } else {
      // For example, 10 materials with 2 failures format the counts 10, 8 and 2, then append the
      // collected messages, store the text in err_info and throw it.
      message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
          new Object[]{totalCount, okNum, ngNum}) + "\n" + errMsg;
      updateIdataRow.setObject("err_info", message);
      throw new BusinessException(message);
    }
  }

  /**
   * Applies one material: the lpn must be present and must exist in stock for the org. If the MO
   * load table has a row with the same lpn, that row's cut quantity is updated and a muinfo record
   * is inserted with suck, loss, device time and track; otherwise the quantities go to
   * addOrEditSmtResuckOfCutQty. Any exception thrown here is caught by process and counted as a
   * failure.
   */
  private void excuteCutQtySingle(Map<String, Object> material, DataRow extendRow) {
    String orgCode = extendRow.getString("org_code");
    String plCode = extendRow.getString("pl_code");
    String moCode = extendRow.getString("mo_code");
    String idataId = extendRow.getString("idata_id");
    DataTable dsMtrlLd = extendRow.getObject("ds_mtrl_ld", DataTable.class);

    // 检查LPN，获取LPN库存
    DataRow p = DataRowImpl.create();
    // A missing lpn is passed to checkDataRow on a row holding a null lpn value.
    if (material.get("lpn") == null) {
      p.setNull("lpn");
      checkHelper.checkDataRow(p, "lpn", 3L);
    }
    String lpn = CurrencyMapUtils.getString(material, "lpn");
    DataRow lpnParam = DataRowImpl.create();
    lpnParam.setString("org_code", orgCode);
    lpnParam.setString("lpn", lpn);
    DataRow lpnStockRow = smtDevDepthDockCommonService.getLpnStockByOrgLpn(lpnParam);
    // An lpn that is not in the org's stock fails with the column-undefined message built from the
    // lpn value.
    if (lpnStockRow == null) {
      p.clear();
      p.setString("lpn", lpn);
      String errMsg = checkHelper.getColumnUndefinedMsg(p, "lpn");
      throw new BusinessException(errMsg);
    }

    DataRow qtyParam = DataRowImpl.create();
    BigDecimal suckQty = CurrencyMapUtils.getNumeric(material, "suckQty");
    BigDecimal lossQty = CurrencyMapUtils.getNumeric(material, "lossQty");
    qtyParam.setObject("suck_qty", suckQty);
    qtyParam.setObject("loss_qty", lossQty);
    qtyParam.setObject("idata_id", idataId);
    qtyParam.setObject("org_code", orgCode);
    qtyParam.setObject("mo_code", moCode);
    qtyParam.setObject("pl_code", plCode);
    qtyParam.setObject("lpn_id", lpnStockRow.getString("lpn_id"));
    qtyParam.setObject("lpn", lpnStockRow.getString("lpn"));

    // The comparison calls equals on each load row's lpn, so load rows need a non-null lpn, and if
    // several rows match, only the first is used.
    Optional<DataRowImpl> rsMtrlLdOpt = dsMtrlLd.stream()
        .filter(e -> e.getString("lpn").equals(lpnStockRow.getString("lpn"))).findFirst();
    if (rsMtrlLdOpt.isPresent()) {
      DataRow rsMtrlLdRow = rsMtrlLdOpt.get();

      // 编辑MO用料暂存表
      panaCimCommonService.updateMesMoMtrlLdOfCutQty(qtyParam, rsMtrlLdRow);

      // 新增MO物料接料履历表
      DataRow smtMoMuinfoParams = DataRowImpl.create();
      smtMoMuinfoParams.setObject("suck_qty", qtyParam.getNumeric("suck_qty"));
      smtMoMuinfoParams.setObject("loss_qty", qtyParam.getNumeric("loss_qty"));
      smtMoMuinfoParams.setObject("dev_time", extendRow.getDate("dev_time"));
      smtMoMuinfoParams.setObject("track_num", extendRow.getObject("track_num"));

      smtDevDepthDockCommonService.insertSmtMoMuinfo(smtMoMuinfoParams, rsMtrlLdRow);

    } else {
      // 新增或编辑SMT拆料暂存表
      panaCimCommonService.addOrEditSmtResuckOfCutQty(qtyParam);
    }
  }

  @Override
  public DataRow refreshSmtIdata(DataRow smtIdataRow) {
    return smtIdataRow;
  }

  @Override
  public DataRow getRespMsg(DevDepthDockProcessorParam param) {
    DataRow result = param.getResponseData();
    DataRow finalResult = result;
    // The response row is passed to the interception hook and then returned as the same object.
    checkHelper.checkCustomInterfaceCall(() ->
        smtServiceIntercept
            .smtDevDepthDockAfterForApi(2, param, finalResult)
    );
    return result;
  }
}
