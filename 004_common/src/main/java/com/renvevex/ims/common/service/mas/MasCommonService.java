/*
 * Checks whether an lb may be operated on and works out its next process step, finds the first
 * step of an mo, seeds a mes_mo_lb_mas row for an mo in phase type 5, and starts production for an
 * mo. Each method validates against database rows read through the inherited masterDaoHelper and
 * checkHelper. Failures are reported as BusinessException with messages from messageHelper, so the
 * first failed rule stops the call. masCommonLbCheck calls getMoFirstWp when the lb has no current
 * step, and addMasLb writes the lb_stat, wp_flow_stat and lb_is_out values that masCommonLbCheck
 * later reads. moProduce hands the actual work to the injected invest services.
 */
package com.renvevex.ims.common.service.mas;

import com.renvevex.ims.common.service.mas.prodmanage.MasInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mas.prodmanage.MasInvestService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.common.service.mes.wpmanage.MesWpInvestService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class MasCommonService extends BaseService {
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    @Autowired
    private MasInvestNoMtrlLocService masInvestNoMtrlLocService;

    @Autowired
    private MasInvestService masInvestService;

    @Autowired
    private MesWpInvestService mesWpInvestService;

    /**
     * Returns the newest mes_mo_lb row for org_code and lb_code, joined with its current and next
     * step codes, its mes_mo_lb_mas status and the mo's pt_code, after a fixed sequence of
     * rejections. The returned row also gains next_wp_code and, when several successors exist,
     * wp_list. Optional keys in params (no_check_stat, mo_tpwp_id, mo_code, next_wp_code, wp_code,
     * lb_is_out, check_heat_type) switch extra checks on.
     */
    public DataRow masCommonLbCheck(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "lb_code"},
                3L);
        String sql = " a.org_code,a.mo_code,a.lb_code,a.lb_qty,a.init_lb_qty,a.sku_code,a.lbtype_code,a.lb_grp,a.tmp_lb_grp,a.mo_tpwp_id,a.dev_code,a.wu_code,a.lbwp_pbdate,a.lbwp_pedate,\n" +
                "a.wp_rs,a.ng_judge_type,a.next_mo_tpwp_id,a.is_tf_lb,a.new_lbtype_code,a.new_lb_code,a.src_lb_code,a.org_lb_code,a.src_mo_code,a.src_lb_type,a.is_split_lb,a.wp_rp_qty,a.wp_mj_qty,a.wp_sp_qty,a.wp_rw_qty,\n" +
                "a.wp_pt_qty,a.cur_wvalue,a.et_side,a.track_num,a.lpn_id,lpn,a.lb_grp_user,a.lb_grp_date,a.lbwp_id,a.bat_lbwp_id,a.rma_code,a.is_wp_cmp,a.is_chg_lb,a.chg_mo_code,a.chglb_user,a.chglb_date,a.is_print,a.print_user,a.print_date,a.print_times,\n" +
                "a.is_sdcl,a.sd_cl_user,a.sd_cl_date,a.is_cpx_pack,a.pallet_code,a.rework_tp_code,a.remark,a.is_third_print,a.created_by ,a.created_date ,a.updated_by ,a.updated_date ";
        // Join b supplies the current wp_code through mo_tpwp_id, and join wp supplies
        // next_wp_code through next_mo_tpwp_id. The correlated subquery keeps only the row with
        // the latest created_date when one lb_code has several mes_mo_lb rows in the org.
        String lbSql = "select " + sql +
                ",b.wp_code,wp.wp_code next_wp_code,c.lb_is_out,c.lb_code mas_lb_code,c.rp_code,\n" +
                "c.heat_code,c.heat_lotno,c.scrap_type,c.isrp_tpwp,c.lb_stat,c.wp_flow_stat, \n" +
                "c.wp_flow_qty,c.wp_pass_qty,mo.pt_code from mes_mo_lb a \n" +
                "left join bs_mo_tpwp wp\n" +
                "on a.mo_code = wp.mo_code and a.next_mo_tpwp_id =wp.mo_tpwp_id and a.org_code = wp.org_code\n" +
                "left join bs_mo_tpwp b\n" +
                "on a.mo_code = b.mo_code and a.mo_tpwp_id  =b.mo_tpwp_id and a.org_code = b.org_code\n" +
                "left join mes_mo_lb_mas c\n" +
                "on a.mo_code = c.mo_code and a.lb_code  =c.lb_code and a.org_code = c.org_code\n" +
                "left join bs_mo mo on a.mo_code = mo.mo_code and a.org_code = mo.org_code\n" +
                "where a.org_code=:org_code  and a.lb_code =:lb_code\n" +
                "and a.created_date = (\n" +
                "select max(created_date)\n" +
                "from mes_mo_lb where org_code=a.org_code  and lb_code =a.lb_code)";
        //获取lb主档信息
        DataRow lbinfo = masterDaoHelper.selectOne(lbSql, params);
        // No matching mes_mo_lb row raises an undefined message naming lb_code and org_code.
        if (lbinfo == null) {
            throw new BusinessException(checkHelper
                    .getColumnUndefinedMsg(params, new String[]{"lb_code", "org_code"}));
        }
        //检查是否料批已报废
        if (lbinfo.existsAndNotEmpty("scrap_type")) {
            // Any non-empty scrap_type rejects the lb, whatever its value.
            throw new BusinessException(
                    checkHelper.getColumnStatNotOptMsg(lbinfo, "lb_code", "scrap_type"));
        }

        //检查是否已完工
        if ("y".equals(lbinfo.getString("is_wp_cmp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0306",
                    params.getString("lb_code")));
        }
        //检查是否操作完返工料批
        if (lbinfo.existsAndNotEmpty("isrp_tpwp") && "y".equals(lbinfo.getString("isrp_tpwp"))) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0086", params.getString("lb_code")));
        }
        //检查是否操作完的返工扣报料批
        if (lbinfo.existsAndNotEmpty("rp_code")) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0250", params.getString("lb_code")));

        }
        //检查料批数量
        if (NumberUtils.lessEqual(lbinfo.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            // A quantity of zero is rejected as well as a negative one.
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0144", params.getString("lb_code")));

        }
        //检查料批锁定状态
        if (1 == lbinfo.getInt("lb_stat")) {
            throw new BusinessException(
                    checkHelper.getColumnStatNotOptMsg(lbinfo, "lb_code", "lb_stat"));
        }

        //检查是否在流转中 会用mas_lb_mas,看是否有在操作，如果有是不能操作
        if (NumberUtils.greater(lbinfo.getNumeric("wp_flow_qty"), BigDecimal.ZERO)) {
            // A wp_flow_qty above zero in mes_mo_lb_mas rejects the lb; zero passes.
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0218", params.getString("lb_code")));

        }
        //检查是否在流转中 会用mas_lb_mas,看wp_flow_stat、lb_stat是否有值
        if (0 == lbinfo.getInt("wp_flow_stat") && 2 == lbinfo.getInt("lb_stat")) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0219", params.getString("lb_code")));

        }

        //检查是否为转换过生成的料批
        if ("y".equals(lbinfo.getString("is_tf_lb"))) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.0085",
                            messageHelper.getColumn("lb_code"), params.getString("lb_code")));

        }
        //检查料批状态
        if (!params.exists("no_check_stat")
                && params.existsAndNotEmpty("mo_tpwp_id")
                && lbinfo.getInt("wp_rs") != 1) {
            throw new BusinessException(
                    checkHelper.getColumnStatNotOptMsg(lbinfo, "lb_code", "wp_rs"));

        }

        if (params.existsAndNotEmpty("no_check_stat") && "n".equals(params.getString("no_check_stat"))
                && lbinfo.getInt("wp_rs") != 1) {
            throw new BusinessException(
                    checkHelper.getColumnStatNotOptMsg(lbinfo, "lb_code", "wp_rs"));

        }

        //检查订单一致性
        if (params.existsAndNotEmpty("mo_code") && !params.getString("mo_code").equals(lbinfo.getString("mo_code"))) {
            // A given mo_code must equal the lb's mo_code; the message shows both values.
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0032",
                    params.getObject("mo_code"), params.getString("lb_code"), lbinfo.getString("mo_code")));

        }

        //获取下一工序
        if (lbinfo.existsAndNotEmpty("mo_tpwp_id")) {
            //取得下一工序wp_code
            if (lbinfo.existsAndIsEmpty("wp_code")) {
                // When the lb has a step id but no current wp_code, the successor table cannot be
                // queried, so next_wp_code from the next_mo_tpwp_id join is kept and any requested
                // next_wp_code must equal it.
                lbinfo.setString("next_wp_code", lbinfo.getString("next_wp_code"));
                if (params.existsAndNotEmpty("next_wp_code")
                        && !lbinfo.getString("next_wp_code").equals(params.getString("next_wp_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0034",
                            params.getString("next_wp_code"), lbinfo.getString("lb_code")));

                }
            } else {
                // Otherwise the successors are read from bs_mo_tpstru using the lb's mo_code and
                // wp_code and the caller's org_code.
                DataRow par = new DataRowImpl();
                par.setString("org_code", params.getString("org_code"));
                par.setString("mo_code", lbinfo.getString("mo_code"));
                par.setString("wp_code", lbinfo.getString("wp_code"));
                // Finds every step whose pre_wp_code is the lb's current step in the mo's route.
                String wpSql = "select * from bs_mo_tpstru where pre_wp_code =:wp_code and mo_code=:mo_code \n" +
                        " and org_code=:org_code \n";
                //获取料批的下一个工序
                DataTable table = masterDaoHelper.select(wpSql, par);
                //有多个可选下一工序
                if (table.size() >= 2) {
                    // For example, successors A, B and C give wp_list [A, B, C] and next_wp_code
                    // A. A single successor sets only next_wp_code, and no successor leaves the
                    // joined next_wp_code in place.
                    DataTable rowTable = new DataTable();
                    table.forEach(tableRow -> {
                        DataRowImpl wpRow = new DataRowImpl();
                        wpRow.setString("wp_code", tableRow.getString("wp_code"));
                        rowTable.add(wpRow);
                    });
                    lbinfo.setObject("wp_list", rowTable);
                }
                //有-个可选下一工序
                if (table.size() >= 1) {
                    lbinfo.setString("next_wp_code", table.get(0).getString("wp_code"));
                }

                // A requested next_wp_code must be one of the successor rows, so with no successor
                // rows any requested value is rejected.
                if (params.existsAndNotEmpty("next_wp_code")) {
                    String isExists = "n";
                    for (int i = 0; i < table.size(); i++) {
                        if (table.get(i).getString("wp_code").equals(params.getString("next_wp_code"))) {
                            isExists = "y";
                            break;
                        }
                    }
                    if ("n".equals(isExists)) {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0034",
                                params.getString("next_wp_code"), lbinfo.getString("lb_code")));

                    }

                }
            }
        } else {
            // An lb without mo_tpwp_id has no current step, so its next step is the mo's first
            // step; getMoFirstWp throws when none is found.
            DataRow firstParams = new DataRowImpl();
            firstParams.setString("org_code", params.getString("org_code"));
            firstParams.setString("mo_code", lbinfo.getString("mo_code"));
            DataRow firstInfo = getMoFirstWp(firstParams);
            lbinfo.setString("next_wp_code", firstInfo.getString("wp_code"));
            if (params.existsAndNotEmpty("next_wp_code")
                    && !params.getString("next_wp_code").equals(firstInfo.getString("wp_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0034",
                        params.getString("next_wp_code"), lbinfo.getString("lb_code")));

            }
        }

        //检查料批当前工序一致性
        if (params.existsAndNotEmpty("wp_code")) {
            // A requested current wp_code fails both when the lb has no current step and when its
            // step differs.
            if (lbinfo.existsAndIsEmpty("wp_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0035",
                        params.getString("lb_code")));

            } else {
                if (!params.getString("wp_code").equals(lbinfo.getString("wp_code"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0036",
                            params.getObject("wp_code"), params.getString("lb_code"),
                            lbinfo.getString("wp_code")));
                }
            }
        }

        //检查料批月结状态
        if (params.existsAndNotEmpty("lb_is_out") && "y".equals(params.getString("lb_is_out"))) {
            // When the caller passes lb_is_out "y", the lb must not be "n"; otherwise the lb must
            // not be "y". A value that is neither, such as null from an lb with no mes_mo_lb_mas
            // row, passes both tests.
            if ("n".equals(lbinfo.getString("lb_is_out"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0078",
                        params.getString("lb_code")));

            }
        } else {
            //检查当前料批是否月结
            if ("y".equals(lbinfo.getString("lb_is_out"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0038",
                        params.getString("lb_code")));

            }
        }

        //检查料批当前工序记录的流转状态
        if (lbinfo.existsAndNotEmpty("lbwp_id")) {
            // The query binds :lbwp_id from lbinfo itself. A missing mes_mo_lbwp row and a row
            // with wp_flow_stat 0 both reject the lb.
            String lbwpSql = "select  wp_flow_stat,lb_code,org_code,mo_code from mes_mo_lbwp where lbwp_id =:lbwp_id ";
            DataRow lbWpinfo = masterDaoHelper.selectOne(lbwpSql, lbinfo);
            if (lbWpinfo == null) {
                throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
                        checkHelper.getColumnNameAndValue(lbinfo, new String[]{"lbwp_id"})));

            } else {
                if (lbWpinfo.getInt("wp_flow_stat") == 0) {
                    throw new BusinessException(
                            checkHelper.getColumnStatNotOptMsg(lbinfo, "lb_code", "wp_rs"));
                }
            }
        }
        //检查热处理料批上线
        if (params.existsAndNotEmpty("mo_tpwp_id") && params.existsAndNotEmpty("check_heat_type") && params.getString("check_heat_type").equals("y")) {
            String lbHeatSql = "select lb_uprack_stat,lb_code from mas_heat_lb " +
                    "where lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id ";
            DataRow row = masterDaoHelper.selectOne(lbHeatSql, params);
            if (null != row && 1 == row.getInt("lb_uprack_stat")) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(row, "lb_code", "lb_uprack_stat"));
            }
        }
        return lbinfo;
    }

    /**
     * Builds the mo's step list, its route structure and the candidate first steps through three
     * mesLbScanCheckService calls, each feeding the next. It then marks the first candidate with
     * is_first_wp "y" and returns that row, ignoring later candidates. An empty or null list
     * raises mes.msg.0808 with the mo_code.
     */
    public DataRow getMoFirstWp(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"},
                3L);
        List<DataRowImpl> wpList = mesLbScanCheckService.getWpList(params.getString("org_code"), params.getString("mo_code"));
        List<DataRowImpl> tpstruList = mesLbScanCheckService.getTpstruList(params.getString("org_code"), params.getString("mo_code"), wpList);
        List<DataRowImpl> bsMoTpwpForms = mesLbScanCheckService.getFirstClctWp(params.getString("mo_code"), tpstruList, wpList);
        if (bsMoTpwpForms == null || bsMoTpwpForms.size() < 1) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0808", params.getString("mo_code")));
        }
        bsMoTpwpForms.get(0).setString("is_first_wp", "y");
        return bsMoTpwpForms.get(0);
    }


    /**
     * 写入mes_mo_lb_mas
     */
    public void addMasLb(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code"}, 3L);
        DataRow moRow = checkHelper.checkData("bs_mo", params, 1L);
        // The row is inserted only when the mo found in bs_mo has phase_type 5; any other phase
        // type leaves the table unchanged.
        if (5 == moRow.getInt("phase_type")) {
            // The initial values, lb_stat 0, wp_flow_stat 0 and isrp_tpwp "n", pass
            // masCommonLbCheck's lock, flow and rework checks. lb_is_out "n" fails that check only
            // when its caller requests lb_is_out "y".
            DataRow add = new DataRowImpl();
            add.setObject("org_code", params.getObject("org_code"));
            add.setObject("mo_code", params.getObject("mo_code"));
            add.setObject("lb_code", params.getString("lb_code"));
            add.setObject("wp_pass_qty", BigDecimal.ZERO);
            add.setObject("lb_is_out", "n");
            add.setObject("isrp_tpwp", "n");
            add.setObject("wp_flow_stat", 0);
            add.setObject("lb_stat", 0);
            masterDaoHelper.insertTable("mes_mo_lb_mas", add);
        }
    }

    /**
     * 订单生产
     *
     * @param params orgcode、mocode、wpcode sql 判断后生产或不生产
     */
    public void moProduce(DataRow params){
        //获取订单信息
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
        //获取工序信息
        DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mas", params, 1L);
        // Copies the step's mo_tpwp_id into the caller's params, which the bs_mo_prog_wp query
        // binds; the caller also sees the added key.
        params.setString("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        // cal_res_type 2 is tested first, so mo_stat matters only for other types; when neither
        // branch matches, nothing is done.
        if (moInfo.getInt("cal_res_type") == 2){
            String lbSql = "select * from bs_mo_prog_wp where mo_code =:mo_code and org_code =:org_code and mo_tpwp_id =:mo_tpwp_id  ";
            //获取该工序的投料团组
            DataTable table = masterDaoHelper.select(lbSql, params);
            for (int i = 0; i < table.size(); i++) {
                DataRow row1 = table.get(i);
                //订单工序团组状态为1或5时,执行挖预投序的逻辑
                if (row1.getInt("wp_stat") == 1
                        || row1.getInt("wp_stat") == 5) {
                    // Only groups with wp_stat 1 or 5 are processed. Each gets its own parameter
                    // row with "a"-prefixed keys, and mesCheckBtWpInvest, mesWpProductionCheck and
                    // mesWpProduction run on it in that order.
                    DataRow wpProductionParam = new DataRowImpl();
                    wpProductionParam.setString("aorg_code", moInfo.getString("org_code"));
                    wpProductionParam.setString("amo_code", moInfo.getString("mo_code"));
                    wpProductionParam.setString("awp_code", wpInfo.getString("wp_code"));
                    wpProductionParam.setString("awu_code", row1.getString("wu_code"));
                    wpProductionParam.setString("amo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    wpProductionParam.setString("tips_msg", "y");
                    //挖预投序
                    mesWpInvestService.mesCheckBtWpInvest(wpProductionParam);
                    //订单工序条件触发开工
                    mesWpInvestService.mesWpProductionCheck(wpProductionParam);
                    mesWpInvestService.mesWpProduction(wpProductionParam);
                }
            }
        } else if (moInfo.getInt("mo_stat") == 1) {
            // For an mo with mo_stat 1, the bs_mo_sched row supplies pbdate. include_pos 1 selects
            // masInvestService and any other value selects masInvestNoMtrlLocService; in both
            // branches the check call runs before saveInvest.
            DataRow schedData = checkHelper.checkData("bs_mo_sched", moInfo, 1L);
            DataRow investParams = new DataRowImpl();
            investParams.setString("org_code", moInfo.getString("org_code"));
            investParams.setString("pl_code", moInfo.getString("pl_code"));
            investParams.setString("mo_code", moInfo.getString("mo_code"));
            investParams.setDate("pbdate", schedData.getDate("pbdate"));
            investParams.setString("phase_code", moInfo.getString("phase_code"));
            if (1 == moInfo.getInt("include_pos")) {
                masInvestService.checkInvest(investParams);
                masInvestService.saveInvest(investParams);
            } else {
                masInvestNoMtrlLocService.checkInvestMo(investParams);
                masInvestNoMtrlLocService.saveInvest(investParams);
            }
        }
    }

}
