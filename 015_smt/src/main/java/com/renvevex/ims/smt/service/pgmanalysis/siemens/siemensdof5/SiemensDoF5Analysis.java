/*
 * Turns a Siemens DOF5 XML placement program into result rows, one per feeder, placement and board
 * copy, plus error rows for missing sections or unknown devices. parseAtt reads the attachment
 * bytes into a dom4j document and fills separate DTO lists from it. Devices come from a Folder
 * node, parts from Folder nodes, placements from CPlacementLink and CComponentPlacement, feeders
 * from CPickupLink, and shapes, components and panels from their own top-level nodes. The lists
 * are then joined by OID reference strings compared ignoring case. The order of the passes matters
 * because later passes look up entries that earlier passes filled, and every pass reads settings
 * from the current line device's pro_prm row.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens.siemensdof5;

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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析西门子DOF5程式
 */
public class SiemensDoF5Analysis extends AbstractPgmAnalysis {

    /**
     * Logger behind the debug helper; every debug line goes through debug, so message formatting
     * is skipped unless debug logging is on.
     */
    private Logger logger = LoggerFactory.getLogger(SiemensDoF5Analysis.class);

    /**
     * Taken from the bean context in the constructor; it turns message keys such as smt.msg.0871
     * into the text placed in each error row's msg column.
     */
    private MessageHelper messageHelper;


    public SiemensDoF5Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * Runs the whole conversion for one attachment row and returns both the error rows and the
     * result rows, so a parse with errors can still yield output. Devices must be read before
     * pickup links, because feeders find their device code by OID. Parts must be read before
     * placements, because placements take their material code from them. Tower devices must be
     * gathered before feeder positions are finished. Reading the XML, or looking up a charset
     * name, may throw; nothing here catches it.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();
        // The encode_code setting picks the charset for the XML bytes; when it is absent or empty,
        // UTF-8 is used.
        String encodeCode = this.getEncodeCode();
        Charset charset;
        if (StringUtils.isNotEmpty(encodeCode)) {
            charset = Charset.forName(encodeCode);
        } else {
            charset = StandardCharsets.UTF_8;
        }

        // Holds whether the device folder was found; when it is false, only error SMT0871 is added
        // and parsing goes on with an empty device list.
        boolean flg;

        // Gets the codes of devices that have at least one tower pickup.
        // iteratorToDoWithCcPickupLink fills it and iteratorFedDsDto reads it.
        List<String> aList = new ArrayList<>();

        List<DataRow> errorMsgList = new ArrayList<>();
        // 结果表单
        List<DataRow> resultFormList = new ArrayList<>();
        // 设备信息
        List<DeviceDsDto> deviceDsDtoList = new ArrayList<>();
        //总站数
        int cTabCn = this.getProPrmSubCount();


        Document document = SmtPgmAnalysisUtil.readFile2Document(attRow.getBytes("att_data"), charset);

        Element topNode = document.getRootElement();

        //将Folder下的节点收集到deviceDsDtoList,在Cm获取FolderType为1015,然后获取其下的Aa节点 后续使用
        flg = iteratorToDoWithFolder(deviceDsDtoList, topNode);

