/*
 * Manages hopper release info: one master row per heat_code, shown with its bs_dev name and work
 * unit, plus a mas_heat_info_dt child grid of products with their unit weights. Min and max
 * working quantities are checked both by rules and in beforeUpdateRow, which requires max above
 * min. The virtual-import hooks validate child products against the parent's organization and flag
 * repeated org/product pairs across the grid and the imported sheet.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 料斗放料信息
 */
@DataModel("mas/masHeatInfo")
public class MasHeatInfoModel extends MasterDataModel {

	/**
	 * New rows default to prod_fix "n".
	 */
	public MasHeatInfoModel() {

		// 初始化基础信息
		setModelCode("mas_heat_info");

		// 设置默认Select对象(Select基础SQL)
		// 注意：select和from开始关键字必须为小写
		setBaseSelectSql("select mas_heat_info.*,bs_dev.dev_name as heat_name,bs_dev.wu_code,bs_wu.wu_name,\n"
				+ "ims_org.org_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name\n"
				+ "from mas_heat_info\n"
				+ "left join ims_org on mas_heat_info.org_code = ims_org.org_code\n"
				+ "left join bs_dev on bs_dev.org_code = mas_heat_info.org_code and bs_dev.dev_code =mas_heat_info.heat_code\n"
				+ "left join bs_wu on bs_wu.org_code =bs_dev.org_code and bs_wu.wu_code =bs_dev.wu_code\n"
				+ "left join vi_created_name on mas_heat_info.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on mas_heat_info.updated_by=vi_updated_name.user_code\n");

		//默认需要更新的字段(当更新时存在指定的字段时)不管字段值是否改变都更新(当字段存在时默认是字段值改变时才更新)
		setUpdateWhereColumns("max_heat_wqty","min_heat_wqty");

		// 设置新增时默认值提供者
		setDefaultValueProvider((values) -> {
			// 固定产品
			values.setString("prod_fix", "n");
		});

		// 添加数据更新验证规则(此处添加的数据更新验证规则，仅对'新增'和'修改'时有用，对'删除'无效)
		// 验证‘所属组织’数据是否存在
		addVerificationRule(
				new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));

		// 验证‘料斗’数据是否存在
		addVerificationRule(
				new UpdateRelationVerificationRule("heat_code", "vi_bs_heat_code",
						CoreUtils.bitOr(new Object[]{521L}),"heat_name"));

		//工作货量有效性检查
		addVerificationRule(new UpdateNumberVerificationRule("min_heat_wqty",
				131075L,
				BigDecimal.ZERO,
				DbConstants.QTY_MAX_VALUE));
		// Registers a separate check on max_heat_wqty. Unlike min_heat_wqty, it passes no lower or
		// upper bound.
		addVerificationRule(new UpdateNumberVerificationRule("max_heat_wqty",
				771L));

		// 删除验证————检查是否存在料斗混合布局，如果存在则禁止删除
		addVerificationRule(new DeleteReferenceVerificationRule("mas_heat_uprack"));

