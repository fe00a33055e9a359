/*
 * Turns an SRFF-rooted XML placement program, stored as bytes in the att_data column of a row,
 * into one result row per placement step. Each row carries the device code, feeder position,
 * material code, coordinates, feeder description and dosage. parseAtt first checks that the
 * current device code belongs to a device row with analysis id SPRO007, and stops with a single
 * error row if it does not. It then parses the bytes with the charset named by the pro_prm
 * encode_code entry and walks the Product and Process sections into four local lists: locations,
 * component definitions, slots and placement points. Next it fills each location's material code
 * from its definition, and finally joins each point to its location by reference designator and to
 * its slot by feeder slot, in that fixed order.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal.doimportsmtdei;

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

/**
 *
 *  SMT D導入程式分析
 *
 * .att DEI檔
 *
 */
public class UniversalDoImportSmtDeiAnalysis extends AbstractPgmAnalysis {

    //region 變量
    private Logger logger = LoggerFactory.getLogger(UniversalDoImportSmtDeiAnalysis.class);
    /**
     * Resolves SMT message keys into the error texts that proDevCodeIsOk puts into error rows.
     */
    private MessageHelper messageHelper;
    //endregion 變量

    //region cstor
    public UniversalDoImportSmtDeiAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        // Kept so that proDevCodeIsOk can format its messages without going back to the context.
        this.messageHelper = appBeanContext.getMessageHelper();
    }
    //endregion cstor

    //region 實現方法
    /**
     *  解析.att檔
     *
     * @param attRow
     * @return
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();
        String encodeCode = getEncodeCode();
        // A missing or empty encode_code falls back to UTF-8; a name the JVM does not know makes
        // Charset.forName throw, so the call fails instead of returning an error row.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;
        List<DataRow> errorMsgList = new ArrayList<>();
        List<DataRow> resultFormList = new ArrayList<>();

        // The device check runs before the file is read, so a device not configured for this
        // analysis never has its data parsed.
        proDevCodeIsOk(errorMsgList);

        // proDevCodeIsOk adds at most one row, so any row here means the check failed, and the
        // result then holds only that error and no result rows.
        if(null != errorMsgList && errorMsgList.size() > 0) {
            result.addErrorList(errorMsgList);
            return result;
        }

        // Passed on as the repeat count per point; at 0 the later max(jbCnt, 1) still yields one
        // row per point.
        Integer jbCnt = 0;
        //解析SRFF檔
        List<DsLocDto> dsLocList = new ArrayList<>();
        List<DsMtrlDto> dsMtrlList = new ArrayList<>();
        List<DsSlotDto> dsSlotList = new ArrayList<>();
        List<DsPointDto> dsPointList = new ArrayList<>();
        Document document = SmtPgmAnalysisUtil.readFile2Document(attRow.getBytes("att_data"), charset);
        Element root = document.getRootElement();

        // Any other root name leaves all four lists empty, so the call returns an empty result
        // with no error row.
        if(StringUtils.equalsIgnoreCase(root.getName(), "SRFF")) {
            iteratorRrNode(dsLocList, dsPointList, dsSlotList, dsMtrlList, root);
        }

        // Must run before the next call, because material codes reach the points only through the
        // locations this step fills.
        iteratorDsLocDtoToUpdate(dsMtrlList, dsLocList);
        iteratorDsPointDtoToAddResultForm(jbCnt, dsLocList, dsSlotList, dsPointList, resultFormList);

        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);

        return result;
    }

    /**
     * 解析SRFF根節點，收集位置、物料、料槽及貼裝點
     *
     * @param dsLocList
     * @param dsPointList
     * @param dsSlotList
     * @param dsMtrlList
     * @param rNode
     */
    private void iteratorRrNode(List<DsLocDto> dsLocList, List<DsPointDto> dsPointList, List<DsSlotDto> dsSlotList,
                                List<DsMtrlDto> dsMtrlList, Element rNode) {
        debug("method:[{}] begin", "iteratorRNode");
        List<Element> rNodeList = rNode.elements();

        // Only direct children of the root are tested for Product or Process; the named sections
        // below them are then found at any depth.
        for(Element sNode : rNodeList) {
            if(StringUtils.equalsIgnoreCase(sNode.getName(), "Product")) {
                List<Element> sNodeList = new ArrayList<>();
                // SMEMAProduct nodes at any depth under this Product are gathered, but only their
                // direct children are read as Location or ComponentDefinition.
                recursionElement(sNode, "SMEMAProduct", sNodeList);

                if(sNodeList.size() > 0) {
                    for(Element currentSsNode : sNodeList) {
                        List<Element> elements = currentSsNode.elements();

                        if(null != elements && elements.size() > 0) {
                            for(Element aNode : elements) {
                                String aNodeName = aNode.getName();

                                if(StringUtils.equalsIgnoreCase(aNodeName, "Location")) {
                                    DsLocDto dsLoc = new DsLocDto();
                                    dsLoc.setPointLoc(aNode.attributeValue("ReferenceDesignator"));

                                    // ZERO is given as the default for a missing or unparsable
                                    // value, so a location never gets its coordinates from null
                                    // text.
                                    dsLoc.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(aNode.attributeValue("PositionX"),
                                            BigDecimal.ZERO));

                                    dsLoc.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(aNode.attributeValue("PositionY"),
                                            BigDecimal.ZERO));

                                    // PositionZ is stored in the r field of the location.
                                    dsLoc.setrPoint(SmtPgmAnalysisUtil.strToBigDecimal(aNode.attributeValue("PositionZ"),
                                            BigDecimal.ZERO));

                                    String tmpStr = aNode.attributeValue("ReferenceComponentDefinitionId");
                                    // A non-integer id gives 0 here, while a non-integer
                                    // ComponentDefinitionId gives -1, so such a location can still
                                    // match a definition whose id is 0 but never one whose id
                                    // failed to parse.
                                    dsLoc.setMtrl(CoreUtils.isInteger(tmpStr) ? Integer.parseInt(tmpStr) : 0);
                                    dsLocList.add(dsLoc);
                                } else if(StringUtils.equalsIgnoreCase(aNodeName, "ComponentDefinition")) {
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

                sNodeList = new ArrayList<>();
                recursionElement(sNode, "UICProduct", sNodeList);

                // A Product with no UICProduct contributes no slots, and continue moves on to the
                // next root child.
                if(sNodeList.size() <= 0) {
                    continue;
                }
                for(Element currentSsNode : sNodeList) {
                    List<Element> elements = currentSsNode.elements();

                    if(null != elements && elements.size() > 0) {
                        for(Element aNode : elements) {
                            String aNodeName = aNode.getName();
                            String feederSlotVal = aNode.attributeValue("FeederSlot");

                            // Slots whose FeederSlot is "0" are skipped; a Slot with no FeederSlot
                            // attribute is still kept with a null position code, because
                            // equalsIgnoreCase(null, "0") is false.
                            if(StringUtils.equalsIgnoreCase(aNodeName, "Slot") &&
                                    !StringUtils.equalsIgnoreCase(feederSlotVal, "0")) {
                                DsSlotDto dsSlot = new DsSlotDto();
                                dsSlot.setPosCode(aNode.attributeValue("FeederSlot"));
                                String trackValStr = StringUtils.trimToEmpty(aNode.attributeValue("Track"));

                                // Track stays null when it is absent or not an integer, and then
                                // shows as the text null at the end of pos_code.
                                if(StringUtils.isNotEmpty(trackValStr) && CoreUtils.isInteger(trackValStr)) {
                                    dsSlot.setTrack(Integer.parseInt(trackValStr));
                                } else {
                                    dsSlot.setTrack(null);
                                }

                                dsSlot.setFedDesc(aNode.attributeValue("Feeder"));
                                dsSlotList.add(dsSlot);
                            }
                        }
                    }
                }
            } else if(StringUtils.equalsIgnoreCase(sNode.getName(), "Process")) {
                List<Element> uicProcessElementList = new ArrayList<>();
                recursionElement(sNode, "UICProcess", uicProcessElementList);
                List<Element> sNodeList = new ArrayList<>();

                for(Element e : uicProcessElementList) {
                    List<Element> elements = e.elements();
                    // Only direct Sequence children of each UICProcess are gathered, from every
                    // UICProcess found in the Process subtree.
                    List<Element> collect = elements.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getName(),
                            "Sequence")).collect(Collectors.toList());

                    if(null != collect && collect.size() > 0) {
                        sNodeList.addAll(collect);
                    }
                }

                if(sNodeList.size() <= 0) {
                    continue;
                }

                for(Element currentSsNode : sNodeList) {
                    List<Element> elements = currentSsNode.elements();
                    if(null != elements && elements.size() > 0) {
                        for(Element aNode : elements) {
                            // Sections are selected by their SectionType attribute, not by element
                            // name.
                            if(!StringUtils.equalsIgnoreCase(aNode.attributeValue("SectionType"), "Placements")) {
                                continue;
                            }
                            List<Element> subNodeList = aNode.elements();

                            if(null != subNodeList && subNodeList.size() > 0) {
                                for(Element subNode : subNodeList) {
                                    String stepTypeVal = subNode.attributeValue("StepType");

                                    // Only Place steps become points; each point holds just its
                                    // reference designator and feeder slot until the join fills in
                                    // the rest.
                                    if(StringUtils.equalsIgnoreCase(stepTypeVal, "Place")) {
                                        DsPointDto dsPoint = new DsPointDto();
                                        dsPoint.setPointLoc(subNode.attributeValue("ReferenceDesignator"));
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

        debug("method:[{}] complete", "iteratorRNode");
    }

    /**
     * 迭代DsLocDto
     *
     * @param dsMtrlList
     * @param dsLocList
     */
    private void iteratorDsLocDtoToUpdate(List<DsMtrlDto> dsMtrlList, List<DsLocDto> dsLocList) {
        debug("method:[{}] begin", "iteratorDsLocDtoToUpdate");
        for(DsLocDto dsLoc : dsLocList) {
            // Ids are compared by their string form; when several definitions share an id, findAny
            // picks one of them, and a location with no matching definition keeps its material
            // code unset.
            Optional<DsMtrlDto> findAny = dsMtrlList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getMtrl() + "",
                    dsLoc.getMtrl() + "")).findAny();

            if(findAny.isPresent()) {
                DsMtrlDto dsMtrl = findAny.get();
                dsLoc.setMtrlCode(dsMtrl.getMtrlCode());
            }
        }
        debug("method:[{}] complete", "iteratorDsLocDtoToUpdate");
    }

    /**
     * 迭代DsPointDto並新增到resultForm中
     *
     * @param jbCnt
     * @param dsLocList
     * @param dsSlotList
     * @param dsPointList
     * @param resultFormList
     */
    private void iteratorDsPointDtoToAddResultForm(Integer jbCnt, List<DsLocDto> dsLocList,
                                                   List<DsSlotDto> dsSlotList, List<DsPointDto> dsPointList,
                                                   List<DataRow> resultFormList) {
        debug("method:[{}] begin", "iteratorDsPointDtoToAddResultForm");
        // Every row gets the dev_code of the current device row, which is read once before the
        // loop.
        String devCode = getCurrentPlDevRow().getString("dev_code");

        for(DsPointDto dsPoint : dsPointList) {
            //set property dsLoc
            Optional<DsLocDto> findAny = dsLocList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getPointLoc(),
                    dsPoint.getPointLoc())).findAny();

            if(findAny.isPresent()) {
                DsLocDto dsLoc = findAny.get();
                dsPoint.setMtrlCode(dsLoc.getMtrlCode());
                dsPoint.setNpointLoc(dsLoc.getPointLoc());
                dsPoint.setxPoint(dsLoc.getxPoint());
                dsPoint.setyPoint(dsLoc.getyPoint());
                dsPoint.setrPoint(dsLoc.getrPoint());
            }

            //set property DsSlot
            Optional<DsSlotDto> findAny2 = dsSlotList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getPosCode(),
                    dsPoint.getPosCode())).findAny();

            if(findAny2.isPresent()) {
                DsSlotDto dsSlot = findAny2.get();
                dsPoint.setFedDesc(dsSlot.getFedDesc());
                dsPoint.setTrack(dsSlot.getTrack());
            }

            String aStr = dsPoint.getPosCode();
            // A missing or non-numeric feeder slot gives null here and so falls to sub code 1.
            Integer aStrInt = CoreUtils.isInteger(aStr) ? Integer.parseInt(aStr) : null;
            String aSubCode = null;

            // Feeder slots above 36 go to sub code 2: slot 37 gives 2, while slot 36 gives 1.
            if(null != aStrInt && aStrInt > 36) {
                aSubCode = "2";
            } else {
                aSubCode = "1";
            }

            // Joins the sub code, the slot padded or cut to its last two characters, and the
            // track: slot 5 with track 1 gives 1-05-1, slot 40 with track 2 gives 2-40-2, and slot
            // 105 with track 1 gives 2-05-1.
            String aPosCode = aSubCode + "-" + StringUtils.right(StringUtils.leftPad(aStr, 2, '0'), 2) +
                    "-" + dsPoint.getTrack();
            String aPointLoc = dsPoint.getPointLoc();

            if(StringUtils.contains(aPointLoc, "-")) {
                aPointLoc = StringUtils.substringBefore(aPointLoc, "-");
            }

            // Rows per point are max(jbCnt, 1), so each point yields one row when jbCnt is 0 or
            // negative.
            Integer max = IntStream.of(jbCnt, 1).max().getAsInt();

            for(int i = 0; i < max; i++) {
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
                // Dosage is 1 when the point has a non-empty reference designator, otherwise 0.
                resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE :
                        BigDecimal.ZERO);
                resultFormList.add(resultForm);
            }
        }

        debug("method:[{}] complete", "iteratorDsPointDtoToAddResultForm");
    }

    /**
     * 遞歸收集名稱與目標節點相同的節點
     *
     * @param aNode
     * @param targetNodeName
     * @param elementList
     */
    private void recursionElement(Element aNode, String targetNodeName, List<Element> elementList) {
        debug("method:[{}] begin", "recursionElement");
        debug("current node:[{}],targetNode:[{}]", aNode.getName(), targetNodeName);

        // The node itself is tested first and then its children depth-first, so matches come out
        // in document order, and a match nested inside another match is also collected.
        if(StringUtils.equalsIgnoreCase(aNode.getName(), targetNodeName)) {
            elementList.add(aNode);
        }

        List<Element> elements = aNode.elements();

        if(null != elements && elements.size() > 0) {
            for(Element e : elements) {
                recursionElement(e, targetNodeName, elementList);
            }
        }

        debug("method:[{}] complete", "recursionElement");
    }

    /**
     * 驗證程序代碼是否合法
     *
     * @param errorMsgList
     */
    private void proDevCodeIsOk(List<DataRow> errorMsgList) {
        DataRow currentDsDevRow = getCurrentPlDevRow();
        String devCode = currentDsDevRow.getString("dev_code");
        String dmdCode = currentDsDevRow.getString("dmd_code");

        DataTable dsDevRowList = getPlDevTable();

        // With no device table the check is skipped and no error is added.
        if(null == dsDevRowList) {
            return;
        }

        // Only device rows configured for analysis SPRO007 are considered.
        List<DataRow> dsDevList = dsDevRowList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString(
                "pro_ana_id"), "SPRO007")).collect(Collectors.toList());

        if(null != dsDevList && dsDevList.size() > 0) {
            boolean anyMatch = dsDevList.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"),
                    currentDsDevRow.getString("dev_code")));

            // SPRO007 rows exist but none carries the current dev_code, so error SMT0855 is added
            // with the device code.
            if(!anyMatch) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0855", devCode);
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0855");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
                return;
            }
        } else {
            // No SPRO007 rows exist at all, so error SMT0854 is added, formatted with the device
            // code, dmd_code and the localized name of SPRO007.
            String spro007Name = messageHelper.get("pro_ana_id.SPRO007");
            String errMsg = messageHelper.getAsFormat("smt.msg.0854", devCode, dmdCode, spro007Name);

            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0854");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
            return;
        }
    }
    //endregion 實現方法

    //region 私有方法
    private DataRow getProPrm() {
        // pro_prm is held as a nested DataRow inside the current device row.
        return getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }

    private String getEncodeCode() {
        DataRow proPrm = getProPrm();
        // Returns an empty string when the key is missing or empty, which parseAtt turns into
        // UTF-8.
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    /**
     * The level is checked first, so the logger call is skipped entirely when debug logging is
     * off.
     */
    private void debug(String str, Object... params) {
        if(logger.isDebugEnabled()) {
            logger.debug(str, params);
        }
    }

    //endregion 私有方法
}
