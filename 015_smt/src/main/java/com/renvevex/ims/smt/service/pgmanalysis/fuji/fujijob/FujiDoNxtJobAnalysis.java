/*
 * Turns the raw bytes of a machine program attachment into feeder-setup result rows. parseAtt
 * first scans the byte stream for two tagged sections and copies each one whole. It then walks the
 * second section (buffer3) to map each ID value to its GSQSC value, and walks the first (buffer2)
 * to build one pipe-joined string per record that holds only the wanted feeder columns. Inside a
 * section, field names and values are told apart by single marker bytes, read by checkFieldName
 * and checkFielValue; these pass position, text and column ordinal back through a three-element
 * string list. Flags, column indexes and collections move between the steps in DataRow maps under
 * the KEY_ constants, and the last step needs the output of both walks.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujijob;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.FujiCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.ListObjDto;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * parseAtt overrides the parent hook; the fields hold only helpers set at construction, so every
 * value produced during a parse lives in locals and DataRow maps.
 */
public class FujiDoNxtJobAnalysis extends AbstractPgmAnalysis {
    /**
     * DataRow keys used to pass buffers, flags, offsets, column indexes and result collections
     * between the private steps; some checkParams calls spell the same keys as string literals, so
     * a renamed key must be changed in both places.
     */
    private static final String KEY_BUFFER_2 = "buffer2";
    private static final String KEY_BUFFER_3 = "buffer3";
    private static final String KEY_FLG_FEED = "flgFeed";
    private static final String KEY_FLG_PLACE = "flgPlace";
    private static final String KEY_AOFFSET = "aOffSet";
    private static final String KEY_ID_IDX = "idIdx";
    private static final String KEY_GS_QSC_IDX = "gsQscIdx";
    private static final String KEY_FEEDER_ID_IDX = "feederIdIdx";
    private static final String KEY_UNIT_POS_ID_IDX = "unitPosIdIdx";
    private static final String KEY_PART_NUMBER_IDX = "partNumberIdx";
    private static final String KEY_SKIP_IDX = "skipIdx";
    private static final String KEY_FEEDER_NAME_IDX = "feederNameIdx";
    private static final String KEY_REF_LIST_IDX = "refListIdx";
    private static final String KEY_QUANTITY_IDX = "quantityIdx";
    private static final String KEY_BLIST = "bList";
    private static final String KEY_DIC_PLACE_MAP = "dicPlaceMap";
    /**
     * Both helpers come from the AppBeanContext given to the constructor; messageHelper formats
     * the SMT message texts used in error rows.
     */
    private CheckHelper checkHelper;
    private MessageHelper messageHelper;
    private Logger logger = LoggerFactory.getLogger(FujiDoNxtJobAnalysis.class);

