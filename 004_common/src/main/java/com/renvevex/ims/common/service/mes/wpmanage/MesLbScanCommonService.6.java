package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This service loads batch and order step data for scanning and validates report-work quantities
 * against the order ceiling and earlier routed steps.
 */
public class MesLbScanCommonService extends BaseService {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * @description 批次工艺路线工序数据获取
     */
    public void getTpwpData(DataRow params) {
        // 参数检查
        checkTpwpDataParams(params);
        // 设置工艺路线工序数据
        setTpWpData(params);
        // 工单工序加载(计划)
        getMoSchedWpDatas(params);
        // 工单工序加载(进度)
        getMoProgWpDatas(params);
        // 工单TF数据加载
        getMoTfs(params);
    }

    /**
     * @description MES批数据获取
     */
    public DataRow getMesMoLbData(DataRow params) {
        DataRow result = DataRowImpl.create();
        // 获取批数据信息
        String sql = "select a.lb_code,a.org_code,a.mo_code,"
                + "\n" + "case when bstp.phase_code is null then m.phase_code else bstp.phase_code end phase_code," +
                "\nm.prod_code,p.prod_name,m.cust_code,c.cust_name,sc.pl_code,pl.pl_name," +
                "\nm.tp_code,a.lb_qty,a.lb_grp,wp1.wp_code as rp_wp_code,wp1.wp_name as rp_wp_name,rp.wp_rs as rp_wp_rs,"
                +
                "\nwp2.wp_code as up_wp_code,wp2.wp_name as up_wp_name,a.wp_rs,tp.tpstru_info"
                + "\nfrom mes_mo_lb a"
                + "\nleft join bs_mo m on a.org_code = m.org_code and a.mo_code = m.mo_code"
                + "\nleft join vi_bs_prod p on p.org_code = m.org_code and p.prod_code = m.prod_code"
                + "\nleft join bs_cust c on c.cust_code = m.cust_code"
                + "\nleft join bs_mo_sched sc on sc.org_code = m.org_code and sc.mo_code = m.mo_code"
                + "\nleft join bs_pl pl on pl.org_code = sc.org_code and pl.pl_code = sc.pl_code"
                +
                "\nleft join mes_mo_lb_rp rp on a.org_code = rp.org_code and a.lb_code = rp.lb_code and a.mo_code = rp.mo_code"
                +
                "\nleft join mes_lb_tp tp on a.org_code = tp.org_code and a.lb_code = tp.lb_code and a.mo_code = tp.mo_code"
                + "\nleft join bs_tp bstp on tp.org_code = bstp.org_code and tp.tp_code = bstp.tp_code"
                + "\nleft join mes_lb_tpwp tp1 on tp1.lb_tpwp_id = rp.lb_tpwp_id"
                + "\nleft join bs_wp wp1 on wp1.org_code = tp1.org_code and wp1.wp_code = tp1.wp_code"
                + "\nleft join bs_mo_tpwp tp2 on tp2.mo_tpwp_id = a.mo_tpwp_id"
                + "\nleft join bs_wp wp2 on wp2.org_code = tp2.org_code and wp2.wp_code = tp2.wp_code"
                +
                "\nwhere a.org_code =:org_code and a.lb_code =:lb_code order by a.created_date desc";
        // The ordering puts the most recently created batch row first.
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        // An unknown batch code for the org stops the whole load.
        if (null == dataRow) {
            String msg = messageHelper.getAsFormat("common.undefined.with.org",
                    messageHelper.getColumn("lb_code"), params.getString("lb_code"),
                    params.getString("org_code"));
            throw new BusinessException(msg);
        }
        result.setObject("mo_lb_row", dataRow);
        DataTable lbWpTable = new DataTable();
        // 获取批次下一工序
        try {
            DataTable dataTable = new DataTable();
            // An empty cur_lbs table is placed on the row before getLbNextWp receives it.
            dataRow.setObject("cur_lbs", dataTable);
            List<DataRowImpl> lbNextWp = getLbNextWp(dataRow);
            lbWpTable.addRows(lbNextWp);
            result.setObject("lb_wp_table", lbWpTable);
        } catch (Exception e) {
            result.setObject("lb_wp_table", lbWpTable);
        }

        // 获取投产工序数据
        DataTable moLbwpData = getMesMoLbwpData(dataRow);
        result.setObject("mo_wp_table", moLbwpData);

        return result;
    }

