/*
 * Maintains sample records (mes_sample) together with their applicability ranges
 * (mes_sample_range), each range tying a sample to a product and a work procedure within the
 * sample's org. The constructor builds the read queries and registers the child model and the
 * verification rules. The model's hooks compare the event's model against this instance or the
 * registered child to tell master rows from range rows. Master inserts are range-checked on their
 * counters, and master updates are refused when used_stat is 2. Range rows have their procedure
 * checked on save, and on import their product and procedure are looked up and their display
 * columns filled in.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbCommonService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.mes.wpmanage.MesBatQcWpScanService;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel("mes/mesSample")
public class MesSampleModel extends MasterDataModel {
	@Autowired
	private MesMoLbCommonService mesMoLbCommonService;
	@Autowired
	private BsLabelPrintService bsLabelPrintService;
	@Autowired
	private MesBatQcWpScanService mesBatQcWpScanService;
	@Autowired
	private MesMoLbService mesMoLbService;

	public MesSampleModel() {
		setModelCode("mes_sample");
		// The left joins add the org name and the creator and updater names without dropping
		// sample rows that have no match in those tables.
		setBaseSelectSql("select mes_sample.*,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from mes_sample\n" +
				"left join ims_org on mes_sample.org_code = ims_org.org_code\n" +
				"left join vi_created_name on mes_sample.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on mes_sample.updated_by=vi_updated_name.user_code\n");
		// 组织编码
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
		// 使用状态
		setUpdateWhereColumns("used_stat");
		// 样本被检验数据作为外键引用就不允许删除
		DeleteReferenceVerificationRule refRule = new DeleteReferenceVerificationRule("mes_mo_sample_qc");
		addVerificationRule(refRule);
		// ---------------------------------子表-----------------------------------------------
		// 样本适用范围
		SubDataModel mesSampleRangeModel = new SubDataModel("mes_sample_range");
		// The named parameters :org_code and :sample_code limit this query to the range rows of
		// one parent sample, and the joins add product, procedure, org and user display columns.
		String sql = "select a.*,b.prod_name,b.prod_desc,b.prod_model,b.phase_code,c.wp_name,\n" +
				"io.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from mes_sample_range a\n" +
				"left join vi_bs_prod b on a.org_code=b.org_code and a.prod_code = b.prod_code\n" +
				"left join bs_wp c on a.org_code = c.org_code and a.wp_code =c.wp_code \n" +
				"left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
				"left join ims_org io on io.org_code = a.org_code \n" +
				"where a.org_code =:org_code and a.sample_code = :sample_code ";
		mesSampleRangeModel.setBaseSelectSql(sql);
		// 使用阶段
		mesSampleRangeModel.setUpdateWhereColumns("phase_code");
		// 产品编码
		mesSampleRangeModel.addVerificationRule(new UpdateRelationVerificationRule("prod_code", "vi_bs_prod", CoreUtils.bitOr(9L)));
		// 工序编码
		mesSampleRangeModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp", CoreUtils.bitOr(9L)));
		// Once registered, the child can be found with getModel("mes_sample_range"), and each hook
		// below uses that to pick out range-row events.
		add(mesSampleRangeModel);
	}
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		if(event.getModel() == this){
			if("insert".equals(event.getUpdateType())) {
				DataRow currentRow = event.getCurrentRow();
				// An insert needs max_use_times strictly above used_times: max 5 with used 5 is
				// rejected, while max 5 with used 3 passes on to the next checks.
				if (currentRow.getInt("max_use_times") <= currentRow.getInt("used_times")){
					String mess = messageHelper.get("column.max_use_times") + messageHelper.get("common.colon") + currentRow.getInt("max_use_times");
					throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.2", mess, currentRow.getInt("used_times"), DbConstants.INT_MAX_VALUE));
				}else if (currentRow.getInt("used_times") < 0){
					String mess = messageHelper.get("column.used_times") + messageHelper.get("common.colon") + currentRow.getInt("used_times");
					throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.3", mess, new BigDecimal(0), currentRow.getInt("max_use_times")));
				}else if (currentRow.getInt("ng_times") >= currentRow.getInt("max_use_times") || currentRow.getInt("ng_times") < 0){
					String mess = messageHelper.get("column.ng_times") + messageHelper.get("common.colon") + currentRow.getInt("ng_times");
					throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.3", mess, new BigDecimal(0), currentRow.getInt("max_use_times")));
				}
			}else if("update".equals(event.getUpdateType())){
				DataRow currentRow = event.getCurrentRow();
				int usedStat = DataRowUtils.getIntOrOld(currentRow, "used_stat");
				// sample_code and used_stat are gathered here only to build the error message when
				// the status blocks the update.
				DataRow params = DataRowImpl.create();
				params.setObject("sample_code", DataRowUtils.getStringOrOld(currentRow, "sample_code"));
				params.setObject("used_stat", DataRowUtils.getIntOrOld(currentRow, "used_stat"));
				// 报废状态不允许操作
				if (2 == usedStat){
					throw new BusinessException(checkHelper.getColumnStatNotOptMsg(params, "sample_code", "used_stat"));
				}
			}
		}
		// This check runs for every update type on range rows, because unlike the master branch it
		// does not test for insert or update.
		if (event.getModel() == getModel("mes_sample_range")) {
			DataRow currentRow = event.getCurrentRow();
			DataRow parentRow = event.getParentRow();
			DataRow params = DataRowImpl.create();
			// Rows that carry an _import_type_ column skip the procedure check here.
			if(currentRow.notExists("_import_type_")){
				// 工序
				params.setLong("check_type", 8847881L);
				params.setString("model_code", "bs_wp");
				params.setString("wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));
				// The org comes from the parent sample row, because a range row is always checked
				// within its sample's org.
				params.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
				params.setString("phase_code", DataRowUtils.getStringOrOld(currentRow, "phase_code"));
				checkHelper.checkData(params);
			}
		}
	}
	@Override
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		if (event.getModel() == getModel("mes_sample_range")) {
			DataRow currentRow = event.getCurrentRow();
			// 主键判空
			checkHelper.checkDataRow(currentRow, new String[] { "wp_code", "prod_code" }, 33554435L);
			DataRow parentRow = event.getParentRow();
			DataRow params = DataRowImpl.create();
			// 产品
			params.setLong("check_type", 9L);
			params.setString("model_code", "vi_bs_prod");
			params.setString("prod_code", currentRow.getString("prod_code"));
			params.setString("org_code", parentRow.getString("org_code"));
			// checkData returns the matched product row. Its name, description, model and phase
			// are copied into the imported row, and that copied phase_code then constrains the
			// procedure lookup below.
			DataRow viVsProd = checkHelper.checkData(params);
			currentRow.setObject("prod_name", viVsProd.getObject("prod_name"));
			currentRow.setObject("prod_desc", viVsProd.getObject("prod_desc"));
			currentRow.setObject("prod_model", viVsProd.getObject("prod_model"));
			currentRow.setObject("phase_code", viVsProd.getObject("phase_code"));
			// Clearing stops the product keys from carrying over into the procedure lookup.
			params.clear();
			// 工序
			params.setLong("check_type", 8847881L);
			params.setString("model_code", "bs_wp");
			params.setString("wp_code", currentRow.getString("wp_code"));
			params.setString("org_code", parentRow.getString("org_code"));
			params.setString("phase_code", currentRow.getString("phase_code"));
			DataRow bsWp = checkHelper.checkData(params);
			currentRow.setObject("wp_name", bsWp.getObject("wp_name"));
		}
		// The generic row check runs for every model, not only ranges, after any lookups have
		// filled the row; the event is then marked as applied.
		checkVirtualImportRow(event);
		event.setApplied(true);
	}
	@Override
	protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
		if (model == getModel("mes_sample_range")) {
			DataRow currentRow = dataRow;
			// 主键非空验证
			checkHelper.checkDataRow(currentRow, new String[] { "org_code", "sample_code", "wp_code", "prod_code" }, 3L);
			// 存在性验证
			checkHelper.checkData("mes_sample", currentRow, 1L);
			DataRow params = DataRowImpl.create();
			// 产品
			params.setLong("check_type", 33554441L);
			params.setString("model_code", "vi_bs_prod");
			params.setString("prod_code", currentRow.getString("prod_code"));
			params.setString("org_code", currentRow.getString("org_code"));
			DataRow viVsProd = checkHelper.checkData(params);
			params.clear();
			// phase_code is set after the clear and is taken from the looked-up product rather
			// than from the row, so the procedure must match the product's phase.
			params.setObject("phase_code", viVsProd.getObject("phase_code"));
			// 工序
			params.setLong("check_type", 8847881L);
			params.setString("model_code", "bs_wp");
			params.setString("wp_code", currentRow.getString("wp_code"));
			params.setString("org_code", currentRow.getString("org_code"));
			checkHelper.checkData(params);
		}
	}
}
