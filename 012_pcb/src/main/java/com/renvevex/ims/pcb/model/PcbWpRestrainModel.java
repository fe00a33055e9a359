/*
 * Maps the pcb_wp_restrain master table and its pcb_wp_restrain_dt detail rows, joining in the
 * names of the org, the creator, the updater and the component. Before a master row is inserted or
 * updated, it looks up the bs_wp_pcb row for its org and wp code. The component_type of that row
 * then decides whether component_code is validated against bs_dev, pcb_dev_group or
 * pcb_component_type. After a virtual import of detail rows, it flags every row whose param_top is
 * not above param_down, then rebuilds the import result.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

/**
 * 依赖关系
 */
@DataModel("pcb/pcbWpRestrain")
public class PcbWpRestrainModel extends MasterDataModel {

	public PcbWpRestrainModel() {
		this.setModelCode("pcb_wp_restrain");
		// The case expression picks dev_name, dev_group_name or pl_name by component_type. It has
		// no else branch, so any other type yields a null component_name.
		this.setBaseSelectSql("" +
				"select pcb_wp_restrain.*,\n" +
				"ims_org.org_name,bs_wp_pcb.component_type,\n" +
				"bs_dev.dev_code,bs_dev.dev_name,pcb_dev_group.dev_group_code,pcb_dev_group.dev_group_name,\n" +
				"bs_pl.pl_code,bs_pl.pl_name,bs_wp.wp_name,\n" +
				"case when bs_wp_pcb.component_type = 1 then bs_dev.dev_name when bs_wp_pcb.component_type = 2 " +
				"then pcb_dev_group.dev_group_name when bs_wp_pcb.component_type = 3 then bs_pl.pl_name  end component_name ," +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from pcb_wp_restrain\n" +
				"left join bs_wp on pcb_wp_restrain.org_code = bs_wp.org_code and bs_wp.wp_code = pcb_wp_restrain.wp_code\n" +
				"left join bs_wp_pcb on pcb_wp_restrain.org_code = bs_wp_pcb.org_code and bs_wp_pcb.wp_code = pcb_wp_restrain.wp_code\n" +
				"left join bs_dev on bs_dev.org_code = pcb_wp_restrain.org_code and bs_dev.dev_code = pcb_wp_restrain.component_code\n" +
				"left join pcb_dev_group on pcb_wp_restrain.org_code = pcb_dev_group.org_code and pcb_dev_group.dev_group_code = pcb_wp_restrain.component_code\n" +
				"left join bs_pl on pcb_wp_restrain.org_code = bs_pl.org_code and bs_pl.pl_code = pcb_wp_restrain.component_code\n" +
				"left join ims_org on pcb_wp_restrain.org_code = ims_org.org_code\n" +
				"left join vi_created_name on pcb_wp_restrain.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on pcb_wp_restrain.updated_by=vi_updated_name.user_code\n");

		//从表 - 工序下要素依赖表
		SubDataModel wpRestrainModel = new SubDataModel("pcb_wp_restrain_dt");
		// The three named parameters match the master's key columns, so each master row loads only
		// its own detail rows.
		wpRestrainModel.setBaseSelectSql("" +
				"select pcb_wp_restrain_dt.*,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from pcb_wp_restrain_dt\n" +
				"left join pcb_wp_restrain on pcb_wp_restrain_dt.org_code =pcb_wp_restrain.org_code and  pcb_wp_restrain_dt.wp_code =pcb_wp_restrain.wp_code and pcb_wp_restrain_dt.component_code =pcb_wp_restrain.component_code\n" +
				"left join ims_org on pcb_wp_restrain_dt.org_code = ims_org.org_code\n" +
				"left join vi_created_name on pcb_wp_restrain_dt.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on pcb_wp_restrain_dt.updated_by=vi_updated_name.user_code\n" +
				"where pcb_wp_restrain_dt.org_code =:org_code and  pcb_wp_restrain_dt.wp_code =:wp_code and pcb_wp_restrain_dt.component_code =:component_code\n");
		// Newest changes are listed first.
		wpRestrainModel.setOrderBy("updated_date desc");

		this.setUpdateWhereColumns();

		//从表添加关联关系
		this.add(wpRestrainModel);

		// The provider leaves the incoming values unchanged, so no default values are added.
		this.setDefaultValueProvider(values -> {
		});

		// Ties org_code to the ims_org table; the flag value is passed through as given.
		this.addVerificationRule(new UpdateRelationVerificationRule(
				"org_code", "ims_org", CoreUtils.bitOr(9L)));
	}

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		super.beforeUpdateRow(event);
		DataRow currentRow = event.getCurrentRow();
		String updateTypeUpdate = event.getUpdateType();
		var update = "update";
		var insert = "insert";
		// Only master rows reach these checks; detail rows saved in the same request skip them.
		if (event.getModel() == this) {
			//新增或修改
			if (update.equals(updateTypeUpdate) || insert.equals(updateTypeUpdate)) {
				DataRow params = new DataRowImpl();
				// The "OrOld" getters fall back to the stored value, so an update that changes
				// only one key column still sends all three keys to the lookups.
				params.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
				params.setObject("wp_code", DataRowUtils.getObjectOrOld(currentRow, "wp_code"));
				params.setObject("component_code", DataRowUtils.getObjectOrOld(currentRow, "component_code"));
				//根据ORG_CODE + WP_CODE检查数据是否存在
				DataRow drBsWpPcb = checkHelper.checkData("bs_wp_pcb", params, 9L);
				//设备
				if (drBsWpPcb.getInt("component_type") == 1) {
					// Reuses params and adds component_code under the dev_code name so the bs_dev
					// lookup finds the column it expects.
					params.setObject("dev_code", DataRowUtils.getObjectOrOld(currentRow, "component_code"));
					checkHelper.checkData("bs_dev", params, 18014398509481984L);
				}
				//设备组
				else if (drBsWpPcb.getInt("component_type") == 2) {
					params.setObject("dev_group_code", DataRowUtils.getObjectOrOld(currentRow, "component_code"));
					checkHelper.checkData("pcb_dev_group", params, 512L);
				}
				//程序量测点
				else if (drBsWpPcb.getInt("component_type") == 3) {
					// Type 3 uses a direct query instead of checkData, matching component_code
					// against pl_code within the same org and wp.
					String sql = "" +
							"select 1 from pcb_component_type  \n" +
							"where org_code = :org_code and pl_code = :component_code and wp_code =:wp_code";
					checkHelper.checkParams(params, new String[]{"org_code", "component_code", "wp_code"}, 5L);
					// Fails with a message naming org_code, component_code and wp_code when no
					// pcb_component_type row matches.
					BusinessAssertion.isTrue(masterDaoHelper.hasData(sql, params), checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "component_code", "wp_code"}));
				}

			}
		}
	}

	@Override
	protected void afterImport(final DataRow importParams, final DataRow result) {
		super.afterImport(importParams, result);
		String modelCode = importParams.getString("model_code");
		// Acts only on the import step of a virtual import of detail rows.
		if ("y".equals(importParams.getString("virtual_import"))) {
			if ("import".equals(importParams.getString("step"))
					&& "pcb_wp_restrain_dt".equals(modelCode)) {
				DataTable excelDataTable = result.getObject("result_data", DataTable.class);
				for (DataRow row : excelDataTable.getRows()) {
					// The range must be strictly increasing. For example, top 5 and down 5 gets an
					// error, while top 10 and down 5 passes. The message receives down first, then
					// top.
					if (NumberUtils.lessEqual(row.getNumeric("param_top"), row.getNumeric("param_down"))) {
						String msg = messageHelper.getAsFormat("pcb.msg.0066", row.getNumeric("param_down"), row.getNumeric("param_top"));
						row.setString("_error_message_", msg);
					}
				}
			}
		}
		// Runs for every import, so the error messages set above end up in the rebuilt result.
		importHelper.rebuildResult(importParams, result);
	}
}
