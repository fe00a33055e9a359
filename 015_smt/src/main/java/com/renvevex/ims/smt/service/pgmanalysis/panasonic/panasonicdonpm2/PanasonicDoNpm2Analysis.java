/*
 * Turns a Panasonic NPM placement-program attachment into placement rows for the current
 * production-line device. parseAtt reads the process parameters stored on the current line-device
 * row and hands the raw attachment bytes to PanasonicNpmCommon, which returns position and part
 * lists. iteratorCdsPositionDto then gives each position a position code, a sub code and a target
 * device from the sub_map setting, and addTmpDs builds one row per accepted position. Problems are
 * gathered as message rows in the ParserResult instead of stopping the run, except a missing
 * sub_map, which ends parsing at once.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdonpm2;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.PanasonicNpmCommon;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsPartDto;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.CdsPositionDto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.NumberUtils;

public class PanasonicDoNpm2Analysis extends AbstractPgmAnalysis {

	private MessageHelper messageHelper;
	private CheckHelper checkHelper;
	private Logger logger = LoggerFactory.getLogger(PanasonicDoNpm2Analysis.class);

	public PanasonicDoNpm2Analysis(AppBeanContext appBeanContext) {
		super(appBeanContext);
		this.messageHelper = appBeanContext.getMessageHelper();
		this.checkHelper = appBeanContext.getCheckHelper();
	}

	@Override
	protected ParserResult parseAtt(DataRow attRow) {
		ParserResult result = new ParserResult();
		getSmtModelPro(); // SMT设备型号

		String encodeCode = getEncodeCode();
		DataRow currentPlDevRow = getCurrentPlDevRow();
		String devCode = currentPlDevRow.getString("dev_code");
		currentPlDevRow.getString("dmd_code");
		DataTable dsDevList = getPlDevTable();
		String prodCode = getBaseDataRow().getString("prod_code");
		int bomSide = getBaseDataRow().getInt("bom_side");
		// Starts at 1 and is replaced by the product's joined_board value; it decides below how
		// many times the rows are added.
		int jBbCount = 1;

		List<DataRow> tmpDsList = new ArrayList<>();
		List<DataRow> errorMsgList = new ArrayList<DataRow>();

		jBbCount = getBsMtrlSmtJoinedBoard(prodCode);

		String subMap = getProPrmSubMap();
		// Without a sub_map no sub code can resolve to a device, so every position would be
		// dropped; the method instead returns only the SMT0836 error for the current device.
		if (StringUtils.isEmpty(subMap)) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0836", devCode);
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0836");
			errRow.setObject("msg", errMsg);
			result.addError(errRow);
			return result;
		}

		PanasonicNpmCommon instance = new PanasonicNpmCommon(appBeanContext);
		//获得公共解析数据；

		DataRow paramMap = DataRowImpl.create();
		// Packs the BOM side, the raw attachment bytes, the process parameters and the encoding as
		// input for the shared NPM parser.
		paramMap.setObject("bom_side", bomSide);
		paramMap.setObject("att_data", attRow.getBytes("att_data"));
		paramMap.setObject("pro_prm", getProPrm());
		paramMap.setObject("encode_code", encodeCode);

		DataRow resultMap = instance.npmCommonAnalysisMethod(paramMap);
		// The shared parser returns its two lists under these keys; positions refer to parts
		// through the material index.
		List<CdsPositionDto> cdsPositionDtoList = resultMap.getObject("cds_position_dto_list", ArrayList.class);
		List<CdsPartDto> cdsPartDtoList = resultMap.getObject("cds_part_dto_list", ArrayList.class);

		tmpDsList = iteratorCdsPositionDto(dsDevList, cdsPositionDtoList, cdsPartDtoList, errorMsgList);

		//如果是一个产品多个单板的，且配置了产品工时不分配，那么走此处
		String isProdJoinqty = StringUtils.trimToEmpty(this.getProPrmIsProdJoinqty());
		// With a joined-board count of 3 and is_prod_joinqty set to Y, the same row list is added
		// three times, so each placement is counted once per joined board.
		if (jBbCount > 1 && StringUtils.equalsIgnoreCase(isProdJoinqty, "Y")) {
			for (int i = 0; i < jBbCount; i++) {
				result.addResultList(tmpDsList);
			}
		} else {
			result.addResultList(tmpDsList);
		}

		result.addErrorList(errorMsgList);
		return result;
	}

	/**
	 * Turns each parsed position into one placement row. Positions that have no matching part, no
	 * mapped sub code or a device missing from the line are skipped; only the mapped-sub-code case
	 * adds no error row.
	 */
	private List<DataRow> iteratorCdsPositionDto(DataTable dsDevList, List<CdsPositionDto> cdsPositionDtoList, List<CdsPartDto> cdsPartDtoList, List<DataRow> errorMsgList) {
		List<DataRow> tmpDsList = new ArrayList<>();
		getCurrentPlDevRow().getString("dev_code");
		//这是有子映射的情况
		Map<String, List<String>> subMapInfoMap = this.geProPrmSubMapInfo();
		for (CdsPositionDto cdsPositionDto : cdsPositionDtoList) {
			String rawPosCode = cdsPositionDto.getPosCode(); // 现在原始的PosCode
			String partId = cdsPositionDto.getMtrlIndex();
			String aDevCode = null;
			String aPosCode = null;
			String aSubCode = null;
			String aMtrlCode = null;
			String aPointLoc = null;

			String aSeqStr = null;
			// Takes the program number from the start of the position code: "123456" gives "12"
			// and "1234" gives "1". If the text is not a number, the value falls back to zero.
			if (rawPosCode.length() >= 6) {
				aSeqStr = rawPosCode.substring(0, 2); // 取前二位位程序号
			} else {
				aSeqStr = rawPosCode.substring(0, 1); // 取前一位位程序号
			}
			BigDecimal l = BigDecimal.ZERO;
			try {
				l = NumberUtils.parseNumber(aSeqStr, BigDecimal.class);
			} catch (Exception e) {
				l = BigDecimal.ZERO;
			}

			//获得cdspartDto
			CdsPartDto currentCdsPartDto = null;
			// There is no break, so if several parts share the index, the last one in the list is
			// used.
			for (int i = 0; i < cdsPartDtoList.size(); i++) {
				CdsPartDto cdsPartDto = cdsPartDtoList.get(i);
				if (StringUtils.equalsIgnoreCase(cdsPartDto.getMtrlIndex(), partId)) {
					currentCdsPartDto = cdsPartDto;
				}
			}

			if (null == currentCdsPartDto) {
				String errMsg = this.messageHelper.getAsFormat("smt.msg.0865", partId);
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code", "SMT0865");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
				continue;
			}
			//如果是主辅机台
			if (StringUtils.equalsIgnoreCase(this.getProPrmIsFirstsubDev(), "Y")) {
				// In primary/secondary-device mode, a program number of zero or less keeps the raw
				// code. Otherwise odd numbers map to 1 and even numbers to 2: "12xxxx" gives 2 and
				// "3xxx" gives 1.
				if (l.compareTo(BigDecimal.ZERO) <= 0) {
					aPosCode = rawPosCode;
				} else {
					BigDecimal[] remain = l.divideAndRemainder(new BigDecimal("2"));
					BigDecimal mold = remain[1]; //取模
					l = (mold.compareTo(BigDecimal.ZERO) == 0) ? new BigDecimal("2") : BigDecimal.ONE;
					aPosCode = editAaPosCodeWithFeederType(currentCdsPartDto, cdsPositionDto, l, rawPosCode);
				}
			} else { // 长度不少于6位取前两位作为程序号，否则取前一位；非数字按0处理
				String aStr = rawPosCode;
				String kStr = null;
				if (aStr.length() >= 6) {
					kStr = StringUtils.left(aStr, 2);
				} else {
					kStr = StringUtils.left(aStr, 1);
				}
				int k = 0;
				if (CoreUtils.isInteger(kStr)) {
					k = Integer.parseInt(kStr);
				}
				// Going through int drops leading zeros: "051234" with side S gives "5" + "1234" +
				// "-S", that is "51234-S".
				l = new BigDecimal(k + "");
				aPosCode = l + StringUtils.right(aStr, 4) + "-" + cdsPositionDto.getSide();
			}

			// The sub code is the first character of the built position code, so it is the reduced
			// program number except when the raw code was kept.
			aSubCode = aPosCode.substring(0, 1); // 存入子项
			if (StringUtils.isEmpty(aSubCode)) {
				String errMsg = this.messageHelper.getAsFormat("smt.msg.0867", aSubCode);
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code", "SMT0867");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
				continue;
			}

			//双机种映射处理：
			String keyDevCode = this.isSubMapHasSubCode(aSubCode, subMapInfoMap);
			if (StringUtils.isEmpty(keyDevCode)) {
				continue;
			}
			aDevCode = keyDevCode;
			final String aDevCodeFinal = aDevCode;
			// The mapped device must also be one of the line's devices, matched
			// case-insensitively; otherwise the position gets an SMT0840 error.
			Optional<DataRowImpl> findAny = dsDevList.stream().filter(x -> {
				return StringUtils.equalsIgnoreCase(aDevCodeFinal, x.getString("dev_code"));
			}).findAny();
			if (!findAny.isPresent()) {
				String errMsg = this.messageHelper.getAsFormat("smt.msg.0840", aDevCodeFinal);
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code", "SMT0840");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
				continue;
			}

			//走到这里说明，存在有效子项；
			aMtrlCode = currentCdsPartDto.getMtrlCode();
			aPointLoc = cdsPositionDto.getPointLoc();

			//有的会调整贴片顺序在location里面，尾数加上-1等等。
			if (StringUtils.equalsIgnoreCase(this.getProPrmDelLocSuffix(), "Y")) {
				if (aPointLoc.contains("_")) {
					aPointLoc = aPointLoc.substring(0, aPointLoc.indexOf("_"));
				}
				if (aPointLoc.contains("-")) {
					aPointLoc = aPointLoc.substring(0, aPointLoc.indexOf("-"));
				}
			}

			DataRow tmpDs = addTmpDs(aMtrlCode, aDevCode, aPosCode, aPointLoc, cdsPositionDto, currentCdsPartDto);
			tmpDsList.add(tmpDs);
		}
		return tmpDsList;
	}

	/**
	 * Builds one placement row with a dosage of 1. The position type is 2 for TRAY feeders and 1
	 * for all others. The skip flag is Y only when the part's skip value is "1".
	 */
	private DataRow addTmpDs(String aMtrlCode, String aDevCode, String aPosCode, String aPointLoc, CdsPositionDto cdsPositionDto, CdsPartDto cdsPartDto) {
		DataRow tmpDs = DataRowImpl.create();
		tmpDs.setObject("mtrl_code", aMtrlCode); // 料号
		tmpDs.setObject("dosage", BigDecimal.ONE);
		tmpDs.setObject("dev_code", aDevCode);
		// Repeats the first character of the position code, which is also the sub code used for
		// device mapping.
		tmpDs.setObject("sub_code", aPosCode.substring(0, 1)); // 子项
		tmpDs.setObject("pos_code", aPosCode); // 坐标
		tmpDs.setObject("pos_type", StringUtils.equalsIgnoreCase(cdsPartDto.getFeederType(), "TRAY") ? 2 : 1); // 坐标类型

		tmpDs.setObject("fed_desc", cdsPartDto.getFeederType()); // 供料器类型

		tmpDs.setObject("is_skip", StringUtils.equalsIgnoreCase(cdsPartDto.getSkip(), "1") ? "Y" : "N"); // 是否跳料
		tmpDs.setObject("x_point", cdsPositionDto.getX());
		tmpDs.setObject("y_point", cdsPositionDto.getY());
		tmpDs.setObject("r_point", cdsPositionDto.getA());
		tmpDs.setObject("board_code", cdsPositionDto.getBoardCode());
		tmpDs.setObject("point_loc", aPointLoc); // 松下的PonitLoc
		return tmpDs;
	}

	/**
	 * Builds the position code from the reduced program number l and the part's feeder type.
	 */
	private String editAaPosCodeWithFeederType(CdsPartDto currentCdsPartDto, CdsPositionDto cdsPositionDto, BigDecimal l, String rawPosCode) {
		String aPosCode = null;
		String feederType = StringUtils.trimToEmpty(currentCdsPartDto.getFeederType());
		int sub = -1;
		if (StringUtils.equalsIgnoreCase(feederType, "Tray")) {
			// For a tray part, l = 2 and raw "121503" give "2-T03", using only the last two raw
			// characters.
			aPosCode = l.toString() + "-T" + StringUtils.right(rawPosCode, 2);
		} else {
			// For any other feeder, l = 2, raw "121503" and side S give "21503-S".
			aPosCode = l.toString() + StringUtils.right(rawPosCode, 4) + "-" + cdsPositionDto.getSide();
		}
		return aPosCode;
	}

	/**
	 * 映射配置中是否有SubCode，有则返回对应的设备，多个匹配时取最后一个
	 */
	private String isSubMapHasSubCode(String subCode, Map<String, List<String>> subMapInfoMap) {
		// 遍历全部取出keyDev;
		String keyDevCode = null;
		// All entries are scanned with no early exit, so when a sub code is in several entries the
		// last match in HashMap iteration order wins, and that order is not the order of the
		// configuration.
		for (Map.Entry<String, List<String>> entry : subMapInfoMap.entrySet()) {
			List<String> list = entry.getValue();

			boolean match = list.stream().anyMatch(x -> {
				return StringUtils.equalsIgnoreCase(x, subCode);
			});
			if (match) {
				keyDevCode = entry.getKey();
			}
		}
		return keyDevCode;
	}

	//获得子项目映射信息；
	private Map<String, List<String>> geProPrmSubMapInfo() {
		// Parses sub_map text such as "DEV1=1,2;DEV2=3" into device code → list of sub codes. A
		// group without exactly one "=" is ignored, and a repeated device key replaces the earlier
		// entry.
		Map<String, List<String>> subMapInfoMap = new HashMap<>(16);
		String subMap = StringUtils.trimToEmpty(this.getProPrmSubMap());
		String[] split = subMap.split(";");
		for (String group : split) {
			String[] keyValStr = group.split("="); // 设备=子项
			if (keyValStr.length == 2) {
				String key = keyValStr[0];
				String val = StringUtils.trimToEmpty(keyValStr[1]);
				// Only the whole value is trimmed, so in "1, 2" the second item stays " 2", keeps
				// its space and cannot match a one-character sub code.
				String[] valArr = val.split(",");
				subMapInfoMap.put(keyValStr[0], Arrays.asList(valArr));
			}
		}
		return subMapInfoMap;
	}

	/**
	 * 料件SMT资料中是否有Joined Board 有为几
	 */
	private int getBsMtrlSmtJoinedBoard(String prodCode) {
		// Returns 1 when the product has no SMT record or its joined_board field is empty, which
		// leaves the rows added only once.
		int joinedBoard = 1;
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", getBaseDataRow().getString("org_code"));
		p.setObject("mtrl_code", prodCode);
		//校验产品的SMT资料
		DataRow bsMtrlSmtRow = checkHelper.checkData("bs_mtrl_smt", p, 0L);
		if (null != bsMtrlSmtRow && bsMtrlSmtRow.existsAndNotEmpty("joined_board")) {
			joinedBoard = bsMtrlSmtRow.getInt("joined_board");
		}
		return joinedBoard;
	}

	private DataRow getProPrm() {
		// The process parameters are read anew from the current line-device row on each call. The
		// getters below return "" for an absent or empty key, which never equals "Y" in the checks
		// above.
		return getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
	}

	private String getSmtModelPro() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("smt_model_pro") ? proPrm.getString("smt_model_pro") : "";
	}

	private String getEncodeCode() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
	}

	private String getProPrmIsFirstsubDev() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("is_firstsub_dev") ? proPrm.getString("is_firstsub_dev") : "";
	}

	private String getProPrmDelLocSuffix() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("del_loc_suffix") ? proPrm.getString("del_loc_suffix") : "";
	}

	private String getProPrmSubMap() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("sub_map") ? proPrm.getString("sub_map") : "";
	}

	private String getProPrmIsProdJoinqty() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("is_prod_joinqty") ? proPrm.getString("is_prod_joinqty") : "";
	}

	private void debug(String log, Object... params) {
		if (logger.isDebugEnabled()) {
			logger.debug(log, params);
		}
	}
}
