/*
 * Carries out three material actions for one LPN row: refilling a position, first feeding, and
 * taking an LPN offline. Each public method copies fields from the row it receives into a fresh
 * parameter row and passes it to SmtMaterialCommonService or MesLpnOfflineService. Before
 * refilling, invokeMtrlFillUp looks up which LPN was last loaded at the same work order, device,
 * sub and position. Apart from the injected services, the class keeps no state.
 */
package com.renvevex.ims.common.service.smt.cutqtymanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>说明：物料补料、首次上料、LPN下线的公共调用方法</p>
 */
public class SmtInvokeCommonService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;

    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * <p>说明：物料补料</p>
     */
    public void invokeMtrlFillUp(DataRow validLpnRet) {
        DataRow newMnLpn = validLpnRet;// 新lpn行即传入的lpn行
        // If there is no earlier load, or the bs lookup returns null, old and new stay the same
        // row, so the fill-up receives the same lpn and mn_inc on both sides.
        DataRow oldMnLpn = validLpnRet;// 查不到旧lpn时，旧lpn行也取validLpnRet
        // 根据codes取得mes_mo_mtrl_ld中最大ld_inc的lpn_id
        String sql = " select lpn_id from mes_mo_mtrl_ld where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld\n" +
                "where 1=1 and org_code =:org_code and mo_code =:mo_code \n" +
                " and dev_code =:dev_code and sub_code =:sub_code and pos_code =:pos_code \n" +
                " and ld_stat =1) ";
        // The subquery takes the highest ld_inc among rows with ld_stat 1 at this org, order,
        // device, sub and position. The outer select then matches on that ld_inc value alone.
        DataRow p = DataRowImpl.create();
        p.setString("org_code", validLpnRet.getString("org_code"));
        p.setString("mo_code", validLpnRet.getString("mo_code"));
        p.setString("dev_code", validLpnRet.getString("dev_code"));
        p.setString("sub_code", validLpnRet.getString("sub_code"));
        p.setString("pos_code", validLpnRet.getString("pos_code"));
        DataRow rackMnLpn = masterDaoHelper.selectOne(sql, p);
        if (rackMnLpn != null) {
            // Clearing the row makes alpn_id the only key sent to bsGetLpnLastMnInfo, because the
            // position keys set above would otherwise go with it.
            p.clear();// 取旧的lpn
            p.setString("alpn_id", rackMnLpn.getString("lpn_id"));
            DataRow bsMnLpnRow = bsService.bsGetLpnLastMnInfo(p);//调用bs服务获取lpn最后一个主数据的方法
            if (bsMnLpnRow != null) {
                oldMnLpn = bsMnLpnRow;
            }
        }
        // 物料补料
        DataRow fillUpParam = DataRowImpl.create();
        fillUpParam.setString("org_code", validLpnRet.getString("org_code"));
        fillUpParam.setString("old_lpn", oldMnLpn.getString("lpn"));
        // mn_inc goes in as an Object, so the value keeps whatever type the source row holds.
        fillUpParam.setObject("old_lpn_bs_mn_inc", oldMnLpn.getObject("mn_inc"));
        fillUpParam.setString("new_lpn", newMnLpn.getString("lpn"));
        fillUpParam.setObject("new_lpn_bs_mn_inc", newMnLpn.getObject("mn_inc"));
        fillUpParam.setString("pl_code", validLpnRet.getString("pl_code"));
        fillUpParam.setString("mo_code", validLpnRet.getString("mo_code"));
        fillUpParam.setString("dev_code", validLpnRet.getString("dev_code"));
        fillUpParam.setString("sub_code", validLpnRet.getString("sub_code"));
        fillUpParam.setString("pos_code", validLpnRet.getString("pos_code"));
        // The SKU always comes from the new LPN, even when an older LPN was found.
        fillUpParam.setString("sku_code", newMnLpn.getString("sku_code"));
        smtMaterialCommonService.smtMtrlFillUpSave(fillUpParam);
    }

    /**
     * 首次上料-LPN
     */
    public void invokeFirstFeeding(DataRow validLpnRet) {
        DataRow dsLpn = validLpnRet;
        String subCode = dsLpn.getString("sub_code");
        String posCode = dsLpn.getString("pos_code");
        // 首次上料校验LPN
        DataRow checkParam = DataRowImpl.create();
        checkParam.setString("org_code", validLpnRet.getString("org_code"));
        checkParam.setString("mo_code", validLpnRet.getString("mo_code"));
        checkParam.setString("pl_code", validLpnRet.getString("pl_code"));
        checkParam.setString("dev_code", validLpnRet.getString("dev_code"));
        checkParam.setString("sub_code", subCode);
        checkParam.setString("pos_code", posCode);
        checkParam.setString("lpn_id", dsLpn.getString("lpn_id"));
        checkParam.setString("sku_code", dsLpn.getString("sku_code"));
        // Validation is called with the full position and LPN identity before any save parameters
        // are built.
        smtMaterialCommonService.smtFirstFeedingValidateLpn(checkParam);
        //调用单个物料上线-支持批量的服务
        DataRow p = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(p, validLpnRet, new String[]{"org_code", "pl_code"});
        p.setString("mo_code", validLpnRet.getString("mo_code"));
        p.setString("dev_code", validLpnRet.getString("dev_code"));
        p.setString("sub_code", subCode);
        p.setObject("evt_code", "EVT_MES00003");
        p.setObject("opt_src_type", 35);
        // The batch save takes a list, and here it holds exactly one row for this LPN.
        List<DataRow> slRowList = new ArrayList<>(16);
        DataRow slRow = DataRowImpl.create();
        DataRow moParam = DataRowImpl.create();
        moParam.setString("org_code", validLpnRet.getString("org_code"));
        moParam.setString("mo_code", validLpnRet.getString("mo_code"));
        // The work order row supplies the org_code and phase_code used for the mesp0118 lookup.
        DataRow curMoDb = checkHelper.checkData("bs_mo", moParam, 3L);
        String isLdQc = null;
        String mesp0118Val = bsPhasePrmService.getString(curMoDb.getString("org_code"), curMoDb.getString("phase_code"), "mesp0118", false);
        // When mesp0118 does not include 1, is_ld_qc is fixed to "n". Otherwise getIsLdQcByPrm
        // decides it from the order and the LPN row.
        boolean containsFlag = BsUtils.includeElement(mesp0118Val, new Object[]{1});
        if (!containsFlag) { //不包含1则不做料检
            isLdQc = "n";
        } else {
            isLdQc = smtMaterialCommonService.getIsLdQcByPrm(curMoDb, dsLpn);
        }
        slRow.setString("is_ld_qc", isLdQc);
        // pos_code and feeder_code go on the list row, while org, line, order, device and sub stay
        // on the outer row p.
        BsUtils.setColumnCodeAndValueFromRow(slRow, dsLpn, new String[]{"mn_inc", "lpn_id", "mtrl_code", "pos_code", "feeder_code"});
        slRowList.add(slRow);
        p.setObject("sl_row_list", slRowList);
        smtMaterialCommonService.smtFirstFeedingSaveBatch(p);
    }

    /**
     * <p>说明：物料解除lpn</p>
     */
    public void invokeLpnOffline(DataRow dsMnRow) {
        // The offline service expects a-prefixed keys, and atype is set to 1.
        DataRow lpnRow = new DataRowImpl();
        lpnRow.setObject("aorg_code", dsMnRow.getObject("org_code"));
        lpnRow.setObject("alpn_id", dsMnRow.getObject("lpn_id"));
        lpnRow.setObject("atype", BigDecimal.ONE);
        DataRow result = DataRowImpl.create();
        // One result row is shared by the check and the save, so anything checkLpnOffline writes
        // into it is visible to saveLpnOffline. The check therefore has to run first.
        mesLpnOfflineService.checkLpnOffline(lpnRow, result);
        mesLpnOfflineService.saveLpnOffline(lpnRow, result);
    }

}
