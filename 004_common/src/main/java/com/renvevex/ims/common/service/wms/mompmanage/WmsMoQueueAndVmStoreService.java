/*
 * Books a work order's label issue into virtual (vm) stock, and later clears that stock for a work
 * order or production batch. updateMoQueueAndVmStoreTran first works out how much of the issued
 * quantity fits the order's remaining demand. It then splits the issue over kit components
 * (bs_complex_mtrl) and, for merged orders, over sibling child orders, recording shares in
 * bs_cmb_mnpool. Each positive share becomes a queue row through WmsMnMpQueueService. The two
 * clear methods read positive bs_vm_stock rows, queue an issue (optionally preceded by a
 * transfer), zero the stock and write a material transaction per row. Most steps share state
 * through mutable DataRow maps, so keys written early (max_need_qty, trx_code_<mtrl>,
 * out_store_code_<mtrl>) are read by later calls.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnMpQueueService;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工单出库时更新工单拆包仓库存
 *
 */
public class WmsMoQueueAndVmStoreService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(WmsMoQueueAndVmStoreService.class);

    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private WmsQueueCommonService wmsQueueCommonService;
    @Autowired
    private WmsMnMpQueueService wmsMnMpQueueService;
    @Autowired
    private BsService bsService;

    /**
     * 保存工单出库到工单拆包仓的数据
     */
    public void updateMoQueueAndVmStoreTran(final DataRow params) {
        // Every key listed here is read later without further presence checks; for example,
        // out_qty is subtracted directly in getMaxNeedQtyByCurMo and saveComplexMoData.
        checkHelper.checkParams(params, new String[]{"is_wrqueue", "org_code", "main_code", "out_qty", "opt_src_type", "evt_code",
                "trx_type", "is_write_vm_and_over", "mo_code", "lpn_id"}, 3L);
        // Only the literal 'n' returns early, before any lookup or write; any other value of
        // is_wrqueue continues into the allocation.
        if ("n".equals(params.getString("is_wrqueue"))) {
            // 不是拆包区的扣料不处理拆包区
            return;
        }

        // The order row and the label stock row are the two inputs that every later step uses:
        // order code, vm_store_code and merge flag from the first, material, lot, sku and store
        // from the second.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L); //工单数据
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        // A non-blank phase_code on the order lands in params; its presence is one of the two
        // conditions that switch is_mp_over_range to 'y' further down.
        BsUtils.copyNotBlankValue(bsMoRow, params, "phase_code");
        // max_need_qty must be in params before saveComplexMoData runs, because that method reads
        // it to derive over_qty and the need_qty of each target row.
        params.setNumeric("max_need_qty", getMaxNeedQtyByCurMo(params, bsLpnStockRow));

        DataRow mnLpnParams = DataRowImpl.create();
        mnLpnParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        // Looks up the label's latest issue record by lpn_id so that its wp_code and wu_code can
        // reach each queue row through saveBsQueueAndVmStockQueue.
        DataRow bsMnLpnRow = bsService.bsGetLpnLastMnInfo(mnLpnParams);
        BsUtils.copyNotBlankValue(bsMnLpnRow, params, "wp_code", "wu_code");

        // Returns one row per target (order, main material, material) with need_qty and
        // total_out_qty; for merged orders the call also writes bs_cmb_mnpool rows before
        // returning.
        List<DataRow> compMoList = saveComplexMoData(params, bsMoRow, bsLpnStockRow);

        // No target rows means nothing is queued and no over-demand transaction is written, for
        // example when a merged order has no sibling demand for this material.
        if (compMoList == null || compMoList.isEmpty()) {
            return;
        }

        //如果虚拟仓允许整装出库，则把允许超需求写入虚拟仓
        params.setString("is_mp_over_range", "n");

        // The flag becomes 'y' only when the order has a phase_code and the strategy value
        // contains element 1; otherwise it stays at the 'n' set just above.
        String allowOverRangeValue = wmsStrategyService.getAllMpOverRangeStrategy(params, null, null);
        if (params.existsAndNotEmpty("phase_code") && BsUtils.includeElement(allowOverRangeValue, 1)) {
            params.setString("is_mp_over_range", "y");
        }


        //保存队列数据
        DataRow queueParams = CaseSensitiveDataRowImpl.create();
        // One queue map is reused for every target row, so keys set in an earlier iteration
        // (vm_mo_code, trx_code_<mtrl>, copied store codes) stay in it unless a later iteration
        // overwrites them.
        queueParams.setInt("vm_type", 1);
        boolean isWriteVmTran = false;
        for (final DataRow compForm : compMoList) {
            queueParams.setString("mn_code", compForm.getString("mo_code"));
            queueParams.setString("main_code", compForm.getString("main_code"));
            queueParams.setString("mtrl_code", compForm.getString("mtrl_code"));
            setErpMo(queueParams, params);
            // out_qty is written before the skip test, so a skipped row still leaves its own
            // non-positive quantity in the shared map until the next iteration overwrites it.
            queueParams.setNumeric("out_qty", compForm.getNumeric("total_out_qty"));
            // Targets whose share is zero or negative, such as siblings zeroed once earlier shares
            // used up the issue, produce no queue row.
            if (NumberUtils.lessEqual(compForm.getNumeric("total_out_qty"), BigDecimal.ZERO)) {
                continue;
            }

            queueParams.setNumeric("need_qty", compForm.getNumeric("need_qty"));
            // Must run before the save, because it puts the trx_code_<mtrl> keys into queueParams
            // and params for this target's material.
            setTrxCodeToParams(queueParams, bsLpnStockRow, params);
            saveBsQueueAndVmStockQueue(params, bsMoRow, bsLpnStockRow, queueParams);
            // over_qty is read back from the shared map after the save; any positive value marks
            // that one over-demand virtual transaction is needed after the loop.
            if (queueParams.existsAndNotNull("over_qty") && NumberUtils.greater(queueParams.getNumeric("over_qty"), BigDecimal.ZERO)) {
                isWriteVmTran = true;
            }
        }
        //如果有超需求，则写入虚拟仓
        if (isWriteVmTran) {
            // The over-demand transaction is written once, against the parent order and the
            // label's own material, not per child or per kit component.
            queueParams.setString("mo_code", bsMoRow.getString("mo_code"));
            queueParams.setString("mn_code", bsMoRow.getString("mo_code"));
            queueParams.setString("main_code", params.getString("main_code"));
            queueParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
            // over_qty = out_qty - max(max_need_qty, 0); for example, an issue of 120 with max
            // need 100 gives 20, and a max need of 0 makes the whole 120 over-demand.
            queueParams.setNumeric("over_qty", params.getNumeric("out_qty").subtract(params.getNumeric("max_need_qty").max(BigDecimal.ZERO)));
            setErpMo(queueParams, params);
            wmsMnMpQueueService.saveVmStockAndMtrlTran(queueParams);
        }
    }

    /**
     * Clears erp_mo first so that a previous target's value cannot carry over. With an mn_code, it
     * takes the value cached in params under erp_mo_<mn_code> when that key exists, else reads it
     * from that order's bs_mo row in params' org. Without an mn_code, erp_mo stays null.
     */
    private void setErpMo(DataRow updRow, final DataRow params) {
        updRow.setNull("erp_mo");
        if (updRow.existsAndNotEmpty("mn_code")) {
            String moCode = updRow.getString("mn_code");
            String key = "erp_mo_" + moCode;
            // exists() is true even for an empty cached value, so an empty cache entry is used as
            // is rather than triggering a lookup.
            if (params.exists(key)) {
                updRow.setString("erp_mo", params.getString(key));
            } else {
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("mo_code", moCode);
                checkParams.setString("org_code", params.getString("org_code"));
                DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
                updRow.setString("erp_mo", bsMoRow.getString("erp_mo"));
            }
        }
    }


    // 计算当前工单物料的最大可备料数
    private BigDecimal getMaxNeedQtyByCurMo(final DataRow params, final DataRow bsLpnStockRow) {
        // isNnQty switches the demand column from tn_qty to nn_qty. isPointMtrl limits both demand
        // and issued totals to the exact label material; otherwise they cover every material that
        // shares a main_code with it on this order.
        final boolean isNnQty = wmsStrategyService.isCalcOverRangeByNnQty(params, 1);
        final boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, "org_code", "mo_code", "main_code", "mtrl_code", "lpn_id");
        // The label's material replaces any mtrl_code copied from params, so both queries filter
        // on the material actually issued.
        checkParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        StringBuilder query = new StringBuilder();
        // For rows with a matching bs_mn_opts entry, sku_mn_qty replaces the header quantity; all
        // other rows use the header column chosen by the strategy.
        if (isNnQty) {
            query.append("select sum(case when b.sub_seq is null then a.nn_qty else b.sku_mn_qty end ) tn_qty_s\n");
        } else {
            query.append("select sum(case when b.sub_seq is null then a.tn_qty else b.sku_mn_qty end ) tn_qty_s\n");
        }
        query.append("from bs_mn_mtrl a\n");
        query.append("left join bs_mn_opts b on a.org_code =b.org_code and a.mn_code =b.mn_code and a.seq =b.seq \n");
        query.append("where a.mn_code =:mo_code and a.org_code =:org_code \n");
        if (isPointMtrl) {
            query.append("and a.mtrl_code =:mtrl_code \n");
        } else {
            query.append("and exists (select 1 from bs_mn_mtrl y where  a.mn_code =y.mn_code and a.org_code =y.org_code and a.main_code =y.main_code and y.mtrl_code =:mtrl_code)\n");
        }
        // tnQtys is the order's total demand for this material (or main-material group), summed
        // over all matching rows.
        DataRow tnQtysRow = masterDaoHelper.selectOne(query.toString(), checkParams);
        final BigDecimal tnQtys = tnQtysRow.getNumeric("tn_qty_s");

        query = new StringBuilder(); //当前所有已出库总数
        // Issued quantity is label initial quantity minus returned bk_qty, counting only labels
        // already marked as written to the queue.
        query.append("select sum(a.lpn_init_qty -a.bk_qty ) out_qty\n");
        query.append("from bs_mn_lpn a\n");
        query.append("where a.mn_code =:mo_code and a.org_code =:org_code \n");
        if (isPointMtrl) {
            query.append("and a.mtrl_code =:mtrl_code \n");
        } else {
            query.append("and exists (select 1 from bs_mn_mtrl y where  a.mn_code =y.mn_code and a.org_code =y.org_code and a.main_code =y.main_code and y.mtrl_code =:mtrl_code)\n");
        }
        query.append("and a.is_wrqueue ='y'\n");
        DataRow outQtysRow = masterDaoHelper.selectOne(query.toString(), checkParams);
        // A query with no matching labels yields zero rather than null, so the subtraction below
        // always has a number.
        final BigDecimal outQtys = getNumberOrDefaultZero(outQtysRow, "out_qty");

        // The current issue is removed from the issued total, leaving what earlier labels issued.
        // Example: demand 100, issued total 130 including this label's 50, gives earlier 80 and
        // max need max(100-80, 0) = 20.
        final BigDecimal curLpnOutQty = NumberUtils.subtract(outQtys, params.getNumeric("out_qty"));
        //不超需求的最大可备料数（不算本次）
        final BigDecimal maxNeedQty = NumberUtils.subtract(tnQtys, curLpnOutQty).max(BigDecimal.ZERO);
        logger.debug("工单：{}，物料：{}，主料：{} 的最大可备料数：{}={}-{}", checkParams.getString("mo_code"), checkParams.getString("mtrl_code"), checkParams.getString("main_code"), maxNeedQty, tnQtys, curLpnOutQty);
        return maxNeedQty;
    }

    /**
     * Caches one transaction code per material under trx_code_<mtrl> in both queueParams and
     * params. When the target row is the label's own material, a code is fetched on every call.
     * For a different (component) material, the label material's code is fetched once and stored
     * under both keys. Later calls with the same label material set nothing.
     */
    private void setTrxCodeToParams(final DataRow queueParams, final DataRow bsLpnStockRow, final DataRow params) {
        if (bsLpnStockRow.getString("mtrl_code").equals(queueParams.getString("mtrl_code"))) {
            queueParams.setString("trx_code_" + queueParams.getString("mtrl_code"),
                    wmsQueueCommonService.getMtrlTrxCode(queueParams, queueParams.getString("mtrl_code"), bsLpnStockRow.getString("org_code")));
            params.setString("trx_code_" + queueParams.getString("mtrl_code"),
                    wmsQueueCommonService.getMtrlTrxCode(queueParams, queueParams.getString("mtrl_code"), bsLpnStockRow.getString("org_code")));
        } else if (queueParams.notExists("trx_code_" + bsLpnStockRow.getString("mtrl_code"))) {
            // The component reuses the kit material's code, so the queue rows of one kit issue
            // share a single transaction code.
            final String trxCode = wmsQueueCommonService.getMtrlTrxCode(queueParams, bsLpnStockRow.getString("mtrl_code"), bsLpnStockRow.getString("org_code"));
            queueParams.setString("trx_code_" + bsLpnStockRow.getString("mtrl_code"), trxCode);
            queueParams.setString("trx_code_" + queueParams.getString("mtrl_code"), trxCode);
            params.setString("trx_code_" + bsLpnStockRow.getString("mtrl_code"), trxCode);
            params.setString("trx_code_" + queueParams.getString("mtrl_code"), trxCode);
        }
    }

    /**
     * Fills the shared queue map with order, label and params values for one target row, then
     * passes it to addBsQueueAndVmStoreQueue.
     */
    private void saveBsQueueAndVmStockQueue(final DataRow saveParams, final DataRow bsMoRow,
                                            final DataRow bsLpnStockRow, final DataRow queueParams) {
        // The queue row's mo_code is the target order, which is a child order for merged orders
        // and the order itself otherwise.
        queueParams.setString("mo_code", queueParams.getString("mn_code"));

        queueParams.setObject("is_mp_over_range", saveParams.getObject("is_mp_over_range"));
        queueParams.setObject("is_write_vm_and_over", saveParams.getObject("is_write_vm_and_over"));
        // vm_mo_code is set only when the target is a different order from the one being issued,
        // so it links a child row to its parent.
        if (!queueParams.getString("mn_code").equals(bsMoRow.getString("mo_code"))) {
            queueParams.setString("vm_mo_code", bsMoRow.getString("mo_code"));
        }

        // The virtual store always comes from the issued (parent) order, so child-order rows book
        // into the parent's virtual store.
        queueParams.setObject("vm_store_code", bsMoRow.getObject("vm_store_code"));
        // Lot, sku, label, quality status and stock location come from the label row, so every
        // target of one issue shares them.
        queueParams.setObject("erp_lotno", bsLpnStockRow.getObject("erp_lotno"));
        queueParams.setObject("lotno", bsLpnStockRow.getObject("lotno"));
        queueParams.setObject("sku_code", bsLpnStockRow.getObject("sku_code"));
        queueParams.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
        queueParams.setObject("lpn", bsLpnStockRow.getObject("lpn"));
        queueParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        BsUtils.copyNotBlankValue(
                bsLpnStockRow,
                queueParams,
                "store_code", "storeloc_code"
        );
        // Context values from the caller's params (transaction type, org, source, reference codes,
        // work position and vm-save flag) are copied last onto the queue row.
        BsUtils.copyNotBlankValue(
                saveParams,
                queueParams,
                "trx_type", "org_code", "opt_src_type",
                "ext_code", "ref_trx_code", "wp_code", "wu_code", "is_save_vm_qty"
        );

        // The shared map is passed as is, so anything this call adds to it is seen by the caller's
        // over_qty check and by later iterations.
        wmsMnMpQueueService.addBsQueueAndVmStoreQueue(queueParams);
    }

    /**
     * Decides how one issue is split. A normal order returns a single row, or one row per kit
     * component with need and issue scaled by board_qty. A merged order is routed by kit-ness and
     * the point-material strategy to one of the sibling allocators, which also write
     * bs_cmb_mnpool.
     */
    private List<DataRow> saveComplexMoData(final DataRow params, final DataRow bsMoRow,
                                            final DataRow bsLpnStockRow) {
        String mtrlCode = bsLpnStockRow.getString("mtrl_code");
        BigDecimal outQty = params.getNumeric("out_qty");

        //本工单是否是合并工单
        boolean isComplexMo = false;
        // Only the literal 'y' marks a merged order; any other value, including null, takes the
        // normal-order path.
        if ("y".equals(bsMoRow.getString("is_complex_mo"))) {
            isComplexMo = true;
        }

        //此物料是否成套物料
        boolean isComplexMtrl = false;
        DataRow selParams = new DataRowImpl();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("complex_mtrl_code", mtrlCode);
        // A material counts as a kit when at least one row lists it as complex_mtrl_code; those
        // rows give each component's board_qty.
        DataTable complexDataTable = wmsQueueCommonService.getComplexMtrlRows(selParams);
        if (complexDataTable.isNotEmpty()) {
            isComplexMtrl = true;
        }

        // max_need_qty is the value set by the caller; the caller of
        // clearBsMnLpnBackRcvQueueByMoMtrl sets it to out_qty.
        BigDecimal needQty = params.getNumeric("max_need_qty");
        // params.over_qty = out_qty - max(max_need_qty, 0); for example, out 30 with need 25 gives
        // 5, and out 20 with need -3 gives 20.
        params.setNumeric("over_qty", outQty.subtract(needQty.max(BigDecimal.ZERO)));

        List<DataRow> result = new ArrayList<>();
        if (!isComplexMo) {
            //1.成套或非成套  普通工单
            String mainCode = params.getString("main_code");
            if (isComplexMtrl) {
                // Each component row scales both quantities by board_qty. Example: out 10, need 8,
                // board_qty 2 gives need 16 and total_out 20.
                for (final DataRowImpl compRow : complexDataTable.getRows()) {
                    DataRow addRow = DataRowImpl.create();
                    addRow.setString("main_code", mainCode);
                    addRow.setString("mo_code", params.getString("mo_code"));
                    addRow.setString("mtrl_code", compRow.getString("mtrl_code"));
                    addRow.setNumeric("need_qty", NumberUtils.multiply(needQty, compRow.getNumeric("board_qty")));
                    addRow.setNumeric("total_out_qty", NumberUtils.multiply(outQty, compRow.getNumeric("board_qty")));
                    result.add(addRow);
                }
            } else {
                // A plain material on a normal order yields exactly one target: the order itself
                // with the full issue and the computed need.
                DataRow addRow = DataRowImpl.create();
                addRow.setString("main_code", mainCode);
                addRow.setString("mo_code", params.getString("mo_code"));
                addRow.setString("mtrl_code", mtrlCode);
                addRow.setNumeric("need_qty", needQty);
                addRow.setNumeric("total_out_qty", outQty);
                result.add(addRow);
            }
            return result;
        } else {
            //2.成套或非成套  合并工单，按子工单分配
            //是否点物料需求
            boolean isDmReq = wmsStrategyService.isPointMtrlNeed(params);
            // The four flag combinations cover every case, so result is always replaced by one
            // allocator's list.
            if (!isComplexMtrl && isDmReq) {
                //1.子工单  单物料  点物料
                result = getComplexMoDataByNy(params, bsMoRow, bsLpnStockRow);
            } else if (isComplexMtrl && isDmReq) {
                //2.子工单  成套物料  点物料
                result = getComplexMoDataByYy(params, bsMoRow, bsLpnStockRow, complexDataTable);
            } else if (!isComplexMtrl && !isDmReq) {
                //3.子工单  单物料  非点物料
                result = getComplexMoDataByNn(params, bsMoRow, bsLpnStockRow);
            } else if (isComplexMtrl && !isDmReq) {
                //4.子工单  成套物料  非点物料
                result = getComplexMoDataByYn(params, bsMoRow, bsLpnStockRow, complexDataTable);
            }
            return result;
        }

    }

    /**
     * A kit without point-material demand is allocated exactly like the point-material kit case.
     */
    private List<DataRow> getComplexMoDataByYn(final DataRow params, final DataRow bsMoRow,
                                               final DataRow bsLpnStockRow, final DataTable complexDataTable) {
        return getComplexMoDataByYy(params, bsMoRow, bsLpnStockRow, complexDataTable);
    }

    /**
     * Splits one material's issue over sibling child orders when demand is counted per
     * main-material group. Demand per (child, main_code) sums tn_qty of every material in that
     * group, and prior issues come from type-1 pool rows. Only rows of the issued material become
     * targets.
     */
    private List<DataRow> getComplexMoDataByNn(final DataRow params, final DataRow bsMoRow, final DataRow bsLpnStockRow) {
        String mtrlCode = bsLpnStockRow.getString("mtrl_code");
        BigDecimal outQty = params.getNumeric("out_qty");

        // Demand keys are "main"+child+main_code and issue keys are "out"+child+main_code in one
        // map; the differing prefixes keep the two kinds apart.
        final String keyMtrl = "main";
        final String keyOut = "out";
        StringBuilder query = new StringBuilder();
        // The first query fetches every material row of the children whose main groups contain any
        // material linked to the issued one; it feeds only the composition check.
        query.append("select a.global_id,a.seq,a.mn_code,a.mtrl_code ,a.main_code ,a.nn_qty,a.tn_qty from bs_mn_mtrl a\n");
        query.append("inner join bs_mo b on a.mn_code=b.mo_code and b.org_code =a.org_code\n");
        query.append("where exists(\n");
        query.append("select 1 from bs_mn_mtrl x where a.mn_code=x.mn_code and x.org_code =a.org_code  and a.main_code =x.main_code and x.mtrl_code IN (\n");
        query.append("    select a.mtrl_code from bs_mn_mtrl a\n");
        query.append("    inner join bs_mo b on a.mn_code=b.mo_code and b.org_code =a.org_code\n");
        query.append("    where exists(\n");
        query.append("    select 1 from bs_mn_mtrl x where a.mn_code=x.mn_code and x.org_code =a.org_code  and a.main_code =x.main_code and x.mtrl_code =:mtrl_code\n");
        query.append("    )\n");
        query.append("    and b.complex_mo_code=:mo_code and b.is_complex_mo='n' and b.org_code=:org_code\n");
        query.append("    GROUP BY a.MTRL_CODE \n");
        query.append("  )\n");
        query.append(")\n");
        query.append("and b.complex_mo_code=:mo_code and b.is_complex_mo='n' and b.org_code=:org_code\n");
        query.append("order by a.mn_code ,a.mtrl_code\n");
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", bsLpnStockRow.getString("org_code"));
        checkParams.setString("mo_code", bsMoRow.getString("mo_code"));
        checkParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        // If children differ in which materials make up these groups, the composition check throws
        // and nothing is allocated or written.
        DataTable allBsMnMtrlList = masterDaoHelper.select(query.toString(), checkParams); //物料

        //判断子工单的需求是否一样
        checkComplexMoMainRelation(allBsMnMtrlList, bsLpnStockRow);


        // The reloaded list is limited to groups that contain the issued material, ordered by
        // child, main and material; it drives the allocation and the order of targets.
        query = new StringBuilder();
        query.append("select a.global_id,a.seq,a.mn_code,a.mtrl_code ,a.main_code ,a.nn_qty,a.tn_qty from bs_mn_mtrl a\n");
        query.append("inner join bs_mo b on a.mn_code=b.mo_code and b.org_code =a.org_code\n");
        query.append("where exists(\n");
        query.append("select 1 from bs_mn_mtrl x where a.mn_code=x.mn_code and x.org_code =a.org_code  and a.main_code =x.main_code and x.mtrl_code =:mtrl_code\n");
        query.append(")\n");
        query.append("and b.complex_mo_code=:mo_code and b.is_complex_mo='n' and b.org_code=:org_code\n");
        query.append("order by a.mn_code ,a.main_code,a.mtrl_code\n");
        allBsMnMtrlList = masterDaoHelper.select(query.toString(), checkParams); //物料

        // Case-sensitive keys keep codes that differ only in letter case apart.
        DataRow mnQtyMap = CaseSensitiveDataRowImpl.create();
        List<DataRow> otherMoList = new ArrayList<>(); //用来保存子工单的其他兄弟
        // Stays true only if every accumulated demand and the issue itself are whole numbers; then
        // proportional shares are rounded up to integers.
        boolean isAllQtyInt = true;
        BigDecimal mtrlMnTotalQty = BigDecimal.ZERO;
        for (final DataRowImpl mnMtrlRow : allBsMnMtrlList.getRows()) {
            // mtrlMnTotalQty sums tn_qty over all reloaded rows, across every child and every
            // material of the matching groups.
            String key = keyMtrl + mnMtrlRow.getString("mn_code") + mnMtrlRow.getString("main_code");
            BigDecimal qty = getNumberOrDefaultZero(mnQtyMap, key);
            mtrlMnTotalQty = mtrlMnTotalQty.add(mnMtrlRow.getNumeric("tn_qty"));
            mnQtyMap.setNumeric(key, qty.add(mnMtrlRow.getNumeric("tn_qty")));
            // Only rows of the issued material become target forms, in the query's
            // child/main/material order; that order decides which target is last.
            if (mnMtrlRow.getString("mtrl_code").equals(mtrlCode)) {
                final DataRow form = DataRowImpl.create();
                form.setString("mo_code", mnMtrlRow.getString("mn_code"));
                form.setString("main_code", mnMtrlRow.getString("main_code"));
                form.setString("mtrl_code", mnMtrlRow.getString("mtrl_code"));
                otherMoList.add(form);
            }

            // Once one running sum has a fraction, the flag stays false; the check reads the sum
            // after this row's tn_qty has been added.
            if (isAllQtyInt) {
                BigDecimal finalQty = mnQtyMap.getNumeric(key);
                if (finalQty.compareTo(BigDecimal.valueOf(finalQty.longValue())) != 0) {
                    isAllQtyInt = false;
                }
            }
        }
        // A fractional issue also disables integer rounding even when all demands are whole.
        if (NumberUtils.notEqual(outQty, outQty.longValue())) {
            isAllQtyInt = false;
        }


        //已备料明细
        query = new StringBuilder();
        // Prior issues for the same groups are read from pool rows of type 1 belonging to children
        // of this parent.
        query.append("select a.org_code,a.ref_code,a.cmb_mnpool_id,a.mtrl_code,a.main_code,a.erp_lotno,a.sku_code,a.bl_qtys,a.bl_oqty,a.vm_qty\n");
        query.append("from bs_cmb_mnpool a\n");
        query.append("inner join bs_mo b on a.ref_code=b.mo_code and b.org_code=a.org_code\n");
        query.append("where exists(\n");
        query.append("select 1 from bs_mn_mtrl x where a.ref_code=x.mn_code and x.org_code =a.org_code  and a.main_code =x.main_code and x.mtrl_code =:mtrl_code\n");
        query.append(")\n");
        query.append("and a.org_code=:org_code\n");
        query.append("and b.complex_mo_code=:mo_code and b.is_complex_mo='n'\n");
        query.append("and a.mnpool_type=1\n");
        DataTable allBsCmbMnpoolList = masterDaoHelper.select(query.toString(), checkParams);
        BigDecimal lpnOutTotalQty = BigDecimal.ZERO;
        // lpnOutTotalQty sums bl_qtys over every child, while each child/main pair also gets its
        // own "out" sum.
        for (final DataRowImpl lpnDto : allBsCmbMnpoolList.getRows()) {
            lpnOutTotalQty = lpnOutTotalQty.add(lpnDto.getNumeric("bl_qtys"));
            String key = keyOut + lpnDto.getString("ref_code") + lpnDto.getString("main_code");
            mnQtyMap.setNumeric(key, getNumberOrDefaultZero(mnQtyMap, key).add(lpnDto.getNumeric("bl_qtys")));
        }

        // Remaining room within demand over all siblings; the three branches below handle an issue
        // equal to, below, or above this room.
        BigDecimal curMoMnSpareQty = mtrlMnTotalQty.subtract(lpnOutTotalQty).max(BigDecimal.ZERO); //不超需求的备料数
        // Equal to room: each sibling gets exactly its own remaining room as total_out_qty, and
        // out_qty (over-demand) is 0.
        if (outQty.compareTo(curMoMnSpareQty) == 0) {
            for (final DataRow form : otherMoList) {
                String thisMtrlKey = keyMtrl + form.getString("mo_code") + form.getString("main_code");
                BigDecimal thisMtrlMnQty = getNumberOrDefaultZero(mnQtyMap, thisMtrlKey);
                String thisOutKey = keyOut + form.getString("mo_code") + form.getString("main_code");
                BigDecimal thisOutQty = getNumberOrDefaultZero(mnQtyMap, thisOutKey);
                BigDecimal thisMaxSpareQty = thisMtrlMnQty.subtract(thisOutQty).max(BigDecimal.ZERO); //不超需求的备料数
                form.setNumeric("need_qty", thisMaxSpareQty);
                form.setNumeric("out_qty", BigDecimal.ZERO);
                form.setNumeric("total_out_qty", thisMaxSpareQty);
            }
        } else if (outQty.compareTo(curMoMnSpareQty) < 0) {
            // Below room: every sibling but the last gets a rounded-up share outQty × own demand /
            // total demand, capped at its own room; the last gets whatever is left. Example: out
            // 8, demands 6 and 4, nothing issued gives ceil(4.8) = 5 and 8 - 5 = 3.
            int maxSize = otherMoList.size();
            int i = 0;
            BigDecimal nowTotalQty = BigDecimal.ZERO;
            for (final DataRow form : otherMoList) {
                form.setNumeric("out_qty", BigDecimal.ZERO);
                String thisMtrlKey = keyMtrl + form.getString("mo_code") + form.getString("main_code");
                BigDecimal thisMtrlMnQty = getNumberOrDefaultZero(mnQtyMap, thisMtrlKey);
                String thisOutKey = keyOut + form.getString("mo_code") + form.getString("main_code");
                BigDecimal thisOutQty = getNumberOrDefaultZero(mnQtyMap, thisOutKey);
                BigDecimal thisMaxSpareQty = thisMtrlMnQty.subtract(thisOutQty).max(BigDecimal.ZERO); //不超需求的备料数
                // Pre-incrementing i makes the test true only for the final form, whose
                // total_out_qty is the remainder and is not capped at its room.
                if (++i == maxSize) {
                    form.setNumeric("need_qty", thisMaxSpareQty);
                    BigDecimal finalTotalOutQty = outQty.subtract(nowTotalQty); //最后一个兄弟
                    form.setNumeric("total_out_qty", finalTotalOutQty);
                } else {
                    //按照物料的需求占比进行备料
                    BigDecimal finalOtherMnQty = NumberUtils.divide(NumberUtils.multiply(outQty, thisMtrlMnQty),
                            mtrlMnTotalQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.UP);
                    // Rounding to a whole number happens before the cap, so a capped share can be
                    // below the rounded value but never above the sibling's room.
                    if (isAllQtyInt) {
                        finalOtherMnQty = finalOtherMnQty.setScale(0, RoundingMode.UP);
                    }
                    // Capping keeps a sibling from receiving more than its own unfilled need in
                    // this branch.
                    if (finalOtherMnQty.compareTo(thisMaxSpareQty) > 0) {
                        finalOtherMnQty = thisMaxSpareQty;
                    }
                    // Once the running total reaches the issue, every later non-last sibling gets
                    // 0.
                    if (NumberUtils.lessEqual(outQty, nowTotalQty)) {
                        finalOtherMnQty = BigDecimal.ZERO;
                    }

                    form.setNumeric("need_qty", thisMaxSpareQty);
                    form.setNumeric("total_out_qty", finalOtherMnQty);
                    nowTotalQty = nowTotalQty.add(finalOtherMnQty);
                }
            }
        } else {
            // Above room: overQty is spread by demand share into each sibling's out_qty, and
            // total_out_qty is its need plus that share. Example: out 15, demands 6 and 4, nothing
            // issued, room 10, over 5, gives first 6+3 = 9 and last 4+2 = 6.
            curMoMnSpareQty = curMoMnSpareQty.max(BigDecimal.ZERO);
            int maxSize = otherMoList.size();
            int i = 0;
            // overQty is the part beyond demand; a fractional overQty disables rounding below,
            // even if every demand was whole.
            BigDecimal overQty = outQty.subtract(curMoMnSpareQty);
            if (NumberUtils.notEqual(overQty, overQty.longValue())) {
                isAllQtyInt = false;
            }
            BigDecimal nowTotalQty = BigDecimal.ZERO;
            for (final DataRow form : otherMoList) {
                form.setNumeric("out_qty", BigDecimal.ZERO);
                String thisMtrlKey = keyMtrl + form.getString("mo_code") + form.getString("main_code");
                BigDecimal thisMtrlMnQty = getNumberOrDefaultZero(mnQtyMap, thisMtrlKey);
                String thisOutKey = keyOut + form.getString("mo_code") + form.getString("main_code");
                BigDecimal thisOutQty = getNumberOrDefaultZero(mnQtyMap, thisOutKey);
                BigDecimal thisMaxSpareQty = thisMtrlMnQty.subtract(thisOutQty).max(BigDecimal.ZERO); //不超需求的备料数
                // The last sibling takes overQty minus the shares already handed out, so the
                // out_qty values sum to overQty.
                if (++i == maxSize) {
                    form.setNumeric("out_qty", overQty.subtract(nowTotalQty));
                    form.setNumeric("need_qty", thisMaxSpareQty);
                    BigDecimal finalTotalOutQty = form.getNumeric("need_qty").add(form.getNumeric("out_qty")); //最后一个兄弟
                    form.setNumeric("total_out_qty", finalTotalOutQty);
                } else {
                    //按照物料的需求占比进行备料
                    BigDecimal finalOtherMnQty = NumberUtils.divide(NumberUtils.multiply(overQty, thisMtrlMnQty),
                            mtrlMnTotalQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.UP);
                    // Over-demand shares are rounded up to integers only when every quantity
                    // involved is whole; unlike the below-room branch, there is no cap by room.
                    if (isAllQtyInt) {
                        finalOtherMnQty = finalOtherMnQty.setScale(0, RoundingMode.UP);
                    }
                    // Checked after rounding: once earlier shares have covered overQty, later
                    // non-last siblings get no over-demand share.
                    if (NumberUtils.lessEqual(overQty, nowTotalQty)) {
                        finalOtherMnQty = BigDecimal.ZERO;
                    }
                    form.setNumeric("need_qty", thisMaxSpareQty);
                    form.setNumeric("out_qty", finalOtherMnQty);
                    form.setNumeric("total_out_qty", form.getNumeric("need_qty").add(form.getNumeric("out_qty")));
                    nowTotalQty = nowTotalQty.add(finalOtherMnQty);
                }
            }
        }

        // Pool rows are added or increased only when there are targets; an empty list leaves
        // bs_cmb_mnpool untouched.
        if (!otherMoList.isEmpty()) {
            //保存CMBPOOL
            insertBsCmbMnpool(params, allBsCmbMnpoolList, otherMoList, bsMoRow, bsLpnStockRow);
        }
        return otherMoList;
    }

    // 各子工单下同主料的物料组成必须一致
    private void checkComplexMoMainRelation(final DataTable allBsMnMtrlList, final DataRow bsLpnStockRow) {
        // Each entry is one child's material codes joined with commas in the query's order, so two
        // children with the same composition give equal strings.
        List<String> childMoMainList = new ArrayList<>(); // 每个子工单的物料组合
        // Grouping keeps the table's row order within each child's list, which the query sorts by
        // material code.
        Map<String, List<DataRow>> map = allBsMnMtrlList.stream().collect(Collectors.groupingBy(row -> row.getString("mn_code"), Collectors.toList()));
        map.forEach((key, list) -> {
            String mtrlCodes = list.stream().map(row -> row.getString("mtrl_code")).collect(Collectors.joining(","));
            childMoMainList.add(mtrlCodes);
        });
        // 每个子工单中该物料必须一致，否则抛出异常
        boolean isError = childMoMainList.stream().distinct().collect(Collectors.toList()).stream().count() > 1;
        if (isError) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0898", bsLpnStockRow.getString("mtrl_code")));
        }
    }

    /**
     * Splits a kit issue over sibling child orders, one component at a time. Demand and prior
     * issues are kept per component (totalMn/totalOut) and per (child, main, component)
     * (mtrl/out). Each component's quantity is outQty × board_qty. The last target of a component
     * receives the remainder.
     */
    private List<DataRow> getComplexMoDataByYy(final DataRow params, final DataRow bsMoRow, final DataRow bsLpnStockRow, final DataTable complexDataTable) {
        String moCode = bsMoRow.getString("mo_code");
        BigDecimal outQty = params.getNumeric("out_qty");

        final String keyTotalMn = "totalMn";
        final String keyTotalOut = "totalOut";
        final String keyMtrl = "mtrl";
        final String keyOut = "out";

        DataRow compBoardQtyMap = CaseSensitiveDataRowImpl.create();
        // Maps each component material to its board_qty, the number of component units per kit
        // unit.
        complexDataTable.forEach(compBoardRow -> compBoardQtyMap.setNumeric(compBoardRow.getString("mtrl_code"), compBoardRow.getNumeric("board_qty")));

        //获取当前物料的需求
        StringBuilder query = new StringBuilder();
        // Demand rows of all children of this parent for every component of the kit, limited to
        // rows with positive tn_qty.
        query.append("with temp_mtrl as (select mtrl_code,org_code from bs_complex_mtrl where complex_mtrl_code =:mtrl_code and org_code =:org_code )\n");
        query.append("select a.global_id,a.seq,a.mn_code,a.mtrl_code ,a.main_code ,a.nn_qty,a.tn_qty\n");
        query.append("from bs_mn_mtrl a\n");
        query.append("inner join bs_mo b  on a.mn_code =b.mo_code and b.org_code =a.org_code\n");
        query.append("inner join temp_mtrl on temp_mtrl.mtrl_code=a.mtrl_code and temp_mtrl.org_code=a.org_code\n");
        query.append("where a.tn_qty>0 and a.org_code=:org_code\n");
        query.append("and b.complex_mo_code=:mo_code and b.is_complex_mo='n'\n");
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", bsLpnStockRow.getString("org_code"));
        checkParams.setString("mo_code", bsMoRow.getString("mo_code"));
        checkParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        DataTable allBsMnMtrlList = masterDaoHelper.select(query.toString(), checkParams);

        DataRow mnQtyMap = CaseSensitiveDataRowImpl.create();
        // Counts how many target forms each component has; this count is how the loop below
        // recognises a component's last target.
        DataRow mtrlTimesMap = CaseSensitiveDataRowImpl.create(); //每个物料对应的子工单数
        List<DataRow> otherMoList = new ArrayList<>();
        boolean isAllQtyInt = true;
        // Each row adds to the component total and to the (child, main, component) total before
        // the first-occurrence check reads the earlier value.
        for (final DataRowImpl mnMtrlRow : allBsMnMtrlList.getRows()) {
            String totalMnKey = keyTotalMn + mnMtrlRow.getString("mtrl_code");
            BigDecimal totalMnQty = getNumberOrDefaultZero(mnQtyMap, totalMnKey);
            mnQtyMap.setNumeric(totalMnKey, totalMnQty.add(mnMtrlRow.getNumeric("tn_qty")));

            String key = keyMtrl + mnMtrlRow.getString("mn_code") + mnMtrlRow.getString("main_code") + mnMtrlRow.getString("mtrl_code");
            BigDecimal qty = getNumberOrDefaultZero(mnQtyMap, key);
            mnQtyMap.setNumeric(key, qty.add(mnMtrlRow.getNumeric("tn_qty")));

            // A zero running total means this (child, main, component) key is new, so one form is
            // created per key; rows whose order is the parent itself are skipped.
            if (qty.compareTo(BigDecimal.ZERO) == 0 && !mnMtrlRow.getString("mn_code").equals(moCode)) {
                //该子工单该物料首次出现时记录
                final DataRow form = DataRowImpl.create();
                form.setString("mo_code", mnMtrlRow.getString("mn_code"));
                form.setString("main_code", mnMtrlRow.getString("main_code"));
                form.setString("mtrl_code", mnMtrlRow.getString("mtrl_code"));
                otherMoList.add(form);

                String mtrlTimesKey = mnMtrlRow.getString("mtrl_code");
                int times = 0;
                if (mtrlTimesMap.existsAndNotNull(mtrlTimesKey)) {
                    times = mtrlTimesMap.getInt(mtrlTimesKey);
                }
                // The count starts at 1 for the first target of a component, matching usedTimes,
                // which also starts at 1 below.
                mtrlTimesMap.setInt(mtrlTimesKey, times + 1);//真实值从1开始
            }

            if (isAllQtyInt) {
                BigDecimal finalQty = mnQtyMap.getNumeric(key);
                if (finalQty.compareTo(BigDecimal.valueOf(finalQty.longValue())) != 0) {
                    isAllQtyInt = false;
                }
            }
        }
        // A fractional kit quantity disables integer rounding of every component share.
        if (NumberUtils.notEqual(outQty, outQty.longValue())) {
            isAllQtyInt = false;
        }


        query = new StringBuilder();
        // Prior issues are read from type-1 pool rows of the kit's components and summed per
        // component and per (child, main, component).
        query.append("with temp_mtrl as (select mtrl_code,org_code from bs_complex_mtrl where complex_mtrl_code =:mtrl_code and org_code =:org_code )\n");
        query.append("select a.org_code,a.ref_code,a.cmb_mnpool_id,a.mtrl_code,a.main_code,a.erp_lotno,a.sku_code,a.bl_qtys,a.bl_oqty,a.vm_qty\n");
        query.append("from bs_cmb_mnpool a\n");
        query.append("inner join bs_mo b on a.ref_code=b.mo_code and b.org_code=a.org_code\n");
        query.append("inner join temp_mtrl on temp_mtrl.mtrl_code=a.mtrl_code and temp_mtrl.org_code=a.org_code\n");
        query.append("where a.org_code=:org_code\n");
        query.append("and b.complex_mo_code=:mo_code and b.is_complex_mo='n'\n");
        query.append("and a.mnpool_type=1\n");

        DataTable allBsCmbMnpoolList = masterDaoHelper.select(query.toString(), checkParams);
        // Both sums accumulate bl_qtys, the total already booked against each target including
        // earlier over-demand.
        for (final DataRowImpl lpnDto : allBsCmbMnpoolList.getRows()) {
            String totalOutKey = keyTotalOut + lpnDto.getString("mtrl_code");
            mnQtyMap.setNumeric(totalOutKey, getNumberOrDefaultZero(mnQtyMap, totalOutKey).add(lpnDto.getNumeric("bl_qtys")));
            String key = keyOut + lpnDto.getString("ref_code") + lpnDto.getString("main_code") + lpnDto.getString("mtrl_code");
            mnQtyMap.setNumeric(key, getNumberOrDefaultZero(mnQtyMap, key).add(lpnDto.getNumeric("bl_qtys")));
        }

        // Per component, these maps record how many targets are already processed and how much
        // they received, so the last target can take the remainder.
        DataRow mtrlUsedTimesMap = CaseSensitiveDataRowImpl.create(); //物料已经使用的次数
        DataRow mtrlUsedQtyMap = CaseSensitiveDataRowImpl.create(); //物料已经使用的数量
        for (final DataRow form : otherMoList) {
            //本物料的所有需求
            String totalMnKey = keyTotalMn + form.getString("mtrl_code");
            // totalMnQty is the component's demand over all children, including rows of the parent
            // that were not turned into forms.
            BigDecimal totalMnQty = getNumberOrDefaultZero(mnQtyMap, totalMnKey);

            //拿其他子工单的需求
            String mnKey = keyMtrl + form.getString("mo_code") + form.getString("main_code") + form.getString("mtrl_code");
            BigDecimal thisMnQty = getNumberOrDefaultZero(mnQtyMap, mnKey);

            //本物料的已备料总数
            String totalOutKey = keyTotalOut + form.getString("mtrl_code");
            BigDecimal totalOutQty = getNumberOrDefaultZero(mnQtyMap, totalOutKey);
            //拿其他子工单的已备料数
            String outKey = keyOut + form.getString("mo_code") + form.getString("main_code") + form.getString("mtrl_code");
            BigDecimal thisOutQty = getNumberOrDefaultZero(mnQtyMap, outKey);

            //成套物料中该物料的用量
            BigDecimal boardQty = getNumberOrDefaultZero(compBoardQtyMap, form.getString("mtrl_code"));
            // Example: an issue of 5 kits with board_qty 2 gives 10 units of this component to
            // distribute.
            final BigDecimal curTotalMtrlOutQty = NumberUtils.multiply(outQty, boardQty); //本次出库的总数（根据板子换算成物料）

            // Room over all children for this component, floored at zero; it decides which of the
            // three cases applies to this form.
            BigDecimal thisMaxSpareMnQty = totalMnQty.subtract(totalOutQty).max(BigDecimal.ZERO); //不超需求的备料数
            // This child's own unfilled need for the component, floored at zero; it becomes the
            // form's need_qty in every case.
            BigDecimal thisNeedQty = thisMnQty.subtract(thisOutQty).max(BigDecimal.ZERO); //本工单的剩余需求
            //备料正好
            if (curTotalMtrlOutQty.compareTo(thisMaxSpareMnQty) == 0) {
                // Exact fit: the child receives its own remaining need and no over-demand part.
                form.setNumeric("out_qty", BigDecimal.ZERO);
                form.setNumeric("need_qty", thisNeedQty);
                form.setNumeric("total_out_qty", thisNeedQty);
                continue;
            }

            //备料不足
            if (curTotalMtrlOutQty.compareTo(thisMaxSpareMnQty) < 0) {
                // Below room: out_qty is 0 and only part of each child's need is filled.
                form.setNumeric("out_qty", BigDecimal.ZERO);
                String mtrlTimesKey = form.getString("mtrl_code");
                // maxSize is the number of forms for this component, counted in the first loop.
                int maxSize = mtrlTimesMap.getInt(mtrlTimesKey);
                BigDecimal finalOtherMnQty = BigDecimal.ZERO;
                // A component with a single target gets curTotalMtrlOutQty × own demand / total
                // demand rounded up, capped at its own need; the usage maps are not touched on
                // this path.
                if (1 == maxSize) {
                    //1.本物料只有1个工单需求 则按照比例进行配给
                    finalOtherMnQty = NumberUtils.divide(NumberUtils.multiply(curTotalMtrlOutQty, thisMnQty),
                            totalMnQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.UP);
                    // The cap keeps the single target from receiving more than its unfilled need.
                    if (finalOtherMnQty.compareTo(thisNeedQty) > 0) {
                        finalOtherMnQty = thisNeedQty;
                    }
                    form.setNumeric("need_qty", thisNeedQty);
                    form.setNumeric("total_out_qty", finalOtherMnQty);
                    continue;
                }
                //2.本物料有多个工单需求
                int usedTimes = 1; //物料已使用的次数索引
                // usedTimes is 1 for the first target of a component and grows by one per
                // processed target, so it matches maxSize only on the last one.
                if (mtrlUsedTimesMap.existsAndNotNull(mtrlTimesKey)) {
                    usedTimes = mtrlUsedTimesMap.getInt(mtrlTimesKey);
                }
                //物料已经使用的数量
                BigDecimal usedQty = getNumberOrDefaultZero(mtrlUsedQtyMap, mtrlTimesKey);
                // The last target takes the component quantity minus what earlier targets got.
                // Example: 10 units, two children with demands 6 and 4 and total 10, gives first
                // ceil(6) = 6 and last 4.
                if (usedTimes == maxSize) {
                    //最后一个子工单需求
                    finalOtherMnQty = curTotalMtrlOutQty.subtract(usedQty);
                } else {
                    //按照物料的需求占比进行备料
                    finalOtherMnQty = NumberUtils.divide(NumberUtils.multiply(curTotalMtrlOutQty, thisMnQty),
                            totalMnQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.UP);
                    if (finalOtherMnQty.compareTo(thisNeedQty) > 0) {
                        finalOtherMnQty = thisNeedQty;
                    }
                }
                // Once earlier targets have used the whole component quantity, this target gets 0,
                // whether or not it is last.
                if (NumberUtils.lessEqual(curTotalMtrlOutQty, usedQty)) {
                    finalOtherMnQty = BigDecimal.ZERO;
                }

                // Rounding up to a whole number is applied after capping and to the last target's
                // remainder as well, so it can exceed the cap by a fraction.
                if (isAllQtyInt) {
                    finalOtherMnQty = finalOtherMnQty.setScale(0, RoundingMode.UP);
                }
                // Both usage maps must be updated for every multi-target form so that the next
                // target's index and remainder are correct.
                mtrlUsedTimesMap.setInt(mtrlTimesKey, usedTimes + 1);
                mtrlUsedQtyMap.setNumeric(mtrlTimesKey, usedQty.add(finalOtherMnQty));
                form.setNumeric("need_qty", thisNeedQty);
                form.setNumeric("total_out_qty", finalOtherMnQty);
                continue;
            }

            //备料多余
            thisMaxSpareMnQty = thisMaxSpareMnQty.max(BigDecimal.ZERO); //不超需求的备料数
            // Over room: curOverQty is the part of this component beyond all children's unfilled
            // demand and is spread as over-demand on top of each child's need.
            BigDecimal curOverQty = curTotalMtrlOutQty.subtract(thisMaxSpareMnQty); //本次多出来的数量

            String mtrlTimesKey = form.getString("mtrl_code");
            int maxSize = mtrlTimesMap.getInt(mtrlTimesKey);
            BigDecimal finalOtherMnQty = BigDecimal.ZERO;
            // With one target, its over-demand share is the demand ratio of curOverQty rounded up,
            // and total_out_qty = that share + its need.
            if (1 == maxSize) {
                //1.本物料只有1个工单需求 则按照比例进行配给
                finalOtherMnQty = NumberUtils.divide(NumberUtils.multiply(curOverQty, thisMnQty),
                        totalMnQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.UP);
                // out_qty here is the over-demand part that insertBsCmbMnpool adds to bl_oqty and,
                // when vm quantity is saved, to vm_qty.
                form.setNumeric("out_qty", finalOtherMnQty);
                form.setNumeric("need_qty", thisNeedQty);
                form.setNumeric("total_out_qty", finalOtherMnQty.add(thisNeedQty));
                continue;
            }

            //2.本物料有多个工单需求
            int usedTimes = 1; //物料已使用的次数索引
            if (mtrlUsedTimesMap.existsAndNotNull(mtrlTimesKey)) {
                usedTimes = mtrlUsedTimesMap.getInt(mtrlTimesKey);
            }
            //物料已经使用的数量
            BigDecimal usedQty = getNumberOrDefaultZero(mtrlUsedQtyMap, mtrlTimesKey);
            // The last target takes the over-demand not yet handed out; earlier targets use the
            // demand ratio with no cap.
            if (usedTimes == maxSize) {
                //最后一个子工单需求
                finalOtherMnQty = curOverQty.subtract(usedQty);
            } else {
                //按照物料的需求占比进行备料
                finalOtherMnQty = NumberUtils.divide(NumberUtils.multiply(curOverQty, thisMnQty),
                        totalMnQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.UP);
            }
            // Integer rounding comes before the zero check, so a target after the quantity is used
            // up ends at exactly 0.
            if (isAllQtyInt) {
                finalOtherMnQty = finalOtherMnQty.setScale(0, RoundingMode.UP);
            }

            // Once the over-demand has been fully handed out, later targets get no over-demand
            // share, but total_out_qty still includes their need.
            if (NumberUtils.lessEqual(curOverQty, usedQty)) {
                finalOtherMnQty = BigDecimal.ZERO;
            }
            // Same bookkeeping as the below-room path, keyed per component, so each component's
            // targets are counted on their own.
            mtrlUsedTimesMap.setInt(mtrlTimesKey, usedTimes + 1);
            mtrlUsedQtyMap.setNumeric(mtrlTimesKey, usedQty.add(finalOtherMnQty));
            form.setNumeric("out_qty", finalOtherMnQty);
            form.setNumeric("need_qty", thisNeedQty);
            form.setNumeric("total_out_qty", finalOtherMnQty.add(thisNeedQty));
        }

        // The pool write uses the targets in their final state, including components whose share
        // came out zero.
        if (otherMoList.size() > 0) {
            //保存CMBPOOL
            insertBsCmbMnpool(params, allBsCmbMnpoolList, otherMoList, bsMoRow, bsLpnStockRow);
        }
        return otherMoList;
    }


    /**
     * Splits a single non-kit material over sibling children when demand is counted for that exact
     * material. It uses the same three-branch logic as getComplexMoDataByNn, but demand is only
     * this material's positive tn_qty and keys include the material code. Forms are created once
     * per (child, main, material), excluding the parent order.
     */
    private List<DataRow> getComplexMoDataByNy(final DataRow params, final DataRow bsMoRow,
                                               final DataRow bsLpnStockRow) {
        String mtrlCode = bsLpnStockRow.getString("mtrl_code");
        String moCode = bsMoRow.getString("mo_code");
        BigDecimal outQty = params.getNumeric("out_qty");
        final String keyMtrl = "mtrl";
        final String keyOut = "out";
        StringBuilder query = new StringBuilder();
        // Only rows of the issued material with positive demand from children of this parent are
        // read, so the total is that material's demand alone.
        query.append("select a.global_id,a.seq,a.mn_code,a.mtrl_code ,a.main_code ,a.nn_qty,a.tn_qty from bs_mn_mtrl a\n");
        query.append("inner join bs_mo b  on a.mn_code =b.mo_code and b.org_code =a.org_code\n");
        query.append("where a.mtrl_code=:mtrl_code and a.org_code=:org_code and a.tn_qty>0\n");
        query.append("and b.complex_mo_code=:mo_code and b.is_complex_mo='n'\n");
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", bsLpnStockRow.getString("org_code"));
        checkParams.setString("mo_code", bsMoRow.getString("mo_code"));
        checkParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        DataTable allBsMnMtrlList = masterDaoHelper.select(query.toString(), checkParams); //物料

        DataRow mnQtyMap = CaseSensitiveDataRowImpl.create();
        List<DataRow> otherMoList = new ArrayList<>();
        boolean isAllQtyInt = true;
        BigDecimal mtrlMnTotalQty = BigDecimal.ZERO;//物料的需求总数
        for (final DataRowImpl mnMtrlRow : allBsMnMtrlList.getRows()) {
            String key = keyMtrl + mnMtrlRow.getString("mn_code") + mnMtrlRow.getString("main_code") + mnMtrlRow.getString("mtrl_code");
            BigDecimal qty = BigDecimal.ZERO;
            // A missing or empty key starts at zero, so the first row of a key is the one that
            // creates its form.
            if (mnQtyMap.existsAndNotEmpty(key)) {
                qty = mnQtyMap.getNumeric(key);
            }
            mtrlMnTotalQty = mtrlMnTotalQty.add(mnMtrlRow.getNumeric("tn_qty"));
            mnQtyMap.setNumeric(key, qty.add(mnMtrlRow.getNumeric("tn_qty")));
            // Three conditions: first occurrence of the key, not the parent order, and the issued
            // material. The query already limits rows to the material, so the last test does not
            // filter anything out.
            if (qty.compareTo(BigDecimal.ZERO) == 0 && !mnMtrlRow.getString("mn_code").equals(moCode)
                    && mnMtrlRow.getString("mtrl_code").equals(mtrlCode)) {
                //该兄弟工单该物料首次出现时记录
                final DataRow form = DataRowImpl.create();
                form.setString("mo_code", mnMtrlRow.getString("mn_code"));
                form.setString("main_code", mnMtrlRow.getString("main_code"));
                form.setString("mtrl_code", mnMtrlRow.getString("mtrl_code"));
                otherMoList.add(form);
            }
            if (isAllQtyInt) {
                BigDecimal finalQty = mnQtyMap.getNumeric(key);
                if (finalQty.compareTo(BigDecimal.valueOf(finalQty.longValue())) != 0) {
                    isAllQtyInt = false;
                }
            }
        }
        if (NumberUtils.notEqual(outQty, outQty.longValue())) {
            isAllQtyInt = false;
        }

        //已备料明细
        query = new StringBuilder();
        query.append("select a.org_code,a.ref_code,a.cmb_mnpool_id,a.mtrl_code,a.main_code,a.erp_lotno,a.sku_code,a.bl_qtys,a.bl_oqty,a.vm_qty\n");
        query.append("from bs_cmb_mnpool a\n");
        query.append("inner join bs_mo b on a.ref_code=b.mo_code and b.org_code=a.org_code\n");
        query.append("where a.mtrl_code=:mtrl_code and a.org_code=:org_code\n");
        query.append("and b.complex_mo_code=:mo_code and b.is_complex_mo='n'\n");
        query.append("and a.mnpool_type=1\n");
        // Prior issues come from type-1 pool rows of this material only, summed in total and per
        // (child, main, material).
        DataTable allBsCmbMnpoolList = masterDaoHelper.select(query.toString(), checkParams);
        BigDecimal lpnOutTotalQty = BigDecimal.ZERO;
        for (final DataRowImpl lpnDto : allBsCmbMnpoolList.getRows()) {
            lpnOutTotalQty = lpnOutTotalQty.add(lpnDto.getNumeric("bl_qtys"));
            String key = keyOut + lpnDto.getString("ref_code") + lpnDto.getString("main_code") + lpnDto.getString("mtrl_code");
            mnQtyMap.setNumeric(key, getNumberOrDefaultZero(mnQtyMap, key).add(lpnDto.getNumeric("bl_qtys")));
        }

        // Room is total demand minus total prior issue over all children, floored at zero.
        // Example: demands 6 and 4 with 3 already issued gives room 7.
        BigDecimal curMoMnSpareQty = mtrlMnTotalQty.subtract(lpnOutTotalQty).max(BigDecimal.ZERO); //不超需求的备料数
        if (outQty.compareTo(curMoMnSpareQty) == 0) {
            for (final DataRow form : otherMoList) {
                String thisMtrlKey = keyMtrl + form.getString("mo_code") + form.getString("main_code") + form.getString("mtrl_code");
                BigDecimal thisMtrlMnQty = getNumberOrDefaultZero(mnQtyMap, thisMtrlKey);
                String thisOutKey = keyOut + form.getString("mo_code") + form.getString("main_code") + form.getString("mtrl_code");
                BigDecimal thisOutQty = getNumberOrDefaultZero(mnQtyMap, thisOutKey);
                BigDecimal thisMaxSpareQty = thisMtrlMnQty.subtract(thisOutQty).max(BigDecimal.ZERO); //不超需求的备料数
                form.setNumeric("need_qty", thisMaxSpareQty);
                form.setNumeric("out_qty", BigDecimal.ZERO);
                form.setNumeric("total_out_qty", thisMaxSpareQty);
            }
        } else if (outQty.compareTo(curMoMnSpareQty) < 0) {
            // Below room: proportional, rounded-up shares capped at each sibling's room, with the
            // last sibling taking the remainder of the issue.
            int maxSize = otherMoList.size();
            int i = 0;
            BigDecimal nowTotalQty = BigDecimal.ZERO;
            for (final DataRow form : otherMoList) {
                form.setNumeric("out_qty", BigDecimal.ZERO);
                String thisMtrlKey = keyMtrl + form.getString("mo_code") + form.getString("main_code") + form.getString("mtrl_code");
                BigDecimal thisMtrlMnQty = getNumberOrDefaultZero(mnQtyMap, thisMtrlKey);
                String thisOutKey = keyOut + form.getString("mo_code") + form.getString("main_code") + form.getString("mtrl_code");
                BigDecimal thisOutQty = getNumberOrDefaultZero(mnQtyMap, thisOutKey);
                BigDecimal thisMaxSpareQty = thisMtrlMnQty.subtract(thisOutQty).max(BigDecimal.ZERO); //不超需求的备料数
                // The final form's total_out_qty is outQty minus the earlier shares, without a
                // cap, so the shares always sum to the issue.
                if (++i == maxSize) {
                    form.setNumeric("need_qty", thisMaxSpareQty);
                    BigDecimal finalTotalOutQty = outQty.subtract(nowTotalQty); //最后一个兄弟
                    form.setNumeric("total_out_qty", finalTotalOutQty);
                } else {
                    //按照物料的需求占比进行备料
                    BigDecimal finalOtherMnQty = NumberUtils.divide(NumberUtils.multiply(outQty, thisMtrlMnQty),
                            mtrlMnTotalQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.UP);
                    if (isAllQtyInt) {
                        finalOtherMnQty = finalOtherMnQty.setScale(0, RoundingMode.UP);
                    }
                    if (finalOtherMnQty.compareTo(thisMaxSpareQty) > 0) {
                        finalOtherMnQty = thisMaxSpareQty;
                    }
                    if (NumberUtils.lessEqual(outQty, nowTotalQty)) {
                        finalOtherMnQty = BigDecimal.ZERO;
                    }
                    form.setNumeric("need_qty", thisMaxSpareQty);
                    form.setNumeric("total_out_qty", finalOtherMnQty);
                    nowTotalQty = nowTotalQty.add(finalOtherMnQty);
                }
            }
        } else {
            curMoMnSpareQty = curMoMnSpareQty.max(BigDecimal.ZERO);
            int maxSize = otherMoList.size();
            int i = 0;
            // Over room: the excess over demand is split by demand share into out_qty, and each
            // sibling also receives its full remaining need.
            BigDecimal overQty = outQty.subtract(curMoMnSpareQty);
            if (NumberUtils.notEqual(overQty, overQty.longValue())) {
                isAllQtyInt = false;
            }
            BigDecimal nowTotalQty = BigDecimal.ZERO;
            for (final DataRow form : otherMoList) {
                form.setNumeric("out_qty", BigDecimal.ZERO);
                String thisMtrlKey = keyMtrl + form.getString("mo_code") + form.getString("main_code") + form.getString("mtrl_code");
                BigDecimal thisMtrlMnQty = getNumberOrDefaultZero(mnQtyMap, thisMtrlKey);
                String thisOutKey = keyOut + form.getString("mo_code") + form.getString("main_code") + form.getString("mtrl_code");
                BigDecimal thisOutQty = getNumberOrDefaultZero(mnQtyMap, thisOutKey);
                BigDecimal thisMaxSpareQty = thisMtrlMnQty.subtract(thisOutQty).max(BigDecimal.ZERO); //不超需求的备料数
                // The last sibling's over-demand part is overQty minus the earlier parts, so the
                // out_qty values add up exactly to the excess.
                if (++i == maxSize) {
                    form.setNumeric("out_qty", overQty.subtract(nowTotalQty));
                    form.setNumeric("need_qty", thisMaxSpareQty);
                    BigDecimal finalTotalOutQty = form.getNumeric("need_qty").add(form.getNumeric("out_qty")); //最后一个兄弟
                    form.setNumeric("total_out_qty", finalTotalOutQty);
                } else {
                    //按照物料的需求占比进行备料
                    BigDecimal finalOtherMnQty = NumberUtils.divide(NumberUtils.multiply(overQty, thisMtrlMnQty),
                            mtrlMnTotalQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.UP);
                    if (isAllQtyInt) {
                        finalOtherMnQty = finalOtherMnQty.setScale(0, RoundingMode.UP);
                    }
                    if (NumberUtils.lessEqual(overQty, nowTotalQty)) {
                        finalOtherMnQty = BigDecimal.ZERO;
                    }
                    form.setNumeric("need_qty", thisMaxSpareQty);
                    form.setNumeric("out_qty", finalOtherMnQty);
                    form.setNumeric("total_out_qty", form.getNumeric("need_qty").add(form.getNumeric("out_qty")));
                    nowTotalQty = nowTotalQty.add(finalOtherMnQty);
                }
            }
        }

        // Pool rows are recorded only for the siblings that became targets.
        if (!otherMoList.isEmpty()) {
            //保存CMBPOOL
            insertBsCmbMnpool(params, allBsCmbMnpoolList, otherMoList, bsMoRow, bsLpnStockRow);
        }
        return otherMoList;
    }


    /**
     * Merges each target into bs_cmb_mnpool, keyed by (order, material, main, ERP lot, sku). A
     * matching pool row loaded by the allocator has bl_qtys raised by total_out_qty and bl_oqty by
     * out_qty. Its vm_qty is raised by out_qty only when vm quantity is saved and the parent order
     * has a virtual store. A target without a match is inserted as a new type-1 row.
     */
    private void insertBsCmbMnpool(final DataRow params, final DataTable allBsCmbMnpoolList, final List<DataRow> insertList, final DataRow bsMoRow, final DataRow bsLpnStockRow) {
        // A missing is_save_vm_qty counts as 'y'; clearBsMnLpnBackRcvQueueByMoMtrl sets it to 'n',
        // so no virtual quantity is recorded on that path.
        final boolean isSaveVmQty = "y".equals(DataRowUtils.getStringOrDef(params, "is_save_vm_qty", "y"));
        DataRow existsCmbMap = CaseSensitiveDataRowImpl.create();
        allBsCmbMnpoolList.forEach(cmbRow -> {
            // Stored rows use ref_code for the order, while target forms use mo_code; both keys
            // list the same five values in the same order.
            String keyLotnoSku = BsUtils.getKey(cmbRow, "ref_code", "mtrl_code", "main_code", "erp_lotno", "sku_code");
            existsCmbMap.setObject(keyLotnoSku, cmbRow);
        });
        for (final DataRow pdaForm : insertList) {
            // Lot and sku come from the label, so different lots of one order and material get
            // separate pool rows.
            pdaForm.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
            pdaForm.setString("sku_code", bsLpnStockRow.getString("sku_code"));
            String keyLotnoSku = BsUtils.getKey(pdaForm, "mo_code", "mtrl_code", "main_code", "erp_lotno", "sku_code");
            // Matching is against the pool rows loaded before allocation, not against rows written
            // earlier in this loop.
            if (existsCmbMap.existsAndNotNull(keyLotnoSku)) {
                //1.存在则累加
                DataRow cmbDto = existsCmbMap.getObject(keyLotnoSku, DataRow.class);
                DataRow updRow = DataRowImpl.create();
                updRow.setObject("old_cmb_mnpool_id", cmbDto.getObject("cmb_mnpool_id"));
                updRow.setObject("old_bl_qtys", cmbDto.getObject("bl_qtys"));
                // The update row carries the previous id and quantities next to the new sums; the
                // new values add this issue to what the loaded row held.
                updRow.setNumeric("bl_qtys", cmbDto.getNumeric("bl_qtys").add(pdaForm.getNumeric("total_out_qty")));
                updRow.setObject("old_bl_oqty", cmbDto.getObject("bl_oqty"));
                updRow.setNumeric("bl_oqty", cmbDto.getNumeric("bl_oqty").add(pdaForm.getNumeric("out_qty")));
                // Without a virtual store on the parent order, vm_qty is not changed even when
                // over-demand was recorded.
                if (isSaveVmQty && bsMoRow.existsAndNotEmpty("vm_store_code")) {
                    updRow.setObject("old_vm_qty", cmbDto.getObject("vm_qty"));
                    updRow.setNumeric("vm_qty", cmbDto.getNumeric("vm_qty").add(pdaForm.getNumeric("out_qty")));
                }
                masterDaoHelper.updateTable("bs_cmb_mnpool", updRow);
            } else {
                //不存在则插入
                DataRow addRow = DataRowImpl.create();
                // New rows take org from the parent order and a fresh id; ref_code is the target
                // child order.
                addRow.setString("org_code", bsMoRow.getString("org_code"));
                addRow.setString("ref_code", pdaForm.getString("mo_code"));
                addRow.setObject("cmb_mnpool_id", uuidHelper.next());
                addRow.setString("mtrl_code", pdaForm.getString("mtrl_code"));
                addRow.setString("main_code", pdaForm.getString("main_code"));
                addRow.setString("erp_lotno", pdaForm.getString("erp_lotno"));
                addRow.setString("sku_code", pdaForm.getString("sku_code"));

                addRow.setNumeric("bl_qtys", pdaForm.getNumeric("total_out_qty")); //扣库存总数
                addRow.setNumeric("bl_oqty", pdaForm.getNumeric("out_qty")); //超需求部分
                // vm_qty starts at 0 and gets the over-demand part only under the same condition
                // as in the update branch.
                addRow.setNumeric("vm_qty", BigDecimal.ZERO);
                if (isSaveVmQty && bsMoRow.existsAndNotEmpty("vm_store_code")) {
                    addRow.setNumeric("vm_qty", pdaForm.getNumeric("out_qty"));
                }
                // Type 1 is the pool type that every query in this class filters on, so new rows
                // are seen by later issues and clears.
                addRow.setInt("mnpool_type", 1);
                masterDaoHelper.insertTable("bs_cmb_mnpool", addRow);
            }
        }
    }

    /**
     * 根据工单清空拆包仓数据
     */
    @MasterTransactional
    public void clearMnVmStockDataByMo(final DataRow params) {
        // Both groups of keys must be present before any read; erp_mo is checked separately from
        // the other four.
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "opt_src_type", "is_complex_mo"}, 3L);
        // erp_mo is checked on its own, in a separate call from the four keys above.
        this.checkHelper.checkParams(params, new String[]{"erp_mo"}, 1L);

        String mnCode = params.getString("mo_code");
        // Only positive vm_qty rows with this order as ref_code are cleared; none means no queue,
        // transaction or update is written.
        DataTable vmStockDataTable = getBsVmStockListByMnCode(params.getString("org_code"), mnCode);
        if (vmStockDataTable.isEmpty()) {
            logger.debug("工单编码：{}，无虚拟库数据。", mnCode);
            return;
        }

        // Pool rows of every child of this order; only the merged-order path reads them, to split
        // each stock row by child.
        DataTable cmbMnMtrlDataTable = getCmbMnpoolMtrlListByMnCode(params.getString("org_code"), mnCode);

        DataRow saveParams = CaseSensitiveDataRowImpl.create();
        // saveParams is one map shared by every stock row below; per-row keys such as quantity,
        // store and material codes are overwritten or removed each iteration.
        saveParams.addAll(params);
        // mn_code falls back to the order code; it later becomes vm_mo_code on child queue rows
        // and mo_code on the material transaction.
        if (saveParams.notExistsOrIsEmpty("mn_code")) {
            saveParams.setString("mn_code", mnCode);
        }
        saveParams.setNull(new String[]{"ref_trx_code", null});
        // Caches component lists per kit material for the whole run, so each kit is looked up
        // once.
        DataRow compMtrlMap = CaseSensitiveDataRowImpl.create();
        List<DataRow> updVmStockList = new ArrayList<>();
        // Queue rows issue with WMS0023 unless virtual transfer mode 2 inserts a BS0030 transfer
        // first.
        saveParams.setObject("trx_type", "WMS0023"); //默认出库事务
        //虚拟仓出库模式：2 先调仓再出库
        int virtualTranType = wmsStrategyService.getBsPrmVmStoreOverTradeModeStrategy(params, null);
        // Mode 2 makes every queue insert a transfer to the out store followed by an issue from
        // it.
        saveParams.setInt("virtual_tran_type", virtualTranType);
        // Order-level fallback out store, used when no per-material store is found.
        getOutStoreCodeFromMnCode(saveParams, mnCode);

        //插入出库队列并清零虚拟库存
        vmStockDataTable.forEach(vmStockDto -> {
            // Clearing these keys lets the first queue entry of each stock row set the transaction
            // code and sequence that addBsMtrlTranDto then reuses.
            saveParams.remove("mtrl_tran_trx_code", "mtrl_tran_trx_seq");
            String mtrlCode = vmStockDto.getString("mtrl_code");
            // Per-material out store, looked up only if its key is not yet in saveParams.
            getOutStoreCodeFromMnCodeAndMtrlCode(saveParams, mnCode, mtrlCode);
            saveParams.setString("vm_mtrl_code", mtrlCode);
            // Merged orders split each stock row over child pool rows; other orders queue the
            // stock row directly.
            if ("y".equals(saveParams.getString("is_complex_mo"))) {
                saveBsQueueByComplexMo(vmStockDto, saveParams, compMtrlMap, cmbMnMtrlDataTable);
            } else {
                saveBsQueueByMo(vmStockDto, saveParams, compMtrlMap);
            }
            // The zeroing update is collected and written in one batch after all rows are queued.
            updateBsVmStockToZero(vmStockDto, updVmStockList);
            // Runs after queueing so it can reuse the transaction code and sequence recorded by
            // the first queue entry.
            addBsMtrlTranDto(vmStockDto, saveParams);
        });

        // The batch update is skipped when no row was collected.
        if (!updVmStockList.isEmpty()) {
            masterDaoHelper.updateTable("bs_vm_stock", updVmStockList);
        }
    }

    /**
     * Writes one outgoing (io_type 2) virtual-store material transaction for the stock row's whole
     * vm_qty, at its virtual store. The sequence comes from the first queue entry of this row.
     */
    private void addBsMtrlTranDto(final DataRowImpl vmStockDto, final DataRow saveParams) {
        DataRow updRow = DataRowImpl.create();
        updRow.setLong("trx_seq", saveParams.getLong("mtrl_tran_trx_seq"));
        updRow.setNumeric("trx_qty", vmStockDto.getNumeric("vm_qty"));
        updRow.setInt("io_type", 2);
        updRow.setString("is_vmtran", "y");
        updRow.setString("store_code", vmStockDto.getString("vm_store_code"));
        final String mtrlTranTrxCode;
        // If no queue entry recorded a code, a new one is fetched for this_mtrl_code, which is the
        // last material the queue steps used.
        if (saveParams.existsAndNotEmpty("mtrl_tran_trx_code")) {
            mtrlTranTrxCode = saveParams.getString("mtrl_tran_trx_code");
        } else {
            mtrlTranTrxCode = wmsQueueCommonService.getMtrlTrxCode(saveParams, saveParams.getString("this_mtrl_code"),
                    saveParams.getString("org_code"));
        }
        updRow.setString("trx_code", saveParams.getString("mtrl_tran_trx_code"));
        updRow.setString("trx_code", mtrlTranTrxCode);
        BsUtils.copyNotBlankValue(vmStockDto, updRow, "sku_code", "erp_lotno", "mtrl_code");
        // A production-batch code takes precedence; mo_code is set from mn_code only when there is
        // no pmn_code.
        if (saveParams.existsAndNotEmpty("pmn_code")) {
            updRow.setString("pmn_code", saveParams.getString("pmn_code"));
        } else if (saveParams.existsAndNotEmpty("mn_code")) {
            updRow.setString("mo_code", saveParams.getString("mn_code"));
        }
        // The transaction is written with saveParams as context, so values left there by the queue
        // steps travel with it.
        wmsQueueCommonService.addBsMtrlTranDto(saveParams, updRow);
    }

    /**
     * Copies vm_stock_id and the current vm_qty with setOldColumnCodeAndValueFromRow and sets
     * vm_qty to 0; nothing is written until the batch update.
     */
    private void updateBsVmStockToZero(final DataRowImpl vmStockDto, final List<DataRow> updVmStockList) {
        DataRow updRow = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(updRow, vmStockDto, "vm_stock_id", "vm_qty");
        updRow.setObject("vm_qty", BigDecimal.ZERO);
        updVmStockList.add(updRow);
    }

    /**
     * For a non-kit material the stock row is matched against that material's pool rows. For a
     * kit, each component is matched with vm_qty × board_qty. Component lists are cached in
     * compMtrlMap across rows.
     */
    private void saveBsQueueByComplexMo(final DataRowImpl vmStockDto, final DataRow saveParams, final DataRow compMtrlMap, final DataTable cmbMnMtrlDataTable) {
        String thisMtrlCode = vmStockDto.getString("mtrl_code");
        saveParams.setObject("store_code", vmStockDto.getObject("vm_store_code"));
        final DataTable compMtrlList;
        // exists() is enough for the cache check, because an empty component list is stored too
        // and still marks the material as looked up.
        if (compMtrlMap.exists(thisMtrlCode)) {
            compMtrlList = compMtrlMap.getObject(thisMtrlCode, DataTable.class);
        } else {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("complex_mtrl_code", thisMtrlCode);
            checkParams.setString("org_code", saveParams.getString("org_code"));
            compMtrlList = wmsQueueCommonService.getComplexMtrlRows(checkParams);
            compMtrlMap.setObject(thisMtrlCode, compMtrlList);
        }
        // An empty list means a plain material: its whole vm_qty is split by child pool rows.
        if (compMtrlList.isEmpty()) {
            saveParams.setObject("vm_qty", vmStockDto.getObject("vm_qty"));
            saveParams.setObject("this_mtrl_code", thisMtrlCode);
            this.saveBsQueueByComplexMoAndMtrl(vmStockDto, saveParams, cmbMnMtrlDataTable);
        } else {
            this.saveBsQueueByComplexMoAndCompMtrl(vmStockDto, saveParams, cmbMnMtrlDataTable, compMtrlList);
        }
    }

    /**
     * Each component is cleared with vm_qty × board_qty. Example: 3 kits with board_qty 2 gives 6
     * units for that component.
     */
    private void saveBsQueueByComplexMoAndCompMtrl(final DataRowImpl vmStockDto, final DataRow saveParams, final DataTable cmbMnMtrlDataTable, final DataTable compMtrlList) {
        BigDecimal vmQty = vmStockDto.getNumeric("vm_qty");
        compMtrlList.forEach(dto -> {
            BigDecimal boardQty = getNumberOrDefaultZero(dto, "board_qty");
            // vmQty is read once before the loop, so each component scales the stock row's
            // quantity, not a value left by the previous component.
            saveParams.setNumeric("vm_qty", NumberUtils.multiply(vmQty, boardQty));
            saveParams.setString("this_mtrl_code", dto.getString("mtrl_code"));
            saveBsQueueByComplexMoAndMtrl(vmStockDto, saveParams, cmbMnMtrlDataTable);
        });
    }

    /**
     * Matches pool rows on (material, sku, ERP lot) across all children and queues each child's
     * pool vm_qty as an issue. The pool quantities must add up exactly to the stock quantity.
     * Example: stock 10 with pool rows 6 and 4 passes; 6 and 5 fails on the second with 1; 6 alone
     * fails with 4 left.
     */
    private void saveBsQueueByComplexMoAndMtrl(final DataRow vmStockDto, final DataRow saveParams, final DataTable cmbMnMtrlDataTable) {
        String thisMtrlCode = saveParams.getString("this_mtrl_code");
        String key = getKey(thisMtrlCode, vmStockDto.getString("sku_code"), vmStockDto.getString("erp_lotno"));
        List<DataRow> newCmbList = new ArrayList<>();
        // Pool rows of every child are scanned for each stock row; only exact key matches are
        // used, in table order.
        for (final DataRow cmbDto : cmbMnMtrlDataTable.getRows()) {
            String cmbKey = getKey(cmbDto.getString("mtrl_code"), cmbDto.getString("sku_code"), cmbDto.getString("erp_lotno"));
            if (StringUtils.equals(key, cmbKey)) {
                newCmbList.add(cmbDto);
            }
        }

        BigDecimal vmQty = saveParams.getNumeric("vm_qty");
        // vmQty is the stock amount still to assign; each matched pool row takes its own vm_qty
        // from it.
        for (final DataRow cmbDto : newCmbList) {
            BigDecimal thisVmQty = getNumberOrDefaultZero(cmbDto, "vm_qty");
            // A pool row asking for more than remains aborts with wms.msg.1327 and the excess.
            if (NumberUtils.greater(thisVmQty, vmQty)) {
                BigDecimal overQty = NumberUtils.subtract(thisVmQty, vmQty);
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1327",
                        cmbDto.getString("mtrl_code"), overQty));
            }

            // The pool row's virtual quantity is zeroed before its issue is queued.
            this.updateBsCmbMnpoolToZero(cmbDto); //清零虚拟数量

            saveParams.setString("erp_lotno", cmbDto.getString("erp_lotno"));
            saveParams.setString("sku_code", cmbDto.getString("sku_code"));
            saveParams.setString("this_mo_code", cmbDto.getString("ref_code"));
            final String thisMoCode = cmbDto.getString("ref_code");
            String erpMo = "";
            // erp_mo is cached per child under "erpmo"+code in saveParams, so each child's order
            // row is read once per run.
            String erpMoKey = "erpmo" + thisMoCode;
            if (saveParams.notExists(erpMoKey)) {
                DataRow moRow = DataRowImpl.create();
                moRow.setString("mo_code", thisMoCode);
                moRow.setString("org_code", saveParams.getString("org_code"));
                DataRow bsMoRow = this.checkHelper.checkData("bs_mo", moRow, 1L);
                erpMo = bsMoRow.getString("erp_mo");
                saveParams.setString(erpMoKey, erpMo);
            }
            saveParams.setString("erp_mo", saveParams.getString(erpMoKey));
            // The queued quantity is the child's pool vm_qty; mo_code becomes the child and
            // vm_mo_code the order being cleared.
            saveParams.setObject("quantity", cmbDto.getObject("vm_qty"));
            saveParams.setString("mo_code", thisMoCode);
            // vm_mo_code comes from mn_code, which is the cleared order's code unless params
            // supplied an mn_code.
            saveParams.setString("vm_mo_code", saveParams.getString("mn_code"));
            this.saveBsQueueByMoAndMtrl(saveParams);
            // What remains after all matches must be zero; a positive remainder means stock was
            // not covered by pool rows.
            vmQty = NumberUtils.subtract(vmQty, thisVmQty);
        }
        // Leftover stock aborts with wms.msg.1327 naming the material and the uncovered quantity.
        if (NumberUtils.greater(vmQty, BigDecimal.ZERO)) {
            BigDecimal overQty = vmQty;
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1327",
                    thisMtrlCode, overQty));
        }
    }

    private void updateBsCmbMnpoolToZero(final DataRow cmbDto) {
        DataRow addOrUpdateRow = DataRowImpl.create();
        addOrUpdateRow.setObject("old_vm_qty", cmbDto.getObject("vm_qty"));
        addOrUpdateRow.setNumeric("vm_qty", BigDecimal.ZERO);
        addOrUpdateRow.setObject("old_cmb_mnpool_id", cmbDto.getObject("cmb_mnpool_id"));
        masterDaoHelper.updateTable("bs_cmb_mnpool", addOrUpdateRow);
    }

    /**
     * Builds the match key with BsUtils.getKey from the same three columns for stock and pool
     * rows, so the two sides compare alike.
     */
    private String getKey(final String mtrlCode, final String skuCode, final String erpLotno) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("mtrl_code", mtrlCode);
        checkParams.setObject("sku_code", skuCode);
        checkParams.setObject("erp_lotno", erpLotno);
        return BsUtils.getKey(checkParams, "mtrl_code", "sku_code", "erp_lotno");
    }

    /**
     * For a non-merged order, queues the whole vm_qty for a plain material, or vm_qty × board_qty
     * for each component of a kit.
     */
    private void saveBsQueueByMo(final DataRowImpl vmStockDto, final DataRow saveParams, final DataRow compMtrlMap) {
        String thisMtrlCode = vmStockDto.getString("mtrl_code");
        saveParams.setObject("store_code", vmStockDto.getObject("vm_store_code"));
        saveParams.setObject("erp_lotno", vmStockDto.getObject("erp_lotno"));
        saveParams.setObject("sku_code", vmStockDto.getObject("sku_code"));
        saveParams.setObject("this_mn_code", vmStockDto.getObject("ref_code"));
        saveParams.setObject("vm_qty", vmStockDto.getObject("vm_qty"));
        final DataTable compMtrlList;
        if (compMtrlMap.exists(thisMtrlCode)) {
            compMtrlList = compMtrlMap.getObject(thisMtrlCode, DataTable.class);
        } else {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("complex_mtrl_code", thisMtrlCode);
            checkParams.setString("org_code", saveParams.getString("org_code"));
            compMtrlList = wmsQueueCommonService.getComplexMtrlRows(checkParams);
            compMtrlMap.setObject(thisMtrlCode, compMtrlList);
        }
        // A non-empty list marks a kit: each component is queued with the scaled quantity and its
        // own transaction code.
        if (compMtrlList.isNotEmpty()) {
            this.saveBsQueueByMoAndCompMtrl(saveParams, compMtrlList);
        } else {
            saveParams.setObject("quantity", vmStockDto.getObject("vm_qty"));
            saveParams.setObject("this_mtrl_code", thisMtrlCode);
            this.saveBsQueueByMoAndMtrl(saveParams);
        }
    }

    /**
     * Example: vm_qty 4 with board_qty 3 queues 12 of that component; a missing board_qty gives 0.
     */
    private void saveBsQueueByMoAndCompMtrl(final DataRow saveParams, final DataTable compMtrlList) {
        BigDecimal vmQty = saveParams.getNumeric("vm_qty");
        compMtrlList.forEach(dto -> {
            BigDecimal boardQty = getNumberOrDefaultZero(dto, "board_qty");
            saveParams.setNumeric("quantity", NumberUtils.multiply(vmQty, boardQty));
            saveParams.setString("this_mtrl_code", dto.getString("mtrl_code"));
            this.saveBsQueueByMoAndMtrl(saveParams);
        });
    }

    /**
     * Queues one work-order issue of quantity for this_mtrl_code. The first entry since the keys
     * were cleared records its trx code and sequence as mtrl_tran_trx_*.
     */
    private void saveBsQueueByMoAndMtrl(final DataRow saveParams) {
        DataRow updParams = DataRowImpl.create();
        updParams.setObject("mtrl_code", saveParams.getString("this_mtrl_code"));
        // Code and sequence are fetched per call through WmsQueueCommonService, using saveParams
        // as context.
        updParams.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(saveParams, saveParams.getString("this_mtrl_code"), saveParams.getString("org_code")));
        updParams.setLong("trx_seq", wmsQueueCommonService.getMtrlTrxSeq(saveParams, saveParams.getString("this_mtrl_code")));
        // Only the first entry per stock row sets these keys; later components keep the first
        // entry's code and sequence for the material transaction.
        if (saveParams.notExistsOrIsEmpty("mtrl_tran_trx_code")) {
            saveParams.setString("mtrl_tran_trx_code", updParams.getString("trx_code"));
            saveParams.setLong("mtrl_tran_trx_seq", updParams.getLong("trx_seq"));
        }

        //先从虚拟仓调仓至出库仓，再出库
        if (2 == saveParams.getInt("virtual_tran_type")) {
            // Mode 2: a BS0030 transfer into the out store, then a WMS0023 issue from that store.
            // Both use one updParams, with to_store_code cleared before the second insert. The
            // store is the per-material one, else the order-level one, else empty.
            updParams.setObject("trx_type", "BS0030");
            updParams.setString("to_store_code", getOutStoreCodeByMtrlCode(saveParams, saveParams.getString("vm_mtrl_code")));
            wmsQueueCommonService.insertBsQueueDto(saveParams, updParams);

            // The issue reuses the same code and sequence as the transfer, since updParams keeps
            // them.
            updParams.setObject("trx_type", "WMS0023"); //出库
            updParams.setString("store_code", getOutStoreCodeByMtrlCode(saveParams, saveParams.getString("vm_mtrl_code")));
            updParams.setNull("to_store_code");
            wmsQueueCommonService.insertBsQueueDto(saveParams, updParams);
        } else {
            // Any other mode writes a single WMS0023 issue with no transfer.
            updParams.setObject("trx_type", "WMS0023"); //出库
            wmsQueueCommonService.insertBsQueueDto(saveParams, updParams);
        }
    }

    /**
     * Reads pool rows of all children whose complex_mo_code is the given parent code; the ref_code
     * parameter carries the parent, not a child.
     */
    private DataTable getCmbMnpoolMtrlListByMnCode(final String orgCode, final String refCode) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("ref_code", refCode);
        String sql = "select org_code ,ref_code , cmb_mnpool_id, mtrl_code ,main_code ,erp_lotno ,sku_code ,bl_qtys ,bl_oqty ,vm_qty ,mnpool_type \n" +
                "from bs_cmb_mnpool a where exists(\n" +
                "  select 1 from bs_mo x\n" +
                "  where\n" +
                "    x.org_code =:org_code\n" +
                "    and x.complex_mo_code =:ref_code\n" +
                "    and  x.is_complex_mo = 'n'\n" +
                "    and a.ref_code = x.mo_code\n" +
                "    and a.org_code = x.org_code\n" +
                ")";
        return masterDaoHelper.select(sql, checkParams);
    }

    /**
     * Positive virtual stock rows whose ref_code is the given order or batch code.
     */
    private DataTable getBsVmStockListByMnCode(final String orgCode, final String refCode) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("ref_code", refCode);
        String sql = "select org_code ,ref_code , vm_stock_id ,vm_store_code ,mtrl_code ,erp_lotno ,sku_code ,vm_qty ,vm_type \n" +
                "from bs_vm_stock where ref_code =:ref_code and org_code =:org_code and vm_qty>0 ";
        return masterDaoHelper.select(sql, checkParams);
    }


    /**
     * 根据生产批次清空拆包仓数据
     */
    @MasterTransactional
    public void clearMnVmStockDataByPmn(final DataRow params) {
        // Same flow as clearing by work order, keyed by pmn_code, with default type BS0040 and no
        // split by child pool rows.
        this.checkHelper.checkParams(params, new String[]{"org_code", "pmn_code", "opt_src_type"}, 3L);

        String mnCode = params.getString("pmn_code");
        DataTable vmStockDataTable = getBsVmStockListByMnCode(params.getString("org_code"), mnCode);
        if (vmStockDataTable.isEmpty()) {
            logger.debug("出库单编码：{}，无虚拟库数据。", mnCode);
            return;
        }

        DataRow saveParams = CaseSensitiveDataRowImpl.create();
        saveParams.addAll(params);
        if (saveParams.notExistsOrIsEmpty("mn_code")) {
            saveParams.setString("mn_code", mnCode);
        }
        DataRow compMtrlMap = CaseSensitiveDataRowImpl.create();

        // BS0040 is the issue type for every queue entry in this run, and the issue step after a
        // mode-2 transfer.
        saveParams.setObject("trx_type", "BS0040"); //默认生产批次出库类型
        //虚拟仓出库模式：2 先调仓再出库
        int virtualTranType = wmsStrategyService.getBsPrmVmStoreOverTradeModeStrategy(params, null);
        saveParams.setInt("virtual_tran_type", virtualTranType);
        getOutStoreCodeFromMnCode(saveParams, mnCode);

        List<DataRow> updVmStockList = new ArrayList<>();

        //插入出库队列并清零虚拟库存
        vmStockDataTable.forEach(vmStockDto -> {
            saveParams.remove("mtrl_tran_trx_code", "mtrl_tran_trx_seq");
            String mtrlCode = vmStockDto.getString("mtrl_code");
            getOutStoreCodeFromMnCodeAndMtrlCode(saveParams, mnCode, mtrlCode);
            saveParams.setString("vm_mtrl_code", mtrlCode);
            // Stock rows are queued directly, or split into kit components, with no pool matching.
            saveBsQueueByPmn(vmStockDto, saveParams, compMtrlMap);
            updateBsVmStockToZero(vmStockDto, updVmStockList);
            addBsMtrlTranDto(vmStockDto, saveParams);
        });

        if (!updVmStockList.isEmpty()) {
            masterDaoHelper.updateTable("bs_vm_stock", updVmStockList);
        }
    }

    /**
     * Takes the out store of the order's newest label issue (highest mn_inc) within six months of
     * server time. With no match, out_store_code is left unchanged.
     */
    private void getOutStoreCodeFromMnCode(final DataRow params, final String mnCode) {
        DataRow checkParam = DataRowImpl.create();
        checkParam.setString("org_code", params.getString("org_code"));
        checkParam.setString("mn_code", mnCode);
        // The six-month window is counted back from the database server's time, not the
        // application's clock.
        checkParam.setDate("before_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
        String sql = "select out_store_code from bs_mn_lpn where org_code=:org_code and mn_code=:mn_code and mn_out_date>=:before_date order by mn_inc desc";

        DataRow oneRow = masterDaoHelper.selectOne(sql, checkParam);
        // A missing row leaves out_store_code absent, so getOutStoreCodeByMtrlCode falls back to
        // an empty string.
        if (oneRow != null) {
            params.setString("out_store_code", oneRow.getString("out_store_code"));
        }
    }

    /**
     * Skips the query when the key already exists, even if it is empty; a material with no match
     * never gets the key, so it is queried again for each of its stock rows.
     */
    private void getOutStoreCodeFromMnCodeAndMtrlCode(final DataRow params, final String mnCode, final String mtrlCode) {
        if (params.exists("out_store_code_" + mtrlCode)) {
            return;
        }
        DataRow checkParam = DataRowImpl.create();
        checkParam.setString("org_code", params.getString("org_code"));
        checkParam.setString("mn_code", mnCode);
        checkParam.setString("mtrl_code", mtrlCode);
        //往前6个月内的出货仓库
        checkParam.setDate("before_date", DateTimeUtils.addMonths(masterDaoHelper.getServerDateTime(), -6));
        String sql = "select out_store_code from bs_mn_lpn where org_code=:org_code and mn_code=:mn_code and mtrl_code=:mtrl_code and mn_out_date>=:before_date order by mn_inc desc";

        // The newest matching label for this order and material within six months gives the
        // material's out store.
        DataRow oneRow = masterDaoHelper.selectOne(sql, checkParam);
        if (oneRow != null) {
            params.setString("out_store_code_" + mtrlCode, oneRow.getString("out_store_code"));
        }
    }

    /**
     * Precedence: a non-empty per-material store, then the order-level out_store_code, then an
     * empty string.
     */
    private String getOutStoreCodeByMtrlCode(final DataRow params, final String mtrlCode) {
        if (params.existsAndNotEmpty("out_store_code_" + mtrlCode)) {
            return params.getString("out_store_code_" + mtrlCode);
        }
        return DataRowUtils.getStringOrDef(params, "out_store_code", "");
    }


    /**
     * Production-batch counterpart of saveBsQueueByMo: whole vm_qty for a plain material, vm_qty ×
     * board_qty per kit component.
     */
    private void saveBsQueueByPmn(final DataRowImpl vmStockDto, final DataRow saveParams, final DataRow compMtrlMap) {
        String thisMtrlCode = vmStockDto.getString("mtrl_code");
        saveParams.setObject("store_code", vmStockDto.getObject("vm_store_code"));
        saveParams.setObject("erp_lotno", vmStockDto.getObject("erp_lotno"));
        saveParams.setObject("sku_code", vmStockDto.getObject("sku_code"));
        saveParams.setObject("this_mn_code", vmStockDto.getObject("ref_code"));
        saveParams.setObject("vm_qty", vmStockDto.getObject("vm_qty"));
        final DataTable compMtrlList;
        if (compMtrlMap.exists(thisMtrlCode)) {
            compMtrlList = compMtrlMap.getObject(thisMtrlCode, DataTable.class);
        } else {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("complex_mtrl_code", thisMtrlCode);
            checkParams.setString("org_code", saveParams.getString("org_code"));
            compMtrlList = wmsQueueCommonService.getComplexMtrlRows(checkParams);
            compMtrlMap.setObject(thisMtrlCode, compMtrlList);
        }
        if (compMtrlList.isEmpty()) {
            saveParams.setObject("quantity", vmStockDto.getObject("vm_qty"));
            saveParams.setObject("this_mtrl_code", thisMtrlCode);
            this.saveBsQueueByPmnAndMtrl(saveParams);
        } else {
            this.saveBsQueueByPmnAndCompMtrl(saveParams, compMtrlList);
        }
    }

    /**
     * Example: vm_qty 2 with board_qty 5 queues 10 of that component under BS0040.
     */
    private void saveBsQueueByPmnAndCompMtrl(final DataRow saveParams, final DataTable compMtrlList) {
        BigDecimal vmQty = saveParams.getNumeric("vm_qty");
        compMtrlList.forEach(dto -> {
            BigDecimal boardQty = getNumberOrDefaultZero(dto, "board_qty");
            saveParams.setNumeric("quantity", NumberUtils.multiply(vmQty, boardQty));
            saveParams.setString("this_mtrl_code", dto.getString("mtrl_code"));
            this.saveBsQueueByPmnAndMtrl(saveParams);
        });
    }

    /**
     * Same as saveBsQueueByMoAndMtrl but the issue type is BS0040; the first entry per stock row
     * records the code and sequence reused by the material transaction.
     */
    private void saveBsQueueByPmnAndMtrl(final DataRow saveParams) {
        DataRow updParams = DataRowImpl.create();
        updParams.setObject("mtrl_code", saveParams.getString("this_mtrl_code"));
        updParams.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(saveParams, saveParams.getString("this_mtrl_code"), saveParams.getString("org_code")));
        updParams.setLong("trx_seq", wmsQueueCommonService.getMtrlTrxSeq(saveParams, saveParams.getString("this_mtrl_code")));
        if (saveParams.notExistsOrIsEmpty("mtrl_tran_trx_code")) {
            saveParams.setString("mtrl_tran_trx_code", updParams.getString("trx_code"));
            saveParams.setLong("mtrl_tran_trx_seq", updParams.getLong("trx_seq"));
        }

        //先从虚拟仓调仓至出库仓，再出库
        if (2 == saveParams.getInt("virtual_tran_type")) {
            // Mode 2 writes the same BS0030 transfer as the work-order path, then the BS0040 issue
            // from the out store.
            updParams.setObject("trx_type", "BS0030");
            updParams.setString("to_store_code", getOutStoreCodeByMtrlCode(saveParams, saveParams.getString("vm_mtrl_code")));
            wmsQueueCommonService.insertBsQueueDto(saveParams, updParams);

            updParams.setObject("trx_type", "BS0040"); //生产批次出库类型
            updParams.setString("store_code", getOutStoreCodeByMtrlCode(saveParams, saveParams.getString("vm_mtrl_code")));
            updParams.setNull("to_store_code");
            wmsQueueCommonService.insertBsQueueDto(saveParams, updParams);
        } else {
            updParams.setObject("trx_type", "BS0040"); //生产批次出库类型
            wmsQueueCommonService.insertBsQueueDto(saveParams, updParams);
        }
    }


    /**
     * 处理未写入队列且未接收的下料出库数量
     */
    @MasterTransactional
    public void clearBsMnLpnBackRcvQueue(final DataRow params) {
        // Sums lpn_init_qty - bk_qty per material over labels with out status 2 that were neither
        // queued nor received. params must supply org_code and mn_code. max() picks one main_code
        // and one out store per material.
        String sql = "select mtrl_code,max(main_code) main_code,max(out_store_code) store_code,sum(lpn_init_qty-bk_qty) rcv_queue_qty\n" +
                "from bs_mn_lpn \n" +
                "where org_code=:org_code and mn_code=:mn_code \n" +
                "and is_wrqueue='n' and is_rcv='n' and lpn_out_stat =2\n" +
                "group by mtrl_code\n";

        DataTable rcvDataTable = masterDaoHelper.select(sql, params);
        // No such labels means nothing is queued or written.
        if (rcvDataTable.isEmpty()) {
            return;
        }
        rcvDataTable.forEach(row -> {
            // Only positive sums are processed; each material gets a fresh copy of params, so keys
            // set for one material do not reach the next.
            if (NumberUtils.greater(row.getNumeric("rcv_queue_qty"), BigDecimal.ZERO)) {
                DataRow saveParams = DataRowImpl.create();
                saveParams.addAll(params);
                saveParams.setString("mtrl_code", row.getString("mtrl_code"));
                saveParams.setString("main_code", row.getString("main_code"));
                saveParams.setString("store_code", row.getString("store_code"));
                saveParams.setNumeric("out_qty", row.getNumeric("rcv_queue_qty"));
                // A non-empty mo_code selects the work-order path; otherwise the production-batch
                // path is used.
                if (params.existsAndNotEmpty("mo_code")) {
                    clearBsMnLpnBackRcvQueueByMoMtrl(saveParams);
                } else {
                    clearBsMnLpnBackRcvQueueByPmnMtrl(saveParams);
                }
            }
        });
    }

    /**
     * 生产批次
     *
     * @param saveParams
     */
    private void clearBsMnLpnBackRcvQueueByPmnMtrl(final DataRow saveParams) {

        // Queues one WMS0024 entry for the material's whole quantity, from the store taken from
        // the labels.
        DataRow queueParams = CaseSensitiveDataRowImpl.create();
        BsUtils.copyNotBlankValue(saveParams, queueParams, "org_code", "mtrl_code", "opt_src_type", "pmn_code", "main_code", "store_code");
        queueParams.setString("trx_type", "WMS0024"); //生产批次下料出库类型
        queueParams.setNumeric("quantity", saveParams.getNumeric("out_qty"));
        DataRow updParams = DataRowImpl.create();
        // updParams starts empty; first_trx_code is read back from it after the insert to link the
        // material transaction.
        wmsQueueCommonService.insertBsQueueDto(queueParams, updParams);
        // mtrl_tran_code is set once per saveParams, which here is a fresh copy for each material.
        if (saveParams.notExists("mtrl_tran_code")) {
            saveParams.setString("mtrl_tran_code", updParams.getString("first_trx_code"));
        }
        BigDecimal outQty = saveParams.getNumeric("out_qty");
        DataRow updRow = DataRowImpl.create();
        updRow.setString("trx_code", saveParams.getString("mtrl_tran_code"));
        // The transaction uses sequence 1 and the full quantity, as an outgoing, non-virtual
        // movement.
        updRow.setLong("trx_seq", 1L);
        updRow.setNumeric("trx_qty", outQty);

        updRow.setInt("io_type", 2);
        updRow.setString("is_vmtran", "n");

        // Written with queueParams as context, so org, material, batch, main and store come from
        // the copied keys.
        wmsQueueCommonService.addBsMtrlTranDto(queueParams, updRow);

    }


    /**
     * Runs the issue allocation for the unqueued quantity with virtual stock disabled, type
     * WMS0025 and no over-demand. A synthetic stock row with no lot, sku or label stands in for a
     * real label.
     */
    private void clearBsMnLpnBackRcvQueueByMoMtrl(final DataRow params) {
        params.setString("is_save_vm_qty", "n"); //不进虚拟仓
        params.setString("trx_type", "WMS0025"); //工单下料出库类型
        params.setString("is_write_vm_and_over", "n");

        // The order row must already be in params under cur_mn_row; it is not loaded here.
        DataRow bsMoRow = params.getObject("cur_mn_row", DataRow.class);
        DataRow bsLpnStockRow = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, bsLpnStockRow, "org_code", "mtrl_code", "store_code");
        // Lot, sku and label fields are null, so pool rows written for these quantities carry null
        // lot and sku in their keys.
        bsLpnStockRow.setNull("erp_lotno", "sku_code", "lotno", "lpn", "lpn_id");
        bsLpnStockRow.setInt("qlty_stat", 2);

        BsUtils.copyNotBlankValue(bsMoRow, params, "phase_code");

        // max_need_qty = out_qty makes params.over_qty = out - max(out, 0) = 0, since the caller
        // only passes positive quantities.
        params.setNumeric("max_need_qty", params.getNumeric("out_qty"));

        // For a merged order this call also writes pool rows; the over-demand check of the main
        // issue path is not used here.
        List<DataRow> compMoList = saveComplexMoData(params, bsMoRow, bsLpnStockRow);

        if (compMoList == null || compMoList.isEmpty()) {
            return;
        }

        // Over-range is always off on this path, whatever the strategy says.
        params.setString("is_mp_over_range", "n");

        //保存队列数据
        DataRow queueParams = CaseSensitiveDataRowImpl.create();
        // The shared queue map behaves as in updateMoQueueAndVmStoreTran: keys persist between
        // targets unless overwritten.
        queueParams.setInt("vm_type", 1);
        for (final DataRow compForm : compMoList) {
            queueParams.setString("mn_code", compForm.getString("mo_code"));
            queueParams.setString("main_code", compForm.getString("main_code"));
            queueParams.setString("mtrl_code", compForm.getString("mtrl_code"));
            setErpMo(queueParams, params);
            queueParams.setNumeric("out_qty", compForm.getNumeric("total_out_qty"));

            // Zero or negative shares are skipped, as in the main issue path.
            if (NumberUtils.lessEqual(compForm.getNumeric("total_out_qty"), BigDecimal.ZERO)) {
                continue;
            }
            queueParams.setNumeric("need_qty", compForm.getNumeric("need_qty"));
            setTrxCodeToParams(queueParams, bsLpnStockRow, params);
            saveBsQueueAndVmStockQueue(params, bsMoRow, bsLpnStockRow, queueParams);
        }
        // After the loop, one material transaction covers the full quantity of the label material;
        // other keys in queueParams still come from the last target.
        queueParams.setNumeric("out_qty", params.getNumeric("out_qty"));
        queueParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        queueParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        wmsMnMpQueueService.addBsMtrlTranDtoByMo(queueParams);
    }

    /**
     * Reads through DataRowUtils.getNumericOrDef with zero as the default, so sums over absent map
     * keys start at zero.
     */
    private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }
}
