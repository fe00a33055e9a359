/*
 * Validates SMT feeder-position confirmation scans and records the outcome in mes_mo_confirmpos. A
 * flow first fixes line, work order, device and sub, either from codes typed in
 * (checkStepSelectSubCode) or from a scanned LPN (scanLpnFindSub). It then walks the ordered table
 * from getFeederCheckTableDt one position at a time, using the num value that the caller keeps in
 * params. For each position, checkFeeder matches the scanned feeder against the newest bound LPN
 * record, and checkLpn matches the scanned LPN's last order record against line, device, position,
 * material and SKU; failed matches store a rejected row through failSave before throwing. save
 * appends each confirmed position and writes a passing row once all are confirmed.
 */
package com.renvevex.ims.common.service.smt.equipmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Spring service whose checkHelper, masterDaoHelper, messageHelper, requestHelper and uuidHelper
 * are not declared here and come from BaseService; every method reads its inputs from a DataRow
 * and several write results back into that same row.
 */
public class SmtDeliveryCheckService extends BaseService {
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Turns a scanned QR value into an LPN, keyed by org_code, in scanLpnFindSub and checkLpn.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * Converts coded column values (phase_type, smd_type, fed_bind_type) into display names that
     * go into error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private BsService bsService;

    /**
     * Supplies the org-data check, feeder code format check and prefix/suffix split, the expected
     * suffix for a position, and the final SKU check.
     */
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    /**
     * Looks up the LPN stock row and applies the attribute checks chosen by check_type; its lpn_id
     * and mtrl_code drive the later lookups.
     */
    @Autowired
    private BsLpnStockService bsLpnStockService;

    /**
     * Used only in checkLpn, where its tag value decides whether the SKU comparison runs at all.
     */
    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;

    /**
     * 扫描要检查的子户
     *
     * @param params = {org_code,pl_code,mo_code,dev_code,sub_code}
     */
    public void checkStepSelectSubCode(final DataRow params) {
        //检查组织数据
        smtEquipCommonService.checkImsOrgData(params);

        // 校验线体
        DataRow checkParams = DataRowImpl.create();
        // Line check keys on org_code and pl_code only, and passes phase_type 2 under the
        // _stat_values_in_phase_type key, the same phase type that scanLpnFindSub demands of the
        // order's phase and the line.
        BsUtils.setColumnCodeAndValueFromRow(checkParams, params, "org_code", "pl_code");
        checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
        checkHelper.checkData("bs_pl", checkParams, 4137L);

        // 校验工单
        DataRow checkMoParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkMoParams, params, "org_code", "pl_code", "mo_code");
        checkMoParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
        // Work order check adds pl_code and mo_code and passes mo_stat values 1, 2, 3 and 5;
        // scanLpnFindSub instead excludes only mo_stat 4.
        checkMoParams.setObject("_stat_values_in_mo_stat", Arrays.asList(1, 2, 3, 5));
        checkHelper.checkData("bs_mo", checkMoParams, 101865505L);

