/*
 * Converts a Fuji placement program, read as comma-separated text, into placement rows, leaving
 * out slots marked O. parseAtt decodes the attachment with the configured charset and runs two
 * passes over all the lines. The first pass collects material codes keyed by station-slot from the
 * BLOCK/DEVICE+ area. The second pass builds one DataRow per usable row of the BLOCK/SEQUENCE+
 * area and uses the first pass's list to choose its material. The resulting rows are tagged with
 * the current device code and returned in a ParserResult.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujixp143none;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.FujiCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.MtrlDsDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Everything parsed lives in local lists created by parseAtt, so the fields hold no data from
 * earlier parses.
 */
public class FujiXp143NoneAnalysis extends AbstractPgmAnalysis {
    private Logger logger = LoggerFactory.getLogger(FujiXp143NoneAnalysis.class);

    private MessageHelper messageHelper;

    public FujiXp143NoneAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        messageHelper = appBeanContext.getMessageHelper();
    }


    /**
     * 解析贴片程序文件
     *
     * @param attRow
     * @return
     * @throws BusinessException
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();


        // When encode_code is empty, the charset is UTF-8. An unsupported charset name makes
        // Charset.forName throw before any line is read.
        String encodeCode = getEncodeCode();
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;
        Integer rowIdx = 0;


        List<MtrlDsDto> mtrlDsList = new ArrayList<>();
        List<DataRow> locDsList = new ArrayList<>();
        List<DataRow> errorMsgList = new ArrayList<>();
        List<DataRow> resultFormList = new ArrayList<>();

        List<String> lines = null;
        try {
            // Any exception from reading the bytes, or from the cast to List, is wrapped in a
            // BusinessException that keeps its message and cause.
            Collection<String> tmpContent = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
            lines = (List<String>) tmpContent;
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
        rowIdx = FujiCommonMethod.findArea(0, Arrays.asList("BLOCK", "DEVICE+"), lines);
        debug("rowIdx with findArea(0,[\"BLOCK\",\"DEVICE+\"]):[{}]", rowIdx);
        if (rowIdx != -1) {
            doWithBlockAndDevice(rowIdx, mtrlDsList, lines);
        }

        // This pass depends on the device pass above having already filled mtrlDsList. With no
        // DEVICE+ area, each material falls back to the sequence row's own column.
        rowIdx = FujiCommonMethod.findArea(0, Arrays.asList("BLOCK", "SEQUENCE+"), lines);
        debug("rowIdx with findArea(0,[\"BLOCK\",\"SEQUENCE+\"]):[{}]", rowIdx);
        if (rowIdx != -1) {
            doWithBlockQuence(rowIdx, mtrlDsList, locDsList, lines);
        }


        // The same device code from the current line device row is set on every row that is
        // returned.
        String devCode = getCurrentPlDevRow().getString("dev_code");

        for (DataRow locDs : locDsList) {
            //数据不合格,跳过
            if (locDs.notExistsOrIsEmpty("pos_code")) {
                continue;
            }
            locDs.setObject("dev_code", devCode);
            locDs.setObject("is_skip", "n");
            resultFormList.add(locDs);
        }


        result.addResultList(resultFormList);
        result.addErrorList(errorMsgList);
        return result;
    }

    /**
     * 处理制品部分
     *
     * @param rowIdx
     * @param mtrlDsList
     * @param lines
     */
    private void doWithBlockAndDevice(Integer rowIdx, List<MtrlDsDto> mtrlDsList, List<String> lines) {
        debug("method:[{}] begin", "doWithBlockAndDevice");
        Integer mtrlIdx;
        Integer subIdx;
        Integer posIdx;
        Integer blockRowIdx, titleRowIdx;
        blockRowIdx = rowIdx;
        // The title row is the line directly after the DEVICE+ marker. It is upper-cased before
        // the lookup, so lower-case headers still match.
        String[] arrTitle = StringUtils.trimToEmpty(lines.get(++rowIdx)).toUpperCase().split(",");
        mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GUTPDN");
        subIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GUTSTN");
        posIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GUTSLTN");
        titleRowIdx = rowIdx;

        //数据集开始位置
        rowIdx++;
        // If any of the three columns is missing, this area contributes no entries.
        if (mtrlIdx > -1 && subIdx > -1 && posIdx > -1) {

            int endIdx = FujiCommonMethod.findArea(rowIdx, Arrays.asList("BLOCK", "SEQUENCE+"), lines);
            if (endIdx == -1) {
                endIdx = lines.size();
            }
            for (int i = rowIdx; i < endIdx; i++) {
                String line = StringUtils.trimToEmpty(lines.get(i));
                String[] arr = StringUtils.replace(line, "\"", "").split(",");
                // Lines with three fields or fewer are skipped. The loop runs to a following
                // SEQUENCE+ area or the end of the file.
                if (arr.length > 3) {
                    // The key joins station and slot with a dash. For example, station 3 and slot
                    // 7 give 3-7.
                    MtrlDsDto mtrlDs = new MtrlDsDto(arr[mtrlIdx], arr[subIdx] + "-" + arr[posIdx]);
                    mtrlDsList.add(mtrlDs);
                }
            }

        }
    }

    /**
     * 贴装数据解析
     *
     * @param rowIdx
     * @param mtrlDsList
     * @param locDsList
     * @param lines
     */
    private void doWithBlockQuence(Integer rowIdx, List<MtrlDsDto> mtrlDsList, List<DataRow> locDsList, List<String> lines) {
        debug("method:[{}] begin", "doWithBlockQuence");
        Integer mtrlIdx, subIdx, posIdx;
        Integer locIdx, xIdx, yIdx, rIdx;
        Integer blockRowIdx, titleRowIdx;
        blockRowIdx = rowIdx;
        // The title row after the SEQUENCE+ marker is not upper-cased, so the column names are
        // looked up exactly as the header spells them.
        String[] arrTitle = StringUtils.trimToEmpty(lines.get(++rowIdx)).split(",");
        locIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GSQSC");
        xIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GSQX");
        yIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GSQY");
        rIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GSQQ");
        mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GSQPNA");
        subIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GSQSTN");
        posIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, "GSQSLTN");
        titleRowIdx = rowIdx;


        rowIdx++;
        // All seven columns must be present, or no placement rows are built.
        if (locIdx > -1 && xIdx > -1 && yIdx > -1 && rIdx > -1 && mtrlIdx > -1 && subIdx > -1 && posIdx > -1) {
            // The rows end at the next BLOCK/DEVICE+ marker, or at the last line when no marker
            // follows.
            int endIdx = FujiCommonMethod.findArea(rowIdx, Arrays.asList("BLOCK", "DEVICE+"), lines);
            if (endIdx == -1) {
                endIdx = lines.size();
            }
            for (int i = rowIdx; i < endIdx; i++) {
                String data = StringUtils.trimToEmpty(lines.get(i));
                String[] arr = StringUtils.remove(data, "\"").split(",");
                // Rows with three or fewer fields are skipped.
                if (arr.length > 3) {
                    String locStr = arr[locIdx].toUpperCase();
                    // The slot is upper-cased, so a lower-case o is skipped as well.
                    String posStr = arr[posIdx].toUpperCase();

                    //跳过位置为"#"或槽位为"O"的行
                    if (Objects.equals(locStr, "#")) continue;
                    if (Objects.equals(posStr, "O")) continue;

                    // The key takes the station-slot form used by the device pass. For example,
                    // station 1 and slot 12 give 1-12.
                    String aPosCode = arr[subIdx] + "-" + arr[posIdx];
                    DataRow locDs = DataRowImpl.create();
                    // Each row counts as a single placement, so its dosage is one.
                    locDs.setObject("dosage", BigDecimal.ONE);
                    locDs.setObject("sub_code", arr[subIdx]);
                    locDs.setObject("pos_code", aPosCode);
                    // Device entries are matched on the key without regard to case, and findAny
                    // may pick any one of several that match. When none matches, the material
                    // comes from this row's GSQPNA field.
                    Optional<MtrlDsDto> findAny = mtrlDsList.stream()
                            .filter(x -> Objects.equals(x.getPosCode().toUpperCase(), aPosCode.toUpperCase()))
                            .findAny();
                    if (findAny.isPresent()) {
                        locDs.setObject("mtrl_code", findAny.get().getMtrlCode());
                    } else {
                        locDs.setObject("mtrl_code", arr[mtrlIdx]);
                    }


                    // point_loc takes the GSQSC text exactly as it appears in the file. board_code
                    // is derived from that same field.
                    locDs.setObject("point_loc", arr[locIdx]);
                    locDs.setObject("board_code", FujiCommonMethod.getBoardCode(arr[locIdx]));
                    // The coordinates and rotation are converted with BigDecimal.ZERO given as the
                    // fallback.
                    locDs.setObject("x_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[xIdx], BigDecimal.ZERO));
                    locDs.setObject("y_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[yIdx], BigDecimal.ZERO));
                    locDs.setObject("r_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[rIdx], BigDecimal.ZERO));
                    locDsList.add(locDs);
                }

            }
        }

    }


    /**
     * 获取生产参数
     *
     * @return
     */
    private DataRow getProPrm() {
        // Returns the nested pro_prm DataRow of the current line device, which holds the
        // production parameters.
        return getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }

    private String getEncodeCode() {
        DataRow proPrm = getProPrm();
        // Returns an empty string when encode_code is absent or empty, so parseAtt falls back to
        // UTF-8.
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }


    private void debug(String format, Object... params) {
        // The logger is skipped entirely when debug output is disabled.
        if (logger.isDebugEnabled()) {
            logger.debug(format, params);
        }
    }
}
