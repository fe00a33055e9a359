/*
 * Validates and carries out two operations on work-order lot barcodes: merging two lots, and
 * splitting part of one lot off into a new lot. Each operation has a check step
 * (checkMergeLb/checkSaveMergeLb, checkBreSplitLb/checkSplitLb) and a save step (saveMergeLb,
 * saveSplitLb). The check step throws BusinessException when any rule fails. Otherwise it leaves a
 * DataRow under "row" in params, with the loaded lot rows, new codes and chosen mode, and the save
 * step reads that row back, so a save needs params that have already passed its check. Saves
 * insert, update and delete rows in mes_mo_lb and its satellite tables, re-point lot transfer
 * records in mes_mo_tflb and mes_mo_lbwp_tflb, and for orders whose phase_type is 5 also adjust
 * mes_mo_lb_mas and the mas_mo_job tables. Customer hooks from mesServiceIntercept run at fixed
 * points in each step.
 */
package com.renvevex.ims.common.service.mes.meslbmanage;

import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mes.othermanage.MesWpLbScrapManualService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 工单批合并分拆（业务层）
 */
public class MesMoLbMsService extends BaseService {
    /**
     * Injected service; the code shown here does not call it.
     */
    @Autowired
    private MesMoLbService mesMoLbService;
    /**
     * Creates new lot codes from a lot type. Both merge and split ask for exactly one code
     * (alb_numb 1) and take element 0 of the returned list.
     */
    @Autowired
    private MesMoLbCommonService mesMoLbCommonService;
    /**
     * Customer extension hooks, always run through checkHelper.checkCustomInterfaceCall. There is
     * one hook per check and save stage, for merge and for split.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;
    /**
     * Used only by scrapLb: it checks the source lot, then scraps the whole quantity of the newly
     * split lot.
     */
    @Autowired
    private MesWpLbScrapManualService mesWpLbScrapManualService;
    /**
     * Turns coded integer column values (wp_rs, ng_judge_type, scrap_type, tra_lb_status) into
     * display names for error messages.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    /**
     * Called from scrapUpJob only, and only after the bs_mo and bs_mo_mas gates there pass: first
     * its check method, then its save method, on the same lot row.
     */
    @Autowired
    private MasMoJobCommonService masMoJobCommonService;
    /**
     *  两个条码合并为新条码
     */
    private static final int ONE_WAY = 1;
    /**
     *  条码1并入条码2
     */
    private static final int TWO_WAY = 2;
    /**
     *  条码2并入条码1
     */
    private static final int THREE_WAY = 3;

    /**
     * 合并校验 查询保存用数据
     *
     * @param params
     *          {
     *              'aorg_code': '',
     *              'alb_code': ''
     *          }
     */
    public void checkMergeLb(DataRow params) {
        // Checks one lot code for merging. checkSaveMergeLb also calls this once per lot, on a
        // private DataRow, so that lot's result does not overwrite the caller's "row".
        checkMergeLbParams(params);
        DataRow row = new DataRowImpl();
        // 查询结果和合并分拆通用校验
        checkMergeSplitLb(params, row);
        // The hook runs after the common lot checks and before the MAS outbound check, so it only
        // sees lots that have already passed the base rules.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLdMergeCheckForApi(params));
        // 集成MAS,校验条码是否出库
        checkMasLbOne(params);
        // The row is published only after every check has passed. It holds rs_lb_db (the lot
        // joined to order, material, customer and phase) and lb_hd (the lot header), which
        // saveMergeLbCheckLb1/2 store as rs_lb_db1 and rs_lb_db2.
        params.setObject("row", row);
    }

