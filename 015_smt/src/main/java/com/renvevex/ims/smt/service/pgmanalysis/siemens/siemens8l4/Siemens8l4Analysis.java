/*
 * Turns a placement program, stored as XML in the att_data bytes of an attachment row, into result
 * rows: one per placement, per matching pickup, per board copy. parseAtt reads the root's direct
 * children into small DTO lists in a fixed order: stations, parts, placements, pickups, shapes,
 * components and panels. Later steps look up earlier lists by OID, compared ignoring case. A
 * missing section adds a coded message to a shared error list, but parsing goes on, so one result
 * can carry both rows and errors. The charset, sub count, device map, material prefix and splitter
 * come from the pro_prm row of the current device row.
 */
package com.renvevex.ims.smt.service.pgmanalysis.siemens.siemens8l4;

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
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * <b>Description</b>: 主要用做西门子四代贴片机CP文件的runcard解析
 */
public class Siemens8l4Analysis extends AbstractPgmAnalysis {

    /**
     * Used only through the debug helper at the end of the class.
     */
    private Logger logger = LoggerFactory.getLogger(Siemens8l4Analysis.class);

    /**
     * Taken from the bean context in the constructor; every error text below is formatted through
     * it from a key such as smt.msg.0843 and stored next to a matching msg_code such as SMT0843.
     */
    private MessageHelper messageHelper;

