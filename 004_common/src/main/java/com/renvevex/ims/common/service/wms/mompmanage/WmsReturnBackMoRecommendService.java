/*
 * Adapts the shared recommendation flow of BaseWmsRecommendService to rework work orders by
 * overriding its hooks: the required keys, the material-power parameter key, the row key, the
 * rule-API interception, the work-order check and the source of the material table. recommend only
 * wraps the base call with timing logs.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.List;

/**
 * 返工类工单推荐
 */
public class WmsReturnBackMoRecommendService extends BaseWmsRecommendService {

    @Override
    public DataRow recommend(DataRow checkParams) {
        logger.debug("------RECOMMEND：返工类工单start - recommend参数如下：{}", checkParams);
        long time1 = System.currentTimeMillis();
        // Elapsed milliseconds are measured around the base call alone and logged at debug level.
        DataRow recommendResult = super.recommend(checkParams);
        long time2 = System.currentTimeMillis();
        logger.debug("------RECOMMEND：返工类工单end ，耗时：{}。", time2 - time1);
        return recommendResult;
    }

    @Override
    public String getCheckUserMtrlPowerParamsKey() {
        return "check_user_mtrl_power_for_mo_mp_return_back";
    }

    @Override
    protected void recommendBefore(DataRow checkParams) {
        checkHelper.checkParams(checkParams, new String[]{"recommend_type", "org_code", "mo_code", "mtrl_code", "main_code"}, 5L);
    }

    @Override
    protected String getMoMtrlSkuLotnoRowKey() {
        return "_mn_mtrl_row_key_";
    }

    @Override
    protected void executeWmsFlRuleApi(DataRow checkParams) {
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsFlRuleForRwMoApi(checkParams));
    }

    @Override
    protected DataRow checkDataBsMo(DataRow params) {
        DataRow bsMoRow;
        // A caller may pass an already loaded bs_mo_row to skip the database lookup; the same
        // state checks run on it either way.
        if (params.notExistsOrIsEmpty("bs_mo_row")) {
            bsMoRow = checkHelper.checkData("bs_mo", params, CoreUtils.bitOr(1L, BsCheckType.BsMo.NOTNEED_INCLUDE_POS));
        } else {
            bsMoRow = params.getObject("bs_mo_row", DataRow.class);
        }
        checkHelper.checkStatNot(bsMoRow, "mo_code", "phase_type", 3);
        checkHelper.checkStat(bsMoRow, "mo_code", "mo_type", new int[]{2, 1});
        // phase_type is copied onto params so that it travels with them into the rest of the base
        // flow.
        params.setInt("phase_type", bsMoRow.getInt("phase_type"));
        return bsMoRow;
    }

    @Override
    public DataRow recommendCommon(DataRow params) {
        // mo_grp is removed before delegating, so the base flow never receives a group value from
        // the caller.
        params.remove("mo_grp");
        return super.recommendCommon(params);
    }

    @Override
    protected List<DataRowImpl> getMoMtrlSkuLotnoTable(DataRow params) {
        return wmsMnMpCountService.getMnMtrlTable(params);
    }
}
