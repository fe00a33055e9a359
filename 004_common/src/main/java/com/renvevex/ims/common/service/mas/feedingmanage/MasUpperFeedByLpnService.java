/*
 * Checks and books the loading of labelled material (LPNs) onto a production order's work
 * position, device and work unit. A scan flow first runs scanLpnFindMoCode to turn a scanned code
 * into an order. checkBeforeSave then chains checkWpCode, the optional checkDevCode and
 * checkWuCode, checkLpn and beforeCheckQty, and each of these reads and writes keys of one shared
 * params DataRow, such as step, ds_wp, m3, bs_lpn_stock_row, bs_mtrl_row, main_code, is_share and
 * lpn_use. Two transactional methods then consume that row: saveTranMtrlQdAndWholeLpnBorrow posts
 * a quantity adjustment or a whole-label borrow and sets now and user_code, and save re-reads
 * current data, splits the label's mix rows, updates bs_mn_lpn, inserts mes_mo_mtrl_ld rows,
 * writes logs and updates work-unit load state.
 */
package com.renvevex.ims.common.service.mas.feedingmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.borrowmanage.MasBorrowCommonService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.util.MasServiceIntercept;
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
 * 上料 - 按LPN上料
 */
public class MasUpperFeedByLpnService extends BaseService {

    /**
     * Key under which selectUpperFeedDetail returns its detail table in the result row.
     */
    public static final String UPPER_FEED_DETAIL = "upper_feed_detail";
    /**
     * Injected services follow. None of these fields is reassigned, so per-scan data lives only in
     * the params rows passed between methods.
     */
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
     * Used only by checkMnMtrl, which asks it whether the label's material may be shared between
     * this order and the label's current order within a group.
     */
    @Autowired
    protected MasUpperFeedCommonService masUpperFeedCommonService;
    @Autowired
    private MasBorrowCommonService masBorrowCommonService;
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
    /**
     * Supplies the custom hooks called before and after the label check and after save, each
     * wrapped in checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;
    /**
     * Used by checkSku to read the order's SKU-creation tag and to validate a label SKU against
     * the allocation SKU.
     */
    @Autowired
    protected MesUpperFeedCommonService mesUpperFeedCommonService;

    /**
     * 扫码查找工单
     *
     * @param params
     * @param result
     * @return
     */
    public DataRow scanLpnFindMoCode(DataRow params, DataRow result) {
        // Resolves a scanned label to the production order it was last operated under and returns
        // phase_code, pl_code, mo_code, prod_code and prod_name in result. Every failed check
        // throws through BusinessAssertion or BusinessException, so a returned row means all
        // checks passed.
        String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
        String lpnFindMoCode = checkHelper.checkDataRowAndGetValue(params, "scan_lpn_find_mo_code", 3L, String.class);

        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnFindMoCode);
        // The scan may be raw QR content; getLpn maps it to the label code for the organization,
        // and params keeps the resolved value for the caller.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpn);

