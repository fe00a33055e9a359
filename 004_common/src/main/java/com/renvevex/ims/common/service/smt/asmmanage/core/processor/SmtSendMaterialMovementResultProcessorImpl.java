/*
 * Handles the SendMaterialMovementResult request, which reports material moves on a placement
 * line, one row at a time. Load rows with ActionType 1, 2 or 7 are checked by the external-control
 * processor and then sent to tray feeding, first feeding or splicing. Feeder binding happens
 * before first feeding and splicing. ActionType 4 marks a reel used up, and ActionType 3 from an
 * allowed source takes it offline. Per-row failures are counted, and any failure turns the whole
 * call into an exception carrying a summary. getAsmResponseMsg then turns the outcome into a
 * ReturnResultForm and runs the response intercept.
 */
package com.renvevex.ims.common.service.smt.asmmanage.core.processor;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.asmmanage.AsmConstants;
import com.renvevex.ims.common.service.smt.asmmanage.core.AbstractSmtAsmProcessor;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmException;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmProcessorParam;
import com.renvevex.ims.common.service.smt.asmmanage.core.SmtAsmResponseMsg;
import com.renvevex.ims.common.service.smt.asmmanage.form.AsmBaseResponseMap;
import com.renvevex.ims.common.service.smt.asmmanage.form.ReturnResultForm;
import com.renvevex.ims.common.service.smt.asmmanage.service.SmtAsmCommonService;
import com.renvevex.ims.common.service.smt.cutqtymanage.service.SmtProduceDevCutQtyService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.common.service.smt.materialmanage.SmtMaterialCommonService;
import com.renvevex.ims.common.service.smt.othermanage.SmtOtherManageCommonService;
import com.renvevex.ims.common.util.SmtServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 物料移动结果
 *
 */
public class SmtSendMaterialMovementResultProcessorImpl extends AbstractSmtAsmProcessor {
	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private SmtAsmCommonService smtAsmCommonService;
	@Autowired
	protected FormatHelper formatHelper;
	@Autowired
	protected BsService bsServie;
	/**
	 * Its validDsLpn checks each load row and returns the ds_lpn row plus mo_code, dev_code,
	 * sub_code and pos_code, which every load path below reads.
	 */
	@Autowired
	private SmtMaterialExternalControlProcessorImpl smtMaterialExternalControlProcessor;
	@Autowired
	private SmtMaterialCommonService smtMaterialCommonService;
	@Autowired
	private SmtProduceDevCutQtyService smtProduceDevCutQtyService;
	@Autowired
	private MesLpnOfflineService mesLpnOfflineService;
	@Autowired
	private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
	@Autowired
	private SmtOtherManageCommonService smtOtherManageCommonService;
	@Autowired
	private SmtEquipCommonService smtEquipCommonService;
	@Autowired
	private ColumnMapHelper columnMapHelper;
	@Autowired
	private BsPhasePrmService bsPhasePrmService;
	@Autowired
	private SmtServiceIntercept smtServiceIntercept;

	@Override
	public String getProcApiName() {
		// The request API name this processor is matched to.
		return "SendMaterialMovementResult";
	}

