/*
 * Lists production orders from bs_mo and records from wms_mn that still have outbound LPNs waiting
 * for outbound quality confirmation, and confirms those LPNs in batches. The constructor unions
 * both sources into one master query. Each branch keeps an order only if it has an LPN in
 * bs_mn_lpn that meets all of these: taken out on or after :date1, lpn_out_stat 1, is_out_qc 'y',
 * and either no bs_mn_lpn_qc row or one with out_qc_stat 0 and no out_qc_code. The bs_mn_lpn child
 * model repeats that filter for a single order. beforeSelect binds :date1 to 180 days before
 * server time. batchQcCfm confirms each LPN, unbinds external LPNs, updates wms_mn, then re-runs
 * the child query to report how many LPNs are still pending.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.common.service.wms.oqcmanage.WmsOqcCommonService;
import com.renvevex.ims.common.service.wms.oqcmanage.WmsOutQcCfmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
* 功能说明：WMS出仓品质检验。
 */
@DataModel("wms/wmsOutQcCfm")
public class WmsOutQcCfmModel extends MasterDataModel {

	/**
	 * Turns the request into the working DataRow whose ds_chk_lpn entry holds the LPN rows to
	 * confirm.
	 */
	@Autowired
	private WmsOutQcCfmService wmsOutQcCfmService;

	/**
	 * Loads order data, confirms each LPN and updates wms_mn. batchQcCfm calls it in that order.
	 */
	@Autowired
	private WmsOqcCommonService wmsOqcCommonService;

