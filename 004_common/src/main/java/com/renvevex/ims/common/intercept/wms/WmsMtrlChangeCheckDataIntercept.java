/*
 * Checks one material-change record in dataRow against the request params and the current user's
 * material rights. Each check runs only when its bit is set in the check_type mask, and the first
 * failure throws a BusinessException carrying a localized message. The simple checks compare org,
 * store and owner codes and two status columns. The last two checks query the open material lines
 * for a material group. They then ask BsService whether the user is restricted per material and,
 * if so, whether any of those materials is allowed.
 */
package com.renvevex.ims.common.intercept.wms;

import com.renvevex.ims.bs.service.BsService;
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
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.math.BigInteger;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsMtrlChangeCheckDataIntercept extends AbstractCheckDataIntercept {

	@Autowired
	private CheckHelper checkHelper;

	@Autowired
	protected MessageHelper messageHelper;

	@Autowired
	protected MasterDaoHelper masterDaoHelper;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	@Autowired
	private BsService bsService;

	@Autowired
	protected RequestHelper requestHelper;

	@Override
	public String getModelCode() {
		return "wms_mtrl_change";
	}

	@Override
	public void check(final DataRow params, final DataRow dataRow) {
		BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

		// A null record is not checked at all; the method returns without error.
		if(null == dataRow) {
			return;
		}

		// 所属组织机构不一致
		if(CoreUtils.bitIsSet(checkType, 512) && params.existsAndNotEmpty("org_code")
				&& !params.getString("org_code").equals(dataRow.getString("org_code"))) {

			// This fires only when params carries a non-empty org_code that differs from the
			// record's; for example, params org A against record org B with bit 512 set throws.
			throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "mtrl_change_code", "org_code"));
		}

		// With bit 1024 set, wms_audit_stat must be exactly 2; any other value, for example 1, is
		// rejected.
		if(CoreUtils.bitIsSet(checkType, 1024) && 2 != dataRow.getInt("wms_audit_stat")) {
			throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "mtrl_change_code", "wms_audit_stat"));
		}

		// With bit 2048 set, only the value 3 is rejected; every other status passes.
		if(CoreUtils.bitIsSet(checkType, 2048) && 3 == dataRow.getInt("mtrl_change_stat")) {
			throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dataRow, "mtrl_change_code", "mtrl_change_stat"));
		}

		// 仓库不一致
		if(CoreUtils.bitIsSet(checkType, 4096) && params.existsAndNotEmpty("store_code")
				&& !StringUtils.equals(params.getString("store_code"), dataRow.getString("store_code"))) {

			// StringUtils.equals treats a null record store_code as unequal to the non-empty
			// param, so a record without a store also fails here.
			String keyColumnName = this.messageHelper.getColumn("mtrl_change_code");
			String plCodeColumnName = this.messageHelper.getColumn("store_code");

			String message = this.messageHelper.getAsFormat("common.column.stat.not.opt"
					, new Object[]{keyColumnName, dataRow.getString("mtrl_change_code"), plCodeColumnName, dataRow.getString("store_code")});
			throw new BusinessException(message);
		}

		// 所属货主编码
		if(CoreUtils.bitIsSet(checkType, 8192) && params.existsAndNotEmpty("cust_code")
				&& !StringUtils.equals(params.getString("cust_code"), dataRow.getString("cust_code"))) {

			String mtrlChangeCode = dataRow.getString("mtrl_change_code");
			String keyColumnName = this.messageHelper.getColumn("mtrl_change_code");

			// mas.msg.1031 names only the change code; it is replaced by the richer message when
			// the record has its own cust_code to show.
			String message = this.messageHelper.getAsFormat("mas.msg.1031", new Object[]{keyColumnName, mtrlChangeCode});
			if(dataRow.existsAndNotEmpty("cust_code")) {
				String plCodeColumnName = this.messageHelper.getColumn("cust_code");
				message = this.messageHelper.getAsFormat("common.column.stat.not.opt"
						, new Object[]{keyColumnName, mtrlChangeCode, plCodeColumnName, dataRow.getString("cust_code")});
			}
			throw new BusinessException(message);
		}

		//材料判断 当前用户是否有权限	mg_type=1
		if(CoreUtils.bitIsSet(checkType, 16384)) {
			// This collects the codes of lines with uncmp_qty > 0 whose material has mg_type 1,
			// binding mtrl_change_code and org_code from the record.
			String sql = "select m.mtrl_code from wms_mtrl_change_mtrl_be m \n"
					+ "  inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code\n"
					+ "  where m.mtrl_change_code=:mtrl_change_code and m.org_code =:org_code and b.mg_type=1 and m.uncmp_qty>0\n";

			DataTable hasData = this.masterDaoHelper.select(sql, dataRow);

			// If there is no such open line, the check fails here before any rights lookup.
			BusinessAssertion.isTrue(hasData.isNotEmpty()
					, messageHelper.getAsFormat("mas.msg.1024",new Object[]{dataRow.getString("mtrl_change_code"), columnMapHelper.getColumnValueName("mg_type", 1)}));

			// The org code for the rights lookup comes from params, not from the record.
			DataRow bsParams = DataRowImpl.create();
			bsParams.setObject("aorg_code", params.getObject("org_code"));
			bsParams.setObject("auser_code", this.requestHelper.getUser().getUserCode());
			bsParams.setObject("auser_ctl_item", 2);

			// When bsIsMtrlUserPower returns false, no per-material filtering applies and this
			// check passes.
			if(bsService.bsIsMtrlUserPower(bsParams)) {

				List<String> mtrlCodeList = hasData.stream().map(row -> row.getString("mtrl_code")).collect(Collectors.toList());

				DataRow mtrlPower = DataRowImpl.create();
				mtrlPower.setString("aorg_code", params.getString("org_code"));
				mtrlPower.setString("auser_code", this.requestHelper.getUser().getUserCode());
				mtrlPower.setObject("amtrl_codes", mtrlCodeList);
				mtrlPower.setInt("auser_ctl_item", 2);

				// Each returned row has a power_tag; rows tagged 2 are the materials the user may
				// not use.
				DataTable mtrlUserRet = bsService.bsGetMtrlUserPower(mtrlPower);

				//无权限的商品
				List<DataRow> notAuthMtrlList = mtrlUserRet.stream()
						.filter(authMtrlRow -> 2 == authMtrlRow.getInt("power_tag"))
						.collect(Collectors.toList());

				//不在无权商品list 中 就合法的
				List<DataRowImpl> okMtrlList = hasData.stream().parallel().filter(lpnStockRow -> {
					return notAuthMtrlList.stream()
							.noneMatch(notAuthMtrlRow ->  Objects.equals(notAuthMtrlRow.getObject("mtrl_code"), lpnStockRow.getObject("mtrl_code")));
				}).collect(Collectors.toList());

				// The check passes if at least one open line's material is not tagged 2. For
				// example, with lines M1 and M2 where only M1 is tagged 2, M2 keeps the list
				// non-empty; if both are tagged, wms.msg.2631 is thrown.
				if( okMtrlList.isEmpty()) {
					String userCode = this.requestHelper.getUser().getUserCode();
					String userCtlRangeValueName = columnMapHelper.getColumnValueName("user_ctl_range", 2);

					String errMsg = this.messageHelper.getAsFormat(
							"wms.msg.2631",
							new Object[]{userCode, dataRow.getString("mtrl_change_code"), userCtlRangeValueName});
					throw new BusinessException(errMsg);
				}
			}
		}

		//材料判断 当前用户是否有权限	mg_type in (2,3)
		if(CoreUtils.bitIsSet(checkType, 32768)) {
			// This mirrors the mg_type 1 check for mg_type 2 or 3, failing with wms.msg.2632
			// instead of wms.msg.2631.
			String sql = "select m.mtrl_code from wms_mtrl_change_mtrl_be m \n"
					+ "  inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code\n"
					+ "  where m.mtrl_change_code=:mtrl_change_code and m.org_code =:org_code and b.mg_type in (2,3) and m.uncmp_qty>0\n";

			DataTable hasData = this.masterDaoHelper.select(sql, dataRow);
			// The display names of mg_type 2 and 3 are joined with "/" for the no-lines message.
			String mess = columnMapHelper.getColumnValueName("mg_type", 2) + "/" + columnMapHelper.getColumnValueName("mg_type", 3);

			BusinessAssertion.isTrue(hasData.isNotEmpty()
					, messageHelper.getAsFormat("mas.msg.1024",
							new Object[]{dataRow.getString("mtrl_change_code"), mess}));

			DataRow bsParams = DataRowImpl.create();
			bsParams.setObject("aorg_code", params.getObject("org_code"));
			bsParams.setObject("auser_code", this.requestHelper.getUser().getUserCode());
			bsParams.setObject("auser_ctl_item", 2);

			if(bsService.bsIsMtrlUserPower(bsParams)) {

				List<String> mtrlCodeList = hasData.stream().map(row -> row.getString("mtrl_code")).collect(Collectors.toList());

				DataRow mtrlPower = DataRowImpl.create();
				mtrlPower.setString("aorg_code", params.getString("org_code"));
				mtrlPower.setString("auser_code", this.requestHelper.getUser().getUserCode());
				mtrlPower.setObject("amtrl_codes", mtrlCodeList);
				mtrlPower.setInt("auser_ctl_item", 2);

				DataTable mtrlUserRet = bsService.bsGetMtrlUserPower(mtrlPower);

				//无权限的商品
				List<DataRow> notAuthMtrlList = mtrlUserRet.stream()
						.filter(authMtrlRow -> 2 == authMtrlRow.getInt("power_tag"))
						.collect(Collectors.toList());

				//不在无权商品list 中 就合法的
				List<DataRowImpl> okMtrlList = hasData.stream().parallel().filter(lpnStockRow -> {
					return notAuthMtrlList.stream()
							.noneMatch(notAuthMtrlRow ->  Objects.equals(notAuthMtrlRow.getObject("mtrl_code"), lpnStockRow.getObject("mtrl_code")));
				}).collect(Collectors.toList());

				if( okMtrlList.isEmpty()) {
					String userCode = this.requestHelper.getUser().getUserCode();
					String userCtlRangeValueName = columnMapHelper.getColumnValueName("user_ctl_range", 2);

					String errMsg = this.messageHelper.getAsFormat(
							"wms.msg.2632",
							new Object[]{userCode, dataRow.getString("mtrl_change_code"), userCtlRangeValueName});
					throw new BusinessException(errMsg);
				}
			}
		}
	}
}
