/*
 * Maintains standard cycle rows in bs_std_cy for a product, phase and resource. The constructor
 * sets up the joined select, the defaults, the std_cy number rule and the relation rules. For this
 * model's own rows, beforeUpdateRow first assigns a generated std_cy_code on insert. It then
 * builds one check row, runs the column checks that apply to the columns supplied, and finally
 * runs a duplicate check. The code has to be generated before the check row is built, because the
 * duplicate query excludes rows whose std_cy_code equals the checked row's code.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("bs/bsStdCy")
public class BsStdCyModel extends MasterDataModel {

	@Autowired
	private BsService bsService;

	public BsStdCyModel() {
		setModelCode("bs_std_cy");
		setBaseSelectSql("select bs_std_cy.*, \n" + "ims_org.org_name, \n"
				+ "vi_bs_prod.prod_name,vi_bs_prod.prod_desc, \n"
				+ "bs_phase.phase_type,bs_phase.phase_name,bs_phase.cal_res_type, \n"
				+ "bs_pl.pl_name,bs_pl.pl_type,\n" + "bs_wp.wp_name, \n" + "bs_wu.wu_name, \n"
				+ "vi_created_name.created_name, \n" + "vi_updated_name.updated_name \n" + "from bs_std_cy \n"
				+ "left join ims_org on bs_std_cy.org_code = ims_org.org_code \n"
				+ "left join bs_pl on bs_std_cy.org_code = bs_pl.org_code and bs_std_cy.pl_code = bs_pl.pl_code \n"
				+ "left join bs_wp on bs_std_cy.org_code = bs_wp.org_code and bs_std_cy.wp_code = bs_wp.wp_code \n"
				+ "left join bs_wu on bs_std_cy.org_code = bs_wu.org_code and bs_std_cy.wu_code = bs_wu.wu_code \n"
				+ "left join vi_bs_prod on bs_std_cy.org_code = vi_bs_prod.org_code and bs_std_cy.prod_code = vi_bs_prod.prod_code \n"
				+ "left join bs_phase on bs_std_cy.org_code = bs_phase.org_code and bs_std_cy.phase_code = bs_phase.phase_code \n"
				+ "left join vi_created_name on bs_std_cy.created_by=vi_created_name.user_code \n"
				+ "left join vi_updated_name on bs_std_cy.updated_by=vi_updated_name.user_code \n");

		// std_cy_code is listed as an auto-code column, and on insert setAutoStdCyCode also fills
		// it through BsService.
		setAutoCodeColumns("std_cy_code");
		setDefaultValueProvider((values) -> {
			values.setString("is_valid", "y");
			values.setInt("bom_side", 0);
			values.setNumeric("std_cy", BigDecimal.ONE);
		});

		addVerificationRule(new UpdateNumberVerificationRule("std_cy", 65539L,
				BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));

		// 规则：标准周期组织代码，新增时组织要存在
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		// 规则：标准周期生产代码，新增时生产代码要存在
		addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(9L)));
		// 规则：标准周期工艺代码，新增时工艺代码要存在
		addVerificationRule(new UpdateRelationVerificationRule("phase_code", "bs_phase", CoreUtils.bitOr(9L)));
		// 规则：标准周期产线代码，有值时新增时产线代码要存在
		addVerificationRule(new UpdateRelationVerificationRule("pl_code", "bs_pl", CoreUtils.bitOr(9L)));
		// 规则：标准周期工站代码，有值时新增时工站代码要存在
		addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp", CoreUtils.bitOr(9L)));
		// 规则：标准周期工作单元代码，有值时新增时工作单元代码要存在
		addVerificationRule(new UpdateRelationVerificationRule("wu_code", "bs_wu", CoreUtils.bitOr(9L)));

		setUpdateWhereColumns("org_code", "prod_code", "phase_code", "phase_type", "cal_res_type", "pl_type", "bom_side", "pl_code", "wp_code", "wu_code", "cy_pnum");
	}

	// 校验数据规格
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		DataRow currentRow = event.getCurrentRow();

		// Events raised for other models end here, so neither code generation nor any check runs
		// for their rows.
		if (event.getModel() != this) {
			return;
		}
		if (isInsert) {
			// 自动生成标准周期代码
			setAutoStdCyCode(currentRow);
		}

		if (isInsert || isUpdate) {
			// The check row is built once and shared by every check. Each check is triggered only
			// when its column is in the current row, but it reads the combined values. For
			// example, an update that changes only wp_code still validates it against the stored
			// phase_code.
			DataRow checkRow = getCheckRow(currentRow);

			if (currentRow.existsAndNotEmpty("bom_side")) {
				checkBomSide(checkRow);
			}
			if (currentRow.existsAndNotEmpty("wp_code")) {
				checkWpCode(checkRow);
			}
			if (currentRow.existsAndNotEmpty("wu_code")) {
				checkWuCode(checkRow);
			}
			if (currentRow.existsAndNotEmpty("pl_code")) {
				checkPlCode(checkRow);
			}
			if (currentRow.existsAndNotEmpty("cy_pnum")) {
				checkCyPnum(checkRow);
			}
			// The duplicate check runs on every insert and update, whichever columns were
			// supplied.
			checkExistData(checkRow);
		}
	}

	/**
	 * 新增时候，自动生成标准周期代码
	 * 
	 * @param currentRow 当前行数据
	 */
	private void setAutoStdCyCode(DataRow currentRow) {
		DataRow params = new DataRowImpl();
		params.setString("org_code", currentRow.getString("org_code"));
		params.setString("dn_rule_code", "BS_STD_CY_CODE");
		// bsService.createCode receives the row's org_code and the rule code BS_STD_CY_CODE. Its
		// result overwrites any std_cy_code already in the row.
		currentRow.setString("std_cy_code", bsService.createCode(params));
	}

	private DataRow getCheckRow(DataRow currentRow) {
		DataRow checkRow = DataRowImpl.create();
		// phase_type, cal_res_type and pl_type are taken from the row like the stored columns.
		// Outside an import they are not looked up again.
		BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, currentRow, "std_cy_code", "org_code",
				"prod_code", "phase_code", "bom_side", "cy_pnum", "wp_code", "wu_code", "pl_code",
				"phase_type", "cal_res_type", "pl_type");
		// 导入时，根据工艺代码重新赋值相关项
		if (currentRow.exists("_import_type_")) {
			// On import, phase_type and cal_res_type are replaced with the values from the
			// bs_phase row found through currentRow. pl_type is refreshed from bs_pl only when
			// both phase_code and pl_code are set.
			if (checkRow.existsAndNotEmpty("phase_code")) {
				DataRow bsPhaseRow = checkHelper.checkData("bs_phase", currentRow, 9L);
				BsUtils.setColumnCodeAndValueFromRow(checkRow, bsPhaseRow, "phase_type", "cal_res_type");
				if (checkRow.existsAndNotEmpty("pl_code")) {
					DataRow bsPlRow = checkHelper.checkData("bs_pl", checkRow, 515L);
					BsUtils.setColumnCodeAndValueFromRow(checkRow, bsPlRow, "pl_type");
				}
			}
		}
		return checkRow;
	}

	/**
	 * 排产数量描述
	 * 1. 当资源类型=产线，产线类型=人工时候，大于等于0 
	 * 2. 其他：按常规数值校验 
	 * 
	 * @param checkRow
	 */
	private void checkCyPnum(DataRow checkRow) {
		boolean isPl = BsUtils.checkColumnEquals(checkRow, "cal_res_type", 1);
		boolean isHuman = BsUtils.checkColumnEquals(checkRow, "pl_type", 1);
		// For example, cal_res_type=1 with pl_type=1 limits cy_pnum to the range from 0 to
		// INT_MAX_VALUE. Any other combination, including a missing pl_type, uses only the
		// flag-based check.
		if (isPl && isHuman) {
			// 排产数量>=0
			checkHelper.checkNumberDataRow(checkRow, "cy_pnum", 65539L, BigDecimal.ZERO,
					DbConstants.INT_MAX_VALUE);
		} else {
			checkHelper.checkNumberDataRow(checkRow, "cy_pnum", 16387L);
		}
	}

	/**
	 * 工站 1. 工序需填写 2. 工序类型=外协时？工站要为空 3. 资源类型=产线时？工站要为空 4. 若填写，则工站需存在
	 * 
	 * @param checkRow
	 */
	private void checkWpCode(DataRow checkRow) {
		if (checkRow.notExistsOrIsEmpty("phase_code")) {
			// The checks run in order and the first failure throws, so a missing phase is reported
			// before the phase type or resource type.
			throwColumnMustEmpty("phase_code", messageHelper.get("common.ui.null"), "wp_code");
		}
		// 判断工序类型：外协？必须为空
		int phaseType = checkRow.getInt("phase_type");
		if (3 == phaseType) {
			throwColumnMustEmpty("phase_type", columnMapHelper.getColumnValueName("phase_type", phaseType), "wp_code");
		}
		// 判断资源类型：产线？必须为空
		int calResType = checkRow.getInt("cal_res_type");
		if (1 == checkRow.getInt("cal_res_type")) {
			throwColumnMustEmpty("cal_res_type", columnMapHelper.getColumnValueName("cal_res_type", calResType),
					"wp_code");
		}
		// The bs_wp existence check is reached only after all three conditions pass.
		checkHelper.checkData("bs_wp", checkRow, 521L);
	}

	/**
	 * 工作单元 1. 工序需填写 2. 工序类型=外协时？工作单元要为空 3. 资源类型=产线时？工作单元要为空 4. 若填写，则工作单元需存在
	 * 
	 * @param checkRow
	 */
	private void checkWuCode(DataRow checkRow) {
		// 判断工序是否存在（必填）
		if (checkRow.notExistsOrIsEmpty("phase_code")) {
			throwColumnMustEmpty("phase_code", messageHelper.get("common.ui.null"), "wu_code");
		}
		// 判断工序类型：外协？必须为空
		int phaseType = checkRow.getInt("phase_type");
		if (3 == phaseType) {
			throwColumnMustEmpty("phase_type", columnMapHelper.getColumnValueName("phase_type", phaseType), "wu_code");
		}
		// 判断资源类型：产线？必须为空
		int calResType = checkRow.getInt("cal_res_type");
		if (1 == calResType) {
			throwColumnMustEmpty("cal_res_type", columnMapHelper.getColumnValueName("cal_res_type", calResType),
					"wu_code");
		}
		// The same order applies here: missing phase first, then phase type 3, then resource type
		// 1, and finally the bs_wu lookup.
		checkHelper.checkData("bs_wu", checkRow, 1545L);
	}

	/**
	 * 产线 1. 工序需填写 2. 若填写，则产线需存在
	 * 
	 * @param checkRow
	 */
	private void checkPlCode(DataRow checkRow) {
		// 判断工序是否存在（必填）
		if (checkRow.notExistsOrIsEmpty("phase_code")) {
			throwColumnMustEmpty("phase_code", messageHelper.get("common.ui.null"), "pl_code");
		}
		// 校验产线存在
		checkHelper.checkData("bs_pl", checkRow, 521L);

	}

	/**
	 * 面数
	 * 	面数不是“T面”时，工序类型须为“组装”
	 * @param checkRow
	 */
	private void checkBomSide(DataRow checkRow) {
		String prodCode = checkRow.getString("prod_code");
		int bomSide = checkRow.getInt("bom_side");
		int phaseType = checkRow.getInt("phase_type");
		boolean errorFlag = false;

		// 判断标准：
		// 面数不是“T面”时
		// 条件1：工序类型不为“组装(2)”
		// 下面情况都会触发错误规则（BusinessException）
		if (0 != bomSide && 2 != phaseType) {
			errorFlag = true;
		}
		if (errorFlag) {
			// The message is filled with the product code and the display names of the phase type
			// and the side value.
			String errorMsg = messageHelper.getAsFormat("bs.msg.0048"/* {0}的{1}这道工序不可以维护{2}的标准周期 */, prodCode,
					columnMapHelper.getColumnValueName("phase_type", phaseType),
					columnMapHelper.getColumnValueName("bom_side", bomSide));
			throw new BusinessException(errorMsg);
		}
	}

	/**
	 * <pre>
	 * 1. 维护标准周期的时候，先确认“资源类型”，如果是产线，则：
	 * 	1-1）产线、面数不可重复
	 * 
	 * 
	 * 2. 如果资源类型不是产线，而是工站（缺省值）或工作单元，则：
	 * 	2-1）工序、工站、工作单元不可重复
	 * </pre>
	 * @param checkRow
	 */
	private void checkExistData(DataRow checkRow) {
		// 同一产品下不可重复维护标准周期
		StringBuilder querySql = new StringBuilder();
		querySql.append(" select 1 from bs_std_cy \n");
		// The base filter compares rows in the same organization and product, and the <> on
		// std_cy_code lets an updated row not clash with itself.
		querySql.append(" where org_code =:org_code and prod_code =:prod_code and std_cy_code <>:std_cy_code \n");

		// When phase_code is empty, or cal_res_type is neither 1 nor 2, no clause is added. In
		// that case any other row of the same organization and product counts as a duplicate.
		if (checkRow.existsAndNotEmpty("phase_code")) {
			int calResType = checkRow.getInt("cal_res_type");
			// 产线
			if (1 == calResType) {
				// 判断面数
				querySql.append(" and bom_side =:bom_side \n");
				querySql.append(" and phase_code =:phase_code \n");
				if (checkRow.existsAndNotEmpty("pl_code")) {
					querySql.append(" and pl_code =:pl_code \n");
				} else {
					// An empty value matches only stored rows whose column is null, so a row
					// without pl_code and a row with one are not duplicates of each other.
					querySql.append(" and pl_code is null \n");
				}
				if (checkRow.existsAndNotEmpty("cy_pnum")) {
					querySql.append(" and cy_pnum =:cy_pnum \n");
				} else {
					querySql.append(" and cy_pnum is null \n");
				}
			}

			// 如果资源类型不是产线，而是工站（缺省值）或工作单元
			if (2 == calResType) {
				// For example, phase P, wp_code W and an empty wu_code match an existing row with
				// phase P, wp_code W and a null wu_code.
				querySql.append(" and phase_code =:phase_code \n");
				if (checkRow.existsAndNotEmpty("wp_code")) {
					querySql.append(" and wp_code =:wp_code \n");
				} else {
					querySql.append(" and wp_code is null \n");
				}
				if (checkRow.existsAndNotEmpty("wu_code")) {
					querySql.append(" and wu_code =:wu_code \n");
				} else {
					querySql.append(" and wu_code is null \n");
				}
			}
		}

		// The parameters come from the check row. If any matching row exists, the assertion fails
		// with bs.msg.0129.
		BusinessAssertion.isFalse(masterDaoHelper.hasData(querySql.toString(), checkRow),
				messageHelper.get("bs.msg.0129"));
	}

	/**
	 * 根据值的不同，拼接对应的提示字符串
	 * 
	 * @param conditionColumnCode 条件列字段
	 * @param conditionColumnValue 条件列值
	 * @param columnCode 目标列字段
	 */
	private void throwColumnMustEmpty(String conditionColumnCode, String conditionColumnValue, String columnCode) {

		// This method always throws, and callers depend on that: the lines after each call run
		// only when the condition did not hold.
		throw new BusinessException(messageHelper.getAsFormat("common.condition.value.must.empty",
				messageHelper.getColumn(conditionColumnCode), conditionColumnValue, messageHelper.getColumn(columnCode)));
	}
}
