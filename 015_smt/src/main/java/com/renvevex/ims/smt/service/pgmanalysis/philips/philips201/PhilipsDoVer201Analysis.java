/*
 * Turns an uploaded text attachment into placement rows for the current device. parseAtt decodes
 * the attachment bytes with the configured encoding and checks that the device is among the
 * SPRO009 device rows. It then locates the FEEDER and COMPONENT header lines and builds feeder
 * records from FEEDER lines and pick records from PICK lines. Finally it emits result rows by
 * joining each COMPONENT line to the feeder records through the component id. Errors go into a
 * DataRow list that is carried back in the ParserResult alongside the rows.
 */
package com.renvevex.ims.smt.service.pgmanalysis.philips.philips201;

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
import com.renvevex.ims.smt.service.pgmanalysis.philips.PhilipsCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.philips.dto.CdsTmpDto;
import com.renvevex.ims.smt.service.pgmanalysis.philips.dto.PickTmpDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Philips Do Ver2.01文件夹解析
 */
public class PhilipsDoVer201Analysis extends AbstractPgmAnalysis {

	/**
	 * Used only through debug(), which skips the call unless debug logging is on.
	 */
	private Logger logger = LoggerFactory.getLogger(PhilipsDoVer201Analysis.class);

	private MessageHelper messageHelper;

	/**
	 * Caches the message helper so the error builders can format localized SMT messages.
	 */
	public PhilipsDoVer201Analysis(AppBeanContext appBeanContext) {
		super(appBeanContext);
		this.messageHelper = appBeanContext.getMessageHelper();
	}

