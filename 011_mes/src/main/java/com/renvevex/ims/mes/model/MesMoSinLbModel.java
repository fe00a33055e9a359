/*
 * Serves a label screen for production orders (bs_mo) and the single labels (mes_mo_lb rows) each
 * order holds. The constructor sets up the master query and two sub-models over mes_mo_lb: wp_rs =
 * 1 for initial labels and wp_rs = 0 for transition labels. Query endpoints take aorg_code and
 * amo_code and return either a label-type header or both label lists. The create, delete and print
 * endpoints validate parameters and then hand off to MesMoSinLbService and MesMoLbService, which
 * pass results back inside the same params object. Import hooks create a label for each imported
 * row and write the batch once at least one row succeeds.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.mes.othermanage.MesMoSinLbService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;

import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered as data model mes/mesMoSinLb; the endpoint paths below hang off that model path.
 */
@DataModel("mes/mesMoSinLb")
public class MesMoSinLbModel extends MasterDataModel {

	@Autowired
	private CheckHelper checkHelper;
	@Autowired
	private RequestHelper requestHelper;
	@Autowired
	private MesMoSinLbService mesMoSinLbService;
	@Autowired
	private MesMoLbService mesMoLbService;
	@Autowired
	private MesServiceIntercept mesServiceIntercept;

	public MesMoSinLbModel() {
		setModelCode("mes_mo_sin_lb");
		setTableName("bs_mo");
		// The join is wrapped in a subquery aliased bs_mo, so filters on joined columns such as
		// cust_name or pl_name work like plain bs_mo columns; lbrule_name is an always-empty
		// placeholder column.
		setBaseSelectSql("select * from (select '' as lbrule_name,bs_mo.*,\n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,vi_updated_name.updated_name,\n" +
				"bs_cust.cust_name,vi_bs_prod.prod_name,bs_tp.tp_name,bs_phase.phase_name,vi_bs_prod.prod_desc, \n" +
				"bs_phase.phase_type,bs_mo_sched.pl_code,bs_pl.pl_name,bs_mtrl.pack_qty \n" +
				"from bs_mo \n" +
				"left join bs_mo_sched on bs_mo.org_code = bs_mo_sched.org_code and bs_mo.mo_code =bs_mo_sched.mo_code \n" +
				"left join bs_pl on bs_pl.org_code = bs_mo.org_code and bs_mo_sched.pl_code = bs_pl.pl_code \n" +
				"left join ims_org on bs_mo.org_code = ims_org.org_code\n" +
				"left join bs_mtrl on bs_mtrl.org_code = bs_mo.org_code and bs_mtrl.mtrl_code = bs_mo.prod_code  \n" +
				"left join vi_created_name on bs_mo.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on bs_mo.updated_by=vi_updated_name.user_code\n"+
				"left join bs_cust on bs_cust.cust_code = bs_mo.cust_code \n" +
				"left join vi_bs_prod on vi_bs_prod.org_code = bs_mo.org_code and  vi_bs_prod.prod_code=bs_mo.prod_code \n" +
				"left join bs_tp on bs_tp.org_code = bs_mo.org_code and bs_tp.tp_code = bs_mo.tp_code \n" +
				"left join bs_phase on bs_phase.org_code = bs_mo.org_code and bs_phase.phase_code = bs_mo.phase_code\n" +
				" )  bs_mo ");
		// Ties org_code to ims_org through a relation rule, with flags built by CoreUtils.bitOr.
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		SubDataModel initialLbModel = new SubDataModel("st_lb_model");
		// Lists the order's initial labels, which have no lbwp_id, is_wp_cmp 'y' and wp_rs 1,
		// bound by the named parameters org_code and mo_code.
		initialLbModel.setBaseSelectSql("select '' as mes_is_tailbox , m.*,uu.user_name as print_user,b.lbtype_name \n" +
				"from\n" +
				" mes_mo_lb m\n" +
				"left join bs_lbtype b on b.org_code = m.org_code and b.lbtype_code = m.lbtype_code\n" +
				"left join ims_user u on u.user_code = m.created_by left join ims_user uu on uu.user_code = m.print_user\n" +
				"where m.org_code =:org_code and m.mo_code =:mo_code and m.lbwp_id is null and m.is_wp_cmp = 'y' and m.wp_rs = 1  ");
		initialLbModel.setTableName("mes_mo_lb");
		add(initialLbModel);

		SubDataModel transitionLbModel = new SubDataModel("ng_lb_model");
		// Same query as st_lb_model except for wp_rs = 0. beforeVirtualImportRow tells the two
		// apart by comparing model instances, not codes.
		transitionLbModel.setBaseSelectSql("select\n '' as mes_is_tailbox , m.*,uu.user_name as print_user,b.lbtype_name \n" +
				"from\n" +
				" mes_mo_lb m\n" +
				"left join bs_lbtype b on b.org_code = m.org_code and b.lbtype_code = m.lbtype_code\n" +
				"left join ims_user u on u.user_code = m.created_by left join ims_user uu on uu.user_code = m.print_user\n" +
				"where m.org_code =:org_code and m.mo_code =:mo_code and m.lbwp_id is null and m.is_wp_cmp = 'y' and m.wp_rs = 0  ");
		transitionLbModel.setTableName("mes_mo_lb");
		add(transitionLbModel);

	}

