/*
 * Records exception-handling tasks in bs_exce_handle and sends stop or start commands to device
 * ibox controllers around them, or a Fuji stop command when the production line is configured for
 * it. addExc inserts the task row and then calls sendStopCommandByExce. That method finds the
 * target iboxes from a device or from a work order's scheduled line devices, stops them through
 * sendIboxCmd, and stores the codes that succeeded in stop_ibox_codes. handExc takes a task still
 * at status 0 through sendStartCommandByExce, which releases only the iboxes that no other open
 * task of the same order still holds, and then marks the task handled. In the shared parameter
 * row, common_type 1 means stop and any other value means start.
 */
package com.renvevex.ims.common.service.iot;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.CommonIotCommandService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockSendProviderParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.provier.FujiSendProviderImpl;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.iot.message.CommandDto;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class IotExceHandleManageService extends BaseService {
    /**
     * Performs the actual smtStopCommand and smtStartCommand calls for sendIboxCmd.
     */
    @Autowired
    private CommonIotCommandService         commonIotCommandService;
    /**
     * Used only by sendFujiCmd, for lines whose smt_syspl devsys_type is 3.
     */
    @Autowired
    private FujiSendProviderImpl            fujiSendProviderImpl;
    @Autowired
    protected ColumnMapHelper               columnMapHelper;

    /**
     * Put under the "command" key of the JSON that getStatOrStopCommand builds, with START_ALL as
     * the release counterpart.
     */
    private static final String STOP_ALL = "STOP_ALL";
    private static final String START_ALL = "START_ALL";
    /**
     * 新增异常处理任务
     *
     * @param addBsExceHandleRow
     */
    public void addExc(final DataRow addBsExceHandleRow) {
        // All five columns must be present before anything is written or sent.
        checkHelper.checkParams(addBsExceHandleRow, new String[]{"org_code", "exce_hand_inc", "exce_code", "exce_src", "exce_hand_stat"}, 2L);

        DataRow params = DataRowImpl.create();
        // params is the row handed to the stop logic; it carries only identifiers, not the full
        // task row.
        BsUtils.setColumnCodeAndValueFromRow(params,addBsExceHandleRow,new String[]{"org_code", "exce_hand_inc", "exce_code"});

        // The task's doc_code is passed on as mo_code because sendStopCommandByExce treats mo_code
        // as the work order that selects line devices.
        if (addBsExceHandleRow.existsAndNotEmpty("doc_code")) {
            params.setObject("mo_code", addBsExceHandleRow.getString("doc_code"));
        }
        if (addBsExceHandleRow.existsAndNotEmpty("dev_code")) {
            params.setObject("dev_code", addBsExceHandleRow.getString("dev_code"));
        }

        // The insert runs and returns before the stop is sent, so sendFujiCmd and
        // updateBsExceHandle can reload this task by exce_hand_inc; note that the full input row
        // is inserted, not params.
        checkHelper.doMasterTransactionWrapper(() -> masterDaoHelper.insertTable("bs_exce_handle", addBsExceHandleRow));

        // Ibox send failures are caught and logged inside sendIboxCmd, so the stored task is kept
        // even if no device actually stops.
        sendStopCommandByExce(params);
    }

    /**
     * 异常关闭时，处理异常
     *
     * @param removeExceRow
     */
    public void handExc(final DataRow removeExceRow){
        // Requires org_code, exce_hand_inc and mo_code in the request.
        checkHelper.checkParams(removeExceRow, new String[]{"org_code", "exce_hand_inc", "mo_code"}, 2L);

        // Loads the stored task; its values, not the request's, drive the release below.
        DataRow exceHandRow = checkHelper.checkData("bs_exce_handle", removeExceRow, 1L);
        // Any status other than 0 means the task was already closed, so a repeated call sends no
        // second start command and changes nothing.
        if (0 != exceHandRow.getInt("exce_hand_stat")) {
            // 已经处理了
            return;
        }

        DataRow params = DataRowImpl.create();
        params.setObject("org_code", exceHandRow.getString("org_code"));
        params.setObject("exce_hand_inc", exceHandRow.getObject("exce_hand_inc"));
        // mo_code comes from the stored doc_code, so the release targets the order the task was
        // opened for.
        params.setObject("mo_code", exceHandRow.getObject("doc_code"));
        // Iboxes are released before the task is marked handled, so sendStartCommandByExce still
        // sees this task as status 0 while it excludes it by id.
        sendStartCommandByExce(params);

        DataRow updateParams = DataRowImpl.create();
        updateParams.setObject("exce_hand_stat", 1);
        updateParams.setObject("exce_hand_cmp_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("exce_hand_user", requestHelper.getUser().getUserCode());


        // Supplies the stored row's values for these columns as the old side of the update, the
        // same old_ pairing built by hand below for method and cause.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,exceHandRow,new String[]{"exce_hand_stat","exce_hand_user", "exce_hand_inc"});

        // Handling method and cause are overwritten only when the request supplies them, each
        // paired with its previous stored value.
        if (removeExceRow.existsAndNotEmpty("exce_hand_method")) {
            updateParams.setObject("exce_hand_method", removeExceRow.getObject("exce_hand_method"));
            updateParams.setObject("old_exce_hand_method", exceHandRow.getObject("exce_hand_method"));
        }

        if (removeExceRow.existsAndNotEmpty("exce_hand_cause")) {
            updateParams.setObject("exce_hand_cause", removeExceRow.getObject("exce_hand_cause"));
            updateParams.setObject("old_exce_hand_cause", exceHandRow.getObject("exce_hand_cause"));
        }

        masterDaoHelper.updateTable("bs_exce_handle", updateParams);
    }

    /**
     * Releases the iboxes that a task stopped, unless another open task of the same order still
     * needs them stopped.
     */
    public void sendStartCommandByExce(final DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "exce_hand_inc","mo_code"},3L);

        // Overwrites doc_code in the caller's row with the task id, so a log written through
        // addImsLog(params, ...) is keyed by the task.
        params.setString("doc_code", params.getString("exce_hand_inc"));

        String exceHandSql = "select dev_code, stop_ibox_codes from bs_exce_handle where exce_hand_inc=:exce_hand_inc and org_code = :org_code";
        DataRow exceHandParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(exceHandParams,params,new String[]{"exce_hand_inc","org_code"});

        DataRow dsHandDataRow = this.masterDaoHelper.selectOne(exceHandSql,exceHandParams);
        // A missing task is logged as an error and no command is sent.
        if (dsHandDataRow == null) {
            String remark = messageHelper.getAsFormat("bs.msg.0900", new Object[]{params.getString("exce_hand_inc")});
            this.addImsLog(params,remark,"e");
            return;
        }

        // Nothing was stopped for this task, so there is nothing to release and stop_ibox_codes is
        // left as it is.
        if(dsHandDataRow.notExistsOrIsEmpty("stop_ibox_codes")) {
            return;
        }
        String  iboxCods = dsHandDataRow.getString("stop_ibox_codes");

        // The set drops repeated codes, so "I1;I2;I1" yields {I1, I2} and each ibox gets at most
        // one start command.
        List<String> arrList =Arrays.asList(iboxCods.split(";")) ;
        Set<String> arrSet = new HashSet<>(arrList);

        //筛选相关未处理刀库
        String dsSql = " select stop_ibox_codes\n" +
                " from bs_exce_handle  where doc_code=:mo_code and org_code = :org_code\n" +
                " and exce_hand_inc<>:exce_hand_inc and exce_hand_stat in(:exce_hand_stats) and 1 =  case  when stop_ibox_codes='' or stop_ibox_codes is null then 0 else 1 end   \n" +
                " group by stop_ibox_codes ";
        // The query finds other tasks of the same order, in status 0 or 1, that still list stopped
        // iboxes; GROUP BY merges identical code strings.
        DataRow dsParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(dsParams, params,new String[]{"mo_code", "org_code", "exce_hand_inc"});
        // The status list is bound to the IN (:exce_hand_stats) placeholder.
        List<Integer> exceHandStatList = new ArrayList<>(16);
        exceHandStatList.add(0);
        exceHandStatList.add(1);
        dsParams.setObject("exce_hand_stats", exceHandStatList);
        DataTable dsStopTable = this.masterDaoHelper.select(dsSql,dsParams);
        Set<String> aSet = new HashSet<>(16);
        // Builds the union of codes still held by those other tasks; for example, "I2;I3" and "I3"
        // give {I2, I3}.
        if(dsStopTable.isNotEmpty()) {
            dsStopTable.forEach(dsStop -> {
                String aStr = StringUtils.trimToEmpty(dsStop.getString("stop_ibox_codes"));
                if (!StringUtils.isEmpty(aStr)) {
                    String[] split = aStr.split(";", -1);
                    for (String code : split) {
                        aSet.add(code);
                    }
                }
            });
        }

        boolean isSend = false;
        //解除禁用刀库，需过滤相关未处理的刀具
        DataRow comParans = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(comParans, params,new String[]{"org_code","exce_hand_inc"});
        // sendIboxCmd rejects an empty dev_code, so "-" is used when the task has no device; "-"
        // also makes sendIboxCmd address the ibox directly.
        String devCode ="-";
        if(dsHandDataRow.existsAndNotEmpty("dev_code")) {
            devCode = dsHandDataRow.getString("dev_code");
        }
        comParans.setString("dev_code", devCode);
        // doc_code becomes the order for logging, and common_type 2 selects the start command.
        comParans.setString("doc_code",params.getString("mo_code"));
        comParans.setObject("common_type", 2);

        // With own codes {I1, I2} and held codes {I2, I3}, only I1 receives a start command.
        for (String stopIboxCode : arrSet) {
            if(!aSet.contains(stopIboxCode)){
                comParans.setString("ibox_code",stopIboxCode);
                sendIboxCmd(comParans);
            }
        }

        // Clears stop_ibox_codes to NULL once the loop ends, including codes that were skipped
        // because another task still holds them.
        this.checkHelper.doMasterTransactionWrapper(() -> {
            this.updateBsExceHandle(params, "");
        });

    }

    /**
     * Stops the devices tied to an exception task and records which iboxes were stopped.
     */
    public void sendStopCommandByExce(final DataRow params) {

        checkHelper.checkParams(params, new String[] {"org_code", "exce_hand_inc", "exce_code"},3L);
        String orgCode = this.checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String exceCode = this.checkHelper.checkParamsAndGetValue(params, "exce_code", 3L, String.class);

        StringBuilder iBoxCodes = new StringBuilder();
        String remark = "";
        // The exception must be valid, and its type's comma list exce_stats must contain 1;
        // wrapping the list in commas keeps "11" from matching, while "2,1" becomes ",2,1," and
        // matches.
        String exceSql = " select bs_exce.*  from bs_exce "
                + " left join bs_exce_type on bs_exce.org_code = bs_exce_type.org_code " +
                "  and bs_exce.exce_type_code = bs_exce_type.exce_type_code  " +
                "where bs_exce.org_code = :org_code and bs_exce.is_valid = 'y' " +
                " and bs_exce.exce_code = :exce_code " +
                " and (','||bs_exce_type.exce_stats||',' like '%,1,%')";
        DataRow commParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(commParams,params,new String[]{"org_code", "exce_code"});
        DataRow exceDataRow = this.masterDaoHelper.selectOne(exceSql,commParams);
        // doc_code is set to the exception code so that later log entries in this method are keyed
        // by it.
        commParams.setString("doc_code", exceCode);
        // When no valid stop-type exception matches, the method returns without sending or
        // logging.
        if(exceDataRow == null){
            return;
        }
        // A device counts as absent when dev_code is missing, null or exactly "-".
        boolean devCodeNull = params.notExistsOrIsNull("dev_code")
                || (params.existsAndNotEmpty("dev_code")
                && "-".equals(params.getString("dev_code")));
        boolean moCodeNull = params.notExistsOrIsNull("mo_code") ;

        // With neither a device nor an order there is no target, so error bs.msg.0902 is logged.
        if(devCodeNull && moCodeNull) {
            remark = messageHelper.getAsFormat("bs.msg.0902", new Object[0]);
            addImsLog(commParams, remark, "e");
            return;
        }
        // Looks up the line configuration for the order or device before any ibox command is sent.
        DataRow sysplRow = getSysplBeforeSendStopCommandByExce(params);
        // halt_ctl_type 2 means the stop is handled per line: only devsys_type 3 sends a Fuji
        // command, and any other type returns without sending, leaving stop_ibox_codes unset.
        if(sysplRow != null && sysplRow.getInt("halt_ctl_type") == 2 ){
            if(sysplRow.getInt("devsys_type") == 3){
                DataRow sendFujiParam = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(sendFujiParam,sysplRow,new String[]{"org_code", "pl_code"});
                //异常code和交换表的code
                BsUtils.setColumnCodeAndValueFromRow(sendFujiParam,params,new String[]{"exce_hand_inc", "exce_code"});
                // sendFujiCmd acts only when common_type is 1.
                sendFujiParam.setInt("common_type",1);
                sendFujiParam.setString("doc_code",exceCode);
                sendFujiCmd(sendFujiParam);
            }
            return;
        }
        // 刀具异常或者设备异常
        if((!params.notExistsOrIsNull("dev_code")
                && (!params.existsAndNotEmpty("dev_code")|| !"-".equals(params.getString("dev_code"))))) {

            //获取异常单的的设备
            String devCode = (checkHelper.checkParamsAndGetValue(params, "dev_code", 3L, String.class));
            commParams.setString("dev_code", devCode);
            // Loads the bs_dev record using org_code and dev_code from params.
            DataRow devDataRow = checkHelper.checkData("bs_dev", params,9L);
            // A device without an ibox cannot be stopped, so error bs.msg.0904 is logged and
            // nothing is recorded.
            if (devDataRow.notExistsOrIsEmpty("ibox_code")) {
                remark = messageHelper.getAsFormat("bs.msg.0904", new Object[]{devCode});
                addImsLog(commParams, remark, "e");
                return;
            }
            commParams.setString("ibox_code", devDataRow.getString("ibox_code"));
            commParams.setInt("common_type",1);
            // Only an ibox whose command did not throw is added to iBoxCodes.
            boolean flg = sendIboxCmd(commParams);
            if(flg){
                iBoxCodes.append(devDataRow.getString("ibox_code"));
            }
        }else{
            //工单异常
            if(params.notExistsOrIsNull("mo_code")) {
                remark = messageHelper.getAsFormat("bs.msg.0902", new Object[0]);
                addImsLog(commParams, remark, "e");
                return;
            }
            //工单未备料到设备时，按排程产线取设备
            String dsSql = "select 1 from bs_mo_mtrlloc where org_code = :org_code and mo_code = :mo_code and coalesce(dev_code,N'-')<>'-'";
            String dsIboxSql = "";
            // Without material locations, every bonded device with an ibox on the order's
            // scheduled lines is a target; otherwise targets are limited to devices named in
            // bs_mo_mtrlloc.
            if(!this.masterDaoHelper.hasData(dsSql, params)) {
                // GROUP BY ibox_code with max(dev_code) returns one row per ibox; devices D1 and
                // D2 sharing ibox I1 give one row (D2, I1), so each ibox is stopped once.
                dsIboxSql = " select max(b.dev_code) dev_code, b.ibox_code from bs_pl_dev a\n" +
                        " inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code\n" +
                        " where a.org_code = :org_code and b.is_bjoint = :is_bjoint\n" +
                        " and coalesce(b.ibox_code,N'-')<>'-'\n" +
                        " and exists(select 1 from bs_mo_sched x where a.org_code=x.org_code\n" +
                        " and x.mo_code= :mo_code and a.pl_code=x.pl_code)\n" +
                        " group by b.ibox_code";
            } else {
                //工单正常备料
                dsIboxSql = " select max(b.dev_code) dev_code, b.ibox_code\n" +
                    " from bs_pl_dev a  inner join bs_dev b on a.dev_code = b.dev_code\n" +
                    "  and a.org_code = b.org_code\n" +
                    " where b.is_bjoint=:is_bjoint\n" +
                    "  and 1 = case when b.ibox_code = '' or b.ibox_code is null then 0 else 1 end\n" +
                    "  and exists(select 1 from bs_mo_sched x where  x.mo_code=:mo_code\n" +
                    "  and a.pl_code=x.pl_code and x.org_code = a.org_code) \n" +
                    "  and exists(select 1 from bs_mo_mtrlloc x where x.mo_code=:mo_code\n" +
                    "  and a.pl_code=x.pl_code and a.dev_code = x.dev_code and x.org_code = a.org_code)\n" +
                    "  and a.org_code=:org_code group by b.ibox_code";
            }
            // commParams is cleared and rebuilt because the earlier doc_code and dev_code values
            // must not leak into the query parameters.
            commParams.clear();
            BsUtils.setColumnCodeAndValueFromRow(commParams,params,new String[]{"org_code","mo_code", "exce_code"});
            commParams.setString("is_bjoint", "y");
            DataTable dsIboxTable = this.masterDaoHelper.select(dsIboxSql, commParams);
            // doc_code is restored after the query so that logs stay keyed by the exception code.
            commParams.setString("doc_code", exceCode);
            // No target ibox for the order is logged as error bs.msg.0903.
            if(dsIboxTable.isEmpty()) {
                remark = messageHelper.getAsFormat("bs.msg.0903", new Object[]{params.getString("mo_code")});
                addImsLog(commParams, remark, "e");
                return;
            }
            StringBuilder lsStr = new StringBuilder();;
            // commParams is reused for each row; dev_code and ibox_code are overwritten before
            // each send.
            dsIboxTable.forEach(dsIbox -> {
                commParams.setString("dev_code",dsIbox.getString("dev_code"));
                commParams.setString("ibox_code",dsIbox.getString("ibox_code"));
                commParams.setInt("common_type",1);
                boolean flg1 = sendIboxCmd(commParams);
                if(flg1){
                    // Successful codes are joined with ";", so if I1 and I3 succeed and I2 fails,
                    // the string is "I1;I3".
                    if(lsStr.length() > 0) {
                        lsStr.append(";");
                    }
                    lsStr.append(dsIbox.getString("ibox_code"));
                }
            });
            // A trailing ";", if present, is removed before the codes are stored.
            if(StringUtils.endsWithIgnoreCase(lsStr.toString(),";")){
                iBoxCodes =  lsStr.deleteCharAt(lsStr.length() - 1);
            }else{
                iBoxCodes = lsStr;
            }
        }

        // stop_ibox_codes is written only when at least one ibox stopped, which keeps a later
        // release limited to what really stopped.
        if(!StringUtils.isEmpty(iBoxCodes.toString())){
            StringBuilder finalIBoxCodes = iBoxCodes;
            this.checkHelper.doMasterTransactionWrapper(() -> {
                this.updateBsExceHandle(params, finalIBoxCodes.toString());
            });
        }
    }
    /**
     * 查找工单或设备所在产线的机台配置
     * @param params
     */
    private DataRow getSysplBeforeSendStopCommandByExce(DataRow params){
        // Uses the same absent test as sendStopCommandByExce.
        boolean devCodeNull = params.notExistsOrIsNull("dev_code")
                || (params.existsAndNotEmpty("dev_code")
                && "-".equals(params.getString("dev_code")));
        boolean moCodeNull = params.notExistsOrIsNull("mo_code") ;


        DataRow sysplRow = null;
        String plCode = null;
        // A work order takes precedence over a device when both are given.
        if(!moCodeNull) {
            String plSql = " select pl_code " +
                    " from bs_mo_sched " +
                    "  where org_code = :org_code and mo_code = :mo_code ";
            DataRow plParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(plParam,params,new String[]{"org_code","mo_code"});
            DataRow plCodeRow = this.masterDaoHelper.selectOne(plSql,plParam);
            if(plCodeRow != null && plCodeRow.existsAndNotEmpty("pl_code")) {
                plCode = plCodeRow.getString("pl_code");
            }

        }else if(!devCodeNull) {
            String plSql = " select pl_code " +
                    " from bs_pl_dev " +
                    "  where org_code = :org_code and dev_code = :dev_code ";
            DataRow plParam = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(plParam,params,new String[]{"org_code","dev_code"});
            DataRow plCodeRow = this.masterDaoHelper.selectOne(plSql,plParam);
            if(plCodeRow != null && plCodeRow.existsAndNotEmpty("pl_code")) {
                plCode = plCodeRow.getString("pl_code");
            }
        }
        // When no line is found the method returns null, so the caller uses the ibox path.
        if(StringUtils.isBlank(plCode)){
            return sysplRow ;
        }

        // Reads the line's smt_syspl configuration, which holds halt_ctl_type and devsys_type.
        String sql = "select a.* from smt_syspl a \n" +
                " where a.org_code =:org_code and a.pl_code =:pl_code ";
        DataRow p = DataRowImpl.create();
        p.setString("org_code",params.getString("org_code"));
        p.setString("pl_code",plCode);
        sysplRow = this.masterDaoHelper.selectOne(sql,p);
       return sysplRow;
    }
    /**
     * 下发富士机台异常信息
     * @param params
     * @return
     */
    private boolean sendFujiCmd (DataRow params) {

        boolean isOk = false;
        String remark = "";
        // The label is always the stop text, since only stop commands pass the check below.
        String type = messageHelper.getAsFormat("bs.msg.0906", new Object[0]);
        String devCode = "";
        try{
            //只处理停机指令
            if (1 != params.getInt("common_type")) {
                return isOk;
            }

            // Reloads the task by exce_hand_inc alone, so the task must already be stored, as
            // addExc ensures.
            String sql = "select a.exce_hand_inc,a.org_code,a.doc_code,a.exce_code,a.pl_code,a.dev_code,a.sub_code,a.pos_code,a.exce_info \n" +
                    " from bs_exce_handle a \n" +
                    " where a.exce_hand_inc =:exce_hand_inc ";
            DataRow p = DataRowImpl.create();
            p.setObject("exce_hand_inc",params.getObject("exce_hand_inc"));
            DataRow bsExceHandleRow = this.masterDaoHelper.selectOne(sql,p);
            if(bsExceHandleRow != null){
                devCode = bsExceHandleRow.getString("dev_code");
                // Fuji stops need both sub_code and pos_code; a missing or "-" value logs
                // bs.msg.2486 naming the column.
                if(bsExceHandleRow.notExistsOrIsEmpty("sub_code")
                    || "-".equals(bsExceHandleRow.getString("sub_code"))
                ){
                    String keyColMsg = messageHelper.getColumn("sub_code");
                    remark = messageHelper.getAsFormat("bs.msg.2486", new Object[]{keyColMsg});
                    addImsLog(params, remark, "e");
                    return isOk;
                }
                if(bsExceHandleRow.notExistsOrIsEmpty("pos_code")
                        || "-".equals(bsExceHandleRow.getString("pos_code"))
                ){
                    String keyColMsg = messageHelper.getColumn("pos_code");
                    remark = messageHelper.getAsFormat("bs.msg.2486", new Object[]{keyColMsg});
                    addImsLog(params, remark, "e");
                    return isOk;
                }
                // The send is synchronous (async "n"), so provider errors surface here and reach
                // the catch block.
                DevDepthDockSendProviderParam devSendParam = new DevDepthDockSendProviderParam();
                devSendParam.setPlCode(params.getString("pl_code"));
                devSendParam.setOrgCode(params.getString("org_code"));
                devSendParam.setDevCode(bsExceHandleRow.getString("dev_code"));
                devSendParam.setAsync("n");
                DataRow businessParams = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(businessParams,params,new String[]{"org_code","pl_code"});
                businessParams.setString("dev_code",bsExceHandleRow.getString("dev_code"));
                businessParams.setString("sub_code",bsExceHandleRow.getString("sub_code"));
                businessParams.setString("pos_code",bsExceHandleRow.getString("pos_code"));
                // The task's exce_info is passed to the machine as the stop cause.
                businessParams.setString("stop_cause",bsExceHandleRow.getString("exce_info"));
                devSendParam.setBusinessParams(businessParams);
                fujiSendProviderImpl.sendStopEquipFuji(devSendParam);
                isOk = true;
                // Value 3 of devsys_type is resolved to its display name for the success log.
                String devsysTypeName = this.columnMapHelper.getColumnValueName("devsys_type",3);
                remark = messageHelper.getAsFormat("bs.msg.2487", new Object[]{bsExceHandleRow.getString("dev_code"),devsysTypeName, type});
                addImsLog(params, remark, "a");
                return isOk;
            } else {
                String keyColMsg = messageHelper.getColumn("dev_code");
                remark = messageHelper.getAsFormat("bs.msg.2486", new Object[]{keyColMsg});
                addImsLog(params, remark, "e");
            }

        }catch(Exception e) {
            String devsysTypeName = this.columnMapHelper.getColumnValueName("devsys_type",3);
            remark = messageHelper.getAsFormat("bs.msg.2488", new Object[]{devCode, devsysTypeName, type,StringUtils.left(e.getMessage(), 100)});
            addImsLog(params, remark, "e");
        }
        return isOk;

    }

    /**
     * Returns true only when the stop or start call completes without an exception, and logs each
     * outcome under doc_code.
     */
    private boolean sendIboxCmd(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "dev_code", "ibox_code","doc_code","common_type"}, 3L);

        boolean isOk = false;
        String remark = "";
        String type = messageHelper.getAsFormat("bs.msg.0905", new Object[0]);
        // The command is built outside the try block, so an error while building it is not caught
        // here.
        DataRow iotCmmandParams = getStatOrStopCommand(params);
        try{
            //common_type标记是停机还是解禁，1是停机，其他是解禁
            if (1 == params.getInt("common_type")) {
                type = messageHelper.getAsFormat("bs.msg.0906", new Object[0]);
                this.commonIotCommandService.smtStopCommand(iotCmmandParams);
            }else{
                // The command row carries only org_code and dev_code, so when the device is empty
                // or "-" the ibox_code is added to target the ibox itself; this happens only on
                // start.
                boolean isInBox = (iotCmmandParams.notExistsOrIsEmpty("dev_code")
                        || iotCmmandParams.existsAndNotEmpty("dev_code")
                        && "-".equals(iotCmmandParams.getString("dev_code")));
                if (isInBox) {
                    if (params.existsAndNotEmpty("ibox_code")) {
                        iotCmmandParams.setString("ibox_code", params.getString("ibox_code"));
                    }
                }
                this.commonIotCommandService.smtStartCommand(iotCmmandParams);
            }
            isOk = true;
            remark = messageHelper.getAsFormat("bs.msg.0909", new Object[]{params.getString("dev_code"), params.getString("ibox_code"), type});
            addImsLog(params, remark, "a");
        }catch(Exception e) {
            // A failure is logged with device, ibox and a message cut to 100 characters, and the
            // method returns false.
            remark = messageHelper.getAsFormat("bs.msg.0907", new Object[]{params.getString("dev_code"), params.getString("ibox_code"), type,StringUtils.left(e.getMessage(), 100)});
            addImsLog(params, remark, "e");
        }

        return isOk;
    }

    /**
     * Rewrites stop_ibox_codes on the current stored task, with old values taken from the freshly
     * loaded row.
     */
    private void updateBsExceHandle(DataRow params, String iboxCods){
        DataRow seleceParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(seleceParams,params,new String[]{"org_code","exce_hand_inc"});
        DataRow newExceHandleData = checkHelper.checkData("bs_exce_handle", seleceParams,1L);

        DataRow updateParams = new DataRowImpl();
        // An empty code string is stored as NULL, which is how sendStartCommandByExce clears the
        // field by passing "".
        if (StringUtils.isEmpty(iboxCods)) {
            updateParams.setNull("stop_ibox_codes");
        } else {
            updateParams.setObject("stop_ibox_codes",iboxCods);
        }
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams,newExceHandleData,new String[]{"stop_ibox_codes","org_code","exce_hand_inc"});

        masterDaoHelper.updateTable("bs_exce_handle", updateParams);
    }
    /**
     * 增加系统日志
     * @param commParams
     * @param remark
     * @param logType
     */
    private void addImsLog(DataRow commParams,String remark,String logType) {
        // log_type is "a" for success and "e" for errors in this class; doc_code links the entry
        // to the task, exception or order.
        DataRow imsLogData = new DataRowImpl();
        imsLogData.setObject("log_type", logType);
        imsLogData.setObject("remark", remark);
        imsLogData.setObject("doc_code", CoreUtils.getColumnValue(commParams, new String[]{"doc_code"}));

        this.masterDaoHelper.insertImsLog(imsLogData);
    }

    /**
     * Builds the command row: org_code and dev_code plus an IBOX_COMMAND/device CommandDto whose
     * params JSON is {"command":"STOP_ALL"} when common_type is 1 and START_ALL otherwise.
     */
    private DataRow getStatOrStopCommand(DataRow params) {
        DataRow commandParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(commandParams, params,new String[]{"org_code", "dev_code"});
        CommandDto commandDto = new CommandDto();
        commandDto.setCommandType("IBOX_COMMAND");
        commandDto.setSubType("device");
        Map<String, String> paramsMap = new HashMap<>(16);
        if (1 == params.getInt("common_type")) {
            paramsMap.put("command",STOP_ALL);
            commandDto.setParams(CoreUtils.objectToJson(paramsMap));
            commandParams.setObject("command_dto",commandDto);
        }else{
            paramsMap.put("command",START_ALL);
            commandDto.setParams(CoreUtils.objectToJson(paramsMap));
            commandParams.setObject("command_dto",commandDto);
        }
        return commandParams;
    }
}
