/*
 * Scans each organization for active, unlocked work orders on phase type 2 that have material of
 * kind 2 or 3, and checks whether the package currently being used for each order has stayed open
 * longer than its material allows. An over-time package gets a new unresolved exception row plus a
 * stop-line IoT message, or, where the phase permits it, is marked used up through the WMS
 * service. A package within its limit, or no package in use, closes the order's existing
 * unresolved exceptions. Per organization the calls run in order: getAdsMo, then phaseInit, then
 * getAdsExce, then getAdsLpn for each order.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.common.service.wms.solderandgluemanage.WmsSolderGlueManageService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 异常：超时使用包装过期发放异常
 * 
 */
public class SmtExc057Service extends BaseExcService {

	/**
	 * Supplies the per-phase flag that phaseInit caches and that decides whether an over-time
	 * package may be marked used up in WMS.
	 */
	@Autowired
	private BsPhasePrmService bsPhasePrmService;

	@Autowired
	private SmtExceCommonDbService smtExceCommonDbService;

	@Autowired
	private WmsSolderGlueManageService wmsSolderGlueManageService;

	@Autowired
	private ColumnMapHelper columnMapHelper;

	/**
	 * Failures while adding or closing exceptions are logged and collected into the returned row,
	 * so one failing order does not stop the others.
	 */
	@Override
	public DataRow excute() {
		DataRow result = DataRowImpl.create();

		// One parameter row is shared across all organizations; org_code and mo_codes are
		// overwritten each iteration, so the queries only ever see the current organization.
		DataRow commParam = DataRowImpl.create();
		commParam.setString("exce_code", this.getExceCode());
		// 获取组织
		DataTable orgTable = this.getOrgTalbe(commParam);

		// 遍历组织
		orgTable.forEach(orgData -> {
			commParam.setString("org_code", orgData.getString("org_code"));

			// 获取工单
			DataTable adsMoTable = this.getAdsMo(commParam);

			// 工单工序(key:orgCode+phaseCode,value:是否允许使用异常发放:0不允许，1允许)
			Map<String, Integer> phaseMap = new HashMap<String, Integer>(16);

			// This return only leaves the lambda for the current organization; the remaining
			// organizations are still processed.
			if (adsMoTable.isEmpty()) {
				return;
			}

			phaseInit(adsMoTable, phaseMap);

			// The order codes fill the IN list of getAdsExce, so one query fetches every
			// unresolved exception for up to 100 orders.
			List<String> moCods = adsMoTable.stream().map(adsMoRow1 -> adsMoRow1.getString("mo_code")).collect(Collectors.toList());
			commParam.setObject("mo_codes", moCods);

			// 异常处理表(存在未处理)
			DataTable adsExceTable = this.getAdsExce(commParam);

			// 遍历工单
			for (int i = 0; i < adsMoTable.size(); i++) {
				DataRow adsMoRow = adsMoTable.get(i);

				// The matching exception rows serve two purposes: their emptiness decides whether
				// most branches add a new exception, and they are the rows closed when the cause
				// is gone.
				String moCode = adsMoRow.getString("mo_code");
				// 当前物料单据存在异常
				List<DataRowImpl> exceExitList = adsExceTable.stream().filter(adsExceRow -> Objects.equals(adsExceRow.getString("doc_code"), moCode))
						.collect(Collectors.toList());

				// 是否移除异常
				boolean isRmExce = false;

				// 此单据在使用中的物料条码
				DataTable adsLpnTable = getAdsLpn(adsMoRow);
				// Only the first row is used; getAdsLpn keeps only rows carrying the maximum
				// mn_inc.
				if (adsLpnTable.isNotEmpty()) {
					boolean isAddExce = false;
					String exceInfo = "";

					// 物料条码正在被使用使用
					DataRow adsLpnRow = adsLpnTable.get(0);
					// initalExcRow reads mo_code from this row to fill doc_code, linking the
					// exception back to the order.
					adsLpnRow.setObject("mo_code", adsMoRow.getObject("mo_code"));
					// 启用wms
					boolean enableWms = grantHelper.enableWms();

					// With WMS enabled, accumulated open time comes from wms_sr_stats; without it,
					// only the first unpack time in mes_sruse is used.
					if (enableWms) {
						// 超时使用 true:超出,false:未超出
						boolean isCs = this.isOpenedTimeCheck(adsLpnRow);
						if (isCs) {
							StringBuilder phaseKey = new StringBuilder(adsMoRow.getString("org_code")).append(adsMoRow.getString("phase_code"));
							// The key is built exactly as in phaseInit, org_code followed by
							// phase_code, so the lookup hits the cached flag.
							Integer phaseFlag = phaseMap.get(phaseKey.toString());
							// 是否允许使用异常发放 0:不允许，1:允许
							if (phaseFlag == 1) {
								// An exception from either WMS call lands in the catch. On
								// success, the order's unresolved exceptions are closed below.
								try {

									// 满足使用异常发放要求
									DataRow useUpParam = DataRowImpl.create();
									useUpParam.setObject("org_code", adsLpnRow.getObject("org_code"));
									// 过期发放使用下在Qrcode
									useUpParam.setObject("lpn_qrcode", adsLpnRow.getObject("lpn"));
									// 检验发放用完
									wmsSolderGlueManageService.disCheckUseUpScanLpn(useUpParam);

									// 保存发放用完
									wmsSolderGlueManageService.disposeSaveUseUpScanLpn(useUpParam);

									isRmExce = true;
								} catch (Exception e) {
									// Unlike the other branches, this adds an exception even when
									// unresolved ones already exist for the order.
									isAddExce = true;
									exceInfo = messageHelper.getAsFormat("smt.msg.0197", new Object[] { columnMapHelper.getColumnValueName("mtrl_spcl", adsLpnRow.getInt("mtrl_spcl")),
											adsLpnRow.getString("mtrl_code"), getExceStr(e) });
								}
							} else if (exceExitList.isEmpty())// 之前没有产生异常
							{
								// When the flag is not 1 and an exception already exists, neither
								// flag is set, so the existing exception stays open unchanged.
								isAddExce = true;
								exceInfo = messageHelper.getAsFormat("smt.msg.0196",
										new Object[] { columnMapHelper.getColumnValueName("mtrl_spcl", adsLpnRow.getInt("mtrl_spcl")), adsLpnRow.getString("mtrl_code") });
							}
						} else { // 包装在限定时间内，则移除异常
							isRmExce = true;
						}

					} else {
						// 未启用wms,获取包装第一次开包时间
						DataRow lpnOpenTimeRow = getLpnIdOpenTiem(adsLpnRow);

						// With no unpack record, sr_date is empty; an exception is added only if
						// none is open yet.
						if (lpnOpenTimeRow == null || !lpnOpenTimeRow.existsAndNotEmpty("sr_date")) {
							// 数据异常
							isAddExce = exceExitList.isEmpty();
							exceInfo = messageHelper.getAsFormat("smt.msg.0195", new Object[] { adsLpnRow.getString("lpn") });
						} else { // 包装是否超限定时间

							// 秒
							long betweenSeconds = DateTimeUtils.betweenSecond(lpnOpenTimeRow.getDate("sr_date"), masterDaoHelper.getServerDateTime());

							DataRow mtrlSrParams = DataRowImpl.create();
							BsUtils.setColumnCodeAndValueFromRow(mtrlSrParams, adsLpnRow, new String[] { "org_code", "mtrl_code" });
							DataRow bsMtrlSrRow = checkHelper.checkData("bs_mtrl_sr", mtrlSrParams, 1);
							// 不再保质期物料,信息档没有维护选项
							BigDecimal openLimit = NumberUtils.multiply(bsMtrlSrRow.getNumeric("open_dpart"), new BigDecimal(60), new BigDecimal(60));

							// open_dpart is in hours, converted to seconds: open_dpart 4 gives
							// 14400, so 15000 elapsed seconds counts as over time.
							boolean isGre = NumberUtils.greater(BigDecimal.valueOf(betweenSeconds), openLimit);
							if (isGre) {
								// 之前没有产生异常时才添加
								isAddExce = exceExitList.isEmpty();
								// Here only the material type name is passed to the message,
								// whereas the WMS branch also passes the material code.
								exceInfo = messageHelper.getAsFormat("smt.msg.0196",
										new Object[] { columnMapHelper.getColumnValueName("mtrl_spcl", adsLpnRow.getInt("mtrl_spcl")) });
							} else {
								// 包装在限定时间内，则移除异常
								isRmExce = true;
							}

						}
					}

					// 添加异常
					if (isAddExce) {
						try {
							// The row is inserted before the stop-line message is sent; a failure
							// in either is collected into result.
							DataRow excRow = this.initalExcRow(adsLpnRow, exceInfo);
							smtExceCommonDbService.addExceHandle(excRow);

							// 生成异常并发送停线
							addExcSendStopIot(excRow);
						} catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
							addException(result, ex);
						}
					}

					// 移除异常
					if (isRmExce && !exceExitList.isEmpty()) {
						// Each row is closed in its own try, so one failed close does not keep the
						// rest open.
						exceExitList.forEach(remExceRow -> {
							try {
								smtExceCommonDbService.removeExcUpdate(remExceRow);
								// 生成闭合异常消息并发送iot
								removeExcSendStartIot(remExceRow);
							} catch (Exception ex) {
								logger.error(ex.getMessage(), ex);
								addException(result, ex);
							}
						});
					}
				} else {
					// 获取不到超时使用包装,的 "未处理"异常
					if (!exceExitList.isEmpty()) {
						// No package in use on this order means the cause is gone, so every
						// unresolved exception for it is closed.
						exceExitList.forEach(remExceRow -> {
							try {
								smtExceCommonDbService.removeExcUpdate(remExceRow);
								// 生成闭合异常消息并发送iot
								removeExcSendStartIot(remExceRow);
							} catch (Exception ex) {
								logger.error(ex.getMessage(), ex);
								addException(result, ex);
							}
						});
					}
				}

			}
		});

