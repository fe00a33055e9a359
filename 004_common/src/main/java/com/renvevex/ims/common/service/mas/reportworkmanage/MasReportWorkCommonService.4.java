package com.renvevex.ims.common.service.mas.reportworkmanage;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

public class MasReportWorkCommonService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;
    @Autowired
    private MasReportAutoLdService masReportAutoLdService;


    /**
     * 报工共用检查
     */
    public void checkOtherPostInfo(DataRow moInfo, DataRow lbInfo, DataRow wpInfo, DataRow lbReportPrams) {
        //检查参数
        checkHelper.checkParams(lbReportPrams, new String[]{"skip_fifo"}, 3);
        //查询工单工序
        List<DataRowImpl> wpList = masLbScanCheckService.getWpList(moInfo.getString("org_code"), moInfo.getString("mo_code"));
        lbReportPrams.setObject("mo_tpwps", wpList);
        //查询工单工序结构
        List<DataRowImpl> tpstruList = masLbScanCheckService.getTpstruList(moInfo.getString("org_code"), moInfo.getString("mo_code"), wpList);
        lbReportPrams.setObject("mo_tpstrus", tpstruList);
        //批次FIFO检查
        if (NumberUtils.equal(lbInfo.getNumeric("wp_flow_qty"), BigDecimal.ZERO) && lbInfo.getInt("lb_stat") != 1) {
            // FIFO is checked only when the barcode has no flow quantity at this process and
            // lb_stat is not 1.
            masReportWorkPublicFunService.checkLbFifo(moInfo, lbInfo, wpInfo, lbReportPrams.getString("skip_fifo"), null);
        }
        DataRow progParams = new DataRowImpl();
        progParams.setString("org_code", moInfo.getString("org_code"));
        progParams.setString("mo_code", moInfo.getString("mo_code"));
        progParams.setString("wp_code", wpInfo.getString("wp_code"));
        DataRow wuInfo = lbReportPrams.existsAndNotNull("wu_info") ? (DataRow) lbReportPrams.getObject("wu_info", DataRow.class) : null;
        // Progress is looked up by work unit only when wu_info carries a non-empty wu_code.
        // Otherwise the wu argument is null.
        DataRow wpProg = getWpProg(moInfo, wpInfo, wuInfo != null && wuInfo.existsAndNotEmpty("wu_code") ? wuInfo.getString("wu_code") : null);
        // A missing progress row is allowed only for barcodes whose isrp_tpwp is "y". Otherwise
        // the message names the wu_code when one was given, and the wp_code when not.
        if (!"y".equals(lbInfo.getString("isrp_tpwp")) && wpProg == null) {
            if (wuInfo != null && wuInfo.existsAndNotEmpty("wu_code")) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2632", new Object[]{wuInfo.getString("wu_code"), moInfo.getString("mo_code")}));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2156", new Object[]{wpInfo.getString("wp_code"), moInfo.getString("mo_code")}));
            }
        }
        // wpProg can be null here when isrp_tpwp is "y". It is set before the calls below, which
        // receive only lbReportPrams.
        lbReportPrams.setObject("wp_prog_info", wpProg);
        postLdEmpCheck(lbReportPrams, moInfo, wpInfo, wpProg);
        checkWpProgQty(moInfo, wpInfo, wpProg, lbInfo);
        masReportWorkPublicFunService.checkWpDraw(lbReportPrams);
        masReportWorkPublicFunService.wpProduction(lbReportPrams);
        // moInfo is replaced by the row this check returns. The totals below and the mo_info entry
        // go on that row, and the caller's own moInfo is left unchanged.
        moInfo = checkHelper.checkData("bs_mo", moInfo, BsCheckType.BsMo.GET_MO_MAS_DATA);
        String sqlMoProg = "select sum(t_qty) t_qty, min(tb_date) tb_date, min(fw_bdate) fw_bdate, max(seq) seq\n" +
                " from bs_mo_prog\n" +
                "   where org_code =:org_code and mo_code =:mo_code";
        // Without GROUP BY the aggregate returns one row even when the order has no progress rows,
        // so the fields copied below can be null.
        DataRow bsMoProgDataRow = masterDaoHelper.selectOne(sqlMoProg, moInfo);
        if (null != bsMoProgDataRow) {
            moInfo.setNumeric("total_tqty", bsMoProgDataRow.getNumeric("t_qty"));
            moInfo.setDate("tb_date", bsMoProgDataRow.getDate("tb_date"));
            moInfo.setDate("fw_bdate", bsMoProgDataRow.getDate("fw_bdate"));
            moInfo.setLong("max_seq", bsMoProgDataRow.getLong("seq"));
        }
        lbReportPrams.setObject("mo_info", moInfo);
        // For report_work_type 9, the material draw, first piece and accumulate checks below run
        // only when is_submit is present and not "n".
        if (lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") == 9){
            if (lbReportPrams.notExistsOrIsNull("is_submit") || "n".equals(lbReportPrams.getString("is_submit"))){
                return;
            }
        }
        // Orders with mo_type 3 skip the automatic material draw check and the progress process
        // check.
        if (moInfo.getInt("mo_type") != 3) {
            //自动领料检查
            DataRow mtrlLdParams = new DataRowImpl();
            mtrlLdParams.setString("org_code", lbInfo.getString("org_code"));
            mtrlLdParams.setString("mo_code", moInfo.getString("mo_code"));
            mtrlLdParams.setString("lb_code", lbInfo.getString("lb_code"));
            mtrlLdParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            mtrlLdParams.setString("wp_code", wpInfo.getString("wp_code"));
            masReportAutoLdService.checkMtrlLd(mtrlLdParams, lbReportPrams);

            List<DataRowImpl> curLb = new ArrayList<>();
            // lbInfo must really be a DataRowImpl, or this cast throws.
            curLb.add((DataRowImpl) lbInfo);
            masLbScanCheckService.checkProgWp(moInfo, wpInfo, curLb);
        }


        //工序存在lb_work_type=2的子项时进行首件检查
        String lbwpSubSql = "select 1 from mes_mo_lbwp_sub \n" +
                "where mes_mo_lbwp_sub.org_code =:org_code \n" +
                "and mes_mo_lbwp_sub.mo_code  =:mo_code \n" +
                "and mes_mo_lbwp_sub.mo_tpwp_id =:mo_tpwp_id \n" +
                "and mes_mo_lbwp_sub.lb_work_type =2 \n";
        DataRow moLbwpSubPamras = new DataRowImpl();
        moLbwpSubPamras.setString("org_code", moInfo.getString("org_code"));
        moLbwpSubPamras.setString("mo_code", moInfo.getString("mo_code"));
        moLbwpSubPamras.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        // First piece checking applies only when the process has a sub row with lb_work_type 2.
        if (masterDaoHelper.hasData(lbwpSubSql, moLbwpSubPamras)){
            // 首件检查
            masLbScanCheckService.checkMoFirstPiece(lbReportPrams);
        }

        //报工类型不为4时，工序存在累计码则不允许报工
        if (lbReportPrams.existsAndNotNull("report_work_type") && lbReportPrams.getInt("report_work_type") != 4) {
            // Skipped when report_work_type is absent. Type 4 is allowed to report even when
            // accumulate labels exist.
            List<DataRow> accLbs = selectByMoAndWpBySplit(moInfo.getString("org_code"), moInfo.getString("mo_code"), wpInfo.getString("mo_tpwp_id"));
            if (accLbs != null && accLbs.size() > 0) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0734", new Object[]{wpInfo.getString("wp_code")}));
            }
        }
    }


    /**
     * 根据工单和工序查询工单的累计码
     * 按累计码标签数量拆分
     */
    public List<DataRow> selectByMoAndWpBySplit(String orgCode, String moCode, String moTpwpId) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("mo_tpwp_id", moTpwpId);
        String sql ="select null acclb_code, blt.label_temp_name, blt.prt_tool_type, wp.wp_code chk_wp_code, wp.wp_name chk_wp_name, o.olbrule_name, l.lbtype_name sub_lbtype_name, l.lb_crt_type, r.lbrule_name sub_lbrule_name, c.mtrl_name, b.*\n" +
                " from bs_mo_lb_stdacc b\n" +
                " left join bs_lbtype l on b.org_code = l.org_code and l.lbtype_code = b.sub_lbtype_code\n" +
                " left join bs_lbrule r on b.org_code = r.org_code and r.lbrule_code = b.sub_lbrule_code\n" +
                " left join bs_mtrl c on b.org_code = c.org_code and c.mtrl_code = b.mtrl_code\n" +
                " left join bs_olbrule o on b.org_code = o.org_code and o.olbrule_code = b.olbrule_code\n" +
                " left join bs_label_temp blt on blt.label_temp_code = b.label_temp_code\n" +
                " left join bs_mo_tpwp a on b.org_code = a.org_code and b.mo_code = a.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                " left join bs_wp wp on b.org_code = wp.org_code and a.wp_code = wp.wp_code \n" +
                " where b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.size() > 0) {
            List<DataRow> all = new ArrayList<>();
            for (DataRow bsMoLbStdaccDataRow : dataTable.getRows()) {
                // Each accumulate row becomes lb_cnt rows, each with lb_cnt 1 and a new global_id.
                // With lb_cnt 3 you get three rows. With lb_cnt 0 or less you get none.
                long lbCnt = bsMoLbStdaccDataRow.getLong("lb_cnt");
                for (int i = 0; i < lbCnt; i++) {
                    DataRow newDataRow = DataRowImpl.create();
                    newDataRow.addAll(bsMoLbStdaccDataRow);
                    newDataRow.setLong("lb_cnt", 1);
                    newDataRow.setString("global_id", uuidHelper.next());
                    all.add(newDataRow);
                }
            }
            return all;
        }
        // This shared empty list cannot be modified, so callers must not add to the result.
        return Collections.EMPTY_LIST;
    }

    /**
     * 获取下个工序信息
     */
    public DataRow getLbNextWp(DataRow lbInfo, String wpCode) {
        DataRow lbNextWp = masReportWorkPublicFunService.getLbNextWp(lbInfo, wpCode);
        // org_code is copied from the barcode so that the process checks below look up that
        // organization.
        lbNextWp.setString("org_code", lbInfo.getString("org_code"));
        // 检查工序
        DataRow bsWp = checkHelper.checkData("bs_wp", lbNextWp, 9L);
        lbNextWp.setString("wp_name", bsWp.getString("wp_name"));
        // Mas data is optional here. When it is absent, wp_dt_type and wp_kind stay unset.
        DataRow bsWpMas = checkHelper.checkData("bs_wp_mas", lbNextWp, 0);
        if (bsWpMas != null) {
            lbNextWp.setInt("wp_dt_type", bsWpMas.getInt("wp_dt_type"));
            lbNextWp.setInt("wp_kind", bsWpMas.getInt("wp_kind"));
        }
        return lbNextWp;
    }

    /**
     * 查找工序属性，调用公共
     */
    public void searchWpFlag(DataRow lbInfo, DataRow wpInfo) {
        masReportWorkPublicFunService.searchWpFlag(lbInfo, wpInfo);
    }

    /**
     * 并批 组批
     */
    public void mergeLb(DataRow params) {
        //参数检查
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lb_code", "wp_code", "rp_list"}, 3);
        //检查条码
        DataRow lbInfo = checkHelper.checkData("mes_mo_lb", params, 262145L);
        //检查工单
        DataRow moInfo = checkHelper.checkData("bs_mo_mas", lbInfo, 1L);
        //实体列表转换
        DataTable rpList = (DataTable) params.getObject("rp_list", DataTable.class);

        //检查合并码参数
        rpList.forEach(e -> checkHelper.checkParams(e, new String[]{"rp_code"}, 3));

        //先判断主条码是否存在累计码里面
        hasAccLbCheck(params);

        //检查lbInfo是否已出站
        if ("y".equals(lbInfo.getString("lb_is_out"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2729", new Object[]{lbInfo.getString("lb_code")}));
        }
        //检查主条码是否有合并单
        if ("y".equals(lbInfo.getString("isrp_tpwp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0624", new Object[]{lbInfo.getString("lb_code")}));
        }
        //检查主条码数量是否为0
        if (NumberUtils.equal(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0817", new Object[]{lbInfo.getString("lb_code")}));
        }

        //检查批次状态
        String lbSql = "select a.lb_code,b.lb_stat from mes_mo_lb a \n" +
                " left join mes_mo_lb_mas b on a.mo_code = b.mo_code and a.lb_code = b.lb_code and a.org_code = b.org_code \n" +
                "where a.lb_code =:lb_code and a.mo_code=:mo_code\n" +
                " and a.org_code=:org_code\n";
        // Re-read from the tables so the merge is refused for a missing barcode or one whose
        // lb_stat is 1.
        DataRow lbCurInfo = masterDaoHelper.selectOne(lbSql, params);
        if (null == lbCurInfo) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"lb_code", "org_code"}));
        } else if (1 == lbCurInfo.getInt("lb_stat")) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lbInfo, "lb_code", "lb_stat"));
        }
        String firstLb = lbInfo.getString("lb_code");
        // Stays empty unless mo_type is 2, and only then is the RMA of each merge code compared
        // with it.
        String rmaCode = "";
        DataRow firstInfo = null;
        if (2 == moInfo.getInt("mo_type")) {
            rmaCode = lbInfo.getString("rma_code");
        }
        List<DataRow> rpLbList = new ArrayList<>();
        for (int i = 0; i < rpList.size(); i++) {
            DataRow rpRow = rpList.get(i);
            //检查合并码
            DataRow rpHdParams = new DataRowImpl();
            rpHdParams.setString("org_code", lbInfo.getString("org_code"));
            rpHdParams.setString("rp_code", rpRow.getString("rp_code"));
            DataRow rpInfo = checkHelper.checkData("mas_rp_hd", rpHdParams, 1);
            //检查合并码状态
            if (rpInfo.getInt("rp_hd_stat") == 1) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(rpInfo, "rp_code", "rp_hd_stat"));
            } else if (rpInfo.getInt("rp_result") == 0 ||
                    rpInfo.getInt("rp_result") == 2) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(rpInfo, "rp_code", "rp_result"));
            } else if (rpInfo.getInt("lb_merge_stat") == 2) {
                throw new BusinessException(checkHelper.getColumnStatNotOptMsg(rpInfo, "rp_code", "lb_merge_stat"));
            }
            // 合并码工单=条码工单
            if (!lbInfo.getString("mo_code").equals(rpInfo.getString("mo_code"))){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0625", new Object[]{lbInfo.getString("lb_code"), lbInfo.getString("mo_code"), rpInfo.getString("rp_code"), rpInfo.getString("mo_code")}));
            }
            // Every merge code must target the barcode's next process, and it must belong to the
            // barcode's own order.
            DataRow wpInfo = getLbNextWp(lbInfo, params.getString("wp_code"));
            if (!wpInfo.getString("wp_code").equals(rpInfo.getString("merge_wp_code"))){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0626", new Object[]{lbInfo.getString("lb_code"), wpInfo.getString("wp_code"), rpInfo.getString("rp_code"), rpInfo.getString("merge_wp_code")}));
            }
            //检查主条码不能已经被该合并单组合过
            DataRow rpGet = new DataRowImpl();
            rpGet.setString("org_code", rpInfo.getString("org_code"));
            rpGet.setString("rp_code", rpInfo.getString("rp_code"));
            DataTable rps = masReportWorkPublicFunService.getRpMergeInfo(rpGet);
            // A merge code with no merge rows is rejected. Only the first row is used below.
            if (rps.isEmpty()) {
                throw new BusinessException(messageHelper.get("mas.msg.0224"));
            }
            DataRow rpLbInfo = rps.get(0);
            // The accumulate check runs on rp_lb_code only when the first merge row's lb_code
            // equals it.
            if (rpLbInfo.existsAndNotEmpty("rp_lb_code") && rpLbInfo.getString("lb_code").equals(rpInfo.getString("rp_lb_code"))) {
                DataRow rpCheck = new DataRowImpl();
                rpCheck.addAll(params);
                rpCheck.setString("lb_code", rpInfo.getString("rp_lb_code"));
                hasAccLbCheck(rpCheck);
            }
            rpLbList.add(rpLbInfo);
            if (2 == moInfo.getInt("mo_type")) {

                //获取合并码RMA
                String rmaSql = "select a.rp_code,a.org_code,a.mo_code,b.rma_code from mas_rp_hd a \n" +
                        "left join mes_mo_lb b on a.lb_code = b.lb_code and a.mo_code = b.mo_code and a.org_code = b.org_code \n" +
                        "where a.rp_code =:rp_code and a.org_code =:org_code \n";
                DataRow rmaInfo = masterDaoHelper.selectOne(rmaSql, rpRow);
                // The check is skipped when no row is found for the merge code. Otherwise its RMA
                // must equal the main barcode's RMA.
                if (null != rmaInfo && !rmaCode.equals(rmaInfo.getString("rma_code"))) {
                    String str1 = firstLb;
                    String str2 = lbInfo.getString("lb_code");
                    String str3 = checkHelper.getColumnNameAndValue(lbInfo, "rma_code");
                    String str4 = checkHelper.getColumnNameAndValue(rmaInfo, "rma_code");
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0325", new Object[]{str1, str3, str2, str4}));
                }
            }
            // Uses rp_lb_code from the request row, not from the merge header.
            if (rpList.get(i).existsAndNotEmpty("rp_lb_code")){
                // 检查合并条码是否已作为新条码存在
                DataRow checkNow = new DataRowImpl();
                checkNow.addAll(params);
                checkNow.setString("lb_code", rpList.get(i).getString("rp_lb_code"));
                String sql ="select lb.new_lb_code from mes_mo_tflb lb  \n" +
                        "where lb.org_code =:org_code and lb.mo_code=:mo_code and lb.new_lb_code=:lb_code";
                DataRow dataRow = masterDaoHelper.selectOne(sql, checkNow);
                if (dataRow != null){
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0347", new Object[]{checkNow.getString("lb_code")}));
                }
            }
        }
        //合并后数量不能超过工单标准批量
        BigDecimal lbStdQty = moInfo.getNumeric("lb_stdqty");
        // Only positive merge_qty values are summed. Example: lb_qty 40 with merge_qty 30, 0 and
        // 20 gives 90, which is rejected when lb_stdqty is 80.
        BigDecimal totalRpLbQty = rpLbList.stream().filter(x -> NumberUtils.greater(x.getNumeric("merge_qty"), BigDecimal.ZERO)).map(o -> o.getNumeric("merge_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal combinCardsQtys = NumberUtils.add(lbInfo.getNumeric("lb_qty"), totalRpLbQty);
        if (NumberUtils.greater(combinCardsQtys, lbStdQty)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0627", new Object[]{lbInfo.getString("lb_code"), combinCardsQtys, lbStdQty}));
        }
        // The main barcode, the quantities and the merge rows are handed back through params.
        params.setObject("lb_info", lbInfo);
        params.setNumeric("total_rp_lb_qty", totalRpLbQty);
        params.setNumeric("combin_cards_qty", combinCardsQtys);

        // The rows are cast to DataRowImpl, so getRpMergeInfo rows must be of that type.
        DataTable rpLbListData = new DataTable();
        for (DataRow dataRow : rpLbList){
            rpLbListData.add((DataRowImpl) dataRow);
        }
        params.setObject("rp_lb_list", rpLbListData);
    }


    /**
     * Rejects a barcode of this order that still has a job barcode row with lb_job_stat 1. The
     * message names the job detail and the barcode.
     */
    private void checkJobLbStat(DataRow dataRow) {
        String lbSql = " select a.lb_code,a.lb_job_stat,a.org_code,c.mo_code,c.mo_job_code,b.mo_job_dt_code,b.uncmp_qty,\n" +
                "a.lb_job_qty,b.job_qty,b.job_dt_stat,c.mo_job_stat,b.real_etime,c.real_etime job_etime\n" +
                "from mas_mo_job_lb a \n" +
                "left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code and a.org_code = b.org_code \n" +
                "left join mas_mo_job c on b.mo_job_code = c.mo_job_code and b.org_code = c.org_code \n" +
                "where a.lb_code =:lb_code and c.mo_code =:mo_code and a.org_code =:org_code and a.lb_job_stat = 1 \n";
        DataRow lbRow = masterDaoHelper.selectOne(lbSql, dataRow);
        if (null != lbRow) {
            String sql1 = checkHelper.getColumnNameAndValue(lbRow, "mo_job_dt_code");
            String sql2 = checkHelper.getColumnNameAndValue(lbRow, "lb_code");
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0319", new Object[]{sql1, sql2, messageHelper.getColumn("lb_job_stat"), columnMapHelper.getColumnValueName("lb_job_stat", lbRow.getInt("lb_job_stat"))}));
        }
    }
    /**
     * 检查条码是否已存在于累计码中
     */
    private void hasAccLbCheck(DataRow dataRow) {
        // The row must carry mo_code, org_code and lb_code. A match means the barcode is already
        // inside an accumulate label.
        String accRpSql = "select 1 from mes_mo_lb_acclb where mo_code =:mo_code and org_code =:org_code and lb_code =:lb_code\n";
        if (masterDaoHelper.hasData(accRpSql, dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0314", new Object[]{dataRow.getString("lb_code")}));
        }
    }
}
