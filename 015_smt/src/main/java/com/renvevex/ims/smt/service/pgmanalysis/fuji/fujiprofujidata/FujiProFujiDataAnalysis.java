/*
 * Turns an uploaded machine program log, given as raw attachment bytes, into placement result rows
 * carrying material, position, board and coordinate data. beforeParseAtt makes a temporary
 * directory and records its path under "tmp_xml_dir_path" in the base data row, and parseAtt and
 * afterParseAtt both read it back from there. parseAtt filters the text to ASCII lines, optionally
 * indexes "Move Part" lines for coordinates, and cuts the embedded XML documents out into files.
 * It then loads the FeederReportUnit and PartReportUnit files through getReportUnit, joins feeders
 * to part units as CdsProDto records, and validates those records into result rows. Settings come
 * from the "pro_prm" row of the current device row, which each getter reads afresh, and
 * afterParseAtt passes the directory to deleteTmpFiles unless debug logging is on.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujiprofujidata;

import com.renvevex.ims.bs.util.BsColumnDescDef;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParseAttContext;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.FujiCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.CdsFeederDto;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.CdsPartUnitDto;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.dto.CdsProDto;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.fujinxtcsv.FujiNxtCsvAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.fuji.fujixpf.FujiDoXpfCommon;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FujiProFujiDataAnalysis extends AbstractPgmAnalysis {
    private Logger logger = LoggerFactory.getLogger(FujiNxtCsvAnalysis.class);
    private MessageHelper messageHelper;

    /**
     * Caches the message helper, so every warning and error row below is built from message codes
     * resolved through it.
     */
    public FujiProFujiDataAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        messageHelper = appBeanContext.getMessageHelper();
    }

    @Override
    protected boolean beforeParseAtt(ParseAttContext parseAttContext) {
        // The path is stored rather than returned, so parseAtt can write the split XML files into
        // it and afterParseAtt can hand it to deleteTmpFiles once parsing ends.
        String xmlDirPath = FujiDoXpfCommon.createXmlTmpDir();
        parseAttContext.getBaseDataRow().setObject("tmp_xml_dir_path", xmlDirPath);
        return true;
    }

    /**
     * Works in a fixed order: line filtering, optional coordinate indexing, XML splitting, then
     * report-file reading. The order matters because the later steps read files that the splitting
     * step writes. It throws BusinessException with smt.msg.0828 when no FeederReportUnit file, or
     * no PartReportUnit file, is found for the chosen side suffix. Machines that have no file only
     * produce SMT0845 warnings.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();

        List<CdsProDto> cdsProList = new ArrayList<>();
        List<CdsFeederDto> cdsFeederList = new ArrayList<>();
        List<CdsPartUnitDto> cdsPartUnitList = new ArrayList<>();
        // Keyed by board number and reference joined with a comma. Each value is the index in
        // posStrList of the last Move Part line seen for that pair, and the map is filled only
        // when filter_xyr is not "y".
        Map<String, Integer> chkDicMap = new HashMap<>(16);
        // Each entry is one normalized Move Part line, and the values in chkDicMap index into this
        // list.
        List<String> posStrList = new ArrayList<>();
        List<DataRow> errorMsgList = new ArrayList<>();
        List<DataRow> warnMsgList = new ArrayList<>();
        List<DataRow> resultFormList = new ArrayList<>();

        String xmlDirPath = getBaseDataRow().getString("tmp_xml_dir_path");
        DataRow proPrmRow = getProPrm();
        // -1 marks an unset side. Only 1 and 2 pick a side string below, so any other value leaves
        // the file-name suffix empty.
        int bomSide = proPrmRow.existsAndNotEmpty("bom_side") ? proPrmRow.getInt("bom_side") : -1;

        Map<String, String> splitDeviceMap = SmtPgmAnalysisUtil.splitDeviceMap(proPrmRow.getString("device_map"));

        // All later steps work on these filtered lines, so the line indexes used by the splitting
        // and Move Part scans refer to this list, not to the raw bytes.
        List<String> ws = readAndFilterFileToByteArray(attRow.getBytes("att_data"));

        // With filter_xyr set to "y" in any case, this scan is skipped and posStrList and
        // chkDicMap stay empty. iteratorSubCdsPartUnit checks the same flag, so every coordinate
        // then stays at zero.
        if (!StringUtils.equalsIgnoreCase(getProPrmFilterXyr(), "y")) {
            iteratorWsToAddOrEditChkDicMap(posStrList, chkDicMap, ws);
        }

        // This must run before getXmlFiles below, because the report-unit XML files read there are
        // the ones written here.
        iteratorWsToCreateFileInXmlDir(xmlDirPath, ws);

        // RAW.txt keeps the whole filtered text in the temporary directory beside the split files.
        // Lines are joined with no separator, and a write failure is rethrown as
        // BusinessException.
        String filePath = xmlDirPath + File.separator + "RAW.txt";
        try {
            //将所有行拼接为一个字符串，然后保存到临时目录的RAW.txt文件中
            String wsContent = ws.stream().collect(Collectors.joining());
            TextFileUtils.writeText(filePath, wsContent);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }

        // The side suffix is appended to each report file prefix. With one-side import on,
        // bom_side 1 picks top_side_str, 2 picks bot_side_str, and any other value leaves the
        // suffix empty. With it off, bom_side_str is used. For example, top_side_str "T" with
        // bom_side 1 passes "FeederReportUnitT" to getXmlFiles.
        String aSideStr = "";
        if (StringUtils.equalsIgnoreCase(getProPrmEnableOnesideImp(), "y")) {
            if (Objects.equals(bomSide, 1)) {
                aSideStr = getProPrmTopSideStr();
            }
            if (Objects.equals(bomSide, 2)) {
                aSideStr = getProPrmBotSideStr();
            }
        } else {
            aSideStr = getProPrmBomSideStr();
        }

        String devCode = getCurrentPlDevRow().getString("dev_code");
        //获取上传的程序所有file信息
        DataTable tableFileInfoList = getPlDevTable();
        // The current device row supplies dev_code and pro_prm. It is handed to both getReportUnit
        // calls together with the full device table.
        DataRow currentSmtPgmAnalysisTableFileInfoForm = getCurrentPlDevRow();
        //获取相应文件
        List<File> feederXmlFiles = FujiCommonMethod.getXmlFiles(xmlDirPath, "FeederReportUnit" + aSideStr);
        // Without any FeederReportUnit file, the else branch throws. Otherwise the machine names
        // from the newest timestamp group in the log are compared with the file-name prefixes
        // before the first underscore. All machines that have no file of their own are listed
        // together in one SMT0845 warning.
        if (null != feederXmlFiles && feederXmlFiles.size() > 0) {

            //step1:获取机台名称集合
            Set<String> machinesSet = getMachinesSet(ws);

            //step2:获取到所有文件名称中的前xxx字段集合
            Set<String> feederReportUnitFileNameSet = feederXmlFiles.stream().map(x -> {
                // A name with no underscore gives indexOf -1, which StringUtils.substring reads as
                // one before the end. The prefix is then the whole name minus its last character.
                String fileName = x.getName();
                //提取_之前的字符串
                String fileNamePrefix = StringUtils.substring(fileName, 0, StringUtils.indexOf(fileName, "_"));
                return fileNamePrefix;
            }).collect(Collectors.toSet());

            //复制集合
            Set<String> tmpMachinesSet = new HashSet<>();
            // The copy keeps machinesSet intact, because the same set is checked again against the
            // PartReportUnit names.
            tmpMachinesSet.addAll(machinesSet);

            //在tmpMachinesSet集合中，删除feederReportUnitFileNameSet部分
            tmpMachinesSet.removeAll(feederReportUnitFileNameSet);

            //如果tmpMachinesSet集合中有元素，那么就添加对应的警告到warnMsgList中去
            if (tmpMachinesSet.size() > 0) {
                // The message takes the missing machine names and the report kind, so one warning
                // covers every missing machine of that kind.
                String errMsg = messageHelper.getAsFormat("smt.msg.0845", tmpMachinesSet, "FeederReportUnit");
                DataRow warnRow = DataRowImpl.create();
                warnRow.setObject("msg_code", "SMT0845");
                warnRow.setObject("msg", errMsg);
                warnMsgList.add(warnRow);
            }

            //step3:根据feeder中的xml文件获取cdsFeeder,cdsPartUnit
            FujiCommonMethod.getReportUnit(
                    feederXmlFiles,
                    "Feeder",
                    devCode,
                    splitDeviceMap,
                    currentSmtPgmAnalysisTableFileInfoForm,
                    tableFileInfoList,
                    cdsFeederList,
                    cdsPartUnitList,
                    StandardCharsets.UTF_8);

            //step4:获取到所有PartReportUnit相关的xml文件
            List<File> partXmlFiles = FujiCommonMethod.getXmlFiles(xmlDirPath, "PartReportUnit" + aSideStr);
            // Both getReportUnit calls receive the same cdsFeederList and cdsPartUnitList, so the
            // join below works on what the Feeder and Part files supplied together. With no
            // PartReportUnit file, the else branch throws instead of returning a partial result.
            if (null != partXmlFiles && partXmlFiles.size() > 0) {

                //获取到所有文件名称中的前xxx字段集合

                Set<String> partReportUnitFileNameSet = partXmlFiles.stream().map(x -> {
                    String fileName = x.getName();
                    //提取_之前的字符串
                    String fileNamePrefix = StringUtils.substring(fileName, 0, StringUtils.indexOf(fileName, "_"));
                    return fileNamePrefix;
                }).collect(Collectors.toSet());

                //复制集合
                Set<String> tmpMachinesSet2 = new HashSet<>();
                tmpMachinesSet2.addAll(machinesSet);

                //在tmpMachinesSet集合中，删除partReportUnitFileNameSet部分部分
                tmpMachinesSet2.removeAll(partReportUnitFileNameSet);

                //如果tmpMachinesSet集合中有元素，那么就添加对应的警告到warnMsgList中去
                if (tmpMachinesSet2.size() > 0) {
                    String errMsg = messageHelper.getAsFormat("smt.msg.0845", tmpMachinesSet2, "PartReportUnit");
                    DataRow warnRow = DataRowImpl.create();
                    warnRow.setObject("msg_code", "SMT0845");
                    warnRow.setObject("msg", errMsg);
                    warnMsgList.add(warnRow);
                }

                //根据PartReportUnit文件获取cdsFeeder和cdsPartUnitList
                FujiCommonMethod.getReportUnit(
                        partXmlFiles,
                        "Part",
                        devCode,
                        splitDeviceMap,
                        currentSmtPgmAnalysisTableFileInfoForm,
                        tableFileInfoList,
                        cdsFeederList,
                        cdsPartUnitList,
                        StandardCharsets.UTF_8);

                //从建机程序中读入feeder的信息到cds_pro_list中
                iteratorCdsFeeder(posStrList, chkDicMap, cdsPartUnitList, cdsFeederList, cdsProList);

                // 4. 检查cdsProList，并转换为resultFormList
                iteratorCdsPro(cdsProList, errorMsgList, resultFormList);

                // Tray copies are added only after iteratorCdsPro has built resultFormList,
                // because addTrayZeroPosCode copies finished result rows. Any value other than
                // "Y", in any case, skips this step.
                String trayZeroPosCode = proPrmRow.existsAndNotEmpty("tray_zero_pos_code") ? //
                        proPrmRow.getString("tray_zero_pos_code") : "";

                if (StringUtils.equalsIgnoreCase(trayZeroPosCode, "Y")) {
                    addTrayZeroPosCode(cdsFeederList, cdsPartUnitList, resultFormList);
                }

                // Errors and warnings go back in the result alongside the rows. This method does
                // not stop on SMT0846 or SMT0847 errors.
                result.addErrorList(errorMsgList);
                result.addWarningList(warnMsgList);
                result.addResultList(resultFormList);

                return result;
            } else {
                String msg = messageHelper.getAsFormat("smt.msg.0828", "PartReportUnit");
                throw new BusinessException(msg);
            }
        } else {
            String msg = messageHelper.getAsFormat("smt.msg.0828", "FeederReportUnit");
            throw new BusinessException(msg);
        }
    }

    /**
     * When debug logging is enabled, the temporary directory, including RAW.txt and the split XML
     * files, is left in place so it can be inspected.
     */
    @Override
    protected void afterParseAtt(ParseAttContext parseAttContext, ParserResult parserResult) {
        if (!logger.isDebugEnabled()) {
            String tmpXmlDirPath = getBaseDataRow().getString("tmp_xml_dir_path");
            FujiDoXpfCommon.deleteTmpFiles(tmpXmlDirPath);
        }
    }

    /**
     * 过滤出来机台名称集合
     *
     * @param ws 文件行集合
     * @return 机台名称集合
     */
    private Set<String> getMachinesSet(List<String> ws) {
        // Collects machine names from lines that carry a (Machine="...",Type="...") marker and
        // groups them by the text before the first comma, which is parsed as a timestamp. Only the
        // group with the latest parseable timestamp contributes, plus every group whose key fails
        // to parse. With no marker lines the set is empty, and then the machine checks in parseAtt
        // warn about nothing.
        Set<String> machinesSet = new HashSet<>();

        //step1:过滤出来数据
        Set<String> tmpRowSet = new HashSet<>();
        String regex = ".*\\(Machine=\".*\",Type=\".*\"\\).*";
        for (String tmpRow : ws) {
            if (tmpRow.matches(regex)) {
                tmpRowSet.add(tmpRow);
            }
        }

        // 提取Machine名称的正则
        regex = ".*\\(Machine=\"(.*)\",Type=\".*\"\\).*";
        // Group 1 holds the name between Machine=" and ",Type=". Every row kept above already
        // matched the same shape, so the find succeeds for each of them.
        Pattern p = Pattern.compile(regex);

        //根据时间戳进行分组
        Map<String, List<String>> groupMap = new HashMap<>(16);

        //循环处理每一个字符串
        for (String str : tmpRowSet) {
            String tmp = str;
            String[] arr = str.split(",");
            // The first comma-separated field is the group key. Lines with equal text here share
            // one list, and because tmpRowSet is a set, identical lines are counted only once.
            String timeKey = arr[0];

            //提取machine对应的部分
            Matcher m = p.matcher(str);
            if (m.find()) {
                tmp = m.group(1);
            }

            // get then put creates a group's list on first use. For an existing key, put stores
            // the same list again.
            List<String> list = groupMap.get(timeKey);
            if (null == list) {
                list = new ArrayList<>();
            }

            //将machine对应的ID添加到集合中
            list.add(tmp);
            groupMap.put(timeKey, list);
        }

        //找出时间最大的分组
        String maxTimeStr = null;
        Date maxTimeDate = null;
        Set<String> keySet = groupMap.keySet();

        String dateFormat = null;
        // The format is picked per key: a key with "-" uses the dashed pattern, a key with "/"
        // uses the slashed pattern, and "/" wins if both appear. dateFormat is not reset between
        // entries, so a key with neither character uses the previous entry's pattern, or null for
        // the first entry.
        for (Map.Entry<String, List<String>> entry : groupMap.entrySet()) {
            String k = entry.getKey();
            List<String> tmpMachinesList = entry.getValue();

            //判断字符串是时间戳1还是时间戳2格式
            if (k.contains("-")) {
                dateFormat = "yyyy-MM-dd HH:mm:ss";
            }

            if (k.contains("/")) {
                dateFormat = "yyyy/MM/dd HH:mm:ss";
            }

            Date currentGroupDate = null;
            try {
                //将时间字符串转换为Date格式
                currentGroupDate = DateTimeUtils.parseDate(k, dateFormat);

                // Ties keep the group met first, because only a strictly later time replaces it.
                // HashMap iteration order decides which of two equal times that is.
                if (null == maxTimeDate) {
                    //记录最大的日期
                    maxTimeDate = currentGroupDate;
                    maxTimeStr = k;
                } else {
                    if (currentGroupDate.getTime() > maxTimeDate.getTime()) {
                        //记录最大的日期
                        maxTimeDate = currentGroupDate;
                        maxTimeStr = k;
                    }
                }
            } catch (ParseException e) {
                // Machines from unparseable groups are always kept, so a malformed timestamp
                // widens the set instead of dropping names.
                debug("parse datetime string failure,dateimeStr:[{}],machines:[{}]", k, tmpMachinesList);
                //如果日期转换出现异常，直接将machines加入到结果集合登录到日志
                machinesSet.addAll(tmpMachinesList);
            }
        }

        // maxTimeStr stays null when no key parsed, and then only the machines from unparseable
        // groups are returned.
        if (!StringUtils.isEmpty(maxTimeStr)) {
            machinesSet.addAll(groupMap.get(maxTimeStr));
        }

        return machinesSet;
    }

    /**
     * 为Tray料的其他料位添加结果行
     * 如果上料同一料号下有两个及以上不同FsSetPos
     *
     * @param cdsFeederList   cdsFeeder集合
     * @param cdsPartUnitList cdsPartUnit集合
     * @param resultFormList  resultForm集合
     */
    private void addTrayZeroPosCode(List<CdsFeederDto> cdsFeederList, List<CdsPartUnitDto> cdsPartUnitList,
                                    List<DataRow> resultFormList) {

        //按料号分组
        Map<String, List<CdsFeederDto>> tmpCdsFeederGroupMap = cdsFeederList.stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getPkgInfoPkgType(), "Tray"))
                .collect(Collectors.groupingBy(CdsFeederDto::getFsPartNum));

        // Only Tray feeders are grouped, keyed by exact part number. For a part held at two or
        // more distinct set positions, each result row for that part (matched on mtrl_code,
        // ignoring case) is copied once for every feeder of the part whose derived position code
        // differs from the row's pos_code. Copies collect in this separate list and are appended
        // at the end, so the stream over resultFormList never sees rows added during the same
        // call.
        List<DataRow> tmpAnalysisResultFormList = new ArrayList<>();

        for (Map.Entry<String, List<CdsFeederDto>> entry : tmpCdsFeederGroupMap.entrySet()) {
            String partNum = entry.getKey();
            List<CdsFeederDto> tmpList = entry.getValue();

            Set<String> collect = tmpList.stream().map(CdsFeederDto::getFsSetPos).collect(Collectors.toSet());

            // A single distinct position needs no extra rows. Groups are never empty, so the set
            // always has at least one entry.
            if (collect.size() == 1) {
                continue;
            }

            //从resultFormList中提取对应料号的信息
            List<DataRow> tmpResultList = resultFormList.stream()
                    .filter(x -> StringUtils.equalsIgnoreCase(x.getString("mtrl_code"), partNum))
                    .collect(Collectors.toList());

            for (DataRow form : tmpResultList) {

                form.getString("mtrl_code");
                String posCode = form.getString("pos_code");

                for (CdsFeederDto cdsFeeder : tmpList) {
                    String fsSetPos = StringUtils.trimToEmpty(cdsFeeder.getFsSetPos());
                    String pkgInfoPkgType = StringUtils.trimToEmpty(cdsFeeder.getPkgInfoPkgType());
                    // Uses the same position rule as iteratorCdsFeeder, so the comparison with
                    // pos_code lines up. Example: positions "1-2" and "1-3" become "1-02" and
                    // "1-03" when padding applies. The row at "1-02" then gains a copy at "1-03",
                    // and the row at "1-03" gains a copy at "1-02".
                    String newPosCode = getPosCodeWithFsSetPosValue(fsSetPos, pkgInfoPkgType);

                    if (StringUtils.equalsIgnoreCase(posCode, newPosCode)) {
                        continue;
                    }

                    // The copy takes these thirteen columns from the source row, and pos_code is
                    // then overridden.
                    DataRow newForm = DataRowImpl.create().addAll(form, "dev_code", "is_skip", "mtrl_code", "verb_code",
                            "point_loc", "dosage", "sub_code", "pos_code", "x_point", "y_point", "r_point", "board_code",
                            "fed_desc");
                    newForm.setObject("pos_code", newPosCode);

                    tmpAnalysisResultFormList.add(newForm);
                }
            }
        }

        resultFormList.addAll(tmpAnalysisResultFormList);
    }

    /**
     * Stores each "Move Part" line, normalized, in posStrList and indexes it in chkDicMap by board
     * and reference, so iteratorSubCdsPartUnit can look up coordinates.
     */
    private void iteratorWsToAddOrEditChkDicMap(List<String> posStrList, Map<String, Integer> chkDicMap, //
                                                List<String> ws) {
        debug("method:[{}] begin", "iteratorToDoWithCSPStr");

        String cMovePart = "Move Part";
        String cSpStr = "Date Time, Modified User, Command, Data Type, Previous Data, Modified Data";

        int lineIdx = 0;
        for (int rowIdx = 0; rowIdx < ws.size(); rowIdx++) {
            String rowData = ws.get(rowIdx);
            //检查有没有包含特定名称
            if (StringUtils.containsIgnoreCase(rowData, cSpStr)) {
                // lineIdx equals rowIdx only on a header row or on the first line. The check below
                // therefore skips those rows and scans every other line, whether or not a header
                // came before it.
                lineIdx = rowIdx;
            }

            if (rowIdx > lineIdx) {
                //判断是否包含Move Part字符串
                if (StringUtils.containsIgnoreCase(rowData, cMovePart)) {
                    //提取出来对应的字符串
                    int aIdx = rowData.indexOf(cMovePart);
                    // Worked example: "... Move
                    // Part:(Placement-1-2,R5,PosX=1.5,PosY=2.5,Rotation=90)" becomes
                    // "MovePart,1-2,R5,1.5,2.5,90" through the steps below. Brackets and
                    // whitespace are removed, the labels are stripped, and colons become commas.
                    // Fields 3 to 5 are later read as X, Y and rotation.
                    String tmpStr = rowData.substring(aIdx);

                    debug("aIdx:[{}],tmpStr:[{}]", aIdx, tmpStr);

                    tmpStr = StringUtils.remove(tmpStr, "(");
                    tmpStr = StringUtils.remove(tmpStr, ")");
                    // 去空格
                    tmpStr = tmpStr.replaceAll("\\s*", "");
                    tmpStr = StringUtils.remove(tmpStr, "Placement-");
                    tmpStr = StringUtils.remove(tmpStr, "PosX=");
                    tmpStr = StringUtils.remove(tmpStr, "PosY=");
                    tmpStr = StringUtils.remove(tmpStr, "Rotation=");
                    tmpStr = StringUtils.remove(tmpStr, "PosZ=");
                    tmpStr = tmpStr.replaceAll(":", ",");

                    debug("tmpStr:[{}]", tmpStr);

                    //添加到集合中去
                    posStrList.add(tmpStr);

                    // The limit -1 keeps trailing empty fields, so an empty last value still
                    // counts toward the length.
                    String[] arr = tmpStr.split(",", -1);
                    // Lines with fewer than three fields stay in posStrList but get no key, so no
                    // lookup ever reaches them.
                    if (arr.length < 3) {
                        debug("tmpStr:[{}], tmpStr.split(\",\"),length < 2,continue", tmpStr);
                    } else {
                        // Only the text after the first "-" of the second field is kept. So "1-2"
                        // with reference "R5" yields the key "2,R5", which has the same shape as
                        // the board-and-reference key built in iteratorSubCdsPartUnit.
                        tmpStr = arr[1];
                        aIdx = tmpStr.indexOf("-");
                        if (aIdx >= 0) {
                            tmpStr = StringUtils.substring(tmpStr, aIdx + 1);
                        }

                        String keyStr = tmpStr + ',' + arr[2];

                        // Both branches store the newest index, so for a repeated board and
                        // reference the last Move Part line in the log wins. posStrList.size() - 1
                        // is the index of the line just added.
                        Integer val = chkDicMap.get(keyStr);
                        if (null == val) {
                            chkDicMap.put(keyStr, posStrList.size() - 1);
                        } else {
                            chkDicMap.put(keyStr, posStrList.size() - 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cuts XML documents embedded in the log out into files in the temporary directory. A line
     * holding the XML declaration starts a document, and the text before the declaration becomes
     * the file label. A later line containing the matching closing root tag writes out the span.
     */
    private void iteratorWsToCreateFileInXmlDir(String xmlDirPath, List<String> ws) {
        debug("method:[{}] begin", "iteratorWsToCreateFileInXmlDir");

        // 获取设备对应的机台号map
        DataRow proPrmRow = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        // Device-map keys mark where the file label starts inside the path text in front of the
        // declaration.
        String deviceMap = proPrmRow.existsAndNotEmpty("device_map") ? proPrmRow.getString("device_map") : "";
        Map<String, String> splitDeviceMap = SmtPgmAnalysisUtil.splitDeviceMap(deviceMap);
        String[] splitDeviceStrings = splitDeviceMap.keySet().stream().map(String::valueOf).toArray(String[]::new);

        String cspStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

        //用于存储关于xml的Str
        List<String> xmlStrList = new ArrayList<>();
        int lineIdx = 0;
        String tmpStr = "";
        String nameXml = "";
        int aIdx = 0;

        //遍历每一行字符串
        for (int rowIdx = 0; rowIdx < ws.size(); rowIdx++) {
            String rowData = ws.get(rowIdx);
            //查找到对应的名称
            if (StringUtils.containsIgnoreCase(rowData, cspStr)) {
                // lineIdx remembers the latest declaration, so each document's span starts from
                // its own declaration.
                lineIdx = rowIdx;
                aIdx = rowData.indexOf(cspStr);
                tmpStr = rowData.substring(0, aIdx);

                // 通过查找device打头的位置截取文件名称，去掉前面的路径部分
                int deviceIndex = Stream.of(splitDeviceStrings).mapToInt(tmpStr::indexOf)
                        .filter(x -> x != -1).findFirst().orElse(-1);
                // The first key in key-set order that appears anywhere in the label wins, and the
                // label is cut to start there. With no key found, the whole prefix is kept.
                if (deviceIndex != -1) {
                    tmpStr = tmpStr.substring(deviceIndex);
                }
                //读取后面第二行数据进行匹配
                String aStr = ws.get(rowIdx + 2);

                //获取在字符串中第一次出现>的位置
                aIdx = aStr.indexOf(">");
                // The root tag is read from two lines below the declaration line. If that line has
                // no ">", the closing tag from the previous document stays in force.
                if (aIdx >= 0) {
                    // The closing tag is built from the tag name on the line two below the
                    // declaration, before any attributes: "<Root>" or "<Root a=\"1\">" gives "</Root>".
                    nameXml = "</" + StringUtils.substring(aStr, 1, aIdx).split("\\s+")[0] + ">";
                }
            }

            // Lines up to one after the declaration cannot close the document. On a match, the
            // file gets the declaration followed by lines lineIdx+2 through rowIdx, joined without
            // separators. The line directly after the declaration, and any text after the
            // declaration on its own line, are left out.
            if (rowIdx > lineIdx + 1) {
                //查找关键字
                aIdx = StringUtils.indexOf(rowData, nameXml);
                // The isEmpty test is needed because indexOf with an empty search string returns
                // 0, which would match every line before any closing tag is known.
                if (aIdx > -1 && !StringUtils.isEmpty(nameXml)) {
                    xmlStrList.clear();
                    xmlStrList.add(cspStr);
                    for (int k = lineIdx + 2; k <= rowIdx; k++) {
                        xmlStrList.add(ws.get(k));
                    }

                    String tmpName = getTmpName(tmpStr, nameXml);

                    // The name comes from log text, so the normalized target must lie strictly
                    // inside the temporary directory. Names that resolve elsewhere, or to the
                    // directory itself, are logged and skipped.
                    File file = new File(xmlDirPath + File.separator + tmpName);
                    try {
                        Path basePath = Paths.get(xmlDirPath).toAbsolutePath().normalize();
                        Path targetPath = file.toPath().toAbsolutePath().normalize();
                        if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
                            debug("File:[{}] is not inside [{}], skipped", file.getPath(), xmlDirPath);
                            continue;
                        }
                        //生成文件
                        String tmpXmlContent = xmlStrList.stream().collect(Collectors.joining());
                        TextFileUtils.writeText(xmlDirPath + File.separator + tmpName, tmpXmlContent);
                    } catch (Exception e) {
                        // A write failure aborts the whole parse as a BusinessException.
                        throw new BusinessException(e.getMessage(), e);
                    }

                    debug("File:[{}] generate complete", file.getPath());
                }
            }
        }

        debug("method:[{}] complete", "iteratorWsToCreateFileInXmlDir");
    }

    /**
     * Derives the output file name from the label. Non-printable ASCII is removed first. The name
     * then starts at the first "NXT", or failing that at the first "XP"; otherwise it is the root
     * tag name plus ".xml", so "</FeederReportUnit>" gives "FeederReportUnit.xml". Quotes are then
     * stripped, and the name is cut to start at "NXT", "XPF" and "AIM" in turn, with each cut
     * applied to the result of the one before.
     */
    private String getTmpName(String tmpStr, String nameXml) {
        // This raw value is always replaced in one of the three branches below.
        String tmpName = tmpStr;
        int aIdx = -1;

        tmpStr = SmtPgmAnalysisUtil.removeUnPrintableAscii(tmpStr);

        //如果为nxt 文件获取NXT
        aIdx = StringUtils.indexOfIgnoreCase(tmpStr, "NXT");
        if (aIdx > -1) {

            tmpName = StringUtils.substring(tmpStr, aIdx);
        } else {
            // 如果是XP类型，获取XP
            aIdx = StringUtils.indexOfIgnoreCase(tmpStr, "XP");
            if (aIdx > -1) {
                tmpName = StringUtils.substring(tmpStr, aIdx);
            } else {
                //如果都没有则直接获取nameXml 保存
                tmpName = StringUtils.substring(nameXml, 2, nameXml.length() - 1) + ".xml";
            }
        }

        tmpName = tmpName.replaceAll("\"", "");

        aIdx = StringUtils.indexOfIgnoreCase(tmpName, "NXT");
        if (aIdx > -1) {
            tmpName = StringUtils.substring(tmpName, aIdx);
        }

        aIdx = StringUtils.indexOfIgnoreCase(tmpName, "XPF");
        if (aIdx > -1) {
            tmpName = StringUtils.substring(tmpName, aIdx);
        }

        aIdx = StringUtils.indexOfIgnoreCase(tmpName, "AIM");
        if (aIdx > -1) {
            tmpName = StringUtils.substring(tmpName, aIdx);
        }
        return tmpName;
    }

    /**
     * Joins each feeder to the part units that share its part number, set position and device
     * type. These are compared trimmed, concatenated without separators and ignoring case. Matched
     * feeders yield one CdsProDto per distinct placement through iteratorSubCdsPartUnit. Unmatched
     * Emboss and Paper feeders are dropped, and any other unmatched feeder yields one placeholder
     * record on board "1" with sp "1".
     */
    private void iteratorCdsFeeder(List<String> posStrList, Map<String, Integer> chkDicMap, //
                                   List<CdsPartUnitDto> cdsPartUnitList, //
                                   List<CdsFeederDto> cdsFeederList, //
                                   List<CdsProDto> cdsProList) {

        debug("method:[{}] begin", "iteratorCdsFeeder");

        for (CdsFeederDto cdsFeeder : cdsFeederList) {
            String fsSetPos = StringUtils.trimToEmpty(cdsFeeder.getFsSetPos());
            String fsPartNum = StringUtils.trimToEmpty(cdsFeeder.getFsPartNum());
            String pkgInfoPkgType = StringUtils.trimToEmpty(cdsFeeder.getPkgInfoPkgType());
            String pkgInfoTapeWidth = StringUtils.trimToEmpty(cdsFeeder.getPkgInfoTapeWidth());
            String pkgInfoFeedPitch = StringUtils.trimToEmpty(cdsFeeder.getPkgInfoFeedPitch());
            StringUtils.trimToEmpty(cdsFeeder.getPnBarcode());
            StringUtils.trimToEmpty(cdsFeeder.getModuleNum());
            String devType = StringUtils.trimToEmpty(cdsFeeder.getDevType());
            String fedId = getPosCodeWithFsSetPosValue(fsSetPos, pkgInfoPkgType);

            // aSeq restarts at 1 for each feeder and is passed by value, so increments inside
            // iteratorSubCdsPartUnit do not come back here. Patch serials therefore count within
            // one feeder only.
            int aSeq = 1;
            // Both maps are created per feeder, so the duplicate check in iteratorSubCdsPartUnit
            // only compares entries matched for this feeder.
            Map<String, String> achkDicListMap = new HashMap<>(16);
            Map<String, String> bChkDicListMap = new HashMap<>(16);
            String vMtrlLocation = "";

            // 判断数据在cdsPartUnitList中是否存在，存在则生成对应的数据
            String tmp = fsPartNum + fsSetPos + devType;

            Predicate<CdsPartUnitDto> p = x -> {
                //提取固定数值
                String cdsPartUnitSeqPartNum = StringUtils.trimToEmpty(x.getSeqPartNum());
                String cdsPartUnitFsSetPos = StringUtils.trimToEmpty(x.getFsSetPos());
                String cdsPartUnitDevType = StringUtils.trimToEmpty(x.getDevType());

                String cdsPartUnitTmp = cdsPartUnitSeqPartNum + cdsPartUnitFsSetPos + cdsPartUnitDevType;

                return StringUtils.equalsIgnoreCase(cdsPartUnitTmp, tmp);
            };

            List<CdsPartUnitDto> subCdsPartUnitList = //
                    cdsPartUnitList.stream().filter(p).collect(Collectors.toList());

            CdsProDto cdsPro;

            if (null != subCdsPartUnitList && subCdsPartUnitList.size() > 0) {
                cdsPro = iteratorSubCdsPartUnit(posStrList, chkDicMap, cdsFeeder, fedId, aSeq, //
                        achkDicListMap, cdsProList, subCdsPartUnitList);
            } else {
                if (StringUtils.equalsIgnoreCase(pkgInfoPkgType, "Emboss")
                        || StringUtils.equalsIgnoreCase(pkgInfoPkgType, "Paper")) {
                    continue;
                }

                String deviceId = devType;
                String aStr = fsPartNum + "," + deviceId + "1";

                // bChkDicListMap was created empty above and nothing is put into it before this
                // lookup, so mtrlLocation stays null. Such records reach iteratorCdsPro with no
                // location, where they are skipped or reported as SMT0847 according to
                // is_skip_nullloc.
                String val = bChkDicListMap.get(aStr);
                String mtrlLocation = null;
                if (!StringUtils.isEmpty(val)) {
                    mtrlLocation = val;
                }

                cdsPro = new CdsProDto();
                cdsPro.setMtrlLocation(mtrlLocation);
                cdsPro.setMtrlCode(fsPartNum);
                cdsPro.setBoardId("1");
                cdsPro.setPatchSerial(aSeq + "");
                cdsPro.setFdtp("1");
                cdsPro.setSp("1");
                cdsPro.setDeviceFedId(fedId);
                cdsPro.setBaseFedId(fedId);

                // Without a module number, the serial is taken from the first "-" of the position
                // code onwards, dash included: "1-02" gives "-02".
                if (StringUtils.isEmpty(cdsFeeder.getModuleNum())) {
                    cdsPro.setPathlistSerial(//
                            StringUtils.substring(fedId, StringUtils.indexOf(fedId, "-")));
                } else {
                    cdsPro.setPathlistSerial(cdsFeeder.getModuleNum());
                }

                cdsPro.setDeviceId(deviceId);
                if (StringUtils.equalsIgnoreCase(pkgInfoPkgType, "Emboss")) {
                    cdsPro.setFedType(pkgInfoTapeWidth);
                    if (StringUtils.isNotEmpty(pkgInfoFeedPitch)) {
                        cdsPro.setFedType(cdsPro.getFedType() + "*" + pkgInfoFeedPitch);
                    }
                } else {
                    cdsPro.setFedType(pkgInfoPkgType);
                }

                cdsProList.add(cdsPro);
                aSeq++;
            }

            //根据提取的数据生成不重复的key
            String aStr = cdsPro.getDeviceId() + "," + cdsPro.getMtrlCode() + "," + cdsPro.getFdtp();
            // The key joins device, part and fdtp. The map is discarded when this feeder's
            // iteration ends.
            String val = bChkDicListMap.get(aStr);
            if (StringUtils.isEmpty(val)) {
                //存放不重复的key 值用于处理遍历到的不包含key的方式
                bChkDicListMap.put(aStr, cdsPro.getMtrlLocation());
            }
        }

        debug("method:[{}] complete", "iteratorCdsFeeder");
    }

    /**
     * Builds the position code from a dash-separated set position, keeping the first part as it
     * is. Under dmd_code "NXT_1" with a package type other than Emboss or Paper, the later parts
     * are appended unchanged. Otherwise each later part is trimmed, left-padded with zeros to two
     * characters and cut to its last two. Examples: "1-3" becomes "1-03", "2-123" becomes "2-23",
     * and an empty set position gives an empty code.
     */
    private String getPosCodeWithFsSetPosValue(String fsSetPos, String pkgInfoPkgType) {
        // 获取dmd_code 用于建机程序的不同导入处理
        String dmdCode = getCurrentPlDevRow().getString("dmd_code");

        //提取字符串
        String[] arr = fsSetPos.split("-");

        //创建字符串Build对象
        StringBuilder fedId = new StringBuilder(arr[0]);

        for (int k = 1; k <= arr.length - 1; k++) {
            if (StringUtils.equalsIgnoreCase(dmdCode, "NXT_1")
                    && !StringUtils.equalsIgnoreCase(pkgInfoPkgType, "Emboss")
                    && !StringUtils.equalsIgnoreCase(pkgInfoPkgType, "Paper")) {

                fedId.append("-").append(arr[k]);
            } else {
                //左内补0倒2位
                fedId.append("-").append(StringUtils.right(StringUtils.leftPad(StringUtils.trimToEmpty(arr[k]), 2, '0'), 2));
            }
        }

        return fedId.toString();
    }

    /**
     * Creates one CdsProDto for each part unit matched to the feeder, placing it on the unit's
     * board number and reference with sp "0". Returns the last record created, or null when every
     * unit was a duplicate.
     */
    private CdsProDto iteratorSubCdsPartUnit(List<String> posStrList, //
                                             Map<String, Integer> chkDicMap, //
                                             CdsFeederDto cdsFeeder, String fedId, int aSeq, //
                                             Map<String, String> aChkDicListMap, //
                                             List<CdsProDto> cdsProList, //
                                             List<CdsPartUnitDto> subCdsPartUnitList) {

        debug("method:[{}] begin", "iteratorSubCdsPartUnit");

        CdsProDto cdsPro = null;
        for (CdsPartUnitDto subCdsPartUnit : subCdsPartUnitList) {
            //获取对应的数据
            String cdsPartUnitSeqRef = StringUtils.trimToEmpty(subCdsPartUnit.getSeqRef());
            String cdsPartUnitSeqBrdNum = StringUtils.trimToEmpty(subCdsPartUnit.getSeqBrdNum());
            String cdsPartUnitDevType = StringUtils.trimToEmpty(subCdsPartUnit.getDevType());

            String cdsFeederPnBarcode = StringUtils.trimToEmpty(cdsFeeder.getPnBarcode());

            // A unit that repeats a barcode, position code, reference and board already seen for
            // this feeder is skipped. aSeq still advances, so patch serials leave a gap for each
            // duplicate.
            String aChkStr = cdsFeederPnBarcode + "," + fedId + "," + cdsPartUnitSeqRef + "," + cdsPartUnitSeqBrdNum;
            String val = aChkDicListMap.get(aChkStr);
            if (!StringUtils.isEmpty(val)) {
                aSeq++;
                continue;
            }
            BigDecimal xDot = BigDecimal.ZERO;
            BigDecimal yDot = BigDecimal.ZERO;
            BigDecimal angle = BigDecimal.ZERO;

            aChkDicListMap.put(aChkStr, "1");

            //根据filter_xyr检查对应的位置信息
            if (!StringUtils.equalsIgnoreCase(getProPrmFilterXyr(), "Y")) {
                // Looks up the last Move Part line for this board and reference. The size check
                // guards the index. Lines with fewer than six fields leave zero coordinates, and
                // BigDecimal.ZERO is the fallback passed to strToBigDecimal for each value.
                String aKeyStr = cdsPartUnitSeqBrdNum + "," + cdsPartUnitSeqRef;

                //根据key获取对应的行索引
                Integer aStr = chkDicMap.get(aKeyStr);
                if (null != aStr && posStrList.size() > aStr) {
                    String[] arr = StringUtils.trimToEmpty(posStrList.get(aStr)).split(",");
                    if (arr.length >= 6) {
                        xDot = SmtPgmAnalysisUtil.strToBigDecimal(StringUtils.trimToEmpty(arr[3]), BigDecimal.ZERO);
                        yDot = SmtPgmAnalysisUtil.strToBigDecimal(StringUtils.trimToEmpty(arr[4]), BigDecimal.ZERO);
                        angle = SmtPgmAnalysisUtil.strToBigDecimal(StringUtils.trimToEmpty(arr[5]), BigDecimal.ZERO);
                    }
                }
            }

            String fdtp = "1";
            String pkgInfoPkgType = StringUtils.trimToEmpty(cdsFeeder.getPkgInfoPkgType());
            String pkgInfoTapeWidth = StringUtils.trimToEmpty(cdsFeeder.getPkgInfoTapeWidth());
            String pkgInfoFeedPitch = StringUtils.trimToEmpty(cdsFeeder.getPkgInfoFeedPitch());
            String fedType = pkgInfoPkgType;
            // Tape packages get fdtp "0" and a feeder type of the tape width, or of width and
            // pitch joined by "*", so width "8" with pitch "4" gives "8*4". Other packages keep
            // fdtp "1" and use the package type itself.
            if (StringUtils.equalsIgnoreCase(fedType, "Emboss")
                    || StringUtils.equalsIgnoreCase(fedType, "Paper")) {
                fdtp = "0";
                fedType = pkgInfoTapeWidth;
                if (StringUtils.isNotEmpty(pkgInfoFeedPitch)) {
                    fedType = fedType + "*" + pkgInfoFeedPitch;
                }
            }

            cdsPro = new CdsProDto();
            cdsPro.setMtrlLocation(cdsPartUnitSeqRef);
            cdsPro.setMtrlCode(StringUtils.trimToEmpty(cdsFeeder.getFsPartNum()));
            cdsPro.setBoardId(cdsPartUnitSeqBrdNum);
            cdsPro.setPatchSerial(aSeq + "");
            cdsPro.setSp("0");
            cdsPro.setDeviceFedId(fedId);
            cdsPro.setBaseFedId(fedId);

            cdsPro.setxDot(xDot);
            cdsPro.setyDot(yDot);
            cdsPro.setAngle(angle);

            if (StringUtils.isEmpty(cdsFeeder.getModuleNum())) {
                // Without a module number, the serial is the part of the position code before its
                // first dash: "1-02" gives "1".
                cdsPro.setPathlistSerial(StringUtils.substring(fedId, 0, fedId.indexOf("-")));
            } else {
                cdsPro.setPathlistSerial(cdsFeeder.getModuleNum());
            }

            cdsPro.setDeviceId(cdsPartUnitDevType);
            cdsPro.setFdtp(fdtp);
            cdsPro.setFedType(fedType);

            cdsProList.add(cdsPro);
            aSeq++;
        }

        debug("method:[{}] complete", "iteratorSubCdsPartUnit");

        return cdsPro;
    }

    /**
     * Validates each record's location and turns the valid records into result rows. A trimmed
     * location longer than the POINT_LOC column size gives SMT0846 and no row. A null or empty
     * location gives no row, plus an SMT0847 error naming the position code unless is_skip_nullloc
     * is "Y". Records are handled in list order, so result rows follow the order of cdsProList.
     */
    private void iteratorCdsPro(List<CdsProDto> cdsProList, List<DataRow> errorMsgList,
                                List<DataRow> resultFormList) {
        debug("method:[{}] begin", "iteratorCdsPro");

        // The column size is read once and applies to every record's location.
        int pointLocLength = BsColumnDescDef.POINT_LOC.getSize();

        String isSkipNullloc = getProPrmIsSkipNullloc();

        for (CdsProDto cdsPro : cdsProList) {
            String aValue = StringUtils.trimToEmpty(cdsPro.getMtrlLocation());

            if (aValue.length() > pointLocLength) {
                String pointLocName = messageHelper.getColumn("point_loc");
                String errorMsg = //
                        messageHelper.getAsFormat("smt.msg.0846", pointLocName, aValue, pointLocLength);

                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0846");
                errRow.setObject("msg", errorMsg);
                errorMsgList.add(errRow);

                continue;
            }

            if (StringUtils.isEmpty(cdsPro.getMtrlLocation())) {
                if (StringUtils.equalsIgnoreCase(isSkipNullloc, "Y")) {
                    continue;
                }

                String errorMsg = //
                        messageHelper.getAsFormat("smt.msg.0847", cdsPro.getDeviceFedId());

                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0847");
                errRow.setObject("msg", errorMsg);
                errorMsgList.add(errRow);

                continue;
            }

            // dev_code comes from the record's device id, while mtrl_code and verb_code both carry
            // the part number.
            DataRow resultForm = DataRowImpl.create();
            resultForm.setObject("dev_code", cdsPro.getDeviceId());
            resultForm.setObject("is_skip", "n");
            resultForm.setObject("mtrl_code", cdsPro.getMtrlCode());
            resultForm.setObject("verb_code", cdsPro.getMtrlCode());
            resultForm.setObject("point_loc", cdsPro.getMtrlLocation());

            if (resultForm.existsAndNotEmpty("point_loc")) {
                resultForm.setObject("dosage", BigDecimal.ONE);
            } else {
                resultForm.setObject("dosage", BigDecimal.ZERO);
            }

            resultForm.setObject("sub_code", cdsPro.getPathlistSerial());
            resultForm.setObject("pos_code", cdsPro.getDeviceFedId());
            resultForm.setObject("x_point", cdsPro.getxDot());
            resultForm.setObject("y_point", cdsPro.getyDot());
            resultForm.setObject("r_point", cdsPro.getAngle());
            resultForm.setObject("board_code", cdsPro.getBoardId());
            resultForm.setObject("fed_desc", cdsPro.getFedType());

            resultFormList.add(resultForm);
        }

        debug("method:[{}] complete", "iteratorCdsPro");
    }

    /**
     * Reads the "pro_prm" row from the current device row on every call. Each string getter below
     * returns "" for an absent or empty setting.
     */
    private DataRow getProPrm() {
        DataRow proPrmRow = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        return proPrmRow;
    }

    private String getProPrmFilterXyr() {
        DataRow proPrmRow = getProPrm();
        return proPrmRow.existsAndNotEmpty("filter_xyr") ? proPrmRow.getString("filter_xyr") : "";
    }

    private String getProPrmEnableOnesideImp() {
        DataRow proPrmRow = getProPrm();
        return proPrmRow.existsAndNotEmpty("enable_oneside_imp") ? proPrmRow.getString("enable_oneside_imp") : "";
    }

    private String getProPrmBomSideStr() {
        DataRow proPrmRow = getProPrm();
        return proPrmRow.existsAndNotEmpty("bom_side_str") ? proPrmRow.getString("bom_side_str") : "";
    }

    private String getProPrmTopSideStr() {
        DataRow proPrmRow = getProPrm();
        return proPrmRow.existsAndNotEmpty("top_side_str") ? proPrmRow.getString("top_side_str") : "";
    }

    private String getProPrmBotSideStr() {
        DataRow proPrmRow = getProPrm();
        return proPrmRow.existsAndNotEmpty("bot_side_str") ? proPrmRow.getString("bot_side_str") : "";
    }

    /**
     * Falls back to "N", so records with no location are reported rather than skipped unless the
     * setting says "Y".
     */
    private String getProPrmIsSkipNullloc() {
        DataRow proPrmRow = getProPrm();
        String isSkipNullloc = proPrmRow.existsAndNotEmpty("is_skip_nullloc") ? proPrmRow.getString("is_skip_nullloc") : "";
        if (StringUtils.isEmpty(isSkipNullloc)) {
            isSkipNullloc = "N";
        }
        return isSkipNullloc;
    }

    /**
     * Decodes the attachment as UTF-8 lines and drops every NUL and every character above 127.
     * Non-ASCII text such as accented letters simply disappears from its line, while the number of
     * lines stays the same.
     */
    private List<String> readAndFilterFileToByteArray(byte[] attData) {
        //创建返回结果集合
        List<String> lines = new ArrayList<>();
        try {
            //先文件中读取每一行内容
            Collection<String> tmpLines = TextFileUtils.readLines(attData, StandardCharsets.UTF_8);
            // The cast relies on readLines returning a List. A failure here, like any read
            // failure, is rethrown as BusinessException.
            List<String> tmpList = (List<String>) tmpLines;
            // One buffer serves all lines and is cleared after each line is added.
            StringBuffer sb = new StringBuffer();
            for (String line : tmpList) {
                //将每一行按字符转换
                char[] charArr = line.toCharArray();
                //逐个字符判断并追加
                for (char c : charArr) {
                    //剔除 '\0'（ASCII 值为 0）和非 ASCII 字符  ASCII 范围通常是从 0 到 127
                    if ((c != '\0') && (c <= 127)) {
                        sb.append(c);
                    }
                }
                //将过滤后的行字符串添加到结果列表中
                lines.add(sb.toString());
                //清空 StringBuffer 以供下一行使用
                sb.setLength(0);
            }
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }

        return lines;
    }

    /**
     * Wraps logger.debug behind isDebugEnabled, and every trace line in this class goes through
     * here.
     */
    private void debug(String str, Object... params) {
        if (logger.isDebugEnabled()) {
            logger.debug(str, params);
        }
    }
}
