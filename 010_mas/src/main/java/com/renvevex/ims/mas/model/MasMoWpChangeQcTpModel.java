/*
 * Serves three POST endpoints that list, add or edit, and batch-delete the quality-check type rows
 * in bs_mo_tpwp_qctp for one MO. Every endpoint first requires mo_code and org_code and validates
 * the MO through checkHelper.checkData with the same set of status filters before it touches the
 * table. Edit and insert handle one row per request. Deletion walks delete_list row by row,
 * collects failures instead of stopping, and reports totals through the batch message keys.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.Collections;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mas/masMoWpChangeQcTp")
public class MasMoWpChangeQcTpModel extends MasterDataModel {

    /**
     * Returns the QC type rows of one MO, joined with the work-process name, its kind and the QC
     * order, sorted by tp_seq and then qcorder. The row returned by the MO validation is not used
     * here. The query binds mo_code, org_code and, when given, wp_code directly from params.
     */
    @ResponseBody
    @RequestMapping(value = "/queryQcTp", method = RequestMethod.POST)
    public DataTable queryQcTp(@RequestBody final Params params) {
        this.checkHelper.checkParams(params, new String[]{"mo_code","org_code"},3L);
        DataRow moParams = new DataRowImpl();
        moParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));
        moParams.setString("model_code", "bs_mo_mas");
        moParams.setLong("check_type", 1633L);
        moParams.setObject("_stat_values_not_MO_STAT", Collections.singletonList(4));
        moParams.setString("mo_code",params.getString("mo_code"));
        moParams.setString("org_code",params.getString("org_code"));
        this.checkHelper.checkData(moParams);
        String whereSql="";
        // The wp_code filter is added only when wp_code is present and non-empty, and only after
        // that work process passes its own check. The fragment ends with a space, so the order-by
        // that follows stays separate. With no wp_code, all work processes of the MO are listed.
        if(params.existsAndNotEmpty("wp_code")){
            DataRow wpParams= new DataRowImpl();
            wpParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1));
            wpParams.setString("model_code", "bs_wp_mas");
            wpParams.setLong("check_type", 1129L);
            wpParams.setString("wp_code",params.getString("wp_code"));
            wpParams.setString("org_code",params.getString("org_code"));
            this.checkHelper.checkData(wpParams);
            whereSql= "and t.wp_code=:wp_code ";
        }


        // The wp_code filter tests t.wp_code from bs_mo_tpwp. Every join is inner, so a row
        // appears only when matching entries exist in all four joined tables.
        String dtSql=" select w.* ,wp.wp_name ,wm.wp_kind,it.qcorder,it.qctp_name\n" +
            "from bs_mo_tpwp_qctp w \n" +
            "inner join qc_qctp_type it on it.qctp_code=w.qctp_code and it.org_code=w.org_code\n" +
            "inner join bs_wp wp on wp.wp_code =w.wp_code and w.org_code =wp.org_code \n" +
            "inner join bs_wp_mas wm on wp.wp_code =wm.wp_code and wm.org_code =wp.org_code \n" +
            "inner join bs_mo_tpwp t on t.mo_tpwp_id =w.mo_tpwp_id \n" +
            "where  w.mo_code =:mo_code\n" +
            "and w.org_code =:org_code \n"+
            whereSql +
            " order by t.tp_seq ,it.qcorder\n";
            DataTable dtTable = this.masterDaoHelper.select(dtSql, params);
            return dtTable;
    }

    /**
     * An edit_type of "edit" changes the remark of an existing row; any other edit_type inserts a
     * new row. remark is checked in its own call, with a different level argument from the other
     * required fields. The MO row kept in moInfo supplies tp_code for inserts. The response is an
     * empty row.
     */
    @ResponseBody
    @RequestMapping(value = "/editQcTp", method = RequestMethod.POST)
    public DataRow editQcTp(@RequestBody final Params params) {
        this.checkHelper.checkParams(params,new String[]{"mo_code","org_code","mo_tpwp_id","qctp_code","edit_type","wp_code"},3L);
        this.checkHelper.checkParams(params,new String[]{"remark"},1L);
        DataRow moParams = new DataRowImpl();
        moParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));
        moParams.setString("model_code", "bs_mo_mas");
        moParams.setLong("check_type", 1633L);
        moParams.setObject("_stat_values_not_MO_STAT", Collections.singletonList(4));
        moParams.setString("mo_code",params.getString("mo_code"));
        moParams.setString("org_code",params.getString("org_code"));
        DataRow moInfo=this.checkHelper.checkData(moParams);

        // The work process is validated against bs_mo_tpwp_mas with mo_code included, so it is
        // checked in the context of this MO.
        DataRow wpParams= new DataRowImpl();
        wpParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1));
        wpParams.setString("model_code", "bs_mo_tpwp_mas");
        wpParams.setLong("check_type", 199689L);
        wpParams.setString("wp_code",params.getString("wp_code"));
        wpParams.setString("mo_code",params.getString("mo_code"));
        wpParams.setString("org_code",params.getString("org_code"));
        this.checkHelper.checkData(wpParams);

        if("edit".equals(params.getString("edit_type"))){
            // The stored row is looked up from the request keys. Its remark, mo_tpwp_id and
            // qctp_code are sent as old_ fields, next to the new remark, in the update row.
            DataRow row13 = this.checkHelper.checkData("bs_mo_tpwp_qctp",params, 1L);
            DataRow update = DataRowImpl.create();
            update.setObject("remark",params.getObject("remark"));
            update.setObject("old_remark",row13.getObject("remark"));
            update.setObject("old_mo_tpwp_id",row13.getObject("mo_tpwp_id"));
            update.setObject("old_qctp_code",row13.getObject("qctp_code"));
            this.masterDaoHelper.updateTable("bs_mo_tpwp_qctp", update);
        }else{
            // A non-null result here means the row already exists. The request then fails with a
            // message built from the row's wp_code and qctp_code, and no duplicate is inserted.
            DataRow row13 = this.checkHelper.checkData("bs_mo_tpwp_qctp",params, 0L);
            if(null != row13){
                throw new BusinessException(this.checkHelper.getColumnExistsMsg(row13, new String[]{"wp_code","qctp_code"}));
            }
            DataRow insert = DataRowImpl.create();
            insert.setObject("remark",params.getObject("remark"));
            insert.setObject("mo_tpwp_id",params.getObject("mo_tpwp_id"));
            insert.setObject("qctp_code",params.getObject("qctp_code"));
            insert.setObject("org_code",params.getObject("org_code"));
            insert.setObject("mo_code",params.getObject("mo_code"));
            insert.setObject("wp_code",params.getObject("wp_code"));
            // tp_code comes from the validated MO row, not from the request.
            insert.setObject("tp_code",moInfo.getObject("tp_code"));
            this.masterDaoHelper.insertTable("bs_mo_tpwp_qctp",insert);
        }
        return new DataRowImpl();
    }

    /**
     * Deletes each row of delete_list independently and returns total_count, total_success_count,
     * total_error_count and result_message. For example, 5 rows with 4 failures give counts of 5,
     * 1 and 4, and the message lists only the first three error texts. An empty list skips the
     * loop and gives the success message with 0, 0 and 0.
     */
    @ResponseBody
    @RequestMapping(value = "/delQcTp", method = RequestMethod.POST)
    public DataRow delQcTp(@RequestBody final Params params){
        this.checkHelper.checkParams(params, new String[]{"mo_code","org_code"},3L);
        this.checkHelper.checkParams(params, new String[]{"delete_list"},1L);
        DataRow moParams = new DataRowImpl();
        moParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));
        moParams.setString("model_code", "bs_mo_mas");
        moParams.setLong("check_type", 1633L);
        moParams.setObject("_stat_values_not_MO_STAT", Collections.singletonList(4));
        moParams.setString("mo_code",params.getString("mo_code"));
        moParams.setString("org_code",params.getString("org_code"));
        this.checkHelper.checkData(moParams);

        DataTable table = params.getObject("delete_list", DataTable.class);
        DataRow result = DataRowImpl.create();
        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        for (int i = 0; i < table.size(); i++) {
            try {
                DataRow curRow = table.get(i);
                // cur carries only the four bind values for the lookup. mo_code and org_code come
                // from the request, not from the list row.
                DataRow cur = new DataRowImpl();
                cur.setString("mo_tpwp_id",curRow.getString("mo_tpwp_id"));
                cur.setString("qctp_code",curRow.getString("qctp_code"));
                cur.setString("org_code",params.getString("org_code"));
                cur.setString("mo_code",params.getString("mo_code"));
                String sql=" select s.cl_code from mes_mo_lbwp_sub s  \n" +
                    "where s.qctp_code =:qctp_code and s.org_code=:org_code and s.mo_code=:mo_code \n" +
                    "and s.mo_tpwp_id =:mo_tpwp_id and s.check_stat =2";
                DataRow row11=this.masterDaoHelper.selectOne(sql,cur);
                // A matching sub-record with check_stat 2 blocks this row's delete. The message
                // names the row's wp_code and qctp_code and the cl_code that was found.
                if(null!=row11){
                    throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0292",
                        new Object[]{curRow.getString("wp_code"),curRow.getString("qctp_code"),row11.getString("cl_code")}));
                }
                // The row to delete is re-read by its own keys. Its stored mo_tpwp_id and
                // qctp_code become the old_ keys of the delete.
                DataRow nowCur = this.checkHelper.checkData("bs_mo_tpwp_qctp",curRow, 1L);
                DataRow update=DataRowImpl.create();
                update.setObject("old_mo_tpwp_id",nowCur.getObject("mo_tpwp_id"));
                update.setObject("old_qctp_code",nowCur.getObject("qctp_code"));
                this.masterDaoHelper.deleteTable("bs_mo_tpwp_qctp", update);
            } catch (Exception ex) {
                this.logger.error(ex.getMessage(), ex);
                // The pre-increment counts every failure, but only the first three messages are
                // appended, separated by newlines.
                if (++errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        String message;
        if (errorCount == 0) {
            message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[] { table.size(), table.size() - errorCount, errorCount });
        }
        else {
            message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[] { table.size(), table.size() - errorCount, errorCount }) + "\n" + sBuilder;
        }
        result.setString("result_message", message);
        result.setInt("total_count", table.size());
        result.setInt("total_success_count", table.size() - errorCount);
        result.setInt("total_error_count", errorCount);
        return result;
    }
}
