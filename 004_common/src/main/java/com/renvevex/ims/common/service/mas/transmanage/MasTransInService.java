/*
 * Validates and records the inbound scanning of production batches against a transport task, then
 * marks the scanned batches as in transit and ships any linked outbound documents. A client first
 * resolves a task (directly with checkTraTaskCode, or from a scanned batch with
 * scanLbFindTraTaskCode), then scans a batch with checkLbCode, which checks it and may pull in the
 * other batches of its group. checkLbCode leaves the task row and batch list in the params row
 * under "tra_task_row" and "lb_list". saveData reads exactly those entries, so it must run after
 * checkLbCode on the same params. checkAllLbIsScan reports whether any batch of the task is still
 * waiting.
 */
package com.renvevex.ims.common.service.mas.transmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @description：转运入库
 */
public class MasTransInService extends BaseService {

    /**
     * Used only by insertBsDocLog to write the document log entry when a transport task is closed.
     */
    @Autowired
    private BsService bsService;

    /**
     * Checks and ships the outbound document linked to a batch; used both while validating a scan
     * and while saving it.
     */
    @Autowired
    private MasWpOutCommonService masWpOutCommonService;

    /**
     * Validates the task as open and audited (both status columns must equal 2), then copies its
     * order, work-process and source/destination location and supplier fields into params for the
     * caller.
     */
    public void checkTraTaskCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "tra_task_code"}, 3L);
        DataRow row = this.getTraTask(params);
        // A task already at status 3 (set by saveData when every batch is shipped) fails here, so
        // a closed task cannot be scanned again.
        if (row.getInt("tra_task_status") != 2) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row, "tra_task_code", "tra_task_status"));
        }
        if (row.getInt("mas_audit_stat") != 2) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row, "tra_task_code", "mas_audit_stat"));
        }
        params.setString("mo_code", row.getString("mo_code"));
        params.setString("wp_code", row.getString("wp_code"));
        params.setString("wp_name", row.getString("wp_name"));

        params.setString("src_wait_loc_code", row.getString("src_wait_loc_code"));
        params.setString("src_wait_loc_name", row.getString("src_wait_loc_name"));
        params.setString("src_sup_code", row.getString("src_sup_code"));
        params.setString("src_sup_name", row.getString("src_sup_name"));
        params.setString("to_wait_loc_code", row.getString("to_wait_loc_code"));
        params.setString("to_wait_loc_name", row.getString("to_wait_loc_name"));
        params.setString("to_sup_code", row.getString("to_sup_code"));
        params.setString("to_sup_name", row.getString("to_sup_name"));
        // The lookup uses check type 0L, so a missing record yields null rather than an error; the
        // null check below maps that case to "n".
        DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", params, 0L);
        if (wpInfo != null && "y".equals(wpInfo.getString("is_bat_exec"))) {
            params.setString("bat_exec", "y");
        } else {
            params.setString("bat_exec", "n");
        }

    }

    /**
     * Validates one scanned batch against the task: the batch must exist with a non-zero quantity,
     * be registered on this task at status 2 and belong to the task's work process. On success it
     * sets lb_grp, lb_grp_qty, lb_qty, tra_task_row, tra_lb_row and lb_list in params for
     * saveData.
     */
    public void checkLbCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "tra_task_code", "lb_code"}, 3L);
        // Defaults to "n" so the caller sees a value even when no group batches are added below.
        params.setString("show_grp", "n");
        DataRow traTaskRowData = this.getTraTask(params);
        // Besides returning the batch row, this call writes lb_qty and mo_code into params as a
        // side effect.
        DataRow lbInfo = this.getMesMoLbData(params);
        DataRow traLbParams = new DataRowImpl();
        traLbParams.setString("org_code", traTaskRowData.getString("org_code"));
        traLbParams.setString("tra_task_code", traTaskRowData.getString("tra_task_code"));
        traLbParams.setString("lb_code", params.getString("lb_code"));
        traLbParams.setString("model_code", "mas_tra_lb");
        traLbParams.setLong("check_type", 0L);
        // Check type 0L returns null for a missing record, so a batch not registered on this task
        // gets its own message instead of a generic one.
        DataRow traLbRow = checkHelper.checkData(traLbParams);
        if (traLbRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0685", new Object[]{params.getString("lb_code"), traTaskRowData.getString("tra_task_code")}));
        }
        if (traLbRow.getInt("tra_lb_status") != 2) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(traLbRow, "lb_code", "tra_lb_status"));
        }
        // Merging these task and transport-batch fields into lbInfo gives it the same columns as
        // the rows of the group query below, so the later loop can treat every list entry alike.
        lbInfo.setObject("wp_out_code", traTaskRowData.getObject("wp_out_code"));
        lbInfo.setInt("tra_lb_status", traLbRow.getInt("tra_lb_status"));
        lbInfo.setString("tra_task_code", traLbRow.getString("tra_task_code"));
        lbInfo.setNumeric("tra_qty", traLbRow.getNumeric("tra_qty"));
        // The task's work process must match the batch's current work process; for example a batch
        // sitting in a different process than the task is rejected with both codes in the message.
        if (!traTaskRowData.getString("wp_code").equals(lbInfo.getString("wp_code"))) {
            String msg = messageHelper.getAsFormat("mas.msg.0505", new Object[]{lbInfo.getString("lb_code"), lbInfo.getString("wp_code"), traTaskRowData.getString("tra_task_code"), traTaskRowData.getString("wp_code")});
            throw new BusinessException(msg);
        }
        List<DataRow> lbList = new ArrayList<>();
        lbList.add(lbInfo);
        // Group handling runs only when the flag is "y" and the batch has a group value; otherwise
        // lbList holds just the scanned batch.
        if (params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec"))
                && lbInfo.existsAndNotEmpty("lb_grp")) {
            String notTraLbSql = "select lb.lb_code from mes_mo_lb lb\n" +
                    "where lb.org_code =:org_code and lb.mo_code =:mo_code  and lb.lb_grp=:lb_grp\n" +
                    "and lb.wp_rs in (1,99) and lb.lb_qty >0\n" +
                    "and not exists (select 1 from mas_tra_lb tlb \n" +
                    "where tlb.lb_code =lb.lb_code and tlb.org_code =lb.org_code and tlb.tra_task_code=:tra_task_code)\n";//批执行查询每个组下是否存在未转运的批次
            // Looks for batches of the same order and group that have a positive quantity and a
            // wp_rs of 1 or 99 but are not registered on this task; any hit sets need_ask so the
            // caller can ask before going on.
            DataTable notTraLbList = masterDaoHelper.select(notTraLbSql, lbInfo);
            if (notTraLbList.isNotEmpty()) {
                params.setString("need_ask", "y");
            }
            // Collects the other batches of the same group and order-process row that are
            // registered on this task at status 2; the scanned batch itself is excluded by lb_code
            // <> :lb_code, so it is not added twice.
            String batSql = "select lb.*,tlb.tra_task_code ,tlb.tra_qty ,tlb.tra_lb_status,ttk.wp_out_code \n" +
                    "from mes_mo_lb lb \n" +
                    "join mas_tra_lb tlb  on tlb.lb_code =lb.lb_code and tlb.org_code =lb.org_code\n" +
                    "left join mas_tra_task ttk on ttk.org_code=tlb.org_code and ttk.tra_task_code=tlb.tra_task_code\n" +
                    "where lb.org_code =:org_code and lb.mo_code =:mo_code and lb.lb_code <> :lb_code\n" +
                    "and lb.lb_grp=:lb_grp \n" +
                    "and lb.mo_tpwp_id =:mo_tpwp_id \n" +
                    "and tlb.tra_lb_status =2\n" +
                    "and tlb.tra_task_code =:tra_task_code\n";
            DataRow batP = new DataRowImpl();
            batP.setString("org_code", params.getString("org_code"));
            batP.setString("mo_code", lbInfo.getString("mo_code"));
            batP.setString("lb_code", lbInfo.getString("lb_code"));
            batP.setString("lb_grp", lbInfo.getString("lb_grp"));
            batP.setString("mo_tpwp_id", lbInfo.getString("mo_tpwp_id"));
            batP.setString("tra_task_code", traTaskRowData.getString("tra_task_code"));
            DataTable batLbList = masterDaoHelper.select(batSql, batP);
            if (batLbList.isNotEmpty()) {
                // The double cast only retypes the row list so each row can be appended to lbList;
                // no rows are converted.
                for (DataRowImpl batLbRow : (List<DataRowImpl>) (List) batLbList.getRows()) {
                    lbList.add(batLbRow);
                }
                // Set only when at least one group batch was found, telling the caller the scan
                // covers a whole group.
                params.setString("show_grp", "y");

            }
        }
        // Every batch in the list, the scanned one and the grouped ones, must have a registered
        // transport quantity equal to its current batch quantity, and any linked outbound document
        // must pass the shipping check; one failure rejects the whole scan.
        for (DataRow moLbInfo : lbList) {
            if (!moLbInfo.getNumeric("tra_qty").equals(moLbInfo.getNumeric("lb_qty"))) {
                //批次实际数量不一致
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0939", new Object[]{moLbInfo.getString("lb_code"), moLbInfo.getNumeric("lb_qty"),
                        moLbInfo.getString("tra_task_code"), moLbInfo.getNumeric("tra_qty")}));
            }
            if (moLbInfo.existsAndNotEmpty("wp_out_code")) {
                //判断发货单状态
                masWpOutCommonService.wpOutShipCheck(moLbInfo);
            }
        }
        params.setObject("lb_grp", lbInfo.getObject("lb_grp"));
        // Sums only positive batch quantities; for batches of 10, 0 and 5 the group total is 15.
        BigDecimal qtys = lbList.stream().filter(x -> NumberUtils.greater(x.getNumeric("lb_qty"), BigDecimal.ZERO)).map(o -> o.getNumeric("lb_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        params.setNumeric("lb_grp_qty", qtys);

        // Overwrites the lb_qty written by getMesMoLbData with the same scanned batch's quantity.
        params.setObject("lb_qty", lbInfo.getObject("lb_qty"));
        params.setObject("tra_task_row", traTaskRowData);
        params.setObject("tra_lb_row", traLbRow);
        params.setObject("lb_list", lbList);
    }

    /**
     * 扫描批次查询对应的转运单号信息
     *
     * @param params
     * @param result
     * @return
     */
    public DataRow scanLbFindTraTaskCode(DataRow params, DataRow result) {
        // Both values are required (check type 3L); the batch code is read from the
        // scan_lb_find_tra_task_code entry rather than lb_code.
        String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
        String lbCode = checkHelper.checkDataRowAndGetValue(params, "scan_lb_find_tra_task_code", 3L, String.class);
        // Ordering by created_date descending makes selectOne take the most recent row when a
        // batch code appears more than once.
        String sql = "select mes_mo_lb.* from mes_mo_lb where org_code=:org_code and lb_code=:lb_code order by created_date desc";
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code", orgCode);
        lbParams.setString("lb_code", lbCode);
        DataRow lbRow = masterDaoHelper.selectOne(sql, lbParams);
        if (lbRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0765", new Object[]{lbCode, orgCode}));
        }
        // Finds the task for this batch among those where the batch is at status 2 and the task's
        // audit status is 2, which are the same states checkTraTaskCode requires.
        String traSql = "select t.* from mas_tra_lb b \n" +
                "join mas_tra_task t on t.org_code=b.org_code and t.tra_task_code=b.tra_task_code\n" +
                "where b.lb_code=:lb_code\n" +
                "and b.org_code=:org_code\n" +
                "and b.tra_lb_status =2\n" +
                "and t.mas_audit_stat =2";
        DataRow traLbRow = masterDaoHelper.selectOne(traSql, lbParams);
        if (traLbRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0941", new Object[]{lbCode}));
        }
        // A fresh row holding only the two keys is filled by checkTraTaskCode, and all of its
        // entries are then copied into result, so the caller gets the task's location fields and
        // bat_exec flag.
        DataRow traP = new DataRowImpl();
        traP.setString("org_code", traLbRow.getString("org_code"));
        traP.setString("tra_task_code", traLbRow.getString("tra_task_code"));
        this.checkTraTaskCode(traP);
        result.addAll(traP);
        return result;
    }

    /**
     * Loads one task by org and task code with its order, work process, path, audit user name and
     * the names of both ends of the path. Throws a SystemException when no task matches.
     */
    private DataRow getTraTask(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "tra_task_code"}, 3L);
        DataRow traTaskParams = new DataRowImpl();
        traTaskParams.setString("tra_task_code", params.getString("tra_task_code"));
        traTaskParams.setString("org_code", params.getString("org_code"));
        // The source and destination ends are each joined twice: a position type of 1 resolves
        // through a wait location to its plant, a type of 2 resolves to a supplier. For a given
        // end, only the columns of the matching type are filled and the others stay null.
        String sql = "select mas_tra_task.*,bs_mo.mo_stat,bs_mo.prod_code,bs_wp.wp_name,bs_wp.wp_work_type,mas_tra_path.tra_path_name,mas_tra_path.tra_tool," +
                "mas_tra_path.src_pos_type,mas_tra_path.src_pos_code,mas_tra_path.to_pos_type,mas_tra_path.to_pos_code,\n" +
                "mas_tra_pos1.tra_pos_name as src_tra_pos_name,\n" +
                "mas_tra_pos1.wait_loc_code as src_wait_loc_code,\n" +
                "mas_tra_pos2.sup_code as src_sup_code,\n" +
                "bs_wait_loc1.wait_loc_name as src_wait_loc_name,\n" +
                "bs_wait_loc1.pt_code as src_pt_code,\n" +
                "bs_pt1.pt_name as src_pt_name,\n" +
                "bs_sup1.sup_name as src_sup_name,\n" +
                "mas_tra_pos3.tra_pos_name as to_tra_pos_name,\n" +
                "mas_tra_pos3.wait_loc_code as to_wait_loc_code,\n" +
                "mas_tra_pos4.sup_code as to_sup_code,\n" +
                "bs_wait_loc2.wait_loc_name as to_wait_loc_name,\n" +
                "bs_wait_loc2.pt_code as to_pt_code,\n" +
                "bs_pt2.pt_name as to_pt_name,\n" +
                "bs_sup2.sup_name as to_sup_name,\n" +
                "ims_user.user_name as audit_name\n" +
                "\n" +
                "from mas_tra_task\n" +
                "left join bs_mo on bs_mo.org_code =mas_tra_task.org_code and bs_mo.mo_code =mas_tra_task.mo_code\n" +
                "left join bs_wp on bs_wp.org_code =mas_tra_task.org_code and bs_wp.wp_code =mas_tra_task.wp_code\n" +
                "left join mas_tra_path on mas_tra_path.org_code =mas_tra_task.org_code and mas_tra_path.tra_path_code =mas_tra_task.tra_path_code\n" +
                "\n" +
                "left join mas_tra_pos mas_tra_pos1 on mas_tra_pos1.org_code = mas_tra_path.org_code and mas_tra_pos1.tra_pos_code=mas_tra_path.src_pos_code and mas_tra_path.src_pos_type = 1 \n" +
                "left join mas_tra_pos mas_tra_pos2 on mas_tra_pos2.org_code = mas_tra_path.org_code and mas_tra_pos2.tra_pos_code=mas_tra_path.src_pos_code and mas_tra_path.src_pos_type = 2\n" +
                "left join bs_wait_loc bs_wait_loc1 on bs_wait_loc1.org_code = mas_tra_pos1.org_code and bs_wait_loc1.wait_loc_code =mas_tra_pos1.wait_loc_code\n" +
                "left join bs_pt bs_pt1 on bs_pt1.org_code =bs_wait_loc1.org_code and bs_pt1.pt_code =bs_wait_loc1.pt_code\n" +
                "left join bs_sup bs_sup1 on bs_sup1.sup_code =mas_tra_pos2.sup_code \n" +
                "\n" +
                "left join mas_tra_pos mas_tra_pos3 on mas_tra_pos3.org_code = mas_tra_path.org_code and mas_tra_pos3.tra_pos_code=mas_tra_path.to_pos_code and mas_tra_path.to_pos_type = 1 \n" +
                "left join mas_tra_pos mas_tra_pos4 on mas_tra_pos4.org_code = mas_tra_path.org_code and mas_tra_pos4.tra_pos_code=mas_tra_path.to_pos_code and mas_tra_path.to_pos_type = 2\n" +
                "left join bs_wait_loc bs_wait_loc2 on bs_wait_loc2.org_code = mas_tra_pos3.org_code and bs_wait_loc2.wait_loc_code =mas_tra_pos3.wait_loc_code\n" +
                "left join bs_pt bs_pt2 on bs_pt2.org_code =bs_wait_loc2.org_code and bs_pt2.pt_code =bs_wait_loc2.pt_code\n" +
                "left join bs_sup bs_sup2 on bs_sup2.sup_code =mas_tra_pos4.sup_code\n" +
                "left join ims_user on mas_tra_task.audit_by  = ims_user.user_code\n" +
                "where mas_tra_task.org_code= :org_code and mas_tra_task.tra_task_code= :tra_task_code \n";
        DataRow traTask = masterDaoHelper.selectOne(sql, traTaskParams);
        if (traTask == null) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }
        return traTask;
    }

    /**
     * Loads the newest batch row by org and batch code with its order, schedule, product,
     * customer, work process and mas extension fields. A missing batch or a batch with zero
     * quantity is rejected.
     */
    private DataRow getMesMoLbData(DataRow params) {
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code", params.getString("org_code"));
        lbParams.setString("lb_code", params.getString("lb_code"));
        String sql = "select mml.org_code, mml.mo_code, mml.lb_code, mml.lb_qty, mml.init_lb_qty, mml.wp_sp_qty, mml.is_wp_cmp, " +
                "mml.mo_tpwp_id, mml.wp_rs,mml.lb_grp, mml.ng_judge_type, mml.is_sdcl, mml.remark, " +
                "bms.pl_code, pl.pl_name, mo.is_over, mo.is_cancel, mo.prod_code, mtrl.mtrl_name prod_name, mo.mo_stat, mo.cust_code, cust.cust_name, " +
                "bmt.wp_code, wp.wp_name,\n mes_mo_lb_mas.heat_code,mes_mo_lb_mas.heat_lotno,mes_mo_lb_mas.wp_pass_qty ," +
                "mes_mo_lb_mas.lb_is_out ,mes_mo_lb_mas.scrap_type ,mes_mo_lb_mas.isrp_tpwp ,mes_mo_lb_mas.rp_code ,mes_mo_lb_mas.wp_flow_stat\n" +
                " from mes_mo_lb mml\n" +
                "  left join bs_mo mo on mo.org_code = mml.org_code and mo.mo_code = mml.mo_code\n" +
                "  left join bs_mo_sched bms on bms.org_code = mo.org_code and bms.mo_code = mo.mo_code\n" +
                "  left join bs_pl pl on bms.org_code = pl.org_code and pl.pl_code = bms.pl_code\n" +
                "  left join bs_mtrl mtrl on mtrl.org_code = mo.org_code and mtrl.mtrl_code = mo.prod_code\n" +
                "  left join bs_cust cust on cust.cust_code = mo.cust_code\n" +
                "  left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = mml.mo_tpwp_id and bmt.mo_code = mml.mo_code\n " +
                "left join bs_wp wp on wp.org_code = bmt.org_code and bmt.wp_code = wp.wp_code\n" +
                "  left join mes_mo_lb_mas on mes_mo_lb_mas.org_code=mml.org_code and mes_mo_lb_mas.mo_code =mml.mo_code and mes_mo_lb_mas.lb_code=mml.lb_code \n" +
                "  where mml.org_code =:org_code and mml.lb_code =:lb_code order by mml.created_date desc\n";
        DataRow mesMoLb = masterDaoHelper.selectOne(sql, lbParams);
        if (mesMoLb == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"lb_code", "org_code"}));
        }
        // A zero quantity means nothing is left to transport, so such a batch cannot be scanned;
        // this check applies only to the scanned batch, not to batches later added from its group.
        if (NumberUtils.equal(mesMoLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2727", new Object[]{mesMoLb.getString("lb_code")}));
        }
        params.setObject("lb_qty", mesMoLb.getNumeric("lb_qty"));
        params.setObject("mo_code", mesMoLb.getString("mo_code"));
        return mesMoLb;
    }

    /**
     * Runs in one master transaction, so the batch updates, the task closing, the log entry and
     * the outbound shipping are applied together or not at all.
     */
    @MasterTransactional
    public void saveData(DataRow params) {
        // Both entries come from checkLbCode; calling saveData without that step leaves them
        // absent.
        DataRow traTaskRow = params.getObject("tra_task_row", DataRow.class);
        List<DataRow> lbList = params.getObject("lb_list", List.class);
        List<DataRow> traLbList = new ArrayList<>();
        for (DataRow dataRow : lbList) {
            // Each update row sets status 3 and carries the batch's key and previous status under
            // old_ names for updateTable.
            DataRow traLbParam = DataRowImpl.create();
            traLbParam.setObject("tra_lb_status", 3);//已发货--等于在途
            traLbParam.setObject("old_org_code", dataRow.getObject("org_code"));
            traLbParam.setObject("old_tra_task_code", traTaskRow.getObject("tra_task_code"));
            traLbParam.setObject("old_lb_code", dataRow.getObject("lb_code"));
            traLbParam.setObject("old_tra_lb_status", dataRow.getInt("tra_lb_status"));
            traLbList.add(traLbParam);
        }
        // lbList always holds at least the scanned batch after checkLbCode, so this guard matters
        // only for params built some other way.
        if (traLbList.size() > 0) {
            masterDaoHelper.updateTable("mas_tra_lb", traLbList);
        }
        DataRow masTraLbParam = new DataRowImpl();
        masTraLbParam.setString("org_code", traTaskRow.getString("org_code"));
        masTraLbParam.setString("tra_task_code", traTaskRow.getString("tra_task_code"));
        // Re-reading the statuses after the update makes the batches just set to 3 count toward
        // closing the task.
        String sql = "select mas_tra_lb.lb_code,mas_tra_lb.tra_lb_status from mas_tra_lb where org_code =:org_code and tra_task_code = :tra_task_code ";
        DataTable masTraLbTable = masterDaoHelper.select(sql, masTraLbParam);
        long alOutCount = masTraLbTable.stream().filter(e -> 3 == e.getInt("tra_lb_status")).count();
        // The task is closed only when every registered batch is at status 3; with 4 batches of
        // which 3 are shipped, 3 does not equal 4 and the task stays open.
        if (alOutCount == masTraLbTable.size()) {
            DataRow traTaskParam = DataRowImpl.create();
            traTaskParam.setObject("tra_task_status", 3);//完成状态
            traTaskParam.setObject("mas_audit_stat", 3);//关闭
            // Records the current user and the database server time as the closer; the old_ values
            // hold the row's prior state for updateTable and for the log.
            traTaskParam.setObject("close_by", requestHelper.getUser().getUserCode());
            traTaskParam.setObject("close_date", masterDaoHelper.getServerDateTime());
            traTaskParam.setObject("old_org_code", traTaskRow.getObject("org_code"));
            traTaskParam.setObject("old_tra_task_code", traTaskRow.getObject("tra_task_code"));
            traTaskParam.setObject("old_tra_task_status", traTaskRow.getInt("tra_task_status"));
            traTaskParam.setObject("old_mas_audit_stat", traTaskRow.getInt("mas_audit_stat"));
            traTaskParam.setObject("old_close_by", traTaskRow.getObject("close_by"));
            traTaskParam.setObject("old_close_date", traTaskRow.getObject("close_date"));
            masterDaoHelper.updateTable("mas_tra_task", traTaskParam);
            // The log receives the old and new audit status and closing fields, so the change can
            // be traced.
            this.insertBsDocLog(traTaskParam, traTaskRow);
        }

        // Runs after the status changes: for each batch with an outbound document, the detail line
        // for that batch is looked up, checked again and then shipped. A batch with no such detail
        // line is skipped quietly.
        for (DataRow dataRow : lbList) {
            if (dataRow.existsAndNotEmpty("wp_out_code")) {
                DataRow WpOutDtParams = new DataRowImpl();
                WpOutDtParams.setString("org_code", dataRow.getString("org_code"));
                WpOutDtParams.setString("wp_out_code", dataRow.getString("wp_out_code"));
                WpOutDtParams.setString("lb_code", dataRow.getString("lb_code"));
                String outDtsql = "select org_code,wp_out_code,lb_code from mas_wp_out_dt where org_code=:org_code and wp_out_code=:wp_out_code and lb_code=:lb_code ";
                DataRow WpOutDtRow = masterDaoHelper.selectOne(outDtsql, WpOutDtParams);
                if (WpOutDtRow != null) {
                    masWpOutCommonService.wpOutShipCheck(WpOutDtRow);

                    masWpOutCommonService.wpOutShip(WpOutDtRow);
                }
            }

        }
    }

    /**
     * Writes one document log entry for the task with a fixed event code and source type 2. Its
     * mas_tra_task sub-row pairs the audit status and the close user and date before and after the
     * change.
     */
    private void insertBsDocLog(DataRow updateParams, DataRow traTaskRow) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", traTaskRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00030");
        bsLogDto.getBody().setString("doc_code", traTaskRow.getString("tra_task_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);//mes
        DataRow otherRow = bsLogDto.add("mas_tra_task");
        otherRow.setObject("old_mas_audit_stat", updateParams.getObject("old_mas_audit_stat"));
        otherRow.setObject("old_close_by", updateParams.getObject("old_close_by"));
        otherRow.setObject("old_close_date", updateParams.getObject("old_close_date"));
        otherRow.setObject("mas_audit_stat", updateParams.getObject("mas_audit_stat"));
        otherRow.setObject("close_by", updateParams.getObject("close_by"));
        otherRow.setObject("close_date", updateParams.getObject("close_date"));
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * Sets all_lb_is_scan to "y" when no batch of the task is still at status 1 or 2, otherwise to
     * "n".
     */
    public void checkAllLbIsScan(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "tra_task_code"}, 3L);
        String sql = "select 1 from mas_tra_lb \n" +
                "where mas_tra_lb.org_code  =:org_code and mas_tra_lb.tra_task_code  =:tra_task_code and tra_lb_status in (1,2) ";
        DataRow traLbParams = new DataRowImpl();
        traLbParams.setString("org_code", params.getString("org_code"));
        traLbParams.setString("tra_task_code", params.getString("tra_task_code"));
        // Selecting the constant 1 only tests whether such a row exists; the row's contents are
        // not used.
        DataRow dataRow = masterDaoHelper.selectOne(sql, traLbParams);
        if (dataRow == null) {
            params.setString("all_lb_is_scan", "y");
        } else {
            params.setString("all_lb_is_scan", "n");
        }
    }
}
