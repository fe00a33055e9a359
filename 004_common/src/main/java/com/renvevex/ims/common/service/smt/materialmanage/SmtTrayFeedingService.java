/*
 * Runs the SMT tray-feeding flow: it validates the line, work order and device; it can find the
 * work order from a scanned barcode; it checks a scanned barcode and the position it goes to; it
 * decides how the feed quantity is entered; it can perform an inventory return or a borrow; and it
 * saves the first feeding. The public steps share state through the caller's params row.
 * checkScanLpn writes lpn, lpn_id, material fields, is_share, esd_tip, the movement row "m3" and
 * unused_flag. beforeCheckQty, validateConfirmAuthority, invokeMtrlQdOrLpnBorrow, checkScanPos and
 * save then read those keys. So checkScanLpn must run before the others. Inside checkScanLpn, a
 * separate extParam row passes mo_db, dev_db, bs_lpn_stock_db, mtrl_db and the break-check flags
 * from one private check to the next.
 */
package com.renvevex.ims.common.service.smt.materialmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.othermanage.SmtOtherManageCommonService;
import com.renvevex.ims.common.util.SmtColumnType;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Tray盘上料
 */
public class SmtTrayFeedingService extends BaseService {


    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsRcService bsRcService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private SmtInternalService smtInternalService;
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
    @Autowired
    private SmtOtherManageCommonService smtOtherManageCommonService;
    /**
     * Extension hook for the tray flow. It is called before and after the barcode checks, and
     * after save, always with FeedingType.TRAY_FEEDING.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;
    /**
     * Supplies the per-material "tag". A tag of 2 turns off the SKU comparison in checkBsMnLpn and
     * checkScanPos.
     */
    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;

