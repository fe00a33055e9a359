/*
 * Runs first-time automatic material feeding for a work order on an SMT production line. A work
 * order is chosen directly and checked, or found by scanning an LPN and tracing it to the last
 * work order it was issued to. queryFirstAutoLpnDetail lists the LPN rows still waiting to be fed,
 * and getPosNumInfo reports how many positions they cover. save feeds hand-insert rows (pos_type
 * 4) one at a time, then the remaining rows as one batch per device and side. Both steps add ok/ng
 * counts and error text to one shared list, which save then turns into a summary message.
 */
package com.renvevex.ims.common.service.smt.materialmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.borrowmanage.MesBorrowCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @className: SmtFirstAutoFeedingService
 * @description: 首次上料自动备料上料
 */
public class SmtFirstAutoFeedingService extends BaseService {

    /**
     * Logs each caught feeding failure with its stack trace. The failure is then counted as ng
     * instead of stopping the whole save.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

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
    private MesBorrowCommonService mesBorrowCommonService;
    @Autowired
    private SmtHandPutFeedingService smtHandPutFeedingService;

    /**
     * Key under which queryFirstAutoLpnDetail returns its result table; getPosNumInfo and save
     * read the table back with the same key.
     */
    public static final String LPN_DT_TABLE = "lpn_dt_table";

