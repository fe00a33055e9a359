/*
 * Adapts the shared recommendation flow of BaseWmsRecommendService to trial-produce MOs by
 * overriding its hooks. It requires five input keys, checks the MO's phase_type against 3 before
 * the phase type is copied into params, and uses its own user-material power key and row key. It
 * drops mo_grp before the common step, runs the trial-produce rule interface, and reads MO
 * material rows from wmsMnMpCountService.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.List;

/**
 *
 * 试产类工单补退料/拣料推荐
 */
public class WmsTrialProduceMoRecommendService extends BaseWmsRecommendService {

    /**
     * 试产类工单补退料/拣料推荐
     */
    @Override
    public DataRow recommend(DataRow checkParams) {
        logger.debug("------RECOMMEND：试产类工单start - recommend参数如下：{}", checkParams);
        // The time is measured around the whole super.recommend call, and the elapsed milliseconds
        // are logged at debug level.
        long time1 = System.currentTimeMillis();
        DataRow result = super.recommend(checkParams);
        long time2 = System.currentTimeMillis();
        logger.debug("------RECOMMEND：试产类工单end ，耗时：{}。", (time2-time1));
        return result;
    }

    @Override
    public String getCheckUserMtrlPowerParamsKey() {
        return "check_user_mtrl_power_for_mo_mp_trial_produce";
    }

    /**
     * 加工补退料统一校验进入
     */
    @Override
    protected void recommendBefore(DataRow checkParams) {
        //校验参数是否存在
        checkHelper.checkParams(checkParams,
                new String[]{"recommend_type", "org_code", "mo_code", "mtrl_code", "main_code"},
                5L);
    }

    /**
     * 用于加工补退料拆分 预占工单物料时的rowKey,防止重复调用in来进行使用
     */
    @Override
    protected String getMoMtrlSkuLotnoRowKey() {
        return "_mn_mtrl_row_key_";
    }

    @Override
    protected void executeWmsFlRuleApi(DataRow checkParams) {
        // The rule interface call is wrapped by checkCustomInterfaceCall rather than invoked
        // directly.
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsFlRuleForScMoApi(checkParams));
    }

    @Override
    protected DataRow checkDataBsMo(DataRow params) {
        DataRow bsMoRow;
        // A preloaded bs_mo_row is reused when present. Otherwise the MO is loaded with check
        // flags 1L combined with NOTNEED_INCLUDE_POS.
        if (params.notExistsOrIsEmpty("bs_mo_row")) {
            bsMoRow = checkHelper.checkData("bs_mo", params, CoreUtils.bitOr(1L, BsCheckType.BsMo.NOTNEED_INCLUDE_POS));
        } else {
            bsMoRow = params.getObject("bs_mo_row", DataRow.class);
        }
        checkHelper.checkStatNot(bsMoRow, "mo_code", "phase_type", 3);
        // The MO's phase_type is copied into params so later steps can read it without reloading
        // the MO.
        params.setInt("phase_type", bsMoRow.getInt("phase_type"));

        return bsMoRow;
    }

    @Override
    public DataRow recommendCommon(DataRow params) {
        // mo_grp is removed from the caller's params before the common recommendation runs.
        params.remove("mo_grp");
        return super.recommendCommon(params);
    }
    @Override
    protected List<DataRowImpl> getMoMtrlSkuLotnoTable(DataRow params) {
        return wmsMnMpCountService.getMnMtrlTable(params);
    }
}
