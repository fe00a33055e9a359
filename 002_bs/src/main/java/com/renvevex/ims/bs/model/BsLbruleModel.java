/*
 * Configures and validates rule headers stored in bs_lbrule and their ordered element rows stored
 * in bs_lbrule_dt, registered as one master model with one sub-model. The constructor sets the
 * select SQL, default values, verification rules and delete-reference checks that the framework
 * applies. The framework's hooks then do the work on each save: beforeUpdateRow nulls and checks
 * element rows, afterUpdateRow checks the separators on the first and last elements, and
 * afterUpdate checks the whole element list against fixed_length. afterSelect adds an is_use flag
 * to complete selects. Two POST endpoints let the client detect a rule that duplicates another
 * rule's elements and test a start value against a radix.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsLbrule")
public class BsLbruleModel extends MasterDataModel {

	/**
	 * The header select joins the organisation name and the created/updated user names, so rows
	 * carry display columns that are not part of bs_lbrule itself.
	 */
	public BsLbruleModel() {
		setModelCode("bs_lbrule");
		setBaseSelectSql(" select \n" +
"bs_lbrule.*,\n" +
"ims_org.org_name,\n" +
"vi_created_name.created_name,\n" +
"vi_updated_name.updated_name\n" +
"from bs_lbrule\n" +
"left join ims_org on bs_lbrule.org_code = ims_org.org_code\n" +
"left join vi_created_name on bs_lbrule.created_by=vi_created_name.user_code\n" +
"left join vi_updated_name on bs_lbrule.updated_by=vi_updated_name.user_code\n");

		setUpdateWhereColumns("fixed_length","lbrule_range");
		// New headers start valid with fixed_length 0; afterUpdate applies its length check only
		// when fixed_length is above 0, so 0 means no length limit.
		setDefaultValueProvider(values -> {
			values.setString("is_valid", "y");
			values.setInt("fixed_length", 0);

		});

		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(1L, 8L)));
		// fixed_length must lie between 0 and DbConstants.INT_MAX_VALUE.
		addVerificationRule(new UpdateNumberVerificationRule("fixed_length", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

		// Element rows are selected only for the parent's org_code and lbrule_code, and carry a
		// constant fill_char_leng of 0 that checkData later reads.
		SubDataModel bslbruleDtModel = new SubDataModel("bs_lbrule_dt");

		bslbruleDtModel.setBaseSelectSql("select bs_lbrule_dt.*,\n" +
			"0 as fill_char_leng,bs_lbele.lbele_name,\n" +
			"bs_lbele_rep.lbrep_name,\n" +
			"bs_lbele.lbele_fdtype,\n" +
			"ims_org.org_name,\n" +
			"vi_created_name.created_name,\n" +
			"vi_updated_name.updated_name\n" +
			"from bs_lbrule_dt\n" +
			"left join ims_org on bs_lbrule_dt.org_code = ims_org.org_code\n" +
			"left join bs_lbele on bs_lbele.org_code = bs_lbrule_dt.org_code and  bs_lbele.lbele_code = bs_lbrule_dt.lbele_code\n" +
			"left join bs_lbele_rep on bs_lbele_rep.org_code = bs_lbrule_dt.org_code and  bs_lbele_rep.lbrep_code = bs_lbrule_dt.lbrep_code\n" +
			"left join vi_created_name on bs_lbrule_dt.created_by=vi_created_name.user_code\n" +
			"left join vi_updated_name on bs_lbrule_dt.updated_by=vi_updated_name.user_code\n" +
			"where bs_lbrule_dt.org_code =:org_code and bs_lbrule_dt.lbrule_code=:lbrule_code");
		// Ordering by seq makes the first and last rows the first and last elements, which
		// afterUpdateRow and the duplicate check depend on.
		bslbruleDtModel.setOrderBy("seq asc");
		bslbruleDtModel.setUpdateWhereColumns("lbele_type","sno_len","sno_stm","sno_fill_char");
		// New elements default to type 1 with a serial setup of length 4, radix 10, fill char "0"
		// and start value "1"; clearDefValue later nulls whichever of these the chosen type does
		// not use.
		bslbruleDtModel.setDefaultValueProvider(values -> {
			values.setInt("lbele_type", 1);
			values.setInt("sno_len", 4);
			values.setInt("sno_stm", 10);
			values.setString("sno_stm_str", "0,1,2,3,4,5,6,7,8,9");
			values.setString("sno_fill_char", "0");
			values.setString("sno_svalue", "1");
			values.setInt("sno_interval", 0);

			values.setInt("date_ystm", 10);
			values.setString("date_ystm_str", "0,1,2,3,4,5,6,7,8,9");
			values.setInt("date_mstm", 10);
			values.setString("date_mstm_str", "0,1,2,3,4,5,6,7,8,9");
			values.setInt("date_dstm", 10);
			values.setString("date_dstm_str", "0,1,2,3,4,5,6,7,8,9");
			values.setInt("date_wstm", 10);
			values.setString("date_wstm_str", "0,1,2,3,4,5,6,7,8,9");
			values.setString("is_sno_sep", "y");
			values.setInt("cut_ord", 0);
			values.setInt("cut_bpos", 1);
			values.setInt("cut_rag", 1);

		});

		bslbruleDtModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(1L, 8L), new String[]{"org_name"}));
		bslbruleDtModel.addVerificationRule(new UpdateRelationVerificationRule("lbele_code", "bs_lbele", CoreUtils.bitOr(1L, 8L), new String[]{"lbele_name"}));
		bslbruleDtModel.addVerificationRule(new UpdateRelationVerificationRule("lbrep_code", "bs_lbele_rep", CoreUtils.bitOr(1L, 8L), new String[]{"lbrep_name"}));
		// Serial length is limited to 1 through 10, and each radix below to 8 through 36; 36 is
		// also the largest radix Integer.parseInt accepts in checkData and checkSvalue.
		bslbruleDtModel.addVerificationRule(new UpdateNumberVerificationRule("sno_len", 2048L, new BigDecimal(1), new BigDecimal(10)));
		bslbruleDtModel.addVerificationRule(new UpdateNumberVerificationRule("sno_stm", 2048L, new BigDecimal(8), new BigDecimal(36)));
		bslbruleDtModel.addVerificationRule(new UpdateNumberVerificationRule("sno_interval", 4096L));
		bslbruleDtModel.addVerificationRule(new UpdateNumberVerificationRule("date_ystm", 2048L, new BigDecimal(8), new BigDecimal(36)));
		bslbruleDtModel.addVerificationRule(new UpdateNumberVerificationRule("date_mstm", 2048L, new BigDecimal(8), new BigDecimal(36)));
		bslbruleDtModel.addVerificationRule(new UpdateNumberVerificationRule("date_dstm", 2048L, new BigDecimal(8), new BigDecimal(36)));
		bslbruleDtModel.addVerificationRule(new UpdateNumberVerificationRule("date_wstm", 2048L, new BigDecimal(8), new BigDecimal(36)));
		bslbruleDtModel.addVerificationRule(new UpdateNumberVerificationRule("cut_bpos", 512L));
		bslbruleDtModel.addVerificationRule(new UpdateNumberVerificationRule("cut_rag", 512L));

		// seq is filled automatically, counting from 1.
		bslbruleDtModel.setAutoIncColumnCode("seq");
		bslbruleDtModel.setAutoIncBaseNum(1);
		// A rule cannot be deleted while bs_lbtype, bs_mo, bs_mo_tpwp or bs_mo_lb_stdacc refer to
		// it; these are the same four tables that the is_use query in afterSelect joins, so the
		// two lists must change together.
		addVerificationRule(new DeleteReferenceVerificationRule("bs_lbtype"));
		addVerificationRule(new DeleteReferenceVerificationRule("bs_mo"));
		addVerificationRule(new DeleteReferenceVerificationRule("bs_mo_tpwp"));
		DataRowImpl map = new DataRowImpl();
		// In bs_mo_lb_stdacc the rule code sits in sub_lbrule_code, so this map matches
		// lbrule_code to that column.
		map.put("lbrule_code", "sub_lbrule_code");
		addVerificationRule(new DeleteReferenceVerificationRule("bs_mo_lb_stdacc", map));
		add(bslbruleDtModel);
	}

	/**
	 * 主表查询成功后调用。
	 */
	protected void afterSelect(final SelectParams selectParams, final DataRow fixedParams, final DataTable dataTable) {
		// Only the "complete" select mode gets is_use, and it is computed for the first returned
		// row only.
		if ("complete".equals(selectParams.getSelectModel())) {
			DataRow dataRow = dataTable.get(0);

			// Each left join matches either rows for every combination or none, so is_use is the
			// same in every joined row and distinct reduces the result to one row: 'y' if any of
			// the four tables refers to the rule.
			String sql = " select distinct\n" +
				"  bl.lbrule_code,bl.org_code,\n" +
				"  case when ((bs_lbtype.lbrule_code is not null) or " +
				"(bs_mo.lbrule_code is not null) or " +
				"(bs_mo_tpwp.lbrule_code is not null) or " +
				"(bs_mo_lb_stdacc.sub_lbrule_code is not null))\n" +
				"  then 'y' else 'n' end is_use\n" +
				" from bs_lbrule bl\n" +
				" left join bs_lbtype on bs_lbtype.lbrule_code = bl.lbrule_code  and  bs_lbtype.org_code = bl.org_code\n" +
				" left join bs_mo on bs_mo.lbrule_code = bl.lbrule_code  and  bs_mo.org_code = bl.org_code\n" +
				" left join bs_mo_tpwp on bs_mo_tpwp.lbrule_code = bl.lbrule_code  and  bs_mo_tpwp.org_code = bl.org_code\n" +
				" left join bs_mo_lb_stdacc on bs_mo_lb_stdacc.sub_lbrule_code = bl.lbrule_code  and  bs_mo_lb_stdacc.org_code = bl.org_code \n" +
				" where bl.lbrule_code = :lbrule_code and bl.org_code = :org_code";

			DataRow params = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(params, dataRow, "lbrule_code", "org_code");

			DataRow resultRow = masterDaoHelper.selectOne(sql, params);
			// No row comes back when the rule is not in bs_lbrule, and that case is reported as
			// unused.
			if (resultRow == null) {
				dataRow.setObject("is_use", "n");
			} else {
				dataRow.setObject("is_use", resultRow.getString("is_use"));
			}
		}
	}

	/**
	 * 一行数据更新前调用。
	 */
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		// The framework's own row handling runs first, before this class changes the row.
		super.beforeUpdateRow(event);;

		DataRow dataRow = event.getCurrentRow();

		// Deletes are excluded, so deleted element rows are neither cleared nor checked.
		boolean isUpdate = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());

		// Only element rows are cleaned and checked. Clearing comes first, so fields that do not
		// apply to the element type are nulled before checkData looks at the row.
		if(event.getModel() == getModel("bs_lbrule_dt")&&isUpdate){
			this.clearDefValue(dataRow);
			this.checkData(dataRow,event.getUpdateType());
		}
	}

	/**
	 * 主表更新后调用。
	 */
	protected void afterUpdate(final DataTable dataTable, final DataRow result) {
		// The first row of the saved master table supplies the update type and the rule keys; the
		// OrOld getters fall back to old values when a key was not changed.
		DataRow dataRow = dataTable.getRows().get(0);

		String updateType = dataRow.getString("_update_type_");
		if (!"delete".equals(updateType)) {
			// The elements are read back from the database in seq order, so the checks below see
			// the stored element list rather than only the rows sent in this save.
			String sql = " select lbele_type,fixele_value,sno_len \n" +
				" from  bs_lbrule_dt \n" +
				" where org_code=:org_code and lbrule_code=:lbrule_code order by seq asc\n";

			DataRow params = DataRowImpl.create();
			params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
			params.setString("lbrule_code", DataRowUtils.getStringOrOld(dataRow, "lbrule_code"));

			DataTable dtTable = masterDaoHelper.select(sql, params);

			boolean isHasSeq = dtTable.stream().anyMatch(dtRow -> 2 == dtRow.getInt("lbele_type"));

			// A rule must contain at least one type 2 element (the type that keeps the sno_
			// columns) unless lbrule_range is non-zero; the error text is the undefined-value
			// message for lbele_type 2.
			if (!isHasSeq && 0 == DataRowUtils.getIntOrOld(dataRow, "lbrule_range")) {
				DataRow undefinedParams = DataRowImpl.create();
				undefinedParams.setInt("lbele_type", 2);

				String undefinedMsg = checkHelper.getColumnUndefinedMsg(undefinedParams, "lbele_type");
				throw new BusinessException(undefinedMsg);
			}

			// The minimum length is summed from the elements: a type 1 adds the length of its
			// fixele_value and a type 2 adds sno_len, while other types add nothing. Example:
			// fixed "AB" plus sno_len 4 gives 6, so a fixed_length of 5 is rejected and 6 or more
			// passes.
			int fixedLength = DataRowUtils.getIntOrOldDef(dataRow, "fixed_length", 0);
			if (fixedLength > 0) {
				List<DataRowImpl> lsList = dtTable.getRows();
				int maxLent = 0;
				for (int i = 0; i < lsList.size(); i++) {
					DataRow dtRow = lsList.get(i);
					int lbeleType = DataRowUtils.getIntOrOld(dtRow, "lbele_type");
					if (1 == lbeleType) {
						maxLent += DataRowUtils.getStringOrOld(dtRow, "fixele_value").length();
					} else if (2 == lbeleType) {
						maxLent += DataRowUtils.getIntOrOld(dtRow, "sno_len");
					}
				}
				// When no element adds any length, maxLent stays 0 and any fixed_length is
				// allowed.
				if (maxLent != 0 && fixedLength < maxLent) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2117", fixedLength, maxLent));
				}
			}
		}
	}

	@Override
	protected void afterUpdateRow(UpdateRowEventObject event) {
		// This runs for every row event, and the element query runs every time; the checks below
		// apply only to inserts and updates whose current row contains a bs_lbrule_dt key.
		DataRow dataRow = event.getCurrentRow();
		boolean isUp = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());

		String sql = " select pre_split,next_split \n" +
			" from  bs_lbrule_dt \n" +
			" where org_code=:org_code and lbrule_code=:lbrule_code order by seq asc\n";

		DataRow params = DataRowImpl.create();
		params.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
		params.setString("lbrule_code", DataRowUtils.getStringOrOld(dataRow, "lbrule_code"));
		DataTable dataTable = masterDaoHelper.select(sql, params);
		if (isUp && event.getCurrentRow().exists("bs_lbrule_dt")) {
			if (dataTable.isNotEmpty()) {
				// The first element in seq order may not have pre_split and the last may not have
				// next_split. Example: if seq 1 has pre_split "-", the save fails with
				// bs.msg.0371.
				if (dataTable.get(0).existsAndNotEmpty("pre_split")) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0371"));
				}
				if (dataTable.get(dataTable.size() - 1).existsAndNotEmpty("next_split")) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.2109"));
				}
			}
		}
	}
	/**
	 * 服务：条码规则重复数据检测
	 *
	 * @param dataTable 条码规则规则信息表
	 * @return 返回结果集描述
	 */
	@ResponseBody
	@RequestMapping(value = "/lbruleCheckData", method = RequestMethod.POST)
	protected DataRow lbruleCheckData(@RequestBody DataTable dataTable) {
		// The response defaults to code 0000 and "success"; duplicates of a rule that has a type
		// 10 element change it to 0001 with a warning text.
		DataRow result = DataRowImpl.create();
		String resMsg = "success";

		result.setString("result_code","0000");
		result.setString("result_msg",resMsg);

		// num is the number of submitted elements; only rules with the same element count can be
		// candidates.
		int num = dataTable.getRows().size();
		if (dataTable.isEmpty()) {
			return result;
		}
		// The query returns every element of every rule, in any organisation, whose element count
		// equals num, leaving out all rules whose code equals the submitted code. Rows come back
		// ordered by code and seq.
		String sql ="select dt.org_code, dt.lbrule_code, dt.seq, dt.lbele_type, dt.fixele_value, dt.sno_len, \n"+
		" dt.sno_stm, dt.sno_stm_delchar, dt.sno_fill_char, dt.sno_svalue,\n" +
		" dt.sno_interval, dt.date_formt, dt.date_ystm, dt.date_ystm_delchar,\n" +
		" dt.date_mstm, dt.date_mstm_delchar, dt.date_dstm, dt.date_dstm_delchar,\n" +
		" dt.date_wstm,dt.date_wstm_delchar, dt.lbele_code, dt.preview_val,\n" +
		" dt.is_sno_sep, dt.cut_ord, dt.cut_bpos, dt.cut_rag,\n" +
		" dt.lbrep_code, dt.pre_split, dt.next_split \n" +
		" from bs_lbrule_dt dt\n" +
		" where  exists  (select * from (\n" +
		" select count(*) as num,lbrule_code,org_code  from bs_lbrule_dt bld  group by lbrule_code,org_code ) a\n" +
		" where a.num = :num and a.lbrule_code = dt.lbrule_code and a.org_code =  dt.org_code\n" +
		" and  a.lbrule_code != :lbrule_code  ) order  by dt.lbrule_code,dt.seq";
		// The first submitted row supplies org_code and lbrule_code for the whole table.
		DataRowImpl row2 = dataTable.getRows().get(0);

		DataRow param = DataRowImpl.create();
		param.setString("org_code",row2.getString("org_code"));
		param.setInt("num", num);
		param.setString("lbrule_code",row2.getString("lbrule_code"));
		DataTable tableRows = masterDaoHelper.select(sql, param);

		if (tableRows.isEmpty()) {
			return result;
		} else {

			// A type 10 element anywhere in the submitted rule turns a duplicate from an error
			// into a warning.
			boolean isOther = false;
			List<String> oldRows = new ArrayList<>();
			for (DataRowImpl oldRow : dataTable.getRows()) {
				if(10==oldRow.getInt("lbele_type")){
					isOther=true;
				}
				// Submitted rows are serialized in the order given while stored rows are in seq
				// order, so the client must send elements in seq order for a match.
				oldRows.add(rowToJson(oldRow));
			}
			// These are the distinct candidate codes. HashSet order is not defined, so when
			// several rules match, which one is reported is not fixed.
			Set<String> dbCodeData = new HashSet<>(16);
			for (DataRowImpl dbRow : tableRows.getRows()) {
				if (dbRow.getString("org_code").equals(row2.getString("org_code")) && dbRow.getString("lbrule_code").equals(row2.getString("lbrule_code"))) {
					continue;
				}
				dbCodeData.add(dbRow.getString("lbrule_code"));
			}
			boolean isExist = false;
			DataRow eqDbRow = DataRowImpl.create();

			for (String code : dbCodeData) {
				List<String> dbRows = new ArrayList<>(16);
				for (DataRowImpl dbTrow : tableRows.getRows()) {
					if (code.equals(dbTrow.getString("lbrule_code"))) {
						dbRows.add(rowToJson(dbTrow));
					}
				}
				// Comparing the two List strings matches only when count, order and every
				// serialized field value (including seq) are equal.
				isExist =  oldRows.toString().equals(dbRows.toString());

				if(isExist){
					eqDbRow.setString("lbrule_code",code);
					// The organisation is taken from the first stored row that has the matching
					// code.
					eqDbRow.setString("org_code",tableRows.stream().filter(dbRow ->Objects.equals(code,dbRow.getString("lbrule_code"))).findFirst().get().getString("org_code"));
					break;
				}
			}
			if(isExist){
				// The message names only the code when the match is in the same organisation, and
				// both organisation and code otherwise.
				String[] columnMap = null;
				if(eqDbRow.getString("org_code").equals(row2.getString("org_code"))){
					columnMap = new String[]{"lbrule_code"};
				}else{
					columnMap = new String[]{"org_code", "lbrule_code"};
				}
				String info =  checkHelper.getColumnNameAndValue(eqDbRow, columnMap);
				// Without a type 10 element a duplicate fails with bs.msg.0375; otherwise the
				// client gets code 0001 and the bs.msg.0374 text.
				if(!isOther) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0375", info));
				}
				result.setString("result_code", "0001");
				resMsg  = messageHelper.getAsFormat("bs.msg.0374", info);
			}

		}

		result.setString("result_msg", resMsg);
		return result;
	}

	/**
	 * 服务：初始值、流水号长度校验
	 *
	 * @param params 检查始值、流水号进制
	 */
	@ResponseBody
	@RequestMapping(value = "/checkSvalue", method = RequestMethod.POST)
	protected void checkSvalue(@RequestBody Params params) {

		checkHelper.checkParams(params, new String[]{"sno_svalue", "sno_stm"}, 2L);

		try {
			// The start value must parse as an int in the given radix. Example: "1A" passes with
			// radix 16 (value 26) and fails with radix 10. Values past the int range also fail:
			// "ZZZZZZZ" in radix 36 is 36^7, which is above 2147483647. Any parse failure,
			// including a radix outside 2 through 36, becomes bs.msg.0370.
			Integer.parseInt(params.getString("sno_svalue"), params.getInt("sno_stm"));
		} catch (Exception e) {
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0370", params.getString("sno_svalue"), params.getInt("sno_stm")));
		}

	}

	/**
	 * json转换获取字段值
	 */
	private String rowToJson(DataRowImpl row){
		// The LinkedHashMap keeps insertion order, so the JSON key order is the same for every row
		// and the string comparisons in lbruleCheckData are stable. org_code and lbrule_code are
		// left out so that elements of different rules can compare equal.
		LinkedHashMap<String,Object> parm = new LinkedHashMap<>(26);
		// Missing or null fields become "", so an absent value and an empty string compare equal.
		parm.put("seq", DataRowUtils.getStringOrDef(row,"seq", ""));
		parm.put("lbele_type", DataRowUtils.getStringOrDef(row,"lbele_type", ""));
		parm.put("fixele_value", DataRowUtils.getStringOrDef(row,"fixele_value", ""));
		parm.put("sno_len", DataRowUtils.getStringOrDef(row,"sno_len", ""));
		parm.put("sno_stm", DataRowUtils.getStringOrDef(row,"sno_stm", ""));
		parm.put("sno_stm_delchar", DataRowUtils.getStringOrDef(row,"sno_stm_delchar", ""));
		parm.put("sno_fill_char", DataRowUtils.getStringOrDef(row,"sno_fill_char", ""));
		parm.put("sno_svalue", DataRowUtils.getStringOrDef(row,"sno_svalue" , ""));
		// A null sno_interval is written as the number 0 but a stored value as a string, so a null
		// and a stored "0" serialize differently.
		parm.put("sno_interval", row.get("sno_interval")==null? 0:row.getString("sno_interval"));
		parm.put("date_formt", DataRowUtils.getStringOrDef(row,"date_formt", ""));
		parm.put("date_ystm", DataRowUtils.getStringOrDef(row,"date_ystm", ""));
		parm.put("date_ystm_delchar", DataRowUtils.getStringOrDef(row,"date_ystm_delchar", ""));
		parm.put("date_mstm", DataRowUtils.getStringOrDef(row,"date_mstm", ""));
		parm.put("date_mstm_delchar", DataRowUtils.getStringOrDef(row,"date_mstm_delchar", ""));
		parm.put("date_dstm", DataRowUtils.getStringOrDef(row,"date_dstm", ""));
		parm.put("date_dstm_delchar", DataRowUtils.getStringOrDef(row,"date_dstm_delchar", ""));
		parm.put("date_wstm", DataRowUtils.getStringOrDef(row,"date_wstm", ""));
		parm.put("date_wstm_delchar", DataRowUtils.getStringOrDef(row,"date_wstm_delchar", ""));
		parm.put("lbele_code", DataRowUtils.getStringOrDef(row,"lbele_code", ""));
		parm.put("preview_val", DataRowUtils.getStringOrDef(row,"preview_val", ""));
		parm.put("is_sno_sep", DataRowUtils.getStringOrDef(row,"is_sno_sep", ""));
		parm.put("cut_ord", DataRowUtils.getStringOrDef(row,"cut_ord", ""));
		parm.put("cut_bpos", DataRowUtils.getStringOrDef(row,"cut_bpos", ""));
		parm.put("cut_rag", DataRowUtils.getStringOrDef(row,"cut_rag", ""));
		parm.put("lbrep_code", DataRowUtils.getStringOrDef(row,"lbrep_code", ""));
		parm.put("pre_split", DataRowUtils.getStringOrDef(row,"pre_split", ""));
		parm.put("next_split", DataRowUtils.getStringOrDef(row,"next_split", ""));
		return CoreUtils.objectToJson(parm);

	}
	/**
	 * 清除无效值
	 */
	private void clearDefValue(DataRow dataRow) {
		// Fields that do not apply to the element type are nulled: type 1 keeps only its fixed
		// value, type 2 keeps the sno_ fields, type 3 keeps the date and cut fields, and type 10
		// keeps lbele_code and the cut fields. Other types are left untouched.
		int lbeleType = DataRowUtils.getIntOrOld(dataRow, "lbele_type");

		if (1 == lbeleType) {
			dataRow.setNull("sno_len");
			dataRow.setNull("sno_stm");
			dataRow.setNull("sno_svalue");
			dataRow.setNull("sno_fill_char");
			dataRow.setNull("sno_stm_str");
			dataRow.setNull("is_sno_sep");
			dataRow.setNull("cut_ord");
			dataRow.setNull("cut_bpos");
			dataRow.setNull("cut_rag");
			dataRow.setNull("date_ystm");
			dataRow.setNull("date_ystm_str");
			dataRow.setNull("date_mstm");
			dataRow.setNull("date_mstm_str");
			dataRow.setNull("date_dstm");
			dataRow.setNull("date_dstm_str");
			dataRow.setNull("date_wstm");
			dataRow.setNull("date_wstm_str");
		}
		if (2 == lbeleType) {
			dataRow.setNull("cut_ord");
			dataRow.setNull("cut_bpos");
			dataRow.setNull("cut_rag");
			dataRow.setNull("is_sno_sep");
			dataRow.setNull("date_ystm");
			dataRow.setNull("date_mstm");
			dataRow.setNull("date_dstm");
			dataRow.setNull("date_wstm");
			dataRow.setNull("date_ystm_str");
			dataRow.setNull("date_mstm_str");
			dataRow.setNull("date_dstm_str");
			dataRow.setNull("date_wstm_str");
		}
		if (3 == lbeleType) {
			dataRow.setNull("sno_len");
			dataRow.setNull("sno_stm");
			dataRow.setNull("sno_svalue");
			dataRow.setNull("sno_fill_char");
			dataRow.setNull("sno_stm_str");
		}
		if (10 == lbeleType) {
			dataRow.setNull("sno_len");
			dataRow.setNull("sno_stm");
			dataRow.setNull("sno_svalue");
			dataRow.setNull("sno_fill_char");
			dataRow.setNull("sno_stm_str");

			dataRow.setNull("date_ystm");
			dataRow.setNull("date_mstm");
			dataRow.setNull("date_dstm");
			dataRow.setNull("date_wstm");
			dataRow.setNull("date_ystm_str");
			dataRow.setNull("date_mstm_str");
			dataRow.setNull("date_dstm_str");
			dataRow.setNull("date_wstm_str");
		}

		// An interval that is present but null becomes 0; a row with no sno_interval key is left
		// without one.
		if (dataRow.existsAndIsNull("sno_interval")) {
			dataRow.setInt("sno_interval", 0);
		}
		// A cut_ord of 0 makes the cut start and range irrelevant. Example: a type 3 row with
		// cut_ord 0 and cut_bpos 1 ends with cut_bpos null.
		if (dataRow.existsAndNotEmpty("cut_ord") && 0 == dataRow.getInt("cut_ord")) {
			dataRow.setNull("cut_bpos");
			dataRow.setNull("cut_rag");
		}
	}

	/**
	 * 校验数据
	 */
	private void checkData(DataRow dataRow,String eventType) {
		int lbeleType = DataRowUtils.getIntOrOld(dataRow, "lbele_type");
		boolean isAdd = "insert".equals(eventType);
		// Required-field checks per type apply only to inserts; an update is checked only by the
		// serial checks below.
		if(isAdd){
			if (1 == lbeleType) {
				checkHelper.checkDataRow(dataRow, "fixele_value", 2L);
			} else if (2 == lbeleType) {
				checkHelper.checkDataRow(dataRow,"sno_len", 3L);
				checkHelper.checkDataRow(dataRow,"sno_stm", 3L);
				checkHelper.checkDataRow(dataRow,"sno_svalue", 3L);
				checkHelper.checkDataRow(dataRow,"sno_interval", 3L);
			} else if (3 == lbeleType) {
				checkHelper.checkDataRow(dataRow,"date_formt", 3L);
				checkHelper.checkDataRow(dataRow,"is_sno_sep", 3L);
				checkHelper.checkDataRow(dataRow,"cut_ord", 3L);
			} else if (10 == lbeleType) {
				checkHelper.checkDataRow(dataRow,"lbele_code", 3L);
				checkHelper.checkDataRow(dataRow,"is_sno_sep", 3L);
				checkHelper.checkDataRow(dataRow,"cut_ord", 3L);
			}
		}

		// The serial checks run on insert or update whenever the row carries sno_svalue; the other
		// values come from old values when they are unchanged.
		if (2 == lbeleType && dataRow.exists("sno_svalue")) {
			int snoLen = DataRowUtils.getIntOrOld(dataRow, "sno_len");
			int snoStm = DataRowUtils.getIntOrOld(dataRow, "sno_stm");
			String snoFillChar = DataRowUtils.getStringOrOld(dataRow, "sno_fill_char");
			String snoSvalue = DataRowUtils.getStringOrOld(dataRow, "sno_svalue");

			// The start value may not be longer than the serial length. Example: sno_len 4 with
			// "12345" fails with bs.msg.0376.
			if (snoSvalue.length() > snoLen) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0376", snoSvalue));
			} else if (StringUtils.isNotEmpty(snoFillChar) && snoFillChar.length() != 1) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0369"));
			} else {
				try {
					// A non-zero fill_char_leng strips that many leading characters before
					// parsing. Example: 2 with "00A1" leaves "A1". The element select always
					// supplies 0, so a non-zero value comes only from the submitted row.
					String sub = dataRow.existsAndNotEmpty("fill_char_leng")? dataRow.getString("fill_char_leng") : "";
					int leng = StringUtils.isEmpty(sub) ? 0 : Integer.parseInt(sub);
					if (leng != 0 && snoSvalue.length()>leng) {
						snoSvalue = snoSvalue.substring(leng);
					}
					// Parsing in radix sno_stm proves that every character is a digit of that
					// radix; the error message shows the value after any stripping.
					Integer.parseInt(snoSvalue, snoStm);
				} catch (Exception e) {
					throw new BusinessException(messageHelper.getAsFormat("bs.msg.0370", snoSvalue, snoStm));
				}
			}
		}
	}

}
