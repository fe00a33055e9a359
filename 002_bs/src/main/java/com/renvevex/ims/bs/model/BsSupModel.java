/*
 * Defines the supplier master model for bs_sup: its select SQL, default values and verification
 * rules, plus four child tables keyed by sup_code (contacts, materials, accounts, tray layout) and
 * an attachment model. beforeUpdateRow checks master rows (establishment date, ERP code) and, for
 * child rows, runs a parent check on imported inserts and an authority check for the update type.
 * beforeSelect supplies the org list that the material and tray queries filter on. Two POST
 * endpoints pass each posted row to the injected certificate service and return success and error
 * counts.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsSupCertService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "bs/bsSup", supportAtt = true)
public class BsSupModel extends MasterDataModel {
	/**
	 * Per-row service used by both batch endpoints; each posted row is handed to it separately.
	 */
	@Autowired
	BsSupCertService bsSingleTransactionsService;
	@Autowired
	private GrantHelper grantHelper;

	public BsSupModel() {
		setModelCode("bs_sup");
		// Left joins keep suppliers whose country, QR code rule or user codes have no match; the
		// joined name columns are then null.
		String sql =
			"select bs_sup.*,\n" +
			"bs_country.country_name,\n" +
			"bs_id_qrcode.qrcode_name,\n" +
			"vi_created_name.created_name,\n" +
			"vi_updated_name.updated_name\n" +
			"from bs_sup\n" +
			"left join bs_country   on bs_sup.country_code=bs_country.country_code\n" +
			"left join bs_id_qrcode on bs_sup.lpn_barcode_ana_code=bs_id_qrcode.qrcode_code\n" +
			"left join vi_created_name on bs_sup.created_by=vi_created_name.user_code\n" +
			"left join vi_updated_name on bs_sup.updated_by=vi_updated_name.user_code\n"
			;
		setBaseSelectSql(sql);
		setCheckOrgAuthority("n") ;
		// The lambda reads grantHelper only when defaults are requested, after field injection has
		// run; during the constructor itself that field is still null. New suppliers get
		// authe_state 2 when enableSup() is true and 0 otherwise.
		setDefaultValueProvider( values -> {
			values.setString("is_valid", "y");
			values.setInt("sup_manage", 0);
			if (grantHelper.enableSup()) {
				values.setInt("authe_state", 2);
			} else {
				values.setInt("authe_state", 0);
			}
			values.setString("can_outsource", "n");
		});

		addVerificationRule(new UpdateRelationVerificationRule("country_code","bs_country", CoreUtils.bitOr(9L)));

		// Employee count and registered capital must lie between zero and the database integer or
		// quantity maximum.
		addVerificationRule(new UpdateNumberVerificationRule("emp_nums", 34819L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
		addVerificationRule(new UpdateNumberVerificationRule("reg_capital", 2051L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));

		// Column map that pairs qrcode_code in bs_id_qrcode with this table's
		// lpn_barcode_ana_code, since the two column names differ.
		DataRow columnMap = new DataRowImpl();
		columnMap.setString("qrcode_code", "lpn_barcode_ana_code");

		addVerificationRule(new UpdateRelationVerificationRule("lpn_barcode_ana_code", "bs_id_qrcode",  CoreUtils.bitOr(9L),columnMap));

		// Registers delete-reference rules naming bs_lpn_stock and wms_ro_hd.
		addVerificationRule(new DeleteReferenceVerificationRule("bs_lpn_stock"));
		addVerificationRule(new DeleteReferenceVerificationRule("wms_ro_hd"));


		// bs_sup_dt
		SubDataModel bsSupDtModel = new SubDataModel("bs_sup_dt");
		// :sup_code is bound from the parent row, so each child query returns only that supplier's
		// contacts.
		sql= "select bs_sup_dt.* , \nvi_created_name.created_name, \nvi_updated_name.updated_name \nfrom bs_sup_dt \n" +
			"left join vi_created_name on bs_sup_dt.created_by=vi_created_name.user_code \n"+
			"left join vi_updated_name on bs_sup_dt.updated_by=vi_updated_name.user_code \n"+
			"where bs_sup_dt.sup_code=:sup_code \n";

		bsSupDtModel.setBaseSelectSql(sql);
		bsSupDtModel.setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
		});

		// seq is generated per inserted row, with a base number of 1.
		bsSupDtModel.setAutoIncColumnCode("seq");
		bsSupDtModel.setAutoIncBaseNum(1);
		add(bsSupDtModel);

		// bs_sup_mtrltf
		SubDataModel bsSupMtrltfModel = new SubDataModel("bs_sup_mtrltf");
		// The ${...} fragment carries the org filter bound to org_power_list from beforeSelect.
		// bs_mtrl is joined on both org_code and mtrl_code, because a material code is looked up
		// within its organisation.
		sql = "select bs_sup_mtrltf.*,\n"+
				"bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_spcl,\n" +
				"ims_org.org_name, \n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from bs_sup_mtrltf\n" +
				"left join ims_org on bs_sup_mtrltf.org_code = ims_org.org_code\n" +
				"left join bs_mtrl on bs_sup_mtrltf.org_code = bs_mtrl.org_code and  bs_sup_mtrltf.mtrl_code = bs_mtrl.mtrl_code\n" +
				"left join vi_created_name on bs_sup_mtrltf.created_by=vi_created_name.user_code\n"+
				"left join vi_updated_name on bs_sup_mtrltf.updated_by=vi_updated_name.user_code\n" +
				"where bs_sup_mtrltf.sup_code=:sup_code ${and bs_sup_mtrltf.org_code in (:org_power_list)}\n" ;

		bsSupMtrltfModel.setBaseSelectSql(sql);

		// The extra column names match the ones the select above joins in from ims_org and
		// bs_mtrl.
		bsSupMtrltfModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L),new String[]{"org_name"}));
		bsSupMtrltfModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(9L),new String[]{"mtrl_name","mtrl_desc","mtrl_spcl"}));

		add(bsSupMtrltfModel);

		// bs_sup_acc
		SubDataModel bsSupAcc = new SubDataModel("bs_sup_acc");
		sql= "select bs_sup_acc.*,\n" +
			"ims_user.user_name,\n" +
			"vi_created_name.created_name,\n" +
			"vi_updated_name.updated_name\n" +
			"from bs_sup_acc\n" +
			"left join ims_user on bs_sup_acc.user_code = ims_user.user_code\n"+
			"left join vi_created_name on bs_sup_acc.created_by=vi_created_name.user_code\n" +
			"left join vi_updated_name on bs_sup_acc.updated_by=vi_updated_name.user_code\n" +
			"where bs_sup_acc.sup_code=:sup_code\n";
		bsSupAcc.setBaseSelectSql(sql);
		// The account's user_code must exist in ims_user; this rule passes a different flag value
		// from the other relation rules.
		bsSupAcc.addVerificationRule(new UpdateRelationVerificationRule("user_code", "ims_user",
			CoreUtils.bitOr(4105L),new String[] {"user_name"}));
		add(bsSupAcc);


		// bs_sup_tray_dt
		SubDataModel bsSupTrayDtModel = new SubDataModel("bs_sup_tray_dt");
		sql =  "select bs_sup_tray_dt.*,\n" +
			"bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_spcl,\n" +
			"ims_org.org_name, \n" +
			"vi_created_name.created_name,\n" +
			"vi_updated_name.updated_name\n" +
			"from bs_sup_tray_dt \n" +
			"left join ims_org on bs_sup_tray_dt.org_code = ims_org.org_code\n" +
			"left join bs_mtrl on bs_sup_tray_dt.org_code = bs_mtrl.org_code and  bs_sup_tray_dt.mtrl_code = bs_mtrl.mtrl_code\n" +
			"left join vi_created_name on bs_sup_tray_dt.created_by=vi_created_name.user_code\n" +
			"left join vi_updated_name on bs_sup_tray_dt.updated_by=vi_updated_name.user_code\n" +
			"where bs_sup_tray_dt.sup_code=:sup_code ${and bs_sup_tray_dt.org_code in (:org_power_list)}\n";
		bsSupTrayDtModel.setBaseSelectSql(sql);

		bsSupTrayDtModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L),new String[]{"org_name"}));
		bsSupTrayDtModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl", CoreUtils.bitOr(9L),new String[]{"mtrl_name","mtrl_desc","mtrl_spcl"}));

		// Tray rows and columns must each be at least one.
		bsSupTrayDtModel.addVerificationRule(new UpdateNumberVerificationRule("row_num", 34816L, BigDecimal.ONE, DbConstants.INT_MAX_VALUE));
		bsSupTrayDtModel.addVerificationRule(new UpdateNumberVerificationRule("col_num", 34816L, BigDecimal.ONE, DbConstants.INT_MAX_VALUE));

		add(bsSupTrayDtModel);

		//供应商证书
		add(new ImsAttsDataModel());
	}
	// 新增、修改和删除之前
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		super.beforeUpdateRow(event);
		DataRow dataRow = event.getCurrentRow();

		// Computed once and used by both the master and the child branches below.
		boolean isInsert = "insert".equals(event.getUpdateType());

		if ( event.getModel() == this) {
			// est_date is checked against the server's date and time, and only when a value is
			// present.
			if (dataRow.existsAndNotEmpty("est_date")) {
				checkHelper.checkDateDataRow(dataRow, "est_date", 131072L, masterDaoHelper.getServerDateTime());
			}
			if (isInsert) {
				// Only when the column is sent but empty; if it is absent from the row, nothing is
				// filled. Example: inserting sup_code "S01" with an empty erp_sup_code stores
				// "S01" in both.
				if (dataRow.existsAndIsEmpty("erp_sup_code")) {
					dataRow.setString("erp_sup_code",dataRow.getString("sup_code"));
				}
			}

		}
		if (event.getModel() == getModel("bs_sup_mtrltf")
			|| event.getModel() == getModel("bs_sup_tray_dt")
			|| event.getModel() == getModel("bs_sup_dt")
			|| event.getModel() == getModel("bs_sup_acc")) {
			// Only imported inserts (rows carrying _import_type_) call checkHelper.checkData for
			// the parent supplier given by sup_code.
			if (event.getCurrentRow().exists("_import_type_") && isInsert) {
				DataRow params = new DataRowImpl();
				params.setString("model_code","bs_sup");
				params.setLong("check_type",1L);
				params.setString("sup_code",dataRow.getString("sup_code"));
				checkHelper.checkData(params);
			}

			// The final else covers every other update type, including delete, with the "delete"
			// authority.
			if ("insert".equals(event.getUpdateType())) {
				authorityHandler("add", event.getCurrentRow());
				// Contact rows need at least one of the five contact fields. A row with only
				// contacts_email passes; one with all five absent or empty is rejected with
				// bs.msg.0074.
				if (event.getModel() == getModel("bs_sup_dt")) {
					//联系方式至少有一个
					if (dataRow.notExistsOrIsEmpty("contacts_user")
						&& dataRow.notExistsOrIsEmpty("contacts_phone")
						&& dataRow.notExistsOrIsEmpty("contacts_fax")
						&& dataRow.notExistsOrIsEmpty("contacts_email")
						&& dataRow.notExistsOrIsEmpty("contacts_addr")) {
						throw new BusinessException(messageHelper.get("bs.msg.0074"));
					}
				}
			} else if ("update".equals(event.getUpdateType())) {
				authorityHandler("modify", event.getCurrentRow());
			} else {
				authorityHandler("delete", event.getCurrentRow());
			}
		}
	}

	@Override
	protected void beforeVirtualImportRow (final ImportRowEventObject event) {
		checkVirtualImportRow(event);
		if (event.getModel() == getModel("bs_sup_dt")) {
			DataRow dataRow = event.getCurrentRow();
			//联系方式至少有一个
			if (dataRow.notExistsOrIsEmpty("contacts_user")
				&& dataRow.notExistsOrIsEmpty("contacts_phone")
				&& dataRow.notExistsOrIsEmpty("contacts_fax")
				&& dataRow.notExistsOrIsEmpty("contacts_email")
				&& dataRow.notExistsOrIsEmpty("contacts_addr")) {
				throw new BusinessException(messageHelper.get("bs.msg.0074"));
			}
		}
		event.setApplied(true);
	}

	/**
	 * 供应商证书
	 */

	@ResponseBody
	@RequestMapping(value = "/supCert", method = RequestMethod.POST)
	public DataRow supCert(@RequestBody final DataTable dataTable) {
		// Empty input fails at once with a SystemException; otherwise every row is tried, and one
		// row's failure does not stop the loop.
		DataRow result = DataRowImpl.create();
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		List<DataRowImpl> rows = dataTable.getRows();
		String message = "";
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;

		for (DataRowImpl row : rows) {
			try {
				bsSingleTransactionsService.supCert(row);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				// Every failure is counted, but only the first three messages are kept, joined by
				// newlines. Example: 5 rows with 2 failures give total 5, success 3, error 2, and
				// the error-format message followed by both texts.
				errorCount++;
				if (errorCount <= 3) {
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}
		}
		// With no failures the plain batch message is used, and no error texts are appended.
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount) + "\n" + sBuilder.toString();
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", (dataTable.size() - errorCount));
		result.setInt("total_error_count", errorCount);
		return result;
	}

	@ResponseBody
	@RequestMapping(value = "/reSupCert", method = RequestMethod.POST)
	public DataRow rcClose(@RequestBody final DataTable dataTable) throws InterruptedException {
		DataRow result = DataRowImpl.create();
		if (dataTable.isEmpty()) {
			throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		List<DataRowImpl> rows = dataTable.getRows();

		String message = "";
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;

		for (DataRowImpl row : rows) {
			try {
				bsSingleTransactionsService.bsSupRcClose(row);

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
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount) + "\n" + sBuilder.toString();
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", (dataTable.size() - errorCount));
		result.setInt("total_error_count", errorCount);
		return result;
	}

	// 查询前操作
	@Override
	protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
		// Fills org_power_list with the organisations the user may select. The material and tray
		// child queries use it in their optional org_code in (...) filter.
		fixedParams.setObject("org_power_list",authorityHelper.getWhereOrgList("select"));
	}

	//导入
	@Override
	public void virtualImportRow(final ImportRowEventObject eventObject) {
		// Runs the base import first, then checks "import" authority only for the material and
		// tray children, the two whose rows carry org_code.
		super.virtualImportRow(eventObject);
		if(eventObject.getModel()==getModel("bs_sup_mtrltf") ||  eventObject.getModel()==getModel("bs_sup_tray_dt")) {
			authorityHandler("import", eventObject.getCurrentRow());
		}
	}
}
