/*
 * Handles device report "590", in which an LPN goes offline or is used up. process reads
 * operationType from the request body, and "0" or "1" leave the response as success and do nothing
 * else. For any other value it looks up the LPN's stock and its latest info from
 * invokeBsGetLpnLastMnInfo, and saves the LPN's real-time state. It then records an offline
 * quantity for "2" through invokeMtrlOffline, runs invokeUseUp for "3", or throws for anything
 * else. invokeUseUp checks whether the LPN is the only load at its position: if so, it unbinds the
 * feeder and uses up that load without updating the load table; if not, it finds the MO load row
 * by lpn_id and asks the use-up service to update it.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceDevCutQtyService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.AbstractPanaCimDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.PanaCimCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.dto.PanacimResResult;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.math.BigDecimal;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LPN离线/用完处理
 */
public class PanaCim590ProcessorImpl extends AbstractPanaCimDockProcessor {

  private Logger logger = LoggerFactory.getLogger(this.getClass());

  private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
  private SmtInternalService smtInternalService;
  private PanaCimCommonService panaCimCommonService;
  private SmtProduceDevCutQtyService smtProduceDevCutQtyService;
  private MesLpnOfflineService mesLpnOfflineService;
  private SmtEquipCommonService smtEquipCommonService;
  private SmtServiceIntercept smtServiceIntercept;

  /**
   * The services are fetched from the bean context once per instance, while messageHelper and
   * checkHelper come from the superclass.
   */
  public PanaCim590ProcessorImpl(AppBeanContext appBeanContext) {
    super(appBeanContext);
    smtDevDepthDockCommonService = appBeanContext.getBean(SmtDevDepthDockCommonService.class);
    smtInternalService = appBeanContext.getBean(SmtInternalService.class);
    panaCimCommonService = appBeanContext.getBean(PanaCimCommonService.class);
    smtProduceDevCutQtyService = appBeanContext.getBean(SmtProduceDevCutQtyService.class);
    mesLpnOfflineService = appBeanContext.getBean(MesLpnOfflineService.class);
    smtEquipCommonService = appBeanContext.getBean(SmtEquipCommonService.class);
    smtServiceIntercept = appBeanContext.getBean(SmtServiceIntercept.class);
  }

  @Override
  public String getProcApiName() {
    return "590";
  }

  @Override
  public void process(DevDepthDockProcessorParam param) throws Exception {

    DataRow updateIdataRow = param.getUpdateIdataRow();
    Map<String, Object> requestData = param.getRequestData();
    if (logger.isDebugEnabled()) {
      logger.debug("PanaCim590ProcessorImpl.process begin");
      logger.debug("invoke method:[PanaCim590ProcessorImpl.process()],params:[{}]",
          CoreUtils.objectToJson(requestData));
    }
    DataRow responseData = param.getResponseData();
    // The result is preset to success, so the "0" and "1" operation types return it unchanged.
    PanacimResResult resResult = new PanacimResResult();
    resResult.setErrorCode("0");
    resResult.setErrorText("");
    resResult.setActionCode("0");
    responseData.setObject("result", resResult);
    Map<String, Object> requestHead = CurrencyMapUtils
        .getObject(requestData, "requestHead", Map.class);
    Map<String, Object> requestBody = CurrencyMapUtils
        .getObject(requestData, "requestBody", Map.class);
    Map<String, Object> material = CurrencyMapUtils
        .getObject(requestBody, "material", Map.class);
    DataRow extendRow = param.getExtendRow();
    // operationType decides every later step, and the empty "0"/"1" branch leaves the update row
    // untouched.
    String operationType = CurrencyMapUtils.getString(requestBody, "operationType");

    //保存LPN状态
    if ("0".equals(operationType) ||
        "1".equals(operationType)) {

    } else {
      String lineCode = CurrencyMapUtils.getString(requestHead, "lineCode");
      String machineCode = CurrencyMapUtils.getString(requestHead, "machineCode");
      String lpn = CurrencyMapUtils.getString(material, "lpn");

      // The LPN is looked up by its code alone, and the org is then taken from the stock row it
      // returns.
      DataRow lpnStockRow = smtDevDepthDockCommonService.getLpnStockByLpn(lpn);
      if (lpnStockRow == null) {
        throw new BusinessException(
            messageHelper.getAsFormat("smt.msg.1321", new Object[]{lpn})
        );
      }

      // The returned row supplies sub_code and pos_code for the state record, and org_code and
      // mn_code for the update row.
      DataRow dsLpn = smtInternalService.invokeBsGetLpnLastMnInfo(
          lpnStockRow.getString("org_code"), lpnStockRow.getString("lpn_id"));
      if (dsLpn == null) {
        throw new BusinessException(
            messageHelper.getAsFormat("smt.msg.0126", new Object[]{lpn})
        );
      }

      DataRow lpnStatParam = DataRowImpl.create();
      lpnStatParam.setObject("lpn_id", lpnStockRow.getObject("lpn_id"));
      lpnStatParam.setObject("lpn", lpnStockRow.getObject("lpn"));
      lpnStatParam.setObject("line_code", lineCode);
      lpnStatParam.setObject("machine_code", machineCode);
      lpnStatParam.setObject("sub_code", dsLpn.getObject("sub_code"));
      lpnStatParam.setObject("pos_code", dsLpn.getObject("pos_code"));

      // For example, "2" stores lpn_mp_stat 1 and "3" stores 3, while any other value also stores
      // 1 before the throw below.
      int lpnMpStat = 1;
      if ("3".equals(operationType)) {
        lpnMpStat = 3;
      }
      lpnStatParam.setObject("lpn_mp_stat", lpnMpStat);

      //新增LPN实时状态信息
      smtDevDepthDockCommonService.addOrEditSmtLpnStat(lpnStatParam);

      //离线
      if ("2".equals(operationType)) {
        // The offline quantity comes from the material's qty and is passed on as arq.
        BigDecimal qty = CurrencyMapUtils.getNumeric(material, "qty");
        invokeMtrlOffline(lpnStockRow, qty);
      } else if ("3".equals(operationType)) { // 用完
        invokeUseUp(dsLpn, extendRow);
      } else {
        throw new BusinessException(
            messageHelper.getAsFormat("smt.msg.1454", new Object[]{operationType})
        );
      }
      updateIdataRow.setString("lpn", lpn);
      updateIdataRow.setString("org_code", dsLpn.getString("org_code"));
      // The update row takes its mo_code from the LPN info's mn_code, not from extendRow.
      updateIdataRow.setString("mo_code", dsLpn.getString("mn_code"));
    }
  }

