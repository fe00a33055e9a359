/*
 * Serves work orders and their item check rows in bs_mo_prewkscfm. The base select lists orders
 * from vi_bs_mo_prewk whose moprewk_stat is 1, 2 or 3 and that have no complex_mo_code. It adds
 * schedule, line, product, customer, phase, side and user-name columns. getDsMoPre and
 * bsGetMoPrewkDs return an order's items for one seq, running each unconfirmed SQL-type item
 * through checkPrewkscfm so the caller sees its output. save first checks the order and that seq
 * is its latest bs_mo_prog seq. It then moves moprewk_stat to 1, 2 or 3 by how many submitted
 * items are 'y', logging each change through updateBsMoProg, and finally updates or inserts each
 * item row.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 工单预排确认明细
 */
@DataModel("bs/bsMoPrewkscfm")
public class BsMoPrewkscfmModel extends MasterDataModel {

    /**
     * Used for three calls: bsGetMoPrewkDs to build the item list, checkDbSql to list an item
     * SQL's parameters, and insertBsDocLog to write the status-change log.
     */
    @Autowired
    private BsService bsService;

    public BsMoPrewkscfmModel() {
        this.setModelCode("bs_mo_prewkscfm");
        // Left joins to bs_mo_sched and bs_mo_smt match on org_code and mo_code only, so an order
        // appears once per matching row if those tables hold more than one per order.
        String baseSelectSql = "select mo.global_id,mo.org_code,mo.mo_code,mo.phase_code,mo.wplan_code,mo.erp_mo,mo.mo_type,mo.prod_code,\n" +
                "mo.cust_code,mo.p_qty,mo.init_pbdate,mo.init_pedate,mo.delivery_date,mo.is_outs,mo.sup_code,mo.bom_ver,\n" +
                "mo.pt_code,mo.cal_res_type,mo.tp_code,mo.mo_stat,mo.mo_mp_stat,mo.mo_mp_bdate,mo.mo_mp_edate,\n" +
                "mo.pm_dpart,mo.mtrl_mp_stat,mo.mo_omtrl_type,mo.is_over,mo.mo_grp,mo.is_bonded,mo.is_prochk,mo.prochk_by,\n" +
                "mo.prochk_date,mo.prod_sku_code,mo.prod_lotno,mo.sku_src,mo.mtrl_lotno,mo.is_cancel,mo.cancel_date,\n" +
                "mo.cancel_user,mo.cancel_cause,mo.fl_rule,mo.rcv_type,mo.rcv_stat,mo.rcv_bdate,mo.rcv_edate,mo.include_pos,\n" +
                "mo.is_tf_lock,mo.tf_lock_date,mo.is_complex_mo,mo.complex_mo_code,mo.vm_store_code,mo.have_paused,mo.is_mtrlover,\n" +
                "mo.mo_code_src,mo.lbcre_type,mo.init_lbtype_code,mo.lb_stdqty,mo.lbrule_code,mo.olbrule_code,mo.pspl_fst_type,\n" +
                "mo.label_temp_code,mo.remark,mo.created_by,mo.created_date,mo.updated_by,mo.updated_date,mo.mo_grp_type,mo.seq,\n" +
                "mo.moprewk_stat,\n" +
                "sc.pl_code,pl.pl_name,sc.pbdate,sc.pedate,\n " +
                " prod.prod_name,prod.prod_desc,cust.cust_name,ph.phase_name,ph.phase_type,smt.bom_side,pt.pt_name,\n " +
                " ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from vi_bs_mo_prewk mo\n" +
                "left join ims_org on mo.org_code = ims_org.org_code\n" +
                "left join bs_mo_sched sc on sc.org_code = mo.org_code and sc.mo_code = mo.mo_code\n" +
                "left join bs_pl pl on pl.org_code = sc.org_code and pl.pl_code = sc.pl_code\n" +
                "left join vi_bs_prod prod on prod.org_code = mo.org_code and prod.prod_code = mo.prod_code\n" +
                "left join bs_cust cust on cust.cust_code = mo.cust_code\n" +
                "left join bs_phase ph on ph.org_code = mo.org_code and ph.phase_code = mo.phase_code\n" +
                "left join bs_pt pt on pt.org_code = mo.org_code and pt.pt_code = mo.pt_code\n" +
                "left join bs_mo_smt smt on smt.org_code = mo.org_code and smt.mo_code = mo.mo_code\n" +
                "left join vi_created_name on mo.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mo.updated_by=vi_updated_name.user_code\n" +
                "where mo.complex_mo_code is null and mo.moprewk_stat in (1,2,3)";

        this.setBaseSelectSql(baseSelectSql);
        // Registers the framework relation rule tying each row's org_code to ims_org.
        UpdateRelationVerificationRule updateRelationVerificationRule = new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L));
        this.addVerificationRule(updateRelationVerificationRule);
    }

    /**
     * 根据工单获取预排检查项
     */
    @ResponseBody
    @PostMapping("/getDsMoPre")
    public DataTable getDsMoPre(@RequestBody Params params) {
        // The three checks only validate the request; their return values are dropped because the
        // SQL below binds :org_code, :mo_code and :seq straight from params.
        this.checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        this.checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        this.checkHelper.checkParamsAndGetValue(params, "seq", 3L, Long.class);
        // For SQL-type items (prewk_item_src = 2) still marked 'n', prewk_item_desc comes back
        // null so checkPrewkscfm can fill it from a fresh run. Confirmed SQL items start with
        // bs_prewk_execsql_stat 1 and every other row starts with 0. Rows are ordered by newest
        // updated_date first.
        String sql = "select a.global_id,a.org_code,a.mo_code,a.seq,a.prewk_item_code,a.is_prewkscfm,a.prewkscfm_by,\n" +
                "a.prewkscfm_date,a.prod_code,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n" +
                "b.prewk_item_fre,b.prewk_type_code,c.prewk_type_name, b.prewk_item_src,b.prewk_item_sql,\n" +
                "case when b.prewk_item_src=2 and a.is_prewkscfm='n' then null else a.prewk_item_desc end prewk_item_desc,\n" +
                "case when b.prewk_item_src=2 and a.is_prewkscfm='y' then 1 else 0 end bs_prewk_execsql_stat,\n" +
                "d.created_name prewkscfm_name,e.updated_name,f.created_name\n" +
                "from bs_mo_prewkscfm a \n" +
                "  left join bs_prewk_item b on a.org_code=b.org_code and a.prewk_item_code=b.prewk_item_code\n" +
                "  left join bs_prewk_type c on b.org_code=c.org_code and b.prewk_type_code=c.prewk_type_code\n" +
                "  left join vi_created_name d on a.prewkscfm_by=d.user_code\n" +
                "  left join vi_updated_name e on a.updated_by=e.user_code\n" +
                "  left join vi_created_name f on a.created_by=f.user_code\n" +
                "where a.org_code=:org_code\n" +
                "  and a.mo_code=:mo_code\n" +
                "  and a.seq=:seq\n" +
                "order by a.updated_date desc";

        DataTable dataTable = this.masterDaoHelper.select(sql, params);
        // checkPrewkscfm edits the rows of dataTable in place, so the table returned already
        // carries the SQL results in prewk_item_desc and bs_prewk_execsql_stat.
        this.checkPrewkscfm(dataTable, params);
        return dataTable;
    }


    /**
     * 根据工单获取预排检查项
     */
    @ResponseBody
    @PostMapping("/bsGetMoPreDs")
    public DataTable bsGetMoPrewkDs(@RequestBody Params params) {
        String orgCode = this.checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = this.checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        Long seq = this.checkHelper.checkParamsAndGetValue(params, "seq", 3L, Long.class);
        // The service takes its inputs under a-prefixed keys, so the checked values are copied
        // into a new row instead of passing params.
        DataRow p = DataRowImpl.create();
        p.setObject("aorg_code", orgCode);
        p.setObject("amo_code", moCode);
        p.setObject("aseq", seq);
        // bom_side is passed as given, without a check, and may be absent.
        p.setObject("abom_side", params.getObject("bom_side"));
        DataRow result = this.bsService.bsGetMoPrewkDs(p);

        DataTable dsItem = result.getObject("ds_item", DataTable.class);
        // The service rows get the same SQL check as stored rows, using org_code and mo_code from
        // the original params.
        this.checkPrewkscfm(dsItem, params);
        // getDsMoPre validates params again and runs its own SQL check. Its rows are appended
        // after the service rows, so service items come first in the result.
        DataTable dsMoPre = this.getDsMoPre(params);
        dsItem.addRows(dsMoPre.getRows());
        return dsItem;
    }

    /**
     * 保存
     */
    @MasterTransactional
    @ResponseBody
    @PostMapping("/save")
    public void save(@RequestBody Params params) {
        // org_code is validated here but later read straight from params, both by the bs_mo_prog
        // queries and by the item SQL run.
        this.checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String moCode = this.checkHelper.checkParamsAndGetValue(params, "mo_code", 3L, String.class);
        Long seq = this.checkHelper.checkParamsAndGetValue(params, "seq", 3L, Long.class);
        DataTable prewkItemTable = this.checkHelper.checkParamsAndGetValue(params, "prewk_item_table", 3L, DataTable.class);

        //检查工单
        DataRow dsMo = this.checkHelper.checkData("bs_mo", params, 6145L);
        // The order must pass the framework's mo_stat check with the bounds 1 and 5 before
        // anything is written.
        this.checkHelper.checkStat(dsMo, "mo_code", "mo_stat", 1, 5);

        //检查工单版本
        String sql = "select case when max(seq) is null then 0 else max(seq) end seq from bs_mo_prog where org_code=:org_code and mo_code=:mo_code";
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, params);
        if (dataRow.getLong("seq") != seq) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2654", moCode));
        }

        //检查工单进度状态并更新工单
        DataRow dsMoProg = this.checkHelper.checkData("bs_mo_prog", params, 1L);
        // The framework's checkStatNot is given 0 for moprewk_stat, the status the base select
        // also leaves out.
        this.checkHelper.checkStatNot(dsMoProg, "mo_code", "moprewk_stat", 0);
        DataRow updateBsMo = DataRowImpl.create();
        updateBsMo.setObject("old_org_code", dsMo.getObject("org_code"));
        updateBsMo.setObject("old_mo_code", dsMo.getObject("mo_code"));
        this.masterDaoHelper.updateTable("bs_mo", updateBsMo);
        // The status is read once, before any update, so all three checks below compare against
        // the stored value. updateBsMoProg runs only when the target differs, so an unchanged
        // status writes no log.
        int moprewkStat = dsMoProg.getInt("moprewk_stat");

        //处理工单状态
        boolean isPrewkscfmFalse = prewkItemTable.stream().anyMatch(x -> "n".equals(x.getString("is_prewkscfm")));
        if (!isPrewkscfmFalse && 3 != moprewkStat) {
            this.updateBsMoProg(dsMoProg, 3);
        }
        boolean isPrewkscfmTrue = prewkItemTable.stream().anyMatch(x -> "y".equals(x.getString("is_prewkscfm")));
        if (!isPrewkscfmTrue && 1 != moprewkStat) {
            this.updateBsMoProg(dsMoProg, 1);
        }
        int size = prewkItemTable.size();
        long prewkscfm = prewkItemTable.stream().filter(x -> "y".equals(x.getString("is_prewkscfm"))).count();
        if (prewkscfm > 0 && prewkscfm < size && 2 != moprewkStat) {
            this.updateBsMoProg(dsMoProg, 2);
        }

        for (DataRow row : prewkItemTable.getRows()) {
            // mo_code and seq from the request overwrite whatever the row carried, so the lookup
            // and any insert use the checked order and version.
            row.setObject("mo_code", moCode);
            row.setObject("seq", seq);
            String isPrewkscfm = row.getString("is_prewkscfm");
            int prewkItemSrc = row.getInt("prewk_item_src");
            //检查工单预排确认数据
            DataRow dsMoPrewkscfm = this.checkHelper.checkData("bs_mo_prewkscfm", row, 0L);
            if (dsMoPrewkscfm != null) {
                // Compares the JSON forms of is_prewkscfm, prewkscfm_by, prewkscfm_date and remark
                // between the request and the database. When they are equal the row is skipped: no
                // SQL runs and nothing is written. prewk_item_desc is not compared, so a row that
                // differs only there is skipped.
                String viewStr = CoreUtils.objectToJson(row.getString("is_prewkscfm"))
                        + CoreUtils.objectToJson(row.getString("prewkscfm_by"))
                        + CoreUtils.objectToJson(row.getString("prewkscfm_date"))
                        + CoreUtils.objectToJson(row.getString("remark"));
                String dbStr = CoreUtils.objectToJson(dsMoPrewkscfm.getString("is_prewkscfm"))
                        + CoreUtils.objectToJson(dsMoPrewkscfm.getString("prewkscfm_by"))
                        + CoreUtils.objectToJson(dsMoPrewkscfm.getString("prewkscfm_date"))
                        + CoreUtils.objectToJson(dsMoPrewkscfm.getString("remark"));
                boolean flat = StringUtils.equals(viewStr, dbStr);
                if (flat) {
                    continue;
                }
                //执行sql
                if (2 == dsMoPrewkscfm.getInt("prewk_item_src")) {
                    DataRow p = DataRowImpl.create();
                    p.setObject("org_code", params.getString("org_code"));
                    p.setObject("mo_code", params.getString("mo_code"));
                    p.setObject("user_code", requestHelper.getUser().getUserCode());
                    try {
                        // The SQL is lowercased and bound to org_code, mo_code and the current
                        // user. Any failure is rethrown as bs.msg.2650, which stops save at this
                        // row.
                        this.masterDaoHelper.hasData(dsMoPrewkscfm.getString("prewk_item_sql").toLowerCase(), p);
                    } catch (Exception e) {
                        throw new BusinessException(messageHelper.get("bs.msg.2650"));
                    }
                }
                //更新数据
                DataRow updatePrewkscfm = DataRowImpl.create();
                // The stored values of every key and compared column go in as old_ fields beside
                // the new values set below.
                updatePrewkscfm.setObject("old_org_code", dsMoPrewkscfm.getObject("org_code"));
                updatePrewkscfm.setObject("old_mo_code", dsMoPrewkscfm.getObject("mo_code"));
                updatePrewkscfm.setObject("old_prewk_item_code", dsMoPrewkscfm.getObject("prewk_item_code"));
                updatePrewkscfm.setObject("old_prewk_item_desc", dsMoPrewkscfm.getObject("prewk_item_desc"));
                updatePrewkscfm.setObject("old_prewkscfm_by", dsMoPrewkscfm.getObject("prewkscfm_by"));
                updatePrewkscfm.setObject("old_prewkscfm_date", dsMoPrewkscfm.getObject("prewkscfm_date"));
                updatePrewkscfm.setObject("old_is_prewkscfm", dsMoPrewkscfm.getObject("is_prewkscfm"));
                updatePrewkscfm.setObject("old_seq", dsMoPrewkscfm.getObject("seq"));
                updatePrewkscfm.setObject("old_remark", dsMoPrewkscfm.getObject("remark"));
                // Four cases. A 'y' SQL item needs a non-empty prewk_item_desc (else bs.msg.3764)
                // and copies it with the confirmer fields. An 'n' SQL item clears desc,
                // prewkscfm_by and prewkscfm_date. An 'n' on any other item clears only the
                // confirmer fields and keeps desc. Any other value lands in the last case and is
                // stored as 'y'.
                if ("y".equals(isPrewkscfm) && 2 == prewkItemSrc) {
                    if (row.notExistsOrIsEmpty("prewk_item_desc")) {
                        throw new BusinessException(messageHelper.get("bs.msg.3764"));
                    }
                    updatePrewkscfm.setObject("is_prewkscfm", row.getObject("is_prewkscfm"));
                    updatePrewkscfm.setObject("prewk_item_desc", row.getObject("prewk_item_desc"));
                    updatePrewkscfm.setObject("prewkscfm_by", row.getObject("prewkscfm_by"));
                    updatePrewkscfm.setObject("prewkscfm_date", row.getObject("prewkscfm_date"));
                    updatePrewkscfm.setObject("remark", row.getObject("remark"));
                    this.masterDaoHelper.updateTable("bs_mo_prewkscfm", updatePrewkscfm);
                } else if ("n".equals(isPrewkscfm) && 2 == prewkItemSrc) {
                    updatePrewkscfm.setObject("is_prewkscfm", "n");
                    updatePrewkscfm.setNull("prewk_item_desc");
                    updatePrewkscfm.setNull("prewkscfm_by");
                    updatePrewkscfm.setNull("prewkscfm_date");
                    updatePrewkscfm.setObject("remark", row.getObject("remark"));
                    this.masterDaoHelper.updateTable("bs_mo_prewkscfm", updatePrewkscfm);
                } else if ("n".equals(isPrewkscfm)) {
                    updatePrewkscfm.setObject("is_prewkscfm", "n");
                    updatePrewkscfm.setNull("prewkscfm_by");
                    updatePrewkscfm.setNull("prewkscfm_date");
                    updatePrewkscfm.setObject("remark", row.getObject("remark"));
                    this.masterDaoHelper.updateTable("bs_mo_prewkscfm", updatePrewkscfm);
                } else {
                    updatePrewkscfm.setObject("is_prewkscfm", "y");
                    updatePrewkscfm.setObject("prewk_item_desc", row.getObject("prewk_item_desc"));
                    updatePrewkscfm.setObject("prewkscfm_by", row.getObject("prewkscfm_by"));
                    updatePrewkscfm.setObject("prewkscfm_date", row.getObject("prewkscfm_date"));
                    updatePrewkscfm.setObject("remark", row.getObject("remark"));
                    this.masterDaoHelper.updateTable("bs_mo_prewkscfm", updatePrewkscfm);
                }
            } else {
                // A new row takes every submitted field as is. No SQL runs and no prewk_item_desc
                // check applies on this path.
                DataRow insertMoPrewk = DataRowImpl.create();
                insertMoPrewk.addAll(row);
                insertMoPrewk.setObject("seq", seq);
                this.masterDaoHelper.insertTable("bs_mo_prewkscfm", insertMoPrewk);
            }
        }
    }

    /**
     * 更新状态并记录日志
     */
    private void updateBsMoProg(DataRow dsMoProg, int moprewkStat) {
        //更新工单状态
        DataRow updateBsMo = DataRowImpl.create();
        // old_moprewk_stat is taken from dsMoProg, which is never reloaded, so it always holds the
        // status read at the start of save.
        updateBsMo.setObject("moprewk_stat", moprewkStat);
        updateBsMo.setObject("old_moprewk_stat", dsMoProg.getObject("moprewk_stat"));
        updateBsMo.setObject("old_org_code", dsMoProg.getObject("org_code"));
        updateBsMo.setObject("old_mo_code", dsMoProg.getObject("mo_code"));
        updateBsMo.setObject("old_seq", dsMoProg.getObject("seq"));
        this.masterDaoHelper.updateTable("bs_mo_prog", updateBsMo);
        //添加日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dsMoProg.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00017");
        bsLogDto.getBody().setString("doc_code", dsMoProg.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        DataRow otherRow = bsLogDto.add("bs_mo_prog");
        otherRow.setObject("old_moprewk_stat", dsMoProg.getObject("moprewk_stat"));
        otherRow.setObject("moprewk_stat", moprewkStat);
        this.bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * 校验sql类检查项的参数并执行sql
     */
    private void checkPrewkscfm(DataTable dataTable, DataRow params) {
        //sql类检查项只允许使用 org_code、mo_code、user_code 参数
        for (DataRow row : dataTable.getRows()) {
            // Only unconfirmed items with prewk_item_src 2 and a non-empty prewk_item_sql are run.
            // All other rows keep the values the caller already set.
            if ("y".equals(row.getString("is_prewkscfm"))) {
                continue;
            }
            if (2 != row.getInt("prewk_item_src") || row.notExistsOrIsEmpty("prewk_item_sql")) {
                continue;
            }
            DataRow p = DataRowImpl.create();
            p.setString("script_str", row.getString("prewk_item_sql"));
            try {
                // checkDbSql parses script_str and returns its parameter names in param_list. The
                // bs.msg.2657 thrown for any name other than org_code, mo_code or user_code is
                // caught below, so it marks the row with status 2 and does not fail the request.
                DataRow result = this.bsService.checkDbSql(p);
                List paramList = result.getObject("param_list", List.class);
                for (Object str : paramList) {
                    if (!"org_code".equals(str)
                            && !"mo_code".equals(str)
                            && !"user_code".equals(str)) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.2657"));
                    }
                }
                // p is reused and now holds only the three allowed bind values. user_code comes
                // from the current request's user.
                p.clear();
                p.setObject("org_code", params.getString("org_code"));
                p.setObject("mo_code", params.getString("mo_code"));
                p.setObject("user_code", requestHelper.getUser().getUserCode());
                // The whole statement is lowercased, string literals included.
                String sql = row.getString("prewk_item_sql").toLowerCase();
                // The row in dataTable gets status 1 even when the query returns no row. In that
                // case prewk_item_desc keeps whatever value it had.
                DataRow dataRow = this.masterDaoHelper.selectOne(sql, p);
                row.setObject("bs_prewk_execsql_stat", 1);
                if (dataRow != null) {
                    // Only the first column of the first row is used, taken in the order asMap
                    // yields its keys.
                    String key = dataRow.asMap().keySet().iterator().next();
                    String value = dataRow.getString(key);
                    // Capped at 2000 characters. Example: a 2500-character value keeps its first
                    // 2000 characters.
                    if (value != null && value.length() > 2000) {
                        row.setObject("prewk_item_desc", value.substring(0, 2000));
                    } else {
                        row.setObject("prewk_item_desc", value);
                    }
                }
            } catch (Exception e) {
                String message = e.getMessage();
                if (message != null && message.length() > 2000) {
                    message = message.substring(0, 2000);
                }
                // Any failure, a disallowed parameter included, is recorded on the row as status 2
                // with the error message cut to 2000 characters. Nothing is written to the
                // database here.
                row.setObject("bs_prewk_execsql_stat", 2);
                row.setObject("prewk_item_desc", message);
            }
        }
    }

}
