/*
 * Handles same-batch scanning and reporting for a work order's process step, driving one shared
 * DataRow context through several services. scanLb checks the required inputs, then disHtml runs a
 * fixed sequence: a standard-lot-size check, the scan and report-work checks in checkLb, restoring
 * dates saved before the check, a duplicate-batch guard, and then either automatic batch creation
 * with submission or transfer-batch release, depending on the scan value. Each step reads and
 * writes keys on that same context, such as cur_lbs, new_lbs, lb_info and is_submit_lb, so later
 * steps depend on what earlier ones set. queryTfWpScanDatas serves three read requests, and
 * updatePrintData records label printing on mes_mo_lb.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.renvevex.ims.common.service.mas.wpmanage.MasWpBasicConstant.CUR_LBS;

/**
* 同批扫描
*/
@Service
public class MasTfWpScanService extends BaseService {
    @Autowired
    private MasLbScanCheckService masLbScanCheckService;
    @Autowired
    private MasLbScanSubmitService masLbScanSubmitService;
    @Autowired
    private MasAccWpScanService masAccWpScanService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private MasLbScanCommonService masLbScanCommonService;
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * Writes the batch work type (2, same batch) and report type (7) onto the caller's context, so
     * they stay set after the call. The batch check works on the context itself and its result is
     * returned. The report-work check gets a separate row filled from the context, so top-level
     * keys it sets do not land on the context.
     */
    public DataRow checkLb(DataRow mesWpContext) {
        // 设置批量报工类型。2：同批
        mesWpContext.setInt("lb_work_type", 2);
        //设置报工类型。
        mesWpContext.setInt("report_work_type", 7);
        //校验扫描的批次
        DataRow checkResult = masLbScanCheckService.check(mesWpContext);
        //复制上下文后进行报工数据校验
        DataRow params = new DataRowImpl();
        params.addAll(mesWpContext);
        masReportWorkPublicFunService.masCheckData(params);
        return checkResult;
    }

    /**
     * 提交同批数据。
     *
     * @param mesWpContext
     * @return
     */
    public DataRow submitLb(DataRow mesWpContext) {
        // Stays null when cur_lbs is absent or empty; in that case the restore below is skipped as
        // well.
        Date oldLbwpPbdate = null;

        // The first cur_lbs row's old_lbwp_pbdate is saved before checkLb and written back after
        // it, so whatever the check sets there does not reach the submission.
        if (mesWpContext.existsAndNotEmpty(CUR_LBS)) {
            DataTable curLbs = mesWpContext.getObject(CUR_LBS, DataTable.class);
            if (curLbs.isNotEmpty()) {
                //保存校验前的时间，校验后还原。
                oldLbwpPbdate = curLbs.get(0).getDate("old_lbwp_pbdate");
            }
        }

        //保存校验。
        this.checkLb(mesWpContext);
        // Only the first row is restored; other cur_lbs rows keep whatever the check left.
        if (mesWpContext.existsAndNotEmpty(CUR_LBS)) {
            DataTable curLbs = mesWpContext.getObject(CUR_LBS, DataTable.class);
            if (curLbs.isNotEmpty()) {
                //重新赋值
                curLbs.get(0).setDate("old_lbwp_pbdate", oldLbwpPbdate);
            }
        }
        // Submission runs on the same context that has just been checked, with the restored date
        // in place.
        return masLbScanSubmitService.submit(mesWpContext);
    }

    /**
     * 扫描同批
     *
     * @param params
     */
    public DataRow scanLb(DataRow params) {
        // Throws before any processing if org_code, wp_type, cur_lbs or is_auto_generate_lb fails
        // the check. The returned row is the caller's own params, changed in place by disHtml.
        this.scanLbParams(params);
        //处理扫描结果
        this.disHtml(params);
        return params;
    }

    /**
     * 获取打印数据
     *
     * @param params
     * @return
     */
    public DataRow getPrintData(DataRow params) {
        DataRow result = masLbScanCommonService.getPrintData(params);
        return result;
    }

