package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClCommonService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MesLbScanCommonService extends BaseService {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;

    @Autowired
    private MesLbScanRpCheckService mesLbScanRpCheckService;

    @Autowired
    private GrantHelper grantHelper;

    @Autowired
    private BsService bsService;

    @Autowired
    private QcClCommonService qcClCommonService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    @Autowired
    private MesMoLbService mesMoLbService;

    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * 获取工序程信息。
     *
     * @param params 入参: org_code, mo_code, wp_code, wu_code(可选), is_rework(可选)
     * @return 出参: 产品、线体、工位、设备、数量信息, cl_lev_type, acc_lbs 等；返修或数据不存在时返回 null
     */
    public DataRow getBsMoProgWp(final DataRow params) {
        //参数核查
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code"}, 5L);
        //是否返修
        if (params.existsAndNotEmpty("is_rework") && "y".equals(params.getString("is_rework"))) {
            return null;
        }
        //生产订单数据检查
        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", params, 0L);
        // A missing order, a missing order process, or (for process-type orders) a missing
        // progress row all return null rather than raising.
        if (null == bsMoDataRow) {
            return null;
        }
        //根据生产订单及工序获取生产订单工序信息
        DataRow bsMoTpwpDataRow = this.checkHelper.checkData("bs_mo_tpwp_mes", params, 0L);
        if (null == bsMoTpwpDataRow) {
            return null;
        }
        DataRow result = DataRowImpl.create();

        result.setString("prod_code", bsMoDataRow.getString("prod_code"));
        result.setString("prod_name", bsMoDataRow.getString("prod_name"));
        result.setString("pl_code", bsMoDataRow.getString("pl_code"));
        result.setString("pl_name", bsMoDataRow.getString("pl_name"));
        result.setString("phase_code", bsMoDataRow.getString("phase_code"));
        result.setString("wp_name", bsMoTpwpDataRow.getString("wp_name"));

        //工序关联工位明细，可不存在
        if (params.notExists("wu_code")) {
            params.setString("wu_code", null);
        }

        DataRow bsWuDataRow = this.getWuByWp(bsMoDataRow, bsMoTpwpDataRow, params.getString("wu_code"));
        if (null != bsWuDataRow) {
            result.setString("wu_code", bsWuDataRow.getString("wu_code"));
            result.setString("wu_name", bsWuDataRow.getString("wu_name"));

            DataRow bsDevDataRow = mesLbScanCheckService.getDevByWu(bsWuDataRow);
            if (null != bsDevDataRow) {
                result.setString("dev_code", bsDevDataRow.getString("dev_code"));
                result.setString("dev_name", bsDevDataRow.getString("dev_name"));
            }
        } else {
            // The work unit fields are set to null even when none resolves, so callers always find
            // these keys. Device fields are only set when a device is found.
            result.setString("wu_code", null);
            result.setString("wu_name", null);
        }

        //过程批次工单
        if (bsMoDataRow.getInt("cal_res_type") == 2) {
            BigDecimal pQty = BigDecimal.ZERO;
            BigDecimal wpTqty = BigDecimal.ZERO;
            BigDecimal wpNgqty = BigDecimal.ZERO;
            DataRow bsMoProgWpDataRow = this.mesLbScanCheckService.getWpProg(bsMoDataRow, bsMoTpwpDataRow, null == bsWuDataRow ? null : bsWuDataRow.getString("wu_code"));

            if (null != bsMoProgWpDataRow) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
                if (null != bsWuDataRow) {
                    dataRow.setString("wu_code", bsWuDataRow.getString("wu_code"));
                }
                DataRow temp = this.mesLbScanCheckService.getBsMoProgWpTotal(dataRow);
                // The totals returned by getBsMoProgWpTotal replace the quantities on the progress
                // row before they are read below. wu_code is only added to the filter when a work
                // unit was resolved.
                bsMoProgWpDataRow.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
                bsMoProgWpDataRow.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));

                pQty = bsMoProgWpDataRow.getNumeric("p_qty");
                wpTqty = bsMoProgWpDataRow.getNumeric("wp_tqty");
                wpNgqty = bsMoProgWpDataRow.getNumeric("wp_ngqty");
            } else {
                // Without a progress row, the tested quantity is summed over all non-cancelled
                // progress rows of this order process, for every work unit. wp_ngqty stays zero,
                // and p_qty comes from the order itself.
                String sql = " select sum(wp_tqty) wp_tqty from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and is_cancel ='n'";
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
                DataRow moProgWpRow = masterDaoHelper.selectOne(sql, dataRow);
                if (moProgWpRow != null) {
                    wpTqty = moProgWpRow.getNumeric("wp_tqty");
                }
                pQty = bsMoDataRow.getNumeric("p_qty");
            }
            result.setNumeric("p_qty", pQty);
            result.setNumeric("wp_tqty", wpTqty);
            result.setNumeric("wp_ngqty", wpNgqty);

        } else if (bsMoDataRow.getInt("cal_res_type") == 1) {
            //工序工单
            DataRow bsMoProgWpDataRow = this.mesLbScanCheckService.getWpProg(bsMoDataRow, bsMoTpwpDataRow, params.getString("wu_code"));
            // Unlike the batch branch, a process-type order with no progress row yields no result
            // at all.
            if (null == bsMoProgWpDataRow) {
                return null;
            }

            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
            dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
            dataRow.setString("mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            dataRow.setString("wu_code",bsMoProgWpDataRow.getString("wu_code"));
            DataRow temp = this.mesLbScanCheckService.getBsMoProgWpTotal(dataRow);
            result.setNumeric("p_qty", bsMoProgWpDataRow.getNumeric("p_qty"));
            result.setNumeric("wp_tqty", temp.getNumeric("wp_tqty"));
            result.setNumeric("wp_ngqty", temp.getNumeric("wp_ngqty"));

            // For a process in an unordered group (par_wp_grp_type 2), the totals of the sibling
            // processes in the same par_wp_grp are added to this one's. The current wp_code is
            // excluded by the query, so it is not counted twice.
            if (bsMoTpwpDataRow.existsAndNotEmpty("par_wp_grp") && bsMoTpwpDataRow.getInt("par_wp_grp_type") == 2) {
                //无序汇总
                String sql = "select mo_tpwp_id from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and wp_code <>:wp_code and par_wp_grp =:par_wp_grp";
                DataTable dataTable = masterDaoHelper.select(sql, bsMoTpwpDataRow);
                if (dataTable.isNotEmpty()) {
                    BigDecimal wpTqty = BigDecimal.ZERO;
                    BigDecimal wpNgqty = BigDecimal.ZERO;

                    for (final DataRowImpl bsMoTpwp : dataTable.getRows()) {
                        // The same dataRow is reused for each sibling, and only mo_tpwp_id is
                        // replaced. The wu_code from the current progress row therefore also
                        // filters every sibling total.
                        dataRow.setString("mo_tpwp_id", bsMoTpwp.getString("mo_tpwp_id"));
                        temp = this.mesLbScanCheckService.getBsMoProgWpTotal(dataRow);
                        wpTqty = NumberUtils.add(wpTqty, temp.getNumeric("wp_tqty"));
                        wpNgqty = NumberUtils.add(wpNgqty, temp.getNumeric("wp_ngqty"));
                    }
                    // The result already holds this process's own totals. For example, 10 here
                    // plus siblings with 4 and 6 gives a wp_tqty of 20.
                    result.setNumeric("wp_tqty", NumberUtils.add(result.getNumeric("wp_tqty"), wpTqty));
                    result.setNumeric("wp_ngqty", NumberUtils.add(result.getNumeric("wp_ngqty"), wpNgqty));
                }
            }
        }

        // These rows are enriched in place with the rule message and regex, then returned as
        // acc_lbs.
        List<DataRow> bsMoLbStdaccList = mesLbScanCheckService.selectByMoAndWpBySplit(bsMoTpwpDataRow.getString("org_code"), bsMoTpwpDataRow.getString("mo_code"), bsMoTpwpDataRow.getString("mo_tpwp_id"));

        List<String> list = new ArrayList<>();
        for (DataRow bsMoLbStdacc : bsMoLbStdaccList) {
            //构建编码规则参数
            if (bsMoLbStdacc.existsAndNotEmpty("olbrule_code")) {
                DataRow in = new DataRowImpl();
                in.setString("model_code", "bs_olbrule");
                in.setObject("org_code", params.getObject("org_code"));
                in.setObject("olbrule_code", bsMoLbStdacc.getString("olbrule_code"));
                // The returned rule row is read directly below without a null check.
                in.setLong("check_type", 9L);
                DataRow olbruleData = checkHelper.checkData(in);

                String msg = "";
                if (olbruleData.existsAndNotEmpty("chk_pref_char")) {
                    msg = messageHelper.getColumn("chk_pref_char")+ messageHelper.get("common.colon") + olbruleData.getObject("chk_pref_char") + messageHelper.get("common.stopsign");
                }
                if (olbruleData.existsAndNotEmpty("chk_suff_char")) {
                    msg = msg + messageHelper.getColumn("chk_suff_char") + messageHelper.get("common.colon") + olbruleData.getObject("chk_suff_char") + messageHelper.get("common.stopsign");
                }
                if (olbruleData.existsAndNotEmpty("chk_char_len")) {
                    msg = msg + messageHelper.getColumn("chk_char_len") + messageHelper.get("common.colon") + olbruleData.getObject("chk_char_len") + messageHelper.get("common.stopsign");
                }
                //截取信息
                if (0 != olbruleData.getInt("cut_ord")) {
                    String val1 = columnMapHelper.getColumnValueName("cut_ord", olbruleData.getInt("cut_ord"));
                    msg = msg + messageHelper.getColumn("cut_ord") + messageHelper.get("common.colon") + val1 + messageHelper.get("common.stopsign");
                    if (olbruleData.existsAndNotEmpty("cut_bpos")) {
                        msg = msg + messageHelper.getColumn("cut_bpos") + messageHelper.get("common.colon") + olbruleData.getObject("cut_bpos") + messageHelper.get("common.stopsign");
                    }
                    if (olbruleData.existsAndNotEmpty("cut_rag")) {
                        msg = msg + messageHelper.getColumn("cut_rag") + messageHelper.get("common.colon") + olbruleData.getObject("cut_rag") + messageHelper.get("common.stopsign");
                    }
                    if (olbruleData.existsAndNotEmpty("cut_std_value")) {
                        msg = msg + messageHelper.getColumn("cut_std_value") + messageHelper.get("common.colon") + olbruleData.getObject("cut_std_value") + messageHelper.get("common.stopsign");
                    }
                }
                //去掉末尾的分隔符
                if (msg.length() > 0) {
                    // Every field appended above ends with common.stopsign, so dropping the last
                    // character removes the final separator. This strips it fully only while that
                    // message is one character long.
                    msg = msg.substring(0, msg.length() - 1);
                }
                // Only the first row for a given olbrule_code gets olbrule_msg and olbrule_regex.
                // Later rows that share the code are still returned in acc_lbs but without these
                // two fields.
                if (!list.contains(bsMoLbStdacc.getString("olbrule_code"))) {
                    bsMoLbStdacc.setString("olbrule_msg", msg);
                    bsMoLbStdacc.setString("olbrule_regex", olbruleData.getString("regex"));
                }

                list.add(bsMoLbStdacc.getString("olbrule_code"));
            }
        }

        result.setObject("acc_lbs", bsMoLbStdaccList);
        result.setInt("cl_lev_type", bsMoTpwpDataRow.getInt("cl_lev_type"));
        result.setString("is_bat_exec", bsMoTpwpDataRow.getString("is_bat_exec"));
        result.setString("wrule_code", bsMoTpwpDataRow.getString("wrule_code"));
        result.setString("label_temp_code", bsMoTpwpDataRow.getString("label_temp_code"));

        return result;
    }

    /**
     * 检查工位
     * 1.如果只有一个工位 返回工位
     * 2.如果有多个工位返回 需要选择工位
     * 3.如果没有工位 不需要选择工位
     *
     * @param params org_code, mo_code, wp_code
     * @return wu_is_require, 仅一个工位时含 wu_code
     */
    public DataRow checkWu(final DataRow params) {
        //参数检查
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code"}, 5L);

        DataRow result = new DataRowImpl();
        //获取当前订单的工序程按当前工序的所有工位
        String sql = "select wu.wu_code, wu.wu_name  from bs_mo_sched_wp pw \n" +
                "inner join bs_mo_tpwp bm on bm.mo_tpwp_id =pw.mo_tpwp_id \n" +
                "inner join bs_wu wu on wu.org_code = pw.org_code and wu.wu_code = pw.wu_code\n" +
                "where pw.org_code =:org_code and pw.mo_code =:mo_code and bm.wp_code =:wp_code\n" +
                "  and pw.wu_code <> '-' and pw.is_cancel = 'n'\n";

        DataTable dataTable = masterDaoHelper.select(sql, params);
        // Both one and several work units make selection required. Only the single-unit case also
        // fills in wu_code for the caller.
        if (dataTable.getRows().size() > 1) {
            result.setString("wu_is_require", "y");
        } else if (dataTable.getRows().size() == 1) {
            result.setString("wu_is_require", "y");
            result.setString("wu_code", dataTable.get(0).getString("wu_code"));
        } else {
            // With no scheduled work unit, the scan proceeds without one.
            result.setString("wu_is_require", "n");
        }
        return result;
    }

}
