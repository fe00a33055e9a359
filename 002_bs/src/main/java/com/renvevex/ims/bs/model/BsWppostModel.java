/*
 * Defines the master model for bs_wppost rows, each keyed by organisation, product, BOM version,
 * side and product line, and a child bs_wppost_dt model of stations and posts listed under the
 * master's wp_mrmlps_code. Master inserts get a generated wp_mrmlps_code and are checked against
 * the product's phase type and BOM-version setting, and the key combination must be unique. Child
 * rows carry no parent key, so import finds the parent by querying bs_wppost with the row's key
 * columns and then numbers the row after the parent's highest seq. Child writes also look up
 * station, post and GOP and copy their display columns into the row.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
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
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
* BOM维护建模。
*/
@DataModel("bs/bsWppost")
public class BsWppostModel extends MasterDataModel {
	/**
	 * Compile-time int constants, so they can be used as switch case labels in uniqueWpmtrl and in
	 * the phase_type comparison in beforeUpdateRow.
	 */
	private final int ZERO=0;
	private final int ONE=1;
	private final int TWO=2;
	private final int THREE=3;
    /**
     * Used only in beforeUpdateRow to generate the wp_mrmlps_code of a new master row from the
     * BS_WP_MRMLPS_CODE numbering rule.
     */
    @Autowired
    private BsService bsService;

