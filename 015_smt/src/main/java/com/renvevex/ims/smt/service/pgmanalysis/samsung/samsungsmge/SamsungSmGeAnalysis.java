/*
 * Turns the text of a Samsung SMGE placement program attachment into placement detail rows and
 * error rows for the program analysis framework. parseAtt decodes the attachment.
 * iteratorToAddDevLstMap then maps each device header line to a device code, and iteratorDevLst
 * walks each block. For each block it collects a part-to-feeder table, finds the step section and
 * reads its column titles. It then turns each data line into a row through
 * checkRowDataAndCreateTmpDs, checkArrIsValid and createTmpDs. Rows are built only for the
 * attachment with index 0. For other attachments, outside the SAMSUNG_SM_GE_ONE model, the shared
 * row list only has its fed_desc values refreshed.
 */
package com.renvevex.ims.smt.service.pgmanalysis.samsung.samsungsmge;

import com.renvevex.ims.bs.util.BsColumnDescDef;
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
import com.renvevex.ims.smt.service.pgmanalysis.samsung.SamsungSmtModelProEnum;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 三星SMGE贴片机程式解析处理类
 */
public class SamsungSmGeAnalysis extends AbstractPgmAnalysis {

    /**
     * Debug output goes through debug(), which skips the logger call when debug logging is off.
     */
    private Logger logger = LoggerFactory.getLogger(SamsungSmGeAnalysis.class);

    /**
     * Resolves message codes and column captions for every error row; it is set once in the
     * constructor.
     */
    private MessageHelper messageHelper;

    /**
     * Takes the message helper from the same bean context that is handed to the parent class.
     */
    public SamsungSmGeAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * Parses one attachment row and returns its error rows and, only for the attachment with index
     * 0, the placement rows. Device blocks must be located before they are walked, so the two
     * iterator calls run in this order.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();
        String encodeCode = this.getEncodeCode();

        // The charset comes from the encode_code program parameter; an empty value falls back to
        // GBK.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : Charset.forName("GBK");
        // 获取当前att附件是第几个
        int fileIndex = attRow.getInt("flg_att_index");
        int rowIndex = -1;

