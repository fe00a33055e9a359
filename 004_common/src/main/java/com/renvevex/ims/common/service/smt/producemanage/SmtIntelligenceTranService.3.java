package com.renvevex.ims.common.service.smt.producemanage;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * Service for SL pass-station material handling. It computes remaining loaded quantities, takes
 * material offline, flags over-use and unbinds feeders.
 */
public class SmtIntelligenceTranService extends BaseService {
    @Autowired
    private SmtEquipCommonService smtEquipCommonService;

	/**
	 * 处理SL过站材料相关数据
	 * @param params
	 * <br>org_code：组织
	 * <br>pl_code：产线
	 * <br>mo_code：工单
	 * <br>tf_mo_stat：过站后工单状态
	 * <br>mtrl_tf_type：过站类型
	 * <br>is_rx_bind_k：是否替补材料
	 * <br>tb_result：材料过站结果
	 * <br>
	 * <br>this_t_qty：本次生产数量（含不良）此参数用于SL本次消耗的数量
	 * <br>this_scrap_qty：本次不良数  当MESP_0114为1时，（this_t_qty+this_scrap_qty）参与消耗扣减
	 * <br>this_top_t_qty：本次生产TOP面数量（含不良）此参数用于SL本次消耗的数量
	 * <br>this_bot_t_qty：本次生产BOT面数量（含不良）此参数用于SL本次消耗的数量
	 * <br>this_oneqty：本次生产单轨数外的数量-(A轨生产数量）此参数用于SL本次消耗的数量
	 * <br>this_twoqty：本次生产双轨数+三轨数外的数量-(A B轨生产数量) 此参数用于SL本次消耗的数量
	 */
	public void handleSlMtrlData(DataRow params) {
		debug("method [handleSlMtrlData] begin");
		// All listed parameters are required.
		checkHelper.checkParams(params, new String[] { "org_code", "pl_code", "mo_code", "tf_mo_stat",
		"mtrl_tf_type", "is_rx_bind_k", "tb_result", "this_t_qty", "this_scrap_qty","this_top_t_qty","this_bot_t_qty","this_oneqty","this_twoqty" }, 1L);
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String isRxBindK = params.getString("is_rx_bind_k");
		int mtrlTfType = params.getInt("mtrl_tf_type");
		params.getInt("tf_mo_stat");
		DataTable tbResultTable = params.getObject("tb_result", DataTable.class);
		DataRow p = DataRowImpl.create();
		p.clear();
		p.setString("org_code", orgCode);
		p.setString("mo_code", moCode);
		DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
		DataRow bsMoSmtRow = checkHelper.checkData("bs_mo_smt", p, 5L);
		String phaseCode = bsMoRow.getString("phase_code");
		int tQtyType = bsMoSmtRow.getInt("t_qty_type");
		BigDecimal thisTqty = params.getNumeric("this_t_qty");
		BigDecimal thisScrapQty = params.getNumeric("this_scrap_qty");
		int mesp0114Val = getMesp0114(orgCode, phaseCode);
		// Scrap is added before any formula runs. It affects only the paths that use thisTqty, not
		// the top/bottom or one/two-track quantities.
		if (mesp0114Val == 1) { // 1是
			// 当MESP_0114为1时，（this_t_qty+this_scrap_qty）参与消耗扣减
			thisTqty = NumberUtils.add(thisTqty, thisScrapQty);
		}
		//存spi扣料数
		BigDecimal thisTopTqty = params.getNumeric("this_top_t_qty");
		BigDecimal thisBotTqty = params.getNumeric("this_bot_t_qty");
		BigDecimal thisOneQty = params.getNumeric("this_oneqty");
		BigDecimal thisTwoQty = params.getNumeric("this_twoqty");
		int aMesp0038Val = getMesp0038(orgCode, phaseCode);
		int bMesp0039Val = getMesp0039(orgCode, phaseCode);
		int cMesp0040Val = getMesp0040(orgCode, phaseCode);
		BigDecimal aMesp0041Val = getMesp0041(orgCode, phaseCode);
		BigDecimal bMesp0042Val = getMesp0042(orgCode, phaseCode);
		BigDecimal cMesp0043Val = getMesp0043(orgCode, phaseCode);
		Map<Integer, Integer> abcReCalRemainQtyTypeMap = new HashMap<>(16);
		abcReCalRemainQtyTypeMap.put(1, aMesp0038Val);
		abcReCalRemainQtyTypeMap.put(2, bMesp0039Val);
		abcReCalRemainQtyTypeMap.put(3, cMesp0040Val);
		Map<Integer, BigDecimal> abcLossRateMap = new HashMap<>(16);
		// The loss rates are kept per thousand: a setting of 5 is passed on as 5/1000.
		abcLossRateMap.put(1, NumberUtils.divide(aMesp0041Val, 1000));
		abcLossRateMap.put(2, NumberUtils.divide(bMesp0042Val, 1000));
		abcLossRateMap.put(3, NumberUtils.divide(cMesp0043Val, 1000));
		getMoPlDevFeedBindType(orgCode, plCode); // 查询防呆
		DataTable tbSingleMtrlTable = getMoMtrllocPosCode(orgCode, moCode);
		DataTable tbMnTable = getMoMnMtrl(orgCode, moCode);
		DataTable tbLdTable = getMoMtrlLd(orgCode, moCode);
		boolean tmpIsMoRel = isMoRel(orgCode, moCode);
		// Only rows with lpn_mp_stat 2 are costed here. The second loop walks every row of
		// tb_result.
		List<DataRowImpl> slTbResult = (List<DataRowImpl>) tbResultTable.stream()
				.filter(x -> x.getInt("lpn_mp_stat") == 2).collect(Collectors.toList());
		debug("tbResult size:[{}], tbResult(lpn_mp_satt==2) size:[{}]", tbResultTable.size(), slTbResult.size());
		List<String> aJsonList = new ArrayList<>();
		Map<String, DataRow> mainMap = new HashMap<>(16);//主要存放每个料码计算完成后剩余用料，以及计算过程
		int smtMtrllocSrc = 0;
		//bsPlSmtRow可能为null
		DataRow bsPlSmtRow = getBsPlSmt(orgCode,plCode);
		// smt_mtrlloc_src defaults to 0 when the line row or the field is missing. Only 1 marks a
		// virtual station.
		if (null != bsPlSmtRow && bsPlSmtRow.existsAndNotEmpty("smt_mtrlloc_src")) {
			smtMtrllocSrc = bsPlSmtRow.getInt("smt_mtrlloc_src");
		}
		//是否是虚拟站位
		boolean isVirtualMtrlloc = (1 == smtMtrllocSrc);
		for (DataRow tbResult : slTbResult) {
			debug("current tbResultRow:[{}]", CoreUtils.objectToJson(tbResult));
			String wpCode = tbResult.getString("wp_code");
			String devCode = tbResult.getString("dev_code");
			String subCode = tbResult.getString("sub_code");
			String posCode = tbResult.getString("pos_code");
			int posType = tbResult.getInt("pos_type");
			String lpnId = tbResult.getString("lpn_id");
			String mtrlCode = tbResult.getString("mtrl_code");
			String mainCode = tbResult.getString("main_code");
			int mtrlSpcl = tbResult.getInt("mtrl_spcl");
			int mtrlLev = tbResult.getInt("mtrl_lev");
			String posCodeOrMainCode = posCode;
			if (posType == 2 || 4 == mtrlSpcl) {//多项绑料等后续用主码进行对比
				posCodeOrMainCode = mainCode;
			}
			// Every branch below adds this key, so each wp/dev/sub/position is handled once per
			// call and the first matching row wins. For posType 2 or mtrl_spcl 4 the key uses the
			// main code, so all positions sharing that main code count as one.
			if (existsInAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList)) {
				continue;
			}
			// 不需要重算剩余用量或为虚拟站位时，只做离线处理，不计算剩余用量
			boolean currentMtrlLevIsNoCal = isReCalTypeIsNo(mtrlLev, abcReCalRemainQtyTypeMap);
			// A virtual station is always handled as offline only. Otherwise a row is offline only
			// when its level's recalculation type is "no" and the work order has no relation
			// (isMoRel false). Such rows get no remaining quantity and never enter mainMap.
			boolean tmpOnlyOffLineBool = (currentMtrlLevIsNoCal || isVirtualMtrlloc) && (!tmpIsMoRel || isVirtualMtrlloc);
			if (tmpOnlyOffLineBool) {
				BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
				DataRow offLineParam = DataRowImpl.create();
				offLineParam.setObject("org_code", orgCode);
				offLineParam.setObject("lpn_id", lpnId);
				offLineParam.setObject("loss_rate", lossRate);
				invokeOffline(offLineParam);
				addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
				continue;
			}
			Optional<DataRowImpl> findFirstTbSingleMtrlOptional = tbSingleMtrlTable.stream()
					.filter(x -> StringUtils.equals(mtrlCode, x.getString("mtrl_code"))
							&& StringUtils.equals(mainCode, x.getString("main_code"))
							&& StringUtils.equals(devCode, x.getString("dev_code"))
							&& StringUtils.equals(subCode, x.getString("sub_code"))
							&& StringUtils.equals(posCode, x.getString("pos_code")))
					.findFirst();
			Optional<DataRowImpl> findMainCodeInTbMnOptional = tbMnTable.stream()
					.filter(x -> StringUtils.equals(mainCode, x.getString("main_code"))).findFirst(); // 多项，不需要判断料品编码
			Optional<DataRowImpl> findMainCodeInTbLdOptional = tbLdTable.stream()
					.filter(x -> StringUtils.equals(mainCode, x.getString("main_code"))).findFirst(); // 多项，不需要判断料品编码
			debug("findFirstTbSingleMtrlOptional.isPresent:[{}]", findFirstTbSingleMtrlOptional.isPresent());
			debug("findMainCodeInTbMnOptional.isPresent:[{}]", findMainCodeInTbMnOptional.isPresent());
			debug("findMainCodeInTbLdOptional.isPresent:[{}]", findMainCodeInTbLdOptional.isPresent());
			// All three lookups must hit. Otherwise the row goes offline with the loss rate only,
			// and no remaining quantity is recorded.
			if (findFirstTbSingleMtrlOptional.isPresent() && findMainCodeInTbMnOptional.isPresent()
					&& findMainCodeInTbLdOptional.isPresent()) {//若为单项或多项
				DataRowImpl singleMtrlRow = findFirstTbSingleMtrlOptional.get();
				DataRowImpl tbMnRow = findMainCodeInTbMnOptional.get();
				DataRowImpl tbLdRow = findMainCodeInTbLdOptional.get();
				debug("singleMtrlRow:[{}]", CoreUtils.objectToJson(singleMtrlRow));
				debug("tbMnRow:[{}]", CoreUtils.objectToJson(tbMnRow));
				debug("tbLdRow:[{}]", CoreUtils.objectToJson(tbLdRow));
				// Rows under online check are taken offline without a remaining quantity.
				if (StringUtils.equals(tbLdRow.getString("is_online_check"), "y")) {//上线检查
					BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
					DataRow offLineParam = DataRowImpl.create();
					offLineParam.setObject("org_code", orgCode);
					offLineParam.setObject("lpn_id", lpnId);
					offLineParam.setObject("loss_rate", lossRate);
					invokeOffline(offLineParam);
					addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
					continue;
				}
				StringBuilder astdRemainQtyLogMsgBuilder = new StringBuilder();
				BigDecimal astdRemainQty = null;
				BigDecimal aLossQty = null;
				if (singleMtrlRow.getInt("cn") == 1) {//单项
					BigDecimal topDosage = singleMtrlRow.getNumeric("top_dosage");
					BigDecimal botDosage = singleMtrlRow.getNumeric("bot_dosage");
					BigDecimal astdUsedQty = null;
					BigDecimal tmpDosage = NumberUtils.add(topDosage, botDosage);
					// The top/bottom formula is used only for t_qty_type 2 or 3 with a positive
					// top+bottom dosage. The result is rounded up to a whole unit. Example: (2*10
					// + 1*10) * 1 / 4 = 7.5, which becomes 8.
					if (isTqtyInTarget(tQtyType, 2, 3) && NumberUtils.greater(tmpDosage, BigDecimal.ZERO)) {
						//计算消耗公式：astdUsedQty = (top_dosage*top_t_qty + bot_dosage* bot_t_qty) * tbMnDosage /dosage
						BigDecimal dosage = singleMtrlRow.getNumeric("dosage");
						BigDecimal tbMnDosage = tbMnRow.getNumeric("dosage");
						BigDecimal tmpTop = NumberUtils.multiply(topDosage, thisTopTqty);
						BigDecimal tmpBot = NumberUtils.multiply(botDosage, thisBotTqty);
						BigDecimal tmpTopAndBot = NumberUtils.add(tmpTop, tmpBot);
						BigDecimal tmp = NumberUtils.multiply(tmpTopAndBot, tbMnDosage);
						astdUsedQty = NumberUtils.divide(tmp, dosage, 0, RoundingMode.UP);
						astdRemainQtyLogMsgBuilder
								.append("astdUsedQty=(topDosage*topTQty+botDosage*botTQty)*mnDosage/dosage")
								.append(System.lineSeparator());
						String tmpLog = String.format("%s=(%s*%s+%s*%s)*%s/%s", astdUsedQty, topDosage, thisTopTqty,
								botDosage, thisBotTqty, tbMnDosage, dosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					} else {//统计TQTY
						//计算消耗公式：astdUsedQty = tbTQty * tbMnDosage
						BigDecimal tbMnDosage = tbMnRow.getNumeric("dosage");
						// Unlike the other formulas, this one is not rounded.
						astdUsedQty = NumberUtils.multiply(thisTqty, tbMnDosage);
						astdRemainQtyLogMsgBuilder.append("astdUsedQty=tbTQty*mnDosage").append(System.lineSeparator());
						String tmpLog = String.format("%s=%s*%s", astdUsedQty, thisTqty, tbMnDosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					}
					// The single-item path takes the totals ld_qtys/loss_qtys from the first ld
					// row with this main code. The multi-item path sums ld_qty/loss_qty over the
					// matched rows instead.
					BigDecimal aLdQty = tbLdRow.getNumeric("ld_qtys");
					aLossQty = tbLdRow.getNumeric("loss_qtys");
					astdRemainQty = NumberUtils.subtract(aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append("astdRemainQty=ldQtys-astdUsedQty")
							.append(System.lineSeparator());
					String tmpLog = String.format("%s=%s-%s", astdRemainQty, aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
				} else {//多项
					BigDecimal astdUsedQty = null;
					BigDecimal topDosage = singleMtrlRow.getNumeric("top_dosage");
					BigDecimal botDosage = singleMtrlRow.getNumeric("bot_dosage");
					BigDecimal dosage = singleMtrlRow.getNumeric("dosage");
					BigDecimal topDosages = singleMtrlRow.getNumeric("top_dosages");
					BigDecimal botDosages = singleMtrlRow.getNumeric("bot_dosages");
					BigDecimal dosages = singleMtrlRow.getNumeric("dosages");
					BigDecimal mixedDosages = singleMtrlRow.getNumeric("mixed_dosages");
					BigDecimal oneDosages = singleMtrlRow.getNumeric("one_dosages");
					BigDecimal twoDosages = singleMtrlRow.getNumeric("two_dosages");
					BigDecimal tbMnDosage = tbMnRow.getNumeric("dosage");
					BigDecimal dosagesOrDosage = dosages;
					// Multi-item binding (posType 2) divides by the row's own dosage instead of
					// the summed dosages.
					if (posType == 2) {//多项绑料
						dosagesOrDosage = dosage;
					}
					BigDecimal tmpDosage = NumberUtils.add(topDosages, botDosages);
					//仅SPI批次并且多项才使用lpn区分top和bot面
					if (isTqtyInTarget(tQtyType, 2, 3) && NumberUtils.greater(tmpDosage, BigDecimal.ZERO)) {
						//计算消耗公式：astdUsedQty = (top_dosage*top_t_qty + bot_dosage* bot_t_qty) * tbMnDosage /dosages
						BigDecimal tmpTop = NumberUtils.multiply(topDosage, thisTopTqty);
						BigDecimal tmpBot = NumberUtils.multiply(botDosage, thisBotTqty);
						astdUsedQty = NumberUtils.add(tmpTop, tmpBot);
						astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
						astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
						astdRemainQtyLogMsgBuilder
								.append("astdUsedQty=(topDosage*topQty+botDosage*botQty)*tbMn.dosage/dosagesOrDosage")
								.append(System.lineSeparator());
						String tmpLog = String.format("%s=(%s*%s+%s*%s)*%s/%s", astdUsedQty, topDosage, thisTopTqty,
								botDosage, thisBotTqty, tbMnDosage, dosagesOrDosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					} else if (tQtyType != 4) {
						//SMT批次
						//astdUsedQty = (dosage * tbTQty)* tbMnDosage / dosages
						astdUsedQty = NumberUtils.multiply(dosage, thisTqty);
						astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
						astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
						astdRemainQtyLogMsgBuilder.append("astdUsedQty=dosage*tbQty*tbMnDosage/dosagesOrDosage")
								.append(System.lineSeparator());
						String tmpLog = String.format("%s=%s*%s*%s/%s", astdUsedQty, dosage, thisTqty, tbMnDosage,
								dosagesOrDosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					} else {//电子料
						String isMixed = singleMtrlRow.getString("is_mixed");
						BigDecimal trackNum = singleMtrlRow.getNumeric("track_num");
						// 多项也可能有混合用料和多轨用料
						if (StringUtils.equals(isMixed, "y")) {//混合用料 电子料
							//astdUsedQty = (dosage * tbTQty)* tbMnDosage  / dosages
							astdUsedQty = NumberUtils.multiply(dosage, thisTqty);
							astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
							astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
							astdRemainQtyLogMsgBuilder
									.append("astdUsedQty=dosage*tbQty*tbMn.dosage*1.0/dosagesOrDosage")
									.append(System.lineSeparator());
							String tmpLog = String.format("%s=%s*%s*%s/%s", astdUsedQty, dosage, thisTqty, tbMnDosage,
									dosagesOrDosage);
							astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
						} else if (NumberUtils.equal(trackNum, BigDecimal.ONE)) {//电子料
							//astdUsedQty = (1 - (mixedDosages /dosages))*(dosage / one_dosages)*tbMnDosage*traceOneTQty
							BigDecimal tmp1 = NumberUtils.subtract(BigDecimal.ONE,
									NumberUtils.divide(mixedDosages, dosagesOrDosage));
							BigDecimal tmp2 = NumberUtils.multiply(NumberUtils.divide(dosage, oneDosages), tbMnDosage);
							astdUsedQty = NumberUtils.multiply(tmp1, tmp2);
							// Rounding up happens only at this last multiply. Example: mixed 2,
							// dosages 4, dosage 1, one_dosages 2, mn dosage 1, oneQty 10 gives
							// (1-0.5)*(0.5)*1*10 = 2.5, which becomes 3.
							astdUsedQty = NumberUtils.multiply(astdUsedQty, thisOneQty, 0, RoundingMode.UP);
							astdRemainQtyLogMsgBuilder.append(
									"astdUsedQty=(1-mixedDosages/dosagesOrDosage)*(dosage/oneDosages)*tbMnDosage*traceOneTQty")
									.append(System.lineSeparator());
							String tmpLog = String.format("%s=(1-%s/%s)*(%s/%s)*%s*%s", astdUsedQty, mixedDosages,
									dosagesOrDosage, dosage, oneDosages, tbMnDosage, thisOneQty);
							astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
						} else if (NumberUtils.equal(trackNum, 2)) {//电子料
							// astdUsedQty = (1 - (mixedDosages /dosages)))*(dosage / twoDosages))*tbMnDosage*traceTwoTQty
							BigDecimal tmp1 = NumberUtils.subtract(BigDecimal.ONE,
									NumberUtils.divide(mixedDosages, dosagesOrDosage));
							BigDecimal tmp2 = NumberUtils.multiply(NumberUtils.divide(dosage, twoDosages), tbMnDosage);
							astdUsedQty = NumberUtils.multiply(tmp1, tmp2);
							astdUsedQty = NumberUtils.multiply(astdUsedQty, thisTwoQty, 0, RoundingMode.UP);
							astdRemainQtyLogMsgBuilder.append(
									"astdUsedQty=(1-mixedDosages/dosagesOrDosage)*(dosage/twoDosages)*tbMnDosage*traceTwoTQty")
									.append(System.lineSeparator());
							String tmpLog = String.format("%s=(1-%s/%s)*(%s/%s)*%s*%s", astdUsedQty, mixedDosages,
									dosagesOrDosage, dosage, twoDosages, tbMnDosage, thisTwoQty);
							astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
						} else {
							astdUsedQty = NumberUtils.multiply(dosage, thisTqty);
							astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
							astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
							astdRemainQtyLogMsgBuilder.append("astdUsedQty=dosage*tbQty*tbMnDosage/dosagesOrDosage")
									.append(System.lineSeparator());
						    String tmpLog = String.format("%s=%s*%s*%s/%s", astdUsedQty, dosage, thisTqty, tbMnDosage,
									dosagesOrDosage);
							astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
						}
					}
					// posType 2 ignores pos_code, so every position of this main code on the
					// device/sub counts toward the loaded quantity.
					Predicate<DataRow> predicate = null;
					if (posType == 2) {//多项绑料
						String tmpStr = devCode + subCode + mainCode;
						predicate = x -> tmpStr.equals(
								x.getString("dev_code") + x.getString("sub_code") + x.getString("main_code"));
					} else {
						String tmpStr = devCode + subCode + posCode + mainCode;
						predicate = x -> tmpStr.equals(
								x.getString("dev_code") + x.getString("sub_code") + x.getString("pos_code") + x.getString("main_code"));
					}
					List<DataRowImpl> tmpFindList = (List<DataRowImpl>) tbLdTable.stream()
					.filter(predicate).collect(Collectors.toList());
					// No matching load rows aborts the whole call with smt.msg.1307. invokeOffline
					// calls already made for earlier rows in this call have been issued by then.
					if(CollectionUtils.isEmpty(tmpFindList)) {//实际点料后再进行SL的情况会有材料无法找到
						String errMsg = messageHelper.getAsFormat("smt.msg.1307");
						throw new BusinessException(errMsg);
					}
					BigDecimal aLdQty = tmpFindList.stream()
							.map(x -> x.existsAndNotEmpty("ld_qty") ? x.getNumeric("ld_qty") : BigDecimal.ZERO)
							.reduce((x, y) -> NumberUtils.add(x, y)).get();
					aLossQty = tmpFindList.stream()
							.map(x -> x.existsAndNotEmpty("loss_qty") ? x.getNumeric("loss_qty") : BigDecimal.ZERO)
							.reduce((x, y) -> NumberUtils.add(x, y)).get();
					astdRemainQty = NumberUtils.subtract(aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append("astdRemainQty=ldQty-astdUsedQty").append(System.lineSeparator());
					String tmpLog = String.format("%s=%s-%s", astdRemainQty, aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
				}
				debug(astdRemainQtyLogMsgBuilder.toString());
				int tbMnMtrlLev = tbMnRow.getInt("mtrl_lev");
				abcReCalRemainQtyTypeMap.get(tbMnMtrlLev).intValue();
				// The recalculation type comes from the mn row's level, while the loss rate below
				// uses the tb_result row's level.
				if (isReCalTypeIsStandardAndExtr(tbMnMtrlLev, abcReCalRemainQtyTypeMap)) {
					// 剩余量再扣减损耗数
					BigDecimal astdremainQtyTmp = new BigDecimal(astdRemainQty.toString());
					astdRemainQty = NumberUtils.subtract(astdRemainQty, aLossQty);
					astdRemainQtyLogMsgBuilder.append("astdRemainQty=astdRemainQty-alossQty")
							.append(System.lineSeparator());
					String tmpLog = String.format("%s=%s-%s", astdRemainQty, astdremainQtyTmp, aLossQty);
					astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
				} else {
					// 非标准重算且tmpIsMoRel不成立时只做离线处理
					boolean tmpBool = isReCalTypeIsStandard(tbMnMtrlLev, abcReCalRemainQtyTypeMap) || tmpIsMoRel;
					if (!tmpBool) {//不满足
						BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
						DataRow offLineParam = DataRowImpl.create();
						offLineParam.setObject("org_code", orgCode);
						offLineParam.setObject("lpn_id", lpnId);
						offLineParam.setObject("loss_rate", lossRate);
						invokeOffline(offLineParam);
						addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
						continue;
					}
				}
				BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
				DataRow offLineParam = DataRowImpl.create();
				offLineParam.setObject("org_code", orgCode);
				offLineParam.setObject("lpn_id", lpnId);
				// rq is passed only on this path, where a remaining quantity was computed.
				offLineParam.setObject("rq", astdRemainQty);
				offLineParam.setObject("loss_rate", lossRate);
				invokeOffline(offLineParam);
				// A remaining quantity of zero or below stops material use (mp_stat_t 0). Exactly
				// zero also marks tf_m_stat 5. A positive remainder moves to waiting for posting
				// only when auto_sl is "y"; a missing auto_sl counts as "n".
				if (NumberUtils.lessEqual(astdRemainQty, BigDecimal.ZERO)) {//剩余 <= 0
					tbResult.setObject("mp_stat_t", 0);
					if (NumberUtils.equal(astdRemainQty, BigDecimal.ZERO)) {//剩余 0
						tbResult.setObject("tf_m_stat", 5);
					}
				} else {
					String autoSl = tbResult.existsAndNotEmpty("auto_sl") ? tbResult.getString("auto_sl") : "n";
					if (StringUtils.equals(autoSl, "y")) { // 是，更改为等待扣帐
						tbResult.setObject("mp_stat_t", 2);
					}
				}
				// The key uses posCode, not posCodeOrMainCode, and the second loop rebuilds it in
				// the same order (main+dev+sub+pos). Both builders must stay in step or the
				// remaining quantity is not found.
				String tmpKey = mainCode + devCode + subCode + posCode;
				// The first row for a key wins, and later rows with the same key are not stored.
				if (null == mainMap.get(tmpKey)) {
					DataRow remainQtyLogRow = DataRowImpl.create();
					remainQtyLogRow.setObject("astd_remain_qty", astdRemainQty);
					remainQtyLogRow.setObject("astd_remain_qty_log", astdRemainQtyLogMsgBuilder.toString());
					mainMap.put(tmpKey, remainQtyLogRow);
				}
				addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
			} else {// 没在mtrlloc_pos_code 或 mn_mtrl 或 ld_mtrl 中找到
				BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
				DataRow offLineParam = DataRowImpl.create();
				offLineParam.setObject("org_code", orgCode);
				offLineParam.setObject("lpn_id", lpnId);
				offLineParam.setObject("loss_rate", lossRate);
				invokeOffline(offLineParam);
				addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
			}
		}

		//SL逻辑2开始
		List<String> aMinusList = new ArrayList<>();
		// The load rows are re-read after the offline calls so that the lock state set by them is
		// seen.
		DataTable tbNewLdTable = getMoLdLpn(orgCode, moCode);
		List<String> feederList = new ArrayList<>();
		for (DataRow tbResult : tbResultTable.getRows()) {
			int lpnMpStat = tbResult.getInt("lpn_mp_stat");
			int tfMmStat = tbResult.getInt("tf_m_stat");
			String isCheckQty = tbResult.getString("is_check_qty");
			String mainCode = tbResult.getString("main_code");
			String devCode = tbResult.getString("dev_code");
			String subCode = tbResult.getString("sub_code");
			String posCode = tbResult.getString("pos_code");
			String isCheckForce = tbResult.getString("is_check_force");
			long ldInc = tbResult.getLong("ld_inc");
			String tmpKey = mainCode + devCode + subCode + posCode;
			DataRow mainMapRow = mainMap.get(tmpKey);
			boolean tmpBool = null != mainMapRow;
			if (tmpBool) {
				BigDecimal mainMapValueKey = mainMapRow.getNumeric("astd_remain_qty");
				String astdRemainQtyLog = mainMapRow.getString("astd_remain_qty_log");
				// A negative remainder flags a quantity check, with the calculation log as the
				// cause, and records the main code. A non-negative one clears the flag unless the
				// check is forced. Rows outside lpn_mp_stat 2 that share the key are affected too.
				if (NumberUtils.less(mainMapValueKey, BigDecimal.ZERO) && !StringUtils.equals(isCheckQty, "y")) {
					String checkCause = messageHelper.getAsFormat("mes.msg.0278", astdRemainQtyLog);
					tbResult.setObject("is_check_qty", "y");
					tbResult.setObject("check_cause", checkCause);
					aMinusList.add(mainCode);
				}
				if (NumberUtils.greaterEqual(mainMapValueKey, BigDecimal.ZERO) && !StringUtils.equals(isCheckForce, "y")) {
					tbResult.setObject("is_check_qty", "n");
					tbResult.setNull("check_cause");
				}
			}
			if (lpnMpStat == 2) {
				Optional<DataRowImpl> findFirst = tbNewLdTable.stream().filter(x -> x.getLong("ld_inc") == ldInc)
						.findFirst();
				if (findFirst.isPresent()) {//重新查出数据，防止锁定情况
					DataRow tbNewLdRow = findFirst.get();
					int ldStat = tbNewLdRow.getInt("ld_stat");
					// A locked load (ld_stat 2) ends use and auto-binding for this row.
					if (ldStat == 2) {//物料中检测原因的为锁定解绑
						tbResult.setObject("tf_m_stat", 5);
						tbResult.setObject("is_auto_bind", "n");
						tbResult.setObject("mp_stat_t", 0);
					}
					DataRow tmpRow = mainMap.get(mainCode + devCode + subCode + posCode);
					BigDecimal tmpRemainQty = null;
					if (null != tmpRow) {
						tmpRemainQty = tmpRow.existsAndNotEmpty("astd_remain_qty")
								? tmpRow.getNumeric("astd_remain_qty")
								: null;
					}
					// When no remaining quantity was computed for this key, the row's own
					// remain_qty is used.
					if (null == tmpRemainQty) {
						tmpRemainQty = tbResult.getNumeric("remain_qty");
					}
					// This is re-read because the block above may have changed is_check_qty.
					isCheckQty = tbResult.getString("is_check_qty");// 重新赋值，可能已经修改
					if (!StringUtils.equals(isCheckQty, "y") && NumberUtils.equal(tmpRemainQty, BigDecimal.ZERO)) {
						tbResult.setObject("tf_m_stat", 5);
						tbResult.setObject("is_auto_bind", "n");
						tbResult.setObject("mp_stat_t", 0);
					}
				}
			}
			String isBind = tbResult.getString("is_bind");
			if (StringUtils.equals(isBind, "y")) {
				String feederCode = tbResult.getString("feeder_code");
				if (!feederList.contains(feederCode) && StringUtils.isNotEmpty(feederCode)) {// 列表中没有的料盘
					// For substitute material, the feeder is always collected for unbinding.
					if (StringUtils.equals(isRxBindK, "y")) {//替补材料
						feederList.add(feederCode);
						continue;
					}
					// tfMmStat was read at the start of this iteration. It sees tf_m_stat 5 set by
					// the first loop, but not the changes made further down in this iteration. The
					// feeder is left out when the transfer type is 4 and the row is not at stat 5,
					// or when the stat is 2.
					boolean tmpIsUnbind = ((mtrlTfType == 4) && (tfMmStat != 5));
					if (!(tmpIsUnbind || tfMmStat == 2)) {
						feederList.add(feederCode);
					}
				}
			}
		}
		int mesp0034Val = getMesp0034(orgCode, phaseCode);
		// When MESP_0034 is 0, every row sharing an over-used main code is flagged, even if its
		// own remainder was not negative.
		if (mesp0034Val == 0) { // 否
			tbResultTable.stream().filter(x -> aMinusList.contains(x.getString("main_code"))).forEach(x -> {
				x.setObject("is_check_qty", "y");
				x.setObject("check_cause", messageHelper.getAsFormat("smt.msg.0878")); // 超用
			});
		}
		// 对收集到的料架进行解绑，无料架的绑定记录直接置为未绑定
		DataTable tbLpnBindTable = getMoBindBsMnLpn(orgCode, moCode);
		for (DataRow tbLpnBindRow : tbLpnBindTable.getRows()) {
			long mnInc = tbLpnBindRow.getLong("mn_inc");
			tbLpnBindRow.getString("lpn_id");
			String feederCode = tbLpnBindRow.getString("feeder_code");
			// A binding without a feeder is set to unbound directly. Bindings with a feeder are
			// unbound only if their feeder was collected above.
			if (StringUtils.isEmpty(feederCode)) {
				updateBsMnLpnIsBindToN(mnInc);
				continue;
			}
			if (feederList.contains(feederCode)) {
				// p still holds org_code and mo_code from the earlier lookups, so it is cleared
				// before reuse.
				p.clear();
				p.setObject("aorg_code", orgCode);
				p.setObject("dr_mn_lpn", tbLpnBindRow);
				smtEquipCommonService.smtFeederUnBindByMnInc(p);
			}
		}
	}

}