	/**
	 * Used only to delete pack relations for the external LPNs in unbind_ext_lpn_list.
	 */
	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	public WmsOutQcCfmModel() {
		// The model code and the alias of the wrapping subquery are both bs_mo, although rows also
		// come from wms_mn. Both branches expose the order number as out_chk_code, so the two
		// sources share one set of columns.
		this.setModelCode("bs_mo");

		//@formatter:off
		this.setBaseSelectSql(" select * from (\n"
				+ "select a.global_id,a.org_code,ims_org.org_name,a.mo_code out_chk_code,a.erp_mo,a.prod_code,c.mtrl_name prod_name,\n"
				+ "  c.mtrl_desc prod_desc,c.prod_model,a.cust_code,d.cust_name,a.pt_code,e.pt_name,b.pl_code,\n"
				+ "  f.pl_name,null ref_pmn_code, 10 wave_ref_type \n"
				+ "from bs_mo a \n"
				+ "  left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
				+ "  left join bs_mtrl c on a.org_code=c.org_code and a.prod_code=c.mtrl_code\n"
				+ "  left join bs_cust d on a.cust_code=d.cust_code\n"
				+ "  left join bs_pt e on a.org_code=e.org_code and a.pt_code=e.pt_code\n"
				+ "  left join bs_pl f on a.org_code=f.org_code and b.pl_code=f.pl_code\n "
				+ "left join ims_org on a.org_code = ims_org.org_code "
				+ "where 1=1 \n" + "  and exists(select 1 from bs_mn_lpn x left join bs_mn_lpn_qc y on x.mn_inc=y.mn_inc "
				+ "where a.org_code=x.org_code and a.mo_code=x.mn_code and x.mn_out_date>=:date1 and x.lpn_out_stat=1 and x.is_out_qc='y' and (y.mn_inc is null or y.out_qc_stat=0 and y.out_qc_code is null ))\n" + "union all\n"
				+ "select a.global_id,a.org_code,ims_org.org_name,a.pmn_code out_chk_code,null erp_mo,a.prod_code,c.mtrl_name prod_name,\n"
				+ "  c.mtrl_desc prod_desc,c.prod_model,a.cust_code,d.cust_name,null pt_code,null pt_name,null pl_code,null pl_name,a.ref_pmn_code,a. pmn_type wave_ref_type \n"
				+ "from wms_mn a \n"
				+ "  left join bs_mtrl c on a.org_code=c.org_code and a.prod_code=c.mtrl_code\n"
				+ "  left join bs_cust d on a.cust_code=d.cust_code\n "
				+ "left join ims_org on a.org_code = ims_org.org_code "
				+ "where 1=1 " + "  and exists(select 1 from bs_mn_lpn x left join bs_mn_lpn_qc y on x.mn_inc=y.mn_inc "
				+ "where a.org_code=x.org_code and a.pmn_code=x.mn_code and x.mn_out_date>=:date1 and x.lpn_out_stat=1 and x.is_out_qc='y' and (y.mn_inc is null or y.out_qc_stat=0 and y.out_qc_code is null ))\n" + ") bs_mo\n");
		//@formatter:on
		this.setDefaultValueProvider(values -> {
			// New rows default is_valid to y; this provider sets no other field.
			values.setString("is_valid", "y");
		});

		//设置更新前验证：正确性验证（存在性验证）--机构编码
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		//子模型：出仓LPN明细
		{
			// The child query binds :org_code and :out_chk_code, named after the master columns.
			// The 1=case test repeats the master's pending condition, so a parent order and its
			// child rows stay in step.
			SubDataModel bsMnLpnModel = new SubDataModel("bs_mn_lpn");
			//@formatter:off
			bsMnLpnModel.setBaseSelectSql("select a.org_code,a.mn_code,a.mn_inc,a.mtrl_code,a.mn_out_by,a.mn_out_date,a.lpn,a.lpn_id,a.lpn_init_qty,a.remain_qty, "
					+ "a.lpn_mp_stat,a.is_wrqueue,a.out_store_code,a.out_storeloc_code, \n"
					+ " b.out_qc_code,b.out_qc_stat,b.out_qc_by,b.out_qc_date,b.is_online_chk,b.online_chk_qty,b.online_chk_qlty,b.online_bad_reason,b.online_chk_by,b.online_chk_date,"
					+ "b.in_qc_code,b.in_qc_stat,b.in_qc_by,b.in_qc_date,b.remark,  m.mtrl_name,m.mtrl_desc,u1.user_name online_check_name,u2.user_name mn_out_name,"
					+ "u3.user_name online_chk_name,u4.user_name in_qc_name \n" + " from bs_mn_lpn a \n" + "  left join bs_mn_lpn_qc b on a.mn_inc=b.mn_inc\n"
					+ "  left join bs_mtrl m on a.org_code=m.org_code and a.mtrl_code=m.mtrl_code "
					+ "  left join ims_user u1 on u1.user_code = a.online_check_by "
					+ "  left join ims_user u2 on u2.user_code = a.mn_out_by "
					+ "  left join ims_user u3 on u3.user_code = b.online_chk_by "
					+ "  left join ims_user u4 on u4.user_code = b.in_qc_by "
					+ "where a.org_code=:org_code\n" + "  and a.mn_code=:out_chk_code\n" + "  and a.mn_out_date>=:date1\n"
					+ "  and a.lpn_out_stat=1\n" + "  and a.is_out_qc='y'\n" + "  and 1=case when b.mn_inc is null or b.out_qc_stat=0 and b.out_qc_code is null then 1  \n"
					+ "else 0 end");
			//@formatter:on
			this.add(bsMnLpnModel);
		}

	}

