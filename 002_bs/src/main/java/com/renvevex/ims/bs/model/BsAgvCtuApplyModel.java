/*
 * Handles CTU apply records in bs_agv_ctu_apply and a batch endpoint that approves them. For each
 * submitted row, agvCtuAgree checks the required fields and modify rights, and reads the RCS task
 * to get agv_type. It then calls the RCS pass service and records the agreement. A failing row is
 * logged and counted, and the loop moves on to the next row. The response reports totals and up to
 * three error messages.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsAgvCommonService;
import com.renvevex.ims.bs.service.BsAgvService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsAgvCtuApply")
public class BsAgvCtuApplyModel extends MasterDataModel {

    /**
     * Sends the RCS-side pass request for each approved row.
     */
    @Autowired
    private BsAgvService bsAgvService;
    
    /**
     * Records the approval status after the RCS call has succeeded.
     */
    @Autowired
    private BsAgvCommonService bsAgvCommonService;
    
	public BsAgvCtuApplyModel() {
		setModelCode("bs_agv_ctu_apply");
		// lpn_md_name is joined by both lpn_md_code and org_code, so it resolves only within the
		// apply row's organisation.
		setBaseSelectSql("select bs_agv_ctu_apply.*,\n" + "bs_agv_lpn_md.lpn_md_name,\n"
				+ "ims_org.org_name,\n" + "vi_created_name.created_name,\n" 
				+ "vi_updated_name.updated_name\n"
				+ "from bs_agv_ctu_apply\n"
			    + "left join bs_agv_lpn_md on bs_agv_lpn_md.lpn_md_code = bs_agv_ctu_apply.lpn_md_code and bs_agv_lpn_md.org_code = bs_agv_ctu_apply.org_code\n"
				+ "left join ims_org on bs_agv_ctu_apply.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_agv_ctu_apply.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_agv_ctu_apply.updated_by=vi_updated_name.user_code\n"
				);
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
	}
	
    /**
     * 同意申请完成的操作
     */
    @ResponseBody
    @RequestMapping(value = "agvCtuAgree", method = RequestMethod.POST)
    public DataRow agvCtuAgree(@RequestBody final DataTable dataTable) {
        DataRow result = DataRowImpl.create();
        // An empty batch is rejected with an exception before any row is processed.
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        List<DataRowImpl> rows = dataTable.getRows();
        String message;
        StringBuilder sBuilder = new StringBuilder();
        // Counts failed rows; the success count is the table size minus this value.
        int errorCount = 0;
        for (DataRowImpl row : rows) {
            try {
                //校验入参的必填
                checkHelper.checkParams(row, new String[]{"rcs_task_code", "sub_task_code", "org_code"}, 3L);
                // Needs org_code, which the parameter check above has already required.
                authorityHelper.checkUrl("modify", row.getString("org_code"));
                // Reads the matching bs_agv_rcs_task row. Its agv_type is copied onto the request
                // row because the services below receive only that row.
                DataRow drRcsTask = checkHelper.checkData("bs_agv_rcs_task", row, 1L);
                row.setInt("agv_type", drRcsTask.getInt("agv_type"));
                //调用RCS接口
                bsAgvService.rcsBoxApplyPass(row);
                // 修改状态
                bsAgvCommonService.agvCtuApplyAgree(row);
            } catch (Exception ex) {
                // Catching here keeps one bad row from stopping the rest of the batch. Rows
                // already processed are not undone by this method.
                logger.error(ex.getMessage(), ex);
                errorCount++;
                // Only the first three error messages go into the response, separated by newlines.
                // Later errors are only logged.
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        // With 5 rows and 2 failures, the error template gets 5, 3 and 2, and the two collected
        // messages follow after a newline.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",  dataTable.size(), (dataTable.size() - errorCount), errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",  dataTable.size(), (dataTable.size() - errorCount), errorCount) + "\n" + sBuilder;
        }
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", (dataTable.size() - errorCount));
        result.setInt("total_error_count", errorCount);
        return result;
    }
	
}