    /**
     * 保存校验
     *
     * @param params
     *          {
     *              'aorg_code': '',
     *              'alb_code1': '',
     *              'alb_code2': ''
     *          }
     */
    public void checkSaveMergeLb(DataRow params) {
        // 参数检查
        saveMergeLbCheckParams(params);
        // The order matters. Each lot is first checked on its own, then the pair is compared.
        // saveMergeLbCkMo writes amo_code into params, and checkLbwpUno's SQL and the later save
        // step both read amo_code, so that check must come before them.
        DataRow row = new DataRowImpl();
        // 校验条码是否相同
        checkSaveMergeLbs(params);
        // 查询条码1
        saveMergeLbCheckLb1(params, row);
        // 查询条码2
        saveMergeLbCheckLb2(params, row);
        // 质量判定一致性校验
        saveMergeLbCkNgJudge(params, row);
        // 工艺一致性校验
        saveMergeLbCkWp(params, row);
        // 合并条码工单一致性检查
        saveMergeLbCkMo(params, row);
        // 合并条码合格判定一致性校验
        saveMergeLbCkWpRs(params, row);
        // The pairwise hook sees params only after the two lots have matched on judge type,
        // process step, work order and wp_rs.
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLdMergeAllCheckForApi(params));
        // 属性一致性校验
        checkLbwpUno(params);
        // 集成MAS,校验子条码作业状态
        checkMasLbInfo(params);
        // 判定合并类型
        if (params.exists("aproduce_merge_lb") && params.getString("aproduce_merge_lb").equals("y")) {
            // When aproduce_merge_lb is "y", both lots go into a brand-new lot (way 1).
            // src_lb_code is not examined, so two lots that are not related by a split can be
            // merged this way.
            row.setInt("way", ONE_WAY);
            params.setObject("row", row);
            return;
        }
        // Without that flag, the way depends on the split relationship: 2 when lot 1 was split
        // from lot 2, 3 when lot 2 was split from lot 1. saveMergeLbCkSrcLb throws when neither
        // holds.
        saveMergeLbCkSrcLb(params, row);
        params.setObject("row", row);
    }
    /**
     * 条码合并
     *
     * @param params
     */
    @MasterTransactional
    public void saveMergeLb(DataRow params) {
        // Requires aorg_code, alb_code1, alb_code2 and "row". The row must come from
        // checkSaveMergeLb on these same params, which also supplied amo_code for the calls after
        // the switch.
        saveMergeLbParams(params);
        DataRow row = params.getObject("row", DataRow.class);
        // The way is 1, 2 or 3 as set during the check. Any other value matches no case, but the
        // scrapUpJob calls and the final hook below still run.
        int way = row.getInt("way");
        switch (way) {
            // Way 1: the new lot is inserted first because later steps read rs_new_lb and
            // new_mes_mo_lb from row. Time, uno and rndlb rows are copied before the two deletes,
            // because those copies select by alb_code1/alb_code2 and the deletes remove the open
            // rows. The deletes pass "n" because saveMergeLbAddMesMoLb has already carried lot 2's
            // QC rows over.
            case ONE_WAY:
                // 从db1的批记录和db2的批记录中选择一条增加加合并条码
                saveMergeLbAddMesMoLb(params, row);
                // 转移时效，子件绑定批，周转批信息
                saveLbTimeAndWpUnoAndRndlb(params, row);
                // 删除db1
                saveMergeLbDelRsLbDb1(row, "n");
                // 删除db2
                saveMergeLbDelRsLbDb2(row, "n");
                // 批次换次取db1中的tflb，在db2中新增对批次换次，如果db1中批次换次有db2中的数据，则把db1批次
                // 换次中对应批次的数据删除
                DataTable mesMoTflbTable1 = getMesMoTflbTable(row, 1);
                // 如果db1中不存在批次换次，则为db1和db2各新增一条批次换次
                if (mesMoTflbTable1.isEmpty()) {
                    // 为db1新增一条批次换
                    saveMergeLbAddTflb1(row);
                    // 为db2新增一条批次换
                    saveMergeLbAddTflb2(row);
                } else {
                    // 如果db1中存在批次换次，则根据db1的批次换次查询对应的db2的批次换信息
                    DataTable mesMoTflbTable2 = getMesMoTflbTable(row, 2);
                    // Lot 1 is already a transfer target here. Any lot-1 record whose source
                    // lb_code is also recorded against lot 2 is deleted, so each source lot
                    // appears only once after the two lists are combined.
                    for (DataRow row1 : mesMoTflbTable1.getRows()) {
                        boolean match = mesMoTflbTable2.stream()
                                .anyMatch(row3 -> row1.getString("lb_code").equals(row3.getString("lb_code")));
                        // 如果存在，则删除db1中对应的数据
                        if (match) {
                            // The delete is keyed on org, order, source lb_code and new_lb_code,
                            // so it removes only the lot-1 copy of the shared source and leaves
                            // lot 2's record in place.
                            DataRow up = new DataRowImpl();
                            up.setObject("old_org_code", row1.getObject("org_code"));
                            up.setObject("old_mo_code", row1.getObject("mo_code"));
                            up.setObject("old_lb_code", row1.getObject("lb_code"));
                            up.setObject("old_new_lb_code", row1.getObject("new_lb_code"));
                            // Example: lot 1 has sources A and B, lot 2 has sources B and C. Lot
                            // 1's B record is deleted here.
                            masterDaoHelper.deleteTable("mes_mo_tflb", up);
                        }
                    }
                    //　把id2的批次换次合并到id1上
                    mesMoTflbTable1 = getMesMoTflbTable(row, 1);
                    // Lot 1's list is re-read after the deletes and lot 2's records are appended.
                    // Continuing the example, the table now holds A from lot 1, plus B and C from
                    // lot 2, and all three are re-pointed to the new lot.
                    mesMoTflbTable1.addRows(mesMoTflbTable2.getRows());
                    // new_mes_mo_lb is the lot row inserted by saveMergeLbAddMesMoLb. Its lb_code,
                    // lbtype_code, mo_tpwp_id and bat_lbwp_id become the target of every
                    // re-pointed record.
                    DataRow newMesMoLb = row.getObject("new_mes_mo_lb", DataRow.class);
                    // 更新tlb表
                    saveMergeLbUpTfLb(row, mesMoTflbTable1, newMesMoLb);
                }
                break;
            // Way 2 (lot 1 into lot 2): lot 2's quantity is updated first, then lot 1 is deleted
            // with "y". When lot 2's wp_rs is 0, lot 1's QC rows are appended to lot 2's batch.
            case TWO_WAY:
                // db1并入db2，更新db2数量
                saveMergeLbUpMesMoLb2(row);
                // 删除db1
                saveMergeLbDelRsLbDb1(row, "y");
                // db1添加到tflb中
                DataTable table1 = getMesMoTflbTable(row, 1);
                // If other lots were already transferred into lot 1, their records are re-pointed
                // to lot 2. Otherwise one new record is written for lot 1 → lot 2. lb2 is the row
                // as it was before the update, so the sums in both helpers give the merged total.
                if (table1.isNotEmpty()) {
                    DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
                    DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
                    // 更新tlb表
                    saveMergeLbUpTfLb(row, table1, lb2);
                } else {
                    // Example: lot 1 has 30 and lot 2 has 70. The single record written gets
                    // lb_qty 30 and new_lb_qty 30 + 70 = 100.
                    DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
                    DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
                    // 添加到tflb表
                    DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
                    DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
                    saveMergeLbAddTfLb(lb2, lb1);
                }
                break;
            // Way 3 (lot 2 into lot 1) mirrors way 2 with the roles swapped: lot 1 absorbs the
            // quantity, and lot 2 is deleted and recorded as transferred into lot 1.
            case THREE_WAY:
                // db2并入db1，更新db1数量
                saveMergeLbUpMesMoLb1(row);
                // 删除db2
                saveMergeLbDelRsLbDb2(row, "y");
                // db2添加到tfLb中
                DataTable table2 = getMesMoTflbTable(row, 2);
                // Lot 2 is checked as a transfer target. Its incoming records move to lot 1, or a
                // single lot 2 → lot 1 record is created when it has none.
                if (table2.isNotEmpty()) {
                    DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
                    DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
                    // 更新tlb表
                    saveMergeLbUpTfLb(row, table2, lb1);
                } else {
                    DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
                    DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
                    DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
                    DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
                    // 添加到tfLb表
                    saveMergeLbAddTfLb(lb1, lb2);
                }
                break;
            // Unreachable for rows built by checkSaveMergeLb, which only sets ways 1, 2 and 3.
            default:
                break;
        }
        // Both lot codes are passed to scrapUpJob, whichever one survived the merge. scrapUpJob
        // gates on bs_mo and bs_mo_mas fetched with org_code and mo_code, so amo_code must already
        // be in params.
        DataRow lbRow = DataRowImpl.create();
        lbRow.setObject("org_code", params.getObject("aorg_code"));
        lbRow.setObject("mo_code", params.getObject("amo_code"));
        lbRow.setObject("lb_code", params.getObject("alb_code1"));
        scrapUpJob(lbRow);
        lbRow = DataRowImpl.create();
        lbRow.setObject("org_code", params.getObject("aorg_code"));
        lbRow.setObject("mo_code", params.getObject("amo_code"));
        lbRow.setObject("lb_code", params.getObject("alb_code2"));
        scrapUpJob(lbRow);
        // 客户化接口调用
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLdMergeSaveForApi(params));
    }
    /**
     * 校验属性一致性
     */
    private void checkLbwpUno(DataRow params) {
        // Both lots must carry the same set of mo_tpwp_id values in mes_mo_lbwp_uno. A lot-1 and
        // lot-2 mismatch is reported under lot 1's code.
        String sql = "select lb.mo_tpwp_id from mes_mo_lbwp_uno lb  \n"
                + "where lb.org_code =:aorg_code and lb.mo_code=:amo_code and lb.lb_code=:alb_code1\n";
        DataTable dsLb1 = masterDaoHelper.select(sql, params);
        String sql2 = "select lb.mo_tpwp_id from mes_mo_lbwp_uno lb  \n"
                + "where lb.org_code =:aorg_code and lb.mo_code=:amo_code and lb.lb_code=:alb_code2\n";
        DataTable dsLb2 = masterDaoHelper.select(sql2, params);
        // A different row count fails at once. Example: lot 1 has 2 uno rows and lot 2 has 3, so
        // mes.msg.1816 is thrown without comparing ids.
        if (dsLb1.size() != dsLb2.size()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1816", new Object[] {params.getString("alb_code1")}));
        }
        for (DataRow row : dsLb1.getRows()) {
            // With equal counts, every lot-1 id must equal some lot-2 id. Example: {A,B} against
            // {A,C} fails on B.
            boolean anyMatch = dsLb2.stream().anyMatch(row2 -> row2.getString("mo_tpwp_id").equals(row.getString("mo_tpwp_id")));
            if (!anyMatch) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1816", new Object[] {params.getString("alb_code1")}));
            }
        }
    }
    /**
     * 更新时效，周转批信息
     */
    private void saveLbTimeAndWpUnoAndRndlb(DataRow params, DataRow row) {
        // Copies merge-time side data onto the way-1 new lot. The new lot row supplies the merged
        // quantity for the rndlb copies.
        DataRow newMesMoLb = row.getObject("new_mes_mo_lb", DataRow.class);
        // Only lot time rows with ctrl_wp_rs = 0 are copied, from both lots, each with a new
        // lbtime_id and lb_code set to rs_new_lb. These are the same rows the delete helpers
        // remove afterwards.
        String sql = "select org_code,mo_code,pre_mo_tpwp_id,pre_lbwp_id,pre_wp_pbdate,pre_wp_pedate,\n"
                + "ctrl_mo_tpwp_id,ctrl_wp_pbdate,ctrl_wp_pedate,ctrl_wp_rs,ctrl_lbwp_id,remark\n"
                + "from mes_mo_lbtime lb \n" + "where org_code =:aorg_code and mo_code=:amo_code and lb_code in (:alb_code1,:alb_code2) and ctrl_wp_rs = 0";
        DataTable dsLbtime = masterDaoHelper.select(sql, params);
        dsLbtime.forEach(lbTime -> {
            lbTime.setObject("lbtime_id", uuidHelper.next());
            lbTime.setObject("lb_code", row.getObject("rs_new_lb"));
            masterDaoHelper.insertTable("mes_mo_lbtime", lbTime);
        });
        // Only lot 1's uno rows are copied. checkLbwpUno has already ensured that lot 2 holds the
        // same mo_tpwp_id set.
        sql = "select org_code,mo_code,lbtype_code,mo_tpwp_id,par_wp_grp,wp_rs,lbwp_id,remark from mes_mo_lbwp_uno\n"
                + "where org_code =:aorg_code and mo_code=:amo_code and lb_code=:alb_code1";
        DataTable dsLbwpUno = masterDaoHelper.select(sql, params);
        dsLbwpUno.forEach(dsUno -> {
            dsUno.setObject("lbwp_uno_id", uuidHelper.next());
            dsUno.setObject("lb_code", row.getObject("rs_new_lb"));
            masterDaoHelper.insertTable("mes_mo_lbwp_uno", dsUno);
        });
        // Only lot 1's rndlb rows with is_rnd_cmp and is_skip_rnd both 'n' are copied. Each copy
        // gets a new rndlb_id and the new lot's code.
        sql = "select org_code,mo_code,mo_tpwp_id,is_rnd_cmp,rnd_grp,is_skip_rnd,is_rndgrp_cmp,remark\n"
                + "from mes_mo_rndlb\n" + "where org_code =:aorg_code and mo_code=:amo_code and lb_code=:alb_code1 and is_rnd_cmp='n' and is_skip_rnd ='n'";
        DataTable dsRndlb = masterDaoHelper.select(sql, params);
        dsRndlb.forEach(dsRnd -> {
            dsRnd.setObject("rndlb_id", uuidHelper.next());
            dsRnd.setObject("lb_code", row.getObject("rs_new_lb"));
            // The copied row takes the merged quantity. Example: 40 + 60 gives lb_qty 100 on each
            // copied rndlb row.
            dsRnd.setObject("lb_qty", newMesMoLb.getObject("lb_qty"));
            masterDaoHelper.insertTable("mes_mo_rndlb", dsRnd);
        });
    }
    /**
     * 获取合并分拆条码中的批次换次
     *
     * @param row      合并分拆条码
     * @param type      类型
     * @return          批次换次
     */
    private DataTable getMesMoTflbTable(DataRow row, int type) {
        // Type 1 selects lot 1's loaded row; any other value selects lot 2's. The whole row is
        // copied into p so that the named parameters lb_code, mo_code and org_code resolve from
        // it.
        DataRow p = DataRowImpl.create();
        if (type == 1) {
            DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
            p.addAll(rsLbDb1.getObject("rs_lb_db", DataRow.class));
        } else {
            DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
            p.addAll(rsLbDb2.getObject("rs_lb_db", DataRow.class));
        }
        // Returns transfer records whose target (new_lb_code) is the chosen lot in the same order
        // and org. These are the lots that were moved into it, not records where the lot is the
        // source.
        String sql = "select global_id,org_code,mo_code,lb_code,new_lb_code,lbtype_code,lb_qty,new_lbtype_code,\n"
                + "new_lb_qty,bat_lbwp_id,mo_tpwp_id,tf_src_type,remark,created_by,created_date,updated_by,updated_date \n"
                + "from mes_mo_tflb \n" + "where new_lb_code=:lb_code and mo_code=:mo_code and org_code=:org_code";
        return masterDaoHelper.select(sql, p);
    }
    /**
     * 分拆校验
     *
     * @param params
     *          {
     *              'aorg_code': '',
     *              'alb_code': ''
     *          }
     */
    public void checkBreSplitLb(DataRow params) {
        // Split selection check. It runs the same common lot checks as merging, then the hook,
        // then loads ds_tf_lb, then the MAS split check. checkSplitLbRsLbDb reuses it to load the
        // source lot during the save check.
        checkMergeLbParams(params);
        DataRow row = new DataRowImpl();
        // 查询结果和合并分拆通用校验
        checkMergeSplitLb(params, row);
        // 客户化接口调用
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLdSplitCheckForApi(params));
        // 查询tflb
        checkBreSplitLbDsTflb(params, row);
        // 集成MAS,校验条码是否出库
        masLbSplitCheck(params);
        // The row now holds rs_lb_db, lb_hd and ds_tf_lb. checkSplitLb later adds rs_new_lb and
        // possibly "skip" to this same object.
        params.setObject("row", row);
    }

    /**
     * 分拆保存校验
     *
     * @param params
     *          {
     *              'aorg_code': '',
     *              'asplit_lb_code': '',
     *              'asplit_qty': ''
     *          }
     *
     */
    public void checkSplitLb(DataRow params) {
        // 参数检查
        checkSplitLbParams(params);
        // 查询rs_lb_db
        checkSplitLbRsLbDb(params);
        // The row comes from checkBreSplitLb through checkSplitLbRsLbDb. params must also carry
        // ds_chlid_split_bind as a DataTable, which may be empty: both checkSplitLbDsTflb and
        // checkSplitLbBindLb call isEmpty on it.
        DataRow row = params.getObject("row", DataRow.class);
        // 校验分拆数量
        checkSplitLbSplitQty(params, row);
        // 检查存在转移的情况下是否存在绑定的子件批次
        checkSplitLbDsTflb(params, row);
        // 客户化接口调用
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLdSplitAllCheckForApi(params));
        // 获取新批次号
        checkSplitLbNewLb(params, row);
        // 无绑定批次时标记跳过绑定处理
        checkSplitLbBindLb(params, row);
        // The row is republished with rs_new_lb (and "skip" when there are no binds) before the
        // MAS outbound check. That check only reads rs_lb_db.
        params.setObject("row", row);
        // 集成MAS,校验母条码是否出库
        checkMasLb(params, row);
    }
    /**
     * 分拆保存
     *
     */
    @MasterTransactional
    public void saveSplitLb(DataRow params) {
        // Requires aorg_code, asplit_lb_code, asplit_qty and the "row" built by checkSplitLb.
        // saveSplitLbAddMesMoLb must run first because it stores new_mes_mo_lb, which the bind
        // transfer and scrap steps read.
        saveSplitLbParams(params);
        DataRow row = params.getObject("row", DataRow.class);
        // 给新批次新增一笔数量等于分拆数量的批次信息
        saveSplitLbAddMesMoLb(params, row);
        // "skip" means no child lots were bound. This path leaves out the duplicate/empty bind
        // check and the transfer of bound child lots; the remaining steps match the bound path
        // below.
        if (row.exists("skip")) {
            // 分拆后更新原批次的分拆数量和数量
            saveSplitLbUpMesMoLb(params, row);
            // 对母批次最新一笔状未反馈的周转批属性，复制出一份新的周转批信息给新批次.对于最新一笔已反馈
            // 的周转批次我们不做复制和调整
            saveMesMoLbwpUno(params, row);
            // 客户化接口调用
            checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLdSplitSaveForApi(params));
            // mes_split_type 2 scraps the newly split lot right after it is created, using its
            // full quantity.
            if (2 == params.getInt("mes_split_type")) {
                scrapLb(row);
            }
            // Runs scrapUpJob on the source lot, identified by asplit_lb_code and amo_code.
            DataRow lbRow = DataRowImpl.create();
            lbRow.setObject("org_code", params.getObject("aorg_code"));
            lbRow.setObject("mo_code", params.getObject("amo_code"));
            lbRow.setObject("lb_code", params.getObject("asplit_lb_code"));
            scrapUpJob(lbRow);
            return;
        }
        // 检查绑定资源的有效性
        saveSplitLbCkBindRes(params);
        // 原批次的绑定条码转移到新批次，并校验绑定数量与分拆数量一致
        saveSplitLbForBinds(params, row);
        // 分拆后更新原批次的分拆数量和数量
        saveSplitLbUpMesMoLb(params, row);
        // 对母批次最新一笔状未反馈的周转批属性，复制出一份新的周转批信息给新批次.对于最新一笔已反馈
        // 的周转批次我们不做复制和调整
        saveMesMoLbwpUno(params, row);
        // 客户化接口调用
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesMoLdSplitSaveForApi(params));
        if (2 == params.getInt("mes_split_type")) {
            scrapLb(row);
        }
        DataRow lbRow = DataRowImpl.create();
        lbRow.setObject("org_code", params.getObject("aorg_code"));
        lbRow.setObject("mo_code", params.getObject("amo_code"));
        lbRow.setObject("lb_code", params.getObject("asplit_lb_code"));
        scrapUpJob(lbRow);
    }

    /**
     * 条码报废扣减工单进度
     * @param dataRow
     *      {
     *          org_code ;
     *          mo_code ;
     *          lb_code ;
     *      }
     */
    private void scrapUpJob(DataRow dataRow) {
        // A MAS job update runs only when the order's phase_type is 5 and its bs_mo_mas row has
        // use_job_lb "y". The same lot row goes to the check method and then to the save method.
        DataRow moRow = checkHelper.checkData("bs_mo", dataRow, 1L);
        if (5 == moRow.getInt("phase_type")) {
            DataRow moMasRow =  checkHelper.checkData("bs_mo_mas", dataRow, 1L);
            if ("y".equals(moMasRow.getString("use_job_lb"))) {
                masMoJobCommonService.checkLbScrapUpJob(dataRow);
                masMoJobCommonService.saveLbScrapUpJob(dataRow);
            }
        }
    }
    /**
     * MAS集成，分拆条码作业状态校验
     * @param params
     *  {
     *      aorg_code;
     *      alb_code;
     *      mas_not_check_out;
     *  }
     */
    private void masLbSplitCheck(DataRow params) {
        // Looks up the lot by code within the org across orders, newest created first, with its
        // MAS row and the order's phase type. A missing lot or another phase type skips the MAS
        // split rules.
        DataRow in = new DataRowImpl();
        in.setString("lb_code", params.getString("alb_code"));
        in.setString("org_code", params.getString("aorg_code"));
        String sql1 = "select a.*,b.wp_pass_qty,b.wp_flow_qty,b.lb_stat,b.lb_is_out,b.rp_code,c.phase_code,d.phase_type \n"
                + "from mes_mo_lb a left join mes_mo_lb_mas b on a.mo_code = b.mo_code \n"
                + "and a.org_code = b.org_code and a.lb_code = b.lb_code \n"
                + "left join bs_mo c on a.mo_code = c.mo_code and a.org_code = c.org_code \n"
                + "left join bs_phase d on c.phase_code = d.phase_code and c.org_code = d.org_code \n"
                + "where a.lb_code =:lb_code and a.org_code =:org_code order by a.created_date desc";
        DataRow dts1 = masterDaoHelper.selectOne(sql1, in);
        if (null != dts1 && 5 == dts1.getInt("phase_type")) {
            // is_split_lb "y" only marks the row. The rule choice inside checkMasLb depends on the
            // isSplit argument 1.
            dts1.setString("is_split_lb", "y");
            // Passes mas_not_check_out through to checkMasLb. Any non-empty value other than "n"
            // there skips the outbound (lb_is_out) rule.
            if (params.existsAndNotEmpty("mas_not_check_out")) {
                dts1.setString("mas_not_check_out", params.getString("mas_not_check_out"));
            }
            checkMasLb(dts1, 1);
        }
    }
    /**
     * 分盒后报废分出的新批次
     *
     * @param row
     *          {
     *              rs_lb_db:'',
     *              new_mes_mo_lb:''
     *          }
     */
    private void scrapLb(DataRow row) {
        // The source lot row is validated by the scrap service before the new lot is scrapped.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        mesWpLbScrapManualService.checkLb(rsLbDb);
        DataRow newMesMoLb = row.getObject("new_mes_mo_lb", DataRow.class);
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", newMesMoLb.getObject("org_code"));
        p.setObject("mo_code", newMesMoLb.getObject("mo_code"));
        p.setObject("lb_code", newMesMoLb.getObject("lb_code"));
        // The scrap quantity is the new lot's entire lb_qty, which equals asplit_qty, and the
        // reason is set to null.
        p.setObject("scrap_qty", newMesMoLb.getObject("lb_qty"));
        p.setObject("scrap_reason", null);
        mesWpLbScrapManualService.scrapLb(p);
    }

    /**
     * 更新周转批信息。取母批次最新一笔状态未反馈的周转批属性，复制出一份新的周转批信息给新批次.对于最新一笔已反馈
     * 的周转批次我们不做复制和调整
     *
     * @param params
     *          {
     *              asplit_qty: ''
     *          }
     * @param row
     *          {
     *              rs_lb_db: '',
     *              rs_new_lb: ''
     *          }
     */
    private void saveMesMoLbwpUno(DataRow params, DataRow row) {
        // Copies the source lot's uno rows onto the new lot. Open rndlb rows are divided: the
        // source keeps its old quantity minus the split, and a copy on the new lot gets the split
        // quantity.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        String sql = "select org_code,mo_code,lbtype_code,mo_tpwp_id,par_wp_grp,wp_rs,lbwp_id,remark \n"
                + "from mes_mo_lbwp_uno \n" + "where org_code =:org_code and mo_code=:mo_code and lb_code=:lb_code";
        DataTable dsLbwpUno = masterDaoHelper.select(sql, rsLbDb);
        dsLbwpUno.forEach(dsUno -> {
            dsUno.setObject("lbwp_uno_id", uuidHelper.next());
            dsUno.setObject("lb_code", row.getString("rs_new_lb"));
            masterDaoHelper.insertTable("mes_mo_lbwp_uno", dsUno);
        });
        sql = "select rndlb_id,org_code,mo_code,lb_code,lb_qty,mo_tpwp_id,is_rnd_cmp,rnd_grp,is_skip_rnd,is_rndgrp_cmp,remark \n"
                + "from mes_mo_rndlb where org_code =:org_code and mo_code=:mo_code \n"
                + "and lb_code=:lb_code and is_rnd_cmp='n' and is_skip_rnd ='n'";
        // Only rndlb rows with is_rnd_cmp and is_skip_rnd both 'n' are divided.
        DataTable dsRndlb = masterDaoHelper.select(sql, rsLbDb);
        dsRndlb.forEach(dsRnd -> {
            DataRow p = DataRowImpl.create();
            // Example: an rndlb row with 100, split 30. The source row is updated to 70, and the
            // inserted copy has 30. As in the other updateTable calls in this class, the old_ keys
            // hold the current key and values of the row.
            p.setObject("lb_qty", NumberUtils.subtract(dsRnd.getNumeric("lb_qty"), params.getNumeric("asplit_qty")));
            p.setObject("old_rndlb_id", dsRnd.getObject("rndlb_id"));
            p.setObject("old_lb_qty", dsRnd.getObject("lb_qty"));
            masterDaoHelper.updateTable("mes_mo_rndlb", p);
            // The same selected row is reused for the insert, so it needs a new rndlb_id and the
            // new lot code. It still carries the original quantity until the next line replaces
            // it.
            dsRnd.setObject("rndlb_id", uuidHelper.next());
            dsRnd.setObject("lb_code", row.getString("rs_new_lb"));
            dsRnd.setObject("lb_qty", params.getNumeric("asplit_qty"));
            masterDaoHelper.insertTable("mes_mo_rndlb", dsRnd);
        });
    }

    private void checkMergeLbParams(DataRow params) {
        // Both the merge and split selection checks require aorg_code and alb_code.
        checkHelper.checkParams(params, new String[] {"aorg_code", "alb_code"}, 3);
    }

    /**
     * 保存校验：判定如何合并
     *
     * @param params
     *          {
     *              aorg_code:
     *              alb_code1:
     *              alb_code2:
     *          }
     * @param row
     *          {
     *              rs_lb_db1:
     *              rs_lb_db2:
     *          }
     */
    private void saveMergeLbCkSrcLb(DataRow params, DataRow row) {
        // Decides between ways 2 and 3 from src_lb_code, the lot a lot was split from. Lot 1 is
        // tested first, so if each lot names the other, way 2 wins.
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        String albCode1 = params.getString("alb_code1");
        String albCode2 = params.getString("alb_code2");
        // Example: lot B was split from A, and the user enters code1 = B and code2 = A. B's
        // src_lb_code equals code2, so way 2 returns B into A.
        if (lb1.existsAndNotEmpty("src_lb_code") && ((lb1.getString("src_lb_code")).equals(albCode2))) {
            row.setInt("way", TWO_WAY);
            return;
        } else if (lb2.existsAndNotEmpty("src_lb_code") && ((lb2.getString("src_lb_code")).equals(albCode1))) {
            row.setInt("way", THREE_WAY);
            return;
        } else {
            // Neither lot was split from the other, so only the new-lot merge (aproduce_merge_lb =
            // "y") is allowed for this pair.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0091",
                    new Object[] {albCode1, albCode2}));
        }
    }

    /**
     * 保存判定：WP_RS
     *
     * @param params
     *          {
     *              aorg_code:
     *              alb_code1:
     *              alb_code2:
     *          }
     * @param row
     *          {
     *              rs_lb_db1:
     *              rs_lb_db2:
     *          }
     */
    private void saveMergeLbCkWpRs(DataRow params, DataRow row) {
        // wp_rs is compared only when both loaded rows contain the column. The two coded values
        // are turned into display names for the message.
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        String albCode1 = params.getString("alb_code1");
        String albCode2 = params.getString("alb_code2");
        // Both values are read as int and compared with !=. Example: 0 against 1 raises
        // mes.msg.0090 naming both lots and their mapped values.
        if (lb1.exists("wp_rs") && lb2.exists("wp_rs") && lb1.getInt("wp_rs") != lb2.getInt("wp_rs")) {
            String value1 = columnMapHelper.getColumnValueName("wp_rs", lb1.getInt("wp_rs"));
            String value2 = columnMapHelper.getColumnValueName("wp_rs", lb2.getInt("wp_rs"));
            String msg = messageHelper.getAsFormat("mes.msg.0090",
                    new Object[] {albCode1, value1, albCode2, value2});
            throw new BusinessException(msg);
        }
    }

    /**
     *  合并条码工单是否一致检查
     *
     * @param params
     *          {
     *              aorg_code:
     *              alb_code1:
     *              alb_code2:
     *          }
     * @param row
     *          {
     *              rs_lb_db1:
     *              rs_lb_db2:
     *          }
     */
    private void saveMergeLbCkMo(DataRow params, DataRow row) {
        // The two lots must belong to the same work order. StringUtils.equals is null-aware, so
        // two null mo_code values count as equal.
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        String albCode1 = params.getString("alb_code1");
        String albCode2 = params.getString("alb_code2");
        if (!StringUtils.equals(lb1.getString("mo_code"), lb2.getString("mo_code"))) {
            String value1 = lb1.getString("mo_code");
            String value2 = lb2.getString("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0089",
                    new Object[] {albCode1, value1, albCode2, value2});
            throw new BusinessException(msg);
        }
        // Stores the shared order as amo_code. checkLbwpUno, saveLbTimeAndWpUnoAndRndlb and the
        // scrapUpJob calls in saveMergeLb all read it.
        params.setObject("amo_code", lb1.getString("mo_code"));
    }

    /**
     *  合并条码工艺是否一致检查
     *
     * @param params
     *          {
     *              aorg_code:
     *              alb_code1:
     *              alb_code2:
     *          }
     * @param row
     *          {
     *              rs_lb_db1:
     *              rs_lb_db2:
     *          }
     */
    private void saveMergeLbCkWp(DataRow params, DataRow row) {
        // The two lots must sit on the same order process step (mo_tpwp_id), compared null-aware.
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        String albCode1 = params.getString("alb_code1");
        String albCode2 = params.getString("alb_code2");
        if (!StringUtils.equals(lb1.getString("mo_tpwp_id"), lb2.getString("mo_tpwp_id"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0088", new Object[] {albCode1, albCode2});
            throw new BusinessException(msg);
        }
    }

    /**
     *  检查合并批次质量判定
     *
     * @param params
     *          {
     *              aorg_code:
     *              alb_code1:
     *              alb_code2:
     *          }
     * @param row
     *          {
     *              rs_lb_db1:
     *              rs_lb_db2:
     *          }
     */
    private void saveMergeLbCkNgJudge(DataRow params, DataRow row) {
        // Both quality judge types are read as int. Unequal values are reported with names mapped
        // through columnMapHelper.
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        String albCode1 = params.getString("alb_code1");
        String albCode2 = params.getString("alb_code2");
        if (lb1.getInt("ng_judge_type") != lb2.getInt("ng_judge_type")) {
            String value1 = columnMapHelper.getColumnValueName("ng_judge_type", lb1.getInt("ng_judge_type"));
            String value2 = columnMapHelper.getColumnValueName("ng_judge_type", lb2.getInt("ng_judge_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0087",
                    new Object[] {albCode1, value1, albCode2, value2});
            throw new BusinessException(msg);
        }
    }

    /**
     *  合并查询批次2    校验和合并查询批次1通用
     *
     * @param params
     *          {
     *              aorg_code:
     *              alb_code1:
     *              alb_code2:
     *          }
     * @param row
     *          {
     *              rs_lb_db1:
     *              rs_lb_db2:
     *          }
     */
    private void saveMergeLbCheckLb2(DataRow params, DataRow row) {
        // Runs the single-lot merge check on a fresh DataRow holding lot 2's code. The caller's
        // params keep alb_code1/alb_code2, and lot 2's rs_lb_db/lb_hd pair is stored under
        // rs_lb_db2.
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("alb_code", params.getObject("alb_code2"));
        checkMergeLb(in);
        row.setObject("rs_lb_db2", in.getObject("row", DataRow.class));
        // Drops any "row" entry from the caller's params. checkSaveMergeLb stores the assembled
        // pair row under that key only at its end.
        params.remove("row");
    }

    /**
     *  合并查询批次1   校验和合并查询批次2通用
     *
     * @param params
     *          {
     *              aorg_code:
     *              alb_code1:
     *              alb_code2:
     *          }
     * @param row
     *          {
     *              rs_lb_db1:
     *              rs_lb_db2:
     *          }
     */
    private void saveMergeLbCheckLb1(DataRow params, DataRow row) {
        // Same as the lot-2 variant, but for alb_code1, storing the result as rs_lb_db1.
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("alb_code", params.getObject("alb_code1"));
        checkMergeLb(in);
        row.setObject("rs_lb_db1", in.getObject("row", DataRow.class));
    }

    /**
     * 保存校验：参数校验
     */
    private void saveMergeLbCheckParams(DataRow params) {
        // The pairwise merge check requires the org and both lot codes.
        checkHelper.checkParams(params, new String[] {"aorg_code", "alb_code1", "alb_code2"}, 3);
    }

    /**
     * 合并：为db2添加批次换次
     *
     * @param row    样本工单
     */
    private void saveMergeLbAddTflb2(DataRow row) {
        // The transfer batch id comes from the new lot, or from a fresh UUID when the new lot has
        // none. The same id goes into the mes_mo_tflb record and the mes_mo_lbwp_tflb history row.
        DataRow newMesMoLb = row.getObject("new_mes_mo_lb", DataRow.class);
        String batLbwpId = null;
        if (newMesMoLb.existsAndNotEmpty("bat_lbwp_id")) {
            batLbwpId = newMesMoLb.getString("bat_lbwp_id");
        } else {
            batLbwpId = uuidHelper.next();
        }
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", lb2.getObject("org_code"));
        in.setObject("mo_code", lb2.getObject("mo_code"));
        in.setObject("lb_code", lb2.getObject("lb_code"));
        in.setObject("new_lb_code", row.getObject("rs_new_lb"));
        in.setObject("new_lbtype_code", lb2.getObject("lbtype_code"));
        // Example: lot 1 has 40 and lot 2 has 60. Lot 2's record gets lb_qty 60 and new_lb_qty
        // 100, the same total written for lot 1 in saveMergeLbAddTflb1.
        in.setObject("new_lb_qty", NumberUtils.add(lb1.getNumeric("lb_qty"), lb2.getNumeric("lb_qty")));
        in.setObject("lbtype_code", lb2.getObject("lbtype_code"));
        in.setObject("bat_lbwp_id", batLbwpId);
        in.setObject("mo_tpwp_id", lb2.getObject("mo_tpwp_id"));
        in.setObject("tf_src_type", 3);
        in.setObject("lb_qty", lb2.getObject("lb_qty"));
        masterDaoHelper.insertTable("mes_mo_tflb", in);
        // autoSeq reads mes_mo_lbwp_tflb, not mes_mo_tflb. This call runs after
        // saveMergeLbAddTflb1 has inserted its history row, so lot 2 gets the next number after
        // lot 1 in the same batch.
        DataRow dataRow = autoSeq(in);

        // The history row takes order, process step and pallet from the new lot, and the codes and
        // quantities from the record just inserted.
        DataRow insertTfwp = DataRowImpl.create();
        insertTfwp.setObject("seq", dataRow.getObject("seq"));
        insertTfwp.setObject("org_code", newMesMoLb.getObject("org_code"));
        insertTfwp.setObject("bat_lbwp_id", batLbwpId);
        insertTfwp.setObject("mo_code", newMesMoLb.getString("mo_code"));
        insertTfwp.setObject("mo_tpwp_id", newMesMoLb.getString("mo_tpwp_id"));
        insertTfwp.setObject("pallet_code", newMesMoLb.getString("pallet_code"));
        insertTfwp.setObject("tf_src_type", 3);
        insertTfwp.setObject("new_lb_code", in.getObject("new_lb_code"));
        insertTfwp.setObject("lb_code", in.getObject("lb_code"));
        insertTfwp.setObject("lb_qty", in.getObject("lb_qty"));
        insertTfwp.setObject("new_lb_qty", in.getObject("new_lb_qty"));
        insertTfwp.setObject("lbtype_code", in.getObject("lbtype_code"));
        insertTfwp.setObject("new_lbtype_code", in.getObject("new_lbtype_code"));
        masterDaoHelper.insertTable("mes_mo_lbwp_tflb", insertTfwp);
    }


    /**
     * 合并：为db1添加批次换次
     *
     * @param row    样本工单
     */
    private void saveMergeLbAddTflb1(DataRow row) {
        // Lot 1's record → new lot, with tf_src_type 3. It is called before saveMergeLbAddTflb2,
        // so its history row takes the lower seq in the batch.
        DataRow newMesMoLb = row.getObject("new_mes_mo_lb", DataRow.class);
        String batLbwpId = null;
        if (newMesMoLb.existsAndNotEmpty("bat_lbwp_id")) {
            batLbwpId = newMesMoLb.getString("bat_lbwp_id");
        } else {
            batLbwpId = uuidHelper.next();
        }
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", lb1.getObject("org_code"));
        in.setObject("mo_code", lb1.getObject("mo_code"));
        in.setObject("lb_code", lb1.getObject("lb_code"));
        in.setObject("new_lb_code", row.getObject("rs_new_lb"));
        in.setObject("new_lbtype_code", lb1.getObject("lbtype_code"));
        in.setObject("new_lb_qty", NumberUtils.add(lb1.getNumeric("lb_qty"), lb2.getNumeric("lb_qty")));
        in.setObject("lbtype_code", lb1.getObject("lbtype_code"));
        in.setObject("bat_lbwp_id", batLbwpId);
        in.setObject("mo_tpwp_id", lb1.getObject("mo_tpwp_id"));
        in.setObject("tf_src_type", 3);
        in.setObject("lb_qty", lb1.getObject("lb_qty"));
        masterDaoHelper.insertTable("mes_mo_tflb", in);
        DataRow dataRow = autoSeq(in);

        DataRow insertTfwp = DataRowImpl.create();
        insertTfwp.setObject("seq", dataRow.getObject("seq"));
        insertTfwp.setObject("org_code", newMesMoLb.getObject("org_code"));
        insertTfwp.setObject("bat_lbwp_id", batLbwpId);
        insertTfwp.setObject("mo_code", newMesMoLb.getString("mo_code"));
        insertTfwp.setObject("mo_tpwp_id", newMesMoLb.getString("mo_tpwp_id"));
        insertTfwp.setObject("pallet_code", newMesMoLb.getString("pallet_code"));
        insertTfwp.setObject("tf_src_type", 3);
        insertTfwp.setObject("new_lb_code", in.getObject("new_lb_code"));
        insertTfwp.setObject("lb_code", in.getObject("lb_code"));
        insertTfwp.setObject("lb_qty", in.getObject("lb_qty"));
        insertTfwp.setObject("new_lb_qty", in.getObject("new_lb_qty"));
        insertTfwp.setObject("lbtype_code", in.getObject("lbtype_code"));
        insertTfwp.setObject("new_lbtype_code", in.getObject("new_lbtype_code"));
        masterDaoHelper.insertTable("mes_mo_lbwp_tflb", insertTfwp);
    }


    /**
     * 保存条码批次换次
     *
     * @param row                     条码
     * @param mesMoTflbTable          批次换次
     * @param newMesMoLb              新条码
     */
    private void saveMergeLbUpTfLb(DataRow row, DataTable mesMoTflbTable, DataRow newMesMoLb) {
        // Re-points every given transfer record to newMesMoLb. For each one it adds a history row
        // and updates the source lot's own mes_mo_lb target fields. The batch id comes from
        // newMesMoLb, or from a fresh UUID.
        String batLbwpId = null;
        if (newMesMoLb.existsAndNotEmpty("bat_lbwp_id")) {
            batLbwpId = newMesMoLb.getString("bat_lbwp_id");
        } else {
            batLbwpId = uuidHelper.next();
        }
        // 合并后合并条码的批次数量
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        // The target quantity is always lot 1 plus lot 2 from the loaded rows, whatever newMesMoLb
        // holds. Example: 30 + 70 gives new_lb_qty 100 on every re-pointed record.
        BigDecimal lbQtyAdd = NumberUtils.add(lb1.getNumeric("lb_qty"), lb2.getNumeric("lb_qty"));
        for (DataRow tflbRow : mesMoTflbTable.getRows()) {
            DataRow updateTflb = DataRowImpl.create();
            updateTflb.setObject("old_org_code", tflbRow.getObject("org_code"));
            updateTflb.setObject("old_mo_code", tflbRow.getObject("mo_code"));
            updateTflb.setObject("old_lb_code", tflbRow.getObject("lb_code"));
            updateTflb.setObject("old_new_lb_code", tflbRow.getObject("new_lb_code"));
            updateTflb.setObject("old_new_lbtype_code", tflbRow.getObject("new_lbtype_code"));
            updateTflb.setObject("old_new_lb_qty", tflbRow.getObject("new_lb_qty"));
            updateTflb.setObject("old_bat_lbwp_id", tflbRow.getObject("bat_lbwp_id"));
            updateTflb.setObject("old_mo_tpwp_id", tflbRow.getObject("mo_tpwp_id"));
            updateTflb.setObject("old_tf_src_type", tflbRow.getObject("tf_src_type"));
            updateTflb.setObject("new_lb_code", newMesMoLb.getObject("lb_code"));
            // 新条码类型
            updateTflb.setObject("new_lbtype_code", newMesMoLb.getObject("lbtype_code"));
            // 新批次数量为合并后的数量
            updateTflb.setObject("new_lb_qty", lbQtyAdd);
            updateTflb.setObject("bat_lbwp_id", batLbwpId);
            updateTflb.setObject("mo_tpwp_id", newMesMoLb.getObject("mo_tpwp_id"));
            updateTflb.setObject("tf_src_type", 3);
            masterDaoHelper.updateTable("mes_mo_tflb", updateTflb);
            // autoSeq runs after each history insert of the previous iteration. Example: if the
            // batch's highest seq is 2, three records get 3, 4 and 5.
            DataRow dataRow = autoSeq(updateTflb);

            DataRow insertTfwp = DataRowImpl.create();
            insertTfwp.setObject("seq", dataRow.getObject("seq"));
            insertTfwp.setObject("org_code", newMesMoLb.getObject("org_code"));
            insertTfwp.setObject("bat_lbwp_id", batLbwpId);
            insertTfwp.setObject("mo_code", newMesMoLb.getString("mo_code"));
            insertTfwp.setObject("mo_tpwp_id", newMesMoLb.getString("mo_tpwp_id"));
            insertTfwp.setObject("pallet_code", newMesMoLb.getString("pallet_code"));
            insertTfwp.setObject("tf_src_type", 3);
            insertTfwp.setObject("new_lb_code", updateTflb.getObject("new_lb_code"));
            insertTfwp.setObject("lb_code", tflbRow.getObject("lb_code"));
            insertTfwp.setObject("lb_qty", tflbRow.getObject("lb_qty"));
            // 新批次数量为合并后的数量
            insertTfwp.setObject("new_lb_qty", updateTflb.getObject("new_lb_qty"));
            insertTfwp.setObject("lbtype_code", tflbRow.getObject("lbtype_code"));
            insertTfwp.setObject("new_lbtype_code", updateTflb.getObject("new_lbtype_code"));
            masterDaoHelper.insertTable("mes_mo_lbwp_tflb", insertTfwp);
            // 查询合并分拆的批次的mes_mo_lb，未转移批号为合并分拆的，更新new_lb_code和new_lb_type_code
            DataRow moLb = checkHelper.checkData("mes_mo_lb", tflbRow, 0L);
            if (moLb != null) {
                DataRow p = DataRowImpl.create();
                p.setObject("new_lb_code", newMesMoLb.getObject("lb_code"));
                p.setObject("new_lbtype_code", newMesMoLb.getObject("lbtype_code"));
                p.setObject("old_new_lb_code", moLb.getObject("new_lb_code"));
                p.setObject("old_new_lbtype_code", moLb.getObject("new_lbtype_code"));
                p.setObject("old_lb_code", moLb.getObject("lb_code"));
                p.setObject("old_mo_code", moLb.getObject("mo_code"));
                p.setObject("old_org_code", moLb.getObject("org_code"));
                masterDaoHelper.updateTable("mes_mo_lb", p);
            }
        }
    }

    /**
     * 为delLb添加批次换次
     *
     * @param newMesMoLb 样本工单
     * @param delLb 被删除条码
     */
    private void saveMergeLbAddTfLb(DataRow newMesMoLb, DataRow delLb) {
        // Writes one transfer record delLb → newMesMoLb, plus its history row. The mes_mo_tflb
        // record takes delLb's mo_tpwp_id, and the history row takes newMesMoLb's.
        String batLbwpId = null;
        if (newMesMoLb.existsAndNotEmpty("bat_lbwp_id")) {
            batLbwpId = newMesMoLb.getString("bat_lbwp_id");
        } else {
            batLbwpId = uuidHelper.next();
        }
        DataRow in = new DataRowImpl();
        in.setObject("org_code", delLb.getObject("org_code"));
        in.setObject("mo_code", delLb.getObject("mo_code"));
        in.setObject("lb_code", delLb.getObject("lb_code"));
        in.setObject("mo_tpwp_id", delLb.getObject("mo_tpwp_id"));
        in.setObject("lbtype_code", delLb.getObject("lbtype_code"));
        in.setObject("lb_qty", delLb.getObject("lb_qty"));
        in.setObject("new_lb_code", newMesMoLb.getObject("lb_code"));
        in.setObject("new_lbtype_code", newMesMoLb.getObject("lbtype_code"));
        // Callers pass both rows as loaded before the merge, so the sum is the merged total.
        // Example: surviving lot 70, deleted lot 30, new_lb_qty 100.
        in.setObject("new_lb_qty", NumberUtils.add(newMesMoLb.getNumeric("lb_qty"), delLb.getNumeric("lb_qty")));
        in.setObject("bat_lbwp_id", batLbwpId);
        in.setObject("tf_src_type", 3);
        masterDaoHelper.insertTable("mes_mo_tflb", in);
        DataRow dataRow = autoSeq(in);

        DataRow insertTfwp = DataRowImpl.create();
        insertTfwp.setObject("seq", dataRow.getObject("seq"));
        insertTfwp.setObject("org_code", newMesMoLb.getObject("org_code"));
        insertTfwp.setObject("bat_lbwp_id", batLbwpId);
        insertTfwp.setObject("mo_code", newMesMoLb.getString("mo_code"));
        insertTfwp.setObject("mo_tpwp_id", newMesMoLb.getString("mo_tpwp_id"));
        insertTfwp.setObject("pallet_code", newMesMoLb.getString("pallet_code"));
        insertTfwp.setObject("tf_src_type", 3);
        insertTfwp.setObject("new_lb_code", in.getObject("new_lb_code"));
        insertTfwp.setObject("lb_code", in.getObject("lb_code"));
        insertTfwp.setObject("lb_qty", in.getObject("lb_qty"));
        insertTfwp.setObject("new_lb_qty", in.getObject("new_lb_qty"));
        insertTfwp.setObject("lbtype_code", in.getObject("lbtype_code"));
        insertTfwp.setObject("new_lbtype_code", in.getObject("new_lbtype_code"));
        masterDaoHelper.insertTable("mes_mo_lbwp_tflb", insertTfwp);
    }


    /**
     * 保存阶段：合并后条码添加
     *
     * @param params    参数
     * @param row       row
     */
    private void saveMergeLbAddMesMoLb(DataRow params, DataRow row) {
        // Builds the way-1 merged lot from lot 1's header and the summed quantities. Lot 1 must
        // have an lbtype_code, because the new code comes from it; otherwise mes.msg.0260 is
        // thrown.
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        DataRow lbHd1 = rsLbDb1.getObject("lb_hd", DataRow.class);
        DataRow lbRow = new DataRowImpl();

        lbRow.setObject("aorg_code", lb1.getObject("org_code"));
        lbRow.setObject("amo_code", lb1.getObject("mo_code"));
        // Asks for a single code and keeps element 0 as rs_new_lb. Later steps use it as the
        // target of copies and transfer records.
        lbRow.setInt("alb_numb", 1);
        if (lb1.existsAndNotEmpty("lbtype_code")) {
            // 条码类型
            lbRow.setObject("albtype_code", lb1.getObject("lbtype_code"));
            // 按条码类型生成新条码号
            List<String> lbs = mesMoLbCommonService.mesCrtLbCodeByLbtypeCode(lbRow);
            String newLbCode = lbs.get(0);
            row.setObject("rs_new_lb", newLbCode);
            DataRow in = new DataRowImpl();
            in.addAll(lbHd1);
            in.setObject("org_code", params.getObject("aorg_code"));
            in.setObject("mo_code", lb1.getObject("mo_code"));
            in.setObject("lb_code", newLbCode);
            // lb_qty and init_lb_qty are both lot 1 plus lot 2. Example: 40 + 60 = 100. The rp,
            // mj, sp and rw counts are summed the same way.
            in.setObject("lb_qty", NumberUtils.add(lb1.getNumeric("lb_qty"), lb2.getNumeric("lb_qty")));
            in.setObject("init_lb_qty", in.getObject("lb_qty"));
            // wp_rp_qty工艺测试数量 = db1的工艺测试数量 + db2的工艺测试数量
            in.setObject("wp_rp_qty", NumberUtils.add(lb1.getNumeric("wp_rp_qty"), lb2.getNumeric("wp_rp_qty")));
            // wp_mj_qty调机数量  = db1的调机数量 + db2的调机数量
            in.setObject("wp_mj_qty", NumberUtils.add(lb1.getNumeric("wp_mj_qty"), lb2.getNumeric("wp_mj_qty")));
            // wp_sp_qty样品数量 = db1的样品数量 + db2的样品数量
            in.setObject("wp_sp_qty", NumberUtils.add(lb1.getNumeric("wp_sp_qty"), lb2.getNumeric("wp_sp_qty")));
            // wp_rw_qty 重工数量 = db1重工数量 + db2重工数量
            in.setObject("wp_rw_qty", NumberUtils.add(lb1.getNumeric("wp_rw_qty"), lb2.getNumeric("wp_rw_qty")));
            // src_lb_code "*" with src_lb_type 2 marks a merge-born lot. Split lots use the parent
            // code with type 1. Print state is reset so the new lot counts as unprinted.
            in.setObject("src_lb_code", "*");
            in.setObject("src_mo_code", lb1.getObject("mo_code"));
            in.setObject("src_lb_type", 2);
            in.setObject("is_split_lb", "n");
            in.setObject("is_print", "n");
            in.setObject("print_times", 0);
            in.setNull("print_user");
            in.setNull("print_date");
            // Lot 1's batch id is preferred, then lot 2's, then a new UUID. The QC transfer below
            // files lot 2's QC rows under lot 1's batch id.
            if (lb1.existsAndNotEmpty("bat_lbwp_id")) {
                in.setObject("bat_lbwp_id", lb1.getObject("bat_lbwp_id"));
            } else if (lb2.existsAndNotEmpty("bat_lbwp_id")) {
                in.setObject("bat_lbwp_id", lb2.getObject("bat_lbwp_id"));
            } else {
                // 随机生成批作业号id
                in.setObject("bat_lbwp_id", uuidHelper.next());
            }
            // 新增一条合并后条码信息
            masterDaoHelper.insertTable("mes_mo_lb", in);

            // 周转批qc上的信息
            if (0 == lb1.getInt("wp_rs")) {
                // When lot 1's wp_rs is 0, lot 2's QC rows are reinserted under lot 1's batch id,
                // numbered after lot 1's highest seq. Example: lot 1's max is 4 and lot 2 has
                // three rows, so they get 5, 6 and 7.
                String sql = "select lbwp_id,seq,org_code,mo_code,lb_code,mo_tpwp_id,spl_prj_code,spl_item_rs,ng_item_code,\n" +
                        "spl_point_loc,spl_item_value,remark from mes_mo_lbwp_qc where lbwp_id=:bat_lbwp_id\n";
                DataTable blTable2 = masterDaoHelper.select(sql, lb2);
                DataTable blTable1 = masterDaoHelper.select(sql, lb1);
                // 取blTable1中最大的seq，blTable2的记录在其后顺延加1，避免跳号
                DataRow seqRow = blTable1.stream()
                        .max(Comparator.comparing(o -> o.getLong("seq"))).orElse(null);
                // 如果blTable1为空，从0开始顺延
                long seq = 0;
                // An empty lot-1 QC table leaves seq at 0, so lot 2's rows start at 1.
                if (seqRow != null) {
                    seq = seqRow.getLong("seq");
                }
                for (int i = 0; i < blTable2.size(); i++) {
                    DataRow dataRow = blTable2.get(i);
                    dataRow.setObject("lbwp_id", lb1.getObject("bat_lbwp_id"));
                    dataRow.setObject("seq", seq + i + 1);
                    masterDaoHelper.insertTable("mes_mo_lbwp_qc", dataRow);
                }
            }
            //周转批次工单零件一览表
            String sqlLbwp = "select * from mes_mo_lbwp where org_code=:org_code and mo_code=:mo_code and lb_code=:lb_code";
            DataRow p = DataRowImpl.create();
            p.setObject("org_code", lb1.getObject("org_code"));
            p.setObject("mo_code", lb1.getObject("mo_code"));
            p.setObject("lb_code", lb1.getObject("lb_code"));
            DataTable dataTable = masterDaoHelper.select(sqlLbwp, p);
            // Only lot 1's mes_mo_lbwp rows are copied. Each gets a new lbwp_id, the new code, the
            // merged quantity, lot 1 as source with type 2, and is_lbwp_copy "y".
            for (DataRow dataRow : dataTable.getRows()) {
                dataRow.setObject("lbwp_id", uuidHelper.next());
                dataRow.setObject("lb_code", newLbCode);
                dataRow.setObject("lb_qty", in.getObject("lb_qty"));
                dataRow.setObject("src_lb_code", lb1.getObject("lb_code"));
                dataRow.setObject("src_mo_code", lb1.getObject("mo_code"));
                dataRow.setObject("src_lb_type", 2);
                dataRow.setObject("is_lbwp_copy", "y");
            }
            // All copied rows are inserted in one call. When lot 1 has none, nothing is written.
            masterDaoHelper.insertTable("mes_mo_lbwp", dataTable.getRows());
            // 录入者名称
            in.setObject("created_name", requestHelper.getUser().getUserName());
            // The inserted row, with created_name added, becomes new_mes_mo_lb. The transfer
            // helpers and the rndlb copy read it later.
            row.setObject("new_mes_mo_lb", in);
            // 批次日志
            DataRow logRow = DataRowImpl.create();
            logRow.setObject("log_type", "a");
            logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
            logRow.setObject("doc_code", newLbCode);
            masterDaoHelper.insertImsLog(logRow);
            //MAS集成，查询db1的MAS批次信息
            String sql = "select * from mes_mo_lb_mas where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
            // A MAS row is created for the new lot only when lot 1 has one. It copies heat code,
            // heat lot, lb_stat and wp_flow_stat, and starts pass and flow quantities at zero with
            // lb_is_out "n".
            DataRow masRow = masterDaoHelper.selectOne(sql, lb1);
            if (masRow != null) {
                //MAS集成，保存批次信息
                DataRow masInLb = new DataRowImpl();
                masInLb.setObject("org_code", in.getObject("org_code"));
                masInLb.setObject("mo_code", in.getObject("mo_code"));
                masInLb.setObject("lb_code", in.getObject("lb_code"));
                masInLb.setObject("heat_code", masRow.getObject("heat_code"));
                masInLb.setObject("heat_lotno", masRow.getObject("heat_lotno"));
                masInLb.setObject("wp_flow_qty", BigDecimal.ZERO);
                masInLb.setObject("wp_pass_qty", BigDecimal.ZERO);
                masInLb.setObject("lb_is_out", "n");
                masInLb.setObject("isrp_tpwp", "n");
                masInLb.setObject("lb_stat", masRow.getObject("lb_stat"));
                masInLb.setObject("wp_flow_stat", masRow.getObject("wp_flow_stat"));
                masterDaoHelper.insertTable("mes_mo_lb_mas", masInLb);
            }
        } else {
            String msg = messageHelper.getAsFormat("mes.msg.0260", new Object[] {lb1.getObject("lb_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * 合并删除db2条码
     *
     * @param row {
     *              rs_lb_db1:
     *              rs_lb_db2:
     *          }
     * @param isWpRs 是否转移qc记录
     */
    private void saveMergeLbDelRsLbDb2(DataRow row, String isWpRs) {
        // Removes lot 2 and its open side rows, optionally moves its QC rows to lot 1, then clears
        // its MAS row. The same up keys delete both the mes_mo_lb and the mes_mo_lb_mas rows.
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", lb2.getObject("org_code"));
        up.setObject("old_mo_code", lb2.getObject("mo_code"));
        up.setObject("old_lb_code", lb2.getObject("lb_code"));
        masterDaoHelper.deleteTable("mes_mo_lb", up);
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "d");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", lb2.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
        // Only time rows with ctrl_wp_rs = 0 and rndlb rows with both flags 'n' are deleted. The
        // copy steps use the same filters.
        String sql = "delete from mes_mo_lbtime lb where lb.org_code =:org_code and lb.mo_code=:mo_code and lb.lb_code=:lb_code and lb.ctrl_wp_rs =0";
        masterDaoHelper.update(sql, lb2);
        sql = "delete from mes_mo_lbwp_uno lb where lb.org_code =:org_code and lb.mo_code=:mo_code and lb.lb_code=:lb_code";
        masterDaoHelper.update(sql, lb2);
        sql = "delete from mes_mo_rndlb lb where lb.org_code =:org_code and lb.mo_code=:mo_code and lb.lb_code=:lb_code and lb.is_rnd_cmp='n' and lb.is_skip_rnd ='n'";
        masterDaoHelper.update(sql, lb2);
        // QC rows move only when the caller passes "y" and lot 1's wp_rs is 0. They are appended
        // after lot 1's highest seq under lot 1's batch id. Way 1 passes "n" because the add step
        // has already copied them.
        if (0 == lb1.getInt("wp_rs") && "y".equals(isWpRs)) {
            sql = "select seq,org_code,mo_code,lb_code,mo_tpwp_id,spl_prj_code,spl_item_rs,ng_item_code,\n" +
                    "spl_point_loc,spl_item_value,remark from mes_mo_lbwp_qc where lbwp_id=:bat_lbwp_id";
            DataTable blTable2 = masterDaoHelper.select(sql, lb2);
            DataTable blTable1 = masterDaoHelper.select(sql, lb1);
            // 取blTable1中最大的seq，blTable2的记录在其后顺延加1，避免跳号
            DataRow seqRow = blTable1.stream()
                    .max(Comparator.comparing(o -> o.getLong("seq"))).orElse(null);
            // 如果blTable1为空，从0开始顺延
            long seq = 0;
            if (seqRow != null) {
                seq = seqRow.getLong("seq");
            }
            for (int i = 0; i < blTable2.size(); i++) {
                DataRow dataRow = blTable2.get(i);
                dataRow.setObject("lbwp_id", lb1.getObject("bat_lbwp_id"));
                dataRow.setObject("seq", seq + i + 1);
                masterDaoHelper.insertTable("mes_mo_lbwp_qc", dataRow);
            }
        }
        // 处理MAS
        String masSql = "select a.lb_code,b.mo_code,b.use_job,b.use_job_lb,a.org_code  from mes_mo_lb_mas a\n" +
                "left join bs_mo_mas b on a.mo_code = b.mo_code and a.org_code =b.org_code \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and a.lb_code =:lb_code";
        // The MAS lookup runs after the mes_mo_lb delete. That order matters: lbScrapUpJob with
        // change type 3 proceeds only when the lot row is already gone.
        DataRow masLb = masterDaoHelper.selectOne(masSql, lb2);
        if (null != masLb) {
            masterDaoHelper.deleteTable("mes_mo_lb_mas", up);
            // The job progress update runs only when the order's MAS settings have both use_job
            // and use_job_lb set to "y". lbScrapUpJob repeats this test itself.
            if (masLb.getString("use_job").equals("y") && masLb.getString("use_job_lb").equals("y")) {
                masLb.setInt("mas_lb_change_type", 3);
                lbScrapUpJob(masLb);
            }
        }
    }
    /**
     * MAS集成：条码报废扣减工单进度
     * @param params
     *  {
     *      org_code;
     *      mo_code;
     *      lb_code;
     *      mas_lb_change_type;
     *      3、合并删除子批次    4、分拆后原批次数量为0    其他、报废
     *  }
     */
    public void lbScrapUpJob(DataRow params) {
        // Reduces MAS job progress for a lot that left production. Change type 3 is a lot deleted
        // by a merge, 4 is a split source whose quantity reached zero, and anything else is a
        // scrap. Every open job lot row (lb_job_stat 1) of the lot is zeroed and closed, and its
        // detail and job are adjusted.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code", "mas_lb_change_type"}, 3);
        String lbSql = " select a.org_code,a.mo_code,a.lb_code,a.wp_rs,b.scrap_type,a.lb_qty \n"
                + "from mes_mo_lb a left join mes_mo_lb_mas b on a.mo_code = b.mo_code \n" +
                "and a.lb_code = b.lb_code and a.org_code = b.org_code \n" +
                "where a.mo_code =:mo_code and a.lb_code =:lb_code and a.org_code =:org_code \n";
        // Loads the lot with its MAS scrap_type. Whether the row exists decides the gate below.
        DataRow lbRow = masterDaoHelper.selectOne(lbSql, params);
        //扣除进度
        if (params.getInt("mas_lb_change_type") == 3) {
            // For a merge deletion, a lot that still exists means nothing was removed, so progress
            // is left alone.
            if (null != lbRow) {
                return;
            }
        } else {
            if (null == lbRow) {
                return;
            } else {
                // For a split source, progress is reduced only when the remaining lb_qty is
                // exactly zero. Example: 30 split from 30 proceeds, and 30 split from 100 returns.
                if (params.getInt("mas_lb_change_type") == 4) {
                    if (NumberUtils.notEqual(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        return;
                    }
                } else {
                    // For any other change type, the lot must have wp_rs 0 and a non-empty MAS
                    // scrap_type before progress is reduced.
                    if (0 != lbRow.getInt("wp_rs")) {
                        return;
                    }
                    if (lbRow.notExistsOrIsEmpty("scrap_type")) {
                        return;
                    }
                }
            }
        }
        // Loads the order's MAS settings. Both use_job and use_job_lb must be "y" before any job
        // table is touched.
        DataRow moRow = checkHelper.checkData("bs_mo_mas", params, 1L);
        if (moRow.getString("use_job").equals("y") && moRow.getString("use_job_lb").equals("y")) {
            // One server timestamp is used as real_etime for every detail and job closed in this
            // call.
            Date curDate = masterDaoHelper.getServerDateTime();
            //报废扣减工单进度
            String jobSql = " select a.lb_code,a.lb_job_stat,a.org_code,c.mo_code,c.mo_job_code,b.mo_job_dt_code,b.uncmp_qty,\n" +
                    "a.lb_job_qty,b.job_qty,b.job_dt_stat,c.mo_job_stat,b.real_etime,c.real_etime job_etime,a.lb_uncmp_qty\n" +
                    "from mas_mo_job_lb a \n" +
                    "left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n" +
                    "left join mas_mo_job c on b.mo_job_code = c.mo_job_code and b.org_code = c.org_code \n" +
                    "where a.lb_code =:lb_code and c.mo_code =:mo_code and a.org_code =:org_code and a.lb_job_stat = 1 \n";
            // Finds the lot's job lot rows in status 1, with their detail and job quantities and
            // states.
            DataTable jobTable = masterDaoHelper.select(jobSql, params);
            for (int i = 0; i < jobTable.size(); i++) {
                DataRow cur = jobTable.get(i);
                // The lot's job quantity is captured before the row is zeroed, because the detail
                // quantities below are reduced by it.
                BigDecimal lbQty = cur.getNumeric("lb_job_qty");
                DataRow updateJobLb = new DataRowImpl();
                updateJobLb.setObject("lb_job_stat", 3);
                updateJobLb.setObject("lb_job_qty", BigDecimal.ZERO);
                updateJobLb.setObject("lb_uncmp_qty", BigDecimal.ZERO);
                updateJobLb.setObject("old_lb_uncmp_qty", cur.getObject("lb_uncmp_qty"));
                updateJobLb.setObject("old_lb_job_stat", cur.getObject("lb_job_stat"));
                updateJobLb.setObject("old_lb_job_qty", cur.getObject("lb_job_qty"));
                updateJobLb.setObject("old_org_code", cur.getObject("org_code"));
                updateJobLb.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
                updateJobLb.setObject("old_lb_code", cur.getObject("lb_code"));
                masterDaoHelper.updateTable("mas_mo_job_lb", updateJobLb);

                String jobDtSql = " select lb_job_stat,lb_code,org_code from mas_mo_job_lb \n" +
                        " where org_code =:org_code and mo_job_dt_code =:mo_job_dt_code\n";
                // Lists every job lot row of the same detail, including the one just closed, to
                // decide between adjusting and deleting the detail.
                DataTable jobLbTable = masterDaoHelper.select(jobDtSql, cur);
                if (!jobLbTable.isEmpty()) {
                    DataRow dtRow = new DataRowImpl();
                    // Example: detail uncmp_qty 100 and job_qty 100, lot job quantity 20. Both
                    // become 80.
                    dtRow.setNumeric("uncmp_qty", NumberUtils.subtract(cur.getNumeric("uncmp_qty"), lbQty));
                    dtRow.setNumeric("job_qty", NumberUtils.subtract(cur.getNumeric("job_qty"), lbQty));
                    dtRow.setObject("old_uncmp_qty", cur.getObject("uncmp_qty"));
                    dtRow.setObject("old_job_qty", cur.getObject("job_qty"));
                    dtRow.setObject("old_org_code", cur.getObject("org_code"));
                    dtRow.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
                    masterDaoHelper.updateTable("mas_mo_job_dt", dtRow);

                    String jobDtEndSql = " select lb_job_stat,lb_code,org_code from mas_mo_job_lb \n" +
                            " where org_code =:org_code and lb_job_stat in (1,2) and mo_job_dt_code =:mo_job_dt_code\n";
                    // When no job lot row of the detail is left in status 1 or 2, the detail is
                    // set to 4 and stamped with the end time.
                    if (!masterDaoHelper.hasData(jobDtEndSql, cur)) {
                        DataRow update = new DataRowImpl();
                        update.setObject("job_dt_stat", 4);
                        update.setObject("real_etime", curDate);
                        update.setObject("old_job_dt_stat", cur.getObject("job_dt_stat"));
                        update.setObject("old_real_etime", cur.getObject("real_etime"));
                        update.setObject("old_org_code", cur.getObject("org_code"));
                        update.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
                        masterDaoHelper.updateTable("mas_mo_job_dt", update);
                        String job = " select 1 from mas_mo_job_dt \n" +
                                " where org_code =:org_code and job_dt_stat in (1,2,3) and mo_job_code =:mo_job_code\n";
                        // The parent job is set to 3 only when none of its details is still in
                        // status 1, 2 or 3.
                        if (!masterDaoHelper.hasData(job, cur)) {
                            DataRow updateJob = new DataRowImpl();
                            updateJob.setObject("mo_job_stat", 3);
                            updateJob.setObject("real_etime", curDate);
                            updateJob.setObject("old_mo_job_stat", cur.getObject("mo_job_stat"));
                            updateJob.setObject("old_real_etime", cur.getObject("job_etime"));
                            updateJob.setObject("old_org_code", cur.getObject("org_code"));
                            updateJob.setObject("old_mo_job_code", cur.getObject("mo_job_code"));
                            masterDaoHelper.updateTable("mas_mo_job", updateJob);
                        }
                    }
                } else {
                    DataRow dtRow = new DataRowImpl();
                    dtRow.setObject("old_org_code", cur.getObject("org_code"));
                    dtRow.setObject("old_mo_job_dt_code", cur.getObject("mo_job_dt_code"));
                    // A detail with no job lot rows is deleted. The job is then deleted if it has
                    // no details left, or closed with status 3 if none of them is in status 1, 2
                    // or 3.
                    masterDaoHelper.deleteTable("mas_mo_job_dt", dtRow);

                    String job = " select mo_job_dt_code,job_dt_stat,org_code from mas_mo_job_dt \n" +
                            " where org_code =:org_code and mo_job_code =:mo_job_code\n";
                    DataTable jobDt = masterDaoHelper.select(job, cur);
                    if (jobDt.isEmpty()) {
                        DataRow updateJob = new DataRowImpl();
                        updateJob.setObject("old_org_code", cur.getObject("org_code"));
                        updateJob.setObject("old_mo_job_code", cur.getObject("mo_job_code"));
                        masterDaoHelper.deleteTable("mas_mo_job", updateJob);
                    } else {
                        // The remaining details are filtered in memory by job_dt_stat 1, 2 or 3.
                        // An empty result means the job has nothing open.
                        List<DataRow> list = jobDt.stream().filter(res -> 1 == res.getInt("job_dt_stat")
                                || 2 == res.getInt("job_dt_stat")
                                || 3 == res.getInt("job_dt_stat"))
                                .collect(Collectors.toList());
                        if (list.isEmpty()) {
                            DataRow updateJob = new DataRowImpl();
                            updateJob.setObject("mo_job_stat", 3);
                            updateJob.setObject("real_etime", curDate);
                            updateJob.setObject("old_mo_job_stat", cur.getObject("mo_job_stat"));
                            updateJob.setObject("old_real_etime", cur.getObject("job_etime"));
                            updateJob.setObject("old_org_code", cur.getObject("org_code"));
                            updateJob.setObject("old_mo_job_code", cur.getObject("mo_job_code"));
                            masterDaoHelper.updateTable("mas_mo_job", updateJob);
                        }
                    }
                }
            }
        }
    }
    /**
     * 保存阶段：合并，保存db1条码
     *
     * @param row                   db1条码信息
     */
    private void saveMergeLbUpMesMoLb1(DataRow row) {
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        // Way 3: lot 1 absorbs lot 2. lb_qty increases by lot 2's quantity and wp_pt_qty decreases
        // by it. Example: lot 1 has 70 after splitting off 30 (wp_pt_qty 30); merging the 30 back
        // gives lb_qty 100 and wp_pt_qty 0.
        DataRow up = new DataRowImpl();
        // 工单
        up.setObject("old_org_code", lb1.getObject("org_code"));
        up.setObject("old_mo_code", lb1.getObject("mo_code"));
        up.setObject("old_lb_code", lb1.getObject("lb_code"));
        up.setObject("old_lb_qty", lb1.getObject("lb_qty"));
        // 数量 = db1数量 + db2数量
        up.setObject("lb_qty", NumberUtils.add(lb1.getNumeric("lb_qty"), lb2.getNumeric("lb_qty")));
        up.setObject("old_wp_pt_qty", lb1.getObject("wp_pt_qty"));
        //wp_pt_qty 分拆数量 = 原db1分拆数量 - db2数量
        up.setObject("wp_pt_qty", NumberUtils.subtract(lb1.getNumeric("wp_pt_qty"), lb2.getNumeric("lb_qty")));
        masterDaoHelper.updateTable("mes_mo_lb", up);
        // 保存批次信息
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("lb_code", lb1.getObject("lb_code"));
        dataRow.setObject("init_lb_qty", lb1.getObject("init_lb_qty"));
        dataRow.setObject("lb_qty", up.getObject("lb_qty"));
        // 录入者，更新者名称
        dataRow.setObject("created_by", requestHelper.getUser().getUserCode());
        dataRow.setObject("created_name", requestHelper.getUser().getUserName());
        dataRow.setObject("created_date", masterDaoHelper.getServerDateTime());
        row.setObject("new_mes_mo_lb", dataRow);
        row.setObject("rs_new_lb", lb1.getObject("lb_code"));
        // 更新日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", lb1.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
    }
    /**
     * 保存阶段：合并，删除db1条码
     *
     * @param row
     *          {
     *              rs_lb_db1:
     *              rs_lb_db2:
     *          }
     * @param isWpRs 是否转移qc记录
     */
    private void saveMergeLbDelRsLbDb1(DataRow row, String isWpRs) {
        // Mirror of saveMergeLbDelRsLbDb2 for lot 1: deletes its lot row, open time/uno/rndlb rows
        // and MAS row. With "y" and lot 2's wp_rs 0, lot 1's QC rows are appended after lot 2's
        // highest seq.
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", lb1.getObject("org_code"));
        up.setObject("old_mo_code", lb1.getObject("mo_code"));
        up.setObject("old_lb_code", lb1.getObject("lb_code"));
        masterDaoHelper.deleteTable("mes_mo_lb", up);
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "d");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", lb1.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
        String sql = "delete from mes_mo_lbtime lb " +
                "where lb.org_code =:org_code and lb.mo_code=:mo_code and lb.lb_code=:lb_code and lb.ctrl_wp_rs =0";
        masterDaoHelper.update(sql, lb1);
        sql = "delete from mes_mo_lbwp_uno lb where lb.org_code =:org_code and lb.mo_code=:mo_code and lb.lb_code=:lb_code";
        masterDaoHelper.update(sql, lb1);
        sql = "delete from mes_mo_rndlb lb where lb.org_code =:org_code " +
                "and lb.mo_code=:mo_code and lb.lb_code=:lb_code and lb.is_rnd_cmp='n' and lb.is_skip_rnd ='n'";
        masterDaoHelper.update(sql, lb1);
        // Example: lot 2's QC max seq is 3 and lot 1 has two QC rows. They are reinserted under
        // lot 2's batch id as 4 and 5.
        if (0 == lb2.getInt("wp_rs") && "y".equals(isWpRs)) {
            sql = "select seq,org_code,mo_code,lb_code,mo_tpwp_id,spl_prj_code,spl_item_rs,ng_item_code,\n" +
                    "spl_point_loc,spl_item_value,remark from mes_mo_lbwp_qc where lbwp_id=:bat_lbwp_id";
            DataTable blTable1 = masterDaoHelper.select(sql, lb1);
            DataTable blTable2 = masterDaoHelper.select(sql, lb2);
            // 取blTable2中最大的seq，blTable1的记录在其后顺延加1，避免跳号
            DataRow seqRow = blTable2.stream()
                    .max(Comparator.comparing(o -> o.getLong("seq"))).orElse(null);
            // 如果blTable2为空，从0开始顺延
            long seq = 0;
            if (seqRow != null) {
                seq = seqRow.getLong("seq");
            }
            for (int i = 0; i < blTable1.size(); i++) {
                DataRow dataRow = blTable1.get(i);
                dataRow.setObject("lbwp_id", lb2.getObject("bat_lbwp_id"));
                dataRow.setObject("seq", seq + i + 1);
                masterDaoHelper.insertTable("mes_mo_lbwp_qc", dataRow);
            }
        }

        // 处理MAS
        String masSql = "select a.lb_code,b.mo_code,b.use_job,b.use_job_lb,a.org_code  from mes_mo_lb_mas a\n" +
                "left join bs_mo_mas b on a.mo_code = b.mo_code and a.org_code =b.org_code \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and a.lb_code =:lb_code";
        // As for lot 2, the lot row has already been deleted, so lbScrapUpJob with change type 3
        // passes its existence gate.
        DataRow masLb = masterDaoHelper.selectOne(masSql, lb1);
        if (null != masLb) {
            masterDaoHelper.deleteTable("mes_mo_lb_mas", up);
            if (masLb.getString("use_job").equals("y") && masLb.getString("use_job_lb").equals("y")) {
                masLb.setInt("mas_lb_change_type", 3);
                lbScrapUpJob(masLb);
            }
        }
    }

    /**
     * 保存阶段：合并，更新db2条码
     *
     * @param row                   参数
     */
    private void saveMergeLbUpMesMoLb2(DataRow row) {
        // Way 2: lot 2 absorbs lot 1. lb_qty = lot 2 + lot 1 and wp_pt_qty = lot 2's wp_pt_qty −
        // lot 1. Example: 70 with wp_pt_qty 30 plus 30 gives 100 and 0.
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow up = new DataRowImpl();
        // 工单
        up.setObject("old_org_code", lb2.getObject("org_code"));
        up.setObject("old_mo_code", lb2.getObject("mo_code"));
        up.setObject("old_lb_code", lb2.getObject("lb_code"));
        up.setObject("old_lb_qty", lb2.getObject("lb_qty"));
        // 数量 = db1数量 + db2数量
        up.setObject("lb_qty", NumberUtils.add(lb2.getNumeric("lb_qty"), lb1.getNumeric("lb_qty")));
        up.setObject("old_wp_pt_qty", lb2.getObject("wp_pt_qty"));
        // wp_pt_qty 分拆数量 = 原db2分拆数量 - db1数量
        up.setObject("wp_pt_qty", NumberUtils.subtract(lb2.getNumeric("wp_pt_qty"), lb1.getNumeric("lb_qty")));
        masterDaoHelper.updateTable("mes_mo_lb", up);
        // 保存批次信息
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("lb_code", lb2.getObject("lb_code"));
        dataRow.setObject("init_lb_qty", lb2.getObject("init_lb_qty"));
        dataRow.setObject("lb_qty", up.getObject("lb_qty"));
        // 录入者，更新者名称
        dataRow.setObject("created_by", requestHelper.getUser().getUserCode());
        dataRow.setObject("created_name", requestHelper.getUser().getUserName());
        dataRow.setObject("created_date", masterDaoHelper.getServerDateTime());
        row.setObject("new_mes_mo_lb", dataRow);
        // 更新日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", lb2.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
    }

    /**
     * 查询校验 合并分拆
     *
     * @param params
     *          {
     *              aorg_code:
     *              alb_code:
     *          }
     * @param row
     *          {
     *             rs_lb_db :
     *          }
     */
    private void checkMergeSplitLb(DataRow params, DataRow row) {
        // Runs first because every later check reads the rs_lb_db row it stores. Each check throws
        // on failure, so the first failing rule stops the sequence.
        checkMsLbRsLbDb(params, row);
        checkMsLbQty(params, row);
        checkMsLbOver(params, row);
        checkMsLbAccLb(params, row);
        checkMsLbMesMoLbWp(params, row);
        // Rejects a lot that is itself the source of a transfer record. Lots that are transfer
        // targets are still allowed; the split path loads their records afterwards.
        checkMsLbTflb(params, row);
        // 选取的条码如果存在SDCL没作业完 不能进行合并分拆。
        checkMsLbSdcl(params, row);
        // 检验成功的数据 查询条码头信息
        getMsLbData(params, row);
    }
    /**
     *  MAS集成 校验条码是否出库
     *
     * @param params
     *          {
     *               mas_not_check_out:
     *          }
     * @param row
     *          {
     *              rs_lb_db:
     *          }
     */
    private void checkMasLb(DataRow params, DataRow row) {
        // Split save variant of the outbound check. It is skipped only when mas_not_check_out is
        // exactly "y", and a lot without a MAS row passes.
        if (params.exists("mas_not_check_out") && "y".equals(params.getString("mas_not_check_out"))) {
            return;
        }
        // Reads the source lot's key from rs_lb_db. Its org_code, lb_code and mo_code are the
        // named parameters of the query.
        DataRow lbRow = row.getObject("rs_lb_db", DataRow.class);
        String sql = "select * \n" +
                "from mes_mo_lb_mas \n" +
                "where org_code=:org_code and lb_code=:lb_code and mo_code=:mo_code";
        DataRow dts = masterDaoHelper.selectOne(sql, lbRow);
        if (dts != null && "y".equals(dts.getString("lb_is_out"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0038", new Object[]{lbRow.getString("lb_code")}));
        }
    }

    /**
     * 合并条码保存校验
     * lb1 和 lb2 是否一样
     *
     */
    private void checkSaveMergeLbs(DataRow params) {
        // Merging a lot with itself is rejected. The comparison is exact and case-sensitive.
        String albCode1 = params.getString("alb_code1");
        String albCode2 = params.getString("alb_code2");
        if (albCode1.equals(albCode2)) {
            DataRow temp = new DataRowImpl();
            temp.setString("lb_code", albCode1);
            throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists", new Object[] {checkHelper.getColumnNameAndValue(temp, new String[] {"lb_code"})}));
        }
    }

    /**
     * 保存阶段：分拆阶段更新原批次
     * 分拆后更新原批次的分拆数量和数量
     *
     * @param params
     *          {
     *              asplit_qty: ''
     *          }
     * @param row
     *          {
     *              rs_new_lb: '',
     *              rs_lb_db: ''
     *          }
     */
    private void saveSplitLbUpMesMoLb(DataRow params, DataRow row) {
        // Updates the source lot after a split: wp_pt_qty increases by the split, lb_qty decreases
        // by it, and is_split_lb becomes "y". Example: 100 with wp_pt_qty 0, split 30, gives
        // lb_qty 70 and wp_pt_qty 30.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        // 分拆后更新原批次的分拆标记、分拆数量和数量
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", rsLbDb.getObject("org_code"));
        up.setObject("old_mo_code", rsLbDb.getObject("mo_code"));
        up.setObject("old_lb_code", rsLbDb.getObject("lb_code"));
        // 原批次的分拆数量
        up.setObject("old_wp_pt_qty", rsLbDb.getObject("wp_pt_qty"));
        // 更新后的分拆数量 = NumberUtils.add(原批次的分拆数量,分拆数量)
        up.setObject("wp_pt_qty", NumberUtils.add(rsLbDb.getNumeric("wp_pt_qty"), params.getNumeric("asplit_qty")));
        // 是否分拆 更新为y
        up.setObject("old_is_split_lb", rsLbDb.getObject("is_split_lb"));
        up.setObject("is_split_lb", "y");
        up.setObject("old_lb_qty", rsLbDb.getObject("lb_qty"));
        // 数量 = 原数量 - 分拆数量
        up.setObject("lb_qty", NumberUtils.subtract(rsLbDb.getNumeric("lb_qty"), params.getNumeric("asplit_qty")));
        masterDaoHelper.updateTable("mes_mo_lb", up);
        // 更新日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "m");
        // This log entry stores the update DataRow itself. The other log entries in this class
        // store CoreUtils.objectToJsonBytes of it.
        logRow.setObject("log_data", up);
        logRow.setObject("doc_code", rsLbDb.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
        // 保存批次时效信息
        String sql = "select org_code,mo_code,pre_mo_tpwp_id,pre_lbwp_id,pre_wp_pbdate,pre_wp_pedate,\n" +
                "ctrl_mo_tpwp_id,ctrl_wp_pbdate,ctrl_wp_pedate,ctrl_wp_rs,ctrl_lbwp_id,remark\n" +
                "from mes_mo_lbtime \n" +
                "where org_code =:org_code and mo_code=:mo_code and lb_code=:lb_code and ctrl_wp_rs = 0";
        // The source lot's time rows with ctrl_wp_rs = 0 are copied to the new lot with new ids.
        // The source keeps its own rows.
        DataTable dataTable =  masterDaoHelper.select(sql, rsLbDb);
        dataTable.forEach(lbtime -> {
            lbtime.setObject("lbtime_id", uuidHelper.next());
            lbtime.setObject("lb_code", row.getString("rs_new_lb"));
            masterDaoHelper.insertTable("mes_mo_lbtime", lbtime);
        });
        //MAS集成。原批次数量为0时扣减工单进度
        if (NumberUtils.equal(up.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            // Reached only when the source lot's quantity became exactly zero. Change type 4 makes
            // lbScrapUpJob confirm the zero quantity before reducing job progress.
            String masSql = "select a.lb_code,b.mo_code,b.use_job,b.use_job_lb,a.org_code  from mes_mo_lb_mas a\n" +
                    "left join bs_mo_mas b on a.mo_code = b.mo_code and a.org_code =b.org_code \n" +
                    "where a.org_code =:org_code and a.mo_code =:mo_code and a.lb_code =:lb_code";
            DataRow masLb = masterDaoHelper.selectOne(masSql, rsLbDb);
            if (null != masLb) {
                if (masLb.getString("use_job").equals("y") && masLb.getString("use_job_lb").equals("y")) {
                    masLb.setInt("mas_lb_change_type", 4);
                    lbScrapUpJob(masLb);
                }
            }
        }
    }

    /**
     * 保存阶段：校验分拆条码绑定关系，判断是重新绑定还是解绑之前的条码。
     *  如果是解绑之前的绑定条码，是否存在转移的情况
     * @param params
     *          {
     *              ds_chlid_split_bind:  分拆的条码绑定
     *          }
     * @param row    row
     *          {
     *              ds_tf_lb: 分拆条码在批次转移的条码信息
     *          }
     */
    private void saveSplitLbForBinds(DataRow params, DataRow row) {
        // Each bound child lot must appear among the transfer records loaded into ds_tf_lb. Each
        // match is moved to the new lot, and the matched child quantities must add up to the split
        // quantity.
        DataTable dsTfLbs = row.getObject("ds_tf_lb", DataTable.class);
        DataTable binds = params.getObject("ds_chlid_split_bind", DataTable.class);
        // 校验绑定关系分拆的数量和分拆数量一致性
        // 如果分拆数量不等于绑定关系数量之和，则报错
        BigDecimal totalSplitQty = BigDecimal.ZERO;
        for (int j = 0; j < binds.size(); j++) {
            String asplitBindLbCode = binds.get(j).getString("mes_split_bind_lb");
            // Stays true until some transfer record matches the bind code, so an unmatched code
            // raises mes.msg.0099.
            AtomicBoolean flag = new AtomicBoolean(true);
            for (int i = 0; i < dsTfLbs.size(); i++) {
                // 批次转移的条码中找到绑定关系的条码
                if (dsTfLbs.get(i).getString("lb_code").equals(asplitBindLbCode)) {

                    // src_lb_qty is the child lot's current mes_mo_lb quantity, joined in by
                    // checkBreSplitLbDsTflb, not the quantity recorded on the transfer.
                    BigDecimal lbQty = dsTfLbs.get(i).getNumeric("src_lb_qty");
                    totalSplitQty = NumberUtils.add(totalSplitQty, lbQty);
                    flag.set(false);
                    // 保存批次转移
                    saveSplitLbForBindsTflb(row, dsTfLbs.get(i));
                    // 条码绑定和解绑重绑，更新MES_MO_LB
                    saveSplitLbForBindsUpMml(row, dsTfLbs.get(i));
                }
            }
            // A bind code with no transfer record is rejected as soon as its loop ends, even if
            // earlier binds were already moved.
            if (flag.get()) {
                // 分拆条码不在母子代上，不能进行分拆和解绑操作
                String msg = messageHelper.getAsFormat("mes.msg.0099", new Object[] {asplitBindLbCode, params.getObject("asplit_lb_code")});
                throw new BusinessException(msg);
            }
        }
        // 校验绑定关系分拆的数量和分拆数量一致性 如果分拆数量不等于绑定关系数量之和，则报错
        if (NumberUtils.notEqual(totalSplitQty, params.getNumeric("asplit_qty"))) {
            // Example: binds C1 (10) and C2 (20) with split 30 pass; with split 25 the totals
            // differ and mes.msg.0100 reports 25 against 30.
            String msg = messageHelper.getAsFormat("mes.msg.0100", new Object[] {params.getObject("asplit_qty"), totalSplitQty});
            throw new BusinessException(msg);
        }
    }

    /**
     * 条码分拆，保存阶段：新增条码
     *
     * @param params
     *          {
     *              aorg_code: '',
     *              asplit_lb_code: '',
     *              asplit_qty: ''
     *          }
     * @param row
     *          {
     *              rs_new_lb: '',
     *              rs_lb_db: {
     *                  bat_lbwp_id:
     *              },
     *              lb_hd:
     *          }
     */
    private void saveSplitLbAddMesMoLb(DataRow params, DataRow row) {
        // Builds the new lot from the source header (lb_hd). lb_qty and init_lb_qty are the split
        // quantity, and the rp, mj, sp, rw and pt counts start at zero.
        DataRow lb1 = row.getObject("rs_lb_db", DataRow.class);
        DataRow lbHd1 = row.getObject("lb_hd", DataRow.class);
        String rsNewLb = row.getString("rs_new_lb");
        DataRow in = new DataRowImpl();
        in.addAll(lbHd1);
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("mo_code", lb1.getObject("mo_code"));
        in.setObject("lb_code", rsNewLb);
        in.setObject("lb_qty", params.getObject("asplit_qty"));
        in.setObject("init_lb_qty", params.getObject("asplit_qty"));
        in.setObject("wp_rp_qty", 0);
        in.setObject("wp_mj_qty", 0);
        in.setObject("wp_sp_qty", 0);
        in.setObject("wp_rw_qty", 0);
        in.setObject("wp_pt_qty", 0);
        // src_lb_code is the lot split from. org_lb_code keeps the first root across repeated
        // splits. Example: A split to B gives B org A; B split to C gives C org A, because B
        // already carries A.
        in.setObject("src_lb_code", params.getObject("asplit_lb_code"));
        // 关联条码  为空时 为条码本身，不为空时 为条码本身关联条码
        in.setObject("org_lb_code", lb1.existsAndNotEmpty("org_lb_code") ? lb1.getString("org_lb_code") : lb1.getString("lb_code"));
        in.setObject("src_mo_code", lb1.getObject("mo_code"));
        // 源条码类别 1 分拆条码
        in.setObject("src_lb_type", 1);
        in.setObject("is_split_lb", "n");
        in.setObject("is_print", "n");
        in.setObject("print_times", 0);
        in.setNull("print_user");
        in.setNull("print_date");
        // The new lot shares the source's batch id when there is one, so transfer history rows
        // written for it join that batch. Otherwise it gets a new UUID.
        if (lb1.existsAndNotEmpty("bat_lbwp_id")) {
            in.setObject("bat_lbwp_id", lb1.getString("bat_lbwp_id"));
        } else {
            // 随机生成批作业号id
            in.setObject("bat_lbwp_id", uuidHelper.next());
        }
        // 新增新批次信息
        masterDaoHelper.insertTable("mes_mo_lb", in);
        // new_mes_mo_lb holds the full inserted lot row, which the bind transfer and scrap steps
        // read later.
        row.setObject("new_mes_mo_lb", in);
        // For phase_type 5 orders, lbwp rows are copied together with their MAS and sub rows, and
        // the MAS lot state is divided. Other orders only copy mes_mo_lbwp rows.
        if (5 == lb1.getInt("phase_type")) {
            // 对母批次对应未放弃的周转批属性信息，复制出一份新的周转批信息给新批次
            String sqlLbwp = "select a.org_code,a.mo_code,a.lb_qty,a.lb_sku_code,a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,\n"
                    + "a.wp_code,a.pl_code,a.dev_code,a.wu_code,a.lbwp_pbdate,a.lbwp_pedate,a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,\n"
                    + "a.is_tf_lb,a.new_lbtype_code,a.new_lb_code,a.wp_rp_qty,a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,a.cur_wvalue,\n"
                    + "wp_flow_stat,retest_stat,is_wp_cmp,bat_lbwp_id,et_side,track_num,sd_cl_user,sd_cl_date,\n"
                    + "a.pallet_code,a.rework_tp_code,a.pre_mo_tpwp_id,a.pre_wp_code,a.remark,\n"
                    + "b.wc_code,b.team_code,0 lbwp_pass_qty,0 lbwp_iw_qty,0 lbwp_pw_qty,\n"
                    + "0 lbwp_qc_qty,0 lbwp_bad_qty,b.lb_work_type,1 check_stat,b.heat_code,b.heat_lotno \n"
                    + "from mes_mo_lbwp a left join mes_mo_lbwp_mas b on a.lbwp_id = b.lbwp_id \n"
                    + "where a.org_code =:org_code and a.mo_code =:mo_code and a.lb_code =:src_lb_code and b.rp_code is null";
            // Selects the source lot's lbwp rows with MAS counters reset to zero and check_stat 1.
            // The left join with rp_code null keeps rows that have no MAS row as well as rows
            // without a return code.
            DataTable lbWpDataTable = masterDaoHelper.select(sqlLbwp, in);
            for (DataRow dataRow : lbWpDataTable.getRows()) {
                DataRow p = DataRowImpl.create();
                p.addAll(dataRow);
                // One combined row p fills mes_mo_lbwp and mes_mo_lbwp_mas under the same new
                // lbwp_id. The sub row then gets its own lbwp_sub_id.
                p.setObject("lbwp_id", uuidHelper.next());
                p.setObject("lb_code", rsNewLb);
                p.setObject("lb_qty", params.getObject("asplit_qty"));
                p.setObject("src_lb_code", in.getObject("src_lb_code"));
                p.setObject("src_mo_code", in.getObject("mo_code"));
                p.setObject("src_lb_type", 1);
                p.setObject("is_split_lb", "y");
                p.setObject("is_lbwp_copy", "y");
                masterDaoHelper.insertTable("mes_mo_lbwp", p);
                masterDaoHelper.insertTable("mes_mo_lbwp_mas", p);
                p.setString("lbwp_sub_id", uuidHelper.next());
                masterDaoHelper.insertTable("mes_mo_lbwp_sub", p);
            }
            // Keys the lookup by the source lot's code, so the MAS state read next is the parent's
            // as it was before the split.
            DataRow masLb = new DataRowImpl();
            masLb.setString("org_code", in.getString("org_code"));
            masLb.setString("mo_code", in.getString("mo_code"));
            masLb.setString("lb_code", in.getString("src_lb_code"));
            // 获取mes里有母批次信息 并判断母批次是不是在作业
            String sql = "select a.*,b.wp_pass_qty,b.wp_flow_qty,b.wp_flow_stat,b.heat_code,b.heat_lotno,b.lb_stat,b.lb_is_out,b.rp_code,c.phase_code,d.phase_type \n"
                    + "from mes_mo_lb a left join mes_mo_lb_mas b on a.mo_code = b.mo_code \n"
                    + "and a.org_code = b.org_code and a.lb_code = b.lb_code \n"
                    + "left join bs_mo c on a.mo_code = c.mo_code and a.org_code = c.org_code \n"
                    + "left join bs_phase d on c.phase_code = d.phase_code and c.org_code = d.org_code \n"
                    + "where a.lb_code =:lb_code and a.org_code =:org_code order by a.created_date desc";
            // Read before saveSplitLbUpMesMoLb runs, so lb_qty here is still the source quantity
            // before the split. The new lot's share below depends on that.
            DataRow dts1 = masterDaoHelper.selectOne(sql, masLb);
            if (dts1 != null) {
                // A parent that is flowing has its MAS pass and flow quantities reset to zero and
                // its flow state set to 1. dts1 keeps the old values for the computation below.
                if (NumberUtils.greater(dts1.getNumeric("wp_flow_qty"), BigDecimal.ZERO)) {
                    DataRow insertLbMas = DataRowImpl.create();
                    //如果母批次正在作业中，更新批次转移的状态
                    insertLbMas.setObject("wp_pass_qty", BigDecimal.ZERO);
                    insertLbMas.setObject("wp_flow_qty", BigDecimal.ZERO);
                    insertLbMas.setObject("wp_flow_stat", 1);
                    insertLbMas.setObject("old_wp_pass_qty", dts1.getObject("wp_pass_qty"));
                    insertLbMas.setObject("old_wp_flow_qty", dts1.getObject("wp_flow_qty"));
                    insertLbMas.setObject("old_wp_flow_stat", dts1.getObject("wp_flow_stat"));
                    insertLbMas.setObject("old_org_code", dts1.getObject("org_code"));
                    insertLbMas.setObject("old_mo_code", dts1.getObject("mo_code"));
                    insertLbMas.setObject("old_lb_code", dts1.getObject("lb_code"));
                    masterDaoHelper.updateTable("mes_mo_lb_mas", insertLbMas);
                }
                // The new lot's MAS row inherits heat code and heat lot. Its pass and flow
                // quantities are set only when the parent was flowing.
                DataRow insertLbMas = DataRowImpl.create();
                insertLbMas.setObject("org_code", dts1.getObject("org_code"));
                insertLbMas.setObject("mo_code", dts1.getObject("mo_code"));
                insertLbMas.setObject("lb_code", rsNewLb);
                insertLbMas.setObject("heat_code", dts1.getObject("heat_code"));
                insertLbMas.setObject("heat_lotno", dts1.getObject("heat_lotno"));
                // Share = parent pass − (parent qty − split). Example: qty 100, pass 80, split 30
                // gives 80 − 70 = 10. checkSplitLbSplitQty has limited the split to 20..100 here,
                // so this is not negative.
                BigDecimal subtract = NumberUtils.subtract(dts1.getNumeric("wp_pass_qty"),
                        NumberUtils.subtract(dts1.getNumeric("lb_qty"), params.getNumeric("asplit_qty")));
                // Flowing parent: the new lot gets the share, flow state 0 and lb_stat 2. Idle
                // parent: zeros, flow state 1 and lb_stat 0.
                boolean wpFlowQty = NumberUtils.greater(dts1.getNumeric("wp_flow_qty"), BigDecimal.ZERO);
                //更新批次作业信息
                insertLbMas.setObject("wp_pass_qty", wpFlowQty ? subtract : BigDecimal.ZERO);
                insertLbMas.setObject("wp_flow_qty", wpFlowQty ? subtract : BigDecimal.ZERO);
                insertLbMas.setObject("wp_flow_stat", wpFlowQty ? 0 : 1);
                insertLbMas.setObject("lb_is_out", "n");
                insertLbMas.setObject("isrp_tpwp", "n");
                insertLbMas.setObject("lb_stat", wpFlowQty ? 2 : 0);
                masterDaoHelper.insertTable("mes_mo_lb_mas", insertLbMas);
            }
        } else {
            // 对母批次对应未放弃的周转批属性信息，复制出一份新的周转批信息给新批次
            String sqlLbwp = "select org_code,mo_code,lb_qty,lb_sku_code,lbtype_code,lb_grp,tmp_lb_grp,mo_tpwp_id,\n"
                    + "wp_code,pl_code,dev_code,wu_code,lbwp_pbdate,lbwp_pedate,wp_rs,ng_judge_type,next_mo_tpwp_id,\n"
                    + "is_tf_lb,new_lbtype_code,new_lb_code,wp_rp_qty,wp_mj_qty,wp_sp_qty,wp_rw_qty,cur_wvalue,\n"
                    + "wp_flow_stat,retest_stat,is_wp_cmp,bat_lbwp_id,et_side,track_num,sd_cl_user,sd_cl_date,\n"
                    + "pallet_code,rework_tp_code,pre_mo_tpwp_id,pre_wp_code,remark \n"
                    + "from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and lb_code =:src_lb_code";
            // Other phases copy every lbwp row of the source, with no rp_code filter and without
            // MAS or sub rows.
            DataTable lbWpDataTable = masterDaoHelper.select(sqlLbwp, in);
            for (DataRow dataRow : lbWpDataTable.getRows()) {
                DataRow p = DataRowImpl.create();
                p.addAll(dataRow);
                p.setObject("lbwp_id", uuidHelper.next());
                p.setObject("lb_code", rsNewLb);
                p.setObject("lb_qty", params.getObject("asplit_qty"));
                p.setObject("src_lb_code", in.getObject("src_lb_code"));
                p.setObject("src_mo_code", in.getObject("mo_code"));
                p.setObject("src_lb_type", 1);
                p.setObject("is_split_lb", "y");
                p.setObject("is_lbwp_copy", "y");
                masterDaoHelper.insertTable("mes_mo_lbwp", p);
            }
        }
        // 新增条码，添加日志
        DataRow logRow = DataRowImpl.create();
        // The log holds the JSON of the new lot row under its code with type "a", the same form
        // used when a merge creates a lot.
        logRow.setObject("log_type", "a");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
        logRow.setObject("doc_code", rsNewLb);
        masterDaoHelper.insertImsLog(logRow);

    }

    private void saveSplitLbParams(DataRow params) {
        // The split save needs the row from checkSplitLb in addition to the three split inputs.
        checkHelper.checkDataRow(params, new String[] {"aorg_code", "asplit_lb_code", "asplit_qty", "row"}, 3L);
    }

    private void checkSplitLbParams(DataRow params) {
        // Inputs for the split save check: org, source lot code and split quantity.
        checkHelper.checkDataRow(params, new String[] {"aorg_code", "asplit_lb_code", "asplit_qty"}, 3L);
    }

    /**
     * 保存校验： 检查绑定批次是否已选择及是否重复
     *
     * @param params
     *          {
     *              ds_chlid_split_bind:
     *          }
     */
    private void saveSplitLbCkBindRes(DataRow params) {
        // Checks the bind table before any move. It stops at once on an entry with
        // mes_split_bind_lb present and mes_split_lb empty, and gathers every repeated bind code
        // before reporting.
        DataTable binds = params.getObject("ds_chlid_split_bind", DataTable.class);
        // 已出现的绑定条码
        Map<String, String> map = new HashMap<>(binds.size());
        AtomicBoolean flag = new AtomicBoolean(false);
        StringBuilder s = new StringBuilder();
        binds.forEach(b -> {
            // Raised on the first such entry, before any duplicates found so far are reported.
            if (b.exists("mes_split_bind_lb") && b.existsAndIsEmpty("mes_split_lb")) {
                String msg1 = messageHelper.getAsFormat("mes.msg.0098", new Object[0]);
                throw new BusinessException(msg1);
            }
            // The first occurrence is stored and each later one is appended to s without a
            // separator. Example: C1, C2, C1 yields "C1", and C1 three times yields "C1C1".
            if (map.containsKey(b.getString("mes_split_bind_lb"))) {
                flag.set(true);
                s.append(b.getString("mes_split_bind_lb"));
                return;
            }
            map.put(b.getString("mes_split_bind_lb"), b.getString("mes_split_bind_lb"));
        });
        // All repeats are reported together in one mes.msg.0097 after the whole table has been
        // scanned.
        if (flag.get()) {
            String msg = messageHelper.getAsFormat("mes.msg.0097", new Object[] {s.toString()});
            throw new BusinessException(msg);
        }
    }

    private void checkSplitLbBindLb(DataRow params, DataRow row) {
        DataTable dsChlidSplitBind = params.getObject("ds_chlid_split_bind", DataTable.class);
        // An empty bind table marks the row with "skip", which saveSplitLb uses to omit bind
        // validation and child lot transfer.
        if (dsChlidSplitBind.isEmpty()) {
            row.setObject("skip", "skip");
            return;
        }
    }


    /**
     * 保存校验：分拆批次需要新增MES_MO_LB子件批
     * 获取新批次号
     *
     * @param params
     *          {
     *              aorg_code: '',
     *              amo_code: '',
     *              asplit_lb_code: ''
     *          }
     * @param row
     *          {
     *              rs_new_lb:
     *          }
     */
    private void checkSplitLbNewLb(DataRow params, DataRow row) {
        // Reads the source lot's type by code, org and amo_code, and reserves one new lot code of
        // that type as rs_new_lb during the check stage.
        DataRow temp = new DataRowImpl();
        DataRow in = new DataRowImpl();
        String sql = "select global_id,lbtype_code  from mes_mo_lb where lb_code =:lb_code and org_code =:org_code and mo_code =:mo_code";
        temp.setObject("lb_code", params.getObject("asplit_lb_code"));
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        // A lot without a type cannot produce a code, so mes.msg.0260 names the source lot.
        if (dataRow.existsAndNotEmpty("lbtype_code")) {
            String lbtypeCode = dataRow.getString("lbtype_code");
            in.setObject("albtype_code", lbtypeCode);
            in.setObject("aorg_code", params.getObject("aorg_code"));
            in.setObject("amo_code", params.getObject("amo_code"));
            in.setInt("alb_numb", 1);
            List<String> lbs = mesMoLbCommonService.mesCrtLbCodeByLbtypeCode(in);
            String newLbCode = lbs.get(0);
            row.setObject("rs_new_lb", newLbCode);
        } else {
            String msg = messageHelper.getAsFormat("mes.msg.0260", new Object[] {params.getObject("asplit_lb_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * 保存校验：检查原条码是否存在转移的情况
     * 如果为否，则不用确认分拆批次的绑定信息
     * 如果为是，则需要分拆批次的绑定信息
     *
     * @param params
     *          {
     *              ds_chlid_split_bind:  分拆的条码绑定
     *          }
     * @param row
     *          {
     *              ds_tf_lb: 分拆条码在批次转移的条码信息
     *          }
     */
    private void checkSplitLbDsTflb(DataRow params, DataRow row) {
        // No transfer records means no child lots to bind, and any bind table is accepted.
        DataTable dsTfLb = row.getObject("ds_tf_lb", DataTable.class);
        if (dsTfLb.isEmpty()) {
            return;
        }
        DataTable dsChlidSplitBind = params.getObject("ds_chlid_split_bind", DataTable.class);
        // When child lots were transferred into the source, an empty bind table is rejected with
        // the source lot code.
        if (dsChlidSplitBind.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0096", new Object[] {params.getObject("asplit_lb_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * 保存校验： 校验指定的分拆数量不能大于条码数量；
     * MAS母批次作业中时，分拆数量须在 条码数量-合格数 与 条码数量 之间
     *
     * @param params
     *          {
     *              aorg_code: '',
     *              asplit_lb_code: '',
     *              asplit_qty: ''
     *          }
     * @param row
     *          {
     *              rs_lb_db: {
     *                  lb_qty: '',
     *                  lb_code: ''
     *              }
     *          }
     */
    private void checkSplitLbSplitQty(DataRow params, DataRow row) {
        DataRow lb = row.getObject("rs_lb_db", DataRow.class);
        // The split may equal the lot quantity but not exceed it. Example: lot 100 with split 120
        // fails, and split 100 passes.
        if (NumberUtils.less(lb.getNumeric("lb_qty"), params.getNumeric("asplit_qty"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0095", new Object[] {lb.getObject("lb_code"), params.getObject("asplit_qty"), lb.getObject("lb_qty")});
            throw new BusinessException(msg);
        }
        // Looks up the source lot's MAS state, across orders in the org, newest first, to apply
        // the range rule for phase 5.
        DataRow in = new DataRowImpl();
        in.setString("lb_code", params.getString("asplit_lb_code"));
        in.setString("org_code", params.getString("aorg_code"));
        // 获取mes里有母批次信息 并判断母批次是不是在作业
        String sql1 = "select a.*,b.wp_pass_qty,b.wp_flow_qty,b.lb_stat,b.lb_is_out,b.rp_code,c.phase_code,d.phase_type \n"
                + "from mes_mo_lb a left join mes_mo_lb_mas b on a.mo_code = b.mo_code \n"
                + "and a.org_code = b.org_code and a.lb_code = b.lb_code \n"
                + "left join bs_mo c on a.mo_code = c.mo_code and a.org_code = c.org_code \n"
                + "left join bs_phase d on c.phase_code = d.phase_code and c.org_code = d.org_code \n"
                + "where a.lb_code =:lb_code and a.org_code =:org_code order by a.created_date desc";
        DataRow dts1 = masterDaoHelper.selectOne(sql1, in);
        // The range rule applies only to phase_type 5 lots whose MAS flow quantity is above zero.
        if (null != dts1 && 5 == dts1.getInt("phase_type")) {
            if (NumberUtils.greater(dts1.getNumeric("wp_flow_qty"), BigDecimal.ZERO)) {
                // Lower bound = lot quantity − pass quantity, upper bound = lot quantity. Example:
                // 100 with pass 80 allows a split from 20 to 100.
                BigDecimal lbQty = lb.getNumeric("lb_qty");
                BigDecimal wpPassQty = NumberUtils.subtract(lbQty, dts1.getNumeric("wp_pass_qty"));
                DataRow dataRow = DataRowImpl.create();
                dataRow.setObject("wp_pt_qty", params.getNumeric("asplit_qty"));
                // The split quantity is wrapped as wp_pt_qty so that checkNumberDataRow can check
                // it against the two bounds.
                checkHelper.checkNumberDataRow(dataRow, "wp_pt_qty", 2048, wpPassQty, lbQty);
            }
        }
    }

    /**
     * 保存校验：原批次条码校验
     *
     * @param params
     *          {
     *              aorg_code:
     *              asplit_lb_code:
     *              mas_not_check_out:
     *          }
     */
    private void checkSplitLbRsLbDb(DataRow params) {
        // Reuses the split selection check for the save check by putting asplit_lb_code in as
        // alb_code on a fresh DataRow.
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("alb_code", params.getObject("asplit_lb_code"));
        // Passes the outbound-check skip flag to checkBreSplitLb, which gives it to
        // masLbSplitCheck.
        if (params.existsAndNotEmpty("mas_not_check_out")) {
            in.setString("mas_not_check_out", params.getString("mas_not_check_out"));
        }
        checkBreSplitLb(in);
        // The selection check's row (rs_lb_db, lb_hd, ds_tf_lb) becomes this params' "row", which
        // checkSplitLb then extends.
        params.setObject("row", in.getObject("row", DataRow.class));
    }

    /**
     * 查询检验： 查询分拆条码在批次转移中的记录
     *
     * @param params
     *          {
     *              aorg_code:
     *              alb_code:
     *          }
     * @param row
     *          {
     *              rs_lb_db: {
     *                  mo_code:
     *              }
     *          }
     */
    private void checkBreSplitLbDsTflb(DataRow params, DataRow row) {
        // Loads transfer records into the lot being split, where this lot is new_lb_code, in its
        // order and org. Only records with new_lb_qty ≥ lb_qty are kept.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("dbmo_code", rsLbDb.getObject("mo_code"));
        in.setObject("alb_code", params.getObject("alb_code"));
        // The inner join keeps only records whose source lot still exists and adds that lot's
        // current quantity as src_lb_qty. The other joins add only names.
        String sql = "select lb.global_id,lb.org_code,lb.mo_code,lb.lb_code,lb.new_lb_code,lb.lbtype_code,\n"
                + "lb.lb_qty,lb.new_lbtype_code,lb.new_lb_qty,lb.bat_lbwp_id,lb.mo_tpwp_id,lb.tf_src_type,\n"
                + "lb.remark,lb.created_by,lb.created_date,lb.updated_by,lb.updated_date,\n"
                + "mlb.lb_qty as src_lb_qty,u.user_name,v.updated_name,mlb.init_lb_qty,lbt.lbtype_name\n"
                + "from mes_mo_tflb lb \n"
                + "inner join mes_mo_lb mlb on mlb.org_code =lb.org_code and mlb.lb_code =lb.lb_code and mlb.mo_code=lb.mo_code\n"
                + "left join vi_updated_name v on v.user_code = lb.updated_by  \n"
                + "left join ims_user u on u.org_code =lb.org_code and u.user_code=lb.created_by\n"
                //增加条码类型名称
                + "left join bs_lbtype lbt on lbt.org_code = lb.org_code and lbt.lbtype_code = lb.lbtype_code \n"
                + "where lb.new_lb_code=:alb_code and lb.mo_code=:dbmo_code and lb.org_code=:aorg_code \n"
                + "and lb.new_lb_qty >= lb.lb_qty";
        // The result is stored even when empty. Later split checks branch on isEmpty.
        DataTable dts = masterDaoHelper.select(sql, in);
        row.setObject("ds_tf_lb", dts);
    }

    /**
     * 条码分拆，保存阶段: 更新条码和批次转移信息
     * @param row row
     * @param t 当前批次转移记录
     */
    private void saveSplitLbForBindsUpMml(DataRow row, DataRow t) {
        // Moves a bound child lot's own target to the new lot. The current new_lb_code is read
        // first so that the update can match on it.
        String sql = "select global_id,new_lb_code  from mes_mo_lb where lb_code =:old_lb_code and org_code =:old_org_code and mo_code =:old_mo_code";
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", t.getObject("org_code"));
        up.setObject("old_mo_code", t.getObject("mo_code"));
        up.setObject("old_lb_code", t.getObject("lb_code"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, up);
        // Reads from the selected row without a null check, so the child lot must exist.
        // checkBreSplitLbDsTflb's inner join only returned children that existed at that point.
        up.setObject("old_new_lb_code", dataRow.getObject("new_lb_code"));
        up.setObject("new_lb_code", row.getObject("rs_new_lb"));
        masterDaoHelper.updateTable("mes_mo_lb", up);
        // 更新条码日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", t.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
    }

    /**
     * 条码分拆，保存阶段: 更新条码和批次转移信息
     * @param t 当前批次转移记录
     */
    private void saveSplitLbForBindsTflb(DataRow row, DataRow t) {
        // Re-points one transfer record from the source lot to the new lot with tf_src_type 2, and
        // adds a history row in the new lot's batch.
        DataRow newMesMoLb = row.getObject("new_mes_mo_lb", DataRow.class);
        String batLbwpId = null;
        if (newMesMoLb.existsAndNotEmpty("bat_lbwp_id")) {
            batLbwpId = newMesMoLb.getString("bat_lbwp_id");
        } else {
            batLbwpId = uuidHelper.next();
        }

        // Every old_ column of the loaded record is matched, so the update changes only the record
        // found during the check.
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", t.getObject("org_code"));
        up.setObject("old_mo_code", t.getObject("mo_code"));
        up.setObject("old_lb_code", t.getObject("lb_code"));
        up.setObject("old_new_lb_code", t.getObject("new_lb_code"));
        up.setObject("old_bat_lbwp_id", t.getObject("bat_lbwp_id"));
        up.setObject("old_mo_tpwp_id", t.getObject("mo_tpwp_id"));
        up.setObject("old_tf_src_type", t.getObject("tf_src_type"));
        up.setObject("new_lb_code", row.getObject("rs_new_lb"));
        up.setObject("bat_lbwp_id", batLbwpId);
        up.setObject("tf_src_type", 2);
        masterDaoHelper.updateTable("mes_mo_tflb", up);
        // The sequence comes from the new lot's batch id. Each bound child, handled in turn, gets
        // the next number.
        DataRow dataRow = autoSeq(newMesMoLb);

        DataRow insertTfwp = DataRowImpl.create();
        insertTfwp.setObject("seq", dataRow.getObject("seq"));
        insertTfwp.setObject("org_code", t.getObject("org_code"));
        insertTfwp.setObject("bat_lbwp_id", batLbwpId);
        insertTfwp.setObject("mo_code", newMesMoLb.getString("mo_code"));
        insertTfwp.setObject("mo_tpwp_id", newMesMoLb.getString("mo_tpwp_id"));
        insertTfwp.setObject("new_lb_code", up.getObject("new_lb_code"));
        insertTfwp.setObject("pallet_code", newMesMoLb.getString("pallet_code"));
        insertTfwp.setObject("lb_code", t.getObject("lb_code"));
        insertTfwp.setObject("lb_qty", t.getObject("lb_qty"));
        insertTfwp.setObject("new_lb_qty", t.getObject("new_lb_qty"));
        insertTfwp.setObject("lbtype_code", t.getObject("lbtype_code"));
        insertTfwp.setObject("new_lbtype_code", t.getObject("new_lbtype_code"));
        insertTfwp.setObject("tf_src_type", 2);
        masterDaoHelper.insertTable("mes_mo_lbwp_tflb", insertTfwp);
        // 更新条码日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", t.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
    }

    /**
     * 条码分拆，保存阶段: 按逻辑自动获取mes_mo_lbwp_tflb-seq
     * @param row   批次转移
     */
    private DataRow autoSeq(DataRow row) {
        // Next history number within one batch: the highest seq plus 1, or 1 when the batch has no
        // rows. Example: seqs 1 and 2 give 3. Only bat_lbwp_id is read from the given row.
        String sql = "select \n" +
                "case  \n" +
                "when max(seq)+1 is null then 1 else max(seq)+1 \n" +
                "end seq \n" +
                "from \n" +
                "mes_mo_lbwp_tflb \n" +
                "where \n" +
                "bat_lbwp_id = :bat_lbwp_id";
        return masterDaoHelper.selectOne(sql, row);
    }

    private void saveMergeLbParams(DataRow params) {
        // The merge save requires the row from checkSaveMergeLb in addition to the org and both
        // codes.
        checkHelper.checkParams(params, new String[] {"aorg_code", "alb_code1", "alb_code2", "row"}, 3);
    }

    private void getMsLbData(DataRow params, DataRow row) {
        // The header is looked up by org, the order from rs_lb_db and the lot code. It becomes
        // lb_hd, the template copied into new merged or split lots.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mes_mo_lb");
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("mo_code", rsLbDb.getObject("mo_code"));
        in.setObject("lb_code", rsLbDb.getObject("lb_code"));
        in.setLong("check_type", 1L);
        // The result goes into lb_hd without any further check in this method.
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("lb_hd", dataRow);
    }

    /**
     * 选取的条码如果存在SDCL没作业完 不能进行合并分拆。
     *
     * @param params
     *          {
     *              aorg_code:
     *              alb_code:
     *          }
     * @param row
     *         {
     *              rs_lb_db: {
     *                  mo_code:
     *              }
     *         }
     */
    private void checkMsLbSdcl(DataRow params, DataRow row) {
        // Blocks a lot that is listed on any sdcl record in state 1 or 2, as either its lb_code or
        // its ext_lb_code.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("alb_code", params.getObject("alb_code"));
        in.setObject("amo_code", rsLbDb.getObject("mo_code"));
        // The where clause filters on the joined lb columns, so only sdcl records that actually
        // list this lot are counted.
        String sql = "select count(*) as qty from mes_mo_sdcl sl \n"
                + "left join mes_mo_sdcl_lb lb on lb.org_code=sl.org_code and lb.sdcl_code=sl.sdcl_code \n"
                + "where lb.org_code=:aorg_code and (lb.lb_code=:alb_code or lb.ext_lb_code=:alb_code)\n"
                + "and sl.sdcl_stat in (1,2)";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        // Any count above zero rejects the lot, naming the lot column and code.
        if (dataRow.getLong("qty") > 0L) {
            String msg = messageHelper.getAsFormat("mes.msg.0086", new Object[] {messageHelper.getColumn("lb_code"), params.getObject("alb_code")});
            throw new BusinessException(msg);
        }
        // A second block: any mes_mo_sin_lb row for this lot in the order, as lb_code or
        // ext_lb_code, rejects it with mes.msg.1827.
        sql = "select 1 from mes_mo_sin_lb a\n" +
                "where a.org_code=:aorg_code and a.mo_code=:amo_code and (a.lb_code=:alb_code or a.ext_lb_code=:alb_code)\n";
        Boolean hasData = masterDaoHelper.hasData(sql, in);
        if (hasData) {
            // 条码存在于SIN记录中，不能合并分拆
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1827", new Object[]{params.getObject("alb_code")}));
        }
        return;
    }

    /**
     * 校验条码是否存在于批次转移中
     *
     * @param params
     *          {
     *              aorg_code:
     *              alb_code:
     *          }
     * @param row
     *         {
     *              rs_lb_db: {
     *                  mo_code:
     *              }
     *         }
     */
    private void checkMsLbTflb(DataRow params, DataRow row) {
        // Rejects a lot that has been transferred into another lot: a mes_mo_tflb row with this
        // lot as source. The message includes that target code.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("dbmo_code", rsLbDb.getObject("mo_code"));
        in.setObject("alb_code", params.getObject("alb_code"));
        String sql = "select lb.new_lb_code from mes_mo_tflb lb  \n"
                + "where lb.org_code =:aorg_code and lb.mo_code=:dbmo_code and lb.lb_code=:alb_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (dataRow != null) {
            String msg = messageHelper.getAsFormat("mes.msg.1803", new Object[] {params.getObject("alb_code"), dataRow.getString("new_lb_code")});
            throw new BusinessException(msg);
        }
    }

    /**
     * Rejects a lot with any time row still in ctrl_wp_rs 0, naming the lot column and code.
     */
    private void checkMsLbTime(DataRow params, DataRow row) {
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("dbmo_code", rsLbDb.getObject("mo_code"));
        in.setObject("alb_code", params.getObject("alb_code"));
        String sql = "select count(*) as qty \n"
                + "from mes_mo_lbtime lb \n"
                + "where lb.org_code =:aorg_code and lb.mo_code=:dbmo_code and lb.lb_code=:alb_code and lb.ctrl_wp_rs = 0";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (dataRow.getLong("qty") > 0L) {
            // 条码存在未解除的时效管控异常记录
            String msg = messageHelper.getAsFormat("mes.msg.0084", new Object[] {messageHelper.getColumn("lb_code"), params.getObject("alb_code")});
            throw new BusinessException(msg);
        }
    }

    private void checkMsLbMesMoLbWp(DataRow params, DataRow row) {
        // Looks at the lot only when its wp_rs is 99 and it has a process step. Such a lot must
        // also have a mes_mo_lb_mas row.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("dbmo_code", rsLbDb.getObject("mo_code"));
        in.setObject("alb_code", params.getObject("alb_code"));
        // The scalar subquery returns the MAS row's mo_code, so an empty mas_mo_code means no MAS
        // row exists for the lot.
        String sql = "select lb.lb_code,(select mo_code  from mes_mo_lb_mas where mo_code = lb.mo_code and org_code = lb.org_code\n" +
                "and lb_code = lb.lb_code ) mas_mo_code \n" +
                "from mes_mo_lb lb \n" +
                "where lb.org_code =:aorg_code and lb.mo_code=:dbmo_code and lb.lb_code=:alb_code and lb.wp_rs = 99 \n" +
                "and lb.mo_tpwp_id is not null";
        DataRow masLb = masterDaoHelper.selectOne(sql, in);
        // No row means the lot is not in that state, and the check passes.
        if (null != masLb) {
            if (masLb.notExistsOrIsEmpty("mas_mo_code")) {
                String msg = messageHelper.getAsFormat("mes.msg.0083", new Object[]{messageHelper.getColumn("lb_code"), params.getObject("alb_code")});
                throw new BusinessException(msg);
            }
        }
    }

    private void checkMsLbAccLb(DataRow params, DataRow row) {
        // Any mes_mo_lb_acclb row for the lot in its order rejects it with mes.msg.0082.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("dbmo_code", rsLbDb.getObject("mo_code"));
        in.setObject("alb_code", params.getObject("alb_code"));
        String sql = "select count(1) as qty  \n"
                + "from mes_mo_lb_acclb lb  \n"
                + "where lb.org_code =:aorg_code and lb.mo_code=:dbmo_code and lb.lb_code=:alb_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (dataRow.getLong("qty") > 0L) {
            // 条码存在于攒批管理记录中
            String msg = messageHelper.getAsFormat("mes.msg.0082", new Object[] {messageHelper.getColumn("lb_code"), params.getObject("alb_code")});
            throw new BusinessException(msg);
        }
    }

    private void checkMsLbOver(DataRow params, DataRow row) {
        // The lot's work order must not be closed (is_over "y"). The message includes the order
        // code.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        if ("y".equals(rsLbDb.getString("is_over"))) {
            // 条码所属工单已经结单
            String msg = messageHelper.getAsFormat("mes.msg.0081", new Object[] {messageHelper.getColumn("lb_code"), params.getObject("alb_code"), rsLbDb.getObject("mo_code")});
            throw new BusinessException(msg);
        }
    }

    private void checkMsLbQty(DataRow params, DataRow row) {
        // Rejects lots flagged is_chg_lb "y", naming chg_mo_code, and lots whose quantity is zero
        // or below.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        // 批次转移校验
        String isChgLb = rsLbDb.getString("is_chg_lb");
        // Only the exact value "y" blocks. A null or other value passes.
        if ("y".equals(isChgLb)) {
            String msg = messageHelper.getAsFormat("mes.msg.0807", new Object[] {
                    params.getObject("alb_code"),rsLbDb.getString("chg_mo_code")
            });
            throw new BusinessException(msg);
        }
        // Example: a lot with 0 is rejected with mes.msg.0080 showing 0, and a lot with 1 passes.
        BigDecimal lbQty = rsLbDb.getNumeric("lb_qty");
        // lb_qty > 0
        if (NumberUtils.lessEqual(lbQty, BigDecimal.ZERO)) {
            String msg = messageHelper.getAsFormat("mes.msg.0080", new Object[] {messageHelper.getColumn("lb_code"), params.getObject("alb_code"), lbQty});
            throw new BusinessException(msg);
        }
    }

    private void checkMsLbRsLbDb(DataRow params, DataRow row) {
        // Loads the lot by org and code alone, across orders, with order, material, customer and
        // phase columns. Every later selection check reads this row.
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("alb_code", params.getObject("alb_code"));
        // The newest row by created_date comes first, and only that row is kept as rs_lb_db.
        String sql = "select lb.is_split_lb,lb.lb_code,lb.lb_qty ,lb.init_lb_qty,lb.wp_pt_qty,\n"
                + "lb.ng_judge_type,lb.src_lb_code,lb.chg_mo_code,\n"
                + "lb.lbtype_code,lb.mo_tpwp_id,tp.wp_code,lb.wp_rs,mo.org_code,mo.is_over,lb.mo_code,mo.mo_stat,\n"
                + "mo.p_qty,mo.prod_code,c.cust_code,c.cust_name,m.mtrl_name prod_name,\n"
                + "m.mtrl_desc prod_desc,lb.wp_rp_qty,lb.wp_mj_qty,lb.wp_rw_qty,lb.wp_sp_qty,lb.is_tf_lb,\n"
                + "lb.new_lbtype_code,lb.new_lb_code,lb.is_chg_lb,lb.chglb_user,lb.chglb_date,lb.is_wp_cmp,\n"
                + "lb.bat_lbwp_id,lb.pallet_code,d.phase_type \n"
                + "from mes_mo_lb lb \n"
                + "left join bs_mo mo on  mo.org_code =lb.org_code and mo.mo_code=lb.mo_code \n"
                + "left join bs_mtrl m on m.org_code =mo.org_code and mo.prod_code=m.mtrl_code \n"
                + "Left join bs_mo_tpwp tp on tp.mo_tpwp_id=lb.mo_tpwp_id\n"
                + "left join bs_cust c on c.cust_code =mo.cust_code \n"
                + "left join bs_phase d on mo.phase_code = d.phase_code and mo.org_code = d.org_code \n"
                + "where lb.org_code=:aorg_code and lb.lb_code=:alb_code \n"
                + "order by lb.created_date desc";
        DataTable dts = masterDaoHelper.select(sql, in);
        // An unknown code in the org stops here, before any other check runs.
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org", new Object[] {
                    messageHelper.get("column.lb_code"), params.getObject("alb_code"), params.getObject("aorg_code")
            }));
        }
        // The first row is kept. Its mo_code scopes the later checks to that order.
        row.setObject("rs_lb_db", dts.get(0));
    }


    /**
     *  查询用 查询校验 MAS判断条码是否已经出货
     *
     * @param params
     *          {
     *              'aorg_code': '', 组织代码
     *              'alb_code': '',	条码
     *          }
     */
    private void checkMasLbOne(DataRow params) {
        // Merge selection MAS check: only phase_type 5 lots are checked, with the merge rules
        // (isSplit 2).
        DataRow in = new DataRowImpl();
        in.setString("lb_code", params.getString("alb_code"));
        in.setString("org_code", params.getString("aorg_code"));
        // 获取mes里有母批次信息 并判断母批次是不是在作业
        String sql = "select a.*,b.wp_flow_qty,b.lb_stat,b.lb_is_out,b.rp_code,c.phase_code,d.phase_type \n"
                + "from mes_mo_lb a left join mes_mo_lb_mas b on a.mo_code = b.mo_code \n"
                + "and a.org_code = b.org_code and a.lb_code = b.lb_code \n"
                + "left join bs_mo c on a.mo_code = c.mo_code and a.org_code = c.org_code \n"
                + "left join bs_phase d on c.phase_code = d.phase_code and c.org_code = d.org_code \n"
                + "where a.lb_code =:lb_code and a.org_code =:org_code order by a.created_date desc";
        DataRow dts = masterDaoHelper.selectOne(sql, in);
        // No lot row, or another phase, skips the MAS rules completely.
        if (null != dts && 5 == dts.getInt("phase_type")) {
            dts.setString("is_split_lb", "n");
            checkMasLb(dts, 2);
        } else {
            return;
        }
    }

    /**
     *  合并保存校验 MAS判断两个条码作业状态及属性是否一致
     *
     * @param params
     *          {
     *              'aorg_code': '', 组织代码
     *              'alb_code1': '',	条码1
     *              'alb_code2': '',	条码2
     *          }
     */
    private void checkMasLbInfo(DataRow params) {
        // Checks both lots against the MAS merge rules, then requires equal scrap_type, heat_code
        // and heat_lotno. If lot 1 is not a phase 5 lot, lot 2 is not looked at.
        DataRow in = new DataRowImpl();
        in.setString("lb_code", params.getString("alb_code1"));
        in.setString("org_code", params.getString("aorg_code"));
        // 获取mes里有母批次信息 并判断母批次是不是在作业
        String sql1 = "select a.*,b.wp_flow_qty,b.lb_stat,b.lb_is_out,b.rp_code,c.phase_code,d.phase_type,b.scrap_type \n"
                +",b.heat_code,b.heat_lotno \n"
                + "from mes_mo_lb a left join mes_mo_lb_mas b on a.mo_code = b.mo_code \n"
                + "and a.org_code = b.org_code and a.lb_code = b.lb_code \n"
                + "left join bs_mo c on a.mo_code = c.mo_code and a.org_code = c.org_code \n"
                + "left join bs_phase d on c.phase_code = d.phase_code and c.org_code = d.org_code \n"
                + "where a.lb_code =:lb_code and a.org_code =:org_code order by a.created_date desc";
        DataRow dts1 = masterDaoHelper.selectOne(sql1, in);
        // Lot 1 must pass the merge rules before lot 2 is loaded.
        if (null != dts1 && 5 == dts1.getInt("phase_type")) {
            dts1.setString("is_split_lb", "n");
            checkMasLb(dts1, 2);
        }  else {
            return;
        }

        // The same parameter row is cleared and refilled with lot 2's code.
        in.clear();
        in.setString("lb_code", params.getString("alb_code2"));
        in.setString("org_code", params.getString("aorg_code"));
        String sql2 = "select a.*,b.wp_flow_qty,b.lb_stat,b.lb_is_out,b.rp_code,c.phase_code,d.phase_type,b.scrap_type \n"
                +",b.heat_code,b.heat_lotno \n"
                + "from mes_mo_lb a left join mes_mo_lb_mas b on a.mo_code = b.mo_code \n"
                + "and a.org_code = b.org_code and a.lb_code = b.lb_code \n"
                + "left join bs_mo c on a.mo_code = c.mo_code and a.org_code = c.org_code \n"
                + "left join bs_phase d on c.phase_code = d.phase_code and c.org_code = d.org_code \n"
                + "where a.lb_code =:lb_code and a.org_code =:org_code order by a.created_date desc";
        // Lot 2 is compared only when it is also a phase 5 lot. Otherwise the method returns after
        // checking lot 1 alone.
        DataRow dts2 = masterDaoHelper.selectOne(sql2, in);
        if (null != dts2 && 5 == dts2.getInt("phase_type")) {
            dts2.setString("is_split_lb", "n");
            checkMasLb(dts2, 2);
            // scrap_type is compared as int and shown through its mapped name. The heat fields are
            // compared as strings with equals and shown as raw column values.
            if (dts2.getInt("scrap_type") != dts1.getInt("scrap_type")) {
                this.errMsg(dts1, dts2, "scrap_type", true);
            }
            if (!dts2.getString("heat_code").equals(dts1.getString("heat_code"))) {
                this.errMsg(dts1, dts2, "heat_code",false);
            }
            if (!dts2.getString("heat_lotno").equals(dts1.getString("heat_lotno"))) {
                this.errMsg(dts1, dts2, "heat_lotno",false);
            }
        } else {
            return;
        }
    }

    /**
     * 合拆条码不一致提示
     * @param lb1
     * @param lb2
     * @param col1
     * @param isType 是否按字段值映射名称显示
     */
    private void errMsg(DataRow lb1, DataRow lb2, String col1, boolean isType) {
        // Always ends in a BusinessException. It formats both lot codes and both values of the
        // given column into mes.msg.2001.
        String str1 = checkHelper.getColumnNameAndValue(lb1, "lb_code");
        String str2 = checkHelper.getColumnNameAndValue(lb2, "lb_code");
        String str3;
        String str4;
        // Raw values are shown as column name and value. Coded values are shown with the column
        // label and the name mapped by columnMapHelper.
        if (!isType) {
            str3 = checkHelper.getColumnNameAndValue(lb1, col1);
            str4 = checkHelper.getColumnNameAndValue(lb2, col1);
        } else {
            str3 = messageHelper.getColumn(col1) + "："
                    + columnMapHelper.getColumnValueName(col1,lb1.getInt(col1));
            str4 = messageHelper.getColumn(col1) + "："
                    + columnMapHelper.getColumnValueName(col1,lb2.getInt(col1));
        }
        // The message arguments are, in order: lot 1 code, lot 1 value, lot 2 code, lot 2 value.
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.2001",
                new Object[] {str1, str3, str2, str4}));
    }

    /**
     * MAS集成
     * 出货中条码不能合拆
     *
     * @param lb
     *          {
     *               'lb_code': '',
     *               'lb_is_out': ''
     *          }
     * @param isSplit  1 分拆  2 合并
     */
    private DataRow checkMasLb(DataRow lb, int isSplit) {
        //合并时批次作业数量必须为0
        if (NumberUtils.greater(lb.getNumeric("wp_flow_qty"), BigDecimal.ZERO) && (2 == isSplit)) {
            // When merging (isSplit 2), a lot with MAS flow quantity above zero is rejected.
            // Splitting such a lot is allowed but must pass the quality rules at the end.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.2002",
                    new Object[] {lb.getString("lb_code")}));
        }
        //批次状态为1时不能合拆
        if (1 == lb.getInt("lb_stat")) {
            // lb_stat 1 blocks both merge and split.
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lb, "lb_code", "lb_stat"));
        }
        //未跳过出库校验且条码已出库的不能合拆
        if (lb.notExistsOrIsEmpty("mas_not_check_out") || "n".equals(lb.getString("mas_not_check_out"))) {
            // The outbound rule applies when mas_not_check_out is missing, empty or "n". Any other
            // value skips it, and a lot with lb_is_out "y" is then rejected.
            if ("y".equals(lb.getString("lb_is_out"))) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.2003",
                        new Object[] {lb.getString("lb_code")}));
            }
        }
        //是否在退料管理中作业
        if (lb.existsAndNotEmpty("rp_code")) {
            // A lot with a non-empty MAS rp_code is rejected, naming the lot.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.2004",
                    new Object[] {lb.getString("lb_code")}));
        }

        // Any mas_heat_lb row for the lot with lb_uprack_stat 1 blocks it. The message is built
        // from that row's status.
        String heatLb = "select lb_code,lb_uprack_stat from mas_heat_lb where lb_code =:lb_code and org_code =:org_code and lb_uprack_stat =1\n";
        DataRow heatRow = masterDaoHelper.selectOne(heatLb, lb);
        if (null != heatRow) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(heatRow, "lb_code", "lb_uprack_stat"));
        }

        //退补料不能进行合拆
        if (0 == lb.getInt("wp_rs")) {
            // For a lot with wp_rs 0, an open mas_rp_hd record (rp_result 0) for the lot in its
            // order blocks it. The message names the record's rp_code.
            String rpSql = "select rp_code from mas_rp_hd where lb_code =:lb_code and rp_result = 0 and lbwp_id =:lbwp_id\n" +
                    "and org_code =:org_code and mo_code =:mo_code";
            DataRow rpRow = masterDaoHelper.selectOne(rpSql, lb);
            if (null != rpRow) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.2006",
                        new Object[] {lb.getString("lb_code"), rpRow.getString("rp_code")}));
            }
        }

        // 批次存在未完成的SIGNAL扫描记录时不能合拆
        String sql = "select tlb.tra_task_code,tlb.tra_lb_status from mas_tra_lb tlb \n" +
                "join mas_tra_task mtt on  mtt.org_code =tlb.org_code and tlb.tra_task_code =mtt.tra_task_code  \n" +
                "where  mtt.mo_code =:mo_code \n" +
                "and mtt.org_code =:org_code \n" +
                "and tlb.lb_code =:lb_code \n" +
                "and tlb.tra_lb_status in (1,2)\n" +
                "and mtt.tra_task_status in (1,2)\n" +
                "and mtt.mas_audit_stat in (1,2)";
        // Any mas_tra_lb entry of the lot in status 1 or 2, on a task of the lot's order whose
        // status and audit state are 1 or 2, blocks it. The message shows the task and the mapped
        // entry status.
        DataRow dataRow = masterDaoHelper.selectOne(sql, lb);
        if (null != dataRow) {
            String columnValueName = columnMapHelper.getColumnValueName("tra_lb_status", dataRow.getInt("tra_lb_status"));
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1891",
                    new Object[] {lb.getString("lb_code"), dataRow.getString("tra_task_code"), columnValueName}));
        }
        //原批次加工中品质未完成重工未完成不能进行分拆
        if (NumberUtils.greater(lb.getNumeric("wp_flow_qty"), BigDecimal.ZERO) && (1 == isSplit)) {
            // Only when splitting a flowing lot: a sub row with check_stat 2 or 4 blocks the
            // split.
            String sqlSub = "select check_stat,cl_code from mes_mo_lbwp_sub a where a.lbwp_id = :lbwp_id and a.check_stat in (2,4)";
            DataRow lbwpInfo = masterDaoHelper.selectOne(sqlSub, lb);
            if (lbwpInfo != null) {
                // check_stat 2 is reported with the sub row's cl_code. Any other hit (state 4)
                // uses the generic status message built from the lot code.
                if (2 == lbwpInfo.getInt("check_stat")) {
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1892",
                            new Object[] {lb.getString("lb_code"), lbwpInfo.getString("cl_code")}));
                }
                lbwpInfo.setObject("lb_code", lb.getString("lb_code"));
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lbwpInfo, "lb_code", "check_stat"));
            } else {
                //检查批次合格数大于0
                if (NumberUtils.lessEqual(lb.getNumeric("wp_pass_qty"), BigDecimal.ZERO)) {
                    // With no blocking sub row, a flowing lot must have a pass quantity above zero
                    // to be split. Example: pass 0 raises mes.msg.1893.
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1893",
                            new Object[]{lb.getString("lb_code")}));
                }
            }
        }
        // Returns the same row it was given. The callers shown here ignore the return value.
        return lb;
    }
}