        // 校验设备
        DataRow checkDevParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkDevParams, params, "org_code", "pl_code", "mo_code", "dev_code");
        DataRow devRow = checkHelper.checkData("bs_dev", params, 409609L);
        // The device row found here supplies dmd_code, which is written back into params as an
        // output of this step, so callers see it after checkBeforeSave too.
        params.setString("dmd_code", devRow.getString("dmd_code"));
    }

    /**
     * 查询SUB
     */
    public DataTable selectSub(final DataRow params) {
        // Only org_code, mo_code and dev_code are copied, so pl_code and sub_code in params have
        // no effect on which subs are listed.
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, "org_code", "mo_code", "dev_code");
        // These flags bind the two subqueries. A sub is pending when mes_mo_sub_scan holds a row
        // for it with is_prod_scan 'n' and no mes_mo_confirmpos row with is_scan_pass 'y' exists
        // for the same device and sub. A passing row from save therefore removes the sub, while
        // rejected rows from failSave, stored with 'n', leave it listed.
        selectParams.setString("is_prod_scan", "n");
        selectParams.setString("is_scan_pass", "y");
        // Only material-location rows with pos_type 1 or 3 count; distinct plus the ascending sort
        // gives one row per sub, e.g. location rows for subs B, A, A yield A then B.
        String sql = "select distinct sub_code \n" +
                " from bs_mo_mtrlloc a \n" +
                "where org_code=:org_code \n" +
                " and mo_code=:mo_code \n" +
                " and dev_code=:dev_code \n" +
                " and pos_type in (1,3) \n" +
                " and exists(select 1 from mes_mo_sub_scan e where a.org_code=e.org_code and a.mo_code=e.mo_code and " +
                "a.dev_code=e.dev_code and a.sub_code=e.sub_code and e.is_prod_scan=:is_prod_scan)\n" +
                " and not exists(select 1 from mes_mo_confirmpos x where x.org_code=:org_code and mo_code=:mo_code and " +
                "x.is_scan_pass=:is_scan_pass and a.dev_code=x.dev_code and a.sub_code=x.sub_code)\n" +
                " order by sub_code asc ";

        // The table may be empty; scanLpnFindSub treats that the same as the scanned sub not being
        // in the list.
        return masterDaoHelper.select(sql, selectParams);
    }

    /**
     * 扫描lpn查询子户
     * @param params = {org_code,pl_code,mo_code,dev_code,sub_code,scan_lpn_find_sub_code}
     * @return DataRow = {org_code, pl_code, mo_code, dev_code, sub_code}
     */
    public DataRow scanLpnFindSub(final Params params) {
        // Both values are required; the scanned value is resolved to an LPN within the given org,
        // and that LPN must then pass the sequence check and the stock attribute check before
        // anything else is looked up.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "scan_lpn_find_sub_code", 3L, String.class);

        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);

        // 检查lpn合法性
        bsLpnCommonService.checkSeqLpn(lpn, orgCode);

        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("org_code", orgCode);
        lpnStockParam.setString("lpn", lpn);
        // This check_type differs from the one checkLpn uses, so a different set of stock
        // attribute rules applies at this scan step.
        lpnStockParam.setLong("check_type", 37889L);
        DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockParam);

        // 查询lpn最近的单据信息
        DataRow bsParams = DataRowImpl.create();
        // Only alpn_id is passed here, whereas checkLpn also passes aorg_code; the returned record
        // supplies the order, line, device and sub that the rest of this method validates.
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        // A missing last record fails with smt.msg.0126, and the record must have mn_src_type 2,
        // the same source type checkFeeder filters bs_mn_lpn on; in that case mn_code is read as a
        // work order code.
        BusinessAssertion.isFalse(dsLpnMnRow == null, messageHelper.getAsFormat("smt.msg.0126", lpn));
        if (2 != dsLpnMnRow.getInt("mn_src_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0127", lpn, dsLpnMnRow.getString("mn_code")));
        }

        // 校验工单 + 查询工单工序
        DataRow checkMoParams = DataRowImpl.create();
        // The order is looked up in the org of the LPN's record, not the caller's org; the org
        // mismatch is caught only after the phase check below, with smt.msg.0129.
        BsUtils.setColumnCodeAndValueFromRow(checkMoParams, dsLpnMnRow, "org_code");
        checkMoParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
        DataRow moDataRow = checkHelper.checkData("bs_mo", checkMoParams, 1L);

        DataRow phaseParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(phaseParams, moDataRow, "org_code", "phase_code");
        // The order's phase must have phase_type 2; otherwise the error shows the phase type's
        // display name obtained through columnMapHelper.
        DataRow phaseDataRow = checkHelper.checkData("bs_phase", phaseParams, 1L);
        if (2 != phaseDataRow.getInt("phase_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0128",
                    lpn, dsLpnMnRow.getString("mn_code"),
                    columnMapHelper.getColumnValueName("phase_type", phaseDataRow.getString("phase_type"))));
        }
        if (!orgCode.equals(moDataRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0129",
                    lpn, moDataRow.getString("mo_code"), moDataRow.getString("org_code")));
        }

        // 检查用户线体权限和生命周期
        DataRow plParams = DataRowImpl.create();
        // The line comes from the LPN's record and must be valid in the caller's org and belong to
        // a phase of type 2, or smt.msg.0130 is raised.
        BsUtils.setColumnCodeAndValueFromRow(plParams, params, "org_code");
        plParams.setObject("pl_code", dsLpnMnRow.getString("pl_code"));
        plParams.setObject("phase_type", 2);
        plParams.setObject("is_valid", "y");
        String plSql = " select bs_pl.pl_code " +
                " from bs_pl left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code " +
                " where bs_pl.org_code=:org_code and bs_pl.is_valid = :is_valid and bs_pl.pl_code = :pl_code and bs_phase.phase_type=:phase_type";
        DataRow plDataRow = masterDaoHelper.selectOne(plSql, plParams);
        if (plDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code")));
        }

        // The logged-in user must hold permission on the resolved line before the order, device
        // and sub are checked.
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("pl_code", plDataRow.getString("pl_code"));
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserPlPower(paramsPower);

        // params is filled in step by step (pl_code, then mo_code, dev_code and sub_code), so each
        // later query binds the codes already resolved.
        params.setString("pl_code", plDataRow.getString("pl_code"));

        // The order must be production-checked, not in mo_stat 4, not over or cancelled, have
        // include_pos 1 and phase type 2. It must also have at least one pending sub on a
        // non-virtual SMT device that needs binding, pending meaning the same is_prod_scan and
        // no-passing-confirmation rule as selectSub.
        DataRow moParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moParams, params, "org_code", "pl_code");
        moParams.setObject("phase_type", 2);
        moParams.setObject("is_prochk", "y");
        moParams.setObject("mo_stat", 4);
        moParams.setObject("is_over", "n");
        moParams.setObject("is_cancel", "n");
        moParams.setObject("include_pos", 1);
        moParams.setObject("is_vm_dev", "n");
        moParams.setObject("is_need_bind", "y");
        moParams.setObject("is_prod_scan", "n");
        moParams.setObject("is_scan_pass", "y");
        moParams.setObject("mo_code", moDataRow.getString("mo_code"));
        String moSql = " select bs_mo.mo_code " +
                " from bs_mo left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code " +
                " where bs_mo.org_code=:org_code and bs_mo.is_prochk=:is_prochk and bs_mo.mo_stat !=:mo_stat" +
                " and bs_mo.is_over =:is_over and bs_mo.is_cancel =:is_cancel and bs_mo.include_pos =:include_pos and bs_phase.phase_type=:phase_type " +
                " and bs_mo.mo_code=:mo_code " +
                " and exists(\n" +
                "  select 1\n" +
                "    from bs_mo_mtrlloc a\n" +
                "    inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code\n" +
                "    inner join bs_dev_md_smt c on b.org_code=c.org_code and b.dmd_code=c.dmd_code\n" +
                "    inner join bs_dev_md d on b.org_code=d.org_code and b.dmd_code=d.dmd_code\n" +
                "    inner join mes_mo_sub_scan e on a.org_code=e.org_code and a.mo_code=e.mo_code " +
                "   and a.dev_code=e.dev_code and a.sub_code=e.sub_code\n" +
                "    where a.org_code=:org_code\n" +
                "    and d.is_vm_dev=:is_vm_dev\n" +
                "    and c.is_need_bind=:is_need_bind\n" +
                "    and a.pos_type in (1,3)\n" +
                "    and e.is_prod_scan=:is_prod_scan\n" +
                "    and not exists(select 1 from mes_mo_confirmpos x where x.org_code=:org_code " +
                "   and mo_code=:mo_code and x.is_scan_pass=:is_scan_pass and a.dev_code=x.dev_code " +
                "   and a.sub_code=x.sub_code)\n" +
                "    and bs_mo.mo_code=a.mo_code)";
        DataRow moCheckDataRow = masterDaoHelper.selectOne(moSql, moParams);
        if (moCheckDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0131", lpn, moDataRow.getString("mo_code")));
        }

        params.setString("mo_code", moCheckDataRow.getString("mo_code"));

        // The device named by the LPN's record must be valid and non-virtual, its SMT model must
        // need binding, and it must have a pending sub for this order; otherwise smt.msg.0132.
        DataRow devParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(devParams, params, "org_code", "mo_code");
        devParams.setObject("is_need_bind", "y");
        devParams.setObject("is_vm_dev", "n");
        devParams.setObject("is_valid", "y");
        devParams.setObject("is_prod_scan", "n");
        devParams.setObject("is_scan_pass", "y");
        devParams.setObject("dev_code", dsLpnMnRow.getString("dev_code"));
        String devSql = " select bs_dev.dev_code " +
                " from bs_dev " +
                " left join bs_dev_md on bs_dev.org_code = bs_dev_md.org_code and bs_dev.dmd_code = bs_dev_md.dmd_code " +
                "left join bs_dev_md_smt on bs_dev.org_code = bs_dev_md_smt.org_code and bs_dev.dmd_code = bs_dev_md_smt.dmd_code" +
                " where bs_dev.org_code = :org_code and bs_dev.is_valid = :is_valid" +
                " and bs_dev.dev_code = :dev_code and bs_dev_md_smt.is_need_bind = :is_need_bind and bs_dev_md.is_vm_dev = :is_vm_dev" +
                " and exists(\n" +
                "   select 1\n" +
                "   from bs_mo_mtrlloc a\n" +
                "   inner join mes_mo_sub_scan e on a.org_code=e.org_code and a.mo_code=e.mo_code " +
                "  and a.dev_code=e.dev_code and a.sub_code=e.sub_code\n" +
                "   where a.org_code=:org_code\n" +
                "   and a.mo_code=:mo_code\n" +
                "   and a.pos_type in (1,3)\n" +
                "   and e.is_prod_scan=:is_prod_scan\n" +
                "   and not exists(select 1 from mes_mo_confirmpos x where x.org_code=:org_code " +
                "  and mo_code=:mo_code and x.is_scan_pass=:is_scan_pass and a.dev_code=x.dev_code " +
                "  and a.sub_code=x.sub_code)\n" +
                "   and a.dev_code=bs_dev.dev_code)";
        DataRow devDataRow = masterDaoHelper.selectOne(devSql, devParams);
        if (devDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0132", lpn, dsLpnMnRow.getString("dev_code")));
        }

        params.setString("dev_code", devDataRow.getString("dev_code"));

        // Last step: the record's sub_code must be one of the pending subs that selectSub returns
        // for this order and device. Example: pending subs A and B with record sub C leaves isOk
        // false and raises smt.msg.0133.
        DataRow subParam = DataRowImpl.create();
        subParam.setObject("org_code", orgCode);
        subParam.setObject("mo_code", params.getString("mo_code"));
        subParam.setObject("dev_code", params.getString("dev_code"));
        DataTable subTable = selectSub(subParam);
        boolean isOk = false;
        // An empty table leaves isOk false, so it fails exactly like a mismatch.
        if (subTable.isNotEmpty()) {
            isOk = subTable.stream()
                    .anyMatch(subRow -> Objects.equals(subRow.getString("sub_code"), dsLpnMnRow.getString("sub_code")));
        }
        if (!isOk) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0133", lpn, dsLpnMnRow.getString("sub_code")));
        }

        params.setString("sub_code", dsLpnMnRow.getString("sub_code"));

        // Only the five resolved codes are returned; params holds the same values after the call.
        DataRow result = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(result, params,
                "org_code", "pl_code", "mo_code", "dev_code", "sub_code");
        return result;
    }

    /**
     * 获取料号表
     * @param params = org_code, mo_code, dev_code, sub_code
     * @return DataTable = pl_code, mo_code, mtrl_code, mtrl_name, mtrl_desc, dev_code, sub_code, pos_code, fed_desc, pos_seq
     */
    public DataTable getFeederCheckTableDt(final DataRow params) {
        // All four codes are required; pl_code is not a filter, although each returned row carries
        // one.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code", "sub_code"}, 3L);

        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, "org_code", "mo_code", "dev_code", "sub_code");
        // Filters keep main-material rows with pos_type 1 or 3, material of mtrl_spcl 1, and
        // devices that are non-virtual and whose SMT model needs binding.
        selectParams.setObject("is_main", "y");
        selectParams.setObject("mtrl_spcl", 1);
        selectParams.setObject("is_vm_dev", "n");
        selectParams.setObject("is_need_bind", "y");
        // bs_dev_md_pos is left-joined only for pos_seq, so a position with no sequence row is
        // still returned, with a null pos_seq.
        String sql = " select a.pl_code,a.mo_code,a.mtrl_code,e.mtrl_name,e.mtrl_desc,a.dev_code, a.sub_code,a.pos_code,a.fed_desc,f.pos_seq\n" +
                "from bs_mo_mtrlloc a\n" +
                "  inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code\n" +
                "  inner join bs_dev_md c on b.org_code=c.org_code and b.dmd_code=c.dmd_code\n" +
                "  inner join bs_dev_md_smt d on d.org_code=c.org_code and b.dmd_code=d.dmd_code\n" +
                "  inner join bs_mtrl e on a.org_code=e.org_code and a.mtrl_code=e.mtrl_code\n" +
                "  left join bs_dev_md_pos f on a.org_code=f.org_code and b.dmd_code=f.dmd_code " +
                " and a.sub_code=f.sub_code and a.pos_code=f.pos_code\n" +
                " where a.org_code=:org_code\n" +
                "  and a.mo_code=:mo_code\n" +
                "  and a.is_main=:is_main\n" +
                "  and a.pos_type in (1,3)\n" +
                "  and e.mtrl_spcl=:mtrl_spcl\n" +
                "  and c.is_vm_dev=:is_vm_dev\n" +
                "  and d.is_need_bind=:is_need_bind\n" +
                "  and a.dev_code=:dev_code\n" +
                "  and a.sub_code=:sub_code\n" +
                "order by f.pos_seq\n";

        // Row order is the step order: checkStepSelectCheckTable and save both index this table by
        // num, so they rely on the same data and the same pos_seq ordering between calls.
        return masterDaoHelper.select(sql, selectParams);
    }

    /**
     * 获取料号表（根据num）
     * @param params = org_code, mo_code, dev_code, sub_code, num
     *                 out : dt_count, pos_code
     */
    public void checkStepSelectCheckTable(final DataRow params) {
        // An empty table is rejected before num is read.
        DataTable feederDtTable = this.getFeederCheckTableDt(params);
        if (feederDtTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("common.not.data.operator"));
        }
        // dt_count tells the caller how many positions there are. num is a zero-based index into
        // the table, e.g. num 0 picks the first row by pos_seq, and its pos_code is written back
        // for checkFeeder and checkLpn.
        params.setObject("dt_count", feederDtTable.size());
        DataRow selectDtRow = feederDtTable.get(params.getInt("num"));
        params.setString("pos_code", selectDtRow.getString("pos_code"));
    }

    /**
     * 保存校验
     * @param params = org_code, pl_code, mo_code, dev_code, sub_code, num
     */
    public void checkBeforeSave(final DataRow params) {
        // Codes are validated first (this also sets dmd_code), and only then is the position at
        // num resolved from them.
        checkStepSelectSubCode(params);
        checkStepSelectCheckTable(params);
    }

    /**
     * org_code, pl_code, mo_code, dev_code, sub_code, pos_code, is_check_seq_list
     * out : num, all_success
     */
    @MasterTransactional
    public void save(DataRow params) {
        // is_check_seq_list must already be a List in params that accepts add; its size is the
        // count of positions confirmed so far and the index of the next row taken from the table.
        List<DataRow> isCheckOkList = params.getObject("is_check_seq_list", List.class);
        int num = isCheckOkList.size();
        DataTable checkTable = getFeederCheckTableDt(params);
        // Example: a 3-position table and a list of size 2 appends row index 2, giving size 3; num
        // becomes 3 and the passing record is written.
        isCheckOkList.add(checkTable.get(num));
        params.setObject("is_check_seq_list", isCheckOkList);
        params.setInt("num", isCheckOkList.size());
        boolean isOk = false;
        // A passing row is stored only when the list covers every position; until then all_success
        // is 'n' and nothing is written to the database.
        if (checkTable.size() == isCheckOkList.size()) {
            DataRow addRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(addRow, params, "org_code", "dev_code", "mo_code", "sub_code");
            // The mes_mo_sub_scan row for this order, device and sub supplies wp_code when one is
            // found; a null result just leaves wp_code unset.
            DataRow mesMoSubScanRow = checkHelper.checkData("mes_mo_sub_scan", addRow, 0L);
            if (mesMoSubScanRow != null) {
                addRow.setObject("wp_code", mesMoSubScanRow.getObject("wp_code"));
            }
            // pos_code comes from params, i.e. whatever position the caller last set.
            BsUtils.setColumnCodeAndValueFromRow(addRow, params, "pl_code", "pos_code", "sub_code");
            // is_scan_pass 'y' is the flag selectSub and scanLpnFindSub test, so once this row
            // exists the sub drops out of the pending lists.
            addRow.setObject("confirm_info", "pass");
            addRow.setObject("is_scan_pass", "y");
            addRow.setString("cfrmp_id", uuidHelper.next());
            masterDaoHelper.insertTable("mes_mo_confirmpos", addRow);

            // 更新已发料
            DataRow updateMoSubScanRow = DataRowImpl.create();
            // is_send_scan 'y' is the new value; the key columns and the previous is_send_scan are
            // taken from the mes_mo_sub_scan row found above.
            updateMoSubScanRow.setObject("is_send_scan", "y");
            BsUtils.setOldColumnCodeAndValueFromRow(updateMoSubScanRow, mesMoSubScanRow,
                    "org_code", "dev_code", "mo_code", "sub_code", "is_send_scan");
            masterDaoHelper.updateTable("mes_mo_sub_scan", updateMoSubScanRow);

            isOk = true;
        }
        // all_success tells the caller whether this call completed the sub ('y') or more positions
        // remain ('n').
        params.setString("all_success", isOk ? "y" : "n");
    }

    /**
     * org_code, mo_code, dev_code, sub_code, feeder_code
     * out : lpn_qrcode
     */
    public void checkFeeder(final DataRow params) {
        // feeder_code is the scanned feeder id. It must pass the format check and is then split
        // into a prefix sid, used as the spare code, and a suffix px, compared with the expected
        // suffix below.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code", "sub_code", "feeder_code"}, 3L);
        String oId = params.getString("feeder_code");

        //公式校验
        boolean isOk = smtEquipCommonService.isFeederCodeFormatCorrect(oId);
        if (!isOk) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0134"));
        }

        String sid = smtEquipCommonService.getFeederCodePrefix(oId);
        String px = smtEquipCommonService.getFeederCodeSuffix(oId);

        DataRow spareParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(spareParams, params, "org_code");
        spareParams.setObject("spare_code", sid);
        // The prefix must name a bs_spare row in this org, and that row's smd_code selects the
        // spare model, which must have smd_type 2 or smt.msg.0135 is raised.
        DataRow spareRow = checkHelper.checkData("bs_spare", spareParams, 8L);

        BusinessAssertion.isFalse(spareRow == null, messageHelper.getAsFormat("common.undefined.with.org",
                messageHelper.get("column.bs_feeder_code"), sid, params.getObject("org_code")));
        // 需要绑定 feeder 的情况
        DataRow spareMdParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(spareMdParams, params, "org_code");
        spareMdParams.setObject("smd_code", spareRow.getObject("smd_code"));
        DataRow spareMdRow = checkHelper.checkData("bs_spare_md", spareMdParams, 9L);
        if (2 != spareMdRow.getInt("smd_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0135", spareRow.getObject("spare_code"),
                    spareMdParams.getObject("smd_code"),
                    columnMapHelper.getColumnValueName("smd_type", spareMdRow.getString("smd_type"))));
        }
        /**
         * 校验设备是否需要换绑feeder，不需要的情况提示：设备{0}不需要换绑飞达【需要换绑飞达选项➡否】
         * 需要的情况下，有没有校验飞达绑定方式。
         */
        DataRow devParams = DataRowImpl.create();
        // The device's SMT model must need binding (else smt.msg.0136) and have a fed_bind_type
        // other than 0; that bind type later decides how the expected suffix is derived.
        BsUtils.setColumnCodeAndValueFromRow(devParams, params, "org_code", "dev_code");
        DataRow devRow = checkHelper.checkData("bs_dev", devParams, 9L);

        DataRow devMdParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(devMdParams, devRow, "org_code", "dmd_code");
        DataRow devSmtMdRow = checkHelper.checkData("bs_dev_md_smt", devMdParams, 9L);
        if ("n".equals(devSmtMdRow.getString("is_need_bind"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0136", devSmtMdRow.getObject("dmd_code")));
        }
        if (0 == devSmtMdRow.getInt("fed_bind_type")) {
            String msg = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.getColumn("dmd_code"), devSmtMdRow.getString("dmd_code"),
                    messageHelper.getColumn("fed_bind_type"),
                    columnMapHelper.getColumnValueName("fed_bind_type", devSmtMdRow.getString("fed_bind_type")));
            throw new BusinessException(msg);
        }

        // Bound rows of source type 2 are looked up for this order, line, sub and position,
        // ordered so the highest mn_inc comes first, i.e. the newest binding.
        DataRow mnParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mnParams, params, "org_code", "dev_code", "mo_code", "pl_code", "pos_code", "sub_code");
        mnParams.setObject("mn_src_type", 2);
        mnParams.setObject("is_bind", "y");
        String mnSql = "select * from bs_mn_lpn where org_code = :org_code and mn_code=:mo_code and mn_src_type=:mn_src_type" +
                " and is_bind=:is_bind " +
                " and pl_code=:pl_code and sub_code=:sub_code and pos_code = :pos_code order by mn_inc desc";
        DataRow mnLpnRow = masterDaoHelper.selectOne(mnSql, mnParams);
        boolean isCheckFail = false;
        String msg = "";
        // Three cases fail: no bound record; a record bound to a different feeder prefix; or, with
        // fed_bind_type 1 or 2, a scanned suffix that differs from the suffix expected for the
        // record's position.
        if (mnLpnRow == null) {
            isCheckFail = true;
            msg = messageHelper.getAsFormat("smt.msg.0137", params.getObject("dev_code"), params.getObject("pos_code"));
        } else {
            if (!sid.equals(mnLpnRow.getString("feeder_code"))) {
                isCheckFail = true;
                msg = messageHelper.getAsFormat("smt.msg.0138", params.getObject("dev_code"), params.getObject("pos_code"),
                        mnLpnRow.getString("feeder_code"), sid);
            } else {
                DataRow spareMdFeederParam = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(spareMdFeederParam, spareMdRow, "org_code", "smd_code");
                DataRow spareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", spareMdFeederParam, 1L);

                String mnPosCode = mnLpnRow.getString("pos_code");
                DataRow feederParams = DataRowImpl.create();
                feederParams.setObject("fed_bind_type", devSmtMdRow.getInt("fed_bind_type"));
                feederParams.setObject("pos_code", mnPosCode);
                feederParams.setObject("bs_spare_md_feeder_row", spareMdFeederRow);
                // The expected suffix fxCode is derived from the record's pos_code, the device's
                // bind type and the feeder model row; e.g. with fed_bind_type 2, px not equal to
                // fxCode fails with smt.msg.0139.
                String fxCode = smtEquipCommonService.getFeederSfxByPosCode(feederParams);
                if (1 == devSmtMdRow.getInt("fed_bind_type") && !fxCode.equals(px)) {
                    isCheckFail = true;
                    msg = messageHelper.getAsFormat("smt.msg.0139", params.getObject("dev_code"),params.getObject("pos_code"), fxCode, px);
                }
                if (2 == devSmtMdRow.getInt("fed_bind_type") && !fxCode.equals(px)) {
                    isCheckFail = true;
                    msg = messageHelper.getAsFormat("smt.msg.0139", params.getObject("dev_code"), params.getObject("pos_code"), fxCode, px);
                }
            }
        }
        // On failure a rejected confirmation carrying msg and the prefix as sid is stored before
        // throwing. On success the bound record's lpn is handed back as lpn_qrcode, the input that
        // checkLpn expects.
        if (isCheckFail) {
            DataRow addRow = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(addRow, params, "org_code", "dev_code", "mo_code", "sub_code");
            DataRow mesMoSubScanRow = checkHelper.checkData("mes_mo_sub_scan", addRow, 0L);
            if (mesMoSubScanRow != null) {
                addRow.setObject("wp_code", mesMoSubScanRow.getObject("wp_code"));
            }
            addRow.setObject("pos_code", params.getObject("pos_code"));
            addRow.setObject("pl_code", params.getObject("pl_code"));
            addRow.setObject("msg", msg);
            addRow.setObject("sid", sid);
            this.failSave(addRow);
            throw new BusinessException(msg);
        } else {
            params.setString("lpn_qrcode", mnLpnRow.getString("lpn"));
        }
    }

    /**
     * org_code, pl_code, dev_code, mo_code, sub_code, pos_code, lpn_qrcode
     * out : lpn
     */
    public void checkLpn(final DataRow params) {
        // Resolves the LPN as scanLpnFindSub does and writes it into params at once, so the caller
        // has it even if a later check throws.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "lpn_qrcode", 3L, String.class);

        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpn);

        // 检查lpn合法性
        bsLpnCommonService.checkSeqLpn(lpn, orgCode);

        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("org_code", orgCode);
        lpnStockParam.setString("lpn", lpn);
        // This check_type differs from scanLpnFindSub's, so the stock attribute rules applied at
        // this step differ too.
        lpnStockParam.setLong("check_type", 134255617L);
        DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockParam);

        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", params.getString("org_code"));
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(bsParams);

        // addRow is the failure record shared by every check below; it carries lpn_id, and also
        // sid when the last record names a feeder, so failSave can fill err_lpn_id and
        // err_feeder_code.
        DataRow addRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(addRow, params, "org_code", "dev_code", "mo_code", "sub_code");
        DataRow mesMoSubScanRow = checkHelper.checkData("mes_mo_sub_scan", addRow, 0L);
        if (mesMoSubScanRow != null) {
            addRow.setObject("wp_code", mesMoSubScanRow.getObject("wp_code"));
        }
        addRow.setObject("pos_code", params.getObject("pos_code"));
        addRow.setObject("pl_code", params.getObject("pl_code"));
        addRow.setObject("lpn_id", bsLpnStockRow.getString("lpn_id"));

        // From here each failed check stores a rejected confirmation and throws; the checks above
        // this point throw without storing anything.
        if (dsLpnMnRow == null) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0126", lpn, params.getString("mo_code"));
            addRow.setObject("msg", errMsg);
            this.failSave(addRow);
            throw new BusinessException(errMsg);
        }
        String sid = null;
        if (dsLpnMnRow.existsAndNotEmpty("feeder_code")) {
            sid = dsLpnMnRow.getString("feeder_code");
            addRow.setObject("sid", sid);
        }

        // The last record must be for the current order, must be bound, and must sit on the same
        // line, device and position as the step being checked.
        if (!dsLpnMnRow.getString("mn_code").equals(params.getString("mo_code"))) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0140", lpn, params.getString("mo_code"));
            addRow.setObject("msg", errMsg);
            this.failSave(addRow);
            throw new BusinessException(errMsg);
        }

        if (dsLpnMnRow.getString("is_bind").equals("n")) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0141", lpn);
            addRow.setObject("msg", errMsg);
            this.failSave(addRow);
            throw new BusinessException(errMsg);
        }

        boolean isEq = params.getString("pl_code").equals(dsLpnMnRow.getString("pl_code"))
                && params.getString("dev_code").equals(dsLpnMnRow.getString("dev_code"))
                && params.getString("pos_code").equals(dsLpnMnRow.getString("pos_code"));
        if (!isEq) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0142", lpn, dsLpnMnRow.getString("dev_code"), dsLpnMnRow.getString("pos_code"));
            addRow.setObject("msg", errMsg);
            this.failSave(addRow);
            throw new BusinessException(errMsg);
        } else {
            // The material location must exist for the record's wp, line, device, sub, position
            // and material under the current order; its main_code and sku_code feed the SKU
            // checks.
            String mtrllocSql = " select * from bs_mo_mtrlloc " +
                    "where org_code=:org_code " +
                    " and mo_code=:mo_code and wp_code=:wp_code and pl_code=:pl_code " +
                    "and dev_code=:dev_code and sub_code=:sub_code and mtrl_code=:mtrl_code and pos_code=:pos_code";
            DataRow mtrllocParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, dsLpnMnRow,
                    "org_code", "wp_code", "pl_code", "dev_code", "sub_code", "pos_code", "mtrl_code");
            mtrllocParam.setString("mo_code", params.getString("mo_code"));
            DataRow mtrllocRow = masterDaoHelper.selectOne(mtrllocSql, mtrllocParam);
            if (mtrllocRow == null) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0143", lpn, dsLpnMnRow.getString("dev_code"), dsLpnMnRow.getString("pos_code"));
                addRow.setObject("msg", errMsg);
                this.failSave(addRow);
                throw new BusinessException(errMsg);
            }

            // 启用sku的物料包上料 检查sku的合法性
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
            // SKU checks run only when the stock material has is_use_sku 'y' and mesGetCrtSkuTag
            // returns tag 1; otherwise the LPN passes once the location row exists. p is cleared
            // and reused for each lookup.
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", p, 5L);
            String isUseSku = bsMtrlRow.getString("is_use_sku");
            if ("y".equals(isUseSku)) {
                p.clear();
                p.setObject("org_code", orgCode);
                p.setObject("mo_code", mtrllocRow.getString("mo_code"));
                p.setObject("mtrl_code", bsMtrlRow.getString("mtrl_code"));
                p.setObject("main_code", mtrllocRow.getString("main_code"));
                DataRow tmpResultRow = mesUpperFeedCommonService.mesGetCrtSkuTag(p);
                if (1 == tmpResultRow.getInt("tag")) {
                    // If the location requires a SKU, the record must carry the same one
                    // (smt.msg.0145 when missing, 0144 when different); if it requires none, the
                    // record must carry none (0146).
                    if (mtrllocRow.existsAndNotEmpty("sku_code")) {
                        // sku是否一致
                        if (!dsLpnMnRow.existsAndNotEmpty("sku_code")) {
                            String errMsg = messageHelper.getAsFormat("smt.msg.0145",
                                    dsLpnMnRow.getString("dev_code"), dsLpnMnRow.getString("pos_code"),
                                    mtrllocRow.getString("sku_code"));
                            addRow.setObject("msg", errMsg);
                            this.failSave(addRow);
                            throw new BusinessException(errMsg);
                        }
                        // 工单所需要的sku存在 所以应该和lpn的sku一致
                        if (!dsLpnMnRow.getString("sku_code").equals(mtrllocRow.getString("sku_code"))) {
                            String errMsg = messageHelper.getAsFormat("smt.msg.0144",
                                    dsLpnMnRow.getString("dev_code"), dsLpnMnRow.getString("pos_code"),
                                    mtrllocRow.getString("sku_code"));
                            addRow.setObject("msg", errMsg);
                            this.failSave(addRow);
                            throw new BusinessException(errMsg);
                        }
                    } else {
                        // 工单所需不需要sku 扫描的物料也不应该存在sku
                        if(dsLpnMnRow.existsAndNotEmpty("sku_code")) {
                            String errMsg = messageHelper.getAsFormat("smt.msg.0146",
                                    dsLpnMnRow.getString("dev_code"), dsLpnMnRow.getString("pos_code"));
                            addRow.setObject("msg", errMsg);
                            this.failSave(addRow);
                            throw new BusinessException(errMsg);
                        }
                    }

                    // The final SKU check passes the stock row's sku_code as lpn_sku_code, not the
                    // order record's, together with the location's sku_code and main_code.
                    p.clear();
                    p.setString("org_code", orgCode);
                    p.setString("mo_code", params.getString("mo_code"));
                    p.setString("dev_code", params.getString("dev_code"));
                    p.setString("pos_code", params.getString("pos_code"));
                    p.setString("mtrl_code", dsLpnMnRow.getString("mtrl_code"));
                    p.setString("main_code", mtrllocRow.getString("main_code"));
                    p.setString("lpn_sku_code", bsLpnStockRow.getString("sku_code"));
                    p.setString("pos_code_sku_code", mtrllocRow.getString("sku_code"));
                    smtEquipCommonService.checkSkuCode(p);

                }
            }
        }

    }

    /**
     * Writes a rejected confirmation with is_scan_pass 'n' and a fresh cfrmp_id; such rows keep
     * the sub in the pending lists, which only look for 'y'.
     */
    private void failSave(final DataRow params) {
        DataRow addRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(addRow, params, "org_code", "dev_code", "mo_code", "pl_code", "pos_code", "sub_code", "wp_code");
        // Missing or empty sid, lpn_id and pos_code are stored as null; confirm_info holds the
        // error message text passed in as msg.
        addRow.setObject("err_feeder_code", params.existsAndNotEmpty("sid") ? params.getObject("sid") : null);
        addRow.setObject("err_lpn_id", params.existsAndNotEmpty("lpn_id") ? params.getObject("lpn_id") : null);
        addRow.setObject("err_pos_code", params.existsAndNotEmpty("pos_code") ? params.getObject("pos_code") : null);
        addRow.setObject("confirm_info", params.getObject("msg"));
        addRow.setString("cfrmp_id", uuidHelper.next());
        addRow.setObject("is_scan_pass", "n");
        masterDaoHelper.insertTable("mes_mo_confirmpos", addRow);
    }

}