    /**
     * @description 获取工单的扫描报工信息
     */
    public DataRow getMesWpRptworkData(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 3L);
        DataRow result = DataRowImpl.create();
        if (params.existsAndNotEmpty("wp_code")) {
            DataRow bsMoTpwpDataRow = new DataRowImpl();
            bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
            bsMoTpwpDataRow.setString("org_code", params.getString("org_code"));
            bsMoTpwpDataRow.setString("mo_code", params.getString("mo_code"));
            bsMoTpwpDataRow.setString("wp_code", params.getString("wp_code"));
            bsMoTpwpDataRow.setLong("check_type", 1L);
            // The checked row supplies mo_tpwp_id, so both queries in this branch bind from it
            // instead of from params.
            bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

            String sql = "select sum(wp_rptqty) sum_wp_rptqty, sum(wp_psqty) sum_wp_psqty, sum(wp_ngqty) sum_wp_ngqty from mes_wp_rptwork where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
            if (params.existsAndNotEmpty("wu_code")) {
                sql = sql + " and wu_code =:wu_code";
                // The wu_code is copied here, so the detail query below can add its filter without
                // copying it again.
                bsMoTpwpDataRow.setString("wu_code", params.getString("wu_code"));
            }
            // The aggregate row replaces the empty result created above, and the detail table is
            // attached to it.
            result = masterDaoHelper.selectOne(sql, bsMoTpwpDataRow);

            // With no matching reports the sums come back empty and are shown as zero.
            if (result.existsAndIsEmpty("sum_wp_rptqty")) {
                result.setNumeric("sum_wp_rptqty", BigDecimal.ZERO);
            }
            if (result.existsAndIsEmpty("sum_wp_psqty")) {
                result.setNumeric("sum_wp_psqty", BigDecimal.ZERO);
            }
            if (result.existsAndIsEmpty("sum_wp_ngqty")) {
                result.setNumeric("sum_wp_ngqty", BigDecimal.ZERO);
            }
            // 获取工单的扫描报工表格数据
            sql = "select mmr.*, bmt.wp_code, wp.wp_name, wu.wu_name, vi_created_name.created_name, vi_updated_name.updated_name\n"
                    +
                    " from mes_wp_rptwork mmr\n" +
                    " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = mmr.mo_tpwp_id\n" +
                    " left join bs_wp wp on wp.org_code = bmt.org_code and wp.wp_code = bmt.wp_code\n" +
                    " left join bs_wu wu on wu.org_code = mmr.org_code and wu.wu_code = mmr.wu_code\n" +
                    " left join vi_created_name on mmr.created_by = vi_created_name.user_code\n" +
                    " left join vi_updated_name on mmr.updated_by = vi_updated_name.user_code" +
                    " where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id";
            if (params.existsAndNotEmpty("wu_code")) {
                sql = sql + " and mmr.wu_code =:wu_code";
            }
            DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
            result.setObject("mo_wp_rptwork", dataTable);
        }
        // This runs with or without wp_code. It covers the whole order across all steps and work
        // units and binds from params.
        String sql = "select mmr.*, bmt.wp_code, wp.wp_name, wu.wu_name, vi_created_name.created_name, vi_updated_name.updated_name\n"
                +
                " from mes_wp_rptwork mmr\n" +
                " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = mmr.mo_tpwp_id\n" +
                " left join bs_wp wp on wp.org_code = bmt.org_code and wp.wp_code = bmt.wp_code\n" +
                " left join bs_wu wu on wu.org_code = mmr.org_code and wu.wu_code = mmr.wu_code\n" +
                " left join vi_created_name on mmr.created_by = vi_created_name.user_code\n" +
                " left join vi_updated_name on mmr.updated_by = vi_updated_name.user_code\n" +
                " where mmr.org_code =:org_code and mmr.mo_code =:mo_code";

