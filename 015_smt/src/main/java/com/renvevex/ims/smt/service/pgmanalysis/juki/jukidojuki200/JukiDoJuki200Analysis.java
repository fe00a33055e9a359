/*
 * Turns an uploaded XML placement program into placement result rows, plus a list of error rows.
 * parseAtt first checks the current device against the device table and stops at once if that
 * check fails. Otherwise it reads the attachment bytes with the configured charset. It collects
 * placement points from Core/Place, component package data from Model/Compo, and feeder and tray
 * positions from Machine. It then joins points to positions by material code, ignoring case.
 * Missing or malformed nodes add error rows to one shared list and do not stop parsing, so one
 * call can return both errors and results. The positions must be collected before the join,
 * because the join only reads the lists.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki.jukidojuki200;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.juki.dto.DsLocDto;
import com.renvevex.ims.smt.service.pgmanalysis.juki.dto.DsMtrlDto;
import com.renvevex.ims.smt.service.pgmanalysis.juki.dto.DsMtrlPosDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;

/**
 * Gets the current device row and the device table from AbstractPgmAnalysis accessors, and returns
 * everything through a ParserResult rather than by throwing for XML content problems.
 */
public class JukiDoJuki200Analysis extends AbstractPgmAnalysis {

    /**
     * Set once in the constructor and used to format the error texts for codes SMT0854, SMT0855
     * and SMT0856.
     */
    private MessageHelper messageHelper;
    /**
     * Only the debug helper at the bottom of the class reads this logger.
     */
    private Logger logger = LoggerFactory.getLogger(JukiDoJuki200Analysis.class);


