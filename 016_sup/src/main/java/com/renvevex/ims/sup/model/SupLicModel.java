/*
 * Manages supplier master records in bs_sup together with their sup_lic licence rows, exposed as
 * the data model sup/supLic with attachment support. Selects join country, QR-code and user-name
 * views, and suppliers linked to an account are limited to their own bs_sup_acc entries. Defaults
 * and verification rules guard inserts, updates and deletes. Updates are blocked unless the stored
 * authe_state is 2. Two POST endpoints send selected rows through SupUtilService for certification
 * or re-certification and return a count summary.
 */
package com.renvevex.ims.sup.model;

import com.renvevex.ims.common.service.sup.SupUtilService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(
	value = "sup/supLic",
	supportAtt = true
)
public class SupLicModel extends MasterDataModel
{
    @Autowired
    private SupUtilService supUtilService;
	/**
	 * The key shared by beforeSelect, which sets it, and the SQL provider, which reads it.
	 */
	private final String USER_NAME_ = "__user_name__";
	public SupLicModel()
	{
		this.setModelCode("bs_sup");
		this.setBaseSelectSql("select bs_sup.*,\n"
				+ "bs_country.country_name,\n"
				+ "bs_id_qrcode.qrcode_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from bs_sup\n"
				+ "left join bs_country on bs_sup.country_code=bs_country.country_code\n"
				+ "left join bs_id_qrcode on bs_sup.lpn_barcode_ana_code=bs_id_qrcode.qrcode_code\n"
				+ "left join vi_created_name on bs_sup.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_sup.updated_by=vi_updated_name.user_code \n");

		// The base SQL has no WHERE clause, so the supplier restriction starts with "where
		// exists". Any other condition appended later has to account for this.
		this.setBaseSelectSqlProvider(eventObject -> {
			String userName = eventObject.getFixedParams().exists(USER_NAME_) ? eventObject.getFixedParams().getString(USER_NAME_) : "";
			StringBuilder stringBuilder = new StringBuilder(getBaseSelectSql());
			if (userName.length() > 0) {
				stringBuilder.append(" where exists (select 1 from bs_sup_acc where bs_sup_acc.sup_code= bs_sup.sup_code and bs_sup_acc.user_code=:current_user_code)");
				return stringBuilder.toString();
			}
			return getBaseSelectSql();
		});
		this.setCheckOrgAuthority("n");
        // New suppliers start with is_valid "y", sup_manage 0 and authe_state 2. Because 2 is the
        // only state beforeUpdateRow accepts, a freshly created supplier can be edited.
        this.setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("sup_manage", 0);
            values.setInt("authe_state", 2);
        });
       
        // The two numeric flags passed to CoreUtils.bitOr are used as given.
        this.addVerificationRule(new UpdateRelationVerificationRule("country_code", "bs_country", CoreUtils.bitOr(new Object[]{9L})));
        // emp_nums must lie between zero and DbConstants.INT_MAX_VALUE, and reg_capital between
        // zero and DbConstants.QTY_MAX_VALUE.
        this.addVerificationRule(new UpdateNumberVerificationRule("emp_nums", 34819L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("reg_capital", 2051L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        // The QR-code table names its key qrcode_code, while bs_sup stores it as
        // lpn_barcode_ana_code. This is the same pairing the base SQL joins on, so the rule needs
        // the column mapping.
        DataRow columnMap = new DataRowImpl();
        columnMap.setString("qrcode_code", "lpn_barcode_ana_code");
        this.addVerificationRule(new UpdateRelationVerificationRule("lpn_barcode_ana_code", "bs_id_qrcode", CoreUtils.bitOr(new Object[]{9L}), columnMap));
        // A supplier referenced from bs_lpn_stock or wms_ro_hd cannot be deleted.
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_lpn_stock"));
        this.addVerificationRule(new DeleteReferenceVerificationRule("wms_ro_hd"));
        // Licence rows are loaded per supplier through :sup_code, which binds the parent's
        // supplier code. Each licence row carries its own attachment sub-model.
        SubDataModel supLic = new SubDataModel("sup_lic");
        supLic.setBaseSelectSql("select sup_lic.*,\n"
        +"vi_created_name.created_name,\n"
		+ "vi_updated_name.updated_name\n"
        +"from sup_lic \n"
        +"left join vi_created_name on sup_lic.created_by=vi_created_name.user_code\n"
		+ "left join vi_updated_name on sup_lic.updated_by=vi_updated_name.user_code\n"
        +"where sup_lic.sup_code=:sup_code\n");
        supLic.add(new ImsAttsDataModel());
        this.add(supLic);
	}
	
	 /**
	  * The restriction here depends on whether supUtilService.getUser() returns a row. The ASN
	  * query model, by contrast, checks bs_sup_acc directly. A null result leaves the marker
	  * empty, so every supplier is listed.
	  */
	 protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
	        fixedParams.setObject("org_power_list", this.authorityHelper.getWhereOrgList("select"));
	        DataRow dataRow= supUtilService.getUser();
	        if(dataRow==null) {
	        	 fixedParams.setString(USER_NAME_, "");
	        }else {
	        	 fixedParams.setString(USER_NAME_, fixedParams.getString("current_user_code"));
	        }
	    }
 
	    @Override
	    protected void beforeUpdateRow(UpdateRowEventObject event) {
	        super.beforeUpdateRow(event);
	        // Only updates to bs_sup rows themselves are checked. Inserts, deletes and changes to
	        // sup_lic rows from the sub-model skip this block.
	        if (event.getModel() == this && "update".equals(event.getUpdateType())) {
	            DataRow currentRow = event.getCurrentRow();
	            DataRowImpl checkParams = new DataRowImpl();
	            checkParams.setString("model_code", "bs_sup");
	            checkParams.setString("sup_code", DataRowUtils.getStringOrOld(currentRow, "sup_code"));
	            checkParams.setLong("check_type", 9L);
	            // The stored supplier is fetched through checkHelper, keyed by sup_code as read
	            // with DataRowUtils.getStringOrOld.
	            DataRow bsSup = this.checkHelper.checkData(checkParams);
	            // Any authe_state other than 2 rejects the update with the framework's "column
	            // state does not allow operation" message.
	            if (2 != bsSup.getInt("authe_state")) {
	            	throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(bsSup, "sup_code", "authe_state"));
	            }
	        }

	    }
	    
	    @ResponseBody
	    @RequestMapping(
	        value = {"/supCert"},
	        method = {RequestMethod.POST}
	    )
	    public DataRow supCert(@RequestBody final DataTable dataTable) {
	        DataRow result = DataRowImpl.create();
	        List<DataRowImpl> dataRows = dataTable.getRows();
	        // "sum" and "total_count" both carry the number of posted rows.
	        result.setInt("sum", dataRows.size());
	        StringBuilder sBuilder = new StringBuilder();
	        int errorCount = 0;
	        Iterator iterator = dataRows.iterator();

	        while(iterator.hasNext()) {
	            DataRow row = (DataRow)iterator.next();

	            try {
	            	supUtilService.supCert(row);
	            } catch (Exception ex) {
	                this.logger.error(ex.getMessage(), ex);
	                ++errorCount;
	                if (errorCount <= 3) {
	                    if (sBuilder.length() > 0) {
	                        sBuilder.append("\n");
	                    }

	                    sBuilder.append(ex.getMessage());
	                }
	            }
	        }

	        String message = "";
	        if (errorCount == 0) {
	            // With no errors, the plain batch message is used and no detail text is appended.
	            message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{dataRows.size(), dataRows.size() - errorCount, errorCount});
	        } else {
	            message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{dataRows.size(), dataRows.size() - errorCount, errorCount}) + "\n" + sBuilder.toString();
	        }

	        result.setString("result_message", message);
	        result.setInt("total_count", dataRows.size());
	        result.setInt("total_success_count", dataRows.size() - errorCount);
	        result.setInt("total_error_count", errorCount);
	        return result;
	    }
	    @ResponseBody
	    @RequestMapping(
	        value = {"/reSupCert"},
	        method = {RequestMethod.POST}
	    )
	    public DataRow reSupCert(@RequestBody final DataTable dataTable) {
	        DataRow result = DataRowImpl.create();
	        List<DataRowImpl> dataRows = dataTable.getRows();
	        result.setInt("sum", dataRows.size());
	        StringBuilder sBuilder = new StringBuilder();
	        int errorCount = 0;
	        Iterator iterator = dataRows.iterator();

	        while(iterator.hasNext()) {
	            DataRow row = (DataRow)iterator.next();

	            try {
	            	supUtilService.reSupCert(row);
	            } catch (Exception ex) {
	                this.logger.error(ex.getMessage(), ex);
	                ++errorCount;
	                if (errorCount <= 3) {
	                    if (sBuilder.length() > 0) {
	                        sBuilder.append("\n");
	                    }

	                    sBuilder.append(ex.getMessage());
	                }
	            }
	        }

	        String message = "";
	        if (errorCount == 0) {
	            message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{dataRows.size(), dataRows.size() - errorCount, errorCount});
	        } else {
	            message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{dataRows.size(), dataRows.size() - errorCount, errorCount}) + "\n" + sBuilder.toString();
	        }

	        result.setString("result_message", message);
	        result.setInt("total_count", dataRows.size());
	        result.setInt("total_success_count", dataRows.size() - errorCount);
	        result.setInt("total_error_count", errorCount);
	        return result;
	    }
}