        // Package-type labels are refused here. The message names the label and the lpn_type
        // display text for value 2, taken from columnMapHelper.
        boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
        if (packLpn) {
            String messages = messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.get("column.lpn"), lpn, messageHelper.get("column.lpn_type"), columnMapHelper.getColumnValueName("lpn_type", 2));
            throw new BusinessException(messages);
        }
        // 取 LPN 库存信息
        DataRow checkLpnParams = DataRowImpl.create();
        checkLpnParams.setString("org_code", orgCode);
        checkLpnParams.setString("lpn", lpn);
        // check_type is a code understood by checkBsLpnStockAttributeByLpn and is passed through
        // unchanged. The returned stock row supplies the org_code and lpn_id used for the
        // last-operation lookup below.
        checkLpnParams.setLong("check_type", 37889L);
        DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
        // A label whose lpn_lock_type is 3 is rejected with bs.msg.0790.
        boolean lockTypeBool = 3 == bsLpnStockRow.getInt("lpn_lock_type");
        BusinessAssertion.isFalse(lockTypeBool, messageHelper.getAsFormat("bs.msg.0790", new Object[]{lpn}));
        // mn_code 取最后一步操作工单
        DataRow bsParams = DataRowImpl.create();
        // bsGetLpnLastMnInfo takes the a-prefixed keys aorg_code and alpn_id. Its row carries
        // mn_code, mn_src_type, pl_code, org_code and lpn of the newest operation on the label.
        bsParams.setString("aorg_code", bsLpnStockRow.getString("org_code"));
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        DataRow bsGetLpnLastMn = bsService.bsGetLpnLastMnInfo(bsParams);
        BusinessAssertion.isNotNull(bsGetLpnLastMn, messageHelper.getAsFormat("mes.msg.0335", new Object[]{lpn}));//MES0335:条码{0}取不到操作工单信息
        boolean srcTypeBool = bsGetLpnLastMn.getInt("mn_src_type") == 2;
        BusinessAssertion.isTrue(srcTypeBool, messageHelper.getAsFormat("smt.msg.0127", new Object[]{bsGetLpnLastMn.getString("lpn"), bsGetLpnLastMn.getString("mn_code")}));//SMT0127:条码{0}的操作工单{1}不是生产工单
        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code", bsGetLpnLastMn.getString("org_code"));
        querySqlWhere.setString("mo_code", bsGetLpnLastMn.getString("mn_code"));

        // The row may be absent, so the assertion right after turns a missing order into SMT0129
        // instead of a later null dereference.
        DataRow bsMo = checkHelper.checkData("bs_mo", querySqlWhere, 0L);
        BusinessAssertion.isNotNull(bsMo, messageHelper.getAsFormat("smt.msg.0129", new Object[]{bsGetLpnLastMn.getString("lpn"), bsGetLpnLastMn.getString("mn_code"), bsGetLpnLastMn.getString("org_code")}));//SMT0129:条码{0}的操作工单{1}不存在于组织{2}
        // The order must belong to the organization given in the request. An order found under the
        // stock row's organization but a different request organization fails with the same
        // SMT0129 text.
        boolean orgBool = bsMo.getString("org_code").equals(params.getString("org_code"));
        BusinessAssertion.isTrue(orgBool, messageHelper.getAsFormat("smt.msg.0129", new Object[]{bsGetLpnLastMn.getString("lpn"), bsMo.getString("mo_code"), bsMo.getString("org_code")}));//条码{0}的操作工单{1}不存在于组织{2}
        // Reuses the same org_code and mo_code filter. The schedule's pl_code is the line the
        // order is planned on, and the line checks below compare against it.
        DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", querySqlWhere, 5L);

        String plCode = bsMoSchedRow.getString("pl_code");
        // 生产工单非执行状态时需要拦截
        String sql = "select 1 from bs_phase where org_code=:org_code and phase_code=:phase_code and is_valid='y' and phase_type=5";
        boolean hasData = masterDaoHelper.hasData(sql, bsMo);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("smt.msg.0248", new Object[]{bsGetLpnLastMn.getString("lpn"), bsGetLpnLastMn.getString("mn_code")}));//SMT0248:条码{0}的操作工单{1}非执行状态
        // Line checks apply only when the last operation recorded a real line, that is a non-empty
        // value other than "-". That line must equal the scheduled line and must be a valid line
        // of the order's phase.
        if (bsGetLpnLastMn.existsAndNotEmpty("pl_code") && !"-".equals(bsGetLpnLastMn.getString("pl_code"))) {
            // 获取工单排产中的生产线
            boolean plCodeBool = bsGetLpnLastMn.getString("pl_code").equals(plCode);
            BusinessAssertion.isTrue(plCodeBool, messageHelper.getAsFormat("smt.msg.0130", new Object[]{lpn, bsMo.getString("mo_code")}));
            String plSql = "select 1 from bs_pl where org_code =:org_code and is_valid ='y' and phase_code =:phase_code and pl_code = :pl_code";
            // The filter row is cleared and refilled so the existence query binds exactly
            // org_code, phase_code and pl_code.
            querySqlWhere.clear();
            querySqlWhere.setString("org_code", bsMo.getString("org_code"));
            querySqlWhere.setString("phase_code", bsMo.getString("phase_code"));
            querySqlWhere.setString("pl_code", plCode);
            boolean aBoolean = masterDaoHelper.hasData(plSql, querySqlWhere);
            BusinessAssertion.isTrue(aBoolean, messageHelper.getAsFormat("smt.msg.0130", new Object[]{lpn, bsMo.getString("mo_code")}));
        }
        querySqlWhere.clear();
        querySqlWhere.setString("org_code", bsMo.getString("org_code"));
        querySqlWhere.setString("phase_code", bsMo.getString("phase_code"));
        querySqlWhere.setString("mo_code", bsMo.getString("mo_code"));
        // plSql and pl stay empty unless a real line is known, so without one the order query
        // ignores the schedule line and result pl_code is "". Example: a last-operation pl_code of
        // "-" gives pl "" and no line filter.
        String plSql = "";
        String pl = "";
        if (bsGetLpnLastMn.existsAndNotEmpty("pl_code") && !"-".equals(bsGetLpnLastMn.getString("pl_code"))) {
            querySqlWhere.setString("pl_code", plCode);
            plSql = "and bs_mo_sched.pl_code = :pl_code";
            pl = plCode;
        }
        // Only existence matters. The order must match the phase, be in mo_stat 2 or 3, not be
        // cancelled and have include_pos 1, and when a line is known its schedule must be on that
        // line. The left joins keep the row even without product or schedule data.
        sql = "select bs_mo.phase_code,bs_mo.mo_code,bs_mo.prod_code,vi_bs_prod.prod_name from bs_mo\n" +
                "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code\n" +
                "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code\n" +
                "where\n" +
                "  bs_mo.org_code = :org_code\n" +
                "  and bs_mo.mo_code = :mo_code\n" +
                "  and bs_mo.phase_code = :phase_code\n  " +
                plSql + "\n" +
                "  and bs_mo.mo_stat in(2,3)\n" +
                "  and bs_mo.is_cancel = 'n'\n" +
                "  and bs_mo.include_pos = 1";
        // A null row means the order falls outside these conditions and raises mes.msg.0489. The
        // selected columns are not copied into result.
        DataRow moRow = masterDaoHelper.selectOne(sql, querySqlWhere);
        BusinessAssertion.isNotNull(moRow, messageHelper.getAsFormat("mes.msg.0489"
                , //条码{0}的操作工单{1}不在排期中,请通过其他功能处理
                new Object[]{bsGetLpnLastMn.getString("lpn"), bsGetLpnLastMn.getString("mn_code")}));

        // Result values come from the bs_mo row fetched by checkData, with pl_code holding pl as
        // derived above.
        result.setString("phase_code", bsMo.getString("phase_code"));
        result.setString("pl_code", pl);
        result.setString("mo_code", bsMo.getString("mo_code"));
        result.setString("prod_code", bsMo.getString("prod_code"));
        result.setString("prod_name", bsMo.getString("prod_name"));
        return result;
    }

    public void checkWpCode(DataRow params) {
        // Validates the work position for the order and writes the next scan step into params. The
        // step is scan_dev_code when allocations name a device, scan_wu_code when more than one
        // live work unit exists, and otherwise scan_lpn with wu_code (and wu_name when known)
        // already filled. It also stores ds_mtrl_list, wp_name and ds_wp; checkDevCode later reads
        // ds_wp.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);

        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code", orgCode);
        querySqlWhere.setString("wp_code", wpCode);
        // 工位
        DataRow bsWp = checkHelper.checkData("bs_wp", querySqlWhere, 5L);
        //工单的工艺路线是不是有这个工位
        String sql = "with tmp_wu as (\n" +
                "select count(1) wu_cn,max(wu_code) wu_code \n" +
                "  from (select b.wu_code,b.wp_stat,b.is_cancel,row_number() over(partition by b.wu_code order by b.wu_code,b.seq desc) rw\n" +
                "    from bs_mo_tpwp a\n" +
                "    inner join bs_mo_prog_wp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
                "    where a.org_code =:org_code and a.mo_code =:mo_code and a.wp_code =:wp_code\n" +
                ") x \n" +
                "where rw=1 and is_cancel='n' and wp_stat<>4 ) \n" +
                "select max(a.dev_code) dev_code, max(b.wu_code) wu_code, max(b.wu_cn) wu_cn, max(case when c.mg_type=1 then 1 else 0 end) mg_type \n" +
                "from bs_mo_mtrlloc a left join tmp_wu b on 1=1 \n" +
                "inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code  \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.wp_code=:wp_code";
        // mo_code is added only now; the filter then holds org_code, wp_code and mo_code for this
        // query and the next.
        querySqlWhere.setString("mo_code", moCode);
        DataRow dsWp = masterDaoHelper.selectOne(sql, querySqlWhere);
        // 取mg_type
        BusinessAssertion.isFalse(dsWp == null || dsWp.existsAndIsEmpty("mg_type"), messageHelper.getAsFormat("mes.msg.0735", new Object[]{wpCode}));//MES0735:生产工单没有{0}的投料信息
        // After the emptiness check mg_type has a value. It must be 1, meaning at least one
        // allocated material of this position has mg_type 1.
        boolean mgTypeBool = 1 == dsWp.getInt("mg_type");
        BusinessAssertion.isTrue(mgTypeBool, messageHelper.getAsFormat("mes.msg.0736", new Object[]{wpCode}));//MES0736:生产工单没有{0}的标签管理物料
        //取工艺路线信息
        sql = "select\n" +
                "  min(is_cancel) is_cancel,min(case when wp_stat in(1, 4, 5) then wp_stat else 0 end) wp_stat\n" +
                "from(select b.wu_code,b.wp_stat,b.is_cancel,row_number() over(partition by b.wu_code\n" +
                "  order by b.wu_code,b.seq desc) rw\n" +
                "  from bs_mo_tpwp a\n" +
                "  inner join bs_mo_prog_wp b on a.mo_tpwp_id = b.mo_tpwp_id\n" +
                "  where a.org_code =:org_code and a.mo_code =:mo_code and a.wp_code =:wp_code ) x\n" +
                "where rw = 1";
        DataRow dsProgWu = masterDaoHelper.selectOne(sql, querySqlWhere);
        if (dsProgWu != null) {
            //是否作废
            boolean isCancelBool = "y".equals(dsProgWu.getString("is_cancel"));
            BusinessAssertion.isFalse(isCancelBool, messageHelper.getAsFormat("mes.msg.0321", new Object[]{messageHelper.getColumn("wp_code"), wpCode}));
            //状态
            boolean wpStatBool = dsProgWu.getInt("wp_stat") != 0;
            BusinessAssertion.isFalse(wpStatBool, messageHelper.getAsFormat("mes.msg.1831", new Object[]{wpCode, columnMapHelper.getColumnValueName("wp_stat", dsProgWu.getInt("wp_stat"))})); //MES1831:生产工单工位{0}不为未开始状态{1},不能做扫码添料
        }
        // Binds from params rather than from the filter row; params already holds org_code,
        // mo_code and wp_code, read above. Only mg_type 1 materials are listed, one row per
        // material.
        sql = "select bs_mtrl.mtrl_code, bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc from bs_mo_mtrlloc\n" +
                "inner join bs_mtrl on bs_mo_mtrlloc.org_code = bs_mtrl.org_code and bs_mo_mtrlloc.mtrl_code = bs_mtrl.mtrl_code\n" +
                "where\n" +
                "  bs_mo_mtrlloc.org_code = :org_code\n" +
                "  and bs_mo_mtrlloc.mo_code = :mo_code\n" +
                "  and bs_mo_mtrlloc.wp_code = :wp_code\n" +
                "  and bs_mtrl.mg_type = 1 \n" +
                "group by bs_mtrl.mtrl_code, bs_mtrl.mtrl_name ,bs_mtrl.mtrl_desc";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        params.setObject("ds_mtrl_list", dataTable);
        params.setString("wp_name", bsWp.getString("wp_name"));
        // ds_wp is stored wrapped in Params, and checkDevCode reads it back as a DataRow to reuse
        // wu_code and wu_cn.
        params.setObject("ds_wp", new Params(dsWp));
        // Example: dev_code "D1" asks for a device scan even with several work units. dev_code "-"
        // with wu_code set and wu_cn 3 asks for a work-unit scan, and dev_code "-" with wu_cn 1
        // goes straight to the label scan.
        boolean devBool = dsWp.existsAndNotEmpty("dev_code") && !"-".equals(dsWp.getString("dev_code"));
        if (devBool) {
            params.setString("step", "scan_dev_code");
        } else {
            // wu_cn above 1 prompts for a work-unit scan; with exactly one live unit the code is
            // filled in automatically below.
            boolean wuBool = dsWp.existsAndNotEmpty("wu_code") && !"-".equals(dsWp.getString("wu_code")) && NumberUtils.greater(dsWp.getNumeric("wu_cn"), BigDecimal.ONE);
            if (wuBool) {
                params.setString("step", "scan_wu_code");
            } else {
                params.setString("step", "scan_lpn");
                // An empty wu_code becomes "-". A real code is looked up in bs_wu for its name,
                // while "-" is passed on without a name.
                if (dsWp.existsAndIsEmpty("wu_code")) {
                    params.setString("wu_code", "-");
                } else {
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

    /*---------------------------------------按设备投料检查---------------------------------------*/

    public void checkDevCode(DataRow params) {
        // Runs after checkWpCode, which left ds_wp in params. The scanned device must exist and be
        // allocated to this order and position. It then applies the same wu_cn rule as checkWpCode
        // to choose scan_wu_code or scan_lpn, and stores dev_name.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String devCode = checkHelper.checkParamsAndGetValue(params, "dev_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);

        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code", orgCode);
        querySqlWhere.setString("dev_code", devCode);
        DataRow dsDev = checkHelper.checkData("bs_dev", querySqlWhere, 5L);
        DataRow dsWp = params.getObject("ds_wp", DataRow.class);

        String sql = "select 1 from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code and dev_code=:dev_code";
        // Binds straight from params, which now carry dev_code as well as org_code, mo_code and
        // wp_code.
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.0738", new Object[]{moCode, wpCode, devCode}));
        boolean wuBool = dsWp.existsAndNotEmpty("wu_code") && !"-".equals(dsWp.getString("wu_code"))
                && NumberUtils.greater(dsWp.getNumeric("wu_cn"), BigDecimal.ONE);
        // When no work-unit scan is needed, wu_code is filled here from ds_wp, or set to "-" when
        // ds_wp has none.
        if (!wuBool) {
            params.setString("wu_code", dsWp.existsAndNotEmpty("wu_code") ? dsWp.getString("wu_code") : "-");
        }
        params.setString("step", wuBool ? "scan_wu_code" : "scan_lpn");
        params.setString("dev_name", dsDev.getString("dev_name"));
    }

    /*---------------------------------------按工步投料检查---------------------------------------*/

    public void checkWuCode(DataRow params) {
        // Confirms the scanned work unit for the order and position. The unit is loaded by
        // org_code, wu_code and phase_code. Its newest progress row, taken by seq descending, must
        // exist, must not be cancelled and must not be in wp_stat 4. On success wu_name is stored.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        String phaseCode = checkHelper.checkParamsAndGetValue(params, "phase_code", 3L, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);
        String wuCode = checkHelper.checkParamsAndGetValue(params, "wu_code", 3L, String.class);
        // 取工步信息
        DataRow querySqlWhere = DataRowImpl.create();
        querySqlWhere.setString("org_code", orgCode);
        querySqlWhere.setString("wu_code", wuCode);
        querySqlWhere.setString("phase_code", phaseCode);
        DataRow dsWu = checkHelper.checkData("bs_wu", querySqlWhere, 517L);
        // 取工步的执行信息
        String sql = "select b.wp_stat,b.is_cancel from bs_mo_tpwp a \n" +
                "inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "where a.org_code=:org_code  and a.mo_code=:mo_code\n" +
                "and a.wp_code=:wp_code and b.wu_code=:wu_code order by b.seq desc ";
        // Binds from params, which hold every key the query names, since each was read above
        // through checkParamsAndGetValue.
        DataRow dsProgWu = masterDaoHelper.selectOne(sql, params);
        BusinessAssertion.isNotNull(dsProgWu, messageHelper.getAsFormat("mes.msg.0739", new Object[]{moCode, wpCode, wuCode}));//MES0739:生产工单{0}和工位{1}下没有工步{2}的信息
        // 是否作废
        boolean isCancelBool = "y".equals(dsProgWu.getString("is_cancel"));
        BusinessAssertion.isFalse(isCancelBool, messageHelper.getAsFormat("mes.msg.0321", new Object[]{messageHelper.getColumn("wu_code"), wuCode}));
        // 是否完工
        boolean wpStatBool = 4 == dsProgWu.getInt("wp_stat");
        BusinessAssertion.isFalse(wpStatBool, messageHelper.getAsFormat("mes.msg.0353", new Object[]{messageHelper.getColumn("wu_code"), wuCode}));
        params.setString("wu_name", dsWu.getString("wu_name"));
    }

    /**
     * 查询上料明细
     *
     * @param params
     * @return
     */
    public DataRow selectUpperFeedDetail(DataRow params) {
        // Both keys are only checked here; the query reads their values again through params.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        DataRow result = DataRowImpl.create();
        // Base rows are the distinct main_code, wp_code and dev_code allocations of the order that
        // have nctl_ld 'n' and a label-managed material (mg_type 1). f adds scheduled work units
        // per position, g sums remain_qty of the order's labels still in lpn_mp_stat 1, and b
        // counts active load records (ld_stat 1) with their quantity and earliest date. Missing
        // joins default to 0, and the column aliased is_cancel holds 'y' when active load records
        // exist, else 'n'.
        String sql = "select c.mtrl_code,d.wp_code,f.wu_code,\n" +
                "  case when g.main_code is null then 0 else g.mes_nld_qtys end mes_nld_qtys,\n" +
                "  case when b.ld_flag is null then 'n' else b.ld_flag end is_cancel,\n" +
                "  case when b.ld_lpns is null then 0 else b.ld_lpns end mes_ld_lpns,\n" +
                "  case when b.ld_qtys is null then 0 else b.ld_qtys end mes_ld_qtys,b.min_ld_date as mes_min_ld_date,\n" +
                "  c.mtrl_name,c.mtrl_desc,d.wp_name,a.dev_code\n" +
                "from (\n" +
                "  select distinct org_code,main_code,wp_code,dev_code from bs_mo_mtrlloc a\n" +
                "  where org_code=:org_code and mo_code=:mo_code and nctl_ld='n' \n" +
                "    and exists(select 1 from bs_mtrl x where a.org_code=x.org_code and a.mtrl_code=x.mtrl_code and x.mg_type=1)\n" +
                "  ) a \n" +
                "  left join (\n" +
                "    select distinct a.wp_code,b.wu_code from bs_mo_tpwp a \n" +
                "    inner join bs_mo_sched_wp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "    where a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "  ) f on a.wp_code=f.wp_code  \n" +
                "  left join (\n" +
                "    select main_code,wp_code,dev_code,wu_code,sum(remain_qty ) mes_nld_qtys from bs_mn_lpn \n" +
                "    where org_code=:org_code and mn_code=:mo_code and lpn_mp_stat =1 and mn_out_date between :date1 and :date2\n" +
                "    group by main_code,wp_code,dev_code,wu_code\n" +
                "  ) g on a.main_code=g.main_code and a.wp_code=g.wp_code and a.dev_code=g.dev_code and f.wu_code=g.wu_code \n" +
                "  left join (\t\n" +
                "    select main_code,wp_code,dev_code,wu_code,'y' ld_flag,count(1) ld_lpns,sum(remain_qty) ld_qtys,min(ld_date) min_ld_date\n" +
                "    from mes_mo_mtrl_ld \n" +
                "    where org_code=:org_code and mo_code=:mo_code and ld_stat=1 and ld_date between :date1 and :date2\n" +
                "    group by main_code,wp_code,dev_code,wu_code\n" +
                "  ) b on a.main_code=b.main_code and a.wp_code=b.wp_code and a.dev_code=b.dev_code and f.wu_code=b.wu_code \n" +
                "left join bs_mtrl c on a.org_code=c.org_code and a.main_code=c.mtrl_code \n" +
                "left join bs_wp d on a.org_code=d.org_code and a.wp_code=d.wp_code \n" +
                "order by b.ld_lpns,a.wp_code,f.wu_code,a.main_code\n";
        // date1 and date2 bound the out and load dates that g and b consider. They are derived
        // from the server time with offsets of 180 and 1 days through CoreUtils and are written
        // into the caller's params.
        params.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dataTable = masterDaoHelper.select(sql, params);
        result.setObject(UPPER_FEED_DETAIL, dataTable);
        return result;
    }

    /*---------------------------------------按LPN上料检查---------------------------------------*/

    public void checkLpn(DataRow params) {
        // Central label check before loading. It resolves the scan to an LPN, runs a custom
        // pre-hook, checks the order, handles package labels, validates stock and the label's
        // newest operation, and checks MSD rules, sharing, state, receipt, quantity and QC. It
        // then resolves main_code and the SKU. On success params holds lpn, created_date, the mtrl
        // fields, bs_lpn_stock_row, bs_mtrl_row, possibly main_code and is_select_main, m3,
        // is_share and lpn_use.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        String phaseCode = checkHelper.checkParamsAndGetValue(params, "phase_code", 3L, String.class);
        String wpCode = checkHelper.checkParamsAndGetValue(params, "wp_code", 3L, String.class);
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "lpn_qrcode", 3L, String.class);
        // dev_code defaults to "-". That value is bound in the main_code query, so a call without
        // a device matches only allocations whose dev_code is "-".
        String devCode = "-";
        if (params.existsAndNotEmpty("dev_code")) {
            devCode = params.getString("dev_code");
        }
        String columnName = messageHelper.get("column.lpn");
        // 取 LPN 条码
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        // The resolved lpn is stored before the hook runs, so the hook sees it.
        params.setString("lpn", lpn);

        //开始：自定义过程
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masBeforeCheckLpnForLoadMtrlApi(params));
        //结束自定义过程

        DataRow bsMo = checkHelper.checkData("bs_mo", params, 1L);
        checkHelper.checkStat(bsMo, "mo_code", "mo_stat", new int[]{2, 3});
        params.setObject("created_date", bsMo.getDate("created_date"));
        boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
        String aLpnId = null;
        // For a package label, the registration must belong to the request organization.
        // getBsMnLpnPackMtrl must then find exactly one in-use inner label of lpn_type 2, and that
        // inner lpn_id goes to the stock check along with the package lpn.
        if (packLpn) {
            //检查bs_lpn_reg表中是否有相关联此lpn的组织数据
            DataRow bsLpnReg = getBsLpnReg(lpn);
            String lpnRegOrgCode = bsLpnReg.getString("org_code");
            boolean orgCodeBool = StringUtils.equals(lpnRegOrgCode, orgCode);
            BusinessAssertion.isTrue(orgCodeBool, messageHelper.getAsFormat("bs.msg.0783", new Object[]{lpn, lpnRegOrgCode}));//BS0783:条码 {0} 无法在组织 {1} 下使用。
            //查询出内部的LPN_ID
            aLpnId = getBsMnLpnPackMtrl(orgCode, lpn);
        }

        // 取 LPN 库存信息
        DataRow checkLpnParams = DataRowImpl.create();
        checkLpnParams.setString("org_code", orgCode);
        checkLpnParams.setString("lpn", lpn);
        if (aLpnId != null) {
            checkLpnParams.setString("lpn_id", aLpnId);
        }
        // Package and plain labels use different check_type codes, which are passed unchanged to
        // the stock service.
        if (packLpn) {
            checkLpnParams.setLong("check_type", 9798059009L);
        } else {
            checkLpnParams.setLong("check_type", 9798063105L);
        }
        DataRow bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
        // mn_code 取最后一步操作工单
        DataRow bsParams = DataRowImpl.create();
        // Here the last operation is looked up by alpn_id only, unlike scanLpnFindMoCode, which
        // also passes aorg_code.
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        DataRow lpnLastMnInfo = bsService.bsGetLpnLastMnInfo(bsParams);
        BusinessAssertion.isFalse(null == lpnLastMnInfo, messageHelper.getAsFormat("smt.msg.0126", new Object[]{lpn}));//SMT0126:条码{0}取不到操作工单信息，可以使用MO逆向功能处理
        // 当前 MO 是否为 消耗 LPN 对应的 MO
        String lpnMtrlCode = bsLpnStockRow.getString("mtrl_code");
        boolean moTypeBool = 0 == bsMo.getInt("mo_type");
        boolean mtrlCodeBool = !StringUtils.equals(lpnMtrlCode, bsMo.getString("prod_code"));
        String sql = "select 1 from bs_lpn_attr a where lpn_id=:lpn_id and lpnattr_type=1 \n" +
                "and exists(select 1 from bs_mo_rma x where x.org_code=:org_code and x.mo_code=:mo_code \n" +
                "and x.rma_code=a.lpnattr_value)";
        DataRow attrP = DataRowImpl.create();
        attrP.setObject("lpn_id", bsLpnStockRow.getString("lpn_id"));
        attrP.setObject("org_code", orgCode);
        attrP.setObject("mo_code", moCode);
        Boolean aBoolean = masterDaoHelper.hasData(sql, attrP);
        boolean backBool = 2 == bsMo.getInt("mo_type") && aBoolean; // 是退料工单 且 退料单和该操作单对应
        if (moTypeBool || (mtrlCodeBool && !backBool)) {
            // 库存使用标签不能为是
            checkLpnParams.setLong("check_type", 274878170113L);
            // The stock row is replaced by this second check's result. Neither it nor the last
            // operation may have is_rc 'y'.
            bsLpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
            boolean isRcB = "y".equals(bsLpnStockRow.getString("is_rc"));
            BusinessAssertion.isFalse(isRcB, messageHelper.getAsFormat("bs.msg.0480", new Object[]{messageHelper.get("column.lpn"), lpn}));
            boolean isRcBool = "y".equals(lpnLastMnInfo.getString("is_rc"));
            BusinessAssertion.isFalse(isRcBool, messageHelper.getAsFormat("bs.msg.0480", new Object[]{messageHelper.get("column.lpn"), lpn}));
        }

        // Material master of the label's material; its is_msd, is_use_sku and name fields drive
        // the steps below.
        DataRow bsMtrl = getBsMtrl(orgCode, lpnMtrlCode);
        // 检查物料是不是MSD物料
        boolean isMsdBool = "y".equals(bsMtrl.getString("is_msd"));
        // For MSD material the WMS overdue check always runs, and msd_stat must also be 1 unless
        // the phase parameter mesp0001 includes 1.
        if (isMsdBool) {
            // 检查ims物料状态
            smtInternalService.invokeWmsCheckLpnIsMsdOverDue(orgCode, bsLpnStockRow.getString("lpn_id"));
            String mesp0001 = bsPhasePrmService.getString(orgCode, bsMo.getString("phase_code"), "mesp0001", false);
            // 需要依据bs_phase_prm中的【mesp0001】检查
            boolean b = BsUtils.includeElement(mesp0001, new Object[]{1});
            if (!b) {
                boolean msdStatBool = 1 == bsLpnStockRow.getInt("msd_stat");
                BusinessAssertion.isTrue(msdStatBool, messageHelper.getAsFormat("smt.msg.0503", new Object[]{bsLpnStockRow.getString("lpn")}));//SMT0503:LPN{0}不在标准区中
            }
        }

        // is_share stays "n" for orders without mo_grp. Otherwise checkMnMtrl both validates the
        // material against the order and returns the share flag.
        String isShare = "n";
        if (bsMo.existsAndNotEmpty("mo_grp")) {
            // 检查物料是不是 共享上料 分组内工单 共享仓上料
            isShare = checkMnMtrl(lpnMtrlCode, bsMo, lpnLastMnInfo);
        }
        /*校验**/
        // 最后一步操作
        int lpnMpStat = lpnLastMnInfo.getInt("lpn_mp_stat");
        String mnCode = lpnLastMnInfo.getString("mn_code");
        boolean mpStatBool = 1 == lpnMpStat || 6 == lpnMpStat;
        BusinessAssertion.isTrue(mpStatBool, checkHelper.getColumnStatNotOptMsg(lpnLastMnInfo, "lpn", "lpn_mp_stat"));
        //是否已收货
        boolean rcvBool = "n".equals(lpnLastMnInfo.getString("is_rcv")) && 0 != bsMo.getInt("rcv_type");
        BusinessAssertion.isFalse(rcvBool, messageHelper.getAsFormat("smt.msg.0510", new Object[]{lpn}));//SMT0510:条码{0}未收货,不能操作
        //数量大于0
        boolean qtyBool = 1 == lpnMpStat && NumberUtils.lessEqual(lpnLastMnInfo.getNumeric("remain_qty"), BigDecimal.ZERO);
        BusinessAssertion.isFalse(qtyBool, messageHelper.getAsFormat("smt.msg.0506", new Object[]{lpn}));//SMT0506:条码{0}数量为0，不能上料
        // 作业中要上料的 MO 需要判断来料质检结果
        if (moCode.equals(mnCode) && "y".equals(lpnLastMnInfo.getString("is_out_qc"))) {
            DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", lpnLastMnInfo, 0L);
            boolean qcStatBool = bsMnLpnQcDb == null || bsMnLpnQcDb.getInt("out_qc_stat") == 0;
            BusinessAssertion.isFalse(qcStatBool, messageHelper.getAsFormat("wms.msg.0831", new Object[]{lpn}));//WMS0831:条码{0}未进行产品来料QC检验
        }
        // flag is true when the label already belongs to this order: state 1 with mn_code equal to
        // mo_code, or state 6 with mn_code_t equal to mo_code. Otherwise both orders must share a
        // non-empty mo_grp and is_share must be 'y'. The message names mn_code for state 1 and
        // mn_code_t for other states.
        boolean flag = 1 == lpnMpStat && moCode.equals(mnCode) || 6 == lpnMpStat && moCode.equals(lpnLastMnInfo.getString("mn_code_t"));
        if (!flag) {//不是当前工单上料
            DataRow lpnMoParam = DataRowImpl.create();
            lpnMoParam.setString("org_code", lpnLastMnInfo.getString("org_code"));
            lpnMoParam.setString("mo_code", lpnLastMnInfo.getString("mn_code"));
            DataRow lpnMoDb = checkHelper.checkData("bs_mo", lpnMoParam, 3L);
            boolean grpBool = bsMo.existsAndNotEmpty("mo_grp") && bsMo.getString("mo_grp").equals(lpnMoDb.getString("mo_grp"));
            boolean mpBool = 1 == lpnMpStat;
            BusinessAssertion.isTrue(grpBool, messageHelper.getAsFormat("smt.msg.0511", new Object[]{lpn, mpBool ? mnCode : lpnLastMnInfo.getString("mn_code_t")}));
            //是否允许跨分组共享工单
            if ("n".equals(isShare)) {
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0511", new Object[]{lpn, mpBool ? mnCode : lpnLastMnInfo.getString("mn_code_t")}));
            }
        }
        // The pre-use check runs only for a label already in state 1 on this order, and only when
        // the request menu is mas1200.001.
        if (1 == lpnMpStat && moCode.equals(mnCode)
                && "mas1200.001".equals(requestHelper.getMenuCode())) {
            // 不分物料上料
            checkPreUse(params, lpnLastMnInfo);
        }

        // 第一个 MTRL 信息
        params.setString("mtrl_code", bsMtrl.getString("mtrl_code"));
        params.setString("mtrl_name", bsMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", bsMtrl.getString("mtrl_desc"));
        params.setObject("bs_lpn_stock_row", new Params(bsLpnStockRow));
        params.setObject("bs_mtrl_row", new Params(bsMtrl));
        // 物料的主备用料
        if (params.notExistsOrIsEmpty("main_code")) {
            StringBuilder mainSql = new StringBuilder();
            mainSql.append("select distinct main_code from bs_mo_mtrlloc a\n" +
                    "where a.org_code=:org_code and a.mo_code=:mo_code and a.mtrl_code=:mtrl_code and a.wp_code=:wp_code and a.dev_code=:dev_code \n" +
                    "and exists(select 1 from bs_mn_mtrl x \n" +
                    "  where a.org_code=x.org_code and a.mo_code=x.mn_code and a.mtrl_code=x.mtrl_code and a.main_code=x.main_code \n");
            int p13 = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
            if (p13 == 0) {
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
            // 无主备料或无入料数
            if (dsMain.isEmpty()) {
                boolean devBool = StringUtils.equals("-", devCode);
                BusinessAssertion.isTrue(devBool, messageHelper.getAsFormat("mes.msg.0741", new Object[]{columnName, lpn, wpCode, devCode}));
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0742", new Object[]{columnName, lpn, wpCode}));
            }
            // With several candidates is_select_main is 'y', main_code stays unset and no SKU
            // check runs here. With exactly one candidate, main_code is set and SKU-managed
            // material is checked at once.
            params.setObject("is_select_main", dsMain.size() > 1 ? "y" : "n");
            if (dsMain.size() == 1) {
                params.setString("main_code", dsMain.get(0).getString("main_code"));
                if ("y".equals(bsMtrl.getString("is_use_sku"))) { // 使用sku 一定有主备料
                    checkSku(params);
                }
            }
        } else if ("y".equals(bsMtrl.getString("is_use_sku"))) {
            checkSku(params);
        }
        // LPN分料信息
        String isUse = "n";
        //判断此标签是否之前在当前工单上过料,如果上过就不应该进行不分物料校验
        String getMesMoMtrlLd = "select 1 from mes_mo_mtrl_ld where mn_inc=:mn_inc ";
        // Binds mn_inc from the last operation, so this tells whether that operation record
        // already has a load record.
        Boolean hasData = masterDaoHelper.hasData(getMesMoMtrlLd, lpnLastMnInfo);
        // lpn_use becomes 'y' only for a label that belongs to another order, with sharing
        // allowed, in state 1, whose remain_qty still equals lpn_init_qty and that has no load
        // record. Example: init 500, remain 500 and no record give 'y'; remain 480 gives 'n'.
        boolean isUseFlag = !moCode.equals(mnCode)
                && "y".equals(isShare)
                && 1 == lpnLastMnInfo.getInt("lpn_mp_stat")
                && NumberUtils.equal(lpnLastMnInfo.getNumeric("lpn_init_qty"),
                lpnLastMnInfo.getNumeric("remain_qty"))
                && !hasData;
        if (isUseFlag) {
            isUse = "y";
        }

        //开始：自定义过程
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masCheckLpnForLoadMtrlApi(params));
        //结束自定义过程

        params.setObject("m3", new Params(lpnLastMnInfo));
        params.setString("is_share", isShare);
        params.setString("lpn_use", isUse);
    }

    /*---------------------------------------SKU检查---------------------------------------*/

    public void checkSku(DataRow params) {
        // Needs the listed keys plus bs_mtrl_row and bs_lpn_stock_row as stored by checkLpn.
        // Nothing is checked unless the material has is_use_sku 'y'.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "mtrl_code", "main_code"}, 3L);
        String devCode = "-";
        if (params.existsAndNotEmpty("dev_code")) {
            devCode = params.getString("dev_code");
        }
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wpCode = params.getString("wp_code");
        String lpnMtrlCode = params.getString("mtrl_code");
        String mainCode = params.getString("main_code");
        DataRow bsMtrl = params.getObject("bs_mtrl_row", DataRow.class);
        DataRow bsLpnStockRow = params.getObject("bs_lpn_stock_row", DataRow.class);

        //必须是使用的sku
        if ("y".equals(bsMtrl.getString("is_use_sku"))) {
            // The allocation for this exact order, position, material, device and main code must
            // exist, otherwise bs.msg.3726 is raised. Its sku_code is the SKU the order expects.
            String sql = "select sku_code from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code \n" +
                    "and wp_code=:wp_code and mtrl_code=:mtrl_code and dev_code=:dev_code\n" +
                    "and main_code=:main_code";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            p.setObject("mtrl_code", lpnMtrlCode);
            p.setObject("wp_code", wpCode);
            p.setObject("dev_code", devCode);
            p.setObject("main_code", mainCode);
            DataRow mtrllocRow = masterDaoHelper.selectOne(sql, p);
            BusinessAssertion.isFalse(mtrllocRow == null, messageHelper.getAsFormat("bs.msg.3726", new Object[]{mainCode, wpCode, moCode}));
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("org_code", orgCode);
            dataRow.setObject("mo_code", moCode);
            dataRow.setObject("mtrl_code", lpnMtrlCode);
            dataRow.setObject("main_code", mainCode);
            // mesGetCrtSkuTag decides whether validation applies. It runs only when the tag is 1
            // and the label SKU differs from the allocation SKU, so equal SKUs always pass.
            DataRow row = mesUpperFeedCommonService.mesGetCrtSkuTag(dataRow);
            //物料标签上的sku
            String lpnSkuCode = bsLpnStockRow.getString("sku_code");
            //工单sku
            String wpCodeSkuCode = mtrllocRow.getString("sku_code");
            // 有工单sku && 是工单即时创建SKU 则需要检查
            if (row.getInt("tag") == 1 &&
                    !StringUtils.equals(lpnSkuCode, wpCodeSkuCode)) {
                //按工单sku创建模式，因为只有工单的供给表有sku码 所以当前校验方式只能走校验sku码的方式
                DataRow ps = DataRowImpl.create();
                // The row passes both SKU codes and is_lpn 'y' to validateSkuCode, which decides
                // the outcome.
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
    }

    public void beforeCheckQty(DataRow params) {
        // Turns m3 into quantity flags for the save step. State 6 is tested first, so a label in
        // online return never reaches the borrow branch; it sets is_check plus either is_qty (when
        // is_check_qty is 'y') or inventory_qty from remain_qty. A state 1 label already on this
        // order takes its remain_qty with no borrow. Every other label gets is_borrow 'y', plus
        // the full remain_qty when lpn_use is 'y', or is_qty 'y' so a split quantity is entered.
        checkHelper.checkParams(params, new String[]{"mo_code", "m3"}, 3L);
        String moCode = params.getString("mo_code");
        DataRow m3 = params.getObject("m3", DataRow.class);
        // 在线退料中
        if (6 == m3.getInt("lpn_mp_stat")) {
            params.setString("is_check", "y");
            if ("y".equals(m3.getString("is_check_qty"))) {
                params.setString("is_qty", "y");
                return;
            }
            params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
            return;
        }

        // 作业中且本工单的标签不用改变数量
        if (1 == m3.getInt("lpn_mp_stat") && moCode.equals(m3.getString("mn_code"))) {
            params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
            return;
        }
        // 是否需要借料
        params.setString("is_borrow", "y");
        // 不分物料上料
        if ("y".equals(params.getString("lpn_use"))) {
            params.setNumeric("inventory_qty", m3.getNumeric("remain_qty"));
            return;
        }

        // 拆零数量
        params.setString("is_qty", "y");
    }

    /**
     * 校验扫码时 check 的数据
     *
     * @param params
     */
    public void checkBeforeSave(DataRow params) {
        // 工位检查
        checkWpCode(params);
        // 设备检查
        if (params.existsAndNotEmpty("step")
                && "scan_dev_code".equals(params.getString("step"))) {
            // Order matters here. checkWpCode has just set step and ds_wp, and checkDevCode may
            // switch step to scan_wu_code, which makes the work-unit check below run too. Example:
            // a device allocation with wu_cn 2 runs both the device and work-unit checks.
            checkDevCode(params);
        }
        // 工步检查
        if (params.existsAndNotEmpty("step")
                && "scan_wu_code".equals(params.getString("step"))) {
            checkWuCode(params);
        }
        // LPN检查
        checkLpn(params);
        // 数量检查
        beforeCheckQty(params);
    }

    /*---------------------------------------上料---------------------------------------*/

    /**
     * 创建借料单据
     *
     * @param params
     */
    @MasterTransactional
    public void saveTranMtrlQdAndWholeLpnBorrow(DataRow params) {
        // Transactional. Needs org_code, mo_code, wp_code, wu_code and lpn, plus m3 and the flags
        // from beforeCheckQty. When is_check is 'y' it posts a quantity adjustment for the label;
        // otherwise, when is_borrow is 'y', it creates a whole-label borrow. Both branches set
        // ld_qty to inventory_qty, and with neither flag only now and user_code are added.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code", "lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("phase_code");
        String lpn = params.getString("lpn");
        String moCode = params.getString("mo_code");
        String wpCode = params.getString("wp_code");
        String wuCode = params.getString("wu_code");
        // 默认仓工位权限
        if (params.existsAndNotEmpty("default_qty")) {
            // When default_qty is supplied, the user needs the confirm URL either for this
            // organization or in general; otherwise smt.msg.0467 stops the save.
            boolean authorBool = authorityHelper.allowUrl("confirm", orgCode);
            boolean authorBoolMenu = authorityHelper.allowUrl("confirm");
            if (!(authorBool || authorBoolMenu)) {
                String userCode = requestHelper.getUser().getUserCode();
                //  用户{0} 当前登录组织无默认仓-工位的[过账]权限,请联系管理员
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0467", new Object[]{userCode}));
            }
        }
        // now and user_code are stored in params; save reads both back from params without setting
        // them.
        Date now = masterDaoHelper.getServerDateTime();
        params.setDate("now", now);
        String userCode = requestHelper.getUser().getUserCode();
        params.setString("user_code", userCode);
        DataRow dsMnLpnLast = params.getObject("m3", DataRow.class);
        // 在线退料的标签数量检查
        if (params.existsAndNotNull("is_check") && "y".equals(params.getString("is_check"))) {
            BigDecimal inventoryQty = params.getNumeric("inventory_qty");
            // Example: an inventory_qty of 0 or less aborts with the greater-than-zero message
            // before any document is written.
            if (NumberUtils.lessEqual(inventoryQty, BigDecimal.ZERO)) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
                        new Object[]{
                                messageHelper.get("column.inventory_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(inventoryQty)
                        }));//盘点数量
            }
            // The adjustment copies order keys from bs_mo and label keys from m3. Its target (_t)
            // fields take the label's current line, device, sub, position and work unit, but the
            // requested work position. It is checked before it is saved.
            DataRow qdParam = DataRowImpl.create();
            DataRow curMoDb = getBsMo(orgCode, moCode);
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
            qdParam.setObject("opt_src_type", 57);
            mesTranMtrlQdCommonService.tranMtrlQdCheckQty(qdParam);
            mesTranMtrlQdCommonService.tranMtrlQdSave(qdParam);
            params.setObject("ld_qty", inventoryQty);
        } else if (params.existsAndNotNull("is_borrow") && "y".equals(params.getString("is_borrow"))) {//借料
            // The borrow targets this order, phase, position and work unit, and pl_code is added
            // only when present. The check runs before the save, inside the same transactional
            // method.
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
            temp.setObject("opt_src_type", 57);
            temp.setObject("main_code", params.getObject("main_code"));
            masBorrowCommonService.masWholeLpnBorrowCheck(temp);
            masBorrowCommonService.masWholeLpnBorrowSave(temp);
            params.setObject("ld_qty", inventoryQty);
        }
    }

    /**
     * 保存上料数据
     *
     * @param params
     */
    @MasterTransactional
    public void save(DataRow params) {
        // Transactional booking of the load. It re-reads stock and the label's newest operation,
        // handles MSD and package relations, and splits mix rows into their own load records. It
        // then moves the label itself to state 2 with what is left, inserts its load record, logs,
        // updates work-unit load state and compares the order against the bs_mo_row snapshot. It
        // reads m3, bs_lpn_stock_row, bs_mtrl_row, created_date, now, user_code and bs_mo_row from
        // params, and finally stores bs_mn_lpn.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code", "lpn", "mtrl_code", "main_code"}, 3L);
        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("phase_code");
        String lpn = params.getString("lpn");
        String moCode = params.getString("mo_code");
        DataRow dsMnLpnLast = params.getObject("m3", DataRow.class);

        DataRow bsLpnStock = params.getObject("bs_lpn_stock_row", DataRow.class);
        // The stored stock row serves only as a key; checkData returns the current database row.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsLpnStock, 1L);
        // 物料
        DataRow dsMtrl = params.getObject("bs_mtrl_row", DataRow.class);
        // 获取最新的 MN 数据
        DataRow mnP = DataRowImpl.create();
        mnP.setString("alpn_id", dsMnLpnLast.getString("lpn_id"));
        // Fresh newest operation. Unlike checkLpn, only state 1 is accepted here.
        DataRow bsMnLpnDb = bsService.bsGetLpnLastMnInfo(mnP);
        BusinessAssertion.isTrue(1 == bsMnLpnDb.getInt("lpn_mp_stat"), checkHelper.getColumnStatNotOptMsg(bsMnLpnDb, "lpn", "lpn_mp_stat"));
        // LPN_QC 是否已完成
        if ("y".equals(bsMnLpnDb.getString("is_out_qc"))) {
            DataRow bsMnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", bsMnLpnDb, 0L);
            boolean qcStatBool = bsMnLpnQcDb == null || bsMnLpnQcDb.getInt("out_qc_stat") == 0;
            BusinessAssertion.isFalse(qcStatBool, messageHelper.getAsFormat("wms.msg.0831", new Object[]{lpn}));//条码{0}未进行产品来料QC检验
        }
        // 调用WMS接口得到当前条码是否可继续过账相关信息
        if ("y".equals(dsMtrl.getString("is_msd"))) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", params.getString("org_code"));
            checkParams.setString("lpn_id", dsMnLpnLast.getString("lpn_id"));
            if (bsLpnStockRow.getInt("msd_stat") == 4) {
                wmsMsdManageService.disposeCheckThcOutLpn(checkParams);
                wmsMsdManageService.disposeSaveLpnThcOut(checkParams);
            }
            // 是否允许 SMT 拆标签  mesp0001
            String mesp0001 = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0001", false);
            BsUtils.includeElement(mesp0001, new Object[]{1});
            // 拆标签锁定的需要解冻
            boolean msdStatBool = bsLpnStockRow.getInt("msd_stat") == 0
                    || bsLpnStockRow.getInt("msd_stat") == 3;
            if (msdStatBool) {
                wmsMsdManageService.disposeCheckUnpackLpn(checkParams);
                wmsMsdManageService.disposeSaveUnpackLpn(checkParams);
            }
        }
        // 如果 LPN 是独立包装拆 LPN 扣减包装容器中托盘上料数
        if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
            boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
            boolean packMnLpnCn = isPackMnLpnCn(orgCode, lpn);
            if (!(packLpn && packMnLpnCn)) {
                DataRow lpnStockParams = DataRowImpl.create();
                // 清空 ext_lpn
                lpnStockParams.setNull("ext_lpn");
                lpnStockParams.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
                lpnStockParams.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id"));
                masterDaoHelper.updateTable("bs_lpn_stock", lpnStockParams);
                // 扣减相应的数量
                lpnStockParams.clear();
                lpnStockParams.setString("org_code", orgCode);
                if (packLpn) {
                    // For package labels the row is rebuilt with only ext_lpn and lpn, which drops
                    // org_code. ext_lpn is then set again for the delete call.
                    lpnStockParams.clear();
                    lpnStockParams.setString("ext_lpn", null);
                    lpnStockParams.setObject("lpn", lpn);
                    bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnStockParams);
                }
                lpnStockParams.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
                bsLpnCommonService.deletePackRelationForBack(lpnStockParams);
            }
        }
        // 校验分料后剩余物料信息 -- 分材分量表数量大于等于上料数量
        BigDecimal q = bsMnLpnDb.getNumeric("remain_qty");
        DataTable mesMoLpnMix = getMesMoLpnMix(orgCode, moCode, bsMnLpnDb.getLong("mn_inc"));
        BigDecimal allQty = mesMoLpnMix
                .stream()
                .filter(row -> row.existsAndNotNull("remain_qty"))
                .map(row -> row.getNumeric("remain_qty"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        boolean qtyLessBool = NumberUtils.less(q, allQty);
        BusinessAssertion.isFalse(qtyLessBool, messageHelper.getAsFormat("mes.msg.0743", new Object[]{lpn, q}));
        boolean qtyEqBool = NumberUtils.equal(q, allQty);
        BusinessAssertion.isFalse(qtyEqBool, messageHelper.getAsFormat("mes.msg.0744", new Object[]{lpn, q}));//条码{0}的数量为{1},不能以分料来处理
        // The order is read once here and reused for prod_code in each load record and for the
        // final comparison with bs_mo_row.
        DataRow afBsMo = getBsMo(orgCode, moCode);
        // Mix rows are processed in mix_seq order. For each one, the sub label's stock is marked
        // not used up (it must have loc_stat 2), its bs_mn_lpn moves to state 2, a load record is
        // inserted, all three are logged and the mix row is deleted. The helpers fill the row
        // objects passed in, and the log then reuses them.
        mesMoLpnMix.forEach(dsMix -> {
            //更新子阶托LPN的状态
            DataRow updateBsLpnStock = DataRowImpl.create();
            updateBsLpnStock(dsMix.getString("sub_lpn_id"), lpn, updateBsLpnStock);//Lpn_id 是子阶托标签的Lpn_id
            //更新子阶下MnLpn的mp_stat=2
            DataRow updateBsMnLpn1 = DataRowImpl.create();
            updateBsMnLpn(dsMix, params, updateBsMnLpn1);
            //更新 MES_MO_MTRL_LD
            DataRow insertMtrlId1 = DataRowImpl.create();
            insertMtrlId1.setObject("prod_code", afBsMo.getObject("prod_code"));
            insertMesMoMtrlId(dsMix, params, insertMtrlId1);
            //日志更新
            insertMtrlLog(dsMix, params, updateBsLpnStock, updateBsMnLpn1, insertMtrlId1);
            // 需要删除 新增的 MES_MO_LPN_MIX
            dsMix.setObject("old_lpnmix_id", dsMix.getObject("lpnmix_id"));
            masterDaoHelper.deleteTable("mes_mo_lpn_mix", dsMix);
        });

        // 剩余数量
        q = NumberUtils.subtract(q, allQty);
        // bs_mn_lpn更新  划分到母LPN
        DataRow updateBsMnLpn = DataRowImpl.create();
        updateBsMnLpnByLpn(bsMnLpnDb, updateBsMnLpn, params, q);
        // mes_mo_mtrl_ld新增
        DataRow insertMtrlId = DataRowImpl.create();

        insertMtrlId.setObject("prod_code", afBsMo.getObject("prod_code"));
        insertMtrlId.setObject("org_code", afBsMo.getObject("org_code"));
        insertMtrlId.setObject("mo_code", afBsMo.getObject("mo_code"));
        // The load record gets prod_code, org_code and mo_code here; the helper adds the rest from
        // the updated bs_mn_lpn.
        insertMesMoMtrlIdByLpn(bsMnLpnDb, insertMtrlId, params, bsLpnStockRow, q);
        // log
        insertMtrlLogByLpn(bsLpnStockRow, params, updateBsMnLpn, insertMtrlId);
        // Update BS_MO_PROG_WP
        updateBsMoProgWp(params);

        // 重新获取工单，对比数据,是否有拖死
        DataRow beBsMo = params.getObject("bs_mo_row", DataRow.class);
        boolean moStatBool = beBsMo.getString("mo_stat").equals(afBsMo.getString("mo_stat"));
        BusinessAssertion.isTrue(moStatBool, messageHelper.getAsFormat("mes.msg.0746", new Object[]{moCode}));
        boolean lockBool = beBsMo.getString("is_tf_lock").equals(afBsMo.getString("is_tf_lock"));
        BusinessAssertion.isTrue(lockBool, messageHelper.getAsFormat("mes.msg.0747", new Object[]{moCode}));
        DataRow logRow = DataRowImpl.create();
        // insertImsLog records log_type "a" with the order code as doc_code.
        logRow.setObject("log_type", "a");
        logRow.setObject("doc_code", moCode);
        masterDaoHelper.insertImsLog(logRow);

        //开始：自定义过程
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masSaveDataForLoadMtrlApi(params));
        //结束自定义过程

        DataRow bsMnLpn = getBsMnLpn(bsMnLpnDb.getLong("mn_inc"));
        params.setObject("bs_mn_lpn", new Params(bsMnLpn));
    }

    /**
     * 获取生产工单排产的生产线
     *
     * @param params
     */
    public void getBsMoSched(DataRow params) {
        // Sets pl_code from the order's schedule only when a schedule row exists with a non-empty
        // pl_code; otherwise params keeps any earlier value.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code"));
        DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", dataRow, 0L);
        if (dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code")) {
            params.setString("pl_code", dsMoSched.getString("pl_code"));
        }
    }

    /**
     * 获取工单信息
     *
     * @param orgCode
     * @param moCode
     * @return
     */
    public DataRow getBsMo(String orgCode, String moCode) {
        // Order row by org_code and mo_code, fetched through checkHelper with check type 1.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        return checkHelper.checkData("bs_mo", dataRow, 1L);
    }

    /**
     * 获取车间和线别Code
     *
     * @param orgCode
     * @param moCode
     * @return
     */
    public DataRow getWcAndTeamCode(String orgCode, String moCode) {
        // Reads the bs_mo_mas row for the order through checkHelper with check type 0 and returns
        // it unchanged.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return checkHelper.checkData("bs_mo_mas", p, 0L);
    }

    /**
     * 不分物料上料
     *
     * @param params
     * @param lpnLastMnInfo 最后 操作信息
     */
    private void checkPreUse(DataRow params, DataRow lpnLastMnInfo) {
        // Applies when the phase parameter mesp0003 is 1 and the scanned label is in state 1. It
        // collects this order's unbound state 1 labels of the same material that isLooseMtrl
        // judges loose. If any exist and the scanned label is not among them, it throws, naming
        // one of them: the first on the same work position and work unit as the scanned label's
        // last operation, or else the first found.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String lpn = params.getString("lpn");
        // 作业中
        int lpnMpStat = lpnLastMnInfo.getInt("lpn_mp_stat");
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
        // mesp0003 is read for the order's own phase.
        int mesp0003Val = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0003", true);
        // 不分物料上料 同料
        boolean tmpBool = lpnMpStat == 1 && mesp0003Val == 1;
        List<DataRow> looseMtrlRowList = new ArrayList<>();
        if (tmpBool) {
            // Candidates come from getUnbindMpBsMnLpnRows, limited to this order, material and
            // receipt rule.
            DataTable m2Table = getUnbindMpBsMnLpnRows(orgCode, moCode, lpnMtrlCode, rcvType);
            if (m2Table.isNotEmpty()) {
                int bsp061 = bsOrgPrmService.getInt(orgCode, "bsp061", true);
                m2Table.forEach(x -> {
                    DataRow pStock = DataRowImpl.create();
                    pStock.setString("lpn_id", x.getString("lpn_id"));
                    DataRow bsLpnStock = checkHelper.checkData("bs_lpn_stock", pStock, 1L);
                    DataRow bsMtrlRow = getBsMtrlRow(x.getString("org_code"), x.getString("mtrl_code"));
                    BigDecimal packQty = bsMtrlRow.getNumeric("pack_qty");
                    BigDecimal remainQty1 = x.getNumeric("remain_qty");
                    // bsp061 is an organization parameter handed to isLooseMtrl together with the
                    // label's remain_qty, the stock init_lqty and the material pack_qty.
                    boolean looseMtrl = smtInternalService.isLooseMtrl(bsp061, remainQty1, bsLpnStock.getNumeric("init_lqty"), packQty);
                    if (looseMtrl) {
                        looseMtrlRowList.add(x);
                    }
                });
            }
            if (looseMtrlRowList.size() > 0) {
                // Scanning one of the loose labels itself passes without error.
                Optional<DataRow> sameLpnFindFirst = looseMtrlRowList.stream().filter(x -> StringUtils.equals(x.getString("lpn"), lpn)).findFirst();
                if (!sameLpnFindFirst.isPresent()) {
                    Optional<DataRow> samePosCodeFindFirst = looseMtrlRowList.stream().filter(x -> {
                        // The position match compares concatenated codes. Example: wp_code "W1"
                        // and wu_code "U2" give "W1U2", which must equal the same concatenation
                        // from the last operation.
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
                    // A remainder of zero or less gives mes.msg.1877 and a positive remainder
                    // gives mes.msg.1878; both stop the scan.
                    if (NumberUtils.lessEqual(remainQty, BigDecimal.ZERO)) {
                        String msg = messageHelper.getAsFormat("mes.msg.1877", new Object[]{finalLooseMtrlRow.getString("wp_code"),
                                finalLooseMtrlRow.getString("wu_code"), looseLpn});//要扫描工站{0}工步{1}上存在数量为0的拆标签{2}
                        throw new BusinessException(msg);
                    } else {
                        String msg = messageHelper.getAsFormat("mes.msg.1878", new Object[]{finalLooseMtrlRow.getString("wp_code"),
                                finalLooseMtrlRow.getString("wu_code"), looseLpn});//要扫描工站{0}工步{1}上存在继续上料的拆标签{2}
                        throw new BusinessException(msg);
                    }
                }
            }
        }
    }

    /**
     * Material row by org_code and mtrl_code, fetched through checkHelper with check type 5.
     */
    private DataRow getBsMtrlRow(String orgCode, String mtrlCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        return checkHelper.checkData("bs_mtrl", p, 5L);
    }

    /**
     * Returns state 1, unbound labels of this order and material whose mn_out_date lies between
     * one day before the order's creation and one day after server time. An rcv_type of 1 or 2
     * also requires is_rcv 'y'.
     */
    private DataTable getUnbindMpBsMnLpnRows(String orgCode, String moCode, String mtrlCode, int rcvType) {
        DataRow bsMo = getBsMo(orgCode, moCode);
        StringBuilder sql = new StringBuilder("select * \n" +
                " from bs_mn_lpn \n" +
                " where org_code =:org_code \n" +
                " and mn_code =:mo_code \n" +
                " and mtrl_code =:mtrl_code \n" +
                " and lpn_mp_stat =1 \n" +
                " and is_bind =N'n' \n" +
                " and mn_out_date between :mn_out_date1 and :mn_out_date2 ");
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
     * 更新工单工位工步的上料状态
     *
     * @param params
     */
    private void updateBsMoProgWp(DataRow params) {
        //获取当前工位未完成上料的工步
        String sql = " select b.seq,b.wp_ld_stat from bs_mo_tpwp a \n" +
                "  inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id and b.tf_date is null\n" +
                "  inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" +
                "where a.org_code=:org_code and a.wp_code=:wp_code \n" +
                "  and b.wu_code=:wu_code \n" +
                "  and a.mo_code=:mo_code and b.wp_ld_stat in (0,2)\n" +
                " and b.wp_stat in (1,2,3,5) and c.mo_stat in (1,2,3,5)";
        // Selects the order's progress rows for this position and work unit that have no tf_date
        // and wp_ld_stat 0 or 2, where both the row and the order are in state 1, 2, 3 or 5. When
        // there are none, nothing changes.
        DataTable dsWpLd = masterDaoHelper.select(sql, params);
        if (dsWpLd.isNotEmpty()) {
            // Counts controlled allocations of mtrl_spcl 1, 4 or 5 at this position that have no
            // active load record since the date bound. cn 0 means every one is loaded, so all
            // selected rows get wp_ld_stat 1; otherwise only rows still at 0 move to 2. Example:
            // two materials with one loaded give cn 1, and rows at 0 become 2.
            sql = " select count(1) cn \n" +
                    "from bs_mo_mtrlloc a \n" +
                    "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                    "  left join bs_mo_tpwp c on a.org_code=c.org_code and a.mo_code=c.mo_code and a.wp_code=c.wp_code \n" +
                    "  left join bs_mo_sched_wp d on c.mo_tpwp_id=d.mo_tpwp_id and d.wu_code = :wu_code\n" +
                    "where a.org_code=:org_code and a.mo_code=:mo_code  and a.wp_code=:wp_code\n" +
                    "  and b.mtrl_spcl in (1,4,5)  and a.nctl_ld='n' and d.is_cancel='n'\n" +
                    "  and not exists(select 1 from mes_mo_mtrl_ld x \n" +
                    "    where a.org_code=x.org_code and a.mo_code=x.mo_code \n" +
                    "    and a.main_code=x.main_code and a.wp_code=x.wp_code and x.ld_stat=1 and x.ld_date >=:date\n" +
                    "    and a.dev_code=x.dev_code and d.wu_code=x.wu_code) ";
            // date is written into params, the same object the caller keeps.
            params.setObject("date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            DataRow dataRow = masterDaoHelper.selectOne(sql, params);
            DataRow updateBsMoProgWp = DataRowImpl.create();
            updateBsMoProgWp.setObject("old_org_code", params.getObject("org_code"));
            updateBsMoProgWp.setObject("old_mo_code", params.getObject("mo_code"));
            if (dataRow.getLong("cn") == 0L) {
                // The single update row is reused; each pass overwrites wp_ld_stat, old_wp_ld_stat
                // and old_seq before updating.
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

    /**
     * 新增 MES_MO_MTRL_LD_ID
     *
     * @param dsMnLpnLast
     * @param params
     * @param bsLpnStockRow 为用户所扫描的批次或者托盘的标签信息
     */
    private void insertMesMoMtrlIdByLpn(DataRow dsMnLpnLast, DataRow p, DataRow params, DataRow bsLpnStockRow, BigDecimal q) {
        // Builds the label's own load record. bs_mn_lpn is read again by mn_inc after
        // updateBsMnLpnByLpn, so the location fields and ld_qty reflect the updated row, and
        // remain_qty is the leftover q.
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
        // 获取当前工单的生产阶别 ，根据生产阶别系统参数判断是否需要创建Mes_Mo_Mtrl_Ld时判断等待IPQC检验
        String mesp0001 = bsPhasePrmService.getString(bsMnLpn.getString("org_code"), params.getString("phase_code"), "mesp0002", false);
        // 标签上料 整批 判断是否需要处理IPQC抽检
        boolean allBool = BsUtils.includeElement(mesp0001, new Object[]{2});
        if (allBool) {
            p.setObject("is_ld_qc", "y");
        }
        // 标签上料
        boolean bulkBool = BsUtils.includeElement(mesp0001, new Object[]{1});
        boolean qtyBool = NumberUtils.notEqual(bsMnLpn.getNumeric("remain_qty"), bsLpnStockRow.getNumeric("init_lqty"));
        if (bulkBool && qtyBool) {
            p.setObject("is_ld_qc", "y");
        }
        // 标签上料
        boolean appointBool = BsUtils.includeElement(mesp0001, new Object[]{3});
        DataRow bsMtrl = getBsMtrl(bsMnLpn.getString("org_code"), bsMnLpn.getString("mtrl_code"));
        if (appointBool && "y".equals(bsMtrl.getString("is_ld_qc"))) {
            p.setObject("is_ld_qc", "y");
        }
        // 退料工单创建的上料单 不需要IPQC检验
        if (6 == dsMnLpnLast.getInt("lpn_mp_stat")) {
            p.setObject("is_ld_qc", "n");
        }
        // 扫码前创建工单投料，但还没干完活
        if (params.existsAndNotEmpty("is_auto_ld")
                && "y".equals(params.getString("is_auto_ld"))) {
            //不需要IPQC检验
            p.setObject("is_ld_qc", "n");
        }

        // ld_inc comes from the ld_inc sequence; the usage, loss, suck and modification counters
        // start at zero.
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
     * 更新 bs_mn_lpn
     *
     * @param dataRow
     * @param in
     * @param params
     * @param q
     */
    private void updateBsMnLpnByLpn(DataRow dataRow, DataRow in, DataRow params, BigDecimal q) {
        // Moves the label's bs_mn_lpn to state 2 with remain_qty and lld_qty set to q. Position,
        // device, sub, pos, main code, dosage, pos_type and SKU come from the order's allocation.
        // Every changed column also gets an old_ value from the fresh row read at the start of
        // save.
        in.setObject("lpn_mp_stat", 2);
        in.setObject("remain_qty", q);
        in.setObject("lld_qty", q);
        in.setObject("ld_by", params.getObject("user_code"));
        in.setObject("ld_date", params.getObject("now"));
        // getBsMoMtrlloc reads mtrl_code, main_code, wp_code and created_date from params;
        // checkLpn stores created_date.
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
        // is_cmp_sku is 'y' exactly when the allocation has a sku_code.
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

    /**
     * LOG
     *
     * @param bsLpnStockRow
     * @param params
     * @param updateBsMnLpn
     * @param insertMtrlId
     */
    private void insertMtrlLogByLpn(DataRow bsLpnStockRow, DataRow params, DataRow updateBsMnLpn, DataRow insertMtrlId) {
        // Writes one log for event EVT_MES00027, headed by the scanned label's stock data; lpn_qty
        // and lpn_qty_bf both carry the stock row's lpn_qty. Its detail sections hold the
        // bs_mn_lpn update row and the load record, with empty attributes excluded.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00027");
        bsLogDto.getBody().setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", bsLpnStockRow.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", bsLpnStockRow.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_qty", bsLpnStockRow.getObject("lpn_qty"));
        bsLogDto.getBody().setObject("lpn_qty_bf", bsLpnStockRow.getObject("lpn_qty"));
        bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));
        // bs_mn_lpn_log
        DataRow otherMnLpnRow = bsLogDto.add("bs_mn_lpn");
        otherMnLpnRow.addAll(updateBsMnLpn);
        // mes_mo_mtrl_ld_log
        DataRow otherMtrlIdRow = bsLogDto.add("mes_mo_mtrl_ld");
        otherMtrlIdRow.addAll(BsUtils.exludeEmptyAttr(insertMtrlId));
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * LOG
     *
     * @param dsMix
     * @param params
     * @param updateBsLpnStock
     * @param updateBsMnLpn
     * @param insertMtrlId
     */
    private void insertMtrlLog(DataRowImpl dsMix, DataRow params, DataRow updateBsLpnStock, DataRow updateBsMnLpn, DataRow insertMtrlId) {
        // Per-mix log under the same event. The header takes lpn_id, lpn and mtrl_code from the
        // sub label's bs_mn_lpn, found by sub_mn_inc, and the detail holds the stock, bs_mn_lpn
        // and load-record rows produced in that loop pass.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getString("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00027");
        DataRow getBsMnLpn = getBsMnLpn(dsMix.getLong("sub_mn_inc"));
        bsLogDto.getBody().setObject("lpn_id", getBsMnLpn.getString("lpn_id"));
        bsLogDto.getBody().setObject("lpn", getBsMnLpn.getString("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", getBsMnLpn.getString("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", params.getString("mo_code"));
        // bs_lpn_stock_log
        DataRow otherLpnStockRow = bsLogDto.add("bs_lpn_stock");
        otherLpnStockRow.addAll(updateBsLpnStock);
        // bs_mn_lpn_log
        DataRow otherMnLpnRow = bsLogDto.add("bs_mn_lpn");
        otherMnLpnRow.addAll(updateBsMnLpn);
        // mes_mo_mtrl_ld_log
        DataRow otherMtrlIdRow = bsLogDto.add("mes_mo_mtrl_ld");
        otherMtrlIdRow.addAll(BsUtils.exludeEmptyAttr(insertMtrlId));
        bsService.insertBsLog(bsLogDto);
    }


    /**
     * 新增 MES_MO_MTRL_LD_ID
     *
     * @param dsMix
     * @param params
     * @param p
     */
    private void insertMesMoMtrlId(DataRow dsMix, DataRow params, DataRow p) {
        // Load record for one mix row. mn_inc is the sub label's sub_mn_inc, and the location
        // fields come from its bs_mn_lpn as updated by updateBsMnLpn. feeder_code comes from the
        // parent label's mn_inc, and both ld_qty and remain_qty are the mix row's remain_qty.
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
        // 获取当前工单的生产阶别 ，根据生产阶别系统参数判断是否需要创建Mes_Mo_Mtrl_Ld时判断等待IPQC检验
        String mesp0001 = bsPhasePrmService.getString(orgCode, params.getString("phase_code"), "mesp0002", false);
        // 标签上料 整批 判断是否需要处理IPQC抽检
        boolean allBool = BsUtils.includeElement(mesp0001, new Object[]{2});
        if (allBool) {
            p.setObject("is_ld_qc", "y");
        }
        // 标签上料
        boolean bulkBool = BsUtils.includeElement(mesp0001, new Object[]{1});
        // Same IPQC rules as the label's own record, except that rule 1 compares the sub label's
        // remain_qty with its lpn_init_qty and there is no state 6 reset.
        boolean qtyBool = NumberUtils.notEqual(bsMnLpn.getNumeric("remain_qty"), bsMnLpn.getNumeric("lpn_init_qty"));
        if (bulkBool && qtyBool) {
            p.setObject("is_ld_qc", "y");
        }
        // 标签上料
        boolean appointBool = BsUtils.includeElement(mesp0001, new Object[]{3});
        DataRow bsMtrl = getBsMtrl(orgCode, bsMnLpn.getString("mtrl_code"));
        if (appointBool && "y".equals(bsMtrl.getString("is_ld_qc"))) {
            p.setObject("is_ld_qc", "y");
        }
        // 扫码前创建工单投料，但还没干完活
        if (params.existsAndNotEmpty("is_auto_ld")
                && "y".equals(params.getString("is_auto_ld"))) {
            //不需要IPQC检验
            p.setObject("is_ld_qc", "n");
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
     * 获取bs_mn_lpn
     *
     * @param mnInc
     * @return
     */
    private DataRow getBsMnLpn(Long mnInc) {
        // Uses the single-argument checkData form, with the model named in model_code, to read
        // bs_mn_lpn by mn_inc with check type 3.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mn_lpn");
        in.setObject("mn_inc", mnInc);
        in.setLong("check_type", 3L);
        //获取最新数据
        return checkHelper.checkData(in);
    }

    /**
     * 更新 bs_mn_lpn
     *
     * @param dsMix
     * @param params
     * @param in
     */
    private void updateBsMnLpn(DataRow dsMix, DataRow params, DataRow in) {
        // Moves a sub label's bs_mn_lpn to state 2 with lld_qty taken from the mix row, and takes
        // location data from the same allocation as the parent label. Unlike updateBsMnLpnByLpn,
        // remain_qty is left untouched.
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

    /**
     * 获取工单投料
     *
     * @param params
     * @return
     */
    public DataRow getBsMoMtrlloc(DataRow params) {
        // Null sub_code, pos_code and dev_code come back as "-". Allocation rows are limited to a
        // created_date between one day before the order's creation and one day after server time.
        // dev_code filters only when a device other than "-" is given, and no matching row raises
        // bs.msg.2629.
        StringBuilder querySql = new StringBuilder();
        String sql = "select \n" +
                "  case when sub_code is null then N'-' else sub_code end sub_code,\n" +
                "  case when pos_code is null then N'-' else pos_code end pos_code,\n" +
                "  case when dev_code is null then N'-' else dev_code end dev_code,\n" +
                "  wp_code,is_main,main_code,dosage,pos_type,sku_code,pole_value \n" +
                "from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code and wp_code = :wp_code and mtrl_code = :mtrl_code \n" +
                "and main_code=:main_code and created_date between :date1 and :date2\n";
        querySql.append(sql);
        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("mo_code", params.getString("mo_code"));
        p.setString("wp_code", params.getString("wp_code"));
        p.setString("mtrl_code", params.getString("mtrl_code"));
        p.setString("main_code", params.getString("main_code"));
        Date createdDate = params.getDate("created_date");
        p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
        p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        if (params.existsAndNotEmpty("dev_code") && !"-".equals(params.getString("dev_code"))) {
            p.setString("dev_code", params.getString("dev_code"));
            querySql.append("and dev_code = :dev_code \n");
        }
        DataRow dataRow = masterDaoHelper.selectOne(querySql.toString(), p);
        BusinessAssertion.isFalse(dataRow == null, messageHelper.getAsFormat("bs.msg.2629"
                , new Object[]{params.getString("mtrl_code"), params.getString("wp_code"), params.getString("mo_code")}));
        return dataRow;
    }

    /**
     * 检查标签的库位状态, 并将标签设为未用完
     *
     * @param lpnId
     * @param lpn
     * @param in
     */
    private void updateBsLpnStock(String lpnId, String lpn, DataRow in) {
        // The caller's row first serves as the checkData key, then is cleared and refilled with
        // the update. After return it therefore holds is_useup 'n' and the old_ values that
        // insertMtrlLog logs. The stock must have loc_stat 2, otherwise mes.msg.0745 names the
        // current state.
        in.setString("model_code", "bs_lpn_stock");
        in.setString("lpn_id", lpnId);
        in.setLong("check_type", 3L);
        DataRow dataRow = checkHelper.checkData(in);
        boolean locStatBool = 2 == dataRow.getInt("loc_stat");
        BusinessAssertion.isTrue(locStatBool, messageHelper.getAsFormat("mes.msg.0745", new Object[]{lpn, columnMapHelper.getColumnValueName("loc_stat", dataRow.getInt("loc_stat"))}));
        in.clear();
        in.setObject("is_useup", "n");
        in.setObject("old_is_useup", dataRow.getObject("is_useup"));
        in.setObject("old_lpn_id", dataRow.getObject("lpn_id"));
        masterDaoHelper.updateTable("bs_lpn_stock", in);
    }

    /**
     * 获取 LPN 在工单下的分料信息
     *
     * @param orgCode
     * @param moCode
     * @param mnInc
     * @return
     */
    private DataTable getMesMoLpnMix(String orgCode, String moCode, long mnInc) {
        // Returns all mix rows of the order for one mn_inc in mix_seq order; an empty table means
        // there is no split.
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCode);
        p.setLong("mn_inc", mnInc);
        String sql = "select mes_mo_lpn_mix.* from mes_mo_lpn_mix where org_code =:org_code and mo_code =:mo_code and mn_inc =:mn_inc order by mix_seq\n";
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 检查是否为独立包装内唯一LPN
     *
     * @param orgCode
     * @param lpn
     * @return flag
     */
    private Boolean isPackMnLpnCn(String orgCode, String lpn) {
        // Returns true only when the label has a bs_lpn_tree row and exactly one bs_mn_lpn row in
        // state 1, 2, 4 or 6 belongs to a label whose ext_lpn lies under the package subtree. No
        // tree row gives false.
        boolean flag = false;
        String sql = "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);
        DataRow r = masterDaoHelper.selectOne(sql, p);
        if (null != r) {
            String nodePath = r.getString("node_path");
            // Keeps node_path up to and including its second dot. Example: "P.Q.R.S" becomes
            // "P.Q.", so the like pattern "P.Q.%" covers the whole upper subtree.
            String aPath = nodePath.substring(0, nodePath.indexOf(".", nodePath.indexOf(".") + 1) + 1);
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
            p.setString("node_path", aPath + "%");
            DataRow dataRow = masterDaoHelper.selectOne(sql, p);
            long cn = dataRow.getLong("cn");
            flag = (cn == 1);
        }

        return flag;
    }

    /**
     * LPN在bs_lpn_reg表中
     *
     * @param lpn
     * @return bs_lpn_reg
     */
    private DataRow getBsLpnReg(String lpn) {
        // Registration row by lpn alone, with check type 5; checkLpn compares its org_code with
        // the request organization.
        DataRow p = DataRowImpl.create();
        p.setString("lpn", lpn);
        return checkHelper.checkData("bs_lpn_reg", p, 5L);
    }

    /**
     * 是否共享分组共享工单做上料
     *
     * @param lpnMtrlCode
     * @param bsMo
     * @param lpnLastMnInfo
     * @return is_share
     */
    private String checkMnMtrl(String lpnMtrlCode, DataRow bsMo, DataRow lpnLastMnInfo) {
        // The material must be in bs_mn_mtrl for this order, otherwise smt.msg.0507 is raised.
        // When phase parameter bsp0001 is 0, a tn_qty of 0 counts as not scheduled and raises
        // smt.msg.0509. The result of masGetMtrlIsShareInGrp is returned as is, and checkLpn
        // compares it with "n" and "y".
        String orgCode = bsMo.getString("org_code");
        String moCode = bsMo.getString("mo_code");

        DataRow mtrlParam = DataRowImpl.create();
        mtrlParam.setString("org_code", orgCode);
        mtrlParam.setString("mo_code", moCode);
        mtrlParam.setString("mtrl_code", lpnMtrlCode);
        String sql = "select * from bs_mn_mtrl a where a.org_code =:org_code and a.mn_code =:mo_code and a.mtrl_code =:mtrl_code ";
        DataRow bsMnMtrl = masterDaoHelper.selectOne(sql, mtrlParam);
        BusinessAssertion.isTrue(bsMnMtrl != null, messageHelper.getAsFormat("smt.msg.0507", new Object[]{lpnMtrlCode, moCode}));//SMT0507:工单{1}的物料{0}未在工单中创建,不能上料
        // 系统参数是否要排产数量
        int p13 = bsPhasePrmService.getInt(orgCode, bsMo.getString("phase_code"), "bsp0001", false);
        boolean assignFlag = p13 == 0 && NumberUtils.equal(bsMnMtrl.getNumeric("tn_qty"), BigDecimal.ZERO);
        BusinessAssertion.isFalse(assignFlag, messageHelper.getAsFormat("smt.msg.0509", new Object[]{lpnMtrlCode, moCode}));//SMT0509:工单{1}的物料{0}未排产,不能上料

        // 是否允许不同工单分组的工单共享Lpn给本工单上料,判断该物料是否相同工单分组中允许共享
        DataRow grpParam = DataRowImpl.create();
        grpParam.setString("aorg_code", orgCode);
        grpParam.setString("amtrl_code", lpnMtrlCode);
        grpParam.setString("fm_mo_code", moCode);
        // to_mo_code is the label's current order, or "" when no last operation is given.
        if (lpnLastMnInfo != null) {
            grpParam.setString("to_mo_code", lpnLastMnInfo.getString("mn_code"));
        } else {
            grpParam.setString("to_mo_code", "");
        }
        return masUpperFeedCommonService.masGetMtrlIsShareInGrp(grpParam);
    }

    /**
     * 物料属性
     *
     * @param orgCode
     * @param mtrlCode
     * @return bs_mtrl
     */
    private DataRow getBsMtrl(String orgCode, String mtrlCode) {
        // Material row by org_code and mtrl_code, fetched through checkHelper with check type 1.
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        return checkHelper.checkData("bs_mtrl", p, 1L);
    }

    /**
     * 获取独立包装内唯一LPN
     *
     * @param orgCode
     * @param lpn
     * @return
     */
    private String getBsMnLpnPackMtrl(String orgCode, String lpn) {
        // Finds the single inner label of a package. Unlike isPackMnLpnCn, it uses the package's
        // full node_path as the prefix. An unregistered package or zero matches gives
        // smt.msg.0209, and more than one match gives mes.msg.0740. flg must be 0, which the query
        // yields only when every match has lpn_type 2; otherwise smt.msg.0250 is raised.
        String sql = "select node_path from bs_lpn_tree where org_code=:org_code and lpn=:lpn ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn", lpn);
        DataRow r = masterDaoHelper.selectOne(sql, p);
        //SMT0209:条码{0}未登记
        BusinessAssertion.isFalse(r == null, messageHelper.getAsFormat("smt.msg.0209", new Object[]{lpn}));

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
        p.setString("node_path", nodePath + "%");
        DataRow dataRow = masterDaoHelper.selectOne(sql, p);
        long cn = dataRow.getLong("cn");
        int flg = dataRow.getInt("flg");
        //SMT0209:条码{0}未登记
        BusinessAssertion.isFalse(cn == 0, messageHelper.getAsFormat("smt.msg.0209", new Object[]{lpn}));
        BusinessAssertion.isTrue(cn == 1, messageHelper.getAsFormat("mes.msg.0740", new Object[]{lpn}));
        BusinessAssertion.isTrue(flg == 0, messageHelper.getAsFormat("smt.msg.0250", new Object[]{lpn}));
        // With cn equal to 1, max(lpn_id) is that single label's lpn_id.
        return dataRow.getString("lpn_id");
    }
}
