/*
 * Turns an uploaded Fuji NXT CSV placement program into result rows, one per material and
 * reference point. parseAtt decodes the attachment with the configured charset and finds the
 * header line. It maps each required column name to its index, then reads every later line into a
 * MtrlLocPointDto. Each entry is expanded into one copy per "board:point" reference and kept only
 * if it has a part number and a point. AIMEX positions are then prefixed with a side number,
 * device codes are remapped through device_map, and DataRows are built from the result. Problems
 * are gathered as msg_code/msg rows, and a missing header or column stops parsing before any rows
 * are read.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujinxtcsv;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.MtrlLocPointDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

public class FujiNxtCsvAnalysis extends AbstractPgmAnalysis {

    /**
     * Header names for the CSV, compared case-insensitively; all eleven constants must be present
     * in the header or parsing stops with SMT0841.
     */
    private static final String COLUMN_LINE_NAME = "LineName";

    private static final String COLUMN_MODEL_NAME = "ModelName";

    private static final String COLUMN_MODULE_NUMBER = "ModuleNumber";

    private static final String COLUMN_SIDE_NO = "SideNo";

    private static final String COLUMN_PART_NUMBER = "PartNumber";

    private static final String COLUMN_LOCATION = "Location";

    private static final String COLUMN_FEEDER_ID = "FeederID";

    private static final String COLUMN_FEEDER_TYPE = "FeederType";

    private static final String COLUMN_TAPE_WIDTH = "TapeWidth";

    private static final String COLUMN_FEED_PITCH = "FeedPitch";

    private static final String COLUMN_QTY = "QTY";

    private static final String COLUMN_REF_LIST = "RefList";

    private Logger logger = LoggerFactory.getLogger(FujiNxtCsvAnalysis.class);

    /**
     * Resolves message templates such as smt.msg.0841 into the error text placed in each error
     * row.
     */
    private MessageHelper messageHelper;

    /**
     * <p>功能描述：构造函数</p>
     *
     * @param appBeanContext springbean容器
     */
    public FujiNxtCsvAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        // Cached once here so every error row in a parse uses the same helper.
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * Returns a ParserResult holding the error rows, and the result rows when a header was found;
     * a failure to read the attachment is thrown as BusinessException rather than returned as an
     * error row.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult finalReuslt = new ParserResult();

        String encodeCode = getEncodeCode();
        // The charset comes from pro_prm.encode_code, with UTF-8 when it is absent or empty; an
        // unknown charset name makes Charset.forName throw, and that is not caught here.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;


        List<MtrlLocPointDto> mtrlLocPointList = new ArrayList<>();
        List<DataRow> errorMsgList = new ArrayList<>();
        List<DataRow> resultFormList = new ArrayList<>();

        List<String> lines = new ArrayList<>();
        try {
            // Reading or cast failures are wrapped in BusinessException with the original message,
            // so callers see one exception type.
            Collection<String> linesCollection = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
            lines = (List<String>) linesCollection;
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }

        int titleIdx = getTitleIdx(lines);
        // When no header line is found, a single SMT0841 error lists all eleven expected column
        // names and no result rows are produced.
        if (titleIdx == -1) {
            String titleStr = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", COLUMN_LINE_NAME, COLUMN_MODEL_NAME
                    , COLUMN_MODULE_NUMBER, COLUMN_PART_NUMBER, COLUMN_LOCATION, COLUMN_SIDE_NO, COLUMN_FEEDER_TYPE, COLUMN_TAPE_WIDTH
                    , COLUMN_FEED_PITCH, COLUMN_QTY, COLUMN_REF_LIST);

            String errMsg = messageHelper.getAsFormat("smt.msg.0841", new Object[]{titleStr});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0841");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);

            finalReuslt.addErrorList(errorMsgList);
            return finalReuslt;
        }

        // Every required column starts at -1; matchTitleIndex overwrites the ones it finds, and
        // any still at -1 becomes an error.
        Map<String, Integer> titleIndexMap = new HashMap<>(16);
        titleIndexMap.put(COLUMN_LINE_NAME, -1);
        titleIndexMap.put(COLUMN_LOCATION, -1);
        titleIndexMap.put(COLUMN_MODEL_NAME, -1);
        titleIndexMap.put(COLUMN_MODULE_NUMBER, -1);
        titleIndexMap.put(COLUMN_PART_NUMBER, -1);
        titleIndexMap.put(COLUMN_SIDE_NO, -1);
        titleIndexMap.put(COLUMN_FEEDER_TYPE, -1);
        titleIndexMap.put(COLUMN_TAPE_WIDTH, -1);
        titleIndexMap.put(COLUMN_FEED_PITCH, -1);
        titleIndexMap.put(COLUMN_QTY, -1);
        titleIndexMap.put(COLUMN_REF_LIST, -1);

        String titleRowData = StringUtils.trimToEmpty(lines.get(titleIdx));
        List<DataRow> tmpErrorMsgList = new ArrayList<>();
        matchTitleIndex(titleIndexMap, titleRowData, tmpErrorMsgList);
        // Returning here is required: matchEachRow reads rowData[colIndex] directly, so a column
        // left at -1 would throw ArrayIndexOutOfBoundsException.
        if (null != tmpErrorMsgList && tmpErrorMsgList.size() > 0) {
            finalReuslt.addErrorList(tmpErrorMsgList);
            return finalReuslt;
        }
        // Data rows start on the line right after the header; lines above the header are ignored.
        int rowIdx = titleIdx + 1;
        List<MtrlLocPointDto> allMtrlLocPointList = matchContent(rowIdx, titleIndexMap, lines, errorMsgList);
        // Entries whose RefList was empty come back from resolvePointLoc unchanged with an empty
        // point, so this filter drops them along with rows that have no part number.
        mtrlLocPointList = allMtrlLocPointList.stream()
                .filter(x -> !StringUtils.isEmpty(x.getMtrlCode()) && !StringUtils.isEmpty(x.getPointLoc()))
                .collect(Collectors.toList());
        // The side-number prefix uses deviceCodeOriginal, so it stays correct after washDeviceInfo
        // rewrites deviceCode, and createResultFormList then sees both the remapped device and the
        // prefixed position.
        transFormPosCodeWithSideNo(mtrlLocPointList);
        washDeviceInfo(mtrlLocPointList);
        createResultFormList(mtrlLocPointList, resultFormList);

        finalReuslt.addErrorList(errorMsgList);
        finalReuslt.addResultList(resultFormList);
        return finalReuslt;
    }

    /**
     * Appends one DataRow per entry; dosage is fixed at one per reference point and the QTY value
     * read into the DTO is not used here.
     */
    private void createResultFormList(List<MtrlLocPointDto> mtrlLocPointList, List<DataRow> resultFormList) {
        for (MtrlLocPointDto p : mtrlLocPointList) {
            DataRow resultForm = DataRowImpl.create();
            resultForm.setObject("dev_code", p.getDeviceCode());
            resultForm.setObject("is_skip", "n");
            resultForm.setObject("mtrl_code", p.getMtrlCode());
            resultForm.setNull("mtrl_desc", "x_point", "y_point", "r_point");

            // For AIMEX rows posCode already carries the side prefix, e.g. module "3", side "0",
            // location "12" gives pos_code "3-01-12" and sub_code "1".
            resultForm.setObject("pos_code", p.getSubCode() + "-" + p.getPosCode());
            resultForm.setObject("point_loc", p.getPointLoc());
            resultForm.setObject("dosage", BigDecimal.ONE);
            if (isAimex(p.getDeviceCodeOriginal())) {
                resultForm.setObject("sub_code", p.getSubCodeOther());
            } else {
                resultForm.setObject("sub_code", p.getSubCode());
            }
            // fed_desc is width*pitch when both are present (e.g. "8" and "4" give "8*4"),
            // otherwise whichever one is present, otherwise null.
            String fedDesc = null;
            if (!StringUtils.isEmpty(p.getTapeWidth())) {
                fedDesc = p.getTapeWidth();
            }
            if (!StringUtils.isEmpty(p.getFeedPitch())) {
                fedDesc = p.getFeedPitch();
            }
            if (!StringUtils.isEmpty(p.getTapeWidth()) && !StringUtils.isEmpty(p.getFeedPitch())) {
                fedDesc = p.getTapeWidth() + "*" + p.getFeedPitch();
            }
            resultForm.setObject("fed_desc", fedDesc);
            resultFormList.add(resultForm);
        }
    }

    /**
     * Case-insensitive prefix test on the model name as read from the file; a null name gives
     * false.
     */
    private boolean isAimex(String devCode) {

        if (StringUtils.startsWithIgnoreCase(devCode, "AIMEX")) {
            return true;
        }
        return false;
    }

    private void transFormPosCodeWithSideNo(List<MtrlLocPointDto> mtrlLocPointList) {
        for (MtrlLocPointDto p : mtrlLocPointList) {
            String devCodeOriginal = p.getDeviceCodeOriginal();
            String posCode = p.getPosCode();
            if (isAimex(devCodeOriginal)) {
                // AIMEX side numbers are zero-based: shift to one-based and prefix the position with it
                String sideNo = StringUtils.trimToEmpty(p.getSideNo());
                // A blank or non-integer side number is treated as 0, so it becomes side 1; e.g.
                // "1" gives subCodeOther "2" and a "02-" prefix.
                int sideNoInt = 0;
                if (CoreUtils.isInteger(sideNo)) {
                    sideNoInt = Integer.parseInt(sideNo);
                }
                sideNoInt++;
                p.setSubCodeOther(sideNoInt + "");

                // The side is padded to two digits, so sides 1 to 9 become "01" to "09" and side
                // 10 or above is left unpadded.
                sideNo = StringUtils.leftPad(sideNoInt + "", 2, '0');
                posCode = sideNo + "-" + posCode;
                p.setPosCode(posCode);
            }
        }
    }

    /**
     * pro_prm.device_map is split into program-device to device-code pairs, and every entry whose
     * deviceCode equals a key, ignoring case, takes that code; with no pairs, codes stay as read.
     */
    private void washDeviceInfo(List<MtrlLocPointDto> mtrlLocPointList) {
        DataRow proPrmRow = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        Map<String, String> splitDeviceMap = SmtPgmAnalysisUtil.splitDeviceMap(proPrmRow.getString("device_map"));
        if (null == splitDeviceMap || splitDeviceMap.size() <= 0) {
            return;
        }
        for (Map.Entry<String, String> entry : splitDeviceMap.entrySet()) {
            String progDevice = entry.getKey();
            String devCode = entry.getValue();
            String devCodeFinal = devCode;
            mtrlLocPointList.stream()
                    .filter(x -> StringUtils.equalsIgnoreCase(x.getDeviceCode(), progDevice))
                    .forEach(x -> x.setDeviceCode(devCodeFinal));
        }
    }

    /**
     * Returns the first line that contains nine of the column names as case-insensitive
     * substrings, or -1 when there is none. SideNo and FeederType are not required here, but
     * matchTitleIndex still reports them if they are absent.
     */
    private int getTitleIdx(List<String> lines) {
        int titleIdx = -1;
        for (int i = 0; i < lines.size(); i++) {
            String row = StringUtils.trimToEmpty(lines.get(i));
            if (StringUtils.containsIgnoreCase(row, COLUMN_LINE_NAME)
                    && StringUtils.containsIgnoreCase(row, COLUMN_LOCATION)
                    && StringUtils.containsIgnoreCase(row, COLUMN_MODEL_NAME)
                    && StringUtils.containsIgnoreCase(row, COLUMN_MODULE_NUMBER)
                    && StringUtils.containsIgnoreCase(row, COLUMN_PART_NUMBER)
                    && StringUtils.containsIgnoreCase(row, COLUMN_TAPE_WIDTH)
                    && StringUtils.containsIgnoreCase(row, COLUMN_FEED_PITCH)
                    && StringUtils.containsIgnoreCase(row, COLUMN_QTY)
                    && StringUtils.containsIgnoreCase(row, COLUMN_REF_LIST)) {
                titleIdx = i;
                break;
            }
        }
        return titleIdx;
    }

    /**
     * Unlike getTitleIdx, this compares whole cells after trimming and stripping quotes, so
     * "LineName2" does not count; when a name appears twice, the later column wins.
     */
    private void matchTitleIndex(Map<String, Integer> titleIndexMap, String rowData, List<DataRow> tmpErrorMsgList) {
        String[] titleArr = splitContent(rowData);

        for (int i = 0; i < titleArr.length; i++) {
            String col = StringUtils.trim(StringUtils.strip(StringUtils.trim(titleArr[i]), "\""));
            if (StringUtils.equalsIgnoreCase(col, COLUMN_LINE_NAME)) {
                titleIndexMap.put(COLUMN_LINE_NAME, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_LOCATION)) {
                titleIndexMap.put(COLUMN_LOCATION, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_MODEL_NAME)) {
                titleIndexMap.put(COLUMN_MODEL_NAME, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_MODULE_NUMBER)) {
                titleIndexMap.put(COLUMN_MODULE_NUMBER, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_PART_NUMBER)) {
                titleIndexMap.put(COLUMN_PART_NUMBER, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_FEED_PITCH)) {
                titleIndexMap.put(COLUMN_FEED_PITCH, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_TAPE_WIDTH)) {
                titleIndexMap.put(COLUMN_TAPE_WIDTH, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_QTY)) {
                titleIndexMap.put(COLUMN_QTY, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_REF_LIST)) {
                titleIndexMap.put(COLUMN_REF_LIST, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_SIDE_NO)) {
                titleIndexMap.put(COLUMN_SIDE_NO, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_FEEDER_TYPE)) {
                titleIndexMap.put(COLUMN_FEEDER_TYPE, i);
            }
        }

        // Adds one SMT0841 error per column that was not found, naming that column.
        for (Map.Entry<String, Integer> entry : titleIndexMap.entrySet()) {
            String key = entry.getKey();
            int value = entry.getValue();
            if (value == -1) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0841", new Object[]{key});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0841");
                errRow.setObject("msg", errMsg);
                tmpErrorMsgList.add(errRow);
            }
        }
    }

    /**
     * Collects the entries from every data line in file order; problem lines add to errorMsgList
     * without stopping the loop.
     */
    private List<MtrlLocPointDto> matchContent(int rowIdx, Map<String, Integer> titleIndexMap, List<String> lines, List<DataRow> errorMsgList) {
        List<MtrlLocPointDto> mtrlLocPointList = new ArrayList<>();
        int maxColumnIdx = getMaxColIndex(titleIndexMap);
        for (int i = rowIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            String[] rowDataArr = splitContent(rowData);
            // Lines too short to reach the rightmost required column are skipped without an error;
            // this includes blank lines, which split into a single empty cell.
            if (rowDataArr.length <= maxColumnIdx) {
                continue;
            }
            MtrlLocPointDto mtrlLocPoint = matchEachRow(rowDataArr, titleIndexMap);
            if (null == mtrlLocPoint) {
                debug("matchEachColumn failure,result object:[mtrlLocPoint] is null.");
                continue;
            }
            List<MtrlLocPointDto> tmpMtrlLocPointList = resolvePointLoc(mtrlLocPoint);
            if (null == tmpMtrlLocPointList || tmpMtrlLocPointList.size() <= 0) {
                // i + 1 is the one-based line number in the file, reported when a RefList has text
                // but no usable "board:point" token.
                String errMsg = messageHelper.getAsFormat("smt.msg.0844", new Object[]{i + 1});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0844");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
                continue;
            }
            mtrlLocPointList.addAll(tmpMtrlLocPointList);
        }

        return mtrlLocPointList;
    }

    /**
     * Example: RefList "1:C1 1:C2" gives two copies with boardCode "1" and pointLoc "C1" and "C2".
     * A token without exactly one colon, such as "C1" or "a:b:c", is skipped, and if none remain
     * the list is empty.
     */
    private List<MtrlLocPointDto> resolvePointLoc(MtrlLocPointDto mtrlLocPoint) {
        List<MtrlLocPointDto> mtrlLocPointList = new ArrayList<>();
        String pointTmp = StringUtils.trimToEmpty(mtrlLocPoint.getPointLoc());
        if (StringUtils.isEmpty(pointTmp)) {
            mtrlLocPointList.add(mtrlLocPoint);
            return mtrlLocPointList;
        }
        // each reference is "board:point", separated by whitespace
        String[] split = pointTmp.split("\\s+");
        for (String s : split) {
            String eachPointStr = StringUtils.trimToEmpty(s);
            String[] pointArr = eachPointStr.split(":");
            if (pointArr.length == 2) {
                String boardCode = pointArr[0];
                String point = pointArr[1];
                MtrlLocPointDto newMtrlLocPoint = new MtrlLocPointDto();
                // Each copy starts from the row's properties, then gets its own board and point,
                // so the row's other values are shared by every reference.
                BeanUtils.copyProperties(mtrlLocPoint, newMtrlLocPoint);
                newMtrlLocPoint.setBoardCode(boardCode);
                newMtrlLocPoint.setPointLoc(point);
                mtrlLocPointList.add(newMtrlLocPoint);
            }
        }
        return mtrlLocPointList;

    }

    /**
     * Fills a new DTO from the cells at the mapped indexes, removing at most one double quote from
     * each end of every cell.
     */
    private MtrlLocPointDto matchEachRow(String[] rowData, Map<String, Integer> titleIndexMap) {
        MtrlLocPointDto mtrlLocPoint = new MtrlLocPointDto();
        for (Map.Entry<String, Integer> entry : titleIndexMap.entrySet()) {
            String key = entry.getKey();
            int colIndex = entry.getValue();
            String cellValue = StringUtils.trimToEmpty(rowData[colIndex]);
            if (StringUtils.startsWith(cellValue, "\"")) {
                cellValue = StringUtils.substring(cellValue, 1);
            }
            if (StringUtils.endsWith(cellValue, "\"")) {
                cellValue = StringUtils.substring(cellValue, 0, cellValue.length() - 1);
            }
            if (StringUtils.equalsIgnoreCase(key, COLUMN_LINE_NAME)) {
                mtrlLocPoint.setPlName(cellValue);
            }
            if (StringUtils.equalsIgnoreCase(key, COLUMN_LOCATION)) {
                // A leading apostrophe is dropped from Location, so "'0012" is stored as "0012".
                if (StringUtils.startsWith(cellValue, "'")) {
                    cellValue = StringUtils.substring(cellValue, 1);
                }
                mtrlLocPoint.setPosCode(cellValue);
            }
            if (StringUtils.equalsIgnoreCase(key, COLUMN_MODEL_NAME)) {
                mtrlLocPoint.setDeviceCode(cellValue);
                mtrlLocPoint.setDeviceCodeOriginal(cellValue);
            }

            if (StringUtils.equalsIgnoreCase(key, COLUMN_MODULE_NUMBER)) {
                mtrlLocPoint.setSubCode(cellValue);
            }
            if (StringUtils.equalsIgnoreCase(key, COLUMN_PART_NUMBER)) {
                mtrlLocPoint.setMtrlCode(cellValue);
            }
            if (StringUtils.equalsIgnoreCase(key, COLUMN_FEED_PITCH)) {
                mtrlLocPoint.setFeedPitch(cellValue);
            }
            if (StringUtils.equalsIgnoreCase(key, COLUMN_TAPE_WIDTH)) {
                mtrlLocPoint.setTapeWidth(cellValue);
            }
            if (StringUtils.equalsIgnoreCase(key, COLUMN_QTY)) {
                // A QTY that cannot be parsed becomes zero instead of failing the row.
                BigDecimal dosage = SmtPgmAnalysisUtil.strToBigDecimal(cellValue, BigDecimal.ZERO);
                mtrlLocPoint.setDosage(dosage);
            }
            if (StringUtils.equalsIgnoreCase(key, COLUMN_REF_LIST)) {
                mtrlLocPoint.setPointLoc(cellValue);
            }

            if (StringUtils.equalsIgnoreCase(key, COLUMN_SIDE_NO)) {
                mtrlLocPoint.setSideNo(cellValue);
            }
            if (StringUtils.equalsIgnoreCase(key, COLUMN_FEEDER_TYPE)) {
                mtrlLocPoint.setFeederType(cellValue);
            }

        }
        return mtrlLocPoint;
    }

    // splits on commas that are outside double-quoted fields
    private String[] splitContent(String rowData) {
        rowData = StringUtils.trimToEmpty(rowData);
        // A comma splits only when an even number of quotes follows it to the end of the line,
        // i.e. when it is outside quotes. Limit -1 keeps trailing empty cells, so "a,b," yields
        // three cells and column positions stay aligned.
        return rowData.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)", -1);
    }

    /**
     * The map always holds the eleven keys, so a maximum exists, and it is called only after every
     * index has been found.
     */
    private int getMaxColIndex(Map<String, Integer> titleIndexMap) {
        int max = -1;
        Optional<Integer> optional = titleIndexMap.values().stream().max(new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                return o1 - o2;
            }
        });
        max = optional.get();
        return max;
    }

    private DataRow getProPrm() {
        return getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }

    private String getEncodeCode() {
        DataRow proPrm = getProPrm();
        // Returns an empty string when encode_code is missing or empty, which parseAtt treats as
        // UTF-8.
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    /**
     * Checks the debug level first, so messages are only formatted when debug logging is enabled.
     */
    private void debug(String str, Object... params) {
        if (logger.isDebugEnabled()) {
            logger.debug(str, params);
        }
    }
}
