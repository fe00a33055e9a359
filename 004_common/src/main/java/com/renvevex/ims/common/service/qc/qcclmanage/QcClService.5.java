package com.renvevex.ims.common.service.qc.qcclmanage;
import com.renvevex.ims.common.service.qc.splschmanage.QcSplSchCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 质检申请工单
 *
 */
public class QcClService extends BaseService {


	@Autowired
	private QcSplSchCommonService qcSplSchCommonService;

	/**
	 * 根据检查物料与项目得到可用的项目list 和组合检查的物料list
	 *
	 * @param params  mtrl_code,org_code,sku_code
	 * @param lauType 环节
	 * @return
	 */
	public DataRow getPrjDataAndComplexMtrl(DataRow params, Integer lauType) {
		DataRow resultRow = new DataRowImpl();
		DataTable resultTable = new DataTable();
		DataTable mtrlTable = new DataTable();
		String sql = "select qc_mtrl_prj.*,qc_spl_sch.spl_sch_type,qc_spl_sch.spl_sch_name,bs_spl_prj.spl_prj_name,vi_bs_spl_tool.spl_tool_name," +
				"qc_mtrl_prj_mas.qctp_codes from qc_mtrl_prj " +
				"left join qc_mtrl_prj_mas on qc_mtrl_prj_mas.org_code= qc_mtrl_prj.org_code and qc_mtrl_prj_mas.mtrl_code = qc_mtrl_prj.mtrl_code and qc_mtrl_prj_mas.seq = qc_mtrl_prj.seq " +
				"inner join qc_mtrl on qc_mtrl.org_code= qc_mtrl_prj.org_code and qc_mtrl.mtrl_code = qc_mtrl_prj.mtrl_code " +
				"inner join qc_spl_sch on qc_spl_sch.org_code= qc_mtrl_prj.org_code and qc_spl_sch.spl_sch_code = qc_mtrl_prj.spl_sch_code " +
				"inner join bs_spl_prj on bs_spl_prj.org_code= qc_mtrl_prj.org_code and bs_spl_prj.spl_prj_code = qc_mtrl_prj.spl_prj_code " +
				"left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_mtrl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_mtrl_prj.spl_tool_code\n" +
				"where qc_mtrl_prj.org_code = :org_code and qc_mtrl_prj.mtrl_code = :mtrl_code and qc_mtrl.is_valid = 'y' ";


		String whereSql = "";
		// lauType is unboxed here, so a null throws NullPointerException. A value without a branch
		// adds no stage filter.
		if (lauType == 1) {
			//来料检验
			whereSql += " and qc_mtrl_prj.us_iqc = 'y' ";
		} else if (lauType == 2) {
			//过程检
			whereSql += " and qc_mtrl_prj.us_ov = 'y' ";
		} else if (lauType == 3) {
			//上架质检
			whereSql += " and qc_mtrl_prj.us_is = 'y' ";
		} else if (lauType == 6) {
			//领料质检
			whereSql += " and qc_mtrl_prj.us_ol = 'y' ";
		} else if (lauType == 8) {
			//出货质检
			whereSql += " and qc_mtrl_prj.us_oqc = 'y' ";
		} else if (lauType == 7) {
			//成品质检
			whereSql += " and qc_mtrl_prj.us_fqc = 'y' ";
		} else if (lauType == 4) {
			//系统首检
			whereSql += " and qc_mtrl_prj.us_fq = 'y' ";
		} else if (lauType == 11) {
			//外协
			whereSql += " and qc_mtrl_prj.us_out = 'y' ";
		} else if (lauType == 10) {
			//退料质检
			whereSql += " and qc_mtrl_prj.us_rtqc = 'y' ";
		} else if (lauType == 12) {
			//专检
			whereSql += " and qc_mtrl_prj_mas.us_qctp = 'y' ";
		} else if (lauType == 13) {
			//成品抽检
			whereSql += " and qc_mtrl_prj.us_pqc = 'y' ";
		}

		// With a sku_code, both sku-specific and generic rows match; without one, only generic
		// rows match.
		if (params.existsAndNotEmpty("sku_code")) {
			whereSql += " and (qc_mtrl_prj.sku_code is null or qc_mtrl_prj.sku_code = :sku_code) ";
		} else {
			whereSql += "and qc_mtrl_prj.sku_code is null ";
		}
		// wp_code narrows the rows only when it is given.
		if (params.existsAndNotEmpty("wp_code")) {
			whereSql += " and (qc_mtrl_prj.wp_code is null or qc_mtrl_prj.wp_code = :wp_code)";
		}

		// whereSql is reused for the component query below, so its stage, sku and wp filters and
		// its ordering apply there too.
		whereSql += " order by qc_mtrl_prj.seq ";

		DataTable prjs = masterDaoHelper.select(sql + whereSql, params);

		// Only exact matches count, because the comma-separated codes are not trimmed. A missing
		// qctp_code keeps no rows.
		if (lauType == 12 && prjs.isNotEmpty()) {
			//专检只保留qctp_codes中包含qctp_code的项目
			prjs.forEach(d -> {
				if (d.existsAndNotEmpty("qctp_codes")) {
					if (Arrays.asList(d.getString("qctp_codes").split(",")).contains(params.getString("qctp_code"))) {
						d.setString("has_qtcode", "y");
					} else {
						d.setString("has_qtcode", "n");
					}
				} else {
					d.setString("has_qtcode", "n");
				}
			});

			List<DataRowImpl> prjsAll = (List) prjs.stream().filter(x -> StringUtils.equals(x.getString("has_qtcode"), "y")).collect(Collectors.toList());
			prjs.clear();
			prjs.addRows(prjsAll);
		}

		// Component materials are looked up only when the material itself has no usable projects.
		if (prjs.isEmpty()) {
			//没有可用的项目,需要判断是不是组合检查
			sql = "select a.mtrl_code,a.prod_code,a.complex_mtrl_code from bs_complex_mtrl a " +
					"inner join bs_complex_mtrl_hd b on a.org_code  = b.org_code and a.complex_mtrl_code = b.complex_mtrl_code " +
					" where a.org_code = :org_code and (b.complex_mtrl_code = :mtrl_code or b.complex_prod_code = :mtrl_code)";

			mtrlTable = masterDaoHelper.select(sql, params);

			DataTable complexMtrlPrjs = new DataTable();
			if (mtrlTable.isNotEmpty()) {
				List<String> mtrlCodeList = new ArrayList<>();
				for (DataRow d : mtrlTable.getRows()) {
					// If the code matched as the combined material, take the component's
					// mtrl_code; if it matched as the combined product, take prod_code.
					if (Objects.equals(params.getString("mtrl_code"), d.getString("complex_mtrl_code"))) {
						mtrlCodeList.add(d.getString("mtrl_code"));
					} else {
						mtrlCodeList.add(d.getString("prod_code"));
					}
				}
				// mtrl_code_list is left in the caller's params.
				params.setObject("mtrl_code_list", mtrlCodeList);
				sql = "select qc_mtrl_prj.*,qc_spl_sch.spl_sch_type,qc_spl_sch.spl_sch_name,bs_spl_prj.spl_prj_name,vi_bs_spl_tool.spl_tool_name," +
						"qc_mtrl_prj_mas.qctp_codes from qc_mtrl_prj " +
						"left join qc_mtrl_prj_mas on qc_mtrl_prj_mas.org_code= qc_mtrl_prj.org_code and qc_mtrl_prj_mas.mtrl_code = qc_mtrl_prj.mtrl_code and qc_mtrl_prj_mas.seq = qc_mtrl_prj.seq " +
						"inner join qc_mtrl on qc_mtrl.org_code= qc_mtrl_prj.org_code and qc_mtrl.mtrl_code = qc_mtrl_prj.mtrl_code " +
						"inner join qc_spl_sch on qc_spl_sch.org_code= qc_mtrl_prj.org_code and qc_spl_sch.spl_sch_code = qc_mtrl_prj.spl_sch_code " +
						"inner join bs_spl_prj on bs_spl_prj.org_code= qc_mtrl_prj.org_code and bs_spl_prj.spl_prj_code = qc_mtrl_prj.spl_prj_code " +
						"left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_mtrl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_mtrl_prj.spl_tool_code\n" +
						"where qc_mtrl_prj.org_code = :org_code and qc_mtrl_prj.mtrl_code in (:mtrl_code_list) and qc_mtrl.is_valid = 'y' ";

				complexMtrlPrjs = masterDaoHelper.select(sql + whereSql, params);
			}

			if (lauType == 12 && complexMtrlPrjs.isNotEmpty()) {
				//专检只保留qctp_codes中包含qctp_code的项目
				complexMtrlPrjs.forEach(d -> {
					if (d.existsAndNotEmpty("qctp_codes")) {
						if (Arrays.asList(d.getString("qctp_codes").split(",")).contains(params.getString("qctp_code"))) {
							d.setString("has_qtcode", "y");
						} else {
							d.setString("has_qtcode", "n");
						}
					} else {
						d.setString("has_qtcode", "n");
					}
				});

				List<DataRowImpl> complexMtrlPrjsAll = (List) complexMtrlPrjs.stream().filter(x -> StringUtils.equals(x.getString("has_qtcode"), "y")).collect(Collectors.toList());
				complexMtrlPrjs.clear();
				complexMtrlPrjs.addRows(complexMtrlPrjsAll);
			}

			if (complexMtrlPrjs.isNotEmpty()) {
				complexMtrlPrjs.forEach(prj -> {
					DataRow commParam = DataRowImpl.create();
					commParam.setString("org_code", prj.getString("org_code"));
					commParam.setString("mtrl_code", prj.getString("mtrl_code"));

					DataRow mtrlRow = checkHelper.checkData("bs_mtrl", commParam, 9L);
					// sub_mtrl_code records which component each project came from.
					prj.setString("sub_mtrl_code", prj.getString("mtrl_code"));
					prj.setString("sub_mtrl_name", mtrlRow.getString("mtrl_name"));
				});
				resultTable.addRows(complexMtrlPrjs.getRows());
			} else {
				// If no component has projects, mtrls is returned empty as well.
				mtrlTable = new DataTable();
			}
		} else {
			resultTable = prjs;
		}

		/**
		 * spl_sqty 项目抽检数
		 * spl_item_rs 检验结果
		 * ac	判定数ac
		 * re  判定数re
		 * seq seq
		 */
		if (resultTable.isNotEmpty()) {
			// seq is renumbered from 1 in result order, replacing the stored seq.
			long seq = 1;
			for (DataRowImpl prj : resultTable.getRows()) {
				// Only scheme type 0 with a fix_spl_sqty uses that fixed count; every other case
				// starts at 1.
				if(prj.getInt("spl_sch_type")==0&&prj.existsAndNotEmpty("fix_spl_sqty")){
					prj.setNumeric("spl_sqty",prj.getNumeric("fix_spl_sqty"));
				}else {
					prj.setNumeric("spl_sqty", BigDecimal.ONE);
				}
				prj.setInt("spl_item_rs", 0);
				prj.setInt("ac", 0);
				prj.setInt("re", 1);
				prj.setLong("seq", seq++);
			}
		}else{
		    // The error is raised only when check_mtrl_prj is given; otherwise empty tables are
		    // returned. Types without a branch keep the us_iqc label.
		    if(params.existsAndNotEmpty("check_mtrl_prj")){
				String columnMsg = messageHelper.getColumn("us_iqc");
				if (lauType == 1) {
					//来料检验
					columnMsg = messageHelper.getColumn("us_iqc");
				} else if (lauType == 2) {
					//过程检
					columnMsg = messageHelper.getColumn("us_ov");
				} else if (lauType == 3) {
					//上架质检
					columnMsg = messageHelper.getColumn("us_is");
				} else if (lauType == 8) {
					//出货质检
					columnMsg = messageHelper.getColumn("us_oqc");
				} else if (lauType == 7) {
					//成品质检
					columnMsg = messageHelper.getColumn("us_fqc");
				} else if (lauType == 4) {
					//系统首检
					columnMsg = messageHelper.getColumn("us_fq");
				} else if (lauType == 11) {
					//外协
					columnMsg = messageHelper.getColumn("us_out");
				} else if (lauType == 10) {
					//退料质检
					columnMsg = messageHelper.getColumn("us_rtqc");
				} else if (lauType == 12) {
					//专检质检
					columnMsg = messageHelper.getColumn("us_qctp");
				} else if (lauType == 13) {
					//成品抽检
					columnMsg = messageHelper.getColumn("us_pqc");
				}

				throw new BusinessException(messageHelper.getAsFormat("qc.msg.0183",DataRowUtils.getStringOrOld(params, "org_code"),DataRowUtils.getStringOrOld(params, "mtrl_code"), columnMsg));
			}
		}
		// When the lookup matched the product code, mtrl_code is replaced by prod_code, so mtrls
		// carries the same codes used for the project query.
		if (mtrlTable.isNotEmpty()) {
			mtrlTable.forEach(d -> {
				if (!Objects.equals(params.getString("mtrl_code"), d.getString("complex_mtrl_code"))) {
					d.setString("mtrl_code", d.getString("prod_code"));
				}
			});
		}
		resultRow.setObject("prjs", resultTable);
		resultRow.setObject("mtrls", mtrlTable);
		return resultRow;
	}

