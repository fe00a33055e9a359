/*
 * Turns off the light of one storage location, in a master transaction, when the caller names it
 * in light_off_storeloc_code. The location is validated in bs_storeloc, and its swh_dmd_type picks
 * the device. Type 0 with the tower strategy on clears the location through the tower service.
 * Type 1 with the light-shelf strategy on turns the shelf light off through the device API. A
 * missing type or type 4 ends the call with no action.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.bs.wcs.smarttower.service.SmartTowerPostImplService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Wms Mo加料业务处理服务：针对智能中心库行配套服务
 */
public class WmsMoMpForSwhDevCommonService extends BaseService {

    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private WmsSwhDevApiService wmsSwhDevApiService;
    /**
     * Tower client called only for type 0 locations.
     */
    @Autowired
    private SmartTowerPostImplService smartTowerPostImplService;

    /**
     * 保存：查看当前LPN所在库位的智能设备，关灯
     *
     * @param params 参数
     */
    @MasterTransactional
    public void saveByLightOffOneStoreloc(DataRow params) {
        //关灯库位代码为空则不处理
        if (params.notExistsOrIsEmpty("light_off_storeloc_code")) {
            // No location named means nothing to turn off, so the call is a no-op.
            return ;
        }
        // 查询库位信息，根据库位信息，判断是否启用智能货架或者智能料塔，再去关灯
        String lightOffLpnId = params.getString("light_off_lpn_id");
        String lightOffStorelocCode = params.getString("light_off_storeloc_code");
        String lightOffStoreCode = params.getString("light_off_store_code");
        DataRow lpnRow = DataRowImpl.create();
        lpnRow.setString("lpn_id", lightOffLpnId);

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("storeloc_code", lightOffStorelocCode);
        checkParams.setString("store_code", lightOffStoreCode);
        // The location is looked up by organisation, store and location code, using check type 1.
        DataRow bsStorelocRow = checkHelper.checkData("bs_storeloc", checkParams, 1L);
        // Locations with no device type have no light to turn off.
        if (bsStorelocRow.notExistsOrIsEmpty("swh_dmd_type")) {
            return ;
        }
        if (4 == bsStorelocRow.getInt("swh_dmd_type")) {
            return ;
        }
        // 料塔
        if (0 == bsStorelocRow.getInt("swh_dmd_type") &&
                wmsStrategyService.isUsedTowerByStrategy(params, params.getString("org_code"))) {
            // swh_dev_code is copied only when not blank, then the tower is asked to clear this
            // single location.
            BsUtils.copyNotBlankValue(bsStorelocRow, checkParams, "swh_dev_code");
            DataRow drResult = smartTowerPostImplService.cleanSingleStorelocHaveMtrl(checkParams);
            // Any status other than 1 is raised as a BusinessException carrying the service's own
            // result_msg.
            if (1 != drResult.getInt("result_status")) {
                throw new BusinessException(drResult.getString("result_msg"));
            }
        }
        // 智能中心库
        if (5 == bsStorelocRow.getInt("swh_dmd_type") &&
                wmsStrategyService.isUsedSmartCenterStoreByStrategy(params, params.getString("org_code"))) {

        }
        // 智能货架
        if (1 == bsStorelocRow.getInt("swh_dmd_type") &&
                wmsStrategyService.isUsedLightShelfByStrategy(params, params.getString("org_code"))) {

            //智能货架库位关灯
            wmsSwhDevApiService.lightOffShelfStorelocOne(checkParams);

        }
    }


}
