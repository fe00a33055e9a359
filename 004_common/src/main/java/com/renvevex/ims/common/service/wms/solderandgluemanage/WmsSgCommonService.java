/*
 * Validates and records the life cycle of solder paste and glue LPNs: rewarming, stirring, issue
 * to a work order and the check scan, plus PDA form pieces for those screens. Validation methods
 * load stock, usage, stats, material and work order rows, compare opened time with the material's
 * standard hours, apply bonded-area and electronic-label rules, and throw BusinessException at the
 * first failure. Update methods share one DataRow: the stock row sits under bs_lpn_stock, and each
 * insert step leaves its new row under a key that the next step reads. For that reason the queue,
 * material transaction and storage-location inserts must run in that order.
 */
package com.renvevex.ims.common.service.wms.solderandgluemanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.component.DialogComponent;
import com.renvevex.ims.fa.core.pda.component.FormComponent;
import com.renvevex.ims.fa.core.pda.component.InfoComponent;
import com.renvevex.ims.fa.core.pda.component.InputComponent;
import com.renvevex.ims.fa.core.pda.handlers.FormComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.InfosComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.ScanTipComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.SelectorBoxComponentHandler;
import com.renvevex.ims.fa.core.pda.handlers.component.TextBoxComponentHandler;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 锡膏水管理-数据处理类
 * 
 */
public class WmsSgCommonService extends BaseService {

	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private BsIdQrcodeService bsIdQrcodeService;

	@Autowired
	private BsLpnCommonService bsLpnCommonService;

	@Autowired
	private WmsTsHdCustomService wmsTsHdCustomService;

	@Autowired
	private BsLpnStockService bsLpnStockService;

	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	@Autowired
    private FormatHelper formatHelper;
	
	@Autowired
	private BsService bsService;
	
	@Autowired
    private BsRcService bsRcService;

	private static final Logger logger = LoggerFactory.getLogger(WmsSgCommonService.class);

	/**
	 * 获取领用物料中 掉锡膏/掉贴片胶的LPN
	 * 
	 * @param inParams
	 * @return
	 */
	public DataTable wmsGetJySrLpn(DataRow inParams) {
	    // All three a-prefixed keys are required. The loop below also rejects an empty material
	    // list and any null or blank entry, before any query runs.
	    checkHelper.checkParams(inParams, new String[] { "aorg_code", "amtrl_codes", "amo_code" }, 3L);

		@SuppressWarnings("unchecked")
		Collection<Object> mtrlCodes = inParams.getObject("amtrl_codes", Collection.class);
		if (CollectionUtils.isEmpty(mtrlCodes)) {
			throw new BusinessException(messageHelper.getAsFormat("common.parameter.value.is.null", "amtrl_codes"));
		}
		for (Object mtrlCode : mtrlCodes) {
			if (mtrlCode == null || StringUtils.isBlank(mtrlCode.toString())) {
				throw new BusinessException(messageHelper.getAsFormat("common.parameter.value.is.null", "amtrl_codes"));
			}
		}

		DataRow checkBsMoParams = DataRowImpl.create();
		checkBsMoParams.setObject("org_code", inParams.getObject("aorg_code"));// 组织代码
		checkBsMoParams.setObject("mo_code", inParams.getObject("amo_code"));// 加工单代码
		// The work order row loaded here supplies org_code, pl_code, phase_code, is_bonded,
		// cust_code, prod_code and mo_code to the query and to the in-memory filters below.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", checkBsMoParams, 1L);

		DataRow queryParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(queryParams, bsMoRow, new String[] { "org_code", "pl_code" });
		queryParams.setObject("mtrl_codes", mtrlCodes);

		StringBuilder querySql = new StringBuilder();
		querySql.append("select a.lpn_id,c.lpn,a.mtrl_code,c.store_code,c.org_code, \n");
		querySql.append("b.sr_date,e.is_bonded,a.open_sdate,a.open_dparts,d.open_dpart, \n");// 是否保税区/领用物料已开封分钟数/锡膏/粘心胶标准使用时长(小时)
		querySql.append("g.mtrl_name,g.mtrl_desc, \n");// 物料名称/物料描述
		querySql.append(
				"case when f.is_bonded is null then N'n' else f.is_bonded end mtrl_is_bonded, \n");// 常用属性，是否保税区
		// This placeholder column gives every result row an opened_times(s) entry. The filter
		// below fills it with the computed seconds for each row it keeps.
		querySql.append("null  \"opened_times(s)\" \n");// 已开封时间
		querySql.append("from wms_sr_stats a \n");
		querySql.append("inner join wms_sruse b on a.sruse_id=b.sruse_id \n");
		querySql.append("inner join bs_lpn_stock c on a.lpn_id=c.lpn_id  \n");
		querySql.append("inner join bs_mtrl_sr d on a.org_code=d.org_code and a.mtrl_code=d.mtrl_code \n");
		querySql.append("inner join bs_store e on a.org_code=e.org_code and b.store_code=e.store_code \n");
		querySql.append("left join wms_bs_mtrl f on a.org_code=f.org_code and a.mtrl_code=f.mtrl_code \n");
		querySql.append("left join bs_mtrl g on a.org_code=g.org_code and a.mtrl_code=g.mtrl_code \n");
		querySql.append("where a.org_code =:org_code and a.mtrl_code in (:mtrl_codes) \n");
		// Only LPNs not marked RC with stock sp_stat 7 are candidates. The inner joins also drop
		// stats rows that have no matching stock, store or sr-material setup.
		querySql.append("and c.is_rc='n' and c.sp_stat = 7 \n");

		// 根据参数mesp0028决定，是否只取mo单电子标签上领用的lpn
		int phasePrmMesp0028 = getPhasePrmMesp0028(bsMoRow);
		// The label filter is added only when the phase parameter is 1 (its default) and the work
		// order has a pl_code. Otherwise LPNs issued under any label of the org qualify.
		if (phasePrmMesp0028 == 1 && bsMoRow.existsAndNotEmpty("pl_code")) {
			querySql.append("and b.pl_code =:pl_code \n");// 电子标签代码
		}

		// Already-opened LPNs (open_sdate set) sort first, then the oldest issue date. Row 0 is
		// the LPN that wmsCheckSrJy requires for an issue scan.
		querySql.append("order by case when a.open_sdate is not null then -1 else 1 end ,b.sr_date \n");
		DataTable jyLpnDataTable = masterDaoHelper.select(querySql.toString(), queryParams);
		// An empty result is returned at once, which skips the org parameter lookup and the
		// per-row RC calls.
		if (jyLpnDataTable.isEmpty()) {
			return jyLpnDataTable;
		}

		int orgPrmBsp035 = getOrgPrmBsp035(BsUtils.removeColumnCodePrefixA(inParams, new String[] { "org_code" }));// bsp035:是否按保税仓管控物料进出
		// A row is kept only if it passes, in order, the RC rule, the opened-time limit and the
		// bonded check. The first test that fails drops it.
		Collection<DataRowImpl> dataRowList = jyLpnDataTable.subRows(jyRow -> {

			// Rc料过滤
			DataRow checkRcParams = DataRowImpl.create();
			checkRcParams.addAll(BsUtils.addColumnCodePrefixA(jyRow, new String[] { "org_code", "mtrl_code", "lpn_id" }));
			checkRcParams.addAll(BsUtils.addColumnCodePrefixA(bsMoRow, new String[] { "cust_code", "prod_code", "mo_code" }));

			checkRcParams.setNull("amn_code");// 工单营运单元 可以为空
			checkRcParams.setNull("awp_code");// 工艺段代码 可以为空
			// A non-empty rc_code means an RC rule matches this LPN for the order's customer,
			// product and order number, so the LPN is excluded.
			DataRow rcRow = bsRcService.bsGetLpnPartRcCode(checkRcParams);// 批次RC规则返回值
			if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
				return false;
			}
			long openedTime = getOpenedTime(jyRow); //已开封时长(秒)
			BigDecimal mtrlOpenDpart = jyRow.getNumeric("open_dpart");//锡膏/粘心胶标准使用时长(小时)
			// Standard hours become seconds, truncated by longValue. With 4 hours the limit is
			// 14400 s: an LPN opened 14401 s is dropped and one opened exactly 14400 s is kept.
			long mtrlOpenDpartSecond = NumberUtils.multiply(mtrlOpenDpart, 3600).longValue();

			// LPN开封时间不能大于物料开封时长(秒)
			if (openedTime > mtrlOpenDpartSecond) {
				return false;
			}

			// With bsp035 = 1 the store's bonded flag must equal the work order's flag. Otherwise
			// the material's flag must match, and the SQL defaults that flag to 'n' when there is
			// no wms_bs_mtrl row.
			if (orgPrmBsp035 == 1) {
				String storeBonded = jyRow.getString("is_bonded");
				// 系统参数BSP035为保税区控管的时候,仓库的保税区要与mo单一致
				if (!storeBonded.equals(bsMoRow.getString("is_bonded"))) {
					return false;
				}
			} else {
				String mtrlIsBonded = jyRow.getString("mtrl_is_bonded");// 物料常用属性的保税区
				if (!mtrlIsBonded.equals(bsMoRow.getString("is_bonded"))) {
					return false;
				}
			}

			jyRow.setLong("opened_times(s)", openedTime);
			return true;
		});
		// The table is refilled with the kept rows. The caller gets the same column layout,
		// containing only qualifying LPNs in SQL order.
		jyLpnDataTable.clearRows();
		jyLpnDataTable.addRows(dataRowList);// 符合掉锡膏/掉贴片胶的lpn