	@Override
	public void process(SmtAsmProcessorParam x) {
		// 入参
		Map<String, Object> requestMap = x.getAsmRequestMap();
		if (logger.isDebugEnabled()) {
			logger.debug("SmtSendMaterialMovementResultProcessor.process begin");
			logger.debug("invoke method:[SmtSendMaterialMovementResultProcessor.process()],params:[{}]", CoreUtils.objectToJson(requestMap));
		}

		// 返回
		AsmBaseResponseMap responseMap = x.getAsmResponseMap();
		// This detail map is put into the response before any checks, so it is present even when
		// the request fails.
		Map<String, Object> responseDataDetail = new HashMap<>(16);
		responseMap.put("ResponseDataDetail", responseDataDetail);
		// Starts as "2" and is set to "0" only after every row succeeds.
		responseDataDetail.put("ReturnResultType", "2");

		// 入参检查
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> dsMaterial = (List<Map<String, Object>>) requestMap.get("MaterialMovementResult_Request");
		// A missing or empty request list is rejected before any row is touched.
		if (dsMaterial == null || dsMaterial.size() == 0) {
			String errMsg = messageHelper.get("common.not.data.operator");
			throw new SmtAsmException(AsmConstants.AsmMsgCode.NOT_DATA_OPERATION, errMsg);
		}
		// totalCount counts every request row, including rows skipped later, so totalCount can
		// exceed okNum plus ngNum.
		int totalCount = dsMaterial.size();
		int okNum = 0;
		int ngNum = 0;
		StringBuilder errMsgSb = new StringBuilder();

		// 逐行处理
		for (Map<String, Object> rsMetarial : dsMaterial) {
			// 入参
			String puid = (String) rsMetarial.get("Puid");
			String batchId = (String) rsMetarial.get("BatchId");
			String pl = (String) rsMetarial.get("LineName");
			String dev = (String) rsMetarial.get("MachineName");
			String setupMode = (String) rsMetarial.get("SetupMode");
			String subCode = (String) rsMetarial.get("Location");
			String actionType = (String) rsMetarial.get("ActionType");
			String actionSource = (String) rsMetarial.get("ActionSource");

			// smt_lpn获取lpn码
			String lpn = smtAsmCommonService.asmGetLpn(puid, batchId);
			// The lpn is stored on the row before the skip check, so the first row always carries
			// "lpn" for the success response.
			rsMetarial.put("lpn", lpn);

			// ActionType为1且SetupMode为2时不处理
			if ("1".equals(actionType) && "2".equals(setupMode)) {
				continue;
			}

			// 获取pl/dev信息
			DataRow sysPlRow = smtAsmCommonService.asmGetPl(pl);
			// These lookups, the lpn stock lookup and addOrEditSmtLpnStat run outside the try
			// block. An exception there leaves the loop and fails the whole request at once,
			// without the ok/failed summary.
			DataRow sysPlDevRow = smtAsmCommonService.asmGetDev(pl, dev);

			// 获取pos编码
			DataRow posParams = DataRowImpl.create();
			posParams.setString("location", (String) rsMetarial.get("Location"));
			posParams.setString("tower", (String) rsMetarial.get("Tower"));
			posParams.setString("track", (String) rsMetarial.get("Track"));
			posParams.setString("division", (String) rsMetarial.get("Division"));
			posParams.setString("level", (String) rsMetarial.get("Level"));
			// Builds the position code from the five layout fields of the row.
			String posCode = smtAsmCommonService.asmGetPosCode(posParams);

			// 通用信息
			DataRow extParams = DataRowImpl.create();
			extParams.setString("org_code", sysPlRow.getString("org_code"));
			extParams.setString("pl_code", sysPlRow.getString("pl_code"));
			extParams.setString("pos_code", posCode);
			extParams.setString("feeder_code", (String) rsMetarial.get("FeederId"));
			extParams.setString("sub_code", subCode);
			// extParams carries the line and position context shared by the binding, use-up and
			// first-feeding helpers. It is rebuilt for each row.
			extParams.setString("dev_code", sysPlDevRow.getString("dev_code"));

			// 根据lpn查询lpn信息
			DataRow p = DataRowImpl.create();
			p.setString("lpn", lpn);
			p.setString("org_code", sysPlRow.getString("org_code"));
			DataRow lpnStockRow = smtAsmCommonService.getLpnStockByLpn(p);
			if (lpnStockRow == null) {
				String errMsg = checkHelper.getColumnUndefinedMsg(p, new String[] { "lpn" });
				throw new SmtAsmException(AsmConstants.AsmMsgCode.LPN_UNDIFINE, errMsg);
			}

			// The lpn status is recorded for every row that gets this far, before the action is
			// dispatched. A later failure in the try block does not undo it here.
			smtAsmCommonService.addOrEditSmtLpnStat(rsMetarial, lpnStockRow, extParams);

			try {
				// 上料
				List<String> actionTypeList = Arrays.asList("1", "2", "7");
				// 脱料来源
				List<String> offlineActionSourceList = Arrays.asList("1", "2", "8");

				// 处理业务逻辑
				if (actionTypeList.contains(actionType)) {
					// The row passed to validation is forced to SetupMode "1", and is_check_ld
					// asks validDsLpn to check the reel against the work order.
					rsMetarial.put("SetupMode", "1");
					rsMetarial.put("is_check_ld", "y"); // 校验加工单物料
					DataRow validLpnRet = smtMaterialExternalControlProcessor.validDsLpn(rsMetarial);
					// 已锁定
					DataRow dsLpn = validLpnRet.getObject("ds_lpn", DataRow.class);
					// This continue is inside the try block, so it skips okNum++. A locked reel is
					// counted neither as ok nor as failed.
					if (dsLpn.getInt("lpn_mp_stat") == 2) {
						continue;
					}

					// Stores the reel's remaining quantity in extParams, where
					// invokeWholeLpnBorrow and invokeTranMtrlQd read it as the quantity to move.
					extParams.setObject("qty", dsLpn.getObject("remain_qty")); // 可用数量

					// 设置返回
					DataRow updateIdataRow = x.getUpdateIdataRow();
					// Only non-empty values overwrite the shared update row, so an earlier row's
					// org_code or mo_code stays when the current row lacks one.
					if (dsLpn.existsAndNotEmpty("org_code")) {
						updateIdataRow.setString("org_code", dsLpn.getString("org_code"));
					}
					if (validLpnRet.existsAndNotEmpty("mo_code")) {
						updateIdataRow.setString("mo_code", validLpnRet.getString("mo_code"));
					}

					// Integer.valueOf throws on a non-numeric tower. Because this is inside the
					// try block, that row is counted as failed.
					String tower = (String) rsMetarial.get("Tower");
					// 物料料盘
					if (StringUtils.isNotBlank(tower) && Integer.valueOf(tower) > 0) {
						// A positive tower number means a tray. Any other value takes the
						// feeder-rack path below.
						invokeTrayFeeding(validLpnRet, sysPlRow);
					} else {
						// 料架，处理料架物料绑定、续接
						// 料架绑定,已绑定其它料架时先解绑再绑定
						dealFeederBind(validLpnRet, extParams);

						// 当前加工单站点扫描记录
						DataRow moSubScanParam = DataRowImpl.create();
						moSubScanParam.setString("org_code", dsLpn.getString("org_code"));
						moSubScanParam.setString("mo_code", validLpnRet.getString("mo_code"));
						moSubScanParam.setString("dev_code", validLpnRet.getString("dev_code"));
						moSubScanParam.setString("sub_code", validLpnRet.getString("sub_code"));
						// The scan record is looked up by org, work order, device and station.
						DataRow moSubScanDb = checkHelper.checkData("mes_mo_sub_scan", moSubScanParam, 0);

						// 存在且未生产扫描,则首次上料逻辑；否则转入续接逻辑
						if (moSubScanDb != null && (moSubScanDb == null || !"y".equals(moSubScanDb.getString("is_prod_scan")))) {
							invokeFirstFeeding(validLpnRet, sysPlRow, extParams);
						} else {
							invokeMtrlFillUp(validLpnRet, sysPlRow, extParams);
						}
					}

					// 用完
				} else if ("4".equals(actionType)) {
					// Use-up works on the stock row, not on a validated ds_lpn, so it skips
					// validDsLpn entirely.
					invokeUseUp(lpnStockRow, extParams);

					// 脱料
				} else if ("3".equals(actionType) && offlineActionSourceList.contains(actionSource)) {
					// Offline is taken only for action sources 1, 2 or 8. ActionType 3 from any
					// other source falls through to the invalid-action error.
					invokeMtrlOffline(lpnStockRow, null);
				} else {
					String errMsg = messageHelper.getAsFormat("smt.msg.0458", actionType);
					// Thrown inside the try block, so an unknown action type counts as a failed
					// row and processing continues with the next row.
					throw new SmtAsmException(AsmConstants.AsmMsgCode.INVALID_ACTION_TYPE, errMsg);
				}

				okNum++;
			} catch (Exception ex) {
				// Any exception from a row's action is logged and counted, and the loop goes on
				// with the next row.
				this.logger.error(ex.getMessage(), ex);
				ngNum++;
				// Only the first three failures are kept in the message. For example, five
				// failures give ngNum 5 but list three messages, each with any extra line text
				// added by appendExceptionImportLine.
				if (ngNum <= 3) {
					if (errMsgSb.length() > 0) {
						errMsgSb.append("\n");
					}
					errMsgSb.append(ex.getMessage());
					super.appendExceptionImportLine(ex, errMsgSb);
				}
			}
		}

		// 错误处理
		if (StringUtils.isNotBlank(errMsgSb) || ngNum > 0) {
			// Example: 5 rows, one skipped by mode, one locked, one failed and two done give a
			// summary of total 5, ok 2, failed 1, followed by the kept messages.
			String message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsgSb;
			throw new SmtAsmException(AsmConstants.AsmMsgCode.UNKNOW_ERROR, message);
		} else {
			// 返回第一条的Puid信息
			responseDataDetail.put("ReturnResultType", "0");
			// Puid is read from the "lpn" stored on the first request row, even if that row was
			// skipped.
			responseDataDetail.put("Puid", dsMaterial.get(0).get("lpn"));
			responseDataDetail.put("ComponentName", dsMaterial.get(0).get("ComponentName"));
		}
	}

