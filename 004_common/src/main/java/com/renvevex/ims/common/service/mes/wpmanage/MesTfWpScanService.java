/*
 * Handles label scanning on a generic transfer-card work step: scanLb validates the context row,
 * runs the label check, and can auto-create new labels and submit them. Other entry points serve
 * print data, update print counts and answer step queries. One DataRow context flows through every
 * private step, and each step reads and writes keys on it such as cur_lbs, new_lbs, lb_info,
 * wp_info, is_submit_lb and results. Within a scan the order is fixed: quantity check, stash
 * new_lbs, label check, optional stop on production_confirm, restore stashed dates, duplicate
 * check, submit, then global_id assignment.
 */
package com.renvevex.ims.common.service.mes.wpmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CustomInterfaceException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 通用流转卡工序加工
 */
@Service
public class MesTfWpScanService extends BaseService {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    /**
     * Used by submitLb for the main submit and for the follow-up lbwpForSmtSubQtyType step.
     */
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;

    /**
     * Used here only to create new labels when a scan auto-generates them.
     */
    @Autowired
    private MesAccWpScanService mesAccWpScanService;

    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    /**
     * Serves the print data and the mes_mo_lbwp data returned by the query entry points.
     */
    @Autowired
    private MesLbScanCommonService mesLbScanCommonService;
    

    /**
     * 标签检查
     *
     * @return
     */
    public DataRow checkLb(DataRow mesWpContext) {
        return mesLbScanCheckService.check(mesWpContext);
    }