    public FujiDoNxtJobAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.checkHelper = appBeanContext.getCheckHelper();
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * 设备程序解析方法
     *
     * @param attRow att表Row
     * @return 解析结果对象
     */
    @Override
    protected ParserResult parseAtt(final DataRow attRow) {
        // att_data holds the whole program file; every step below reads from it through buffer
        // copies, and nothing is written back.
        ParserResult finalResult = new ParserResult();
        byte[] fStream = attRow.getBytes("att_data");

        // 结果数据集
        List<DataRow> errorMsgList = new ArrayList<DataRow>();
        List<DataRow> resultFormList = new ArrayList<DataRow>();

        // aOffSet is an Integer handed to the scanner, which reassigns only its own copy, so the
        // scan always starts at byte 0 and this variable stays 0.
        Integer aOffSet = 0;
        boolean flgFeed = false;
        boolean flgPlace = false;
        List<Byte> buffer2 = new ArrayList<Byte>();
        List<Byte> buffer3 = new ArrayList<Byte>();

        // 迭代提取buffer2,buffer3
        DataRow iteratToGetBuffer2AndBuffer3ParamMap = DataRowImpl.create();
        // Both flags start false, meaning neither section has been found; the scanner returns them
        // set to true for each section it copied.
        iteratToGetBuffer2AndBuffer3ParamMap.setObject(KEY_FLG_FEED, flgFeed);
        iteratToGetBuffer2AndBuffer3ParamMap.setObject(KEY_FLG_PLACE, flgPlace);
        DataRow iteratToGetBuffer2AndBuffer3ResultResultRow = iteratToGetBuffer2AndBuffer3(iteratToGetBuffer2AndBuffer3ParamMap, aOffSet, fStream);
        checkHelper.checkDataRow(iteratToGetBuffer2AndBuffer3ResultResultRow, new String[]{KEY_FLG_FEED, KEY_FLG_PLACE, KEY_BUFFER_2, KEY_BUFFER_3}, 1L);
        // 取出结果DataRow
        flgFeed = iteratToGetBuffer2AndBuffer3ResultResultRow.getObject(KEY_FLG_FEED, Boolean.class);
        flgPlace = iteratToGetBuffer2AndBuffer3ResultResultRow.getObject(KEY_FLG_PLACE, Boolean.class);
        // Both lists are present even when a section is missing, because the scanner stores empty
        // lists in that case; with an empty buffer the later walks fail their loop test at once
        // and add nothing.
        buffer2 = (List<Byte>) iteratToGetBuffer2AndBuffer3ResultResultRow.getObject(KEY_BUFFER_2, ArrayList.class);
        buffer3 = (List<Byte>) iteratToGetBuffer2AndBuffer3ResultResultRow.getObject(KEY_BUFFER_3, ArrayList.class);

        // 定义bufferIdx对象
        int idIdx = -1;
        // Every column index starts at -1, meaning not found. The buffer3 walk fills only idIdx
        // and gsQscIdx and returns the feeder indexes unchanged; the buffer2 walk fills the feeder
        // indexes.
        int gsQscIdx = -1;
        int feederIdIdx = -1;
        int unitPosIdIdx = -1;
        int partNumberIdx = -1;
        int skipIdx = -1;
        int feederNameIdx = -1;
        int refListIdx = -1;
        int quantityIdx = -1;
        List<String> bList = new ArrayList<String>();
        Map<String, String> dicPlaceMap = new HashMap<String, String>(16);
        // 迭代buffer3生成dicPlace对象
        DataRow iteratorBuffer3ToCreateDicPlaceMapParamMap = DataRowImpl.create();
        iteratorBuffer3ToCreateDicPlaceMapParamMap.setObject(KEY_FLG_PLACE, flgPlace);
        iteratorBuffer3ToCreateDicPlaceMapParamMap.setObject(KEY_ID_IDX, idIdx);
        iteratorBuffer3ToCreateDicPlaceMapParamMap.setObject(KEY_GS_QSC_IDX, gsQscIdx);
        iteratorBuffer3ToCreateDicPlaceMapParamMap.setObject(KEY_BUFFER_2, buffer2);
        iteratorBuffer3ToCreateDicPlaceMapParamMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
        iteratorBuffer3ToCreateDicPlaceMapParamMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
        iteratorBuffer3ToCreateDicPlaceMapParamMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
        iteratorBuffer3ToCreateDicPlaceMapParamMap.setObject(KEY_REF_LIST_IDX, refListIdx);
        iteratorBuffer3ToCreateDicPlaceMapParamMap.setObject(KEY_SKIP_IDX, skipIdx);
        iteratorBuffer3ToCreateDicPlaceMapParamMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
        iteratorBuffer3ToCreateDicPlaceMapParamMap.setObject(KEY_QUANTITY_IDX, quantityIdx);
        // Runs before the buffer2 walk because dicPlaceMap, keyed by ID text with the GSQSC text
        // as value, is needed when the feeder rows are built.
        DataRow iteratorBuffer3ToCreateDicPlaceMapResultMap = iteratorBuffer3ToCreateDicPlaceMap(iteratorBuffer3ToCreateDicPlaceMapParamMap, buffer3);
        // 取出结果数据row
        idIdx = iteratorBuffer3ToCreateDicPlaceMapResultMap.getInt(KEY_ID_IDX);
        // These two indexes are only passed on to the buffer2 walk, where type-1 value reading
        // does not use them.
        gsQscIdx = iteratorBuffer3ToCreateDicPlaceMapResultMap.getInt(KEY_GS_QSC_IDX);
        dicPlaceMap = (Map<String, String>) iteratorBuffer3ToCreateDicPlaceMapResultMap.getObject(KEY_DIC_PLACE_MAP, HashMap.class);

        // 迭代buffer2生成bList对象
        DataRow iteratorBuffer2ToCreateBbListParamMap = DataRowImpl.create();
        iteratorBuffer2ToCreateBbListParamMap.setObject(KEY_ID_IDX, idIdx);
        iteratorBuffer2ToCreateBbListParamMap.setObject(KEY_GS_QSC_IDX, gsQscIdx);
        iteratorBuffer2ToCreateBbListParamMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
        iteratorBuffer2ToCreateBbListParamMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
        iteratorBuffer2ToCreateBbListParamMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
        iteratorBuffer2ToCreateBbListParamMap.setObject(KEY_SKIP_IDX, skipIdx);
        iteratorBuffer2ToCreateBbListParamMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
        iteratorBuffer2ToCreateBbListParamMap.setObject(KEY_REF_LIST_IDX, refListIdx);
        iteratorBuffer2ToCreateBbListParamMap.setObject(KEY_QUANTITY_IDX, quantityIdx);
        iteratorBuffer2ToCreateBbListParamMap.setObject(KEY_FLG_FEED, flgFeed);
        // Returns bList, one string per buffer2 record with values joined by "|", plus the feeder
        // column positions found among the buffer2 field names.
        DataRow iteratorBuffer2ToCreateBbListResultMap = iteratorBuffer2ToCreateBbList(iteratorBuffer2ToCreateBbListParamMap, buffer2);
        // 取出结果数据row
        bList = (List<String>) iteratorBuffer2ToCreateBbListResultMap.getObject(KEY_BLIST, ArrayList.class);
        feederIdIdx = iteratorBuffer2ToCreateBbListResultMap.getInt(KEY_FEEDER_ID_IDX);
        unitPosIdIdx = iteratorBuffer2ToCreateBbListResultMap.getInt(KEY_UNIT_POS_ID_IDX);
        partNumberIdx = iteratorBuffer2ToCreateBbListResultMap.getInt(KEY_PART_NUMBER_IDX);
        skipIdx = iteratorBuffer2ToCreateBbListResultMap.getInt(KEY_SKIP_IDX);
        feederNameIdx = iteratorBuffer2ToCreateBbListResultMap.getInt(KEY_FEEDER_NAME_IDX);
        refListIdx = iteratorBuffer2ToCreateBbListResultMap.getInt(KEY_REF_LIST_IDX);
        quantityIdx = iteratorBuffer2ToCreateBbListResultMap.getInt(KEY_QUANTITY_IDX);

        // 结果表单列表
        if (feederIdIdx != -1
            && unitPosIdIdx != -1
            && partNumberIdx != -1
            && skipIdx != -1
            && feederNameIdx != -1
            && refListIdx != -1) {
            // 迭代bList生成结果集
            DataRow iteratorBbListToAddResultFormParamMap = DataRowImpl.create();
            // Reached only when all six required columns were named in buffer2; quantityIdx may
            // still be -1, as it is not required, and an empty dicPlaceMap only leaves point_loc
            // blank and dosage zero.
            iteratorBbListToAddResultFormParamMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
            iteratorBbListToAddResultFormParamMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
            iteratorBbListToAddResultFormParamMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
            iteratorBbListToAddResultFormParamMap.setObject(KEY_SKIP_IDX, skipIdx);
            iteratorBbListToAddResultFormParamMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
            iteratorBbListToAddResultFormParamMap.setObject(KEY_REF_LIST_IDX, refListIdx);
            iteratorBbListToAddResultFormParamMap.setObject(KEY_QUANTITY_IDX, quantityIdx);
            iteratorBbListToAddResultFormParamMap.setObject(KEY_DIC_PLACE_MAP, dicPlaceMap);
            iteratorBbListToAddResultForm(getCurrentPlDevRow(), iteratorBbListToAddResultFormParamMap,
                bList, errorMsgList, resultFormList);
        } else {
            // When a required column is missing, only a debug line listing the six indexes is
            // written; the result then carries no rows and no errors.
            String str = String.format(
                "column:[FeederIDIdx]=%s,"
                    + "column:[UnitPosIDIdx]=%s,"
                    + "column:[PartNumberIdx]=%s,"
                    + "column:[SkipIdx]=%s,"
                    + "column:[FeederNameIdx]=%s,"
                    + "column:[ReflistIdx]=%s,"
                    + "return", feederIdIdx, unitPosIdIdx, partNumberIdx, skipIdx, feederNameIdx, refListIdx);
            debug(str);
        }

        // Both lists are added even when empty, so callers always receive the two collections.
        finalResult.addResultList(resultFormList);
        finalResult.addErrorList(errorMsgList);
        return finalResult;
    }

