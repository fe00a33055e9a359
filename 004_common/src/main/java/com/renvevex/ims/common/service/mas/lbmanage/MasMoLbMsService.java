/*
 * Validates and saves two operations on mes_mo_lb rows of one org: merging two lbs and splitting a
 * quantity off one lb into a newly coded lb. Each operation is a check call followed by a save
 * call. The check (checkSaveMergeLb or checkSplitLb) stores its findings in a DataRow under the
 * key "row" in params, and the save (saveMergeLb or saveSplitLb) requires that same entry and
 * reads it back. Both operations run the shared single-lb check, checkMergeSplitLb, on each lb
 * involved; it loads the lb, rejects it on several table conditions and loads its header row.
 * Saves rewrite mes_mo_lb, copy related lbtime, lbwp_uno, rndlb, lbwp and mes_mo_lb_mas rows,
 * maintain mes_mo_tflb and mes_mo_lbwp_tflb, log each mes_mo_lb write, and call a
 * MasServiceIntercept hook after each check and save.
 */
package com.renvevex.ims.common.service.mas.lbmanage;

import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.mes.othermanage.MesWpLbScrapManualService;
import com.renvevex.ims.common.util.MasServiceIntercept;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-call state: each call carries its data in DataRow params. checkHelper,
 * messageHelper, masterDaoHelper, uuidHelper and requestHelper are used here but declared in
 * BaseService.
 */
public class MasMoLbMsService extends BaseService {

    @Autowired
    private MesMoLbService mesMoLbService;
    /**
     * Generates new lb codes from an lbtype_code. Merge ONE_WAY and split both ask it for exactly
     * one code and take the first element of the returned list.
     */
    @Autowired
    private MesMoLbCommonService mesMoLbCommonService;
    @Autowired
    private MasServiceIntercept masServiceIntercept;
    /**
     * Converts stored wp_rs and ng_judge_type values into display names, used only to build the
     * merge mismatch error messages.
     */
    @Autowired
    protected ColumnMapHelper columnMapHelper;
    /**
     * Used only by scrapLb: first to check the source lb, then to scrap the new lb after a split
     * with mes_split_type 2.
     */
    @Autowired
    private MesWpLbScrapManualService mesWpLbScrapManualService;

    /**
     * Merge modes, written to row "way" by checkSaveMergeLb and switched on by saveMergeLb.
     * ONE_WAY inserts a new lb holding both quantities and deletes both sources; TWO_WAY keeps lb2
     * and deletes lb1; THREE_WAY keeps lb1 and deletes lb2.
     */
    private static final int ONE_WAY = 1;
    private static final int TWO_WAY = 2;
    private static final int THREE_WAY = 3;

    /**
     * mas检查合批lb
     */
    public void checkMergeLb(DataRow params) {
        // Requires aorg_code and alb_code before any lookup, because checkMergeSplitLb binds both
        // into its queries.
        checkMergeLbParams(params);
        // Fresh row that checkMergeSplitLb fills with rs_lb_db (the loaded lb) and lb_hd (its
        // header row).
        DataRow row = new DataRowImpl();
        checkMergeSplitLb(params, row);
        // The hook runs only after every built-in check has passed and before "row" is published.
        // If the hook throws, params is left without a "row" entry.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoLdMergeCheckForApi(params));
        // Callers read the result from here: saveMergeLbCheckLb1/2 copy it into
        // rs_lb_db1/rs_lb_db2.
        params.setObject("row",row);
    }