	/**
	 * Without this binding the :date1 placeholders in both union branches and in the child SQL
	 * would stay unbound. Only LPNs taken out in the last 180 days count, which the source comment
	 * calls six months.
	 */
	@Override
	protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
		// 计算六个月前的日期
		Date date1 = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -1 * 180);
		fixedParams.setObject("date1", date1);
	}

	/**
	 * 方法说明：批量出仓检验确认。
	 *
	 * @param params
	 *            org_code:机构编码，mn_code:工单编码
	 * @return result_message:结果信息，total_count、total_success_count、total_error_count:处理数量，bs_mn_lpn_size:剩余待检LPN数
	 */
	@ResponseBody
	@RequestMapping(value = "/batchQcCfm", method = RequestMethod.POST)
	public DataRow batchQcCfm(@RequestBody final Params params) {
		// Checks modify rights for the request's org_code before any data is touched.
		authorityHelper.checkUrl("modify", params.getString("org_code"));

		DataRow result = new DataRowImpl();

		// The service prepares the parameter row, and the LPN list is read back from its
		// ds_chk_lpn entry.
		DataRow inParam = wmsOutQcCfmService.setWmsUpdateQltyForOut(params);
		List<DataRow> dsChkLpn = (List<DataRow>) inParam.getObject("ds_chk_lpn");
		// Adds order data into inParam in place, since its return value is ignored. It must run
		// before the loop because every doSingleQcCfm call receives the same inParam.
		wmsOqcCommonService.getMnMoDbToParams(inParam);

		// The total is taken from the list size, so okNum plus ngNum always equals totalCount
		// after the loop.
		int totalCount = dsChkLpn.size();
		int okNum = 0;
		int ngNum = 0;
		StringBuilder errMsg = new StringBuilder();
		// 逐个检验确认，最多记录前三条错误信息
		for (DataRow dataRow : dsChkLpn) {
			// Each LPN has its own try block, so one failed confirmation does not stop the rest.
			try {
				wmsOqcCommonService.doSingleQcCfm(dataRow, inParam);
				okNum++;

			}

			catch (Exception ex) {
				// Every failure is logged with its stack trace, including those left out of the
				// returned message.
				logger.error(ex.getMessage(), ex);
				ngNum++;

				// Only the first three failure texts go into the message, separated by newlines.
				// For example, with five failures ngNum reaches 5 but errMsg holds messages one to
				// three.
				if (ngNum <= 3) {
					if (errMsg.length() > 0) {
						errMsg.append("\n");
					}
					errMsg.append(ex.getMessage());
				}

			}
		}
		// Runs after all confirmations, whatever their outcome. The org code comes from inParam's
		// aorg_code key, not from the request.
		if (inParam.existsAndNotEmpty("unbind_ext_lpn_list")) {
			List<String> unbindExtLpnList = inParam.getObject("unbind_ext_lpn_list", List.class);
			for (String extLpn : unbindExtLpnList) {
				DataRow p = DataRowImpl.create();
				p.setString("org_code", inParam.getString("aorg_code"));
				p.setString("ext_lpn", extLpn);
				// Makes one delete call per external LPN in the list.
				bsLpnCommonService.deletePackRelationForBack(p);
			}
		}

		// 修改委外工单的销售状态
		wmsOqcCommonService.updateWmsMnOfMnProdSell(inParam);
		String message = "";
		// With no failures a plain summary is used. Otherwise the error format is used, followed
		// by a newline and up to three error texts. For example, 4 LPNs with 1 failure gives
		// counts 4, 3, 1 plus that one message.
		if (ngNum == 0) {
			message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
		} else {
			message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
		}

		// 获取子表信息
		DataRow dtParam = DataRowImpl.create();
		// 计算六个月前的日期
		Date date1 = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -1 * 180);
		// This direct select does not go through beforeSelect, so :date1 is computed here the same
		// way.
		dtParam.setObject("date1", date1);
		// The request's mn_code fills the child query's out_chk_code placeholder.
		dtParam.setString("out_chk_code", params.getString("mn_code"));
		dtParam.setString("org_code", params.getString("org_code"));
		// Reuses the child model's SQL, so the remaining count applies exactly the pending filter
		// shown on screen.
		String querySql = getModel("bs_mn_lpn").getBaseSelectSql();
		DataTable mnLpnTable = masterDaoHelper.select(querySql, dtParam);

		result.setString("result_message", message);
		result.setInt("total_count", totalCount);
		result.setInt("total_success_count", okNum);
		result.setInt("total_error_count", ngNum);
		// Counts this order's LPNs that still match the pending filter after the batch has run.
		result.setObject("bs_mn_lpn_size", mnLpnTable.size());
		return result;

	}

}