    /**
     * 迭代提取buffer2,buffer3
     */
    private DataRow iteratToGetBuffer2AndBuffer3(DataRow iteratToGetBuffer2AndBuffer3Param, Integer aOffSet, byte[] fStream) {
        // Slides a two-byte window over fStream one byte at a time, looking for a marker pair 11
        // 02 followed by the feed header, or 12 02 followed by the place header. Each section is
        // taken only once, guarded by its flag, and copying a section also moves aOffSet to the
        // section's end. The loop stops when the read returns no bytes or both sections have been
        // found.
        DataRow resultMap = DataRowImpl.create();
        // 校验参数
        checkHelper.checkParams(iteratToGetBuffer2AndBuffer3Param, new String[]{"flgFeed", "flgPlace"}, 5L);
        boolean flgFeed = iteratToGetBuffer2AndBuffer3Param.getObject("flgFeed", Boolean.class);
        boolean flgPlace = iteratToGetBuffer2AndBuffer3Param.getObject("flgPlace", Boolean.class);
        List<Byte> buffer = null;
        List<Byte> buffer2 = null;
        List<Byte> buffer3 = null;
        // rCnt is the number of bytes actually read; a value of 0 is taken as end of stream.
        Integer rCnt = 0;

        do {
            ListObjDto<Byte> bufferObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, 2, fStream, true);
            rCnt = bufferObjForm.getRealLength();
            buffer = bufferObjForm.getList();

            if (rCnt == 0) {
                break;
            }

            String buffer0Hex = Integer.toHexString(buffer.get(0));
            // The second byte is left-padded to two hex digits so that a value of 2 compares equal
            // to "02"; the first byte is compared without padding against "11" and "12".
            String buffer1Hex = StringUtils.leftPad(Integer.toHexString(null == buffer.get(1) ? 0 : buffer.get(1)), 2, '0');

            if (StringUtils.equalsIgnoreCase(buffer0Hex, "11")
                && StringUtils.equalsIgnoreCase(buffer1Hex, "02")
                && !flgFeed) {
                // Rereads 18 bytes from the same offset, so the marker pair sits at index 0 and
                // index 1, the header begins at 2, and the fixed checks below read indexes 6 to
                // 17.
                ListObjDto<Byte> buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, 18, fStream, true);
                buffer2 = buffer2ObjForm.getList();
                rCnt = buffer2ObjForm.getRealLength();
                if (rCnt == 18) {

                    // Byte 6 must be 0B and bytes 7 to 17 must match a fixed sequence of eleven
                    // values. Only then is this the feed section; any other 11 02 pair is passed
                    // over by the one-byte advance.
                    String buffer2_6Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(6)), 2, '0');
                    byte buffer2_7 = buffer2.get(7);
                    byte buffer2_8 = buffer2.get(8);
                    byte buffer2_9 = buffer2.get(9);
                    byte buffer2_10 = buffer2.get(10);
                    byte buffer2_11 = buffer2.get(11);
                    byte buffer2_12 = buffer2.get(12);
                    byte buffer2_13 = buffer2.get(13);
                    byte buffer2_14 = buffer2.get(14);
                    byte buffer2_15 = buffer2.get(15);
                    byte buffer2_16 = buffer2.get(16);
                    byte buffer2_17 = buffer2.get(17);

