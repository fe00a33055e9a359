/*
 * Validates and enriches one work order (bs_mo) row according to a caller-supplied check_type bit
 * mask. getSql selects the order together with its phase, pt, tp and customer names. check() then
 * merges more columns into the same dataRow from the scheduling, product, SKU, first-article, SMT
 * and mas side tables. After that it walks a long, fixed sequence of flag tests; each test either
 * throws BusinessException with a formatted message or writes computed keys into dataRow. The
 * private helpers read caller inputs from params and the loaded order from dataRow, and several
 * also write keys back into params. Later flags read columns merged earlier, so the enrichment has
 * to stay ahead of the flag tests.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.FormatHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工单数据校验拦截器
 */
public class BsMoCheckDataIntercept extends AbstractCheckDataIntercept {

    /**
     * Provides parameter validation, nested checkData lookups by model code, and the column/status
     * texts that most error messages below are built from.
     */
    @Autowired
    protected CheckHelper checkHelper;

    /**
     * Formats every error message from a message key and its arguments, and resolves column
     * captions through getColumn.
     */
    @Autowired
    protected MessageHelper messageHelper;

    /**
     * Runs every SQL statement here; named parameters such as :org_code are bound from the DataRow
     * passed alongside the SQL text.
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;

    /**
     * Turns coded values such as phase_type, mo_stat, mo_type or pos_type into display names for
     * messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Reads per-phase parameters keyed by org_code and phase_code: mesp0086 and mesp0087 for label
     * limits, and mesp0097 to mesp0099 for the maximum order quantity.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Used only by checkUserPlPower, to check the current user against the order's production
     * line.
     */
    @Autowired
    private BsService bsService;

    /**
     * Supplies the current user's code to the store-power and production-line permission checks.
     */
    @Autowired
    protected RequestHelper requestHelper;

    @Autowired
    protected FormatHelper formatHelper;

    /**
     * Returns the model code bs_mo; the nested checkData calls in check() pass this same code when
     * they look a work order up again.
     */
    public String getModelCode() {
        return "bs_mo";
    }

    /**
     * Loads one order by org_code and mo_code. Left joins mean a missing phase, pt, tp or customer
     * still returns the order, with a null name. The customer join matches on cust_code alone. The
     * columns selected as null carry the names that check() later fills from bs_mo_smt, bs_mo_mas,
     * bs_phase_mas, bs_mo_sched, bs_mo_fst, bs_mtrl, bs_mtrl_sku_hd and bs_wplan.
     */
    public String getSql(DataRow params) {
        return "select bs_mo.*, \n" +
                "bs_phase.phase_name, bs_phase.phase_type, bs_pt.pt_name, bs_tp.tp_name, bs_cust.cust_name,\n" +
                "null prod_name,null prod_desc,null is_lb_mp, null pack_qty, null sku_name,\n" +
                "null pl_code, null pl_name, null pbdate, null pedate, null person_num,\n" +
                "null is_twoway, null first_bom_side,\n" +
                " null bom_side, null joined_board, null joined_type, null joined_mult,\n" +
                "null t_qty_type,null twoway_whole_type, null lbstat_type, \n" +
                "null pspl_fst_pqty, null pspl_fst_rate, null pspl_fst_times,\n" +
                "null use_job, null mo_level,null wc_code, null team_code, null use_job_lb, null phase_resource \n " +
                "from bs_mo \n" +
                " left join bs_phase on bs_phase.org_code = bs_mo.org_code and bs_phase.phase_code = bs_mo.phase_code \n" +
                " left join bs_pt on bs_pt.org_code = bs_mo.org_code and bs_pt.pt_code = bs_mo.pt_code \n" +
                " left join bs_tp on bs_tp.org_code =bs_mo.org_code and bs_tp.tp_code = bs_mo.tp_code \n" +
                " left join bs_cust on bs_cust.cust_code = bs_mo.cust_code \n" +
                " where bs_mo.org_code =:org_code and bs_mo.mo_code =:mo_code ";
    }