	/**
	 * 根据下一步调用对应接口
	 * 
	 * @param validLpnRet
	 * @param extParams
	 */
	@Deprecated
	private void invokeInterfaceByNextStep(DataRow validLpnRet, DataRow extParams) {
		// When there is no next_step, the method does nothing.
		if (validLpnRet.notExistsOrIsEmpty("next_step")) {
			return;
		}

		// 根据next_step调用对应的方法
		String nextStep = validLpnRet.getString("next_step");
		// Each known next_step value maps to one helper. Any other value is ignored without an
		// error.
		if ("input_qty_to_qd".equals(nextStep)) {
			invokeTranMtrlQd(validLpnRet, extParams);
		} else if ("scan_feeder_code".equals(nextStep)) {
			invokeFeederBind(validLpnRet, extParams);
		} else if ("input_qty_to_whole_borrow".equals(nextStep)) {
			invokeWholeLpnBorrow(validLpnRet, extParams);
		}
	}

	/**
	 * Binds only when the row carries a feeder code. A position with no binding gets a fresh bind,
	 * and one bound to a different feeder is unbound and rebound. A position bound to the same
	 * feeder, or a binding row with an empty feeder_code, is left as is.
	 */
	private void dealFeederBind(DataRow validLpnRet, DataRow extParams) {
		if (extParams.existsAndNotEmpty("feeder_code")) {
			DataRow qryBindParam = DataRowImpl.create();
			// The binding lookup is keyed by org, device, station and position from extParams,
			// plus the validated work order.
			BsUtils.setColumnCodeAndValueFromRow(qryBindParam, extParams, new String[] { "org_code", "dev_code", "sub_code", "pos_code" });
			qryBindParam.setString("mo_code", validLpnRet.getString("mo_code"));
			DataRow bindFeederRow = smtAsmCommonService.getBindingFeederByDevPos(qryBindParam);
			if (bindFeederRow == null) {
				invokeFeederBind(validLpnRet, extParams);
			} else if (bindFeederRow != null && bindFeederRow.existsAndNotEmpty("feeder_code")) {
				String curBindFeeder = bindFeederRow.getString("feeder_code"); // 数据库里面的
				String feederCodeNoSuffix = extParams.getString("feeder_code");// 不带后缀,前台带过来的
				if (!curBindFeeder.equals(feederCodeNoSuffix)) { // 已绑定其它料架
					// 解绑
					DataRow dataRow = DataRowImpl.create();
					dataRow.setObject("aorg_code", extParams.getObject("org_code"));
					dataRow.setObject("afeeder_code", curBindFeeder);
					// The old feeder is unbound by its code before the new bind, so the position
					// never holds two feeders.
					smtEquipCommonService.smtFeederUnBindById(dataRow);
					// 解绑后重新绑定
					invokeFeederBind(validLpnRet, extParams);
				}
			}
		}
	}

