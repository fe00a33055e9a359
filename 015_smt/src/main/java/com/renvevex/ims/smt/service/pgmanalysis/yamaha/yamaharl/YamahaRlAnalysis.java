/*
 * Parses a comma-separated Yamaha RL program into one result row per placement reference, all
 * assigned to the current production-line device. A line is used only if it has more than six
 * fields and its first five are not all blank. The first character of field 1 then picks the
 * position prefix, the sub code and the position type. Every field from index 9 onward becomes its
 * own row, sharing the line's material code and feeder description. Lines of any other kind are
 * skipped, and no error rows are ever produced.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yamaha.yamaharl;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述:Yamaha RL模板解析
 */
public class YamahaRlAnalysis extends AbstractPgmAnalysis {
	private Logger logger = LoggerFactory.getLogger(YamahaRlAnalysis.class);

	/** 国际化转化 */
	private MessageHelper messageHelper;

	public YamahaRlAnalysis(AppBeanContext appBeanContext) {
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
		 // An empty or missing encode_code setting falls back to GBK here.
		 Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : Charset.forName("GBK");
		 DataRow currentPlDevRow = getCurrentPlDevRow();
		 String devCode = currentPlDevRow.getString("dev_code");
		 List<String> lines = null;
		 try {
			 lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
		 } catch (Exception e) {
			 throw new BusinessException(e.getMessage(), e);
		 }

		 for (String row : lines) {
			 String[] arr = row.trim().split(",");
			 // Field 6 is read below, so at least seven fields are needed. Lines with seven to
			 // nine fields pass this check but yield no rows, because the output loop starts at
			 // index 9.
			 if (arr.length <= 6) continue;

			 String tmp0 = StringUtils.trimToEmpty(arr[0]);
			 String tmp1 = StringUtils.trimToEmpty(arr[1]);
			 String tmp2 = StringUtils.trimToEmpty(arr[2]);
			 String tmp3 = StringUtils.trimToEmpty(arr[3]);
			 String tmp4 = StringUtils.trimToEmpty(arr[4]);
			 if (StringUtils.isEmpty(tmp0) && StringUtils.isEmpty(tmp1) && StringUtils.isEmpty(tmp2) &&
					 StringUtils.isEmpty(tmp3) && StringUtils.isEmpty(tmp4)) continue;

			 // The first character is taken from the untrimmed field, so a leading space makes the
			 // line skip. The padding uses the trimmed value: "105" gives "105", "2" gives "202",
			 // and "5" gives "505" with sub "1" and type 2.
			 String firstChar = StringUtils.left(arr[1], 1);
			 String aPosCode = null;
			 String aSubCode = null;
			 int aPosType = 0;
			 String arr1 = StringUtils.trimToEmpty(arr[1]);
			 if (StringUtils.equalsIgnoreCase(firstChar, "1")) {
				 aPosCode = "1" + StringUtils.right("00" + arr1, 2);
				 aSubCode = "1";
				 aPosType = 1;
			 } else if (StringUtils.equalsIgnoreCase(firstChar, "2")) {
				 aPosCode = "2" + StringUtils.right("00" + arr1, 2);
				 aSubCode = "2";
				 aPosType = 1;
			 } else if (StringUtils.equalsIgnoreCase(firstChar, "5")) {
				 aPosCode = "5" + StringUtils.right("00" + arr1, 2);
				 aSubCode = "1";
				 aPosType = 2;
			 } else {
				 continue;
			 }
			 String aMtrlCode = StringUtils.trimToEmpty(arr[2]);
			 String aFedDesc = "";
			 String arr6 = StringUtils.trimToEmpty(arr[6]);
			 if (StringUtils.isNotEmpty(arr6)) {
				 // For example, a field 6 of "8" gives the description "8mm". A blank field leaves
				 // it empty.
				 aFedDesc = arr6 + "mm";
			 }

			 // Each field from index 9 is copied untrimmed as the placement reference, including
			 // empty fields. The coordinates are always zero rather than read from the file.
			 for (int k = 9; k < arr.length; k++) {
				 DataRow analysisResultForm = DataRowImpl.create();
				 analysisResultForm.setObject("dev_code", devCode);
				 analysisResultForm.setObject("pos_code", aPosCode);
				 analysisResultForm.setObject("mtrl_code", aMtrlCode);
				 analysisResultForm.setObject("point_loc", arr[k]);
				 analysisResultForm.setObject("dosage",BigDecimal.ONE);
				 analysisResultForm.setObject("sub_code", aSubCode);
				 analysisResultForm.setObject("pos_type", aPosType);
				 analysisResultForm.setObject("fed_desc", aFedDesc);
				 analysisResultForm.setObject("x_point",BigDecimal.ZERO);
				 analysisResultForm.setObject("y_point",BigDecimal.ZERO);
				 analysisResultForm.setObject("r_point",BigDecimal.ZERO);
				 analysisResultForm.setNull("pole_value","board_code");
				 analysisResultForm.setObject("is_skip", "n");
				 result.addResult(analysisResultForm);
			 }
		 }
		 return result;
	 }

	/**
	 * Reads the current device's pro_prm settings. getEncodeCode returns an empty string when
	 * encode_code is absent or empty.
	 */
	private DataRow getProPrm(){
		return getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
	}
	private String getEncodeCode() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
	}

}
