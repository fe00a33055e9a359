/*
 * Checks shelf requests and forwards each one to a vendor implementation of
 * InductShelfPostInterface, chosen from the row's swh_dmd_brand. Most public methods follow one
 * path: checkParams on the required keys, then checkSwhDevCode, then getInductShelfPostImpl, then
 * the vendor call, and finally WcsUtils.throwWcsException on the returned row before it is handed
 * back. The take-out methods instead split the location rows by device and gather the errors from
 * every device in one StringBuilder. The send methods and showShelfWarningInfoTableAction return
 * or act without passing a result to throwWcsException.
 */
package com.renvevex.ims.bs.wcs.inductshelf.service;

import com.renvevex.ims.bs.wcs.inductshelf.noc.service.NocInductShelfPostImplService;
import com.renvevex.ims.bs.wcs.inductshelf.ruiwei.service.RuiweiInductShelfPostImplService;
import com.renvevex.ims.bs.wcs.util.WcsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.pda.util.PdaHtmlVo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class InductShelfPostImplService extends BaseInductShelfPostService {
    @Override
    public DataRow userAndShelfBind(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code"},3L);
        checkSwhDevCode(params);
        // An absent or empty user_code falls back to the logged-in user's code from requestHelper
        // before the bind is sent.
        if (params.notExistsOrIsEmpty("user_code")) {
            params.setString("user_code",requestHelper.getUser().getUserCode());
        }
        DataRow result = getInductShelfPostImpl(params).userAndShelfBind(params);
        WcsUtils.throwWcsException(result);
        return result;
    }

    @Override
    public DataRow putIn(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code","swh_queue_inc","lpn"},3L);
        checkSwhDevCode(params);
        // Loads the bs_lpn_stock row for this request and copies its material, quantity, dc, lot
        // and supplier fields onto params, so the vendor call receives them.
        DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock",params,1L);
        params.addAll(drLpnStock,new String[]{"mtrl_code","lpn_qty","dc","lotno","sup_code"});
        DataRow result = getInductShelfPostImpl(params).putIn(params);
        WcsUtils.throwWcsException(result);
        return result;
    }

    @Override
    public DataRow cancelPutIn(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code","swh_queue_inc"},3L);
        checkSwhDevCode(params);
        DataRow result = getInductShelfPostImpl(params).cancelPutIn(params);
        WcsUtils.throwWcsException(result);
        return result;
    }

    @Override
    public DataRow takeOutForMp(DataRow params, DataTable dsStoreloc) {
        checkHelper.checkParams(params,new String[]{"org_code"},3L);
        // Each location row must carry its own swh_dev_code, because that key decides which
        // device, and so which vendor, handles the row.
        dsStoreloc.forEach(drStoreloc -> checkHelper.checkParams(drStoreloc,new String[]{"swh_dev_code","storeloc_code","swh_loc_no","lpn"},3L));
        DataRow result = new DataRowImpl();
        // Example: rows for devices A, A and B form two groups, so the vendor is called twice,
        // once with two rows and once with one; groupingBy gives no fixed order between the
        // groups.
        Map<String, List<DataRowImpl>> swhDevGroup = (Map) dsStoreloc.stream().collect(Collectors.groupingBy(drStoreloc -> drStoreloc.getString("swh_dev_code")));
        //分组取
        DataRow apiParams = new DataRowImpl();
        // One apiParams row is reused for every group and only swh_dev_code is reset on each pass,
        // so any other key set on it during one group is still there for the next.
        apiParams.addAll(params);
        StringBuilder errorBuilder = new StringBuilder();
        swhDevGroup.forEach((swhDevCode,swhStorelocList)->{
            apiParams.setString("swh_dev_code",swhDevCode);
            checkSwhDevCode(apiParams);
            DataTable swhStorelocTable = new DataTable();
            swhStorelocTable.addRows(swhStorelocList);
            // The shared errorBuilder lets every device add messages, and it is read only after
            // all groups have run.
            DataRow apiResult = getInductShelfPostImpl(apiParams).takeOutForMpAction(apiParams,swhStorelocTable,errorBuilder);
            // The result keys from each device are merged into one combined result row.
            result.addAll(apiResult);
        });
        // Any collected error marks the combined result with status 2 and the joined message
        // before it goes to throwWcsException.
        if (errorBuilder.length()>0){
            result.setString("error_msg",errorBuilder.toString());
            result.setInt("result_status",2);
        }
        WcsUtils.throwWcsException(result);
        return result;
    }

    @Override
    public DataRow cancelTakeOutForMp(DataRow params, DataTable dsStoreloc) {
        checkHelper.checkParams(params,new String[]{"org_code"},3L);
        dsStoreloc.forEach(drStoreloc -> checkHelper.checkParams(drStoreloc,new String[]{"swh_dev_code","storeloc_code","swh_loc_no","lpn"},3L));
        DataRow result = new DataRowImpl();
        // Uses the same per-device split as takeOutForMp, but dispatches to
        // cancelTakeOutForMpAction.
        Map<String, List<DataRowImpl>> swhDevGroup = (Map) dsStoreloc.stream().collect(Collectors.groupingBy(drStoreloc -> drStoreloc.getString("swh_dev_code")));
        //分组取
        DataRow apiParams = new DataRowImpl();
        apiParams.addAll(params);
        StringBuilder errorBuilder = new StringBuilder();
        swhDevGroup.forEach((swhDevCode,swhStorelocList)->{
            apiParams.setString("swh_dev_code",swhDevCode);
            checkSwhDevCode(apiParams);
            DataTable swhStorelocTable = new DataTable();
            swhStorelocTable.addRows(swhStorelocList);
            DataRow apiResult = getInductShelfPostImpl(apiParams).cancelTakeOutForMpAction(apiParams,swhStorelocTable,errorBuilder);
            result.addAll(apiResult);
        });
        if (errorBuilder.length()>0){
            result.setString("error_msg",errorBuilder.toString());
            result.setInt("result_status",2);
        }
        WcsUtils.throwWcsException(result);
        return result;
    }

    @Override
    public DataRow alarm(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code"},3L);
        checkSwhDevCode(params);
        DataRow result = getInductShelfPostImpl(params).alarm(params);
        WcsUtils.throwWcsException(result);
        return result;
    }

    @Override
    public DataRow cancelAlarm(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code"},3L);
        checkSwhDevCode(params);
        DataRow result = getInductShelfPostImpl(params).cancelAlarm(params);
        WcsUtils.throwWcsException(result);
        return result;
    }

    @Override
    public DataRow enableVoice(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code"},3L);
        checkSwhDevCode(params);
        DataRow result = getInductShelfPostImpl(params).enableVoice(params);
        WcsUtils.throwWcsException(result);
        return result;
    }

    @Override
    public DataRow disableVoice(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code"},3L);
        checkSwhDevCode(params);
        DataRow result = getInductShelfPostImpl(params).disableVoice(params);
        WcsUtils.throwWcsException(result);
        return result;
    }

    @Override
    public DataRow testConnect(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code"},3L);
        checkSwhDevCode(params);
        DataRow result = getInductShelfPostImpl(params).testConnect(params);
        WcsUtils.throwWcsException(result);
        return result;
    }

    @Override
    public DataRow queryStorelocStatus(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code"},3L);
        checkSwhDevCode(params);
        DataRow result = getInductShelfPostImpl(params).queryStorelocStatus(params);
        WcsUtils.throwWcsException(result);
        return result;
    }

    @Override
    public DataRow cleanShelfStoreloc(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code"},3L);
        checkSwhDevCode(params);
        DataRow result = getInductShelfPostImpl(params).cleanShelfStoreloc(params);
        WcsUtils.throwWcsException(result);
        return result;
    }

    protected InductShelfPostInterface getInductShelfPostImpl(DataRow params) {
        // swh_dmd_brand and swh_dmd_type are not among the public methods' own required keys, and
        // every caller runs checkSwhDevCode on the same row just before this.
        checkHelper.checkParams(params,new String[]{"swh_dmd_brand","swh_dmd_type"},3L);
        // checkStat is given type 4, the same type that the bs.msg.1144 messages below name.
        checkHelper.checkStat(params,"swh_dev_code","swh_dmd_type",4);
        // choose the vendor implementation by shelf brand; brand 0 is resolved by the intercept
        InductShelfPostInterface implService = null;
        int swhDmdBrand = params.getInt("swh_dmd_brand");
        if (5==swhDmdBrand) {
            implService = appBeanContext.getBean(RuiweiInductShelfPostImplService.class);
        }else if (4 == swhDmdBrand) {
            implService = appBeanContext.getBean(NocInductShelfPostImplService.class);
        }else if(0 == swhDmdBrand){
            // A null from the intercept is treated like an unknown brand and raises the same
            // bs.msg.1144 error.
            InductShelfPostInterface otherImplService = bsServiceIntercept.getOtherInductShelfPostImpl(params);
            if (otherImplService == null) {
                throw new SystemException(messageHelper.getAsFormat("bs.msg.1144",columnMapHelper.getColumnValueName("swh_dmd_brand",swhDmdBrand),columnMapHelper.getColumnValueName("swh_dmd_type",4)));
            }
            implService = otherImplService;
        }else{
            // Any brand other than 5, 4 or 0 is rejected, and the message shows the brand's
            // display name and the display name of type 4.
            throw new SystemException(messageHelper.getAsFormat("bs.msg.1144",columnMapHelper.getColumnValueName("swh_dmd_brand",swhDmdBrand),columnMapHelper.getColumnValueName("swh_dmd_type",4)));
        }
        return implService;
    }

    /**
     * Single point through which every public method here checks the device, delegating to the
     * inherited checkSwhDevCodeBase.
     */
    private void checkSwhDevCode(DataRow params) {
        checkSwhDevCodeBase(params);
    }

    @Override
    public void sendUserShelfBindAction(DataRow params) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code"},3L);
        checkSwhDevCode(params);
        if (params.notExistsOrIsEmpty("user_code")) {
            params.setString("user_code",requestHelper.getUser().getUserCode());
        }
        // Unlike userAndShelfBind, this returns nothing and no result is checked.
        getInductShelfPostImpl(params).sendUserShelfBindAction(params);
    }

    @Override
    public DataRow sendShelfPutInAction(DataRow params, DataRow queueParams) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code","swh_queue_inc","lpn"},3L);
        checkSwhDevCode(params);
        DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock",params,1L);
        params.addAll(drLpnStock,new String[]{"mtrl_code","lpn_qty","dc","lotno","sup_code"});
        // Does the same stock enrichment as putIn, but queueParams passes through unchanged and
        // the vendor's row is returned without the throwWcsException check.
        return getInductShelfPostImpl(params).sendShelfPutInAction(params, queueParams);
    }

    @Override
    public void showShelfWarningInfoTableAction(DataRow params, PdaHtmlVo vo) {
        checkHelper.checkParams(params,new String[]{"org_code","swh_dev_code"},3L);
        // Works on a new row filled from params, so keys set by the checks or the vendor calls go
        // onto apiParams and not onto the caller's row.
        DataRow apiParams = DataRowImpl.create().addAll(params);
        checkSwhDevCode(apiParams);
        // The vendor is resolved twice on the same row: enterCancelWarningMode runs first and its
        // returned row is discarded, then the table is rendered into vo.
        getInductShelfPostImpl(apiParams).enterCancelWarningMode(apiParams);
        getInductShelfPostImpl(apiParams).showShelfWarningInfoTableAction(apiParams,vo);
    }
}
