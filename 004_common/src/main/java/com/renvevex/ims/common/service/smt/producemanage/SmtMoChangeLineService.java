/*
 * Moves a manufacturing order (mo_code) to a new production line (new_pl_code). checkChangeLine
 * validates the order, line, schedule and open material work, then works out where each of the
 * order's lots (bs_mn_lpn rows) goes on the new line, which feeders to unbind or keep bound, and
 * which header fields differ. It stores all of these results under the shared params entry "row".
 * saveChangeLine then writes them to the database under @MasterTransactional, reading mo_hd,
 * sched_hd, pl_hd, ds_result and bs_mo_prog_dts from that row without reloading them, so
 * checkChangeLine must have run on the same params first. queryDsResult does the lot-to-location
 * mapping and can also run alone; checkAnalyse, checkBeforeSave, queryMoSumQty and
 * refreshPlanDateForPl are separate checks and helpers for the same flow.
 */
package com.renvevex.ims.common.service.smt.producemanage;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsPlSchedMoService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.pgmmanage.SmtPgmValidateService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class SmtMoChangeLineService extends BaseService {
    //region services
    @Autowired
    private BsService bsService;

    @Autowired
    private BsMoService bsMoService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private SmtPgmValidateService smtPgmValidateService;

    /**
     * Reads per-phase parameters (mesp0090 to choose the spare lookup, mesp0010 for the scan work
     * process) by organization and phase code.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

    /**
     * Used only by refreshPlanDateForPl, which passes the new line on to it.
     */
    @Autowired
    private BsPlSchedMoService bsPlSchedMoService;

    /**
     * Called through checkHelper.checkCustomInterfaceCall at three points: before and after
     * checkChangeLine, and at the end of saveChangeLine. Each call gets the full params row.
     */
    @Autowired
    private SmtServiceIntercept smtServiceIntercept;
    //endregion

    public void checkAnalyse(DataRow params) {
        // 第一步，检查入参
        ckAlParams(params);

        // 第二步，检查锡膏
        checkAlCn(params);
    }

    //回写制令工单累积产量的方法
    public DataRow queryMoSumQty(DataRow params) {
        //第一步，检查入参
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3);
        //第二步，获取数据库中此工单的数量
        String sql = "select sum(t_qty) sum_qty from bs_mo_prog where org_code=:org_code and mo_code=:mo_code";
        // Sums t_qty over every progress segment (bs_mo_prog) of the order, so a line change that
        // split production into several segments still yields one total.
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        // An order with no progress rows gives a null SUM. That case, or no row at all, returns a
        // new row with sum_qty 0, so callers always get a number.
        if (null == dataRow || dataRow.existsAndIsNull("sum_qty")) {
            DataRow temp = new DataRowImpl();
            temp.setObject("sum_qty", 0);
            return temp;
        } else {
            return dataRow;
        }

    }

    /**
     * Runs the lot-placement analysis in a fixed order: load the order's lots (ds_result), then
     * the devices of the new locations (ds_dev), then spare feeder descriptions (ds_spare), then
     * match each lot to a location, then a second pass that places non-special lots and flags
     * auto-binding. The later steps read the row keys the earlier ones set. The result is
     * row.ds_result, where chpl_stat 0 means placed and 1 means no target was found.
     */
    public DataTable queryDsResult(DataRow params) {
        // 第一步，检查入参
        ckAnalyseProParams(params);
        getAnalyseProDsResult(params);
        getAnalyseProDsDev(params);
        disDsResultFlistOrDspare(params);

        // Placement needs ds_spare and ds_dev to exist already. Both are always set by the two
        // calls above, even if only to an empty table.
        ckAnalyseProDsResult(params);
        // Must run after placement. It overwrites the targets of lots whose mtrl_spcl is not 1 and
        // sets err_msg on special lots that are still unplaced.
        ckAnalyseProDsResultTwo(params);
        DataRow row = params.getObject("row", DataRow.class);
        return row.getObject("ds_result", DataTable.class);
    }



    /**
     * Loads the order, the SMT order header and the new line into the row, then hands them to
     * smtPgmValidateService. The parameter check has to run first because it creates the row that
     * the other two steps write into.
     */
    public void checkBeforeSave(DataRow params) {
        //第一步，检查入参
        checkBeforeSaveParams( params);
        //第二步，检查数据
        checkBeforeSaveData( params);
        //第三步，检查接口
        checkBeforeSaveSend( params);
    }

    //保存的工单更改线别的方法
    @MasterTransactional
    public void saveChangeLine(DataRow params) {
        //第一步，检查入参
        ckSaveChangeLineParams(params);
        //第二步，保存bs_mo_mtrlloc_bak表
        saveChangeLineBsMtrlLocOld(params);
        //第三步，删除mes扫描表
        saveChangeLineDelMes(params);
        //第四步，新增mes扫描表
        saveChangeLineDsMoMtrlLoc(params);
        //第五步，处理之前绑定里面的数据
        saveChangeLineUnBindFedLst(params);
        //第六步，删除适用料位
        saveChangeLineDelLoc(params);
        //第七步，处理此工单的物料
        saveChangeLineAddLoc(params);
        //第八步，处理绑定的数据
        saveChangeLineBindFedLst(params);
        //第九步，处理锡膏数据
        saveChangeLineDsResult(params);
        //第十步，处理预警
        saveChangeLineAlarm(params);
        //第十一步，保存4个表
        saveChangeLineMo(params);
        //第十二步，保存log表
        saveChangeLineLog(params);

        // Runs only with data when checkDsNotComLbRow found a process-route change (tp_code
        // differs from new_tp_code). It then marks that order's incomplete labels as finished
        // after all other writes are done.
        disDsNotCmpLb(params);
        //第十三步，执行接口
        checkHelper.checkCustomInterfaceCall(() -> {
            // The custom save hook runs after every database write in this method, so it sees the
            // final state of the order and of params.
            smtServiceIntercept.smtMoChangeLineSaveForApi(params);
        });
    }
    //未完成的二维码，更新为已完成
    private void disDsNotCmpLb(DataRow params) {
        // ds_not_cmp_lb is missing unless the route changed during checkChangeLine, so both the
        // missing case and an empty table return without writing.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("ds_not_cmp_lb")) {
            return;
        }
        DataTable dsNotCmpLb = row.getObject("ds_not_cmp_lb", DataTable.class);
        if (dsNotCmpLb.isEmpty()) {
            return;
        }
        // In each update row, the old_* fields hold the key and the previous value, and the plain
        // fields hold the new value. This is the shape updateTable is given throughout this class.
        // Here is_wp_cmp goes from n to y for each listed label.
        DataTable ups = new DataTable();
        dsNotCmpLb.forEach(b ->
        {
            DataRowImpl t = new DataRowImpl();
            ups.add(t);
            t.setObject("old_org_code", b.getObject("org_code"));
            t.setObject("old_mo_code", b.getObject("mo_code"));
            t.setObject("old_lb_code", b.getObject("lb_code"));
            t.setObject("old_is_wp_cmp", "n");
            t.setObject("is_wp_cmp", "y");

            // One ims log entry per label, with doc_code set to the label code and log_data set to
            // the update row. The entries are written while the batch is being built, before the
            // single update below.
            DataRow logParams = new DataRowImpl();
            logParams.setString("log_type", "m");
            logParams.setObject("log_data", t);
            logParams.setString("doc_code", b.getString("lb_code"));
            masterDaoHelper.insertImsLog(logParams);
        });

        // All labels are updated in one updateTable call on mes_mo_lb, keyed by organization,
        // order and label code.
        if (ups.isNotEmpty())
            masterDaoHelper.updateTable("mes_mo_lb", ups.getRows());
    }


    //内部接口，刷新此生产线在制工单计划
    public void refreshPlanDateForPl(DataRow params) {
        //检查入参
        checkHelper.checkParams(params, new String[]{"org_code", "new_pl_code", "is_update"}, 3);
        // Renames new_pl_code to pl_code because bsPlSchedMoService expects the line under that
        // key. is_update is passed through unchanged.
        DataRow refreshParam = new DataRowImpl();
        refreshParam.setString("org_code", params.getString("org_code"));
        refreshParam.setString("pl_code", params.getString("new_pl_code"));
        refreshParam.setString("is_update", params.getString("is_update"));
        bsPlSchedMoService.refreshPlanDateForPl(refreshParam);
    }

    //检查是否可以执行的方法
    public void checkChangeLine(DataRow params) {
        // 检查前的自定义接口
        checkHelper.checkCustomInterfaceCall(() -> {
            // This hook runs before the parameter check, so it sees params exactly as the caller
            // sent them. row may not exist yet.
            smtServiceIntercept.smtMoChangeLineBeforeCheckForApi(params);
        });

        //第一步，检查入参
        checkChangeLineParams( params);
        //第二步，检查表的数据
        checkChangeLineData( params);
        //第三步，获取bs_mo_mtrl_loc的数据
        getClBsMtrlLocOld(params);

        //第四步，处理钢网绑定等数据
        checkChangeLineDsResult(params);
        //第五步，处理料位数据
        getChangeLineLst(params);

        //第六步，检查新增料号数据
        getBsMoMtrlLocMtrls( params);

        //第七步，检查生产进度
        getBsMoMtrlProgDts(params);

        //第八步，查询母子锡膏关系
        queryMesMoLpnMix(params);

        //第九步，比对舞台数据
        disMoSmt(params);

        // Only queries when both tp_code and new_tp_code are present and differ. Otherwise
        // ds_not_cmp_lb stays unset and disDsNotCmpLb does nothing on save.
        checkDsNotComLbRow(params);
        // 检查后的自定义接口
        checkHelper.checkCustomInterfaceCall(() -> {
            // This hook runs after every check step has filled the row, so it can inspect
            // ds_result, the bind and unbind lists, and bs_mo_smt_up.
            smtServiceIntercept.smtMoChangeLineCheckForApi(params);
        });
    }
    //工序变化时，查询此工单未完成的二维码
    private void checkDsNotComLbRow(DataRow params) {
        // All three conditions are needed. A missing or unchanged route leaves the order's labels
        // untouched.
        if (params.existsAndNotEmpty("tp_code") && params.existsAndNotEmpty("new_tp_code") && !params.getString("tp_code").equals(params.getString("new_tp_code"))) {
            DataRow row = params.getObject("row", DataRow.class);
            // Picks labels of this order that are not yet work-process complete (is_wp_cmp n),
            // have started (wp_rs 1 or a current value recorded), were not changed (is_chg_lb n)
            // and belong to a route step (mo_tpwp_id set).
            String sql = "select org_code,mo_code,lb_code \n" +
                    "from mes_mo_lb where 1=1 and is_wp_cmp ='n'\n" +
                    "and (wp_rs =1 or cur_wvalue is not null ) and is_chg_lb ='n'\n" +
                    "and mo_tpwp_id is not null and org_code =:org_code and mo_code =:mo_code  ";
            DataRow t = new DataRowImpl();
            t.addAll(params, new String[]{"org_code", "mo_code"});
            DataTable dts = masterDaoHelper.select(sql, t);
            row.setObject("ds_not_cmp_lb", dts);
        }

    }

    //匹配数量
    private void disMoSmt(DataRow params) {
        // Compares four SMT header fields sent by the caller with the stored bs_mo_smt row. Each
        // field that differs is recorded as an old/new pair in one update row.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moSmtHd = row.getObject("smt_mo_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", moSmtHd.getString("org_code"));
        up.setObject("old_mo_code", moSmtHd.getString("mo_code"));
        boolean isFlag = false;

        BigDecimal joinedBoard1 = params.getNumeric("joined_board");
        BigDecimal joinedBoard2 = moSmtHd.getNumeric("joined_board");
        // joined_board is numeric, so it is compared with NumberUtils.notEqual rather than ==. For
        // example, a caller value of 4 against a stored 2 records old_joined_board 2 and
        // joined_board 4.
        if (NumberUtils.notEqual(joinedBoard1, joinedBoard2)) {
            isFlag = true;
            up.setObject("old_joined_board", joinedBoard2);
            up.setObject("joined_board", joinedBoard1);
        }

        // The three type fields are compared as ints. A field that matches adds nothing to the
        // update row.
        int tQtyType1 = params.getInt("t_qty_type");
        int tQtyType2 = moSmtHd.getInt("t_qty_type");
        if (tQtyType1 != tQtyType2) {
            isFlag = true;
            up.setObject("old_t_qty_type", tQtyType2);
            up.setObject("t_qty_type", tQtyType1);
        }

        int twowayWholeType1 = params.getInt("twoway_whole_type");
        int twowayWholeType2 = moSmtHd.getInt("twoway_whole_type");
        if (twowayWholeType1 != twowayWholeType2) {
            isFlag = true;
            up.setObject("old_twoway_whole_type", twowayWholeType2);
            up.setObject("twoway_whole_type", twowayWholeType1);
        }

        int lbstatType1 = params.getInt("lbstat_type");
        int lbstatType2 = moSmtHd.getInt("lbstat_type");
        if (lbstatType1 != lbstatType2) {
            isFlag = true;
            up.setObject("old_lbstat_type", lbstatType2);
            up.setObject("lbstat_type", lbstatType1);
        }

        // bs_mo_smt_up is stored only if some field differs. saveChangeLineMoPaused and
        // saveChangeLineMoLog both skip bs_mo_smt when the key is absent.
        if (isFlag) {
            row.setObject("bs_mo_smt_up", up);
        }
    }

    private void disDsResultFlistOrDspare(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // ds_spare is reset to an empty table first, so ckAnalyseProDsResult can always read it,
        // even when the rest of this method is skipped.
        row.setObject("ds_spare", new DataTable());

        // un_bind_flg n means the caller does not allow feeders to be unbound.
        boolean flag1 = "n".equals(params.getString("un_bind_flg"));
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1);
        // check_type 1 here returns the order row; only its phase_code is used, to read the phase
        // parameter.
        DataRow mo = checkHelper.checkData(in);

        // Phase parameter mesp0090 defaults to 0 when unset. The spare lookup runs only when it
        // equals 1 and unbinding is not allowed.
        int mesp0090Val = bsPhasePrmService.getIntDef(params.getString("org_code"), mo.getString("phase_code"), "mesp0090", 0);

        if (1 == mesp0090Val && flag1) {
            //不允许解绑走下面逻辑
            DataTable dsResult = row.getObject("ds_result", DataTable.class);
            if (dsResult.isEmpty()) {
                return;
            }
            // Distinct feeder codes of the lots that are currently bound, in first-seen order. The
            // list is also stored as row.feeder_list.
            List<String> feederList = new ArrayList<>();
            row.setObject("feeder_list", feederList);
            List<DataRowImpl> feederListTemp = dsResult.stream().filter(b ->
                    b.existsAndNotEmpty("is_bind") && "y".equals(b.getString("is_bind"))).collect(Collectors.toList());
            if (!feederListTemp.isEmpty()) {
                feederListTemp.forEach(b -> {
                    if (b.existsAndNotEmpty("feeder_code") && !feederList.contains(b.getString("feeder_code"))) {
                        feederList.add(b.getString("feeder_code"));
                    }
                });
            }
            //获取备件信息
            DataTable dsSpareTemp = new DataTable();
            // Queries spares in batches of at most 200 codes per IN list. For example, 450 feeders
            // run as 200 and 200 inside the loop, and the remaining 50 after it.
            int count = 200;
            String sql = "select a.spare_code,b.fed_desc \n" +
                    " from bs_spare a left join bs_spare_md_feeder b on a.org_code=b.org_code \n" +
                    " and a.smd_code=b.smd_code \n" +
                    " where a.org_code=:org_code and a.spare_code in (:feeder_list)";
            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            List<String> feederLists = new ArrayList<>();
            for (int i = 0; i < feederList.size(); i++) {
                feederLists.add(feederList.get(i));
                // A full batch is queried at once. The list is then cleared and refilled, and it
                // is set into temp again before each query.
                if (feederLists.size() >= count) {
                    temp.setObject("feeder_list", feederLists);
                    DataTable dts = masterDaoHelper.select(sql, temp);
                    feederLists.clear();
                    if (dts.isNotEmpty()) {
                        dsSpareTemp.addRows(dts.getRows());
                    }
                }
            }
            // Queries whatever is left after the last full batch. An empty remainder skips the
            // query.
            if (feederLists.size() > 0) {
                temp.setObject("feeder_list", feederLists);
                DataTable dts = masterDaoHelper.select(sql, temp);
                if (dts.isNotEmpty()) {
                    dsSpareTemp.addRows(dts.getRows());
                }
            }
            row.setObject("ds_spare", dsSpareTemp);
        }
    }

    // 第六步，再次检查当前数据
    private void ckAnalyseProDsResultTwo(DataRow params) {
        // Second pass over ds_result, run after placement. Lots whose mtrl_spcl is not 1 keep
        // their current position. Special lots either get an error or may be marked for automatic
        // binding.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsResult = row.getObject("ds_result", DataTable.class);
        DataTable dsDev = row.getObject("ds_dev", DataTable.class);

        if (dsResult.isEmpty()) {
            return;
        }
        dsResult.forEach(b -> {
            // Lots that are not special (mtrl_spcl not 1) are moved to the same device, sub and
            // position on the new line with chpl_stat 0, so they can never block the change.
            if (1 != b.getInt("mtrl_spcl")) {
                upDsResult(params, b);
                return;
            }

            // A special lot still at chpl_stat 1 found no matching location in the new material
            // layout. Its err_msg is what checkChangeLineDsResult throws.
            if (1 == b.getInt("chpl_stat")) {
                b.setString("err_msg", messageHelper.get("smt.msg.0814")); //Verify failed
                return;
            }

            // All five must hold: unbinding is disallowed, the lot is bound, and its device model,
            // sub code and position code did not change between its current values and its target
            // (_t) values.
            boolean flag1 = "n".equals(params.getString("un_bind_flg")) && //不允许解绑
                    "y".equals(b.getString("is_bind")) &&// 已经绑定
                    b.getString("dmd_code").equals(b.getString("dmd_code_t")) && //设备小类没有调整
                    b.getString("sub_code").equals(b.getString("sub_code_t")) &&// 托盘号没有调整
                    b.getString("pos_code").equals(b.getString("pos_code_t")); //料位号没有调整


            String dmdCode = b.getString("dmd_code");
            boolean flag2 = false;
            if (dsDev.isNotEmpty()) {
                // Takes is_need_bind from the first ds_dev row with the lot's device model. No
                // such row leaves flag2 false.
                List<DataRowImpl> list = dsDev.stream().filter(k -> dmdCode.equals(k.getString("dmd_code"))).collect(Collectors.toList());
                if (!list.isEmpty()) {
                    flag2 = "y".equals(list.get(0).getString("is_need_bind"));
                }
            }

            // is_auto_bind y makes getChangeLineLst keep the feeder bound and move it with the
            // lot, instead of unbinding it.
            if (flag1 && flag2) {
                b.setString("is_auto_bind", "y"); //自动绑定：是
            }
        });
    }

    /**
     * Sets the lot's target (_t) device, sub, position, position type and device model to its
     * current values, and its target line to new_pl_code. chpl_stat 0 marks it as placed.
     */
    private void upDsResult(DataRow params, DataRowImpl b) {
        // 放一下新的数据
        b.setObject("dev_code_t", b.getObject("dev_code"));
        b.setObject("sub_code_t", b.getObject("sub_code"));
        b.setObject("pos_code_t", b.getObject("pos_code"));
        b.setObject("pos_type_t", b.getObject("pos_type"));
        b.setObject("dmd_code_t", b.getObject("dmd_code"));

        // 更新新的生产线
        b.setObject("pl_code_t", params.getObject("new_pl_code"));
        b.setObject("chpl_stat", 0);
    }

    // 第五步，处理料位
    private void ckAnalyseProDsResult(DataRow params) {
        // First pass: for each lot, finds candidate locations in ds_mo_mtrl_loc and reserves one.
        // A lot with no candidate keeps chpl_stat 1 from the query.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsResult = row.getObject("ds_result", DataTable.class);
        if (dsResult.isEmpty()) {
            return;
        }
        dsResult.forEach(b -> {
            String afedDesc = "";
            // ds_spare has rows only when phase parameter mesp0090 is 1 and unbinding is
            // disallowed. Otherwise afedDesc stays "" and candidates are not filtered by feeder
            // description.
            DataTable dsSpare = row.getObject("ds_spare", DataTable.class);

            if (dsSpare.isNotEmpty() && b.existsAndNotEmpty("is_bind") && "y".equals(b.getString("is_bind")) && b.existsAndNotEmpty("feeder_code")) {
                List<DataRowImpl> list = dsSpare.stream().filter(k -> k.existsAndNotEmpty("spare_code") &&
                        k.getString("spare_code").equals(b.getString("feeder_code"))).collect(Collectors.toList());
                if (!list.isEmpty()) {
                    afedDesc = list.get(0).getString("fed_desc");
                }
            }
            // Sets row.ds_loc to this lot's candidates, matched by material code (and SKU if
            // is_use_sku), then narrowed by the bound feeder's description.
            ckAnalyseProDsLoc(params, b, afedDesc);
            List<DataRowImpl> dsLoc = row.getObject("ds_loc", List.class);

            // With no candidate, the lot's target fields keep the defaults from
            // getAnalyseProDsResult (chpl_stat 1, blank dmd_code_t).
            if (dsLoc.isEmpty()) {
                return;
            }

            ckAnalyseProDsLocDevPos(params, b);
        });
    }

    // 判断是否存在增加料待使用
    private void ckAnalyseProDsLocDevPos(DataRow params, DataRowImpl b) {
        // Chooses one candidate from ds_loc for lot b and records it in loc_lst. A candidate at
        // the lot's current device model, sub and position is preferred over any other.
        DataRow row = params.getObject("row", DataRow.class);
        List<DataRowImpl> dsLoc = row.getObject("ds_loc", List.class);

        // Fills dmd_code on each candidate from ds_dev first, because the same-position match
        // below compares device models.
        ckAnalyseSetDsLoc(params);

        String dmdCode = b.getString("dmd_code");
        String subCode = b.getString("sub_code");
        String posCode = b.getString("pos_code");
        // The match key is the concatenation of model, sub and position. For example, model D1,
        // sub S2 and position 05 give D1S205, and only a candidate with the same three values
        // matches.
        String temp = dmdCode + subCode + posCode;
        List<DataRowImpl> list = dsLoc.stream().filter(k -> (k.getString("dmd_code") + k.getString("sub_code") + k.getString("pos_code"))
                .equals(temp)).collect(Collectors.toList());
        // Without a same-position candidate, takes the first candidate not yet in loc_lst, meaning
        // not reserved by an earlier lot. If every candidate is taken, the last one is used
        // anyway, so two lots can share a location.
        if (list.isEmpty()) {
            // 判断是否在之前已经添加上了
            for (int i = 0; i < dsLoc.size(); i++) {// 循环再次判断新增否
                DataRow loc = dsLoc.get(i);
                // 判断已添加的料位信息
                DataTable locLst = getLocLst(params);
                // An empty loc_lst means nothing is reserved yet, so the first candidate is taken.
                if (locLst.isEmpty()) {
                    addLocLst(params, b, loc);
                    return;
                } else {
                    List<DataRowImpl> locLs = locLst.stream().filter(k -> (k.getString("dmd_code") + k.getString("sub_code") + k.getString("pos_code"))
                            .equals(loc.getString("dmd_code") + loc.getString("sub_code") + loc.getString("pos_code"))).collect(Collectors.toList());
                    if (locLs.isEmpty()) {
                        addLocLst(params, b, loc); // 新增一个
                        return;
                    } else {
                        // Reserved candidates are skipped until the last one, which is accepted
                        // even if already reserved. For candidates A, B and C with A and B
                        // reserved, C is chosen either way.
                        if (i == dsLoc.size() - 1) {
                            addLocLst(params, b, loc);// 新增
                            return;
                        } else {
                            continue;
                        }
                    }
                }
            }
        }
        // Reached only when a same-position candidate exists. The caller guarantees ds_loc is
        // non-empty, and the loop above returns on every path in that case.
        addLocLst(params, b, list.get(0));
    }

    //处理料位数据
    private void ckAnalyseSetDsLoc(DataRow params) {
        // Gives each candidate in ds_loc a dmd_code taken from ds_dev by dev_code.
        DataRow row = params.getObject("row", DataRow.class);
        List<DataRowImpl> dsLoc = row.getObject("ds_loc", List.class);
        if (dsLoc.isEmpty()) {
            return;
        }
        DataTable devHds = row.getObject("ds_dev", DataTable.class);
        // Candidates exist but no device row was loaded. This happens when every dev_code in
        // ds_mo_mtrl_loc is blank or "-". It throws bs.msg.2547 with the organization.
        if (devHds.isEmpty()) {
            String msg = messageHelper.getAsFormat("bs.msg.2547",
                    new Object[]{checkHelper.getColumnNameAndValue(params, "org_code")});
            throw new BusinessException(msg);
        }

        for (DataRowImpl dataRow : dsLoc) {
            // The first ds_dev row with the same dev_code gives the device model.
            List<DataRowImpl> dmd = devHds.stream().filter(b -> b.getString("dev_code").equals(dataRow.getString("dev_code"))).collect(Collectors.toList());
            if (dmd.isEmpty()) {
                DataRow temp = new DataRowImpl();
                temp.setObject("org_code", params.getObject("org_code"));
                temp.setObject("dev_code", dataRow.getString("dev_code"));
                String[] keyColumnCodes = new String[]{"org_code", "dev_code"};
                String message = checkHelper.getColumnUndefinedMsg(temp, keyColumnCodes);
                // The "-" placeholder device gets model "-" and is kept. Any other dev_code
                // missing from ds_dev throws the undefined-device message built from org_code and
                // dev_code.
                if ("-".equals(dataRow.getString("dev_code"))) {
                    dataRow.setObject("dmd_code", "-");
                    continue;
                } else {
                    throw new BusinessException(message);// 设备未定义
                }
            }
            String dmdCode = dmd.get(0).getString("dmd_code");
            dataRow.setObject("dmd_code", dmdCode);
        }
    }

    //添加到料位列表中，并回写目标料位数据
    private void addLocLst(DataRow params, DataRowImpl dsResult, DataRow dsLoc) {
        // Reserves the chosen location by adding a copy of its device, model, position and sub to
        // loc_lst, so later lots in ckAnalyseProDsLocDevPos try other candidates first.
        DataTable locLst = getLocLst(params);
        DataRowImpl temp = new DataRowImpl();
        locLst.add(temp);
        temp.addAll(dsLoc, new String[]{"dev_code", "dmd_code", "pos_code", "sub_code"});

        DataRow row1 = params.getObject("row", DataRow.class);
        DataTable dsDev = row1.getObject("ds_dev", DataTable.class);
        String dmdCode = "";
        // ckAnalyseSetDsLoc normally sets dmd_code on candidates already. The ds_dev lookup below
        // is used only when it is missing or empty.
        if (dsLoc.existsAndNotEmpty("dmd_code")) {
            // 如果有的话，就获取到设备了
            dmdCode = dsLoc.getString("dmd_code");
        } else {
            List<DataRowImpl> devs = dsDev.stream().filter(b -> b.getString("dev_code").equals(dsLoc.getString("dev_code"))).collect(Collectors.toList());
            dmdCode = devs.get(0).getString("dmd_code");
        }

        // Writes the chosen location into the lot's target fields. pos_type_t comes from the
        // location rather than from the lot.
        dsResult.setObject("dev_code_t", dsLoc.getObject("dev_code"));
        dsResult.setObject("sub_code_t", dsLoc.getObject("sub_code"));
        dsResult.setObject("pos_code_t", dsLoc.getObject("pos_code"));
        dsResult.setObject("pos_type_t", dsLoc.getObject("pos_type"));

        dsResult.setObject("pl_code_t", params.getObject("new_pl_code"));
        // chpl_stat 0 marks the lot as placed. Only placed lots are written to bs_mn_lpn and
        // counted by setBsMoMtrlLoc.
        dsResult.setObject("chpl_stat", 0);
        dsResult.setObject("dmd_code_t", dmdCode);
    }

    //获取loc，
    private DataTable getLocLst(DataRow params) {
        // Creates loc_lst on first use, so it builds up across all lots of one analysis run.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExists("loc_lst")) {
            row.setObject("loc_lst", new DataTable());
        }
        return row.getObject("loc_lst", DataTable.class);
    }


    // 处理料位数据
    // 判断当前是否存在增加料待使用
    private void ckAnalyseProDsLoc(DataRow params, DataRowImpl b, String afedDesc) {
        // Picks this lot's candidate locations from the caller's new material layout
        // (ds_mo_mtrl_loc) and stores them as row.ds_loc, replacing the previous lot's candidates.
        DataRow row = params.getObject("row", DataRow.class);

        DataTable dsMoMtrlLoc = params.getObject("ds_mo_mtrl_loc", DataTable.class);
        if (dsMoMtrlLoc.isEmpty()) {
            // With no new layout, every lot gets an empty candidate table and stays unplaced.
            row.setObject("ds_loc", new DataTable());
            return;
        }
        List<DataRowImpl> list = new ArrayList<>();
        row.setObject("ds_loc", list);

        // 按物料（及sku）匹配料位
        if ("y".equals(b.getString("is_use_sku"))) {
            String temp = b.getString("mtrl_code") + b.getString("sku_code");
            list = dsMoMtrlLoc.stream().filter(k -> (k.getString("mtrl_code") + k.getString("sku_code"))
                    .equals(temp)).collect(Collectors.toList());
        } else {
            String temp = b.getString("mtrl_code");
            list = dsMoMtrlLoc.stream().filter(k -> k.getString("mtrl_code").equals(temp)).collect(Collectors.toList());
        }
        // When the lot's bound feeder has a description, keeps candidates that have no fed_desc or
        // the same one. For a feeder described as X, candidates with X or none stay, and those
        // with another description are dropped.
        if (list != null && list.size() > 0 && StringUtils.isNotBlank(afedDesc)) {
            list = list.stream().filter(k -> k.notExistsOrIsEmpty("fed_desc") ||
                    (k.existsAndNotEmpty("fed_desc") &&
                            afedDesc.equals(k.getString("fed_desc")))).collect(Collectors.toList());
        }
        row.setObject("ds_loc", list);
    }


    //获取设备的数据
    private void getAnalyseProDsDev(DataRow params) {
        // Loads the device model and is_need_bind for each device used in the new layout, and
        // stores them as ds_dev.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMoMtrlLoc = params.getObject("ds_mo_mtrl_loc", DataTable.class);

        if (dsMoMtrlLoc.isEmpty()) {
            row.setObject("ds_dev", new DataTable());
            return;
        }

        List<String> devLst = new ArrayList<>();
        dsMoMtrlLoc.forEach(b -> {
            // Rows with an empty dev_code, the "-" placeholder, or a device already listed are
            // skipped, so each device is queried once.
            if (b.existsAndIsEmpty("dev_code")) {
                return;
            }
            String devCode = b.getString("dev_code");
            if ("-".equals(devCode)) {
                return;
            }
            if (devLst.contains(devCode)) {
                return;
            }

            devLst.add(devCode);
        });
        if (devLst.isEmpty()) {
            row.setObject("ds_dev", new DataTable());
            return;
        }

        // The left join keeps devices whose model has no bs_dev_md_smt row. is_need_bind is then
        // null, which ckAnalyseProDsResultTwo treats as not needing binding.
        String sql = "select a.dev_code,a.dmd_code,b.is_need_bind \n" +
                "from bs_dev a \n" +
                "left join bs_dev_md_smt b on a.org_code=b.org_code and a.dmd_code=b.dmd_code  \n" +
                "where a.dev_code in (:dev_lst) and a.org_code=:org_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("dev_lst", devLst);
        temp.setObject("org_code", params.getObject("org_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_dev", dts);
    }

    //获取检查的生产线信息
    private void getAnalyseProDsResult(DataRow params) {
        // Loads the order's lots with lpn_mp_stat 1, bound ones first, and sets default target
        // columns: chpl_stat 1, is_auto_bind n, blank dmd_code_t and pos_type_t 0. A lot counts as
        // unplaced until a later step sets chpl_stat 0.
        String sql = "select a.global_id,a.mn_inc,a.is_bind,a.feeder_code,a.pl_code_t,a.dev_code_t,a.sub_code_t,\n" +
                "a.pos_code_t,0 pos_type_t, 'n' is_auto_bind,'' dmd_code_t,1 chpl_stat, '' errmsg, \n" +
                " a.pl_code,a.dev_code,c.dmd_code,a.sub_code,a.pos_code,a.pos_type,a.sku_code,a.mtrl_code,b.is_led,\n" +
                "b.mtrl_name,b.mtrl_desc,b.munit,a.lpn_id,a.lpn,a.mtrl_spcl,a.dosage, a.is_main,a.main_code,\n" +
                "a.remain_qty,b.is_use_sku\n" +
                " from bs_mn_lpn a \n" +
                "left join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code = b.mtrl_code   \n" +
                " left join bs_dev c on a.org_code=c.org_code and a.dev_code = c.dev_code \n" +
                "where a.org_code=:org_code and a.mn_code=:mo_code  \n" +
                "and a.lpn_mp_stat= 1  order by a.is_bind desc";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        params.getObject("row", DataRow.class).setObject("ds_result", dts);

        // ds_result_old holds the rows as first loaded. upAddBsMnLpnData matches it by mn_inc to
        // fill the old_ columns of each bs_mn_lpn update. With no lots it is never set.
        if (dts.isNotEmpty()) {
            DataTable oldDts = new DataTable();
            dts.forEach(b -> {
                DataRowImpl copy = new DataRowImpl();
                copy.addAll(b);//保留原始数据
                oldDts.add(copy);
            });
            params.getObject("row", DataRow.class).setObject("ds_result_old", oldDts);
        }
    }

    //检查工单换生产线检查入参方法
    private void ckAnalyseProParams(DataRow params) {
        // 检查必填的接口入参
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "new_pl_code", "un_bind_flg", "ds_mo_mtrl_loc"}, 3);
        //check row
        if (params.notExists("row")) {
            // Creates row only if missing, so queryDsResult works both alone and when called from
            // checkChangeLine, which has already created it.
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    //二次检查，适用锡膏使用的方法
    private void checkAlCn(DataRow params) {
        // Counts lots whose target order (mn_code_t) is this order with lpn_mp_stat 6. Any count
        // above zero blocks the analysis with mes.msg.0262, which reports the count and the order.
        String sql = "select count(*) cn from bs_mn_lpn where org_code=:org_code and mn_code_t=:mo_code and lpn_mp_stat=:lpn_mp_stat";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        temp.setObject("lpn_mp_stat", 6); // 锡膏已经被使用
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        long cn = dataRow.getLong("cn");
        if (cn > 0) {
            String msg = messageHelper.getAsFormat("mes.msg.0262"
                    , new Object[]{cn, params.getString("mo_code")});
            throw new BusinessException(msg);
        }
    }

    //第一步，检查入参方法
    private void ckAlParams(DataRow params) {
        // Only organization and order are required. The row is created for later steps if the
        // caller did not send one.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3);
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    //检查保存接口是否可以执行的方法
    private void checkBeforeSaveSend(DataRow params) {
        // Bundles the order, SMT header and line rows loaded by checkBeforeSaveData with the
        // caller's tpos_table and error_table for smtPgmValidateService. source_type is fixed to
        // 2.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.addAll(row, new String[]{"bs_mo_row", "bs_mo_smt_row", "bs_pl_row"});
        temp.addAll(params, new String[]{"org_code", "tpos_table", "error_table"});
        temp.setInt("source_type", 2);


        smtPgmValidateService.checkBeforeSave(temp);
    }

    //检查保存需要的数据信息
    private void checkBeforeSaveData(DataRow params) {
        // 检查工单基本信息
        checkBeforeSaveMo( params);
        // 检查工单舞台信息
        checkBeforeSaveMoSmt( params);
        //检查生产线信息
        checkBeforeSavePl( params);
    }

    /**
     * Loads the new line (new_pl_code) with the phase-type status filter 2 and stores it as
     * bs_pl_row for checkBeforeSaveSend.
     */
    private void checkBeforeSavePl(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_pl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("new_pl_code"));
        in.setObject("_stat_values_in_phase_type", Collections.singletonList(2));
        in.setLong("check_type", 1 + 8 + 32);
        DataRow dataRow = checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("bs_pl_row", dataRow);
    }

    /**
     * Loads the order's SMT header and stores it as bs_mo_smt_row for checkBeforeSaveSend.
     */
    private void checkBeforeSaveMoSmt(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_smt");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1 + 8);

        DataRow dataRow = checkHelper.checkData(in);
        params.getObject("row", DataRow.class).setObject("bs_mo_smt_row", dataRow);
    }

    /**
     * Loads the order and stores it as bs_mo_row for checkBeforeSaveSend.
     */
    private void checkBeforeSaveMo(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1 + 8 + 2_251_799_813_685_248L);

        DataRow dataRow = checkHelper.checkData(in);

        params.getObject("row", DataRow.class).setObject("bs_mo_row", dataRow);
    }

    //检查保存方法的入参方法
    private void checkBeforeSaveParams(DataRow params) {
        // tpos_table is required together with the keys. error_table is checked separately at a
        // different level.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "new_pl_code", "tpos_table"}, 3);
        checkHelper.checkParams(params, new String[]{"error_table"}, 1);

        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }

    // 处理母锡膏与子锡膏的关系
    private void queryMesMoLpnMix(DataRow params) {
        // Loads the parent/child lot relations of this order (mes_mo_lpn_mix), so the save can
        // also move child lots whose parent is moved.
        DataRow row = params.getObject("row", DataRow.class);
        String sql = "select sub_lpn_id,sub_mn_inc,mn_inc from mes_mo_lpn_mix  where org_code=:org_code and mo_code=:mo_code ";
        DataRow t = new DataRowImpl();
        t.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = masterDaoHelper.select(sql, t);
        if (dts.isEmpty()) {
            return;
        }

        DataTable dsResult = row.getObject("ds_result", DataTable.class);
        if (dsResult.isEmpty()) {
            return;
        }

        // 判断是否是由母子关系的锡膏
        DataTable temps = BsUtils.commonKeys(dts, dsResult, "mn_inc", dts.get(0).getLong("mn_inc"));
        if (temps.isEmpty()) {
            return;
        }
        // Collects the child increments (sub_mn_inc) to fetch the child lots' current location
        // data.
        List<Long> ls = new ArrayList<>();
        temps.forEach(b -> {
            ls.add(b.getLong("sub_mn_inc"));
        });
        row.setObject("update_lpn_mns_inc", temps);

        // Child lots are read from bs_mn_lpn by mn_inc, restricted to this order.
        // saveChangeLineDsResult takes their old_ location values from these rows.
        sql = "select a.mn_inc,a.is_bind,a.feeder_code,a.pl_code_t, a.dev_code_t,a.sub_code_t,\n" +
                "a.pos_code_t,0 pos_type_t, 'n' is_auto_bind,'' dmd_code_t,\n" +
                " a.pl_code,a.dev_code,a.sub_code,a.pos_code,a.pos_type,a.sku_code,a.mtrl_code,\n" +
                "a.lpn_id,a.lpn,a.mtrl_spcl,a.dosage, a.is_main,a.main_code,a.remain_qty\n" +
                " from bs_mn_lpn a \n" +
                "where a.org_code=:org_code and a.mn_code=:mo_code and mn_inc in(:ls) ";
        t.clear();
        t.addAll(params, new String[]{"org_code", "mo_code"});
        t.setObject("ls", ls);
        DataTable dtsTemp = masterDaoHelper.select(sql, t);
        row.setObject("update_lpn_mns", dtsTemp);
    }

    //获取制令单进度
    private void getBsMoMtrlProgDts(DataRow params) {
        // Keeps every progress segment of the order. saveChangeLineMoUpProg closes the open ones
        // and saveChangeLineMoAddProg numbers the new one as their count plus one.
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        String sql = "select * from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
        DataTable dts = masterDaoHelper.select(sql, temp);
        params.getObject("row", DataRow.class).setObject("bs_mo_prog_dts", dts);
    }

    //获取料位物料的数据
    private void getBsMoMtrlLocMtrls(DataRow params) {
        // Distinct material codes of the new layout are looked up in bs_mo_mtrl. setBsMoMtrlLoc
        // needs the result to set nctl_ld. Nothing is stored when the layout is empty.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMoMtrlLoc = params.getObject("ds_mo_mtrl_loc", DataTable.class);
        if (dsMoMtrlLoc.isNotEmpty()) {
            // 生产线提供的新料位数据中，所有的，不重复的料号列表
            Set<String> mtrlCodeSet = dsMoMtrlLoc.stream().map(x -> {
                return x.getString("mtrl_code");
            }).collect(Collectors.toSet());
            // 转换成字符串列表
            List<String> mtrlCodeList = new ArrayList<>();
            mtrlCodeList.addAll(mtrlCodeSet);
            // 分段读取物料数据
            List<DataRow> bsMtrlRowList = getBsMtrlBatch(params.getString("org_code"), mtrlCodeList);
            // 存放起来
            row.setObject("ds_mo_mtrl_loc_mtrls", bsMtrlRowList);
        }
    }

    //批量获取料号列表的方法，每批500个
    private List<DataRow> getBsMtrlBatch(String orgCode, List<String> mtrlCodeList) {
        // Queries materials in IN lists of at most 500 codes and returns all rows found. An empty
        // code list runs no query and returns an empty list.
        List<DataRow> resultList = new ArrayList<>();
        String sql = "select org_code ,mtrl_code ,mtrl_name ,mtrl_desc ,mtrl_spcl \n" +
                " from bs_mtrl \n" +
                " where org_code =:org_code and mtrl_code in (:mtrl_code_list)";
        int segIndex = 0;
        List<String> tmpMtrlCodeList = new ArrayList<>();
        for (int i = 0; i < mtrlCodeList.size(); i++) {
            tmpMtrlCodeList.add(mtrlCodeList.get(i));
            segIndex++;
            // Sends a batch when it reaches 500 codes or at the last code. For example, 1200 codes
            // run as 500, 500 and 200.
            if (segIndex >= 500 || i >= (mtrlCodeList.size() - 1)) {
                DataRow p = DataRowImpl.create();
                p.setObject("org_code", orgCode);
                p.setObject("mtrl_code_list", tmpMtrlCodeList);
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    resultList.addAll(tmpTable.getRows());
                }
                tmpMtrlCodeList.clear();
                segIndex = 0;
            }
        }
        return resultList;
    }

    //获取绑定的数据信息
    private void getChangeLineLst(DataRow params) {
        // For each lot, decides first whether its feeder goes to the unbind list and then whether
        // it goes to the bind list. is_auto_bind decides which.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsResult = row.getObject("ds_result", DataTable.class);
        if (dsResult.isEmpty()) {
            return;
        }

        dsResult.forEach(b -> {
            // 解绑单子
            addUnBindFedLst(params, b);

            // 绑定单子
            addBindFedLst(params, b);
        });
    }

    //添加到绑定列表的方法
    private void addBindFedLst(DataRow params, DataRowImpl b) {
        // A feeder is kept bound only if the lot is bound, was marked is_auto_bind y, has a feeder
        // code, is not already in the unbind list, and is not already in the bind list.
        boolean flag1 = "y".equals(b.getString("is_bind"));//如果原来是绑定的
        boolean flag2 = "y".equals(b.getString("is_auto_bind"));//需要绑定的

        if (flag1 && flag2 && b.existsAndNotEmpty("feeder_code")) {
            // 添加之前，检查下，在之前的列表中，是否存在有了
            DataTable unBindFedLst = getUnBindFedLst(params);
            // Unbinding takes priority: a feeder already queued for unbinding by an earlier lot is
            // not also queued for binding.
            boolean flag3 = unFeedToUnBindFedLst(b, unBindFedLst);
            if (flag3) {
                DataTable bindFedLst = getBindFedLst(params);
                if (bindFedLst.isEmpty()) {
                    bindFedLst.add(b);
                    return;
                }
                List<DataRowImpl> list = bindFedLst.stream().filter(k -> b.getString("feeder_code").equals(k.getString("feeder_code"))).collect(Collectors.toList());
                if (list.isEmpty()) {
                    bindFedLst.add(b);
                }
            }
        }
    }

    //判断是否不在解绑列表中
    private boolean unFeedToUnBindFedLst(DataRowImpl b, DataTable unBindFedLst) {
        // Returns true when feederCode does not appear in the unbind list. An empty list always
        // gives true.
        if (unBindFedLst.isEmpty()) {
            return true;
        }
        List<DataRowImpl> list = unBindFedLst.stream().
                filter(k -> b.getString("feeder_code").equals(k.getString("feeder_code")
                )).collect(Collectors.toList());
        if (list.isEmpty()) {
            return true;
        }
        return false;
    }

    //获取绑定的列表的方法
    private DataTable getBindFedLst(DataRow params) {
        // Creates bind_fed_lst on first use. It collects feeders across all lots of one check run.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExists("bind_fed_lst")) {
            row.setObject("bind_fed_lst", new DataTable());
        }
        return row.getObject("bind_fed_lst", DataTable.class);
    }

    //判断是添加到解绑列表里面去
    private void addUnBindFedLst(DataRow params, DataRowImpl b) {
        // A bound lot with a feeder that was not marked for automatic binding must release its
        // feeder.
        boolean flag1 = "y".equals(b.getString("is_bind"));// 原来是否绑定
        boolean flag2 = "n".equals(b.getString("is_auto_bind"));// 此次是否适用自动绑定，如果是，不需要解绑

        if (flag1 && flag2 && b.existsAndNotEmpty("feeder_code")) {
            DataTable unBindFedlst = getUnBindFedLst(params);
            // Each feeder code is added once, even when several lots share it.
            if (unBindFedlst.isEmpty()) {
                unBindFedlst.add(b);
                return;
            }
            List<DataRowImpl> list = unBindFedlst.stream().
                    filter(k -> b.getString("feeder_code").equals(k.getString("feeder_code"))).collect(Collectors.toList());
            if (list.isEmpty()) {
                unBindFedlst.add(b);
            }
        }
    }

    //获取解绑列表的方法
    private DataTable getUnBindFedLst(DataRow params) {
        // Creates un_bind_fed_lst on first use. saveChangeLineUnBindFedLst unbinds each entry.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.notExists("un_bind_fed_lst")) {
            row.setObject("un_bind_fed_lst", new DataTable());
        }
        return row.getObject("un_bind_fed_lst", DataTable.class);
    }

    //检查控制
    private void checkChangeLineDsResult(DataRow params) {
        // Reuses the full analysis. Any lot left at chpl_stat 1 aborts the check with that lot's
        // err_msg. Only special lots can still be at 1, and those always have err_msg set.
        DataTable dsResult = queryDsResult(params);
        if (dsResult.isEmpty()) {
            return;
        }
        List<DataRowImpl> list = dsResult.stream().filter(b -> 1 == b.getInt("chpl_stat")).collect(Collectors.toList());
        if (list.isEmpty()) {
            // queryDsResult has already stored this table under row. This puts the returned table
            // there again for the later check and save steps.
            params.getObject("row", DataRow.class).setObject("ds_result", dsResult);//存放起来，后面方法直接使用
        } else {
            throw new BusinessException(list.get(0).getString("err_msg"));
        }

    }

    //获取原始料位的数据
    private void getClBsMtrlLocOld(DataRow params) {
        // Snapshot of the order's current locations. saveChangeLineBsMtrlLocOld copies it to the
        // backup table before saveChangeLineDelLoc deletes the originals.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        String sql = "select * from bs_mo_mtrlloc where org_code =:org_code and mo_code =:mo_code ";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("bs_mtrl_loc_old", dts);
    }

    //检查相关数据的方法
    private void checkChangeLineData(DataRow params) {
        // 检查制令单
        checkChangeLineMo( params);

        // 检查新的生产线信息
        checkChangeLinePl( params);

        // 检查原来的单据计划是否存在
        checkChangeLineSched( params);

        // 检查是否存在领料
        checkChangeLineMtrlLd(params);

        // 检查配备领料
        checkChangeLineProgWpMt( params);

        // 检查库存配送
        checkChangeLineMtrlLdPs( params);
    }

    //检查是否存在配送
    private void checkChangeLineMtrlLdPs(DataRow params) {
        // Any progress work-process row with wp_pstld_stat 1 or 2 and no tf_code blocks the change
        // with mes.msg.0379.
        String sql = "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_pstld_stat in (1,2)  and tf_code is null ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        if (masterDaoHelper.hasData(sql, temp)) {
            String msg = messageHelper.getAsFormat("mes.msg.0379", new Object[]{
                    temp.getString("mo_code")});
            throw new BusinessException(msg);
        }
    }

    //检查制令是否存在配备
    private void checkChangeLineProgWpMt(DataRow params) {
        // Any progress work-process row with wp_mtld_stat 1 or 2 and no tf_code blocks the change
        // with mes.msg.0378.
        String sql = "select 1 from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and wp_mtld_stat in (1,2)  and tf_code is null  ";//配备
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        if (masterDaoHelper.hasData(sql, temp)) {
            String msg = messageHelper.getAsFormat("mes.msg.0378", new Object[]{
                    temp.getString("mo_code")});
            throw new BusinessException(msg);
        }
    }

    //检查是否存在已领料
    private void checkChangeLineMtrlLd(DataRow params) {
        // Any material pick (mes_mo_mtrl_ld) with ld_stat 1 for this order blocks the change with
        // mes.msg.0377.
        String sql = "select 1 from mes_mo_mtrl_ld where org_code=:org_code and mo_code=:mo_code and ld_stat=1";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        if (masterDaoHelper.hasData(sql, temp)) {
            String msg = messageHelper.getAsFormat("mes.msg.0377", new Object[]{
                    temp.getString("mo_code")});
            throw new BusinessException(msg);
        }
    }

    //检查生产线计划信息
    private void checkChangeLineSched(DataRow params) {
        // Relies on mo_hd from checkChangeLineMo, which checkChangeLineData runs first. The
        // schedule row becomes sched_hd, which the save updates and the log compares against.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_sched");
        in.setObject("org_code", moHd.getObject("org_code"));
        in.setObject("mo_code", moHd.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        row.setObject("sched_hd", dataRow);
    }

    //检查生产线
    private void checkChangeLinePl(DataRow params) {
        // check_type 0 lets this method handle a missing line itself with smt.msg.0925 instead of
        // the generic check error.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_pl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("new_pl_code"));
        in.setLong("check_type", 0);
        DataRow dataRow = checkHelper.checkData(in);
        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("smt.msg.0925", new Object[]{
                    params.getString("new_pl_code"), params.getString("org_code")});
            throw new BusinessException(msg);
        }

        // 判断生产线的工序，在不在制令单的工序中
        if (!StringUtils.equals(moHd.getString("phase_code"), dataRow.getString("phase_code"))) {
            String msg = messageHelper.getAsFormat("smt.msg.0926", new Object[]{
                    params.getString("new_pl_code"), dataRow.getString("phase_code")});
            throw new BusinessException(msg);
        }
        // pl_hd supplies the new team (pt_code) for saveChangeLineMoPaused and
        // saveChangeLineBindFedLst.
        row.setObject("pl_hd", dataRow);
    }

    /**
     * Loads the phase of mo_hd's phase_code and stores it as phase_hd. A missing phase throws
     * bs.msg.2509 with the order, phase and organization.
     */
    private void checkChangeLinePhase(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("phase_code", moHd.getObject("phase_code"));
        in.setLong("check_type", 0);
        DataRow dataRow = checkHelper.checkData(in);
        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("bs.msg.2509", new Object[]{
                    moHd.getObject("mo_code"), moHd.getObject("phase_code"), moHd.getObject("org_code")
            });
            throw new BusinessException(msg);
        }
        row.setObject("phase_hd", dataRow);
    }

    //检查制令单的基本信息
    private void checkChangeLineMo(DataRow params) {
        // Runs four lookups, reusing one parameter row and clearing it between them: order
        // existence, the order's phase, the order in status 1 or 5, and its SMT header.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setString("model_code", "bs_mo");
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setLong("check_type", 1);

        DataRow tempDataRow = checkHelper.checkData(temp);

        //检查工序
        temp.clear();
        temp.setString("model_code", "bs_phase");
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("phase_code", tempDataRow.getObject("phase_code"));
        temp.setLong("check_type", 0);
        // check_type 0 with a null check here, so a missing phase reports bs.msg.2509 naming the
        // order and phase.
        DataRow phaseData = checkHelper.checkData(temp);
        if (null == phaseData) {
            String msg = messageHelper.getAsFormat("bs.msg.2509", new Object[]{
                    tempDataRow.getObject("mo_code"), tempDataRow.getObject("phase_code"), tempDataRow.getObject("org_code")
            });
            throw new BusinessException(msg);
        }
        row.setObject("phase_hd", phaseData);

        // 检查返回的制令单的状态
        temp.clear();
        temp.setString("model_code", "bs_mo");
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        // The order must be in status 1 or 5. saveChangeLineMoPaused later treats status 5 as
        // paused.
        temp.setObject("_stat_values_in_mo_stat", Arrays.asList(1, 5));//制令单状态
        temp.setLong("check_type", 1 + 8 + 32 + 33_554_432 + 2_251_799_813_685_248L);

        DataRow dataRow = checkHelper.checkData(temp);


        // 校验锡膏舞台表数据
        temp.clear();
        temp.setString("model_code", "bs_mo_smt");
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setLong("check_type", 1);

        DataRow smtMoHd = checkHelper.checkData(temp);

        // mo_hd is the row from the status-filtered lookup. checkChangeLinePl and
        // checkChangeLineSched read it, so this method must run before them.
        row.setObject("mo_hd", dataRow);
        row.setObject("smt_mo_hd", smtMoHd);
    }

    //检查入参方法
    private void checkChangeLineParams(DataRow params) {
        // All seven inputs are required, including std_cy and remark, which the save writes to the
        // schedule, the progress table and the log.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "new_pl_code", "ds_mo_mtrl_loc", "un_bind_flg", "std_cy", "remark"}, 3);
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }


    //保存log表
    private void saveChangeLineLog(DataRow params) {
        // Writes one general log entry for the order, with the remark. log_data is added only when
        // saveChangeLineMoPaused stored bs_mo_log, which happens when the order was paused.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        if (row.existsAndNotEmpty("bs_mo_log")) {
            DataRow moLog = row.getObject("bs_mo_log", DataRow.class);
            logParams.setObject("log_data", moLog);
        }
        logParams.setObject("doc_code", params.getObject("mo_code"));
        logParams.setObject("remark", params.getObject("remark"));
        masterDaoHelper.insertImsLog(logParams);
    }

    //保存4个表中数据
    private void saveChangeLineMo(DataRow params) {
        // 保存制令单的信息
        saveChangeLineMoPaused(params);
        // 保存制令单计划的数据
        saveChangeLineMoSched(params);
        // 更新进度
        saveChangeLineMoUpProg(params);
        // 同步制令工序
        disBsSaveChangeTpForMo(params);
        // 新增进度数据
        saveChangeLineMoAddProg(params);
        // Runs last in this group, because it reloads the schedule to compare pbdate and pedate
        // with the values before the update.
        saveChangeLineMoLog(params);
    }

    //功能：生产线工序变化的情况下，自动更新到 bs_mo 工序上
    private void disBsSaveChangeTpForMo(DataRow params) {
        // 判断有没有参数
        if (params.notExistsOrIsEmpty("org_code") || params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("new_tp_code") || params.notExistsOrIsEmpty("tp_code")) {
            // Skips unless organization, order and both route codes are present.
            return;
        }
        // 判断生产线工序有没有变化
        if (!(params.getString("tp_code").equals(params.getString("new_tp_code")))) {
            // 生产线工序有变化
            // 更新制令单工序的值
            DataRow temp = new DataRowImpl();
            // Only the changed-route case reaches this. The order's route is updated first, then
            // the last progress segment is moved to the new line.
            temp.addAll(params, new String[]{"org_code", "mo_code", "new_tp_code"});
            bsMoService.bsSaveChangeTpForMoFor(temp);
            // 查询最后一段进度
            String sql = "select pl_code,std_cy,seq from bs_mo_prog where org_code=:org_code and mo_code=:mo_code order by seq desc ";
            DataRow t = new DataRowImpl();
            t.setObject("org_code", params.getObject("org_code"));
            t.setObject("mo_code", params.getObject("mo_code"));
            DataTable dts = masterDaoHelper.select(sql, t);
            // 空不再处理
            if (dts.isEmpty()) {
                return;
            }
            // 将这段进度的生产线和节拍改为选择的生产线和节拍
            DataRow dataRow = dts.get(0);
            // 更换
            DataRow up = new DataRowImpl();
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_seq", dataRow.getObject("seq"));
            // 原生产线和节拍
            up.setObject("old_pl_code", dataRow.getObject("pl_code"));
            up.setObject("old_std_cy", dataRow.getObject("std_cy"));
            // 新的生产线和节拍
            up.setObject("pl_code", params.getObject("new_pl_code"));
            up.setObject("std_cy", params.getObject("std_cy"));
            // 执行
            masterDaoHelper.updateTable("bs_mo_prog", up);
        }
    }


    //制令单更改生产线 log日志
    private void saveChangeLineMoLog(DataRow params) {
        // Builds one document log (event EVT_MES00026) with one section per changed table:
        // bs_mo_sched, bs_mo_smt and bs_mo.
        DataRow row = params.getObject("row", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00026");//更换生产线
        bsLogDto.getBody().setObject("doc_code", params.getObject("mo_code"));

        bsLogDto.getBody().setObject("doc_src_type", 3);
        bsLogDto.getBody().setObject("remark", params.getObject("remark"));
        // Reloads the schedule after saveChangeLineMoSched, so the date comparisons below see the
        // stored values.
        DataRow sched = queryBsMoSched(params);

        // sched
        if (row.existsAndNotEmpty("bs_mo_sched_log")) {
            DataRow schedHd = row.getObject("sched_hd", DataRow.class);
            DataRow bsMoSchedLog = row.getObject("bs_mo_sched_log", DataRow.class);
            DataRow otherRow = null;
            // otherRow is created at most once, on the first difference, so every schedule change
            // goes into a single bs_mo_sched section.
            if (bsMoSchedLog.existsAndNotEmpty("old_std_cy") && NumberUtils.notEqual(bsMoSchedLog.getNumeric("old_std_cy"), bsMoSchedLog.getNumeric("std_cy"))) {
                if (null == otherRow) {
                    otherRow = bsLogDto.add("bs_mo_sched");
                }
                otherRow.addAll(bsMoSchedLog, new String[]{"old_std_cy", "std_cy"});
            }
            if (!bsMoSchedLog.getString("old_pl_code").equals(bsMoSchedLog.getString("pl_code"))) {
                if (null == otherRow) {
                    otherRow = bsLogDto.add("bs_mo_sched");
                }
                otherRow.addAll(bsMoSchedLog, new String[]{"old_pl_code", "pl_code"});
            }
            // Dates are compared in epoch milliseconds. saveChangeLineMoSched sets pbdate to the
            // server time, so pbdate normally differs from sched_hd.
            long pbdate1 = schedHd.getDate("pbdate").getTime();
            long pbdate2 = sched.getDate("pbdate").getTime();
            if (pbdate1 != pbdate2) {
                if (null == otherRow) {
                    otherRow = bsLogDto.add("bs_mo_sched");
                }
                otherRow.setObject("old_pbdate", schedHd.getDate("pbdate"));
                otherRow.setObject("pbdate", sched.getDate("pbdate"));
            }
            long pedate1 = schedHd.getDate("pedate").getTime();
            long pedate2 = sched.getDate("pedate").getTime();
            if (pedate1 != pedate2) {
                if (null == otherRow) {
                    otherRow = bsLogDto.add("bs_mo_sched");
                }
                otherRow.setObject("old_pedate", schedHd.getDate("pedate"));
                otherRow.setObject("pedate", sched.getDate("pedate"));
            }
        }

        // smt
        if (row.existsAndNotEmpty("bs_mo_smt_up")) {
            // bs_mo_smt_up holds only the fields disMoSmt found different, so each
            // existsAndNotEmpty test adds just the changed old/new pairs.
            DataRow bsMoSmtUp = row.getObject("bs_mo_smt_up", DataRow.class);
            DataRow otherRow = bsLogDto.add("bs_mo_smt");
            if (bsMoSmtUp.existsAndNotEmpty("joined_board")) {
                otherRow.addAll(bsMoSmtUp, new String[]{"old_joined_board", "joined_board"});
            }
            if (bsMoSmtUp.existsAndNotEmpty("t_qty_type")) {
                otherRow.addAll(bsMoSmtUp, new String[]{"old_t_qty_type", "t_qty_type"});
            }
            if (bsMoSmtUp.existsAndNotEmpty("twoway_whole_type")) {
                otherRow.addAll(bsMoSmtUp, new String[]{"old_twoway_whole_type", "twoway_whole_type"});
            }
            if (bsMoSmtUp.existsAndNotEmpty("lbstat_type")) {
                otherRow.addAll(bsMoSmtUp, new String[]{"old_lbstat_type", "lbstat_type"});
            }
        }

        // mo
        if (row.existsAndNotEmpty("bs_mo_pt_log")) {
            // bs_mo_pt_log is the same row object as the bs_mo update. pt_code is present only
            // when the team changed.
            DataRow bsMoPtLog = row.getObject("bs_mo_pt_log", DataRow.class);
            DataRow otherRow = bsLogDto.add("bs_mo");
            if (bsMoPtLog.existsAndNotEmpty("pt_code")) {
                otherRow.addAll(bsMoPtLog, new String[]{"old_pt_code", "pt_code"});
            }
        }
        // A single insert for the whole document log, after all sections are added.
        bsService.insertBsDocLog(bsLogDto);
    }

    //获取制令单计划
    private DataRow queryBsMoSched(DataRow params) {
        // check_type 1 makes checkHelper return the schedule row.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_sched");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setLong("check_type", 1);
        return checkHelper.checkData(in);
    }

    //根据情况，是否需要添加新的进度表信息
    private void saveChangeLineMoAddProg(DataRow params) {
        // A new progress segment is added only when both route codes are present and equal. A
        // changed route is handled by disBsSaveChangeTpForMo instead.
        if (params.notExistsOrIsEmpty("new_tp_code") || params.notExistsOrIsEmpty("tp_code")) {
            return;
        }

        if (!params.getString("tp_code").equals(params.getString("new_tp_code"))) {
            return;
        }
        DataRow row = params.getObject("row", DataRow.class);
        DataRow smtMoHd = row.getObject("smt_mo_hd", DataRow.class);

        DataTable bsMoProgDts = row.getObject("bs_mo_prog_dts", DataTable.class);
        // seq is the number of segments loaded during the check plus one. For example, two
        // existing segments give seq 3.
        long seq = bsMoProgDts.size() + 1;
        DataRow t = new DataRowImpl();
        // The a-prefixed copy of the order, seq and BOM side is passed to bsService.bsCrtMoPrewk
        // after the insert.
        t.setObject("aorg_code", smtMoHd.getObject("org_code"));
        t.setObject("amo_code", smtMoHd.getObject("mo_code"));
        t.setObject("aseq", seq);
        t.setObject("abom_side", smtMoHd.getObject("bom_side"));

        DataRow add = new DataRowImpl();

        add.setObject("org_code", params.getObject("org_code"));
        add.setObject("mo_code", params.getObject("mo_code"));
        add.setObject("seq", seq);
        add.setObject("pl_code", params.getObject("new_pl_code"));
        add.setObject("std_cy", params.getObject("std_cy"));
        // The new segment starts with every quantity at zero on the new line and cycle time.
        add.setObject("t_qty", BigDecimal.ZERO);
        add.setObject("top_t_qty", BigDecimal.ZERO);
        add.setObject("bot_t_qty", BigDecimal.ZERO);
        add.setObject("one_t_qty", BigDecimal.ZERO);
        add.setObject("two_t_qty", BigDecimal.ZERO);
        add.setObject("scrap_qty", BigDecimal.ZERO);
        add.setObject("ld_dpart", BigDecimal.ZERO);
        add.setObject("od_t_qty", BigDecimal.ZERO);
        add.setObject("od_top_t_qty", BigDecimal.ZERO);
        add.setObject("od_bot_t_qty", BigDecimal.ZERO);
        add.setObject("od_one_t_qty", BigDecimal.ZERO);
        add.setObject("od_two_t_qty", BigDecimal.ZERO);
        masterDaoHelper.insertTable("bs_mo_prog", add);

        bsService.bsCrtMoPrewk(t);

    }

    //强制结束上一个进度数据
    private void saveChangeLineMoUpProg(DataRow params) {
        // Closes open progress segments before saveChangeLineMoAddProg starts a new one. It runs
        // only when both route codes are present and equal.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable bsMoProgDts = row.getObject("bs_mo_prog_dts", DataTable.class);
        if (bsMoProgDts.isEmpty()) {
            return;
        }
        if (params.notExistsOrIsEmpty("new_tp_code") || params.notExistsOrIsEmpty("tp_code")) {
            return;
        }
        if (!params.getString("tp_code").equals(params.getString("new_tp_code"))) {
            return;
        }

        DataTable ups = new DataTable();

        // A segment counts as open when tf_code is empty or "-". Each such segment gets tf_code
        // "-", the current user and the server time.
        List<DataRowImpl> list = bsMoProgDts.stream().filter(b
                -> b.notExistsOrIsEmpty("tf_code") || "-".equals(b.getString("tf_code"))).collect(Collectors.toList());
        if (!list.isEmpty()) {
            for (DataRowImpl dataRow : list) {
                DataRowImpl up = new DataRowImpl();
                ups.add(up);
                up.setObject("old_org_code", dataRow.getObject("org_code"));
                up.setObject("old_mo_code", dataRow.getObject("mo_code"));
                up.setObject("old_seq", dataRow.getObject("seq"));
                up.setObject("old_tf_user", dataRow.getObject("tf_user"));
                up.setObject("tf_user", requestHelper.getUser().getUserCode());

                up.setObject("tf_date", masterDaoHelper.getServerDateTime());
                up.setObject("old_tf_code", dataRow.getObject("tf_code"));
                up.setObject("tf_code", "-");
            }

        }
        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("bs_mo_prog", ups.getRows());
        }
    }

    //更新制令单计划的数据
    private void saveChangeLineMoSched(DataRow params) {
        // Moves the schedule to the new line and std_cy, and sets pbdate to the server time. The
        // previous pbdate stays in sched_hd for the log.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow schedHd = row.getObject("sched_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", schedHd.getObject("org_code"));
        up.setObject("old_mo_code", schedHd.getObject("mo_code"));
        // 回写生产线
        up.setObject("old_pl_code", schedHd.getObject("pl_code"));
        up.setObject("pl_code", params.getObject("new_pl_code"));
        // 回写节拍
        up.setObject("old_std_cy", schedHd.getObject("std_cy"));
        up.setObject("std_cy", params.getObject("std_cy"));
        // 回写时间
        up.setObject("pbdate", masterDaoHelper.getServerDateTime());
        // up is also kept as bs_mo_sched_log. saveChangeLineMoLog reads its old_ and new pairs.
        masterDaoHelper.updateTable("bs_mo_sched", up);

        // 存放起来，用于写日志
        row.setObject("bs_mo_sched_log", up);
    }


    //保存制令单 pause数据
    private void saveChangeLineMoPaused(DataRow params) {
        // Builds one bs_mo update that can carry both the paused flag and a team change. It writes
        // the update only when at least one applies.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        boolean f = false;
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", moHd.getObject("org_code"));
        up.setObject("old_mo_code", moHd.getObject("mo_code"));
        // Status 5 sets have_paused to y, and the row is kept as bs_mo_log for saveChangeLineLog.
        if (5 == moHd.getInt("mo_stat")) { //如果制令单的状态，在生产暂停中，则需要更新 制令单的have_paused字段
            up.setObject("old_have_paused", moHd.getObject("have_paused"));
            up.setObject("have_paused", "y");
            row.setObject("bs_mo_log", up);
            f = true;
        }

        // The team moves to the new line's pt_code when it differs. StringUtils.equals treats two
        // nulls as equal.
        if (row.existsAndNotEmpty("pl_hd")) { //如果生产线的班组和之前的班组不一样，需要调整班组信息
            DataRow pl = row.getObject("pl_hd", DataRow.class);
            String ptCodeNew = pl.getString("pt_code");
            String ptCode = moHd.getString("pt_code");
            if (!StringUtils.equals(ptCode, ptCodeNew)) {
                up.setObject("old_pt_code", ptCode);
                up.setObject("pt_code", ptCodeNew);
                row.setObject("bs_mo_pt_log", up);
                f = true;
            }
        }
        //回写制令单
        if (f) {
            // One update covers both changes. An order that is not paused and keeps its team is
            // not written.
            masterDaoHelper.updateTable("bs_mo", up);
        }

        //锡膏舞台数据回写数据
        if (row.existsAndNotEmpty("bs_mo_smt_up")) {
            DataRow bsMoSmtUp = row.getObject("bs_mo_smt_up", DataRow.class);
            masterDaoHelper.updateTable("bs_mo_smt", bsMoSmtUp);
        }
    }


    //启用wms时，需要删除wms_hand_alarm的数据
    private void saveChangeLineAlarm(DataRow params) {
        // Hand alarms for the order are deleted only when WMS is enabled.
        if (grantHelper.enableWms()) {
            DataRow temp = new DataRowImpl();
            temp.addAll(params, new String[]{"org_code", "mo_code"});
            String del = " delete from wms_hand_alarm where org_code=:org_code and mo_code=:mo_code ";
            masterDaoHelper.update(del, temp);
        }
    }


    //保存lpn的数据
    private void saveChangeLineDsResult(DataRow params) {
        // Writes each placed lot's new line, device, sub, position and dosage to bs_mn_lpn, then
        // applies the same move to child lots of moved parents.
        DataTable dsMoMtrlLoc = params.getObject("ds_mo_mtrl_loc", DataTable.class);
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsResult = row.getObject("ds_result", DataTable.class);
        if (dsResult.isEmpty()) {
            return;
        }

        // Lots exist but the new layout is empty, so no dosage can be found. smt.msg.0927 is
        // thrown.
        if (dsMoMtrlLoc.isEmpty()) {
            String msg = messageHelper.getAsFormat("smt.msg.0927"
                    , new Object[]{params.getString("mo_code")});
            throw new BusinessException(msg);
        }

        DataTable ups = new DataTable();
        dsResult.forEach(b -> {
            // Unplaced lots (chpl_stat 1) are skipped. After a successful checkChangeLine every
            // lot is placed.
            if (1 == b.getInt("chpl_stat")) {
                return;
            }
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            // 更新pl
            upAddBsMnLpnData(params, dsMoMtrlLoc, b, up);
        });
        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("bs_mn_lpn", ups.getRows());
        }

        // 更新之前的数据
        if (!row.notExistsOrIsEmpty("update_lpn_mns")
                && !row.notExistsOrIsEmpty("update_lpn_mns_inc")) {
            DataTable lpnMns = row.getObject("update_lpn_mns", DataTable.class);// 子锡膏数据
            DataTable lpnMnsInc = row.getObject("update_lpn_mns_inc", DataTable.class);// 母子锡膏关系
            DataTable ds = BsUtils.commonKeys(dsResult, lpnMnsInc, "mn_inc", dsResult.get(0).getLong("mn_inc"));
            if (ds.isEmpty()) {
                return;
            }

            ups.clear();
            ds.forEach(b -> {
                DataRowImpl up = new DataRowImpl();
                ups.add(up);
                upAddBsMnLpnDataDsMix(params, dsMoMtrlLoc, b, up);
            });
            if (ups.isNotEmpty()) {

                // Expands each parent update into one copy per child relation, with old_mn_inc
                // replaced by the child's increment. For example, parent 10 with children 11 and
                // 12 gives two rows that share the parent's new location.
                DataTable tempUps = new DataTable();
                ups.forEach(b -> {
                    long oldMnInc = b.getLong("old_mn_inc");
                    List<DataRowImpl> list = lpnMnsInc.stream().filter(k -> k.getLong("mn_inc") == oldMnInc).collect(Collectors.toList());
                    if (!list.isEmpty()) {
                        list.forEach(k -> {
                            DataRowImpl up = new DataRowImpl();
                            tempUps.add(up);
                            up.addAll(b);
                            up.setLong("old_mn_inc", k.getLong("sub_mn_inc"));
                        });
                    }
                });

                if (tempUps.isEmpty()) {
                    return;
                }
                // Child lots get old_mn_inc equal to their own mn_inc, so commonKeys can match
                // them to the expanded updates on old_mn_inc.
                lpnMns.forEach(b -> b.setObject("old_mn_inc", b.getObject("mn_inc")));
                DataTable ts = BsUtils.commonKeys(tempUps, lpnMns, "old_mn_inc", tempUps.get(0).getLong("old_mn_inc"));
                if (ts.isEmpty()) {
                    return;
                }
                // The old_ location and dosage values are replaced with the child's own current
                // values, so each update describes the child's real move.
                ts.forEach(b -> {
                    long oldMnInc = b.getLong("old_mn_inc");
                    List<DataRowImpl> incs = lpnMns.stream().filter(k -> oldMnInc == k.getLong("mn_inc")).collect(Collectors.toList());
                    if (incs.isEmpty()) {
                        return;
                    }
                    DataRowImpl t = incs.get(0);
                    b.setObject("old_pl_code", t.getObject("pl_code"));
                    b.setObject("old_dev_code", t.getObject("dev_code"));
                    b.setObject("old_sub_code", t.getObject("sub_code"));
                    b.setObject("old_pos_code", t.getObject("pos_code"));
                    b.setObject("old_pos_type", t.getObject("pos_type"));
                    b.setObject("old_dosage", t.getObject("dosage"));
                });
                masterDaoHelper.updateTable("bs_mn_lpn", ts.getRows());
            }
        }

    }

    //更新母子锡膏数据
    private void upAddBsMnLpnDataDsMix(DataRow params, DataTable dsMoMtrlLoc, DataRowImpl b, DataRowImpl up) {

        // Builds the update for lot b, taking old values from b and new values from its _t target
        // fields.
        up.setObject("old_mn_inc", b.getObject("mn_inc"));
        up.setObject("old_pl_code", b.getObject("pl_code"));
        up.setObject("pl_code", params.getObject("new_pl_code"));
        up.setObject("old_dev_code", b.getObject("dev_code"));
        up.setObject("dev_code", b.getObject("dev_code_t"));
        up.setObject("old_sub_code", b.getObject("sub_code"));
        up.setObject("sub_code", b.getObject("sub_code_t"));
        up.setObject("old_pos_code", b.getObject("pos_code"));
        up.setObject("pos_code", b.getObject("pos_code_t"));
        up.setObject("old_pos_type", b.getObject("pos_type"));
        up.setObject("pos_type", b.getObject("pos_type_t"));

        // The key is material, target device and target position concatenated. M1, D2 and 07 match
        // only layout rows whose values concatenate to M1D207. No match throws smt.msg.0927.
        String temps = b.getString("mtrl_code") + b.getString("dev_code_t") + b.getString("pos_code_t");
        List<DataRowImpl> list = dsMoMtrlLoc.stream().filter(k -> temps.equals(k.getString("mtrl_code")
                + k.getString("dev_code") + k.getString("pos_code"))).collect(Collectors.toList());
        if (list.isEmpty()) {
            String msg = messageHelper.getAsFormat("smt.msg.0927"
                    , new Object[]{params.getString("mo_code")});
            throw new BusinessException(msg);
        }
        // New dosage comes from the first matching layout row.
        up.setObject("old_dosage", b.getObject("dosage"));
        up.setObject("dosage", list.get(0).getObject("dosage"));

        // 更新log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00026");//更换生产线


        DataRow row15 = params.getObject("row", DataRow.class);
        DataTable lpnMns = row15.getObject("update_lpn_mns", DataTable.class);// 子锡膏数据
        DataTable lpnMnsInc = row15.getObject("update_lpn_mns_inc", DataTable.class);//子母锡膏之间的关系
        // When child lots exist, writes one log per child found, with old_mn_inc set to the
        // child's mn_inc. Otherwise writes one log for b itself.
        if (lpnMns.isNotEmpty()) {
            long mnInc = b.getLong("mn_inc");
            List<DataRowImpl> l1 = lpnMnsInc.stream().filter(k -> k.getLong("mn_inc") == mnInc).collect(Collectors.toList());
            if (!l1.isEmpty()) {
                l1.forEach(k -> {
                    long subMnInc = k.getLong("sub_mn_inc");
                    List<DataRowImpl> l2 = lpnMns.stream().filter(p -> p.getLong("mn_inc") == subMnInc).collect(Collectors.toList());
                    if (l2.isEmpty()) {
                        return;
                    }
                    DataRow j = l2.get(0);
                    BsLogDto bsLogDtot = new BsLogDto();
                    bsLogDtot.getBody().setObject("org_code", params.getObject("org_code"));
                    bsLogDtot.getBody().setObject("evt_code", "EVT_MES00026");//更换生产线

                    bsLogDtot.getBody().setObject("lpn", j.getObject("lpn"));
                    bsLogDtot.getBody().setObject("lpn_id", j.getObject("lpn_id"));
                    bsLogDtot.getBody().setObject("mtrl_code", j.getObject("mtrl_code"));
                    bsLogDtot.getBody().setObject("mo_code", params.getObject("mo_code"));
                    DataRow otherRow1 = bsLogDtot.add("bs_mn_lpn");
                    DataRow upt = new DataRowImpl();
                    upt.addAll(up);
                    upt.setObject("old_mn_inc", j.getObject("mn_inc"));
                    otherRow1.addAll(upt);
                    bsService.insertBsLog(bsLogDtot);
                });
            }

        } else {
            bsLogDto.getBody().setObject("lpn", b.getObject("lpn"));
            bsLogDto.getBody().setObject("lpn_id", b.getObject("lpn_id"));
            bsLogDto.getBody().setObject("mtrl_code", b.getObject("mtrl_code"));
            bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));
            DataRow otherRow = bsLogDto.add("bs_mn_lpn");
            otherRow.addAll(up);
            bsService.insertBsLog(bsLogDto);
        }
    }

    //更新单个数据
    private void upAddBsMnLpnData(DataRow params, DataTable dsMoMtrlLoc, DataRowImpl b, DataRowImpl up) {
        // Old values come from the ds_result_old row with the same mn_inc, and new values from b's
        // target (_t) fields.
        DataRow row = params.getObject("row", DataRow.class);


        DataRowImpl j = null;
        if (row.exists("ds_result_old")) {
            DataTable dsResultOld = row.getObject("ds_result_old", DataTable.class);// 旧数据

            List<DataRowImpl> ls = dsResultOld.stream().filter(k -> b.getObject("mn_inc").equals(k.getObject("mn_inc"))).collect(Collectors.toList()); // 锡膏对应的数据
            j = ls.get(0);
        }
        up.setObject("old_mn_inc", j.getObject("mn_inc"));
        up.setObject("old_pl_code", j.getObject("pl_code"));
        up.setObject("pl_code", params.getObject("new_pl_code"));
        up.setObject("old_dev_code", j.getObject("dev_code"));
        up.setObject("dev_code", b.getObject("dev_code_t"));
        up.setObject("old_sub_code", j.getObject("sub_code"));
        up.setObject("sub_code", b.getObject("sub_code_t"));
        up.setObject("old_pos_code", j.getObject("pos_code"));
        up.setObject("pos_code", b.getObject("pos_code_t"));
        up.setObject("old_pos_type", j.getObject("pos_type"));
        up.setObject("pos_type", b.getObject("pos_type_t"));

        // Same dosage lookup as the child pass: material, target device and target position must
        // match a row of the new layout, or smt.msg.0927 is thrown.
        String temps = b.getString("mtrl_code") + b.getString("dev_code_t") + b.getString("pos_code_t");
        List<DataRowImpl> list = dsMoMtrlLoc.stream().filter(k -> temps.equals(k.getString("mtrl_code")
                + k.getString("dev_code") + k.getString("pos_code"))).collect(Collectors.toList());
        if (list.isEmpty()) {
            String msg = messageHelper.getAsFormat("smt.msg.0927"
                    , new Object[]{params.getString("mo_code")});
            throw new BusinessException(msg);
        }
        up.setObject("old_dosage", b.getObject("dosage"));
        up.setObject("dosage", list.get(0).getObject("dosage"));

        // 更新log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00026");//更换生产线
        bsLogDto.getBody().setObject("lpn", b.getObject("lpn"));
        bsLogDto.getBody().setObject("lpn_id", b.getObject("lpn_id"));
        bsLogDto.getBody().setObject("mtrl_code", b.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("mo_code", params.getObject("mo_code"));
        DataRow otherRow = bsLogDto.add("bs_mn_lpn");
        otherRow.addAll(up);
        bsService.insertBsLog(bsLogDto);
    }

    // 绑定已经绑定的数据
    private void saveChangeLineBindFedLst(DataRow params) {
        // Moves each feeder kept bound to the new line, the lot's target device and the new line's
        // team, in one bs_spare update.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow plHd = row.getObject("pl_hd", DataRow.class);

        DataTable ups = new DataTable();

        if (row.existsAndNotEmpty("bind_fed_lst")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo_sched");
            in.setString("org_code", params.getString("org_code"));
            in.setString("mo_code", params.getString("mo_code"));
            in.setLong("check_type", 1);
            // This runs before saveChangeLineMo updates bs_mo_sched, so the schedule still names
            // the old line. dataRow2 is therefore the old line, and it supplies old_pt_code.
            DataRow dataRow1 = checkHelper.checkData(in);

            in.clear();
            in.setString("model_code", "bs_pl");
            in.setString("org_code", dataRow1.getString("org_code"));
            in.setString("pl_code", dataRow1.getString("pl_code"));
            in.setLong("check_type", 1);
            DataRow dataRow2 = checkHelper.checkData(in);

            DataTable bindFedLst = row.getObject("bind_fed_lst", DataTable.class);
            bindFedLst.forEach(b -> {
                DataRowImpl up = new DataRowImpl();
                ups.add(up);
                up.setObject("old_org_code", params.getObject("org_code"));
                // Spares are keyed by organization and feeder code (spare_code). old_pl_code and
                // old_dev_code come from the lot's current location.
                up.setObject("old_spare_code", b.getObject("feeder_code"));
                up.setObject("old_pl_code", b.getObject("pl_code"));
                up.setObject("pl_code", params.getObject("new_pl_code"));
                up.setObject("old_dev_code", b.getObject("dev_code"));
                up.setObject("dev_code", b.getObject("dev_code_t"));
                up.setObject("old_pt_code", dataRow2.getObject("pt_code"));
                up.setObject("pt_code", plHd.getObject("pt_code"));
            });
        }

        //统一保存
        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("bs_spare", ups.getRows());
        }

    }

    // 保存新的料位数据
    private void saveChangeLineAddLoc(DataRow params) {

        // Inserts the new layout after saveChangeLineDelLoc removed the old one. An empty layout
        // inserts nothing, leaving the order with no locations.
        DataTable dsMoMtrlLoc = params.getObject("ds_mo_mtrl_loc", DataTable.class);
        if (dsMoMtrlLoc.isEmpty()) {
            return;
        }

        DataTable adds = new DataTable();

        dsMoMtrlLoc.forEach(b -> {
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            setBsMoMtrlLoc(params, b, add);
        });
        if (adds.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mo_mtrlloc", adds);
        }
    }

    //设置单个值
    private void setBsMoMtrlLoc(DataRow params, DataRowImpl b, DataRowImpl add) {
        // Copies every caller column, then fixes the id, organization, order and line, and fills
        // defaults for columns the caller left empty.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsResult = row.getObject("ds_result", DataTable.class);


        add.addAll(b);
        add.setObject("mtrlloc_id", uuidHelper.next());
        add.setObject("org_code", params.getObject("org_code"));
        add.setObject("mo_code", params.getObject("mo_code"));
        add.setObject("pl_code", params.getObject("new_pl_code"));
        add.setObject("fbl_cmp", "n");

        // 判断适用锡膏的是否存在关联，根据托盘号
        if (dsResult.isNotEmpty()) {
            List<DataRowImpl> list1 = dsResult.stream().filter(k -> 0 == k.getInt("chpl_stat")).collect(Collectors.toList());
            if (!list1.isEmpty()) {
                String temps = b.getString("sub_code") + b.getString("pos_code") + b.getInt("pos_type");
                List<DataRowImpl> list2 = list1.stream()
                        .filter(k -> (temps.equals(k.getString("sub_code_t") + k.getString("pos_code_t") + k.getInt("pos_type_t")))).
                                collect(Collectors.toList());
                if (!list2.isEmpty()) {
                    add.setObject("fbl_cmp", "y");
                }
            }
        }
        add.setObject("nctl_ld", "n");

        //物料特殊类型为2、3、5时，nctl_ld为y
        List<DataRow> bsMtrlRowList = row.getObject("ds_mo_mtrl_loc_mtrls", List.class);
        String mtrlCode = b.getString("mtrl_code");
        Optional<DataRow> bsMtrlFindFirst = bsMtrlRowList.stream()
                .filter(y -> StringUtils.equalsIgnoreCase(y.getString("mtrl_code"), mtrlCode))
                .filter(y -> (y.getInt("mtrl_spcl") == 2 || y.getInt("mtrl_spcl") == 3 || y.getInt("mtrl_spcl") == 5))
                .findFirst();
        if (bsMtrlFindFirst.isPresent()) {
            add.setObject("nctl_ld", "y");
        }

        // Empty location columns default to "-", numeric ones to 0, flags to n, and prod_dosage to
        // 1.
        if (b.notExistsOrIsEmpty("wp_code")) {
            add.setObject("wp_code", "-");
        }
        if (b.notExistsOrIsEmpty("dev_code")) {
            add.setObject("dev_code", "-");
        }
        if (b.notExistsOrIsEmpty("sub_code")) {
            add.setObject("sub_code", "-");
        }
        if (b.notExistsOrIsEmpty("pos_code")) {
            add.setObject("pos_code", "-");
        }
        if (b.notExistsOrIsEmpty("track_num")) {
            add.setObject("track_num", 0);
        }
        if (b.notExistsOrIsEmpty("is_mixed")) {
            add.setObject("is_mixed", "n");
        }
        if (b.notExistsOrIsEmpty("locgrp_flag")) {
            add.setObject("locgrp_flag", "n");
        }
        if (b.notExistsOrIsEmpty("prod_dosage")) {
            add.setObject("prod_dosage", BigDecimal.ONE);
        }

    }

    // 删除原有料位数据
    private void saveChangeLineDelLoc(DataRow params) {
        // Removes every location of the order. They were backed up to bs_mo_mtrlloc_bak earlier in
        // the same save.
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        String del = "delete from bs_mo_mtrlloc where org_code=:org_code and  mo_code=:mo_code";
        masterDaoHelper.update(del, temp);
    }

    // 解绑数据
    private void saveChangeLineUnBindFedLst(DataRow params) {
        // Unbinds each queued feeder through smtEquipCommonService, reusing one a-prefixed
        // parameter row for every call.
        DataRow row = params.getObject("row", DataRow.class);
        if (row.existsAndNotEmpty("un_bind_fed_lst")) {
            DataTable unBindFedLst = row.getObject("un_bind_fed_lst", DataTable.class);
            DataRow temp = new DataRowImpl();
            unBindFedLst.forEach(b -> {
                String feederCode = b.getString("feeder_code");
                temp.setObject("aorg_code", params.getString("org_code"));
                temp.setObject("afeeder_code", feederCode);
                smtEquipCommonService.smtFeederUnBindById(
                        temp
                );
            });

        }
    }

    //新增托盘和料架的扫描数据
    private void saveChangeLineDsMoMtrlLoc(DataRow params) {

        // Rebuilds the order's scan rows from the new layout after saveChangeLineDelMes cleared
        // the old ones.
        DataTable dsMoMtrlLoc = params.getObject("ds_mo_mtrl_loc", DataTable.class);


        // The two lists stop duplicates across rows: sub scans are unique per device and sub, and
        // tray scans per device.
        DataTable addSubs = new DataTable();
        DataTable addTrays = new DataTable();
        List<String> listDevSubs = new ArrayList<>();
        List<String> listTraySubs = new ArrayList<>();
        if (dsMoMtrlLoc.isNotEmpty()) {
            dsMoMtrlLoc.forEach(b -> {
                saveAddMesMoSubScan(params, b, addSubs, listDevSubs);
                saveAddMesMoTrayScan(params, b, addTrays, listTraySubs);

            });
        }
        if (addSubs.isNotEmpty()) {
            masterDaoHelper.insertTable("mes_mo_sub_scan", addSubs);
        }
        if (addTrays.isNotEmpty()) {
            masterDaoHelper.insertTable("mes_mo_tray_scan", addTrays);
        }
    }

    /**
     * Adds one tray scan row per device that has a position of type 2. Its wp_code comes from
     * phase parameter mesp0010.
     */
    private void saveAddMesMoTrayScan(DataRow params, DataRowImpl b, DataTable addTrays, List<String> listTraySubs) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = moHd.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // The phase parameter is read once per layout row, and every row of the order gets the
        // same value.
        String wpCode = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0010", true);

        boolean flag = (2 == b.getInt("pos_type"));
        if (flag) {
            String devCode = b.getString("dev_code");

            if (listTraySubs.contains(devCode)) {
                return;
            }

            listTraySubs.add(devCode);

            DataRowImpl add = new DataRowImpl();
            addTrays.add(add);

            add.addAll(params, new String[]{"org_code", "mo_code"});
            add.setString("wp_code", wpCode);
            add.setString("dev_code", devCode);
            add.setString("is_send_scan", "n");
            add.setString("is_prod_scan", "n");
        }
    }

    /**
     * Adds one sub scan row per device and sub pair whose position type is 1 or 3, with both scan
     * flags set to n.
     */
    private void saveAddMesMoSubScan(DataRow params, DataRowImpl b, DataTable addSubs, List<String> listDevSubs) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = moHd.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        String wpCode = bsPhasePrmService.getString(orgCode, phaseCode, "mesp0010", true);


        boolean flag1 = (1 == b.getInt("pos_type"));
        boolean flag2 = (3 == b.getInt("pos_type"));
        if (flag1 || flag2) {
            String devCode = b.getString("dev_code");
            String subCode = b.getString("sub_code");
            // The pair key is device plus sub concatenated. Rows (D1,S1) and (D1,S1) give one
            // scan, and (D1,S2) gives a second.
            String temp = devCode + subCode;
            if (listDevSubs.contains(temp)) {
                return;
            }
            listDevSubs.add(temp);

            DataRowImpl add = new DataRowImpl();
            addSubs.add(add);


            add.addAll(params, new String[]{"org_code", "mo_code"});
            add.setString("wp_code", wpCode);
            add.setString("dev_code", devCode);
            add.setString("sub_code", subCode);
            add.setString("is_send_scan", "n");
            add.setString("is_prod_scan", "n");
        }
    }


    //删除之前的扫描记录
    private void saveChangeLineDelMes(DataRow params) {
        // Both scan tables are cleared for the order before saveChangeLineDsMoMtrlLoc inserts the
        // new rows.
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        String del1 = "delete from mes_mo_sub_scan where org_code=:org_code and mo_code=:mo_code";
        String del2 = "delete from mes_mo_tray_scan where org_code=:org_code and mo_code=:mo_code";
        masterDaoHelper.update(del1, temp);
        masterDaoHelper.update(del2, temp);
    }

    //保存原始数据
    private void saveChangeLineBsMtrlLocOld(DataRow params) {
        // Copies the order's previous locations to bs_mo_mtrlloc_bak under one adjustment code.
        DataRow row = params.getObject("row", DataRow.class);

        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "MES_ADJ_CODE");
        // The code comes from numbering rule MES_ADJ_CODE and is created even when there are no
        // rows to back up.
        String adjCode = bsService.createCode(codeParams);

        // bs_mtrl_loc_old is the snapshot taken by getClBsMtrlLocOld during the check.
        DataTable bsMtrlLocOld = row.getObject("bs_mtrl_loc_old", DataTable.class);
        if (bsMtrlLocOld.isNotEmpty()) {
            DataTable adds = new DataTable();
            bsMtrlLocOld.forEach(b -> {
                DataRowImpl add = new DataRowImpl();
                adds.add(add);
                add.addAll(b);
                add.setString("adj_code", adjCode);
            });
            masterDaoHelper.insertTable("bs_mo_mtrlloc_bak", adds);
        }
    }

    //检查方法入参
    private void ckSaveChangeLineParams(DataRow params) {
        // row is required here, because the save reads the results that checkChangeLine stored in
        // it.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "new_pl_code", "ds_mo_mtrl_loc", "un_bind_flg", "row", "std_cy", "remark"}, 3);
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
    }
}
