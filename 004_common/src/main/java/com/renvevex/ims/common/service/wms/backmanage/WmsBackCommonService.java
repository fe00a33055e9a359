/*
 * Validates and records return-to-stock operations on issued LPN rows (bs_mn_lpn).
 * wmsUpdateQltyForRtn writes incoming QC results per row and moves the linked bs_lpn_stock quality
 * status, logging each change through insertBsLog. wmsCheckRtnQty works out how much of a
 * requested quantity may be returned. It checks the request against remaining issued quantities,
 * the ERP/non-ERP split and the progress of the source document, then finishes in checkOverbkQty,
 * which fills can_rtn_qty and overbk_qty. wmsCheckSnForRtn checks a scanned serial number against
 * the row being returned. The params DataRow is shared state: helper calls write keys such as
 * amn_code, main_code, before_date and overbk_qtys that later queries bind, so the call order
 * inside each public method must be kept.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds on BaseService, whose checkHelper, masterDaoHelper and messageHelper do all parameter
 * checks, database access and message formatting here; nothing is held between calls except the
 * injected services.
 */
public class WmsBackCommonService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(WmsBackCommonService.class);

    @Autowired
    private BsService bsService;
    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * 退库单-更新品质状态
     */
    @MasterTransactional
    public DataRow wmsUpdateQltyForRtn(DataRow params) {
        DataRow result = new DataRowImpl();
        // Only org_code is taken from the top level; every other value comes from the rows of
        // ds_rtn_lpn.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        DataTable dsMnLpn = checkHelper.checkParamsAndGetValue(params, "ds_rtn_lpn", 1, DataTable.class);
        for (DataRow lpnRow : dsMnLpn.getRows()) {
            long mnInc = lpnRow.getLong("mn_inc");
            // Check level 0 lets this return null, which decides between insert and update below;
            // the level 3 lookups further down are used without a null check.
            DataRow mnLpnQcDb = checkHelper.checkData("bs_mn_lpn_qc", lpnRow, 0);
            int inQcStat = lpnRow.getInt("in_qc_stat");

            // saveRow holds the in_qc_* values common to both the insert and the update.
            DataRow saveRow = DataRowImpl.create();
            saveRow.setObject("in_qc_stat", inQcStat);
            saveRow.setObject("in_qc_code", lpnRow.getObject("in_qc_code"));
            saveRow.setObject("in_qc_by", lpnRow.getObject("in_qc_by"));
            saveRow.setObject("in_qc_date", lpnRow.getObject("in_qc_date"));
            // A first QC record for this mn_inc starts with outgoing QC status 0, online check off
            // ("n") and zero online quantity and quality.
            if (mnLpnQcDb == null) {
                saveRow.setObject("mn_inc", mnInc);
                saveRow.setObject("out_qc_stat", 0);
                saveRow.setObject("is_online_chk", "n");
                saveRow.setObject("online_chk_qty", BigDecimal.ZERO);
                saveRow.setObject("online_chk_qlty", 0);
                masterDaoHelper.insertTable("bs_mn_lpn_qc", saveRow);
            } else {
                // The old_-prefixed columns repeat the values just read plus the mn_inc key; the
                // same old_ pattern is used for bs_lpn_stock below.
                saveRow.setObject("old_in_qc_code", mnLpnQcDb.getObject("in_qc_code"));
                saveRow.setObject("old_in_qc_stat", mnLpnQcDb.getObject("in_qc_stat"));
                saveRow.setObject("old_in_qc_by", mnLpnQcDb.getObject("in_qc_by"));
                saveRow.setObject("old_mn_inc", mnInc);
                masterDaoHelper.updateTable("bs_mn_lpn_qc", saveRow);
            }

            // The bs_mn_lpn row supplies lpn_id for the stock lookup and mn_src_type and mn_code
            // for the log body.
            DataRow bsMnLpnDb = checkHelper.checkData("bs_mn_lpn", lpnRow, 3);
            DataRow lpnStockParam = DataRowImpl.create();
            lpnStockParam.setString("lpn_id", bsMnLpnDb.getString("lpn_id"));
            DataRow lpnDb = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 3);

            // insertBsLog reads org_code back from lpnRow, so it must be set before either stock
            // update runs.
            lpnRow.setString("org_code", orgCode);
            // in_qc_stat 2 maps to stock qlty_stat 3 and in_qc_stat 1 maps to qlty_stat 2; a stock
            // row already at the target is skipped, so no update or log is written. Any other
            // in_qc_stat changes only the QC row. Example: in_qc_stat 2 with stock qlty_stat 2
            // calls updateBsLpnStockOfNg, which sets 3 and logs 2 to 3.
            if (inQcStat == 2 && lpnDb.getInt("qlty_stat") != 3) {
                updateBsLpnStockOfNg(lpnRow, lpnDb, bsMnLpnDb);
            } else if (inQcStat == 1 && lpnDb.getInt("qlty_stat") != 2) {
                updateBsLpnStockOfPass(lpnRow, lpnDb, bsMnLpnDb);
            }
        }
        return result;
    }

    /**
     * Sets the stock row to qlty_stat 2, matching on the lpn_id and quality status read before the
     * change, then logs the transition.
     */
    private void updateBsLpnStockOfPass(DataRow lpnRow, DataRow lpnDb, DataRow bsMnLpnDb) {
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("qlty_stat", 2);
        updateRow.setObject("old_qlty_stat", lpnDb.getObject("qlty_stat"));
        updateRow.setObject("old_lpn_id", lpnDb.getObject("lpn_id"));
        masterDaoHelper.updateTable("bs_lpn_stock", updateRow);
        insertBsLog(lpnRow, lpnDb, updateRow, bsMnLpnDb);
    }

    /**
     * Same steps as updateBsLpnStockOfPass but with target qlty_stat 3.
     */
    private void updateBsLpnStockOfNg(DataRow lpnRow, DataRow lpnDb, DataRow bsMnLpnDb) {
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("qlty_stat", 3);
        updateRow.setObject("old_qlty_stat", lpnDb.getObject("qlty_stat"));
        updateRow.setObject("old_lpn_id", lpnDb.getObject("lpn_id"));
        masterDaoHelper.updateTable("bs_lpn_stock", updateRow);
        insertBsLog(lpnRow, lpnDb, updateRow, bsMnLpnDb);
    }

    /**
     * org_code must be present on lpnRow; wmsUpdateQltyForRtn sets it before calling either stock
     * update.
     */
    private void insertBsLog(DataRow lpnRow, DataRow lpnDb, DataRow updateRow, DataRow bsMnLpnDb) {
        String orgCode = checkHelper.checkDataRowAndGetValue(lpnRow, "org_code", 3, String.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", orgCode);
        bsLogDto.getBody().setObject("evt_code", "EVT_WMS00056");
        bsLogDto.getBody().setObject("mtrl_code", lpnDb.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_id", lpnDb.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", lpnDb.getObject("lpn"));
        int mnSrcType = bsMnLpnDb.getInt("mn_src_type");
        // For mn_src_type 2 the document code is logged as mo_code; for every other source type it
        // is logged as ref_trx_code.
        if (mnSrcType == 2) {
            bsLogDto.getBody().setObject("mo_code", bsMnLpnDb.getObject("mn_code"));
        } else {
            bsLogDto.getBody().setObject("ref_trx_code", bsMnLpnDb.getObject("mn_code"));
        }

        // The bs_lpn_stock detail row records the new status and the status read before the
        // update, because lpnDb is never refreshed.
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
        otherBsLogRow.setObject("qlty_stat", updateRow.getObject("qlty_stat"));
        otherBsLogRow.setObject("old_qlty_stat", lpnDb.getObject("qlty_stat"));
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 退库单--检查退料数量是否正确
     */
    public DataRow wmsCheckRtnQty(DataRow params) {
        checkHelper.checkParams(params, new String[]{"aorg_code", "amn_inc", "artn_qty"}, 3);
        // The unprefixed copies are what checkData matches on when it finds the bs_mn_lpn row.
        params.setString("org_code", params.getString("aorg_code"));
        params.setLong("mn_inc", params.getLong("amn_inc"));

        DataRow result = DataRowImpl.create();
        BigDecimal rtnQty = params.getNumeric("artn_qty");
        // tq collects the returnable quantity that each branch computes and hands to
        // checkOverbkQty.
        BigDecimal tq = BigDecimal.ZERO;

        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", params, 1);
        params.setInt("mn_src_type", bsMnLpnRow.getInt("mn_src_type"));
        params.setString("lpn_id", bsMnLpnRow.getString("lpn_id"));

        // Stock is found from the bs_mn_lpn row and the material from the stock row, so all three
        // must exist at check level 1.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1);
        String mtrlCode = bsMtrlRow.getString("mtrl_code");
        // mtrl_code, lpn, lotno and mg_type on params feed getLpnOrLotnoOrMtrlTip for error text;
        // mtrl_code and mn_code also feed checkOverbkQty.
        params.setString("mtrl_code", bsMtrlRow.getString("mtrl_code"));
        params.setString("lpn", bsLpnStockRow.getString("lpn"));
        params.setString("lotno", bsLpnStockRow.getString("lotno"));
        params.setString("mn_code", bsMnLpnRow.getString("mn_code"));
        DataRow dsLpnRow = DataRowImpl.create();
        dsLpnRow.addAll(bsLpnStockRow);
        dsLpnRow.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
        params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));

        // Besides querying, getDsQtyTable puts amtrl_code, amn_code, amn_src_type and the date
        // window onto params, and every later query binds these.
        DataTable dsQtyTable = getDsQtyTable(params, bsMnLpnRow);

        // The aggregate query has no GROUP BY, so it returns one row even when nothing matches,
        // with null sums in that case.
        DataRow dsQtyRow = dsQtyTable.get(0);
        // Seeds the over-return total from the issue rows; some later branches replace it with a
        // group-wide or per-main_code value.
        params.setNumeric("overbk_qtys", getNumberOrDefaultZero(dsQtyRow, "overbk_qtys"));
        // 物料批次没有库存
        if (dsQtyRow.isNull("bl_qtys")) {
            // The message names the document as mo_code for mn_src_type 2 and as mn_code
            // otherwise.
            if (isSrcMo(params)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0829", mtrlCode,
                        messageHelper.getColumn("mo_code"), params.getString("mn_code")));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0829", mtrlCode,
                    messageHelper.getColumn("mn_code"), params.getString("mn_code")));
        }
        // Holds the main_code of the very row being returned; the scattered-order dosage query and
        // getDsMtrlDnData bind it.
        params.setString("main_code", dsQtyRow.getString("main_code"));
        // 大于可退数量
        if (NumberUtils.greater(rtnQty, dsQtyRow.getNumeric("bl_qtys"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0828", getLpnOrLotnoOrMtrlTip(params),
                    rtnQty, mtrlCode, dsQtyRow.getNumeric("bl_qtys")));
        }
        // ERP数量检查
        if ("y".equals(bsMnLpnRow.getString("is_wrqueue"))) {
            if (NumberUtils.greater(rtnQty, dsQtyRow.getNumeric("erp_qtys"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0827", getLpnOrLotnoOrMtrlTip(params),
                        rtnQty, mtrlCode, dsQtyRow.getNumeric("erp_qtys")));
            }
        } else {
            if (NumberUtils.greater(rtnQty, dsQtyRow.getNumeric("unerp_qtys"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0826", getLpnOrLotnoOrMtrlTip(params),
                        rtnQty, mtrlCode, dsQtyRow.getNumeric("unerp_qtys")));
            }
        }

        // pq is taken from p_qty or pmn_plan_qty and bq from completed quantity or pmn_tb_qty;
        // their ratio drives the proration below.
        BigDecimal pq = BigDecimal.ZERO;
        BigDecimal bq = BigDecimal.ZERO;
        if (isSrcMo(params)) {
            // 生产单先检查生产单状态
            params.setString("mo_code", params.getString("mn_code"));
            DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1);
            int phaseType = bsMoRow.getInt("phase_type");
            // bs_mo was just checked at level 1, so this query is expected to return that order's
            // single row with t_qty summed from progress records.
            DataTable dsMnTable = getDsMnByMo(params);
            if (dsMnTable.isNotEmpty()) {
                pq = dsMnTable.get(0).getNumeric("p_qty");
                bq = dsMnTable.get(0).getNumeric("t_qty");
            }

            // 符合销售单抽单条件
            if (3 == phaseType && params.notExistsOrIsEmpty("ds_batch_cancel_mtrl_table")) {
                boolean isMoStatNotFinish = 4 != bsMoRow.getInt("mo_stat");
                if (isMoStatNotFinish && NumberUtils.lessEqual(bq, BigDecimal.ZERO)) {
                    bq = pq;
                }
            }
            DataRow dsMnRow = dsMnTable.get(0);
            // 完结单据不需要检验退料数量
            if (5 == dsMnRow.getInt("mo_stat")) {
                result.setNumeric("can_rtn_qty", rtnQty);
                result.setNumeric("overbk_qty", BigDecimal.ZERO);
                return result;
            }
            // phase_code is read by the strategy calls below.
            params.setString("phase_code", bsMoRow.getString("phase_code"));
        } else {
            // 其他单据
            params.setString("pmn_code", params.getString("mn_code"));
            // For non-order sources the document must exist in wms_mn under pmn_code; pmn_type
            // later decides whether nn_qty may replace tn_qty.
            DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 1);
            params.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
            pq = wmsMnRow.getNumeric("pmn_plan_qty");
            bq = wmsMnRow.getNumeric("pmn_tb_qty");
            params.setString("phase_code", wmsMnRow.getString("phase_code"));
            // 抽单标识是否抽单
            if (!NumberUtils.greater(bq, BigDecimal.ZERO)) {
                if ("y".equals(bsMnLpnRow.getString("is_wrqueue"))) {
                    tq = dsQtyRow.getNumeric("erp_qtys");
                } else {
                    tq = dsQtyRow.getNumeric("unerp_qtys");
                }
                checkOverbkQty(params, result, tq);
                return result;
            }

            // 零散抽单
            if (NumberUtils.lessEqual(pq, BigDecimal.ZERO)) {
                // Needs main_code from the quantity row and amn_code from getDsQtyTable, so it can
                // only run after those steps.
                String sql = "select sum(dosage) dosage from bs_mn_mtrl where org_code=:aorg_code and mn_code=:amn_code"
                        + " and  main_code=:main_code and is_main='y'";
                DataRow adgRow = masterDaoHelper.selectOne(sql, params);
                // Dosage defaults to 1 when no main line or no sum is found.
                BigDecimal dosage = BigDecimal.ONE;
                if (adgRow != null && adgRow.existsAndNotNull("dosage")) {
                    dosage = adgRow.getNumeric("dosage");
                }
                // Example: bl_qtys 50, bq 10 and dosage 2 give tq = 50 - 20 = 30.
                tq = dsQtyRow.getNumeric("bl_qtys").subtract(NumberUtils.multiply(bq, dosage));
                checkOverbkQty(params, result, tq);
                return result;
            }
        }
        // In point-material mode this row has only nn_qty and tn_qty; otherwise it also carries
        // group-wide bl_qtys and overbk_qtys.
        DataRow dsMtrlMnRow = getDsMtrlDnData(params);
        // 生产单用销售订单来控制时去销售订单退料范围内的需求数量
        BigDecimal andQty = getNumberOrDefaultZero(dsMtrlMnRow, "tn_qty");
        if (isSrcMo(params)) {
            if (wmsStrategyService.isCalcOverReturnRangeByNnQty(params, 1)) {
                andQty = getNumberOrDefaultZero(dsMtrlMnRow, "nn_qty");
            }
        } else {
            if (1 == params.getInt("pmn_type")
                    && wmsStrategyService.isCalcOverReturnRangeByNnQty(params, 2)) {
                andQty = getNumberOrDefaultZero(dsMtrlMnRow, "nn_qty");
            }
        }

        // When the document is fully completed, the whole requirement andQty is consumed.
        // Point-material mode subtracts it from this material's own remaining quantity, because
        // its row has no bl_qtys. The other mode subtracts it from the group remaining and takes
        // the group's over-return total.
        if (NumberUtils.greaterEqual(bq, pq)) {
            if (wmsStrategyService.isPointMtrlNeed(params)) {
                tq = dsQtyRow.getNumeric("bl_qtys").subtract(andQty);
            } else {
                tq = dsMtrlMnRow.getNumeric("bl_qtys").subtract(andQty);
                params.setNumeric("overbk_qtys", getNumberOrDefaultZero(dsMtrlMnRow, "overbk_qtys"));
            }
        } else {
            // 不足整单，按料号计算
            if (wmsStrategyService.isPointMtrlNeed(params)) {
                // Each main_code group containing this material with tn_qty above zero is prorated
                // separately; with no such group the full request is accepted.
                DataTable dsMainTable = getDsMainData(params);
                if (dsMainTable.isEmpty()) {
                    result.setNumeric("can_rtn_qty", rtnQty);
                    result.setNumeric("overbk_qty", BigDecimal.ZERO);
                    return result;
                }
                // Reset so the loop can add up the over-return share across all main_code groups.
                params.setNumeric("overbk_qtys", BigDecimal.ZERO);
                for (DataRow dsMain : dsMainTable.getRows()) {
                    andQty = getNumberOrDefaultZero(dsMain, "tn_qty");
                    if (isSrcMo(params)) {
                        if (wmsStrategyService.isCalcOverReturnRangeByNnQty(params, 1)) {
                            andQty = getNumberOrDefaultZero(dsMain, "nn_qty");
                        }
                    } else {
                        if (1 == params.getInt("pmn_type")
                                && wmsStrategyService.isCalcOverReturnRangeByNnQty(params, 2)) {
                            andQty = getNumberOrDefaultZero(dsMain, "nn_qty");
                        }
                    }
                    // c1 is this material's remaining quantity in the group; c2 is the remaining
                    // quantity of the group's other material codes.
                    BigDecimal c1 = dsMain.getNumeric("bl_qtys");
                    BigDecimal c2 = dsMain.getNumeric("rp_bl_qtys");
                    // q1 is the group requirement consumed so far. Example: andQty 20, bq 30 and
                    // pq 60 give q1 = 10.
                    BigDecimal q1 = NumberUtils.divide(NumberUtils.multiply(andQty, bq), pq);
                    BigDecimal tq1 = BigDecimal.ZERO;
                    // If the other codes still hold at least q1, consumption is charged to them
                    // and all of c1 is returnable. Otherwise the shortfall comes out of c1.
                    // Example: c1 15, c2 4 and q1 10 give tq1 = 15 - 6 = 9.
                    if (NumberUtils.greaterEqual(c2, q1)) {
                        tq1 = c1;
                    } else {
                        tq1 = c1.subtract(q1.subtract(c2));
                    }
                    tq = tq.add(tq1);

                    // The tn_ sums leave overbk_qty out; repeating the calculation on them gives
                    // tq2, and tq2 - tq1 is the over-returned share added to overbk_qtys.
                    BigDecimal c3 = dsMain.getNumeric("tn_bl_qtys");
                    BigDecimal c4 = dsMain.getNumeric("tn_rp_bl_qtys");
                    BigDecimal tq2 = BigDecimal.ZERO;
                    if (NumberUtils.greaterEqual(c4, q1)) {
                        tq2 = c3;
                    } else {
                        tq2 = c3.subtract(q1.subtract(c4));
                    }
                    params.setNumeric("overbk_qtys",
                            NumberUtils.add(params.getNumeric("overbk_qtys"), NumberUtils.subtract(tq2, tq1)));
                }
            } else {
                // Example: group bl_qtys 40, andQty 20, bq 30 and pq 60 give tq = 40 - 10 = 30.
                tq = dsMtrlMnRow.getNumeric("bl_qtys").subtract(NumberUtils.divide(NumberUtils.multiply(andQty, bq), pq));
                params.setNumeric("overbk_qtys", getNumberOrDefaultZero(dsMtrlMnRow, "overbk_qtys"));
            }

        }
        checkOverbkQty(params, result, tq);
        return result;
    }

    /**
     * For each main_code containing the material with positive tn_qty, returns summed nn_qty and
     * tn_qty plus four remaining-quantity sums from bs_mn_lpn rows issued in the date window. The
     * sums are split by this material versus other codes, with and without overbk_qty. The left
     * join leaves the remaining columns null for groups with no issue rows in the window.
     */
    private DataTable getDsMainData(DataRow params) {
        // The window runs from 180 days before to one day after the server time, the same window
        // as getDsQtyTable.
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        StringBuilder query = new StringBuilder();
        query.append("with tmp_main as (  \n");
        query.append("    select main_code  \n");
        query.append("    from bs_mn_mtrl a \n");
        query.append("    where org_code=:aorg_code   \n");
        query.append("    and mn_code=:amn_code and a.mtrl_code=:amtrl_code and a.tn_qty>0 \n");
        query.append("    group by main_code\n");
        query.append("),tmp_tn as (  \n");
        query.append("    select main_code,sum(nn_qty) nn_qty,sum(tn_qty) tn_qty  \n");
        query.append("    from bs_mn_mtrl a \n");
        query.append("    where org_code=:aorg_code \n");
        query.append("    and mn_code=:amn_code    \n");
        query.append("    and exists(select 1 from tmp_main x where a.main_code=x.main_code)  \n");
        query.append("    group by main_code\n");
        query.append("),tmp_bl as (  \n");
        query.append(
                "    select main_code,sum(case when mtrl_code=:amtrl_code then lpn_init_qty-bk_qty-overbk_qty else 0 end) bl_qtys,\n");
        query.append(
                "    sum(case when mtrl_code=:amtrl_code then 0 else lpn_init_qty-bk_qty-overbk_qty end) rp_bl_qtys  \n");
        query.append(
                "    ,sum(case when mtrl_code=:amtrl_code then lpn_init_qty-bk_qty else 0 end) tn_bl_qtys,\n");
        query.append(
                "    sum(case when mtrl_code=:amtrl_code then 0 else lpn_init_qty-bk_qty end) tn_rp_bl_qtys  \n");
        query.append("    from bs_mn_lpn a \n");
        query.append("    where org_code=:aorg_code     \n");
        query.append("    and mn_code=:amn_code   \n");
        query.append("    and exists(select 1 from tmp_main x where a.main_code=x.main_code)\n");
        query.append("    and mn_out_date between :before_date and :after_date\n");
        query.append("    group by main_code \n");
        query.append(")\n");
        query.append(
                "select a.main_code,a.nn_qty,a.tn_qty,b.bl_qtys,b.rp_bl_qtys,b.tn_bl_qtys,b.tn_rp_bl_qtys \n");
        query.append("from tmp_tn a   \n");
        query.append("left join tmp_bl b on a.main_code=b.main_code\n");
        return masterDaoHelper.select(query.toString(), params);
    }

    /**
     * In point-material mode only this material's requirement is summed. Otherwise the material
     * codes under the current main_code give every main_code that uses any of them. Requirement
     * and remaining quantities are then summed over those groups. The final select joins two
     * single-row aggregates into one row.
     */
    private DataRow getDsMtrlDnData(DataRow params) {
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
        if (isPointMtrl) {
            String sql = "select sum(nn_qty) nn_qty,sum(tn_qty) tn_qty from bs_mn_mtrl "
                    + " where org_code=:aorg_code and mn_code=:amn_code and mtrl_code=:amtrl_code";
            return masterDaoHelper.selectOne(sql, params);
        }
        // The date window is set here only for the group query, because the point-material query
        // has no date filter.
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));


        StringBuilder query = new StringBuilder();
        query.append("with tmp_mtrl as(  \n");
        query.append("    select mtrl_code \n");
        query.append("    from bs_mn_mtrl \n");
        query.append("    where org_code=:aorg_code   and mn_code=:amn_code  \n");
        query.append("    and main_code=:main_code  \n");
        query.append("    group by mtrl_code\n");
        query.append("), tmp_main as (  \n");
        query.append("    select main_code  \n");
        query.append("    from bs_mn_mtrl a \n");
        query.append("    where org_code=:aorg_code \n");
        query.append("    and mn_code=:amn_code \n");
        query.append("    and exists(\n");
        query.append("      select 1 from tmp_mtrl x where a.mtrl_code=x.mtrl_code\n");
        query.append("    )\n");
        query.append("    group by main_code \n");
        query.append("), tmp_tn as ( \n");
        query.append("    select sum(nn_qty) nn_qty,sum(tn_qty) tn_qty  \n");
        query.append("    from bs_mn_mtrl a   \n");
        query.append("    where org_code=:aorg_code   and mn_code=:amn_code\n");
        query.append("    and exists(\n");
        query.append("      select 1 from tmp_main x where a.main_code=x.main_code) \n");
        query.append("),tmp_bl as (  \n");
        query.append("    select sum(lpn_init_qty-bk_qty-overbk_qty) bl_qtys,sum(overbk_qty) overbk_qtys  \n");
        query.append("    from bs_mn_lpn a \n");
        query.append("    where org_code=:aorg_code and mn_code=:amn_code \n");
        query.append("    and exists(select 1 from tmp_main x where a.main_code=x.main_code)\n");
        query.append("    and mn_out_date between :before_date and :after_date \n");
        query.append(")  \n");
        query.append("select * from tmp_tn ,tmp_bl\n");
        return masterDaoHelper.selectOne(query.toString(), params);
    }

    /**
     * can_rtn_qty is tq plus the over-return total, clamped at zero; the reject check compares
     * against tq alone. Example: tq 8, overbk_qtys 3 and artn_qty 12 give can_rtn_qty 11 and
     * overbk_qty 1. Over-return mode 2 instead throws wms.msg.0825 because 12 exceeds 8.
     */
    private void checkOverbkQty(DataRow params, DataRow result, BigDecimal tq) {
        BigDecimal overbkQtys = params.getNumeric("overbk_qtys");
        BigDecimal oldTq = NumberUtils.add(tq, overbkQtys);
        if (NumberUtils.less(oldTq, BigDecimal.ZERO)) {
            oldTq = BigDecimal.ZERO;
        }
        if (NumberUtils.less(tq, BigDecimal.ZERO)) {
            tq = BigDecimal.ZERO;
        }

        // 计算生产余料时，空数量会导致计算结果有误差
        DataRow checkParams = DataRowImpl.create();
        // Copies the unprefixed org_code, mtrl_code and mn_code set earlier in wmsCheckRtnQty;
        // back_qty lets getIsAllQtyIntByMnMtrl reject a fractional over-return total.
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "mtrl_code", "mn_code"});
        checkParams.setNumeric("back_qty", overbkQtys);
        boolean isAllQtyInt = getIsAllQtyIntByMnMtrl(checkParams);
        BigDecimal rtnQty = params.getNumeric("artn_qty");
        // A fractional request also forces decimal precision, even when every stored quantity is
        // whole.
        if (NumberUtils.notEqual(rtnQty, rtnQty.longValue())) {
            isAllQtyInt = false;
        }
        if (isAllQtyInt) {
            // Both values are truncated, never rounded up. Example: tq 7.9 becomes 7 when all
            // quantities are integers.
            tq = tq.setScale(0, RoundingMode.DOWN);
            oldTq = oldTq.setScale(0, RoundingMode.DOWN);
        } else {
            tq = tq.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
            oldTq = oldTq.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
        }

        if (NumberUtils.greater(params.getNumeric("artn_qty"), tq)) {
            // Only mode 2 rejects a request above tq; any other mode lets it through and reports
            // the excess in overbk_qty.
            int overBackMode = wmsStrategyService.getBsPrmMtrlOverBackModeStrategy(params, null);
            if (2 == overBackMode) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0825", getLpnOrLotnoOrMtrlTip(params),
                        params.getNumeric("artn_qty"), params.getString("mtrl_code"), tq));
            }
        }
        result.setNumeric("can_rtn_qty", oldTq);
        result.setNumeric("overbk_qty",
                NumberUtils.subtract(params.getNumeric("artn_qty"),
                        result.getNumeric("can_rtn_qty")).max(BigDecimal.ZERO));
    }

    /**
     * Returns false as soon as any quantity tied to the document and material has a fractional
     * part; otherwise returns true. It checks back_qty, the order or document planned quantity,
     * requirement and dosage columns, issued quantities and, when included, location dosage.
     * Example: p_qty 12.5 returns false before any query runs.
     */
    public boolean getIsAllQtyIntByMnMtrl(DataRow params) {
        if (params.existsAndNotEmpty("back_qty")) {
            // Negative back_qty is clamped to zero before the whole-number test.
            BigDecimal backQty = getNumberOrDefaultZero(params, "back_qty").max(BigDecimal.ZERO);
            if (NumberUtils.notEqual(backQty, backQty.longValue())) {
                return false;
            }
        }

        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams,
                new String[]{"org_code", "mtrl_code", "mn_code", "complex_mo_code"});
        boolean isIncludePos = true;
        // With complex_mo_code given, that order must exist; include_pos stays true, so location
        // dosages are always checked.
        if (checkParams.existsAndNotEmpty("complex_mo_code")) {
            checkParams.setString("mo_code", params.getString("complex_mo_code"));
            DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 1);
            if (bsMoRow.existsAndNotEmpty("p_qty") && NumberUtils.notEqual(bsMoRow.getNumeric("p_qty"),
                    bsMoRow.getNumeric("p_qty").longValue())) {
                return false;
            }
            checkParams.setDate("before_date", bsMoRow.getDate("created_date"));
            checkParams.setString("phase_code", bsMoRow.getString("phase_code"));
        } else {
            checkParams.setString("mo_code", params.getString("mn_code"));
            // Check level 0 lets mn_code be tried first as an order code and then as a wms_mn
            // document.
            DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 0);
            if (bsMoRow != null) {
                if (bsMoRow.existsAndNotEmpty("p_qty") && NumberUtils.notEqual(bsMoRow.getNumeric("p_qty"),
                        bsMoRow.getNumeric("p_qty").longValue())) {
                    return false;
                }
                checkParams.setDate("before_date", bsMoRow.getDate("created_date"));
                if (0 == bsMoRow.getInt("include_pos")) {
                    isIncludePos = false;
                }
                checkParams.setString("phase_code", bsMoRow.getString("phase_code"));
            } else {
                // Non-order documents have no location dosage rows to check.
                isIncludePos = false;
                checkParams.setString("pmn_code", params.getString("mn_code"));
                DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 0);
                if (wmsMnRow != null) {
                    if (wmsMnRow.existsAndNotEmpty("pmn_plan_qty") && NumberUtils
                            .notEqual(wmsMnRow.getNumeric("pmn_plan_qty"), wmsMnRow.getNumeric("pmn_plan_qty")
                                    .longValue())) {
                        return false;
                    }
                    checkParams.setDate("before_date", wmsMnRow.getDate("created_date"));
                    checkParams.setString("phase_code", wmsMnRow.getString("phase_code"));
                } else {
                    // Without an order or document row there is no created_date, so the 180-day
                    // window is used.
                    checkParams.setDate("before_date",
                            CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                }
            }
        }
        // The upper bound of one day after server time applies in every case.
        checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        // floor() comparisons find any stored value with a fractional part; one such row is enough
        // to return false.
        String sql =
                "select 1 from bs_mn_mtrl a\n" + "where (tn_qty_s>floor(tn_qty_s) or nn_qty_s >floor(nn_qty_s) "
                        + "or tn_qty>floor(tn_qty) or nn_qty >floor(nn_qty) or dosage >floor(dosage))\n"
                        + "and org_code =:org_code \n" + "and created_date between :before_date and :after_date\n";
        sql += getMnAndMtrlSql(checkParams, "mn_code");
        if (masterDaoHelper.hasData(sql, checkParams)) {
            return false;
        }

        sql = "select 1 from bs_mn_lpn a\n" + "where (lpn_init_qty >floor(lpn_init_qty) or bk_qty >floor(bk_qty))\n"
                + "and org_code =:org_code \n" + "and mn_out_date between :before_date and :after_date\n";
        sql += getMnAndMtrlSql(checkParams, "mn_code");
        if (masterDaoHelper.hasData(sql, checkParams)) {
            return false;
        }

        if (isIncludePos) {
            // Location dosages are not date filtered; they are matched through the mo_code column.
            sql = "select 1 from bs_mo_mtrlloc a\n" + "where (dosage >floor(dosage))\n" + "and org_code =:org_code \n";
            sql += getMnAndMtrlSql(checkParams, "mo_code");
            if (masterDaoHelper.hasData(sql, checkParams)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends filters on alias a, with mnCode naming the column to match, always "mn_code" or
     * "mo_code" here. For complex orders, rows belong to child orders (is_complex_mo 'n') of the
     * complex order. The material becomes its mapped child material codes, or itself when there is
     * no mapping. Otherwise the document column must equal mn_code. The material is matched
     * exactly in point-material mode, or through any main_code group containing it.
     */
    private String getMnAndMtrlSql(DataRow checkParams, String mnCode) {
        StringBuilder query = new StringBuilder();
        if (checkParams.existsAndNotEmpty("complex_mo_code")) {
            query.append("and exists (\n");
            query.append("  select 1 from bs_mo m\n");
            query.append("  where a." + mnCode + "=m.mo_code and a.org_code =m.org_code \n");
            query.append("  and m.is_complex_mo = 'n' and m.complex_mo_code=:complex_mo_code\n");
            query.append(")\n");

            if (checkParams.existsAndNotEmpty("mtrl_code")) {
                String compSql = "select mtrl_code from bs_complex_mtrl where org_code=:org_code and "
                        + "complex_mtrl_code =:complex_mtrl_code";
                DataRow compParams = DataRowImpl.create();
                compParams.setString("org_code", checkParams.getString("org_code"));
                compParams.setString("complex_mtrl_code", checkParams.getString("mtrl_code"));
                DataTable dataTable = masterDaoHelper.select(compSql, compParams);
                if (dataTable.isNotEmpty()) {
                    List<String> mtrlCodes = dataTable.stream().map(x -> x.getString("mtrl_code")).collect(Collectors.toList());
                    // Side effect: mtrl_code_list is stored on checkParams so the appended IN
                    // clause can bind it.
                    checkParams.setObject("mtrl_code_list", mtrlCodes);
                    query.append("and a.mtrl_code in (:mtrl_code_list)\n");
                } else {
                    query.append("and a.mtrl_code =:mtrl_code\n");
                }
            }
        } else {
            query.append("and a." + mnCode + " =:mn_code \n");
            // 料批校验
            boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(checkParams);
            if (checkParams.existsAndNotEmpty("mtrl_code")) {
                if (isPointMtrlNeed) {
                    query.append("and a.mtrl_code =:mtrl_code\n");
                } else {
                    query.append("and exists (\n");
                    query.append("  select 1 from bs_mn_mtrl y\n");
                    query.append("  where y.mtrl_code =:mtrl_code and a.main_code=y.main_code \n");
                    query.append("  and a.org_code =y.org_code and a." + mnCode + " =y.mn_code\n");
                    query.append(")\n");
                }
            }
        }
        return query.toString();
    }

    /**
     * Returns the order's mo_stat, p_qty and phase_code with t_qty, which is the sum of t_qty plus
     * scrap_qty over its progress rows. The total is 0 when there are none. Joining on 1=1
     * attaches that single sum to the one bs_mo row, and an unknown order gives an empty table.
     */
    private DataTable getDsMnByMo(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("select a.mo_stat,a.p_qty\n");
        query.append(",case when b.t_qty is null then 0 else b.t_qty end t_qty,a.phase_code \n");
        query.append("from bs_mo a \n");
        query.append("left join (   \n");
        query.append(
                "    select sum(t_qty+scrap_qty) t_qty" + "   from bs_mo_prog   where org_code=:aorg_code and mo_code" +
                        "=:amn_code \n");
        query.append(") b on 1=1 where org_code=:aorg_code and mo_code=:amn_code\n");
        return masterDaoHelper.select(query.toString(), params);
    }

    /**
     * Builds the label used in quantity error messages: mg_type 1 names the LPN. mg_type 3 names
     * the lot number when present and the material code otherwise. Any other type gives an empty
     * string.
     */
    public String getLpnOrLotnoOrMtrlTip(DataRow params) {
        checkHelper.checkParams(params, "mg_type", 3);
        if (1 == params.getInt("mg_type")) {
            return checkHelper.getColumnNameAndValue(params, "lpn");
        }

        if (3 == params.getInt("mg_type")) {
            if (params.existsAndNotEmpty("lotno")) {
                return checkHelper.getColumnNameAndValue(params, "lotno");
            }

            return checkHelper.getColumnNameAndValue(params, "mtrl_code");
        }
        return "";
    }

    /**
     * mn_src_type 2 selects the order-based paths; it is tested on params, bs_mn_lpn rows and SN
     * query rows alike.
     */
    private boolean isSrcMo(DataRow params) {
        return 2 == params.getInt("mn_src_type");
    }

    /**
     * Sums remaining, over-returned and ERP/non-ERP remaining quantities over all issue rows for
     * the same document and material in the date window. main_code comes only from the row whose
     * mn_inc is the one being returned.
     */
    private DataTable getDsQtyTable(DataRow params, DataRow bsMnLpnRow) {
        // The prefixed copies are what the queries bind as :amtrl_code, :amn_code and
        // :amn_src_type.
        params.addAll(BsUtils.addColumnCodePrefixA(bsMnLpnRow, new String[]{"mtrl_code", "mn_code", "mn_src_type"}));
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        StringBuilder query = new StringBuilder();
        query.append("select sum(lpn_init_qty-bk_qty-overbk_qty) bl_qtys,sum(overbk_qty) overbk_qtys, \n");
        query.append(
                "  max(case when mn_inc=:amn_inc then main_code else null end) main_code,\n");
        query.append("  sum(case when is_wrqueue='y' then lpn_init_qty-bk_qty-overbk_qty else 0 end) erp_qtys, \n");
        query.append("  sum(case when is_wrqueue='n' then lpn_init_qty-bk_qty-overbk_qty else 0 end) unerp_qtys\n");
        query.append("from bs_mn_lpn where org_code=:aorg_code and mn_code=:amn_code and mtrl_code=:amtrl_code \n");
        query.append("and mn_out_date between :before_date and :after_date\n");
        return masterDaoHelper.select(query.toString(), params);
    }

    /**
     * (SN逐单)填充正确的lpn_id
     */
    public void wmsCheckSnForRtn(DataRow params) {
        checkHelper.checkParams(params, new String[]{"aorg_code", "amn_inc", "amn_code", "amtrl_code", "asn"}, 3);
        // Unprefixed copies are needed because checkData matches bs_mn_lpn on org_code and mn_inc.
        params.addAll(BsUtils.removeColumnCodePrefixA(params, new String[]{"org_code", "mn_inc", "mn_code",
                "mtrl_code", "sn"}));

        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", params, 1);
        String orgCode = params.getString("org_code");
        String sn = params.getString("sn");
        DataTable dsSnTable = getDsSnData(params);
        // 查询SN是否绑定了容器
        DataRow bsSnTreeRow = bsLpnCommonService.getBsSnTreeDataRow(sn, orgCode);
        // With no issue record the thrown message explains why: unknown SN, SN in a tree without
        // ext_lpn, or SN never issued under this document.
        if (dsSnTable.isEmpty()) {
            if (bsSnTreeRow == null) {
                throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                        checkHelper.getColumnNameAndValue(params, "sn")));
            }

            if (bsSnTreeRow.existsAndIsEmpty("ext_lpn")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1113", sn));
            }

            if (isSrcMo(bsMnLpnRow)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0824", sn,
                        messageHelper.getColumn("mo_code"), params.getString("mn_code")));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0824", sn,
                        messageHelper.getColumn("doc_code"), params.getString("mn_code")));
            }
        }

        // 如果这个sn已经绑定在容器上了，不允许拿出来组成托
        if (bsSnTreeRow != null) {
            if (isSrcMo(bsMnLpnRow)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1114", sn,
                        messageHelper.getColumn("mo_code"), params.getString("mn_code")));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1114", sn,
                        messageHelper.getColumn("doc_code"), params.getString("mn_code")));
            }
        }
        // Rows are ordered by mn_inc descending, so only the most recent issue record of the SN is
        // checked.
        DataRow dsSnRow = dsSnTable.get(0);

        // If merge lpn, not allow sn bind to only one carrier
        if (dsSnRow.existsAndIsEmpty("ext_lpn")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1113", sn));
        }

        // An SN already on the row being returned needs no lpn_id change.
        if (dsSnRow.getLong("mn_inc") == params.getLong("mn_inc")) {
            return;
        }

        if (!StringUtils.equals(dsSnRow.getString("mtrl_code"), params.getString("mtrl_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0823", params.getString("sn"),
                    dsSnRow.getString("mtrl_code")));
        }

        if (!StringUtils.equals(dsSnRow.getString("mn_code"), params.getString("mn_code"))) {
            // The message labels the other document by the SN row's own source type.
            if (isSrcMo(dsSnRow)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0822", params
                        .getString("sn"), messageHelper.getColumn("mo_code"), dsSnRow.getString("mn_code")));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0822", params
                    .getString("sn"), messageHelper.getColumn("mn_code"), dsSnRow.getString("mn_code")));
        }

        // 控制特征和客户代码是否一样
        params.setObject("asrc_lpn_id", bsMnLpnRow.getString("lpn_id"));
        params.setObject("lpn_id", dsSnRow.getString("lpn_id"));
        DataTable dsDiffTable = getDsDiffTable(params);
        if (dsDiffTable.isEmpty()) {
            return;
        }
        DataRow dsDiffRow = dsDiffTable.get(0);
        if (dsDiffRow.existsAndIsNull("cn")) {
            return;
        }
        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0821", params.getString("sn")));
    }

    /**
     * Builds pairs of sku_code and type 1 attribute value for both LPNs, with null or blank values
     * turned into '-', and full-joins the two sets. An unmatched pair on either side gives cn 1.
     * Identical sets leave the aggregate with no input rows, so cn is null. Example: SKU A with
     * attribute X against SKU A with attribute Y gives cn 1.
     */
    private DataTable getDsDiffTable(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("with tmp_lpn as (\n");
        query.append("    select a.lpn_id\n");
        query.append(
                "    ,case when a.sku_code is null or a.sku_code='' then N'-' else a.sku_code end sku_code\n");
        query.append(
                "    ,case when b.lpnattr_value is null or b.lpnattr_value='' then N'-' else b.lpnattr_value " +
                        "end lpnattr_value \n");
        query.append("    from bs_lpn_stock a  \n");
        query.append("    left join bs_lpn_attr b on a.lpn_id=b.lpn_id and b.lpnattr_type in(1)\n");
        query.append("    where a.lpn_id=:lpn_id\n");
        query.append("    union all \n");
        query.append("    select a.lpn_id\n");
        query.append(
                "    ,case when a.sku_code is null or a.sku_code='' then N'-' else a.sku_code end sku_code\n");
        query.append(
                "    ,case when b.lpnattr_value is null or b.lpnattr_value='' then N'-' else b.lpnattr_value " +
                        "end lpnattr_value \n");
        query.append("    from bs_lpn_stock a  \n");
        query.append("    left join bs_lpn_attr b on a.lpn_id=b.lpn_id and b.lpnattr_type in(1)\n");
        query.append("    where a.lpn_id=:asrc_lpn_id\n");
        query.append(")\n");
        query.append("select max(1) cn from (select * from tmp_lpn where lpn_id=:lpn_id) a \n");
        query.append(
                "full join (select * from tmp_lpn where lpn_id=:asrc_lpn_id) b on a.sku_code=b.sku_code and a" +
                        ".lpnattr_value=b.lpnattr_value\n");
        query.append("where a.lpn_id is null or b.lpn_id is null\n");

        return masterDaoHelper.select(query.toString(), params);
    }

    /**
     * Returns every SN tree record with this serial in the org, joined to its issue row, newest
     * mn_inc first.
     */
    private DataTable getDsSnData(DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("select a.*,b.mn_code,b.mtrl_code,b.mn_src_type,b.lpn_mp_stat,b.lpn_out_stat,b.lpn_id \n");
        query.append("from bs_mn_sn_tree a \n");
        query.append("inner join bs_mn_lpn b on a.mn_inc=b.mn_inc \n");
        query.append("where a.lpn=:asn and b.org_code=:aorg_code \n");
        query.append("order by a.mn_inc desc\n");
        return masterDaoHelper.select(query.toString(), params);
    }

    /**
     * Loads bs_mn_lpn rows and their stock ext_lpn for the mn_inc values of dsMnLpn. Each query
     * binds at most 500 ids, and the last partial list is sent at the final index. An empty input
     * runs no query and returns an empty table.
     */
    public DataTable queryBsMnLpnByMnIncList(DataTable dsMnLpn) {
        String sql = "select w.global_id,w.mn_inc,w.org_code,w.mn_code,w.mn_src_type,w.lpn_id,w.lpn,w" +
                ".out_store_code,w.mtrl_code,w.main_code,w.is_main,w.mtrl_spcl,w.lotno,w.sku_code,w.is_cmp_sku," +
                "w.lpn_init_qty,w.lpn_out_stat,w.lpn_mp_stat,w.is_rcv,w.in_store_code,w.remain_qty,w.is_out_qc,w" +
                ".out_storeloc_code \n" +
                ",l.ext_lpn \n" +
                " from bs_mn_lpn w\n" +
                " left join bs_lpn_stock l on w.lpn_id=l.lpn_id \n" +
                " where w.mn_inc in (:mn_inc_list)";

        DataRow inParams = DataRowImpl.create();
        DataTable mnLpnDataTable = new DataTable();
        List<Long> mnIncList = new ArrayList<>(16);
        // 分段查询
        int segIndex = 0;
        for (int index = 0; index < dsMnLpn.size(); index++) {
            mnIncList.add(dsMnLpn.get(index).getLong("mn_inc"));
            if (++segIndex >= 500 || index >= (dsMnLpn.size() - 1)) {
                inParams.setObject("mn_inc_list", mnIncList);
                DataTable tmpTable = masterDaoHelper.select(sql, inParams);
                // Each chunk's rows are merged and its column attributes copied, so the combined
                // table keeps column metadata from the queries.
                mnLpnDataTable.mergeDataTable(tmpTable);
                mnLpnDataTable.assignedColumnAttribute(tmpTable);
                // Cleared only after the select has run, so the same list object can be refilled
                // for the next chunk.
                mnIncList.clear();
            }
        }
        return mnLpnDataTable;
    }

    /**
     * The stock row must exist; its ext_lpn, qlty_stat, lpn_qty, store_code and is_useup are
     * copied onto params as old-column values through setOldColumnCodeAndValueFromRow.
     */
    public void setOldAttr(DataRow params) {
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1);
        BsUtils.setOldColumnCodeAndValueFromRow(params, bsLpnStockRow,
                new String[]{"ext_lpn", "qlty_stat", "lpn_qty", "store_code", "is_useup"});
    }

    /**
     * Resolves the scanned code to an LPN and returns the mn_inc of every candidate row with that
     * LPN. An empty candidate table throws wms.msg.1420, and no match throws wms.msg.0801.
     */
    public DataRow scanLpnToFindMnLpn(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "scan_lpn"}, 3);
        checkHelper.checkParams(params, new String[]{"ds_mn_lpn"}, 1);

        DataRow result = DataRowImpl.create();
        DataTable dsMnLpn = params.getObject("ds_mn_lpn", DataTable.class);
        if (dsMnLpn.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1420"));
        }

        DataRow p = DataRowImpl.create();
        p.setString("org_code", params.getString("org_code"));
        p.setString("lpn_qrcode", params.getString("scan_lpn"));
        String lpn = bsIdQrcodeService.getLpn(p);

        List<Long> mnIncList = new ArrayList<>();
        for (DataRow rsMnLpn : dsMnLpn.getRows()) {
            String curLpn = rsMnLpn.getString("lpn");
            // Matching is exact string equality on the resolved LPN, so duplicate rows for one LPN
            // all contribute their mn_inc.
            if (curLpn.equals(lpn)) {
                mnIncList.add(rsMnLpn.getLong("mn_inc"));
            }
        }
        if (mnIncList.size() == 0) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0801", lpn));
        }
        result.setObject("mn_inc_list", mnIncList);
        return result;
    }

    /**
     * Gives zero when the column is absent or null, as happens when a SQL sum covers no rows.
     */
    private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }

}
