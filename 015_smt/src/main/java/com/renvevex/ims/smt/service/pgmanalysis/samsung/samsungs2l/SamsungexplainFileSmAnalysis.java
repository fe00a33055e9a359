/*
 * Turns a Samsung placement program, stored as XML in an attachment row, into placement result
 * rows. parseAtt decodes the attachment bytes with the charset set on the current device row,
 * falling back to UTF-8. It then looks for PCBDATA, and for CADDATA and MACHINE beneath it.
 * CADDATA's POINT children become DsCadDto objects and the STEP elements under MACHINE become
 * DsPosDto objects. Each STEP with a usable slot is joined by MAPID to its POINTs, giving one row
 * per matching POINT. A missing section ends parsing with a single SMT0856 error.
 */
package com.renvevex.ims.smt.service.pgmanalysis.samsung.samsungs2l;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.samsung.dto.DsCadDto;
import com.renvevex.ims.smt.service.pgmanalysis.samsung.dto.DsPosDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only parseAtt overrides the base class; the private helpers are called from it in a fixed order:
 * CAD points first, then machine steps, then the join that builds rows.
 */
public class SamsungexplainFileSmAnalysis extends AbstractPgmAnalysis {
    private Logger logger = LoggerFactory.getLogger(SamsungexplainFileSmAnalysis.class);

    /**
     * Taken from the bean context in the constructor and used only to format the SMT0856 message
     * for a missing section.
     */
    private MessageHelper messageHelper;

    public SamsungexplainFileSmAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * Reads the XML from the "att_data" bytes of attRow; the device row used for charset and
     * dev_code comes from getCurrentPlDevRow on the base class.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();

        String encodeCode = getEncodeCode();
        // An empty encode_code selects UTF-8; a non-empty name goes to Charset.forName, which
        // throws for an illegal or unsupported charset name before any parsing starts.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;
        // Holds at most one row, added only on an early return; on the normal path it is added to
        // the result while still empty.
        List<DataRow> errorMsgList = new ArrayList<>();
        List<DataRow> resultFormList = new ArrayList<>();
        // 以下集合元素均为xml对应的Dto类型。分别存CADDATA和MACHINE下的数据
        List<DsCadDto> dsCadDtoList = new ArrayList<>();
        List<DsPosDto> dsPosDtoList = new ArrayList<>();

        // 获取xml的Document对象
        Document document = SmtPgmAnalysisUtil.readFile2Document(attRow.getBytes("att_data"), charset);
        // 获取xml的根节点
        Element rootElement = document.getRootElement();
        // 在子节点集合中寻找节点【PCBDATA】
        Element pcbData =
                SmtPgmAnalysisUtil.findElementRecursion(rootElement, x -> StringUtils.equalsIgnoreCase(x.getName(), "PCBDATA"));

