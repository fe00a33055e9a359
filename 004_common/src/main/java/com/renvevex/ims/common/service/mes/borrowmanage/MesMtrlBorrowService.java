/*
 * Checks and records a material borrow, in which part or all of the remaining quantity on an LPN
 * last issued to some work order is moved to a target order, process and unit. getBsMoSched fills
 * the target line, getBsMnLpnList returns candidate issue rows under MN_LPN_LIST, and
 * checkBeforeSave runs checkMtrl and then checkQty. Both of those read the first row of that list
 * and write derived values (mn_inc, ds_lpn_stock, lpn_mtrl_code, main_code, remain_qty) back into
 * the shared params row. save then reads those values, splits the LPN when less than the whole
 * remainder is borrowed, and hands the result to MesBorrowCommonService. Because every step reads
 * keys an earlier step wrote, the call order matters.
 */
package com.renvevex.ims.common.service.mes.borrowmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesUpperFeedCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdByMtrlCommonService;
import com.renvevex.ims.common.service.wms.backmanage.WmsBackCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Uses checkHelper, masterDaoHelper, messageHelper, requestHelper and uuidHelper without declaring
 * them, so they come from BaseService.
 */
public class MesMtrlBorrowService extends BaseService {

    /**
     * Provides the LPN last-issue lookup, the part restriction code lookup, the SKU difference
     * rule lookup and transaction code generation.
     */
    @Autowired
    private BsService bsService;
    /**
     * Turns stored status numbers into display names for error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsRcService bsRcService;
    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    /**
     * Checks the quantity limit when the LPN's order differs from the target order.
     */
    @Autowired
    private MesTranMtrlQdByMtrlCommonService mesTranMtrlQdByMtrlCommonService;

    /**
     * Checks the return quantity against the line-side SKU limits in the same cross-order case.
     */
    @Autowired
    private WmsBackCommonService wmsBackCommonService;
    /**
     * Checks the borrow quantity against the source order, and performs the final borrow save.
     */
    @Autowired
    private MesBorrowCommonService mesBorrowCommonService;

    /**
     * Supplies the organisation parameter bsp064, which decides whether a queue row is written for
     * a split LPN.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Supplies the phase parameter bsp0001, which picks the quantity column that getDsMain filters
     * on.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Supplies the SKU tag that getDsMain turns into "y" or "n".
     */
    @Autowired
    private MesUpperFeedCommonService mesUpperFeedCommonService;

    /**
     * 所有mtrl_code
     *
     * @param params
     */
    public void allMtrlCode(DataRow params) {
        // Writes the distinct material codes of bs_mo_mtrlloc for the target order and process
        // into all_mtrl_code as one comma-joined string, for example rows A1 and B2 give "A1,B2".
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code_t", "wp_code_t"}, 5L);

        String sql = "select distinct mtrl_code from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code_t and wp_code = :wp_code_t";
        DataTable allMtrlCodeTable = masterDaoHelper.select(sql, params);
        if (allMtrlCodeTable.isNotEmpty()) {
            List<String> allMtrlCode = allMtrlCodeTable.stream().map(row -> row.getString("mtrl_code")).collect(Collectors.toList());
            params.setString("all_mtrl_code", String.join(",", allMtrlCode));
        } else {
            // With no rows the key is set to null rather than to an empty string, so readers must
            // handle null.
            params.setString("all_mtrl_code", null);
        }
    }

    public void getBsMoSched(DataRow params) {
        // bs_mo_sched is keyed by mo_code, so the target order code from mo_code_t is copied under
        // that name.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code_t"));
        // The lookup uses flag 0L and its result is null-checked next. pl_code_t is set only when
        // the schedule has a non-empty pl_code, and that choice later decides which bs_mo lookup
        // checkMtrl uses and whether save forwards a line.
        DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", dataRow, 0L);
        if (dsMoSched != null && dsMoSched.existsAndNotEmpty("pl_code")) {
            params.setString("pl_code_t", dsMoSched.getString("pl_code"));
        }
    }

    /**
     * Key under which getBsMnLpnList returns the candidate issue rows. checkMtrl and checkQty
     * expect the caller to have put this table into params with the chosen LPN as its first row.
     */
    public static final String MN_LPN_LIST = "mn_lpn_list";

    //获取当前LPN报工信息
    public DataRow getBsMnLpnList(DataRow params) {
        // All three keys must be present; the issue rows are looked up for the source order
        // src_mo_code, not for the target order.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "src_mo_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);

        DataRow result = DataRowImpl.create();
        // The inner joins keep only issues whose material and LPN stock rows exist, while the
        // process, unit and SKU names are optional. Only rows with lpn_out_stat 1 and lpn_mp_stat
        // 1, 4 or 6 whose issue date falls inside the date window are returned.
        String sql = "select a.org_code,a.lpn_id,a.mn_inc,a.mtrl_code,a.lpn_mp_stat,a.remain_qty,b.mg_type,\n" +
                "a.lotno,e.sku_code,f.sku_name,a.wp_code,c.wp_name,a.wu_code,d.wu_name,\n" +
                "b.mtrl_name,b.mtrl_desc \n" +
                "from bs_mn_lpn a\n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                "  left join bs_wp c on a.org_code=c.org_code and a.wp_code=c.wp_code\n" +
                "  left join bs_wu d on a.org_code=d.org_code and a.wu_code=d.wu_code\n" +
                "  inner join bs_lpn_stock e on a.lpn_id=e.lpn_id\n" +
                "  left join bs_mtrl_sku_hd f on e.org_code=f.org_code and e.mtrl_code=f.mtrl_code and e.sku_code=f.sku_code\n" +
                "where a.org_code=:org_code\n" +
                "  and a.mn_code=:src_mo_code\n" +
                "  and a.mtrl_code=:mtrl_code\n" +
                "  and a.lpn_out_stat=1\n" +
                "and a.lpn_mp_stat in (1,4,6)\n" +
                "and a.mn_out_date between :date1 and :date2";

        // The window runs from 180 days before the server time to one day after it. date1 and
        // date2 are written into the caller's params, while getDsMain and
        // getBsMoMtrllocWithPosCodeT build their own windows in separate rows.
        params.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dataTable = masterDaoHelper.select(sql, params);
        // Only the table is returned; the caller must copy it into params under MN_LPN_LIST before
        // calling checkMtrl or checkQty.
        result.setObject(MN_LPN_LIST, dataTable);
        return result;
    }