    /**
     * 标签提交
     *
     * @param mesWpContext
     * @return
     */
    public DataRow submitLb(DataRow mesWpContext) {
        // Saves the first cur_lbs row's old_lbwp_pbdate before the check, so the value present
        // beforehand is what the submit sees, whatever the check writes there.
        Date oldLbwpPbdate = null;
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
            if (curLbs.isNotEmpty()) {
                oldLbwpPbdate = curLbs.get(0).getDate("old_lbwp_pbdate");
            }
        }
        checkLb(mesWpContext);
        // cur_lbs is read again here because the check may have set or replaced it; an empty or
        // absent table leaves nothing to restore.
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
            if (curLbs.isNotEmpty()) {
                curLbs.get(0).setDate("old_lbwp_pbdate", oldLbwpPbdate);
            }
        }
        // Submit runs before lbwpForSmtSubQtyType, so by the time that second step fails the main
        // submit has already gone through.
        mesLbScanSubmitService.submit(mesWpContext);
        try {
            mesLbScanSubmitService.lbwpForSmtSubQtyType(mesWpContext);
        } catch (Exception e) {
            // A CustomInterfaceException is rethrown with the same message and cause. Any other
            // exception is only logged and swallowed, so the context is still returned as a
            // success.
            if (e instanceof CustomInterfaceException) {
                throw new CustomInterfaceException(e.getMessage(), e.getCause());
            } else {
                logger.error(e.getMessage());
                e.printStackTrace();
            }
        }
        return mesWpContext;
    }


    /**
     * 标签扫描
     *
     * @param params
     * @return
     */
    public DataRow scanLb(DataRow params) {
        //参数检查
        scanLbParams(params);
        //页面处理
        disHtml(params);
        return params;
    }

    /**
     * 获取标签打印数据
     *
     * @param params
     * @return
     */
    public DataRow getPrintData(DataRow params) {
        DataRow result = mesLbScanCommonService.getPrintData(params);
        return result;
    }


    /**
     * 更新标签打印信息
     *
     * @param params
     */
    public void updatePrintData(DataRow params) {
        // select_data is required; each selected row yields one mes_mo_lb update.
        DataTable selectData = checkHelper.checkParamsAndGetValue(params, "select_data", 5L, DataTable.class);

        String tableName = "mes_mo_lb";
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow dataRow : selectData.getRows()) {
            DataRow updateRow = DataRowImpl.create();

            // Records the row's existing values for these columns on updateRow before the new
            // print values below overwrite them.
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, dataRow, new String[]{"is_print", "print_user", "print_times",
                    "org_code", "mo_code", "lb_code"});
            updateRow.setObject("is_print", "y");
            updateRow.setObject("print_user", requestHelper.getUser().getUserCode());
            updateRow.setObject("print_date", masterDaoHelper.getServerDateTime());
            // Increments the stored count, e.g. a label printed twice before gets print_times 3.
            updateRow.setObject("print_times", dataRow.getLong("print_times") + 1L);
            updateList.add(updateRow);
        }
        // All rows go out in one updateTable call after the loop, and the built list is echoed
        // back under result.update_list.
        masterDaoHelper.updateTable(tableName, updateList);

        DataRow result = DataRowImpl.create();
        result.setObject("update_list", updateList);
        params.setObject("result", result);
    }

    /**
     * 查询流转卡扫码相关数据
     * @param params
     * @return
     */
    public DataRow queryTfWpScanDatas(DataRow params) {
        // type 1 returns the print data row itself rather than params. Type 2 puts the bs_wp check
        // result under results, type 3 puts mes_mo_lbwp data under results, and any other value
        // returns params unchanged.
        int type = params.getInt("type");
        DataTable results = null;
        switch (type) {
            case 1:
                return getPrintData(params);
            case 2:
                queryTfDatas(params);
                break;
            case 3:
                results =  mesLbScanCommonService.getMesMoLbwpData(params);
                params.setObject("results", results);
                break;
            default:
                break;
        }
        return params;
    }

    /**
     * Resolves the label template code for the first selected label. It loads the work order's
     * bs_mo_tpwp rows with lbcre_type 1, asks checkData which mo_tpwp_id the label sits on, and
     * picks the matching row. Every failure raises mes.msg.0385 naming that label code.
     */
    private String getTrLabelCode(DataRow params) {
        DataTable srcDts = params.getObject("select_data", DataTable.class);
        String sql = "select * from bs_mo_tpwp where org_code =:org_code and mo_code =:mo_code and lbcre_type = 1";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", new Object[]{srcDts.get(0).getObject("lb_code")}));
        }
        //查询标签所在工序
        DataRow in = new DataRowImpl();
        in.setString("model_code", "mes_mo_lb");
        in.addAll(params, new String[]{"org_code", "mo_code"});
        in.setObject("lb_code", srcDts.get(0).getObject("lb_code"));
        in.setLong("check_type", 1L);
        DataRow dataRow= checkHelper.checkData(in);
        // Only a present but empty mo_tpwp_id fails here; an absent key falls through to the
        // filter below.
        if(dataRow.existsAndIsEmpty("mo_tpwp_id")){

          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", new Object[]{srcDts.get(0).getObject("lb_code")}));
        }
        // When several rows share the id, the first one is used.
        List<DataRowImpl> ids = dts.stream().filter(b->dataRow.getString("mo_tpwp_id").equals(b.getString("mo_tpwp_id"))).collect(Collectors.toList());
        if (ids.isEmpty()){
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", new Object[]{srcDts.get(0).getObject("lb_code")}));
        }
        if (ids.get(0).existsAndIsEmpty("label_temp_code")) {
          throw new BusinessException(messageHelper.getAsFormat("mes.msg.0385", new Object[]{srcDts.get(0).getObject("lb_code")}));
        }
        return ids.get(0).getString("label_temp_code");
    }

    /**
     * 页面处理
     *
     * @param params
     */
    private void disHtml(DataRow params) {
        //判断工艺分支工序
        if (params.existsAndNotEmpty("is_wp_need") && "y".equals(params.getString("is_wp_need"))) {
            checkIsExWp(params);
        } else {
            checkIsNotExWp(params);
        }
    }

    /**
     * 非工艺分支工序
     *
     * @param params
     */
    private void checkIsNotExWp(DataRow params) {

        //标签标准数量与排产数量检验
        disHtmlLbStdQty(params);
        //输入了工序与制令时处理新制标签并提交
        if (!(params.notExistsOrIsEmpty("wp_code")) && !(params.notExistsOrIsEmpty("mo_code"))) {
            //暂存新标签信息
            copyPreNewLbs(params);
            //标签检查
            checkLb(params);
            //是否生产确认  y:不需要处理下面的  n:继续进行 是否存在标签页面处理
            if (params.existsAndNotEmpty("production_confirm") && "y".equals(params.getString("production_confirm"))) {
                return;
            }
            //放回暂存的新标签排产时间
            copyLastNewLbs(params);
            //是否存在标签页面处理
            disHtmlLbExists(params);
            //扫描标签号
            if ("scan_lb_code".equals(params.getString("scan"))) {
                params.setString("is_lbwp_by_grp", "n");
                //标签提交
                disHtmlLbSubmit(params);
            }
            //扫描流转卡号
            if ("scan_lbtf_lb".equals(params.getString("scan"))) {
                params.setString("is_lbwp_by_grp", "n");
                //标签提交
                disHtmlTfLbSubmit(params);
            }
            //新制标签赋予global_id
            disSetNewLbs(params);
        } else {
            //标签检查
            checkLb(params);
        }
    }

    /**
     * 工艺分支工序
     * @param params
     */
    private void checkIsExWp(DataRow params) {
        //工序判断
        if (params.notExistsOrIsEmpty("wp_code")) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.getColumn("wp_code")}));
        }
        //标签检查
        checkLb(params);
        //标签标准数量与排产数量检验
        disHtmlLbStdQty(params);
        //暂存新标签信息
        copyPreNewLbs(params);
        //标签检查
        checkLb(params);
        //生产确认
        if (params.existsAndNotEmpty("production_confirm") && "y".equals(params.getString("production_confirm"))) {
            return;
        }
        //放回暂存的新标签排产时间
        copyLastNewLbs(params);
        //是否存在标签页面处理
        disHtmlLbExists(params);
        //扫描标签号
        if ("scan_lb_code".equals(params.getString("scan"))) {
            params.setString("is_lbwp_by_grp", "n");
            //标签提交
            disHtmlLbSubmit(params);
        }
        //扫描流转卡号
        if ("scan_lbtf_lb".equals(params.getString("scan"))) {
            params.setString("is_lbwp_by_grp", "n");
            //标签提交
            disHtmlTfLbSubmit(params);
        }
        //新制标签赋予global_id
        disSetNewLbs(params);
    }

    //新制标签赋予global_id
    private void disSetNewLbs(DataRow params) {
        // Rows that already carry a global_id keep it; only blank ones get a fresh uuid.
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

    //放回新制与在制记录
    private void copyLastNewLbs(DataRow params) {
        // Matches restored and stashed rows by lb_code, so a new label only gets its date back if
        // the check kept the same code. The temp key is then removed so it does not leak into
        // later steps.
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
            params.remove("temp_new_lbs");
        }
    }

    //保存新制与在制记录
    private void copyPreNewLbs(DataRow params) {
        // With no new_lbs nothing is stashed, and copyLastNewLbs then does nothing.
        if (params.existsAndNotEmpty("new_lbs")) {
            DataTable tempNewLbs = new DataTable();
            tempNewLbs.addRows(params.getObject("new_lbs", DataTable.class).getRows());
            params.setObject("temp_new_lbs", tempNewLbs);
        }
    }

    //标签标准数量与排产数量检验
    private void disHtmlLbStdQty(DataRow params) {

        // The check only applies when the work order, the step and the current main label are all
        // given and auto generation is on.
        if (!(params.notExistsOrIsEmpty("mo_code")) && !(params.notExistsOrIsEmpty("wp_code"))
                && !(params.notExistsOrIsEmpty("curr_main_lb_code"))) {
            if (params.notExistsOrIsEmpty("is_auto_generate_lb")) {
                return;
            }
            if ("n".equals(params.getString("is_auto_generate_lb"))) {
                return;
            }
            //标签数量
            DataRow lbData = queryLbData(params);
            // A missing label or step row skips the check instead of failing.
            if (null == lbData) {
                return;
            }
            BigDecimal lbQty = lbData.getNumeric("lb_qty");
            //标准数量
            DataRow stdQtyData = queryStdQtyData(params);
            if (null == stdQtyData) {
                return;
            }
            BigDecimal lbStdqty = stdQtyData.getNumeric("lb_stdqty");
            // A zero on either side skips the check, which also keeps divideAndRemainder from
            // dividing by zero.
            if (NumberUtils.equal(lbQty, BigDecimal.ZERO)
                    || NumberUtils.equal(lbStdqty, BigDecimal.ZERO)) {
                return;
            }
            // Only a label larger than the standard must split evenly, e.g. 100 against 30 leaves
            // 10 and fails, while 90 passes; a label of 20 is never checked.
            if (NumberUtils.greater(lbQty, lbStdqty)) {
                BigDecimal[] bigDecimals = lbQty.divideAndRemainder(lbStdqty);
                BigDecimal bigDecimal = bigDecimals[1];
                //标签数量不能被标准数量整除时报错
                if (NumberUtils.notEqual(bigDecimal, BigDecimal.ZERO)) {
                    String msg = messageHelper.get("mes.msg.1711");
                    throw new BusinessException(msg);
                }
            }
        }
    }
    //制令工序--标准数
    private DataRow queryStdQtyData(DataRow params) {
        // selectOne may yield null, which the caller treats as "no standard quantity".
        String sql = "select global_id,lb_stdqty from bs_mo_tpwp\n" +
                "where org_code =:org_code and mo_code=:mo_code and wp_code =:wp_code  ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("wp_code", params.getObject("wp_code"));
        return masterDaoHelper.selectOne(sql, temp);
    }

    //标签信息
    private DataRow queryLbData(DataRow params) {
        //标签信息
        String sql = "select lb_code,lb_qty from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code=:mo_code and lb_code =:lb_code ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("lb_code", params.getObject("curr_main_lb_code"));
        return masterDaoHelper.selectOne(sql, temp);
    }


    //是否标签存在页面处理
    private void disHtmlLbExists(DataRow params) {
        // is_exists "y" stops the scan with an "already exists" message built from
        // current_lb_code; an absent or other value passes.
        if (params.notExistsOrIsEmpty("is_exists")) {
            return;
        }
        if ("y".equals(params.getString("is_exists"))) {
            DataRow temp = new DataRowImpl();
            temp.setObject("lb_code", params.getObject("current_lb_code"));
            String msg = messageHelper.getAsFormat("common.record.multi.column.exists",
                    new Object[]{checkHelper.getColumnNameAndValue(temp, new String[]{"lb_code"})});
            throw new BusinessException(msg);
        }
    }

    //通用流转卡扫描页面处理
    private void disHtmlTfLbSubmit(DataRow params) {
        // Needs cur_lbs, new_lbs and lb_info all present; otherwise this path does nothing and the
        // flag is not set.
        if (params.notExistsOrIsEmpty("cur_lbs") || params.notExistsOrIsEmpty("new_lbs") ||
                params.notExistsOrIsEmpty("lb_info")) {
            return;
        }
        DataTable newLbs = params.getObject("new_lbs", DataTable.class);
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        DataRow lbInfo = params.getObject("lb_info", DataRow.class);
        BigDecimal lbQty = lbInfo.getNumeric("lb_qty");
        BigDecimal totQty = BigDecimal.ZERO;
        // Sums init_lb_qty across new labels and gives any undated row the server time, so every
        // row has a date to sort by.
        for (int i = 0; i < newLbs.size(); i++) {
            DataRow temp = newLbs.get(i);
            //累计可用数量
            totQty = NumberUtils.add(totQty, temp.getNumeric("init_lb_qty"));
            if (temp.notExistsOrIsEmpty("old_lbwp_pbdate")) {
                temp.setObject("old_lbwp_pbdate", masterDaoHelper.getServerDateTime());
            }
        }
        // Sorts ascending on the string form of old_lbwp_pbdate, and the sorted rows replace
        // new_lbs in the context.
        List<DataRowImpl> initPbdate = newLbs.stream().sorted(Comparator.comparing(j -> j.getString("old_lbwp_pbdate"), Comparator.naturalOrder())).collect(Collectors.toList());
        newLbs = new DataTable();
        newLbs.addRows(initPbdate);
        params.setObject("new_lbs", newLbs);
        for (int i = 0; i < curLbs.size(); i++) {
            DataRow temp = curLbs.get(i);
            if (temp.notExistsOrIsEmpty("old_lbwp_pbdate")) {
                temp.setObject("old_lbwp_pbdate", masterDaoHelper.getServerDateTime());
            }
        }
        //可用数量 >= 标签数量，自动提交
        if (NumberUtils.greaterEqual(totQty, lbQty) && NumberUtils.greater(lbQty, BigDecimal.ZERO)) {
            submitLb(params);
            //标记已提交标签
            params.setString("is_submit_lb", "y");
        }

    }

    //标签提交页面处理
    private void disHtmlLbSubmit(DataRow params) {
        // The flag is set to "n" first so it is present even when auto generation is off and the
        // method returns early.
        params.setObject("is_submit_lb", "n");
        //0.是否需要生成标签
        if (params.notExistsOrIsEmpty("is_auto_generate_lb")) {
            return;
        }
        if ("n".equals(params.getString("is_auto_generate_lb"))) {
            return;
        }
        //1.自动生产标签
        disSubmitHtmlCreLb(params);
        //2.初始化生成时间
        disHtmlSubmitLbwpPbdate(params);
        //3.提交标签
        submitLb(params);
        //标记已提交标签
        params.setObject("is_submit_lb", "y");
    }

    //初始化生产时间
    private void disHtmlSubmitLbwpPbdate(DataRow params) {
        // Unlike the transfer-card path, this overwrites every cur_lbs date with the server time,
        // not just the blank ones.
        if (params.notExistsOrIsEmpty("cur_lbs")) {
            return;
        }
        DataTable curLbs = params.getObject("cur_lbs", DataTable.class);
        curLbs.forEach(b -> {
            b.setObject("old_lbwp_pbdate", masterDaoHelper.getServerDateTime());
        });
    }
    
    //自动生成标签
    private void disSubmitHtmlCreLb(DataRow params) {
        //0.是否需要生成标签
        if (params.notExistsOrIsEmpty("is_auto_generate_lb")) {
            return;
        }
        //1.手动生成标签时new_lbs不能为空
        if ("n".equals(params.getString("is_auto_generate_lb"))) {
            if (params.notExistsOrIsEmpty("new_lbs")) {
                String errorMessage = messageHelper.getAsFormat("common.detail.not.empty",
                        new Object[]{messageHelper.get("bs.msg.2539")});
                throw new BusinessException(errorMessage);
            }
            return;
        }
        //标签信息
        DataRow lbInfo = params.getObject("lb_info", DataRow.class);
        //工序信息
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        //标签标准数量
        BigDecimal lbStdqty = wpInfo.getNumeric("lb_stdqty");
        String newLbtypeCode = wpInfo.getString("new_lbtype_code");
        //标签数量
        BigDecimal lbQty = lbInfo.getNumeric("lb_qty");
        //2.自动生成标签
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        temp.setObject("trans_total", lbQty);
        temp.setObject("lb_stdqty", lbStdqty);
        temp.setObject("lbtype_code", newLbtypeCode);
        temp.setObject("wp_code", params.getString("wp_code"));
        //拆分类型
        temp.setObject("diy_type", 2);
        //不检查标准数量能否整除标签数量
        temp.setObject("is_check_qty", "n");
        // Each returned label code becomes a row holding only lb_code, and these rows replace any
        // new_lbs already in the context.
        DataRow result = mesAccWpScanService.lbCreate(temp);
        List<String> newTfLbs = (List<String>) result.getObject("new_tf_lbs", List.class);
        DataTable newLbs = new DataTable();
        for (int i = 0; i < newTfLbs.size(); i++) {
            DataRowImpl newlb = new DataRowImpl();
            newLbs.add(newlb);
            newlb.setObject("lb_code", newTfLbs.get(i));
        }
        params.setObject("new_lbs", newLbs);

    }

    /**
     * 1.检验参数
     *
     * @param params
     */
    private void scanLbParams(DataRow params) {
        // org_code, wp_type, cur_lbs and is_auto_generate_lb must all be supplied before a scan is
        // processed.
        checkHelper.checkParams(params, new String[]{"org_code",
                "wp_type", "cur_lbs", "is_auto_generate_lb"}, 3L);
    }


    private void queryTfDatas(DataRow params) {
        //参数检查
        checkTfDatas(params);
        //结果处理
        queryTfDatasDis(params);
    }

    /**
     * 调用其他服务查询结果
     *
     * @param params
     */
    private void queryTfDatasDis(DataRow params) {
        // Delegates the query to checkData on bs_wp for the given work order and step, with a
        // fixed check type that is passed as-is.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("org_code"));
        in.setString("mo_code", params.getString("mo_code"));
        in.setString("wp_code", params.getString("wp_code"));
        in.setLong("check_type", 17592186044417L);
        DataRow dataRow = checkHelper.checkData(in);
        // An absent or empty result becomes an empty table, so callers always find a results
        // table.
        if (dataRow.notExistsOrIsEmpty("results")) {
            params.setObject("results", new DataTable());
        } else {
            params.setObject("results", dataRow.getObject("results"));
        }
    }

    /**
     * 流转卡数据查询参数检查
     *
     * @param params
     */
    private void checkTfDatas(DataRow params) {
        // org_code, mo_code and wp_code are required for the type 2 query.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 3L);
    }
}
