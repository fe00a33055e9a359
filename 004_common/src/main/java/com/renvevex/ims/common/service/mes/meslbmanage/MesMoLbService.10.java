package com.renvevex.ims.common.service.mes.meslbmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.springframework.beans.factory.annotation.Autowired;

// 工单标签
public class MesMoLbService extends BaseService {
    @Autowired
    private BsService bsService;

    private void checkThirdPrintLbs(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable lbs = queryInitLbsDatas(params);
        DataTable list = params.getObject("lbs", DataTable.class);
        // Either side being empty ends processing with no result message and no up_lbs.
        if (lbs.isEmpty() || list.isEmpty()) {
            params.setObject("end", "y");
            return;
        }
        DataTable ts = BsUtils.commonKeys(lbs, list, "lb_code", "lb_code");
        if (ts.isEmpty()) {
            params.setObject("end", "y");
            return;
        }
        AtomicInteger ie = new AtomicInteger(0);
        StringBuilder s = new StringBuilder();
        row.setLong("total_count", list.size());
        DataTable ups = new DataTable();
        // Printed labels are all counted even past the third, so the error count covers every
        // printed label. Unprinted labels with is_third_print 'n' are skipped with no update row.
        // Any other value, null included, gets an update row that resets is_third_print to 'n'.
        ts.forEach(b -> {
            if ("y".equals(b.getString("is_print"))) {
                ie.addAndGet(1);
                String msg = messageHelper.getAsFormat("mes.msg.2211", b.getString("lb_code"));
                // only the first three messages are collected
                if (ie.get() > 3) {
                    return;
                }
                s.append(msg + "\n");
            } else if ("n".equals(b.getString("is_third_print"))) {
                return;
            } else {
                DataRowImpl up = new DataRowImpl();
                ups.add(up);
                up.setObject("old_org_code", params.getObject("org_code"));
                up.setObject("old_mo_code", params.getObject("mo_code"));
                up.setObject("old_lb_code", b.getObject("lb_code"));
                up.setObject("old_is_print", "n");
                up.setObject("old_is_third_print", b.getString("is_third_print"));
                up.setObject("is_third_print", "n");
            }
        });
        row.setLong("total_error_count", ie.get());
        // Success is the requested count minus printed labels, so unmatched or skipped labels
        // count as successes. For example, 10 requested with 2 printed gives 8 successes.
        row.setLong("total_success_count", list.size() - ie.get());
        if (ie.get() == 0) {
            row.setString("result_message", messageHelper.getAsFormat("common.ui.batch.operator.msg", list.size(), list.size(), 0));
        } else {
            String msg = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", list.size(), (list.size() - ie.get()), ie.get());
            msg += "\n" + s;
            row.setString("result_message", msg);
        }
        row.setObject("up_lbs", ups);
    }

    private DataTable queryInitLbsDatas(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // 初始化标签数据 新增以前的标签数据
        String sql = "select mes_mo_lb.is_print,mes_mo_lb.is_third_print\n" +
                ",mes_mo_lb.lb_code, mes_mo_lb.print_user,mes_mo_lb.print_date,mes_mo_lb.print_times \n" +
                "from mes_mo_lb \n" +
                "where not exists  \n" +
                "(select 1 from bs_mo_tpwp b where b.org_code= mes_mo_lb.org_code and b.mo_code= mes_mo_lb.mo_code and \n" +
                "b.new_lbtype_code = mes_mo_lb.lbtype_code)\n" +
                "and mes_mo_lb.org_code=:org_code and mes_mo_lb.mo_code=:mo_code \n" +
                " and mes_mo_lb.created_date between :start and :end ";
        DataRow t = new DataRowImpl();
        t.setObject("org_code", params.getObject("org_code"));
        t.setObject("mo_code", params.getObject("mo_code"));
        t.setObject("start", moHd.getObject("created_date"));
        // The window runs from the work order's created_date to the server time plus one day, so
        // labels created today are always inside it.
        t.setObject("end", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        DataRow q = new DataRowImpl();
        q.setObject("a_sql", sql);
        q.setObject("a_params", t);
        DataTable dts = bsService.queryDatasExceed(q);
        return dts;
    }

    private void checkThirdPrintMo(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1L);
        DataRow mo = checkHelper.checkData(in);
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mo_hd", mo);
    }