		/////////////////////子项///////////////////////////////////////////////
		SubDataModel masHeatInfoDtModel = new SubDataModel("mas_heat_info_dt");
		// Child rows are selected by the parent's heat_code and org_code. unit_wqty comes from
		// mas_prod_wight through a left join, so a product with no weight row still appears, with
		// a null weight.
		masHeatInfoDtModel.setBaseSelectSql("select mas_heat_info_dt.*,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,mas_prod_wight.unit_wqty\n"
				+ "from mas_heat_info_dt\n"
				+ "left join vi_bs_prod on vi_bs_prod.prod_code = mas_heat_info_dt.prod_code and vi_bs_prod.org_code = mas_heat_info_dt.org_code\n"
				+ "left join mas_prod_wight on mas_prod_wight.prod_code = mas_heat_info_dt.prod_code and mas_prod_wight.org_code=mas_heat_info_dt.org_code\n"
				+ "where mas_heat_info_dt.heat_code=:heat_code and mas_heat_info_dt.org_code =:org_code \n");
		//验证 产品档案
		masHeatInfoDtModel.addVerificationRule(
				new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(new Object[]{9L})));

		// Registers the product grid under the master.
		add(masHeatInfoDtModel);
	}


	/**
	 * Runs only for inserts and updates of this master model. Child rows and deletes skip every
	 * check.
	 */
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		final DataRow currentRow = event.getCurrentRow();
		//判断是否需要更新
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		if (event.getModel() == this && (isInsert || isUpdate)) {

			// Each quantity is checked only when the row carries that field.
			if (currentRow.exists("min_heat_wqty")) {
				checkHelper.checkNumberDataRow(currentRow, "min_heat_wqty", 131075L,
						BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
			}

			if (currentRow.exists("max_heat_wqty")) {
				checkHelper.checkNumberDataRow(currentRow, "max_heat_wqty", 515L);
			}

			// Both bounds are read through DataRowUtils.getNumericOrOld before being compared.
			final BigDecimal maxHeatWqty = DataRowUtils.getNumericOrOld(currentRow, "max_heat_wqty");
			final BigDecimal minHeatWqty = DataRowUtils.getNumericOrOld(currentRow, "min_heat_wqty");

			// Throws mas.msg.0836 unless NumberUtils.greater reports max above min. For example,
			// max 100 with min 20 passes, while max 40 with min 50 is rejected and both values
			// appear in the message.
			if(!NumberUtils.greater(maxHeatWqty, minHeatWqty))
			{
				throw new BusinessException(messageHelper.getAsFormat("mas.msg.0836", maxHeatWqty, minHeatWqty));
			}
		}
	}

	/**
	 * checkVirtualImportRow runs for every imported row before the insert-only filter below.
	 */
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		this.checkVirtualImportRow(event);
		//只处理新增情况
		if (!"insert".equals(event.getUpdateType())) {
			return;
		}
		//主数据
		final DataRow parentRow = event.getParentRow();
		//当前行数据
		final DataRow currentRow = event.getCurrentRow();
		// Without a current row there is nothing to validate.
		if (null == currentRow) {
			return;
		}
		//数据校验
		if(event.getModel() == getModel("mas_heat_info_dt")){
			//根据主表机构获取产品信息，并数据校验
			final DataRow prodParams = new DataRowImpl();
			// The organization comes from the parent row, and the product code from the child row.
			prodParams.setString("org_code", parentRow.getString("org_code"));
			prodParams.setString("prod_code", currentRow.getString("prod_code"));
			// Fails the row if vi_bs_prod has no product with that code in the parent's
			// organization.
			checkHelper.checkData("vi_bs_prod", prodParams, 9L);
		}
	}

	/**
	 * 业务处理类，需要扩展额外导入逻辑时使实现该方法,并在结束后重新拼接<B>result</B>
	 */
	protected void afterImport(final DataRow importParams, final DataRow result) {
		// Handles only the import step of a virtual import into the product grid. Any other call
		// leaves result unchanged.
		if ("import".equals(importParams.getString("step")) && "y"
				.equals(importParams.getString("virtual_import")) && "mas_heat_info_dt".equals(importParams.getString("model_code"))) {
			Map<String, String> map = new HashMap<String, String>(16);
			DataTable dataTable = null;
			DataTable excelDataTable = result.getObject("result_data", DataTable.class);
			// A non-empty grid is merged with the sheet rows, so duplicates against rows already
			// on screen are found too. Otherwise only the sheet rows are checked.
			if (importParams.exists("mas_heat_info_dt")) {
				DataTable gridDataTable = importParams.getObject("mas_heat_info_dt", DataTable.class);
				if (gridDataTable.isEmpty()) {
					dataTable = excelDataTable;
				} else {
					dataTable = gridDataTable.mergeDataTable(excelDataTable);
				}
			} else {
				dataTable = excelDataTable;
			}


			List<String> columnCodes = new ArrayList<String>();
			// Unlike the check in MasHeatConfigModel, rows that already carry an error are not
			// skipped here.
			for (DataRowImpl row : dataTable.getRows()) {
				if (row.existsAndNotEmpty("org_code")) {
					columnCodes.add("org_code");
				}
				// The key is built only when prod_code is present. A row without a product is not
				// checked and reserves no key.
				if (row.existsAndNotEmpty("prod_code")) {
					columnCodes.add("prod_code");
					String unique = checkHelper.getColumnNameAndValue(row,
							columnCodes.toArray(new String[columnCodes.size()]));
					String isUnique = map.get(unique);
					if ("y".equals(isUnique)) {
						// For example, two rows with org A and product P1: the first stores the
						// key, and the second gets the column-exists message for prod_code.
						row.setString("_error_message_",
								checkHelper.getColumnExistsMsg(row, new String[]{"prod_code"}));
					} else {
						map.put(unique, "y");
					}
					// A row with updated_date is cleared after its key is stored, so later repeats
					// of it are still flagged.
					if (row.existsAndNotEmpty("updated_date")) {
						row.clear();
					}
				}
				// Cleared for every row, including rows without a product, so org_code from one
				// row cannot carry into the next row's key.
				columnCodes.clear();
			}
			// Rebuilds result once all rows have been checked.
			importHelper.rebuildResult(importParams, result);
		}
	}
}
