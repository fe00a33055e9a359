/*
 * Records a container flow-back, in which containers come back in (flow_type 2, cont_mg_type 2)
 * against an audited container flow document. The check methods run as a scan sequence over one
 * shared params DataRow, and each step leaves fields in it for the next. For example,
 * checkScanContMdCode stores def_flow_qty, which checkFlowQty then uses as the upper bound.
 * saveData then adjusts number stock, writes the LPN row, detail, header, logs, totals, queue and
 * transaction rows in one transaction. It finally writes completion flags back into the caller's
 * params.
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

public class MasContFlowBackByNotIdService extends BaseService {
    /**
     * Check mode passed to checkHelper.checkData for the org lookup; the model and storeloc
     * lookups OR it with 0x400.
     */
    private static final Long DEFAULT_MODEL_CHECK_TYPE = 9L;

    /**
     * Key under which the scanned detail table and the result of getContFlowMdDt travel inside a
     * DataRow.
     */
    private static final String MAS_CONT_FLOW_MD_TABLE = "mas_cont_flow_md_table";

    @Autowired
    private MasContFlowCommonService masContFlowCommonService;

    /**
     * Runs in one master transaction, so if a later insert or check throws, the stock, detail and
     * header changes made earlier roll back with it.
     */
    @MasterTransactional
    public void saveData(DataRow params) {
        // The first cached detail row is the pre-update state; its uncmp_qty and cmp_qty become
        // the old values in the detail update, so the table must hold at least one row.
        DataRow contFlowDtRow = params.getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class).get(0);
        // Event and user fields go on a copy, so the caller's params only receive the result flags
        // set at the end.
        DataRow saveParams = DataRowImpl.create().addAll(params);
        // Falls back to an empty user code when no user is logged in.
        saveParams.setObject("user_code", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "");
        saveParams.setObject("current_date", masterDaoHelper.getServerDateTime());
        saveParams.setObject("evt_code", "EVT_MAS0005");
        saveParams.setObject("trx_type", "MAS0005");
        saveParams.setObject("opt_src_type", 505);
        // io_type 1 is later copied into the mas_cont_trans row by getInsertMasContTransParams.
        saveParams.setInt("io_type", 1);
        saveParams.setInt("loc_stat", 1);
        BigDecimal flowInQty = saveParams.getNumeric("qty");
        DataRow stockRow = getStockRow(saveParams);
        // With no open stock row, a new one starts at qty; otherwise qty is added, for example
        // cont_qty 10 plus qty 3 gives 13, with num_stock_id and the old cont_qty recorded as old
        // values.
        if (stockRow == null) {
            DataRow insertRow = BsUtils.deepCopyColumnValueRow(saveParams, new String[]{"org_code", "cont_md_code", "store_code", "storeloc_code"});
            insertRow.setInt("cont_stat", 0);
            insertRow.setNumeric("cont_qty", saveParams.getNumeric("qty"));
            insertRow.setString("num_stock_id", uuidHelper.next());
            masterDaoHelper.insertTable("mas_cont_num_stock", insertRow);
        } else {
            DataRow updateRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, stockRow, new String[]{"num_stock_id", "cont_qty"});
            updateRow.setNumeric("cont_qty", NumberUtils.add(stockRow.getNumeric("cont_qty"), flowInQty));
            masterDaoHelper.updateTable("mas_cont_num_stock", updateRow);
        }

        DataRow insertLpnParams = this.masContFlowCommonService.getInsertFlowLpnParams(saveParams);
        masterDaoHelper.insertTable("mas_cont_flow_lpn", insertLpnParams);

        // With uncmp_qty 5, cmp_qty 2 and qty 3, the detail becomes uncmp_qty 2 and cmp_qty 5.
        DataRow updateFlowDtParams = this.masContFlowCommonService.getUpdateFlowDtParams(contFlowDtRow, flowInQty);
        masterDaoHelper.updateTable("mas_cont_flow_dt", updateFlowDtParams);

        // Must follow the detail update, because getUpdateContFlowParams re-queries details with
        // uncmp_qty > 0, and closes the header when none remain.
        DataRow updateContFlowParams = this.masContFlowCommonService.getUpdateContFlowParams(saveParams);
        masterDaoHelper.updateTable("mas_cont_flow", updateContFlowParams);

        // insertBsDocLog writes only when the header update carries a status change.
        this.masContFlowCommonService.insertImsLog(updateContFlowParams);
        this.masContFlowCommonService.insertBsDocLog(saveParams, updateContFlowParams);
        // Adds qty to flow_in_qty unless saveParams carries flow_type 1.
        this.masContFlowCommonService.insertOrUpdateFlowTotal(saveParams, flowInQty);

        // The queue row is built first because the transaction row copies trx_code, trx_seq,
        // trx_type and trx_date from it.
        DataRow insertBsQueueParams = this.masContFlowCommonService.getInsertBsQueueParams(saveParams);
        masterDaoHelper.insertTable("bs_queue", insertBsQueueParams);

        DataRow insertMasTransParams = this.masContFlowCommonService.getInsertMasContTransParams(saveParams, insertBsQueueParams);
        masterDaoHelper.insertTable("mas_cont_trans", insertMasTransParams);
        // Y when this model's remaining uncmp_qty has dropped to zero or below.
        params.setString("current_complete_flag", BsUtils.convertBooleanToYN(NumberUtils.lessEqual(updateFlowDtParams.getNumeric("uncmp_qty"), BigDecimal.ZERO)));
        // Reloads the header so the caller sees its current flow_audit_stat, which is 3 when this
        // save closed the flow.
        DataRow masContFlowRow = checkHelper.checkData("mas_cont_flow", params, 1L);
        params.setInt("flow_audit_stat", masContFlowRow.getInt("flow_audit_stat"));
        params.setObject("cont_md_name", contFlowDtRow.getObject("cont_md_name"));
        params.setObject("cont_md_type", contFlowDtRow.getObject("cont_md_type"));
        DataTable unCmpDt = getContFlowMdDt(params).getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        // Y when the flow has no open detail lines left.
        params.setString("out_by_num_cmp", BsUtils.convertBooleanToYN(unCmpDt.isEmpty()));
    }

    /**
     * Forces cont_mg_type 2 and flow_type 2 into params before loading the header, so the check
     * only matches flow-back documents. The header fields are then copied into params for the
     * later steps and for saveData.
     */
    public void checkSelectContFlowCode(DataRow params) {
        checkHelper.checkData("ims_org", params, DEFAULT_MODEL_CHECK_TYPE.longValue());
        params.setInt("cont_mg_type", 2);
        params.setInt("flow_type", 2);
        DataRow masContFlowRow = checkHelper.checkData("mas_cont_flow", params, 513L);
        BsUtils.setColumnCodeAndValueFromRow(params, masContFlowRow, new String[]{"store_code", "store_name", "sup_code", "sup_name", "cust_code", "cust_name", "flow_audit_stat", "flow_stat", "close_by", "third_type"});
    }

    public void checkSelectMdRow(DataRow selectRow) {
        // Model and flow detail are both validated, then the detail's qty is exposed as
        // flow_in_qty next to its uncmp_qty and cmp_qty.
        DataRow mdRow = checkHelper.checkData("mas_cont_md", selectRow, DEFAULT_MODEL_CHECK_TYPE.longValue() | 0x400L);
        DataRow masContFlowMdRow = this.masContFlowCommonService.checkMasContFlowMdData(selectRow);
        BsUtils.setColumnCodeAndValueFromRow(selectRow, masContFlowMdRow, new String[]{"uncmp_qty", "cmp_qty"});
        selectRow.setObject("flow_in_qty", masContFlowMdRow.getObject("qty"));
        selectRow.setObject("cont_md_name", mdRow.getObject("cont_md_name"));
    }

    public void checkScanContMdCode(DataRow params) {
        // The store is validated only when a store_code was supplied.
        if (params.existsAndNotEmpty("store_code")) {
            checkHelper.checkData("bs_store", params, 262145L);
        }
        checkHelper.checkData("mas_cont_md", params, DEFAULT_MODEL_CHECK_TYPE.longValue() | 0x400L);
        DataRow masContFlowMdRow = this.masContFlowCommonService.checkMasContFlowMdData(params);
        String scanMdCode = params.getString("cont_md_code");
        // The default quantity is the smaller of the outstanding flowed-out balance and the
        // detail's uncmp_qty, for example min(3, 4) = 3.
        BigDecimal diffFlowQty = getDiffFlowQty(params);
        BigDecimal unCmpQty = masContFlowMdRow.getNumeric("uncmp_qty");
        BigDecimal defFlowQty = NumberUtils.min(new BigDecimal[]{diffFlowQty, unCmpQty});
        // A fractional result is truncated toward zero to the scale of the INT column description.
        if (!CoreUtils.isInteger(String.valueOf(defFlowQty))) {
            defFlowQty = defFlowQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
        }
        params.setNumeric("def_flow_qty", defFlowQty);
        DataTable pdaContFlowDt = params.getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        DataTable masContFlowDt = getContFlowMdDt(params).getObject(MAS_CONT_FLOW_MD_TABLE, DataTable.class);
        // Rejects the scan when the flow has no open detail lines. setRowNum then places the
        // scanned model's row, with its position, into the scanned table.
        BusinessAssertion.isFalse(masContFlowDt.isEmpty(), this.messageHelper.get("common.not.data.operator"));
        this.masContFlowCommonService.setRowNum(pdaContFlowDt, masContFlowDt, "cont_md_code", scanMdCode);
    }

    public void checkFlowQty(DataRow params) {
        // qty must lie between 1 and def_flow_qty, so checkScanContMdCode must have run first.
        checkHelper.checkNumberDataRow(params, "qty", 34817L, BigDecimal.ONE, params.getNumeric("def_flow_qty"));
    }

    public void checkScanStoreLocCode(DataRow params) {
        // The check runs on a copy, so anything checkData writes stays out of params.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        checkHelper.checkData("bs_storeloc", checkParams, DEFAULT_MODEL_CHECK_TYPE.longValue() | 0x400L);
    }

    /**
     * Only org_code and cont_flow_code are taken from params. With flow_type 2, the detail qty
     * comes back aliased as flow_in_qty.
     */
    public DataRow getContFlowMdDt(DataRow params) {
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "cont_flow_code"});
        queryParams.setInt("cont_mg_type", 2);
        queryParams.setInt("flow_type", 2);
        DataTable masContFlowMdTable = this.masContFlowCommonService.getContFlowMdDt(queryParams);
        DataRow result = DataRowImpl.create();
        result.setObject(MAS_CONT_FLOW_MD_TABLE, masContFlowMdTable);
        return result;
    }

    /**
     * Matches only open stock rows (cont_stat 0). A missing or empty storeloc_code matches rows
     * whose storeloc_code is null rather than any location.
     */
    public DataRow getStockRow(DataRow params) {
        StringBuilder querySql = new StringBuilder();
        querySql.append("select num_stock_id,org_code,store_code,storeloc_code,cont_md_code,cont_qty,cont_stat \n");
        querySql.append("from mas_cont_num_stock \n");
        querySql.append("where org_code =:org_code and store_code =:store_code and cont_md_code =:cont_md_code \n");
        querySql.append("and cont_stat = 0 \n");
        if (params.existsAndNotEmpty("storeloc_code")) {
            querySql.append("and storeloc_code = :storeloc_code \n");
        } else {
            querySql.append("and storeloc_code is null \n");
        }
        return this.masterDaoHelper.selectOne(querySql.toString(), params);
    }

    /**
     * Supplier and customer filters match null when absent. codeMsg keeps the label of the last
     * one present, so the customer wins when both are set.
     */
    private BigDecimal getDiffFlowQty(DataRow params) {
        String codeMsg = "";
        StringBuilder querySql = new StringBuilder();
        querySql.append("select sum(flow_in_qty) flow_in_qty_s,sum(flow_out_qty) flow_out_qty_s   \n");
        querySql.append("from mas_cont_flow_total \n");
        querySql.append("where org_code =:org_code and cont_md_code =:cont_md_code \n");
        if (params.notExistsOrIsEmpty("sup_code")) {
            querySql.append("and sup_code is null \n");
        } else {
            codeMsg = this.checkHelper.getColumnNameAndValue(params, "sup_code");
            querySql.append("and sup_code =:sup_code \n");
        }
        if (params.notExistsOrIsEmpty("cust_code")) {
            querySql.append("and cust_code is null \n");
        } else {
            codeMsg = this.checkHelper.getColumnNameAndValue(params, "cust_code");
            querySql.append(" and cust_code =:cust_code \n");
        }
        DataRow totalRow = this.masterDaoHelper.selectOne(querySql.toString(), params);
        BigDecimal inQty = (totalRow == null) ? BigDecimal.ZERO : totalRow.getNumeric("flow_in_qty_s");
        BigDecimal outQty = (totalRow == null) ? BigDecimal.ZERO : totalRow.getNumeric("flow_out_qty_s");
        // nothing left to take back when the flowed-in total already covers the flowed-out total
        if (NumberUtils.lessEqual(outQty, inQty)) {

            String contMdCode = params.getString("cont_md_code");
            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.1149", new Object[]{contMdCode, codeMsg}));
        }

        // Outstanding balance is out minus in, for example 8 flowed out and 5 flowed in leaves 3
        // that can still come back.
        return NumberUtils.subtract(outQty, inQty).max(BigDecimal.ZERO);
    }
}
