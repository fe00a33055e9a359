/*
 * Handles outbound of containers counted by model quantity, against flow documents with
 * cont_mg_type 2 and flow_type 1. A params row is passed through every call.
 * checkSelectContFlowCode validates the document, and checkScanCode decides whether the scanned
 * text is a storage location or a model code. That decision is recorded as a scan_code-<type> key,
 * which later calls read through isScanCodeType. checkSelectStockRow re-reads the chosen stock
 * row, matches it against getMasContStockData, and stores def_flow_qty as the largest allowed
 * quantity. checkFlowQty bounds the entered qty by def_flow_qty, and saveData deducts that qty
 * from stock and writes the flow, log, total, queue and trans rows.
 */
package com.renvevex.ims.common.service.mas.contmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 容器无单无序列号出库
 */
public class MasContFlowOutByNotIdService extends BaseService {

    /**
     * Key of the raw scanned text. Suffixed with -storeloc_code or -cont_md_code, it also marks
     * which kind of scan was accepted.
     */
    private static final String SCAN_CODE = "scan_code";

    private static final String MAS_CONT_FLOW_MD_TABLE = "mas_cont_flow_md_table";

    private static final String MAS_CONT_STOCK_TABLE = "mas_cont_stock_table";

    private static final Long DEFAULT_MODEL_CHECK_TYPE = 9L;

    @Autowired
    private MasContFlowCommonService masContFlowCommonService;

    @MasterTransactional
    public void saveData(DataRow params) {
        DataTable dataTable = params.getObject(MAS_CONT_STOCK_TABLE, DataTable.class);
        // saveData consumes only the first stock row and the first detail row sent by the client.
        DataRow masStockRow = dataTable.get(0);
        DataTable masContFlowMdTable = params.getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        //单据明细
        DataRow contFlowDtRow = masContFlowMdTable.get(0);
        DataRow saveParams = DataRowImpl.create().addAll(params);
        // 操作人员
        saveParams.setObject("user_code", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "");
        // 操作时间
        saveParams.setObject("current_date", masterDaoHelper.getServerDateTime());
        // 业务事件编码
        saveParams.setObject("evt_code", "EVT_MAS0004");
        // 业务类型
        saveParams.setObject("trx_type", "MAS0004");
        // 操作来源类型
        saveParams.setObject("opt_src_type", 504);
        // 出入库类型
        saveParams.setInt("io_type", 2);
        // The location is taken from the stock row rather than from the scan, so a model-code scan
        // still records where the stock was taken from.
        saveParams.setObject("storeloc_code",masStockRow.getObject("storeloc_code"));
        // This operator-entered quantity is the one bounded by checkFlowQty. It is used for the
        // stock deduction, the detail update and the flow total alike.
        BigDecimal flowOutQty = saveParams.getNumeric("qty");
        //更新数量批表，商品数量-出库数量
        DataRow updateStockParams = masContFlowCommonService.getUpdateStockParams(saveParams, masStockRow);
        masterDaoHelper.updateTable("mas_cont_num_stock",updateStockParams);

        //插入流转批表
        DataRow insertLpnParams = masContFlowCommonService.getInsertFlowLpnParams(saveParams);
        masterDaoHelper.insertTable("mas_cont_flow_lpn", insertLpnParams);

        //更新单据明细
        DataRow updateFlowDtParams = masContFlowCommonService.getUpdateFlowDtParams(contFlowDtRow, flowOutQty);
        masterDaoHelper.updateTable("mas_cont_flow_dt", updateFlowDtParams);

        //更改单据
        DataRow updateContFlowParams = masContFlowCommonService.getUpdateContFlowParams(saveParams);
        masterDaoHelper.updateTable("mas_cont_flow", updateContFlowParams);

        //冗余字段插入, 插入日志表
        masContFlowCommonService.insertImsLog(updateContFlowParams);

        //插入单据日志表
        masContFlowCommonService.insertBsDocLog(saveParams, updateContFlowParams);

        //插入或更新LPN流转统计表
        masContFlowCommonService.insertOrUpdateFlowTotal(saveParams, flowOutQty);

        //插入队列表
        DataRow insertBsQueueParams = masContFlowCommonService.getInsertBsQueueParams(saveParams);
        masterDaoHelper.insertTable("bs_queue",insertBsQueueParams);

        //插入明细操作流转表
        DataRow insertMasTransParams = masContFlowCommonService.getInsertMasContTransParams(saveParams, insertBsQueueParams);
        // The queue row is inserted before the trans row is built, because
        // getInsertMasContTransParams takes it as input.
        masterDaoHelper.insertTable("mas_cont_trans", insertMasTransParams);
        //明细交易操作完成后，回填是否本次操作完成标志
        params.setString("current_complete_flag", BsUtils.convertBooleanToYN(NumberUtils.lessEqual(updateFlowDtParams.getNumeric("uncmp_qty"), BigDecimal.ZERO)));

        //前端需回填流转单状态
        DataRow masContFlowRow = checkHelper.checkData("mas_cont_flow", params, 1L);
        params.setInt("flow_audit_stat", masContFlowRow.getInt("flow_audit_stat"));

        params.setObject("cont_md_name", contFlowDtRow.getObject("cont_md_name"));
        params.setObject("cont_md_type", contFlowDtRow.getObject("cont_md_type"));

        //查询流转单是否还有明细未完成
        DataTable unCmpDt = getContFlowMdDt(params).getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        //缓存出库完成标志
        params.setString("out_by_num_cmp",BsUtils.convertBooleanToYN(unCmpDt.isEmpty()));
    }

