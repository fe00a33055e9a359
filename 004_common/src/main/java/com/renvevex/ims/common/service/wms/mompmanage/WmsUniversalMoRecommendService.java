/*
 * Fits the shared recommendation flow to universal work orders by overriding its hooks. recommend
 * only wraps the base flow with timing logs. The hooks set the required parameters, the user-power
 * config key and the row key. They also wrap the custom rule API call, look up the work order,
 * fetch its material location and lot table, and match the current row by a five-field key.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 通用类工单的备料推荐实现类
 */
public class WmsUniversalMoRecommendService extends BaseWmsRecommendService {

    @Autowired
    private WmsUniversalMoCountService wmsUniversalMoCountService;

    @Override
    public DataRow recommend(DataRow checkParams) {
        logger.debug("------RECOMMEND：通用类工单start - recommend参数如下：{}", checkParams);
        // Elapsed milliseconds around the base flow are logged at debug level.
        long time1 = System.currentTimeMillis();
        DataRow result = super.recommend(checkParams);
        long time2 = System.currentTimeMillis();
        logger.debug("------RECOMMEND：通用类工单end ，耗时：{}。", (time2 - time1));
        return result;
    }

    @Override
    public String getCheckUserMtrlPowerParamsKey() {
        return "check_user_mtrl_power_for_mo_mp_universal";
    }

    @Override
    protected void recommendBefore(DataRow checkParams) {
        // Required here: recommend_type, org and work order, material, main code, device and work
        // position.
        checkHelper.checkParams(checkParams, new String[]{"recommend_type", "org_code", "mo_code", "mtrl_code", "main_code", "dev_code", "wp_code"}, 5l);
    }

    @Override
    protected String getMoMtrlSkuLotnoRowKey() {
        return "_bs_mo_mtrlloc_row_key_";
    }

    @Override
    protected void executeWmsFlRuleApi(DataRow checkParams) {
        // The rule call is passed as a lambda to checkCustomInterfaceCall rather than called
        // directly.
        checkHelper.checkCustomInterfaceCall(() -> {
            wmsServiceIntercept.wmsFlRuleForMesApi(checkParams);
        });
    }

    @Override
    protected DataRow checkDataBsMo(DataRow params) {
        DataRow bsMoRow;
        // A work-order row already in bs_mo_row is reused; otherwise it is looked up from params.
        if (params.notExistsOrIsEmpty("bs_mo_row")) {
            bsMoRow = checkHelper.checkData("bs_mo", params, 18014398509481985l);
        } else {
            bsMoRow = params.getObject("bs_mo_row", DataRow.class);
        }
        // phase_type is set to 1 on params in both branches, after the lookup.
        params.setInt("phase_type", 1);
        return bsMoRow;
    }

    @Override
    protected List<DataRowImpl> getMoMtrlSkuLotnoTable(DataRow params) {
        int recommendType = checkHelper.checkParamsAndGetValue(params, "recommend_type", 5l, Integer.class);
        // 克隆数据，不影响原始数据
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        // 推荐类型为2时移除站位和设备
        if (2 == recommendType) {
            // For recommend_type 2 the table is fetched without position or device filters. Other
            // types keep them if present.
            checkParams.remove(new String[]{"pos_code", "dev_code"});
        }
        return wmsUniversalMoCountService.getMoMtrllocAndLotnoTable(checkParams);
    }

    @Override
    protected boolean compareCurSelectRow(DataRow params, DataRowImpl row) {
        // pos_code is not part of the key, so rows differing only in position compare equal.
        String[] strs = new String[]{"mo_code", "mtrl_code", "main_code", "dev_code", "wp_code"};
        return BsUtils.getKey(params, strs).equals(BsUtils.getKey(row, strs));
    }


}
