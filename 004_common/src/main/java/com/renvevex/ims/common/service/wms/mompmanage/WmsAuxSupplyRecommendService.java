/*
 * Routes a supplementary-material (补料) lot recommendation to exactly one specialised recommend
 * service, chosen from the work order's attributes. recommend validates the request and derives
 * main_code for the selected material from bs_mo_mtrlloc or bs_mn_mtrl. It then passes a separate
 * parameter row to recommendThird. recommendThird fills include_pos, phase_type and mo_type from
 * bs_mo and bs_phase only where they are missing, and getRecommendResult dispatches on those three
 * values. The other overrides supply base-class hooks that read wms_aux and bs_mo rows and write
 * mo_code and phase_type into the shared params row.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.mompmanage.MasMoRecommendService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 补料单推荐物料批号的子类
 */
public class WmsAuxSupplyRecommendService extends BaseWmsAuxRecommendService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private WmsSmtMoRecommendService wmsSmtMoRecommendService;

    @Autowired
    private WmsReturnBackMoRecommendService wmsReturnBackMoRecommendService;

    @Autowired
    private WmsTrialProduceMoRecommendService wmsTrialProduceMoRecommendService;

    @Autowired
    private WmsNotImsMoRecommendService wmsNotImsMoRecommendService;

    @Autowired
    private WmsUniversalMoRecommendService wmsUniversalMoRecommendService;

    @Autowired
    private MasMoRecommendService masMoRecommendService;

    /**
     * Callers that enter here directly must give checkHelper enough to find the bs_mo row whenever
     * include_pos, phase_type or mo_type is absent. The derived values are written into
     * checkParams itself, so the caller sees them afterwards.
     */
    public DataRow recommendThird(DataRow checkParams) {
        logger.debug("------RECOMMEND：补料单start - recommend参数如下：{}", checkParams);

        // Starts empty so that bs_mo is loaded at most once. For example, when include_pos and
        // mo_type are both missing, the first branch loads the row and the mo_type branch reuses
        // it.
        DataRow bsMoRow = DataRowImpl.create();
        if (checkParams.notExistsOrIsEmpty("include_pos")) {
            bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
            checkParams.setInt("include_pos", bsMoRow.getInt("include_pos"));
        }
        if (checkParams.notExistsOrIsEmpty("phase_type")) {
            if (bsMoRow.isEmpty()) {
                bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
            }
            // The phase lookup is keyed by the loaded bs_mo row, not by checkParams.
            DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);
            checkParams.setInt("phase_type", bsPhaseRow.getInt("phase_type"));
        }
        if (checkParams.notExistsOrIsEmpty("mo_type")) {
            if (bsMoRow.isEmpty()) {
                bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1L);
            }
            checkParams.setInt("mo_type", bsMoRow.getInt("mo_type"));
        }

        // Set unconditionally, overwriting any value the caller sent.
        checkParams.setString("is_rec_one_mtrl", "y");

        DataRow result = getRecommendResult(checkParams);

        logger.debug("------RECOMMEND：补料单end。");
        return result;
    }

    /**
     * 获取物料权限检查参数key
     */
    @Override
    public String getCheckUserMtrlPowerParamsKey() {
        return "check_user_mtrl_power_for_aux_supply_mp";
    }

    /**
     * Returns the chosen delegate's result unchanged. The material-permission key is handed to
     * that delegate only when this class's key is non-blank and checkParams holds a non-empty
     * value under it. Example: include_pos=0, phase_type=4, mo_type=2 goes to
     * wmsReturnBackMoRecommendService, and include_pos=1, phase_type=5 goes to
     * masMoRecommendService.
     */
    private DataRow getRecommendResult(DataRow checkParams) {
        String key = getCheckUserMtrlPowerParamsKey();
        boolean isSetCheckUserMtrlPowerParamsKey = StringUtils.isNotBlank(key) && checkParams.existsAndNotEmpty(key);
        // With include_pos 0, phase_type 3 wins over mo_type. Any mo_type other than 1 or 2 ends
        // at the trial-produce service.
        if (0 == checkParams.getInt("include_pos")) {
            if (3 == checkParams.getInt("phase_type")) {
                if (isSetCheckUserMtrlPowerParamsKey) {
                    wmsNotImsMoRecommendService.setCheckUserMtrlPowerParamsKey(checkParams);
                }
                return wmsNotImsMoRecommendService.recommend(checkParams);
            }
            if (1 == checkParams.getInt("mo_type") || 2 == checkParams.getInt("mo_type")) {
                if (isSetCheckUserMtrlPowerParamsKey) {
                    wmsReturnBackMoRecommendService.setCheckUserMtrlPowerParamsKey(checkParams);
                }
                return wmsReturnBackMoRecommendService.recommend(checkParams);
            }
            if (isSetCheckUserMtrlPowerParamsKey) {
                wmsTrialProduceMoRecommendService.setCheckUserMtrlPowerParamsKey(checkParams);
            }
            return wmsTrialProduceMoRecommendService.recommend(checkParams);
        } else {
        	// With a nonzero include_pos, mo_type is ignored and only phase_type 1, 2 or 5 has a
        	// delegate.
        	if(2 == checkParams.getInt("phase_type")) {
            	if (isSetCheckUserMtrlPowerParamsKey) {
                    wmsSmtMoRecommendService.setCheckUserMtrlPowerParamsKey(checkParams);
                }
                return wmsSmtMoRecommendService.recommend(checkParams);
            }else if(1 == checkParams.getInt("phase_type")) {
            	if (isSetCheckUserMtrlPowerParamsKey) {
                    wmsUniversalMoRecommendService.setCheckUserMtrlPowerParamsKey(checkParams);
                }
            	return wmsUniversalMoRecommendService.recommend(checkParams);
            }else if(5 == checkParams.getInt("phase_type")) {
            	if (isSetCheckUserMtrlPowerParamsKey) {
                    masMoRecommendService.setCheckUserMtrlPowerParamsKey(checkParams);
                }
                return masMoRecommendService.recommend(checkParams);
            }else {
            	// Any other phase_type fails the request, and the message names it through
            	// columnMapHelper.
            	throw new BusinessException("请完善补料申请单的工单工艺段类型为：" + columnMapHelper.getColumnValueName("phase_type", checkParams.getInt("phase_type")) + " 的推荐代码。");
            }
        }
    }

    @Override
    public DataRow recommend(DataRow checkParams) {
        logger.debug("------RECOMMEND：补料单start - recommend参数如下：{}", checkParams);

        // sel_row is required because its mtrl_code and location fields are read below without
        // further checks.
        checkHelper.checkParams(checkParams, new String[]{"recommend_type", "org_code", "wms_aux_code", "mo_code", "sel_row"}, 3L);
        long time1 = System.currentTimeMillis();


        DataRow selRow = checkParams.getObject("sel_row", DataRow.class);

        // recommendThird receives this row, so the location fields and main_code set below go here
        // rather than into checkParams.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        params.remove("sel_row");
        params.setString("mtrl_code", selRow.getString("mtrl_code"));
        String sql = "";

        if (selRow.exists("pos_code")) {
            BsUtils.copyNotBlankValue(selRow, params, new String[]{"dev_code", "sub_code", "pos_code"});
            sql = "select main_code from bs_mo_mtrlloc where mo_code=:mo_code and org_code=:org_code and dev_code=:dev_code and sub_code=:sub_code and pos_code=:pos_code and mtrl_code=:mtrl_code";
        }
        // If sel_row holds both pos_code and wu_code, this branch runs second and its query
        // replaces the pos_code one.
        if (selRow.exists("wu_code")) {
            BsUtils.copyNotBlankValue(selRow, params, new String[]{"dev_code", "wp_code", "wu_code"});
            sql = "select main_code from bs_mo_mtrlloc where mo_code=:mo_code and org_code=:org_code and dev_code=:dev_code and wp_code=:wp_code and mtrl_code=:mtrl_code";
        }
        // When no location row matches, the material itself becomes main_code, so mtrl_code A
        // gives main_code A. A found row with an empty main_code leaves the value empty, and the
        // next block then runs.
        if (StringUtils.isNotBlank(sql)) {
            DataRow mtrllocRow = masterDaoHelper.selectOne(sql, params);
            if (mtrllocRow == null) {
                params.setString("main_code", params.getString("mtrl_code"));
            } else {
                params.setString("main_code", mtrllocRow.getString("main_code"));
            }
        }

        // Runs whenever main_code is still empty, for instance when sel_row had neither pos_code
        // nor wu_code. Here mo_code is matched against mn_code, with the same fallback to
        // mtrl_code.
        if (params.notExistsOrIsEmpty("main_code")) {
            sql = "select main_code from bs_mn_mtrl where mn_code=:mo_code and org_code=:org_code and mtrl_code=:mtrl_code";
            DataRow mnMtrlRow = masterDaoHelper.selectOne(sql, params);
            if (mnMtrlRow == null) {
                params.setString("main_code", params.getString("mtrl_code"));
            } else {
                params.setString("main_code", mnMtrlRow.getString("main_code"));
            }
        }

        DataRow result = recommendThird(params);

        long time2 = System.currentTimeMillis();
        logger.debug("------RECOMMEND：补料单end ，耗时：{}。", time2 - time1);
        return result;
    }

    /**
     * 初始参数校验
     **/
    @Override
    protected void recommendBefore(DataRow checkParams) {
        this.checkHelper.checkParams(checkParams,
                new String[]{"recommend_type", "org_code", "wms_aux_code", "mtrl_code"},
                5L);
        // Overwrites any incoming main_code with the material code.
        checkParams.setString("main_code", checkParams.getString("mtrl_code"));
    }

    @Override
    protected DataRow getMnMainAndMtrlSkuQtyAndMpInfo(DataRow params) {
        return DataRowImpl.create();
    }

    @Override
    protected String getMoMtrlSkuLotnoRowKey() {
        return "_mn_mtrl_row_key_";
    }

    @Override
    protected void executeWmsFlRuleApi(DataRow params) {

    }

    /**
     * 校验WmsAux数据，并返回WmsAux的数据行
     */
    @Override
    protected DataRow checkDataWmsAux(DataRow params) {
        DataRow wmsAuxRow;
        if (params.notExistsOrIsEmpty("wms_aux_row")) {
            wmsAuxRow = checkHelper.checkData("wms_aux", params, 1L);
        } else {
            wmsAuxRow = params.getObject("wms_aux_row", DataRow.class);
        }
        // A preloaded wms_aux_row skips the lookup. Either way, the row's mn_code replaces any
        // mo_code already in params.
        params.setString("mo_code", wmsAuxRow.getString("mn_code"));
        return wmsAuxRow;
    }

    @Override
    protected DataRow checkDataWmsAuxMn(DataRow params) {
        DataRow bsMoRow;
        if (params.notExistsOrIsEmpty("bs_mo_row")) {
            bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
        } else {
            bsMoRow = params.getObject("bs_mo_row", DataRow.class);
        }
        // Same pattern for the order: a preloaded bs_mo_row is reused, and its phase_type is
        // copied into params.
        params.setInt("phase_type", bsMoRow.getInt("phase_type"));
        return bsMoRow;
    }

    /**
     * 获取工单可用物料列表
     */
    @Override
    protected List<DataRowImpl> getMoMtrlSkuLotnoTable(DataRow params) {
        return null;
    }

    @Override
    public void getRecMnMtrlListByBase(DataRow params, List<DataRowImpl> mnMtrlList) {

    }
}
