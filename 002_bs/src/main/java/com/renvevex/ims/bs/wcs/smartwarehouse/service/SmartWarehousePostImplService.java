/*
 * Routes smart-warehouse requests to an implementation chosen by the device's swh_dmd_brand. Each
 * public operation checks its required keys and runs checkSwhDevCode. That method copies the
 * device record's API and model fields into the params row, so it must run before
 * getSmartWarehousePostImpl, which reads swh_dmd_brand. The call is then forwarded, and the result
 * goes through WcsUtils.throwWcsException before being returned. batchTakeOut also splits storage
 * locations by device and merges the per-device results into one row.
 */
package com.renvevex.ims.bs.wcs.smartwarehouse.service;

import com.renvevex.ims.bs.wcs.smartwarehouse.zku.service.ZkuSmartWarehousePostImplService;
import com.renvevex.ims.bs.wcs.util.WcsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SmartWarehousePostImplService extends BaseSmartWarehousePostService {
    
    @Override
    public DataRow batchTakeOut(DataRow params, DataTable dsStoreloc) {
        checkHelper.checkParams(params, new String[]{ "org_code" }, 3L);
        dsStoreloc.forEach(drStoreloc -> checkHelper.checkParams(drStoreloc, new String[]{ "swh_queue_inc", "swh_dev_code", "storeloc_code", "lpn" }, 3L));
        DataRow result = new DataRowImpl();
        // Groups locations by device code; for example, rows on devices A, A and B form two
        // groups, one holding two rows and one holding one, and each group becomes a separate
        // downstream call.
        Map<String, List<DataRowImpl>> swhDevGroup = (Map) dsStoreloc.stream().collect(Collectors.groupingBy(drStoreloc -> drStoreloc.getString("swh_dev_code")));
        // One params row is shared by every group; each iteration overwrites swh_dev_code and
        // reloads that device's fields before dispatching.
        DataRow apiParams = new DataRowImpl();
        apiParams.addAll(params);
        StringBuilder errorBuilder = new StringBuilder();

        swhDevGroup.forEach((swhDevCode, swhStorelocList) -> {
            apiParams.setString("swh_dev_code", swhDevCode);
            checkSwhDevCode(apiParams);
            DataRow apiResult = new DataRowImpl();
            DataTable swhStorelocGroup = new DataTable();
            swhStorelocGroup.addRows(swhStorelocList);
            apiResult = getSmartWarehousePostImpl(apiParams).batchTakeOut(apiParams, swhStorelocGroup);
            // A group counts as failed only when result_status is present and not 1; a missing
            // status is taken as success. Failure messages are collected one per line.
            if(apiResult.exists("result_status") && 1 != apiResult.getInt("result_status")) {
                errorBuilder.append(apiResult.getString("result_msg")).append("\n");
            }
            // Every group's result, failed or not, is merged into the same result row, in the
            // iteration order of the map.
            result.addAll(apiResult);
        });

        // If any group failed, the merged row gets status 2 and the combined messages before it is
        // passed to throwWcsException.
        if(errorBuilder.length() > 0) {
            result.setString("error_msg",errorBuilder.toString());
            result.setInt("result_status",2);
        }
        WcsUtils.throwWcsException(result);
        return result;
    }

    @Override
    public DataRow singleTakeOut(DataRow params) {
        checkHelper.checkParams(params, new String[]{ "org_code", "swh_dev_code" }, 3L);
        checkSwhDevCode(params);
        DataRow result = getSmartWarehousePostImpl(params).singleTakeOut(params);
        WcsUtils.throwWcsException(result);
        return result ;
    }

    @Override
    public DataRow alarm(DataRow params) {
        checkHelper.checkParams(params, new String[]{ "org_code", "swh_dev_code" }, 3L);
        checkSwhDevCode(params);
        DataRow result = getSmartWarehousePostImpl(params).alarm(params);
        WcsUtils.throwWcsException(result);
        return result ;
    }

    @Override
    public DataRow testConnect(DataRow params) {
        checkHelper.checkParams(params, new String[]{ "org_code", "swh_dev_code" }, 3L);
        checkSwhDevCode(params);
        DataRow result = getSmartWarehousePostImpl(params).testConnect(params);
        WcsUtils.throwWcsException(result);
        return result ;
    }

    @Override
    public DataRow queryStorelocStatus(DataRow params) {
        checkHelper.checkParams(params, new String[]{ "org_code", "swh_dev_code" }, 3L);
        checkSwhDevCode(params);
        DataRow result = getSmartWarehousePostImpl(params).queryStorelocStatus(params);
        WcsUtils.throwWcsException(result);
        return result ;
    }

    /**
     * Requires brand and type in params, which checkSwhDevCode supplies, and selects the
     * implementation by brand.
     */
    protected SmartWarehousePostInterface getSmartWarehousePostImpl(DataRow params) {
        checkHelper.checkParams(params, new String[]{ "swh_dmd_brand", "swh_dmd_type" }, 3L);
        checkHelper.checkStat(params, "swh_dev_code", "swh_dmd_type", 5);
        int swhDmdBrand = params.getInt("swh_dmd_brand");
        SmartWarehousePostInterface implService = null;

        // Brand 1 uses the ZkuSmartWarehousePostImplService bean; brand 0 asks bsServiceIntercept
        // for another implementation. Any other brand, or a null result from that hook, raises
        // SystemException with message bs.msg.1144.
        if (1 == swhDmdBrand) {
            implService = (SmartWarehousePostInterface) appBeanContext.getBean(ZkuSmartWarehousePostImplService.class);
        } else if (0 == swhDmdBrand) {
            SmartWarehousePostInterface otherImplService = bsServiceIntercept.getOtherSmartWarehousePostImpl(params);
            if (otherImplService == null) {
                throw new SystemException(messageHelper.getAsFormat("bs.msg.1144", new Object[]{columnMapHelper.getColumnValueName("swh_dmd_brand", swhDmdBrand), columnMapHelper.getColumnValueName("swh_dmd_type", 5)}));
            }
            implService = otherImplService;
        } else {
            throw new SystemException(messageHelper.getAsFormat("bs.msg.1144", new Object[]{columnMapHelper.getColumnValueName("swh_dmd_brand", swhDmdBrand), columnMapHelper.getColumnValueName("swh_dmd_type", 5)}));
        }
        return implService;
    }
    /**
     * Validates the organisation and device records and copies the device's name, API URL and key,
     * and model fields into params for later dispatch.
     */
    private void checkSwhDevCode(DataRow params) {
        //校验智能仓信息
        checkHelper.checkParams(params, new String[]{"org_code", "swh_dev_code"}, 3L);
        //校验企业信息
        checkHelper.checkData("ims_org", params, 9L);
        //校验智能仓设备信息
        DataRow drSwhDev = checkHelper.checkData("bs_swh_dev", params, 18441L);
        params.addAll(drSwhDev, new String[]{"swh_dev_name", "swhapi_url", "swhapi_key", "swh_dmd_code", "swh_dmd_name", "swh_dmd_brand", "swh_dmd_type"});
    }
}
