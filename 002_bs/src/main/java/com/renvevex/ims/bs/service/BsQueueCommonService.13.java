package com.renvevex.ims.bs.service;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BsQueueCommonService extends BaseService {

  /** 当前类日志对象 */
  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  /**
   * 添加合并物料消息列表<br/>
   * <ul>
   *   <li>{@code params}：参数对象</li>
   *   <li>{@code cmbMnpoolRow}：合并消息行（明细）</li>
   *   <li>{@code type}：交易类型
   *     <ul class="body-list">
   *       <li>{@code allot}：良品调拨</li>
   *       <li>{@code good_in}：良品调入</li>
   *       <li>{@code good_out}：良品调出</li>
   *       <li>{@code out_allot_to_old_store}：出库超领 - 调回原仓</li>
   *       <li>{@code out_from_old_store}：工单超领 - 从原仓超领</li>
   *       <li>{@code out}：出库仓工单备料</li>
   *       <li>{@code vm_out}：虚拟仓工单备料</li>
   *       <li>{@code back}：退料</li>
   *       <li>{@code vm_back}：退料到虚拟库</li>
   *       <li>{@code out_from_vm_store}：直接从虚拟库超领</li>
   *       <li>{@code allot_vm_stock}：出库仓调入虚拟库 - 良品调拨</li>
   *       <li>{@code good_in_vm_stock}：出库仓调入虚拟库 - 良品调入</li>
   *       <li>{@code good_out_vm_stock}：出库仓调入虚拟库 - 良品调出</li>
   *     </ul>
   *   </li>
   *   <li>{@code quantity}：数量</li>
   * </ul>
   * @param params    参数对象
   * @param cmbMnpoolRow   合并消息行（明细）
   * @param type     交易类型
   * @param quantity  数量
   */
  private void addCmbMnpoolQueueOne(
      DataRow params, DataRow cmbMnpoolRow, String type,
      BigDecimal quantity
      ) {
    // Each call turns one merged detail row and one transaction type into at most one queued stock
    // transaction.
    DataRow updRow;
    // 【1】消息内容
    String mtrlCode       = cmbMnpoolRow.getString("mtrl_code"),        // 物料
           erpMoCode       = "",                                         // ERP 工单
           trxType        = "",                                         // 交易类型
           toStoreCode    = "",                                         // 目标仓库
           toOrgCode      = "",                                         // 目标组织
           storeCode      = "",                                         // 仓库
           outStoreCode   = params.getString("out_store_code"),         // 出库仓库
           skuCode = "", erpLotno = "";
    boolean isComplexMo = isComplexMo(params);
    String vmStoreCode = getVmStoreCode(params, cmbMnpoolRow);          // 虚拟仓库
    erpLotno       = cmbMnpoolRow.getString("erp_lotno");
    skuCode        = cmbMnpoolRow.getString("sku_code");
    // The source store defaults to the virtual store. Cases that do not reassign it (virtual-store
    // overdraw, vm_out, vm_back, good_out, good_in_vm_stock, allot) post against the virtual
    // store.
    storeCode      = vmStoreCode;
    // 按类型确定交易类型与仓库
    switch (type) {
      // 虚拟库超领<br/>
      case "out_from_vm_store":
        
        trxType = "WMS0023";
        logger.debug("工单：{}，主料：{}，物料：{}，出库超领 - 直接从虚拟库超领，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "out_allot_to_old_store":
        
        storeCode = vmStoreCode;
        trxType = "BS0030";
        toStoreCode = outStoreCode;
        toOrgCode = params.getString("org_code");
        logger.debug("工单：{}，主料：{}，物料：{}，出库超领 - 调回原仓，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "out_from_old_store":
        
        trxType = "WMS0023";
        storeCode = outStoreCode;
        logger.debug("工单：{}，主料：{}，物料：{}，工单超领 - 从原仓超领，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "allot":
        
        trxType = "BS0030";
        toStoreCode = outStoreCode;
        toOrgCode = params.getString("org_code");
        logger.debug("工单：{}，主料：{}，物料：{}，良品调拨，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "good_in":
        
        trxType = "BS0032";
        storeCode = outStoreCode;
        logger.debug("工单：{}，主料：{}，物料：{}，良品调入，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "good_out":
        
        trxType = "BS0031";
        logger.debug("工单：{}，主料：{}，物料：{}，良品调出，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "vm_out":
        
        trxType = "WMS0003";
        logger.debug("工单：{}，主料：{}，物料：{}，虚拟仓工单备料，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "out":
        
        trxType = "WMS0003";
        storeCode = outStoreCode;
        logger.debug("工单：{}，主料：{}，物料：{}，出库仓工单备料，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "back":
        
        trxType = "BS0050";
        storeCode = outStoreCode;
        logger.debug("工单：{}，主料：{}，物料：{}，退料，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "vm_back":
        
        trxType = "BS0050";
        logger.debug("工单：{}，主料：{}，物料：{}，退料到虚拟库，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "allot_vm_stock":
        
        trxType = "BS0030";
        storeCode = outStoreCode;
        // This is the reverse of allot: it moves from the outbound store into the virtual store.
        toStoreCode = vmStoreCode;
        toOrgCode = params.getString("org_code");
        logger.debug("工单：{}，主料：{}，物料：{}，出库仓调入虚拟库 - 良品调拨，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "good_in_vm_stock":
        
        trxType = "BS0032";
        logger.debug("工单：{}，主料：{}，物料：{}，出库仓调入虚拟库 - 良品调入，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "good_out_vm_stock":
        
        trxType = "BS0031";
        storeCode = outStoreCode;
        logger.debug("工单：{}，主料：{}，物料：{}，出库仓调入虚拟库 - 良品调出，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      // An unrecognised type falls through with an empty transaction type, the virtual store as
      // source and no target. A row is still queued if the quantity is positive.
      default:
        break;
    }
    // 数量大于0时，才插入
    if (quantity.compareTo(BigDecimal.ZERO) > 0) {
      // This block runs only for a quantity above zero. Zero or negative quantities queue nothing,
      // and a null quantity throws before this point.
      updRow = DataRowImpl.create();
      // 每个物料使用一个交易号
      updRow.setString("trx_code", getMtrlTrxCode(params, mtrlCode, DataRowUtils.getStringOrDef(params, "org_code", "")));
      updRow.setLong("trx_seq", getMtrlTrxSeq(params, mtrlCode));
      // 有组件物料时，按组件记录交易号
      String thisRefMtrlCode = mtrlCode;
      // A non-blank component code replaces the material as the key for the transaction-code
      // bookkeeping. Rows for different materials under one component therefore share these
      // entries.
      if (StringUtils.isNotBlank(getComplexMtrlCode(params, mtrlCode))) {
        thisRefMtrlCode = getComplexMtrlCode(params, mtrlCode);
      }
      // This is recorded before the reference check below, so the current trx_code and sequence
      // are stored for the key even when a reference already exists.
      setMtrlTranTrxCode(params, thisRefMtrlCode, updRow.getString("trx_code"));
      setMtrlTranTrxSeq(params, thisRefMtrlCode, updRow.getLong("trx_seq"));

      // Only the first row for a key sets its reference transaction code. Later rows keep that
      // first trx_code, so the reference stays stable across the queue.
      if (! isExistsRefTrxCode(params, thisRefMtrlCode)) {
        setRefTrxCode(params, thisRefMtrlCode, updRow.getString("trx_code"));
      }
      // 设置基准交易号
      String refTrxCode = getRefTrxCode(params, mtrlCode);
      updRow.setString("trx_type", trxType);
      updRow.setString("mtrl_code", mtrlCode);
      updRow.setString("store_code", storeCode);
      updRow.setNumeric("quantity", quantity);         // 数量
      updRow.setString("erp_lotno", erpLotno);         // erp 批号
      updRow.setString("sku_code", skuCode);           // SKU 编码
      // The queue row's mo_code comes from ref_code, not from the mo_code column used in the debug
      // logs above.
      updRow.setString("mo_code", cmbMnpoolRow.getString("ref_code"));
      updRow.setString("main_code", cmbMnpoolRow.getString("main_code"));
      // vm_mo_code is set only for complex work orders and is left absent otherwise.
      if (isComplexMo) {
        updRow.setString("vm_mo_code", params.getString("complex_mo_code"));
      }
      // This must follow the mo_code assignment, because the ERP work order is looked up from that
      // value.
      erpMoCode = getErpMo(params, updRow.getString("mo_code"));
      updRow.setString("erp_mo", erpMoCode);
      updRow.setString("to_store_code", toStoreCode);
      updRow.setString("to_org_code", toOrgCode);
      updRow.setObject("opt_src_type", params.getObject("opt_src_type"));         //  造单类型
      // 每个物料（组件）有一个独立的 ref_trx_code
      updRow.setString("ref_trx_code", refTrxCode);
      // The built row is expanded into queue rows and appended to params, so results from repeated
      // calls accumulate there.
      final List<DataRow> list = getMtrlOrComplexMtrlQueueResult(params, updRow);
      addQueueListToParams(params, list);
    }
  }

}