    public void checkSelectContFlowCode(DataRow params){
        // 判断组织
        checkHelper.checkData("ims_org", params, DEFAULT_MODEL_CHECK_TYPE);

        // Sets the quantity-managed type before the check; these filters remain in params
        // afterwards.
        params.setInt("cont_mg_type", 2);
        params.setInt("flow_type", 1);
        DataRow masContFlowRow = checkHelper.checkData("mas_cont_flow", params, 513L);
        BsUtils.setColumnCodeAndValueFromRow(params, masContFlowRow,
                new String[]{"store_code","store_name","sup_code","sup_name","cust_code","cust_name","flow_audit_stat","flow_stat","close_by","third_type"});
    }

    public void checkSelectMdRow(DataRow selectRow){
        // Same base check type as elsewhere, ORed with 0x400L: 9 | 1024 = 1033.
        DataRow mdRow = checkHelper.checkData("mas_cont_md", selectRow, DEFAULT_MODEL_CHECK_TYPE | 0x400L);
        DataRow masContFlowMdRow = masContFlowCommonService.checkMasContFlowMdData(selectRow);

        BsUtils.setColumnCodeAndValueFromRow(selectRow,masContFlowMdRow,new String[]{"uncmp_qty","cmp_qty"});
        selectRow.setObject("flow_out_qty",masContFlowMdRow.getObject("qty"));
        selectRow.setObject("cont_md_name",mdRow.getObject("cont_md_name"));
    }

