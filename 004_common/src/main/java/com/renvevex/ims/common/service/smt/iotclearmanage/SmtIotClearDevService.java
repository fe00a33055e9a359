/*
 * Sends reset commands to the IoT devices attached to recent SMT work orders and records that each
 * device was zeroed. smtClearDevPrdData runs only when SMT is enabled and picks, per order and IoT
 * device, the newest mes_mo_eam record that is not yet zeroed. It hands each record to
 * sendIotClearDev, which uses set_zero_rqdate to hold back repeat requests within ten seconds.
 * sendIotClearDev first stamps the request time through upMesMoEam, then builds the command with
 * getClearCommand and sends it through CommonIotCommandService. Finally it clears the stamp and
 * sets is_set_zero to "y".
 */
package com.renvevex.ims.common.service.smt.iotclearmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.CommonIotCommandService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.iot.message.CommandDto;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtIotClearDevService extends BaseService {

    @Autowired
    private CommonIotCommandService commonIotCommandService;

    public void smtClearDevPrdData(final DataRow params) {
        boolean enableSmt = grantHelper.enableSmt();
        // This flag decides whether a failure on one device aborts the whole run or is silently
        // skipped.
        boolean isReturnExce = params.existsAndNotEmpty("is_return_exce")
                && "y".equals(params.getString("is_return_exce"));

        if (enableSmt) {
            // temp_mo keeps orders that have an SMT row, a phase of the given type, the given
            // status and a recent creation date. Its tb_date is the latest bs_mo_prog tb_date,
            // falling back to created_date when tb_date is null. temp_eam joins equipment records
            // created since that date to non-virtual devices of the listed model types that have a
            // non-empty iot_dev_code. It ranks them per order and IoT device by moeam_inc, newest
            // first. The is_set_zero filter applies after ranking, so a device whose newest record
            // is already zeroed is skipped even if older records are not.
            String sql = "with temp_mo as (\n"
                + "   select a.org_code,a.mo_code,  "
                + " max( case when e.tb_date is null then a.created_date else e.tb_date end ) tb_date\n"
                + "   from bs_mo a   inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
                + "   inner join bs_phase d on a.org_code=d.org_code and a.phase_code=d.phase_code "
                + "and d.phase_type =:phase_type\n"
                + "   inner join bs_mo_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code \n"
                + "   where a.mo_stat=:mo_stat and a.created_date>=:date1 "
                + "   group by a.org_code,a.mo_code ), \n"
                + " temp_eam as  ( select a.org_code,a.mo_code,b.moeam_inc,c.iot_dev_code,b.is_set_zero,"
                + "b.set_zero_rqdate,\n"
                + "  row_number() over(partition by a.org_code,a.mo_code,c.iot_dev_code order by b.moeam_inc desc) rw "
                + "\n"
                + "  from temp_mo a   inner join mes_mo_eam b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
                + "  inner join bs_dev c on b.org_code=c.org_code and b.eam_code=c.dev_code  "
                + "inner join bs_dev_md d on c.org_code=d.org_code and c.dmd_code=d.dmd_code\n"
                + " where 1 = case when c.iot_dev_code is null or c.iot_dev_code='' then 0 else 1 end \n "
                + " and b.created_date>=a.tb_date  and b.eam_src=:eam_src "
                + "  and b.is_rel_mo=:is_rel_mo \n"
                + "  and d.dmd_type in (:dmd_types) "
                + " and d.is_vm_dev=:is_vm_dev "
                + "  )\n"
                + " select org_code,mo_code,moeam_inc,iot_dev_code,set_zero_rqdate from temp_eam where rw = 1 "
                + "and is_set_zero=:is_set_zero";
            DataRow sqlParam = DataRowImpl.create();
            sqlParam.setObject("phase_type", 2);
            sqlParam.setObject("mo_stat", 2);
            // Only orders created within the 90 days before the server time are scanned.
            sqlParam.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 90));
            sqlParam.setObject("eam_src", 1);
            sqlParam.setObject("is_rel_mo", "y");
            // The list binds to the in (:dmd_types) clause, so model types 2 and 4 both qualify.
            List<Integer> dmdTypeList = new ArrayList<>(16);
            dmdTypeList.add(2);
            dmdTypeList.add(4);
            sqlParam.setObject("dmd_types", dmdTypeList);
            sqlParam.setObject("is_vm_dev", "n");

            sqlParam.setObject("is_set_zero", "n");
            DataTable dsEamTable = masterDaoHelper.select(sql, sqlParam);

            dsEamTable.forEach(row -> {
                try {
                    // Each row gets its own fresh server time, used both for the ten-second check
                    // and as the command's operating time.
                    row.setObject("cur_date", masterDaoHelper.getServerDateTime());

                    sendIotClearDev(row);

                } catch (Exception e) {
                    // With is_return_exce "y" the first failure is rethrown with its message and
                    // ends the loop; otherwise it is dropped and the next row proceeds.
                    if (isReturnExce) {
                        throw new BusinessException(e.getMessage());
                    }

                }
            });
        }

    }

    public void sendIotClearDev(DataRow params) {
        checkHelper.checkParams(params, new String[] { "org_code", "moeam_inc", 
            "iot_dev_code", "mo_code", "cur_date" }, 3L);
        boolean isSend = false;
        // A record with no pending request time is sent at once.
        if (params.notExistsOrIsEmpty("set_zero_rqdate")) {
            isSend = true;
        } else {
            // Otherwise the seconds from set_zero_rqdate to cur_date must reach 10. For example, 7
            // seconds means no send this run, while 10 or more resends.
            long second = DateTimeUtils.betweenSecond(params.getDate(
                "set_zero_rqdate"), params.getDate("cur_date"));
            if (NumberUtils.greaterEqual(BigDecimal.valueOf(second), BigDecimal.TEN)) {
                isSend = true;
            }
        }

        if (isSend) {
            // The request time is written before the command goes out, so another run within ten
            // seconds sees it and holds back.
            DataRow upParams = DataRowImpl.create();
            upParams.setObject("moeam_inc", params.getObject("moeam_inc"));
            upParams.setObject("set_zero_rqdate", params.getObject("cur_date"));
            upMesMoEam(upParams);
            DataRow commParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(commParams, params, new String[]{
                "org_code", "mo_code", "iot_dev_code"});
            commParams.setObject("operator", requestHelper.getUser().getUserCode());
            commParams.setObject("operator_time", params.getObject("cur_date"));
            DataRow clearParams = getClearCommand(commParams);
            commonIotCommandService.smtClearCommand(clearParams);
            // The same update row is reused. setNull keeps the key present, so upMesMoEam writes
            // null and clears the request time while marking the record zeroed.
            upParams.setNull("set_zero_rqdate");
            upParams.setObject("is_set_zero", "y");
            upMesMoEam(upParams);
        }

    }

    /**
     * Loads the current mes_mo_eam row by moeam_inc and writes only the keys present in upParam.
     * is_set_zero also carries its old value, and moeam_inc is copied as an old_ column to name
     * the row.
     */
    public void upMesMoEam(DataRow upParam) {
        DataRow eamRow = DataRowImpl.create();
        eamRow.setObject("moeam_inc", upParam.getObject("moeam_inc"));
        DataRow mesMoEamRow = checkHelper.checkData("mes_mo_eam", eamRow, 1L);
        DataRow upRow = DataRowImpl.create();
        // exists is used rather than existsAndNotEmpty so that an explicit null is still written,
        // which is how the request time gets cleared.
        if (upParam.exists("set_zero_rqdate")) {
            upRow.setObject("set_zero_rqdate", upParam.getDate("set_zero_rqdate"));
        }
        if (upParam.exists("is_set_zero")) {
            upRow.setObject("is_set_zero",  upParam.getString("is_set_zero"));
            upRow.setObject("old_is_set_zero", 
                mesMoEamRow.getString("is_set_zero"));
        }
        BsUtils.setOldColumnCodeAndValueFromRow(upRow, mesMoEamRow, new String[]{"moeam_inc"});
        masterDaoHelper.updateTable("mes_mo_eam", upRow);
    }

    /**
     * Copies org_code and iot_dev_code to the result and adds dev_code only when given; the call
     * from sendIotClearDev never supplies it. It attaches a SMT_COMMAND_RESET command with subtype
     * device, whose params are a JSON map of org, order, operator and operating time.
     */
    public DataRow getClearCommand(DataRow params) {
        DataRow commandParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[] {
            "org_code", "iot_dev_code" });
        if (params.exists("dev_code")) {
            BsUtils.setColumnCodeAndValueFromRow(commandParams, params, new String[]{"dev_code"});
        }

        CommandDto commandDto = new CommandDto();
        commandDto.setCommandType("SMT_COMMAND_RESET");
        commandDto.setSubType("device");
        Map<String, String> paramsMap = new HashMap<>(16);
        paramsMap.put("orgCode", params.getString("org_code"));
        paramsMap.put("moCode", params.getString("mo_code"));
        paramsMap.put("operator", params.getString("operator"));
        // The operating time is formatted as yyyy-MM-dd HH:mm:ss text before it goes into the JSON
        // parameters.
        paramsMap.put("operatingTime",
            DateTimeUtils.format(params.getDate("operator_time"), "yyyy-MM-dd HH:mm:ss"));
        commandDto.setParams(CoreUtils.objectToJson(paramsMap));
        commandParams.setObject("command_dto", commandDto);
        return commandParams;
    }

}
