/*
 * Maintains rows of wms_ptask_emp, each linking a ptask_by user in an organization to a
 * combination of store, sub-store, customer and material type. The constructor sets the joined
 * select that adds display names, the columns handed to the base model for update matching, and
 * relation rules that check each code against its master table. Before an insert or update,
 * beforeUpdateRow resolves the six key values from new or old fields and requires at least one of
 * store, customer or material type. It then rejects the row if another row already holds exactly
 * the same combination, where empty values are matched as null.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.ArrayList;
import java.util.List;

/**
 *  工单齐套数据权限设置
 */
@DataModel("wms/wmsPtaskEmp")
public class WmsPtaskEmpModel extends MasterDataModel {

	public WmsPtaskEmpModel() {
		setModelCode("wms_ptask_emp");
		// All joins are left joins, so a row is still listed when a code has no match; its name
		// column is then null. Sub-stores are matched on organization, store and sub-store code
		// together.
		setBaseSelectSql(	  "select wms_ptask_emp.*,\n"
		                    + "ims_user.user_name ptask_name,\n"
		                    + "bs_store.store_name,\n"
		                    + "bs_storesub.storesub_name,\n"
		                    + "bs_cust.cust_name,\n"
		                    + "bs_mtrl_type.mtype_name,\n"
		                    + "ims_org.org_name,\n"
		                    + "vi_created_name.created_name,\n"
		                    + "vi_updated_name.updated_name\n"
		                    + "from wms_ptask_emp \n"
		                    + "left join ims_user on wms_ptask_emp.ptask_by = ims_user.user_code \n"
		                    + "left join bs_store on wms_ptask_emp.org_code = bs_store.org_code and wms_ptask_emp.store_code = bs_store.store_code \n"
		                    + "left join bs_storesub on wms_ptask_emp.org_code = bs_storesub.org_code and wms_ptask_emp.store_code = bs_storesub.store_code \n"
		                    + "and wms_ptask_emp.storesub_code = bs_storesub.storesub_code \n"
		                    + "left join bs_cust on wms_ptask_emp.cust_code = bs_cust.cust_code \n"
		                    + "left join bs_mtrl_type on wms_ptask_emp.org_code = bs_mtrl_type.org_code and wms_ptask_emp.mtype_code = bs_mtrl_type.mtype_code \n"
		                    + "left join ims_org on wms_ptask_emp.org_code = ims_org.org_code\n"
		                    + "left join vi_created_name on wms_ptask_emp.created_by=vi_created_name.user_code\n"
		                    + "left join vi_updated_name on wms_ptask_emp.updated_by=vi_updated_name.user_code\n"
		);
		setUpdateWhereColumns(new String[] {
				"ptask_emp_id"
				, "org_code"
				, "ptask_by"
				, "store_code"
				, "storesub_code"
				, "cust_code"
				, "mtype_code"
		});

		// The numeric flags are passed to CoreUtils.bitOr as given; the same value is shared by
		// most rules here.
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		// ims_user keys users by user_code, not ptask_by, so this map tells the rule which master
		// column to compare with; the other rules pass no map.
		DataRow ptaskByMap = new DataRowImpl() ;
		ptaskByMap.setString("user_code","ptask_by");
		addVerificationRule(new UpdateRelationVerificationRule("ptask_by", "ims_user", CoreUtils.bitOr(521L), ptaskByMap));
		addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(66057L)));
		addVerificationRule(new UpdateRelationVerificationRule("storesub_code", "bs_storesub", CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("cust_code", "bs_cust", CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("mtype_code", "bs_mtrl_type", CoreUtils.bitOr(9L)));
	}

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		DataRow dataRow = event.getCurrentRow();
		// Any other update type, such as a delete, skips the duplicate check entirely.
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate ="update".equals(event.getUpdateType());

		List<String> columnCodes = new ArrayList<>();
		String sql = "select 1 from wms_ptask_emp where 1=1 ";

		if (isInsert || isUpdate) {
			DataRow params = new DataRowImpl();
			if (isInsert) {
				// The new id is set before the query, but the id is not part of the duplicate
				// conditions, so it cannot affect the result.
				dataRow.setString("ptask_emp_id", uuidHelper.next());
			}
			if(isUpdate){
				// Excluding the row's own old id keeps an update that leaves the keys unchanged
				// from matching itself.
				sql = sql.concat(" and ptask_emp_id <> :old_ptask_emp_id");
				params.setString("old_ptask_emp_id", dataRow.getString("old_ptask_emp_id"));
			}

			String[] conditions = new String[] {"org_code", "ptask_by", "store_code", "storesub_code", "cust_code", "mtype_code"};
			for (String condition : conditions) {
				params.setString(condition, getConditionValue(dataRow, condition ));
			}

			// This runs before any SQL, so a row with none of the three codes fails with the
			// message even if it would be unique.
			checkLeastNotEmpty(params);
			sql = addCondition(sql, params, columnCodes, conditions);

			Boolean flag = masterDaoHelper.hasData(sql, params);
			// Only the non-empty columns collected by addCondition are named in the duplicate
			// message.
			BusinessAssertion.isFalse(flag, checkHelper.getColumnExistsMsg(params, columnCodes.toArray(new String[(columnCodes.size())])));
		}

	}

	/**
	 * Organization, ptask_by and sub-store do not count; a row with only storesub_code set still
	 * throws.
	 */
	private void checkLeastNotEmpty( DataRow params) {
		if (params.notExistsOrIsEmpty("store_code") && params.notExistsOrIsEmpty("cust_code") &&
				params.notExistsOrIsEmpty("mtype_code")
		) {
            throw new BusinessException(messageHelper.get("wms.msg.0632"));
		}
	}

	/**
	 * Returns null when both the new and the old value are missing or empty; otherwise
	 * DataRowUtils.getStringOrOld chooses between them.
	 */
	private String getConditionValue(DataRow dataRow, String columnCode) {
		String value =null;
		if (dataRow.existsAndNotEmpty(columnCode) ||
				dataRow.existsAndNotEmpty("old_" + columnCode)) {
			value = DataRowUtils.getStringOrOld(dataRow, columnCode);
		}
		return value;
	}

	/**
	 * Example: org_code A, ptask_by U, store_code S and the rest empty give "and org_code =
	 * :org_code and ptask_by = :ptask_by and store_code = :store_code and storesub_code is null
	 * and cust_code is null and mtype_code is null", with columnCodes [org_code, ptask_by,
	 * store_code].
	 */
	private String addCondition(String sql, DataRow params, List<String> columnCodes, String[] conditions) {
		StringBuilder sqlBuilder = new StringBuilder(sql);
		for (String condition : conditions) {
			if (params.existsAndNotEmpty(condition)) {
				// String.replace substitutes both %s markers, so the column name and the parameter
				// name are the same.
				sqlBuilder.append(" and %s = :%s".replace("%s", condition));
				columnCodes.add(condition);
			} else {
				sqlBuilder.append(" and %s is null".replace("%s", condition));
			}
		}
		sql =sqlBuilder.toString();
		return sql;
	}
}
