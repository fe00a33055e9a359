/*
 * Turns a sectioned Yamaha placement program into placement result rows for the current
 * production-line device. The file is read line by line, and marker lines switch the parser
 * between a component section, a feeder section, a tray section and a placement-data section.
 * Component, feeder and tray rows are only collected into lists. Each placement row is then
 * matched against whatever those lists hold so far, so a placement only finds feeders and
 * components that appear on earlier lines. Matched rows with a known device become result rows,
 * and device problems become error rows; both go back in one ParserResult.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yamaha.yamahafsgs;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.yamaha.YamahaCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.yamaha.dto.FeedDsDto;
import com.renvevex.ims.smt.service.pgmanalysis.yamaha.dto.MtrlDsDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述:雅马哈G5,F8,S 模板解析
 */
public class YamahaFsgsAnalysis extends AbstractPgmAnalysis {
	private Logger logger = LoggerFactory.getLogger(YamahaFsgsAnalysis.class);

	/** 国际化转化 */
	private MessageHelper messageHelper;

	public YamahaFsgsAnalysis(AppBeanContext appBeanContext) {
		super(appBeanContext);
		this.messageHelper = appBeanContext.getMessageHelper();
	}

	/**
	 * 方法描述：真正的业务解析方法
	 *
	 * @param attRow 附件Row
	 */
	@Override
	protected ParserResult parseAtt(DataRow attRow) {

		ParserResult result = new ParserResult();
		String encodeCode = getEncodeCode();
		// An empty or missing encode_code setting falls back to UTF-8.
		Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;

		/**
		 * 功能描述：存放错误信息
		 */
		List<DataRow> errorMsgList = new ArrayList<>();

		/**
		 * 功能描述：存放结果信息
		 */
		List<DataRow> resultFormList = new ArrayList<>();

		// Each marker line sets one of these section flags and clears the other three, so at most
		// one is true at a time. Lines before the first marker are ignored.
		boolean aFlagPart = false;
		boolean aFlagFeeder = false;
		boolean aFlagLoc = false;
		boolean aFlagTray = false;
		boolean aErrorFlg = false;

		// 存放L零件的信息
		List<MtrlDsDto> mtrlDsList = new ArrayList<>();

		// 存放Feeder的信息
		List<FeedDsDto> feedDsList = new ArrayList<>();

		List<String> lines = null;
		try {
			// Any read failure is rethrown as a BusinessException that keeps the original
			// exception as its cause.
			lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
		String isDoublePos1 = getProPrmIsDoublePos1();
		// Translates the program's device codes to IMS device codes, which are then looked up in
		// the production-line device table below.
		Map<String, String> deviceMap = SmtPgmAnalysisUtil.splitDeviceMap(getProPrmDeviceMap());
		DataTable dsDevRowList = getPlDevTable();

		for (int i = 0; i < lines.size(); i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			debug("rowIdx:[{}],rowData:[{}]", i, rowData);

			// Markers are compared after trimming and without regard to case; the marker line
			// itself produces no data.
			if (StringUtils.equalsIgnoreCase(rowData, ":L-CMPNT")) {
				aFlagPart = true;
				aFlagFeeder = false;
				aFlagLoc = false;
				aFlagTray = false;
				continue;
			} else if (StringUtils.equalsIgnoreCase(rowData, ":FEEDER")) {
				aFlagFeeder = true;
				aFlagPart = false;
				aFlagLoc = false;
				aFlagTray = false;
				continue;

			} else if (StringUtils.equalsIgnoreCase(rowData, ":TRAY")) {
				aFlagTray = true;
				aFlagFeeder = false;
				aFlagPart = false;
				aFlagLoc = false;
				continue;

			} else if (StringUtils.equalsIgnoreCase(rowData, ":P-DAT01")) {
				aFlagTray = false;
				aFlagFeeder = false;
				aFlagPart = false;
				aFlagLoc = true;
				continue;

			}
			if (aFlagPart || aFlagFeeder || aFlagLoc || aFlagTray) {
				String[] arr = rowData.split(",");
				// 处理L零件
				if (aFlagPart && arr.length > 1) {
					MtrlDsDto mtrlDs = new MtrlDsDto();
					mtrlDs.setId(arr[0]);
					mtrlDs.setMtrlCode(arr[1]);
					mtrlDsList.add(mtrlDs);
					continue;
				} else {
					// 处理Feeder
					if (aFlagFeeder && arr.length > 4) {
						FeedDsDto feedDs = new FeedDsDto();
						feedDs.setPosCode(arr[3]);
						feedDs.setSubCode(arr[1]);
						feedDs.setDevCode(arr[0]);
						feedDs.setMtrlSeq(arr[4]);
						feedDs.setPosType(1);
						String model = getProPrmSmtModelPro();
						// 双轨机型处理
						if (StringUtils.equalsIgnoreCase(model, "F8S_DOUBLEFEEDER") ||
								StringUtils.equalsIgnoreCase(model, "G5S_DBOUBLEFEEDER")) {
							String tmp = null;
							String arr3 = arr[3];
							// The last two characters of the position, for example "23" from
							// "1023", are passed with the is_double_pos_1 setting to getPos, and
							// the position becomes sub, dash, then that result.
							String arr3Right2 = StringUtils.right(arr3, 2);
							try {
								tmp = YamahaCommonMethod.getPos(isDoublePos1, arr3Right2);
								feedDs.setPos(arr[1] + "-" + tmp);
							} catch (NumberFormatException e) {
								// 站位无法解析时记录错误并停止解析
								String errMsg = messageHelper.getAsFormat("smt.msg.0864", new Object[]{arr3Right2, i+1});
								DataRow errRow = DataRowImpl.create();
								errRow.setObject("msg_code", "SMT0864");
								errRow.setObject("msg", errMsg);
								errorMsgList.add(errRow);
								// Leaves the whole line loop, not just this row, so no later lines
								// are read and only the rows gathered so far are returned together
								// with this error.
								break;
							}
						} else {
							// For example, sub "1" and position "1023" give "123".
							feedDs.setPos(arr[1] + StringUtils.right(arr[3], 2));
						}
						feedDsList.add(feedDs);
					}
					// 处理Tray
					if (aFlagTray && arr.length > 4) {
						FeedDsDto feedDs = new FeedDsDto();
						feedDs.setPosCode(arr[3]);
						feedDs.setSubCode(arr[1]);
						feedDs.setDevCode(arr[0]);
						feedDs.setMtrlSeq(arr[4]);
						feedDs.setPosType(2);
						// For example, sub "2" and position "4005" give "T-205".
						feedDs.setPos("T-" + arr[1] + StringUtils.right(arr[3], 2));
						feedDsList.add(feedDs);
					}
					// (3)处理生产资料信息
					if (aFlagLoc && arr.length > 20) {

						String aPosCode = StringUtils.right(arr[9], 3);
						String aSubCode = arr[8];
						String aDevCode = arr[7];
						String aMtrlSeq = arr[4];
						String tmp = aPosCode + aSubCode + aDevCode + aMtrlSeq;
						// (1)比对Feeder
						Optional<FeedDsDto> feedDsFindAny = feedDsList.stream()
								.filter(x -> StringUtils.equalsIgnoreCase((x.getPosCode() + x.getSubCode() + x.getDevCode() + x.getMtrlSeq()), tmp))
								.findAny();
						// (2)比对Mtrl
						Optional<MtrlDsDto> mtrlDsFindAny = mtrlDsList.stream()
								.filter(x -> StringUtils.equalsIgnoreCase(x.getId(), aMtrlSeq))
								.findAny();
						// A placement row with no matching feeder or component is dropped silently
						// and adds no error row.
						if (StringUtils.isEmpty(tmp) || !feedDsFindAny.isPresent() || !mtrlDsFindAny.isPresent()) {
							continue;
						}
						String aImsDevCode = deviceMap.get(aDevCode);
						Optional<DataRowImpl> dsDevRowFindAny = dsDevRowList.stream().filter(x -> StringUtils.equalsIgnoreCase(x
								.getString("dev_code"), aImsDevCode)).findAny();
						// An unmapped device, or a mapped code missing from the line's device
						// table, adds an SMT0836 error for that row. Parsing then moves on to the
						// next line.
						if (StringUtils.isEmpty(aImsDevCode) || !dsDevRowFindAny.isPresent()) {
							aErrorFlg = true;
							String errMsg = messageHelper.getAsFormat("smt.msg.0836", new Object[]{aDevCode});
							DataRow errRow = DataRowImpl.create();
							errRow.setObject("msg_code", "SMT0836");
							errRow.setObject("msg", errMsg);
							errorMsgList.add(errRow);
							continue;
						}
						DataRow dsDevRow = dsDevRowFindAny.get();
						FeedDsDto feedDs = feedDsFindAny.get();
						MtrlDsDto mtrlDs = mtrlDsFindAny.get();
						DataRow resultForm = DataRowImpl.create();
						resultForm.setObject("dev_code", dsDevRow.getString("dev_code"));
						resultForm.setObject("sub_code", arr[8]);
						resultForm.setObject("pos_code", feedDs.getPos());
						resultForm.setObject("mtrl_code", mtrlDs.getMtrlCode());
						// The placement reference is field 20, and the coordinates come from
						// fields 0 to 2, with zero as the fallback. The dosage is always one per
						// row.
						resultForm.setObject("point_loc", arr[20]);
						resultForm.setObject("dosage", BigDecimal.ONE);
						resultForm.setObject("x_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[0], BigDecimal.ZERO));
						resultForm.setObject("y_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[1], BigDecimal.ZERO));
						resultForm.setObject("r_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[2], BigDecimal.ZERO));

						resultFormList.add(resultForm);
					}
				}
			}
		}
		result.addErrorList(errorMsgList);
		result.addResultList(resultFormList);
		return result;
	}

	/**
	 * Reads the pro_prm settings of the current production-line device. Each getter below returns
	 * an empty string when its key is absent or empty.
	 */
	private DataRow getProPrm() {
		DataRow proPrm = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		return proPrm;
	}

	private String getProPrmSmtModelPro() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("smt_model_pro") ? proPrm.getString("smt_model_pro") : "";
	}

	private String getProPrmDeviceMap() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("device_map") ? proPrm.getString("device_map") : "";
	}

	private String getProPrmIsDoublePos1() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("is_double_pos_1") ? proPrm.getString("is_double_pos_1") : "";
	}

	private String getEncodeCode() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
	}

	private void debug(String str, Object... params) {
		if (this.logger.isDebugEnabled()) {
			this.logger.debug(str, params);
		}
	}

}
