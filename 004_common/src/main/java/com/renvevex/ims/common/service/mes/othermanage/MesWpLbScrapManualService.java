/*
 * Manually scraps a defective-product code (lb_code) and writes the scrap quantity into the
 * order's progress records. checkLb loads the newest mes_mo_lb row for the code, joined with
 * order, schedule, line, material, customer and process-step data, and rejects codes that are used
 * up, finished, disposed, locked, shipped or whose order state forbids work. The one-argument
 * scrapLb re-runs checkLb, checks the requested quantity against the remaining and initial
 * quantities, calls the vendor check hook, and runs the two-argument overload inside the
 * master-transaction wrapper. That overload updates mes_mo_lb, writes an ims log, then updates
 * bs_mo_prog_wp and bs_mo_prog. Each update row pairs old_ keys holding the fetched values with
 * the new column values.
 */
package com.renvevex.ims.common.service.mes.othermanage;

import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 当前不良品报废手工作业
 */
public class MesWpLbScrapManualService extends BaseService {

    /**
     * Vendor hook service; its check, save-check and save methods are each invoked through
     * checkHelper.checkCustomInterfaceCall.
     */
    @Autowired
    private MesServiceIntercept mesServiceIntercept;
    /**
     * Used only to turn the numeric mo_stat into its display name for the order-state error
     * message.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 条码扫描检验，同时返回最新的制令单及条码在mes_mo_lb中的数据
     *
     * @param params 不良品码、制令单码
     * @return mes_mo_lb 最新数据
     */
    public DataRow checkLb(final DataRow params) {
        // Rejects the request before any query when org_code or lb_code is absent.
        checkHelper.checkDataRow(params, new String[]{"org_code", "lb_code"}, 5L);

        // A fresh bind row is built so the query sees only the named keys; the WHERE clause binds
        // org_code and lb_code only, so mo_code does not narrow the lookup.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("lb_code", params.getString("lb_code"));
        dataRow.setString("org_code", params.getString("org_code"));

        if (params.existsAndIsEmpty("mo_code")) {
            dataRow.setString("mo_code", "");
        }
        // 多条取最新一条
        String sql = "SELECT mml.org_code, mml.mo_code, mml.lb_code, mml.lb_qty, mml.init_lb_qty, mml.wp_sp_qty, mml.is_wp_cmp, mml.mo_tpwp_id, mml.wp_rs, mml.ng_judge_type, mml.wu_code, mml.is_sdcl, mml.remark, bms.pl_code, pl.pl_name, mo.is_over, mo.is_cancel, mo.prod_code, mtrl.mtrl_name prod_name, mo.mo_stat, mo.cust_code, cust.cust_name, bmt.wp_code, wp.wp_name " +
                "  from mes_mo_lb mml\n" +
                "  left join bs_mo mo on mo.org_code = mml.org_code and mo.mo_code = mml.mo_code\n" +
                "  left join bs_mo_sched bms on bms.org_code = mo.org_code and bms.mo_code = mo.mo_code\n" +
                "  left join bs_pl pl on bms.org_code = pl.org_code and pl.pl_code = bms.pl_code\n" +
                "  left join bs_mtrl mtrl on mtrl.org_code = mo.org_code and mtrl.mtrl_code = mo.prod_code\n" +
                "  left join bs_cust cust on cust.cust_code = mo.cust_code\n" +
                "  left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = mml.mo_tpwp_id and bmt.mo_code = mml.mo_code\n" +
                " left join bs_wp wp on wp.org_code = bmt.org_code and bmt.wp_code = wp.wp_code\n" +
                " where " +
                "  mml.org_code =:org_code and mml.lb_code =:lb_code order by mml.created_date desc";

        // The same lb_code can have several mes_mo_lb rows; ordering by created_date descending
        // makes get(0) below the most recent one.
        DataTable mesMoLbDataTable = masterDaoHelper.select(sql, dataRow);

        // No row at all means the code is unknown for this organisation; the message is built from
        // the lb_code, org_code and mo_code of params.
        if (mesMoLbDataTable.isEmpty())
            throw new BusinessException(
                    checkHelper.getColumnUndefinedMsg(params, new String[]{"lb_code", "org_code", "mo_code"}));

        DataRow mesMoLb = mesMoLbDataTable.get(0);

        // A code whose remaining lb_qty equals zero has nothing left to scrap.
        if (NumberUtils.equal(mesMoLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0462", params.getString("lb_code")));
        }

        if ("y".equals(mesMoLb.getString("is_wp_cmp"))) {
            // 不良品码[${lb_code}]工艺路线已完成,不允许作业!
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0306", params.getString("lb_code")));
        }

        if (mesMoLb.existsAndIsEmpty("mo_tpwp_id")) {
            // 不良品码[${lb_code}]工艺路线已完成,不允许作业!
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0307", params.getString("lb_code")));
        }

        // wp_rs 99 on the fetched row blocks any further work on the code.
        if (mesMoLb.getInt("wp_rs") == 99) {
            // 不良品码[${lb_code}]已处置,不允许作业!
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0308", params.getString("lb_code")));
        }

        // Order status 1 is rejected; the message shows the status by its mapped name rather than
        // the raw number.
        if (1 == mesMoLb.getInt("mo_stat")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.get("column.mo_code"), mesMoLb.getString("mo_code"),
                    messageHelper.get("column.mo_stat"), columnMapHelper.getColumnValueName("mo_stat", mesMoLb.getInt("mo_stat"))));
        }