	/**
	 * Runs in two steps with one reused row: validate that the borrow source has enough quantity,
	 * then clear the row and save the whole-reel borrow. A validation exception stops the save.
	 */
	private void invokeWholeLpnBorrow(DataRow validLpnRet, DataRow extParams) {
		DataRow dsLpn = validLpnRet.getObject("ds_lpn", DataRow.class);

		// 借用主数据量是否足够
		DataRow wholeBorrowParam = DataRowImpl.create();
		wholeBorrowParam.setObject("org_code", extParams.getObject("org_code"));
		wholeBorrowParam.setObject("mo_code_t", validLpnRet.getObject("mo_code"));
		wholeBorrowParam.setObject("mn_inc", dsLpn.getObject("mn_inc"));
		wholeBorrowParam.setObject("qty", extParams.getObject("qty"));
		// The check compares the reel's mn_inc and the remaining quantity from extParams against
		// the target work order mo_code_t.
		smtOtherManageCommonService.wholeLpnBorrowValidateQty(wholeBorrowParam);
		// Clearing drops the check keys so the save call gets only the *_t target fields and reel
		// identity set below.
		wholeBorrowParam.clear();

		// 保存整卷借用
		wholeBorrowParam.setObject("org_code", extParams.getString("org_code"));
		wholeBorrowParam.setObject("pl_code_t", extParams.getObject("pl_code"));
		wholeBorrowParam.setObject("mo_code_t", validLpnRet.getObject("mo_code"));
		wholeBorrowParam.setObject("dev_code_t", validLpnRet.getObject("dev_code"));
		wholeBorrowParam.setObject("sub_code_t", validLpnRet.getObject("sub_code"));
		wholeBorrowParam.setObject("pos_code_t", validLpnRet.getObject("pos_code"));
		wholeBorrowParam.setObject("lpn_id", dsLpn.getObject("lpn_id"));
		wholeBorrowParam.setObject("lpn", dsLpn.getObject("lpn"));
		wholeBorrowParam.setObject("qty", extParams.getObject("qty"));
		wholeBorrowParam.setObject("mn_inc", dsLpn.getObject("mn_inc"));

		smtOtherManageCommonService.wholeLpnBorrowSave(wholeBorrowParam);
	}

	/**
	 * 绑定料架
	 * 
	 * @param validLpnRet
	 * @param extParams
	 */
	private void invokeFeederBind(DataRow validLpnRet, DataRow extParams) {
		DataRow dsLpn = validLpnRet.getObject("ds_lpn", DataRow.class);
		String feederCodeNoSuffix = extParams.getString("feeder_code");// 不带后缀,前台带过来的

		// 校验料卷
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", extParams.getString("org_code"));
		p.setObject("pl_code", extParams.getObject("pl_code"));
		p.setObject("mo_code", validLpnRet.getObject("mo_code"));
		p.setObject("dev_code", validLpnRet.getObject("dev_code"));
		p.setObject("sub_code", validLpnRet.getObject("sub_code"));
		p.setObject("pos_code", validLpnRet.getObject("pos_code"));
		p.setObject("lpn", dsLpn.getObject("lpn"));
		p.setObject("lpn_id", dsLpn.getObject("lpn_id"));
		p.setObject("main_code", dsLpn.getString("main_code"));
		// Validates the reel at the target position first. The same row then gets feeder_code and
		// is passed to feederBind, so binding uses exactly the validated values.
		smtEquipCommonService.feederBindValidateLpn(p);

		// 开始绑定料卷
		p.setObject("feeder_code", feederCodeNoSuffix);
		smtEquipCommonService.feederBind(p);
	}