    /**
     * 更新打印的信息
     *
     * @param params
     */
    public void updatePrintData(DataRow params) {
        // select_data must pass the helper check. Each of its rows is later turned into one update
        // on mes_mo_lb.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5, DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        //补全工单编码
        for (DataRowImpl row : selectData.getRows()) {
            // Rows without mo_code get it from their mes_mo_lb record, looked up by org_code and
            // lb_code, because the update below needs mo_code.
            if (row.notExistsOrIsEmpty("mo_code")) {
                String sql = "select * from mes_mo_lb\n" +
                        "where org_code =:org_code and lb_code=:lb_code\n";
                DataRow p = new DataRowImpl();
                p.setString("org_code", params.getString("org_code"));
                p.setString("lb_code", row.getString("lb_code"));
                DataRow mesMoLb = masterDaoHelper.selectOne(sql, p);
                row.setString("mo_code", mesMoLb.getString("mo_code"));
            }
        }
        //批量更新实体
        String tableName = "mes_mo_lb";
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();
            // Copies the current values of the listed columns from the selected row into the
            // update row, so the table update has the row's old state as well as the new values
            // set below.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"is_print", "print_user", "print_times", "org_code", "mo_code", "lb_code"});
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_user", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // The print count goes up by one from the value sent in the row, for example 2 becomes
            // 3. It is not read again from the table.
            updateRow.setObject("print_times", dataRow.getLong("print_times") + 1);
            updateList.add(updateRow);
        }
        masterDaoHelper.updateTable(tableName, updateList);

        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);

        // The update rows are handed back under result.update_list.
        params.setObject("result", result);
    }

    public DataRow queryTfWpScanDatas(DataRow params) {
        // Type 1 returns a new row from the print-data service. Type 2 fills params.results with
        // same-batch rows, and type 3 fills it with batch-process progress. Any other type returns
        // params unchanged.
        int type = params.getInt("type");
        DataTable results = null;
        switch (type) {
            case 1:
                //获取打印数据
                return this.getPrintData(params);
            case 2:
                // 查询同批：
                // 批量处理数据
                this.queryTfDatas(params);
                break;
            case 3:
                //获取批次工序进度数据
                results = masLbScanCommonService.getMesMoLbwpData(params);
                params.setObject("results", results);
                break;
        }
        return params;
    }

    /**
     * 获取标签模板编码
     *
     * @param params
     * @return
     */


    private String getTrLabelCode(DataRow params) {
        DataTable srcDts = params.getObject("select_data", DataTable.class);
        String sql = "select * from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and lbcre_type = 1";

        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});

        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }

        DataRow in = new DataRowImpl();
        in.setString("model_code", "mes_mo_lb");
        in.addAll(params, new String[]{"org_code", "mo_code"});
        in.setObject("lb_code", srcDts.get(0).getObject("lb_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(in);
        if (dataRow.existsAndIsEmpty("mo_tpwp_id")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }

        List<DataRowImpl> ids = dts.stream().filter(b -> dataRow.getString("mo_tpwp_id").equals(b.getString("mo_tpwp_id"))).collect(Collectors.toList());
        if (ids.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }

        if (ids.get(0).existsAndIsEmpty("label_temp_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", srcDts.get(0).getObject("lb_code")));
        }

        return ids.get(0).getString("label_temp_code");

    }

    /**
     * 处理扫描后的数据
     *
     * @param params
     */
    private void disHtml(DataRow params) {
        // Runs first, so a lot-size mismatch stops the scan before any check or submission.
        disHtmlLbStdQty(params);
        // Without both a work order and a process step, the scan is only checked. No dates are
        // kept, no duplicate guard runs and nothing is submitted.
        if (params.notExistsOrIsEmpty("wp_code") || params.notExistsOrIsEmpty("mo_code")) {
            //工单或工序未确定时只进行数据校验
            this.checkLb(params);
            return;
        }
        //保留扫码的值
        this.copyPreNewLbs(params);
        this.checkLb(params);
        //覆盖老时间。重新赋值
        this.copyLastNewLbs(params);
        //判断批次是否已存在
        this.disHtmlLbExists(params);
        // scan_lb_code leads to automatic batch generation and submission, and scan_lbtf_lb leads
        // to transfer release. Both clear group saving first. Any other scan value only gets the
        // checks and the global_id fill.
        if ("scan_lb_code".equals(params.getString("scan"))) {
            params.setString("is_lbwp_by_grp", "n");
            this.disHtmlLbSubmit(params);
        }
        if ("scan_lbtf_lb".equals(params.getString("scan"))) {
            params.setString("is_lbwp_by_grp", "n");
            //转批下达
            this.disHtmlTfLbSubmit(params);
        }
        this.disSetNewLbs(params);
    }

    /**
     * 为新批次补全global_id
     *
     * @param params
     */
    private void disSetNewLbs(DataRow params) {
        // Gives each new batch row that lacks a global_id a fresh one from uuidHelper. Rows that
        // already have an id keep it, so repeated scans do not change it.
        if (params.notExistsOrIsEmpty("new_lbs")) {
            return;
        }
        DataTable newLbs = params.getObject("new_lbs", DataTable.class);
        newLbs.forEach(b -> {
            if (b.notExistsOrIsEmpty("global_id")) {
                b.setString("global_id", uuidHelper.next());
            }
        });
    }


    /**
     * 还原之前保留的新批次时间
     *
     * @param params
     */
    private void copyLastNewLbs(DataRow params) {
        // Runs only when copyPreNewLbs saved a snapshot. For each new_lbs row, it takes the
        // old_lbwp_pbdate of the snapshot row with the same lb_code, but only when the snapshot
        // has a value there.
        if (params.existsAndNotEmpty("temp_new_lbs")) {
            DataTable newLbs = params.getObject("new_lbs", DataTable.class);
            DataTable tempNewLbs = params.getObject("temp_new_lbs", DataTable.class);
            newLbs.forEach(b -> {
                tempNewLbs.forEach(k -> {
                    if (b.getString("lb_code").equals(k.getString("lb_code"))) {
                        if (k.existsAndNotEmpty("old_lbwp_pbdate")) {
                            b.setObject("old_lbwp_pbdate", k.getString("old_lbwp_pbdate"));
                        }
                    }
                });
            });
            //重置之前的数据
            params.remove("temp_new_lbs");
        }
    }

    /**
     * 拷贝之前的new_lbs
     *
     * @param params
     */
    private void copyPreNewLbs(DataRow params) {
        // Puts the current new_lbs rows into a new table stored as temp_new_lbs. It does nothing
        // when new_lbs is absent or empty.
        if (params.existsAndNotEmpty("new_lbs")) {
            DataTable tempNewLbs = new DataTable();
            tempNewLbs.addRows(params.getObject("new_lbs", DataTable.class).getRows());
            params.setObject("temp_new_lbs", tempNewLbs);
        }
    }


    /**
     * 批数量大于标准批数量且不能整除时提示。
     *
     * @param params
     */
    private void disHtmlLbStdQty(DataRow params) {
        // Returns without a check if mo_code, wp_code or curr_main_lb_code is missing, if
        // automatic batch generation is unset or n, if either record is not found, or if either
        // quantity is zero. The zero test also keeps the division below from dividing by zero.
        if (params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("wp_code")
                || params.notExistsOrIsEmpty("curr_main_lb_code")) {
            return;
        }
        if (params.notExistsOrIsEmpty("is_auto_generate_lb")) {
            return;
        }
        if ("n".equals(params.getString("is_auto_generate_lb"))) {
            return;
        }
        DataRow lbData = queryLbData(params);
        if (null == lbData) {
            return;
        }
        BigDecimal lbQty = lbData.getNumeric("lb_qty");
        DataRow stdQtyData = queryStdQtyData(params);
        if (null == stdQtyData) {
            return;
        }
        BigDecimal lbStdqty = stdQtyData.getNumeric("lb_stdqty");
        if (NumberUtils.equal(lbQty, BigDecimal.ZERO) || NumberUtils.equal(lbStdqty, BigDecimal.ZERO)) {
            return;
        }
        //不能整除时不允许报工。弹框提示
        if (NumberUtils.greater(lbQty, lbStdqty)) {
            BigDecimal[] bigDecimals = lbQty.divideAndRemainder(lbStdqty);
            BigDecimal bigDecimal = bigDecimals[1];
            if (NumberUtils.notEqual(bigDecimal, BigDecimal.ZERO)) {
                String msg = messageHelper.get("mes.msg.1711");
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * Reads the standard lot size for the work order's process step from bs_mo_tpwp. The caller
     * treats a null return as no record.
     */
    private DataRow queryStdQtyData(DataRow params) {
        String sql = "select global_id,lb_stdqty from bs_mo_tpwp\n" +
                "where org_code =:org_code and mo_code=:mo_code and wp_code =:wp_code  ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        return masterDaoHelper.selectOne(sql, temp);
    }


    /**
     * 查询批信息
     *
     * @param params
     * @return
     */
    private DataRow queryLbData(DataRow params) {
        // curr_main_lb_code from the context is used as the lb_code filter.
        String sql = "select lb_code,lb_qty from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code=:mo_code and lb_code =:lb_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("lb_code", params.getObject("curr_main_lb_code"));
        return masterDaoHelper.selectOne(sql, temp);
    }


    /**
     * 判断批次是否已存在
     *
     * @param params
     */
    private void disHtmlLbExists(DataRow params) {
        // Throws only when is_exists is exactly y, and the message names current_lb_code. A
        // missing value or any other value lets the scan go on.
        if (params.notExistsOrIsEmpty("is_exists")) {
            return;
        }
        if ("y".equals(params.getString("is_exists"))) {
            //已存在。提示后即停止
            DataRow temp = new DataRowImpl();
            temp.setObject("lb_code", params.getObject("current_lb_code"));
            String msg = messageHelper.getAsFormat("common.record.multi.column.exists", checkHelper.getColumnNameAndValue(temp, new String[]{"lb_code"}));
            throw new BusinessException(msg);
        }
    }

    /**
     * 转批下达处理。
     *
     * @param params
     */
    private void disHtmlTfLbSubmit(DataRow params) {
        // Returns without doing anything unless cur_lbs, new_lbs and lb_info are all present.
        if (params.notExistsOrIsEmpty("cur_lbs") || params.notExistsOrIsEmpty("new_lbs")) {
            return;
        }
        if (params.notExistsOrIsEmpty("lb_info")) {
            return;
        }
        DataTable newLbs = params.getObject("new_lbs", DataTable.class);
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        DataRow lbInfo = params.getObject("lb_info", DataRow.class);

        BigDecimal lbQty = lbInfo.getNumeric("lb_qty");
        BigDecimal totQty = BigDecimal.ZERO;
        // Adds up init_lb_qty over all new batches and gives any batch without old_lbwp_pbdate the
        // server time, so that every row has a sort key for the sort below.
        for (int i = 0; i < newLbs.size(); i++) {
            DataRow temp = newLbs.get(i);
            totQty = NumberUtils.add(totQty, temp.getNumeric("init_lb_qty"));
            if (temp.notExistsOrIsEmpty("old_lbwp_pbdate")) {
                temp.setObject("old_lbwp_pbdate", masterDaoHelper.getServerDateTime());
            }
        }

        // Sorts by the string form of old_lbwp_pbdate, ascending, then puts the sorted rows into a
        // new table that replaces new_lbs on the context.
        List<DataRowImpl> initPbdate = newLbs.stream().sorted(Comparator.comparing(j -> j.getString("old_lbwp_pbdate"), Comparator.naturalOrder())).collect(Collectors.toList());

        newLbs = new DataTable();
        newLbs.addRows(initPbdate.stream().collect(Collectors.toList()));
        //重新赋值。
        params.setObject("new_lbs", newLbs);

        // cur_lbs rows get the server time only where no date is set. The automatic submit path
        // instead overwrites the date on every row.
        for (int i = 0; i < curLbs.size(); i++) {
            DataRow temp = curLbs.get(i);
            if (temp.notExistsOrIsEmpty("old_lbwp_pbdate")) {
                //未设置。强制时间插入
                temp.setObject("old_lbwp_pbdate", masterDaoHelper.getServerDateTime());
            }
        }
        //新批次总数量不小于批数量且批数量大于0时才下达。
        if (NumberUtils.greaterEqual(totQty, lbQty) && NumberUtils.greater(lbQty, BigDecimal.ZERO)) {
            //提交进行转批下达操作
            this.submitLb(params);
            params.setString("is_submit_lb", "y");
        }
    }

    /**
     * 提交自动判断
     *
     * @param params
     */
    private void disHtmlLbSubmit(DataRow params) {
        // is_submit_lb is reset to n first, so a scan that returns early reports no submission.
        params.setObject("is_submit_lb", "n");
        if (params.notExistsOrIsEmpty("is_auto_generate_lb")) {
            return;
        }
        if ("n".equals(params.getString("is_auto_generate_lb"))) {
            return;
        }
        //生成新批次
        this.disSubmitHtmlCreLb(params);
        //设置当前批次的时间
        this.disHtmlSubmitLbwpPbdate(params);
        //提交同批数据
        this.submitLb(params);
        params.setObject("is_submit_lb", "y");
    }

    /**
     * Overwrites old_lbwp_pbdate on every cur_lbs row with a server time read separately for each
     * row. It does nothing when cur_lbs is absent.
     */
    private void disHtmlSubmitLbwpPbdate(DataRow params) {
        if (params.notExistsOrIsEmpty("cur_lbs")) {
            return;
        }
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        curLbs.forEach(b -> {
            b.setObject("old_lbwp_pbdate", masterDaoHelper.getServerDateTime());
        });
    }

    /**
     * When automatic generation is n, new_lbs must already be filled, otherwise an error is
     * thrown. When it is set to anything else, batches are created from lb_info and wp_info.
     */
    private void disSubmitHtmlCreLb(DataRow params) {
        if (params.notExistsOrIsEmpty("is_auto_generate_lb")) {
            return;
        }
        if ("n".equals(params.getString("is_auto_generate_lb"))) {
            if (params.notExistsOrIsEmpty("new_lbs")) {
                String errorMessage = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.get("bs.msg.2539")});
                throw new BusinessException(errorMessage);
            }
            return;
        }
        DataRow lbInfo = params.getObject("lb_info", DataRow.class);
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);

        BigDecimal lbStdqty = wpInfo.getNumeric("lb_stdqty");
        String newLbtypeCode = wpInfo.getString("new_lbtype_code");
        BigDecimal lbQty = lbInfo.getNumeric("lb_qty");

        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        // The lot quantity is the total to split, the process step's standard lot size is the size
        // of each batch, and its new_lbtype_code sets the batch type.
        temp.setObject("trans_total", lbQty);
        temp.setObject("lb_stdqty", lbStdqty);
        temp.setObject("lbtype_code", newLbtypeCode);
        temp.setObject("wp_code", params.getString("wp_code"));
        temp.setObject("diy_type", 2);
        DataRow result = masAccWpScanService.lbCreate(temp);

        // Builds a new new_lbs table holding only lb_code for each code returned in new_tf_lbs,
        // and replaces any earlier new_lbs. global_id is added later by disSetNewLbs.
        List<String> newTfLbs = result.getObject("new_tf_lbs", List.class);
        DataTable newLbs = new DataTable();
        for (int i = 0; i < newTfLbs.size(); i++) {
            DataRowImpl newlb = new DataRowImpl();
            newLbs.add(newlb);
            newlb.setObject("lb_code", newTfLbs.get(i));
        }
        params.setObject("new_lbs", newLbs);
    }

    /**
     * 扫描的参数
     *
     * @param params
     */
    private void scanLbParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{
                "org_code",//组织
                "wp_type",//工序分类
                "cur_lbs",//产品信息
                "is_auto_generate_lb"// 是否自动生成批次
        }, 3);
    }


    /**
     * 查询同批数据
     */
    private void queryTfDatas(DataRow params) {
        // Validation runs first, so the query never runs without org_code, mo_code and wp_code.
        this.checkTfDatas(params);
        this.queryTfDatasDis(params);
    }

    private void queryTfDatasDis(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setString("wp_code", params.getString("wp_code"));
        // Only batch-process rows not marked as transferred (is_tf_lb n) are listed.
        in.setString("is_tf_lb", "n");

        // The left joins add print state from mes_mo_lb, device and work-unit names, updater name
        // and job code. The b.wp_code condition in the where clause drops rows that have no
        // matching bs_mo_tpwp record.
        String sql = "select a.*,c.dev_name,d.wu_name,v1.updated_name,f.is_print,f.print_user,f.print_times,e.mo_job_dt_code from mes_mo_lbwp a\n" +
                "left join mes_mo_lb f on a.org_code=f.org_code and a.mo_code = f.mo_code and a.lb_code = f.lb_code \n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                "and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                "left join bs_dev c on c.org_code = a.org_code and c.dev_code = a.dev_code \n" +
                "left join bs_wu d on d.org_code = a.org_code and d.wu_code = a.wu_code \n" +
                "left join vi_updated_name v1 on v1.user_code = a.updated_by \n" +
                "left join mes_mo_lbwp_mas e on e.lbwp_id = a.lbwp_id \n" +
                "where a.org_code=:org_code and a.mo_code =:mo_code\n" +
                "and a.is_tf_lb =:is_tf_lb and b.wp_code =:wp_code";
        DataTable dts = masterDaoHelper.select(sql, in);
        // results is always set to a table, an empty one when nothing matches, so callers can read
        // it without a null check.
        if (dts.isEmpty()) {
            params.setObject("results", new DataTable());
        } else {
            params.setObject("results", dts);
        }
    }

    private void checkTfDatas(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3);
    }

}