        if ("y".equals(mesMoLb.getString("is_over"))) {
            // 不良品码[${lb_code}]工单[${mo_code}]已结案,不允许作业!
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0309", params.getString("lb_code"), mesMoLb.getString("mo_code")));
        }

        if ("y".equals(mesMoLb.getString("is_cancel"))) {
            // 不良品码[${lb_code}]工单[${mo_code}]已取消,不允许作业!
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0310", params.getString("lb_code"), mesMoLb.getString("mo_code")));
        }

        if ("y".equals(mesMoLb.getString("is_sdcl"))) {
            // 不良品码[${lb_code}]已锁定,不允许作业!
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0311", params.getString("lb_code")));
        }

        // 判断当前不良品在出货码中
        sql = "select mes_mo_sin.sin_code from mes_mo_sin \n" +
                "left join mes_mo_sin_lb on mes_mo_sin.sin_code = mes_mo_sin_lb.sin_code and mes_mo_sin.org_code = mes_mo_sin_lb.org_code\n" +
                " where " +
                " mes_mo_sin.org_code =:org_code and mes_mo_sin.mo_code =:mo_code and mes_mo_sin_lb.lb_code =:lb_code";
        // Binds the fetched row, not params, so mo_code here is the order found for the code; any
        // matching row means the code is already packed under a shipment code.
        DataRow mesMoSinDataRow = masterDaoHelper.selectOne(sql, mesMoLb);
        if (null != mesMoSinDataRow) {
            // 不良品[${lb_code}]在出货码[${sin_code}]中,不允许生产!
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0137", params.getString("lb_code"), mesMoSinDataRow.getString("sin_code")));
        }

