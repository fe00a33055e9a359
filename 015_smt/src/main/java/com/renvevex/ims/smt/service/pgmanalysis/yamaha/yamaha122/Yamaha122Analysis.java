/*
 * Reads an XML placement program held in an attachment row and turns each executed mount into
 * result rows for the current device. parseAtt decodes the bytes with the charset from the device
 * row's pro_prm encode_code, or UTF-8 when that is empty. It checks that Machine holds Board,
 * Parts and Mounts, and stops with one error row if any is missing. It then derives a block count
 * from Board, builds DsTmp part records from Parts, and matches each Mounts child to a part by its
 * Comp value, repeating every matched row once per block.
 */
package com.renvevex.ims.smt.service.pgmanalysis.yamaha.yamaha122;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.yamaha.YamahaSmtModelProEnum;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description YG12、YS12、YS24、YS12P、YS12F、YG12F 一些新的程序格式
 */

public class Yamaha122Analysis extends AbstractPgmAnalysis {

    private Logger logger = LoggerFactory.getLogger(Yamaha122Analysis.class);

    private MessageHelper messageHelper;

    /**
     * Caches the message helper from the bean context; createMissNodeErrMsg needs it to build the
     * localized error text.
     */
    public Yamaha122Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();
        String encodeCode = this.getEncodeCode();
        // An unknown or malformed encode_code makes Charset.forName throw, so a bad setting fails
        // the whole parse rather than falling back to UTF-8.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;
        DataRow smtPgmAnalysisTableFileInfoForm = this.getCurrentPlDevRow();
        String model = this.getProPrmSmtModelPro();
        Document document = SmtPgmAnalysisUtil.readFile2Document(attRow.getBytes("att_data"), charset);
        Element rootElement = document.getRootElement();
        Element machineNode = rootElement.element("Machine");
        // Validation runs before any child is read, so the later lookups of Board, Parts and
        // Mounts on machineNode cannot return null.
        DataRow validateNodesRow = this.validateNodes(machineNode);
        if (null != validateNodesRow) {
            result.addError(validateNodesRow);
            return result;
        }
        Element blockNode = machineNode.element("Board");
        String blockCountStr = this.getBlockCount(blockNode);
        // A blockCount of 0 is a sentinel meaning "use the file value". Traces: BlockCount "4"
        // with a model accepted by isAssignModel gives 1. "4" with any other model keeps 0 here
        // and becomes 4 below. A missing, non-numeric, "0" or "-2" value gives 1. A digit string
        // beyond int range passes isInteger but makes Integer.parseInt throw
        // NumberFormatException.
        int blockCount = 0;
        if (null != blockCountStr && this.isInteger(blockCountStr) && Integer.parseInt(blockCountStr) > 0) {
            if (this.isAssignModel(model)) {
                blockCount = 1;
            }
        } else {
            blockCount = 1;
        }
        if (0 == blockCount) {
            blockCount = Integer.parseInt(blockCountStr);
        }
        Element posNode = machineNode.element("Parts");
        List<Yamaha122Analysis.DsTmp> dsTmpList = this.iteratorPartNode(posNode);
        Element locNode = machineNode.element("Mounts");
        List<DataRow> smtPgmAnalysisResultFormList = this.iteratorLocNode(smtPgmAnalysisTableFileInfoForm, blockCount, locNode, dsTmpList);
        result.addResultList(smtPgmAnalysisResultFormList);
        return result;
    }

    /**
     * Builds an error row with the fixed msg_code SMT0856 and text from message key smt.msg.0856,
     * formatted with the missing node name.
     */
    private DataRow createMissNodeErrMsg(String node) {
        String errMsg = messageHelper.getAsFormat("smt.msg.0856", node);
        DataRow errRow = DataRowImpl.create();
        errRow.setObject("msg_code", "SMT0856");
        errRow.setObject("msg", errMsg);
        return errRow;
    }

    /**
     * Checks Machine, then Board, Parts and Mounts in that order and reports only the first one
     * missing; null means all four exist.
     */
    private DataRow validateNodes(Element machineNode) {
        if (null == machineNode) {
            return this.createMissNodeErrMsg("Machine");
        }
        Element blockNode = machineNode.element("Board");
        if (null == blockNode) {
            return this.createMissNodeErrMsg("Board");
        }
        Element posNode = machineNode.element("Parts");
        if (null == posNode) {
            return this.createMissNodeErrMsg("Parts");
        }
        Element locNode = machineNode.element("Mounts");
        if (null == locNode) {
            return this.createMissNodeErrMsg("Mounts");
        }
        return null;
    }

    /**
     * Scans only the direct children of Board and returns the trimmed BlockCount of the first
     * child carrying that attribute, or null when none does. An attribute on Board itself is not
     * read.
     */
    private String getBlockCount(Element blockNode) {
        String blockCountStr = null;
        Iterator<Element> elementIterator = blockNode.elementIterator();
        while (elementIterator.hasNext()) {
            Element chilElement = elementIterator.next();
            Attribute attribute = chilElement.attribute("BlockCount");
            if (null != attribute) {
                blockCountStr = attribute.getText().trim();
                break;
            }
        }
        return blockCountStr;
    }

    /**
     * Accepts an optional leading sign followed by one or more digits, so "+4" and "-12" match
     * while "", "4.0" and " 4" do not. It does not check int range.
     */
    private boolean isInteger(String str) {
        String regx = "^[-\\+]?[\\d]+$";
        Pattern pattern = Pattern.compile(regx);
        return pattern.matcher(str).matches();
    }

    /**
     * Returns true for six model values taken from YamahaSmtModelProEnum. For these models
     * parseAtt ignores the file's BlockCount and emits one row per mount.
     */
    private boolean isAssignModel(String model) {
        if (Objects.equals(model, YamahaSmtModelProEnum.YAMAHA_YS12.getSmtModelPro()) || Objects.equals(model, YamahaSmtModelProEnum.YAMAHA_YS12F.getSmtModelPro())
                || Objects.equals(model, YamahaSmtModelProEnum.YAMAHA_YS24.getSmtModelPro()) || Objects.equals(model, YamahaSmtModelProEnum.YAMAHA_YG12.getSmtModelPro())
                || Objects.equals(model, YamahaSmtModelProEnum.YAMAHA_YS12P.getSmtModelPro()) || Objects.equals(model, YamahaSmtModelProEnum.YAMAHA_YG12F.getSmtModelPro())) {
            return true;
        }
        return false;
    }

    /**
     * Builds one DsTmp per Parts child that has a non-empty Setno. A part without one is dropped
     * even if it has tray attributes, because the tray step below only updates entries already in
     * the list. No is read from the part element itself, while the other values come from its
     * children.
     */
    private List<Yamaha122Analysis.DsTmp> iteratorPartNode(Element partsNode) {
        List<Yamaha122Analysis.DsTmp> dsTmpList = new ArrayList<>();
        Iterator<Element> partNodeIterator = partsNode.elementIterator();
        while (partNodeIterator.hasNext()) {
            Yamaha122Analysis.DsTmp dsTmp = new Yamaha122Analysis.DsTmp();
            Element partNode = partNodeIterator.next();
            String no = partNode.attributeValue("No");
            String partsName = this.getPartsNameAttributeValue(partNode);
            String setno = this.getSetnoAttributeValue(partNode);
            if (!StringUtils.isEmpty(setno)) {
                dsTmp.setNo(no);
                dsTmp.setMtrlCode(partsName);
                dsTmp.setPosCode(setno);
                dsTmpList.add(dsTmp);
            }
            String traySt = this.getTrayStAttributeValue(partNode);
            String trayEn = this.getTrayEnAttributeValue(partNode);
            // TrayEn is only checked for presence. When both tray values exist, every listed entry
            // with the same No, including earlier duplicates, gets a position code of "T" plus
            // TraySt left-padded with zeros to three characters. For example, "5" becomes "T005",
            // while "1234" gives "T1234".
            if (!StringUtils.isEmpty(traySt) && !StringUtils.isEmpty(trayEn)) {
                List<Yamaha122Analysis.DsTmp> currentNoDsTmpCollection = dsTmpList.parallelStream().filter(x -> java.util.Objects.equals(x.getNo(), no)).collect(Collectors.toList());
                if (null != currentNoDsTmpCollection && currentNoDsTmpCollection.size() > 0) {
                    for (Yamaha122Analysis.DsTmp currentDsTmp : currentNoDsTmpCollection) {
                        String newTraySt = org.apache.commons.lang3.StringUtils.leftPad(traySt, 3, '0');
                        currentDsTmp.setPosCode("T" + newTraySt);
                    }
                }
            }
        }
        return dsTmpList;
    }

    /**
     * This lookup and the three below share one rule: take the trimmed attribute from the first
     * direct child of the part that has it, or return an empty string when none does.
     */
    private String getPartsNameAttributeValue(Element partNode) {
        String partsName = "";
        Iterator<Element> elementIterator = partNode.elementIterator();
        while (elementIterator.hasNext()) {
            Element part = elementIterator.next();
            Attribute attribute = part.attribute("PartsName");
            if (null != attribute) {
                partsName = attribute.getText().trim();
                break;
            }
        }
        return partsName;
    }

    private String getSetnoAttributeValue(Element partNode) {
        String seetno = "";
        Iterator<Element> elementIterator = partNode.elementIterator();
        while (elementIterator.hasNext()) {
            Element part = elementIterator.next();
            Attribute attribute = part.attribute("Setno");
            if (null != attribute) {
                seetno = attribute.getText().trim();
                break;
            }
        }
        return seetno;
    }

    private String getTrayStAttributeValue(Element partNode) {
        String traySt = "";
        Iterator<Element> elementIterator = partNode.elementIterator();
        while (elementIterator.hasNext()) {
            Element part = elementIterator.next();
            Attribute attribute = part.attribute("TraySt");
            if (null != attribute) {
                traySt = attribute.getText().trim();
                break;
            }
        }
        return traySt;
    }


    private String getTrayEnAttributeValue(Element partNode) {
        String trayEn = "";
        Iterator<Element> elementIterator = partNode.elementIterator();
        while (elementIterator.hasNext()) {
            Element part = elementIterator.next();
            Attribute attribute = part.attribute("TrayEn");
            if (null != attribute) {
                trayEn = attribute.getText().trim();
                break;
            }
        }
        return trayEn;
    }

    /**
     * @param locNode
     * @description <Mounts>
     * <SBoard Exec="0" Comp="1" Nozzle="0" X="177.630" Y="39.870" R="0.000" Comment="L38"/>
     * <SBoard Exec="0" Comp="1" Nozzle="0" X="173.830" Y="36.550" R="0.000" Comment="L37"/>
     * <SBoard Exec="0" Comp="1" Nozzle="0" X="169.030" Y="32.350" R="0.000" Comment="L36"/>
     * <SBoard Exec="0" Comp="1" Nozzle="0" X="165.230" Y="29.030" R="0.000" Comment="L35"/>
     * <SBoard Exec="0" Comp="2" Nozzle="0" X="192.100" Y="204.860" R="0.000" Comment="L21"/>
     * <SBoard Exec="0" Comp="2" Nozzle="0" X="188.300" Y="201.540" R="0.000" Comment="L20"/>
     * </Mounts>
     */
    private List<DataRow> iteratorLocNode(DataRow smtPgmAnalysisTableFileInfoForm, int blockCount, Element locNode,
                                          List<Yamaha122Analysis.DsTmp> dsTmpList) {
        // Each child of Mounts yields blockCount identical rows only when all three hold: Exec is
        // exactly "0" after trimming, Comp equals the No of some DsTmp, and Comment is non-empty.
        // Every other mount is skipped without an error.
        List<DataRow> smtPgmAnalysisResultFormList = new ArrayList<>();
        Iterator<Element> locIterator = locNode.elementIterator();

        while (locIterator.hasNext()) {
            Element partElement = locIterator.next();
            Attribute execAttribute = partElement.attribute("Exec");
            String exec = null;
            if (null != execAttribute) {
                exec = execAttribute.getText().trim();
            }
            String comp = null;
            Attribute compAttribute = partElement.attribute("Comp");
            if (null != compAttribute) {
                comp = compAttribute.getText().trim();
            }
            String comment = null;
            Attribute commentAttribute = partElement.attribute("Comment");
            if (null != commentAttribute) {
                comment = commentAttribute.getText().trim();
            }
            BigDecimal x = null;
            Attribute xAttribute = partElement.attribute("X");
            if (null != xAttribute) {
                // X, Y and R are parsed as BigDecimal, so a non-numeric value throws
                // NumberFormatException and aborts the whole parse. A missing attribute leaves
                // that value null in the row.
                x = new BigDecimal(xAttribute.getText().trim());
            }
            BigDecimal y = null;
            Attribute yAttribute = partElement.attribute("Y");
            if (null != yAttribute) {
                y = new BigDecimal(yAttribute.getText().trim());
            }
            BigDecimal r = null;
            Attribute rAttribute = partElement.attribute("R");
            if (null != rAttribute) {
                r = new BigDecimal(rAttribute.getText().trim());
            }

            // comp is assigned twice and so is not effectively final; this copy lets the lambda
            // below use it.
            String compFinal = comp;
            List<Yamaha122Analysis.DsTmp> collect = dsTmpList.parallelStream().filter(currentDsTmp -> java.util.Objects.equals(currentDsTmp.getNo(), compFinal)).collect(Collectors.toList());
            if (Objects.equals(exec, "0")
                    && null != collect && collect.size() > 0) {
                // When several parts share the same No, the first one in Parts order wins.
                Yamaha122Analysis.DsTmp dsTmp = collect.get(0);
                if (!StringUtils.isEmpty(comment)) {
                    // Example from the Mounts sample: Exec "0", Comp "1", Comment "L38" with
                    // blockCount 2 adds two rows. Each has point_loc L38, x 177.630, y 39.870, r
                    // 0.000, and the position and material of part No 1.
                    for (int i = 0; i < blockCount; i++) {
                        DataRow analysisResultForm = DataRowImpl.create();
                        analysisResultForm.setObject("dev_code", smtPgmAnalysisTableFileInfoForm.getString("dev_code"));
                        String dsTmpPosCode = dsTmp.getPosCode();

                        analysisResultForm.setObject("pos_code", dsTmpPosCode);
                        analysisResultForm.setObject("mtrl_code", dsTmp.getMtrlCode());
                        analysisResultForm.setObject("point_loc", comment);
                        // Each row carries a dosage of one, so a mount repeated over blocks
                        // contributes blockCount rows of one each.
                        analysisResultForm.setObject("dosage", BigDecimal.ONE);
                        analysisResultForm.setObject("x_point", x);
                        analysisResultForm.setObject("y_point", y);
                        analysisResultForm.setObject("r_point", r);
                        // posCode is never null or empty here, since parts enter the list only
                        // with a Setno and tray codes start with "T". A signed integer below 100
                        // gives sub_code "1" and anything else gives "2": "12" and "-5" give 1,
                        // while "120" and "T005" give 2. A digit string beyond int range throws.
                        if (this.isInteger(dsTmpPosCode) && Integer.parseInt(dsTmpPosCode) < 100) {
                            analysisResultForm.setObject("sub_code", "1");
                        } else {
                            analysisResultForm.setObject("sub_code", "2");
                        }
                        smtPgmAnalysisResultFormList.add(analysisResultForm);
                    }
                }
            }
        }
        return smtPgmAnalysisResultFormList;
    }

    /**
     * Reads the pro_prm settings row nested in the current device row. Both getters below return
     * an empty string when their key is absent or empty.
     */
    private DataRow getProPrm() {
        DataRow proPrm = this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        return proPrm;
    }

    private String getProPrmSmtModelPro() {
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("smt_model_pro") ? proPrm.getString("smt_model_pro") : "";
    }

    private String getEncodeCode() {
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    /**
     * Part record linking a Parts entry's No to its material name and position code.
     * iteratorPartNode fills it and iteratorLocNode matches mounts to it by Comp. posCode holds
     * either the Setno or a tray code such as "T005".
     */
    class DsTmp {
        /**
         * 零件编号
         */
        private String no;
        /**
         * 零件名
         */
        private String mtrlCode;
        /**
         * Setno
         */
        private String posCode;

        public String getNo() {
            return no;
        }

        public void setNo(String no) {
            this.no = no;
        }

        public String getMtrlCode() {
            return mtrlCode;
        }

        public void setMtrlCode(String mtrlCode) {
            this.mtrlCode = mtrlCode;
        }

        public String getPosCode() {
            return posCode;
        }

        public void setPosCode(String posCode) {
            this.posCode = posCode;
        }
    }
}