    /**
     * 步骤1[选择工单]\n校验计划与工单
     *
     * @param params 参数
     *               <p>
     *               org_code - varchar 组织代码<br>
     *               pl_code - varchar 产线代码<br>
     *               mo_code - varchar 工单代码<br>
     *               <p>
     * @return 工单数据
     */
    public DataRow checkStepSelectMoCode(final DataRow params) {
        //[基础数据]组织存在校验
        checkHelper.checkData("ims_org", params, 9L);

        //[基础数据]产线存在校验
        DataRow checkParams = DataRowImpl.create();
        // Copies only org_code and pl_code from the request, so the line check does not match on
        // any other column the caller sent.
        BsUtils.setColumnCodeAndValueFromRow(checkParams, params, "org_code", "pl_code");
        checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
        checkHelper.checkData("bs_pl", checkParams, 4137L);

        //[基础数据]工单存在校验
        DataRow checkMoParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkMoParams, params, "org_code", "pl_code", "mo_code");
        checkMoParams.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
        // The work order must have mo_stat 2 or 3, the same status set scanLpnFindMo uses. The row
        // returned by checkData is passed straight back to the caller as the selected work order.
        checkMoParams.setObject("_stat_values_in_mo_stat", Arrays.asList(new Integer[]{2, 3}));
        return checkHelper.checkData("bs_mo", checkMoParams, 4503599678887969L);
    }

    /**
     * <p>
     * 工单首次自动上料\n根据工单编码查询工单下的自动上料任务清单
     *
     * @param params 参数
     *               <p>
     *               org_code - varchar 组织代码<br>
     *               mo_code - varchar 工单代码<br>
     *               <p>
     * @return 返回
     * <p>
     * lpn_dt_table - datatable LPN上料数据
     */
    public DataRow queryFirstAutoLpnDetail(DataRow params) {
        //校验参数不为空
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);

        // Selects feeding rows of the work order with mp_stat_t 2, lpn_mp_stat 1 and pos_type 1, 3
        // or 4. Each row's device and side must still have a mes_mo_sub_scan row with is_prod_scan
        // 'n'. The constant null column new_feeder_code is a slot that dealFistAutoFeediing fills
        // before the batch save. The ordering by device, side and position keeps the rows of one
        // device/side together.
        String sql = " select a.mn_inc,c.mo_code,a.mtrl_code,a.dev_code,a.sub_code,a.pos_code,a.remain_qty,a.is_bind,a.feeder_code,c.prod_code,b.mtrl_name,b.mtrl_desc, null new_feeder_code, a.pos_type,a.lpn,a.lpn_id,a.sku_code \n" +
                "from bs_mn_lpn a \n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                "  inner join bs_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code\n" +
                "where c.org_code=:org_code\n" +
                "  and c.mo_code=:mo_code\n" +
                "  and a.mp_stat_t=2\n" +
                "  and a.pos_type in (1,3,4)\n" +
                "  and a.lpn_mp_stat=1\n" +
                "  and exists(select 1 from mes_mo_sub_scan x where a.org_code=x.org_code and a.mn_code=x.mo_code and a.dev_code=x.dev_Code and a.sub_code=x.sub_code and x.is_prod_scan ='n')\n" +
                "order by a.dev_code,a.sub_code,a.pos_code ";
        DataRow sqlParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, "org_code", "mo_code");

        //1.查询
        DataTable dateTable = masterDaoHelper.select(sql, sqlParam);
        DataRow result = DataRowImpl.create();
        // Wraps the table in a row so callers read it through LPN_DT_TABLE rather than getting the
        // DataTable directly.
        result.setObject(LPN_DT_TABLE, dateTable);

        return result;
    }

    /**
     * Builds a coverage message: the numerator is the number of rows waiting to be fed, and the
     * denominator is the number of main material locations on sides not yet production-scanned.
     * The whole params row, not a copied subset, is bound to the second query, so it must carry
     * org_code and mo_code.
     */
    public DataRow getPosNumInfo(DataRow params) {
        DataRow result = DataRowImpl.create();

        DataTable lpnDtTable = queryFirstAutoLpnDetail(params).getObject(LPN_DT_TABLE, DataTable.class);
        int autoQty = lpnDtTable.size();

        // The denominator counts only main locations (is_main 'y') that have a pos_code, with the
        // same pos_type set and is_prod_scan 'n' filter as the feeding query.
        String sql = " select a.mtrlloc_id from bs_mo_mtrlloc a\n" +
                " inner join mes_mo_sub_scan b on a.org_code=b.org_code and a.mo_code=b.mo_code    and a.dev_code=b.dev_code and a.sub_code=b.sub_code  where a.is_main = 'y'  and a.pos_code is not null  and a.pos_type in (1,3,4)  and b.is_prod_scan ='n'  and a.org_code=:org_code  and a.mo_code=:mo_code ";
        DataTable suitDatatable = this.masterDaoHelper.select(sql, params);

        int totalQty = suitDatatable.size();
        // With no matching locations, the division below would divide by zero, so the message is
        // filled with 0, 0 and "0%" and returned early.
        if (totalQty == 0) {
            String msg = messageHelper.getAsFormat("smt.msg.0448", 0, 0, "0%");
            result.setString("msg", msg);
            return result;
        }

        // The ratio is rounded to 4 decimals first, then scaled to a percentage with 2 decimals.
        // Example: 3 waiting rows out of 8 locations gives 0.3750, then 37.50, so the message
        // shows "37.50%".
        BigDecimal suitDeci = NumberUtils.divide(BigDecimal.valueOf(autoQty), totalQty, 4, RoundingMode.HALF_UP);
        BigDecimal suitPrecent = NumberUtils.multiply(suitDeci, 100, 2, RoundingMode.HALF_UP);
        String msg = messageHelper.getAsFormat("smt.msg.0448", totalQty, autoQty, suitPrecent + "%");
        result.setString("msg", msg);

        return result;
    }

    /**
     * 步骤2[扫码] 扫LPN码
     *
     * @param params 参数
     *               <p>
     *               org_code - varchar 组织代码<br>
     *               scan_lpn_find_mo_code - varchar LPN码<br>
     *               <p>
     * @return 返回
     * <p>
     * org_code - varchar 组织代码<br>
     * pl_code - varchar 产线代码<br>
     * mo_code - varchar 工单代码<br>
     */
    public DataRow scanLpnFindMo(final Params params) {
        //1.校验&获取参数
        //组织代码
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        //lpn扫码
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "scan_lpn_find_mo_code", 3L, String.class);

        //2.获取lpn
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        // The scanned text is turned into an LPN code by the QR-code service; every later lookup
        // uses this resolved code, not the raw scan.
        String lpn = this.bsIdQrcodeService.getLpn(strategyDataRow);

        //3.获取LPN库存数据
        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("org_code", orgCode);
        lpnStockParam.setString("lpn", lpn);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 3L);
        //校验组织代码不同
        if (!orgCode.equals(bsLpnStockRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0125", lpn, bsLpnStockRow.getString("org_code")));
        }

        //4.校验LPN状态
        if (1 == bsLpnStockRow.getInt("loc_stat")) {
            String msg = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.getColumn("lpn"), bsLpnStockRow.getString("lpn"),
                    messageHelper.getColumn("loc_stat"),
                    columnMapHelper.getColumnValueName("loc_stat", bsLpnStockRow.getString("loc_stat")));
            throw new BusinessException(msg);
        }

        //5.获取LPN最后出库工单
        DataRow bsParams = DataRowImpl.create();
        bsParams.setString("aorg_code", params.getString("org_code"));
        bsParams.setString("alpn_id", bsLpnStockRow.getString("lpn_id"));
        // Asks for the last outbound document of the LPN, keyed by lpn_id; the a-prefixed
        // parameter names are the form bsGetLpnLastMnInfo reads.
        DataRow dsLpnMnRow = this.bsService.bsGetLpnLastMnInfo(bsParams);
        //校验是否找到工单
        BusinessAssertion.isFalse(dsLpnMnRow == null, messageHelper.getAsFormat("smt.msg.0126", lpn));
        //校验工单是出库工单类型否为生产产线出库
        if (2 != dsLpnMnRow.getInt("mn_src_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0127", lpn,
                    dsLpnMnRow.getString("mn_code")));
        }

        //6.校验工单存在
        DataRow checkMoParams = DataRowImpl.create();
        checkMoParams.setString("org_code", orgCode);
        checkMoParams.setString("mo_code", dsLpnMnRow.getString("mn_code"));
        DataRow moDataRow = checkHelper.checkData("bs_mo", checkMoParams, 1L);
        //校验工单的工作令类型
        if (2 != moDataRow.getInt("phase_type")) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0128", lpn,
                    dsLpnMnRow.getString("mn_code"),
                    columnMapHelper.getColumnValueName("phase_type", moDataRow.getString("phase_type"))));
        }

        //校验工单所属组织
        if (!orgCode.equals(dsLpnMnRow.getString("org_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0129", lpn,
                    moDataRow.getString("mo_code"), moDataRow.getString("org_code")));
        }

        //7.检查产线信息
        DataRow plParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(plParams, params, "org_code");
        plParams.setObject("pl_code", dsLpnMnRow.getString("pl_code"));
        plParams.setObject("phase_type", 2);
        plParams.setObject("is_valid", "y");
        // The left join to bs_phase acts as an inner join here, because the WHERE test on
        // bs_phase.phase_type drops lines that have no phase.
        String plSql = " select bs_pl.pl_code  from bs_pl left join bs_phase on bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code = bs_phase.phase_code  where bs_pl.org_code=:org_code and bs_pl.is_valid = :is_valid and bs_pl.pl_code = :pl_code and bs_phase.phase_type=:phase_type";
        DataRow plDataRow = this.masterDaoHelper.selectOne(plSql, plParams);
        if (plDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code")));
        }

        //校验用户产线权限
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("pl_code", plDataRow.getString("pl_code"));
        paramsPower.setString("user_code", super.requestHelper.getUser().getUserCode());
        String msg = messageHelper.getAsFormat("smt.msg.0130", lpn, moDataRow.getString("mo_code"));
        paramsPower.setString("_error_message_", msg);
        // The permission check gets the same message as the missing-line case, so a user without
        // rights to the line sees that text if the check fails.
        this.bsService.bsCheckUserPlPower(paramsPower);

        // Writes the found line into the caller's params; the work order code is written back the
        // same way further down, so the caller's row is changed.
        params.setString("pl_code", plDataRow.getString("pl_code"));

        DataRow moParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(moParams, params, "org_code", "pl_code");
        moParams.setObject("phase_type", 2);
        moParams.setObject("is_prochk", "y");
        List<Integer> statList = new ArrayList<>(16);
        statList.add(2);
        statList.add(3);
        moParams.setObject("mo_stat", statList);
        moParams.setObject("is_over", "n");
        moParams.setObject("is_cancel", "n");
        moParams.setObject("include_pos", 1);
        moParams.setObject("is_vm_dev", "n");
        moParams.setObject("is_need_bind", "y");
        moParams.setObject("is_prod_scan", "n");

        moParams.setObject("mo_code", moDataRow.getString("mo_code"));
        moParams.setObject("pl_code", plDataRow.getString("pl_code"));
        // Outbound dates are limited to a window from 180 days before to 1 day after server time;
        // a row issued 200 days ago is ignored.
        moParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        moParams.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));


        // Confirms the work order is still open and scheduled on that line, and has at least one
        // side not yet production-scanned whose feeding rows (mp_stat_t 2) were issued inside the
        // date window.
        String moSql = " select bs_mo.mo_code  from bs_mo left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code \n" +
                " left join bs_mo_sched on bs_mo.org_code = bs_mo_sched.org_code and bs_mo.mo_code = bs_mo_sched.mo_code \n" +
                " where bs_mo.org_code=:org_code and bs_mo.is_prochk=:is_prochk\n" +
                " and bs_mo.mo_stat in(:mo_stat) and bs_mo.is_over =:is_over\n" +
                " and bs_mo.is_cancel =:is_cancel and bs_mo.include_pos =:include_pos\n" +
                " and bs_phase.phase_type=:phase_type \n" +
                " and bs_mo.mo_code=:mo_code \n" +
                " and bs_mo_sched.pl_code=:pl_code \n" +
                " and exists(select 1 from mes_mo_sub_scan x inner join bs_mn_lpn y on x.org_code=y.org_code and x.mo_code=y.mn_code and x.dev_code=y.dev_code and x.sub_code=y.sub_code where bs_mo.org_code=x.org_code and bs_mo.mo_code=x.mo_code and x.is_prod_scan=:is_prod_scan and y.mn_out_date between :date1 and :date2 and y.mp_stat_t=2) ";

        DataRow moCheckDataRow = masterDaoHelper.selectOne(moSql, moParams);
        if (moCheckDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0131", lpn, moDataRow.getString("mo_code")));
        }

        //传出值
        params.setString("mo_code", moCheckDataRow.getString("mo_code"));
        DataRow result = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(result, params, "org_code", "pl_code", "mo_code");
        return result;
    }

    /**
     * <p>
     * 工单首次自动上料保存
     *
     * @param params 参数
     *               <p>
     *               org_code - varchar 组织代码<br>
     *               pl_code - varchar 产线代码<br>
     *               mo_code - varchar 工单代码<br>
     *               <p>
     * @return 返回
     * <p>
     * temp_info_list - 上料结果统计<br>
     * rst_msg - 结果信息<br>
     * err_msg_cout - 错误信息数量<br>
     */
    public DataRow save(final DataRow params) {
        //1.校验非空
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code"}, 3L);
        // Kept for the messages; the query parameters are read from params itself.
        String moCode = params.getString("mo_code");
        //2.查询LPN数据
        DataTable lpnDtTable = queryFirstAutoLpnDetail(params).getObject(LPN_DT_TABLE, DataTable.class);

        //如果不存在则提示客户
        if (lpnDtTable.isEmpty()) {
            // Taking min of is_prod_scan yields 'y' only when every side of the order is 'y',
            // because 'n' sorts before 'y'. With no sub-scan rows at all it yields null, which
            // falls to the last message.
            String scanSql = " select min(is_prod_scan) is_prod_scan from mes_mo_sub_scan where org_code=:org_code and mo_code=:mo_code ";
            DataRow scanRow = this.masterDaoHelper.selectOne(scanSql, params);
            if (scanRow != null && !scanRow.notExistsOrIsEmpty("is_prod_scan")) {
                String isProdScan = scanRow.getString("is_prod_scan");
                if ("y".equals(isProdScan)) {
                    throw new BusinessException(messageHelper.getAsFormat("smt.msg.0446", moCode));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0585", moCode));
                }
            } else {
                throw new BusinessException(messageHelper.getAsFormat("smt.msg.0445", moCode));
            }
        }

        // Shared summary list: each entry holds pos_type, ok_num, ng_num and err_msg, and both
        // feeding steps append to it.
        List<DataRow> tempInfoList = Lists.newArrayList();

        //3.处理手插自动上料
        DataRow handPutRet = this.dealHandPutAutoFeeding(params, lpnDtTable, tempInfoList);
        List<DataRowImpl> m1 = (List<DataRowImpl>) handPutRet.getObject("m1", List.class);

        List<String> m1MnincList = new ArrayList<>(16);
        if (m1 != null && m1.size() > 0) {
            m1MnincList = m1.stream().map(e -> e.getString("mn_inc")).collect(Collectors.toList());
        }

        List<DataRow> notHandPutList = new ArrayList<>(16);
        // Rows are matched by mn_inc, so any row whose mn_inc was in the hand-insert set is
        // skipped even if it failed there.
        for (DataRow lpnRow : lpnDtTable.getRows()) {
            if (m1MnincList.contains(lpnRow.getString("mn_inc"))) {
                continue;
            }
            notHandPutList.add(lpnRow);
        }

        //处理自动备料上料
        this.dealFistAutoFeediing(params, notHandPutList, tempInfoList);

        StringBuilder rstMsgStrBuil = new StringBuilder();
        // The hand-insert line is added only when a pos_type 4 entry exists, which
        // dealHandPutAutoFeeding creates only when there were hand-insert rows.
        Optional<DataRow> opt = tempInfoList.stream().filter(e -> e.getInt("pos_type") == 4).findFirst();
        if (opt.isPresent()) {
            DataRow handPutTemp = opt.get();

            long totalNum = handPutTemp.getLong("ok_num") + handPutTemp.getLong("ng_num");
            String handPutMsg = messageHelper.getAsFormat("smt.msg.0449",
                    totalNum,
                    handPutTemp.getLong("ok_num"),
                    handPutTemp.getLong("ng_num"));

            rstMsgStrBuil.append(handPutMsg).append("\n");
        }

        // The batch step tags its entries with pos_type 1, so these sums count groups. For
        // example, 3 device/side groups with one failure give 3 total, 2 ok, 1 ng.
        long okNumTot = tempInfoList.stream().filter(e -> e.getInt("pos_type") == 1).mapToLong(e -> e.getLong("ok_num")).sum();
        long ngNumTot = tempInfoList.stream().filter(e -> e.getInt("pos_type") == 1).mapToLong(e -> e.getLong("ng_num")).sum();
        long sumNum = okNumTot + ngNumTot;
        if (sumNum > 0) {
            String firstFeedMsg = messageHelper.getAsFormat("smt.msg.0450", sumNum, okNumTot, ngNumTot);
            rstMsgStrBuil.append(firstFeedMsg).append("\n");
        }

        // Counts summary entries that carry text, not single errors; one entry can hold several
        // newline-joined messages.
        List<String> errMsgList = tempInfoList.stream().filter(e -> e.existsAndNotEmpty("err_msg")).map(e -> e.getString("err_msg")).collect(Collectors.toList());
        if (errMsgList.size() > 0) {
            String errMsgTitle = messageHelper.get("smt.msg.0451");
            rstMsgStrBuil.append(errMsgTitle).append("\n");

            for (String errMsg : errMsgList) {
                rstMsgStrBuil.append(errMsg).append("\n");
            }
        }

        DataRow result = DataRowImpl.create();
        result.setObject("temp_info_list", tempInfoList);
        result.setString("rst_msg", rstMsgStrBuil.toString());
        result.setLong("err_msg_cout", errMsgList.size());
        return result;
    }

    /**
     * Handles one device/side group per call, then calls itself with the rows that are left, so
     * the recursion depth equals the number of groups. A group counts as one ok or one ng, never
     * both.
     */
    private void dealFistAutoFeediing(DataRow params, List<DataRow> stayFeedingList, List<DataRow> tempInfoList) {
        int pn = 0;
        int nn = 0;
        StringBuilder txtStrBuil = new StringBuilder();

        if (stayFeedingList.size() == 0) {
            return;
        }

        // The first remaining row decides the group; m2 then collects every row with the same
        // device and side, wherever it sits in the list.
        String adevCode = stayFeedingList.get(0).getString("dev_code");
        String asubCode = stayFeedingList.get(0).getString("sub_code");

        //找出设备面下的
        List<DataRow> m2 = stayFeedingList.stream().filter(e ->
                adevCode.equals(e.getString("dev_code")) && asubCode.equals(e.getString("sub_code"))).collect(Collectors.toList());


        DataRow extParam = DataRowImpl.create();
        extParam.setString("adev_code", adevCode);
        extParam.setString("asub_code", asubCode);

        DataRow p = DataRowImpl.create();

        p.setString("org_code", params.getString("org_code"));
        p.setString("dev_code", adevCode);
        // These lookups are outside any try block, so an exception from them leaves save instead
        // of being counted as ng.
        DataRow bsDevDb = checkHelper.checkData("bs_dev", p, 9L);

        p.clear();
        p.setString("org_code", params.getString("org_code"));
        p.setString("dmd_code", bsDevDb.getString("dmd_code"));
        DataRow bsDevMdSmtDb = checkHelper.checkData("bs_dev_md_smt", p, 9L);
        //绑定feeder处理
        if ("y".equals(bsDevMdSmtDb.getString("is_need_bind"))) {
            for (DataRow m2Row : m2) {
                // One row without a feeder marks the whole group ng and stops the loop. The group
                // is not saved, but its rows are still removed before the next call.
                if (m2Row.notExistsOrIsEmpty("feeder_code")) {
                    nn = 1;
                    txtStrBuil.append(messageHelper.getAsFormat("smt.msg.0447",
                            adevCode,
                            m2Row.getString("pos_code"))).append("\n");
                    break;
                }

                String feederCode = m2Row.getString("feeder_code");

                String feederSql = " select a.feed_type,a.smd_code from bs_spare_md_feeder a \n" +
                        " inner join bs_spare s on s.org_code=a.org_code and s.smd_code=a.smd_code \n" +
                        " where s.org_code=:org_code and s.spare_code=:spare_code ";
                p.clear();
                p.setString("org_code", params.getString("org_code"));
                p.setString("spare_code", feederCode);
                DataRow feederRow = this.masterDaoHelper.selectOne(feederSql, p);
                // A feeder found with feed_type 1 gets suffix "-0". For example, feeder F01
                // becomes F01-0. A missing or other-type feeder gets the suffix the equipment
                // service derives from the position code.
                if (feederRow == null || !(1 == feederRow.getInt("feed_type"))) {
                    String curPosCode = m2Row.getString("pos_code");
                    String suf = this.smtEquipCommonService.getPosCodeSuffix(curPosCode);
                    m2Row.setString("new_feeder_code", feederCode + "-" + suf);
                } else {
                    m2Row.setString("new_feeder_code", feederCode + "-0");
                }
            }

            if (nn == 0) {
                try {
                    invokeSmtFirstSl(params, m2, extParam);
                    pn = 1;
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    nn = 1;
                    if (txtStrBuil.length() > 0) {
                        txtStrBuil.append("\n");
                    }
                    txtStrBuil.append(ex.getMessage());
                }
            }
        } else {
            // Without binding, new_feeder_code keeps the null from the query, and that null is
            // what the batch sends as feeder_code.
            try {
                invokeSmtFirstSl(params, m2, extParam);
                pn = 1;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                nn = 1;
                if (txtStrBuil.length() > 0) {
                    txtStrBuil.append("\n");
                }
                txtStrBuil.append(ex.getMessage());
            }
        }

        // One entry per group with device and side, so the caller can see which group failed.
        DataRow tempInfo = DataRowImpl.create();
        tempInfo.setInt("pos_type", 1);
        tempInfo.setString("dev_code", adevCode);
        tempInfo.setString("sub_code", asubCode);
        tempInfo.setInt("ok_num", pn);
        tempInfo.setInt("ng_num", nn);
        tempInfo.setString("err_msg", txtStrBuil.toString());
        tempInfoList.add(tempInfo);

        // Removes the processed group by mn_inc; the recursive call returns at once when nothing
        // is left.
        List<String> m2MnincList = m2.stream().map(e -> e.getString("mn_inc")).collect(Collectors.toList());

        List<DataRow> newStayFeedingList = new ArrayList<>(16);
        for (DataRow lpnRow : stayFeedingList) {
            if (m2MnincList.contains(lpnRow.getString("mn_inc"))) {
                continue;
            }

            newStayFeedingList.add(lpnRow);
        }

        dealFistAutoFeediing(params, newStayFeedingList, tempInfoList);
    }

    /**
     * Validates every LPN of the group before saving any; one failing validation throws, and the
     * batch save is never reached. The returned row is always empty.
     */
    private DataRow invokeSmtFirstSl(DataRow params, List<DataRow> m2, DataRow extParam) {
        DataRow result = DataRowImpl.create();

        String adevCode = extParam.getString("adev_code");
        String asubCode = extParam.getString("asub_code");

        for (DataRow m2Row : m2) {
            DataRow lpnValidParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(lpnValidParam, params, "org_code", "pl_code", "mo_code");
            lpnValidParam.setString("dev_code", adevCode);
            lpnValidParam.setString("sub_code", asubCode);
            // Each row's lpn_id, pos_code and sku_code are checked against the shared order, line,
            // device and side.
            BsUtils.setColumnCodeAndValueFromRow(lpnValidParam, m2Row, "lpn_id", "pos_code", "sku_code");
            this.smtMaterialCommonService.smtFirstFeedingValidateLpn(lpnValidParam);
        }

        //调用备料上料保存
        DataRow p = DataRowImpl.create();
        // One batch save per group with opt_src_type 35; each line carries the derived feeder code
        // and is_ld_qc 'n'.
        BsUtils.setColumnCodeAndValueFromRow(p, params, "org_code", "pl_code", "mo_code");
        p.setString("dev_code", adevCode);
        p.setString("sub_code", asubCode);
        p.setObject("evt_code", "EVT_MES00032");
        p.setObject("opt_src_type", 35);

        List<DataRow> slRowList = new ArrayList<>(16);
        for (DataRow m2Row : m2) {
            DataRow slRow = DataRowImpl.create();

            BsUtils.setColumnCodeAndValueFromRow(slRow, m2Row, "mn_inc", "lpn_id", "mtrl_code", "pos_code");
            slRow.setString("feeder_code", m2Row.getString("new_feeder_code"));
            slRow.setString("is_ld_qc", "n");

            slRowList.add(slRow);
        }
        p.setObject("sl_row_list", slRowList);
        this.smtMaterialCommonService.smtFirstFeedingSaveBatch(p);

        return result;
    }

    /**
     * Feeds every pos_type 4 row on its own, so one failure does not stop the others, and records
     * the counts under pos_type 4. It returns those rows under "m1" so save can exclude them from
     * the batch.
     */
    private DataRow dealHandPutAutoFeeding(DataRow params, DataTable lpnDtTable, List<DataRow> tempInfoList) {
        DataRow result = DataRowImpl.create();
        int pn = 0;
        int nn = 0;
        StringBuilder txtStrBuil = new StringBuilder();

        List<DataRowImpl> m1 = lpnDtTable.stream().filter(e -> e.getInt("pos_type") == 4).collect(Collectors.toList());
        // With no hand-insert rows, the entry built here is not added to the summary list, so save
        // shows no hand-insert line. An empty m1 is still returned.
        if (m1 == null || m1.size() == 0) {
            DataRow tempInfo = DataRowImpl.create();
            tempInfo.setInt("pos_type", 4);
            tempInfo.setInt("ok_num", pn);
            tempInfo.setInt("ng_num", nn);
            tempInfo.setString("err_msg", txtStrBuil.toString());

            result.setObject("m1", m1);
            return result;
        }


        // Each success adds 1 to ok and each failure 1 to ng. For example, 5 rows with 2 failures
        // record 3 ok and 2 ng, with two messages joined by newlines.
        for (DataRow lpnRow : m1) {
            try {
                invokeHandPutFeeding(params, lpnRow);
                pn++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                nn++;
                if (txtStrBuil.length() > 0) {
                    txtStrBuil.append("\n");
                }
                txtStrBuil.append(ex.getMessage());
            }
        }

        // When a pos_type 4 entry already exists, its counts and text are merged into it;
        // otherwise a new entry is added. save calls this first with an empty list, so the last
        // branch applies there.
        if (tempInfoList.size() > 0) {
            Optional<DataRow> opt = tempInfoList.stream().filter(e -> e.getInt("pos_type") == m1.get(0).getInt("pos_type")).findFirst();
            if (opt.isPresent()) {
                DataRow tempInfo = opt.get();
                tempInfo.setInt("ok_num", tempInfo.getInt("ok_num") + pn);
                tempInfo.setInt("ng_num", tempInfo.getInt("ng_num") + nn);

                String errMsg = tempInfo.getString("err_msg");
                if (StringUtils.isNotBlank(errMsg)) {
                    errMsg += "\n";
                }

                tempInfo.setString("err_msg", errMsg + txtStrBuil.toString());
            } else {
                DataRow tempInfo = DataRowImpl.create();
                tempInfo.setInt("pos_type", 4);
                tempInfo.setInt("ok_num", pn);
                tempInfo.setInt("ng_num", nn);
                tempInfo.setString("err_msg", txtStrBuil.toString());

                tempInfoList.add(tempInfo);
            }
        } else {
            DataRow tempInfo = DataRowImpl.create();
            tempInfo.setInt("pos_type", 4);
            tempInfo.setInt("ok_num", pn);
            tempInfo.setInt("ng_num", nn);
            tempInfo.setString("err_msg", txtStrBuil.toString());

            tempInfoList.add(tempInfo);
        }

        result.setObject("m1", m1);

        return result;
    }

    /**
     * Checks the LPN as a hand-insert scan, then saves it as a single feeding record; if the check
     * throws, nothing is saved for that row.
     */
    private void invokeHandPutFeeding(DataRow params, DataRow lpnRow) {
        //手插上料校验
        DataRow checkLpnParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkLpnParam, params, "org_code", "mo_code", "pl_code");
        checkLpnParam.setString("dev_code", lpnRow.getString("dev_code"));
        // The stored LPN code is passed where the check expects scanned QR text.
        checkLpnParam.setString("lpn_qrcode", lpnRow.getString("lpn"));
        this.smtHandPutFeedingService.checkScanLpn(checkLpnParam);

        //手插上料
        DataRow feedingParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(feedingParam, params, "org_code", "mo_code");
        // Unlike the batch path, no feeder code is sent, and opt_src_type is 50 rather than 35.
        BsUtils.setColumnCodeAndValueFromRow(feedingParam, lpnRow, "lpn_id", "lpn", "mn_inc", "mtrl_code", "dev_code", "sub_code", "pos_code");
        feedingParam.setObject("evt_code", "EVT_MES00032");
        feedingParam.setObject("opt_src_type", 50);
        feedingParam.setObject("is_ld_qc", "n");
        this.smtMaterialCommonService.smtFirstFeedingSaveSingle(feedingParam);
    }
}
