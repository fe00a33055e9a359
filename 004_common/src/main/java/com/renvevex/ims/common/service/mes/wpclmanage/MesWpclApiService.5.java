package com.renvevex.ims.common.service.mes.wpclmanage;

import com.renvevex.ims.common.service.mes.wpmanage.MesAccWpScanService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.common.service.mes.wpmanage.MesQcWpScanService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.ApiComponent;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * API behaviors for work ticket scanning. Each method reads the work ticket context from the
 * behavior params, checks or changes it, and records input, output, show_info and the context on
 * the behavior row matching behavior_seq.
 */
@ApiComponent
public class MesWpclApiService extends BaseService {

	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	@Autowired
	private MesLbScanCheckService mesLbScanCheckService;
	
	@Autowired
	private MesQcWpScanService mesQcWpScanService;
	
	@Autowired
	private MesAccWpScanService mesAccWpScanService;
	
	/**
	 * 取样
	 */
	public DataRow sampleQc(final DataRow inParams) {
		this.checkParams(inParams, "lb_code");
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
		
		final String lbCode = inParams.getString(this.getScanValueKey());
		
		final DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
		
		// checkSampleQC reads the label from cur_lbs, so when no list is loaded yet a one-row list
		// holding just the scanned label is seeded for it.
		if(mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			final DataTable outCurLbs = new DataTable();
			outCurLbs.add((DataRowImpl) new DataRowImpl().setObject("lb_code", lbCode));
			mesWpContext.setObject("cur_lbs", outCurLbs);
		}
		
		final DataRow dsSample = mesLbScanCheckService.checkSampleQC(mesWpContext);
		
		if(dsSample != null) {
			// wp_rs defaults to 1 only when missing; an existing value is kept and saved as is.
			if(mesWpContext.notExistsOrIsEmpty("wp_rs")) {
				mesWpContext.setObject("wp_rs", 1);
			}
			// The sample record is saved inside a master transaction wrapper, and only when
			// checkSampleQC returned a row.
			checkHelper.doMasterTransactionWrapper(() -> {
				return mesQcWpScanService.saveSampleQC(mesWpContext, dsSample);
			});
		
			// The behavior row is updated or added only when the caller sent behavior_seq;
			// otherwise only the original behavior params are returned.
			if(inParams.existsAndNotEmpty("behavior_seq")) {
				final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
				// Matches the behavior row by behavior_seq. When none matches, a new row with
				// input, output and show_info is appended, so later steps find it by the same seq.
				DataRowImpl dataRow = behaviorParam.stream().filter(row7 -> {
					final long behaviorSeq = row7.getLong("behavior_seq");
					return behaviorSeq == inParams.getLong("behavior_seq");
				}).findFirst().orElse(null);
				if(dataRow != null) {
					dataRow.setObject("input", lbCode);
					// is_break y marks this behavior row as breaking the flow after sampling.
					dataRow.setObject("is_break", "y");
					// An existing row is expected to carry show_info already; only lb_code is
					// written into it.
					final DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
					showInfo.setObject("lb_code", lbCode);
				}else {
					dataRow = new DataRowImpl();
					dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
					dataRow.setString("input", lbCode);
					final DataRow output = DataRowImpl.create();
					dataRow.setObject("output", new Params(output));
					dataRow.setString("is_break", "y");
					final DataRow showInfo = DataRowImpl.create();
					showInfo.setString("lb_code", lbCode);
					dataRow.setObject("show_info", new Params(showInfo));
					behaviorParam.add(dataRow);
				}
				result.setObject(this.getBehaviorParamsKey(), behaviorParam);
			}
		}
		// Runs on every path that gets here, so cur_lbs is cleared even when it was already in the
		// context before this call, not only when it was seeded above.
		mesWpContext.remove("cur_lbs");
		return result;
	}
	

	
	/**
	 * 检验通过
	 */
	public DataRow wrulePassQc(final DataRow inParams) {
		this.checkParams(inParams, null);
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
		
		final DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
		
		if(mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", messageHelper.getColumn("lb_code")));
		}
		
		// passQc needs the loaded label info; without it the step cannot continue.
		if(mesWpContext.notExistsOrIsEmpty("lb_info")) {
		// 标签信息丢失，不能继续往下执行，请重新输入后重试!
			throw new BusinessException(messageHelper.get("bs.msg.2670"));
		}
		final DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
		
		// passQc's result is kept on the context as final_rs so later steps can read it.
		final int finalRs = mesQcWpScanService.passQc(mesWpContext, lbInfo);
		mesWpContext.setObject("final_rs", finalRs);
		// The write-back only happens when lb_info has lbwp_cur_wvalue; every cur_lbs row with the
		// same lb_code gets the value and final_rs, not just the first.
		if(lbInfo.existsAndNotEmpty("lbwp_cur_wvalue")) {
			final DataTable curLbs = mesWpContext.getObject("cur_lbs", DataTable.class);
			for(DataRow dataRow: curLbs.getRows()) {
				if(dataRow.getString("lb_code").equals(lbInfo.getString("lb_code"))) {
					dataRow.setObject("lbwp_cur_wvalue", lbInfo.getObject("lbwp_cur_wvalue"));
					dataRow.setObject("final_rs", finalRs);
				}
			}
		}
		
		// 收集信息到context
		final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> {
			final long behaviorSeq = rowP.getLong("behavior_seq");
			return behaviorSeq == inParams.getLong("behavior_seq");
		}).findFirst().orElse(null);
		if(dataRow != null) {
			// The whole context is stored on the behavior row as Params so the next behavior can
			// read it back.
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		}else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			final DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			final DataRow showInfo = new DataRowImpl();
			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));
			behaviorParam.add(dataRow);
		}
		
		return result;
	}
	

	
	/**
	 * 确认流转结果
	 */
	public DataRow cfmWpRs(final DataRow inParams) {
		this.checkParams(inParams, null);
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
		
		final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> {
			final long behaviorSeq = rowP.getLong("behavior_seq");
			return behaviorSeq == inParams.getLong("behavior_seq");
		}).findFirst().orElse(null);
		// Confirming always writes 1 to both wp_rs and final_rs in output and shows the display
		// name of wp_rs 1. The work ticket context itself is not changed here.
		if(dataRow != null) {
			final DataRow output = dataRow.getObject("output", DataRow.class);
			output.setObject("wp_rs", 1);
			output.setObject("final_rs", 1);
			dataRow.setObject("output", new Params(output));
			final DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
			showInfo.setObject("wp_rs", columnMapHelper.getColumnValueName("wp_rs", 1));
			dataRow.setObject("show_info", new Params(showInfo));
		}else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			final DataRow output = new DataRowImpl();
			output.setObject("wp_rs", 1);
			output.setObject("final_rs", 1);
			dataRow.setObject("output", new Params(output));
			final DataRow showInfo = new DataRowImpl();
			showInfo.setObject("wp_rs", columnMapHelper.getColumnValueName("wp_rs", 1));
			dataRow.setObject("show_info", new Params(showInfo));
			behaviorParam.add(dataRow);
		}
		return result;
	}
	
    /**
	 * 校验流转结果已确认
	 */
	public DataRow checkWpRs(final DataRow inParams) {
		this.checkParams(inParams, null);
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
		
		final DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
		mesWpContext.setObject("wp_type", 2);
		
		// Passes when wp_rs is exactly 1 or lbwp_qcs is filled; either one is enough. wp_type is
		// set to 2 before this check, so it stays on the context even when the check throws.
		if((mesWpContext.notExistsOrIsEmpty("wp_rs") || mesWpContext.getInt("wp_rs") != 1)
		   && mesWpContext.notExistsOrIsEmpty("lbwp_qcs")) {
			// 工票结果未确认，请先确认工票结果后重试!
			throw new BusinessException(messageHelper.get("bs.msg.3759"));
		}
		
		// 收集信息到context
		final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> {
			final long behaviorSeq = rowP.getLong("behavior_seq");
			return behaviorSeq == inParams.getLong("behavior_seq");
		}).findFirst().orElse(null);
		if(dataRow != null) {
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		}else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			final DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			final DataRow showInfo = new DataRowImpl();
			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));
			behaviorParam.add(dataRow);
		}
		
		return result;
	}
	
	/**
	 * 验证传递标签
	 */
	public DataRow checkTfLb(final DataRow inParams) {
		this.checkParams(inParams, "bs_tflb_code");
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
		
		// The label code is read from avalue.
		final String tfLbCode = inParams.getString("avalue");
		
		final DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
		
		if(mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
		// 当前标签信息未加载，请重新输入标签或工票条码重试!
			throw new BusinessException(messageHelper.get("bs.msg.2675"));
		}
		
		// Transfer checks need the loaded work ticket info as well as the current labels.
		if(mesWpContext.notExistsOrIsEmpty("wp_info")) {
			// 工票信息丢失，请重新输入工票重试
			throw new BusinessException(messageHelper.get("bs.msg.2681"));
		}

		final boolean lbCode = mesWpContext.getObject("cur_lbs", DataTable.class).stream().anyMatch(row8 -> {
			return row8.getString("lb_code").equals(tfLbCode);
		});
		// A label already among the current labels is not added to new_lbs, but checkTransLbs
		// below still runs for it.
		if(!lbCode) {
			if(mesWpContext.existsAndNotEmpty("new_lbs")) {
				final DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
				// The same transfer label may be entered only once; a second scan of a code
				// already in new_lbs is rejected.
				final boolean match = newLbs.stream().anyMatch(row8 -> {
					return row8.getString("lb_code").equals(tfLbCode);
				});
				if(match) {
				// 记录 %1 已存在,但存在多个相同列数据!
					final String mess = messageHelper.getColumn("bs_tflb_code") + messageHelper.get("common.colon")
							+ tfLbCode;
					throw new BusinessException(messageHelper.getAsFormat("common.record.multi.column.exists", mess));
				}
			}
			DataTable dataTable = new DataTable();
			if(mesWpContext.existsAndNotEmpty("new_lbs")) {
				dataTable = mesWpContext.getObject("new_lbs", DataTable.class);
			}
			dataTable.add((DataRowImpl) DataRowImpl.create().setObject("lb_code", tfLbCode));
			mesWpContext.setObject("new_lbs", dataTable);
		}
		// wp_type is set to 3 right before checkTransLbs, which receives the whole context.
		mesWpContext.setObject("wp_type", 3);
		mesLbScanCheckService.checkTransLbs(mesWpContext);
		
		// 收集信息到context
		final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> {
			final long behaviorSeq = rowP.getLong("behavior_seq");
			return behaviorSeq == inParams.getLong("behavior_seq");
		}).findFirst().orElse(null);
		if(dataRow != null) {
			final DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
			showInfo.setObject("bs_tflb_code", tfLbCode);
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		}else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			final DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			final DataRow showInfo = new DataRowImpl();
			showInfo.setObject("bs_tflb_code", tfLbCode);
			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));
			behaviorParam.add(dataRow);
		}
		
		return result;
	}
	
	/**
	 * 验证传递标签数量相等
	 */
	public DataRow checkTfLbCmp(final DataRow inParams) {
		this.checkParams(inParams, null);
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));

		final DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
		
		if(mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			// 当前标签信息未加载，请重新输入标签或工票条码重试!
			throw new BusinessException(messageHelper.get("bs.msg.2675"));
		}

		if(mesWpContext.notExistsOrIsEmpty("wp_info")) {
			// 工票信息丢失，请重新输入工票重试
			throw new BusinessException(messageHelper.get("bs.msg.2681"));
		}
		// Both totals start at zero, so with no new_lbs the check passes and the two are equal,
		// which counts as complete and jumps to the next behavior.
		BigDecimal newLbQty = BigDecimal.ZERO;
		BigDecimal lbQty = BigDecimal.ZERO;
		if(mesWpContext.existsAndNotEmpty("new_lbs")) {
			final DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
			// Sums init_lb_qty over all transfer labels, e.g. 40 + 60 = 100. Against an lb_qty of
			// 100 the step is complete; 90 keeps the step open with is_break y; 110 fails the
			// assertion below.
			newLbQty = newLbs.stream().map(o -> o.getNumeric("init_lb_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
			// lb_info is read only when new_lbs is present.
			final DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
			lbQty = lbInfo.getNumeric("lb_qty");
		}
		// 传递后的所有数量不能大于原标签数量!<br/>传递后标签数量:%1<br/>原标签数量:%2
		BusinessAssertion.isFalse(NumberUtils.greater(newLbQty, lbQty), messageHelper.getAsFormat("bs.msg.2682", newLbQty, lbQty));
		
		// 更新行
		if(inParams.existsAndNotEmpty("behavior_seq")) {
			final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);		
			DataRowImpl dataRow = behaviorParam.stream().filter(row7 -> {
				final long behaviorSeq = row7.getLong("behavior_seq");
				return behaviorSeq == inParams.getLong("behavior_seq");
			}).findFirst().orElse(null);
			if(dataRow != null) {
				// Equal totals let the flow go on without a break and jump to the next behavior; a
				// smaller total keeps the step open.
				if(NumberUtils.equal(newLbQty, lbQty)) {
					dataRow.setObject("is_break", "n");
					dataRow.setObject("jump_next", "y");
				}else {
					dataRow.setObject("is_break", "y");
				}
			}else {
				dataRow = new DataRowImpl();
				dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
				dataRow.setString("input", inParams.getString("avalue"));
				final DataRow output = new DataRowImpl();
				dataRow.setObject("output", new Params(output));
				final DataRow showInfo = new DataRowImpl();
				dataRow.setObject("show_info", new Params(showInfo));
				if(NumberUtils.equal(newLbQty, lbQty)) {
					dataRow.setObject("is_break", "n");
					dataRow.setObject("jump_next", "y");
				}else {
					dataRow.setObject("is_break", "y");
				}
				behaviorParam.add(dataRow);
			}	
		}
		return result;
	}
	
    /**
	 * 创建转工票标签
	 */
	public DataRow createTfLb(final DataRow inParams) {
		this.checkParams(inParams, null);
		
		final DataRow result = DataRowImpl.create();
		result.setObject(this.getBehaviorParamsKey(), inParams.getObject(this.getBehaviorParamsKey()));
		
		final DataRow mesWpContext = this.getMesWpContextForBehaviorParam(inParams);
		
		if(mesWpContext.notExistsOrIsEmpty("cur_lbs")) {
			// 当前标签信息未加载，请重新输入标签或工票条码重试!
			throw new BusinessException(messageHelper.get("bs.msg.2675"));
		}
		
		if(mesWpContext.notExistsOrIsEmpty("wp_info")) {
			// 工票信息丢失，请重新输入工票重试
			throw new BusinessException(messageHelper.get("bs.msg.2681"));
		}
		
		// 新工票编号、标签类型有效性校验、转工票标签种类不为空校验
		final DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
		// Both quantities fall back to zero when wp_info has no lb_stdqty or the context has no
		// lb_info, and those zeros are passed to lbCreate as they are.
		BigDecimal lbStdQty = BigDecimal.ZERO;
		BigDecimal lbQty = BigDecimal.ZERO;
		if(wpInfo.existsAndNotEmpty("lb_stdqty")) {
			lbStdQty = wpInfo.getNumeric("lb_stdqty");
		}
		
		if(mesWpContext.existsAndNotEmpty("lb_info")) {
			final DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
			lbQty = lbInfo.getNumeric("lb_qty");
		}
		
		// Any non-empty new_lbs means a transfer was already made, whether by scanning or by an
		// earlier run of this method; the message names only the first label.
		if(mesWpContext.existsAndNotEmpty("new_lbs")) {
			final DataTable newLbs = mesWpContext.getObject("new_lbs", DataTable.class);
			// 标签%1已执行传递，不可再重复传递，请重新输入!
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2672", newLbs.get(0).getString("lb_code")));
		}
		
		// A template row must exist for this org, mo and the work ticket's new_lbtype_code with a
		// non-null label_temp_code, or creation stops here.
		final String sql = "select wp_code,new_lbtype_code,label_temp_code \n" + 
				"from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code and new_lbtype_code=:lbtype_code and label_temp_code is not null";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", mesWpContext.getObject("org_code"));
		p.setObject("mo_code", mesWpContext.getObject("mo_code"));
		p.setObject("lbtype_code", wpInfo.getObject("new_lbtype_code"));
		final Boolean hasData = masterDaoHelper.hasData(sql, p);
		// 转工票标签：
		// 标签种类%1：不存在模板数据!
		BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("mes.msg.1873", wpInfo.getString("new_lbtype_code")));
		
		// 组装标签转换参数
		final DataRow temp = DataRowImpl.create();
		temp.setObject("org_code", mesWpContext.getObject("org_code"));
		temp.setObject("mo_code", mesWpContext.getObject("mo_code"));
		temp.setObject("wp_code", mesWpContext.getObject("wp_code"));
		temp.setObject("trans_total", lbQty);
		temp.setObject("lb_stdqty", lbStdQty);
		temp.setObject("lbtype_code", wpInfo.getObject("new_lbtype_code"));
		// diy_type 2 and is_check_qty n are passed to lbCreate unchanged; trans_total is the
		// source label quantity.
		temp.setObject("diy_type", 2);
		temp.setObject("is_check_qty", "n");
		
		final DataRow newTfLbs = mesAccWpScanService.lbCreate(temp);
		
		// 更新 mes_wp_context
		final List<String> dsNewLb = newTfLbs.getObject("new_tf_lbs", List.class);
		DataTable dataTable = new DataTable();
		for(String newLb: dsNewLb) {
			DataRowImpl dataRow = new DataRowImpl();
			dataRow.setObject("lb_code", newLb);
			dataTable.add(dataRow);
		}
		// Replaces new_lbs with exactly the labels lbCreate returned, one row per code.
		mesWpContext.setObject("new_lbs", dataTable);
		
		// 收集信息到context
		final DataTable behaviorParam = inParams.getObject(this.getBehaviorParamsKey(), DataTable.class);
		DataRowImpl dataRow = behaviorParam.stream().filter(rowP -> {
			final long behaviorSeq = rowP.getLong("behavior_seq");
			return behaviorSeq == inParams.getLong("behavior_seq");
		}).findFirst().orElse(null);
		if(dataRow != null) {
			final DataRow showInfo = dataRow.getObject("show_info", DataRow.class);
			// Codes are joined with "、", e.g. A1 and A2 show as "A1、A2".
			showInfo.setObject("bs_tflb_code", String.join("、", dsNewLb));
			dataRow.setObject("meswp_context", new Params(mesWpContext));
		}else {
			dataRow = new DataRowImpl();
			dataRow.setObject("behavior_seq", inParams.getObject("behavior_seq"));
			dataRow.setString("input", inParams.getString("avalue"));
			final DataRow output = new DataRowImpl();
			dataRow.setObject("output", new Params(output));
			final DataRow showInfo = new DataRowImpl();
			showInfo.setObject("bs_tflb_code", String.join("、", dsNewLb));
			dataRow.setObject("show_info", new Params(showInfo));
			dataRow.setObject("meswp_context", new Params(mesWpContext));
			behaviorParam.add(dataRow);
		}
		
		return result;
	}
}