    /**
     * Does nothing when dataRow is null. Otherwise it first merges side-table columns into dataRow
     * by phase type, then runs each enabled flag in a fixed order. The first failing check throws
     * and skips all later ones, so this order decides which message the caller sees when several
     * checks would fail.
     */
    @Override
    public void check(final DataRow params, final DataRow dataRow) {
        // check_type is a bit mask. Every block below tests one flag with CoreUtils.bitIsSet, and
        // any number of flags may be set at once.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (dataRow != null) {
            // phase_type comes from the bs_phase join in getSql. It decides which side tables are
            // merged next and is read again by many of the flag checks.
            int phaseType = dataRow.getInt("phase_type");
            // For phase_type 2, the order's bs_mo_smt row adds board-side, joined-board and
            // quantity-type columns. When no such row exists, those keys keep the values getSql
            // selected.
            if (2 == phaseType) {
                DataRow drSmtMo = masterDaoHelper.selectOne("select bom_side, joined_board, joined_type, joined_mult,\n" +
                        "t_qty_type, twoway_whole_type, lbstat_type \n" +
                        "from bs_mo_smt \n" +
                        "where org_code=:org_code and mo_code=:mo_code ", dataRow);
                if (drSmtMo != null) {
                    dataRow.addAll(drSmtMo);
                }
            }
            // For phase_type 5, the order's bs_mo_mas row supplies use_job, mo_level, wc_code,
            // team_code and use_job_lb, and the phase's bs_phase_mas row supplies phase_resource.
            // The use_job check and WC_CODE_IS_EQ further down depend on these merged values.
            if (5 == phaseType) {
                DataRow drMasMo = masterDaoHelper.selectOne("select use_job, mo_level, wc_code, team_code, use_job_lb \n" +
                        "from bs_mo_mas \n" +
                        "where org_code=:org_code and mo_code=:mo_code", dataRow);
                if (drMasMo != null) {
                    dataRow.addAll(drMasMo);
                }
                DataRow drMasPhase = masterDaoHelper.selectOne("select phase_resource from bs_phase_mas where org_code=:org_code and phase_code=:phase_code", dataRow);
                if (drMasPhase != null) {
                    dataRow.addAll(drMasPhase);
                }
            }
            // Builds the scheduling query. For phase_type 2, both the is_twoway column and the
            // bs_pl_smt join it comes from are added under the same condition, so the select list
            // and the joins stay consistent.
            StringBuilder query = new StringBuilder();
            query.append("select a.pl_code, a.person_num, a.pbdate, a.pedate, b.pl_name \n");
            if (2 == phaseType) {
                query.append(", is_twoway \n");
            }
            query.append("from bs_mo_sched a \n");
            query.append("left join bs_pl b on a.org_code=b.org_code and a.pl_code=b.pl_code \n");
            if (2 == phaseType) {
                query.append("left join bs_pl_smt c on b.org_code = c.org_code and b.pl_code = c.pl_code \n");
            }
            query.append("where a.org_code=:org_code and a.mo_code=:mo_code");
            // Only the first matching bs_mo_sched row is merged. Its pl_code is what the
            // production-line checks later compare with the caller's pl_code, and it is also bound
            // as :pl_code in the device-transfer queries.
            DataRow drSched = masterDaoHelper.selectOne(query.toString(), dataRow);
            if (drSched != null) {
                dataRow.addAll(drSched);
            }
            // Uses the first-article row whose ref_code equals the order's own mo_code.
            DataRow drMoFst = masterDaoHelper.selectOne("select pspl_fst_pqty, pspl_fst_rate, pspl_fst_times \n" +
                    "from bs_mo_fst \n" +
                    "where org_code=:org_code and mo_code=:mo_code and ref_code=:mo_code", dataRow);
            if (drMoFst != null) {
                dataRow.addAll(drMoFst);
            }
            // Product details are loaded only when prod_code is set. The is_use_sku and store_code
            // columns merged here are read later by the SKU branch of flag 512L.
            if (dataRow.existsAndNotEmpty("prod_code")) {
                DataRow drMtrl = masterDaoHelper.selectOne("select mtrl_name prod_name, mtrl_desc prod_desc, is_lb_mp, pack_qty, is_use_sku, store_code \n" +
                        "from bs_mtrl \n" +
                        "where org_code=:org_code and mtrl_code=:prod_code", dataRow);
                if (drMtrl != null) {
                    dataRow.addAll(drMtrl);
                    // The SKU name is looked up only when the product row exists and the order
                    // also carries prod_sku_code.
                    if (dataRow.existsAndNotEmpty("prod_sku_code")) {
                        DataRow drMtrlSku = masterDaoHelper.selectOne("select sku_name \n" +
                                "from bs_mtrl_sku_hd \n" +
                                "where org_code=:org_code and mtrl_code=:prod_code and sku_code=:prod_sku_code", dataRow);
                        if (drMtrlSku != null) {
                            dataRow.addAll(drMtrlSku);
                        }
                    }
                }
            }
            // Runs before the remaining flags, and its getMoWpDpart fallback reads the prod_code
            // and phase_code already present in dataRow.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_MO_WP_DTSRC_DPART)) {
                getMoWpDtsrcDpart(params, dataRow);
            }
            // Merges first_bom_side from the order's bs_wplan row when wplan_code is set.
            if (dataRow.existsAndNotEmpty("wplan_code")) {
                DataRow drWplan = masterDaoHelper.selectOne("select first_bom_side from bs_wplan where org_code=:org_code and wplan_code=:wplan_code", dataRow);
                if (drWplan != null) {
                    dataRow.addAll(drWplan);
                }
            }
            // From here on, each block tests one flag. A throwing block aborts the rest. A
            // computing block adds keys to dataRow for the caller, such as lbwp_min_dpart,
            // mo_prm_max_qty or revoke_lbs.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.IS_NOT_EQ_MO_GRACE)) {
                ckIsNotEqMoGrace(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.WP_EXISTS_MO_TPWP)) {
                ckIsWpExistsMoTpwp(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.MO_EXISTS_SMT_DEV_TF_LINE)) {
                ckIsSruseSmtDevTfLine(params, dataRow);
            }
            //SMT工单无站位表且首件未确认时报错
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.SRUSE_PROCHK_SMT)) {
                ckIsSruseProchkSmt(params, dataRow);
            }
            //工单调拨信息的工单状态验证
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.SRUSE_SMT_DEV_TF)) {
                ckIsSruseSmtDevTf(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_ACC_MO_WP_BINDACC)) {
                getAccMoWpBindAcc(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_MO_PRM_QTY)) {
                getMoPrmQty(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_ACC_MO_WP_LBRULE)) {
                getAccMoWpLbrule(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_INVEST_MO_WU_WP)) {
                getInvestMoWuWp(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_ACC_MO_WP_OLBRULE)) {
                getAccMoWpOlbrule(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_MO_WP_LB_STDQTY)) {
                getMoWpLbStdQty(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.MO_PL_IS_SCHED)) {
                checkMoPlSched(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.REVOKE_MO_WP_GET_LBS)) {
                getRevokeMoWpLbs(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_MO_WP_TF_DATAS)) {
                getMoWpTfDatas(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_MO_WP_BAT_EXEC)) {
                getMoWpBatExec(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_MO_WP_DPART)) {
                getMoWpDpart(params, dataRow);
            }
            // Rejects phase_type 3. The message names the order, its phase code and the display
            // name of the phase type.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.PHASE_TYPE_NOT_IMS)) {
                if (3 == dataRow.getInt("phase_type")) {
                    String message = messageHelper.getAsFormat("bs.msg.1132",
                            dataRow.getString("mo_code"), dataRow.getString("phase_code"),
                            columnMapHelper.getColumnValueName("phase_type", dataRow.getInt("phase_type")));
                    throw new BusinessException(message);
                }
            }
            // Flag 512L guards editing. For add, edit or copy pages it rejects an order with
            // mo_stat 1 in phase type 1, 2, 4 or 5, then a cancelled order, then a closed order,
            // and finally checks the user's production-line permission. The SKU part below runs
            // whatever page_type is.
            if (CoreUtils.bitIsSet(checkType, 512L)) {
                if (params.existsAndNotEmpty("page_type")) {
                    if ("add".equals(params.getString("page_type")) || "edit".equals(params.getString("page_type")) || "copy".equals(params.getString("page_type"))) {
                        //该工单状态与工序类型下不可编辑
                        if (dataRow.getInt("mo_stat") == 1
                                && (dataRow.getInt("phase_type") == 1
                                || dataRow.getInt("phase_type") == 2
                                || dataRow.getInt("phase_type") == 4
                                || dataRow.getInt("phase_type") == 5)) {
                            String message = checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat");
                            throw new BusinessException(message);
                        }
                        //已取消 不可编辑
                        if ("y".equals(dataRow.getString("is_cancel"))) {
                            String message = messageHelper.getAsFormat("bs.msg.0544", dataRow.getObject("mo_code"));
                            throw new BusinessException(message);
                        }
                        //已结单 不可编辑
                        if ("y".equals(dataRow.getString("is_over"))) {
                            String message = messageHelper.getAsFormat("bs.msg.0545", dataRow.getObject("mo_code"));
                            throw new BusinessException(message);
                        }
                        // Reached only when none of the three rejections fired. checkUserPlPower
                        // returns without checking when the order has no schedule row or no
                        // pl_code.
                        checkUserPlPower(dataRow);
                    }
                }
                //使用SKU时
                if ("y".equals(dataRow.getString("is_use_sku"))) {
                    String sql = "select 1 from bs_mtrl_sku_hd a\n" +
                            "left join bs_mtrl_sku_dt b on a.org_code = b.org_code and a.sku_code = b.sku_code and a.mtrl_code = b.mtrl_code\n" +
                            "left join bs_sku_type_hd c on b.org_code = c.org_code and b.sku_type_code = c.sku_type_code \n" +
                            "where a.org_code=:org_code and a.mtrl_code =:prod_code and a.is_valid = 'y' and c.sku_type_spcl <> 2";
                    // exists_fixed_mpwork defaults to y. It flips to n when the product has any
                    // valid SKU whose SKU type has sku_type_spcl other than 2; for example, one
                    // valid SKU of sku_type_spcl 1 gives n. A SKU with no detail or type row
                    // leaves c.sku_type_spcl null, so the <> test excludes it.
                    dataRow.setString("exists_fixed_mpwork", "y");
                    if (masterDaoHelper.hasData(sql, dataRow)) {
                        dataRow.setString("exists_fixed_mpwork", "n");
                    }
                }
            }
            //判断工单上进站点
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.NOTNEED_INCLUDE_POS)) {
                checkNotneedIncludePos(dataRow);
            }
            // Compares the caller's pl_code with the scheduled pl_code merged above. Any
            // difference throws, including a missing value on one side only; two missing values
            // count as equal.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.IS_PL_MO_SCHED)) {
                checkIsPlMoSched(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_MTOOL_POST_UP_RE_DATA)) {
                // Stores the order's workstation summary as mtool_post_result.
                getMoWpList(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.IS_MO_STDACC)) {
                // Reads only params, so it checks the order named by the caller's org_code and
                // mo_code.
                checkIsMoStdacc(params);
            }
            if (CoreUtils.bitIsSet(checkType, 4611686018427387904L)) {
                getTpstruInfoMoTp(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 288230376151711744L)) {
                checkIsProgWpWu(params);
            }
            if (CoreUtils.bitIsSet(checkType, 1048576L)) {
                // Unlike checkIsPlMoSched, this comparison is skipped when the caller sends no
                // pl_code.
                checkPlCodeIsEq(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 2097152L)) {
                checkNotTfLock(dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 4194304L)) {
                checkPhaseCodeIsEq(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 68719476736L)) {
                checkMesPostBatchDown(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 2199023255552L)) {
                checkPtCodeIsEq(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 536870912L)) {
                ckMoPhaseIsEq(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 131072L)) {
                checkUserPlPower(dataRow);
            }
            // Flags 2048L and 4096L run the cancelled and closed checks from the edit guard on
            // their own, whatever page_type is.
            if (CoreUtils.bitIsSet(checkType, 2048L)) {
                if ("y".equals(dataRow.getString("is_cancel"))) {
                    String message = messageHelper.getAsFormat("bs.msg.0544", dataRow.getObject("mo_code"));
                    throw new BusinessException(message);
                }
            }
            if (CoreUtils.bitIsSet(checkType, 4096L)) {
                if ("y".equals(dataRow.getString("is_over"))) {
                    String message = messageHelper.getAsFormat("bs.msg.0545", dataRow.getObject("mo_code"));
                    throw new BusinessException(message);
                }
            }
            // Both helpers bind :org_code and :mo_code from dataRow, so they test the loaded
            // order, while their messages show params' mo_code.
            if (CoreUtils.bitIsSet(checkType, 65536L)) {
                checkmMoIsValidPost(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 1024L)) {
                checkmMoIsValidMtool(params, dataRow);
            }
            // Rejects mo_stat 4. BusinessAssertion.isFalse throws with the given message when its
            // condition is true.
            if (CoreUtils.bitIsSet(checkType, 8192L)) {
                BusinessAssertion.isFalse(dataRow.getInt("mo_stat") == 4, checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat"));
            }
            // src_mo_code is optional here. Without it neither this not-equal check nor the
            // process comparison under MO_TP_IS_SAME runs, even when their flags are set.
            if (CoreUtils.bitIsSet(checkType, 262144L)) {
                //不能与原工单相同
                if (params.existsAndNotEmpty("src_mo_code")) {
                    checkMoNotEq(params, dataRow);
                }
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.MO_TP_IS_SAME)) {
                //工艺流程编码、工艺流程结构、工站是否相同（必须比较）
                if (params.existsAndNotEmpty("src_mo_code")) {
                    checkMoTpIsSame(params, dataRow);
                }
            }
            // These three flags test mo_type against phase_type or include_pos. Each builds
            // bs.msg.0809 from the display names of both values.
            if (CoreUtils.bitIsSet(checkType, 134217728L)) {
                ckMoTypeTwoToPhaseTypeTr(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 8388608L)) {
                checkMoTypeToIncludePos(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 549755813888L)) {
                checkMoTypeOneTwoToIncludePos(params, dataRow);
            }
            // Compares the caller's src_mo_grp with the order's mo_grp; two empty values count as
            // equal.
            if (CoreUtils.bitIsSet(checkType, 524288L)) {
                checkMoGrpIsEq(params, dataRow);
            }
            // Requires phase_type 3 and reports the order's phase_type through the column-status
            // message.
            if (CoreUtils.bitIsSet(checkType, 140737488355328L)) {
                if (3 != dataRow.getInt("phase_type")) {
                    String message = checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "phase_type");
                    throw new BusinessException(message);
                }
            }
            // Rejects mo_stat 3 or 4. For example, mo_stat 2 passes and mo_stat 3 throws.
            if (CoreUtils.bitIsSet(checkType, 35184372088832L)) {
                BusinessAssertion.isFalse(dataRow.getInt("mo_stat") == 4 || dataRow.getInt("mo_stat") == 3,
                        checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat"));
            }
            // Accepts only mo_stat 2 or 3. For example, mo_stat 1 fails because it differs from
            // both.
            if (CoreUtils.bitIsSet(checkType, 281474976710656L)) {
                BusinessAssertion.isFalse(dataRow.getInt("mo_stat") != 2 && dataRow.getInt("mo_stat") != 3,
                        checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat"));
            }
            // Passes when mo_stat is 2 or 3. It also passes when mo_stat is 1 or 5 and an
            // smt_dev_tf row with dev_tf_stat 2 on the scheduled pl_code targets this order
            // through mo_code_t. The transfer query runs for every status, even when the status
            // alone already decides.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.MO_EXISTS_SMT_DEV_TF)) {
                boolean moStatBool = dataRow.getInt("mo_stat") == 2 || dataRow.getInt("mo_stat") == 3;
                boolean moStatBool2 = dataRow.getInt("mo_stat") == 1 || dataRow.getInt("mo_stat") == 5;
                String sql = "select 1 from smt_dev_tf x where x.org_code=:org_code and x.pl_code=:pl_code and x.dev_tf_stat=2 and x.mo_code_t=:mo_code";
                Boolean aBoolean = masterDaoHelper.hasData(sql, dataRow);
                boolean flag = moStatBool || (moStatBool2 && aBoolean);
                BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("mes.msg.0772", dataRow.getString("mo_code")));
            }
            // Requires a mes_mo_mtrl_ld record from the last 180 days with ld_stat 1, is_ld_qc y
            // and a QC quality that is null or outside 1 and 2. Its material must have an mg_type
            // in the list built next.
            if (CoreUtils.bitIsSet(checkType, 562949953421312L)) {
                String sql = "select 1 from mes_mo_mtrl_ld x where x.org_code=:org_code and \n" +
                        "   x.mo_code=:mo_code and x.ld_stat=1 and x.is_ld_qc='y' \n" +
                        "   and exists (select 1 from bs_mtrl bm where x.org_code=bm.org_code and x.mtrl_code=bm.mtrl_code and bm.mg_type in (:mg_type_list))\n" +
                        "   and (x.ld_qc_qlty not in (1,2) or x.ld_qc_qlty is null) \n" +
                        "and x.ld_date >= :date";
                // 是否LPN物料
                List<Integer> list = new ArrayList<>();
                // is_lpn y limits the list to mg_type 1; any other value, including a missing
                // is_lpn, uses mg_types 2 and 3. The list and the date are written into dataRow
                // itself, so the caller sees them afterwards.
                if (params.existsAndNotEmpty("is_lpn") && "y".equals(params.getString("is_lpn"))) {
                    list.add(1);
                    dataRow.setObject("mg_type_list", list);
                } else {
                    list.add(2);
                    list.add(3);
                    dataRow.setObject("mg_type_list", list);
                }
                // The lower bound is 180 days before the time returned by getServerDateTime.
                dataRow.setObject("date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
                BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.0772", dataRow.getString("mo_code")));
            }
            if (CoreUtils.bitIsSet(checkType, 16384L)) {
                checkIsProchkByPhaseType(dataRow);
            }
            // Passes only when a bs_mn_opts row for this order has a SKU code that is neither null
            // nor empty and sku_mn_qty above 0. The CASE maps null and '' to '-', so both fail the
            // <> '-' test. The outer left joins do not filter rows, and the outer query matches on
            // mo_code only.
            if (CoreUtils.bitIsSet(checkType, 32768L)) {
                //工单须存在SKU用量
                String sql = "select 1 from bs_mo " +
                        "left join ims_org on bs_mo.org_code = ims_org.org_code " +
                        "left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code " +
                        "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code " +
                        "left join bs_pl on bs_pl.org_code = bs_mo_sched.org_code and bs_pl.pl_code = bs_mo_sched.pl_code " +
                        "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code " +
                        "where exists( " +
                        "select 1 from bs_mn_opts x " +
                        "where bs_mo.org_code = x.org_code " +
                        "and bs_mo.mo_code = x.mn_code " +
                        "and case when x.sku_code is null or x.sku_code = '' then N'-' else x.sku_code end <> N'-' " +
                        "and x.sku_mn_qty>0 " +
                        ") " +
                        "and bs_mo.mo_code = :mo_code";
                Boolean flag = masterDaoHelper.hasData(sql, dataRow);
                BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("mes.msg.0103", dataRow.getString("mo_code")));
            }
            if (CoreUtils.bitIsSet(checkType, 16777216L)) {
                checkNeedIncludePos(dataRow);
            }
            // Flags 33554432L and 1125899906842624L both reject is_prochk n with mes.msg.0354.
            // They differ only in the column caption shown in the message: mo_code or mo_code_t.
            if (CoreUtils.bitIsSet(checkType, 33554432L)) {
                if ("n".equals(dataRow.getString("is_prochk"))) {
                    String msg = messageHelper.getAsFormat("mes.msg.0354", messageHelper.getColumn("mo_code"), dataRow.getObject("mo_code"));
                    throw new BusinessException(msg);
                }
            }
            if (CoreUtils.bitIsSet(checkType, 1125899906842624L)) {
                if ("n".equals(dataRow.getString("is_prochk"))) {
                    String msg = messageHelper.getAsFormat("mes.msg.0354", messageHelper.getColumn("mo_code_t"), dataRow.getObject("mo_code"));
                    throw new BusinessException(msg);
                }
            }
            //smt 配送工单验证
            if (CoreUtils.bitIsSet(checkType, 67108864L)) {
                checkDeliveryMo(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 268435456L)) {
                checkFeederFirstAffirmMo(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 1073741824L)) {
                checkAutoCompleteConfigMo(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 2147483648L)) {
                checkPcbFeedingMo(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 4294967296L)) {
                checkMtrlPrjIsExists(params, dataRow);
            }
            // Applies only to users who have at least one valid store-power row in the org; users
            // without any such row skip the check. Such a user must hold power on at least one
            // store that bs_mn_store lists for this order. The three keys are written into params,
            // so the caller's row keeps them.
            if (CoreUtils.bitIsSet(checkType, 8589934592L)) {
                //用户配置了仓库权限时，校验工单仓库是否在其权限内
                params.setInt("ref_obj_type", 1);
                params.setString("is_valid", "y");
                params.setString("user_code", requestHelper.getUser().getUserCode());
                String queryStorePowerSql = "select 1 from bs_store_power \n" +
                        "where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n" +
                        "and org_code=:org_code \n";
                if (masterDaoHelper.hasData(queryStorePowerSql, params)) {
                    queryStorePowerSql = "select 1 from bs_mn_store \n" +
                            "inner join bs_store_power on bs_mn_store.org_code=bs_store_power.org_code and bs_mn_store.store_code=bs_store_power.store_code\n" +
                            "where bs_store_power.ref_obj_code=:user_code and bs_store_power.ref_obj_type =:ref_obj_type and bs_store_power.is_valid=:is_valid \n" +
                            "and bs_mn_store.mn_code=:mo_code and bs_mn_store.org_code=:org_code \n";
                    if (!masterDaoHelper.hasData(queryStorePowerSql, params)) {
                        String userCode = params.getString("user_code");
                        String moCode = params.getString("mo_code");
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0599", userCode, moCode));
                    }
                }
            }
            // Requires a bs_mn_mtrl line for the order whose material has mg_type 1. The next flag
            // instead requires a line with mg_type 2 or 3.
            if (CoreUtils.bitIsSet(checkType, 17179869184L)) {
                String sql = " select 1 from bs_mn_mtrl  \n" +
                        "  inner join bs_mtrl on bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code and bs_mn_mtrl.org_code =bs_mtrl.org_code\n" +
                        "  where bs_mtrl.mg_type =1 \n" +
                        "  and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mo_code";
                if (!masterDaoHelper.hasData(sql, dataRow)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0598", dataRow.getString("mo_code")));
                }
            }
            if (CoreUtils.bitIsSet(checkType, 34359738368L)) {
                String sql = " select 1 from bs_mn_mtrl  \n" +
                        "  inner join bs_mtrl on bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code and bs_mn_mtrl.org_code =bs_mtrl.org_code\n" +
                        "  where bs_mtrl.mg_type in (2,3) \n" +
                        "  and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mo_code";
                if (!masterDaoHelper.hasData(sql, dataRow)) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0597", dataRow.getString("mo_code")));
                }
            }
            if (CoreUtils.bitIsSet(checkType, 137438953472L)) {
                checkTrayFeedingMo(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 274877906944L)) {
                checkHandPutFeedingMo(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 1099511627776L)) {
                checkNpmoFirstFeedingMo(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 4398046511104L)) {
                backMtrlCheckByMo(params);
            }
            if (CoreUtils.bitIsSet(checkType, 72057594037927936L)) {
                outStoreCancelMtrlCheckByMo(params);
            }
            if (CoreUtils.bitIsSet(checkType, 70368744177664L)) {
                notImsBackCheckByMo(params);
            }
            if (CoreUtils.bitIsSet(checkType, 1152921504606846976L)) {
                backBatchMtrlCheckByMo(params);
            }
            // With this flag, the bs_mo_mtrlloc existence check runs only when include_pos is 1.
            // Flag 8796093022208L runs the same check unconditionally.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.INCLUDE_POS_CHECK_EXIST_MTRLLOC)) {
                int includePos = dataRow.getInt("include_pos");
                if (1 == includePos) {
                    ckIsMoMtrlLoc(params);
                }
            }
            if (CoreUtils.bitIsSet(checkType, 8796093022208L)) {
                ckIsMoMtrlLoc(params);
            }
            if (CoreUtils.bitIsSet(checkType, 17592186044416L)) {
                ckIsMoMtrlLocMtrlSpcl(params, dataRow);
            }
            // These two flags require phase_type 2 and phase_type 1 respectively, and both reuse
            // the bs.msg.1132 phase-type message.
            if (CoreUtils.bitIsSet(checkType, 2251799813685248L)) {
                if (2 != dataRow.getInt("phase_type")) {
                    String message = messageHelper.getAsFormat("bs.msg.1132",
                            dataRow.getString("mo_code"), dataRow.getString("phase_code"),
                            columnMapHelper.getColumnValueName("phase_type", dataRow.getInt("phase_type")));
                    throw new BusinessException(message);
                }
            }
            if (CoreUtils.bitIsSet(checkType, 18014398509481984L)) {
                if (1 != dataRow.getInt("phase_type")) {
                    String message = messageHelper.getAsFormat("bs.msg.1132",
                            dataRow.getString("mo_code"), dataRow.getString("phase_code"),
                            columnMapHelper.getColumnValueName("phase_type", dataRow.getInt("phase_type")));
                    throw new BusinessException(message);
                }
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.HAS_SMT_DEV_TF_DATA)) {
                checkSmtDevTfData(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 144115188075855872L)) {
                checkSmtFirstFeedingMo(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 4503599627370496L)) {
                checkSmtFirstAutoFeedingMo(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 9007199254740992L)) {
                checkSmtMtrllocIpqcMo(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, 36028797018963968L)) {
                checkSmtPgmChange(params, dataRow);
            }
            // use_job is filled by the bs_mo_mas merge, which runs only for phase_type 5 orders.
            if (CoreUtils.bitIsSet(checkType, 576460752303423488L)) {
                if ("y".equals(dataRow.getString("use_job"))) {
                    String msg = messageHelper.getAsFormat("bs.msg.2028", dataRow.getObject("mo_code"));
                    throw new BusinessException(msg);
                }
            }
            if (CoreUtils.bitIsSet(checkType, 2305843009213693952L)) {
                checkSmtFeederBind(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.EXISTS_LD_STAT_DATA)) {
                checkExistsLdStatData(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.TRAN_MTRL_QD)) {
                checkTranMtrlQd(params, dataRow);
            }
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.PHASE_TYPE_IS_MAS)) {
                if (5 != dataRow.getInt("phase_type")) {
                    String message = messageHelper.getAsFormat("bs.msg.1132",
                            dataRow.getString("mo_code"), dataRow.getString("phase_code"),
                            columnMapHelper.getColumnValueName("phase_type", dataRow.getInt("phase_type")));
                    throw new BusinessException(message);
                }
            }
            // Merges the full bs_mo_mas row. When that row has team_code, it resolves the team
            // through checkHelper and copies team_code and team_name from the result. A fresh
            // parameter row is used so that only org_code and mo_code are bound.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_MO_MAS_DATA)) {
                DataRow moMasParams = new DataRowImpl();
                moMasParams.setString("org_code", dataRow.getString("org_code"));
                moMasParams.setString("mo_code", dataRow.getString("mo_code"));
				String sql = "select * from bs_mo_mas where org_code=:org_code and mo_code=:mo_code ";
                DataRow row2 = masterDaoHelper.selectOne(sql, moMasParams);
                if (row2 != null) {
                    dataRow.addAll(row2);
                    if (row2.existsAndNotEmpty("team_code")) {
                        DataRow bsTeam = checkHelper.checkData("bs_team", row2, 9L);
                        dataRow.setString("team_code", bsTeam.getString("team_code"));
                        dataRow.setString("team_name", bsTeam.getString("team_name"));
                    }
                }
            }
            // Rejects an order without init_lbtype_code.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.INIT_LBTYPE_CODE_NOT_NULL)) {
                if (dataRow.notExistsOrIsEmpty("init_lbtype_code")) {
                    String msg = messageHelper.getAsFormat("bs.msg.2428", dataRow.getObject("mo_code"));
                    throw new BusinessException(msg);
                }
            }
            if (CoreUtils.bitIsSet(checkType, 32768L)) {
                //工单须存在SKU用量
                String sql = "select 1 from bs_mo " +
                        "left join ims_org on bs_mo.org_code = ims_org.org_code " +
                        "left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code " +
                        "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code " +
                        "left join bs_pl on bs_pl.org_code = bs_mo_sched.org_code and bs_pl.pl_code = bs_mo_sched.pl_code " +
                        "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code " +
                        "where exists( " +
                        "select 1 from bs_mn_opts x " +
                        "where bs_mo.org_code = x.org_code " +
                        "and bs_mo.mo_code = x.mn_code " +
                        "and case when x.sku_code is null or x.sku_code = '' then N'-' else x.sku_code end <> N'-' " +
                        "and x.sku_mn_qty>0 " +
                        ") " +
                        "and bs_mo.mo_code = :mo_code";
                Boolean flag = masterDaoHelper.hasData(sql, dataRow);
                BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("mes.msg.0103", dataRow.getString("mo_code")));
            }
            // Rejects phase types 2 and 3.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.PHASE_TYPE_NOT_SMT_NOT_IMS)) {
                if (2 == dataRow.getInt("phase_type")
                        || 3 == dataRow.getInt("phase_type")) {
                    String message = messageHelper.getAsFormat("bs.msg.1132",
                            dataRow.getString("mo_code"), dataRow.getString("phase_code"),
                            columnMapHelper.getColumnValueName("phase_type", dataRow.getInt("phase_type")));
                    throw new BusinessException(message);
                }
            }
            // Rejects mo_stat 5.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.MO_STAT_IS_NOT_STOP_WORK)) {
                BusinessAssertion.isFalse(dataRow.getInt("mo_stat") == 5, checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mo_stat"));
            }
            // 按工单生产数量与主物料用量计算子阶数量、总和数量，无主物料时为0
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_SON_NN_QTY_AND_TN_QTY)) {
                // Looks the order up again through checkHelper, with model bs_mo and check_type 1
                // and using params' org_code and mo_code, to read p_qty. Any failure in that
                // nested check propagates to the caller.
                DataRow moParams = DataRowImpl.create();
                moParams.setString("model_code", "bs_mo");
                moParams.setLong("check_type", 1);
                moParams.setString("org_code", params.getString("org_code"));
                moParams.setString("mo_code", params.getString("mo_code"));
                DataRow dsMoInfo = checkHelper.checkData(moParams);
                // The main-material line is matched by params' mtrl_code with is_main y, and only
                // the first row found is used.
                DataRow mnParam = DataRowImpl.create();
                mnParam.setString("mn_code", params.getString("mo_code"));
                mnParam.setString("org_code", params.getString("org_code"));
                mnParam.setString("mtrl_code", params.getString("mtrl_code"));
                String mnMtrlSql = "select \n" +
                        "org_code, \n" +
                        "mn_code, \n" +
                        "seq, \n" +
                        "mn_src_type, \n" +
                        "mtrl_code, \n" +
                        "dosage, \n" +
                        "nn_qty, \n" +
                        "tn_qty, \n" +
                        "nn_qty_s, \n" +
                        "tn_qty_s, \n" +
                        "is_main, \n" +
                        "main_code \n" +
                        "from bs_mn_mtrl \n" +
                        "where org_code = :org_code \n" +
                        "and mn_code = :mn_code \n" +
                        "and mtrl_code = :mtrl_code \n" +
                        "and is_main = 'y'";
                DataRow mnMtrlRow = masterDaoHelper.selectOne(mnMtrlSql, mnParam);
                if (mnMtrlRow != null) {
                    // Sets both nn_qty and tn_qty to p_qty times dosage and copies dosage. For
                    // example, p_qty 200 and dosage 2.5 give 500 for each quantity. Without a main
                    // line, all three values become zero.
                    BigDecimal dosage = mnMtrlRow.getNumeric("dosage");
                    // 根据生产数量、dosage 计算出子阶数量、总和数量
                    dataRow.setNumeric("nn_qty", NumberUtils.multiply(dsMoInfo.getNumeric("p_qty"), dosage));
                    dataRow.setNumeric("tn_qty", NumberUtils.multiply(dsMoInfo.getNumeric("p_qty"), dosage));
                    dataRow.setNumeric("dosage", dosage);
                } else {
                    dataRow.setNumeric("nn_qty", BigDecimal.ZERO);
                    dataRow.setNumeric("tn_qty", BigDecimal.ZERO);
                    dataRow.setNumeric("dosage", BigDecimal.ZERO);
                }
            }
            // Same lookup, but keyed by main_code instead of mtrl_code. The nested order check
            // runs only to validate the order and its result is discarded. Only dosage is written,
            // and it is zero when no main line matches.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_MAIN_CODE_DOSAGE)) {
                DataRow moParams = DataRowImpl.create();
                moParams.setString("model_code", "bs_mo");
                moParams.setLong("check_type", 1);
                moParams.setString("org_code", params.getString("org_code"));
                moParams.setString("mo_code", params.getString("mo_code"));
                checkHelper.checkData(moParams);
                DataRow mnParam = DataRowImpl.create();
                mnParam.setString("mn_code", params.getString("mo_code"));
                mnParam.setString("org_code", params.getString("org_code"));
                mnParam.setString("main_code", params.getString("main_code"));
                String mnMtrlSql = "select \n" +
                        "org_code, \n" +
                        "mn_code, \n" +
                        "seq, \n" +
                        "mn_src_type, \n" +
                        "mtrl_code, \n" +
                        "dosage, \n" +
                        "nn_qty, \n" +
                        "tn_qty, \n" +
                        "nn_qty_s, \n" +
                        "tn_qty_s, \n" +
                        "is_main, \n" +
                        "main_code \n" +
                        "from bs_mn_mtrl \n" +
                        "where org_code = :org_code \n" +
                        "and mn_code = :mn_code \n" +
                        "and main_code = :main_code \n" +
                        "and is_main = 'y'";
                DataRow mnMtrlRow = masterDaoHelper.selectOne(mnMtrlSql, mnParam);
                if (mnMtrlRow != null) {
                    BigDecimal dosage = mnMtrlRow.getNumeric("dosage");
                    dataRow.setNumeric("dosage", dosage);
                } else {
                    dataRow.setNumeric("dosage", BigDecimal.ZERO);
                }
            }
			// Runs before GET_MAS_MO_TPWP clears wc_code, so it compares the caller's wc_code with
			// the value merged from bs_mo_mas. A caller without wc_code skips it.
			if (CoreUtils.bitIsSet(checkType,BsCheckType.BsMo.WC_CODE_IS_EQ)) {
				checkWcCodeIsEq(params, dataRow);
        	}
			// Requires a receive line with uncmp_qty above 0 for this order in the caller's
			// receive document.
			if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.MO_EXISTS_MAS_RCV_MTRL)) {
            	checkMoExistsMasRcvMtrl(params, dataRow);
			}
			
			// wc_code is always cleared first. Without wp_code, or without a workstation row
			// carrying wc_code, the caller therefore gets null instead of the order-level value.
			// The lookup binds org_code and mo_code from params.
			if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_MAS_MO_TPWP)) {
				// 清空
				dataRow.setString("wc_code", null);
				if (params.existsAndNotEmpty("wp_code")) {
					String tpwpMasSql = "select bs_mo_tpwp_mas.* from  bs_mo_tpwp_mas\n" +
							"left join bs_mo_tpwp on bs_mo_tpwp_mas.mo_tpwp_id =bs_mo_tpwp.mo_tpwp_id \n" +
							"where bs_mo_tpwp.org_code =:org_code and bs_mo_tpwp.mo_code =:mo_code and bs_mo_tpwp.wp_code =:wp_code";
					DataRow tpwpMasData = masterDaoHelper.selectOne(tpwpMasSql,params);
					if (tpwpMasData != null && tpwpMasData.existsAndNotEmpty("wc_code")) {
						dataRow.setString("wc_code", tpwpMasData.getString("wc_code"));
					}
				}
			}
			
			// Rejects mtrl_mp_stat 0.
			if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.MTRL_MP_STAT_NOT_NOT)) {
            	BusinessAssertion.isFalse(dataRow.getInt("mtrl_mp_stat") == 0, checkHelper.getColumnStatNotOptMsg(dataRow, "mo_code", "mtrl_mp_stat"));
			}
			
			// Requires mo_code_t and wp_code_t. Passes when at least one material on this order's
			// positions also appears at workstation wp_code_t of order mo_code_t. For example,
			// material M in both orders' bs_mo_mtrlloc, with the target row at wp_code_t, is
			// enough.
			if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.SEC_MO_CODE_EXIST_MTRLLOC)) {
            	checkHelper.checkParams(params, new String[] {"mo_code_t", "wp_code_t"}, 3L);
				String srcMoCode = dataRow.getString("mo_code");
				String moCodeT = params.getString("mo_code_t");
				String wpCodeT = params.getString("wp_code_t");
				String sql = "select 1 from bs_mo_mtrlloc x where x.org_code=:org_code and x.mo_code=:mo_code\n" +
						" and exists(select 1 from bs_mo_mtrlloc x1 \n" +
						" where x1.org_code=:org_code and x1.mo_code=:mo_code_t and x1.wp_code=:wp_code_t and x.mtrl_code=x1.mtrl_code\n" +
						")";
				DataRow p = DataRowImpl.create();
				p.setObject("org_code", dataRow.getObject("org_code"));
				p.setObject("mo_code", srcMoCode);
				p.setObject("mo_code_t", moCodeT);
				p.setObject("wp_code_t", wpCodeT);
				Boolean hasData = masterDaoHelper.hasData(sql, p);
				BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("bs.msg.2648",srcMoCode , moCodeT, wpCodeT));
			}
			
			// Passes only when is_mtrlover is exactly n; a null or empty value fails.
			if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.IS_MTRLOVER_NOT)) {
                BusinessAssertion.isTrue("n".equals(dataRow.getString("is_mtrlover")), messageHelper.getAsFormat("mes.msg.1855",dataRow.getString("mo_code")));
			}

			// The reverse of the is_prochk n checks above: this one throws when is_prochk is y.
			if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.IS_PROCHK_IS_FALSE)) {
				if ("y".equals(dataRow.getString("is_prochk"))) {
					String msg = messageHelper.getAsFormat("bs.msg.0751", dataRow.getObject("mo_code"));
					throw new BusinessException(msg);
				}
			}
			
			// Overwrites pbdate and pedate, first merged from bs_mo_sched, with the values
			// checkHelper returns for bs_mo_sched keyed by this dataRow. When that lookup returns
			// null, the merged values stay.
			if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.GET_BS_MO_SCHED)) {
				DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", dataRow, 0L);
			if (dsMoSched != null) {
					dataRow.setObject("pbdate", dsMoSched.getObject("pbdate"));
					dataRow.setObject("pedate", dsMoSched.getObject("pedate"));
				}
			}

            // Needs swh_dev_code in params.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.LPN_LOC_EXISTS_MO)) {
                checkBsMnLpnLocExistsMo(params, dataRow);
            }

            // Skipped when phase_type is empty; otherwise checkHelper.checkStat tests phase_type
            // against 4 and reports by mo_code.
            if (CoreUtils.bitIsSet(checkType, BsCheckType.BsMo.BS_MO_PHASE_IS_PCB)) {
                if (dataRow != null && dataRow.existsAndNotEmpty("phase_type")) {
                    checkHelper.checkStat(dataRow, "mo_code", "phase_type", 4);
                }
            }
        }
    }

    /**
     * 判断lpn作业位置是否存在工单
     */
    private void checkBsMnLpnLocExistsMo(DataRow params, DataRow dataRow) {
        // Passes when an LPN of this order sits at an online location belonging to the given
        // swh_dev_code, with lpn_mp_stat 1, 4 or 6 and mn_out_date between 360 days ago and
        // tomorrow. swh_dev_code is validated first; org_code and mo_code come from the loaded
        // order.
        checkHelper.checkParams(params, new String[] {"swh_dev_code"}, 7L);
        String swhDevCode = params.getString("swh_dev_code");
        String orgCode = dataRow.getString("org_code");
        String moCode = dataRow.getString("mo_code");
        String sql = "select 1 from bs_mn_lpn x \n" +
                "  inner join bs_mn_lpn_loc y on x.mn_inc=y.mn_inc \n" +
                "  inner join bs_online_mtrlloc z on y.org_code=z.org_code and y.onlineloc_code=z.onlineloc_code \n" +
                "  where x.lpn_mp_stat in (1,4,6) \n" +
                "  and x.mn_out_date between :ayear_ago and :tomorrow \n" +
                "  and z.swh_dev_code=:swh_dev_code \n" +
                "  and x.org_code=:org_code and x.mn_code=:mo_code \n";
        DataRow p = DataRowImpl.create();
        p.setObject("swh_dev_code", swhDevCode);
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // Both bounds are computed from getServerDateTime: 360 days back and one day ahead.
        p.setObject("ayear_ago",CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),360) );
        p.setObject("tomorrow",CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1) );
        Boolean hasData = masterDaoHelper.hasData(sql, p);
        if (!hasData) {
            String errMsg = messageHelper.getAsFormat("mes.msg.2640", swhDevCode, moCode);
            throw new BusinessException(errMsg);
        }
    }

    /**
     * @description：获取工单工站的下达条码数上下限
     */
    private void getMoWpDtsrcDpart(DataRow params, DataRow dataRow) {
        // Without wp_code nothing is written, not even the getMoWpDpart fallback.
        if(params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        String sql = "select lbwp_dpart_dtsrc,lbwp_max_dpart,lbwp_min_dpart,global_id \n" +
                " from bs_mo_tpwp \n" +
                " where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code ";
        // Only org_code, mo_code and wp_code are copied, so no other caller key reaches the query.
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        DataTable dts = masterDaoHelper.select(sql, t);
        if (dts.isNotEmpty()) {
            DataRow hd = dts.get(0);
            // When lbwp_dpart_dtsrc is 2, the limits come from the order's workstation row, each
            // defaulting to 0 when empty; for example, min 5 and an empty max give 5 and 0. Any
            // other source value, or no workstation row at all, falls back to getMoWpDpart.
            if (hd.existsAndNotEmpty("lbwp_dpart_dtsrc") && 2 == hd.getInt("lbwp_dpart_dtsrc")) {
                if( hd.existsAndNotEmpty("lbwp_min_dpart")) {
                    dataRow.setObject("lbwp_min_dpart", hd.getObject("lbwp_min_dpart"));
                } else {
                    dataRow.setObject("lbwp_min_dpart", 0);
                }
                if ( hd.existsAndNotEmpty("lbwp_max_dpart")) {
                    dataRow.setObject("lbwp_max_dpart", hd.getObject("lbwp_max_dpart"));
                } else {
                    dataRow.setObject("lbwp_max_dpart", 0);
                }
            } else {
                getMoWpDpart(params, dataRow);
            }
        } else {
            getMoWpDpart(params, dataRow);
        }
    }
    /**
     * @description：工单已存在于mas_mo_grace时报错
     */
    private void ckIsNotEqMoGrace(DataRow params, DataRow dataRow) {
        // Asks checkHelper for model mas_mo_grace with check_type 0 and throws when a row comes
        // back, meaning the order is already recorded there. The message shows the mo_code caption
        // and value taken from params.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_mo_grace");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 0l);
        DataRow mo = checkHelper.checkData(in);
        if(null != mo) {
            String msg = messageHelper.getAsFormat("mas.msg.2135",
                    checkHelper.getColumnNameAndValue(params, "mo_code"));
            throw new BusinessException(msg);
        }
    }
    /**
     * @description：工单勾选中的工站是否存在工单工站资料表中，不存在报错
     */
    private void ckIsWpExistsMoTpwp(DataRow params, DataRow dataRow) {
        // Skipped without any message unless org_code, mo_code and wp_code are all given.
        if(params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code")) {
           return;
        }
        String sql = "select 1 from bs_mo_tpwp where bs_mo_tpwp.org_code=:org_code  and \n" +
                "bs_mo_tpwp.mo_code=:mo_code  and bs_mo_tpwp.wp_code =:wp_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        if (!masterDaoHelper.hasData(sql, temp)) {
            String msg = messageHelper.getAsFormat("bs.msg.2027", params.getString("wp_code"), params.getString("mo_code"));
            throw new BusinessException(msg);
        }
    }
    /**
     * @description：工单存在未完成的设备调拨时报错
     */
    private void ckIsSruseSmtDevTfLine(DataRow params, DataRow dataRow) {
        // Passes when no smt_dev_tf row targets the order through mo_code_t with dev_tf_stat below
        // 3. For example, a transfer in state 2 makes it fail, while one in state 3 does not. A
        // mo_code that is not in bs_mo also fails.
        if(params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        String sql = "select 1 from (\n" +
                " select mo_code,org_code from bs_mo where 1=1 and not exists \n" +
                " (select 1 from smt_dev_tf x where x.org_code=bs_mo.org_code\n" +
                " and x.mo_code_t=bs_mo.mo_code and x.dev_tf_stat<3))\n" +
                " mo where \n" +
                " mo_code =:mo_code and org_code=:org_code";
        if (!masterDaoHelper.hasData(sql, params)) {
            String msg = messageHelper.getAsFormat("smt.msg.0940", dataRow.getString("mo_code"));
            throw new BusinessException(msg);
        }
    }
    private void checkMoExistsMasRcvMtrl(DataRow params,DataRow dataRow) {
    	// Copies org_code, store_code, rcv_code, rcv_by and mg_type_lpn from params, and binds
    	// both mo_code and mn_code to the loaded order. The query grows with each optional filter,
    	// and errorColumnList collects the same column names, so the message shows exactly the
    	// values that were applied.
    	DataRow queryParams = BsUtils.deepCopyColumnValueRow(params,"org_code","store_code","rcv_code","rcv_by","mg_type_lpn");
        queryParams.setString("mo_code", dataRow.getString("mo_code"));
        queryParams.setString("mn_code", dataRow.getString("mo_code"));
		List<String> errorColumnList = new ArrayList<String>(16);
		errorColumnList.add("mo_code");
		StringBuilder querySql = new StringBuilder( );
		querySql.append(" select * from mas_rcv_mtrl b \n");
		querySql.append(" left join bs_mtrl c on b.mtrl_code = c.mtrl_code and b.org_code = c.org_code \n");
		querySql.append(" where b.rcv_code = :rcv_code\n");
		querySql.append(" and b.org_code = :org_code \n");
		querySql.append(" and b.uncmp_qty > 0 \n");
		querySql.append(" and b.mo_code=:mo_code \n");
		// A given store_code is first validated through checkHelper as a bs_store; receive lines
		// with no store_code match it as well.
		if (queryParams.existsAndNotEmpty("store_code")) {
			errorColumnList.add("store_code");
			this.checkHelper.checkData("bs_store", queryParams, 2097153L);
			querySql.append(" and (b.store_code =:store_code or  b.store_code is null)\n");
		}
		if (queryParams.existsAndNotEmpty("rcv_by")) {
			errorColumnList.add("rcv_by");
			querySql.append("and b.rcv_by=:rcv_by \n");
		}
		// mg_type_lpn only acts as a switch: any non-empty value restricts to mg_type 1, otherwise
		// mg_type 1 is excluded. A line whose material is missing from bs_mtrl leaves c.mg_type
		// null and is excluded in both cases.
		if (queryParams.existsAndNotEmpty("mg_type_lpn")) {
			querySql.append("and c.mg_type = 1 \n");
		}
		else {
			querySql.append("and c.mg_type <> 1 \n");
		}
		boolean existFlag = this.masterDaoHelper.hasData(querySql.toString(), queryParams);
		if (!existFlag) {
			String columnMsg = this.checkHelper.getColumnNameAndValue(queryParams, errorColumnList.toArray(new String[0]));
			throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.1118", columnMsg, params.getString("rcv_code")));
		}
    }
    /**
     * @description：SMT工单无站位表且首件未确认时报错
     */
    private void ckIsSruseProchkSmt(DataRow params, DataRow dataRow) {
        // Throws only when all three conditions hold: the order has no bs_mo_mtrlloc row,
        // phase_type is 2, and is_prochk is n. The position query runs first, even for other phase
        // types.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        String sql = "select 1 from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code";
        if (!masterDaoHelper.hasData(sql, params) &&
                2 == dataRow.getInt("phase_type") && "n".equals(dataRow.getString("is_prochk"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0354", messageHelper.getColumn("mo_code"), dataRow.getObject("mo_code"));
            throw new BusinessException(msg);
        }
    }
    /**
     * @description：工单调拨信息的工单状态验证
     */
    private void ckIsSruseSmtDevTf(DataRow params, DataRow dataRow) {
        // Requires org_code, mo_code and pl_code in params. The query is bound from params and
        // decides from mo_stat and transfers with dev_tf_stat 2 on that pl_code. On failure, the
        // message shows the display name of the order's mo_stat.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "pl_code"}, 3L);
        String sql = "select 1 from (\n" +
                " select mo_code,org_code from bs_mo where bs_mo.mo_stat in (2,3) or bs_mo.mo_stat = 1 \n" +
                "and exists(select 1 from smt_dev_tf x where x.org_code=:org_code\n" +
                "and x.pl_code=:pl_code and x.dev_tf_stat=2 and bs_mo.mo_code=x.mo_code_t))\n" +
                " mo where \n" +
                " mo_code =:mo_code and org_code=:org_code ";
        if (!this.masterDaoHelper.hasData(sql, params)) {
            String value = this.columnMapHelper.getColumnValueName("mo_stat", dataRow.getInt("mo_stat"));
            String msg = this.messageHelper.getAsFormat("mes.msg.0357", messageHelper.getColumn("mo_code"), dataRow.getString("mo_code"), value);
            throw new BusinessException(msg);
        }
    }
    /**
     * @description：获取工单工站的绑定信息acc_mo_wp_bindaccs
     */
    private void getAccMoWpBindAcc(DataRow params, DataRow dataRow) {
        // Skipped without mo_code or wp_code. Otherwise it checks bs_wp through checkHelper with a
        // fixed check_type and copies acc_mo_wp_bindaccs from the result.
        if(params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        long checkTypeLong = 4503599627370505L;
        DataRow bsWpDataRow = this.checkHelper.checkData("bs_wp", params, checkTypeLong);
        dataRow.setObject("acc_mo_wp_bindaccs", bsWpDataRow.getObject("acc_mo_wp_bindaccs"));
    }
    /**
     * @description：按工序参数计算工单最大数量mo_prm_max_qty
     */
    private void getMoPrmQty(DataRow params, DataRow dataRow) {
        // Writes the maximum order quantity computed by getMaxLbStdqty as mo_prm_max_qty.
        BigDecimal maxLbStdqty = getMaxLbStdqty(dataRow);
        dataRow.setObject("mo_prm_max_qty", maxLbStdqty);
    }

    private BigDecimal getMaxLbStdqty(DataRow moData) {
        // org_code and p_qty must be present. Mode mesp0097 selects the formula; mesp0098 is added
        // as an absolute amount and mesp0099 is a percentage. With p_qty 1000, mesp0098 50 and
        // mesp0099 10: mode 1 gives 1000, mode 2 gives 1050, mode 3 gives 1000 + 1000 × 0.1 =
        // 1100, and mode 4 gives the larger of 1050 and 1100, which is 1100.
        this.checkHelper.checkDataRow(moData, "org_code", 5L);
        this.checkHelper.checkDataRow(moData, "p_qty", 5L);
        BigDecimal pQty = moData.getNumeric("p_qty");
        String orgCode = moData.getString("org_code");
        String phaseCode = moData.getString("phase_code");
        int mes97 = this.bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0097", true);
        // Mode 0 returns DbConstants.INT64_MAX_VALUE before mesp0098 and mesp0099 are read.
        if (0 == mes97) {
            return DbConstants.INT64_MAX_VALUE;
        }
        BigDecimal mes98 = this.bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0098", true);
        BigDecimal mes99 = this.bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0099", true);
        // mesp0099 is divided by 100, so a stored 10 becomes the factor 0.1.
        mes99 = NumberUtils.divide(mes99, 100);
        if (1 == mes97) {
            return pQty;
        }
        if (2 == mes97) {
            return NumberUtils.add(mes98, pQty);
        }
        if (3 == mes97) {
            return NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
        }
        if (4 == mes97) {
            return NumberUtils.greater(NumberUtils.add(pQty, mes98), NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99))) ? NumberUtils.add(pQty, mes98) : NumberUtils.add(pQty, NumberUtils.multiply(pQty, mes99));
        }
        // Any other mode value falls back to p_qty, the same result as mode 1.
        return pQty;
    }
    /**
     * @description：工单工站已绑定的规则
     */
    private void getAccMoWpLbrule(DataRow params, DataRow dataRow) {
        // Skipped without wp_code or mo_code.
        if(params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        String sql = "select a.global_id,a.olbrule_code from bs_mo_lb_stdacc a \n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and b.mo_tpwp_id = a.mo_tpwp_id\n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and b.wp_code =:wp_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            return;
        }

        // Copies the first non-empty olbrule_code, in result order, as acc_mo_wp_olbrule_code.
        // Rows without one are passed over, and when none has one nothing is written.
        for (DataRowImpl d : dts.getRows()) {
            if (d.existsAndNotEmpty("olbrule_code")) {
                dataRow.setObject("acc_mo_wp_olbrule_code", d.getObject("olbrule_code"));
                break;
            }
        }
    }
    /**
     * @description：工步只对应一个工单工站时返回该工站
     */
    private void getInvestMoWuWp(DataRow params, DataRow dataRow) {
        // Finds the order's workstations that have a bs_mo_prog_wp row for the given wu_code.
        if(params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wu_code")) {
            return;
        }
        String sql = "select a.global_id,a.wp_code,c.wp_name from bs_mo_tpwp a \n" +
                "left join bs_wp c on a.org_code=c.org_code and a.wp_code=c.wp_code  \n" +
                "where a.mo_code =:mo_code and a.org_code =:org_code \n" +
                "and exists (select 1 from bs_mo_prog_wp b \n" +
                "where a.org_code= b.org_code and a.mo_code= b.mo_code and a.mo_tpwp_id= b.mo_tpwp_id and \n" +
                "b.wu_code =:wu_code)";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wu_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            return;
        }
        // Sets invest_mo_wu_wp_code and invest_mo_wu_wp_name only for a single match; two or more
        // matches leave both keys unset, as does no match.
        if (dts.size() == 1) {
            dataRow.setString("invest_mo_wu_wp_code", dts.get(0).getString("wp_code"));
            dataRow.setString("invest_mo_wu_wp_name", dts.get(0).getString("wp_name"));
        }
    }
    /**
     * @description：根据工单与其工站获取工站绑定规则
     */
    private void getAccMoWpOlbrule(DataRow params, DataRow dataRow) {
        if(params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        // Delegates to checkHelper for model bs_wp with a fixed check_type, and copies
        // mo_wp_olbrule_temp_rules only when the result has it.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setString("wp_code", params.getString("wp_code"));
        in.setLong("check_type", 281474976710657L);
        DataRow dataRow2 = checkHelper.checkData(in);
        if(dataRow2.existsAndNotEmpty("mo_wp_olbrule_temp_rules")) {
            dataRow.setObject("mo_wp_olbrule_temp_rules", dataRow2.getObject("mo_wp_olbrule_temp_rules"));
        }
    }
    /**
     * @description：获取工单工站的lb_stdqty
     */
    private void getMoWpLbStdQty(DataRow params, DataRow dataRow) {
        if(params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        // Unlike the other getters, a missing workstation row throws bs.msg.2027 instead of
        // returning quietly. Otherwise the first row's lb_stdqty becomes mo_wp_lb_stdqty.
        String sql = "select global_id,lb_stdqty  from bs_mo_tpwp where org_code =:org_code and mo_code=:mo_code and wp_code =:wp_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            String msg = messageHelper.getAsFormat("bs.msg.2027", params.getString("wp_code"), params.getString("mo_code"));
            throw new BusinessException(msg);
        }
        dataRow.setObject("mo_wp_lb_stdqty", dts.get(0).getObject("lb_stdqty"));
    }
    /**
     * @description：工单与线别是否有排产信息
     */
    private void checkMoPlSched(DataRow params, DataRow dataRow) {
        // Skipped without mo_code or pl_code; otherwise a bs_mo_sched row for exactly that order
        // and line must exist.
        if(params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("pl_code")) {
            return;
        }
        String sql = "select 1 from bs_mo_sched where org_code =:org_code and mo_code =:mo_code and pl_code =:pl_code";
        if (masterDaoHelper.hasData(sql, params)) {
            return;
        }
        String valus = checkHelper.getColumnNameAndValue(params, new String[]{"mo_code", "pl_code"});
        String msg = messageHelper.getAsFormat("bs.msg.2575", valus);

        throw new BusinessException(msg);
    }
    /**
     * @description：获取工单工站下未调拨的标签
     */
    private void getRevokeMoWpLbs(DataRow params, DataRow dataRow) {
        if(params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        // Selects the order's labels at the given workstation whose is_tf_lb is n. The where
        // condition on b.wp_code makes the left join behave like an inner join.
        String sql = "select a.global_id, a.org_code, a.mo_code, a.lb_code, a.lb_qty, a.init_lb_qty,\n" +
                "a.sku_code, a.lbtype_code, a.lb_grp, a.tmp_lb_grp, a.mo_tpwp_id, a.dev_code,\n" +
                "a.wu_code, a.lbwp_pbdate, a.lbwp_pedate, a.wp_rs, a.ng_judge_type,\n" +
                "a.next_mo_tpwp_id, a.is_tf_lb, a.new_lbtype_code, a.new_lb_code, a.src_lb_code,\n" +
                "a.org_lb_code, a.src_mo_code, a.src_lb_type, a.is_split_lb, a.wp_rp_qty,\n" +
                "a.wp_mj_qty, a.wp_sp_qty, a.wp_rw_qty, a.wp_pt_qty, a.cur_wvalue, a.et_side,\n" +
                "a.track_num, a.lpn_id, a.lpn, a.lb_grp_user, a.lb_grp_date, a.lbwp_id,\n" +
                "a.bat_lbwp_id, a.rma_code, a.is_wp_cmp, a.is_chg_lb, a.chg_mo_code, a.chglb_user,\n" +
                "a.chglb_date, a.is_print, a.print_user, a.print_date, a.print_times, a.is_sdcl,\n" +
                "a.sd_cl_user, a.sd_cl_date, a.is_cpx_pack, a.pallet_code, a.rework_tp_code,\n" +
                "a.remark, a.created_by, a.created_date, a.updated_by, a.updated_date \n" +
                "from mes_mo_lb a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code\n" +
                "and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                "where a.org_code = :org_code and a.mo_code =:mo_code and b.wp_code =:wp_code and a.is_tf_lb = 'n'";


        DataTable dts = masterDaoHelper.select(sql, params);
        if (dts.isEmpty()) {
            return;
        }
        // Stores the whole table as revoke_lbs; with no rows the key is not set at all.
        dataRow.setObject("revoke_lbs", dts);
    }
    /**
     * @description：获取工单工站的调拨数据results
     */
    private void getMoWpTfDatas(DataRow params, DataRow dataRow) {
        if(params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code") ||params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        // Asks checkHelper for model bs_wp with a fixed check_type. It always sets results, using
        // an empty DataTable when the nested result has none, so the caller can iterate without a
        // null test.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setString("wp_code", params.getString("wp_code"));
        in.setLong("check_type", 17592186044417L);
        DataRow dataRowTemp = checkHelper.checkData(in);
        if (dataRowTemp.notExistsOrIsEmpty("results")) {
            dataRow.setObject("results",new DataTable());
        } else {
            dataRow.setObject("results",dataRowTemp.getObject("results"));
        }
    }
    /**
     * @description：获取是否批量执行工单,返给参数:is_bat_exec_mo
     */
    private void getMoWpBatExec(DataRow params, DataRow dataRow) {
        if(params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code") ||params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        // Returns the first workstation row's is_bat_exec as is_bat_exec_mo; when there is no row,
        // the key stays unset.
        String sql ="select global_id,org_code,mo_code,wp_code,is_bat_exec from bs_mo_tpwp \n"+
                "where org_code = :org_code and mo_code =:mo_code and wp_code =:wp_code ";
        DataTable dts = masterDaoHelper.select(sql, params);
        if (dts.isEmpty()) {
            return;
        }
        dataRow.setObject("is_bat_exec_mo",dts.get(0).getObject("is_bat_exec"));
    }

    /**
     * @description：按工站参数或工序参数mesp0086/mesp0087返回下达条码数上下限
     */
    private void getMoWpDpart(DataRow params, DataRow dataRow) {
        if(params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code") ||params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        // The lookup row copies all params and adds the loaded order's prod_code, because
        // bs_wpparm is keyed by product and workstation.
        DataRow temp = new DataRowImpl();
        temp.addAll(params);
        temp.setObject("prod_code", dataRow.getString("prod_code"));
        // Picks the limits in this order. No bs_wpparm rows: use phase parameters mesp0086 and
        // mesp0087. No bs_mo_tp row: use the first wpparm row. Otherwise prefer the row whose
        // tp_code equals the order's, then a row with an empty tp_code, and finally the phase
        // parameters again.
        DataTable wpparmDatas = getMoWpDpartWpparm(temp);
        if (wpparmDatas.isEmpty()) {
            // In this branch a null phase parameter leaves its key untouched, whereas the final
            // fallback below writes 0 instead.
            BigDecimal lbwpMinDpart = bsPhasePrmService.getNumeric(dataRow.getString("org_code"),
                    dataRow.getString("phase_code"), "mesp0086", false);
            BigDecimal lbwpMaxDpart = bsPhasePrmService.getNumeric(dataRow.getString("org_code"),
                    dataRow.getString("phase_code"), "mesp0087", false);
            if (null != lbwpMinDpart) {
                dataRow.setObject("lbwp_min_dpart", lbwpMinDpart);
            }
            if (null != lbwpMaxDpart) {
                dataRow.setObject("lbwp_max_dpart", lbwpMaxDpart);
            }
            return;
        }
        DataRow moTpData = getMoWpDpartTp(params);
        if (null == moTpData) {
            // addAll merges the whole wpparm row, so global_id and tp_code land in dataRow along
            // with both limits.
            dataRow.addAll(wpparmDatas.get(0));
            return;
        }

        String tpCode = moTpData.getString("tp_code");
        // Example: wpparm rows with tp_code T1 and with an empty tp_code, and an order tp_code of
        // T2. No row has T2, so the empty-tp_code row is merged.
        List<DataRowImpl> collect = wpparmDatas.stream().filter(b -> tpCode.equals(b.getString("tp_code"))).collect(Collectors.toList());
        if (!collect.isEmpty()) {
            dataRow.addAll(collect.get(0));
            return;
        }

        List<DataRowImpl> collect1 = wpparmDatas.stream().filter(b -> b.notExistsOrIsEmpty("tp_code")).collect(Collectors.toList());
        if (collect1.isEmpty()) {
            BigDecimal lbwpMinDpart = bsPhasePrmService.getNumeric(dataRow.getString("org_code"),
                    dataRow.getString("phase_code"), "mesp0086", false);
            BigDecimal lbwpMaxDpart = bsPhasePrmService.getNumeric(dataRow.getString("org_code"),
                    dataRow.getString("phase_code"), "mesp0087", false);
            if (null != lbwpMinDpart) {
                dataRow.setObject("lbwp_min_dpart", lbwpMinDpart);
            }else {
                dataRow.setObject("lbwp_min_dpart", 0);
            }
            if (null != lbwpMaxDpart) {
                dataRow.setObject("lbwp_max_dpart", lbwpMaxDpart);
            }else {
                dataRow.setObject("lbwp_max_dpart", 0);
            }
        }else {
            dataRow.addAll(collect1.get(0));
        }
    }

    private DataTable getMoWpDpartWpparm(DataRow temp) {
        // Returns every bs_wpparm row for the product and workstation, whatever its tp_code, so
        // getMoWpDpart can choose among them.
        String sql = "select global_id,lbwp_max_dpart,lbwp_min_dpart,tp_code  from bs_wpparm \n"+
                "where org_code =:org_code and prod_code=:prod_code \n " +
                "and wp_code=:wp_code ";
        DataTable info = masterDaoHelper.select(sql, temp);
        return info;
    }

    private DataRow getMoWpDpartTp(DataRow params) {
        // Returns the order's bs_mo_tp row, or null when it has none.
        String sql = "select global_id,tp_code from bs_mo_tp where org_code =:org_code and mo_code =:mo_code ";
        DataRow info = masterDaoHelper.selectOne(sql, params);
        return info;
    }
    //进站点为1时报错
    private void checkNotneedIncludePos(DataRow dataRow) {
        int includePos = dataRow.getInt("include_pos");
        if (1 == includePos) {
            String msg = messageHelper.getAsFormat("bs.msg.0899", dataRow.getString("mo_code"));
            throw new BusinessException(msg);
        }
    }

    private void checkExistsLdStatData(DataRow params, DataRow dataRow) {
        // Binds only org_code and mo_code from params, plus a date 180 days back. Passes when a
        // loading record with ld_stat 1 for an mg_type 2 or 3 material exists since that date;
        // otherwise it asserts with mes.msg.0497.
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code"});
        selectParams.setObject("date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
        String sql = "select 1 from mes_mo_mtrl_ld x \n" +
                "inner join bs_mtrl y on x.org_code=y.org_code \n" +
                "and x.mtrl_code=y.mtrl_code and y.mg_type in(2,3) where x.org_code = :org_code\n" +
                "and x.mo_code =:mo_code and x.ld_stat=1 and x.ld_date>=:date";
        Boolean hasData = this.masterDaoHelper.hasData(sql, selectParams);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.0497", dataRow.getString("mo_code")));
    }
    //传入线别与工单排产线别不一致时报错
    private void checkIsPlMoSched(DataRow params, DataRow dataRow) {
        // StringUtils.equals treats two nulls as equal, so an unscheduled order checked without a
        // pl_code passes.
        String plCode = params.getString("pl_code");
        if (!StringUtils.equals(plCode,dataRow.getString("pl_code"))) {
            String val1 = checkHelper.getColumnNameAndValue(dataRow, new String[]{"mo_code", "pl_code"});
            String msg = messageHelper.getAsFormat("mes.msg.0040", val1);
            throw new BusinessException(msg);
        }
    }

    private void getMoWpList(DataRow params,DataRow dataRow) {
        // mt_temp and pt_temp list the workstations that have bs_mo_mn_mtool or bs_mo_mn_post rows
        // for the order. al_temp unions them, so only workstations with either kind of row are
        // reported.
        String sql = "with mt_temp as (select wp_code from bs_mo_mn_mtool where org_code=:org_code and mo_code=:mo_code group by wp_code),\n" +
                "pt_temp as (select wp_code from bs_mo_mn_post where org_code=:org_code and mo_code=:mo_code group by wp_code),\n" +
                "al_temp as (select wp_code from mt_temp union all select wp_code from pt_temp)\n"+
                " select t.mo_tpwp_id,w.wp_code,w.wp_name,\n";
        // wp_mtldo_stat is n when the sum of wp_mtld_stat over the workstation's progress rows
        // equals ten times their count, as when every row holds 10, and y otherwise.
        // wp_pstldo_stat does the same for wp_pstld_stat. For example, rows holding 10 and 0 sum
        // to 10 rather than 20, giving y.
        sql+=" case when sum(p.wp_mtld_stat) = count(1)*10 then 'n' else 'y' end wp_mtldo_stat,\n"+
                " case when sum(p.wp_pstld_stat) = count(1)*10 then 'n' else 'y' end wp_pstldo_stat,\n"+
                " case when exists (select 1 from mt_temp where w.wp_code =mt_temp.wp_code ) then 'y' else 'n' end has_mn_mtool,\n"+
                " case when exists (select 1 from pt_temp where w.wp_code =pt_temp.wp_code ) then 'y' else 'n' end has_mn_post\n"+
                " from bs_mo_tpwp t \n"+
                " left join vi_updated_name v1 on t.updated_by = v1.user_code\n"+
                " left join bs_wp w on  w.org_code =t.org_code  and w.wp_code = t.wp_code\n"+
                " inner join bs_mo_prog_wp p on p.mo_tpwp_id = t.mo_tpwp_id and p.tf_date is null \n"+
                " where t.org_code=:org_code and t.mo_code=:mo_code and t.is_ngdeal_wp = 'n' and p.is_cancel= 'n' \n";
        // Progress rows must have a null tf_date and is_cancel n, and workstations whose
        // is_ngdeal_wp is not n are left out.
        sql += "and p.is_cancel = 'n' and exists (select 1 from al_temp where al_temp.wp_code=t.wp_code )\n";
        sql+="group by t.mo_tpwp_id,w.wp_code,w.wp_name";
        // Always stores the result, possibly empty, as mtool_post_result.
        DataTable dts = this.masterDaoHelper.select(sql,params);
        dataRow.setObject("mtool_post_result",dts);
    }

    private void checkIsMoStdacc(DataRow params) {

        // Passes when the order has at least one bs_mo_lb_stdacc row.
        String sql = "select 1 from bs_mo where \n" +
                "exists (select 1 from bs_mo_lb_stdacc a where bs_mo.org_code=a.org_code \n" +
                "and a.mo_code = bs_mo.mo_code) and org_code =:org_code and mo_code =:mo_code ";
        if(!masterDaoHelper.hasData(sql,params)) {
            String msg = messageHelper.getAsFormat("bs.msg.2556", params.getString("mo_code"));
            throw new BusinessException(msg);
        }
    }
    //获取bs_mo_tp的tpstru_info
    private void getTpstruInfoMoTp(DataRow params,DataRow dataRow) {

        String sql ="select global_id,tpstru_info from bs_mo_tp where org_code =:org_code and mo_code =:mo_code ";

        DataRow info = masterDaoHelper.selectOne(sql, params);
        // Without a bs_mo_tp row, tpstru_info is left unset.
        if(null == info) {
            return;
        }
        dataRow.setObject("tpstru_info",info.getObject("tpstru_info"));
    }
    //判断传参的工单，工步是否在bs_mo_prog_wp，判断失败提示：bs.msg.2546
    private void checkIsProgWpWu(DataRow params) {

        checkHelper.checkParams(params, new String[]{
                "org_code",
                "mo_code",
                "wu_code"}, 3L);
        // org_code, mo_code and wu_code are all validated before the query, and all three appear
        // in the message.
        String sql ="select 1 from \n"+
                "bs_mo_prog_wp \n"+
                " where org_code = :org_code  and mo_code =:mo_code and wu_code =:wu_code ";
        if(!masterDaoHelper.hasData(sql, params)) {
            String msg = messageHelper.getAsFormat("bs.msg.2546", checkHelper.getColumnNameAndValue(params,
                    new String[]{
                            "org_code",
                            "mo_code",
                            "wu_code"}));
            throw new BusinessException(msg);
        }
    }

    private void ckIsMoMtrlLocMtrlSpcl(DataRow params, DataRow dataRow) {

        // Requires a position on the order whose material has mtrl_spcl 2 or 3.
        checkHelper.checkParams(params, new String[]{
                "org_code",
                "mo_code"}, 3L);
        String sql =" select 1 from bs_mo_mtrlloc a \n" +
                " inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n"+
                " where a.org_code=:org_code and a.mo_code=:mo_code and b.mtrl_spcl in (2,3)";
        if(!masterDaoHelper.hasData(sql, params)) {
            String msg = messageHelper.getAsFormat("mes.msg.0387", params.getObject("mo_code"));
            throw new BusinessException(msg);
        }
    }

    private void ckIsMoMtrlLoc(DataRow params) {
        // Requires any bs_mo_mtrlloc row for the order.
        checkHelper.checkParams(params, new String[]{
                "org_code",
                "mo_code"}, 3L);
        String sql ="select 1 from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code";
        if(!masterDaoHelper.hasData(sql, params)) {
            String msg = messageHelper.getAsFormat("mes.msg.0386", params.getObject("mo_code"));
            throw new BusinessException(msg);
        }
    }
    /**
     * 根据工单判断是否执行退料操作
     */
    private void backMtrlCheckByMo(DataRow params) {
        // Runs one base query and then re-runs it twice, each time with an extra appended
        // condition, so a failure names the first condition that no longer matches. First the
        // order must be open, not cancelled and allowed by wmsp0037; then it must not be
        // phase_type 3; then it must have a matching LPN inside the date window.
        checkHelper.checkParams(params, new String[] {"org_code", "mo_code"}, 3L);
        String moCode = params.getString("mo_code");

        // 退料前后时限
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),  180)); // 180 天前
        // Both dates are written into the caller's params, which therefore keeps them after the
        // check.
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),  1)); // 明天

        // tmp_prm pivots each phase's wmsp0037 value into one row. The final CASE accepts a phase
        // with no such parameter row, or whose value contains 1 (for example '1' or '1,2'), and
        // rejects a value such as '2'.
        String sql = "with tmp_prm as (\n" +
                "  select phase_code,  \n" +
                "    max(case when phase_prm_code='wmsp0037' then phase_prm_value else null end) wmsp0037\n" +
                "  from bs_phase_prm \n" +
                "  where org_code=:org_code \n" +
                "    and phase_prm_code in('wmsp0037') \n" +
                "  group by phase_code\n" +
                ")\n" +
                "select a.* \n" +
                "from bs_mo a \n" +
                "  left join tmp_prm b on a.phase_code=b.phase_code \n" +
                "  left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "where a.org_code = :org_code\n" +
                " and a.mo_code = :mo_code \n" +
                " and a.is_cancel = 'n'\n" +
                " and a.is_over = 'n'\n" +
                " and 1=case when b.phase_code is null or b.wmsp0037 like '%1%' then 1 else 0 end ";
        if (!masterDaoHelper.hasData(sql, params)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1128", messageHelper.getColumn("mo_code"), moCode));
        }
        // Appended to a query that has already passed, so a failure at this step can only come
        // from phase_type 3.
        sql += " and c.phase_type <> 3 ";
        if (!masterDaoHelper.hasData(sql, params)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1954",moCode,columnMapHelper.getColumnValueName("phase_type", 3)));
        }
        // Requires an LPN for the order with lpn_out_stat 1, lpn_mp_stat 1, 2, 3, 4 or 6, and
        // mn_out_date inside the window.
        sql += " and exists(select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.mo_code=x.mn_code and x.lpn_mp_stat in (1,2,3,4,6) and  x.lpn_out_stat=1 and x.mn_out_date between :before_date and :after_date)";
        if (!masterDaoHelper.hasData(sql, params)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1129",moCode));
        }
    }

    /**
     * 根据工单判断是否执行出库取消操作
     */
    private void outStoreCancelMtrlCheckByMo(DataRow params) {
        // Same three-stage check as backMtrlCheckByMo. Only the last stage differs: it requires
        // lpn_mp_stat 1 and names that status in its message.
        checkHelper.checkParams(params, new String[] {"org_code", "mo_code"}, 3L);
        String moCode = params.getString("mo_code");

        // 前后时限
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),  180)); // 180 天前
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),  1)); // 明天

        String sql = "with tmp_prm as (\n" +
                "  select phase_code,  \n" +
                "    max(case when phase_prm_code='wmsp0037' then phase_prm_value else null end) wmsp0037\n" +
                "  from bs_phase_prm \n" +
                "  where org_code=:org_code \n" +
                "    and phase_prm_code in('wmsp0037') \n" +
                "  group by phase_code\n" +
                ")\n" +
                "select a.* \n" +
                "from bs_mo a \n" +
                "  left join tmp_prm b on a.phase_code=b.phase_code \n" +
                "  left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "where a.org_code = :org_code\n" +
                " and a.mo_code = :mo_code \n" +
                " and a.is_cancel = 'n'\n" +
                " and a.is_over = 'n'\n" +
                " and 1=case when b.phase_code is null or b.wmsp0037 like '%1%' then 1 else 0 end ";
        if (!masterDaoHelper.hasData(sql, params)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1128", messageHelper.getColumn("mo_code"), moCode));
        }
        sql += " and c.phase_type <> 3 ";
        if (!masterDaoHelper.hasData(sql, params)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1954",moCode,columnMapHelper.getColumnValueName("phase_type", 3)));
        }
        sql += " and exists(select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.mo_code=x.mn_code and x.lpn_mp_stat=1 and  x.lpn_out_stat=1 and x.mn_out_date between :before_date and :after_date)";
        if (!masterDaoHelper.hasData(sql, params)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1208",moCode,columnMapHelper.getColumnValueName("lpn_mp_stat", 1)));
        }
    }

    /**
     * 根据工单判断是否执行批量退料操作
     */
    private void backBatchMtrlCheckByMo(DataRow params) {
        // Same staged checks again. The last stage filters lpn_mp_stat by the :lpn_mp_stat list
        // the caller provides in params, and reports the display name of lpn_out_stat 1.
        checkHelper.checkParams(params, new String[] {"org_code", "mo_code"}, 3L);
        String moCode = params.getString("mo_code");

        // 退料前后时限
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),  180)); // 180 天前
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),  1)); // 明天

        String sql = "with tmp_prm as (\n" +
                "  select phase_code,  \n" +
                "    max(case when phase_prm_code='wmsp0037' then phase_prm_value else null end) wmsp0037\n" +
                "  from bs_phase_prm \n" +
                "  where org_code=:org_code \n" +
                "    and phase_prm_code in('wmsp0037') \n" +
                "  group by phase_code\n" +
                ")\n" +
                "select a.* \n" +
                "from bs_mo a \n" +
                "  left join tmp_prm b on a.phase_code=b.phase_code \n" +
                "  left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code \n" +
                "where a.org_code = :org_code\n" +
                " and a.mo_code = :mo_code \n" +
                " and a.is_cancel = 'n' \n" +
                " and a.is_over = 'n' \n" +
                " and 1=case when b.phase_code is null or b.wmsp0037 like '%1%' then 1 else 0 end ";
        if (!masterDaoHelper.hasData(sql, params)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1128", messageHelper.getColumn("mo_code"), moCode));
        }
        sql += " and c.phase_type <> 3 ";
        if (!masterDaoHelper.hasData(sql, params)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1954",moCode,columnMapHelper.getColumnValueName("phase_type", 3)));
        }
        sql += " and exists(select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.mo_code=x.mn_code and x.lpn_out_stat=1 and x.lpn_mp_stat in (:lpn_mp_stat) and x.mn_out_date between :before_date and :after_date)";
        if (!masterDaoHelper.hasData(sql, params)) {
            String statusMsg = columnMapHelper.getColumnValueName("lpn_out_stat", 1);
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1946",moCode,statusMsg));
        }
    }

    /**
     * 非IMS类型工单退料检查
     */
    private void notImsBackCheckByMo(DataRow params){
        // Needs org_code, mo_code and a List<Integer> mg_types. Unlike the three checks above, it
        // requires phase_type 3 through an inner join on bs_phase, and it also selects product and
        // line names.
        checkHelper.checkParams(params, new String[] {"org_code", "mo_code", "mg_types"}, 3L);
        String moCode = params.getString("mo_code");
        List<Integer> mgTypes = params.getObject("mg_types",List.class);
        // 退料前后时限
        params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),  180)); // 180 天前
        params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),  1)); // 明天

        StringBuilder query = new StringBuilder("with tmp_prm as (\n" +
                "  select phase_code,phase_prm_value wmsp0037\n" +
                "  from bs_phase_prm \n" +
                "  where org_code=:org_code \n" +
                "    and phase_prm_code='wmsp0037'   \n" +
                ")\n" +
                "select a.*,vbp.prod_name,bms.pl_code,bp.pl_name \n" +
                "from bs_mo a \n" +
                "  left join tmp_prm b on a.phase_code=b.phase_code \n" +
                "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "  left join vi_bs_prod vbp on vbp.org_code = a.org_code and vbp.prod_code = a.prod_code \n" +
                "  left join bs_mo_sched bms on bms.org_code = a.org_code and bms.mo_code = a.mo_code \n" +
                "  left join bs_pl bp on bms.org_code = a.org_code and bp.pl_code = bms.pl_code\n" +
                "where a.org_code=:org_code\n" +
                "  and a.mo_code = :mo_code\n" +
                "  and a.is_cancel='n'\n" +
                "  and a.is_over='n'\n" +
                "  and c.phase_type=3 \n" +
                "  and 1=case when b.phase_code is null or b.wmsp0037 like '%1%' then 1 else 0 end ");
        DataRow drNotImsMo = masterDaoHelper.selectOne(query.toString(),params);
        if (drNotImsMo == null) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1128", messageHelper.getColumn("mo_code"), moCode));
        }
        // The second query adds the condition that an LPN with a material of one of the given
        // mg_types has lpn_out_stat 1 within the window.
        query.append("and exists(select 1 from bs_mn_lpn x \n" +
                "  inner join bs_mtrl y on x.org_code=y.org_code and x.mtrl_code=y.mtrl_code and y.mg_type in (:mg_types)\n"+
                "  where a.org_code=x.org_code and a.mo_code=x.mn_code and  x.lpn_out_stat=1 \n"+
                "  and x.mn_out_date between :before_date and :after_date)");
        drNotImsMo = masterDaoHelper.selectOne(query.toString(),params);
        if(drNotImsMo == null){
            // The message names mg_type 1 when the list contains it and otherwise uses the text of
            // bs.msg.1131. For example, mg_types [2, 3] uses that fallback text.
            if(mgTypes.contains(1)){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.1130",columnMapHelper.getColumnValueName("mg_type",1),moCode));
            }
            else{
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.1130",messageHelper.get("bs.msg.1131"),moCode));
            }
        }
    }
    private void checkPtCodeIsEq(DataRow params, DataRow dataRow) {
        // pt_code must be present. The comparison is exact, and the message shows the order's own
        // pt_code.
        checkHelper.checkParams(params, new String[] {
                "pt_code",
        }, 3L);
        if(!params.getString("pt_code").equals(dataRow.getString("pt_code"))) {
            String keyColumnName = messageHelper.getColumn("mo_code");
            String plCodeColumnName = messageHelper.getColumn("pt_code");
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", keyColumnName,dataRow.getString("mo_code"),plCodeColumnName, dataRow.getString("pt_code"));
            throw new BusinessException(message);
        }
    }
    //工单类型为1或2时进站点不可为0
    private void checkMoTypeOneTwoToIncludePos(DataRow params,
                                               DataRow dataRow) {
        if (1 != dataRow.getInt("mo_type") &&
                2 != dataRow.getInt("mo_type")) {
            return;
        }
        if (0 != dataRow.getInt("include_pos")) {
            return;
        }
        String value1 = columnMapHelper.getColumnValueName("mo_type", dataRow.getInt("mo_type"));
        String value2 = columnMapHelper.getColumnValueName("include_pos", dataRow.getInt("include_pos"));
        String msg = messageHelper.getAsFormat("bs.msg.0809",dataRow.getString("mo_code"),value2,value1);
        throw new BusinessException(msg);
    }

    private void ckMoPhaseIsEq(DataRow params, DataRow dataRow) {
        // Both phase_code and src_mo_code must be present before the caller's phase_code is
        // compared with the order's.
        this.checkHelper.checkParams(params, new String[]{"phase_code", "src_mo_code"}, 3L);

        String phaseCodea = params.getString("phase_code"); // 直接操作的工序
        String phaseCodeb = dataRow.getString("phase_code"); // 工单工序
        if (!StringUtils.equals(phaseCodea, phaseCodeb)) {
            String msg = this.messageHelper.getAsFormat("bs.msg.0844", dataRow.getString("mo_code"),phaseCodeb);
            throw new BusinessException(msg);
        }
    }
    //工单类型为2时工序类型须为3
    private void ckMoTypeTwoToPhaseTypeTr(DataRow params,
                                          DataRow dataRow) {
        if (2 == dataRow.getInt("mo_type")
                && 3 != dataRow.getInt("phase_type")) {
            String value1 = columnMapHelper.getColumnValueName("mo_type", dataRow.getInt("mo_type"));
            String value2 = columnMapHelper.getColumnValueName("phase_type", dataRow.getInt("phase_type"));
            String msg = messageHelper.getAsFormat("bs.msg.0809",dataRow.getString("mo_code"),value2,value1);

            throw new BusinessException(msg);
        }
    }
    //工单类型为3时进站点不可为0
    private void checkMoTypeToIncludePos(DataRow params,
                                         DataRow dataRow) {
        if (3 == dataRow.getInt("mo_type")
                && 0 == dataRow.getInt("include_pos")) {
            String value1 = columnMapHelper.getColumnValueName("mo_type", dataRow.getInt("mo_type"));
            String value2 = columnMapHelper.getColumnValueName("include_pos", dataRow.getInt("include_pos"));
            String msg = messageHelper.getAsFormat("bs.msg.0809",dataRow.getString("mo_code"),value2,value1);
            throw new BusinessException(msg);
        }
    }
    /**
     * 传入线别须与工单线别一致
     */
    private void checkPlCodeIsEq(DataRow params, DataRow dataRow) {

        // Skipped when the caller sends no pl_code. When the order itself has no scheduled
        // pl_code, the more specific bs.msg.3112 replaces the generic mismatch message.
        if(params.existsAndNotEmpty("pl_code") && !StringUtils.equals(params.getString("pl_code"),dataRow.getString("pl_code"))) {
            String keyColumnName = messageHelper.getColumn("mo_code");
            String plCodeColumnName = messageHelper.getColumn("pl_code");
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", keyColumnName,dataRow.getString("mo_code"),plCodeColumnName, dataRow.getString("pl_code"));
            if (dataRow.notExistsOrIsEmpty("pl_code")){
                message = messageHelper.getAsFormat("bs.msg.3112", dataRow.getString("mo_code"));
            }
            throw new BusinessException(message);
        }
    }
	
	private void checkWcCodeIsEq(DataRow params, DataRow dataRow) {
    	// Skipped without a caller wc_code. It compares against the wc_code that check() merges
    	// from bs_mo_mas, which happens only for phase_type 5 orders.
    	if(params.existsAndNotEmpty("wc_code") && !StringUtils.equals(params.getString("wc_code"),dataRow.getString("wc_code"))) {
        	String keyColumnName = messageHelper.getColumn("mo_code");
        	String plCodeColumnName = messageHelper.getColumn("wc_code");
            String message = messageHelper.getAsFormat("common.column.stat.not.opt", keyColumnName,dataRow.getString("mo_code"),plCodeColumnName, dataRow.getString("wc_code"));
            throw new BusinessException(message);
        }
    }
	private void checkPhaseCodeIsEq(DataRow params, DataRow dataRow) {
    	// phase_code must be in params. The message uses params' mo_code but the order's
    	// phase_code.
    	checkHelper.checkDataRow(params, new String[] {"phase_code"}, 3L);
    	if (!StringUtils.equals(params.getString("phase_code"),dataRow.getString("phase_code"))) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt",messageHelper.getColumn("mo_code"),params.getString("mo_code"),messageHelper.getColumn("phase_code"),dataRow.getString("phase_code")));
		}
    }
    /**
     * 工单调拨锁定时报错
     * @param dataRow
     */
    private void checkNotTfLock(DataRow dataRow) {
        if("y".equals(dataRow.getString("is_tf_lock"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0553",dataRow.getString("mo_code")));
        }
    }

    private void checkMoGrpIsEq(DataRow params, DataRow dataRow) {
        // Only src_mo_code is validated. src_mo_grp may be empty, and two null values count as
        // equal.
        checkHelper.checkParams(params, new String[] {"src_mo_code"}, 3L);
        String srcMoGrp = params.getString("src_mo_grp");
        String moGrp = dataRow.getString("mo_grp");
        if (!StringUtils.equals(srcMoGrp,moGrp)) {
            String msg = messageHelper.getAsFormat("bs.msg.0806",dataRow.getString("mo_code"),moGrp, params.getString("src_mo_code"),srcMoGrp);
            throw new BusinessException(msg);
        }
    }

    private void checkMoNotEq(DataRow params, DataRow dataRow) {

        // Throws when src_mo_code names the same order that is being checked.
        checkHelper.checkParams(params, new String[] {"src_mo_code"}, 3L);
        String srcMoCode = params.getString("src_mo_code");
        //不能与原工单相同
        if (dataRow.getString("mo_code").equals(srcMoCode)) {
            String msg = messageHelper.getAsFormat("bs.msg.0805",dataRow.getString("mo_code"),srcMoCode);
            throw new BusinessException(msg);
        }
    }

    private void checkMoTpIsSame(DataRow params, DataRow dataRow) {
        //工艺流程编码、工艺流程结构、工站是否相同（必须比较）
        checkHelper.checkParams(params, new String[] {"src_mo_code"}, 3L);
        // Writes to_mo_code into the caller's params, so both orders can be queried with the same
        // parameter row.
        params.setString("to_mo_code",dataRow.getString("mo_code"));
        String sql ="select org_code, mo_code, tp_code, init_lbtype_code from bs_mo where org_code =:org_code and mo_code =:src_mo_code";
        DataRow srcMo = this.masterDaoHelper.selectOne(sql,params);
        // If either order is missing from bs_mo, it throws an undefined-value message naming that
        // code and org_code.
        if(srcMo == null) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params,
                    new String[] { "src_mo_code","org_code" }));
        }
        sql ="select org_code, mo_code, tp_code, init_lbtype_code from bs_mo where org_code =:org_code and mo_code =:to_mo_code";
        DataRow toMo = this.masterDaoHelper.selectOne(sql,params);
        if(toMo == null) {
            throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params,
                    new String[] { "to_mo_code","org_code" }));
        }
        // The target order must carry init_lbtype_code; existsAndIsEmpty fires when the column is
        // present but empty.
        if (toMo.existsAndIsEmpty("init_lbtype_code")) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0930", this.messageHelper
                    .getColumn("mo_code_t"), toMo.getString("mo_code"), this.messageHelper.getColumn("init_lbtype_code")));
        }
        // mo_type 1 and 2 skip all process comparisons. Other types need an equal tp_code plus
        // matching workstation and structure rows.
        if (dataRow.getInt("mo_type") == 1 || dataRow.getInt("mo_type") == 2) {
            //工单类型为1或2时不校验工艺流程
        } else {
            if (!srcMo.getString("tp_code").equals(dataRow.getString("tp_code"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2569", dataRow.getString("mo_code"), srcMo.getString("mo_code")));
            }
            // Loads the workstation rows and the tp_seq-ordered structure rows for both orders.
            // Differing counts in either pair throw bs.msg.2587 before any row is compared.
            sql = "select global_id, wp_code from bs_mo_tpwp where org_code =:org_code and mo_code =:src_mo_code";
            DataTable srcMoTpwpDataTable = this.masterDaoHelper.select(sql, params);
            sql = "select * from bs_mo_tpstru where org_code =:org_code and mo_code =:src_mo_code order by tp_seq";
            DataTable srcMoTpstruDataTable = this.masterDaoHelper.select(sql, params);
            sql = "select global_id, wp_code from bs_mo_tpwp where org_code =:org_code and mo_code =:to_mo_code";
            DataTable toMoTpwpDataTable = this.masterDaoHelper.select(sql, params);
            sql = "select * from bs_mo_tpstru where org_code =:org_code and mo_code =:to_mo_code order by tp_seq";
            DataTable toMoTpstruDataTable = this.masterDaoHelper.select(sql, params);
            if (srcMoTpwpDataTable.size() != toMoTpwpDataTable.size()) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2587", dataRow.getString("mo_code"), srcMo.getString("mo_code")));
            }
            if (srcMoTpstruDataTable.size() != toMoTpstruDataTable.size()) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2587", dataRow.getString("mo_code"), srcMo.getString("mo_code")));
            }
            // isTpWpEqual starts at n, so every path that does not set y ends in bs.msg.2587.
            String isTpWpEqual = "n";
            // When neither order has structure rows, the orders match if neither has workstations,
            // or if their first workstation rows share the same wp_code.
            if (srcMoTpstruDataTable.size() == 0 && toMoTpstruDataTable.size() == 0) {
                if (srcMoTpwpDataTable.size() == 0 && toMoTpwpDataTable.size() == 0) {
                    isTpWpEqual = "y";
                } else if (srcMoTpwpDataTable.size() > 0 && toMoTpwpDataTable.size() > 0) {
                    String firstWpCode = srcMoTpwpDataTable.get(0).getString("wp_code");
                    String toWpCode = toMoTpwpDataTable.get(0).getString("wp_code");
                    if (firstWpCode.equals(toWpCode)) {
                        isTpWpEqual = "y";
                    }
                }
            }
            // Each source structure row needs some target row with equal tp_code, wp_code,
            // pre_wp_code and pre_clct_wp_code; the first unmatched row sets n and stops the loop.
            // Example: source rows (T,A) and (T,B after A) match the same two target rows in any
            // order; a target holding B after C instead makes the second row fail.
            if (!srcMoTpstruDataTable.isEmpty() && !toMoTpstruDataTable.isEmpty()) {
                for (int i = 0; i < srcMoTpstruDataTable.size(); ++i) {
                    DataRow src = srcMoTpstruDataTable.get(i);
                    boolean find = false;
                    for (int k = 0; k < toMoTpstruDataTable.size(); ++k) {
                        DataRow to = toMoTpstruDataTable.get(k);
                        if (src
                                .getString("tp_code").equals(to.getString("tp_code")) && src
                                .getString("wp_code")
                                .equals(to.getString("wp_code")) && src
                                .getString("pre_wp_code")
                                .equals(to.getString("pre_wp_code")) && src
                                .getString("pre_clct_wp_code")
                                .equals(to.getString("pre_clct_wp_code"))) {
                            find = true;
                            break;
                        }
                    }
                    if (find) {
                        isTpWpEqual = "y";
                    } else {
                        isTpWpEqual = "n";
                        break;
                    }
                }
            }
            if ("n".equals(isTpWpEqual)) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.2587", dataRow.getString("mo_code"), srcMo.getString("mo_code")));
            }
        }
    }

    /**
     * 用户是否具有工单对应线别权限
     */
    private void checkUserPlPower(DataRow dataRow) {
        // Reads the order's first bs_mo_sched row and skips the check when there is no schedule or
        // its pl_code is empty. Otherwise bsService.bsCheckUserPlPower receives org_code, pl_code
        // and the current user's code.
        String orgCode = dataRow.getString("org_code");
        String moCode = dataRow.getString("mo_code");
        DataRow in = new DataRowImpl();
        in.setString("org_code", orgCode);
        in.setString("mo_code", moCode);
        String sql = "select global_id,pl_code from bs_mo_sched where org_code =:org_code and mo_code =:mo_code ";
        DataRow temp = masterDaoHelper.selectOne(sql, in);
        if(temp == null) {
            return;
        }
        if( temp.notExistsOrIsEmpty("pl_code")){
            return;
        }

        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("pl_code", temp.getString("pl_code"));
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserPlPower(paramsPower);
    }

    /**
     * SMT工序的工单首件未确认时报错
     * @param dataRow
     */
    private void checkIsProchkByPhaseType(DataRow dataRow)  {

        // Skipped when dataRow is null or phase_type is empty.
        if(dataRow != null && dataRow.existsAndNotEmpty("phase_type")) {
            int phaseType = dataRow.getInt("phase_type");
            String isProchk = dataRow.getString("is_prochk");
            if (2 == phaseType && "n".equals(isProchk)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0853",dataRow.getString("mo_code")));
            }
        }
    }

    private void checkmMoIsValidPost(DataRow params, DataRow dataRow) {

        // Bound from dataRow, so the loaded order's org_code and mo_code are checked for
        // bs_mo_mn_post rows.
        String sql = "select 1 from bs_mo_mn_post where org_code =:org_code and mo_code =:mo_code";
        if(!masterDaoHelper.hasData(sql, dataRow)) {
            String message = messageHelper.getAsFormat("bs.msg.0804", messageHelper.getColumn("mo_code"), params.getObject("mo_code"));
            throw new BusinessException(message);
        }
    }

    private void checkmMoIsValidMtool(DataRow params, DataRow dataRow) {
        // Same pattern as checkmMoIsValidPost, but for bs_mo_mn_mtool rows and with bs.msg.0801.
        String sql = "select 1 from bs_mo_mn_mtool where org_code =:org_code and mo_code =:mo_code";
        if(!masterDaoHelper.hasData(sql, dataRow)) {
            String message = messageHelper.getAsFormat("bs.msg.0801",messageHelper.getColumn("mo_code"),  params.getObject("mo_code"));
            throw new BusinessException(message);
        }
    }

    private void checkMesPostBatchDown(DataRow params, DataRow dataRow) {
        // Same bs_mo_mn_post test as checkmMoIsValidPost, but with bs.msg.0822 and a caption:value
        // text built from common.colon.
        String sql = "select 1 from bs_mo_mn_post where org_code =:org_code and mo_code =:mo_code";
        if(!masterDaoHelper.hasData(sql, dataRow)) {
            String moMsg = messageHelper.getColumn("mo_code") + messageHelper.get("common.colon") + params.getString("mo_code");

            String message = messageHelper.getAsFormat("bs.msg.0822",  moMsg);
            throw new BusinessException(message);
        }
    }

    //进站点为0时报错
    private void checkNeedIncludePos(DataRow dataRow) {
        int includePos = dataRow.getInt("include_pos");
        if (0 == includePos) {
            String msg = messageHelper.getAsFormat("bs.msg.0812", dataRow.getString("mo_code"));
            throw new BusinessException(msg);
        }
    }
    /**
     * smt 配送工单验证
     */
    private void checkDeliveryMo(DataRow params, DataRow dataRow) {
        // Works in three steps: flags aggregated over all positions, then a required position of
        // pos_type 1 or 3, then a per-position confirmation count.
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code"});
        // min and max over y/n strings summarise all joined positions because 'n' sorts before
        // 'y'. min(is_vm_dev) is y only if every row has y; max(is_need_bind) is n only if every
        // row has n; min(is_prod_scan) is y only if every row has y. Each of these cases throws
        // its own message, and no joined row at all is also rejected.
        String sql = " select min(d.is_vm_dev) is_vm_dev,max(c.is_need_bind) is_need_bind,min(e.is_prod_scan) is_prod_scan\n" +
                " from bs_mo_mtrlloc a \n" +
                "  inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code\n" +
                "  inner join bs_dev_md_smt c on b.org_code=c.org_code and b.dmd_code=c.dmd_code\n" +
                "  inner join bs_dev_md d on b.org_code=d.org_code and b.dmd_code=d.dmd_code\n" +
                "  inner join mes_mo_sub_scan e on a.org_code=e.org_code and a.mo_code=e.mo_code  and a.dev_code=e.dev_code and a.sub_code=e.sub_code\n" +
                " where a.org_code=:org_code\n" +
                "  and a.mo_code=:mo_code\n";
        DataRow mtrllocIsCheckRow = masterDaoHelper.selectOne(sql, selectParams);
        if (mtrllocIsCheckRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("common.ui.no.record", new Object[]{}));
        }
        if ("y".equals(mtrllocIsCheckRow.getString("is_vm_dev"))) {
            String message =messageHelper.getAsFormat("smt.msg.0148",new Object[]{dataRow.getString("mo_code")});
            throw new BusinessException(message);
        }
        if ("n".equals(mtrllocIsCheckRow.getString("is_need_bind"))) {
            String  message =messageHelper.getAsFormat("smt.msg.0149",new Object[]{dataRow.getString("mo_code")});
            throw new BusinessException(message);
        }
        if ("y".equals(mtrllocIsCheckRow.getString("is_prod_scan"))) {
            String  message =messageHelper.getAsFormat("smt.msg.0150",new Object[]{dataRow.getString("mo_code")});
            throw new BusinessException(message);
        }
        // Any bs_mo_mtrlloc row with pos_type 1 or 3 satisfies this step.
        String mtrSql = "select * from bs_mo_mtrlloc where org_code=:org_code and mo_code=:mo_code  and  pos_type in (1,3)\n";
        DataRow mtrRow = this.masterDaoHelper.selectOne(mtrSql, selectParams);
        if (mtrRow == null) {
            //工单无站位类型为1或3的站位
            String  message =messageHelper.getAsFormat("smt.msg.0151",new Object[]{dataRow.getString("mo_code")});
            throw new BusinessException(message);
        }
        // Lists positions with is_vm_dev n, is_need_bind y, pos_type 1 or 3, and a scan row whose
        // is_prod_scan is n.
        String mtrllocSql = " select a.dev_code,a.sub_code\n" +
                " from bs_mo_mtrlloc a \n" +
                "  inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code\n" +
                "  inner join bs_dev_md_smt c on b.org_code=c.org_code and b.dmd_code=c.dmd_code\n" +
                "  inner join bs_dev_md d on b.org_code=d.org_code and b.dmd_code=d.dmd_code\n" +
                "  inner join mes_mo_sub_scan e on a.org_code=e.org_code and a.mo_code=e.mo_code  and a.dev_code=e.dev_code and a.sub_code=e.sub_code\n" +
                " where a.org_code=:org_code\n" +
                "  and a.mo_code=:mo_code  and d.is_vm_dev='n'\n" +
                "  and c.is_need_bind='y'\n" +
                "  and a.pos_type in (1,3)\n" +
                "  and e.is_prod_scan='n'\n";
        DataTable mtrllocTable = masterDaoHelper.select(mtrllocSql, selectParams);
        if (mtrllocTable.isNotEmpty()){
            // checkErr counts the listed positions that already have a mes_mo_confirmpos record
            // with is_scan_pass y. When it equals the number of listed positions (for example 3 of
            // 3), smt.msg.0152 is thrown. An empty list skips the count.
            int checkErr = 0;
            for(int i=0;i<mtrllocTable.getRows().size();i++){
                DataRow mtrllocRow =  mtrllocTable.get(i);
                String checkOkSql =  "select ims_user.user_code,ims_user.user_name,x.created_date from mes_mo_confirmpos x ";
                checkOkSql = checkOkSql +" left join ims_user on ims_user.user_code = x.created_by and ims_user.org_code = x.org_code";
                checkOkSql = checkOkSql + " where x.org_code=:org_code and x.mo_code=:mo_code and x.is_scan_pass='y' and x.dev_code=:dev_code and x.sub_code=:sub_code";
                DataRow celect = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(celect, params, new String[]{"org_code", "mo_code"});
                celect.setString("dev_code",mtrllocRow.getString("dev_code"));
                celect.setString("sub_code",mtrllocRow.getString("sub_code"));
                DataRow conRow = this.masterDaoHelper.selectOne(checkOkSql, celect);
                if (conRow!=null){
                    checkErr = checkErr + 1;
                }
            }
            if(checkErr == mtrllocTable.size()){
                String message = messageHelper.getAsFormat("smt.msg.0152",new Object[]{dataRow.getString("mo_code")});
                throw new BusinessException(message);
            }
        }
    }

    private void checkFeederFirstAffirmMo(DataRow params, DataRow dataRow) {
        // Requires an smt_feds_preld row for the order with fed_sl_stat 1, created within the last
        // 180 days.
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code"});
        selectParams.setObject("date1",CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180) );
        String sql = " select 1 from smt_feds_preld  where  org_code=:org_code and mo_code=:mo_code and fed_sl_stat = 1 and created_date>=:date1 ";
        DataRow preldIsCheckRow = masterDaoHelper.selectOne(sql, selectParams);
        if (preldIsCheckRow == null) {
            String message = messageHelper.getAsFormat("smt.msg.0165",new Object[]{dataRow.getString("mo_code")});
            throw new BusinessException(message);
        }
    }

    private void checkAutoCompleteConfigMo(DataRow params, DataRow dataRow) {
        // Requires a position whose material has mtrl_spcl 5; checkPcbFeedingMo below runs the
        // same test for mtrl_spcl 4.
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code"});
        String sql = " select 1 from bs_mo_mtrlloc a \n"+
                         "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"+
                         "where a.org_code=:org_code and a.mo_code=:mo_code and b.mtrl_spcl=5 ";
        DataRow preldIsCheckRow = masterDaoHelper.selectOne(sql, selectParams);
        if (preldIsCheckRow == null) {
            String message = messageHelper.getAsFormat("smt.msg.0500",new Object[]{dataRow.getString("mo_code")});
            throw new BusinessException(message);
        }
    }

    private void checkPcbFeedingMo(DataRow params, DataRow dataRow) {
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code"});
        String sql = " select 1 from bs_mo_mtrlloc a \n"+
                "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n"+
                "where a.org_code=:org_code and a.mo_code=:mo_code and b.mtrl_spcl=4 ";
        DataRow preldIsCheckRow = masterDaoHelper.selectOne(sql, selectParams);
        if (preldIsCheckRow == null) {
            String message = messageHelper.getAsFormat("smt.msg.0501",new Object[]{dataRow.getString("mo_code")});
            throw new BusinessException(message);
        }
    }

    private void checkMtrlPrjIsExists(DataRow params, DataRow dataRow) {
        // Needs column_code naming a column of qc_mtrl_prj. The product's qc_mtrl row must not
        // have is_valid n and must have a non-zero ipqc_type before that column is tested.
        this.checkHelper.checkParams(params, new String[]{"column_code"}, 3);
        DataRow qcMtrlParam = DataRowImpl.create();
        qcMtrlParam.setObject("org_code", dataRow.getObject("org_code"));
        qcMtrlParam.setObject("mtrl_code", dataRow.getObject("prod_code"));
        DataRow qcMtrlRow = this.checkHelper.checkData("qc_mtrl", qcMtrlParam, 1L);
        if ("n".equals(qcMtrlRow.getString("is_valid"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0468", new Object[]{dataRow.getObject("org_code"), dataRow.getObject("prod_code")}));
        }
        if (qcMtrlRow.getInt("ipqc_type") == 0) {
            throw new BusinessException(this.messageHelper.getAsFormat("qc.msg.0469", new Object[]{dataRow.getObject("org_code"), dataRow.getObject("prod_code")}));
        }
        // 列名直接拼接进SQL，只允许合法的列名标识符
        String columnCode = params.getString("column_code");
        // For example, is_fqc is accepted, while a value containing a space, a quote or an equals
        // sign is rejected; a null column_code is reported as undefined.
        if (columnCode == null || !columnCode.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"column_code"}));
        }
        StringBuilder sql = new StringBuilder();
        sql.append("select 1 from qc_mtrl_prj where mtrl_code=:prod_code and org_code=:org_code");
        sql.append(" and ").append(columnCode).append("=:is_y");
        DataRow checkPrjParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkPrjParams, dataRow, new String[]{"org_code", "prod_code"});
        // The named column must equal y in a qc_mtrl_prj row for the order's product.
        checkPrjParams.setString("is_y", "y");
        DataRow qcMtrlPrjRow = masterDaoHelper.selectOne(sql.toString(), checkPrjParams);
        if(qcMtrlPrjRow == null) {
            String message = messageHelper.getAsFormat("qc.msg.0223",dataRow.getString("prod_code"),messageHelper.getColumn(params.getString("column_code")));
            throw new BusinessException(message);
        }
    }
    //工单须有站位类型为2的站位
    private void checkTrayFeedingMo(DataRow params, DataRow dataRow) {
        // Requires a position of pos_type 2; checkHandPutFeedingMo runs the same check for
        // pos_type 4 with the same message key.
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code"});
        String sql = " select 1 from bs_mo_mtrlloc a where a.org_code=:org_code and a.mo_code=:mo_code and a.pos_type=2 ";
        DataRow row = masterDaoHelper.selectOne(sql, selectParams);
        if (row == null) {
            String message =  messageHelper.getAsFormat("smt.msg.0402",new Object[]{columnMapHelper.getColumnValueName("pos_type",2),dataRow.getString("mo_code")});
            throw new BusinessException(message);
        }
    }

    //人工放料
    private void checkHandPutFeedingMo(DataRow params, DataRow dataRow) {
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code"});
        String sql = " select 1 from bs_mo_mtrlloc a where a.org_code=:org_code and a.mo_code=:mo_code and a.pos_type=4 ";
        DataRow row = masterDaoHelper.selectOne(sql, selectParams);
        if (row == null) {
            String message =  messageHelper.getAsFormat("smt.msg.0402",new Object[]{columnMapHelper.getColumnValueName("pos_type",4),dataRow.getString("mo_code")});
            throw new BusinessException(message);
        }
    }

    /**
     * NPMO首件上料工单校验
     */
    private void checkNpmoFirstFeedingMo(DataRow params, DataRow dataRow) {
        // Three checks in order, each with its own message. A scan row with is_prod_scan n must
        // exist. A position of pos_type 1 or 3 must exist. Some such scan row must lack a
        // smt_mo_prescan_hd row with presl_stat 1 and pos_type 1 or 3.
        DataRow selectParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selectParams, params, new String[]{"org_code", "mo_code"});
        String moCode = params.getString("mo_code");
        String sql =  " select 1 \n"+
                      "from mes_mo_sub_scan a \n"+
                      "where a.org_code=:org_code \n"+
                      "and a.mo_code=:mo_code \n"+
                      "and a.is_prod_scan='n'\n";
        boolean hasSubScanData =  masterDaoHelper.hasData(sql,selectParams);
        if (!hasSubScanData) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0150",new Object[]{moCode}));
        }

        sql =  " select 1 \n"+
                "from bs_mo_mtrlloc a \n"+
                "where a.org_code=:org_code \n"+
                "and a.mo_code=:mo_code \n"+
                "and a.pos_type in (1,3)\n";
        boolean hasMtrlLocData =  masterDaoHelper.hasData(sql,selectParams);
        if (!hasMtrlLocData) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0413",new Object[]{moCode}));
        }

        // The left join combined with b.mo_code is null keeps only scan rows that have no such
        // prescan header.
        sql =  " select 1 \n"+
               "from mes_mo_sub_scan a \n"+
               "left join smt_mo_prescan_hd b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"+
               "and a.dev_code=b.dev_code and a.sub_code=b.sub_code \n"+
               "and b.presl_stat=1 and b.pos_type in (1,3)\n"+
               "where a.org_code=:org_code \n"+
               "and a.mo_code=:mo_code \n"+
                "  and b.mo_code is null\n"+
               "and a.is_prod_scan='n'\n";
        boolean hasPreslData =  masterDaoHelper.hasData(sql,selectParams);
        if (!hasPreslData) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0414",new Object[]{moCode}));
        }
    }

    //工单状态与设备调拨校验
    private void checkSmtDevTfData(DataRow params, DataRow dataRow) {
        // Example: mo_stat 3 passes whatever the transfer result; mo_stat 5 passes only when a
        // transfer row with dev_tf_stat 2 exists on the order's pl_code; mo_stat 4 always fails.
        // The query is bound from dataRow, so pl_code is the scheduled line merged in check().
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        int moStat = dataRow.getInt("mo_stat");
        String sql = "select 1 from smt_dev_tf x where org_code=:org_code and x.pl_code=:pl_code and x.dev_tf_stat=2 and x.mo_code_t=:mo_code ";
        Boolean smtDevTfHasData = masterDaoHelper.hasData(sql, dataRow);
        boolean moStatInProduceOrClean = moStat == 2 || moStat == 3;
        boolean moStatIsQueue  = (moStat == 1 || moStat == 5 ) && smtDevTfHasData;
        boolean tmpBool = moStatInProduceOrClean || moStatIsQueue;
        if (!tmpBool) {
            String moCode = dataRow.getString("mo_code");
            String moStatValueName = columnMapHelper.getColumnValueName("mo_stat", dataRow.getInt("mo_stat"));
            String errMsg = messageHelper.getAsFormat("smt.msg.1343", moCode, moStatValueName);
            throw new BusinessException(errMsg);
        }
    }

    //判断是否有首件扫描
    private void checkSmtFirstFeedingMo(DataRow params, DataRow dataRow) {
        // Requires a scan row with is_prod_scan n for the order, bound from params.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        String sql = " select 1 from mes_mo_sub_scan x where x.org_code=:org_code and x.mo_code=:mo_code  \n and x.is_prod_scan='n' ";
        boolean mesMoSubScanHasData = masterDaoHelper.hasData(sql, params);
        if (!mesMoSubScanHasData) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0150", params.getString("mo_code")));
        }
    }

    private void checkSmtFirstAutoFeedingMo(DataRow params, DataRow dataRow) {

        // Calls checkSmtFirstFeedingMo first. It then fills date1 and date2 in params only when
        // the caller left them empty, so a window given by the caller is kept.
        checkSmtFirstFeedingMo(params, dataRow);
        if (params.notExistsOrIsEmpty("date1")) {
            params.setDate("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180));
        }
        if (params.notExistsOrIsEmpty("date2")) {
            params.setDate("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        }
        // Requires an LPN for the order with mp_stat_t 2 and lpn_mp_stat 1 inside the window.
        String sql = " select 1 from  bs_mn_lpn y  where y.org_code=:org_code and y.mn_code=:mo_code  \n and y.mn_out_date between :date1 and :date2 \n and y.mp_stat_t=2 and y.lpn_mp_stat=1 ";
        boolean hasData = masterDaoHelper.hasData(sql, params);
        if (!hasData) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0443",
                    params.getString("mo_code"),columnMapHelper.getColumnValueName("mp_stat_t", 2)));
        }

        // Next requires an LPN with mp_stat_t 2, any lpn_mp_stat, on the same device and sub
        // position as a scan row with is_prod_scan n.
        sql = " select 1 from mes_mo_sub_scan x inner join bs_mn_lpn y on x.org_code=y.org_code and x.mo_code=y.mn_code and x.dev_code=y.dev_code and x.sub_code=y.sub_code where x.org_code=:org_code and x.mo_code=:mo_code  \n and y.mn_out_date between :date1 and :date2 \n and x.is_prod_scan='n' \n and y.mp_stat_t=2 ";
        hasData = masterDaoHelper.hasData(sql, params);
        if (!hasData) {
            throw new BusinessException(messageHelper.getAsFormat("smt.msg.0444", params.getString("mo_code")));
        }
    }

    private void checkSmtMtrllocIpqcMo(DataRow params, DataRow dataRow) {
        // patrol_type 1 requires any mes_mo_tray_scan row; every other value requires a scan row
        // with is_prod_scan y.
        checkHelper.checkDataRow(params, new String[] {"org_code","mo_code","patrol_type"}, 3L);
        int patrolType =  params.getInt("patrol_type");
        if (patrolType==1) {
            String sql = " select 1 from mes_mo_tray_scan x where x.org_code=:org_code and x.mo_code=:mo_code ";
            DataRow row = masterDaoHelper.selectOne(sql, params);
            if (row == null) {
                String message = messageHelper.getAsFormat("smt.msg.0465",new Object[]{ messageHelper.getColumn("mo_code"),dataRow.getString("mo_code")});
                throw new BusinessException(message);
            }
        } else {
            String sql = " select 1 from mes_mo_sub_scan x where x.org_code=:org_code and x.mo_code=:mo_code and x.is_prod_scan='y' ";
            DataRow row = masterDaoHelper.selectOne(sql, params);
            if (row == null) {
                String message =messageHelper.getAsFormat("smt.msg.0464",new Object[]{ messageHelper.getColumn("mo_code"),dataRow.getString("mo_code")});
                throw new BusinessException(message);
            }
        }
    }

    private void checkSmtPgmChange(DataRow params, DataRow dataRow) {
        // The query is bound with p, whose window is recomputed here as 180 days back to one day
        // ahead, and whose mn_code takes params' mo_code. It passes when an LPN has lpn_mp_stat 1
        // or 2 within that window.
        checkHelper.checkDataRow(params, new String[] {"org_code", "mo_code"}, 3L);
        if (params.notExistsOrIsEmpty("date1")) {
            params.setDate("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        }
        if (params.notExistsOrIsEmpty("date2")) {
            params.setDate("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),  1));
        }
        String sql = "select 1 from bs_mn_lpn \n" +
                " where org_code=:org_code \n" +
                " and mn_code=:mn_code \n" +
                " and lpn_mp_stat in (1,2) \n" +
                " and mn_out_date between :date1 and :date2 ";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", params.getObject("org_code"));
        p.setObject("mn_code", params.getObject("mo_code"));
        p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),  1));
        Boolean hasData = this.masterDaoHelper.hasData(sql, p);
        if (!hasData) {
            String errMsg = this.messageHelper.getAsFormat("bs.msg.2410", params.getObject("mo_code"));
            throw new BusinessException(errMsg);
        }
    }

    private void checkSmtFeederBind(DataRow params, DataRow dataRow) {
        // Narrows one query in three steps, each with its own message. First it needs a position
        // on a device with is_vm_dev n whose model has is_need_bind y. Then it needs such a
        // position with pos_type 1 or 3. Finally it needs one of those that has no LPN with
        // is_bind y on the same device, sub and pos code, out since 180 days back.
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code" }, 3L);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mn_out_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        StringBuilder sql = new StringBuilder("select 1 from bs_mo_mtrlloc a \n inner join bs_dev b on a.org_code =b.org_code  and a.dev_code =b.dev_code \n inner join bs_dev_md_smt c on b.org_code =c.org_code and b.dmd_code =c.dmd_code \n inner join bs_dev_md d ON b.org_code =d.org_code and b.dmd_code =d.dmd_code \n where a.org_code =:org_code and a.mo_code =:mo_code \n and d.is_vm_dev ='n' \n and c.is_need_bind ='y' \n");
        Boolean hasNeedBindData = this.masterDaoHelper.hasData(sql.toString(), p);
        if (!hasNeedBindData) {
            String errMsg = this.messageHelper.getAsFormat("smt.msg.1304", new Object[] { moCode });
            throw new BusinessException(errMsg);
        }
        sql.append(" and a.pos_type in (1,3) \n");
        Boolean hasPosTypeData = this.masterDaoHelper.hasData(sql.toString(), p);
        if (!hasPosTypeData) {
            String errMsg = this.messageHelper.getAsFormat("smt.msg.1305", new Object[] { moCode });
            throw new BusinessException(errMsg);
        }
        sql.append(" and a.pos_type in (1,3) \n and not exists (select 1 from bs_mn_lpn x where x.org_code=:org_code and x.mn_code=:mo_code and x.is_bind='y' \n and a.dev_code =x.dev_code and a.sub_code =x.sub_code and a.pos_code =x.pos_code  and x.mn_out_date >=:mn_out_date) \n");
        Boolean hasUnBindData = this.masterDaoHelper.hasData(sql.toString(), p);
        if (!hasUnBindData) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.1306", new Object[] { moCode });
            throw new BusinessException(errMsg);
        }
    }

    private void checkTranMtrlQd(DataRow params, DataRow dataRow) {
        // Requires org_code, mo_code and a List<Integer> mg_type_list. Passes when an LPN
        // targeting this order through mn_code_t, with lpn_mp_stat 6 and mn_out_date from 180 days
        // back to tomorrow, holds a material of one of those mg_types.
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "mg_type_list"}, 5);
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        List<Integer> mgTypeList = params.getObject("mg_type_list",List.class);
        String sql = "select 1 from bs_mn_lpn x \n inner join bs_mtrl y on x.org_code =y.org_code and x.mtrl_code =y.mtrl_code \n where x.org_code =:org_code and x.mn_code_t =:mo_code \n and y.mg_type in (:mg_type_list) \n and x.lpn_mp_stat =6 and x.mn_out_date between :date1 and :date2 \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("mg_type_list", mgTypeList);
        p.setObject("date1", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2", CoreUtils.afterOfDay(this.masterDaoHelper.getServerDateTime(), 1));
        Boolean hasData = this.masterDaoHelper.hasData(sql, p);
        if (!hasData) {
            String errMsg = this.messageHelper.getAsFormat("smt.msg.1333", moCode);
            throw new BusinessException(errMsg);
        }
    }
}