        List<String> lines = null;
        try {
            // att_data bytes are decoded to lines with the chosen charset; any read failure is
            // rethrown as a BusinessException carrying the original message and cause.
            lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
        int length = lines.size();

        // Part name to feeder text, filled from the part section of every device block and read
        // when rows are built or refreshed.
        Map<String, String> feederListMap = new HashMap<String, String>(16);

        // Line index, held as a string, of each device header mapped to the device code found for
        // it.
        Map<String, String> devLstMap = new HashMap<String, String>(16);

        List<DataRow> errorMsgList = new ArrayList<>();
        List<DataRow> resultFormList = new ArrayList<>();

        // Rows from earlier parsing are taken from the tmp_ds_list context parameter when it is
        // present, so later attachments can refresh their fed_desc. Otherwise a new empty list is
        // used.
        List<DataRow> tmpDsList = getContextParam().existsAndNotEmpty("tmp_ds_list") ? getContextParam().getObject("tmp_ds_list", ArrayList.class) : new ArrayList<DataRow>();

        this.iteratorToAddDevLstMap(devLstMap, errorMsgList, lines);

        this.iteratorDevLst(attRow.getString("att_name"), fileIndex, devLstMap, feederListMap, tmpDsList, errorMsgList, lines);

        // 只有第一个附件才需要存重新进行解析，刷新点料明细上传
        if (null != tmpDsList && tmpDsList.size() > 0 && fileIndex == 0) {
            // With fileIndex 0 the list holds the rows built by this call plus any taken from the
            // context parameter.
            resultFormList.addAll(tmpDsList);
        }

        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);
        return result;
    }

    /**
     * 遍历列表，找到以"***"开头的机台行，将行号与对应的机台代码添加到map中
     *
     * @param devLstMap
     * @param errorMsgList
     * @param lines
     */
    private void iteratorToAddDevLstMap(Map<String, String> devLstMap, List<DataRow> errorMsgList, List<String> lines) {
        debug("method:[{}] begin", "iteratorToAddDevLstMap");
        // devCode is used only when no device map is configured.
        DataRow currentPlDevRow = this.getCurrentPlDevRow();
        String devCode = currentPlDevRow.getString("dev_code");

        DataTable plDevTable = this.getPlDevTable();
        // Codes of the devices in the production line table; a mapped device must be among them to
        // be accepted.
        Set<String> dsRowDevCodeSet = plDevTable.stream().map(x -> x.getString("dev_code")).collect(Collectors.toSet());

        // device_map is split into a lookup from the name written in the program to a device code.
        Map<String, String> mapArr = SmtPgmAnalysisUtil.splitDeviceMap(this.getProPrmDeviceMap());
        if (null != mapArr && mapArr.size() > 0) {
            for (int i = 0; i < lines.size(); i++) {
                String rowData = StringUtils.trimToEmpty(lines.get(i));
                String matchStr = "***";
                // 过滤开始的标志是否是  "***"
                if (rowData.startsWith(matchStr)) {
                    debug("rowData start with:\"{}\",rowIdx:[{}],rowData:[{}]", matchStr, (i), rowData);
                    // Every asterisk is removed, then the line is split on colons and only the
                    // second piece is looked up. For example, '*** Head:M2 ***' becomes ' Head:M2
                    // ', giving the key 'M2'.
                    rowData = rowData.replaceAll("\\*", "");
                    String[] arr = rowData.split(":");
                    // Header lines without a colon are skipped without an error.
                    if (arr.length > 1) {
                        String proDev = mapArr.get(StringUtils.trimToEmpty(arr[1]));
                        if (StringUtils.isEmpty(proDev)) {
                            // An unmapped name records SMT0836, and no block is started at this
                            // line.
                            String errMsg = messageHelper.getAsFormat("smt.msg.0836", new Object[]{proDev});
                            DataRow errRow = DataRowImpl.create();
                            errRow.setObject("msg_code", "SMT0836");
                            errRow.setObject("msg", errMsg);
                            errorMsgList.add(errRow);
                        } else {
                            // 工单表的机台在程式中能找到，会在xx，xx，xx其中，这样才是可以使用的
                            if (dsRowDevCodeSet.contains(proDev)) {
                                // The key is the 0-based header line index, parsed back with
                                // Integer.parseInt as the scan start of the block.
                                devLstMap.put(i + "", proDev);
                            } else {
                                // SMT0840 reports both the program name and the mapped code when
                                // that code is not in the line table.
                                String errMsg = messageHelper.getAsFormat("smt.msg.0840", new Object[]{arr[1], proDev});
                                DataRow errRow = DataRowImpl.create();
                                errRow.setObject("msg_code", "SMT0840");
                                errRow.setObject("msg", errMsg);
                                errorMsgList.add(errRow);
                            }
                        }
                    }
                }
            }
        } else {
            // 没有配置机台映射时，使用当前机台从首行开始解析
            devLstMap.put("0", devCode);
        }
    }

    /**
     * 遍历devLstMap，兵更新Row列表中的的Feeder的属性
     *
     * @param fileName
     * @param fileIndex
     * @param devLstMap
     * @param feederListMap
     * @param tmpDsList
     * @param errorMsgList
     * @param lines
     */
    private void iteratorDevLst(String fileName, int fileIndex, Map<String, String> devLstMap, Map<String, String> feederListMap, List<DataRow> tmpDsList, List<DataRow> errorMsgList, List<String> lines) {
        debug("method:[{}] begin", "iteratorDevLst");
        // The model decides whether later attachments refresh fed_desc on existing rows.
        String model = this.getProPrmSmtModelPro();
        // Entries come in HashMap order, not by line position. Each block's scans start at its
        // header line and run to the end of the file or to the stop marker.
        for (Map.Entry<String, String> entry : devLstMap.entrySet()) {
            int startIdx = Integer.parseInt(entry.getKey());
            String aDevCode = entry.getValue();
            // This block's feeder entries are added to the shared map before any of its rows is
            // built, so createTmpDs can look up fed_desc.
            this.iteratorToAddFeederListMap(startIdx, feederListMap, lines);
            // 如果程式模式不是  SAMSUNG_SM_GE_ONE ,而且文件index != 0 时，需要更新tmpDs属性；
            if (!StringUtils.equalsIgnoreCase(model, SamsungSmtModelProEnum.SAMSUNG_SM_GE_ONE.getSmtModelPro()) && fileIndex != 0) {
                //   接下来 feederList内是key:mtrl_code  Value: Feeder内容;  需要把 tmpDsList 更新好
                this.iteratorFeederListToUpdateTmpDs(feederListMap, tmpDsList);
            }

            // Stays -1 when neither step marker appears from startIdx on.
            int rowIndex = -1;
            // 格式1：开始标志   "[Step Information]"
            // 格式2：开始标志   "[贴装点信息]"
            for (int i = startIdx; i < lines.size(); i++) {

                String matchStr1 = "[Step Information]";
                String matchStr2 = "[贴装点信息]";

                String rowData = StringUtils.trimToEmpty(lines.get(i));
                if (StringUtils.equalsIgnoreCase(matchStr1, rowData) || StringUtils.equalsIgnoreCase(matchStr2, rowData)) {
                    rowIndex = i;
                    debug("find str:\"{}\" or \"{}\",rowIdx:[{}],rowData:[{}]", matchStr1, matchStr2, (rowIndex + 1), rowData);
                    break;
                }
            }

            rowIndex = rowIndex + 1;
            // 遍历到贴料明细关键字中时的条件控制器
            boolean flgStation = false;
            boolean flgRef = false;
            // rowIndex is at most lines.size() here; at that value the loop below runs zero times.
            if (rowIndex <= lines.size()) {
                // 遍历点料明细的下行匹配的列的index
                Map<String, String> keyMap = new HashMap<String, String>(16);
                // keyMap maps fixed keys to column titles, and keyIndexMap maps each title to its
                // column position. Both are filled once per block, when the No. line is met.
                Map<String, Integer> keyIndexMap = new HashMap<String, Integer>(16);

                // The block's section ends at the first line starting with the ANC marker.
                for (int i = rowIndex; i < lines.size(); i++) {
                    String rowData = StringUtils.trimToEmpty(lines.get(i));
                    String matchStr = "[ANC Information]";
                    if (StringUtils.startsWithIgnoreCase(rowData, matchStr)) {
                        debug("rowIndex:[{}],rowData:[{}],contains str:\"{}\",break", i, rowData, matchStr);
                        break;
                    }
                    // 开始逐行解析，找到 Station关键字 和 Ref关键字后，从此下行 开始不停的遍历，添加到 tmpDs
                    if (flgStation && flgRef) {
                        // Later attachments still walk the section but add no rows.
                        if (fileIndex == 0) {
                            DataRow tmpDs = this.checkRowDataAndCreateTmpDs(fileName, i, aDevCode, keyMap, keyIndexMap, feederListMap, errorMsgList, rowData);
                            if (null != tmpDs) {
                                tmpDsList.add(tmpDs);
                            }
                        }
                    } else {
                        // 用关键字Station，遍历点料明细到来位置的index
                        String matchStrStation = "Station";
                        // !flgStation keeps the first matching line; the same line can also
                        // satisfy the No. check below.
                        if (StringUtils.containsIgnoreCase(rowData, matchStrStation) && !flgStation) {
                            flgStation = true;
                            debug("rowIdx:[{}],rowData:[{}],contains:\"{}\",flgStation:[{}]", i, rowData, matchStrStation, flgStation);
                        }
                        String matchStrNo = "No.";
                        //用关键字No.为开头，遍历点料明细对应到的行的列
                        if (StringUtils.startsWithIgnoreCase(rowData, matchStrNo) && !flgRef) {
                            debug("rowIdx:[{}],rowData:[{}],startWith:\"{}\"", i, rowData, matchStrNo);

                            // Column titles are read from the first line after the section marker
                            // (rowIndex), not from the No. line itself.
                            String rowDataTitle = StringUtils.trimToEmpty(lines.get(rowIndex));
                            // Titles are tab-separated, as the data rows are in
                            // checkRowDataAndCreateTmpDs.
                            String[] arrTitle = rowDataTitle.split("\t");
                            String refStr = "Ref.";
                            String xStr = "Pos X";
                            String yStr = "Pos Y";
                            String rStr = "Pos R";
                            String fdrStr = "FDR";
                            String partnameStr = "Partname";
                            String skStr = "SK";

                            keyMap.put("refStr", refStr);
                            keyMap.put("posXStr", xStr);
                            keyMap.put("posYStr", yStr);
                            keyMap.put("posRStr", rStr);
                            keyMap.put("fdrStr", fdrStr);
                            keyMap.put("partnameStr", partnameStr);
                            keyMap.put("skStr", skStr);

                            // validateArrIndex treats an index of -1 as a missing column.
                            Integer refIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, refStr);
                            Integer xIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, xStr);
                            Integer yIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, yStr);
                            Integer rIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, rStr);
                            Integer fdrIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, fdrStr);
                            Integer partnameIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, partnameStr);
                            Integer skIdx = SmtPgmAnalysisUtil.getColumnIndex(arrTitle, skStr);

                            keyIndexMap.put(refStr, refIdx);
                            keyIndexMap.put(xStr, xIdx);
                            keyIndexMap.put(yStr, yIdx);
                            keyIndexMap.put(rStr, rIdx);
                            keyIndexMap.put(fdrStr, fdrIdx);
                            keyIndexMap.put(partnameStr, partnameIdx);
                            keyIndexMap.put(skStr, skIdx);
                            // 用map遍历验证是否这些列都存在index（在不是 -1）,如果不存在，统一返回错误，结束遍历
                            List<DataRow> validErrMsgList = this.validateArrIndex(fileName, keyIndexMap);
                            if (null != validErrMsgList && validErrMsgList.size() > 0) {
                                errorMsgList.addAll(validErrMsgList);
                                // The break ends this block only; the outer loop moves on to the
                                // next device.
                                break;
                            }
                            // flgRef is set only when all seven columns were found, so data rows
                            // are read only with valid indexes.
                            flgRef = true;
                        }
                    }
                }

            }
        }
        debug("method:[{}] complete", "iteratorDevLst");
    }

    /**
     * 遍历到Feeder内容，添加到 feederListMap 中
     *
     * @param startIdx
     * @param feederListMap
     * @param lines
     */
    private void iteratorToAddFeederListMap(int startIdx, Map<String, String> feederListMap, List<String> lines) {
        // rowIndex stays -1 when neither part section marker is found in the rest of the file.
        int rowIndex = -1;
        for (int i = startIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            debug("rwoIdx:[{}],rowData:[{}]", i, rowData);
            String matchStr1 = "[元件信息]";
            String matchStr2 = "[Part Information]";
            if (StringUtils.equalsIgnoreCase(rowData, matchStr1) || StringUtils.equalsIgnoreCase(rowData, matchStr2)) {
                rowIndex = i;
                break;
            }
        }

        rowIndex = rowIndex + 2;

        for (int i = rowIndex; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            // The part list ends at the first blank line.
            if (StringUtils.isEmpty(rowData)) {
                break;
            }
            // For a line with tokens '1 P100 0603 F05', token 1 'P100' maps to token 3 'F05'. A
            // later line with the same token 1 overwrites the earlier one, across blocks too.
            String[] arr = rowData.split("\\s+");
            debug("rowIdx:[{}],rowData:[{}]", i, rowData);
            // Lines with fewer than four tokens are ignored.
            if (arr.length > 3) {
                feederListMap.put(arr[1], arr[3]);
            }
        }
    }

    /**
     * 由于非单机台模式的tmpDs 不能及时更新，所以feederListMap更新
     *
     * @param feederListMap
     * @param tmpDsList     目标需要更新的dsList
     */
    private void iteratorFeederListToUpdateTmpDs(Map<String, String> feederListMap, List<DataRow> tmpDsList) {
        debug("method:[{}] begin", "iteratorFeederListToUpdateTmpDs");
        // Every row whose mtrl_code equals a part key gets that entry's text as fed_desc. Rows
        // without mtrl_code compare as empty and are never matched, since the split tokens are
        // never empty. Rows for parts absent from the map keep their value.
        for (Map.Entry<String, String> entry : feederListMap.entrySet()) {
            // 找到tmpDsList下面要更新的Row
            tmpDsList
                    .stream()
                    .filter(tmpDs -> Objects.equals(tmpDs.existsAndNotEmpty("mtrl_code") ? tmpDs.getString("mtrl_code") : "", entry.getKey()))
                    .forEach(tmpDs -> tmpDs.setObject("fed_desc", entry.getValue()));
        }
    }

    /**
     * 检查下行数据是否校验有效，若有效，创建新的tmpDs
     *
     * @param rowIdx        行位置
     * @param aDevCode      这组数据对应的设备代码，正常程式有序号都是只对应一个简码
     * @param keyMap        用于在arr数组中获得每列的内容
     * @param keyIndexMap   用于在arr数组中获得每列的内容的index
     * @param feederListMap 此设备下    物料:Feeder 的数据
     * @return
     */
    private DataRow checkRowDataAndCreateTmpDs(String fileName, int rowIdx, String aDevCode, Map<String, String> keyMap, Map<String, Integer> keyIndexMap, Map<String, String> feederListMap, List<DataRow> errorMsgList, String rowData) {
        debug("method:[{}] begin", "checkRowDataAndCreateTmpDs");

        // Upper-casing both sides makes these checks case-insensitive, like the flag checks in
        // iteratorDevLst.
        String matchStrStation = "Station".toUpperCase();
        String matchStrNo = "No.".toUpperCase();
        // 过滤开始的关键字
        if (rowData.toUpperCase().contains(matchStrStation) || rowData.toUpperCase().startsWith(matchStrNo) || StringUtils.isEmpty(rowData)) {
            // Repeated header lines and blank lines inside the section give neither a row nor an
            // error.
            return null;
        }
        String[] arr = rowData.split("\t");
        String fdrStr = keyMap.get("fdrStr");
        // fdrIdx is not -1, because data rows are reached only after validateArrIndex passed.
        Integer fdrIdx = keyIndexMap.get(fdrStr);
        // 排除 A和小于7长度的数据
        if (arr.length < 7 || (arr.length > fdrIdx && Objects.equals(arr[fdrIdx], "A"))) {
            // Rows with fewer than 7 fields, or whose FDR field is exactly 'A' (case-sensitive and
            // untrimmed), are dropped without an error.
            return null;
        }
        // Any validation error drops the row and passes all of its messages to the caller's list.
        List<DataRow> validMsgList = this.checkArrIsValid(fileName, rowIdx, keyMap, keyIndexMap, arr);
        if (null != validMsgList && validMsgList.size() > 0) {
            errorMsgList.addAll(validMsgList);
            return null;
        }
        DataRow tmpDs = this.createTmpDs(aDevCode, keyMap, keyIndexMap, arr, feederListMap);
        return tmpDs;
    }

    /**
     * 验证数组内的内容是否符合条件
     *
     * @param rowIdx      行位置
     * @param keyMap      用于在arr数组中获得每列的内容
     * @param keyIndexMap 用于在arr数组中获得每列的内容的index
     * @param arr         全行数据
     * @return
     */
    private List<DataRow> checkArrIsValid(String fileName, int rowIdx, Map<String, String> keyMap, Map<String, Integer> keyIndexMap, String[] arr) {

        // Errors are collected rather than returned early. One bad row can report missing values,
        // oversize values and non-numeric coordinates together.
        List<DataRow> validErrMsgList = new ArrayList<>();

        // A row with 7 to 9 fields is reported as SMT0868 but is still checked field by field, so
        // one row can add several errors. A row too short for a located column is reported only.
        int maxIdx = Collections.max(keyIndexMap.values());
        // With maxIdx 8, a 9-field row gets SMT0868 and is then checked field by field, while an
        // 8-field row returns with SMT0868 only.
        if (arr.length < 10 || arr.length <= maxIdx) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0868", new Object[]{fileName});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0868");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
            if (arr.length <= maxIdx) {
                return validErrMsgList;
            }
        }

        // 料件代码(partname)
        String partnameStr = keyMap.get("partnameStr");
        Integer partnameIdx = keyIndexMap.get(partnameStr);
        // The part name is checked untrimmed, unlike the FDR and Ref values.
        String partnameVal = arr[partnameIdx];
        if (StringUtils.isEmpty(partnameVal)) {
            String mtrlCodeName = messageHelper.getColumn("mtrl_code");
            // The line number in the message is 1-based: rowIdx 0 shows as 1.
            String errMsg = messageHelper.getAsFormat("smt.msg.0863", new Object[]{mtrlCodeName, (rowIdx + 1)});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0863");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }
        // Length limits come from the column definitions of the target fields.
        int mtrlCodeLength = BsColumnDescDef.MTRL_CODE.getSize();
        if (!StringUtils.isEmpty(partnameVal) && partnameVal.length() > mtrlCodeLength) {
            String mtrlCodeName = messageHelper.getColumn("mtrl_code");
            String errMsg = messageHelper.getAsFormat("smt.msg.0846", new Object[]{mtrlCodeName, partnameVal, mtrlCodeLength});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0846");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 校验 fdr （feeder） 是否为空，为空将报错
        String fdrStr = keyMap.get("fdrStr");
        Integer fdrIdx = keyIndexMap.get(fdrStr);
        // FDR is trimmed before its empty and length checks.
        String fdrVal = StringUtils.trimToEmpty(arr[fdrIdx]);
        if (StringUtils.isEmpty(fdrVal)) {
            String posCodeName = messageHelper.getColumn("pos_code");
            String errMsg = messageHelper.getAsFormat("smt.msg.0863", new Object[]{posCodeName, (rowIdx + 1)});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0863");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }
        int posCodeLength = BsColumnDescDef.POS_CODE.getSize();
        // 校验 fdr （feeder） 的长度，不能超出设置的大小限制
        if (!StringUtils.isEmpty(fdrVal) && fdrVal.length() > posCodeLength) {
            String posCodeName = messageHelper.getColumn("pos_code");
            String errMsg = messageHelper.getAsFormat("smt.msg.0846", new Object[]{posCodeName, fdrVal, posCodeLength});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0846");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        // 校验 ref （ref）是否为空，为空将报错
        String refStr = keyMap.get("refStr");
        Integer refIdx = keyIndexMap.get(refStr);
        String refVal = StringUtils.trimToEmpty(arr[refIdx]);
        if (StringUtils.isEmpty(refVal)) {
            String pointLocName = messageHelper.getColumn("point_loc");
            String errMsg = messageHelper.getAsFormat("smt.msg.0863", new Object[]{pointLocName, (rowIdx + 1)});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0863");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }
        int pointLocLength = BsColumnDescDef.POINT_LOC.getSize();
        // 校验 pointLoc 的长度，不能超出设置的大小限制
        if (refVal.length() > pointLocLength) {
            String pointLocName = messageHelper.getColumn("point_loc");
            String errMsg = messageHelper.getAsFormat("smt.msg.0846", new Object[]{pointLocName, refVal, pointLocLength});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0846");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        //pos x
        String xIdStr = keyMap.get("posXStr");
        Integer xIdx = keyIndexMap.get(xIdStr);
        String xIdVal = arr[xIdx];
        // A null result from strToBigDecimal, with null as the default, is taken to mean the text
        // is not a number.
        BigDecimal xIdValDecimal = SmtPgmAnalysisUtil.strToBigDecimal(xIdVal, null);
        // 校验检查  是否可以转化成坐标
        if (null == xIdValDecimal) {
            // The axis letter, the raw text and the 1-based line fill the message.
            String errMsg = messageHelper.getAsFormat("smt.msg.0859", new Object[]{"X", xIdVal, (rowIdx + 1)});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0859");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        //pos y
        String yIdStr = keyMap.get("posYStr");
        Integer yIdx = keyIndexMap.get(yIdStr);
        String yIdVal = arr[yIdx];
        BigDecimal yIdValDecimal = SmtPgmAnalysisUtil.strToBigDecimal(yIdVal, null);
        // 校验检查  是否可以转化成坐标
        if (null == yIdValDecimal) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0859", new Object[]{"Y", yIdVal, (rowIdx + 1)});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0859");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }

        //pos r
        String rIdStr = keyMap.get("posRStr");
        Integer rIdx = keyIndexMap.get(rIdStr);
        String rIdVal = arr[rIdx];
        BigDecimal rIdValDecimal = SmtPgmAnalysisUtil.strToBigDecimal(rIdVal, null);
        // 校验检查  是否可以转化成坐标
        if (null == rIdValDecimal) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0859", new Object[]{"R", rIdVal, (rowIdx + 1)});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0859");
            errRow.setObject("msg", errMsg);
            validErrMsgList.add(errRow);
        }
        return validErrMsgList;
    }

    /**
     * 创建tmpDs
     *
     * @param aDevCode
     * @param keyMap
     * @param keyIndexMap
     * @param arr
     * @return
     */
    private DataRow createTmpDs(String aDevCode, Map<String, String> keyMap, Map<String, Integer> keyIndexMap, String[] arr, Map<String, String> feederListMap) {
        // Relies on checkArrIsValid having passed, so every located column exists in arr.
        DataRow resultForm = DataRowImpl.create();

        resultForm.setObject("dev_code", aDevCode);
        String skIdStr = keyMap.get("skStr");
        int skIdx = keyIndexMap.get(skIdStr);
        // SK values other than 0 and 1 are stored unchanged.
        String isSkip = arr[skIdx];
        // 程式中SK为1表示不跳过(n)，为0表示跳过(y)
        if (StringUtils.equals(isSkip, "1")) {
            isSkip = "n";
        }
        if (StringUtils.equals(isSkip, "0")) {
            isSkip = "y";
        }
        resultForm.setObject("is_skip", isSkip);

        // Each placement row gets a dosage of one.
        resultForm.setObject("dosage", BigDecimal.ONE);

        //partname料件代码
        String partnameIdStr = keyMap.get("partnameStr");
        int partnameIdx = keyIndexMap.get(partnameIdStr);
        // Stored as it appears in the file, without trimming.
        String partnameVal = arr[partnameIdx];
        resultForm.setObject("mtrl_code", partnameVal);

        //fdr feeder代码
        String fdrIdStr = keyMap.get("fdrStr");
        int fdrIdx = keyIndexMap.get(fdrIdStr);
        // pos_code keeps the raw field; only the validation trimmed it.
        String fdrVal = arr[fdrIdx];
        resultForm.setObject("pos_code", fdrVal);
        // sub_code工位名称  先取前两位，将嵌套类型分出来，在分Reel|盘和Tray|其他
        String fc = StringUtils.left(fdrVal, 2).toUpperCase();
        String fc1st = StringUtils.left(fc, 1);
        // 盘上料将置为 帖装方式为 1
        if (Objects.equals(fc1st, "F")) {
            resultForm.setObject("sub_code", "1");
        }
        // Tray|其他  并且嵌套类型不要绑定
        if (Objects.equals(fc1st, "R") || Objects.equals(fc1st, "T")) {
            resultForm.setObject("sub_code", "2");
        }
        // Two-character codes with a leading digit 1 or 2 are stored as that prefix.
        if (Objects.equals(fc, "1F")) {
            resultForm.setObject("sub_code", "1F");
        }
        if (Objects.equals(fc, "1R")) {
            resultForm.setObject("sub_code", "1R");
        }
        if (Objects.equals(fc, "2F")) {
            resultForm.setObject("sub_code", "2F");
        }
        if (Objects.equals(fc, "2R")) {
            resultForm.setObject("sub_code", "2R");
        }

        //ref points位置

        String pointLocStr = keyMap.get("refStr");
        Integer refIdx = keyIndexMap.get(pointLocStr);
        // Everything before the first dot is kept and trimmed, so 'C12.3' becomes 'C12'. Without a
        // dot, the raw field is stored untrimmed.
        String refVal = arr[refIdx];
        // ref存在小数点的情况，处理的时候保留小数点前的数字，如  1.4  处理成  1
        if (refVal.contains(".")) {
            resultForm.setObject("point_loc", refVal.substring(0, refVal.indexOf(".")).trim());
        } else {
            resultForm.setObject("point_loc", refVal);
        }

        //pos x
        String xIdStr = keyMap.get("posXStr");
        Integer xIdx = keyIndexMap.get(xIdStr);
        // Coordinates are parsed again here; validation already showed they convert.
        resultForm.setObject("x_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[xIdx], null));

        //pos y
        String yIdStr = keyMap.get("posYStr");
        Integer yIdx = keyIndexMap.get(yIdStr);
        resultForm.setObject("y_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[yIdx], null));

        //pos r
        String rIdStr = keyMap.get("posRStr");
        Integer rIdx = keyIndexMap.get(rIdStr);
        resultForm.setObject("r_point", SmtPgmAnalysisUtil.strToBigDecimal(arr[rIdx], null));

        //fed_desc
        String val = feederListMap.get(partnameVal);
        if (!StringUtils.isEmpty(val)) {
            resultForm.setObject("fed_desc", val);
        } else {
            resultForm.setNull("fed_desc");
        }

        // board_code,先固定值是第一片板
        resultForm.setObject("board_code", "1");

        return resultForm;
    }

    /**
     * 验证map内所有值，全部作为验证的条件，返回错误内容
     *
     * @param fileName
     * @param map
     * @return
     */
    private List<DataRow> validateArrIndex(String fileName, Map<String, Integer> map) {
        // One SMT0868 row is added for each missing column, so two absent titles give two
        // identical messages. An empty list means every column was found.
        List<DataRow> errorMsgList = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            Integer value = entry.getValue();
            if (value == -1) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0868", new Object[]{fileName});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0868");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
            }
        }
        return errorMsgList;
    }

    /**
     * pro_prm is read from the current production line device row on each call. The getters below
     * return an empty string for an absent or empty key.
     */
    private DataRow getProPrm() {
        return this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }

    private String getProPrmSmtModelPro() {
        DataRow proPrm = this.getProPrm();
        // An empty value never matches the SAMSUNG_SM_GE_ONE model, so later attachments refresh
        // fed_desc.
        return proPrm.existsAndNotEmpty("smt_model_pro") ? proPrm.getString("smt_model_pro") : "";
    }

    private String getProPrmDeviceMap() {
        DataRow proPrm = this.getProPrm();
        // An empty value makes splitDeviceMap's result drive the single-device fallback in
        // iteratorToAddDevLstMap when it yields no entries.
        return proPrm.existsAndNotEmpty("device_map") ? proPrm.getString("device_map") : "";
    }

    private String getEncodeCode() {
        DataRow proPrm = this.getProPrm();
        // Empty selects GBK in parseAtt.
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    /**
     * Wraps the logger so each call site skips the debug call when that level is off.
     */
    private void debug(String str, Object... params) {
        if (logger.isDebugEnabled()) {
            logger.debug(str, params);
        }
    }
}