    public void checkSelectStockRow(DataRow params){
        // The location marker is tested first, so any params without it are treated as a
        // model-code scan.
        String scanType = isScanCodeType(params,"storeloc_code") ? "storeloc_code" : "cont_md_code";
        //前台缓存的批表
        DataTable dataTable = params.getObject(MAS_CONT_STOCK_TABLE, DataTable.class);

        DataRow selectRow = dataTable.get(0);
        String selectMdCode = selectRow.getString("cont_md_code");
        // The stock row is re-read from the table rather than trusted from the client's cached
        // copy.
        DataRow stockRow = checkHelper.checkData("mas_cont_num_stock",selectRow,1L);
        BigDecimal stockQty = stockRow.getNumeric("cont_qty");
        selectRow.setNumeric("stock_qty",stockQty);
        // The stock must belong to the document's store and have cont_stat 0.
        checkHelper.checkStat(stockRow,"cont_md_code","store_code", params.getString("store_code"));
        checkHelper.checkStat(stockRow,"cont_md_code","cont_stat",0);

        if ("storeloc_code".equals(scanType)){
            // For a location scan, the stock must sit at exactly the scanned location.
            checkHelper.checkStat(stockRow,"cont_md_code","storeloc_code", params.getString(SCAN_CODE));
        }

        // A location is validated only when the stock row has one.
        if (stockRow.existsAndNotEmpty("storeloc_code")){
            checkHelper.checkData("bs_storeloc",stockRow,1L);
        }

        // Only a stock quantity of zero or less reaches this check, which is given the value just
        // written to stock_qty.
        if (NumberUtils.lessEqual(stockQty, BigDecimal.ZERO)){
            checkHelper.checkStatNot(selectRow,"cont_md_code","stock_qty",String.valueOf(stockQty));
        }

        checkSelectMdRow(selectRow);

        //查询对应的LPN库存
        DataTable contStockData = getMasContStockData(params).getObject(MAS_CONT_STOCK_TABLE, DataTable.class);
        //防止商品交易后，库存LPN信息变更导致的找不到数据
        if (contStockData.isEmpty()){
            DataRow msgParams = DataRowImpl.create();
            msgParams.setString(scanType, params.getString(SCAN_CODE));
            String errorMsg = messageHelper.getAsFormat("mas.msg.1145",checkHelper.getColumnNameAndValue(msgParams, scanType));
            throw new BusinessException(errorMsg);
        }

        // A location scan can return several stock rows, so the one with the same num_stock_id as
        // the re-read stock row is picked.
        DataRow newSelectRow = contStockData.stream().filter(contStockRow -> stockRow.getString("num_stock_id").equals(contStockRow.getString("num_stock_id"))).findFirst().orElse(null);
        if (newSelectRow == null){
            String msg = checkHelper.getColumnNameAndValue(selectRow, new String[]{"org_code", "store_code", "cont_md_code"});
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.1145",msg));
        }

        // stockRow is added last, after the matched query row, so the re-read stock values are
        // applied after the query's values.
        selectRow.addAll(newSelectRow).addAll(stockRow);

        BigDecimal unCmpQty = selectRow.getNumeric("uncmp_qty");

        //计算默认出库数，取流转单未出库数量、LPN库存数量的最小值
        BigDecimal defFlowQty = NumberUtils.min(stockQty, unCmpQty);
        // A fractional minimum is cut with RoundingMode.DOWN to the scale of ColumnDescDef.INT.
        if (!CoreUtils.isInteger(String.valueOf(defFlowQty))){
            defFlowQty = defFlowQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
        }
        // checkFlowQty reads this value as its upper bound, so checkSelectStockRow must run first.
        params.setNumeric("def_flow_qty", defFlowQty);

        DataTable pdaContFlowDt = params.getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        DataTable masContFlowDt = getContFlowMdDt(params).getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        BusinessAssertion.isFalse(masContFlowDt.isEmpty(),messageHelper.get("common.not.data.operator"));
        // Marks, in the client's table, the detail row for the selected model.
        masContFlowCommonService.setRowNum(pdaContFlowDt,masContFlowDt,"cont_md_code",selectMdCode);

        params.setString("cont_md_code",selectMdCode);
    }

