/*
 * Handles a Fuji feeder-usage report whose request body carries a JSON extendData string with
 * line, machine, module and a list of per-slot pickup and error counts. process checks line and
 * machine against codes already resolved on extendRow, loads the device positions, the
 * in-production work order and its material loading rows once, and caches them on extendRow. Each
 * slot entry then runs in its own master transaction through excuteCutQtySingle. Slots with no
 * loading record park their counts in smt_iot_mtrlld, and sumSmtIotMtrlLdQty folds parked counts
 * back in once loading exists. Any failed slot makes process throw a summary after every entry has
 * been tried.
 */
package com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.processor;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceCutForeachDsService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceDevCutQtyService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.SmtDevDepthDockCommonService;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.core.DevDepthDockProcessorParam;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.AbstractFujiDockProcessor;
import com.renvevex.ims.common.service.smt.devdepthdockmanage.fuji.FujiCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FujiFeederUsageProcessorImpl extends AbstractFujiDockProcessor {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private SmtDevDepthDockCommonService smtDevDepthDockCommonService;
	private SmtInternalService smtInternalService;
	private SmtProduceDevCutQtyService smtProduceDevCutQtyService;
	private FujiCommonService fujiCommonService;
	private SmtProduceCutForeachDsService smtProduceCutForeachDsService;
	private SmtServiceIntercept smtServiceIntercept;

	/**
	 * All collaborators are resolved once from the bean context, so one instance serves every call
	 * without further lookups.
	 */
	public FujiFeederUsageProcessorImpl(AppBeanContext appBeanContext) {
		super(appBeanContext);
		smtDevDepthDockCommonService = appBeanContext.getBean(SmtDevDepthDockCommonService.class);
		smtInternalService = appBeanContext.getBean(SmtInternalService.class);
		smtProduceDevCutQtyService = appBeanContext.getBean(SmtProduceDevCutQtyService.class);
		fujiCommonService = appBeanContext.getBean(FujiCommonService.class);
		smtProduceCutForeachDsService = appBeanContext.getBean(SmtProduceCutForeachDsService.class);
		smtServiceIntercept = appBeanContext.getBean(SmtServiceIntercept.class);
	}

	@Override
	public String getProcApiName() {
		return "FEEDERUSAGE";
	}

	@Override
	public void process(DevDepthDockProcessorParam x) throws Exception {
		DataRow updateIdataRow = x.getUpdateIdataRow();
		Map<String, Object> requestData = x.getRequestData();
		DataRow extendRow = x.getExtendRow();

		if (logger.isDebugEnabled()) {
			logger.debug("FujiFeederUsageProcessorImpl.process begin");
			logger.debug("invoke method:[FujiFeederUsageProcessorImpl.process()],params:[{}]",
					CoreUtils.objectToJson(requestData));
		}
		// extendData arrives as a JSON string inside body, so it is parsed into a map before any
		// field is read.
		Map<String, Object> reqBody = CurrencyMapUtils.getObject(requestData, "body", Map.class);
		String extendDataStr = CurrencyMapUtils.getString(reqBody, "extendData");
		Map<String, Object> extendData = CoreUtils.jsonToObject(extendDataStr, Map.class);

		// 拆分reqBody里面的extendData, feederUsageInfos
		List<Map<String, Object>> dsPuList = CurrencyMapUtils.getObject(extendData, "feederUsageInfos", List.class);
		// An absent or empty feederUsageInfos list is rejected before any lookup or write happens.
		if (dsPuList == null || dsPuList.size() == 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("feederUsageInfos is Empty, logic end!");
			}
			throw new BusinessException(messageHelper.get("bs.msg.2473"));
		}

		// 1、smt_iot表里IOT_ID
		String moduleNo = CurrencyMapUtils.getString(extendData, "moduleNo");
		// The id comes from the top-level request, not from body; it is kept on extendRow so
		// parked smt_iot_mtrlld rows can record it.
		String iotId = CurrencyMapUtils.getString(requestData, "id");
		extendRow.setString("iot_id", iotId);

		// 2、校验线体及对应的逻辑产线
		// lineName 即 lineCode
		if (extendData.get("lineName") == null) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
					new Object[] { messageHelper.get("column.line_code") }));
		}
		if (extendRow.notExistsOrIsEmpty("pl_code")) {
			throw new BusinessException(messageHelper.getAsFormat("smt.msg.1451",
					new Object[] { CurrencyMapUtils.getString(extendData, "lineName") }));
		}
		String lineCode = CurrencyMapUtils.getString(extendData, "lineName");

		// 3、校验机台及对应的设备
		// machineName 即 MachineCode
		if (extendData.get("machineName") == null) {
			throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null",
					new Object[] { messageHelper.get("column.machine_code") }));
		}
		if (extendRow.notExistsOrIsEmpty("dev_code")) {
			String msg = messageHelper.getAsFormat("smt.msg.1452",
					new Object[] { lineCode, CurrencyMapUtils.getString(extendData, "machineName") });
			throw new BusinessException(msg);
		}

		// 4、获取Smt机器机位信息
		DataRow posParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(posParam, extendRow, new String[] { "org_code", "dev_code" });
		DataTable dmdPosDatatable = smtDevDepthDockCommonService.queryBsDevMdPosByDev(posParam);
		// The position table is cached on extendRow so each per-slot call filters it in memory
		// instead of querying once per slot.
		extendRow.setObject("dmd_pos_datatable", dmdPosDatatable);

		// 5、取当前在产工单号
		DataRow moParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(moParam, extendRow, new String[] { "org_code", "pl_code" });
		// The work order is found by org_code and pl_code, and its mo_code keys the loading table,
		// the parked rows and the updateIdataRow result.
		String moCode = smtDevDepthDockCommonService.getInProduceMoCode(moParam);
		extendRow.setString("mo_code", moCode);

		// 查询SmtMoMtrlLd
		DataTable dsMtrlLd = smtDevDepthDockCommonService.queryMoMtrlLdTable(extendRow.getString("org_code"), moCode);
		extendRow.setObject("ds_mtrl_ld", dsMtrlLd);

		// 6、devTime优先取上报时间，无法解析时取服务器时间
		Date devTime = masterDaoHelper.getServerDateTime();
		if (extendData.get("time") != null) {
			SimpleDateFormat sd = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				devTime = sd.parse(CurrencyMapUtils.getString(extendData, "time"));
			} catch (Exception e) {
			}
		}
		extendRow.setObject("dev_time", devTime);

		// 10、循环处理
		int totalCount = dsPuList.size();
		int okNum = 0;
		int ngNum = 0;
		StringBuilder errMsg = new StringBuilder();
		for (Map<String, Object> dsPu : dsPuList) {
			try {
				// Each slot runs in its own transaction, so a failing slot rolls back only its own
				// writes while the loop carries on with the next entry.
				checkHelper.doMasterTransactionWrapper(() -> {
					DataRow singleParam = DataRowImpl.create();
					singleParam.setString("module_no", moduleNo);
					singleParam.setString("slot_no", CurrencyMapUtils.getString(dsPu, "slotNo"));
					singleParam.setString("line_code", CurrencyMapUtils.getString(extendData, "lineName"));
					singleParam.setString("machine_code", CurrencyMapUtils.getString(extendData, "machineName"));
					// pickupCount becomes ak_qty and errorFeeder becomes al_qty, the two
					// quantities consumed downstream.
					singleParam.setObject("ak_qty", CurrencyMapUtils.getNumeric(dsPu, "pickupCount"));
					singleParam.setObject("al_qty", CurrencyMapUtils.getNumeric(dsPu, "errorFeeder"));
					excuteCutQtySingle(singleParam, extendRow);
				});
				// okNum grows only when the transactional wrapper returns without throwing.
				okNum++;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				ngNum++;
				// Every failure is counted, but only the first three messages are appended, each
				// on its own line.
				if (ngNum <= 3) {
					if (errMsg.length() > 0) {
						errMsg.append("\n");
					}
					errMsg.append(ex.getMessage());
					smtDevDepthDockCommonService.appendExceptionImportLine(ex, errMsg);
				}
			}
		}
		
		// org_code and mo_code are copied before the error check, so updateIdataRow carries them
		// even when the call then throws.
		if (extendRow.existsAndNotEmpty("org_code")) {
			updateIdataRow.setString("org_code", extendRow.getString("org_code"));
		}
		if (extendRow.existsAndNotEmpty("mo_code")) {
			updateIdataRow.setString("mo_code", extendRow.getString("mo_code"));
		}

		String message = "";
		if (ngNum == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[] { totalCount, okNum, ngNum });
		} else {
			// With 5 entries of which 2 fail, the arguments are 5, 3, 2; the text plus the
			// collected errors goes to err_info and is thrown.
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",new Object[] { totalCount, okNum, ngNum }) + "\n" + errMsg;
			updateIdataRow.setObject("err_info", message);
			throw new BusinessException(message);
		}
	}

	/**
	 * Resolves the reported module and slot to a position, then either parks the counts or records
	 * and consumes them against the loading rows of that position.
	 */
	private void excuteCutQtySingle(DataRow singleParam, DataRow extendRow) {
		String moduleNo = singleParam.getString("module_no");
		String slotNo = singleParam.getString("slot_no");
		BigDecimal origAkQty = singleParam.getNumeric("ak_qty");
		BigDecimal origAlQty = singleParam.getNumeric("al_qty");
		String orgCode = extendRow.getString("org_code");
		DataTable dmdPosDataTable = extendRow.getObject("dmd_pos_datatable", DataTable.class);
		DataTable dsMtrlLd = extendRow.getObject("ds_mtrl_ld", DataTable.class);

		// 6、根据机台模组槽位号和dmd_pos_datatable获取子机位+机位
		Optional<DataRowImpl> curPosRowOpt = dmdPosDataTable.stream().filter((DataRowImpl e) -> {
			return moduleNo.equals(e.getString("module_no")) && slotNo.equals(e.getString("slot_no"));
		}).findFirst();
		// An unknown module and slot pair throws, which fails only this slot's transaction.
		if (!curPosRowOpt.isPresent()) {
			String colMsg = checkHelper.getColumnNameAndValue(singleParam, new String[] { "line_code", "machine_code", "module_no", "slot_no" });
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.2474", new Object[] { colMsg }));
		}
		DataRowImpl curPosRow = curPosRowOpt.get();

		// 7、判断是否DsMtrlLd
		String subCode = curPosRow.getString("sub_code");
		String posCode = curPosRow.getString("pos_code");
		// Loading rows for the same sub_code and pos_code are sorted by ascending ld_inc, so
		// consumption starts with the lowest ld_inc.
		List<DataRowImpl> mtrlLdFeederPos = dsMtrlLd.stream()
			.filter((DataRowImpl e) -> {
				return subCode.equals(e.getString("sub_code")) && posCode.equals(e.getString("pos_code"));
			})
			.sorted(Comparator.comparing((DataRowImpl o) -> { return o.getLong("ld_inc"); }))
			.collect(Collectors.toList());
		// Without a loading record the raw reported counts go to smt_iot_mtrlld and nothing is
		// consumed yet.
		if (mtrlLdFeederPos == null || mtrlLdFeederPos.size() == 0) {
			// 无上料记录时暂存用量到smt_iot_mtrlld
			insertSmtIotMtrlLd(singleParam, extendRow, curPosRow);
			return;
		}

		// 补充新增一条UsageInfo数据到smt_mo_muinfo
		DataRow smtMoMuinfoParams = DataRowImpl.create();
		smtMoMuinfoParams.setObject("suck_qty", origAkQty);
		smtMoMuinfoParams.setObject("loss_qty", origAlQty);
		smtMoMuinfoParams.setObject("dev_time", extendRow.getDate("dev_time"));
		// The reported counts, as they were before any parked counts are added, are recorded
		// against the first loading row after sorting.
		smtDevDepthDockCommonService.insertSmtMoMuinfo(smtMoMuinfoParams, mtrlLdFeederPos.get(0));

		// 10、将smt_iot_mtrlld中暂存的用量累加到AK_QTY和AL_QTY变量
		singleParam.setObject("mtrl_ld_feeder_pos", mtrlLdFeederPos);
		sumSmtIotMtrlLdQty(singleParam, extendRow, curPosRow);

		// 11、循环mtrl_ld_feeder_pos数据消料:
		BigDecimal totalSuckQty = BigDecimal.ZERO;
		// These reads come after the sum, so parked counts are included: a report of 100 and 2
		// with parked 30 and 1 gives 130 and 3.
		BigDecimal akQty = singleParam.getNumeric("ak_qty");
		BigDecimal alQty = singleParam.getNumeric("al_qty");
		DataRow beforeParams = DataRowImpl.create();
		beforeParams.setString("org_code", orgCode);
		beforeParams.setObject("mo_code", extendRow.getObject("mo_code"));
		beforeParams.setObject("pl_code", extendRow.getObject("pl_code"));
		beforeParams.setObject("dev_code", extendRow.getObject("dev_code"));
		// Called once per slot; its result supplies the location tables and line row copied into
		// each loading row's parameters.
		DataRow resultParams = smtProduceCutForeachDsService.beforeWriteMesMoWpEtTubetape(beforeParams);

		for (int i = 0; i < mtrlLdFeederPos.size(); i++) {
			DataRow curMtrlLdRow = mtrlLdFeederPos.get(i);
			DataRow dsPosParam = DataRowImpl.create();
			dsPosParam.setObject("ds_pos_row", mtrlLdFeederPos.get(i));
			// last_row is true only for the final element, which already covers a list of size
			// one.
			dsPosParam.setObject("last_row", (mtrlLdFeederPos.size() == 1 || (i == mtrlLdFeederPos.size() - 1)));
			dsPosParam.setObject("org_code", orgCode);
			dsPosParam.setObject("ads_ld", mtrlLdFeederPos.get(i));
			dsPosParam.setObject("aneed_track", "n");
			BsUtils.setColumnCodeAndValueFromRow(dsPosParam, resultParams, new String[] { "ds_loc_table", "bs_mo_mtrlloc_table", "bs_pl_smt_row" });
			DataRow resultRow = null;
			try {
				// The service returns the remaining ak_qty and al_qty and the running
				// total_suck_qty, which carry into the next loading row.
				resultRow = smtProduceCutForeachDsService.foreachDsPosByMtrlLdRows(dsPosParam, akQty, alQty, totalSuckQty);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				// A failing row is logged and skipped, and the quantities from before it pass
				// unchanged to the next row.
				continue;
			}
			akQty = resultRow.getNumeric("ak_qty");
			alQty = resultRow.getNumeric("al_qty");
			totalSuckQty = resultRow.getNumeric("total_suck_qty");
			
			
			boolean notDockTrack = false;
			if (notDockTrack) {

				int posType = curMtrlLdRow.getInt("pos_type");
				DataRow lsParamRow = DataRowImpl.create();
				lsParamRow.setObject("org_code", orgCode);
				lsParamRow.setObject("ld_inc", curMtrlLdRow.getObject("ld_inc"));
				lsParamRow.setObject("global_id", curMtrlLdRow.getObject("global_id"));
				lsParamRow.setObject("suck_qty", resultRow.getNumeric("us_qty"));
				lsParamRow.setObject("loss_qty", resultRow.getNumeric("ls_qty"));

				switch (posType) {
					case 1 :
					case 3 :
						BsUtils.setColumnCodeAndValueFromRow(lsParamRow, resultParams, new String[] { "ds_loc_table", "bs_mo_mtrlloc_table", "bs_pl_smt_row" });
						smtProduceCutForeachDsService.writeMesMoWpEtTubetape(lsParamRow);
						break;
					case 0 :
					case 4 :
						lsParamRow.setObject("loss_qty", BigDecimal.ZERO);
						smtProduceCutForeachDsService.writeMesMoWpEtHandAndPcb(lsParamRow);
						break;
					case 2 :
						lsParamRow.setObject("loss_qty", BigDecimal.ZERO);
						smtProduceCutForeachDsService.writeMesMoWpEtTray(lsParamRow);
						break;
				}
			}

			// An op_type of zero stops consumption for this slot, leaving the later loading rows
			// untouched.
			if (resultRow.exists("op_type")) {
				if (NumberUtils.equal(resultRow.getNumeric("op_type"), BigDecimal.ZERO)) {
					return;
				}
			}
		}
	}

	/**
	 * Folds parked usage for the same org, work order, line, device, sub position and position
	 * into singleParam, records it in smt_mo_muinfo and deletes what it used.
	 */
	private void sumSmtIotMtrlLdQty(DataRow singleParam, DataRow extendRow, DataRow curPosRow) {
		List<DataRowImpl> mtrlLdFeederPos = singleParam.getObject("mtrl_ld_feeder_pos", List.class);
		// 取出当前smt_iot_mtrlld表里当前批次的机台，子机位，机位对应的用量
		String dsIotSql = " select iot_mtrlld_id, sub_code,pos_code,suck_qty,loss_qty,org_code,created_date "
				+ " from smt_iot_mtrlld "
				+ " where  org_code=:aorg_code and mo_code=:amo_code and pl_code=:apl_code and dev_code=:adev_code and sub_code=:sub_code and pos_code=:pos_code";
		DataRow dsIotParam = DataRowImpl.create();
		dsIotParam.setObject("aorg_code", extendRow.getObject("org_code"));
		dsIotParam.setObject("apl_code", extendRow.getObject("pl_code"));
		dsIotParam.setObject("adev_code", extendRow.getObject("dev_code"));
		dsIotParam.setObject("amo_code", extendRow.getObject("mo_code"));
		dsIotParam.setObject("sub_code", curPosRow.getObject("sub_code"));
		dsIotParam.setObject("pos_code", curPosRow.getObject("pos_code"));
		DataTable dsIotTmpTable = masterDaoHelper.select(dsIotSql, dsIotParam);
		if (dsIotTmpTable.isNotEmpty()) {
			// Dosage comes from the first loading row: with dosage 5, parked rows with suck_qty up
			// to 500 take part and larger ones stay in the table.
			BigDecimal dosage = mtrlLdFeederPos.get(0).getNumeric("dosage");
			// 累加AK_QTY和AL_QTY变量
			// 吸料次数不超过上料用量*100的记录才参与累加
			List<DataRowImpl> dsSubQtyList = dsIotTmpTable.stream()
				.filter((DataRowImpl tmpRow) -> {
					return NumberUtils.lessEqual(tmpRow.getNumeric("suck_qty"),
							NumberUtils.multiply(dosage, new BigDecimal(100)));
				}).collect(Collectors.toList());

			// Each included parked row becomes its own smt_mo_muinfo record dated by its
			// created_date, and its counts are added to ak_qty and al_qty.
			dsSubQtyList.forEach((DataRowImpl iotTmpRpw) -> {
				// ak qty al qty转移到smt_mo_muinfo
				DataRow smtMoMuinfoParams = DataRowImpl.create();
				smtMoMuinfoParams.setObject("suck_qty", iotTmpRpw.getNumeric("suck_qty"));
				smtMoMuinfoParams.setObject("loss_qty", iotTmpRpw.getNumeric("loss_qty"));
				smtMoMuinfoParams.setObject("dev_time", iotTmpRpw.getDate("created_date"));
				smtDevDepthDockCommonService.insertSmtMoMuinfo(smtMoMuinfoParams, mtrlLdFeederPos.get(0));
				singleParam.setObject("ak_qty", NumberUtils.add(singleParam.getNumeric("ak_qty"), iotTmpRpw.getNumeric("suck_qty")));
				singleParam.setObject("al_qty", NumberUtils.add(singleParam.getNumeric("al_qty"), iotTmpRpw.getNumeric("loss_qty")));
			});

			// 删除已累加的用量数据
			dsSubQtyList.forEach(deletTmpRow -> {
				DataRow deleteRow = DataRowImpl.create();
				deleteRow.setObject("old_org_code", deletTmpRow.getObject("org_code"));
				deleteRow.setObject("old_iot_mtrlld_id", deletTmpRow.getObject("iot_mtrlld_id"));
				masterDaoHelper.deleteTable("smt_iot_mtrlld", deleteRow);
			});
		}
	}

	/**
	 * Parks the raw counts of a slot that has no loading record under a fresh id, keyed like the
	 * query in sumSmtIotMtrlLdQty so a later report can pick them up.
	 */
	private void insertSmtIotMtrlLd(DataRow singleParam, DataRow extendRow, DataRow curPosRow) {
		DataRow addSmtMoMuinfoTmpRow = DataRowImpl.create();
		addSmtMoMuinfoTmpRow.setObject("iot_mtrlld_id", uuidHelper.next());
		addSmtMoMuinfoTmpRow.setObject("org_code", extendRow.getObject("org_code"));
		addSmtMoMuinfoTmpRow.setObject("iot_id", extendRow.getObject("iot_id"));
		addSmtMoMuinfoTmpRow.setObject("mo_code", extendRow.getObject("mo_code"));
		addSmtMoMuinfoTmpRow.setObject("pl_code", extendRow.getObject("pl_code"));
		addSmtMoMuinfoTmpRow.setObject("dev_code", extendRow.getObject("dev_code"));
		addSmtMoMuinfoTmpRow.setObject("sub_code", curPosRow.getObject("sub_code"));
		addSmtMoMuinfoTmpRow.setObject("pos_code", curPosRow.getObject("pos_code"));
		addSmtMoMuinfoTmpRow.setObject("suck_qty", singleParam.getObject("ak_qty"));
		addSmtMoMuinfoTmpRow.setObject("loss_qty", singleParam.getObject("al_qty"));
		masterDaoHelper.insertTable("smt_iot_mtrlld", addSmtMoMuinfoTmpRow);
	}

	@Override
	public DataRow refreshSmtIdata(DataRow smtIdataRow) {
		return smtIdataRow;
	}

	@Override
	public DataRow getRespMsg(DevDepthDockProcessorParam x) {
		Map<String, Object> requestData = x.getRequestData();
		DataRow responseData = x.getResponseData();
		responseData.setString("id", CurrencyMapUtils.getString(requestData, "id"));
		responseData.setString("type", CurrencyMapUtils.getString(requestData, "type"));
		responseData.setString("orgCode", CurrencyMapUtils.getString(requestData, "orgCode"));
		responseData.setString("deviceType", CurrencyMapUtils.getString(requestData, "deviceType"));
		responseData.setString("iotDevCode", CurrencyMapUtils.getString(requestData, "iotDevCode"));
		responseData.setDate("time", CurrencyMapUtils.getDate(requestData, "time"));
		// finalResult is the same object as responseData, so any change the hook makes shows up in
		// the returned row.
		DataRow finalResult = responseData;
		checkHelper.checkCustomInterfaceCall(() -> {
			smtServiceIntercept.smtDevDepthDockAfterForApi(3, x, finalResult);
		});
		return responseData;
	}

}