    // 步骤1：工单选择
    public DataRow checkStepSelectMoCode(final DataRow params) {
        // The check mask values used throughout are passed unchanged to checkHelper. They are
        // combined with bitwise OR (CoreUtils.bitOr or "|"), never compared directly here.
        checkHelper.checkData("ims_org", params, 9L);

        DataRow checkParams = DataRowImpl.create();
        // Only org_code and pl_code are copied, so extra keys in params cannot narrow or change
        // the line lookup.
        BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[]{
                "org_code",
                "pl_code"
        });
        checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2)); //SMT状态
        checkHelper.checkData("bs_pl", checkParams, 4137L);

        // Strict mode is the default. A missing or empty check_mo_status counts as "y", and any
        // other value (for example "n") runs the lighter work order and device lookups below.
        String checkMoStatus = params.existsAndNotEmpty("check_mo_status") ? params.getString("check_mo_status") : "y";

        // 工单参数校验
        DataRow moDb = null;
        DataRow checkMoParams = DataRowImpl.create();
        // mo_code is scoped by org and line, so a work order on another line fails here even when
        // its code exists.
        BsUtils.setColumnCodeAndValueFromRow(checkMoParams, params, new String[]{
                "org_code",
                "pl_code",
                "mo_code"
        });

        // Strict mode needs a work order in SMT phase with mo_stat 1, 2, 3 or 5. The mask also
        // includes BsCheckType.BsMo.HAS_SMT_DEV_TF_DATA, so the work order must pass that check as
        // well.
        if ("y".equals(checkMoStatus)) {
            checkMoParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2)); //SMT状态
            checkMoParams.setObject("_stat_values_in_mo_stat", Arrays.asList(1, 2, 3, 5)); // 可以上料工单状态

            BigInteger moCheckType = CoreUtils.bitOr(137490470945L, BsCheckType.BsMo.HAS_SMT_DEV_TF_DATA);
            moDb = checkHelper.checkData("bs_mo", checkMoParams, moCheckType); // 工单状态、参数校验
        } else {
            moDb = checkHelper.checkData("bs_mo", checkMoParams, 1L); // 不用校验工单状态工单参数
        }

        // 设备校验
        DataRow devDb = null;
        DataRow checkDevParams = DataRowImpl.create();
        // mo_code goes into the device lookup so that checkHelper can relate the device to the
        // selected work order.
        BsUtils.setColumnCodeAndValueFromRow(checkDevParams, params, new String[]{
                "org_code",
                "dev_code",
                "mo_code"
        });
        if ("y".equals(checkMoStatus)) {
            BigInteger devCheckType = CoreUtils.bitOr(524297L);
            // moDb cannot be null here: in strict mode checkData returned it for the same branch
            // condition. Only mo_stat 1 switches to the wider device mask.
            if (moDb.getInt("mo_stat") == 1) {
                //如果单据开立则需要设备转出数据
                devCheckType = CoreUtils.bitOr(549756338185L);
                // pl_code is added to the device lookup only for mo_stat 1. The other device
                // checks run without a line filter.
                checkDevParams.setString("pl_code", params.getString("pl_code"));
            }
            devDb = checkHelper.checkData("bs_dev", checkDevParams, devCheckType);
        } else {
            devDb = checkHelper.checkData("bs_dev", checkDevParams, 9L);
        }

        // checkScanLpn copies both rows into extParam under the same keys. Later checks read
        // mo_db.mo_grp, mo_db.phase_code, mo_db.rcv_type and dev_db.dmd_code from there.
        DataRow result = DataRowImpl.create();
        result.setObject("mo_db", moDb);
        result.setObject("dev_db", devDb);
        return result;
    }

    //扫描条码自动寻找工单
    public DataRow scanLpnFindMo(final Params params) {//params:org_code,pl_code,scan_lpn_find_mo_code
        // Both keys are required. pl_code is not read from the input: it is derived from the
        // barcode's last movement and written back into params.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "scan_lpn_find_mo_code", 3L, String.class);

        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        // The scanned QR text becomes the internal lpn using the org's code strategy. Every lookup
        // below uses the resolved lpn, not the raw scan.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        bsLpnCommonService.checkSeqLpn(lpn, orgCode);

        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("org_code", orgCode);
        lpnStockParam.setString("lpn", lpn);
        // The stock row must exist. The org comparison that follows guards the case where the
        // stored row's org_code differs from the requested one, and the message shows both values.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 3L);
        if (!orgCode.equals(bsLpnStockRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0125", lpn, bsLpnStockRow.getString("org_code")));
        }
        // loc_stat 1 blocks the barcode. The message shows the column name and the display name of
        // the stored loc_stat value.
        if (1 == bsLpnStockRow.getInt("loc_stat")) {
            String msg = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.getColumn("lpn"),
                    bsLpnStockRow.getString("lpn"),
                    messageHelper.getColumn("loc_stat"),
                    columnMapHelper.getColumnValueName("loc_stat", bsLpnStockRow.getString("loc_stat")));
            throw new BusinessException(msg);
        }
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", params.getString("org_code"));
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        // Takes the barcode's latest movement row by lpn_id; this service names its parameters
        // with an "a" prefix. The row supplies mn_code, pl_code and dev_code for every step below.
        DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        BusinessAssertion.isFalse(null == dsLpnMnRow, messageHelper.getAsFormat("smt.msg.0126", lpn));
        // mn_code is treated as a work order code from here on, so only movements whose
        // mn_src_type is 2 are accepted.
        if (2 != dsLpnMnRow.getInt("mn_src_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0127", lpn, dsLpnMnRow.getString("mn_code")));
        }
        DataRow checkMoParams = DataRowImpl.create();
        checkMoParams.setString("org_code", orgCode);
        checkMoParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
        DataRow moDataRow = checkHelper.checkData("bs_mo", checkMoParams, 1L);
        // The work order found through the barcode must be in SMT phase (phase_type 2). The
        // message shows its actual phase name.
        if (2 != moDataRow.getInt("phase_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0128", lpn, dsLpnMnRow.getString("mn_code"), columnMapHelper.getColumnValueName("phase_type", moDataRow.getString("phase_type"))));
        }
        if (!orgCode.equals(dsLpnMnRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0129", lpn, moDataRow.getString("mo_code"), moDataRow.getString("org_code")));
        }

        DataRow plParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(plParams, params, new String[]{"org_code"});
        plParams.setObject("pl_code", dsLpnMnRow.getString("pl_code"));
        plParams.setObject("phase_type", 2);
        plParams.setObject("is_valid", "y");
        // The WHERE filter on bs_phase.phase_type discards rows where the left join found no
        // phase, so the line must be valid and belong to an SMT phase.
        String plSql = " select bs_pl.pl_code" +
                "  from bs_pl" +
                " left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code" +
                "  where bs_pl.org_code=:org_code and bs_pl.is_valid = :is_valid and bs_pl.pl_code = :pl_code and bs_phase.phase_type=:phase_type";
        DataRow plDataRow = masterDaoHelper.selectOne(plSql, plParams);
        if (plDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code")));
        }
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("pl_code", plDataRow.getString("pl_code"));
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        // The same smt.msg.0130 text is used as the error for the permission check. A user without
        // rights on the line therefore sees the same message as when the line is missing.
        String msg = messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code"));
        paramsPower.setString("_error_message_", msg);
        bsService.bsCheckUserPlPower(paramsPower);

        // params is changed in place here and again for mo_code and dev_code. The caller's row
        // ends up with all four keys, which the result row repeats.
        params.setString("pl_code", plDataRow.getString("pl_code"));

        DataRow moParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moParams, params, new String[]{"org_code", "pl_code"});
        moParams.setObject("phase_type", 2);
        moParams.setObject("is_prochk", "y");
        moParams.setObject("is_over", "n");
        moParams.setObject("is_cancel", "n");
        moParams.setObject("include_pos", 1);
        moParams.setObject("is_vm_dev", "n");
        moParams.setObject("is_need_bind", "y");

        moParams.setObject("is_prod_scan", "n");
        moParams.setObject("is_scan_pass", "y");
        moParams.setObject("mo_code", moDataRow.getString("mo_code"));
        moParams.setObject("pl_code", plDataRow.getString("pl_code"));
        moParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

        // AND binds tighter than OR, so the last clause reads "stat 2 or 3", or "stat 1 or 5 with
        // a device-transfer row in state 2 that targets this work order on this line". Example:
        // mo_stat 3 passes with no transfer row; mo_stat 1 passes only if smt_dev_tf has
        // dev_tf_stat 2 and mo_code_t equal to the order.
        String moSql = " select bs_mo.mo_code" +
                "  from bs_mo" +
                " left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code \n" +
                " left join bs_mo_sched on bs_mo.org_code = bs_mo_sched.org_code and bs_mo.mo_code = bs_mo_sched.mo_code \n" +
                " where bs_mo.org_code=:org_code" +
                " and bs_mo.is_prochk=:is_prochk\n" +
                " and bs_mo.is_over =:is_over\n" +
                " and bs_mo.is_cancel =:is_cancel" +
                " and bs_mo.include_pos =:include_pos\n" +
                " and bs_phase.phase_type=:phase_type \n" +
                " and bs_mo.mo_code=:mo_code \n" +
                " and bs_mo_sched.pl_code=:pl_code \n" +
                " and exists(select 1 from bs_mo_mtrlloc a where a.org_code=bs_mo.org_code and a.mo_code=bs_mo.mo_code and a.pos_type=2) \n" +
                " and (bs_mo.mo_stat in (2,3) or bs_mo.mo_stat in (1,5) and exists(select 1 from smt_dev_tf x where x.org_code=:org_code and x.pl_code=:pl_code and x.dev_tf_stat=2 and bs_mo.mo_code=x.mo_code_t) )";
        DataRow moCheckDataRow = masterDaoHelper.selectOne(moSql, moParams);
        if (moCheckDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0131", lpn, moDataRow.getString("mo_code")));
        }
        params.setString("mo_code", moCheckDataRow.getString("mo_code"));

        DataRow devParams = DataRowImpl.create();
        devParams.setObject("org_code", params.getString("org_code"));
        devParams.setObject("mo_code", params.getString("mo_code"));
        devParams.setObject("dev_code", dsLpnMnRow.getString("dev_code"));
        devParams.setObject("is_valid", "y");
        // The device from the movement row must be valid and hold a tray position (pos_type 2) for
        // the chosen work order in bs_mo_mtrlloc.
        String devSql = " select bs_dev.dev_code from bs_dev " +
                " where bs_dev.org_code=:org_code" +
                " and bs_dev.is_valid =:is_valid" +
                " and bs_dev.dev_code =:dev_code" +
                " and exists(select 1 from bs_mo_mtrlloc a where a.org_code=bs_dev.org_code and a.dev_code=bs_dev.dev_code and a.mo_code=:mo_code and a.pos_type=2) ";
        // Only mo_stat 1 also needs a state-2 transfer row for this device. An order in stat 5
        // passed the order query through its transfer row but has no device-level transfer
        // condition here.
        if (moDataRow.getInt("mo_stat") == 1) {
            devSql += " and exists(select 1 from smt_dev_tf x where x.org_code=bs_dev.org_code and x.pl_code=:pl_code and x.dev_tf_stat=2 and x.mo_code_t=:mo_code and x.dev_code=bs_dev.dev_code) ";
            devParams.setObject("pl_code", params.getString("pl_code"));
        }
        DataRow devRow = masterDaoHelper.selectOne(devSql, devParams);
        if (devRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0132", lpn, dsLpnMnRow.getString("dev_code")));
        }
        params.setString("dev_code", devRow.getString("dev_code"));

        DataRow result = DataRowImpl.create();
        // Returns only the four keys that the work order selection step expects, taken from the
        // updated params.
        BsUtils.setColumnCodeAndValueFromRow(result, params, new String[]{"org_code", "pl_code", "mo_code", "dev_code"});
        return result;
    }

    /**
     * 扫描条码
     */
    public void checkScanLpn(final DataRow params) {
        // pl_code is required because checkStepSelectMoCode and later queries filter on it.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "pl_code", "dev_code", "lpn_qrcode"}, 3L);
        // Snapshot of the input before this method adds lpn, material fields and m3. Both hook
        // calls receive this snapshot next to the enriched params.
        DataRow customerInParams = DataRowImpl.create();
        customerInParams.addAll(params);

        String orgCode = params.getString("org_code");
        String lpnQrcode = params.getString("lpn_qrcode");

        DataRow inParams = DataRowImpl.create();
        inParams.setString("org_code", orgCode);
        inParams.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(inParams);

        // 系统预留点
        checkHelper.checkCustomInterfaceCall(() -> {
            // The lambda sets lpn on the snapshot so the before-check hook sees the resolved
            // barcode, not only the raw QR text.
            customerInParams.setObject("lpn", lpn);
            smtServiceIntercept.smtBeforeCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.TRAY_FEEDING, customerInParams, params);
        });

        // Break-check mode defaults to "n". Only "y" enables the mesp0134-driven skips in
        // checkLpnStock, checkLpnMtrl and checkBsMnLpn.
        String isBreakCheck = params.existsAndNotEmpty("is_break_check") ? params.getString("is_break_check") : "n";

        // 准备参数
        DataRow extParam = DataRowImpl.create();

        // step1：工单选择数据
        DataRow moRet = checkStepSelectMoCode(params);
        // Every later private check reads mo_db and dev_db from extParam instead of querying them
        // again.
        extParam.setObject("mo_db", moRet.getObject("mo_db", DataRow.class));
        extParam.setObject("dev_db", moRet.getObject("dev_db", DataRow.class));

        // 断点处理 条码扫描
        String mesp0134Val = "";
        // mesp0134 is read only in break mode. Each skip flag is computed as
        // "y".equals(isBreakCheck) && includeElement(...), so outside break mode the parameter
        // value is never consulted.
        if ("y".equals(isBreakCheck)) {
            DataRow bsMoRow = moRet.getObject("mo_db", DataRow.class);
            String phaseCode = bsMoRow.getString("phase_code");
            mesp0134Val = getMesp0134(orgCode, phaseCode);
        }
        extParam.setObject("is_break_check", isBreakCheck);
        extParam.setObject("mesp0134_val", mesp0134Val);

        // checkLpnStock reads lpn from params, so it must be set before that call.
        params.setString("lpn", lpn);

        // step2：扫描条码数据--批次库存数据
        DataRow bsLpnStockDb = checkLpnStock(params, extParam);
        // lpn_id is written here for the public callers; the private checks take it from
        // bs_lpn_stock_db.
        params.setString("lpn_id", bsLpnStockDb.getString("lpn_id"));
        params.setString("lpn", lpn);
        extParam.setObject("bs_lpn_stock_db", bsLpnStockDb);

        //条码料号数据
        DataRow bsMtrl = checkLpnMtrl(params, extParam);
        // The material code comes from the stock row through checkLpnMtrl. The name and
        // description fields are there for the caller's display.
        params.setString("mtrl_code", bsMtrl.getString("mtrl_code"));
        params.setString("mtrl_name", bsMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", bsMtrl.getString("mtrl_desc"));
        extParam.setObject("mtrl_db", bsMtrl);

        // step3 ：料站数据
        checkDmdPos(params, extParam);

        // 上料、生产混线校验
        DataRow mergeMoRet = checkMergeMo(params, extParam);
        // is_share must be in params before checkBsMnLpn, which reads it for the group rules and
        // for unused_flag.
        params.setString("is_share", mergeMoRet.getString("is_share"));

        // 校验公众库存数据
        checkBsMnLpn(params, extParam);

        //静电物料
        String esdTip = createEsdTipMsg(bsMtrl);
        // esd_tip is always set: empty when the material is not ESD, otherwise the smt.msg.0891
        // prefix followed by the ESD text.
        StringBuilder esdTipBuilder = new StringBuilder();
        if (StringUtils.isNotEmpty(esdTip)) {
            String warningMsg = messageHelper.getAsFormat("smt.msg.0891");
            esdTipBuilder.append(warningMsg).append(esdTip);
        }
        params.setString("esd_tip", esdTipBuilder.toString());

        // 系统预留点
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.TRAY_FEEDING, customerInParams, params));
    }

    /**
     * 校验公众库存
     */
    private void checkBsMnLpn(DataRow params, DataRow extParam) {
        // mo_code is the selected work order. It is compared with the movement's mn_code and
        // mn_code_t throughout.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
        String lpn = bsLpnStockDb.getString("lpn");
        String isShare = params.getString("is_share");

        DataRow bsMtrlDb = extParam.getObject("mtrl_db", DataRow.class);

        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", orgCode);
        bsParams.setString("alpn_id", bsLpnStockDb.getString("lpn_id"));
        // Reloads the latest movement row rather than reusing one from scanLpnFindMo. The row is
        // checked for null because the lookup can return none.
        DataRow mnLpnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        if (null == mnLpnRow) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0126", lpn));
        }

        // 断点处理 特采
        String isBreakCheck = extParam.getString("is_break_check");
        String mesp0134Val = extParam.getString("mesp0134_val");
        // In break mode, mesp0134 containing element 1 skips the special-acceptance (rc) check
        // here. The same condition drops the extra flag in checkLpnStock.
        boolean ignoreRc = "y".equals(isBreakCheck) && BsUtils.includeElement(mesp0134Val, 1);
        if (!ignoreRc) {
            if (mnLpnRow.existsAndNotEmpty("is_rc") && "y".equals(mnLpnRow.getString("is_rc"))) {
                DataRow rcParam = DataRowImpl.create();
                rcParam.setString("aorg_code", mnLpnRow.getString("org_code"));
                rcParam.setObject("amn_inc", mnLpnRow.getObject("mn_inc"));
                // For a movement flagged is_rc, the rc code is fetched only to build the error.
                // The barcode is always rejected in this branch.
                DataRow rcRow = bsRcService.bsGetRcCodeForOnlineLpn(rcParam);
                String msg = messageHelper.getAsFormat("smt.msg.0218",
                        mnLpnRow.getString("lpn"),
                        rcRow.getString("rc_code"));
                // When the rc lookup gives no rc_code, the generic bs.msg.0480 text replaces the
                // message that names the rc code.
                if (rcRow.notExistsOrIsEmpty("rc_code")) {
                    msg = messageHelper.getAsFormat("bs.msg.0480",
                            messageHelper.get("column.lpn"),
                            mnLpnRow.getString("lpn"));
                }
                throw new BusinessException(msg);
            }
        }

        int lpnMpStat = mnLpnRow.getInt("lpn_mp_stat");
        String mnCode = mnLpnRow.getString("mn_code");

        // 校验批次状态
        checkHelper.checkStat(mnLpnRow, "lpn", "lpn_mp_stat", new int[]{1, 6, 2});

        //非接收的条码不能使用
        if (0 != moDb.getInt("rcv_type") && "n".equals(mnLpnRow.getString("is_rcv"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0510", lpn));
        }
        // 条码剩余数量检测
        boolean flag = ((1 == lpnMpStat)
                || (2 == lpnMpStat))
                && NumberUtils.lessEqual(mnLpnRow.getNumeric("remain_qty"), BigDecimal.ZERO);
        if (flag) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0461",
                    lpn,
                    mnLpnRow.getNumeric("remain_qty")));
        }

        // 校验条码出检状态  条码出检=Y时，需要判断如果条码的工单号=扫描的工单号
        if (moCode.equals(mnCode) && "y".equals(mnLpnRow.getString("is_out_qc"))) {
            //条码检测是否出检成功
            DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", mnLpnRow, 0L);
            if ((null == bsMnLpnQcDb) || (0 == bsMnLpnQcDb.getInt("out_qc_stat"))) {
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0508", lpn));
            }
        }
        // A stat 2 barcode must already belong to the scanned work order; there is no group or
        // sharing path for it.
        if ((2 == lpnMpStat) && !StringUtils.equals(moCode, mnCode)) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0273", lpn, moCode));
        }
        //状态为1或2 且批次的工单==扫描的工单
        flag = ((1 == lpnMpStat)
                || (2 == lpnMpStat)) && StringUtils.equals(moCode, mnCode);
        //  状态为6 且条码的目标工单=扫描的工单号
        flag = flag || ((6 == lpnMpStat) && StringUtils.equals(moCode, mnLpnRow.getString("mn_code_t")));

        // 检查条码的工单组号
        if (!flag) {
            DataRow lpnMoParam = DataRowImpl.create();
            lpnMoParam.setString("org_code", mnLpnRow.getString("org_code"));
            lpnMoParam.setString("mo_code", mnLpnRow.getString("mn_code"));
            // The barcode's own work order must exist, because its mo_grp is compared with the
            // current order's group.
            DataRow lpnMoDb = checkHelper.checkData("bs_mo", lpnMoParam, 3L);
            // Rejects when the current order has no group, or when the two groups differ. The only
            // way past this is stat 6 with mn_code equal to the scanned order, which then goes to
            // checkStatNot with {6}.
            if (moDb.notExistsOrIsEmpty("mo_grp") || !moDb.getString("mo_grp").equals(lpnMoDb.getString("mo_grp"))) {
                String blMoCode = mnLpnRow.getString("mn_code");
                if (6 != lpnMpStat || !moCode.equals(blMoCode)) {
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.0511", lpn, blMoCode));
                }
                checkHelper.checkStatNot(mnLpnRow, "lpn", "lpn_mp_stat", new int[]{6});
            }
            // Same rule again when sharing is off ("n"). A foreign barcode in the same group still
            // needs the material to be shared across the group.
            if ("n".equals(isShare)) {
                String blMoCode = mnLpnRow.getString("mn_code");
                if (6 != lpnMpStat || !moCode.equals(blMoCode)) {
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.0511", lpn, blMoCode));
                }
                checkHelper.checkStatNot(mnLpnRow, "lpn", "lpn_mp_stat", new int[]{6});
            }
        }

        // 判断条码是否使用
        flag = ((1 == lpnMpStat)
                || (2 == lpnMpStat))
                && StringUtils.equals(mnLpnRow.getString("is_bind"), "y");
        if (flag) {
            String tmpDevCode = mnLpnRow.getString("dev_code");
            String tmpPosCode = mnLpnRow.getString("pos_code");
            String msg = messageHelper.getAsFormat("smt.msg.0265", lpn, mnCode, tmpDevCode, tmpPosCode);
            throw new BusinessException(msg);
        }

        //查询相同设备下，同料号的站位数据
        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam, params, new String[]{
                "org_code",
                "pl_code",
                "mo_code",
                "dev_code"
        });
        moMtrllocParam.setString("mtrl_code", mnLpnRow.getString("mtrl_code"));

        // Loads every location of this material on the same order, line and device. These rows are
        // the candidates for the SKU comparison.
        String sql = "select a.sku_code,a.dev_code,a.pos_code,a.mtrl_code,a.main_code \n" +
                " from bs_mo_mtrlloc a\n" +
                " where a.org_code =:org_code \n" +
                " and a.mo_code =:mo_code \n" +
                " and a.dev_code =:dev_code \n" +
                " and a.pl_code =:pl_code \n" +
                " and a.mtrl_code =:mtrl_code \n";
        DataTable moMtrllocTable = masterDaoHelper.select(sql, moMtrllocParam);
        //站位Sku
        //条码中允许存在sku_code为null/""
        //或者存在sku_code的情况下，物料料站表中的同mtrl_code的行的sku_code为null/""的数据实际情况
        DataRow suitMtrllocRow = moMtrllocTable.get(0);
        String lpnSkuCode = bsLpnStockDb.existsAndNotEmpty("sku_code") ? bsLpnStockDb.getString("sku_code") : null;
        for (DataRow mtrllocRow : moMtrllocTable.getRows()) {
            String mtrllocSkuCode = mtrllocRow.existsAndNotEmpty("sku_code") ? mtrllocRow.getString("sku_code") : null;
            //lpnSkuCode为null/""和mtrllocSkuCode为null/""是一致的
            //取最后一个sku_code一致的站位，没有则保留第一行
            if (StringUtils.equals(lpnSkuCode, mtrllocSkuCode)) {
                suitMtrllocRow = mtrllocRow;
            }
        }

        //如果料号是使用sku则检查规格
        if (StringUtils.equals(bsMtrlDb.getString("is_use_sku"), "y")) {
            // tag starts at 1. The first location whose material/main_code gives tag 2 sets it to
            // 2 and ends the loop, which turns off the SKU check for the whole barcode.
            int tag = 1;
            //任一站位的tag为2时不检查规格
            for (DataRow mtrllocRow : moMtrllocTable.getRows()) {
                //获取厂商编号
                DataRow crtSkuParam = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, params, new String[]{
                        "org_code",
                        "mo_code"
                });
                BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, mtrllocRow, new String[]{
                        "mtrl_code",
                        "main_code"
                });
                DataRow crtSkuTet = mesUpperFeedCommonService.mesGetCrtSkuTag(crtSkuParam);
                if (crtSkuTet.getInt("tag") == 2) {
                    tag = crtSkuTet.getInt("tag");
                    break;
                }
            }
            // With tag 1, the check runs only if the barcode or the chosen position has a SKU. If
            // neither has one there is nothing to compare.
            if (tag == 1 && (bsLpnStockDb.existsAndNotEmpty("sku_code") || suitMtrllocRow.existsAndNotEmpty("sku_code"))) {
                DataRow p = DataRowImpl.create();
                p.setString("org_code", orgCode);
                p.setString("mo_code", moCode);
                p.setString("dev_code", suitMtrllocRow.getString("dev_code"));
                p.setString("pos_code", suitMtrllocRow.getString("pos_code"));
                p.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
                p.setString("main_code", suitMtrllocRow.getString("main_code"));
                p.setString("lpn_sku_code", bsLpnStockDb.getString("sku_code"));
                p.setString("pos_code_sku_code", suitMtrllocRow.getString("sku_code"));
                smtEquipCommonService.checkSkuCode(p);
            }
        }

        // 获取条码的未使用标识符unused_flag，"y"代表未使用，"n"代表已使用
        String unusedFlag = getUnusedFlag(isShare, moCode, mnLpnRow);
        Params bsMnLpn = Params.create();
        // m3 holds a Params copy of the movement row. beforeCheckQty, checkInvertoryQty,
        // invokeMtrlQdOrLpnBorrow and save read the barcode state from it.
        bsMnLpn.addAll(mnLpnRow);
        params.setObject("m3", bsMnLpn);
        params.setString("unused_flag", unusedFlag);
    }

    /**
     * 获取条码的未使用标识
     */
    private String getUnusedFlag(String isShare, String moCode, DataRow mnLpnRow) {
        // Starts at "n". It becomes "y" only when all five conditions below hold.
        String unusedFlag = "n";
        String orgCode = mnLpnRow.getString("org_code");
        String mnCode = mnLpnRow.getString("mn_code");
        String lpnId = mnLpnRow.getString("lpn_id");
        int lpnMpStat = mnLpnRow.getInt("lpn_mp_stat");
        BigDecimal lpnInitQty = mnLpnRow.getNumeric("lpn_init_qty");
        BigDecimal remainQty = mnLpnRow.getNumeric("remain_qty");
        //查询是否在MES备料LD有数据
        String sql = "select 1 \n" +
                " from mes_mo_mtrl_ld \n" +
                "  where org_code=:org_code \n" +
                "  and lpn_id=:lpn_id ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_id", lpnId);
        DataRow tmpRow = masterDaoHelper.selectOne(sql, p);

        // Example: foreign order, sharing on, stat 1, lpn_init_qty 500, remain_qty 500, no
        // preparation row gives "y". The same barcode with remain_qty 480 gives "n".
        if (!StringUtils.equals(moCode, mnCode)
                && StringUtils.equals(isShare, "y")
                && lpnMpStat == 1
                && NumberUtils.equal(lpnInitQty, remainQty)
                && null == tmpRow) {
            unusedFlag = "y";
        }
        return unusedFlag;
    }

    /**
     * 合并工单校验
     */
    private DataRow checkMergeMo(DataRow params, DataRow extParam) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
        // Defaults to "n". A work order without a group never shares, and checkBsMnLpn then
        // accepts only its own barcodes, or stat 6 barcodes targeted at it.
        String isShare = "n";
        // 校验上下来源的工单是否同一组或是跟条码共享
        if (moDb.existsAndNotEmpty("mo_grp")) {
            DataRow mtrlParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mtrlParam, params, new String[]{
                    "org_code",
                    "mo_code"
            });
            mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));

            String sql = "select tn_qty from bs_mn_mtrl a where a.org_code =:org_code and a.mn_code =:mo_code and a.mtrl_code =:mtrl_code ";
            // The order must list the barcode's material in bs_mn_mtrl. The assertion also keeps
            // the stream below non-empty, so get() always has a value.
            DataTable bsMnMtrlTable = masterDaoHelper.select(sql, mtrlParam);
            BusinessAssertion.isTrue(bsMnMtrlTable.isNotEmpty(), messageHelper.getAsFormat("smt.msg.0507", mtrlParam.getString("mtrl_code"), moCode));
            int bsp0001Val = bsPhasePrmService.getInt(orgCode, moDb.getString("phase_code"), "bsp0001", false);
            BigDecimal maxTnQty = bsMnMtrlTable.stream().map((x) -> x.getNumeric("tn_qty")).max((a, b) -> NumberUtils.lessEqual(a, b) ? -1 : 1).get();
            // When phase parameter bsp0001 is 0 and every listed tn_qty is zero, the material has
            // no assigned quantity and is refused. Example: tn_qty [0, 0] fails; [0, 5] gives max
            // 5 and passes.
            boolean assignFlag = bsp0001Val == 0 && NumberUtils.equal(maxTnQty, BigDecimal.ZERO);
            BusinessAssertion.isFalse(assignFlag, messageHelper.getAsFormat("smt.msg.0509", mtrlParam.getString("mtrl_code"), moCode));
            // Only reached for grouped orders. The share result decides the later group rule and
            // unused_flag.
            isShare = invokeSmtGetMtrlIsShareinGrp(orgCode, moCode, moDb.getString("mo_grp"), bsLpnStockDb.getString("mtrl_code"));
        }
        DataRow result = DataRowImpl.create();
        result.setString("is_share", isShare);
        return result;
    }

    /**
     * 验证料号是否是同组合并
     */
    private String invokeSmtGetMtrlIsShareinGrp(String orgCode, String moCode, String moGrp, String mtrlCode) {
        DataTable tmpTable = getAllMoInSameMoGrp(orgCode, moGrp, moCode);
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("amtrl_code", mtrlCode);
        p.setString("fm_mo_code", moCode);

        // Starts at "y". If the group has no other orders the loop does not run and sharing is
        // reported as allowed.
        String isShare = "y";
        // Asks the share service once per other order in the group, from the current order to that
        // order. The first "n" ends the loop; otherwise the last call's answer is returned.
        for (DataRow x : tmpTable.getRows()) {
            p.setString("to_mo_code", x.getString("mo_code"));
            DataRow resultRow = smtEquipCommonService.smtGetMtrlIsShareInGrp(p);
            isShare = resultRow.getString("is_share");
            if (StringUtils.equals(isShare, "n")) {
                break;
            }
        }
        return isShare;
    }

    /**
     * 查询同组的其他工单
     */
    private DataTable getAllMoInSameMoGrp(String orgCode, String moGrp, String excludeMoCode) {
        DataRow p = DataRowImpl.create();
        StringBuilder sql = new StringBuilder("select org_code,mo_code \n" +
                " from bs_mo \n" +
                " where org_code=:org_code \n" +
                " and mo_grp =:mo_grp \n");
        // The exclusion is added only for a non-empty code, so a blank argument returns the whole
        // group, including every order.
        if (StringUtils.isNotEmpty(excludeMoCode)) {
            sql.append(" and mo_code <> :exclude_mo_code ");
            p.setString("exclude_mo_code", excludeMoCode);
        }
        p.setString("org_code", orgCode);
        p.setString("mo_grp", moGrp);

        return masterDaoHelper.select(sql.toString(), p);
    }

    /**
     * 校验设备料站数据
     */
    private void checkDmdPos(DataRow params, DataRow extParam) {
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
        DataRow devDb = extParam.getObject("dev_db", DataRow.class);
        // The device's model (dmd_code from dev_db) must define at least one tray position,
        // pos_type 2.
        String dmdPosSql = " select 1 from bs_dev_md_pos where org_code=:org_code and dmd_code=:dmd_code and pos_type=2 ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("dmd_code", devDb.getString("dmd_code"));
        boolean hasPos = masterDaoHelper.hasData(dmdPosSql, p);
        BusinessAssertion.isTrue(hasPos, messageHelper.getAsFormat("smt.msg.0404", devDb.getString("dev_code")));

        // 校验站位物料数据
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, new String[]{
                "org_code",
                "mo_code",
                "dev_code"
        });
        // Only the selected columns are loaded; the loop below uses just mtrl_code. There is no
        // pl_code filter, unlike the location queries in checkBsMnLpn and save.
        String sql = " select a.org_code,a.mo_code,a.wp_code,a.pl_code,a.dev_code,a.sub_code,a.pos_code," +
                "a.mtrl_code,a.is_main,a.main_code,a.dosage,a.sku_code,a.pos_type,a.verb_code,a.pole_value,a.track_num \n" +
                " from bs_mo_mtrlloc a \n" +
                " where a.org_code=:org_code \n" +
                " and a.mo_code=:mo_code  and a.dev_code=:dev_code and a.pos_type=2 ";
        DataTable mtrllocDataTable = masterDaoHelper.select(sql, mtrllocParam);
        boolean hasMtrl = false;
        // Stops at the first location holding the barcode's material. A device without that
        // material on a tray position fails with smt.msg.0405.
        for (DataRow mtrllocRow : mtrllocDataTable.getRows()) {
            if (bsLpnStockDb.getString("mtrl_code").equals(mtrllocRow.getString("mtrl_code"))) {
                hasMtrl = true;
                break;
            }
        }
        BusinessAssertion.isTrue(hasMtrl,
                messageHelper.getAsFormat("smt.msg.0405", bsLpnStockDb.getString("lpn"), devDb.getString("dev_code")));
    }

    /**
     * 校验条码料号数据
     */
    private DataRow checkLpnMtrl(DataRow params, DataRow extParam) {
        String orgCode = params.getString("org_code");
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);

        String isBreakCheck = extParam.getString("is_break_check");
        String mesp0134Val = extParam.getString("mesp0134_val");
        // In break mode, mesp0134 containing element 2 skips only the moisture-sensitive
        // thaw-deadline check. The msd_stat rule below still applies.
        boolean ignoreMsd = "y".equals(isBreakCheck) && BsUtils.includeElement(mesp0134Val, 2);

        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
        // The material must exist. The row is returned and becomes mtrl_db, whose is_use_sku and
        // is_esd flags drive later checks.
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParam, 9L);

        // 湿敏物料校验
        if ("y".equals(bsMtrl.getString("is_msd"))) {
            //校验条码是否过了解冻期限
            if (!ignoreMsd) {
                smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode, bsLpnStockDb.getString("lpn_id"));
            }
            // Unless the phase parameter mesp0001 contains element 1, a moisture-sensitive barcode
            // must have msd_stat 1.
            String mesp0001 = bsPhasePrmService.getString(orgCode, moDb.getString("phase_code"), "mesp0001", false);
            boolean mesp0001Flag = BsUtils.includeElement(mesp0001, 1);
            if (!mesp0001Flag && 1 != bsLpnStockDb.getInt("msd_stat")) {
                String msg = messageHelper.getAsFormat("smt.msg.0503", bsLpnStockDb.getString("lpn"));
                throw new BusinessException(msg);
            }
        }
        return bsMtrl;
    }

    /**
     * 校验条码库存
     */
    private DataRow checkLpnStock(DataRow params, DataRow extParam) {
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        String isBreakCheck = extParam.getString("is_break_check");
        String mesp0134Val = extParam.getString("mesp0134_val");

        // The sequence check runs again here, because checkScanLpn reaches this point without
        // calling scanLpnFindMo.
        bsLpnCommonService.checkSeqLpn(lpn, orgCode);
        DataRow bsLpnStockParams = DataRowImpl.create();
        bsLpnStockParams.setString("org_code", orgCode);
        bsLpnStockParams.setString("lpn", lpn);
        long checkType = 284676101121L;
        // 批次特采检验
        boolean ignoreRc = "y".equals(isBreakCheck) && BsUtils.includeElement(mesp0134Val, 1);
        if (!ignoreRc) {
            // One more flag bit is ORed into the base mask unless the special-acceptance check is
            // skipped in break mode. The base bits always apply.
            checkType = checkType | 0x100000000L;
        }
        DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, checkType);
        return bsLpnStockDb;
    }


    /**
     * 校验投入数量前前置参数
     */
    public void beforeCheckQty(DataRow params) {
        // m3 must come from a prior checkScanLpn. The branches below assume its stat is 1, 2 or 6,
        // the only values that check lets through.
        checkHelper.checkParams(params, new String[]{"mo_code", "m3"}, 3L);
        String moCode = params.getString("mo_code");
        DataRow mnLpnRow = params.getObject("m3", DataRow.class);

        //借用物料
        if (2 == mnLpnRow.getInt("lpn_mp_stat")) {
            params.setString("is_rack", "y");
            params.setNumeric("inventory_qty", mnLpnRow.getNumeric("remain_qty"));
            return;
        }
        //借用盘点物料
        if (6 == mnLpnRow.getInt("lpn_mp_stat")) {
            params.setString("is_check", "y");
            //只能调整数量和删除
            if ("y".equals(mnLpnRow.getString("is_check_qty"))) {
                params.setString("is_qty", "y");
                return;
            }
            params.setNumeric("inventory_qty", mnLpnRow.getNumeric("remain_qty"));
            return;
        }
        //正常的条码并且条码归属工单为当前工单
        if (1 == mnLpnRow.getInt("lpn_mp_stat") && moCode.equals(mnLpnRow.getString("mn_code"))) {
            params.setNumeric("inventory_qty", mnLpnRow.getNumeric("remain_qty"));
            return;
        }
        //存在超领盘点，需要判断最后一次站位使用工单或者是当前工单均没存在未上料的SMT上料发料或者在途，才能分配数量
        params.setString("is_borrow", "y");
        if ("y".equals(params.getString("unused_flag"))) {
            params.setNumeric("inventory_qty", mnLpnRow.getNumeric("remain_qty"));
            return;
        }
        params.setString("is_qty", "y");
    }

    /**
     * 校验投入数量
     */
    public void checkInvertoryQty(final DataRow params) {
        // The quantity must be present before the range check, because the movement's remaining
        // quantity is its upper bound.
        BigDecimal qty = checkHelper.checkDataRowAndGetValue(params, "inventory_qty", 3L, BigDecimal.class);

        DataRow mnLpnRow = params.getObject("m3", DataRow.class);
        BigDecimal remainQty = mnLpnRow.getNumeric("remain_qty");
        // Passes zero and remain_qty as the bounds. Example: remain_qty 300 with inventory_qty 350
        // is refused by checkHelper.
        checkHelper.checkNumberDataRow(params, "inventory_qty", 65539L, BigDecimal.ZERO, remainQty);
    }

    /**
     * 调整数量，校验权限
     */
    public void validateConfirmAuthority(final DataRow params) {
        String orgCode = params.getString("org_code");
        // Only flows where beforeCheckQty set is_qty "y" need the permission. All other quantities
        // were prefilled from the barcode.
        boolean needCheck = params.existsAndNotEmpty("is_qty") && "y".equals(params.getString("is_qty"));
        if (needCheck) {
            // Both the org-scoped and the plain "confirm" permission are needed; lacking either
            // one throws with the user code.
            boolean authorBool = authorityHelper.allowUrl("confirm", orgCode);
            boolean authorBoolMenu = authorityHelper.allowUrl("confirm");
            if (!authorBool || !authorBoolMenu) {
                String userCode = requestHelper.getUser().getUserCode();
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0467", userCode));
            }
        }
    }

    /**
     * 调用基表服务，返领
     */
    public void invokeMtrlQdOrLpnBorrow(DataRow params) {
        // pos_code and inventory_qty are required even though only the is_check or is_borrow paths
        // use them.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "dev_code", "lpn_qrcode", "inventory_qty", "pos_code"}, 3L);

        String moCode = params.getString("mo_code");

        // Returns without action unless beforeCheckQty set one of the flags. A value other than
        // "y" passes this guard but matches neither branch below, so only the checks run.
        if (params.notExistsOrIsNull("is_check") && params.notExistsOrIsNull("is_borrow")) {
            return;
        }

        // Repeats the whole barcode check and replaces m3 and unused_flag in params, so the
        // transfer uses current data rather than what beforeCheckQty saw.
        checkScanLpn(params);

        DataRow mnLpnRow = params.getObject("m3", DataRow.class);
        //条码已归属当前工单时不能借用
        if (mnLpnRow.getInt("lpn_mp_stat") == 1 && moCode.equals(mnLpnRow.getString("mn_code"))) {
            String msg = messageHelper.getAsFormat("smt.msg.0492", mnLpnRow.getString("lpn"));
            throw new BusinessException(msg);
        }
        int optSrcType = 51;

        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam, params, new String[]{
                "org_code",
                "pl_code",
                "mo_code",
                "dev_code",
                "pos_code"
        });
        moMtrllocParam.setString("mtrl_code", mnLpnRow.getString("mtrl_code"));
        // The mtrl_code filter keeps only rows of the barcode's material at the chosen position.
        // The first row gives the target device, sub and position fields.
        DataTable moMtrllocTable = queryMoMtrllocByMoDevPos(moMtrllocParam);

        if (moMtrllocTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1166",
                    moMtrllocParam.getString("mtrl_code"),
                    moMtrllocParam.getString("mo_code")));
        }
        DataRow mtrllocRow = moMtrllocTable.get(0);

        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        DataRow curMoDb = checkHelper.checkData("bs_mo", p, 3L);

        boolean getNewMnLpnFlag = false;
        // is_check is tested first, so it wins when both flags are "y".
        if (params.existsAndNotNull("is_check") && "y".equals(params.getString("is_check"))) {//盘点归还
            getNewMnLpnFlag = true;
            BigDecimal qty = params.getNumeric("inventory_qty");
            // An inventory return must move a positive quantity. The message shows the entered
            // value after the column label.
            if (NumberUtils.lessEqual(qty, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
                        messageHelper.get("column.inventory_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(qty)));
            }

            //校验工单和料号是否启用了盘盈盘亏是否允许超领盘亏不允许盘盈
            p.clear();
            p.setObject("org_code", params.getString("org_code"));
            p.setObject("phase_code", curMoDb.getObject("phase_code"));
            p.setObject("mo_code", params.getString("mo_code"));
            p.setObject("lpn_id", mnLpnRow.getObject("lpn_id"));
            p.setObject("lpn", mnLpnRow.getObject("lpn"));
            p.setObject("mn_inc", mnLpnRow.getObject("mn_inc"));
            p.setObject("qty", params.getObject("inventory_qty"));
            // The work-order-level quantity rules for inventory gains and losses run before
            // anything is saved.
            mesTranMtrlQdCommonService.tranMtrlQdCheckQty(p);

            //调用基表盘点归还
            p.clear();
            BsUtils.setColumnCodeAndValueFromRow(p, curMoDb, new String[]{
                    "org_code",
                    "mo_code",
                    "phase_type"
            });
            BsUtils.setColumnCodeAndValueFromRow(p, mnLpnRow, new String[]{
                    "lpn_id",
                    "lpn",
                    "mn_inc",
                    "feeder_code"
            });
            p.setObject("qty", params.getObject("inventory_qty"));
            p.setObject("pl_code_t", params.getObject("pl_code"));
            p.setObject("main_code", mtrllocRow.getObject("main_code"));
            p.setObject("dev_code_t", mtrllocRow.getObject("dev_code"));
            p.setObject("sub_code_t", mtrllocRow.getObject("sub_code"));
            p.setObject("pos_code_t", mtrllocRow.getObject("pos_code"));
            p.setObject("wp_code_t", mtrllocRow.getObject("wp_code"));
            // is_wrqueue is fixed to "n" and opt_src_type to 51 for this path.
            p.setObject("is_wrqueue", "n");
            p.setObject("opt_src_type", optSrcType);

            // 断条码校验
            String sourceMsg = messageHelper.get("smt.msg.1387");
            // Barcodes with serial children must be returned whole. The returned child lpn list is
            // attached only when it is non-empty.
            List<String> snList = validateAndGetSnList(params.getNumeric("inventory_qty"), mnLpnRow, sourceMsg);
            if (!snList.isEmpty()) {
                p.setObject("sn_list", snList);
            }

            mesTranMtrlQdCommonService.tranMtrlQdSave(p);
        } else if (params.existsAndNotNull("is_borrow") && "y".equals(params.getString("is_borrow"))) {//借用库存
            getNewMnLpnFlag = true;

            p.clear();
            p.setObject("org_code", params.getObject("org_code"));
            p.setObject("pl_code_t", params.getObject("pl_code"));
            p.setObject("mo_code_t", curMoDb.getObject("mo_code"));
            p.setObject("dev_code_t", mtrllocRow.getObject("dev_code"));
            p.setObject("sub_code_t", mtrllocRow.getObject("sub_code"));
            p.setObject("pos_code_t", mtrllocRow.getObject("pos_code"));
            p.setObject("lpn_id", mnLpnRow.getObject("lpn_id"));
            p.setObject("lpn", mnLpnRow.getObject("lpn"));
            p.setObject("mn_inc", mnLpnRow.getObject("mn_inc"));
            p.setObject("qty", params.getObject("inventory_qty"));
            p.setObject("opt_src_type", optSrcType);

            //校验超领借用
            smtOtherManageCommonService.wholeLpnBorrowValidateQty(p);

            String sourceMsg = messageHelper.get("smt.msg.1384");
            List<String> snList = validateAndGetSnList(params.getNumeric("inventory_qty"), mnLpnRow, sourceMsg);
            if (!snList.isEmpty()) {
                p.setObject("sn_list", snList);
            }
            smtOtherManageCommonService.wholeLpnBorrowSave(p);
        }
        // After either transfer, m3 is reloaded from the newest movement, so save works on the
        // post-transfer state.
        if (getNewMnLpnFlag) {
            DataRow bsParams = DataRowImpl.create();
            bsParams.setString("aorg_code", params.getString("org_code"));
            bsParams.setString("alpn_id", mnLpnRow.getString("lpn_id"));
            mnLpnRow = bsService.bsGetLpnLastMnInfo(bsParams);
            params.setObject("m3", mnLpnRow);
            //校验是否做过出检
            if (mnLpnRow.existsAndNotEmpty("is_out_qc") && "y".equals(mnLpnRow.getString("is_out_qc"))) {
                DataRow mnLpnQcParam = DataRowImpl.create();
                mnLpnQcParam.setObject("mn_inc", mnLpnRow.getObject("mn_inc"));
                DataRow mnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", mnLpnQcParam, 0L);
                if (mnLpnQcDb == null || mnLpnQcDb.getInt("out_qc_stat") == 0) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0831", mnLpnRow.getString("lpn")));
                }
            }
        }
    }

    /**
     * Checks that a barcode with serial children (rows in bs_mn_sn_tree) is moved whole, then
     * returns the lpns of all its descendants.
     */
    private List<String> validateAndGetSnList(BigDecimal qty, DataRow lpnBsMnLpnRow, String sourceMsg) {
        long mnInc = lpnBsMnLpnRow.getLong("mn_inc");
        String extLpn = lpnBsMnLpnRow.getString("lpn");
        BigDecimal lpnInitQty = lpnBsMnLpnRow.getNumeric("lpn_init_qty");
        BigDecimal remainQty = lpnBsMnLpnRow.getNumeric("remain_qty");
        String sql = "select 1 from bs_mn_sn_tree where mn_inc=:mn_inc and ext_lpn=:ext_lpn ";
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", mnInc);
        p.setObject("ext_lpn", extLpn);
        Boolean hasSn = masterDaoHelper.hasData(sql, p);
        boolean initQtyEqRemainQtyBool = NumberUtils.equal(lpnInitQty, remainQty);
        boolean qtyEqInitQtyBool = initQtyEqRemainQtyBool && NumberUtils.equal(qty, lpnInitQty);
        // Reduces to: has serial tree and not (remain equals init and qty equals init). Example:
        // init 100, remain 100, qty 100 passes; qty 60 fails; remain 80 fails for any qty.
        boolean flag = hasSn && (!initQtyEqRemainQtyBool || (initQtyEqRemainQtyBool && !qtyEqInitQtyBool));

        if (flag) {
            String errMsg = messageHelper.getAsFormat("smt.msg.1310", extLpn, qty,
                    lpnInitQty, sourceMsg);
            throw new BusinessException(errMsg);
        }

        List<DataRow> resultRowList = new ArrayList<>();
        // Collects descendant rows recursively from mn_inc and the external lpn. Without a serial
        // tree the list is expected to be empty.
        smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, extLpn, resultRowList);
        return resultRowList.stream().map((x) -> x.getString("lpn")).collect(Collectors.toList());
    }

    /**
     * 扫描站位
     */
    public void checkScanPos(final DataRow params) {
        // pl_code is not in this list, but queryMoMtrllocByMoDevPos requires it too. The caller
        // must provide it or that query's check fails.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code", "lpn", "pos_code", "m3"}, 3L);
        DataRow mnLpnRow = params.getObject("m3", DataRow.class);

        DataRow moMtrllocParam = DataRowImpl.create();
        // mtrl_code is not copied, so every material at the scanned position is loaded and can be
        // matched against the barcode.
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam, params, new String[]{
                "org_code",
                "pl_code",
                "mo_code",
                "dev_code",
                "pos_code"
        });
        DataTable moMtrllocTable = queryMoMtrllocByMoDevPos(moMtrllocParam);

        if (moMtrllocTable.isEmpty()) {
            String preMsg = checkHelper.getColumnNameAndValue(params, new String[]{"mo_code", "dev_code", "pos_code"});
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0887", preMsg));
        }

        DataRow mtrllocRow = moMtrllocTable.get(0);

        // Only the first row's pos_type is checked. The position must be a tray position (2).
        checkHelper.checkStat(mtrllocRow, "pos_code", "pos_type", 2);

        DataRow suitMtrllocRow = null;
        //校验站位和上料的条码中的料号是否一致
        DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", params, 3L);
        for (DataRow cutMtrllocRow : moMtrllocTable.getRows()) {
            if (bsLpnStockDb.getString("mtrl_code").equals(cutMtrllocRow.getString("mtrl_code"))) {
                suitMtrllocRow = cutMtrllocRow;
                break;
            }
        }
        // None of the position's materials matches the barcode, so the error names the material,
        // device and position.
        if (suitMtrllocRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0406",
                    bsLpnStockDb.getString("mtrl_code"), params.getString("dev_code"),
                    params.getString("pos_code")));
        }

        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", params.getString("org_code"));
        mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
        DataRow bsMtrlDb = checkHelper.checkData("bs_mtrl", mtrlParam, 9L);

        // 校验Sku
        if (StringUtils.equals(bsMtrlDb.getString("is_use_sku"), "y")) {
            //获取厂商编号
            DataRow crtSkuParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, params, new String[]{
                    "org_code",
                    "mo_code"
            });
            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, suitMtrllocRow, new String[]{
                    "mtrl_code",
                    "main_code"
            });
            DataRow crtSkuTet = mesUpperFeedCommonService.mesGetCrtSkuTag(crtSkuParam);
            // Unlike checkBsMnLpn, only the matched position's tag matters here. Example: tag 2
            // skips the SKU check; tag 1 with a SKU on either side calls checkSkuCode.
            int tag = crtSkuTet.getInt("tag");
            if (tag == 1 && (bsLpnStockDb.existsAndNotEmpty("sku_code") || suitMtrllocRow.existsAndNotEmpty("sku_code"))) {
                DataRow p = DataRowImpl.create();
                p.setString("org_code", params.getString("org_code"));
                p.setString("mo_code", params.getString("mo_code"));
                p.setString("dev_code", suitMtrllocRow.getString("dev_code"));
                p.setString("pos_code", suitMtrllocRow.getString("pos_code"));
                p.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
                p.setString("main_code", suitMtrllocRow.getString("main_code"));
                p.setString("lpn_sku_code", bsLpnStockDb.getString("sku_code"));
                p.setString("pos_code_sku_code", suitMtrllocRow.getString("sku_code"));
                smtEquipCommonService.checkSkuCode(p);
            }
        }

        // pole_value_tip is always set: empty when the position has no pole_value, otherwise the
        // warning prefix followed by the pole text.
        String poleValueTip = createPoleValueTipMsg(suitMtrllocRow);
        StringBuilder poleValueTipBuilder = new StringBuilder();
        if (StringUtils.isNotEmpty(poleValueTip)) {
            String warningMsg = messageHelper.getAsFormat("smt.msg.0891");
            poleValueTipBuilder.append(warningMsg).append(poleValueTip);
        }
        params.setString("pole_value_tip", poleValueTipBuilder.toString());
    }

    /**
     * 保存前校验
     */
    public void checkBeforeSave(final DataRow params) {

        //调用扫描条码校验
        checkScanLpn(params);

        //调用扫描站位校验
        checkScanPos(params);

        //调用调整数量校验
        checkInvertoryQty(params);
    }

    /**
     * 保存
     */
    @MasterTransactional
    public void save(final DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "dev_code", "m3", "inventory_qty", "pos_code"}, 3L);
        DataRow customerInParams = DataRowImpl.create();
        // Snapshot of the input before save; the post-save hook receives it next to params.
        customerInParams.addAll(params);

        DataRow mnLpnRow = params.getObject("m3", DataRow.class);

        int optSrcType = 51;
        // opt_src_type defaults to 51, as in the transfer path, and can be overridden by the
        // caller.
        if (params.existsAndNotEmpty("opt_src_type")) {
            optSrcType = params.getInt("opt_src_type");
        }

        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam, params, new String[]{
                "org_code",
                "pl_code",
                "mo_code",
                "dev_code",
                "pos_code"
        });
        moMtrllocParam.setString("mtrl_code", mnLpnRow.getString("mtrl_code"));
        // The location is narrowed to the barcode's material at the scanned position. Its first
        // row supplies dev, sub and pos codes and the wp_code used for the scan record.
        DataTable moMtrllocTable = queryMoMtrllocByMoDevPos(moMtrllocParam);

        if (moMtrllocTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1166",
                    moMtrllocParam.getString("mtrl_code"),
                    moMtrllocParam.getString("mo_code")));
        }
        DataRow mtrllocRow = moMtrllocTable.get(0);

        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        DataRow curMoDb = checkHelper.checkData("bs_mo", p, 3L);

        String isLdQc = null;
        // An explicit is_ld_qc from the caller wins. Otherwise the phase parameter mesp0118
        // decides: without element 4 the feed needs no load-login qc ("n"); with it, the material
        // service decides from the order and barcode.
        if (params.existsAndNotEmpty("is_ld_qc")) {
            isLdQc = params.getString("is_ld_qc");
        } else {
            //检查工单和参数mesp0118是否有workflow——item(上料登录检)
            String mesp0118Val = bsPhasePrmService.getString(curMoDb.getString("org_code"), curMoDb.getString("phase_code"), "mesp0118", false);
            boolean containsFlag = BsUtils.includeElement(mesp0118Val, 4);
            if (!containsFlag) {
                isLdQc = "n";
            } else {
                isLdQc = smtMaterialCommonService.getIsLdQcByPrm(curMoDb, mnLpnRow);
            }
        }

        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{
                "org_code",
                "mo_code"
        });
        BsUtils.setColumnCodeAndValueFromRow(p, mnLpnRow, new String[]{
                "lpn_id",
                "lpn",
                "mn_inc",
                "mtrl_code"
        });
        p.setObject("evt_code", "EVT_MES00022");
        p.setObject("opt_src_type", optSrcType);
        p.setObject("dev_code", mtrllocRow.getString("dev_code"));
        p.setObject("sub_code", mtrllocRow.getString("sub_code"));
        p.setObject("pos_code", mtrllocRow.getString("pos_code"));
        // check_tf_stat "y" and the order row read before the save go with the event code to the
        // shared first-feeding save, which does the actual feeding.
        p.setObject("check_tf_stat", "y");
        p.setObject("bs_mo_before_row", curMoDb);
        p.setObject("is_ld_qc", isLdQc);
        smtMaterialCommonService.smtFirstFeedingSaveSingle(p);

        // 更新扫描信息
        if (moMtrllocTable.isNotEmpty()) {
            p.clear();
            BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code", "dev_code"});
            p.setString("wp_code", moMtrllocTable.get(0).getString("wp_code"));
            // Passing 0 lets the tray-scan record be absent; then nothing is updated.
            DataRow moTrayScanDb = checkHelper.checkData("mes_mo_tray_scan", p, 0L);
            if (moTrayScanDb != null) {
                DataRow updateScanRow = DataRowImpl.create();
                updateScanRow.setObject("is_prod_scan", "y");
                updateScanRow.setObject("last_scan_date", masterDaoHelper.getServerDateTime());
                // The record's current key values, including is_prod_scan, are copied as the old
                // values for updateTable. The new values mark the tray as production-scanned with
                // the server time.
                BsUtils.setOldColumnCodeAndValueFromRow(updateScanRow, moTrayScanDb, new String[]{"org_code", "mo_code", "dev_code", "wp_code", "is_prod_scan"});
                masterDaoHelper.updateTable("mes_mo_tray_scan", updateScanRow);
            }
        }

        // 系统预留点
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtSaveDataForLoadMtrlApi(SmtColumnType.FeedingType.TRAY_FEEDING, customerInParams, params));
    }

    /**
     * 查询站位物料
     */
    private DataTable queryMoMtrllocByMoDevPos(DataRow params) {
        // The five keys are required; main_code and mtrl_code are optional filters added only when
        // non-empty. checkScanPos omits mtrl_code to see every material at the position, while the
        // transfer path and save include it.
        checkHelper.checkParams(params,
                new String[]{"org_code", "pl_code", "mo_code", "dev_code", "pos_code"}, 3L);
        String sql = "select a.* \n" +
                " from bs_mo_mtrlloc a\n" +
                " where a.org_code =:org_code \n" +
                " and a.mo_code =:mo_code \n" +
                " and a.dev_code =:dev_code \n" +
                " and a.pl_code =:pl_code \n" +
                " and a.pos_code=:pos_code \n";
        StringBuilder strBuil = new StringBuilder(sql);
        if (params.existsAndNotEmpty("main_code")) {
            strBuil.append(" and a.main_code =:main_code \n");
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            strBuil.append(" and a.mtrl_code =:mtrl_code \n");
        }
        DataTable moMtrllocTable = masterDaoHelper.select(strBuil.toString(), params);
        return moMtrllocTable;
    }

    /**
     * 站位预警信息
     */
    private String createPoleValueTipMsg(DataRow bsMoMtrllocRow) {
        // Returns null when the position has no pole_value; the caller treats null and empty alike
        // through isNotEmpty.
        String tip = null;
        if (bsMoMtrllocRow.existsAndNotEmpty("pole_value")) {
            String poleValue = bsMoMtrllocRow.getString("pole_value");
            tip = messageHelper.getAsFormat("smt.msg.1391", poleValue);
        }
        return tip;
    }


    /**
     * Returns an empty string unless the material's is_esd is "y". The text names the material
     * code.
     */
    private String createEsdTipMsg(DataRow lpnBsMtrlRow) {
        String tip = "";
        if (lpnBsMtrlRow.existsAndNotEmpty("is_esd")) {
            String isEsd = lpnBsMtrlRow.getString("is_esd");
            if ("y".equals(isEsd)) {
                tip = messageHelper.getAsFormat("smt.msg.1390", lpnBsMtrlRow.getString("mtrl_code"));
            }
        }
        return tip;
    }

    /**
     * 获取mesp0134
     */
    private String getMesp0134(String orgCode, String phaseCode) {
        // Returns "" when mesp0134 is not configured for the phase, so callers never receive null
        // from here.
        String mesp0134Val = bsPhasePrmService.getStringDef(orgCode, phaseCode, "mesp0134", "");
        return mesp0134Val;
    }

}