	/**
	 * 获取质检物料相关参数
	 *
	 * @param params
	 * @param lauType
	 * @return
	 */
	public DataRow getMtrlParams(DataRow params, Integer lauType) {
		//是否是状态检验
		if (Arrays.asList(1, 8, 7, 12, 13).contains(lauType)) {
			getIsStsQc(params, lauType);
		} else {
			params.setString("is_sts_qc", "n");
		}

		// These two levels are set on every call, overwriting whatever the caller passed.
		params.setInt("qc_lev1916", 7);

		params.setInt("qc_lev105e", 1);

		getTsplCtrl(params, lauType);
		// This must run after getTsplCtrl, so that types other than 1, 8 and 7 always end with
		// tspl_ctrl 2.
		if (!Arrays.asList(1, 8, 7).contains(lauType)) {
			params.setInt("tspl_ctrl", 2);
		}
		return params;
	}



	/**
	 * 获取判定数ac re 抽检数
	 *
	 * @param params
	 * @param lauType
	 * @return
	 */
	public DataRow getAcre(DataRow params, Integer lauType) {
		DataRow result = DataRowImpl.create();
		// For types other than 1, 8, 7 and 13, the caller's levels are overwritten before lookup.
		if (!Arrays.asList(1, 8, 7, 13).contains(lauType)) {
			params.setInt("qc_lev1916", 7);
			params.setInt("qc_lev105e", 1);
		}

		DataRow acre = getAcre(params, params, lauType);
		if (acre.existsAndNotEmpty("ac_re")) {
			// ac_re is split on single spaces, taking the first token as ac and the last as re. "0
			// 1" gives ac 0 and re 1, while a leading space would make parseInt fail on "".
			String[] acreArray = acre.getString("ac_re").split(" ");
			result.setInt("spl_ac", Integer.parseInt(acreArray[0]));
			result.setInt("spl_re", Integer.parseInt(acreArray[acreArray.length - 1]));
		}

		// The sample count is capped at sd_mqty and any fraction is dropped: spl_qty 50 with
		// sd_mqty 12.5 gives 12.
		BigDecimal sdMqty =DataRowUtils.getNumericOrOld(params, "sd_mqty");
		int splQty = acre.getInt("spl_qty");
		if (NumberUtils.greaterEqual(BigDecimal.valueOf(splQty), sdMqty)) {
			splQty = sdMqty.intValue();
		}
		// spl_sqty is set only for non-fixed schemes with a positive count; otherwise the key is
		// left out of the result.
		if (DataRowUtils.getIntOrOld(params, "spl_sch_type") != 0 && splQty > 0) {
			result.setNumeric("spl_sqty", BigDecimal.valueOf(splQty));
		}

		if (acre.existsAndNotEmpty("spl_value")) {
			//31:k值  32:f值  33:k值与f值以空格分隔
			int splLev = DataRowUtils.getIntOrOld(params, "spl_lev");
			if (splLev == 31) {
				result.setNumeric("qc_kvalue", new BigDecimal(acre.getString("spl_value")));
				result.setNumeric("qc_fvalue", BigDecimal.ZERO);

			} else if (splLev == 32) {
				result.setNumeric("qc_kvalue", BigDecimal.ZERO);
				result.setNumeric("qc_fvalue", new BigDecimal(acre.getString("spl_value")));

			} else if (splLev == 33) {
				// spl_lev 33 expects spl_value as two numbers separated by one space, k first and
				// f second.
				result.setNumeric("qc_kvalue", new BigDecimal(acre.getString("spl_value").split(" ")[0]));
				result.setNumeric("qc_fvalue", new BigDecimal(acre.getString("spl_value").split(" ")[1]));
			}
		}
        return result;
	}

