/*
 * Runs bs_wp validations and lookups chosen by bits in the check_type value of params, against a
 * wp row passed in as dataRow; getSql supplies the query that joins bs_wp with bs_phase, bs_lbtype
 * and bs_wp_mas. check tests each bit in a fixed order and runs one block per set bit, either
 * inline or through a private helper, so a later block can read keys an earlier block wrote. A
 * failing rule throws BusinessException with a message built by messageHelper, and the remaining
 * blocks do not run. Lookup blocks add keys such as stdacc_types, revoke_lbs, wu_code or
 * component_type to dataRow, and a few also write into params (is_tf_lb, tp_code, wp_code,
 * lb_tp_id). SQL runs through masterDaoHelper with named parameters, and checks on other models go
 * through checkHelper.checkData.
 */
package com.renvevex.ims.bs.intercept;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 数据校验拦截器
 */
public class BsWpCheckDataIntercept extends AbstractCheckDataIntercept {
    /**
     * Runs every named-parameter query in this class through select, selectOne and hasData, and
     * supplies the server time that the date windows in checkTranMtrlQd and
     * checkBsMnLpnLocExistsWpCode are built from.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    /**
     * Resolves message keys such as bs.msg.2100 and column captions such as is_clct_wp, which are
     * combined into the text of each BusinessException thrown here.
     */
    @Autowired
    private MessageHelper messageHelper;
    /**
     * Validates required params through checkParams and checkDataRow, runs nested checks on other
     * models (bs_phase, bs_mo, bs_mo_tpwp_mes, bs_olbrule, bs_wp_mas) and formats the column and
     * status messages.
     */
    @Autowired
    private CheckHelper checkHelper;
    /**
     * Turns coded column values such as wp_work_type, wp_kind, cut_ord or user_ctl_range into
     * display names that are placed inside error texts.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Runs the batched stdacc label queries through queryDatasExceed and decides through
     * bsIsMtrlUserPower whether the user material power check applies.
     */
    @Autowired
    private BsService bsService;
    /** 请求辅助类 */
    @Autowired
    private RequestHelper requestHelper;

    /**
     * Model code for this intercept; nested checks elsewhere in this class pass other codes such
     * as bs_phase or bs_mo to checkHelper.
     */
    public String getModelCode() {
        return "bs_wp";
    }

    /**
     * Looks up one wp by :org_code and :wp_code. The left joins keep the bs_wp row when the phase,
     * lbtype or bs_wp_mas row is missing, so phase_name, phase_type, new_lbtype_name, wp_kind and
     * wp_dt_type can then be null.
     */
    public String getSql(DataRow params) {
        String sql = "select bs_wp.*,bs_phase.phase_name,bs_phase.phase_type,bs_lbtype.lbtype_name new_lbtype_name,bs_wp_mas.wp_kind,bs_wp_mas.wp_dt_type from bs_wp\n"
                + "left join bs_phase on bs_wp.org_code = bs_phase.org_code\n"
                + "and bs_wp.phase_code=bs_phase.phase_code\n"
                + "left join bs_lbtype on bs_lbtype.org_code = bs_wp.org_code and bs_lbtype.lbtype_code = bs_wp.new_lbtype_code \n"
                + "left join bs_wp_mas on bs_wp.org_code =bs_wp_mas.org_code and bs_wp.wp_code =bs_wp_mas.wp_code \n"
                + "where bs_wp.org_code=:org_code and bs_wp.wp_code=:wp_code";
        return sql;
    }

    /**
     * Each flag is tested on its own with CoreUtils.bitIsSet, so one call can combine any number
     * of checks. For example, a check_type holding both the 4194304L and 8388608L bits rejects a
     * row whose is_tf_lb is 'n' in the first block and one whose is_tf_lb is 'y' in the second.
     */
    @Override
    public void check(DataRow params, DataRow dataRow) {
        // check_type is read before the null test, but a null dataRow returns at once, so no block
        // runs at all, including the ones that use only params.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        if (null == dataRow) {
            return;
        }

