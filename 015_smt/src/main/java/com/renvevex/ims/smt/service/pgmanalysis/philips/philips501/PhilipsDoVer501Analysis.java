/*
 * Turns one XML placement-program attachment into result rows for the current device, or into a
 * single error row when a check fails. parseAtt first checks that the device appears among the
 * device rows whose pro_ana_id is SPRO009. It then decodes the attachment bytes with the
 * configured charset and collects one CdsTmpDto per Lane of every Feeder under Setup's Section
 * children. Each of these records a position code built from section, feeder position and lane. It
 * then walks the Pick nodes under each top-level PpmActions, rebuilds the same position code, and
 * emits one row per matching CdsTmpDto.
 */
package com.renvevex.ims.smt.service.pgmanalysis.philips.philips501;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.philips.PhilipsCommonMethod;
import com.renvevex.ims.smt.service.pgmanalysis.philips.dto.CdsTmpDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * @description: pgm（A-B面）中xml的 Setup 与 PpmActions 节点解析
 **/
public class PhilipsDoVer501Analysis extends AbstractPgmAnalysis {

    //logger
    private Logger logger = LoggerFactory.getLogger(PhilipsDoVer501Analysis.class);



    //message helper
    private MessageHelper messageHelper;



    /**
     * constructor
     * @param appBeanContext
     */
    public PhilipsDoVer501Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);


        // Supplies every localized error text built below, so it must be set before parseAtt runs.
        this.messageHelper = appBeanContext.getMessageHelper();


    }


    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        // Each failed check adds exactly one error row and returns at once, so a result never
        // holds both errors and rows.
        ParserResult result = new ParserResult();



        //attatchment encode code
        String encodeCode = getEncodeCode();
        //编码
        Charset charset = StringUtils.isNotEmpty(encodeCode) ?
                Charset.forName(encodeCode) : StandardCharsets.UTF_8;

        //errorMsg
        List<DataRow> errorMsgList = new ArrayList<>();
        //resultForm
        List<DataRow> resultFormList = new ArrayList<>();



        //触发的pl_dev
        DataRow currentPlDevRow = getCurrentPlDevRow();
        //dev_code
        String devCode = currentPlDevRow.getString("dev_code");
        // dmd_code only feeds the SMT0854 message shown when no SPRO009 rows exist.
        String dmdCode = currentPlDevRow.getString("dmd_code");


        Map<String,Object> proPrMap = new HashMap<>(16);


        //ds 解析的file_info
        DataTable tableFileInfoList = getPlDevTable();

        //过滤SPRO009
        List<DataRow> dsDevList = tableFileInfoList
                .stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"),"SPRO009"))
                .collect(Collectors.toList());



        //如果找不到 SPRO009，报错return，找得到再下一步进行处理
        if (null != dsDevList && dsDevList.size() > 0) {

            //如果找不到
            java.util.Optional<DataRow> findAny = dsDevList.stream()
                    .filter(x -> Objects.equals(x.getString("dev_code"), devCode))
                    .findAny();
            // SPRO009 rows exist but none has this dev_code, so the attachment is rejected with
            // SMT0855.
            if (!findAny.isPresent()) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0855", new Object[]{devCode});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0855");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
                result.addErrorList(errorMsgList);
                return result;
            }
        }else {
            //提示
            String spro009Name = messageHelper.get("pro_ana_id.SPRO009");
            // No device row carries SPRO009 at all; the message names the device, the dmd_code and
            // the localized name of SPRO009.
            String errMsg = messageHelper.getAsFormat("smt.msg.0854", new Object[]{devCode,dmdCode,spro009Name});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0854");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
            result.addErrorList(errorMsgList);
            return result;
        }



        //file
        Document document = SmtPgmAnalysisUtil
                .readFile2Document(attRow.getBytes("att_data"), charset);
        //root node
        Element root = document.getRootElement();



        //Setup节点中的Section子节点中的Feeder-该节点的元素
        List<CdsTmpDto> cdsTmpDtoList = new ArrayList<>();


        //Setup节点
        Element setupNode = PhilipsCommonMethod.findElementRecursion(root, "Setup");
        // Setup is searched for recursively below the root, so it may sit at any depth; without it
        // no position data exists to match picks against.
        if (null == setupNode) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0856", new Object[]{"Setup"});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0856");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
            result.addErrorList(errorMsgList);
            return result;
        }


        //获取Setup节点下的Section子节点-循环获取所有Feeder节点中元素，添加到结果list中
        List<DataRow> tmpErrList = iteratorSubOfSetupNodeToAddCdsTmpDto(attRow.getString("att_name"),cdsTmpDtoList,setupNode);
        // A Section without SectionNum aborts here, before any PpmActions is read, so no result
        // rows are produced.
        if (null != tmpErrList && tmpErrList.size() > 0) {
            errorMsgList.addAll(tmpErrList);
            result.addErrorList(errorMsgList);
            return result;
        }

        //获取所有PpmActions节点
        List<Element> ppmActionsNodesList = root.elements("PpmActions");
        //迭代，添加resultForm返回list中
        List<DataRow> tmpErrList2 = iteratorPpmActionNodesToAddResultForm(attRow.getString("att_name")
                ,cdsTmpDtoList,ppmActionsNodesList,resultFormList);

        // PpmActions are taken only as direct children of the root, unlike Setup; a PpmActions
        // without PpmPos aborts, and rows already built for earlier PpmActions are dropped with
        // it.
        if (null != tmpErrList2 && tmpErrList2.size() > 0) {
            errorMsgList.addAll(tmpErrList2);
            result.addErrorList(errorMsgList);
            return result;
        }

        // On this path errorMsgList is still empty, so the result carries an empty error list plus
        // every built row.
        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);

        return result;
    }


    /**
     * Only direct children of Setup named Section, in any letter case, are read; other children
     * are skipped. The first Section lacking SectionNum returns a one-row error list. DTOs already
     * added for earlier Sections stay in cdsTmpDtoList.
     */
    private List<DataRow> iteratorSubOfSetupNodeToAddCdsTmpDto(String fileName,List<CdsTmpDto> cdsTmpDtoList, Element setupNode) {
        debug("method:[{}] begin", "iteratorSubOfSetupNodeToAddCdsTmpDto");



        //errorMsg
        List<DataRow> tmpErrList = new ArrayList<>();


        List<Element> elements = setupNode.elements();

        for (Element sectionNode : elements) {
            //只过滤Section节点
            if (!StringUtils.equalsIgnoreCase( sectionNode.getName(), "Section")) {
                continue;
            }

            //section_num
            Element sectionNum = sectionNode
                    .element("SectionNum");
            if (null == sectionNum) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0856", new Object[]{"SectionNum"});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0856");
                errRow.setObject("msg", errMsg);
                tmpErrList.add(errRow);
                return tmpErrList;
            }
            // getStringValue returns the text of SectionNum including any descendant text, and
            // becomes the section prefix of every position code in this Section.
            String aSectionNum = sectionNum.getStringValue();




            // Feeder nodes are gathered at any depth below the Section, not only as direct
            // children.
            List<Element> feederNodesList = new ArrayList<>();


            //iterator child,all feeder node to cdsTmpDtoList
            SmtPgmAnalysisUtil.getElementsWithRecursion(sectionNode,
                    x -> StringUtils.equalsIgnoreCase(x.getName(),"Feeder"), feederNodesList);

            //iteratorFeederNode children
            iteratorFeederNode(aSectionNum,feederNodesList,cdsTmpDtoList);


        }


        debug("method:[{}] complete", "iteratorSubOfSetupNodeToAddCdsTmpDto");
        return tmpErrList;
    }


    private void iteratorFeederNode(
            String aSectionNum
            ,List<Element> feederNodesList
            , List<CdsTmpDto> cdsTmpDtoList) {
        debug("method:[{}] begin", "iteratorFeederNode");


        // The map is cleared and refilled for each feeder, so values never leak from one feeder to
        // the next.
        Map<String, String> aMap = new HashMap<>(16);

        for (Element feederNode : feederNodesList) {

            //add元素
            aMap.clear();
            aMap = PhilipsCommonMethod.getAllEndElement(aMap, feederNode);

            //lane
            List<Element> laneNodeList = feederNode.elements("Lane");
            // A feeder with no Lane children adds no CdsTmpDto, so its picks can never match.
            if (null != laneNodeList && laneNodeList.size() > 0) {

                for (Element lanNode : laneNodeList) {
                    //add元素
                    Map<String, String> tmpMap = new HashMap<>(16);
                    tmpMap = PhilipsCommonMethod.getAllEndElement(tmpMap, lanNode);
                    // Lane values are merged over the feeder's values, so a lane key overrides a
                    // feeder key of the same name. aMap is not reset between lanes of one feeder,
                    // so a key set by an earlier lane stays unless a later lane overrides it.
                    aMap.putAll(tmpMap);


                    CdsTmpDto cdsTmpDto = new CdsTmpDto();
                    cdsTmpDto.setSubCode( aSectionNum);
                    cdsTmpDto.setMtrlCode(aMap.get("PartNum"));
                    //补全两位数
                    String feederPos = StringUtils.trimToEmpty(aMap.get("FeederPos"));
                    cdsTmpDto.setTopGuidePosition(aMap.get("TopGuidePosition"));

                    String laneNum = aMap.get("LaneNum");
                    // FeederPos is left-padded to two digits and cut to its last two. Section "1",
                    // FeederPos "7" and LaneNum "2" give "1-07-2". FeederPos "123" gives "23", an
                    // empty FeederPos gives "00", and a missing LaneNum is concatenated as "null".
                    cdsTmpDto.setPosCode(aSectionNum + "-" +
                            StringUtils.right(StringUtils.leftPad(feederPos,2,'0'),2) + "-" +
                            laneNum);

                    cdsTmpDtoList.add(cdsTmpDto);
                }
            }

        }

        debug("method:[{}] complete", "iteratorFeederNode");
    }


    /**
     *
     * 过滤Pick，添加ResultForm到返回list中
     *
     * @param fileName
     * @param cdsTmpDtoList
     * @param ppmActionsNodesList
     * @param resultFormList
     * @return
     */
    private List<DataRow> iteratorPpmActionNodesToAddResultForm(String fileName,List<CdsTmpDto> cdsTmpDtoList
            ,List<Element> ppmActionsNodesList,List<DataRow> resultFormList) {
        // Fills resultFormList in place and returns only errors. Each PpmActions' PpmPos value
        // plays the role of SectionNum, so picks are matched only against feeders of the Section
        // with the same number.
        debug("method:[{}] begin", "iteratorPpmActionNodesToAddResultForm");

        //errorMsg
        List<DataRow> tmpErrList = new ArrayList<>();

        if (null != ppmActionsNodesList && ppmActionsNodesList.size() > 0) {



            for (Element ppmActionsNode : ppmActionsNodesList) {



                //ppm_position
                Element ppmPosNode = ppmActionsNode
                        .element("PpmPos");
                // The first PpmActions without PpmPos stops the loop with one error row; later
                // PpmActions are not read.
                if (null == ppmPosNode) {
                    String errMsg = messageHelper.getAsFormat("smt.msg.0856", new Object[]{"PpmPos"});
                    DataRow errRow = DataRowImpl.create();
                    errRow.setObject("msg_code", "SMT0856");
                    errRow.setObject("msg", errMsg);
                    tmpErrList.add(errRow);
                    return tmpErrList;
                }
                String aSectionNum = ppmPosNode.getStringValue();




                //迭代所有Pick节点
                List<Element> pickNodesList = new ArrayList<>();
                // Pick nodes are collected at any depth below this PpmActions.
                SmtPgmAnalysisUtil.getElementsWithRecursion(ppmActionsNode,
                        x -> StringUtils.equalsIgnoreCase(x.getName(),"Pick"), pickNodesList);
                //iterator
                iteratorPickNodes(aSectionNum, cdsTmpDtoList, pickNodesList, resultFormList);
            }           //end ppmActionsNode


            debug("method:[{}] complete", "iteratorPpmActionNodesToAddResultForm");
            return tmpErrList;


        }           //end ppmActionsNodesList
        // No top-level PpmActions is not an error: parseAtt then returns no rows and no errors.
        debug("ppmActionsNodes is null or size is 0,return.");
        return tmpErrList;
    }


    /**
     * Joins each Pick to the Lane entries built from Setup through the shared position code, then
     * writes one row per match. It combines the lane's material and position data with the pick's
     * coordinates.
     */
    private void iteratorPickNodes(
            String aSectionNum
            ,List<CdsTmpDto> cdsTmpDtoList, List<Element> pickNodesList
            ,List<DataRow> resultFormList) {
        debug("method:[{}] begin", "iteratorPickNodes");



        Map<String, String> aMap = new HashMap<>(16);


        //获取pl_dev的dev_code
        String devCode = getCurrentPlDevRow().getString("dev_code");

        for (Element pickNode : pickNodesList) {
            //add元素
            aMap.clear();
            // Each pick starts from a cleared map, so coordinates and ElRef never carry over from
            // the previous pick.
            aMap = PhilipsCommonMethod.getAllEndElement(aMap, pickNode);

            //反推出对应的pos_code
            String feederPos = StringUtils.trimToEmpty(aMap.get("FeederPos"));
            String laneNum = aMap.get("LaneNum");
            // Uses the same padding rule as iteratorFeederNode, so PpmPos "1", FeederPos "7" and
            // LaneNum "2" give "1-07-2" and meet the Setup entry built for that lane.
            String aPosCode = aSectionNum + "-" +
                    StringUtils.right(StringUtils.leftPad(feederPos,2,'0'),2) + "-" +
                    laneNum;



            //filter posCode,foreach 构造
            List<CdsTmpDto> collect = cdsTmpDtoList
                    .stream()
                    .filter(x -> StringUtils.equalsIgnoreCase(x.getPosCode(), aPosCode))
                    .collect(Collectors.toList());
            // Position codes are compared ignoring case. A pick with no matching entry is skipped
            // silently, while a position code shared by several lane entries yields one row per
            // entry.
            if (null != collect && collect.size() > 0) {

                for (CdsTmpDto cdsTmpDto : collect) {


                    DataRow resultForm = DataRowImpl.create();
                    //dev_code,sub_code,pos_code,mtrl_code
                    resultForm.setObject("dev_code",devCode);
                    resultForm.setObject("sub_code",cdsTmpDto.getSubCode() );
                    resultForm.setObject("pos_code",cdsTmpDto.getPosCode());
                    resultForm.setObject("mtrl_code",cdsTmpDto.getMtrlCode());
                    resultForm.setObject("fed_desc",cdsTmpDto.getFedDesc());
                    //topGuidePosition
                    resultForm.setObject("topguidepos",cdsTmpDto.getTopGuidePosition());


                    // X, Y and Rz are converted with BigDecimal.ZERO passed as the fallback value.
                    resultForm.setObject("x_point", SmtPgmAnalysisUtil.strToBigDecimal(aMap.get("X"),BigDecimal.ZERO));
                    resultForm.setObject("y_point"
                            , SmtPgmAnalysisUtil.strToBigDecimal(aMap.get("Y"),BigDecimal.ZERO));
                    //Rz
                    resultForm.setObject("r_point"
                            , SmtPgmAnalysisUtil.strToBigDecimal(aMap.get("Rz"),BigDecimal.ZERO));
                    resultForm.setObject("point_loc", aMap.get("ElRef"));
                    //dosage
                    resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ?
                            BigDecimal.ONE : BigDecimal.ZERO);


                    resultFormList.add(resultForm);
                }                                           //end 构造

            }

        }           //end pick






        debug("method:[{}] complete", "iteratorPickNodes");
    }



    /**
     * 获取当前pl_dev的pro_prm
     * @return
     */
    private DataRow getProPrm(){
        // Reads the program parameters stored as a nested DataRow under pro_prm of the current
        // device row.
        DataRow proPrmRow = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        return proPrmRow;
    }


    /**
     * 读取attachment 编码
     * @return
     */
    private String getEncodeCode(){
        DataRow proPrm = getProPrm();
        // An empty string makes parseAtt fall back to UTF-8; a non-empty name is passed to
        // Charset.forName, which throws for an unsupported name.
        return proPrm.existsAndNotEmpty("encode_code")
                ? proPrm.getString("encode_code") : "";
    }

    /**
     * 仅日志输出 debug
     *
     * @param message
     * @param params
     */
    private void debug(String message, Object... params) {
        // Skips the logger call entirely when debug output is disabled.
        if (logger.isDebugEnabled()) {
            logger.debug(message, params);
        }
    }
}