        // 厂商接口
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesWpScrapCheckForApi(params));

        // Returns the joined row; scrapLb relies on its lb_qty, init_lb_qty, wp_sp_qty, wp_rs,
        // wu_code, mo_tpwp_id and remark columns.
        return mesMoLb;
    }

    /**
     * 不良品报废
     *
     * @param params 不良品码、制令单号、报废数量、报废原因
     * @return 空数据行
     */
    public DataRow scrapLb(final DataRow params) {
        // Scrapping additionally requires mo_code and scrap_qty, then re-validates the code with
        // checkLb so quantities come from current data.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "lb_code", "scrap_qty"}, 5L);
        DataRow mesMoLbDataRow = checkLb(params);

        BigDecimal lbQty = mesMoLbDataRow.getNumeric("lb_qty");
        BigDecimal initLbQty = mesMoLbDataRow.getNumeric("init_lb_qty");
        BigDecimal wpSpQty = mesMoLbDataRow.getNumeric("wp_sp_qty");

        BigDecimal pageScrapQty = params.getNumeric("scrap_qty");
        // 数量>当前批次  mes.msg.0092=报废数量[${scrap_qty}]不能大于当前不良品码数量[${lb_qty}]！
        if (NumberUtils.greater(pageScrapQty, lbQty)) {
            // Example: lb_qty 5 and scrap_qty 6 is rejected; scrap_qty 5 passes and would leave 0.
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0092", pageScrapQty, lbQty));
        }
        // 已报废数量 + 报废数量 > 初始数量 mes.msg.0093 报废数量[${sp_qty}]不能大于初始不良品码数量[${init_lb_qty}]
        BigDecimal sumSpQty = NumberUtils.add(wpSpQty, pageScrapQty);
        // Cumulative limit. Example: wp_sp_qty 3 plus scrap_qty 4 gives 7, which exceeds
        // init_lb_qty 6 and is rejected.
        if (NumberUtils.greater(sumSpQty, initLbQty)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0093", sumSpQty, initLbQty));
        }

        // 厂商接口
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesWpScrapSaveCheckForApi(params));

        // The writes run through checkHelper's master-transaction wrapper, and only after every
        // check and the vendor save-check have passed.
        checkHelper.doMasterTransactionWrapper(() -> {
            scrapLb(mesMoLbDataRow, params);
        });
        // The caller receives an empty row; all results are in the updated tables.
        return DataRowImpl.create();
    }

    /**
     * Performs no quantity validation itself; it expects mesMoLbDataRow to be the row returned by
     * checkLb and params to carry scrap_qty, scrap_reason, org_code, mo_code and lb_code.
     */
    @MasterTransactional
    public void scrapLb(DataRow mesMoLbDataRow, DataRow params) {
        BigDecimal lbQty = mesMoLbDataRow.getNumeric("lb_qty");
        // 报废数量
        BigDecimal pageScrapQty = params.getNumeric("scrap_qty");
        BigDecimal wpSpQty = mesMoLbDataRow.getNumeric("wp_sp_qty");

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoLbDataRow.getString("org_code"));
        dataRow.setString("mo_code", mesMoLbDataRow.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", mesMoLbDataRow.getString("mo_tpwp_id"));

        String sql = "select org_code, mo_code, seq, mo_tpwp_id, wu_code, wp_psqty, wp_scqty, wp_fpsqty from bs_mo_prog_wp\n" +
                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id order by created_date desc";
        // Progress rows for the code's order and process step, newest first.
        DataTable bsMoProgWpDataTable = masterDaoHelper.select(sql, dataRow);
        // A missing step progress aborts before anything is written.
        if (bsMoProgWpDataTable.isEmpty()) {
            // 无制令进度，不允许作业mes.msg.0042=制令单[${org_code}-${mo_code}]无法找到工单进度资料,不允许作业!
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0042", params.getString("org_code"), params.getString("mo_code")));
        }
        // 选取最新一条制令进度
        DataRow bsMoProgWpDataRow = bsMoProgWpDataTable.get(0);

        // 有工序代码时
        if (mesMoLbDataRow.existsAndNotEmpty("wu_code") && !"-".equals(mesMoLbDataRow.getString("wu_code"))) {
            // 取与当前工序代码匹配的制令进度
            List<DataRowImpl> temp = bsMoProgWpDataTable.stream().filter(bsMoProgWp -> bsMoProgWp.getString("wu_code").equals(mesMoLbDataRow.getString("wu_code"))).collect(Collectors.toList());
            // Example: step rows for wu_code A (newest) and B, with the code on B, select the B
            // row; with no match, or with an empty or "-" wu_code, the newest row is kept.
            if (temp.size() > 0) {
                bsMoProgWpDataRow = temp.get(0);
            }
        }


        // 不良品减少数量及增加已报废数量
        BigDecimal lastLbQty = NumberUtils.subtract(lbQty, pageScrapQty);

        // Old_ keys carry the fetched key columns plus the prior values of every column changed
        // below.
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", mesMoLbDataRow.getObject("org_code"));
        up.setObject("old_mo_code", mesMoLbDataRow.getObject("mo_code"));
        up.setObject("old_lb_code", mesMoLbDataRow.getObject("lb_code"));
        up.setObject("old_mo_tpwp_id", mesMoLbDataRow.getObject("mo_tpwp_id"));
        up.setObject("old_lb_qty", mesMoLbDataRow.getObject("lb_qty"));
        up.setObject("old_wp_sp_qty", mesMoLbDataRow.getObject("wp_sp_qty"));
        up.setObject("old_remark", mesMoLbDataRow.getObject("remark"));

        // 更新不良品数量
        up.setNumeric("lb_qty", lastLbQty);
        // 更新不良品报废数量
        up.setNumeric("wp_sp_qty", NumberUtils.add(wpSpQty, pageScrapQty));

        // 数量减少后，不良品数量为0时
        if (NumberUtils.equal(lastLbQty, BigDecimal.ZERO)) {
            // 设置处置结果为已报废
            up.setObject("old_wp_rs", mesMoLbDataRow.getObject("wp_rs"));
            // Only when the scrap empties the code. Example: lb_qty 4 and scrap_qty 4 give 0, so
            // wp_rs becomes 0 and ng_judge_type becomes 3, each with its old value recorded; a
            // partial scrap leaves both unchanged.
            up.setInt("wp_rs", 0);
            // 设置不良单据不再流转
            up.setObject("old_ng_judge_type", mesMoLbDataRow.getObject("ng_judge_type"));
            up.setInt("ng_judge_type", 3);
        }

        // 增加备注到不良品批次上
        if (mesMoLbDataRow.existsAndNotEmpty("remark")) {
            // The new reason is appended after a full-width semicolon so earlier remarks are kept.
            up.setString("remark", mesMoLbDataRow.getString("remark") + "；" + params.getString("scrap_reason"));
        } else {
            up.setString("remark", params.getString("scrap_reason"));
        }

        // mes_mo_lb is updated first; the log row that follows stores this same update row as its
        // data, under log type "m" and the lb_code as document code.
        masterDaoHelper.updateTable("mes_mo_lb", up);
        DataRow imsLogDataRow = DataRowImpl.create();
        imsLogDataRow.setString("log_type", "m");
        imsLogDataRow.setObject("log_data", up);
        imsLogDataRow.setString("doc_code", params.getString("lb_code"));
        masterDaoHelper.insertImsLog(imsLogDataRow);


        // 更新制令作业进度
        // 报废数量累加
        BigDecimal bsMoProgWpScQty = bsMoProgWpDataRow.getNumeric("wp_scqty");
        BigDecimal bsMoProgWpPsQty = bsMoProgWpDataRow.getNumeric("wp_psqty");
        BigDecimal bsMoProgWpFpsQty = bsMoProgWpDataRow.getNumeric("wp_fpsqty");

        // 当前工序还有在制数量大于报废数量，则扣除该工序的在制数量。
        if (NumberUtils.less(bsMoProgWpPsQty, pageScrapQty)) {
            // Clamped at zero instead of going negative. Example: wp_psqty 2 with scrap_qty 5
            // gives 0; wp_psqty 7 gives 2.
            bsMoProgWpPsQty = BigDecimal.ZERO;
        } else bsMoProgWpPsQty = NumberUtils.subtract(bsMoProgWpPsQty, pageScrapQty);

        // Same clamp for wp_fpsqty.
        if (NumberUtils.less(bsMoProgWpFpsQty, pageScrapQty)) {
            bsMoProgWpFpsQty = BigDecimal.ZERO;
        } else bsMoProgWpFpsQty = NumberUtils.subtract(bsMoProgWpFpsQty, pageScrapQty);


        up = new DataRowImpl();
        up.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
        up.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
        up.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
        up.setObject("old_mo_tpwp_id", bsMoProgWpDataRow.getObject("mo_tpwp_id"));
        // 累加报废数量
        up.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
        // The step's scrapped quantity grows by the full scrap_qty whatever wp_rs is.
        up.setNumeric("wp_scqty", NumberUtils.add(bsMoProgWpScQty, pageScrapQty));


        /**
         * 当前不良品处置结果=处置中/已送修的状态时
         * a.当在制数量>报废数量：则在制数量=在制数量-报废数量
         * b.当在制数量<报废数量：则在制数量=0
         * 当报废时，并且不良品批次不判退，那么投入数量=投入数量-报废数量
         */
        if (mesMoLbDataRow.getInt("wp_rs") == 99) {
        } else if (mesMoLbDataRow.getInt("wp_rs") == 1) {
            // Only a code with wp_rs 1 lowers the step's wp_psqty; for other wp_rs values only
            // wp_scqty is changed on this row.
            up.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
            up.setNumeric("wp_psqty", bsMoProgWpPsQty);

            // Looks for a mes_mo_lbwp row of this code and step with wp_rs 0 and ng_judge_type
            // other than 2.
            sql = "select global_id from mes_mo_lbwp lw where 1=1 and lw.wp_rs = 0 and lw.ng_judge_type <> 2 " +
                    "and lw.org_code =:org_code and lw.mo_code =:mo_code and lw.mo_tpwp_id =:mo_tpwp_id and lw.lb_code =:lb_code";
            DataTable dataTable = masterDaoHelper.select(sql, mesMoLbDataRow);
            // wp_fpsqty is lowered only when no such mes_mo_lbwp row exists.
            if (dataTable.isEmpty()) {
                up.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
                up.setNumeric("wp_fpsqty", bsMoProgWpFpsQty);
            }
        }


        // Step progress is written before the order-level progress is even looked up.
        masterDaoHelper.updateTable("bs_mo_prog_wp", up);

        // 工单当前总报废数量 累加报废数量
        sql = "select org_code, mo_code, seq, scrap_qty\n" +
                " from bs_mo_prog\n" +
                " where org_code =:org_code and mo_code =:mo_code order by created_date desc";
        // Reuses the bind row from the step query; only org_code and mo_code are referenced, so
        // the extra mo_tpwp_id key has no effect.
        DataTable bsMoProgDataTable = masterDaoHelper.select(sql, dataRow);
        // This check comes after the mes_mo_lb, log and bs_mo_prog_wp writes have been issued in
        // this method.
        if (bsMoProgDataTable.isEmpty()) {
            // 制令进度为空，不允许作业mes.msg.0042
            // 制令单[${org_code}-${mo_code}]无法找到工单进度资料,不允许作业!
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0042", params.getString("org_code"), params.getString("mo_code")));
        }
        // 选取最新一条制令进度
        DataRow bsMoProgDataRow = bsMoProgDataTable.get(0);

        // 累加报废数量
        up = new DataRowImpl();
        up.setObject("old_org_code", bsMoProgDataRow.getObject("org_code"));
        up.setObject("old_mo_code", bsMoProgDataRow.getObject("mo_code"));
        up.setObject("old_seq", bsMoProgDataRow.getObject("seq"));
        up.setObject("old_scrap_qty", bsMoProgDataRow.getObject("scrap_qty"));

        // Order-level scrap_qty on the newest bs_mo_prog row grows by the scrapped amount.
        // Example: 10 plus 4 gives 14.
        up.setNumeric("scrap_qty", NumberUtils.add(bsMoProgDataRow.getNumeric("scrap_qty"), pageScrapQty));

        // The last table write; the vendor save hook runs after it.
        masterDaoHelper.updateTable("bs_mo_prog", up);

        // 厂商接口，非标接口
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesWpScrapSaveForApi(params));
    }
}