	public BsWppostModel() {
		// The constructor configures both models: base queries, update keys, defaults, relation
		// checks and the child's sequence column; the child model is registered last with add().
		setModelCode("bs_wppost");
		// Every join is left, so a master row still lists when its organisation, product, product
		// line or phase is absent; product, product line and phase joins also match on org_code so
		// codes from other organisations are not mixed in.
		setBaseSelectSql(
			    "select bs_wppost.*,\n"
			        + "bs_wppost.bom_ver sku_type_value,\n"
					+ "ims_org.org_name,\n"						//组织名
			        + "vi_bs_prod.prod_model,\n"				//产品型号
			        + "vi_bs_prod.prod_name,\n"				//产品名称
			        + "vi_bs_prod.prod_desc,\n"				//产品描述
			        + "vi_bs_prod.mtrl_ptype,\n"				//物料型别
			        + "vi_bs_prod.phase_code,\n"				//技术世代
			        + "vi_bs_prod.is_bomver_ctrl,\n"			//SKU级BOM版本管控
			        + "bs_phase.phase_type,\n"				//世代分类
			        + "bs_tp.tp_name,\n"						//产品线
			        + "vi_created_name.created_name,\n"		//创建者
			        + "vi_updated_name.updated_name\n"		//更新者
			        + "from bs_wppost\n"
					+ "left join ims_org on bs_wppost.org_code = ims_org.org_code\n"
					+ "left join vi_bs_prod on bs_wppost.prod_code = vi_bs_prod.prod_code\n"
			        + "and bs_wppost.org_code = vi_bs_prod.org_code\n"
			        + "left join bs_tp on bs_wppost.tp_code = bs_tp.tp_code\n"
			        + "and bs_wppost.org_code = bs_tp.org_code\n"
			        + "left join bs_phase on vi_bs_prod.phase_code=bs_phase.phase_code\n"
			        + "and bs_wppost.org_code = bs_phase.org_code\n"
			        + "left join vi_created_name on bs_wppost.created_by=vi_created_name.user_code\n"
			        + "left join vi_updated_name on bs_wppost.updated_by=vi_updated_name.user_code\n"
		);
		// The five key columns also appear in the duplicate checks, and two read-only columns from
		// the joined product view sit alongside them.
		setUpdateWhereColumns(new String[] { "org_code","prod_code","bom_ver","bom_side","tp_code","is_bomver_ctrl","phase_code"});
		// New master rows default to valid with bom_side 0; side 0 is the only value
		// beforeUpdateRow accepts for products whose phase_type is not 2.
		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
			values.setInt("bom_side", 0);
		});

		// Declares wp_mrmlps_code as an auto-code column; on insert beforeUpdateRow also writes it
		// from bsService.createCode.
		setAutoCodeColumns(new String[] { "wp_mrmlps_code"});
		//组织
		addVerificationRule(new UpdateRelationVerificationRule(
				"org_code", "ims_org", CoreUtils.bitOr(9L)));
		//产品型号
		addVerificationRule(new UpdateRelationVerificationRule(
				"prod_code", "vi_bs_prod", CoreUtils.bitOr(9L)));
		//产品线/区域
		addVerificationRule(new UpdateRelationVerificationRule(
				"tp_code", "bs_tp", CoreUtils.bitOr(9L)));
		
		//BOM维护明细
		SubDataModel bsWppostDtModel = new SubDataModel("bs_wppost_dt");
		// The child query takes :org_code and :wp_mrmlps_code as parameters, restricts the
		// station, post and GOP joins to that organisation, and returns blank placeholder key
		// columns so child rows have the same columns as the master.
		bsWppostDtModel.setBaseSelectSql("select bs_wppost_dt.*, \n"				//基础SQL
												+ "bs_wp.wp_name,bs_wp.is_clct_wp,bs_wp.is_tf_lb,bs_wp.is_bat_qc,bs_wp.lbwp_dpart_type,bs_post.ps_name, \n"	//站点信息, 工站名称
	                                			+ "bs_post.is_pli, \n"			//是否计件工站
	                                			+ "bs_post.is_spe, \n"			//是否技术工站
	                                			+ "bs_gop.gop_name, \n"			//GOP名称
	                                			+ "bs_gop.gop_level, \n"		//GOP等级
                                                + "vi_created_name.created_name,\n"		//创建者
                                                + "vi_updated_name.updated_name,\n"		//更新者
                                                + "'' as org_code,'' as prod_code,'' as bom_ver,1 as bom_side,'' as tp_code\n"
	                                			+ "from bs_wppost_dt \n"												
									            + "left join bs_wp on bs_wppost_dt.wp_code=bs_wp.wp_code\n"
	 									    	+ "and :org_code = bs_wp.org_code\n"
									            + "left join bs_post on bs_wppost_dt.ps_code=bs_post.ps_code\n"
									            + "and :org_code = bs_post.org_code\n"
									            + "left join bs_gop on bs_wppost_dt.gop_code=bs_gop.gop_code\n"
									            + "and :org_code = bs_gop.org_code\n"
                                                + "left join vi_created_name on bs_wppost_dt.created_by=vi_created_name.user_code\n"
                                                + "left join vi_updated_name on bs_wppost_dt.updated_by=vi_updated_name.user_code\n"
									            + "where bs_wppost_dt.wp_mrmlps_code=:wp_mrmlps_code");
		// Child rows are matched for update by station, post and GOP codes, not by seq.
		bsWppostDtModel.setUpdateWhereColumns(new String[] { "ps_code", "wp_code","gop_code"});
		//验证标准产量
		bsWppostDtModel.addVerificationRule(new UpdateNumberVerificationRule("std_pnum",
				98304L,
				BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
		// New child rows default to a standard output of 1 and is_main 'y'; the number rule above
		// keeps std_pnum between zero and the database int maximum.
		bsWppostDtModel.setDefaultValueProvider(values -> {				//默认值
			values.setInt("std_pnum", 1);	//标准产量
			values.setString("is_main", "y");	//默认组
		});
		// seq is the child's running number, starting from 1; beforeImportRow also sets it
		// explicitly from the stored maximum.
		bsWppostDtModel.setAutoIncColumnCode("seq");
		bsWppostDtModel.setAutoIncBaseNum(1);
		// Registers the child under this master so getModel("bs_wppost_dt") returns this same
		// instance for the identity checks in the event handlers.
		add(bsWppostDtModel);
	}

	@Override
	protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow currentRow) {
		// The base import handling runs first; the extra checks apply only to child rows, whose
		// import file carries the parent's key columns.
		super.beforeImportRow(model, modelDto, currentRow);
		if (model == getModel("bs_wppost_dt")) {
			// Station and post codes are required on every imported child row before any lookups
			// run.
			checkHelper.checkDataRow(currentRow, new String[] { "wp_code", "ps_code" }, 3L);

			//判断组织是否存在
			DataRow paramsRow = DataRowImpl.create();
			// Confirms the organisation exists; paramsRow is reused and cleared between lookups so
			// no key leaks into the next check.
			paramsRow.setString("org_code", currentRow.getString("org_code"));//组织代码
			paramsRow.setString("model_code", "ims_org");//数据模型代码
			paramsRow.setLong("check_type", 9L);
			checkHelper.checkData(paramsRow);
			
			//判断产品型号是否存在
			paramsRow.clear();
			paramsRow.setString("org_code", currentRow.getString("org_code"));//组织代码
			paramsRow.setString("prod_code", currentRow.getString("prod_code"));//产品型号
			paramsRow.setString("model_code", "vi_bs_prod");//数据模型代码
			paramsRow.setLong("check_type", 9L);
			// The product lookup returns its record, and its phase_code is copied into the import
			// row because the station check below filters by it.
			DataRow dmdDataRow = checkHelper.checkData(paramsRow);
			currentRow.setString("phase_code", dmdDataRow.getString("phase_code"));//技术世代
	
			//物料版本参数
			if (currentRow.existsAndNotNull("bom_ver")) {
				paramsRow.clear();
				paramsRow.setString("org_code", currentRow.getString("org_code"));//组织代码
				paramsRow.setString("prod_code", currentRow.getString("prod_code"));//产品型号
				paramsRow.setString("bom_ver", currentRow.getString("bom_ver"));//物料版本
				paramsRow.setString("model_code", "vi_bs_mtrl_bomver");//数据模型代码
				paramsRow.setLong("check_type", 9L);
			}
			//判断产品线
			paramsRow.clear();
			// Product line is checked only when the row gives one; new-or-old reads let the same
			// code serve rows that hold only part of their values.
			if (currentRow.existsAndNotNull("tp_code")) {
				paramsRow.setString("org_code", DataRowUtils.getStringOrOld(currentRow,"org_code"));
				paramsRow.setString("prod_code", DataRowUtils.getStringOrOld(currentRow,"prod_code"));
				paramsRow.setString("tp_code", DataRowUtils.getStringOrOld(currentRow,"tp_code"));
				paramsRow.setString("phase_code", DataRowUtils.getStringOrOld(currentRow,"phase_code"));
				paramsRow.setString("is_valid", "y");
				paramsRow.setString("model_code", "bs_tp");
				paramsRow.setLong("check_type", 4105L);
				checkHelper.checkData(paramsRow);
			}
			//判断站点信息
			paramsRow.setString("org_code", currentRow.getString("org_code"));//组织代码
			// The station must match organisation, phase, product and product line, with
			// phase_code coming from the product record set above.
			paramsRow.setString("wp_code", currentRow.getString("wp_code"));
			paramsRow.setString("phase_code", currentRow.getString("phase_code"));//技术世代
			paramsRow.setString("prod_code", currentRow.getString("prod_code"));//产品型号
			paramsRow.setString("tp_code", currentRow.getString("tp_code"));//产品线
			paramsRow.setString("model_code", "bs_wp");
			paramsRow.setLong("check_type", 1048585L);
			checkHelper.checkData(paramsRow);

			// Names of the key columns for the not-found message; columns the row leaves empty are
			// dropped below.
			List<String> keyColumn=new ArrayList<>();
			keyColumn.add("org_code");
			keyColumn.add("prod_code");
			keyColumn.add("bom_ver");
			keyColumn.add("bom_side");
			keyColumn.add("tp_code");
			
			//判断产品工段维护主信息
			StringBuilder queryBsWpmtool = new StringBuilder("select wp_mrmlps_code from bs_wppost where org_code=:org_code and prod_code=:prod_code and bom_side=:bom_side ");
			// An empty tp_code must match a stored null, since tp_code = :tp_code never matches
			// null in SQL.
			if(currentRow.existsAndNotNull("tp_code")) {
				queryBsWpmtool.append(" and tp_code=:tp_code");
			}else {
				queryBsWpmtool.append(" and tp_code is null");
				// tp_code is removed first because it sits at index 4; removing bom_ver at index 2
				// first would shift it to 3 and remove(4) would fail.
				keyColumn.remove(4);
			}
			if(currentRow.existsAndNotNull("bom_ver")) {
				queryBsWpmtool.append(" and bom_ver=:bom_ver");
			}else {
				queryBsWpmtool.append(" and bom_ver is null");
				keyColumn.remove(2);
			}
			// Copies the remaining names into the array form getColumnNameAndValue takes, e.g.
			// three names when both tp_code and bom_ver are empty.
			String[] objects =new String[keyColumn.size()];
			for(int i=0;i<objects.length;i++) {
				objects[i]=keyColumn.get(i);
			}
			// Parameters bind straight from the import row, so it must carry org_code, prod_code
			// and bom_side under those names.
			DataRow bsWppostRow=  masterDaoHelper.selectOne(String.valueOf(queryBsWpmtool),
												 currentRow);
			// No matching master means the child has no parent; the message lists each key column
			// with the row's value.
			if(bsWppostRow == null) {
				throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined",
												checkHelper.getColumnNameAndValue(currentRow,objects)));
			}
			// Links the child to its parent; the seq query below needs this code.
			currentRow.setString("wp_mrmlps_code",bsWppostRow.getString("wp_mrmlps_code"));

			//工段BOM明细 序号自增
			int autoIncColumnCode=1;
			// Reads the highest seq already stored under this parent so the imported row is
			// numbered after it.
			String queryBsWpmtoolDt="select max(seq) seq from bs_wppost_dt where wp_mrmlps_code =:wp_mrmlps_code";			
			DataRow maxSeq = masterDaoHelper.selectOne(
												 queryBsWpmtoolDt,
												 currentRow);
			// When a row with seq comes back the new seq is that value plus one, e.g. 7 gives 8;
			// when the query returns no row at all seq becomes 1.
			if (maxSeq != null) {
				if (maxSeq.exists("seq")) {
					long seq = maxSeq.getLong("seq") + autoIncColumnCode;
					currentRow.setLong("seq", seq);
				} 
			} else {
				currentRow.setInt("seq", autoIncColumnCode);
			}
		}
	}

	@Override
	protected void afterUpdateRow(UpdateRowEventObject updateRowEventObject) {
		// Runs the master uniqueness check again once the row has been written, with the same
		// insert and update branches as before the write.
		super.afterUpdateRow(updateRowEventObject);
		uniqueWpmtrl(updateRowEventObject);
	}

	@Override
	protected void beforeVirtualImportRow(ImportRowEventObject importRowEventObject) {

		// Runs the inherited import-row checks, then for child rows the same station, post and GOP
		// lookup used for normal writes, then marks the row as handled.
		checkVirtualImportRow(importRowEventObject);
		
		if (importRowEventObject.getModel() ==getModel("bs_wppost_dt") ) {
			checkWpCode(importRowEventObject);
		}
		// Marking the event applied happens even for master rows, after the checks above have
		// passed without throwing.
		importRowEventObject.setApplied(true);
	}

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// Checks run in a fixed order: master uniqueness, BOM version, master insert extras, then
		// the child duplicate and station checks; each helper returns at once for the model it
		// does not handle.
		DataRow currentRow = event.getCurrentRow();
		
		// One scratch row is cleared and refilled for each lookup in the insert branch.
		DataRowImpl checkRow = new DataRowImpl();

		//唯一性验证
		uniqueWpmtrl(event);
		//判断BOM版本
		checkBomVer(event);
		
		// Only new master rows get a code and the product, side and product-line checks.
		if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
			DataRow params = new DataRowImpl();
			params.setString("org_code", event.getCurrentRow().getString("org_code"));
			params.setString("dn_rule_code", "BS_WP_MRMLPS_CODE");
			// The generated code is written into the row before the row is saved, so child rows
			// can refer to it.
			event.getCurrentRow().setString("wp_mrmlps_code", bsService.createCode(params));

			//检验产品型号及面别
			checkRow.clear();
			checkRow.setString("model_code", "vi_bs_prod");
			checkRow.setString("prod_code", currentRow.getString("prod_code"));
			checkRow.setString("org_code", currentRow.getString("org_code"));
			// Product lookup whose record provides phase_type and phase_code for the next two
			// checks.
			checkRow.setLong("check_type", 8201L);
			DataRow viBsProd = checkHelper.checkData(checkRow);
			// Only phase_type 2 allows a non-zero side; e.g. phase_type 1 with bom_side 1 throws
			// bs.msg.2207, while bom_side 0 passes for any phase type.
			if(TWO!=viBsProd.getInt("phase_type")&&0!=currentRow.getInt("bom_side")) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.2207",
						checkHelper.getColumnNameAndValue(viBsProd, new String[] { "prod_code" }),
						messageHelper.getColumn("phase_type"),
						columnMapHelper.getColumnValueName("phase_type", viBsProd.getInt("phase_type")),
						messageHelper.getColumn("bom_side")));
			}

			//检验TP
			if (currentRow.existsAndNotNull("tp_code")) {
				// The product line must belong to the product's organisation and phase and be
				// valid; phase_code comes from the product record, not from the row.
				checkRow.clear();
				checkRow.setString("model_code", "bs_tp");
				checkRow.setString("prod_code", currentRow.getString("prod_code"));
				checkRow.setString("org_code", currentRow.getString("org_code"));
				checkRow.setString("is_valid", "y");
				checkRow.setString("phase_code", viBsProd.getString("phase_code"));
				checkRow.setString("tp_code", DataRowUtils.getStringOrOld(currentRow,"tp_code"));
				checkRow.setLong("check_type", 4105L);
				checkHelper.checkData(checkRow);
			}
		}
		
		//数据唯一性验证
		checkUniqueDataRow(event);
		//站点信息
		checkWpCode(event);
	}

	/**
	 * 站点校验
	 */
	private void checkWpCode(UpdateRowEventObject event) {
		// Acts only on child rows; on insert it requires station and post codes, then validates
		// any codes present and copies their display fields.
		if (event.getModel()==getModel("bs_wppost_dt")) {
			DataRow currentRow = event.getCurrentRow();
			
			//站点校验
			if ("insert".equals(event.getUpdateType())) {
				checkHelper.checkDataRow(currentRow, new String[] { "wp_code", "ps_code" }, 3L);
			}

			// Organisation, phase, product and product line come from the parent row, new value
			// first, since the child row does not hold them.
			DataRow parentRow=event.getParentRow();
			
			//判断站点信息
			if (currentRow.existsAndNotNull("wp_code")) {
				// The same station lookup the import path uses, but keyed from the parent instead
				// of the import row.
				DataRow paramsRow = DataRowImpl.create();
				paramsRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow,"org_code"));
				paramsRow.setString("wp_code", currentRow.getString("wp_code"));
				paramsRow.setString("phase_code", DataRowUtils.getStringOrOld(parentRow,"phase_code"));
				paramsRow.setString("prod_code", DataRowUtils.getStringOrOld(parentRow,"prod_code"));
				paramsRow.setString("tp_code", DataRowUtils.getStringOrOld(parentRow,"tp_code"));//产品线
				paramsRow.setString("model_code", "bs_wp");
				paramsRow.setLong("check_type", 1048585L);
				DataRow wpRow = checkHelper.checkData(paramsRow);
				// Copies the station fields named in the child base query, so the saved row
				// carries the same values a reload would show.
				currentRow.setObject("wp_name", wpRow.getObject("wp_name"));
				currentRow.setObject("is_clct_wp", wpRow.getObject("is_clct_wp"));
				currentRow.setObject("is_tf_lb", wpRow.getObject("is_tf_lb"));
				currentRow.setObject("is_bat_qc", wpRow.getObject("is_bat_qc"));
				currentRow.setObject("lbwp_dpart_type", wpRow.getObject("lbwp_dpart_type"));
			}

			//判断工站信息
			if (currentRow.existsAndNotNull("ps_code")) {
				// The post must exist in the parent's organisation; its name and the two flag
				// columns are copied into the row.
				DataRow paramsRow = DataRowImpl.create();
				paramsRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow,"org_code"));
				paramsRow.setString("ps_code", currentRow.getString("ps_code"));
				paramsRow.setString("model_code", "bs_post");
				paramsRow.setLong("check_type", 9L);
				DataRow psRow = checkHelper.checkData(paramsRow);
				currentRow.setObject("ps_name", psRow.getObject("ps_name"));
				currentRow.setObject("is_pli", psRow.getObject("is_pli"));
				currentRow.setObject("is_spe", psRow.getObject("is_spe"));
			}

			//判断GOP相关的信息存在性验证
			if (currentRow.existsAndNotEmpty("gop_code")) {
				// GOP is checked only when the row carries a non-empty code, so a blank gop_code
				// skips the lookup instead of failing it.
				DataRow paramsRow = DataRowImpl.create();
				paramsRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow,"org_code"));
				paramsRow.setString("gop_code", currentRow.getString("gop_code"));
				// The GOP is checked against the post code, new value or else stored value, so a
				// GOP change without a post change still uses the row's post.
				paramsRow.setString("ps_code", DataRowUtils.getStringOrOld(currentRow,"ps_code"));
				paramsRow.setString("model_code", "bs_gop");
				paramsRow.setLong("check_type", 1033L);
				DataRow gopRow = checkHelper.checkData(paramsRow);
				currentRow.setObject("gop_name", gopRow.getObject("gop_name"));
				currentRow.setObject("gop_level", gopRow.getObject("gop_level"));
			}
		}
	}

	/**
	 * 判断BOM版本
	 */
	private void checkBomVer(UpdateRowEventObject event) {
		// Enforces the product's BOM-version setting for master rows: with 'y' a bom_ver is
		// required and must exist for that product, with 'n' a bom_ver is refused, and any other
		// value is not checked.
		if (event.getModel() == this) {
			DataRow currentRow=event.getCurrentRow();
			DataRow params =DataRowImpl.create();
			if ("insert".equals(event.getUpdateType())) {
				
				//判断产品型号是否存在
				params.setLong("check_type", 9L);
				params.setString("model_code","vi_bs_prod");
				params.setString("org_code",currentRow.getString("org_code"));
				params.setString("prod_code",currentRow.getString("prod_code"));
				DataRow prodRow = checkHelper.checkData(params);
				// 'y' means the row must name a version found in vi_bs_mtrl_bomver (else
				// bs.msg.0140 when missing), while 'n' with a non-empty bom_ver throws
				// bs.msg.0145.
				if("y".equals(prodRow.getString("is_bomver_ctrl"))) {
					if (currentRow.isNull("bom_ver")) {
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
					}
					params.clear();
					params.setLong("check_type", 9L);
					params.setString("model_code","vi_bs_mtrl_bomver");
					params.setString("org_code",currentRow.getString("org_code"));
					params.setString("prod_code",currentRow.getString("prod_code"));
					params.setString("bom_ver",currentRow.getString("bom_ver"));
					checkHelper.checkData(params);
				}else if("n".equals(prodRow.getString("is_bomver_ctrl")) &&currentRow.existsAndNotEmpty("bom_ver") ){
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
				}

			} else if ("update".equals(event.getUpdateType())) {
				// On update the check runs only when the row carries prod_code, and it combines
				// new values with stored ones for organisation, product and version.
				if (currentRow.exists("prod_code")) {
					params.clear();
					params.setLong("check_type", 9L);
					params.setString("model_code","vi_bs_prod");
					params.setString("org_code",DataRowUtils.getStringOrOld(currentRow,"org_code"));
					params.setString("prod_code",DataRowUtils.getStringOrOld(currentRow,"prod_code"));
					DataRow viBsProd = checkHelper.checkData(params);

					if("y".equals(viBsProd.getString("is_bomver_ctrl"))) {
						
						if (currentRow.isNull("bom_ver")) {
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.0140", currentRow.getString("prod_code")));
						}
						params.clear();
						params.setLong("check_type", 9L);
						params.setString("model_code","vi_bs_mtrl_bomver");
						params.setString("org_code",DataRowUtils.getStringOrOld(currentRow,"org_code"));
						params.setString("prod_code",DataRowUtils.getStringOrOld(currentRow,"prod_code"));
						params.setString("bom_ver",DataRowUtils.getStringOrOld(currentRow,"bom_ver"));
						checkHelper.checkData(params);
					}else if("n".equals(viBsProd.getString("is_bomver_ctrl")) && currentRow.existsAndNotEmpty("bom_ver")) {
						throw new BusinessException(messageHelper.getAsFormat("bs.msg.0145", currentRow.getString("prod_code")));
					}
				}
			}
		}
	}

	/**
	 * BOM唯一性验证
	 */
	private void uniqueWpmtrl(UpdateRowEventObject event) {
		// Master rows must be unique on organisation, product, side, BOM version and product line,
		// with an empty version or product line counting as its own value.
		if (event.getModel() == this) {
			DataRow currentRow = event.getCurrentRow();
			// Excluding the row's own wp_mrmlps_code keeps an update from matching itself.
			StringBuilder getBsWpmtrl =new StringBuilder("select 1 from bs_wppost where wp_mrmlps_code!=:wp_mrmlps_code and org_code=:org_code and prod_code=:prod_code and bom_side=:bom_side\n");
			if ("insert".equals(event.getUpdateType())) {
				// num records which optional keys are set: bom_ver adds 1 and tp_code adds 2, e.g.
				// both set gives 3 and all five columns appear in the message.
				int num=0;
				if (currentRow.isNull("bom_ver")) {
					getBsWpmtrl.append(" and bom_ver is null\n");
				} else {
					getBsWpmtrl.append(" and bom_ver =:bom_ver\n");
					num=ONE;
				}
				if (currentRow.isNull("tp_code")) {
					getBsWpmtrl.append(" and tp_code is null\n");
				}else {
					getBsWpmtrl.append(" and tp_code =:tp_code\n");
					num=num+TWO;
				}
				// On insert the query binds from the incoming row directly, so its empty columns
				// decide the is null branches.
				if (masterDaoHelper.hasData(getBsWpmtrl.toString(), currentRow)) {
					/**
					 * 唯一性验证列
					 * 0 org_code,prod_code,bom_side
					 * 1 org_code,prod_code,bom_ver,bom_side
					 * 2 org_code,prod_code,bom_side,tp_code
					 * 3 org_code,prod_code,bom_ver,bom_side,tp_code
					 */
					String[] colums = new String[] {};
					// Picks the column list for the duplicate message; num can only be 0 to 3 from
					// the two additions above.
					switch (num) {
					case ZERO:
						colums = new String[] { "org_code", "prod_code","bom_side"};
						break;
					case ONE:
						colums = new String[] { "org_code", "prod_code", "bom_ver","bom_side"};
						break;
					case TWO:
						colums = new String[] { "org_code", "prod_code","bom_side", "tp_code"};
						break;
					case THREE:
						colums = new String[] { "org_code", "prod_code", "bom_ver","bom_side", "tp_code"};
						break;
					default:
						break;
					}
					throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow,colums));
				}
				
			} else if ("update".equals(event.getUpdateType())) {
				// On update the key is rebuilt from new values, falling back to stored ones, so an
				// edit that changes one column is still checked against the full key.
				DataRow params = DataRowImpl.create();
				params.setString("wp_mrmlps_code", DataRowUtils.getStringOrOld(currentRow,"wp_mrmlps_code"));
				params.setString("org_code", DataRowUtils.getStringOrOld(currentRow,"org_code"));
				params.setString("prod_code", DataRowUtils.getStringOrOld(currentRow,"prod_code"));
				params.setString("bom_ver", DataRowUtils.getStringOrOld(currentRow,"bom_ver"));
				params.setInt("bom_side",DataRowUtils.getIntOrOld(currentRow, "bom_side"));
				params.setString("tp_code", DataRowUtils.getStringOrOld(currentRow,"tp_code"));
				int num=0;
				if (params.isNull("bom_ver")) {
					getBsWpmtrl.append(" and bom_ver is null\n");
				} else {
					getBsWpmtrl.append(" and bom_ver =:bom_ver\n");
					num=ONE;
				}
				if (params.isNull("tp_code")) {
					getBsWpmtrl.append(" and tp_code is null\n");
				}else {
					getBsWpmtrl.append(" and tp_code =:tp_code\n");
					num=num+TWO;
				}
				// Same check as insert but bound to the merged parameters, and the message shows
				// those merged values.
				if (masterDaoHelper.hasData(getBsWpmtrl.toString(), params)) {
					/**
					 * 唯一性验证列
					 * 0 org_code,prod_code,bom_side
					 * 1 org_code,prod_code,bom_ver,bom_side
					 * 2 org_code,prod_code,bom_side,tp_code
					 * 3 org_code,prod_code,bom_ver,bom_side,tp_code
					 */
					String[] colums = new String[] {};
					switch (num) {
					case ZERO:
						colums = new String[] { "org_code", "prod_code","bom_side"};
						break;
					case ONE:
						colums = new String[] { "org_code", "prod_code", "bom_ver","bom_side"};
						break;
					case TWO:
						colums = new String[] { "org_code", "prod_code","bom_side", "tp_code"};
						break;
					case THREE:
						colums = new String[] { "org_code", "prod_code", "bom_ver","bom_side", "tp_code"};
						break;
					default:
						break;
					}
					throw new BusinessException(checkHelper.getColumnExistsMsg(params,colums));
				}
			}
		}
	}
	
	/**
	 * 数据唯一性验证
	 */
	private void checkUniqueDataRow(UpdateRowEventObject event) {
		// Stops a parent from listing the same station and post pair twice; update excludes the
		// edited row by seq.
		if(event.getModel()==getModel("bs_wppost_dt")) {
			DataRow currentRow = event.getCurrentRow();
			DataRow params = DataRowImpl.create();
			if ("insert".equals(event.getUpdateType())) {

				// Insert binds the incoming station, post and GOP codes under the row's parent
				// code.
				params.setString("wp_mrmlps_code", currentRow.getString("wp_mrmlps_code"));
				params.setString("wp_code", currentRow.getString("wp_code"));
				params.setString("ps_code", currentRow.getString("ps_code"));
				params.setString("gop_code", currentRow.getString("gop_code"));

				StringBuilder queryDataRow=new StringBuilder("select 1 from bs_wppost_dt where wp_mrmlps_code=:wp_mrmlps_code and wp_code=:wp_code and ps_code=:ps_code ");

				String[] columns=new String[]{};
				
				// The gop_code is null filter and the message columns are added only when the row
				// has gop_code present and null.
				if (currentRow.existsAndIsNull("gop_code")) {
					queryDataRow.append("and gop_code is null");
					columns=new String[] {"wp_code","ps_code"};
				}
				// Any returned row means the pair is already listed under this parent.
				DataRow duplicateRow=masterDaoHelper.selectOne(String.valueOf(queryDataRow), params);
				if (duplicateRow != null) {
					throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow,columns));
				}
			} 
			else if ("update".equals(event.getUpdateType())) {

				/**
				 * wp_code ps_code gop_code 取新值 没有 取旧值
				 */
				String queryReplaceBsWpmtoolDt="select wp_code,ps_code,gop_code from bs_wppost_dt where wp_mrmlps_code=:wp_mrmlps_code and seq=:seq";

				// Parent code and seq come from the row or its stored values, so they identify the
				// row being edited.
				BsUtils.setColumnCodeAndValueFromRowOrOld(params,currentRow, new String[] {"wp_mrmlps_code","seq"});
				
				// Loads the stored codes so columns the update leaves out keep their saved values
				// in the duplicate check.
				DataRow dataRow=masterDaoHelper.selectOne(queryReplaceBsWpmtoolDt, params);
				
				// A column present in the update, even with a null value, takes the new value;
				// only absent columns fall back to the stored row.
				params.setString("wp_code",currentRow.exists("wp_code") ? currentRow.getString("wp_code") : dataRow.getString("wp_code"));
				params.setString("ps_code",currentRow.exists("ps_code") ? currentRow.getString("ps_code") : dataRow.getString("ps_code"));
				params.setString("gop_code", currentRow.exists("gop_code") ? currentRow.getString("gop_code") : dataRow.getString("gop_code"));
				
				// seq != :seq leaves the edited row out, so keeping its own station and post does
				// not count as a duplicate.
				String queryDataRow="select 1 from bs_wppost_dt where wp_mrmlps_code=:wp_mrmlps_code and wp_code=:wp_code and ps_code=:ps_code and seq != :seq";

				DataRow duplicateRow=masterDaoHelper.selectOne(queryDataRow,params);

				// The message lists station and post codes as given in the update row.
				if (duplicateRow != null) {
					throw new BusinessException(checkHelper.getColumnExistsMsg(currentRow,new String[] {"wp_code","ps_code"}));
				}
			}
		}
	}
}
