/*
 * Validates a spare-part physical count document before an operation. check reads the bit mask
 * params.check_type and handles each flag that is set in one of two ways. Some flags test a field
 * of the header row. Others run an existence query through MasterDaoHelper against the
 * eam_au_smd_dt detail lines, often joined to bs_spare_md. Failures are reported through
 * BusinessAssertion with localized MessageHelper text, except the store-permission check, which
 * throws BusinessException itself. Checks run in the order written, not by bit value, and a null
 * header row skips them all.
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
 * @Description 备件实盘处理
 */
public class EamAuSmdHdCheckDataIntercept extends AbstractCheckDataIntercept {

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
	 * Returns the fixed model code eam_au_smd_hd; the queries in check read the matching
	 * eam_au_smd_dt detail table.
	 */
	public String getModelCode() {
		return "eam_au_smd_hd";
	}

	/**
	 * @Description 备件实盘单明细校验, 按 check_type 中置位的标志执行对应校验
	 */
	@Override
	public void check(DataRow params, DataRow dataRow) {
		// check_type is a bit mask; for example 1536 = 512 + 1024 enables both the audit_stat == 2
		// test and the audit_type == 1 test.
		BigInteger checkType = CoreUtils.getBigInteger(params,"check_type");

		// With no header row there is nothing to test, so every flag is ignored.
		if(dataRow != null) {
			if (CoreUtils.bitIsSet(checkType, 512L)) {
				// The header must be in audit_stat 2; the failure message is built by CheckHelper
				// from audit_code and audit_stat.
				boolean flag = dataRow.getInt("audit_stat") == 2;
				BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow,"audit_code","audit_stat"));
				}

