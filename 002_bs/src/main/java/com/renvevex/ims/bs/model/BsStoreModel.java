package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 * <pre>
 * 仓库
 * </pre>
 */
@DataModel("bs/bsStore")
public class BsStoreModel extends MasterDataModel {
	public BsStoreModel() {
		setModelCode("bs_store");
		setBaseSelectSql("select bs_store.*,\n"
				+ "bs_store_pcb.is_line_edge,\n"
				+ "ims_org.org_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from\n"
				+ "bs_store left join ims_org on bs_store.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on bs_store.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_store.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_store_pcb on bs_store.org_code = bs_store_pcb.org_code and bs_store.store_code = bs_store_pcb.store_code\n"
				);
		// bs_store_pcb shares bs_store's key and is written with each store in beforeUpdateRow.
		setParallelTables("bs_store_pcb");

		// A new store defaults to valid, not virtual, not bonded, not consigned and not line-edge, with type 1.
		setDefaultValueProvider((values) -> {
			values.setString("is_valid", "y");
			values.setString("is_virtual", "n");
			values.setString("is_bonded", "n");
			values.setString("is_consign", "n");
			values.setInt("store_type", 1);
			values.setInt("ppt_type", 1);
			values.setString("is_line_edge", "n");
		});

		// 规则：仓库组织代码，要存在
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		// 删除规则：
		// 删除时判断“STORE_CODE”是否被从表（箱子库存(bs lpn stock)、仓储位）引用
		addVerificationRule(new DeleteReferenceVerificationRule("bs_lpn_stock"));
		// A store cannot be deleted while bs_lpn_stock or bs_storeloc rows still reference it.
		addVerificationRule(new DeleteReferenceVerificationRule("bs_storeloc"));
	}

	/**
	 * <pre>
	 * 规则：仓库编码不能包含逗号
	 * </pre>
	 */
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// The base checks run first, even for events raised by other models. The comma rule and the
		// bs_store_pcb row below apply only to this model's own rows.
		super.beforeUpdateRow(event);

		if (event.getModel() != this) {
			return;
		}
		DataRow currentRow = event.getCurrentRow();

		// Rows that omit store_code or send it empty skip the comma check entirely.
		if (currentRow.existsAndNotEmpty("store_code")) {
			// 规则：仓库编码，不能包含逗号
			checkHelper.checkValueNotInclude(currentRow, "store_code", ",");
		}
		if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
			insertOrUpdate("bs_store_pcb", currentRow);
		}
		if ("delete".equals(event.getUpdateType())) {
			existsAndDelete("bs_store_pcb", currentRow);
		}
	}
}
