/*
 * Validates and records the scan-driven loading of a material reel (lpn) onto a station of an SMT
 * work order. A caller runs checkBeforeSave, which calls checkStepSelectMoCode, checkByLpn,
 * beforeCheckQty and checkInvertoryQty in that order on one shared params row. Each step reads
 * keys that the earlier ones wrote: the parsed lpn, the enriched last bs_mn_lpn row under "m3",
 * lpn_use, is_share, is_check, is_use, is_qty and lpn_qty. save then runs afterCheckQty on the
 * same params. Depending on the flags, it first does a receive or a borrow, then writes the
 * feeding record, moves the load and reel states, and writes a bs_log entry.
 * scanMaFirstAffirmLpnFindMo and getRecommendLpn are separate lookups, and custom intercept hooks
 * run before and after the lpn checks and after the save.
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
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.othermanage.SmtOtherManageCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.SmtColumnType;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Field-injected service; checkHelper, messageHelper, masterDaoHelper, requestHelper and
 * authorityHelper are not declared here and are inherited from BaseService.
 */
public class SmtMaFeedingService extends BaseService {


    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Turns a scanned reel QR string into an lpn in checkAutoCompleteConfigScanLpn.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * Converts stored code values such as loc_stat, lpn_mp_stat, phase_type, mtrl_spcl and
     * bom_side into display names for error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsService bsService;