	/**
	 * Returns early, with only the errors gathered so far, when no SPRO009 device rows exist, when
	 * the current device is not among them, or when the FEEDER header is absent. A missing
	 * COMPONENT header records an error, but parsing still continues.
	 */
	@Override
	protected ParserResult parseAtt(DataRow attRow) {

		ParserResult result = new ParserResult();

		// 编码
		String encodeCode = getEncodeCode();
		// An empty encode_code falls back to UTF-8; an unknown charset name makes Charset.forName
		// throw.
		Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;

		List<DataRow> errorMsgList = new ArrayList<>();
		List<DataRow> resultFormList = new ArrayList<>();

		// 1.判断当前dev_code是否在SPRO009解析方式的设备列表中
		String devCode = this.getCurrentPlDevRow().getString("dev_code");
		String dmdCode = this.getCurrentPlDevRow().getString("dmd_code");
		String attName = attRow.getString("att_name");

		List<String> lines = null;
		try {
			// Read failures are rethrown as BusinessException, so they abort the call instead of
			// landing in the error list.
			lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
		DataTable tableFileInfoList = getPlDevTable();
		// Keeps only device rows whose pro_ana_id equals SPRO009, ignoring case.
		List<DataRow> dsDevList = tableFileInfoList.stream()
				.filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO009"))
				.collect(Collectors.toList());
		// An empty list means no device uses this parse method, reported as SMT0854 with the
		// device, dmd code and method name.
		if (null == dsDevList || dsDevList.size() <= 0) {
			String spro009Name = this.messageHelper.get("pro_ana_id.SPRO009");
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0854", devCode, dmdCode, spro009Name);
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0854");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
			result.addErrorList(errorMsgList);
			return result;
		}
		// Device codes are compared without regard to case.
		Optional<DataRow> findAny = dsDevList.stream()
				.filter(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), devCode)).findAny();
		if (!findAny.isPresent()) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0855", devCode);
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0855");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
			result.addErrorList(errorMsgList);
			return result;
		}

		// 2.根据LOC文本进行解析
		// 遍历Loc文本找到FEEDER-> Cds_tmp
		List<CdsTmpDto> cdsTmpDtoList = new ArrayList<>();
		// The FEEDER header supplies the column names used to read every FEEDER line, so parsing
		// cannot go on without it.
		String[] posHeadArr = iteratorToFindFsNbFdrSltComponentIdFeederId(attName, errorMsgList, lines);
		if (null == posHeadArr) {
			result.addErrorList(errorMsgList);
			return result;
		}
		// Its result is not checked here; both header lookups report the same SMT0868 code.
		String[] locHeadArr = iteratorToFindItemCodeGlobComponentId(attName, errorMsgList, lines);
		// Feeder records must exist before COMPONENT lines are processed, because each component
		// is matched against them.
		iteratorToAddCdsTmpDto(posHeadArr, cdsTmpDtoList, lines);

		// 遍历Loc文本找到PICK —> Pick_tmp
		List<PickTmpDto> pickTmpDtoList = new ArrayList<>();
		iteratorToAddPickTmpDto(pickTmpDtoList, lines);

		// 遍历Loc文本找到COMPONENT
		iteratorToAddMesPgmDt(locHeadArr, cdsTmpDtoList, pickTmpDtoList, resultFormList, lines);

		result.addErrorList(errorMsgList);
		result.addResultList(resultFormList);
		return result;
	}

	/**
	 * 遍历Loc文本找到FEEDER的表头行
	 * 
	 * @param attName      附件名
	 * @param errorMsgList 错误信息列表
	 * @param lines        文本列表
	 * @return 表头列数组，未找到时为null
	 */
	private String[] iteratorToFindFsNbFdrSltComponentIdFeederId(String attName, List<DataRow> errorMsgList,
			List<String> lines) {
		debug("method:[{}] begin", "iteratorToFindFsNbFdrSltComponentIdFeederId");
		// 最终需要解析的文本关键字
		final String fsNb = "fs_nb";
		final String fdr = "Fdr";
		final String slt = "slt";
		final String componentId = "component_id";
		final String feederId = "feeder_id";
		final String tgPos = "tg_pos";

		String[] result = null;

		// Takes the first line that contains all six keywords, ignoring case; any later matching
		// line is ignored.
		for (int i = 0; i < lines.size(); i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			debug("rowIndex:[{}],rowData:[{}]", i, rowData);
			if (StringUtils.containsIgnoreCase(rowData, fsNb) && StringUtils.containsIgnoreCase(rowData, fdr)
					&& StringUtils.containsIgnoreCase(rowData, slt)
					&& StringUtils.containsIgnoreCase(rowData, componentId)
					&& StringUtils.containsIgnoreCase(rowData, feederId)
					&& StringUtils.containsIgnoreCase(rowData, tgPos)) {
				result = splitWithCr(rowData);
				break;
			}
		}
		// Reported as SMT0868 with the attachment name, and the caller then stops.
		if (null == result) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0868", attName);
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0868");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
		}
		debug("method:[{}] complete", "iteratorToFindFsNbFdrSltComponentIdFeederId");
		return result;
	}

	/**
	 * 遍历Loc文本找到COMPONENT的表头行
	 * 
	 * @param attName      附件名
	 * @param errorMsgList 错误信息列表
	 * @param lines        文本列表
	 * @return 表头列数组，未找到时为null
	 */
	private String[] iteratorToFindItemCodeGlobComponentId(String attName, List<DataRow> errorMsgList,
			List<String> lines) {
		debug("method:[{}] begin", "iteratorToFindItemCodeGlobComponentId");
		final String itemCode = "item-code";
		final String glob = "glob";
		final String componentId = "component_id";
		String[] result = null;
		for (int i = 0; i < lines.size(); i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			debug("rowIdx:[{}],rowData:[{}]", i, rowData);
			// The first line holding item-code, glob and component_id, ignoring case, becomes the
			// COMPONENT header.
			if (StringUtils.containsIgnoreCase(rowData, itemCode) && StringUtils.containsIgnoreCase(rowData, glob) && StringUtils.containsIgnoreCase(rowData, componentId)) {
				result = splitWithCr(rowData);
				break;
			}
		}
		if(null == result) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0868", attName);
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0868");
			errRow.setObject("msg", errMsg);
			errorMsgList.add(errRow);
		}
		debug("method:[{}] complete", "iteratorToFindItemCodeGlobComponentId");
		return result;
	}

	/**
	 * For every line whose first column is FEEDER, ignoring case, values are looked up by the
	 * FEEDER header names, and one CdsTmpDto is appended per line.
	 */
	private void iteratorToAddCdsTmpDto(String[] posHeadArr, List<CdsTmpDto> ddsTmpDtoList, List<String> lines) {
		debug("method:[{}] begin", "iteratorToAddCdsTmpDto");
		final String feeder = "FEEDER";
		final String fsNbKey = "fs_nb";
		final String fdrKey = "fdr";
		final String sltKey = "slt";
		final String tgPosKey = "tg_pos";
		final String naKey = "N/A"; 
		for (int i = 0; i < lines.size(); i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			String[] arr = splitWithCr(rowData);
			if (null != arr && arr.length > 0 && StringUtils.equalsIgnoreCase(arr[0], feeder)) {
				Map<String, String> aMap = PhilipsCommonMethod.getValueMap(posHeadArr, arr);

				String tmp = StringUtils.trimToEmpty(aMap.get(fsNbKey));
				// The sub code is the last character of the trimmed fs_nb, or empty when fs_nb is
				// empty.
				String aSubCode = StringUtils.right(tmp, 1);

				// （注：Fdr 不足兩位補0放前方）
				String fdrStr = StringUtils.trimToEmpty(aMap.get(fdrKey));
				String sltStr = StringUtils.trimToEmpty(aMap.get(sltKey));
				StringBuffer sb = new StringBuffer();
				// Example: fs_nb "12A", Fdr "3", slt "1" gives pos code "A-03-1". Fdr values of
				// two or more characters are kept as they are.
				sb.append(aSubCode).append("-").append(StringUtils.leftPad(fdrStr, 2, '0')).append("-").append(sltStr);
				String aPosCode = sb.toString();

				// guide pos 若等于N/A ，则置为NULL
				String tgPosStr = StringUtils.trimToEmpty(aMap.get(tgPosKey));
				// N/A in any letter case becomes null.
				tgPosStr = StringUtils.equalsIgnoreCase(tgPosStr, naKey) ? null : tgPosStr;

				String componentIdStr = StringUtils.trimToEmpty(aMap.get("component_id"));
				
				String feederIdStr = StringUtils.trimToEmpty(aMap.get("feeder_id"));

				CdsTmpDto cdsTmpDto = new CdsTmpDto();
				// The raw fs_nb, fdr and slt values are stored untrimmed, while the sub code and
				// pos code use the trimmed ones.
				cdsTmpDto.setFsNb(aMap.get(fsNbKey));
				cdsTmpDto.setFdr(aMap.get(fdrKey));
				cdsTmpDto.setSlt(aMap.get(sltKey));
				cdsTmpDto.setSubCode(aSubCode);
				cdsTmpDto.setPosCode(aPosCode);
				cdsTmpDto.setMtrlCode(componentIdStr);
				cdsTmpDto.setFedDesc(feederIdStr);
				cdsTmpDto.setTopGuidePosition(tgPosStr);

				ddsTmpDtoList.add(cdsTmpDto);
			}
		}
		debug("method:[{}] complete", "iteratorToAddCdsTmpDto");
	}

	/**
	 * Only PICK lines with at least seven columns are kept. Fields are read by fixed position,
	 * columns 2 to 6, not through a header, and column 1 is skipped.
	 */
	private void iteratorToAddPickTmpDto(List<PickTmpDto> pickTmpDtoList, List<String> lines) {
		debug("method:[{}] begin", "iteratorToAddPickTmpDto");
		for (int i = 0; i < lines.size(); i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			String[] arr = splitWithCr(rowData);

			if (arr.length >= 7 && StringUtils.equalsIgnoreCase(arr[0], "PICK")) {
				PickTmpDto pickTmpDto = new PickTmpDto();
				pickTmpDto.setCircuit(arr[2]);
				pickTmpDto.setPointLoc(arr[3]);
				pickTmpDto.setFsNb(arr[4]);
				pickTmpDto.setFdr(arr[5]);
				pickTmpDto.setSlt(arr[6]);
				pickTmpDtoList.add(pickTmpDto);
			}
		}
		
	}

	/**
	 * Each COMPONENT line with more than eight columns is read through the COMPONENT header. It
	 * yields one row per feeder record whose component id matches, ignoring case and trimming. A
	 * component on two feeders gives two rows; one on no feeder gives none.
	 */
	private void iteratorToAddMesPgmDt(String[] locHeadArr, List<CdsTmpDto> cdsTmpDtoList, List<PickTmpDto> pickTmpDtoList,
			List<DataRow> resultFormList, List<String> lines) {
		debug("method:[{}] begin", "iteratorToAddMesPgmDt");
		for (int i = 0; i < lines.size(); i++) {
			String rowData = StringUtils.trimToEmpty(lines.get(i));
			debug("rowIdx:[{}],rowData:[{}]", i, rowData);
			String[] arr = splitWithCr(rowData);
			if (arr.length > 8 && StringUtils.equalsIgnoreCase(arr[0], "COMPONENT")) {
				Map<String, String> aMap = PhilipsCommonMethod.getValueMap(locHeadArr, arr);

				String componentId = aMap.get("component_id");
				List<CdsTmpDto> subCdsTmpDtoList = cdsTmpDtoList.stream().filter(
						x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), StringUtils.trimToEmpty(componentId)))
						.collect(Collectors.toList());
				// Read again for each COMPONENT line from the current device row.
				String devCode = this.getCurrentPlDevRow().getString("dev_code");
				for (CdsTmpDto subCdsTmpDto : subCdsTmpDtoList) {
					DataRow resultForm = DataRowImpl.create();
					resultForm.setObject("dev_code", devCode);
					resultForm.setObject("sub_code", subCdsTmpDto.getSubCode());
					resultForm.setObject("pos_code", subCdsTmpDto.getPosCode());
					resultForm.setObject("mtrl_code", subCdsTmpDto.getMtrlCode());
					resultForm.setObject("fed_desc", subCdsTmpDto.getFedDesc());
					resultForm.setObject("topguidepos", subCdsTmpDto.getTopGuidePosition());

					String x = aMap.get("x");
					// x, y and glob are parsed with zero passed as the fallback value.
					BigDecimal xDecimal = SmtPgmAnalysisUtil.strToBigDecimal(x, BigDecimal.ZERO);
					resultForm.setObject("x_point", xDecimal);

					String y = aMap.get("y");
					BigDecimal yDecimal = SmtPgmAnalysisUtil.strToBigDecimal(y, BigDecimal.ZERO);
					resultForm.setObject("y_point", yDecimal);
					
					// The glob column becomes the rotation value r_point.
					String r = aMap.get("glob");
					BigDecimal rDecimal = SmtPgmAnalysisUtil.strToBigDecimal(r, BigDecimal.ZERO);
					resultForm.setObject("r_point", rDecimal);
					
					String itemCode = aMap.get("item-code");
					resultForm.setObject("point_loc", itemCode);

					// Dosage is 1 when item-code is present and non-empty, otherwise 0.
					resultForm.setObject("dosage",
							(resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO));
					resultFormList.add(resultForm);

				}

			}

		}
		debug("method:[{}] complete", "iteratorToAddMesPgmDt");
	}

	/**
	 * 拆分文本行，优先按制表符拆分，否则按空白拆分
	 * 
	 * @param line 文本行
	 * @return 拆分后的列数组
	 */
	private String[] splitWithCr(String line) {
		// Tabs win when present, and the -1 limit keeps empty fields, so "a\t\tb" yields three
		// columns. Without tabs, runs of whitespace separate columns, so "PICK 1 C5" yields three.
		// An empty line yields a single empty column.
		String tmp = StringUtils.trimToEmpty(line);
		String[] split = tmp.split("\t", -1);
		if (split.length <= 1) {
			split = tmp.split("\\s+", -1);
		}
		return split;
	}

	/**
	 * 获取处理参数Row
	 * 
	 * @return 处理参数
	 */
	private DataRow getProPrm() {
		// Processing parameters are nested as a DataRow under pro_prm in the current device row.
		return this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
	}

	/**
	 * 获取文件编码
	 * 
	 * @return 编码，未配置时为空字符串
	 */
	private String getEncodeCode() {
		DataRow proPrm = getProPrm();
		// Returns an empty string when encode_code is absent or empty, which parseAtt treats as
		// UTF-8.
		return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
	}

	private void debug(String str, Object... params) {
		// Forwards to the logger only when debug is enabled.
		if (this.logger.isDebugEnabled()) {
			this.logger.debug(str, params);
		}
	}

}
