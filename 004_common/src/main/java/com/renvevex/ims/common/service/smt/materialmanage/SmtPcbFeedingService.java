/*
 * Validates and records the loading of PCB material batches (lpn) onto an SMT production line for
 * a production order (mo). scanLpnFindMo and getRecommendLpn help the operator find the order or a
 * candidate batch. checkScanLpn then resolves a scanned code to a batch and runs a chain of
 * private checks. Those checks share results through an extParam row (mo_db, bs_lpn_stock_db,
 * mtrl_db, mo_mtrlloc_table) and write lpn, material fields, is_share, m3, unused_flag and
 * pole_value_tip back into params. beforeCheckQty, invokeMtrlQdOrLpnBorrow, checkInvertoryQty and
 * save read those params keys, above all m3, so checkScanLpn must run on the same params before
 * them. SmtServiceIntercept customization hooks run around the scan checks and after saving.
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
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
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
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * PCB上料
 */
public class SmtPcbFeedingService extends BaseService {

    /**
     * Injected collaborators; checkHelper, messageHelper, masterDaoHelper, requestHelper and
     * authorityHelper used below are not declared here and come from BaseService.
     */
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
     * Customization hook target; called before and after the scan checks and after save, each time
     * with FeedingType.PCB_FEEDING.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;

    /**
     * Validates the organization, the line and the order named in params (org_code, pl_code,
     * mo_code) and returns the order row; checkScanLpn keeps this row as mo_db for the later
     * checks.
     */
    public DataRow checkStepSelectMoCode(final DataRow params) {
        checkHelper.checkData("ims_org", params, 9L);

        DataRow checkParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkParams, params, new String[]{"org_code", "pl_code"});
        // Restricts the accepted line to phase_type 2, the same phase type the SQL in
        // scanLpnFindMo filters on.
        checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
        checkHelper.checkData("bs_pl", checkParams, 4137L);