	/**
	 * Works out a feeder suffix in four steps. It reads the device model's fed_bind_type, loads
	 * the spare by feeder code and loads its spare model. It then requires smd_type 2 and loads
	 * the feeder model row before asking the equipment service for the suffix at pos_code.
	 */
	private String getFeederSfx(DataRow validLpnRet, DataRow extParams) {
		String orgCode = extParams.getString("org_code");
		String posCode = validLpnRet.getString("pos_code");
		String feederCodeNoSuffix = extParams.getString("feeder_code");// 不带后缀,前台带过来的
		// 1、通过设备找设备从属型号
		String sql = "select a.org_code,a.dev_code,a.dmd_code,b.dmd_name,c.fed_bind_type from bs_dev a  left join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code " + " left join bs_dev_md_smt c on a.org_code=c.org_code and a.dmd_code=c.dmd_code "
				+ " where a.org_code=:org_code and a.dev_code=:dev_code ";
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", extParams.getString("org_code"));
		p.setObject("dev_code", validLpnRet.getObject("dev_code"));
		DataRow dmdRow = masterDaoHelper.selectOne(sql, p);
		// An unknown device raises a BusinessException naming org_code and dev_code.
		if (dmdRow == null) {
			throw new BusinessException(checkHelper.getColumnUndefinedMsg(p, new String[] { "org_code", "dev_code" }));
		}
		// 2、料架条码数据校验
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("spare_code", feederCodeNoSuffix);
		DataRow bsSpareRow = checkHelper.checkData("bs_spare", p, 5);
		// 3、备件数据检验
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("smd_code", bsSpareRow.getString("smd_code"));
		DataRow bsSpareMdRow = checkHelper.checkData("bs_spare_md", p, 5);

		int smdType = bsSpareMdRow.getInt("smd_type");
		// 非料架则异常
		if (smdType != 2) {
			String smdTypeValueName = columnMapHelper.getColumnValueName("smd_type", smdType);
			String msg = messageHelper.getAsFormat("smt.msg.0300", feederCodeNoSuffix, bsSpareRow.getString("smd_code"), smdTypeValueName);
			throw new BusinessException(msg);
		}
		// 4、料架型号数据检验
		DataRow bsSpareMdFeederRow = checkHelper.checkData("bs_spare_md_feeder", p, 5);

		int fedBindType = dmdRow.getInt("fed_bind_type");
		p.setObject("fed_bind_type", fedBindType);
		p.setObject("pos_code", posCode);
		p.setObject("bs_spare_md_feeder_row", bsSpareMdFeederRow);
		// The feeder model row, fed_bind_type and pos_code are passed in one parameter row to the
		// suffix lookup.
		String feederSfxStr = smtEquipCommonService.getFeederSfxByPosCode(p);
		return feederSfxStr;
	}

	/**
	 * 处理物料转移
	 * 
	 * @param validLpnRet
	 * @param extParams
	 */
	private void invokeTranMtrlQd(DataRow validLpnRet, DataRow extParams) {
		DataRow dsLpn = validLpnRet.getObject("ds_lpn", DataRow.class);
		DataRow p = DataRowImpl.create();
		p.setString("org_code", extParams.getString("org_code"));
		p.setString("mo_code", validLpnRet.getString("mo_code"));
		// The work order row is needed only for its phase_code.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 3);

		DataRow tranMtrlQdParam = DataRowImpl.create();
		// Copies the reel identity and the target *_t fields from ds_lpn. The work order code is
		// then taken from mn_code, not from the validated mo_code.
		tranMtrlQdParam.addAll(dsLpn, new String[] { "org_code", "lpn_id", "lpn", "main_code", "mn_inc", "pl_code_t", "wp_code_t", "dev_code_t", "sub_code_t", "pos_code_t", "is_wrqueue" });
		tranMtrlQdParam.setObject("mo_code", dsLpn.getObject("mn_code")); // 注意取mn_code
		// A fixed phase_type of 2 is sent with every transfer from this method.
		tranMtrlQdParam.setObject("phase_type", 2);
		// 工序段编号
		tranMtrlQdParam.setObject("phase_code", bsMoRow.getString("phase_code")); 
		// 可用数量
		tranMtrlQdParam.setObject("qty", extParams.getObject("qty")); 
		// 不绑定料架
		tranMtrlQdParam.setObject("bind_feeder", "n"); 
		// 校验数量并保存
		mesTranMtrlQdCommonService.tranMtrlQdCheckQty(tranMtrlQdParam);
		// The save runs only if tranMtrlQdCheckQty returns without an exception.
		mesTranMtrlQdCommonService.tranMtrlQdSave(tranMtrlQdParam);
	}

