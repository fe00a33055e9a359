package com.renvevex.ims.common.service.qc.qcclmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class QcClService extends BaseService {

	public void syncQcClPrjs(DataRow params) {
		// 检测参数，若参数异常，则抛出异常
		checkHelper.checkParams(params, new String[] { "org_code", "mtrl_code", "val_src_type", "cl_codes" }, 3L);
		String orgCode = params.getString("org_code");
		String mtrlCode = params.getString("mtrl_code");
		String sql = "select qc_mtrl_prj.org_code,qc_mtrl_prj.mtrl_code,qc_mtrl_prj.seq,qc_mtrl_prj.spl_prj_code,qc_mtrl_prj.spl_sch_code,qc_mtrl_prj.spl_lev,qc_mtrl_prj.aql,qc_mtrl_prj.fix_spl_sqty,qc_mtrl_prj.spl_ac,qc_mtrl_prj.spl_re,qc_mtrl_prj.spl_tool_code,qc_mtrl_prj.val_src_type,qc_mtrl_prj.spl_std,qc_mtrl_prj.spl_count,qc_mtrl_prj.wp_code,qc_mtrl_prj.us_iqc,qc_mtrl_prj.us_pqc,qc_mtrl_prj.us_ov,qc_mtrl_prj.us_is,qc_mtrl_prj.us_fq,qc_mtrl_prj.us_lq,qc_mtrl_prj.us_ol,qc_mtrl_prj.us_fqc,qc_mtrl_prj.us_oqc,qc_mtrl_prj.us_ldqc,qc_mtrl_prj.us_rtqc,qc_mtrl_prj.us_out,qc_mtrl_prj.us_ol_range,qc_mtrl_prj.sku_code,qc_spl_sch.spl_sch_type,qc_spl_sch.spl_sch_name,bs_spl_prj.spl_prj_name from qc_mtrl_prj inner join qc_mtrl on qc_mtrl.org_code= qc_mtrl_prj.org_code and qc_mtrl.mtrl_code = qc_mtrl_prj.mtrl_code inner join qc_spl_sch on qc_spl_sch.org_code= qc_mtrl_prj.org_code and qc_spl_sch.spl_sch_code = qc_mtrl_prj.spl_sch_code inner join bs_spl_prj on bs_spl_prj.org_code= qc_mtrl_prj.org_code and bs_spl_prj.spl_prj_code = qc_mtrl_prj.spl_prj_code where qc_mtrl_prj.org_code = :org_code and qc_mtrl_prj.mtrl_code = :mtrl_code and qc_mtrl.is_valid = 'y' and qc_mtrl_prj.val_src_type in (:type_list) ";
		List<Integer> typeList = new ArrayList<>(16);
		// This is a substring test, so a value such as "12" selects both source types.
		if (params.getString("val_src_type").contains("1")) {
			typeList.add(1);
		}
		if (params.getString("val_src_type").contains("2")) {
			typeList.add(2);
		}
		params.setObject("type_list", typeList);
		DataTable prjs = this.masterDaoHelper.select(sql, params);

		DataTable clCodes = params.getObject("cl_codes", DataTable.class);
		// 根据品检类别设置主品检方案的使用情况
		for (DataRow d : prjs.getRows()) {
			String lauStr = "";
			if (Objects.equals("y", d.getString("us_iqc"))) {
				lauStr += "1,";
			}
			if (Objects.equals("y", d.getString("us_ov"))) {
				lauStr += "2,";
			}
			if (Objects.equals("y", d.getString("us_is"))) {
				lauStr += "3,";
			}
			if (Objects.equals("y", d.getString("us_ol"))) {
				lauStr += "6,";
			}
			if (Objects.equals("y", d.getString("us_oqc"))) {
				lauStr += "8,";
			}
			if (Objects.equals("y", d.getString("us_fqc"))) {
				lauStr += "7,";
			}
			if (Objects.equals("y", d.getString("us_fq"))) {
				lauStr += "4,";
			}
			if (Objects.equals("y", d.getString("us_out"))) {
				lauStr += "11,";
			}
			if (Objects.equals("y", d.getString("us_rtqc"))) {
				lauStr += "10,";
			}
			if (Objects.equals("y", d.getString("us_pqc"))) {
				lauStr += "13,";
			}
			if (StringUtils.isEmpty(lauStr)) {
				// A project with no use flag set gets "1000,", so lau_str is never empty.
				lauStr += "1000,";
			}
			d.setString("lau_str", lauStr);
		}
		DataTable deleteTable = new DataTable();
		DataTable insertTable = new DataTable();
		DataTable clearTable = new DataTable();
		// 品检类别设置复制逻辑
		// 更新品检类别对应属性配置
		for (DataRow d : clCodes.getRows()) {
			// 根据品检类别编码获取品检类别数据
			DataRow clParams = DataRowImpl.create();
			clParams.setString("org_code", orgCode);
			clParams.setString("cl_code", d.getString("cl_code"));
			DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);
			DataTable clPrjs = new DataTable();
			boolean isSubMtrl = false;

			sql = "select mtrl_code,prod_code from bs_complex_mtrl where org_code = :org_code and complex_mtrl_code =:complex_mtrl_code and mtrl_code = :mtrl_code";
			DataRow selectParams = DataRowImpl.create();
			selectParams.setString("org_code", orgCode);
			selectParams.setString("complex_mtrl_code", clRow.getString("mtrl_code"));
			selectParams.setString("mtrl_code", mtrlCode);
			DataTable mtrlTable = this.masterDaoHelper.select(sql, selectParams);
			selectParams = DataRowImpl.create();
			selectParams.setString("org_code", orgCode);
			selectParams.setString("cl_code", clRow.getString("cl_code"));
			selectParams.setObject("type_list", typeList);

			// If the material is a sub-material of the category's complex material, only category
			// rows tagged with this sub_mtrl_code are compared.
			if (mtrlTable.isNotEmpty()) {
				isSubMtrl = true;
				// 料号为品检类别复合料号的子料号时，只查询该副料号的品检属性
				sql = "select qc_cl_prj.org_code,qc_cl_prj.cl_code,qc_cl_prj.seq,qc_cl_prj.spl_prj_code,qc_cl_prj.spl_sch_code,qc_cl_prj.spl_lev,qc_cl_prj.aql,qc_cl_prj.spl_sqty,qc_cl_prj.spl_ac,qc_cl_prj.spl_re,qc_cl_prj.spl_tool_code,qc_cl_prj.val_src_type,qc_cl_prj.spl_std,qc_cl_prj.spl_count,qc_cl_prj.qc_value,qc_cl_prj.spl_ngqty,qc_cl_prj.spl_item_rs,qc_cl_prj.qc_deal_sol,qc_cl_prj.rsp_user,qc_cl_prj.kvalue1,qc_cl_prj.kvalue2,qc_cl_prj.fvalue,qc_cl_prj.qc_kvalue,qc_cl_prj.qc_fvalue,qc_cl_prj.sub_mtrl_code, qc_spl_sch.spl_sch_type \n"
						+ "from qc_cl_prj \n" + "inner join qc_spl_sch on qc_cl_prj.org_code = qc_spl_sch.org_code and qc_cl_prj.spl_sch_code = qc_spl_sch.spl_sch_code  \n"
						+ "where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.sub_mtrl_code =:mtrl_code and qc_cl_prj.val_src_type in (:type_list) ";
				selectParams.setString("mtrl_code", mtrlCode);
				clPrjs = this.masterDaoHelper.select(sql, selectParams);
			} else {
				// 根据品检类别编码和品检属性的来源查询品检类别品检属性表
				sql = "select qc_cl_prj.org_code,qc_cl_prj.cl_code,qc_cl_prj.seq,qc_cl_prj.spl_prj_code,qc_cl_prj.spl_sch_code,qc_cl_prj.spl_lev,qc_cl_prj.aql,qc_cl_prj.spl_sqty,qc_cl_prj.spl_ac,qc_cl_prj.spl_re,qc_cl_prj.spl_tool_code,qc_cl_prj.val_src_type,qc_cl_prj.spl_std,qc_cl_prj.spl_count,qc_cl_prj.qc_value,qc_cl_prj.spl_ngqty,qc_cl_prj.spl_item_rs,qc_cl_prj.qc_deal_sol,qc_cl_prj.rsp_user,qc_cl_prj.kvalue1,qc_cl_prj.kvalue2,qc_cl_prj.fvalue,qc_cl_prj.qc_kvalue,qc_cl_prj.qc_fvalue,qc_cl_prj.sub_mtrl_code, qc_spl_sch.spl_sch_type \n"
						+ "from qc_cl_prj \n" + "inner join qc_spl_sch on qc_cl_prj.org_code = qc_spl_sch.org_code and qc_cl_prj.spl_sch_code = qc_spl_sch.spl_sch_code  \n"
						+ "where qc_cl_prj.org_code=:org_code and qc_cl_prj.cl_code=:cl_code and qc_cl_prj.val_src_type in (:type_list) ";
				clPrjs = this.masterDaoHelper.select(sql, selectParams);
			}
			DataTable clMtrlPrjs = new DataTable();
			for (DataRow prjRow : prjs.getRows()) {
				// 将料号品检属性中适用于该品检类别的数据复制到一临时表中
				if (prjRow.getString("lau_str").contains(clRow.getInt("lau_type") + ",")) {
					// 品检类别和料号品检属性都有SKU时，只同步SKU相同的数据
					if (clRow.existsAndNotEmpty("sku_code")) {
						if (prjRow.existsAndNotEmpty("sku_code")) {
							if (Objects.equals(clRow.getString("sku_code"), prjRow.getString("sku_code"))) {
								DataRow clMtrlPrj = DataRowImpl.create();
								// Each category gets its own copy, because prjs is read again for
								// the next category and the seq and cl_code edits below must not
								// carry over.
								clMtrlPrj.addAll(prjRow);
								clMtrlPrjs.add((DataRowImpl) clMtrlPrj);
							}
							continue;
						}
					}
					DataRow clMtrlPrj = DataRowImpl.create();
					clMtrlPrj.addAll(prjRow);
					clMtrlPrjs.add((DataRowImpl) clMtrlPrj);
				}
			}

			// 对比品检类别现有的品检属性与料号品检属性
			DataTable clInsertTable = new DataTable();
			for (DataRow clPrjRow : clPrjs.getRows()) {
				boolean clearFlag = true;
				for (Iterator<DataRowImpl> iterator = clMtrlPrjs.iterator(); iterator.hasNext();) {
					DataRowImpl clMtrlPrjRow = iterator.next();
					if (Objects.equals(clMtrlPrjRow.getString("spl_prj_code"), clPrjRow.getString("spl_prj_code"))) {
						clearFlag = false;
						// 只有品检结果为0且无品检值的明细才被替换
						if (clPrjRow.getInt("spl_item_rs") == 0 && StringUtils.isEmpty(clPrjRow.getString("qc_value"))) {
							// delete 将品检类别中满足条件的明细删除
							DataRow deleteRow = new DataRowImpl();
							deleteRow.setObject("old_org_code", orgCode);
							deleteRow.setObject("old_cl_code", clRow.getObject("cl_code"));
							deleteRow.setObject("old_seq", clPrjRow.getObject("seq"));
							deleteTable.add((DataRowImpl) deleteRow);
							// 将品检类别中满足条件的明细复制到insert,后在统一新增
							clMtrlPrjRow.setLong("seq", clPrjRow.getLong("seq"));
							clInsertTable.add(clMtrlPrjRow);
						}
						// Each matched material row is removed here, so what is left in clMtrlPrjs
						// afterwards holds only projects the category does not have yet; those are
						// appended below with new seq values.
						iterator.remove();
					}
				}
				// 料号品检属性中已没有的明细，在来源包含3时清除
				if (params.getString("val_src_type").contains("3") && clearFlag && clPrjRow.getInt("spl_item_rs") == 0 && StringUtils.isEmpty(clPrjRow.getString("qc_value"))) {
					DataRow clearRow = new DataRowImpl();
					clearRow.setObject("old_org_code", orgCode);
					clearRow.setObject("old_cl_code", clRow.getObject("cl_code"));
					clearRow.setObject("old_seq", clPrjRow.getObject("seq"));
					clearTable.add((DataRowImpl) clearRow);
				}
			}

			// 计算品检属性中的最大值序号
			long seq = 0;
			sql = "select max(seq) as count from qc_cl_prj where org_code=:org_code and cl_code=:cl_code ";
			selectParams = DataRowImpl.create();
			selectParams.setString("org_code", orgCode);
			selectParams.setString("cl_code", clRow.getString("cl_code"));
			DataRow countRow = this.masterDaoHelper.selectOne(sql, selectParams);
			if (null != countRow) {
				seq = countRow.getLong("count");
			}
			// 将品检类别品检属性中, 品检属性来源是料号的品检属性明细加入临时表
			for (DataRow clMtrlPrjRow : clMtrlPrjs.getRows()) {
				// New rows continue after the current maximum seq: with max 5 and two new projects
				// they get 6 and 7; with no result row they start at 1.
				clMtrlPrjRow.setLong("seq", ++seq);
				clInsertTable.add((DataRowImpl) clMtrlPrjRow);
			}

			for (DataRow clInsertPrjRow : clInsertTable.getRows()) {
				if (clInsertPrjRow.getInt("spl_sch_type") == 0 && clInsertPrjRow.existsAndNotEmpty("fix_spl_sqty")) {
					clInsertPrjRow.setNumeric("spl_sqty", clInsertPrjRow.getNumeric("fix_spl_sqty"));
				} else {
					clInsertPrjRow.setNumeric("spl_sqty", BigDecimal.ONE);
				}
				clInsertPrjRow.setString("cl_code", clRow.getString("cl_code"));
				// Inserted rows start with result 0 and, when no qc_value is set, meet the replace
				// condition on the next sync.
				clInsertPrjRow.setInt("spl_item_rs", 0);

				// 获取品检方案相关数据
				DataRow qcSplSchParam = DataRowImpl.create();
				qcSplSchParam.setObject("org_code", clInsertPrjRow.getObject("org_code"));
				qcSplSchParam.setObject("spl_sch_code", clInsertPrjRow.getObject("spl_sch_code"));
				DataRow qcSplSchRow = checkHelper.checkData("qc_spl_sch", qcSplSchParam, 1L);
				// 根据设置的sch判定类型,sqty来计算料号品检属性中ac,re
				Params acReParams = Params.create();

				acReParams.setObject("org_code", clInsertPrjRow.getObject("org_code"));
				acReParams.setObject("mtrl_code", mtrlCode);
				acReParams.setObject("spl_prj_code", clInsertPrjRow.getObject("spl_prj_code"));
				acReParams.setObject("spl_sch_code", qcSplSchRow.getObject("spl_sch_code"));
				// 取值方案类型
				acReParams.setObject("spl_sch_type", qcSplSchRow.getObject("spl_sch_type"));
				acReParams.setObject("sd_mqty", clRow.getObject("sd_mqty"));
				acReParams.setObject("spl_lev", clInsertPrjRow.getObject("spl_lev"));
				acReParams.setObject("aql", clInsertPrjRow.getObject("aql"));
				acReParams.setObject("qc_lev105e", clRow.getObject("qc_lev105e"));
				acReParams.setObject("qc_lev1916", clRow.getObject("qc_lev1916"));

				// 根据参数，获取品检水准等相关数据
				// 获取品检属性策略的品检方案
				DataRow acReResult = getAcre(acReParams, clRow.getInt("lau_type"));
				if (acReResult.existsAndNotEmpty("spl_re")) {
					// 设置接收数,判退数
					clInsertPrjRow.setObject("spl_ac", acReResult.getObject("spl_ac"));
					clInsertPrjRow.setObject("spl_re", acReResult.getObject("spl_re"));
				} else if (clInsertPrjRow.getInt("spl_sch_type") == 0) {
					if (clInsertPrjRow.existsAndNotEmpty("spl_ac")) {
						// For type 0 with no AC/RE from getAcre, a reject count larger than
						// sd_mqty falls back to accept 0, reject 1; for example re 30 with sd_mqty
						// 20.
						if (NumberUtils.greater(new BigDecimal(clInsertPrjRow.getInt("spl_re")), clRow.getNumeric("sd_mqty"))) {
							clInsertPrjRow.setInt("spl_ac", 0);
							clInsertPrjRow.setInt("spl_re", 1);
						}
					}
				} else {
					// 其他类型的方案默认接收数为0,判退数为1
					clInsertPrjRow.setObject("spl_ac", 0);
					clInsertPrjRow.setObject("spl_re", 1);
				}
				// 设置抽样数量,方案类型为0的按单计件时重新计算抽样数
				// 计件时根据料号所对应的品检类别数来更新
				clInsertPrjRow.setObject("spl_sqty", DataRowUtils.getObjectOrOldDef(acReResult, "spl_sqty", BigDecimal.ONE));
				if (clInsertPrjRow.getInt("spl_sch_type") == 0) {
					if (clInsertPrjRow.existsAndNotEmpty("fix_spl_sqty")) {
						if (NumberUtils.greater(clInsertPrjRow.getNumeric("fix_spl_sqty"), clRow.getNumeric("sd_mqty"))) {
							clInsertPrjRow.setNumeric("spl_sqty", clRow.getNumeric("sd_mqty"));
						} else {
							clInsertPrjRow.setNumeric("spl_sqty", clInsertPrjRow.getNumeric("fix_spl_sqty"));
						}
					}
				}
				if (acReResult.existsAndNotEmpty("qc_kvalue")) {
					clInsertPrjRow.setObject("qc_kvalue", acReResult.getObject("qc_kvalue"));
				}
				if (acReResult.existsAndNotEmpty("qc_fvalue")) {
					clInsertPrjRow.setObject("qc_fvalue", acReResult.getObject("qc_fvalue"));
				}
				// 料号为复合料号的子料号时记录副料号

				if (isSubMtrl) {
					// Tagging the sub-material code lets the sub-material query above find these
					// rows on a later sync.
					clInsertPrjRow.setObject("sub_mtrl_code", mtrlCode);
				}
				insertTable.add((DataRowImpl) clInsertPrjRow);
			}
		}
		// 批量更新品检类别品检属性
		if (deleteTable.isNotEmpty()) {
			// Deletes run before inserts because a replaced row is inserted again under its old
			// seq; deleting first frees that org_code, cl_code and seq before the insert reuses
			// it.
			this.masterDaoHelper.deleteTable("qc_cl_prj", deleteTable.getRows());
		}
		if (insertTable.isNotEmpty()) {
			this.masterDaoHelper.insertTable("qc_cl_prj", insertTable.getRows());
		}
		if (clearTable.isNotEmpty()) {
			this.masterDaoHelper.deleteTable("qc_cl_prj", clearTable.getRows());
		}
	}
}
