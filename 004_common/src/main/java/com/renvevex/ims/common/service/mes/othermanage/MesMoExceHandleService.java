/*
 * Validates, records and resolves manufacturing-order exceptions in bs_exce_handle. Before an add,
 * checkStepMoCode checks the required keys and the phase, line, device, order and procedure data.
 * It gathers codes and names into a scratch row that checkBeforeAdd reads for its duplicate and
 * start-time checks, then runs a custom interceptor hook. addExce builds the new record, hands it
 * to IotExceHandleManageService and runs a second hook. exceTable lists open records for an order.
 * dealExce reloads the first submitted row, rejects states 1 and 2, and passes the row to handExc.
 * For three exception codes it may then push an IoT clear command, and a failure there is reported
 * on the result instead of thrown.
 */
package com.renvevex.ims.common.service.mes.othermanage;

import com.renvevex.ims.bs.service.BsInternalService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.CommonIotCommandService;
import com.renvevex.ims.common.service.iot.IotExceHandleManageService;
import com.renvevex.ims.common.service.smt.iotclearmanage.SmtIotClearDevService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class MesMoExceHandleService extends BaseService {
    /**
     * 日志
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private BsService bsService;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private BsInternalService bsInternalService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private CommonIotCommandService commonIotCommandService;
    @Autowired
    private SmtIotClearDevService smtIotClearDevService;
    @Autowired
    private IotExceHandleManageService iotExceHandleManageService;

    /**
     * 添加异常上报校验
     *
     * @param params 参数
     */
    public void checkStepMoCode(DataRow params) {
        // The scratch row is filled by checkParamsData and later read by checkBeforeAdd for
        // pl_code, so these steps must run in this order.
        DataRow row = new DataRowImpl();
        // 1、校验参数
        this.checkParams(params);
        // 2、校验数据
        this.checkParamsData(params, row);
        // 3、检测是否存在未处理的同类型异常
        this.checkBeforeAdd(params, row);
        //4、自定义接口参数校验
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesExceHandleAddCheckForApi(params));

    }

    /**
     * 检测参数
     *
     * @param params 参数
     */
    private void checkParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "phase_code"}, 3);
    }

    /**
     * 获取工单异常信息列表
     */
    public Params exceTable(DataRow params, Params result) {
        // Unlike the DataTable overload, this one ignores exce_hand_inc, sorts newest first, and
        // stores the table in result under excetable.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3);
        // This writes locale_code into the caller's params so the message join returns the
        // translated exception name, falling back to bs_exce.exce_name when no message key
        // matches.
        params.setString("locale_code", this.requestHelper.getLocaleCode());
        // Only open records (exce_hand_stat 0) are returned. The where filter on bs_mo.mo_code
        // drops records whose doc_code has no bs_mo row, even though that table is left joined.
        String sql = "select bs_exce_handle.*, bs_exce_handle.doc_code mo_code, bs_wp.wp_name, bs_pl.pl_name, bs_dev.dev_name," +
            "case when im.msg_key is not null then im.msg_value else bs_exce.exce_name end exce_name\n" +
            " from bs_exce_handle\n" +
            " left join bs_wp on bs_wp.wp_code = bs_exce_handle.wp_code and bs_wp.org_code = bs_exce_handle.org_code\n" +
            " left join bs_pl on bs_pl.pl_code = bs_exce_handle.pl_code and bs_pl.org_code = bs_exce_handle.org_code\n" +
            " left join bs_dev on bs_dev.dev_code = bs_exce_handle.dev_code and bs_dev.org_code = bs_exce_handle.org_code\n" +
            " left join bs_exce on bs_exce.exce_code = bs_exce_handle.exce_code and bs_exce.org_code = bs_exce_handle.org_code\n" +
            "left join ims_message im on bs_exce.exce_name_key = im.msg_key and im.locale_code =:locale_code "+
            "left join bs_mo on bs_exce_handle.org_code = bs_mo.org_code and bs_exce_handle.doc_code = bs_mo.mo_code\n" +
            " where bs_exce_handle.org_code =:org_code and bs_mo.mo_code =:mo_code and bs_exce_handle.exce_hand_stat = 0 ";

        if (params.existsAndNotEmpty("wp_code")) {// 工序
            sql += " and bs_exce_handle.wp_code =:wp_code";
        }

        if (params.existsAndNotEmpty("dev_code")) {// 设备
            sql += " and bs_exce_handle.dev_code =:dev_code";
        }

        sql += " order by bs_exce_handle.created_date desc";

        DataTable bsExceHandleDataTable = masterDaoHelper.select(sql, params);
        result.setObject("excetable", bsExceHandleDataTable);
        return result;
    }

    /**
     * 获取工单异常信息列表
     *
     * @param params 参数
     * @return 异常信息列表
     */
    public DataTable exceTable(DataRow params) {
        // Uses the same query as the Params overload, but it can also narrow to a single
        // exce_hand_inc and sorts by increment, oldest first.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3);
        params.setString("locale_code", this.requestHelper.getLocaleCode());
        String sql = "select bs_exce_handle.*, bs_exce_handle.doc_code mo_code, bs_wp.wp_name, bs_pl.pl_name, bs_dev.dev_name," +
            "case when im.msg_key is not null then im.msg_value else bs_exce.exce_name end exce_name\n" +
            " from bs_exce_handle\n" +
            " left join bs_wp on bs_wp.wp_code = bs_exce_handle.wp_code and bs_wp.org_code = bs_exce_handle.org_code\n" +
            " left join bs_pl on bs_pl.pl_code = bs_exce_handle.pl_code and bs_pl.org_code = bs_exce_handle.org_code\n" +
            " left join bs_dev on bs_dev.dev_code = bs_exce_handle.dev_code and bs_dev.org_code = bs_exce_handle.org_code\n" +
            " left join bs_exce on bs_exce.exce_code = bs_exce_handle.exce_code and bs_exce.org_code = bs_exce_handle.org_code\n" +
            "left join ims_message im on bs_exce.exce_name_key = im.msg_key and im.locale_code =:locale_code "+
            "left join bs_mo on bs_exce_handle.org_code = bs_mo.org_code and bs_exce_handle.doc_code = bs_mo.mo_code\n" +
            " where bs_exce_handle.org_code =:org_code and bs_mo.mo_code =:mo_code and bs_exce_handle.exce_hand_stat = 0 ";

        if (params.existsAndNotEmpty("wp_code")) {// 工序
            sql += " and bs_exce_handle.wp_code =:wp_code";
        }

        if (params.existsAndNotEmpty("dev_code")) {// 设备
            sql += " and bs_exce_handle.dev_code =:dev_code";
        }

        if (params.existsAndNotEmpty("exce_hand_inc")) {
            sql += " and bs_exce_handle.exce_hand_inc =:exce_hand_inc";
        }

        sql += " order by bs_exce_handle.exce_hand_inc asc";

        return masterDaoHelper.select(sql, params);
    }

    /**
     * 校验组织数据
     *
     * @param result 响应结果
     * @param params 参数
     */
    public void checkStepOrgCode(DataRow result, DataRow params) {
        checkHelper.checkData("ims_org", params, 3);
    }

    /**
     * 校验参数数据
     *
     * @param params 参数
     */
    private void checkParamsData(DataRow params, DataRow row) {
        // Order matters here: checkMoData runs after checkPlData and replaces the row's pl_code,
        // so the calendar check in checkBeforeAdd uses the value from the order.
        this.checkPhaseData(params, row);
        this.checkPlData(params, row);
        this.chcekDevData(params, row);
        this.checkMoData(params, row);
        this.checkWpData(params, row);
    }

    /**
     * 校验bs_phase数据
     *
     * @param params 参数
     */
    private void checkPhaseData(DataRow params, DataRow row) {
        // The phase check works straight on params, and its phase_code and phase_name are copied
        // into the scratch row.
        DataRow dataRow = checkHelper.checkData("bs_phase", params, 9);
        row.setString("phase_code", dataRow.getString("phase_code"));
        row.setString("phase_name", dataRow.getString("phase_name"));
    }

    /**
     * 校验bs_pl数据
     *
     * @param params 参数
     */
    private void checkPlData(DataRow params, DataRow row) {

        // An empty pl_code skips the line check, so this step adds no pl_code or pl_name to the
        // row.
        if (params.existsAndIsEmpty("pl_code")) {
            return;
        }

        DataRow dataRow = new DataRowImpl();
        dataRow.setString("model_code", "bs_pl");
        dataRow.setLong("check_type", 0x1029L);
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setObject("_stat_values_in_phase_code", Collections.singletonList(params.getString("phase_code"))); // 状态条件值以list存放
        dataRow.setString("pl_code", params.getString("pl_code"));
        // The returned master row replaces the request row, so pl_name comes from bs_pl and not
        // from the request.
        dataRow = checkHelper.checkData(dataRow);

        row.setString("pl_code", dataRow.getString("pl_code"));
        row.setString("pl_name", dataRow.getString("pl_name"));
    }

    /**
     * 校验bs_dev数据
     *
     * @param params 参数
     */
    private void chcekDevData(DataRow params, DataRow row) {

        if (params.existsAndIsEmpty("dev_code")) {
            return;
        }

        DataRow dataRow = new DataRowImpl();
        dataRow.setString("model_code", "bs_dev");
        dataRow.setLong("check_type", 0x8029L);
        dataRow.setString("org_code", params.getString("org_code"));
        // Device types 1, 2 and 4 are passed as the accepted dmd_type values for the device check.
        List<Integer> dmdTypeList = new ArrayList<Integer>();
        dmdTypeList.add(1);
        dmdTypeList.add(2);
        dmdTypeList.add(4);
        dataRow.setObject("_stat_values_in_dmd_type", dmdTypeList);
        dataRow.setString("mo_code", params.getString("mo_code"));
        dataRow.setString("dev_code", params.getString("dev_code"));
        dataRow = checkHelper.checkData(dataRow);

        row.setString("dev_code", dataRow.getString("dev_code"));
        row.setString("dev_name", dataRow.getString("dev_name"));

    }

    /**
     * 校验mo数据
     *
     * @param params 参数
     */
    private void checkMoData(DataRow params, DataRow row) {

        if (params.existsAndIsEmpty("mo_code")) {
            return;
        }

        DataRow dataRow = checkHelper.checkData("bs_mo", params, 0x25801L);

        row.setString("prod_code", dataRow.getString("prod_code"));
        // This replaces any pl_code from checkPlData with the line stored on the order. For
        // example, a request line L1 on an order for L2 leaves L2 in the row.
        row.setString("pl_code", dataRow.getString("pl_code"));
    }

    /**
     * 校验工序数据
     *
     * @param params 参数
     */
    private void checkWpData(DataRow params, DataRow row) {

        if (params.existsAndIsEmpty("wp_code")) {
            return;
        }

        // mo_code and wp_code are both in the check row, so the procedure is checked against the
        // request's order.
        DataRow checkRow = new DataRowImpl();
        checkRow.setString("model_code", "bs_mo_tpwp_mes");
        checkRow.setString("org_code", params.getString("org_code"));
        checkRow.setString("mo_code", params.getString("mo_code"));
        checkRow.setString("wp_code", params.getString("wp_code"));
        checkRow.setObject("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(checkRow);
        row.setString("wp_code", dataRow.getString("wp_code"));
    }

    /**
     * 添加工单异常信息上报
     *
     * @param params 参数
     * @return 执行结果
     */
    @MasterTransactional
    public DataRow addExce(DataRow params) {
        // is_auto_handle is required here, although addBsExceHandle stores auto_handle_date only
        // when it equals y.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "exce_code", "is_auto_handle"}, 3);
        //1、执行添加
        DataRow result = addBsExceHandle(params);

        //2、自定义接口保存逻辑校验
        checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesExceHandleAddSaveForApi(params));
        return result;
    }

    /**
     * 检测
     */
    private void checkBeforeAdd(DataRow params, DataRow row) {
        // Without exce_code, neither the duplicate check nor the auto-handle time checks run.
        if (params.existsAndNotEmpty("exce_code")) {
            //异常编号必须是异常档案中存在的。
            checkHelper.checkData("bs_exce", params, 9);

            //判断是否有重复的异常上报是否匹配，重复处理的规则就是is_auto_handle、auto_handle_date、exce_code、doc_code、wp_code、dev_code
            // 且状态为未解决的异常
            String sql = "select is_auto_handle, auto_handle_date, created_by, created_date\n" +
                " from bs_exce_handle\n" +
                " where org_code =:org_code and exce_code =:exce_code and exce_hand_stat = 0  and doc_code =:mo_code";

            // The optional wp_code and dev_code narrow the duplicate search. When they are absent,
            // any open record for the same order and code counts.
            StringBuilder sb = new StringBuilder(sql);
            if (params.existsAndNotEmpty("wp_code")) {
                sb.append(" and wp_code =:wp_code");
            }

            if (params.existsAndNotEmpty("dev_code")) {
                sb.append(" and dev_code =:dev_code");
            }

            DataTable bsExceHandleDataTable = masterDaoHelper.select(sb.toString(), params);
            if (bsExceHandleDataTable.isNotEmpty()) {
                //存在未处理的异常相关信息
                String isAutoHandle = params.getString("is_auto_handle");
                Date autoHandleDate = params.getDate("auto_handle_date");

                // A duplicate needs the same is_auto_handle and auto_handle_date. For example, an
                // open record n with a null date blocks a new n report with no date, but a y
                // report with a date passes.
                long count = bsExceHandleDataTable.stream().filter(form -> Objects.equals(form.getString("is_auto_handle"), isAutoHandle)
                    && Objects.equals(form.getDate("auto_handle_date"), autoHandleDate)).count();

                if (count > 0) {
                    String exceCode = params.getString("exce_code");
                    // The creator and time shown in the message are taken from the first selected
                    // row.
                    Date createdDate = bsExceHandleDataTable.get(0).getDate("created_date");
                    String userCode = bsExceHandleDataTable.get(0).getString("created_by");
                    String format = formatHelper.formatDateTime(createdDate);
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0408", exceCode, format, userCode));
                }

            } else {
                //存在未处理的异常相关信息为空
                if ("y".equals(params.getString("is_auto_handle"))) {
                    //自动生效
                    Date autoHandleDate = params.getDate("auto_handle_date");
                    // Server time is the reference, and a start exactly equal to it passes because
                    // only compareTo below zero rejects.
                    Date currentDate = masterDaoHelper.getServerDateTime();
                    //开始时间必须大于系统时间
                    if (autoHandleDate.compareTo(currentDate) < 0) {
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.1111"));
                    }

                    //如果生效时间不是在有效的时间段内，则提示不能进行异常上报
                    if (row.existsAndNotEmpty("pl_code")) {
                        DataRow calDataParam = DataRowImpl.create();
                        calDataParam.setInt("obj_type", 2);
                        calDataParam.setString("org_code", params.getString("org_code"));
                        calDataParam.setString("obj_code", row.getString("pl_code"));
                        calDataParam.setDate("b_ofdate", autoHandleDate);
                        // The window is three minutes from the start, for example 08:00 to 08:03,
                        // on the line's calendar with obj_type 2.
                        calDataParam.setDate("e_ofdate", DateTimeUtils.addMinutes(autoHandleDate, 3));
                        DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);

                        // No calendar rows for the window means the report is allowed, and the
                        // method returns here.
                        if (calDetailDataSet.isEmpty()) {
                            return;
                        }

                        // Sorting by b_ofdate means the earliest returned segment alone decides
                        // whether the report passes.
                        List<DataRowImpl> list = calDetailDataSet.stream().sorted(Comparator.comparing(calRow -> calRow.getDate("b_ofdate")))
                            .collect(Collectors.toList());

                        //如果不是生产时间，则不能进行操作
                        DataRowImpl dataRow = list.get(0);
                        // Only time_type 0, 1 or 3 passes, and any other value in the earliest
                        // segment rejects the report.
                        if (!(0 == dataRow.getInt("time_type") || 1 == dataRow.getInt("time_type") || 3 == dataRow.getInt("time_type"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1052"));
                        }
                    }
                }
            }
        }
    }

    /**
     * 保存 工单异常处理 数据
     *
     * @param params 参数
     * @return 新增的异常数据
     */
    private DataRow addBsExceHandle(DataRow params) {
        DataRow add = DataRowImpl.create();

        // The key comes from the exce_hand_inc sequence and is included in the returned row.
        add.setLong("exce_hand_inc", this.masterDaoHelper.getSequenceValue("exce_hand_inc"));
        add.setString("org_code", params.getString("org_code"));
        // The order code is stored as doc_code, and exceTable aliases it back to mo_code.
        add.setString("doc_code", params.getString("mo_code"));
        add.setString("exce_code", params.getString("exce_code"));
        if (params.existsAndNotEmpty("pl_code")) {
            add.setString("pl_code", params.getString("pl_code"));
        }

        if (params.existsAndNotEmpty("wp_code")) {
            add.setString("wp_code", params.getString("wp_code"));
        }

        if (params.existsAndNotEmpty("dev_code")) {
            add.setString("dev_code", params.getString("dev_code"));
        }

        // New records start in state 0, which is the state exceTable and the duplicate check
        // filter on.
        add.setInt("exce_hand_stat", 0);

        if (params.existsAndNotEmpty("exce_info")) {
            add.setString("exce_info", params.getString("exce_info"));
        }

        if (params.existsAndNotEmpty("mtrl_code")) {
            add.setString("mtrl_code", params.getString("mtrl_code"));
        }

        if (params.existsAndNotEmpty("lpn")) {
            add.setString("lpn", params.getString("lpn"));
        }

        if (params.existsAndNotEmpty("lpn_id")) {
            add.setString("lpn_id", params.getString("lpn_id"));
        }

        // is_auto_handle is copied as given. An n report that carries a date keeps no
        // auto_handle_date.
        add.setString("is_auto_handle", params.getString("is_auto_handle"));
        if ("y".equals(params.getString("is_auto_handle"))) {
            add.setDate("auto_handle_date", params.getDate("auto_handle_date"));
        }

        // The source is fixed at 1 for every record built here.
        add.setInt("exce_src", 1);

        // Writing the record is delegated to addExc, and the row built here is returned to
        // addExce.
        this.iotExceHandleManageService.addExc(add);
        return add;
    }

    /**
     * 工单异常信息处理
     *
     * @param params 参数
     * @return 执行结果
     */
    public DataRow dealExce(DataRow params) {
        // 检测表单数据
        DataRow dataRow = this.checkBsExceHandle(params);
        // checkBsExceHandle throws for a missing record or for state 1 or 2, so in those cases
        // handExc is never reached.
        this.iotExceHandleManageService.handExc(dataRow);

        // 向IOT队列推送断电断气指令
        try {
            // A command failure is logged and caught, so dealExce still returns its row with the
            // error text under iot_message.
            this.sendIotCommand(dataRow);
        } catch (Exception e) {
            this.logger.error(e.getMessage(), e);
            // IOT指令发送失败时记录提示信息
            dataRow.setString("iot_message", this.messageHelper.getAsFormat("smt.msg.1029", e.getMessage()));
        }

        return dataRow;
    }

    /**
     * IOT状态为待处理点击处理时，需调断电断气的指令
     *
     * @param dataRow 异常参数
     */
    public void sendIotCommand(DataRow dataRow) {
        String orgCode = dataRow.getString("org_code");
        // This reads the mo_code that checkBsExceHandle copied from the submitted row, because the
        // selected columns contain only doc_code.
        String moCode = dataRow.getString("mo_code");
        String devCode = dataRow.getString("dev_code");

        //这三种异常处理时发指令
        List<String> exceCodeList = new ArrayList<>(3);
        exceCodeList.add("exce_005");
        exceCodeList.add("exce_006");
        exceCodeList.add("exce_060");
        // Only exce_005, exce_006 and exce_060 lead to a query or command, and any other code
        // makes no query or command.
        if (exceCodeList.contains(dataRow.getString("exce_code"))) {
            // The query considers device links tied to the order with eam_src 1 on devices whose
            // is_bjoint is y, newest first.
            String sql = "select e.moeam_inc, e.is_set_zero, e.set_zero_rqdate, e.iot_flag_stat, b.iot_dev_code\n" +
                " from mes_mo_eam e\n" +
                " left join bs_dev b on e.org_code = b.org_code and e.eam_code = b.dev_code\n" +
                "where e.org_code =:org_code and e.mo_code =:mo_code and e.eam_code =:dev_code and e.is_rel_mo = 'y' and b.is_bjoint ='y' and e.eam_src = 1" +
                " order by e.created_date desc";

            DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                DataRow mesMoEam = dataTable.get(0); // 取第一条记录看是否执行过断电断气的操作，执行过就没必要再执行啦~
                // If the newest link has an is_set_zero other than n, including null, no command
                // is sent and no link is updated.
                if ("n".equals(mesMoEam.getString("is_set_zero"))) {
                    // 构建断电断气IOT指令
                    DataRow tmpParam = DataRowImpl.create();
                    tmpParam.setObject("org_code", orgCode);
                    tmpParam.setObject("mo_code", moCode);
                    tmpParam.setObject("dev_code", devCode);
                    tmpParam.setObject("iot_dev_code", mesMoEam.getObject("iot_dev_code"));
                    // The operator is the current request user, and the time is taken from the
                    // database server.
                    tmpParam.setObject("operator", this.requestHelper.getUser().getUserCode());
                    tmpParam.setObject("operator_time", this.masterDaoHelper.getServerDateTime());
                    DataRow clearParams = this.smtIotClearDevService.getClearCommand(tmpParam);

                    // The command is sent with the parameters built by getClearCommand, and its
                    // result is kept for the log.
                    DataRow clearResultRow = this.commonIotCommandService.smtClearCommand(clearParams);//发送一条断电断气IOT
                    // 写标准日志
                    DataRow imsLogDataRow = DataRowImpl.create();
                    imsLogDataRow.setString("log_type", "m");
                    imsLogDataRow.setObject("log_data", clearResultRow);
                    imsLogDataRow.setString("doc_code", moCode); // 工单号单据号
                    // The send result is logged under the order code before the links are updated.
                    this.masterDaoHelper.insertImsLog(imsLogDataRow);

                    // 更新制程设备关系表数据
                    dataTable.forEach(mesMoEamDataRow -> this.updateMesMoEam(mesMoEamDataRow));
                }
            }
        }
    }

    /**
     * 更新制程设备关系表数据
     *
     * @param mesMoEamRow 制程设备关系表行数据
     */
    private void updateMesMoEam(DataRow mesMoEamRow) {
        // 更新制程设备关系表数据
        DataRow updateRow = DataRowImpl.create();
        // Every selected link is updated, not only the newest: is_set_zero becomes y, with the
        // server time and iot_flag_stat 1.
        updateRow.setObject("is_set_zero", "y");
        updateRow.setObject("set_zero_rqdate", this.masterDaoHelper.getServerDateTime());
        updateRow.setObject("iot_flag_stat", 1); // 已调用iot状态
        // old_moeam_inc identifies the row to update, and the other old_ columns carry its values
        // from the query.
        updateRow.setObject("old_moeam_inc", mesMoEamRow.getObject("moeam_inc"));
        // 旧值存储
        updateRow.setObject("old_is_set_zero", mesMoEamRow.getObject("is_set_zero"));
        updateRow.setObject("old_set_zero_rqdate", mesMoEamRow.getObject("set_zero_rqdate"));
        updateRow.setObject("old_iot_flag_stat", mesMoEamRow.getObject("iot_flag_stat"));
        this.masterDaoHelper.updateTable("mes_mo_eam", updateRow);
    }

    /**
     * 检测bs_exce_handle表单
     *
     * @param params 参数
     * @return 表单数据
     */
    private DataRow checkBsExceHandle(DataRow params) {
        // Only the first row of excetable is handled, and any further rows are ignored.
        DataTable dataTable = params.getObject("excetable", DataTable.class);
        DataRow dataRow = dataTable.get(0);

        String sql = "select exce_hand_inc, org_code, doc_code, exce_code, wp_code, pl_code, dev_code, sub_code, pos_code, exce_hand_value, exce_hand_stat, " +
            "exce_hand_cause, exce_hand_method, exce_hand_cmp_date, exce_hand_user, exce_info, lpn_id, lpn, mtrl_code, is_auto_handle, auto_handle_date, " +
            "exce_src, stop_ibox_codes, is_create_queue, create_queue_date, remark\n" +
            " from bs_exce_handle\n" +
            " where exce_hand_inc =:exce_hand_inc and doc_code =:doc_code";

        // The stored record must match both exce_hand_inc and doc_code from the submitted row, or
        // the call throws.
        DataRow bsExceHandleDataRow = this.masterDaoHelper.selectOne(sql, dataRow);

        if (null == bsExceHandleDataRow) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0410"));
        }

        // States 1 and 2 each reject with their own message, while state 0 and any other value go
        // on.
        if (1 == bsExceHandleDataRow.getInt("exce_hand_stat")) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1050", bsExceHandleDataRow.getString("exce_code")));
        }
        if (2 == bsExceHandleDataRow.getInt("exce_hand_stat")) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1051", bsExceHandleDataRow.getString("exce_code")));
        }

        // For exce_004, the order's phase must have a nonzero mesp0074 value. If the order row is
        // missing, this check is skipped.
        if ("exce_004".equals(bsExceHandleDataRow.getString("exce_code"))) {
            sql = "select org_code, phase_code from bs_mo where org_code =:org_code and mo_code =:doc_code";
            DataRow bsMoDataRow = this.masterDaoHelper.selectOne(sql, bsExceHandleDataRow);
            if (null != bsMoDataRow) {
                //制程参数值
                int mesp0074 = this.bsPhasePrmService.getInt(bsMoDataRow.getString("org_code"), bsMoDataRow.getString("phase_code"), "mesp0074", false);

                if (mesp0074 == 0) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1110", bsMoDataRow.getString("phase_code")));
                }
            }
        }

        // The handling cause and method are read from params itself, not from the excetable row.
        bsExceHandleDataRow.setString("exce_hand_cause", params.getString("exce_hand_cause"));
        bsExceHandleDataRow.setString("exce_hand_method", params.getString("exce_hand_method"));
        // mo_code is copied from the submitted row because sendIotCommand reads it and the select
        // returns only doc_code.
        bsExceHandleDataRow.setString("mo_code", dataRow.getString("mo_code"));
        return bsExceHandleDataRow;
    }
}
