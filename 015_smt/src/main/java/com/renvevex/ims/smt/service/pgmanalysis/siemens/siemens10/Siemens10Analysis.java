/*
 * Turns Siemens placement program attachments into placement result rows. parseAtt looks at each
 * attachment's XML root. A "Recipe" file is walked Setup → Line → station → placement area → head
 * → head steps → head step, and each step that has both Position and Pickup children gives one
 * row. A "Rows" report file is parsed into ReportRowDto objects and added to a list kept in the
 * context parameter under "report_row_list", so reports from several attachments build up.
 * afterParseAtts then reads that list and copies tray-feeder rows to every extra position the
 * reports name for the same material, so report rows stored after it runs are not applied.
 * Encoding, device map, material prefix, splitter and tray flag all come from the "pro_prm" row of
 * the current device row.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens.siemens10;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.SiemensCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.dto.ReportRowDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Siemens10Analysis extends AbstractPgmAnalysis {

    private Logger logger = LoggerFactory.getLogger(Siemens10Analysis.class);
    /**
     * Message formatter from the bean context; it turns message codes such as smt.msg.0868 into
     * error text with the file or device names filled in.
     */
    private MessageHelper messageHelper;

    public Siemens10Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * Handles one attachment. A "Rows" report only adds to the shared report list and returns an
     * empty ParserResult. A "Recipe" returns the rows and errors built by doAnalysisWithFile. Any
     * other root name throws a BusinessException, which stops this attachment rather than adding
     * an error row.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();

        String encodeCode = getEncodeCode();
        // With no encode_code set, the bytes are read as UTF-16. A configured name that
        // Charset.forName does not know makes it throw before anything is parsed.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_16;
        String fileName = attRow.getString("att_name");
        Document document = SmtPgmAnalysisUtil.readFile2Document(attRow.getBytes("att_data"), charset);
        Element rootElement = document.getRootElement();
        // A document without a root element is rejected with the same message as an unknown root
        // name.
        if (null == rootElement) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0868", attRow.getString("att_name"));
            throw new BusinessException(errMsg);
        }
        String rootEleName = rootElement.getName();
        if (StringUtils.equalsIgnoreCase(rootEleName, "Rows")) {
            List<ReportRowDto> reportRowDtoList = readReportFile(rootElement);
            // Reuses the list that earlier attachments stored, so report rows from every report
            // file end up in one list. For example, two report files of 10 and 5 rows leave 15
            // entries under the key.
            List<ReportRowDto> currentRowAllReportRowDtoList = getContextParam().existsAndNotEmpty("report_row_list") ? getContextParam().getObject("report_row_list", ArrayList.class) : new ArrayList<>();
            currentRowAllReportRowDtoList.addAll(reportRowDtoList);
            getContextParam().setObject("report_row_list", currentRowAllReportRowDtoList);
        } else if (StringUtils.equalsIgnoreCase(rootEleName, "Recipe")) {
            result = doAnalysisWithFile(fileName, rootElement);
        } else {
            String errMsg = messageHelper.getAsFormat("smt.msg.0868", fileName);
            throw new BusinessException(errMsg);
        }
        return result;
    }

    /**
     * Does nothing when no report file was seen; otherwise the report positions are merged into
     * the combined parse result.
     */
    @Override
    protected void afterParseAtts(DataRow sourceParam, ParserResult parseResult) {
        List<ReportRowDto> reportRowDtoList = getContextParam().existsAndNotEmpty("report_row_list") ? getContextParam().getObject("report_row_list", ArrayList.class) : new ArrayList();
        if (!reportRowDtoList.isEmpty()) {
            dealWithReportRow(reportRowDtoList, parseResult);
        }
    }

    /**
     * Takes the result rows whose fed_desc equals the trimmed tray flag, ignoring case. Rows with
     * no fed_desc compare as "", so an empty tray flag selects exactly those. For each such row,
     * every report row whose component name equals the row's mtrl_code, prefix included, gives a
     * position code. A differing code yields a full copy of the row with only pos_code replaced.
     * For example, a row for C100 at 1-T1-01 with report positions 1-T1-01 and 1-T1-02 gains one
     * copy at 1-T1-02. Two report rows with the same new position give two copies.
     */
    private void dealWithReportRow(List<ReportRowDto> reportRowList, ParserResult analysisResult) {
        //取料站列表
        String trayFlg = StringUtils.trimToEmpty(getProPrmTrayFlag());
        List<DataRow> trayResultFormList = (List) analysisResult.getResultTable().stream().filter(x -> StringUtils.equalsIgnoreCase(x.existsAndNotEmpty("fed_desc") ? x.getString("fed_desc") : "", trayFlg)).collect(Collectors.toList());

        List<DataRow> tmpResultFormList = new ArrayList<>();
        for (DataRow resultForm : trayResultFormList) {
            List<ReportRowDto> sameComponentNameReportRowList = reportRowList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getComponentName(), resultForm.getString("mtrl_code"))).collect(Collectors.toList());
            for (ReportRowDto row : sameComponentNameReportRowList) {
                String posCode = getPosCodeFromReportRow(row);
                if (StringUtils.equalsIgnoreCase(resultForm.getString("pos_code"), posCode)) {
                    continue;
                }
                DataRow newForm = DataRowImpl.create();
                newForm.addAll(resultForm);
                newForm.setObject("pos_code", posCode);
                tmpResultFormList.add(newForm);
            }
        }

        // The copies are added next to the original rows; no existing row is removed or changed.
        analysisResult.addResultList(tmpResultFormList);
    }

    /**
     * Builds one DTO per direct "Row" child of the root. Each child element, found by its column
     * header name, fills the matching field. A missing child leaves that field unset. A root with
     * no Row children gives an empty list.
     */
    private List<ReportRowDto> readReportFile(Element rootElement) {
        List<ReportRowDto> reportRowDtoList = new ArrayList<>();
        List<Element> rowEleList = rootElement.elements("Row");
        if (null != rowEleList && rowEleList.size() > 0) {
            for (Element rowEle : rowEleList) {
                ReportRowDto row = new ReportRowDto();
                Element rowNumberEle = rowEle.element("RowNumber");
                if (null != rowNumberEle) row.setRowNumber(rowNumberEle.getText());
                Element machineEle = rowEle.element("贴片机");
                if (null != machineEle) row.setMachineName(machineEle.getText());
                Element materialAreaEle = rowEle.element("料区");
                if (null != materialAreaEle) row.setMaterialArea(materialAreaEle.getText());
                Element materialChuteEle = rowEle.element("料槽");
                if (null != materialChuteEle) row.setMaterialChute(materialChuteEle.getText());
                Element subCodeEle = rowEle.element("分区");
                if (null != subCodeEle) row.setSubCode(subCodeEle.getText());
                Element pagodaEle = rowEle.element("塔");
                if (null != pagodaEle) row.setTower(pagodaEle.getText());
                Element levelEle = rowEle.element("级别");
                if (null != levelEle) row.setLevel(levelEle.getText());
                Element feederTypeEle = rowEle.element("供料器类型");
                if (null != feederTypeEle) row.setFeederType(feederTypeEle.getText());
                Element componentNameEle = rowEle.element("元件");
                if (null != componentNameEle) row.setComponentName(componentNameEle.getText());
                Element componentShapeEle = rowEle.element("元件形状");
                if (null != componentShapeEle) row.setComponentShape(componentShapeEle.getText());
                Element pickupEle = rowEle.element("拾取");
                if (null != pickupEle) row.setPickup(pickupEle.getText());
                reportRowDtoList.add(row);
            }
            return (reportRowDtoList);
        }
        return reportRowDtoList;
    }

    /**
     * Needs a Setup child under the root and a Line child under Setup. If either is missing, it
     * returns a single MT0868 error and no rows. Station problems do not stop the walk: they add
     * an error row and move on to the next station. Both errors and rows go into the result
     * returned.
     */
    private ParserResult doAnalysisWithFile(String fileName, Element rootElement) {
        ParserResult result = new ParserResult();
        List<DataRow> resultFormList = new ArrayList<>();
        List<DataRow> errorMsgList = new ArrayList<>();

        DataTable dsDevRowList = getPlDevTable();
        // Maps station names from the file to device codes; the lookup below relies on it.
        Map<String, String> proPrmDeviceMap = SmtPgmAnalysisUtil.splitDeviceMap(getProPrmDeviceMap());
        //第一层  top
        Element topNode = rootElement;
        List<Element> subOfTopNodeElements = topNode.elements();
        Optional<Element> setupElementFindAny = subOfTopNodeElements.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getName(), "Setup")).findAny();
        if (!setupElementFindAny.isPresent()) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0868", fileName);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "MT0868");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
            result.addErrorList(errorMsgList);
            return result;
        }
        //第2层  setup
        Element setupElement = setupElementFindAny.get();
        List<Element> subOfSetupElements = setupElement.elements();
        Optional<Element> lineElementFindAny = subOfSetupElements.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getName(), "Line")).findAny();
        if (!lineElementFindAny.isPresent()) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0868", fileName);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "MT0868");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
            result.addErrorList(errorMsgList);
            return result;
        }
        //第3层  line
        Element lineNode = lineElementFindAny.get();
        List<Element> subOfLineNode = lineNode.elements();
        //第4层  stationNode
        for (Element stationNode : subOfLineNode) {
            String aDeviceCode = SiemensCommonMethod.getValue(stationNode.attributeValue("Name"));
            String tmp = proPrmDeviceMap.get(aDeviceCode);
            // An unmapped station gives an SMT0836 error naming the file's station name, and its
            // placements are skipped.
            if (StringUtils.isEmpty(tmp)) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0836", aDeviceCode);
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0836");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
                continue;
            }
            final String aDevCode = tmp;
            // The mapped code must also match a dev_code in the line device table, ignoring case.
            // If it does not, SMT0840 reports both names and the station is skipped.
            Optional<DataRowImpl> dsDevRowFindAny = dsDevRowList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), aDevCode)).findAny();
            if (!dsDevRowFindAny.isPresent()) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0840", aDeviceCode, aDevCode);
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0840");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
                continue;
            }
            iteratorSubOfStationNode(aDevCode, stationNode, resultFormList);
        }

        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);
        return result;
    }

    /**
     * Descends into every child element of the station, with no check on tag names; the next two
     * levels work the same way.
     */
    private void iteratorSubOfStationNode(String aDevCode, Element stationNode, List<DataRow> resultFormList) {
        //第5层  placementAreaNode
        List<Element> elements = stationNode.elements();
        for (Element placementAreaNode : elements) {
            iteratorSubOfPlacementAreaNode(aDevCode, placementAreaNode, resultFormList);
        }
    }

    private void iteratorSubOfPlacementAreaNode(String aDevCode, Element placementAreaNode, List<DataRow> resultFormList) {
        //第6层  headNode
        List<Element> elements = placementAreaNode.elements();
        for (Element headNode : elements) {
            iteratorSubOfHeadNode(aDevCode, headNode, resultFormList);
        }
    }

    private void iteratorSubOfHeadNode(String aDevCode, Element headNode, List<DataRow> resultFormList) {
        //第7层  headStepsNode
        List<Element> elements = headNode.elements();
        for (Element headStepsNode : elements) {
            iteratorSubOfHeadStepsNode(aDevCode, headStepsNode, resultFormList);
        }
    }

    /**
     * Each head step becomes one row only when it has both a Position and a Pickup child; steps
     * missing either are skipped without an error.
     */
    private void iteratorSubOfHeadStepsNode(String aDevCode, Element headStepsNode, List<DataRow> resultFormList) {
        //第8层  headStepNode
        List<Element> elements = headStepsNode.elements();
        for (Element headStepNode : elements) {
            List<Element> headStepNodeElements = headStepNode.elements();
            Optional<Element> positionFindAny = headStepNodeElements.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getName(), "Position")).findAny();
            Optional<Element> pickupFindAny = headStepNodeElements.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getName(), "Pickup")).findAny();
            if (!positionFindAny.isPresent() || !pickupFindAny.isPresent()) {
                continue;
            }
            Element positionNode = positionFindAny.get();
            Element pickupNode = pickupFindAny.get();
            String aPosCode = getPosCodeFromPickupNode(pickupNode);
            // The Component attribute, with every '?' removed, is split by the configured splitter
            // into the material code. The configured prefix is then put in front of it.
            String aStr = SiemensCommonMethod.getValue(positionNode.attributeValue("Component"));
            aStr = StringUtils.replace(aStr, "?", "");
            String aMtrlCode = SiemensCommonMethod.getMtrlCode(getProPrmMtrlSplitter(), aStr);
            DataRow resultForm = DataRowImpl.create();
            resultForm.setObject("dev_code", aDevCode);
            resultForm.setObject("is_skip", "n");
            resultForm.setObject("mtrl_code", getProPrmMtrlPrefix() + aMtrlCode);
            resultForm.setObject("pos_code", aPosCode);
            // sub_code holds the pickup Location alone, while pos_code combines Location with
            // track or tower details.
            resultForm.setObject("sub_code", pickupNode.attributeValue("Location"));
            String pointLoc = positionNode.attributeValue("ReferenceDesignator");
            // Characters outside printable ASCII are removed from the reference designator before
            // it is stored.
            if (!StringUtils.isAsciiPrintable(pointLoc)) {
                pointLoc = SmtPgmAnalysisUtil.removeUnPrintableAscii(pointLoc);
            }
            resultForm.setObject("point_loc", pointLoc);
            // dosage is 1 when the step has a reference designator and 0 when the cleaned value is
            // empty or missing.
            resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);
            // Coordinates and rotation use zero as the fallback passed to strToBigDecimal.
            resultForm.setObject("x_point", SmtPgmAnalysisUtil.strToBigDecimal(positionNode.attributeValue("PositionX"), BigDecimal.ZERO));
            resultForm.setObject("y_point", SmtPgmAnalysisUtil.strToBigDecimal(positionNode.attributeValue("PositionY"), BigDecimal.ZERO));
            resultForm.setObject("r_point", SmtPgmAnalysisUtil.strToBigDecimal(positionNode.attributeValue("PositionPhi"), BigDecimal.ZERO));
            resultForm.setObject("fed_desc", pickupNode.attributeValue("FeederType"));
            // verb_code keeps the whole component text minus '?'. It is not split or prefixed,
            // unlike mtrl_code.
            String verbCode = StringUtils.replace(positionNode.attributeValue("Component"), "?", "");
            resultForm.setObject("verb_code", verbCode);
            resultForm.setObject("board_code", "1");
            resultFormList.add(resultForm);
        }
    }

    /**
     * Builds a position code from a report row in the same shape as getPosCodeFromPickupNode, so
     * dealWithReportRow can compare the two. It returns "-" when the material area has no dash.
     * The location is the text before the first dash.
     */
    private String getPosCodeFromReportRow(ReportRowDto reportRow) {
        String aPosCode = "-";
        String tower = reportRow.getTower();
        String division = reportRow.getSubCode();
        String level = reportRow.getLevel();
        String materialArea = StringUtils.trimToEmpty(reportRow.getMaterialArea());
        String[] split = materialArea.split("-");
        if (split.length < 2) return aPosCode;
        String location = StringUtils.trimToEmpty(split[0]);
        // Tower "0" pads the chute to two digits: area "3-A", chute "5", partition "2" gives
        // "3-05-2".
        if (Objects.equals(tower, "0")) {
            String aStr = reportRow.getMaterialChute();
            aStr = StringUtils.leftPad(aStr, 2, "0");
            aPosCode = location + "-" + aStr + "-" + division;
        } else {
            // Otherwise the level is used as is, and a non-numeric level becomes 0. Tower "1",
            // level "4" gives "3-T1-04". The pickup path adds one to its Level, so pickup Level 3
            // also gives "-04".
            int aStrInt = 0;
            if (CoreUtils.isInteger(level)) {
                aStrInt = Integer.parseInt(level);
            }
            String aStr = aStrInt + "";
            aStr = StringUtils.leftPad(aStr, 2, '0');
            aPosCode = location + "-T" + tower + "-" + aStr;
        }
        return aPosCode;
    }

    /**
     * Builds a pos_code from a Pickup node's attributes, choosing the track form for Tower "0" and
     * the tower form for any other value.
     */
    private String getPosCodeFromPickupNode(Element pickupNode) {
        String aPosCode = null;
        if (Objects.equals(pickupNode.attributeValue("Tower"), "0")) {
            int aStrInt = 0;
            String trackTmp = pickupNode.attributeValue("Track");
            // A missing or non-numeric Track becomes 0: Location "2", Track "7", Division "1"
            // gives "2-07-1", and a bad track gives "2-00-1".
            if (CoreUtils.isInteger(trackTmp)) {
                aStrInt = Integer.parseInt(trackTmp);
            }
            String aStr = aStrInt + "";
            aStr = StringUtils.leftPad(aStr, 2, '0');
            aPosCode = pickupNode.attributeValue("Location") + "-" + aStr + "-" + pickupNode.attributeValue("Division");
        } else {
            int aStrInt = 0;
            String levelTmp = pickupNode.attributeValue("Level");
            if (CoreUtils.isInteger(levelTmp)) {
                aStrInt = Integer.parseInt(levelTmp);
            }
            // Level is raised by one, so Location "2", Tower "3", Level "0" gives "2-T3-01".
            aStrInt++;
            String aStr = aStrInt + "";
            aStr = StringUtils.leftPad(aStr, 2, '0');
            aPosCode = pickupNode.attributeValue("Location") + "-T" + pickupNode.attributeValue("Tower") + "-" + aStr;
        }
        return aPosCode;
    }

    /**
     * Every getter below reads pro_prm again from the current device row. Each returns the
     * configured value, or "" or 0 when the key is absent or empty.
     */
    private DataRow getProPrm() {
        DataRow proPrm = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        return proPrm;
    }

    private int getProPrmSubCount() {
        DataRow proPrm = getProPrm();
        return proPrm.existsAndNotEmpty("sub_count") ? proPrm.getInt("sub_count") : 0;
    }

    private String getProPrmDeviceMap() {
        DataRow proPrm = getProPrm();
        return proPrm.existsAndNotEmpty("device_map") ? proPrm.getString("device_map") : "";
    }

    private String getProPrmIsSinglePro() {
        DataRow proPrm = getProPrm();
        return proPrm.existsAndNotEmpty("is_single_pro") ? proPrm.getString("is_single_pro") : "";
    }

    private String getProPrmMtrlPrefix() {
        DataRow proPrm = getProPrm();
        return proPrm.existsAndNotEmpty("mtrl_prefix") ? proPrm.getString("mtrl_prefix") : "";
    }

    private String getProPrmMtrlSplitter() {
        DataRow proPrm = getProPrm();
        return proPrm.existsAndNotEmpty("mtrl_splitter") ? proPrm.getString("mtrl_splitter") : "";
    }

    private String getEncodeCode() {
        DataRow proPrm = getProPrm();
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    private String getProPrmTrayFlag() {
        DataRow proPrm = getProPrm();
        return proPrm.existsAndNotEmpty("tray_flag") ? proPrm.getString("tray_flag") : "";
    }
}
