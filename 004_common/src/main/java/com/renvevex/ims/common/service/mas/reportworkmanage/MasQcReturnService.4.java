package com.renvevex.ims.common.service.mas.reportworkmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MasQcReturnService extends BaseService {

    // 取得报工工件合计
    public DataRow getBsMoProgWpTotal(DataRow dataRow) {

        // Only non-cancelled rows are summed. With no match, the aggregates come back null rather
        // than zero.
        String sql = "select min(a.wp_tbdate) as min_wp_tbdate," +
                " sum(a.wp_tqty) as wp_tqty," +
                " sum(a.wp_ngqty) as wp_ngqty" +
                " from\n (select * from bs_mo_prog_wp bmpw\n" +
                " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.is_cancel = 'n'";

        if (dataRow.existsAndNotEmpty("wu_code")) {
            sql += " and bmpw.wu_code =:wu_code";

        } else {
            // Rows without a work unit are stored as either null or '-', so both must match.
            sql += " and (bmpw.wu_code is null or bmpw.wu_code = '-')";
        }

        sql += ") a";
        return masterDaoHelper.selectOne(sql, dataRow);
    }

    // 取得工件完工进度
    public DataRow getWpProg(DataRow moInfo, DataRow wpInfo, String wuCode) {
        // 查询最新进度
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        // A blank work unit becomes "-", so it matches the rows stored without a unit.
        dataRow.setString("wu_code", StringUtils.isBlank(wuCode) ? "-" : wuCode);
        DataRow bsMoProgWpDataRow = null;

        // Type 2 tracks progress per work unit. Type 1 ignores the unit and takes the latest row
        // of the process.
        if (moInfo.getInt("cal_res_type") == 2) {
            String sql = "select bmpw.*, bmsw.p_qty from bs_mo_prog_wp bmpw left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id and bmpw.wu_code = bmsw.wu_code where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";

            if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                sql = "select bmpw.* from bs_mo_prog_wp bmpw where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.wu_code =:wu_code and bmpw.seq = (select max(bmpw1.seq) from bs_mo_prog_wp bmpw1 where bmpw1.org_code =:org_code and bmpw1.mo_code =:mo_code and bmpw1.mo_tpwp_id =:mo_tpwp_id and bmpw1.wu_code =:wu_code)";
            }
            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            if ("y".equals(wpInfo.getString("is_ngdeal_wp")) && bsMoProgWpDataRow != null) {
                // The NG-deal query above has no schedule join, so p_qty is filled from the order.
                // A null result is left as null.
                bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
            }

            // No progress row exists for this work unit. Look at the latest row of the process
            // across all work units. If that row belongs to a real work unit, reject the call and
            // name the work piece and that unit. If it has no unit or '-', return null.
            if (bsMoProgWpDataRow == null) {
                String sqlPro = "select bmpw.*, bmsw.p_qty from bs_mo_prog_wp bmpw \n" +
                        "left join bs_mo_sched_wp bmsw on bmpw.org_code = bmsw.org_code \n" +
                        "and bmpw.mo_code = bmsw.mo_code and bmpw.mo_tpwp_id = bmsw.mo_tpwp_id\n" +
                        "where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id\n" +
                        "and bmpw.seq = (select max(bmpw1.seq) \n" +
                        "from bs_mo_prog_wp bmpw1 \n" +
                        "where bmpw1.org_code =:org_code \n" +
                        "and bmpw1.mo_code =:mo_code \n" +
                        "and bmpw1.mo_tpwp_id =:mo_tpwp_id)\n";
                DataRow dataRowPro = masterDaoHelper.selectOne(sqlPro, dataRow);
                if (dataRowPro != null
                        && dataRowPro.existsAndNotEmpty("wu_code")
                        && !"-".equals(dataRowPro.getString("wu_code"))) {

                    throw new BusinessException(messageHelper.getAsFormat(
                            "mas.msg.0647",
                            new Object[]{wpInfo.getString("wp_code"), dataRowPro.getString("wu_code")}));
                }
            }

        } else if (moInfo.getInt("cal_res_type") == 1) {
            String sql = "select bs_mo_prog_wp.* from \n" +
                    "bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq = (select max(bmpw.seq) from bs_mo_prog_wp bmpw where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code and bmpw.mo_tpwp_id =:mo_tpwp_id)";
            bsMoProgWpDataRow = masterDaoHelper.selectOne(sql, dataRow);
            // This query does not join the schedule, so p_qty comes from the order instead.
            bsMoProgWpDataRow.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
        }
        // The result is also kept on wpInfo for later use. It stays null when no row is found or
        // when cal_res_type is neither 1 nor 2.
        wpInfo.setObject("bs_mo_prog_wp", bsMoProgWpDataRow);
        return bsMoProgWpDataRow;
    }

    @MasterTransactional
    public void qcMasLbScrap(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code", "mo_code"}, 3L);
        
        checkHelper.checkParams(params, new String[]{"sdcl_dts"}, 1L);

        // 取得订单
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
        params.setObject("mo_info", moInfo);
        // Only orders in phase 5 are processed. mo_info is still set on params before returning.
        if (5 != moInfo.getInt("phase_type")) {
            return ;
        }

        DataTable listTable = params.getObject("sdcl_dts", DataTable.class);
        List<DataRow> updateList = new ArrayList<>(16);
        List<DataRow> insertList = new ArrayList<>(16);
        List<DataRow> updateLbList = new ArrayList<>(16);
        for (DataRow mesMoLb : listTable.getRows()) {
            // 查询工件是否存在
            String sql = "select * from mes_mo_lb_mas where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
            DataRow lb = masterDaoHelper.selectOne(sql, mesMoLb);

            String lbSql = "select * from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code ";
            DataRow lbRow = masterDaoHelper.selectOne(lbSql, mesMoLb);
            // 查询lb_qty的数量是否为0
            if(NumberUtils.equal(lbRow.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                DataRow updateMesMoLb = DataRowImpl.create();
                updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
                updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                updateMesMoLb.setObject("old_lb_qty", lbRow.getObject("lb_qty"));
                updateMesMoLb.setObject("lb_qty", mesMoLb.getObject("lb_qty"));
                updateLbList.add(updateMesMoLb);
            }

            // The lookup runs before anything is written. Two entries for the same new lb_code in
            // sdcl_dts would both be queued for insert.
            if (null == lb) {
                // 新增工件
                DataRow addLb = new DataRowImpl();
                addLb.setObject("org_code", params.getObject("org_code"));
                addLb.setObject("mo_code", params.getObject("mo_code"));
                addLb.setObject("lb_code", mesMoLb.getString("lb_code"));
                addLb.setObject("wp_pass_qty", BigDecimal.ZERO);    // 完成报工数量
                addLb.setObject("lb_is_out", "n");   // 是否流出
                addLb.setObject("isrp_tpwp", "n");   // 是否再投入加工
                // Only lbcl_rs 1 counts as qualified. Every other value gives flow state 0.
                if (1 == mesMoLb.getInt("lbcl_rs")) {
                    addLb.setObject("wp_flow_stat", 1);   // 合格
                } else {
                    addLb.setObject("wp_flow_stat", 0);   // 不合格
                }
                addLb.setObject("lb_stat", 0);              // 正常
                // Scrap type is kept only when the deal type is 3 (scrap).
                if (3 == mesMoLb.getInt("ng_deal_type")) {
                    addLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                } else {
                    addLb.setObject("scrap_type", null);
                }
                insertList.add(addLb);

            } else {
                // 不合格且处理方式为报废时，更新报废类型
                if (2 == mesMoLb.getInt("lbcl_rs") && 3 == mesMoLb.getInt("ng_deal_type")) {
                    DataRow updateMesMoLb = DataRowImpl.create();
                    updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
                    updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                    updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                    updateMesMoLb.setObject("old_scrap_type", lb.getObject("scrap_type"));
                    updateMesMoLb.setObject("scrap_type", mesMoLb.getObject("scrap_type"));
                    updateList.add(updateMesMoLb);

                    // 检验结果为合格时，流转状态更新为合格
                } else if (1 == mesMoLb.getInt("lbcl_rs")) {
                    DataRow updateMesMoLb = DataRowImpl.create();
                    updateMesMoLb.setObject("old_org_code", mesMoLb.getObject("org_code"));
                    updateMesMoLb.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                    updateMesMoLb.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                    updateMesMoLb.setObject("old_wp_flow_stat", lb.getObject("wp_flow_stat"));
                    updateMesMoLb.setObject("wp_flow_stat", 1);
                    updateList.add(updateMesMoLb);
                }
            }
        }

        // Writes are batched after the loop, and an empty list is skipped.
        if (updateList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb_mas", updateList);
        }

        if (insertList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lb_mas", insertList);
        }

        if (updateLbList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", updateLbList);
        }
    }
}