        DataTable dataTable = masterDaoHelper.select(sql, params);
        result.setObject("mo_rptwork", dataTable);
        return result;
    }

    /**
     * @Description: 报工数据检查：验证工序进度状态、累计报工数量不超过工单投产上限，
     * 且不超过之前已完工工序的报工数量
     */
    public void checkMesWpRptworkData(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "wp_code", "rptwork_bdate",
                "rptwork_edate", "cur_rptqty", "cur_psqty" }, 3L);
        // Defaulting to zero keeps the NG-item check and the quantity sums below from meeting an
        // empty value.
        if (params.notExistsOrIsEmpty("cur_ngqty")) {
            params.setNumeric("cur_ngqty", BigDecimal.ZERO);
        }
        // A positive NG quantity requires bs_ng_item. A zero NG quantity does not.
        if (NumberUtils.greater(params.getNumeric("cur_ngqty"), BigDecimal.ZERO)
                && params.notExistsOrIsEmpty("bs_ng_item")) {
            throw new BusinessException(messageHelper.get("mes.msg.1198"));
        }
        DataRow bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
        bsMoTpwpDataRow.setString("org_code", params.getString("org_code"));
        bsMoTpwpDataRow.setString("mo_code", params.getString("mo_code"));
        bsMoTpwpDataRow.setString("wp_code", params.getString("wp_code"));
        bsMoTpwpDataRow.setLong("check_type", 1L);
        // The returned row replaces the one built here and supplies mo_tpwp_id, seq and the
        // par_wp_grp fields used below.
        bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);
        String sql;
        DataRow dataRow;
        // 取当前报工工序最大序号的工序进度信息，工序状态不为2时报错
        sql = "select max(seq) max_seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
        if (params.existsAndNotEmpty("wu_code")) {
            // wu_code goes onto the bind row because every following query takes its parameters
            // from that row, not from params.
            bsMoTpwpDataRow.setString("wu_code", params.getString("wu_code"));
            sql = sql + " and wu_code =:wu_code";
        }
        dataRow = masterDaoHelper.selectOne(sql, bsMoTpwpDataRow);
        // When there is no progress record, the message depends on whether a work unit was given.
        if (dataRow.notExistsOrIsEmpty("max_seq")) {
            if (params.existsAndNotEmpty("wu_code")) {
                throw new BusinessException(
                        messageHelper.getAsFormat("mes.msg.1172", params.getString("mo_code"),
                                params.getString("wp_code"), params.getString("wu_code")));
            } else {
                throw new BusinessException(
                        messageHelper.getAsFormat("mes.msg.1706", params.getString("mo_code"),
                                params.getString("wp_code")));
            }
        }
        // This overwrites any seq that checkData put on the row, so the status lookup reads the
        // latest progress record.
        bsMoTpwpDataRow.setLong("seq", dataRow.getLong("max_seq"));
        sql = "select wp_stat from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and seq =:seq ";
        if (params.existsAndNotEmpty("wu_code")) {
            sql = sql + " and wu_code =:wu_code";
        }
        dataRow = masterDaoHelper.selectOne(sql, bsMoTpwpDataRow);
        // Only status 2 passes. An empty status is not rejected.
        if (dataRow.existsAndNotEmpty("wp_stat") && dataRow.getInt("wp_stat") != 2) {
            if (params.existsAndNotEmpty("wu_code")) {
                String wpStatMsg = columnMapHelper.getColumnValueName("wp_stat", dataRow.getInt("wp_stat"));
                throw new BusinessException(
                        messageHelper.getAsFormat("mes.msg.1792", params.getString("mo_code"),
                                params.getString("wp_code"), params.getString("wu_code"),
                                wpStatMsg));
            } else {
                String wpMsg = messageHelper.getColumn("wp_code") + messageHelper.get("common.colon")
                        + params.getString("wp_code");
                String wpStatMsg = columnMapHelper.getColumnValueName("wp_stat", dataRow.getInt("wp_stat"));
                throw new BusinessException(
                        messageHelper.getAsFormat("mes.msg.0967",
                                messageHelper.getColumn("mo_code"),
                                params.getString("mo_code"), wpMsg, wpStatMsg));
            }
        }
        // There is no wu_code filter here, so the total covers all work units even when wu_code
        // was given.
        sql = "select sum(wp_rptqty) sum_wp_rptqty from mes_wp_rptwork where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
        dataRow = masterDaoHelper.selectOne(sql, bsMoTpwpDataRow);
        if (dataRow.notExistsOrIsEmpty("sum_wp_rptqty")) {
            dataRow.setNumeric("sum_wp_rptqty", BigDecimal.ZERO);
        }
        // 累计报工数量不得超过工单的最大投产数量
        DataRow moInfo = checkHelper.checkData("bs_mo", params, 1L);
        DataRow param = DataRowImpl.create();
        param.setString("org_code", moInfo.getString("org_code"));
        param.setString("phase_code", moInfo.getString("phase_code"));
        param.setNumeric("p_qty", moInfo.getNumeric("p_qty"));
        BigDecimal totalProdHightLimit = mesLbScanSubmitService.getMaxPqty(param);
        //已报工数量合计+本次非良品数量+本次良品数量
        BigDecimal wpRptQty = NumberUtils.add(new BigDecimal[] { dataRow.getNumeric("sum_wp_rptqty"),
                params.getNumeric("cur_ngqty"), params.getNumeric("cur_psqty") });
        // A null ceiling from getMaxPqty means no upper limit is enforced.
        if (null != totalProdHightLimit && NumberUtils.greater(wpRptQty, totalProdHightLimit))
            throw new BusinessException(
                    messageHelper.getAsFormat("mes.msg.1216", params.getString("mo_code"),
                            params.getString("wp_code"), wpRptQty,
                            totalProdHightLimit));

        // 匹配工艺路线中当前报工工序之前需要生产的工序，如果报工数量（包括良品和非良品）大于这些工序的报工数量，
        // 为了避免出现产量大于投产产量的情况，NG并提示当前工序的报工数量之和大于之前工序的报工数量之和
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String wpCode = params.getString("wp_code");
        List<DataRowImpl> wpList = mesLbScanCheckService.getWpList(orgCode, moCode);
        List<DataRowImpl> tpstruList = mesLbScanCheckService.getTpstruList(orgCode, moCode,
                wpList);
        List<String> curWpCodeList = new ArrayList<>();
        curWpCodeList.add(wpCode);
        // 当前工序属于工序组时，按工序组类型汇总报工数量，并以组内序号最小的工序作为比较起点
        if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp")) {
            String parWpGrp = bsMoTpwpDataRow.getString("par_wp_grp");
            List<DataRow> randomWpGrpList = wpList.stream()
                    .filter(b -> b.getString("par_wp_grp").equals(parWpGrp))
                    .collect(Collectors.toList());
            BigDecimal curSumWpRptqty = BigDecimal.ZERO;
            // Type 1 uses this step's own reported total. Type 2 sums the progress totals of every
            // group member and lists all member codes in the error message.
            if (bsMoTpwpDataRow.getInt("par_wp_grp_type") == 1) {
                curSumWpRptqty = dataRow.getNumeric("sum_wp_rptqty");
            } else if (bsMoTpwpDataRow.getInt("par_wp_grp_type") == 2) {
                List<String> moTpwpIdList = randomWpGrpList.stream()
                        .map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id"))
                        .collect(Collectors.toList());
                curWpCodeList = randomWpGrpList.stream()
                        .map(bsMoTpwp -> bsMoTpwp.getString("wp_code"))
                        .collect(Collectors.toList());
                param = DataRowImpl.create();
                param.setString("org_code", params.getString("org_code"));
                param.setString("mo_code", params.getString("mo_code"));
                param.setObject("mo_tpwp_id", moTpwpIdList);
                String otherSql = "select mo_tpwp_id, sum(wp_tqty) sum_wp_tqty from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in(:mo_tpwp_id) group by mo_tpwp_id";
                DataTable parWpGrpDataTable = masterDaoHelper.select(otherSql, param);
                curSumWpRptqty = parWpGrpDataTable.stream().map(
                        parWpGrpDataRow -> parWpGrpDataRow.getNumeric("sum_wp_tqty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }

            // This replaces the total used for the ceiling check above; the predecessor checks
            // below use the group-based total. For a group type other than 1 or 2 the base is
            // zero, so only this report's quantities count.
            wpRptQty = NumberUtils.add(new BigDecimal[] { curSumWpRptqty,
                    params.getNumeric("cur_ngqty"), params.getNumeric("cur_psqty") });

            // The group member with the lowest seq becomes the reference step, so predecessors are
            // looked up from the start of the group, not from the reported step.
            DataRow firstWpDataRow = randomWpGrpList.stream()
                    .min(Comparator.comparing(o -> (o).getLong("seq"))).get();

            wpCode = firstWpDataRow.getString("wp_code");
        }

        // 获取当前报工工序之前需上站生产且未完工的工序
        List<DataRowImpl> prevWpList = mesLbScanCheckService.getPrevNotClctWps(0, moCode, wpCode, "y", tpstruList);
        if (prevWpList.size() > 0) {
            DataRow minNotClctDataRowRow = prevWpList.stream()
                    .min(Comparator.comparing(bsMoTpwp -> bsMoTpwp.getLong("seq")))
                    .get();
            // 获取序号最小的未完工工序之前需上站生产且已完工的工序
            prevWpList = mesLbScanCheckService.getPrevClctWps(moCode, minNotClctDataRowRow.getString("wp_code"), "y",
                    tpstruList);
        } else {
            // 获取当前工序之前需上站生产且已完工的工序
            prevWpList = mesLbScanCheckService.getPrevClctWps(moCode, wpCode, "y", tpstruList);
        }
        // Each predecessor must have reported at least wpRptQty. An empty list skips this check.
        for (DataRow prevWp : prevWpList) {
            if (prevWp.existsAndNotEmpty("par_wp_grp")) {
                List<String> moTpwpIdList = wpList.stream()
                        .filter(bsMoTpwp -> prevWp.getString("par_wp_grp")
                                .equals(bsMoTpwp.getString("par_wp_grp")))
                        .map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id"))
                        .collect(Collectors.toList());
                List<String> wpCodeList = wpList.stream()
                        .filter(bsMoTpwp -> prevWp.getString("par_wp_grp")
                                .equals(bsMoTpwp.getString("par_wp_grp")))
                        .map(bsMoTpwp -> bsMoTpwp.getString("wp_code"))
                        .collect(Collectors.toList());
                param = DataRowImpl.create();
                param.setString("org_code", params.getString("org_code"));
                param.setString("mo_code", params.getString("mo_code"));
                param.setObject("mo_tpwp_id", moTpwpIdList);
                String otherSql = "select mo_tpwp_id, sum(wp_tqty) sum_wp_tqty from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in(:mo_tpwp_id) group by mo_tpwp_id";
                DataTable parWpGrpDataTable = masterDaoHelper.select(otherSql, param);
                BigDecimal prevSumWpRptqty = BigDecimal.ZERO;
                // For type 1 the weakest member limits the group; for type 2 the members add up.
                // With member totals 50 and 30, type 1 allows up to 30 and type 2 up to 80.
                if (prevWp.getInt("par_wp_grp_type") == 1) {
                    DataRow minParWpGrpDataRow = parWpGrpDataTable
                            .stream()
                            .min(Comparator
                                    .comparing(parWpGrpDataRow -> parWpGrpDataRow.getNumeric("sum_wp_tqty")))
                            .get();
                    prevSumWpRptqty = minParWpGrpDataRow.getNumeric("sum_wp_tqty");
                } else if (prevWp.getInt("par_wp_grp_type") == 2) {
                    prevSumWpRptqty = parWpGrpDataTable.stream().map(
                            parWpGrpDataRow -> parWpGrpDataRow.getNumeric("sum_wp_tqty"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                }

                if (NumberUtils.greater(wpRptQty, prevSumWpRptqty)) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("mes.msg.1217",
                                    String.join("、", curWpCodeList), wpRptQty,
                                    String.join("、", wpCodeList), prevSumWpRptqty));
                }
            } else {
                // This reuses the sum query still held in sql from the cumulative-quantity step,
                // bound to the predecessor row, so prevWp must carry org_code, mo_code and
                // mo_tpwp_id, and sql must not be reassigned in between.
                DataRow prevRptqtyDataRow = masterDaoHelper.selectOne(sql, prevWp);
                BigDecimal prevSumWpRptqty = BigDecimal.ZERO;
                // A predecessor with no report rows counts as zero, so any positive quantity fails
                // against it.
                if (prevRptqtyDataRow.existsAndNotEmpty("sum_wp_rptqty")) {
                    prevSumWpRptqty = prevRptqtyDataRow.getNumeric("sum_wp_rptqty");
                }
                if (NumberUtils.greater(wpRptQty, prevSumWpRptqty)) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("mes.msg.1217",
                                    String.join("、", curWpCodeList), wpRptQty,
                                    prevWp.getString("wp_code"), prevSumWpRptqty));
                }
            }
        }

        // 自定义接口MesWpRptWorkCheckForApi
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesWpRptWorkCheckForApi(params));

        // These values are written back into params for the caller.
        params.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
        // This seq is the highest progress seq found earlier, which overwrote the seq returned by
        // checkData, not the route seq of the step.
        params.setLong("seq", bsMoTpwpDataRow.getLong("seq"));
    }

}
