/*
 * Turns an uploaded SMT placement program in XML (root element SRFF) into result rows, one row per
 * placement step. parseAtt first checks that the current device is set up for SPRO007 analysis and
 * stops with error rows if it is not. It then fills four DTO lists from the XML tree: locations
 * and component definitions from Product, feeder slots from Product, and placement steps from
 * Process. After that it joins definitions into locations by numeric id, and joins locations and
 * slots into points by reference designator and feeder slot. The join must run before points are
 * converted, because each point copies its material code from its location.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal.doimportfuzionsc;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.universal.dto.DsLocDto;
import com.renvevex.ims.smt.service.pgmanalysis.universal.dto.DsMtrlDto;
import com.renvevex.ims.smt.service.pgmanalysis.universal.dto.DsPointDto;
import com.renvevex.ims.smt.service.pgmanalysis.universal.dto.DsSlotDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * fuzion sc 数据解析
 *
 */
public class UniversalDoImportFuzionScAnalysis extends AbstractPgmAnalysis {

    /**
     * Used only through the debug helper at the end of the class.
     */
    private Logger logger = LoggerFactory.getLogger(UniversalDoImportFuzionScAnalysis.class);

    /**
     * Taken from the application context in the constructor and used to build the localized
     * SMT0854 and SMT0855 error messages.
     */
    private MessageHelper messageHelper;

    public UniversalDoImportFuzionScAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * Builds the result in four stages, passing shared lists between them: device check, XML walk,
     * material join, then row generation. A root element not named SRFF (case-insensitive) leaves
     * every list empty, so the result has no rows and no error.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();
        // The encoding name comes from the device's pro_prm row; an empty name falls back to
        // UTF-8, and a name Charset.forName does not recognize makes it throw.
        String encodeCode = getEncodeCode();
        Charset charset;
        if (StringUtils.isNotEmpty(encodeCode)) {
            charset = Charset.forName(encodeCode);
        } else {
            charset = StandardCharsets.UTF_8;
        }

        List<DataRow> errorMsgList = new ArrayList<>();
        List<DataRow> resultFormList = new ArrayList<>();


        // 校验当前程式是否符合 SPRO007 解析方式
        proDevCodeIsOk(errorMsgList);
        // Returns before reading the attachment, so a misconfigured device never has its file
        // parsed.
        if (null != errorMsgList && errorMsgList.size() > 0) {
            // 说明已经出现了错误，需要直接返回
            result.addErrorList(errorMsgList);
            return result;
        }

        // Stays 0 here; the row generator uses max(jbCnt, 1), so each placement yields exactly one
        // row.
        Integer jbCnt = 0;


        // 这里的数据为最终获取的
        List<DsLocDto> dsLocList = new ArrayList<>();
        List<DsMtrlDto> dsMtrlList = new ArrayList<>();
        List<DsSlotDto> dsSlotList = new ArrayList<>();
        List<DsPointDto> dsPointList = new ArrayList<>();


        // The program file is read from the att_data bytes of the attachment row, using the
        // charset chosen above.
        Document document = SmtPgmAnalysisUtil.readFile2Document(attRow.getBytes("att_data"), charset);


        Element root = document.getRootElement();
        if (StringUtils.equalsIgnoreCase(root.getName(),"SRFF")) {
            // 解析根节点
            iteratorRrNode(dsLocList,dsPointList,dsSlotList,dsMtrlList,root);
        }


        // 将 locList 和 mtrl 结合起来，补充点位的物料编码

        iteratorDsLocDtoToUpdate(dsMtrlList,dsLocList);