	/**
	 * 处理物料续接
	 * 
	 * @param validLpnRet
	 * @param sysPlRow
	 * @param extParams
	 */
	private void invokeMtrlFillUp(DataRow validLpnRet, DataRow sysPlRow, DataRow extParams) {
		if (logger.isDebugEnabled()) {
			logger.debug("invoke method:[{}] begin, params:[{}]", "invokeMtrlFillUp()", CoreUtils.objectToJson(validLpnRet));
		}

		String orgCode = sysPlRow.getString("org_code");
		DataRow newMnLpn = validLpnRet.getObject("ds_lpn", DataRow.class);
		// Both rows start as the validated reel. oldMnLpn is replaced only when a last loaded reel
		// is found at the position.
		DataRow oldMnLpn = validLpnRet.getObject("ds_lpn", DataRow.class);

		// 查询料位最后上料
		String sql = " select lpn_id from mes_mo_mtrl_ld where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld\n" +
				"where 1=1 and org_code =:org_code and mo_code =:mo_code \n" +
				" and dev_code =:dev_code and sub_code =:sub_code and pos_code =:pos_code \n" +
				" and ld_stat =1) ";
		DataRow p = DataRowImpl.create();
		p.setString("org_code", sysPlRow.getString("org_code"));
		p.setString("mo_code", validLpnRet.getString("mo_code"));
		p.setString("dev_code", validLpnRet.getString("dev_code"));
		p.setString("sub_code", validLpnRet.getString("sub_code"));
		p.setString("pos_code", validLpnRet.getString("pos_code"));
		// The query finds the lpn_id on the load record with the highest ld_inc among active loads
		// (ld_stat 1) for this work order, device, station and position.
		DataRow rackMnLpn = masterDaoHelper.selectOne(sql, p);
		if (rackMnLpn != null) {
			p.clear();
			p.setString("alpn_id", rackMnLpn.getString("lpn_id"));
			// The last movement info of that loaded reel becomes the old side of the splice. When
			// none is found, old and new both point to the incoming reel.
			DataRow bsMnLpnRow = bsServie.bsGetLpnLastMnInfo(p);
			if (bsMnLpnRow != null) {
				oldMnLpn = bsMnLpnRow;
			}
		}

		DataRow fillUpParam = DataRowImpl.create();
		fillUpParam.setString("org_code", orgCode);
		fillUpParam.setString("old_lpn", oldMnLpn.getString("lpn"));
		fillUpParam.setObject("old_lpn_bs_mn_inc", oldMnLpn.getObject("mn_inc"));

		fillUpParam.setString("new_lpn", newMnLpn.getString("lpn"));
		fillUpParam.setObject("new_lpn_bs_mn_inc", newMnLpn.getObject("mn_inc"));

		fillUpParam.setString("pl_code", sysPlRow.getString("pl_code"));
		fillUpParam.setString("mo_code", validLpnRet.getString("mo_code"));
		fillUpParam.setString("dev_code", validLpnRet.getString("dev_code"));
		fillUpParam.setString("sub_code", validLpnRet.getString("sub_code"));
		fillUpParam.setString("pos_code", validLpnRet.getString("pos_code"));

		fillUpParam.setString("sku_code", newMnLpn.getString("sku_code")); // 规格型号取自newMnLpn
		smtMaterialCommonService.smtMtrlFillUpSave(fillUpParam);
	}

	/**
	 * 处理物料线下脱料
	 * 
	 * @param lpnStockRow
	 * @param qty
	 */
	private void invokeMtrlOffline(DataRow lpnStockRow, BigDecimal qty) {
		if (logger.isDebugEnabled()) {
			logger.debug("invoke method:[{}] begin, params:[{}]", "invokeMtrlOffline()", CoreUtils.objectToJson(lpnStockRow));
		}

		DataRow lpnRow = new DataRowImpl();
		lpnRow.setObject("aorg_code", lpnStockRow.getObject("org_code"));
		lpnRow.setObject("alpn_id", lpnStockRow.getObject("lpn_id"));

		// 校验是否能脱料
		DataRow lpnOffineDataRow = DataRowImpl.create();
		// The check fills lpnOffineDataRow, and the save then reads that same row. The two calls
		// must stay in this order.
		mesLpnOfflineService.checkLpnOffline(lpnRow, lpnOffineDataRow);
		// 保存脱料
		mesLpnOfflineService.saveLpnOffline(lpnRow, lpnOffineDataRow);
	}