    /**
     * The message helper is taken from the same context passed to the superclass, so it is
     * available before any parse call.
     */
    public JukiDoJuki200Analysis( final AppBeanContext appBeanContext) {
        super(appBeanContext);
        messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * Returns early with only the device-check errors when that check fails. Otherwise it returns
     * every node error together with one result row per matched point and position pair.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();
        // An empty or missing encode_code in the process parameters falls back to UTF-8. A
        // non-empty but unknown name makes Charset.forName throw.
        String encodeCode = getEncodeCode();
        Charset charset = StringUtils.isNotEmpty(encodeCode)?Charset.forName(encodeCode):StandardCharsets.UTF_8;
        //错误消息
        List<DataRow> errorMsgList = new ArrayList<>();
        //点位信息
        List<DsLocDto> dsLocDtoList = new ArrayList<>();
        //物料信息
        List<DsMtrlDto> dsMtrlList = new ArrayList<>();
        // Filled from Machine/Feeder/Feeder entries, each holding a material code, a hole number
        // and a feeder type.
        List<DsMtrlPosDto> dsMtrlPosDtoFeederList = new ArrayList<>();
        // Filled from Machine/MTS/MTS entries, each holding a material code and a tray base number
        // as the position code.
        List<DsMtrlPosDto> dsMtrlPosDtoTrayList = new ArrayList<>();
        //导入的元素集合
        List<DataRow> resultFormList = new ArrayList<>();

        //验证研发代码和维护研发代码是否一致
        proDevCodeIsOk(errorMsgList);
        // At this point the error list can only hold errors from the device check, so node errors
        // never cause this early return.
        if( null !=errorMsgList && errorMsgList.size()>0){
            result.addErrorList( errorMsgList );
            return result;
        }

        //读取XML文本内容
        Document document = SmtPgmAnalysisUtil.readFile2Document(attRow.getBytes( "att_data" ), charset );
        //获取文档的根节点
        Element rootElement = document.getRootElement();

        //获取Core节点的Place位置信息
        getPointLocInfo(rootElement,dsLocDtoList,errorMsgList);
        //获取Model节点的Compo物料信息
        getMtrlInfo(rootElement,dsMtrlList,errorMsgList);
        //获取Machine节点的的物料位置信息
        getMtrlPosInfoWithFeeder( rootElement, dsMtrlPosDtoFeederList, errorMsgList);
        // If Machine is absent, the feeder reader and this tray reader each add their own Machine
        // node error, so that message appears twice.
        getMtrlPosInfoWithTray( rootElement, dsMtrlPosDtoTrayList, errorMsgList);

        //添加料站的配置信息
        List<DsLocDto> feederDsLocDtoList = iteratorDsLocDtoToAddFeederInfo(dsLocDtoList, dsMtrlPosDtoFeederList);
        //添加托盘的配置信息
        List<DsLocDto> trayDsLocDtoList = iteraotrDsLocDtoToAddTrayInfo( dsLocDtoList, dsMtrlPosDtoTrayList );

        //Concat
        dsLocDtoList.clear();
        // Feeder rows come before tray rows. A point whose material has no position in either list
        // produces no row. For example, a point for material A with two feeders for A and one tray
        // for A yields three rows.
        dsLocDtoList.addAll(feederDsLocDtoList);
        dsLocDtoList.addAll( trayDsLocDtoList );

        // Every result row gets the same device code, read once from the current device row.
        String devCode = getCurrentPlDevRow().getString( "dev_code" );
        for (DsLocDto dsLocDto : dsLocDtoList ) {
            String mtrlCode = dsLocDto.getMtrlCode();
            String pointLoc = dsLocDto.getPointLoc();
            BigDecimal xPoint = dsLocDto.getxPoint();
            BigDecimal yPoint = dsLocDto.getyPoint();
            BigDecimal rPoint = dsLocDto.getrPoint();

            Integer posType = null;
            String reelWidth = null;
            String sendPitch = null;
            // Takes the first component record whose code matches, ignoring case; later duplicates
            // of the same code are ignored. With no match, posType, reelWidth and sendPitch stay
            // null.
            Optional<DsMtrlDto> dsMtrlFindAny = dsMtrlList.stream()
                    .filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), mtrlCode))
                    .findFirst();
            if( dsMtrlFindAny.isPresent() ){
                DsMtrlDto dsMtrl = dsMtrlFindAny.get();
                posType = dsMtrl.getPosType();
                reelWidth = dsMtrl.getReelWidth();
                sendPitch = dsMtrl.getSendPitch();
            }

            // The sub code comes from the component package type, not from which position list
            // produced the row. A tray-packaged material (posType 2) gives "2", and any other or
            // unknown type, including null, gives "1".
            String subCode = null;
            if( posType != null && posType.intValue() == 2 ){ // 托盘
                subCode = "2";
            }else {
                subCode = "1";
            }
            // Feeder rows carry the feeder type here and tray rows carry whatever was copied from
            // the point. Both are replaced only when reel width and send pitch are both non-empty,
            // for example reel width 8 and pitch 4 give "8*4".
            String fedDesc = dsLocDto.getFedDesc();
            if( !StringUtils.isEmpty(reelWidth) && !StringUtils.isEmpty( sendPitch )){
                fedDesc = reelWidth + "*" + sendPitch;
            }

            // 组合成完成的元素集合
            DataRow resultForm = DataRowImpl.create();
            resultForm.setObject( "board_code", dsLocDto.getBoardCode() );
            resultForm.setObject( "dev_code", devCode );
            resultForm.setObject( "mtrl_code", mtrlCode );
            resultForm.setObject( "point_loc", pointLoc );
            resultForm.setObject( "x_point", xPoint );
            resultForm.setObject( "y_point", yPoint );
            resultForm.setObject( "r_point", rPoint );
            resultForm.setObject( "sub_code", subCode );
            resultForm.setObject( "fed_desc", fedDesc );
            resultForm.setObject( "pos_code", dsLocDto.getPosCode() );
            resultForm.setObject( "pos_type", posType ); //供料器的位置类型
            resultForm.setObject( "verb_code", "1" );
            // The dosage is 1 for a row with a point location and 0 when the location is empty.
            resultForm.setObject( "dosage", StringUtils.isEmpty(dsLocDto.getPointLoc())?BigDecimal.ZERO:BigDecimal.ONE);
            // The point parser always stores "Y" or "N", so the lowercase "n" default only applies
            // if that value is empty.
            resultForm.setObject( "is_skip", StringUtils.isEmpty( dsLocDto.getIsSkip() )?"n":dsLocDto.getIsSkip() );
            resultFormList.add( resultForm );
        }

        // Node errors found during parsing are returned alongside the rows. The caller has to
        // inspect both lists.
        result.addErrorList( errorMsgList );
        result.addResultList( resultFormList);
        return result;
    }

    /**
     * 将物料位置信息存入到 list集合中
     * @param dsLocDtoList
     * @param dsMtrlPosDtoFeederList
     */
    private List<DsLocDto> iteratorDsLocDtoToAddFeederInfo(List<DsLocDto> dsLocDtoList, List<DsMtrlPosDto> dsMtrlPosDtoFeederList) {
        // Builds a new list and leaves the input untouched. Each point is multiplied by the number
        // of feeder entries whose material code matches it, ignoring case, so the cost grows with
        // points times feeders.
        List<DsLocDto> newDsLocDtoList= new ArrayList<>();
        for (DsLocDto dsLocDto : dsLocDtoList) {//点位信息
            String mtrlCode = dsLocDto.getMtrlCode();
            List<DsMtrlPosDto> collect = dsMtrlPosDtoFeederList.stream()
                    .filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), mtrlCode))
                    .collect(Collectors.toList());
            for (DsMtrlPosDto mtrlPos : collect) {
                DsLocDto newDsLocDto = new DsLocDto();
                // Copies the matching bean properties of the point (location, board, coordinates,
                // skip flag) into a fresh object, so each feeder gets its own row object.
                BeanUtils.copyProperties( dsLocDto, newDsLocDto );
                // The code is taken from the feeder entry, so its letter case may differ from the
                // point CompoName that matched it.
                newDsLocDto.setMtrlCode( mtrlPos.getMtrlCode() );
                newDsLocDto.setPosCode( mtrlPos.getPosCode() );
                // The feeder type becomes the default feed description, which parseAtt may later
                // override with reel width times pitch.
                newDsLocDto.setFedDesc( mtrlPos.getFeederType() );

                newDsLocDtoList.add( newDsLocDto );
            }
        }
        return newDsLocDtoList;
    }

    /**
     * Works the same way as the feeder join, but the position code is the tray base number and the
     * feed description is left as copied from the point.
     */
    private List<DsLocDto> iteraotrDsLocDtoToAddTrayInfo(List<DsLocDto> dsLocDtoList, List<DsMtrlPosDto> dsMtroPosTrayList) {
        List<DsLocDto> newDsLocDtoList= new ArrayList<>();
        for (DsLocDto dsLocDto : dsLocDtoList) {//点位信息
            String mtrlCode = dsLocDto.getMtrlCode();
            List<DsMtrlPosDto> collect = dsMtroPosTrayList.stream()
                    .filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), mtrlCode))
                    .collect(Collectors.toList());
            for (DsMtrlPosDto mtrlPos : collect) {
                DsLocDto newDsLocDto = new DsLocDto();
                BeanUtils.copyProperties( dsLocDto, newDsLocDto );
                newDsLocDto.setMtrlCode( mtrlPos.getMtrlCode() );
                newDsLocDto.setPosCode( mtrlPos.getPosCode() );
                newDsLocDtoList.add( newDsLocDto );
            }
        }
        return newDsLocDtoList;
    }

    /**
     * 验证研发代码
     * @param errorMsgList
     */
    private void proDevCodeIsOk(List<DataRow> errorMsgList) {
        // Reads the device and dmd codes first so that both error messages can name them.
        DataRow currentDsDevRow = getCurrentPlDevRow();
        String devCode = currentDsDevRow.getString("dev_code");
        String dmdCode = currentDsDevRow.getString( "dmd_code" );

        DataTable dsDevRowList = getPlDevTable();
        // Without a device table the check is skipped entirely and no error is added.
        if( null == dsDevRowList){
            return;
        }
        // Keeps only the device rows whose pro_ana_id equals SPRO003, ignoring case.
        List<DataRow> dsDevList = dsDevRowList.stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO003"))
                .collect( Collectors.toList());
        // No SPRO003 device at all gives error SMT0854. It is formatted with the device code, the
        // dmd code and the localized analysis name.
        if(( null == dsDevList || dsDevList.size()<=0)){
            String spro003Name = messageHelper.get("pro_ana_id.SPRO003");
            String errMsg = messageHelper.getAsFormat( "smt.msg.0854",new Object[]{ devCode, dmdCode, spro003Name} );
            DataRow errRow = DataRowImpl.create();
            errRow.setObject( "msg_code", "SMT0854" );
            errRow.setObject( "msg", errMsg );
            errorMsgList.add( errRow );
            return;
        }

        // The current device code must appear among the SPRO003 devices, ignoring case, or error
        // SMT0855 is added.
        boolean anyMatch = dsDevList.stream()
                .anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), devCode));

        if(!anyMatch){
            String errMsg = messageHelper.getAsFormat( "smt.msg.0855", new Object[]{devCode} );
            DataRow errRow = DataRowImpl.create();
            errRow.setObject( "msg_code", "SMT0855" );
            errRow.setObject( "msg", errMsg );
            errorMsgList.add( errRow );
            return;
        }
    }

    /**
     * 点位信息
     * @param rootElement
     * @param dsLocDtoList
     * @param errorMsgList
     */
    private void getPointLocInfo(Element rootElement, List<DsLocDto> dsLocDtoList, List<DataRow> errorMsgList) {
        // Each direct child of Core/Place becomes one point. A missing Core, a missing Place or an
        // empty Place adds a node error and yields no points.
        Element coreElement = rootElement.element( "Core" );
        // 不存在Core节点
        if( null == coreElement){
            addNodeError( "Core", errorMsgList );
            return;
        }
        Element placeElement = coreElement.element( "Place" );
        // 不存在Place节点
        if( null == placeElement){
            addNodeError( "Place", errorMsgList );
            return;
        }
        List<Element> subPlaceElementList = placeElement.elements();
        // An empty Place reports the same "Place" node error as a missing Place, so the two cases
        // cannot be told apart from the message.
        if(null == subPlaceElementList || subPlaceElementList.size()<=0){
            // 不存在Place节点的子节点
            addNodeError( "Place", errorMsgList );
            return;
        }
        // Children without a PlaceId are skipped silently, without an error row.
        for (Element e : subPlaceElementList) {
            Element placeIdEle = e.element( "PlaceId" );
            if(null == placeIdEle){
                continue;
            }
            // Splits on "-" so that "R12-3" gives location "R12" on board "3", and "R12" alone
            // gives board "1". StringUtils.split merges adjacent separators, and any parts after
            // the second are dropped.
            String placeId = StringUtils.trimToEmpty( placeIdEle.getText() );
            //注意字符分割
            String[] split = StringUtils.split(placeId, "-");
            placeId = split[0];
            String boardCode = "1";
            if( split.length>1){
                boardCode = split[1];
            }
            Element placePosEle = e.element( "PlacePos" );
            // The coordinates and the angle default to zero when their element or attribute is
            // absent. ZERO is also passed to the converter as its fallback value.
            BigDecimal x = BigDecimal.ZERO;
            BigDecimal y = BigDecimal.ZERO;
            BigDecimal r = BigDecimal.ZERO;
            if( null != placePosEle){
                Attribute xAttribute = placePosEle.attribute( "x" );
                Attribute yAttribute = placePosEle.attribute( "y" );
                if( null != xAttribute){
                    String xStr = StringUtils.trimToEmpty( xAttribute.getText() );
                    x = SmtPgmAnalysisUtil.strToBigDecimal( xStr,BigDecimal.ZERO);
                }
                if( null != yAttribute){
                    String yStr = StringUtils.trimToEmpty( yAttribute.getText() );
                    y = SmtPgmAnalysisUtil.strToBigDecimal( yStr,BigDecimal.ZERO);
                }
            }
            Element placeAngleEle = e.element( "PlaceAngle" );
            if( null != placeAngleEle){
                Attribute angleAttribute = placeAngleEle.attribute( "angle" );
                if(null != angleAttribute){
                    String angle = StringUtils.trimToEmpty( angleAttribute.getText() );
                    r = SmtPgmAnalysisUtil.strToBigDecimal( angle,BigDecimal.ZERO);
                }
            }

            String placeSkip = null;
            Element attrElement = e.element( "Attr" );
            if( null != attrElement){
                Element placeSkipEle = attrElement.element( "PlaceSkip" );
                if(null != placeSkipEle){
                    placeSkip = StringUtils.trimToEmpty( placeSkipEle.getText() );
                }
            }
            // Only the PlaceSkip text NOUSE, compared ignoring case, marks the point as skipped.
            // An absent element or any other text gives "N".
            String skip = "N";
            if(StringUtils.equalsIgnoreCase("NOUSE",placeSkip)){
                skip="Y";
            }

            // CompoName is the key later matched against component and position material codes.
            // Without it the point keeps a null material code.
            String compoName = null;
            Element compoEle = e.element( "CompoName" );
            if( null != compoEle){
                compoName = StringUtils.trimToEmpty( compoEle.getText() );
            }
            DsLocDto dsLocDto = new DsLocDto();
            dsLocDto.setPointLoc( placeId );
            dsLocDto.setBoardCode( boardCode );
            dsLocDto.setxPoint( x );
            dsLocDto.setyPoint( y );
            dsLocDto.setrPoint( r );
            dsLocDto.setMtrlCode( compoName );
            dsLocDto.setIsSkip( skip );

            dsLocDtoList.add( dsLocDto );
        }
    }

    /**
     * 物料名称，装配类型，包装类型(需要连接到Machine读取供料器位置)
     * @param rootElement
     * @param dsMtrlList
     * @param errorMsgList
     */
    private void getMtrlInfo(Element rootElement, List<DsMtrlDto> dsMtrlList, List<DataRow> errorMsgList) {
        // Each Model/Compo child with CompoBasic/CompoName becomes one material. A missing Model,
        // a missing Compo or an empty Compo adds a node error instead.
        Element modelEle = rootElement.element( "Model" );
        if( null == modelEle){
            addNodeError( "Model", errorMsgList );
            return;
        }

        Element compoEle = modelEle.element( "Compo" );
        if( null == compoEle){
            addNodeError( "Compo", errorMsgList );
            return;
        }

        List<Element> subCompoEleList = compoEle.elements();

        if( null == subCompoEleList || subCompoEleList.size()<=0 ){
            addNodeError( "Compo", errorMsgList );
            return;
        }

        // Children lacking CompoBasic or CompoName are skipped without an error.
        for (Element e : subCompoEleList) {
            Element compoBasicEle = e.element( "CompoBasic");
            if( null == compoBasicEle){
                continue;
            }
            Element compoNameEle = compoBasicEle.element( "CompoName" );
            if( null == compoNameEle){
                continue;
            }
            String compoName = StringUtils.trimToEmpty( compoNameEle.getText() );
            DsMtrlDto dsMtrl = new DsMtrlDto();
            dsMtrl.setMtrlCode( compoName );

            // PackageData is optional. Without it the material is still added, with only its code
            // and a null position type.
            Element packageDataEle = e.element( "PackageData" );
            if( null != packageDataEle){
                Element packageEle = packageDataEle.element( "Package");
                Element packageInfoEle = packageDataEle.element( "PackageInfo" );

                if( null != packageEle ){
                    String packageType = StringUtils.trimToEmpty( packageEle.getText() );
                    dsMtrl.setPackageType( packageType );
                    // Passes the trimmed package text so that the type comparison below sees no
                    // stray whitespace.
                    getPackageInfoByPackageType( packageType,dsMtrl,packageInfoEle);
                }
            }

            dsMtrlList.add( dsMtrl );
        }
    }

    /**
     * 获取不同的包装类型下的装配类型，送料间距等信息
     * @param packageType
     * @param dsMtrl
     * @param packageInfoEle
     */
    private void getPackageInfoByPackageType(String packageType, DsMtrlDto dsMtrl, Element packageInfoEle) {
        // With no PackageInfo the position type stays null even for a known package type, which
        // parseAtt then treats as sub code "1".
        if(null == packageInfoEle){
            return;
        }
        // Maps package types, ignoring case: tray gives 2, tape gives 1, radial gives 3, and
        // anything else, including empty text, gives 0.
        if(StringUtils.equalsIgnoreCase("tray",packageType)){
            dsMtrl.setPosType( 2 );
            getPackageInfoWithTray(dsMtrl,packageInfoEle);
        }else if(StringUtils.equalsIgnoreCase("tape",packageType)){
            dsMtrl.setPosType( 1 );
            getPackageInfoWithTape(dsMtrl,packageInfoEle);
        }else if(StringUtils.equalsIgnoreCase("radial",packageType)){
            dsMtrl.setPosType( 3 );
            getPackageinfoWithRadial(dsMtrl,packageInfoEle);
        }else {
            dsMtrl.setPosType( 0 );
        }
        return;
    }

    private void getPackageInfoWithTray(DsMtrlDto dsMtrl, Element pacakgeInfoEle) {
    }

    /**
     * The trimmed text of Tape/Kind is stored as the reel width. An absent Tape or Kind leaves it
     * null.
     */
    private void getPackageInfoWithTape(DsMtrlDto dsMtrl, Element packageInfoEle) {
        Element tapeEle = packageInfoEle.element( "Tape" );
        if( null != tapeEle){
            Element kindEle = tapeEle.element( "Kind" );
            if(null != kindEle){
                String kind = StringUtils.trimToEmpty( kindEle.getText() );
                dsMtrl.setReelWidth( kind);
            }
        }
    }

    private void getPackageinfoWithRadial(DsMtrlDto dsMtrl, Element packageInfoEle) {
    }

    /**
     * 读取料站(供料器)物料位置信息
     * @param rootElement
     * @param dsMtrlPosDtoList
     * @param errorMsgList
     */
    private void getMtrlPosInfoWithFeeder(Element rootElement, List<DsMtrlPosDto> dsMtrlPosDtoList, List<DataRow> errorMsgList) {

        // A missing Machine is an error, but a missing Feeder container or a Feeder container with
        // no Feeder children just yields no feeder positions.
        Element machineEle  = rootElement.element( "Machine" );
        if( null == machineEle ){
            addNodeError( "Machine", errorMsgList );
            return;
        }

        Element feederEle = machineEle.element( "Feeder" );
        if(null == feederEle) {
            return;
        }

        // Only children named Feeder are read; other child elements are ignored.
        List<Element> subFeederEleList = feederEle.elements( "Feeder" );
        if( null == subFeederEleList || subFeederEleList.size()<=0 ){
            return;
        }

        for (Element e : subFeederEleList) {
            Element compoNameEle = e.element( "CompoName" );
            // A feeder entry without CompoName adds a node error and is skipped, because it cannot
            // be joined to any point.
            if( null == compoNameEle){
                addNodeError( "CompoName", errorMsgList );
                continue;
            }

            String compoName = StringUtils.trimToEmpty( compoNameEle.getText() );

            // An absent HoleNo keeps the entry with a null position code. A HoleNo without its
            // "no" attribute adds an error and drops the whole entry.
            String holeNo = null;
            Element holeNoEle = e.element( "HoleNo" );
            if( null != holeNoEle ){
                Attribute noAttr = holeNoEle.attribute( "no" );
                if(null == noAttr){
                    addNodeError( "HoleNo", errorMsgList );
                    continue;
                }
                holeNo = StringUtils.trimToEmpty( noAttr.getText() );
            }

            Element feederTypeEle = e.element( "FeederType" );
            String feederType = null;
            if( null != feederTypeEle){
                feederType = StringUtils.trimToEmpty( feederTypeEle.getText() );
            }
            DsMtrlPosDto mtrlPos = new DsMtrlPosDto();
            mtrlPos.setMtrlCode( compoName );
            mtrlPos.setPosCode( holeNo );
            mtrlPos.setFeederType( feederType );
            dsMtrlPosDtoList.add( mtrlPos );
        }
    }

    /**
     * 读取托盘的物料位置信息
     * @param rootElement
     * @param dsMtrlPosDtoList
     * @param errorMsgList
     */
    private void getMtrlPosInfoWithTray(Element rootElement, List<DsMtrlPosDto> dsMtrlPosDtoList, List<DataRow> errorMsgList) {
        // Both MTC and MTS are optional, and a missing one is passed on as null. The helpers
        // return without changes for null.
        Element machineEle = rootElement.element( "Machine" );
        if(null == machineEle){
            addNodeError( "Machine", errorMsgList );
            return;
        }
        Element mtcEle = machineEle.element( "MTC" );
        Element mtsEle = machineEle.element( "MTS" );

        getMtrlPosInfoWithMtc(mtcEle,dsMtrlPosDtoList);
        getMtrlPosInfoWithMts(mtsEle,dsMtrlPosDtoList);
    }

    private void getMtrlPosInfoWithMtc(Element mtcElement, List<DsMtrlPosDto> dsMtrlPosDtoList) {
        if(null == mtcElement){
            return;
        }
        // Only child elements named MTC inside the MTC container are considered.
        List<Element> subMtcElementList = mtcElement.elements("MTC");
        if( null == subMtcElementList || subMtcElementList.size()<=0){
            return;
        }

        for (Element element : subMtcElementList) {
        }
    }

    /**
     * 托盘位置信息
     * @param mtsElement
     * @param dsMtrlPosDtoList
     */
    private void getMtrlPosInfoWithMts(Element mtsElement, List<DsMtrlPosDto> dsMtrlPosDtoList) {
        // Unlike feeders, tray entries without CompoName are skipped silently. A missing
        // TrayBaseNo or "no" attribute keeps the entry with a null position code.
        if( null == mtsElement){
            return;
        }
        // Only child elements named MTS inside the MTS container are read.
        List<Element> subMtsElementList = mtsElement.elements("MTS");
        if( null == subMtsElementList || subMtsElementList.size()<=0){
            return;
        }

        for (Element e : subMtsElementList) {
            Element compoNameEle = e.element( "CompoName" );
            if(null == compoNameEle){
                continue;
            }
            String compoName = StringUtils.trimToEmpty( compoNameEle.getText() );
            String trayBaseNo = null;
            Element trayBaseNoEle = e.element( "TrayBaseNo" );
            if( null != trayBaseNoEle){
                Attribute noArrti = trayBaseNoEle.attribute( "no" );
                if(null != noArrti){
                    trayBaseNo= StringUtils.trimToEmpty( noArrti.getText() );
                }
            }
            DsMtrlPosDto dsMtrlPosDto = new DsMtrlPosDto();
            dsMtrlPosDto.setMtrlCode( compoName);
            dsMtrlPosDto.setPosCode( trayBaseNo );
            dsMtrlPosDtoList.add( dsMtrlPosDto );
        }
    }


    /**
     * 类似"Core节点不存在"
     * @param nodeName
     * @param errorMsgList
     */
    private void addNodeError(String nodeName, List<DataRow> errorMsgList) {
        // Every missing-node case shares code SMT0856, and the node name is the only detail in the
        // formatted text.
        String errMsg = messageHelper.getAsFormat( "smt.msg.0856", new Object[]{nodeName}  );
        DataRow errRow = DataRowImpl.create();
        errRow.setObject( "msg_code", "SMT0856" );
        errRow.setObject( "msg", errMsg );
        errorMsgList.add( errRow );
    }

    /**
     * 获取制程参数
     * @return
     */
    private DataRow getProPrm() {
        // The process parameters are stored as a nested DataRow under pro_prm on the current
        // device row.
        DataRow proPrmRow = getCurrentPlDevRow().getObject( "pro_prm", DataRow.class );
        return proPrmRow;
    }

    /**
     * 获取编码设置
     * @return
     */
    private String getEncodeCode() {
        DataRow proPrm = getProPrm();
        // Returns an empty string when encode_code is absent or empty, which parseAtt turns into
        // UTF-8.
        return proPrm.existsAndNotEmpty( "encode_code" ) ? proPrm.getString( "encode_code" ) : "";
    }

    private void debug(String str, Object... params) {
        // The level check runs before delegating, so the varargs are passed straight through as
        // logger placeholders.
        if( logger.isDebugEnabled()){
            logger.debug( str, params );
        }
    }


}