		return jyLpnDataTable;
	}

	/**
	 * 验证是否满足掉锡膏/掉贴片胶
	 * 
	 * @param inParams
	 */
	public void wmsCheckSrJy(DataRow inParams) {
	    // The checks run in a fixed order: stock row and material type, requested quantity, usage
	    // state, work order, stock status, opened time, RC, bonded area, electronic label, and
	    // finally the after-save check, which runs only when ais_olnycheck is 'n'. The first
	    // failure throws.
	    checkHelper.checkParams(inParams, new String[] { "aorg_code", "amtrl_codes", "amo_code", "alpn_id", "ais_olnycheck" }, 3L);
		DataRow checkSrJyParams = BsUtils.removeColumnCodePrefixA(inParams,new String[] { "org_code", "mtrl_codes", "mo_code", "lpn_id", "is_olnycheck" });
		// Here mesp0028 comes from the caller's params with default 1. It is not the phase
		// parameter that wmsGetJySrLpn reads.
		int mesp0028 = DataRowUtils.getIntOrDef(inParams,"mesp0028",1);// 掉锡膏/掉贴片胶参数 （1/0）
		BigDecimal asrQty = DataRowUtils.getNumericOrDef(inParams,"asr_qty",BigDecimal.ZERO);// 待领用锡膏量
		checkSrJyParams.setObject("mesp0028", mesp0028);// 是否检验同一电子标签领用
		checkSrJyParams.setObject("sr_qty", asrQty);// 待领用锡膏量
		// sr_qty defaults to zero. Zero passes the range check and skips the remaining-quantity
		// test below.
		checkHelper.checkNumberParams(checkSrJyParams, "sr_qty", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);

		// 验证lpn
		DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkSrJyParams, 1025L);

		// 验证物料属性
		DataRow bsMtrlRow = getSolderOrGlueMtrlData(bsLpnStockRow);

		// A missing stats row is logged, then reported as an LPN status that cannot be operated
		// rather than as missing data.
		DataRow wmsSrStatsRow = checkHelper.checkData("wms_sr_stats", bsLpnStockRow, 0L);// 不存在时不抛错
		if (wmsSrStatsRow == null) {
			logger.error("锡膏水状态统计表(wms_sr_stats)中，没有此lpn_id：{} 的数据",bsLpnStockRow.getString("lpn_id"));
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStockRow, "lpn", "sp_stat"));
		} else{ 
			// Only a positive request is compared with remain_qty. Asking for 50 when 40 remain
			// fails with wms.msg.1773; asking for 40 passes.
			if(NumberUtils.greater(asrQty, BigDecimal.ZERO)) {
				BigDecimal remainQty =wmsSrStatsRow.getNumeric("remain_qty");
				BusinessAssertion.isFalse(NumberUtils.greater(asrQty, remainQty), messageHelper.getAsFormat("wms.msg.1773", bsLpnStockRow.getString("lpn"), asrQty , remainQty)); 
			}
		}

		// The stats row leads, through sruse_id, to the latest usage row. That usage row's sr_stat
		// must be 7 or 9.
		DataRow wmsSruseRow = checkHelper.checkData("wms_sruse", wmsSrStatsRow, 0L);// 不存在时不抛错
		if (wmsSruseRow == null) {
			logger.error("锡膏水使用表(wms_sruse)中，没有此sruse_id：{} 的数据",wmsSrStatsRow.getString("sruse_id"));
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStockRow, "lpn", "sp_stat"));
		} else {
			int srStat = wmsSruseRow.getInt("sr_stat");
			// 领用状态=7/校验状态=9才能操作
			boolean isUseOrCheckFlag = 7 == srStat || 9 == srStat;
			if (!isUseOrCheckFlag) {
				logger.error("锡膏水使用表(wms_sruse)中，sruse_id：{} 的状态 非领用/校验，不能操作。",wmsSrStatsRow.getString("sruse_id"));
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStockRow, "lpn", "sp_stat"));
			}
		}

		DataRow bsMoRow = checkHelper.checkData("bs_mo", checkSrJyParams, 1L);// 错误类型1，验证数据存在
		// The stock row's own sp_stat must also be 7 or 9. The spStat read below decides which
		// label rule applies.
		checkHelper.checkStat(bsLpnStockRow, "lpn", "sp_stat", new int[] { 7, 9 });// 校验
		String lpn = bsLpnStockRow.getString("lpn");
		int spStat = bsLpnStockRow.getInt("sp_stat");

		// ↓↓↓↓已开封时间(秒)， = 已开封时间(分钟) * 60 + (当前时间-开封开始时间) ↓↓↓↓
		long openedTime = getOpenedTime(wmsSrStatsRow);
		BigDecimal mtrlOpenDpart = bsMtrlRow.getNumeric("open_dpart");//锡膏/粘心胶标准使用时长(小时)
		// The rule is the same as in the candidate query: more seconds than the truncated standard
		// fails, and exactly equal passes.
		long mtrlOpenDpartSecond = NumberUtils.multiply(mtrlOpenDpart, 3600).longValue();
		// 转换为秒后，比较时间
		if (openedTime > mtrlOpenDpartSecond) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0711", lpn,
					BsUtils.convertToHourMinutesSecond(openedTime), BsUtils.convertToHourMinutesSecond(mtrlOpenDpartSecond)));
		}

		// lpn是否为rc状态
		if (grantHelper.enableQc()) {
			// The RC flag of the stock row is tested only when QC is enabled.
			if (bsLpnStockRow.getString("is_rc").equals("y")) {
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0480", messageHelper.getColumn("lpn"), lpn));// {0}
																															// {1}已为RC料，不能操作！
			}
		}

		int orgPrmBsp035 = getOrgPrmBsp035(checkSrJyParams);// bsp035:是否按保税仓管控物料进出
		// 保税区检验
		if (1 == orgPrmBsp035) {
			// With bsp035 = 1 the store of the LPN must have the same is_bonded value as the work
			// order.
			DataRow bsStoreRow = checkHelper.checkData("bs_store", bsLpnStockRow, 1L);
			boolean storeSameIsBonded = bsStoreRow.getString("is_bonded").equals(bsMoRow.getString("is_bonded"));
			BusinessAssertion.isTrue(storeSameIsBonded, messageHelper.getAsFormat("wms.msg.0750",lpn, bsLpnStockRow.getString("store_code")));
		}
		// 物料保税区检验
		if (1 != orgPrmBsp035) {
			// Without a wms_bs_mtrl row the material counts as not bonded ('n') for the comparison
			// with the work order.
			String mtrlIsBonded = "n";
			DataRow wmsBsMtrlRow  = checkHelper.checkData("wms_bs_mtrl", bsMtrlRow, 0L);
			if(wmsBsMtrlRow != null) {
				mtrlIsBonded = wmsBsMtrlRow.getString("is_bonded");
			}
			BusinessAssertion.isTrue(mtrlIsBonded.equals(bsMoRow.getString("is_bonded")), messageHelper.getAsFormat("wms.msg.0751", lpn,bsMtrlRow.getString("mtrl_code")));
		}
		
		// 电子标签验证
		String usePlCode = wmsSruseRow.getString("pl_code");
		String moPlCode = bsMoRow.getString("pl_code"); // mo单的电子标签
		// sp_stat 9 is a check scan. With the same label as the work order, at least 180 s must
		// have passed since the usage row's sr_date, so a rescan after 120 s fails. With a
		// different label the scan fails only when mesp0028 is 1.
		if (9 == spStat) {
			if (wmsSruseRow.existsAndNotEmpty("pl_code") && StringUtils.equals(usePlCode, moPlCode)) {
				// 同一电子标签：距上次领用/校验不足3分钟则不允许操作
				long checkedTimeSecond = DateTimeUtils.betweenSecond(wmsSruseRow.getDate("sr_date"), masterDaoHelper.getServerDateTime());
				BusinessAssertion.isFalse(checkedTimeSecond < 3 * 60,
						messageHelper.getAsFormat("wms.msg.0753", lpn, bsMoRow.getString("mo_code"), BsUtils.convertToHourMinutesSecond(checkedTimeSecond)));
			} else {
				// 切换了电子标签：启用电子标签校验时不允许操作
				BusinessAssertion.isFalse(1 == mesp0028,
						messageHelper.getAsFormat("wms.msg.0752", lpn, usePlCode));
			}
		} else {// 领用使用
			// For an issue scan with mesp0028 = 1, the usage row must carry the work order's
			// label. The scanned LPN must also be the first candidate from wmsGetJySrLpn, which
			// reruns the candidate query from the original inParams.
			if (1 == mesp0028) {
				if(!wmsSruseRow.existsAndNotEmpty("pl_code") || !StringUtils.equals(usePlCode, moPlCode)) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0734", lpn, usePlCode));
				}
				DataTable lpnDataTable = wmsGetJySrLpn(inParams);// 当前mo单可用的锡膏lpn
				if (lpnDataTable.isEmpty()) {
					// 查无可投料的锡膏
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.0754", lpn));
				} else if (lpnDataTable.size() > 0) {
					// 只能使用排在第一位的lpn
					DataRow firstRow = lpnDataTable.get(0);
					// Comparing lpn_id enforces the rule of first-opened, then oldest-issued. The
					// error names the LPN that should be used and its issue date.
					if(!bsLpnStockRow.getString("lpn_id").equals(firstRow.getString("lpn_id"))) {
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.0755", firstRow.getString("lpn"),
								formatHelper.formatDateTime(firstRow.getDate("sr_date"))));
					}
				}
			}
		}
		// 业务验证
		if ("n".equals(inParams.getString("ais_olnycheck"))) {

			// The loaded rows are handed on under their table names, so the after-save check
			// receives them together with the plain-named parameters.
			checkSrJyParams.setObject("bs_lpn_stock", bsLpnStockRow);
			checkSrJyParams.setObject("wms_sruse", wmsSruseRow);
			checkSrJyParams.setObject("wms_sr_stats", wmsSrStatsRow);
			checkSrJyParams.setObject("bs_mo", bsMoRow);

			wmsTsHdCustomService.wmsCheckSrJyAfterSave(checkSrJyParams);
		}
	}

	/**
	 * 解析扫描锡膏/粘心胶条码 获取条码lpn
	 * 
	 */
	public void analysisLpnQrcode(DataRow params) {
		// Decodes the scanned code into an LPN, writes it into params and then checks that it
		// exists. scan_lpn_type 1 is set only when that check does not throw.
		String lpn = bsIdQrcodeService.getLpn(params);
		params.setString("lpn", lpn);

		// 校验解码后的条码lpn码在bs_lpn_stock及seq_lpn是否存在
		bsLpnCommonService.checkSeqLpn(params);

		// 扫描lpn类型
		params.setInt("scan_lpn_type", 1);
	}

	/**
	 * 锡膏开封时间验证
	 * 
	 * @param checkParams
	 */
	public void checkOpenedTime(DataRow checkParams) {
		String lpn = checkParams.getString("lpn");

		// Both rows must already be in checkParams; this method loads nothing itself.
		DataRow wmsSrStatsRow = checkParams.getObject("wms_sr_stats", DataRow.class);// 获取状态锡膏状态统计
		DataRow bsMtrlRow = checkParams.getObject("bs_mtrl", DataRow.class);

		// 已开封时长(秒)， = 已经开封时间(分钟) * 60 + (当前时间-开封开始时间) ↓↓↓↓
		long openedTime = getOpenedTime(wmsSrStatsRow);
		// 获取  锡膏/粘心胶标准使用时长(小时)
		BigDecimal defaultOpenHour = bsMtrlRow.getNumeric("open_dpart");
		// 锡膏/粘心胶标准使用时长(秒) = 小时 * 3600，向上取整
		long defaultOpenSecond = NumberUtils.multiply(defaultOpenHour, 3600,0, RoundingMode.UP).longValue();

		// 转换为秒后，比较时间
		if (openedTime >= defaultOpenSecond) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0711", lpn,
					BsUtils.convertToHourMinutesSecond(openedTime), BsUtils.convertToHourMinutesSecond(defaultOpenSecond)));
		}
	}

	/**
	 * 已开封时长(秒)， = 已经开封时间(分钟) * 60 + (当前时间-开封开始时间)
	 * 
	 * @param wmsSrStatDataRow 锡膏状态数据行
	 * @return : 已开封时长(秒)
	 */
	public long getOpenedTime(DataRow wmsSrStatDataRow) {
		// A null or empty stats row counts as never opened and gives 0.
		if (wmsSrStatDataRow == null || wmsSrStatDataRow.isEmpty()) {
			return 0;
		}
		// 已经开封秒
		long openSecond = wmsSrStatDataRow.getLong("open_dparts") * 60;
		if (wmsSrStatDataRow.existsAndNotEmpty("open_sdate")) {
			Date openStartDate = wmsSrStatDataRow.getDate("open_sdate");
			// 计算开封时长(秒)
			return openSecond + DateTimeUtils.betweenSecond(openStartDate, masterDaoHelper.getServerDateTime());
		}

		// Without open_sdate only the stored minutes count.
		return openSecond;
	}

	/**
	 * 根据物料的 mtrl_spcl 字段校验物料是否为锡膏/粘心胶，并返回物料数据
	 * 
	 * @param params 含组织、物料、lpn的数据行
	 * @return
	 */
	public DataRow getSolderOrGlueMtrlData(DataRow params) {
		// All three keys are required, although lpn is used only in the error message.
		checkHelper.checkDataRow(params, new String[] { "org_code", "mtrl_code", "lpn" }, 3L);
		DataRow checkMtrlParams = new DataRowImpl();
		checkMtrlParams.setString("model_code", "bs_mtrl");// 模型代码
		BsUtils.setColumnCodeAndValueFromRow(checkMtrlParams, params, new String[] { "org_code", "mtrl_code" });
		checkMtrlParams.setLong("check_type", 9L);// 验证类型
		DataRow bsMtrlRow = checkHelper.checkData(checkMtrlParams);

		// 判断是否为锡膏/粘心胶
		int mtrlSpcl = bsMtrlRow.getInt("mtrl_spcl");
		// Only mtrl_spcl 2 or 3 is accepted. Any other value fails, and the message shows the
		// display name of the material's actual classification.
		boolean isSgFlag = 2 == mtrlSpcl || 3 == mtrlSpcl;
		if (!isSgFlag) {
			String errorMessage = messageHelper.getAsFormat("wms.msg.0702",
					params.getString("lpn"),
					params.getString("mtrl_code"),
					columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl));
			throw new BusinessException(errorMessage);
		}

		return bsMtrlRow;
	}

	/**
	 * 获取有效的原始LPN信息 | 抛异常
	 * <p>
	 * 被领用的原始LPN被TS锁住，则不允许领用
	 * </p>
	 * 
	 * @param params
	 * @return 目标LPN
	 */
	public DataRow getValidatedOrigLpn(DataRow params) {
		DataRow checkLpnParams = new DataRowImpl();
		BsUtils.setColumnCodeAndValueFromRow(checkLpnParams, params, new String[] { "org_code", "lpn", "store_code" });

		// This is the base check type for the stock check. When wms_sg_check_user_mtrl_power is
		// present, one more bit is ORed in together with auser_ctl_item 8, and all base checks
		// stay in place.
		long checkType = 105841017771009L;
		// 有设自定义的领用用户才校验物料权限
		if (params.exists("wms_sg_check_user_mtrl_power")) {
			checkLpnParams.setInt("auser_ctl_item", 8);
			checkType |= 0x8000000000000L;
		}
		checkLpnParams.setLong("check_type", checkType);

		DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);

		// 原始LPN：被TS锁住，则不允许领用
		DataRow checkTsParams = BsUtils.addColumnCodePrefixA(lpnStockRow, new String[] { "org_code", "lpn_id" });
		DataRow lpnLockInfo = wmsTsHdCustomService.getLpnLockInfo(checkTsParams);
		// A lock flag of 'y' blocks use of the original LPN. The message names the lock's ts_code
		// and formatted lock time.
		if ("y".equals(lpnLockInfo.getString("is_lock"))) {
			String errorMessage = messageHelper.getAsFormat("wms.msg.0247", lpnStockRow.getString("lpn"), lpnLockInfo.getString("ts_code"),
					formatHelper.formatDateTime(lpnLockInfo.getDate("ts_lock_date")));// lpn已被盘点单锁住
			throw new BusinessException(errorMessage);
		}
		return lpnStockRow;
	}

	/**
	 * 获取基本有效的LPN信息
	 * 
	 * @param params
	 * @return 目标LPN
	 */
	public DataRow getValidatedBaseLpn(DataRow params) {
		DataRow checkLpnParams = new DataRowImpl();
		BsUtils.setColumnCodeAndValueFromRow(checkLpnParams, params, new String[] { "org_code", "lpn" });

		// Works like getValidatedOrigLpn, but with its own base check type, without store_code and
		// without the lock test.
		long checkType = 70368744182785L;
		// 有设自定义的领用用户才校验物料权限
		if (params.exists("wms_sg_check_user_mtrl_power")) {
			checkLpnParams.setInt("auser_ctl_item", 8);
			checkType |= 0x8000000000000L;
		}
		checkLpnParams.setLong("check_type", checkType);

		return bsLpnStockService.checkBsLpnStockAttributeByLpn(checkLpnParams);
	}

	/**
	 * 获取原始LPN列表(按FIFO排序)
	 * <p>
	 * 1. 按FIFO排序
	 * </p>
	 * <p>
	 * 2. 未被TS锁住
	 * </p>
	 * 
	 * @param params
	 * @return
	 */
	public DataTable getOrigLpnDataTable(DataRow params) {
		DataRow queryParams = new DataRowImpl();
		queryParams.setString("org_code", params.getString("org_code"));
		queryParams.setString("mtrl_code", params.getString("mtrl_code"));
		queryParams.setObject("store_code", params.getObject("store_code"));

		// Server time is used to drop expired LPNs. A null exp_date never expires.
		queryParams.setDate("current_date", masterDaoHelper.getServerDateTime());

		// Only stock in sp_stat 0 or 5, lpn_type 1, qlty_stat 2 and loc_stat 1 qualifies, with
		// positive quantity, not used up, not RC and lock type 0. Results are ordered by oldest
		// fifo_date, then by lpn.
		String querySql = " select b.lpn_id, b.lpn, b.sp_stat, b.fifo_date \n" + " from bs_lpn_stock b \n"
				+ " where b.org_code =:org_code \n" + " and b.mtrl_code =:mtrl_code \n" + " and b.store_code =:store_code \n" + " and b.sp_stat in (0,5) and b.lpn_type = 1 and b.qlty_stat = 2 \n"
				+ " and b.loc_stat = 1 and b.lpn_qty > 0 and b.is_useup ='n' \n" + " and b.is_rc ='n' and b.lpn_lock_type = 0 \n"
				+ " and (b.exp_date is null or b.exp_date >=:current_date ) \n" + " order by b.fifo_date,b.lpn asc \n";

		DataTable origLpnDataTalbe = masterDaoHelper.select(querySql, queryParams);
		// Fails early when nothing qualifies, before the lock lookup runs.
		BusinessAssertion.isFalse(origLpnDataTalbe.isEmpty(), messageHelper.get("common.not.data.operator"));

		// 过滤TS
		DataRow queryTsLockParams = BsUtils.addColumnCodePrefixA(queryParams, new String[] { "org_code" });
		queryTsLockParams.setObject("amtrl_codes", Collections.singletonList(params.getString("mtrl_code")));
		queryTsLockParams.setObject("astore_codes", Collections.singletonList(params.getString("store_code")));
		DataTable lockDataTable = wmsTsHdCustomService.getLpnLockDataSetForBl(queryTsLockParams);
		// Locked lpn_ids go into a set, so each candidate is tested in constant time and duplicate
		// lock rows collapse.
		Set<String> lockLpnSet = lockDataTable.stream().map(lockRow -> lockRow.getString("lpn_id")).collect(Collectors.toSet());

		// 过滤未被TS锁住的LPN
		Collection<DataRowImpl> rightList = origLpnDataTalbe.subRows(lpnRow -> !lockLpnSet.contains(lpnRow.getString("lpn_id")));
		origLpnDataTalbe.clearRows();
		origLpnDataTalbe.addRows(rightList);
		// Fails again when every candidate was locked. The LPNs that remain keep their FIFO order.
		BusinessAssertion.isFalse(origLpnDataTalbe.isEmpty(), messageHelper.get("common.not.data.operator"));
		return origLpnDataTalbe;
	}

	/**
	 * 获取当前正在进行的状态操作 - 预热、搅拌
	 * 
	 * @param bsLpnStockRow
	 * @return 锡膏水使用数据行
	 */
	public DataRow getWmsSrUseRow(DataRow bsLpnStockRow, int srStat) {
		// The end-of-rewarm and end-of-stir inserts use this to require that the latest usage row
		// is in the expected state; ending a stir, for example, needs sr_stat 3. A missing stats
		// or usage row gives wms.msg.0766, and a different state gives wms.msg.0708 with that
		// state's display name.
		String lpn = bsLpnStockRow.getString("lpn");

		// 获取当前对应的锡膏水状态
		DataRow wmsSrStatsRow = checkHelper.checkData("wms_sr_stats", bsLpnStockRow, 0L);
		if (wmsSrStatsRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0766", lpn));
		}

		// 最后一条锡膏使用数据行
		DataRow wmsSrUseRow = checkHelper.checkData("wms_sruse", wmsSrStatsRow, 0L);
		if (wmsSrUseRow == null) {
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0766", lpn));
		}

		int thisSrStat = wmsSrUseRow.getInt("sr_stat");
		if (srStat != thisSrStat) {
			String statColumnName = columnMapHelper.getColumnValueName("sr_stat", thisSrStat);
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0708", lpn, statColumnName));
		}

		return wmsSrUseRow;
	}

	/**
	 * 是否按保税仓管控物料进出
	 * 
	 * @param params 传入组织代码
	 * @return
	 */
	public int getOrgPrmBsp035(DataRow params) {
		// Defaults to 1 when the org has no bsp035 value, so the store-based bonded check applies
		// unless it is configured otherwise.
		return bsOrgPrmService.getIntDef(params.getString("org_code"), "bsp035", 1);
	}

	/**
	 * 组织参数 bsp096:掉锡膏/掉贴片胶后模拟线上的设置时间 (h)
	 * 
	 * @param params
	 * @return
	 */
	public BigDecimal getOrgPrmBsp096(DataRow params) {
		return bsOrgPrmService.getNumeric(params.getString("org_code"), "bsp096", false);
	}

	/**
	 * bsp097:模拟线上按分钟汇总锡膏其水特殊记录线上温度时间 是(1)/否(0)
	 * 
	 * @return
	 */
	public int getOrgPrmBsp097(DataRow params) {
		return bsOrgPrmService.getInt(DataRowUtils.getStringOrOld(params, "org_code"), "bsp097", false);
	}

	/**
	 * bsp098:搅拌解冻时间不足取消外围线上记录 是(1)/否(0)
	 * 
	 * @return
	 */
	public int getOrgPrmBsp098(DataRow params) {
		return bsOrgPrmService.getInt(DataRowUtils.getStringOrOld(params, "org_code"), "bsp098", false);
	}

	/**
	 * mesp0028:领用扫二维码的时候,是否与领用时的电子标签校验 是(1)/否(0)
	 * 
	 * @param params
	 * @return
	 */
	public int getPhasePrmMesp0028(DataRow params) {
		// Keyed by org and phase with default 1. wmsGetJySrLpn passes the work order row, so that
		// row's phase_code selects the setting.
		return bsPhasePrmService.getIntDef(params.getString("org_code"), params.getString("phase_code"), "mesp0028", 1);
	}

	/**
	 * 根据时间和参数 bsp096:掉锡膏/掉贴片胶后模拟线上的设置时间 (h) 处理时间
	 * 
	 * @param optionDate 操作时间
	 * @return 掉锡膏/掉贴片胶时间加掉锡膏/掉贴片胶后模拟线上的设置时间
	 */
	public Date afterDateByBsp096(DataRow params, Date optionDate) {
		BigDecimal hour = getOrgPrmBsp096(params);
		// A zero setting returns the date unchanged.
		if (NumberUtils.equal(hour, BigDecimal.ZERO)) {
			return optionDate;
		}

		// 转换为秒
		long convertSecond = NumberUtils.multiply(hour, 3600, 0,RoundingMode.UP).longValue();

		// 处理时间
		Instant instant = optionDate.toInstant();
		Instant newInstant = instant.plusSeconds(convertSecond);
		return Date.from(newInstant);
	}

	/**
	 * 当锡膏水从搅拌-》在制库位：处理数据
	 * 
	 * @param params
	 */
	@MasterTransactional
	public void updateByOrigOpenInStore(DataRow params) {
		// Acts only on an LPN still in store (loc_stat 1) with sp_stat 0 or 5. Anything else
		// returns with no writes, so a later call with the refreshed row does nothing.
		DataRow bsLpnStockRow = params.getObject("bs_lpn_stock", DataRow.class);// 锡膏水数据行
		// 库位状态 - 1:在库; 2: 在制品;
		if (1 != bsLpnStockRow.getInt("loc_stat")) {
			return;
		}
		// 状态 0： 开封 1:预热中 2:预热结束 3: 搅拌中 4：搅拌结束 5：开封中 6：返温中 7：已领用 8：复温和搅拌结束 9：复温和搅拌进行中
		if (!Arrays.asList(0, 5).contains(bsLpnStockRow.getInt("sp_stat"))) {
			return;
		}

		// The helpers write their result rows under keys of this new row. Order matters: the
		// material transaction reads the queue row, and the location transaction reads the
		// material transaction.
		DataRow updateParams = DataRowImpl.create().addAll(params);
		// #库位 -> 在制品
		// 清ext_lpn
		updateBsLpnStockDataByRewarm(updateParams);
		// 插入bs_queue
		insertBsQueueData(updateParams);
		// 插入bs_mtrl_tran
		insertBsMtrlTranData(updateParams);
		// 插入bs_storeloc_tran
		insertBsStorelocTranData(updateParams);
	}

	/**
	 * 对锡膏水从复温开始到结束期间的库位操作进行处理：
	 * <p>
	 * 库位 -> 在制品
	 * </p>
	 * 清ext_lpn
	 * 
	 * @param params
	 */
	public void updateBsLpnStockDataByRewarm(DataRow params) {
		// Moves the LPN to work in progress: loc_stat 2, quantity 0 and sp_stat 1. Old_ copies of
		// the previous values are kept, so the update row and the log record carry both the before
		// and after values.
		DataRow bsLpnStockRow = params.getObject("bs_lpn_stock", DataRow.class);// 锡膏水数据行

		DataRow updateParams = DataRowImpl.create();

		// 锡膏水lpn从库位 -> 在制品：无数量，在制品
		updateParams.setInt("loc_stat", 2);
		updateParams.setNumeric("lpn_qty", BigDecimal.ZERO);
		updateParams.setInt("sp_stat", 1);

		// 外层标签、锡膏水lpn_id、lpn 原始值
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, bsLpnStockRow, new String[] { "org_code", "lpn_id", "lpn", "mtrl_code", "sp_stat", "loc_stat", "lpn_qty" });

		// Storage location and outer label are cleared only when set, and each keeps its old
		// value.
		if (bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
			updateParams.setNull("storeloc_code");
			updateParams.setString("old_storeloc_code", bsLpnStockRow.getString("storeloc_code"));
		}

		if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
			updateParams.setNull("ext_lpn");
			updateParams.setString("old_ext_lpn", bsLpnStockRow.getString("ext_lpn"));
		}

		masterDaoHelper.updateTable("bs_lpn_stock", updateParams);

		// 添加锡膏lpn的日志
		insertImsLogData(updateParams);

		// 清ext_lpn 并且 删注册信息
		if (updateParams.existsAndIsEmpty("ext_lpn")) {
			// Runs only when ext_lpn was cleared above. It receives the unchanged stock row, which
			// still holds the old ext_lpn whose pack relation must be deleted.
			delExtLpn(bsLpnStockRow);
		}

		// Callers read the applied update row from update_bs_lpn_stock.
		params.setObject("update_bs_lpn_stock", updateParams);
	}

	/**
	 * 添加实际领用数据，参数：LPN领用数据
	 * 
	 * @param updateParams 修改LPN、日志新增参数
	 * @return
	 */
	public void insertWmsSrUseData(DataRow updateParams) {
		// current_date must be supplied because this method has no server-time fallback. It
		// becomes both sr_date and sr_sdate.
		Date currentDate = updateParams.getDate("current_date");
		DataRow bsLpnStockRow = updateParams.getObject("bs_lpn_stock", DataRow.class);// 锡膏水数据行

		DataRow insertRow = BsUtils.deepCopyColumnValueRow(bsLpnStockRow, new String[] { "org_code", "lpn_id", "lpn", "mtrl_code", "store_code" });

		insertRow.setString("sruse_id", uuidHelper.next()); // ID
		insertRow.setDate("sr_date", currentDate);// 领用/校验日期
		insertRow.setDate("sr_sdate", currentDate);// 开封日期

		int srcSpStat = updateParams.getInt("src_sp_stat");// 源LPN的状态

		// sr_stat always ends up equal to src_sp_stat. The branches differ only in that 6 also
		// stores vi_value and 7 also stores pl_code.
		if (1 == srcSpStat) {// #开封 -> 预热
			insertRow.setInt("sr_stat", 1); // 领用状态 - 1:预热中; 7:领用; 9:校验
		} else if (3 == srcSpStat) {// #库位 -> 搅拌
			insertRow.setInt("sr_stat", 3); // 领用状态 - 1:预热中; 3:搅拌中; 7:领用; 9:校验
		} else if (6 == srcSpStat) {// #复温开始
			insertRow.setObject("vi_value", updateParams.getObject("vi_value")); // 复温记录ID
			insertRow.setInt("sr_stat", 6); // 领用状态 - 6:返温中;
		} else if (7 == srcSpStat) {// #复温和搅拌结束 -> 领用
			insertRow.setString("pl_code", updateParams.getString("pl_code"));// 电子标签代码
			insertRow.setInt("sr_stat", 7); // 领用状态 - 1:预热中; 7:领用; 9:校验
		} else {
			insertRow.setInt("sr_stat", srcSpStat); // 领用状态 - 1:预热中; 7:领用; 9:校验
		}

		masterDaoHelper.insertTable("wms_sruse", insertRow);

		// The new usage row is left under wms_sruse for the caller.
		updateParams.setObject("wms_sruse", insertRow);// 锡膏水使用数据
	}

	/**
	 * 新增 预热结束行，同时给锡膏水添加日志记录
	 * 
	 * <pre>
	 * 	1. 根据参数，决定结束时间按标准预热时长计算
	 * </pre>
	 * 
	 * @param params
	 * @return
	 */
	public void insertRewarmEndAndLogData(DataRow params) {
		DataRow bsLpnStockRow = params.getObject("bs_lpn_stock", DataRow.class);// 锡膏水数据行

		// Uses current_date when supplied, otherwise the server clock.
		Date currentDate = params.existsAndNotEmpty("current_date") ? params.getDate("current_date") : masterDaoHelper.getServerDateTime();

		// 最后一条预热属性
		DataRow startReWarmRow = getWmsSrUseRow(bsLpnStockRow, 1);

		// 获取预热开始时间，计算预热分钟
		Date srDate = startReWarmRow.getDate("sr_date");

		// #新增 预热结束
		DataRow insertOverRow = BsUtils.deepCopyColumnValueRow(bsLpnStockRow, new String[] { "org_code", "lpn_id", "lpn", "mtrl_code", "store_code" });
		// The end row takes the start row's sr_date as sr_sdate, sr_stat 2 and the current time as
		// sr_edate, unless the bsp097 rule below replaces sr_edate.
		insertOverRow.setString("sruse_id", uuidHelper.next()); // ID
		insertOverRow.setDate("sr_date", currentDate);// 领用/校验日期
		insertOverRow.setInt("sr_stat", 2); // 领用状态 - 2:预热结束
		insertOverRow.setObject("sr_sdate", srDate);// 开始日期
		insertOverRow.setObject("sr_edate", currentDate);// 结束日期

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("evt_code", "EVT_WMS00002");// 事务, 锡膏水: 预热结束

		BsUtils.setColumnCodeAndValueFromRow(bsLogDto.getBody(), bsLpnStockRow, new String[] { "org_code", "lpn_id", "lpn", "mtrl_code" });
		DataRow bsLogDataRow = DataRowImpl.create();
		bsLogDataRow.setInt("old_sp_stat", 1);
		bsLogDataRow.setInt("sp_stat", 2);
		bsLogDto.add("bs_lpn_stock").addAll(bsLogDataRow);

		// 系统参数bsp097不为是(1)的时候，结束时间按物料的标准预热时长计算
		if (1 != getOrgPrmBsp097(bsLpnStockRow)) {
			// When bsp097 is not 1, the end time is the start plus the material's temp_dpart
			// hours, not the scan time. Start 08:00, temp_dpart 2 and a scan at 10:30 give
			// sr_edate and log evt_date 10:00.
			DataRow bsMtrlRow = params.getObject("bs_mtrl", DataRow.class);// 物料

			BigDecimal tempDpart = bsMtrlRow.getNumeric("temp_dpart");
			Date tempDate = BsUtils.afterDateOfHour(srDate, tempDpart);
			insertOverRow.setDate("sr_edate", tempDate);
			bsLogDto.getBody().setDate("evt_date", tempDate);
		}
		// 预热分钟 = 当前时间 - 预热开始时间
		insertOverRow.setObject("sr_dpart", CoreUtils.differenceOfMin(srDate, currentDate));

		// sr_dpart still counts the actual minutes up to the scan time (150 in that example), so
		// it can differ from sr_edate minus sr_sdate.
		masterDaoHelper.insertTable("wms_sruse", insertOverRow);
		// #锡膏水：添加日志记录
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * #新增 搅拌结束
	 * 
	 * <pre>
	 * 	1. 根据参数，决定结束时间按标准搅拌时长计算
	 * </pre>
	 * 
	 * @param params
	 */
	public void insertStirEndAndLogData(DataRow params) {
		DataRow bsLpnStockRow = params.getObject("bs_lpn_stock", DataRow.class);// 锡膏水数据行

		// Uses current_date when supplied, otherwise the server clock. The latest usage row must
		// be in sr_stat 3.
		Date currentDate = params.existsAndNotEmpty("current_date") ? params.getDate("current_date") : masterDaoHelper.getServerDateTime();

		// 最后一条搅拌属性
		DataRow stirStartRow = getWmsSrUseRow(bsLpnStockRow, 3);

		// 获取搅拌开始时间，计算搅拌分钟
		Date srDate = stirStartRow.getDate("sr_date");

		// #新增 搅拌结束
		DataRow insertOverRow = BsUtils.deepCopyColumnValueRow(bsLpnStockRow, new String[] { "org_code", "lpn_id", "lpn", "mtrl_code", "store_code" });
		insertOverRow.setString("sruse_id", uuidHelper.next()); // ID
		insertOverRow.setDate("sr_date", currentDate);// 领用/校验日期
		insertOverRow.setInt("sr_stat", 4); // 领用状态 - 4:搅拌结束
		insertOverRow.setObject("sr_sdate", srDate);// 开始日期
		insertOverRow.setObject("sr_edate", currentDate);// 结束日期

		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("evt_code", "EVT_WMS00004");// 事务, 锡膏水: 搅拌结束

		BsUtils.setColumnCodeAndValueFromRow(bsLogDto.getBody(), bsLpnStockRow, new String[] { "org_code", "lpn_id", "lpn", "mtrl_code" });
		DataRow bsLogDataRow = DataRowImpl.create();
		bsLogDataRow.setInt("old_sp_stat", 3);
		bsLogDataRow.setInt("sp_stat", 4);
		bsLogDto.add("bs_lpn_stock").addAll(bsLogDataRow);

		// 系统参数bsp097不为是(1)的时候，结束时间按物料的标准搅拌时长计算
		if (1 != getOrgPrmBsp097(bsLpnStockRow)) {
			DataRow bsMtrlRow = params.getObject("bs_mtrl", DataRow.class);// 物料

			// Mirrors the rewarm end, with sr_stat 4 and log status 3 to 4, but stir_dpart is
			// added as minutes. Start 08:00 and stir_dpart 5 give sr_edate 08:05, while sr_dpart
			// counts actual minutes to the scan.
			BigDecimal stirDpart = bsMtrlRow.getNumeric("stir_dpart");
			Date tempDate = BsUtils.afterDateOfMinute(srDate, stirDpart);
			insertOverRow.setDate("sr_edate", tempDate);
			bsLogDto.getBody().setDate("evt_date", tempDate);
		}
		// 搅拌分钟 = 当前时间 - 搅拌开始时间
		insertOverRow.setObject("sr_dpart", CoreUtils.differenceOfMin(srDate, currentDate));

		masterDaoHelper.insertTable("wms_sruse", insertOverRow);
		// #锡膏水：添加日志记录
		bsService.insertBsLog(bsLogDto);
	}

	/**
	 * #添加bs_queue记录
	 * 
	 * @param updateParams 修改LPN、日志新增参数
	 */
	public void insertBsQueueData(DataRow updateParams) {
		// opt_src_type is validated and read first, before a transaction code or sequence value is
		// consumed.
		int optSrcType = checkHelper.checkParamsAndGetValue(updateParams, "opt_src_type", 3L, Integer.class);

		DataRow bsLpnStockRow = updateParams.getObject("bs_lpn_stock", DataRow.class);// 锡膏水数据行
		// current_date falls back to the server clock. The user falls back from user_code to the
		// logged-in user, then to an empty string.
		Date currentDate = updateParams.existsAndNotEmpty("current_date") ? updateParams.getDate("current_date") : masterDaoHelper.getServerDateTime();

		// 操作用户：优先用传入的，然后再用登陆用户。
		String userCode = updateParams.existsAndNotEmpty("user_code") ? updateParams.getString("user_code") : (requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "");

		// A new transaction code is generated from the org's BS_TRX_CODE rule, and the material
		// transaction reuses it.
		DataRow trxCodeParams = new DataRowImpl();
		trxCodeParams.setString("org_code", bsLpnStockRow.getString("org_code"));
		trxCodeParams.setString("dn_rule_code", "BS_TRX_CODE");
		String trxCode = bsService.createCode(trxCodeParams);

		// 业务事务交易表
		DataRow insertBsQueueRow = BsUtils.deepCopyColumnValueRow(bsLpnStockRow,
				new String[] { "org_code", "lpn_id", "lpn", "mtrl_code", "store_code", "erp_lotno", "sku_code", "rma_code" });
		// The quantity is the lpn_qty still held in the stock row from params. The zeroing done by
		// the update helpers goes into a separate update row, so this is the amount before the
		// move.
		insertBsQueueRow.setObject("quantity", bsLpnStockRow.getObject("lpn_qty")); // 交易量
		insertBsQueueRow.setString("trx_code", trxCode); // 交易代码
		insertBsQueueRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc")); // 交易流水
		insertBsQueueRow.setInt("trx_seq", 1); // 交易行号
		insertBsQueueRow.setDate("trx_date", currentDate); // 交易日期
		insertBsQueueRow.setString("trx_by", userCode); // 交易人
		insertBsQueueRow.setString("trx_type", "WMS0001"); // 交易类型
		insertBsQueueRow.setInt("o_inf_type", 1); // 源单据信息类型
		insertBsQueueRow.setInt("opt_src_type", optSrcType); // 操作源
		insertBsQueueRow.setString("trx_post", "n"); // 交易状态-未过账
		insertBsQueueRow.setString("is_del", "n"); // 是否删除
		insertBsQueueRow.setLong("post_num", 0); // 过账次数
		insertBsQueueRow.setLong("ref_trx_seq", 0); // 关联交易行号
		insertBsQueueRow.setLong("merge_qty", 0);// 收货转移已合并数量

		masterDaoHelper.insertTable("bs_queue", insertBsQueueRow);

		// Stored for insertBsMtrlTranData, which copies this row's trx_code, trx_seq, trx_type,
		// trx_date, trx_by and opt_src_type.
		updateParams.setObject("insert_bs_queue_data", insertBsQueueRow);
	}

	/**
	 * #添加bs_mtrl_tran记录
	 * 
	 * @param updateParams
	 */
	public void insertBsMtrlTranData(DataRow updateParams) {
		DataRow bsLpnStockRow = updateParams.getObject("bs_lpn_stock", DataRow.class);// 锡膏水数据行
		// Must run after insertBsQueueData, whose row under insert_bs_queue_data supplies the
		// shared transaction fields.
		DataRow bsQueueRow = updateParams.getObject("insert_bs_queue_data", DataRow.class);

		// 物料事务交易表
		DataRow insertBsMtrlTranRow = BsUtils.deepCopyColumnValueRow(bsLpnStockRow, new String[] { "org_code", "lpn_id", "lpn", "mtrl_code", "store_code", "erp_lotno" });
		insertBsMtrlTranRow.setObject("trx_qty", bsLpnStockRow.getObject("lpn_qty")); // 交易量
		BsUtils.setColumnCodeAndValueFromRow(insertBsMtrlTranRow, bsQueueRow, new String[] { "trx_code", "trx_seq", "trx_type", "trx_date", "trx_by", "opt_src_type" });
		insertBsMtrlTranRow.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc")); // 交易流水
		insertBsMtrlTranRow.setInt("io_type", 2); // 进出类型 特殊支出交易
		insertBsMtrlTranRow.setString("is_vmtran", "n"); // 是否为虚拟物料交易
		insertBsMtrlTranRow.setLong("ref_trx_seq", 0); // 关联交易行号
		masterDaoHelper.insertTable("bs_mtrl_tran", insertBsMtrlTranRow);

		// Kept under this key for insertBsStorelocTranData.
		updateParams.setObject("insert_bs_mtrl_tran_data", insertBsMtrlTranRow);
	}

	/**
	 * #添加bs_storeloc_tran 库位交易记录
	 * 
	 * @param updatePrams 更新储位
	 */
	public void insertBsStorelocTranData(DataRow updatePrams) {
		DataRow bsLpnStockRow = updatePrams.getObject("bs_lpn_stock", DataRow.class);// 锡膏水数据行
		// An LPN without a storage location gets no location transaction. The method returns
		// before reading the material transaction.
		if (bsLpnStockRow.notExistsOrIsEmpty("storeloc_code")) {
			return;
		}
		DataRow bsMtrlTranRow = updatePrams.getObject("insert_bs_mtrl_tran_data", DataRow.class);

		// 初始化库位交易信息
		DataRow insertBsStorelocTranRow = BsUtils.deepCopyColumnValueRow(bsMtrlTranRow,
				new String[] { "org_code", "trx_date", "trx_by", "opt_src_type", "trx_qty", "io_type", "lpn_id", "lpn", "mtrl_code", "store_code" });
		insertBsStorelocTranRow.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));// 源储位
		insertBsStorelocTranRow.setInt("ref_trx_seq", 0); // 引用交易行号，无关联 0
		insertBsStorelocTranRow.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));

		masterDaoHelper.insertTable("bs_storeloc_tran", insertBsStorelocTranRow);
		updatePrams.setObject("insert_bs_storeloc_tran_data", insertBsStorelocTranRow);
	}

	/**
	 * 库存变更记录日志新增
	 * 
	 * @param updateStockParams 修改LPN、日志新增参数
	 */
	public void insertImsLogData(DataRow updateStockParams) {
		DataRow imsLogParams = new DataRowImpl();
		// The whole update row is logged. doc_code is read with getStringOrOld because these
		// update rows set lpn only through setOldColumnCodeAndValueFromRow.
		imsLogParams.setString("log_type", "m"); // 日志类型 - m:master
		imsLogParams.setObject("log_data", updateStockParams);// 日志数据
		imsLogParams.setString("doc_code", DataRowUtils.getStringOrOld(updateStockParams, "lpn"));// 单据号码
		masterDaoHelper.insertImsLog(imsLogParams);
	}

	/**
	 * 删除注册信息逻辑层
	 * 
	 * @param bsLpnStockRow
	 */
	public void delExtLpn(DataRow bsLpnStockRow) {
		// Without an outer label there is no pack relation to delete.
		if (bsLpnStockRow.notExistsOrIsEmpty("ext_lpn")) {
			return;
		}
		DataRow delExtParams = BsUtils.deepCopyColumnValueRow(bsLpnStockRow, new String[] { "org_code", "ext_lpn" });
		bsLpnCommonService.deletePackRelationForMp(delExtParams);
	}

	/**
	 * 异常业务下更新LPN表
	 * 
	 * @param params
	 * @return
	 */
	public void updateBsLpnStockData(DataRow params) {
		DataRow bsLpnStockRow = params.getObject("bs_lpn_stock", DataRow.class);// 状态为0的lpn数据行
		// Builds, writes and logs the stock update. Callers then find the applied row under
		// update_bs_lpn_stock.
		DataRow updateRow = getUpdateStockParams(params);

		masterDaoHelper.updateTable("bs_lpn_stock", updateRow);
		// 添加锡膏lpn的日志
		insertImsLogData(updateRow);
		params.setObject("update_bs_lpn_stock", updateRow);

		// Only an LPN that was in sp_stat 0 gets the extra records. The queue transaction comes
		// before the material transaction because the latter reads the queue row.
		if (0 == bsLpnStockRow.getInt("sp_stat")) {
			// #添加事务交易记录
			insertBsQueueData(params);
			insertBsMtrlTranData(params);
			// 清外层标签+删注册信息
			if (updateRow.existsAndIsEmpty("ext_lpn")) {
				delExtLpn(bsLpnStockRow);
			}
			// 清空储位+添加库储交易记录
			if (updateRow.existsAndIsEmpty("storeloc_code")) {
				// updateRow clears storeloc_code only when the stock row had one, which matches
				// insertBsStorelocTranData's own guard.
				insertBsStorelocTranData(params);
			}
		}
	}

	/**
	 * Builds the stock update row. sp_stat becomes src_sp_stat and the old status is kept. For an
	 * LPN in sp_stat 0, it also sets loc_stat 2, zeroes lpn_qty and clears storage location and
	 * outer label when set, keeping their old values for the log.
	 */
	private DataRow getUpdateStockParams(DataRow params) {
		DataRow bsLpnStockRow = params.getObject("bs_lpn_stock", DataRow.class);// 锡膏水数据行
		DataRow updateParams = DataRowImpl.create();

		// 原始LPN
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, bsLpnStockRow, new String[] { "org_code", "lpn_id", "lpn", "sp_stat", "mtrl_code" });
		// 锡膏水+状态
		updateParams.setInt("sp_stat", params.getInt("src_sp_stat"));// 状态

		// 状态0： 开封的情况
		if (0 == bsLpnStockRow.getInt("sp_stat")) {
			BsUtils.setOldColumnCodeAndValueFromRow(updateParams, bsLpnStockRow, new String[] { "loc_stat", "lpn_qty" });
			updateParams.setInt("loc_stat", 2);
			updateParams.setNumeric("lpn_qty", BigDecimal.ZERO);
			// 清储位
			if (bsLpnStockRow.existsAndNotEmpty("storeloc_code")) {
				updateParams.setNull("storeloc_code"); // 库位
				updateParams.setString("old_storeloc_code", bsLpnStockRow.getString("storeloc_code"));
			}
			// 清ext_lpn
			if (bsLpnStockRow.existsAndNotEmpty("ext_lpn")) {
				updateParams.setNull("ext_lpn"); // 调整后外包装LPN
				updateParams.setString("old_ext_lpn", bsLpnStockRow.getString("ext_lpn"));
			}
		}
		return updateParams;
	}
	
	/**
	 * 构建扫描LPN的表单组件
	 * 
	 * @return
	 */
	public FormComponent getScanLpnFormComponent() {
		FormComponent formComponent = new FormComponentHandler().build();
		// Marks this as a scan form. The single LPN box is required and focused, triggers on
		// enter, and then runs submitNextStep.
		formComponent.setScanForm("y");
		// 扫描LPN
		InputComponent lpnInputComponent = new TextBoxComponentHandler().build();
		lpnInputComponent.setLabel(messageHelper.getAsFormat("common.ui.pda.pleasescan", messageHelper.get("common.ui.pda.lpnqrcode")));
		lpnInputComponent.setName("lpn_qrcode");
		lpnInputComponent.setRequire("y");
		lpnInputComponent.setFocus("y");
		lpnInputComponent.setTriggerOverride("enter");
		lpnInputComponent.setAfterToolBtnFnOverride("submitNextStep");
		formComponent.addComponent(lpnInputComponent);
		
		return formComponent;
	}
	
	/**
	 * 多组织版
	 * 
	 * @param formComponent
	 */
	public void addImsOrgSelector(FormComponent formComponent) {
		// The selector lists orgs from the ims_org source and preselects the default org returned
		// by getDefOrgCode for "select".
		formComponent.addComponent(
				new SelectorBoxComponentHandler().build()
				.setLabel(messageHelper.getColumn("org_code"))  // 组织
				.setName("org_code")
				.setDefaultValue(authorityHelper.getDefOrgCode("select"))
				.setSelectorCode("ims_org")
				);
	}
	
	/**
	 * 构建页面扫描信息Info组件
	 * 
	 * @param params
	 * @param columnCodes
	 * @return
	 */
	public InfoComponent buildScanInfoComponent(DataRow params, String... columnCodes) {
		InfoComponent infoComponent = new InfosComponentHandler().build()
				.setLabel("")
				.setName("scanInfo");
		// With no column codes, an info block with an empty label and no entries is returned.
		if (columnCodes == null || columnCodes.length < 1) {
			return infoComponent;
		}
		addInfo(infoComponent, params, columnCodes);
		return infoComponent;
	}
	
	/**
	 * 构建页面推荐信息Info组件
	 * 
	 * @param params
	 * @param columnCodes
	 * @return
	 */
	public InfoComponent buildRecInfoComponent(DataRow params, String... columnCodes) {
		InfoComponent infoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.recommendinfo"))		// 推荐信息
				.setName("recInfo")
				;
		// With no column codes, only the labelled recommendation block is returned.
		if (columnCodes == null || columnCodes.length < 1) {
			return infoComponent;
		}
		addInfo(infoComponent, params, columnCodes);
		return infoComponent;
	}
	
	/**
	 * 构建页面历史信息Info组件
	 * 
	 * @param params
	 * @param columnCodes
	 * @return
	 */
	public InfoComponent buildHistoryInfoComponent(DataRow params, String... columnCodes) {
		InfoComponent infoComponent = new InfosComponentHandler().build()
				.setLabel(messageHelper.get("common.ui.pda.lastoperateinfo"))		// 上一操作信息
				.setName("historyInfo")
				;
		// With no column codes, only the labelled last-operation block is returned.
		if (columnCodes == null || columnCodes.length < 1) {
			return infoComponent;
		}
		addInfo(infoComponent, params, columnCodes);
		return infoComponent;
	}
	
	
	/**
	 * 获取自动关闭的请扫描组件
	 * 
	 * @param skipToStep - 跳转到步骤
	 * @return
	 */
	public DialogComponent getDialogComponent(String skipToStep) {
		// After a success, the tip closes after 2000 ms, clears lpn_qrcode for the next scan and
		// jumps to skipToStep.
		return new ScanTipComponentHandler().build()
				.setTag("scanTip")
				.setMessage(messageHelper.get("common.ui.pda.operatesuccess"))       // 操作成功
				.setAfterToolBtnFn("skipToStep")
				.setSkipToStep(skipToStep)
				.addClearComponent("lpn_qrcode")
				.setCloseTime(2000) 	// 提示时间 -> 2s
				;
	}

	/**
	 * Adds one entry per column in the given order. Each entry pairs the localized column label
	 * with the raw value from params.
	 */
	public void addInfo(InfoComponent infoComponent, DataRow params, String... columnCodes) {
		for (String columnCode : columnCodes) {
			infoComponent.addInfo(messageHelper.getColumn(columnCode), params.getObject(columnCode));
		}
	}
}