                    if (StringUtils.equalsIgnoreCase(buffer2_6Hex, "0B")
                        && (buffer2_7 == 70)
                        && (buffer2_8 == 69)
                        && (buffer2_9 == 69)
                        && (buffer2_10 == 68)
                        && (buffer2_11 == 69)
                        && (buffer2_12 == 82)
                        && (buffer2_13 == 83)
                        && (buffer2_14 == 69)
                        && (buffer2_15 == 84)
                        && (buffer2_16 == 85)
                        && (buffer2_17 == 80)) {

                        DataRow createBuffer2ParamMap = DataRowImpl.create();
                        createBuffer2ParamMap.setObject(KEY_FLG_FEED, flgFeed);
                        // createBuffer2 copies the whole block from aOffSet and returns the offset
                        // just past it, so scanning resumes after the block rather than inside it.
                        DataRow createBuffer2ResultMap = createBuffer2(createBuffer2ParamMap, aOffSet, buffer2, fStream);
                        flgFeed = createBuffer2ResultMap.getObject(KEY_FLG_FEED, Boolean.class);
                        aOffSet = createBuffer2ResultMap.getInt(KEY_AOFFSET);
                        buffer2 = (List<Byte>) createBuffer2ResultMap.getObject(KEY_BUFFER_2, ArrayList.class);
                        resultMap.setObject(KEY_BUFFER_2, buffer2);
                    }
                }

            } else if (StringUtils.equalsIgnoreCase(buffer0Hex, "12")
                && StringUtils.equalsIgnoreCase(buffer1Hex, "02")
                && !flgPlace) {

                // Same pattern as the feed branch, but with a 16-byte read, byte 6 compared with
                // 09, and nine fixed values at indexes 7 to 15.
                buffer3 = null;
                ListObjDto<Byte> buffer3ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, 16, fStream, true);
                buffer3 = buffer3ObjForm.getList();
                rCnt = buffer3ObjForm.getRealLength();
                if (rCnt == 16) {

                    String buffer3_6Hex = StringUtils.leftPad(Integer.toHexString(buffer3.get(6)), 2, '0');
                    byte buffer3_7 = buffer3.get(7);
                    byte buffer3_8 = buffer3.get(8);
                    byte buffer3_9 = buffer3.get(9);
                    byte buffer3_10 = buffer3.get(10);
                    byte buffer3_11 = buffer3.get(11);
                    byte buffer3_12 = buffer3.get(12);
                    byte buffer3_13 = buffer3.get(13);
                    byte buffer3_14 = buffer3.get(14);
                    byte buffer3_15 = buffer3.get(15);
                    if (StringUtils.equalsIgnoreCase(buffer3_6Hex, "09")
                        && (buffer3_7 == 80)
                        && (buffer3_8 == 76)
                        && (buffer3_9 == 65)
                        && (buffer3_10 == 67)
                        && (buffer3_11 == 69)
                        && (buffer3_12 == 77)
                        && (buffer3_13 == 69)
                        && (buffer3_14 == 78)
                        && (buffer3_15 == 84)) {
                        DataRow createBuffer3ParamMap = DataRowImpl.create();
                        createBuffer3ParamMap.setObject(KEY_FLG_PLACE, flgPlace);
                        // createBuffer3 sets flgPlace to true, so later 12 02 pairs are ignored
                        // for the rest of the scan.
                        DataRow createBuffer3ResultMap = createBuffer3(createBuffer3ParamMap, aOffSet, buffer3, fStream);
                        flgPlace = createBuffer3ResultMap.getObject(KEY_FLG_PLACE, Boolean.class);
                        aOffSet = createBuffer3ResultMap.getInt(KEY_AOFFSET);
                        buffer3 = (List<Byte>) createBuffer3ResultMap.getObject(KEY_BUFFER_3, ArrayList.class);
                        resultMap.setObject(KEY_BUFFER_3, buffer3);
                    }
                }
            }

            // After a block is copied, aOffSet points at the next marker pair found by the copy
            // step, and this line moves one byte past it. Without a copy it just slides the
            // window, for example from 40 to 41.
            aOffSet = aOffSet + 1;

            // Stopping once both sections are held avoids scanning the rest of the file.
            if (flgFeed && flgPlace) {
                break;
            }
        } while (true);

        // Missing sections become empty lists so that the casts in parseAtt and the size checks in
        // the walks never see null.
        if (resultMap.notExists(KEY_BUFFER_2)) {
            resultMap.setObject(KEY_BUFFER_2, new ArrayList<>());
        }

        if (resultMap.notExists(KEY_BUFFER_3)) {
            resultMap.setObject(KEY_BUFFER_3, new ArrayList<>());
        }

        // Flags are written last and always, whatever branch ran, since parseAtt reads both.
        resultMap.setObject(KEY_FLG_FEED, flgFeed);
        resultMap.setObject(KEY_FLG_PLACE, flgPlace);
        debug("method:[{}] complete", "iteratToGetBuffer2AndBuffer3");
        return resultMap;
    }

    /**
     * 提取完整的buffer2数据块
     */
    private DataRow createBuffer2(DataRow paramMap, Integer aOffSet, List<Byte> buffer2, byte[] fStream) {
        // Determines how long the feed block is and copies it; the flag is always set to true on
        // return.
        debug("method:[{}] begin", "createBuffer2");
        DataRow result = DataRowImpl.create();
        boolean flgFeed = paramMap.getObject(KEY_FLG_FEED, Boolean.class);
        // Starts from a length taken from the header at buffer2 index 2, four bytes wide, read by
        // FujiCommonMethod.getLongValue; this is the least distance searched for the next 11 02
        // pair.
        Integer rCnt2 = FujiCommonMethod.getLongValue(buffer2, 2, 4);
        Integer rCnt = null;

        // Probes the two bytes at aOffSet + rCnt2 and grows rCnt2 by one until they are 11 02. For
        // example, a header length of 100 with the next pair at +103 gives rCnt2 = 103.
        do {
            ListObjDto<Byte> bufferObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet + rCnt2, 2, fStream, true);
            List<Byte> buffer = bufferObjForm.getList();
            rCnt = bufferObjForm.getRealLength();
            String buffer0Hex = StringUtils.leftPad(Integer.toHexString(buffer.get(0)), 2, '0');
            String buffer1Hex = StringUtils.leftPad(Integer.toHexString(buffer.get(1)), 2, '0');
            if (StringUtils.equalsIgnoreCase(buffer0Hex, "11")
                && StringUtils.equalsIgnoreCase(buffer1Hex, "02")) {
                break;
            }
            rCnt2 = rCnt2 + 1;
            if (rCnt == 0) {
                break;
            }
        } while (true);

        buffer2 = null;
        // The block is fStream from aOffSet for rCnt2 bytes, so it covers the header, the body and
        // any bytes up to the next 11 02 pair.
        ListObjDto<Byte> buffer2ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, rCnt2, fStream, true);
        buffer2 = buffer2ObjForm.getList();
        flgFeed = true;
        // The returned offset points at the next 11 02 pair, or at the end where probing stopped.
        aOffSet = aOffSet + rCnt2;

        result.setObject(KEY_FLG_FEED, flgFeed);
        result.setObject(KEY_AOFFSET, aOffSet);
        result.setObject(KEY_BUFFER_2, buffer2);
        debug("method:[{}] complete", "createBuffer2");
        return result;
    }

    /**
     * 提取完整的buffer3数据块
     */
    private DataRow createBuffer3(DataRow paramMap, Integer aOffSet, List<Byte> buffer3, byte[] fStream) {
        // Works like createBuffer2, but probes for a 12 02 pair.
        debug("method:[{}] begin", "createBuffer3");
        DataRow resultMap = DataRowImpl.create();
        boolean flgPlace = paramMap.getObject(KEY_FLG_PLACE, Boolean.class);
        Integer rCnt2 = FujiCommonMethod.getLongValue(buffer3, 2, 4);
        Integer rCnt = null;

        do {
            ListObjDto<Byte> bufferObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet + rCnt2, 2, fStream, true);
            List<Byte> buffer = bufferObjForm.getList();
            rCnt = bufferObjForm.getRealLength();
            String buffer0Hex = StringUtils.leftPad(Integer.toHexString(buffer.get(0)), 2, '0');
            String buffer1Hex = StringUtils.leftPad(Integer.toHexString(buffer.get(1)), 2, '0');
            if (StringUtils.equalsIgnoreCase(buffer0Hex, "12")
                && StringUtils.equalsIgnoreCase(buffer1Hex, "02")) {
                break;
            }
            rCnt2 = rCnt2 + 1;
            // Here the probe ends as soon as fewer than two bytes could be read, for example at
            // the last byte of the stream, rather than only when none were read.
            if (rCnt != 2) {
                break;
            }
        } while (true);

        buffer3 = null;
        ListObjDto<Byte> buffer3ObjForm = SmtPgmAnalysisUtil.getContentAppointStartAndLength(aOffSet, rCnt2, fStream, true);
        buffer3 = buffer3ObjForm.getList();
        flgPlace = true;
        aOffSet = aOffSet + rCnt2;

        resultMap.setObject(KEY_FLG_PLACE, flgPlace);
        resultMap.setObject(KEY_AOFFSET, aOffSet);
        resultMap.setObject(KEY_BUFFER_3, buffer3);
        debug("method:[{}] complete", "createBuffer3");
        return resultMap;
    }

    /**
     * 迭代buffer3,生成dicPlaceMap对象
     */
    private DataRow iteratorBuffer3ToCreateDicPlaceMap(
        DataRow iteratorBuffer3ToCreateDicPlaceMapParamMap,
        List<Byte> buffer3) {
        // Walks buffer3 byte by byte. Field names are collected in aList, and the positions of
        // "ID" and "GSQSC" among them are recomputed after each name. Values are read in order,
        // with rCnt as the column ordinal inside the current record. When a 4F byte follows a
        // value, the record ends and its ID text is mapped to its GSQSC text.
        debug("method:[{}] begin", "iteratorBuffer3ToCreateDicPlaceMap");
        checkHelper.checkParams(iteratorBuffer3ToCreateDicPlaceMapParamMap,
            new String[]{"flgPlace", "idIdx", "gsQscIdx", "buffer2", "feederIdIdx", "unitPosIdIdx", "partNumberIdx", "refListIdx", "skipIdx", "feederNameIdx", "quantityIdx"},
            1L);
        DataRow result = DataRowImpl.create();
        Map<String, String> dicPlaceMap = new HashMap<String, String>(16);
        // 取参数
        Boolean flgPlace = iteratorBuffer3ToCreateDicPlaceMapParamMap.getObject(KEY_FLG_PLACE, Boolean.class);
        int idIdx = iteratorBuffer3ToCreateDicPlaceMapParamMap.getInt(KEY_ID_IDX);
        int gsQscIdx = iteratorBuffer3ToCreateDicPlaceMapParamMap.getInt(KEY_GS_QSC_IDX);
        List<Byte> buffer2 = (List<Byte>) iteratorBuffer3ToCreateDicPlaceMapParamMap.getObject(KEY_BUFFER_2, ArrayList.class);
        int feederIdIdx = iteratorBuffer3ToCreateDicPlaceMapParamMap.getInt(KEY_FEEDER_ID_IDX);
        int unitPosIdIdx = iteratorBuffer3ToCreateDicPlaceMapParamMap.getInt(KEY_UNIT_POS_ID_IDX);
        int partNumberIdx = iteratorBuffer3ToCreateDicPlaceMapParamMap.getInt(KEY_PART_NUMBER_IDX);
        int refListIdx = iteratorBuffer3ToCreateDicPlaceMapParamMap.getInt(KEY_REF_LIST_IDX);
        int skipIdx = iteratorBuffer3ToCreateDicPlaceMapParamMap.getInt(KEY_SKIP_IDX);
        int feederNameIdx = iteratorBuffer3ToCreateDicPlaceMapParamMap.getInt(KEY_FEEDER_NAME_IDX);
        int quantityIdx = iteratorBuffer3ToCreateDicPlaceMapParamMap.getInt(KEY_QUANTITY_IDX);

        // 定义存放值的变量
        int k = 14;
        Integer rCnt = 0;
        List<String> aList = new ArrayList<String>();
        List<String> bList = new ArrayList<String>();

        // Stops one byte short of the end, since the readers look at the byte after the current
        // one; an empty buffer3 or a false flag skips the loop entirely.
        while (flgPlace && k < (buffer3.size() - 1)) {
            // The ref list holds the start position, an empty text and the column ordinal; a
            // successful reader overwrites slots 0 and 1 with the last byte it consumed and the
            // text it read.
            List<String> aRefValueList = new ArrayList<String>();
            aRefValueList.add(k + "");
            aRefValueList.add("");
            aRefValueList.add(rCnt + "");
            // 调用此方法用于获取aList，也就是buffer3中的所有字段列表
            boolean checkFieldNameResult = checkFieldName(buffer3, aRefValueList);

            if (checkFieldNameResult) {
                // k now points at the last byte of the name, and the k + 1 below moves it to the
                // next marker.
                k = Integer.parseInt(aRefValueList.get(0));
                aList.add(StringUtils.trimToEmpty(aRefValueList.get(1)).toUpperCase());
                // The indexes follow the order in which names appear, so a name found later shifts
                // nothing that was found before. For names ID, X, GSQSC, idIdx is 0 and gsQscIdx
                // is 2.
                idIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, "ID", -1);
                gsQscIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, "GSQSC", -1);
                result.setInt(KEY_ID_IDX, idIdx);
                result.setInt(KEY_GS_QSC_IDX, gsQscIdx);
                k = k + 1;
                continue;
            }

            DataRow checkFielValueParamMap = DataRowImpl.create();
            checkFielValueParamMap.setObject(KEY_BUFFER_2, buffer2);
            checkFielValueParamMap.setObject(KEY_ID_IDX, idIdx);
            checkFielValueParamMap.setObject(KEY_GS_QSC_IDX, gsQscIdx);
            checkFielValueParamMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
            checkFielValueParamMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
            checkFielValueParamMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
            checkFielValueParamMap.setObject(KEY_REF_LIST_IDX, refListIdx);
            checkFielValueParamMap.setObject(KEY_SKIP_IDX, skipIdx);
            checkFielValueParamMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
            checkFielValueParamMap.setObject(KEY_QUANTITY_IDX, quantityIdx);
            // 调用此方法用于获取bList的数据
            boolean checkFielValueResult = checkFielValue(checkFielValueParamMap, 0, buffer3, aRefValueList);
            if (!checkFielValueResult) {
                k = k + 1;
                continue;
            }
            k = Integer.parseInt(aRefValueList.get(0));
            // rCnt is counted after the read, so the first value in a record is read with ordinal
            // 0, matching the position of the first name in aList.
            rCnt = rCnt + 1;
            String txt = aRefValueList.get(1);

            // Every value keeps its slot, empty ones too, so list positions equal column indexes.
            bList.add(txt);

            // Looks at the byte just after the value's last byte; 4F there marks the end of the
            // record.
            String buffer3K1Hex = StringUtils.leftPad(Integer.toHexString(buffer3.get(k + 1)), 2, '0');
            if (StringUtils.equalsIgnoreCase(buffer3K1Hex, "4F")) {
                // 拼成dicPlaceMap
                if (bList.size() > idIdx && bList.size() > gsQscIdx) {
                    String bListIdIdxStr = bList.get(idIdx);
                    String bListGsQscIdxStr = bList.get(gsQscIdx);
                    dicPlaceMap.put(bListIdIdxStr, bListGsQscIdxStr);
                }

                // Clearing both the list and the ordinal starts the next record at column 0.
                bList.clear();
                rCnt = 0;
            }
            k = k + 1;
        }

        // Each key not set during the loop falls back to the value passed in, so callers can read
        // every key even when buffer3 held no names.
        if (result.notExists(KEY_FLG_PLACE)) {
            result.setObject(KEY_FLG_PLACE, flgPlace);
        }

        if (result.notExists(KEY_ID_IDX)) {
            result.setObject(KEY_ID_IDX, idIdx);
        }

        if (result.notExists(KEY_GS_QSC_IDX)) {
            result.setObject(KEY_GS_QSC_IDX, gsQscIdx);
        }

        if (result.notExists(KEY_BUFFER_2)) {
            result.setObject(KEY_BUFFER_2, buffer2);
        }

        if (result.notExists(KEY_FEEDER_ID_IDX)) {
            result.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
        }

        if (result.notExists(KEY_UNIT_POS_ID_IDX)) {
            result.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
        }

        if (result.notExists(KEY_PART_NUMBER_IDX)) {
            result.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
        }

        if (result.notExists(KEY_REF_LIST_IDX)) {
            result.setObject(KEY_REF_LIST_IDX, refListIdx);
        }

        if (result.notExists(KEY_SKIP_IDX)) {
            result.setObject(KEY_SKIP_IDX, skipIdx);
        }

        if (result.notExists(KEY_FEEDER_NAME_IDX)) {
            result.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
        }

        if (result.notExists(KEY_QUANTITY_IDX)) {
            result.setObject(KEY_QUANTITY_IDX, quantityIdx);
        }

        result.setObject(KEY_DIC_PLACE_MAP, dicPlaceMap);
        debug("method:[{}] complete", "iteratorBuffer3ToCreateDicPlaceMap");
        return result;
    }


    /**
     * 迭代buffer2生成bList
     */
    private DataRow iteratorBuffer2ToCreateBbList(DataRow iteratorBuffer2ToCreateBbListParamMap, List<Byte> buffer2) {
        // Walks buffer2 the same way as the buffer3 walk, but matches seven column names and reads
        // values as type 1, so that marker 65 is also accepted. Each record becomes one string of
        // its values joined by "|", with every ordinal keeping its slot, so split positions equal
        // column indexes.
        debug("method:[{}] begin", "iteratorBuffer2ToCreateBList");
        DataRow result = DataRowImpl.create();
        checkHelper.checkDataRow(iteratorBuffer2ToCreateBbListParamMap, new String[]{"idIdx", "gsQscIdx", "feederIdIdx", "unitPosIdIdx", "partNumberIdx", "skipIdx", "feederNameIdx", "refListIdx", "quantityIdx", "flgFeed"}, 1L);

        int idIdx = iteratorBuffer2ToCreateBbListParamMap.getInt(KEY_ID_IDX);
        int gsQscIdx = iteratorBuffer2ToCreateBbListParamMap.getInt(KEY_GS_QSC_IDX);
        int feederIdIdx = iteratorBuffer2ToCreateBbListParamMap.getInt(KEY_FEEDER_ID_IDX);
        int unitPosIdIdx = iteratorBuffer2ToCreateBbListParamMap.getInt(KEY_UNIT_POS_ID_IDX);
        int partNumberIdx = iteratorBuffer2ToCreateBbListParamMap.getInt(KEY_PART_NUMBER_IDX);
        int skipIdx = iteratorBuffer2ToCreateBbListParamMap.getInt(KEY_SKIP_IDX);
        int feederNameIdx = iteratorBuffer2ToCreateBbListParamMap.getInt(KEY_FEEDER_NAME_IDX);
        int refListIdx = iteratorBuffer2ToCreateBbListParamMap.getInt(KEY_REF_LIST_IDX);
        int quantityIdx = iteratorBuffer2ToCreateBbListParamMap.getInt(KEY_QUANTITY_IDX);
        boolean flgFeed = iteratorBuffer2ToCreateBbListParamMap.getObject(KEY_FLG_FEED, Boolean.class);

        // 定义存放值的数组
        List<String> aList = new ArrayList<String>();
        List<String> bList = new ArrayList<String>();
        // 临时变量
        int rCnt = 0;
        // Scanning of buffer2 begins at fixed offset 16.
        int k = 16;
        StringBuilder aStr = new StringBuilder();
        String feederId = "FEEDERID";
        String unitposId = "UNITPOSID";
        String partnumber = "PARTNUMBER";
        String skip = "SKIP";
        String feederName = "FEEDERNAME";
        String refList = "REFLIST";
        String quantity = "QUANTITY";

        // The loop is skipped when flgFeed is false or buffer2 is empty, and then bList is
        // returned empty.
        while (flgFeed && k < (buffer2.size() - 1)) {

            List<String> aRefValueList = new ArrayList<String>();
            aRefValueList.add(k + "");
            aRefValueList.add("");
            aRefValueList.add(rCnt + "");
            boolean checkFieldNameResult = checkFieldName(buffer2, aRefValueList);
            if (checkFieldNameResult) {
                k = Integer.parseInt(aRefValueList.get(0));
                aList.add(StringUtils.trimToEmpty(aRefValueList.get(1)).toUpperCase());
                // 字段名组成该数组，判断feederId,unitposId......所对应字段名是否存在
                feederIdIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, feederId, -1);
                unitPosIdIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, unitposId, -1);
                partNumberIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, partnumber, -1);
                skipIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, skip, -1);
                feederNameIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, feederName, -1);
                refListIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, refList, -1);
                quantityIdx = SmtPgmAnalysisUtil.getColumnIndexInList(aList, quantity, -1);
                result.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
                result.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
                result.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
                result.setObject(KEY_SKIP_IDX, skipIdx);
                result.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
                result.setObject(KEY_REF_LIST_IDX, refListIdx);
                result.setObject(KEY_QUANTITY_IDX, quantityIdx);
                k = k + 1;
                continue;
            }

            DataRow checkFielValueParamMap = DataRowImpl.create();
            checkFielValueParamMap.setObject(KEY_BUFFER_2, buffer2);
            checkFielValueParamMap.setObject(KEY_ID_IDX, idIdx);
            checkFielValueParamMap.setObject(KEY_GS_QSC_IDX, gsQscIdx);
            checkFielValueParamMap.setObject(KEY_FEEDER_ID_IDX, feederIdIdx);
            checkFielValueParamMap.setObject(KEY_UNIT_POS_ID_IDX, unitPosIdIdx);
            checkFielValueParamMap.setObject(KEY_PART_NUMBER_IDX, partNumberIdx);
            checkFielValueParamMap.setObject(KEY_REF_LIST_IDX, refListIdx);
            checkFielValueParamMap.setObject(KEY_SKIP_IDX, skipIdx);
            checkFielValueParamMap.setObject(KEY_FEEDER_NAME_IDX, feederNameIdx);
            checkFielValueParamMap.setObject(KEY_QUANTITY_IDX, quantityIdx);

            // Type 1 copies text only for the seven wanted ordinals. For example, a record of
            // three values where only the first and third columns are wanted becomes "A||C".
            boolean checkFieldValueResult = checkFielValue(checkFielValueParamMap, 1, buffer2, aRefValueList);
            if (!checkFieldValueResult) {
                k = k + 1;
                continue;
            }
            k = Integer.parseInt(aRefValueList.get(0));
            rCnt = rCnt + 1;
            // The first value is appended without a separator, so a record of n values holds n - 1
            // pipes.
            if (rCnt == 1) {
                aStr.append(aRefValueList.get(1));
            } else {
                aStr.append("|").append(aRefValueList.get(1));
            }

            // A 4F byte after the value closes the record; a record not closed before the buffer
            // ends is dropped, because only a closed record is added to bList.
            String buffer2K1Hex = StringUtils.leftPad(Integer.toHexString(buffer2.get(k + 1)), 2, '0');
            if (StringUtils.equalsIgnoreCase(buffer2K1Hex, "4F")) {
                bList.add(aStr.toString());
                aStr = new StringBuilder();
                rCnt = 0;
            }
            k = k + 1;

        }

        result.setObject(KEY_BLIST, bList);
        debug("method:[{}] complete", "iteratorBuffer2ToCreateBList");
        return result;
    }


    /**
     * 迭代bList生成结果集
     */
    private void iteratorBbListToAddResultForm(
        DataRow currentDevRow,
        DataRow iteratorBbListToAddResultFormParamMap,
        List<String> bList,
        List<DataRow> errorMsgList,
        List<DataRow> resultFormList) {
        // Turns each pipe-joined record into one result row per reference in its ref list column.
        // Position and placement come from getPosCode and dicPlaceMap.
        debug("method:[{}] begin", "iteratorBListToAddResultForm");
        int feederIdIdx = iteratorBbListToAddResultFormParamMap.getInt(KEY_FEEDER_ID_IDX);
        int unitPosIdIdx = iteratorBbListToAddResultFormParamMap.getInt(KEY_UNIT_POS_ID_IDX);
        int partNumberIdx = iteratorBbListToAddResultFormParamMap.getInt(KEY_PART_NUMBER_IDX);
        int skipIdx = iteratorBbListToAddResultFormParamMap.getInt(KEY_SKIP_IDX);
        int feederNameIdx = iteratorBbListToAddResultFormParamMap.getInt(KEY_FEEDER_NAME_IDX);
        int refListIdx = iteratorBbListToAddResultFormParamMap.getInt(KEY_REF_LIST_IDX);
        int quantityIdx = iteratorBbListToAddResultFormParamMap.getInt(KEY_QUANTITY_IDX);
        Map<String, String> dicPlaceMap = (Map<String, String>) iteratorBbListToAddResultFormParamMap.getObject(KEY_DIC_PLACE_MAP, HashMap.class);

        // Every row carries the device code of the current device row, given by the parent class.
        String devCode = currentDevRow.getString("dev_code");

        // 当前bList中的值是用|分割开来的字符串
        for (String aStr : bList) {
            if (StringUtils.isEmpty(aStr)) {
                continue;
            }
            // The limit of -1 keeps trailing empty values, so "A|B||" still splits into four slots
            // and the indexes stay aligned.
            String[] cList = aStr.split("\\|", -1);

            int cListLength = cList.length;

            // A record is used only if it is long enough for every index and has a part number. A
            // quantityIdx of -1 passes this test, since any length exceeds -1.
            if (cListLength > feederIdIdx
                && cListLength > unitPosIdIdx
                && cListLength > partNumberIdx
                && cListLength > skipIdx
                && cListLength > feederNameIdx
                && cListLength > refListIdx
                && cListLength > quantityIdx
                && !StringUtils.isEmpty(cList[partNumberIdx])) {

                // A record with a blank ref list produces no rows at all.
                String cListRefListStr = cList[refListIdx];
                // 如果是空,重新开始循环
                if (StringUtils.isEmpty(StringUtils.trimToEmpty(cListRefListStr))) {
                    continue;
                }

                // References are separated by tabs. Two adjacent tabs yield an empty reference,
                // which still produces a row, with empty remark and point_loc.
                String[] dListArr = cListRefListStr.split("\t");
                // 添加到resultForm
                for (String dListValue : dListArr) {
                    String aPointLoc = "";
                    // point_loc stays empty unless the reference is a key in dicPlaceMap with
                    // non-empty text.
                    String val = dicPlaceMap.get(dListValue);
                    if (!StringUtils.isEmpty(dListValue)
                        && null != val
                        && !StringUtils.isEmpty(val)) {
                        aPointLoc = val;
                    }
                    DataRow resultForm = DataRowImpl.create();

                    resultForm.setObject("dev_code", devCode);

                    String cListSkipIdx = cList[skipIdx];
                    // Only a skip value of exactly "0" means not skipped; any other text,
                    // including empty, sets is_skip to y.
                    if (StringUtils.equalsIgnoreCase(cListSkipIdx, "0")) {
                        resultForm.setObject("is_skip", "n");
                    } else {
                        resultForm.setObject("is_skip", "y");
                    }

                    resultForm.setObject("sub_code", "1");

                    resultForm.setObject("mtrl_code", cList[partNumberIdx]);
                    // 获取根据feederId获取posCode
                    String cListFeederIdIdx = cList[feederIdIdx];
                    // Errors for a feeder ID that cannot be converted are appended to
                    // errorMsgList, and pos_code is then empty. The call is repeated for every
                    // reference of the same record.
                    String posCode = getPosCode(cListFeederIdIdx, errorMsgList);
                    resultForm.setObject("pos_code", posCode);

                    resultForm.setObject("verb_code", cList[partNumberIdx]);
                    resultForm.setObject("point_loc", aPointLoc);
                    // dosage is 1 for a reference that has a placement and 0 otherwise, so
                    // references without a placement are still listed.
                    if (resultForm.existsAndNotEmpty("point_loc")) {
                        resultForm.setObject("dosage", BigDecimal.ONE);
                    } else {
                        resultForm.setObject("dosage", BigDecimal.ZERO);
                    }
                    resultForm.setObject("fed_desc", cList[feederNameIdx]);
                    resultForm.setObject("board_code", "1");
                    resultForm.setObject("remark", dListValue);
                    resultFormList.add(resultForm);
                }
            }
        }
        debug("method:[{}] complete", "iteratorBListToAddResultForm");
    }

    /**
     * 写入FeederSetup.txt文件
     */
    private void writeBbListToFile(String parentFilePath, List<String> lines) {
        // Writes the lines to FeederSetup.txt under the given directory, replacing its text
        // through TextFileUtils.
        File file = new File(parentFilePath + File.separator + "FeederSetup.txt");
        try {
            // Lines are joined with no separator, so each line must carry its own line ending.
            String text = lines.stream().collect(Collectors.joining());
            TextFileUtils.writeText(parentFilePath + File.separator + "FeederSetup.txt", text);
            debug("File:[{}] created complete,path:[{}]", "FeederSetup.txt", file.getPath());
        } catch (Exception e) {
            // Any write failure is rethrown as a BusinessException with the same message and
            // cause.
            throw new BusinessException(e.getMessage(), e);
        }

    }

    /**
     * 根据参数判断该字符块是否为字段名称
     *
     * @param abuffer    FSTREAM转换过来的字节数组
     * @param aRefValue  引用参数列表,依次为位置、值、计数
     * @return 是否为字段名称
     */
    private boolean checkFieldName(
        List<Byte> abuffer,
        List<String> aRefValue) {
        // A name starts with byte 30, followed by a one-byte length and that many text bytes, and
        // must be followed by 30, 48 or 40, that is, another name or a value. For example, 30 03 t
        // t t 48 at position k reads three characters and returns true with the position set to k
        // + 4.
        debug("method:[{}] begin", "checkFieldName");
        boolean result = false;

        Integer aIdx = Integer.valueOf(aRefValue.get(0));
        String aValue = aRefValue.get(1);
        // The caller's position must point at the candidate marker; any other byte returns false
        // at once and leaves the ref list untouched.
        byte aIdxTmp = abuffer.get(aIdx);

        String aIdxTmpHexStr = Integer.toHexString(aIdxTmp);

        if (!Objects.equals(aIdxTmpHexStr, "30")) {
            return result;
        }
        aIdx = aIdx + 1;
        // The length byte is used as read; a negative byte value makes the loop below run zero
        // times.
        Integer aLen = abuffer.get(aIdx).intValue();
        // Indexes past the end are clamped to the last byte, so a length running off the buffer
        // repeats that byte rather than failing.
        for (int k = 1; k <= aLen; k++) {
            int tmpIndex = aIdx + k;
            if (tmpIndex > abuffer.size() - 1) {
                tmpIndex = abuffer.size() - 1;
            }
            byte tmp = abuffer.get(tmpIndex);
            aValue = aValue + (char) tmp;

        }
        // aIdx now points at the last text byte, which is the position handed back to the caller.
        aIdx = aIdx + aLen;
        int tmpIndex = (aIdx + 1);
        if (tmpIndex > abuffer.size() - 1) {
            tmpIndex = abuffer.size() - 1;
        }
        byte character = abuffer.get(tmpIndex);
        String hexString = Integer.toHexString(character);
        // The trailing-byte check rejects a 30 byte that is not followed by a properly ended name;
        // the ref list is only updated when it passes.
        if (Objects.equals(hexString, "30") || Objects.equals(hexString, "48") || Objects.equals(hexString, "40")) {
            aRefValue.set(0, aIdx + "");
            aRefValue.set(1, aValue + "");
            result = true;
        }
        debug("result:[{}]", result);
        return result;

    }

    /**
     * 校验是否为数字集合
     *
     * @param map
     * @return 异常信息
     */
    private List<String> validateArrIndex(Map<String, Object> map) {
        // Collects one formatted smt.msg.0841 message for each map entry whose value is -1, naming
        // the entry's key; values must be Integers.
        List<String> errorMsgList = new ArrayList<String>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Integer value = (Integer) entry.getValue();
            // 如果当前集合为-1
            if (value == -1) {
                errorMsgList.add(messageHelper.getAsFormat("smt.msg.0841", new Object[]{entry.getKey()}));
            }
        }
        return errorMsgList;
    }

    /**
     * 根据参数判断该字符块是否为字段数据
     */
    private boolean checkFielValue(DataRow checkFielValueParamsMap,
                                   Integer aType,
                                   List<Byte> aBuffer,
                                   List<String> aRefValueList) {
        // A value starts with 48 or 40, or with 65 in type 1, followed by its length and its
        // bytes. Text is copied only when the column ordinal matches one of the wanted indexes for
        // the type. The value must be followed by 48, 40 or 4F, or 65 in type 1. For example, 48
        // 03 x x x 4F at position k returns true with the position set to k + 4.
        debug("method:[{}] begin", "checkFileValue");
        boolean result = false;
        // 取参数
        int aIdx = Integer.parseInt(aRefValueList.get(0));
        StringBuilder aValue = new StringBuilder(aRefValueList.get(1));
        int rCnt = Integer.parseInt(aRefValueList.get(2));
        Integer aLen = null;

        List<Byte> buffer2 = (List<Byte>) checkFielValueParamsMap.getObject(KEY_BUFFER_2, ArrayList.class);
        int idIdx = checkFielValueParamsMap.getInt(KEY_ID_IDX);
        int gsQscIdx = checkFielValueParamsMap.getInt(KEY_GS_QSC_IDX);
        int feederIdIdx = checkFielValueParamsMap.getInt(KEY_FEEDER_ID_IDX);
        int unitPosIdIdx = checkFielValueParamsMap.getInt(KEY_UNIT_POS_ID_IDX);
        int partNumberIdx = checkFielValueParamsMap.getInt(KEY_PART_NUMBER_IDX);
        int refListIdx = checkFielValueParamsMap.getInt(KEY_REF_LIST_IDX);
        int skipIdx = checkFielValueParamsMap.getInt(KEY_SKIP_IDX);
        int feederNameIdx = checkFielValueParamsMap.getInt(KEY_FEEDER_NAME_IDX);
        int quantityIdx = checkFielValueParamsMap.getInt(KEY_QUANTITY_IDX);

        byte aBufferAaIdx = aBuffer.get(aIdx);
        // Masking with 0xFF keeps negative bytes as two hex digits, so they never match a marker
        // by accident.
        String aBufferAaIdxHex = StringUtils.leftPad(Integer.toHexString(aBufferAaIdx & 0xFF), 2, '0');
        boolean tmpBool = (
            !StringUtils.equalsIgnoreCase(aBufferAaIdxHex, "48")
                && !StringUtils.equalsIgnoreCase(aBufferAaIdxHex, "40")
                && !(
                aType == 1
                    && aBufferAaIdx == 65));
        if (tmpBool) {
            return result;
        }
        aIdx = aIdx + 1;
        // This reads the marker byte again. Marker 65 passes only in type 1, where the caller also
        // passes buffer2 as aBuffer, so the two-byte length is read from the same buffer, and the
        // extra step of aIdx skips its second byte.
        byte aIdx1 = aBuffer.get(aIdx - 1);
        if (aIdx1 == 65) {
            aLen = FujiCommonMethod.getLongValue(buffer2, aIdx, 2);
            aIdx = aIdx + 1;
        } else {
            // A one-byte length is unsigned, from 0 to 255.
            aLen = aBuffer.get(aIdx) & 0xFF;
        }

        // The ordinal decides whether the text is kept; an unwanted value is still skipped by its
        // full length, so the next marker is found either way.
        boolean tmpBool2 = (aType == 0 && ((rCnt == idIdx) || (rCnt == gsQscIdx)));
        if (tmpBool2) {
            for (int k = 1; k <= aLen; k++) {
                byte tmp = aBuffer.get(aIdx + k);
                aValue.append((char) tmp);
            }
        } else {
            boolean tmpBool3 = (aType == 1
                && ((rCnt == feederIdIdx)
                || (rCnt == unitPosIdIdx)
                || (rCnt == partNumberIdx)
                || (rCnt == refListIdx)
                || (rCnt == skipIdx)
                || (rCnt == feederNameIdx)
                || (rCnt == quantityIdx)));
            if (tmpBool3) {
                for (int k = 1; k <= aLen; k++) {
                    byte tmp = aBuffer.get(aIdx + k);
                    aValue.append((char) tmp);
                }
            }
        }
        // As in checkFieldName, aIdx ends on the last text byte, and the caller then reads aIdx +
        // 1 to test for the 4F record end.
        aIdx = aIdx + aLen;
        byte aChar = aBuffer.get(aIdx + 1);
        String aCharHexStr = StringUtils.leftPad(Integer.toHexString(aChar & 0xFF), 2, '0');
        boolean tmpBool3 = (
            StringUtils.equalsIgnoreCase(aCharHexStr, "48")
                || StringUtils.equalsIgnoreCase(aCharHexStr, "40")
                || StringUtils.equalsIgnoreCase(aCharHexStr, "4F")
                || (
                aType == 1
                    && aChar == 65));
        // The ref list is only written on success; a false result leaves the caller to move
        // forward by one byte.
        if (tmpBool3) {
            result = true;
            aRefValueList.set(0, aIdx + "");
            aRefValueList.set(1, aValue.toString());


        }
        debug("result:[{}]", result);
        return result;
    }

    /**
     * 提取posCode
     */
    private String getPosCode(String aFedIdStr, List<DataRow> errorMsgList) {
        // Builds a position code from a feeder ID string. The third character from the end selects
        // the type, the last two characters give the location, and everything before the last four
        // characters is the module.
        debug("method:[{}] begin", "getPosCode");

        String result = "";
        // 定义类型
        String tmp = StringUtils.right(aFedIdStr, 3);
        String aType = StringUtils.left(tmp, 1);
        // 定义模组
        String aStr = StringUtils.right(aFedIdStr, 4);
        // This removes the first match of the last four characters, read as a regular expression.
        // For "1230905" that leaves "123"; it removes the tail only when those four characters do
        // not also occur earlier.
        String aMod = aFedIdStr.replaceFirst(aStr, "");

        // 定义位置
        String aLoc = StringUtils.right(aFedIdStr, 2);

        // For type 9, a location that is not an integer, or is 0, adds an SMT0842 error row with
        // the message and leaves the result empty.
        if (Objects.equals(aType, "9")) {
            Integer iLoc = 0;

            if (CoreUtils.isInteger(aLoc)) {
                iLoc = Integer.parseInt(aLoc);
            }
            if (iLoc <= 0) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0842", new Object[]{aFedIdStr});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0842");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
            } else {
                String aLoc2 = null;
                // Locations 1 to 24 go to side 0A, and 25 and above go to 0B, rebased by
                // subtracting 24.
                if (iLoc <= 24) {
                    aLoc2 = "0A";
                } else {

                    aLoc2 = "0B";
                    iLoc = iLoc - 24;
                }
                // The location is halved and rounded down to give the slot, and its parity gives
                // the suffix: even gives 02, odd gives 01. For "1230905", location 5 gives slot 2
                // and suffix 01, so the result is "123-0A-02-01". Location 30 gives
                // "123-0B-03-02".
                BigDecimal iLocDecimal = new BigDecimal(iLoc + "");
                BigDecimal jDecimal = NumberUtils.divide(iLocDecimal, 2, 0, RoundingMode.DOWN);
                String j = jDecimal.toString();
                BigDecimal mDecimal = iLocDecimal.remainder(new BigDecimal("2"));
                Integer m = mDecimal.intValue();
                // The slot is padded to two digits, so slot 2 becomes "02".
                aLoc = StringUtils.right(StringUtils.leftPad(j, 2, "0"), 2);
                String aLoc3 = null;
                if (m == 0) {
                    aLoc3 = "02";
                } else {
                    aLoc3 = "01";
                }

                StringBuffer sb = new StringBuffer();
                sb.append(aMod).append("-").append(aLoc2).append("-").append(aLoc).append("-").append(aLoc3);
                result = sb.toString();
            }
        } else if (Objects.equals(aType, "0")) {
            result = aMod + "-" + aLoc;
        }
        debug("result:[{}]", result);
        return result;
    }

    /**
     * Logs with SLF4J {} placeholders; the level check lets callers pass arguments without a
     * formatting cost when debug is off.
     */
    private void debug(final String str, final Object... params) {
        if (logger.isDebugEnabled()) {
            logger.debug(str, params);
        }
    }

}
