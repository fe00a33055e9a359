/*
 * Turns an uploaded comma-separated placement program into result rows for the intermediate form.
 * parseAtt decodes the attachment bytes, finds the header row and the column of each of nine
 * required titles, and returns only error rows if any title is missing. Data rows are then split
 * into HanHua520Dto beans, rows whose SK cell is 1 are dropped, and each remaining bean becomes a
 * DataRow. washContent then rewrites dev_code through the device map of the current device row and
 * normalises pos_code and sub_code, adding an error row for an unmapped machine.
 */
package com.renvevex.ims.smt.service.pgmanalysis.hanhua.dohm520;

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
import com.renvevex.ims.smt.service.pgmanalysis.hanhua.bean.HanHua520Dto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Hm520Analysis extends AbstractPgmAnalysis {

    /**
     * Cells are split on this comma only when it lies outside double quotes, as the lookahead in
     * matchTitleIndex and matchContent shows.
     */
    private static final String SPLIT_CHAR = ",";

	// config
	private static final String COLUMN_MACHINE = "Machine";

	private static final String COLUMN_POINTER = "REF";
	private static final String COLUMN_X = "X";
	private static final String COLUMN_Y = "Y";
	private static final String COLUMN_R = "R";
	private static final String COLUMN_MTRL = "Part Name";
	private static final String COLUMN_MTRL_DESC = "Part Description";
	private static final String COLUMN_POS_CODE = "FDR";
	
	/**
	 * Title of the skip flag column. A value of 1 drops the row in parseAtt, and any value other
	 * than 0 sets is_skip to y.
	 */
	private static final String COLUMN_SKIP = "SK";
    
    // ---utils
    private Logger logger = LoggerFactory.getLogger(Hm520Analysis.class);

	/**
	 * Resolves the SMT0841 and SMT0853 message templates into the text of error rows.
	 */
	private MessageHelper messageHelper;

    public Hm520Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

	@Override
	protected ParserResult parseAtt(DataRow attRow) {
    	debug("method:[{}] begin", "doAnalysisWithFile");
        
        ParserResult result = new ParserResult();
        
        // get encode
        String encodeCode = getEncodeCode();
        // With no encode_code in the device parameters the file is read as GBK. An unknown charset
        // name makes Charset.forName throw.
        Charset charset = StringUtils.isNotEmpty(encodeCode)? Charset.forName(encodeCode) : Charset.forName("GBK");
		
		List<DataRow> errorMsgList = new ArrayList<DataRow>();
		List<DataRow> resultFormList = new ArrayList<DataRow>();
		List<String> lines = null;
		try {
			// The whole attachment is read into memory, and any read or decode failure is rethrown
			// as BusinessException with the original message.
			lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(),e);
		}

		//========================================匹配所需要解析的列=========================
		// -- title index 0 based
		int rowIdx = 0;

		// Keys are the title column names,
		// values are their column indexes (-1 while not found)
		Map<String, Integer> titleIndexMap = new HashMap<>(16);
		// Every title starts at -1 so validateTitleIndex can tell which ones the header row
		// lacked; all nine are required.
		titleIndexMap.put(COLUMN_MACHINE, -1);
		titleIndexMap.put(COLUMN_POINTER, -1);
		titleIndexMap.put(COLUMN_X, -1);
		titleIndexMap.put(COLUMN_Y, -1);
		titleIndexMap.put(COLUMN_R, -1);
		titleIndexMap.put(COLUMN_MTRL, -1);
		titleIndexMap.put(COLUMN_MTRL_DESC, -1);
		titleIndexMap.put(COLUMN_POS_CODE, -1);
		titleIndexMap.put(COLUMN_SKIP, -1);
		
		// 1.获取标题行列编号
		rowIdx = matchTitleIndex(titleIndexMap, lines);

		// 2. 验证标题编号
		validateTitleIndex(titleIndexMap, errorMsgList);

		// With any title missing the column indexes cannot be used, so only the error rows are
		// returned and no content is parsed.
		if (errorMsgList.size() > 0) {
			result.addErrorList(errorMsgList);
			return result;
		}

		// 3. 取得最大列编号，用于后面内容的截取
		int maxColIndex = getMaxColIndex(titleIndexMap);

		// ========================================取数所有内容=========================
		// 4. 解析内容行，获取所有真实数据
		List<HanHua520Dto> beanList = matchContent(rowIdx, titleIndexMap,
				maxColIndex, lines);

		// ========================================转译到中间表单和字段=========================
		// 5. 如果有数据，转译项目代码和阶位字段，并拼装到中间代码返回
		if (null != beanList && beanList.size() > 0) {
			for (HanHua520Dto bean : beanList) {
				//过滤掉skip为1的数据
				if(StringUtils.equalsIgnoreCase(bean.getSk(), "1")){
					continue;
				}
				DataRow resultForm = coverToResultForm(bean);
				resultFormList.add(resultForm);
			}
			// Translation runs after skipped rows are filtered out, so a machine that appears only
			// on skipped rows raises no mapping error.
			washContent(resultFormList, errorMsgList);
			result.addErrorList(errorMsgList);
			result.addResultList(resultFormList);
		}

		// When no data row passes the width check, the result carries neither rows nor errors.
		return result;
    }
	
	/**
	 * Scans lines top-down and treats the first one holding any known title (trimmed,
	 * case-insensitive) as the header, recording each title's column and returning that row's
	 * index. Titles on later rows are not seen, and a title repeated in the header keeps its last
	 * column. If no row matches, the last row's index is returned with every entry still -1.
	 */
	private int matchTitleIndex(Map<String, Integer> titleIndexMap,
			List<String> lines) {
		int titleRowIdx = 0;
		int lastRowNum = lines.size();
		Set<String> columnSet = titleIndexMap.keySet();
		boolean findTitle = false;
		for (int i = 0; i < lastRowNum; i++) {
			titleRowIdx = i;
			String row = StringUtils.trimToEmpty(lines.get(i));
			// The lookahead allows a split only where an even number of double quotes follows up
			// to the line end, so a comma inside quotes stays in its cell: a,"b,c",d gives three
			// cells.
			String[] rowCell = row.split(SPLIT_CHAR
					+ "(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
			int lastCellNum = rowCell.length;

			for (int c = 0; c < lastCellNum; c++) {
				String cellValue = StringUtils.trimToEmpty(rowCell[c]);

				// 查找到任何列头
				boolean anyMatch = columnSet.stream().anyMatch(
						x -> StringUtils.equalsIgnoreCase(cellValue, x));

				if (anyMatch) {
					findTitle = true;

					if (StringUtils.equalsIgnoreCase(cellValue, COLUMN_MACHINE)) {
						titleIndexMap.put(COLUMN_MACHINE, c);
					}
					
					if (StringUtils.equalsIgnoreCase(cellValue, COLUMN_POINTER)) {
						titleIndexMap.put(COLUMN_POINTER, c);
					}
					if (StringUtils.equalsIgnoreCase(cellValue, COLUMN_X)) {
						titleIndexMap.put(COLUMN_X, c);
					}
					if (StringUtils.equalsIgnoreCase(cellValue, COLUMN_Y)) {
						titleIndexMap.put(COLUMN_Y, c);
					}
					if (StringUtils.equalsIgnoreCase(cellValue, COLUMN_R)) {
						titleIndexMap.put(COLUMN_R, c);
					}
					if (StringUtils.equalsIgnoreCase(cellValue, COLUMN_MTRL)) {
						titleIndexMap.put(COLUMN_MTRL, c);
					}
					if (StringUtils.equalsIgnoreCase(cellValue, COLUMN_MTRL_DESC)) {
						titleIndexMap.put(COLUMN_MTRL_DESC, c);
					}
					if (StringUtils.equalsIgnoreCase(cellValue, COLUMN_POS_CODE)) {
						titleIndexMap.put(COLUMN_POS_CODE, c);
					}
					if (StringUtils.equalsIgnoreCase(cellValue, COLUMN_SKIP)) {
						titleIndexMap.put(COLUMN_SKIP, c);
					}
				}
			}
			if (findTitle) {
				break;
			}
		}
		return titleRowIdx;
	}

	private void validateTitleIndex(Map<String, Integer> titleIndexMap,
			List<DataRow> errorMsgList) {

		for (Map.Entry<String, Integer> entry : titleIndexMap.entrySet()) {
			String key = entry.getKey();
			Integer value = entry.getValue();
			// Adds one SMT0841 error per title still at -1, with the title name as the message
			// argument; the order follows HashMap iteration.
			if (value == -1) {
				String errMsg = messageHelper.getAsFormat("smt.msg.0841", new Object[]{key});
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code", "SMT0841");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
			}
		}
	}

	/**
	 * Returns the largest title column index, which is the width a data row must exceed. The map
	 * always has nine entries, so the Optional always has a value, and after validation it is at
	 * least 0.
	 */
	private int getMaxColIndex(Map<String, Integer> titleIndexMap) {
		int max = -1;

		Optional<Integer> optional = titleIndexMap.values().stream()
				.max(new Comparator<Integer>() {
					@Override
					public int compare(Integer o1, Integer o2) {
						return o1 - o2;
					}
				});

		max = optional.get();
		return max;
	}

	/**
	 * Treats every line after the header as data. A line with no more cells than maxColIndex is
	 * logged and skipped; for example, with maxColIndex 8 a row needs at least nine cells.
	 */
	private List<HanHua520Dto> matchContent(int rowIdx,
			Map<String, Integer> titleIndexMap, int maxColIndex,
			List<String> lines) {
		List<HanHua520Dto> beanList = new ArrayList<>();
		int lastRowNum = lines.size();

		// title used one row,so should begin from next row
		rowIdx++;
		for (int i = rowIdx; i < lastRowNum; i++) {
			// Windows last row have empty characters
			String currentRow = StringUtils.trimToEmpty(lines.get(i));
			// String.split drops trailing empty cells, so a row whose last columns are blank can
			// come out shorter and be skipped by the check below.
			String[] currentRowCell = currentRow.split(SPLIT_CHAR
					+ "(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
			int currentRowLastCellNum = currentRowCell.length;
			if (currentRowLastCellNum <= maxColIndex) {
				// 实际行级小于标题最大列次，则忽略此行
				debug("ignore rowNum:[{}] : last col index is:[{}],but title max col index is:[{}]", i,
						currentRowLastCellNum, titleIndexMap);
				continue;
			}

			// else
			HanHua520Dto bean = matchEachRowContent(titleIndexMap, currentRowCell);
			beanList.add(bean);
		}
		return beanList;
	}

	/**
	 * 解析每行数据，并返回对应实体
	 */
	private HanHua520Dto matchEachRowContent(
			Map<String, Integer> titleIndexMap, String[] rowCell) {
		// Each mapped column is read by its index, and matchContent's width check ensures rowCell
		// holds every index used here.
		HanHua520Dto bean = new HanHua520Dto();
		
		for (Map.Entry<String, Integer> entry : titleIndexMap.entrySet()) {
			String key = entry.getKey();
			int colIndex = entry.getValue();

			String cellValue = StringUtils.trimToEmpty(rowCell[colIndex]);
			// 去掉首尾的双引号
			if (StringUtils.startsWith(cellValue, "\"")) {
				cellValue = StringUtils.substring(cellValue, 1);
			}
			if (StringUtils.endsWith(cellValue, "\"")) {
				cellValue = StringUtils.substring(cellValue, 0,
						(cellValue.length() - 1));
			}
			
			if (StringUtils.equalsIgnoreCase(key, COLUMN_MACHINE)) {
				bean.setMachine(cellValue);
			}
			if (StringUtils.equalsIgnoreCase(key, COLUMN_POINTER)) {
				bean.setRef(cellValue);
			}
			if (StringUtils.equalsIgnoreCase(key, COLUMN_X)) {
				// An empty or non-numeric X, Y or R cell makes the BigDecimal constructor throw
				// NumberFormatException, which is not caught in this class.
				bean.setX(new BigDecimal(cellValue));
			}
			if (StringUtils.equalsIgnoreCase(key, COLUMN_Y)) {
				bean.setY(new BigDecimal(cellValue));
			}
			if (StringUtils.equalsIgnoreCase(key, COLUMN_R)) {
				bean.setR(new BigDecimal(cellValue));
			}
			if (StringUtils.equalsIgnoreCase(key, COLUMN_MTRL)) {
				bean.setPartName(cellValue);
			}
			if (StringUtils.equalsIgnoreCase(key, COLUMN_MTRL_DESC)) {
				bean.setPartDesc(cellValue);
			}
			if (StringUtils.equalsIgnoreCase(key, COLUMN_POS_CODE)) {
				bean.setFdr(cellValue);
			}
			if (StringUtils.equalsIgnoreCase(key, COLUMN_SKIP)) {
				bean.setSk(cellValue);
			}
		}
		
		return bean;
	}

	private void washContent(List<DataRow> resultFormList,
			List<DataRow> errorMsgList) {
		// 1. 转译项目代码
		translateDevInfo(resultFormList, errorMsgList);

		// 2.转译阶位代码和替代阶地代码
		translatePosCodeAndSubCode(resultFormList);
	}
	
	// 按机台分组转译项目代码，如果没有找到对应机台代码，则提示错误信息并停止转译
	private void translateDevInfo(List<DataRow> resultFormList,
			List<DataRow> errorMsgList) {
		
		DataTable dsDevRowList = getPlDevTable();
		List<DataRow> dsDevList = dsDevRowList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO0105"))
										       .collect(Collectors.toList());
		DataRow proPrmRow = getCurrentPlDevRow().getObject("pro_prm",DataRow.class);
		String deviceMap = proPrmRow.existsAndNotEmpty("device_map")? proPrmRow.getString("device_map") : "";
		// device_map from the current device's pro_prm is parsed by SmtPgmAnalysisUtil into a map
		// from the Machine value in the file to a device code; with no device_map an empty string
		// is parsed.
		Map<String, String> splitDeviceMap = SmtPgmAnalysisUtil.splitDeviceMap(deviceMap);

		//先按机台分组
		Map<String, List<DataRow>> machineGroupList = resultFormList.stream().collect(Collectors.groupingBy(x->x.getString("dev_code"),Collectors.toList()));
		
		for(Map.Entry<String, List<DataRow>> entry : machineGroupList.entrySet()){
			
			String devSeq = entry.getKey();
			List<DataRow> currentSeqResultFormList = entry.getValue();
			String devCode = splitDeviceMap.get(devSeq);

			// A null or empty mapping records one SMT0853 error naming the machine and stops the
			// loop, so groups not yet visited keep the raw Machine value in dev_code.
			if (!StringUtils.isAnyEmpty(devCode)) {
				for (DataRow tmp : currentSeqResultFormList) {
					tmp.setObject("dev_code", devCode);
				}
			} else {
				String errMsg = messageHelper.getAsFormat("smt.msg.0853", new Object[]{devSeq});
				DataRow errRow = DataRowImpl.create();
				errRow.setObject("msg_code", "SMT0853");
				errRow.setObject("msg", errMsg);
				errorMsgList.add(errRow);
				break;
			}
		}
	}
	
	/**
	 * 替代元件位置（和主品阶位一致）
	 */
	private void translatePosCodeAndSubCode(List<DataRow> resultFormList) {
		for (DataRow resultForm : resultFormList) {
			String posCodeOriginal  = resultForm.existsAndNotEmpty("pos_code")? resultForm.getString("pos_code") : "";
			// Keeps the first five characters of the FDR value and, when they hold exactly one
			// dash, zero-pads the part after it to two characters: 12-5 becomes 12-05 with
			// sub_code 12, while F1234 has no dash, stays as it is and gives sub_code F1.
			String tmpPosCode = StringUtils.left(posCodeOriginal,5);
			String[] splitArr = tmpPosCode.split("-",-1);
			String posCode = tmpPosCode;
			if(splitArr.length == 2){
				posCode = splitArr[0].trim() +"-"+StringUtils.leftPad(splitArr[1].trim(), 2, "0");
			}
			// sub_code is the first two characters of the normalised pos_code, and it replaces the
			// raw FDR copy set in coverToResultForm.
			String subCode = StringUtils.left(posCode,2).trim(); 
			resultForm.setObject("pos_code", posCode);
			resultForm.setObject("sub_code", subCode);
		}
	}
	
	/**
	 * Maps one bean to result-form columns. dev_code holds the raw Machine value until
	 * translateDevInfo replaces it, and is_skip is n only for an SK of 0, so an empty SK gives y.
	 */
	private DataRow coverToResultForm(HanHua520Dto bean) {
		DataRow resultForm = DataRowImpl.create();

		resultForm.setObject("dev_code", bean.getMachine());
		resultForm.setObject("is_skip", StringUtils.equalsIgnoreCase(bean.getSk(), "0") ? "n" : "y");
		resultForm.setObject("mtrl_code", bean.getPartName());
		resultForm.setObject("mtrl_desc", bean.getPartDesc());
		resultForm.setObject("pos_code", bean.getFdr());
		resultForm.setObject("x_point", bean.getX());
		resultForm.setObject("y_point", bean.getY());
		resultForm.setObject("r_point", bean.getR());
		resultForm.setObject("point_loc", bean.getRef());
		// 用量默认为1
		resultForm.setObject("dosage", BigDecimal.ONE);
		resultForm.setObject("sub_code", bean.getFdr());
		return resultForm;
	}
	
	
	private DataRow getProPrm() {
		DataRow proPrm = getCurrentPlDevRow().getObject("pro_prm",DataRow.class);
		return proPrm;
	}

	/**
	 * Reads encode_code from the current device's pro_prm and returns an empty string when it is
	 * absent or empty.
	 */
	private String getEncodeCode() {
		DataRow proPrm = getProPrm();
		return proPrm.existsAndNotEmpty("encode_code")? proPrm.getString("encode_code"): "";
	}

	private void debug(String message, Object... params) {
		if (logger.isDebugEnabled()) {
			logger.debug(message, params);
		}
	}

}