        // Copies lbwp_max_dpart and lbwp_min_dpart from a nested bs_mo check into dataRow, and
        // only when org_code, mo_code and wp_code are all present in params.
        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.GET_MO_WP_DTSRC_DPART)) {
            getMoWpDtsrcDpart(params, dataRow);
        }

        // Stores the mo's bs_mo_lb_stdacc rows for this wp as stdacc_types and the sum of their
        // lb_cnt as lb_group_num; when there are no rows, neither key is written.
        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.WP_IS_STDACC_GET_BIND_TYPE)) {
            checkWpIsStdaccGetBindType(params, dataRow);
        }

        // Tested after the bind-type bit, so when both bits are set stdacc_types already exists
        // and checkWpIsStdaccGetData reuses it instead of querying a second time.
        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.WP_IS_STDACC_GETDATA)) {
            checkWpIsStdaccGetData(params, dataRow);
        }

        // Throws mes.msg.1725 when the mo has no bs_mo_lb_stdacc row tied to this wp through
        // bs_mo_tpwp; the check is skipped if org_code, mo_code or wp_code is empty.
        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.WP_IS_STDACC)) {
            checkWpIsStdacc(params, dataRow);
        }

        // Calls checkWpIsPhase, which checks that wp_code is listed under tp_code in bs_tpwp and
        // throws bs.msg.0135 if it is not.
        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.WP_IS_TP)) {
            checkWpIsPhase(params, dataRow);
        }

        /** 获取工单下工序绑定标签 */
        if (CoreUtils.bitIsSet(checkType, 4503599627370496L)) {
            // Writes the result under acc_mo_wp_bindaccs even when it is empty, so a caller can
            // tell "queried, none bound" apart from "not queried".
            getAccMoWpBindAcc(params, dataRow);
        }

        // Copies the first non-empty olbrule_code found among the mo's stdacc rows for this wp
        // into acc_mo_wp_olbrule_code.
        if (CoreUtils.bitIsSet(checkType, 1125899906842624L)) {
            getAccMoWpLbrule(params, dataRow);
        }

        // Builds the table mo_wp_olbrule_temp_rules, with one readable description and regex per
        // distinct bs_olbrule setup linked to the mo's stdacc rows for this wp.
        if (CoreUtils.bitIsSet(checkType, 281474976710656L)) {
            getAccMoWpOlbrule(params, dataRow);
        }

        // Writes lb_stdqty of the mo's wp row to mo_wp_lb_stdqty and throws an undefined message
        // when the mo has no bs_mo_tpwp row for this wp.
        if (CoreUtils.bitIsSet(checkType, 140737488355328L)) {
            getMoWpLbStdQty(params, dataRow);
        }


        // Lists the mes_mo_lb labels of this mo and wp whose is_tf_lb is 'n' under revoke_lbs;
        // nothing is written when there are none.
        if (CoreUtils.bitIsSet(checkType, 70368744177664L)) {
            getRevokeMoWpLbs(params, dataRow);
        }

        /*** 查询工序的接转信息
         *  返回列: lbwp_id, lb_code,wp_code,wp_flow_stat,is_tf_lb
         */
        if (CoreUtils.bitIsSet(checkType, 17592186044416L)) {
            // getMoWpTfDatas sets is_tf_lb to 'n' in params, and this value stays in place for
            // every later block, including the 16384L comparison of is_tf_lb below.
            getMoWpTfDatas(params, dataRow);
        }

        /** 获取制令下工序d的成批管理开关 **/
        if (CoreUtils.bitIsSet(checkType, 8796093022208L)) {
            // Copies is_bat_exec of the mo's bs_mo_tpwp row into is_bat_exec_mo; the key stays
            // absent when the row does not exist.
            getMoWpBatExec(params, dataRow);
        }

        /*************获取工单 工序数据源部位 开关**************/
        if (CoreUtils.bitIsSet(checkType, 4398046511104L)) {
            // Same copy of lbwp_max_dpart and lbwp_min_dpart as the first block, but the nested
            // bs_mo check uses the GET_MO_WP_DPART flag.
            getMoWpDpart(params, dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, 137438953472L)) {
            // Requires org_code, mo_code and wp_code, and throws bs.msg.2549 unless the wp appears
            // in the mo's bs_mo_tpwp.
            checkWpIsMoTpwp(params);
        }

        if (CoreUtils.bitIsSet(checkType, 68719476736L)) {
            // Checks that wp_code exists in the mo's (or the rework label's) route and lies no
            // later than the bound worked out from awp_code; see checkRevokeWpLt.
            checkRevokeWpLt(params);
        }

        if (CoreUtils.bitIsSet(checkType, 17179869184L)) {
            // Fills sub_lbtype_code, sub_lbtype_name and bs_mo_lb_stdacc_id only when exactly one
            // stdacc row matches; zero rows or several rows leave dataRow unchanged.
            checkWpIsLbStdaccOneReData(params, dataRow);
        }

        /** 当前工序是否绑定标签 */
        if (CoreUtils.bitIsSet(checkType, 8589934592L)) {
            // Throws bs.msg.2550 unless some bs_mo_lb_stdacc row of the mo maps, through its
            // mo_tpwp_id, to this wp.
            checkWpIsLbStdacc(params);
        }

        /** 指定工序工单下是否包含新标签类型 */
        if (CoreUtils.bitIsSet(checkType, 4294967296L)) {
            // Throws bs.msg.2553 unless the mo's bs_mo_tpwp row for this wp has a non-null
            // new_lbtype_code.
            checkWpIsTpwpNotNullNewLbType(params);
        }

        if (CoreUtils.bitIsSet(checkType, 2147483648L)) {
            // Throws bs.msg.0946 unless the mo's bs_mo_tpwp row for this wp has is_tf_lb 'y';
            // unlike the inline is_tf_lb checks, this one reads the mo-level row.
            checkWpIsTpwpIsTfLb(params);
        }

        if (CoreUtils.bitIsSet(checkType, 536870912L)) {
            // Requires wu_code as well and checks that a bs_mo_prog_wp row of the mo for this wp
            // uses that wu_code.
            checkIsTpWpWu(params);
        }

        if (CoreUtils.bitIsSet(checkType, 16777216L)) {
            // Checks that the wp has a bs_mo_mtrlloc row for mo_code, runs a nested bs_mo check,
            // and then, when requested, runs the user material power check.
            checkWpInMoMtrlloc(params, dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, 33554432L)) {
            // The mo_code comes from params, while org_code and wp_code come from dataRow inside
            // checkWpInMoProgWp.
            checkWpInMoProgWp(params.getString("mo_code"), dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, 134217728L)) {
            // Group form of the mtrlloc check: any active mo of mo_grp with a bs_mo_mtrlloc row
            // for this wp passes.
            checkWpInMoGrpMtrlloc(params, dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, 268435456L)) {
            // Group form of the prog check: passes when any mo of mo_grp has a bs_mo_prog_wp row
            // for this wp whose wp_stat is 1, 2, 3 or 5 and that is not cancelled.
            checkWpInMoGrpProgWp(params.getString("mo_grp"), dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, 288230376151711744L)) {
            // Checks that mas_rcv_mtrl has an open row (uncmp_qty above zero) for rcv_code,
            // mo_code and this wp, with optional store_code and rcv_by filters.
            checkWpInMasRcvMtrl(params, dataRow);
        }

        /** 工序必须有转标签 */
        if (CoreUtils.bitIsSet(checkType, 4194304L)) {
            // Only the exact value 'n' fails here; a null or any other is_tf_lb passes.
            if ("n".equals(dataRow.getString("is_tf_lb"))) {
                String msg = messageHelper.getAsFormat("bs.msg.0940", dataRow.getString("wp_code"));
                throw new BusinessException(msg);
            }
        }

        /** 工序不允许转标签 */
        if (CoreUtils.bitIsSet(checkType, 8388608L)) {
            // Mirror of the block above: only 'y' fails, with bs.msg.0946 instead of bs.msg.0940.
            if ("y".equals(dataRow.getString("is_tf_lb"))) {
                String msg = messageHelper.getAsFormat("bs.msg.0946", dataRow.getString("wp_code"));
                throw new BusinessException(msg);
            }
        }

        if (CoreUtils.bitIsSet(checkType, 512L)) {
            // Requires phase_code in params and throws a not-operable message when the wp's
            // phase_code differs from it.
            checkWpPhase(params, dataRow);
        }

        //检查当前工序是否是不良处理工序
        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            // Throws bs.msg.1018 only when is_ngdeal_wp is exactly 'n'.
            checkWpIsNgDealWp(params, dataRow);
        }

        //检查当前工序与提交工序是否同工序
        if (CoreUtils.bitIsSet(checkType, 4096L)) {
            // Fails when params curr_wp_code equals the wp_code of dataRow.
            checkWpNotOneselfWpCode(params, dataRow);
        }

        // 该工序是否标签归结工序
        if (CoreUtils.bitIsSet(checkType, 8192L)) {
            // The message reuses bs.msg.2100 with the is_clct_wp caption; the same key with other
            // captions serves the is_tf_lb, is_ngdeal_wp, is_bat_qc and is_retest blocks.
            if ("y".equals(dataRow.getString("is_clct_wp"))) {
                String msg = messageHelper.getAsFormat("bs.msg.2100", dataRow.getString("wp_code"),
                        messageHelper.getColumn("is_clct_wp"));
                throw new BusinessException(msg);
            }
        }

        // Fails only when params carries an is_tf_lb that differs from the wp's own value. The key
        // depends on the wp: a wp with 'y' and params 'n' gives bs.msg.2100, and a wp with 'n' and
        // params 'y' gives bs.msg.2101, both with the is_tf_lb caption.
        if (CoreUtils.bitIsSet(checkType, 16384L)) {
            if (params.existsAndNotEmpty("is_tf_lb")
                    && !dataRow.getString("is_tf_lb").equals(params.getString("is_tf_lb"))) {
                if ("y".equals(dataRow.getString("is_tf_lb"))) {
                    String msg = messageHelper.getAsFormat("bs.msg.2100", dataRow.getString("wp_code"),
                            messageHelper.getColumn("is_tf_lb"));
                    throw new BusinessException(msg);
                } else {
                    String msg = messageHelper.getAsFormat("bs.msg.2101", dataRow.getString("wp_code"),
                            messageHelper.getColumn("is_tf_lb"));
                    throw new BusinessException(msg);
                }
            }
        }

        // 该工序是否标签归结工序（是）
        if (CoreUtils.bitIsSet(checkType, 32768L)) {
            // Opposite of the 8192L block: here is_clct_wp 'n' fails, with bs.msg.2112.
            if ("n".equals(dataRow.getString("is_clct_wp"))) {
                String msg = messageHelper.getAsFormat("bs.msg.2112", dataRow.getString("wp_code"),
                        messageHelper.getColumn("is_clct_wp"));
                throw new BusinessException(msg);
            }
        }

        if (CoreUtils.bitIsSet(checkType, 524288L)) {
            // Skipped when the wp has no phase_code; otherwise the bs_phase row must have
            // phase_type 2.
            if (dataRow.existsAndNotEmpty("phase_code")) {
                String orgCode = dataRow.getString("org_code");

                DataRow phaseParams = DataRowImpl.create();
                phaseParams.setString("model_code", "bs_phase");
                phaseParams.setLong("check_type", 1L);
                phaseParams.setString("org_code", orgCode);
                phaseParams.setString("phase_code", dataRow.getString("phase_code"));

                // Nested check on bs_phase with check_type 1; its result row supplies phase_type
                // and is also the row the error message is built from.
                DataRow result = checkHelper.checkData(phaseParams);
                // 状态
                if (2 != result.getInt("phase_type")) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(result, "phase_code", "phase_type"));
                }
            }
        }

        if (CoreUtils.bitIsSet(checkType, 65536L)) {
            // Rejects a wp whose is_ngdeal_wp is 'y'; a null value passes.
            if ("y".equals(dataRow.getString("is_ngdeal_wp"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2100", dataRow.getString("wp_code"),
                        messageHelper.getColumn("is_ngdeal_wp")));
            }
        }

        if (CoreUtils.bitIsSet(checkType, 131072L)) {
            // 该工序是否批量质检工序（是）
            if ("y".equals(dataRow.getString("is_bat_qc"))) {
                // Uses the shared bs.msg.2100 key with the is_bat_qc caption.
                String msg = messageHelper.getAsFormat("bs.msg.2100", dataRow.getString("wp_code"),
                        messageHelper.getColumn("is_bat_qc"));
                throw new BusinessException(msg);
            }
        }

        // Opposite of the 131072L block: is_bat_qc 'n' fails with bs.msg.0969, so setting both
        // bits lets only a null or other value through.
        if (CoreUtils.bitIsSet(checkType, 562949953421312L)) {
            //工序批量质检开关是否为n不是，抛出异常
            if ("n".equals(dataRow.getString("is_bat_qc"))) {
                String msg = messageHelper.getAsFormat("bs.msg.0969", dataRow.getString("wp_code"));
                throw new BusinessException(msg);
            }
        }

        if (CoreUtils.bitIsSet(checkType, 262144L)) {
            // Only lbwp_dpart_type equal to 1 is rejected, with a not-operable message on wp_code.
            if (1 == dataRow.getInt("lbwp_dpart_type")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "wp_code", "lbwp_dpart_type"));
            }
        }

        // 校验有效工序必须在指定的MES下一流程工序中
        if (CoreUtils.bitIsSet(checkType, 35184372088832L)) {
            // All three of tp_seq, pre_tp_seq and tp_wp_code must be present, otherwise the whole
            // block is skipped without error.
            if (params.existsAndNotEmpty("tp_seq") && params.existsAndNotEmpty("pre_tp_seq")
                    && params.existsAndNotEmpty("tp_wp_code")) {

                String sql = null;
                // For wp_rs 1 the query returns two row sets: links from tp_wp_code at tp_seq
                // whose tp_seq is no greater than pre_tp_seq (tagged rw 0), plus, among links past
                // pre_tp_seq, only the first by pre_tp_seq whose tp_seq equals that of a passing
                // link with is_clct_wp 'y' and pre_tp_clct_seq equal to pre_tp_seq.
                if (NumberUtils.equal(params.getNumeric("wp_rs"), BigDecimal.ONE)) {
                    sql = "select a.*,b.wp_name, 0 rw from bs_mo_tpstru a " +
                            "left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code " +
                            "where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:tp_wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq\n" +
                            "union all \n" +
                            "select * from (\n" +
                            "select a.*, b.wp_name, row_number() over (order by pre_tp_seq) rw from bs_mo_tpstru a " +
                            " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code " +
                            "where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:tp_wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq " +
                            " and a.tp_seq = (select bmt1.tp_seq from bs_mo_tpstru bmt1 " +
                            "left join bs_mo_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.mo_code = bmt2.mo_code and " +
                            " bmt1.tp_code = bmt2.tp_code  and  bmt1.wp_code = bmt2.wp_code " +
                            "where bmt1.org_code =:org_code and bmt1.mo_code =:mo_code and bmt1.pre_tp_clct_seq=:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y') \n" +
                            ") x where rw = 1";
                    // With is_rework 'y' the same shape runs on mes_lb_tpstru and mes_lb_tpwp
                    // keyed by lb_tp_id instead of mo_code, so lb_tp_id must be in params.
                    if ("y".equals(params.getString("is_rework"))) {
                        sql = "select a.*,b.wp_name, 0 rw from mes_lb_tpstru a " +
                                "left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code " +
                                "where a.org_code =:org_code and a.lb_tp_id =:lb_tp_id and a.pre_wp_code =:tp_wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq\n" +
                                "union all \n" +
                                "select * from (\n" +
                                "select a.*, b.wp_name, row_number() over (order by pre_tp_seq) rw from mes_lb_tpstru a " +
                                " left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code " +
                                "where a.org_code =:org_code and a.lb_tp_id =:lb_tp_id and a.pre_wp_code =:tp_wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq " +
                                " and a.tp_seq = (select bmt1.tp_seq from mes_lb_tpstru bmt1 " +
                                "left join mes_lb_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.lb_tp_id = bmt2.lb_tp_id and bmt1.wp_code = bmt2.wp_code " +
                                "where bmt1.org_code =:org_code and bmt1.lb_tp_id =:lb_tp_id and bmt1.pre_tp_clct_seq=:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y') \n" +
                                ") x where rw = 1";
                    }
                } else if (NumberUtils.equal(params.getNumeric("wp_rs"), BigDecimal.ZERO)) {
                    // For wp_rs 0 only the links from tp_wp_code at tp_seq with is_pre_pass 'n'
                    // are returned.
                    sql = "select a.*,b.wp_name, 0 rw from bs_mo_tpstru a " +
                            "left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code " +
                            "where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:tp_wp_code and a.pre_tp_seq =:tp_seq and a.is_pre_pass = 'n'";
                    if ("y".equals(params.getString("is_rework"))) {
                        sql = "select a.*, b.wp_name, 0 rw from mes_lb_tpstru a left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code " +
                                "where a.org_code =:org_code and a.lb_tp_id =:lb_tp_id and a.pre_wp_code =:tp_wp_code and a.pre_tp_seq =:tp_seq and a.is_pre_pass = 'n'";
                    }
                }

                // Only wp_rs values equal to 1 or 0 assign a query above.
                DataTable dataTable = masterDaoHelper.select(sql, params);
                // Both an empty result and a result without the wp give the same common.undefined
                // message. For example, returned wp_code values A and B with a dataRow wp_code C
                // throw, while A and C pass.
                if (!dataTable.isNotEmpty()) {
                    throw new BusinessException(messageHelper.getAsFormat("common.undefined", messageHelper.getColumn("mes_next_tpwp_code"),
                            dataRow.getString("wp_code")));
                } else {
                    List<DataRow> temp = dataTable.stream().filter((bsMoTpstru) -> {
                        return dataRow.getString("wp_code").equals(bsMoTpstru.getString("wp_code"));
                    }).collect(Collectors.toList());
                    if (temp.size() == 0) {
                        throw new BusinessException(messageHelper.getAsFormat("common.undefined", messageHelper.getColumn("mes_next_tpwp_code"),
                                dataRow.getString("wp_code")));
                    }
                }
            }
        }

        //判断当前工序是否有不良判定项目
        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.EXISTS_WP_NG_ITEM)) {
            String sql = "select 1 from bs_wp_ng_item where org_code =:org_code and wp_code =:wp_code";
            // Defaults exists_ng to 'n' and turns it to 'y' when bs_wp_ng_item has any row; this
            // block never throws.
            dataRow.setString("exists_ng", "n");
            if (masterDaoHelper.hasData(sql, dataRow)) {
                dataRow.setString("exists_ng", "y");
            }
        }

        if (CoreUtils.bitIsSet(checkType, 1048576L)) {
            // The phase test runs only when tp_code is absent, and the wp's phase_code must then
            // equal params phase_code, otherwise bs.msg.0137 names the wp, both phase codes and
            // prod_code.
            if (params.notExistsOrIsNull("tp_code")) {
                if (!dataRow.getString("phase_code").equals(params.getString("phase_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0137",
                            dataRow.getString("wp_code"), dataRow.getString("phase_code"),
                            params.getString("prod_code"), params.getString("phase_code")));
                }
            }
            // tmp_wp holds the valid wps of phase_code, and tmp_tpwp keeps those listed in bs_tpwp
            // for tp_code. The union returns tmp_tpwp when it has rows and falls back to all of
            // tmp_wp otherwise. For example, with A, B and C in the phase and only A and B in the
            // route, C gives no row; if the route lists none of them, C is found through the
            // fallback.
            StringBuilder query = new StringBuilder("select * from (")
                    .append("with tmp_wp as (\n")
                    .append("select global_id,org_code,wp_code,wp_name,is_clct_wp,is_tf_lb,is_bat_qc,lbwp_dpart_type,is_pspl_fst\n")
                    .append("from bs_wp a\n")
                    .append("where a.org_code=:org_code and a.phase_code=:phase_code and is_valid=N'y' \n")
                    .append("),\n")
                    .append("tmp_tpwp as (\n")
                    .append("select *\n" + "from tmp_wp a where exists(select 1 from bs_tpwp x where x.org_code=:org_code and tp_code=:tp_code and a.wp_code=x.wp_code)\n")
                    .append(")\n" + "select * from tmp_tpwp\n" + "union all\n" + "select * from tmp_wp where not exists(select 1 from tmp_tpwp)")
                    .append(") bs_wpmtool_wp_code\n" + "where bs_wpmtool_wp_code.wp_code =:wp_code ");
            DataRow row = masterDaoHelper.selectOne(query.toString(), params);

            // A missing row is an error here only when tp_code was given; bs.msg.0135 names
            // wp_code and tp_code with their values.
            if (params.existsAndNotNull("tp_code") && row == null) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0135",
                        checkHelper.getColumnNameAndValue(params, "wp_code"),
                        checkHelper.getColumnNameAndValue(params, "tp_code")));
            }
            // The second query adds is_ngdeal_wp 'n', so a valid ngdeal wp that passed the first
            // query still fails here with bs.msg.2232.
            query = new StringBuilder("select * from (")
                    .append("with tmp_wp as (\n")
                    .append("select global_id,org_code,wp_code,wp_name,is_clct_wp,is_tf_lb,is_bat_qc,lbwp_dpart_type,is_pspl_fst\n")
                    .append("from bs_wp a\n")
                    .append("where a.org_code=:org_code and a.phase_code=:phase_code and is_valid=N'y' and is_ngdeal_wp=N'n'\n")
                    .append("),\n")
                    .append("tmp_tpwp as (\n")
                    .append("select *\n" + "from tmp_wp a where exists(select 1 from bs_tpwp x where x.org_code=:org_code and tp_code=:tp_code and a.wp_code=x.wp_code)\n")
                    .append(")\n" + "select * from tmp_tpwp\n" + "union all\n" + "select * from tmp_wp where not exists(select 1 from tmp_tpwp)")
                    .append(") bs_wpmtool_wp_code\n" + "where bs_wpmtool_wp_code.wp_code =:wp_code ");
            row = masterDaoHelper.selectOne(query.toString(), params);

            if (row == null) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2232", params.getString("wp_code"), params.getString("tp_code")));
            }
        }

        // Runs only when mo_code is given, and builds a nested bs_mo_tpwp_mes check for the same
        // org_code, mo_code and wp_code.
        if (CoreUtils.bitIsSet(checkType, 2097152L)) {
            if (params.existsAndNotEmpty("mo_code")) {
                DataRow bsMoTpwpDataRow = new DataRowImpl();
                bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
                bsMoTpwpDataRow.setString("org_code", params.getString("org_code"));
                bsMoTpwpDataRow.setString("mo_code", params.getString("mo_code"));
                bsMoTpwpDataRow.setString("wp_code", params.getString("wp_code"));
                // wp_type 1 and 8 each run the nested check with their own fixed check_type mask
                // and ignore its result; any other wp_type does nothing.
                if (params.existsAndNotEmpty("wp_type")) {
                    if(params.getInt("wp_type") == 1){
                        bsMoTpwpDataRow.setLong("check_type", 237057L);
                        checkHelper.checkData(bsMoTpwpDataRow);
                    }

                    if(params.getInt("wp_type") == 8){
                        bsMoTpwpDataRow.setLong("check_type", 1061377L);
                        checkHelper.checkData(bsMoTpwpDataRow);
                    }
                }else {
                    // Without wp_type the nested check runs with check_type 0 and only supplies
                    // data_trans_type, which defaults to 1 when no row comes back.
                    bsMoTpwpDataRow.setLong("check_type", 0);
                    DataRow bsMoTpwp = checkHelper.checkData(bsMoTpwpDataRow);
                    if(null != bsMoTpwp){
                        dataRow.setInt("data_trans_type",bsMoTpwp.getInt("data_trans_type"));
                    }else {
                        dataRow.setInt("data_trans_type",1);
                    }
                }
            }
        }

        // Requires mo_code, reads the mo-level new_lbtype_code and its lbtype_name, and throws
        // bs.msg.2027 when the mo has no bs_mo_tpwp row for this wp.
        if (CoreUtils.bitIsSet(checkType, 1073741824L)) {
            checkHelper.checkParams(params, "mo_code", 5L);
            String querysql = "select b.lbtype_name,a.new_lbtype_code from bs_mo_tpwp a\n" + "left join bs_lbtype b on a.org_code = b.org_code and a.new_lbtype_code=b.lbtype_code\n"
                    + " where a.mo_code =:mo_code and a.wp_code=:wp_code and a.org_code =:org_code";
            DataRow dataTemp = masterDaoHelper.selectOne(querysql, params);
            if (null == dataTemp) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2027",
                        params.getString("wp_code"), params.getString("mo_code")));
            }
            dataRow.setString("mo_wp_lbtype_code", dataTemp.getString("new_lbtype_code"));
            dataRow.setString("mo_wp_lbtype_name", dataTemp.getString("lbtype_name"));
        }

        // The nested bs_mo_tpwp_mes result replaces the param row, so the next query binds
        // mo_tpwp_id (and mo_code) from that returned row.
        if (CoreUtils.bitIsSet(checkType, 36028797018963968L)) {
            DataRow bsMoTpwpDataRow = new DataRowImpl();
            bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
            bsMoTpwpDataRow.setString("org_code", params.getString("org_code"));
            bsMoTpwpDataRow.setString("mo_code", params.getString("mo_code"));
            bsMoTpwpDataRow.setString("wp_code", params.getString("wp_code"));
            bsMoTpwpDataRow.setLong("check_type", 1L);
            bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

            String sql = "select wp_stat from bs_mo_prog_wp bmpw\n"
                    + "left join bs_mo_tpwp bmt on bmpw.mo_tpwp_id = bmt.mo_tpwp_id\n" + " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id";
            // Passes when there are no bs_mo_prog_wp rows at all. With rows, at least one must
            // have wp_stat 2: stats 1 and 3 throw mes.msg.1218, while stats 2 and 4 pass.
            DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);

            if (dataTable.isNotEmpty()) {
                List<DataRowImpl> temp = dataTable.stream().filter((dd) -> {
                    return dd.getInt("wp_stat") == 2;
                }).collect(Collectors.toList());
                if (temp.size() == 0) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1218", params.getString("mo_code"),
                            params.getString("wp_code")));
                }
            }
        }

        if (CoreUtils.bitIsSet(checkType, 67108864L)) {
            if (params.existsAndNotEmpty("tp_code")) {
                // Needs a bs_tpwp row for wp_code and tp_code, otherwise bs.msg.0135; the block is
                // skipped when tp_code is empty.
                String sql = "select tp_code,tp_seq,wp_work_type,is_retest from bs_tpwp where wp_code =:wp_code and tp_code=:tp_code and org_code =:org_code";
                DataRow row = masterDaoHelper.selectOne(sql, params);
                if (row == null) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0135",
                            checkHelper.getColumnNameAndValue(params, "wp_code"),
                            checkHelper.getColumnNameAndValue(params, "tp_code")));
                }
                // 未带制程时以工艺路线工序为准
                if (dataRow.notExistsOrIsEmpty("tp_code")) {
                    dataRow.setString("tp_code", row.getString("tp_code"));
                    dataRow.setObject("tp_seq", row.getObject("tp_seq"));
                    dataRow.setObject("wp_work_type", row.getObject("wp_work_type"));
                    dataRow.setObject("is_retest", row.getObject("is_retest"));
                }
            }
        }

        // Reads the wp's bs_wp_mas row through a nested check and requires wp_kind 2; the message
        // lists wp_code and the wp_kind status.
        if (CoreUtils.bitIsSet(checkType, 34359738368L)) {
            DataRow wpMasParams = new DataRowImpl();
            wpMasParams.setString("org_code", dataRow.getString("org_code"));
            wpMasParams.setString("wp_code", dataRow.getString("wp_code"));
            DataRow wpMasDataRow = checkHelper.checkData("bs_wp_mas", wpMasParams, 1L);
            if (wpMasDataRow.getInt("wp_kind") != 2) {
                String message = checkHelper.getColumnNameAndValue(wpMasDataRow, "wp_code");
                throw new BusinessException(checkHelper.getMultiColumnStatNotOptMsg(wpMasDataRow, message, "wp_kind"));
            }
        }

        // Inverse of the block above: a wp_kind of 2 is the failing case.
        if (CoreUtils.bitIsSet(checkType, 2251799813685248L)) {
            DataRow wpMasParams = new DataRowImpl();
            wpMasParams.setString("org_code", dataRow.getString("org_code"));
            wpMasParams.setString("wp_code", dataRow.getString("wp_code"));
            DataRow wpMasDataRow = checkHelper.checkData("bs_wp_mas", wpMasParams, 1L);
            if (wpMasDataRow.getInt("wp_kind") == 2) {
                String message = checkHelper.getColumnNameAndValue(wpMasDataRow, "wp_code");
                throw new BusinessException(checkHelper.getMultiColumnStatNotOptMsg(wpMasDataRow, message, "wp_kind"));
            }
        }

        // Requires org_code, mo_code, wp_code and mg_type_list, and checks for matching bs_mn_lpn
        // rows within a date window; see checkTranMtrlQd.
        if (CoreUtils.bitIsSet(checkType, 274877906944L)) {
            checkTranMtrlQd(params, dataRow);
        }

        // Requires org_code, mo_code and wp_code, checks that the new wp differs from wp_code_old
        // when given, and then checks the mo-level row of the new wp.
        if (CoreUtils.bitIsSet(checkType, 549755813888L)) {
            checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
            // 新工序不能与原工序相同
            if (params.existsAndNotEmpty("wp_code_old")) {
                boolean equals = params.getString("wp_code").equals(params.getString("wp_code_old"));
                BusinessAssertion.isFalse(equals, messageHelper.getAsFormat("bs.msg.0800",
                        messageHelper.getColumn("mes_wp_code_new"), params.getObject("wp_code"),
                        messageHelper.getColumn("wp_code_old"), params.getObject("wp_code_old")));
            }
            String sql = "select is_clct_wp,is_ngdeal_wp from bs_mo_tpwp x \n"
                    + "where x.org_code = :org_code\n"
                    + "and x.wp_code = :wp_code\n"
                    + "and x.mo_code=:mo_code";
            // The assertion on a null hasData comes before hasData.getString, and a row whose
            // is_ngdeal_wp is 'y' then throws bs.msg.0942.
            DataRow hasData = masterDaoHelper.selectOne(sql, params);
            BusinessAssertion.isFalse(hasData == null, messageHelper.getAsFormat("bs.msg.2027",
                    params.getString("wp_code"), params.getString("mo_code")));
            if ("y".equals(hasData.getString("is_ngdeal_wp"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.0942", params.getString("wp_code")));
            }
        }

        // Requires all five keys and looks for a bs_mo_mtrlloc row matching both mtrl_code and
        // main_code; mes.msg.1888 is raised through BusinessAssertion.isTrue.
        if (CoreUtils.bitIsSet(checkType, 1099511627776L)) {
            checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "mtrl_code", "main_code"}, 3L);
            String sql = "select 1 from bs_mo_mtrlloc x \n"
                    + "where x.org_code = :org_code and x.wp_code = :wp_code and x.mtrl_code=:mtrl_code and x.mo_code=:mo_code and x.main_code=:main_code";
            boolean hasData = masterDaoHelper.hasData(sql, params);
            BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.1888",
                    params.getString("wp_code"), params.getString("mtrl_code"),
                    params.getString("main_code"), params.getString("mo_code")));
        }

        // Here params mtrl_code is matched against the main_code column, not mtrl_code, and a miss
        // gives mes.msg.0340.
        if (CoreUtils.bitIsSet(checkType, 2199023255552L)) {
            checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "mtrl_code"}, 3L);
            String sql = "select 1 from bs_mo_mtrlloc x \n"
                    + "where x.org_code = :org_code and x.wp_code = :wp_code and x.main_code=:mtrl_code and x.mo_code=:mo_code";
            boolean hasData = masterDaoHelper.hasData(sql, params);
            BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.0340",
                    params.getString("wp_code"), params.getString("mtrl_code"), params.getString("mo_code")));
        }

        // Skipped when bad_wps is absent or null; otherwise the wp must appear among its wp_code
        // values. For example, bad_wps with A and B and a wp C throw mas.msg.0664.
        if (CoreUtils.bitIsSet(checkType, 9007199254740992L)) {
            if (params.existsAndNotNull("bad_wps")) {
                DataTable badWps = params.getObject("bad_wps", DataTable.class);
                long count = badWps.stream().filter((e) -> {
                    return e.getString("wp_code").equals(dataRow.getString("wp_code"));
                }).count();
                if (count == 0L) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0664", dataRow.getString("wp_code")));
                }
            }
        }

        // Requires a bs_mo_mn_post row for the mo and wp, otherwise mas.msg.0671.
        if (CoreUtils.bitIsSet(checkType, 18014398509481984L)) {
            checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
            String sql = "select 1 from bs_mo_mn_post bm\n"
                    + "where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code\n";
            if (!masterDaoHelper.hasData(sql, params)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0671",
                        params.getString("mo_code"), params.getString("wp_code")));
            }
        }

        // Requires a bs_mo_mn_mtool row for the mo and wp, otherwise mas.msg.0675.
        if (CoreUtils.bitIsSet(checkType, 72057594037927936L)) {
            checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
            String sql = "select 1 from bs_mo_mn_mtool bm\n"
                    + "where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code\n";
            if (!masterDaoHelper.hasData(sql, params)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0675",
                        params.getString("mo_code"), params.getString("wp_code")));
            }
        }

        if (CoreUtils.bitIsSet(checkType, 144115188075855872L)) {
            checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
            // 治具用量已被关联满
            String sql = "select 1 from bs_mo_mn_mtool bm\n"
                    + "left join mes_mo_eam e on bm.mmd_code =e.eam_main_code and bm.org_code =e.org_code and bm.mo_code =e.mo_code and bm.wp_code =e.wp_code and is_rel_mo = 'y' \n"
                    + "where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code\n"
                    + "group by bm.dosage having bm.dosage <=sum(case when e.mo_code is null then 0 else 1 end )\n";
            // Rows are grouped by dosage and each mes_mo_eam match with is_rel_mo 'y' counts as 1.
            // A dosage of 2 with two linked rows gives 2 <= 2 and throws mas.msg.0676, while one
            // linked row passes.
            if (masterDaoHelper.hasData(sql, params)) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0676",
                        params.getString("wp_code"), params.getString("mo_code")));
            }
        }

        // A missing bs_mo_tpwp row passes; a row whose wp_work_type is not 1 throws bs.msg.2738
        // with the display name of that type.
        if (CoreUtils.bitIsSet(checkType, 576460752303423488L)) {
            checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
            String sql = "select wp_work_type from bs_mo_tpwp bm\n"
                    + " where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code\n";
            DataRow bsMoTpwp = masterDaoHelper.selectOne(sql, params);
            if (bsMoTpwp != null && bsMoTpwp.getInt("wp_work_type") != 1) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2738",
                        params.getString("wp_code"), params.getString("mo_code"),
                        columnMapHelper.getColumnValueName("wp_work_type", bsMoTpwp.getInt("wp_work_type"))));
            }
        }

        // Passes only when a non-cancelled bs_mo_prog_wp row of this mo and wp has wp_pstld_stat 0
        // or 2; otherwise bs.msg.2758.
        if (CoreUtils.bitIsSet(checkType, 1152921504606846976L)) {
            checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
            String sql = "select a.wp_pstld_stat from bs_mo_prog_wp a inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id where b.org_code=:org_code and b.mo_code=:mo_code and b.wp_code=:wp_code and a.wp_pstld_stat in(0,2) and a.is_cancel='n'\n";
            if (!masterDaoHelper.hasData(sql, params)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2758",
                        params.getString("org_code"), params.getString("mo_code"), params.getString("wp_code")));
            }
        }

        // Like the 524288L block but requires phase_type 5, and wp_code is copied onto the phase
        // result so the message names the wp instead of the phase.
        if (CoreUtils.bitIsSet(checkType, 2305843009213693952L)) {
            if (dataRow.existsAndNotEmpty("phase_code")) {
                String orgCode = dataRow.getString("org_code");

                DataRow phaseParams = DataRowImpl.create();
                phaseParams.setString("model_code", "bs_phase");
                phaseParams.setLong("check_type", 1L);
                phaseParams.setString("org_code", orgCode);
                phaseParams.setString("phase_code", dataRow.getString("phase_code"));

                DataRow result = checkHelper.checkData(phaseParams);
                result.setString("wp_code", dataRow.getString("wp_code"));
                if (5 != result.getInt("phase_type")) {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(result, "wp_code", "phase_type"));
                }
            }
        }

        if (CoreUtils.bitIsSet(checkType, 4611686018427387904L)) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("mo_code", params.getString("mo_code"));
            checkParams.setString("org_code", dataRow.getString("org_code"));
            checkParams.setString("wp_code", dataRow.getString("wp_code"));
            String sql = "select bs_mo_mtrlloc_mas.auto_mp,bs_mo_mtrlloc_mas.auto_ld from bs_mo_mtrlloc \n"
                    + "left join bs_mo_mtrlloc_mas on bs_mo_mtrlloc.mtrlloc_id =bs_mo_mtrlloc_mas.mtrlloc_id \n"
                    + "where wp_code=:wp_code and bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mo_code=:mo_code";
            // Only the row that selectOne returns is inspected, and its auto_ld 'y' raises
            // bs.msg.2746; no mtrlloc row at all passes.
            DataRow mtrllocRow = masterDaoHelper.selectOne(sql, checkParams);
            if (mtrllocRow != null && mtrllocRow.existsAndNotEmpty("auto_ld") && "y".equals(mtrllocRow.getString("auto_ld"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2746",
                        checkParams.getString("wp_code"), checkParams.getString("mo_code")));
            }
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.AUTO_MP_IS_NOT)) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("mo_code", params.getString("mo_code"));
            checkParams.setString("org_code", dataRow.getString("org_code"));
            checkParams.setString("wp_code", dataRow.getString("wp_code"));
            // This version uses an inner join, so a bs_mo_mtrlloc row without a matching
            // bs_mo_mtrlloc_mas row does not count, and having no row at all fails with
            // mas.msg.1105.
            String sql = "select bs_mo_mtrlloc_mas.auto_mp,bs_mo_mtrlloc_mas.auto_ld from bs_mo_mtrlloc \n"
                    + " inner join bs_mo_mtrlloc_mas on bs_mo_mtrlloc.mtrlloc_id =bs_mo_mtrlloc_mas.mtrlloc_id \n"
                    + " where wp_code=:wp_code and bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.mo_code=:mo_code";
            if (masterDaoHelper.selectOne(sql, checkParams) == null) {
                String columnMsg = checkHelper.getColumnNameAndValue(checkParams, new String[]{"mo_code", "wp_code"});
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.1105", columnMsg));
            }
            // 还需存在非自动发料的领料计划
            sql += " and bs_mo_mtrlloc_mas.auto_mp <> 'y' \n";
            // The condition is appended to the end of the same where clause, so this second query
            // needs at least one joined row with auto_mp other than 'y'; if every row has 'y' it
            // fails with mas.msg.1526.
            if (masterDaoHelper.selectOne(sql, checkParams) == null) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.1526",
                        checkParams.getString("wp_code"), checkParams.getString("mo_code")));
            }
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.GET_WP_KIND)) {
            // Binds from dataRow, and copies wp_kind only when bs_wp_mas has a row, leaving any
            // existing wp_kind in place otherwise.
            String sql = "select wp_kind from bs_wp_mas \n" + "where wp_code=:wp_code and org_code=:org_code";
            DataRow one = masterDaoHelper.selectOne(sql, dataRow);
            if (null != one) {
                dataRow.setInt("wp_kind", one.getInt("wp_kind"));
            }
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.IS_MAS_HEAT_MO_WP)) {
            // Requires mo_code. A missing bs_mo_tpwp row passes; a row whose bs_mo_tpwp_mas
            // wp_kind is not 2 throws bs.msg.2039 with captions and the display name of the kind.
            checkHelper.checkParams(params, "mo_code", 5L);
            String querysql = "select b.wp_kind,a.org_code,a.wp_code from bs_mo_tpwp a\n"
                    + "left join bs_mo_tpwp_mas b on a.mo_tpwp_id = b.mo_tpwp_id\n" + " where a.mo_code =:mo_code and a.wp_code=:wp_code and a.org_code =:org_code";
            DataRow dataTemp = masterDaoHelper.selectOne(querysql, params);
            if (null != dataTemp && 2 != dataTemp.getInt("wp_kind")) {
                String moCode = messageHelper.getColumn("mo_code");
                String wpCode = messageHelper.getColumn("wp_code");
                String wpKind = messageHelper.getColumn("wp_kind");
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2039",moCode,params.getString("mo_code"),wpCode,dataRow.getString("wp_code"),wpKind,
                        columnMapHelper.getColumnValueName("wp_kind",dataTemp.getInt("wp_kind"))));

            }
        }

        /**
         *根据工单制程编码查询工单工序机台信息
         */
        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.GET_WU_DEV_BY_MO)) {
            // Skipped without mo_code. Otherwise wc and team come from the mo's wp row, and wu and
            // dev are filled only when exactly one candidate exists.
            if (params.existsAndNotEmpty("mo_code")) {

                String wcSql = "select bs_mo_tpwp.*,bs_mo_tpwp_mas.wc_code,bs_wc.wc_name,\n"
                        + "bs_mo_mas.team_code,bs_team.team_name \n"
                        + " from bs_mo_tpwp \n"
                        + "left join bs_mo_tpwp_mas on bs_mo_tpwp.mo_tpwp_id = bs_mo_tpwp_mas.mo_tpwp_id\n"
                        + "left join bs_mo_mas on bs_mo_tpwp.mo_code = bs_mo_mas.mo_code and bs_mo_mas.org_code = bs_mo_tpwp.org_code\n"
                        + "left join bs_wc on bs_mo_tpwp.org_code = bs_wc.org_code and bs_mo_tpwp_mas.wc_code = bs_wc.wc_code\n"
                        + "left join bs_team on bs_team.org_code = bs_mo_tpwp.org_code and bs_team.team_code = bs_mo_mas.team_code\n"
                        + "where bs_mo_tpwp.org_code =:org_code and bs_mo_tpwp.mo_code =:mo_code and bs_mo_tpwp.wp_code =:wp_code";
                // wc_code, wc_name, team_code and team_name are copied as they are, nulls
                // included, whenever the bs_mo_tpwp row exists.
                DataRow wcRow = masterDaoHelper.selectOne(wcSql, params);
                if (null != wcRow) {
                    dataRow.setObject("wc_code", wcRow.getObject("wc_code"));
                    dataRow.setObject("wc_name", wcRow.getObject("wc_name"));
                    dataRow.setObject("team_code", wcRow.getObject("team_code"));
                    dataRow.setObject("team_name", wcRow.getObject("team_name"));
                }

                String wuSql = "select aa.wu_code from  bs_mo_sched_wp aa\n"
                        + "left join bs_mo_tpwp bb on aa.mo_tpwp_id =bb.mo_tpwp_id \n"
                        + "where aa.org_code =:org_code and aa.mo_code =:mo_code and bb.wp_code=:wp_code ";
                DataTable wuList = masterDaoHelper.select(wuSql, params);
                // A single bs_mo_sched_wp row fills wu_code unless its value is the "-"
                // placeholder; two or more rows leave wu_code untouched.
                if(wuList != null && wuList.size()==1 && !"-".equals(wuList.get(0).getString("wu_code"))){
                    dataRow.setString("wu_code",wuList.get(0).getString("wu_code"));
                }

                String sql = "select bw.wu_code,bw.wu_name,wc.wc_code,wc.wc_name,pw.org_code from bs_mo_prog_wp pw \n" + "inner join bs_wu bw on bw.org_code =pw.org_code and bw.wu_code =pw.wu_code \n"
                        + "inner join bs_mo_tpwp bm on bm.mo_tpwp_id =pw.mo_tpwp_id \n"
                        + "left join bs_wu_mas wm on bw.org_code =wm.org_code and bw.wu_code =wm.wu_code\n"
                        + "left join bs_wc wc on wc.org_code =wm.org_code and wc.wc_code =wm.wc_code\n"
                        + "where pw.org_code =:org_code\n" + "and pw.mo_code=:mo_code and bm.wp_code =:wp_code \n"
                        + "and pw.is_cancel='n'\n";
                // The later bs_mo_prog_wp lookup can overwrite the wu_code set from the schedule,
                // and it also sets wu_name when it holds exactly one non-cancelled row.
                DataTable table = masterDaoHelper.select(sql, params);
                if(!table.isEmpty()&&table.size()==1){
                    DataRow row = table.get(0);
                    if(!row.existsAndIsEmpty("wu_code")&&!row.getString("wu_code").equals("-")){
                        dataRow.setString("wu_code",row.getString("wu_code"));
                        dataRow.setString("wu_name",row.getString("wu_name"));

                        String devSql = "select org_code,dev_code,dev_name from bs_dev where org_code =:org_code and wu_code =:wu_code and is_valid = 'y'";
                        // The prog row itself serves as the parameter row, since it carries the
                        // org_code and wu_code the bs_dev query needs; dev fields are filled only
                        // when exactly one valid dev matches.
                        DataTable dataTable = masterDaoHelper.select(devSql, row);
                        if(dataTable.isNotEmpty()&&dataTable.size()==1){
                            dataRow.setObject("dev_code",dataTable.get(0).getObject("dev_code"));
                            dataRow.setObject("dev_name",dataTable.get(0).getObject("dev_name"));
                        }
                    }

                }
            }

        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.NEXT_IS_BAT_QC_IS_N)) {
            /**
             * sql语句:
             * 当前选择的工序下一工序是否批量质检，如果是，报出提示，该工单下一关联的批量质检工序
             *
             */
            String sql = "select tt.wp_code from bs_tpwp tt join bs_tpstru bt on tt.wp_code=bt.wp_code and tt.tp_code=bt.tp_code and bt.org_code=tt.org_code\n" +
                    "where tt.tp_code=:tp_code and tt.org_code=:org_code and tt.is_bat_qc='y' and bt.pre_clct_wp_code=:wp_code\n";
            // Binds tp_code, org_code and wp_code from dataRow; the 67108864L block above can fill
            // tp_code there when it is empty.
            DataRow row = masterDaoHelper.selectOne(sql, dataRow);
            if (null != row) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.3310",
                        dataRow.getString("wp_code"), row.getString("wp_code")));
            }
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.TPWP_WP_WORK_TYPE_IS_SELF)) {
            {
                // A missing bs_tpwp row passes; a row whose wp_work_type is not 1 throws
                // bs.msg.2446 naming wp_code, tp_code and the display name of the type.
                String sql = "select bm.wp_work_type from bs_tpwp bm\n"
                        + " where bm.org_code =:org_code and bm.wp_code =:wp_code and bm.tp_code=:tp_code\n";
                DataRow row = masterDaoHelper.selectOne(sql, params);
                if (row != null) {
                    if (row.getInt("wp_work_type") != 1) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2446", params.getString("wp_code"), params.getString("tp_code"),
                                columnMapHelper.getColumnValueName("wp_work_type", row.getInt("wp_work_type"))));

                    }
                }
            }
        }

        //检查当前选择的制令工序是否正确
        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.MAS_INVOKE_LESS_CUR_WP)) {
            // Variant of checkRevokeWpLt driven by isrp_tpwp and the mas_lb_* tables.
            checkRevokeWpLtMas(params);
        }

        //检查工序是否是重工工序
        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.TPWP_IS_RETEST_N)) {
            // Skipped when is_retest is absent or empty; only 'y' fails, with the shared
            // bs.msg.2100 key and the is_retest caption.
            if(dataRow.existsAndNotEmpty("is_retest")){
                if ("y".equals(dataRow.getString("is_retest"))) {
                    String msg = messageHelper.getAsFormat("bs.msg.2100", dataRow.getString("wp_code"),
                            messageHelper.getColumn("is_retest"));
                    throw new BusinessException(msg);
                }
            }
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.LPN_LOC_EXISTS_WP)) {
            // Requires mo_code and swh_dev_code and checks for bs_mn_lpn rows on that swh_dev_code
            // for this mo and wp within a date window.
            checkBsMnLpnLocExistsWpCode(params,dataRow);
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.NOT_EXISTS_PCB_WS_DT)) {
            String sql = "select ws_code from pcb_ws_dt p \n"
                    + "where p.org_code=:org_code and p.wp_code = :wp_code";
            // The first matching pcb_ws_dt row supplies the ws_code shown in the "already exists"
            // message together with wp_code.
            DataRow drPcbWsDt = masterDaoHelper.selectOne(sql, params);
            if(drPcbWsDt!=null){
                DataRow errorDr = new DataRowImpl();
                errorDr.setString("wp_code",params.getString("wp_code"));
                errorDr.setString("ws_code",drPcbWsDt.getString("ws_code"));
                throw new BusinessException(checkHelper.getColumnExistsMsg(errorDr, new String[]{"wp_code", "ws_code"}));
            }
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.NOT_EXISTS_PCB_WP_FACTOR)) {
            String sql = "select 1 from pcb_wp_factor p \n"
                    + "where p.org_code=:org_code and p.wp_code = :wp_code";
            // Any pcb_wp_factor row for the wp makes it fail with an "already exists" message on
            // wp_code.
            DataRow drPcbWsDt = masterDaoHelper.selectOne(sql, params);
            if(drPcbWsDt!=null){
                throw new BusinessException(checkHelper.getColumnExistsMsg(params, new String[]{"wp_code"}));
            }
        }
        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.PHASE_TYPE_IS_PCB)) {
            // Runs only when the joined phase_type is present and hands it to checkStat with the
            // expected value 4, naming phase_code in the message.
            if (dataRow.existsAndNotEmpty("phase_type")) {
                checkHelper.checkStat(dataRow, "phase_code",
                        "phase_type", 4);
            }
        }
        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.PROD_IN_BS_TPWP)) {
            String sql = "select is_valid,tp_code from bs_fixtp \n"
                    + "where org_code=:org_code and prod_code =:prod_code \n";
            // The lookup chain runs from bs_fixtp for prod_code, to the bs_tp of that tp_code, to
            // the bs_tpwp link, and each missing or invalid ('n') step has its own message key
            // from bs.msg.4201 to bs.msg.4205.
            DataRow bsFixtpDr = masterDaoHelper.selectOne(sql, params);
            if(bsFixtpDr==null){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.4201",params.getString("org_code"),params.getString("prod_code")));
            }else if("n".equals(bsFixtpDr.getString("is_valid"))){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.4202",params.getString("org_code"),params.getString("prod_code")));
            }
            // Writes tp_code into the caller's params, so the change is visible to every later
            // block and after check returns.
            params.setString("tp_code",bsFixtpDr.getString("tp_code"));

            sql = "select is_valid,tp_code from bs_tp \n"
                    + "where org_code=:org_code and tp_code =:tp_code \n";
            DataRow bsTpDr = masterDaoHelper.selectOne(sql, params);
            if(bsTpDr==null){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.4203",params.getString("prod_code"),params.getString("org_code")));
            }else if("n".equals(bsTpDr.getString("is_valid"))){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.4204",params.getString("org_code"),params.getString("prod_code")));
            }

            // wp_code in params is overwritten with the wp of dataRow before the bs_tpwp lookup.
            params.setString("wp_code",dataRow.getString("wp_code"));

            sql = "select 1 from bs_tpwp \n"
                    + "where org_code=:org_code and tp_code =:tp_code and wp_code =:wp_code \n";
            if (!masterDaoHelper.hasData(sql, params)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.4205",
                        params.getString("org_code"),
                        params.getString("prod_code"),
                        params.getString("wp_code")));
            }
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.GET_COMPONENT_TYPE)) {
            String sql = "select component_type from bs_wp_pcb\n"
                    + "where org_code=:org_code and wp_code=:wp_code";
            DataRow bsWpPcbDr = masterDaoHelper.selectOne(sql, params);
            if(bsWpPcbDr==null){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.4206",params.getString("org_code"),params.getString("wp_code")));
            }
            // Requires a bs_wp_pcb row, otherwise bs.msg.4206, and copies its component_type into
            // dataRow as an int.
            dataRow.setInt("component_type",bsWpPcbDr.getInt("component_type"));
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.EXISTS_BS_TPWP)) {
            String sql = "select 1 \n"
                    + "from bs_tpwp \n"
                    + "where org_code =:org_code and wp_code =:wp_code and tp_code =:tp_code";
            // Requires the bs_tpwp link of wp_code to tp_code, otherwise bs.msg.4207.
            DataRow bsWpPcbDr = masterDaoHelper.selectOne(sql, params);
            if(bsWpPcbDr==null) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.4207", params.getString("org_code"),params.getString("wp_code"),params.getString("tp_code")));
            }
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.EQUAL_PHASE_CODE)) {
            String phaseCode = dataRow.getString("phase_code");
            String voPhaseCode = params.getString("phase_code");
            // Compared through the wp's phase_code, so a wp with a phase_code and params without
            // one fails with bs.msg.4208.
            if(!phaseCode.equals(voPhaseCode)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.4208",params.getString("wp_code"),phaseCode, params.getString("prod_code"),voPhaseCode));
            }
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.GET_PS_AND_GOP)) {
            String sql = "with tmp_wp as (\n"
                    + "select a.org_code,a.wp_code,a.wp_name,a.is_clct_wp,a.is_tf_lb,b.ps_code,c.ps_name,c.is_pli,b.gop_code,d.gop_name,d.gop_level\n"
                    + "from bs_wp a \n"
                    + "inner join bs_wp_pcb b on a.org_code=b.org_code and a.wp_code=b.wp_code\n"
                    + "left join bs_post c on b.org_code=c.org_code and b.ps_code=c.ps_code\n"
                    + "left join bs_gop d on b.org_code=d.org_code and b.gop_code=d.gop_code\n"
                    + "where a.org_code=:org_code and a.phase_code=:phase_code and a.is_valid='y'  \n"
                    + "and is_ngdeal_wp='n'\n"
                    + "),\n"
                    + "tmp_tpwp as (\n"
                    + "  select a.org_code,a.wp_code,a.wp_name,a.is_clct_wp,a.is_tf_lb,a.ps_code,a.ps_name,a.is_pli,a.gop_code,a.gop_name,a.gop_level\n"
                    + "  from tmp_wp a where exists(select 1 from bs_tpwp x where x.org_code=:org_code and tp_code=:tp_code and a.wp_code=x.wp_code)\n"
                    + ")\n"
                    + "select tmp_tpwp.org_code,tmp_tpwp.wp_code,tmp_tpwp.wp_name,tmp_tpwp.is_clct_wp,tmp_tpwp.is_tf_lb,tmp_tpwp.ps_code,tmp_tpwp.ps_name,tmp_tpwp.is_pli,tmp_tpwp.gop_code,tmp_tpwp.gop_name,tmp_tpwp.gop_level from tmp_tpwp where tmp_tpwp.wp_code=:wp_code\n"
                    + "union all\n"
                    + "select tmp_wp.org_code,tmp_wp.wp_code,tmp_wp.wp_name,tmp_wp.is_clct_wp,tmp_wp.is_tf_lb,tmp_wp.ps_code,tmp_wp.ps_name,tmp_wp.is_pli,tmp_wp.gop_code,tmp_wp.gop_name,tmp_wp.gop_level from tmp_wp where not exists(select 1 from tmp_tpwp) and tmp_wp.wp_code=:wp_code";
            // Uses the same route-or-phase fallback as the 1048576L query, limited to valid
            // non-ngdeal wps that have a bs_wp_pcb row; the row's ps and gop columns are merged
            // into dataRow.
            DataRow psAndGop = masterDaoHelper.selectOne(sql, params);
            dataRow.addAll(psAndGop);
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.MTLD_STAT_IS_NOT_OR_PART)) {
            checkHelper.checkParams(params, new String[]{"org_code","mo_code","wp_code"}, 3L);
            // Passes only when a non-cancelled bs_mo_prog_wp row of this mo and wp has
            // wp_mtld_stat 0 or 2; otherwise bs.msg.2759.
            String sql = "select 1 from bs_mo_prog_wp a inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id where b.org_code=:org_code and b.mo_code=:mo_code and b.wp_code=:wp_code and a.wp_mtld_stat in(0,2) and a.is_cancel='n'\n";
            if (!masterDaoHelper.hasData(sql, params)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2759", params.getString("org_code"), params.getString("mo_code"), params.getString("wp_code")));
            }
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.LD_STAT_IS_NOT_OR_PART)) {
            checkHelper.checkParams(params, new String[]{"org_code","mo_code","wp_code"}, 3L);
            // Same shape on wp_ld_stat, with bs.msg.2760.
            String sql = "select 1 from bs_mo_prog_wp a inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id where b.org_code=:org_code and b.mo_code=:mo_code and b.wp_code=:wp_code and a.wp_ld_stat in(0,2) and a.is_cancel='n'\n";
            if (!masterDaoHelper.hasData(sql, params)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2760", params.getString("org_code"), params.getString("mo_code"), params.getString("wp_code")));
            }
        }

        if (CoreUtils.bitIsSet(checkType, BsCheckType.BsWp.EMP_POST_DEFAULT_BY_ONE)) {
            checkHelper.checkParams(params, new String[]{"org_code","mo_code","wp_code"}, 3L);
            // Sets the default wu only when exactly one prog row qualifies: wp_pstld_stat 0 or 2,
            // wp_stat not 4, not cancelled, and tf_code null.
            String progWpsql = "select bw.wu_code,bw.wu_name from bs_mo_prog_wp pw \n" + "inner join bs_wu bw on bw.org_code =pw.org_code and bw.wu_code =pw.wu_code \n"
                    + "inner join bs_mo_tpwp bm on bm.mo_tpwp_id =pw.mo_tpwp_id \n"
                    + "where pw.org_code =:org_code\n" + "and pw.mo_code=:mo_code and bm.wp_code =:wp_code "
                    + "and pw.wp_pstld_stat in (0,2) and pw.wp_stat <> 4 and pw.is_cancel='n' and pw.tf_code is null\n";
            DataTable progWpList = masterDaoHelper.select(progWpsql, params);
            if (progWpList != null && progWpList.size() == 1){
                dataRow.setString("wu_code",progWpList.get(0).getString("wu_code"));
                dataRow.setString("wu_name",progWpList.get(0).getString("wu_name"));
            }
            // Posts whose loaded count in mes_mo_post_ld (pstld_stat 1) equals std_pnum are left
            // out, and ps_code is set only when exactly one post remains.
            String postSql = "select bp.ps_code from bs_mo_mn_post bm\n"
                    + "inner join bs_post bp on bp.org_code =bm.org_code and bm.ps_code =bp.ps_code \n"
                    + "where bm.org_code =:org_code and bm.mo_code =:mo_code and bm.wp_code =:wp_code\n" + " and not exists (select 1 from mes_mo_post_ld ml\n"
                    + "where ml.org_code =bm.org_code and ml.mo_code =bm.mo_code and ml.wp_code =bm.wp_code and ml.ps_code =bm.ps_code and ml.pstld_stat = 1\n"
                    + "group by ml.mo_code having bm.std_pnum=count(1))";
            DataTable postList = masterDaoHelper.select(postSql, params);
            if (postList != null && postList.size() == 1) {
                dataRow.setString("ps_code",postList.get(0).getString("ps_code"));
            }
        }
    }

    /**
     * Returns without changes when org_code, mo_code or wp_code is empty. Otherwise it runs the
     * bs_mo check with check_type 1 OR-ed with GET_MO_WP_DTSRC_DPART and copies the two dpart keys
     * only when lbwp_max_dpart came back non-empty.
     */
    private void getMoWpDtsrcDpart(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("org_code")) {
            return;
        }
        if (params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code")) {
            return;
        }

        DataRow mo = new DataRowImpl();
        mo.setObject("org_code", params.getObject("org_code"));
        mo.setObject("mo_code", params.getObject("mo_code"));
        mo.setObject("wp_code", params.getObject("wp_code"));
        BigInteger checkType = CoreUtils.bitOr(1L, BsCheckType.BsMo.GET_MO_WP_DTSRC_DPART);
        DataRow moData = checkHelper.checkData("bs_mo", mo, checkType);
        if (moData.existsAndNotEmpty("lbwp_max_dpart")) {
            dataRow.addAll(moData, new String[]{"lbwp_max_dpart", "lbwp_min_dpart"});
        }
    }

    /**
     * Loads the mo's stdacc rows for the wp and tags each row with bind_num 0 before storing the
     * table as stdacc_types. For example, lb_cnt values 10 and 5 give lb_group_num 15. Nothing is
     * written when no rows match or a guard key is empty.
     */
    private void checkWpIsStdaccGetBindType(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("org_code")) {
            return;
        }
        if (params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        String sql1 = "select a.global_id, a.bs_mo_lb_stdacc_id, a.org_code, a.mo_code,\n"
                + "a.mo_tpwp_id,a.sub_lbtype_code, a.sub_lbrule_code, a.olbrule_code,\n"
                + "a.lb_cnt, a.label_temp_code,a.is_chk_ootime, a.is_inside_lb, a.is_chk_tfcmp,\n"
                + "a.cust_code, a.mtrl_code, a.remark, a.created_by, a.created_date,\n"
                + "a.updated_by, a.updated_date\n" + " from bs_mo_lb_stdacc a\n"
                + "left join bs_mo_tpwp b on a.org_code = b.org_code \n"
                + "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and b.wp_code =:wp_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        DataTable dts = masterDaoHelper.select(sql1, temp);
        if (dts.isNotEmpty()) {
            BigDecimal num = BigDecimal.ZERO;
            for (DataRowImpl accHd : dts.getRows()) {
                // NumberUtils.add accumulates the BigDecimal total row by row, starting from zero.
                num = NumberUtils.add(num, accHd.getNumeric("lb_cnt"));
                accHd.setLong("bind_num", 0L);
            }
            dataRow.setObject("lb_group_num", num);
            dataRow.setObject("stdacc_types", dts);
        }
    }

    /**
     * Reuses stdacc_types when present, or loads it, and returns when there is still none. It then
     * fetches the mo's mes_mo_lb_acclb labels for those stdacc ids and splits them into binds_dts
     * and not_binds_dts.
     */
    private void checkWpIsStdaccGetData(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("org_code")) {
            return;
        }
        if (params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        DataTable stdaccTypes = null;
        if (dataRow.notExistsOrIsEmpty("stdacc_types")) {
            checkWpIsStdaccGetBindType(params, dataRow);
        }
        if (dataRow.notExistsOrIsEmpty("stdacc_types")) {
            return;
        }
        stdaccTypes = dataRow.getObject("stdacc_types", DataTable.class);
        List<String> ids = new ArrayList<>();
        if (null != stdaccTypes && stdaccTypes.isNotEmpty()) {
            stdaccTypes.forEach((b) -> {
                ids.add(b.getString("bs_mo_lb_stdacc_id"));
            });
        }
        // Batch size for the in list. For example, 450 ids run as batches of 200, 200 and 50.
        int count = 200;

        String sql = " with tmp_lb as (\n"
                + "select * from mes_mo_lb_acclb a where a.org_code =:org_code and a.mo_code =:mo_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});

        DataTable dtsAll = new DataTable();
        if (ids.size() > 0) {
            List<String> tempIds = new ArrayList<>();
            DataTable dtsAllTemp = new DataTable();
            // The shared prefix is closed with an in (:ids) filter, so every batch runs the same
            // text and only the ids parameter changes.
            sql += " and a.bs_mo_lb_stdacc_id in (:ids)  )\n"
                    + " select a.global_id, a.mo_acclb_id, a.org_code, a.mo_code, a.acclb_code,\n"
                    + "a.bs_mo_lb_stdacc_id, a.lb_code, a.mo_tpwp_id, a.is_use, a.is_print, a.print_user,\n"
                    + "a.print_date, a.print_times, a.lb_grp, a.lb_grp_user, a.lb_grp_date, a.remark,\n"
                    + "a.created_by, a.created_date, a.updated_by, a.updated_date,d.mtrl_code,d.mtrl_name,\n"
                    + "d.mtrl_desc,v1.created_name,v2.updated_name,c.sub_lbtype_code,\n"
                    + "bs_lbtype.lbtype_name sub_lbtype_name \n" + "from tmp_lb a \n"
                    + "left join bs_mo_lb_stdacc c on a.org_code = c.org_code \n"
                    + "and a.mo_code = c.mo_code \n" + "and a.bs_mo_lb_stdacc_id  = c.bs_mo_lb_stdacc_id  \n"
                    + "left join bs_mtrl d on d.org_code = c.org_code and d.mtrl_code = c.mtrl_code \n"
                    + "left join vi_created_name v1 on v1.user_code = a.created_by \n"
                    + "left join vi_updated_name v2 on v2.user_code = a.updated_by  \n"
                    + "left join bs_lbtype on bs_lbtype.org_code = a.org_code and bs_lbtype.lbtype_code = c.sub_lbtype_code\n ";
            // 按批次分段查询，避免 in 参数过多
            for (int i = 0; i < ids.size(); i++) {
                tempIds.add(ids.get(i));
                // A full batch runs at once and tempIds is emptied after the query; the leftover,
                // smaller batch runs after the loop.
                if (tempIds.size() >= count) {
                    temp.setObject("ids", tempIds);

                    DataRow q = new DataRowImpl();
                    q.setObject("a_sql", sql);
                    q.setObject("a_params", temp);
                    DataTable dts = bsService.queryDatasExceed(q);
                    tempIds.clear();
                    dtsAllTemp.addRows(dts.getRows());
                }
            }
            if (tempIds.size() > 0) {
                temp.setObject("ids", tempIds);
                DataRow q = new DataRowImpl();
                q.setObject("a_sql", sql);
                q.setObject("a_params", temp);
                DataTable dts = bsService.queryDatasExceed(q);
                dtsAllTemp.addRows(dts.getRows());
            }
            if (dtsAllTemp.isNotEmpty()) {
                dtsAll.addRows(dtsAllTemp.getRows());
            }

        } else {
            // With no ids the query runs once over every label of the mo, without a stdacc filter.
            sql = " with tmp_lb as (\n"
                    + "select * from mes_mo_lb_acclb a where a.org_code =:org_code and a.mo_code =:mo_code  \n"
                    + ")\n" + "select a.global_id, a.mo_acclb_id, a.org_code, a.mo_code, a.acclb_code,\n"
                    + "a.bs_mo_lb_stdacc_id, a.lb_code, a.mo_tpwp_id, a.is_use, a.is_print, a.print_user,\n"
                    + "a.print_date, a.print_times, a.lb_grp, a.lb_grp_user, a.lb_grp_date, a.remark,\n"
                    + "a.created_by, a.created_date, a.updated_by, a.updated_date,d.mtrl_code,d.mtrl_name,\n"
                    + "d.mtrl_desc,v1.created_name,v2.updated_name,c.sub_lbtype_code,\n"
                    + "bs_lbtype.lbtype_name sub_lbtype_name \n" + "from tmp_lb a\n"
                    + "left join bs_mo_lb_stdacc c on a.org_code = c.org_code \n"
                    + "and a.mo_code = c.mo_code \n" + "and a.bs_mo_lb_stdacc_id  = c.bs_mo_lb_stdacc_id  \n"
                    + "left join bs_mtrl d on d.org_code = c.org_code and d.mtrl_code = c.mtrl_code \n"
                    + "left join vi_created_name v1 on v1.user_code = a.created_by \n"
                    + "left join vi_updated_name v2 on v2.user_code = a.updated_by  \n"
                    + "left join bs_lbtype on bs_lbtype.org_code = a.org_code and bs_lbtype.lbtype_code = c.sub_lbtype_code\n ";
            DataRow q = new DataRowImpl();
            q.setObject("a_sql", sql);
            q.setObject("a_params", temp);
            DataTable dts = bsService.queryDatasExceed(q);
            dtsAll.addRows(dts.getRows());
        }

        DataTable dts1 = new DataTable();
        DataTable dts2 = new DataTable();
        // Rows with a non-empty lb_grp become binds_dts. Rows without lb_grp are filtered to
        // is_use 'n' for not_binds_dts. For example, three rows (grouped; ungrouped 'n'; ungrouped
        // 'y') give one bound and one not-bound row. When no labels come back, neither key is set.
        if (dtsAll.isNotEmpty()) {
            List<DataRowImpl> list1 = dtsAll.stream().filter((b) -> {
                return b.existsAndNotEmpty("lb_grp");
            }).collect(Collectors.toList());
            List<DataRowImpl> list2 = dtsAll.stream().filter((b) -> {
                return b.notExistsOrIsEmpty("lb_grp");
            }).collect(Collectors.toList());
            if (!list1.isEmpty()) {
                dts1.addRows(list1);
            }
            if (!list2.isEmpty()) {
                dts2.addRows(list2);
            }
            dataRow.setObject("binds_dts", dts1);
            if (dts2.isNotEmpty()) {
                List<DataRowImpl> list = dts2.stream().filter((b) -> {
                    return "n".equals(b.getString("is_use"));
                }).collect(Collectors.toList());
                DataTable temps = new DataTable();
                temps.addRows(list);
                dataRow.setObject("not_binds_dts", temps);
            } else {
                dataRow.setObject("not_binds_dts", dts2);
            }
        }
    }

    /**
     * Throws mes.msg.1725, naming mo_code and wp_code, when no bs_mo_lb_stdacc row of the mo maps
     * to this wp; the check is skipped when a guard key is empty.
     */
    private void checkWpIsStdacc(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("org_code")) {
            return;
        }
        if (params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        String sql = "select 1 from bs_wp where org_code =:org_code and wp_code =:wp_code \n"
                + "and exists(select 1 from bs_mo_lb_stdacc x \n"
                + "inner join bs_mo_tpwp y on x.org_code=y.org_code and x.mo_code=y.mo_code \n"
                + "and x.mo_tpwp_id=y.mo_tpwp_id\n"
                + "where x.org_code=:org_code and x.mo_code=:mo_code and bs_wp.wp_code=y.wp_code)";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        if (!masterDaoHelper.hasData(sql, temp)) {
            String val1 = checkHelper.getColumnNameAndValue(params, new String[]{"mo_code", "wp_code"});
            String msg = messageHelper.getAsFormat("mes.msg.1725", val1);
            throw new BusinessException(msg);
        }
    }

    /**
     * Skipped when org_code, wp_code or tp_code is empty; otherwise the bs_tpwp link must exist or
     * bs.msg.0135 is thrown.
     */
    private void checkWpIsPhase(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("org_code")) {
            return;
        }
        if (params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("tp_code")) {
            return;
        }
        String sql = "select 1 from bs_tpwp where org_code =:org_code and wp_code =:wp_code and tp_code =:tp_code";
        if (!masterDaoHelper.hasData(sql, params)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0135",
                    checkHelper.getColumnNameAndValue(params, "wp_code"),
                    checkHelper.getColumnNameAndValue(params, "tp_code")));
        }
    }

    /**
     * Returns every mes_mo_lb_acclb row with a non-null lb_code for the mo and wp, joined with
     * label quantity, product and updater name, and stores the table unconditionally.
     */
    private void getAccMoWpBindAcc(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        String sql = "select a.global_id, a.mo_acclb_id, a.org_code, a.mo_code, a.acclb_code, \n"
                + "a.bs_mo_lb_stdacc_id, a.lb_code, a.mo_tpwp_id, a.is_use, a.is_print, a.print_user,\n"
                + "a.print_date, a.print_times, a.lb_grp, a.lb_grp_user, a.lb_grp_date, a.remark,\n"
                + "a.created_by, a.created_date, a.updated_by, a.updated_date,m.lb_qty,\n"
                + "a.updated_by as op_user_code,a.updated_date as op_date,\n"
                + "v1.updated_name as op_user_name,mo.prod_code mtrl_code,bm.prod_name mtrl_name \n"
                + "from mes_mo_lb_acclb a\n" + "left join mes_mo_lb e on a.org_code = e.org_code \n"
                + "and a.acclb_code = e.lb_code \n"
                + "left join bs_mo mo on mo.org_code = a.org_code and mo.mo_code = e.mo_code \n"
                + "left join vi_bs_prod bm on e.org_code = bm.org_code and mo.prod_code = bm.prod_code \n"
                + "left join mes_mo_lb m on a.org_code = m.org_code and a.mo_code = m.mo_code and a.lb_code = m.lb_code \n"
                + "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code "
                + "and a.mo_tpwp_id = b.mo_tpwp_id \n" + "left join vi_updated_name v1 on v1.user_code = a.updated_by \n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code \n" + "and b.wp_code  =:wp_code " + " and a.lb_code is not null";

        DataTable dts = masterDaoHelper.select(sql, params);
        dataRow.setObject("acc_mo_wp_bindaccs", dts);
    }

    /**
     * Stops at the first stdacc row that has an olbrule_code, so with several rules only one code
     * is reported.
     */
    private void getAccMoWpLbrule(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        String sql = "select a.global_id,a.olbrule_code from bs_mo_lb_stdacc a \n"
                + "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and b.mo_tpwp_id = a.mo_tpwp_id\n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and b.wp_code =:wp_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            return;
        }
        for (DataRowImpl d : dts.getRows()) {
            if (d.existsAndNotEmpty("olbrule_code")) {
                dataRow.setObject("acc_mo_wp_olbrule_code", d.getObject("olbrule_code"));
                break;
            }
        }
    }

    /**
     * Describes each distinct label rule linked to the mo's wp through a nested bs_olbrule check
     * (check_type 9). Each description is prefixed with the row's sub_lbtype_code and stored in
     * mo_wp_olbrule_temp_rules. The table is created only when stdacc rows exist.
     */
    private void getAccMoWpOlbrule(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        String sql = "select a.global_id,a.olbrule_code,a.sub_lbtype_code from bs_mo_lb_stdacc a \n"
                + "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and b.mo_tpwp_id = a.mo_tpwp_id\n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and b.wp_code =:wp_code";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            return;
        }
        DataTable tempRules = new DataTable();
        dataRow.setObject("mo_wp_olbrule_temp_rules", tempRules);

        List<String> tempD1 = new ArrayList<>();
        dts.forEach((b) -> {
            DataRowImpl result = new DataRowImpl();
            DataRow valData = b;
            if (valData.notExistsOrIsEmpty("olbrule_code")) {
                // A return inside the forEach lambda skips only the current row, here a row
                // without olbrule_code.
                return;
            }
            String olbruleCode = valData.getString("olbrule_code");
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_olbrule");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("olbrule_code", olbruleCode);
            in.setLong("check_type", 9L);
            DataRow olbruleData = checkHelper.checkData(in);
            String msg = "";
            if (olbruleData.existsAndNotEmpty("chk_pref_char")) {
                msg += messageHelper.getColumn("chk_pref_char") + messageHelper.get("common.colon")
                        + olbruleData.getObject("chk_pref_char") + messageHelper.get("common.stopsign");
            }
            if (olbruleData.existsAndNotEmpty("chk_suff_char")) {
                msg += messageHelper.getColumn("chk_suff_char") + messageHelper.get("common.colon")
                        + olbruleData.getObject("chk_suff_char") + messageHelper.get("common.stopsign");
            }
            if (olbruleData.existsAndNotEmpty("chk_char_len")) {
                msg += messageHelper.getColumn("chk_char_len") + messageHelper.get("common.colon")
                        + olbruleData.getObject("chk_char_len") + messageHelper.get("common.stopsign");
            }

            // Cut details (bpos, rag, std value) are added only when cut_ord is non-zero; a
            // cut_ord of 0 leaves them out even when they are set.
            if (0 != olbruleData.getInt("cut_ord")) {
                String val1 = columnMapHelper.getColumnValueName("cut_ord", olbruleData.getInt("cut_ord"));
                msg += messageHelper.getColumn("cut_ord") + messageHelper.get("common.colon") + val1 + messageHelper.get("common.stopsign");
                if (olbruleData.existsAndNotEmpty("cut_bpos")) {
                    msg += messageHelper.getColumn("cut_bpos") + messageHelper.get("common.colon")
                            + olbruleData.getObject("cut_bpos") + messageHelper.get("common.stopsign");
                }
                if (olbruleData.existsAndNotEmpty("cut_rag")) {
                    msg += messageHelper.getColumn("cut_rag") + messageHelper.get("common.colon")
                            + olbruleData.getObject("cut_rag") + messageHelper.get("common.stopsign");
                }
                if (olbruleData.existsAndNotEmpty("cut_std_value")) {
                    msg += messageHelper.getColumn("cut_std_value") + messageHelper.get("common.colon")
                            + olbruleData.getObject("cut_std_value") + messageHelper.get("common.stopsign");
                }
            }
            if (msg.length() > 0) {
                // Drops the final character, the end of the last appended stopsign, so the
                // description does not end in a separator.
                msg = msg.substring(0, msg.length() - 1);
            }
            // Deduplicates on description plus regex, so two stdacc rows pointing at the same rule
            // text produce one entry, even when their sub_lbtype_code differs.
            if (tempD1.contains(msg + olbruleData.getObject("regex"))) {
                return;
            }
            tempD1.add(msg + olbruleData.getObject("regex"));
            msg = b.getString("sub_lbtype_code") + messageHelper.get("common.colon") + msg;
            result.setString("mo_wp_olbrule_code",msg);
            result.setObject("mo_wp_olbrule_code_regex",olbruleData.getObject("regex"));
            tempRules.add(result);
        });
    }

    /**
     * Uses the first bs_mo_tpwp row found; an empty result throws an undefined message listing
     * org_code, mo_code and wp_code.
     */
    private void getMoWpLbStdQty(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        String sql = "select global_id,lb_stdqty  from bs_mo_tpwp where org_code =:org_code and mo_code=:mo_code and wp_code =:wp_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "mo_code", "wp_code"}));
        }
        dataRow.setObject("mo_wp_lb_stdqty", dts.get(0).getObject("lb_stdqty"));
    }

    /**
     * Selects the mo's labels at this wp that have is_tf_lb 'n' and stores them as revoke_lbs;
     * nothing is written when none exist.
     */
    private void getRevokeMoWpLbs(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        String sql = "select a.global_id, a.org_code, a.mo_code, a.lb_code, a.lb_qty, a.init_lb_qty,\n"
                + "a.sku_code, a.lbtype_code, a.lb_grp, a.tmp_lb_grp, a.mo_tpwp_id, a.dev_code,\n"
                + "a.wu_code, a.lbwp_pbdate, a.lbwp_pedate, a.wp_rs, a.ng_judge_type,\n"
                + "a.next_mo_tpwp_id, a.is_tf_lb, a.new_lbtype_code, a.new_lb_code, a.src_lb_code,\n"
                + "a.org_lb_code, a.src_mo_code, a.src_lb_type, a.is_split_lb, a.wp_rp_qty,\n"
                + "a.wp_mj_qty, a.wp_sp_qty, a.wp_rw_qty, a.wp_pt_qty, a.cur_wvalue, a.et_side,\n"
                + "a.track_num, a.lpn_id, a.lpn, a.lb_grp_user, a.lb_grp_date, a.lbwp_id,\n"
                + "a.bat_lbwp_id, a.rma_code, a.is_wp_cmp, a.is_chg_lb, a.chg_mo_code, a.chglb_user,\n"
                + "a.chglb_date, a.is_print, a.print_user, a.print_date, a.print_times, a.is_sdcl,\n"
                + "a.sd_cl_user, a.sd_cl_date, a.is_cpx_pack, a.pallet_code, a.rework_tp_code,\n"
                + "a.remark, a.created_by, a.created_date, a.updated_by, a.updated_date \n"
                + "from mes_mo_lb a\n" + "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code\n"
                + "and a.mo_tpwp_id = b.mo_tpwp_id \n"
                + "where a.org_code = :org_code and a.mo_code =:mo_code and b.wp_code =:wp_code and a.is_tf_lb = 'n'";
        DataTable dts = masterDaoHelper.select(sql, params);
        if (dts.isEmpty()) {
            return;
        }
        dataRow.setObject("revoke_lbs", dts);
    }

    /**
     * Requires org_code, mo_code and wp_code, then forces is_tf_lb to 'n' in the caller's params
     * to bind the query. A wu_code of "-" is returned as an empty string.
     */
    private void getMoWpTfDatas(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        params.setObject("is_tf_lb", "n");
        String sql = "select a.global_id, a.lbwp_id, a.org_code, a.mo_code, a.lb_code, a.lb_qty,\n"
                + "a.lb_sku_code, a.lbtype_code, a.lb_grp, a.tmp_lb_grp, a.mo_tpwp_id, a.wp_code,\n"
                + "a.pl_code, a.dev_code, case when a.wu_code = '-' then '' else cast(a.wu_code as varchar(256))end wu_code, a.lbwp_pbdate, a.lbwp_pedate, a.wp_rs,\n"
                + "a.ng_judge_type, a.next_mo_tpwp_id, a.is_tf_lb, a.new_lbtype_code, a.new_lb_code,\n"
                + "a.src_lb_code, a.src_mo_code, a.src_lb_type, a.is_split_lb, a.wp_rp_qty,\n"
                + "a.wp_mj_qty, a.wp_sp_qty, a.wp_rw_qty, a.cur_wvalue, a.wp_flow_stat, a.retest_stat,\n"
                + "a.is_wp_cmp, a.bat_lbwp_id, a.et_side, a.track_num, a.sd_cl_user, a.sd_cl_date,\n"
                + "a.pallet_code, a.rework_tp_code, a.is_lbwp_copy, a.pre_mo_tpwp_id, a.pre_wp_code,\n"
                + "a.remark, a.created_by, a.created_date, a.updated_by, a.updated_date,c.dev_name,\n"
                + "d.wu_name,v1.updated_name,f.is_print,\n"
                + "f.print_user,f.print_times \n" + "from mes_mo_lbwp a\n"
                + "left join mes_mo_lb f on a.org_code=f.org_code and a.mo_code = f.mo_code and a.lb_code = f.lb_code \n"
                + "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n"
                + "and a.mo_tpwp_id = b.mo_tpwp_id \n" + "left join bs_dev c on c.org_code = a.org_code and c.dev_code = a.dev_code \n"
                + "left join bs_wu d on d.org_code = a.org_code and d.wu_code = a.wu_code \n"
                + "left join vi_updated_name v1 on v1.user_code = a.updated_by \n"
                + "where a.org_code=:org_code and a.mo_code =:mo_code\n" + "and a.is_tf_lb =:is_tf_lb and b.wp_code =:wp_code";
        DataTable dts = masterDaoHelper.select(sql, params);
        if (dts.isEmpty()) {
            return;
        }
        dataRow.setObject("results", dts);
    }

    /**
     * Copies is_bat_exec from the first bs_mo_tpwp row of this mo and wp into is_bat_exec_mo; no
     * row leaves dataRow unchanged.
     */
    private void getMoWpBatExec(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code")
                || params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        String sql = "select global_id,org_code,mo_code,wp_code,is_bat_exec from bs_mo_tpwp \n"
                + "where org_code = :org_code and mo_code =:mo_code and wp_code =:wp_code ";
        DataTable dts = masterDaoHelper.select(sql, params);
        if (dts.isEmpty()) {
            return;
        }
        dataRow.setObject("is_bat_exec_mo", dts.get(0).getObject("is_bat_exec"));
    }

    /**
     * Same copy as getMoWpDtsrcDpart, but the nested bs_mo check uses GET_MO_WP_DPART.
     */
    private void getMoWpDpart(DataRow params, DataRow dataRow) {
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code")
                || params.notExistsOrIsEmpty("wp_code")) {
            return;
        }
        DataRow mo = new DataRowImpl();
        mo.setObject("org_code", params.getObject("org_code"));
        mo.setObject("mo_code", params.getObject("mo_code"));
        mo.setObject("wp_code", params.getObject("wp_code"));
        BigInteger checkType = CoreUtils.bitOr(1L, BsCheckType.BsMo.GET_MO_WP_DPART);
        DataRow moData = checkHelper.checkData("bs_mo", mo, checkType);
        if (moData.existsAndNotEmpty("lbwp_max_dpart")) {
            dataRow.addAll(moData, new String[]{"lbwp_max_dpart", "lbwp_min_dpart"});
        }
    }

    /**
     * Returns the bs_wpparm rows (dpart range and tp_code) for org_code, prod_code and wp_code in
     * temp, possibly empty.
     */
    private DataTable getMoWpDpartWpparm(DataRow temp) {
        // 获取部位制程用户配置档 部位
        String sql = "select global_id,lbwp_max_dpart,lbwp_min_dpart,tp_code  from bs_wpparm \n"
                + "where org_code =:org_code and prod_code=:prod_code \n" + " and wp_code=:wp_code ";
        DataTable info = masterDaoHelper.select(sql, temp);

        return info;
    }

    /**
     * Returns the mo's bs_mo_tp row (global_id, tp_code) or null when the mo has none.
     */
    private DataRow getMoWpDpartTp(DataRow params) {
        //获取制令制程配置 部位

        String sql = "select global_id,tp_code from bs_mo_tp where org_code =:org_code and mo_code =:mo_code ";
        DataRow info = masterDaoHelper.selectOne(sql, params);
        return info;
    }

    /**
     * checkParams with mode 3L guards org_code, mo_code and wp_code before the existence query
     * runs.
     */
    private void checkWpIsMoTpwp(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
        String sql = "select 1 from bs_wp \n" + "where bs_wp.org_code =:org_code and bs_wp.wp_code =:wp_code and exists \n"
                + "(select 1 from bs_mo_tpwp x\n" + "where bs_wp.org_code=x.org_code and bs_wp.wp_code=x.wp_code\n"
                + "and x.org_code=:org_code and x.mo_code=:mo_code )";
        if (!masterDaoHelper.hasData(sql, params)) {
            String msg = messageHelper.getAsFormat("bs.msg.2549", messageHelper.getColumn("wp_code"), params.getString("wp_code"),
                    params.getString("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * First checks that the wp exists in the route, and then that its tp_seq is no greater than a
     * bound taken from awp_code. If that wp has no par_wp_grp, the bound is its own tp_seq;
     * otherwise it is the highest tp_seq in its group. For example, awp_code at 30 alone: wp at 20
     * passes and wp at 40 fails with bs.msg.2558; with group members at 30, 35 and 40, the bound
     * is 40.
     */
    private void checkRevokeWpLt(DataRow params) {
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code")
                || params.notExistsOrIsEmpty("wp_code")) {
            return;
        }

        if(params.notExistsOrIsEmpty("is_rework") || "n".equals(params.getString("is_rework"))){//不是重工
            String sqlWps = "select 1 from bs_mo_tpwp \n"
                    + "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code ";
            if (!masterDaoHelper.hasData(sqlWps, params)) {
                String msg = messageHelper.getAsFormat("mes.msg.0060", params.getString("mo_code"), params.getString("wp_code"));
                throw new BusinessException(msg);
            }
        }else{
            // The rework existence check looks in mes_lb_tpwp by lb_tp_id, but the message stays
            // mes.msg.0060 with mo_code and wp_code.
            String sqlWps = "select 1 from mes_lb_tpwp where lb_tp_id =:lb_tp_id and wp_code =:wp_code ";
            if (!masterDaoHelper.hasData(sqlWps, params)) {
                String msg = messageHelper.getAsFormat("mes.msg.0060", params.getString("mo_code"), params.getString("wp_code"));
                throw new BusinessException(msg);
            }
        }

        String sql = "select 1 from bs_wp where \n" + "exists(select 1 from bs_mo_tpwp a where bs_wp.org_code=a.org_code and \n"
                + "bs_wp.wp_code=a.wp_code and a.org_code =:org_code and a.mo_code=:mo_code and a.wp_code = :wp_code \n"
                + "and a.tp_seq <= (\n" + "with temp_sql0 as (\n"
                + "\tselect par_wp_grp,tp_seq,wp_code  from bs_mo_tpwp b\n"
                + "where b.org_code=:org_code  \n" + "and b.mo_code =:mo_code and is_ngdeal_wp = 'n' ),\n"
                + "temp_sql1 as (\n" + "\tselect par_wp_grp,tp_seq,wp_code  from temp_sql0 b\n"
                + "where b.wp_code =:awp_code)\n" + "select tp_seq from temp_sql0 \n" + "where \n"
                + "temp_sql0.tp_seq = (select tp_seq from temp_sql1 where temp_sql1.par_wp_grp is null) or \n"
                + "temp_sql0.tp_seq = (select max(tp_seq)from temp_sql0 where temp_sql0.par_wp_grp = \n"
                + "(select par_wp_grp from temp_sql1 where temp_sql1.par_wp_grp is not null))))";

        // The rework bound query is used only when is_rework is 'y' and lb_tp_id is present; in it
        // temp_sql1 is keyed on :wp_code, and ngdeal wps are left out of temp_sql0 in both forms.
        if (params.exists("is_rework") && "y".equals(params.getString("is_rework")) && params.existsAndNotEmpty("lb_tp_id")) {
            sql = "select 1 from bs_wp where \n"
                    + "exists(select 1 from mes_lb_tpwp a where \n"
                    + "bs_wp.wp_code=a.wp_code and a.lb_tp_id=:lb_tp_id and a.wp_code = :wp_code \n"
                    + "and a.tp_seq <= (\n" + "with temp_sql0 as (\n"
                    + "\tselect par_wp_grp,tp_seq,wp_code  from mes_lb_tpwp b\n"
                    + "where b.org_code=:org_code \n" + "and b.lb_tp_id =:lb_tp_id and is_ngdeal_wp = 'n' ),\n"
                    + "temp_sql1 as (\n" + "\tselect par_wp_grp,tp_seq,wp_code  from temp_sql0 b\n"
                    + "where b.wp_code =:wp_code)\n" + "select tp_seq from temp_sql0 \n" + "where \n"
                    + "temp_sql0.tp_seq = (select tp_seq from temp_sql1 where temp_sql1.par_wp_grp is null) or \n"
                    + "temp_sql0.tp_seq = (select max(tp_seq)from temp_sql0 where temp_sql0.par_wp_grp = \n"
                    + "(select par_wp_grp from temp_sql1 where temp_sql1.par_wp_grp is not null))))";
        }
        if (!masterDaoHelper.hasData(sql, params)) {
            String msg = messageHelper.getAsFormat("bs.msg.2558", params.getString("wp_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * Same route-position check as checkRevokeWpLt, but rework is marked by isrp_tpwp. The
     * existence test in mas_lb_tpwp uses only lb_tpwp_id.
     */
    private void checkRevokeWpLtMas(DataRow params) {
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code")
                || params.notExistsOrIsEmpty("wp_code")) {
            return;
        }

        if(params.notExistsOrIsEmpty("isrp_tpwp") || "n".equals(params.getString("isrp_tpwp"))){//不是重工
            String sqlWps = "select 1 from bs_mo_tpwp \n"
                    + "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code ";
            if (!masterDaoHelper.hasData(sqlWps, params)) {
                String msg = messageHelper.getAsFormat("mes.msg.0060", params.getString("mo_code"), params.getString("wp_code"));
                throw new BusinessException(msg);
            }
        }else{
            String sqlWps = "select 1 from mas_lb_tpwp where lb_tpwp_id =:lb_tpwp_id ";
            if (!masterDaoHelper.hasData(sqlWps, params)) {
                String msg = messageHelper.getAsFormat("mes.msg.0060", params.getString("mo_code"), params.getString("wp_code"));
                throw new BusinessException(msg);
            }
        }

        String sql = "select 1 from bs_wp where \n" + "exists(select 1 from bs_mo_tpwp a where bs_wp.org_code=a.org_code and \n"
                + "bs_wp.wp_code=a.wp_code and a.org_code =:org_code and a.mo_code=:mo_code and a.wp_code = :wp_code \n"
                + "and a.tp_seq <= (\n" + "with temp_sql0 as (\n"
                + "\tselect par_wp_grp,tp_seq,wp_code  from bs_mo_tpwp b\n"
                + "where b.org_code=:org_code  \n" + "and b.mo_code =:mo_code and is_ngdeal_wp = 'n' ),\n"
                + "temp_sql1 as (\n" + "\tselect par_wp_grp,tp_seq,wp_code  from temp_sql0 b\n"
                + "where b.wp_code =:awp_code)\n" + "select tp_seq from temp_sql0 \n" + "where \n"
                + "temp_sql0.tp_seq = (select tp_seq from temp_sql1 where temp_sql1.par_wp_grp is null) or \n"
                + "temp_sql0.tp_seq = (select max(tp_seq)from temp_sql0 where temp_sql0.par_wp_grp = \n"
                + "(select par_wp_grp from temp_sql1 where temp_sql1.par_wp_grp is not null))))";

        if (params.exists("isrp_tpwp") && "y".equals(params.getString("isrp_tpwp")) && params.existsAndNotEmpty("lb_tpwp_id")) {
            // Resolves lb_tp_id from mas_lb_tp by rp_code and stores it in the caller's params. A
            // missing row throws bs.msg.2558 with lb_code rather than wp_code.
            String tpSql = " select lb_tp_id from mas_lb_tp where rp_code =:rp_code and org_code=:org_code\n";
            DataRow rowTp = masterDaoHelper.selectOne(tpSql,params);
            if(null == rowTp){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2558", params.getString("lb_code")));
            }
            params.setString("lb_tp_id",rowTp.getString("lb_tp_id"));
            sql = "select 1 from bs_wp where \n" + "exists(select 1 from mas_lb_tpwp a where \n"
                    + "bs_wp.wp_code=a.wp_code and a.lb_tp_id=:lb_tp_id and a.wp_code =:wp_code \n"
                    + "and a.tp_seq <= (\n" + "with temp_sql0 as (\n"
                    + "\tselect par_wp_grp,tp_seq,wp_code  from mas_lb_tpwp b\n"
                    + "where b.lb_tp_id =:lb_tp_id and is_ngdeal_wp = 'n' ),\n"
                    + "temp_sql1 as (\n" + "\tselect par_wp_grp,tp_seq,wp_code  from temp_sql0 b\n"
                    + "where b.wp_code =:wp_code)\n" + "select tp_seq from temp_sql0 \n" + "where \n"
                    + "temp_sql0.tp_seq = (select tp_seq from temp_sql1 where temp_sql1.par_wp_grp is null) or \n"
                    + "temp_sql0.tp_seq = (select max(tp_seq)from temp_sql0 where temp_sql0.par_wp_grp = \n"
                    + "(select par_wp_grp from temp_sql1 where temp_sql1.par_wp_grp is not null))))";
        }
        if (!masterDaoHelper.hasData(sql, params)) {
            String msg = messageHelper.getAsFormat("bs.msg.2558", params.getString("wp_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * Despite the check-style name, this only fills three keys, and only when exactly one stdacc
     * row of the mo maps to this wp.
     */
    private void checkWpIsLbStdaccOneReData(DataRow params, DataRow dataRow) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);

        String sql = "select a.bs_mo_lb_stdacc_id,a.global_id,a.sub_lbtype_code,b.lbtype_name sub_lbtype_name from bs_mo_lb_stdacc a\n"
                + "left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = a.mo_tpwp_id\n"
                + "left join bs_lbtype b on a.org_code = b.org_code and a.sub_lbtype_code = b.lbtype_code \n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and bmt.wp_code =:wp_code ";

        DataTable dts = masterDaoHelper.select(sql, params);
        if (dts.size() == 1) {
            dataRow.setObject("sub_lbtype_code", dts.get(0).getObject("sub_lbtype_code"));
            dataRow.setObject("sub_lbtype_name", dts.get(0).getObject("sub_lbtype_name"));
            dataRow.setObject("bs_mo_lb_stdacc_id", dts.get(0).getObject("bs_mo_lb_stdacc_id"));
        }
    }

    /**
     * The left join to bs_mo_tpwp means a stdacc row counts only when its mo_tpwp_id resolves to
     * this wp; a failure gives bs.msg.2550 with wp_code and mo_code.
     */
    private void checkWpIsLbStdacc(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
        String sql = "select 1 from bs_wp \n"
                + "where bs_wp.org_code =:org_code and bs_wp.wp_code =:wp_code and exists \n"
                + "(select 1 from bs_mo_lb_stdacc x left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = x.mo_tpwp_id where bs_wp.org_code = x.org_code \n"
                + "and bs_wp.wp_code = bmt.wp_code and x.org_code=:org_code and x.mo_code=:mo_code)";
        if (!masterDaoHelper.hasData(sql, params)) {
            String msg = messageHelper.getAsFormat("bs.msg.2550", params.getString("wp_code"), params.getString("mo_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * The mo-level new_lbtype_code must be non-null, otherwise bs.msg.2553 names mo_code and
     * wp_code.
     */
    private void checkWpIsTpwpNotNullNewLbType(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);

        String sql = "select 1 from bs_wp \n"
                + "where bs_wp.org_code =:org_code and bs_wp.wp_code =:wp_code and exists \n"
                + "(select 1 from bs_mo_tpwp x\n" + "where bs_wp.org_code=x.org_code and bs_wp.wp_code=x.wp_code\n"
                + "and x.org_code=:org_code and x.mo_code=:mo_code and x.new_lbtype_code is not null ) ";
        if (!masterDaoHelper.hasData(sql, params)) {
            String msg = messageHelper.getAsFormat("bs.msg.2553", params.getString("mo_code"), params.getString("wp_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * Reuses bs.msg.0946, the same key as the inline "not allowed to transfer" check, but fails
     * here when the mo-level is_tf_lb is not 'y'.
     */
    private void checkWpIsTpwpIsTfLb(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
        String sql = "select 1 from bs_wp \n"
                + "where bs_wp.org_code =:org_code and bs_wp.wp_code =:wp_code and exists \n"
                + "(select 1 from bs_mo_tpwp x\n" + "where bs_wp.org_code=x.org_code and bs_wp.wp_code=x.wp_code\n"
                + "and x.org_code=:org_code and x.mo_code=:mo_code and x.is_tf_lb='y')";
        if (!masterDaoHelper.hasData(sql, params)) {
            String msg = messageHelper.getAsFormat("bs.msg.0946", params.getString("wp_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * A non-cancelled prog row with wp_stat other than 4 passes at once. Otherwise a second
     * unfiltered lookup decides the message: no row gives bs.msg.2156, a cancelled row gives
     * bs.msg.2159, and wp_stat 4 gives a not-operable message.
     */
    private void checkWpInMoProgWp(String moCode, DataRow dataRow) {
        String sql = "select b.wp_code,a.wp_stat,a.is_cancel \n" + "from bs_mo_prog_wp a \n"
                + "inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" + "where b.org_code=:org_code \n"
                + "  and b.mo_code=:mo_code\n" + "  and b.wp_code=:wp_code and a.wp_stat<>4 and a.is_cancel='n'";
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("mo_code", moCode);
        checkParams.setString("org_code", dataRow.getString("org_code"));
        checkParams.setString("wp_code", dataRow.getString("wp_code"));
        DataRow oneRow = masterDaoHelper.selectOne(sql, checkParams);
        // 数据存在
        if (oneRow != null) {
            return;
        }
        sql = "select b.wp_code,a.wp_stat,a.is_cancel \n" + "from bs_mo_prog_wp a \n"
                + "inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" + "where b.org_code=:org_code \n"
                + "  and b.mo_code=:mo_code\n" + "  and b.wp_code=:wp_code";
        oneRow = masterDaoHelper.selectOne(sql, checkParams);
        if (oneRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2156", checkParams.getString("wp_code"), checkParams.getString("mo_code")));
        }
        if ("y".equals(oneRow.getString("is_cancel"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2159", checkParams.getString("wp_code")));
        }
        if (4 == oneRow.getInt("wp_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(oneRow, "wp_code", "wp_stat"));
        }
    }

    /**
     * All four keys, wu_code included, are required, and the failure message lists every one of
     * them with its value.
     */
    private void checkIsTpWpWu(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code"}, 3L);
        String sql = "select 1 from bs_wp\n" + "where bs_wp.org_code = :org_code and bs_wp.wp_code =:wp_code and exists(\n" + "select 1 from bs_mo_tpwp x \n"
                + "where x.org_code =bs_wp.org_code and x.wp_code =bs_wp.wp_code and \n" + "x.mo_code = :mo_code and exists (\n"
                + "select 1 from bs_mo_prog_wp y where y.org_code = bs_wp.org_code \n"
                + "and y.mo_tpwp_id = x.mo_tpwp_id and \n" + "y.mo_code =:mo_code and y.wu_code =:wu_code))";
        if (!masterDaoHelper.hasData(sql, params)) {
            String msg = messageHelper.getAsFormat("bs.msg.2546", checkHelper.getColumnNameAndValue(params, new String[]{"org_code", "mo_code", "wp_code", "wu_code"}));
            throw new BusinessException(msg);
        }
    }

    /**
     * mo_code comes from params while org_code and wp_code come from dataRow. A missing
     * bs_mo_mtrlloc row throws bs.msg.2155 before the nested bs_mo check (check_type 14337L) runs.
     */
    private void checkWpInMoMtrlloc(DataRow params, DataRow dataRow) {
        String moCode = params.getString("mo_code");

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("mo_code", moCode);
        checkParams.setString("org_code", dataRow.getString("org_code"));
        checkParams.setString("wp_code", dataRow.getString("wp_code"));

        // 检查工序在领料计划里面是否存在
        String sql = "select 1 from bs_mo_mtrlloc where wp_code=:wp_code and org_code=:org_code and mo_code=:mo_code";
        if (!masterDaoHelper.hasData(sql, checkParams)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2155", checkParams.getString("wp_code"), checkParams.getString("mo_code")));
        }
        checkHelper.checkData("bs_mo", checkParams, 14337L);

        // The user power check runs only when check_user_mtrl_power_for_mo_mp is 'y'; a missing
        // flag defaults to an empty string and skips it.
        if("y".equals(DataRowUtils.getStringOrDef(params,"check_user_mtrl_power_for_mo_mp",""))){
            checkWpInMoMtrllocForWmsMoMp(params,dataRow);
        }
    }

    /**
     * Builds mg_type from the flags: mg_type_lpn gives [1] and mg_type_not_lpn gives [2, 3], and
     * the second wins when both are set. With neither flag, any mg_type copied from params has
     * been removed, so the method returns without checking.
     */
    private void checkWpInMoMtrllocForWmsMoMp(DataRow params, DataRow dataRow){
        DataRow queryParams = DataRowImpl.create().addAll(params);
        queryParams.remove("mg_type");
        if(params.existsAndNotEmpty("mg_type_lpn")){
            queryParams.setObject("mg_type",Arrays.asList(1));
        }
        if(params.existsAndNotEmpty("mg_type_not_lpn")){
            queryParams.setObject("mg_type",Arrays.asList(2, 3));
        }
        if(queryParams.notExists("mg_type")){
            return;
        }
        // 检查工单工序的用户权限
        String querySql = " select 1 from bs_mo_mtrlloc x,bs_mtrl z \n"
                + " where x.org_code=:org_code \n"
                + " and x.wp_code=:wp_code \n"
                + " and x.org_code=z.org_code and x.mtrl_code=z.mtrl_code and z.mg_type in (:mg_type) \n"
                + " and x.mo_code=:mo_code \n";
        // The range test wraps user_ctl_range in commas so only a whole item matches. For example,
        // range "1,3,5" becomes ",1,3,5," and contains ",3,", while "13" becomes ",13," and does
        // not.
        String queryMtrlRangeSql = querySql
                + " and exists(select 1 from bs_mtrl_user x1 \n"
                + "    where x1.org_code=x.org_code and x1.mtrl_code=x.mtrl_code \n"
                + "    and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%'\n"
                + ") \n";
        boolean needCheckMtrlPowerFlg = false;
        // The flag is copied from params, and the only caller here runs this method when it is
        // 'y'. The user defaults to the logged-in user when auser_code is absent.
        if("y".equals(DataRowUtils.getStringOrDef(queryParams,"check_user_mtrl_power_for_mo_mp",""))){
            // 判断是否开启工单工序用户权限检查
            DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow,new String[]{"org_code"});
            checkMtrlPowerParams.setInt("auser_ctl_item", 3);
            if(queryParams.existsAndNotEmpty("auser_code")){
                checkMtrlPowerParams.setString("auser_code",queryParams.getString("auser_code"));
            }else {
                // 默认取当前登录用户
                checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());
            }
            needCheckMtrlPowerFlg = bsService.bsIsMtrlUserPower(checkMtrlPowerParams);

            queryParams.setString("user_code",checkMtrlPowerParams.getString("auser_code"));
            queryParams.setString("user_ctl_item",checkMtrlPowerParams.getString("auser_ctl_item"));
        }


        List<Integer> mgTypes = (List<Integer>)queryParams.getObject("mg_type",List.class);
        boolean isMgTypeLpn = mgTypes.contains(1);

        String errorMsg = "";

        // With the power check active, a row outside the user's range first tests whether any row
        // exists at all: none gives wms.msg.0556 or 0539, while rows outside the range give
        // wms.msg.1431 or 1432. The LPN-type keys are chosen by whether mg_type contains 1.
        if(needCheckMtrlPowerFlg) {
            // 判断检查用户对物料是否存在
            if(!masterDaoHelper.hasData(queryMtrlRangeSql,queryParams)) {
                String rangMsg = columnMapHelper.getColumnValueName("user_ctl_range", 3);
                if(!masterDaoHelper.hasData(querySql,queryParams)) {
                    if (isMgTypeLpn) {
                        errorMsg = messageHelper.getAsFormat("wms.msg.0556", queryParams.getString("mo_code"), messageHelper.getColumn("wp_code"), queryParams.getString("wp_code"));
                    } else {
                        errorMsg = messageHelper.getAsFormat("wms.msg.0539", queryParams.getString("mo_code"), messageHelper.getColumn("wp_code"), queryParams.getString("wp_code"));
                    }
                }else{
                    if (isMgTypeLpn) {
                        errorMsg = messageHelper.getAsFormat("wms.msg.1431", queryParams.getString("user_code"),queryParams.getString("mo_code"), queryParams.getString("wp_code"),rangMsg);
                    } else {
                        errorMsg = messageHelper.getAsFormat("wms.msg.1432", queryParams.getString("user_code"),queryParams.getString("mo_code"), queryParams.getString("wp_code"),rangMsg);
                    }
                }
            }
        }else{
            // Without the power check only plain existence matters, with the same LPN and non-LPN
            // message split.
            if(!masterDaoHelper.hasData(querySql,queryParams)) {
                if (isMgTypeLpn) {
                    errorMsg = messageHelper.getAsFormat("wms.msg.0556", queryParams.getString("mo_code"), messageHelper.getColumn("wp_code"), queryParams.getString("wp_code"));
                } else {
                    errorMsg = messageHelper.getAsFormat("wms.msg.0539", queryParams.getString("mo_code"), messageHelper.getColumn("wp_code"), queryParams.getString("wp_code"));
                }
            }
        }

        // Throws only when a message was built, so an empty errorMsg means every required row was
        // found.
        if(StringUtils.isNotBlank(errorMsg)){
            throw new BusinessException(errorMsg);
        }
    }

    /**
     * Group form for mo_grp: only mos with mo_stat not 4, not over and not cancelled count. The
     * power test always uses the logged-in user and returns early when bsIsMtrlUserPower says no
     * check is needed.
     */
    private void checkWpInMoMtrllocForWmsMoGrpMp(DataRow params, DataRow dataRow){
        DataRow queryParams = DataRowImpl.create().addAll(params);
        queryParams.remove("mg_type");
        if(params.existsAndNotEmpty("mg_type_lpn")){
            queryParams.setObject("mg_type",Arrays.asList(1));
        }
        if(params.existsAndNotEmpty("mg_type_not_lpn")){
            queryParams.setObject("mg_type",Arrays.asList(2, 3));
        }
        if(queryParams.notExists("mg_type")){
            return;
        }

        // 检查工单工序的用户权限
        final String querySql = "select 1 from bs_mo_mtrlloc x \n"
                + "inner join bs_mo y on y.org_code=x.org_code and y.mo_code=x.mo_code \n"
                + "inner join bs_mtrl z on z.org_code=x.org_code and z.mtrl_code=x.mtrl_code and z.mg_type in (:mg_type) \n"
                + "where x.org_code=:org_code and y.mo_grp=:mo_grp and x.wp_code=:wp_code \n"
                + "and y.mo_stat<>4 and y.is_over='n' and y.is_cancel='n'\n";
        String queryMtrlRangeSql = querySql
                + " and exists(select 1 from bs_mtrl_user x1 \n"
                + "    where x1.org_code=x.org_code and x1.mtrl_code=x.mtrl_code \n"
                + "    and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%'\n"
                + ") \n";
        DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(dataRow,new String[]{"org_code"});
        checkMtrlPowerParams.setInt("auser_ctl_item", 3);
        checkMtrlPowerParams.setString("auser_code",requestHelper.getUser().getUserCode());
        boolean needCheckMtrlPowerFlg = bsService.bsIsMtrlUserPower(checkMtrlPowerParams);

        if(!needCheckMtrlPowerFlg){
            return;
        }

        queryParams.setString("user_code",checkMtrlPowerParams.getString("auser_code"));
        queryParams.setString("user_ctl_item",checkMtrlPowerParams.getString("auser_ctl_item"));

        // 判断检查用户对物料是否存在
        if(!masterDaoHelper.hasData(queryMtrlRangeSql,queryParams)){
            if(!masterDaoHelper.hasData(querySql,queryParams)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2161", queryParams.getString("wp_code"), queryParams.getString("mo_grp")));
            }
            String rangMsg = columnMapHelper.getColumnValueName("user_ctl_range", 3);
            if(params.existsAndNotEmpty("mg_type_lpn")) {
                String msg = messageHelper.getAsFormat("wms.msg.1429", queryParams.getString("user_code"),
                        queryParams.getString("mo_grp"), queryParams.getString("wp_code"), rangMsg);
                throw new BusinessException(msg);
            }else{
                String msg = messageHelper.getAsFormat("wms.msg.1430", queryParams.getString("user_code"),
                        queryParams.getString("mo_grp"), queryParams.getString("wp_code"), rangMsg);
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 是否工单组下发工序
     */
    private void checkWpInMoGrpProgWp(String moGrp, DataRow dataRow) {
        // Active means a prog row with wp_stat 1, 2, 3 or 5 that is not cancelled. Without one, an
        // unfiltered lookup tells bs.msg.2158 (no prog row for the group) apart from bs.msg.2162
        // (only inactive rows).
        String sql = "select 1 \n" + "from bs_mo_prog_wp a \n"
                + "inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n"
                + "inner join bs_mo c on b.org_code=c.org_code and b.mo_code=c.mo_code\n"
                + "where b.org_code=:org_code \n" + "  and c.mo_grp=:mo_grp\n"
                + "  and b.wp_code=:wp_code\n" + "  and a.wp_stat in (1,2,3,5)\n"
                + "  and a.is_cancel='n'";
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("mo_grp", moGrp);
        checkParams.setString("org_code", dataRow.getString("org_code"));
        checkParams.setString("wp_code", dataRow.getString("wp_code"));
        if (!masterDaoHelper.hasData(sql, checkParams)) {
            sql = "select 1 \n" + "from bs_mo_prog_wp a \n"
                    + "inner join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n"
                    + "inner join bs_mo c on b.org_code=c.org_code and b.mo_code=c.mo_code\n"
                    + "where b.org_code=:org_code \n" + "  and c.mo_grp=:mo_grp\n"
                    + "  and b.wp_code=:wp_code\n" + "";
            if(!masterDaoHelper.hasData(sql, checkParams)) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2158", checkParams.getString("wp_code"), checkParams.getString("mo_grp")));
            }
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2162", checkParams.getString("wp_code"), checkParams.getString("mo_grp")));
        }
    }

    /**
     * Passes when an active mo of mo_grp (mo_stat not 4, not cancelled, not over) has a mtrlloc
     * row for this wp. Otherwise the unfiltered lookup chooses bs.msg.2157 (none at all) or
     * bs.msg.2161 (only inactive mos).
     */
    private void checkWpInMoGrpMtrlloc(DataRow params, DataRow dataRow) {
        String moGrp = params.getString("mo_grp");
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("mo_grp", moGrp);
        checkParams.setString("org_code", dataRow.getString("org_code"));
        checkParams.setString("wp_code", dataRow.getString("wp_code"));

        // 检查工序在领料计划里面是否存在
        String sql = "select 1 from bs_mo_mtrlloc x inner join bs_mo y on x.org_code=y.org_code and x.mo_code=y.mo_code where x.wp_code=:wp_code and x.org_code=:org_code and y.mo_grp=:mo_grp and y.mo_stat<>4 and y.is_cancel='n' and y.is_over='n' ";
        if (!masterDaoHelper.hasData(sql, checkParams)) {
            // 检查工序在领料计划里面是否存在
            sql = "select 1 from bs_mo_mtrlloc x inner join bs_mo y on x.org_code=y.org_code and x.mo_code=y.mo_code where x.wp_code=:wp_code and x.org_code=:org_code and y.mo_grp=:mo_grp";
            if(!masterDaoHelper.hasData(sql, checkParams)){
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2157", checkParams.getString("wp_code"), checkParams.getString("mo_grp")));
            }
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2161", checkParams.getString("wp_code"), checkParams.getString("mo_grp")));
        }
        if("y".equals(DataRowUtils.getStringOrDef(params,"check_user_mtrl_power_for_mo_mp",""))){
            checkWpInMoMtrllocForWmsMoGrpMp(params,dataRow);
        }
    }

    /**
     * Throws when curr_wp_code in params equals the wp_code of dataRow. The message pairs the
     * wp_code caption with params wp_code and the after_wp_code caption with the wp of dataRow.
     */
    private void checkWpNotOneselfWpCode(DataRow params, DataRow dataRow) {

        if (null == dataRow) {
            return;
        }

        String dataRowWpCode = dataRow.getString("wp_code");
        String paramsRowWpCode =  params.getString("curr_wp_code");
        if (paramsRowWpCode.equals(dataRowWpCode)){
            String paramWpcode = messageHelper.get("column.wp_code");
            String dataAfterWpCode = messageHelper.get("column.after_wp_code");

            String wpCode = params.getString("wp_code");
            String afterwpCode = dataRow.getString("wp_code");

            String message = messageHelper
                    .getAsFormat("common.column.stat.not.opt",paramWpcode, wpCode, dataAfterWpCode, afterwpCode);
            throw new BusinessException(message);
        }
    }

    // 非不良处理工序时报错
    private void checkWpIsNgDealWp(DataRow params, DataRow dataRow) {

        if (null == dataRow) {
            return;
        }

        // Only the exact value 'n' fails; a null is_ngdeal_wp passes.
        String isNgdealWp = dataRow.getString("is_ngdeal_wp");
        if ("n".equals(isNgdealWp)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1018", dataRow.getString("wp_code")));
        }
    }

    // 工序所属阶别与参数阶别是否一致
    private void checkWpPhase(DataRow params, DataRow dataRow) {
        // phase_code is required even before the null dataRow test, so a missing phase_code is
        // reported although no comparison would run.
        checkHelper.checkParams(params, "phase_code", 5L);

        if (null == dataRow) {
            return;
        }

        String paramsPhaseCode = params.getString("phase_code");
        String wpPhaseCode = dataRow.getString("phase_code");

        // equals is called on the params value, so the wp's phase_code may be null; it then simply
        // differs and throws the not-operable message.
        if (!paramsPhaseCode.equals(wpPhaseCode)) {
            String message = checkHelper
                    .getColumnStatNotOptMsg(dataRow, "wp_code", "phase_code");
            throw new BusinessException(message);
        }
    }

    /**
     * 制令指定工序 是否存在待转数据
     */
    private void checkTranMtrlQd(DataRow params, DataRow dataRow) {
        //检查用户输入
        checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "mg_type_list" }, 5L);

        // Looks for bs_mn_lpn rows sent to this mo and wp (mn_code_t and wp_code_t) with
        // lpn_mp_stat 6, lpn_out_stat 1 and a mg_type in the list. Only rows whose mn_out_date
        // falls from 180 days before server time to one day after count.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wpCode = params.getString("wp_code");
        List<Integer> mgTypeList = (List<Integer>) params.getObject("mg_type_list", List.class);

        String sql = "select 1 from bs_mn_lpn x \n" + " inner join bs_mtrl y on x.org_code =y.org_code " + " and x.mtrl_code =y.mtrl_code \n"
                + " where x.org_code =:org_code \n" + " and x.mn_code_t =:mo_code \n" + " and x.wp_code_t =:wp_code \n"
                + " and y.mg_type in (:mg_type_list) \n" + " and x.lpn_mp_stat =6 \n" + " and x.lpn_out_stat =1 \n"
                + " and x.mn_out_date between :date1 and :date2 \n";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("wp_code", wpCode);
        p.setObject("mg_type_list", mgTypeList);
        // Server time is read separately for each bound of the window, so the two bounds come from
        // two calls.
        p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        Boolean hasData = masterDaoHelper.hasData(sql, p);
        if (!hasData) {
            String errMsg = messageHelper.getAsFormat("smt.msg.1334", wpCode);
            throw new BusinessException(errMsg);
        }
    }

    /**
     * Requires org_code, mo_code and rcv_code. The optional filters store_code and rcv_by are
     * added to both the query and errorColumnList, so the message names exactly the filters that
     * were used.
     */
    private void checkWpInMasRcvMtrl(DataRow params, DataRow dataRow) {
        //检查用户输入
        checkHelper.checkDataRow(params, new String[] { "org_code", "mo_code", "rcv_code" }, 5L);

        boolean existFlag = false;
        final List<String> errorColumnList = new ArrayList<>(16);
        errorColumnList.add("wp_code");
        errorColumnList.add("mo_code");
        final StringBuilder querySql = new StringBuilder();
        querySql.append(" select a.rcv_code from mas_rcv_mtrl a  \n");
        querySql.append(" left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code = c.org_code \n");
        querySql.append(" where a.rcv_code =:rcv_code \n");
        querySql.append(" and a.mo_code =:mo_code  \n");
        if (params.existsAndNotEmpty("store_code")) {
            errorColumnList.add("store_code");
            // A receipt line with a null store_code still matches when store_code is given.
            querySql.append(" and (a.store_code =:store_code or a.store_code is null) \n");
        }
        querySql.append(" and a.wp_code=:wp_code \n");
        if (params.existsAndNotEmpty("rcv_by")) {
            errorColumnList.add("rcv_by");
            querySql.append(" and a.rcv_by=:rcv_by \n");
        }

        // Without mg_type_lpn the filter is c.mg_type <> 1, and in SQL that comparison is not true
        // for a row whose bs_mtrl match is missing, so such rows do not count in either mode.
        if (params.existsAndNotEmpty("mg_type_lpn")) {
            querySql.append("and c.mg_type = 1 \n");
        } else {
            querySql.append("and c.mg_type <> 1 \n");
        }
        // 待收数量
        querySql.append(" and a.uncmp_qty > 0 \n");

        // 参数准备
        final DataRow queryParams = DataRowImpl.create();
        // params and dataRow are merged into one row, so wp_code and the other names bind from
        // whichever row supplies them.
        queryParams.addAll(params).addAll(dataRow);

        // 进行存在判定
        existFlag = masterDaoHelper.hasData(querySql.toString(), queryParams);
        if (!existFlag) {
            //获取报错信息
            final String columnMsg =
                    checkHelper.getColumnNameAndValue(queryParams, errorColumnList.toArray(new String[0]));
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.1121", columnMsg, params.getString("rcv_code")));
        }
    }

    /**
     * Requires mo_code and swh_dev_code. It looks for bs_mn_lpn rows of the mo (matched on
     * mn_code) and wp with lpn_mp_stat 1, 4 or 6, located on an online mtrlloc of that
     * swh_dev_code. Only rows with mn_out_date from 360 days back to one day ahead count.
     */
    private void checkBsMnLpnLocExistsWpCode(DataRow params, DataRow dataRow) {
        //mo_code,swh_dev_code
        checkHelper.checkParams(params, new String[] { "mo_code", "swh_dev_code" }, 7L);
        String moCode = params.getString("mo_code");
        String swhDevCode = params.getString("swh_dev_code");
        String orgCode = dataRow.getString("org_code");
        String wpCode = dataRow.getString("wp_code");
        String sql = "select 1 from bs_mn_lpn x \n"
                + " inner join bs_mn_lpn_loc y on x.mn_inc=y.mn_inc \n"
                + " inner join bs_online_mtrlloc z on y.org_code=z.org_code and y.onlineloc_code=z.onlineloc_code \n"
                + " where x.lpn_mp_stat in (1,4,6) \n"
                + " and x.mn_out_date between :ayear_ago and :tomorrow \n"
                + " and z.swh_dev_code=:swh_dev_code and x.mn_code=:mo_code and x.org_code=:org_code and x.wp_code=:wp_code \n";

        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("wp_code", wpCode);
        p.setObject("swh_dev_code", swhDevCode);
        p.setObject("ayear_ago", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 360));
        p.setObject("tomorrow", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        Boolean hasData = masterDaoHelper.hasData(sql, p);
        if (!hasData) {
            // mes.msg.2641 names swh_dev_code, mo_code and the wp_code taken from dataRow.
            String errMsg = messageHelper.getAsFormat("mes.msg.2641", swhDevCode,moCode,wpCode);
            throw new BusinessException(errMsg);
        }
    }
}
