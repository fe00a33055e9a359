/*
 * Shared helpers for container flows: querying open detail lines, validating one detail, building
 * the insert and update rows that callers pass to masterDaoHelper, and writing logs and running
 * totals. Update rows carry prior values through setOldColumnCodeAndValueFromRow alongside the new
 * ones. Direction follows flow_type, where 1 means out and any other value is treated as in for
 * the running totals. getContFlowMdDt also decides, inside getUpdateContFlowParams, whether a flow
 * has finished.
 */
package com.renvevex.ims.common.service.mas.contmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class MasContFlowCommonService extends BaseService {

    @Autowired
    private BsService bsService;

    /**
     * Returns only detail lines with uncmp_qty > 0, on valid models, under headers with
     * flow_audit_stat 2. The qty column is aliased flow_out_qty for flow_type 1, flow_in_qty for
     * 2, and left as qty otherwise. The cont_mg_type and flow_type filters apply only when those
     * fields are present.
     */
    public DataTable getContFlowMdDt(DataRow params) {
        StringBuilder querySql = new StringBuilder();
        querySql.append(
                "select a.org_code,a.cont_flow_code, \n");
        querySql.append(
                "b.cont_md_name, b.cont_md_type,b.cont_mg_type, \n");
        querySql.append(
                "d.cont_md_code,d.uncmp_qty,d.cmp_qty \n");
        if (params.existsAndNotEmpty("flow_type")) {
            int flowType = params.getInt("flow_type");
            if (1 == flowType) {
                querySql.append(",d.qty flow_out_qty \n");
            } else if (2 == flowType) {
                querySql.append(",d.qty flow_in_qty \n");
            } else {
                querySql.append(",d.qty \n");
            }
        } else {
            querySql.append(",d.qty \n");
        }
        querySql.append("from mas_cont_flow_dt d \n");
        querySql.append("join mas_cont_flow a on a.cont_flow_code =d.cont_flow_code and a.org_code =d.org_code \n");
        querySql.append("inner join mas_cont_md b on d.org_code=b.org_code and d.cont_md_code=b.cont_md_code \n");
        querySql.append("where d.org_code=:org_code \n");
        querySql.append("and d.cont_flow_code =:cont_flow_code \n");
        querySql.append("and d.uncmp_qty > 0 \n");
        querySql.append("and b.is_valid = 'y' \n");
        if (params.existsAndNotEmpty("cont_mg_type")) {
            querySql.append("and b.cont_mg_type =:cont_mg_type \n");
        }
        if (params.existsAndNotEmpty("flow_type")) {
            querySql.append("and a.flow_type =:flow_type \n");
        }
        querySql.append("and a.flow_audit_stat = 2 \n");

        return this.masterDaoHelper.select(querySql.toString(), params);
    }

    /**
     * Loads the detail row with check mode 0. It fails with mas.msg.1142 when the row is missing
     * and with mas.msg.0826 when its uncmp_qty is zero or below; otherwise it returns the row.
     */
    public DataRow checkMasContFlowMdData(DataRow selectRow) {
        String flowCode = selectRow.getString("cont_flow_code");
        String contMdCode = selectRow.getString("cont_md_code");
        DataRow flowDt = checkHelper.checkData("mas_cont_flow_dt", selectRow, 0L);
        BusinessAssertion.isNotNull(flowDt, this.messageHelper.getAsFormat("mas.msg.1142", new Object[]{contMdCode, flowCode}));

        BigDecimal unCmpQty = flowDt.getNumeric("uncmp_qty");
        if (NumberUtils.lessEqual(unCmpQty, BigDecimal.ZERO)) {

            throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0826", new Object[]{contMdCode}));
        }
        return flowDt;
    }

    /**
     * doc_code falls back to the old value when the update row has no new cont_flow_code.
     */
    public void insertImsLog(DataRow updateParams) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "cont_flow_code"));
        this.masterDaoHelper.insertImsLog(logParams);
    }

    public void insertBsDocLog(DataRow saveParams, DataRow updateParams) {
        // A document log is written only when the header update changes flow_audit_stat or
        // flow_stat.
        if (updateParams.existsAndNotEmpty("flow_audit_stat") || updateParams.existsAndNotEmpty("flow_stat")) {
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
            bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
            bsLogDto.getBody().setDate("evt_date", this.masterDaoHelper.getServerDateTime());
            bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "cont_flow_code"));
            bsLogDto.getBody().setInt("doc_src_type", 2);
            bsLogDto.add("mas_cont_flow").addAll(updateParams);
            this.bsService.insertBsDocLog(bsLogDto);
        }
    }

    /**
     * Running totals are keyed by org, model, supplier and customer, where an absent supplier or
     * customer matches null. An existing row with flow_in_qty 5 and flowQty 3 becomes 8. Otherwise
     * a new row starts at flowQty in the chosen column.
     */
    public void insertOrUpdateFlowTotal(DataRow saveParams, BigDecimal flowQty) {
        StringBuilder querySql = new StringBuilder();
        querySql.append("select cont_flow_total_id,flow_out_qty,flow_in_qty  \n");
        querySql.append("from mas_cont_flow_total \n");
        querySql.append("where org_code =:org_code and cont_md_code =:cont_md_code \n");
        if (saveParams.notExistsOrIsEmpty("sup_code")) {
            querySql.append("and sup_code is null \n");
        } else {
            querySql.append("and sup_code =:sup_code \n");
        }
        if (saveParams.notExistsOrIsEmpty("cust_code")) {
            querySql.append("and cust_code is null \n");
        } else {
            querySql.append(" and cust_code =:cust_code \n");
        }
        DataRow totalRow = this.masterDaoHelper.selectOne(querySql.toString(), saveParams);
        String updateCode = (saveParams.getInt("flow_type") == 1) ? "flow_out_qty" : "flow_in_qty";
        if (totalRow == null) {
            DataRow insertTotalRow = BsUtils.deepCopyColumnValueRow(saveParams, new String[]{"org_code", "third_type", "sup_code", "cust_code"});
            insertTotalRow.setString("cont_flow_total_id", this.uuidHelper.next());
            insertTotalRow.setString("cont_md_code", saveParams.getString("cont_md_code"));
            insertTotalRow.setNumeric(updateCode, flowQty);
            this.masterDaoHelper.insertTable("mas_cont_flow_total", insertTotalRow);
        } else {
            DataRow updateTotalParams = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateTotalParams, totalRow, new String[]{"cont_flow_total_id", updateCode});
            updateTotalParams.setNumeric(updateCode, NumberUtils.add(totalRow.getNumeric(updateCode), flowQty));
            this.masterDaoHelper.updateTable("mas_cont_flow_total", updateTotalParams);
        }
    }

    /**
     * Requeries details with only org_code and cont_flow_code, so no flow_type or cont_mg_type
     * filter applies. With no open lines left, the header gets flow_audit_stat 3, close_by and
     * close_date, and flow_stat 3 unless it already has it. Otherwise flow_stat moves to 2 if not
     * already 2. saveParams also receives flow_audit_stat 3 when closing.
     */
    public DataRow getUpdateContFlowParams(DataRow saveParams) {
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(saveParams, new String[]{"org_code", "cont_flow_code"});
        DataTable masContFlowDt = getContFlowMdDt(queryParams);
        DataRow updateParams = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, saveParams, new String[]{"org_code", "cont_flow_code"});
        if (masContFlowDt.isEmpty()) {
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, saveParams, new String[]{"flow_audit_stat", "close_by"});
            updateParams.setInt("flow_audit_stat", 3);
            updateParams.setObject("close_by", saveParams.getObject("user_code"));
            updateParams.setObject("close_date", saveParams.getObject("current_date"));
            saveParams.setInt("flow_audit_stat", 3);
            if (saveParams.getInt("flow_stat") != 3) {
                updateParams.setInt("old_flow_stat", saveParams.getInt("flow_stat"));
                updateParams.setInt("flow_stat", 3);
            }
        } else if (saveParams.getInt("flow_stat") != 2) {
            updateParams.setInt("old_flow_stat", saveParams.getInt("flow_stat"));
            updateParams.setInt("flow_stat", 2);
        }
        return updateParams;
    }

    /**
     * With uncmp_qty 5, cmp_qty 2 and a quantity of 3, the result is uncmp_qty 2 and cmp_qty 5.
     * The old values are kept for the update; the quantity is not bounded here.
     */
    public DataRow getUpdateFlowDtParams(DataRow oldContFlowDtRow, BigDecimal flowOutQty) {
        DataRow updateParams = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, oldContFlowDtRow, new String[]{"org_code", "cont_flow_code", "cont_md_code"});
        BigDecimal oldUnCmpQty = oldContFlowDtRow.getNumeric("uncmp_qty");
        BigDecimal oldCmpQty = oldContFlowDtRow.getNumeric("cmp_qty");
        updateParams.setObject("old_uncmp_qty", oldUnCmpQty);
        updateParams.setObject("old_cmp_qty", oldCmpQty);
        updateParams.setNumeric("uncmp_qty", NumberUtils.subtract(oldUnCmpQty, flowOutQty));
        updateParams.setNumeric("cmp_qty", NumberUtils.add(oldCmpQty, flowOutQty));
        return updateParams;
    }

    /**
     * A missing cont_code becomes an empty string, and each call draws a fresh flow_lpn_id.
     */
    public DataRow getInsertFlowLpnParams(DataRow saveParams) {
        DataRow insertParams = BsUtils.deepCopyColumnValueRow(saveParams,
                new String[]{"org_code", "cont_flow_code", "cont_md_code", "storeloc_code"});
        insertParams.setNumeric("cont_qty", saveParams.getNumeric("qty"));
        insertParams.setString("cont_code", DataRowUtils.getStringOrDef(saveParams, "cont_code", ""));
        insertParams.setString("flow_lpn_id", this.uuidHelper.next());
        return insertParams;
    }

    /**
     * The new cont_qty is the stock row's stock_qty minus saveParams qty. The identifying columns
     * and the prior cont_qty are recorded as old values.
     */
    public DataRow getUpdateStockParams(DataRow saveParams, DataRow masStockRow) {
        BigDecimal oldContQty = masStockRow.getNumeric("stock_qty");
        BigDecimal flowOutQty = saveParams.getNumeric("qty");

        DataRow updateStockParams = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(updateStockParams, masStockRow, new String[]{"num_stock_id", "store_code", "cont_md_code", "cont_qty", "storeloc_code"});

        updateStockParams.setNumeric("cont_qty", NumberUtils.subtract(oldContQty, flowOutQty));
        return updateStockParams;
    }

    /**
     * Maps the flow onto a queue row: the model code becomes mtrl_code, cont_code becomes lpn, and
     * the flow code becomes ref_trx_code. trx_code, trx_seq and queue_inc are then filled in.
     */
    public DataRow getInsertBsQueueParams(DataRow saveParams) {
        DataRow insertParams = BsUtils.deepCopyColumnValueRow(saveParams, new String[]{"trx_type", "store_code", "opt_src_type", "sup_code", "cust_code", "org_code"});
        insertParams.setObject("trx_date", saveParams.getObject("current_date"));
        insertParams.setObject("trx_by", saveParams.getObject("user_code"));
        insertParams.setNumeric("quantity", saveParams.getNumeric("qty"));
        insertParams.setString("mtrl_code", saveParams.getString("cont_md_code"));
        insertParams.setString("lpn", DataRowUtils.getStringOrDef(saveParams, "cont_code", ""));
        insertParams.setString("ref_trx_code", saveParams.getString("cont_flow_code"));
        setTrxCodeAndTrxSeq(insertParams);
        return insertParams;
    }

    /**
     * Shares trx_code, trx_seq, trx_type, trx_date and store_code with the queue row built by
     * getInsertBsQueueParams. qty defaults to zero when missing.
     */
    public DataRow getInsertMasContTransParams(DataRow saveParams, DataRow insertBsQueueParams) {
        DataRow insertParams = BsUtils.deepCopyColumnValueRow(insertBsQueueParams, new String[]{"org_code", "trx_code", "trx_seq", "trx_type", "trx_date", "store_code"});
        insertParams.setObject("io_type", saveParams.getObject("io_type"));
        insertParams.setString("cont_md_code", saveParams.getString("cont_md_code"));
        insertParams.setString("cont_code", DataRowUtils.getStringOrDef(saveParams, "cont_code", ""));
        insertParams.setNumeric("qty", DataRowUtils.getNumericOrDef(saveParams, "qty", BigDecimal.ZERO));
        insertParams.setString("src_trx_code", saveParams.getString("cont_flow_code"));
        return insertParams;
    }

    /**
     * Finds the first row in lastDataTable whose columnCode equals val and gives it a 1-based
     * position, for example "3" for the third row. It then replaces the first row of
     * cacheDataTable with that row. Nothing changes when no row matches.
     */
    public void setRowNum(DataTable cacheDataTable, DataTable lastDataTable, String columnCode, String val) {
        int rownum = 1;
        for (DataRowImpl row : lastDataTable.getRows()) {
            if (row.getString(columnCode).equals(val)) {
                cacheDataTable.remove(0);
                row.setString("rownum", String.valueOf(rownum));
                cacheDataTable.add(row);
                break;
            }
            rownum++;
        }
    }

    /**
     * trx_code comes from the BS_TRX_CODE numbering rule for the org, trx_seq is fixed at 1, and
     * queue_inc is drawn from the queue_inc sequence.
     */
    private void setTrxCodeAndTrxSeq(DataRow insertBsQueueRow) {
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", insertBsQueueRow.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = this.bsService.createCode(codeParams);
        insertBsQueueRow.setObject("trx_code", trxCode);
        insertBsQueueRow.setInt("trx_seq", 1);
        insertBsQueueRow.setLong("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
    }
}
