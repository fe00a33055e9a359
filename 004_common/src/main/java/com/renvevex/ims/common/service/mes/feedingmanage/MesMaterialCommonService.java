/*
 * Routes upper-feed check and save requests to two delegates: mesUpperFeedByLpnService for feeding
 * by lpn and mesUpperFeedByMtrlService for feeding by material. Each public method first passes a
 * fixed list of required keys to checkHelper.checkParams. It then calls the delegate's steps in a
 * set order on the same params row, which is the only state those steps share.
 */
package com.renvevex.ims.common.service.mes.feedingmanage;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * MES投料检查，保存统一入口
 */
public class MesMaterialCommonService extends BaseService {

    @Autowired
    protected MesUpperFeedByLpnService mesUpperFeedByLpnService;

    @Autowired
    protected MesUpperFeedByMtrlService mesUpperFeedByMtrlService;

    /**
     * wp_code is checked on every call, while dev_code and wu_code are checked only when set. The
     * lpn check and then beforeCheckQty run last, after the position checks.
     */
    public void mesUpperFeedByLpnCheck(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "phase_code","wp_code","lpn_qrcode","inventory_qty"}, 5L);
        mesUpperFeedByLpnService.checkWpCode(params);
        // 设备、工位为空或为"-"时不做校验
        if (params.existsAndNotEmpty("dev_code") && !"-".equals(params.getString("dev_code"))) {
            mesUpperFeedByLpnService.checkDevCode(params);
        }
        if (params.existsAndNotEmpty("wu_code") && !"-".equals(params.getString("wu_code"))) {
            mesUpperFeedByLpnService.checkWuCode(params);
        }
        mesUpperFeedByLpnService.checkLpn(params);
        mesUpperFeedByLpnService.beforeCheckQty(params);
    }

    /**
     * Save needs mtrl_code and main_code on top of the check keys. saveTranMtrlQdAndWholeLpnBorrow
     * runs before save, on the same params row.
     */
    public void mesUpperFeedByLpnSave(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "phase_code","wp_code","lpn_qrcode","inventory_qty","mtrl_code","main_code"}, 5L);
        mesUpperFeedByLpnService.saveTranMtrlQdAndWholeLpnBorrow(params);
        mesUpperFeedByLpnService.save(params);
    }

    public void mesUpperFeedByMtrlCheck(DataRow params) {
        // Unlike the save below, the check does not require main_code.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "phase_code","wp_code","mtrl_code","inventory_qty","ld_qty","wait_feed_list","bs_mo_row"}, 5L);
        mesUpperFeedByMtrlService.checkBeforeSave(params);
    }

    /**
     * beforeCheckQty always runs first. Without an is_qty key the method goes straight to
     * checkLdQty and save. When is_qty is present, saveTranMtrlQdAndWholeLpnBorrow runs before
     * those two.
     */
    public void mesUpperFeedByMtrlSave(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "phase_code","wp_code","mtrl_code","main_code","inventory_qty","ld_qty","wait_feed_list","bs_mo_row"}, 5L);
        mesUpperFeedByMtrlService.beforeCheckQty(params);
        if (params.notExists("is_qty")) {
            mesUpperFeedByMtrlService.checkLdQty(params);
            mesUpperFeedByMtrlService.save(params);
            return;
        }
        mesUpperFeedByMtrlService.saveTranMtrlQdAndWholeLpnBorrow(params);
        mesUpperFeedByMtrlService.checkLdQty(params);
        mesUpperFeedByMtrlService.save(params);
    }

}
