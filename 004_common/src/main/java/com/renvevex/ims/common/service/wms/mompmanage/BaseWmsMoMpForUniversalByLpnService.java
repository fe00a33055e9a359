/*
 * Validates and records material preparation for a work order from scanned stock barcodes (LPNs),
 * adding universal-work-order recommendation, SKU and lot-number checks and demand merging on top
 * of BaseWmsMoMpByLpnService. A request passes through check steps in order: select work order,
 * select material row, scan barcode, and an optional blind entry. Every step reads and writes keys
 * in one shared params DataRow, so later steps depend on values such as max_need_qty,
 * sel_sku_code, sel_lotno and over_msg that earlier steps leave there. Scans of type 2 take a
 * pack-barcode path, which saveByExtLpn later replays barcode by barcode through the same checks
 * and saveByLpnForSeqLpn; each save writes stock, issue, queue, transaction and log records inside
 * a master transaction. Group-level helpers build keyed DataRows in params that accumulate issued
 * quantities and merge total demand across the work orders of one group.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.prodmanage.MesPreTranService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * getFinalBlindList and getMtrlDtForBlind both throw a BusinessException in this class, so a
 * subclass whose flow reaches checkStepScanAndBlind past its null check must override both.
 */
public class BaseWmsMoMpForUniversalByLpnService  extends BaseWmsMoMpByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalByLpnService.class);
    /**
     * Supplies the work order demand rows and the per-material maximum preparable quantity that
     * the SKU, lot and over-issue checks below rely on.
     */
    @Autowired
    private WmsUniversalMoCountService wmsUniversalMoCountService;

    /**
     * Returned by getBaseWmsRecommendService, so every recommend call made in this class (types 1,
     * 2 and 5) goes through this instance.
     */
    @Autowired
    protected WmsUniversalMoRecommendService wmsUniversalMoRecommendService;

    /**
     * Used only to load the first-issue table in getTyMoFristBlTableForMes.
     */
    @Autowired
    protected MesPreTranService mesPreTranService;

    /**
     * 获取对应的通用功能service [子类扩展]
     *
     * @return 通用功能service
     */
    @Override
    protected WmsUniversalMoRecommendService getBaseWmsRecommendService() {
        // A subclass overriding this hook changes the service behind getRecommendOne,
        // getRecommendDt, checkLpnByUniversalMoRecommendValid and getCheckUserMtrlPowerParamsKey
        // at once.
        return wmsUniversalMoRecommendService;
    }

    /**
     * Builds blind_list, the material demand rows the scanned stock may be entered against, and
     * fails when none qualifies. The list object is placed in params before it is filled, so
     * getFinalBlindList and the caller see the same instance as it grows. A null result from
     * checkStepScanAndBlindBase ends the step without building the list or raising an error.
     */
    @Override
    public void checkStepScanAndBlind(DataRow params) {
        if (params.existsAndNotEmpty("mo_code")) {
            // Work order existence is checked only when mo_code is given; a blind entry without a
            // work order skips this check.
            checkHelper.checkData("bs_mo", params, 14337L);
        }

        List<DataRow> blindList = new ArrayList<>();
        params.setObject("blind_list",blindList);

        // main_code comes from the selected preparation row, so the later checks compare the stock
        // against that main material.
        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        params.setString("main_code",selMpMtrlTableRow.getString("main_code"));

        // For barcode-managed types the first stock row supplies lpn_id only when the scan was a
        // pack barcode (scan_lpn_type 2); for other types it supplies both lpn_id and mtrl_code.
        // get(0) requires bs_lpn_stock_table to hold at least one row in the cases where it is
        // read.
        if (isMgTypeForLpn()) {
            if (params.existsAndNotNull("scan_lpn_type") && 2 == params.getInt("scan_lpn_type")) {
                DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
                params.setString("lpn_id", selectRow.getString("lpn_id"));
            }
        } else {
            DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
            params.setString("lpn_id", selectRow.getString("lpn_id"));
            params.setString("mtrl_code", selectRow.getString("mtrl_code"));
        }

        //获取选中的条码数据
        DataRow blindParams = this.checkStepScanAndBlindBase(params);
        if(blindParams==null) {
            return;
        }

        // Values from the stock row chosen by checkStepScanAndBlindBase replace the ones set
        // above, so the bs_mtrl lookup and getMtrlDtForBlind work on that row.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row",DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

        DataTable dataTable = getMtrlDtForBlind(params, blindParams);

        // Looks up the material by the mtrl_code just written into params; its is_use_sku decides
        // both the filtering below and the error message text.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        if("y".equals(bsMtrlRow.getString("is_use_sku"))){
            //使用SKU管理
            int mesp0121 = wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, null, null);
            // Case-sensitive cache of per-SKU-pair results, "y" for a compatible pair and "n"
            // otherwise, so bsGetDiffSkuValue runs once per distinct pair. Example: demand rows
            // with SKUs A, A and B against stock SKU X query the service for (A, X) and (B, X)
            // only; the second A row is answered from the cache.
            DataRow existsRow = CaseSensitiveDataRowImpl.create();
            for (DataRowImpl mtrlDtRow : dataTable.getRows()) {
                DataRow inParams = DataRowImpl.create();
                inParams.setString("aorg_code", params.getString("org_code"));
                inParams.setString("amtrl_code", params.getString("mtrl_code"));
                inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                inParams.setString("ato_sku_code", mtrlDtRow.getString("sku_code"));

                // The key uses only the two SKU codes; org and material are the same for every row
                // of this loop, so they can be left out.
                String key = getKey(inParams, new String[]{"ato_sku_code", "afm_sku_code"});
                if(existsRow.exists(key)){
                    if("y".equals(existsRow.getString(key))){
                        blindList.add(mtrlDtRow);
                    }else{
                        // Strategy value mesp0121 of 2 still admits a demand row that has no
                        // sku_code even though the two SKUs were judged different; any other value
                        // rejects it.
                        if(2==mesp0121){
                            if(mtrlDtRow.notExistsOrIsEmpty("sku_code")){
                                blindList.add(mtrlDtRow);
                            }
                        }
                    }
                }else{
                    // An empty result means no SKU difference was reported, so the row is accepted
                    // and the pair cached as "y"; a non-empty result caches "n" and admits the row
                    // only under mesp0121 2 with an empty sku_code.
                    DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
                    if(skuDataTable.isEmpty()){
                        blindList.add(mtrlDtRow);
                        existsRow.setString(key,"y");
                    }else{
                        existsRow.setString(key,"n");
                        if(2==mesp0121){
                            if(mtrlDtRow.notExistsOrIsEmpty("sku_code")){
                                blindList.add(mtrlDtRow);
                            }
                        }
                    }

                }
            }
        }else{
            // Materials without SKU management accept every demand row returned for the blind
            // entry.
            blindList.addAll(dataTable.getRows());
        }

        // The message is chosen by overwriting: the generic material text first, then a
        // SKU-specific text, then for barcode-managed types a barcode text and its SKU variants.
        // The last assignment wins; for example a barcode-managed SKU material whose stock row
        // carries sku_code ends with wms.msg.0772, naming the barcode, material and SKU.
        String blindErrorMsg = messageHelper.getAsFormat("wms.msg.1259",lpnStockRow.getString("mtrl_code"));
        if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
            if(lpnStockRow.notExistsOrIsEmpty("sku_code")){
                // scan_lpn_type and scan_lpn are copied onto the stock row before it is handed to
                // getLpnOrMtrlOrLotnoColumnDesc and getLpnOrMtrlOrLotno, which receive only that
                // row.
                if (params.existsAndNotEmpty("scan_lpn_type")) {
                    lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                    lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
                }
                blindErrorMsg = messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow)
                        , getLpnOrMtrlOrLotno(lpnStockRow));
            }else{
                blindErrorMsg = messageHelper.getAsFormat("wms.msg.1338", lpnStockRow.getString("mtrl_code")
                        ,lpnStockRow.getString("sku_code"));
            }

        }
        if (this.isMgTypeForLpn()) {
            blindErrorMsg = messageHelper.getAsFormat("wms.msg.1221", lpnStockRow.getString("lpn"),
                    lpnStockRow.getString("mtrl_code"));
            if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
                if(lpnStockRow.notExistsOrIsEmpty("sku_code")){
                    if (params.existsAndNotEmpty("scan_lpn_type")) {
                        lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                        lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
                    }
                    blindErrorMsg = messageHelper.getAsFormat("wms.msg.0910", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow)
                            , getLpnOrMtrlOrLotno(lpnStockRow));
                }else{
                    blindErrorMsg = messageHelper.getAsFormat("wms.msg.0772", lpnStockRow.getString("lpn"),
                            lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sku_code"));
                }

            }
        }

        // The chosen text is thrown when no row qualified; otherwise it is kept in blind_error_msg
        // for the steps that follow.
        if (blindList.isEmpty()) {
            throw new BusinessException(blindErrorMsg);
        }

        params.setString("blind_error_msg",blindErrorMsg);

        // Runs only after blind_list and blind_error_msg are in params; the version in this class
        // throws, so a subclass supplies the final selection.
        this.getFinalBlindList(params, blindParams, blindList);

        // checkMnMtrlExists runs last, with the stock row chosen by the base check.
        this.checkMnMtrlExists(params, lpnStockRow);
    }


    @Override
    protected void checkBlindEqualsSelectRowAfter(DataRow params) {
        // A single group of five column names is passed; each further String[] added to the list
        // is handed to anyMatchSelectRow as another group.
        List<String[]> list = new ArrayList<>();
        list.add(new String[]{"mo_code", "dev_code", "wp_code", "main_code", "mtrl_code"});
        this.anyMatchSelectRow(list, params);
    }

    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        // Always throws the override message, so blind entry cannot complete unless a subclass
        // replaces this method.
        throw new BusinessException(getOverrideFuncExceptionMsg("getFinalBlindList"));
    }

    /**
     * 获取物料主键信息，用于盲录
     * @param params
     * @param blindParams
     * @return
     */
    protected DataTable getMtrlDtForBlind(DataRow params, DataRow blindParams) {
        // Like getFinalBlindList, only a subclass implementation can supply these material rows.
        throw new BusinessException(getOverrideFuncExceptionMsg("getMtrlDtForBlind"));
    }

    /**
     * Validates the chosen work order and its context and fills defaults into params; org_code is
     * required. The phase lookup runs before the work order check because
     * checkStepSelectMoCodeForMo copies cal_res_type from the work order only when params has
     * none, so a phase value takes precedence. Work order attributes are copied into params by
     * setMoAttrToParams only after every check has passed, and checkStepSelectMoCodeAfter is the
     * last hook.
     */
    @Override
    public void checkStepSelectMoCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);

        if (params.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            // When the caller sends no status filter, the default is the comma string "0,1,3".
            params.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[]{0, 1, 3}, ","));
        }

        // The default sort column is mtrl_code, and is_rework_mp defaults to "n" just below.
        if (params.notExistsOrIsEmpty("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }

        if (params.notExistsOrIsEmpty("is_rework_mp")) {
            params.setString("is_rework_mp", "n");
        }

        if (params.existsAndNotEmpty("phase_code")) {
            // checkData returns the phase row; its cal_res_type then drives isCalResTypeWu in the
            // process check below.
            DataRow bsPhaseRow = checkHelper.checkData("bs_phase", params, 521L);
            //设置阶段的cal_res_type
            params.setInt("cal_res_type", bsPhaseRow.getInt("cal_res_type"));
        }

        if (params.existsAndNotEmpty("pl_code")) {
            this.checkStepSelectMoCodeForPl(params);
        }

        DataRow bsMoRow = this.checkStepSelectMoCodeForMo(params);

        if (params.existsAndNotEmpty("wp_code")) {
            // The check flags are built in steps: a base value, plus an extra bit when
            // cal_res_type is 2. When showAllMoDateTableInfo is true the value is replaced by a
            // different base, which drops the first extra bit, and a different bit is added for
            // cal_res_type 2.
            long checkTypeLong = 16777225L;
            if (isCalResTypeWu(params)) {
                checkTypeLong = checkTypeLong | 0x2000000l;
            }

            if (showAllMoDateTableInfo(params)) {
                checkTypeLong = 134217737L;
                if (isCalResTypeWu(params)) {
                    checkTypeLong = checkTypeLong | 0x10000000l;
                }
            }

            checkHelper.checkData("bs_wp", params, checkTypeLong);
        }

        if (params.existsAndNotEmpty("store_code")) {
            // The store check reads mn_code, so it is set to the work order code first; the value
            // stays in params for later steps.
            params.setString("mn_code", params.getString("mo_code"));
            long checkType = 2425353L;
            // Only an explicit "n" in is_check_user_store_power selects the second flag value; a
            // missing or other value keeps the first.
            if (params.existsAndNotEmpty("is_check_user_store_power") && "n".equals(params.getString("is_check_user_store_power"))) {
                checkType = 2163209L;
            }
            checkHelper.checkData("bs_store", params, checkType);
        }

        if (params.existsAndNotEmpty("storesub_code")) {
            checkHelper.checkData("bs_storesub", params, 9L);
        }

        // bsMoRow is the row returned by checkStepSelectMoCodeForMo above.
        this.setMoAttrToParams(params, bsMoRow);

        this.checkStepSelectMoCodeAfter(params);
    }

    protected boolean isCalResTypeWu(DataRow params) {
        // True only when cal_res_type equals 2; the value may come from the phase or, failing
        // that, from the work order check.
        return 2 == params.getInt("cal_res_type");
    }

    @Override
    protected void checkStepSelectMoCodeForPl(DataRow params) {
        // The guard is repeated here so callers other than checkStepSelectMoCode can invoke this
        // without a pl_code.
        if (params.notExistsOrIsEmpty("pl_code")) {
            return;
        }

        // The check runs on a copy, so the _stat_values_in_phase_type filter key never stays in
        // params.
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        checkParams.setObject("_stat_values_in_phase_type",Collections.singletonList(1));
        // Base flags for the plan check; a phase_code adds one more bit.
        long checkType = 4137L;
        if (params.existsAndNotEmpty("phase_code")) {
            //防呆生产计划阶段
            checkType = checkType | 16384L;
        }
        checkHelper.checkData("bs_pl", checkParams, checkType);
    }

    /**
     * Validates the work order against the vi_bs_mo_smt view and returns its row. The check runs
     * on a copy of params carrying two filter lists, work order status not 4 and phase type 1, so
     * those keys never reach params. Extra flag bits are added for a phase, for a production plan,
     * and for barcode-managed versus other management types. getMoGrpNextMo also calls this on
     * candidate orders and treats any exception as a reason to skip that order.
     */
    @Override
    protected DataRow checkStepSelectMoCodeForMo(DataRow params) {

        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        checkParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        checkParams.setObject("_stat_values_in_phase_type",Collections.singletonList(1));
        long checkTypeLong = 18017L;
        if (params.existsAndNotEmpty("phase_code")) {
            checkTypeLong = checkTypeLong | 0x800000L;
        }

        // not_check_mo_pl defaults to "n", so the plan bits are added whenever pl_code is present
        // unless the caller sends some value other than "n".
        if ("n".equals(DataRowUtils.getStringOrDef(params, "not_check_mo_pl", "n"))) {
            if (params.existsAndNotEmpty("pl_code")) {
                checkTypeLong = checkTypeLong | 0x2000L | 0x1000L | 0x10000L;
            }
        }

        // Exactly one of two bits is set, depending on isMgTypeForLpn.
        if(this.isMgTypeForLpn()){
            checkTypeLong = checkTypeLong | 0x20000L;
        } else {
            checkTypeLong = checkTypeLong | 0x40000L;
        }

        DataRow bsMoRow = checkHelper.checkData("vi_bs_mo_smt", checkParams, checkTypeLong);
        // cal_res_type is filled from the work order only when absent, so a value set from the
        // phase in checkStepSelectMoCode is kept.
        if (params.notExistsOrIsEmpty("cal_res_type")) {
            params.setObject("cal_res_type", bsMoRow.getObject("cal_res_type"));
        }
        return bsMoRow;
    }

    /**
     * 获取推荐批次<br/>
     * 无论多少库存，只返回一行
     *
     * @param params
     * @return
     */
    @Override
    public DataRow getRecommendOne(DataRow params) {
        // Recommendation type 1. org_code, mo_code and mo_grp are copied when non-blank, then
        // mo_grp is set again unconditionally, so the key is present even when blank. A non-empty
        // mo_code on the selected row replaces the one taken from params.
        DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 1);
        BsUtils.copyNotBlankValue(params, recParams, new String[]{"org_code", "mo_code", "mo_grp"});

        recParams.setString("mo_grp", params.getString("mo_grp"));
        DataRow selectRow = this.getSelectTableRow(params);
        if (selectRow.existsAndNotEmpty("mo_code")) {
            recParams.setString("mo_code", selectRow.getString("mo_code"));
        }
        recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
        recParams.setString("main_code", selectRow.getString("main_code"));
        recParams.setString("dev_code", selectRow.getString("dev_code"));
        recParams.setString("wp_code", selectRow.getString("wp_code"));

        this.setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);

        DataRow recDataRow = this.getBaseWmsRecommendService().recommend(recParams);

        // Only the _result_ row inside the service answer is returned to the caller.
        return recDataRow.getObject("_result_",DataRow.class);
    }


    /**
     * 获取推荐批次<br/>
     * 根据传进来的数量返回多行
     *
     * @param params
     * @return
     */
    @Override
    public DataRow getRecommendDt(DataRow params) {
        // Recommendation type 2. mo_code, wp_code and dev_code from the selected row replace the
        // params values when non-blank.
        DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 2);
        BsUtils.copyNotBlankValue(params, recParams, new String[]{"org_code", "mo_code", "store_code", "storesub_code"});

        DataRow selectRow = this.getSelectTableRow(params);
        BsUtils.copyNotBlankValue(selectRow, recParams, new String[]{"mo_code", "wp_code","dev_code"});
        recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));

        // A selected row without main_code falls back to its own mtrl_code as main material, so
        // the main_code key is always set for the service.
        if(selectRow.notExistsOrIsEmpty("main_code")){
            recParams.setString("main_code",selectRow.getString("mtrl_code"));
        }else {
            recParams.setString("main_code",selectRow.getString("main_code"));
        }

        this.setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);

        DataRow recDataRow = this.getBaseWmsRecommendService().recommend(recParams);
        // The service result is wrapped under recommend_dt_table rather than returned directly.
        DataRow result = DataRowImpl.create();
        result.setObject("recommend_dt_table", recDataRow.getObject("_result_"));
        return result;
    }

    /**
     * The material table is validated first, then the barcode is parsed; scan_lpn_type is read
     * only after analysisLpnQrcode has run. Type 2 takes the pack-barcode path, every other value
     * runs the per-barcode checks.
     */
    @Override
    public void checkStepScanLpn(DataRow params) {
        this.checkStepSelectMtrlTable(params);

        this.analysisLpnQrcode(params);

        if(2==params.getInt("scan_lpn_type")) {
            this.checkStepScanLpnForPackLpn(params);
        } else {
            this.checkStepScanLpnCommon(params);
        }
    }

    /**
     * For a pack whose contents are all sequence barcodes the scan needs a client confirmation:
     * without pack_lpn_out_flag, or with "n", a ClientConfirmException asks the user; once
     * confirmed, the pack's stock table is stored as bs_lpn_stock_table and is_save is set to "y".
     * Other packs get only the content check.
     */
    private void checkStepScanLpnForPackLpn(DataRow params){
        DataTable lpnStockTable = this.checkStepScanLpnForPackLpnCommon(params);
        if(this.isAllSeqLpn(params)){
            //外箱需要判断是否出尽
            if(!params.notExistsOrIsEmpty("pack_lpn_out_flag") &&
                    !"n".equals(params.getString("pack_lpn_out_flag"))){
                params.setObject("bs_lpn_stock_table",lpnStockTable);
                params.setString("is_save", "y");
            }else{
                throw new ClientConfirmException("pack_lpn_out_flag",messageHelper.getAsFormat("wms.msg.0954",params.getString("scan_lpn")));
            }
        }
    }

    /**
     * 流水码，需要校验箱码里面是否包含有当前工单的物料
     * @param params
     * @return
     */
    private DataTable checkStepScanLpnForPackLpnCommon(DataRow params){
        // Returns the pack's stock rows when it holds only sequence barcodes and that table is
        // non-empty. Otherwise it requires that at least one material in the pack appears in the
        // work order demand with mg_type 1, and returns an empty table. Example: a pack holding
        // materials A and B passes when A is demanded with mg_type 1, even if B is not demanded.
        String lpn = params.getString("scan_lpn");
        DataTable dataTable = this.getAllSeqLpnForPackLpn(params);
        if(dataTable.isNotEmpty() && this.isAllSeqLpn(params)){
            return dataTable;
        }

        //包含有当前工单的物料，就不进行PAD界面物料校验
        DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
        // select_mo_grp is set only for the demand query and removed right after it, so it does
        // not reach later steps.
        if(this.showAllMoDateTableInfo(params)){
            params.setString("select_mo_grp", params.getString("mo_grp"));
        }
        //获取MO_MTRL
        DataTable mnMtrlTable = this.wmsMnMpCountService.getMnMtrlDtTableDataForMpInit(params);
        params.remove("select_mo_grp");
        // Only demand rows with mg_type 1 are recorded, so other rows cannot make a pack
        // acceptable.
        mnMtrlTable.forEach(mnMtrlRow -> {
            if(1== mnMtrlRow.getInt("mg_type")){
                mnMtrlMap.setString(mnMtrlRow.getString("mtrl_code"), "y");
            }
        });

        DataRow hasMtrlRow = dataTable.stream().filter(dtRow -> mnMtrlMap.exists(dtRow.getString("mtrl_code"))).findAny().orElse(null);
        if(hasMtrlRow==null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0955",lpn, messageHelper.getColumn("mo_code"),
                    params.getString("mo_code")));
        }

        // An empty table is returned after the content check passes; the caller stores the result
        // only in its all-sequence branch.
        return new DataTable();
    }

    /**
     * Runs the per-barcode checks, then a customizable MES hook through checkCustomInterfaceCall.
     * When a barcode was picked (select_lpn_id present) but params has no select_out_qty key, the
     * step stops before checkStepScanLpnAfter.
     */
    @Override
    public void checkStepScanLpnCommon(DataRow params) {
        this.checkStepScanLpnForSeqLpn(params);
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.wmsServiceIntercept.wmsCheckForMesApi(params);
        });

        if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
            return;
        }
        this.checkStepScanLpnAfter(params);
    }

    /**
     * Runs the barcode checks in a fixed order: stock attributes, store membership, quantity
     * overrides, material, MSD and lock data, ERP lot, station and process state, SKU and lot and
     * quantity, and finally the recommendation check. The SKU and lot step leaves sel_sku_code,
     * sel_lotno and led_sup_code in params, which the recommendation check copies, so those two
     * must keep this order.
     */
    private void checkStepScanLpnForSeqLpn(DataRow params){
        DataRow lpnStockRow = this.checkLpnStockAttr(params);
        this.checkIsInMnStore(params, lpnStockRow);
        this.checkStoreCodeAndStoresubCode(params, lpnStockRow);

        // A chosen or split quantity replaces the stock quantity for all checks below;
        // split_out_qty is applied second and wins. Example: select_out_qty 30 with split_out_qty
        // 20 leaves lpn_qty at 20.
        if (params.exists("select_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }
        if (params.exists("split_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
        }

        // Check type 0 may return null or an empty row here; both end in wms.msg.0918 naming the
        // barcode, material and org.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0L);
        if(mtrlRow==null || mtrlRow.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918",lpnStockRow.getString("lpn"),
                    lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")));
        }

        // is_use_sku is published in params for checkLpnSkuAndLotnoByUniversalMo, which branches
        // on it.
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

        //是否使用SKU
        if ("n".equals(mtrlRow.getString("is_use_sku"))) {
            //将SKU赋空值
            lpnStockRow.setNull("sku_code");
        }

        // With is_check_msd "y" the control data is checked; otherwise it is only copied into
        // params. The MSD expiry check below depends on the same flag.
        if ("y".equals(params.getString("is_check_msd"))) {
            this.checkRcData(params, lpnStockRow);
        } else {
            this.setRcDataInParams(params, lpnStockRow);
        }

        if ("y".equals(params.getString("is_check_msd"))) {
            this.checkMsdOverDueData(lpnStockRow);
        }

        if ("y".equals(params.getString("is_check_ts_lock"))) {
            this.checkTsLockData(lpnStockRow);
        }

        // ERP lot and external-barcode relation checks run before the station and process check.
        this.checkErpLotnoData(params, lpnStockRow);
        this.checkExtLpnAndLpnRalation(params, lpnStockRow);

        this.checkMoMpWpAndStat(params);

        this.checkMnMtrlExists(params,lpnStockRow);

        this.checkMnMtrlMainExists(params,lpnStockRow);

        this.checkLpnSkuAndLotnoByUniversalMo(params,lpnStockRow);

        this.checkLpnByUniversalMoRecommendValid(params, lpnStockRow);
    }

    /**
     * Rejects the scan unless the material is assigned to the selected device and process of the
     * work order, the work order passes its checks and lock test, and the process still has an
     * open unit. The first query binds ref_code as the work order code with sel_dev_code and
     * sel_wp_code; the progress query binds mo_code and sel_wp_code.
     */
    protected void checkMoMpWpAndStat(DataRow params) {
        //校验该物料和条码是否维护在BOM指定工位
        StringBuilder query = new StringBuilder();
        query.append("select 1 from bs_mo_mtrlloc\n");
        query.append("where org_code=:org_code and mo_code =:ref_code \n");
        query.append("and dev_code=:sel_dev_code and wp_code=:sel_wp_code and mtrl_code=:mtrl_code\n");
        if(!this.masterDaoHelper.hasData(query.toString(), params)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1287", params.getString("lpn"),
                    params.getString("mtrl_code"), params.getString("sel_wp_code")));
        }

        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "mo_code"});
        checkParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        DataRow moRow = checkHelper.checkData("bs_mo", params, 2113L);
        this.checkMoIsTfLock(moRow);

        //校验工单所在工位是否已经完工,或者工位已经取消
        String sql = "select wp_stat,is_cancel from (\n" +
                "        select bs_mo_prog_wp.wp_stat,bs_mo_prog_wp.is_cancel,row_number() over(partition by wu_code order by wu_code,bs_mo_prog_wp.seq desc) rw\n" +
                "        from bs_mo_prog_wp \n" +
                "          inner join bs_mo_tpwp on bs_mo_prog_wp.mo_tpwp_id=bs_mo_tpwp.mo_tpwp_id\n" +
                "        where bs_mo_tpwp.org_code=:org_code and bs_mo_tpwp.mo_code=:mo_code and bs_mo_tpwp.wp_code=:sel_wp_code\n" +
                "        ) a\n" +
                "        where rw=1 ";

        // The query keeps, per wu_code, only the progress row with the highest seq, so each unit
        // is judged by its latest state.
        DataTable bsMoProgWpTable = this.masterDaoHelper.select(sql, params);
        // No progress rows lets the scan pass. Otherwise the first unit that is neither finished
        // (wp_stat 4) nor cancelled ends the check successfully; if none qualifies, the message
        // built for the last row is thrown, and for a row both finished and cancelled the cancel
        // text wins. Example: units W1 with wp_stat 4 and W2 with wp_stat 2, not cancelled, pass
        // on W2.
        if(bsMoProgWpTable.isNotEmpty()){
            String errorMsg = "";
            for (DataRowImpl bsMoProgWpRow : bsMoProgWpTable.getRows()){
                boolean isOk =  4 != bsMoProgWpRow.getInt("wp_stat") && !"y".equals(bsMoProgWpRow.getString("is_cancel"));
                if(isOk){
                    return;
                }

                if(4 == bsMoProgWpRow.getInt("wp_stat")){
                    errorMsg = messageHelper.getAsFormat("wms.msg.1288", params.getString("sel_wp_code")
                            , columnMapHelper.getColumnValueName("wp_stat", bsMoProgWpRow.getInt("wp_stat")));

                }
                if("y".equals(bsMoProgWpRow.getString("is_cancel"))){
                    errorMsg = messageHelper.getAsFormat("wms.msg.1289", params.getString("sel_wp_code"));
                }
            }
            if(StringUtils.isNotBlank(errorMsg)) {
                throw new BusinessException(errorMsg);
            }
        }
    }
    /**
     * 检查工单的投料物料主要/替代料优先级
     * @param params
     * @param lpnStockRow
     */
    protected void checkLpnByUniversalMoRecommendValid(DataRow params, DataRow lpnStockRow) {
        // The saved MSD and RC check flags are restored only for a type-1 rework work order
        // scanning a barcode whose qlty_stat is 2, and this happens before recParams copies
        // is_check_msd below.
        if (1 == params.getInt("mo_type") && this.isBackMo(params) && 2 == lpnStockRow.getInt("qlty_stat")){
            //条码为待验,工单为返工时,恢复原检查参数值
            if (params.existsAndNotEmpty("is_check_msd_old")){
                params.setString("is_check_msd", params.getString("is_check_msd_old"));
            }
            if (params.existsAndNotEmpty("is_check_rc_old")){
                params.setString("is_check_rc", params.getString("is_check_rc_old"));
            }
        }

        // is_skip_rec_check "y" skips the recommendation check entirely.
        if(params.existsAndNotEmpty("is_skip_rec_check") && "y".equals(params.getString("is_skip_rec_check"))){
            return;
        }

        DataRow recParams = DataRowImpl.create();
        // Type 5 hands this barcode to the recommend service; the returned row is ignored, so the
        // call affects the scan only through exceptions or changes made inside recommend.
        recParams.setInt("recommend_type", 5);
        BsUtils.copyNotBlankValue(params, recParams, new String[]{"org_code", "mo_code", "store_code", "storesub_code","lpn_id",
                "is_check_fifo","is_check_bulk","is_check_msd","is_check_ts_lock","is_check_lpn_lock_type","scan_lpn_type","scan_lpn"});

        DataRow selRow = getSelectTableRow(params);
        // Values on the selected row (mo_code, dev_code, wp_code, mtrl_code, main_code) replace
        // those copied from params when non-blank.
        BsUtils.copyNotBlankValue(selRow, recParams, new String[]{"mo_code", "dev_code", "wp_code", "mtrl_code","main_code"});
        if (params.existsAndNotEmpty("sel_sku_code")) {
            recParams.setString("sku_code", params.getString("sel_sku_code"));
        }
        if (params.existsAndNotEmpty("sel_lotno")) {
            recParams.setString("lotno", params.getString("sel_lotno"));
        }
        // led_sup_code is passed whenever the key exists, even when empty;
        // checkLpnSkuAndLotnoForSelectMtrlDtRow sets it from the demand supplier.
        if(params.exists("led_sup_code")){
            recParams.setString("led_sup_code", params.getString("led_sup_code"));
        }

        // The store is always the barcode's own store, replacing any store_code copied from
        // params.
        recParams.setString("store_code",lpnStockRow.getString("store_code"));

        this.getBaseWmsRecommendService().recommend(recParams);
    }

    /**
     * For SKU-managed materials, compares the SKU on the station assignment and on the barcode
     * with the work order BOM options. With a station SKU, the BOM must hold that SKU with
     * sku_mn_qty above zero, after which wmsCheckSkuForMesMo compares it with the barcode SKU.
     * Without a station SKU, BOM SKU options for the main material are refused, and a barcode SKU
     * is refused when mesp0121 is 1. sel_sku_code is then set and checkLpnSkuAndLotno runs the
     * quantity checks.
     */
    protected void checkLpnSkuAndLotnoByUniversalMo(DataRow params, DataRow lpnStockRow) {
        DataRow moMtrllocRow = getMoMtrllocData(params);
        //当物料使用SKU的时候
        if("y".equals(params.getString("is_use_sku"))){
            if(moMtrllocRow.existsAndNotEmpty("sku_code")){
                //校验该物料和SKU是否维护在在BOM指定工位
                StringBuilder query = new StringBuilder();
                query.append("select 1 from bs_mn_mtrl\n");
                query.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
                query.append("where bs_mn_opts.sku_code =:sku_code and bs_mn_mtrl.mtrl_code =:mtrl_code and bs_mn_mtrl.main_code =:main_code\n");
                query.append("and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mo_code and bs_mn_opts.sku_mn_qty>0\n");
                // The query binds to moMtrllocRow, so that row's org_code, mo_code, main_code,
                // mtrl_code and sku_code decide the match; lpn_type 1 selects the message that
                // also names the barcode.
                if(!this.masterDaoHelper.hasData(query.toString(), moMtrllocRow)){
                    if(1== lpnStockRow.getInt("lpn_type")){
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0888",lpnStockRow.getString("lpn"), moMtrllocRow.getString("mtrl_code")
                                ,moMtrllocRow.getString("sku_code"), moMtrllocRow.getString("mo_code")));
                    }else{
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0872", moMtrllocRow.getString("mtrl_code")
                                ,moMtrllocRow.getString("sku_code"), moMtrllocRow.getString("mo_code")));
                    }
                }
                // throwMoGrpNotUseLpn runs with scope "sku" before the SKU comparison below.
                this.throwMoGrpNotUseLpn(lpnStockRow, params,"sku");

                //检查批次的SKU与工单对应的SKU是否一致
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("aorg_code", moMtrllocRow.getString("org_code"));
                checkParams.setString("amtrl_code", moMtrllocRow.getString("mtrl_code"));
                checkParams.setString("aloc_sku_code", moMtrllocRow.getString("sku_code"));
                checkParams.setString("alpn", lpnStockRow.getString("lpn"));
                checkParams.setString("alpn_sku_code", lpnStockRow.getString("sku_code"));
                checkParams.setString("adev_code", moMtrllocRow.getString("dev_code"));
                checkParams.setString("awp_code", moMtrllocRow.getString("wp_code"));
                this.wmsMoCommonService.wmsCheckSkuForMesMo(checkParams);
            }else{
                //校验主料在BOM中是否维护了SKU
                StringBuilder query = new StringBuilder();
                query.append("select 1 from bs_mn_mtrl\n");
                query.append("inner join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
                query.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mo_code and bs_mn_mtrl.main_code =:main_code\n");
                query.append("and bs_mn_opts.sku_code is not null \n");
                query.append("and bs_mn_opts.sku_mn_qty>0\n");

                // When isPointMtrlNeed is true the BOM search is narrowed to the scanned material;
                // otherwise any material under the main counts.
                boolean isPointTag = this.wmsStrategyService.isPointMtrlNeed(params);
                if(isPointTag){
                    query.append("and bs_mn_mtrl.mtrl_code =:mtrl_code\n");
                }

                // A matching row means the BOM expects a SKU that the station assignment lacks, so
                // the scan is refused with wms.msg.1290.
                if(this.masterDaoHelper.hasData(query.toString(), params)){
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1290",moMtrllocRow.getString("mtrl_code")
                            ,moMtrllocRow.getString("wp_code")));
                }

                if(lpnStockRow.existsAndNotEmpty("sku_code")){
                    // Mode 1 of mesp0121 refuses a SKU-bearing barcode on a station without SKU;
                    // other modes accept it.
                    int mesp0121 = this.wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, null, null);
                    if(1==mesp0121){
                        this.throwMoGrpNotUseLpn(lpnStockRow , params,"sku");

                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1284", lpnStockRow.getString("lpn")
                                , lpnStockRow.getString("sku_code"), moMtrllocRow.getString("wp_code")));
                    }
                }
            }
        }

        // sel_sku_code follows the station SKU for SKU materials and is cleared otherwise;
        // checkLpnSkuAndLotnoForSelectMtrlDtRow later overwrites it from the selected row.
        if("y".equals(params.getString("is_use_sku"))){
            params.setString("sel_sku_code", moMtrllocRow.getString("sku_code"));
        }else{
            params.setNull("sel_sku_code");
        }

        this.checkLpnSkuAndLotno(params, lpnStockRow);
    }

    /**
     * Over-issue check for one barcode. It first fills max_need_qty, max_total_need_qty,
     * is_mtrl_over, sel_lotno and sel_sku_code through checkLpnSkuAndLotnoForSelectMtrlDtRow, then
     * compares the barcode quantity with the smaller of the two limits. A quantity above the limit
     * either goes to checkSplitLpn with an error text or, when isAllowMtrlOver permits, sets
     * over_msg and adjusts the needed quantity. The message family depends on whether the selected
     * row has a SKU, a lot number under bsp131, or neither.
     */
    protected void checkLpnSkuAndLotno(DataRow params, DataRow lpnStockRow) {
        // over_msg left by an earlier scan is cleared so only a message produced now remains.
        params.remove("over_msg");

        String lpn = lpnStockRow.getString("lpn");
        //Bsp131批号指定方式
        int bsp131=this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);

        boolean isPointTag = this.wmsStrategyService.isPointMtrlNeed(params);
        DataRow selDataRow = this.getSelectTableRow(params);

        //处理物料
        this.checkLpnSkuAndLotnoForSelectMtrlDtRow(params, lpnStockRow);

        //条码上限＞工单用量+物料超发量的规则
        boolean isSkipOver = this.isSkipOverCheck(params);
        // The material row gives mtrl_lev for isAllowMtrlOver and mg_type, which picks barcode or
        // material wording in every message below.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        this.checkMtrlOptsAndMnMtrlQty(selDataRow, params);

        // row is a separate DataRow filled from the selected row; the branches below read
        // sku_code, lotno and mtrl_code from it.
        DataRow row = DataRowImpl.create();
        row.addAll(selDataRow);

        // The supplier check applies only when the selected row has a SKU, params carries
        // led_sup_code and the material's is_led is "y"; with bsp024 1 the barcode's sup_code must
        // be among the led_sup_code values.
        if (row.existsAndNotEmpty("sku_code") && params.existsAndNotEmpty("led_sup_code") && "y".equals(bsMtrlRow.getString("is_led"))) {
            //SKU供应商对照
            int bsp024 = this.wmsStrategyService.getBsPrmLedSupControlModelStrategy(params, null);
            if (1 == bsp024 && !BsUtils.includeElement(params.getString("led_sup_code"), new Object[]{lpnStockRow.getString("sup_code")})) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0874", getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow)
                        , getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sup_code")
                        , lpnStockRow.getString("sku_code"), params.getString("mn_code")));
            }
        }

        // max_need_qty and max_total_need_qty were written by
        // checkLpnSkuAndLotnoForSelectMtrlDtRow above.
        BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
        BigDecimal subMnQty = params.getNumeric("max_need_qty");
        boolean isMtrlOver = "y".equals(params.getString("is_mtrl_over"));

        //物料超发，或者未指定SKU和批号时，按物料提示
        boolean isTipNotSkuAndLotno = isMtrlOver || row.notExistsOrIsEmpty("sku_code")
                && params.notExistsOrIsEmpty("sel_lotno");

        // The flag above parses as isMtrlOver || (no row SKU && no sel_lotno). An over-issued
        // material that still has a SKU, or a lot under bsp131 1, returns to SKU or lot wording
        // when the remaining quantity of the whole material covers max_need_qty. Example:
        // max_total_need_qty 150 with max_need_qty 100 switches the flag off.
        if (isTipNotSkuAndLotno && isMtrlOver) {
            boolean hasMtrlSkuOrLotno = row.existsAndNotEmpty("sku_code")
                    || (1 == bsp131 && row.existsAndNotEmpty("lotno"));
            if (hasMtrlSkuOrLotno) {
                //物料使用SKU或者相应的物料使用了批次控制
                //物料最大可备数量
                BigDecimal maxMtrlMnQty=params.getNumeric("max_total_need_qty");
                if (NumberUtils.greaterEqual(maxMtrlMnQty, subMnQty)) {
                    //物料可备量满足条码扣减数量物料不超发
                    isTipNotSkuAndLotno = false;
                }
            }
        }

        BigDecimal maxMtrlMnQty=params.getNumeric("max_total_need_qty");
        // The effective limit is the smaller of the row limit and the material's remaining
        // quantity. Example: max_need_qty 100 and max_total_need_qty 80 give 80, so a 90-unit
        // barcode exceeds it; messages show the limit floored at zero.
        subMnQty = subMnQty.min(maxMtrlMnQty);

        if (isTipNotSkuAndLotno) {
            // The comparison is skipped when isSkipOverCheck is true, and a barcode exactly equal
            // to the limit passes.
            if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
                if (! this.isAllowMtrlOver(params,bsMtrlRow.getInt("mtrl_lev"))){
                    String errorMsg = messageHelper.getAsFormat("wms.msg.0881", lpnStockRow.getString("mtrl_code")
                            , lpnQty, subMnQty.max(BigDecimal.ZERO));
                    // Material wording wms.msg.0881 is used for mg_type 1 and wms.msg.0883 for
                    // other values.
                    if (1 != bsMtrlRow.getInt("mg_type")) {
                        errorMsg = messageHelper.getAsFormat("wms.msg.0883", lpnStockRow.getString("mtrl_code")
                                , lpnQty, subMnQty.max(BigDecimal.ZERO));
                    }

                    // checkSplitLpn receives both quantities and the prepared error text; whether
                    // the scan is refused is decided there.
                    this.checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
                } else {
                    //允许物料超发
                    params.setString("over_msg",
                            messageHelper.getAsFormat("wms.msg.0882", messageHelper.getColumn("mtrl_code"),
                                    lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("mtrl_code"),
                                    subMnQty.max(BigDecimal.ZERO)));

                    // For mg_type 1 the over message names the barcode instead of the scanned
                    // material.
                    if (1 == bsMtrlRow.getInt("mg_type")) {
                        params.setString("over_msg",
                                messageHelper.getAsFormat("wms.msg.0882", messageHelper.getColumn("lpn"), lpn,
                                        lpnQty, row.getString("mtrl_code"), subMnQty.max(BigDecimal.ZERO)));
                    }

                    // In the allowed-over branch the needed barcode quantity is adjusted first and
                    // the count of over-issued barcodes is checked after.
                    this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
                    this.checkOverLpnNum(params, row, isPointTag);
                }
            }

            // The material-level path ends here: it runs checkMainAndMtrlAllowOverAttr, drops
            // main_other_list and returns, so the SKU and lot branches below never run for it.
            this.checkMainAndMtrlAllowOverAttr(params,row,isPointTag,lpnQty);

            params.remove("main_other_list");
            return;
        }

        // SKU path: when the row also carries lotno, the lot variants (wms.msg.0876, wms.msg.0878)
        // replace the SKU-only texts.
        if (row.existsAndNotEmpty("sku_code")) {
            //物料使用SKU
            if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
                if (! this.isAllowMtrlOver(params,bsMtrlRow.getInt("mtrl_lev"))) {
                    String errorMsg = messageHelper.getAsFormat("wms.msg.0875", messageHelper.getColumn("mtrl_code"),
                            lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO));

                    if (1 == bsMtrlRow.getInt("mg_type")) {
                        errorMsg = messageHelper.getAsFormat("wms.msg.0875", messageHelper.getColumn("lpn"),
                                lpn, lpnQty, row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO));
                    }
                    if (row.existsAndNotEmpty("lotno")) {
                        errorMsg = messageHelper.getAsFormat("wms.msg.0876", messageHelper.getColumn("mtrl_code"),
                                lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("sku_code"),
                                row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));

                        if (1 == bsMtrlRow.getInt("mg_type")) {
                            errorMsg = messageHelper.getAsFormat("wms.msg.0876", messageHelper.getColumn("lpn"), lpn,
                                    lpnQty, row.getString("sku_code"), row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));
                        }
                    }

                    this.checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
                } else {
                    params.setString("over_msg",
                            messageHelper.getAsFormat("wms.msg.0877", messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"),
                                    lpnQty, row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO)));

                    if (1 == bsMtrlRow.getInt("mg_type")) {
                        params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0877", messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("sku_code"), subMnQty.max(BigDecimal.ZERO)));
                    }
                    if (row.existsAndNotEmpty("lotno")) {
                        params.setString("over_msg",
                                messageHelper.getAsFormat("wms.msg.0878", messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"),
                                        lpnQty, row.getString("sku_code"), row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));

                        if (1 == bsMtrlRow.getInt("mg_type")) {
                            params.setString("over_msg", messageHelper.getAsFormat("wms.msg.0878", messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("sku_code"), row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));
                        }
                    }
                    this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
                    this.checkOverLpnNum(params, row, isPointTag);
                }
            }
        } else {
            // Without a SKU, the quantity is limited here only when bsp131 is 1 or 2 and the row
            // has a lot; otherwise only checkMainAndMtrlAllowOverAttr applies.
            if((1==bsp131 || 2==bsp131) && row.existsAndNotEmpty("lotno")){
                //物料没有使用SKU且按批号控制
                if(lpnQty.compareTo(subMnQty)>0 && !isSkipOver) {
                    if (! this.isAllowMtrlOver(params,bsMtrlRow.getInt("mtrl_lev"))) {
                        String errorMsg = messageHelper.getAsFormat("wms.msg.0879", messageHelper.getColumn("mtrl_code"),
                                lpnStockRow.getString("mtrl_code"), lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));

                        if (1 == bsMtrlRow.getInt("mg_type")) {
                            errorMsg = messageHelper.getAsFormat("wms.msg.0879", messageHelper.getColumn("lpn"), lpn, lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO));
                        }

                        this.checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
                    } else {
                        params.setString("over_msg",
                                messageHelper.getAsFormat("wms.msg.0880", messageHelper.getColumn("mtrl_code"),
                                        lpnStockRow.getString("mtrl_code"),
                                        lpnQty, row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));

                        if (1 == bsMtrlRow.getInt("mg_type")) {
                            params.setString("over_msg",
                                    messageHelper.getAsFormat("wms.msg.0880", messageHelper.getColumn("lpn"), lpn, lpnQty,
                                            row.getString("lotno"), subMnQty.max(BigDecimal.ZERO)));
                        }

                        this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
                        this.checkOverLpnNum(params, row, isPointTag);
                    }
                }
            }
        }
        this.checkMainAndMtrlAllowOverAttr(params,row,isPointTag,lpnQty);

        // main_other_list is removed so the list built for this scan does not reach the next one.
        params.remove("main_other_list");
    }

    @Override
    protected void checkMainAndMtrlAllowOverAttrBefore(DataRow params) {
        // The lookup runs for its side effects: it throws when the material has no demand and
        // stores main_other_list; the returned list is discarded here.
        this.getWmsUniversalMpMtrlDtTableByMtrlCode(params);
    }

    /**
     * Loads demand rows for mn_code, org, phase and main, then keeps those related to the scanned
     * material. A first pass records the main codes of rows whose mtrl_code matches and, for point
     * materials, keeps those rows; a second pass takes every row sharing one of those main codes,
     * into the result for non-point materials or into main_other_list for point materials.
     * Example: rows (M1,A), (M1,B), (M2,C) with A scanned give [A] and other [A,B] when point, or
     * [A,B] when not.
     */
    private List<DataRow> getWmsUniversalMpMtrlDtTableByMtrlCode(DataRow params) {

        String lpn = this.getStringOrDefaultBlank(params, "lpn");
        String mtrlCode = params.getString("mtrl_code");
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"mn_code", "org_code", "phase_code","main_code"});
        DataTable mtrlDtTable = wmsUniversalMoCountService.getWmsUniversalMoMpMtrlDtTableForMp(checkParams);

        // Barcode wording wms.msg.1275 is used when lpn is present and the type is
        // barcode-managed; otherwise material wording wms.msg.0397.
        if (mtrlDtTable.isEmpty()) {
            if (params.existsAndNotEmpty("lpn") && this.isMgTypeForLpn()) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1275", lpn, params.getString("mtrl_code")
                        , getMoCodeDesc(params), getMnCodeValue(params)));
            }

            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0397", params.getString("mtrl_code")
                    , getMoCodeDesc(params), getMnCodeValue(params)));
        }

        //如果是点料，需要获取对应点料一样的主件，否则不进行筛选
        List<DataRow> list = new ArrayList<>();
        List<DataRow> otherList = new ArrayList<>();
        DataRow mainRow = CaseSensitiveDataRowImpl.create();

        boolean isPointTag = this.wmsStrategyService.isPointMtrlNeed(params);
        mtrlDtTable.forEach(mtrlRow -> {
            if (mtrlRow.getString("mtrl_code").equals(mtrlCode)) {
                if (isPointTag) {
                    list.add(mtrlRow);
                }

                // mainRow keys are main codes with value "y"; existsAndNotEmpty in the next pass
                // tests membership in that set.
                mainRow.setString(mtrlRow.getString("main_code"), "y");
            }
        });

        mtrlDtTable.forEach(mtrlRow -> {
            if (mainRow.existsAndNotEmpty(mtrlRow.getString("main_code"))) {
                if (! isPointTag) {
                    list.add(mtrlRow);
                } else {
                    otherList.add(mtrlRow);
                }
            }
        });

        // main_other_list is stored before the empty check, so it is in params even when the
        // method throws.
        params.setObject("main_other_list", otherList);
        if (list.isEmpty()) {
            if (params.existsAndNotEmpty("lpn") && this.isMgTypeForLpn()) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1275", lpn, params.getString("mtrl_code")
                        , getMoCodeDesc(params), getMnCodeValue(params)));
            }

            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0397", params.getString("mtrl_code")
                    , getMoCodeDesc(params), getMnCodeValue(params)));
        }

        return list;
    }

    /**
     * 处理物料
     *
     * @param params
     * @param lpnStockRow
     */
    private void checkLpnSkuAndLotnoForSelectMtrlDtRow(DataRow params, DataRow lpnStockRow) {
        // Computes the preparable limit for the selected demand row and, when lots are specified
        // per lot, checks the barcode lot; sel_lotno is cleared first so a lot from an earlier
        // scan is not reused. Example: total demand 500 with 450 issued leaves 50; with sub_mp_qty
        // 80 the limit becomes 50, and a 60-unit barcode sets is_mtrl_over "y". main_code, dosage,
        // sel_sku_code and max_need_qty are written at the end.
        params.setNull("sel_lotno");

        String mtrlCode = params.getString("mtrl_code");
        lpnStockRow.getString("lpn");
        //Bsp131批号指定方式
        int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params,null);
        DataRow selDataRow = this.getSelectTableRow(params);
        // calcMoMtrlMaxNeedMpQty supplies sub_mp_qty, sup_code and the material totals; sup_code
        // becomes led_sup_code, later compared with the barcode supplier in checkLpnSkuAndLotno
        // and passed to the recommendation check.
        DataRow subRow= this.wmsUniversalMoCountService.calcMoMtrlMaxNeedMpQty(selDataRow);

        //供应商SKU对照计算
        params.setString("led_sup_code",subRow.getString("sup_code"));
        BigDecimal subMpQty=subRow.getNumeric("sub_mp_qty");

        params.setString("is_mtrl_over", "n");
        BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");

        //物料总需求数和已备料数
        BigDecimal totalMnQty = getNumberOrDefaultZero(subRow, "total_mtrl_mn_qty");
        BigDecimal totalMpQty = getNumberOrDefaultZero(subRow, "total_mtrl_out_qty");

        //物料剩余可备数量
        BigDecimal maxMtrlSubMpQty = NumberUtils.subtract(totalMnQty , totalMpQty);
        params.setNumeric("max_total_need_qty",maxMtrlSubMpQty);
        // Over-issue compares the full barcode quantity with the material's remaining quantity,
        // not with the per-row limit; missing totals count as zero.
        if (NumberUtils.greater(lpnQty, maxMtrlSubMpQty)){
            params.setString("is_mtrl_over", "y");
        }

        //取两者较小值作为可备数量
        subMpQty=subMpQty.min(maxMtrlSubMpQty);

        //非工单组且按批指定时校验批号
        if (!this.isMoGrp(params) && 1 == bsp131) {
            //获取主替代料的SKU和批次，返回一个主替代料批次集合
            DataTable skuLotnoTable = this.getMainMtrlSkuLotnoData(params);
            // An empty table means the BOM fixes no lots for this main and SKU, so any barcode lot
            // is accepted and no lot limit is applied.
            if (skuLotnoTable.isNotEmpty()) {
                // StringUtils.equals is null-safe; since the query returns only rows with a lot, a
                // barcode without lotno never matches and falls to the errors below.
                boolean hasLotnoMatch = skuLotnoTable.stream()
                        .anyMatch(lotnoRow -> StringUtils.equals(lotnoRow.getString("lotno"), lpnStockRow.getString("lotno")));

                if (!hasLotnoMatch) {
                    // A barcode without a lot gets wms.msg.0915, naming the barcode or material,
                    // for mg_type 1, and wms.msg.0399 otherwise.
                    if(lpnStockRow.notExistsOrIsEmpty("lotno")){
                        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
                        if(1 == bsMtrlRow.getInt("mg_type")){
                            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0915",
                                    getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)));
                        }
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0399", mtrlCode));
                    }
                    // With a selected SKU the error names material, SKU and lot and
                    // throwMoGrpNotUseLpn uses scope "all"; without one it names material and lot
                    // with scope "lotno".
                    if (params.existsAndNotEmpty("sel_sku_code")) {
                        this.throwMoGrpNotUseLpn(lpnStockRow , params,"all");
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0871", mtrlCode,
                                lpnStockRow.getString("sku_code"), lpnStockRow.getString("lotno"), params.getString("mo_code")));
                    } else {
                        this.throwMoGrpNotUseLpn(lpnStockRow , params,"lotno");
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0873", mtrlCode,
                                lpnStockRow.getString("lotno"), params.getString("mo_code")));
                    }
                }

                // The open quantity of the lot caps the limit further. Example: a limit of 50 with
                // 30 units left on this lot gives 30.
                BigDecimal lotnoSubMpQty = this.getLotnoSubMpQty(selDataRow, lpnStockRow);
                //当前批次可备数量 = 批次需求数量 - 已发出数量
                subMpQty = subMpQty.min(lotnoSubMpQty);
                params.setString("sel_lotno", lpnStockRow.getString("lotno"));
                // The matched lot is written onto the selected row object as well as into
                // sel_lotno.
                selDataRow.setString("lotno", lpnStockRow.getString("lotno"));
            }

        }
        params.setString("main_code", selDataRow.getString("main_code"));
        params.setNumeric("dosage", selDataRow.getNumeric("dosage"));
        params.setString("sel_sku_code", selDataRow.getString("sku_code"));
        params.setNumeric("max_need_qty",subMpQty);
    }

    /**
     * Returns the quantity still open for one lot: the BOM option quantity for the work order,
     * main, lot and, when the selected row has one, SKU, minus the issued quantity in bs_mn_lpn,
     * lpn_init_qty less bk_qty. Example: BOM lot quantity 200 with issues of 150 and 10 returned
     * gives 200 - 140 = 60. A null first row gives zero and a null second row gives the BOM
     * quantity.
     */
    private BigDecimal getLotnoSubMpQty(DataRow selDataRow, DataRow lpnStockRow) {
        StringBuilder query = new StringBuilder();
        query.append("select sum(bs_mn_opts.sku_mn_qty) sku_mn_qty\n");
        query.append("from bs_mn_mtrl\n");
        query.append("inner join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        query.append("where bs_mn_mtrl.mn_code=:mo_code and bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.main_code=:main_code\n");
        if(selDataRow.existsAndNotEmpty("sku_code")){
            query.append("and bs_mn_opts.sku_code=:sku_code\n");
        }
        query.append("and bs_mn_opts.lotno =:lotno\n");

        DataRow checkParams = DataRowImpl.create();
        // sku_code is copied only when non-blank, matching the conditional SKU clause, so
        // :sku_code is bound exactly when the SQL uses it; mo_code binds the :mo_code placeholder
        // compared with mn_code.
        BsUtils.copyNotBlankValue(selDataRow, checkParams, new String[]{"mo_code", "org_code", "main_code", "sku_code"});
        checkParams.setString("lotno", lpnStockRow.getString("lotno"));

        DataRow mnRow = masterDaoHelper.selectOne(query.toString(), checkParams);
        if(mnRow==null){
            return BigDecimal.ZERO;
        }

        query = new StringBuilder();
        query.append("select sum(lpn_init_qty -bk_qty ) out_qty\n");
        query.append("from bs_mn_lpn\n");
        query.append("where mn_code=:mo_code and org_code=:org_code and main_code=:main_code\n");
        if(selDataRow.existsAndNotEmpty("sku_code")){
            query.append("and sku_code=:sku_code\n");
        }
        query.append(" and lotno =:lotno\n");

        DataRow outRow = masterDaoHelper.selectOne(query.toString(), checkParams);
        if(outRow==null){
            return mnRow.getNumeric("sku_mn_qty");
        }

        // A null sum in either row counts as zero here.
        return NumberUtils.subtract(getNumberOrDefaultZero(mnRow, "sku_mn_qty")
                ,getNumberOrDefaultZero(outRow, "out_qty"));
    }


    /**
     * Lists BOM options carrying a lot for the work order and main material, restricted to the
     * station SKU when the station assignment has one and to options without SKU otherwise. The
     * station assignment row also supplies the bind values, so its org_code, mo_code and main_code
     * decide the result.
     */
    private DataTable getMainMtrlSkuLotnoData(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("select bs_mn_mtrl.org_code,bs_mn_mtrl.mn_code,bs_mn_mtrl.main_code,bs_mn_mtrl.mtrl_code\n");
        query.append(",bs_mn_opts.sku_mn_qty ,bs_mn_opts.lotno ,bs_mn_opts.sku_code ,bs_mn_opts.sku_grp_code ,bs_mn_opts.sub_seq ,bs_mn_opts.sup_code\n");
        query.append("from bs_mn_mtrl\n");
        query.append("inner join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        query.append("where bs_mn_mtrl.mn_code=:mo_code and bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.main_code=:main_code\n");
        DataRow moMtrllocRow = this.getMoMtrllocData(params);
        if (moMtrllocRow.existsAndNotEmpty("sku_code")) {
            query.append("and bs_mn_opts.sku_code=:sku_code\n");
        } else {
            query.append("and bs_mn_opts.sku_code is null\n");
        }
        query.append("and bs_mn_opts.lotno is not null\n");
        return this.masterDaoHelper.select(query.toString(), moMtrllocRow);
    }

    /**
     * Saves every barcode of a pack whose contents are all sequence barcodes, inside one master
     * transaction; other packs do nothing here. Demand rows are grouped by material and the stock
     * rows are ordered by bsLpnStockService before the loop. For each barcode the selection table
     * gets a row built for it, the selection and scan checks run again, and saveByLpnForSeqLpn
     * saves it; each final_lpn_qty is summed into total_final_lpn_qty.
     */
    @Override
    @MasterTransactional
    public void saveByExtLpn(DataRow params) {
        if(this.isAllSeqLpn(params)){
            DataTable mpMnMtrlDtTable = getMpMnMtrlDtTable(params);
            Map<String,List<DataRowImpl>> mtrlCodeColecctMap  = mpMnMtrlDtTable.stream().collect(Collectors.groupingBy(mpMtrlRow-> mpMtrlRow.getString("mtrl_code")));
            DataTable lpnStockTable = params.getObject("bs_lpn_stock_table",DataTable.class);
            List<DataRow> bulkList = this.bsLpnStockService.orderByRmaCodeAndBadAndBulkAndFifoForPackLpnStockData(lpnStockTable, params);
            BigDecimal totalFinalLpnQty=BigDecimal.ZERO;
            int index=1;
            for (DataRow row : bulkList) {
                DataTable mpDataTable = params.getObject("wms_mn_mtrl_dt_table", DataTable.class);
                DataRowImpl newSelRow = this.setNewSelectRowForPackLpn(row,mtrlCodeColecctMap,true);
                // remove(0) needs at least one row in wms_mn_mtrl_dt_table; the first row is
                // removed and the new one appended, so a single-row table ends holding only the
                // new selection.
                mpDataTable.remove(0);
                mpDataTable.add(newSelRow);
                this.checkStepSelectMtrlTable(params);

                // last_index "y" marks only the final barcode; saveByLpnForSeqLpn copies it into
                // saveParams.
                if(index==bulkList.size()){
                    params.setString("last_index","y");
                }
                index++;
                // lpn_id and lpn are replaced per barcode before the checks, so each pass works on
                // that barcode.
                params.setString("lpn_id", row.getString("lpn_id"));
                params.setString("lpn", row.getString("lpn"));
                this.checkStepScanLpnCommon(params);
                this.saveByLpnForSeqLpn(params);
                totalFinalLpnQty=NumberUtils.add(totalFinalLpnQty,params.getNumeric("final_lpn_qty"));
            }
            //清除亮灯相关参数
            params.remove("bs_lpn_stock_table");
            params.remove("light_off_lpn_id");
            params.remove("light_off_storeloc_code");
            params.remove("light_off_store_code");
            // The total is the sum over all saved barcodes. Example: barcodes saved with 40 and 60
            // give 100.
            params.setNumeric("total_final_lpn_qty",totalFinalLpnQty);
        }
    }


    /**
     * Records one barcode issue to the work order. The steps run in a fixed order: read the
     * previous operation counter, release the dynamic barcode, note the old stock row for
     * light-off, split when a partial quantity applies, build saveParams, update stock and barcode
     * tree, add the issue, control and serial records, update the station's prepared quantity,
     * write queue, transaction and log rows, delete manual alarms, update the work order and save
     * the operation counter. Results return to params as final_* keys, final_lpn_qty and
     * cur_mtrl_mp_stat.
     */
    @Override
    @MasterTransactional
    public void saveByLpnForSeqLpn(DataRow params) {
        // Read before any change, so saveBsMtrlOptFgDto receives the counter as it was before this
        // save.
        long oldOptTimes = this.getMtrlOptFgOptTimes(params);

        //释放动态条码
        DataRow comParams = DataRowImpl.create();
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        this.autoOperateMsdMtrl(params, oldBsLpnStockRow);

        // The old barcode's location goes into the light_off_* keys; saveByExtLpn removes them
        // after its loop.
        params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
        params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
        params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));

        String finalLpnId = params.getString("lpn_id");
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        // split_out_qty splits. Without it, select_out_qty splits only when it does not exceed
        // old_lpn_qty.
        if (params.existsAndNotNull("split_out_qty")) {
            finalOutQty = params.getNumeric("split_out_qty");
            finalLpnId = this.saveBySplitLpn(params, finalOutQty);
        }

        // Example: old_lpn_qty 100 with select_out_qty 40 issues 40 through saveBySplitLpn; with
        // 120 nothing is split and finalOutQty stays 100 on the original barcode.
        if(!params.existsAndNotNull("split_out_qty") && params.existsAndNotNull("select_out_qty") && params.getNumeric("old_lpn_qty")
                .compareTo(params.getNumeric("select_out_qty")) >= 0){
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = this.saveBySplitLpn(params, finalOutQty);
        }

        DataRow saveParams = DataRowImpl.create();
        // Only non-blank values are copied, so missing keys stay absent in saveParams rather than
        // null.
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"org_code", "old_lpn_id", "old_lpn_qty",
            "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag", "mn_code", "main_code", "phase_code",
            "sel_sku_code", "sel_lotno", "mo_code", "max_need_qty", "pl_code", "is_back_mo", "dosage","last_index",
                "scan_lpn","is_all_seq_lpn","sel_wu_code","amn_out_by","amn_out_date"});

        this.setThirdOrMesParams(params, saveParams);

        // The station assignment row is stored in saveParams and gives wp_code; the same row later
        // receives wu_code for the prepared-quantity update and the alarm deletion.
        DataRow moMtrllocRow = this.getMoMtrllocData(params);
        saveParams.setObject("bs_mo_mtrlloc_row",moMtrllocRow);
        saveParams.setString("wp_code",moMtrllocRow.getString("wp_code"));

        // Blank when sel_wu_code is missing.
        String wuCode = this.getStringOrDefaultBlank(saveParams, "sel_wu_code");
        saveParams.setString("wu_code",wuCode);
        DataRow bsMoRow= checkHelper.checkData("bs_mo", saveParams, 1L);
        saveParams.setObject("bs_mo_row",bsMoRow);
        // Stock is re-read with the final barcode id, which differs from the original after
        // saveBySplitLpn returned another id.
        saveParams.setString("lpn_id", finalLpnId);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);

        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));

        // When the final barcode differs from old_lpn_id, old_lpn_id and old_lpn_qty in saveParams
        // point at that barcode and its current stock quantity.
        if (! finalLpnId.equals(params.getString("old_lpn_id"))) {
            //分批拆批情况
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }

        saveParams.setNumeric("lpn_qty", finalOutQty);
        params.setNumeric("final_lpn_qty",finalOutQty);
        // Fixed source types and transaction type for every issue written by this method.
        saveParams.setInt("doc_src_type", 3);
        saveParams.setInt("mn_src_type", 2);
        saveParams.setString("trx_type", "WMS0003");

        // is_wrqueue ends as "y" unless the call is not from MES and the work order rcv_type is 2.
        String isWrqueue="y";
        if (params.existsAndNotEmpty("is_mes") && "y".equals(params.getString("is_mes"))) {
            isWrqueue = "y";
        } else if(2==bsMoRow.getInt("rcv_type")){
            isWrqueue = "n";
        }
        saveParams.setString("is_wrqueue", isWrqueue);
        this.setIsOutQcAttr(saveParams);

        saveParams.setString("is_allow_back", "n");
        // is_allow_back becomes "y" only with a phase_code and when the strategy value includes 1.
        String allowBackMtrlRangeValue = this.wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
        if (saveParams.existsAndNotEmpty("phase_code") && BsUtils.includeElement(allowBackMtrlRangeValue, new Object[]{1})) {
            saveParams.setString("is_allow_back", "y");
        }
        this.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
        // The issue record bsMnLpnRow feeds the control records, serial tree, lpn_mp_stat and the
        // log written below.
        DataRow bsMnLpnRow = this.addBsMnLpnDto(saveParams, bsLpnStockRow);
        this.addBsRcLpnList(params,bsMnLpnRow,bsLpnStockRow);
        saveParams.setInt("lpn_mp_stat", bsMnLpnRow.getInt("lpn_mp_stat"));

        this.addBsMnSnTreeList(bsMnLpnRow);

        // wu_code must be on the station row before the prepared-quantity update and the alarm
        // deletion, which both match on it.
        moMtrllocRow.setString("wu_code",wuCode);
        //修改BsMoMtrlloc工单物料已备料数
        DataRow fblCmpRow = this.wmsMoCommonService.updateBsMoMtrllocForFblCmpMes(moMtrllocRow, bsMoRow);
        // Values returned by the prepared-quantity update are merged into params for the caller.
        params.addAll(fblCmpRow);

        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));

        //判断是否满足出尽条件
        if (params.getNumeric("max_need_qty").compareTo(finalOutQty)>0){
            // cur_mtrl_mp_stat is "n" while max_need_qty exceeds the issued quantity and "y"
            // otherwise. Example: need 50 with 30 issued gives "n"; need 50 with 50 issued gives
            // "y".
            params.setObject("cur_mtrl_mp_stat", "n");
        } else {
            params.setObject("cur_mtrl_mp_stat", "y");
        }

        // lpn_id and lpn are refreshed from the final stock row before the queue and log writes.
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        //更新队列、物料交易及日志
        this.addBsQueueAndMtrlTranAndLogByMo(saveParams, bsMnLpnRow, bsMoRow, bsLpnStockRow);
        this.deleteWmsHandAlarmData(moMtrllocRow);
        this.updateBsMoDtoAndDocLog(saveParams);
        // The custom MES hook runs after the work order update and before the operation counter
        // save.
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.wmsServiceIntercept.wmsSaveForMesApi(saveParams);
        });

        saveParams.setObject("old_opt_times", oldOptTimes);
        this.saveBsMtrlOptFgDto(saveParams);

        // stock_update_row is dropped after the counter save.
        saveParams.remove("stock_update_row");
        // 返回最终实际备料的物料、批号、SKU、工位等信息
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        params.setString("final_dev_code", moMtrllocRow.getString("dev_code"));
        params.setString("final_wp_code", moMtrllocRow.getString("wp_code"));
        params.setString("final_wu_code",params.getString("sel_wu_code"));
    }

    /**
     * The work order update is skipped only when is_update_mo is exactly "n"; setThirdOrMesParams
     * defaults it to "y".
     */
    private void updateBsMoDtoAndDocLog(DataRow saveParams){
        if("n".equals(getStringOrDefaultBlank(saveParams,"is_update_mo"))){
            return;
        }
        this.wmsMoCommonService.updateBsMoDtoAndDocLogForMp(saveParams);
    }

    /**
     * Finds manual alarms matching org, work order, device, process, unit and main material of the
     * station row and deletes each one; the id column is selected under the alias
     * old_hand_alarm_id and each result row goes to deleteTable as is.
     */
    private void deleteWmsHandAlarmData(DataRow moMtrllocRow) {
        //删除对应的手动预警数据
        StringBuilder query = new StringBuilder();
        query.append("select hand_alarm_id as old_hand_alarm_id from wms_hand_alarm\n");
        query.append("where org_code=:org_code and mo_code=:mo_code\n");
        query.append("and dev_code=:dev_code and wp_code=:wp_code\n");
        query.append("and wu_code=:wu_code and main_code=:main_code\n");
        DataTable dataTable = this.masterDaoHelper.select(query.toString(),moMtrllocRow);
        if(dataTable.isNotEmpty()){
            dataTable.forEach(row -> {
                this.masterDaoHelper.deleteTable("wms_hand_alarm", row);
            });
        }
    }


    /**
     * Fills saveParams with defaults for MES-related keys, then overwrites them with any non-blank
     * value from params. Defaults are is_update_mo "y", is_mes "n", mes_is_rcv "n", mes_mn_out_way
     * 1 and opt_src_type 23 when absent, and evt_code EVT_WMS00028. When is_mes is "y", required
     * MES fields are checked, with extra fields for a quality status and for receipt.
     */
    private void setThirdOrMesParams(DataRow params, DataRow saveParams) {
        this.setPdaDataToSaveParams(params, saveParams);


        saveParams.setString("is_update_mo", DataRowUtils.getStringOrDef(params, "is_update_mo", "y"));
        saveParams.setString("is_mes", DataRowUtils.getStringOrDef(params, "is_mes", "n"));
        saveParams.setString("mes_is_rcv", DataRowUtils.getStringOrDef(params, "mes_is_rcv", "n"));
        // mes_is_wrqueue follows the defaulted mes_is_rcv here; a non-blank value in params
        // replaces it in the copy below.
        if ("y".equals(saveParams.getString("mes_is_rcv"))) {
            saveParams.setString("mes_is_wrqueue", "y");
        }
        if (params.notExistsOrIsNull("mes_mn_out_way")) {
            saveParams.setInt("mes_mn_out_way", 1);
        }
        if (params.notExistsOrIsNull("opt_src_type")) {
            saveParams.setInt("opt_src_type", 23);
        }
        saveParams.setString("evt_code", DataRowUtils.getStringOrDef(params, "evt_code", "EVT_WMS00028"));
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"is_update_mo", "is_mes", "mes_is_rcv",
                "mes_is_wrqueue", "mes_mn_out_way", "mes_old_mn_inc", "opt_src_type", "evt_code", "mes_mp_stat_t",
                "mes_out_qc_stat", "mes_out_qc_code", "mes_out_qc_by", "mes_out_qc_date", "mes_rcv_by", "mes_rcv_date"});

        if ("y".equals(saveParams.getString("is_mes"))) {
            //MES调用时校验必填参数
            checkHelper.checkParams(saveParams, new String[]{"mes_is_rcv", "mes_old_mn_inc", "mes_mp_stat_t"}, 3L);

            if (saveParams.existsAndNotNull("mes_out_qc_stat")) {
                checkHelper.checkParams(saveParams, new String[]{"mes_out_qc_by", "mes_out_qc_date"}, 3L);

                // A missing mes_out_qc_code gets a blank default.
                if (saveParams.notExists("mes_out_qc_code")) {
                    saveParams.setString("mes_out_qc_code", this.getStringOrDefaultBlank(params, "mes_out_qc_code"));
                }
            }

            if ("y".equals(saveParams.getString("mes_is_rcv"))) {
                checkHelper.checkParams(saveParams, new String[]{"mes_rcv_by", "mes_rcv_date"}, 3L);
            }
        }
    }

    /**
     * Writes the queue and virtual-store transaction from the save keys with out_qty taken from
     * lpn_qty, then enriches the same row with the barcode's material, lots, SKU, store and
     * location to add material and location transactions, and finally logs. The second pair of
     * calls also sees the keys used by the first.
     */
    private void addBsQueueAndMtrlTranAndLogByMo(DataRow saveParams, DataRow bsMnLpnRow,
                                                  DataRow bsMoRow, DataRow bsLpnStockRow) {
        DataRow queueParams = CaseSensitiveDataRowImpl.create();
        BsUtils.copyNotBlankValue(saveParams, queueParams,
                new String[]{"is_wrqueue", "org_code", "main_code", "opt_src_type", "evt_code", "trx_type", "mo_code",
                        "lpn_id", "wp_code", "wu_code"});
        queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
        queueParams.setString("is_write_vm_and_over","y");
        this.wmsMoQueueAndVmStoreService.updateMoQueueAndVmStoreTran(queueParams);

        queueParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        queueParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        queueParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        queueParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        queueParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        queueParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        queueParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        queueParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        queueParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        this.wmsMnMpQueueService.addBsMtrlTranDtoByMo(queueParams);
        this.wmsMnMpQueueService.addBsStorelocTranDtoByMo(queueParams);

        //记录日志
        addBsLogDtoByMo(saveParams, bsMnLpnRow);
    }

    /**
     * 根据工单+工序+工位获取产能，不存在时取工单产能
     * @param mtrllocRow 工位物料
     * @param stdCyRow key:工单+工序+工位 value:产能
     * @return
     */
    protected BigDecimal getStdcyForWuCode(DataRowImpl mtrllocRow, DataRow stdCyRow) {
        // The key uses mo_code, wp_code and wu_code; dev_code appears only in the log. A missing
        // unit capacity falls back to the entry under the work order code, and then to zero.
        String key = this.getKey(mtrllocRow, new String[]{"mo_code", "wp_code","wu_code"});
        if(stdCyRow.existsAndNotEmpty(key)) {
            logger.debug("工单：{}，设备：{}，工序：{}，工位：{}，=工位产能：{}", mtrllocRow.getString("mo_code"),mtrllocRow.getString("dev_code"),
                    mtrllocRow.getString("wp_code"), mtrllocRow.getString("wu_code"), stdCyRow.getNumeric(key));

            return stdCyRow.getNumeric(key);

        } else {
            logger.debug("工单：{}，设备：{}，工序：{}，工位：{}，=工单产能：{}", mtrllocRow.getString("mo_code"), mtrllocRow.getString("dev_code"),
                    mtrllocRow.getString("wp_code"), mtrllocRow.getString("wu_code"), getNumberOrDefaultZero(stdCyRow,mtrllocRow.getString("mo_code")));

            return getNumberOrDefaultZero(stdCyRow, mtrllocRow.getString("mo_code"));
        }
    }

    /**
     * 按备料记录累计各维度的已备料数量
     * @param params
     * @param row
     */
    @Override
    protected void setMoMtrlOutRelationData(DataRow params, DataRow row) {
        // Adds one issue record to the running totals in mo_mtrl_out_rel_data, which is created in
        // params on first use and shared by later calls. The issued quantity is lpn_init_qty minus
        // bk_qty and is also written to the row as out_qty; zero skips every total, including the
        // barcode count. Example: 100 issued with 20 returned adds 80 to each quantity key and 1
        // to the barcode count.
        String key="mo_mtrl_out_rel_data";
        DataRow moMtrlOutRelDataRow = CaseSensitiveDataRowImpl.create();
        if(params.exists(key)){
            moMtrlOutRelDataRow=params.getObject(key,DataRow.class);
        } else {
            params.setObject(key,moMtrlOutRelDataRow);
        }

        //最终物料出库数量
        BigDecimal outQty = NumberUtils.subtract(row.getNumeric("lpn_init_qty"), row.getNumeric("bk_qty"));
        row.setNumeric("out_qty", outQty);
        if (NumberUtils.equal(outQty, BigDecimal.ZERO)) {
            return;
        }

        //累计已备料数量(物料，SKU)
        String mtrlSkuKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});
        this.addQtyToRow(moMtrlOutRelDataRow, mtrlSkuKey, outQty);

        //累计已备料量（工位，主要物料)
        if(row.notExistsOrIsEmpty("wu_code")){
            // A blank wu_code is stored as "-", so unit-level keys are built the same way for rows
            // with and without a unit.
            row.setString("wu_code", "-");
        }
        String locMtrlOutQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code","wu_code","main_code", "mtrl_code"});
        this.addQtyToRow(moMtrlOutRelDataRow, locMtrlOutQtyKey, outQty);

        //已备条码数(工位，主要物料)
        String locMtrlOutLpnCountKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code","wu_code","main_code", "mtrl_code"},"lpn_count");
        this.addQtyToRow(moMtrlOutRelDataRow, locMtrlOutLpnCountKey, BigDecimal.ONE);

        //累计已备料数量(工位，主料)
        String locMainOutQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code","wu_code","main_code"});
        this.addQtyToRow(moMtrlOutRelDataRow, locMainOutQtyKey, outQty);

        //备料状态为1、2、6时标记
        String locMainOutMpOrOnlineQtyKey = this.getKey(row, new String[]{"mo_code", "dev_code", "wp_code","wu_code","main_code"},"mp_or_online");
        // Statuses 1, 2 and 6 set the "y" marker for the station and main key; nothing here resets
        // it.
        boolean isMpOrRackOrStayChange = 1==row.getInt("lpn_mp_stat") || 2==row.getInt("lpn_mp_stat")
                || 6==row.getInt("lpn_mp_stat");
        if (isMpOrRackOrStayChange) {
            moMtrlOutRelDataRow.setString(locMainOutMpOrOnlineQtyKey, "y");
        }

        //累计已备料数量(工单+主料+物料+SKU)
        String moMtrlSkuOutQtyKey = this.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
        this.addQtyToRow(moMtrlOutRelDataRow, moMtrlSkuOutQtyKey, outQty);

        //累计已备料数量(工单+主料+物料)
        String moMtrlOutQtyKey = this.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
        this.addQtyToRow(moMtrlOutRelDataRow, moMtrlOutQtyKey, outQty);

        //累计已备料数量(工单+主料)
        String moMainOutQtyKey = this.getKey(row, new String[]{"mo_code", "main_code"});
        this.addQtyToRow(moMtrlOutRelDataRow, moMainOutQtyKey, outQty);
    }

    /**
     * Builds other_mo_mp_data, a set of material, device, process and unit keys flagged "y". Rows
     * come from the first-issue table of the MES pre-transaction service and from issue records of
     * status 6 whose mn_code_t is this work order; the key reads dev_code_t, wp_code_t and
     * wu_code_t from rows of both sources.
     */
    @Override
    protected void getOtherMoToCurrentMoMpData(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "mo_code"});
        DataTable dataTable = this.getTyMoFristBlTableForMes(checkParams);

        StringBuilder query = new StringBuilder();
        query.append("select mtrl_code ,dev_code_t ,wp_code_t ,wu_code_t \n");
        query.append("from bs_mn_lpn\n");
        query.append("where org_code =:org_code and mn_code_t =:mo_code\n");
        query.append("and lpn_mp_stat =6\n");
        DataTable otherDataTable =masterDaoHelper.select(query.toString(), params);
        if(otherDataTable.isNotEmpty()){
            dataTable.addRows(otherDataTable.getRows());
        }
        DataRow otherMoMpDataRow = CaseSensitiveDataRowImpl.create();
        if(dataTable.isNotEmpty()){
            dataTable.forEach(dtRow -> {
                String key = getKey(dtRow, new String[]{"mtrl_code", "dev_code_t", "wp_code_t", "wu_code_t"});
                otherMoMpDataRow.setString(key,"y");
            });
        }
        params.setObject("other_mo_mp_data",otherMoMpDataRow);
    }

    private DataTable getTyMoFristBlTableForMes(DataRow params){
        return mesPreTranService.getTyMoFristBlTable(params);
    }

    /**
     * 合并其它工单的物料总需求
     *
     * @param params
     * @param moMnMtrlDtList
     */
    protected void calcMergeTnQtysForMoGrp(DataRow params, List<DataRow> moMnMtrlDtList) {
        // Computes merge_tn_qty_s, the total demand per work order and main material after merging
        // demand from other orders in the group. Rows are split into current and other orders,
        // both sides are screened, and current rows marked by global_id are merged while the rest
        // keep their own total. Point materials match on material and SKU and add the other
        // orders' per-material demand; others add the other orders' main totals once per pair.
        // Example: current main demand 100 plus 40 of the same material and SKU elsewhere gives
        // 140.
        logger.debug("合并物料总需求start。");

        boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);

        //本工单物料的BOM
        List<DataRow> curMoMnMtrlList = new ArrayList<>();
        //其它工单物料的BOM
        List<DataRow> otherMoMnMtrlList = new ArrayList<>();

        //按当前工单和其它工单拆分
        this.groupByMoMnMtrlList(params, moMnMtrlDtList, curMoMnMtrlList, otherMoMnMtrlList);

        //需要合并的其它工单BOM数据
        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();

        //本工单BOM的需合并BOM数据
        //key：物料global_id,value：y
        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();

        //过滤其它工单的可合并物料
        this.screenOtherMoCanMergeMnMtrlList(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);

        //过滤当前工单的可合并物料
        this.screenCurMoCanMergeMnMtrlList(params, curMoMnMtrlList, curMoCanMergeDataRow
                , otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow);

        List<DataRow> notMergeList = new ArrayList<>();
        List<DataRow> mergeList = new ArrayList<>();
        curMoMnMtrlList.forEach(row -> {
            if (curMoCanMergeDataRow.exists(row.getString("global_id"))) {
                mergeList.add(row);
            } else {
                notMergeList.add(row);
            }
        });

        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        // Whole-set totals are computed only for point materials and when isCalcWholeData allows.
        boolean isCalcWholeData = isPointMtrlNeed && isCalcWholeData();
        if (isCalcWholeData) {
            //计算整套产品合并后的需求数及备料数
            this.calcWholeData(params, notMergeList, mergeList, otherMoCanMergeDataRow);
        }

        //处理不需要合并的数据
        notMergeList.forEach(row -> {
            //主要物料总需求
            String moMainQtyKey = this.getKey(row, new String[]{"mn_code", "main_code"});
            BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);

            //主要物料总需求的key
            String moMainMergeQtyKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "merge_tn_qty_s");

            //已存在合并总需求时直接使用
            if (mnMtrlRelDataRow.existsAndNotNull(moMainMergeQtyKey)) {
                row.setNumeric("merge_tn_qty_s", mnMtrlRelDataRow.getNumeric(moMainMergeQtyKey));
                logger.debug("已合并工单：{} ，主料：{} ，总需求数：{}", row.getString("mo_code"),
                        row.getString("main_code"), mnMtrlRelDataRow.getNumeric(moMainMergeQtyKey));
            } else {
                // The first row seen for a work order and main caches its own total, so later rows
                // of that main reuse it.
                mnMtrlRelDataRow.setNumeric(moMainMergeQtyKey, moMainTnQtys);
                row.setNumeric("merge_tn_qty_s", moMainTnQtys);
                logger.debug("不可合并的物料总需求数，工单：{}，主料：{}。", row.getString("mn_code"), row.getString("main_code"));
            }
        });

        DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();
        mergeList.forEach(row -> {
            //主要物料
            String curMoMainKey = this.getKey(row, new String[]{"mo_code", "main_code"});

            // The merged total is cached under a key with suffix merge_tn_qty_s; the first row for
            // a work order and main seeds it with its own total.
            String moMainQtyExistsKey = this.getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
            //主要物料总需求
            BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(curMoMainKey);

            if (mnMtrlRelDataRow.existsAndNotNull(moMainQtyExistsKey)) {
                logger.debug("已合并工单：{} ，主料：{} ，总需求数：{}", row.getString("mo_code"), row.getString("main_code"),
                        mnMtrlRelDataRow.getNumeric(moMainQtyExistsKey));
                if (!isPointMtrlNeed ){
                    //由于点料在BOM替代料循环获取同种点料,所以不能中途退出
                    return;
                }
            } else {
                logger.debug("当前工单：{} ，主料：{} ，总需求数：{}", row.getString("mo_code"), row.getString("main_code"), moMainTnQtys);
                this.addQtyToRow(mnMtrlRelDataRow, moMainQtyExistsKey, moMainTnQtys);
            }

            if (isPointMtrlNeed) {
                String mtrlSkuMergeKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});
                // otherMoCanMergeDataRow maps material+SKU keys to the other orders' rows, filled
                // by screenOtherMoCanMergeMnMtrlList.
                if (otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey)) {
                    //其他工单BOM物料+SKU相同的数据
                    List<DataRow> otherMoMtrlSkuMnMtrlList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey,List.class);
                    if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                            String otherMoMtrlSkuMnQtyKey = this.getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                            BigDecimal otherMoMtrlSkuMnQty = mnMtrlRelDataRow.getNumeric(otherMoMtrlSkuMnQtyKey);
                            this.addQtyToRow(mnMtrlRelDataRow, moMainQtyExistsKey, otherMoMtrlSkuMnQty);
                            logger.debug("合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，总需求数：{}", otherRow.getString("mo_code"),
                                    otherRow.getString("main_code"), otherRow.getString("mtrl_code"), otherRow.getString("sku_code"),
                                    otherMoMtrlSkuMnQty);
                        });
                    }
                }
            } else {
                //主料的key
                String curMoMainCanMergeKey = this.getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                // The cur_mo_merge list holds the other orders' work order+main keys linked to
                // this one; mnMtrlQtyRow records each pair so its quantity is added at most once.
                if (otherMoCanMergeDataRow.existsAndNotNull(curMoMainCanMergeKey)) {
                    List<String> otherMoMainStrs = new ArrayList<>();
                    if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                        otherMoMainStrs = (List<String>) otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey,List.class);
                    }

                    for (String otherMoMainStr : otherMoMainStrs) {
                        String curMainMergeOtherMoMainStr = this.getKey(row, new String[]{"mo_code", "main_code"}) + otherMoMainStr;
                        if (mnMtrlQtyRow.existsAndNotEmpty(curMainMergeOtherMoMainStr)) {
                            return;
                        }
                        BigDecimal otherMoMainMnQty = mnMtrlRelDataRow.getNumeric(otherMoMainStr);
                        this.addQtyToRow(mnMtrlRelDataRow, moMainQtyExistsKey, otherMoMainMnQty);
                        logger.debug("合并工单：主料：{} ，总需求数：{}", otherMoMainStr, otherMoMainMnQty);

                        mnMtrlQtyRow.setString(curMainMergeOtherMoMainStr, "y");
                    }
                }
            }
        });

        logger.debug("合并物料总需求end。");
    }

    /**
     * 计算整套产品合并后的需求数及备料数
     */
    private void calcWholeData(DataRow params, List<DataRow> notMergeList, List<DataRow> mergeList, DataRow otherMoCanMergeDataRow) {
        // For each current-order row, builds merged whole-set demand and issued quantities per
        // main, material and SKU under keys suffixed merge_whole_mn_qty and merge_whole_out_qty.
        // Unmerged rows take their own values; merged rows add the values of other orders with the
        // same material and SKU, then write the total back under each of those orders' keys.
        // Example: own demand 100 with 30 issued plus another order's 50 and 20 gives 150 and 50
        // under both orders' keys.
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        //不存在可合并数据的点料
        notMergeList.forEach(row -> {
            //点料总需求
            String moMainMtrlSkuQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            BigDecimal moMainMtrlSkuTnQtys = this.getNumberOrDefaultZero(mnMtrlRelDataRow, moMainMtrlSkuQtyKey);
            //累计已备料数量
            BigDecimal moMainMtrlSkuOutQtys = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);

            //合并整套产品总需求合并(已合并工单，主要物料，物料、SKU)
            String moMainMtrlSkuMergeQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}, "merge_whole_mn_qty");
            //合并整套发料表的出库数
            String moMainMtrlSkuMergOutQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}, "merge_whole_out_qty");

            //已存在合并数据时直接使用
            if (mnMtrlRelDataRow.existsAndNotNull(moMainMtrlSkuMergeQtyKey)) {
                //已合并需求总数
                row.setNumeric("merge_whole_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuMergeQtyKey));
                row.setNumeric("merge_whole_out_qty", moMtrlOutRelDataRow.getNumeric(moMainMtrlSkuMergOutQtyKey));
                logger.debug("wmsp0021=1，已合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，需求数：{}，备料数：{}",
                        row.getString("mo_code"), row.getString("main_code")
                        , row.getString("mtrl_code"), row.getString("sku_code")
                        , mnMtrlRelDataRow.getNumeric(moMainMtrlSkuMergeQtyKey), moMtrlOutRelDataRow.getNumeric(moMainMtrlSkuMergOutQtyKey));
            } else {
                //当前需求数量
                mnMtrlRelDataRow.setNumeric(moMainMtrlSkuMergeQtyKey, moMainMtrlSkuTnQtys);
                moMtrlOutRelDataRow.setNumeric(moMainMtrlSkuMergOutQtyKey, moMainMtrlSkuOutQtys);

                row.setNumeric("merge_whole_mn_qty", moMainMtrlSkuTnQtys);
                row.setNumeric("merge_whole_out_qty", moMainMtrlSkuOutQtys);
                logger.debug("wmsp0021=1，不可合并的物料需求数，工单：{} ，主料：{} ，物料：{} ，SKU：{}",
                        row.getString("mo_code"), row.getString("main_code"), row.getString("mtrl_code"), row.getString("sku_code"));
            }
        });


        //本工单BOM可合并数据
        mergeList.forEach(row -> {

            //整套产品物料总需求
            String moMainMtrlSkuQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            BigDecimal moMainMtrlSkuTnQtys = this.getNumberOrDefaultZero(mnMtrlRelDataRow, moMainMtrlSkuQtyKey);
            //累计已备料数量
            BigDecimal moMainMtrlSkuOutQtys = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);

            //合并整套产品总需求合并(已合并工单，主要物料，物料、SKU)
            String moMainMtrlSkuMergeQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}, "merge_whole_mn_qty");
            //合并整套发料表的出库数
            String moMainMtrlSkuMergOutQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}, "merge_whole_out_qty");

            if (mnMtrlRelDataRow.existsAndNotNull(moMainMtrlSkuMergeQtyKey)) {
                logger.debug("wmsp0021=1，已合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，需求数：{}，备料数：{}",
                        row.getString("mo_code"), row.getString("main_code")
                        , row.getString("mtrl_code"), row.getString("sku_code")
                        , mnMtrlRelDataRow.getNumeric(moMainMtrlSkuMergeQtyKey), moMtrlOutRelDataRow.getNumeric(moMainMtrlSkuMergOutQtyKey));
                // A row whose merged key already exists was covered by an earlier row and is
                // skipped.
                return;
            } else {
                logger.debug("wmsp0021=1，当前工单：{} ，主料：{} ，物料：{} ，SKU：{} ，需求数：{}，备料数：{}",
                        row.getString("mo_code"), row.getString("main_code")
                        , row.getString("mtrl_code"), row.getString("sku_code")
                        , moMainMtrlSkuTnQtys, moMainMtrlSkuOutQtys);
                //当前需求数量
                this.addQtyToRow(mnMtrlRelDataRow, moMainMtrlSkuMergeQtyKey, moMainMtrlSkuTnQtys);
                this.addQtyToRow(moMtrlOutRelDataRow, moMainMtrlSkuMergOutQtyKey, moMainMtrlSkuOutQtys);
            }

            //其他工单BOM物料+SKU相同的数据
            String mtrlSkuMergeKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});

            if (otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey)) {
                //其他工单BOM物料+SKU相同的数据
                List<DataRow> otherMoMtrlSkuMnMtrlList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey,List.class);
                if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {
                    otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                        //工单+主料+物料+SKU的key
                        String otherMoMtrlSkuMnQtyKey = this.getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                        BigDecimal otherMoMtrlSkuMnQty = this.getNumberOrDefaultZero(mnMtrlRelDataRow, otherMoMtrlSkuMnQtyKey);
                        BigDecimal otherMoMtrlSkuOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMtrlSkuMnQtyKey);

                        this.addQtyToRow(mnMtrlRelDataRow, moMainMtrlSkuMergeQtyKey, otherMoMtrlSkuMnQty);
                        this.addQtyToRow(moMtrlOutRelDataRow, moMainMtrlSkuMergOutQtyKey, otherMoMtrlSkuOutQty);
                        logger.debug("wmsp0021=1，合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，需求数：{}，备料数：{}",
                                otherRow.getString("mo_code"), otherRow.getString("main_code"), otherRow.getString("mtrl_code"),
                                otherRow.getString("sku_code"), otherMoMtrlSkuMnQty, otherMoMtrlSkuOutQty);

                    });

                    //统计合并后的当前工单+主料数量+物料数量+SKU的数量总数，以便把其它的合并工单数据赋值
                    BigDecimal thisTotalMnQty = this.getNumberOrDefaultZero(mnMtrlRelDataRow, moMainMtrlSkuMergeQtyKey);
                    BigDecimal thisTotalOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuMergOutQtyKey);
                    otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                        //工单+主料+物料+SKU的key
                        String otherMoMainMtrlSkuMergeQtyKey = this.getKey(otherRow, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}, "merge_whole_mn_qty");
                        String otherMoMainMtrlSkuMergOutQtyKey = this.getKey(otherRow, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}, "merge_whole_out_qty");
                        mnMtrlRelDataRow.setNumeric(otherMoMainMtrlSkuMergeQtyKey, thisTotalMnQty);
                        moMtrlOutRelDataRow.setNumeric(otherMoMainMtrlSkuMergOutQtyKey, thisTotalOutQty);
                        logger.debug("wmsp0021=1，赋值已合并工单：{} ，主料：{} ，物料：{} ，SKU：{}，需求数：{}，备料数：{}",
                                otherRow.getString("mo_code"), otherRow.getString("main_code"), otherRow.getString("mtrl_code")
                                , otherRow.getString("sku_code"), thisTotalMnQty, thisTotalOutQty);
                    });
                }
            }
        });
    }

    /**
     * Splits rows by whether mo_code equals the mo_code in params; each row's mo_code must be
     * non-null.
     */
    protected void groupByMoMnMtrlList(DataRow params, List<DataRow> moMnMtrlDtList, List<DataRow> curMoMnMtrlList,
                                       List<DataRow> otherMoMnMtrlList) {
        moMnMtrlDtList.forEach(row -> {
            if (row.getString("mo_code").equals(params.getString("mo_code"))) {
                curMoMnMtrlList.add(row);
            } else {
                otherMoMnMtrlList.add(row);
            }
        });
    }

    /**
     * 过滤其它工单可合并的物料
     *
     * @param params
     * @param otherMoMnMtrlList
     * @param otherMoCanMergeDataRow
     * @param otherMoMtrlSkuMergeRow
     */
    protected void screenOtherMoCanMergeMnMtrlList(DataRow params, List<DataRow> otherMoMnMtrlList, DataRow otherMoCanMergeDataRow,
                                                   DataRow otherMoMtrlSkuMergeRow) {
        // Screens other orders' demand rows and indexes the mergeable ones. A row is dropped when
        // its main is marked not_merge, when mtrl_spcl is 4 or 5 and that order's bom side is not
        // 0, when mpwork_sku_row flags its work order, material and SKU, or, for point materials,
        // when its main groups more than one material. Kept rows are indexed by material+SKU
        // (point) or by work order+main plus a material+SKU list of mains (non-point), and
        // appended to mo_mn_mtrl_can_merge_list, which must already be a list in params.
        boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row",DataRow.class);
        logger.debug("其它工单过滤可合并数据，start.");
        otherMoMnMtrlList.stream().forEach(row -> {
            //判断需求表明确标识物料/SKU是否允许合并
            String moMainNotMergeKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(this.getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            if ((4==row.getInt("mtrl_spcl") || 5==row.getInt("mtrl_spcl"))
                    && !isEqualsBomSide(params, row.getString("mo_code"),0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            //判断mpwork_sku_data中的标识
            String mpworkSkuDataKey = this.getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            // mpwork_sku_row must already be in params; getMpworkSkuAttr stores it.
            if(mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code")
                        , row.getString("sku_code"), CoreUtils.objectToJson(row));
                return;
            }

            if(isPointMtrlNeed) {
                //存在主替料关系时不合并
                String moMtrlGrpKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    return;
                }

                //根据物料+sku判断是否可合并
                String mtrlSkuMergeKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});
                otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");

                List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                    otherMoMtrlSkuMnMtrlList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey,List.class);
                }
                otherMoMtrlSkuMnMtrlList.add(row);
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuMnMtrlList);
            } else {
                // 判断主料+(物料+SKU) 是否可合并
                String mtrlSkuToMainKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                String moMainKey = this.getKey(row, new String[]{"mo_code", "main_code"});

                List<String> moMainList = new ArrayList<>();
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey,List.class);
                } else {
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }

                // A work order+main key is listed once per material+SKU even when several rows
                // share it.
                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }

                List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuMnMtrlList = (List<DataRow>) otherMoCanMergeDataRow.getObject(moMainKey,List.class);
                }
                otherMoMtrlSkuMnMtrlList.add(row);
                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuMnMtrlList);
            }

            List<DataRow> moMnMtrlCanMergeList = (List<DataRow>) params.getObject("mo_mn_mtrl_can_merge_list",List.class);
            moMnMtrlCanMergeList.add(row);
        });
        logger.debug("其它工单过滤可合并数据，end.");
    }

    /**
     * 过滤当前工单可合并的物料
     *
     * @param params
     * @param curMoMnMtrlList
     * @param curMoCanMergeDataRow
     * @param otherMoMtrlSkuMergeRow
     * @param otherMoCanMergeDataRow
     */
    protected void screenCurMoCanMergeMnMtrlList(DataRow params, List<DataRow> curMoMnMtrlList, DataRow curMoCanMergeDataRow,
                                                 DataRow otherMoMtrlSkuMergeRow, DataRow otherMoCanMergeDataRow) {
        // Screens the current order's rows with the same exclusions and marks mergeable ones by
        // global_id. Point materials need the same material+SKU among the other orders' screened
        // rows. For non-point materials every other order's main sharing the material+SKU is
        // recorded once under this row's cur_mo_merge key, and the row is marked whether or not
        // such a main exists. Marked rows are also appended to mo_mn_mtrl_can_merge_list.
        boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        //本工单主料与其它工单主料的合并记录
        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
        logger.debug("当前工单过滤可合并数据，start.");
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row",DataRow.class);
        for (DataRow row : curMoMnMtrlList) {
            String moMainNotMergeKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(this.getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            if ((4==row.getInt("mtrl_spcl") || 5==row.getInt("mtrl_spcl"))
                    && !isEqualsBomSide(params, row.getString("mo_code"),0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            //判断mpwork_sku_data中的标识
            String mpworkSkuDataKey = this.getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if(mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code")
                        , row.getString("sku_code"), CoreUtils.objectToJson(row));
                continue;
            }


            if(isPointMtrlNeed) {
                //存在主替料关系时不合并
                String moMtrlGrpKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
                //根据物料+sku判断是否可合并
                String mtrlSkuMergeKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});
                if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
                    logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
            } else {
                //根据主料+物料+sku判断是否可合并
                String mtrlSkuToMainKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey,List.class);
                    for (String moMainStr : moMainList) {
                        String curMainMergeMoMainStr = this.getKey(row, new String[]{"mo_code", "main_code"}) + moMainStr;
                        // existsMergeRow keeps the same current-main/other-main pair from being
                        // listed twice when several rows share a main.
                        if (existsMergeRow.notExists(curMainMergeMoMainStr)) {
                            String curMoMainCanMergeKey = this.getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");

                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs = (List<String>) otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey,List.class);
                            }
                            otherMoMainStrs.add(moMainStr);
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);
                            existsMergeRow.setString(curMainMergeMoMainStr, "y");
                        }
                    }
                }
            }

            curMoCanMergeDataRow.setString(row.getString("global_id"), "y");

            List<DataRow> moMnMtrlCanMergeList = (List<DataRow>) params.getObject("mo_mn_mtrl_can_merge_list", List.class);
            moMnMtrlCanMergeList.add(row);
        }

        logger.debug("当前工单过滤可合并数据，end.");
    }

    protected boolean isEqualsBomSide(DataRow params, String moCode, int bomSide) {
        // bom_side_row maps work order codes to a bom side value; the given order's entry is
        // compared with bomSide.
        DataRow bomSideRow = params.getObject("bom_side_row", DataRow.class);
        if (bomSide==bomSideRow.getInt(moCode)) {
            return true;
        }
        return false;
    }

    protected boolean isNotControlPosType() {
        // Always true in this class; subclasses may override it.
        return true;
    }

    /**
     * Looks for the next work order after the current one by init_pbdate in the temp_mo set,
     * within the same org and, when given, the same phase and plan. A candidate must pass
     * checkStepSelectMoCodeForMo and return non-empty demand; an exception from either skips it.
     * Before its demand is checked the client must confirm the switch through confirm_next_mo.
     * Returns the first qualifying code, or null when none remains.
     */
    @Override
    public String getMoGrpNextMo(DataRow params, String confirmCode) {
        DataRow bsMoRow = this.checkHelper.checkData("bs_mo", params, 1L);

        Date initPbdate = bsMoRow.getDate("init_pbdate");
        StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);

        query.append("select temp_mo.mo_code,temp_mo.init_pbdate from temp_mo \n");
        query.append("left join bs_mo_sched on bs_mo_sched.org_code =temp_mo.org_code and bs_mo_sched.mo_code =temp_mo.mo_code \n");
        query.append("where temp_mo.org_code =:org_code and temp_mo.mo_stat <>4 \n");
        query.append("and temp_mo.is_cancel ='n' and temp_mo.is_over ='n'\n");
        // For mo_type 0, 1 and 2 the order must have include_pos 1; other types pass this
        // condition.
        query.append("and 1=(case when temp_mo.mo_type in (0,1,2) then temp_mo.include_pos else 1 end)\n");
        if (params.existsAndNotEmpty("phase_code")) {
            query.append("and temp_mo.phase_code=:phase_code\n");
        }
        if (params.existsAndNotEmpty("pl_code")) {
            query.append("and bs_mo_sched.pl_code=:pl_code\n");
        }
        query.append("order by temp_mo.init_pbdate \n");
        DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
        for (DataRowImpl row : dataTable.getRows()) {
            if (!row.getString("mo_code").equals(bsMoRow.getString("mo_code"))) {
                // Only strictly later dates count, so orders sharing the current init_pbdate are
                // skipped.
                if (row.getDate("init_pbdate").after(initPbdate)) {
                    DataRow checkParams = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, params, new String[]{"org_code", "phase_code",
                            "mo_code", "show_mtrl_mp_stat", "wp_code", "store_code", "storesub_code", "ob_rute", "is_rework_mp"});
                    BsUtils.copyNotBlankValue(params, checkParams, new String[]{"mo_show_model", "mo_grp", "pl_code"});
                    checkParams.setString("mo_code", row.getString("mo_code"));
                    // 获取阶段信息
                    DataRow  bsPhaseRow = checkHelper.checkData("bs_phase", params, 1L);
                    //设置阶段的cal_res_type
                    params.setInt("cal_res_type",bsPhaseRow.getInt("cal_res_type"));
                    // The phase lookup above writes cal_res_type into params, not checkParams, on
                    // every candidate; a validation failure here moves the loop to the next order.
                    try {
                        this.checkStepSelectMoCodeForMo(checkParams);
                    } catch (Exception e) {
                        continue;
                    }

                    // The confirmation is raised for the first candidate that passes validation,
                    // before its demand is checked; once the client sends confirm_next_mo with a
                    // value other than "n", the call proceeds to the demand check.
                    if (params.notExistsOrIsEmpty("confirm_next_mo") || "n".equals(params.getString("confirm_next_mo"))) {
                        throw new ClientConfirmException("confirm_next_mo",
                                messageHelper.getAsFormat(confirmCode, new Object[]{row.getString("mo_code")}));
                    }

                    DataRow newMoRow = this.checkHelper.checkData("bs_mo", checkParams, 1L);

                    // The new order's attributes are copied into checkParams so getMpMnMtrlDtTable
                    // computes demand for that order.
                    checkParams.setString("phase_code", newMoRow.getString("phase_code"));
                    checkParams.setString("mn_code", newMoRow.getString("mo_code"));
                    checkParams.setString("ref_code", newMoRow.getString("mo_code"));
                    checkParams.setString("mo_grp", newMoRow.getString("mo_grp"));
                    checkParams.setString("is_complex_mo", newMoRow.getString("is_complex_mo"));

                    checkParams.setString("cust_code", this.getStringOrDefaultBlank(newMoRow, "cust_code"));
                    checkParams.setString("prod_code", this.getStringOrDefaultBlank(newMoRow, "prod_code"));
                    checkParams.setString("sup_code", this.getStringOrDefaultBlank(newMoRow, "sup_code"));
                    checkParams.setInt("mo_omtrl_type", newMoRow.getInt("mo_omtrl_type"));
                    checkParams.setInt("mo_type", newMoRow.getInt("mo_type"));
                    checkParams.setInt("fl_rule", newMoRow.getInt("fl_rule"));

                    try {
                        DataTable mpDataTable = this.getMpMnMtrlDtTable(checkParams);
                        if (mpDataTable.isNotEmpty()) {
                            return row.getString("mo_code");
                        }
                    } catch (Exception e) {
                        //取不到需求的工单跳过，继续取下一工单
                        continue;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取物料SKU信息(选中工单)
     * @param params
     * @return
     */
    protected DataRow getMpworkSkuAttr(DataRow params) {
        // Flags each work order, material and SKU combination returned by the mpwork SKU query and
        // stores the set in params as mpwork_sku_row, which the merge screens read. When
        // is_rework_mp is "y" and no returned row belongs to the current mo_code, wms.msg.0586 is
        // thrown.
        DataRow mpworkSkuDataRow = CaseSensitiveDataRowImpl.create();
        StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);
        this.addQueryMoMtrllocMpworkSkuSql(query);

        DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);

        boolean isMatchMo = dataTable.stream()
                .anyMatch(dtRow -> params.getString("mo_code").equals(dtRow.getString("mo_code")));

        if(!isMatchMo && "y".equals(this.getStringOrDefaultBlank(params, "is_rework_mp"))){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0586", params.getString("mo_code")));
        }

        dataTable.forEach(dtRow -> {
            String key = getKey(dtRow, new String[]{"mo_code", "mtrl_code", "sku_code"});
            mpworkSkuDataRow.setString(key, "y");
        });
        params.setObject("mpwork_sku_row", mpworkSkuDataRow);
        return mpworkSkuDataRow;
    }

    @Override
    protected void checkStepScanCodeForMtrlCode(DataRow params) {
        // After the base material-code check, the scanned code is passed as the material code to
        // checkMnMtrlExistsForMtrlCodeForMoGrp.
        super.checkStepScanCodeForMtrlCode(params);

        this.checkMnMtrlExistsForMtrlCodeForMoGrp(params, params.getString("scan_code"));
    }

    /**
     * Replays the interactive steps in their usual order on the save request, so saving works on
     * the params those steps produce: work order, material table, optional external barcode,
     * scanned code, stock selection and chosen quantity.
     */
    @Override
    public void checkBeforeSave(DataRow params) {
        this.checkStepSelectMoCode(params);

        this.checkStepSelectMtrlTable(params);

        if (params.existsAndNotEmpty("ext_lpn")) {
            this.checkStepScanExtLpn(params);
        }

        this.checkStepScanCode(params);

        this.checkStepSelectLpnStockTable(params);

        this.checkStepScanSelectOutQty(params);
    }

    /**
     * Removes station rows whose work order, process and unit are finished (wp_stat 4) or
     * cancelled in their latest progress row. The collection is filtered in place through clear
     * and addAll, so the caller's object changes. Example: unit U1 of process P10 with wp_stat 4
     * removes every row keyed to that order, P10 and U1.
     */
    protected void screenWuCodeSuccessOrCancle(DataRow params, Collection<DataRowImpl> moMtrllocDtList) {
        //过滤已取消和已完工的工序
        String sql="select * from (\n" +
                "  select bs_mo_tpwp.mo_code ,bs_mo_tpwp.wp_code, bs_mo_prog_wp.wu_code\n" +
                "  ,bs_mo_prog_wp.wp_stat,bs_mo_prog_wp.is_cancel\n" +
                "  ,row_number() over(partition by bs_mo_tpwp.mo_tpwp_id,wu_code order by wu_code,bs_mo_prog_wp.seq desc) rw\n" +
                "  from bs_mo_prog_wp \n" +
                "  inner join bs_mo_tpwp on bs_mo_prog_wp.mo_tpwp_id=bs_mo_tpwp.mo_tpwp_id\n" +
                "  where bs_mo_tpwp.org_code=:org_code and bs_mo_tpwp.mo_code=:mo_code \n" +
                ") a\n" +
                "where rw=1";

        // The latest state per process step and unit comes from row_number over mo_tpwp_id and
        // wu_code ordered by seq descending.
        DataTable wpWuStatTable = this.masterDaoHelper.select(sql, params);
        DataRow exludeWpWuRow = CaseSensitiveDataRowImpl.create();
        wpWuStatTable.forEach(bsMoProgWpRow -> {
            String key = getKey(bsMoProgWpRow, new String[]{"mo_code", "wp_code" ,"wu_code"});
            if(4 == bsMoProgWpRow.getInt("wp_stat") || "y".equals(bsMoProgWpRow.getString("is_cancel"))) {
                exludeWpWuRow.setString(key,"y");
            }
        });

        List<DataRowImpl> collect = moMtrllocDtList.stream().filter(row -> {
            String key = this.getKey(row, new String[]{"mo_code", "wp_code", "wu_code"});
            return !exludeWpWuRow.existsAndNotEmpty(key);
        }).collect(Collectors.toList());

        moMtrllocDtList.clear();
        moMtrllocDtList.addAll(collect);
    }

    @Override
    public String getCheckUserMtrlPowerParamsKey() {
        // Delegates to the recommend service, so the permission key matches the one its recommend
        // calls use.
        return getBaseWmsRecommendService().getCheckUserMtrlPowerParamsKey();
    }


}
