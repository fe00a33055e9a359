/*
 * Converts the XML program held in a row's att_data bytes into placement rows, at most one for
 * each pairing of a component placement with a pickup link that carries the same component
 * reference. parseAtt reads the XML with the charset named by the encode_code setting, then fills
 * lists of devices, parts, placements, pickup links, shapes, components and panel counts from the
 * root's child elements before joining them in iteratorCadDsDto. Devices and parts must be
 * collected first, because placements and pickup links resolve their device code, tab count and
 * material code by matching OIDs against those lists. Every setting comes from the pro_prm row of
 * the current device row, and each problem becomes a msg_code/msg row returned alongside the
 * results rather than stopping the parse.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens.siemens80;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.SiemensCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.dto.CadDsDto;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.dto.ComDsDto;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.dto.DeviceDsDto;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.dto.FedDsDto;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.dto.PanelDsDto;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.dto.PartDsDto;
import com.renvevex.ims.smt.service.pgmanalysis.siemens.dto.ShapeDsDto;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every list is created inside parseAtt and passed down to the collector methods, so the only
 * state kept between calls is the two fields below.
 */
public class Siemens80Analysis extends AbstractPgmAnalysis {

    private Logger logger = LoggerFactory.getLogger(Siemens80Analysis.class);

    /**
     * Formats message keys such as smt.msg.0848 into the text stored in each error row's msg
     * column.
     */
    private MessageHelper messageHelper;

    /**
     * Stores the context's message helper, which every error path below uses.
     */
    public Siemens80Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * Order matters: devices are read before pickup links, and parts before placements and pickup
     * links, since those steps look up OIDs in the earlier lists; an empty list from one step
     * still lets the later steps run.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {

        // 初始化结果对象
        ParserResult result = new ParserResult();
        // An empty encode_code falls back to UTF-8; a charset name the JVM does not recognise
        // makes Charset.forName throw.
        String encodeCode = getEncodeCode();
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;
        //设备信息
        List<DeviceDsDto> deviceDsDtoList = new ArrayList<>();

        // Every step appends to this list and all error rows are returned together, so one parse
        // can report several problems.
        List<DataRow> errorMsgList = new ArrayList<>();

        List<DataRow> resultFormList = new ArrayList<>();

        //读取ATT文件
        Document document = SmtPgmAnalysisUtil.readFile2Document(attRow.getBytes("att_data"), charset);
        Element topNode = document.getRootElement();
        // sub_count, or 0 when unset, goes to the device mapping and also serves as the tab count
        // for pickup links whose station matches no device.
        int cTabCn = getProPrmSubCount();

        doWithSecondNode(cTabCn, topNode, deviceDsDtoList);

        // 设备信息列表为空 增加异常信息
        if (deviceDsDtoList.size() <= 0) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0848");
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0848");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
        }

        // 获取料件信息
        List<PartDsDto> partDsDtoList = new ArrayList<>();
        // element() returns only the first direct child named Folder, so only that folder is
        // checked for the part list.
        Element aNode = topNode.element("Folder");
        String folderTypeAttriValue = null;
        if (null != aNode) {
            folderTypeAttriValue = aNode.attributeValue("FolderType");
        }
        // Parts are read only when that folder's FolderType is exactly 1025; otherwise SMT0870 is
        // reported, the part list stays empty and material codes stay null downstream.
        if (null != aNode && !StringUtils.isEmpty(folderTypeAttriValue) && Objects.equals(folderTypeAttriValue, "1025")) {
            List<Element> tmpList = aNode.elements();
            // Only children carrying a UserText attribute count as parts: OID becomes the key
            // matched later, ObjectName the material code and UserText the name.
            List<Element> aNodeList = tmpList.stream().filter(x -> null != x.attribute("UserText")).collect(Collectors.toList());
            if (null != aNodeList && aNodeList.size() > 0) {
                for (Element e : aNodeList) {
                    PartDsDto partDsDto = new PartDsDto();
                    partDsDto.setOid(e.attributeValue("OID"));
                    partDsDto.setMtrlCode(e.attributeValue("ObjectName"));
                    partDsDto.setMtrlName(e.attributeValue("UserText"));

                    partDsDtoList.add(partDsDto);
                }
            } else {
                String errMsg = messageHelper.getAsFormat("smt.msg.0870");
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0870");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
            }
        } else {
            String errMsg = messageHelper.getAsFormat("smt.msg.0870");
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0870");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
        }