        // 将点位信息转换为实际的处理结果
        iteratorDsPointDtoToAddResultForm(jbCnt,dsLocList,dsSlotList, dsPointList,resultFormList);


        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);


        return result;
    }

    /**
     * Looks only at direct children of the root. Each Product child is searched twice:
     * SMEMAProduct descendants give Location and ComponentDefinition entries, and UICProduct
     * descendants give Slot entries. Each Process child yields placements found along the path
     * UICProcess descendants, then their Sequence children, then sections with SectionType
     * Placements, then steps with StepType Place.
     */
    private void iteratorRrNode (List<DsLocDto> dsLocList,
                                 List<DsPointDto> dsPointList,
                                 List<DsSlotDto> dsSlotList,
                                 List<DsMtrlDto> dsMtrlList, Element rNode) {
        debug("method:[{}] begin","iteratorRNode");
        List<Element> rNodeList = rNode.elements();
        for (Element sNode : rNodeList) {
            // 判定节点是否为 Product
            if (StringUtils.equalsIgnoreCase(sNode.getName(), "Product")) {
                List<Element> sNodeList = new ArrayList<>();
                // recursionElement also tests sNode itself, so the Product node is collected too
                // if it is named SMEMAProduct.
                recursionElement(sNode,"SMEMAProduct",sNodeList);
                if (sNodeList.size() > 0) {
                    // 生成对象关系
                    for (Element currentSsNode : sNodeList) {
                        // 读取子节点属性
                        List<Element> elements = currentSsNode.elements();
                        if (null != elements && elements.size() > 0) {
                            for (Element aNode : elements) {
                                String aNodeName = aNode.getName();

                                if (StringUtils.equalsIgnoreCase(aNodeName,"Location")) {
                                    // 说明现在的位置为点位信息
                                    DsLocDto dsLoc = new DsLocDto();
                                    // 设置 pointLoc
                                    dsLoc.setPointLoc(aNode.attributeValue("ReferenceDesignator"));
                                    // 设置 x Point
                                    dsLoc.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(aNode.attributeValue("PositionX"),BigDecimal.ZERO));
                                    // 设置 y Point
                                    dsLoc.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(aNode.attributeValue("PositionY"),BigDecimal.ZERO));
                                    // 设置 r Point
                                    dsLoc.setrPoint(SmtPgmAnalysisUtil.strToBigDecimal(aNode.attributeValue("PositionZ"),BigDecimal.ZERO));

                                    // This id links a location to a ComponentDefinition in
                                    // iteratorDsLocDtoToUpdate.
                                    String tmpStr = aNode.attributeValue("ReferenceComponentDefinitionId");

                                    // A non-integer location id becomes 0, while a non-integer
                                    // definition id becomes -1, so two unusable ids do not pair up
                                    // in the join.
                                    dsLoc.setMtrl(CoreUtils.isInteger(tmpStr) ? Integer.parseInt(tmpStr) : 0);

                                    dsLocList.add(dsLoc);
                                } else if (StringUtils.equalsIgnoreCase(aNodeName,"ComponentDefinition")) {
                                    // 说明为元件定义信息
                                    DsMtrlDto dsMtrl = new DsMtrlDto();
                                    dsMtrl.setMtrlCode(aNode.attributeValue("PartName"));
                                    String tmpStr = aNode.attributeValue("ComponentDefinitionId");

                                    dsMtrl.setMtrl(CoreUtils.isInteger(tmpStr) ? Integer.parseInt(tmpStr) : -1);


                                    dsMtrlList.add(dsMtrl);

                                }
                            }
                        }
                    }
                }

                // 从 产品中查找 飞达信息
                sNodeList = new ArrayList<>();
                // The list is recreated so that SMEMAProduct matches are not processed again as
                // slots.
                recursionElement(sNode,"UICProduct",sNodeList);
                if (sNodeList.size() <= 0) {
                    // Moves to the next root child; the Process branch is an else-if, so nothing
                    // else is skipped for this Product.
                    continue;
                }

                for (Element currentSsNode : sNodeList) {
                    // 读取子节点属性
                    List<Element> elements = currentSsNode.elements();
                    if (null != elements && elements.size() > 0) {
                        for (Element aNode : elements) {
                            String aNodeName = aNode.getName();
                            // Read before the name check; a Slot with no FeederSlot attribute is
                            // not equal to "0", so it is kept with a null posCode.
                            String feederSlotVal = aNode.attributeValue("FeederSlot");

                            if (StringUtils.equalsIgnoreCase(aNodeName,"Slot") && !StringUtils.equalsIgnoreCase(feederSlotVal,"0")) {
                                // 此时当前位置为飞达信息
                                DsSlotDto dsSlot = new DsSlotDto();

                                // 设置 站位信息
                                dsSlot.setPosCode(aNode.attributeValue("FeederSlot"));


                                // 设置 track
                                String trackValStr = aNode.attributeValue("Track");
                                // Track becomes null when the attribute is missing or not an
                                // integer, and that null is copied into matching points.
                                dsSlot.setTrack(CoreUtils.isInteger(trackValStr) ? Integer.parseInt(trackValStr) : null);

                                // 设置 描述信息
                                dsSlot.setFedDesc(aNode.attributeValue("Feeder"));

                                dsSlotList.add(dsSlot);
                            }
                        }

                    }
                }
            } else if (StringUtils.equalsIgnoreCase(sNode.getName(), "Process")) {
                // 从流程中获取 点位信息

                List<Element> uicProcessElementList = new ArrayList<>();

                recursionElement(sNode,"UICProcess",uicProcessElementList);

                List<Element> sNodeList = new ArrayList<>();
                for (Element e : uicProcessElementList) {
                    List<Element> elements = e.elements();
                    // Only direct Sequence children of each UICProcess are taken; deeper Sequence
                    // elements are not.
                    List<Element> collect = elements.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getName(),"Sequence")).collect(Collectors.toList());
                    if (null != collect && collect.size() > 0) {
                        sNodeList.addAll(collect);
                    }
                }

                if (sNodeList.size() <= 0) {
                    continue;
                }

                for (Element currentSsNode : sNodeList) {
                    // 生成点位信息
                    List<Element> elements = currentSsNode.elements();
                    if (null != elements && elements.size() > 0) {
                        for (Element aNode : elements) {
                            // Sections are picked by their SectionType attribute, whatever their
                            // element name is.
                            if (StringUtils.equalsIgnoreCase(aNode.attributeValue("SectionType"),"Placements")) {
                                List<Element> subNodeList = aNode.elements();
                                if (null != subNodeList && subNodeList.size() > 0) {
                                    for (Element subNode : subNodeList) {
                                        String stepTypeVal = subNode.attributeValue("StepType");
                                        // Steps of any other StepType are ignored, so every
                                        // DsPointDto represents one Place step.
                                        if (StringUtils.equalsIgnoreCase(stepTypeVal,"Place")) {
                                            DsPointDto dsPoint = new DsPointDto();

                                            // 设置 点位
                                            dsPoint.setPointLoc(subNode.attributeValue("ReferenceDesignator"));

                                            // 设置 posCode
                                            dsPoint.setPosCode(subNode.attributeValue("FeederSlot"));

                                            dsPointList.add(dsPoint);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        debug("method:[{}] complete","iteratorRNode");
    }
    /**
     * For each location, looks for a definition whose id matches when both ids are compared as
     * strings, and copies its PartName as mtrlCode. Locations with no matching definition are left
     * unchanged. If several definitions share an id, findAny does not fix which one is used.
     */
    private void iteratorDsLocDtoToUpdate(List<DsMtrlDto> dsMtrlList,List<DsLocDto> dsLocList) {
        debug("method:[{}] begin","iteratorDsLocDtoToUpdate");
        for (DsLocDto dsLoc : dsLocList) {
            Optional<DsMtrlDto> findAny = dsMtrlList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getMtrl() + "", dsLoc.getMtrl() + "")).findAny();
            if (findAny.isPresent()) {
                DsMtrlDto dsMtrl = findAny.get();
                dsLoc.setMtrlCode(dsMtrl.getMtrlCode());
            }
        }
        debug("method:[{}] complete","iteratorDsLocDtoToUpdate");
    }
    /**
     * Enriches each placement with the location that has the same reference designator (material,
     * coordinates) and the slot with the same feeder slot (description, track), then emits
     * DataRows into resultFormList. Points with no match keep whatever those fields already held.
     */
    private void iteratorDsPointDtoToAddResultForm(Integer jbCnt,List<DsLocDto> dsLocList,
                                                 List<DsSlotDto> dsSlotList,
                                                 List<DsPointDto> dsPointList,
                                                 List<DataRow> resultFormList) {
        debug("method:[{}] begin","iteratorDsPointDtoToAddResultForm");
        // Read once; every generated row carries the same dev_code.
        String devCode = getCurrentPlDevRow().getString("dev_code");
        for (DsPointDto dsPoint : dsPointList) {
            // Match is case-insensitive on the exact designator string.
            Optional<DsLocDto> findAny = dsLocList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getPointLoc(),dsPoint.getPointLoc())).findAny();
            if (findAny.isPresent()) {
                DsLocDto dsLoc = findAny.get();
                dsPoint.setMtrlCode(dsLoc.getMtrlCode());
                dsPoint.setNpointLoc(dsLoc.getPointLoc());
                dsPoint.setxPoint(dsLoc.getxPoint());
                dsPoint.setyPoint(dsLoc.getyPoint());
                dsPoint.setrPoint(dsLoc.getrPoint());
            }

            // Slot codes are compared as text, so "05" and "5" do not match.
            Optional<DsSlotDto> findAny2 = dsSlotList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getPosCode(),dsPoint.getPosCode())).findAny();
            if (findAny2.isPresent()) {
                DsSlotDto dsSlot = findAny2.get();
                dsPoint.setFedDesc(dsSlot.getFedDesc());
                dsPoint.setTrack(dsSlot.getTrack());
            }


            String aStr = dsPoint.getPosCode();
            // A posCode that is missing or not an integer stays 0 and therefore falls into sub
            // code 1.
            int aStrInt = 0;

            if (CoreUtils.isInteger(aStr)) {
                aStrInt = Integer.parseInt(aStr);
            }
            String aSubCode = null, aPosCode = null, aPointLoc;

            // Each group of 18 feeder slots forms one sub code. For example, slot 25 lies in
            // 19..36 and gives "2", and slot 60 is above 54 and gives "4".
            if (aStrInt <= 18) {
                aSubCode = "1";
            } else if (aStrInt > 18 && aStrInt <= 36) {
                aSubCode = "2";
            } else if (aStrInt > 36 && aStrInt <= 54) {
                aSubCode = "3";
            } else {
                aSubCode = "4";
            }

            // The slot number is padded to two digits and only the last two are kept. For example,
            // "7" becomes "1-07", "25" becomes "2-25", and "105" (sub 4) becomes "4-05".
            aPosCode = aSubCode + "-" + StringUtils.right(StringUtils.leftPad(aStr, 2, '0'), 2);

            aPointLoc = dsPoint.getPointLoc();
            if (StringUtils.contains(aPointLoc, "-")) {
                aPointLoc = StringUtils.substringBefore(aPointLoc, "-");
            }

            // The loop runs at least once; with jbCnt 0 it runs max(0, 1) = 1 time.
            Integer max = IntStream.of(jbCnt, 1).max().getAsInt();
            for (int i = 0; i < max; i++) {


                DataRow resultForm = DataRowImpl.create();
                resultForm.setObject("dev_code", devCode);
                resultForm.setObject("is_skip", "n");
                resultForm.setObject("pos_code", aPosCode);
                resultForm.setObject("sub_code", aSubCode);
                resultForm.setObject("mtrl_code", dsPoint.getMtrlCode());
                resultForm.setObject("x_point", dsPoint.getxPoint());
                resultForm.setObject("y_point", dsPoint.getyPoint());
                resultForm.setObject("r_point", dsPoint.getrPoint());
                resultForm.setObject("fed_desc", dsPoint.getFedDesc());
                resultForm.setObject("point_loc", dsPoint.getPointLoc());
                // Dosage is 1 when point_loc, just set from the placement's designator, is present
                // and non-empty, and 0 otherwise.
                resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);

                resultFormList.add(resultForm);

            }


        }
        debug("method:[{}] complete","iteratorDsPointDtoToAddResultForm");
    }

    /**
     * 递归查找名称与目标节点名称相同的节点，并加入列表
     * @param aNode     需要解析的节点
     * @param targetNodeName    目标节点名称
     * @param elementList    找到的节点列表
     */
    private void recursionElement(Element aNode,String targetNodeName,List<Element> elementList) {
        debug("method:[{}] begin","recursionElement");
        debug("current node:[{}],targetNode:[{}]",aNode.getName(),targetNodeName);
        // Depth-first, pre-order: a node is added before its descendants, and matches nested
        // inside other matches are collected as well.
        if (StringUtils.equalsIgnoreCase(aNode.getName(),targetNodeName)) {
            elementList.add(aNode);
        }
        List<Element> elements = aNode.elements();
        if (null != elements && elements.size() > 0) {
            for (Element e : elements) {
                recursionElement(e,targetNodeName,elementList);
            }

        }
        debug("method:[{}] begin","recursionElement");
    }

    /*
     * 校验当前程式是否属于 SPRO007 解析方式的程式，不符合则记录错误信息。
     */
    private void proDevCodeIsOk(List<DataRow> errorMsgList) {
        // The current device supplies both the code being checked and the values shown in the
        // error messages.
        DataRow currentDsDevRow = getCurrentPlDevRow();

        String devCode = currentDsDevRow.getString("dev_code");
        String dmdCode = currentDsDevRow.getString("dmd_code");

        DataTable dsDevRowList = getPlDevTable();


        // Without a device table no error is recorded, so parsing continues.
        if (null == dsDevRowList) {
            return;
        }

        // Keeps only the device rows configured with the SPRO007 analysis id, compared
        // case-insensitively.
        List<DataRow> dsDevList = dsDevRowList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO007")).collect(Collectors.toList());

        if (null != dsDevList && dsDevList.size() > 0) {
            // 说明含有以这种方式解析的程式，此时需要对其进行判断是否存在匹配项
            boolean anyMatch = dsDevList.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), currentDsDevRow.getString("dev_code")));
            // Some devices use SPRO007 but not the current one, so the error is recorded as
            // SMT0855 with the device code.
            if (!anyMatch) {
                // 提示错误
                String errMsg = messageHelper.getAsFormat("smt.msg.0855", new Object[]{devCode});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0855");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
            }
        } else {
            // No device uses SPRO007 at all, so the error is recorded as SMT0854 with the device
            // code, the dmd code and the localized name of the analysis method.
            String spro007Name = messageHelper.get("pro_ana_id.SPRO007");
            String errMsg = messageHelper.getAsFormat("smt.msg.0854", new Object[]{devCode, dmdCode, spro007Name});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0854");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
        }
    }

    /**
     * getEncodeCode calls a method on this result directly, so the current device row is expected
     * to carry a pro_prm row.
     */
    private DataRow getProPrm() {
        return getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }

    /**
     * 获取 dev 级别配置的编码格式
     *
     * @return 编码格式，不存在时返回空字符串
     */
    private String getEncodeCode() {
        DataRow proPrm = getProPrm();
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    /**
     * Checks isDebugEnabled first, then passes the format and arguments to SLF4J's parameterized
     * debug call.
     */
    private void debug(String format, Object... params) {
        if (logger.isDebugEnabled()) {
            logger.debug(format, params);
        }
    }
}