    /**
     * mas检查所有校验合批lb
     */
    public void checkSaveMergeLb(DataRow params) {
        // Requires aorg_code plus both lb codes; the rest of the method reads alb_code1 and
        // alb_code2 by these names.
        saveMergeLbCheckParams(params);
        DataRow row = new DataRowImpl();
        // Rejects merging an lb with itself before any database lookup is made.
        checkSaveMergeLbs(params);
        // Each lb goes through the full single-lb check on its own. Its result row is nested, so
        // later steps reach lb1's data as row.rs_lb_db1.rs_lb_db and its header as
        // row.rs_lb_db1.lb_hd.
        saveMergeLbCheckLb1(params, row);
        saveMergeLbCheckLb2(params, row);
        // Pairwise checks follow; the lbs must agree on ng_judge_type, mo_tpwp_id, mo_code and
        // wp_rs. The order of the calls decides which mismatch is reported when several apply.
        saveMergeLbCkNgJudge(params, row);
        saveMergeLbCkWp(params, row);
        saveMergeLbCkMo(params, row);
        saveMergeLbCkWpRs(params, row);
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoLdMergeAllCheckForApi(params));
        // The mes_mo_lbwp_uno rule runs after the custom hook, so a hook can reject the merge
        // first.
        checkLbwpUno(params);
        // A "y" flag forces ONE_WAY (a brand-new lb) without looking at src_lb_code. Any other
        // value, or a missing flag, falls through to the source-relation test.
        if (params.exists("aproduce_merge_lb") && params.getString("aproduce_merge_lb").equals("y")) {
            row.setInt("way", ONE_WAY);
            params.setObject("row",row);
            return;
        }
        // Without the flag, the lbs must be parent and child through src_lb_code, or the merge is
        // rejected; see saveMergeLbCkSrcLb.
        saveMergeLbCkSrcLb(params, row);
        params.setObject("row",row);
    }

    private void checkLbwpUno(DataRow params) {
        // Finds mes_mo_lbwp_uno rows for alb_code1 when alb_code2 has none under the same mo.
        // Example: lb1 has two uno rows and lb2 has none, so the merge is rejected. If lb2 has
        // rows and lb1 has none, or both have rows, the check passes.
        final String sql = "select lb.mo_tpwp_id from mes_mo_lbwp_uno lb  \n" +
                "where lb.org_code =:org_code and lb.mo_code=:mo_code and lb.lb_code=:alb_code1\n" +
                "and not exists (select 1 from mes_mo_lbwp_uno un where un.org_code =lb.org_code and un.mo_code =:mo_code and un.lb_code =:alb_code2)";
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        if (hasData) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1816", params.getString("alb_code1")));
        }
    }

    /**
     * mas保存合批lb
     */
    @MasterTransactional
    public void saveMergeLb(DataRow params) {
        // Requires "row", which only checkSaveMergeLb places in params; the save does no
        // validation of its own beyond this.
        saveMergeLbParams(params);
        DataRow row = params.getObject("row", DataRow.class);
        // A way other than 1, 2 or 3 hits the empty default, so nothing is written but the save
        // hook still runs.
        int way = row.getInt("way");
        switch (way) {
            case ONE_WAY:
                // Must run first: it inserts the new lb and sets rs_new_lb and new_mes_mo_lb,
                // which every later ONE_WAY step reads.
                saveMergeLbAddMesMoLb(params, row);
                // Copies only lb1's related rows, selected through params' alb_code1; lb2's open
                // lbtime rows are copied inside saveMergeLbDelRsLbDb2.
                saveLbTimeAndWpUnoAndRndlb(params, row);
                saveMergeLbDelRsLbDb1(row);
                saveMergeLbDelRsLbDb2(row);
                // The choice rests only on tflb rows that target lb1. If none exist, two fresh
                // tflb rows record lb1 into the new lb and lb2 into the new lb. Otherwise the rows
                // targeting lb1 and lb2 are retargeted to the new lb.
                DataTable mesMoTflbTable1 = getMesMoTflbTable(row, 1);
                if (mesMoTflbTable1.isEmpty()) {
                    saveMergeLbAddTflb1(row);
                    saveMergeLbAddTflb2(row);
                } else {
                    DataTable mesMoTflbTable2 = getMesMoTflbTable(row, 2);
                    // Joining both tables lets one pass of saveMergeLbUpTfLb retarget every row
                    // aimed at either source lb.
                    mesMoTflbTable1.addRows(mesMoTflbTable2.getRows());
                    DataRow newMesMoLb = row.getObject("new_mes_mo_lb", DataRow.class);
                    saveMergeLbUpTfLb(row, mesMoTflbTable1, newMesMoLb);
                }
                break;
            case TWO_WAY:
                // lb2 survives and absorbs lb1. Example: lb1 qty 20; lb2 qty 30 with wp_sp_qty 20.
                // lb2 becomes qty 50 and wp_sp_qty 0. This undoes a split of 20 off lb2, which had
                // added 20 to its wp_sp_qty.
                saveMergeLbUpMesMoLb2(row);
                saveMergeLbDelRsLbDb1(row);
                // tflb rows that targeted the deleted lb1 are moved onto lb2. When there are none,
                // one new tflb row records lb1 being merged into lb2.
                DataTable table1 = getMesMoTflbTable(row, 1);
                if (table1.isNotEmpty()) {
                    DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
                    DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
                    saveMergeLbUpTfLb(row, table1, lb2);
                } else {
                    DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
                    DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
                    DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
                    DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
                    saveMergeLbAddTfLb(lb2, lb1);
                }
                break;
            case THREE_WAY:
                // Mirror of TWO_WAY: lb1 survives with lb_qty increased and wp_sp_qty reduced by
                // lb2's lb_qty, and lb2 is deleted.
                saveMergeLbUpMesMoLb1(row);
                saveMergeLbDelRsLbDb2(row);
                // tflb rows that targeted the deleted lb2 move onto lb1; when there are none, a
                // new row records lb2 being merged into lb1.
                DataTable table2 = getMesMoTflbTable(row, 2);
                if (table2.isNotEmpty()) {
                    DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
                    DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
                    saveMergeLbUpTfLb(row, table2, lb1);
                } else {
                    DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
                    DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
                    DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
                    DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
                    saveMergeLbAddTfLb(lb1, lb2);
                }
                break;
            default:
        }
        // The save hook runs after all table writes for the chosen way.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoLdMergeSaveForApi(params));
    }

    /**
     * 保存新的lb的lbTime
     */
    private void saveLbTimeAndWpUnoAndRndlb(DataRow params, DataRow row) {
        // newMesMoLb is the row just inserted by saveMergeLbAddMesMoLb. Its lb_qty is the merged
        // total, which is given to the copied rndlb rows.
        DataRow newMesMoLb = row.getObject("new_mes_mo_lb", DataRow.class);
        String sql = "select org_code,mo_code,pre_mo_tpwp_id,pre_lbwp_id,pre_wp_pbdate,pre_wp_pedate,\n" +
                "ctrl_mo_tpwp_id,ctrl_wp_pbdate,ctrl_wp_pedate,ctrl_wp_rs,ctrl_lbwp_id,remark\n" +
                "from mes_mo_lbtime lb \n" +
                "where org_code =:org_code and mo_code=:mo_code and lb_code=:alb_code1 and ctrl_wp_rs is null";
        // Only lb1's lbtime rows with ctrl_wp_rs null are copied. Each copy gets a new lbtime_id
        // and the new lb code; the originals stay in place.
        DataTable dsLbtime = masterDaoHelper.select(sql, params);
        dsLbtime.forEach(lbTime -> {
            lbTime.setObject("lbtime_id",uuidHelper.next());
            lbTime.setObject("lb_code",row.getObject("rs_new_lb"));
            masterDaoHelper.insertTable("mes_mo_lbtime",lbTime);
        });
        sql = "select org_code,mo_code,lbtype_code,mo_tpwp_id,par_wp_grp,wp_rs,lbwp_id,remark from mes_mo_lbwp_uno\n" +
                "where org_code =:org_code and mo_code=:mo_code and lb_code=:alb_code1";
        // Every lbwp_uno row of lb1 is copied to the new lb under a fresh lbwp_uno_id.
        DataTable dsLbwpUno = masterDaoHelper.select(sql, params);
        dsLbwpUno.forEach(dsUno -> {
            dsUno.setObject("lbwp_uno_id",uuidHelper.next());
            dsUno.setObject("lb_code",row.getObject("rs_new_lb"));
            masterDaoHelper.insertTable("mes_mo_lbwp_uno",dsUno);
        });
        sql = "select org_code,mo_code,mo_tpwp_id,is_rnd_cmp,rnd_grp,is_skip_rnd,is_rndgrp_cmp,remark\n" +
                "from mes_mo_rndlb\n" +
                "where org_code =:org_code and mo_code=:mo_code and lb_code=:alb_code1 and is_rnd_cmp='n' and is_skip_rnd ='n'";
        // Only rndlb rows with is_rnd_cmp 'n' and is_skip_rnd 'n' are copied, with lb_qty set to
        // the merged quantity. Example: lb1 qty 30 and lb2 qty 20 give copies with lb_qty 50.
        DataTable dsRndlb = masterDaoHelper.select(sql, params);
        dsRndlb.forEach(dsRnd -> {
            dsRnd.setObject("rndlb_id",uuidHelper.next());
            dsRnd.setObject("lb_code",row.getObject("rs_new_lb"));
            dsRnd.setObject("lb_qty",newMesMoLb.getObject("lb_qty"));
            masterDaoHelper.insertTable("mes_mo_rndlb",dsRnd);
        });
    }

    private DataTable getMesMoTflbTable(DataRow row, int type) {
        // type 1 selects lb1 and any other value selects lb2. The chosen lb row is copied into p
        // so that its lb_code, mo_code and org_code bind the query.
        DataRow p = DataRowImpl.create();
        if (type == 1) {
            DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
            p.addAll(rsLbDb1.getObject("rs_lb_db", DataRow.class));
        } else {
            DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
            p.addAll(rsLbDb2.getObject("rs_lb_db", DataRow.class));
        }
        // Returns every mes_mo_tflb row that names this lb as its new_lb_code, that is, earlier
        // records that went into this lb.
        final String sql = "select lb.* from mes_mo_tflb lb \n" +
                "where lb.new_lb_code=:lb_code and lb.mo_code=:mo_code and lb.org_code=:org_code";
        return masterDaoHelper.select(sql, p);
    }

    /**
     * mas检查拆分允许lb
     */
    public void checkBreSplitLb(DataRow params) {
        // Same parameter check and single-lb check as a merge. Additionally loads ds_tf_lb, the
        // tflb rows that target this lb.
        checkMergeLbParams(params);
        DataRow row = new DataRowImpl();
        checkMergeSplitLb(params, row);
        checkBreSplitLbDsTflb(params, row);
        // Unlike checkMergeLb, "row" is published before the hook runs, so the split hook can read
        // it from params.
        params.setObject("row",row);
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoLdSplitCheckForApi(params));
    }

    /**
     * mas检查所有校验拆分允许lb
     */
    public void checkSplitLb(DataRow params) {
        checkSplitLbParams(params);
        // Runs checkBreSplitLb on asplit_lb_code and copies its "row" into params; the next line
        // reads it back as the working row.
        checkSplitLbRsLbDb(params);
        DataRow row = params.getObject("row",DataRow.class);
        // The split quantity may not exceed the lb's current lb_qty.
        checkSplitLbSplitQty(params, row);
        checkSplitLbDsTflb(params, row);
        // The hook runs after quantity and bind-presence checks, but before the new lb code is
        // generated.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoLdSplitAllCheckForApi(params));
        // The new lb code is obtained here during the check and stored as rs_new_lb. saveSplitLb
        // uses this code as it stands.
        checkSplitLbNewLb(params, row);
        // Marks the no-bind path with "skip". With bind rows present, saveSplitLb goes through
        // bind validation and tflb rewriting instead.
        checkSplitLbBindLb(params, row);
        params.setObject("row",row);
    }

    /**
     * mas保存拆分lb
     */
    @MasterTransactional
    public void saveSplitLb(DataRow params) {
        // Requires "row" besides the split inputs. It is the row checkSplitLb built, holding
        // rs_lb_db, lb_hd, ds_tf_lb and rs_new_lb.
        saveSplitLbParams(params);
        DataRow row = params.getObject("row",DataRow.class);
        // The new lb is inserted first on both paths, because the bind and tflb steps read
        // new_mes_mo_lb, which this call sets.
        saveSplitLbAddMesMoLb(params, row);
        // Without bind rows, only the source lb, lbwp_uno and rndlb rows are updated. No tflb or
        // bind validation happens.
        if (row.exists("skip")) {
            saveSplitLbUpMesMoLb(params, row);
            saveMesMoLbwpUno(params, row);
            checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoLdSplitSaveForApi(params));
            // Split type 2 immediately scraps the whole new lb, after the hook has run. Other
            // values keep the new lb.
            if (2 == params.getInt("mes_split_type")) {
                scrapLb(row);
            }
            return;
        }
        // Bind rows must have a split lb and no duplicate split lbs before any tflb rows are
        // rewritten.
        saveSplitLbCkBindRes(params);
        // Rewrites the matching tflb and source rows per bind, and throws when bind quantities do
        // not add up to asplit_qty.
        saveSplitLbForBinds(params, row);
        saveSplitLbUpMesMoLb(params, row);
        saveMesMoLbwpUno(params, row);
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoLdSplitSaveForApi(params));
        if (2 == params.getInt("mes_split_type")) {
            scrapLb(row);
        }
    }

    private void saveMesMoLbwpUno(DataRow params, DataRow row) {
        // Queries bind the source lb's org_code, mo_code and lb_code from rs_lb_db.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        String sql = "select org_code,mo_code,lbtype_code,mo_tpwp_id,par_wp_grp,wp_rs,lbwp_id,remark \n" +
                "from mes_mo_lbwp_uno \n" +
                "where org_code =:org_code and mo_code=:mo_code and lb_code=:lb_code";
        // Copies every lbwp_uno row of the source lb to the new lb with fresh ids; the source rows
        // are unchanged.
        DataTable dsLbwpUno = masterDaoHelper.select(sql, rsLbDb);
        dsLbwpUno.forEach(dsUno -> {
            dsUno.setObject("lbwp_uno_id",uuidHelper.next());
            dsUno.setObject("lb_code",row.getString("rs_new_lb"));
            masterDaoHelper.insertTable("mes_mo_lbwp_uno",dsUno);
        });
        sql = "select rndlb_id,org_code,mo_code,lb_code,lb_qty,mo_tpwp_id,is_rnd_cmp,rnd_grp,is_skip_rnd,is_rndgrp_cmp,remark \n" +
                "from mes_mo_rndlb where org_code =:org_code and mo_code=:mo_code \n" +
                "and lb_code=:lb_code and is_rnd_cmp='n' and is_skip_rnd ='n'";
        // For each rndlb row with is_rnd_cmp 'n' and is_skip_rnd 'n', the quantity is divided
        // between source and new lb. Example: source row lb_qty 50 and split 20 update the source
        // row to 30 and insert a copy for the new lb with lb_qty 20.
        DataTable dsRndlb = masterDaoHelper.select(sql, rsLbDb);
        dsRndlb.forEach(dsRnd -> {
            DataRow p = DataRowImpl.create();
            p.setObject("lb_qty",NumberUtils.subtract(dsRnd.getNumeric("lb_qty"), params.getNumeric("asplit_qty")));
            p.setObject("old_rndlb_id",dsRnd.getObject("rndlb_id"));
            p.setObject("old_lb_qty",dsRnd.getObject("lb_qty"));
            // The update row carries the old rndlb_id and old lb_qty next to the new lb_qty.
            masterDaoHelper.updateTable("mes_mo_rndlb",p);
            // The same DataRow is then reused as the insert row, with a new id, the new lb code
            // and the split quantity.
            dsRnd.setObject("rndlb_id",uuidHelper.next());
            dsRnd.setObject("lb_code",row.getString("rs_new_lb"));
            dsRnd.setObject("lb_qty",params.getNumeric("asplit_qty"));
            masterDaoHelper.insertTable("mes_mo_rndlb",dsRnd);
        });
    }

    private void scrapLb(DataRow row) {
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        // The check runs against the source lb row, while the scrap itself is applied to the new
        // lb.
        mesWpLbScrapManualService.checkLb(rsLbDb);
        //调用报废lb
        DataRow newMesMoLb = row.getObject("new_mes_mo_lb", DataRow.class);
        DataRow p = DataRowImpl.create();
        p.setObject("org_code",newMesMoLb.getObject("org_code"));
        p.setObject("mo_code",newMesMoLb.getObject("mo_code"));
        p.setObject("lb_code",newMesMoLb.getObject("lb_code"));
        // The whole quantity of the new lb is scrapped, and scrap_reason is sent as null.
        p.setObject("scrap_qty",newMesMoLb.getObject("lb_qty"));
        p.setObject("scrap_reason",null);
        mesWpLbScrapManualService.scrapLb(p);
    }

    private void checkMergeLbParams(DataRow params) {
        // Single-lb entry points need aorg_code and alb_code. Merge and split callers build these
        // keys from their own inputs before calling.
        checkHelper.checkParams(params,new String[]{"aorg_code","alb_code"},3L);
    }

    private void saveMergeLbCkSrcLb(DataRow params, DataRow row) {
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        // The lb rows as loaded during the check are used here, before any save has changed them.
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        String albCode1 = params.getString("alb_code1");
        String albCode2 = params.getString("alb_code2");
        //lb1的来源lb是lb2,1对2
        if (lb1.existsAndNotEmpty("src_lb_code") && lb1.getString("src_lb_code").equals(albCode2)) {
            row.setInt("way",TWO_WAY);
            return;
        }
        // Reached only when lb1 is not a child of lb2. If both relations held, the first test
        // would win and choose TWO_WAY.
        if (lb2.existsAndNotEmpty("src_lb_code") && lb2.getString("src_lb_code").equals(albCode1)) {
            row.setInt("way",THREE_WAY);
            return;
        }
        // Neither lb lists the other as src_lb_code, so no parent/child merge applies and the
        // request is rejected with both codes.
        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0091",albCode1,albCode2));
    }

    private void saveMergeLbCkWpRs(DataRow params, DataRow row) {
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        String albCode1 = params.getString("alb_code1");
        String albCode2 = params.getString("alb_code2");
        // The comparison happens only when both rows carry a wp_rs entry. Mismatching values are
        // reported by their display names, not the raw numbers.
        if (lb1.exists("wp_rs") && lb2.exists("wp_rs") && lb1.getInt("wp_rs") != lb2.getInt("wp_rs")) {
            String value1 = columnMapHelper.getColumnValueName("wp_rs",lb1.getInt("wp_rs"));
            String value2 = columnMapHelper.getColumnValueName("wp_rs",lb2.getInt("wp_rs"));
            String msg = messageHelper.getAsFormat("mes.msg.0090", albCode1, value1, albCode2, value2);
            throw new BusinessException(msg);
        }
    }

    private void saveMergeLbCkMo(DataRow params, DataRow row) {
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        String albCode1 = params.getString("alb_code1");
        String albCode2 = params.getString("alb_code2");
        // StringUtils.equals treats two null mo_codes as equal and null against a value as
        // different.
        if (!StringUtils.equals(lb1.getString("mo_code"),lb2.getString("mo_code"))) {
            String value1 = lb1.getString("mo_code");
            String value2 = lb2.getString("mo_code");
            String msg = messageHelper.getAsFormat("mes.msg.0089",albCode1,value1,albCode2,value2);
            throw new BusinessException(msg);
        }
    }

    private void saveMergeLbCkWp(DataRow params, DataRow row) {
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        String albCode1 = params.getString("alb_code1");
        String albCode2 = params.getString("alb_code2");
        // mo_tpwp_id must match, null-safe as for mo_code. The error names only the two lb codes,
        // not the values.
        if (!StringUtils.equals(lb1.getString("mo_tpwp_id"),lb2.getString("mo_tpwp_id"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0088",albCode1,albCode2);
            throw new BusinessException(msg);
        }
    }

    private void saveMergeLbCkNgJudge(DataRow params, DataRow row) {
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        String albCode1 = params.getString("alb_code1");
        String albCode2 = params.getString("alb_code2");
        // ng_judge_type values are compared as ints, and any difference is reported with the names
        // from columnMapHelper.
        if (lb1.getInt("ng_judge_type") != lb2.getInt("ng_judge_type")) {
            String value1 = columnMapHelper.getColumnValueName("ng_judge_type",lb1.getInt("ng_judge_type"));
            String value2 = columnMapHelper.getColumnValueName("ng_judge_type",lb2.getInt("ng_judge_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0087",albCode1,value1,albCode2,value2);
            throw new BusinessException(msg);
        }
    }

    private void saveMergeLbCheckLb2(DataRow params, DataRow row) {
        // Builds a separate params row holding only aorg_code and alb_code2. The full
        // checkMergeLb, including its hook, therefore runs for lb2 alone.
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code",params.getObject("aorg_code"));
        in.setObject("alb_code",params.getObject("alb_code2"));
        checkMergeLb(in);
        // Stores lb2's check result under rs_lb_db2, the key the pairwise checks and saves read.
        row.setObject("rs_lb_db2",in.getObject("row",DataRow.class));
        // Drops any "row" entry on the merge params; checkSaveMergeLb writes the final one at its
        // end.
        params.remove("row");
    }

    private void saveMergeLbCheckLb1(DataRow params, DataRow row) {
        // Same as for lb2: full single-lb check on alb_code1, stored under rs_lb_db1.
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code",params.getObject("aorg_code"));
        in.setObject("alb_code",params.getObject("alb_code1"));
        checkMergeLb(in);
        row.setObject("rs_lb_db1",in.getObject("row",DataRow.class));
    }

    private void saveMergeLbCheckParams(DataRow params) {
        // The pair of lb codes and the org are the only required merge check inputs.
        checkHelper.checkParams(params, new String[]{"aorg_code", "alb_code1", "alb_code2"},3L);
    }

    private void saveMergeLbAddTflb2(DataRow row) {
        // Records lb2 going into the new lb. The tflb row has lb_code lb2, new_lb_code rs_new_lb,
        // lb_qty lb2's own and new_lb_qty lb1+lb2, with tf_src_type 3.
        DataRow newMesMoLb = row.getObject("new_mes_mo_lb", DataRow.class);
        String batLbwpId = null;
        // On the ONE_WAY path new_mes_mo_lb always has a bat_lbwp_id set by saveMergeLbAddMesMoLb,
        // so this branch reuses it.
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
        // Example: lb1 qty 30 and lb2 qty 20 give new_lb_qty 50 on both tflb rows of a ONE_WAY
        // merge.
        in.setObject("new_lb_qty", NumberUtils.add(lb1.getNumeric("lb_qty"), lb2.getNumeric("lb_qty")));
        in.setObject("lbtype_code", lb2.getObject("lbtype_code"));
        in.setObject("bat_lbwp_id", batLbwpId);
        in.setObject("mo_tpwp_id", lb2.getObject("mo_tpwp_id"));
        in.setObject("tf_src_type",3);
        in.setObject("lb_qty",lb2.getObject("lb_qty"));
        masterDaoHelper.insertTable("mes_mo_tflb", in);
        // 插入mes_mo_lbwp_tflb
        DataRow dataRow = autoSeq(in);
        DataRow insertTfwp = DataRowImpl.create();
        insertTfwp.setObject("seq", dataRow.getString("seq"));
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
        masterDaoHelper.insertTable("mes_mo_lbwp_tflb",insertTfwp);
    }

    private void saveMergeLbAddTflb1(DataRow row) {
        // Records lb1 going into the new lb, with lb1's code, type, tpwp and lb_qty, and the
        // merged total as new_lb_qty.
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
        // 插入mes_mo_lbwp_tflb
        DataRow dataRow = autoSeq(in);
        DataRow insertTfwp = DataRowImpl.create();
        insertTfwp.setObject("seq", dataRow.getString("seq"));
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

    private void saveMergeLbUpTfLb(DataRow row, DataTable mesMoTflbTable, DataRow newMesMoLb) {

        // newMesMoLb is the lb that now holds the merged quantity: the new lb in ONE_WAY, lb2 in
        // TWO_WAY, lb1 in THREE_WAY. Its bat_lbwp_id is reused, or a fresh id is made when it is
        // empty.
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

        // Every retargeted row gets the same new_lb_qty, the two lbs' check-time lb_qty added.
        // Example: 30 + 20 = 50.
        BigDecimal lbQtyAdd  = NumberUtils.add(lb1.getNumeric("lb_qty"), lb2.getNumeric("lb_qty"));
        // Each tflb row is updated with its read values under old_ names, so its lb_code and
        // lb_qty stay while its target fields point at newMesMoLb.
        for (DataRow tflbRow : mesMoTflbTable.getRows()) {
            DataRow updateTflb = DataRowImpl.create();
            updateTflb.setObject("old_org_code",tflbRow.getObject("org_code"));
            updateTflb.setObject("old_mo_code",tflbRow.getObject("mo_code"));
            updateTflb.setObject("old_lb_code",tflbRow.getObject("lb_code"));
            updateTflb.setObject("old_new_lb_code",tflbRow.getObject("new_lb_code"));
            updateTflb.setObject("old_new_lbtype_code",tflbRow.getObject("new_lbtype_code"));
            updateTflb.setObject("old_new_lb_qty",tflbRow.getObject("new_lb_qty"));
            updateTflb.setObject("old_bat_lbwp_id",tflbRow.getObject("bat_lbwp_id"));
            updateTflb.setObject("old_mo_tpwp_id",tflbRow.getObject("mo_tpwp_id"));
            updateTflb.setObject("old_tf_src_type",tflbRow.getObject("tf_src_type"));
            updateTflb.setObject("new_lb_code",newMesMoLb.getObject("lb_code"));
            updateTflb.setObject("new_lbtype_code",newMesMoLb.getObject("lbtype_code"));
            updateTflb.setObject("new_lb_qty",lbQtyAdd);
            updateTflb.setObject("bat_lbwp_id",batLbwpId);
            updateTflb.setObject("mo_tpwp_id",newMesMoLb.getObject("mo_tpwp_id"));
            updateTflb.setObject("tf_src_type", 3);
            masterDaoHelper.updateTable("mes_mo_tflb",updateTflb);
            // seq is computed per row after the previous history insert, so rows in one call count
            // up. Example: no history and three rows give seq 1, 2, 3.
            DataRow dataRow = autoSeq(updateTflb);
            DataRow insertTfwp = DataRowImpl.create();
            insertTfwp.setObject("seq",dataRow.getString("seq"));
            insertTfwp.setObject("org_code", newMesMoLb.getObject("org_code"));
            insertTfwp.setObject("bat_lbwp_id", batLbwpId);
            insertTfwp.setObject("mo_code", newMesMoLb.getString("mo_code"));
            insertTfwp.setObject("mo_tpwp_id", newMesMoLb.getString("mo_tpwp_id"));
            insertTfwp.setObject("pallet_code", newMesMoLb.getString("pallet_code"));
            insertTfwp.setObject("tf_src_type",3);
            insertTfwp.setObject("new_lb_code",updateTflb.getObject("new_lb_code"));
            // The history row keeps the original lb_code, lb_qty and lbtype_code of the tflb row,
            // and takes the new target values from updateTflb.
            insertTfwp.setObject("lb_code",tflbRow.getObject("lb_code"));
            insertTfwp.setObject("lb_qty",tflbRow.getObject("lb_qty"));
            insertTfwp.setObject("new_lb_qty",updateTflb.getObject("new_lb_qty"));
            insertTfwp.setObject("lbtype_code",tflbRow.getObject("lbtype_code"));
            insertTfwp.setObject("new_lbtype_code",updateTflb.getObject("new_lbtype_code"));
            masterDaoHelper.insertTable("mes_mo_lbwp_tflb",insertTfwp);
        }
    }

    private void saveMergeLbAddTfLb(DataRow newMesMoLb, DataRow delLb) {
        // Used on TWO_WAY/THREE_WAY when no tflb row targets the deleted lb. newMesMoLb is the
        // surviving lb and delLb the one removed.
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
        // Both quantities are the values read during the check, before saveMergeLbUpMesMoLb1/2
        // ran. Example: survivor 30 and deleted 20 give 50, the lb_qty just written for the
        // survivor.
        in.setObject("new_lb_qty", NumberUtils.add(newMesMoLb.getNumeric("lb_qty"), delLb.getNumeric("lb_qty")));
        in.setObject("bat_lbwp_id", batLbwpId);
        in.setObject("tf_src_type", 3);
        masterDaoHelper.insertTable("mes_mo_tflb", in);
        // seq is counted under newMesMoLb's bat_lbwp_id when it has one.
        DataRow dataRow = autoSeq(in);
        DataRow insertTfwp = DataRowImpl.create();
        insertTfwp.setObject("seq",dataRow.getString("seq"));
        insertTfwp.setObject("org_code", newMesMoLb.getObject("org_code"));
        insertTfwp.setObject("bat_lbwp_id", batLbwpId);
        insertTfwp.setObject("mo_code", newMesMoLb.getString("mo_code"));
        insertTfwp.setObject("mo_tpwp_id", newMesMoLb.getString("mo_tpwp_id"));
        insertTfwp.setObject("pallet_code", newMesMoLb.getString("pallet_code"));
        insertTfwp.setObject("tf_src_type",3);
        insertTfwp.setObject("new_lb_code",in.getObject("new_lb_code"));
        insertTfwp.setObject("lb_code",in.getObject("lb_code"));
        insertTfwp.setObject("lb_qty",in.getObject("lb_qty"));
        insertTfwp.setObject("new_lb_qty",in.getObject("new_lb_qty"));
        insertTfwp.setObject("lbtype_code",in.getObject("lbtype_code"));
        insertTfwp.setObject("new_lbtype_code",in.getObject("new_lbtype_code"));
        masterDaoHelper.insertTable("mes_mo_lbwp_tflb",insertTfwp);
    }

    private void saveMergeLbAddMesMoLb(DataRow params, DataRow row) {
        // Inserts the ONE_WAY merged lb, using lb1's header row as the base and summing quantities
        // from both check-time rows.
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);

        // lb_hd is the header row that getMsLbData loaded for lb1; it supplies every column not
        // overwritten below.
        DataRow lbHd1 = rsLbDb1.getObject("lb_hd", DataRow.class);
        DataRow lbRow = new DataRowImpl();
        lbRow.setObject("aorg_code",lb1.getObject("org_code"));
        lbRow.setObject("amo_code",lb1.getObject("mo_code"));
        lbRow.setInt("alb_numb",1);
        //根据获取批号类型获取批号
        if (!lb1.existsAndNotEmpty("lbtype_code")) {
            String msg = messageHelper.getAsFormat("mes.msg.0260",lb1.getObject("lb_code"));
            throw new BusinessException(msg);
        }

        lbRow.setObject("albtype_code",lb1.getObject("lbtype_code"));
        // Exactly one code is requested, and rs_new_lb is set to it for all later ONE_WAY steps.
        List<String> lbs = mesMoLbCommonService.mesCrtLbCodeByLbtypeCode(lbRow);
        String newLbCode = lbs.get(0);
        row.setObject("rs_new_lb",newLbCode);

        DataRow in = new DataRowImpl();
        in.addAll(lbHd1);
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("mo_code", lb1.getObject("mo_code"));
        in.setObject("lb_code", newLbCode);
        // Every quantity column is the sum of both lbs. Example: lb_qty 30 + 20 gives lb_qty and
        // init_lb_qty 50, and wp_rp_qty 2 + 1 gives 3.
        in.setObject("lb_qty", NumberUtils.add(lb1.getNumeric("lb_qty"), lb2.getNumeric("lb_qty")));
        in.setObject("init_lb_qty", in.getObject("lb_qty"));
        in.setObject("wp_rp_qty", NumberUtils.add(lb1.getNumeric("wp_rp_qty"), lb2.getNumeric("wp_rp_qty")));
        in.setObject("wp_mj_qty", NumberUtils.add(lb1.getNumeric("wp_mj_qty"), lb2.getNumeric("wp_mj_qty")));
        in.setObject("wp_sp_qty", NumberUtils.add(lb1.getNumeric("wp_sp_qty"), lb2.getNumeric("wp_sp_qty")));
        in.setObject("wp_rw_qty", NumberUtils.add(lb1.getNumeric("wp_rw_qty"), lb2.getNumeric("wp_rw_qty")));
        in.setObject("wp_pt_qty", NumberUtils.add(lb1.getNumeric("wp_pt_qty"), lb2.getNumeric("wp_pt_qty")));
        // A merged lb gets src_lb_code "*" and src_lb_type 2. A split lb gets the real source code
        // and src_lb_type 1.
        in.setObject("src_lb_code", "*");
        in.setObject("src_mo_code", lb1.getObject("mo_code"));
        in.setObject("src_lb_type", 2);
        in.setObject("is_split_lb", "n");
        in.setObject("is_print","n");
        in.setObject("print_times",0);
        in.setNull("print_user");
        in.setNull("print_date");
        // bat_lbwp_id is taken from lb1 if present, else from lb2, else a new id. Later tflb steps
        // reuse it through new_mes_mo_lb.
        if (lb1.existsAndNotEmpty("bat_lbwp_id")) {
            in.setObject("bat_lbwp_id", lb1.getObject("bat_lbwp_id"));
        } else if (lb2.existsAndNotEmpty("bat_lbwp_id")) {
            in.setObject("bat_lbwp_id", lb2.getObject("bat_lbwp_id"));
        } else {
            in.setObject("bat_lbwp_id", uuidHelper.next());
        }
        masterDaoHelper.insertTable("mes_mo_lb", in);
        // created_name is added only after the insert, so it reaches new_mes_mo_lb and the log
        // JSON but not the mes_mo_lb row.
        in.setObject("created_name",requestHelper.getUser().getUserName());
        row.setObject("new_mes_mo_lb",in);
        // 记录日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "a");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
        logRow.setObject("doc_code", newLbCode);
        masterDaoHelper.insertImsLog(logRow);
    }

    private void saveMergeLbDelRsLbDb2(DataRow row) {
        // Deletes lb2 by its org, mo and lb code and logs the deleted key row with log_type "d".
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code",lb2.getObject("org_code"));
        up.setObject("old_mo_code",lb2.getObject("mo_code"));
        up.setObject("old_lb_code",lb2.getObject("lb_code"));
        masterDaoHelper.deleteTable("mes_mo_lb",up);
        // 记录日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "d");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", lb2.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
        // lb2's lbtime rows with ctrl_wp_rs null are copied onto rs_new_lb. That is the new lb in
        // ONE_WAY and lb1 in THREE_WAY, so rs_new_lb must be set before this runs.
        final String sql = "select * from mes_mo_lbtime lb \n" +
                "where 1=1 and lb.org_code =:org_code and lb.mo_code=:mo_code\n" +
                "and lb.lb_code=:lb_code  and lb.ctrl_wp_rs is null";
        DataTable dataTable = masterDaoHelper.select(sql, lb2);
        dataTable.forEach(lbtime -> {
            DataRow mesMoLbtimeDataRow = DataRowImpl.create();
            mesMoLbtimeDataRow.setObject("lbtime_id",uuidHelper.next());
            mesMoLbtimeDataRow.setObject("org_code",lbtime.getString("org_code"));
            mesMoLbtimeDataRow.setObject("mo_code",lbtime.getString("mo_code"));
            mesMoLbtimeDataRow.setObject("lb_code",row.getString("rs_new_lb"));
            mesMoLbtimeDataRow.setObject("pre_mo_tpwp_id",lbtime.getObject("pre_mo_tpwp_id"));
            mesMoLbtimeDataRow.setObject("pre_lbwp_id",lbtime.getObject("pre_lbwp_id"));
            mesMoLbtimeDataRow.setObject("pre_wp_pbdate",lbtime.getObject("pre_wp_pbdate"));
            mesMoLbtimeDataRow.setObject("pre_wp_pedate",lbtime.getObject("pre_wp_pedate"));
            mesMoLbtimeDataRow.setObject("ctrl_mo_tpwp_id",lbtime.getObject("ctrl_mo_tpwp_id"));
            mesMoLbtimeDataRow.setObject("ctrl_wp_pbdate",lbtime.getObject("ctrl_wp_pbdate"));
            mesMoLbtimeDataRow.setObject("ctrl_wp_pedate",lbtime.getObject("ctrl_wp_pedate"));
            mesMoLbtimeDataRow.setObject("ctrl_wp_rs",lbtime.getObject("ctrl_wp_rs"));
            mesMoLbtimeDataRow.setObject("ctrl_lbwp_id",lbtime.getObject("ctrl_lbwp_id"));
            mesMoLbtimeDataRow.setObject("remark",lbtime.getObject("remark"));
            masterDaoHelper.insertTable("mes_mo_lbtime",mesMoLbtimeDataRow);
        });
    }

    private void saveMergeLbUpMesMoLb1(DataRow row) {
        // THREE_WAY update of lb1. lb_qty gains lb2's lb_qty and wp_sp_qty loses it. Example: lb1
        // qty 30 and wp_sp_qty 20, lb2 qty 20 give qty 50 and wp_sp_qty 0.
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code",lb1.getObject("org_code"));
        up.setObject("old_mo_code",lb1.getObject("mo_code"));
        up.setObject("old_lb_code",lb1.getObject("lb_code"));
        up.setObject("old_lb_qty",lb1.getObject("lb_qty"));
        up.setObject("lb_qty", NumberUtils.add(lb1.getNumeric("lb_qty"),lb2.getNumeric("lb_qty")));
        up.setObject("old_wp_sp_qty",lb1.getObject("wp_sp_qty"));
        up.setObject("wp_sp_qty",NumberUtils.subtract(lb1.getNumeric("wp_sp_qty"),lb2.getNumeric("lb_qty")));
        masterDaoHelper.updateTable("mes_mo_lb",up);
        // The reduced summary row here replaces new_mes_mo_lb; it holds code, initial and new
        // quantity and the current user and server time.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("lb_code",lb1.getObject("lb_code"));
        dataRow.setObject("init_lb_qty",lb1.getObject("init_lb_qty"));
        dataRow.setObject("lb_qty",up.getObject("lb_qty"));
        dataRow.setObject("created_by",requestHelper.getUser().getUserCode());
        dataRow.setObject("created_name",requestHelper.getUser().getUserName());
        dataRow.setObject("created_date",masterDaoHelper.getServerDateTime());
        row.setObject("new_mes_mo_lb",dataRow);
        // rs_new_lb becomes lb1's own code, so saveMergeLbDelRsLbDb2 moves lb2's open lbtime rows
        // onto lb1.
        row.setObject("rs_new_lb",lb1.getObject("lb_code"));
        // 记录日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", lb1.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
    }

    private void saveMergeLbDelRsLbDb1(DataRow row) {
        // Deletes lb1 and logs it. Unlike saveMergeLbDelRsLbDb2 it copies no lbtime rows, so on
        // TWO_WAY lb1's lbtime rows are not carried over.
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code",lb1.getObject("org_code"));
        up.setObject("old_mo_code",lb1.getObject("mo_code"));
        up.setObject("old_lb_code",lb1.getObject("lb_code"));
        masterDaoHelper.deleteTable("mes_mo_lb",up);
        // 记录日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "d");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", lb1.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
    }

    private void saveMergeLbUpMesMoLb2(DataRow row) {
        // TWO_WAY mirror of saveMergeLbUpMesMoLb1 on lb2. It does not set rs_new_lb; none of the
        // TWO_WAY steps in this class read it.
        DataRow rsLbDb2 = row.getObject("rs_lb_db2", DataRow.class);
        DataRow lb2 = rsLbDb2.getObject("rs_lb_db", DataRow.class);
        DataRow rsLbDb1 = row.getObject("rs_lb_db1", DataRow.class);
        DataRow lb1 = rsLbDb1.getObject("rs_lb_db", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code",lb2.getObject("org_code"));
        up.setObject("old_mo_code",lb2.getObject("mo_code"));
        up.setObject("old_lb_code",lb2.getObject("lb_code"));
        up.setObject("old_lb_qty", lb2.getObject("lb_qty"));
        up.setObject("lb_qty", NumberUtils.add(lb2.getNumeric("lb_qty"), lb1.getNumeric("lb_qty")));
        up.setObject("old_wp_sp_qty",lb2.getObject("wp_sp_qty"));
        up.setObject("wp_sp_qty",NumberUtils.subtract(lb2.getNumeric("wp_sp_qty"),lb1.getNumeric("lb_qty")));
        masterDaoHelper.updateTable("mes_mo_lb",up);
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("lb_code",lb2.getObject("lb_code"));
        dataRow.setObject("init_lb_qty",lb2.getObject("init_lb_qty"));
        dataRow.setObject("lb_qty",up.getObject("lb_qty"));
        dataRow.setObject("created_by",requestHelper.getUser().getUserCode());
        dataRow.setObject("created_name",requestHelper.getUser().getUserName());
        dataRow.setObject("created_date",masterDaoHelper.getServerDateTime());
        row.setObject("new_mes_mo_lb",dataRow);
        // 记录日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", lb2.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
    }

    /**
     * 公共检查多个
     */
    private void checkMergeSplitLb(DataRow params, DataRow row) {
        // checkMsLbRsLbDb must run first: it loads rs_lb_db, which every later step except
        // checkMsLbSdcl reads. Any step may throw and stop the rest.
        checkMsLbRsLbDb(params, row);
        checkMsLbQty(params, row);
        checkMsLbOver(params, row);
        checkMsLbAccLb(params, row);
        checkMsLbTime(params, row);
        checkMsLbTflb(params, row);
        checkMsLbSdcl(params);
        getMsLbData(params, row);
        checkMasLb(params,row);
    }

    private void checkMasLb(DataRow params, DataRow row) {
        // Looks up the lb's mes_mo_lb_mas row by the loaded lb's own org, lb and mo codes.
        DataRow lbRow = row.getObject("rs_lb_db",DataRow.class);
        String sql = "select * \n" +
                "from mes_mo_lb_mas \n" +
                "where org_code=:org_code and lb_code=:lb_code and mo_code=:mo_code";
        DataRow dts = masterDaoHelper.selectOne(sql, lbRow);
        // 批号已出站时不允许操作，除非指定了mas_not_check_out
        if (dts != null) {
            // A present mas_not_check_out key skips the check whatever its value. An lb with no
            // mes_mo_lb_mas row always passes.
            if(!params.exists("mas_not_check_out")){
                if("y".equals(dts.getString("lb_is_out"))){
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0038",lbRow.getString("lb_code")));
                }
            }
        }
    }

    /**
     * 合批检查两个lb是否相同
     */
    private void checkSaveMergeLbs(DataRow params) {
        // Plain equals on the two codes. The error reuses the generic "record exists" message with
        // the lb_code column and value.
        String albCode1 = params.getString("alb_code1");
        String albCode2 = params.getString("alb_code2");
        if (albCode1.equals(albCode2)) {
            DataRow temp = new DataRowImpl();
            temp.setString("lb_code",albCode1);
            throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists",checkHelper.getColumnNameAndValue(temp,new String[]{"lb_code"})));
        }
    }

    private void saveSplitLbUpMesMoLb(DataRow params, DataRow row) {
        // Source lb after split: lb_qty falls and wp_sp_qty rises by asplit_qty, and is_split_lb
        // becomes 'y'. Example: lb_qty 50, wp_sp_qty 0, split 20 give 30 and 20.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", rsLbDb.getObject("org_code"));
        up.setObject("old_mo_code", rsLbDb.getObject("mo_code"));
        up.setObject("old_lb_code", rsLbDb.getObject("lb_code"));
        up.setObject("old_wp_sp_qty",rsLbDb.getObject("wp_sp_qty"));
        up.setObject("wp_sp_qty",NumberUtils.add(rsLbDb.getNumeric("wp_sp_qty"),params.getNumeric("asplit_qty")));
        up.setObject("old_is_split_lb",rsLbDb.getObject("is_split_lb"));
        up.setObject("is_split_lb","y");
        up.setObject("old_lb_qty",rsLbDb.getObject("lb_qty"));
        up.setObject("lb_qty",NumberUtils.subtract(rsLbDb.getNumeric("lb_qty"), params.getNumeric("asplit_qty")));
        masterDaoHelper.updateTable("mes_mo_lb", up);
        // 记录日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", up);
        logRow.setObject("doc_code", rsLbDb.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
        // The source lb's lbtime rows with ctrl_wp_rs null are copied to the new lb under fresh
        // ids; the source keeps its own rows.
        final String sql = "select * from mes_mo_lbtime lb \n" +
                "where 1=1 and lb.org_code =:org_code and lb.mo_code=:mo_code\n" +
                "and lb.lb_code=:lb_code  and lb.ctrl_wp_rs is null";
        DataTable dataTable = masterDaoHelper.select(sql, rsLbDb);
        dataTable.forEach(lbtime -> {
            DataRow mesMoLbtimeDataRow = DataRowImpl.create();
            mesMoLbtimeDataRow.setObject("lbtime_id",uuidHelper.next());
            mesMoLbtimeDataRow.setObject("org_code",lbtime.getString("org_code"));
            mesMoLbtimeDataRow.setObject("mo_code",lbtime.getString("mo_code"));
            mesMoLbtimeDataRow.setObject("lb_code",row.getString("rs_new_lb"));
            mesMoLbtimeDataRow.setObject("pre_mo_tpwp_id",lbtime.getObject("pre_mo_tpwp_id"));
            mesMoLbtimeDataRow.setObject("pre_lbwp_id",lbtime.getObject("pre_lbwp_id"));
            mesMoLbtimeDataRow.setObject("pre_wp_pbdate",lbtime.getObject("pre_wp_pbdate"));
            mesMoLbtimeDataRow.setObject("pre_wp_pedate",lbtime.getObject("pre_wp_pedate"));
            mesMoLbtimeDataRow.setObject("ctrl_mo_tpwp_id",lbtime.getObject("ctrl_mo_tpwp_id"));
            mesMoLbtimeDataRow.setObject("ctrl_wp_pbdate",lbtime.getObject("ctrl_wp_pbdate"));
            mesMoLbtimeDataRow.setObject("ctrl_wp_pedate",lbtime.getObject("ctrl_wp_pedate"));
            mesMoLbtimeDataRow.setObject("ctrl_wp_rs",lbtime.getObject("ctrl_wp_rs"));
            mesMoLbtimeDataRow.setObject("ctrl_lbwp_id",lbtime.getObject("ctrl_lbwp_id"));
            mesMoLbtimeDataRow.setObject("remark",lbtime.getObject("remark"));
            masterDaoHelper.insertTable("mes_mo_lbtime",mesMoLbtimeDataRow);
        });
    }

    private void saveSplitLbForBinds(DataRow params, DataRow row) {
        // ds_tf_lb holds the tflb rows targeting the split lb, as loaded by checkBreSplitLbDsTflb,
        // each with src_lb_qty.
        DataTable dsTfLbs = row.getObject("ds_tf_lb", DataTable.class);
        DataTable binds = params.getObject("ds_chlid_split_bind", DataTable.class);
        BigDecimal totalSplitQty = BigDecimal.ZERO;
        // 做依原来绑批号逻辑原数据去处理
        for (int j = 0; j < binds.size(); j++) {
            String asplitBindLbCode = binds.get(j).getString("mes_split_bind_lb");
            AtomicBoolean flag = new AtomicBoolean(true);
            // Every tflb row whose lb_code matches the bind is processed, not only the first. The
            // quantity of each match counts toward the total.
            for (int i = 0; i < dsTfLbs.size(); i++) {
                if (dsTfLbs.get(i).getString("lb_code").equals(asplitBindLbCode)) {
                    BigDecimal lbQty = dsTfLbs.get(i).getNumeric("src_lb_qty");
                    totalSplitQty = NumberUtils.add(totalSplitQty, lbQty);
                    flag.set(false);
                    saveSplitLbForBindsTflb(row, dsTfLbs.get(i));
                    saveSplitLbForBindsUpMml(row, dsTfLbs.get(i));
                }
            }
            // A bind lb that names none of the tflb rows stops the save with the bind code and the
            // split lb code.
            if (flag.get()) {
                String msg = messageHelper.getAsFormat("mes.msg.0099", asplitBindLbCode, params.getObject("asplit_lb_code"));
                throw new BusinessException(msg);
            }
        }
        // The matched source quantities must equal asplit_qty. Example: binds matching rows with
        // src_lb_qty 12 and 8 pass for split 20 and fail for split 25. This exception comes after
        // the per-bind writes of this call.
        if (NumberUtils.notEqual(totalSplitQty, params.getNumeric("asplit_qty"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0100", params.getObject("asplit_qty"), totalSplitQty);
            throw new BusinessException(msg);
        }
    }

    private void saveSplitLbAddMesMoLb(DataRow params, DataRow row) {
        // lb_hd and rs_lb_db come from the split check's row. rs_new_lb is the code generated by
        // checkSplitLbNewLb.
        DataRow lb1 = row.getObject("rs_lb_db", DataRow.class);
        DataRow lbHd1 = row.getObject("lb_hd", DataRow.class);
        String rsNewLb = row.getString("rs_new_lb");
        DataRow in = new DataRowImpl();
        in.addAll(lbHd1);
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("mo_code", lb1.getObject("mo_code"));
        in.setObject("lb_code", rsNewLb);
        // The new lb starts with exactly the split quantity as both current and initial quantity,
        // and all wp_* counters zero.
        in.setObject("lb_qty", params.getObject("asplit_qty"));
        in.setObject("init_lb_qty", params.getObject("asplit_qty"));
        in.setObject("wp_rp_qty",0);
        in.setObject("wp_mj_qty",0);
        in.setObject("wp_sp_qty",0);
        in.setObject("wp_rw_qty",0);
        in.setObject("wp_pt_qty",0);
        in.setObject("src_lb_code",params.getObject("asplit_lb_code"));
        in.setObject("src_mo_code",lb1.getObject("mo_code"));
        in.setObject("src_lb_type",1);
        in.setObject("is_split_lb","n");
        in.setObject("is_print","n");
        in.setObject("print_times",0);
        in.setNull("print_user");
        in.setNull("print_date");
        // The new lb inherits the source lb's bat_lbwp_id when present, otherwise it gets a fresh
        // id.
        if (lb1.existsAndNotEmpty("bat_lbwp_id")) {
            in.setObject("bat_lbwp_id",lb1.getString("bat_lbwp_id"));
        } else {
            in.setObject("bat_lbwp_id",uuidHelper.next());
        }
        masterDaoHelper.insertTable("mes_mo_lb",in);
        row.setObject("new_mes_mo_lb",in);
        //制程批次明细复制过来
        String sqlLbwp = " select * from mes_mo_lbwp aa\n" +
                " left join mes_mo_lbwp_mas bb on aa.lbwp_id = bb.lbwp_id\n" +
                " left join mes_mo_lbwp_sub cc on aa.lbwp_id =cc.lbwp_id \n" +
                " where aa.org_code =:org_code and aa.mo_code =:mo_code and aa.lb_code =:src_lb_code";
        // Binds in.src_lb_code, the split source code, to fetch the source's lbwp rows left-joined
        // with their mas and sub rows.
        DataTable lbWpDataTable = masterDaoHelper.select(sqlLbwp, in);
        for (DataRow dataRow : lbWpDataTable.getRows()) {
            DataRow p = DataRowImpl.create();
            p.addAll(dataRow);
            // A copied row without bat_lbwp_id gets a new one. lbwp_id and lbwp_sub_id are always
            // new, so the copies never reuse source keys.
            if (p.notExistsOrIsEmpty("bat_lbwp_id")) {
                p.setObject("bat_lbwp_id",uuidHelper.next());
            }
            p.setObject("lbwp_id",uuidHelper.next());
            p.setObject("lb_code", rsNewLb);
            p.setObject("src_lb_code", in.getObject("src_lb_code"));
            p.setObject("src_mo_code", in.getObject("mo_code"));
            p.setObject("src_lb_type", 1);
            p.setObject("is_split_lb", "y");
            p.setObject("is_lbwp_copy", "y");
            p.setObject("lbwp_sub_id",uuidHelper.next());
            // The same merged row is inserted into all three tables; each insert takes the columns
            // its table needs.
            masterDaoHelper.insertTable("mes_mo_lbwp", p);
            masterDaoHelper.insertTable("mes_mo_lbwp_mas", p);
            masterDaoHelper.insertTable("mes_mo_lbwp_sub", p);
        }
        // 复制mas_lb
        DataRow masLb = new DataRowImpl();
        masLb.setString("org_code",in.getString("org_code"));
        masLb.setString("mo_code",in.getString("mo_code"));
        masLb.setString("lb_code",in.getString("src_lb_code"));
        String sql = "select * from mes_mo_lb_mas where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
        DataRow masRow = masterDaoHelper.selectOne(sql, masLb);
        // Only when the source has a mes_mo_lb_mas row does the new lb get one. It carries
        // heat_code and heat_lotno, zero flow and pass quantities, lb_is_out 'n' and stat 0.
        if (masRow != null) {
            DataRow masInLb = new DataRowImpl();
            masInLb.setString("org_code",in.getString("org_code"));
            masInLb.setString("mo_code",in.getString("mo_code"));
            masInLb.setString("lb_code",in.getString("lb_code"));
            masInLb.setString("heat_code",masRow.getString("heat_code"));
            masInLb.setString("heat_lotno",masRow.getString("heat_lotno"));
            masInLb.setNumeric("wp_flow_qty",BigDecimal.ZERO);
            masInLb.setNumeric("wp_pass_qty",BigDecimal.ZERO);
            masInLb.setString("lb_is_out","n");
            masInLb.setString("isrp_tpwp","n");
            masInLb.setInt("lb_stat",0);
            masInLb.setInt("wp_flow_stat",0);
            masterDaoHelper.insertTable("mes_mo_lb_mas",masInLb);
        }

        // 记录日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "a");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(in));
        logRow.setObject("doc_code", rsNewLb);
        masterDaoHelper.insertImsLog(logRow);
    }

    private void saveSplitLbParams(DataRow params) {
        // Unlike checkSplitLbParams this also requires "row", which only checkSplitLb supplies.
        checkHelper.checkDataRow(params,new String[]{"aorg_code","asplit_lb_code","asplit_qty","row"},3L);
    }

    private void checkSplitLbParams(DataRow params) {
        // The three split inputs are required; amo_code and ds_chlid_split_bind are read later
        // without being listed here.
        checkHelper.checkDataRow(params,new String[]{"aorg_code","asplit_lb_code","asplit_qty"},3L);
    }

    /**
     * 检查绑定行的拆分lb不为空且不重复
     */
    private void saveSplitLbCkBindRes(DataRow params) {
        // ds_chlid_split_bind is read directly from params; every row is checked before any error
        // about duplicates is raised.
        DataTable binds = params.getObject("ds_chlid_split_bind", DataTable.class);
        Map<String,String> map = new HashMap<>(binds.size());
        AtomicBoolean flag = new AtomicBoolean(false);
        StringBuilder s = new StringBuilder();
        binds.forEach(b -> {
            // A row that has the mes_split_bind_lb key but an empty mes_split_lb fails at once
            // with mes.msg.0098.
            if (b.exists("mes_split_bind_lb") && b.existsAndIsEmpty("mes_split_lb")) {
                String msg1 = messageHelper.getAsFormat("mes.msg.0098");
                throw new BusinessException(msg1);
            }
            // Duplicate mes_split_lb values are gathered, not thrown at once. Example: rows A, B,
            // A give one error listing "A"; A, A, A list "AA", since values are joined with no
            // separator.
            if (map.containsKey(b.getString("mes_split_lb"))) {
                flag.set(true);
                s.append(b.getString("mes_split_lb"));
                return;
            }
            map.put(b.getString("mes_split_lb"), b.getString("mes_split_lb"));
        });

        if (flag.get()) {
            String msg = messageHelper.getAsFormat("mes.msg.0097", s.toString());
            throw new BusinessException(msg);
        }
    }

    private void checkSplitLbBindLb(DataRow params, DataRow row) {
        DataTable dsChlidSplitBind = params.getObject("ds_chlid_split_bind", DataTable.class);
        // An empty bind table only marks the row "skip". When ds_tf_lb is non-empty,
        // checkSplitLbDsTflb has already rejected that case.
        if (dsChlidSplitBind.isEmpty()) {
            row.setObject("skip","skip");
            return;
        }
    }

    private void checkSplitLbNewLb(DataRow params, DataRow row) {
        DataRow temp = new DataRowImpl();
        DataRow in = new DataRowImpl();
        // The lb is looked up by asplit_lb_code, aorg_code and the caller's amo_code, not the
        // mo_code of the loaded lb row.
        String sql = "select global_id,lbtype_code  from mes_mo_lb where lb_code =:lb_code and org_code =:org_code and mo_code =:mo_code";
        temp.setObject("lb_code", params.getObject("asplit_lb_code"));
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        // A new code is generated from the source's lbtype_code. Without an lbtype_code the split
        // is rejected with the same message a merge uses.
        if (dataRow.existsAndNotEmpty("lbtype_code")) {
            String lbtypeCode = dataRow.getString("lbtype_code");
            in.setObject("albtype_code",lbtypeCode);
            in.setObject("aorg_code",params.getObject("aorg_code"));
            in.setObject("amo_code",params.getObject("amo_code"));
            in.setInt("alb_numb",1);
            List<String> lbs = mesMoLbCommonService.mesCrtLbCodeByLbtypeCode(in);
            String newLbCode = lbs.get(0);
            row.setObject("rs_new_lb",newLbCode);
            return;
        }
        String msg = messageHelper.getAsFormat("mes.msg.0260",params.getObject("asplit_lb_code"));
        throw new BusinessException(msg);
    }

    private void checkSplitLbDsTflb(DataRow params, DataRow row) {
        // An lb that no tflb row targets needs no bind rows.
        DataTable dsTfLb = row.getObject("ds_tf_lb", DataTable.class);
        if (dsTfLb.isEmpty()) {
            return;
        }
        DataTable dsChlidSplitBind = params.getObject("ds_chlid_split_bind", DataTable.class);
        // If tflb rows target the lb, the caller must send bind rows that say which of those
        // sources go to the new lb.
        if (dsChlidSplitBind.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0096",params.getObject("asplit_lb_code"));
            throw new BusinessException(msg);
        }
    }

    private void checkSplitLbSplitQty(DataRow params, DataRow row) {
        DataRow lb = row.getObject("rs_lb_db", DataRow.class);
        // Equal quantities pass: lb_qty 50 with split 50 is allowed, while split 60 is rejected.
        // The message shows the lb code, the requested and the available quantity.
        if (NumberUtils.less(lb.getNumeric("lb_qty"), params.getNumeric("asplit_qty"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0095",lb.getObject("lb_code"),params.getObject("asplit_qty"),lb.getObject("lb_qty"));
            throw new BusinessException(msg);
        }
    }

    private void checkSplitLbRsLbDb(DataRow params) {
        // Split inputs are renamed to the aorg_code/alb_code keys the single-lb check expects.
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code",params.getObject("aorg_code"));
        in.setObject("alb_code",params.getObject("asplit_lb_code"));
        checkBreSplitLb(in);
        params.setObject("row",in.getObject("row",DataRow.class));
    }

    private void checkBreSplitLbDsTflb(DataRow params, DataRow row) {
        // The mo_code bound here comes from the loaded lb row, not from the caller.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code",params.getObject("aorg_code"));
        in.setObject("dbmo_code",rsLbDb.getObject("mo_code"));
        in.setObject("alb_code",params.getObject("alb_code"));
        // Selects tflb rows whose new_lb_code is the split lb and whose new_lb_qty is at least
        // their lb_qty. Each row gets src_lb_qty, the current lb_qty of the mes_mo_lb row named by
        // tflb.lb_code, plus creator and updater names and the lbtype name.
        final String sql = "select ml.lb_qty as src_lb_qty,u.user_name ,lb.*,v.updated_name,mlb.init_lb_qty,lbt.lbtype_name\n" +
                "from mes_mo_tflb lb \n" +
                "inner join mes_mo_lb mlb on mlb.org_code =lb.org_code and mlb.lb_code =lb.lb_code\n" +
                "left join vi_updated_name v on v.user_code = lb.updated_by  \n" +
                "left join mes_mo_lb ml on ml.org_code =lb.org_code and ml.mo_code=lb.mo_code \n" +
                "and lb.lb_code=ml.lb_code \n" +
                "left join ims_user u on u.org_code =lb.org_code and u.user_code=lb.created_by\n" +
                "left join bs_lbtype lbt on lbt.org_code = lb.org_code and lbt.lbtype_code = lb.lbtype_code \n" +
                "where lb.new_lb_code=:alb_code and lb.mo_code=:dbmo_code and lb.org_code=:aorg_code \n" +
                "and lb.new_lb_qty >= lb.lb_qty";
        DataTable dts = masterDaoHelper.select(sql,in);
        row.setObject("ds_tf_lb",dts);
    }

    private void saveSplitLbForBindsUpMml(DataRow row, DataRow t) {
        // Reads the mes_mo_lb row whose lb_code is t.new_lb_code, the lb being split, to get its
        // current new_lb_code.
        final String sql = "select global_id,new_lb_code  from mes_mo_lb where lb_code =:old_lb_code and org_code =:old_org_code and mo_code =:old_mo_code";
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code",t.getObject("org_code"));
        up.setObject("old_mo_code",t.getObject("mo_code"));
        up.setObject("old_lb_code",t.getObject("new_lb_code"));

        DataRow dataRow = masterDaoHelper.selectOne(sql, up);
        // The current value is passed as old_new_lb_code, and the lb's new_lb_code is set to the
        // new split lb. This runs once per matching tflb row, reading the value again each time.
        up.setObject("old_new_lb_code",dataRow.getObject("new_lb_code"));
        up.setObject("new_lb_code",row.getObject("rs_new_lb"));
        masterDaoHelper.updateTable("mes_mo_lb",up);
        // 记录日志
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        // The log is filed under the tflb row's own lb_code, not the code of the updated lb.
        logRow.setObject("doc_code", t.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
    }

    private void saveSplitLbForBindsTflb(DataRow row, DataRow t) {
        // The new lb's bat_lbwp_id is reused when present; otherwise a fresh id is made.
        DataRow newMesMoLb = row.getObject("new_mes_mo_lb", DataRow.class);
        String batLbwpId = null;
        if (newMesMoLb.existsAndNotEmpty("bat_lbwp_id")) {
            batLbwpId = newMesMoLb.getString("bat_lbwp_id");
        } else {
            batLbwpId = uuidHelper.next();
        }
        // The tflb row keeps its lb_code but now targets the new split lb, with tf_src_type 2.
        // Merges write 3.
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code",t.getObject("org_code"));
        up.setObject("old_mo_code",t.getObject("mo_code"));
        up.setObject("old_lb_code",t.getObject("lb_code"));
        up.setObject("old_new_lb_code",t.getObject("new_lb_code"));
        up.setObject("old_bat_lbwp_id",t.getObject("bat_lbwp_id"));
        up.setObject("old_mo_tpwp_id",t.getObject("mo_tpwp_id"));
        up.setObject("old_tf_src_type",t.getObject("tf_src_type"));
        up.setObject("new_lb_code",row.getObject("rs_new_lb"));
        up.setObject("bat_lbwp_id",batLbwpId);
        up.setObject("tf_src_type", 2);
        masterDaoHelper.updateTable("mes_mo_tflb",up);

        // seq is counted under new_mes_mo_lb's bat_lbwp_id, so history rows from several binds in
        // one save count up in order.
        DataRow dataRow = autoSeq(newMesMoLb);
        DataRow insertTfwp = DataRowImpl.create();
        insertTfwp.setObject("seq",dataRow.getString("seq"));
        insertTfwp.setObject("org_code", t.getObject("org_code"));
        insertTfwp.setObject("bat_lbwp_id", batLbwpId);
        insertTfwp.setObject("mo_code", newMesMoLb.getString("mo_code"));
        insertTfwp.setObject("mo_tpwp_id", newMesMoLb.getString("mo_tpwp_id"));
        insertTfwp.setObject("new_lb_code", up.getObject("new_lb_code"));
        insertTfwp.setObject("pallet_code", newMesMoLb.getString("pallet_code"));
        insertTfwp.setObject("lb_code",t.getObject("lb_code"));
        insertTfwp.setObject("lb_qty",t.getObject("lb_qty"));
        insertTfwp.setObject("new_lb_qty",t.getObject("new_lb_qty"));
        insertTfwp.setObject("lbtype_code",t.getObject("lbtype_code"));
        insertTfwp.setObject("new_lbtype_code",t.getObject("new_lbtype_code"));
        insertTfwp.setObject("tf_src_type", 2);

        masterDaoHelper.insertTable("mes_mo_lbwp_tflb",insertTfwp);
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", t.getObject("lb_code"));
        masterDaoHelper.insertImsLog(logRow);
    }

    private DataRow autoSeq(DataRow row) {
        // Returns the next seq for a bat_lbwp_id in mes_mo_lbwp_tflb. Example: existing seqs 1, 2,
        // 3 give 4; no rows give 1 through the null case. The value is read, not reserved, so the
        // caller must insert before asking again.
        final String sql = "select \n" +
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
        // The merge save needs the lb codes and the "row" built by checkSaveMergeLb, which holds
        // "way".
        checkHelper.checkParams(params,new String[]{"aorg_code","alb_code1","alb_code2","row"},3L);
    }

    private void getMsLbData(DataRow params, DataRow row) {
        // Loads the lb through checkHelper.checkData with model mes_mo_lb and check_type 1, and
        // stores the returned row as lb_hd. Merge and split use it as the base for the new lb's
        // columns.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mes_mo_lb");
        in.setObject("org_code", params.getObject("aorg_code"));
        in.setObject("mo_code", rsLbDb.getObject("mo_code"));
        in.setObject("lb_code", rsLbDb.getObject("lb_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("lb_hd",dataRow);
    }

    private void checkMsLbSdcl(DataRow params) {
        // Counts rows in mes_mo_sdcl_lb that name this lb as lb_code or ext_lb_code under a
        // mes_mo_sdcl with sdcl_stat 1 or 2. Any such row rejects the lb.
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("alb_code", params.getObject("alb_code"));
        String sql = "select count(*) as qty from mes_mo_sdcl sl \n" +
                "left join mes_mo_sdcl_lb lb on lb.org_code=sl.org_code and lb.sdcl_code=sl.sdcl_code \n" +
                "where lb.org_code=:aorg_code and (lb.lb_code=:alb_code or lb.ext_lb_code=:alb_code)\n" +
                "and sl.sdcl_stat in (1,2)";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (dataRow.getLong("qty") > 0) {
            String msg = messageHelper.getAsFormat("mes.msg.0086", messageHelper.getColumn("lb_code"),params.getObject("alb_code"));
            throw new BusinessException(msg);
        }
    }

    private void checkMsLbTflb(DataRow params, DataRow row) {
        // Finds a mes_mo_tflb row that uses this lb as its source lb_code.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code", params.getObject("aorg_code"));
        in.setObject("dbmo_code", rsLbDb.getObject("mo_code"));
        in.setObject("alb_code", params.getObject("alb_code"));
        String sql = "select lb.new_lb_code from mes_mo_tflb lb  \n" +
                "where lb.org_code =:aorg_code and lb.mo_code=:dbmo_code and lb.lb_code=:alb_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        // An lb that already went into another lb is rejected, and the error names that lb's code.
        if (dataRow != null) {
            String msg = messageHelper.getAsFormat("mes.msg.1803", params.getObject("alb_code"), dataRow.getString("new_lb_code"));
            throw new BusinessException(msg);
        }
    }

    private void checkMsLbTime(DataRow params, DataRow row) {
        // Any lbtime row of this lb with ctrl_wp_rs null rejects the lb. A count of 0 passes.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code",params.getObject("aorg_code"));
        in.setObject("dbmo_code",rsLbDb.getObject("mo_code"));
        in.setObject("alb_code",params.getObject("alb_code"));
        final String sql = "select count(*) as qty \n" +
                "from mes_mo_lbtime lb \n" +
                "where lb.org_code =:aorg_code and lb.mo_code=:dbmo_code and lb.lb_code=:alb_code and lb.ctrl_wp_rs is null";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (dataRow.getLong("qty") > 0) {
            String msg = messageHelper.getAsFormat("mes.msg.0084",messageHelper.getColumn("lb_code"),params.getObject("alb_code"));
            throw new BusinessException(msg);
        }
    }

    private void checkMsLbMesMoLbWp(DataRow params, DataRow row) {
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code",params.getObject("aorg_code"));
        in.setObject("dbmo_code",rsLbDb.getObject("mo_code"));
        in.setObject("alb_code",params.getObject("alb_code"));
        final String sql = "select 1 from mes_mo_lb lb  \n" +
                "where lb.org_code =:aorg_code and lb.mo_code=:dbmo_code and lb.lb_code=:alb_code and lb.wp_rs = 99 \n" +
                "and lb.mo_tpwp_id is not null";
        if (masterDaoHelper.hasData(sql,in)) {
            String msg = messageHelper.getAsFormat("mes.msg.0083",messageHelper.getColumn("lb_code"),params.getObject("alb_code"));
            throw new BusinessException(msg);
        }
    }

    private void checkMsLbAccLb(DataRow params, DataRow row) {
        // Any mes_mo_lb_acclb row for this lb under its mo rejects it.
        DataRow rsLbDb = row.getObject("rs_lb_db", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code",params.getObject("aorg_code"));
        in.setObject("dbmo_code",rsLbDb.getObject("mo_code"));
        in.setObject("alb_code",params.getObject("alb_code"));
        String sql = "select count(1) as qty  \n" +
                "from mes_mo_lb_acclb lb  \n" +
                "where lb.org_code =:aorg_code and lb.mo_code=:dbmo_code and lb.lb_code=:alb_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, in);
        if (dataRow.getLong("qty") > 0) {
            String msg = messageHelper.getAsFormat("mes.msg.0082",messageHelper.getColumn("lb_code"),params.getObject("alb_code"));
            throw new BusinessException(msg);
        }
    }

    private void checkMsLbOver(DataRow params, DataRow row) {
        // The is_over value comes from bs_mo through the join in checkMsLbRsLbDb. Only "y"
        // rejects; null or other values pass.
        DataRow rsLbDb1 = row.getObject("rs_lb_db", DataRow.class);
        if ("y".equals(rsLbDb1.getString("is_over"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0081",messageHelper.getColumn("lb_code"),params.getObject("alb_code"),rsLbDb1.getObject("mo_code"));
            throw new BusinessException(msg);
        }
    }

    private void checkMsLbQty(DataRow params, DataRow row) {
        // Zero or negative quantities are rejected. Example: 0 fails and 0.5 passes.
        DataRow rsLbDb1 = row.getObject("rs_lb_db", DataRow.class);
        BigDecimal lbQty = rsLbDb1.getNumeric("lb_qty");
        if (NumberUtils.lessEqual(lbQty, BigDecimal.ZERO)) {
            String msg = messageHelper.getAsFormat("mes.msg.0080",messageHelper.getColumn("lb_code"),params.getObject("alb_code"),lbQty);
            throw new BusinessException(msg);
        }
    }

    /**
     * 把批号信息查出来出来
     */
    private void checkMsLbRsLbDb(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("aorg_code",params.getObject("aorg_code"));
        in.setObject("alb_code",params.getObject("alb_code"));
        // Matches on org and lb code only, not mo. bs_mo, bs_mtrl, bs_mo_tpwp and bs_cust are
        // left-joined, so their columns may be null.
        String sql = "select lb.is_split_lb,lb.lb_code,lb.lb_qty ,lb.init_lb_qty,lb.wp_sp_qty,lb.ng_judge_type,lb.src_lb_code,\n" +
                "lb.lbtype_code,lb.mo_tpwp_id,tp.wp_code,lb.wp_rs,mo.org_code,mo.is_over,lb.mo_code,mo.mo_stat,\n" +
                "mo.p_qty,mo.prod_code,c.cust_code,c.cust_name,m.mtrl_name prod_name,\n" +
                "m.mtrl_desc prod_desc,lb.wp_rp_qty,lb.wp_mj_qty,lb.wp_rw_qty,lb.wp_pt_qty,lb.is_tf_lb,lb.new_lbtype_code,lb.new_lb_code,lb.is_chg_lb,lb.chglb_user,lb.chglb_date,lb.is_wp_cmp,lb.bat_lbwp_id,lb.pallet_code \n" +
                "from mes_mo_lb lb \n" +
                "left join bs_mo mo on  mo.org_code =lb.org_code and mo.mo_code=lb.mo_code \n" +
                "left join bs_mtrl m on m.org_code =mo.org_code and mo.prod_code=m.mtrl_code \n" +
                "Left join bs_mo_tpwp tp on tp.mo_tpwp_id=lb.mo_tpwp_id\n" +
                "left join bs_cust c on c.cust_code =mo.cust_code \n" +
                "where lb.org_code=:aorg_code and lb.lb_code=:alb_code order by lb.created_date desc";
        DataTable dts = masterDaoHelper.select(sql, in);
        // No lb with this code in the org stops every merge and split check here.
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org"
                    ,messageHelper.get("column.lb_code"),params.getObject("alb_code"),params.getObject("aorg_code")));
        }
        // With several rows, the most recently created one (created_date descending) is kept, and
        // every other check reads it as rs_lb_db.
        row.setObject("rs_lb_db",dts.get(0));
    }
}