    public Siemens8l4Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * The steps run in a needed order. Stations come first because pickups read their device code
     * and table count from them. Parts come before placements and pickups because both copy
     * material codes from parts. The final join reads every list. Errors go into one shared list
     * and never stop the later steps.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {

        ParserResult result = new ParserResult();

        String encodeCode = this.getEncodeCode();
        // An empty or missing encode_code falls back to UTF-8; a non-empty name goes straight to
        // Charset.forName, so an unknown name throws there rather than falling back.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;

        //设备表的数据
        List<DeviceDsDto> deviceDsDtoList = new ArrayList<>();

        List<DataRow> errorMsgList = new ArrayList<>();
        List<DataRow> resultFormList = new ArrayList<>();
        // 读取xml文件
        Document document = SmtPgmAnalysisUtil.readFile2Document(attRow.getBytes("att_data"),charset);
        // 读取xml顶级元素,根元素
        Element topNode = document.getRootElement();

        // sub_count, or 0 when absent; this becomes the table count of any pickup whose station
        // matches no device.
        int cTabCn = this.getProPrmSubCount();
        // The device_map text, split by the shared utility, is passed along with the sub count so
        // that each station name can be resolved to a device code.
        Map<String,String> deviceMap = SmtPgmAnalysisUtil.splitDeviceMap(this.getProPrmDeviceMap());

        this.doWithSecondNode(cTabCn,deviceMap, topNode,deviceDsDtoList);

        //设备表数据为空情况下报错
        if(null == deviceDsDtoList || deviceDsDtoList.size() <= 0){
            String errMsg = messageHelper.getAsFormat("smt.msg.0843", new Object[0]);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code","SMT0843");
            errRow.setObject("msg",errMsg);
            errorMsgList.add(errRow);
        }

        List<PartDsDto> partDsDtoList = new ArrayList<>();
        // 处理FolderType为1025的folder节点
        this.doWithFolder(topNode,partDsDtoList,errorMsgList);

        List<CadDsDto> cadDsDtoList = new ArrayList<>();
        this.doWithCcPlacementLink(topNode,cadDsDtoList,partDsDtoList,errorMsgList);

        List<FedDsDto> fedDsDtoList = new ArrayList<>();
        this.doWithCcPickupLink(cTabCn,topNode,deviceDsDtoList,fedDsDtoList,partDsDtoList,errorMsgList);

        List<ShapeDsDto> shapeDsDtoList = new ArrayList<>();
        this.doWithCcComponentShape(topNode,shapeDsDtoList);

        List<ComDsDto> comDsDtoList = new ArrayList<>();
        this.doWithCcComponent(topNode,comDsDtoList);

        List<PanelDsDto> panelDsDtoList = new ArrayList<>();
        this.doWithCcPanelNameCol(topNode,panelDsDtoList);

        // Number of copies made of each result row. It starts at 1 and changes only when
        // is_single_pro is "Y" (any case) and at least one CPanelNameCol was read.
        Integer aBoardCn = 1;

        String isSinglePro = this.getProPrmIsSinglePro();
        if(StringUtils.equalsIgnoreCase(isSinglePro,"Y") && null != panelDsDtoList && panelDsDtoList.size() > 0){
            // Takes the largest count over the Lvl groups. For example, Lvl values 1, 1, 2 give
            // counts 2 and 1, so every row is emitted twice. get() cannot fail because the list
            // was checked non-empty.
            PanelDsDto panelDsDto = panelDsDtoList.stream().max(Comparator.comparing(PanelDsDto::getIcount)).get();
            aBoardCn = panelDsDto.getIcount();
            // A zero count is raised to 1 so the copy loop still runs once for each pickup.
            if(aBoardCn == 0){
                aBoardCn = 1;
            }
        }

        // Must run last, since it joins placements, pickups, components and shapes filled above
        // into resultFormList.
        this.iteratorCadDsDto(aBoardCn,fedDsDtoList,cadDsDtoList,comDsDtoList,shapeDsDtoList,resultFormList,errorMsgList);

        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);
        return result;
    }

    /**
     * <pre>
     *     <b>Description</b>:
     *      处理folder节点
     */
    private void doWithSecondNode(int subCount, Map<String,String> devInfoMap,Element topNode,List<DeviceDsDto> deviceDsDtoList){
        // topNode.elements()  获取根节点下一层的子元素列表
        List<Element> subOfTopNodeList = topNode.elements();

        Element aNode = null;
        // Scans the root's children from last to first, so stations from later folders enter the
        // list first; a pickup later takes whichever matching station findAny returns.
        for(int i = subOfTopNodeList.size()-1;i>=0;i--){
            aNode = subOfTopNodeList.get(i);

            this.debug("current element:[{}]",aNode.asXML());
            Attribute attribute = aNode.attribute("FolderType");
            // Only a Folder element whose FolderType is "1015" is read. The name is tested first,
            // so the attribute value is read only on Folder elements.
            if(StringUtils.equalsIgnoreCase(aNode.getName(),"Folder") && StringUtils.equalsIgnoreCase(attribute.getValue(),"1015")){
                List<Element> elementList = aNode.elements();
                // A matching folder with no children returns from the whole method, so folders
                // earlier in the document are not visited after it.
                if(null == elementList || elementList.size() <= 0){
                    return;
                }

                // Only ObjectName children count; their ObjectName attribute holds the station
                // name that getTabCn resolves.
                List<Element> subNodeList = elementList.stream()
                        .filter(x -> StringUtils.equalsIgnoreCase(x.getName(),"ObjectName"))
                        .collect(Collectors.toList());

                for(int k = 0;k<=subNodeList.size()-1;k++){
                    Element subNode = subNodeList.get(k);
                    // getTabCn receives the configured sub count and device map with the name; its
                    // result holds the device code at index 0 and the table count as text at index
                    // 1.
                    String[] refResult = SiemensCommonMethod.getTabCn(subCount,devInfoMap,subNode.attributeValue("ObjectName"));

                    DeviceDsDto deviceDsDto = new DeviceDsDto();
                    deviceDsDto.setOid(subNode.attributeValue("OID"));
                    deviceDsDto.setDevCode(refResult[0]);
                    BigDecimal refResult1Decimal = SmtPgmAnalysisUtil.strToBigDecimal(refResult[1],BigDecimal.ZERO);
                    // The count text is parsed with zero as the fallback and cut toward zero to a
                    // whole number, e.g. "2.9" gives 2 and "-1.5" gives -1.
                    deviceDsDto.setTabCn(refResult1Decimal.setScale(0, RoundingMode.DOWN).intValue());

                    deviceDsDtoList.add(deviceDsDto);
                }
            }
        }
    }

    /**
     * <pre>
     *     <b>Description</b>:
     *      处理folder节点
     */
    private void doWithFolder(Element rootElement,List<PartDsDto> partDsDtoList,List<DataRow> errorMsgList){
        // Only direct children of the root are searched, here and in every handler below.
        List<Element> elements = rootElement.elements();

        // Looks for a Folder with FolderType "1025". findAny on this sequential stream normally
        // yields the first one, and any further such folders are ignored.
        Optional<Element> folderElementFindAny = elements.stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getName(),"Folder") && StringUtils.equalsIgnoreCase(x.attributeValue("FolderType"),"1025"))
                .findAny();
        // A missing folder and a folder with no UserText children report the same SMT0870 code.
        // The part list then stays empty, so every later material lookup finds nothing.
        if(!folderElementFindAny.isPresent()){
            String errMsg = messageHelper.getAsFormat("smt.msg.0870", new Object[0]);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code","SMT0870");
            errRow.setObject("msg",errMsg);
            errorMsgList.add(errRow);
        }else{
            Element element = folderElementFindAny.get();
            List<Element> elementList = element.elements();
            // Any child that carries a UserText attribute, even an empty one, becomes a part: its
            // OID is the key, ObjectName the material code and UserText the name.
            List<Element> aNodeList = elementList.stream()
                    .filter(x -> null != x.attribute("UserText"))
                    .collect(Collectors.toList());

            if(null != aNodeList && aNodeList.size() > 0){
                for(Element aNode : aNodeList){
                    PartDsDto partDsDto = new PartDsDto();
                    partDsDto.setOid(aNode.attributeValue("OID"));
                    partDsDto.setMtrlCode(aNode.attributeValue("ObjectName"));
                    partDsDto.setMtrlName(aNode.attributeValue("UserText"));
                    partDsDtoList.add(partDsDto);
                }
            }else{
                String errMsg = messageHelper.getAsFormat("smt.msg.0870", new Object[0]);
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code","SMT0870");
                errRow.setObject("msg",errMsg);
                errorMsgList.add(errRow);
            }
        }
    }

    /**
     * <pre>
     *     <b>Description</b>:
     *      获取站位 处理cpPlacementLink
     */
    private void doWithCcPlacementLink(Element topNode,List<CadDsDto> cadDsDtoList,List<PartDsDto> partDsDtoList,List<DataRow> errorMsgList){
        List<Element> elements = topNode.elements();

        // Each CPlacementLink becomes a placement keyed by its spComponentPlacement value.
        // lPanelIndex is kept as sub code, although the result rows take their sub code from the
        // pickup instead.
        List<Element> aNodeList = elements.stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getName(),"CPlacementLink"))
                .collect(Collectors.toList());
        //如果有节点
        if(null != aNodeList && aNodeList.size() > 0){
            for(Element aNode : aNodeList){
                CadDsDto cadDsDto = new CadDsDto();
                cadDsDto.setOid(aNode.attributeValue("OID"));
                cadDsDto.setSubCode(aNode.attributeValue("lPanelIndex"));
                cadDsDto.setLocid(aNode.attributeValue("spComponentPlacement"));
                cadDsDtoList.add(cadDsDto);
            }
        }else{
            // With no links, SMT0849 is reported and the method returns, so the
            // CComponentPlacement pass is skipped and no rows can be built later.
            String errMsg = messageHelper.getAsFormat("smt.msg.0849", new Object[0]);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code","SMT0849");
            errRow.setObject("msg",errMsg);
            errorMsgList.add(errRow);
            return;
        }

        //用CComponentPlacement节点补全cadDsDtoList
        List<Element> ccomponentPlacementElementList = elements.stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getName(),"CComponentPlacement"))
                .collect(Collectors.toList());

        if(null != ccomponentPlacementElementList && ccomponentPlacementElementList.size() > 0){
            // Each placement element fills in every link that points to it, so two links to one
            // placement receive identical values.
            for(Element e : ccomponentPlacementElementList){
                // A link's spComponentPlacement is matched to the placement OID ignoring case. A
                // link with no matching placement keeps null coordinates, cid and material code.
                List<CadDsDto> sameOidCadDsDtoList = cadDsDtoList.stream()
                        .filter(x -> StringUtils.equalsIgnoreCase(x.getLocid(),e.attributeValue("OID")))
                        .collect(Collectors.toList());
                if(null != sameOidCadDsDtoList && sameOidCadDsDtoList.size() > 0){
                    for(CadDsDto cadDsDto : sameOidCadDsDtoList){
                        cadDsDto.setPointLoc(e.attributeValue("bstrRefDesignator"));
                        // Both offsets parse with zero as the fallback, and so does the angle
                        // below.
                        cadDsDto.setxPoint(SmtPgmAnalysisUtil.strToBigDecimal(e.attributeValue("dOffsetX"),BigDecimal.ZERO));
                        cadDsDto.setyPoint(SmtPgmAnalysisUtil.strToBigDecimal(e.attributeValue("dOffsetY"),BigDecimal.ZERO));

                        BigDecimal tmp = SmtPgmAnalysisUtil.strToBigDecimal(e.attributeValue("dAngle"),BigDecimal.ZERO);
                        // 弧度转换为角度，保留4位小数
                        BigDecimal rPointDecimal = NumberUtils.multiply(tmp,new BigDecimal("57.2957795130826")).setScale(4, RoundingMode.DOWN);

                        cadDsDto.setrPoint(rPointDecimal);
                        // spComponentRef becomes the cid. This is the key that pairs the placement
                        // with its pickups and with its CComponent in iteratorCadDsDto.
                        cadDsDto.setCid(e.attributeValue("spComponentRef"));

                        String spVal = e.attributeValue("spComponentRef");

                        // The material code comes from the part whose OID equals spComponentRef;
                        // with no such part it stays null.
                        Optional<PartDsDto> partDsDtoFindAny = partDsDtoList.stream()
                                .filter(x -> StringUtils.equalsIgnoreCase(x.getOid(),spVal)).findAny();
                        if(partDsDtoFindAny.isPresent()){
                            cadDsDto.setMtrlCode(partDsDtoFindAny.get().getMtrlCode());
                        }
                        // Only the exact text "1" marks a skipped placement; a missing bOmit or
                        // any other value gives "N".
                        cadDsDto.setIsSkip(Objects.equals(e.attributeValue("bOmit"),"1") ? "Y" : "N");
                    }
                }
            }
        }else{
            // No placement elements at all reports the same SMT0849 code as no links. The links
            // stay in the list without coordinates, cid or material code.
            String errMsg = messageHelper.getAsFormat("smt.msg.0849", new Object[0]);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code","SMT0849");
            errRow.setObject("msg",errMsg);
            errorMsgList.add(errRow);
        }
    }


    /**
     * <pre>
     *     <b>Description</b>:
     *      拾取动作 处理cpPickupLink
     */
    private void doWithCcPickupLink(int cTabCn,Element topNode, List<DeviceDsDto> deviceDsDtoList, List<FedDsDto> fedDsDtoList,List<PartDsDto> partDsDtoList,List<DataRow> errorMsgList){
        List<Element> elements = topNode.elements();

        List<Element> aNodeList = elements.stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getName(),"CPickupLink"))
                .collect(Collectors.toList());
        //如果有节点
        if(null != aNodeList && aNodeList.size() > 0){
            // Declared outside the loop but set in both branches on every pass, so no position
            // code carries over from one pickup to the next.
            String aPosCode = null;

            for(Element aNode : aNodeList){
                String aDevCode = "";
                // These defaults apply when spStation matches no device OID. The empty device code
                // later fails the device-table lookup, and the configured sub count serves as the
                // table count.
                Integer aTabCn = cTabCn;
                //spStation与设备表的OID对应，匹配出设备号和tabCn
                Optional<DeviceDsDto> deviceDsDtoFindAny = deviceDsDtoList.stream()
                        .filter(x -> StringUtils.equalsIgnoreCase(x.getOid(),aNode.attributeValue("spStation")))
                        .findAny();

                if(deviceDsDtoFindAny.isPresent()){
                    DeviceDsDto deviceDsDto = deviceDsDtoFindAny.get();
                    aDevCode = deviceDsDto.getDevCode();
                    aTabCn = deviceDsDto.getTabCn();
                }

                //拼出posCode 需要的参数 lTower lReserve nLocation lTrack lLevel aTabCn
                String lTowerValue = aNode.attributeValue("lTower");
                // lTower "0" builds a track-based position; any other value, including a missing
                // attribute, builds a tower-based one.
                if(StringUtils.equalsIgnoreCase("0",lTowerValue)){
                    String aStr = aNode.attributeValue("lReserve");
                    int aStrInt = 0;
                    if(CoreUtils.isInteger(aStr)){
                        aStrInt = Integer.parseInt(aStr);
                    }

                    // lReserve values "0", "1" and "2" become slots 1, 2 and 3; any other text,
                    // numeric or not, becomes 0. For example, "1" gives slot 2 and "5" gives 0.
                    if(StringUtils.equalsIgnoreCase(aStr,"0") || StringUtils.equalsIgnoreCase(aStr,"1") || StringUtils.equalsIgnoreCase(aStr,"2")){
                        aStrInt++;
                    }else{
                        aStrInt = 0;
                    }

                    // The location part is built from nLocation together with the table count of
                    // the matched station, or the default count.
                    String getPosCodeL4Result = SiemensCommonMethod.getPosCodeL4(aNode.attributeValue("nLocation"),aTabCn);
                    String autoCmpResult = SiemensCommonMethod.autoCmp(aNode.attributeValue("lTrack"),0);

                    StringBuffer sb = new StringBuffer();
                    // Format is "<location>-<track>-<slot>", with the adjusted lReserve number
                    // appended.
                    sb.append(getPosCodeL4Result).append("-").append(autoCmpResult).append("-").append(aStrInt);
                    aPosCode = sb.toString();
                    sb = null;
                }else{
                    String getPosCodeL4Result = SiemensCommonMethod.getPosCodeL4(aNode.attributeValue("nLocation"),aTabCn);
                    // This branch passes lLevel with 1 as the second autoCmp argument, while the
                    // track branch passes lTrack with 0.
                    String autoCmpResult = SiemensCommonMethod.autoCmp(aNode.attributeValue("lLevel"),1);

                    StringBuffer sb = new StringBuffer();
                    // Format is "<location>-T<tower>-<level>"; for example, lTower "2" puts "-T2-"
                    // in the middle.
                    sb.append(getPosCodeL4Result).append("-T").append(lTowerValue).append("-").append(autoCmpResult);
                    aPosCode = sb.toString();
                    sb = null;
                }

                // spComponentRef ties this pickup to placements with the same cid and to a part
                // for its material code.
                String aCid = aNode.attributeValue("spComponentRef");

                FedDsDto fedDsDto = new FedDsDto();
                fedDsDto.setOid(aNode.attributeValue("OID"));
                fedDsDto.setSid(aNode.attributeValue("spStation"));
                // Tower and station id are stored, but the final join reads only the cid, device
                // code and position code of a pickup.
                fedDsDto.setTower(lTowerValue);

                fedDsDto.setPosCode(aPosCode);
                fedDsDto.setCid(aCid);
                fedDsDto.setDevCode(aDevCode);

                Optional<PartDsDto> partDsDtoFindAny = partDsDtoList.stream()
                        .filter(x -> StringUtils.equalsIgnoreCase(aCid,x.getOid()))
                        .findAny();
                if(partDsDtoFindAny.isPresent()){
                    fedDsDto.setMtrlCode(partDsDtoFindAny.get().getMtrlCode());
                }
                fedDsDtoList.add(fedDsDto);
            }
        }else{
            //报错
            String errMsg = messageHelper.getAsFormat("smt.msg.0850", new Object[0]);
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code","SMT0850");
            errRow.setObject("msg",errMsg);
            errorMsgList.add(errRow);
        }
    }


    /**
     * <pre>
     *     <b>Description</b>:
     *      进料器规格表 处理CComponentShape
     */
    private void doWithCcComponentShape(Element topNode,List<ShapeDsDto> shapeDsDtoList){
        List<Element> elements = topNode.elements();

        // Each shape keeps its spDefaultFeederType code, which the final join maps to a feeder
        // label. No error is reported when there are none.
        List<Element> aNodeList = elements.stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getName(),"CComponentShape"))
                .collect(Collectors.toList());

        //如果有节点
        if(null != aNodeList && aNodeList.size() > 0){
            for(Element aNode : aNodeList){
                ShapeDsDto shapeDsDto = new ShapeDsDto();
                shapeDsDto.setOid(aNode.attributeValue("OID"));
                shapeDsDto.setFedDesc(aNode.attributeValue("spDefaultFeederType"));
                shapeDsDtoList.add(shapeDsDto);
            }
        }
    }

    /**
     * <pre>
     *     <b>Description</b>:
     *      处理CComponent
     */
    private void doWithCcComponent(Element topNode,List<ComDsDto> comDsDtoList){
        List<Element> elements = topNode.elements();

        // Each CComponent links a component OID to a shape OID through spComponentShapeRef. No
        // error is reported when there are none.
        List<Element> aNodeList = elements.stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getName(),"CComponent"))
                .collect(Collectors.toList());

        for(Element aNode : aNodeList){
            ComDsDto comDsDto = new ComDsDto();
            comDsDto.setOid(aNode.attributeValue("OID"));
            comDsDto.setCsrd(aNode.attributeValue("spComponentShapeRef"));
            comDsDtoList.add(comDsDto);
        }
    }

    /**
     * <pre>
     *     <b>Description</b>:
     *      组装结果行
     */
    private void iteratorCadDsDto(int aBoardCn,List<FedDsDto> fedDsDtoList,List<CadDsDto> cadDsDtoList,List<ComDsDto> comDsDtoList
            ,List<ShapeDsDto> shapeDsDtoList,List<DataRow> resultFormList,List<DataRow> errorMsgList){
        // Production-line device table supplied by the base class; a pickup's device code must
        // appear in its dev_code column.
        DataTable dsDevRowList = this.getPlDevTable();

        for(CadDsDto cadDsDto : cadDsDtoList){
            // Collects all pickups whose cid equals the placement's cid, ignoring case. A
            // placement without pickups yields no rows and no error. StringUtils.equalsIgnoreCase
            // also treats two nulls as equal.
            List<FedDsDto> subFedDsDtoList = fedDsDtoList.stream()
                    .filter(x -> StringUtils.equalsIgnoreCase(x.getCid(),cadDsDto.getCid()))
                    .collect(Collectors.toList());

            for(FedDsDto subFedDsDto : subFedDsDtoList){
                //从设备表中拿一条数据
                Optional<DataRowImpl> dsDevRowFindAny = dsDevRowList.stream()
                        .filter(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"),subFedDsDto.getDevCode()))
                        .findAny();
                // When no device row matches, SMT0851 is formatted with the pickup object and the
                // base row's pl_code. Only this pickup is skipped; others for the same placement
                // go on.
                if(!dsDevRowFindAny.isPresent()){
                    //报错提示
                    String errMsg = messageHelper.getAsFormat("smt.msg.0851",new Object[]{subFedDsDto,this.getBaseDataRow().getString("pl_code")});
                    DataRow errRow = DataRowImpl.create();
                    errRow.setObject("msg_code","SMT0851");
                    errRow.setObject("msg",errMsg);
                    errorMsgList.add(errRow);
                    continue;
                }

                String aFedDesc = null;
                // The feeder label follows a chain: the placement cid matches a CComponent OID,
                // whose shape reference matches a CComponentShape OID, whose feeder type code is
                // then mapped.
                Optional<ComDsDto> comDsDtoFindAny = comDsDtoList.stream()
                        .filter(x -> StringUtils.equalsIgnoreCase(x.getOid(),cadDsDto.getCid()))
                        .findAny();
                if(comDsDtoFindAny.isPresent()){
                    ComDsDto comDsDto = comDsDtoFindAny.get();

                    Optional<ShapeDsDto> shapeDsDtoFindAny = shapeDsDtoList.stream()
                            .filter(x -> StringUtils.equalsIgnoreCase(x.getOid(),comDsDto.getCsrd()))
                            .findAny();

                    if(shapeDsDtoFindAny.isPresent()){
                        ShapeDsDto shapeDsDto = shapeDsDtoFindAny.get();
                        // Six known codes map to fixed labels. A shape with an unlisted code
                        // leaves the label null, while a missing component or shape gives an empty
                        // string.
                        String aStr = shapeDsDto.getFedDesc();
                        if(StringUtils.equalsIgnoreCase(aStr,"172")){
                            aFedDesc = "12mm S";
                        }

                        if(StringUtils.equalsIgnoreCase(aStr,"394")){
                            aFedDesc = "3 x 8mm SL";
                        }

                        if(StringUtils.equalsIgnoreCase(aStr,"173")){
                            aFedDesc = "16mm S";
                        }

                        if(StringUtils.equalsIgnoreCase(aStr,"380")){
                            aFedDesc = "32MMS";
                        }

                        if(StringUtils.equalsIgnoreCase(aStr,"174")){
                            aFedDesc = "24mm S";
                        }

                        if(StringUtils.equalsIgnoreCase(aStr,"181")){
                            aFedDesc = "44mm S";
                        }
                    }else{
                        aFedDesc = "";
                    }
                }else{
                    aFedDesc = "";
                }

                // Both are read again for each pickup and default to an empty string.
                String mtrlPrefix = this.getProPrmMtrlPrefix();
                String mtrlSplit = this.getProPrmMtrlSplitter();

                // Emits aBoardCn identical copies of the row; a count of 2 gives two rows with the
                // same position and coordinates.
                for(int i = 0;i<aBoardCn;i++){
                    DataRow resultForm = DataRowImpl.create();
                    resultForm.setObject("dev_code",subFedDsDto.getDevCode());
                    resultForm.setObject("dosage",BigDecimal.ONE);
                    // mtrl_code is the prefix joined to what getMtrlCode makes of the placement's
                    // material code with the splitter. verb_code keeps the material code as read
                    // from the parts folder.
                    String getMtrlCodeResult = SiemensCommonMethod.getMtrlCode(mtrlSplit,cadDsDto.getMtrlCode());
                    resultForm.setObject("mtrl_code",mtrlPrefix + getMtrlCodeResult);

                    resultForm.setObject("pos_code",subFedDsDto.getPosCode());
                    // sub_code also takes the pickup's position code rather than the link's
                    // lPanelIndex, and board_code is always "1".
                    resultForm.setObject("sub_code",subFedDsDto.getPosCode());
                    resultForm.setObject("is_skip",cadDsDto.getIsSkip());
                    resultForm.setObject("point_loc",cadDsDto.getPointLoc());
                    resultForm.setObject("x_point",cadDsDto.getxPoint());
                    resultForm.setObject("y_point",cadDsDto.getyPoint());
                    resultForm.setObject("r_point",cadDsDto.getrPoint());
                    resultForm.setObject("fed_desc",aFedDesc);
                    resultForm.setObject("verb_code",cadDsDto.getMtrlCode());
                    resultForm.setObject("board_code","1");
                    resultFormList.add(resultForm);
                }
            }
        }
    }

    /**
     * <pre>
     *     <b>Description</b>:
     *      处理CPanelNameCol
     */
    private void doWithCcPanelNameCol(Element topNode,List<PanelDsDto> panelDsDtoList){
        List<Element> elements = topNode.elements();

        // Counts CPanelNameCol elements per Lvl value, compared ignoring case, and stores that
        // value as the panel's oid. Elements without Lvl are counted together under null.
        List<Element> aNodeList = elements.stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getName(),"CPanelNameCol"))
                .collect(Collectors.toList());

        for(Element aNode : aNodeList){
            String aOid = aNode.attributeValue("Lvl");
            Optional<PanelDsDto> panelDsDtoFindAny = panelDsDtoList.stream()
                    .filter(x -> StringUtils.equalsIgnoreCase(x.getOid(),aOid))
                    .findAny();
            if(panelDsDtoFindAny.isPresent()){
                PanelDsDto panelDsDto = panelDsDtoFindAny.get();
                // A repeated Lvl only raises its existing count, so the list holds one entry per
                // distinct value.
                panelDsDto.setIcount(panelDsDto.getIcount()+1);
            }else{
                PanelDsDto panelDsDto = new PanelDsDto();
                panelDsDto.setOid(aOid);
                panelDsDto.setIcount(1);
                panelDsDtoList.add(panelDsDto);
            }
        }
    }

    private DataRow getProPrm(){
        // pro_prm is read as a nested DataRow of the current device row; each getter below fetches
        // it again and does not check it for null.
        DataRow proPrm = this.getCurrentPlDevRow().getObject("pro_prm",DataRow.class);
        return proPrm;
    }

    private int getProPrmSubCount(){
        DataRow proPrm = this.getProPrm();
        // Uses sub_count when it is present and non-empty, otherwise 0.
        return proPrm.existsAndNotEmpty("sub_count") ? proPrm.getInt("sub_count") : 0;
    }

    private String getProPrmDeviceMap(){
        DataRow proPrm = this.getProPrm();
        // This getter and the ones below return an empty string when their key is absent or empty.
        return proPrm.existsAndNotEmpty("device_map") ? proPrm.getString("device_map") : "";
    }

    private String getProPrmIsSinglePro(){
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("is_single_pro") ? proPrm.getString("is_single_pro") : "";
    }

    private String getProPrmMtrlPrefix(){
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("mtrl_prefix") ? proPrm.getString("mtrl_prefix") : "";
    }

    private String getProPrmMtrlSplitter(){
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("mtrl_splitter") ? proPrm.getString("mtrl_splitter") : "";
    }

    private String getEncodeCode(){
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }


    private void debug(String str,Object... objects){
        // Passes the message to the logger only when debug output is enabled.
        if(logger.isDebugEnabled()){
            logger.debug(str,objects);
        }
    }
}
