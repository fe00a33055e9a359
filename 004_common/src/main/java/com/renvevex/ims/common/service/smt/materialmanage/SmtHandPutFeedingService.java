/*
 * Implements the server side of hand-put SMT material loading, as a series of steps that a client
 * calls with one shared params DataRow. Lookups resolve a scanned barcode to its production order,
 * line and device, and list the feeding positions and candidate barcodes within a 180-day issue
 * window. checkScanLpn runs a chain of private checks that pass database rows to each other
 * through an extParam DataRow, and it leaves the barcode's last issue record in params under "m3",
 * along with flags such as is_share and unused_flag. beforeCheckQty reads m3 and sets is_check,
 * is_borrow or is_qty. invokeMtrlQdOrLpnBorrow then confirms the quantity or borrows the whole
 * barcode. checkScanPos and checkBeforeSave validate the position, and the transactional save
 * records the first feeding.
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
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * checkHelper, messageHelper, masterDaoHelper, requestHelper and authorityHelper are used
 * throughout but are not declared here, so they come from BaseService; checkHelper.checkData looks
 * up a row by the given keys and applies the numeric check mask passed with it.
 */
public class SmtHandPutFeedingService extends BaseService {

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

    @Autowired
    private SmtServiceIntercept smtServiceIntercept;

    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;


    /**
     * queryPosDetail stores its result table under this key, and getSelectPos reads the selected
     * position table back under it, so both sides must use the same constant.
     */
    public static final String POS_DT_TABLE = "pos_dt_table";
    /**
     * queryLpnDetail returns its barcode table under this key.
     */
    public static final String LPN_DT_TABLE = "lpn_dt_table";

    // region checkStepSelectMoCode

    /**
     * 第一步 选择产品 制程线体和设备
     */
    public DataRow checkStepSelectMoCode(final DataRow params) {
        // Checks run in a fixed order (organisation, then line, then order, then device), so the
        // first failing entity determines the error the user sees.
        checkHelper.checkData("ims_org", params, 9L);
        DataRow checkParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkParams, params, "org_code", "pl_code");
        // Keys prefixed with _stat_values_in_ give checkData a list of allowed values; here the
        // line must belong to a phase of phase_type 2, which this file treats as the SMT phase.
        checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
        checkHelper.checkData("bs_pl", checkParams, 4137L);

