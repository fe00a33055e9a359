/*
 * Validates scanned input for a container change document and records the change. A container
 * material is either added as new barcode stock or taken out by scrapping an existing barcode. The
 * check methods share one DataRow of parameters: they look up the store, the change header and
 * detail, the container material and the selected barcode stock. They leave mas_cont_change_row,
 * mas_cont_change_dt_row, bs_lpn_stock and max_change_qty in that row for later steps. saveData
 * then runs in one master transaction and reads those rows back to change barcode stock, update
 * detail and header quantities and status, and write queue, material transaction, event log and,
 * for new stock, storeloc transaction records. unCmpQtyIsZero afterwards moves the displayed
 * detail row on once the current detail is completed.
 */
package com.renvevex.ims.common.service.mas.contchangemanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p> ClassName: MasContChangeByMtrlService </p>
 * <p> Description: 按物料进行容器变更的相关操作 </p>
 */
public class MasContChangeByMtrlService extends BaseService{
    /**
     * bs_lpn_stock 服务
     */
    @Autowired
    private BsLpnStockService bsLpnStockService;

    /**
     * Turns the numeric cont_change_type into the display name stored as cont_change_type_name.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Supplies the barcode lock and material lock lookups in saveMtrlBefCheck; a returned is_lock
     * of "y" aborts with an error.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    /**
     * Formats the lock and FIFO dates that are placed into error and label messages.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Supplies material RC rows; any row found for the stock's material, supplier, maker, lot and
     * date code blocks the barcode in saveMtrlBefCheck.
     */
    @Autowired
    private BsRcService bsRcService;

    /**
     * Used for the material-to-storeloc permission check, for generating transaction codes and for
     * writing the event log.
     */
    @Autowired
    private BsService bsService;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * Splits a quantity off a barcode in splitByMtrl and returns the new barcode's lpn_id.
     */
    @Autowired
    private WmsInStorePartByLpnService wmsInStorePartByLpnService;

    /**
     * Supplies the list of change detail rows that getShowInfo and unCmpQtyIsZero place into the
     * displayed detail table.
     */
    @Autowired
    private MasContChangeService masContChangeService;

    /**
     * checkStoreCode
     *
     * @param params
     */
    public void checkStoreCode(final DataRow params) {
        // Both org_code and store_code must be present before the bs_store lookup; the store row
        // returned by checkData supplies store_name, which is written back into params for
        // display.
        checkHelper.checkParams(params, new String[]{"org_code", "store_code"}, 3L);
        DataRow scrStoreParams = new DataRowImpl();
        scrStoreParams.setString("model_code", "bs_store");
        scrStoreParams.setString("org_code", params.getString("org_code"));
        scrStoreParams.setString("store_code", params.getString("store_code"));
        scrStoreParams.setLong("check_type", 9L);

        DataRow srcRow = checkHelper.checkData(scrStoreParams);
        params.setString("store_name", srcRow.getString("store_name"));
    }

    public void checkToStoreloc(DataRow params){
        // Only to_storeloc_code is checked for presence here; org_code and store_code are read
        // without a check, so callers validate them first, as checkBeforeSave does through
        // checkStoreCode.
        checkHelper.checkParams(params, "to_storeloc_code",3);
        String toStorelocCode = params.getString("to_storeloc_code");
        DataRow pm = new DataRowImpl();
        pm.setString("org_code", params.getString("org_code"));
        pm.setString("store_code", params.getString("store_code"));
        pm.setString("storeloc_code", toStorelocCode);
        checkHelper.checkData("bs_storeloc",pm,1545L);

    }

    public void checkStepScanCode(final DataRow params) {
        // The scan code is resolved in a fixed order: first as a material code in the
        // organization, then as a storeloc in the current store. A value that matches both is
        // handled as a material. A null from checkData means no match and moves control to the
        // next candidate.
        final String scanCode = checkHelper.checkParamsAndGetValue(params, "scan_code", 3, String.class);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code",params.getString("org_code"));
        checkParams.setString("mtrl_code",scanCode);
        //先判断物料
        DataRow oneRow = checkHelper.checkData("bs_mtrl", checkParams,0);
        if(oneRow!=null){
            // For a material scan, the material is validated first. The change header and detail
            // are then loaded, which puts mas_cont_change_row into params. checkContCode runs only
            // after that, because it reads mas_cont_change_row.
            checkStepScanCodeForMtrlCode(params);
            this.checkContChangeAndDt(params);
            this.checkContCode(params);
            return;
        }
        //再判断库位
        checkParams.setString("store_code",params.getString("store_code"));
        checkParams.setString("storeloc_code",scanCode);
        oneRow = checkHelper.checkData("bs_storeloc", checkParams,0);
        if(oneRow!=null){
            checkStepScanCodeForStorelocCode(params);
            return;
        }
        if(oneRow==null){
            // Reached only when the scan code matches neither a material nor a storeloc; the
            // message carries the scan code and org_code.
            throw new BusinessException(checkStepScanCodeNotExistErrorMsg(params));
        }
    }

    private void checkStepScanCodeForMtrlCode(final DataRow params){
        // Validates the scanned material with check type 41 and an allowed mg_type set of 2 and 3,
        // then records the scan as a material scan.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("model_code", "bs_mtrl");
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", params.getString("scan_code"));
        checkParams.setObject("_stat_values_in_mg_type", Arrays.asList(new Integer[]{2, 3}));
        long checkType = 41L;
        checkParams.setObject("check_type", checkType);
        //验证物料
        checkHelper.checkData(checkParams);
        setScanCodeTypeValue(params, "mtrl_code", params.getString("scan_code"));
    }

    private void setScanCodeTypeValue(final DataRow params, final String type, final String value) {
        // The key is built by prefixing the type, so a storeloc scan of value S is stored as
        // scan_code_storeloc_code = S and a material scan as scan_code_mtrl_code.
        params.setString("scan_code_" + type, value);
    }

    private String checkStepScanCodeNotExistErrorMsg(final DataRow params) {
        return messageHelper.getAsFormat("mas.msg.0788", new Object[]{params.getString("scan_code"), params.getString("org_code")});
    }

    private void checkStepScanCodeForStorelocCode(final DataRow params){
        // Unlike the probe in checkStepScanCode, this lookup on the same org, store and storeloc
        // keys uses check type 9, then marks the scan as a storeloc scan.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code",params.getString("org_code"));
        checkParams.setString("store_code",params.getString("store_code"));
        checkParams.setString("storeloc_code",params.getString("scan_code"));
        checkHelper.checkData("bs_storeloc", checkParams,9L);
        setScanCodeTypeValue(params,"storeloc_code",params.getString("scan_code"));
    }

    public void checkStockMtrl(final DataRow params) {
        // Only the first row of wms_stock_mtrl_dt_table is read, so the table must hold at least
        // one row. That row's lpn_id selects the barcode stock.
        DataTable selectMtrlDtTable = params.getObject("wms_stock_mtrl_dt_table", DataTable.class);
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn_id", selectMtrlDtRow.getString("lpn_id"));
        lpnStockCheckDataRow.setLong("check_type", 70383378121729L);
        // The barcode stock is validated by bsLpnStockService and stored wrapped in Params as
        // bs_lpn_stock, which the quantity limits, checkChangeQty and the save steps read back.
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckDataRow);
        params.setObject("bs_lpn_stock", new Params(lpnStockRow));