    public void checkMtrl(DataRow params) {
        // org_code, mo_code_t, ph_code_t, wp_code_t and mtrl_code are required. A missing
        // wu_code_t becomes "-", the same placeholder save sends, so that the order, process and
        // unit comparison below lines up with issue rows that have no unit.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCodeT = checkHelper.checkParamsAndGetValue(params, "mo_code_t", 3L, String.class);
        String phCodeT = checkHelper.checkParamsAndGetValue(params, "ph_code_t", 3L, String.class);
        String wpCodeT = checkHelper.checkParamsAndGetValue(params, "wp_code_t", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        String wuCodeT = params.notExistsOrIsEmpty("wu_code_t") ? "-" : params.getString("wu_code_t");
        DataTable table = params.getObject(MN_LPN_LIST, DataTable.class);
        DataRow row = table.get(0);
        //BS_LPN_STOCK校验
        int mgType = row.getInt("mg_type");
        // The first candidate row serves directly as the key for the bs_lpn_stock lookup. Its
        // mg_type, read just above, picks lot-aware messages when it is 3 and plain material
        // messages otherwise, all through this method.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", row, 33793L);
        DataRow checkP = DataRowImpl.create();
        checkP.setString("org_code", orgCode);
        checkP.setString("mo_code", moCodeT);
        checkP.setString("phase_code", phCodeT);
        DataRow bsMo = DataRowImpl.create();
        // With a line code the bs_mo lookup also matches pl_code and uses a different check flag.
        // In both branches mo_code_t is copied onto the order row so the status check can name the
        // order.
        if (params.existsAndNotEmpty("pl_code_t")) {
            checkP.setString("pl_code", params.getString("pl_code_t"));
            bsMo = checkHelper.checkData("bs_mo", checkP, 18014398531635205L);
            bsMo.setObject("mo_code_t", moCodeT);
        } else {
            bsMo = checkHelper.checkData("bs_mo", checkP, 18014398530455557L);
            bsMo.setObject("mo_code_t", moCodeT);
        }
        // The target order must not have mo_stat 4 and must not be inside its transfer-lock grace
        // period, see isMoTtfLock.
        checkHelper.checkStatNot(bsMo, "mo_code_t", "mo_stat", 4);
        isMoTtfLock(bsMo);

        //获取lpn最近出库工单信息
        DataRow lastBsMnLpnRow = invokeBsGetLpnLastMnInfo(orgCode, bsLpnStockRow.getString("lpn_id"));
        // The LPN's latest issue record comes from bsService, and all later checks use that record
        // rather than the candidate row; a null record stops the borrow.
        BusinessAssertion.isFalse(lastBsMnLpnRow == null, messageHelper.get("common.not.data.operator"));
        String mnCode = lastBsMnLpnRow.getString("mn_code");
        String lotno = lastBsMnLpnRow.getString("lotno");
        // The latest issue must have mn_src_type 2. This is the same value addBsMnLpnWithNewLpn
        // writes, so an LPN produced by an earlier partial borrow still qualifies.
        boolean mgTypeBool = 3 == mgType;
        boolean srcTypeBool = lastBsMnLpnRow.getInt("mn_src_type") == 2;
        //判断lpn最近出库记录的来源类型
        if (mgTypeBool) {
            BusinessAssertion.isTrue(srcTypeBool, messageHelper.getAsFormat("mes.msg.1813", mtrlCode, lotno, mnCode));
        } else {
            BusinessAssertion.isTrue(srcTypeBool, messageHelper.getAsFormat("mes.msg.0457", messageHelper.get("column.mtrl_code") + messageHelper.get("common.colon") + mtrlCode, mnCode));
        }

        //判断Lpn状态状态是否允许作业
        int lpnMpStat = lastBsMnLpnRow.getInt("lpn_mp_stat");
        // An lpn_mp_stat of 2, 3 or 5 on the latest issue blocks the borrow.
        boolean lpnMpStatBool = (3 == lpnMpStat ||
                5 == lpnMpStat ||
                2 == lpnMpStat);
        if (mgTypeBool) {
            BusinessAssertion.isFalse(lpnMpStatBool, messageHelper.getAsFormat("mes.msg.1815", mtrlCode, lotno, columnMapHelper.getColumnValueName("lpn_mp_stat", lastBsMnLpnRow.getInt("lpn_mp_stat"))));
        } else {
            BusinessAssertion.isFalse(lpnMpStatBool, checkHelper.getColumnStatNotOptMsg(lastBsMnLpnRow, "mtrl_code", "lpn_mp_stat"));
        }
        //判断当前lpn需要借出的工单与上一次耗用工单是否相同
        String mnLpnMoCode = lastBsMnLpnRow.getString("mn_code");
        // The latest issue's order, process and unit are compared with the target as one
        // concatenated string. For example, last issue MO1, WP1, "-" against target MO1, WP1 with
        // no unit gives "MO1WP1-" on both sides, so the borrow is rejected.
        String mnLpnWpCode = lastBsMnLpnRow.getString("wp_code");
        String mnLpnWuCode = lastBsMnLpnRow.getString("wu_code");
        boolean eq = StringUtils.equals(mnLpnMoCode + mnLpnWpCode + mnLpnWuCode, moCodeT + wpCodeT + wuCodeT);
        if (mgTypeBool) {
            // When the latest issue has no unit ("-"), an equal match is reported with the
            // unit-less message before the general one is reached.
            if ("-".equals(mnLpnWuCode)) {
                BusinessAssertion.isFalse(eq, messageHelper.getAsFormat("mes.msg.1869", mtrlCode, lotno));
            }
            BusinessAssertion.isFalse(eq, messageHelper.getAsFormat("mes.msg.1848", mtrlCode, lotno));
        } else {
            if ("-".equals(mnLpnWuCode)) {
                BusinessAssertion.isFalse(eq, messageHelper.getAsFormat("mes.msg.1870", mtrlCode));
            }
            BusinessAssertion.isFalse(eq, messageHelper.getAsFormat("mes.msg.1849", mtrlCode));
        }

        String lpnMtrlCode = lastBsMnLpnRow.getString("mtrl_code");
        // lpn_mtrl_code is stored for getDsMain, getBsMoMtrllocWithPosCodeT, checkSku and save.
        // getDsMain called with tag 1 also sets is_select_main, and sets main_code when exactly
        // one parent code matches.
        params.setObject("lpn_mtrl_code", lpnMtrlCode);
        String isSkuTag = getDsMain(params, lpnMtrlCode, 1);

        // 判断当前工单是否动态制程,并且工序发生变化
        DataRow bsPhaseRow = getBsPhase(orgCode, phCodeT);
        // The dynamic-routing check runs only when both the order and the phase have cal_res_type
        // 2. It then takes the latest progress row for the target unit, and when none exists
        // nothing is checked.
        boolean resTypeBool = (2 == bsMo.getInt("cal_res_type") && 2 == bsPhaseRow.getInt("cal_res_type"));
        if (resTypeBool) {
            // A progress row with wp_stat 4, or with is_cancel "y", rejects the target unit.
            DataRow progWpRow = getMoProgWp(orgCode, moCodeT, wpCodeT, wuCodeT);
            if (progWpRow != null) {
                boolean wpStatBool = 4 == progWpRow.getInt("wp_stat");
                BusinessAssertion.isFalse(wpStatBool, messageHelper.getAsFormat("common.column.stat.not.opt", messageHelper.get("column.wu_code_t"), wuCodeT,
                        messageHelper.get("column.lpn_mp_stat"), columnMapHelper.getColumnValueName("wp_stat", progWpRow.getInt("wp_stat"))));
                boolean isCancel = "y".equals(progWpRow.getString("is_cancel"));
                BusinessAssertion.isFalse(isCancel, messageHelper.getAsFormat("mes.msg.0321", messageHelper.getColumn("wu_code_t"), wuCodeT));
            }
        }


        //判断lpn是否存在该工序的限制信息
        int moType = bsMo.getInt("mo_type");
        // Orders of type 1 or 2 skip both the part restriction check and the consumable stock
        // re-check below.
        if (!(moType == 1 || moType == 2)) {
            //mo_type为1、2的工单不需要判断
            String rcCode = invokeBsGetLpnPartRcCode(orgCode, bsMo, bsLpnStockRow);
            // Any non-empty restriction code for this order's customer, product and the LPN means
            // the borrow is refused, and the code is shown in the message.
            if (StringUtils.isNotEmpty(rcCode)) {
                if (mgTypeBool) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.2639", mtrlCode, lotno, rcCode));
                }
                String columnMtrl = messageHelper.get("column.mtrl_code");
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0484", columnMtrl, mtrlCode, rcCode));
            }

            // For consumables (mg_type 3) the stock row is looked up again, keyed by lpn and
            // lpn_id from the latest issue.
            if (mgTypeBool) {
                //对耗材进行LPN状态检查
                DataRow p = DataRowImpl.create();
                p.setString("lpn", lastBsMnLpnRow.getString("lpn"));
                p.setString("lpn_id", lastBsMnLpnRow.getString("lpn_id"));
                checkHelper.checkData("bs_lpn_stock", p, 274877906945L);
            }
        }
        //获取物料相关信息
        DataRow lpnBsMtrlRow = getBsMtrl(orgCode, lpnMtrlCode, 5L);
        //获取SKU
        String lpnSkuCode = bsLpnStockRow.getString("sku_code");

        // SKU matching runs only when the material uses SKUs, the LPN carries a SKU, and getDsMain
        // returned "y". That needs exactly one matching parent code and a SKU tag of 1.
        if (StringUtils.equals(lpnBsMtrlRow.getString("is_use_sku"), "y") && StringUtils.isNotEmpty(lpnSkuCode) && "y".equals(isSkuTag)) {

            //已经走到这里,都是配方中的物料,检查该物料是否存在线边仓
            DataRow wuCodeTmtrllocRow = getBsMoMtrllocWithPosCodeT(params, params.getString("main_code"));
            // getBsMoMtrllocWithPosCodeT has already failed if no feeding point row exists, and a
            // feeding point without a sku_code is rejected next.
            String wpSkuCode = wuCodeTmtrllocRow.getString("sku_code");

            boolean wpSkuCodeBool = wuCodeTmtrllocRow.existsAndNotEmpty("sku_code");
            if (!wuCodeTmtrllocRow.existsAndNotEmpty("sku_code")) {
                BusinessAssertion.isTrue(wpSkuCodeBool, messageHelper.getAsFormat("mes.msg.1851", mtrlCode, lpnSkuCode, wpCodeT));
            }

            // Same SKU: the order's usage records for this material must include a row with the
            // same SKU and sku_mn_qty greater than zero. Different SKU: the borrow is rejected
            // whenever bsGetDiffSkuValue returns any row.
            if (StringUtils.equals(lpnSkuCode, wpSkuCode)) {
                DataTable moTlpnMtrlCodeBsMnOptsTable = getBsMnOpts(orgCode, moCodeT, lpnMtrlCode, wpSkuCode);
                Predicate<DataRow> tmpPredicate = x -> NumberUtils.greater(x.getNumeric("sku_mn_qty"), BigDecimal.ZERO) && x.getString("sku_code").equals(lpnSkuCode);
                List<DataRow> tmpList = isExistsBsMnOpt(moTlpnMtrlCodeBsMnOptsTable, tmpPredicate);
                BusinessAssertion.isFalse(tmpList.isEmpty(), messageHelper.getAsFormat("mes.msg.1852", mtrlCode, wpSkuCode, moCodeT));
            } else {
                DataTable dataTable = invokeBsGetDiffSkuValue(orgCode, lpnMtrlCode, wpSkuCode, lpnSkuCode);
                BusinessAssertion.isFalse(dataTable.isNotEmpty(), messageHelper.getAsFormat("mes.msg.1851", mtrlCode, lpnSkuCode, wpCodeT));
            }
        }

        // These values are left for later steps: bs_mtrl_row and ds_lpn_stock for checkSku, mn_inc
        // for checkQty, and ds_lpn_stock again for save.
        params.setObject("bs_mtrl_row", new Params(lpnBsMtrlRow));
        params.setObject("mn_inc", lastBsMnLpnRow.getObject("mn_inc"));
        params.setObject("ds_lpn_stock", new Params(bsLpnStockRow));
        params.setObject("ds_mn_lpn_row", new Params(lastBsMnLpnRow));

    }