  /**
   * extendRow must already hold org_code, pl_code and dev_code, because they select both the
   * in-production MO and the position's load rows.
   */
  private void invokeUseUp(DataRow dsLpn, DataRow extendRow) {
    if (logger.isDebugEnabled()) {
      logger.debug("invoke method:[{}] begin, params:[{}]", "invokeFirstFeeding()",
          CoreUtils.objectToJson(dsLpn));
    }
    String curLpn = dsLpn.getString("lpn");
    String orgCode = extendRow.getString("org_code");

    //获取批次
    DataRow moParam = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(moParam, extendRow, "org_code", "pl_code");
    String moCode = smtDevDepthDockCommonService.getInProduceMoCode(moParam);

    DataRow ldParams = DataRowImpl.create();
    BsUtils.setColumnCodeAndValueFromRow(ldParams, extendRow, "org_code", "dev_code");
    BsUtils.setColumnCodeAndValueFromRow(ldParams, dsLpn, "sub_code", "pos_code");
    ldParams.setString("mo_code", moCode);
    DataTable ldTable = smtDevDepthDockCommonService.queryRackLdInfoByPos(ldParams);
    // For example, a single load row whose lpn equals the current LPN gives true, while two rows
    // or one row with another lpn give false; an empty table fails the size check, so get(0) is
    // never reached.
    boolean onlyOneLdInPos = (ldTable.size() == 1 && curLpn.equals(ldTable.get(0).getString("lpn")));
    if (onlyOneLdInPos) {
      DataRow p = DataRowImpl.create();
      p.setString("aorg_code", orgCode);
      p.setObject("dr_mn_lpn", dsLpn);
      // The feeder is unbound only when this LPN is the position's sole load, and it happens
      // before the use-up call.
      smtEquipCommonService.smtFeederUnBindByMnInc(p);

      p.clear();
      p.setString("aorg_code", orgCode);
      p.setString("amo_code", moCode);
      p.setObject("mtrl_ld_dr", ldTable.get(0));
      // Use-up is called with zero usage and zero loss, and aneed_update_ld is "n" here but "y" in
      // the other branch.
      p.setObject("us_qty", 0);
      p.setObject("ls_qty", 0);
      p.setObject("aneed_update_ld", "n");
      p.setObject("aneed_track", "n");
      smtProduceDevCutQtyService.smtLpnUseUp(p);
    } else {
      DataRow p = DataRowImpl.create();
      p.setString("org_code", orgCode);
      p.setString("mo_code", moCode);
      p.setString("lpn_id", dsLpn.getString("lpn_id"));
      // When other loads share the position, the load row is found by MO and lpn_id instead of by
      // position.
      DataRow mtrlLdDr = smtDevDepthDockCommonService.getRackMoMtrlLdRow(p);

      p.clear();
      p.setString("aorg_code", orgCode);
      p.setString("amo_code", moCode);
      p.setObject("mtrl_ld_dr", mtrlLdDr);
      p.setObject("us_qty", 0);
      p.setObject("ls_qty", 0);
      p.setObject("aneed_update_ld", "y");
      p.setObject("aneed_track", "n");
      smtProduceDevCutQtyService.smtLpnUseUp(p);
    }
  }

  /**
   * 保存LPN离线信息
   *
   * @param lpnStockRow 原物料LPN stock
   * @param qty         离线数量
   */
  private void invokeMtrlOffline(DataRow lpnStockRow, BigDecimal qty) {
    // Parameters use a-prefixed keys, and the same lpnOffineDataRow is passed to the check call
    // first and then to the save call.
    if (logger.isDebugEnabled()) {
      logger.debug("invoke method:[{}] begin, params:[{}]", "invokeMtrlOffline()",
          CoreUtils.objectToJson(lpnStockRow));
    }
    DataRow lpnRow = new DataRowImpl();

    lpnRow.setObject("aorg_code", lpnStockRow.getObject("org_code"));
    lpnRow.setObject("alpn_id", lpnStockRow.getObject("lpn_id"));
    lpnRow.setObject("arq", qty);
    DataRow lpnOffineDataRow = DataRowImpl.create();
    mesLpnOfflineService.checkLpnOffline(lpnRow, lpnOffineDataRow);
    mesLpnOfflineService.saveLpnOffline(lpnRow, lpnOffineDataRow);
  }

  @Override
  public DataRow refreshSmtIdata(DataRow smtIdataRow) {
    return smtIdataRow;
  }

  @Override
  public DataRow getRespMsg(DevDepthDockProcessorParam param) {
    DataRow result = param.getResponseData();

    DataRow finalResult = result;
    // The response row goes through the interception hook and is then returned as the same object.
    checkHelper.checkCustomInterfaceCall(() ->
        smtServiceIntercept
            .smtDevDepthDockAfterForApi(2, param, finalResult)
    );
    return result;
  }
}