    private void checkThirdPrintRow(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"lbs"}, 3L);
        // The row holder is created here so that later steps can write their results into it.
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void moCheckInit(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void checkMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow t = new DataRowImpl();
        t.addAll(params, "org_code", "mo_code");
        t.setObject("model_code", "bs_mo");
        t.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        t.setLong("check_type", 6209L);
        DataRow mo = checkHelper.checkData(t);
        row.setObject("mo_hd", mo);
        // Reuses the same parameter row, keeping org_code and mo_code and only switching the model
        // and check type.
        t.setObject("model_code", "bs_mo_smt");
        t.setLong("check_type", 0L);
        DataRow dataRowSmt = checkHelper.checkData(t);
        // A missing SMT header ends processing, but the null is still stored as mo_smt_hd.
        if (null == dataRowSmt) {
            params.setObject("end", "y");
        }
        row.setObject("mo_smt_hd", dataRowSmt);
    }

    private void moProdCheckMtrl(DataRow params) {
        DataRow t = new DataRowImpl();
        t.addAll(params, "org_code", "prod_code");
        t.setObject("model_code", "vi_bs_prod");
        t.setLong("check_type", 1L);
        checkHelper.checkData(t);
    }

    private void moProdCheckInit(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "prod_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void checkMoLbDsMoLbExGrp(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMoLb = row.getObject("ds_mo_lb", DataTable.class);
        DataTable ups = new DataTable();
        for (DataRowImpl b : dsMoLb.getRows()) {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_lb_code", b.getObject("lb_code"));
            if ("y".equals(params.getString("is_bind_grp"))) {
                // Every label in the batch is grouped under the first label's code, the first
                // label included.
                String lbCode = dsMoLb.get(0).getString("lb_code");
                // A label that already belongs to a group stops the whole batch, and no update
                // rows are stored.
                if (b.existsAndNotEmpty("lb_grp")) {
                    String msg = messageHelper.getAsFormat("mes.msg.1707", messageHelper.getColumn("lb_code"), b.getString("lb_code"), b.getString("lb_grp"));
                    throw new BusinessException(msg);
                }
                up.setObject("old_lb_grp", b.getObject("lb_grp"));
                up.setObject("old_lb_grp_user", b.getObject("lb_grp_user"));
                up.setObject("lb_grp", lbCode);
                up.setObject("lb_grp_user", requestHelper.getUser().getUserCode());
                up.setObject("lb_grp_date", masterDaoHelper.getServerDateTime());
                b.setObject("lb_grp", lbCode);
            }
            up.setObject("old_is_third_print", b.getObject("is_third_print"));
            up.setObject("is_third_print", "y");
        }
        row.setObject("mes_mo_lb_ups", ups);
        // After the update rows are built, is_third_print is dropped from both the rows and the
        // column list, so later users of ds_mo_lb see neither.
        dsMoLb.forEach(b -> {
                    if (b.exists("is_third_print")) {
                        b.remove("is_third_print");
                    }
                }
        );
        ColumnAttribute c = new ColumnAttribute();
        c.setName("is_third_print");
        dsMoLb.getColumns().remove(c);
    }

    private void checkMoLbDsMoLb(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String initLbtypeCode = moHd.getString("init_lbtype_code");
        BigDecimal albCn = row.getNumeric("alb_cn");
        // row_number over lb_code picks the first alb_cn unprinted labels of the initial label
        // type that have not been third-printed, in lb_code order.
        String sql = "select a.lb_code,lb_grp,lb_grp_user,is_third_print  " +
                "from (select is_third_print,lb_grp_user,lb_code,lb_grp,row_number()  over(order by lb_code) as lb_cn\n" +
                "from mes_mo_lb where org_code=:org_code and mo_code=:mo_code \n" +
                "and lbtype_code=:init_lbtype_code and is_print='n' and (is_third_print is null or is_third_print='n') order by lb_code\n" +
                ") a where a.lb_cn<=:alb_cn";
        DataRow t = new DataRowImpl();
        t.setObject("org_code", params.getObject("org_code"));
        t.setObject("mo_code", params.getObject("mo_code"));
        t.setObject("init_lbtype_code", initLbtypeCode);
        t.setObject("alb_cn", albCn);
        DataTable dsMoLb = masterDaoHelper.select(sql, t);
        // Fewer eligible labels than requested is an error. For example, asking for 10 when only 7
        // exist fails instead of taking the 7.
        if (NumberUtils.less(BigDecimal.valueOf(dsMoLb.size()), albCn)) {
            String msg = messageHelper.getAsFormat("mes.msg.2215", dsMoLb.size(), albCn);
            throw new BusinessException(msg);
        }
        row.setObject("ds_mo_lb", dsMoLb);
    }

    private void checkMoLbNum(DataRow params) {
        BigDecimal albCn = params.getNumeric("lb_cn");
        if (NumberUtils.greater(params.getNumeric("panel_cn"), BigDecimal.ZERO)) {
            DataRow row = params.getObject("row", DataRow.class);
            DataRow moSmtHd = null;
            // Reuses the SMT header already stored by checkMo when present, and otherwise loads it
            // here.
            if (row.notExistsOrIsEmpty("mo_smt_hd")) {
                DataRow t = new DataRowImpl();
                t.addAll(params, "org_code", "mo_code");
                t.setObject("model_code", "bs_mo_smt");
                t.setLong("check_type", 1L);
                moSmtHd = checkHelper.checkData(t);
            } else {
                moSmtHd = row.getObject("mo_smt_hd", DataRow.class);
            }
            // A positive panel_cn replaces lb_cn with joined_board times panel_cn. For example, 4
            // joined boards times 5 panels gives 20 labels.
            albCn = NumberUtils.multiply(moSmtHd.getNumeric("joined_board"), params.getLong("panel_cn"));
        }
        // Whichever way the count is derived, it must be positive. lb_cn 0 with no panel_cn fails
        // here.
        if (NumberUtils.lessEqual(albCn, BigDecimal.ZERO)) {
            String msg = messageHelper.get("mes.msg.2214");
            throw new BusinessException(msg);
        }
        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("alb_cn", albCn);
    }

    private void checkMoLbInit(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
        // Both counts are range-checked from zero to the INT64 maximum before any derivation.
        checkHelper.checkNumberDataRow(params, "lb_cn", 0x8800L, BigDecimal.ZERO, DbConstants.INT64_MAX_VALUE);
        checkHelper.checkNumberDataRow(params, "panel_cn", 0x8800L, BigDecimal.ZERO, DbConstants.INT64_MAX_VALUE);
        // is_bind_grp defaults to 'n', and only 'y' or 'n' are accepted.
        if (params.notExistsOrIsEmpty("is_bind_grp")) {
            params.setObject("is_bind_grp", "n");
        } else {
            String isBindGrp = params.getString("is_bind_grp");
            if (!"y".equals(isBindGrp) && !"n".equals(isBindGrp)) {
                DataRow t = new DataRowImpl();
                t.setObject("mes_grp_bind", params.getObject("is_bind_grp"));
                String msg = messageHelper.getAsFormat("common.not.support.input.format", checkHelper.getColumnNameAndValue(t, new String[]{"mes_grp_bind"}));
                throw new BusinessException(msg);
            }
        }
    }

    private void checkMoLbForPrintLb(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dsMoLb = params.getObject("ds_mo_lb", DataTable.class);
        // An empty request or no initial labels returns without setting mes_mo_lb_ups.
        if (dsMoLb.isEmpty()) {
            return;
        }
        DataTable lbs = queryInitLbsDatas(params);
        if (lbs.isEmpty()) {
            return;
        }
        DataTable ts = BsUtils.commonKeys(lbs, dsMoLb, "lb_code", "lb_code");
        if (ts.size() != dsMoLb.size()) {
            List<String> lbsTemp = new ArrayList<>();
            dsMoLb.forEach(b -> lbsTemp.add(b.getString("lb_code")));
            DataRow t = new DataRowImpl();
            // When none of the requested labels match, the first requested label is reported as
            // undefined.
            if (ts.isEmpty()) {
                t.addAll(params, "org_code", "mo_code");
                t.setObject("lb_code", dsMoLb.get(0).getObject("lb_code"));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(t, new String[]{"org_code", "mo_code", "lb_code"}));
            }
            ts.forEach(b -> {
                if (lbsTemp.contains(b.getString("lb_code"))) {
                    return;
                }
                t.addAll(params, "org_code", "mo_code");
                t.setObject("lb_code", b.getString("lb_code"));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(t, new String[]{"org_code", "mo_code", "lb_code"}));
            });
        }
        DataTable ups = new DataTable();
        row.setObject("mes_mo_lb_ups", ups);
        ts.forEach(b -> {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_lb_code", b.getObject("lb_code"));
            up.setObject("old_is_print", b.getObject("is_print"));
            up.setObject("old_print_user", b.getObject("print_user"));
            up.setObject("old_print_times", b.getObject("print_times"));
            up.setObject("is_print", "y");
            up.setObject("print_user", requestHelper.getUser().getUserCode());
            up.setObject("print_date", masterDaoHelper.getServerDateTime());
            // Each print adds one to print_times. For example, 2 becomes 3, and the previous value
            // is kept in old_print_times.
            up.setObject("print_times", NumberUtils.add(b.getNumeric("print_times"), BigDecimal.ONE));
        });
    }

    private void checkMoLbForPrintMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow t = new DataRowImpl();
        t.addAll(params, "org_code", "mo_code");
        t.setObject("model_code", "bs_mo");
        t.setLong("check_type", 1L);
        DataRow mo = checkHelper.checkData(t);
        row.setObject("mo_hd", mo);
    }

    private void checkMoLbForPrintInit(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"ds_mo_lb"}, 3L);
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    private void preCheckCommonLbCreMo(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // The order is checked only when ck_mo_stat is absent or empty.
        if (params.notExistsOrIsEmpty("ck_mo_stat")) {
            DataRow in = new DataRowImpl();
            in.setString("model_code", "bs_mo");
            in.setString("org_code", params.getString("org_code"));
            in.setString("mo_code", params.getString("mo_code"));
            long type = 6145L;
            // The base check type 6145 is combined with bit 0x2000, giving 14337.
            type |= 0x2000L;
            in.setLong("check_type", type);
            DataRow moHd = checkHelper.checkData(in);
            // An mo_hd already stored by an earlier step is kept.
            if (row.notExistsOrIsEmpty("mo_hd")) {
                row.setObject("mo_hd", moHd);
            }
        }
    }
}