        // A missing device folder is reported but does not stop the parse; feeders then get an
        // empty device code and are later rejected with SMT0851.
        if (!flg) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0871");
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0871");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
        }

        //=====================处理CPlacementLink节点收集到cadList,包含oid,subcode,locid即CCcomponentPlacement的oid=============================
        // 获取原件墨号及名称添加到list中
        List<PartDsDto> partDsDtoList = new ArrayList<>();
        iteratorToDoWithFolderToAddPartDsDto(partDsDtoList, topNode, errorMsgList);

        // 收集到cadlist 包括oid subcode locid
        List<CadDsDto> cadDsDtoList = new ArrayList<>();
        iteratorToDoWithCplacementLinkToAddOrUpdateCadDsDto(partDsDtoList, cadDsDtoList, topNode, errorMsgList);

        //=====================处理CCpickupLink节点收集到fedList ,将aList和fedDsDtoList遍历比对处理posCode================================
        List<FedDsDto> fedDsDtoList = new ArrayList<>();
        // The list is cleared so that it holds only devices seen in this document's pickup links.
        aList.clear();
        iteratorToDoWithCcPickupLink(cTabCn, aList, deviceDsDtoList, fedDsDtoList, topNode, errorMsgList);

        // This second pass runs only after all pickup links are read, because a device's tower
        // pickup may come after its tray pickups in the document.
        iteratorFedDsDto(cTabCn, aList, fedDsDtoList);

        // ======================= 处理 CCComponent 、 CCCompoentShape、 CCPanelNameCol 节点 ==========
        List<ShapeDsDto> shapeDsDtoList = new ArrayList<>();
        doWithCcComponentShape(shapeDsDtoList, topNode);

        List<ComDsDto> comDsDtoList = new ArrayList<>();
        doWithCcComponent(comDsDtoList, topNode);

        List<PanelDsDto> panelDsDtoList = new ArrayList<>();
        doWithCcPanelNameCol(panelDsDtoList, topNode);

        // Number of copies of each result row; it is 1 unless single-program mode is on.
        Integer aBoardCn = 1;
        // With is_single_pro equal to Y (case ignored) and at least one panel group, the copy
        // count becomes the largest number of CPanelNameCol nodes sharing one Lvl value. For
        // example, Lvl values A, A, B give counts 2 and 1, so each row is written twice.
        if (StringUtils.equalsIgnoreCase(this.getProPrmIsSinglePro(), "Y") && null != panelDsDtoList && panelDsDtoList.size() > 0) {
            PanelDsDto maxIcountPanelDsDto = panelDsDtoList.stream().max((x, y) -> x.getIcount().compareTo(y.getIcount())).get();
            aBoardCn = maxIcountPanelDsDto.getIcount();

        }

        // Keeps at least one copy of each row, so a zero count cannot silently drop all output.
        if (aBoardCn == 0) {
            aBoardCn = 1;
        }
        iteratorCadDsDtoToAddResultForm(aBoardCn, fedDsDtoList, comDsDtoList, shapeDsDtoList, cadDsDtoList, errorMsgList, resultFormList);

        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);
        return result;
    }

    /**
     * 处理FolderType为1015的Folder节点，收集设备信息
     */
    private boolean iteratorToDoWithFolder(List<DeviceDsDto> deviceDsDtoList, Element topNode) {
        // Finds the device folder and turns the OID-bearing nodes below it into DeviceDsDto
        // entries. It returns false when there is no folder, when the folder has no child, or when
        // that child has no children.
        this.debug("method:[{}] begin", "iteratorToDoWithFolder");

        List<Element> elements = topNode.elements();

        // The loop walks the top-level children from last to first, so when several Folder nodes
        // have FolderType 1015, the last one in the document is used.
        Element targetNode = null;

        // 获取Folder节点 FolderType 为1015
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element node = elements.get(i);
            String nodeName = node.getName();
            String attValue = node.attributeValue("FolderType");
            if (StringUtils.equalsIgnoreCase(nodeName, "Folder") && StringUtils.equalsIgnoreCase(attValue, "1015")) {
                targetNode = node;
                break;
            }
        }


        if (null == targetNode) {
            return false;
        }

        // Only the folder's first child is descended into; any other children of the folder are
        // ignored.
        List<Element> elements2 = targetNode.elements();
        if (null != elements2 && elements2.size() > 0) {

            Element aNode = elements2.get(0);

            List<Element> aNodeList = aNode.elements();

            if (null != aNodeList && aNodeList.size() > 0) {

                // Steps down through nodes with an empty OID until it reaches a level whose first
                // node has an OID.
                aNodeList = this.getAaNodeList(aNodeList);

                if (null == aNodeList) {
                    return false;
                }

               // Each node in the level that was found becomes one device, including siblings
               // whose own OID is empty.
               this.iteratorAaNodeList(deviceDsDtoList, aNodeList);

                this.debug("method:[{}] complete", "iteratorToDoWithFolder");

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }


    /**
     * 多层节点递进 获取最终Aa节点 获取非空OID
     */
    private List<Element> getAaNodeList(List<Element> aNodeList) {
        // Descends by looking only at the first node of each level. If that node has a non-empty
        // OID, the whole level is returned. If its OID is empty, the method recurses into that
        // node's children. For example, Folder child [X with no OID] holding [Y with OID, Z]
        // returns [Y, Z]. When a first node without an OID has no children, the recursion reaches
        // an empty list and returns it.
        List<Element> result = aNodeList;
        // 由于层级深，采用递归 获取非空OID
        if (null != aNodeList && aNodeList.size() > 0) {
            Element aNode = aNodeList.get(0);
            String oid = aNode.attributeValue("OID");
            if (StringUtils.isEmpty(oid)) {
                aNodeList = aNode.elements();
            }

            // After the children replace the list, oid still refers to the parent node, so an
            // empty OID always leads to another recursive step on the child list.
            if (aNodeList.size() > 0 && !StringUtils.isEmpty(oid)) {

                result = aNodeList;
                return aNodeList;
            } else {
                return getAaNodeList(aNodeList);
            }
        }
        return result;
    }


    /**
     * 遍历aa节点
     */
    private void iteratorAaNodeList(List<DeviceDsDto> deviceDsDtoList, List<Element> aNodeList){
        // Each node's ObjectName is matched against the parsed device_map setting to get the line
        // device code (index 0) and its tab count (index 1).
        Integer subCount = this.getProPrmSubCount();
        Map<String, String> devInfoMap = SmtPgmAnalysisUtil.splitDeviceMap(this.getProPrmDeviceMap());

        for (Element aNode : aNodeList) {
            String proDevCode = aNode.attributeValue("ObjectName");
            // 通过ProDevCode 与 deviceMap的键匹配 获取设备代码与级数
            String[] refResult = SiemensCommonMethod.getTabCn(subCount, devInfoMap, proDevCode);
            DeviceDsDto deviceDsDto = new DeviceDsDto();
            deviceDsDto.setOid(aNode.attributeValue("OID"));
            deviceDsDto.setProDevCode(proDevCode);
            // trimToEmpty turns a missing tab count into an empty string before parsing, with zero
            // as the fallback value.
            BigDecimal refResult1 = SmtPgmAnalysisUtil.strToBigDecimal(StringUtils.trimToEmpty(refResult[1]), BigDecimal.ZERO);
            // The tab count is cut to a whole number toward zero, so "2.9" becomes 2.
            deviceDsDto.setTabCn(refResult1.setScale(0, RoundingMode.DOWN).intValue());

            deviceDsDto.setDevCode(refResult[0]);
            deviceDsDtoList.add(deviceDsDto);
        }
    }

    /**
     * Collects parts from every Folder node with FolderType 1025 found under the root. Inside
     * those folders, each element with a UserText attribute (even an empty one) gives an OID, a
     * material code from ObjectName and a name from UserText. When no such folder or element
     * exists, error SMT0870 is added and the part list stays empty, so placements get no material
     * code.
     */
    private void iteratorToDoWithFolderToAddPartDsDto(List<PartDsDto> partDsDtoList, Element topNode, List<DataRow> errorMsgList) {
        this.debug("method:[{}] begin", "iteratorToDoWithFolderToAddPartDsDto");

        List<Element> folderNodeList = new ArrayList<>();
        SmtPgmAnalysisUtil.getElementsWithRecursion(topNode
                , x -> StringUtils.equalsIgnoreCase(x.getName(), "Folder") &&
                        StringUtils.equalsIgnoreCase(x.attributeValue("FolderType"), "1025")
                , folderNodeList);
        if (null != folderNodeList && folderNodeList.size() > 0) {
            List<Element> aNodeList = new ArrayList<>();
            for (Element aNode : folderNodeList) {
                // One list gathers matches from all part folders, so parts from several folders
                // are stored together.
                SmtPgmAnalysisUtil.getElementsWithRecursion(aNode
                        , x -> null != x.attribute("UserText")
                        , aNodeList);
            }
            if (null != aNodeList && aNodeList.size() > 0) {
                for (Element e : aNodeList) {
                    PartDsDto partDsDto = new PartDsDto();
                    partDsDto.setOid(e.attributeValue("OID"));
                    partDsDto.setMtrlCode(e.attributeValue("ObjectName"));
                    partDsDto.setMtrlName(e.attributeValue("UserText"));
                    partDsDtoList.add(partDsDto);

                }

                for (Element e : aNodeList) {
                    PartDsDto partDsDto = new PartDsDto();
                    partDsDto.setOid(e.attributeValue("OID"));
                    partDsDto.setMtrlCode(e.attributeValue("ObjectName"));
                    partDsDto.setMtrlName(e.attributeValue("UserText"));
                    partDsDtoList.add(partDsDto);

                }

                this.debug("method:[{}] complete", "iteratorToDoWithFolderToAddPartDsDto");


            } else {
                String errMsg = messageHelper.getAsFormat("smt.msg.0870");
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0870");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
                return;
            }

        } else {
            String errMsg = messageHelper.getAsFormat("smt.msg.0870");
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0870");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
            return;
        }
    }

    /**
     * 遍历CPlacementLink节点，cadDsDtoList 中添加oid字段，再处理CComponentPlacement节点
     */
    private void iteratorToDoWithCplacementLinkToAddOrUpdateCadDsDto(
            List<PartDsDto> partDsDtoList
            , List<CadDsDto> cadDsDtoList
            , Element topNode
            , List<DataRow> errorMsgList) {
        this.debug("method:[{}] begin", "iteratorToDoWithCplacementLinkToAddOrUpdateCadDsDto");
        // 获取CPlacementLink 节点 oid和贴片位置属性
        List<Element> aNodeList = topNode.elements("CPlacementLink");
        // Only direct children of the root named exactly CPlacementLink are read; dom4j matches
        // element names case-sensitively here.
        if (null != aNodeList && aNodeList.size() > 0) {
            // 添加oid sublocid locid到cadDsDtoList
            for (Element aNode : aNodeList) {
                // Each link gives one CAD entry: its own OID, the panel index as subCode, and the
                // OID of the placement it points to as locid.
                CadDsDto cadDsDto = new CadDsDto();
                cadDsDto.setOid(aNode.attributeValue("OID"));
                cadDsDto.setSubCode(aNode.attributeValue("lPanelIndex"));
                cadDsDto.setLocid(aNode.attributeValue("spComponentPlacement"));
                cadDsDtoList.add(cadDsDto);
            }

            // Placement details are filled in only when links exist; with no links, the CAD list
            // stays empty and no result rows can be produced.
            iteratorCcComponentPlacementToUpdateCadDsDto(partDsDtoList, cadDsDtoList, topNode, errorMsgList);

            this.debug("method:[{}] complete", "iteratorToDoWithCplacementLinkToAddOrUpdateCadDsDto");
        } else {
            // Error SMT0849 is used both here and for missing placements, so the same code covers
            // both gaps.
            String errMsg = messageHelper.getAsFormat("smt.msg.0849");
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0849");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
        }
    }

    /**
     * 遍历CCCompoentPlacement节点 根据oid获取cadList的详细信息 和 获取part中 mtrlCode
     */
    private void iteratorCcComponentPlacementToUpdateCadDsDto(List<PartDsDto> partDsDtoList, List<CadDsDto> cadDsDtoList, Element topNode,
                                                              List<DataRow> errorMsgList) {

        // Copies the details of each placement onto every CAD entry whose locid equals that
        // placement's OID. One placement can serve several links, for example one per panel. Links
        // whose placement is filtered out or absent keep null coordinates and material code, but
        // still go on to produce rows.
        this.debug("method:[{}] begin", "iteratorCComponentPlacementToUpdateCadDsDto");

        List<Element> aNodeList = topNode.elements("CComponentPlacement");

        // Only placements whose bOmit attribute is "0" (case ignored) are kept; placements without
        // the attribute are dropped as well.
        if (null != aNodeList) {
            // 需要过滤当前节点 属性值bOmit为0
            aNodeList = aNodeList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.attributeValue("bOmit"), "0")).collect(Collectors.toList());
        }

        // Error SMT0849 is added when no placement is left after filtering.
        if (null != aNodeList && aNodeList.size() > 0) {
            for (Element aNode : aNodeList) {
                String oid = aNode.attributeValue("OID");
                List<CadDsDto> matchCadDsDtoList = cadDsDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getLocid(), oid)).collect(Collectors.toList());

                for (CadDsDto cadDsDto : matchCadDsDtoList) {
                    // 为cadDsDto 增加 用量、坐标信息 及 Mtrl_code
                    cadDsDto.setPointLoc(aNode.attributeValue("bstrRefDesignator"));
                    //x值
                    String x = aNode.attributeValue("dOffsetX");

                    // A missing or unparsable offset falls back to zero through the helper's
                    // default argument.
                    cadDsDto.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(x, BigDecimal.ZERO));
                    //y值
                    String y = aNode.attributeValue("dOffsetY");
                    cadDsDto.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(y, BigDecimal.ZERO));

                    String r = aNode.attributeValue("dAngle");
                    // The angle is multiplied by 57.2957795130826 (degrees per radian) and then
                    // cut to 4 decimals toward zero. For example, 1.5708 gives 90.00021045… and is
                    // stored as 90.0002.
                    BigDecimal rDecimal = SmtPgmAnalysisUtil.strToBigDecimal(r, BigDecimal.ZERO);
                    // rPoint 转换角度
                    rDecimal = NumberUtils.multiply(rDecimal, new BigDecimal("57.2957795130826")).setScale(4, RoundingMode.DOWN);
                    cadDsDto.setrPoint(rDecimal);
                    // The component reference becomes the CAD entry's cid, which is later used to
                    // join it to feeders and to components.
                    cadDsDto.setCid(aNode.attributeValue("spComponentRef"));
                    // The trimmed reference is used only to find the part; the cid stored above
                    // keeps any surrounding spaces.
                    String spComponentRef = StringUtils.trimToEmpty(aNode.attributeValue("spComponentRef"));

                    //  在part_list中匹配对应的partDsDto
                    Optional<PartDsDto> findAny = partDsDtoList.stream().filter(t -> StringUtils.equalsIgnoreCase(t.getOid(), spComponentRef)).findAny();
                    // When no part has that OID, mtrlCode stays unset and the result row's
                    // material code is then built from null.
                    if (findAny.isPresent()) {
                        cadDsDto.setMtrlCode(findAny.get().getMtrlCode());
                    }

                    cadDsDto.setIsSkip(StringUtils.equalsIgnoreCase(aNode.attributeValue("bOmit"), "1") ? "Y" : "N");
                }
            }
        } else {
            String errMsg = messageHelper.getAsFormat("smt.msg.0849");
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0849");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
            return;
        }

        this.debug("method:[{}] complete", "iteratorCComponentPlacementToUpdateCadDsDto");
    }


    /**
     * 遍历CCPickupLink 处理成fedList 封面站数 （贴片数）层数 (第二站需要)
     */
    private void iteratorToDoWithCcPickupLink(int cTabCn, List<String> aList, List<DeviceDsDto> deviceDsDtoList,
                                                 List<FedDsDto> fedDsDtoList, Element topNode, List<DataRow> errorMsgList) {
        this.debug("method:[{}] begin", "iteratorToDoWithCPickupLink");

        // Turns every root-level CPickupLink into a feeder entry holding station, tower, location,
        // component reference, device code, tab count and the tail of its position code. Error
        // SMT0852 is added when there are none.
        List<Element> aNodeList = topNode.elements("CPickupLink");
        if (null != aNodeList && aNodeList.size() > 0) {
            String aDevCode = null;
            for (Element aNode : aNodeList) {
                // Device code and tab count are reset for each link, so an unmatched station gets
                // an empty code and the overall station count, not the previous link's values.
                aDevCode = "";
                int aTabCn = cTabCn;
                String spStation = aNode.attributeValue("spStation");
                // The station is found by comparing spStation with device OIDs; only devices from
                // the 1015 folder can match.
                Optional<DeviceDsDto> findAny = deviceDsDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getOid(), spStation)).findAny();
                if (findAny.isPresent()) {
                    DeviceDsDto deviceDsDto = findAny.get();
                    aDevCode = deviceDsDto.getDevCode();
                    aTabCn = deviceDsDto.getTabCn();
                }
                String aPosCode = null;
                String lTower = aNode.attributeValue("lTower");
                // A tower value of "0" means a tray pickup; any other value, including a missing
                // attribute, takes the tower branch.
                if (StringUtils.equalsIgnoreCase(lTower, "0")) {
                    String aStr = aNode.attributeValue("lReserve");
                    // lReserve becomes a slot number: the values "0", "1" and "2" are raised by
                    // one, to 1, 2 and 3. Other integers are kept as they are, and a non-integer
                    // gives 0. For example, "1" gives the tail "-…-2" and "7" gives "-…-7".
                    int aStrInt = 0;
                    if (CoreUtils.isInteger(aStr)) {
                        aStrInt = Integer.parseInt(aStr);
                    }
                    if (StringUtils.equalsIgnoreCase(aStr, "0") || StringUtils.equalsIgnoreCase(aStr, "1") || StringUtils.equalsIgnoreCase(aStr, "2")) {
                        aStrInt++;
                    }

                    // lTrack is trimmed, then passed through autoCmp with argument 0 before it
                    // goes into the tail.
                    String lTrack = StringUtils.trimToEmpty(aNode.attributeValue("lTrack"));
                    lTrack = SiemensCommonMethod.autoCmp(lTrack, 0);
                    aPosCode = "-" + lTrack + "-" + aStrInt;
                } else {
                    // A device code is listed once and only when it is not empty, so feeders with
                    // an unknown station never count as part of a tower device.
                    boolean contains = aList.contains(aDevCode);
                    if (!StringUtils.isEmpty(aDevCode) && !contains) {
                        aList.add(aDevCode);
                    }
                    aNode.attributeValue("lReserve");
                    String lLevel = StringUtils.trimToEmpty(aNode.attributeValue("lLevel"));
                    // Tower pickups get the tail "-T" + tower + "-" + autoCmp(level, 1); for
                    // example, tower "2" gives "-T2-" followed by the formatted level.
                    aPosCode = "-T" + lTower + "-" + SiemensCommonMethod.autoCmp(lLevel, 1);
                }

                FedDsDto fedDsDto = new FedDsDto();
                fedDsDto.setOid(aNode.attributeValue("OID"));
                fedDsDto.setSid(aNode.attributeValue("spStation"));
                fedDsDto.setTower(aNode.attributeValue("lTower"));
                fedDsDto.setSubid(aNode.attributeValue("nLocation"));
                fedDsDto.setTabCn(aTabCn);
                fedDsDto.setPosCode(aPosCode);
                fedDsDto.setCid(aNode.attributeValue("spComponentRef"));

                fedDsDto.setDevCode(aDevCode);

                fedDsDtoList.add(fedDsDto);
            }
            this.debug("method:[{}] complete", "iteratorToDoWithCPickupLink");
        } else {
            String errMsg = messageHelper.getAsFormat("smt.msg.0852");
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0852");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
        }
    }


    /**
     * 遍历aList &  fedDsDtoList 拼接posCode
     */
    private void iteratorFedDsDto(int cTabCn, List<String> aList, List<FedDsDto> fedDsDtoList) {

        this.debug("method:[{}] begin", "iteratorFedDsDto");

        // Puts a prefix in front of each feeder's position tail. A feeder counts as a tray (isTray
        // 1) only when it is a tray pickup on a device that also has tower pickups. Otherwise
        // isTray is 0.
        for (FedDsDto fedDsDto : fedDsDtoList) {
            int isTray = 0;
            Optional<String> findAny = aList.stream().filter(x -> StringUtils.equalsIgnoreCase(x, fedDsDto.getDevCode())).findAny();
            if (findAny.isPresent() && StringUtils.equalsIgnoreCase(fedDsDto.getTower(), "0")) {
                isTray = 1;
            } else {
                isTray = 0;
            }

            // The prefix comes from the tray flag, the feeder's nLocation and the overall station
            // count cTabCn; the per-device tab count is not used here.
            String posCode = SiemensCommonMethod.getPosCode(isTray, fedDsDto.getSubid(), cTabCn);
            // Its first character later becomes the result row's sub_code, so the prefix format
            // decides the sub_code values.
            fedDsDto.setPosCode(posCode + fedDsDto.getPosCode());
        }

        this.debug("method:[{}] complete", "iteratorFedDsDto");
    }

    /**
     * 处理CCCompoentShape
     */
    private void doWithCcComponentShape(List<ShapeDsDto> shapeDsDtoList, Element topNode) {

        this.debug("method:[{}] begin", "toWithCComponentShape");
        // Maps each shape OID to its default feeder type code, which is read later when building
        // the feeder description.
        List<Element> elements = topNode.elements("CComponentShape");
        if (null != elements && elements.size() > 0) {
            for (Element aNode : elements) {
                ShapeDsDto shapeDsDto = new ShapeDsDto();
                shapeDsDto.setOid(aNode.attributeValue("OID"));
                shapeDsDto.setFedDesc(aNode.attributeValue("spDefaultFeederType"));

                shapeDsDtoList.add(shapeDsDto);
            }
        }

        this.debug("method:[{}] complete", "toWithCComponentShape");

    }

    /**
     * 收集包含OID  CSRD 属性
     */
    private void doWithCcComponent(List<ComDsDto> comDsDtoList, Element topNode) {
        this.debug("method:[{}] begin", "doWithCComponent");
        // Maps each component OID to its shape reference; result rows use it to go from a
        // placement's component to its shape.
        List<Element> aNodeList = topNode.elements("CComponent");
        if (null != aNodeList && aNodeList.size() > 0) {
            for (Element aNode : aNodeList) {
                ComDsDto comDsDto = new ComDsDto();
                comDsDto.setOid(aNode.attributeValue("OID"));
                comDsDto.setCsrd(aNode.attributeValue("spComponentShapeRef"));

                comDsDtoList.add(comDsDto);

            }
        }

        this.debug("method:[{}] complete", "doWithCComponent");

    }


    /**
     * 处理CCPanleNameCol
     */
    private void doWithCcPanelNameCol(List<PanelDsDto> panelDsDtoList, Element topNode) {
        this.debug("method:[{}] begin", "doWithCPanelNameCol");

        // Counts CPanelNameCol nodes per Lvl value. The Lvl value is stored in the DTO's oid field
        // and the count in icount, starting at 1 for each new value.
        List<Element> aNodeList = topNode.elements("CPanelNameCol");
        for (Element aNode : aNodeList) {
            String aOid = aNode.attributeValue("Lvl");

            // A linear search per node keeps the counts in first-seen order, so each node costs a
            // scan of all groups seen so far.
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

        this.debug("method:[{}] complete", "doWithCPanelNameCol");
    }


    /**
     * 遍历cadDsDtoList 拼接ResultFormList
     */
    private void iteratorCadDsDtoToAddResultForm(int aBoardCn, List<FedDsDto> fedDsDtoList
            , List<ComDsDto> comDsDtoList, List<ShapeDsDto> shapeDsDtoList, List<CadDsDto> cadDsDtoList
            , List<DataRow> errorMsgList, List<DataRow> resultFormList) {
        this.debug("method:[{}] begin", "iteratorCadDsDtoToAddResultForm");
        // Builds the output rows. For each CAD entry, every feeder with the same component
        // reference gives aBoardCn identical rows. Feeders whose device is not in the line's
        // device table are reported with SMT0851 and skipped. CAD entries with no matching feeder
        // give no rows and no error.
        DataTable tableFileInfoList = this.getPlDevTable();
        // Device codes allowed on this production line; a feeder's device code must be in this set
        // for any of its rows to be written.
        Set<String> devCodeSet = tableFileInfoList.stream().map(x -> x.getString("dev_code")).collect(Collectors.toSet());
            for (CadDsDto cadDsDto : cadDsDtoList) {
                // 获取fedDsDtoList 当前CCPickLink的CCCompoentPlacmente的CCComponentRef相同的数据
                List<FedDsDto> subFedDsDtoList = fedDsDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getCid(), cadDsDto.getCid())).collect(Collectors.toList());

                for (FedDsDto subFedDsDto : subFedDsDtoList) {
                  // The error names both the feeder's device code and the line's pl_code, and
                  // continue moves on to the next feeder of the same CAD entry.
                  if(!devCodeSet.contains(subFedDsDto.getDevCode())){
                      String errMsg = messageHelper.getAsFormat("smt.msg.0851", subFedDsDto.getDevCode(), this.getBaseDataRow().getString("pl_code"));
                      DataRow errRow = DataRowImpl.create();
                      errRow.setObject("msg_code", "SMT0851");
                      errRow.setObject("msg", errMsg);
                      errorMsgList.add(errRow);
                      continue;
                  }

                    // Feeder description lookup: the placement's component leads to its shape, and
                    // the shape's feeder type code is mapped to a description.
                    Optional<ComDsDto> findAny = comDsDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getOid(), cadDsDto.getCid())).findAny();


                    String aStr = null;
                    String aFedDesc = null;
                    if (findAny.isPresent()) {
                        ComDsDto comDsDto = findAny.get();

                        Optional<ShapeDsDto> findAny2 = shapeDsDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getOid(), comDsDto.getCsrd())).findAny();

                        if (findAny2.isPresent()) {
                            ShapeDsDto shapeDsDto = findAny2.get();

                            aStr = shapeDsDto.getFedDesc();

                            // Only the six codes checked below get a description. When the shape
                            // is found but its code is none of them, aFedDesc stays null, not an
                            // empty string.
                            if (StringUtils.equalsIgnoreCase(aStr, "172")) {
                                aFedDesc = "12mm S";
                            }
                            if (StringUtils.equalsIgnoreCase(aStr, "394")) {
                                aFedDesc = "3 x 8mm SL";
                            }
                            if (StringUtils.equalsIgnoreCase(aStr, "173")) {
                                aFedDesc = "16mm S";
                            }
                            if (StringUtils.equalsIgnoreCase(aStr, "380")) {
                                aFedDesc = "32MMS";
                            }

                            if (StringUtils.equalsIgnoreCase(aStr, "174")) {
                                aFedDesc = "24mm S";
                            }

                            if (StringUtils.equalsIgnoreCase(aStr, "181")) {
                                aFedDesc = "44mm S";
                            }
                        } else {
                            // An empty description is used when the component's shape reference
                            // matches no shape.
                            aFedDesc = "";
                        }
                    } else {
                        // An empty description is used when the placement's component is not among
                        // the CComponent nodes.
                        aFedDesc = "";
                    }

                    String mtrlSplit = this.getProPrmMtrlSplitter();
                    String mtrlPrefix = this.getProPrmMtrlPrefix();
                    // Rows are copied aBoardCn times with identical content; for example, 2
                    // feeders and a count of 3 give 6 rows for one placement.
                    for (int i = 0; i < aBoardCn; i++) {
                        DataRow resultForm = DataRowImpl.create();
                        resultForm.setObject("dev_code", subFedDsDto.getDevCode());
                        // mtrl_code is mtrl_prefix followed by the part code after getMtrlCode
                        // applies mtrl_splitter, while verb_code keeps the unchanged part code.
                        String tmp = SiemensCommonMethod.getMtrlCode(mtrlSplit, cadDsDto.getMtrlCode());
                        resultForm.setObject("mtrl_code", mtrlPrefix + tmp);
                        resultForm.setObject("pos_code", subFedDsDto.getPosCode());
                        // sub_code is the first character of the trimmed position code, or an
                        // empty string when the position code is empty.
                        resultForm.setObject("sub_code", StringUtils.left(StringUtils.trimToEmpty(subFedDsDto.getPosCode()), 1));
                        resultForm.setObject("is_skip", cadDsDto.getIsSkip());
                        resultForm.setObject("point_loc", cadDsDto.getPointLoc());
                        // Dosage is 1 when the placement has a reference designator and 0
                        // otherwise, so links without a placement count as zero use.
                        resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);
                        resultForm.setObject("x_point", cadDsDto.getxPoint());
                        resultForm.setObject("y_point", cadDsDto.getyPoint());
                        resultForm.setObject("r_point", cadDsDto.getrPoint());
                        resultForm.setObject("fed_desc", aFedDesc);
                        resultForm.setObject("verb_code", cadDsDto.getMtrlCode());
                        // board_code is the constant "1" for every row, whatever the copy index or
                        // panel.
                        resultForm.setObject("board_code", "1");

                        resultFormList.add(resultForm);
                    }

                }
            }


        this.debug("method:[{}] complete", "iteratorCadDsDtoToAddResultForm");
    }

    /**
     * 递归查找符合名称条件的元素
     *
     * @param aNode          当前遍历的节点
     * @param targetNodeName 目标节点名称
     * @param elementList    返回集
     */
    private void recursionElement(Element aNode, String targetNodeName, List<Element> elementList) {
        // Walks the tree depth-first in pre-order and adds each node whose name matches ignoring
        // case, so results come out in document order and a node is listed before its descendants.
        this.debug("method:[{}] begin", "recursionElement");

        this.debug("current node:[{}],targetNode:[{}]", aNode.getName(), targetNodeName);
        if (StringUtils.equalsIgnoreCase(aNode.getName(), targetNodeName)) {
            elementList.add(aNode);
        }

        List<Element> elements = aNode.elements();
        if (null != elements && elements.size() > 0) {

            for (Element e : elements) {

                this.recursionElement(e, targetNodeName, elementList);
            }
        }

        this.debug("method:[{}] begin", "recursionElement");


    }


    /**
     * Every setting getter reads the pro_prm row of the current line device again on each call.
     */
    private DataRow getProPrm() {
        DataRow proPrm = this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        return proPrm;
    }

    /**
     * Each getter below returns its default (0 or an empty string) when the key is missing or
     * empty, so callers never see a null setting.
     */
    private int getProPrmSubCount() {
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("sub_count") ? proPrm.getInt("sub_count"):0;
    }

    private String getProPrmDeviceMap() {
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("device_map") ? proPrm.getString("device_map") : "";
    }

    private String getProPrmIsSinglePro() {
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("is_single_pro") ? proPrm.getString("is_single_pro") : "";
    }

    private String getProPrmMtrlPrefix() {
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("mtrl_prefix") ? proPrm.getString("mtrl_prefix") : "";
    }

    private String getProPrmMtrlSplitter() {
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("mtrl_splitter") ? proPrm.getString("mtrl_splitter") : "";
    }

    private String getEncodeCode() {
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    /**
     * The level check avoids packing the varargs for the logger when debug output is off.
     */
    private void debug(String str, Object... params) {
        if (logger.isDebugEnabled()) {
            logger.debug(str, params);
        }
    }

}