        // The material-to-storeloc permission is checked only when a target storeloc was given,
        // using the selected row's material and the current store.
        if(params.existsAndNotEmpty("to_storeloc_code")){
            DataRow checkParams = new DataRowImpl();
            checkParams.setString("aorg_code",params.getString("org_code"));
            checkParams.setString("amtrl_code",selectMtrlDtRow.getString("mtrl_code"));
            checkParams.setString("astore_code",params.getString("store_code"));
            checkParams.setString("astoreloc_code",params.getString("to_storeloc_code"));
            bsService.bsCheckMtrlStoreloc(checkParams);//检查物料与库位的允许存放关系
        }

        // The barcode stock row itself serves as the lookup row for both bs_mtrl and bs_mtrl_mas.
        // A missing material raises wms.msg.0918 naming the barcode, material and organization.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl",lpnStockRow,0L);
        if (mtrlRow == null || mtrlRow.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918", new Object[]{lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")}));
        }

        // The stocked material must have a bs_mtrl_mas row with mas_mtrl_type 1, and the barcode
        // must sit in the store being worked in. Each failed rule raises its own message naming
        // the barcode.
        DataRow mtrlMasRow = checkHelper.checkData("bs_mtrl_mas",lpnStockRow,0L);
        if (mtrlMasRow == null || mtrlMasRow.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.2041", new Object[]{lpnStockRow.getString("lpn_id")}));
        }else if(mtrlMasRow.getInt("mas_mtrl_type")!=1){
            String message = messageHelper.getAsFormat("mas.msg.0791", new Object[]{lpnStockRow.getString("lpn"), messageHelper.get("mas_mtrl_type.0")});
            throw new BusinessException(message);
        }else if (!lpnStockRow.getString("store_code").equals(params.getString("store_code"))) {
            String message = messageHelper.getAsFormat("mas.msg.0792", new Object[]{lpnStockRow.getString("lpn")});
            throw new BusinessException(message);
        }
        // Both stock_mtrl_code and mtrl_code take the selected row's material, then getShowInfo
        // refreshes the displayed detail row for the current cont_code.
        params.setString("stock_mtrl_code",selectMtrlDtRow.getString("mtrl_code"));
        params.setString("mtrl_code",selectMtrlDtRow.getString("mtrl_code"));
        getShowInfo(params);
    }

    public void checkContChangeAndDt(final DataRow params){
        // The first detail row supplies the keys for loading both the change header and the detail
        // with check type 1. The detail's cont_code is then looked up as a material, and its code,
        // name and description become the container shown to the user.
        DataTable masContChangeDtTable = params.getObject("mas_cont_change_dt_table", DataTable.class);
        DataRow masContChangeDtRow = masContChangeDtTable.get(0);
        DataRow masContChange = checkHelper.checkData("mas_cont_change",masContChangeDtRow,1L);
        DataRow masContChangeDt = checkHelper.checkData("mas_cont_change_dt",masContChangeDtRow,1L);
        DataRow mtrlParams = new DataRowImpl();
        mtrlParams.setString("org_code",params.getString("org_code"));
        mtrlParams.setString("mtrl_code",masContChangeDt.getString("cont_code"));
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParams,9L);

        params.setObject("bs_mtrl_row", bsMtrl);
        params.setObject("cont_code",bsMtrl.getObject("mtrl_code"));
        params.setObject("cont_name",bsMtrl.getObject("mtrl_name"));
        params.setObject("cont_desc",bsMtrl.getObject("mtrl_desc"));


        // Header and detail are stored wrapped in Params; checkChangeQty, checkContCode and the
        // save steps read them back as DataRow.
        params.setObject("mas_cont_change_row",new Params(masContChange));
        params.setObject("mas_cont_change_dt_row",new Params(masContChangeDt));
        // Shown as change quantity over uncompleted quantity; for example cont_change_qty 10 and
        // uncmp_qty 4 give "10/4".
        params.setObject("change_and_uncmp_qty",masContChangeDt.getString("cont_change_qty")+"/"
                +masContChangeDt.getString("uncmp_qty"));
        params.setObject("cont_change_type_name",columnMapHelper.getColumnValueName("cont_change_type",masContChange.getInt("cont_change_type")));
        params.setInt("cont_change_type",masContChange.getInt("cont_change_type"));
        // The limit is computed only once barcode stock is in params. Type 1 allows up to the
        // uncompleted quantity. Any other type allows the smaller of uncompleted and barcode
        // quantity: uncmp_qty 10 with lpn_qty 6 gives 6, while lpn_qty 12 gives 10. The same value
        // becomes the default input.
        if (params.existsAndNotNull("bs_lpn_stock")) {

            DataRow selectMtrlDtRow = params.getObject("bs_lpn_stock", DataRow.class);
            BigDecimal maxChangeQty = BigDecimal.ZERO;
            if(masContChange.getInt("cont_change_type") == 1){
                maxChangeQty = masContChangeDt.getNumeric("uncmp_qty");
            }else{
                maxChangeQty = masContChangeDt.getNumeric("uncmp_qty");
                if(NumberUtils.less(selectMtrlDtRow.getNumeric("lpn_qty"),maxChangeQty)){
                    maxChangeQty = selectMtrlDtRow.getNumeric("lpn_qty");
                }
            }
            params.setNumeric("default_value", maxChangeQty);
            params.setNumeric("max_change_qty", maxChangeQty);
        }

    }

    public void checkBeforeSave(final DataRow params){
        // Repeats the checks before saving, in this order: store, container code, target storeloc
        // and barcode stock. The target storeloc is checked only when bind_storeloc is "y" and a
        // target is given. checkContCode reads mas_cont_change_row, so the change header must
        // already be in params from the scan step.
        this.checkStoreCode(params);
        this.checkContCode(params);
        if(params.existsAndNotEmpty("bind_storeloc")&&"y".equals(params.getString("bind_storeloc"))&&params.existsAndNotEmpty("to_storeloc_code")){
            this.checkToStoreloc(params);
        }
        this.checkStockMtrl(params);
    }

    /**
     * checkChangeQty
     *
     * @param params
     */
    public void checkChangeQty(final DataRow params){
        // 检查变更数量
        checkHelper.checkNumberDataRow(params, "cont_change_qty", 33283L);

        // max_change_qty comes from the earlier container and stock checks. When the entered
        // quantity exceeds it, the message names the limit that applied. Type 1 reports the
        // uncompleted quantity; other types report the barcode quantity only when it is the
        // smaller one. Example: type 2, uncmp_qty 10, lpn_qty 6 and input 8 fails with
        // mas.msg.0807 naming 6.
        BigDecimal maxChangeQty = params.getNumeric("max_change_qty");
        DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        DataRow masContChangeDtRow = params.getObject("mas_cont_change_dt_row", DataRow.class);
        if(params.existsAndNotNull("cont_change_qty")&&NumberUtils.greater(params.getNumeric("cont_change_qty"),maxChangeQty)){
            if(masContChangeRow.getInt("cont_change_type") == 1){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0806",new Object[]{params.getString("cont_change_qty"),masContChangeDtRow.getString("uncmp_qty")}));
            }else{
                DataRow bsLpnStock = params.getObject("bs_lpn_stock", DataRow.class);
                if(NumberUtils.less(bsLpnStock.getNumeric("lpn_qty"),masContChangeDtRow.getNumeric("uncmp_qty"))){
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0807",new Object[]{params.getString("cont_change_qty"),bsLpnStock.getString("lpn_qty")}));
                }else{
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0806",new Object[]{params.getString("cont_change_qty"),masContChangeDtRow.getString("uncmp_qty")}));
                }
            }
        }
    }

    public void checkContCode(final DataRow params) {
        // The scan code must be a material marked as a container, which the inner join with
        // bs_mtrl_mas and the filter mas_mtrl_type = 1 enforce. A material without that mark is
        // reported as undefined.
        checkHelper.checkParams(params, new String[]{"org_code", "scan_code"}, 3);
        DataRow mtrlParams = new DataRowImpl();
        String sql = "select bs_mtrl.org_code,bs_mtrl.mtrl_code as cont_code,bs_mtrl.mtrl_name as cont_name,bs_mtrl.mtrl_desc as cont_desc,\n"
                + "bs_mtrl.mtrl_spcl,bs_mtrl.is_valid,bs_mtrl_mas.mas_mtrl_type \n"
                + "from bs_mtrl \n"
                + "inner join bs_mtrl_mas on bs_mtrl.org_code =bs_mtrl_mas.org_code and bs_mtrl.mtrl_code =bs_mtrl_mas.mtrl_code \n"
                + "where bs_mtrl.org_code =:org_code and bs_mtrl.mtrl_code =:mtrl_code and bs_mtrl_mas.mas_mtrl_type =1\n";
        mtrlParams.setString("org_code", params.getString("org_code"));
        mtrlParams.setString("mtrl_code", params.getString("scan_code"));
        DataRow mtrlRow = masterDaoHelper.selectOne(sql, mtrlParams);
        if (mtrlRow == null) {
            // mtrl_code is copied to cont_code so the undefined-value message names the container
            // column and its value.
            mtrlParams.setString("cont_code",mtrlParams.getString("mtrl_code"));
            String errMsg = checkHelper.getColumnUndefinedMsg(mtrlParams, new String[]{"org_code", "cont_code"});
            throw new BusinessException(errMsg);
        }
        // A container whose is_valid is anything but "y", including null, is rejected.
        if (!"y".equals(mtrlRow.getString("is_valid"))) {
            String message = messageHelper.getAsFormat("common.multi.column.not.enabled", new Object[]{checkHelper.getColumnNameAndValue(mtrlRow, "cont_code")});
            throw new BusinessException(message);
        }

        // The container must also appear in the current change document, found by the header's
        // org_code and cont_change_code. No detail row raises mas.msg.0809. A detail with
        // uncmp_qty of zero raises mas.msg.0810, so a completed container cannot be scanned again.
        DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        String dtSql = " select * from mas_cont_change_dt where org_code =:org_code and cont_change_code =:cont_change_code and cont_code =:cont_code ";
        DataRow p = new DataRowImpl();
        p.setString("org_code",masContChangeRow.getString("org_code"));
        p.setString("cont_change_code",masContChangeRow.getString("cont_change_code"));
        p.setString("cont_code",params.getString("scan_code"));
        DataRow masContChangeDt = masterDaoHelper.selectOne(dtSql, p);
        if(masContChangeDt==null){
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0809",new Object[]{params.getString("cont_code"),masContChangeRow.getString("cont_change_code")}));
        }else if(NumberUtils.equal(masContChangeDt.getNumeric("uncmp_qty"), BigDecimal.ZERO)){
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0810",new Object[]{masContChangeDt.getString("cont_code"),masContChangeDt.getString("cont_change_code")}));
        }
        // The detail stored here is the raw query row and replaces the one set by
        // checkContChangeAndDt, so later steps work on the scanned container's detail.
        params.setObject("cont_code",mtrlRow.getObject("cont_code"));
        params.setObject("cont_name",mtrlRow.getObject("cont_name"));
        params.setObject("cont_desc", mtrlRow.getObject("cont_desc"));
        params.setObject("mas_cont_change_dt_row",masContChangeDt);
        params.setObject("change_and_uncmp_qty",masContChangeDt.getString("cont_change_qty")+"/"
                +masContChangeDt.getString("uncmp_qty"));
        params.setObject("cont_change_type_name",columnMapHelper.getColumnValueName("cont_change_type",masContChangeRow.getInt("cont_change_type")));
        params.setInt("cont_change_type",masContChangeRow.getInt("cont_change_type"));

        // Same limit rule as in checkContChangeAndDt, now against the scanned container's detail:
        // type 1 uses uncmp_qty, other types cap it at the barcode's lpn_qty.
        if (params.existsAndNotNull("bs_lpn_stock")) {

            DataRow selectMtrlDtRow = params.getObject("bs_lpn_stock", DataRow.class);
            BigDecimal maxChangeQty = BigDecimal.ZERO;
            if(masContChangeRow.getInt("cont_change_type") == 1){
                maxChangeQty = masContChangeDt.getNumeric("uncmp_qty");
            }else{
                maxChangeQty = masContChangeDt.getNumeric("uncmp_qty");
                if(NumberUtils.less(selectMtrlDtRow.getNumeric("lpn_qty"),maxChangeQty)){
                    maxChangeQty = selectMtrlDtRow.getNumeric("lpn_qty");
                }
            }
            params.setNumeric("default_value", maxChangeQty);
            params.setNumeric("max_change_qty", maxChangeQty);
        }


    }

    /**
     * The steps must keep this order inside one master transaction. updateLpnStock leaves
     * bs_lpn_stock_insert_row or new_lpn_stock in params, which updateContChange, insertBsLog and
     * addStorelocTran read back. The queue row is created before the material transaction that
     * copies from it.
     */
    @MasterTransactional
    public void saveData(final DataRow params){
        this.updateLpnStock(params);

        this.updateContChange(params);

        this.insertBsQueueAndMtrlTran(params);

        this.insertBsLog(params);

        this.addStorelocTran(params);
    }

    /** 扣减前检查 */
    protected void saveMtrlBefCheck(final DataRow params, final DataRow commonDataRow) {
        // Reloads the barcode stock by org_code, material and lpn_id so the checks below see
        // current column values. cont_change_qty is then set to the reloaded lpn_qty. The quantity
        // comparison runs only when params has no check_num.
        DataRow lpnStockData = params.getObject("bs_lpn_stock", DataRow.class);
        final String orgCode = params.getString("org_code");
        final int pz = commonDataRow.getInt("change_type");
        final String sql = "select global_id, lpn_id, org_code, lpn, lpn_type, mtrl_code, init_lqty, lpn_qty, loc_stat, qlty_stat, store_code, po_code, asn, storeloc_code, sup_code, sup_mtrl_code, lotno, erp_lotno, dc, mf_date, mf_code, mf_mtrl_code, fifo_date, exp_date, ro_date, cust_code, cust_mtrl_code, is_scrap, is_return, is_useup, msd_stat, sp_stat, scfm_code, ext_lpn, review_times, is_rc, lpn_lock_type, ref_lock_code, sku_code, country_code from bs_lpn_stock where org_code=:org_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id";
        final DataRow comParam = DataRowImpl.create();
        comParam.setString("org_code", params.getString("org_code"));
        comParam.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
        comParam.setString("lpn_id", lpnStockData.getString("lpn_id"));
        final DataRow newStockMtrlDt = masterDaoHelper.selectOne(sql, comParam);

        params.setObject("bs_lpn_stock",newStockMtrlDt);
        params.setNumeric("cont_change_qty",newStockMtrlDt.getNumeric("lpn_qty"));

        if (params.notExists("check_num")) {
            // 检查变更数量不超过条码数量
            checkHelper.checkNumberDataRow(params, "cont_change_qty", 515L);

            final BigDecimal changeQty = new BigDecimal(params.getString("cont_change_qty"));

            // A changeQty larger than the reloaded lpn_qty raises wms.msg.0537 with both
            // quantities.
            if (NumberUtils.less(newStockMtrlDt.getNumeric("lpn_qty"), changeQty)) {
                // 传入数量大于条码数量
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.0537", new Object[]{changeQty, newStockMtrlDt.getNumeric("lpn_qty")}));
            }
        }

        // 检查条码状态
        if (pz != newStockMtrlDt.getInt("qlty_stat")) {
            // The barcode's qlty_stat must equal the change_type from commonDataRow, and its
            // lpn_lock_type must be 0; either mismatch reports that column as not operable for the
            // material.
            throw new BusinessException(
                    checkHelper.getColumnStatNotOptMsg(newStockMtrlDt, "mtrl_code", "qlty_stat"));
        }
        // 检查锁库状态
        if (0 != newStockMtrlDt.getInt("lpn_lock_type")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(newStockMtrlDt, "mtrl_code", "lpn_lock_type"));
        }

        // 检查是否报废
        if ("y".equals(newStockMtrlDt.getString("is_scrap"))) {
            // Scrapped barcodes are rejected, naming the material code of the stock row passed in.
            String errorMsg = messageHelper.getAsFormat("bs.msg.0478", new Object[]{messageHelper.get("column.mtrl_code"),
                    lpnStockData.getString("mtrl_code")});
            throw new BusinessException(errorMsg);
        }

        //是否锁条码
        final DataRow srcRowPam = DataRowImpl.create();
        // Asks the take-stock service whether this lpn_id is locked. The message carries the label
        // and value chosen by mg_type, the ts_code and the formatted lock date.
        srcRowPam.setString("aorg_code", orgCode);
        srcRowPam.setString("alpn_id", lpnStockData.getString("lpn_id"));
        final DataRow srcRetRow = wmsTsHdCustomService.getLpnLockInfo(srcRowPam);
        if (srcRetRow.existsAndNotEmpty("is_lock") && "y".equals(srcRetRow.getString("is_lock"))) {
           throw new BusinessException(messageHelper.getAsFormat("wms.msg.0516", new Object[] { getLpnOrMtrlOrLotnoColumnDesc(lpnStockData),
                                                                                               getLpnOrMtrlOrLotno(lpnStockData),
                                                                                               srcRetRow.getString("ts_code"),
                                                                                               formatHelper.formatDateTime(srcRetRow
                                                                                                        .getDate("ts_lock_date")) }));
        }

        // 判断是否锁物料
        final DataRow selParams = DataRowImpl.create();
        // Absent supplier, maker, lot and date-code columns are passed as null rather than empty,
        // with all_flg "y". Any returned RC row blocks the barcode, and the first row's rc_code is
        // reported.
        selParams.setString("aorg_code", newStockMtrlDt.getString("org_code"));
        selParams.setString("amtrl_code", newStockMtrlDt.getString("mtrl_code"));
        selParams.setString("asup_code",
                newStockMtrlDt.exists("sup_code") ? newStockMtrlDt.getString("sup_code") : null);
        selParams.setString("amf_code", newStockMtrlDt.exists("mf_code") ? newStockMtrlDt.getString("mf_code") : null);
        selParams.setString("alotno", newStockMtrlDt.exists("lotno") ? newStockMtrlDt.getString("lotno") : null);
        selParams.setString("adc", newStockMtrlDt.exists("dc") ? newStockMtrlDt.getString("dc") : null);
        selParams.setString("all_flg", "y");
        final List<DataRowImpl> dataRows = bsRcService.bsGetMtrlRcCodeDataSet(selParams);
        if (dataRows != null && !dataRows.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0161", new Object[]{params.getString("mtrl_code"),
                    dataRows.get(0).getString("rc_code")}));
        }

        // 判断物料是否锁仓
        final DataRow rowPam = DataRowImpl.create();
        // The material lock is checked against the target org and store from commonDataRow. With a
        // target storeloc, that storeloc row supplies storesub_code, storerack_code and
        // storeloc_code; without one, all three are passed as empty strings.
        rowPam.setString("aorg_code", commonDataRow.getString("to_org_code"));
        rowPam.setString("amtrl_code", newStockMtrlDt.getString("mtrl_code"));
        rowPam.setString("astore_code", commonDataRow.getString("to_store_code"));
        rowPam.setString("acust_code", getStringOrDefaultBlank(newStockMtrlDt, "cust_code"));
        if(params.existsAndNotEmpty("to_storeloc_code")){
            final DataRow storelocParam = DataRowImpl.create();
            storelocParam.setString("org_code", commonDataRow.getString("to_org_code"));
            storelocParam.setString("store_code", commonDataRow.getString("to_store_code"));
            storelocParam.setString("storeloc_code", params.getString("to_storeloc_code"));
           DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", storelocParam, 1L);
            rowPam.setString("astoresub_code", getStringOrDefaultBlank(bsStorelocRow, "storesub_code"));
            rowPam.setString("astorerack_code", getStringOrDefaultBlank(bsStorelocRow, "storerack_code"));
            rowPam.setString("astoreloc_code", getStringOrDefaultBlank(bsStorelocRow, "storeloc_code"));
        }else{
            rowPam.setString("astoresub_code", "");
            rowPam.setString("astorerack_code", "");
            rowPam.setString("astoreloc_code", "");
        }
        rowPam.setString("asku_code", getStringOrDefaultBlank(newStockMtrlDt, "sku_code"));
        final DataRow retRow = wmsTsHdCustomService.getMtrlLockInfoForRo(rowPam);
        if (retRow.existsAndNotEmpty("is_lock") && "y".equals(retRow.getString("is_lock"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0520",
                                                                  new Object[] { getLpnOrMtrlOrLotnoColumnDesc(lpnStockData),
                                                                                 getLpnOrMtrlOrLotno(lpnStockData),
                                                                                 retRow.getString("ts_code") }));
        }

        // The reloaded row is left in params as bs_lpn_stock for the steps that follow.
        params.setObject("bs_lpn_stock", newStockMtrlDt);
    }

    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        // Returns the column's string, with StringUtils.EMPTY passed to
        // DataRowUtils.getStringOrDef as the fallback value.
        return DataRowUtils.getStringOrDef(dataRow, columnCode, StringUtils.EMPTY);
    }

    /***
     * 返回条码、物料或批次对应的字段描述
     * @param lpnStockRow 条码库存
     * @return 字段描述
     */
    protected String getLpnOrMtrlOrLotnoColumnDesc(final DataRow lpnStockRow) {
        // A stock row without lpn_type is described by the material code label alone. Otherwise
        // the label follows the material's mg_type. mg_type 1 gives a barcode label or a formatted
        // message, 2 gives the material code label, and any other value gives the material code
        // with its value followed by the lot number label.
        if (lpnStockRow.notExists("lpn_type")) {
            return messageHelper.getColumn("mtrl_code");
        }
        final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            // With scan_lpn_type present, scan type 1 names the barcode. An lpn_type of 2 uses
            // bs.msg.2160 with scan_lpn (falling back to ext_lpn), the material and the formatted
            // FIFO date. Anything else uses bs.msg.0606 with the same barcode value.
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                // 扫描条码类型，1
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return messageHelper.getColumn("lpn");
                } else if (2 == lpnStockRow.getInt("lpn_type")) {
                    return messageHelper.getAsFormat("bs.msg.2160",
                                                     new Object[] { DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn",
                                                                                                lpnStockRow.getString("ext_lpn")),
                                                                    lpnStockRow.getString("mtrl_code"),
                                                                    formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date")) });
                } else {
                    return messageHelper.getAsFormat("bs.msg.0606",
                                                        new Object[] { DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn",
                                                                                                   lpnStockRow.getString("ext_lpn")) });
                }
            } else {
                // Without scan_lpn_type, lpn_type 2 uses bs.msg.2160 with the stored lpn, and
                // every other lpn_type gets the plain barcode label.
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return messageHelper.getAsFormat("bs.msg.2160",
                                                     new Object[] { lpnStockRow.getString("lpn"),
                                                                    lpnStockRow.getString("mtrl_code"),
                                                                    formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date")) });
                } else {
                    return messageHelper.getColumn("lpn");
                }
            }
        } else if (2 == bsMtrlRow.getInt("mg_type")) {
            return messageHelper.getColumn("mtrl_code");
        } else {
            // Built as material label, colon, material code, stop sign and lot number label; the
            // matching value from getLpnOrMtrlOrLotno is the lotno.
            return messageHelper.getColumn("mtrl_code") + messageHelper.get("common.colon")
                    + lpnStockRow.getString("mtrl_code") + messageHelper.get("common.stopsign")
                    + messageHelper.getColumn("lotno");
        }
    }

    // 按物料管理类型返回条码、数量、物料编码或批次
    protected String getLpnOrMtrlOrLotno(final DataRow lpnStockRow) {
        // Returns the value that pairs with the label from getLpnOrMtrlOrLotnoColumnDesc,
        // following the same mg_type branches. Unlike that method, it does not test for lpn_type
        // first and always performs the bs_mtrl lookup.
        final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            // For mg_type 1, scan type 1 yields scan_lpn and lpn_type 2 yields lpn_qty. Every
            // other combination falls through to the stored lpn.
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                // 扫描条码类型，1
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return lpnStockRow.getString("scan_lpn");
                } else if (2 == lpnStockRow.getInt("lpn_type")) {
                    return lpnStockRow.getString("lpn_qty");
                }
            } else {
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return lpnStockRow.getString("lpn_qty");
                }
            }
            return lpnStockRow.getString("lpn");
        } else if (2 == bsMtrlRow.getInt("mg_type")) {
            return lpnStockRow.getString("mtrl_code");
        } else {
            return lpnStockRow.getString("lotno");
        }
    }

    private void updateLpnStock(final DataRow params){
        // Reads the header and detail rows left by the checks and changes barcode stock according
        // to cont_change_type.
        final DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        final DataRow masContChangeDtRow = params.getObject("mas_cont_change_dt_row", DataRow.class);

        // 变更类型为1时新增容器条码库存，否则报废原条码
        if(masContChangeRow.getInt("cont_change_type") == 1){
            // The default storeloc is looked up for the container material in the document's store
            // before the new row is built.
            final DataRow locParams = new DataRowImpl();
            locParams.setString("org_code", masContChangeRow.getString("org_code"));
            locParams.setString("store_code", masContChangeRow.getString("store_code"));
            locParams.setString("mtrl_code", masContChangeDtRow.getString("cont_code"));
            final String storelocCode = this.getDefaultOrPointStorelocCodeByMtrlStore(locParams);
            final DataRow insertRow = new DataRowImpl();
            // The new barcode gets a fresh lpn_id and holds exactly the entered cont_change_qty as
            // both current and initial quantity. It is created with lpn_type 1, loc_stat 1 and
            // qlty_stat 2, and its manufacture and FIFO dates come from server time.
            insertRow.setObject("lpn_id", uuidHelper.next());
            insertRow.setObject("org_code", masContChangeRow.getString("org_code"));
            insertRow.setObject("store_code", masContChangeRow.getString("store_code"));
            insertRow.setObject("mtrl_code", masContChangeDtRow.getString("cont_code"));
            insertRow.setObject("lpn_qty", params.getNumeric("cont_change_qty"));
            insertRow.setObject("init_lqty", params.getNumeric("cont_change_qty"));
            insertRow.setObject("lpn_type", 1);
            insertRow.setObject("loc_stat", 1);
            insertRow.setObject("qlty_stat", 2);
            insertRow.setDate("mf_date", masterDaoHelper.getServerDateTime());
            insertRow.setDate("fifo_date", masterDaoHelper.getServerDateTime());
            //查询bs_mtrl 是否有保质期编码
            DataRow mtrlParams = new DataRowImpl();
            mtrlParams.setString("org_code",masContChangeRow.getString("org_code"));
            mtrlParams.setString("mtrl_code",masContChangeDtRow.getString("cont_code"));
            DataRow mtrlRow = checkHelper.checkData("bs_mtrl",mtrlParams,9L);
            if(mtrlRow.existsAndNotEmpty("sl_code")){
                DataRow clRow = checkHelper.checkData("bs_sl",mtrlRow,0L);
                if(clRow!=null&&clRow.existsAndNotNull("shelf_life")){
                    insertRow.setObject("exp_date", DateTimeUtils.addDays(insertRow.getDate("fifo_date"),clRow.getInt("shelf_life")));
                }
            }
            insertRow.setObject("ro_date", masterDaoHelper.getServerDateTime());
            // lpn_lock_type 4 with ref_lock_code set to the cont_change_code records which change
            // document holds the new barcode.
            insertRow.setObject("lpn_lock_type", 4);
            insertRow.setObject("ref_lock_code", masContChangeRow.getString("cont_change_code"));
            insertRow.setObject("is_scrap", "n");
            insertRow.setObject("is_return", "n");
            insertRow.setObject("is_useup", "n");
            insertRow.setObject("msd_stat", BigDecimal.ZERO);
            insertRow.setObject("sp_stat", BigDecimal.ZERO);
            insertRow.setObject("lpn_lock_type", 4);
            insertRow.setObject("is_rc", "n");

            // storeloc_code is set only when a default storeloc was found, and is then also copied
            // into params.
            if(StringUtils.isNotBlank(storelocCode)) {
                insertRow.setObject("storeloc_code", storelocCode);
                params.setObject("storeloc_code",storelocCode);
            }
            // The inserted row is kept as bs_lpn_stock_insert_row; getUpdatedLpnStock and
            // insertBsLog read it back for type 1.
            masterDaoHelper.insertTable("bs_lpn_stock", insertRow);
            params.setObject("bs_lpn_stock_insert_row",insertRow);
            params.setObject("lpn_qty",insertRow.getObject("lpn_qty"));
        }else{
            final DataRow stockRow = params.getObject("bs_lpn_stock", DataRow.class);
            DataRow bsMtrlRow = params.getObject("bs_mtrl_row", DataRow.class);

            // A quantity below the barcode's lpn_qty splits off that quantity and scraps only the
            // split-off barcode. An equal or larger quantity scraps the whole original barcode.
            // Example: lpn_qty 10 and cont_change_qty 4 split off a barcode for 4, which is
            // scrapped, and lpn_qty in params takes that barcode's quantity.
            if(NumberUtils.less(params.getNumeric("cont_change_qty"),stockRow.getNumeric("lpn_qty"))){
                //拆批
                DataRow newLpnStock = this.splitByMtrl(stockRow, params.getNumeric("cont_change_qty"), bsMtrlRow.getInt("mg_type"));
                //拆出的条码报废
                final DataRow upParam = DataRowImpl.create();
                // 是否报废
                upParam.setObject("is_scrap", "y");
                // 原条码id
                upParam.setObject("old_lpn_id", newLpnStock.getObject("lpn_id"));
                // 原是否报废
                upParam.setObject("old_is_scrap", newLpnStock.getObject("is_scrap"));
                // The update is keyed by old_lpn_id and old_is_scrap, the values read before the
                // change, and sets is_scrap to "y".
                masterDaoHelper.updateTable("bs_lpn_stock", upParam);
                params.setObject("lpn_qty",newLpnStock.getObject("lpn_qty"));
                params.setObject("new_lpn_stock",newLpnStock);
            }else{
                final DataRow upParam = DataRowImpl.create();
                // 是否报废
                upParam.setObject("is_scrap", "y");
                // 原条码id
                upParam.setObject("old_lpn_id", stockRow.getObject("lpn_id"));
                // 原是否报废
                upParam.setObject("old_is_scrap", stockRow.getObject("is_scrap"));
                masterDaoHelper.updateTable("bs_lpn_stock", upParam);
                // The original barcode's storeloc_code is passed on only when present, and lpn_qty
                // in params is its full quantity.
                if(stockRow.existsAndNotEmpty("storeloc_code")){
                    params.setObject("storeloc_code",stockRow.getObject("storeloc_code"));
                }
                params.setObject("lpn_qty",stockRow.getObject("lpn_qty"));
            }

        }
    }

    /**
     * 按物料拆批
     *
     * @param lpnRow    条码库存行
     * @param splitQty  拆分数量
     * @param mgType    物料管理类型
     */
    protected DataRow splitByMtrl(final DataRow lpnRow, final BigDecimal splitQty, final int mgType) {
        //拆批
        final DataRow splitParams = DataRowImpl.create();
        // Passes the organization, original barcode, its current quantity, the split quantity,
        // operation source 516 and the mg_type to saveByMtrlThird. That call returns the new
        // barcode's lpn_id, which is then loaded from bs_lpn_stock with check type 1 and returned.
        splitParams.setString("aorg_code", lpnRow.getString("org_code"));
        // 原条码id
        splitParams.setString("alpn_id", lpnRow.getString("lpn_id"));
        splitParams.setNumeric("aold_lpn_qty",lpnRow.getNumeric("lpn_qty"));
        // 拆分数量
        splitParams.setNumeric("asplit_qty", splitQty);
        // 操作来源类型
        splitParams.setInt("aopt_src_type", 516);
        splitParams.setInt("amg_type", mgType);
        final String newLpnId = wmsInStorePartByLpnService.saveByMtrlThird(splitParams);
        // 返回 lpn_id:string
        // 根据lpn_id,查询出条码库存信息
        final DataRow newLpnParams = new DataRowImpl();
        newLpnParams.setString("lpn_id", newLpnId);
        newLpnParams.setLong("check_type", 1L);
        newLpnParams.setString("model_code", "bs_lpn_stock");
        DataRow newLpnRow = checkHelper.checkData(newLpnParams);
        return newLpnRow;
    }

    /**
     * 返回默认库位
     *
     * @param params 参数
     * @return 返回默认库位
     */
    private String getDefaultOrPointStorelocCodeByMtrlStore(final DataRow params) {
        // All three keys are required. Storeloc assignments for the material in the store are
        // ordered by storeloc_class descending, and the row from selectOne supplies the code. With
        // no assignment an empty string is returned, which the caller treats as no storeloc.
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"},
                5L);
        final String sql = "select storeloc_code from bs_storeloc_mtrl b where b.mtrl_code=:mtrl_code and b.store_code=:store_code and b.org_code=:org_code order by storeloc_class desc";
        final DataRow row = masterDaoHelper.selectOne(sql, params);
        if (row == null) {
            return "";
        } else {
            return row.getString("storeloc_code");
        }
    }

    private DataRow getUpdatedLpnStock(final DataRow params){
        // Picks the barcode row this change produced or consumed: the inserted row for type 1,
        // otherwise the split-off row when cont_change_qty is below the bs_lpn_stock lpn_qty, else
        // the original row. The test repeats the one in updateLpnStock and gives the same answer,
        // because updateLpnStock does not replace bs_lpn_stock in params.
        DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        DataRow lpnStockRow = new DataRowImpl();
        if(masContChangeRow.getInt("cont_change_type") == 1){
            lpnStockRow = params.getObject("bs_lpn_stock_insert_row", DataRow.class);
        }else{
            DataRow bsLpnStock = params.getObject("bs_lpn_stock", DataRow.class);
            if(NumberUtils.less(params.getNumeric("cont_change_qty"),bsLpnStock.getNumeric("lpn_qty"))){
                lpnStockRow = params.getObject("new_lpn_stock", DataRow.class);
            }else{
                lpnStockRow = bsLpnStock;
            }
        }
        return lpnStockRow;
    }

    private void updateContChange(final DataRow params){
        // Records the affected barcode in mas_cont_change_lpn under the next sub-sequence of the
        // document, then books its lpn_qty against the detail row.
        final DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        final DataRow masContChangeDtRow = params.getObject("mas_cont_change_dt_row", DataRow.class);
        final DataRow lpnStockRow = getUpdatedLpnStock(params);
        final DataRow contChangeLpnParams = new DataRowImpl();
        final Object subSeq = autoSubSeq(masContChangeDtRow.getString("org_code"), masContChangeDtRow.getString("cont_change_code"));
        contChangeLpnParams.setObject("org_code",masContChangeDtRow.getObject("org_code"));
        contChangeLpnParams.setObject("cont_change_code",masContChangeDtRow.getObject("cont_change_code"));
        contChangeLpnParams.setObject("seq",subSeq);
        contChangeLpnParams.setObject("lpn_id",lpnStockRow.getObject("lpn_id"));
        contChangeLpnParams.setObject("cont_code",lpnStockRow.getObject("mtrl_code"));
        contChangeLpnParams.setObject("lpn",lpnStockRow.getObject("lpn"));
        contChangeLpnParams.setObject("lpn_qty",lpnStockRow.getObject("lpn_qty"));
        masterDaoHelper.insertTable("mas_cont_change_lpn",contChangeLpnParams);

        final DataRow contChangeDtUpParam = DataRowImpl.create();
        // The barcode quantity moves from uncompleted to completed: uncmp_qty 10, cmp_qty 0 and
        // lpn_qty 4 become 6 and 4.
        contChangeDtUpParam.setObject("uncmp_qty",NumberUtils.subtract(masContChangeDtRow.getNumeric("uncmp_qty"),lpnStockRow.getNumeric("lpn_qty")));
        contChangeDtUpParam.setObject("cmp_qty",NumberUtils.add(masContChangeDtRow.getNumeric("cmp_qty"),lpnStockRow.getNumeric("lpn_qty")));

        //mas_cont_change_dt表旧值，作为更新条件
        contChangeDtUpParam.setObject("old_org_code",masContChangeDtRow.getObject("org_code"));
        contChangeDtUpParam.setObject("old_cont_change_code",masContChangeDtRow.getObject("cont_change_code"));
        contChangeDtUpParam.setObject("old_seq",masContChangeDtRow.getObject("seq"));
        contChangeDtUpParam.setObject("old_uncmp_qty",masContChangeDtRow.getObject("uncmp_qty"));
        contChangeDtUpParam.setObject("old_cmp_qty",masContChangeDtRow.getObject("cmp_qty"));
        masterDaoHelper.updateTable("mas_cont_change_dt",contChangeDtUpParam);

        // Refreshes the display text with the new uncompleted quantity; with cont_change_qty 10
        // the example above shows "10/6".
        params.setObject("change_and_uncmp_qty",masContChangeDtRow.getString("cont_change_qty")+"/"
                +contChangeDtUpParam.getString("uncmp_qty"));

        // Flags the completed detail so unCmpQtyIsZero can move the display to another detail.
        if(NumberUtils.equal(contChangeDtUpParam.getNumeric("uncmp_qty"),BigDecimal.ZERO)){
            params.setString("uncmp_qty_is_zero","y");
        }

        final DataRow contChangeUpParam = DataRowImpl.create();
        // This query runs after the detail update, so a detail just brought to zero no longer
        // counts. Any open detail keeps the header at status 2. Otherwise the header becomes
        // status 3 with audit status 3, the current user's code (or null) as closer and server
        // time as close date, with the old closing values as conditions.
        String sql = "select 1 from mas_cont_change_dt where org_code=:org_code and cont_change_code=:cont_change_code and uncmp_qty>0 ";
        if (masterDaoHelper.hasData(sql, masContChangeDtRow)) {
            contChangeUpParam.setObject("cont_change_stat", 2);
        } else {
            contChangeUpParam.setObject("cont_change_stat", 3);
            contChangeUpParam.setInt("cont_change_audit_stat", 3);
            contChangeUpParam.setObject("close_by",(requestHelper.getUser()!=null)?requestHelper.getUser().getUserCode():null);
            contChangeUpParam.setObject("close_date",masterDaoHelper.getServerDateTime());
            contChangeUpParam.setObject("old_cont_change_audit_stat", masContChangeRow.getObject("cont_change_audit_stat"));
            contChangeUpParam.setObject("old_close_by", masContChangeRow.getObject("close_by"));
            contChangeUpParam.setObject("old_close_date", masContChangeRow.getObject("close_date"));
        }

        // doc_mtrl_is_comp becomes "n" while any open detail's container has mg_type 2 or 3, and
        // "y" otherwise; unCmpQtyIsZero reads it.
        String mtrlIsCompSql = "select 1 from mas_cont_change_dt \n"
                + "left join bs_mtrl on mas_cont_change_dt.org_code =bs_mtrl.org_code and mas_cont_change_dt.cont_code =bs_mtrl.mtrl_code\n"
                + "where mas_cont_change_dt.org_code=:org_code and mas_cont_change_dt.cont_change_code=:cont_change_code and mas_cont_change_dt.uncmp_qty>0 \n"
                + "and bs_mtrl.mg_type in(2,3)\n";

        if (masterDaoHelper.hasData(mtrlIsCompSql, masContChangeDtRow)) {
            params.setString("doc_mtrl_is_comp","n");
        } else {
            params.setString("doc_mtrl_is_comp","y");
        }
        // The header update is keyed by the org, code and old status read during the checks.
        contChangeUpParam.setObject("old_org_code", masContChangeRow.getObject("org_code"));
        contChangeUpParam.setObject("old_cont_change_code", masContChangeRow.getObject("cont_change_code"));
        contChangeUpParam.setObject("old_cont_change_stat", masContChangeRow.getObject("cont_change_stat"));
        masterDaoHelper.updateTable("mas_cont_change", contChangeUpParam);

        // A log of type "m" is written only when the status actually changed, for example from 2
        // to 3 on the last open detail.
        if(masContChangeRow.getInt("cont_change_stat")!=contChangeUpParam.getInt("cont_change_stat")){
            //状态变化时写入单据日志
            insertLog(masContChangeRow, contChangeUpParam, "m");
        }


    }

    private Object autoSubSeq(String orgCode,String contChangeCode){
        // Returns one more than the largest seq already used in mas_cont_change_lpn for the
        // document, or 1 when it has none: seqs 1, 2 and 3 give 4.
        final DataRow dtParam = DataRowImpl.create();
        dtParam.setObject("cont_change_code", contChangeCode);
        dtParam.setObject("org_code",orgCode);
        final String sqlDt = "select \n" +
                "case  \n" +
                "when max(seq)+1 is null then 1 else max(seq)+1 \n" +
                "end sub_seq \n" +
                "from mas_cont_change_lpn \n" +
                "where org_code = :org_code \n" +
                "and cont_change_code = :cont_change_code\n";
        final DataRow row2 = masterDaoHelper.selectOne(sqlDt, dtParam);
        return row2.getObject("sub_seq");
    }

    private void insertLog(DataRow dataRow,DataRow updateParams,String logType){
        // Writes an IMS log with the given type, the update parameters as its data and the
        // document's cont_change_code as doc_code.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", logType);
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"cont_change_code"}));
        masterDaoHelper.insertImsLog(logParams);
    }

    private void insertBsQueueAndMtrlTran(final DataRow params){
        // The queue row is inserted first and returned, because the material transaction copies
        // its trx_code, dates, user, quantity and references.
        final DataRow bsQueue = addBsQueue(params);
        addBsMtrlTran(params, bsQueue);
    }

    private void insertBsLog(final DataRow params){
        // Logs the barcode with event EVT_MAS0015 for type 1 and EVT_MAS0016 otherwise. For type 1
        // the body uses the inserted row; for other types it uses bs_lpn_stock from params. Empty
        // attributes are dropped from the attached stock data by BsUtils.exludeEmptyAttr.
        final DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);

        DataRow lpnStockRow = new DataRowImpl();
        if(masContChangeRow.getInt("cont_change_type") == 1) {
            lpnStockRow = params.getObject("bs_lpn_stock_insert_row", DataRow.class);
        }else {
            lpnStockRow = params.getObject("bs_lpn_stock", DataRow.class);
        }
        final BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", lpnStockRow.getObject("org_code"));
        if(masContChangeRow.getInt("cont_change_type")==1){
            bsLogDto.getBody().setObject("evt_code", "EVT_MAS0015");
        }else{
            bsLogDto.getBody().setObject("evt_code", "EVT_MAS0016");
        }
        bsLogDto.getBody().setObject("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setObject("evt_by", requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setObject("lpn_id", lpnStockRow.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", lpnStockRow.getObject("lpn"));
        bsLogDto.getBody().setObject("lpn_qty", lpnStockRow.getObject("lpn_qty"));
        bsLogDto.getBody().setObject("mtrl_code", lpnStockRow.getObject("mtrl_code"));
        bsLogDto.add("bs_lpn_stock").addAll(BsUtils.exludeEmptyAttr(lpnStockRow));
        bsService.insertBsLog(bsLogDto);
    }

    private DataRow addBsQueue(final DataRow params){
        // Builds one queue row per save. It gets a new trx_code from the BS_TRX_CODE rule, a
        // queue_inc sequence value, trx_type MAS0015 and quantity 1 for both change types, and
        // references to the change document and detail seq.
        final DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        final DataRow masContChangeDtRow = params.getObject("mas_cont_change_dt_row", DataRow.class);
        final DataRow stockRow = params.getObject("bs_lpn_stock", DataRow.class);
        final DataRow insertRow = DataRowImpl.create();
        final DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", masContChangeRow.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        final String trxCode = bsService.createCode(codeParams);
        insertRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        insertRow.setObject("org_code", masContChangeRow.getString("org_code"));
        insertRow.setObject("trx_code", trxCode);
        insertRow.setObject("trx_seq", 1);
        insertRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        insertRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        insertRow.setObject("trx_type", "MAS0015");
        insertRow.setObject("mtrl_code", masContChangeDtRow.getString("cont_code"));
        insertRow.setObject("store_code" , masContChangeRow.getString("store_code"));
        insertRow.setObject("quantity", 1);
        insertRow.setObject("opt_src_type", 515);
        insertRow.setObject("o_inf_type", 1);
        insertRow.setObject("merge_qty", BigDecimal.ZERO);
        insertRow.setObject("trx_post", "n");//添加trx_post
        insertRow.setObject("post_num", BigDecimal.ZERO);//添加post_num
        insertRow.setObject("is_del", "n");//添加is_del

        // The barcode fields come from bs_lpn_stock in params, the barcode selected during the
        // checks.
        insertRow.setObject("lpn_id", stockRow.getString("lpn_id"));
        insertRow.setObject("lpn", stockRow.getString("lpn"));
        insertRow.setObject("ref_trx_code",masContChangeDtRow.getObject("cont_change_code"));
        insertRow.setObject("ref_trx_seq",masContChangeDtRow.getObject("seq"));
        masterDaoHelper.insertTable("bs_queue",insertRow);
        return insertRow;
    }

    private void addBsMtrlTran(final DataRow params,final DataRow bsQueue){

        // Copies the queue row's code, seq, date, user, material, store, barcode and references
        // into a material transaction, so trx_qty equals the queue quantity of 1. io_type is 1 for
        // type 1 and 2 for other types.
        final DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);

        final DataRow p = DataRowImpl.create();
        p.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        p.setObject("org_code", params.getObject("org_code"));
        p.setObject("trx_code", bsQueue.getObject("trx_code"));
        p.setObject("trx_seq", bsQueue.getObject("trx_seq"));
        p.setObject("trx_type", "MAS0015");
        p.setObject("trx_date", bsQueue.getObject("trx_date"));
        p.setObject("trx_by", bsQueue.getObject("trx_by"));
        p.setObject("opt_src_type", 515);
        p.setObject("trx_qty", bsQueue.getObject("quantity"));
        if(masContChangeRow.getInt("cont_change_type") == 1) {
            p.setObject("io_type", 1);
        }else{
            p.setObject("io_type", 2);
        }
        p.setObject("mtrl_code", bsQueue.getObject("mtrl_code"));
        p.setObject("store_code", bsQueue.getObject("store_code"));
        p.setObject("ref_trx_code",bsQueue.getObject("ref_trx_code"));
        p.setObject("ref_trx_seq",bsQueue.getObject("ref_trx_seq"));
        p.setObject("is_vmtran", "n");
        p.setObject("lpn_id",bsQueue.getObject("lpn_id"));
        p.setObject("lpn",bsQueue.getObject("lpn"));
        masterDaoHelper.insertTable("bs_mtrl_tran", p);
    }

    private void addStorelocTran(final DataRow params){
        final DataRow masContChangeRow = params.getObject("mas_cont_change_row", DataRow.class);
        // 仅新增容器条码时记录库位交易
        if(masContChangeRow.getInt("cont_change_type") == 1) {
            // Only type 1 writes a storeloc transaction, and only when the inserted row received a
            // default storeloc; it books that row's lpn_qty with io_type 1 against the change
            // document and detail seq.
            final DataRow stockRow = getUpdatedLpnStock(params);
            if(stockRow.existsAndNotEmpty("storeloc_code")) {
                final DataRow masContChangeDtRow = params.getObject("mas_cont_change_dt_row", DataRow.class);
                final DataRow storelocTranRow = new DataRowImpl();
                storelocTranRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
                storelocTranRow.setObject("org_code", stockRow.getString("org_code"));
                storelocTranRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
                storelocTranRow.setObject("trx_by", requestHelper.getUser().getUserCode());
                storelocTranRow.setObject("opt_src_type", 515);
                storelocTranRow.setObject("trx_qty", stockRow.getNumeric("lpn_qty"));
                storelocTranRow.setObject("io_type", 1);
                storelocTranRow.setObject("lpn_id", stockRow.getString("lpn_id"));
                storelocTranRow.setObject("mtrl_code", stockRow.getString("mtrl_code"));
                storelocTranRow.setObject("store_code", stockRow.getString("store_code"));
                storelocTranRow.setObject("storeloc_code", stockRow.getString("storeloc_code"));
                storelocTranRow.setObject("ref_trx_code", masContChangeDtRow.getString("cont_change_code"));
                storelocTranRow.setObject("ref_trx_seq", masContChangeDtRow.getObject("seq"));
                masterDaoHelper.insertTable("bs_storeloc_tran", storelocTranRow);
            }
        }
    }

    /**
     * getShowInfo
     *
     * @param params
     */
    private void getShowInfo(final DataRow params) {
        // Replaces the first row of the displayed detail table with the matching row from
        // getContChangeDtMtrl and stamps that row with rownum, its zero-based position in the
        // result. If the matching cont_code is the third row, rownum is "2". With no match the
        // table is left unchanged, and an empty result fails the assertion.
        DataTable moMtrlLdTable = params.getObject("mas_cont_change_dt_table", DataTable.class);
        DataRow result = masContChangeService.getContChangeDtMtrl(params);
        DataTable dataTable = result.getObject("mas_cont_change_dt_table", DataTable.class);
        BusinessAssertion.isFalse(dataTable.isEmpty(),
                messageHelper.get("common.not.data.operator"));
        int rownum = 0;
        for (DataRowImpl row : dataTable.getRows()) {
            if(row.getString("cont_code").equals(params.getString("cont_code"))){
                // The table's first row is removed and the matching row appended in its place.
                moMtrlLdTable.remove(0);
                row.setString("rownum",String.valueOf(rownum));
                moMtrlLdTable.add(row);
                break;
            }
            rownum++;
        }
    }

    public void unCmpQtyIsZero(final DataRow params){

        // Runs only after a save that set uncmp_qty_is_zero to "y", and only while
        // doc_mtrl_is_comp is absent or "n", meaning an open detail with an mg_type 2 or 3
        // container remains.
        if(params.existsAndNotEmpty("uncmp_qty_is_zero")&&"y".equals(params.getString("uncmp_qty_is_zero"))&&(params.notExists("doc_mtrl_is_comp")||"n".equals(params.getString("doc_mtrl_is_comp")))){
            DataRow result = masContChangeService.getContChangeDtMtrl(params);
            DataTable dataTable = result.getObject("mas_cont_change_dt_table", DataTable.class);
            BusinessAssertion.isFalse(dataTable.isEmpty(),
                    messageHelper.get("common.not.data.operator"));
            DataTable moMtrlLdTable = params.getObject("mas_cont_change_dt_table", DataTable.class);
            // The first detail returned replaces the displayed row. Its container material then
            // supplies cont_code, cont_name and cont_desc, and its quantities form the
            // change/uncompleted text.
            DataRow firstRow = dataTable.get(0);
            moMtrlLdTable.remove(0);
            moMtrlLdTable.add((DataRowImpl) firstRow);
            DataRow changeDtRow = moMtrlLdTable.get(0);

            DataRow mtrParam = new DataRowImpl();
            mtrParam.setString("org_code", changeDtRow.getString("org_code"));
            mtrParam.setString("mtrl_code", changeDtRow.getString("cont_code"));
            DataRow mtrlRow = checkHelper.checkData("bs_mtrl",mtrParam,9L);
            params.setObject("cont_code", mtrlRow.getObject("mtrl_code"));
            params.setObject("cont_name", mtrlRow.getObject("mtrl_name"));
            params.setObject("cont_desc", mtrlRow.getObject("mtrl_desc"));

            params.setObject("change_and_uncmp_qty",changeDtRow.getString("cont_change_qty")+"/"+changeDtRow.getString("uncmp_qty"));
        }
    }

}