        // 获取CAD数据
        List<CadDsDto> cadDsDtoList = new ArrayList<>();
        doWithCcComponentPlacement(topNode, partDsDtoList, cadDsDtoList, errorMsgList);

        // 获取FED数据
        List<FedDsDto> fedDsDtoList = new ArrayList<>();
        // Needs deviceDsDtoList already filled, since each pickup link takes its device code and
        // tab count from the device whose OID equals its spStation.
        doWithCcPickupLink(cTabCn, topNode, deviceDsDtoList, partDsDtoList, fedDsDtoList, errorMsgList);

        // 获取元件外形数据
        List<ShapeDsDto> shapeDsDtoList = new ArrayList<>();
        doWithCcComponentShape(topNode, shapeDsDtoList);


        List<ComDsDto> comDsDtoList = new ArrayList<>();
        doWithCcComponent(topNode, comDsDtoList);


        List<PanelDsDto> panelDsDtoList = new ArrayList<>();
        doWithCcPanelNameCol(topNode, panelDsDtoList);

        Integer aBoardCn = 1;
        String isSinglePro = StringUtils.trimToEmpty(getProPrmIsSinglePro());
        if (StringUtils.equalsIgnoreCase(isSinglePro, "Y") && null != panelDsDtoList && panelDsDtoList.size() > 0) {
            PanelDsDto maxIcountPanelDsDto = panelDsDtoList.stream().max(Comparator.comparing(PanelDsDto::getIcount)).get();
            aBoardCn = maxIcountPanelDsDto.getIcount();
        }

        if (aBoardCn == 0) {
            aBoardCn = 1;
        }

