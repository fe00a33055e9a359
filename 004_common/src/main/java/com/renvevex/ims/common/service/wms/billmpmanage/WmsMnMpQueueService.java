/*
 * Records the queue, virtual-stock and transaction rows for a notice's material deduction, with
 * every write done through WmsQueueCommonService. addBsQueueAndVmStoreQueue splits the outgoing
 * quantity into the part that was needed and any excess. The needed part is queued under the
 * caller's transaction type. The excess either goes to virtual stock through saveVmStock or
 * becomes a second queue row. saveVmStockAndMtrlTran adds over_qty to the matching bs_vm_stock
 * row, creating the row if none matches, and then records a material transaction for it. The
 * remaining methods each turn out_qty into one material or storage-location transaction row.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 通知单扣料队列服务
 */
public class WmsMnMpQueueService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(WmsMnMpQueueService.class);

    /**
     * Shared helper that performs all queue inserts, virtual-stock saves, transaction-code lookups
     * and transaction rows for this class.
     */
    @Autowired
    private WmsQueueCommonService wmsQueueCommonService;

    /**
     * Runs in one master transaction, so all queue rows written here commit or roll back together.
     * For example, with need 10, out 15, a blank vm_store_code and is_mp_over_range "y", it queues
     * 10 under trx_type and then 5 under BS0040.
     */
    @MasterTransactional
    public void addBsQueueAndVmStoreQueue(DataRow queueParams) {
        // Fills rma_code from the LPN attribute of type 1 only when the caller gave none and an
        // lpn_id is present. A null attribute value becomes an empty string.
        if (queueParams.notExists("rma_code") && queueParams.existsAndNotEmpty("lpn_id")) {
            final String sql = "select lpnattr_value from bs_lpn_attr where lpn_id =:lpn_id and lpnattr_type = 1";
            final DataRow rmaLpnStockRow = masterDaoHelper.selectOne(sql, queueParams);
            if (rmaLpnStockRow != null) {
                queueParams.setString("rma_code", getStringOrDefaultBlank(rmaLpnStockRow, "lpnattr_value"));
            }
        }

        checkHelper.checkParams(queueParams,
                new String[]{"need_qty", "out_qty", "main_code", "mtrl_code", "trx_type", "org_code", "store_code",
                        "opt_src_type", "qlty_stat"}, 3L);
        checkHelper.checkParams(queueParams,
                new String[]{"erp_lotno", "lpn_id", "lpn", "lotno", "sku_code", "vm_store_code"}, 1L);

        // A negative need_qty is clamped to zero. So need -3 with out 4 counts as over, and all 4
        // are treated as excess.
        final BigDecimal needQty = queueParams.getNumeric("need_qty").max(BigDecimal.ZERO);
        final BigDecimal outQty = queueParams.getNumeric("out_qty");

        final String storeCode = queueParams.getString("store_code");
        final String vmStoreCode = queueParams.getString("vm_store_code");
        final String trxType = queueParams.getString("trx_type");
        final String isMpOverRange = queueParams.getString("is_mp_over_range");

        // The comparison is strict. When out equals need there is no excess, and the else branch
        // queues the full out_qty.
        final boolean isOver = outQty.compareTo(needQty) > 0;
        boolean isWriteVmStore = isOver && (StringUtils.isNotBlank(vmStoreCode) || "y".equals(isMpOverRange));

        // Excess handling is suppressed only when both flags are present and both are exactly "n".
        // Either flag alone leaves isWriteVmStore unchanged.
        if (queueParams.existsAndNotEmpty("is_write_vm_and_over") && "n".equals(queueParams.getString("is_write_vm_and_over")) && queueParams.existsAndNotEmpty("is_save_vm_qty") && "n".equals(queueParams.getString("is_save_vm_qty"))) {
            isWriteVmStore = false;
        }

        BigDecimal curOverQty;
        if (isWriteVmStore) {
            curOverQty = BigDecimal.ZERO;
            if (StringUtils.isNotBlank(vmStoreCode)) {
                // When need is zero no row is queued for the needed part, and the whole out_qty
                // becomes the over quantity.
                if (needQty.compareTo(BigDecimal.ZERO) > 0) {
                    final BigDecimal curUnOverQty = needQty;
                    if (curUnOverQty.compareTo(BigDecimal.ZERO) > 0) {
                        final DataRow newParamRow = DataRowImpl.create();
                        newParamRow.setString("trx_type", trxType);
                        newParamRow.setString("store_code", storeCode);
                        newParamRow.setString("to_store_code", null);
                        newParamRow.setNumeric("quantity", curUnOverQty);
                        this.wmsQueueCommonService.insertBsQueueDto(queueParams, newParamRow);
                    }
                    curOverQty = outQty.subtract(needQty);
                } else {
                    curOverQty = outQty;
                }

                // The excess is stored on queueParams before saveVmStock receives it. vm_type
                // defaults to 2 only when the key is absent, so a caller's value is kept.
                queueParams.setNumeric("over_qty", curOverQty);
                if (queueParams.notExists("vm_type")) {
                    queueParams.setInt("vm_type", 2);
                }
                this.wmsQueueCommonService.saveVmStock(queueParams);
            } else {
                if (needQty.compareTo(BigDecimal.ZERO) > 0) {
                    final BigDecimal curUnOverQty = needQty;
                    if (curUnOverQty.compareTo(BigDecimal.ZERO) > 0) {
                        final DataRow newParamRow = DataRowImpl.create();
                        newParamRow.setString("trx_type", trxType);
                        newParamRow.setString("store_code", storeCode);
                        newParamRow.setString("to_store_code", null);
                        newParamRow.setNumeric("quantity", curUnOverQty);
                        this.wmsQueueCommonService.insertBsQueueDto(queueParams, newParamRow);
                    }
                    curOverQty = outQty.subtract(needQty);
                } else {
                    curOverQty = outQty;
                }
                // With no virtual store, the excess is queued as a second row against the same
                // store_code. The type is WMS0023 when an mo_code is present, otherwise BS0040.
                final DataRow newParamRow = DataRowImpl.create();
                newParamRow.setString("trx_type", "BS0040");
                if (queueParams.existsAndNotEmpty("mo_code")) {
                    newParamRow.setString("trx_type", "WMS0023");
                }
                newParamRow.setString("store_code", storeCode);
                newParamRow.setString("to_store_code", null);
                newParamRow.setNumeric("quantity", curOverQty);
                this.wmsQueueCommonService.insertBsQueueDto(queueParams, newParamRow);
            }
        } else {
            // Reached when nothing is over or excess handling is suppressed: one queue row carries
            // the whole out_qty.
            final DataRow newParamRow = DataRowImpl.create();
            newParamRow.setString("trx_type", trxType);
            newParamRow.setString("store_code", storeCode);
            newParamRow.setString("to_store_code", null);
            newParamRow.setNumeric("quantity", outQty);
            this.wmsQueueCommonService.insertBsQueueDto(queueParams, newParamRow);
        }
    }

    /**
     * Does nothing when over_qty is missing, null, zero or negative. The required-field check runs
     * only after these early returns.
     */
    public void saveVmStockAndMtrlTran(DataRow queueParams) {
        if (queueParams.notExistsOrIsNull("over_qty")) {
            return;
        }
        final BigDecimal curOverQty = queueParams.getNumeric("over_qty");
        if (curOverQty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        checkHelper.checkParams(queueParams,
                new String[]{"main_code", "mtrl_code", "trx_type", "org_code", "vm_store_code", "opt_src_type",
                        "lpn_id", "vm_type", "mn_code", "qlty_stat", "over_qty"}, 3L);
        final int vmType = queueParams.getInt("vm_type");
        final int qltyStat = queueParams.getInt("qlty_stat");
        // Bind parameters for the lookup, holding only the non-blank values among the copied keys.
        final DataRow checkParams = DataRowImpl.create();
        if (queueParams.existsAndNotEmpty("sku_code")) {
            checkParams.setString("sku_code", queueParams.getString("sku_code"));
        }
        if (queueParams.existsAndNotEmpty("erp_lotno")) {
            checkParams.setString("erp_lotno", queueParams.getString("erp_lotno"));
        }
        BsUtils.copyNotBlankValue(queueParams, checkParams,
                new String[]{"org_code", "mn_code", "mtrl_code", "vm_store_code"});
        final StringBuilder query = new StringBuilder();
        query.append("select vm_stock_id,vm_qty\n");
        query.append("from bs_vm_stock\n");
        query.append("where org_code=:org_code and ref_code=:mn_code\n");
        query.append("and mtrl_code=:mtrl_code and vm_store_code=:vm_store_code\n");
        // A blank lot or sku is matched as null-or-empty rather than bound. So a row that has a
        // lot never absorbs a quantity given without one, and the reverse also holds.
        if (queueParams.existsAndNotEmpty("erp_lotno")) {
            query.append("and erp_lotno =:erp_lotno\n");
        } else {
            query.append("and (erp_lotno is null or erp_lotno='')\n");
        }
        if (queueParams.existsAndNotEmpty("sku_code")) {
            query.append("and sku_code =:sku_code\n");
        } else {
            query.append("and (sku_code is null or sku_code='')\n");
        }
        // selectOne expects at most one bs_vm_stock row per org, notice, material, virtual store,
        // lot and sku.
        DataRow dataRow = masterDaoHelper.selectOne(query.toString(), checkParams);
        // No match: a new row is created with a fresh id from uuidHelper. The notice code is
        // stored as ref_code, and the over quantity becomes the starting vm_qty.
        if (dataRow == null) {
            final DataRow addRow = DataRowImpl.create();
            BsUtils.copyNotBlankValue(queueParams, addRow,
                    new String[]{"org_code", "vm_store_code", "mtrl_code", "erp_lotno", "sku_code"});
            addRow.setString("ref_code", queueParams.getString("mn_code"));
            addRow.setInt("vm_type", vmType);
            addRow.setObject("vm_qty", curOverQty);
            addRow.setObject("vm_stock_id", uuidHelper.next());
            masterDaoHelper.insertTable("bs_vm_stock", addRow);
        } else {
            // A match adds to the stored quantity, so existing 7 plus over 3 gives 10. The current
            // id and quantity are passed under old_ keys next to the new vm_qty.
            final DataRow updRow = DataRowImpl.create();
            updRow.setObject("old_vm_stock_id", dataRow.getObject("vm_stock_id"));
            updRow.setObject("old_vm_qty", dataRow.getObject("vm_qty"));
            updRow.setObject("vm_qty", dataRow.getNumeric("vm_qty").add(curOverQty));
            masterDaoHelper.updateTable("bs_vm_stock", updRow);
        }
        final DataRow updRow2 = DataRowImpl.create();
        // The material transaction is written for both the insert and the update paths. Its
        // trx_code comes from the helper's lookup for this material and org.
        updRow2.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(queueParams, queueParams.getString("mtrl_code"), queueParams.getString("org_code")));
        updRow2.setInt("trx_seq", 1);
        // A quality status of 2 selects BS0032; any other value selects BS0035.
        if (2 == qltyStat) {
            updRow2.setString("trx_type", "BS0032");
        } else {
            updRow2.setString("trx_type", "BS0035");
        }
        updRow2.setNumeric("trx_qty", curOverQty);
        // io_type 1 with is_vmtran "y", booked against the virtual store instead of store_code.
        updRow2.setInt("io_type", 1);
        updRow2.setString("pmn_code", queueParams.getString("mn_code"));
        updRow2.setString("is_vmtran", "y");
        updRow2.setString("to_store_code", null);
        updRow2.setString("store_code", queueParams.getString("vm_store_code"));
        this.wmsQueueCommonService.addBsMtrlTranDto(queueParams, updRow2);
    }

    /**
     * One material transaction for the notice. trx_type is taken from the caller with no default.
     * io_type defaults to 2 when absent or empty. The target store and org are nulled.
     */
    public void addBsMtrlTranDtoByMn(DataRow queueParams) {
        final BigDecimal outQty = queueParams.getNumeric("out_qty");
        final DataRow updRow = DataRowImpl.create();
        updRow.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(queueParams, queueParams.getString("mtrl_code"), queueParams.getString("org_code")));
        updRow.setInt("trx_seq", 1);
        updRow.setString("trx_type", queueParams.getString("trx_type"));
        updRow.setNumeric("trx_qty", outQty);
        if (queueParams.existsAndNotEmpty("io_type")) {
            updRow.setObject("io_type", queueParams.getInt("io_type"));
        } else {
            updRow.setInt("io_type", 2);
        }
        updRow.setString("pmn_code", queueParams.getString("mn_code"));
        updRow.setString("is_vmtran", "n");
        updRow.setNull(new String[]{"to_store_code", "to_org_code"});
        this.wmsQueueCommonService.addBsMtrlTranDto(queueParams, updRow);
    }

    /**
     * Same as the notice variant but keyed by mo_code. trx_type starts as WMS0003 and is replaced
     * when the caller supplies a non-empty one. io_type is always 2.
     */
    public void addBsMtrlTranDtoByMo(DataRow queueParams) {
        final BigDecimal outQty = queueParams.getNumeric("out_qty");
        final DataRow updRow = DataRowImpl.create();
        updRow.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(queueParams, queueParams.getString("mtrl_code"), queueParams.getString("org_code")));
        updRow.setInt("trx_seq", 1);
        updRow.setString("trx_type", "WMS0003");
        if (queueParams.existsAndNotEmpty("trx_type")) {
            updRow.setString("trx_type", queueParams.getString("trx_type"));
        }
        updRow.setNumeric("trx_qty", outQty);
        updRow.setInt("io_type", 2);
        updRow.setString("mo_code", queueParams.getString("mo_code"));
        updRow.setString("is_vmtran", "n");
        updRow.setNull(new String[]{"to_store_code", "to_org_code"});
        this.wmsQueueCommonService.addBsMtrlTranDto(queueParams, updRow);
    }

    /**
     * Storage-location transaction for out_qty with io_type 2, referencing the notice code.
     */
    public void addBsStorelocTranDtoByMn(DataRow queueParams) {
        final BigDecimal outQty = queueParams.getNumeric("out_qty");
        final DataRow updRow = DataRowImpl.create();
        updRow.setNumeric("trx_qty", outQty);
        updRow.setInt("io_type", 2);
        updRow.setString("ref_trx_code", queueParams.getString("mn_code"));
        this.wmsQueueCommonService.addBsStorelocTranDto(queueParams, updRow);
    }

    /**
     * Same storage-location row, but it references the mo_code.
     */
    public void addBsStorelocTranDtoByMo(DataRow queueParams) {
        final BigDecimal outQty = queueParams.getNumeric("out_qty");
        final DataRow updRow = DataRowImpl.create();
        updRow.setNumeric("trx_qty", outQty);
        updRow.setInt("io_type", 2);
        updRow.setString("ref_trx_code", queueParams.getString("mo_code"));
        this.wmsQueueCommonService.addBsStorelocTranDto(queueParams, updRow);
    }

    /**
     * Storage-location row that sets no ref_trx_code of its own and relies on what the helper
     * takes from queueParams.
     */
    public void addBsStorelocTranDtoByAux(DataRow queueParams) {
        final BigDecimal outQty = queueParams.getNumeric("out_qty");
        final DataRow updRow = DataRowImpl.create();
        updRow.setNumeric("trx_qty", outQty);
        updRow.setInt("io_type", 2);
        this.wmsQueueCommonService.addBsStorelocTranDto(queueParams, updRow);
    }

    /**
     * Falls back to an empty string, so rma_code is always set to a non-null value once a row is
     * found.
     */
    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }
}
