/*
 * Splits one existing LPN into several new LPNs of equal quantity inside a single master-database
 * transaction, and returns label print data for them. scanOldLpn validates a scanned LPN and
 * proposes a default split quantity. saveByBatchLpnPart validates the request and resolves the
 * label template, then runs the private save. That save releases the LPN from dynamic stocktaking,
 * generates and registers the new LPN codes, reduces the old LPN and writes stock, attribute,
 * queue, material-transaction, storage-location and log rows. The steps pass state through the
 * shared params row: is_light_shelf_storeloc, is_msd and mtrl_tran_trx_code are written by earlier
 * steps and read by later ones, so the step order in the private save must be kept.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsBatchInStorePartService extends BaseService {

    /**
     * Supplies the old-LPN validation shared by both entry points and the parameter keys under
     * which the menu code is passed for the user's material and store permission checks.
     */
    @Autowired
    private WmsInStorePartByLpnService wmsInStorePartByLpnService;

    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    private WmsSwhDevService wmsSwhDevService;

    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    @Autowired
    private WmsQueueCommonService wmsQueueCommonService;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsService bsService;

    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Validates a scanned old LPN and returns what the split screen needs: the LPN identity,
     * quantity, material, store name, MSD flag and a proposed split_qty. Only org_code and
     * old_lpn_qrcode are taken from the request. Everything else is read back from checkParams
     * after checkStepScanOldLpn, so that call must be given the same row that is read afterwards.
     */
    public DataRow scanOldLpn(DataRow params) {
        DataRow result = DataRowImpl.create();
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, "org_code", "old_lpn_qrcode");
        checkParams.setString("is_batch_lpn_part", "y");
        checkParams.setString(wmsInStorePartByLpnService.getCheckUserMtrlPowerParamsKey(), requestHelper.getMenuCode());
        checkParams.setString(wmsInStorePartByLpnService.getCheckUserStorePowerParamsKey(), requestHelper.getMenuCode());
        wmsInStorePartByLpnService.checkStepScanOldLpn(checkParams);
        // Example: pack_qty 100 and lpn_qty 250 propose a split_qty of 100. With pack_qty 0, or
        // pack_qty 250 or more, nothing is proposed, because one pack would not leave stock behind
        // on the old LPN.
        if (NumberUtils.greater(checkParams.getNumeric("pack_qty"), BigDecimal.ZERO)
                && NumberUtils.less(checkParams.getNumeric("pack_qty"), checkParams.getNumeric("lpn_qty"))) {
            // pack_qty>0且pack_qty<lpn_qty时,以pack_qty作为拆分数量默认值
            result.setNumeric("split_qty", checkParams.getNumeric("pack_qty"));
        }
        // Makes split_qty always present in the result, as null when no default applies, so the
        // caller sees the key in every case.
        if (result.notExists("split_qty")) {
            result.setNull("split_qty");
        }
        // The store row is looked up from the store_code that the old-LPN check left in
        // checkParams, and is used only for store_name.
        DataRow bsStoreRow = checkHelper.checkData("bs_store", checkParams, 1L);
        BsUtils.copyNotBlankValue(checkParams, result, "lpn_id", "lpn", "lpn_qty", "mtrl_code"
                , "mtrl_name", "mtrl_desc", "store_code", "is_msd");
        BsUtils.copyNotBlankValue(bsStoreRow, result, "store_name");
        return result;
    }

    /**
     * Entry point for the save. It runs the old-LPN check again on a copy of the request, rejects
     * splits that would empty the LPN, makes sure a label template is known, and then runs all
     * writes in one transaction. It returns the print result, including print_datas.
     */
    public DataRow saveByBatchLpnPart(DataRow params) {
        DataRow result = DataRowImpl.create();
        BigDecimal oldLpnQty = params.getNumeric("old_lpn_qty");
        DataRow checkParams = DataRowImpl.create().addAll(params);
        checkParams.setString("is_batch_lpn_part", "y");
        checkParams.setString(wmsInStorePartByLpnService.getCheckUserMtrlPowerParamsKey(), requestHelper.getMenuCode());
        checkParams.setString(wmsInStorePartByLpnService.getCheckUserStorePowerParamsKey(), requestHelper.getMenuCode());
        wmsInStorePartByLpnService.checkStepScanOldLpn(checkParams);
        String lpn = checkParams.getString("old_lpn");
        // The total removed from the old LPN is split_qty times split_num. Example: 100 × 3 = 300.
        // With old_lpn_qty 300 the request is rejected, because at least some quantity must stay
        // on the old LPN. With 350 it is accepted and 50 remains.
        BigDecimal totalSplitQty = NumberUtils.multiply(params.getNumeric("split_qty"), params.getNumeric("split_num"));
        if (NumberUtils.greaterEqual(totalSplitQty, oldLpnQty)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1569", totalSplitQty, lpn, oldLpnQty));
        }

        // Loaded from the checked parameters, this stock row is the source that every new LPN row,
        // attribute, queue and transaction record is derived from.
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", checkParams, 1L);
        // label_temp_code为空时,取LPN的标签模板
        if (params.notExistsOrIsEmpty("label_temp_code")) {
            // With no template given, the template that printing the old LPN would use is taken,
            // and its label_temp_code is required. It is written back into params so
            // checkLabelTempData and the later steps see it.
            DataRow lpnLabelTempRow = bsLpnStockService.printStockLpn(lpnStockRow);
            checkHelper.checkDataRow(lpnLabelTempRow, "label_temp_code", 3L);
            params.setString("label_temp_code", lpnLabelTempRow.getString("label_temp_code"));
        }
        // The label template is resolved before the transaction starts, so template data is
        // settled before any stock is written.
        DataRow printResult = bsLabelPrintService.checkLabelTempData(params);
        // All writes happen inside this wrapper. The result is filled only after the private save
        // returns, so the caller gets print data only for a split that ran to the end.
        checkHelper.doMasterTransactionWrapper(() -> {
            saveByBatchLpnPart(params, lpnStockRow, printResult);

            result.addAll(printResult);
        });
        return result;
    }

    /**
     * Performs the split writes. Order matters here. The light-shelf check must precede creating
     * stock rows and the storage-location transaction, which read its flag. autoOperateMsdMtrl
     * must precede the stock and attribute steps, which read is_msd. The queue step must precede
     * the material transactions, which may reuse its trx_code. Print data comes last, so it reads
     * the rows written here.
     */
    private void saveByBatchLpnPart(DataRow params, DataRow lpnStockRow, DataRow printResult) {
        // The default source type 6 fills opt_src_type for the queue, material-transaction and
        // storage-location rows written later.
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            params.setObject("opt_src_type", 6);
        }
        // The same event code is stamped on the old-LPN and new-LPN log entries written by
        // addBsLogDto.
        params.setString("evt_code", "EVT_BS00008");
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        DataRow comParams = DataRowImpl.create();
        comParams.setString("aorg_code", lpnStockRow.getString("org_code"));
        comParams.setString("alpn_id", lpnStockRow.getString("lpn_id"));
        // Releases the old LPN from dynamic stocktaking before its quantity changes, using the
        // a-prefixed parameter names this call expects.
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
        // Sets params.is_light_shelf_storeloc to "y" or "n". Later steps rely on the flag being
        // present.
        checkStorelocInLightShelf(params, lpnStockRow);

        List<String> lpnList = new ArrayList<>(16);
        //创建多个新lpn
        createNewLpnList(params, lpnStockRow, lpnList);
        //处理湿敏物料
        this.autoOperateMsdMtrl(params, lpnStockRow);
        //修改原lpn数量,并记录ims_log
        updateOldLpnStock(params, lpnStockRow);

        //add lpn_stock、lpn_attr、queue、bs_mtrl_tran
        List<DataRow> newLpnStockList = addNewBsLpnStockDtoList(params, lpnStockRow, lpnList);
        addBsLpnAttrList(params, lpnStockRow, newLpnStockList);
        // Must run before addBsMtrlTranList: while building queue rows it may store the first
        // queue trx_code in params as mtrl_tran_trx_code, which the material transactions then
        // reuse.
        addBsQueueList(params, lpnStockRow, newLpnStockList);
        addBsMtrlTranList(params, lpnStockRow, newLpnStockList);
        // Writes an outbound storage-location record only when the old LPN sits in a light-shelf
        // location.
        addBsStorelocTranDto(params, lpnStockRow);

        addBsLogDto(params, lpnStockRow, newLpnStockList);

        // Built after every write, so the print query sees the old LPN's updated row together with
        // the new rows just inserted.
        getPrintDatas(params, lpnStockRow, newLpnStockList, printResult);
    }

    /**
     * Builds the print table. Its first row describes the old LPN, joined with material, attribute
     * and manufacturing-order data. Each new LPN is printed as a copy of that row with its own
     * identity, quantity and location fields. The table is stored in printResult.print_datas and
     * then passed to the custom print-data interface.
     */
    private void getPrintDatas(DataRow params, DataRow lpnStockRow, List<DataRow> newLpnStockList, DataRow printResult) {
        // bs_lpn_attr is pivoted per LPN: type 1 gives rma_code, type 2 label_temp_code and type 3
        // mo_code, and mo_code is joined to bs_mo. The CASE columns prefer the attribute template
        // over the order template, the LPN store over the material store, and the order phase over
        // the material phase. cust_code and sup_code come from the order whenever it supplies
        // them.
        final String sql = "select\n"
                + "a.global_id,\n"
                + "a.lpn lb_code,a.mtrl_code prod_code,\n"
                + "a.lpn_id,a.org_code,a.lpn,a.lpn_type,a.mtrl_code,a.init_lqty,a.lpn_qty,\n"
                + "a.lpn_qty lb_qty,a.lpn_qty ext_lb_qty,\n"
                + "a.loc_stat,a.qlty_stat,a.po_code,a.asn,a.storeloc_code,a.lotno,a.erp_lotno,a.dc,\n"
                + "a.mf_date,a.mf_code,a.mf_mtrl_code,a.fifo_date,a.exp_date,a.ro_date,a.cust_mtrl_code,\n"
                + "a.is_scrap,a.is_return,a.is_useup,a.msd_stat,a.sp_stat,a.scfm_code,a.ext_lpn,a.review_times,\n"
                + "a.is_rc,a.lpn_lock_type,a.ref_lock_code,a.sku_code,a.country_code,\n"
                + "a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n"
                + "b.mtrl_name,b.mtrl_desc,b.erp_mtrl_code,b.mtype_code,b.mtrl_spcl,b.mtrl_ptype,\n"
                + "b.prod_model,b.pack_qty,b.min_sk_qty,b.max_sk_qty,b.mtrl_lev,b.mg_type,b.is_use_sku,\n"
                + "b.munit,b.pkg_cap,b.is_msd,b.is_led,b.sl_code,b.is_mtrl_crs,b.is_bomver_ctrl,\n"
                + "b.nctl_ld,b.std_warn_fpy,b.std_warn_fr,b.is_valid,b.is_lb_mp,c.rma_code,\n"
                + "c.mo_code,d.wplan_code,d.erp_mo,d.mo_type,\n"
                + "b.mtrl_name prod_name,b.mtrl_desc prod_desc,\n"
                + "d.p_qty,d.init_pbdate,d.init_pedate,d.delivery_date,d.is_outs,d.bom_ver,d.pt_code,\n"
                + "d.cal_res_type,d.tp_code,d.mo_stat,d.mo_mp_stat,d.mo_mp_bdate,d.mo_mp_edate,\n"
                + "d.pm_dpart,d.mtrl_mp_stat,d.mo_omtrl_type,d.is_over,d.mo_grp,d.is_bonded,\n"
                + "d.is_prochk,d.prochk_by,d.prochk_date,d.prod_sku_code,d.prod_lotno,d.sku_src,d.mtrl_lotno,\n"
                + "d.is_cancel,d.cancel_date,d.cancel_user,d.cancel_cause,d.fl_rule,\n"
                + "d.rcv_type,d.rcv_stat,d.rcv_bdate,d.rcv_edate,d.include_pos,d.is_tf_lock,d.tf_lock_date,\n"
                + "d.is_complex_mo,d.complex_mo_code,d.vm_store_code,d.have_paused,d.is_mtrlover,\n"
                + "d.mo_code_src,d.init_lbtype_code,d.lb_stdqty,d.lbrule_code,d.olbrule_code,d.pspl_fst_type,\n"
                + "(case when c.label_temp_code is null then d.label_temp_code else c.label_temp_code end) label_temp_code,\n"
                + "(case when a.store_code is null then b.store_code else a.store_code end) store_code,\n"
                + "(case when d.phase_code is null then b.phase_code else d.phase_code end) phase_code,\n"
                + "(case when d.mo_code is null then a.cust_code else d.cust_code end) cust_code,\n"
                + "(case when d.sup_code is null then a.sup_code else d.sup_code end) sup_code\n"
                + "from bs_lpn_stock a \n"
                + "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"
                + "left join (\n"
                + "select lpn_id,max(case when lpnattr_type=1 then lpnattr_value else null end) rma_code,\n"
                + "max(case when lpnattr_type=2 then lpnattr_value else null end) label_temp_code,\n"
                + "max(case when lpnattr_type=3 then lpnattr_value else null end) mo_code\n"
                + "from bs_lpn_attr \n"
                + "group by lpn_id\n"
                + ") c on a.lpn_id=c.lpn_id \n"
                + "left join bs_mo d on a.org_code=d.org_code and c.mo_code=d.mo_code\n"
                + " where a.lpn_id =:lpn_id";

        // lpnStockRow carries the old LPN's lpn_id, which binds :lpn_id, so the query returns the
        // old LPN's row.
        DataTable printDataTable = masterDaoHelper.select(sql, lpnStockRow);

        DataRowImpl firstDataRow = new DataRowImpl();
        // The first row is copied before any clearing, because it is the template for every
        // new-LPN row. The query is expected to return a row here, since lpnStockRow was loaded
        // from bs_lpn_stock.
        firstDataRow.addAll(printDataTable.get(0));

        // In "acnlp" mode only the new LPNs are printed. In any other mode the old LPN's label
        // stays first, followed by the new ones.
        if ("acnlp".equals(params.getString("seq_lpn_part_model"))) {
            printDataTable.clearRows();
        }
        // Example: with three new LPNs of 100 each, the table ends up holding the old LPN plus
        // three rows in "acnlp"-less mode, or just the three rows in "acnlp" mode.
        for (DataRow newLpnStockRow : newLpnStockList) {
            DataRowImpl tempDataRow = new DataRowImpl();
            tempDataRow.addAll(firstDataRow);

            BsUtils.copyNotBlankValue(newLpnStockRow, tempDataRow, "global_id", "lpn_id", "lpn", "lpn_qty", "msd_stat");
            // These fields are set directly, so a null on the new LPN, such as a storage location
            // cleared for a light shelf or a lock-type-6 unlock, replaces the old LPN's value
            // rather than inheriting it.
            tempDataRow.setObject("storeloc_code", newLpnStockRow.getObject("storeloc_code"));
            tempDataRow.setObject("lpn_lock_type", newLpnStockRow.getObject("lpn_lock_type"));
            tempDataRow.setObject("ref_lock_code", newLpnStockRow.getObject("ref_lock_code"));
            // Label quantities follow the new LPN's own quantity (split_qty), not the old LPN's
            // remaining stock.
            tempDataRow.setNumeric("lb_qty", newLpnStockRow.getNumeric("lpn_qty"));
            tempDataRow.setNumeric("ext_lb_qty", newLpnStockRow.getNumeric("lpn_qty"));

            printDataTable.add(tempDataRow);
        }
        // The table is named bs_lpn_stock so consumers of print_datas see it under the stock
        // table's name.
        printDataTable.setTableName("bs_lpn_stock");
        printResult.setObject("print_datas", printDataTable);

        // The request URI is passed along so the custom print interface can tell which operation
        // produced the data.
        params.setObject("cur_uri", requestHelper.getRequest().getRequestURI());
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsGetWebPrintDataApi(params, printResult));
    }

    /**
     * Writes one bs_log entry for the old LPN (an update) followed by one per new LPN (an
     * addition), all in a single insert.
     */
    private void addBsLogDto(DataRow params, DataRow lpnStockRow, List<DataRow> newLpnStockList) {
        List<BsLogDto> addBsLogList = new ArrayList<>(16);
        // 老lpn-更新
        addBsLogDtoForOldLpn(params, lpnStockRow, addBsLogList);
        // 新lpn-添加
        addBsLogDtoForNewLpn(params, newLpnStockList, addBsLogList);
        // log
        if (!addBsLogList.isEmpty()) {
            bsService.insertBsLog(addBsLogList);
        }
    }

    /**
     * Each new LPN is logged as created from nothing: lpn_qty_bf is zero and lpn_qty is its split
     * quantity. The full new stock row is attached under bs_lpn_stock, after
     * BsUtils.exludeEmptyAttr.
     */
    private void addBsLogDtoForNewLpn(DataRow params, List<DataRow> newLpnStockList, List<BsLogDto> addBsLogList) {
        for (DataRow lpnStockRow : newLpnStockList) {
            BsLogDto bsLogDto = new BsLogDto();
            // body
            bsLogDto.getBody().setString("org_code", params.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", params.getString("evt_code"));
            bsLogDto.getBody().setString("lpn_id", lpnStockRow.getString("lpn_id"));
            bsLogDto.getBody().setString("lpn", lpnStockRow.getString("lpn"));
            bsLogDto.getBody().setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
            bsLogDto.getBody().setNumeric("lpn_qty_bf", BigDecimal.ZERO);
            bsLogDto.getBody().setNumeric("lpn_qty", lpnStockRow.getNumeric("lpn_qty"));
            // bs_lpn_stock
            DataRow otherRow = bsLogDto.add("bs_lpn_stock");
            otherRow.addAll(BsUtils.exludeEmptyAttr(lpnStockRow));
            addBsLogList.add(bsLogDto);
        }
    }

    /**
     * Logs the old LPN's quantity change, with the before and after values taken from the
     * request's old_lpn_qty and the split totals.
     */
    private void addBsLogDtoForOldLpn(DataRow params, DataRow lpnStockRow, List<BsLogDto> addBsLogList) {
        BsLogDto bsLogDto = new BsLogDto();
        // body
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", params.getString("evt_code"));
        bsLogDto.getBody().setString("lpn_id", lpnStockRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", lpnStockRow.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        bsLogDto.getBody().setNumeric("lpn_qty_bf", params.getNumeric("old_lpn_qty"));
        // Example: old_lpn_qty 350 with split_qty 100 and split_num 3 logs 350 before and 50
        // after.
        BigDecimal totalSplitQty = NumberUtils.multiply(params.getNumeric("split_qty"), params.getNumeric("split_num"));
        bsLogDto.getBody().setNumeric("lpn_qty", NumberUtils.subtract(params.getNumeric("old_lpn_qty"), totalSplitQty));
        // bs_lpn_stock
        DataRow otherRow = bsLogDto.add("bs_lpn_stock");
        otherRow.setObject("old_lpn_qty", params.getObject("old_lpn_qty"));
        otherRow.setObject("lpn_qty", NumberUtils.subtract(params.getNumeric("old_lpn_qty"), totalSplitQty));
        addBsLogList.add(bsLogDto);
    }

    private void addBsStorelocTranDto(DataRow params, DataRow lpnStockRow) {
        // Runs only when the old LPN has a storage location and checkStorelocInLightShelf marked
        // it a light-shelf location. New LPNs get no storage location in that case, so only the
        // outbound movement is recorded.
        if (lpnStockRow.existsAndNotEmpty("storeloc_code") && "y".equals(params.getString("is_light_shelf_storeloc"))) {
            DataRow queueParams = DataRowImpl.create();
            BsUtils.copyNotBlankValue(lpnStockRow, queueParams, "lpn_id", "org_code", "lpn", "mtrl_code", "store_code", "storeloc_code");
            BsUtils.copyNotBlankValue(params, queueParams, "opt_src_type");
            // The fallback source type 6 applies when params had no non-blank opt_src_type to
            // copy.
            if (queueParams.notExists("opt_src_type")) {
                queueParams.setObject("opt_src_type", 6);
            }
            queueParams.setString("trx_type", "BS0037");
            // The outbound quantity is the whole amount leaving the location, split_qty ×
            // split_num, recorded as trx_type BS0037 with io_type 2.
            BigDecimal totalSplitQty = NumberUtils.multiply(params.getNumeric("split_qty"), params.getNumeric("split_num"));
            queueParams.setNumeric("trx_qty", totalSplitQty);
            DataRow updRow = DataRowImpl.create();
            updRow.setInt("io_type", 2);
            // bs_storeloc_tran
            wmsQueueCommonService.addBsStorelocTranDto(queueParams, updRow);
        }
    }

    /**
     * Records material transactions for the split: one outbound row for the old LPN carrying the
     * total split quantity, then one inbound row per new LPN carrying its own quantity. Example:
     * three new LPNs give four rows. All rows are inserted together at the end.
     */
    private void addBsMtrlTranList(DataRow params, DataRow lpnStockRow, List<DataRow> newLpnStockList) {
        DataRow mtrlTranParams = DataRowImpl.create();
        // One trx_code is shared by every row of this split. It is the queue's first trx_code when
        // addBsQueueList stored one; otherwise it is generated once here for the old LPN's
        // material and organisation.
        if (params.existsAndNotEmpty("mtrl_tran_trx_code")) {
            mtrlTranParams.setString("trx_code", params.getString("mtrl_tran_trx_code"));
        } else {
            mtrlTranParams.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(mtrlTranParams, lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")));
        }
        mtrlTranParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        BigDecimal totalSplitQty = NumberUtils.multiply(params.getNumeric("split_qty"), params.getNumeric("split_num"));
        mtrlTranParams.setNumeric("trx_qty", totalSplitQty);
        mtrlTranParams.setString("org_code", lpnStockRow.getString("org_code"));
        mtrlTranParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        mtrlTranParams.setString("store_code", lpnStockRow.getString("store_code"));
        mtrlTranParams.setString("erp_lotno", lpnStockRow.getString("erp_lotno"));
        mtrlTranParams.setString("sku_code", lpnStockRow.getString("sku_code"));

        DataRow outMtrlTranParams = DataRowImpl.create();
        outMtrlTranParams.setString("trx_type", "BS0037");
        outMtrlTranParams.setInt("io_type", 2);
        outMtrlTranParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        outMtrlTranParams.setString("lpn", lpnStockRow.getString("lpn"));

        // mtrlTranParams is the common base, and each row is built from a copy of it, so the
        // base's trx_qty (the total) applies only where the row-specific values do not override
        // it.
        List<DataRow> addMtrlTranList = new ArrayList<>(16);
        // bs_mtrl_tran-出-remaining lpn
        addBsMtrlTranDtoList(mtrlTranParams, outMtrlTranParams, addMtrlTranList);

        // bs_mtrl_tran-入-new lpn
        for (DataRow newLpnStockRow : newLpnStockList) {
            // The inbound rows override trx_qty with each new LPN's own quantity and switch to
            // trx_type BS0036 and io_type 1.
            DataRow inMtrlTranParams = DataRowImpl.create();
            inMtrlTranParams.setString("trx_type", "BS0036");
            inMtrlTranParams.setInt("io_type", 1);
            inMtrlTranParams.setString("lpn_id", newLpnStockRow.getString("lpn_id"));
            inMtrlTranParams.setString("lpn", newLpnStockRow.getString("lpn"));
            inMtrlTranParams.setNumeric("trx_qty", newLpnStockRow.getNumeric("lpn_qty"));

            addBsMtrlTranDtoList(mtrlTranParams, inMtrlTranParams, addMtrlTranList);
        }

        if (!addMtrlTranList.isEmpty()) {
            masterDaoHelper.insertTable("bs_mtrl_tran", addMtrlTranList);
        }
    }

    /**
     * Builds one material-transaction row. Only the listed columns are copied from the shared
     * base, the row-specific values are laid over them, and the result is appended to the list
     * given as the third argument.
     */
    private void addBsMtrlTranDtoList(DataRow params, DataRow updRow, List<DataRow> newLpnStockList) {
        DataRow row = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, row, "tran_inc", "org_code", "trx_code", "trx_seq", "trx_type", "trx_date"
                , "trx_by", "opt_src_type", "trx_qty", "io_type", "lpn_id", "lpn", "mtrl_code", "store_code", "sup_code"
                , "cust_code", "po_code", "third_rwn", "asn", "erp_lotno", "sku_code", "ref_trx_code", "ref_trx_seq"
                , "to_org_code", "to_store_code", "pmn_code", "mo_code", "is_vmtran");
        row.addAll(updRow);
        insertBsMtrlTranDto(row, newLpnStockList);
    }

    /**
     * Requires org_code and mtrl_code, fills defaults for any identifying and audit columns still
     * missing, and appends the row to the list. Nothing is inserted here; addBsMtrlTranList
     * inserts the list in one batch.
     */
    private void insertBsMtrlTranDto(DataRow insertRow, List<DataRow> newLpnStockList) {
        String orgCode = checkHelper.checkParamsAndGetValue(insertRow, "org_code", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(insertRow, "mtrl_code", 3L, String.class);
        String userCode = requestHelper.getUser().getUserCode();
        // Server time is used as trx_date, so the transaction date follows the database clock
        // rather than the application host.
        Date curDate = masterDaoHelper.getServerDateTime();
        if (insertRow.notExistsOrIsEmpty("tran_inc")) {
            insertRow.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        }
        // trx_code and trx_seq are generated only when absent. Because addBsMtrlTranList always
        // supplies trx_code, in this flow it is normally trx_seq that gets generated per row.
        if (insertRow.notExistsOrIsNull("trx_code")) {
            insertRow.setObject("trx_code", wmsQueueCommonService.getMtrlTrxCode(insertRow, mtrlCode, orgCode));
        }
        if (insertRow.notExistsOrIsNull("trx_seq")) {
            insertRow.setObject("trx_seq", wmsQueueCommonService.getMtrlTrxSeq(insertRow, mtrlCode));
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
        // Rows flagged is_vmtran = "y" carry no LPN reference.
        if ("y".equals(insertRow.getString("is_vmtran"))) {
            insertRow.setNull("lpn_id", "lpn");
        }
        insertRow.remove("mn_code");

        // mo_code and pmn_code are kept mutually exclusive, and mo_code wins. If both are set,
        // pmn_code is cleared first, so the second test no longer matches.
        if (insertRow.existsAndNotEmpty("mo_code")) {
            insertRow.setObject("pmn_code", null);
        }
        if (insertRow.existsAndNotEmpty("pmn_code")) {
            insertRow.setObject("mo_code", null);
        }
        newLpnStockList.add(insertRow);
    }

    /**
     * Writes bs_queue rows only when organisation parameter bsp064 equals 1: one outbound row for
     * the old LPN with the total split quantity, then inbound rows for each new LPN. The first
     * outbound trx_code may be stored in params for the material transactions.
     */
    private void addBsQueueList(DataRow params, DataRow lpnStockRow, List<DataRow> newLpnStockList) {
        int getBsp064 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp064", true);
        if (1 == getBsp064) {
            DataRow rmaCodeParams = DataRowImpl.create();
            rmaCodeParams.setString("model_code", "bs_lpn_attr");
            rmaCodeParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            rmaCodeParams.setInt("lpnattr_type", 1);
            rmaCodeParams.setLong("check_type", 0L);
            // With check type 0 the lookup may return null, which leaves rmaCode as an empty
            // string. The lookup reads the old LPN's type-1 attribute.
            DataRow rmaCodeBsLpnAttr = checkHelper.checkData(rmaCodeParams);
            String rmaCode = "";
            if (rmaCodeBsLpnAttr != null && rmaCodeBsLpnAttr.existsAndNotEmpty("lpnattr_value")) {
                rmaCode = rmaCodeBsLpnAttr.getString("lpnattr_value");
            }

            BigDecimal totalSplitQty = NumberUtils.multiply(params.getNumeric("split_qty"), params.getNumeric("split_num"));
            // The queue base uses a case-sensitive row, and the queue service receives this row as
            // well as the per-row copy.
            DataRow queueParams = CaseSensitiveDataRowImpl.create();
            queueParams.setString("org_code", lpnStockRow.getString("org_code"));
            queueParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
            queueParams.setString("store_code", lpnStockRow.getString("store_code"));
            queueParams.setNumeric("quantity", totalSplitQty);
            queueParams.setInt("opt_src_type", params.getInt("opt_src_type"));
            queueParams.setString("rma_code", rmaCode);
            queueParams.setString("erp_lotno", lpnStockRow.getString("erp_lotno"));
            queueParams.setString("sku_code", lpnStockRow.getString("sku_code"));

            DataRow outQueueParams = DataRowImpl.create();
            outQueueParams.setString("trx_type", "BS0037");
            outQueueParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            outQueueParams.setString("lpn", lpnStockRow.getString("lpn"));

            List<DataRow> addQueueList = new ArrayList<>(16);
            // bs_queue-出-remaining lpn
            insertBsQueueDtoList(queueParams, outQueueParams, addQueueList);

            // Only sets mtrl_tran_trx_code when the request did not already contain that key, so a
            // caller-supplied value takes precedence over the queue's code.
            if (params.notExists("mtrl_tran_trx_code") && outQueueParams.existsAndNotEmpty("first_trx_code")) {
                params.setString("mtrl_tran_trx_code", outQueueParams.getString("first_trx_code"));
            }

            // bs_queue-入-new lpn
            for (DataRow newLpnStockRow : newLpnStockList) {
                DataRow inQueueParams = DataRowImpl.create();
                inQueueParams.setString("trx_type", "BS0036");
                inQueueParams.setString("lpn_id", newLpnStockRow.getString("lpn_id"));
                inQueueParams.setString("lpn", newLpnStockRow.getString("lpn"));
                inQueueParams.setNumeric("quantity", newLpnStockRow.getNumeric("lpn_qty"));

                insertBsQueueDtoList(queueParams, inQueueParams, addQueueList);
            }

            if (!addQueueList.isEmpty()) {
                masterDaoHelper.insertTable("bs_queue", addQueueList);
            }
        }
    }

    /**
     * Builds one queue row from the listed base columns plus the row-specific values and asks the
     * queue service for the resulting rows. It may return several, all of which are collected. The
     * first trx_code is written back into newParamRow so the caller can read it.
     */
    private void insertBsQueueDtoList(DataRow queueParams, DataRow newParamRow, List<DataRow> addQueueList) {
        DataRow row = DataRowImpl.create();
        BsUtils.copyNotBlankValue(queueParams, row, "org_code", "mtrl_code", "trx_type", "quantity", "opt_src_type"
                , "lpn", "lpn_id", "erp_lotno", "sku_code", "main_code", "pmn_code", "mo_code", "erp_mo", "store_code");
        BsUtils.copyNotBlankValue(queueParams, row, "sup_code", "cust_code", "po_code", "third_rwn", "asn", "munit"
                , "ref_trx_code", "ref_trx_seq", "to_org_code", "to_store_code", "rma_code", "vm_mo_code", "wp_code", "wu_code");
        row.addAll(newParamRow);
        List<DataRow> list = wmsQueueCommonService.getMtrlOrComplexMtrlQueueResult(queueParams, row);
        if (list != null && !list.isEmpty()) {
            addQueueList.addAll(list);
            newParamRow.setString("first_trx_code", list.get(0).getString("trx_code"));
        }
    }

    /**
     * Copies every attribute of the old LPN to each new LPN. Example: two attributes and three new
     * LPNs give six rows. When the material is moisture-sensitive, it also copies the MSD records.
     */
    private void addBsLpnAttrList(DataRow params, DataRow lpnStockRow, List<DataRow> newLpnStockList) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        final String sql = "select lpn_id,lpnattr_type,lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id";
        DataTable dataTable = masterDaoHelper.select(sql, checkParams);
        if (dataTable.isNotEmpty()) {
            List<DataRow> addLpnAttrList = new ArrayList<>(16);
            for (DataRow newLpnStockRow : newLpnStockList) {
                for (DataRow row1 : dataTable.getRows()) {
                    DataRow addRow = DataRowImpl.create();
                    addRow.setString("lpn_id", newLpnStockRow.getString("lpn_id"));
                    addRow.setObject("lpnattr_type", row1.getObject("lpnattr_type"));
                    addRow.setObject("lpnattr_value", row1.getObject("lpnattr_value"));
                    addLpnAttrList.add(addRow);
                }
            }

            if (!addLpnAttrList.isEmpty()) {
                masterDaoHelper.insertTable("bs_lpn_attr", addLpnAttrList);
            }
        }

        if ("y".equals(params.getString("is_msd"))) {
            DataRow inParams = DataRowImpl.create();
            inParams.setString("asrc_lpn_id", lpnStockRow.getString("lpn_id"));
            // The first new LPN is passed as the destination for the check.
            // addMsdRecordForSplitList later replaces the destination with each new LPN in turn.
            inParams.setString("adest_lpn_id", newLpnStockList.get(0).getString("lpn_id"));
            inParams.setString("adest_lpn", newLpnStockList.get(0).getString("lpn"));
            // This check is expected to place the old LPN's MSD records in inParams under "row",
            // which addMsdRecordForSplitList reads, so it must run first.
            wmsMsdManageService.checkWmsCopMsdRecordForSplit(inParams);
            addMsdRecordForSplitList(inParams, newLpnStockList);
        }
    }

    /**
     * Duplicates the old LPN's MSD records (rd, pk, hk, hw as single rows, pd as a table) for
     * every new LPN, each under the new lpn_id, then batch-inserts each non-empty list into its
     * table.
     */
    private void addMsdRecordForSplitList(DataRow inParams, List<DataRow> newLpnStockList) {
        List<DataRow> addWmsMsdRdList = new ArrayList<>(16);
        List<DataRow> addWmsMsdPkList = new ArrayList<>(16);
        List<DataRow> addWmsMsdHkList = new ArrayList<>(16);

        List<DataRow> addWmsMsdHwList = new ArrayList<>(16);
        List<DataRow> addWmsMsdPdList = new ArrayList<>(16);
        for (DataRow newLpnStockRow : newLpnStockList) {
            // inParams is reused across iterations, so its destination fields always hold the LPN
            // currently being copied.
            inParams.setString("adest_lpn_id", newLpnStockRow.getString("lpn_id"));
            inParams.setString("adest_lpn", newLpnStockRow.getString("lpn"));
            DataRow row2 = inParams.getObject("row", DataRow.class);
            if (row2.existsAndNotNull("wms_msd_rd")) {
                DataRow wmsMsdRd = row2.getObject("wms_msd_rd", DataRow.class);
                DataRow in = new DataRowImpl();
                in.setObject("lpn_id", inParams.getObject("adest_lpn_id"));
                BsUtils.copyNotBlankValue(wmsMsdRd, in, "org_code", "mtrl_code", "btm", "htm", "ktm", "remark");
                addWmsMsdRdList.add(in);
            }
            if (row2.existsAndNotNull("wms_msd_pk")) {
                DataRow wmsMsdPk = row2.getObject("wms_msd_pk", DataRow.class);
                DataRow in = new DataRowImpl();
                in.setObject("lpn_id", inParams.getObject("adest_lpn_id"));
                BsUtils.copyNotBlankValue(wmsMsdPk, in, "org_code", "mtrl_code", "btime", "msd_opt_by", "remark");
                addWmsMsdPkList.add(in);
            }
            if (row2.existsAndNotNull("wms_msd_hk")) {
                DataRow wmsMsdHk = row2.getObject("wms_msd_hk", DataRow.class);
                DataRow in = new DataRowImpl();
                in.setObject("lpn_id", inParams.getObject("adest_lpn_id"));
                BsUtils.copyNotBlankValue(wmsMsdHk, in, "org_code", "mtrl_code", "msd_bx_code", "btime", "msd_opt_by"
                        , "is_qc_cfm", "qc_cfm_by", "qc_cfm_date", "remark");
                addWmsMsdHkList.add(in);
            }
            if (row2.existsAndNotNull("wms_msd_hw")) {
                DataRow wmsMsdHw = row2.getObject("wms_msd_hw", DataRow.class);
                DataRow in = new DataRowImpl();
                in.setObject("lpn_id", inParams.getObject("adest_lpn_id"));
                BsUtils.copyNotBlankValue(wmsMsdHw, in, "org_code", "mtrl_code", "btime", "msd_opt_by", "msd_dp_code", "remark");
                addWmsMsdHwList.add(in);
            }
            if (row2.existsAndNotNull("wms_msd_pd")) {
                DataTable dts = row2.getObject("wms_msd_pd", DataTable.class);
                dts.forEach((wmsMsdPd) -> {
                    DataRowImpl in1 = new DataRowImpl();
                    // Each copied pd row gets a fresh msd_pd_id, because the same source rows are
                    // duplicated once per new LPN.
                    in1.setObject("msd_pd_id", uuidHelper.next());
                    in1.setObject("lpn_id", inParams.getObject("adest_lpn_id"));
                    BsUtils.copyNotBlankValue(wmsMsdPd, in1, "org_code", "mtrl_code", "btime", "msd_opt_type", "utime"
                            , "msd_bx_code", "msd_dp_code", "msd_opt_by", "remark");
                    addWmsMsdPdList.add(in1);
                });
            }
        }
        if (!addWmsMsdRdList.isEmpty()) {
            masterDaoHelper.insertTable("wms_msd_rd", addWmsMsdRdList);
        }
        if (!addWmsMsdPkList.isEmpty()) {
            masterDaoHelper.insertTable("wms_msd_pk", addWmsMsdPkList);
        }
        if (!addWmsMsdHkList.isEmpty()) {
            masterDaoHelper.insertTable("wms_msd_hk", addWmsMsdHkList);
        }
        if (!addWmsMsdHwList.isEmpty()) {
            masterDaoHelper.insertTable("wms_msd_hw", addWmsMsdHwList);
        }
        if (!addWmsMsdPdList.isEmpty()) {
            masterDaoHelper.insertTable("wms_msd_pd", addWmsMsdPdList);
        }
    }

    /**
     * Inserts one bs_lpn_stock row per generated LPN code and writes an ims_log entry, a
     * split-lineage row and, where MAS is enabled, a copied MAS row for each. It returns the
     * inserted stock rows with their new lpn_id values, which the later steps use.
     */
    private List<DataRow> addNewBsLpnStockDtoList(DataRow params, DataRow lpnStockRow, List<String> lpnList) {
        String srcLpnId = lpnStockRow.getString("lpn_id");
        String orgLpnId = srcLpnId;
        DataRow splitParams = DataRowImpl.create();
        splitParams.setString("lpn_id", srcLpnId);
        // Keeps lineage pointing at the first LPN of a chain of splits. Example: if A was split
        // into B and B is split now, each new row gets src_lpn_id B and org_lpn_id A. If B has no
        // split record, it is its own origin.
        DataRow srcSplitRow = checkHelper.checkData("bs_lpn_stock_split", splitParams, 0L);
        if (srcSplitRow != null) {
            orgLpnId = srcSplitRow.getString("org_lpn_id");
        }
        String finalOrgLpnId = orgLpnId;

        // The MAS row may be null at check type 0, in which case no MAS rows are copied.
        DataRow lpnMasRow = checkHelper.checkData("bs_lpn_stock_mas", lpnStockRow, 0L);

        List<DataRow> addLpnStockList = new ArrayList<>(16);
        List<DataRow> addImsLogList = new ArrayList<>(16);
        List<DataRow> addLpnStockSplitList = new ArrayList<>(16);
        List<DataRow> addLpnStockMasList = new ArrayList<>(16);
        lpnList.forEach((newLpn) -> {
            DataRow addRow = DataRowImpl.create();
            addRow.addAll(lpnStockRow);
            // global_id is removed so the copy is inserted as a new record instead of reusing the
            // old row's key.
            addRow.remove("global_id");
            addRow.setString("lpn_id", uuidHelper.next());
            addRow.setString("lpn", newLpn);
            addRow.setInt("lpn_type", 1);
            // 湿敏物料的新LPN置湿敏状态
            if ("y".equals(params.getString("is_msd"))) {
                addRow.setInt("msd_stat", 1);
            }
            // 亮灯货架库位不带入新LPN
            if ("y".equals(params.getString("is_light_shelf_storeloc"))) {
                addRow.setString("storeloc_code", null);
            }
            // 锁定类型为6时,新LPN解除锁定并清空库位和锁定单号
            if (6 == addRow.getInt("lpn_lock_type")) {
                addRow.setInt("lpn_lock_type", 0);
                addRow.setNull("storeloc_code", "ref_lock_code");
            }
            // Each new LPN gets split_qty, not the total. Example: split_qty 100 and split_num 3
            // give three rows of 100.
            addRow.setNumeric("lpn_qty", params.getNumeric("split_qty"));
            addLpnStockList.add(addRow);

            // log_type "a" records an addition from zero stock to the split quantity, keyed by the
            // new LPN code.
            DataRow imsLogInsertParams = DataRowImpl.create();
            imsLogInsertParams.setString("log_type", "a");
            imsLogInsertParams.setNumeric("lpn_qty_bf", BigDecimal.ZERO);
            imsLogInsertParams.setNumeric("lpn_qty", addRow.getNumeric("lpn_qty"));
            imsLogInsertParams.setString("doc_code", newLpn);
            imsLogInsertParams.setObject("log_data", addRow);
            addImsLogList.add(imsLogInsertParams);

            String lpnId = addRow.getString("lpn_id");
            DataRow addSplitRow = DataRowImpl.create();
            addSplitRow.setString("lpn_id", lpnId);
            addSplitRow.setString("src_lpn_id", srcLpnId);
            addSplitRow.setString("org_lpn_id", finalOrgLpnId);
            addLpnStockSplitList.add(addSplitRow);

            // MAS rows are written only when MAS is enabled and the old LPN has one. Audit columns
            // are dropped so they are set fresh on insert.
            if (grantHelper.enableMas()) {
                if (lpnMasRow != null) {
                    DataRow insertMasStockRow = DataRowImpl.create().addAll(lpnMasRow);
                    insertMasStockRow.remove("global_id", "created_by", "created_date", "updated_by", "updated_date");
                    insertMasStockRow.setString("lpn_id", lpnId);
                    addLpnStockMasList.add(insertMasStockRow);
                }
            }
        });

        if (!addLpnStockList.isEmpty()) {
            masterDaoHelper.insertTable("bs_lpn_stock", addLpnStockList);
        }

        if (!addImsLogList.isEmpty()) {
            masterDaoHelper.insertImsLog(addImsLogList);
        }

        if (!addLpnStockSplitList.isEmpty()) {
            masterDaoHelper.insertTable("bs_lpn_stock_split", addLpnStockSplitList);
        }

        if (!addLpnStockMasList.isEmpty()) {
            masterDaoHelper.insertTable("bs_lpn_stock_mas", addLpnStockMasList);
        }
        return addLpnStockList;
    }

    /**
     * Reduces the old LPN by split_qty × split_num and writes an ims_log entry of type "m". Both
     * quantities are derived from the request's old_lpn_qty, not from lpnStockRow.
     */
    private void updateOldLpnStock(DataRow params, DataRow lpnStockRow) {
        BigDecimal oldLpnQty = params.getNumeric("old_lpn_qty");
        BigDecimal totalSplitQty = NumberUtils.multiply(params.getNumeric("split_qty"), params.getNumeric("split_num"));

        DataRow updRow = DataRowImpl.create();
        updRow.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));
        updRow.setObject("old_lpn_qty", oldLpnQty);
        // Example: old_lpn_qty 350, split_qty 100 and split_num 3 give a new lpn_qty of 50.
        updRow.setObject("lpn_qty", oldLpnQty.subtract(totalSplitQty));

        masterDaoHelper.updateTable("bs_lpn_stock", updRow);

        DataRow imsLogInsertParams = DataRowImpl.create();
        imsLogInsertParams.setString("log_type", "m");
        imsLogInsertParams.setNumeric("lpn_qty_bf", oldLpnQty);
        imsLogInsertParams.setNumeric("lpn_qty", updRow.getNumeric("lpn_qty"));
        imsLogInsertParams.setString("doc_code", lpnStockRow.getString("lpn"));
        imsLogInsertParams.setObject("log_data", updRow);
        masterDaoHelper.insertImsLog(imsLogInsertParams);
    }

    /**
     * Generates split_num LPN codes using the label rule from organisation parameter bsp013,
     * passes them to checkAutoCreateLpn, and registers each in bs_lpn_reg as a used LPN with zero
     * quantities. lpnList receives the codes for addNewBsLpnStockDtoList.
     */
    private void createNewLpnList(DataRow params, DataRow lpnStockRow, List<String> lpnList) {
        BigDecimal splitNum = params.getNumeric("split_num");
        String prmValue = bsOrgPrmService.getString(params.getString("org_code"), "bsp013", true);
        //按照规则和数量生成lb标签
        DataRow lcParams = new DataRowImpl();
        lcParams.addAll(lpnStockRow);
        lcParams.setString("label_rule_code", prmValue);
        lcParams.setNumeric("count", splitNum);
        // The old stock row is copied into lcParams so the label rule can use its fields when
        // generating codes. count asks for one code per new LPN.
        List<String> codes = bsService.createLabelCode(lcParams);
        lpnList.addAll(codes);

        bsLpnCommonService.checkAutoCreateLpn(params, codes);

        List<DataRow> addLpnRegList = new ArrayList<>(16);
        // Each registration row starts as a copy of the old stock row, then marks the code as used
        // by the current user at server time.
        codes.forEach((newLpn) -> {
            DataRow addBsLpnRegRow = DataRowImpl.create();
            addBsLpnRegRow.addAll(lpnStockRow);
            addBsLpnRegRow.setObject("lpn_loc_stat", lpnStockRow.getObject("loc_stat"));
            addBsLpnRegRow.setObject("lpn", newLpn);
            addBsLpnRegRow.setObject("lpn_type", 1);
            addBsLpnRegRow.setObject("lpn_crs_type", 1);
            addBsLpnRegRow.setObject("mtrl_qtys", BigDecimal.ZERO);
            addBsLpnRegRow.setObject("pack_qty", BigDecimal.ZERO);
            addBsLpnRegRow.setObject("lpn_qty", BigDecimal.ZERO);
            addBsLpnRegRow.setObject("is_print", "n");
            addBsLpnRegRow.setObject("print_cn", BigDecimal.ZERO);
            addBsLpnRegRow.setObject("is_lpn_used", "y");
            addBsLpnRegRow.setObject("used_by", requestHelper.getUser().getUserCode());
            addBsLpnRegRow.setObject("used_date", masterDaoHelper.getServerDateTime());
            addBsLpnRegRow.setObject("is_rma", "n");
            addBsLpnRegRow.setObject("lpn_use_type", 0);
            addBsLpnRegRow.setObject("lpn_nest_type", 0);
            addBsLpnRegRow.setObject("lpn_loc_stat", 1);
            addBsLpnRegRow.setObject("reg_src_type", 1);
            addBsLpnRegRow.setObject("lpn_pkg_cap", BigDecimal.ZERO);
            addBsLpnRegRow.setObject("lpn_unit_type", 0);
            addBsLpnRegRow.setObject("bs_pack_reg_num", BigDecimal.ZERO);
            addLpnRegList.add(addBsLpnRegRow);
        });

        if (!addLpnRegList.isEmpty()) {
            masterDaoHelper.insertTable("bs_lpn_reg", addLpnRegList);
        }
    }

    /**
     * Sets is_light_shelf_storeloc to "n", and changes it to "y" only when the old LPN has a
     * storage location whose device row has swh_dmd_type 1 or 4.
     */
    private void checkStorelocInLightShelf(DataRow params, DataRow lpnStockRow) {
        params.setString("is_light_shelf_storeloc", "n");
        if (lpnStockRow.existsAndNotEmpty("storeloc_code")) {
            DataRow swhDmdRow = wmsSwhDevService.getSwhDmdDataRowByStorelocCode(lpnStockRow);
            if (swhDmdRow != null && swhDmdRow.existsAndNotNull("swh_dmd_type")) {
                if (1 == swhDmdRow.getInt("swh_dmd_type")
                        || 4 == swhDmdRow.getInt("swh_dmd_type")) {
                    params.setString("is_light_shelf_storeloc", "y");
                }
            }
        }
    }

    /**
     * Records the material's is_msd flag in params for the later steps, even when mg_type is not
     * 1. Only for mg_type 1 moisture-sensitive material does it check and then run
     * disposePackOrThc on the old LPN.
     */
    private void autoOperateMsdMtrl(DataRow params, DataRow lpnStockRow) {
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        params.setString("is_msd", mtrlRow.getString("is_msd"));
        if (1 != mtrlRow.getInt("mg_type")) {
            return;
        }
        if ("y".equals(mtrlRow.getString("is_msd"))) {
            DataRow msdParams = DataRowImpl.create();
            msdParams.setString("org_code", lpnStockRow.getString("org_code"));
            msdParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            wmsMsdManageService.checkDisposePackOrThc(msdParams);
            wmsMsdManageService.disposePackOrThc(msdParams);
        }
    }

}