        // Each missing-section branch builds the same error row and passes the section name as the
        // format argument, e.g. "PCBDATA" here, then returns without results.
        if (null == pcbData) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0856", new Object[]{"PCBDATA"});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0856");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);

            result.addErrorList(errorMsgList);

            return result;
        }

        // 在【PCBDATA】存在的前提下，在子节点集合中寻找节点【CADDATA】
        Element cadData =
                SmtPgmAnalysisUtil.findElementRecursion(pcbData, x -> StringUtils.equalsIgnoreCase(x.getName(), "CADDATA"));

        // CADDATA and MACHINE are both searched for under pcbData, not from the root, so copies
        // outside PCBDATA are ignored.
        if (null == cadData) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0856", new Object[]{"CADDATA"});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0856");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);

            result.addErrorList(errorMsgList);

            return result;
        }

        // 在【CADDATA】存在的前提下，读取其直接子节点【POINT】的元素值，并存入元素集合dsCadDtoList
        this.iteratorCadDataSubNode(cadData, dsCadDtoList);

        // CAD points are already parsed at this point, but a missing MACHINE returns only the
        // error and discards them.
        Element machineData =
                SmtPgmAnalysisUtil.findElementRecursion(pcbData, x -> StringUtils.equalsIgnoreCase(x.getName(), "MACHINE"));

        if (null == machineData) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0856", new Object[]{"MACHINE"});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0856");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);

            result.addErrorList(errorMsgList);

            return result;
        }

        if (null != machineData) {
            this.iteratorMachineDataSubNode(machineData, dsPosDtoList);//把machineData节点下所有STEP节点的相关元素值存入dsPosDtoList集合
        }

        // With no STEP rows collected, the result is returned with neither errors nor rows added,
        // so the caller sees an empty but error-free parse.
        if (null != dsPosDtoList && dsPosDtoList.size() > 0) {
            this.iteratorDsPosDtoList(dsPosDtoList, dsCadDtoList, resultFormList);
        } else {
            return result;
        }

        // Reached only after the join; errorMsgList is still empty here, so only resultFormList
        // carries data.
        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);

        return result;
    }

    /**
     * Uses dom4j elements("POINT"), which returns only direct children whose name matches exactly,
     * case included. An absent attribute leaves that DTO field unset, and present values are
     * trimmed. X, Y, Z and R are parsed to BigDecimal with BigDecimal.ZERO passed as the fallback.
     */
    private void iteratorCadDataSubNode(Element cadData, List<DsCadDto> dsCadDtoList) {
        List aSubNodeList = cadData.elements("POINT");

        // An empty POINT list leaves dsCadDtoList unchanged, so later joins find no matching CAD
        // points.
        if (null != aSubNodeList && aSubNodeList.size() > 0) {
            for (Object object : aSubNodeList) {
                Element aSubNode = (Element) object;

                DsCadDto dsCadDto = new DsCadDto();

                Attribute indexAttr = aSubNode.attribute("INDEX");
                if (null != indexAttr) {
                    dsCadDto.setIndex(StringUtils.trimToEmpty(indexAttr.getStringValue()));
                }
                Attribute mapidAttr = aSubNode.attribute("MAPID");
                if (null != mapidAttr) {
                    dsCadDto.setMapid(StringUtils.trimToEmpty(mapidAttr.getStringValue()));
                }
                Attribute refAttr = aSubNode.attribute("REF");
                if (null != refAttr) {
                    dsCadDto.setRef(StringUtils.trimToEmpty(refAttr.getStringValue()));
                }
                Attribute xAttr = aSubNode.attribute("X");
                if (null != xAttr) {
                    // For example X=" 12.5 " is trimmed to "12.5" and stored as 12.5.
                    dsCadDto.setX(SmtPgmAnalysisUtil.strToBigDecimal(StringUtils.trimToEmpty(xAttr.getStringValue()), BigDecimal.ZERO));
                }
                Attribute yAttr = aSubNode.attribute("Y");
                if (null != yAttr) {
                    dsCadDto.setY(SmtPgmAnalysisUtil.strToBigDecimal(StringUtils.trimToEmpty(yAttr.getStringValue()), BigDecimal.ZERO));
                }
                Attribute zAttr = aSubNode.attribute("Z");
                if (null != zAttr) {
                    dsCadDto.setZ(SmtPgmAnalysisUtil.strToBigDecimal(StringUtils.trimToEmpty(zAttr.getStringValue()), BigDecimal.ZERO));
                }
                Attribute rAttr = aSubNode.attribute("R");
                if (null != rAttr) {
                    dsCadDto.setR(SmtPgmAnalysisUtil.strToBigDecimal(StringUtils.trimToEmpty(rAttr.getStringValue()), BigDecimal.ZERO));
                }
                Attribute partAttr = aSubNode.attribute("PART");
                if (null != partAttr) {
                    dsCadDto.setPart(StringUtils.trimToEmpty(partAttr.getStringValue()));
                }
                // SKIP stays text; the join later treats it as skipped only when it equals "true"
                // ignoring case.
                Attribute skipAttr = aSubNode.attribute("SKIP");
                if (null != skipAttr) {
                    dsCadDto.setSkip(StringUtils.trimToEmpty(skipAttr.getStringValue()));
                }
                Attribute arrayAttr = aSubNode.attribute("ARRAY");
                if (null != arrayAttr) {
                    dsCadDto.setArray(StringUtils.trimToEmpty(arrayAttr.getStringValue()));
                }
                Attribute usefiducialAttr = aSubNode.attribute("USEFIDUCIAL");
                if (null != usefiducialAttr) {
                    dsCadDto.setUsefiducial(StringUtils.trimToEmpty(usefiducialAttr.getStringValue()));
                }
                Attribute popidAttr = aSubNode.attribute("POPID");
                if (null != popidAttr) {
                    dsCadDto.setPopid(StringUtils.trimToEmpty(popidAttr.getStringValue()));
                }
                Attribute blockidAttr = aSubNode.attribute("BLOCKID");
                if (null != blockidAttr) {
                    dsCadDto.setBlockid(StringUtils.trimToEmpty(blockidAttr.getStringValue()));
                }

                // Points are appended in document order, which is also the order of the rows built
                // for one STEP.
                dsCadDtoList.add(dsCadDto);
            }
        } else {
            return;
        }
    }

    /**
     * Unlike POINT, STEP is matched by name ignoring case, through
     * SmtPgmAnalysisUtil.getElementsWithRecursion, which fills stepElementList.
     */
    private void iteratorMachineDataSubNode(Element machineData, List<DsPosDto> dsPosDtoList) {
        List<Element> stepElementList = new ArrayList<>();

        SmtPgmAnalysisUtil.getElementsWithRecursion(machineData, x -> StringUtils.equalsIgnoreCase(x.getName(), "STEP"),
                stepElementList);

        if (null != stepElementList && stepElementList.size() > 0) {
            for (Element aStepNode : stepElementList) {
                DsPosDto dsPosDto = new DsPosDto();

                // Same pattern as for POINT: an absent attribute leaves the field unset and
                // present values are trimmed, but every STEP field stays text.
                Attribute indexAttr = aStepNode.attribute("INDEX");
                if (null != indexAttr) {
                    dsPosDto.setIndex(StringUtils.trimToEmpty(indexAttr.getStringValue()));
                }
                Attribute mapidAttr = aStepNode.attribute("MAPID");
                if (null != mapidAttr) {
                    dsPosDto.setMapid(StringUtils.trimToEmpty(mapidAttr.getStringValue()));
                }
                Attribute refAttr = aStepNode.attribute("REF");
                if (null != refAttr) {
                    dsPosDto.setRef(StringUtils.trimToEmpty(refAttr.getStringValue()));
                }
                Attribute typeAttr = aStepNode.attribute("TYPE");
                if (null != typeAttr) {
                    dsPosDto.setType(StringUtils.trimToEmpty(typeAttr.getStringValue()));
                }
                Attribute baseAttr = aStepNode.attribute("BASE");
                if (null != baseAttr) {
                    dsPosDto.setBase(StringUtils.trimToEmpty(baseAttr.getStringValue()));
                }
                Attribute sideAttr = aStepNode.attribute("SIDE");
                if (null != sideAttr) {
                    dsPosDto.setSide(StringUtils.trimToEmpty(sideAttr.getStringValue()));
                }
                // SLOT is kept as text because the join both filters on it and pads it into
                // pos_code.
                Attribute slotAttr = aStepNode.attribute("SLOT");
                if (null != slotAttr) {
                    dsPosDto.setSlot(StringUtils.trimToEmpty(slotAttr.getStringValue()));
                }
                Attribute ancAttr = aStepNode.attribute("ANC");
                if (null != ancAttr) {
                    dsPosDto.setAnc(StringUtils.trimToEmpty(ancAttr.getStringValue()));
                }
                Attribute holeAttr = aStepNode.attribute("HOLE");
                if (null != holeAttr) {
                    dsPosDto.setHole(StringUtils.trimToEmpty(holeAttr.getStringValue()));
                }
                Attribute csAttr = aStepNode.attribute("CS");
                if (null != csAttr) {
                    dsPosDto.setCs(StringUtils.trimToEmpty(csAttr.getStringValue()));
                }
                Attribute cycleAttr = aStepNode.attribute("CYCLE");
                if (null != cycleAttr) {
                    dsPosDto.setCycle(StringUtils.trimToEmpty(cycleAttr.getStringValue()));
                }
                Attribute headAttr = aStepNode.attribute("HEAD");
                if (null != headAttr) {
                    dsPosDto.setHead(StringUtils.trimToEmpty(headAttr.getStringValue()));
                }
                Attribute groupAttr = aStepNode.attribute("GROUP");
                if (null != groupAttr) {
                    dsPosDto.setGroup(StringUtils.trimToEmpty(groupAttr.getStringValue()));
                }

                dsPosDtoList.add(dsPosDto);
            }
        } else {
            return;
        }
    }

    /**
     * For each STEP, scans the whole CAD list, so the cost grows with steps times points. STEPs
     * that are filtered out, or that have no matching POINT, add no rows.
     */
    private void iteratorDsPosDtoList(List<DsPosDto> dsPosDtoList, List<DsCadDto> dsCadDtoList, List<DataRow> resultFormList) {
        for (DsPosDto dsPosDto : dsPosDtoList) {
            String slot = dsPosDto.getSlot();//slot有可能为0或者为空
            // Only an empty slot or the exact text "0" is skipped; for example "00" passes and
            // becomes pos_code suffix "00".
            if (StringUtils.isEmpty(slot) || StringUtils.equalsIgnoreCase(slot, "0")) {
                continue;
            }

            String mapId = dsPosDto.getMapid();
            // StringUtils.equalsIgnoreCase treats two nulls as equal, so a STEP without MAPID
            // joins with every POINT that also lacks MAPID.
            List<DsCadDto> sameMapIdDsCadDtoList =
                    dsCadDtoList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getMapid(), mapId)).collect(Collectors.toList());

            if (null != sameMapIdDsCadDtoList && sameMapIdDsCadDtoList.size() > 0) {
                // Read once per STEP that has matches, and copied onto each row built for that
                // STEP.
                String devCode = this.getCurrentPlDevRow().getString("dev_code");

                for (DsCadDto dsCadDto : sameMapIdDsCadDtoList) {
                    DataRow resultForm = DataRowImpl.create();
                    resultForm.setObject("dev_code", devCode);//程式编码
                    // "TRUE" or "true" gives "y"; an absent or any other SKIP value gives "n".
                    if (StringUtils.equalsIgnoreCase(dsCadDto.getSkip(), "true")) {
                        resultForm.setObject("is_skip", "y");//是否跳站
                    } else {
                        resultForm.setObject("is_skip", "n");
                    }
                    resultForm.setObject("mtrl_code", dsCadDto.getPart());//物料编码
                    // Base and slot joined by a dash, with the slot left-padded to two digits:
                    // BASE "F1" and SLOT "3" give "F1-03", and SLOT "12" gives "F1-12". leftPad
                    // does not shorten, so "123" stays "F1-123".
                    resultForm.setObject("pos_code",
                            dsPosDto.getBase() + '-' + StringUtils.leftPad(dsPosDto.getSlot(), 2, '0'));//站位编码
                    resultForm.setObject("sub_code", dsPosDto.getBase());//Base编码
                    // Position and board values mix sources: point_loc comes from the STEP's REF,
                    // while the coordinates, angle and board come from the matched POINT.
                    resultForm.setObject("point_loc", dsPosDto.getRef());//站位位置
                    resultForm.setObject("x_point", dsCadDto.getX());//X轴
                    resultForm.setObject("y_point", dsCadDto.getY());//Y轴
                    resultForm.setObject("r_point", dsCadDto.getR());//角度
                    resultForm.setObject("board_code", dsCadDto.getArray());//所属排板
                    // Each row stands for one placed unit, so a part used at N matching points
                    // appears as N rows, each with dosage one.
                    resultForm.setObject("dosage", BigDecimal.ONE);//下料数量

                    resultFormList.add(resultForm);
                }
            } else {
                continue;
            }
        }
    }

    /**
     * Returns the "pro_prm" sub-row of the current device row; getEncodeCode calls methods on it
     * directly, so it has to be present.
     */
    private DataRow getProPrm() {
        return this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }

    private String getEncodeCode() {
        DataRow proPrm = this.getProPrm();
        // A missing or empty encode_code yields "", which parseAtt turns into UTF-8.
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    /**
     * Passes the message and parameters to logger.debug only when debug level is enabled.
     */
    private void debug(String str, Object... params) {
        if (logger.isDebugEnabled()) {
            logger.debug(str, params);
        }
    }
}
