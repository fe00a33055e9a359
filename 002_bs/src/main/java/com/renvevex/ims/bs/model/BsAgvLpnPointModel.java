/*
 * Lists bs_agv_lpn_point bindings together with lpn_md, point and RCS details, and provides a
 * batch unbind endpoint. For each submitted row, deleteBind checks delete rights for the row's
 * org_code and copies lpn into pack_lpn. It then runs the binding check and the point check, and
 * only then saves the unbind through BsAgvLpnPointBindService. A failing row is logged and
 * counted, and the remaining rows are still processed.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsAgvLpnPointBindService;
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

@DataModel("bs/bsAgvLpnPoint")
public class BsAgvLpnPointModel extends MasterDataModel {

	@Autowired
	private BsAgvLpnPointBindService bsAgvLpnPointBindService;
	
	public BsAgvLpnPointModel() {
		setModelCode("bs_agv_lpn_point");
		// The lpn_md, point and RCS joins match on ims_org.org_code. When a row's org_code has no
		// ims_org match, those columns come back null as well. The RCS row is reached through the
		// joined point's agv_rcs_code.
		setBaseSelectSql(
				 "select bs_agv_lpn_point.*,\n"
				+ "ims_org.org_name,\n" 
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name,\n" 
				+ "bs_agv_lpn_md.lpn_md_name,\n" 
				+ "bs_agv_point.agv_point_name,"
				+ "bs_agv_point.agv_rcs_code,"
				+ "bs_agv_point.agv_point_type,"
				+ "bs_agv_rcs.agv_rcs_name,"
				+ "bs_agv_rcs.rcs_type\n" 
				+ "from bs_agv_lpn_point\n"
				+ "left join ims_org on bs_agv_lpn_point.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_agv_lpn_point.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_agv_lpn_point.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_agv_lpn_md on bs_agv_lpn_point.lpn_md_code = bs_agv_lpn_md.lpn_md_code and bs_agv_lpn_md.org_code = ims_org.org_code\n"
				+ "left join bs_agv_point on bs_agv_lpn_point.agv_point_code = bs_agv_point.agv_point_code and bs_agv_point.org_code = ims_org.org_code\n"
				+ "left join bs_agv_rcs on bs_agv_point.agv_rcs_code = bs_agv_rcs.agv_rcs_code and bs_agv_rcs.org_code = ims_org.org_code");
		
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

	}
    /**
     * 载具解绑执行
     */
    @ResponseBody
    @RequestMapping(value = "/deleteBind", method = RequestMethod.POST)
    public DataRow deleteBind(@RequestBody final DataTable dataTable) {
        // The result row is filled only after every input row has been tried.
        DataRow result = DataRowImpl.create();
        // An empty table is rejected before any unbind is attempted.
        if (dataTable.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        List<DataRowImpl> rows = dataTable.getRows();
        String message;
        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        for (DataRowImpl row : rows) {
            try {
                // Rights are checked per row, because each row carries its own org_code.
                authorityHelper.checkUrl("delete", row.getString("org_code"));
                // The services below are passed this same row, so pack_lpn is filled from lpn
                // before they run.
                row.setString("pack_lpn",row.getString("lpn"));
                //校验载具是否被绑定
                bsAgvLpnPointBindService.checkPackLpnForUnbind(row);
                //校验点位
                bsAgvLpnPointBindService.checkAgvPointCodeForUnBind(row);
                //执行解绑
                bsAgvLpnPointBindService.saveUnbind(row);

            } catch (Exception ex) {
                // The error is logged with its stack trace, and the loop continues with the next
                // row.
                logger.error(ex.getMessage(), ex);
                errorCount++;
                // Only the first three messages are kept for the response; later errors are
                // counted but not shown.
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        // For 4 rows with no failures, the success template gets 4, 4 and 0. For 4 rows with 1
        // failure, the error template gets 4, 3 and 1, followed by that failure's message.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",  dataTable.size(), (dataTable.size() - errorCount), errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",  dataTable.size(), (dataTable.size() - errorCount), errorCount) + "\n" + sBuilder;
        }
        // The three counts are also returned as separate fields, so a caller can read them without
        // parsing the message.
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", (dataTable.size() - errorCount));
        result.setInt("total_error_count", errorCount);
        return result;
    }
}