        // Joins everything collected above; pairs whose device is missing from the configured
        // device table become SMT0836 errors instead of result rows.
        iteratorCadDsDto(fedDsDtoList, cadDsDtoList, comDsDtoList, shapeDsDtoList, errorMsgList,
                resultFormList);


        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);
        return result;
    }


    /**
     * Builds device entries from the last top-level Folder whose FolderType is 1015: its first
     * child is descended until a level whose first element has an OID, and each element on that
     * level becomes one device.
     */
    private void doWithSecondNode(int cTabCn, Element topNode, List<DeviceDsDto> deviceDsDtoList) {

        List<Element> subOfTopNodeList = topNode.elements();
        Element node = null;
        // Walking backwards from the last child makes the last matching Folder win.
        for (int i = subOfTopNodeList.size() - 1; i >= 0; i--) {
            node = subOfTopNodeList.get(i);
            debug("current element:[{}]", node.asXML());

            Attribute attribute = node.attribute("FolderType");
            if (StringUtils.equalsIgnoreCase(node.getName(), "Folder") && StringUtils.equalsIgnoreCase(attribute.getValue(), "1015")) {

                break;
            }
        }

        List<Element> subElementList = node.elements();
        if (null != subElementList && subElementList.size() > 0) {
            // Only the first child is followed; any sibling groups after it are not read.
            Element aNode = subElementList.get(0);
            List<Element> aNodeList = aNode.elements();
            aNodeList = getNodeAttributesWithOid(aNodeList);

            if (null != aNodeList && aNodeList.size() > 0) {
                for (Element currentNode : aNodeList) {
                    // ObjectName is the device code as written in the program, before translation
                    // through the device_map setting.
                    String proDevCode = currentNode.attribute("ObjectName").getValue();

                    // The device_map setting string is split into a lookup map that getTabCn uses
                    // together with cTabCn to translate proDevCode.
                    Map<String, String> splitDeviceMap = SmtPgmAnalysisUtil.splitDeviceMap(getProPrmDeviceMap());

                    // Element [0] is the device code and [1] the tab count.
                    String[] refResult = SiemensCommonMethod.getTabCn(cTabCn, splitDeviceMap, proDevCode);
                    DeviceDsDto deviceDsDto = new DeviceDsDto();
                    deviceDsDto.setOid(currentNode.attributeValue("OID"));
                    deviceDsDto.setDevCode(refResult[0]);
                    // A tab count that cannot be parsed becomes 0 through the BigDecimal default.
                    deviceDsDto.setTabCn(SmtPgmAnalysisUtil.strToBigDecimal(refResult[1], BigDecimal.ZERO).intValue());
                    deviceDsDtoList.add(deviceDsDto);
                }
            }
        }
    }

    /**
     * Descends through first children until it reaches a list whose first element has a non-empty
     * OID, and returns that whole list. Each call checks two levels, the first element and then
     * that element's children, and recurses one level lower if neither has an OID. Example:
     * Group(no OID) > Line(no OID) > Station(OID) returns the Station siblings on the second call.
     * An empty or null list is returned unchanged, ending the recursion.
     */
    private List<Element> getNodeAttributesWithOid(List<Element> aNodeList) {
        if (null != aNodeList && aNodeList.size() > 0) {
            Element aNode = aNodeList.get(0);
            Attribute attribute = aNode.attribute("OID");
            String value = attribute.getValue();
            if (!StringUtils.isEmpty(value)) {
                return aNodeList;
            }

            aNodeList = aNode.elements();
            if (null != aNodeList && aNodeList.size() > 0) {
                Attribute attribute2 = aNodeList.get(0).attribute("OID");
                if (!StringUtils.isEmpty(attribute2.getValue())) {
                    return aNodeList;
                }
            }

            return getNodeAttributesWithOid(aNodeList);
        }

        return aNodeList;
    }


    /**
     * Turns each top-level CComponentPlacement into a placement entry; SMT0849 is reported when
     * there are none.
     */
    private void doWithCcComponentPlacement(Element topNode, List<PartDsDto> partDsDtoList,
                                            List<CadDsDto> cadDsDtoList, List<DataRow> errorMsgList) {

        List<Element> tmpList = topNode.elements();
        List<Element> aNodeList = tmpList.stream().filter(x ->
                StringUtils.equalsIgnoreCase(x.getName(), "CComponentPlacement")).collect(Collectors.toList());
        if (null != aNodeList && aNodeList.size() > 0) {

            for (Element e : aNodeList) {
                CadDsDto cadDsDto = new CadDsDto();
                cadDsDto.setOid(e.attributeValue("OID"));
                cadDsDto.setPointLoc(e.attributeValue("bstrRefDesignator"));
                // Missing or unparsable offsets and angles become 0.
                BigDecimal xPoint = SmtPgmAnalysisUtil.strToBigDecimal(e.attributeValue("dOffsetX"), BigDecimal.ZERO);
                cadDsDto.setxPoint(xPoint);

                BigDecimal yPoint = SmtPgmAnalysisUtil.strToBigDecimal(e.attributeValue("dOffsetY"), BigDecimal.ZERO);
                cadDsDto.setyPoint(yPoint);

                BigDecimal rPointTemp = SmtPgmAnalysisUtil.strToBigDecimal(e.attributeValue("dAngle"), BigDecimal.ZERO);
                // dAngle is multiplied by 180/π, converting radians to degrees, then truncated
                // toward zero at four decimals: 1.5707963 gives 89.9999985, stored as 89.9999
                // rather than 90.0000.
                BigDecimal rPoint = NumberUtils.multiply(rPointTemp, new BigDecimal("57.2957795130826")).setScale(4, RoundingMode.DOWN);
                cadDsDto.setrPoint(rPoint);

                String spComponentRef = e.attributeValue("spComponentRef");
                cadDsDto.setCid(spComponentRef);
                // spComponentRef is matched against part OIDs ignoring case; with no match the
                // material code stays null.
                Optional<PartDsDto> findAny = partDsDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getOid(), spComponentRef)).findAny();
                String mtrlCode = null;

                if (findAny.isPresent()) {
                    mtrlCode = findAny.get().getMtrlCode();
                }

                cadDsDto.setMtrlCode(mtrlCode);

                String bOmit = e.attributeValue("bOmit");

                // Only the value 1 marks the placement as skipped; a missing bOmit gives n.
                cadDsDto.setIsSkip(StringUtils.equalsIgnoreCase(bOmit, "1") ? "y" : "n");

                cadDsDtoList.add(cadDsDto);
            }
        } else {
            String errMsg = messageHelper.getAsFormat("smt.msg.0849");
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0849");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
        }
    }


    /**
     * Turns each top-level CPickupLink into a feeder entry with device code, position code and
     * material code; SMT0850 is reported when there are none.
     */
    private void doWithCcPickupLink(int cTabCn, Element topNode, List<DeviceDsDto> deviceDsDtoList,
                                    List<PartDsDto> partDsDtoList, List<FedDsDto> fedDsDtoList, List<DataRow> errorMsgList) {

        List<Element> tmpList = topNode.elements();
        List<Element> aNodeList = tmpList.stream().filter(x ->
                StringUtils.equalsIgnoreCase(x.getName(), "CPickupLink")).collect(Collectors.toList());

        if (null != aNodeList && aNodeList.size() > 0) {

            for (Element e : aNodeList) {
                // Without a matching device the code stays empty and the tab count falls back to
                // cTabCn; iteratorCadDsDto then reports SMT0836 for it unless the device table
                // lists an empty dev_code.
                String aDevCode = "";
                int aTabCn = cTabCn;

                Optional<DeviceDsDto> findAny = deviceDsDtoList.stream().filter(x ->
                        Objects.equals(x.getOid(), e.attributeValue("spStation"))).findAny();
                if (findAny.isPresent()) {
                    DeviceDsDto deviceDsDto = findAny.get();
                    aDevCode = deviceDsDto.getDevCode();
                    aTabCn = deviceDsDto.getTabCn();
                }

                String aPosCode = null;
                String lTower = e.attributeValue("lTower");
                // Tower "0" builds the position from nLocation, lTrack and the adjusted lReserve
                // number. Every other tower builds it from nLocation, "T" plus the tower value,
                // and lLevel.
                if (StringUtils.equalsIgnoreCase(lTower, "0")) {
                    String aStr = e.attributeValue("lReserve");
                    Integer aStrInt = null;

                    if (CoreUtils.isInteger(aStr)) {
                        aStrInt = Integer.parseInt(aStr);
                    }

                    // Testing the raw string ensures aStrInt was parsed before the increment, so
                    // 0, 1 and 2 become 1, 2 and 3, and any other value, including null or a
                    // non-number, becomes 0. Example: lReserve 2 ends the position code with -3.
                    if (Objects.equals(aStr, "0") || Objects.equals(aStr, "1") || Objects.equals(aStr, "2")) {
                        aStrInt++;
                    } else {
                        aStrInt = 0;
                    }

                    String nLocation = e.attributeValue("nLocation");
                    String lTrack = e.attributeValue("lTrack");
                    aPosCode = SiemensCommonMethod.getPosCodeL4(nLocation, aTabCn) + "-" + SiemensCommonMethod.autoCmp(lTrack, 0) + "-" + aStrInt;
                } else {
                    String nLocation = e.attributeValue("nLocation");
                    String lLevel = e.attributeValue("lLevel");
                    aPosCode = SiemensCommonMethod.getPosCodeL4(nLocation, aTabCn) + "-T" + lTower + "-" + SiemensCommonMethod.autoCmp(lLevel, 1);
                }

                String aCid = e.attributeValue("spComponentRef");
                FedDsDto fedDsDto = new FedDsDto();
                fedDsDto.setOid(e.attributeValue("OID"));
                fedDsDto.setSid(e.attributeValue("spStation"));
                fedDsDto.setTower(lTower);
                fedDsDto.setPosCode(aPosCode);
                fedDsDto.setCid(aCid);
                fedDsDto.setDevCode(aDevCode);

                // A pickup link whose component matches no part keeps a null material code.
                Optional<PartDsDto> findAny2 = partDsDtoList.stream().filter(x ->
                        StringUtils.equalsIgnoreCase(x.getOid(), aCid)).findAny();
                if (findAny2.isPresent()) {
                    fedDsDto.setMtrlCode(findAny2.get().getMtrlCode());
                }

                fedDsDtoList.add(fedDsDto);
            }
        } else {
            String errMsg = messageHelper.getAsFormat("smt.msg.0850");
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0850");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
        }
    }


    /**
     * Collects each top-level CComponentShape's OID and spDefaultFeederType code; unlike parts and
     * placements, no error is raised when none exist.
     */
    private void doWithCcComponentShape(Element topNode, List<ShapeDsDto> shapeDsDtoList) {
        List<Element> elements = topNode.elements();
        List<Element> aNodeList = elements.stream().filter(x ->
                StringUtils.equalsIgnoreCase(x.getName(), "CComponentShape")).collect(Collectors.toList());

        if (null != aNodeList && aNodeList.size() > 0) {

            for (Element e : aNodeList) {
                ShapeDsDto shapeDsDto = new ShapeDsDto();
                shapeDsDto.setOid(e.attributeValue("OID"));
                shapeDsDto.setFedDesc(e.attributeValue("spDefaultFeederType"));
                shapeDsDtoList.add(shapeDsDto);
            }
        }
    }


    /**
     * Collects each top-level CComponent's OID with its spComponentShapeRef, the link
     * iteratorCadDsDto follows from a placement's component to a feeder type code; none found
     * raises no error.
     */
    private void doWithCcComponent(Element topNode, List<ComDsDto> comDsDtoList) {
        List<Element> elements = topNode.elements();
        List<Element> aNodeList = elements.stream().filter(x ->
                StringUtils.equalsIgnoreCase(x.getName(), "CComponent")).collect(Collectors.toList());

        if (null != aNodeList && aNodeList.size() > 0) {
            for (Element e : aNodeList) {
                ComDsDto comDsDto = new ComDsDto();
                comDsDto.setOid(e.attributeValue("OID"));
                comDsDto.setCsrd(e.attributeValue("spComponentShapeRef"));
                comDsDtoList.add(comDsDto);
            }
        }
    }

    /**
     * Counts CPanelNameCol elements per Lvl value, one entry per distinct value compared ignoring
     * case. Example: Lvl values A, a and B give two entries, A with count 2 and B with count 1.
     * Elements without Lvl are grouped under a null key.
     */
    private void doWithCcPanelNameCol(Element topNode, List<PanelDsDto> panelDsDtoList) {

        List<Element> tmpList = topNode.elements();

        List<Element> aNodeList = tmpList.stream().filter(x ->
                StringUtils.equalsIgnoreCase(x.getName(), "CPanelNameCol")).collect(Collectors.toList());
        for (Element e : aNodeList) {
            String aOid = e.attributeValue("Lvl");
            Optional<PanelDsDto> findAny = panelDsDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getOid(), aOid)).findAny();
            if (findAny.isPresent()) {
                PanelDsDto panelDsDto = findAny.get();
                panelDsDto.setIcount(panelDsDto.getIcount() + 1);
            } else {
                PanelDsDto panelDsDto = new PanelDsDto();
                panelDsDto.setOid(aOid);
                panelDsDto.setIcount(1);
                panelDsDtoList.add(panelDsDto);
            }
        }
    }


    /**
     * For each placement it takes every pickup link with the same component reference, so a
     * placement yields one row per such link and none when no link matches.
     */
    private void iteratorCadDsDto(List<FedDsDto> fedDsDtoList, List<CadDsDto> cadDsDtoList,
                                  List<ComDsDto> comDsDtoList, List<ShapeDsDto> shapeDsDtoList, List<DataRow> errorMsgList, List<DataRow> resultFormList) {

        DataTable tableFileInfoList = getPlDevTable();
        // Device codes listed in the device table; a pickup link whose device code is absent gets
        // an SMT0836 error naming that code and no row.
        Set<String> dsDevRowDevCodeSet = tableFileInfoList.stream().map(x -> x.getString("dev_code")).collect(Collectors.toSet());

        String mtrlPrefix = getProPrmMtrlPrefix();

        String mtrlSplitter = getProPrmMtrlSplitter();

        for (CadDsDto cadDsDto : cadDsDtoList) {

            List<FedDsDto> subFedDsDtoList = fedDsDtoList.stream()
                    .filter(x -> Objects.equals(x.getCid(), cadDsDto.getCid())).collect(Collectors.toList());

            for (FedDsDto subFedDsDto : subFedDsDtoList) {

                if (!dsDevRowDevCodeSet.contains(subFedDsDto.getDevCode())) {
                    String errMsg = messageHelper.getAsFormat("smt.msg.0836", subFedDsDto.getDevCode());
                    DataRow errRow = DataRowImpl.create();
                    errRow.setObject("msg_code", "SMT0836");
                    errRow.setObject("msg", errMsg);
                    errorMsgList.add(errRow);

                    // The error is added once per placement and link pair, so one missing device
                    // can be reported many times.
                    continue;
                }

                String aFedDesc = null;

                // Feeder description path: the placement's component reference to a CComponent
                // OID, its shape reference to a CComponentShape OID, then that shape's feeder type
                // code, each step ignoring case.
                Optional<ComDsDto> comDsDtofindAny = comDsDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getOid(), cadDsDto.getCid())).findAny();
                if (comDsDtofindAny.isPresent()) {
                    ComDsDto comDsDto = comDsDtofindAny.get();
                    Optional<ShapeDsDto> shapeDsDtoFindAny = shapeDsDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getOid(), comDsDto.getCsrd())).findAny();

                    if (shapeDsDtoFindAny.isPresent()) {
                        ShapeDsDto shapeDsDto = shapeDsDtoFindAny.get();
                        String aStr = shapeDsDto.getFedDesc();
                        // Listed codes map to fixed labels; a found shape with any other code
                        // leaves aFedDesc null, while a missing component or shape gives an empty
                        // string.
                        if (StringUtils.equalsIgnoreCase(aStr, "172")) {
                            aFedDesc = "12mm S";
                        }
                        if (StringUtils.equalsIgnoreCase(aStr, "173")) {
                            aFedDesc = "16mm S";
                        }
                        if (StringUtils.equalsIgnoreCase(aStr, "174")) {
                            aFedDesc = "24mm S";
                        }
                        if (StringUtils.equalsIgnoreCase(aStr, "394")) {
                            aFedDesc = "3 x 8mm SL";
                        }
                        if (StringUtils.equalsIgnoreCase(aStr, "380")) {
                            aFedDesc = "32MMS";
                        }
                        if (StringUtils.equalsIgnoreCase(aStr, "181")) {
                            aFedDesc = "44mm S";
                        }

                    } else {
                        aFedDesc = "";
                    }
                } else {
                    aFedDesc = "";
                }

                DataRow resultForm = DataRowImpl.create();
                resultForm.setObject("dev_code", subFedDsDto.getDevCode());
                // The placement's material code passes through getMtrlCode with the mtrl_splitter
                // setting and gets the mtrl_prefix setting in front; verb_code below keeps the
                // code unchanged.
                resultForm.setObject("mtrl_code", mtrlPrefix + SiemensCommonMethod.getMtrlCode(mtrlSplitter, cadDsDto.getMtrlCode()));
                resultForm.setObject("dosage", BigDecimal.ONE);
                resultForm.setObject("pos_code", subFedDsDto.getPosCode());
                // sub_code is the first character of the trimmed position code; a null position
                // gives an empty string.
                resultForm.setObject("sub_code", StringUtils.substring(StringUtils.trimToEmpty(subFedDsDto.getPosCode()), 0, 1));
                resultForm.setObject("is_skip", cadDsDto.getIsSkip());
                resultForm.setObject("point_loc", cadDsDto.getPointLoc());
                resultForm.setObject("x_point", cadDsDto.getxPoint());
                resultForm.setObject("y_point", cadDsDto.getyPoint());
                resultForm.setObject("r_point", cadDsDto.getrPoint());
                resultForm.setObject("fed_desc", aFedDesc);
                resultForm.setObject("verb_code", cadDsDto.getMtrlCode());
                // dosage and board_code are fixed at 1 for every row.
                resultForm.setObject("board_code", "1");

                resultFormList.add(resultForm);
            }

        }
    }


    /**
     * Reads the pro_prm settings row from the current device row; each setting getter below calls
     * this afresh.
     */
    private DataRow getProPrm() {
        DataRow proPrm = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        return proPrm;
    }

    private int getProPrmSubCount() {
        DataRow proPrm = getProPrm();
        // Missing or empty sub_count gives 0.
        return proPrm.existsAndNotEmpty("sub_count") ? proPrm.getInt("sub_count") : 0;
    }

    /**
     * This and the other string setting getters return an empty string when the key is missing or
     * empty.
     */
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
        // An empty prefix leaves material codes unprefixed in the result rows.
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

    /**
     * Skips the logger call when debug logging is off.
     */
    private void debug(String message, Object... params) {
        if (logger.isDebugEnabled()) {
            logger.debug(message, params);
        }
    }
}
