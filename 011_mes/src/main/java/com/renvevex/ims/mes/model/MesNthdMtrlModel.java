/*
 * Serves as the master-data model for mes_nthd_mtrl. Its list query joins the organization, the
 * material and the creator and updater name views. Updates match rows on org_code plus mtrl_code,
 * new rows default is_valid to "y", and org_code and mtrl_code are checked against ims_org and
 * bs_mtrl. The nthd_type column stores a comma-separated list of codes. Import maps each Excel
 * item to a checked code, and export maps each stored code back to its display name.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * ModelCode : mes_nthd_mtrl<br/>
 * 耐热不流胶物料信息
 */
@DataModel("mes/mesNthdMtrl")
public class MesNthdMtrlModel extends MasterDataModel {

	public MesNthdMtrlModel() {
		setModelCode("mes_nthd_mtrl");
		setBaseSelectSql(
				  "select mes_nthd_mtrl.*,\n"
				+ "org.org_name ,\n"
				+ "mtrl.mtrl_name ,mtrl.mtrl_desc ,mtrl.mtrl_spcl ,\n"
				+ "vcn.created_name ,\n"
				+ "vun.updated_name \n"
				+ "from mes_nthd_mtrl\n"
				+ "left join ims_org org on org.org_code =mes_nthd_mtrl.org_code \n"
				+ "left join bs_mtrl mtrl on mes_nthd_mtrl.mtrl_code =mtrl.mtrl_code and mes_nthd_mtrl.org_code= mtrl.org_code \n"
				+ "left join vi_created_name vcn on vcn.user_code =mes_nthd_mtrl.created_by \n"
				+ "left join vi_updated_name vun on vun.user_code =mes_nthd_mtrl.updated_by ");

		//更新条件
		setUpdateWhereColumns("org_code","mtrl_code");

		//新增默认值
		setDefaultValueProvider(values->{
			values.setString("is_valid", "y");
		});

		//外键约束
		addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org",CoreUtils.bitOr(9L)));
		addVerificationRule(new UpdateRelationVerificationRule("mtrl_code","bs_mtrl",CoreUtils.bitOr(9L)));
	}

	/**
	 * 解析列值自定义转换(复数值列转换)
	 */
	@Override
	public String importColumnCustomConverter(final String columnCode, final String excelValue) {
		// Only nthd_type gets custom conversion; every other column returns an empty string from
		// this override.
		if ("nthd_type".equals(columnCode)){
			StringBuilder sBuilder=new StringBuilder();
			// A null or empty Excel value skips the loop and yields an empty string, not an error.
			if (StringUtils.isNotEmpty(excelValue)){
				// Each comma-separated item is converted and checked on its own, then rejoined in
				// input order. For example, "x,y" becomes the code for x, a comma, then the code
				// for y; an item that fails checkColumnValue stops the conversion.
				String[] exceValueArr=excelValue.split(",");
				for (String s:exceValueArr){
					String v = columnMapHelper.getColumnValue(columnCode,s);
					columnMapHelper.checkColumnValue(columnCode, v);
					// The separator goes before every item except the first, so the result has no
					// leading or trailing comma.
					if (sBuilder.length()>0){
						sBuilder.append(",");
					}
					sBuilder.append(v);
				}
			}
			return sBuilder.toString();
		}
		return "";
	}

	/**
	 * 导出数据to excel
	 * @param exportParams
	 * @param response
	 */
	@Override
	protected void internalExport(final Params exportParams,final HttpServletResponse response) {
		// beforeExport and afterExport bracket the export helper call, so the custom mapping below
		// runs between them.
		beforeExport(exportParams, response);
		exportHelper.export(this, exportParams, response, eventObject -> {
			// The callback handles only mapped nthd_type cells of this model; it returns null for
			// every other cell.
			if (eventObject.getModel() == this && eventObject.isColumnMap() && "nthd_type".equals(eventObject.getColumnCode())) {
				StringBuilder sBuilder=new StringBuilder();
				String val = eventObject.getDataRow().getString("nthd_type");
				// Stored values are split on commas, and each code is replaced by its display
				// name, keeping the order and the comma separators.
				String[] values = val.split(",");
				for (String s : values){
					if (sBuilder.length() > 0) {
						sBuilder.append(",");
					}
					sBuilder.append(columnMapHelper.getColumnValueName("nthd_type", s));
				}
				return sBuilder.toString();
			}
			return null;
		});
		afterExport(exportParams);
	}
}
