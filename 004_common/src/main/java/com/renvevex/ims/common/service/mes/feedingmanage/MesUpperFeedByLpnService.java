/*
 * Implements a scan-driven flow for loading material from an LPN onto a work order at a process
 * step (wp), optional device (dev) and unit (wu). checkBeforeSave runs checkWpCode, then
 * checkDevCode and checkWuCode only when the "step" key in params asks for them, then checkLpn and
 * beforeCheckQty. These methods share state only through one params DataRow, writing keys such as
 * step, wu_code, ds_wp, m3, bs_lpn_stock_row, bs_mtrl_row, main_code, is_share, lpn_use, is_check,
 * is_borrow and inventory_qty for later steps to read. saveTranMtrlQdAndWholeLpnBorrow and save
 * are transactional and read those keys back. save consumes the LPN's mix child rows, rewrites
 * bs_mn_lpn, inserts mes_mo_mtrl_ld load records with logs, and recomputes the per-step load
 * status.
 */
package com.renvevex.ims.common.service.mes.feedingmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.borrowmanage.MesBorrowCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.MesServiceIntercept;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Uses checkHelper, messageHelper, masterDaoHelper, requestHelper and authorityHelper without
 * declaring them, so they must be inherited. Every validation fails by throwing BusinessException,
 * directly or through BusinessAssertion, so a method that returns normally has passed all of its
 * checks.
 */
public class MesUpperFeedByLpnService extends BaseService {

    /**
     * 上料明细在返回结果中的键名
     */
    public static final String UPPER_FEED_DETAIL = "upper_feed_detail";

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsRcService bsRcService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private SmtInternalService smtInternalService;
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    /**
     * Supplies the SKU tag lookup and SKU validation used by checkSku, and the group-share
     * decision returned by checkMnMtrl.
     */
    @Autowired
    protected MesUpperFeedCommonService mesUpperFeedCommonService;
    /**
     * Used only in the is_borrow branch of saveTranMtrlQdAndWholeLpnBorrow, where it runs its
     * check method before its save method.
     */
    @Autowired
    private MesBorrowCommonService mesBorrowCommonService;
    /**
     * Used only in the is_check branch of saveTranMtrlQdAndWholeLpnBorrow, where
     * tranMtrlQdCheckQty runs before tranMtrlQdSave.
     */
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;

    /**
     * Provides the custom hooks that checkLpn calls before and after its checks, and that save
     * calls after writing. Each hook is invoked through checkHelper.checkCustomInterfaceCall with
     * the shared params row.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /* ------------------------------------------业务处理函数----------------------------------------------------------*/


    /**
     * 根据扫描的LPN查找工单
     *
     * @param params
     * @param result
     */
    public DataRow scanLpnFindMoCode(DataRow params, DataRow result) {
        // Resolves a scanned code to a work order. The chain is: scanned QR, then LPN, then stock
        // row, then the LPN's last demand record (bs_mn_lpn), then that record's mn_code read as a
        // mo_code. Pack LPNs are rejected. The order must be in the caller's org and in a valid
        // phase of type 1, and it must match a line when the demand record names one. The values
        // written into result come from the bs_mo row. The final query only has to return a row.
        String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
        String lpnFindMoCode = checkHelper.checkDataRowAndGetValue(params, "scan_lpn_find_mo_code", 3L, String.class);

        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnFindMoCode);
        // getLpn maps the raw QR content to an LPN using the org's strategy. The LPN is also
        // written back into params so the caller can see which LPN was resolved.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpn);

        boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
        if (packLpn) {
            // Pack LPNs cannot be used to find an order here. The message names the lpn_type
            // display value for 2 through columnMapHelper.
            String messages = messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.get("column.lpn"), lpn
                    , messageHelper.get("column.lpn_type"), columnMapHelper.getColumnValueName("lpn_type", 2)
            );
            throw new BusinessException(messages);
        }

        DataRow checkLpnParams = DataRowImpl.create();
        checkLpnParams.setString("org_code", orgCode);
        checkLpnParams.setString("lpn", lpn);
        // The check_type value selects which attribute checks checkBsLpnStockAttributeByLpn
        // applies. The row it returns supplies the org_code and lpn_id used below.
        checkLpnParams.setLong("check_type", 37889L);
        DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
        // An LPN whose lpn_lock_type is 3 is refused with bs.msg.0790 before any demand lookup is
        // made.
        boolean lockTypeBool = 3 == bsLpnStockRow.getInt("lpn_lock_type");
        BusinessAssertion.isFalse(lockTypeBool, messageHelper.getAsFormat("bs.msg.0790", lpn));

        DataRow bsParams = DataRowImpl.create();
        // bsGetLpnLastMnInfo takes keys prefixed with "a". A null result means the LPN has no
        // demand record, and that raises mes.msg.0335.
        bsParams.setString("aorg_code", bsLpnStockRow.getString("org_code"));
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        DataRow bsGetLpnLastMn = bsService.bsGetLpnLastMnInfo(bsParams);
        BusinessAssertion.isNotNull(bsGetLpnLastMn, messageHelper.getAsFormat("mes.msg.0335", lpn));

        // Only a demand record with mn_src_type 2 is accepted. Its mn_code is then treated as a
        // work order code in the bs_mo lookups that follow.
        boolean srcTypeBool = bsGetLpnLastMn.getInt("mn_src_type") == 2;
        BusinessAssertion.isTrue(srcTypeBool, messageHelper.getAsFormat("smt.msg.0127", bsGetLpnLastMn.getString("lpn"),
                bsGetLpnLastMn.getString("mn_code")
        ));

        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code", bsGetLpnLastMn.getString("org_code"));
        querySqlWhere.setString("mo_code", bsGetLpnLastMn.getString("mn_code"));

        // Check type 0 is followed by an explicit null assertion, so a missing bs_mo row surfaces
        // as smt.msg.0129 with the LPN, code and org.
        DataRow bsMo = checkHelper.checkData("bs_mo", querySqlWhere, 0L);
        BusinessAssertion.isNotNull(bsMo, messageHelper.getAsFormat("smt.msg.0129", bsGetLpnLastMn.getString("lpn"),
                bsGetLpnLastMn.getString("mn_code"), bsGetLpnLastMn.getString("org_code")
        ));

        // The order found through the LPN must belong to the org the caller scanned in. A mismatch
        // reuses smt.msg.0129, this time with the order's own code and org.
        boolean orgBool = bsMo.getString("org_code").equals(params.getString("org_code"));

        BusinessAssertion.isTrue(orgBool, messageHelper.getAsFormat("smt.msg.0129", bsGetLpnLastMn.getString("lpn")
                , bsMo.getString("mo_code"), bsMo.getString("org_code")
        ));

        // The schedule row (check type 5) gives the order's scheduled line. That line is compared
        // below and may be returned as pl_code.
        DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", querySqlWhere, 5L);

        String plCode = bsMoSchedRow.getString("pl_code");

        String sql = "select 1 from bs_phase where org_code=:org_code and phase_code=:phase_code and is_valid='y' and phase_type=1";
        // bsMo itself is passed as the bind row, so :org_code and :phase_code come from the order.
        // The phase must be valid and have phase_type 1.
        Boolean hasData = masterDaoHelper.hasData(sql, bsMo);

        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("smt.msg.0248", bsGetLpnLastMn.getString("lpn"),
                bsGetLpnLastMn.getString("mn_code")
        ));

        // A demand record with an empty pl_code or "-" carries no line constraint. Otherwise its
        // line must equal the scheduled line and must exist as a valid bs_pl row in the order's
        // phase. Both failures raise smt.msg.0130.
        if (bsGetLpnLastMn.existsAndNotEmpty("pl_code") && !"-".equals(bsGetLpnLastMn.getString("pl_code"))) {

            boolean plCodeBool = bsGetLpnLastMn.getString("pl_code").equals(plCode);
            BusinessAssertion.isTrue(plCodeBool, messageHelper.getAsFormat("smt.msg.0130", lpn, bsMo.getString("mo_code")
            ));

            String plSql = "select 1 from bs_pl where org_code =:org_code and is_valid ='y' and phase_code =:phase_code and pl_code = :pl_code";
            // The where-row is reused. Clearing it drops mo_code, so only the three keys the bs_pl
            // query names are bound.
            querySqlWhere.clear();
            querySqlWhere.setString("org_code", bsMo.getString("org_code"));
            querySqlWhere.setString("phase_code", bsMo.getString("phase_code"));
            querySqlWhere.setString("pl_code", plCode);
            Boolean plHasData = masterDaoHelper.hasData(plSql, querySqlWhere);

            BusinessAssertion.isTrue(plHasData, messageHelper.getAsFormat("smt.msg.0130", lpn, bsMo.getString("mo_code")
            ));

        }

        querySqlWhere.clear();
        querySqlWhere.setString("org_code", bsMo.getString("org_code"));
        querySqlWhere.setString("phase_code", bsMo.getString("phase_code"));
        querySqlWhere.setString("mo_code", bsMo.getString("mo_code"));

        // plSql and pl stay empty when there is no line constraint. In that case the final query
        // does not filter on bs_mo_sched.pl_code, and result.pl_code is "". For example, demand
        // pl_code "-" returns pl_code "" even though the order has a scheduled line.
        String plSql = "";
        String pl = "";
        if (bsGetLpnLastMn.existsAndNotEmpty("pl_code") && !"-".equals(bsGetLpnLastMn.getString("pl_code"))) {
            querySqlWhere.setString("pl_code", plCode);
            plSql = "and bs_mo_sched.pl_code = :pl_code";
            pl = plCode;
        }

        // The order must also be in mo_stat 2 or 3, not cancelled, and have include_pos 1. The
        // plSql fragment is spliced into the where clause only when it is non-empty.
        sql = "select bs_mo.phase_code,bs_mo.mo_code,bs_mo.prod_code,vi_bs_prod.prod_name from bs_mo\n" +
                "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code\n"
                +
                "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code\n"
                +
                "where\n" +
                "  bs_mo.org_code = :org_code\n" +
                "  and bs_mo.mo_code = :mo_code\n" +
                "  and bs_mo.phase_code = :phase_code\n" +
                "  " + plSql + "\n" +
                "  and bs_mo.mo_stat in(2,3)\n" +
                "  and bs_mo.is_cancel = 'n'\n" +
                "  and bs_mo.include_pos = 1";
        // moRow is used only to confirm that the order qualifies. If it is null, mes.msg.0489 is
        // raised.
        DataRow moRow = masterDaoHelper.selectOne(sql, querySqlWhere);

        BusinessAssertion.isNotNull(moRow, messageHelper.getAsFormat("mes.msg.0489", bsGetLpnLastMn.getString("lpn"),
                bsGetLpnLastMn.getString("mn_code")
        ));
        result.setString("phase_code", bsMo.getString("phase_code"));
        result.setString("pl_code", pl);
        result.setString("mo_code", bsMo.getString("mo_code"));
        result.setString("prod_code", bsMo.getString("prod_code"));
        result.setString("prod_name", bsMo.getString("prod_name"));
        return result;
    }

    /**
     * 校验扫描的工序，并确定下一步扫描内容
     *
     * @param params
     */
    public void checkWpCode(DataRow params) {
        // Validates the scanned step for the order and writes the next scan into params.step. The
        // rules are: scan_dev_code when the step's material locations name a device; scan_wu_code
        // when more than one active unit exists; otherwise scan_lpn with wu_code already filled.
        // It also stores ds_mtrl_list, wp_name and ds_wp for the following calls.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code", orgCode);
        querySqlWhere.setString("wp_code", wpCode);
        // Check type 5 loads the bs_wp row. Its wp_name is copied into params at the end.
        DataRow bsWp = checkHelper.checkData("bs_wp", querySqlWhere, 5L);

        // In tmp_wu, row_number keeps the highest-seq progress row per unit. It then counts the
        // units whose latest row is not cancelled and whose wp_stat is not 4, giving wu_cn and the
        // largest such wu_code. For example, active units U1 and U2 give wu_cn 2 and wu_code U2.
        // The 1=1 left join attaches that single row to every location row of the order and step.
        String sql = "with tmp_wu as (\n" +
                "select count(1) wu_cn,max(wu_code) wu_code \n" +
                "  from (select b.wu_code,b.wp_stat,b.is_cancel,row_number() over(partition by b.wu_code order by b.wu_code,b.seq desc) rw\n"
                +
                "    from bs_mo_tpwp a\n" +
                "    inner join bs_mo_prog_wp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
                "    where a.org_code =:org_code and a.mo_code =:mo_code and a.wp_code =:wp_code\n" +
                ") x \n" +
                "where rw=1 and is_cancel='n' and wp_stat<>4 ) \n" +
                "select max(a.dev_code) dev_code, max(b.wu_code) wu_code, max(b.wu_cn) wu_cn, max(case when c.mg_type=1 then 1 else 0 end) mg_type \n"
                +
                "from bs_mo_mtrlloc a left join tmp_wu b on 1=1 \n" +
                "inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code  \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.wp_code=:wp_code";
        // mo_code is added only after the bs_wp lookup, so that check used org_code and wp_code
        // alone.
        querySqlWhere.setString("mo_code", moCode);
        DataRow dsWp = masterDaoHelper.selectOne(sql, querySqlWhere);
        // An aggregate without GROUP BY returns one row even when nothing matches. An empty
        // mg_type is therefore what shows that the order has no location rows for this step.
        BusinessAssertion.isFalse(dsWp == null || dsWp.existsAndIsEmpty("mg_type"), messageHelper.getAsFormat(
                "mes.msg.0735", wpCode));
        // mg_type is 1 when at least one of the step's materials has bs_mtrl.mg_type 1. A step
        // without such material is rejected with mes.msg.0736.
        boolean mgTypeBool = 1 == dsWp.getInt("mg_type");
        BusinessAssertion.isTrue(mgTypeBool, messageHelper.getAsFormat("mes.msg.0736", wpCode));

        // Looks at the latest progress row per unit. min(is_cancel) is "y" only when every unit's
        // latest row is cancelled. wp_stat keeps 1, 4 or 5 and maps anything else to 0, then takes
        // the minimum. It is therefore non-zero only when every unit sits in 1, 4 or 5. For
        // example, statuses 2 and 4 become 0 and 4, the minimum is 0, and the step passes.
        sql = "select\n" +
                "  min(is_cancel) is_cancel,min(case when wp_stat in(1, 4, 5) then wp_stat else 0 end) wp_stat\n" +
                "from(select b.wu_code,b.wp_stat,b.is_cancel,row_number() over(partition by b.wu_code\n" +
                "  order by b.wu_code,b.seq desc) rw\n" +
                "  from bs_mo_tpwp a\n" +
                "  inner join bs_mo_prog_wp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
                "  where a.org_code =:org_code and a.mo_code =:mo_code and a.wp_code =:wp_code " +
                ") x\n" +
                "where rw = 1";
        DataRow dsProgWu = masterDaoHelper.selectOne(sql, querySqlWhere);
        if (dsProgWu != null) {
            boolean isCancelBool = "y".equals(dsProgWu.getString("is_cancel"));
            BusinessAssertion.isFalse(isCancelBool, messageHelper.getAsFormat("mes.msg.0321", messageHelper.getColumn("wp_code"), wpCode));

            boolean wpStatBool = dsProgWu.getInt("wp_stat") != 0;
            BusinessAssertion.isFalse(wpStatBool,
                    messageHelper.getAsFormat("mes.msg.1831", wpCode, columnMapHelper.getColumnValueName("wp_stat", dsProgWu.getInt("wp_stat")))
            );
        }

        // Lists each mg_type 1 material once for the order and step. It binds params directly,
        // which already holds org_code, mo_code and wp_code.
        sql = "select bs_mtrl.mtrl_code, bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc from bs_mo_mtrlloc\n" +
                "inner join bs_mtrl on bs_mo_mtrlloc.org_code = bs_mtrl.org_code and bs_mo_mtrlloc.mtrl_code = bs_mtrl.mtrl_code\n"
                +
                "where\n" +
                "  bs_mo_mtrlloc.org_code = :org_code\n" +
                "  and bs_mo_mtrlloc.mo_code = :mo_code\n" +
                "  and bs_mo_mtrlloc.wp_code = :wp_code\n" +
                "  and bs_mtrl.mg_type = 1 \n" +
                "group by bs_mtrl.mtrl_code, bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc";
        DataTable dataTable = masterDaoHelper.select(sql, params);

        params.setObject("ds_mtrl_list", dataTable);
        params.setString("wp_name", bsWp.getString("wp_name"));
        // ds_wp is wrapped in Params so that checkDevCode can read it back as a DataRow.
        // checkDevCode depends on this key being present.
        params.setObject("ds_wp", new Params(dsWp));

        // "-" in dev_code counts as no device, just like an empty value.
        boolean devBool = dsWp.existsAndNotEmpty("dev_code") && !"-".equals(dsWp.getString("dev_code"));
        if (devBool) {
            params.setString("step", "scan_dev_code");
        } else {
            // A unit scan is needed only when wu_cn is greater than 1. With exactly one active
            // unit, that unit's code is used directly. For example, wu_cn 1 with wu_code U1 gives
            // step scan_lpn and wu_code U1.
            boolean wuBool =
                    (dsWp.existsAndNotEmpty("wu_code") && !"-".equals(dsWp.getString("wu_code")))
                            && NumberUtils.greater(dsWp.getNumeric("wu_cn"), BigDecimal.ONE);
            if (wuBool) {
                params.setString("step", "scan_wu_code");
            } else {
                params.setString("step", "scan_lpn");
                // wu_code is empty when tmp_wu found no active unit. The "-" placeholder then
                // stands for "no unit", and no bs_wu lookup is made.
                if (dsWp.existsAndIsEmpty("wu_code")) {
                    params.setString("wu_code", "-");
                } else {
                    // A real unit code is checked against bs_wu (check type 5) to obtain wu_name.
                    // A "-" value passes through unchanged.
                    if (!"-".equals(dsWp.getString("wu_code"))) {
                        querySqlWhere.clear();
                        querySqlWhere.setString("org_code", orgCode);
                        querySqlWhere.setString("wu_code", dsWp.getString("wu_code"));
                        DataRow dsWu = checkHelper.checkData("bs_wu", querySqlWhere, 5L);
                        params.setString("wu_name", dsWu.getString("wu_name"));
                    }
                    params.setString("wu_code", dsWp.getString("wu_code"));
                }
            }
        }
    }

    /**
     * 校验扫描的设备，并确定下一步扫描内容
     *
     * @param params
     */
    public void checkDevCode(DataRow params) {
        // Requires ds_wp in params from checkWpCode on the same row. The device must exist in
        // bs_dev and must appear in bs_mo_mtrlloc for this order and step. The next step is then
        // decided with the same wu_cn rule that checkWpCode uses.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String devCode = checkHelper.checkParamsAndGetValue(params, "dev_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);

        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code", orgCode);
        querySqlWhere.setString("dev_code", devCode);
        DataRow dsDev = checkHelper.checkData("bs_dev", querySqlWhere, 5L);
        DataRow dsWp = params.getObject("ds_wp", DataRow.class);

        String sql =
                "select 1 from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code and dev_code=:dev_code";
        // hasData binds params, which supplies org_code, mo_code, wp_code and dev_code.
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.0738", moCode, wpCode, devCode));

        boolean wuBool = dsWp.existsAndNotEmpty("wu_code") && !"-".equals(dsWp.getString("wu_code"))
                && NumberUtils.greater(dsWp.getNumeric("wu_cn"), BigDecimal.ONE);
        // When no unit scan follows, ds_wp's wu_code is copied as it stands. No "-" substitution
        // is made here.
        if (!wuBool) {
            params.setString("wu_code", dsWp.getString("wu_code"));
        }
        // Overwrites step. checkBeforeSave tests step again after this call, so scan_wu_code set
        // here triggers checkWuCode within the same pass.
        params.setString("step", wuBool ? "scan_wu_code" : "scan_lpn");

        params.setString("dev_name", dsDev.getString("dev_name"));
    }

    /**
     * 校验扫描的工位
     *
     * @param params
     */
    public void checkWuCode(DataRow params) {
        // Validates a scanned unit. It must exist in bs_wu for the order's phase (check type 517).
        // Its most recent progress row for the order and step must exist, must not be cancelled,
        // and must not have wp_stat 4. On success it writes only wu_name and leaves step
        // unchanged.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        String phaseCode = checkHelper.checkParamsAndGetValue(params, "phase_code", 3L, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);
        String wuCode = checkHelper.checkParamsAndGetValue(params, "wu_code", 3L, String.class);

        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code", orgCode);
        querySqlWhere.setString("wu_code", wuCode);
        querySqlWhere.setString("phase_code", phaseCode);

        DataRow dsWu = checkHelper.checkData("bs_wu", querySqlWhere, 517L);

        // The rows are ordered by seq descending, so the first row returned is the unit's latest
        // progress entry for this step.
        String sql = "select b.wp_stat,b.is_cancel from bs_mo_tpwp a \n" +
                "inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "where a.org_code=:org_code  and a.mo_code=:mo_code\n" +
                "and a.wp_code=:wp_code and b.wu_code=:wu_code order by b.seq desc ";
        // Binds params, which carries org_code, mo_code, wp_code and wu_code.
        DataRow dsProgWu = masterDaoHelper.selectOne(sql, params);
        BusinessAssertion.isNotNull(dsProgWu, messageHelper.getAsFormat("mes.msg.0739", moCode, wpCode, wuCode));

        boolean isCancelBool = "y".equals(dsProgWu.getString("is_cancel"));
        BusinessAssertion.isFalse(isCancelBool, messageHelper.getAsFormat("mes.msg.0321",
                messageHelper.getColumn("wu_code"), wuCode));

        boolean wpStatBool = 4 == dsProgWu.getInt("wp_stat");
        BusinessAssertion.isFalse(wpStatBool, messageHelper.getAsFormat("mes.msg.0353",
                messageHelper.getColumn("wu_code"), wuCode));

        params.setString("wu_name", dsWu.getString("wu_name"));
    }

    /**
     * 查询工单的上料明细
     *
     * @param params
     * @return
     */
    public DataRow selectUpperFeedDetail(DataRow params) {
        // Only checks that org_code and mo_code are present. The query binds params directly, with
        // date1 and date2 added below.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        DataRow result = DataRowImpl.create();

        // a is each distinct controlled (nctl_ld 'n') main_code, step and device of the order with
        // an mg_type 1 material. f adds the scheduled units per step. g sums remain_qty of
        // status-1 demand LPNs issued within the window. b counts active loads (ld_stat 1), sums
        // their remain_qty and finds their earliest ld_date. Missing g and b values become 0 or
        // 'n'. The column aliased is_cancel carries b's ld_flag, which is 'y' when the location
        // has at least one active load.
        String sql = "select c.mtrl_code,d.wp_code,f.wu_code,\n" +
                "  case when g.main_code is null then 0 else g.mes_nld_qtys end mes_nld_qtys,\n" +
                "  case when b.ld_flag is null then 'n' else b.ld_flag end is_cancel,\n" +
                "  case when b.ld_lpns is null then 0 else b.ld_lpns end mes_ld_lpns,\n" +
                "  case when b.ld_qtys is null then 0 else b.ld_qtys end mes_ld_qtys,b.min_ld_date as mes_min_ld_date,\n" +
                "  c.mtrl_name,c.mtrl_desc,d.wp_name,a.dev_code\n" +
                "from (\n" +
                "  select distinct org_code,main_code,wp_code,dev_code from bs_mo_mtrlloc a\n" +
                "  where org_code=:org_code and mo_code=:mo_code and nctl_ld='n' \n" +
                "    and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code and x.mg_type=1)\n"
                +
                "  ) a \n" +
                "  left join (\n" +
                "    select distinct a.wp_code,b.wu_code from bs_mo_tpwp a \n" +
                "    inner join bs_mo_sched_wp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "    where a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "  ) f on a.wp_code=f.wp_code  \n" +
                "  left join (\n" +
                "    select main_code,wp_code,dev_code,wu_code,sum(remain_qty ) mes_nld_qtys from bs_mn_lpn \n" +
                "    where org_code=:org_code and mn_code=:mo_code and lpn_mp_stat =1 and mn_out_date between :date1 and :date2\n"
                +
                "    group by main_code,wp_code,dev_code,wu_code\n" +
                "  ) g on a.main_code=g.main_code and a.wp_code=g.wp_code and a.dev_code=g.dev_code and f.wu_code=g.wu_code \n"
                +
                "  left join (\t\n" +
                "    select main_code,wp_code,dev_code,wu_code,'y' ld_flag,count(1) ld_lpns,sum(remain_qty) ld_qtys,min(ld_date) min_ld_date\n"
                +
                "    from mes_mo_mtrl_ld \n" +
                "    where org_code=:org_code and mo_code=:mo_code and ld_stat=1 and ld_date between :date1 and :date2\n" +
                "    group by main_code,wp_code,dev_code,wu_code\n" +
                "  ) b on a.main_code=b.main_code and a.wp_code=b.wp_code and a.dev_code=b.dev_code and f.wu_code=b.wu_code \n"
                +
                "left join bs_mtrl c on a.org_code=c.org_code and a.main_code=c.mtrl_code \n" +
                "left join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code \n" +
                "order by b.ld_lpns,a.wp_code,f.wu_code,a.main_code\n";
        // date1 and date2 bound both mn_out_date and ld_date. They are derived from server time
        // with CoreUtils.beforeOfDay using 180 and afterOfDay using 1, and they are written into
        // params.
        params.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dataTable = masterDaoHelper.select(sql, params);
        result.setObject(UPPER_FEED_DETAIL, dataTable);

        return result;
    }

    /**
     * 校验扫描的LPN并确定上料主料
     *
     * @param params
     */
    public void checkLpn(DataRow params) {
        // Validates the scanned LPN against the order. The checks are: order status, pack
        // registration, stock attributes, recheck flags, moisture-sensitive state, demand status,
        // receipt, quantity, outbound QC, order or group ownership, pre-use of loose LPNs,
        // main_code choice and SKU. On success it writes the material fields, bs_lpn_stock_row,
        // bs_mtrl_row, m3, is_share and lpn_use into params.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        String phaseCode = checkHelper.checkParamsAndGetValue(params, "phase_code", 3L, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "lpn_qrcode", 3L, String.class);

        // "-" is the default when no device was scanned. The main_code query then matches location
        // rows whose dev_code is "-".
        String devCode = "-";
        if (params.existsAndNotEmpty("dev_code")) {
            devCode = params.getString("dev_code");
        }

        // 通过二维码获取LPN
        String columnName = messageHelper.get("column.lpn");
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpn);

        // The pre-check hook runs after lpn is set in params and before any order or stock
        // validation.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesBeforeCheckLpnForLoadMtrlApi(params));

        // The order must be in mo_stat 2 or 3. Its created_date is kept in params because
        // getBsMoMtrlloc starts its location date window from it.
        DataRow bsMo = checkHelper.checkData("bs_mo", params, 1L);
        checkHelper.checkStat(bsMo, "mo_code", "mo_stat", new int[]{2, 3});
        params.setObject("created_date", bsMo.getDate("created_date"));

        boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
        String aLpnId = null;
        // A pack LPN must be registered in the same org. Its single demand child, found by
        // getBsMnLpnPackMtrl, supplies the lpn_id that the stock check uses instead of the pack's
        // own LPN.
        if (packLpn) {
            DataRow bsLpnReg = getBsLpnReg(lpn);
            String lpnRegOrgCode = bsLpnReg.getString("org_code");
            boolean orgCodeBool = StringUtils.equals(lpnRegOrgCode, orgCode);
            BusinessAssertion.isTrue(orgCodeBool, messageHelper.getAsFormat("bs.msg.0783", lpn, lpnRegOrgCode));
            aLpnId = getBsMnLpnPackMtrl(orgCode, lpn);
        }

        DataRow checkLpnParams = DataRowImpl.create();
        checkLpnParams.setString("org_code", orgCode);
        checkLpnParams.setString("lpn", lpn);
        if (aLpnId != null) {
            checkLpnParams.setString("lpn_id", aLpnId);
        }
        DataRow bsLpnStockRow = null;
        // Pack and plain LPNs use different check_type values. The returned stock row replaces
        // bsLpnStockRow.
        if (packLpn) {
            checkLpnParams.setLong("check_type", 9798059009L);
            bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
        } else {
            checkLpnParams.setLong("check_type", 9798063105L);
            bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
        }
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        // Only alpn_id is passed here. A missing last-demand record is refused with smt.msg.0126.
        DataRow lpnLastMnInfo = bsService.bsGetLpnLastMnInfo(bsParams);
        BusinessAssertion.isFalse(null == lpnLastMnInfo
                , messageHelper.getAsFormat("smt.msg.0126", lpn));

        String lpnMtrlCode = bsLpnStockRow.getString("mtrl_code");
        boolean moTypeBool = 0 == bsMo.getInt("mo_type");
        boolean mtrlCodeBool = !StringUtils.equals(lpnMtrlCode, bsMo.getString("prod_code"));

        // Detects a returned LPN. It is one with a type-1 attribute whose value equals an RMA code
        // recorded on this order.
        String sql = "select 1 from bs_lpn_attr a where lpn_id=:lpn_id and lpnattr_type=1 \nand exists(select 1 from bs_mo_rma x where x.org_code=:org_code and x.mo_code=:mo_code \nand x.rma_code=a.lpnattr_value)";
        DataRow attrP = DataRowImpl.create();
        attrP.setObject("lpn_id", bsLpnStockRow.getString("lpn_id"));
        attrP.setObject("org_code", orgCode);
        attrP.setObject("mo_code", moCode);
        Boolean rmaHasData = masterDaoHelper.hasData(sql, attrP);
        boolean backBool = (2 == bsMo.getInt("mo_type") && rmaHasData);
        // The recheck gate applies when mo_type is 0, or when the LPN material differs from the
        // order product and the order is not the return case. For example, with mo_type 2, a
        // material different from prod_code and a matching RMA, the gate is skipped.
        if (moTypeBool || (mtrlCodeBool && !backBool)) {
            //验证物料重检
            checkLpnParams.setLong("check_type", 274878170113L);
            bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
            boolean isRcB = "y".equals(bsLpnStockRow.getString("is_rc"));
            BusinessAssertion.isFalse(isRcB, messageHelper.getAsFormat("bs.msg.0480", messageHelper.get("column.lpn"), lpn));

            boolean isRcBool = "y".equals(lpnLastMnInfo.getString("is_rc"));
            BusinessAssertion.isFalse(isRcBool, messageHelper.getAsFormat("bs.msg.0480", messageHelper.get("column.lpn"), lpn));
        }
        DataRow bsMtrl = getBsMtrl(orgCode, lpnMtrlCode);
        boolean isMsdBool = "y".equals(bsMtrl.getString("is_msd"));

        // For a moisture-sensitive material, the overdue check runs first. msd_stat must then be 1
        // unless phase parameter mesp0001 includes element 1.
        if (isMsdBool) {
            smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode, bsLpnStockRow.getString("lpn_id"));
            String mesp0001 = bsPhasePrmService.getString(orgCode, bsMo.getString("phase_code"), "mesp0001", false);
            boolean bulkBool = BsUtils.includeElement(mesp0001, 1);
            if (!bulkBool) {
                boolean msdStatBool = 1 == bsLpnStockRow.getInt("msd_stat");
                BusinessAssertion.isTrue(msdStatBool, messageHelper.getAsFormat(
                        "smt.msg.0503", bsLpnStockRow.getString("lpn")));
            }
        }
        // isShare stays "n" for orders without mo_grp. checkMnMtrl also asserts that the material
        // is in the order's demand, and rejects a zero tn_qty when bsp0001 is 0.
        String isShare = "n";
        if (bsMo.existsAndNotEmpty("mo_grp")) {
            isShare = checkMnMtrl(lpnMtrlCode, bsMo, lpnLastMnInfo);
        }
        int lpnMpStat = lpnLastMnInfo.getInt("lpn_mp_stat");
        String mnCode = lpnLastMnInfo.getString("mn_code");
        // Only demand status 1 or 6 is accepted. Any other value produces the generic "status not
        // operable" message for lpn_mp_stat.
        boolean mpStatBool = ((1 == lpnMpStat || 6 == lpnMpStat));
        BusinessAssertion.isTrue(mpStatBool,
                checkHelper.getColumnStatNotOptMsg(lpnLastMnInfo, "lpn", "lpn_mp_stat"));

        // When the order's rcv_type is non-zero, the LPN's demand must not have is_rcv "n".
        boolean rcvBool = ("n".equals(lpnLastMnInfo.getString("is_rcv")) && 0 != bsMo.getInt("rcv_type"));
        BusinessAssertion.isFalse(rcvBool, messageHelper.getAsFormat("smt.msg.0510", lpn));

        // A status-1 LPN with remain_qty of 0 or less has nothing left to load.
        boolean qtyBool = (1 == lpnMpStat && NumberUtils.lessEqual(lpnLastMnInfo.getNumeric("remain_qty"), BigDecimal.ZERO));
        BusinessAssertion.isFalse(qtyBool, messageHelper.getAsFormat("smt.msg.0506", lpn));
        // When the LPN was issued to this order with the outbound-QC flag set, a bs_mn_lpn_qc row
        // is required and its out_qc_stat must be non-zero.
        if (moCode.equals(mnCode) && "y".equals(lpnLastMnInfo.getString("is_out_qc"))) {
            DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", lpnLastMnInfo, 0L);
            boolean qcStatBool = (bsMnLpnQcDb == null || bsMnLpnQcDb.getInt("out_qc_stat") == 0);
            BusinessAssertion.isFalse(qcStatBool, messageHelper.getAsFormat("wms.msg.0831", lpn));
        }
        // flag is true when the LPN already belongs to this order: status 1 through mn_code, or
        // status 6 through mn_code_t. Otherwise the order named by mn_code must have the same
        // mo_grp as this order, and isShare must be "y". Both failures raise smt.msg.0511.
        boolean flag = ((1 == lpnMpStat && moCode.equals(mnCode))
                || (6 == lpnMpStat && moCode.equals(lpnLastMnInfo.getString("mn_code_t"))));
        if (!flag) {
            DataRow lpnMoParam = DataRowImpl.create();
            lpnMoParam.setString("org_code", lpnLastMnInfo.getString("org_code"));
            lpnMoParam.setString("mo_code", lpnLastMnInfo.getString("mn_code"));
            DataRow lpnMoDb = checkHelper.checkData("bs_mo", lpnMoParam, 3L);
            boolean grpBool = bsMo.existsAndNotEmpty("mo_grp") && bsMo.getString("mo_grp").equals(lpnMoDb.getString("mo_grp"));
            boolean mpBool = 1 == lpnMpStat;
            BusinessAssertion.isTrue(grpBool, messageHelper.getAsFormat("smt.msg.0511", lpn, mpBool ? mnCode : lpnLastMnInfo.getString("mn_code_t")));
            if ("n".equals(isShare)) {
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0511", lpn, mpBool ? mnCode : lpnLastMnInfo.getString("mn_code_t")));
            }
        }
        // The pre-use check runs only for a status-1 LPN issued to this order, and only when the
        // request comes from menu mes1400.001.
        if (1 == lpnMpStat && moCode.equals(mnCode) && "mes1400.001".equals(requestHelper.getMenuCode())) {
            checkPreUse(params, lpnLastMnInfo);
        }

        params.setString("mtrl_code", bsMtrl.getString("mtrl_code"));
        params.setString("mtrl_name", bsMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", bsMtrl.getString("mtrl_desc"));
        // Both rows are wrapped in Params. checkSku and save read them back under these keys.
        params.setObject("bs_lpn_stock_row", new Params(bsLpnStockRow));
        params.setObject("bs_mtrl_row", new Params(bsMtrl));
        // When the caller gave no main_code, the candidates are the distinct main_code values at
        // this material, step and device that also have a demand row with positive tn_qty. When
        // phase parameter bsp0001 is non-zero, tn_qty_s is tested instead.
        if (params.notExistsOrIsEmpty("main_code")) {
            StringBuilder mainSql = new StringBuilder();
            mainSql.append("select distinct main_code from bs_mo_mtrlloc a\n" +
                    "where a.org_code=:org_code and a.mo_code=:mo_code and a.mtrl_code=:mtrl_code and a.wp_code=:wp_code and a.dev_code=:dev_code \n"
                    +
                    "and exists(select 1 from bs_mn_mtrl x \n" +
                    "  where a.org_code=x.org_code and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and a.main_code=x.main_code \n");

            int bsp0001Val = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
            if (bsp0001Val == 0) {
                mainSql.append("and x.tn_qty>0)\n");
            } else {
                mainSql.append("and x.tn_qty_s>0)\n");
            }

            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("mtrl_code", lpnMtrlCode);
            p.setObject("wp_code", wpCode);
            p.setObject("dev_code", devCode);
            DataTable dsMain = masterDaoHelper.select(mainSql.toString(), p);

            // No candidate fails in one of two ways. With a device scanned, the isTrue assertion
            // throws mes.msg.0741. With "-", it passes and mes.msg.0742 is thrown.
            if (dsMain.isEmpty()) {
                boolean devBool = StringUtils.equals("-", devCode);
                BusinessAssertion.isTrue(devBool, messageHelper.getAsFormat("mes.msg.0741", columnName, lpn, wpCode, devCode));
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0742", columnName, lpn, wpCode));
            }
            // With two or more candidates, is_select_main is "y", main_code stays empty and the
            // SKU check is deferred. With exactly one candidate, main_code is filled and checked
            // immediately.
            params.setObject("is_select_main", dsMain.size() > 1 ? "y" : "n");
            if (dsMain.size() == 1) {
                params.setString("main_code", dsMain.get(0).getString("main_code"));
                if ("y".equals(bsMtrl.getString("is_use_sku"))) {
                    checkSku(params);
                }
            }
        } else if ("y".equals(bsMtrl.getString("is_use_sku"))) {
            checkSku(params);
        }

        String isUse = "n";
        String getMesMoMtrlLd = "select 1 from mes_mo_mtrl_ld where mn_inc=:mn_inc ";
        // The bind row is lpnLastMnInfo, and the query reads only its mn_inc.
        Boolean hasData = masterDaoHelper.hasData(getMesMoMtrlLd, lpnLastMnInfo);
        // lpn_use becomes "y" only under all of these conditions: the LPN is held by another
        // order, sharing is allowed, its status is 1, nothing has been taken from it (lpn_init_qty
        // equals remain_qty, for example 500 and 500), and it has no load record. beforeCheckQty
        // uses this flag to decide whether to pass inventory_qty.
        boolean isUseFlag = !(moCode.equals(mnCode))
                && "y".equals(isShare)
                && 1 == lpnLastMnInfo.getInt("lpn_mp_stat")
                && NumberUtils.equal(lpnLastMnInfo.getNumeric("lpn_init_qty"), lpnLastMnInfo.getNumeric("remain_qty"))
                && !hasData;
        if (isUseFlag) {
            isUse = "y";
        }

        // The post-check hook runs after all validations and before m3, is_share and lpn_use are
        // written.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesCheckLpnForLoadMtrlApi(params));

        // m3 is the last-demand snapshot. beforeCheckQty, saveTranMtrlQdAndWholeLpnBorrow and save
        // read it.
        params.setObject("m3", new Params(lpnLastMnInfo));
        params.setString("is_share", isShare);
        params.setString("lpn_use", isUse);
    }

    public void checkSku(DataRow params) {
        // Besides the listed keys, bs_mtrl_row and bs_lpn_stock_row must already be in params;
        // checkLpn sets them before calling this method. dev_code defaults to "-", as it does in
        // checkLpn.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code",
                "wp_code", "mtrl_code", "main_code"}, 3L);
        String devCode = "-";
        if (params.existsAndNotEmpty("dev_code")) {
            devCode = params.getString("dev_code");
        }
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wpCode = params.getString("wp_code");
        String lpnMtrlCode = params.getString("mtrl_code");
        String mainCode = params.getString("main_code");

        // 开始判断单件码
        DataRow bsMtrl = params.getObject("bs_mtrl_row", DataRow.class);
        DataRow bsLpnStockRow = params.getObject("bs_lpn_stock_row", DataRow.class);
        if ("y".equals(bsMtrl.getString("is_use_sku"))) {
            // When the material uses SKUs, the location row for this exact main_code must exist,
            // and its sku_code is the expected one.
            String sql = "select sku_code from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code \n"
                    + "and wp_code=:wp_code and mtrl_code=:mtrl_code and dev_code=:dev_code\n"
                    + "and main_code=:main_code";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("mtrl_code", lpnMtrlCode);
            p.setObject("wp_code", wpCode);
            p.setObject("dev_code", devCode);
            p.setObject("main_code", mainCode);
            DataRow mtrllocRow = masterDaoHelper.selectOne(sql, p);
            BusinessAssertion.isFalse(mtrllocRow == null,
                    messageHelper.getAsFormat("bs.msg.3726", mainCode, wpCode, moCode));

            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("org_code", orgCode);
            dataRow.setObject("mo_code", moCode);
            dataRow.setObject("mtrl_code", lpnMtrlCode);
            dataRow.setObject("main_code", mainCode);
            DataRow skuTagRow = mesUpperFeedCommonService.mesGetCrtSkuTag(dataRow); // 获取单件码校验标记
            String lpnSkuCode = bsLpnStockRow.getString("sku_code");
            String wpCodeSkuCode = mtrllocRow.getString("sku_code");
            // A mismatch between the LPN's sku_code and the location's sku_code is handed to
            // validateSkuCode only when the tag row reports tag 1. Otherwise the mismatch is
            // allowed.
            if (skuTagRow.getInt("tag") == 1 && !StringUtils.equals(lpnSkuCode, wpCodeSkuCode)) {
                DataRow ps = DataRowImpl.create();
                ps.setString("org_code", orgCode);
                ps.setString("mo_code", moCode);
                ps.setString("wp_code", wpCode);
                ps.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
                ps.setString("lpn_sku_code", lpnSkuCode);
                ps.setString("wp_code_sku_code", wpCodeSkuCode);
                ps.setString("is_lpn", "y");
                mesUpperFeedCommonService.validateSkuCode(ps);
            }
        }
        // 结束判断单件码
    }

    public void beforeCheckQty(DataRow params) {
        // Decides which save path applies. Status 6 sets is_check. In that case, is_check_qty "y"
        // sets is_qty, and otherwise inventory_qty is set to remain_qty. A status-1 LPN of this
        // order gets only inventory_qty, so neither save branch runs. Any other LPN sets
        // is_borrow, then either inventory_qty (when lpn_use is "y") or is_qty. For example, an
        // LPN of another order with lpn_use "n" gets is_borrow "y" and is_qty "y" with no
        // quantity.
        checkHelper.checkParams(params, new String[]{"mo_code", "m3"}, 3L);
        String moCode = params.getString("mo_code");
        DataRow m3 = params.getObject("m3", DataRow.class);
        if (6 == m3.getInt("lpn_mp_stat")) {
            params.setString("is_check", "y");
            if ("y".equals(m3.getString("is_check_qty"))) {
                params.setString("is_qty", "y");
                return;
            }
            params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
            return;
        }
        if (1 == m3.getInt("lpn_mp_stat") && moCode.equals(m3.getString("mn_code"))) {
            params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
            return;
        }
        params.setString("is_borrow", "y");
        if ("y".equals(params.getString("lpn_use"))) {
            params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
            return;
        }
        params.setString("is_qty", "y");
    }

    /**
     * 在界面保存前，验证数据
     *
     * @param params
     */
    public void checkBeforeSave(DataRow params) {
        // The order matters. checkWpCode writes step. checkDevCode can rewrite step to
        // scan_wu_code, and the second test then runs checkWuCode in the same pass. The dev_code
        // or wu_code that each check requires must already be in params. checkLpn and
        // beforeCheckQty run last because they depend on the wu_code, dev_code and main_code
        // settled by the earlier checks.
        checkWpCode(params);

        if (params.existsAndNotEmpty("step") && "scan_dev_code".equals(params.getString("step"))) {
            checkDevCode(params);
        }

        if (params.existsAndNotEmpty("step") && "scan_wu_code".equals(params.getString("step"))) {
            checkWuCode(params);
        }
        checkLpn(params);
        beforeCheckQty(params);
    }

    @MasterTransactional
    public void saveTranMtrlQdAndWholeLpnBorrow(DataRow params) {
        // Runs in one master transaction. opt_src_type defaults to 57 when not supplied. Only one
        // branch runs: the quantity transfer when is_check is "y", or the whole-LPN borrow when
        // is_borrow is "y". When neither flag is set, nothing is written.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code",
                "wp_code", "wu_code", "lpn"}, 3L);

        int optSrcType = params.existsAndNotEmpty("opt_src_type") ? params.getInt("opt_src_type") : 57;

        // 获取需要的变量
        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("phase_code");
        String lpn = params.getString("lpn");
        String moCode = params.getString("mo_code");
        String wpCode = params.getString("wp_code");
        String wuCode = params.getString("wu_code");

        if (params.existsAndNotEmpty("default_qty")) {
            // Supplying default_qty requires "confirm" permission, either scoped to the org or
            // granted without an org. If neither is granted, smt.msg.0467 names the user.
            boolean authorBool = authorityHelper.allowUrl("confirm", orgCode);
            boolean authorBoolMenu = authorityHelper.allowUrl("confirm");
            if (!authorBool && !authorBoolMenu) {
                String userCode = requestHelper.getUser().getUserCode();
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0467",
                        userCode));
            }
        }

        // now and user_code are written into params. save reads both keys and does not set them
        // itself.
        Date now = masterDaoHelper.getServerDateTime();
        params.setDate("now", now);
        String userCode = requestHelper.getUser().getUserCode();
        params.setString("user_code", userCode);

        DataRow dsMnLpnLast = params.getObject("m3", DataRow.class);

        if (params.existsAndNotNull("is_check") && "y".equals(params.getString("is_check"))) {

            // inventory_qty must be greater than zero. The message appends the actual value after
            // the column name.
            BigDecimal inventoryQty = params.getNumeric("inventory_qty");

            if (NumberUtils.lessEqual(inventoryQty, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
                        messageHelper.get("column.inventory_qty") + messageHelper.get("common.colon")
                                + NumberUtils.toStr(inventoryQty)));
            }

            DataRow qdParam = DataRowImpl.create();
            DataRow curMoDb = getBsMo(orgCode, moCode);
            // The order columns and the LPN identity columns are copied from the order row and
            // from the m3 snapshot. The _t fields then take the snapshot's location, except
            // wp_code_t, which is the scanned step.
            BsUtils.setColumnCodeAndValueFromRow(qdParam, curMoDb, new String[]{"org_code", "mo_code", "phase_type", "phase_code"});
            BsUtils.setColumnCodeAndValueFromRow(qdParam, dsMnLpnLast, new String[]{"lpn_id", "lpn", "mn_inc", "feeder_code"});
            qdParam.setObject("qty", inventoryQty);
            qdParam.setObject("pl_code_t", dsMnLpnLast.getObject("pl_code"));
            qdParam.setObject("main_code", params.getObject("main_code"));
            qdParam.setObject("dev_code_t", dsMnLpnLast.getObject("dev_code"));
            qdParam.setObject("sub_code_t", dsMnLpnLast.getObject("sub_code"));
            qdParam.setObject("pos_code_t", dsMnLpnLast.getObject("pos_code"));
            qdParam.setObject("wp_code_t", params.getObject("wp_code"));
            qdParam.setObject("wu_code_t", dsMnLpnLast.getObject("wu_code"));
            qdParam.setObject("is_wrqueue", "n");
            qdParam.setObject("opt_src_type", optSrcType);
            mesTranMtrlQdCommonService.tranMtrlQdCheckQty(qdParam);
            mesTranMtrlQdCommonService.tranMtrlQdSave(qdParam);
            params.setObject("ld_qty", inventoryQty);
        } else if (params.existsAndNotNull("is_borrow") && "y".equals(params.getString("is_borrow"))) {
            // inventory_qty is passed as it stands. On beforeCheckQty's is_qty path it has not
            // been set.
            BigDecimal inventoryQty = params.getNumeric("inventory_qty");

            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", orgCode);
            temp.setObject("ph_code_t", phaseCode);
            temp.setObject("mo_code_t", moCode);
            temp.setObject("wp_code_t", wpCode);
            if (params.existsAndNotEmpty("pl_code")) {
                temp.setObject("pl_code_t", params.getString("pl_code"));
            }
            temp.setObject("wu_code_t", wuCode);
            temp.setObject("scan_lpn", lpn);
            temp.setObject("qty", inventoryQty);
            temp.setObject("opt_src_type", optSrcType);
            temp.setObject("main_code", params.getObject("main_code"));

            mesBorrowCommonService.mesWholeLpnBorrowCheck(temp);
            mesBorrowCommonService.mesWholeLpnBorrowSave(temp);
            params.setObject("ld_qty", inventoryQty);
        }

    }

    @MasterTransactional
    public void save(DataRow params) {
        // Runs in one transaction. It re-reads the stock row and the last demand, which must now
        // be in status 1, and applies moisture-sensitive and ext_lpn handling. It then consumes
        // the mix children and sets the parent demand to the quantity left after them. After
        // inserting load records and logs, it updates the step's load status and compares the
        // order state with bs_mo_row from params.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code",
                "wp_code", "wu_code", "lpn", "mtrl_code", "main_code"}, 3L);
        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("phase_code");
        String lpn = params.getString("lpn");
        String moCode = params.getString("mo_code");

        DataRow dsMnLpnLast = params.getObject("m3", DataRow.class);
        DataRow bsLpnStock = params.getObject("bs_lpn_stock_row", DataRow.class);
        // The bs_lpn_stock_row snapshot from checkLpn serves as the key to reload the current
        // stock row (check type 1).
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsLpnStock, 1L);
        DataRow dsMtrl = params.getObject("bs_mtrl_row", DataRow.class);

        DataRow mnP = DataRowImpl.create();
        mnP.setString("alpn_id", dsMnLpnLast.getString("lpn_id"));
        // The demand is read again rather than taken from the m3 snapshot. The status-1 and QC
        // checks below therefore use current data.
        DataRow bsMnLpnDb = bsService.bsGetLpnLastMnInfo(mnP);
        BusinessAssertion.isTrue(1 == bsMnLpnDb.getInt("lpn_mp_stat"),
                checkHelper.getColumnStatNotOptMsg(bsMnLpnDb, "lpn", "lpn_mp_stat"));
        if ("y".equals(bsMnLpnDb.getString("is_out_qc"))) {
            DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", bsMnLpnDb, 0L);
            boolean qcStatBool = (bsMnLpnQcDb == null || bsMnLpnQcDb.getInt("out_qc_stat") == 0);
            BusinessAssertion.isFalse(qcStatBool, messageHelper.getAsFormat("wms.msg.0831", lpn));
        }

        //检验湿敏
        if ("y".equals(dsMtrl.getString("is_msd"))) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", params.getString("org_code"));
            checkParams.setString("lpn_id", dsMnLpnLast.getString("lpn_id"));
            // msd_stat 4 triggers the THC-out check and save. bsLpnStockRow is not reloaded
            // afterwards, so the same LPN still reads 4 below and is not unpacked.
            if (bsLpnStockRow.getInt("msd_stat") == 4) {
                wmsMsdManageService.disposeCheckThcOutLpn(checkParams);
                wmsMsdManageService.disposeSaveLpnThcOut(checkParams);
            }
            String mesp0001 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0001", false);
            BsUtils.includeElement(mesp0001, 1);
            // Unpacking runs only for msd_stat 0 or 3. The phase parameter read just before it
            // does not affect this test.
            boolean msdStatBool = bsLpnStockRow.getInt("msd_stat") == 0 || bsLpnStockRow.getInt("msd_stat") == 3;
            if (msdStatBool) {
                wmsMsdManageService.disposeCheckUnpackLpn(checkParams);
                wmsMsdManageService.disposeSaveUnpackLpn(checkParams);
            }
        }

        // When the stock row has ext_lpn, the link is removed unless the LPN is a pack LPN whose
        // tree holds exactly one active demand child. The stock row's ext_lpn is set to null, with
        // old_ext_lpn and old_lpn_id carrying its current values.
        if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
            boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
            boolean packMnLpnCn = isPackMnLpnCn(orgCode, lpn);
            if (!packLpn || !packMnLpnCn) {
                DataRow lpnStockParams = DataRowImpl.create();
                lpnStockParams.setNull("ext_lpn");
                lpnStockParams.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
                lpnStockParams.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id"));
                masterDaoHelper.updateTable("bs_lpn_stock", lpnStockParams);

                // For a pack LPN, the row is cleared again, so org_code is dropped before the tree
                // update. The non-pack path keeps org_code. Both paths then call
                // deletePackRelationForBack with the previous ext_lpn.
                lpnStockParams.clear();
                lpnStockParams.setString("org_code", orgCode);
                if (packLpn) {
                    lpnStockParams.clear();
                    lpnStockParams.setString("ext_lpn", null);
                    lpnStockParams.setObject("lpn", lpn);
                    bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnStockParams);
                }
                lpnStockParams.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
                bsLpnCommonService.deletePackRelationForBack(lpnStockParams);
            }
        }
        BigDecimal q = bsMnLpnDb.getNumeric("remain_qty");
        DataTable mesMoLpnMix = getMesMoLpnMix(orgCode, moCode, bsMnLpnDb.getLong("mn_inc"));

        // allQty sums the children's remain_qty and skips rows where it is null. With no mix rows
        // it is 0.
        BigDecimal allQty = mesMoLpnMix.stream().filter(row -> row.existsAndNotNull("remain_qty"))
                .map(row -> row.getNumeric("remain_qty"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The parent must keep some quantity after the children are taken out. For example, q 1000
        // with children of 300 and 200 gives allQty 500 and leaves 500. q 500 with the same
        // children fails mes.msg.0744. q 0 with no children also fails mes.msg.0744.
        boolean qtyLessBool = NumberUtils.less(q, allQty);
        BusinessAssertion.isFalse(qtyLessBool,
                messageHelper.getAsFormat("mes.msg.0743", lpn, q));

        boolean qtyEqBool = NumberUtils.equal(q, allQty);
        BusinessAssertion.isFalse(qtyEqBool, messageHelper.getAsFormat("mes.msg.0744", lpn, q));
        // The order is loaded before any writes. It supplies prod_code, org_code and mo_code for
        // the load records and serves as the after-state compared with bs_mo_row.
        DataRow afBsMo = getBsMo(orgCode, moCode);
        // Children are processed in mix_seq order. For each child, updateBsLpnStock asserts
        // loc_stat 2, so one unplaced child aborts the save by exception. Within each child the
        // steps run in order: demand update, load record, log, then deletion of its mes_mo_mtrl_ld
        // mix row.
        mesMoLpnMix.forEach(dsMix -> {
            //修改子LPN信息
            DataRow updateBsLpnStock = DataRowImpl.create();
            updateBsLpnStock(dsMix.getString("sub_lpn_id"), lpn, updateBsLpnStock);

            //修改子工单需求
            DataRow updateBsMnLpn1 = DataRowImpl.create();
            // The child's demand row is updated before insertMesMoMtrlId reads it, so the load
            // record copies the new location values.
            updateBsMnLpn(dsMix, params, bsLpnStockRow.getString("sku_code"), updateBsMnLpn1);

            //上料记录
            DataRow insertMtrlId1 = DataRowImpl.create();
            insertMtrlId1.setObject("prod_code", afBsMo.getObject("prod_code"));
            insertMesMoMtrlId(dsMix, params, insertMtrlId1);

            //日志
            insertMtrlLog(dsMix, params, updateBsLpnStock, updateBsMnLpn1, insertMtrlId1);

            //删除综合LPN上料对应的子LPN数据
            dsMix.setObject("old_lpnmix_id", dsMix.getObject("lpnmix_id"));
            masterDaoHelper.deleteTable("mes_mo_lpn_mix", dsMix);
        });

        // q becomes the parent's share. In the example of 1000 minus 500 it is 500, and it becomes
        // the parent's remain_qty, lld_qty and load-record remain_qty.
        q = NumberUtils.subtract(q, allQty);
        DataRow updateBsMnLpn = DataRowImpl.create();
        updateBsMnLpnByLpn(bsMnLpnDb, updateBsMnLpn, params, q);
        DataRow insertMtrlId = DataRowImpl.create();
        insertMtrlId.setObject("prod_code", afBsMo.getObject("prod_code"));
        insertMtrlId.setObject("org_code", afBsMo.getObject("org_code"));
        insertMtrlId.setObject("mo_code", afBsMo.getObject("mo_code"));
        // Runs after updateBsMnLpnByLpn, so the reloaded demand row already carries the new
        // location and a remain_qty equal to q, which becomes ld_qty.
        insertMesMoMtrlIdByLpn(bsMnLpnDb, insertMtrlId, params, bsLpnStockRow, q);
        insertMtrlLogByLpn(bsLpnStockRow, params, updateBsMnLpn, insertMtrlId);
        // 更新工单工序上料状态
        updateBsMoProgWp(params);
        DataRow beBsMo = params.getObject("bs_mo_row", DataRow.class);
        // The work order's mo_stat and is_tf_lock must be the same in bs_mo_row from params and in
        // the row loaded before the writes.
        boolean moStatBool = (beBsMo.getString("mo_stat").equals(afBsMo.getString("mo_stat")));
        BusinessAssertion.isTrue(moStatBool,
                messageHelper.getAsFormat("mes.msg.0746", moCode));

        boolean lockBool = (beBsMo.getString("is_tf_lock").equals(afBsMo.getString("is_tf_lock")));
        BusinessAssertion.isTrue(lockBool,
                messageHelper.getAsFormat("mes.msg.0747", moCode));

        // Writes an IMS log of type "a" with the work order as doc_code.
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "a");
        logRow.setObject("doc_code", moCode);
        masterDaoHelper.insertImsLog(logRow);

        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesSaveDataForLoadMtrlApi(params));

        // The demand row is reloaded after all updates and handed back in params as bs_mn_lpn.
        DataRow bsMnLpn = getBsMnLpn(bsMnLpnDb.getLong("mn_inc"));
        params.setObject("bs_mn_lpn", new Params(bsMnLpn));  // 将 bs_mn_lpn对象传出
    }

    /**
     * 获取工单排程的线别
     *
     * @param params
     */
    public void getBsMoSched(DataRow params) {
        // Copies the schedule's pl_code into params only when a schedule row exists with a
        // non-empty line. Otherwise params keeps whatever pl_code it had.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code"));
        DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", dataRow, 0L);
        if (dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code")) {
            params.setString("pl_code", dsMoSched.getString("pl_code"));
        }
    }

    public DataRow getBsMo(String orgCode, String moCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        // Check type 1 is used for the bs_mo lookup. getUnbindMpBsMnLpnRows,
        // saveTranMtrlQdAndWholeLpnBorrow and save rely on this method.
        return checkHelper.checkData("bs_mo", dataRow, 1L);
    }


    /**
     * 校验是否存在应优先使用的拆零料LPN
     *
     * @param params
     * @param lpnLastMnInfo
     */
    private void checkPreUse(DataRow params, DataRow lpnLastMnInfo) {
        // Applies only when phase parameter mesp0003 is 1 and the LPN is in status 1. It collects
        // the order's unbound status-1 demand LPNs of the same material that isLooseMtrl judges
        // loose. If any exist and the scanned LPN is not among them, it throws, naming the loose
        // LPN at the same step and unit, or else the first one found.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String lpn = params.getString("lpn");
        int lpnMpStat = lpnLastMnInfo.getInt("lpn_mp_stat");

        // Material, step and unit come from the scanned LPN's own demand record, not from the
        // scanned step in params.
        String lpnMtrlCode = lpnLastMnInfo.getString("mtrl_code");
        String wpCode = lpnLastMnInfo.getString("wp_code");
        String wuCode = lpnLastMnInfo.getString("wu_code");

        DataRow p = DataRowImpl.create();
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);

        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);

        String phaseCode = bsMoRow.getString("phase_code");
        int rcvType = bsMoRow.getInt("rcv_type");
        // mesp0003 is read from the order's phase. The rcv_type read above decides whether only
        // received LPNs are candidates.
        int mesp0003Val = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0003", true);
        boolean tmpBool = lpnMpStat == 1 && mesp0003Val == 1;
        List<DataRow> looseMtrlRowList = new ArrayList<>();
        if (tmpBool) {
            DataTable m2Table = getUnbindMpBsMnLpnRows(orgCode, moCode, lpnMtrlCode, rcvType);
            if (m2Table.isNotEmpty()) {

                // Org parameter bsp061 is read once and applied to every candidate's looseness
                // test.
                int bsp061 = bsOrgPrmService.getInt(orgCode, "bsp061", true);
                m2Table.forEach(x -> {
                    DataRow pStock = DataRowImpl.create();
                    pStock.setString("lpn_id", x.getString("lpn_id"));
                    DataRow bsLpnStock = checkHelper.checkData("bs_lpn_stock", pStock, 1L);
                    //拆零料
                    DataRow bsMtrlRow = getBsMtrlRow(x.getString("org_code"), x.getString("mtrl_code"));
                    BigDecimal packQty = bsMtrlRow.getNumeric("pack_qty");
                    BigDecimal remainQty1 = x.getNumeric("remain_qty");
                    // Looseness is decided from bsp061, the candidate's remain_qty, its stock
                    // init_lqty and the material pack_qty.
                    boolean looseMtrl = smtInternalService.isLooseMtrl(bsp061, remainQty1, bsLpnStock.getNumeric("init_lqty"), packQty);
                    if (looseMtrl) {
                        looseMtrlRowList.add(x);
                    }
                });
            }
            if (looseMtrlRowList.size() > 0) {
                Optional<DataRow> sameLpnFindFirst = looseMtrlRowList.stream()
                        .filter(x -> StringUtils.equals(x.getString("lpn"), lpn)).findFirst();
                // Scanning any of the loose LPNs passes. The error is raised only when the scanned
                // LPN is a different one.
                if (!sameLpnFindFirst.isPresent()) {
                    Optional<DataRow> samePosCodeFindFirst = looseMtrlRowList.stream()
                            .filter(x -> {
                                // Step and unit codes are compared as one concatenated string.
                                String tmp = x.getString("wp_code") + x.getString("wu_code");
                                return StringUtils.equals(tmp, wpCode + wuCode);
                            }).findFirst();
                    DataRow finalLooseMtrlRow = null;
                    if (samePosCodeFindFirst.isPresent()) {
                        finalLooseMtrlRow = samePosCodeFindFirst.get();
                    } else {
                        finalLooseMtrlRow = looseMtrlRowList.get(0);
                    }
                    String looseLpn = finalLooseMtrlRow.getString("lpn");
                    BigDecimal remainQty = finalLooseMtrlRow.getNumeric("remain_qty");
                    // A loose LPN with no quantity left produces mes.msg.1877. One with quantity
                    // left produces mes.msg.1878. Both name the step, the unit and the LPN.
                    if (NumberUtils.lessEqual(remainQty, BigDecimal.ZERO)) {
                        String msg = messageHelper.getAsFormat("mes.msg.1877", finalLooseMtrlRow.getString("wp_code")
                                , finalLooseMtrlRow.getString("wu_code"), looseLpn);
                        throw new BusinessException(msg);
                    } else {
                        String msg = messageHelper.getAsFormat("mes.msg.1878", finalLooseMtrlRow.getString("wp_code")
                                , finalLooseMtrlRow.getString("wu_code"), looseLpn);
                        throw new BusinessException(msg);
                    }
                }
            }
        }
    }

    private DataRow getBsMtrlRow(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        // Check type 5 is used here, unlike getBsMtrl, which uses check type 1.
        return checkHelper.checkData("bs_mtrl", p, 5L);
    }


    private DataTable getUnbindMpBsMnLpnRows(String orgCode, String moCode, String mtrlCode, int rcvType) {
        // Returns the order's unbound status-1 demand rows for the material. They must be issued
        // from one day before the order's created_date up to one day after server time. For
        // example, an order created on the 10th checked on the 20th gives a window from the 9th to
        // the 21st.
        DataRow bsMo = getBsMo(orgCode, moCode);

        StringBuilder sql = new StringBuilder("select * \n" +
                " from bs_mn_lpn \n" +
                " where org_code =:org_code \n" +
                " and mn_code =:mo_code \n" +
                " and mtrl_code =:mtrl_code \n" +
                " and lpn_mp_stat =1 \n" +
                " and is_bind =N'n' \n" +
                " and mn_out_date between :mn_out_date1 and :mn_out_date2 ");

        // When rcv_type is 1 or 2, only received rows (is_rcv "y") are candidates.
        if (rcvType == 1 || rcvType == 2) {
            sql.append(" and is_rcv=N'y' \n");
        }
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mtrl_code", mtrlCode);
        p.setObject("mn_out_date1", DateTimeUtils.addDays(bsMo.getDate("created_date"), -1));
        p.setObject("mn_out_date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        return masterDaoHelper.select(sql.toString(), p);
    }

    /**
     * 更新工单工序上料状态
     **/
    private void updateBsMoProgWp(DataRow params) {
        // Selects this step and unit's open progress rows (no tf_date) whose load status is 0 or
        // 2. Both the step and the order must be in status 1, 2, 3 or 5. params binds org_code,
        // wp_code, wu_code and mo_code.
        String sql = " select b.seq,b.wp_ld_stat from bs_mo_tpwp a \n" +
                "  inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id and b.tf_date is null\n" +
                "  inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" +
                "where a.org_code=:org_code and a.wp_code=:wp_code \n" +
                "  and b.wu_code=:wu_code \n" +
                "  and a.mo_code=:mo_code and b.wp_ld_stat in (0,2)\n" +
                " and b.wp_stat in (1,2,3,5) and c.mo_stat in (1,2,3,5)";

        DataTable dsWpLd = masterDaoHelper.select(sql, params);
        if (dsWpLd.isNotEmpty()) {
            // Counts the step's required locations (mtrl_spcl 1, 4 or 5, controlled, with the
            // unit's schedule not cancelled) that have no active load since the date bound. A
            // count of 0 means every required location is loaded.
            sql =
                    " select count(1) cn \n" +
                            "from bs_mo_mtrlloc a \n" +
                            "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                            "  left join bs_mo_tpwp c on a.org_code=c.org_code and a.mo_code=c.mo_code and a.wp_code=c.wp_code \n"
                            +
                            "  left join bs_mo_sched_wp d on c.mo_tpwp_id=d.mo_tpwp_id and d.wu_code = :wu_code\n" +
                            "where a.org_code=:org_code and a.mo_code=:mo_code  and a.wp_code=:wp_code\n" +
                            "  and b.mtrl_spcl in (1,4,5)  and a.nctl_ld='n' and d.is_cancel='n'\n" +
                            "  and not exists(select 1 from mes_mo_mtrl_ld x \n" +
                            "    where a.org_code=x.org_code and a.mo_code=x.mo_code \n" +
                            "    and a.main_code=x.main_code and a.wp_code=x.wp_code and x.ld_stat=1 and x.ld_date >=:date\n"
                            +
                            "    and a.dev_code=x.dev_code and d.wu_code=x.wu_code) ";
            // date is derived from server time with beforeOfDay using 180 and is written into
            // params for the count query.
            params.setObject("date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));

            DataRow dataRow = masterDaoHelper.selectOne(sql, params);
            // One update row is reused. Each iteration overwrites wp_ld_stat, old_wp_ld_stat and
            // old_seq before updateTable runs.
            DataRow updateBsMoProgWp = DataRowImpl.create();
            updateBsMoProgWp.setObject("old_org_code", params.getObject("org_code"));
            updateBsMoProgWp.setObject("old_mo_code", params.getObject("mo_code"));

            // If nothing is missing, every selected row becomes 1. Otherwise only rows still at 0
            // become 2. For example, with three required mains and two loaded, cn is 1, rows at 0
            // move to 2 and rows at 2 stay.
            if (dataRow.getLong("cn") == 0L) {
                dsWpLd.forEach(row -> {
                    updateBsMoProgWp.setObject("wp_ld_stat", 1);
                    updateBsMoProgWp.setObject("old_wp_ld_stat", row.getObject("wp_ld_stat"));
                    updateBsMoProgWp.setObject("old_seq", row.getObject("seq"));
                    masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
                });
            } else {
                dsWpLd.stream().filter(row -> 0 == row.getInt("wp_ld_stat")).forEach(row -> {
                    updateBsMoProgWp.setObject("wp_ld_stat", 2);
                    updateBsMoProgWp.setObject("old_wp_ld_stat", row.getObject("wp_ld_stat"));
                    updateBsMoProgWp.setObject("old_seq", row.getObject("seq"));
                    masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
                });
            }
        }
    }

    private void insertMesMoMtrlIdByLpn(DataRow dsMnLpnLast, DataRow p, DataRow params, DataRow bsLpnStockRow,
                                        BigDecimal q) {
        // The demand row is reloaded after updateBsMnLpnByLpn, so location fields and ld_qty
        // reflect the update. ld_qty is the new remain_qty, which equals q.
        DataRow bsMnLpn = getBsMnLpn(dsMnLpnLast.getLong("mn_inc"));

        p.setObject("mn_inc", bsMnLpn.getObject("mn_inc"));
        p.setObject("wp_code", bsMnLpn.getObject("wp_code"));
        p.setObject("wu_code", bsMnLpn.getObject("wu_code"));
        p.setObject("pl_code", bsMnLpn.getObject("pl_code"));
        p.setObject("dev_code", bsMnLpn.getObject("dev_code"));
        p.setObject("sub_code", bsMnLpn.getObject("sub_code"));
        p.setObject("pos_code", bsMnLpn.getObject("pos_code"));
        p.setObject("pos_type", bsMnLpn.getObject("pos_type"));
        p.setObject("mtrl_code", bsMnLpn.getObject("mtrl_code"));
        p.setObject("mtrl_spcl", bsMnLpn.getObject("mtrl_spcl"));
        p.setObject("dosage", bsMnLpn.getObject("dosage"));
        p.setObject("is_main", bsMnLpn.getObject("is_main"));
        p.setObject("main_code", bsMnLpn.getObject("main_code"));
        p.setObject("sku_code", bsMnLpn.getObject("sku_code"));
        p.setObject("lpn_id", bsMnLpn.getObject("lpn_id"));
        p.setObject("lpn", bsMnLpn.getObject("lpn"));
        p.setObject("ld_stat", 1);
        p.setObject("feeder_code", bsMnLpn.getObject("feeder_code"));
        p.setObject("ld_qty", bsMnLpn.getObject("remain_qty"));
        p.setObject("ld_by", params.getObject("user_code"));
        p.setObject("ld_date", params.getObject("now"));
        p.setObject("remain_qty", q);

        p.setObject("is_ld_qc", "n");

        // Reads phase parameter mesp0002. Its elements 1, 2 and 3 drive the is_ld_qc rules below.
        String mesp0001 = bsPhasePrmService.getString(bsMnLpn.getString("org_code"), params.getString("phase_code"),
                "mesp0002", false);
        // Element 2 turns on QC for every load.
        boolean allBool = BsUtils.includeElement(mesp0001, 2);
        if (allBool) {
            p.setObject("is_ld_qc", "y");
        }

        // Element 1 turns on QC when the demand remain_qty differs from the stock init_lqty. For
        // example, remain 300 against init 500 sets "y".
        boolean bulkBool = BsUtils.includeElement(mesp0001, 1);
        boolean qtyBool = NumberUtils.notEqual(bsMnLpn.getNumeric("remain_qty"),
                bsLpnStockRow.getNumeric("init_lqty"));
        if (bulkBool && qtyBool) {
            p.setObject("is_ld_qc", "y");
        }

        // Element 3 turns on QC when the material itself has is_ld_qc "y".
        boolean appointBool = BsUtils.includeElement(mesp0001, 3);
        DataRow bsMtrl = getBsMtrl(bsMnLpn.getString("org_code"), bsMnLpn.getString("mtrl_code"));
        if (appointBool && "y".equals(bsMtrl.getString("is_ld_qc"))) {
            p.setObject("is_ld_qc", "y");
        }

        // A status-6 snapshot forces is_ld_qc back to "n". This override is applied last, so it
        // wins over all three rules.
        if (6 == dsMnLpnLast.getInt("lpn_mp_stat")) {
            p.setObject("is_ld_qc", "n");
        }

        // ld_inc comes from the ld_inc sequence. All usage, loss and status counters start at
        // zero.
        p.setObject("ld_inc", masterDaoHelper.getSequenceValue("ld_inc"));
        p.setObject("used_qty", BigDecimal.ZERO);
        p.setObject("loss_qty", BigDecimal.ZERO);
        p.setObject("suck_qty", BigDecimal.ZERO);
        p.setObject("tf_m_stat", 0);
        p.setObject("tf_mod_qty", BigDecimal.ZERO);
        p.setObject("mod_used_qty", BigDecimal.ZERO);
        p.setObject("ld_qc_qlty", 0);
        p.setObject("chkqty_stat", 0);
        masterDaoHelper.insertTable("mes_mo_mtrl_ld", p);
    }

    private void updateBsMnLpnByLpn(DataRow dataRow, DataRow in, DataRow params, BigDecimal q) {
        // Moves the parent demand to status 2 with remain_qty and lld_qty set to q. The location
        // fields are taken from the resolved bs_mo_mtrlloc row and wu_code from params. is_cmp_sku
        // is "y" when that location carries a sku_code. Every changed column is paired with an
        // old_ key holding the current value.
        in.setObject("lpn_mp_stat", 2);
        in.setObject("remain_qty", q);
        in.setObject("lld_qty", q);
        in.setObject("ld_by", params.getObject("user_code"));
        in.setObject("ld_date", params.getObject("now"));

        DataRow bsMoMtrlloc = getBsMoMtrlloc(params);
        in.setObject("wp_code", bsMoMtrlloc.getObject("wp_code"));
        in.setObject("dev_code", bsMoMtrlloc.getObject("dev_code"));
        in.setObject("sub_code", bsMoMtrlloc.getObject("sub_code"));
        in.setObject("pos_code", bsMoMtrlloc.getObject("pos_code"));
        in.setObject("is_main", bsMoMtrlloc.getObject("is_main"));
        in.setObject("main_code", bsMoMtrlloc.getObject("main_code"));
        in.setObject("dosage", bsMoMtrlloc.getObject("dosage"));
        in.setObject("pos_type", bsMoMtrlloc.getObject("pos_type"));
        in.setObject("sku_code", bsMoMtrlloc.getObject("sku_code"));
        in.setObject("is_cmp_sku", bsMoMtrlloc.existsAndNotEmpty("sku_code") ? "y" : "n");
        in.setObject("wu_code", params.getObject("wu_code"));
        in.setObject("mp_stat_t", 0);

        in.setObject("old_lpn_mp_stat", dataRow.getObject("lpn_mp_stat"));
        in.setObject("old_remain_qty", dataRow.getObject("remain_qty"));
        in.setObject("old_lld_qty", dataRow.getObject("lld_qty"));
        in.setObject("old_ld_by", dataRow.getObject("ld_by"));
        in.setObject("old_ld_date", dataRow.getObject("ld_date"));
        in.setObject("old_wp_code", dataRow.getObject("wp_code"));
        in.setObject("old_dev_code", dataRow.getObject("dev_code"));
        in.setObject("old_sub_code", dataRow.getObject("sub_code"));
        in.setObject("old_pos_code", dataRow.getObject("pos_code"));
        in.setObject("old_is_main", dataRow.getObject("is_main"));
        in.setObject("old_main_code", dataRow.getObject("main_code"));
        in.setObject("old_dosage", dataRow.getObject("dosage"));
        in.setObject("old_pos_type", dataRow.getObject("pos_type"));
        in.setObject("old_sku_code", dataRow.getObject("sku_code"));
        in.setObject("old_is_cmp_sku", dataRow.getObject("is_cmp_sku"));
        in.setObject("old_wu_code", dataRow.getObject("wu_code"));
        in.setObject("old_mp_stat_t", dataRow.getObject("mp_stat_t"));
        in.setObject("old_mn_inc", dataRow.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", in);
    }


    private void insertMtrlLogByLpn(DataRow bsLpnStockRow, DataRow params, DataRow updateBsMnLpn,
                                    DataRow insertMtrlId) {
        // Logs event EVT_MES00027 with the LPN identity from the stock row. lpn_qty and lpn_qty_bf
        // both come from the same stock column. The attached bs_mn_lpn row is the update row, old_
        // keys included, and the load row is passed through BsUtils.exludeEmptyAttr.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00027");
        bsLogDto.getBody().setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", bsLpnStockRow.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", bsLpnStockRow.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_qty", bsLpnStockRow.getObject("lpn_qty"));
        bsLogDto.getBody().setObject("lpn_qty_bf", bsLpnStockRow.getObject("lpn_qty"));
        bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));

        DataRow otherMnLpnRow = bsLogDto.add("bs_mn_lpn");
        otherMnLpnRow.addAll(updateBsMnLpn);

        DataRow otherMtrlIdRow = bsLogDto.add("mes_mo_mtrl_ld");
        otherMtrlIdRow.addAll(BsUtils.exludeEmptyAttr(insertMtrlId));

        bsService.insertBsLog(bsLogDto);
    }

    private void insertMtrlLog(DataRow dsMix, DataRow params, DataRow updateBsLpnStock, DataRow updateBsMnLpn,
                               DataRow insertMtrlId) {
        // Logs the same event for one child. The LPN identity comes from the child's demand row,
        // loaded by sub_mn_inc. The bs_lpn_stock row attached is the is_useup update built by
        // updateBsLpnStock.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00027");
        DataRow getBsMnLpn = getBsMnLpn(dsMix.getLong("sub_mn_inc"));
        bsLogDto.getBody().setObject("lpn_id", getBsMnLpn.getString("lpn_id"));
        bsLogDto.getBody().setObject("lpn", getBsMnLpn.getString("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", getBsMnLpn.getString("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", params.getString("mo_code"));

        DataRow otherLpnStockRow = bsLogDto.add("bs_lpn_stock");
        otherLpnStockRow.addAll(updateBsLpnStock);

        DataRow otherMnLpnRow = bsLogDto.add("bs_mn_lpn");
        otherMnLpnRow.addAll(updateBsMnLpn);

        DataRow otherMtrlIdRow = bsLogDto.add("mes_mo_mtrl_ld");
        otherMtrlIdRow.addAll(BsUtils.exludeEmptyAttr(insertMtrlId));

        bsService.insertBsLog(bsLogDto);

    }

    /**
     * 插入子LPN的上料记录
     *
     * @param dsMix
     * @param params
     * @param p
     */
    private void insertMesMoMtrlId(DataRow dsMix, DataRow params, DataRow p) {
        // Builds a child's load record. mn_inc and the location fields come from the child's
        // demand row, which updateBsMnLpn has already rewritten. feeder_code comes from the parent
        // demand through the mix row's mn_inc. Both ld_qty and remain_qty are the mix row's
        // remain_qty.
        String orgCode = params.getString("org_code");
        p.setObject("mn_inc", dsMix.getObject("sub_mn_inc"));
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", params.getObject("mo_code"));
        DataRow bsMnLpn = getBsMnLpn(dsMix.getLong("sub_mn_inc"));
        p.setObject("wp_code", bsMnLpn.getObject("wp_code"));
        p.setObject("wu_code", bsMnLpn.getObject("wu_code"));
        p.setObject("pl_code", bsMnLpn.getObject("pl_code"));
        p.setObject("dev_code", bsMnLpn.getObject("dev_code"));
        p.setObject("sub_code", bsMnLpn.getObject("sub_code"));
        p.setObject("pos_code", bsMnLpn.getObject("pos_code"));
        p.setObject("pos_type", bsMnLpn.getObject("pos_type"));
        p.setObject("mtrl_code", bsMnLpn.getObject("mtrl_code"));
        p.setObject("mtrl_spcl", bsMnLpn.getObject("mtrl_spcl"));
        p.setObject("dosage", bsMnLpn.getObject("dosage"));
        p.setObject("is_main", bsMnLpn.getObject("is_main"));
        p.setObject("main_code", bsMnLpn.getObject("main_code"));
        p.setObject("sku_code", bsMnLpn.getObject("sku_code"));
        p.setObject("lpn_id", bsMnLpn.getObject("lpn_id"));
        p.setObject("lpn", bsMnLpn.getObject("lpn"));
        p.setObject("ld_stat", 1);
        DataRow bsMnLpnByMnInc = getBsMnLpn(dsMix.getLong("mn_inc"));
        p.setObject("feeder_code", bsMnLpnByMnInc.getObject("feeder_code"));
        p.setObject("ld_qty", dsMix.getObject("remain_qty"));
        p.setObject("ld_by", params.getObject("user_code"));
        p.setObject("ld_date", params.getObject("now"));
        p.setObject("remain_qty", dsMix.getObject("remain_qty"));

        p.setObject("is_ld_qc", "n");
        // Uses the same mesp0002 rules as the parent record. Here the bulk rule compares the
        // child's remain_qty with its own lpn_init_qty, and there is no status-6 override.
        String mesp0001 = bsPhasePrmService.getString(orgCode, params.getString("phase_code"), "mesp0002", false);
        boolean allBool = BsUtils.includeElement(mesp0001, 2);
        if (allBool) {
            p.setObject("is_ld_qc", "y");
        }
        boolean bulkBool = BsUtils.includeElement(mesp0001, 1);
        boolean qtyBool = NumberUtils.notEqual(bsMnLpn.getNumeric("remain_qty"),
                bsMnLpn.getNumeric("lpn_init_qty"));
        if (bulkBool && qtyBool) {
            p.setObject("is_ld_qc", "y");
        }

        boolean appointBool = BsUtils.includeElement(mesp0001, 3);
        DataRow bsMtrl = getBsMtrl(orgCode, bsMnLpn.getString("mtrl_code"));
        if (appointBool && "y".equals(bsMtrl.getString("is_ld_qc"))) {
            p.setObject("is_ld_qc", "y");
        }

        p.setObject("ld_inc", masterDaoHelper.getSequenceValue("ld_inc"));
        p.setObject("used_qty", BigDecimal.ZERO);
        p.setObject("loss_qty", BigDecimal.ZERO);
        p.setObject("suck_qty", BigDecimal.ZERO);
        p.setObject("tf_m_stat", 0);
        p.setObject("tf_mod_qty", BigDecimal.ZERO);
        p.setObject("mod_used_qty", BigDecimal.ZERO);
        p.setObject("ld_qc_qlty", 0);
        p.setObject("chkqty_stat", 0);
        masterDaoHelper.insertTable("mes_mo_mtrl_ld", p);
    }

    /**
     * Loads bs_mn_lpn by mn_inc through the model_code form of checkData with check type 3.
     * Callers use the result without a null check.
     */
    private DataRow getBsMnLpn(Long aMnInc) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mn_lpn");
        in.setObject("mn_inc", aMnInc);
        in.setLong("check_type", 3L);
        return checkHelper.checkData(in);
    }

    private void updateBsMnLpn(DataRow dsMix, DataRow params, String skuCode, DataRow in) {
        // The child's current row supplies the old_ values. Unlike the parent update, remain_qty
        // is not changed; only lld_qty takes the mix row's remain_qty.
        DataRow dataRow = getBsMnLpn(dsMix.getLong("sub_mn_inc"));
        in.setObject("lpn_mp_stat", 2);
        in.setObject("lld_qty", dsMix.getObject("remain_qty"));
        in.setObject("ld_by", params.getObject("user_code"));
        in.setObject("ld_date", params.getObject("now"));

        DataRow bsMoMtrlloc = getBsMoMtrlloc(params);
        in.setObject("wp_code", bsMoMtrlloc.getObject("wp_code"));
        in.setObject("dev_code", bsMoMtrlloc.getObject("dev_code"));
        in.setObject("sub_code", bsMoMtrlloc.getObject("sub_code"));
        in.setObject("pos_code", bsMoMtrlloc.getObject("pos_code"));
        in.setObject("is_main", bsMoMtrlloc.getObject("is_main"));
        in.setObject("main_code", bsMoMtrlloc.getObject("main_code"));
        in.setObject("dosage", bsMoMtrlloc.getObject("dosage"));
        in.setObject("pos_type", bsMoMtrlloc.getObject("pos_type"));
        in.setObject("sku_code", bsMoMtrlloc.getObject("sku_code"));
        in.setObject("is_cmp_sku", bsMoMtrlloc.existsAndNotEmpty("sku_code") ? "y" : "n");
        in.setObject("wu_code", params.getObject("wu_code"));
        in.setObject("mp_stat_t", 0);

        in.setObject("old_lld_qty", dataRow.getObject("lld_qty"));
        in.setObject("old_lpn_mp_stat", dataRow.getObject("lpn_mp_stat"));
        in.setObject("old_ld_by", dataRow.getObject("ld_by"));
        in.setObject("old_ld_date", dataRow.getObject("ld_date"));
        in.setObject("old_wp_code", dataRow.getObject("wp_code"));
        in.setObject("old_dev_code", dataRow.getObject("dev_code"));
        in.setObject("old_sub_code", dataRow.getObject("sub_code"));
        in.setObject("old_pos_code", dataRow.getObject("pos_code"));
        in.setObject("old_is_main", dataRow.getObject("is_main"));
        in.setObject("old_main_code", dataRow.getObject("main_code"));
        in.setObject("old_dosage", dataRow.getObject("dosage"));
        in.setObject("old_pos_type", dataRow.getObject("pos_type"));
        in.setObject("old_sku_code", dataRow.getObject("sku_code"));
        in.setObject("old_is_cmp_sku", dataRow.getObject("is_cmp_sku"));
        in.setObject("old_wu_code", dataRow.getObject("wu_code"));
        in.setObject("old_mp_stat_t", dataRow.getObject("mp_stat_t"));
        in.setObject("old_mn_inc", dataRow.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", in);
    }

    public DataRow getBsMoMtrlloc(DataRow params) {
        StringBuilder querySql = new StringBuilder();
        // Null sub_code, pos_code and dev_code come back as "-". The row must be in the
        // created_date window, and the device filter is added only for a real device. A missing
        // row raises bs.msg.2629.
        String sql = "select \n" +
                "  case when sub_code is null then N'-' else sub_code end sub_code,\n" +
                "  case when pos_code is null then N'-' else pos_code end pos_code,\n" +
                "  case when dev_code is null then N'-' else dev_code end dev_code,\n" +
                "  wp_code,is_main,main_code,dosage,pos_type,sku_code,pole_value \n" +
                "from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code and wp_code = :wp_code and mtrl_code = :mtrl_code \n"
                +
                "and main_code=:main_code and created_date between :date1 and :date2\n";
        querySql.append(sql);
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        p.setString("wp_code", params.getString("wp_code"));
        p.setString("mtrl_code", params.getString("mtrl_code"));
        p.setString("main_code", params.getString("main_code"));

        // created_date is placed in params by checkLpn. The window runs from one day before it to
        // one day after server time.
        Date createdDate = params.getDate("created_date");
        p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
        p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        if (params.existsAndNotEmpty("dev_code") && !"-".equals(params.getString("dev_code"))) {
            p.setString("dev_code", params.getString("dev_code"));
            querySql.append("and dev_code = :dev_code \n");
        }
        DataRow dataRow = masterDaoHelper.selectOne(querySql.toString(), p);
        BusinessAssertion.isFalse(dataRow == null,
                messageHelper.getAsFormat("bs.msg.2629", params.getString("mtrl_code"),
                        params.getString("wp_code"), params.getString("mo_code"))
        );
        return dataRow;
    }

    /**
     * Requires the child stock row to have loc_stat 2, then sets is_useup to "n". in is cleared
     * first so that model_code, check_type and the loaded columns do not reach the update. The
     * caller later logs this same row.
     */
    private void updateBsLpnStock(String aLpnId, String lpn, DataRow in) {
        in.setString("model_code", "bs_lpn_stock");
        in.setString("lpn_id", aLpnId);
        in.setLong("check_type", 3L);
        DataRow dataRow = checkHelper.checkData(in);
        boolean locStatBool = 2 == dataRow.getInt("loc_stat");
        BusinessAssertion.isTrue(locStatBool, messageHelper.getAsFormat("mes.msg.0745", lpn
                , columnMapHelper.getColumnValueName("loc_stat", dataRow.getInt("loc_stat"))
        ));
        in.clear();
        in.setObject("is_useup", "n");
        in.setObject("old_is_useup", dataRow.getObject("is_useup"));
        in.setObject("old_lpn_id", dataRow.getObject("lpn_id"));
        masterDaoHelper.updateTable("bs_lpn_stock", in);
    }

    /**
     * Returns the parent's mix rows ordered by mix_seq. save processes and deletes the children in
     * this order.
     */
    private DataTable getMesMoLpnMix(String orgCode, String moCode, long aMnInc) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setLong("mn_inc", aMnInc);

        String sql = "select global_id, lpnmix_id, org_code, mo_code, mn_inc, mix_seq, sub_mn_inc, sub_lpn_id, mix_qty, used_qty, \n"
                +
                "loss_qty, remain_qty, remark, created_by, created_date, updated_by, updated_date\n" +
                " from mes_mo_lpn_mix where org_code =:org_code and mo_code =:mo_code and mn_inc =:mn_inc order by mix_seq\n";
        return masterDaoHelper.select(sql, p);
    }

    /**
     * Returns true only when the LPN is in the tree and exactly one active demand row (status 1,
     * 2, 4 or 6) belongs to stock whose ext_lpn lies under the LPN's subtree. An LPN absent from
     * bs_lpn_tree returns false.
     */
    private Boolean isPackMnLpnCn(String orgCode, String lpn) {
        boolean flag = false;
        String sql =
                "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);
        DataRow r = masterDaoHelper.selectOne(sql, p);

        if (null != r) {
            String nodePath = r.getString("node_path");
            // Keeps node_path up to and including its second ".". For example, "a.b.c.d" gives
            // "a.b.", and the LIKE pattern becomes "a.b.%".
            String aPath = nodePath.substring(0, nodePath.indexOf(".", nodePath.indexOf(".") + 1) + 1);
            sql =
                    "with tmp_lpn as (\n" +
                            "  select a.lpn_id, a.lpn_type\n" +
                            "  from bs_lpn_stock a\n" +
                            "  inner join bs_lpn_tree b on a.org_code = b.org_code and a.ext_lpn = b.lpn\n" +
                            "  where a.org_code =:org_code and b.node_path like :node_path\n" +
                            "  group by a.lpn_id, a.lpn_type\n" +
                            ")\n" +
                            "select count(1) cn, max(case when b.lpn_type = 2 then 0 else 1 end) flg, max(a.lpn_id) lpn_id\n" +
                            "from bs_mn_lpn a\n" +
                            "inner join tmp_lpn b on a.lpn_id = b.lpn_id\n" +
                            "where a.lpn_mp_stat in (1, 2, 4, 6) and a.org_code =:org_code";
            p.clear();
            p.setString("org_code", orgCode);
            p.setString("node_path", aPath + "%");

            DataRow dataRow = masterDaoHelper.selectOne(sql, p);
            long cn = dataRow.getLong("cn");
            flag = cn == 1L;
        }

        return flag;
    }

    private DataRow getBsLpnReg(String lpn) {
        DataRow p = DataRowImpl.create();
        p.setString("lpn", lpn);
        // Check type 5 on bs_lpn_reg is keyed by the LPN alone. checkLpn then compares the row's
        // org_code with the caller's org.
        return checkHelper.checkData("bs_lpn_reg", p, 5L
        );
    }

    private String checkMnMtrl(String lpnMtrlCode, DataRow bsMo, DataRow lpnLastMnInfo) {
        String orgCode = bsMo.getString("org_code");
        String moCode = bsMo.getString("mo_code");
        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        mtrlParam.setString("mo_code", moCode);
        mtrlParam.setString("mtrl_code", lpnMtrlCode);
        String sql = "select tn_qty from bs_mn_mtrl a where a.org_code =:org_code and a.mn_code =:mo_code and a.mtrl_code =:mtrl_code ";
        DataRow bsMnMtrl = masterDaoHelper.selectOne(sql, mtrlParam);
        BusinessAssertion.isTrue(bsMnMtrl != null, messageHelper.getAsFormat("smt.msg.0507", lpnMtrlCode, moCode));
        // bsp0001 0 means tn_qty decides. A material demand with zero tn_qty is refused with
        // smt.msg.0509 before the sharing check runs.
        int bsp0001Val = bsPhasePrmService.getInt(orgCode, bsMo.getString("phase_code"), "bsp0001", false);
        boolean assignFlag = (bsp0001Val == 0
                && NumberUtils.equal(bsMnMtrl.getNumeric("tn_qty"), BigDecimal.ZERO));
        BusinessAssertion.isFalse(assignFlag, messageHelper.getAsFormat("smt.msg.0509", lpnMtrlCode, moCode));

        DataRow grpParam = DataRowImpl.create();
        grpParam.setString("aorg_code", orgCode);
        grpParam.setString("amtrl_code", lpnMtrlCode);
        grpParam.setString("fm_mo_code", moCode);
        // The sharing check runs from this order to the order that currently holds the LPN.
        // checkLpn has already asserted that lpnLastMnInfo is not null.
        if (lpnLastMnInfo != null) {
            grpParam.setString("to_mo_code", lpnLastMnInfo.getString("mn_code"));
        } else {
            grpParam.setString("to_mo_code", "");
        }
        // The returned string becomes is_share in checkLpn. The code compares it against "n" and
        // "y".
        return mesUpperFeedCommonService.mesGetMtrlIsShareInGrp(grpParam);
    }

    private DataRow getBsMtrl(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        // Check type 1, shared by checkLpn and the two load-record builders.
        return checkHelper.checkData("bs_mtrl", p, 1L);
    }

    /**
     * Resolves a pack LPN to its single demand child. The pack must be in bs_lpn_tree. Under its
     * full node_path, zero active children raise smt.msg.0209, more than one raise mes.msg.0740,
     * and a child whose stock lpn_type is not 2 raises smt.msg.0250.
     */
    private String getBsMnLpnPackMtrl(String orgCode, String lpn) {
        String sql =
                "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);
        DataRow r = masterDaoHelper.selectOne(sql, p);
        BusinessAssertion.isFalse(r == null, messageHelper.getAsFormat("smt.msg.0209", lpn));
        String nodePath = r.getString("node_path");

        sql = "with tmp_lpn as (\n" +
                "  select a.lpn_id, a.lpn_type\n" +
                "  from bs_lpn_stock a\n" +
                "  inner join bs_lpn_tree b on a.org_code = b.org_code and a.ext_lpn = b.lpn\n" +
                "  where a.org_code =:org_code and b.node_path like :node_path\n" +
                "  group by a.lpn_id, a.lpn_type\n" +
                ")\n" +
                "select count(1) cn, max(case when b.lpn_type = 2 then 0 else 1 end) flg, max(a.lpn_id) lpn_id\n" +
                "from bs_mn_lpn a\n" +
                "inner join tmp_lpn b on a.lpn_id = b.lpn_id\n" +
                "where a.lpn_mp_stat in (1, 2, 4, 6) and a.org_code =:org_code";
        p.clear();
        p.setString("org_code", orgCode);
        p.setString("org_code", orgCode);
        p.setString("node_path", nodePath + "%");

        DataRow dataRow = masterDaoHelper.selectOne(sql, p);
        long cn = dataRow.getLong("cn");
        // flg is the maximum over rows, 0 for lpn_type 2 and 1 otherwise. With cn 1 it describes
        // the one child. For example, a single type-2 child gives cn 1 and flg 0, and its lpn_id
        // is returned.
        int flg = dataRow.getInt("flg");

        BusinessAssertion.isFalse(cn == 0L, messageHelper.getAsFormat("smt.msg.0209", lpn));
        BusinessAssertion.isTrue(cn == 1L, messageHelper.getAsFormat("mes.msg.0740", lpn));
        BusinessAssertion.isTrue(flg == 0, messageHelper.getAsFormat("smt.msg.0250", lpn));
        return dataRow.getString("lpn_id");
    }
}
