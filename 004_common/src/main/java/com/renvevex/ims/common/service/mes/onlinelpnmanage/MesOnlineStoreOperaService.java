/*
 * Runs the warehouse-side work for line-side storage towers. It validates a tower and its area,
 * picks free locations for putting material in, and queues put-in and take-out tasks in
 * wms_swh_queue. It also binds or frees material-to-location records and clears location errors.
 * Many public methods read and write one shared DataRow: validateSwhDevCode stores bs_swh_dev_row,
 * bs_swh_dmd_row and ds_swh_table, validateLpn adds lpn and bs_mn_lpn_row, and save adds
 * swh_queue_inc, which sendInCommand and operaAfterSave then read back, so a put-in flow calls
 * them in that order. Take-out methods share one shape: check existing tasks, query bindings
 * through mesGetBindOnLineLoc, ask for confirmation with ClientConfirmException, then insert tasks
 * with saveWmsSwhQueueWithOut.
 */
package com.renvevex.ims.common.service.mes.onlinelpnmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.wcs.smarttower.service.SmartTowerPostImplService;
import com.renvevex.ims.common.util.MesServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * 线边料仓（库端）的入库、出库、绑定及异常处理操作
 */
public class MesOnlineStoreOperaService extends BaseService {

	/** 日志 */
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Supplies the tower task check, the latest material record of a label, log insertion and
	 * rule-based code generation used throughout this class.
	 */
	@Autowired
	private BsService bsService;

	/**
	 * Turns scanned QR content into an lpn before any label validation in validateLpn and the two
	 * validateLpnWith methods.
	 */
	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;

	/**
	 * checkSeqLpn is called on a non-empty lpn before each bs_lpn_stock lookup.
	 */
	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	/**
	 * Channel to the tower controller: testConnect, putMtrl and cancelPutMtrl are the only calls
	 * made on it here.
	 */
	@Autowired
	private SmartTowerPostImplService smartTowerPostImplService;

	/**
	 * Used to turn an mn_src_type code into its display name for the take-out label error
	 * messages.
	 */
	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Extension hook called by mesGetBindOnLineLoc; when it sets only_using_sdk to y in its output
	 * row, that output replaces the built-in binding query.
	 */
	@Autowired
	private MesServiceIntercept mesServiceIntercept;

	/** 错误耗材集合 **/
	public final static String EXCEPTION_TABLE = "exception_table";
	/** 执行类型-首个入库(0) **/
	public final static int TYPE_PRIMARY = 0;
	/** 执行类型-备选入库(1) **/
	public final static int TYPE_SECONDARY = 1;
	/** 强制取消入库 **/
	public final static String HAS_CONFIRM_CANCEL_IN = "has_confirm_cancel_in";
	/** 强制超出绑定范围 **/
	public final static String HAS_CONFIRM_OUT_RANGE = "has_confirm_out_range";
	/** 强制消除异常 **/
	public final static String HAS_CONFIRM_CLEAR_EXCEPTION = "has_confirm_clear_exception";

	/**
	 * 说明：模拟上位机回调实现库位绑定
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入) 		ds_swh_table (库位表集合) 		bs_mn_lpn_row (耗材信息)
	 */
	@SuppressWarnings("unchecked")
	public void mockCallBackMesSaveOnLineLocBind(DataRow params) {
		// Reads the table built by validateSwhDevCode or operaAfterSave; the stream below calls
		// get() on the first TYPE_PRIMARY row, so a table without one ends in
		// NoSuchElementException rather than a business error.
		DataTable dsSwhTable = params.getObject("ds_swh_table", DataTable.class);
		// 取首个入库的库位行
		DataRowImpl dsSwhRow = dsSwhTable.stream().filter(x -> x.getInt("type") == TYPE_PRIMARY).findFirst().get();

		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class); // 耗材信息
		DataRow bsMnLpnLocRow = params.getObject("bs_mn_lpn_loc_row", DataRow.class); // 耗材库位信息

