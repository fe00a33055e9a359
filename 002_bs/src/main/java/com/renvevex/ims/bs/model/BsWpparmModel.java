/*
 * Maintains per-product operation parameter rows, keyed by org_code, prod_code, wp_code and the
 * optional tp_code, plus a sub-table of replenishment allocation details linked by
 * prod_wpparm_code. The constructor sets up the joined select SQL, defaults, numeric range rules
 * and the sub-model. Before each save, beforeUpdateRow sends master rows through masterDispose and
 * detail rows through bsWpparmLbtimeDispose. Virtual imports go through beforeVirtualImportRow.
 * afterUpdate repeats the key-uniqueness count against the stored data. Several checks depend on
 * call order: checkProd stores phase_code and checkWp stores is_bat_qc on the current row, and
 * later checks read those values.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 工序参数维护
 */
@DataModel("bs/bsWpparm")
public class BsWpparmModel extends MasterDataModel {

	/**
	 * Used for two things: generating the prod_wpparm_code of new rows in addProdWpparmCode, and
	 * serving the tp structure lookup in getMoGeneralData.
	 */
	@Autowired
	private BsService bsService;
	
	/**
	 * Every table registration, rule and sub-model is set up here once, so a new column check or
	 * child table is wired in this constructor.
	 */
	public BsWpparmModel() {
		setModelCode("bs_wpparm");
		// All lookups are left joins, so a parameter row is still listed when its material, phase,
		// operation, tp, rule or user row is missing; the joined names are then simply null.
		setBaseSelectSql("select bs_wpparm.*,\n"
				+ "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name,\n"
				+ "bs_wp.lbwp_dpart_type,bs_wp.wp_name ,bs_mtrl.mtrl_name as prod_name,bs_mtrl.phase_code ,\n"
				+ "bs_tp.tp_name,bs_mtrl.mtrl_desc as prod_desc,bs_phase.phase_name,bs_phase.phase_type,bs_mtrl.mtrl_ptype,bs_mtrl.prod_model,\n"
				+ "bs_wp.is_tf_lb,bs_wp.is_bat_qc,bs_wrule.wrule_name,bs_wrule.max_game_cnt,bs_wp.is_ngdeal_wp \n"
				+ "from bs_wpparm \n" +
				"left join bs_mtrl on bs_mtrl.org_code = bs_wpparm.org_code and bs_mtrl.mtrl_code = bs_wpparm.prod_code  \n"+
				"left join bs_phase on bs_phase.org_code = bs_mtrl.org_code and bs_phase.phase_code = bs_mtrl.phase_code  \n"+
				"left join bs_wp on bs_wp.org_code = bs_wpparm.org_code and bs_wp.wp_code = bs_wpparm.wp_code  \n"+
				"left join bs_tp on bs_tp.org_code = bs_wpparm.org_code and bs_tp.tp_code = bs_wpparm.tp_code \n"
				+ "left join ims_org on bs_wpparm.org_code = ims_org.org_code\n" +"left join bs_wrule on bs_wrule.org_code = bs_wpparm.org_code and bs_wrule.wrule_code = bs_wpparm.wrule_code \n"
				+"left join vi_created_name on bs_wpparm.created_by=vi_created_name.user_code\n"
				+"left join vi_updated_name on bs_wpparm.updated_by=vi_updated_name.user_code"
				);
		// The defaults are chosen so a new row passes the import value checks: is_rnd_wp_type 0 is
		// in 0..2, rnd_wp_type 100 is an allowed code, and bat_qc_rnd_type 1 makes
		// checkBatQcRndType return before its stricter branch.
		setDefaultValueProvider(values -> {
			values.setInt("is_rnd_wp_type", 0);	//否
			values.setInt("rnd_wp_type", 100);	//自定义
			values.setInt("rnd_ctl_type", 0);	//阀控
			values.setInt("bat_qc_rnd_type", 1);	//排程系统
			values.setString("is_pspl_fst", "n");	//否
			values.setInt("lbwp_dpart_dtsrc", 0);	//审核后数量
			
		});
		//比例系数
		this.addVerificationRule(new UpdateNumberVerificationRule(
				"rnd_wp_nu", 2048L,
				BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

		// The denominator uses the same range as the numerator; the ordering rule that the
		// numerator must not exceed the denominator is enforced separately in checkRndWpNuDe.
		this.addVerificationRule(new UpdateNumberVerificationRule(
				"rnd_wp_de", 2048L,
				BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
		
		//预警初FPY
		this.addVerificationRule(new UpdateNumberVerificationRule(
				"std_warn_fpy", 2048L,
				0L, 100L));
		
		//预警初FR
		this.addVerificationRule(new UpdateNumberVerificationRule(
				"std_warn_fr", 2048L,
				BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));
		
		//补投最大量
		this.addVerificationRule(new UpdateNumberVerificationRule(
				"lbwp_max_dpart", 2048L,
				BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));
		
		//补投最小量
		this.addVerificationRule(new UpdateNumberVerificationRule(
				"lbwp_min_dpart", 2048L,
				BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));
		//产品工序参数配置
		this.setAutoCodeColumns(new String[] { "prod_wpparm_code" });
		// org_code must resolve against ims_org through the framework relation rule; the flag
		// value is passed as given.
		this.addVerificationRule(new UpdateRelationVerificationRule(
				"org_code", "ims_org",CoreUtils.bitOr(new Object[] { 9L })));
		
		
		// Child model for the replenishment allocation details. beforeUpdateRow and
		// beforeVirtualImportRow find it again with getModel("bs_wpparm_lbtime") and compare by
		// reference.
		final SubDataModel bsWpparmLbtime = new SubDataModel(
				"bs_wpparm_lbtime");
		// The :org_code and :prod_wpparm_code parameters come from the parent row. Because
		// bs_wp.org_code is tested in the WHERE clause, a detail row whose after_wp_code has no
		// matching bs_wp row is filtered out instead of being shown with a null name.
		bsWpparmLbtime.setBaseSelectSql("select bs_wp.wp_name as after_wp_name ,bs_wpparm_lbtime.* \n" + 
				"from bs_wpparm_lbtime \n" + 
				"left join bs_wp on bs_wp.wp_code = bs_wpparm_lbtime.after_wp_code \n" + 
				"where bs_wp.org_code =:org_code and bs_wpparm_lbtime.prod_wpparm_code=:prod_wpparm_code ");
		
		
		//开窗时间
		bsWpparmLbtime.addVerificationRule(new UpdateNumberVerificationRule(
				"lb_max_dpart", 2048L,
				BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));
		
		//非开窗时间
		bsWpparmLbtime.addVerificationRule(new UpdateNumberVerificationRule(
				"lb_max_ew_dpart", 2048L,
				BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));
		
		//开窗时间
		bsWpparmLbtime.addVerificationRule(new UpdateNumberVerificationRule(
				"lb_min_dpart", 2048L,
				BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));
		
		//非开窗时间
		bsWpparmLbtime.addVerificationRule(new UpdateNumberVerificationRule(
				"lb_min_ew_dpart", 2048L,
				BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));
		
		// The uniqueness checks in this class use the same four key columns, with tp_code allowed
		// to be null.
		this.setUpdateWhereColumns(new String[] {"org_code","wp_code","prod_code","tp_code"});
		// The sub-model must be added after its select SQL and rules are configured on it.
		this.add(bsWpparmLbtime);
		
		
		
	}
	/**
	 * For detail rows, import validation runs only the lbtime import checks; master rows get only
	 * the inherited virtual-import check at this point.
	 */
	@Override
	protected void beforeVirtualImportRow(final ImportRowEventObject event) {
		// 虚拟导入前执行切面
		this.checkVirtualImportRow(event);
		// 判断是否是补投分配明细导入
		if (event.getModel() == getModel("bs_wpparm_lbtime")) {

			// Only insert events are validated; checkBsWpparmLbtimeImport returns early for any
			// other update type.
			this.checkBsWpparmLbtimeImport(event);
		}
		// 设置当前事件拦截器已处理
		event.setApplied(true);
	}
	
	/**
	 * Dispatches by reference comparison of the event's model, so one hook serves both the master
	 * table and the lbtime child table.
	 */
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// Master rows on insert get a generated code and the import checks; on insert or update
		// they get the uniqueness check. After that, an order-quantity source of 2 is refused
		// here, so it is blocked for manual edits as well as imports.
		if (event.getModel() == this) {
			// 主表检查
			this.masterDispose(event);
			// 订单量来源不允许为卡控数量
			if (("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType()))
					&& event.getCurrentRow().existsAndNotEmpty("lbwp_dpart_dtsrc")) {
				// Example: lbwp_dpart_dtsrc = 2 leads to a SystemException that names the column
				// and its display value; 0 or 1 pass this check.
				int tsrc = event.getCurrentRow().getInt("lbwp_dpart_dtsrc");
				if (2 == tsrc) {
					String val = columnMapHelper.getColumnValueName("lbwp_dpart_dtsrc", tsrc);
					throw new SystemException(messageHelper.getAsFormat(
							"common.column.map.value.error", new Object[] 
									{messageHelper.get("column.lbwp_dpart_dtsrc"), val}));
				}
			}
		} 
		// Separate if rather than else-if, but a model is never both this and the child, so at
		// most one branch runs.
		if (event.getModel() == this.getModel("bs_wpparm_lbtime")) {
			// 补投分配明细检查
			this.bsWpparmLbtimeDispose(event);
		}
	}
	
	/**
	 * Update后拦截
	 */
	protected void afterUpdate(final DataTable dataTable,
			final DataRow result) {
		// Runs after the rows are written, so it catches duplicates the before-save check could
		// not see.
		this.afterUpQuenes(dataTable);
	}
	
	/**
	 * 新增或修改后检查是否有组合唯一
	 * 
	 * @param dataTable
	 */
	private void afterUpQuenes(final DataTable dataTable) {
		// An empty table means nothing was saved and there is nothing to count.
		if (dataTable.isEmpty()) {
			return;
		}
		// Each saved row is checked on its own, so the first duplicate found aborts the whole
		// operation.
		for (int i = 0; i < dataTable.size(); i++) {
			checkUniqueRow(dataTable.get(i));
		}
	}

	/**
	 * 检查一行保存后的组合唯一
	 */
	private void checkUniqueRow(final DataRow currentRow) {
		// A separate query with tp_code is null is needed because in SQL a comparison such as
		// tp_code = :tp_code never matches a null column.
		final String sqlTpCodeNull = "select count(1) qty from bs_wpparm where org_code=:org_code and prod_code=:prod_code and tp_code is null and wp_code=:wp_code";
		final String sql = "select count(1) qty from bs_wpparm where org_code=:org_code and prod_code=:prod_code and tp_code =:tp_code and wp_code=:wp_code";
		
		// The key values are read through getStringOrOld so that an update that did not resend a
		// key column still queries with the stored value.
		DataRow temp = new DataRowImpl();
		String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
		String prodCode = DataRowUtils.getStringOrOld(currentRow, "prod_code");
		String wpCode = DataRowUtils.getStringOrOld(currentRow, "wp_code");
		temp.setString("org_code", orgCode);
		temp.setString("prod_code", prodCode);
		temp.setString("wp_code", wpCode);
		// tp_code is kept when either the new or the old value is non-empty; otherwise the row is
		// treated as having no tp_code.
		if (currentRow.existsAndNotEmpty("tp_code") || currentRow.existsAndNotEmpty("old_tp_code")) {
			String tpCode = DataRowUtils.getStringOrOld(currentRow, "tp_code");
			temp.setString("tp_code", tpCode);
		}
		
		if (temp.existsAndNotEmpty("tp_code")) {
			DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
			// After saving, the row itself is included in the count, so a count greater than 1
			// means a duplicate: for example two stored rows with the same org, product, tp and
			// operation give qty 2 and raise an error.
			if (dataRow.getLong("qty") > 1) {
				throw new BusinessException(messageHelper.getAsFormat(
						"common.record.multi.column.exists",
						new Object[] { checkHelper.getColumnNameAndValue(temp, new String[] {
								"org_code", "prod_code","tp_code","wp_code" }) }));
				
			}
		} else {
			// The null-tp query does not use this parameter; setting it only gives the error
			// message a tp_code entry to display.
			temp.setString("tp_code", "");
			DataRow dataRow = masterDaoHelper.selectOne(sqlTpCodeNull, temp);
			if (dataRow.getLong("qty") > 1) {
				throw new BusinessException(messageHelper.getAsFormat(
						"common.record.multi.column.exists",
						new Object[] { checkHelper.getColumnNameAndValue(temp, new String[] {
								"org_code", "prod_code","tp_code","wp_code" }) }));
				
			}
		}
		
	}

	
	
	
	/**
	 * 工序补投分配明细
	 * 修改前检查
	 * @param event
	 */
	private void bsWpparmLbtimeDispose(final UpdateRowEventObject event) {
		// Deletes and other update types skip all detail validation.
		if (!"insert".equals(event.getUpdateType())
				&& !"update".equals(event.getUpdateType())) {
			// 不是新增或者修改则不执行
			return;
		}
		// 判断补投分配
		this.checkLbtimeTypeQty(event);	
		
		// 验证补投后工艺状态
		final DataRow currentRow = event.getCurrentRow();
		// The org_code used for the operation lookup comes from the parent parameter row, because
		// detail rows are linked to it by prod_wpparm_code.
		final DataRow parentRow = event.getParentRow();
		if (null == currentRow) {
			return;
		}
		// Checks that after_wp_code refers to an existing bs_wp row of the parent's org. The
		// return value is not used here, unlike the import path, which copies the name from it.
		final DataRow in = new DataRowImpl();
		
		in.setString("model_code", "bs_wp");
		in.setString("org_code",
				DataRowUtils.getStringOrOld(parentRow, "org_code"));
		in.setString("wp_code",
				DataRowUtils.getStringOrOld(currentRow, "after_wp_code"));
		in.setLong("check_type", 9L);
		checkHelper.checkData(in);
	}

	/**
	 * 工序-补投分配明细导入检查
	 * 
	 * @param event
	 */
	private void checkBsWpparmLbtimeImport(final UpdateRowEventObject event) {
		// Imports only create detail rows, so only inserts are validated.
		if (!"insert".equals(event.getUpdateType())) {
			// 不是新增则不执行
			return;
		}
		
		// 验证补投后工艺状态
		this.checkLbtimeAfterWpCode(event);
		// 判断补投分配
		this.checkLbtimeTypeQty(event);
	
	}

	/**
	 * 判断补投比例
	 * 
	 * @param event
	 */
	private void checkLbtimeTypeQty(final UpdateRowEventObject event) {
		
		// 获取当前行
				final DataRow currentRow = event.getCurrentRow();
				// Each of the four limits is read with zero as the fallback, so a missing value
				// counts as zero and turns off the comparisons that use it.
				final BigDecimal lbMaxDpart =  DataRowUtils.getNumericOrOldDef(currentRow, "lb_max_dpart", BigDecimal.ZERO);
				final BigDecimal lbMaxEwDpart =  DataRowUtils.getNumericOrOldDef(currentRow, "lb_max_ew_dpart", BigDecimal.ZERO);
				final BigDecimal lbMinDpart =  DataRowUtils.getNumericOrOldDef(currentRow, "lb_min_dpart", BigDecimal.ZERO);
				final BigDecimal lbMinEwDpart =  DataRowUtils.getNumericOrOldDef(currentRow, "lb_min_ew_dpart", BigDecimal.ZERO);
				
				
				//两个值均大于0时，开窗时间不能小于非开窗时间
				//检查批量补投最大量
				final boolean f1 = NumberUtils.greater(lbMaxDpart, BigDecimal.ZERO) && NumberUtils.greater(lbMaxEwDpart, BigDecimal.ZERO) && NumberUtils.greater(lbMaxEwDpart, lbMaxDpart);
				if (f1) {
					final String msg = messageHelper.getAsFormat("bs.msg.0395",
							new Object[] { messageHelper.getColumn("lb_max_dpart") + messageHelper.get("common.colon") + lbMaxDpart,
									messageHelper.getColumn("lb_max_ew_dpart") + messageHelper.get("common.colon") + lbMaxEwDpart });
					throw new BusinessException(msg);
				}
				
				//检查批量补投最小量
				final boolean f2 = NumberUtils.greater(lbMinDpart, BigDecimal.ZERO) && NumberUtils.greater(lbMinEwDpart, BigDecimal.ZERO) && NumberUtils.greater(lbMinEwDpart, lbMinDpart);
				if (f2) {
					final String msg = messageHelper.getAsFormat("bs.msg.0395",
							new Object[] { messageHelper.getColumn("lb_min_dpart") + messageHelper.get("common.colon") + NumberUtils.toStr(lbMinDpart),
									messageHelper.getColumn("lb_min_ew_dpart") + messageHelper.get("common.colon") +NumberUtils.toStr(lbMinEwDpart) });
					throw new BusinessException(msg);
				}
				//最小量不能大于最大量
				final boolean f3 = NumberUtils.greater(lbMinDpart, BigDecimal.ZERO) && NumberUtils.greater(lbMaxDpart, BigDecimal.ZERO) && NumberUtils.greater(lbMinDpart, lbMaxDpart);
				if (f3) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0256",
							new Object[] { messageHelper.get("column.lb_min_dpart") + messageHelper.get("common.colon") +NumberUtils.toStr(lbMinDpart),
									messageHelper.get("column.lb_max_dpart") + messageHelper.get("common.colon") +NumberUtils.toStr(lbMaxDpart) }));
				}
		
	}

	/**
	 * 验证 补投后工艺
	 * 
	 * @param event
	 */
	private void checkLbtimeAfterWpCode(final UpdateRowEventObject event) {
		final DataRow currentRow = event.getCurrentRow();
		if (null == currentRow) {
			return;
		}

		final DataRow parentRow = event.getParentRow();
		final DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_wp");
		in.setObject("org_code", DataRowUtils.getStringOrOld(parentRow,
				"org_code"));
		in.setObject("wp_code", DataRowUtils.getStringOrOld(currentRow,
				"after_wp_code"));
		in.setLong("check_type", 9L);
		// The returned bs_wp row is used to fill after_wp_name, so imported detail rows carry the
		// display name the select SQL would otherwise join in.
		final DataRow dataRow = checkHelper.checkData(in);

		currentRow.setObject("after_wp_name", dataRow.getObject("wp_name"));
		
		//补投后工艺不能与本工艺相同
		String dataRowWpCode = DataRowUtils.getStringOrOld(currentRow, "after_wp_code");
		String paramsRowWpCode ="";
		// When the parent row has old_prod_wpparm_code, the operation is read from the stored
		// parameter row with that code; otherwise the parent's own wp_code is used.
		if (parentRow.exists("old_prod_wpparm_code")) {
			DataRow inWpparm = new DataRowImpl();
			inWpparm.setString("model_code", "bs_wpparm");
			inWpparm.setString("prod_wpparm_code", parentRow.getString("old_prod_wpparm_code"));
			inWpparm.setLong("check_type", 1L);
			DataRow dataRowTemp = checkHelper.checkData(inWpparm);	
			paramsRowWpCode = dataRowTemp.getString("wp_code");
		}else {
			paramsRowWpCode = parentRow.getString("wp_code");
		}
		
		// Example: the parent has wp_code W10 and the detail has after_wp_code W10, so the error
		// names both columns and values. A detail row cannot point back to its own operation.
		if (paramsRowWpCode.equals(dataRowWpCode)) {
			final String paramWpcode = messageHelper.get("column.wp_code");
			final String dataAfterWpCode = messageHelper.get("column.after_wp_code");
			String message = messageHelper.getAsFormat("common.column.stat.not.opt", new Object[]{paramWpcode,paramsRowWpCode,dataAfterWpCode,dataRowWpCode});
			throw new BusinessException(message);
		}
		
		

	}
	 /**
	  * 主表逻辑检查
	  * @param event
	  */
	private void masterDispose(final UpdateRowEventObject event) {
		// 新增检查
		if ("insert".equals(event.getUpdateType())) {
			// 产品工序参数配置编码
			this.addProdWpparmCode(event);
			// The import checks run only on insert and after the code is generated. Their order
			// matters: checkProd must set phase_code before checkWp and checkTp compare against
			// it, and checkWp must set is_bat_qc before checkBatQcRndType reads it.
			this.checkImportData(event);//检查导入bs_wpparm
		}
		if ("insert".equals(event.getUpdateType())
				|| "update".equals(event.getUpdateType())) {
			// Runs on both insert and update, after any insert-only enrichment, so it sees the
			// row's final key values.
			this.checkDataUniquenes(event);
		}
	}
	

	/**
	 * 检查导入数据
	 * 
	 * @param event
	 */
	private void checkImportData(final UpdateRowEventObject event) {
		// Each check either throws on the first problem or enriches currentRow for the checks
		// after it; the list stops at the first exception.
		this.checkProd(event);
		this.checkWp(event);
		this.checkTp(event);
		this.checkIsRndWpType(event);
		this.checkRndWpType(event);
		this.checkRndWpNuDe(event);
		this.checkWrule(event);
		this.checkBatQcRndType(event);
		this.checkIsPsplFst(event);
		this.checkLbwpMaxMinDpart(event);
		
		this.checkWpparmData(event);
	}

	/**
	 * 工序信息校验
	 * @param event
	 */
	private void checkWpparmData(final UpdateRowEventObject event) {
		// Reads the operation's replenishment flags from bs_wp to decide whether a work rule may
		// be set on this parameter row.
		final DataRow currentRow = event.getCurrentRow();
		// 检查字段
		final DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_wp");
		in.setString("org_code", currentRow.getString("org_code"));
		in.setString("wp_code", currentRow.getString("wp_code"));

		in.setLong("check_type", 9L);
		DataRow dataRow = checkHelper.checkData(in);	
		// If any flag is blank on the bs_wp row, or the row has no wrule_code, nothing is checked.
		if (dataRow.notExistsOrIsEmpty("is_bat_qc")
				|| dataRow.notExistsOrIsEmpty("is_ngdeal_wp")
				|| dataRow.notExistsOrIsEmpty("is_tf_lb") 
				|| dataRow.notExistsOrIsEmpty("lbwp_dpart_type")
				|| currentRow.notExistsOrIsEmpty("wrule_code")) {
			// 补投相关信息或工艺规则未填值时不检查
			return;
		}
		String isBatQc = dataRow.getString("is_bat_qc");
		String isNgdealWp = dataRow.getString("is_ngdeal_wp");
		String isTfLb = dataRow.getString("is_tf_lb");
		int lbwpDpartType = dataRow.getInt("lbwp_dpart_type");
		
		
		// With all three flags "n" and lbwp_dpart_type 0 the operation never replenishes, and a
		// work rule is allowed.
		if ("n".equals(isBatQc)
				&& "n".equals(isNgdealWp)
				&& "n".equals(isTfLb) 
				&& 0 == lbwpDpartType) {
			// 工艺主数据中均不补投时，可以填写工艺规则
			return;
		}
		if (currentRow.notExistsOrIsEmpty("wrule_code")) {
			// 未填写工艺规则时不检查
			return;
		}
		// Each matching condition overwrites msg, so the last one wins. Example: is_bat_qc "y" and
		// lbwp_dpart_type 1 produce the lbwp_dpart_type message.
		String msg = null;
		if ("y".equals(isBatQc)) {
		     String	val = columnMapHelper.getColumnValueName("is_bat_qc", isBatQc);
			msg = messageHelper.getAsFormat("bs.msg.2595",
					new Object[] {messageHelper.getColumn("is_bat_qc"), val,
							messageHelper.getColumn("wrule_code") });
		}
		if ("y".equals(isNgdealWp)) {
			String	val = columnMapHelper.getColumnValueName("is_ngdeal_wp", isNgdealWp);
			msg = messageHelper.getAsFormat("bs.msg.2595",
					new Object[] {messageHelper.getColumn("is_ngdeal_wp"), val,
							messageHelper.getColumn("wrule_code") });
		}
		if ("y".equals(isTfLb)) {
			String	val = columnMapHelper.getColumnValueName("is_tf_lb", isTfLb);
			msg = messageHelper.getAsFormat("bs.msg.2595",
					new Object[] {messageHelper.getColumn("is_tf_lb"), val,
							messageHelper.getColumn("wrule_code") });
		}
		if (0 != lbwpDpartType) {
			String	val = columnMapHelper.getColumnValueName("lbwp_dpart_type", lbwpDpartType);
			msg = messageHelper.getAsFormat("bs.msg.2595",
					new Object[] {messageHelper.getColumn("lbwp_dpart_type"), val,
							messageHelper.getColumn("wrule_code") });
		}
		throw new BusinessException(msg);
	}

	
	/**
	 * 校验补投最大量/最小量 字段
	 * @param event
	 */
	private void checkLbwpMaxMinDpart(final UpdateRowEventObject event) {
		final DataRow currentRow = event.getCurrentRow();
		String wpCode = currentRow.getString("wp_code");
		
		// The check is skipped only when neither quantity column is present; if only one is
		// present, the other is read from the row as it stands.
		if (currentRow.notExists("lbwp_min_dpart") && currentRow.notExists("lbwp_max_dpart")) {
			return;
		}
		
		BigDecimal lbwpMinDpart = currentRow.getNumeric("lbwp_min_dpart");
		BigDecimal lbwpMaxDpart = currentRow.getNumeric("lbwp_max_dpart");
		
		final DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_wp");
		in.setString("org_code", currentRow.getString("org_code"));
		in.setString("wp_code", wpCode);
		in.setLong("check_type", 9L);
		DataRow dataRow = checkHelper.checkData(in);	
		
		// The quantity source value 2 is rejected here as well as in beforeUpdateRow, before the
		// bs_wp type is looked at.
		int trsc = currentRow.getInt("lbwp_dpart_dtsrc");
		if (2 == trsc) {
			String val = columnMapHelper.getColumnValueName("lbwp_dpart_dtsrc", trsc);
			throw new SystemException (messageHelper.getAsFormat(
					"common.column.map.value.error", new Object[] 
							{messageHelper.get("column.lbwp_dpart_dtsrc"), val}));
		}
		
		// If the operation's lbwp_dpart_type is anything other than 1, both quantities must equal
		// zero. Example: type 2 with lbwp_min_dpart 5 fails the first assertion.
		if (dataRow.getInt("lbwp_dpart_type" ) != 1) {
			//lbwp_dpart_type 补投分录判别 1 补投数量 2 补投比例 
			//  如果本字段的值是1时，前面两个字段可以填值， 如果是2表示是按比例补投，前面两个栏位就不填值
			String typeMsg = columnMapHelper.getColumnValueName("lbwp_dpart_type", dataRow.getInt("lbwp_dpart_type" ));
			BusinessAssertion.isTrue(NumberUtils.equal(BigDecimal.ZERO, lbwpMinDpart), messageHelper.getAsFormat("bs.msg.3602",
							new Object[] { wpCode, typeMsg, messageHelper.getColumn("lbwp_min_dpart")}));
			
			BusinessAssertion.isTrue(NumberUtils.equal(BigDecimal.ZERO, lbwpMaxDpart), messageHelper.getAsFormat("bs.msg.3602",
					new Object[] { wpCode, typeMsg, messageHelper.getColumn("lbwp_max_dpart")}));
		}
		
		// Any quantity source other than 0 also forces both quantities to zero, independent of the
		// operation type check above.
		if (currentRow.getInt("lbwp_dpart_dtsrc" )!= 0) {
			//lbwp_dpart_dtsrc 订单量来源:0-审核后数量, 1-目标投入量, 2-卡控数量
			String srcMsg = columnMapHelper.getColumnValueName("lbwp_dpart_dtsrc", currentRow.getInt("lbwp_dpart_dtsrc" ));
			BusinessAssertion.isTrue(NumberUtils.equal(BigDecimal.ZERO, lbwpMinDpart), messageHelper.getAsFormat("bs.msg.3603",
							new Object[] { srcMsg, messageHelper.getColumn("lbwp_min_dpart")}));
			
			BusinessAssertion.isTrue(NumberUtils.equal(BigDecimal.ZERO, lbwpMaxDpart), messageHelper.getAsFormat("bs.msg.3603",
					new Object[] { srcMsg, messageHelper.getColumn("lbwp_max_dpart")}));
			
		}
		
		//补投最大量、最小量均有值时，最小量不能大于最大量
		if (NumberUtils.equal(BigDecimal.ZERO, lbwpMinDpart) || NumberUtils.equal(BigDecimal.ZERO, lbwpMaxDpart)){
			return;
		}
		
		if (NumberUtils.greater(lbwpMinDpart, lbwpMaxDpart)) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0256",
					new Object[] { messageHelper.get("column.lbwp_min_dpart") + messageHelper.get("common.colon") +NumberUtils.toStr(lbwpMinDpart),
							messageHelper.get("column.lbwp_max_dpart") + messageHelper.get("common.colon") +NumberUtils.toStr(lbwpMaxDpart) }));
		}
	}

	/**
	 * 验证is_pspl_fst 字段
	 * @param event
	 */
	private void checkIsPsplFst(final UpdateRowEventObject event) {
		// 是否第一站点只能为y或n
		final DataRow currentRow = event.getCurrentRow();
		final String isPsplFst = currentRow.getString("is_pspl_fst"); // is_pspl_fst
		// The value is read first but is only validated when present and non-empty; anything other
		// than exactly "y" or "n", such as "Y", is rejected.
		if (currentRow.notExistsOrIsEmpty("is_pspl_fst")) {
			// 没有填值不检查
			return;
		}
		if(!"y".equals(isPsplFst) && !"n".equals(isPsplFst)) {
			throw new BusinessException(messageHelper.getAsFormat(
					"common.multi.column.undefined", new Object[] { checkHelper.getColumnNameAndValue(
							currentRow, new String[] { "is_pspl_fst" })}));
		}
	}

	/**
	 * 验证bat_qc_rnd_type 字段
  	 *  非批量判:系统自动随机的控制规则,1:排程系统;2:抽检系统
	 * @param event
	 */
	private void checkBatQcRndType(final UpdateRowEventObject event) {
		final DataRow currentRow = event.getCurrentRow();
		//bat_qc_rnd_type 非批量判:系统自动随机的控制规则,1:排程系统;2:抽检系统
		int batQcRndType = currentRow.getInt("bat_qc_rnd_type"  );
		// Only 1 and 2 are accepted. Value 1 needs no further checks, which is why the default of
		// 1 always passes.
		if(batQcRndType != 1 && batQcRndType != 2) {
			throw new BusinessException(messageHelper.getAsFormat(
					"common.multi.column.undefined", new Object[] { checkHelper.getColumnNameAndValue(
							currentRow, new String[] { "bat_qc_rnd_type" })}));
		}
		
		if (batQcRndType == 1) {
			return;
		}
		
		//获取is_bat_qc 值 当前工艺主数据中【批量判后补投】的值,=N则批量判取随机非批量
		String isBatQc = currentRow.getString("is_bat_qc");
		//获取随机工序类型
		int rndWpType = currentRow.getInt("rnd_wp_type");
		
		if ("n".equals(isBatQc)) {
			String isBatQc1 = columnMapHelper.getColumnValueName("is_bat_qc", "n");
			throw new BusinessException(messageHelper.getAsFormat(
					"common.column.stat.not.opt", new Object[] { messageHelper.get("column.is_bat_qc"), isBatQc1,
							messageHelper.get("column.bat_qc_rnd_type"),messageHelper.get("bs.msg.0808")}));
		}
		// With bat_qc_rnd_type 2, rnd_wp_type must be 1 or 2, because 0 and 100 are refused. The
		// default rnd_wp_type of 100 must therefore be changed whenever 2 is chosen.
		if (rndWpType == 0) {
			String rndWpType1 = columnMapHelper.getColumnValueName("rnd_wp_type", rndWpType);
			throw new BusinessException(messageHelper.getAsFormat(
					"common.column.stat.not.opt", new Object[] { messageHelper.get("column.rnd_wp_type"), rndWpType1,
							messageHelper.get("column.bat_qc_rnd_type"),messageHelper.get("bs.msg.0808")}));
		}
		if (rndWpType == 100) {
			String rndWpType1 = columnMapHelper.getColumnValueName("rnd_wp_type", rndWpType);
			throw new BusinessException(messageHelper.getAsFormat(
					"common.column.stat.not.opt", new Object[] { messageHelper.get("column.rnd_wp_type"), rndWpType1,
							messageHelper.get("column.bat_qc_rnd_type"),messageHelper.get("bs.msg.0808")}));
		}
		
		
		
	}

	private void checkWrule(final UpdateRowEventObject event) {
		final DataRow currentRow = event.getCurrentRow();
		// A work rule is optional; when it is given, it must resolve to a bs_wrule row of the same
		// org.
		if (currentRow.notExistsOrIsEmpty("wrule_code")) {
			return;
		}
		final DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_wrule");
		in.setObject("org_code", currentRow.getObject("org_code"));
		in.setObject("wrule_code", currentRow.getObject("wrule_code"));

		in.setLong("check_type", 9L);
		checkHelper.checkData(in);
	}

	/**
	 * 验证随机工序比例
	 * 
	 * @param event
	 */
	private void checkRndWpNuDe(final UpdateRowEventObject event) {
		final long rndWpNu;
		final long rndWpDe;
		final DataRow currentRow = event.getCurrentRow();
		rndWpNu = currentRow.getLong("rnd_wp_nu");
		rndWpDe = currentRow.getLong("rnd_wp_de");
		//分子、分母均为0时不检查
		if (0 == rndWpNu && rndWpNu == rndWpDe) {
			return;
		}
		if ( rndWpNu > rndWpDe) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0256",
					new Object[] { messageHelper.get("column.rnd_wp_nu") + messageHelper.get("common.colon") +rndWpNu,
											messageHelper.get("column.rnd_wp_de") + messageHelper.get("common.colon") +rndWpDe }));
		}
	}

	/**
	 * 验证随机工序
	 * 
	 * @param event
	 */
	private void checkRndWpType(final UpdateRowEventObject event) {
		final DataRow currentRow = event.getCurrentRow();
		final int rndWpType = currentRow.getInt("rnd_wp_type");// rnd_wp_type:
																// 随机工序类型
																// 1: app随机;
																// 2:Ha随机; 0:
																// nd(不随机);
																// 100:自定义
		if (rndWpType == 0 || rndWpType == 1 || rndWpType == 2 || rndWpType == 100) {
		} else {
			throw new BusinessException(messageHelper.getAsFormat(
					"common.multi.column.undefined", new Object[] { checkHelper.getColumnNameAndValue(
							currentRow, new String[] { "rnd_wp_type" })}));
		}

	}

	/**
	 * 验证is_rnd_wp_type
	 * 
	 * @param event
	 */
	private void checkIsRndWpType(final UpdateRowEventObject event) {
		final DataRow currentRow = event.getCurrentRow();
		final int isRndWp = currentRow.getInt("is_rnd_wp_type");// is_rnd_wp_type:
																// 0
																// :否,1:起始,
																// 2:结束

		if (isRndWp >= 0 && isRndWp <= 2) {
		} else {
			throw new BusinessException(messageHelper.getAsFormat(
					"common.multi.column.undefined", new Object[] { checkHelper.getColumnNameAndValue(
							currentRow, new String[] { "is_rnd_wp_type" })}));
		}

	}

	/**
	 * 校验tp验证
	 * 
	 * @param event
	 */
	private void checkTp(final UpdateRowEventObject event) {
		final DataRow currentRow = event.getCurrentRow();

		if (currentRow.notExistsOrIsEmpty("tp_code")) {
			// tp_code为空时，不校验
			return;
		}
		final DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_tp");
		in.setObject("org_code", currentRow.getObject("org_code"));
		in.setObject("tp_code", currentRow.getObject("tp_code"));

		in.setLong("check_type", 9L);

		DataRow dataRow = checkHelper.checkData(in);
		// 产品工序参数配置:tp_code所属阶段应与产品阶段一致
		if (!currentRow.getString("phase_code").equals(dataRow.getString("phase_code"))) {
			final String message = messageHelper.getAsFormat(
					"bs.msg.0372",
					new Object[] { 
							messageHelper.get("column.prod_code"),
							currentRow.getObject("prod_code"),
							messageHelper.get("column.phase_code"),
							currentRow.getString("phase_code"),
							messageHelper.get("column.tp_code"),
							dataRow.getObject("tp_code"),
							messageHelper.get("column.phase_code"),
							dataRow.getString("phase_code")
						});

			throw new BusinessException(message);
		}
	}

	/**
	 * wp_code 校验,并设置is_bat_qc
	 * 
	 * @param event
	 */
	private void checkWp(final UpdateRowEventObject event) {
		final DataRow currentRow = event.getCurrentRow();
		final DataRow in = new DataRowImpl();
		in.setString("model_code", "bs_wp");
		in.setString("org_code", currentRow.getString("org_code"));
		in.setString("wp_code", currentRow.getString("wp_code"));

		in.setLong("check_type", 9L);
		
		DataRow dataRow = checkHelper.checkData(in);	
		// 产品工序参数配置:工序所属阶段应与产品阶段一致
				if (!currentRow.getString("phase_code").equals(dataRow.getString("phase_code"))) {
					final String message = messageHelper.getAsFormat(
							"bs.msg.0372",
							new Object[] { 
									messageHelper.get("column.prod_code"),
									currentRow.getObject("prod_code"),
									messageHelper.get("column.phase_code"),
									currentRow.getString("phase_code"),
									messageHelper.get("column.wp_code"),
									dataRow.getObject("wp_code"),
									messageHelper.get("column.phase_code"),
									dataRow.getString("phase_code")
								});

					throw new BusinessException(message);
				}
		
		// Copies the operation's is_bat_qc onto the row; checkBatQcRndType reads it later.
		currentRow.setString("is_bat_qc", dataRow.getString("is_bat_qc"));
	}

	private void checkProd(final UpdateRowEventObject event) {
		final DataRow currentRow = event.getCurrentRow();
		final DataRow in = new DataRowImpl();
		in.setString("model_code", "vi_bs_prod");
		in.setString("org_code", currentRow.getString("org_code"));
		in.setString("prod_code", currentRow.getString("prod_code"));

		in.setLong("check_type", 9L);

		DataRow dataRow = checkHelper.checkData(in);
		// Rejects a product whose phase_code column is present but empty. The phase is then copied
		// onto the row for the later tp and operation phase checks.
		if (dataRow.existsAndIsEmpty("phase_code")) {
			// 产品阶段为空时报错
			throw new BusinessException(messageHelper.getAsFormat(
					"common.column.stat.not.opt",
					new Object[] { messageHelper.get("column.prod_code"),
							dataRow.getObject("prod_code"),
							messageHelper.get("column.phase_code"),
							dataRow.getString("phase_code") }));
		}
		currentRow.setString("phase_code", dataRow.getString("phase_code"));
	}

	/**
	 * 产品工序参数配置编码 添加
	 * 
	 * @param event
	 */
	private void addProdWpparmCode(final UpdateRowEventObject event) {
		DataRow params = new DataRowImpl();
		params.setString("org_code", event.getCurrentRow().getString("org_code"));
		params.setString("dn_rule_code", "bs_prod_wpparm_code");
		// The code is generated from the org and the bs_prod_wpparm_code numbering rule before any
		// validation runs, so it is assigned even if a later check throws.
		event.getCurrentRow().setString("prod_wpparm_code", bsService.createCode(params));
	}

	/**
	 * 多字段联合唯一性校验
	 * 
	 * @param event
	 */
	private void checkDataUniquenes(final UpdateRowEventObject event) {
		this.disposeBsWpparmUniquenes(event);
		
		
	}
	/**
	 * 产品工序参数配置唯一校验
	 * @param event
	 */
	private void disposeBsWpparmUniquenes(final UpdateRowEventObject event) {
		
		final DataRow currentRow = event.getCurrentRow();

		final String sqlTpCodeNull = "select global_id from bs_wpparm where org_code=:org_code and prod_code=:prod_code and tp_code is null and wp_code=:wp_code";
		final String sql = "select count(1) qty from bs_wpparm where org_code=:org_code and prod_code=:prod_code and tp_code =:tp_code and wp_code=:wp_code";
		
		DataRow temp = new DataRowImpl();

		if ("insert".equals(event.getUpdateType())) {
			// On insert the key columns are copied straight from the new row; tp_code is copied
			// only when non-empty, so an absent tp_code selects the null-tp query below.
			temp.addAll(currentRow, new String[] { "org_code","prod_code","wp_code" });
			if (currentRow.existsAndNotEmpty("tp_code")) {
				temp.addAll(currentRow, new String[] { "tp_code" });
			}
		} else {
			// On update, unsent key columns fall back to their old values, so a partial update is
			// still checked against the full key.
			String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
			String prodCode = DataRowUtils.getStringOrOld(currentRow, "prod_code");
			String wpCode = DataRowUtils.getStringOrOld(currentRow, "wp_code");
			temp.setString("org_code", orgCode);
			temp.setString("prod_code", prodCode);
			temp.setString("wp_code", wpCode);
			if (currentRow.existsAndNotEmpty("tp_code") || currentRow.existsAndNotEmpty("old_tp_code")) {
				String tpCode = DataRowUtils.getStringOrOld(currentRow, "tp_code");
				temp.setString("tp_code", tpCode);
			}
		}

		if ("insert".equals(event.getUpdateType())) {
			if (temp.existsAndNotEmpty("tp_code")) {
				DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
				// Before saving, any existing match is a conflict, so the threshold is 0 here,
				// compared with 1 in the after-save check.
				if (dataRow.getLong("qty") > 0) {
					throw new BusinessException(messageHelper.getAsFormat(
							"common.record.multi.column.exists",
							new Object[] { checkHelper.getColumnNameAndValue(temp, new String[] {
									"org_code", "prod_code","tp_code","wp_code" }) }));
					
				}
			} else {
				temp.setString("tp_code", "");
				// This query returns global_id rows instead of a count, so the number of returned
				// rows is what decides the conflict.
				DataTable dts = masterDaoHelper.select(sqlTpCodeNull, temp);
				if (dts.size() > 0) {
					throw new BusinessException(messageHelper.getAsFormat(
							"common.record.multi.column.exists",
							new Object[] { checkHelper.getColumnNameAndValue(temp, new String[] {
									"org_code", "prod_code","tp_code","wp_code" }) }));
					
				}
			}
		} else {
				// On update the count query runs only when tp_code itself is present and non-empty
				// on the submitted row; other updates rely on the after-save check.
				if(currentRow.existsAndNotEmpty("tp_code")) {
					DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
					if (dataRow.getLong("qty") > 0) {
						throw new BusinessException(messageHelper.getAsFormat(
								"common.record.multi.column.exists",
								new Object[] { checkHelper.getColumnNameAndValue(temp, new String[] {
										"org_code", "prod_code","tp_code","wp_code" }) }));
						
					}
				}
		}
	
		
	}
	/**
	 * 获取工艺结构信息
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/getStruInfo", method = RequestMethod.POST)
	public DataRow getMoGeneralData(@RequestBody final Params params) {
		// The request parameters are checked by the framework helper with type 3 before being
		// passed on to the tp structure query in BsService.
		checkHelper.checkParams(params, "check_type", 3L);
		return bsService.frmShowBsTpStru(params);
	}

}