        DataRow checkMoParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkMoParams, params, "org_code", "pl_code", "mo_code");
        checkMoParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
        // The order must have an mo_stat of 1, 2, 3 or 5, and the base mask is OR-ed with the
        // HAS_SMT_DEV_TF_DATA flag so that the order check covers device transfer data as well.
        checkMoParams.setObject("_stat_values_in_mo_stat", Arrays.asList(1, 2, 3, 5));
        BigInteger moCheckType = CoreUtils.bitOr(274929424417L, BsCheckType.BsMo.HAS_SMT_DEV_TF_DATA);
        DataRow moDb = checkHelper.checkData("bs_mo", checkMoParams, moCheckType);

        DataRow checkDevParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkDevParams, params, "org_code", "dev_code", "mo_code");
        // The device check depends on the order row just fetched: for mo_stat 1 a different mask
        // is used and pl_code is added, so the device is also validated against the line; for
        // other statuses only org, device and order are passed.
        BigInteger devCheckType = CoreUtils.bitOr(4194313L);
        if (moDb.getInt("mo_stat") == 1) {
            devCheckType = CoreUtils.bitOr(549760008201L);
            checkDevParams.setString("pl_code", params.getString("pl_code"));
        }
        DataRow devDb = checkHelper.checkData("bs_dev", checkDevParams, devCheckType);

        // Both rows are returned so that callers such as checkScanLpn can reuse them through
        // extParam instead of querying them again.
        DataRow result = DataRowImpl.create();
        result.setObject("mo_db", moDb);
        result.setObject("dev_db", devDb);
        return result;
    }

    // endregion

    // region 扫描物料条码查询工单

    /**
     * 扫描物料条码查询工单
     */
    public DataRow scanLpnFindMo(final Params params) {
        // 入参
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        // Only org_code and the scanned text are required; the line, order and device are all
        // derived from the barcode's last issue record and written back into params as the method
        // proceeds.
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "scan_lpn_find_mo_code", 3L, String.class);
        // 根据组织与二维码获取物料批次
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        // The raw QR content is converted to a lpn using the organisation's strategy, and every
        // later check works on this lpn rather than on the scanned text.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        // 序列号检查
        bsLpnCommonService.checkSeqLpn(lpn, orgCode);
        // 库存检查
        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("org_code", orgCode);
        lpnStockParam.setString("lpn", lpn);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 3L);
        // The stock row must belong to the requesting organisation; smt.msg.0125 reports the
        // organisation the barcode actually belongs to.
        if (!orgCode.equals(bsLpnStockRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0125", lpn, bsLpnStockRow.getString("org_code")));
        }
        // A loc_stat of 1 blocks the barcode, and the message shows the display name that
        // columnMapHelper gives to that status value.
        if (1 == bsLpnStockRow.getInt("loc_stat")) {
            String msg = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.getColumn("lpn"),
                    bsLpnStockRow.getString("lpn"),
                    messageHelper.getColumn("loc_stat"),
                    columnMapHelper.getColumnValueName("loc_stat", bsLpnStockRow.getString("loc_stat")));
            throw new BusinessException(msg);
        }

        // 获取产出工单
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", params.getString("org_code"));
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        // The last issue (mn) record decides which order the barcode went to; a missing record or
        // an mn_src_type other than 2 is rejected, so mn_code can be used as an order code from
        // this point on.
        DataRow dsLpnMnRow = bsService.bsGetLpnLastMnInfo(bsParams);
        BusinessAssertion.isFalse(dsLpnMnRow == null, messageHelper.getAsFormat("smt.msg.0126", lpn));
        if (2 != dsLpnMnRow.getInt("mn_src_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0127", lpn, dsLpnMnRow.getString("mn_code")));
        }
        // 工单检查
        DataRow checkMoParams = DataRowImpl.create();
        checkMoParams.setString("org_code", orgCode);
        checkMoParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
        // 工单检查是否SMT阶段
        DataRow moDataRow = checkHelper.checkData("bs_mo", checkMoParams, 1L);
        // The order found through the barcode must itself be in phase_type 2, and the message
        // includes the display name of the actual phase type.
        if (2 != moDataRow.getInt("phase_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0128", lpn, dsLpnMnRow.getString("mn_code"),
                    columnMapHelper.getColumnValueName("phase_type", moDataRow.getString("phase_type"))));
        }

        if (!orgCode.equals(dsLpnMnRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0129", lpn, moDataRow.getString("mo_code"), moDataRow.getString("org_code")));
        }

        //线体检查
        DataRow plParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(plParams, params, "org_code");
        plParams.setObject("pl_code", dsLpnMnRow.getString("pl_code"));
        plParams.setObject("phase_type", 2);
        plParams.setObject("is_valid", "y");
        // Confirms that the line recorded on the issue record still exists, is valid and sits in a
        // phase_type 2 phase; a null result means one of these conditions failed.
        String plSql = " select bs_pl.pl_code " +
                " from bs_pl left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code " +
                " where bs_pl.org_code=:org_code and bs_pl.is_valid = :is_valid and bs_pl.pl_code = :pl_code and bs_phase.phase_type=:phase_type";
        DataRow plDataRow = this.masterDaoHelper.selectOne(plSql, plParams);
        if (plDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code")));
        }

        // 当前用户是否有当前线体的权限
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("pl_code", plDataRow.getString("pl_code"));
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        // The _error_message_ key makes bsCheckUserPlPower report a missing line permission with
        // the same smt.msg.0130 text that is used for an invalid line.
        String msg = messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code"));
        paramsPower.setString("_error_message_", msg);
        bsService.bsCheckUserPlPower(paramsPower);
        // The caller's params is modified here: pl_code is written back so that the following
        // BsUtils copy and the final result both carry it.
        params.setString("pl_code", plDataRow.getString("pl_code"));

        // 获取可生产工单
        DataRow moParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moParams, params, "org_code", "pl_code");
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

        // This cutoff is computed and bound, but moSql does not reference :date1, so it has no
        // effect on the order query.
        Date date1 = CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180);  //查询180天内的工单
        moParams.setObject("date1", date1);
        // The final condition parses as mo_stat in (2,3) OR (mo_stat in (1,5) AND a smt_dev_tf row
        // on this line with dev_tf_stat 2 targets the order). Orders in status 1 or 5 therefore
        // qualify only when such a transfer exists. The order must also have at least one pos_type
        // 4 location and be scheduled on this line.
        String moSql = " select bs_mo.mo_code " +
                " from bs_mo left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code \n " +
                "left join bs_mo_sched on bs_mo.org_code = bs_mo_sched.org_code and bs_mo.mo_code = bs_mo_sched.mo_code \n" +
                " where bs_mo.org_code=:org_code and bs_mo.is_prochk=:is_prochk\n" +
                " and bs_mo.is_over =:is_over\n" +
                " and bs_mo.is_cancel =:is_cancel and bs_mo.include_pos =:include_pos\n" +
                " and bs_phase.phase_type=:phase_type \n" +
                " and bs_mo.mo_code=:mo_code \n" +
                " and bs_mo_sched.pl_code=:pl_code \n" +
                " and exists(select 1 from bs_mo_mtrlloc a where a.org_code=bs_mo.org_code and a.mo_code=bs_mo.mo_code and a.pos_type=4) \n" +
                " and (bs_mo.mo_stat in (2,3) or bs_mo.mo_stat in (1,5) and exists(select 1 from smt_dev_tf x where x.org_code=:org_code and x.pl_code=:pl_code and x.dev_tf_stat=2 and bs_mo.mo_code=x.mo_code_t) )";
        DataRow moCheckDataRow = this.masterDaoHelper.selectOne(moSql, moParams);
        if (moCheckDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0131", lpn, moDataRow.getString("mo_code")));
        }

        // The confirmed order code replaces any mo_code the caller sent, so the device query below
        // and the result use the order derived from the barcode.
        params.setString("mo_code", moCheckDataRow.getString("mo_code"));

        //检查设备是否隶属于工单
        DataRow devParams = DataRowImpl.create();
        devParams.setObject("org_code", params.getString("org_code"));
        devParams.setObject("mo_code", params.getString("mo_code"));
        devParams.setObject("dev_code", dsLpnMnRow.getString("dev_code"));
        devParams.setObject("is_valid", "y");
        // The device from the issue record must be valid and must have a pos_type 4 location for
        // the order; for mo_stat 1 an additional condition requires an active transfer record
        // (dev_tf_stat 2) that ties it to this line and order.
        String devSql = " select bs_dev.dev_code from bs_dev " +
                " where bs_dev.org_code=:org_code and bs_dev.is_valid =:is_valid and bs_dev.dev_code =:dev_code and exists(select 1 from bs_mo_mtrlloc a where a.org_code=bs_dev.org_code and a.dev_code=bs_dev.dev_code and a.mo_code=:mo_code and a.pos_type=4) ";
        if (moDataRow.getInt("mo_stat") == 1) {
            devSql += " and exists(select 1 from smt_dev_tf x where x.org_code=bs_dev.org_code and x.pl_code=:pl_code and x.dev_tf_stat=2 and x.mo_code_t=:mo_code and x.dev_code=bs_dev.dev_code) ";
            devParams.setObject("pl_code", params.getString("pl_code"));
        }
        DataRow devRow = this.masterDaoHelper.selectOne(devSql, devParams);
        if (devRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0132", lpn, dsLpnMnRow.getString("dev_code")));
        }

        params.setString("dev_code", devRow.getString("dev_code"));

        // The result repeats the four values that were also written into params, giving the client
        // line, order and device for the next step.
        DataRow result = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(result, params, "org_code", "pl_code", "mo_code", "dev_code");
        return result;
    }

    // endregion

    // region queryPosDetail

    public DataRow queryPosDetail(DataRow params) {
        // All three keys must be present; the query returns one row per position and main material
        // of the device for the order, with barcode counts and remaining quantities.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "dev_code"}, 3L);
        // tmp_mtrlloc lists the pos_type 4 locations. tmp_bl sums, per material, the barcodes
        // issued to the order (lpn_mp_stat 1 by mn_code) and those transferred to it (lpn_mp_stat
        // 6 by mn_code_t) since date1. tmp_loc adds substitute materials into their main_code, and
        // the final select turns missing totals into 0. For example, a position whose main and
        // substitute materials have 2 and 3 barcodes holding 500 and 300 pieces shows lpn_cn 5 and
        // remain_qty 800.
        String sql = " with tmp_mtrlloc as (\n" +
                "select b.mo_code,b.prod_code,a.dev_code,a.pos_code,a.main_code,a.mtrl_code,a.is_main\n" +
                "from bs_mo_mtrlloc a\n" +
                "  inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "where a.org_code=:org_code\n" +
                "  and a.mo_code=:mo_code\n" +
                "  and a.pos_type=4\n" +
                "  and a.dev_code=:dev_code\n" +
                "),\n" +
                "tmp_bl as (\n" +
                "  select mtrl_code,count(1) lpn_cn,sum(remain_qty) remain_qty\n" +
                "  from bs_mn_lpn a \n" +
                "  where a.org_code=:org_code\n" +
                "    and a.mn_code=:mo_code\n" +
                "    and a.mn_out_date>=:date1 \n" +
                "    and a.lpn_mp_stat=1\n" +
                "    and exists(select 1 from tmp_mtrlloc x where a.mtrl_code=x.mtrl_code)\n" +
                "  group by mtrl_code\n" +
                "  union all \n" +
                "  select mtrl_code,count(1) lpn_cn,sum(remain_qty) remain_qty\n" +
                "  from bs_mn_lpn a \n" +
                "  where a.org_code=:org_code\n" +
                "    and a.mn_code_t=:mo_code\n" +
                "    and a.mn_out_date>=:date1 \n" +
                "    and a.lpn_mp_stat=6\n" +
                "    and exists(select 1 from tmp_mtrlloc x where a.mtrl_code=x.mtrl_code)\n" +
                "  group by mtrl_code  \n" +
                "),\n" +
                "tmp_loc as (\n" +
                "  select a.mo_code,a.prod_code,a.dev_code,a.pos_code,a.main_code,\n" +
                "sum(b.lpn_cn) lpn_cn,sum(b.remain_qty) remain_qty\n" +
                "  from tmp_mtrlloc  a \n" +
                "    left join tmp_bl b on a.mtrl_code=b.mtrl_code\n" +
                "  group by a.mo_code,a.prod_code,a.dev_code,a.pos_code,a.main_code\n" +
                ")\n" +
                "select a.mo_code,a.prod_code,a.dev_code,a.pos_code,a.main_code,c.mtrl_desc,c.mtrl_name,\n" +
                "case when a.lpn_cn is null then 0 else  a.lpn_cn end lpn_cn, \n" +
                "case when a.remain_qty is null then 0 else a.remain_qty end remain_qty \n" +
                "from tmp_loc a   \n" +
                "  inner join bs_mtrl c on c.org_code=:org_code and a.main_code=c.mtrl_code  ";

        DataRow sqlParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, "org_code", "mo_code", "dev_code");
        // The window covers the 180 days before the database server time, not the application
        // server clock; barcodes issued earlier are left out of the counts.
        Date date1 = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180);
        sqlParam.setObject("date1", date1);
        DataTable dateTable = masterDaoHelper.select(sql, sqlParam);

        DataRow result = DataRowImpl.create();
        result.setObject(POS_DT_TABLE, dateTable);
        return result;
    }

    // endregion

    // region queryLpnDetail

    public DataRow queryLpnDetail(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "main_code"}, 3L);
        // tmp_mtrlloc collects every material mapped to the given main_code for the order, so
        // barcodes of substitute materials are listed as well. The two branches match the issued
        // and transferred barcode states that queryPosDetail counts.
        String sql = " with tmp_mtrlloc as (\n" +
                "select a.mtrl_code\n" +
                "from bs_mo_mtrlloc a\n" +
                "where a.org_code=:org_code\n" +
                "    and a.mo_code=:mo_code\n" +
                "    and a.main_code=:main_code\n" +
                "group by a.mtrl_code\n" +
                "),\n" +
                "tmp_bl as (\n" +
                "  select lpn,mtrl_code,remain_qty,mn_out_date,mn_out_by\n" +
                "  from bs_mn_lpn a \n" +
                "  where a.org_code=:org_code\n" +
                "    and a.mn_code=:mo_code\n" +
                "    and a.mn_out_date>=:date1 \n" +
                "    and a.lpn_mp_stat=1\n" +
                "    and exists(select 1 from tmp_mtrlloc x where a.mtrl_code=x.mtrl_code)\n" +
                "  union all \n" +
                "  select lpn,mtrl_code,remain_qty,mn_out_date,mn_out_by\n" +
                "  from bs_mn_lpn a \n" +
                "  where a.org_code=:org_code\n" +
                "    and a.mn_code_t=:mo_code\n" +
                "    and a.mn_out_date>=:date1 \n" +
                "    and a.lpn_mp_stat=6\n" +
                "    and exists(select 1 from tmp_mtrlloc x where a.mtrl_code=x.mtrl_code)\n" +
                ")\n" +
                "select a.*,c.mtrl_name,c.mtrl_desc \n" +
                "from tmp_bl a    \n" +
                "  inner join bs_mtrl c on c.org_code=:org_code and a.mtrl_code=c.mtrl_code ";

        DataRow sqlParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, "org_code", "mo_code", "main_code");
        Date date1 = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180);
        sqlParam.setObject("date1", date1);
        // At most 50 barcode rows are returned, so the list can be shorter than the lpn_cn shown
        // by queryPosDetail for the same position.
        DataTable dateTable = masterDaoHelper.selectTop(sql, sqlParam, 50);

        DataRow result = DataRowImpl.create();
        result.setObject(LPN_DT_TABLE, dateTable);
        return result;
    }

    // endregion

    // region getSelectPos

    public void getSelectPos(final DataRow params) {
        // Only the first row of the passed position table is read, and its main_code is put into
        // params as the key that queryLpnDetail requires.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", POS_DT_TABLE}, 3L);
        DataTable posDtTable = params.getObject(POS_DT_TABLE, DataTable.class);
        DataRow row = posDtTable.get(0);
        params.setString("main_code", row.getString("main_code"));
    }

    // endregion

    // region getMainCodeShow

    public void getMainCodeShow(final DataRow params) {
        // Uses the same location filter as tmp_mtrlloc in queryPosDetail, but returns the raw rows
        // so that main codes can be summarised.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "dev_code"}, 3L);
        String sql = " select b.mo_code,b.prod_code,a.dev_code,a.pos_code,a.main_code,a.mtrl_code,a.is_main\n" +
                "from bs_mo_mtrlloc a\n" +
                "  inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "where a.org_code=:org_code\n" +
                "  and a.mo_code=:mo_code\n" +
                "  and a.pos_type=4\n" +
                "  and a.dev_code=:dev_code ";

        DataTable dataTable = masterDaoHelper.select(sql, params);
        String mainCodeShow = "";
        if (dataTable.isNotEmpty()) {
            // Gives at most three distinct main codes in query order, joined by commas, for
            // example "M1,M2,M3" even when there are five; when there are no rows the value stays
            // an empty string.
            mainCodeShow = dataTable.stream().map(e -> e.getString("main_code")).distinct().limit(3).collect(Collectors.joining(","));
        }
        params.setString("main_code_show", mainCodeShow);
    }

    // endregion

    // region checkScanLpn

    public void checkScanLpn(final DataRow params) {
        // Validates a scanned barcode for loading onto the given order and device, and fills
        // params with lpn, lpn_id, material fields, is_share, m3, unused_flag and esd_tip for the
        // later steps.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "pl_code", "dev_code", "lpn_qrcode"}, 3L);
        // customerInParams is copied before params is modified, so the custom interceptors receive
        // the caller's original input together with the resolved lpn.
        DataRow customerInParams = DataRowImpl.create();
        customerInParams.addAll(params);

        String orgCode = params.getString("org_code");
        String lpnQrcode = params.getString("lpn_qrcode");
        DataRow inParams = DataRowImpl.create();
        inParams.setString("org_code", orgCode);
        inParams.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(inParams);
        // The before-check interceptor runs before any standard validation, so a custom
        // implementation can reject the barcode first.
        checkHelper.checkCustomInterfaceCall(() -> {
            customerInParams.setObject("lpn", lpn);
            smtServiceIntercept.smtBeforeCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.HAND_PUT, customerInParams, params);
        });

        DataRow extParam = DataRowImpl.create();
        // The organisation, line, order and device are checked again on every scan, and the
        // returned rows are passed on through extParam.
        DataRow moRet = checkStepSelectMoCode(params);
        extParam.setObject("mo_db", moRet.getObject("mo_db", DataRow.class));
        extParam.setObject("dev_db", moRet.getObject("dev_db", DataRow.class));

        params.setString("lpn", lpn);
        // The stock and material rows found here must be in extParam before checkDmdPos and
        // checkBsMnLpn run, because both read bs_lpn_stock_db and mtrl_db from it.
        DataRow lpnMtrlRet = checkLpnStockAndMtrl(params, extParam);
        DataRow bsLpnStockDb = lpnMtrlRet.getObject("bs_lpn_stock_db", DataRow.class);
        DataRow bsMtrl = lpnMtrlRet.getObject("mtrl_db", DataRow.class);

        params.setString("lpn_id", bsLpnStockDb.getString("lpn_id"));
        params.setString("lpn", lpn);
        extParam.setObject("bs_lpn_stock_db", bsLpnStockDb);
        params.setString("mtrl_code", bsMtrl.getString("mtrl_code"));
        params.setString("mtrl_name", bsMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", bsMtrl.getString("mtrl_desc"));
        extParam.setObject("mtrl_db", bsMtrl);

        checkDmdPos(params, extParam);

        // checkMergeMo must run before checkBsMnLpn, because checkBsMnLpn reads is_share from
        // params.
        DataRow mergeMoRet = checkMergeMo(params, extParam);
        params.setString("is_share", mergeMoRet.getString("is_share"));

        checkBsMnLpn(params, extParam);

        // When the material has ESD enabled, the prefixed tip is stored; otherwise esd_tip is an
        // empty string, not null.
        String esdTip = createEsdTipMsg(bsMtrl);
        StringBuilder esdTipBuilder = new StringBuilder();
        if (StringUtils.isNotEmpty(esdTip)) {
            String warningMsg = messageHelper.getAsFormat("smt.msg.0891");
            esdTipBuilder.append(warningMsg).append(esdTip);
        }
        params.setString("esd_tip", esdTipBuilder.toString());

        // The final interceptor receives both the original input copy and the fully populated
        // params.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtCheckLpnForLoadMtrlApi(SmtColumnType.FeedingType.HAND_PUT, customerInParams, params));
    }

    // endregion

    // region checkBsMnLpn

    private void checkBsMnLpn(DataRow params, DataRow extParam) {
        // Reads the shared values that checkScanLpn placed in params and extParam; it relies on
        // is_share having been set by checkMergeMo.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);

        String lpn = bsLpnStockDb.getString("lpn");
        String isShare = params.getString("is_share");

        DataRow bsMtrlDb = extParam.getObject("mtrl_db", DataRow.class);
        // 获取条码最后一次投料信息
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", orgCode);
        bsParams.setString("alpn_id", bsLpnStockDb.getString("lpn_id"));
        // m3 is the barcode's latest issue record; it is also the row that is finally stored in
        // params under "m3".
        DataRow m3 = bsService.bsGetLpnLastMnInfo(bsParams);
        if (m3 == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0126", lpn));
        }

        List<Integer> moTypeList = Arrays.asList(1, 2);
        int curMoType = moDb.getInt("mo_type");
        String prodCode = moDb.getString("prod_code");
        // This is the same rule as the flag in checkLpnStockAndMtrl: for an order of mo_type 1 or
        // 2, a barcode of the order's own product or a barcode with an rma_code skips the
        // online-barcode check below.
        boolean rmaflag = moTypeList.contains(curMoType) && (prodCode.equals(bsLpnStockDb.getString("mtrl_code")) || bsLpnStockDb.existsAndNotEmpty("rma_code"));

        // For other barcodes whose issue record is marked is_rc "y", the message names the rc_code
        // if one is found; if none is found, it falls back to bs.msg.0480.
        if (!rmaflag && m3.existsAndNotEmpty("is_rc") && "y".equals(m3.getString("is_rc"))) {
            DataRow rcParam = DataRowImpl.create();
            rcParam.setString("aorg_code", m3.getString("org_code"));
            rcParam.setObject("amn_inc", m3.getObject("mn_inc"));
            DataRow rcRow = bsRcService.bsGetRcCodeForOnlineLpn(rcParam);
            String msg = messageHelper.getAsFormat("smt.msg.0218", m3.getString("lpn"), rcRow.getString("rc_code"));
            if (rcRow.notExistsOrIsEmpty("rc_code")) {
                msg = messageHelper.getAsFormat("bs.msg.0480", messageHelper.get("column.lpn"), m3.getString("lpn"));
            }
            throw new BusinessException(msg);
        }

        int lpnMpStat = m3.getInt("lpn_mp_stat");
        String mnCode = m3.getString("mn_code");
        // Only lpn_mp_stat 1 or 6 may continue; lpnMpStat was read before this check, and the
        // later branches rely on it being one of these two values.
        checkHelper.checkStat(m3, "lpn", "lpn_mp_stat", 1, 6);

        // When the order's rcv_type is not 0, an issue record that has not been received (is_rcv
        // "n") is rejected.
        if (0 != moDb.getInt("rcv_type") && "n".equals(m3.getString("is_rcv"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0510", lpn));
        }

        // A barcode issued directly (state 1) needs a positive remaining quantity; zero or a
        // negative value fails with the value shown in the message.
        if (1 == lpnMpStat && NumberUtils.lessEqual(m3.getNumeric("remain_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0461", lpn, m3.getNumeric("remain_qty")));
        }

        // 物料条码是否有IsOutQc，且条码有IsOutQc业务数据时，是否判定为已检验通过
        if (moCode.equals(mnCode) && "y".equals(m3.getString("is_out_qc"))) {
            // Applies only when the barcode was issued to this same order and requires outgoing
            // QC: either no QC row or an out_qc_stat of 0 blocks loading.
            DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", m3, 0L);
            if (bsMnLpnQcDb == null || bsMnLpnQcDb.getInt("out_qc_stat") == 0) {
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0508", lpn));
            }
        }

        // 条码状态为2时，当前工单与条码对应工单不一致直接报错
        if (2 == lpnMpStat && !moCode.equals(mnCode)) {
            // A barcode in lpn_mp_stat 2 must belong to the current order.
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0273", lpn, moCode));
        }

        // 条码不属于当前工单时，检查工单组及共享设置
        boolean flag = (1 == lpnMpStat && moCode.equals(mnCode))
                || (6 == lpnMpStat && moCode.equals(m3.getString("mn_code_t")));
        // flag is true when the barcode already belongs to this order, meaning state 1 with the
        // same mn_code or state 6 with mn_code_t equal to the order; otherwise the order group and
        // sharing rules below apply.
        if (!flag) {
            DataRow lpnMoParam = DataRowImpl.create();
            lpnMoParam.setString("org_code", m3.getString("org_code"));
            lpnMoParam.setString("mo_code", m3.getString("mn_code"));
            DataRow lpnMoDb = checkHelper.checkData("bs_mo", lpnMoParam, 3L);
            // If the current order has no group, or the barcode's order is in a different group,
            // the barcode passes this test only when it is in state 6 and its mn_code equals the
            // current order; otherwise smt.msg.0511 names the order the barcode is issued to.
            if (moDb.notExistsOrIsEmpty("mo_grp") || !moDb.getString("mo_grp").equals(lpnMoDb.getString("mo_grp"))) {
                String blMoCode = m3.getString("mn_code");
                if (6 != lpnMpStat || !moCode.equals(blMoCode)) {
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.0511", lpn, blMoCode));
                }
                checkHelper.checkStatNot(m3, "lpn", "lpn_mp_stat", 6);
            }
            // The same test applies when the material is not shared inside the group, even if both
            // orders are in the same group.
            if ("n".equals(isShare)) {
                String blMoCode = m3.getString("mn_code");
                if (6 != lpnMpStat || !moCode.equals(blMoCode)) {
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.0511", lpn, blMoCode));
                }
                checkHelper.checkStatNot(m3, "lpn", "lpn_mp_stat", 6);
            }
        }

        // A directly issued barcode that is still bound is rejected, and the message gives its
        // order, device and position.
        if (1 == lpnMpStat && StringUtils.equals(m3.getString("is_bind"), "y")) {
            String tmpDevCode = m3.getString("dev_code");
            String tmpPosCode = m3.getString("pos_code");
            String msg = messageHelper.getAsFormat("smt.msg.0265", lpn, mnCode, tmpDevCode, tmpPosCode);
            throw new BusinessException(msg);
        }

        // 物料检查：当前工单设备下是否有此物料
        DataRow moMtrllocParam = DataRowImpl.create();
        // The barcode's material must have a pos_type 4 location on this order, line and device,
        // although pos_code is left open at this step.
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam, params, "org_code", "pl_code", "mo_code", "dev_code");
        moMtrllocParam.setString("mtrl_code", m3.getString("mtrl_code"));
        moMtrllocParam.setInt("pos_type", 4);
        DataTable moMtrllocTable = queryMoMtrlloc(moMtrllocParam);
        if (moMtrllocTable.isEmpty()) {
            String preMsg = checkHelper.getColumnNameAndValue(moMtrllocParam, "mo_code", "dev_code", "pos_code", "mtrl_code");
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0887", preMsg));
        }
        // The first location is the default. The loop then replaces it with the last location
        // whose sku_code equals the barcode's sku_code; two missing values also count as equal,
        // because StringUtils.equals treats two nulls as equal.
        DataRow suitMtrllocRow = moMtrllocTable.get(0);
        //检查物料条码SKU、位置SKU一致性检查
        String lpnSkuCode = bsLpnStockDb.existsAndNotEmpty("sku_code") ? bsLpnStockDb.getString("sku_code") : null;
        for (DataRow mtrllocRow : moMtrllocTable.getRows()) {
            String mtrllocSkuCode = mtrllocRow.existsAndNotEmpty("sku_code") ? mtrllocRow.getString("sku_code") : null;
            if (StringUtils.equals(lpnSkuCode, mtrllocSkuCode)) {
                suitMtrllocRow = mtrllocRow;
            }
        }
        // For materials that use SKUs, if any location's main and material combination returns tag
        // 2 from mesGetCrtSkuTag, the loop stops and the SKU comparison is skipped; with tag 1 the
        // comparison runs only when either side has an SKU.
        if (StringUtils.equals(bsMtrlDb.getString("is_use_sku"), "y")) {
            int tag = 1;
            for (DataRow mtrllocRow : moMtrllocTable.getRows()) {
                DataRow crtSkuParam = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, params, "org_code", "mo_code");
                BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, mtrllocRow, "mtrl_code", "main_code");
                DataRow crtSkuTet = mesUpperFeedCommonService.mesGetCrtSkuTag(crtSkuParam);
                if (crtSkuTet.getInt("tag") == 2) {
                    tag = crtSkuTet.getInt("tag");
                    break;
                }
            }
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

        // m3 is copied into a new Params object before it is stored, so the stored value is a
        // separate row and not the DataRow returned by bsGetLpnLastMnInfo.
        String unusedFlag = getUnusedFlag(isShare, moCode, m3);
        Params bsMnLpn = Params.create();
        bsMnLpn.addAll(m3);
        params.setObject("m3", bsMnLpn);
        params.setString("unused_flag", unusedFlag);
    }

    /**
     * Returns "y" only when the barcode belongs to another order, the material is shared in the
     * group, the barcode is in state 1, its full initial quantity is still left, and it has no row
     * in mes_mo_mtrl_ld. For example, init 1000 and remain 1000 with no loading record gives "y";
     * remain 998 gives "n".
     */
    private String getUnusedFlag(String isShare, String moCode, DataRow m3) {
        String unusedFlag = "n";

        String orgCode = m3.getString("org_code");
        String mnCode = m3.getString("mn_code");

        String lpnId = m3.getString("lpn_id");
        int lpnMpStat = m3.getInt("lpn_mp_stat");
        BigDecimal lpnInitQty = m3.getNumeric("lpn_init_qty");
        BigDecimal remainQty = m3.getNumeric("remain_qty");
        // 条码是否已有上料记录
        String sql = "select 1 \n" +
                " from mes_mo_mtrl_ld \n" +
                "  where org_code=:org_code \n" +
                "  and lpn_id=:lpn_id ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_id", lpnId);
        DataRow tmpRow = masterDaoHelper.selectOne(sql, p);
        // tmpRow is null when the lpn_id has never been loaded for this organisation; any single
        // loading record makes the flag "n".
        if (!StringUtils.equals(moCode, mnCode) && StringUtils.equals(isShare, "y") && lpnMpStat == 1 && NumberUtils.equal(lpnInitQty, remainQty) && null == tmpRow) {
            unusedFlag = "y";
        }
        return unusedFlag;
    }

    // endregion

    // region checkMergeMo

    private DataRow checkMergeMo(DataRow params, DataRow extParam) {
        // is_share defaults to "n", and only orders with a mo_grp go through the demand and
        // sharing checks.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);

        String isShare = "n";
        if (moDb.existsAndNotEmpty("mo_grp")) {
            // 当前工单是否需求此物料
            DataRow mtrlParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mtrlParam, params, "org_code", "mo_code");
            mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
            String sql = "select a.tn_qty from bs_mn_mtrl a where a.org_code =:org_code and a.mn_code =:mo_code and a.mtrl_code =:mtrl_code ";
            DataTable bsMnMtrlTable = masterDaoHelper.select(sql, mtrlParam);
            // The current order must have a bs_mn_mtrl demand row for the barcode's material;
            // otherwise smt.msg.0507 is raised.
            BusinessAssertion.isTrue(bsMnMtrlTable.isNotEmpty(), messageHelper.getAsFormat("smt.msg.0507", mtrlParam.getString("mtrl_code"), moCode));
            // 取阶段参数bsp0001
            int p13 = bsPhasePrmService.getInt(orgCode, moDb.getString("phase_code"), "bsp0001", false);

            // The comparator returns -1 when a <= b, so max finds the largest tn_qty; for rows 0,
            // 5 and 3 it yields 5. If every demand is zero and phase parameter bsp0001 is 0, the
            // next assertion fails.
            BigDecimal maxTnQty = bsMnMtrlTable.stream().map(x -> x.getNumeric("tn_qty")).max((a, b) -> NumberUtils.lessEqual(a, b) ? -1 : 1).get();
            boolean assignFlag = p13 == 0 && NumberUtils.equal(maxTnQty, BigDecimal.ZERO);
            // 参数为0且最大需求数量为0时不允许
            BusinessAssertion.isFalse(assignFlag, messageHelper.getAsFormat("smt.msg.0509", mtrlParam.getString("mtrl_code"), moCode));

            // 检查此物料 在此工单组  是不是配置了共享
            isShare = invokeSmtGetMtrlIsShareinGrp(orgCode, moCode, moDb.getString("mo_grp"), bsLpnStockDb.getString("mtrl_code"));
        }
        // When the order has a group, is_share holds the value returned by
        // invokeSmtGetMtrlIsShareinGrp; otherwise it stays "n".
        DataRow result = DataRowImpl.create();
        result.setString("is_share", isShare);
        return result;
    }

    /**
     * Asks smtGetMtrlIsShareInGrp about each other order in the group and stops at the first "n".
     * For example, with orders B (y) and C (n) the result is "n". If the group has no other
     * orders, the result stays "y".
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
            isShare = resultRow.getString("is_share");
            if (StringUtils.equals(isShare, "n")) {
                //说明此物料没有在此工单组内其他工单共享，
                break;
            }
        }
        return isShare;
    }

    /**
     * Lists the orders that share the group; the current order is excluded only when its code is
     * not empty.
     */
    private DataTable getAllMoInSameMoGrp(String orgCode, String moGrp, String excludeMoCode) {
        DataRow p = DataRowImpl.create();
        StringBuilder sql = new StringBuilder("select org_code,mo_code \n");
        sql.append(" from bs_mo \n where org_code=:org_code \n and mo_grp =:mo_grp \n");
        if (StringUtils.isNotEmpty(excludeMoCode)) {
            sql.append(" and mo_code <> :exclude_mo_code ");
            p.setString("exclude_mo_code", excludeMoCode);
        }
        p.setString("org_code", orgCode);
        p.setString("mo_grp", moGrp);
        return masterDaoHelper.select(sql.toString(), p);
    }

    // endregion

    // region checkDmdPos

    private void checkDmdPos(DataRow params, DataRow extParam) {
        // Checks the device before the material: its model must define at least one pos_type 4
        // position (smt.msg.0408), and then the barcode's material must appear among the order's
        // locations on that device (smt.msg.0409).
        DataRow bsLpnStockDb = extParam.getObject("bs_lpn_stock_db", DataRow.class);
        DataRow devDb = extParam.getObject("dev_db", DataRow.class);
        // 设备型号是否有上料位置
        String dmdPosSql = " select 1 from bs_dev_md_pos where org_code=:org_code and dmd_code=:dmd_code and pos_type=4 ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("dmd_code", devDb.getString("dmd_code"));
        boolean hasPos = masterDaoHelper.hasData(dmdPosSql, p);
        BusinessAssertion.isTrue(hasPos, messageHelper.getAsFormat("smt.msg.0408", devDb.getString("dev_code")));
        // 此物料 在此工单下 有没有此设备
        DataRow mtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrllocParam, params, "org_code", "mo_code", "dev_code");
        String sql = " select a.org_code,a.mo_code,a.wp_code,a.pl_code,a.dev_code,a.sub_code,a.pos_code,a.mtrl_code,a.is_main,a.main_code,a.dosage,a.sku_code,a.pos_type,a.verb_code,a.pole_value,a.track_num \n" +
                "from bs_mo_mtrlloc a \n" +
                "where a.org_code=:org_code \n" +
                " and a.mo_code=:mo_code and a.dev_code=:dev_code and a.pos_type=4 \n";
        DataTable mtrllocDataTable = masterDaoHelper.select(sql, mtrllocParam);
        boolean hasMtrl = false;
        // Any matching location is enough; the loop stops at the first row whose mtrl_code equals
        // the barcode's material.
        for (DataRow mtrllocRow : mtrllocDataTable.getRows()) {
            if (bsLpnStockDb.getString("mtrl_code").equals(mtrllocRow.getString("mtrl_code"))) {
                hasMtrl = true;
                break;
            }
        }
        BusinessAssertion.isTrue(hasMtrl, messageHelper.getAsFormat("smt.msg.0409"
                , bsLpnStockDb.getString("lpn")
                , devDb.getString("dev_code")));

    }

    // endregion


    // region checkLpnStockAndMtrl

    private DataRow checkLpnStockAndMtrl(DataRow params, DataRow extParam) {
        // Returns the stock row and the material row that checkScanLpn places in extParam; the
        // barcode must pass the serial-number check before the stock is checked.
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        DataRow moDb = extParam.getObject("mo_db", DataRow.class);
        DataRow result = DataRowImpl.create();

        // 序列号检查
        bsLpnCommonService.checkSeqLpn(lpn, orgCode);

        // 库存检查
        DataRow bsLpnStockParams = DataRowImpl.create();
        bsLpnStockParams.setString("org_code", orgCode);
        bsLpnStockParams.setString("lpn", lpn);
        // The stock row is always checked with the first mask. For barcodes outside the RMA rule,
        // it is checked again with a second mask, and that second lookup replaces the row that is
        // returned.
        DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 9798063105L);

        List<Integer> moTypeList = Arrays.asList(1, 2);
        int curMoType = moDb.getInt("mo_type");
        String prodCode = moDb.getString("prod_code");
        // flag is true when the order has mo_type 1 or 2 and the barcode is either the order's own
        // product or has an rma_code; checkBsMnLpn repeats this rule as rmaflag.
        boolean flag = moTypeList.contains(curMoType) && (prodCode.equals(bsLpnStockDb.getString("mtrl_code")) || bsLpnStockDb.existsAndNotEmpty("rma_code"));
        if (!flag) {
            bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 280246878209L);
        }

        // 检查条码物料
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", mtrlParam, 9L);

        // For moisture-sensitive materials, the WMS overdue check runs only for barcodes outside
        // the RMA rule. In addition, when phase parameter mesp0001 does not include 1, msd_stat
        // must be 1 for every barcode.
        if ("y".equals(bsMtrl.getString("is_msd"))) {
            // 非RMA单据对应的物料条码进行MSD时效卡控
            if (!flag) {
                smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode, bsLpnStockDb.getString("lpn_id"));
            }
            String mesp0001 = bsPhasePrmService.getString(orgCode, moDb.getString("phase_code"), "mesp0001", false);
            boolean b = BsUtils.includeElement(mesp0001, 1);
            if (!b) {
                // mesp0001不含1时，MSD状态须为1
                if (1 != bsLpnStockDb.getInt("msd_stat")) {
                    String msg = messageHelper.getAsFormat("smt.msg.0503", bsLpnStockDb.getString("lpn"));
                    throw new BusinessException(msg);
                }
            }
        }

        // 返回结果
        result.setObject("bs_lpn_stock_db", bsLpnStockDb);
        result.setObject("mtrl_db", bsMtrl);
        return result;
    }

    // endregion

    // region beforeCheckQty

    public void beforeCheckQty(DataRow params) {
        // Decides the next step from m3 and sets flags that later steps read: is_check leads to a
        // quantity confirmation, is_borrow leads to a borrow, is_qty requires manual entry and
        // confirm rights, and inventory_qty is prefilled where the quantity is already known.
        checkHelper.checkParams(params, new String[]{"mo_code", "m3"}, 3L);
        String moCode = params.getString("mo_code");
        DataRow m3 = params.getObject("m3", DataRow.class);

        // For a transferred barcode (state 6), a quantity check is always flagged. If its issue
        // record has is_check_qty "y", the user must enter the quantity; otherwise the remaining
        // quantity is used.
        if (6 == m3.getInt("lpn_mp_stat")) {
            params.setString("is_check", "y");
            if ("y".equals(m3.getString("is_check_qty"))) {
                params.setString("is_qty", "y");
                return;
            }
            params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
            return;
        }
        // A barcode issued directly to this order uses its remaining quantity, and none of the
        // flags is set.
        if (1 == m3.getInt("lpn_mp_stat") && moCode.equals(m3.getString("mn_code"))) {
            params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
            return;
        }
        // Every other barcode is borrowed. A barcode that still has its full quantity and has
        // never been used (unused_flag "y") is borrowed whole at its remaining quantity; otherwise
        // the quantity must be entered.
        params.setString("is_borrow", "y");
        if ("y".equals(params.getString("unused_flag"))) {
            params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
            return;
        }
        params.setString("is_qty", "y");
    }

    // endregion

    // region checkInvertoryQty 检查参数inventory_qty

    public void checkInvertoryQty(final DataRow params) {
        // 检查参数inventory_qty
        BigDecimal qty = checkHelper.checkDataRowAndGetValue(params, "inventory_qty", 3L, BigDecimal.class);
        // The entered quantity is checked under the given mask against the range from zero to the
        // remaining quantity in m3, so m3 must already be in params, for example through
        // checkScanLpn.
        DataRow m3 = params.getObject("m3", DataRow.class);
        BigDecimal remainQty = m3.getNumeric("remain_qty");
        checkHelper.checkNumberDataRow(params, "inventory_qty", 65539L,
                BigDecimal.ZERO, remainQty);
    }

    // endregion

    // region validateConfirmAuthority

    public void validateConfirmAuthority(final DataRow params) {
        // Checks rights only when is_qty is "y", meaning the user typed a quantity.
        String orgCode = params.getString("org_code");
        boolean needCheck = params.existsAndNotEmpty("is_qty") && "y".equals(params.getString("is_qty"));
        if (needCheck) {
            // Both the organisation-scoped permission and the general permission for the "confirm"
            // URL are required; lacking either one raises smt.msg.0467 with the user code.
            boolean authorBool = authorityHelper.allowUrl("confirm", orgCode);
            boolean authorBoolMenu = authorityHelper.allowUrl("confirm");
            if (!authorBool || !authorBoolMenu) {
                //当前用户无确认权限
                String userCode = requestHelper.getUser().getUserCode();
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0467", userCode));
            }
        }
    }

    // endregion

    // region invokeMtrlQdOrLpnBorrow

    public void invokeMtrlQdOrLpnBorrow(DataRow params) {
        // 根据入参is_check或is_borrow决定走数量确认或整条码借用
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "dev_code", "lpn_qrcode", "inventory_qty", "pos_code"}, 3L);
        // All listed keys must be present, but nothing is done unless is_check or is_borrow exists
        // and is not null.
        String moCode = params.getString("mo_code");
        // 物料条码有效性检查
        if (params.notExistsOrIsNull("is_check") && params.notExistsOrIsNull("is_borrow")) {
            return;
        }
        // The barcode is validated again, which rebuilds m3 and the other derived keys in params
        // before they are used.
        checkScanLpn(params);
        DataRow m3 = params.getObject("m3", DataRow.class);
        // A barcode already issued directly to this order needs neither confirmation nor borrowing
        // and is rejected here.
        if (m3.getInt("lpn_mp_stat") == 1 && moCode.equals(m3.getString("mn_code"))) {
            String msg = messageHelper.getAsFormat("smt.msg.0492", m3.getString("lpn"));
            throw new BusinessException(msg);
        }
        // 50 is the opt_src_type recorded for both the confirmation and the borrow paths in this
        // method.
        int optSrcType = 50;
        // 当前上线位置检查
        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam, params, "org_code", "pl_code", "mo_code", "dev_code", "pos_code");
        moMtrllocParam.setString("mtrl_code", m3.getString("mtrl_code"));
        moMtrllocParam.setInt("pos_type", 4);
        // Unlike the scan check, this lookup includes pos_code, so the barcode's material must be
        // mapped to the exact target position; the first matching location supplies the target
        // device, sub-device, position and workplace.
        DataTable moMtrllocTable = queryMoMtrlloc(moMtrllocParam);
        if (moMtrllocTable.isEmpty()) {
            String preMsg = checkHelper.getColumnNameAndValue(moMtrllocParam, "mo_code", "dev_code", "pos_code", "mtrl_code");
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0887", preMsg));
        }
        DataRow mtrllocRow = moMtrllocTable.get(0);

        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        DataRow curMoDb = checkHelper.checkData("bs_mo", p, 3L);
        boolean getNewMnLpnFlag = false;
        // When is_check is "y" it takes precedence: is_borrow is checked only if is_check is not
        // "y", so at most one of the two operations runs.
        if (params.existsAndNotNull("is_check") && "y".equals(params.getString("is_check"))) {
            getNewMnLpnFlag = true;
            // 数量检查：输入数量必须大于0
            BigDecimal qty = params.getNumeric("inventory_qty");
            // Zero or a negative quantity is rejected before the quantity-check service is called.
            if (NumberUtils.lessEqual(qty, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero", messageHelper.get("column.inventory_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(qty)));
            }

            p.clear();
            p.setObject("org_code", params.getString("org_code"));
            p.setObject("phase_code", curMoDb.getObject("phase_code"));
            p.setObject("mo_code", params.getString("mo_code"));
            p.setObject("lpn_id", m3.getObject("lpn_id"));
            p.setObject("lpn", m3.getObject("lpn"));
            p.setObject("mn_inc", m3.getObject("mn_inc"));
            p.setObject("qty", params.getObject("inventory_qty"));
            // 校验数量
            mesTranMtrlQdCommonService.tranMtrlQdCheckQty(p);
            // p is cleared and refilled because tranMtrlQdSave needs a different set of keys from
            // tranMtrlQdCheckQty, including the target *_t fields taken from the location row.
            p.clear();
            BsUtils.setColumnCodeAndValueFromRow(p, curMoDb, "org_code", "mo_code", "phase_type");
            BsUtils.setColumnCodeAndValueFromRow(p, m3, "lpn_id", "lpn", "mn_inc", "feeder_code");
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
            // Serial numbers under the barcode are collected only after the quantity rules pass,
            // and they are attached only when the list is not empty.
            List<String> snList = validateAndGetSnList(params.getNumeric("inventory_qty"), m3, sourceMsg);
            if (!snList.isEmpty()) {
                p.setObject("sn_list", snList);
            }
            mesTranMtrlQdCommonService.tranMtrlQdSave(p);

        } else if (params.existsAndNotNull("is_borrow") && "y".equals(params.getString("is_borrow"))) {
            // 需要借用时走整条码借用
            getNewMnLpnFlag = true;
            // The borrow moves the barcode to this order and position with the same *_t target
            // fields; wholeLpnBorrowValidateQty runs before the save.
            p.clear();
            p.setObject("org_code", params.getObject("org_code"));
            p.setObject("pl_code_t", params.getObject("pl_code"));
            p.setObject("mo_code_t", curMoDb.getObject("mo_code"));
            p.setObject("dev_code_t", mtrllocRow.getObject("dev_code"));
            p.setObject("sub_code_t", mtrllocRow.getObject("sub_code"));
            p.setObject("pos_code_t", mtrllocRow.getObject("pos_code"));
            p.setObject("lpn_id", m3.getObject("lpn_id"));
            p.setObject("lpn", m3.getObject("lpn"));
            p.setObject("mn_inc", m3.getObject("mn_inc"));
            p.setObject("qty", params.getObject("inventory_qty"));
            p.setObject("opt_src_type", optSrcType);
            // 接口  整条码借款数量检查
            smtOtherManageCommonService.wholeLpnBorrowValidateQty(p);
            // The source message differs from the one used by the confirmation path, so
            // smt.msg.1310 names the operation that was blocked.
            String sourceMsg = messageHelper.get("smt.msg.1384");
            List<String> snList = validateAndGetSnList(params.getNumeric("inventory_qty"), m3, sourceMsg);
            if (!snList.isEmpty()) {
                p.setObject("sn_list", snList);
            }
            smtOtherManageCommonService.wholeLpnBorrowSave(p);
        }

        // After either save, the issue record is loaded again so that the m3 in params matches the
        // new state, and outgoing QC is checked against the new mn_inc.
        if (getNewMnLpnFlag) {
            //获取新的m3
            DataRow bsParams = DataRowImpl.create();
            bsParams.setString("aorg_code", params.getString("org_code"));
            bsParams.setString("alpn_id", m3.getString("lpn_id"));
            m3 = bsService.bsGetLpnLastMnInfo(bsParams);
            params.setObject("m3", m3);
            //检验通过检查
            if (m3.existsAndNotEmpty("is_out_qc") && "y".equals(m3.getString("is_out_qc"))) {
                DataRow mnLpnQcParam = DataRowImpl.create();
                mnLpnQcParam.setObject("mn_inc", m3.getObject("mn_inc"));
                // The QC lookup uses only mn_inc; either no QC row or an out_qc_stat of 0 raises
                // wms.msg.0831.
                DataRow mnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", mnLpnQcParam, 0L);
                if (mnLpnQcDb == null || mnLpnQcDb.getInt("out_qc_stat") == 0) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0831", m3.getString("lpn")));
                }
            }
        }

    }

    /**
     * 整条码借用或进行数量校验/保存时,先验证且获取SN集合
     *
     * @param lpnBsMnLpnRow 即m3
     */
    private List<String> validateAndGetSnList(BigDecimal qty, DataRow lpnBsMnLpnRow, String sourceMsg) {
        // Serial-numbered barcodes must be moved whole: when bs_mn_sn_tree has entries for this
        // mn_inc and barcode, the barcode must still hold its initial quantity and the entered
        // quantity must equal it.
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
        // For example, with init 100 and remain 100, a quantity of 100 passes and a quantity of 60
        // fails; with init 100 and remain 80, every quantity fails. Without serial numbers the
        // condition is always false.
        boolean flag = hasSn && (!initQtyEqRemainQtyBool || (initQtyEqRemainQtyBool && !qtyEqInitQtyBool));
        if (flag) {//存在SN时，结余数量与初始数量不一致或输入数量与初始数量不一致直接提示
            String errMsg = messageHelper.getAsFormat("smt.msg.1310", extLpn, qty, lpnInitQty, sourceMsg);
            throw new BusinessException(errMsg);
        }
        List<DataRow> resultRowList = new ArrayList<>();
        // The serial tree below the barcode is collected recursively into resultRowList, and only
        // each row's lpn is returned.
        smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, extLpn, resultRowList);
        return resultRowList.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());
    }
    // endregion

    // region checkScanPos

    public void checkScanPos(final DataRow params) {
        // Checks the scanned position against the order and device, and writes pole_value_tip; the
        // barcode's stock row is looked up from params, so org_code and lpn must be present.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code", "lpn", "pos_code"}, 3L);
        DataRow m3 = params.getObject("m3", DataRow.class);
        // 位置与物料匹配  设备上是否有物料位置
        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam, params, "org_code", "pl_code", "mo_code", "dev_code", "pos_code");
        // The lookup does not filter by material or position type, so it returns every location at
        // the position.
        DataTable moMtrllocTable = queryMoMtrlloc(moMtrllocParam);
        if (moMtrllocTable.isEmpty()) {
            String preMsg = checkHelper.getColumnNameAndValue(params, "mo_code", "dev_code", "pos_code");
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0887", preMsg));
        }
        // Only the first location's pos_type is checked, and it must be 4; smt.msg.0410 shows the
        // display name of the actual type.
        DataRow mtrllocRow = moMtrllocTable.get(0);
        // 位置类型必须为上料位置
        if (mtrllocRow.getInt("pos_type") != 4) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0410", params.getString("pos_code"), params.getString("dev_code"), columnMapHelper.getColumnValueName("pos_type", mtrllocRow.getInt("pos_type"))));
        }
        //检查物料条码物料 当前工单工单物料 匹配 找到suitMtrllocRow（物料位置对象）
        DataRow suitMtrllocRow = null;
        // The stock row is looked up with the whole params row as keys, and the first location
        // whose material equals the barcode's material is chosen; if none matches, smt.msg.0406 is
        // raised.
        DataRow bsLpnStockDb = checkHelper.checkData("bs_lpn_stock", params, 3L);
        for (DataRow cutMtrllocRow : moMtrllocTable.getRows()) {
            if (bsLpnStockDb.getString("mtrl_code").equals(cutMtrllocRow.getString("mtrl_code"))) {
                suitMtrllocRow = cutMtrllocRow;
                break;
            }
        }
        if (suitMtrllocRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0406", bsLpnStockDb.getString("mtrl_code"), params.getString("dev_code"), params.getString("pos_code")));
        }
        //物料条码物料的 是否SKU卡控,
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", params.getString("org_code"));
        mtrlParam.setString("mtrl_code", bsLpnStockDb.getString("mtrl_code"));
        DataRow bsMtrlDb = checkHelper.checkData("bs_mtrl", mtrlParam, 9L);
        if (StringUtils.equals(bsMtrlDb.getString("is_use_sku"), "y")) {
            DataRow crtSkuParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, params, "org_code", "mo_code");
            BsUtils.setColumnCodeAndValueFromRow(crtSkuParam, suitMtrllocRow, "mtrl_code", "main_code");
            DataRow crtSkuTet = mesUpperFeedCommonService.mesGetCrtSkuTag(crtSkuParam);
            int tag = crtSkuTet.getInt("tag");
            // Here tag is read for the single matched location only; with tag 1, checkSkuCode runs
            // when either the barcode or the location has an SKU.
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

        // createPoleValueTipMsg returns null when no pole_value is set, and the isNotEmpty check
        // also covers null, so pole_value_tip is then an empty string.
        String poleValueTip = createPoleValueTipMsg(suitMtrllocRow);
        StringBuilder poleValueTipBuilder = new StringBuilder();
        if (StringUtils.isNotEmpty(poleValueTip)) {
            String warningMsg = messageHelper.getAsFormat("smt.msg.0891");
            poleValueTipBuilder.append(warningMsg).append(poleValueTip);
        }
        params.setString("pole_value_tip", poleValueTipBuilder.toString());
    }

    // endregion

    // region checkBeforeSave

    public void checkBeforeSave(final DataRow params) {
        //物料条码有效性检查
        checkScanLpn(params);
        // 检查输入数量
        checkInvertoryQty(params);
        //上线位置有效性检查
        checkScanPos(params);
    }

    // endregion

    //region queryMoMtrlloc

    private DataTable queryMoMtrlloc(DataRow params) {
        // Shared location query; org_code, mo_code, pl_code and dev_code are required. pos_code,
        // pos_type and mtrl_code are added as filters only when present and not empty, so leaving
        // one out widens the result instead of failing.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "pl_code", "dev_code"}, 3L);

        String sql = "select a.* \n" +
                " from bs_mo_mtrlloc a\n" +
                " where a.org_code =:org_code \n" +
                " and a.mo_code =:mo_code \n" +
                " and a.pl_code =:pl_code \n" +
                " and a.dev_code =:dev_code \n";
        StringBuilder strBuil = new StringBuilder(sql);
        if (params.existsAndNotEmpty("pos_code")) {
            strBuil.append(" and a.pos_code =:pos_code \n");
        }
        if (params.existsAndNotEmpty("pos_type")) {
            strBuil.append(" and a.pos_type =:pos_type \n");
        }
        if (params.existsAndNotEmpty("mtrl_code")) {
            strBuil.append(" and a.mtrl_code =:mtrl_code \n");
        }
        DataTable moMtrllocTable = masterDaoHelper.select(strBuil.toString(), params);
        return moMtrllocTable;
    }

    // endregion

    //region save

    @MasterTransactional
    public void save(final DataRow params) {
        // Runs in one master transaction, so a failure in the feeding save or in the after-save
        // interceptor rolls back the whole save.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "m3", "inventory_qty"}, 3L);

        // Captures the input before later steps can change it, for the after-save interceptor.
        DataRow customerInParams = DataRowImpl.create();
        customerInParams.addAll(params);

        DataRow m3 = params.getObject("m3", DataRow.class);
        // opt_src_type defaults to 50, the hand-put value used in invokeMtrlQdOrLpnBorrow, unless
        // the caller passes a value.
        int optSrcType = 50;
        if (params.existsAndNotEmpty("opt_src_type")) {
            optSrcType = params.getInt("opt_src_type");
        }
        // 当前上线位置检查
        DataRow moMtrllocParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moMtrllocParam, params, "org_code", "pl_code", "mo_code", "dev_code", "pos_code");
        moMtrllocParam.setString("mtrl_code", m3.getString("mtrl_code"));
        moMtrllocParam.setInt("pos_type", 4);
        // The target location is looked up again inside the transaction using the material from
        // m3, so a position that no longer maps to the material fails here.
        DataTable moMtrllocTable = queryMoMtrlloc(moMtrllocParam);
        if (moMtrllocTable.isEmpty()) {
            String preMsg = checkHelper.getColumnNameAndValue(moMtrllocParam, "mo_code", "dev_code", "pos_code", "mtrl_code");
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0887", preMsg));
        }

        DataRow mtrllocRow = moMtrllocTable.get(0);

        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        DataRow curMoDb = checkHelper.checkData("bs_mo", p, 3L);

        // 是否上料质检，未传入时由阶段参数mesp0118决定
        String isLdQc = null;
        // An is_ld_qc passed by the caller wins. Otherwise it is "n" unless phase parameter
        // mesp0118 includes 5, in which case smtMaterialCommonService derives it from the order
        // and m3.
        if (params.existsAndNotEmpty("is_ld_qc")) {
            isLdQc = params.getString("is_ld_qc");
        } else {
            String mesp0118Val = bsPhasePrmService.getString(curMoDb.getString("org_code"), curMoDb.getString("phase_code"), "mesp0118", false);
            boolean containsFlag = BsUtils.includeElement(mesp0118Val, 5);
            if (!containsFlag) {
                isLdQc = "n";
            } else {
                isLdQc = smtMaterialCommonService.getIsLdQcByPrm(curMoDb, m3);
            }
        }

        // The feeding record is built from m3 and the matched location; check_tf_stat "y" and the
        // order row captured before saving are passed to the common first-feeding save.
        p.clear();
        BsUtils.setColumnCodeAndValueFromRow(p, params, "org_code", "mo_code");
        BsUtils.setColumnCodeAndValueFromRow(p, m3, "lpn_id", "lpn", "mn_inc", "mtrl_code");
        p.setObject("evt_code", "EVT_MES00021");
        p.setObject("opt_src_type", optSrcType);
        p.setObject("dev_code", mtrllocRow.getString("dev_code"));
        p.setObject("sub_code", mtrllocRow.getString("sub_code"));
        p.setObject("pos_code", mtrllocRow.getString("pos_code"));
        p.setObject("check_tf_stat", "y");
        p.setObject("bs_mo_before_row", curMoDb);
        p.setObject("is_ld_qc", isLdQc);
        // 保存首次上料
        smtMaterialCommonService.smtFirstFeedingSaveSingle(p);
        // The after-save interceptor runs inside the transaction after the feeding save.
        checkHelper.checkCustomInterfaceCall(() -> smtServiceIntercept.smtSaveDataForLoadMtrlApi(SmtColumnType.FeedingType.HAND_PUT, customerInParams, params));
    }
    // endregion save

    // region private method

    private String createPoleValueTipMsg(DataRow bsMoMtrllocRow) {
        // Returns null when no pole_value is set; the caller handles this together with the empty
        // case.
        String tip = null;
        if (bsMoMtrllocRow.existsAndNotEmpty("pole_value")) {
            String poleValue = bsMoMtrllocRow.getString("pole_value");
            tip = messageHelper.getAsFormat("smt.msg.1391", poleValue);
        }
        return tip;
    }

    private String createEsdTipMsg(DataRow lpnBsMtrlRow) {
        // Returns an empty string unless is_esd is "y", in which case it returns the smt.msg.1390
        // text naming the material.
        String tip = "";
        if (lpnBsMtrlRow.existsAndNotEmpty("is_esd")) {
            String isEsd = lpnBsMtrlRow.getString("is_esd");
            if ("y".equals(isEsd)) {
                tip = messageHelper.getAsFormat("smt.msg.1390", lpnBsMtrlRow.getString("mtrl_code"));
            }
        }
        return tip;
    }

    // endregion private method

}