	/**
	 * 根据实际检测值计算结果
	 *
	 * @param params
	 * @param lauType
	 * @return
	 */
	public DataRow get1916Result(DataRow params, Integer lauType) {
		//验证质检申请单存在
		DataRow clParams = DataRowImpl.create();
		clParams.setString("org_code", params.getString("org_code"));
		clParams.setString("cl_code", params.getString("cl_code"));
		DataRow clRow = checkHelper.checkData("qc_cl", clParams, 1L);
		if (clRow.existsAndNotEmpty("sup_code")) {
			params.setString("sup_code", clRow.getString("sup_code"));
		}
		if (clRow.existsAndNotEmpty("cust_code")) {
			params.setString("cust_code", clRow.getString("cust_code"));
		}
		// The levels must be set before the ac/re lookup that uses them.
		getQcLev(params, lauType);
		DataRow acre = getAcre(params, params, lauType);
		String sql = "select qc_value from qc_cl_proc where org_code=:org_code and cl_code=:cl_code and spl_prj_code=:spl_prj_code ";
		DataTable procs = masterDaoHelper.select(sql, params);
		DataRow resultRow = DataRowImpl.create();
		List<BigDecimal> valueList = new ArrayList<>();
		// Stored values have their spaces stripped first. A non-empty qc_value parameter then
		// replaces them all: "1.2, 1.3" becomes [1.2, 1.3].
		procs.forEach(d -> valueList.add(new BigDecimal(d.getString("qc_value").replace(" ", ""))));
		if (params.existsAndNotEmpty("qc_value")) {
			valueList.clear();
			String[] qcValues = params.getString("qc_value").split(",");
			for (String val : qcValues) {
				valueList.add(new BigDecimal(val.replace(" ", "")));
			}
		}
		BigDecimal sum = BigDecimal.ZERO;
		for (BigDecimal value : valueList) {
			sum = NumberUtils.add(sum, value);
		}
		//均值等于第一个值时 认为还没检测
		if (valueList.size() > 1 && NumberUtils.equal(NumberUtils.divide(sum, valueList.size()), valueList.get(0))) {
			resultRow.setString("err", "y");
			return resultRow;
		}
		// A spl_lev other than 31, 32 or 33 returns the empty resultRow created above.
		Integer splLev = params.getInt("spl_lev");
		BigDecimal lowValue = null;
		if (params.existsAndNotEmpty("low_value")) {
			lowValue = params.getNumeric("low_value");
		}
		BigDecimal highValue = null;
		if (params.existsAndNotEmpty("high_value")) {
			highValue = params.getNumeric("high_value");
		}
		// The limits ±999999999 count as "no limit" here. specType becomes 2 only when both limits
		// remain, otherwise it stays 1.
		if (NumberUtils.equal(new BigDecimal("999999999"), params.getNumeric("high_value"))) {
			highValue = null;
		}
		if (NumberUtils.equal(new BigDecimal("-999999999"), params.getNumeric("low_value"))) {
			lowValue = null;
		}
		Integer specType = 1;
		if (lowValue != null && highValue != null) {
			specType = 2;
		}
		if (splLev == 31 || splLev == 32) {
			BigDecimal splValue = new BigDecimal(acre.getString("spl_value"));
			resultRow = qcSplSchCommonService.get1916Result(valueList, splValue, splLev, specType, lowValue, highValue);
		} else if (splLev == 33) {
			String[] splValueStrs = acre.getString("spl_value").split(" ");
			BigDecimal splValue = new BigDecimal(splValueStrs[0]);
			// Type 33 is judged twice, as 31 with the first number and as 32 with the second. The
			// result is y only when both are y, and f_result comes from the second run.
			resultRow = qcSplSchCommonService.get1916Result(valueList, splValue, 31, specType, lowValue, highValue);
			splValue = new BigDecimal(splValueStrs[1]);
			DataRow resultRow2 = qcSplSchCommonService.get1916Result(valueList, splValue, 32, specType, lowValue, highValue);
			resultRow.setNumeric("f_result", resultRow2.getNumeric("f_result"));
			if (Objects.equals("y", resultRow.getString("result")) && Objects.equals("y", resultRow2.getString("result"))) {
				resultRow.setString("result", "y");
			} else {
				resultRow.setString("result", "n");
			}
		}
		return resultRow;
	}

}