    /**
     * Reads the phase-level parameters bsp0001, mesp0001 and mesp0118, keyed by the work order's
     * org_code and phase_code.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    @Autowired
    private BsRcService bsRcService;
    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
    @Autowired
    private SmtMaterialCommonService smtMaterialCommonService;
    @Autowired
    private SmtOtherManageCommonService smtOtherManageCommonService;

    /**
     * Supplies the customer hooks called before and after checkByLpn and after save, always with
     * feeding type MA_FEEDING.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;
    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;

    /**
     * First step of checkBeforeSave: it checks the organisation, the line (restricted to phase
     * type 2) and the work order, using only the org_code, pl_code and mo_code already in params.
     */
    public void checkStepSelectMoCode(final DataRow params) {
        // 组织可用
        checkHelper.checkData("ims_org", params, 9L);
        // 线别可用

        DataRow checkParams = DataRowImpl.create();
        // Only org_code and pl_code are copied, so the line check cannot pick up unrelated keys
        // from the caller's row.
        BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[]{"org_code", "pl_code"});
        checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
        checkHelper.checkData("bs_pl", checkParams, 4137L);
        // 工单校验
        DataRow checkMoParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkMoParams, params, new String[]{"org_code", "pl_code", "mo_code"});
        checkMoParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
        // ORs the HAS_SMT_DEV_TF_DATA flag into the base work-order check mask; checkByLpn builds
        // the same mask, so both entry points apply identical work-order rules.
        BigInteger moCheckType = CoreUtils.bitOr(1108498465L, BsCheckType.BsMo.HAS_SMT_DEV_TF_DATA);
        checkHelper.checkData("bs_mo", checkMoParams, moCheckType);
    }


    /**
     * 扫描料码，获取料码关联的线别和工单
     *
     * @param params 传入参数 org_code、lpn_qrcode
     * @return 查出的 org_code、pl_code、mo_code
     */
    public DataRow scanMaFirstAffirmLpnFindMo(final Params params) {
        // 解析料码二维码得到lpn
        checkAutoCompleteConfigScanLpn(params);
        // checkAutoCompleteConfigScanLpn has already required org_code and written the parsed lpn
        // into params, so the lpn read next comes from the QR parse and not from the caller.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String lpn = params.getString("lpn");
        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("org_code", orgCode);
        lpnStockParam.setString("lpn", lpn);
        // 获取bs_lpn_stock 验证 料码是否可用
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 3L);
        // 料码组织和当前组织不一致
        if (!orgCode.equals(bsLpnStockRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0125", new Object[]{lpn, bsLpnStockRow.getString("org_code")}));
        }
        // 校验 lpn 可用状态
        if (1 == bsLpnStockRow.getInt("loc_stat")) {
            String msg = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{messageHelper.getColumn("lpn"), bsLpnStockRow.getString("lpn"),
                    messageHelper.getColumn("loc_stat"), columnMapHelper.getColumnValueName("loc_stat", bsLpnStockRow.getString("loc_stat"))});
            throw new BusinessException(msg);
        }
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        // Fetches the reel's latest bs_mn_lpn record; its mn_code, pl_code and org_code drive
        // every later lookup in this method.
        DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        // 料码找不到最终接收/上收记录
        BusinessAssertion.isFalse(dsLpnMnRow == null, messageHelper.getAsFormat("smt.msg.0126", new Object[]{lpn}));
        // 料码来源类型不是工单
        if (2 != dsLpnMnRow.getInt("mn_src_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0127", new Object[]{lpn, dsLpnMnRow.getString("mn_code")}));
        }
        // 获取对应工单
        DataRow checkMoParams = DataRowImpl.create();
        checkMoParams.setString("org_code", orgCode);
        checkMoParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
        DataRow moDataRow = checkHelper.checkData("bs_mo", checkMoParams, 1L);

        // 根据工单的 org_code、phase_code 获取 bs_phase 数据
        DataRow phaseParams = DataRowImpl.create();
        // The phase is looked up by the work order's own org_code and phase_code.
        BsUtils.setColumnCodeAndValueFromRow(phaseParams, moDataRow, new String[]{"org_code", "phase_code", "phase_code"});
        DataRow phaseDataRow = checkHelper.checkData("bs_phase", phaseParams, 1L);


        // 料码对应工单的阶别类型不是 SMT
        if (2 != phaseDataRow.getInt("phase_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0128", new Object[]{lpn, dsLpnMnRow.getString("mn_code"),
                    columnMapHelper.getColumnValueName("phase_type", phaseDataRow.getString("phase_type"))}));
        }
        // 料码所属组织与当前组织不一致
        if (!orgCode.equals(dsLpnMnRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0129", new Object[]{lpn, moDataRow.getString("mo_code"), moDataRow.getString("org_code")}));
        }

        // 线别不可用 SMT的线别状态排查
        DataRow plParams = DataRowImpl.create();
        // The line is taken from the reel's last record, not from the caller. The WHERE condition
        // on bs_phase.phase_type drops any line without a matching phase row, even though the join
        // is a LEFT JOIN.
        BsUtils.setColumnCodeAndValueFromRow(plParams, params, new String[]{"org_code"});
        plParams.setObject("pl_code", dsLpnMnRow.getString("pl_code"));
        plParams.setObject("phase_type", 2);
        plParams.setObject("is_valid", "y");
        String plSql = " select bs_pl.pl_code" +
                "  from bs_pl" +
                " left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code " +
                " where bs_pl.org_code=:org_code and bs_pl.is_valid = :is_valid and bs_pl.pl_code = :pl_code and bs_phase.phase_type=:phase_type";
        DataRow plDataRow = masterDaoHelper.selectOne(plSql, plParams);
        if (null == plDataRow) {
            // 料码对应工单对应的线别不在SMT阶别类型中
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0130", new Object[]{lpn, moDataRow.getString("mo_code")}));
        }
        // 操作员无此线别权限
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("pl_code", plDataRow.getString("pl_code"));
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        // Checks the current user's permission on the resolved line before that line is written
        // back into params.
        bsService.bsCheckUserPlPower(paramsPower);
        // Must precede the copy into moParams below, which reads pl_code from params for the
        // smt_dev_tf subquery.
        params.setString("pl_code", plDataRow.getString("pl_code"));
        // 再获取一下 bs_mo 数据，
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
        // AND binds tighter than OR, so the state rule reads: mo_stat 2 or 3, or else mo_stat 1 or
        // 5 together with a smt_dev_tf row on this org and line with dev_tf_stat 2 and mo_code_t
        // equal to this order. For example, mo_stat 5 passes only when such a row exists. The
        // final EXISTS also requires at least one bs_mo_mtrlloc row whose material has mtrl_spcl
        // 5.
        String moSql = "  select bs_mo.mo_code \n" +
                " from bs_mo left join bs_phase on bs_mo.org_code = bs_phase.org_code\n" +
                " and bs_mo.phase_code = bs_phase.phase_code \n" +
                " where bs_mo.org_code=:org_code and bs_mo.is_prochk=:is_prochk\n" +
                " and bs_mo.is_over =:is_over\n" +
                " and bs_mo.is_cancel =:is_cancel and bs_mo.include_pos =:include_pos\n" +
                " and bs_phase.phase_type=:phase_type \n" +
                " and bs_mo.mo_code=:mo_code \n" +
                " and (bs_mo.mo_stat in (2,3) or bs_mo.mo_stat in (1,5) and exists(select 1 from smt_dev_tf x where x.org_code=:org_code and x.pl_code=:pl_code and x.dev_tf_stat=2 and bs_mo.mo_code=x.mo_code_t))\n" +
                " and exists(select 1 from bs_mo_mtrlloc a inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                " where a.org_code=bs_mo.org_code and a.mo_code=bs_mo.mo_code and b.mtrl_spcl=5) ";
        DataRow moCheckDataRow = masterDaoHelper.selectOne(moSql, moParams);
        if (moCheckDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0131"
                    , new Object[]{lpn, moDataRow.getString("mo_code")}));
        }
        // params now carries the resolved pl_code and mo_code; only those two and org_code go into
        // the returned row.
        params.setString("mo_code", moCheckDataRow.getString("mo_code"));
        DataRow result = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(result, params, new String[]{"org_code", "pl_code", "mo_code"});
        return result;
    }

    /**
     * 获取当前工单推荐的料码
     *
     * @param params 当前用户选择的org_code、pl_code、mo_code
     * @return 推荐的料码
     */
    public DataTable getRecommendLpn(final DataRow params) {
        // All three keys are mandatory, because the queries bind :org_code and :mo_code, and
        // checkData below needs the work order.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "pl_code"}, 3L);
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code"});
        // 当前工单的rcv_type
        DataRow moRow = checkHelper.checkData("bs_mo", selectParams, 1L);
        selectParams.clear();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code", "pl_code"});

        // date1 is server time shifted back by 180 through CoreUtils.beforeOfDay; only reels with
        // mn_out_date on or after it are listed.
        selectParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

        // First choice: reels issued to this work order itself (mn_code) in production state 1
        // whose material has mtrl_spcl 5, oldest mn_inc first.
        StringBuilder sql = new StringBuilder(" select a.lpn,a.remain_qty,b.mtrl_code,b.mtrl_name,b.mtrl_desc \n" +
                "from bs_mn_lpn a \n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                "  left join bs_mn_lpn_qc c on a.mn_inc=c.mn_inc \n" +
                "where a.org_code=:org_code \n" +
                "  and a.mn_code=:mo_code \n" +
                "  and a.lpn_mp_stat=1 \n" +
                "  and b.mtrl_spcl=5 \n");
        // 工单接收类型为1和2时料码必须已接收，其余不需要
        if (1 == moRow.getInt("rcv_type") || 2 == moRow.getInt("rcv_type")) {
            sql.append(" and a.is_rcv='y' \n");
        }
        // Outgoing-QC filter. A reel passes when is_out_qc is 'n', or when it is 'y' and its QC
        // row has out_qc_stat 1 or 2. A 'y' reel with no QC row has a null out_qc_stat, so the
        // CASE gives 0 and the reel is left out.
        sql.append(" and 1=case when a.is_out_qc='n' or a.is_out_qc='y' and c.out_qc_stat in (1,2) then 1 else 0 end \n" +
                " and a.mn_out_date>=:date1 \n" +
                " order by a.mn_inc \n");
        DataTable dataTable = masterDaoHelper.select(sql.toString(), selectParams);
        // Fallback when nothing is found: reels in state 6 whose mn_code_t targets this work
        // order, with the same receipt, QC and date filters.
        if (dataTable.isEmpty()) {
            sql = new StringBuilder(" select a.org_code,a.mn_code_t,a.lpn,a.remain_qty,b.mtrl_code,b.mtrl_name,b.mtrl_desc\n" +
                    "from bs_mn_lpn a \n" +
                    "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                    "  left join bs_mn_lpn_qc c on a.mn_inc=c.mn_inc \n" +
                    "where \n" +
                    "  a.org_code=:org_code\n" +
                    "  and a.mn_code_t=:mo_code\n" +
                    "  and a.lpn_mp_stat=6\n" +
                    "  and b.mtrl_spcl=5 \n");
            if (1 == moRow.getInt("rcv_type") || 2 == moRow.getInt("rcv_type")) {
                sql.append(" and a.is_rcv='y' \n");
            }
            sql.append("and 1=case when a.is_out_qc='n' or a.is_out_qc='y' and c.out_qc_stat in (1,2) then 1 else 0 end \n" +
                    "  and a.mn_out_date>=:date1 \n" +
                    "order by a.mn_inc");
        }
        // Runs whichever statement sql holds at this point: the first query when it found rows,
        // otherwise the fallback.
        dataTable = masterDaoHelper.select(sql.toString(), selectParams);
        return dataTable;
    }


    /**
     * 扫描料码获取相关信息验证
     */
    public void checkByLpn(DataRow params) {
        // 解析料码二维码得到lpn
        checkAutoCompleteConfigScanLpn(params);
        // 客户自定义的前置校验
        String lpn = params.getString("lpn");
        // Snapshot taken after the lpn was parsed; both custom hooks receive this copy next to the
        // live params, which this method keeps changing.
        DataRow customerInParams = DataRowImpl.create();
        customerInParams.addAll(params);
        checkHelper.checkCustomInterfaceCall(() -> {
            customerInParams.setObject("lpn", lpn);
            smtServiceIntercept.smtBeforeCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.MA_FEEDING, customerInParams, params);
        });
        // Defaults to "y" and is replaced only when the reel belongs to another work order, so the
        // "n" check on borrowing never blocks a reel of the current order.
        String isShare = "y";
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "pl_code"}, 3L);
        String orgCode = params.getString("org_code");

        String moCode = params.getString("mo_code");

        // 校验当前用户所选组织可用
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code"});
        checkHelper.checkData("ims_org", selectParams, 9L);
        // Same work-order mask as checkStepSelectMoCode; the returned moRow supplies phase_code
        // and mo_grp for the later checks.
        BigInteger moCheckType = CoreUtils.bitOr(1108498465L, BsCheckType.BsMo.HAS_SMT_DEV_TF_DATA);
        DataRow moRow = checkHelper.checkData("bs_mo", selectParams, moCheckType);
        selectParams.clear();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code", "pl_code"});
        // 线别校验
        checkBsPl(selectParams);
        // 阶别参数 bsp0001
        int bsp0001Value = bsPhasePrmService.getInt(orgCode, moRow.getString("phase_code"), "bsp0001", false);
        // 获取料码在bs_lpn_stock的数据
        DataRow bsLpnStockRow = getBsLpnStore(params);
        selectParams.clear();
        selectParams.setString("org_code", orgCode);
        selectParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", selectParams, 9L);
        // MSD materials get the a-prefixed keys that wmsCheckLpnIsMsdOverDue reads. Unless the
        // phase parameter mesp0001 includes 1, msd_stat must also be 1. For example, mesp0001
        // without 1 and msd_stat 2 raise smt.msg.0503.
        if ("y".equals(bsMtrl.getString("is_msd"))) {
            bsLpnStockRow.setString("aorg_code", bsLpnStockRow.getString("org_code"));
            bsLpnStockRow.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
            wmsMsdManageService.wmsCheckLpnIsMsdOverDue(bsLpnStockRow);
            String mesp0001 = bsPhasePrmService.getString(orgCode, moRow.getString("phase_code"), "mesp0001", false);
            boolean mespIncluded = BsUtils.includeElement(mesp0001, new Object[]{1});
            if (!mespIncluded && 1 != bsLpnStockRow.getInt("msd_stat")) {
                String msg = messageHelper.getAsFormat("smt.msg.0503", new Object[]{lpn});
                throw new BusinessException(msg);
            }
        }
        // 物料特性不是SMT(5)不可上料
        if (5 != bsMtrl.getInt("mtrl_spcl")) {
            String msg = messageHelper.getAsFormat("smt.msg.0504", new Object[]{lpn, bsMtrl.getString("mtrl_code"),
                    columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrl.getInt("mtrl_spcl"))});
            throw new BusinessException(msg);
        }
        // 获取料码最后一笔 bs_mn_lpn 记录
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", params.getString("org_code"));
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        DataRow mnLpnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        // 料码找不到最终接收/上收记录
        if (null == mnLpnRow) {
            String msg = messageHelper.getAsFormat("smt.msg.0126", new Object[]{lpn});
            throw new BusinessException(msg);
        }
        // 补充一个 mtrl_code
        mnLpnRow.setString("mtrl_code", bsMtrl.getString("mtrl_code"));
        mnLpnRow.setString("lpn", lpn);
        //补充可能后面用的 mo_code
        mnLpnRow.setString("mo_code", mnLpnRow.getString("mn_code"));
        // 料码当前是否已锁定
        checkIsRc(mnLpnRow);

        // Only production states 1 and 6 pass; any other state is reported by its display name.
        if (1 != mnLpnRow.getInt("lpn_mp_stat")
                && 6 != mnLpnRow.getInt("lpn_mp_stat")) {
            // 料码的生产状态不可上料
            String msg = messageHelper.getAsFormat("smt.msg.0505"
                    , new Object[]{lpn, columnMapHelper.getColumnValueName("lpn_mp_stat", mnLpnRow.getInt("lpn_mp_stat"))});
            throw new BusinessException(msg);
        }
        // 料码的剩余数量<=0不可上料
        if (NumberUtils.lessEqual(mnLpnRow.getNumeric("remain_qty"), BigDecimal.ZERO)) {
            String msg = messageHelper.getAsFormat("smt.msg.0506", new Object[]{lpn});
            throw new BusinessException(msg);
        }
        // 料码的工单不等于当前工单的情况
        if (!moCode.equals(mnLpnRow.getString("mn_code"))) {
            // 当前工单的 bs_mn_mtrl 中需有此料号
            String getBsMnMtrl = "select * from bs_mn_mtrl where org_code =:org_code and mn_code =:mo_code and mtrl_code =:mtrl_code ";
            // Overwrites mo_code with the current order so that the query binds :mo_code to it.
            // From here on, mnLpnRow.mo_code is the current order while mn_code stays the reel's
            // own order.
            mnLpnRow.setString("mo_code", moCode);
            DataTable bsMnMtrl = masterDaoHelper.select(getBsMnMtrl, mnLpnRow);
            if (bsMnMtrl.isEmpty()) {
                String msg = messageHelper.getAsFormat("smt.msg.0507"
                        , new Object[]{mnLpnRow.getString("mtrl_code"), moCode});
                throw new BusinessException(msg);
            }

            // 参数 bsp0001 为0时，当前工单该料号的 tn_qty 需大于0
            if (bsp0001Value == 0) {
                int num = 0;
                for (int i = 0; i < bsMnMtrl.size(); i++) {
                    if (NumberUtils.greater(bsMnMtrl.get(i).getNumeric("tn_qty"), BigDecimal.ZERO)) {
                        num++;
                        break;
                    }
                }
                if (num == 0) {
                    String msg = messageHelper.getAsFormat("smt.msg.0509", new Object[]{mnLpnRow.getString("mtrl_code"), mnLpnRow.getString("mo_code")});
                    throw new BusinessException(msg);
                }
            }

            // 辅料是否可用
            selectParams.clear();
            selectParams.setString("aorg_code", orgCode);
            selectParams.setString("amo_code", moCode);
            DataRow auxRow = bsService.bsGetAuxCanUseTag(selectParams);
            // Any aux_tag other than 1 always throws. The message names the opposite BOM side of
            // the current order: bom_side 1 shows side 2, 2 shows side 1, and anything else shows
            // 0.
            if (1 != auxRow.getInt("aux_tag")) {
                selectParams.clear();
                selectParams.setString("org_code", orgCode);
                selectParams.setString("mo_code", moCode);
                DataRow bsMoSmt = checkHelper.checkData("bs_mo_smt", selectParams, 1L);
                int bomSide = 0;
                if (1 == bsMoSmt.getInt("bom_side")) {
                    bomSide = 2;
                } else if (2 == bsMoSmt.getInt("bom_side")) {
                    bomSide = 1;
                }

                String msg = messageHelper.getAsFormat("smt.msg.0512", new Object[]{columnMapHelper.getColumnValueName("bom_side", bomSide)});
                throw new BusinessException(msg);
            }
            selectParams.clear();
            selectParams.setString("aorg_code", mnLpnRow.getString("org_code"));
            selectParams.setString("amtrl_code", mnLpnRow.getString("mtrl_code"));
            selectParams.setString("fm_mo_code", mnLpnRow.getString("mn_code"));
            selectParams.setString("to_mo_code", moCode);
            // 校验是否是相同共享组物料
            DataRow mtrlShareRow = smtEquipCommonService.smtGetMtrlIsShareInGrp(selectParams);
            isShare = mtrlShareRow.getString("is_share");
        }
        // 料码是外检料 但未合格 不可取值
        if ("y".equals(mnLpnRow.getString("is_out_qc"))) {
            selectParams.clear();
            BsUtils.setColumnCodeAndValueFromRow(selectParams, mnLpnRow, new String[]{"mn_inc"});
            DataRow bsMnLpnQc = checkHelper.checkData("bs_mn_lpn_qc", selectParams, 0L);
            if (null == bsMnLpnQc || 0 == bsMnLpnQc.getInt("out_qc_stat")) {
                String msg = messageHelper.getAsFormat("smt.msg.0508", new Object[]{lpn});
                throw new BusinessException(msg);
            }
        }
        // 料码未接收时，料码所属工单的接收类型须为0
        if ("n".equals(mnLpnRow.getString("is_rcv"))) {
            selectParams.clear();
            selectParams.setString("org_code", mnLpnRow.getString("org_code"));
            selectParams.setString("mo_code", mnLpnRow.getString("mn_code"));
            DataRow bsMo = checkHelper.checkData("bs_mo", selectParams, 0L);
            if (null == bsMo || 0 != bsMo.getInt("rcv_type")) {
                String msg = messageHelper.getAsFormat("smt.msg.0510", new Object[]{lpn});
                throw new BusinessException(msg);
            }
        }

        // A reel counts as the current order's own when it is issued to it (mn_code) and in state
        // 1, or reserved for it (mn_code_t) and in state 6. Example: state 6 with mn_code_t equal
        // to the current order passes without the group checks.
        boolean judge = (moCode.equals(mnLpnRow.getString("mn_code")) && (1 == mnLpnRow.getInt("lpn_mp_stat")))
                || (6 == mnLpnRow.getInt("lpn_mp_stat") && moCode.equals(mnLpnRow.getString("mn_code_t")));
        if (!judge) {
            // 非本工单物料
            String mnCode = mnLpnRow.getString("mn_code");
            // Without a work-order group on the current order, borrowing is impossible. A state-6
            // reel reports its state (0505); any other reel reports its owning order (0511).
            if (!moRow.existsAndNotNull("mo_grp")) {
                if (6 == mnLpnRow.getInt("lpn_mp_stat")) {
                    String msg = messageHelper.getAsFormat("smt.msg.0505"
                            , new Object[]{lpn, columnMapHelper.getColumnValueName("lpn_mp_stat", mnLpnRow.getInt("lpn_mp_stat"))});
                    throw new BusinessException(msg);
                }
                String msg = messageHelper.getAsFormat("smt.msg.0511", new Object[]{lpn, mnCode});
                throw new BusinessException(msg);
            }
            // 料码所属工单须与当前工单属于同一工单群组
            selectParams.clear();
            selectParams.setString("org_code", mnLpnRow.getString("org_code"));
            selectParams.setString("mo_code", mnLpnRow.getString("mn_code"));
            DataRow bsMo = checkHelper.checkData("bs_mo", selectParams, 1L);
            // The owning order is required by mask 1L, and both orders must carry the same mo_grp.
            if (!moRow.getString("mo_grp").equals(bsMo.getString("mo_grp"))) {
                String msg = messageHelper.getAsFormat("smt.msg.0511", new Object[]{lpn, mnCode});
                throw new BusinessException(msg);
            }
            // 非共享组物料不可借用
            if ("n".equals(isShare)) {
                String msg = messageHelper.getAsFormat("smt.msg.0511", new Object[]{lpn, mnCode});
                throw new BusinessException(msg);
            }
        }
        // 先取出对应工单的 bs_mo_mtrlloc数据
        String getBsMoMtrlloc = "select * from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and mtrl_code=:mtrl_code";
        selectParams.clear();
        selectParams.setString("org_code", mnLpnRow.getString("org_code"));
        selectParams.setString("mo_code", mnLpnRow.getString("mn_code"));
        selectParams.setString("mtrl_code", mnLpnRow.getString("mtrl_code"));
        DataTable moMtrllocTable = masterDaoHelper.select(getBsMoMtrlloc, selectParams);
        // 默认取第一条，有与料码sku相同的则取该条
        DataRow suitMtrllocRow = moMtrllocTable.get(0);
        String lpnSkuCode = bsLpnStockRow.existsAndNotEmpty("sku_code") ? bsLpnStockRow.getString("sku_code") : null;
        for (DataRow mtrllocRow : moMtrllocTable.getRows()) {
            String mtrllocSkuCode = mtrllocRow.existsAndNotEmpty("sku_code") ? mtrllocRow.getString("sku_code") : null;
            if (StringUtils.equals(lpnSkuCode, mtrllocSkuCode)) {
                suitMtrllocRow = mtrllocRow;
            }
        }
        // 物料启用sku时校验sku
        if (StringUtils.equals(bsMtrl.getString("is_use_sku"), "y")) {
            DataRow crtSkuParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, params, new String[]{"org_code", "mo_code"});
            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, suitMtrllocRow, new String[]{"mtrl_code", "main_code"});
            DataRow crtSkuTet = mesUpperFeedCommonService.mesGetCrtSkuTag(crtSkuParam);
            int tag = crtSkuTet.getInt("tag");
            if (tag == 1) {
                DataRow pcbParams = DataRowImpl.create();
                pcbParams.setString("org_code", orgCode);
                pcbParams.setString("mo_code", moCode);
                pcbParams.setString("dev_code", mnLpnRow.getString("dev_code"));
                pcbParams.setString("pos_code", mnLpnRow.getString("pos_code"));
                pcbParams.setString("mtrl_code", mnLpnRow.getString("mtrl_code"));
                pcbParams.setString("lpn_sku_code", mnLpnRow.getString("sku_code"));
                pcbParams.setString("pos_code_sku_code", suitMtrllocRow == null ? "" : suitMtrllocRow.getString("sku_code"));
                smtEquipCommonService.validateSkuCodeOfPcb(pcbParams);
            }
        }
        // 取上次上料记录，上次上料时间在180秒内不可上料，否则需确认
        String getMesMoMtrlLd = "select * from mes_mo_mtrl_ld \n" +
                "where mn_inc=:mn_inc \n" +
                "order by ld_inc desc";

        // The query orders by ld_inc descending, so the newest load record of this mn_inc is
        // taken.
        DataRow mesMoMtrlLd = masterDaoHelper.selectOne(getMesMoMtrlLd, mnLpnRow);
        if (mesMoMtrlLd != null) {
            // 比较现在的时间是否在180s内
            Date serverDateTime = masterDaoHelper.getServerDateTime();
            long startTime = serverDateTime.getTime();
            // A missing ld_date counts as 0, which makes the elapsed time huge and always sends
            // the request to the confirmation path.
            long ldTime = mesMoMtrlLd.existsAndNotNull("ld_date") ? mesMoMtrlLd.getDate("ld_date").getTime() : 0L;
            long time = (startTime - ldTime) / 1000;
            String ln = mesMoMtrlLd.getString("lpn");
            params.setDate("time", serverDateTime);
            params.setString("ln", ln);
            // Elapsed seconds below 180 block the load and report the wait left, e.g. 50 s elapsed
            // gives 130. Otherwise a ClientConfirmException repeats until the client sends confirm
            // with a value other than "n".
            if (time < 180) {
                String msg = messageHelper.getAsFormat("smt.msg.0513", new Object[]{ln, formatHelper.formatDateTime(serverDateTime), (180 - time)});
                throw new BusinessException(msg);
            } else {
                // 请确认是否再次使用料码
                if (params.notExists("confirm") || "n".equals(params.getString("confirm"))) {
                    throw new ClientConfirmException("confirm", messageHelper.getAsFormat("smt.msg.0525", new Object[]{ln, formatHelper.formatDateTime(mesMoMtrlLd.getDate("ld_date"))}));
                }
            }
        }

        // 料码是否是从未使用过的
        String isUse = "y";
        // "n" means the reel was never loaded: it has no load record, is in state 1, and still
        // holds its full initial quantity. beforeCheckQty then takes remain_qty without asking.
        if (mesMoMtrlLd == null && 1 == mnLpnRow.getInt("lpn_mp_stat")
                && NumberUtils.equal(mnLpnRow.getNumeric("lpn_init_qty"), mnLpnRow.getNumeric("remain_qty"))) {
            isUse = "n";
        }
        // 传给后续的数量验证使用
        params.setString("lpn_use", isUse);
        // Hands the enriched row to beforeCheckQty, checkInvertoryQty and afterCheckQty; in the
        // borrowing case its mo_code already holds the current order.
        params.setObject("m3", mnLpnRow);
        if (!moCode.equals(mnLpnRow.getString("mn_code"))) {
            selectParams.clear();
            selectParams.setString("aorg_code", mnLpnRow.getString("org_code"));
            selectParams.setString("amtrl_code", mnLpnRow.getString("mtrl_code"));
            selectParams.setString("fm_mo_code", mnLpnRow.getString("mn_code"));
            selectParams.setString("to_mo_code", moCode);
            // 校验是否是相同共享组物料
            DataRow mtrlShareRow = smtEquipCommonService.smtGetMtrlIsShareInGrp(selectParams);
            isShare = mtrlShareRow.getString("is_share");
        }
        // 把 is_share 传给后面
        params.setString("is_share", isShare);
        // The ESD tip is an empty string or a message, and the pole tip is null or a message. The
        // warning header is written once: for both tips the result is header, ESD, line separator,
        // pole; for only the pole tip it is header, pole; for neither it is an empty string.
        String esdTip = createEsdTipMsg(bsMtrl);
        // 取pole_value 的展示
        String poleValueTip = createPoleValueTipMsg(mnLpnRow.getString("mtrl_code"), lpnSkuCode, moMtrllocTable);
        StringBuilder esdAndPoleTip = new StringBuilder();
        if (StringUtils.isNotEmpty(esdTip) || StringUtils.isNotEmpty(poleValueTip)) {
            String warningMsg = messageHelper.getAsFormat("smt.msg.0891", new Object[]{});
            if (StringUtils.isNotEmpty(esdTip)) {
                esdAndPoleTip.append(warningMsg).append(esdTip);
            }
            if (StringUtils.isNotEmpty(poleValueTip)) {
                if (esdAndPoleTip.length() > 0) {
                    esdAndPoleTip.append(System.lineSeparator());
                } else {
                    esdAndPoleTip.append(warningMsg);
                }
                esdAndPoleTip.append(poleValueTip);
            }
        }
        params.setString("pole_value_tip", esdAndPoleTip.toString());
        {
            // 客户自定义校验
            checkHelper.checkCustomInterfaceCall(
                    () -> smtServiceIntercept.smtCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.MA_FEEDING, customerInParams, params));
        }
    }

    /**
     * Third step of checkBeforeSave; it needs "m3" from checkByLpn. State 6 marks is_check and
     * takes remain_qty, unless is_check_qty is "y", in which case is_qty asks the user. State 1 on
     * the current order takes remain_qty. Every other case marks is_use and takes remain_qty only
     * when lpn_use is "n", otherwise sets is_qty.
     */
    public void beforeCheckQty(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "pl_code", "lpn"}, 3L);
        String moCode = params.getString("mo_code");
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code"});
        // 校验当前用户所选组织可用
        checkHelper.checkData("ims_org", selectParams, 9L);

        // 线别可用验证
        checkBsPl(params);

        // 校验料码对应的bs_lpn_stock 数据
        getBsLpnStore(params);
        // 取 checkByLpn 传出的 bs_mn_lpn 数据
        DataRow mnLpnRow = params.getObject("m3", DataRow.class);
        // 料码的生产状态为6
        if (6 == mnLpnRow.getInt("lpn_mp_stat")) {
            // 标记为【工单物料检查】
            params.setString("is_check", "y");
            if ("y".equals(mnLpnRow.getString("is_check_qty"))) {
                // 需要用户输入上料数量
                params.setString("is_qty", "y");
            } else { // 否则取remain_qty作为领用数量
                params.setNumeric("lpn_qty", mnLpnRow.getNumeric("remain_qty"));
            }

        } else if (1 == mnLpnRow.getInt("lpn_mp_stat") &&
                moCode.equals(mnLpnRow.getString("mn_code"))) {
            // 取remain_qty作为领用数量
            params.setNumeric("lpn_qty", mnLpnRow.getNumeric("remain_qty"));
        } else {
            // 标记为【工单借料检查】
            params.setString("is_use", "y");
            // 如果是上一个接口标记的未上料的，则直接数量取remain_qty
            if ("n".equals(params.getString("lpn_use"))) {
                params.setNumeric("lpn_qty", mnLpnRow.getNumeric("remain_qty"));
            } else {
                // 他上过料，则需要用户输入上料数据
                params.setString("is_qty", "y");
            }
        }

    }

    /**
     * Final quantity check; lpn_qty is mandatory here, whether the user entered it or
     * beforeCheckQty copied remain_qty into it.
     */
    public void checkInvertoryQty(final DataRow params) {
        BigDecimal qty = checkHelper.checkDataRowAndGetValue(params, "lpn_qty", 3L, BigDecimal.class);
        // 然后获取料码的剩余数量，跟 lpn 对比
        DataRow mnLpnRow = params.getObject("m3", DataRow.class);
        BigDecimal remainQty = mnLpnRow.getNumeric("remain_qty");
        // On the manual-entry path the quantity must be above zero. A value different from
        // remain_qty needs a client confirmation; e.g. remain 100 and entered 80 prompt with both
        // numbers until confirm arrives.
        if (params.existsAndNotEmpty("is_qty") && "y".equals(params.getString("is_qty"))) {
            boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
            boolean authorBoolMenu = authorityHelper.allowUrl("confirm");
            // 上料数量 <= 0 不给上料
            if (NumberUtils.lessEqual(qty, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero"
                        , new Object[]{messageHelper.get("column.inventory_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(qty)}));
            }
            // 防呆:上料数量和料码总数量不等时抬头再次确认
            if (NumberUtils.notEqual(qty, remainQty)) {
                if (params.notExists("confirm") || "n".equals(params.getString("confirm"))) {
                    throw new ClientConfirmException("confirm", messageHelper.getAsFormat("smt.msg.0526", new Object[]{remainQty, qty}));
                }
            }
            // The permission check runs for every manual entry, even when the quantity equals
            // remain_qty, and only after any confirmation prompt. Both the org-scoped and the
            // plain "confirm" URL must be allowed.
            if (!authorBool || !authorBoolMenu) {
                String userCode = requestHelper.getUser().getUserCode();
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0467", new Object[]{userCode}));
            }

        } else {
            // 校验上料数量
            checkHelper.checkNumberDataRow(params, "lpn_qty"
                    , 65539L
                    , BigDecimal.ZERO, remainQty);
        }
    }

    /**
     * The order is required: each step reads keys the previous one wrote (lpn, m3, lpn_use,
     * is_share, is_check, is_use, is_qty, lpn_qty).
     */
    public void checkBeforeSave(final DataRow params) {
        checkStepSelectMoCode(params);
        // 扫描料码获取相关信息验证
        checkByLpn(params);

        // 判断是否需要输入数量，否则从remain_qty获取数量再塞给params
        beforeCheckQty(params);

        // 校验上料数量
        checkInvertoryQty(params);

    }

    @MasterTransactional
    public void save(final DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "lpn"}, 3L);
        // Snapshot taken before afterCheckQty changes params, so the save hook sees the request as
        // it arrived.
        DataRow customerInParams = DataRowImpl.create();
        customerInParams.addAll(params);
        afterCheckQty(params);
        {
            // 客户自定义的保存处理
            checkHelper.checkCustomInterfaceCall(
                    () -> smtServiceIntercept.smtSaveDataForLoadMtrlApi(SmtColumnType.FeedingType.MA_FEEDING, customerInParams, params));
        }

    }

    /**
     * 保存后续的操作
     *
     * @param params 操作的具体参数
     */
    private void afterCheckQty(final DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "lpn"}, 3L);
        // 先获取到当前扫描工单跟 料码信息
        DataRow mnLpnRow = params.getObject("m3", DataRow.class);
        // Operation source 53 is the default unless the caller supplies opt_src_type; every save
        // call below uses the same value.
        int optSrcType = 53;
        if (params.existsAndNotEmpty("opt_src_type")) {
            optSrcType = params.getInt("opt_src_type");
        }
        // 取一次料站数据
        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam, params, new String[]{"org_code", "pl_code", "mo_code"});
        moMtrllocParam.setString("mtrl_code", mnLpnRow.getString("mtrl_code"));
        // Station rows of the current order and line for this material. The first row is the
        // target station for the receive, the borrow and the feeding record.
        DataTable moMtrllocTable = queryMoMtrlloc(moMtrllocParam);
        DataRow mtrllocRow = moMtrllocTable.get(0);

        DataRow saveParams = DataRowImpl.create();
        saveParams.setString("org_code", params.getString("org_code"));
        saveParams.setString("mo_code", params.getString("mo_code"));
        DataRow curMoDb = checkHelper.checkData("bs_mo", saveParams, 3L);

        // 处理质检

        String isLdQc = null;
        // An explicit is_ld_qc from the caller wins. Otherwise the phase parameter mesp0118
        // decides: without 6 the value is "n", and with 6 it comes from getIsLdQcByPrm.
        if (params.existsAndNotEmpty("is_ld_qc")) {
            isLdQc = params.getString("is_ld_qc");
        } else {
            String mesp0118Val = bsPhasePrmService.getString(curMoDb.getString("org_code"), curMoDb.getString("phase_code"), "mesp0118", false);
            boolean containsFlag = BsUtils.includeElement(mesp0118Val, new Object[]{6});
            if (!containsFlag) {
                isLdQc = "n";
            } else {
                isLdQc = smtMaterialCommonService.getIsLdQcByPrm(curMoDb, mnLpnRow);
            }
        }


        //------------------先执行领用或借用，再执行上料操作-----------------------
        boolean getNewMnLpnFlag = false;
        // State-6 path, marked by beforeCheckQty: the reel is re-validated by checkByLpn (with its
        // timing and confirmation rules) and then received into the current order at the target
        // station.
        if (params.exists("is_check") && "y".equals(params.getString("is_check"))) {
            // 保存之前重新校验一次
            checkByLpn(params);
            getNewMnLpnFlag = true;
            // 需要在当前工单下领用
            BsUtils.setColumnCodeAndValueFromRow(saveParams, curMoDb, new String[]{"org_code", "mo_code", "phase_type"});
            BsUtils.setColumnCodeAndValueFromRow(saveParams, mnLpnRow, new String[]{"lpn_id", "lpn", "mn_inc", "feeder_code"});
            saveParams.setObject("qty", params.getObject("lpn_qty"));
            saveParams.setObject("pl_code_t", params.getObject("pl_code"));
            saveParams.setObject("main_code", mtrllocRow.getObject("main_code"));
            saveParams.setObject("dev_code_t", mtrllocRow.getObject("dev_code"));
            saveParams.setObject("sub_code_t", mtrllocRow.getObject("sub_code"));
            saveParams.setObject("pos_code_t", mtrllocRow.getObject("pos_code"));
            saveParams.setObject("wp_code_t", mtrllocRow.getObject("wp_code"));
            saveParams.setObject("is_wrqueue", "n");
            saveParams.setObject("evt_code", "EVT_MES00024");
            saveParams.setObject("opt_src_type", optSrcType);
            mesTranMtrlQdCommonService.tranMtrlQdSave(saveParams);

        } else if (params.exists("is_use") && "y".equals(params.getString("is_use"))) {
            // 领用前重新校验
            checkByLpn(params);
            getNewMnLpnFlag = true;
            // 需要做借用
            saveParams.clear();
            saveParams.setObject("org_code", params.getObject("org_code"));
            saveParams.setObject("pl_code_t", params.getObject("pl_code"));
            saveParams.setObject("mo_code_t", curMoDb.getObject("mo_code"));
            saveParams.setObject("dev_code_t", mtrllocRow.getObject("dev_code"));
            saveParams.setObject("sub_code_t", mtrllocRow.getObject("sub_code"));
            saveParams.setObject("pos_code_t", mtrllocRow.getObject("pos_code"));
            saveParams.setObject("lpn_id", mnLpnRow.getObject("lpn_id"));
            saveParams.setObject("lpn", mnLpnRow.getObject("lpn"));
            saveParams.setObject("mn_inc", mnLpnRow.getObject("mn_inc"));
            saveParams.setObject("qty", params.getObject("lpn_qty"));
            saveParams.setObject("evt_code", "EVT_MES00024");
            saveParams.setObject("opt_src_type", optSrcType);
            smtOtherManageCommonService.wholeLpnBorrowSave(saveParams);
        }
        // 这里再获取一次mn_lpn
        if (getNewMnLpnFlag) {
            DataRow bsParams = DataRowImpl.create();
            bsParams.setString("aorg_code", params.getString("org_code"));
            bsParams.setString("alpn_id", mnLpnRow.getString("lpn_id"));
            mnLpnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        }
        // 上料记录的保存
        saveParams.clear();
        BsUtils.setColumnCodeAndValueFromRow(saveParams, params, new String[]{"org_code", "mo_code"});
        BsUtils.setColumnCodeAndValueFromRow(saveParams, mnLpnRow, new String[]{"lpn_id", "lpn", "mn_inc", "mtrl_code"});
        saveParams.setObject("evt_code", "EVT_MES00024");
        saveParams.setObject("opt_src_type", optSrcType);
        saveParams.setObject("dev_code", mtrllocRow.getString("dev_code"));
        saveParams.setObject("sub_code", mtrllocRow.getString("sub_code"));
        saveParams.setObject("pos_code", mtrllocRow.getString("pos_code"));
        saveParams.setObject("check_tf_stat", "y");
        saveParams.setObject("bs_mo_before_row", curMoDb);
        saveParams.setObject("is_ld_qc", isLdQc);
        smtMaterialCommonService.smtFirstFeedingSaveSingle(saveParams);

        //-------------------------------------------后续操作-------------------------------------------
        // 取此料码最新的 mes_mo_mtrl_ld 记录，若存在则修改 ld_stat 并记录修改前的值
        String selectLdSql = "select ld_inc,ud_by ,ud_date,ld_stat  from mes_mo_mtrl_ld\n" +
                "where ld_inc =(select max(ld_inc) from mes_mo_mtrl_ld\n" +
                "where lpn = :lpn)";
        DataRow ldRow = masterDaoHelper.selectOne(selectLdSql, params);
        if (ldRow != null) {
            saveParams.clear();
            saveParams.setObject("old_ld_inc", ldRow.getObject("ld_inc"));
            saveParams.setObject("old_ld_stat", ldRow.getObject("ld_stat"));
            saveParams.setObject("old_ud_by", ldRow.getObject("ud_by"));
            saveParams.setObject("old_ud_date", ldRow.getObject("ud_date"));
            saveParams.setObject("ld_inc", ldRow.getObject("ld_inc"));
            saveParams.setObject("ld_stat", 1);
            saveParams.setObject("ud_by", requestHelper.getUser().getUserCode());
            saveParams.setObject("ud_date", masterDaoHelper.getServerDateTime());
            masterDaoHelper.updateTable("mes_mo_mtrl_ld", saveParams);
        }

        ldRow = masterDaoHelper.selectOne(selectLdSql, params);
        if (ldRow != null) {
            // 继续修改ld_stat=3
            saveParams.clear();
            saveParams.setObject("old_ld_inc", ldRow.getObject("ld_inc"));
            saveParams.setObject("old_ld_stat", ldRow.getObject("ld_stat"));
            saveParams.setObject("old_ud_by", ldRow.getObject("ud_by"));
            saveParams.setObject("old_ud_date", ldRow.getObject("ud_date"));
            saveParams.setObject("ld_inc", ldRow.getObject("ld_inc"));
            saveParams.setObject("ud_by", requestHelper.getUser().getUserCode());
            saveParams.setObject("ud_date", masterDaoHelper.getServerDateTime());
            saveParams.setObject("ld_stat", 3);
            masterDaoHelper.updateTable("mes_mo_mtrl_ld", saveParams);
        }

        // Re-reads the latest record after the feeding save, so the state update and the log use
        // its current mn_inc and old values.
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", params.getString("org_code"));
        bsParams.setString("alpn_id", mnLpnRow.getString("lpn_id"));
        mnLpnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        // 修改bs_mn_lpn：lpn_mp_stat=1，lud_qty=上料数量
        saveParams.clear();
        saveParams.setObject("old_mn_inc", mnLpnRow.getObject("mn_inc"));
        saveParams.setObject("old_lpn_mp_stat", mnLpnRow.getObject("lpn_mp_stat"));
        saveParams.setObject("old_ud_by", mnLpnRow.getObject("ud_by"));
        saveParams.setObject("old_lud_qty", mnLpnRow.getObject("lud_qty"));
        System.out.println(mnLpnRow.getObject("mn_inc"));
        System.out.println(mnLpnRow.getObject("lpn_mp_stat"));
        System.out.println(mnLpnRow.getObject("ud_by"));
        System.out.println(mnLpnRow.getObject("lud_qty"));
        // The reel is put into state 1 and lud_qty records the quantity just loaded.
        saveParams.setObject("mn_inc", mnLpnRow.getObject("mn_inc"));
        saveParams.setObject("lpn_mp_stat", 1);
        saveParams.setObject("ud_by", requestHelper.getUser().getUserCode());
        saveParams.setObject("ud_date", masterDaoHelper.getServerDateTime());
        saveParams.setObject("lud_qty", params.getObject("lpn_qty"));
        masterDaoHelper.updateTable("bs_mn_lpn", saveParams);

        // 修改bs_mn_lpn之后要接bs_log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00020");
        bsLogDto.getBody().setObject("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setObject("evt_by", requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setObject("lpn_id", mnLpnRow.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", params.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", mnLpnRow.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", mnLpnRow.getObject("mn_code"));
        DataRow otherBsLogRow = bsLogDto.add("bs_mn_lpn");
        otherBsLogRow.setObject("lpn_mp_stat", 1);
        otherBsLogRow.setObject("lud_qty", params.getObject("lpn_qty"));
        otherBsLogRow.setObject("old_lpn_mp_stat", mnLpnRow.getObject("lpn_mp_stat"));
        otherBsLogRow.setObject("old_lpn_mp_stat", mnLpnRow.getObject("lpn_mp_stat"));
        otherBsLogRow.setObject("old_lud_qty", mnLpnRow.getObject("lud_qty"));
        if (ldRow != null) {
            otherBsLogRow = bsLogDto.add("mes_mo_mtrl_ld");
            otherBsLogRow.setObject("ld_stat", 3);
            otherBsLogRow.setObject("ud_by", requestHelper.getUser().getUserCode());
            otherBsLogRow.setObject("ud_date", masterDaoHelper.getServerDateTime());
            otherBsLogRow.setObject("old_ld_stat", 1);
            otherBsLogRow.setObject("old_ud_by", ldRow.getObject("ud_by"));
            otherBsLogRow.setObject("old_ud_date", ldRow.getObject("ud_date"));
        }
        bsService.insertBsLog(bsLogDto);
    }

    private DataTable getDsPre(final DataRow params) {
        DataRow preParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(preParams, params, new String[]{"org_code", "pl_code", "mo_code"});
        preParams.setObject("fed_sl_stat", 1);
        preParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60));
        preParams.setObject("date2", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), -1));
        preParams.setObject("is_main", "y");
        String sql = "select b.dev_code,b.sub_code,b.pos_code,a.lpn,a.iot_mf_dev_sn,a.created_date,\n" +
                "smt_preld_inc,mn_inc,lpn_id,a.remark,\n" +
                "case when a.iot_mf_dev_sn is null then 'n' else 'y' end flg\n" +
                "from (\n" +
                "   select dev_code,sub_code,pos_code,pl_code,lpn,iot_mf_dev_sn,smt_preld_inc,\n" +
                "   mn_inc, lpn_id,remark,created_date\n" +
                "   from smt_feds_preld where org_code=:org_code and mo_code=:mo_code and pl_code=:pl_code\n" +
                "    and fed_sl_stat = :fed_sl_stat\n" +
                "   and created_date between :date1 and :date2\n" +
                "  ) a \n" +
                "left join (\n" +
                " select dev_code,sub_code,pos_code  from bs_mo_mtrlloc\n" +
                " where org_code=:org_code and mo_code=:mo_code and pos_type in (1,3) \n" +
                " and is_main=:is_main\n" +
                " ) b on a.dev_code = b.dev_code\n" +
                " and a.sub_code=b.sub_code and a.pos_code=b.pos_code \n" +
                " order by b.dev_code,b.sub_code,b.pos_code\n";

        return masterDaoHelper.select(sql, preParams);
    }


    /**
     * Expects params with org_code, mo_code, lpn and mn_inc, which checkByLpn sets before the
     * call. A locked reel (is_rc "y") always throws: smt.msg.0218 with the lock code when one is
     * found, otherwise smt.msg.0527.
     */
    private void checkIsRc(DataRow params) {
        // 料码已锁定时不可上料
        DataRow selectDataRow = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRow(selectDataRow, params, new String[]{"org_code", "mo_code"});
        DataRow bsMo = checkHelper.checkData("bs_mo", selectDataRow, 9L);
        selectDataRow.clear();
        selectDataRow.setString("aorg_code", bsMo.getString("org_code"));
        selectDataRow.setObject("amn_inc", params.getObject("mn_inc"));
        if ("y".equals(params.getString("is_rc"))) {
            DataRow rcRow = bsRcService.bsGetRcCodeForOnlineLpn(selectDataRow);
            if (rcRow.existsAndNotEmpty("rc_code")) {
                String msg = messageHelper.getAsFormat("smt.msg.0218", new Object[]{params.getString("lpn"), rcRow.getString("rc_code")});
                throw new BusinessException(msg);
            } else {
                String msg = messageHelper.getAsFormat("smt.msg.0527", new Object[]{params.getString("lpn")});
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * Requires org_code and lpn_qrcode. It stores the parsed lpn in params, replacing any lpn the
     * caller passed, so every later step uses the QR result.
     */
    private void checkAutoCompleteConfigScanLpn(DataRow params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "lpn_qrcode", 3L, String.class);
        checkHelper.checkParams(params, "lpn_qrcode", 3L);
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        // 从料码二维码中解析出lpn
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpn);

    }

    /**
     * Line check restricted to phase type 2. It returns the checked row, but the callers in this
     * class ignore it and rely only on the check throwing.
     */
    private DataRow checkBsPl(DataRow params) {
        // 校验线别 bs_pl->pl_code
        DataRow plCheckParams = DataRowImpl.create();
        plCheckParams.setString("model_code", "bs_pl");
        plCheckParams.setString("org_code", params.getString("org_code"));
        plCheckParams.setString("pl_code", params.getString("pl_code"));
        // 只要是Smt阶别类型就好
        plCheckParams.setObject("_stat_values_in_phase_type", Arrays.asList(2));
        return checkHelper.checkData("bs_pl", plCheckParams, 4137L);
    }

    /**
     * 校验为序列料码并获取料码的 bs_lpn_stock 数据
     *
     * @param params 传入 org_code、lpn
     * @return bs_lpn_stock 数据
     */
    private DataRow getBsLpnStore(DataRow params) {
        DataRow selectParams = DataRowImpl.create();
        // 校验传入的料码是否是 序列料码
        bsLpnCommonService.checkSeqLpn(params.getString("lpn"), params.getString("org_code"));
        selectParams.setString("lpn", params.getString("lpn"));
        selectParams.setString("org_code", params.getString("org_code"));
        selectParams.setLong("check_type", 288971199489L);
        DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(selectParams);
        return bsLpnStockRow;
    }

    /**
     * Unlike the station query in checkByLpn, this one also filters by line and requires mtrl_spcl
     * 5, so afterCheckQty gets only stations on the current line.
     */
    private DataTable queryMoMtrlloc(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "pl_code", "mtrl_code"}, 3L);
        String sql = "select a.* \n" +
                " from bs_mo_mtrlloc a\n" +
                " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                " where a.org_code =:org_code \n" +
                " and a.mo_code =:mo_code \n" +
                " and a.pl_code =:pl_code \n" +
                " and a.mtrl_code =:mtrl_code \n" +
                " and b.mtrl_spcl=5 ";
        DataTable moMtrllocTable = masterDaoHelper.select(sql, params);
        return moMtrllocTable;
    }

    /**
     * Null code or sku becomes "", and rows are compared on the joined mtrl_code plus sku_code.
     * Example: code A with no sku matches a row A with an empty sku. The first match with a
     * non-empty pole_value yields message 1391; no match returns null.
     */
    private String createPoleValueTipMsg(String mtrlCode, String mtrlSku, DataTable moMtrllocTable) {
        String tip = null;
        mtrlCode = (null != mtrlCode) ? mtrlCode : "";
        mtrlSku = (null != mtrlSku) ? mtrlSku : "";
        final String tmpStr = mtrlCode + mtrlSku;
        Predicate<DataRow> predicate = x -> {
            String thisMtrlCode = DataRowUtils.getStringOrDef(x, "mtrl_code", "");
            String thisSkuCode = DataRowUtils.getStringOrDef(x, "sku_code", "");
            return tmpStr.equals(thisMtrlCode + thisSkuCode) && x.existsAndNotEmpty("pole_value");
        };
        Optional<DataRowImpl> findFirstOptional = moMtrllocTable.stream().filter(predicate).findFirst();
        if (findFirstOptional.isPresent()) {
            DataRow tmpMtrllocRow = findFirstOptional.get();
            String poleValue = tmpMtrllocRow.getString("pole_value");
            tip = messageHelper.getAsFormat("smt.msg.1391", new Object[]{poleValue});
        }
        return tip;
    }

    /**
     * Returns an empty string unless the material's is_esd is exactly "y", in which case message
     * 1390 names the material.
     */
    private String createEsdTipMsg(DataRow lpnBsMtrlRow) {
        String tip = "";
        if (lpnBsMtrlRow.existsAndNotEmpty("is_esd")) {
            String isEsd = lpnBsMtrlRow.getString("is_esd");
            if ("y".equals(isEsd)) {
                tip = messageHelper.getAsFormat("smt.msg.1390", new Object[]{lpnBsMtrlRow.getString("mtrl_code")});
            }
        }
        return tip;
    }
}