	/**
	 * 处理物料用完
	 * 
	 * @param lpnStockRow
	 * @param extParams
	 */
	private void invokeUseUp(DataRow lpnStockRow, DataRow extParams) {
		if (logger.isDebugEnabled()) {
			logger.debug("invoke method:[{}] begin, params:[{}]", "invokeUseUp()", CoreUtils.objectToJson(lpnStockRow));
		}

		String curLpn = lpnStockRow.getString("lpn");
		String orgCode = extParams.getString("org_code");

		// 查询加工单
		DataRow moParam = DataRowImpl.create();
		// The work order is resolved from org and line alone, not from the request row.
		BsUtils.setColumnCodeAndValueFromRow(moParam, extParams, new String[] { "org_code", "pl_code" });
		String moCode = smtAsmCommonService.asmGetMoCode(moParam);

		// 校验是否是同一个位置唯一的料卷
		DataRow ldParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(ldParams, extParams, new String[] { "org_code", "dev_code", "sub_code", "pos_code" });
		ldParams.setString("mo_code", moCode);
		DataTable ldTable = smtAsmCommonService.queryRackLdInfoByPos(ldParams);
		// onlyOneLdInPos is true only when the position holds exactly one load record and it
		// belongs to this reel. For example, two reels at one position give false.
		boolean onlyOneLdInPos = (ldTable.size() == 1 && curLpn.equals(ldTable.get(0).getString("lpn")));

		// 唯一一卷
		if (onlyOneLdInPos) {
			// 解绑料架
			DataRow p = DataRowImpl.create();
			p.setString("alpn_id", lpnStockRow.getString("lpn_id"));
			// Fetches the reel's last movement info, used to unbind the feeder by movement
			// increment.
			DataRow drMnLpn = bsServie.bsGetLpnLastMnInfo(p);

			p.clear();
			p.setString("aorg_code", orgCode);
			p.setObject("dr_mn_lpn", drMnLpn);
			smtEquipCommonService.smtFeederUnBindByMnInc(p);

			// 处理扣减
			p.clear();
			p.setString("aorg_code", orgCode);
			p.setString("amo_code", moCode);
			// This path passes the position's single load record with aneed_update_ld "n". The
			// other path looks the record up by lpn_id and passes "y". Both paths send zero us_qty
			// and ls_qty.
			p.setObject("mtrl_ld_dr", ldTable.get(0));
			p.setObject("us_qty", 0);
			p.setObject("ls_qty", 0);
			p.setObject("aneed_update_ld", "n");
			p.setObject("aneed_track", "n");
			smtProduceDevCutQtyService.smtLpnUseUp(p);
		} else {
			// 处理扣减
			DataRow p = DataRowImpl.create();
			p.setString("org_code", orgCode);
			p.setString("mo_code", moCode);
			p.setString("lpn_id", lpnStockRow.getString("lpn_id"));
			// With several load records at the position, the record for this reel's lpn_id is
			// used.
			DataRow mtrlLdDr = smtAsmCommonService.getRackMoMtrlLdRow(p);

			p.clear();
			p.setString("aorg_code", orgCode);
			p.setString("amo_code", moCode);
			p.setObject("mtrl_ld_dr", mtrlLdDr);
			p.setObject("us_qty", 0);
			p.setObject("ls_qty", 0);
			p.setObject("aneed_update_ld", "y");
			p.setObject("aneed_track", "n");

			smtProduceDevCutQtyService.smtLpnUseUp(p);
		}
	}

	/**
	 * 首次上料
	 * 
	 * @param validLpnRet
	 * @param sysPlRow
	 * @param extParams
	 */
	private void invokeFirstFeeding(DataRow validLpnRet, DataRow sysPlRow, DataRow extParams) {
		if (logger.isDebugEnabled()) {
			logger.debug("invoke method:[{}] begin, params:[{}]", "invokeFirstFeeding()", CoreUtils.objectToJson(validLpnRet));
		}

		// 首次上料逻辑
		DataRow dsLpn = validLpnRet.getObject("ds_lpn", DataRow.class);
		// Station and position come from the validated ds_lpn, not from extParams.
		String subCode = dsLpn.getString("sub_code");
		String posCode = dsLpn.getString("pos_code");

		// 参数校验
		DataRow checkParam = DataRowImpl.create();
		checkParam.setString("org_code", sysPlRow.getString("org_code"));
		checkParam.setString("mo_code", validLpnRet.getString("mo_code"));
		checkParam.setString("pl_code", sysPlRow.getString("pl_code"));
		checkParam.setString("dev_code", validLpnRet.getString("dev_code"));
		checkParam.setString("sub_code", subCode);
		checkParam.setString("pos_code", posCode);
		checkParam.setString("lpn_id", dsLpn.getString("lpn_id"));
		checkParam.setString("sku_code", dsLpn.getString("sku_code"));
		// Validation must pass before the save parameters are built. An exception here means
		// nothing is saved.
		smtMaterialCommonService.smtFirstFeedingValidateLpn(checkParam);

		// 首次上料参数
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, extParams, new String[] { "org_code", "pl_code" });
		p.setString("mo_code", validLpnRet.getString("mo_code"));
		p.setString("dev_code", validLpnRet.getString("dev_code"));
		p.setString("sub_code", subCode);

		p.setObject("evt_code", "EVT_MES00003");
		// The event code and source type 35 are fixed for this feeding path.
		p.setObject("opt_src_type", 35);

		List<DataRow> slRowList = new ArrayList<>(16);
		DataRow slRow = DataRowImpl.create();
		// Builds a single-row list from the reel's movement, lpn, material, position and feeder
		// fields.
		BsUtils.setColumnCodeAndValueFromRow(slRow, dsLpn, new String[] { "mn_inc", "lpn_id", "mtrl_code", "pos_code", "feeder_code" });

