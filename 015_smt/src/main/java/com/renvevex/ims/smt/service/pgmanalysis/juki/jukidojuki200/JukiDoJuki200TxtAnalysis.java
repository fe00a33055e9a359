/*
 * Parses a text export of a JUKI placement program into result rows, one for each pairing of a
 * placement with a feeder station, for the current device. parseAtt first checks that the current
 * dev_code is registered for analysis scheme SPRO003. It then decodes the attachment bytes into
 * lines and finds three sections by their heading text: placement data, feeder settings and tray
 * feeder settings. Each section is read from a header row two lines below its heading until the
 * first blank line, with columns located by header name; placements go into DsLocDto objects and
 * feeders into DsMtrlDto objects. Placements are then joined to feeders by material code and
 * turned into DataRow results carrying dev_code, station, sub code, coordinates and packaging
 * type.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki.jukidojuki200;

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
import com.renvevex.ims.smt.service.pgmanalysis.juki.dto.DsLocDto;
import com.renvevex.ims.smt.service.pgmanalysis.juki.dto.DsMtrlDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 *
 * <p>类描述	：JUKI-SMT程式分析<br>
 */
public class JukiDoJuki200TxtAnalysis extends AbstractPgmAnalysis {

    /**
     * Exact heading of the placement-data section, compared case-insensitively with a whole
     * trimmed line.
     */
    private final String TARGET_STR_TPSJ = "[贴片数据:输入顺序]";
    /**
     * Feeder-settings heading, matched as a substring. The tray heading below also contains this
     * text, so whichever of the two headings comes first in the file is taken for the feeder
     * section.
     */
    private final String TARGET_STR_SLQSZXX = "送料器设置信息";
    /**
     * Tray feeder heading, also matched as a substring of a trimmed line.
     */
    private final String TARGET_STR_TP_SLQSSXX = "送料器设置信息 MTC/MTS";

    /**
     * Resolves the localized texts for the SMT0854 and SMT0855 device errors.
     */
    private MessageHelper messageHelper;

    private Logger logger = LoggerFactory.getLogger(JukiDoJuki200TxtAnalysis.class);

    /**
     * The message helper comes from the same bean context that is handed to the base class.
     */
    public JukiDoJuki200TxtAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * The steps must keep this order: the join needs both the placement and the feeder lists
     * filled, and the output step needs the stations the join sets.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        // 返回值
        ParserResult result = new ParserResult();

        // 获取编码格式
        String encodeCode = this.getEncodeCode();
        // An empty or missing encode_code in pro_prm falls back to UTF-16. A charset name the JVM
        // does not know makes Charset.forName throw.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_16;

        // 校验用的错误信息集合
        List<DataRow> errorMsgList = new ArrayList<>();
        // 最终结果
        List<DataRow> resultFormList = new ArrayList<>();

        // 校验机种（dev_code）是否存在
        this.proDevCodeIsOk(errorMsgList);
        // A failed device check returns only the error rows, before the attachment is read at all.
        if (null != errorMsgList && errorMsgList.size() > 0) {
            result.addErrorList(errorMsgList);
            return result;
        }

        // 存放字节型文件数据转换成的行字符串集合
        List<String> lines = null;
        try {
            // 将字节型文件数据转换成的行字符串
            lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
        } catch (Exception e) {
            // A read failure surfaces as a BusinessException that carries the original message and
            // cause.
            throw new BusinessException(e.getMessage(), e);
        }

        // 执行位置集合，后面进行临时解析用的
        List<DsLocDto> dsLocList = new ArrayList<>();
        // 物料集合 ，后面进行临时解析用的
        List<DsMtrlDto> dsMtrlList = new ArrayList<>();

        Integer rowIdx = -1;
        // 搜索贴片数据
        rowIdx = this.findContentRowIdx(0, lines, x -> StringUtils.equalsIgnoreCase(x, this.TARGET_STR_TPSJ));
        if (rowIdx > -1) {
            // 处理贴片数据
            this.dealWithTargetStrTpsjContent(rowIdx, dsLocList, lines);
        }

        // 搜索送料器
        rowIdx = this.findContentRowIdx(0, lines, x -> StringUtils.containsIgnoreCase(x, this.TARGET_STR_SLQSZXX));
        if (rowIdx > -1) {
            // 处理送料器
            this.dealWithTargetStrSlqszxxContent(rowIdx, dsMtrlList, lines);
        }