    public void checkSku(DataRow params) {
        // Repeats the SKU part of checkMtrl. It needs lpn_mtrl_code, main_code, ds_lpn_stock and
        // bs_mtrl_row, all of which checkMtrl writes, so it must run after checkMtrl.
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code", "mo_code_t", "wp_code_t", "lpn_mtrl_code", "main_code"}, 3L);
        String orgCode = params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        String lpnMtrlCode = params.getString("lpn_mtrl_code");
        String mtrlCode = params.getString("mtrl_code");
        DataRow dsLpnStock = params.getObject("ds_lpn_stock", DataRow.class);
        // The stock row is read again by lpn_id instead of reusing ds_lpn_stock, so the SKU
        // compared is the one currently stored.
        DataRow bsLpnStockRow = getBsLpnStock(orgCode, dsLpnStock.getString("lpn_id"));
        //获取物料相关信息
        DataRow lpnBsMtrlRow = params.getObject("bs_mtrl_row", DataRow.class);
        // Tag 2 leaves is_select_main unchanged. Since main_code is required here, the parent-code
        // query is filtered by it and returns at most that one code.
        String isSkuTag = getDsMain(params, lpnMtrlCode, 2);
        //获取SKU
        String lpnSkuCode = bsLpnStockRow.getString("sku_code");

        if (StringUtils.equals(lpnBsMtrlRow.getString("is_use_sku"), "y")
                && StringUtils.isNotEmpty(lpnSkuCode)
                && "y".equals(isSkuTag)) {

            //已经走到这里,都是配方中的物料,检查该物料是否存在线边仓
            DataRow wuCodeTmtrllocRow = getBsMoMtrllocWithPosCodeT(params, params.getString("main_code"));
            String wpSkuCode = wuCodeTmtrllocRow.getString("sku_code");
            boolean wpSkuCodeBool = wuCodeTmtrllocRow.existsAndNotEmpty("sku_code");
            if (!wuCodeTmtrllocRow.existsAndNotEmpty("sku_code")) {
                BusinessAssertion.isTrue(wpSkuCodeBool, messageHelper.getAsFormat("mes.msg.1851", mtrlCode, lpnSkuCode, wpCodeT));
            }
            if (StringUtils.equals(lpnSkuCode, wpSkuCode)) {
                DataTable moTlpnMtrlCodeBsMnOptsTable = getBsMnOpts(orgCode, moCodeT, lpnMtrlCode, wpSkuCode);
                Predicate<DataRow> tmpPredicate = x -> NumberUtils.greater(x.getNumeric("sku_mn_qty"), BigDecimal.ZERO)
                        && x.getString("sku_code").equals(lpnSkuCode);

                List<DataRow> tmpList = isExistsBsMnOpt(moTlpnMtrlCodeBsMnOptsTable, tmpPredicate);
                //判断工单料件用量档中是否存在同规格且用量大于0的记录
                BusinessAssertion.isFalse(tmpList.isEmpty(), messageHelper.getAsFormat("mes.msg.1852", mtrlCode, wpSkuCode, moCodeT));
            } else {
                // As in checkMtrl, a non-empty result from the difference lookup rejects an LPN
                // whose SKU differs from the feeding point's.
                DataTable dataTable = invokeBsGetDiffSkuValue(orgCode, lpnMtrlCode, wpSkuCode, lpnSkuCode);
                BusinessAssertion.isFalse(dataTable.isNotEmpty(), messageHelper.getAsFormat("mes.msg.1851", mtrlCode, lpnSkuCode, wpCodeT));
            }
        }

    }

