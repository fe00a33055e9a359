/*
 * Manages the project master table, bs_pro_info, and adds batch endpoints that end or restart
 * projects. proEnd checks each posted row for linked work-plan or MO records that are still active
 * and, if none are found, passes the row to endSave. proReStart passes each row straight to
 * reStartSave. Both save methods write the new status into bs_pro_info through updateTable and
 * then add one log entry. Both endpoints count failures per row and return a summary without
 * stopping the batch.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.Date;
import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsProInfo")
public class BsProInfoModel extends MasterDataModel {

    /**
     * Sets up the model code, the listing query, defaults and verification rules that the
     * MasterDataModel base uses for its standard operations on this table.
     */
    public BsProInfoModel() {
        setModelCode("bs_pro_info");

        // Every join is a left join, so a project without an org, an end user or a creator or
        // updater record is still listed. Those display columns are then null, and end_name comes
        // from ims_user through end_by.
        setBaseSelectSql(
                "select bs_pro_info.*,\n" +
                        "ims_org.org_name,\n" +
                        "ims_user.user_name as end_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from bs_pro_info\n" +
                        "left join ims_org on bs_pro_info.org_code = ims_org.org_code\n" +
                        "left join vi_created_name on bs_pro_info.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on bs_pro_info.updated_by=vi_updated_name.user_code\n" +
                        "left join ims_user on bs_pro_info.end_by=ims_user.user_code\n"
        );
        // New rows start with pro_stat 1, the same value that reStartSave writes back.
        setDefaultValueProvider((values) -> {

            values.setInt("pro_stat", 1);

        });

        // The mask is built from 9L by CoreUtils.bitOr and is passed unchanged to the org_code
        // relation rule against ims_org.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // Registers bs_wplan_mas and bs_mo_mas as referencing tables for delete verification, one
        // rule each.
        addVerificationRule(new DeleteReferenceVerificationRule("bs_wplan_mas"));
        addVerificationRule(new DeleteReferenceVerificationRule("bs_mo_mas"));

    }

    /**
     * Ends each posted project separately. A failure on one row is logged and counted, and the
     * loop moves on to the next row.
     */
    @ResponseBody
    @RequestMapping(value = "/proEnd", method = RequestMethod.POST)
    public DataRow proEnd(@RequestBody final DataTable dataTable) {

        DataRow result = DataRowImpl.create();
        // An empty batch throws before any query runs, so the caller gets an exception instead of
        // a zero-count summary.
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }
        final List<DataRowImpl> rows = dataTable.getRows();
        StringBuilder sBuilder = new StringBuilder();
        long errorCount = 0;

        // 获取系统时间
        Date curDate = masterDaoHelper.getServerDateTime();
        for (DataRowImpl dataRow : rows) {
            try {
                String errMsg = "";
                DataRow postRow = DataRowImpl.create();
                postRow.setString("org_code", dataRow.getString("org_code"));
                postRow.setString("pro_code", dataRow.getString("pro_code"));

                // A plan counts as blocking only if its joined bs_wplan row has a wplan_stat other
                // than 1. Only one match is fetched, to name a plan in the message.
                String wplanSql = "select a.*,b.wplan_stat from bs_wplan_mas a \n" +
                        "left join bs_wplan b on a.wplan_code = b.wplan_code and a.org_code = b.org_code\n" +
                        "where a.pro_code =:pro_code and a.org_code=:org_code and b.wplan_stat <> 1";

                DataRow wplanRow = masterDaoHelper.selectOne(wplanSql, postRow);
                if (wplanRow != null) {
                    errMsg = messageHelper.getAsFormat("bs.msg.2029", dataRow.getString("pro_code"), wplanRow.getString("wplan_code"));
                }
                // An MO blocks only while it is not in status 4, not over and not cancelled.
                String moSql = "select a.*,b.mo_stat from bs_mo_mas a \n" +
                        "left join bs_mo b on a.mo_code = b.mo_code and a.org_code = b.org_code \n" +
                        "where a.pro_code =:pro_code and a.org_code=:org_code and b.mo_stat <> 4 \n" +
                        " and b.is_over = 'n' and b.is_cancel = 'n' \n";

                DataRow moRow = masterDaoHelper.selectOne(moSql, postRow);
                if (moRow != null) {
                    // This assignment runs after the plan check. If both a plan and an MO match,
                    // the MO message replaces the plan message, so only the MO is reported.
                    errMsg = messageHelper.getAsFormat("bs.msg.2030", dataRow.getString("pro_code"), moRow.getString("mo_code"));
                }

                // The error is thrown here so that it reaches the same catch as database errors
                // and is counted the same way.
                if (!"".equals(errMsg)) {
                    throw new BusinessException(errMsg);
                }

                endSave(dataRow, curDate);

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;
                // Every failure is counted, but only the first three messages are kept. For
                // example, five rows with four failures give total_success_count 1,
                // total_error_count 4, and three message lines.
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        String message;
        // When nothing failed, the plain batch message is used. Otherwise the error template is
        // used and the collected messages are appended after a newline.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), (dataTable.size() - errorCount), errorCount) + "\n" + sBuilder;
        }
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setLong("total_success_count", dataTable.size() - errorCount);
        result.setLong("total_error_count", errorCount);
        return result;

    }


    /**
     * Reopens each posted project without any status checks. Errors are counted and summarised in
     * the same way as in proEnd.
     */
    @ResponseBody
    @RequestMapping(value = "/proReStart", method = RequestMethod.POST)
    public DataRow proReStart(@RequestBody final DataTable dataTable) {

        DataRow result = DataRowImpl.create();
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }
        final List<DataRowImpl> rows = dataTable.getRows();
        StringBuilder sBuilder = new StringBuilder();
        long errorCount = 0;
        for (DataRowImpl dataRow : rows) {
            try {
                reStartSave(dataRow);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        String message;
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), (dataTable.size() - errorCount), errorCount) + "\n" + sBuilder;
        }
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setLong("total_success_count", dataTable.size() - errorCount);
        result.setLong("total_error_count", errorCount);
        return result;

    }

    /**
     * Sets the project back to status 1 and records the change in the log.
     */
    @MasterTransactional
    public void reStartSave(DataRowImpl dataRow) {
        // 更新 bs_pro_info 表的项目状态，清空结束人和结束时间
        DataRow params = DataRowImpl.create();
        // The old_ entries pass the row's posted org, project, end and status values to
        // updateTable alongside the new values.
        params.setObject("old_org_code", dataRow.getObject("org_code"));
        params.setObject("old_pro_code", dataRow.getObject("pro_code"));
        params.setObject("old_end_by", dataRow.getObject("end_by"));
        params.setObject("old_end_date", dataRow.getObject("end_date"));
        params.setObject("old_pro_stat", dataRow.getObject("pro_stat"));
        // The end user and end date are cleared with empty strings, not nulls.
        params.setObject("end_by", "");
        params.setObject("end_date", "");
        params.setObject("pro_stat", 1);
        masterDaoHelper.updateTable("bs_pro_info", params);

        // 插入日志
        DataRow logParams = new DataRowImpl();
        // The log stores the whole params row, old and new values together, keyed by pro_code. It
        // uses the same remark key as endSave.
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", params);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "pro_code"));
        logParams.setString("remark", messageHelper.get("bs.msg.2020"));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Marks the project ended with status 2, stamping the current request user and the batch time
     * passed in by proEnd.
     */
    @MasterTransactional
    public void endSave(DataRowImpl dataRow, Date curDate) {
        // 更新 bs_pro_info 表的项目状态及结束人、结束时间
        DataRow params = DataRowImpl.create();
        params.setObject("old_org_code", dataRow.getObject("org_code"));
        params.setObject("old_pro_code", dataRow.getObject("pro_code"));
        params.setObject("old_end_by", dataRow.getObject("end_by"));
        params.setObject("old_end_date", dataRow.getObject("end_date"));
        params.setObject("old_pro_stat", dataRow.getObject("pro_stat"));
        params.setObject("pro_stat", 2);
        // requestHelper.getUser() must return a user here; otherwise the call fails and proEnd
        // counts the row as an error.
        params.setObject("end_by", requestHelper.getUser().getUserCode());
        params.setObject("end_date", curDate);
        masterDaoHelper.updateTable("bs_pro_info", params);

        // 插入日志
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", params);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "pro_code"));
        logParams.setString("remark", messageHelper.get("bs.msg.2020"));
        masterDaoHelper.insertImsLog(logParams);
    }

}
