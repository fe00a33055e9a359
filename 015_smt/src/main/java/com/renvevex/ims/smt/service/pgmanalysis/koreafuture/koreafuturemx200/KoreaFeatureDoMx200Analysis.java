/*
 * Turns one attachment's text bytes into placement rows for the current device. parseAtt decodes
 * att_data with the charset named by encode_code in the device row's pro_prm, or UTF-8 if that is
 * empty. It then takes the lines between @STARTPLACEDATA and @ENDPLACEDATA and builds one row per
 * placement line. Next it fills in material and feeder descriptions from the lines between
 * @STARTPARTDATA and @ENDPARTDATA by matching mtrl_code. Last it stamps every row with the
 * device's dev_code and dmd_code and a dosage of one. If either section is missing or empty, the
 * result holds only an SMT0828 error.
 */
package com.renvevex.ims.smt.service.pgmanalysis.koreafuture.koreafuturemx200;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KoreaFeatureDoMx200Analysis extends AbstractPgmAnalysis {

	/**
	 * Markers are matched case-insensitively against trimmed lines, so surrounding spaces or lower
	 * case still count.
	 */
	private static final String STARTPLACEDATA = "@STARTPLACEDATA";
	private static final String ENDPLACEDATA = "@ENDPLACEDATA";
	private static final String STARTPARTDATA = "@STARTPARTDATA";
	private static final String ENDPARTDATA = "@ENDPARTDATA";

	private MessageHelper messageHelper;

	private Logger logger = LoggerFactory.getLogger(KoreaFeatureDoMx200Analysis.class);

	public KoreaFeatureDoMx200Analysis(final AppBeanContext appBeanContext) {
		super(appBeanContext);
		this.messageHelper = appBeanContext.getMessageHelper();
	}

	
	@Override
	protected ParserResult parseAtt(DataRow attRow) {

		ParserResult finalResult = new ParserResult();

		String encodeCode = this.getEncodeCode();
		// An unknown or illegal encode_code makes Charset.forName throw, which fails the whole
		// parse.
		Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;

		byte[] attData = attRow.getBytes("att_data");
		Collection<String> linesTmp = new ArrayList<String>();
		try {
			linesTmp = TextFileUtils.readLines(attData, charset);
		} catch (Exception e) {
			// Any read failure is rethrown as SystemException, keeping the original message and
			// cause.
			throw new SystemException(e.getMessage(), e);
		}

		// An empty attachment gives an empty result with no error row.
		if (null == linesTmp || linesTmp.size() <= 0) {
			return finalResult;
		}

		List<String> lines = linesTmp instanceof List ? (List<String>) linesTmp : new ArrayList<String>(linesTmp);

		List<DataRow> errMsgList = new ArrayList<DataRow>();

		List<String> placeDataContent = this.getPlaceDataContent(lines);
		// This also fires when both markers are present but only blank lines lie between them.
		if (null == placeDataContent || placeDataContent.size() <= 0) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0828", new Object[] {STARTPLACEDATA});;
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0828");
			errRow.setObject("msg", errMsg);
			finalResult.addError(errRow);
			return finalResult;
		}
		List<DataRow> tmpResultRowList = this.dealWithPlaceDataContent(placeDataContent);

		List<String> partDataContent = this.getPartDataContent(lines);
		if(partDataContent == null || partDataContent.size() <= 0) {
			String errMsg = this.messageHelper.getAsFormat("smt.msg.0828", new Object[] {STARTPARTDATA});;
			DataRow errRow = DataRowImpl.create();
			errRow.setObject("msg_code", "SMT0828");
			errRow.setObject("msg", errMsg);
			finalResult.addError(errRow);
			return finalResult;
		}
		
		// This must run after the placement rows exist, because it writes into those same row
		// objects instead of making new ones.
		this.dealWithPartDataContent(partDataContent, tmpResultRowList);
		tmpResultRowList.parallelStream().forEach(x -> {
			x.setObject("dev_code", super.getCurrentPlDevRow().getObject("dev_code"));
			x.setObject("dmd_code", super.getCurrentPlDevRow().getObject("dmd_code"));
			x.setObject("dosage", BigDecimal.ONE);
		});
		
		finalResult.addResultList(tmpResultRowList);
		finalResult.addErrorList(errMsgList);
		
		return finalResult;
	}

	/**
	 * Collects trimmed, non-blank lines after the first start marker. The first end marker ends
	 * the scan, so any later section is ignored. An end marker seen before the start marker also
	 * ends it, and the list comes back empty. Without an end marker, collection runs to the end of
	 * the file.
	 */
	private List<String> getPlaceDataContent(List<String> lines) {
		List<String> resultList = new ArrayList<String>();
		
		boolean flag = false;
		for (String line : lines) {
			String tmp = StringUtils.trimToEmpty(line);
			if (StringUtils.equalsIgnoreCase(tmp, STARTPLACEDATA)) {
				flag = true;
				continue;
			}

			if(StringUtils.equalsIgnoreCase(tmp, ENDPLACEDATA)) {
				flag = false;
				break;
			}
			
			if(flag && !StringUtils.isEmpty(tmp)) {
				resultList.add(tmp);
			}
		}
		
		return resultList;
	}
	
	/**
	 * Each line is split on runs of whitespace into positional columns. For example, "a b c R1 MAT
	 * 10.5 20.0 90 S1 P1" gives point_loc R1, mtrl_code MAT, x 10.5, y 20.0, r 90, sub_code S1 and
	 * pos_code P1.
	 */
	private List<DataRow> dealWithPlaceDataContent(List<String> contentList) {
		List<DataRow> tmpResultRowList = new ArrayList<DataRow>();
		
		final int indexPointLoc = 3;
		final int indexMtrlCode = 4;
		final int indexX = 5;
		final int indexY = 6;
		final int indexR = 7;
		final int indexSubCode = 8;
		final int indexPosCode = 9;
		
		for(String line : contentList) {
			String[] split = line.split("\\s+");
			// The highest index read is 9, so lines with fewer than ten tokens are skipped without
			// an error.
			if(split.length <= indexPosCode) {
				continue;
			}
			
			DataRow row = DataRowImpl.create();
			row.setObject("point_loc", StringUtils.trimToEmpty(split[indexPointLoc]));
			row.setObject("mtrl_code", StringUtils.trimToEmpty(split[indexMtrlCode]));
			
			String xStr = StringUtils.trimToEmpty(split[indexX]);
			// Coordinates are kept as strings. If CoreUtils.isNumeric rejects a value, the key is
			// left unset rather than stored.
			if(CoreUtils.isNumeric(xStr)) {
				row.setObject("x_point", xStr);
			}
			
			String yStr = StringUtils.trimToEmpty(split[indexY]);
			if(CoreUtils.isNumeric(yStr)) {
				row.setObject("y_point", yStr);
			}
			
			String rStr = StringUtils.trimToEmpty(split[indexR]);
			if(CoreUtils.isNumeric(rStr)) {
				row.setObject("r_point", rStr);
			}
			
			row.setObject("sub_code", StringUtils.trimToEmpty(split[indexSubCode]));
			row.setObject("pos_code", StringUtils.trimToEmpty(split[indexPosCode]));
			
			tmpResultRowList.add(row);
		}
		
		return tmpResultRowList;
	}

	/**
	 * Uses the same scan rules as getPlaceDataContent, applied to the part markers.
	 */
	private List<String> getPartDataContent(List<String> lines) {
		List<String> resultList = new ArrayList<String>();
		
		boolean flag = false;
		for (String line : lines) {
			String tmp = StringUtils.trimToEmpty(line);
			if (StringUtils.equalsIgnoreCase(tmp, STARTPARTDATA)) {
				flag = true;
				continue;
			}

			if(StringUtils.equalsIgnoreCase(tmp, ENDPARTDATA)) {
				flag = false;
				break;
			}
			
			if(flag && !StringUtils.isEmpty(tmp)) {
				resultList.add(tmp);
			}
		}
		
		return resultList;
	}

	/**
	 * From each line that is read, token 1 is the material code, token 3 the description and token
	 * 4 the feeder description, so at least five tokens are needed. Every placement row whose
	 * mtrl_code matches (case-insensitively) gets both descriptions. A later matching line
	 * overwrites an earlier one, and rows with no match keep no description.
	 */
	private void dealWithPartDataContent(List<String> contentList, List<DataRow> tmpResultRowList) {
		final int indexMtrlCode = 1;
		final int indexMtrlDesc = 3;
		final int indexFedDesc = 4;
		
		for(int i = 0; i < contentList.size(); i++) {
			// only every other line (even index) is read
			if(i % 2 == 0) {
				String line = contentList.get(i);
				
				String[] split = line.split("\\s+");
				if(split.length > indexFedDesc) {
					String mtrlCode = split[indexMtrlCode];
					String mtrlDesc = split[indexMtrlDesc];
					String fedDesc = split[indexFedDesc];
					
					tmpResultRowList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("mtrl_code"), mtrlCode)).forEach(x -> {
						x.setObject("mtrl_desc", mtrlDesc);
						x.setObject("fed_desc", fedDesc);
					});
				}
			}
		}
	}
	
	/**
	 * Reads the nested pro_prm row from the current device row.
	 */
	private DataRow getProPrm() {
		DataRow proPrm = this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
		return proPrm;
	}

	/**
	 * Returns an empty string when encode_code is absent or empty, which makes parseAtt fall back
	 * to UTF-8.
	 */
	private String getEncodeCode() {
		DataRow proPrm = this.getProPrm();
		return (proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "");
	}

	private void debug(String msg, Object... obj) {
		if (logger.isDebugEnabled()) {
			logger.debug(msg, obj);
		}
	}
	
}