    /**
     * Loads the stock row for one LPN id, with check flag 11L applied by checkHelper.
     */
    private DataRow getBsLpnStock(String orgCode, String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("lpn_id", lpnId);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 11L);
        return bsLpnStockRow;
    }

    /**
     * 获取Lpn与线边仓SKU不同的替代料规则
     *
     * @param orgCode
     * @param mtrlCode
     * @param locSkuCode //线边仓SKU
     * @param lpnSkuCode //Lpn SKU
     * @return
     */
    private DataTable invokeBsGetDiffSkuValue(String orgCode, String mtrlCode, String locSkuCode, String lpnSkuCode) {
        // The lookup takes the line-side SKU as ato_sku_code and the LPN's SKU as afm_sku_code.
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("amtrl_code", mtrlCode);
        p.setString("ato_sku_code", locSkuCode);
        p.setString("afm_sku_code", lpnSkuCode);

        DataTable dataTable = bsService.bsGetDiffSkuValue(p);
        return dataTable;
    }

    /**
     * Returns the usage records of the order joined to their material rows by seq, with the
     * material's tn_qty. The material filter is added only for a non-empty code, so an empty code
     * returns every record of the order.
     */
    private DataTable getBsMnOpts(String orgCode, String moCodeT, String mtrlCode, String wpSkuCode) {
        DataRow p = DataRowImpl.create();

        StringBuilder sb = new StringBuilder();
        sb.append("select a.global_id,a.org_code,a.mn_code,a.seq,a.sub_seq,a.mtrl_code,a.lotno,a.sku_code,a.sku_grp_code,\n" +
                "a.sup_code,a.sku_mn_qty,a.audit_uncmp_qty,a.audit_cmp_qty,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n" +
                "b.tn_qty  \n" +
                "from bs_mn_opts a \n" +
                "inner join bs_mn_mtrl b \n" +
                "on a.org_code =b.org_code and a.mn_code =b.mn_code and a.seq =b.seq \n" +
                "where a.org_code =:org_code \n" +
                "and a.mn_code =:mo_code\n");
        if (StringUtils.isNotEmpty(mtrlCode)) {
            sb.append(" and a.mtrl_code=:mtrl_code");
            p.setString("mtrl_code", mtrlCode);
        }
        p.setString("org_code", orgCode);
        p.setString("mo_code", moCodeT);
        p.setString("sku_code", wpSkuCode);
        return masterDaoHelper.select(sb.toString(), p);
    }

    /**
     * 按条件过滤工单料件用量档
     *
     * @param moTlpnMtrlCodeBsMnOptsTable
     * @return
     */
    private List<DataRow> isExistsBsMnOpt(DataTable moTlpnMtrlCodeBsMnOptsTable, Predicate<DataRow> predicate) {
        // An empty table yields the shared immutable empty list, so callers may only read the
        // result; both callers only test isEmpty.
        List<DataRow> resultList = Collections.EMPTY_LIST;
        if (moTlpnMtrlCodeBsMnOptsTable.isNotEmpty()) {
            resultList = moTlpnMtrlCodeBsMnOptsTable.stream().filter(x -> predicate.test(x))
                    .collect(Collectors.toList());
        }
        return resultList;
    }

    /**
     * Loads the material master row, with the check behaviour chosen by checkType.
     */
    private DataRow getBsMtrl(String orgCode, String mtrlCode, long checkType) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("mtrl_code", mtrlCode);
        DataRow row = checkHelper.checkData("bs_mtrl", p, checkType);
        return row;
    }

    /*
     *调bs_Get_Lpn_Part_Rc_Code
     * @retun string
     */
    private String invokeBsGetLpnPartRcCode(String orgCode, DataRow moCodeTargetBsMoRow, DataRow newLpnBsLpnStockRow) {
        // Passes the target order's code, customer and product with the LPN's id and material, and
        // leaves the issue code null. Returns null when the result has no non-empty rc_code, which
        // checkMtrl treats as unrestricted.
        String rcCode = null;
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("amo_code", moCodeTargetBsMoRow.getObject("mo_code"));
        p.setObject("acust_code", moCodeTargetBsMoRow.getObject("cust_code"));
        p.setObject("aprod_code", moCodeTargetBsMoRow.getObject("prod_code"));
        p.setObject("alpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("amtrl_code", newLpnBsLpnStockRow.getObject("mtrl_code"));
        p.setNull("amn_code");
        DataRow r = bsService.bsGetLpnPartRcCode(p);
        if (r.existsAndNotEmpty("rc_code")) {
            rcCode = r.getString("rc_code");
        }
        return rcCode;
    }

    /**
     * Sorting by seq descending puts the newest progress row for the order, process and unit
     * first, and selectOne reads that row.
     */
    private DataRow getMoProgWp(String orgCode, String moCodeT, String wpCodeT, String wuCodeT) {
        String sql = "select a.wp_stat,a.is_cancel\n" +
                "    from bs_mo_prog_wp a\n" +
                "    inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
                "    where b.org_code=:org_code and b.mo_code=:mo_code\n" +
                "    and b.wp_code=:wp_code and a.wu_code=:wu_code\n" +
                "    order by a.seq desc";

        DataRow params = DataRowImpl.create();
        params.setString("org_code", orgCode);
        params.setString("mo_code", moCodeT);
        params.setString("wp_code", wpCodeT);
        params.setString("wu_code", wuCodeT);
        return masterDaoHelper.selectOne(sql, params);
    }

    /**
     * Loads the phase row; checkMtrl reads its cal_res_type.
     */
    private DataRow getBsPhase(String orgCode, String phaseCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("phase_code", phaseCode);
        DataRow bsPhaseRow = checkHelper.checkData("bs_phase", p, 1L);
        return bsPhaseRow;
    }

    private DataRow getBsMoMtrllocWithPosCodeT(DataRow params, String mainCode) {
        // The feeding point must have been created between one day before params.created_date and
        // one day after the server time. created_date must therefore be supplied by the caller.
        Date createdDate = params.getDate("created_date");
        String orgCode = params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        String lpnMtrlCode = params.getString("lpn_mtrl_code");
        //获取投料点信息
        String sql = "select main_code,is_main,sku_code,wp_code,pl_code,dev_code,sub_code,pos_code,pos_type,dosage,mtrl_code \n" +
                "from bs_mo_mtrlloc \n" +
                "where org_code =:org_code \n" +
                "and mo_code =:mo_code_t \n" +
                "and wp_code =:wp_code_t \n" +
                "and mtrl_code =:lpn_mtrl_code \n" +
                "and main_code =:main_code \n" +
                "and created_date between :date1 and :date2\n";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code_t", moCodeT);
        p.setObject("wp_code_t", wpCodeT);
        p.setObject("lpn_mtrl_code", lpnMtrlCode);
        p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
        p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        p.setObject("main_code", mainCode);
        DataRow dataRow = masterDaoHelper.selectOne(sql, p);
        // No feeding point for this order, process, material and parent code stops the borrow with
        // a message naming the material and process.
        BusinessAssertion.isFalse(dataRow == null, messageHelper.getAsFormat("mes.msg.1850", lpnMtrlCode, wpCodeT));
        return dataRow;
    }

    /**
     * 获取一阶母件,BOM配方点耗信息
     *
     * @param params
     * @param lpnMtrlCode
     */
    private String getDsMain(DataRow params,
                             String lpnMtrlCode,
                             int tag) {
        // Finds the distinct parent codes under which the LPN material is a recipe component of
        // the target order. It keeps only codes that also have a feeding point in the target
        // process, and the same created_date window applies to both tables.
        String orgCode = params.getString("org_code");
        String phaseCode = params.getString("ph_code_t");
        String moCodeT = params.getString("mo_code_t");
        String wpCodeT = params.getString("wp_code_t");
        Date createdDate = params.getDate("created_date");

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code_t", moCodeT);
        p.setObject("wp_code_t", wpCodeT);
        p.setObject("lpn_mtrl_code", lpnMtrlCode);
        p.setObject("date1", DateTimeUtils.addDays(createdDate, -1));
        p.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String mainSql = "";
        // A main_code already in params narrows both the outer query and the subquery to that one
        // parent.
        if (params.existsAndNotEmpty("main_code")) {
            mainSql = " and main_code =:main_code \n";
            p.setObject("main_code", params.getString("main_code"));
        }
        //判断当前物料是不是指定母件的配方
        StringBuilder sql = new StringBuilder();
        sql.append("select distinct main_code from bs_mn_mtrl \n" +
                "where org_code=:org_code and mn_code=:mo_code_t and mtrl_code=:lpn_mtrl_code \n");
        sql.append(mainSql);
        // The subquery closes before the quantity filter, so the tn_qty or tn_qty_s condition
        // below applies to bs_mn_mtrl rows.
        sql.append("and created_date between :date1 and :date2 \n" +
                "and main_code in (\n" +
                "  select distinct main_code \n" +
                "  from bs_mo_mtrlloc \n" +
                "  where org_code =:org_code \n" +
                "  and mo_code =:mo_code_t \n" +
                "  and wp_code =:wp_code_t \n" +
                "  and mtrl_code =:lpn_mtrl_code \n");
        sql.append(mainSql);
        sql.append("and created_date between :date1 and :date2 )\n");
        // Phase parameter bsp0001 equal to 0 filters on tn_qty; any other value filters on
        // tn_qty_s.
        int bsp0001Value = bsPhasePrmService.getInt(orgCode, phaseCode, "bsp0001", true);
        if (bsp0001Value == 0) {
            sql.append("and tn_qty>0 \n");
        } else {
            sql.append("and tn_qty_s>0 \n");
        }
        DataTable dataTable = masterDaoHelper.select(sql.toString(), p);
        // No matching parent code rejects the material for this order.
        BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.getAsFormat("mes.msg.1887", lpnMtrlCode, moCodeT));

        // Only the first call (tag 1) records whether the user must choose a parent: "y" for two
        // or more codes, "n" otherwise.
        if (tag == 1) {
            params.setObject("is_select_main", dataTable.size() > 1 ? "y" : "n");
        }
        String isSkuTag = "n";
        // With exactly one code, main_code is written into params and the SKU tag is fetched; a
        // tag of 1 yields "y". With several codes main_code is left unchanged and "n" is returned.
        // For example, codes M1 and M2 give "n" and is_select_main "y", and a later call with
        // main_code M1 resolves to M1.
        if (dataTable.size() == 1) {
            params.setString("main_code", dataTable.get(0).getString("main_code"));
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("org_code", orgCode);
            dataRow.setObject("mo_code", moCodeT);
            dataRow.setObject("mtrl_code", lpnMtrlCode);
            dataRow.setObject("main_code", dataTable.get(0).getString("main_code"));
            DataRow skuTagRow = mesUpperFeedCommonService.mesGetCrtSkuTag(dataRow);
            if (skuTagRow.getInt("tag") == 1) {
                isSkuTag = "y";
            }
        }
        return isSkuTag;
    }

    /**
     * 获取lpn_id最新出库信息
     *
     * @param orgCode
     * @param lpnId
     * @return
     */
    private DataRow invokeBsGetLpnLastMnInfo(String orgCode, String lpnId) {
        // Same bsService call as getLastBsMnLpn, returning the latest issue record of the LPN or
        // null.
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("alpn_id", lpnId);
        return bsService.bsGetLpnLastMnInfo(p);
    }

    /**
     * Applies only when is_tf_lock is "y", in any case; the lock date is then required.
     */
    private void isMoTtfLock(DataRow moTrow) {
        String isTfLock = moTrow.getString("is_tf_lock");
        if (StringUtils.equalsIgnoreCase(isTfLock, "y")) {
            checkHelper.checkDataRow(moTrow, "tf_lock_date", 3L);
            Date tfLockDate = moTrow.getDate("tf_lock_date");
            // Minutes from the lock date to the server time. For example, locked 2 minutes ago
            // gives 2, which is below 3 and rejected, while 5 passes.
            BigDecimal gap = CoreUtils.differenceOfMin(tfLockDate, masterDaoHelper.getServerDateTime());
            BusinessAssertion.isFalse(NumberUtils.less(gap, 3), messageHelper.getAsFormat("smt.msg.0211", moTrow.getString("mo_code")));
        }
    }

    /**
     * org_code, mo_code_t, qty and mn_inc are required; mn_inc is written by checkMtrl, so
     * checkMtrl must run first.
     */
    public void checkQty(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code_t", "qty", "mn_inc"}, 5L);
        BigDecimal qty = params.getNumeric("qty");
        // A qty with more decimal places than the QTY column precision raises a SystemException.
        // For example, 1.23456 has scale 5 and fails whenever the precision is below 5.
        if (qty.scale() > ColumnDescDef.QTY.getPrecision()) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.decimal.overflow", messageHelper.get("smt.msg.0288") + messageHelper.get("common.colon") + NumberUtils.toStr(qty), ColumnDescDef.QTY.getPrecision()));
        }
        // Zero and negative quantities are rejected.
        BusinessAssertion.isFalse(NumberUtils.lessEqual(qty, BigDecimal.ZERO), messageHelper.getAsFormat("smt.msg.1337", qty));
        DataTable table = params.getObject(MN_LPN_LIST, DataTable.class);
        DataRow row = table.get(0);
        String orgCode = params.getString("org_code");
        String moCodeT = params.getString("mo_code_t");

        long mnInc = params.getLong("mn_inc");
        DataRow queryP = DataRowImpl.create();
        queryP.setObject("mn_inc", mnInc);
        // The issue row is read again by mn_inc, so the remaining quantity is the stored value
        // rather than the one shown in the candidate list.
        DataRow lastBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", queryP, 5L);
        //判断剩余数量是否大于输入数量
        BigDecimal remainQty = lastBsMnLpnRow.getNumeric("remain_qty");
        // remain_qty is kept for save, which splits the LPN only when qty is below it.
        params.setObject("remain_qty", remainQty);
        String lpnMoCode = lastBsMnLpnRow.getString("mn_code");
        // qty may equal remain_qty, which borrows the whole LPN, but may not exceed it; mg_type 3
        // uses the lot-aware message.
        if (3 == row.getInt("mg_type")) {
            BusinessAssertion.isFalse(NumberUtils.greater(qty, remainQty), messageHelper.getAsFormat("mes.msg.1853", qty, row.getString("mtrl_code"), row.getString("lotno"), remainQty));
        } else {
            BusinessAssertion.isFalse(NumberUtils.greater(qty, remainQty), messageHelper.getAsFormat("mes.msg.1854", qty, row.getString("mtrl_code"), remainQty));
        }

        // The same parameter row is cleared and reused to load the target order for its
        // phase_code.
        queryP.clear();
        queryP.setObject("org_code", orgCode);
        queryP.setObject("mo_code", moCodeT);
        DataRow bsMotRow = checkHelper.checkData("bs_mo", queryP, 5L);
        //Lpn所属工单与当前借料工单不相同
        if (!StringUtils.equals(lpnMoCode, moCodeT)) {
            //校验退料数量不超过(不是同张工单)退料限制
            DataRow invokeParams = DataRowImpl.create();

            // When the LPN's latest issue belongs to another order, the quantity must pass both
            // the transfer limit check and the line-side return SKU check.
            invokeParams.setObject("org_code", orgCode);
            invokeParams.setObject("phase_code", bsMotRow.getObject("phase_code"));
            invokeParams.setObject("mo_code", moCodeT);
            invokeParams.setObject("lpn_id", lastBsMnLpnRow.getObject("lpn_id"));
            invokeParams.setObject("mn_inc", mnInc);
            invokeParams.setObject("qty", qty);
            mesTranMtrlQdByMtrlCommonService.tranMtrlQdCheckQty(invokeParams);
            // 校验退料数量不超过(不是同张工单)退料线边盘点SKU限制
            DataRow p = DataRowImpl.create();
            p.setString("aorg_code", orgCode);
            p.setLong("amn_inc", mnInc);
            p.setNumeric("artn_qty", qty);
            wmsBackCommonService.wmsCheckRtnQty(p);
        }
        // 调MES_CHECK_JL_QTY
        DataRow p = DataRowImpl.create();
        // Always checks the borrow quantity against the source order src_mo_code and the material,
        // whether or not the orders differ.
        p.setObject("aorg_code", params.getString("org_code"));
        p.setObject("amo_code", params.getString("src_mo_code"));
        p.setObject("amtrl_code", params.getString("mtrl_code"));
        p.setObject("aqd_qty", qty);
        mesBorrowCommonService.mesCheckJLQty(p);
    }

    /**
     * All inserts and updates below, including the final borrow save, run under
     * MasterTransactional.
     */
    @MasterTransactional
    public void save(DataRow params) {
        // remain_qty and mn_inc are required here, so checkQty and checkMtrl must have run on the
        // same params.
        checkHelper.checkParams(params, new String[]{"org_code", "ph_code_t", "mo_code_t", "wp_code_t", "mtrl_code", "qty", "mn_inc", "remain_qty"}, 5L);
        String orgCode = params.getString("org_code");
        BigDecimal qty = params.getNumeric("qty");
        BigDecimal remainQty = params.getNumeric("remain_qty");
        DataRow dsLpnStock = params.getObject("ds_lpn_stock", DataRow.class);
        String oldLpnId = dsLpnStock.getString("lpn_id");
        // The latest issue record is fetched again and becomes the row that the split and the
        // final save act on.
        DataRow lpnLastBsMnLpnRow = getLastBsMnLpn(orgCode, oldLpnId);
        //如果是借出部分数量
        if (NumberUtils.less(qty, remainQty)) {
            // Partial borrow, for example remain 10 and qty 4: a new LPN is created, the old issue
            // keeps 6, and a new issue row with 4 is added. When qty equals remain_qty the
            // existing LPN is used unchanged.
            DataRow newLpnBsLpnStockRow = DataRowImpl.create();
            //新建一个Lpn
            insertBsLpnStock(newLpnBsLpnStockRow, dsLpnStock);
            // insertBsLpnStock filled this row in place, so the generated lpn_id can be read back
            // from it.
            String newLpnId = newLpnBsLpnStockRow.getString("lpn_id");

            //复制BS_LPN_ATTR
            copyBsLpnAttr(oldLpnId, newLpnId);
            //按参数bsp064写入BS_QUEUE
            insertBsQueue(orgCode, newLpnBsLpnStockRow);

            // Attributes are copied before insertBsQueue so that its type-1 attribute lookup on
            // the new LPN finds the copied value.
            updateBsMnlpnWithOldLpn(qty, lpnLastBsMnLpnRow);
            //新lpn增加出库记录
            DataRow newLpnBsMnLpnRow = DataRowImpl.create();
            // The new issue row is filled in place; save then uses its lpn_id and mn_inc for the
            // borrow.
            addBsMnLpnWithNewLpn(newLpnBsMnLpnRow, qty, lpnLastBsMnLpnRow, newLpnBsLpnStockRow);
            // 以新LPN进行后续操作
            lpnLastBsMnLpnRow = newLpnBsMnLpnRow;
        }
        //调MES_MTRL_BORROW_SAVE
        DataRow temp = new DataRowImpl();
        // Builds the input for mesWholeLpnBorrowSave from the target fields and the issue row
        // chosen above.
        temp.setObject("org_code", orgCode);
        temp.setObject("ph_code_t", params.getString("ph_code_t"));
        temp.setObject("mo_code_t", params.getString("mo_code_t"));
        temp.setObject("wp_code_t", params.getString("wp_code_t"));
        // As in checkMtrl, a missing unit is sent as "-".
        if (params.existsAndNotEmpty("wu_code_t")) {
            temp.setObject("wu_code_t", params.getObject("wu_code_t"));
        } else {
            temp.setObject("wu_code_t", "-");
        }
        if (params.existsAndNotEmpty("pl_code_t")) {
            temp.setObject("pl_code_t", params.getString("pl_code_t"));
        }
        // scan_lpn and lpn are fixed to "-", and the LPN is identified only by lpn_id and mn_inc.
        temp.setObject("scan_lpn", "-");
        temp.setObject("lpn_id", lpnLastBsMnLpnRow.getObject("lpn_id"));
        temp.setObject("qty", qty);
        temp.setObject("evt_code", "EVT_MES00048");
        temp.setObject("lpn", "-");
        temp.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        temp.setObject("main_code", params.getObject("main_code"));
        temp.setObject("lpn_mtrl_code", params.getObject("lpn_mtrl_code"));
        mesBorrowCommonService.mesWholeLpnBorrowSave(temp);

    }

    /**
     * Fills p with a new issue row that inherits location, target and material columns from the
     * old issue.
     */
    private void addBsMnLpnWithNewLpn(DataRow p, BigDecimal qty, DataRow lpnLastBsMnLpnRow, DataRow newLpnBsLpnStockRow) {
        p.addAll(lpnLastBsMnLpnRow, new String[]{"org_code", "mn_code",
                "out_store_code", "out_storeloc_code", "mtrl_code", "main_code", "is_main", "mtrl_spcl", "lotno",
                "sku_code", "is_cmp_sku", "lpn_out_stat", "lpn_mp_stat",
                "is_rcv", "rcv_by", "rcv_date", "is_wrqueue", "is_rc",
                "is_out_qc",
                "wp_code", "pl_code",
                "dev_code", "sub_code", "pos_code", "pos_type", "dosage", "wu_code", "mn_code_t", "wp_code_t",
                "pl_code_t", "dev_code_t", "sub_code_t", "pos_code_t", "wu_code_t"
        });
        // The new row gets its own mn_inc from the sequence and mn_src_type 2, the source type
        // checkMtrl requires of the latest issue.
        p.setObject("mn_inc", masterDaoHelper.getSequenceValue("mn_inc"));
        p.setObject("mn_src_type", 2);
        p.setObject("mn_out_by", requestHelper.getUser().getUserCode());
        p.setObject("mn_out_date", masterDaoHelper.getServerDateTime());
        p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
        p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
        // The borrowed quantity becomes both the initial and the remaining quantity of the new
        // issue.
        p.setObject("lpn_init_qty", qty);
        p.setObject("remain_qty", qty);
        p.setObject("mn_out_way", 3);
        p.setObject("is_bind", "n");
        p.setObject("is_auto_bind", "n");
        p.setObject("is_check_qty", "n");
        p.setObject("is_online_check", "n");
        // Return, bind, load, unload and check columns start at zero or null, so none of the old
        // issue's history is carried over.
        p.setObject("tf_m_stat", 0);
        p.setObject("bk_qty", BigDecimal.ZERO);
        p.setNull("bk_by");
        p.setNull("bk_date");
        p.setObject("lbk_qty", BigDecimal.ZERO);
        p.setObject("bk_type", 0);
        p.setNull("in_store_code");
        p.setObject("userrt_initqty", BigDecimal.ZERO);
        p.setObject("overbk_qty", BigDecimal.ZERO);
        p.setNull("feeder_code");
        p.setNull("bind_by");
        p.setNull("bind_date");
        p.setNull("unbind_by");
        p.setNull("unbind_date");
        p.setNull("ld_by");
        p.setNull("ld_date");
        p.setObject("lld_qty", BigDecimal.ZERO);
        p.setNull("ud_by");
        p.setNull("ud_date");
        p.setNumeric("lud_qty", BigDecimal.ZERO);
        p.setObject("mp_stat_t", 0);
        p.setNull("check_cause");
        p.setNull("online_check_by");
        p.setNull("online_check_date");
        p.setNull("tf_code");

        masterDaoHelper.insertTable("bs_mn_lpn", p);
        // Runs after the insert so the QC copy can use the new mn_inc.
        copyBsMnLpnQcFromLpnToNewLpn(lpnLastBsMnLpnRow, p);
    }

    /**
     * 复制bs_mn_lpn_qc
     *
     * @param lpnLastBsMnLpnRow
     * @param newLpnBsMnLpnRow
     */
    private void copyBsMnLpnQcFromLpnToNewLpn(DataRow lpnLastBsMnLpnRow, DataRow newLpnBsMnLpnRow) {
        // The QC row is looked up by the old mn_inc with flag 0L; when none exists nothing is
        // copied.
        DataRow p = DataRowImpl.create();
        p.setObject("mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));

        DataRow tmpRow = checkHelper.checkData("bs_mn_lpn_qc", p, 0L);
        if (null != tmpRow) {
            tmpRow.setObject("mn_inc", newLpnBsMnLpnRow.getObject("mn_inc"));
            masterDaoHelper.insertTable("bs_mn_lpn_qc", tmpRow);
        }

    }

    private void updateBsMnlpnWithOldLpn(BigDecimal qty, DataRow lpnLastBsMnLpnRow) {
        DataRow p = DataRowImpl.create();
        // Moves qty out of the old issue: bk_qty grows and remain_qty shrinks by qty, and bk_type
        // becomes 5. For example, bk_qty 1 and remain 10 with qty 4 give 5 and 6.
        BigDecimal bkQty = lpnLastBsMnLpnRow.getNumeric("bk_qty");
        BigDecimal remainQty = lpnLastBsMnLpnRow.getNumeric("remain_qty");
        p.setObject("bk_qty", NumberUtils.add(bkQty, qty));
        p.setObject("bk_by", requestHelper.getUser().getUserCode());
        p.setObject("bk_date", masterDaoHelper.getServerDateTime());
        p.setObject("bk_type", 5);
        p.setObject("remain_qty", NumberUtils.subtract(remainQty, qty));
        // The old_ keys carry the values as read, old_mn_inc among them, alongside the new values
        // for updateTable.
        p.setObject("old_bk_qty", lpnLastBsMnLpnRow.getObject("bk_qty"));
        p.setObject("old_bk_by", lpnLastBsMnLpnRow.getObject("bk_by"));
        p.setObject("old_bk_date", lpnLastBsMnLpnRow.getObject("bk_date"));
        p.setObject("old_bk_type", lpnLastBsMnLpnRow.getObject("bk_type"));
        p.setObject("old_remain_qty", lpnLastBsMnLpnRow.getObject("remain_qty"));
        p.setObject("old_mn_inc", lpnLastBsMnLpnRow.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", p);

    }

    /**
     * Latest issue record of the LPN from bsService, used by save as the starting row.
     */
    private DataRow getLastBsMnLpn(String orgCode, String lpnId) {
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", orgCode);
        p.setString("alpn_id", lpnId);
        return bsService.bsGetLpnLastMnInfo(p);
    }

    private void insertBsQueue(String orgCode, DataRow newLpnBsLpnStockRow) {

        // Queue rows are written only when organisation parameter bsp064 is 1.
        int bsp064Value = bsOrgPrmService.getInt(orgCode, "bsp064", true);

        if (bsp064Value == 1) {
            List<DataRow> bsQueueRowList = new ArrayList<>();
            String newLpnId = newLpnBsLpnStockRow.getString("lpn_id");
            String newLpnMtrlCode = newLpnBsLpnStockRow.getString("mtrl_code");
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", orgCode);
            // One transaction code is generated per call and shared by every queue row it writes.
            p.setObject("trx_code", createTrxCode(orgCode));
            p.setObject("trx_date", masterDaoHelper.getServerDateTime());
            p.setObject("trx_by", requestHelper.getUser().getUserCode());
            p.setObject("trx_type", "BS0036");
            p.setObject("lpn_id", newLpnBsLpnStockRow.getObject("lpn_id"));
            p.setObject("lpn", newLpnBsLpnStockRow.getObject("lpn"));
            p.setObject("store_code", newLpnBsLpnStockRow.getObject("store_code"));
            p.setObject("quantity", BigDecimal.ZERO);
            p.setObject("opt_src_type", 48);
            p.setObject("trx_post", "n");
            p.setObject("is_del", "n");
            p.setObject("o_inf_type", 1);
            p.setObject("ref_trx_seq", 0);
            p.setObject("merge_qty", BigDecimal.ZERO);
            p.setObject("post_num", BigDecimal.ZERO);

            //拿新lpn 的attrType 1
            DataRow newLpnBsLpnAttrRow = getBsLpnAttr(newLpnId, 1, 0L);
            // rma_code is set only when the new LPN has a type-1 attribute.
            if (null != newLpnBsLpnAttrRow) {
                p.setObject("rma_code", newLpnBsLpnAttrRow.getString("lpnattr_value"));
            }

            p.setObject("erp_lotno", newLpnBsLpnStockRow.getObject("erp_lotno"));
            p.setObject("sku_code", newLpnBsLpnStockRow.getObject("sku_code"));
            //耗材 拆分复合物料
            DataTable bsComplexMtrlTable = getBsComplexMtrl(orgCode, newLpnMtrlCode);
            // A material listed as complex yields one row per component, with trx_seq 1, 2, 3 and
            // so on. Components C1 and C2, for example, give two rows. Otherwise one row with
            // trx_seq 1 and the LPN's own material is written.
            if (bsComplexMtrlTable.isNotEmpty()) {
                BigDecimal trxSeq = BigDecimal.ONE;
                for (DataRow dr : bsComplexMtrlTable.getRows()) {
                    DataRow tmpP = DataRowImpl.create();
                    // Each component row starts as a copy of the base row, so the per-row
                    // queue_inc, trx_seq and mtrl_code never leak into the base.
                    tmpP.addAll(p);
                    tmpP.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                    tmpP.setObject("trx_seq", trxSeq);
                    tmpP.setObject("mtrl_code", dr.getObject("mtrl_code"));
                    bsQueueRowList.add(tmpP);
                    trxSeq = trxSeq.add(BigDecimal.ONE);
                }
            } else {
                p.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                p.setObject("trx_seq", BigDecimal.ONE);
                p.setObject("mtrl_code", newLpnMtrlCode);
                bsQueueRowList.add(p);
            }
            // Rows are inserted only after all of them are built.
            bsQueueRowList.forEach(x -> masterDaoHelper.insertTable("bs_queue", x));

        }
    }

    //获取复合物料
    private DataTable getBsComplexMtrl(String orgCode, String complexMtrlCode) {
        // Returns the component materials of a complex material; an empty table means the material
        // is not complex.
        String sql = "select mtrl_code from bs_complex_mtrl \n" +
                " where org_code=:org_code and complex_mtrl_code=:complex_mtrl_code";

        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        p.setString("complex_mtrl_code", complexMtrlCode);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        return tmpTable;
    }

    //获取LPN属性
    private DataRow getBsLpnAttr(String lpnId, int lpnattrType, long checkType) {
        // Loads the attribute of one type for an LPN; with check flag 0L insertBsQueue null-checks
        // the result.
        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        p.setInt("lpnattr_type", lpnattrType);
        DataRow row = checkHelper.checkData("bs_lpn_attr", p, checkType);
        return row;
    }


    private String createTrxCode(String orgCode) {
        DataRow p = DataRowImpl.create();
        p.setString("org_code", orgCode);
        // Codes are generated by bsService under the BS_TRX_CODE rule.
        p.setString("dn_rule_code", "BS_TRX_CODE");
        String code = bsService.createCode(p);
        return code;
    }

    /**
     * Reinserts every attribute row of the old LPN under the new lpn_id; an LPN without attributes
     * copies nothing.
     */
    private void copyBsLpnAttr(String lpnId, String newLpnId) {
        String sql = "select lpn_id,lpnattr_type,lpnattr_value from bs_lpn_attr \n" +
                " where lpn_id=:lpn_id";

        DataRow p = DataRowImpl.create();
        p.setString("lpn_id", lpnId);
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        tmpTable.forEach(x -> {
            x.setString("lpn_id", newLpnId);
            masterDaoHelper.insertTable("bs_lpn_attr", x);
        });
    }

    /**
     * Copies every column of the old stock row into the passed row, then overrides the identity
     * and quantity columns before inserting.
     */
    private void insertBsLpnStock(DataRow insertBsLpnStock, DataRow dsLpnStock) {
        //其他字段校验不用
        insertBsLpnStock.addAll(dsLpnStock);
        // The new stock row gets a fresh id from uuidHelper, no lpn or ext_lpn, lpn_qty 0 and
        // loc_stat 2.
        insertBsLpnStock.setObject("lpn_id", uuidHelper.next());
        insertBsLpnStock.setNull("lpn");
        insertBsLpnStock.setNull("ext_lpn");
        insertBsLpnStock.setObject("lpn_qty", BigDecimal.ZERO);
        insertBsLpnStock.setObject("loc_stat", 2);

        masterDaoHelper.insertTable("bs_lpn_stock", insertBsLpnStock);
    }


    public void checkBeforeSave(DataRow params) {
        // checkMtrl must come first because it writes mn_inc, which checkQty requires; checkQty in
        // turn writes remain_qty, which save requires.
        checkMtrl(params);
        checkQty(params);
    }
}
