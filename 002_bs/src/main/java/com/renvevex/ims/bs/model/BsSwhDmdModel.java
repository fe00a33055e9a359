/*
 * Defines the data model for bs_swh_dmd rows. The constructor sets up the listing query, which
 * joins in creator and updater names, along with defaults, the update key columns and the
 * framework verification rules. beforeUpdateRow then adds checks those rules cannot express. On
 * insert or update it ties swh_dmd_type to auto_off_time and is_voice; on delete it reloads the
 * stored row and refuses to remove preset rows.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

/**
 * 道岔转撤点道岔类型
 */
@DataModel("bs/bsSwhDmd")
public class BsSwhDmdModel extends MasterDataModel {

    public BsSwhDmdModel() {
    	setModelCode("bs_swh_dmd");
        setBaseSelectSql("select bs_swh_dmd.*,\n" + 
        		 "vi_created_name.created_name, \n" + 
        		 "vi_updated_name.updated_name \n" + 
        		 "from bs_swh_dmd \n" + 
        		 "left join vi_created_name on bs_swh_dmd.created_by=vi_created_name.user_code \n" + 
        		 "left join vi_updated_name on bs_swh_dmd.updated_by=vi_updated_name.user_code \n");
        setCheckOrgAuthority("n");
        // 修改时使用的条件字段
        setUpdateWhereColumns("swh_dmd_type","is_voice");

        // New rows start with is_voice "n" and is_preset "n", so the voice-type check in
        // beforeUpdateRow is skipped and deletion is allowed unless a caller sets these flags to
        // "y".
        setDefaultValueProvider((values) -> {
            values.setInt("swh_dmd_brand", 0);
            values.setString("is_valid", "y");
            values.setString("is_voice", "n");
            values.setString("is_preset", "n");
        });

        addVerificationRule(new DeleteReferenceVerificationRule("bs_swh_dev"));
        // auto_off_time is checked against the bounds zero and DbConstants.QTY_MAX_VALUE.
        addVerificationRule(new UpdateNumberVerificationRule("auto_off_time", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow currentRow = event.getCurrentRow();
        // Update types are compared from the constant side, so a null update type matches no
        // branch and the method does nothing.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        String dmdCode, typeValMsg;
        if (isInsert || isUpdate) {
        	//设置了非零的自动关闭时间时，swh_dmd_type必须为1
        	dmdCode = DataRowUtils.getStringOrOld(currentRow, "swh_dmd_code");
        	int swhDmdType = DataRowUtils.getIntOrOld(currentRow, "swh_dmd_type");
        	// The off-time rule runs only when auto_off_time is present in the incoming row. An
        	// update that changes only swh_dmd_type is not checked against it here.
        	if(currentRow.exists("auto_off_time")) {
        		BigDecimal offTime = currentRow.getNumeric("auto_off_time");
        		// Example: auto_off_time 30 with swh_dmd_type 2 throws bs.msg.0356, while an off
        		// time of 0 passes for any type.
        		if(NumberUtils.notEqual(offTime, BigDecimal.ZERO) && 1 != swhDmdType) {
        			// The message shows the display name mapped to the type value, not the raw
        			// number.
        			typeValMsg = columnMapHelper.getColumnValueName("swh_dmd_type", swhDmdType);
        			throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0356", dmdCode, typeValMsg));
        		}
        	}
        	//is_voice为y时，swh_dmd_type必须为4
        	if(BsUtils.checkColumnEquals(currentRow, "is_voice", "y") && 4 != swhDmdType) {
        		typeValMsg = columnMapHelper.getColumnValueName("swh_dmd_type", swhDmdType);
        		throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0319", dmdCode, typeValMsg));
        	}
        }
        if (isDelete) {
            // Builds a row that holds only swh_dmd_code, so checkHelper can load the stored record
            // and read its is_preset.
            DataRow values = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRowOrOld(values, currentRow, "swh_dmd_code");
            DataRow row = this.checkHelper.checkData("bs_swh_dmd", values, 1L);
            // Preset rows cannot be deleted, and the error names the code column with its value.
            if ("y".equals(row.getString("is_preset"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("bs.msg.0005",
                        this.checkHelper.getColumnNameAndValue(row, "'swh_dmd_code'")));
            }
        }
    }
}