        DataRow checkMoParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkMoParams, params, new String[]{"org_code", "pl_code", "mo_code"});
        checkMoParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
        // The order must be in one of the statuses 1, 2, 3 or 5 and belong to phase type 2.
        checkMoParams.setObject("_stat_values_in_mo_stat", Arrays.asList(1, 2, 3, 5));
        // The base check flags are merged with BsCheckType.BsMo.HAS_SMT_DEV_TF_DATA through a bit
        // OR, so both sets apply to the single bs_mo check.
        BigInteger moCheckType = CoreUtils.bitOr(2199001121L, BsCheckType.BsMo.HAS_SMT_DEV_TF_DATA);
        DataRow moDb = checkHelper.checkData("bs_mo", checkMoParams, moCheckType);
        return moDb;
    }

    /**
     * 扫描批次条码，查找其对应的机台和生产工单
     * @param params
     * @return
     */
    public DataRow scanLpnFindMo(final Params params) {
        // Derives line and order from a scanned batch: batch stock, then the batch's last issue
        // record, then the issued order, the valid line, the user's line permission and finally
        // the order's eligibility. Returns org_code, pl_code and mo_code, and also writes pl_code
        // and mo_code into the caller's params.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 0x3L, String.class);
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "scan_lpn_find_mo_code", 0x3L, String.class);
        //@解析条码得到批次号
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        // Turns the raw QR content into a batch number for this organization; checkSeqLpn then
        // validates that batch number within the organization.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        bsLpnCommonService.checkSeqLpn(lpn, orgCode);

        //@批次库存
        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("org_code", orgCode);
        lpnStockParam.setString("lpn", lpn);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 0x3L);
        // The stock row must belong to the requested organization; otherwise the message names the
        // batch and the organization it actually belongs to.
        if (!orgCode.equals(bsLpnStockRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0125", lpn, bsLpnStockRow.getString("org_code")));
        }
        // A stock row with loc_stat 1 is rejected; the message shows the display name of that
        // status value.
        if (Integer.valueOf(1).equals(bsLpnStockRow.getInt("loc_stat"))) {
            String msg = messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.getColumn("lpn"), bsLpnStockRow.getString("lpn"),
                messageHelper.getColumn("loc_stat"),
                columnMapHelper.getColumnValueName("loc_stat", bsLpnStockRow.getString("loc_stat")));
            throw new BusinessException(msg);
        }

        //@批次最后一次发料信息
        DataRow bsParams = DataRowImpl.create();
        // bsGetLpnLastMnInfo takes its arguments under the prefixed keys aorg_code and alpn_id,
        // and it is looked up by lpn_id rather than by lpn text.
        bsParams.setString("aorg_code", params.getString("org_code"));
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        // A batch that was never issued has no last issue record and stops here.
        BusinessAssertion.isFalse(dsLpnMnRow == null, messageHelper.getAsFormat("smt.msg.0126", lpn));

        //@发料来源必须为生产工单
        if (!(Integer.valueOf(2).equals(dsLpnMnRow.getInt("mn_src_type")))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0127", lpn, dsLpnMnRow.getString("mn_code")));
        }

        // The issue's mn_code is used as the order code, which holds because the check just above
        // accepts only issues whose source type is 2.
        DataRow checkMoParams = DataRowImpl.create();
        checkMoParams.setString("org_code", orgCode);
        checkMoParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
        DataRow moDataRow = checkHelper.checkData("bs_mo", checkMoParams, 0x1L);
        // The issued order must be in phase type 2, matching the line filter below.
        if (!(Integer.valueOf(2).equals(moDataRow.getInt("phase_type")))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0128", lpn, dsLpnMnRow.getString("mn_code"), columnMapHelper.getColumnValueName("phase_type", moDataRow.getString("phase_type"))));
        }
        // Compares the organization of the issue record with the requested organization.
        if (!(orgCode.equals(dsLpnMnRow.getString("org_code")))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0129",
                lpn,
                moDataRow.getString("mo_code"), moDataRow.getString("org_code")));
        }

        //@查找有效的机台
        DataRow plParams = DataRowImpl.create();
        // Copies org_code from params and takes the line from the issue record rather than from
        // the caller.
        BsUtils.setColumnCodeAndValueFromRow(plParams, params, new String[]{"org_code"});
        plParams.setObject("pl_code", dsLpnMnRow.getString("pl_code"));
        plParams.setObject("phase_type", 2);
        plParams.setObject("is_valid", "y");
        // The WHERE filter on bs_phase.phase_type drops lines without a matching phase row, so the
        // left join behaves like an inner join; a missing, invalid or wrong-phase line all give
        // smt.msg.0130.
        String plSql = " select bs_pl.pl_code " +
            " from bs_pl left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code " +
            " where bs_pl.org_code=:org_code and bs_pl.is_valid = :is_valid and bs_pl.pl_code = :pl_code and bs_phase.phase_type=:phase_type";
        DataRow plDataRow = masterDaoHelper.selectOne(plSql, plParams);
        if (plDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code")));
        }

        //@验证用户的机台权限
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("pl_code", plDataRow.getString("pl_code"));
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        // The permission check receives the same not-found text through _error_message_, so a user
        // without rights to the line sees the same message as for a missing line.
        String msg = messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code"));
        paramsPower.setString("_error_message_", msg);
        bsService.bsCheckUserPlPower(paramsPower);

        // Written into params so the next copy into moParams and the returned result carry the
        // resolved line.
        params.setString("pl_code", plDataRow.getString("pl_code"));

        //@查找可投入生产的工单
        DataRow moParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moParams, params, new String[]{"org_code", "pl_code"});
        moParams.setObject("phase_type", 0x2);
        moParams.setObject("is_prochk", "y");
        //是否结案（否）
        moParams.setObject("is_over", "n");
        //是否作废（否）
        moParams.setObject("is_cancel", "n");
        moParams.setObject("include_pos", 0x1);
        moParams.setObject("is_vm_dev", "n");
        moParams.setObject("is_need_bind", "y");
        moParams.setObject("is_prod_scan", "n");
        moParams.setObject("is_scan_pass", "y");
        moParams.setObject("mo_code", moDataRow.getString("mo_code"));
        moParams.setObject("pl_code", plDataRow.getString("pl_code"));
        moParams.setObject("date1", CoreUtils.beforeOfDay(
                masterDaoHelper.getServerDateTime(), 0xB4));
        // Operator precedence makes the last condition read as status 2 or 3, or else status 1 or
        // 5 together with a device transfer row (dev_tf_stat 2) on this line that targets this
        // order as mo_code_t. The order must also be scheduled on the line and have at least one
        // material requirement with mtrl_spcl 4.
        String moSql = " select bs_mo.mo_code " +
            " from bs_mo" +
            " left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code" +
            " left join bs_mo_sched on bs_mo.org_code = bs_mo_sched.org_code and bs_mo.mo_code = bs_mo_sched.mo_code" +
            " where bs_mo.org_code=:org_code and bs_mo.is_prochk=:is_prochk" +
            " and bs_mo.is_over =:is_over" +
            " and bs_mo.is_cancel =:is_cancel and bs_mo.include_pos =:include_pos" +
            " and bs_phase.phase_type=:phase_type" +
            " and bs_mo.mo_code=:mo_code" +
            " and bs_mo_sched.pl_code=:pl_code" +
            " and exists( select 1  from bs_mo_mtrlloc a inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code where a.org_code=bs_mo.org_code and a.mo_code=bs_mo.mo_code and b.mtrl_spcl=4)" +
            " and (bs_mo.mo_stat in (2,3) or bs_mo.mo_stat in (1,5) and exists(select 1 from smt_dev_tf x where x.org_code=:org_code and x.pl_code=:pl_code and x.dev_tf_stat=2 and bs_mo.mo_code=x.mo_code_t) )";
        DataRow moCheckDataRow = masterDaoHelper.selectOne(moSql, moParams);
        // No eligible row means the issued order cannot take PCB feeding on this line now, and the
        // error names both the batch and the order.
        if (moCheckDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0131", lpn, moDataRow.getString("mo_code")));
        }

        // The returned row holds just the three keys, copied after params was updated.
        params.setString("mo_code", moCheckDataRow.getString("mo_code"));
        DataRow result = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(result, params, new String[]{"org_code", "pl_code", "mo_code"});
        return result;
    }

    /**
     * @param params key: org_code, mo_code, pl_code
     * @param result
     */
    public void getRecommendLpn(final DataRow params, DataRow result) {
        // Lists candidate batches for the order into result.rec_datas. It first tries batches
        // issued to the order with lpn_mp_stat 1. When there are none, it looks for batches
        // transferred into the order (mn_code_t) with lpn_mp_stat 6. Both queries keep PCB
        // material (mtrl_spcl 4) issued on or after date1 and sort by mn_inc.
        checkHelper.checkParams(params,
            new String[]{"org_code", "mo_code", "pl_code"}, 0x3L);
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code"});
        DataRow moRow = checkHelper.checkData("bs_mo", selectParams, 0x1L);
        // The row is reused; clearing it keeps the first lookup's keys from leaking into the SQL
        // parameters.
        selectParams.clear();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code", "pl_code"});
        // date1 is derived from the server time and 0xB4 (180) through beforeOfDay, and the
        // batch's mn_out_date must be on or after it.
        selectParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 0xB4));
        StringBuilder sql = new StringBuilder(
            " select a.lpn,a.remain_qty,b.mtrl_code,b.mtrl_name,b.mtrl_desc\n" +
                "from bs_mn_lpn a \n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
                "  left join bs_mn_lpn_qc c on a.mn_inc=c.mn_inc \n" +
                "where a.org_code=:org_code \n" +
                "  and a.mn_code=:mo_code \n" +
                "  and a.lpn_mp_stat=1 \n" +
                "  and b.mtrl_spcl=4 \n"
        );
        // For orders with rcv_type 1 or 2, a batch must have been received (is_rcv 'y') to be
        // recommended.
        if (Integer.valueOf(1).equals(moRow.getInt("rcv_type")) || Integer.valueOf(2).equals(moRow.getInt("rcv_type"))) {
            sql.append(" and a.is_rcv='y' \n");
        }
        // The CASE accepts batches without outgoing QC, or with outgoing QC whose out_qc_stat is 1
        // or 2; when no QC row joins, out_qc_stat is null, the IN test fails and a QC-required
        // batch is excluded.
        sql.append(" and 1=case when a.is_out_qc='n' or a.is_out_qc='y' and c.out_qc_stat in (1,2) then 1 else 0 end \n")
            .append(" and a.mn_out_date>=:date1 \n")
            .append(" order by a.mn_inc \n");
        DataTable dataTable = masterDaoHelper.select(sql.toString(), selectParams);
        // The fallback runs only when the first query returned no rows; both queries use the same
        // selectParams.
        if (dataTable.isEmpty()) {
            //本工单没有可用批次时，查找转入本工单（mn_code_t）的批次
            sql = new StringBuilder(
                " select a.org_code,a.mn_code_t,a.lpn,a.remain_qty,b.mtrl_code,b.mtrl_name,b.mtrl_desc\n" +
                    "from bs_mn_lpn a \n" +
                    "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                    "  left join bs_mn_lpn_qc c on a.mn_inc=c.mn_inc \n" +
                    "where \n" +
                    "  a.org_code=:org_code\n" +
                    "  and a.mn_code_t=:mo_code\n" +
                    "  and a.lpn_mp_stat=6\n" +
                    "  and b.mtrl_spcl=4 \n"
            );
            if (Integer.valueOf(1).equals(moRow.getInt("rcv_type")) || Integer.valueOf(2).equals(moRow.getInt("rcv_type"))) {
                sql.append(" and a.is_rcv='y' \n");
            }
            sql.append("and 1=case when a.is_out_qc='n' or a.is_out_qc='y' and c.out_qc_stat in (1,2) then 1 else 0 end \n")
                .append("  and a.mn_out_date>=:date1 \n")
                .append("order by a.mn_inc");
            dataTable = masterDaoHelper.select(sql.toString(), selectParams);
        }
        // Set even when empty, so the caller gets an empty table rather than a missing key.
        result.setObject("rec_datas", dataTable);
    }

    /**
     * 检查扫码lpn
     *
     * @param params
     */
    public void checkScanLpn(final DataRow params) {
        // Runs the scan checks in a fixed order, because each private check reads extParam entries
        // stored by the ones before it. On success it fills params with lpn, lpn_id, material
        // fields, is_share, m3, unused_flag and pole_value_tip.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "pl_code", "lpn_qrcode"}, 3L);

        DataRow customerInParams = DataRowImpl.create();
        // A snapshot of the caller's input taken before this method adds keys; the hooks get it
        // next to the live params.
        customerInParams.addAll(params);

        //@解析条码得到批次号
        String orgCode = params.getString("org_code");
        String lpnQrcode = params.getString("lpn_qrcode");
        DataRow inParams = DataRowImpl.create();
        inParams.setString("org_code", orgCode);
        inParams.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(inParams);

        //@调用客户化API执行对应客户化逻辑
        checkHelper.checkCustomInterfaceCall(() -> {
            // The before-hook sees the decoded lpn in its snapshot and runs ahead of the order and
            // batch checks, so it can reject a scan early.
            customerInParams.setObject("lpn", lpn);
            smtServiceIntercept.smtBeforeCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.PCB_FEEDING, customerInParams, params);
        });

        //@校验工单状态是否能上料
        DataRow extParam = DataRowImpl.create();
        // Order validation comes first, because checkLpnMtrl, checkMergeMo and checkBsMnLpn all
        // read mo_db.
        DataRow moDb = checkStepSelectMoCode(params);
        extParam.setObject("mo_db", moDb);

        //@检查批次信息
        params.setString("lpn", lpn);
        // Returns the stock row whose lpn_id and material code drive the remaining checks.
        DataRow bsLpnStockDb = checkLpnStock(params, extParam);
        params.setString("lpn_id", bsLpnStockDb.getString("lpn_id"));
        params.setString("lpn", lpn);
        extParam.setObject("bs_lpn_stock_db", bsLpnStockDb);

        //@检查物料主档
        DataRow bsMtrl = checkLpnMtrl(params, extParam);
        // Material code, name and description are exposed to the caller from the material row.
        params.setString("mtrl_code", bsMtrl.getString("mtrl_code"));
        params.setString("mtrl_name", bsMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", bsMtrl.getString("mtrl_desc"));
        extParam.setObject("mtrl_db", bsMtrl);

        //@检查是否可以跨工单使用
        DataRow mergeMoRet = checkMergeMo(params, extParam);
        // checkBsMnLpn reads is_share from params to decide whether a batch issued to another
        // order in the same group may be used.
        params.setString("is_share", mergeMoRet.getString("is_share"));

        //@检查物料批次
        checkBsMnLpn(params, extParam);

        //@ESD及极性值提示
        DataTable moMtrllocTable = extParam.getObject("mo_mtrlloc_table", DataTable.class);
        // Both tips are optional. The ESD tip is an empty string when absent, and the pole tip is
        // null when no requirement row matches.
        String esdTip = createEsdTipMsg(bsMtrl);
        String poleValueTip = createPoleValueTipMsg(bsLpnStockDb, moMtrllocTable);
        StringBuilder esdAndPoleTip = new StringBuilder();
        // Example: with both tips the text is the warning prefix, the ESD tip, a line separator
        // and the pole tip. With only a pole tip it is the prefix plus the pole tip. With neither
        // it stays empty.
        if (StringUtils.isNotEmpty(esdTip) || StringUtils.isNotEmpty(poleValueTip)) {
            String warningMsg = messageHelper.getAsFormat("smt.msg.0891");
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
        // Empty when there is nothing to warn about, so the caller can test for an empty string.
        params.setString("pole_value_tip", esdAndPoleTip.toString());
        //@调用客户化API执行对应客户化逻辑
        checkHelper.checkCustomInterfaceCall(() ->
            smtServiceIntercept.smtCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.PCB_FEEDING, customerInParams, params));
    }

    /**
     * Checks the batch's last issue record against the current order and group, its QC, receipt
     * and quantity state, and its position and SKU requirements. On success it stores the issue
     * row as m3 and sets unused_flag in params, and stores the order's requirement rows in
     * extParam.
     */
    private void checkBsMnLpn(DataRow params, DataRow extParam) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);

        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
        String lpn = bsLpnStockDb.getString("lpn");
        String isShare = params.getString("is_share");

        DataRow bsMtrlDb = extParam.getObject("mtrl_db", DataRow.class);

        //获取批次当前发料信息
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", orgCode);
        bsParams.setString("alpn_id", bsLpnStockDb.getString("lpn_id"));
        // Re-reads the last issue record by lpn_id, because the stock row carries no issue
        // details.
        DataRow mnLpnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        if (mnLpnRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0126", lpn));
        }

        // A batch flagged is_rc is blocked: the message names the rc code found for the issue, or
        // uses bs.msg.0480 when no code is returned.
        if (mnLpnRow.existsAndNotEmpty("is_rc") && "y".equals(mnLpnRow.getString("is_rc"))) {
            DataRow rcParam = DataRowImpl.create();
            rcParam.setString("aorg_code", mnLpnRow.getString("org_code"));
            rcParam.setObject("amn_inc", mnLpnRow.getObject("mn_inc"));
            DataRow rcRow = bsRcService.bsGetRcCodeForOnlineLpn(rcParam);
            String msg = messageHelper.getAsFormat("smt.msg.0218", mnLpnRow.getString("lpn"),
                rcRow.getString("rc_code"));
            if (rcRow.notExistsOrIsEmpty("rc_code")) {
                msg = messageHelper.getAsFormat("bs.msg.0480", messageHelper.get("column.lpn"),
                    mnLpnRow.getString("lpn"));
            }
            throw new BusinessException(msg);
        }
        int lpnMpStat = mnLpnRow.getInt("lpn_mp_stat");
        String mnCode = mnLpnRow.getString("mn_code");
        // Only issue states 1 and 6 pass; the other checks below distinguish between these two.
        checkHelper.checkStat(mnLpnRow, "lpn", "lpn_mp_stat", new int[]{1, 6});

        // Orders with any rcv_type other than 0 require the batch to have been received.
        if (!(Integer.valueOf(0).equals(moDb.getInt("rcv_type"))) && "n".equals(mnLpnRow.getString("is_rcv"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0510", lpn));
        }

        // A batch in state 1 with a remaining quantity of zero or less is used up; state 6 batches
        // skip this check.
        if (Integer.valueOf(1).equals(lpnMpStat) && NumberUtils.lessEqual(mnLpnRow.getNumeric("remain_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0461", lpn, mnLpnRow.getNumeric("remain_qty")));
        }

        //出库质检的批次须已审核
        if (moCode.equals(mnCode) && "y".equals(mnLpnRow.getString("is_out_qc"))) {
            // When the batch was issued to this very order and needs outgoing QC, the QC row must
            // exist and have a non-zero out_qc_stat; the zero check flags allow a null result,
            // which is handled here.
            DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", mnLpnRow, 0x0L);
            if (bsMnLpnQcDb == null || bsMnLpnQcDb.getInt("out_qc_stat") == 0) {
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0508", lpn));
            }
        }

        //@验证物料是否发给当前工单
        boolean flag = (Integer.valueOf(1).equals(lpnMpStat) && moCode.equals(mnCode))
            || (Integer.valueOf(6).equals(lpnMpStat) && moCode.equals(mnLpnRow.getString("mn_code_t")));
        // flag is true for a batch issued directly to this order (state 1) or transferred into it
        // (state 6 with mn_code_t equal to the order). Other batches count as cross-order use and
        // must pass the group and sharing checks below.
        if (!flag) {
            DataRow lpnMoParam = DataRowImpl.create();
            lpnMoParam.setString("org_code", mnLpnRow.getString("org_code"));
            lpnMoParam.setString("mo_code", mnLpnRow.getString("mn_code"));
            DataRow lpnMoDb = checkHelper.checkData("bs_mo", lpnMoParam, 0x3L);
            // Cross-order use needs the current order to share a non-empty mo_grp with the issuing
            // order. Example: batch issued to M1 in group G and scanned for M2 also in G passes
            // here; if M2 has no group, smt.msg.0511 follows.
            if (moDb.notExistsOrIsEmpty("mo_grp") ||
                !moDb.getString("mo_grp").equals(lpnMoDb.getString("mo_grp"))) {
                String blMoCode = mnLpnRow.getString("mn_code");
                if (Integer.valueOf(6).equals(lpnMpStat) && moCode.equals(blMoCode)) {

                } else {
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.0511", lpn, blMoCode));
                }
                checkHelper.checkStatNot(mnLpnRow, "lpn", "lpn_mp_stat", new int[]{6});
            }
            // Even within a group, sharing must be allowed. With is_share 'n' the batch is
            // rejected unless it is in state 6 and its issue code equals the current order.
            if ("n".equals(isShare)) {
                String blMoCode = mnLpnRow.getString("mn_code");
                if (Integer.valueOf(6).equals(lpnMpStat) && moCode.equals(blMoCode)) {

                } else {
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.0511", lpn, blMoCode));
                }
                checkHelper.checkStatNot(mnLpnRow, "lpn", "lpn_mp_stat", new int[]{6});
            }
        }

        //@获取物料在当前工单的需求
        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam, params, new String[]{"org_code", "pl_code", "mo_code"});
        moMtrllocParam.setString("mtrl_code", mnLpnRow.getString("mtrl_code"));
        // The material must have a requirement row on this order and line; an empty result stops
        // the scan with wms.msg.1166.
        DataTable moMtrllocTable = queryMoMtrlloc(moMtrllocParam);
        if (moMtrllocTable.isEmpty()) {
            throw new BusinessException(
                messageHelper.getAsFormat("wms.msg.1166", moMtrllocParam.getString("mtrl_code"), moMtrllocParam.getString("mo_code")));
        }

        // The first requirement row supplies mtrl_code and main_code for the SKU tag lookup.
        DataRow firstMtrllocRow = moMtrllocTable.get(0);

        //@校验是否启用sku功能和sku校验
        if (StringUtils.equals(bsMtrlDb.getString("is_use_sku"), "y")) {
            DataRow crtSkuParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, params, new String[]{"org_code", "mo_code"});
            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, firstMtrllocRow, new String[]{"mtrl_code", "main_code"});
            // The SKU tag lookup decides whether SKU matching is enforced; tag 1 turns on the
            // per-row validation below.
            DataRow crtSkuTet = mesUpperFeedCommonService.mesGetCrtSkuTag(crtSkuParam);
            int tag = crtSkuTet.getInt("tag");
            if (tag == 1) {
                for (DataRow mtrllocRow : moMtrllocTable.getRows()) {
                    // A requirement row is validated when either the batch or that row carries a
                    // sku_code; rows where both are empty are skipped.
                    if ((bsLpnStockDb.existsAndNotEmpty("sku_code")) || (mtrllocRow.existsAndNotEmpty("sku_code"))) {
                        DataRow p = DataRowImpl.create();
                        p.setString("org_code", orgCode);
                        p.setString("mo_code", moCode);
                        // Device and position come from the issue record, while the SKU pair
                        // compares the batch's SKU with the requirement row's SKU.
                        p.setString("dev_code", mnLpnRow.getString("dev_code"));
                        p.setString("pos_code", mnLpnRow.getString("pos_code"));

                        p.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
                        p.setString("lpn_sku_code", bsLpnStockDb.getString("sku_code"));
                        p.setString("pos_code_sku_code", mtrllocRow.getString("sku_code"));
                        smtEquipCommonService.validateSkuCodeOfPcb(p);
                    }
                }
            }
        }

        // unused_flag tells beforeCheckQty that a shared batch from another order can go on with
        // its full remaining quantity.
        String unusedFlag = getUnusedFlag(isShare, moCode, mnLpnRow);
        Params bsMnLpn = Params.create();
        bsMnLpn.addAll(mnLpnRow);
        // m3 holds a Params copy of the issue row; later steps read lpn_mp_stat, mn_code,
        // remain_qty, lpn_id and mn_inc from it.
        params.setObject("m3", bsMnLpn);
        params.setString("unused_flag", unusedFlag);
        // Kept for createPoleValueTipMsg in checkScanLpn.
        extParam.setObject("mo_mtrlloc_table", moMtrllocTable);
    }

    /**
     * Returns "y" when all five conditions hold, otherwise "n". The batch belongs to another
     * order, sharing is allowed, it is in issue state 1, its initial and remaining quantities are
     * equal, and mes_mo_mtrl_ld has no row for its lpn_id. Example: initial 100, remaining 100, no
     * load rows gives "y"; remaining 99 gives "n".
     */
    private String getUnusedFlag(String isShare, final String moCode, DataRow mnLpnRow) {
        //共享的他工单批次，数量未动且无上料记录时，视为未使用
        String unusedFlag = "n";
        String orgCode = mnLpnRow.getString("org_code");
        String mnCode = mnLpnRow.getString("mn_code");
        String lpnId = mnLpnRow.getString("lpn_id");
        int lpnMpStat = mnLpnRow.getInt("lpn_mp_stat");
        DataRow tmpRow = null;
        BigDecimal lpnInitQty = mnLpnRow.getNumeric("lpn_init_qty");
        BigDecimal remainQty = mnLpnRow.getNumeric("remain_qty");

        String sql = "select 1 \n" +
            " from mes_mo_mtrl_ld \n" +
            "  where org_code=:org_code \n" +
            "  and lpn_id=:lpn_id ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_id", lpnId);
        // The load-record query runs before the other conditions are tested; a null result means
        // the batch has no load record in this organization.
        tmpRow = masterDaoHelper.selectOne(sql, p);

        if (!(StringUtils.equals(moCode, mnCode)) && StringUtils.equals(isShare, "y")
            && lpnMpStat == 1 && NumberUtils.equal(lpnInitQty, remainQty)
            && (null == tmpRow)) {
            unusedFlag = "y";
        }
        return unusedFlag;
    }

    /**
     * Decides is_share for the scanned material. An order without mo_grp gets "n" and no queries
     * run. A grouped order must have a bs_mn_mtrl row for the material and must not meet the
     * zero-quantity rule below; sharing then depends on the other orders in the group.
     */
    private DataRow checkMergeMo(DataRow params, DataRow extParam) {
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);

        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
        String isShare = "n";

        if (moDb.existsAndNotEmpty("mo_grp")) {
            //如果是合并组则需进一步判断同组下的其他工单是否均允许共享该物料
            DataRow mtrlParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mtrlParam, params, new String[]{"org_code", "mo_code"});
            mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
            String sql = "select a.tn_qty from bs_mn_mtrl a where a.org_code =:org_code and a.mn_code =:mo_code and a.mtrl_code =:mtrl_code ";
            DataTable bsMnMtrlTable = masterDaoHelper.select(sql, mtrlParam);
            BusinessAssertion.isTrue(bsMnMtrlTable.isNotEmpty(), messageHelper.getAsFormat("smt.msg.0507", mtrlParam.getString("mtrl_code"), moCode));
            int bsp0001Value = bsPhasePrmService.getInt(orgCode,
                moDb.getString("phase_code"),
                "bsp0001", false);
            // The comparator returns -1 for less-or-equal, so ties count as less but the largest
            // tn_qty still wins; get() relies on the table being non-empty, which the assertion
            // above checks.
            BigDecimal maxTnQty = bsMnMtrlTable.stream().map(x -> x.getNumeric("tn_qty"))
                .max((tan, tan1) -> NumberUtils.lessEqual(tan, tan1) ? -1 : 1).get();
            // Rejected when phase parameter bsp0001 is 0 and even the largest tn_qty is zero.
            // Example: tn_qty values 0 and 0 with bsp0001 = 0 give smt.msg.0509; a single value of
            // 5 passes.
            boolean assignFlag = bsp0001Value == 0 && NumberUtils.equal(maxTnQty, BigDecimal.ZERO);
            BusinessAssertion.isFalse(assignFlag,
                messageHelper.getAsFormat("smt.msg.0509", mtrlParam.getString("mtrl_code"), moCode));
            //识别是否共享
            isShare = invokeSmtGetMtrlIsShareinGrp(orgCode, moCode, moDb.getString("mo_grp"),
                bsLpnStockDb.getString("mtrl_code"));

        }
        DataRow result = DataRowImpl.create();
        result.setString("is_share", isShare);
        return result;
    }

    /**
     * Asks, order by order, whether the material can be shared from moCode to each other order in
     * the group and stops at the first "n". A group with no other orders leaves the initial "y".
     */
    private String invokeSmtGetMtrlIsShareinGrp(String orgCode, String moCode, String moGrp, String mtrlCode) {
        DataTable tmpTable = getAllMoInSameMoGrp(orgCode, moGrp, moCode);
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("amtrl_code", mtrlCode);
        p.setString("fm_mo_code", moCode);
        String isShare = "y";
        for (DataRowImpl x : tmpTable.getRows()) {
            p.setString("to_mo_code", x.getString("mo_code"));
            DataRow resultRow = smtEquipCommonService.smtGetMtrlIsShareInGrp(p);
            // The last answer is kept, so the result reflects the final order checked when none of
            // them said "n".
            isShare = resultRow.getString("is_share");
            if (StringUtils.equals(isShare, "n")) {
                break;
            }
        }
        return isShare;
    }


    /**
     * Lists the orders of a group within the organization, leaving out excludeMoCode when it is
     * not empty; with an empty exclusion the whole group is returned.
     */
    private DataTable getAllMoInSameMoGrp(String orgCode, String moGrp, String excludeMoCode) {
        DataRow p = DataRowImpl.create();
        StringBuilder sql = new StringBuilder("select org_code,mo_code \n")
            .append(" from bs_mo \n")
            .append(" where org_code=:org_code \n")
            .append(" and mo_grp =:mo_grp \n");
        if (StringUtils.isNotEmpty(excludeMoCode)) {
            sql.append(" and mo_code <> :exclude_mo_code ");
            p.setString("exclude_mo_code", excludeMoCode);
        }
        p.setString("org_code", orgCode);
        p.setString("mo_grp", moGrp);
        return masterDaoHelper.select(sql.toString(), p);
    }

    /**
     * Loads and checks the material row for the batch's material, applies the moisture-sensitive
     * rules and requires special attribute 4; the returned row becomes mtrl_db.
     */
    private DataRow checkLpnMtrl(DataRow params, DataRow extParam) {
        String orgCode = params.getString("org_code");
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);

        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParam, 0x9L);
        //@湿敏物料检查
        if ("y".equals(bsMtrl.getString("is_msd"))) {
            // Moisture-sensitive batches first go through the WMS overdue check for their lpn_id.
            smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode, bsLpnStockDb.getString("lpn_id"));
            String mesp0001 = bsPhasePrmService.getString(orgCode, moDb.getString("phase_code"), "mesp0001", false);
            // When phase parameter mesp0001 includes 1, the msd_stat requirement is waived.
            // Otherwise the batch must have msd_stat 1 or smt.msg.0503 is raised.
            boolean includeFlag = BsUtils.includeElement(mesp0001, new Object[]{1});
            if (!includeFlag && !(Integer.valueOf(1).equals(bsLpnStockDb.getInt("msd_stat")))) {
                String msg = messageHelper.getAsFormat("smt.msg.0503", bsLpnStockDb.getString("lpn"));
                throw new BusinessException(msg);
            }
        }

        //@物料特殊属性必须为PCB
        if (!(Integer.valueOf(4).equals(bsMtrl.getInt("mtrl_spcl")))) {
            // The message shows the display name of the actual mtrl_spcl value so the operator
            // sees what the batch is instead.
            String msg = messageHelper.getAsFormat("smt.msg.0504", bsLpnStockDb.getString("lpn"), bsMtrl.getString("mtrl_code"),
                columnMapHelper.getColumnValueName("mtrl_spcl", bsMtrl.getInt("mtrl_spcl")));
            throw new BusinessException(msg);
        }
        return bsMtrl;
    }

    /**
     * Validates the batch number for the organization and returns its stock row under the given
     * check flags; this row is stored as bs_lpn_stock_db.
     */
    private DataRow checkLpnStock(DataRow params, DataRow extParam) {
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        bsLpnCommonService.checkSeqLpn(lpn, orgCode);

        //@查询批次库存
        DataRow bsLpnStockParams = DataRowImpl.create();
        bsLpnStockParams.setString("org_code", orgCode);
        bsLpnStockParams.setString("lpn", lpn);
        DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 288971068417L);
        return bsLpnStockDb;
    }

    /**
     * 是否校验批次数量
     *
     * @param params
     */
    public void beforeCheckQty(DataRow params) {
        // Reads m3 to decide how the quantity step proceeds. State 6 sets is_check "y" and also
        // is_qty "y" when is_check_qty is "y", or else presets inventory_qty to remain_qty. State
        // 1 on the same order just presets inventory_qty. Any other batch sets is_borrow "y" and
        // then presets inventory_qty when unused_flag is "y", or sets is_qty "y".
        checkHelper.checkParams(params, new String[]{"mo_code", "m3"}, 0x3L);
        String moCode = params.getString("mo_code");
        DataRow mnLpnRow = params.getObject("m3", DataRow.class);
        if (Integer.valueOf(6).equals(mnLpnRow.getInt("lpn_mp_stat"))) {
            params.setString("is_check", "y");
            if ("y".equals(mnLpnRow.getString("is_check_qty"))) {
                params.setString("is_qty", "y");
                return;
            }
            // Example: a transferred-in batch with remain_qty 50 and is_check_qty 'n' gets
            // inventory_qty 50 and no confirmation is required.
            params.setNumeric("inventory_qty", mnLpnRow.getNumeric("remain_qty"));
            return;
        }

        if (Integer.valueOf(1).equals(mnLpnRow.getInt("lpn_mp_stat")) && moCode.equals(mnLpnRow.getString("mn_code"))) {
            //@同工单不用确认，直接取剩余数量
            params.setNumeric("inventory_qty", mnLpnRow.getNumeric("remain_qty"));
            return;
        }
        // Reached for state 6 never, for state 1 on another order, and for other states that got
        // past checkBsMnLpn.
        params.setString("is_borrow", "y");
        if ("y".equals(params.getString("unused_flag"))) {
            params.setNumeric("inventory_qty", mnLpnRow.getNumeric("remain_qty"));
            return;
        }
        params.setString("is_qty", "y");
    }

    /**
     * 确认权限校验
     *
     * @param params 校验参数
     */
    public void validateConfirmAuthority(final DataRow params) {
        // Enforced only when is_qty is "y", the flag beforeCheckQty sets when a quantity must be
        // confirmed.
        String orgCode = params.getString("org_code");
        boolean needCheck = params.existsAndNotEmpty("is_qty") && "y".equals(params.getString("is_qty"));
        if (needCheck) {
            //@确认 【按组织】
            boolean authorBool = authorityHelper.allowUrl("confirm", orgCode);
            boolean authorBoolMenu = authorityHelper.allowUrl("confirm");
            //任一权限不足则提示报错
            if (!authorBool || !authorBoolMenu) {
                String userCode = requestHelper.getUser().getUserCode();
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0467", userCode));
            }
        }

    }

    /**
     * 校验确认权限并检查扫描的批次
     *
     * @param params key: org_code, pl_code, mo_code, lpn_qrcode, is_qty
     */
    public void checkBfInvokeQdOrBorrowInputQty(final DataRow params) {

        // The authority check uses the caller's is_qty, because checkScanLpn does not set that
        // flag.
        validateConfirmAuthority(params);

        checkScanLpn(params);
    }

    public void invokeMtrlQdOrLpnBorrow(DataRow params) {
        // Performs the transfer (is_check) or the borrow (is_borrow) prepared by beforeCheckQty
        // and returns at once when neither key is present. When both are set, the transfer branch
        // wins through the else-if. After either branch, m3 is replaced by a fresh read of the
        // batch's last issue record.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "m3",
            "inventory_qty"}, 0x3L);
        String moCode = params.getString("mo_code");
        DataRow mnLpnRow = params.getObject("m3", DataRow.class);
        if (params.notExistsOrIsNull("is_check") && params.notExistsOrIsNull("is_borrow")) {
            return;
        }
        // A state 1 batch already issued to this order needs neither transfer nor borrow, so
        // reaching here with one is an error.
        if (mnLpnRow.getInt("lpn_mp_stat") == 1 && moCode.equals(mnLpnRow.getString("mn_code"))) {
            String msg = messageHelper.getAsFormat("smt.msg.0492", mnLpnRow.getString("lpn"));
            throw new BusinessException(msg);
        }

        // Source type 52 is also save's default when the caller gives none.
        int optSrcType = 52;

        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam, params, new String[]{"org_code", "pl_code", "mo_code"});
        moMtrllocParam.setString("mtrl_code", mnLpnRow.getString("mtrl_code"));
        DataTable moMtrllocTable = queryMoMtrlloc(moMtrllocParam);
        if (moMtrllocTable.isEmpty()) {
            throw new BusinessException(
                messageHelper.getAsFormat("wms.msg.1166", moMtrllocParam.getString("mtrl_code"), moMtrllocParam.getString("mo_code"))
            );
        }
        // The first requirement row gives the target device, sub, position and work position for
        // the transfer or borrow.
        DataRow mtrllocRow = moMtrllocTable.get(0);
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        DataRow curMoDb = checkHelper.checkData("bs_mo", p, 0x3L);
        boolean getNewMnLpnFlag = false;
        if (params.existsAndNotNull("is_check") && "y".equals(params.getString("is_check"))) {
            getNewMnLpnFlag = true;
            BigDecimal qty = params.getNumeric("inventory_qty");
            // The transfer path demands a quantity above zero; the message shows the value given,
            // e.g. "0".
            if (NumberUtils.lessEqual(qty, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero", messageHelper.get("column.inventory_qty") +
                    messageHelper.get("common.colon") + NumberUtils.toStr(qty)));
            }
            p.clear();
            p.setObject("org_code", params.getString("org_code"));
            p.setObject("phase_code", curMoDb.getObject("phase_code"));
            p.setObject("mo_code", params.getString("mo_code"));
            p.setObject("lpn_id", mnLpnRow.getObject("lpn_id"));
            p.setObject("lpn", mnLpnRow.getObject("lpn"));
            p.setObject("mn_inc", mnLpnRow.getObject("mn_inc"));
            p.setObject("qty", params.getObject("inventory_qty"));
            // The quantity is checked against the transfer rules before tranMtrlQdSave writes it.
            mesTranMtrlQdCommonService.tranMtrlQdCheckQty(p);
            p.clear();
            BsUtils.setColumnCodeAndValueFromRow(p, curMoDb, new String[]{"org_code", "mo_code", "phase_type"});
            BsUtils.setColumnCodeAndValueFromRow(p, mnLpnRow, new String[]{"lpn_id", "lpn", "mn_inc", "feeder_code"});
            p.setObject("qty", params.getObject("inventory_qty"));
            p.setObject("pl_code_t", params.getObject("pl_code"));
            p.setObject("main_code", mtrllocRow.getObject("main_code"));
            p.setObject("dev_code_t", mtrllocRow.getObject("dev_code"));
            p.setObject("sub_code_t", mtrllocRow.getObject("sub_code"));
            p.setObject("pos_code_t", mtrllocRow.getObject("pos_code"));
            p.setObject("wp_code_t", mtrllocRow.getObject("wp_code"));
            p.setObject("is_wrqueue", "n");
            p.setObject("opt_src_type", optSrcType);
            String sourceMsg = messageHelper.get("smt.msg.1387");
            // Batches with SN records must be moved whole; the returned SN batch list is attached
            // only when non-empty.
            List<String> snList = validateAndGetSnList(params.getNumeric("inventory_qty"), mnLpnRow, sourceMsg);
            if (!snList.isEmpty()) {
                p.setObject("sn_list", snList);
            }
            mesTranMtrlQdCommonService.tranMtrlQdSave(p);

        } else if (params.existsAndNotNull("is_borrow")//lpnBorrow
            && "y".equals(params.getString("is_borrow"))) {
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
            // The borrow path validates the quantity through the whole-batch borrow service rather
            // than with the zero check used for transfers.
            smtOtherManageCommonService.wholeLpnBorrowValidateQty(p);
            String sourceMsg = messageHelper.get("smt.msg.1384");
            List<String> snList = validateAndGetSnList(params.getNumeric("inventory_qty"), mnLpnRow, sourceMsg);
            if (!snList.isEmpty()) {
                p.setObject("sn_list", snList);
            }
            smtOtherManageCommonService.wholeLpnBorrowSave(p);
        }

        if (getNewMnLpnFlag) {
            //重新获取批次最新的发料信息
            DataRow bsParams = DataRowImpl.create();
            bsParams.setString("aorg_code", params.getString("org_code"));
            bsParams.setString("alpn_id", mnLpnRow.getString("lpn_id"));
            // The transfer or borrow changes the batch's issue record, so m3 is refreshed for
            // checkInvertoryQty and save.
            mnLpnRow = bsService.bsGetLpnLastMnInfo(bsParams);
            params.setObject("m3", mnLpnRow);

            // After a move the new issue record may require outgoing QC, which must then be
            // approved (non-zero out_qc_stat).
            if (mnLpnRow.existsAndNotEmpty("is_out_qc") && "y".equals(mnLpnRow.getString("is_out_qc"))) {
                DataRow mnLpnQcParam = DataRowImpl.create();
                mnLpnQcParam.setObject("mn_inc", mnLpnRow.getObject("mn_inc"));
                DataRow mnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", mnLpnQcParam, 0x0L);
                if (mnLpnQcDb == null || mnLpnQcDb.getInt("out_qc_stat") == 0) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0831", mnLpnRow.getString("lpn")));
                }
            }
        }
    }

    /**
     * Enforces the whole-batch rule for batches that have rows in bs_mn_sn_tree and returns the
     * lpn values collected by recursing down the SN tree from this issue and batch. The list may
     * be empty.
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


        //含SN的批次须整批使用，数量必须与初始数量一致
        if (hasSn && (!initQtyEqRemainQtyBool || (initQtyEqRemainQtyBool && !qtyEqInitQtyBool))) {
            String errMsg = messageHelper.getAsFormat("smt.msg.1310", extLpn, qty, lpnInitQty, sourceMsg);
            throw new BusinessException(errMsg);
        }

        List<DataRow> resultRowList = new ArrayList<>();
        smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, extLpn, resultRowList);
        return resultRowList.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());

    }

    /**
     * @param params key org_code, pl_code, mo_code, lpn_qrcode, inventory_qty
     */
    public void checkBeforeSave(final DataRow params) {
        // Re-runs the full scan checks, which also refreshes m3, before bounding the entered
        // quantity by that fresh remain_qty.
        checkScanLpn(params);
        checkInvertoryQty(params);
    }

    /**
     * 数量检查
     *
     * @param params
     */
    public void checkInvertoryQty(final DataRow params) {
        //1. 必输项
        BigDecimal qty = checkHelper.checkDataRowAndGetValue(params,
            "inventory_qty", 0x3L, BigDecimal.class);
        // m3 must already be present; it is put there by checkScanLpn or refreshed by
        // invokeMtrlQdOrLpnBorrow.
        DataRow mnLpnRow = params.getObject("m3", DataRow.class);
        BigDecimal remainQty = mnLpnRow.getNumeric("remain_qty");
        //2. 校验数量范围（0 ~ 剩余数量）
        checkHelper.checkNumberDataRow(
            params, "inventory_qty",
            0x10003L,
            BigDecimal.ZERO,
            remainQty);
    }

    /**
     * 查询生产工单物料需求
     *
     * @param params key org_code, pl_code, mo_code, mtrl_code
     * @return
     */
    private DataTable queryMoMtrlloc(DataRow params) {
        // Returns the requirement rows of one material on one order and line, restricted to
        // mtrl_spcl 4. Callers treat an empty table as an error and use the first row as the
        // feeding position.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "pl_code", "mtrl_code"}, 0x3L);
        String sql = "select a.* \n" +
            " from bs_mo_mtrlloc a\n" +
            " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
            " where a.org_code =:org_code \n" +
            " and a.mo_code =:mo_code \n" +
            " and a.pl_code =:pl_code \n" +
            " and a.mtrl_code =:mtrl_code \n" +
            " and b.mtrl_spcl=4 ";
        DataTable moMtrllocTable = masterDaoHelper.select(sql, params);
        return moMtrllocTable;
    }

    /**
     * PCB上料保存
     *
     * @param params key: org_code, pl_code, mo_code, lpn, inventory_qty, m3
     */
    @MasterTransactional
    public void save(final DataRow params) {
        //必输项
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "lpn", "inventory_qty"}, 0x3L);

        // m3 is read directly and is not in the required-key list, so it must come from an earlier
        // checkScanLpn or invokeMtrlQdOrLpnBorrow on the same params.
        DataRow customerInParams = DataRowImpl.create();
        customerInParams.addAll(params);
        DataRow mnLpnRow = params.getObject("m3", DataRow.class);

        int optSrcType = 52;
        // A caller-supplied opt_src_type overrides the default 52.
        if (params.existsAndNotEmpty("opt_src_type")) {
            optSrcType = params.getInt("opt_src_type");
        }
        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam, params, new String[]{"org_code", "pl_code", "mo_code"});
        moMtrllocParam.setString("mtrl_code", mnLpnRow.getString("mtrl_code"));
        DataTable moMtrllocTable = queryMoMtrlloc(moMtrllocParam);
        if (moMtrllocTable.isEmpty()) {
            throw new BusinessException(
                messageHelper.getAsFormat("wms.msg.1166", moMtrllocParam.getString("mtrl_code"), moMtrllocParam.getString("mo_code"))
            );
        }
        // The first requirement row fixes the device, sub and position written by the
        // first-feeding save.
        DataRow mtrllocRow = moMtrllocTable.get(0);
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        DataRow curMoDb = checkHelper.checkData("bs_mo", p, 0x3L);
        String isLdQc = null;
        // An explicit is_ld_qc wins. Otherwise phase parameter mesp0118 must include 3 for the
        // material service to decide it, and without 3 it is "n".
        if (params.existsAndNotEmpty("is_ld_qc")) {
            isLdQc = params.getString("is_ld_qc");
        } else {
            String mesp0118Val = bsPhasePrmService.getString(curMoDb.getString("org_code"),
                curMoDb.getString("phase_code"), "mesp0118", false);
            boolean containsFlag = BsUtils.includeElement(mesp0118Val, new Object[]{3});
            if (!containsFlag) {
                isLdQc = "n";
            } else {
                isLdQc = smtMaterialCommonService.getIsLdQcByPrm(curMoDb, mnLpnRow);
            }
        }

        //首次上料保存
        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, new String[]{"org_code", "mo_code"});
        BsUtils.setColumnCodeAndValueFromRow(p, mnLpnRow, new String[]{"lpn_id", "lpn", "mn_inc", "mtrl_code"});
        // The save receives the current order row as bs_mo_before_row and check_tf_stat "y" along
        // with the event code.
        p.setObject("evt_code", "EVT_MES00023");
        p.setObject("opt_src_type", optSrcType);
        p.setObject("dev_code", mtrllocRow.getString("dev_code"));
        p.setObject("sub_code", mtrllocRow.getString("sub_code"));
        p.setObject("pos_code", mtrllocRow.getString("pos_code"));
        p.setObject("check_tf_stat", "y");
        p.setObject("bs_mo_before_row", curMoDb);
        p.setObject("is_ld_qc", isLdQc);
        smtMaterialCommonService.smtFirstFeedingSaveSingle(p);

        // The after-save hook runs inside the same @MasterTransactional call as the first-feeding
        // save, after that save has been issued.
        checkHelper.checkCustomInterfaceCall(() ->
            smtServiceIntercept.smtSaveDataForLoadMtrlApi(SmtColumnType.FeedingType.PCB_FEEDING, customerInParams, params));

    }

    /**
     * Finds the first requirement row whose mtrl_code plus sku_code equals the batch's and that
     * has a pole_value, and formats smt.msg.1391 with it. Returns null when no row matches.
     * Example: batch material A1 with no SKU matches a row for A1 with an empty sku_code.
     */
    private String createPoleValueTipMsg(DataRow bsLpnStockDb, DataTable moMtrllocTable) {
        String tip = null;
        String mtrlCode = bsLpnStockDb.existsAndNotEmpty("mtrl_code") ? bsLpnStockDb.getString("mtrl_code") : "";
        String mtrlSku = bsLpnStockDb.existsAndNotEmpty("sku_code") ? bsLpnStockDb.getString("sku_code") : "";
        String tmpStr = mtrlCode + mtrlSku;
        Predicate<DataRow> predicate = x -> {
            String thisMtrlCode = DataRowUtils.getStringOrDef(x, "mtrl_code", "");
            String thisSkuCode = DataRowUtils.getStringOrDef(x, "sku_code", "");
            return tmpStr.equals(thisMtrlCode + thisSkuCode) && x.existsAndNotEmpty("pole_value");
        };
        Optional<DataRowImpl> findFirstOptional = moMtrllocTable.stream().filter(predicate).findFirst();
        if (findFirstOptional.isPresent()) {
            DataRow tmpMtrllocRow = findFirstOptional.get();
            String poleValue = tmpMtrllocRow.getString("pole_value");
            tip = messageHelper.getAsFormat("smt.msg.1391", poleValue);
        }
        return tip;
    }

    /**
     * Returns smt.msg.1390 with the material code when is_esd is "y", otherwise an empty string.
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
}