			if (CoreUtils.bitIsSet(checkType, 1024L)) {
				boolean flag = dataRow.getInt("audit_type") == 1;
				BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow,"audit_code","audit_type"));
			}

			// Flags 1024 and 4096 test audit_type for 1 and 2 respectively, so a mask with both
			// set cannot pass.
			if (CoreUtils.bitIsSet(checkType, 4096L)) {
				boolean flag = dataRow.getInt("audit_type") == 2;
				BusinessAssertion.isTrue(flag,checkHelper.getColumnStatNotOptMsg(dataRow,"audit_code","audit_type"));
			}

			// Because b.smd_mg_type is tested in WHERE, the left join behaves like an inner join,
			// so detail lines without a bs_spare_md row never match. Passes only when at least one
			// line's spare part has smd_mg_type 2.
			if (CoreUtils.bitIsSet(checkType, 32768L)) {
				// 验证
				String sql = "select 1 from eam_au_smd_dt" +
						   "\nleft join bs_spare_md b on eam_au_smd_dt.smd_code = b.smd_code and eam_au_smd_dt.org_code = b.org_code" +
						   "\nwhere eam_au_smd_dt.org_code=:org_code and audit_code=:audit_code and b.smd_mg_type = 2";
				Boolean flag = masterDaoHelper.hasData(sql, dataRow);
				BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0295",dataRow.getString("audit_code"),columnMapHelper.getColumnValueName("smd_mg_type",1)));
			}

			// Same query as flag 32768 but requiring a line with smd_mg_type 1; the message reuses
			// eam.msg.0295 with the type-2 display name.
			if (CoreUtils.bitIsSet(checkType, 65536L)) {
				// 验证
				String sql = "select 1 from eam_au_smd_dt" +
						   "\nleft join bs_spare_md b on eam_au_smd_dt.smd_code = b.smd_code and eam_au_smd_dt.org_code = b.org_code" +
						   "\nwhere eam_au_smd_dt.org_code=:org_code and audit_code=:audit_code and b.smd_mg_type = 1";
				Boolean flag = masterDaoHelper.hasData(sql, dataRow);
				BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0295",dataRow.getString("audit_code"),columnMapHelper.getColumnValueName("smd_mg_type",2)));
			}

			if (CoreUtils.bitIsSet(checkType, 131072L)) {
				//验证仓库
				String sql = "select 1 from eam_au_smd_dt where org_code = :org_code and store_code = :store_code and audit_code = :audit_code";
				// Binds params rather than dataRow, so the caller must put org_code, store_code
				// and audit_code into params. Passes when some detail line sits in that store.
				Boolean flag = masterDaoHelper.hasData(sql, params);
				BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0296",messageHelper.get("column.store_code"),params.getString("store_code"),dataRow.getString("audit_code")));
			}

			// Flags 2048 and 8192 run the same query (some line with qty greater than cmp_qty) and
			// differ only in the message key.
			if (CoreUtils.bitIsSet(checkType, 2048L)) {
				String sql = "select 1 from eam_au_smd_dt where org_code=:org_code and audit_code=:audit_code and qty > cmp_qty";
				Boolean flag = masterDaoHelper.hasData(sql, dataRow);
				BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0124",dataRow.getString("audit_code")));
			}
			if (CoreUtils.bitIsSet(checkType, 8192L)) {
				String sql = "select 1 from eam_au_smd_dt where org_code=:org_code and audit_code=:audit_code and qty > cmp_qty";
				Boolean flag = masterDaoHelper.hasData(sql, dataRow);
				BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0157",dataRow.getString("audit_code")));
			}

			if (CoreUtils.bitIsSet(checkType, 16384L)) {
				//查询用户的管理仓
				DataRow param = DataRowImpl.create();
				param.setString("org_code",dataRow.getString("org_code"));
				// Looks up the stores the current user holds as ref_obj_type 1 with is_valid 'y';
				// if the user has none, the whole check is skipped.
				param.setString("ref_obj_code",requestHelper.getUser().getUserCode());
				String sql = "select store_code from bs_store_power where org_code = :org_code and ref_obj_type = 1 and ref_obj_code = :ref_obj_code and is_valid  ='y'";
				DataTable dataTable = masterDaoHelper.select(sql, param);
				if(dataTable.size() >0){
					List<String> storeCodeList = dataTable.stream().map(e -> e.getString("store_code")).collect(Collectors.toList());
					//验证
					DataRow smdDtParam = DataRowImpl.create();
					smdDtParam.setString("org_code",dataRow.getString("org_code"));
					// The list is bound to the IN (:store_code) clause, limiting matches to stores
					// the user holds.
					smdDtParam.setObject("store_code",storeCodeList);
					smdDtParam.setString("audit_code",dataRow.getString("audit_code"));
					smdDtParam.setString("ref_obj_code",requestHelper.getUser().getUserCode());

					String smdDtSql = "with tmp_store_fp as (\n" +
							"      select store_code from bs_store_power where org_code=:org_code and ref_obj_type =1 and ref_obj_code = :ref_obj_code and is_valid  ='y'\n" +
							"  ),\n" +
							"    tmp_all_store as (\n" +
							"      select store_code from bs_store where org_code =:org_code \n" +
							"    ),\n" +
							"    tmp_valid_store as (\n" +
							"      select * from tmp_store_fp\n" +
							"      union all\n" +
							"      select * from tmp_all_store where not exists(select 1 from tmp_store_fp)\n" +
							"    )  \n" +
							"    select 1 \n" +
							"    from eam_au_smd_dt x,tmp_valid_store y,bs_spare_md z \n" +
							"    where x.store_code =y.store_code \n" +
							"      and x.org_code = :org_code \n" +
							"      and x.audit_code = :audit_code\n" +
							"      and x.org_code=z.org_code \n" +
							"      and x.smd_code=z.smd_code\n" +
							"      and z.smd_mg_type=2\n" +
							"      and x.qty>x.cmp_qty\n" +
							"      and x.store_code in (:store_code)";

					// True when a type-2 spare line with qty above cmp_qty lies in one of the
					// user's stores.
					Boolean flag = masterDaoHelper.hasData(smdDtSql, smdDtParam);
					//有权限的仓库中没有数据时, 查询明细涉及的仓库
					if(!flag){
						sql = "select x.store_code\n" +
								"from eam_au_smd_dt x,bs_spare_md z \n" +
								"where x.org_code = :org_code \n" +
								"  and x.audit_code = :audit_code\n" +
								"  and x.org_code=z.org_code \n" +
								"  and x.smd_code=z.smd_code\n" +
								"  and z.smd_mg_type=2 \n" +
								"  and x.qty>x.cmp_qty\n" +
								"group by x.store_code";
						// Binds dataRow, which must carry org_code and audit_code. If no
						// qualifying line exists in any store, nothing is thrown; otherwise those
						// stores are named. Example: the user holds S1 and qualifying lines sit in
						// S2 and S3, so the message receives "S2、S3".
						DataTable row6 = masterDaoHelper.select(sql, dataRow);
						if(row6.isNotEmpty()){
							String storeCode = row6.stream().map(e -> e.getString("store_code")).distinct().collect(Collectors.joining("、"));
							throw new BusinessException(messageHelper.getAsFormat("bs.msg.0496", requestHelper.getUser().getUserCode(), dataRow.getString("org_code"), storeCode));
						}
					}
				}
			}

			// Flags 262144, 524288 and 1048576 narrow the same query step by step. The first
			// requires cmp_qty > 0, the second also requires eam_rcv_stat other than 2, and the
			// third also requires enable_eam_rcv 'y'. Each passes when at least one line meets all
			// of its conditions.
			if (CoreUtils.bitIsSet(checkType, 262144L)) {
				//暂估数量是否为0
				String sql = "select 1 from eam_au_smd_dt where org_code=:org_code and audit_code=:audit_code and cmp_qty > 0";
				Boolean flag = masterDaoHelper.hasData(sql, dataRow);
				BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0356",dataRow.getString("audit_code")));
			}

			if (CoreUtils.bitIsSet(checkType, 524288L)) {
				//确认状态是否允许暂估收货
				String sql = "select 1 from eam_au_smd_dt where org_code=:org_code and audit_code=:audit_code and cmp_qty > 0 and eam_rcv_stat <> 2";
				Boolean flag = masterDaoHelper.hasData(sql, dataRow);
				BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0357",dataRow.getString("audit_code")));
			}

			if (CoreUtils.bitIsSet(checkType, 1048576L)) {
				//是否启用暂估收货
				String sql = "select 1 from eam_au_smd_dt where org_code=:org_code and audit_code=:audit_code and cmp_qty > 0 and eam_rcv_stat <> 2 and enable_eam_rcv = 'y'";
				Boolean flag = masterDaoHelper.hasData(sql, dataRow);
				BusinessAssertion.isTrue(flag,messageHelper.getAsFormat("eam.msg.0358",dataRow.getString("audit_code")));
			}
		}
	}
}
