/*
 * Validates a maintenance document header before an operation. check reads the bit mask
 * params.check_type and handles each flag that is set. Some flags test a header field such as
 * eam_mn_stat, eam_mn_type or eam_model_src. Others run an existence query through MasterDaoHelper
 * on the eam_mn_md_dt lines, joined to bs_spare_md via eam_model_code. Failures go through
 * BusinessAssertion with localized MessageHelper text, except the store-permission check, which
 * throws BusinessException itself. Checks run in the order written rather than by bit value, and a
 * null header row skips them all.
 */
package com.renvevex.ims.common.intercept.eam;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.intercept.util.AbstractCheckDataIntercept;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description 备件维护处理
 */
public class EamMnHdCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private MessageHelper messageHelper;
	@Autowired
	private MasterDaoHelper masterDaoHelper;
	@Autowired
	protected RequestHelper requestHelper;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private ConfigHelper configHelper;

	/**
	 * Returns the fixed model code eam_mn_hd; the queries in check read the matching eam_mn_md_dt
	 * detail table.
	 */
	public String getModelCode() {
		return "eam_mn_hd";
	}

	@Override
	public void check(DataRow params, DataRow dataRow){

		// Bit mask of requested checks; for example 2560 = 512 + 2048 asks for the eam_mn_stat 2
		// test and the unprocessed-quantity test.
		BigInteger checkType = CoreUtils.getBigInteger(params,"check_type");

		if(dataRow != null) {
			// 验证是否未提交
			if (CoreUtils.bitIsSet(checkType, 512L)) {
				boolean flag = dataRow.getInt("eam_mn_stat") == 2;
				BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow,"eam_mn_code","eam_mn_stat"));
			}

			// 验证是否为院外申购
			if (CoreUtils.bitIsSet(checkType, 1024L)) {
				// Flags 1024, 8192, 16384, 32768, 1048576 and 2097152 each demand one eam_mn_type
				// value (6, 3, 1, 4, 8 and 7 respectively), so at most one of them can pass on a
				// given header.
				boolean flag = dataRow.getInt("eam_mn_type") == 6;
				BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow,"eam_mn_code","eam_mn_type"));
			}

			// 验证是否为计划维护
			if (CoreUtils.bitIsSet(checkType, 8192L)) {
				boolean flag = dataRow.getInt("eam_mn_type") == 3;
				BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow,"eam_mn_code","eam_mn_type"));
			}

			// 验证是否为应急报修
			if (CoreUtils.bitIsSet(checkType, 16384L)) {
				boolean flag = dataRow.getInt("eam_mn_type") == 1;
				BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow,"eam_mn_code","eam_mn_type"));
			}

			// 验证是否为计量校准
			if (CoreUtils.bitIsSet(checkType, 32768L)) {
				boolean flag = dataRow.getInt("eam_mn_type") == 4;
				BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow,"eam_mn_code","eam_mn_type"));
			}

			// 验证维护备件是否非正常备件,传入维护类型 smd_mg_type=1--正常备件 2--维修备件
			if (CoreUtils.bitIsSet(checkType, 65536L) && dataRow.getInt("eam_model_src") == 3) {
				String sql = "select 1 from eam_mn_md_dt" +
						   "\nleft join bs_spare_md b on eam_mn_md_dt.eam_model_code = b.smd_code and eam_mn_md_dt.org_code = b.org_code" +
						   "\nwhere eam_mn_md_dt.org_code=:org_code and eam_mn_md_dt.eam_mn_code=:eam_mn_code and b.smd_mg_type = 2";
				Boolean flag = masterDaoHelper.hasData(sql, dataRow);
				BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0295",dataRow.getString("eam_mn_code"),columnMapHelper.getColumnValueName("smd_mg_type",1)));
			}

			// 验证维护备件在同一个仓库
			if (CoreUtils.bitIsSet(checkType, 131072L)) {
				//验证仓库
				String sql = "select 1 from eam_mn_md_dt where org_code = :org_code and src_store_code = :src_store_code and eam_mn_code = :eam_mn_code";
				// Binds params, so the caller must supply org_code, src_store_code and eam_mn_code
				// there.
				Boolean flag = masterDaoHelper.hasData(sql, params);
				BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0296",messageHelper.get("column.src_store_code"),params.getString("src_store_code"),dataRow.getString("eam_mn_code")));
			}

			// 验证维护对象来源
			if (CoreUtils.bitIsSet(checkType, 524288L)) {
				// 验证是否符合
				boolean eamModelSrcBool = dataRow.getInt("eam_model_src") == 3;
				BusinessAssertion.isTrue(eamModelSrcBool,checkHelper.getColumnStatNotOptMsg(dataRow,"eam_mn_code","eam_model_src"));

			}

			// 验证是否含正常备件
			if (CoreUtils.bitIsSet(checkType, 262144L)) {
				// Passes when at least one line's spare part has smd_mg_type 1; unlike flag 65536
				// it runs for any eam_model_src.
				String sql = "select 1 from eam_mn_md_dt" +
						   "\nleft join bs_spare_md b on eam_mn_md_dt.eam_model_code = b.smd_code and eam_mn_md_dt.org_code = b.org_code" +
						   "\nwhere eam_mn_md_dt.org_code = :org_code and eam_mn_md_dt.eam_mn_code = :eam_mn_code and b.smd_mg_type = 1";
				Boolean flag = masterDaoHelper.hasData(sql, dataRow);
				BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0297",dataRow.getString("eam_mn_code"),columnMapHelper.getColumnValueName("smd_mg_type",2)));
			}

			// 验证未处理数量
			if (CoreUtils.bitIsSet(checkType, 2048L)) {
				// A fresh parameter row holds only the keys the query needs, plus smd_mg_type when
				// the narrower query is chosen.
				DataRow p = DataRowImpl.create();
				p.setObject("org_code",dataRow.getObject("org_code"));
				p.setObject("eam_mn_code",dataRow.getObject("eam_mn_code"));
				String sql = "select 1 from eam_mn_md_dt where org_code = :org_code and eam_mn_code = :eam_mn_code and audit_uncmp_qty > 0";
				// The query narrows to a spare-part management type only when eam_model_src is 3
				// and params.smd_mg_type is non-empty; otherwise any line with audit_uncmp_qty
				// above 0 passes.
				if(3 == dataRow.getInt("eam_model_src") && params.existsAndNotEmpty("smd_mg_type")){
					p.setObject("smd_mg_type",params.getObject("smd_mg_type"));
					sql = "select 1 from eam_mn_md_dt \n"
					    + "left join bs_spare_md b on eam_mn_md_dt.eam_model_code = b.smd_code and eam_mn_md_dt.org_code = b.org_code\n"
					    + "where eam_mn_md_dt.org_code = :org_code and eam_mn_md_dt.eam_mn_code = :eam_mn_code \n"
					    + "and eam_mn_md_dt.audit_uncmp_qty > 0 and b.smd_mg_type = :smd_mg_type";
				}
				Boolean flag = masterDaoHelper.hasData(sql, p);

				// 依据维护类型确认结果反馈内容
				String msg = "";
				if (6 == dataRow.getInt("eam_mn_type")){
					msg = messageHelper.getAsFormat("eam.msg.0208",dataRow.getString("eam_mn_code"));
				}else if(3 == dataRow.getInt("eam_mn_type")){
					msg = messageHelper.getAsFormat("eam.msg.0238",dataRow.getString("eam_mn_code"), messageHelper.get("eam.msg.0239"));
				}else if(4 == dataRow.getInt("eam_mn_type")){
					msg = messageHelper.getAsFormat("eam.msg.0238",dataRow.getString("eam_mn_code"), messageHelper.get("eam.msg.0245"));
				}else if(1 == dataRow.getInt("eam_mn_type")){
					msg = messageHelper.getAsFormat("eam.msg.0320",dataRow.getString("eam_mn_code"));
				}else if(8 == dataRow.getInt("eam_mn_type")){
					msg = messageHelper.getAsFormat("eam.msg.0238",dataRow.getString("eam_mn_code"), messageHelper.get("eam.msg.0415"));
				}else if(7 == dataRow.getInt("eam_mn_type")){
					msg = messageHelper.getAsFormat("eam.msg.0238",dataRow.getString("eam_mn_code"), messageHelper.get("eam.msg.0245"));
				}

				BusinessAssertion.isTrue(flag,msg);
			}

			// 判断仓库是否为自己负责的仓库
			if (CoreUtils.bitIsSet(checkType, 4096L)) {
				//查询用户的管理仓
				DataRow param = DataRowImpl.create();
				param.setString("org_code",dataRow.getString("org_code"));
				// Same store-permission pattern as the stock-count check: users with no valid
				// ref_obj_type 1 rows in bs_store_power skip the check.
				param.setString("ref_obj_code",requestHelper.getUser().getUserCode());
				String sql = "select store_code from bs_store_power where org_code = :org_code and ref_obj_type = 1 and ref_obj_code = :ref_obj_code and is_valid  ='y'";
				DataTable dataTable = masterDaoHelper.select(sql, param);
				if(dataTable.size() >0){
					List<String> storeCodeList = dataTable.stream().map(e -> e.getString("store_code")).collect(Collectors.toList());
					//验证
					DataRow smdDtParam = DataRowImpl.create();
					smdDtParam.setString("org_code",dataRow.getString("org_code"));
					smdDtParam.setObject("store_code",storeCodeList);
					smdDtParam.setString("eam_mn_code",dataRow.getString("eam_mn_code"));
					smdDtParam.setString("ref_obj_code",requestHelper.getUser().getUserCode());

					String smdDtSql = "with tmp_store_fp as (\n" +
							"      select store_code from bs_store_power where org_code=:org_code and ref_obj_type =1 and ref_obj_code =:ref_obj_code and is_valid  ='y'\n" +
							"  ),\n" +
							"    tmp_all_store as (\n" +
							"      select store_code from bs_store where org_code =:org_code \n" +
							"    ),\n" +
							"    tmp_valid_store as (\n" +
							"      select * from tmp_store_fp\n" +
							"      union all\n" +
							"      select * from tmp_all_store where not exists(select 1 from tmp_store_fp)\n" +
							"    )  \n" +
							"    select *\n" +
							"    from eam_mn_md_dt x \n" +
							"inner join tmp_valid_store y on x.src_store_code =y.store_code \n" +
							"left join bs_spare_md z on x.org_code=z.org_code  and x.eam_model_code=z.smd_code and z.smd_mg_type=2\n" +
							"    where x.eam_mn_code = :eam_mn_code \n" +
							"      and x.audit_uncmp_qty>0\n" +
							"      and x.src_store_code in (:store_code)";

					// True when some line with audit_uncmp_qty above 0 has a src_store_code among
					// the user's stores. The left join on bs_spare_md does not filter rows, since
					// its type test sits in the ON clause.
					Boolean flag = masterDaoHelper.hasData(smdDtSql, smdDtParam);
					//有权限的仓库中没有数据时, 查询明细涉及的仓库
					if(!flag){
						sql = "select x.src_store_code from eam_mn_md_dt x\n" +
								"left join bs_spare_md z on x.org_code=z.org_code  and x.eam_model_code=z.smd_code and z.smd_mg_type=2\n" +
								"where x.org_code  = :org_code and x.eam_mn_code = :eam_mn_code \n" +
								"and x.audit_uncmp_qty>0\n" +
								"group by x.src_store_code";
						// Binds dataRow for org_code and eam_mn_code and lists every store with
						// open quantity. When there are none, nothing is thrown; otherwise the
						// distinct store codes are joined with "、" into eam.msg.0209, along with
						// the user code and eam_mn_code.
						DataTable row6 = masterDaoHelper.select(sql, dataRow);

						if(row6.isNotEmpty()){
							String storeCode = row6.stream().map(e -> e.getString("src_store_code")).distinct().collect(Collectors.joining("、"));
							throw new BusinessException(messageHelper.getAsFormat("eam.msg.0209", requestHelper.getUser().getUserCode(), dataRow.getString("eam_mn_code"), storeCode));
						}
					}
				}
			}

			// 验证维护类型
			if (CoreUtils.bitIsSet(checkType, 1048576L)) {
				boolean flag = dataRow.getInt("eam_mn_type") == 8;
				BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow,"eam_mn_code","eam_mn_type"));
			}

			// 验证是否为IT申购
			if (CoreUtils.bitIsSet(checkType, 2097152L)) {
				boolean flag = dataRow.getInt("eam_mn_type") == 7;
				BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow,"eam_mn_code","eam_mn_type"));
			}
		}
	}
}
