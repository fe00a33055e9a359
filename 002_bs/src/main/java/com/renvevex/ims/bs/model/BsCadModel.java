/*
 * Maintains mounting-point headers in bs_cad, one per organisation and product, each read joined
 * with product, organisation and creator/updater names. Its bs_cad_point child model is filtered
 * by the header's org_code and prod_code, and an attachment model sits alongside it. On a header
 * insert or update that carries a bs_cad_point table, beforeUpdateRow counts the submitted points
 * and deletes the stored points under the old keys. afterUpdateRow then inserts the submitted
 * point rows again, so the point set is replaced as a whole. afterUpdate finally asserts that
 * every inserted or updated header still has at least one stored point.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * @Description：装载点
 * @Project：IMS2.0
 */
@DataModel(value = "bs/bsCad", supportAtt = true)
public class BsCadModel extends MasterDataModel {

	/**
	 * Recognised spellings for side_flag on import; the input is lowercased before lookup, so
	 * "TOP" and "Top" match "top", while the Chinese entries are unaffected by lowercasing.
	 */
	private static final String[] TOP_VALUES = new String[] { "t", "top", "正" };
	private static final String[] BOT_VALUES = new String[] { "b", "bot", "反", "反面", "bottom" };

	public BsCadModel() {
		setModelCode("bs_cad");
		setBaseSelectSql("select bs_cad.*,\n"//
				+ "vi_bs_prod.prod_name,vi_bs_prod.prod_desc,vi_bs_prod.mtrl_ptype,\n"//
				+ "vi_bs_prod.prod_model,\n"//
				+ "ims_org.org_name,\n"//
				+ "vi_created_name.created_name,\n"//
				+ "vi_updated_name.updated_name\n"//
				+ "from bs_cad\n"//
				+ "left join ims_org on bs_cad.org_code = ims_org.org_code\n"//
				+ "left join vi_bs_prod on bs_cad.org_code=vi_bs_prod.org_code and bs_cad.prod_code = vi_bs_prod.prod_code\n"//
				+ "left join vi_created_name on bs_cad.created_by=vi_created_name.user_code\n"//
				+ "left join vi_updated_name on bs_cad.updated_by=vi_updated_name.user_code\n");

		//组织修改验证
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(1L, 8L)));
		//mo已被使用校验
		addVerificationRule(new DeleteReferenceVerificationRule("bs_mo"));

		// Points are read per header through the named parameters :org_code and :prod_code, taken
		// from the header row.
		SubDataModel bsCadPointModel = new SubDataModel("bs_cad_point");
		bsCadPointModel.setBaseSelectSql("select bs_cad_point.*,\n"
				+ "vi_created_name.created_name,\n"//
				+ "vi_updated_name.updated_name\n"//
				+ "from bs_cad_point\n"//
				+ "left join vi_created_name on bs_cad_point.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on bs_cad_point.updated_by=vi_updated_name.user_code\n"
				+ "where bs_cad_point.org_code=:org_code and bs_cad_point.prod_code=:prod_code");
		add(bsCadPointModel);

		// Registers the attachment sub-model that goes with supportAtt = true in the annotation.
		add(new ImsAttsDataModel());
	}

	/**
	 * 设置side_flag
	 */
	public String importColumnCustomConverter(final String columnCode, final String excelValue) {
		// Only side_flag is converted; every other column falls through to the empty string.
		if ("side_flag".equals(columnCode)) {
			String exValue = excelValue.toLowerCase();
			// Any value outside both lists, such as "left", becomes the empty string rather than
			// an error.
			if (!ArrayUtils.contains(TOP_VALUES, exValue) && !ArrayUtils.contains(BOT_VALUES, exValue)) {
				return "";
			}
			// Top spellings map to 1 and bottom spellings to 2, so "Bottom" becomes "bottom", is
			// found in BOT_VALUES and returns "2".
			int v = ArrayUtils.contains(TOP_VALUES, exValue) ? 1 : 2;
			return Integer.toString(v);
		}

		return "";
	}

	/**
	 * 保存时点位数量自动计算
	 */
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {

		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());

		if (event.getModel() == this) {
			if (!(isInsert || isUpdate)) {
				// A header delete also removes its points, using the old_ key columns of the
				// current row as parameters.
				if ("delete".equals(event.getUpdateType())) {
					masterDaoHelper.update("delete from bs_cad_point where org_code=:old_org_code and prod_code=:old_prod_code", event.getCurrentRow());
				}
				return;
			}
			// Counts and point deletion run only when the payload carries a point table; otherwise
			// the stored counts and points stay untouched.
			if (event.getCurrentRow().existsAndNotNull("bs_cad_point")) {
				DataTable cadPointTable = event.getCurrentRow().getObject("bs_cad_point", DataTable.class);
				int topCount = 0, botCount = 0;
				for (DataRow dataRow : cadPointTable.getRows()) {
					// Only rows flagged insert are counted, because afterUpdateRow reinserts only
					// those rows after all stored points are deleted. For example, insert rows
					// with side_flag 1, 1 and 2 give top 2, bot 1, all 3, and a row with any other
					// side_flag counts toward neither.
					if ("insert".equals(dataRow.getString("_update_type_"))) {
						if (1 == dataRow.getInt("side_flag")) {
							topCount++;
						}
						if (2 == dataRow.getInt("side_flag")) {
							botCount++;
						}
					}
				}
				event.getCurrentRow().setInt("top_pcnt", topCount);
				event.getCurrentRow().setInt("bot_pcnt", botCount);
				event.getCurrentRow().setInt("all_pcnt", topCount + botCount);
				// old_ keys come first so that, when a header's org or product code changes, the
				// points stored under the previous key are the ones deleted.
				DataRow params = new DataRowImpl();
				params.setString("old_org_code", event.getCurrentRow().existsAndNotNull("old_org_code") ? event.getCurrentRow().getString("old_org_code")
						: DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
				params.setString("old_prod_code", event.getCurrentRow().existsAndNotNull("old_prod_code") ? event.getCurrentRow().getString("old_prod_code")
						: DataRowUtils.getStringOrOld(event.getCurrentRow(), "prod_code"));
				masterDaoHelper.update("delete from bs_cad_point where org_code=:old_org_code and prod_code=:old_prod_code", params);
			}
		} else if (event.getModel() == this.getModel("bs_cad_point")) {
			// Point rows are marked applied here because the header's own delete-and-insert writes
			// them.
			event.setApplied(true);
		}

	}

	/**
	 * 点位信息保存
	 */
	@Override
	protected void afterUpdateRow(final UpdateRowEventObject event) {
		// Runs only for header inserts and updates, mirroring the condition under which
		// beforeUpdateRow deleted the stored points.
		if (event.getModel() == this && ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()))) {
			if (event.getCurrentRow().existsAndNotNull("bs_cad_point")) {
				DataTable cadPointTable = event.getCurrentRow().getObject("bs_cad_point", DataTable.class);
				List<DataRow> listRows = new ArrayList<>();
				for (DataRow dataRow : cadPointTable.getRows()) {
					if ("insert".equals(dataRow.getString("_update_type_"))) {
						listRows.add(dataRow);
					}
				}
				// When the event has a parent row, its org_code and prod_code, or their old
				// values, overwrite the key columns of each point before insertion.
				if (null != event.getParentRow()) {
					listRows.forEach(dataRow -> {
						dataRow.setString("org_code", DataRowUtils.getStringOrOld(event.getParentRow(), "org_code"));
						dataRow.setString("prod_code", DataRowUtils.getStringOrOld(event.getParentRow(), "prod_code"));
					});
				}
				// Inserts the collected rows as new bs_cad_point records; any point not flagged
				// insert in the payload is now gone.
				masterDaoHelper.insertTable("bs_cad_point", listRows);
			}
		}
	}

	/**
	 * Runs over the whole saved table. Each inserted or updated header must have at least one
	 * stored point, even when its payload had no point table; otherwise a business assertion fails
	 * with the "detail table not empty" message. Deleted rows are skipped.
	 */
	protected void afterUpdate(DataTable dataTable, DataRow result) {
		for (DataRow dataRow : dataTable.getRows()) {
			String rowUpdateType = dataRow.getString("_update_type_");
			boolean insertOrUpdateFlag = "insert".equals(rowUpdateType) || "update".equals(rowUpdateType);
			if (insertOrUpdateFlag) {
				DataRow paramsRow = new DataRowImpl();
				paramsRow.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
				paramsRow.setString("prod_code", DataRowUtils.getStringOrOld(dataRow, "prod_code"));
				String queryCadPointSql = "select 1 from bs_cad_point where org_code=:org_code and prod_code=:prod_code";
				BusinessAssertion.isTrue(masterDaoHelper.hasData(queryCadPointSql, paramsRow),
						messageHelper.get("common.ui.detail.table") + messageHelper.get("common.ui.not.empty"));
			}
		}

	}
}
