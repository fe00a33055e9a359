package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MesSmartTranService extends BaseService {

    @Autowired
    private BsService bsService;

    @Autowired
    private ColumnMapHelper columnMapHelper;



    /**
     * 记录转序日志
     */
    private void upStTfLog(DataRow params, DataRow row) {

        // row must carry mo_hd. Its org_code and mo_code identify the logged document.
        DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);

        if (row.exists("bs_mo_log")) {
            DataRow bsMoLog = (DataRow) row.getObject("bs_mo_log", DataRow.class);
            DataRow otherBsLogRow = bsLogDto.add("bs_mo");

            String[] fie = {"is_tf_lock", "tf_lock_date", "have_paused"};
            BsUtils.copyNotBlankValue(bsMoLog, otherBsLogRow, fie);

            if (bsMoLog.existsAndNotEmpty("mo_stat")) {
                otherBsLogRow.setObject("mo_stat", bsMoLog.getObject("mo_stat"));
            }
        }

        if (row.exists("bs_mo_prog_log")) {
            DataRow bsMoLog = (DataRow) row.getObject("bs_mo_prog_log", DataRow.class);
            DataRow otherBsLogRow = bsLogDto.add("bs_mo_prog");

            String[] fie = {"tf_date", "tf_user", "tf_code"};
            BsUtils.copyNotBlankValue(bsMoLog, otherBsLogRow, fie);
        }

        final int calResType = bsMoHd.getInt("cal_res_type");

        String msg = "";
        // Resource type 2 prefixes the process, and the work unit when given, each followed by
        // "、".
        if (2 == calResType) {
            msg += messageHelper.getColumn("wp_code") + messageHelper.get("common.colon") + params.getString("wp_code") + "、";
            if (params.existsAndNotEmpty("wu_code")) {
                msg += messageHelper.getColumn("wu_code") + messageHelper.get("common.colon") + params.getString("wu_code") + "、";
            }
        }

        // 拼接描述信息

        /*
         * 本工序原材料传递类型：mtrl_tf_type
         * 本工序工装传递类型：mtool_tf_type
         * 本工序标准工时传递类型：post_tf_type
         * 用户输入的理由
         */
        if (params.existsAndNotEmpty("reson")) {
            String userCode = "";
            // The user code comes from params when supplied, otherwise from the current request
            // user.
            if (params.existsAndNotEmpty("user_code")) {
                userCode = params.getString("user_code");
            } else {

                userCode = requestHelper.getUser().getUserCode();
            }
            msg += messageHelper.getAsFormat("mes.msg.0276", new Object[]{
                    columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type")),
                    columnMapHelper.getColumnValueName("mtool_tf_type", params.getInt("mtool_tf_type")),
                    columnMapHelper.getColumnValueName("post_tf_type", params.getInt("post_tf_type")),
                    userCode,
                    params.getString("reson")
            });
        } else {
            msg += messageHelper.getAsFormat("mes.msg.0277", new Object[]{
                    columnMapHelper.getColumnValueName("mtrl_tf_type", params.getInt("mtrl_tf_type")),
                    columnMapHelper.getColumnValueName("mtool_tf_type", params.getInt("mtool_tf_type")),
                    columnMapHelper.getColumnValueName("post_tf_type", params.getInt("post_tf_type"))
                    });
        }

        // Overlong text throws before the log is inserted, so nothing is written. The remark limit
        // comes from ColumnDescDef.REMARK.
        if (ColumnDescDef.REMARK.getSize() < msg.length()) {
            String msg1 = messageHelper.getAsFormat("common.column.value.out.range", new Object[]{messageHelper.get("mes.msg.0297"), ColumnDescDef.REMARK.getSize()});
            throw new BusinessException(msg1);
        }

        bsLogDto.getBody().setObject("remark", msg);
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * 更新未转序的工序进度（bs_mo_prog_wp）的工序状态及转序信息
     */

    private void upStTfBsMoProgWp(DataRow params, DataRow row) {
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        final int calResType = moHd.getInt("cal_res_type");
        // Only progress rows not yet transferred (tf_code null) are selected.
        final String sql = "select org_code,mo_code,seq, mo_tpwp_id, wu_code, wp_ld_stat, wp_mtld_stat,\n" +
                "wp_pstld_stat, wp_stat, is_cancel, std_cy, wp_tbdate, wp_tedate,\n" +
                "tb_date, tb_user, tf_date, tf_user, tf_code \n" +
                "from bs_mo_prog_wp \n" +
                "where tf_code is null and org_code =:org_code and mo_code =:mo_code  ";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));

        DataTable progs = this.masterDaoHelper.select(sql, temp);

        // The untransferred rows are kept on row for every resource type, before any update.
        row.setObject("bs_mo_prog_wp_row", progs);

        // 计算资源类型为 1 时更新工单下全部未转序的工序
        if (1 == calResType) {
            // Resource type 1 moves every untransferred progress row of the order. The return
            // skips the per-process branch, and types other than 1 and 2 update nothing.
            DataTable ts = new DataTable();
            progs.forEach(
                    b -> {
                        DataRowImpl t = new DataRowImpl();
                        ts.add(t);
                        t.setObject("old_org_code", b.getObject("org_code"));
                        t.setObject("old_mo_code", b.getObject("mo_code"));
                        t.setObject("old_seq", b.getObject("seq"));
                        t.setObject("old_wp_stat", b.getObject("wp_stat"));
                        // tf_mo_stat	转移后MO状态	1-成功  2-停止
                        int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
                        // tf_mo_stat 1 maps to 4 and any other value to 5. The same mapping recurs
                        // wherever a target status is computed.
                        t.setObject("wp_stat", stat);
                        t.setObject("old_tf_code", b.getObject("tf_code"));
                        // This writes the tf_code that upStTfBsMoTf put on row, so that method
                        // must run first or tf_code stays null here.
                        t.setObject("tf_code", row.getObject("tf_code"));
                        t.setObject("old_tf_user", b.getObject("tf_user"));
                        t.setObject("tf_user", requestHelper.getUser().getUserCode());
                        t.setObject("tf_date", masterDaoHelper.getServerDateTime());
                    }
            );
            if (ts.isNotEmpty()) {
                masterDaoHelper.updateTable("bs_mo_prog_wp", ts.getRows());
            }
            return;
        }

        if (calResType == 2) {
            // The scalar subquery expects one bs_mo_tpwp row for this wp_code in the order.
            String sql1 = "select seq,mo_code,org_code,global_id,wp_stat,tf_code,tf_user,tf_date \n" +
                    "from bs_mo_prog_wp \n" +
                    "where tf_code is null and org_code =:org_code and mo_code =:mo_code \n" +
                    "and mo_tpwp_id=\n" +
                    "(select mo_tpwp_id from bs_mo_tpwp \n" +
                    "where org_code=:org_code and mo_code=:mo_code and wp_code=:wp_code)";
            temp.clear();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code", params.getObject("mo_code"));
            temp.setObject("wp_code", params.getObject("wp_code"));
            if (params.existsAndNotEmpty("wu_code")) {
                sql1 += " and wu_code =:wu_code ";
                temp.setObject("wu_code", params.getObject("wu_code"));
            }

            DataTable dts = masterDaoHelper.select(sql1, temp);
            if (dts.isNotEmpty()) {
                DataTable ups = new DataTable();
                for (DataRowImpl dataRow : dts.getRows()) {
                    DataRowImpl up = new DataRowImpl();
                    ups.add(up);
                    up.setObject("old_org_code", dataRow.getObject("org_code"));
                    up.setObject("old_mo_code", dataRow.getObject("mo_code"));
                    up.setObject("old_seq", dataRow.getObject("seq"));
                    up.setObject("old_wp_stat", dataRow.getObject("wp_stat"));
                    int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
                    up.setObject("wp_stat", stat);
                    up.setObject("old_tf_code", dataRow.getObject("tf_code"));
                    up.setObject("tf_code", row.getObject("tf_code"));
                    up.setObject("old_tf_user", dataRow.getObject("tf_user"));
                    up.setObject("tf_user", requestHelper.getUser().getUserCode());
                    up.setObject("tf_date", masterDaoHelper.getServerDateTime());
                }

                if (ups.isNotEmpty()) { masterDaoHelper.updateTable("bs_mo_prog_wp", ups.getRows()); }
            }
        }
    }

    /**
     * 查询各工序的数量汇总，存入 ds_wp_qty
     */
    private void upStTfDsWpQty(DataRow params, DataRow row) {

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));

        // t_qtys sums every progress row, while t_qty and wp_scqty sum only rows not yet
        // transferred (tf_code null or ''). For example, rows of 10 (untransferred) and 5
        // (transferred) give t_qtys 15 and t_qty 10. max(p_qty) collapses the order quantity
        // repeated by the join.
        String sql = "select max(a.p_qty) p_qty,c.wp_code,sum(b.wp_tqty) t_qtys,sum(case when b.tf_code is null or b.tf_code='' then b.wp_tqty else 0 end) t_qty, sum(case when b.tf_code is null or b.tf_code='' then b.wp_scqty else 0 end) wp_scqty\n" +
                "from bs_mo a\n" +
                "  left join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                " left join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code ";
        if (params.existsAndNotEmpty("wu_code")) {
            // Filtering b in the WHERE clause drops an order that has no progress row for this
            // work unit, so dts can be empty.
            sql += " and b.wu_code=:wu_code ";
            temp.setObject("wu_code", params.getObject("wu_code"));
        }
        sql += " group by c.wp_code";
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("ds_wp_qty", dts);
    }

    /**
     * 更新转序单
     */

    private void upStTfBsMoTf(DataRow params, DataRow row) {
        // The start time is taken before code generation and the lookup, and is stored as
        // btf_date.
        Date startTime = masterDaoHelper.getServerDateTime();
        String sql = "select global_id,tf_stat,tf_code from bs_mo_tf where org_code = :org_code and mo_code =:mo_code and tf_stat = 1 ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));

        DataTable dts = masterDaoHelper.select(sql, in);


        // 已存在待完成的转序单时沿用第一条的转序单号
        if (dts.isNotEmpty()) {
            // An order that already has an open transfer order (tf_stat 1) reuses the first one's
            // tf_code and inserts nothing. Later calls for the same order therefore share one
            // transfer order until its status changes.
            row.setObject("tf_code", dts.get(0).getObject("tf_code"));
            return;
        }

        // 生成 转序单号 tf_code
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        DataRow moSchedHd = (DataRow) row.getObject("mo_sched_hd", DataRow.class);

        in.clear();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("dn_rule_code", "BS_TF_CODE");

        final String tfCode = bsService.createCode(in);
        row.setObject("tf_code", tfCode);

        in.clear();
        in.setObject("tf_code", tfCode);
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("prod_code", moHd.getObject("prod_code"));
        in.setObject("pl_code", moSchedHd.getObject("pl_code"));
        in.setObject("mtrl_tf_type", params.getObject("mtrl_tf_type"));

        in.setObject("tf_mo_stat", params.getObject("tf_mo_stat"));

        // A new transfer order starts at tf_stat 1, the state the lookup above searches for.
        in.setObject("is_rx_bind_k", "n");
        in.setObject("is_rx_bind_c", "n");
        in.setObject("tf_stat", 1);
        in.setObject("btf_user", requestHelper.getUser().getUserCode());
        in.setObject("btf_date", startTime);

        in.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        in.setObject("post_tf_type", params.getObject("post_tf_type"));


        // 取得拆分后工单
        if (params.existsAndNotEmpty("mo_code_t")) {
            // When mo_code_t is given, row must carry mo_hd_new. Target codes come from that row,
            // not from params' mo_code_t.
            DataRow moHdNew = (DataRow) row.getObject("mo_hd_new", DataRow.class);
            in.setObject("mo_code_t", moHdNew.getObject("mo_code"));
            in.setObject("prod_code_t", moHdNew.getObject("prod_code"));
            in.setObject("pl_code_t", moHdNew.getObject("pl_code"));
        }


        this.masterDaoHelper.insertTable("bs_mo_tf", in);


    }

    /**
     * 更新工单
     */
    private void upStTfBsMo(DataRow params, DataRow row) {
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);

        // The status before this update is captured for the success-or-stop flag below.
        final int moStat = moHd.getInt("mo_stat");

        final int calResType = moHd.getInt("cal_res_type");

        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", params.getObject("mo_code"));

        if (1 == calResType) {

            up.setObject("old_mo_stat", moHd.getInt("mo_stat"));

            // tf_mo_stat	转移后MO状态  1-成功  2-停止
            int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
            up.setObject("mo_stat", stat);
        }

        if (2 == calResType) {

            // 存在 wu_code 时按工序及工作单元计算，否则按工序计算
            if (params.existsAndNotEmpty("wu_code")) {
                upStTfBsMoNotWu(params, row, up);

            } else {
                upStTfBsMoIsWu(params, row, up);
            }

        }

        if (up.existsAndNotEmpty("mo_stat")) {

            // 设置挂起状态
            if (5 == up.getInt("mo_stat")) {
                // A stopped order is marked paused, and the previous have_paused is kept for the
                // log.
                up.setObject("old_have_paused", moHd.getObject("have_paused"));
                up.setObject("have_paused", "y");
            }

            final int moStatUp = up.getInt("mo_stat");

            // This is "y" only when the order was in status 2 before this update and now moves to
            // 4 or 5. moStat was read from mo_hd before up was built.
            final String flagStat = 2 == moStat && (moStatUp == 4 || moStatUp == 5) ? "y" : "n";
            row.setString("stat_to_success_or_stop", flagStat);

            // Both calResType branches set old_mo_stat together with mo_stat, so it is present
            // whenever this block runs.
            if (up.getInt("old_mo_stat") != up.getInt("mo_stat")) {
                row.setObject("mo_stat_change", "y");
            }

            if (up.getInt("mo_stat") == 5) {
                row.setObject("stat_to_stop", "y");
            }

            if (up.getInt("mo_stat") == 4) {
                row.setObject("stat_to_success_work", "y");
            }

        }

        // This runs even when no status was computed. up then holds only the old_ key columns.
        masterDaoHelper.updateTable("bs_mo", up);

        // upStTfLog copies mo_stat and the other log fields from this entry, so update values are
        // merged into any existing bs_mo_log rather than replacing it.
        if (row.exists("bs_mo_log")) {
            DataRow bsMoLog = (DataRow) row.getObject("bs_mo_log", DataRow.class);
            bsMoLog.addAll(up);
        } else {
            row.setObject("bs_mo_log", up);
        }
    }

    /**
     * 不存在 wu_code 时，按照 wp_code、tf_mo_stat 计算工单状态
     */
    private void upStTfBsMoIsWu(DataRow params, DataRow row, DataRow up) {
        final DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);

        // For each process and work unit pair, row_number keeps only the latest progress row, for
        // example seq 1 and 2 of (A, wu1) keep seq 2. Only non-NG, collected, uncancelled
        // processes with is_rnd_wp_type 1 count. The max returns 0 only when every such latest row
        // already has the target status or belongs to the current wp_code, and 1 otherwise.
        String sql = "select max(case when wp_stat=:tf_m_stat or wp_code=:wp_code then 0 else 1 end) wp_stat from \n" +
                "(select c.wp_code,b.wp_stat,row_number() over(partition by b.mo_tpwp_id,b.wu_code order by b.mo_tpwp_id,b.wu_code ,b.seq desc) rw\n" +
                "from bs_mo a \n" +
                "  inner join bs_mo_prog_wp b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                "  inner join bs_mo_tpwp c on b.mo_tpwp_id=c.mo_tpwp_id \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and c.is_ngdeal_wp='n' and c.is_rnd_wp_type=1 and c.is_clct_wp = 'y' and b.is_cancel ='n'  ) x where rw=1";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        // tf_mo_stat	转移后MO状态  1-成功  2-停止
        int stat1 = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
        temp.setObject("tf_m_stat", stat1);
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        if (null == dataRow) {
            up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
            int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
            up.setObject("mo_stat", stat);
        } else {
            // 各末道工序均已达到转移后状态或为当前工序时，更新工单状态
            if (dataRow.getInt("wp_stat") == 0) {
                up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
                int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
                up.setObject("mo_stat", stat);
            }
        }
    }


    /**
     * 存在 wu_code 时，按照 wp_code、wu_code、tf_mo_stat 计算工单状态
     */
    private void upStTfBsMoNotWu(DataRow params, DataRow row, DataRow up) {
        final DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wu_code", params.getObject("wu_code"));
        String sql = "select a.mo_tpwp_id,a.wu_code,a.wp_stat,a.seq from bs_mo_prog_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and b.is_ngdeal_wp = 'n' and b.is_clct_wp = 'y' and a.is_cancel = 'n'";
        DataTable dts = this.masterDaoHelper.select(sql, temp);

        // 勾选转序后计算转移后的工单状态。
        getBsMoProgWps(params, temp);
        if (row.existsAndNotEmpty("bs_mo_prog_wps")) {
            DataTable bsMoProgWps = (DataTable) row.getObject("bs_mo_prog_wps", DataTable.class);
            String wp = "";
            String wu = "";
            if (params.existsAndNotEmpty("wp_code")) {
                wp = params.getString("wp_code");
            }
            if (params.existsAndNotEmpty("wu_code")) {
                wu = params.getString("wu_code");
            }
            // Progress rows are matched on wp_code and wu_code joined as one string, with a
            // missing part counted as empty. For example, "W1" and "U2" match "W1U2".
            String tempWw = wp + wu;
            if (StringUtils.isNotBlank(tempWw)) {
                String finalTempWw = tempWw;
                List<DataRowImpl> list = (List) bsMoProgWps.stream().filter(b -> {
                    String temps = (b.existsAndNotEmpty("wp_code") ? b.getString("wp_code") : "")
                            + (b.existsAndNotEmpty("wu_code") ? b.getString("wu_code") : "");
                    return finalTempWw.equals(temps);
                }).collect(Collectors.toList());
                // 排除当前工序、工作单元对应的进度记录
                if (!list.isEmpty()) {
                    DataTable t2 = new DataTable();
                    // The current work unit is excluded only together with the matched process.
                    // Its other processes stay in dts.
                    String wuCode  = params.getString("wu_code");
                    String moTpwpId = list.get(0).getString("mo_tpwp_id");
                    String tempWm = wuCode + moTpwpId;
                    List<DataRowImpl> tList2 = (List) dts.stream().filter(b -> {
                        String temps = b.getString("wu_code") + b.getString("mo_tpwp_id");
                        return !tempWm.equals(temps);
                    }).collect(Collectors.toList());
                    if (!tList2.isEmpty()) {
                        t2.addRows(tList2);
                    }
                    dts = t2;
                }

            }

        } else {
            // 排除当前工作单元的进度记录
            DataTable t1 = new DataTable();
            // Without cached progress, every row of the current work unit is dropped, whatever its
            // process.
            List<DataRowImpl> tList1 = (List) dts.stream().filter(b -> {
                return !params.getString("wu_code").equals(b.getString("wu_code"));
            }).collect(Collectors.toList());
            if (!tList1.isEmpty()) {
                t1.addRows(tList1);
            }
            dts = t1;
        }

        // An empty dts also leaves flag true below, so the same two values are set again.
        if (dts.isEmpty()) {
            // 没有其他工序时更新工单状态
            up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
            // tf_mo_stat	转移后MO状态   1-成功  2-停止
            int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
            up.setObject("mo_stat", stat);
        }
        // 每个工序、工作单元只保留 seq 最大的记录
        DataTable tempDts = new DataTable();
        // This keeps the row with the largest seq per mo_tpwp_id and wu_code. For example, seq 1,
        // 3, 2 keep 3. On equal seq the first row seen stays, because greater is strict.
        dts.forEach(
                b->{
                    if (tempDts.isEmpty()){
                        tempDts.add(b);
                    }else {
                        String s1 = b.getString("mo_tpwp_id")+b.getString("wu_code");

                        List<DataRowImpl> list1 = (List) tempDts.stream().filter(k -> {
                            String s2 = k.getString("mo_tpwp_id") + k.getString("wu_code");
                            return s1.equals(s2);
                        }).collect(Collectors.toList());

                        if (list1.isEmpty()){
                            tempDts.add(b);
                        }else {
                            DataRowImpl tempL = list1.get(0);
                            BigDecimal seqB = b.getNumeric("seq");
                            BigDecimal seqL = tempL.getNumeric("seq");
                            if (NumberUtils.greater(seqB, seqL)){
                                tempDts.remove(tempL);
                                tempDts.add(b);
                            }

                        }
                    }
                }
        );
        // AtomicBoolean serves as a mutable holder, since the lambda can only capture effectively
        // final locals. The status changes only if every remaining latest row already has the
        // target status.
        AtomicBoolean flag = new AtomicBoolean(true);
        tempDts.forEach(
                b->{
                    int stat1 = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
                    if (stat1 != b.getInt("wp_stat")){
                        flag.set(false);
                    }
                }
        );
        if (flag.get()){
            up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
            // tf_mo_stat	转移后MO状态   1-成功  2-停止
            int stat = params.getInt("tf_mo_stat") == 1 ? 4 : 5;
            up.setObject("mo_stat", stat);

        }

    }

    /**
     * 查询工单的工序进度，缓存到 params 中 row 的 bs_mo_prog_wps
     */
    private void getBsMoProgWps(DataRow params, DataRow temp) {
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        // Only a missing or empty cache triggers the query, so an empty result is queried again on
        // each call.
        if(row.notExistsOrIsEmpty("bs_mo_prog_wps")){

            String sql1 = "select a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.wp_ld_stat,\n" +
                    "a.wp_mtld_stat,a.wp_pstld_stat,a.wp_stat,a.is_cancel,a.std_cy,a.tb_date,\n" +
                    "a.tb_user,a.tf_date,a.tf_user,a.tf_code,b.wp_code\n" +
                    "from bs_mo_prog_wp a \n" +
                    "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                    "and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                    "where a.org_code =:org_code and a.mo_code =:mo_code  ";
            DataTable progwps = this.masterDaoHelper.select(sql1, temp);
            row.setObject("bs_mo_prog_wps", progwps);
        }
    }

}
