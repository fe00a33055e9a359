/*
 * Serves a master list of bs_pt rows, each with a child list of mas_rcv_base receiver rows. The
 * master query sets rcv_power_flag on each row and holds an optional filter that keeps only rows
 * naming a given user as receiver. The child model defaults is_valid to 'y' and verifies rcv_by
 * against ims_user. Its rows are filtered by the parent's pt_code and org_code. The import hook
 * renames a user name column. The update hook refuses to delete a receiver who is still named on a
 * mas_rcv document whose pmn_audit_stat is not 3.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

@DataModel("mas/masRcvBase")
public class MasRcvBaseModel extends MasterDataModel {

	public MasRcvBaseModel() {
		setModelCode("bs_pt");
		// The derived table groups mas_rcv_base by pt_code and org_code, so the left join adds at
		// most one match per bs_pt row and never duplicates it. rcv_power_flag is 'y' when any
		// receiver row exists for that pair, else 'n'. The block marked with $@ and # holds an
		// exists filter that compares a.rcv_by with user_code.
		setBaseSelectSql("select bs_pt.*, \n" +
				"case when d.pt_code is not null then 'y' else 'n' end rcv_power_flag, \n" +
				"ims_org.org_name, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name \n" +
				"from bs_pt \n" +
				"left join ims_org on bs_pt.org_code = ims_org.org_code\n" +
				"left join (select pt_code,org_code from mas_rcv_base group by pt_code,org_code) d on bs_pt.pt_code=d.pt_code and bs_pt.org_code=d.org_code \n" +
				"left join vi_created_name on bs_pt.created_by=vi_created_name.user_code \n" +
				"left join vi_updated_name on bs_pt.updated_by=vi_updated_name.user_code \n" +
				"where 1=1 \n" +
				"$@and exists ( \n" +
				"select 1 from mas_rcv_base a where a.org_code = bs_pt.org_code and a.pt_code =bs_pt.pt_code \n" +
				"$[a.rcv_by=user_code])# \n");
		// The child query binds :pt_code and :org_code, so it returns only the receivers of one
		// selected bs_pt row.
		SubDataModel subModel = new SubDataModel("mas_rcv_base");
		subModel.setBaseSelectSql("select mas_rcv_base.*,\n" +
				"ims_org.org_name,\n" +
				"ims_user.user_name rcv_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from mas_rcv_base \n" +
				"left join ims_org on mas_rcv_base.org_code = ims_org.org_code\n" +
				"left join ims_user on mas_rcv_base.org_code=ims_user.org_code and mas_rcv_base.rcv_by=ims_user.user_code\n" +
				"left join vi_created_name on mas_rcv_base.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on mas_rcv_base.updated_by=vi_updated_name.user_code\n" +
				"where 1=1 and mas_rcv_base.pt_code =:pt_code and mas_rcv_base.org_code =:org_code \n");
		subModel.setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
		});
		// userMap maps user_code to rcv_by for the relation rule on ims_user. The rule also names
		// user_name as an extra column.
		DataRowImpl userMap = new DataRowImpl();
		userMap.put("user_code", "rcv_by");
		subModel.addVerificationRule(new UpdateRelationVerificationRule("rcv_by", "ims_user", CoreUtils.bitOr(521L),new String[] { "user_name" },userMap));
		add(subModel);
	}
	
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		checkVirtualImportRow(event);
		// For imported receiver rows, a non-empty user_name is copied into rcv_name and then
		// removed. The row then keeps only rcv_name, the column the child query uses for the
		// user's name.
		if(event.getModel() == getModel("mas_rcv_base")) {
			DataRow dataRow = event.getCurrentRow();
			if(dataRow.existsAndNotEmpty("user_name")) {
				dataRow.setString("rcv_name", dataRow.getString("user_name"));
				dataRow.remove("user_name");
			}
		}
		event.setApplied(true);
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// Events on the master model are marked applied at once and get no further checks here.
		if(event.getModel() == this) {
			event.setApplied(true);
		}
		if(event.getModel()==getModel("mas_rcv_base") && "delete".equals(event.getUpdateType())) {
			// 检查是否有 mas_rcv 单据引用该人员
			DataRow p =DataRowImpl.create();
			// The lookup keys org_code, pt_code and rcv_by come from the current row through
			// BsUtils. They feed both the query below and the error message.
			BsUtils.setColumnCodeAndValueFromRowOrOld(p, event.getCurrentRow(), new String[]{"org_code","pt_code","rcv_by"});
			String sql="select a.rcv_code from mas_rcv a \n" +
					"where a.org_code = :org_code and a.pt_code =:pt_code and a.pmn_audit_stat <> 3 \n" +
					"and exists ( \n" +
					"select 1 from mas_rcv_mtrl b where b.org_code =a.org_code and b.rcv_code =a.rcv_code \n" +
					"and b.rcv_by =:rcv_by ) \n";
			// selectOne returns a single matching document. The error mas.msg.1158 then reports
			// the org, the pt_code, the receiver and that document's rcv_code.
			DataRow masRcvRow= masterDaoHelper.selectOne(sql, p);
			if(masRcvRow!=null) {
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.1158", p.getString("org_code"),p.getString("pt_code"),p.getString("rcv_by"),masRcvRow.getString("rcv_code")));
			}
		}
	}
	
}
