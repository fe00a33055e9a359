/*
 * Handles dock request 510: it checks a scanned reel (lpn) against stock, movement status, line,
 * machine and feeder position, then replies with that reel and any linked previous or spliced
 * reels. process presets a success result, loads the device's positions into extendRow and calls
 * validDsLpn. validDsLpn writes mo_code, sub_code and pos_code back into extendRow, and the tray
 * and new-reel checks it triggers read them from there. After validation, process copies org, lpn
 * and mo_code into the update row, and setRespMaterialList builds materialList from the validated
 * rows. extendRow is shared state across these calls, so they must run in this order.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.processor;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.AbstractPanaCimDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.PanaCimCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.dto.PanacimResLpn;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.dto.PanacimResLpnDetail;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.panasonic.dto.PanacimResResult;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanaCim510ProcessorImpl extends AbstractPanaCimDockProcessor {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
    private SmtMaterialCommonService smtMaterialCommonService;
    private SmtInternalService smtInternalService;
    private PanaCimCommonService panaCimCommonService;

    /**
     * Used only by getRespMsg to run the after-dock intercept.
     */
    private SmtServiceIntercept smtServiceIntercept;

    /**
     * Fetches each collaborator bean once from the context; checkHelper, messageHelper,
     * masterDaoHelper and columnMapHelper are not declared here and are inherited.
     */
    public PanaCim510ProcessorImpl(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.smtDevDepthDockCommonService = appBeanContext.getBean(SmtDevDepthDockCommonService.class);
        this.smtMaterialCommonService = appBeanContext.getBean(SmtMaterialCommonService.class);
        this.smtInternalService = appBeanContext.getBean(SmtInternalService.class);
        this.panaCimCommonService = appBeanContext.getBean(PanaCimCommonService.class);
        this.smtServiceIntercept = appBeanContext.getBean(SmtServiceIntercept.class);
    }

    /**
     * Identifies this processor by the API code it handles.
     */
    @Override
    public String getProcApiName() {
        return "510";
    }

    /**
     * If validDsLpn or its callees throw, the exception leaves before the update row is filled and
     * before materialList is set.
     */
    @Override
    public void process(DevDepthDockProcessorParam x) throws Exception {
        DataRow updateIdataRow = x.getUpdateIdataRow();

        Map<String,Object> requestData = x.getRequestData();
        if(logger.isDebugEnabled())
        {
            logger.debug("PanaCim510Processor.process begin");
            logger.debug("invoke method:[PanaCim510Processor.process()],params:[{}]", CoreUtils.objectToJson(requestData));
        }

        //预设resp
        DataRow responseData = x.getResponseData();
        // Preset to error code "0", empty text and action code "0"; nothing later in this class
        // changes it, so a reply that gets past validation carries these values.
        PanacimResResult resResult = new PanacimResResult();
        resResult.setErrorCode("0");
        resResult.setErrorText("");
        resResult.setActionCode("0");
        responseData.setObject("result",resResult);

        // requestHead supplies lineCode and machineCode; requestBody.material supplies lpn,
        // prevReelId, splicedReelId and the optional p1 position block.
        Map<String,Object> requestHead = CurrencyMapUtils.getObject(requestData,"requestHead",Map.class);
        Map<String,Object> requestBody = CurrencyMapUtils.getObject(requestData,"requestBody",Map.class);
        Map<String,Object> material = CurrencyMapUtils.getObject(requestBody,"material",Map.class);
        Map<String,Object> p1 = null;
        // p1 is optional; without it posCode and posType stay null, so validDsLpn skips both the
        // position lookup and the tray or new-reel checks.
        if(material.get("p1")!=null){
            p1 = CurrencyMapUtils.getObject(material,"p1",Map.class);
        }


        //其他参数组装
        DataRow extendRow = x.getExtendRow();
        //获取站位信息
        DataRow posParam = DataRowImpl.create();
        // Positions are queried for the org_code and dev_code already in extendRow and cached
        // there as dmd_pos_datatable, which validDsLpn searches by pos_code, so this must come
        // first.
        BsUtils.setColumnCodeAndValueFromRow(posParam,extendRow,"org_code","dev_code");
        DataTable dmdPosDatatable = smtDevDepthDockCommonService.queryBsDevMdPosByDev(posParam);
        extendRow.setObject("dmd_pos_datatable",dmdPosDatatable);

        //lpn参数组装
        DataRow validataDsLpnParam = DataRowImpl.create();
        validataDsLpnParam.setObject("lpn",material.get("lpn"));
        validataDsLpnParam.setObject("line_code", requestHead.get("lineCode"));
        validataDsLpnParam.setObject("machine_code", requestHead.get("machineCode"));

        //获取站位信息
        String posCode = null;
        if(p1 != null){
            posCode = panaCimCommonService.getPosCode(p1);
        }
        validataDsLpnParam.setObject("pos_code", posCode);

        //获取机台站位类型
        String posType = null;
        if(p1 != null){
            posType = CurrencyMapUtils.getString(p1,"posType");
        }
        validataDsLpnParam.setObject("cim_pos_type", posType);
        // Step model "n" skips the line_code check and the line phase and in-production order
        // checks in validDsLpn, so mo_code falls back to the reel's last-movement mn_code.
        validataDsLpnParam.setObject("step_model", "n");

        DataRow validDsLpnRet = validDsLpn(validataDsLpnParam, extendRow);

        DataRow dsLpn = validDsLpnRet.getObject("ds_lpn", DataRow.class);
        DataRow bsLpnStockDb = validDsLpnRet.getObject("bs_lpn_stock_db", DataRow.class);
        // Org and lpn are taken from the last-movement row, not from the request, so the update
        // row carries the values stored for the reel.
        updateIdataRow.setString("org_code", dsLpn.getString("org_code"));// DS.ORG_CODE
        updateIdataRow.setString("lpn", dsLpn.getString("lpn"));// DS.LPN
        // mo_code is only present when validDsLpn got past its early return, which it takes when
        // extendRow has no pl_code.
        if(extendRow.existsAndNotEmpty("mo_code")){
            updateIdataRow.setString("mo_code",extendRow.getString("mo_code"));
        }
        // Must follow validDsLpn: the list needs bs_lpn_stock_db for the org used to look up
        // linked reels, and ds_lpn for the remaining quantity.
        setRespMaterialList(x, bsLpnStockDb, dsLpn);
    }


    /**
     * Builds materialList with the scanned reel first, then the previous reel and then the spliced
     * reel, when the request names them and their stock is found. Example: lpn A, prevReelId B,
     * splicedReelId C gives A (prev B, spliced C), B (prev empty, spliced A), C (prev A, spliced
     * empty).
     */
    private void setRespMaterialList(DevDepthDockProcessorParam x,DataRow bsLpnStockDb,DataRow dsLpn){
        Map<String,Object> requestData = x.getRequestData();
        DataRow responseData = x.getResponseData();

        Map<String,Object> requestBody = CurrencyMapUtils.getObject(requestData,"requestBody",Map.class);
        Map<String,Object> material = CurrencyMapUtils.getObject(requestBody,"material",Map.class);
        CurrencyMapUtils.getString(material,"lpn");

        List<PanacimResLpn> resMaterialList = new ArrayList<>(16);


        PanacimResLpn panacimResLpn = new PanacimResLpn();
        // The scanned reel echoes the request ids as given and always has state "0" and one detail
        // row: supplier and lot from stock, part and remaining quantity from the last movement.
        panacimResLpn.setId((String) material.get("lpn"));
        panacimResLpn.setState("0");
        panacimResLpn.setPrevReelId((String) material.get("prevReelId"));
        panacimResLpn.setSplicedReelId((String) material.get("splicedReelId"));
        List<PanacimResLpnDetail> details = new ArrayList<>(16);
        PanacimResLpnDetail detail = new PanacimResLpnDetail();
        detail.setVendor(bsLpnStockDb.getString("sup_code"));
        detail.setPart(dsLpn.getString("mtrl_code"));
        detail.setQty(String.valueOf(dsLpn.getNumeric("remain_qty")));
        detail.setLot(bsLpnStockDb.getString("lotno"));
        details.add(detail);
        panacimResLpn.setDetails(details);
        resMaterialList.add(panacimResLpn);

        // A named neighbour whose stock row is missing, so that getLpnRetInfo returns null, is
        // left out of the list without an error.
        if(material.get("prevReelId") != null){
            String prevLpn = CurrencyMapUtils.getString(material,"prevReelId");
            DataRow prevLpnParam = DataRowImpl.create();
            // Neighbours are looked up by the scanned reel's org_code together with their own lpn.
            prevLpnParam.setString("org_code",bsLpnStockDb.getString("org_code"));
            prevLpnParam.setString("lpn",prevLpn);
            DataRow prevLpnRow = getLpnRetInfo(prevLpnParam);
            if(prevLpnRow!=null){
                PanacimResLpn prevResLpn = new PanacimResLpn();
                prevResLpn.setId(prevLpn);
                prevResLpn.setState("0");
                prevResLpn.setPrevReelId("");
                prevResLpn.setSplicedReelId((String) material.get("lpn"));
                List<PanacimResLpnDetail> prevDetails = new ArrayList<>(16);
                PanacimResLpnDetail prevDetail = new PanacimResLpnDetail();
                prevDetail.setVendor(prevLpnRow.getString("sup_code"));
                prevDetail.setPart(prevLpnRow.getString("mtrl_code"));
                // A neighbour's quantity comes from getLpnRetInfo, which chooses its source by
                // location and movement status.
                prevDetail.setQty(String.valueOf(prevLpnRow.getNumeric("qty")));
                prevDetail.setLot(prevLpnRow.getString("lotno"));
                prevDetails.add(prevDetail);
                prevResLpn.setDetails(prevDetails);
                resMaterialList.add(prevResLpn);
            }
        }

        if(material.get("splicedReelId") != null){
            String spliceLpn = CurrencyMapUtils.getString(material,"splicedReelId");
            DataRow spliceLpnParam = DataRowImpl.create();
            spliceLpnParam.setString("org_code",bsLpnStockDb.getString("org_code"));
            spliceLpnParam.setString("lpn",spliceLpn);

            DataRow spliceLpnRow = getLpnRetInfo(spliceLpnParam);
            if(spliceLpnRow!=null){
                PanacimResLpn spliceResLpn = new PanacimResLpn();
                spliceResLpn.setId(spliceLpn);
                spliceResLpn.setState("0");
                spliceResLpn.setPrevReelId((String) material.get("lpn"));
                spliceResLpn.setSplicedReelId("");
                List<PanacimResLpnDetail> prevDetails = new ArrayList<>(16);
                PanacimResLpnDetail prevDetail = new PanacimResLpnDetail();
                prevDetail.setVendor(spliceLpnRow.getString("sup_code"));
                prevDetail.setPart(spliceLpnRow.getString("mtrl_code"));
                prevDetail.setQty(String.valueOf(spliceLpnRow.getNumeric("qty")));
                prevDetail.setLot(spliceLpnRow.getString("lotno"));
                prevDetails.add(prevDetail);
                spliceResLpn.setDetails(prevDetails);
                resMaterialList.add(spliceResLpn);
            }

        }

        responseData.setObject("materialList",resMaterialList);
    }


    /**
     * Returns a row with sup_code, mtrl_code, lotno and qty for a reel found by org_code and lpn,
     * or null when no stock row exists; setRespMaterialList treats null as skipping that reel.
     */
    private DataRow getLpnRetInfo(DataRow params){
        DataRow lpnRetInfo = DataRowImpl.create();

        DataRow lpnParam = DataRowImpl.create();
        lpnParam.setString("org_code", params.getString("org_code"));
        lpnParam.setString("lpn", params.getString("lpn"));
        DataRow lpnStockRow = smtDevDepthDockCommonService.getLpnStockByOrgLpn(lpnParam);

        if(lpnStockRow == null)
            return null;
        BsUtils.setColumnCodeAndValueFromRow(lpnRetInfo,lpnStockRow,"sup_code","mtrl_code","lotno");

        BigDecimal qty=null;
        // With loc_stat 1 the quantity is lpn_qty from stock; any other loc_stat reads the reel's
        // last movement. For example, loc_stat 0 with lpn_mp_stat 2 and an ld_stat 1 load row
        // gives that load row's remain_qty.
        if(lpnStockRow.getInt("loc_stat") == 1){
            qty = lpnStockRow.getNumeric("lpn_qty");
        }else {
            DataRow rsMnLpn = smtInternalService.invokeBsGetLpnLastMnInfo(params.getString("org_code"), lpnStockRow.getString("lpn_id"));
            if(rsMnLpn.getInt("lpn_mp_stat")==2){
                // Looks for a load row with ld_stat 1 for the movement's mn_inc; when none exists,
                // the movement's own remain_qty is used, as for any lpn_mp_stat other than 2.
                String ldSql = "select ld.remain_qty from mes_mo_mtrl_ld ld where ld.mn_inc =:mn_inc and ld.ld_stat=1";
                DataRow ldParam = DataRowImpl.create();
                ldParam.setObject("mn_inc", rsMnLpn.getObject("mn_inc"));
                DataRow ldQtyRow = masterDaoHelper.selectOne(ldSql,ldParam);
                if(ldQtyRow!=null){
                    qty = ldQtyRow.getNumeric("remain_qty");
                }else {
                    qty = rsMnLpn.getNumeric("remain_qty");
                }
            }else {
                qty = rsMnLpn.getNumeric("remain_qty");
            }
        }
        lpnRetInfo.setObject("qty",qty);
        return lpnRetInfo;
    }

    /**
     * 验证lpn是否可用上料
     * @param validataDsLpnParam 验证参数
     * @param extendRow 扩展参数
     * @return  <ds_lpn,bs_lpn_stock_db>
     */
    public DataRow validDsLpn(DataRow validataDsLpnParam,DataRow extendRow){
        DataRow result = DataRowImpl.create(); // ds_lpn ,bs_lpn_stock_db
        String stepModel = validataDsLpnParam.getString("step_model");
        String posCode = validataDsLpnParam.getString("pos_code");
        String cimPosType = validataDsLpnParam.getString("cim_pos_type");
        DataTable dmdPosDataTable = extendRow.getObject("dmd_pos_datatable", DataTable.class);

        // A request with line_code needs pl_code in extendRow. With neither line_code nor pl_code,
        // only the reel itself is checked and the method returns early below.
        if(validataDsLpnParam.existsAndNotEmpty("line_code") && extendRow.notExistsOrIsEmpty("pl_code")){
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1451",validataDsLpnParam.getString("line_code")));
        }

        if("y".equals(stepModel)){ // YES
            checkHelper.checkDataRow(validataDsLpnParam, "line_code", 3L);
        }
        String lpn=null;
        // An empty lpn is passed to checkHelper.checkDataRow as an explicit null column, and the
        // lpn variable stays null for the stock lookup.
        if(validataDsLpnParam.notExistsOrIsEmpty("lpn")){
            DataRow lpnParam = DataRowImpl.create();
            lpnParam.setNull("lpn");
            checkHelper.checkDataRow(lpnParam, new String[]{"lpn"}, 3L);
        }else{
            lpn = validataDsLpnParam.getString("lpn");
        }
        // The reel is found first by lpn alone; its lpn_id then fetches bs_lpn_stock, whose
        // org_code and lpn_id drive all later lookups.
        DataRow lpnStockRow = smtDevDepthDockCommonService.getLpnStockByLpn(lpn);
        if(lpnStockRow == null){
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.1321",lpn));
        }
        DataRow bsLpnStockParams = DataRowImpl.create();
        bsLpnStockParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 288971067393L);

        String orgCode = bsLpnStockDb.getString("org_code");
        String lpnId = bsLpnStockDb.getString("lpn_id");

        // The overdue check and the last-movement lookup run before the pl_code branch, so both
        // happen even on the early return.
        smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode,lpnId);

        DataRow dsLpn = smtInternalService.invokeBsGetLpnLastMnInfo(orgCode,lpnId);


        // Without a production line, the reel and stock rows are returned with no machine,
        // position or status checks, and mo_code, sub_code and pos_code are not written to
        // extendRow.
        if(extendRow.notExistsOrIsEmpty("pl_code")){
            result.setObject("ds_lpn",dsLpn);
            result.setObject("bs_lpn_stock_db",bsLpnStockDb);
            return result;
        }

        // From here a line is known, so machine_code from the request and dev_code from extendRow
        // are both required.
        if(validataDsLpnParam.notExistsOrIsEmpty("machine_code")){
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.get("column.machine_code")));
        }


        if(extendRow.notExistsOrIsEmpty("dev_code")){
            String msg = messageHelper.getAsFormat("smt.msg.1452",validataDsLpnParam.getString("line_code"), validataDsLpnParam.getString("machine_code"));
            throw new BusinessException(msg);
        }

        // 验证dslpn是否与订单匹配
        String moCode = dsLpn.getString("mn_code");
        // In step mode "y" the line must have phase_type 2, and the order in production on it must
        // equal the reel's mn_code; in any other mode mo_code stays the reel's mn_code with no
        // check.
        if("y".equals(stepModel)){ // YES
            String lineCode = validataDsLpnParam.getString("line_code");
            DataRow p = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(p, extendRow, "org_code","pl_code");
            DataRow plDb = checkHelper.checkData("bs_pl", p, 9L);
            if(plDb.getInt("phase_type") != 2){
                String errMsg =  messageHelper.getAsFormat("smt.msg.0456", lineCode, extendRow.getString("pl_code"), columnMapHelper.getColumnValueName("phase_type", plDb.getInt("phase_type")));
                throw new BusinessException(errMsg);
            }
            moCode = smtDevDepthDockCommonService.getInProduceMoCode(p);
            if(!moCode.equals(dsLpn.getString("mn_code"))){
                String errMsg =  messageHelper.getAsFormat("smt.msg.0471", dsLpn.getString("lpn"), dsLpn.getString("mn_code"), moCode);
                throw new BusinessException(errMsg);
            }
        }
        // Read later by invokeTrayCheck, invokeValidateNewLpn and process.
        extendRow.setString("mo_code",moCode);

        String subCode = null;
        // pos_code must match a row of dmd_pos_datatable, and the first match gives sub_code. On
        // no match, bs_dev is read for dmd_code only to name the org, dmd and position in the
        // error.
        if(validataDsLpnParam.existsAndNotEmpty("pos_code")) {
            Optional<DataRowImpl> curPosRowOpt = dmdPosDataTable.stream().
                    filter(e -> posCode.equals(e.getString("pos_code"))).findFirst();
            if (!curPosRowOpt.isPresent()) {
                DataRow tempRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(tempRow, extendRow, "org_code", "dev_code");
                tempRow.setString("pos_code", posCode);
                DataRow devRow = checkHelper.checkData("bs_dev", tempRow, 1L);
                tempRow.setString("dmd_code", devRow.getString("dmd_code"));
                String keyMsg = checkHelper.getColumnNameAndValue(tempRow, "org_code", "dmd_code", "pos_code");
                String msg = messageHelper.getAsFormat("smt.msg.1465", keyMsg);
                throw new BusinessException(msg);
            }
            DataRowImpl curPosRow = curPosRowOpt.get();
            subCode = curPosRow.getString("sub_code");
        }
        // Both are written even when pos_code was not given, in which case they are null;
        // invokeValidateNewLpn reads them from extendRow.
        extendRow.setString("sub_code", subCode);
        extendRow.setString("pos_code", posCode);

        // DS.LPN_MP_STAT = 2,表示成盘状态
        int lpnMpStat = dsLpn.getInt("lpn_mp_stat");
        DataRow validateLpnRet = null;
        // Checks below run only when the request gave both pos_code and cim_pos_type. Status 2
        // requires cim_pos_type "1" plus a tray check; status 1 runs the tray check for "1" and
        // new-reel validation for any other type, so status 1 with type "2" calls
        // invokeValidateNewLpn; any other status fails.
        if(lpnMpStat == 2){ //成盘状态
            if(validataDsLpnParam.existsAndNotEmpty("pos_code") && validataDsLpnParam.existsAndNotEmpty("cim_pos_type")) {
                if(!"1".equals(cimPosType)){
                    String errMsg = messageHelper.getAsFormat("smt.msg.0457", lpn, dsLpn.getString("dev_code"), dsLpn.getString("pos_code"));
                    throw new BusinessException(errMsg);
                }
                this.invokeTrayCheck(dsLpn,extendRow);
            }
        }else if(lpnMpStat == 1){
            if(validataDsLpnParam.existsAndNotEmpty("pos_code") && validataDsLpnParam.existsAndNotEmpty("cim_pos_type")){
                if("1".equals(cimPosType)){ // 托盘站位 校验托盘
                    this.invokeTrayCheck(dsLpn, extendRow);
                }else{
                    validateLpnRet = this.invokeValidateNewLpn(dsLpn, extendRow);
                }
            }
        }else{
            String errMsg = checkHelper.getColumnStatNotOptMsg(dsLpn, "lpn", "lpn_mp_stat");
            throw new BusinessException(errMsg);
        }
        result.setObject("ds_lpn", dsLpn);
        result.setObject("bs_lpn_stock_db",bsLpnStockDb);
        return result;
    }

    /**
     * 验证新盘
     *
     * @param dsLpn 料盘信息
     */
    private DataRow invokeValidateNewLpn(DataRow dsLpn, DataRow extendRow) {
        // Copies org, line, order, device, sub-position and position from extendRow, so it depends
        // on validDsLpn having written mo_code, sub_code and pos_code first; the reel's mn_inc is
        // sent as old_lpn_mn_inc.
        DataRow lpnValidParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(lpnValidParam, extendRow,"org_code", "pl_code", "mo_code", "dev_code", "sub_code", "pos_code");
        lpnValidParam.setString("new_lpn", dsLpn.getString("lpn"));
        lpnValidParam.setObject("old_lpn_mn_inc", dsLpn.getObject("mn_inc"));
        lpnValidParam.setString("sku_code", dsLpn.getString("sku_code"));
        lpnValidParam.setString("is_validate_binded_feeder", "n");
        DataRow retRow = smtMaterialCommonService.smtMtrlFillUpValidateNewLpn(lpnValidParam);
        return retRow;
    }

    /**
     * 托盘验证
     *
     * @param dsLpn 料盘信息
     */
    private void invokeTrayCheck(DataRow dsLpn, DataRow extendRow) {
        // Sends the reel's lpn as lpn_qrcode, with mo_code and dev_code from extendRow and
        // org_code from the movement row; the called service's result is not used.
        String moCode = extendRow.getString("mo_code");
        String devCode = extendRow.getString("dev_code");
        DataRow trayParam = DataRowImpl.create();
        trayParam.setString("org_code", dsLpn.getString("org_code"));
        trayParam.setString("mo_code", moCode);
        trayParam.setString("pl_code", extendRow.getString("pl_code"));
        trayParam.setString("dev_code", devCode);
        trayParam.setString("lpn_qrcode", dsLpn.getString("lpn"));
        smtMaterialCommonService.smtTrayFeedingValidateLpn(trayParam);
    }

    /**
     * Returns the given row unchanged; this processor adds nothing to it.
     */
    @Override
    public DataRow refreshSmtIdata(DataRow smtIdataRow) {
        return smtIdataRow;
    }

    /**
     * Passes the prepared response row through the after-dock intercept via
     * checkHelper.checkCustomInterfaceCall and returns that same row object.
     */
    @Override
    public DataRow getRespMsg(DevDepthDockProcessorParam x){
        DataRow result = x.getResponseData();
        checkHelper.checkCustomInterfaceCall(() ->
                smtServiceIntercept.smtDevDepthDockAfterForApi(2, x, result)
        );
        return result;
    }
}