		// 查询加工单
		DataRow moParam = DataRowImpl.create();
		moParam.setString("org_code", extParams.getString("org_code"));
		moParam.setString("mo_code", validLpnRet.getString("mo_code"));
		DataRow curMoDb = checkHelper.checkData("bs_mo", moParam, 3);
		String isLdQc = null;

		// 参数mesp0118包含1时按参数取is_ld_qc，否则为n
		String mesp0118Val = bsPhasePrmService.getString(curMoDb.getString("org_code"), curMoDb.getString("phase_code"), "mesp0118", false);
		// When the phase parameter mesp0118 contains 1, is_ld_qc comes from the parameter-based
		// lookup. Otherwise it is "n".
		boolean containsFlag = BsUtils.includeElement(mesp0118Val, 1);
		if (!containsFlag) {
			isLdQc = "n";
		} else {
			isLdQc = smtMaterialCommonService.getIsLdQcByPrm(curMoDb, dsLpn);
		}

		slRow.setString("is_ld_qc", isLdQc);
		slRowList.add(slRow);
		p.setObject("sl_row_list", slRowList);
		// Saves a batch holding just this one reel.
		smtMaterialCommonService.smtFirstFeedingSaveBatch(p);
	}

	private void invokeTrayFeeding(DataRow validLpnRet, DataRow sysPlRow) {
		DataRow dsLpn = validLpnRet.getObject("ds_lpn", DataRow.class);

		DataRow checkParam = DataRowImpl.create();
		checkParam.setString("org_code", sysPlRow.getString("org_code"));
		checkParam.setString("mo_code", validLpnRet.getString("mo_code"));
		checkParam.setString("pl_code", sysPlRow.getString("pl_code"));
		checkParam.setString("dev_code", validLpnRet.getString("dev_code"));
		checkParam.setString("lpn_qrcode", validLpnRet.getString("lpn"));
		// Tray validation uses the scanned lpn as lpn_qrcode and returns the m3 and is_ld_qc
		// values that the save needs.
		DataRow validateRet = this.smtMaterialCommonService.smtTrayFeedingValidateLpn(checkParam);

		DataRow saveParam = DataRowImpl.create();
		saveParam.setString("org_code", sysPlRow.getString("org_code"));
		saveParam.setString("mo_code", validLpnRet.getString("mo_code"));
		saveParam.setString("pl_code", sysPlRow.getString("pl_code"));
		saveParam.setString("dev_code", validLpnRet.getString("dev_code"));
		saveParam.setObject("m3", validateRet.getObject("m3"));
		// The loaded quantity is the reel's remaining quantity from validation.
		saveParam.setObject("ld_qty", dsLpn.getObject("remain_qty")); // 物料的可用数量
		saveParam.setString("pos_code", dsLpn.getString("pos_code"));
		saveParam.setString("is_ld_qc", validateRet.getString("is_ld_qc"));

		this.smtMaterialCommonService.smtTrayFeedingSave(saveParam);
	}

	@Override
	public DataRow refreshSmtIdata(DataRow smtIdataRow) {
		// Returns the row unchanged.
		return smtIdataRow;
	}

	@Override
	public SmtAsmResponseMsg getAsmResponseMsg(SmtAsmProcessorParam x) {
		// 返回
		AsmBaseResponseMap asmResponseMap = x.getAsmResponseMap();
		// This is the detail map created in process, so it exists whenever process got past its
		// first lines.
		Map<String, Object> responseDataDetail = (Map<String, Object>) asmResponseMap.get("ResponseDataDetail");

		// 成功
		if (x.getException() == null && responseDataDetail.get("ReturnResultList") == null) {
			ReturnResultForm resultForm = new ReturnResultForm(AsmConstants.AsmMsgCode.SUCCESS, messageHelper.get("common.ui.pda.operatesuccess"));
			smtAsmCommonService.setOnlyOneToReturnResultList(x, resultForm);
		}
		// 失败
		else {
			if (x.getException() != null) {
				ReturnResultForm resultForm = null;
				if (x.getException() instanceof SmtAsmException) {
					// An SmtAsmException keeps its own code. Any other exception is reported as
					// UNKNOW_ERROR with its message.
					resultForm = new ReturnResultForm(((SmtAsmException) x.getException()).getCode(), x.getException().getMessage());
				} else {
					resultForm = new ReturnResultForm(AsmConstants.AsmMsgCode.UNKNOW_ERROR, x.getException().getMessage());
				}
				smtAsmCommonService.setOnlyOneToReturnResultList(x, resultForm);
			}
		}

		// 返回接口拦截
		final AsmBaseResponseMap finalResult = asmResponseMap;
		// The intercept hook runs for success and failure alike, after the result list is set, and
		// sees the final response map.
		checkHelper.checkCustomInterfaceCall(() -> {
			smtServiceIntercept.smtAsmDockAfterForApi(x, finalResult);
		});

		return asmResponseMap;
	}
}