		// mesSaveOnLineLocBind expects a-prefixed keys, so the plain org_code and swh_dev_code are
		// renamed here. dr_bs_mn_lpn_loc is not set, so that method takes its insert branch and
		// creates a new bs_mn_lpn_loc row for the primary location.
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", params.getObject("org_code"));
		p.setObject("aswh_dev_code", params.getObject("swh_dev_code"));
		p.setObject("aonlineloc_code", dsSwhRow.getObject("onlineloc_code"));
		p.setObject("dr_bs_mn_lpn", bsMnLpnRow);
		mesSaveOnLineLocBind(p);
	}

	/**
	 * 说明：取生产令号绑定的排线
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		mo_code
	 *               (生产令号/MO单号,会从参数中合并或带入)
	 */
	public String getPlCodeByMoCode(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code" }, 7L);
		// Stays an empty string when no schedule row is found or its pl_code is blank.
		String plCode = ""; // 排线代码
		DataRow dataRow = DataRowImpl.create();
		dataRow.setString("org_code", params.getString("org_code"));
		dataRow.setString("mo_code", params.getString("mo_code"));
		// The result is tested for null before use, so a missing bs_mo_sched row yields the empty
		// default instead of a line code.
		DataRow dsMoSched = checkHelper.checkData("bs_mo_sched", dataRow, 0L);
		if (null != dsMoSched && dsMoSched.existsAndNotEmpty("pl_code")) {
			plCode = dsMoSched.getString("pl_code");
		}
		return plCode;
	}

	/**
	 * 说明：根据条件获得绑定关系中的份组代码
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入) 		mo_code (生产令号/MO单号,会从参数中合并或带入) 		dev_code
	 *               (设备代码,会从参数中合并或带入)
	 */
	public DataTable getSubCodeList(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code", "mo_code", "dev_code" }, 7L);
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");

		// Distinct sub_code values of material bound through bs_mn_lpn_loc to locations of this
		// tower, limited to lpn_mp_stat 1, 4 or 6 and matching mo_code against bs_mn_lpn.mn_code.
		String sql = ""//
				+ "select distinct x.sub_code \n"//
				+ " from bs_mn_lpn x \n"//
				+ " inner join bs_mn_lpn_loc y on x.mn_inc=y.mn_inc \n"//
				+ " inner join bs_online_mtrlloc z on y.org_code=z.org_code and y.onlineloc_code=z.onlineloc_code \n"//
				+ " where x.lpn_mp_stat in (1,4,6) \n"//
				+ " and x.mn_out_date between :year_ago and :tomorrow \n"//
				+ " and z.swh_dev_code=:swh_dev_code and x.mn_code=:mo_code \n"//
				+ " and x.org_code=:org_code and x.dev_code=:dev_code \n"//
		;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("swh_dev_code", swhDevCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		// The date window runs from 360 days before to one day after the database server time, the
		// same window the other binding queries in this class use.
		p.setObject("year_ago", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 360));
		p.setObject("tomorrow", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		DataTable resultTable = masterDaoHelper.select(sql, p);

		// The SQL has no order by, so rows are sorted here by String.compareTo on sub_code and put
		// back into the same table object that is returned.
		List<DataRowImpl> tmpList = resultTable.stream()
				.sorted((a, b) -> a.getString("sub_code").compareTo(b.getString("sub_code"))).collect(Collectors.toList());
		resultTable.clear();
		resultTable.addRows(tmpList);
		return resultTable;
	}

	/**
	 * 说明：根据条件获得绑定关系中的砖座代码
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入) 		mo_code (生产令号/MO单号,会从参数中合并或带入) 		dev_code
	 *               (设备代码,会从参数中合并或带入) 		sub_code (份组代码,会从参数中合并或带入)
	 */
	public DataTable getPosCodeList(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code", "mo_code", "dev_code", "sub_code" },
				7L);
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String subCode = params.getString("sub_code");
		// Same joins and filters as getSubCodeList, narrowed to one sub_code and returning
		// distinct pos_code values.
		String sql = ""//
				+ "select distinct x.pos_code \n"//
				+ " from bs_mn_lpn x \n"//
				+ " inner join bs_mn_lpn_loc y on x.mn_inc=y.mn_inc \n"//
				+ " inner join bs_online_mtrlloc z on y.org_code=z.org_code and y.onlineloc_code=z.onlineloc_code \n"//
				+ " where x.lpn_mp_stat in (1,4,6) \n"//
				+ " and x.mn_out_date between :year_ago and :tomorrow \n"//
				+ " and z.swh_dev_code=:swh_dev_code and x.mn_code=:mo_code \n"//
				+ " and x.org_code=:org_code and x.dev_code=:dev_code \n"//
				+ " and x.sub_code=:sub_code \n"//
				+ " order by x.pos_code "//
		;

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("swh_dev_code", swhDevCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("year_ago", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 360));
		p.setObject("tomorrow", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		DataTable resultTable = masterDaoHelper.select(sql, p);

		// The rows are sorted again in Java with String.compareTo, so the caller sees that
		// ordering even where the database collation would order them differently.
		List<DataRowImpl> tmpList = resultTable.stream()
				.sorted((a, b) -> a.getString("pos_code").compareTo(b.getString("pos_code"))).collect(Collectors.toList());
		resultTable.clear();
		resultTable.addRows(tmpList);
		return resultTable;
	}

	/**
	 * 说明：根据多个条件(机构代码、生产令号、设备代码、份组代码、砖座代码、是否主料)获取bs_mo_mtrlloc中主料代码
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		mo_code
	 *               (生产令号,会从参数中合并或带入) 		dev_code (设备代码,会从参数中合并或带入) 		sub_code (份组代码,会从参数中合并或带入)
	 *               		pos_code (砖座代码,会从参数中合并或带入)
	 */
	public String getMainCodeInBsMoMtrlloc(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "mo_code", "dev_code", "sub_code", "pos_code" },
				7L);
		String mainCode = "";
		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String subCode = params.getString("sub_code");
		String posCode = params.getString("pos_code");
		// Reads the main material for one exact order, device, sub, pos slot, restricted below to
		// rows with is_main set to y.
		String sql = ""//
				+ "select main_code \n"//
				+ " from bs_mo_mtrlloc \n"//
				+ " where org_code=:org_code and mo_code=:mo_code \n"//
				+ " and dev_code=:dev_code and sub_code=:sub_code \n"//
				+ " and pos_code=:pos_code and is_main=:is_main \n"//
		;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		p.setObject("dev_code", devCode);
		p.setObject("sub_code", subCode);
		p.setObject("pos_code", posCode);
		p.setObject("is_main", "y");
		// selectOne yields one row; with no match or a blank main_code the method returns an empty
		// string.
		DataRow resultRow = masterDaoHelper.selectOne(sql, p);
		if (null != resultRow && resultRow.existsAndNotEmpty("main_code")) {
			mainCode = resultRow.getString("main_code");
		}
		return mainCode;
	}

	/**
	 * 校验
	 * <p>
	 * 说明：校验库端代码，并根据操作类型（首选入库、备选入库、清除异常）分别校验
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入) 		opera_type (操作类型)
	 */
	public DataRow validateSwhDevCode(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code", "opera_type" }, 7L);
		DataRow resultRow = DataRowImpl.create();
		// dsSizeTable and dsSwhTable start empty and only opera_type 1 can fill them, yet both are
		// returned and dsSwhTable is written into params at the end for every type, replacing any
		// ds_swh_table the caller held.
		DataTable dsSizeTable = new DataTable();
		DataTable dsSwhTable = createEmptyDsSwhTable();

		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		int operaType = params.getInt("opera_type");

		/** 第一步：校验库端代码 **/
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("swh_dev_code", swhDevCode);
		// The tower row found here supplies swh_dmd_code for the area check and is stored in
		// params as bs_swh_dev_row at the end.
		DataRow bsSwhDevRow = checkHelper.checkData("bs_swh_dev", p, 131085L);// 校验库端代码
		/** 第二步：根据库端代码得到库区代码并校验 **/
		String swhDmdCode = bsSwhDevRow.getString("swh_dmd_code");
		p.clear();
		p.setObject("swh_dmd_code", swhDmdCode);
		// The _stat_values_in_ keys are passed with the area code to checkData, naming 1 as the
		// allowed swh_dmd_brand and 0 as the allowed swh_dmd_type.
		p.setObject("_stat_values_in_swh_dmd_brand", Arrays.asList(1));
		p.setObject("_stat_values_in_swh_dmd_type", Arrays.asList(0));
		DataRow bsSwhDmdRow = checkHelper.checkData("bs_swh_dmd", p, 45L);// 校验库区代码

		// Line permission: the user is refused only when both lists are non-empty and share no
		// pl_code. Example: tower lines [A, B] and user lines [C] raise the error, naming A; a
		// tower with no valid linked line, or a user without bs_pl_power rows, passes.
		List<String> dsPl = getPlCodes(orgCode, swhDevCode); // 获取当前库端关联的排线
		List<String> dsPower = getPlPower(orgCode); // 获取当前用户有权限的排线
		if (!CollectionUtils.isEmpty(dsPl) && !CollectionUtils.isEmpty(dsPower)) {
			boolean disjoint = Collections.disjoint(dsPl, dsPower);
			if (disjoint) {
				// 当关联多个排线时，报错的时候只显示第一条排线即可
				String tmpPlCode = dsPl.get(0);
				/** 获取当前登录的用户 **/
				String userCode = requestHelper.getUser().getUserCode();
				// Only the first linked line in query order appears in the message, together with
				// the user code and tower code.
				String errMsg = messageHelper.getAsFormat("mes.msg.2603", userCode, swhDevCode, tmpPlCode);
				throw new BusinessException(errMsg);
			}
		}

		// 第三步：根据操作类型校验
		if (1 == operaType) {
			// flg tells the two empty cases apart: sizes configured but none free raises the error
			// below, while no sizes configured falls through to direct location lookup.
			int flg = 0; // 1表示库端配置了非零的灯组大小
			dsSizeTable = getDistinctSwhLocSize(orgCode, swhDevCode);
			if (dsSizeTable.isNotEmpty()) {
				flg = 1;
				/** 第四步：获取库端剩余可用的灯组大小 **/
				dsSizeTable = getSwhLocSize(orgCode, swhDevCode);
			}
			// After flg is set, the table holds the sizes from getSwhLocSize of layers that still
			// have an unbound location; that list can include 0, which the filter below drops.
			if (flg == 1 && dsSizeTable.isEmpty())// 没有剩余可以使用的组别
			{
				String errMsg = messageHelper.getAsFormat("mes.msg.2605", swhDevCode);
				throw new BusinessException(errMsg);
			}
			// 过滤掉shwloc_size为0的记录
			List<DataRowImpl> tmpDsSizeList = dsSizeTable.stream()
					.filter(x -> NumberUtils.notEqual(x.getNumeric("shwloc_size"), BigDecimal.ZERO))
					.collect(Collectors.toList());
			// Example: free sizes {0, 2, 4} become {2, 4}; if only {0} was free the table empties
			// and the branch below picks locations with no size filter.
			dsSizeTable.clear();
			dsSizeTable.addRows(tmpDsSizeList);

			// With no size left to choose, mesGetOnLineLocForLT is called without ashwloc_size and
			// yields the primary and optional secondary rows; otherwise ds_swh_table stays empty
			// and the size list is returned for selection.
			if (dsSizeTable.isEmpty()) {// 没有可选的灯组大小时直接取可用库位
				p.clear();
				p.setObject("aorg_code", orgCode);
				p.setObject("aswh_dev_code", swhDevCode);
				dsSwhTable = mesGetOnLineLocForLT(p);
			}
		} else if (2 == operaType)
		{
			// 判断库端是否已经存在绑定
			boolean tmpHasBind = isSwhDevCodeHasBind(orgCode, swhDevCode);
			// opera_type 2 requires at least one current binding on the tower, using the same
			// status and 360-day window as the other binding queries.
			if (!tmpHasBind) {
				String errMsg = messageHelper.getAsFormat("mes.msg.2604", swhDevCode);
				throw new BusinessException(errMsg);
			}
		} else if (4 == operaType)// 异常库位
		{
			// opera_type 4 loads the error locations and returns them as ds_err_loc_table; an
			// empty result stops with an error.
			DataTable errLocTable = getErrLocTable(params);
			if (errLocTable.isEmpty()) {
				String errMsg = messageHelper.getAsFormat("mes.msg.2651", swhDevCode);
				throw new BusinessException(errMsg);
			}
			resultRow.setObject("ds_err_loc_table", errLocTable);
		}

		// 程序中后续的地方会用到这些参数
		params.setObject("bs_swh_dev_row", new Params(bsSwhDevRow));
		params.setObject("bs_swh_dmd_row", new Params(bsSwhDmdRow));
		params.setObject("ds_swh_table", dsSwhTable);
		resultRow.setObject("ds_size_table", dsSizeTable);
		resultRow.setObject("ds_swh_table", dsSwhTable);
		return resultRow;
	}

	/**
	 * 取消入库
	 *
	 * <p>
	 * 说明：每条任务在独立事务中更新wms_swh_queue，随后通知库端取消入库
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入)
	 */
	public void cancelIn(DataRow params) {

		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code" }, 7L);
		String swhDevCode = params.getString("swh_dev_code");

		// existsAndNotEmpty means a missing or empty flag counts as n; a call with n stops at the
		// ClientConfirmException below, any other value proceeds to the cancel.
		String hasConfirmCancelIn = params.existsAndNotEmpty(HAS_CONFIRM_CANCEL_IN)
				? params.getString(HAS_CONFIRM_CANCEL_IN)
				: "n";

		// Captured before validateSwhDevCode, which replaces ds_swh_table in params; this
		// reference is later cleared and set back, so the caller ends with an empty location
		// table.
		DataTable dsSwhTable = params.exists("ds_swh_table") ? params.getObject("ds_swh_table", DataTable.class)
				: new DataTable();

		// validateSwhDevCode also requires opera_type, so callers must supply it although the
		// check above does not list it.
		validateSwhDevCode(params);

		/** 第一步：查询该库端未完成的入库任务 **/
		String sql = ""//
				+ "select org_code ,swh_queue_inc ,swh_dev_code ,storeloc_code ,is_del ,del_reason ,queue_status \n"//
				+ " from wms_swh_queue \n"//
				+ " where swh_dev_code=:swh_dev_code and queue_status in (0,1,2) \n"//
				+ " and is_del=:is_del and swh_op_type=9 \n"//
				+ " and created_date between :yesterday and :tomorrow \n"//
		;

		// Open put-in tasks are wms_swh_queue rows with swh_op_type 9, which is what
		// addWmsSwhQueue writes, queue_status 0 to 2, is_del n, and created from yesterday to
		// tomorrow by server time; older open tasks are not cancelled here.
		DataRow p = DataRowImpl.create();
		p.setObject("swh_dev_code", swhDevCode);
		p.setObject("is_del", "n");
		p.setObject("yesterday", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 1));
		p.setObject("tomorrow", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		DataTable dsOptTable = masterDaoHelper.select(sql, p);

		// With nothing to cancel the error comes before the confirmation, so the user is never
		// asked to confirm an empty cancel.
		if (dsOptTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2609", swhDevCode);
			throw new BusinessException(errMsg);
		}

		if ("n".equals(hasConfirmCancelIn)) {
			String cancelInMsg = messageHelper.getAsFormat("mes.msg.2608");
			String errMsg = messageHelper.getAsFormat("bs.msg.0728", cancelInMsg);
			throw new ClientConfirmException(HAS_CONFIRM_CANCEL_IN, errMsg);
		}

		String cancelInMsg = messageHelper.getAsFormat("wms.msg.0792");
		// 清空待入库库位
		dsSwhTable.clear();
		params.setObject("ds_swh_table", dsSwhTable);
		// Per task the queue row is updated first through doMasterTransactionWrapper, then
		// sendCancelInCommand sends the cancel with x, a queue row carrying org_code,
		// swh_dev_code, swh_queue_inc and storeloc_code; a throw from either step stops the loop
		// and leaves later tasks untouched.
		dsOptTable.forEach(x -> {
			// 第二步：启动独立事务,修改wms_swh_queue表
			checkHelper.doMasterTransactionWrapper(() -> {
				// The old_ keys hold the values just read and serve as the row key and match
				// values, while the new values set queue_status 8, is_del y and the cancel reason
				// text.
				DataRow updateP = DataRowImpl.create();
				updateP.setObject("is_del", "y");
				updateP.setObject("del_reason", cancelInMsg);
				updateP.setObject("queue_status", 8);
				updateP.setObject("old_swh_queue_inc", x.getObject("swh_queue_inc"));
				updateP.setObject("old_is_del", x.getObject("is_del"));
				updateP.setObject("old_del_reason", x.getObject("del_reason"));
				updateP.setObject("old_queue_status", x.getObject("queue_status"));

				masterDaoHelper.updateTable("wms_swh_queue", updateP);
			});
			// 第三步：通知库端取消入库
			sendCancelInCommand(x);
		});

	}

	/**
	 * 测试连接库端
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入)
	 */
	public void testConnection(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code" }, 7L);

		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");

		// validateSwhDevCode needs opera_type as well, so this call fails unless params carries it
		// although the check above does not ask for it.
		validateSwhDevCode(params);

		// 调用上位机的连接
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("swh_dev_code", swhDevCode);
		String resultMsg = "";
		// Any exception from testConnect, checked or unchecked, becomes a BusinessException
		// carrying the tower code and the original exception message.
		try {
			smartTowerPostImplService.testConnect(p);
			resultMsg = messageHelper.getAsFormat("mes.msg.2611");
		} catch (Exception e) {
			resultMsg = messageHelper.getAsFormat("mes.msg.2610", swhDevCode, e.getMessage());
			throw new BusinessException(resultMsg);
		}
	}

	/**
	 * 说明：获取异常库位及其耗材信息
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入)
	 */
	public DataTable getErrLocTable(DataRow params) {
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		DataTable resultTable = new DataTable();
		// Error locations are bs_online_mtrlloc rows of this tower with onlineloc_type 2 and
		// onlineloc_stat 2. Left joins keep a location without bound material, leaving lpn,
		// material and line columns null, and the lpn_mp_stat filter sits in the join so other
		// states also give nulls; a location bound to several materials yields one row each.
		String sql = ""//
				+ "select a.global_id,a.org_code,a.onlineloc_code ,a.swh_errmsg ,c.lpn,c.lpn_mp_stat ,"
				+ "c.remain_qty ,c.mtrl_code ,d.mtrl_name , \n"//
				+ " d.mtrl_desc ,c.mn_code mo_code ,c.pl_code ,e.pl_name \n"//
				+ " from bs_online_mtrlloc a \n"//
				+ " left join bs_mn_lpn_loc b on a.org_code=b.org_code and a.onlineloc_code=b.onlineloc_code \n"//
				+ " left join bs_mn_lpn c on b.mn_inc =c.mn_inc and c.lpn_mp_stat in (1,4,6) \n"//
				+ " left join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n"//
				+ " left join bs_pl e on a.org_code=e.org_code and c.pl_code=e.pl_code \n"//
				+ " where a.org_code=:org_code and a.swh_dev_code=:swh_dev_code and onlineloc_type =2 and onlineloc_stat =2 \n" //
		;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("swh_dev_code", swhDevCode);
		resultTable = masterDaoHelper.select(sql, p);
		return resultTable;
	}

	/**
	 * 说明：消除异常并返回汇总提示信息
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入) 		exception_table (异常库位集合,会从参数中合并或带入)
	 */
	@SuppressWarnings("unchecked")
	public DataRow clearExceptionWithResultMsg(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code", EXCEPTION_TABLE }, 7L);
		// clearException may throw ClientConfirmException before any row is touched; it passes
		// straight through this method to the caller.
		DataRow resultRow = DataRowImpl.create();
		// 第一步：调用核心代码
		DataRow tmpResultRow = clearException(params);
		// 第二步：获取返回信息
		List<String> errMsgList = (List<String>) tmpResultRow.getObject("err_msg_list", List.class);
		// 第三步：获取需要返回的错误行集合返回给客户端展示
		List<DataRow> failureRowList = (List<DataRow>) tmpResultRow.getObject("failure_row_list", List.class);
		// 第四步：获取错误的信息结果返回给客户端
		int totalNum = tmpResultRow.getInt("total");
		// total is the size of exception_table and every failed row adds one message. Example: 5
		// rows with 2 failures give total 5, success 3 and error 2.
		int successNum = totalNum - errMsgList.size();
		int errNum = errMsgList.size();
		String message = "";
		// Without failures only the batch summary line is returned; otherwise the error header is
		// followed by at most three messages.
		if (errMsgList.isEmpty()) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalNum, successNum, errNum);
		} else {
			/* 把前三条存入 StringBuilder */
			StringBuilder errSb = new StringBuilder();
			// Example: 5 failures show only the first 3; the header and each message are joined
			// with System.lineSeparator().
			int tmpMaxErrNum = errMsgList.size() > 3 ? 3 : errMsgList.size();// 最多显示3条错误
			for (int i = 0; i < tmpMaxErrNum; i++) {
				if (errSb.length() > 0) {
					errSb.append(System.lineSeparator()); // 条与条之间换行
				}
				errSb.append(errMsgList.get(i));
				/* 头部“成功/失败”信息 */
				StringBuilder sb = new StringBuilder();
				sb.append(messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalNum, successNum, errNum));
				sb.append(System.lineSeparator()).append(errSb); // 头尾也换行
				message = sb.toString();
			}
		}
		resultRow.setObject("result_msg", message); // 把拼好的消息返回给前端
		// Holds the original exception_table rows that failed, so the client can show them.
		resultRow.setObject("failure_row_list", failureRowList);
		return resultRow;
	}

	/**
	 * 清除异常
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入) 		exception_table (异常库位集合,会从参数中合并或带入)
	 */
	public DataRow clearException(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code", EXCEPTION_TABLE }, 7L);
		DataRow resultRow = DataRowImpl.create();
		String orgCode = params.getString("org_code");
		@SuppressWarnings("unused")
		String swhDevCode = params.getString("swh_dev_code");
		// checkParams above only ensures the key exists; the value is read as a DataTable and its
		// size becomes total.
		DataTable exceptionTable = params.getObject(EXCEPTION_TABLE, DataTable.class);

		String hasConfirmClearException = params.existsAndNotEmpty(HAS_CONFIRM_CLEAR_EXCEPTION)
				? params.getString(HAS_CONFIRM_CLEAR_EXCEPTION)
				: "n";

		// The confirmation comes before any row is processed; without has_confirm_clear_exception,
		// or with n, nothing is changed.
		if ("n".equals(hasConfirmClearException)) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2652");
			throw new ClientConfirmException(HAS_CONFIRM_CLEAR_EXCEPTION, errMsg);
		}

		List<DataRow> failureRowList = new ArrayList<>();
		List<String> errMsgList = new ArrayList<String>();
		if (exceptionTable.isNotEmpty()) {
			// Rows are handled one at a time; an exception is caught, logged and recorded with its
			// row, and the loop continues with the next row.
			for (DataRowImpl excepRow : exceptionTable.getRows()) {
				try {
					/** 逐条在独立事务中恢复bs_online_mtrlloc状态 **/
					checkHelper.doMasterTransactionWrapper(() -> {
						// Each row goes through doMasterTransactionWrapper on its own, so the
						// caught failure belongs to that row alone.
						updateBsOnlineMtrllocWithClearExce(orgCode, excepRow);
					});
				} catch (Exception e) {
					failureRowList.add(excepRow); // 添加错误时的行消息
					errMsgList.add(e.getMessage());
					logger.error(e.getMessage(), e);
				}
			}
		}

		// total counts every input row including failed ones; an empty table yields total 0 with
		// two empty lists.
		resultRow.setObject("total", exceptionTable.size());
		resultRow.setObject("err_msg_list", errMsgList);
		resultRow.setObject("failure_row_list", failureRowList);
		return resultRow;
	}

	/**
	 * 说明：清除单个库位的异常状态并记录日志
	 *
	 * @param orgCode
	 * @param exceptionRow
	 */
	@MasterTransactional
	private void updateBsOnlineMtrllocWithClearExce(String orgCode, DataRow exceptionRow) {
		// Moves one location from state 2 back to 1 and clears swh_errmsg; the old_ values name
		// the row by org and location code and match the state 2 and message read earlier.
		DataRow updateP = DataRowImpl.create();
		updateP.setObject("onlineloc_stat", 1);
		updateP.setNull("swh_errmsg");
		updateP.setObject("old_org_code", orgCode);
		updateP.setObject("old_onlineloc_code", exceptionRow.getObject("onlineloc_code"));
		updateP.setObject("old_swh_errmsg", exceptionRow.getObject("swh_errmsg"));
		updateP.setObject("old_onlineloc_stat", 2);

		masterDaoHelper.updateTable("bs_online_mtrlloc", updateP);

		// The log entry stores the update parameters under log_type m with the location code as
		// doc_code.
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateP);
		logParams.setObject("doc_code", exceptionRow.getObject("onlineloc_code"));
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * 校验shwloc_size
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入) 		opera_type (操作类型) 		shwloc_size
	 *               (灯组大小,会从参数中合并或带入)
	 */
	public void validateShwLocSize(DataRow params) {

		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code", "opera_type", "shwloc_size" }, 7L);

		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		BigDecimal shwlocSize = params.getNumeric("shwloc_size");

		/** 第一步：获取可用的库位 **/
		DataRow p = DataRowImpl.create();
		p.setObject("aorg_code", orgCode);
		p.setObject("aswh_dev_code", swhDevCode);
		p.setObject("ashwloc_size", shwlocSize);
		// Only tests that a free location exists for the chosen size; the rows found are discarded
		// here, and validateLpn fetches locations again when its table is empty.
		DataTable dataTable = mesGetOnLineLocForLT(p);
		if (dataTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2605", swhDevCode);
			throw new BusinessException(errMsg);
		}
	}

	/**
	 * 说明：校验lpn标签，通过后查询库位获取返回信息
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入) 		opera_type (操作类型) 		lpn_qrcode
	 *               (lpn标签号,会从参数中合并或带入) 		ds_swh_table (库位表,会从参数中合并或带入) 		shwloc_size (灯组大小,会从参数中合并或带入)
	 */
	public void validateLpn(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code", "opera_type", "lpn_qrcode" }, 7L);

		String orgCode = params.getString("org_code");
		String lpnQrcode = params.getString("lpn_qrcode");
		String swhDevCode = params.getString("swh_dev_code");

		// Uses the ds_swh_table already in params when present, which validateSwhDevCode may have
		// filled; otherwise a fresh local table is used.
		DataTable dsSwhTable = params.exists("ds_swh_table")
				? params.getObject("ds_swh_table", DataTable.class)
				: new DataTable();

		// shwloc_size is optional and null is passed on as ashwloc_size when it is missing.
		BigDecimal shwlocSize = params.exists("shwloc_size") ? params.getNumeric("shwloc_size") : null;

		/** 检查任务是否存在 **/
		DataRow p = DataRowImpl.create();
		p.setObject("aswh_dev_code", swhDevCode);
		// The tower task check runs before any location or label work, with only aswh_dev_code
		// set.
		bsService.bsCheckSwhTask(p);

		// 第一步：库位表为空时重新获取可用库位
		if (dsSwhTable.isEmpty())
		{
			/** 第二步：获取可用的库位 **/
			p.clear();
			p.setObject("aorg_code", orgCode);
			p.setObject("aswh_dev_code", swhDevCode);
			p.setObject("ashwloc_size", shwlocSize);
			// An empty table is refilled in place with mergeDataTable, so a table held in params
			// gains the new primary and secondary rows.
			DataTable dsNewSwh = mesGetOnLineLocForLT(p);
			if (dsNewSwh.isEmpty()) {
				String errMsg = messageHelper.getAsFormat("mes.msg.2605", swhDevCode);
				throw new BusinessException(errMsg);
			}
			dsSwhTable.mergeDataTable(dsNewSwh);
		}

		// 第三步：根据lpn_qrcode获得lpn
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("lpn_qrcode", lpnQrcode);
		// The scanned QR content is resolved to an lpn first, since the binding check works on lpn
		// values.
		String lpn = bsIdQrcodeService.getLpn(p);

		// 第四步：根据当前条件校验并取得耗材信息
		DataRow tmpResult;
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("aswh_dev_code", swhDevCode);
		p.setObject("alpn", lpn);
		// All binding rules are enforced inside: label state, source type, remaining quantity,
		// receipt, existing binding, open put-in task and line match; any failure throws.
		tmpResult = mesCheckOnLineLocBindForSwh(p);

		DataRow drBsMnLpnRow = DataRowImpl.create();
		DataRow bsMnLpnLocRow = DataRowImpl.create();
		// mesCheckOnLineLocBindForSwh only returns when no binding row was found, so its
		// dr_bs_mn_lpn_loc is null and the empty default row is normally kept.
		if (tmpResult.existsAndNotEmpty("dr_bs_mn_lpn")) {
			drBsMnLpnRow = tmpResult.getObject("dr_bs_mn_lpn", DataRow.class);
		}
		if (tmpResult.existsAndNotEmpty("dr_bs_mn_lpn_loc")) {
			bsMnLpnLocRow = tmpResult.getObject("dr_bs_mn_lpn_loc", DataRow.class);
		}

		// save, sendInCommand and operaAfterSave read these keys from the same params afterwards.
		params.setObject("lpn", lpn);
		params.setObject("bs_mn_lpn_row", new Params(drBsMnLpnRow));
		params.setObject("bs_mn_lpn_loc_row", new Params(bsMnLpnLocRow));
	}

	/**
	 * 保存
	 *
	 * <p>
	 * 说明：保存wms_swh_queue
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		lpn (标签号,会从参数中合并或带入)
	 *               		swh_dev_code (库端代码,会从参数中合并或带入)
	 */
	@MasterTransactional
	public void save(DataRow params) {

		// Needs the keys left by validateSwhDevCode and validateLpn; addWmsSwhQueue additionally
		// checks swh_opt_side.
		checkHelper.checkParams(params,
				new String[] { "org_code", "lpn", "swh_dev_code", "ds_swh_table", "bs_mn_lpn_row", "bs_swh_dev_row",
						"bs_swh_dmd_row" },
				7L);

		String orgCode = params.getString("org_code");
		@SuppressWarnings("unused")
		String lpn = params.getString("lpn");
		@SuppressWarnings("unused")
		String swhDevCode = params.getString("swh_dev_code");

		DataTable dsSwhTable = params.getObject("ds_swh_table", DataTable.class);
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
		DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
		DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);

		// Without a primary row drSwhRow stays an empty row, so the bs_online_mtrlloc check below
		// runs with a null location code.
		Optional<DataRowImpl> drSwhRowOptional = dsSwhTable.stream().filter(x -> TYPE_PRIMARY == x.getInt("type"))
				.findFirst();
		DataRow drSwhRow = DataRowImpl.create();
		if (drSwhRowOptional.isPresent()) {
			drSwhRow = drSwhRowOptional.get();
		}

		DataRow p;

		// 第一步：根据onlineloc_code校验bs_online_mtrlloc
		p = DataRowImpl.create();
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("onlineloc_code", drSwhRow.getObject("onlineloc_code"));
		// This location row supplies swh_loc_no, swh_area and swh_loc_layer for the task, while
		// the layer number and store code come from the primary ds_swh_table row.
		DataRow bsOnlineMtrllocRow = checkHelper.checkData("bs_online_mtrlloc", p, 7L);
		// 第二步：插入数据到wms_swh_queue
		DataRow wmsSwhQueueRow = addWmsSwhQueue(params, bsSwhDmdRow, bsSwhDevRow, drSwhRow, bsOnlineMtrllocRow,
				bsMnLpnRow);
		// The new task's sequence number is handed back because sendInCommand requires
		// swh_queue_inc.
		params.setObject("swh_queue_inc", wmsSwhQueueRow.getObject("swh_queue_inc"));
	}

	/**
	 * 发送入库命令
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入) 		swh_queue_inc (流水序号,会从参数中合并或带入) 		ds_swh_table
	 *               (库位表,会从参数中合并或带入) 		swh_opt_side (操作端面,会从参数中合并或带入)
	 */
	public void sendInCommand(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code", "swh_queue_inc", "ds_swh_table",
				"swh_opt_side" }, 7L);

		// 第一步：获取首先点亮的数据信息
		DataTable dsSwhTable = params.getObject("ds_swh_table", DataTable.class);
		// The primary row is the location to light; without one a generic no-record error is
		// raised and no command is sent.
		Optional<DataRowImpl> primaryOptional = dsSwhTable.stream()
				.filter(x -> x.getInt("type") == TYPE_PRIMARY)
				.findFirst();
		if (!primaryOptional.isPresent()) {
			String errMsg = messageHelper.getAsFormat("common.ui.no.record");
			throw new BusinessException(errMsg);
		}
		DataRowImpl primaryRow = primaryOptional.get();

		// 第二步：获得备选项数据信息
		DataRow secondaryRow = null;
		Optional<DataRowImpl> secondaryOptional = dsSwhTable.stream().filter(x -> x.getInt("type") == TYPE_SECONDARY)
				.findFirst();
		if (secondaryOptional.isPresent()) {
			secondaryRow = secondaryOptional.get();
		}

		// 第三步：组装入库指令参数
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", params.getObject("org_code"));
		p.setObject("swh_dev_code", params.getObject("swh_dev_code"));
		// storeloc_code and onlineloc_code carry the same primary location code.
		p.setObject("storeloc_code", primaryRow.getObject("onlineloc_code")); // 点亮位置的库位代码
		p.setObject("onlineloc_code", primaryRow.getObject("onlineloc_code")); // 点亮位置的库位代码
		p.setObject("swh_queue_inc", params.getObject("swh_queue_inc"));
		p.setObject("swh_opt_side", params.getObject("swh_opt_side"));
		// next_storeloc_code is added only when a secondary row exists; otherwise the key is left
		// out of the command.
		if (null != secondaryRow) {
			p.setObject("next_storeloc_code", secondaryRow.getObject("onlineloc_code")); // 下一个库位代码
		}

		// The command is sent after save wrote the queue row; this method itself has no
		// transaction annotation.
		smartTowerPostImplService.putMtrl(p); // 发送入库指令
	}

	/**
	 * 说明：发送取消入库指令
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入) 		swh_queue_inc (流水序号,会从参数中合并或带入)
	 *               		storeloc_code (库位代码,会从参数中合并或带入)
	 */
	public void sendCancelInCommand(DataRow params) {
		// Receives a wms_swh_queue row from cancelIn; all four keys must be present or checkParams
		// rejects it before anything is sent.
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code", "swh_queue_inc", "storeloc_code" },
				7L);
		smartTowerPostImplService.cancelPutMtrl(params); // 发送取消入库指令
	}

	/**
	 * 说明：发送测试连接命令，当前为空实现
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		swh_dev_code
	 *               (库端代码,会从参数中合并或带入)
	 */
	public void sendTestConnectionCommand(DataRow params) {

	}

	/**
	 * 入库保存后
	 *
	 * <p>
	 * 说明：将备选库位提升为首选，并重新获取下一个备选库位
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		org_code (机构代码,会从参数中合并或带入) 		lpn (标签号,会从参数中合并或带入)
	 *               		swh_dev_code (库端代码,会从参数中合并或带入)
	 */
	@SuppressWarnings("unchecked")
	public void operaAfterSave(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "lpn", "swh_dev_code", "bs_mn_lpn_row" }, 7L);
		// ds_swh_table is checked on its own with a different check code than the other four keys.
		checkHelper.checkParams(params, new String[] { "ds_swh_table" }, 5L);

		String orgCode = params.getString("org_code");
		@SuppressWarnings("unused")
		String tmpLpn = params.getString("lpn");
		String swhDevCode = params.getString("swh_dev_code");

		DataTable dsSwhTable = params.getObject("ds_swh_table", DataTable.class);
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);

		DataRow drSwhRow;

		// 记录本次移入的库位
		Optional<DataRowImpl> findFirstOptional = dsSwhTable.stream().filter(x -> TYPE_PRIMARY == x.getInt("type"))
				.findFirst();
		// The primary row, which save just queued, is kept as last_ds_swh_row before it is dropped
		// from the table.
		if (findFirstOptional.isPresent()) {
			DataRowImpl lastInRow = findFirstOptional.get();
			params.setObject("last_ds_swh_row", new Params(lastInRow));
		}
		drSwhRow = null;
		// 过滤掉本次移入的库位
		List<DataRowImpl> tmpList = dsSwhTable.stream().filter(x -> TYPE_PRIMARY != x.getInt("type"))
				.collect(Collectors.toList());
		// Every non-primary row is kept, and the first of them becomes the new primary below.
		dsSwhTable.clear();
		dsSwhTable.addRows(tmpList);
		if (!tmpList.isEmpty()) {
			drSwhRow = tmpList.get(0);
		}

		DataRow p = DataRowImpl.create();

		// Secondary case: the former secondary is promoted in place to TYPE_PRIMARY and a new
		// secondary is searched inside its link group, leaving out its own layer group.
		if (null != drSwhRow) // 备选点亮不为空
		{
			String currentSwhDevlayerGrp = drSwhRow.getString("swh_devlayer_grp");
			// 这个是将要被移入的项
			drSwhRow.setInt("type", TYPE_PRIMARY);

			/** 获取新的备选库位(1) **/
			p.clear();
			p.setObject("aorg_code", orgCode);
			p.setObject("aswh_dev_code", swhDevCode);
			if (params.existsAndNotEmpty("shwloc_size")) {
				p.setObject("ashwloc_size", params.getObject("shwloc_size")); // 灯组大小
			}
			// The link group is split on commas into numbers by mesGetOnLineLocForLT, so every
			// part must parse as a BigDecimal. Example: promoted row with swh_devlayer_grp 3 and
			// link '3,4' limits candidates to groups 3 and 4, group 3 rows are removed, and the
			// first group 4 row becomes TYPE_SECONDARY.
			p.setObject("aswh_devlink_grp", drSwhRow.getObject("swh_devlink_grp"));
			// Only the at most two rows mesGetOnLineLocForLT returns are considered, so if both
			// are in the promoted row's group no secondary is added. The location just queued by
			// save is left out by that query's open-task join.
			DataTable dsNewSwhTable = mesGetOnLineLocForLT(p);
			// 去除当前的层组
			List<DataRowImpl> drNewSwhList = dsNewSwhTable.stream()
					.filter(x -> !Objects.equals(currentSwhDevlayerGrp, x.getString("swh_devlayer_grp")))
					.collect(Collectors.toList());
			if (!CollectionUtils.isEmpty(drNewSwhList)) {
				DataRowImpl tmpRow = drNewSwhList.get(0);
				tmpRow.setInt("type", TYPE_SECONDARY);
				dsSwhTable.add(tmpRow);
			}
		} else // 备选点亮为空
		{
			// No-secondary case: a fresh lookup supplies the next primary from its first row; any
			// secondary it also returns is not used, and with no free location the table ends
			// empty.
			p.clear();
			p.setObject("aorg_code", orgCode);
			p.setObject("aswh_dev_code", swhDevCode);
			if (params.existsAndNotEmpty("shwloc_size")) {
				p.setObject("ashwloc_size", params.getObject("shwloc_size")); // 灯组大小
			}

			DataTable dsNewSwhTable = mesGetOnLineLocForLT(p);
			if (dsNewSwhTable.isNotEmpty()) {
				// 取剩余可点亮的首个库位
				DataRowImpl tmpRow = (DataRowImpl) dsNewSwhTable.get(0);
				tmpRow.setInt("type", TYPE_PRIMARY);
				dsSwhTable.add(tmpRow);
			}
		}
		// The same DataTable object is modified and set back under ds_swh_table.
		params.setObject("ds_swh_table", dsSwhTable); // 返回重新设定后的库位表
	}

	/**
	 * 说明：获取可用于入库的首选及备选库位
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		aorg_code (机构代码,会从参数中合并或带入) 		aswh_dev_code
	 *               (库端代码,会从参数中合并或带入)
	 */
	@SuppressWarnings("unchecked")
	public DataTable mesGetOnLineLocForLT(DataRow params) {
		// tmp_loc in the query below lists this tower's locations already holding bound material
		// with status 1, 4 or 6 in the 360-day window. The outer query takes, per layer number,
		// layer group, link group and shw_sort, the smallest free location code; a location is
		// free when it is state 0 or 1, type 2, not in tmp_loc and has no open put-in task (op
		// type 9, status 0 to 2, not deleted, created yesterday to tomorrow). A null
		// swh_devlink_grp is replaced by the layer group, cast to text.
		checkHelper.checkParams(params, new String[] { "aorg_code", "aswh_dev_code" }, 7L);

		DataTable resultTable = new DataTable();

		StringBuilder sb = new StringBuilder();
		// swh_devlink_grp为空时取swh_devlayer_grp
		sb.append("with tmp_loc as (\n" + //
				" select a.onlineloc_code from bs_mn_lpn_loc a inner join bs_mn_lpn b on \n" + //
				" a.mn_inc=b.mn_inc inner join bs_online_mtrlloc c on a.org_code=c.org_code and a.onlineloc_code=c.onlineloc_code where \n"
				+ //
				" c.org_code=:aorg_code and c.swh_dev_code=:aswh_dev_code and b.lpn_mp_stat in (1,4,6) and b.mn_out_date between :yearago and :tomorrow \n"
				+ //
				" group by a.onlineloc_code)\n" + //
				" select * from (select a.swh_devlayer_no,a.swh_devlayer_grp ,case when a.swh_devlink_grp is null then cast (a.swh_devlayer_grp as varchar(250))\n"
				+ //
				" else cast(a.swh_devlink_grp as varchar(250)) end swh_devlink_grp ,a.shw_sort,'-' store_code ,min(b.onlineloc_code) onlineloc_code from bs_swh_devlayer a \n"
				+ //
				" inner join bs_online_mtrlloc b on a.swh_dev_code=b.swh_dev_code and a.swh_devlayer_no=b.swh_devlayer_no left join tmp_loc c on b.onlineloc_code=c.onlineloc_code left join wms_swh_queue d on\n"
				+ //
				" b.org_code=d.org_code and a.swh_dev_code=d.swh_dev_code and b.onlineloc_code=d.storeloc_code and d.swh_op_type=9 and \n"
				+ //
				" d.queue_status in (0,1,2) and d.is_del='n' and d.created_date between :yestoday and :tomorrow \n" + //
				" where a.swh_dev_code=:aswh_dev_code \n");
		// yearago, yestoday and tomorrow are written into the caller's params object, as is
		// swh_devlink_grp_list below, so those keys remain there afterwards.
		params.setObject("yearago", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 360));
		params.setObject("yestoday", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 1));
		params.setObject("tomorrow", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		// 如果参数中有灯组大小
		if (params.existsAndNotEmpty("ashwloc_size")) {
			// The size filter is added only when ashwloc_size is present and non-empty.
			sb.append(" and a.shwloc_size=:ashwloc_size \n");
		}
		// 排除已绑定耗材或已有入库任务的库位
		sb.append(" and b.onlineloc_stat in (0,1) and b.org_code=:aorg_code and b.onlineloc_type=2 and c.onlineloc_code is null and d.org_code is null \n"
				+ //
				"group by a.swh_devlayer_no ,a.swh_devlayer_grp,case when a.swh_devlink_grp is null then cast (a.swh_devlayer_grp as varchar(250)) else \n"
				+ //
				"cast(a.swh_devlink_grp as varchar(250)) end ,a.shw_sort) x \n" + //
				"where 1=1 \n");
		// Each comma-separated part becomes a BigDecimal for the in-list. Example: '3,4' gives [3,
		// 4] and keeps layer groups 3 and 4; a blank part or one with spaces makes new BigDecimal
		// throw NumberFormatException.
		if (params.existsAndNotEmpty("aswh_devlink_grp"))// aswh_devlink_grp为逗号分隔的数字
		{
			sb.append(" and swh_devlayer_grp in (:swh_devlink_grp_list) \n");
			String swhDevlinkGrp = params.getString("aswh_devlink_grp");
			List<String> tmpLinkList = Arrays.asList(swhDevlinkGrp.split(","));
			List<BigDecimal> linkList = new ArrayList<>();
			tmpLinkList.forEach(x -> {
				linkList.add(new BigDecimal(x));
			});
			params.setObject("swh_devlink_grp_list", new ArrayList<>(linkList));
		}
		// Ordering by shw_sort makes row 0 the primary choice.
		sb.append(" order by shw_sort \n");
		// 可用于绑定的库位集合
		DataTable dsSwhLocTable = masterDaoHelper.select(sb.toString(), params);
		// The first row is copied into a new row that carries type TYPE_PRIMARY in addition to the
		// query columns.
		if (dsSwhLocTable.isNotEmpty()) {
			// 第一步：结果已按shw_sort排序
			// 第二步：取首个作为首选库位
			DataRow firstDsSwhRow = dsSwhLocTable.get(0);
			DataRow tmpRow = DataRowImpl.create();
			tmpRow.setInt("type", TYPE_PRIMARY);
			tmpRow.addAll(firstDsSwhRow);
			resultTable.add((DataRowImpl) tmpRow);

			// A secondary is searched among rows whose layer group appears in the primary's link
			// group and differs from the primary's own group. Example: primary group 2 with link
			// '2,5' accepts group 5 rows and rejects groups 2 and 7; a link group equal to the own
			// group finds nothing.
			if (firstDsSwhRow.existsAndNotEmpty("swh_devlink_grp")) {
				// 在关联的层组中查找备选库位
				String swhDevlinkGrp = firstDsSwhRow.getString("swh_devlink_grp");
				List<BigDecimal> arrList = Arrays.stream(swhDevlinkGrp.split(",")).map(BigDecimal::new)
						.collect(Collectors.toList());
				BigDecimal delGrp = firstDsSwhRow.existsAndNotEmpty("swh_devlayer_grp")
						? firstDsSwhRow.getNumeric("swh_devlayer_grp")
						: null;
				// A null delGrp, meaning the primary had no layer group, makes the predicate
				// reject every row.
				Predicate<DataRow> predicate = x -> {
					BigDecimal swhDevlayerGrpNum = x.getNumeric("swh_devlayer_grp");
					return arrList.contains(swhDevlayerGrpNum) && null != delGrp
							&& NumberUtils.notEqual(swhDevlayerGrpNum, delGrp);
				};
				List<DataRowImpl> dsSubSwhLocRowList = dsSwhLocTable.stream()
						.filter(predicate)
						.collect(Collectors.toList());
				if (!CollectionUtils.isEmpty(dsSubSwhLocRowList)) {
					// The filtered rows already keep the query's shw_sort order; the first after
					// this sort becomes TYPE_SECONDARY.
					dsSubSwhLocRowList.sort((x, y) -> NumberUtils.subtract(x.getNumeric("shw_sort"), y.getNumeric("shw_sort"))
							.intValue());
					// 第三步：按shw_sort取首个作为备选库位
					DataRow tmpRow2 = DataRowImpl.create();
					tmpRow2.setInt("type", TYPE_SECONDARY);
					tmpRow2.addAll(dsSubSwhLocRowList.get(0));
					resultTable.add((DataRowImpl) tmpRow2);
				}
			}
		}
		// Holds no row, one primary row, or the primary followed by one secondary row.
		return resultTable;
	}

	/**
	 * 校验待上架耗材是否可绑定到库端
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		aorg_code (机构代码,会从参数中合并或带入) 		aswh_dev_code
	 *               (库端代码,会从参数中合并或带入) 		alpn或alpn_id (标签号或标签ID)
	 */
	public DataRow mesCheckOnLineLocBindForSwh(DataRow params) {
		checkHelper.checkParams(params, new String[] { "aorg_code", "aswh_dev_code" }, 7L);

		DataRow result = DataRowImpl.create();
		String orgCode = params.getString("aorg_code");
		String swhDevCode = params.getString("aswh_dev_code");
		// Either alpn_id or alpn must be non-empty; when both are empty the alpn_id check below
		// raises the missing-parameter error.
		String lpnId = params.exists("alpn_id") ? params.getString("alpn_id") : "";
		String lpn = params.exists("alpn") ? params.getString("alpn") : "";

		if (StringUtils.isEmpty(lpnId) && StringUtils.isEmpty(lpn)) {
			checkHelper.checkParams(params, new String[] { "alpn_id" }, 7L);
		}

		/** 第一步：校验标签 **/
		DataRow p = DataRowImpl.create();
		DataRow bsLpnStockRow = DataRowImpl.create();
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("lpn", lpn);
		p.setString("lpn_id", lpnId);
		// checkSeqLpn runs only when an lpn was given; a lookup by lpn_id alone skips it.
		if (StringUtils.isNotEmpty(lpn)) {
			bsLpnCommonService.checkSeqLpn(lpn, orgCode);
		}
		// bs_lpn_stock is searched with both lpn and lpn_id, one of which may be empty; the found
		// row then supplies both values for every later step.
		bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 1207997445L);
		lpn = bsLpnStockRow.getString("lpn");
		lpnId = bsLpnStockRow.getString("lpn_id");

		/** 第二步：根据批次标签获取最后一次信息 **/
		p.clear();
		p.setObject("alpn_id", lpnId);
		// The label's latest material record is the basis of every following check; without one
		// the label is rejected.
		DataRow bsMnLpnRow = bsService.bsGetLpnLastMnInfo(p);
		// 第三步：查询耗材信息的正确性
		if (null == bsMnLpnRow) {
			String errMsg = messageHelper.getAsFormat("mes.msg.0335", lpn);
			throw new BusinessException(errMsg);
		}
		// 校验当前耗材的状态
		checkHelper.checkStat(bsMnLpnRow, "lpn", "lpn_mp_stat", new int[] { 1, 6 });
		// Together with the previous line this allows only lpn_mp_stat 1 or 6 and mn_src_type 2,
		// then checks remain_qty, all before the order lookup.
		checkHelper.checkStat(bsMnLpnRow, "lpn", "mn_src_type", new int[] { 2 });
		checkHelper.checkNumberDataRow(bsMnLpnRow, "remain_qty", 512L); // 检查剩余数量

		// 第四步：检查该生产令号的收货类型
		String moCode = bsMnLpnRow.getString("mn_code");
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 137221L);

		int rcvType = bsMoRow.getInt("rcv_type");
		String isRcv = bsMnLpnRow.getString("is_rcv");
		// For orders with rcv_type 1 or 2 the material must have is_rcv other than n; other
		// receipt types skip this check.
		if (rcvType == 1 || rcvType == 2) {
			if ("n".equals(isRcv))// 未收货
			{
				String errMsg = messageHelper.getAsFormat("mes.msg.0441", lpn);
				throw new BusinessException(errMsg);
			}
		}

		/** 第五步：校验是否已被绑定 **/
		String onlinelocSql = "select onlineloc_code from bs_mn_lpn_loc where mn_inc=:mn_inc";
		p.clear();
		p.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
		// Any bs_mn_lpn_loc row for this mn_inc rejects the material, whichever tower the location
		// belongs to; the message names the bound location.
		DataRow dsLocRow = masterDaoHelper.selectOne(onlinelocSql, p);
		if (null != dsLocRow)// 该耗材已完成绑定,不允许待上架操作
		{
			String onlinelocCode = dsLocRow.getString("onlineloc_code");
			String errMsg = messageHelper.getAsFormat("mes.msg.2606", lpn, onlinelocCode);
			throw new BusinessException(errMsg);
		}

		/** 第六步：检查是否已存在该标签未完成的入库任务 **/
		String sql = ""//
				+ "select swh_dev_code from wms_swh_queue \n"//
				+ " where swh_op_type=9 and queue_status in (0,1,2) and is_del=:is_del \n"//
				+ " and lpn_id=:lpn_id \n"//
				+ " and created_date between :yestoday and :tomorrow \n"//
		;
		// An open put-in task for the same lpn_id on any tower, created from yesterday to
		// tomorrow, also rejects the label, and the message names that tower.
		p.clear();
		p.setObject("is_del", "n");
		p.setObject("lpn_id", lpnId);
		p.setObject("yestoday", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 1));
		p.setObject("tomorrow", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		DataRow queueSwhDevCodeRow = masterDaoHelper.selectOne(sql, p);
		if (null != queueSwhDevCodeRow) {
			String tmpSwhDevCode = queueSwhDevCodeRow.getString("swh_dev_code");
			String errMsg = messageHelper.getAsFormat("mes.msg.2648", lpn, tmpSwhDevCode);
			throw new BusinessException(errMsg);
		}

		/** 第七步：校验排线是否符合条件 **/
		// 获取生产令号的排线
		String plsql = "select global_id,pl_code from bs_mo_sched where org_code =:org_code and mo_code =:mo_code ";
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("mo_code", moCode);
		// The order's line comes from bs_mo_sched; a missing schedule or blank pl_code leaves
		// moPlCode empty and skips the line check below.
		DataRow bsMoSchedRow = masterDaoHelper.selectOne(plsql, p);
		String moPlCode = "";

		if (null != bsMoSchedRow && bsMoSchedRow.existsAndNotEmpty("pl_code")) {
			moPlCode = bsMoSchedRow.getString("pl_code");
		}
		// 获取当前库端的排线
		String bsPlSwhSql = "select distinct pl_code from bs_pl_swh where org_code=:org_code and swh_dev_code=:swh_dev_code \n";
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("swh_dev_code", swhDevCode);
		DataTable dsplTable = masterDaoHelper.select(bsPlSwhSql, p);

		// 分析库端的排线和生产令号的排线是否相关
		if (StringUtils.isNotEmpty(moPlCode) && dsplTable.isNotEmpty()) {
			// The line check runs only when both the order's line and the tower's lines are known.
			// Example: tower lines {A, B} and order line C raise the error naming C and the first
			// tower line; order line A passes.
			Set<String> tmpSet = dsplTable.stream().map(x -> x.getString("pl_code")).collect(Collectors.toSet());

			boolean contains = tmpSet.contains(moPlCode);
			if (!contains)// 表示不相关
			{
				String errMsg = messageHelper.getAsFormat("mes.msg.2607", lpn, moPlCode, dsplTable.get(0).getString("pl_code"));
				throw new BusinessException(errMsg);
			}
		}

		// 最后,返回耗材信息
		result.setObject("dr_bs_mn_lpn", bsMnLpnRow);
		// dsLocRow is null at this point, because a non-null row threw above.
		result.setObject("dr_bs_mn_lpn_loc", dsLocRow);
		return result;
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 保存回调，绑定mn_lpn与货位情况
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params DataRow类型，包含以下字段（括号内为从params中获取的字段）
	 *               params中必填的字段如下： 		aorg_code (机构代码,会从参数中合并或带入) 		aswh_dev_code
	 *               (库端代码,会从参数中合并或带入) 		aonlineloc_code (绑定库位,会从参数中合并或带入) 		dr_bs_mn_lpn
	 *               (耗材库存信息,会从参数中合并或带入)
	 */
	@SuppressWarnings("unused")
	@MasterTransactional
	public void mesSaveOnLineLocBind(DataRow params) {
		checkHelper.checkParams(params, new String[] { "aorg_code", "aswh_dev_code", "aonlineloc_code", "dr_bs_mn_lpn" },
				7L);
		String orgCode = params.getString("aorg_code");
		String swhDevCode = params.getString("aswh_dev_code");
		String onlinelocCode = params.getString("aonlineloc_code");

		DataRow bsMnLpnRow = params.getObject("dr_bs_mn_lpn", DataRow.class);
		// The material row must carry mn_inc, lpn_id, lpn and mtrl_code, which the binding and the
		// log use.
		checkHelper.checkParams(bsMnLpnRow, new String[] { "mn_inc", "lpn_id", "lpn", "mtrl_code" }, 7L);

		// 更新bs_mn_lpn_loc
		DataRow bsMnLpnLocRecordRow = null;
		// Without a current binding row a new bs_mn_lpn_loc row is inserted; with one, the row
		// found by mn_inc and its old location code is moved to the new location.
		if (params.notExistsOrIsEmpty("dr_bs_mn_lpn_loc")) {
			bsMnLpnLocRecordRow = DataRowImpl.create();
			bsMnLpnLocRecordRow.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
			bsMnLpnLocRecordRow.setObject("org_code", orgCode);
			bsMnLpnLocRecordRow.setObject("onlineloc_code", onlinelocCode);

			masterDaoHelper.insertTable("bs_mn_lpn_loc", bsMnLpnLocRecordRow);
		} else {
			DataRow drBsMnLpnLocRow = params.getObject("dr_bs_mn_lpn_loc", DataRow.class);
			bsMnLpnLocRecordRow = DataRowImpl.create();

			bsMnLpnLocRecordRow.setObject("onlineloc_code", onlinelocCode);
			bsMnLpnLocRecordRow.setObject("old_mn_inc", bsMnLpnRow.getObject("mn_inc"));
			bsMnLpnLocRecordRow.setObject("old_onlineloc_code", drBsMnLpnLocRow.getObject("onlineloc_code"));

			masterDaoHelper.updateTable("bs_mn_lpn_loc", bsMnLpnLocRecordRow);
		}

		// 记录日志
		BsLogDto bsLogDto = new BsLogDto();
		// Each bind writes a log entry with event EVT_MES00049, the request user's code and the
		// inserted or updated bs_mn_lpn_loc values.
		DataRow body = bsLogDto.getBody();
		body.setObject("org_code", orgCode);
		body.setObject("evt_code", "EVT_MES00049");
		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", bsMnLpnRow.getObject("lpn_id"));
		body.setObject("lpn", bsMnLpnRow.getObject("lpn"));
		body.setObject("mtrl_code", bsMnLpnRow.getObject("mtrl_code"));

		bsLogDto.add("bs_mn_lpn_loc").addAll(bsMnLpnLocRecordRow);
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 查询当前库端绑定的耗材
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params 			aorg_code 								(机构代码,会从参数中合并或带入)
	 * 							aswh_dev_code 							(库端代码,会从参数中合并或带入)
	 * 							aget_type 								(取数类型)
	 * 							anum 									(取数数量，-1为只取数量，0为取全部)
	 * 							alpn 									(标签号)
	 * 							alpn_id 								(标签ID)
	 */
	public DataRow mesGetBindOnLineLoc(DataRow params) {
		// Required keys depend on aget_type; checkParamsMesGetBindOnLineLoc adds them on top of
		// the base four.
		checkParamsMesGetBindOnLineLoc(params);
		// 用于返回的结果
		DataRow resultRow = DataRowImpl.create();

		// 如果二次开发的实现打开了开关，则以sdk的输出内容为准
		DataRow outParams = DataRowImpl.create();
		// The hook may fill outParams; only when it sets only_using_sdk to y are its
		// ds_loc_bind_table and arecord_count returned, with an empty table and 0 when it leaves
		// them out.
		checkHelper.checkCustomInterfaceCall(() -> {// 二次开发的接口
			mesServiceIntercept.mesGetBindOnLineLocForApi(params, outParams);
		});
		// 取得二次开发的开关标识
		String onlyUsingSdk = outParams.exists("only_using_sdk") ? outParams.getString("only_using_sdk")
				: "n";

		if ("y".equals(onlyUsingSdk)) {
			DataTable dsLocBindTableForCustom = new DataTable();
			int arecordCountForCustom = 0;
			if (outParams.exists("ds_loc_bind_table")) {
				dsLocBindTableForCustom = (DataTable) outParams.getObject("ds_loc_bind_table");
			}
			if (outParams.exists("arecord_count")) {
				arecordCountForCustom = outParams.getInt("arecord_count");
			}
			// 把outParams中的参数重新设置并返回
			resultRow.setObject("ds_loc_bind_table", dsLocBindTableForCustom);
			resultRow.setObject("arecord_count", arecordCountForCustom);
		} else {
			DataTable resultTable = new DataTable();
			int arecordCount = 0;
			String orgCode = params.getString("aorg_code");
			@SuppressWarnings("unused")
			String swhDevCode = params.getString("aswh_dev_code");
			int getType = params.getInt("aget_type");
			int num = params.getInt("anum");
			String lpn = params.exists("alpn") ? params.getString("alpn") : "";
			String lpnId = params.exists("alpn_id") ? params.getString("alpn_id") : "";

			DataRow p = DataRowImpl.create();
			DataRow dsLpnRow = null;
			// 取数类型为7、8时，第一步：校验lpn
			if (7 == getType || 8 == getType) {
				// Types 7 and 8 start from a label: its latest material record supplies the order,
				// material and slot codes used for filters and ordering. For other types dsLpnRow
				// stays null and is never read.
				DataRow bsLpnStockRow = DataRowImpl.create();
				p.clear();
				p.setString("org_code", orgCode);
				p.setString("lpn", lpn);
				if (StringUtils.isNotEmpty(lpn)) {
					bsLpnCommonService.checkSeqLpn(lpn, orgCode);
				}
				bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 1207997445L);
				lpn = bsLpnStockRow.getString("lpn");
				lpnId = bsLpnStockRow.getString("lpn_id");
				// 第二步：获取标签最后一次的耗材信息
				p.clear();
				p.setObject("alpn_id", lpnId);
				dsLpnRow = bsService.bsGetLpnLastMnInfo(p);
				if (null == dsLpnRow)
				{
					String errMsg = messageHelper.getAsFormat("mes.msg.0335", lpn);
					throw new BusinessException(errMsg);
				}

			}

			DataRow queryP = DataRowImpl.create();
			String aselectField = " c.onlineloc_code ,c.onlineloc_name ,c.onlineloc_type ,c.swh_dev_code ,c.swh_area ,c.swh_devlayer_no ,\n"//
					+ " c.swh_loc_no ,c.swh_loc_layer ,c.swh_dev_side ,c.onlineloc_stat ,c.specs_code ,b.mn_inc ,b.lpn ,b.lpn_id ,\n"
					+ " b.mn_out_date ,b.mtrl_code ,b.mn_code ,b.pl_code ,b.wp_code ,b.dev_code ,b.sub_code ,b.pos_code"
					+ " ,b.wu_code ,\n b.remain_qty ,b.is_rcv ,b.lpn_mp_stat \n";
			// anum -1 means count only, except for type 8: the select becomes count(1). Type 8
			// keeps full rows because it filters in Java later, so its count is the row total
			// after that filtering.
			if ((num == -1) && (8 != getType))// 只获取能绑定的数量
			{
				aselectField = " count(1) cns \n";
			}

			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("select \n")//
					.append(aselectField)//
					.append(" \n")//
					.append(" from bs_mn_lpn_loc a \n" //
							+ " inner join bs_mn_lpn b on a.mn_inc = b.mn_inc \n" //
							+ " inner join bs_online_mtrlloc c on a.org_code=c.org_code and a.onlineloc_code=c.onlineloc_code \n" //
							+ " left join bs_mo d on b.org_code=d.org_code and b.mn_code=d.mo_code \n" //
					);
			// bs_mo_sched is joined only when a line filter is given, since only that filter
			// refers to it.
			if (params.existsAndNotEmpty("apl_code")) {
				sqlBuilder.append(" left join bs_mo_sched e on b.org_code=e.org_code and b.mn_code=e.mo_code \n");
			}
			// Base filter: bound material of this tower with lpn_mp_stat 1, 4 or 6 and location
			// state 0 or 1, excluding any label with an open, undeleted task of any operation type
			// created from three days ago to tomorrow, so material already in a task is not
			// returned again.
			sqlBuilder.append(" where c.org_code=:org_code and c.swh_dev_code=:swh_dev_code \n" //
					+ " and b.lpn_mp_stat in (1,4,6) and c.onlineloc_stat in (0,1) \n"//
					+ " and not exists( select 1 from wms_swh_queue x where b.lpn_id=x.lpn_id and x.is_del=:is_del \n"
					+ " and x.queue_status in (0,1,2) and x.created_date between :three_days_ago and :tomorrow) \n" //
			);
			queryP.setObject("org_code", params.getObject("aorg_code"));
			queryP.setObject("swh_dev_code", params.getObject("aswh_dev_code"));
			queryP.setObject("is_del", "n");
			queryP.setObject("three_days_ago", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 3));
			queryP.setObject("tomorrow", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

			if (params.existsAndNotEmpty("apl_code")) {
				sqlBuilder.append(" and e.pl_code=:pl_code \n");
				queryP.setObject("pl_code", params.getObject("apl_code"));
			}
			// The order filter also matches material transferred to that order, meaning mn_code_t
			// equals it with lpn_mp_stat 6; AND binds tighter than OR, so the clause reads
			// d.mo_code = mo OR (mn_code_t = mo AND stat 6).
			if (params.existsAndNotEmpty("amo_code")) {
				// 包括调拨到该生产令号的耗材
				sqlBuilder.append(" and (d.mo_code=:mo_code or b.mn_code_t=:mo_code and b.lpn_mp_stat=6) \n");
				queryP.setObject("mo_code", params.getObject("amo_code"));
			}
			if (params.existsAndNotEmpty("awp_code")) {
				sqlBuilder.append(" and b.wp_code=:wp_code \n");
				queryP.setObject("wp_code", params.getObject("awp_code"));
			}
			if (params.existsAndNotEmpty("amtrl_code")) {
				sqlBuilder.append(" and b.mtrl_code=:mtrl_code \n");
				queryP.setObject("mtrl_code", params.getObject("amtrl_code"));
			}
			if (params.existsAndNotEmpty("adev_code")) {
				sqlBuilder.append(" and b.dev_code=:dev_code \n");
				queryP.setObject("dev_code", params.getObject("adev_code"));
			}
			if (params.existsAndNotEmpty("asub_code")) {
				sqlBuilder.append(" and b.sub_code=:sub_code \n");
				queryP.setObject("sub_code", params.getObject("asub_code"));
			}
			if (params.existsAndNotEmpty("apos_code")) {
				sqlBuilder.append(" and b.pos_code=:pos_code \n");
				queryP.setObject("pos_code", params.getObject("apos_code"));
			}
			// Type 7 keeps the scanned label's order, including transfers to it, and its material.
			if (getType == 7)// 按标签：同生产令号同耗材
			{
				sqlBuilder
						.append(
								" and (d.mo_code=:ds_lpn_mn_code or b.mn_code_t=:ds_lpn_mn_code and b.lpn_mp_stat=6) and b.mtrl_code=:ds_lpn_mtrl_code \n");
				queryP.setObject("ds_lpn_mn_code", dsLpnRow.getObject("mn_code"));
				queryP.setObject("ds_lpn_mtrl_code", dsLpnRow.getObject("mtrl_code"));
			}
			// Type 8 keeps the label's material only; rows of the label's own order are removed
			// after the query.
			if (getType == 8)// 按标签：同耗材
			{
				sqlBuilder.append(" and b.mtrl_code=:ds_lpn_mtrl_code \n");
				queryP.setObject("ds_lpn_mtrl_code", dsLpnRow.getObject("mtrl_code"));
			}
			if (params.existsAndNotEmpty("amn_code_t")) {
				// 如果指定了调拨件,就只取调拨件
				sqlBuilder.append(" and b.mn_code_t=:mn_code_t \n");
				queryP.setObject("mn_code_t", params.getObject("amn_code_t"));
			}
			// The appended order by clauses below start with a space, so this clause needs no
			// trailing newline.
			if (params.existsAndNotEmpty("alpn_mp_stat")) {
				sqlBuilder.append(" and b.lpn_mp_stat=:lpn_mp_stat");
				queryP.setObject("lpn_mp_stat", params.getObject("alpn_mp_stat"));
			}

			// Ordering is added only for types 7 and 8. Type 7, when rows are fetched, puts rows
			// matching the label's device, sub, pos and process first; type 8 puts rows of other
			// orders first and, among equals, transfers to the label's order first.
			if (isOutRangeAboutLpn(getType)) {
				if (getType == 7 && (num != -1))
				{
					// 与标签的设备、份组、砖座、工序一致的优先
					sqlBuilder.append(" order by \n"//
							+ " case when b.dev_code=:ds_lpn_dev_code and b.sub_code=:ds_lpn_sub_code and b.pos_code=:ds_lpn_pos_code \n"
							+ "           and b.wp_code=:ds_lpn_wp_code then 0 else 1 end \n");
					queryP.setObject("ds_lpn_dev_code", dsLpnRow.getObject("dev_code"));
					queryP.setObject("ds_lpn_sub_code", dsLpnRow.getObject("sub_code"));
					queryP.setObject("ds_lpn_pos_code", dsLpnRow.getObject("pos_code"));
					queryP.setObject("ds_lpn_wp_code", dsLpnRow.getObject("wp_code"));
				}

				if (getType == 8)
				{
					sqlBuilder.append(" order by \n"//
							+ " case when b.mn_code=:ds_lpn_mn_code then 1 else 0 end, \n"//
							+ " case when b.lpn_mp_stat=6 and b.mn_code_t=:ds_lpn_mn_code then 0 else 1 end \n");

					queryP.setObject("ds_lpn_mn_code", dsLpnRow.getObject("mn_code"));
				}
			}
			DataTable dsTempTable = new DataTable();
			// anum picks the fetch: a positive value uses selectTop with that limit, 0 returns all
			// rows, and -1 also runs a full select, which is the count query for every type but 8.
			if (num != -1) {
				if (num != 0) {
					dsTempTable = masterDaoHelper.selectTop(sqlBuilder.toString(), queryP, num);
				} else // num为0时取全部
				{
					dsTempTable = masterDaoHelper.select(sqlBuilder.toString(), queryP);
				}
			} else {
				dsTempTable = masterDaoHelper.select(sqlBuilder.toString(), queryP);
			}

			// 类型是8时，要剔除本单号的
			if (getType == 8) {
				// Because the type 8 ordering puts other orders first, a limited fetch returns
				// other-order rows whenever any exist, and this filter only drops own-order rows
				// that filled the rest.
				String mnCode = dsLpnRow.getString("mn_code");
				// 过滤有同一个生产令号的
				List<DataRowImpl> tmpList = dsTempTable.stream()
						.filter(x -> !StringUtils.equals(mnCode, x.getString("mn_code")))
						.collect(Collectors.toList());
				dsTempTable.clear();
				dsTempTable.addRows(tmpList);
			}
			// num为-1时只取第一条信息中的数量
			if ((num == -1) && (8 != getType)) {
				// Count mode reads cns from the first row, and a count query returns exactly one
				// row.
				arecordCount = dsTempTable.get(0).getInt("cns");
			} else {
				arecordCount = dsTempTable.size();
			}

			// In count mode, anum -1 with a type other than 8, the returned table stays empty and
			// only arecord_count carries the result.
			if ((num != -1) || (getType == 8)) {
				resultTable = dsTempTable;
			}
			resultRow.setObject("ds_loc_bind_table", resultTable);
			resultRow.setObject("arecord_count", arecordCount);
		}
		return resultRow;
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 释放当前库位绑定
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params aorg_code (机构代码,会从参数中合并或带入) 		amn_inc (耗材行唯一号,会从参数中合并或带入)
	 *               		aonlineloc_code (库位代码) 		alpn_id (标签ID,会从参数中合并或带入) 		amtrl_code (耗材代码)
	 */
	@MasterTransactional
	public void mesFreeOnLineLoc(DataRow params) {
		checkHelper.checkParams(params, new String[] { "aorg_code", "amn_inc", "aonlineloc_code", "alpn_id", "amtrl_code" },
				7L);
		String orgCode = params.getString("aorg_code");
		String aonlinelocCode = params.getString("aonlineloc_code");
		String lpnId = params.getString("alpn_id");
		String mtrlCode = params.getString("amtrl_code");
		// alpn is optional; when absent, null is written to the log's lpn.
		String lpn = params.exists("alpn") ? params.getString("alpn") : null;

		DataRow updateP = DataRowImpl.create();
		updateP.setObject("old_mn_inc", params.getObject("amn_inc"));
		// Deletes the bs_mn_lpn_loc rows matched by mn_inc; the location code is added to updateP
		// only after this call, so the delete matches on mn_inc alone while the log still records
		// the freed location.
		masterDaoHelper.deleteTable("bs_mn_lpn_loc", updateP);

		// 记录日志
		BsLogDto logDto = new BsLogDto();
		DataRow body = logDto.getBody();
		body.setObject("org_code", orgCode);
		// The release is logged with event EVT_MES00050 and the request user's code.
		body.setObject("evt_code", "EVT_MES00050");
		body.setObject("evt_date", masterDaoHelper.getServerDateTime());
		body.setObject("evt_by", requestHelper.getUser().getUserCode());
		body.setObject("lpn_id", lpnId);
		body.setObject("lpn", lpn);
		body.setObject("mtrl_code", mtrlCode);
		// 日志中记录被释放的库位
		updateP.setObject("old_onlineloc_code", aonlinelocCode);

		logDto.add("bs_mn_lpn_loc").addAll(updateP);

		bsService.insertBsLog(logDto);
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 下架整个库端
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params 	org_code 						(机构代码,会从参数中合并或带入)
	 * 					swh_dev_code 					(库端代码,会从参数中合并或带入)
	 * 					has_confirm_out_range 			(强制超出绑定范围)
	 * 					bs_swh_dmd_row 					(bs_swh_dmd表)
	 */
	public void outRangeWithAllOut(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code", "bs_swh_dmd_row" }, 7L);
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		String hasConfirmOutRange = params.exists(HAS_CONFIRM_OUT_RANGE) ? params.getString(HAS_CONFIRM_OUT_RANGE) : "n";
		DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);

		/** 检查任务是否存在 **/
		DataRow p = DataRowImpl.create();
		p.setObject("aswh_dev_code", swhDevCode);
		// The tower task check runs first, as in every take-out entry point.
		bsService.bsCheckSwhTask(p);

		// 第一步：获取能在范围内绑定的货位
		int num = 1;
		// Two passes: without confirmation only one row is fetched, with anum 1, to prove
		// something can be taken out before ClientConfirmException asks; with
		// has_confirm_out_range y every bound row is fetched, with anum 0, and queued.
		if ("y".equals(hasConfirmOutRange)) {
			num = 0;
		}
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("aswh_dev_code", swhDevCode);
		// aget_type 1 adds no required filter, so every binding on the tower qualifies.
		p.setObject("aget_type", 1);
		p.setObject("anum", num);
		DataRow dsLocBindRow = mesGetBindOnLineLoc(p);
		DataTable dsLocBindTable = dsLocBindRow.getObject("ds_loc_bind_table", DataTable.class);
		// The empty check precedes the confirmation, so the user is asked only when at least one
		// binding exists.
		if (dsLocBindTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2621", swhDevCode);
			throw new BusinessException(errMsg);
		}
		if ("n".equals(hasConfirmOutRange)) {
			String confirmMsg = messageHelper.getAsFormat("mes.msg.2622", swhDevCode);
			throw new ClientConfirmException(HAS_CONFIRM_OUT_RANGE, confirmMsg);
		}
		// 第二步：插入任务到wms_swh_queue
		saveWmsSwhQueueWithOut(params, dsLocBindTable, bsSwhDmdRow, swhDevCode);
		params.setObject("ds_loc_bind_table", dsLocBindTable); // 返回已生成任务的库位
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 按排线下架
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params org_code 						(机构代码,会从参数中合并或带入)
	 * 				 swh_dev_code 					(库端代码,会从参数中合并或带入)
	 * 				 pl_code 						(排线代码,会从参数中合并或带入)
	 * 				 has_confirm_out_range	 		(强制超出绑定范围)
	 * 				 bs_swh_dmd_row		 			(bs_swh_dmd)
	 */
	public void outRangeWithPlCode(DataRow params) {
		// bs_swh_dev_row and bs_swh_dmd_row come from validateSwhDevCode on the same params; only
		// the area row is passed on for the task defaults.
		checkHelper.checkParams(params,
				new String[] { "org_code", "swh_dev_code", "bs_swh_dev_row", "bs_swh_dmd_row", "pl_code" }, 7L);
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		@SuppressWarnings("unused")
		DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
		DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);
		String plCode = params.getString("pl_code");
		String hasConfirmOutRange = params.existsAndNotEmpty(HAS_CONFIRM_OUT_RANGE)
				? params.getString(HAS_CONFIRM_OUT_RANGE)
				: "n";

		/*
		 * 检查任务是否存在
		 */
		DataRow p = DataRowImpl.create();
		p.setObject("aswh_dev_code", swhDevCode);
		bsService.bsCheckSwhTask(p);

		// 第一步：获取能在范围内绑定的货位
		int num = 1;
		// Same two-pass confirmation as outRangeWithAllOut, with aget_type 2 keeping only
		// materials whose order is scheduled on pl_code.
		if ("y".equals(hasConfirmOutRange)) {
			num = 0;
		}
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("aswh_dev_code", swhDevCode);
		p.setObject("apl_code", plCode);
		p.setObject("aget_type", 2);
		p.setObject("anum", num);
		DataRow dsLocBindRow = mesGetBindOnLineLoc(p);
		DataTable dsLocBindTable = dsLocBindRow.getObject("ds_loc_bind_table", DataTable.class);
		if (dsLocBindTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2624", swhDevCode, plCode);
			throw new BusinessException(errMsg);
		}
		if ("n".equals(hasConfirmOutRange)) {
			String confirmMsg = messageHelper.getAsFormat("mes.msg.2625", swhDevCode, plCode);
			throw new ClientConfirmException(HAS_CONFIRM_OUT_RANGE, confirmMsg);
		}
		// 第二步：插入任务到wms_swh_queue
		saveWmsSwhQueueWithOut(params, dsLocBindTable, bsSwhDmdRow, swhDevCode);
		params.setObject("ds_loc_bind_table", dsLocBindTable); // 返回已生成任务的库位
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 按生产令号下架
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params org_code 							(机构代码,会从参数中合并或带入)
	 * 				 swh_dev_code 						(库端代码,会从参数中合并或带入)
	 * 				 mo_code 							(生产令号,会从参数中合并或带入)
	 * 				 has_confirm_out_range 				(强制超出绑定范围)
	 * 				 bs_swh_dmd_row 					(bs_swh_dmd表)
	 */
	public void outRangeWithMoCode(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "swh_dev_code", "bs_swh_dev_row", "bs_swh_dmd_row", "mo_code" }, 7L);
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		@SuppressWarnings("unused")
		DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
		DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);
		String moCode = params.getString("mo_code");
		String hasConfirmOutRange = params.existsAndNotEmpty(HAS_CONFIRM_OUT_RANGE)
				? params.getString(HAS_CONFIRM_OUT_RANGE)
				: "n";

		/** 检查任务是否存在 **/
		DataRow p = DataRowImpl.create();
		p.setObject("aswh_dev_code", swhDevCode);
		bsService.bsCheckSwhTask(p);

		// 第一步：获取能在范围内绑定的货位
		int num = 1;
		// Same two-pass confirmation; aget_type 3 keeps materials of the order, including those
		// transferred to it with lpn_mp_stat 6.
		if ("y".equals(hasConfirmOutRange)) {
			num = 0;
		}
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("aswh_dev_code", swhDevCode);
		p.setObject("amo_code", moCode);
		p.setObject("aget_type", 3);
		p.setObject("anum", num);
		DataRow dsLocBindRow = mesGetBindOnLineLoc(p);
		DataTable dsLocBindTable = dsLocBindRow.getObject("ds_loc_bind_table", DataTable.class);
		if (dsLocBindTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2626", swhDevCode, moCode);
			throw new BusinessException(errMsg);
		}
		if ("n".equals(hasConfirmOutRange)) {
			String confirmMsg = messageHelper.getAsFormat("mes.msg.2627", swhDevCode, moCode);
			throw new ClientConfirmException(HAS_CONFIRM_OUT_RANGE, confirmMsg);
		}
		// 第二步：插入任务到wms_swh_queue
		saveWmsSwhQueueWithOut(params, dsLocBindTable, bsSwhDmdRow, swhDevCode);
		params.setObject("ds_loc_bind_table", dsLocBindTable); // 返回已生成任务的库位
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 按生产令号/工序/耗材下架
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params 	org_code 			(机构代码,会从参数中合并或带入)
	 * 					swh_dev_code 		(库端代码,会从参数中合并或带入)
	 * 					mo_code 			(生产令号,会从参数中合并或带入)
	 * 					wp_code 			(工序代码,会从参数中合并或带入)
	 * 					mtrl_code 			(耗材代码,会从参数中合并或带入)
	 * 					out_num 			(出库数量,会从参数中合并或带入)
	 */
	public void outRangeWithMoWpMtrl(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "swh_dev_code", "bs_swh_dev_row", "bs_swh_dmd_row", "mo_code", "wp_code", "mtrl_code",
						"out_num" },
				7L);
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		@SuppressWarnings("unused")
		DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
		DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);
		String moCode = params.getString("mo_code");
		String wpCode = params.getString("wp_code");
		String mtrlCode = params.getString("mtrl_code");
		int outNum = params.getInt("out_num");
		String hasConfirmOutRange = params.existsAndNotEmpty(HAS_CONFIRM_OUT_RANGE)
				? params.getString(HAS_CONFIRM_OUT_RANGE)
				: "n";

		/** 检查任务是否存在 **/
		DataRow p = DataRowImpl.create();
		p.setObject("aswh_dev_code", swhDevCode);
		bsService.bsCheckSwhTask(p);

		// 第一步：获取能在范围内绑定的货位
		int num = 1;
		// A confirmed run fetches out_num rows instead of all. Example: out_num 3 queues at most
		// the first three matches; out_num 0 fetches all, and -1 switches to count mode, whose
		// empty table then fails the empty check.
		if ("y".equals(hasConfirmOutRange)) {
			num = outNum;
		}
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("aswh_dev_code", swhDevCode);
		p.setObject("amo_code", moCode);
		p.setObject("awp_code", wpCode);
		p.setObject("amtrl_code", mtrlCode);
		// aget_type 4 requires amo_code, awp_code and amtrl_code, all set just above.
		p.setObject("aget_type", 4);
		p.setObject("anum", num);
		DataRow dsLocBindRow = mesGetBindOnLineLoc(p);
		DataTable dsLocBindTable = dsLocBindRow.getObject("ds_loc_bind_table", DataTable.class);
		if (dsLocBindTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2629", swhDevCode, moCode, wpCode, mtrlCode);
			throw new BusinessException(errMsg);
		}
		if ("n".equals(hasConfirmOutRange)) {
			String confirmMsg = messageHelper.getAsFormat("mes.msg.2630", swhDevCode, moCode, wpCode, mtrlCode, outNum);
			throw new ClientConfirmException(HAS_CONFIRM_OUT_RANGE, confirmMsg);
		}
		// 第二步：插入任务到wms_swh_queue
		saveWmsSwhQueueWithOut(params, dsLocBindTable, bsSwhDmdRow, swhDevCode);
		params.setObject("ds_loc_bind_table", dsLocBindTable); // 返回已生成任务的库位
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 按生产令号/设备/份组/砖座下架
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params 	org_code 			(机构代码,会从参数中合并或带入)
	 * 					swh_dev_code 		(库端代码,会从参数中合并或带入)
	 * 					mo_code 			(生产令号,会从参数中合并或带入)
	 * 					dev_code 			(设备代码,会从参数中合并或带入)
	 * 					sub_code 			(份组号,会从参数中合并或带入)
	 * 					pos_code 			(砖座号,会从参数中合并或带入)
	 * 					out_num 			(出库数量,会从参数中合并或带入)
	 */
	public void outRangeWithMoPosCode(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code", "swh_dev_code", "bs_swh_dev_row", "bs_swh_dmd_row", "mo_code",
				"dev_code", "sub_code", "pos_code", "out_num" }, 7L);
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		@SuppressWarnings("unused")
		DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
		DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);
		String moCode = params.getString("mo_code");
		String devCode = params.getString("dev_code");
		String subCode = params.getString("sub_code");
		String posCode = params.getString("pos_code");
		int outNum = params.getInt("out_num");
		String hasConfirmOutRange = params.existsAndNotEmpty(HAS_CONFIRM_OUT_RANGE)
				? params.getString(HAS_CONFIRM_OUT_RANGE)
				: "n";

		/** 检查任务是否存在 **/
		DataRow p = DataRowImpl.create();
		p.setObject("aswh_dev_code", swhDevCode);
		bsService.bsCheckSwhTask(p);

		// 第一步：获取能在范围内绑定的货位
		int num = 1;
		// As in outRangeWithMoWpMtrl, a confirmed run fetches at most out_num rows.
		if ("y".equals(hasConfirmOutRange)) {
			num = outNum;
		}
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("aswh_dev_code", swhDevCode);
		p.setObject("amo_code", moCode);
		p.setObject("adev_code", devCode);
		p.setObject("asub_code", subCode);
		p.setObject("apos_code", posCode);
		// With aget_type 1 the order, device, sub and pos filters come only from the parameters
		// set above.
		p.setObject("aget_type", 1);
		p.setObject("anum", num);
		DataRow dsLocBindRow = mesGetBindOnLineLoc(p);
		DataTable dsLocBindTable = dsLocBindRow.getObject("ds_loc_bind_table", DataTable.class);
		if (dsLocBindTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2631", swhDevCode, moCode, devCode, subCode, posCode);
			throw new BusinessException(errMsg);
		}
		if ("n".equals(hasConfirmOutRange)) {
			String confirmMsg = messageHelper.getAsFormat("mes.msg.2632", swhDevCode, moCode, devCode, subCode, posCode, outNum);
			throw new ClientConfirmException(HAS_CONFIRM_OUT_RANGE, confirmMsg);
		}
		// 第二步：插入任务到wms_swh_queue
		saveWmsSwhQueueWithOut(params, dsLocBindTable, bsSwhDmdRow, swhDevCode);
		params.setObject("ds_loc_bind_table", dsLocBindTable); // 返回已生成任务的库位
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 按生产令号/耗材下架
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params 	org_code 			(机构代码,会从参数中合并或带入)
	 * 					swh_dev_code 		(库端代码,会从参数中合并或带入)
	 * 					mo_code 			(生产令号,会从参数中合并或带入)
	 * 					mtrl_code 			(耗材代码,会从参数中合并或带入)
	 * 					out_num 			(出库数量,会从参数中合并或带入)
	 */
	public void outRangeWithMoMtrl(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "swh_dev_code", "bs_swh_dev_row", "bs_swh_dmd_row", "mo_code", "mtrl_code", "out_num" },
				7L);
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		@SuppressWarnings("unused")
		DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
		DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);
		String moCode = params.getString("mo_code");
		String mtrlCode = params.getString("mtrl_code");
		int outNum = params.getInt("out_num");
		String hasConfirmOutRange = params.existsAndNotEmpty(HAS_CONFIRM_OUT_RANGE)
				? params.getString(HAS_CONFIRM_OUT_RANGE)
				: "n";

		/** 检查任务是否存在 **/
		DataRow p = DataRowImpl.create();
		p.setObject("aswh_dev_code", swhDevCode);
		bsService.bsCheckSwhTask(p);

		// 第一步：获取能在范围内绑定的货位
		int num = 1;
		if ("y".equals(hasConfirmOutRange)) {
			num = outNum;
		}
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("aswh_dev_code", swhDevCode);
		p.setObject("amo_code", moCode);
		p.setObject("amtrl_code", mtrlCode);
		// aget_type 1 with amo_code and amtrl_code set narrows the bindings to that order,
		// including transfers to it, and that material.
		p.setObject("aget_type", 1);
		p.setObject("anum", num);
		DataRow dsLocBindRow = mesGetBindOnLineLoc(p);
		DataTable dsLocBindTable = dsLocBindRow.getObject("ds_loc_bind_table", DataTable.class);
		if (dsLocBindTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2633", swhDevCode, moCode, mtrlCode);
			throw new BusinessException(errMsg);
		}
		if ("n".equals(hasConfirmOutRange)) {
			String confirmMsg = messageHelper.getAsFormat("mes.msg.2634", swhDevCode, moCode, mtrlCode, outNum);
			throw new ClientConfirmException(HAS_CONFIRM_OUT_RANGE, confirmMsg);
		}
		// 第二步：插入任务到wms_swh_queue
		saveWmsSwhQueueWithOut(params, dsLocBindTable, bsSwhDmdRow, swhDevCode);
		params.setObject("ds_loc_bind_table", dsLocBindTable); // 返回已生成任务的库位
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 按标签下架同生产令号同耗材的绑定
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params 	org_code 			(机构代码,会从参数中合并或带入)
	 * 					swh_dev_code 		(库端代码,会从参数中合并或带入)
	 * 					bs_mn_lpn_row 		(bs_mn_lpn标签库存表)
	 * 					lpn 				(标签号,会从参数中合并或带入)
	 * 					out_num 			(出库数量,会从参数中合并或带入)
	 */
	public void outRangeWithLpnSameMtrl(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "swh_dev_code", "bs_swh_dev_row", "bs_swh_dmd_row", "bs_mn_lpn_row", "lpn", "out_num" },
				7L);
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		@SuppressWarnings("unused")
		DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
		DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
		String lpn = params.getString("lpn");
		int outNum = params.getInt("out_num");
		String hasConfirmOutRange = params.existsAndNotEmpty(HAS_CONFIRM_OUT_RANGE)
				? params.getString(HAS_CONFIRM_OUT_RANGE)
				: "n";
		// Order and material come from the label's material row placed in params by
		// validateLpnWithLpnSameMtrlOut.
		String moCode = bsMnLpnRow.getString("mn_code");
		String mtrlCode = bsMnLpnRow.getString("mtrl_code");

		/** 检查任务是否存在 **/
		DataRow p = DataRowImpl.create();
		p.setObject("aswh_dev_code", swhDevCode);
		bsService.bsCheckSwhTask(p);

		// 第一步：获取能在范围内绑定的货位
		int num = 1;
		if ("y".equals(hasConfirmOutRange)) {
			num = outNum;
		}
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("aswh_dev_code", swhDevCode);
		p.setObject("alpn", lpn);
		p.setObject("amo_code", moCode);
		// Type 7 re-resolves the label through bs_lpn_stock inside mesGetBindOnLineLoc and orders
		// rows matching the label's device, sub, pos and process first, so a limited fetch prefers
		// them.
		p.setObject("aget_type", 7);
		p.setObject("anum", num);
		DataRow dsLocBindRow = mesGetBindOnLineLoc(p);
		DataTable dsLocBindTable = dsLocBindRow.getObject("ds_loc_bind_table", DataTable.class);
		if (dsLocBindTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2636", swhDevCode, lpn, moCode, mtrlCode);
			throw new BusinessException(errMsg);
		}
		if ("n".equals(hasConfirmOutRange)) {
			String confirmMsg = messageHelper.getAsFormat("mes.msg.2637", swhDevCode, moCode, mtrlCode, outNum);
			throw new ClientConfirmException(HAS_CONFIRM_OUT_RANGE, confirmMsg);
		}
		// 第二步：插入任务到wms_swh_queue
		saveWmsSwhQueueWithOut(params, dsLocBindTable, bsSwhDmdRow, swhDevCode);
		params.setObject("ds_loc_bind_table", dsLocBindTable); // 返回已生成任务的库位
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 按标签下架同耗材其他生产令号的绑定
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params 	org_code 			(机构代码,会从参数中合并或带入)
	 * 					swh_dev_code 		(库端代码,会从参数中合并或带入)
	 * 					bs_mn_lpn_row 		(bs_mn_lpn标签库存表)
	 * 					lpn 				(标签号,会从参数中合并或带入)
	 */
	public void outRangeWithLpnOtherMo(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "swh_dev_code", "bs_swh_dev_row", "bs_swh_dmd_row", "bs_mn_lpn_row", "lpn" }, 7L);
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		@SuppressWarnings("unused")
		DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
		DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
		String lpn = params.getString("lpn");
		String hasConfirmOutRange = params.existsAndNotEmpty(HAS_CONFIRM_OUT_RANGE)
				? params.getString(HAS_CONFIRM_OUT_RANGE)
				: "n";
		// The flag is set to y whatever was passed, so this method never raises the confirmation
		// and queues directly.
		hasConfirmOutRange = "y";
		@SuppressWarnings("unused")
		String moCode = bsMnLpnRow.getString("mn_code");
		String mtrlCode = bsMnLpnRow.getString("mtrl_code");

		/** 检查任务是否存在 **/
		DataRow p = DataRowImpl.create();
		p.setObject("aswh_dev_code", swhDevCode);
		bsService.bsCheckSwhTask(p);

		// 第一步：获取能在范围内绑定的货位
		int num = 1;
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("aswh_dev_code", swhDevCode);
		p.setObject("alpn", lpn);
		// aget_type 8 with anum 1 fetches at most one binding of the same material from another
		// order, so each call queues at most one task.
		p.setObject("aget_type", 8);
		p.setObject("anum", num);
		DataRow dsLocBindRow = mesGetBindOnLineLoc(p);
		DataTable dsLocBindTable = dsLocBindRow.getObject("ds_loc_bind_table", DataTable.class);
		if (dsLocBindTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2638", swhDevCode, lpn, mtrlCode);
			throw new BusinessException(errMsg);
		}
		if ("n".equals(hasConfirmOutRange)) {
			String confirmMsg = messageHelper.getAsFormat("mes.msg.2639", swhDevCode, lpn, mtrlCode, num);
			throw new ClientConfirmException(HAS_CONFIRM_OUT_RANGE, confirmMsg);
		}
		// 第二步：插入任务到wms_swh_queue
		saveWmsSwhQueueWithOut(params, dsLocBindTable, bsSwhDmdRow, swhDevCode);
		params.setObject("ds_loc_bind_table", dsLocBindTable); // 返回已生成任务的库位
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 校验标签，用于按标签下架同生产令号同耗材
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params 	org_code 			(机构代码,会从参数中合并或带入)
	 * 					swh_dev_code 		(库端代码,会从参数中合并或带入)
	 * 					bs_swh_dev_row 		(bs_swh_dev库端代码主档表)
	 * 					bs_swh_dmd_row 		(bs_swh_dmd库区主档表)
	 * 					lpn_qrcode 			(标签二维码,会从参数中合并或带入)
	 */
	public void validateLpnWithLpnSameMtrlOut(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "swh_dev_code", "bs_swh_dev_row", "bs_swh_dmd_row", "lpn_qrcode" }, 7L);
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		@SuppressWarnings("unused")
		DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
		@SuppressWarnings("unused")
		DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);
		String lpnQrcode = params.getString("lpn_qrcode");
		/** 检查任务是否存在 **/
		DataRow p = DataRowImpl.create();
		p.setObject("aswh_dev_code", swhDevCode);
		bsService.bsCheckSwhTask(p);

		// 第一步：根据条码获取标签
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("lpn_qrcode", lpnQrcode);
		String lpn = bsIdQrcodeService.getLpn(p);

		// 第二步：校验标签
		DataRow bsLpnStockRow = DataRowImpl.create();
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("lpn", lpn);
		if (StringUtils.isNotEmpty(lpn)) {
			bsLpnCommonService.checkSeqLpn(lpn, orgCode);
		}
		// The label is looked up by lpn only, with a different check code than in
		// mesCheckOnLineLocBindForSwh.
		bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 37893L);
		lpn = bsLpnStockRow.getString("lpn");
		String lpnId = bsLpnStockRow.getString("lpn_id");
		/** 第三步：根据批次标签获取最后一次信息 **/
		p.clear();
		p.setObject("alpn_id", lpnId);
		DataRow bsMnLpnRow = bsService.bsGetLpnLastMnInfo(p);
		if (null == bsMnLpnRow) {
			String errMsg = messageHelper.getAsFormat("mes.msg.0335", lpn);
			throw new BusinessException(errMsg);
		}
		String mnCode = bsMnLpnRow.getString("mn_code");
		String mtrlCode = bsMnLpnRow.getString("mtrl_code");
		int mnSrcType = bsMnLpnRow.getInt("mn_src_type");
		// 来源类型不是2时不允许下架
		if (2 != mnSrcType) {
			// Any mn_src_type other than 2 is rejected, and the message shows its display name
			// from columnMapHelper.
			String mnSrcTypeMsg = columnMapHelper.getColumnValueName("mn_src_type", mnSrcType);
			String errMsg = messageHelper.getAsFormat("mes.msg.2635", lpn, mnSrcTypeMsg, mnCode);
			throw new BusinessException(errMsg);
		}

		// 第四步：校验库端上是否有可下架的绑定
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("aswh_dev_code", swhDevCode);
		p.setObject("alpn", lpn);
		p.setObject("aget_type", 7);
		p.setObject("anum", 1); // 只要有1条数据即可
		// Only existence is tested here; the fetched row is not put into params.
		DataRow dsLocBindRow = mesGetBindOnLineLoc(p);
		DataTable dsLocBindTable = dsLocBindRow.getObject("ds_loc_bind_table", DataTable.class);
		if (dsLocBindTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2636", swhDevCode, lpn, mnCode, mtrlCode);
			throw new BusinessException(errMsg);
		}

		// lpn, mo_code and bs_mn_lpn_row are what outRangeWithLpnSameMtrl reads next from the same
		// params.
		params.setObject("lpn", lpn);
		params.setObject("mo_code", mnCode);
		params.setObject("bs_mn_lpn_row", new Params(bsMnLpnRow));
	}

	/**
	 * <b>概述:</b>
	 * <p>
	 * 校验标签，用于按标签下架同耗材其他生产令号
	 *
	 * <p>
	 * 模块：mes
	 *
	 * @param params 	org_code 			(机构代码,会从参数中合并或带入)
	 * 					swh_dev_code 		(库端代码,会从参数中合并或带入)
	 * 					bs_swh_dev_row 		(bs_swh_dev库端代码主档表)
	 * 					bs_swh_dmd_row 		(bs_swh_dmd库区主档表)
	 * 					lpn_qrcode 			(标签二维码,会从参数中合并或带入)
	 */
	public void validateLpnWithLpnOtherMoOut(DataRow params) {
		checkHelper.checkParams(params,
				new String[] { "org_code", "swh_dev_code", "bs_swh_dev_row", "bs_swh_dmd_row", "lpn_qrcode" }, 7L);
		String orgCode = params.getString("org_code");
		String swhDevCode = params.getString("swh_dev_code");
		@SuppressWarnings("unused")
		DataRow bsSwhDevRow = params.getObject("bs_swh_dev_row", DataRow.class);
		@SuppressWarnings("unused")
		DataRow bsSwhDmdRow = params.getObject("bs_swh_dmd_row", DataRow.class);
		String lpnQrcode = params.getString("lpn_qrcode");
		/** 检查任务是否存在 **/
		DataRow p = DataRowImpl.create();
		p.setObject("aswh_dev_code", swhDevCode);
		bsService.bsCheckSwhTask(p);

		// 第一步：根据条码获取标签
		p.clear();
		p.setObject("org_code", orgCode);
		p.setObject("lpn_qrcode", lpnQrcode);
		String lpn = bsIdQrcodeService.getLpn(p);

		// 第二步：校验标签
		DataRow bsLpnStockRow = DataRowImpl.create();
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("lpn", lpn);
		if (StringUtils.isNotEmpty(lpn)) {
			bsLpnCommonService.checkSeqLpn(lpn, orgCode);
		}
		bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", p, 37893L);
		lpn = bsLpnStockRow.getString("lpn");
		String lpnId = bsLpnStockRow.getString("lpn_id");
		/** 第三步：根据批次标签获取最后一次信息 **/
		p.clear();
		p.setObject("alpn_id", lpnId);
		DataRow bsMnLpnRow = bsService.bsGetLpnLastMnInfo(p);
		if (null == bsMnLpnRow) {
			String errMsg = messageHelper.getAsFormat("mes.msg.0335", lpn);
			throw new BusinessException(errMsg);
		}
		String mnCode = bsMnLpnRow.getString("mn_code");
		String mtrlCode = bsMnLpnRow.getString("mtrl_code");
		int mnSrcType = bsMnLpnRow.getInt("mn_src_type");
		// 来源类型不是2时不允许下架
		if (2 != mnSrcType) {
			String mnSrcTypeMsg = columnMapHelper.getColumnValueName("mn_src_type", mnSrcType);
			String errMsg = messageHelper.getAsFormat("mes.msg.2635", lpn, mnSrcTypeMsg, mnCode);
			throw new BusinessException(errMsg);
		}

		// 第四步：校验库端上是否有可下架的绑定
		p.clear();
		p.setObject("aorg_code", orgCode);
		p.setObject("aswh_dev_code", swhDevCode);
		p.setObject("alpn", lpn);
		p.setObject("aget_type", 8);
		p.setObject("anum", 1); // 只要有1条数据即可
		// Type 8 with one row succeeds only if some binding of the same material belongs to
		// another order, since own-order rows are filtered out.
		DataRow dsLocBindRow = mesGetBindOnLineLoc(p);
		DataTable dsLocBindTable = dsLocBindRow.getObject("ds_loc_bind_table", DataTable.class);
		if (dsLocBindTable.isEmpty()) {
			String errMsg = messageHelper.getAsFormat("mes.msg.2638", swhDevCode, lpn, mtrlCode);
			throw new BusinessException(errMsg);
		}

		params.setObject("lpn", lpn);
		params.setObject("mo_code", mnCode);
		params.setObject("bs_mn_lpn_row", new Params(bsMnLpnRow));
		// Unlike the same-order variant, the fetched binding is also returned in params.
		params.setObject("ds_loc_bind_table", dsLocBindTable);
	}

	/*************************************** 私有函数部分 *************************************************/

	/**
	 * 生成出库任务
	 *
	 * @param params
	 * @param dsLocBindTable
	 * @param bsSwhDmdRow
	 * @param swhDevCode
	 */
	private void saveWmsSwhQueueWithOut(DataRow params, DataTable dsLocBindTable, DataRow bsSwhDmdRow, String swhDevCode) {
		// swh_opt_side is checked here, after the caller's confirmation, so a missing side fails
		// only on the confirmed call.
		checkHelper.checkParams(params, new String[] { "org_code", "swh_opt_side" }, 7L);
		String orgCode = params.getString("org_code");
		int swhOptSide = params.getInt("swh_opt_side");

		// 生成批次代码
		String swhLotno = createSwhLotno(orgCode);
		// All tasks built in one call share the single lot number created just above.
		List<DataRow> rowList = new ArrayList<>();
		dsLocBindTable.forEach(x -> {
			DataRow tmpRow = DataRowImpl.create();
			// Defaults are built per row, so each task draws its own swh_queue_inc from the
			// sequence.
			DataRow otherColumnValRow = createWmsSwhQueueRequiredColumnDefVal(orgCode, bsSwhDmdRow);
			tmpRow.addAll(otherColumnValRow);
			tmpRow.setObject("org_code", orgCode); // 机构代码
			tmpRow.setObject("swh_lotno", swhLotno); // 批次代码
			tmpRow.setObject("swh_dev_code", swhDevCode); // 库端代码
			tmpRow.setObject("swh_devlayer_no", x.getObject("swh_devlayer_no")); // 层编号
			tmpRow.setObject("swh_loc_no", x.getObject("swh_loc_no")); // 库位编号
			tmpRow.setObject("store_code", "-"); // 存储代码
			tmpRow.setObject("storeloc_code", x.getObject("onlineloc_code")); // 库位代码
			tmpRow.setObject("swhsrc_type", 0); // 来源类型
			tmpRow.setObject("mtrl_code", x.getObject("mtrl_code")); // 耗材代码
			tmpRow.setObject("lpn_id", x.getObject("lpn_id")); // 标签ID
			tmpRow.setObject("lpn", x.getObject("lpn")); // 标签号
			// Take-out tasks get operation type 10, while addWmsSwhQueue writes 9 for put-in; the
			// open-task queries in cancelIn and mesGetOnLineLocForLT look only for 9.
			tmpRow.setObject("swh_op_type", 10); // 库操作类型
			tmpRow.setObject("ref_code", x.getObject("mn_code")); // 参考单号
			// Set after addAll, so this 2 replaces the default ims_type 1 from
			// createWmsSwhQueueRequiredColumnDefVal.
			tmpRow.setObject("ims_type", 2); // ims类型
			tmpRow.setObject("mn_inc", x.getObject("mn_inc")); // 耗材行号
			tmpRow.setObject("swh_opt_side", swhOptSide); // 操作端面
			tmpRow.setObject("swh_area", x.getObject("swh_area")); // 区域
			tmpRow.setObject("swh_loc_layer", x.getObject("swh_loc_layer")); // 库位层
			rowList.add(tmpRow);
		});
		// All rows are built before this single wrapped insert, so an error while building stops
		// before anything is inserted.
		checkHelper.doMasterTransactionWrapper(() -> {
			masterDaoHelper.insertTable("wms_swh_queue", rowList);
		});
	}

	/**
	 * 是否按标签取数(7、8)
	 *
	 * @param getType
	 * @return
	 */
	private boolean isOutRangeAboutLpn(int getType) {
		// Types 7 and 8 are the label-based types that read dsLpnRow in mesGetBindOnLineLoc.
		return getType == 7 || getType == 8;
	}

	/**
	 * 根据取数类型检查mesGetBindOnLineLoc的参数
	 *
	 * @param params
	 */
	private void checkParamsMesGetBindOnLineLoc(DataRow params) {
		// Each aget_type adds its own required keys; type 1 and any value not listed need only the
		// base four.
		checkHelper.checkParams(params, new String[] { "aorg_code", "aswh_dev_code", "aget_type", "anum" }, 7L);
		int getType = params.getInt("aget_type");
		if (getType == 2) // 按排线
		{
			checkHelper.checkParams(params, new String[] { "apl_code" }, 7L);
		}

		if (getType == 3) // 按生产令号
		{
			checkHelper.checkParams(params, new String[] { "amo_code" }, 7L);
		}
		if (getType == 4) // 按生产令号+工序号+耗材
		{
			checkHelper.checkParams(params, new String[] { "amo_code", "awp_code", "amtrl_code" }, 7L);
		}
		if (getType == 5) // 按生产令号+设备号+份组号+砖座
		{
			checkHelper.checkParams(params, new String[] { "amo_code", "adev_code", "asub_code", "apos_code" }, 7L);
		}
		if (getType == 6) // 按生产令号+耗材
		{
			checkHelper.checkParams(params, new String[] { "amo_code", "amtrl_code" }, 7L);
		}
		if (getType == 7 || getType == 8) // 按标签
		{
			checkHelper.checkParams(params, new String[] { "alpn" }, 7L);
		}
	}

	/**
	 * Builds and inserts one put-in task with swh_op_type 9 for the primary location: layer and
	 * store code come from the ds_swh_table row, location details from bs_online_mtrlloc and
	 * material data from the bs_mn_lpn row. The inserted values, including the new swh_queue_inc,
	 * are returned to save.
	 */
	private DataRow addWmsSwhQueue(DataRow params, DataRow bsSwhDmdRow, DataRow bsSwhDevRow, DataRow drSwhRow,
			DataRow bsOnlineMtrllocRow, DataRow drBsMnLpnRow) {
		checkHelper.checkParams(params, new String[] { "org_code", "swh_opt_side" }, 7L);
		String orgCode = params.getString("org_code");
		int swhOptSide = params.getInt("swh_opt_side");

		DataRow updateP = DataRowImpl.create();
		DataRow tmpRow = createWmsSwhQueueRequiredColumnDefVal(orgCode, bsSwhDmdRow);
		updateP.addAll(tmpRow);
		updateP.setObject("org_code", orgCode); // 机构代码
		// Each put-in task gets its own lot number, unlike a take-out batch, which shares one.
		updateP.setObject("swh_lotno", createSwhLotno(orgCode)); // 批次代码
		updateP.setObject("swh_dev_code", bsSwhDevRow.getObject("swh_dev_code")); // 库端代码
		updateP.setObject("swh_devlayer_no", drSwhRow.getObject("swh_devlayer_no")); // 层编号
		updateP.setObject("swh_loc_no", bsOnlineMtrllocRow.getObject("swh_loc_no")); // 库位编号
		// Rows from mesGetOnLineLocForLT carry store_code '-', which that query selects as a
		// constant.
		updateP.setObject("store_code", drSwhRow.getObject("store_code")); // 存储代码
		updateP.setObject("storeloc_code", drSwhRow.getObject("onlineloc_code")); // 库位代码
		updateP.setObject("swhsrc_type", 0); // 来源类型
		updateP.setObject("mtrl_code", drBsMnLpnRow.getObject("mtrl_code")); // 耗材代码
		updateP.setObject("lpn_id", drBsMnLpnRow.getObject("lpn_id")); // 标签ID
		updateP.setObject("lpn", drBsMnLpnRow.getObject("lpn")); // 标签号
		updateP.setObject("swh_op_type", 9); // 库操作类型
		updateP.setObject("ref_code", drBsMnLpnRow.getObject("mn_code")); // 参考单号
		updateP.setObject("mn_inc", drBsMnLpnRow.getObject("mn_inc")); // 耗材行号
		updateP.setObject("swh_opt_side", swhOptSide); // 操作端面
		updateP.setObject("swh_area", bsOnlineMtrllocRow.getObject("swh_area")); // 区域
		updateP.setObject("swh_loc_layer", bsOnlineMtrllocRow.getObject("swh_loc_layer")); // 库位层

		masterDaoHelper.insertTable("wms_swh_queue", updateP);
		return updateP;
	}

	/**
	 * 创建任务必填栏位的默认值
	 *
	 * @param orgCode
	 * @param bsSwhDmdRow
	 * @return
	 */
	private DataRow createWmsSwhQueueRequiredColumnDefVal(String orgCode, DataRow bsSwhDmdRow) {
		DataRow row = DataRowImpl.create();
		// Each call draws a new sequence value, which is why callers build these defaults once per
		// task.
		row.setObject("swh_queue_inc", masterDaoHelper.getSequenceValue("swh_queue_inc")); // 流水序号
		row.setObject("swh_dmd_type", bsSwhDmdRow.getObject("swh_dmd_type"));// 库区类型
		row.setObject("send_status", 0);// 发送状态
		row.setObject("exec_status", 0);// 执行状态
		row.setObject("ims_type", 1);// ims类型
		row.setObject("ims_status", 0);// ims状态
		row.setObject("ims_time", BigDecimal.ZERO);// 执行次数
		row.setObject("is_del", "n");// 是否已删除
		row.setObject("queue_status", 0);// 任务状态
		return row;
	}

	/**
	 * 创建批次代码
	 *
	 * @param orgCode
	 * @return
	 */
	private String createSwhLotno(String orgCode) {
		DataRow ruleParams = new DataRowImpl();
		ruleParams.setString("org_code", orgCode);
		// The lot number comes from the WMS_SWH_LOTNO numbering rule through bsService.createCode.
		ruleParams.setString("dn_rule_code", "WMS_SWH_LOTNO");// 批次代码
		return bsService.createCode(ruleParams);
	}

	/**
	 * 说明：创建dsSwhTable的空模型
	 *
	 * @return
	 */
	private DataTable createEmptyDsSwhTable() {
		// Declares typed columns on an empty location table, so validateSwhDevCode can return a
		// table with columns set even when no location was picked.
		DataTable dsSwhTable = new DataTable();
		ColumnAttribute typeColumnAttr = new ColumnAttribute("type", "i");
		ColumnAttribute swhDevlayerNoColumnAttr = new ColumnAttribute("swh_devlayer_no", "s");
		ColumnAttribute swhDevlayerGrpColumnAttr = new ColumnAttribute("swh_devlayer_grp", "s");
		ColumnAttribute swhDevlinkGrpColumnAttr = new ColumnAttribute("swh_devlink_grp", "s");
		ColumnAttribute shwShortColumnAttr = new ColumnAttribute("shw_short", "n");
		ColumnAttribute storeCodeColumnAttr = new ColumnAttribute("store_code", "s");
		ColumnAttribute onlinelocCodeColumnAttr = new ColumnAttribute("onlineloc_code", "s");

		dsSwhTable.setColumnAttribute(typeColumnAttr);
		dsSwhTable.setColumnAttribute(swhDevlayerNoColumnAttr);
		dsSwhTable.setColumnAttribute(swhDevlayerGrpColumnAttr);
		dsSwhTable.setColumnAttribute(swhDevlinkGrpColumnAttr);
		dsSwhTable.setColumnAttribute(shwShortColumnAttr);
		dsSwhTable.setColumnAttribute(storeCodeColumnAttr);
		dsSwhTable.setColumnAttribute(onlinelocCodeColumnAttr);

		return dsSwhTable;
	}

	/**
	 * Valid lines, with is_valid y, linked to the tower through bs_pl_swh.
	 */
	private List<String> getPlCodes(String orgCode, String swhDevCode) {
		String sql = "select distinct a.pl_code from bs_pl a \n"//
				+ " inner join bs_pl_swh b on a.org_code=b.org_code and a.pl_code=b.pl_code \n"//
				+ " where b.org_code=:org_code and b.swh_dev_code=:swh_dev_code \n"
				+ " and a.is_valid=:is_valid \n"//
		;

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("swh_dev_code", swhDevCode);
		p.setObject("is_valid", "y");

		DataTable table = masterDaoHelper.select(sql, p);
		return table.stream().map(x -> x.getString("pl_code")).collect(Collectors.toList());
	}

	/**
	 * Lines the current user holds through bs_pl_power rows with ref_obj_type 1 and ref_obj_code
	 * equal to the user code.
	 */
	private List<String> getPlPower(String orgCode) {
		String sql = "select distinct pl_code from bs_pl_power \n"//
				+ " where org_code=:org_code and ref_obj_type=1 and ref_obj_code=:user_code \n"
				+ " and is_valid=:is_valid \n"
		;

		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("user_code", requestHelper.getUser().getUserCode());
		p.setObject("is_valid", "y");

		DataTable table = masterDaoHelper.select(sql, p);
		return table.stream().map(x -> x.getString("pl_code")).collect(Collectors.toList());
	}

	// 判断库端是否已经存在绑定
	private boolean isSwhDevCodeHasBind(String orgCode, String swhDevCode) {
		// hasData only tests existence; the filter matches the other binding queries: status 1, 4
		// or 6 and mn_out_date from 360 days back to one day ahead.
		String sql = ""//
				+ "select 1 from bs_mn_lpn_loc a \n"//
				+ " inner join bs_mn_lpn b on a.mn_inc=b.mn_inc \n"//
				+ " inner join bs_online_mtrlloc c on a.org_code=c.org_code and a.onlineloc_code=c.onlineloc_code \n"//
				+ " where c.org_code=:org_code and c.swh_dev_code=:swh_dev_code \n"//
				+ " and b.lpn_mp_stat in (1,4,6) and b.mn_out_date between :date1 and :date2 \n"//
		;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("swh_dev_code", swhDevCode);
		p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 360));
		p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.hasData(sql, p);
	}

	/**
	 * 获取库端配置的非零灯组大小
	 *
	 * @param orgCode
	 * @param swhDevCode
	 * @return
	 */
	private DataTable getDistinctSwhLocSize(String orgCode, String swhDevCode) {
		// Returns each distinct non-zero shwloc_size of the tower's layers; an empty result means
		// no size is configured.
		String sql = ""//
				+ "select distinct shwloc_size \n" //
				+ " from bs_swh_devlayer \n"//
				+ " where swh_dev_code=:swh_dev_code and shwloc_size<>0 \n" //
		;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("swh_dev_code", swhDevCode);
		return masterDaoHelper.select(sql, p);
	}

	/**
	 * 说明：获取当前库端代码可以使用的剩余灯组大小
	 *
	 * @param orgCode
	 * @param swhDevCode
	 * @return
	 */
	private DataTable getSwhLocSize(String orgCode, String swhDevCode) {
		// Sizes with at least one location in state 0 or 1 and type 2 that has no current binding.
		// Unlike mesGetOnLineLocForLT it ignores open put-in tasks and keeps size 0, which the
		// caller filters out.
		String sql = ""//
				+ "with tmp_loc as ( \n"//
				+ " select a.onlineloc_code \n"//
				+ " from bs_mn_lpn_loc a \n"//
				+ " inner join bs_mn_lpn b on a.mn_inc=b.mn_inc \n"//
				+ " inner join bs_online_mtrlloc c on a.org_code=c.org_code and a.onlineloc_code=c.onlineloc_code \n"//
				+ " where c.org_code=:org_code and c.swh_dev_code=:swh_dev_code \n"//
				+ " and b.lpn_mp_stat in (1,4,6) and b.mn_out_date between :year_ago and :tomorrow \n"//
				+ " group by a.onlineloc_code) \n"//
				+ " select a.shwloc_size \n"//
				+ " from bs_swh_devlayer a \n"//
				+ " inner join bs_online_mtrlloc b on a.swh_dev_code=b.swh_dev_code and a.swh_devlayer_no=b.swh_devlayer_no \n"//
				+ " left join tmp_loc c on b.onlineloc_code=c.onlineloc_code \n"//
				+ " where a.swh_dev_code=:swh_dev_code and b.onlineloc_stat in (0,1) and b.onlineloc_type=2 \n"//
				+ " and b.org_code=:org_code and c.onlineloc_code is null \n"//
				+ " group by a.shwloc_size \n" //
		;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", orgCode);
		p.setObject("swh_dev_code", swhDevCode);
		p.setObject("year_ago", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 360));
		p.setObject("tomorrow", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
		return masterDaoHelper.select(sql, p);
	}

}