		return result;
	}

	/**
	 * 获取异常编码
	 */
	@Override
	protected String getExceCode() {
		// The same code is written into new exception rows and used to filter unresolved ones,
		// which ties adding and closing together.
		return "exce_057";
	}

	/**
	 * 初始化添加异常行
	 */
	protected DataRow initalExcRow(final DataRow adsLpnRow, String excInfo) {
		// Builds a bs_exce_handle row whose key comes from the exce_hand_inc sequence.
		DataRow addData = DataRowImpl.create();
		// bs_exce_handle
		addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
		BsUtils.setColumnCodeAndValueFromRow(addData, adsLpnRow, new String[] { "org_code", "mtrl_code", // 物料编号
				"lpn_id", // 包装id
				"lpn", // 包装条码
		});
		addData.setObject("exce_code", this.getExceCode());
		// Status 0 matches the unresolved filter in getAdsExce, so the next run finds this row and
		// can close it.
		addData.setObject("exce_hand_stat", 0);
		// 根据物料号,提示异常文本
		addData.setObject("exce_info", excInfo);
		addData.setObject("doc_code", adsLpnRow.getObject("mo_code"));
		addData.setInt("exce_src", 0);

		return addData;

	}

	/**
	 * 包装超过最长开包时间?
	 * 
	 * @param params
	 * @return true:超出,false:未超出
	 */
	private boolean isOpenedTimeCheck(DataRow params) {
		// Total open seconds are open_dparts times 60 plus the running session since open_sdate,
		// if set; e.g. 100 gives 6000, plus 1800 for a session started 30 minutes ago, giving
		// 7800, which exceeds an open_dpart of 2 (7200).
		DataRow commonParam = DataRowImpl.create();

		// 总开包时长[秒]
		BsUtils.setColumnCodeAndValueFromRow(commonParam, params, new String[] { "org_code", "lpn_id" });
		DataRow wmsSrStatsRow = checkHelper.checkData("wms_sr_stats", commonParam, 1);

		Date currentDate = masterDaoHelper.getServerDateTime();

		// 固定已开时长
		long openTimed = wmsSrStatsRow.getLong("open_dparts") * 60;
		// 获取当前时间与上一次开始时间的差值
		if (wmsSrStatsRow.existsAndNotEmpty("open_sdate")) {
			Date openStartDate = wmsSrStatsRow.getDate("open_sdate");
			openTimed += DateTimeUtils.betweenSecond(openStartDate, currentDate);
		}

		// Clearing drops lpn_id so the bs_mtrl_sr lookup uses only org_code and mtrl_code.
		commonParam.clear();
		BsUtils.setColumnCodeAndValueFromRow(commonParam, params, new String[] { "org_code", "mtrl_code" });
		DataRow bsMtrlSrRow = checkHelper.checkData("bs_mtrl_sr", commonParam, 1);

		// 开包时间限制
		BigDecimal mtrlOpenDpart = bsMtrlSrRow.getNumeric("open_dpart");
		// 超时使用？
		long mtrlOpenDpartSecond = NumberUtils.multiply(mtrlOpenDpart, 3600).longValue();

		return openTimed > mtrlOpenDpartSecond;

	}

	/**
	 * 获取xy库中使用的的物料条码
	 * 
	 * @param param
	 * @return
	 */
	private DataTable getAdsLpn(final DataRow param) {

		DataRow queryData = DataRowImpl.create();

		List<Integer> mtrlSpclsList = new ArrayList<Integer>(16);
		// 2＝正常物料
		mtrlSpclsList.add(2);
		// 3＝保税物料
		mtrlSpclsList.add(3);
		// Material kinds 2 and 3 match the filter in getAdsMo.
		queryData.setObject("mtrl_spcls", mtrlSpclsList);
		queryData.setObject("org_code", param.getObject("org_code"));
		queryData.setObject("mo_code", param.getObject("mo_code"));

		// 最近90天入库包装
		queryData.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 90));
		// 9＝拣货(使用)
		queryData.setObject("sp_stat", 9);

		// max(mn_inc) over() spans all joined rows, so only the most recently issued package
		// survives, and only if its stock state is 9; an older package still in state 9 is not
		// returned.
		String adsMoSql = " select org_code,lpn_id,mtrl_code,mtrl_spcl,sp_stat,lpn \n" + " from ( \n" + "   select a.org_code,a.lpn_id,a.mtrl_code,b.mtrl_spcl,c.sp_stat,c.lpn,mn_inc,max(mn_inc) over() mn_inc_max\n"
				+ "   from bs_mn_lpn a \n"
				+ "   inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and b.mtrl_spcl in (:mtrl_spcls)\n"
				+ "   inner join bs_lpn_stock c on a.lpn_id=c.lpn_id\n" + "   where a.org_code=:org_code\n" + "   and a.mn_code=:mo_code\n"
				+ "   and a.mn_out_date>=:date1 /*取90天内*/ \n" + " ) x\n" + " where mn_inc=mn_inc_max and sp_stat = :sp_stat \n";

		return masterDaoHelper.select(adsMoSql, queryData);
	}

	/**
	 * 获取包装第一次开包时间
	 * 
	 * @param param
	 * @return
	 */
	private DataRow getLpnIdOpenTiem(final DataRow param) {
		// Only lpn_id is copied from the package row.
		DataRow queryData = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(queryData, param, new String[] { "lpn_id" });

		// 包装状态 5=包装拆包
		queryData.setObject("sr_stat", 5);

		// An aggregate with no GROUP BY returns one row even when nothing matches, with sr_date
		// null, which is why the caller also tests the column.
		String sql = " select min(sr_date) sr_date from mes_sruse where lpn_id=:lpn_id and sr_stat = :sr_stat \n";

		return masterDaoHelper.selectOne(sql, queryData);

	}

	/**
	 * 初始化工单工序
	 * 
	 * @param adsMoTable 工单表
	 * @param phaseMap 工序信息
	 */
	private void phaseInit(final DataTable adsMoTable, Map<String, Integer> phaseMap) {

		// Looks up the flag once per distinct org and phase pair; repeated pairs across orders
		// reuse the cached value.
		adsMoTable.forEach(adsScan -> {
			String orgCode = adsScan.getString("org_code");
			String phaseCode = adsScan.getString("phase_code");

			StringBuilder phaseKey = new StringBuilder(orgCode).append(phaseCode);

			String key = phaseKey.toString();
			// 已初始化
			if (phaseMap.containsKey(key)) {
				return;
			}

			// 是否允许使用异常发放(0不允许，1允许)
			Integer phaseFlag = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0071", true);

			phaseMap.put(key, phaseFlag);

		});

	}

	/**
	 * 获取需够的异常行
	 * 
	 * @param param
	 * @return
	 */
	private DataTable getAdsExce(final DataRow param) {
		// Returns the unresolved exception rows with this exception code for the organization and
		// the listed orders.
		DataRow queryData = DataRowImpl.create();
		queryData.setObject("org_code", param.getObject("org_code"));
		queryData.setObject("mo_codes", param.getObject("mo_codes"));
		queryData.setObject("exce_code", this.getExceCode());
		// 未处理
		queryData.setObject("exce_hand_stat", 0);

		String adsMoSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n"
				+ " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n"
				+ " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n" + " from bs_exce_handle a\n"
				+ " where a.org_code=:org_code and a.exce_code=:exce_code \n" + " and a.exce_hand_stat = :exce_hand_stat and a.doc_code in(:mo_codes)";
		return masterDaoHelper.select(adsMoSql, queryData);
	}

	/**
	 * 查询工单
	 */
	private DataTable getAdsMo(final DataRow params) {
		// Selects orders in state 2 or 3 that have at least one material of kind 2 or 3; the
		// 100-row limit means orders beyond it are not checked in this run.
		DataRow queryData = DataRowImpl.create();
		// 2=推迟,3=激活
		List<Integer> moStatList = new ArrayList<Integer>(16);
		moStatList.add(2);
		moStatList.add(3);

		queryData.setString("org_code", params.getString("org_code"));
		queryData.setObject("mo_stats", moStatList);
		// 2印刷工序
		queryData.setObject("phase_type", 2);

		List<Integer> mtrlSpclsList = new ArrayList<Integer>(16);
		// 2＝正常物料
		mtrlSpclsList.add(2);
		// 3＝保税物料
		mtrlSpclsList.add(3);
		queryData.setObject("mtrl_spcls", mtrlSpclsList);
		// 未锁定
		queryData.setObject("is_tf_lock", "n");

		String adsMoSql = "select a.org_code,a.mo_code,a.phase_code from bs_mo a \n" + " inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n"
				+ "where a.org_code=:org_code \n" + " and a.is_tf_lock=:is_tf_lock \n" + " and a.mo_stat in(:mo_stats)\n" + " and c.phase_type = :phase_type \n"
				+ " and exists(select 1 from bs_mo_mtrlloc x ,bs_mtrl y where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code and y.mtrl_spcl in (:mtrl_spcls)"
				+ " and a.org_code=x.org_code and a.mo_code=x.mo_code)";
		return masterDaoHelper.selectTop(adsMoSql, queryData, 100);
	}

	/**
	 * 获取异常描述
	 * 
	 * @param e
	 * @return
	 */
	private String getExceStr(Exception e) {
		// Appends the first stack frame containing ".ims.common."; if the text so far lacks
		// ".wms.", it also appends the first frame containing ".wms.", and returns an empty string
		// when neither is found.
		StringBuilder errMsg = new StringBuilder();
		for (int i = 0; i < e.getStackTrace().length; i++) {
			String stackTraceStr = e.getStackTrace()[i].toString();
			if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".ims.common.")) {
				errMsg.append("[").append(stackTraceStr).append("]");
				break;
			}
		}

		// 未匹配到(.wms.) 时再查找
		if (!errMsg.toString().contains(".wms.")) {
			for (int i = 0; i < e.getStackTrace().length; i++) {
				String stackTraceStr = e.getStackTrace()[i].toString();
				if (StringUtils.isNotBlank(stackTraceStr) && stackTraceStr.contains(".wms.")) {
					errMsg.append("[").append(stackTraceStr).append("]");
					break;
				}
			}
		}

		return errMsg.toString();
	}

}
