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

public class SmtIntelligenceTranByDevService extends BaseService {

	@Autowired
	private SmtEquipCommonService smtEquipCommonService;

	/**
	 * For every tb_result row with lpn_mp_stat 2, this either only refreshes the online material
	 * or first works out a standard remaining quantity. It then updates the check and status flags
	 * on all rows and unbinds the bound feeders that were collected. The first pass mutates the
	 * rows of tb_result in place, and the later passes read those changes.
	 */
	public void handleSlMtrlData(DataRow params) {
		debug("method [handleSlMtrlData] begin");
		checkHelper.checkParams(params, new String[]{
			"org_code", "pl_code", "mo_code",
			"tf_mo_stat", "mtrl_tf_type", "is_rx_bind_k",
			"tb_result"
		}, 1L);
		String orgCode = params.getString("org_code");
		String plCode = params.getString("pl_code");
		String moCode = params.getString("mo_code");
		String currentDevCode = params.getString("dev_code");
		String isRxBindK = params.getString("is_rx_bind_k");
		int mtrlTfType = params.getInt("mtrl_tf_type");
		params.getInt("tf_mo_stat");
		DataTable tbResultTable = (DataTable) params.getObject("tb_result", DataTable.class);
		//table of mo from database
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
		// When MESP0114 is 1, scrap quantity is counted into the produced quantity used below.
		if(mesp0114Val == 1) {
			thisTqty = NumberUtils.add(thisTqty, thisScrapQty);
		}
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
		// Loss rates are kept per material level 1 to 3 as the configured value divided by 1000,
		// e.g. 25 gives 0.025. Other levels look up null.
		abcLossRateMap.put(1, NumberUtils.divide(aMesp0041Val, 1000));
		abcLossRateMap.put(2, NumberUtils.divide(bMesp0042Val, 1000));
		abcLossRateMap.put(3, NumberUtils.divide(cMesp0043Val, 1000));
		//每机台余料处理
		getMoPlDevFeedBindType(orgCode, plCode);
		DataTable tbSingleMtrlTable = getMoMtrllocPosCode(orgCode, moCode, currentDevCode);
		DataTable tbMnTable = getMoMnMtrl(orgCode, moCode);
		DataTable tbLdTable = getMoMtrlLd(orgCode, moCode, currentDevCode);
		DataTable tbRelTable = getMoRel(orgCode, moCode);
		List<DataRowImpl> slTbResult = tbResultTable.stream().filter(x -> x.getInt("lpn_mp_stat") == 2).collect(Collectors.toList());
		debug("tbResult size:[{}], tbResult(lpn_mp_satt==2) size:[{}]", tbResultTable.size(), slTbResult.size());
		List<String> aJsonList = new ArrayList<>();
		Map<String, DataRow> mainMap = new HashMap<>(16);
		//set boolean isVirtualMtrlloc according to bs_pl_smt
		int smtMtrllocSrc = 0;
		DataRow bsPlSmtRow = getBsPlSmt(orgCode, plCode);
		if(null != bsPlSmtRow && bsPlSmtRow.existsAndNotEmpty("smt_mtrlloc_src")) {
			smtMtrllocSrc = bsPlSmtRow.getInt("smt_mtrlloc_src");
		}
		boolean isVirtualMtrlloc = 1 == smtMtrllocSrc;
		for(DataRow tbResult : slTbResult) {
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
			//pos_type==2 || mtrl_spcl==4 then key by mainCode
			if(posType == 2 || 4 == mtrlSpcl) {
				posCodeOrMainCode = mainCode;
			}
			// Only the first row per wp/dev/sub/key is processed. Later duplicates get no offline
			// call, no status change and no mainMap entry.
			if(existsInAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList)) {
				continue;
			}
			boolean currentMtrlLevIsNoCal = isReCalTypeIsNo(mtrlLev, abcReCalRemainQtyTypeMap);
			// Row goes offline only with no rq. A virtual material location alone is enough, but a
			// no-recalculation level also needs tbRelTable to be empty.
			boolean tmpOnlyOffLineBool = (currentMtrlLevIsNoCal || isVirtualMtrlloc) && (tbRelTable.isEmpty() || isVirtualMtrlloc);
			if(tmpOnlyOffLineBool) {
				BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
				//刷新线上物料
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
					&& StringUtils.equals(posCode, x.getString("pos_code")))
				.findFirst();
			Optional<DataRowImpl> findMainCodeInTbMnOptional = tbMnTable.stream()
				.filter(x -> StringUtils.equals(mainCode, x.getString("main_code")))
				.findFirst();
			Optional<DataRowImpl> findMainCodeInTbLdOptional = tbLdTable.stream()
				.filter(x -> StringUtils.equals(mainCode, x.getString("main_code")))
				.findFirst();
			debug("findFirstTbSingleMtrlOptional.isPresent:[{}]", findFirstTbSingleMtrlOptional.isPresent());
			debug("findMainCodeInTbMnOptional.isPresent:[{}]", findMainCodeInTbMnOptional.isPresent());
			debug("findMainCodeInTbLdOptional.isPresent:[{}]", findMainCodeInTbLdOptional.isPresent());
			//表中存在tb_single_mtrl && tb_mn.main_code && tb_ld.main_code
			if(findFirstTbSingleMtrlOptional.isPresent() && findMainCodeInTbMnOptional.isPresent() && findMainCodeInTbLdOptional.isPresent()) {
				DataRowImpl singleMtrlRow = findFirstTbSingleMtrlOptional.get();
				DataRowImpl tbMnRow = findMainCodeInTbMnOptional.get();
				DataRowImpl tbLdRow = findMainCodeInTbLdOptional.get();
				debug("singleMtrlRow:[{}]", CoreUtils.objectToJson(singleMtrlRow));
				debug("tbMnRow:[{}]", CoreUtils.objectToJson(tbMnRow));
				debug("tbLdRow:[{}]", CoreUtils.objectToJson(tbLdRow));

				// An online-check load skips the calculation and is only refreshed.
				if(StringUtils.equals(tbLdRow.getString("is_online_check"), "y")) {
					BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
					//刷新线上物料
					DataRow offLineParam = DataRowImpl.create();
					offLineParam.setObject("org_code", orgCode);
					offLineParam.setObject("lpn_id", lpnId);
					offLineParam.setObject("loss_rate", lossRate);
					invokeOffline(offLineParam);
					addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
					continue;
				}
				BigDecimal astdRemainQty = null;
				BigDecimal aLossQty = null;
				StringBuilder astdRemainQtyLogMsgBuilder = new StringBuilder();
				// singleMtrlRow中同一主物料同一机台同一站位下只能存在一条记录
				if(singleMtrlRow.getInt("cn") == 1) {
					BigDecimal topDosage = singleMtrlRow.getNumeric("top_dosage");
					BigDecimal botDosage = singleMtrlRow.getNumeric("bot_dosage");
					BigDecimal astdUsedQty = null;
					BigDecimal tmpDosage = NumberUtils.add(topDosage, botDosage);
					if(isTqtyInTarget(tQtyType, 2, 3) && NumberUtils.greater(tmpDosage, BigDecimal.ZERO)) {
						BigDecimal dosage = singleMtrlRow.getNumeric("dosage");
						BigDecimal tbMnDosage = tbMnRow.getNumeric("dosage");
						//(topDosage*topTQty+botDosage*botTQty)*mnDosage/dosage
						BigDecimal tmpTop = NumberUtils.multiply(topDosage, thisTopTqty);
						BigDecimal tmpBot = NumberUtils.multiply(botDosage, thisBotTqty);
						BigDecimal tmpTopAndBot = NumberUtils.add(tmpTop, tmpBot);
						BigDecimal tmp = NumberUtils.multiply(tmpTopAndBot, tbMnDosage);
						// Rounds up to a whole quantity, e.g. (2*100+1*101)*1/3 = 100.33 becomes
						// 101.
						astdUsedQty = NumberUtils.divide(tmp, dosage, 0, RoundingMode.UP);
						astdRemainQtyLogMsgBuilder
							.append("astdUsedQty=(topDosage*topTQty+botDosage*botTQty)*mnDosage/dosage")
							.append(System.lineSeparator());
						String tmpLog = String.format("%s=(%s*%s+%s*%s)*%s/%s",
							astdUsedQty, topDosage, thisTopTqty, botDosage, thisBotTqty, tbMnDosage, dosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					}
					else {
						BigDecimal tbMnDosage = tbMnRow.getNumeric("dosage");
						astdUsedQty = NumberUtils.multiply(thisTqty, tbMnDosage);
						astdRemainQtyLogMsgBuilder
							.append("astdUsedQty=tbTQty*mnDosage")
							.append(System.lineSeparator());
						String tmpLog = String.format("%s=%s*%s",
							astdUsedQty, thisTqty, tbMnDosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					}
					BigDecimal aLdQty = tbLdRow.getNumeric("ld_qtys");
					aLossQty = tbLdRow.getNumeric("loss_qtys");
					astdRemainQty = NumberUtils.subtract(aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append("astdRemainQty=ldQtys-astdUsedQty").append(System.lineSeparator());
					String tmpLog = String.format("%s=%s-%s", astdRemainQty, aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
				} // singleMtrlRow.count==1 end
				else { //singleMtrlRow.count!=1
					BigDecimal astdUsedQty = null;
					BigDecimal topDosage = singleMtrlRow.getNumeric("top_dosage");
					BigDecimal botDosage = singleMtrlRow.getNumeric("bot_dosage");
					BigDecimal dosage = singleMtrlRow.getNumeric("dosage");
					//指定工单下同一工作中心同一机台相同物料(共用物料)使用数量合计
					BigDecimal topDosages = singleMtrlRow.getNumeric("top_dosages");
					BigDecimal botDosages = singleMtrlRow.getNumeric("bot_dosages");
					BigDecimal dosages = singleMtrlRow.getNumeric("dosages");
					//指定工单下同一工作中心同一机台小料混合的使用数量
					BigDecimal mixedDosages = singleMtrlRow.getNumeric("mixed_dosages");
					BigDecimal oneDosages = singleMtrlRow.getNumeric("one_dosages");
					BigDecimal twoDosages = singleMtrlRow.getNumeric("two_dosages");
					BigDecimal tbMnDosage = tbMnRow.getNumeric("dosage");
					BigDecimal dosagesOrDosage = dosages;
					// Position type 2 divides by this row's own dosage instead of the shared total
					// dosages.
					if (posType == 2) {
						dosagesOrDosage = dosage;
					}
					BigDecimal tmpDosage = NumberUtils.add(topDosages, botDosages);
					//双尾料
					if(isTqtyInTarget(tQtyType, 2, 3) && NumberUtils.greater(tmpDosage, BigDecimal.ZERO)) {
						BigDecimal tmpTop = NumberUtils.multiply(topDosage, thisTopTqty);
						BigDecimal tmpBot = NumberUtils.multiply(botDosage, thisBotTqty);
						// (topDosage*topTQty+botDosage*botTQty)*mnDosage/dosagesOrDosage
						astdUsedQty = NumberUtils.add(tmpTop, tmpBot);
						astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
						astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
						astdRemainQtyLogMsgBuilder
							.append("astdUsedQty=(topDosage*topQty+botDosage*botQty)*tbMn.dosage/dosagesOrDosage")
							.append(System.lineSeparator());
						String tmpLog = String.format("%s=(%s*%s+%s*%s)*%s/%s", astdUsedQty, topDosage, thisTopTqty, botDosage, thisBotTqty, tbMnDosage, dosagesOrDosage);
						astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
					}
					else {
						String isMixed = singleMtrlRow.getString("is_mixed");
						BigDecimal trackNum = singleMtrlRow.getNumeric("track_num");
						//单尾料
						if(tQtyType != 4) {
							// dosage*tbQty*tbMnDosage/dosagesOrDosage
							astdUsedQty = NumberUtils.multiply(dosage, thisTqty);
							astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
							astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
							astdRemainQtyLogMsgBuilder
								.append("astdUsedQty=dosage*tbQty*tbMnDosage/dosagesOrDosage")
								.append(System.lineSeparator());
							String tmpLog = String.format("%s=%s*%s*%s/%s", astdUsedQty, dosage, thisTqty, tbMnDosage, dosagesOrDosage);
							astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
						}
						else {
							//混料
							if(StringUtils.equals(isMixed, "y")) {
								// dosage*tbQty*tbMn.dosage/dosagesOrDosage
								astdUsedQty = NumberUtils.multiply(dosage, thisTqty);
								astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
								astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
								astdRemainQtyLogMsgBuilder
									.append("astdUsedQty=dosage*tbQty*tbMn.dosage/dosagesOrDosage")
									.append(System.lineSeparator());
								String tmpLog = String.format("%s=%s*%s*%s/%s", astdUsedQty, dosage, thisTqty, tbMnDosage, dosagesOrDosage);
								astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
							}
							else {
								//一尾料
								if(NumberUtils.equal(trackNum, BigDecimal.ONE)) {
									//(1-mixedDosages/dosagesOrDosage)*(dosage/oneDosages)*tbMnDosage*traceOneTQty
									BigDecimal tmp1 = NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(mixedDosages, dosagesOrDosage));
									BigDecimal tmp2 = NumberUtils.multiply(NumberUtils.divide(dosage, oneDosages), tbMnDosage);
									astdUsedQty = NumberUtils.multiply(tmp1, tmp2);
									// Rounding to a whole number happens only on this last
									// multiply.
									astdUsedQty = NumberUtils.multiply(astdUsedQty, thisOneQty, 0, RoundingMode.UP);
									astdRemainQtyLogMsgBuilder
										.append("astdUsedQty=(1-mixedDosages/dosagesOrDosage)*(dosage/oneDosages)*tbMnDosage*traceOneTQty")
										.append(System.lineSeparator());
									String tmpLog = String.format("%s=(1-%s/%s)*(%s/%s)*%s*%s",
										astdUsedQty, mixedDosages, dosagesOrDosage, dosage, oneDosages, tbMnDosage, thisOneQty);
									astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
								}
								else {
									//二尾料
									if(NumberUtils.equal(trackNum, 2)) {
										//(1-mixedDosages/dosagesOrDosage)*(dosage/twoDosages)*tbMnDosage*traceTwoTQty
										BigDecimal tmp1 = NumberUtils.subtract(BigDecimal.ONE, NumberUtils.divide(mixedDosages, dosagesOrDosage));
										BigDecimal tmp2 = NumberUtils.multiply(NumberUtils.divide(dosage, twoDosages), tbMnDosage);
										astdUsedQty = NumberUtils.multiply(tmp1, tmp2);
										astdUsedQty = NumberUtils.multiply(astdUsedQty, thisTwoQty, 0, RoundingMode.UP);
										astdRemainQtyLogMsgBuilder
											.append("astdUsedQty=(1-mixedDosages/dosagesOrDosage)*(dosage/twoDosages)*tbMnDosage*traceTwoTQty")
											.append(System.lineSeparator());
										String tmpLog = String.format("%s=(1-%s/%s)*(%s/%s)*%s*%s",
											astdUsedQty, mixedDosages, dosagesOrDosage, dosage, twoDosages, tbMnDosage, thisTwoQty);
										astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
									}
									else {
										// Any track_num other than 1 or 2 falls back to the
										// single-track formula.
										astdUsedQty = NumberUtils.multiply(dosage, thisTqty);
										astdUsedQty = NumberUtils.multiply(astdUsedQty, tbMnDosage);
										astdUsedQty = NumberUtils.divide(astdUsedQty, dosagesOrDosage, 0, RoundingMode.UP);
										astdRemainQtyLogMsgBuilder
											.append("astdUsedQty=dosage*tbQty*tbMnDosage/dosagesOrDosage")
											.append(System.lineSeparator());
										String tmpLog = String.format("%s=%s*%s*%s/%s",
											astdUsedQty, dosage, thisTqty, tbMnDosage, dosagesOrDosage);
										astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
									}
								}
							}
						}//上一层else
					}//上一层else
					// Re-locates the load row by concatenated codes. Position type 2 ignores
					// pos_code, so it matches the first row of the main material on that device
					// and sub.
					Predicate<DataRow> predicate = null;
					if(posType == 2) {
						String tmpStr = devCode+subCode+mainCode;
						predicate = (x) -> tmpStr.equals(x.getString("dev_code")+x.getString("sub_code")+x.getString("main_code"));
					}
					else {
						String tmpStr = devCode+subCode+posCode+mainCode;
						predicate = x -> tmpStr.equals(x.getString("dev_code")+x.getString("sub_code")+x.getString("pos_code")+x.getString("main_code"));
					}
					Optional<DataRowImpl> tmpFindFirstOptional = tbLdTable.stream().filter(predicate).findFirst();
					if(tmpFindFirstOptional.isPresent()) {
						tbLdRow = tmpFindFirstOptional.get();
					}
					else {
						// No matching load row aborts the call with a BusinessException. Earlier
						// rows have already been processed.
						String errMsg = messageHelper.getAsFormat("smt.msg.1307", new Object[0]);
						throw new BusinessException(errMsg);
					}
					BigDecimal aLdQty = tbLdRow.getNumeric("ld_qty");
					aLossQty = tbLdRow.getNumeric("loss_qty");
					astdRemainQty = NumberUtils.subtract(aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append("astdRemainQty=ldQty-astdUsedQty").append(System.lineSeparator());
					String tmpLog = String.format("%s=%s-%s", astdRemainQty, aLdQty, astdUsedQty);
					astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
				}//上一层else-> singleMtrlRow.count!=1 end
				debug(astdRemainQtyLogMsgBuilder.toString());
				int tbMnMtrlLev = tbMnRow.getInt("mtrl_lev");
				// Unboxing throws NullPointerException when the main material level is not 1, 2 or
				// 3. Such a row aborts the whole call after earlier rows have already been sent
				// offline.
				abcReCalRemainQtyTypeMap.get(tbMnMtrlLev).intValue();
				//暗盈
				if(isReCalTypeIsStandardAndExtr(tbMnMtrlLev, abcReCalRemainQtyTypeMap)) {
					//快拷
					BigDecimal astdremainQtyTmp = new BigDecimal(astdRemainQty.toString());
					// astdRemainQty=astdRemainQty-alossQty
					astdRemainQty = NumberUtils.subtract(astdRemainQty, aLossQty);
					// These lines are not in the debug output above, but they are stored with the
					// log in mainMap.
					astdRemainQtyLogMsgBuilder
						.append("astdRemainQty=astdRemainQty-alossQty")
						.append(System.lineSeparator());
					String tmpLog = String.format("%s=%s-%s", astdRemainQty, astdremainQtyTmp, aLossQty);
					astdRemainQtyLogMsgBuilder.append(tmpLog).append(System.lineSeparator());
				}
				else {
					// Neither standard recalculation nor any tbRelTable rows means only an offline
					// refresh, without rq.
					boolean tmpBool = isReCalTypeIsStandard(tbMnMtrlLev, abcReCalRemainQtyTypeMap) || tbRelTable.isNotEmpty();
					if(!tmpBool) {
						BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
						//刷新线上物料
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
				// 刷新线上物料
				DataRow offLineParam = DataRowImpl.create();
				offLineParam.setObject("org_code", orgCode);
				offLineParam.setObject("lpn_id", lpnId);
				// rq is passed only on this path; every other offline call sends just the lpn and
				// loss rate.
				offLineParam.setObject("rq", astdRemainQty);
				offLineParam.setObject("loss_rate", lossRate);
				invokeOffline(offLineParam);

				// Zero or below clears mp_stat_t. Exactly zero also sets tf_m_stat 5. A positive
				// quantity sets mp_stat_t 2 only when auto_sl is "y", and a missing auto_sl counts
				// as "n".
				if(NumberUtils.lessEqual(astdRemainQty, BigDecimal.ZERO)) {
					tbResult.setObject("mp_stat_t", 0);
					if(NumberUtils.equal(astdRemainQty, BigDecimal.ZERO)) {
						tbResult.setObject("tf_m_stat", 5);
					}
				}
				else {
					String autoSl = "n";
					if (tbResult.existsAndNotEmpty("auto_sl")) {
						autoSl = tbResult.getString("auto_sl");
					}
					if(StringUtils.equals(autoSl, "y")) {
						tbResult.setObject("mp_stat_t", 2);
					}
				}
				// Keyed by pos_code, not posCodeOrMainCode, and the first value stored for a key
				// is kept.
				String tmpKey = mainCode + devCode + subCode + posCode;
				if(null == mainMap.get(tmpKey)) {
					DataRow remainQtyLogRow = DataRowImpl.create();
					remainQtyLogRow.setObject("astd_remain_qty", astdRemainQty);
					remainQtyLogRow.setObject("astd_remain_qty_log", astdRemainQtyLogMsgBuilder.toString());
					mainMap.put(tmpKey, remainQtyLogRow);
				}
				addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
			} //if(findFirstTbSingleMtrlOptional.isPresent() && findMainCodeInTbMnOptional.isPresent() && findMainCodeInTbLdOptional.isPresent())end
			//表中不存在tb_single_mtrl || tb_mn.main_code || tb_ld.main_code
			else {
				BigDecimal lossRate = abcLossRateMap.get(mtrlLev);
				//刷新线上物料
				DataRow offLineParam = DataRowImpl.create();
				offLineParam.setObject("org_code", orgCode);
				offLineParam.setObject("lpn_id", lpnId);
				offLineParam.setObject("loss_rate", lossRate);
				invokeOffline(offLineParam);
				addToAaJsonList(wpCode, devCode, subCode, posCodeOrMainCode, aJsonList);
			}
		}	//for(DataRow tbResult : slTbResult) end

		final List<String> aMinusList = new ArrayList<>();
		DataTable tbNewLdTable = getMoLdLpn(orgCode, moCode);
		final List<String> feederList = new ArrayList<>();
		// Second pass over every row, not only lpn_mp_stat 2. Any row whose key matches a computed
		// remainder gets its check flags updated.
		for(DataRow tbResult : tbResultTable.getRows()) {
			int lpnMpStat = tbResult.getInt("lpn_mp_stat");
			// Read before this pass changes tf_m_stat, so the feeder rules below see the original
			// value.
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
			if(tmpBool) {
				BigDecimal mainMapValueKey = mainMapRow.getNumeric("astd_remain_qty");
				String astdRemainQtyLog = mainMapRow.getString("astd_remain_qty_log");
				// A negative remainder flags the row once, with the calculation log as cause, and
				// records its main code for the MESP0034 rule.
				if(NumberUtils.less(mainMapValueKey, BigDecimal.ZERO) && !StringUtils.equals(isCheckQty, "y")) {
					String checkCause = messageHelper.getAsFormat("mes.msg.0278", new Object[]{astdRemainQtyLog});
					tbResult.setObject("is_check_qty", "y");
					tbResult.setObject("check_cause", checkCause);
					aMinusList.add(mainCode);
				}
				// A non-negative remainder clears the check unless it was forced.
				if(NumberUtils.greaterEqual(mainMapValueKey, BigDecimal.ZERO) && !StringUtils.equals(isCheckForce, "y")) {
					tbResult.setObject("is_check_qty", "n");
					tbResult.setNull("check_cause");
				}
			}
			//线上有余量，自动更新绑定状态、上架状态
			if(lpnMpStat == 2) {
				Optional<DataRowImpl> findFirst = tbNewLdTable.stream().filter(x -> x.getLong("ld_inc") == ldInc).findFirst();
				// Matched by ld_inc against a fresh load of the order, so it sees offline updates
				// made above.
				if(findFirst.isPresent()) {	//tb_newld_table中存在tb_newld_row:只有一条
					DataRow tbNewLdRow = findFirst.get();
					int ldStat = tbNewLdRow.getInt("ld_stat");
					//盘点物料剔除拆料功能
					if(ldStat == 2) {
						tbResult.setObject("tf_m_stat", 5);
						tbResult.setObject("is_auto_bind", "n");
						tbResult.setObject("mp_stat_t", 0);
					}
					DataRow tmpRow = mainMap.get(mainCode + devCode + subCode + posCode);
					BigDecimal tmpRemainQty = null;
					if(null != tmpRow) {
						tmpRemainQty = (tmpRow.existsAndNotEmpty("astd_remain_qty") ? tmpRow.getNumeric("astd_remain_qty") : null);
					}
					// Without a computed remainder, the row's own remain_qty decides.
					if(null == tmpRemainQty) {
						tmpRemainQty = tbResult.getNumeric("remain_qty");
					}
					// Re-read because the block above may have flagged the row.
					isCheckQty = tbResult.getString("is_check_qty");
					if(!StringUtils.equals(isCheckQty, "y") && NumberUtils.equal(tmpRemainQty, BigDecimal.ZERO)) {
						tbResult.setObject("tf_m_stat", 5);
						tbResult.setObject("is_auto_bind", "n");
						tbResult.setObject("mp_stat_t", 0);
					}
				}
			}
			String isBind = tbResult.getString("is_bind");
			if(StringUtils.equals(isBind, "y")) {
				String feederCode = tbResult.getString("feeder_code");
				// Each non-empty feeder is collected at most once.
				if(!feederList.contains(feederCode) && StringUtils.isNotEmpty(feederCode)) {
					// With is_rx_bind_k "y", every bound feeder is collected regardless of status.
					if(StringUtils.equals(isRxBindK, "y")) {
						feederList.add(feederCode);
						continue;
					}
					boolean tmpIsUnbind = mtrlTfType == 4 && tfMmStat != 5;
					// Skipped when mtrl_tf_type is 4 and tf_m_stat is not 5, or when tf_m_stat is
					// 2.
					if(!tmpIsUnbind && tfMmStat != 2) {
						feederList.add(feederCode);
					}
				}
			}
		}
		int mesp0034Val = getMesp0034(orgCode, phaseCode);
		if(mesp0034Val == 0) {
			// When MESP0034 is 0, every row sharing a negative main code is flagged. Its cause is
			// overwritten with smt.msg.0878, including rows flagged above.
			tbResultTable.stream().filter(x -> aMinusList.contains(x.getString("main_code")))
				.forEach(x -> {
					x.setObject("is_check_qty", "y");
					x.setObject("check_cause", messageHelper.getAsFormat("smt.msg.0878", new Object[0]));
				});
		}

		DataTable tbLpnBindTable = getMoBindBsMnLpn(orgCode, moCode);
		for(DataRow tbLpnBindRow : tbLpnBindTable.getRows()) {
			long mnInc = tbLpnBindRow.getLong("mn_inc");
			tbLpnBindRow.getString("lpn_id");
			String feederCode = tbLpnBindRow.getString("feeder_code");
			// A binding without a feeder is only marked unbound and never goes through the feeder
			// unbind call.
			if(StringUtils.isEmpty(feederCode)) {
				updateBsMnLpnIsBindToN(mnInc);
				continue;
			}
			if(feederList.contains(feederCode)) {
				// p is shared with the earlier lookups, so it must be cleared before reuse.
				p.clear();
				p.setObject("aorg_code", orgCode);
				p.setObject("dr_mn_lpn", tbLpnBindRow);
				//按tbBsMnLpn.mn_inc发射单个物料上料机状态为线上结余
				smtEquipCommonService.smtFeederUnBindByMnInc(p);
			}
		}
	}
}
