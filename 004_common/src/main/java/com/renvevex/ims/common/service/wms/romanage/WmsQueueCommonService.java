/*
 * Builds and inserts stock transaction rows into bs_queue, bs_mtrl_tran and bs_storeloc_tran.
 * insertBsQueueDto copies a fixed set of columns and overlays caller values. It then passes the
 * row to getMtrlOrComplexMtrlQueueResult, which fills defaults and expands a complex material into
 * one row per component. The params row passed alongside acts as a per-call cache: transaction
 * codes, sequence counters and component tables are stored there under keys suffixed with the
 * material code. Repeated calls with the same params therefore share one code per material and get
 * rising sequence numbers. saveVmStock uses this to move an over quantity into a virtual store.
 */
package com.renvevex.ims.common.service.wms.romanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsQueueCommonService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private WmsStrategyService wmsStrategyService;

    /**
     * Changes queueRow in place. A plain material returns a one-element list holding queueRow
     * itself; a complex material returns one new row per component, each copied from queueRow.
     */
    public List<DataRow> getMtrlOrComplexMtrlQueueResult(DataRow params, DataRow queueRow) {
        List<DataRow> resultList = new ArrayList<DataRow>();

        // quantity is read before expansion because each component row scales it by its board_qty.
        String orgCode = this.checkHelper.checkParamsAndGetValue(queueRow, "org_code", 3L, String.class);
        String mtrlCode = this.checkHelper.checkParamsAndGetValue(queueRow, "mtrl_code", 3L, String.class);
        BigDecimal quantity = this.checkHelper.checkParamsAndGetValue(queueRow, "quantity", 3L, BigDecimal.class);
        this.checkHelper.checkParams(queueRow, "trx_type", 3L);
        this.checkHelper.checkParams(queueRow, "opt_src_type", 5L);

        String userCode = this.requestHelper.getUser().getUserCode();
        Date curDate = this.masterDaoHelper.getServerDateTime();
        // Defaults only fill missing values, so any value the caller supplied is kept.
        if (queueRow.notExistsOrIsNull("trx_date")) {
            queueRow.setObject("trx_date", curDate);
        }

        if (queueRow.notExistsOrIsEmpty("trx_by")) {
            queueRow.setObject("trx_by", userCode);
        }
        if (queueRow.notExistsOrIsEmpty("trx_post")) {
            queueRow.setObject("trx_post", "n");
        }
        if (queueRow.notExistsOrIsNull("post_num")) {
            queueRow.setObject("post_num", 0);
        }
        if (queueRow.notExistsOrIsEmpty("is_del")) {
            queueRow.setObject("is_del", "n");
        }
        if (queueRow.notExistsOrIsNull("o_inf_type")) {
            queueRow.setObject("o_inf_type", 1);
        }
        if (queueRow.notExistsOrIsNull("ref_trx_seq")) {
            queueRow.setObject("ref_trx_seq", 0);
        }
        if (queueRow.notExistsOrIsNull("merge_qty")) {
            queueRow.setObject("merge_qty", 0);
        }

        // mn_code is removed here, so it never reaches the bs_queue insert, including in component
        // copies.
        queueRow.remove("mn_code");
        // mo_code and pmn_code are mutually exclusive
        if (queueRow.existsAndNotEmpty("mo_code")) {
            queueRow.setObject("pmn_code", null);
        }

        if (queueRow.existsAndNotEmpty("pmn_code")) {
            queueRow.setObject("mo_code", null);
        }

        // take rma_code from the LPN attributes when not given
        if (queueRow.notExists("rma_code") && queueRow.existsAndNotEmpty("lpn_id")) {
            String sql = "select lpnattr_value from bs_lpn_attr where lpn_id =:lpn_id and lpnattr_type = 1";
            DataRow rmaLpnStockRow = this.masterDaoHelper.selectOne(sql, queueRow);
            if (rmaLpnStockRow != null) {
                queueRow.setString("rma_code", this.getStringOrDefaultBlank(rmaLpnStockRow, "lpnattr_value"));
            }
        }


        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", queueRow.getString("org_code"));
        selParams.setString("complex_mtrl_code", queueRow.getString("mtrl_code"));
        // The component table is cached in params per material, so a repeat for the same material
        // reuses it without querying.
        DataTable complexDataTable = this.getComplexMtrlRows(params, selParams);
        // not a complex material: queue the row as it is
        if (complexDataTable.isEmpty()) {
            // Each value is generated only when missing. The code and sequence come from the
            // params cache, so they are shared with earlier rows for the same material.
            if (queueRow.notExistsOrIsEmpty("queue_inc")) {
                queueRow.setObject("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
            }
            if (queueRow.notExistsOrIsEmpty("trx_code")) {
                queueRow.setObject("trx_code", this.getMtrlTrxCode(params, mtrlCode, orgCode));
            }
            if (queueRow.notExistsOrIsNull("trx_seq")) {
                queueRow.setObject("trx_seq", this.getMtrlTrxSeq(params, mtrlCode));
            }
            resultList.add(queueRow);
            return resultList;
        }

        // complex material: one queue row per component, quantity scaled by board_qty
        for (DataRowImpl complexRow : (List<DataRowImpl>) (List) complexDataTable.getRows()) {
            DataRow newQueueRow = DataRowImpl.create();
            newQueueRow.addAll(queueRow);
            String curMtrlCode = complexRow.getString("mtrl_code");
            newQueueRow.setObject("mtrl_code", curMtrlCode);
            newQueueRow.setObject("queue_inc", this.masterDaoHelper.getSequenceValue("queue_inc"));
            newQueueRow.setObject("trx_code", this.getMtrlTrxCode(params, curMtrlCode, orgCode));
            newQueueRow.setObject("trx_seq", this.getMtrlTrxSeq(params, curMtrlCode));

            BigDecimal boardQty = complexRow.getNumeric("board_qty");
            newQueueRow.setObject("quantity", NumberUtils.multiply(quantity, boardQty));

            // For pmn_code rows, main_code is set to the component, so each row points at its own
            // material.
            if (queueRow.existsAndNotEmpty("pmn_code")) {
                newQueueRow.setObject("main_code", curMtrlCode);
            }

            resultList.add(newQueueRow);
        }

        return resultList;
    }


    /**
     * The first call for a material creates a code through the BS_TRX_CODE rule and stores it as
     * "trx_code_<mtrl>" in mtrlTrxRow. Later calls with the same row return that stored code. A
     * blank orgCode falls back to the row's org_code.
     */
    public String getMtrlTrxCode(DataRow mtrlTrxRow, String mtrlCode, String orgCode) {
        if (mtrlTrxRow.existsAndNotEmpty("trx_code_" + mtrlCode)) {
            return mtrlTrxRow.getString("trx_code_" + mtrlCode);
        } else {
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", StringUtils.isBlank(orgCode) ? this.getStringOrDefaultBlank(mtrlTrxRow, "org_code") : orgCode);
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            String trxCode = this.bsService.createCode(codeParams);
            mtrlTrxRow.setString("trx_code_" + mtrlCode, trxCode);
            return trxCode;
        }
    }

    /**
     * Acts as a counter held in mtrlTrxRow. The first call returns 1 and stores 2; the next
     * returns 2 and stores 3. Each counter is independent per material code.
     */
    public long getMtrlTrxSeq(DataRow mtrlTrxRow, String mtrlCode) {
        if (mtrlTrxRow.existsAndNotEmpty("trx_seq_" + mtrlCode)) {
            long trxSeq = mtrlTrxRow.getLong("trx_seq_" + mtrlCode);
            mtrlTrxRow.setLong("trx_seq_" + mtrlCode, trxSeq + 1);
            return trxSeq;
        } else {
            mtrlTrxRow.setLong("trx_seq_" + mtrlCode, 2);
            return 1;
        }
    }


    /**
     * Delegates directly to BsService, with no caching.
     */
    public DataTable getComplexMtrlRows(final DataRow params) {
        return this.bsService.getComplexMtrlRows(params);
    }


    /**
     * Uses exists rather than a non-empty check, so an empty result for a non-complex material is
     * cached too and is not queried again.
     */
    public DataTable getComplexMtrlRows(final DataRow params, final DataRow selParams) {
        String mtrlCode = selParams.getString("complex_mtrl_code");
        if (params.exists("comp_table_" + mtrlCode)) {
            return params.getObject("comp_table_" + mtrlCode, DataTable.class);
        } else {
            DataTable dataTable = this.bsService.getComplexMtrlRows(selParams);
            params.setObject("comp_table_" + mtrlCode, dataTable);
            return dataTable;
        }
    }


    /**
     * queueParams doubles as the cache row, so codes and sequence counters persist across calls
     * that share it. first_trx_code is written back into newParamRow so the caller can read the
     * code of the first inserted row.
     */
    @MasterTransactional
    public void insertBsQueueDto(DataRow queueParams, DataRow newParamRow) {
        DataRow row = DataRowImpl.create();
        BsUtils.copyNotBlankValue(queueParams, row, "org_code", "mtrl_code", "trx_type", "quantity"
                , "opt_src_type", "lpn", "lpn_id", "erp_lotno", "sku_code"
                , "main_code", "pmn_code", "mo_code", "erp_mo", "store_code");

        BsUtils.copyNotBlankValue(queueParams, row, "sup_code", "cust_code", "po_code", "third_rwn", "asn"
                , "munit", "ref_trx_code", "ref_trx_seq", "to_org_code", "to_store_code", "rma_code"
                , "vm_mo_code", "wp_code", "wu_code");

        // newParamRow is applied after the copy, so its values override those taken from
        // queueParams.
        row.addAll(newParamRow);
        List<DataRow> list = this.getMtrlOrComplexMtrlQueueResult(queueParams, row);
        // Nothing is inserted and first_trx_code is not set when the expansion yields no rows.
        if (list != null && list.size() > 0) {
            this.masterDaoHelper.insertTable("bs_queue", list);
            newParamRow.setString("first_trx_code", list.get(0).getString("trx_code"));
        }
    }

    /**
     * Returns without inserting when over_qty is zero or negative. vm_store_code passes the first
     * check at level 1 but is then required explicitly, and its absence raises an error naming
     * mn_code.
     */
    @MasterTransactional
    public void saveVmStock(DataRow queueParams) {
        this.checkHelper.checkParams(queueParams, new String[] {"main_code", "mtrl_code", "trx_type", "org_code"
                , "store_code", "opt_src_type", "lpn_id", "vm_type", "mn_code"
                , "over_qty", "qlty_stat"}, 3L);
        this.checkHelper.checkParams(queueParams, new String[] {"erp_lotno", "lpn", "lotno", "sku_code"
                , "vm_store_code"}, 1L);

        BigDecimal curOverQty = queueParams.getNumeric("over_qty");
        int qltyStat = queueParams.getInt("qlty_stat");
        String storeCode = queueParams.getString("store_code");
        String vmStoreCode = queueParams.getString("vm_store_code");

        if (curOverQty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }

        if (queueParams.notExistsOrIsEmpty("vm_store_code")) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0958", queueParams.getString("mn_code")));
        }

        // A strategy value of 1 selects a single transfer row; any other value gives an out row
        // plus an in row. The trx_type in each case depends only on whether qlty_stat is 2.
        int allotTradeModelValue = this.wmsStrategyService.getBsPrmAllotTradeModelStrategy(queueParams, null);

        // mode 1: one transfer row; otherwise an out row from the store and an in row to the virtual store
        if (1 == allotTradeModelValue) {
            DataRow newParamRow = DataRowImpl.create();
            newParamRow.setString("store_code", storeCode);
            newParamRow.setString("to_store_code", vmStoreCode);
            newParamRow.setString("to_org_code", queueParams.getString("org_code"));
            newParamRow.setNumeric("quantity", curOverQty);
            if (2 == qltyStat) {
                newParamRow.setString("trx_type", "BS0030");
            } else {
                newParamRow.setString("trx_type", "BS0033");
            }
            this.insertBsQueueDto(queueParams, newParamRow);

        } else {
            DataRow newParamOutRow = DataRowImpl.create();
            newParamOutRow.setString("store_code", storeCode);
            // to_store_code is set to null explicitly, so a to_store_code present in queueParams
            // cannot leak into the out row.
            newParamOutRow.setString("to_store_code", null);
            newParamOutRow.setNumeric("quantity", curOverQty);
            if (2 == qltyStat) {
                newParamOutRow.setString("trx_type", "BS0031");
            } else {
                newParamOutRow.setString("trx_type", "BS0034");
            }

            // Both rows share queueParams, so when no trx_code or trx_seq is supplied they get the
            // same transaction code per material, with the out row at sequence 1 and the in row at
            // sequence 2.
            this.insertBsQueueDto(queueParams, newParamOutRow);

            DataRow newParamInRow = DataRowImpl.create();
            newParamInRow.setString("store_code", vmStoreCode);
            newParamInRow.setString("to_store_code", null);
            newParamInRow.setNumeric("quantity", curOverQty);
            if (2 == qltyStat) {
                newParamInRow.setString("trx_type", "BS0032");
            } else {
                newParamInRow.setString("trx_type", "BS0035");
            }

            this.insertBsQueueDto(queueParams, newParamInRow);
        }
    }

    /**
     * Copies the transaction columns from params, applies updRow and inserts a bs_mtrl_tran row.
     */
    public void addBsMtrlTranDto(DataRow params, DataRow updRow) {
        DataRow row = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, row, "tran_inc", "org_code", "trx_code"
                , "trx_seq", "trx_type", "trx_date", "trx_by"
                , "opt_src_type", "trx_qty", "io_type", "lpn_id"
                , "lpn", "mtrl_code", "store_code", "sup_code"
                , "cust_code", "po_code", "third_rwn", "asn"
                , "erp_lotno", "sku_code"
                , "ref_trx_code", "ref_trx_seq"
                , "to_org_code", "to_store_code", "pmn_code", "mo_code"
                , "is_vmtran");

        // updRow is applied after the copy, so its values override the copied columns.
        row.addAll(updRow);
        this.insertBsMtrlTranDto(row);
    }


    /**
     * Fills defaults for missing columns and inserts the row into bs_mtrl_tran.
     */
    public void insertBsMtrlTranDto(DataRow insertRow) {
        // Here the code and sequence caches live on insertRow itself. A fresh row without trx_code
        // or trx_seq therefore gets a new code and sequence 1 rather than sharing them with
        // earlier calls.
        String orgCode = this.checkHelper.checkParamsAndGetValue(insertRow, "org_code"
                , 3L, String.class);
        String mtrlCode = this.checkHelper.checkParamsAndGetValue(insertRow, "mtrl_code"
                , 3L, String.class);
        String userCode = this.requestHelper.getUser().getUserCode();
        Date curDate = this.masterDaoHelper.getServerDateTime();

        if (insertRow.notExistsOrIsEmpty("tran_inc")) {
            insertRow.setObject("tran_inc", this.masterDaoHelper.getSequenceValue("tran_inc"));
        }
        if (insertRow.notExistsOrIsNull("trx_code")) {
            insertRow.setObject("trx_code", this.getMtrlTrxCode(insertRow, mtrlCode, orgCode));
        }
        if (insertRow.notExistsOrIsNull("trx_seq")) {
            insertRow.setObject("trx_seq", this.getMtrlTrxSeq(insertRow, mtrlCode));
        }
        if (insertRow.notExistsOrIsNull("trx_date")) {
            insertRow.setObject("trx_date", curDate);
        }
        if (insertRow.notExistsOrIsEmpty("trx_by")) {
            insertRow.setObject("trx_by", userCode);
        }
        if (insertRow.notExistsOrIsNull("ref_trx_seq")) {
            insertRow.setObject("ref_trx_seq", 0);
        }
        if (insertRow.notExistsOrIsNull("is_vmtran")) {
            insertRow.setObject("is_vmtran", "n");
        }

        // virtual transactions carry no LPN
        if ("y".equals(insertRow.getString("is_vmtran"))) {
            insertRow.setNull("lpn_id", "lpn");
        }

        insertRow.remove("mn_code");

        // mo_code and pmn_code are mutually exclusive
        if (insertRow.existsAndNotEmpty("mo_code")) {
            insertRow.setObject("pmn_code", null);
        }
        // The same precedence as in the queue rows applies: when both codes are present, mo_code
        // is kept.
        if (insertRow.existsAndNotEmpty("pmn_code")) {
            insertRow.setObject("mo_code", null);
        }
        this.masterDaoHelper.insertTable("bs_mtrl_tran", insertRow);
    }


    /**
     * Copies the transaction columns from params, applies updRow and inserts a bs_storeloc_tran row.
     */
    public void addBsStorelocTranDto(DataRow params, DataRow updRow) {
        DataRow row = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, row , "loctran_inc", "org_code"
                , "trx_date", "trx_by", "opt_src_type", "trx_qty"
                , "io_type", "lpn_id", "lpn", "mtrl_code"
                , "store_code", "storeloc_code"
                , "ref_trx_code", "ref_trx_seq");

        // updRow wins over copied values. A row that still has no storeloc_code at this point is
        // skipped silently by the insert method.
        row.addAll(updRow);
        this.insertBsStorelocTranDto(row);
    }


    /**
     * Fills defaults for missing columns and inserts the row into bs_storeloc_tran.
     */
    public void insertBsStorelocTranDto(DataRow insertRow) {
        // nothing to record without a storage location
        if (insertRow.notExistsOrIsEmpty("storeloc_code")) {
            return;
        }

        String userCode = this.requestHelper.getUser().getUserCode();
        Date curDate = this.masterDaoHelper.getServerDateTime();

        // A supplied loctran_inc is kept; otherwise the next value of the loctran_inc sequence is
        // used.
        if (insertRow.notExistsOrIsEmpty("loctran_inc")) {
            insertRow.setObject("loctran_inc", this.masterDaoHelper.getSequenceValue("loctran_inc"));
        }

        if (insertRow.notExistsOrIsNull("trx_date")) {
            insertRow.setObject("trx_date", curDate);
        }
        if (insertRow.notExistsOrIsEmpty("trx_by")) {
            insertRow.setObject("trx_by", userCode);
        }

        if (insertRow.notExistsOrIsNull("ref_trx_seq")) {
            insertRow.setObject("ref_trx_seq", 0);
        }
        this.masterDaoHelper.insertTable("bs_storeloc_tran", insertRow);
    }

    /**
     * Falls back to an empty string, so callers never receive null from a missing or null column.
     */
    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

}