	/**
	 * 查询前执行addQueryLbSql方法
	 */
	@Override
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
		//给条码编号添加搜索条件
		addQueryLbSql(selectParams, fixedParams);

	}

	@ResponseBody
	@RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
	public DataRow queryDatas(@RequestBody final Params params) {
		// Dispatches on type: 1 returns the label-type header, 2 returns the label lists, and any
		// other value echoes params back unchanged.
		int type = params.getInt("type");
		switch (type) {
		case 1:
			return getStLbTypeData(params);
		case 2:
			return queryDts(params);
		default:
			return params;
		}
	}

	@ResponseBody
	@RequestMapping(value = "/getStLbTypeData", method = RequestMethod.POST)
	public DataRow getStLbTypeData(@RequestBody final Params params) {
		//参数校验
		ckGetStLbTypeDataParams(params);
		//根据工单编号获取基础条码类型信息
		final DataRow row = new DataRowImpl();
		// Fills row under the key st_hd; see stLbTypeCodeGetData for the fallback order.
		stLbTypeCodeGetData(params,row);
		return row;
	}
	
	@ResponseBody
	@RequestMapping(value = "/queryDts", method = RequestMethod.POST)
	public DataRow queryDts(@RequestBody final Params params) {
		// Checks aorg_code and amo_code here; getMesMoLbData checks the same keys again.
		queryDtsParams(params);
		final DataRow row = new DataRowImpl();
		//根据工单编号获取工单条码
		getMesMoLbData(params,row);
		return row;
	}

	@ResponseBody
	@RequestMapping(value = "/creSinLb", method = RequestMethod.POST)
	public DataRow creSinLb(@RequestBody final Params params) {
		
		//创建之前的参数校验
		mesMoSinLbService.checkStSinLb(params);
		//创建保存
		mesMoSinLbService.saveStSinLb(params);
		// Returns the same params object, so anything the service writes into it goes back to the
		// caller.
		return params;
	}

	@ResponseBody
	@RequestMapping(value = "/delMoLb", method = RequestMethod.POST)
	public void delMoLb(@RequestBody final DataTable params) {

		//删除之前的参数校验
		mesMoSinLbService.checkDelMoLb(params);

		// Receives a table of label rows and deletes only after checkDelMoLb has passed.
		mesMoSinLbService.delMoLb(params);
	}

	@ResponseBody
	@RequestMapping(value = "/downXlsx", method = RequestMethod.POST)
	public void downXlsx() {
		// Sends an empty import template that has only a header row.
		downloadXlsx(requestHelper.getResponse());
	}

	@ResponseBody
	@PostMapping(value = "/getPrintData")
	public DataRow getPrintData(@RequestBody final Params params) {

		// 参数校验
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "print_method", "select_data" }, 3L);
		// diy_type 1 and is_authority 'y' must be set before the service calls that read them;
		// updatePrintData uses the same diy_type.
		params.setInt("diy_type", 1);
		params.setString("is_authority", "y");
		// 取第一条选中数据的条码编号
		DataTable selectData = params.getObject("select_data", DataTable.class);
		// Only the first selected row's lb_code is used, so select_data must hold at least one row
		// or get(0) fails.
		params.setString("lb_code", selectData.get(0).getString("lb_code"));
		mesMoSinLbService.getPrintSinLabel(params);
		// Set after getPrintSinLabel and before getPrintData, so only the second call sees the 'n'
		// flag.
		params.setString("mes_mo_sin_lb_print", "n");
		mesMoLbService.getPrintData(params);
		// getPrintData stores its output under params "result"; both interceptors below modify
		// this same object.
		DataRow result = params.getObject("result", DataRow.class);

		// 调用预览和web打印拦截器
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.getPrintDataOfMesMoSinLb(params, result));
		// cur_uri is set between the two interceptor calls, so only mesGetWebPrintDataApi sees the
		// request URI.
		params.setObject("cur_uri", this.requestHelper.getRequest().getRequestURI());
		checkHelper.checkCustomInterfaceCall(() -> mesServiceIntercept.mesGetWebPrintDataApi(params, result));

		return result;
	}

	@IgnoreAuthorityCheck
	@ResponseBody
	@PostMapping("/getPrintSinLabel")
	public DataRow getPrintSinLabel(@RequestBody final Params params) {

		// Skips the authority check and returns params as the service filled them.
		mesMoSinLbService.getPrintSinLabel(params);

		return params;
	}

	@ResponseBody
	@PostMapping(value = "/updatePrintData")
	@MasterTransactional
	public DataRow updatePrintData(@RequestBody final Params params) {
		params.setInt("diy_type", 1);
		// The check runs before the update, and both run in one master transaction, so an
		// exception during the update rolls back the whole call.
		mesMoLbService.disCheckPrintData(params);
		mesMoLbService.disUpPrintData(params);
		DataRow result = params.getObject("result", DataRow.class);
		return result;
	}

	private void downloadXlsx(HttpServletResponse response) {
		// try-with-resources closes the workbook after BsUtils.downloadXlsx writes it to the
		// response.
		try (XSSFWorkbook workbook = new XSSFWorkbook()) {
			// The file name comes from a message key and gets .xlsx appended.
			String fileName = this.messageHelper.get("mes.msg.0279") + ".xlsx";
			XSSFSheet sheet = workbook.createSheet("sheet1");
			XSSFRow row = sheet.createRow(0);
			// Header cells 0 to 3 hold the localized column labels for lb_code, lbtype_code,
			// init_lb_qty and lb_qty, the columns an import expects.
			row.createCell(0).setCellValue(this.messageHelper.getColumn("lb_code"));
			row.createCell(1).setCellValue(this.messageHelper.getColumn("lbtype_code"));
			row.createCell(2).setCellValue(this.messageHelper.getColumn("init_lb_qty"));
			row.createCell(3).setCellValue(this.messageHelper.getColumn("lb_qty"));
			BsUtils.downloadXlsx(response, workbook, fileName);
		} catch (Exception e) {
			// Any failure, including an I/O failure while writing the response, is rethrown
			// wrapped in SystemException.
			throw new SystemException(e.getMessage(), e);
		}
	}

	/***
	 * 给条码编号添加搜索条件
	 * 
	 * @param fixedParams
	 */
	private void addQueryLbSql(SelectParams selectParams, DataRow fixedParams) {
		// bs_mo has no lb_code column, so a lb_code filter has to become a subquery; without such
		// a condition the query is left as is.
		Collection<ConditionDto> aList = selectParams.getConditionDto("lb_code");
		if (aList.isEmpty()) {
			return;
		}
		// If several lb_code conditions arrive, only the one getAnyOne returns is rewritten.
		ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
		conditionDto.getCondition().setCustom("n");
		conditionDto.getCondition().setOperator("sql");
		// The user value is turned into a string and bound as the :alb_code parameter rather than
		// pasted into the SQL, and the condition's operator becomes raw sql.
		fixedParams.setObject("alb_code", conditionDto.getCondition().getValue() + "");
		conditionDto.getCondition()
				.setValue(" exists (select 1 from mes_mo_lb m where m.lb_code = :alb_code and m.mo_code = xx.mo_code )");
	}

	/***
	 * 导入条码成功后，批量写入工单条码
	 * 
	 * @param importParams
	 * @param result
	 */
	@Override
	protected void afterImport(DataRow importParams, DataRow result) {
		// Runs the batch insert only on the import step, only for either label sub-model, and only
		// when total_success_count is above zero.
		if ("import".equals(importParams.getString("step"))
				&& ("st_lb_model".equals(importParams.getString("model_code")) || "ng_lb_model".equals(importParams.getString("model_code")))
				&& result.getLong("total_success_count") > 0) {
			mesMoSinLbService.insertMesMoLbs();
		}
	}

	/**
	 * 导入每行条码前，预先创建条码数据
	 * 
	 * @param event
	 */
	@Override
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		//初始单码 awp_rs 为 1，过渡单码为 0
		if (event.getModel() == this.getModel("ng_lb_model") || event.getModel() == this.getModel("st_lb_model")) {
			// awp_rs defaults to 1 and is switched to 0 only for ng_lb_model, before importCreLbs
			// receives the row.
			DataRow currentRow = event.getCurrentRow();
			currentRow.setObject("awp_rs", 1);
			if (event.getModel() == this.getModel("ng_lb_model")) {
				currentRow.setObject("awp_rs", 0);
			}
			mesMoSinLbService.importCreLbs(currentRow);
		}
	}

	/***
	 * 根据工单编号获取工单条码
	 * 
	 * @param params
	 * @param row
	 */
	private void getMesMoLbData(final Params params,final DataRow row) {
		
		//检验参数是否为空
		ckGetMesMoLbDataParams(params);
		
		//初始单码SQL
		String sql1 = "select m.prod_lotno,case \n" +
				" when m.lb_qty < m.init_lb_qty then 'y' else 'n'\n" +
				"end mes_is_tailbox,m.org_code,m.mo_code,m.lb_code,m.lbtype_code,bl.lbtype_name,m.init_lb_qty,m.lb_qty,\n" +
				"case when m.is_print is null then cast('n' as varchar(256)) else \n" +
				"cast (m.is_print as varchar(256)) end is_print,\n" +
				"m.print_user,m.print_date,m.print_times,m.remark,m.created_by,m.created_date,m.global_id,\n" +
				"vi_created_name.created_name,m.updated_by,m.updated_date,vi_updated_name.updated_name\n" +
				"from mes_mo_lb m\n" +
				"left join bs_lbtype bl on bl.org_code = m.org_code and bl.lbtype_code = m.lbtype_code \n" +
				"left join bs_mo_tpwp on bs_mo_tpwp.org_code = m.org_code and bs_mo_tpwp.mo_code = m.mo_code \n" +
				"and bs_mo_tpwp.mo_tpwp_id  = m.mo_tpwp_id  \n" +
				"left join vi_created_name on m.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on m.updated_by=vi_updated_name.user_code\n" +
				"where m.org_code = :org_code and m.mo_code =:mo_code and m.is_wp_cmp = 'y' and m.wp_rs = 1";

		// Maps the request keys aorg_code and amo_code onto the org_code and mo_code names that
		// both queries bind.
		DataRow in = new DataRowImpl();
		in.setObject("org_code", params.getObject("aorg_code"));
		in.setObject("mo_code", params.getObject("amo_code"));
		//过渡单码SQL
		String sql2 = "select m.prod_lotno,case \n" +
				" when m.lb_qty < m.init_lb_qty then 'y' else 'n'\n" +
				"end mes_is_tailbox,m.org_code,m.mo_code,m.lb_code,m.lbtype_code,bl.lbtype_name,m.init_lb_qty,m.lb_qty,\n" +
				"case when m.is_print is null then cast('n' as varchar(256)) else \n" +
				"cast (m.is_print as varchar(256)) end is_print,\n" +
				"m.print_user,m.print_date,m.print_times,m.remark,m.created_by,m.created_date,m.global_id ,\n" +
				"vi_created_name.created_name,m.updated_by,m.updated_date,vi_updated_name.updated_name\n" +
				"from mes_mo_lb m\n" +
				"left join bs_lbtype bl on bl.org_code = m.org_code and bl.lbtype_code = m.lbtype_code  \n" +
				"left join bs_mo_tpwp on bs_mo_tpwp.org_code = m.org_code and bs_mo_tpwp.mo_code = m.mo_code \n" +
				"and bs_mo_tpwp.mo_tpwp_id  = m.mo_tpwp_id  \n" +
				"left join vi_created_name on m.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on m.updated_by=vi_updated_name.user_code\n" +
				"where m.org_code = :org_code and m.mo_code =:mo_code and m.wp_rs = 0 ";
		
		DataTable dts1 = this.masterDaoHelper.select(sql1, in);
		DataTable dts2 = this.masterDaoHelper.select(sql2, in);
		// The result holds two separate lists, st_lbs with the wp_rs 1 labels and ng_lbs with the
		// wp_rs 0 labels.
		row.setObject("st_lbs", dts1);
		row.setObject("ng_lbs", dts2);
	}

	private void ckGetMesMoLbDataParams(final DataRow params) {
		// Requires aorg_code and amo_code with flag 3L, the same check as queryDtsParams and
		// ckGetStLbTypeDataParams.
		checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code"}, 3L);
	}

	private void queryDtsParams(final DataRow params) {
		checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code"}, 3L);
	}

	private void stLbTypeCodeGetData(final DataRow params,final DataRow row) {
		/*先查工单工序中的转换条码类型*/
		DataRow temp = new DataRowImpl();
		// st_hd starts as a placeholder with org_code, mo_code and a null lbtype_code. The
		// placeholder is what callers get when the order is not found or its initial type has
		// lb_crt_type 3.
		row.setObject("st_hd",temp);
		temp.setObject("org_code", params.getObject("aorg_code"));
		temp.setObject("mo_code", params.getObject("amo_code"));
		temp.setObject("lbtype_code", null);
		// Picks routing steps that convert labels (is_tf_lb 'y') to a new type with lb_crt_type 1
		// or 2. Sorting seq descending puts the last such step first.
		final String sql = "select b.wp_code,t.lbtype_name, t.lbtype_code, b.lb_stdqty, b.lbrule_code \n" +
				"from bs_mo_tpwp b left join bs_mo mo on mo.org_code =b.org_code and mo.mo_code = b.mo_code \n" +
				"left join bs_lbtype t on t.org_code =b.org_code and t.lbtype_code = b.new_lbtype_code \n" +
				"where b.org_code = :aorg_code and  b.mo_code = :amo_code and b.is_tf_lb='y' \n" +
				" and t.lb_crt_type in (1,2) order by b.seq desc";
		final DataRow in = new DataRowImpl();
		in.setObject("aorg_code", params.getObject("aorg_code"));
		in.setObject("amo_code", params.getObject("amo_code"));
		final DataTable dts = this.masterDaoHelper.select(sql, in);
		// The step row is used only when its lbtype_code is non-empty; otherwise the lookup falls
		// back to the order's initial label type.
		if (dts.isNotEmpty() && dts.get(0).existsAndNotEmpty("lbtype_code")) {
			row.setObject("st_hd",dts.get(0));
			return;
		}

		/*再判断基础条码类型*/
		final String sqlType = "select bs_lbtype.lb_crt_type,bs_mo.org_code,mo_code,init_lbtype_code as lbtype_code ," +
				"bs_lbtype.lbtype_name,bs_lbtype.lb_stdqty from bs_mo\n" +
				"left join bs_lbtype on bs_lbtype.org_code = bs_mo.org_code and bs_lbtype.lbtype_code = bs_mo.init_lbtype_code \n" +
				"where bs_mo.org_code =:aorg_code and bs_mo.mo_code =:amo_code";
		// Reads init_lbtype_code, aliased as lbtype_code, along with its label type's lb_crt_type
		// and lb_stdqty.
		final DataRow dataRow = this.masterDaoHelper.selectOne(sqlType, in);
		if (null != dataRow) {
			// An initial type with lb_crt_type 3 leaves the placeholder in st_hd.
			if (dataRow.existsAndNotEmpty("lbtype_code") && 3 == dataRow.getInt("lb_crt_type")) {
				return;
			}
			// in is cleared and reused for checkData on bs_mo with check_type 1. The lb_stdqty
			// that checkData returns replaces the label type's own standard quantity before the
			// row becomes st_hd.
			in.clear();
			in.setObject("model_code", "bs_mo");
			in.setObject("org_code", params.getObject("aorg_code"));
			in.setObject("mo_code", params.getObject("amo_code"));
			in.setLong("check_type", 1L);
			DataRow dataRow2 = this.checkHelper.checkData(in);
			dataRow.setObject("lb_stdqty",dataRow2.getObject("lb_stdqty"));
			row.setObject("st_hd",dataRow);
		}
	}

	/***
	 * 根据工单编号获取基础条码类型信息参数校验(获取初始条码类型编号)
	 * @param params
	 */
	private void ckGetStLbTypeDataParams(final DataRow params) {
		// Same parameter check as the other label queries: both aorg_code and amo_code are
		// required.
		checkHelper.checkParams(params, new String[]{"aorg_code", "amo_code"}, 3L);
	}

}