        // 搜索托盘送料器
        rowIdx = this.findContentRowIdx(0, lines, x -> StringUtils.containsIgnoreCase(x, this.TARGET_STR_TP_SLQSSXX));
        if (rowIdx > -1) {
            // 处理托盘送料器
            this.dealWithTargetStrTpSlqssxxContent(rowIdx, dsMtrlList, lines);
        }

        // 根据物料代码查找送料器，为每个站位生成一条位置
        dsLocList = this.iteratorDsLocAndDsMtrl(dsLocList, dsMtrlList);

        // 将数据转移至结果容器
        this.iteratorDsLoc(dsLocList, resultFormList);

        // 组装返回值
        result.addErrorList(errorMsgList);
        // errorMsgList is always empty here, because its only source returns early when it adds an
        // error.
        result.addResultList(resultFormList);
        return result;
    }

    /**
     *
     * <p>方法名	:findContentRowIdx<br>
     * <p>描述		:查找行索引，若predicate返回true，设置为行索引；未找到时返回-1<br>
     *
     * @param startLineIdx
     * @param lines
     * @param predicate
     * @return
     */
    private Integer findContentRowIdx(Integer startLineIdx, List<String> lines, Predicate<String> predicate) {
        // Lines are trimmed before the test, so predicates compare against text without
        // surrounding whitespace. The first matching line wins, and a null predicate yields -1.
        Integer resultIdx = -1;
        if (null == predicate) {
            return resultIdx;
        }

        // The scan runs from startLineIdx to the end; a start at or past the end returns -1
        // without testing any line.
        for (int i = startLineIdx; i < lines.size(); i++) {
            // 获取行数据
            String rowData = StringUtils.trimToEmpty(lines.get(i));

            if (predicate.test(rowData)) {
                // 若行数据匹配，获取行索引
                resultIdx = i;
                break;
            }
        }

        return resultIdx;
    }

    /**
     *
     * <p>方法名	:dealWithTargetStrTpsjContent<br>
     * <p>描述		:处理贴片数据<br>
     *
     * @param rowIdx
     * @param dsLocList
     * @param lines
     */
    private void dealWithTargetStrTpsjContent(Integer rowIdx, List<DsLocDto> dsLocList, List<String> lines) {
        this.debug("method:[{}] begin", "dealWithTargetStrTpsjContent");

        // 直接转到实际数据头部行
        rowIdx = rowIdx + 2;
        // The header row is taken to sit two lines below the heading, and the line in between is
        // not read. At least two lines must follow the heading, or lines.get throws
        // IndexOutOfBoundsException.
        String titleRowData = StringUtils.trimToEmpty(lines.get(rowIdx));
        if (StringUtils.isEmpty(titleRowData)) {
            // 若实际数据头部行为空，则直接返回
            return;
        }

        // Header cells are split on runs of whitespace, so a header name that contains a space
        // becomes two cells.
        String[] titleArr = splitRowDataWithSpace(titleRowData);

        // Columns are found by header name, so their order in the file may vary. The Chinese names
        // are tried first, and English names are used wherever the lookup returned -1.
        Integer noIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "编号");
        Integer locIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "贴片ID");
        Integer xIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "X");
        Integer yIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "Y");
        Integer rIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "角度");
        Integer mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "元件名");
        Integer skipIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "跳过");

        if (locIdx == -1) {
            locIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "CompID");
        }

        if (rIdx == -1) {
            rIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "Angle");
        }

        if (mtrlIdx == -1) {
            mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "Compo");
        }

        // The largest column index found. Rows with no token at this index are skipped rather than
        // parsed.
        int max = IntStream.of(noIdx, locIdx, xIdx, yIdx, rIdx, mtrlIdx).max().getAsInt();

        // 从头部下一行开始
        for (int i = rowIdx + 1; i < lines.size(); i++) {
            // 获取行数据
            String rowData = StringUtils.trimToEmpty(lines.get(i));

            // The section ends at the first blank line after the header, which separates it from
            // the next block.
            if (StringUtils.isAnyEmpty(rowData)) {
                // 若行数据为空，则解析结束，跳出循环
                break;
            }

            // 列分割
            String[] arr = splitRowDataWithSpace(rowData);

            // skipIdx is left out of max, so the skip column is optional and is checked on its own
            // below. Example: with columns at indices 0 to 6, max is 6 and a row needs at least 7
            // tokens; shorter rows are silently ignored.
            if (arr.length > max) {
                // 位置
                String[] pointLocArr = StringUtils.split(arr[locIdx], "-");
                // A placement ID such as "C12-3" gives point "C12" and board "3". Without a dash,
                // as in "C12", the board defaults to "1".
                String pointLoc = pointLocArr[0];
                String boardCode = "1";
                if (pointLocArr.length > 1) {
                    boardCode = pointLocArr[1];
                }

                DsLocDto dsLoc = new DsLocDto();

                // 元件名
                dsLoc.setMtrlCode(arr[mtrlIdx]);
                // 贴片ID(位置)
                dsLoc.setPointLoc(pointLoc);
                // 贴片板号
                dsLoc.setBoardCode(boardCode);

                // X 坐标
                dsLoc.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[xIdx], BigDecimal.ZERO));
                // Y 坐标
                dsLoc.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[yIdx], BigDecimal.ZERO));
                // r坐标
                dsLoc.setrPoint(SmtPgmAnalysisUtil.strToBigDecimal(arr[rIdx], BigDecimal.ZERO));

                // 是否跳过
                if (skipIdx > -1 && arr.length > skipIdx) {
                    // Only the value 是 (yes) marks the placement as skipped. Any other text, a
                    // missing column or a row too short to reach it gives N.
                    if (StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(arr[skipIdx]), "是")) {
                        dsLoc.setIsSkip("Y");
                    } else {
                        dsLoc.setIsSkip("N");
                    }
                } else {
                    // 默认执行
                    dsLoc.setIsSkip("N");
                }

                dsLocList.add(dsLoc);
            }
        }

        this.debug("method:[{}] complete", "dealWithTargetStrTpsjContent");
    }

    /**
     *
     * <p>方法名	:dealWithTargetStrSlqszxxContent<br>
     * <p>描述		:处理送料器<br>
     *
     * @param rowIdx
     * @param dsMtrlList
     * @param lines
     */
    private void dealWithTargetStrSlqszxxContent(Integer rowIdx, List<DsMtrlDto> dsMtrlList, List<String> lines) {
        this.debug("method:[{}] begin", "dealWithTargetStrSlqszxxContent");

        // 直接转到实际数据头部行
        rowIdx = rowIdx + 2;
        // Feeder rows use stripToEmpty, which removes whitespace as Character.isWhitespace defines
        // it, while the placement section uses trimToEmpty, which removes every character up to
        // and including the space.
        String titleRowData = StringUtils.stripToEmpty(lines.get(rowIdx));
        String[] titleArr = splitRowDataWithSpace(titleRowData);

        // 送料器指派站位
        Integer postIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "孔号");
        // 元件名
        Integer mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "元件名");
        // 包装
        Integer posTypeIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "包装");
        // 类型/制造编号
        Integer feederCodeIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "类型/制造编号");
        // 通道/间距
        Integer feederDescIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "通道/间距");

        // A feeder row is read only when it has more tokens than the largest of these indices.
        Integer max = IntStream.of(postIdx, mtrlIdx, posTypeIdx, feederDescIdx).max().getAsInt();
        // 从头部下一行开始
        for (int i = rowIdx + 1; i < lines.size(); i++) {
            // 获取行数据
            String rowData = StringUtils.stripToEmpty(lines.get(i));

            if (StringUtils.isAnyEmpty(rowData)) {
                // 若行数据为空，则解析结束，跳出循环
                break;
            }

            StringUtils.replace(rowData, "F\\s*-\\s*", "F-");
            // Spaces around the dash in station codes are removed, so "F - 12" becomes the single
            // token "F-12". Left as three tokens, it would shift every later column.
            rowData = RegExUtils.replacePattern(rowData, "F\\s*-\\s*", "F-");
            rowData = RegExUtils.replacePattern(rowData, "FL\\s*-\\s*", "FL-");
            rowData = RegExUtils.replacePattern(rowData, "FR\\s*-\\s*", "FR-");

            rowData = RegExUtils.replacePattern(rowData, "R\\s*-\\s*", "R-");
            rowData = RegExUtils.replacePattern(rowData, "RF\\s*-\\s*", "RF-");
            rowData = RegExUtils.replacePattern(rowData, "RL\\s*-\\s*", "RL-");

            // 列分割
            String[] arr = splitRowDataWithSpace(rowData);

            if (arr.length > max) {
                DsMtrlDto dsMtrl = new DsMtrlDto();

                // Station, material and channel text are stored exactly as read; iteratorDsLoc
                // later turns the station prefix into a sub code.
                dsMtrl.setPosCode(arr[postIdx]);
                dsMtrl.setMtrlCode(arr[mtrlIdx]);
                dsMtrl.setFedDesc(arr[feederDescIdx]);

                String posTypeStr = arr[posTypeIdx];
                // Tube packaging maps to type 3 and tape packaging to type 1; any other text
                // leaves the type unset.
                if (StringUtils.equalsIgnoreCase(posTypeStr, "管状")) {
                    dsMtrl.setPosType(3);
                }
                if (StringUtils.equalsIgnoreCase(posTypeStr, "带状")) {
                    dsMtrl.setPosType(1);
                }

                // Ordinary and tray feeders share dsMtrlList, so the join later sees both kinds.
                dsMtrlList.add(dsMtrl);
            }
        }

        this.debug("method:[{}] complete", "dealWithTargetStrSlqszxxContent");
    }

    /**
     *
     * <p>方法名	:dealWithTargetStrTpSlqssxxContent<br>
     * <p>描述		:处理托盘送料器<br>
     *
     * @param rowIdx
     * @param dsMtrlList
     * @param lines
     */
    private void dealWithTargetStrTpSlqssxxContent(Integer rowIdx, List<DsMtrlDto> dsMtrlList, List<String> lines) {
        this.debug("method:[{}] begin", "dealWithTargetStrTpSlqssxxContent");

        // 直接转到实际数据头部行
        rowIdx = rowIdx + 2;
        // Same layout as the feeder section: the header is two lines below the heading, and rows
        // run until the first blank line.
        String titleRowData = StringUtils.stripToEmpty(lines.get(rowIdx));
        String[] titleArr = splitRowDataWithSpace(titleRowData);

        // 送料器指派站位
        Integer postIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "段编号");
        // 元件名
        Integer mtrlIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "元件名");
        // 包装
        Integer posTypeIdx = SmtPgmAnalysisUtil.getColumnIndex(titleArr, "包装");

        // Tray rows have no channel column, so only the station, material and packaging indices
        // bound the row length check.
        Integer max = IntStream.of(postIdx, mtrlIdx, posTypeIdx).max().getAsInt();

        // 从头部下一行开始
        for (int i = rowIdx + 1; i < lines.size(); i++) {
            // 获取行数据
            String rowData = StringUtils.stripToEmpty(lines.get(i));

            if (StringUtils.isAnyEmpty(rowData)) {
                // 若行数据为空，则解析结束，跳出循环
                break;
            }

            // Joins "MTS - 4" into "MTS-4", so the station stays one token after the split.
            rowData = RegExUtils.replacePattern(rowData, "MTS\\s*-\\s*", "MTS-");

            // 列分割
            String[] arr = splitRowDataWithSpace(rowData);

            if (arr.length > max) {
                DsMtrlDto dsMtrl = new DsMtrlDto();

                dsMtrl.setPosCode(arr[postIdx]);
                dsMtrl.setMtrlCode(arr[mtrlIdx]);

                String posTypeStr = arr[posTypeIdx];
                // Tray packaging maps to type 2, which the output step passes on as pos_type.
                if (StringUtils.equalsIgnoreCase(posTypeStr, "托盘")) {
                    dsMtrl.setPosType(2);
                }

                // The tray feeder is appended after the ordinary feeders, so for a shared material
                // the tray row comes last in the join.
                dsMtrlList.add(dsMtrl);
            }
        }

        this.debug("method:[{}] complete", "dealWithTargetStrTpSlqssxxContent");
    }

    /**
     *
     * <p>方法名	:iteratorDsLocAndDsMtrl<br>
     * <p>描述		:遍历Ds物料与Ds位置集合<br>
     *
     * @param dsLocList
     * @param dsMtrlList
     * @return
     */
    private List<DsLocDto> iteratorDsLocAndDsMtrl(List<DsLocDto> dsLocList, List<DsMtrlDto> dsMtrlList) {
        // 结果
        List<DsLocDto> newDsLocList = new ArrayList<>();

        // 遍历位置，并给位置设置站位
        for (DsLocDto dsLoc : dsLocList) {
            // Materials are matched case-insensitively. A placement with no matching feeder
            // produces no row and is dropped, and one whose material sits on two feeders produces
            // two rows. Example: placement C1 with material R100 and feeders F-1 and F-2 both
            // holding R100 yields rows for stations F-1 and F-2.
            String mtrlCode = dsLoc.getMtrlCode();

            // 根据物料代码进行筛选
            List<DsMtrlDto> tmpDsMtrlList = dsMtrlList.stream().filter(x ->
                    StringUtils.equalsIgnoreCase(x.getMtrlCode(), mtrlCode)).collect(Collectors.toList());

            for (DsMtrlDto dsMtrl : tmpDsMtrlList) {
                DsLocDto newDsLoc = new DsLocDto();
                // Each row is a fresh copy of the placement, so rows for different feeders do not
                // share a station. Station, channel description and packaging type are taken from
                // the feeder here.
                BeanUtils.copyProperties(dsLoc, newDsLoc);

                // 设置站位
                this.syncDs(newDsLoc, dsMtrl);
                newDsLocList.add(newDsLoc);
            }
        }

        // The returned list replaces the caller's placement list, so only joined placements reach
        // the output.
        return newDsLocList;
    }

    /**
     *
     * <p>方法名	:iteratorMtrlCnMap<br>
     * <p>描述		:遍历Map<物料代码, 物料数量><br>
     *
     * @param dsMtrlList
     * @param dsLocList
     * @param mtrlCnMap
     * @param locCnMap
     */
    @Deprecated
    private void iteratorMtrlCnMap(List<DsMtrlDto> dsMtrlList, List<DsLocDto> dsLocList, Map<String, Long> mtrlCnMap, Map<String, Long> locCnMap) {
        // Spreads a material's placements over its feeders in blocks. k is floor(placements /
        // material count) but at least 1, and each of the material-count passes takes the next k
        // placements in list order.
        this.debug("method:[{}] begin", "iteratorMtrlCnMap");

        for (Map.Entry<String, Long> entry : mtrlCnMap.entrySet()) {
            String aMtrlCode = entry.getKey();
            Long aMtrlCn = entry.getValue();

            // 根据物料编码进行分组，若没有查询到，则代表Ds物料集合缺少该物料信息
            List<DsMtrlDto> subDsMtrlList = dsMtrlList.parallelStream().filter(x ->
                    StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCode)).collect(Collectors.toList());

            // 根据物料编码进行分组，若没有查询到，则代表Ds位置集合缺少该物料位置信息
            List<DsLocDto> subDsLocList = dsLocList.parallelStream().filter(x ->
                    StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCode)).collect(Collectors.toList());

            if ((subDsMtrlList == null || subDsMtrlList.size() <= 0) ||
                    (subDsLocList == null || subDsLocList.size() <= 0)) {
                // 若根据物料代码查询到的【Ds物料】、【Ds位置】二者之一为空，则跳过。因为无法进行准确的调整
                continue;
            }

            // 物料数量对应位置数量
            long aPosCn = locCnMap.get(aMtrlCode);

            // 将 位置数量 转换成 java.math.BigDecimal
            BigDecimal aPosCnDecimal = new BigDecimal(aPosCn + "");
            // Example: 7 placements and a count of 3 give k = 2. Feeders 0, 1 and 2 take
            // placements 0-1, 2-3 and 4-5, and placement 6 falls to the final pass below.
            BigDecimal aMtrlCnDecimal = new BigDecimal(aMtrlCn + "");

            // 除数结果
            BigDecimal kDecimal = aPosCnDecimal.divide(aMtrlCnDecimal, 0, RoundingMode.DOWN);

            // 若除数为0，则为1
            if (kDecimal.compareTo(BigDecimal.ZERO) == 0) {
                // A count larger than the number of placements gives k = 0 under DOWN rounding,
                // which is raised to 1 so that each pass still assigns one placement.
                kDecimal = BigDecimal.ONE;
            }

            // 至少会存在一个物料
            Integer aMtrlCnInt = aMtrlCnDecimal.intValue();

            // 作为除数，一个物料代码对应1-k个位置代码
            Integer k = kDecimal.intValue();

            // 从外到内部容器的索引 start
            DsMtrlDto subDsMtrl = null;
            Integer outterTmp = 0;
            Integer innerTmp = 0;
            // 从外到内部容器的索引 end

            // outter
            for (int j = 0; j <= aMtrlCnInt - 1; j++) {
                // When the count exceeds the matching feeders, the index is held at the last
                // feeder, which then takes the remaining blocks.
                if (outterTmp > subDsMtrlList.size() - 1) {
                    // 若索引下标超过了内部容器最后一个，则设置为最后一个
                    outterTmp = subDsMtrlList.size() - 1;
                }
                subDsMtrl = subDsMtrlList.get(outterTmp);

                // inner
                for (int h = 0; h <= k - 1; h++) {
                    // Once the placements run out, the index stays on the last one, so later
                    // passes overwrite that placement's station.
                    if (innerTmp > subDsLocList.size() - 1) {
                        // 若索引下标超过了内部容器最后一个，则设置为最后一个
                        innerTmp = subDsLocList.size() - 1;
                    }

                    DsLocDto subDsLoc = subDsLocList.get(innerTmp);

                    // 同步对象
                    this.syncDs(subDsLoc, subDsMtrl);
                    // 标记为已变更
                    subDsLoc.setHasChange(true);

                    innerTmp++;
                }

                outterTmp++;
            }

            // Placements never reached in the loops take the station of the last feeder used.
            DsMtrlDto subDsMtrlFinal = subDsMtrl;
            // 将未变更的根据最后的物料赋上
            List<DsLocDto> tmpList = subDsLocList.stream().filter(x ->
                    !x.getHasChange()).collect(Collectors.toList());

            // 同步
            tmpList.forEach(x ->
                    this.syncDs(x, subDsMtrlFinal)
            );
        }

        this.debug("method:[{}] complete", "iteratorMtrlCnMap");
    }

    /**
     *
     * <p>方法名	:iteratorDsLoc<br>
     * <p>描述		:遍历DsLocList<br>
     *
     * @param dsLocList
     */
    private void iteratorDsLoc(List<DsLocDto> dsLocList, List<DataRow> resultFormList) {
        this.debug("method:[{}] begin", "iteratorDsLoc");

        // The same dev_code is written to every result row.
        String devCode = this.getCurrentPlDevRow().getString("dev_code");

        for (DsLocDto dsLoc : dsLocList) {
            String aPosCode = dsLoc.getPosCode();
            String aMtrlCode = dsLoc.getMtrlCode();

            // Placements without a station produce no row.
            if (StringUtils.isEmpty(aPosCode)) {
                // 若站位为空，跳过
                continue;
            }

            String aSubCode = null;
            // Front stations map to sub code 1 and rear stations to sub code 2, with the first
            // letter replaced by the sub code: "F-12" becomes "1-12" and "R-5" becomes "2-5". Only
            // that letter changes, so "FR-3" becomes "1R-3", and the R check that follows no
            // longer matches it.
            if (StringUtils.startsWithIgnoreCase(aPosCode, "F")) {
                aSubCode = "1";
                aPosCode = StringUtils.replaceOnce(aPosCode, aPosCode.substring(0, 1), "1");
            }
            if (StringUtils.startsWithIgnoreCase(aPosCode, "R")) {
                aSubCode = "2";
                aPosCode = StringUtils.replaceOnce(aPosCode, aPosCode.substring(0, 1), "2");
            }

            // Tray stations also count as sub code 2, with the three-letter prefix replaced:
            // "MTS-4" becomes "2-4".
            if (StringUtils.startsWithIgnoreCase(aPosCode, "MTS")) {
                aSubCode = "2";
                aPosCode = StringUtils.replaceOnce(aPosCode, aPosCode.substring(0, 3), "2");
            }

            DataRow resultForm = DataRowImpl.create();

            resultForm.setObject("dev_code", devCode);
            resultForm.setObject("mtrl_code", aMtrlCode);
            resultForm.setObject("pos_code", aPosCode);
            resultForm.setObject("sub_code", aSubCode);
            resultForm.setObject("is_skip", dsLoc.getIsSkip());

            resultForm.setObject("x_point", dsLoc.getxPoint());
            resultForm.setObject("y_point", dsLoc.getyPoint());
            resultForm.setObject("r_point", dsLoc.getrPoint());
            resultForm.setObject("point_loc", dsLoc.getPointLoc());
            resultForm.setObject("fed_desc", dsLoc.getFedDesc());

            if (!StringUtils.isEmpty(dsLoc.getPosType() + "")) {
                resultForm.setObject("pos_type", dsLoc.getPosType());
            }
            // 默认先执行机台
            resultForm.setObject("verb_code", "1");
            // 有位置时用量为1，否则为0
            resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);

            resultFormList.add(resultForm);
        }

        this.debug("method:[{}] complete", "iteratorDsLocList");
    }

    /**
     * Splits on runs of whitespace, and null input gives an empty array. Callers pass trimmed
     * text, so no empty leading or trailing tokens appear, while an empty string yields one empty
     * token.
     */
    private String[] splitRowDataWithSpace(String rowData) {
        String[] arr = null;
        if (null == rowData) {
            return arr = new String[]{};
        }
        arr = rowData.split("\\s+", -1);
        return arr;
    }

    /**
     * <p>方法名	:syncDs<br>
     * <p>描述		:同步对象<br>
     *
     * @param dsLoc
     * @param dsMtrl
     */
    private void syncDs(DsLocDto dsLoc, DsMtrlDto dsMtrl) {
        // 设置站位
        dsLoc.setPosCode(dsMtrl.getPosCode());
        // 设置通道备注
        dsLoc.setFedDesc(dsMtrl.getFedDesc());
        // 设置类型
        dsLoc.setPosType(dsMtrl.getPosType());
    }

    /**
     *
     * <p>方法名	:proDevCodeIsOk<br>
     * <p>描述		:dev_code存在性方法<br>
     *
     * @param errorMsgList
     */
    private void proDevCodeIsOk(List<DataRow> errorMsgList) {
        // Checks the current device against the device table rows whose pro_ana_id is SPRO003; a
        // null table adds no error.
        DataRow currentDsDevRow = getCurrentPlDevRow();

        String devCode = currentDsDevRow.getString("dev_code");
        String dmdCode = currentDsDevRow.getString("dmd_code");

        DataTable dsDevRowList = getPlDevTable();
        if (null == dsDevRowList) {
            return;
        }

        List<DataRow> dsDevList = dsDevRowList.stream().filter(x ->
                StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"),
                        "SPRO003")).collect(Collectors.toList());

        // 若存在
        if (null != dsDevList && dsDevList.size() > 0) {
            // 判断是否存在
            boolean anyMatch = dsDevList.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), devCode));

            // When SPRO003 rows exist but none holds the current dev_code (compared
            // case-insensitively), one SMT0855 error is added.
            if (!anyMatch) {
                // 获取消息
                String errMsg = messageHelper.getAsFormat("smt.msg.0855", new Object[]{devCode});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0855");
                errRow.setObject("msg", errMsg);

                errorMsgList.add(errRow);
            }
            return;
        }

        // 该制造式样下的机种不存在

        // 获取解析方案名称
        String spro003Name = messageHelper.get("pro_ana_id.SPRO003");
        // 获取消息
        String errMsg = messageHelper.getAsFormat("smt.msg.0854", new Object[]{devCode, dmdCode, spro003Name});
        // When there is no SPRO003 row at all, the result is SMT0854, formatted with the dev_code,
        // the dmd_code and the localized scheme name.
        DataRow errRow = DataRowImpl.create();
        errRow.setObject("msg_code", "SMT0854");
        errRow.setObject("msg", errMsg);

        errorMsgList.add(errRow);
    }

    private DataRow getProPrm() {
        // The program parameters are a nested DataRow stored under pro_prm in the current device
        // row.
        DataRow proPrmRow = this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        return proPrmRow;
    }

    private String getEncodeCode() {
        DataRow proPrm = this.getProPrm();

        // Returns an empty string when encode_code is absent or empty, which makes parseAtt choose
        // UTF-16.
        String result = proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";

        return result;
    }

    private void debug(String str, Object... params) {
        // Logs only when debug output is enabled for this class's logger.
        if (logger.isDebugEnabled()) {
            logger.debug(str, params);
        }
    }
}
