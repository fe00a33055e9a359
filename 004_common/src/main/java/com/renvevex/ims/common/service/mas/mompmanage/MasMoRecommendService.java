/*
 * Adapts the shared recommendation flow of BaseWmsRecommendService to mas orders by overriding its
 * hooks. It requires order, material and location keys before recommending and accepts only orders
 * whose phase_type is 5. It fetches the material and lot table through MasMoCountService and sends
 * the fl rule call to MasServiceIntercept. recommend runs the base flow unchanged and adds timing
 * logs around it.
 */
package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.BaseWmsRecommendService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 领料推荐
 */
public class MasMoRecommendService extends BaseWmsRecommendService {
    /**
     * Supplies the rows returned by getMoMtrlSkuLotnoTable.
     */
    @Autowired
    private MasMoCountService masMoCountService;
    /**
     * Custom hook called by executeWmsFlRuleApi, wrapped in checkCustomInterfaceCall.
     */
    @Autowired
    protected MasServiceIntercept masServiceIntercept;

    /**
     * Logs the input and the elapsed milliseconds at debug level around the unchanged base call.
     */
    @Override
    public DataRow recommend(DataRow checkParams) {
        logger.debug("------RECOMMEND：机加类工单start - recommend参数如下：{}", checkParams);
        long time1 = System.currentTimeMillis();
        DataRow result = super.recommend(checkParams);
        long time2 = System.currentTimeMillis();
        logger.debug("------RECOMMEND：机加类工单end ，耗时：{}。", (time2 - time1));
        return result;
    }

    @Override
    public String getCheckUserMtrlPowerParamsKey() {
        return "check_user_mtrl_power_for_mas_mo_mp_universal";
    }

    @Override
    protected void recommendBefore(DataRow checkParams) {
        // recommend_type and the org, mo, mtrl, main, dev and wp codes are checked at level 5
        // before recommendation starts.
        checkHelper.checkParams(checkParams, new String[]{
                "recommend_type",
                "org_code",
                "mo_code",
                "mtrl_code",
                "main_code",
                "dev_code",
                "wp_code",
        }, 5);
    }

    @Override
    protected String getMoMtrlSkuLotnoRowKey() {
        return "_bs_mo_mtrlloc_row_key_";
    }

    @Override
    protected void executeWmsFlRuleApi(DataRow checkParams) {
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoFlRuleForApi(checkParams));
    }

    @Override
    protected DataRow checkDataBsMo(DataRow params) {
        // Fails unless the order's phase_type is 5. It then writes phase_type 5 into params, so
        // later steps read it from there.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
        checkHelper.checkStat(bsMoRow, "mo_code", "phase_type", 5);
        params.setInt("phase_type", 5);
        return bsMoRow;
    }

    @Override
    protected List<DataRowImpl> getMoMtrlSkuLotnoTable(DataRow params) {
        int recommendType = checkHelper.checkParamsAndGetValue(params, "recommend_type", 5, Integer.class);
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        // For recommend_type 2, pos_code and dev_code are removed from a copy so they do not
        // narrow the lookup; the caller's params keep them.
        if (2 == recommendType) {
            checkParams.remove(new String[]{"pos_code", "dev_code"});
        }
        return masMoCountService.getMoMtrllocAndLotnoTable(checkParams);
    }

    @Override
    protected boolean compareCurSelectRow(DataRow params, DataRowImpl row) {
        // Matches only when all five codes agree. For example, rows that differ only in dev_code
        // do not match, even for recommend_type 2.
        String[] strs = {"mo_code", "mtrl_code", "main_code", "dev_code", "wp_code"};
        return BsUtils.getKey(params, strs).equals(BsUtils.getKey(row, strs));
    }

}