    public void checkScanCode(DataRow params){

        if (params.existsAndNotEmpty("store_code")){
            checkHelper.checkData("bs_store", params, 262145L);
        }

        // Trial lookups set storeloc_code or cont_md_code on a copy, so params keeps only the scan
        // marker set below.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        // 先校验是否是仓位
        checkParams.setString("storeloc_code", params.getString(SCAN_CODE));
        // Check type 0L can return null, and null here means the scan is not a storage location.
        DataRow blindRow = checkHelper.checkData("bs_storeloc", checkParams, 0L);
        if(blindRow != null) {
            // Both a disabled location and an is_swh_loc location are rejected before the scan is
            // accepted.
            if ("n".equals(blindRow.getString("is_valid"))) {
                throw new BusinessException(checkHelper.getColumnNotEnableMsg(blindRow,
                        new String[] {"org_code", "store_code", "storeloc_code"}));
            }
            //如果是盘盈仓位则不允许交易
            if ("y".equals(blindRow.getString("is_swh_loc"))){
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0201",blindRow.getString("storeloc_code")));
            }
            setScanCodeTypeValue(params,"storeloc_code");
        } else {
            //不是仓位，就是商品
            checkParams.setString("cont_md_code", params.getString(SCAN_CODE));
            DataRow contMdRow = checkHelper.checkData("mas_cont_md", checkParams, 0L);
            //商品编码也未找到，则抛出异常
            if (contMdRow == null) {
                throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org",
                        messageHelper.get("mas.msg.0787") , params.getString(SCAN_CODE), params.getString("org_code")));
            }
            // Validates the model and its open flow detail on the copy. The quantities it fills in
            // are not kept in params.
            checkSelectMdRow(checkParams);
            setScanCodeTypeValue(params,"cont_md_code");
        }
    }

    public void checkFlowQty(DataRow params){
        // The entered qty is bounded below by 1 and above by the def_flow_qty that
        // checkSelectStockRow computed.
        checkHelper.checkNumberDataRow(params, "qty",
                34817L,
                BigDecimal.ONE, params.getNumeric("def_flow_qty"));
    }

    public DataRow getContFlowMdDt(DataRow params){
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code","cont_flow_code"});
        queryParams.setInt("cont_mg_type", 2);//无单管理 无序列号
        queryParams.setInt("flow_type", 1);//出库
        DataTable masContFlowMdTable = masContFlowCommonService.getContFlowMdDt(queryParams);

        DataRow result = DataRowImpl.create();
        result.setObject(MAS_CONT_FLOW_MD_TABLE,masContFlowMdTable);
        return result;
    }

    public DataRow getMasContStockData(DataRow params){
        // Lists stock with positive quantity and cont_stat 0 in the given store and org. Rows are
        // limited to valid models of mg type 2 that still have an open quantity on the given
        // document. Models and details are joined on model code and org.
        String querySql = " select s.cont_md_code,s.cont_qty,s.storeloc_code,m.cont_md_name,m.cont_md_type, \n" +
                "d.uncmp_qty ,d.qty flow_out_qty,d.cmp_qty,d.org_code,d.cont_flow_code, \n" +
                "s.cont_qty stock_qty,s.store_code,s.num_stock_id  \n" +
                "from mas_cont_num_stock s \n" +
                "join mas_cont_md m on m.cont_md_code =s.cont_md_code and m.org_code =s.org_code \n" +
                "join mas_cont_flow_dt d on d.cont_md_code =s.cont_md_code and d.org_code =s.org_code \n" +
                "where d.cont_flow_code =:cont_flow_code \n" +
                "and d.uncmp_qty > 0 \n" +
                "and s.store_code =:store_code \n" +
                "and s.org_code =:org_code \n" +
                "and m.cont_mg_type= 2 \n" +
                "and m.is_valid='y' \n" +
                "and s.cont_qty > 0 and s.cont_stat=0 \n" ;

        // The scan filter is set on a copy, so params does not gain storeloc_code or cont_md_code
        // here.
        DataRow queryParams = DataRowImpl.create().addAll(params);
        //扫仓位 仓库+仓位查询
        if (isScanCodeType(params,"storeloc_code")){
            queryParams.setString("storeloc_code", params.getString(SCAN_CODE));
            querySql += "and s.storeloc_code =:storeloc_code \n";
        } else {
            //扫产品 按产品查询
            queryParams.setString("cont_md_code", params.getString(SCAN_CODE));
            querySql += "and s.cont_md_code=:cont_md_code \n";
        }

        DataRow result = DataRowImpl.create();
        result.setObject(MAS_CONT_STOCK_TABLE,masterDaoHelper.select(querySql,queryParams));
        return result;
    }

    public void setScanCodeTypeValue(DataRow params,String type){
        // The marker stores the scanned text under scan_code-storeloc_code or
        // scan_code-cont_md_code. isScanCodeType only checks whether that key is present and not
        // empty.
        params.setString(SCAN_CODE+"-"+type, params.getString(SCAN_CODE));
    }

    public boolean isScanCodeType(DataRow params,String type){
        return params.existsAndNotEmpty(SCAN_CODE+"-"+type);
    }

}
