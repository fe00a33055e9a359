/*
 * Turns Panasonic AI placement program attachments into placement rows. parseAtt decodes each
 * attachment with the charset named by the device setting encode_code, or UTF-8 when it is blank,
 * then looks at the extension. A ".pad" file goes to analysisPadFile, which builds
 * position-to-part-and-polarity entries stored in context under mtrl_ds_list; any other file goes
 * to analysisUnPadFile, which builds placement DataRows stored under tmp_ds_list, and its line
 * errors are returned in the result. afterParseAtts must run after parsing: it reads both lists
 * back from context, copies part code and polarity onto rows with a matching pos_code, and adds
 * the rows to the result. Model and filter switches come from the pro_prm row of the current
 * device through small getters.
 */
package com.renvevex.ims.smt.service.pgmanalysis.panasonic.panasonicdoai;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.PanasonicSmtModelProEnum;
import com.renvevex.ims.smt.service.pgmanalysis.panasonic.dto.MtrlDsDto;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 松下do ai机型分析
 */
public class PanasonicDoAiAnalysis extends AbstractPgmAnalysis {
    /**
     * Formats the localized SMT0859, SMT0861 and SMT0862 error texts that analysisUnPadFile adds
     * for bad lines.
     */
    private MessageHelper messageHelper;
    private Logger logger = LoggerFactory.getLogger(PanasonicDoAiAnalysis.class);
    public PanasonicDoAiAnalysis( final AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }


    /**
     * 解析ATT文件
     * attRow文件来源于基础数据，包含了att
     * @param attRow attRow
     * @return 解析结果
     */
    @Override protected ParserResult parseAtt(DataRow attRow) {
        ParserResult finalResult = new ParserResult();
        String encodeCode = getEncodeCode();
        List<String> lines = null;
        Charset charset ;
        // A blank setting falls back to UTF-8; an unknown or illegal charset name makes
        // Charset.forName throw here, outside the try block, so that exception is not wrapped in
        // BusinessException.
        if(StringUtils.isNotEmpty(encodeCode)){
            charset = Charset.forName(encodeCode);
        }else {
            charset = StandardCharsets.UTF_8;
        }

        // Any failure while reading or decoding att_data is rethrown as BusinessException keeping
        // the original message and cause.
        try {
            byte[] attData = attRow.getBytes("att_data");
            lines = TextFileUtils.readLines(attData,charset);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }
        List<DataRow> errorMsgList = new ArrayList<>();
        List<MtrlDsDto> mtrlDsList = new ArrayList<>();
        List<DataRow> tmpDsList = new ArrayList<>();
        String attName = attRow.getString("att_name");
        // The suffix is the text after the last dot, compared ignoring case; a name with no dot
        // gives index 0, so the whole name becomes the suffix and is treated as a non-pad file.
        String suffix = attName.substring(StringUtils.lastIndexOf(attName,".")+1);
        //pad文件
        if(StringUtils.equalsIgnoreCase(suffix,"pad")) {
            // Pad parsing adds no error rows, so only program lines can fill errorMsgList.
            analysisPadFile(mtrlDsList,lines);
            //将mtrlDsList保存到上下文
            this.getContextParam().setObject("mtrl_ds_list",mtrlDsList);
        }else{
            analysisUnPadFile(tmpDsList,errorMsgList,lines);
            //将tmpds暂存到上下文
            this.getContextParam().setObject("tmp_ds_list",tmpDsList);
        }

        //添加错误信息
        finalResult.addErrorList(errorMsgList);

        // Holds only error rows at this point; placement rows are added later by afterParseAtts.
        return finalResult;
    }

    /**
     * 解析ATT文件完成后处理
     * @param sourceParam sourceParam
     * @param parseResult parseResult
     */
    @Override
    protected void afterParseAtts(DataRow sourceParam,ParserResult parseResult){
        // Both lists default to empty, so a run with no program file adds nothing, and a run with
        // no pad file passes rows through with their placeholder Z part codes.
        List<MtrlDsDto> mtrlDsList = new ArrayList<>();
        List<DataRow> tmpDsList = new ArrayList<>();
        if( getContextParam().existsAndNotEmpty("tmp_ds_list")){
            tmpDsList = getContextParam().getObject("tmp_ds_list", List.class);
        }
        if( getContextParam().existsAndNotEmpty("mtrl_ds_list")){
            mtrlDsList = getContextParam().getObject("mtrl_ds_list", List.class);
        }
        //根据站位编号与部件关联
        if(null != mtrlDsList && mtrlDsList.size()>0){
            for (DataRow tmpDs : tmpDsList){
                // The match is an exact string compare on pos_code; rows with no match keep the
                // mtrl_code set during program parsing and get no pole_value.
                Optional<MtrlDsDto> findAny = mtrlDsList.parallelStream().filter(x -> Objects.equals(tmpDs.getString("pos_code"), x.getPosCode()))
                        .findAny();
                if (findAny.isPresent()) {
                    MtrlDsDto mtrlDs = findAny.get();
                    tmpDs.setObject("mtrl_code",mtrlDs.getMtrlCode());
                    tmpDs.setObject("pole_value",mtrlDs.getZfj());
                }
            }
        }
        //添加到解析结果集中
        parseResult.addResultList(tmpDsList);
    }

    /**
     * 解析非pad结尾的ATT文件，
     * 将解析结果存入tmpDsList中
     * @param tmpDsList 临时数据
     * @param errorMsgList 解析出错信息
     * @param lines att 文件行
     * @return tmpDsList
     */
    private List<DataRow> analysisUnPadFile(List<DataRow> tmpDsList,List<DataRow> errorMsgList, List<String> lines) {
        if(logger.isDebugEnabled()){
            logger.debug("method:[{}] begin", "analysisUnPadFile");
        }
        int rowIdx = -1;
        // jbCnt counts dropped rows on RHS2B and AVK3 models, and jbFlg turns true at the first
        // 000 row with no location, which stops the counting.
        int jbCnt = 0; // 异形JB数量
        boolean jbFlg = false; // 异形JB结尾标识

        DataRow dsDevRow = getCurrentPlDevRow();
        String devCode = dsDevRow.getString("dev_code");
        String smtModelPro = getProPrmSmtModelPro();
        // A line containing either marker anywhere is skipped before the end check below, so such
        // a line never ends parsing.
        String matchStr1 = "M902";
        String matchStr2 = "7G0M";
        boolean errFlg = false;
        for (int i = 0; i < lines.size(); i++) {
            rowIdx = i;
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            if(logger.isDebugEnabled()){
                logger.debug("rowIdx:[{}],rowData:[{}]",i,rowData);
            }
            if(rowData.contains(matchStr1) || rowData.contains(matchStr2)){
                //跳过包含M902和7G0M的行
                continue;
            }

            //数据为空或者以%或者*开始的时候，结束解析
            if(StringUtils.isEmpty(rowData) || rowData.startsWith("%") || rowData.startsWith("*")){
                return tmpDsList;
            }
            errFlg = false;
            // Each value is the text between the first occurrences of two marker letters with
            // every + and - removed, so signs are lost: "X-12.5Y+3Z045V90W" gives x 12.5, y 3,
            // position 045 and r 90. A missing marker yields an empty value.
            String x = StringUtils.trimToEmpty(StringUtils.substringBetween(rowData, "X", "Y")).replaceAll("\\+|-", "");
            String y = StringUtils.trimToEmpty(StringUtils.substringBetween(rowData, "Y", "Z")).replaceAll("\\+|-", "");
            String r = StringUtils.trimToEmpty(StringUtils.substringBetween(rowData, "V", "W")).replaceAll("\\+|-", "");
            String aPosCode = StringUtils.trimToEmpty(StringUtils.substringBetween(rowData, "Z", "V")).replaceAll("\\+|-", "");
            // 坐标转换为数值，失败时记录错误
            BigDecimal xDecimal = SmtPgmAnalysisUtil.strToBigDecimal(x, null);
            if (null == xDecimal) {
                errFlg = true;
                String errMsg = messageHelper.getAsFormat("smt.msg.0859", "X", x, rowIdx + 1);
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code","SMT0859");
                errRow.setObject("msg",errMsg);
                errorMsgList.add(errRow);
            }
            BigDecimal yDecimal = SmtPgmAnalysisUtil.strToBigDecimal(y, null);
            if (null == yDecimal) {
                errFlg = true;
                String errMsg = messageHelper.getAsFormat("smt.msg.0859", "Y",y,rowIdx + 1);
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code","SMT0859");
                errRow.setObject("msg",errMsg);
                errorMsgList.add(errRow);
            }
            BigDecimal rDecimal = SmtPgmAnalysisUtil.strToBigDecimal(r, null);
            if (null == rDecimal) {
                errFlg = true;
                String errMsg = messageHelper.getAsFormat("smt.msg.0859", "R",r,rowIdx + 1);
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code","SMT0859");
                errRow.setObject("msg",errMsg);
                errorMsgList.add(errRow);
            }
            if (StringUtils.isEmpty(aPosCode)) {
                errFlg = true;
                String errMsg = messageHelper.getAsFormat("smt.msg.0862", rowIdx + 1);
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code","SMT0862");
                errRow.setObject("msg",errMsg);
                errorMsgList.add(errRow);
            }
            // 站位号码不为空时,处理
            if (!StringUtils.isEmpty(aPosCode)) {
                // 站位号位数标准化
                if (CoreUtils.isInteger(aPosCode)) {
                    String tmp = "000000" + aPosCode;
                    aPosCode = tmp.substring(tmp.length() - 3);
                } else {
                    aPosCode = "000";
                }
                // Unless skip_pos_not_filter is y in any case, a line at position 121 is dropped
                // here, though any coordinate errors it already added stay in the list.
                String proPrmSkipPosNotFilter = getProPrmSkipPosNotFilter();
                if (!StringUtils.equalsIgnoreCase(proPrmSkipPosNotFilter, "y")) {
                    // 跳过站位 121
                    if (Objects.equals(aPosCode, "121")) {
                        continue;
                    }
                }
            }
            // The line is split on runs of whitespace, and the head location token is picked by
            // model; with too few tokens the location stays empty.
            String[] arr = rowData.split("\\s+");
            String aLoc = "";

            // 松下AI RG-131 机头位置
            if (smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_AI_RG131.getSmtModelPro())) {
                if(arr.length >= 3){
                    aLoc = arr[2];
                }
                if (!aLoc.contains("+")) {
                    if(arr.length > 3){
                        aLoc = aLoc + arr[3];
                    }
                }
            } else if (smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_AI_RG131_NEW.getSmtModelPro())) {
                if(arr.length >= 4){
                    aLoc = arr[3];
                }
                if (!aLoc.contains("+")) {
                    if(arr.length > 4){
                        aLoc = aLoc + arr[4];
                    }
                }
            } else {
                if(arr.length >= 2){
                    aLoc = arr[1];
                }
            }

            String proPrmDelLocSuffix = getProPrmDelLocSuffix();
            // With del_loc_suffix y, text from the first + is dropped; if that suffix contains D,
            // the text after the first D of the second token, with stars removed, is appended:
            // "A1+D" with second token "*D3" gives "A13".
            if (StringUtils.equalsIgnoreCase(proPrmDelLocSuffix, "y")) {
                // 清除坐标后缀 +/D
                String[] aLocArr = aLoc.split("\\+");
                aLoc = aLocArr[0];
                if (aLocArr.length > 1 && StringUtils.containsIgnoreCase(aLocArr[1], "D")) {
                    // 追加*D后的机头编号
                    String aStr = arr[1];
                    aStr = aStr.replaceAll("\\*", "");
                    aStr = StringUtils.substringAfter(aStr, "D");
                    aLoc = aLoc + aStr;
                }
            }

            // 异形JB 虚拟坐标 站位号 000 重复次数与站位号 000 次序一致
            boolean isTargetModel = smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_AI_RHS2B.getSmtModelPro()) ||
                    smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_AI_AVK3.getSmtModelPro());
            // On RHS2B and AVK3, rows with no location and a non-000 position are counted and
            // dropped until jbFlg is set; after that such rows fall through to the SMT0861 error
            // below.
            if (isTargetModel) {
                if (StringUtils.isEmpty(aLoc) && !Objects.equals(aPosCode, "000") && !jbFlg) {
                    jbCnt = jbCnt + 1;
                    continue;
                } else if (StringUtils.isEmpty(aLoc) && Objects.equals(aPosCode, "000")) {
                    jbFlg = true;
                }
            }

            // 坐标为空且站位号不为000时报错
            if (StringUtils.isEmpty(aLoc) && !Objects.equals(aPosCode, "000")) {
                errFlg = true;
                String errMsg = messageHelper.getAsFormat("smt.msg.0861",rowIdx + 1);
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code","SMT0861");
                errRow.setObject("msg",errMsg);
                errorMsgList.add(errRow);
            } else {
                int aLocLength = 20;
                // A location over 20 characters marks the line failed without adding a message, so
                // its row is dropped silently.
                if (aLoc.length() > aLocLength) {
                    errFlg = true;
                } else {
                    // RG131 always loses the first character, and AVK3 only when it starts with C,
                    // case ignored: "C12" becomes "12".
                    boolean tmpBool = smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_AI_RG131.getSmtModelPro())
                            || (smtModelPro.equalsIgnoreCase(PanasonicSmtModelProEnum.PANASONIC_AI_AVK3.getSmtModelPro())
                            && StringUtils.startsWithIgnoreCase(aLoc, "C"));
                    if (tmpBool) {
                        // 去掉首字符
                        aLoc = StringUtils.substring(aLoc, 1);
                    }

                    // Any error on the line blocks the row, and position 000 never produces one.
                    if (!errFlg && !Objects.equals(aPosCode, "000")) {
                        // jbCnt is never reset. With three counted JB rows every later position is
                        // written three times, with board_code 1 to 3. With none counted, each is
                        // written once with board_code 1.
                        jbCnt = jbCnt == 0 ? 1 : jbCnt;
                        for (int t = 0; t < jbCnt; t++) {
                            DataRow tmpDs = DataRowImpl.create();
                            // Position 045 gives both pos_code and a placeholder mtrl_code of
                            // Z045; afterParseAtts replaces mtrl_code only when a pad entry has
                            // exactly this pos_code.
                            tmpDs.setObject("mtrl_code","Z" + aPosCode);
                            tmpDs.setObject("dosage",BigDecimal.ONE);
                            tmpDs.setObject("dev_code",devCode);
                            tmpDs.setObject("sub_code","1");
                            tmpDs.setObject("pos_code","Z" + aPosCode);
                            tmpDs.setObject("point_loc",aLoc);
                            tmpDs.setObject("x_point",xDecimal);
                            tmpDs.setObject("y_point",yDecimal);
                            tmpDs.setObject("r_point",rDecimal);
                            tmpDs.setObject("board_code",(t + 1)+"");
                            tmpDsList.add(tmpDs);
                        }
                    }
                }
            }
        }
        // Reached when the lines run out before any end marker.
        return tmpDsList;
    }

    /**
     * 将解析后的pad DO结果存储与mtrlDsList中
     * @param mtrlDsDtoList 暂存的站位和部件及极性关系
     * @param lines 文本解析结果
     */
    private void analysisPadFile(List<MtrlDsDto> mtrlDsDtoList, List<String> lines   ) {
        if(logger.isDebugEnabled()){
            logger.debug("method:[{}] begin", "analysisPadFile");
        }
        int rowIdx = -1;
        for(int i=0;i<lines.size();i++){
            String rowData = StringUtils.trimToEmpty(lines.get(i));
            //站位号码
            String APosCode ;
            // The position is all text before the first P, including any leading text; a line
            // without P gets an empty position.
            int firstPpIndex = rowData.indexOf("P");
            //没有P时站位号码为空
            if(firstPpIndex>-1){
                APosCode = rowData.substring(0,firstPpIndex);
            }else{
                APosCode = "";
            }


            // The text runs from the line start to the first B and the part from its first P:
            // "012P1234AB" gives position 012, part P1234A and last character A. Lines without
            // B are skipped.
            int firstBbIndex = rowData.indexOf("B");
            String AMtrlCode = "";
            if (firstBbIndex > -1){
                AMtrlCode = StringUtils.trimToEmpty(rowData.substring(0, firstBbIndex));
            }
            String aStr = AMtrlCode;
            int firstPpIndexInAaStr = aStr.indexOf("P");
            if(firstPpIndexInAaStr>-1){
                aStr = aStr.substring(firstPpIndexInAaStr);
            }
            String aZfj = "";
            //最后一个字码为极性
            if(AMtrlCode.length() > 0){
                 aZfj = AMtrlCode.substring(AMtrlCode.length() - 1);
            }
            if(logger.isDebugEnabled()){
                logger.debug("APosCode:[{}],AMtrlCode:[{}],AStr:[{}],AZfj:[{}]",APosCode,AMtrlCode,aStr,aZfj);
            }
            // Lines with no B, or with only blanks before it, add nothing.
            if(!StringUtils.isEmpty(AMtrlCode)){
                String aPosCode = APosCode;
                // A repeated position updates the existing entry in place, and the same object is
                // then appended again, so the list can hold one entry several times.
                Optional<MtrlDsDto> findAny = mtrlDsDtoList.parallelStream().filter(x -> Objects.equals(aPosCode, x.getPosCode()))
                        .findAny();
                MtrlDsDto mtrlDsDto = null;
                //暂存的站位代码取出并进行处理，不存在就创建一个
                if (findAny.isPresent()) {
                    mtrlDsDto = findAny.get();
                    if(logger.isDebugEnabled()){
                        logger.debug("mtrlDsDto.POS_CODE contains APosCode:[{}]",APosCode);
                    }
                }else{
                    if(logger.isDebugEnabled()){
                        logger.debug("mtrlDsDto.POS_CODE notContains  APosCode:[{}]",APosCode);
                    }
                    mtrlDsDto = new MtrlDsDto();
                    mtrlDsDto.setPosCode(APosCode);
                }
                //部件极性
                if (isProPrmPoleValueStrsContainsStr(aZfj)) {
                    //去掉极性值
                    mtrlDsDto.setMtrlCode(aStr.substring(0,aStr.length()-1));
                    mtrlDsDto.setZfj(aZfj);
                }else{
                    mtrlDsDto.setMtrlCode(aStr);
                    mtrlDsDto.setZfj("");
                }
                //添加到结果集
                mtrlDsDtoList.add(mtrlDsDto);
            }
        }
    }

    /**
     * pro_prm is a DataRow nested in the current device row and is read again on every call; the
     * getters use it with no null check.
     */
    private DataRow getProPrm(){
        DataRow dsDevRow = getCurrentPlDevRow();
        DataRow pro_prm = dsDevRow.getObject("pro_prm", DataRow.class);
        return pro_prm;

    }

    /**
     * A blank setting returns "", which matches no model, so the second-token location rule
     * applies.
     */
    private String getProPrmSmtModelPro(){
        DataRow pro_prm = getProPrm();
        return pro_prm.existsAndNotEmpty("smt_model_pro") ? pro_prm.getString("smt_model_pro") : "";
    }

    /**
     * 判断极性值参数是否包含指定字符串
     * @param str 极性值
     * @return if exists
     */
    private boolean isProPrmPoleValueStrsContainsStr(String str) {
        // The test is a substring search over the whole setting text, so "A" matches a setting of
        // "A,B".
        DataRow pro_prm = getProPrm();
        String poleValueStrs = pro_prm.existsAndNotEmpty("pole_value_strs") ? pro_prm.getString("pole_value_strs") : "";
        return poleValueStrs.contains(str);
    }


    /**
     * 获取是否删除坐标后缀参数
     * @return 是否删除坐标后缀
     */
    private String getProPrmDelLocSuffix() {
        DataRow pro_prm = getProPrm();
        return pro_prm.existsAndNotEmpty("del_loc_suffix") ? pro_prm.getString("del_loc_suffix") : "";
    }

    /**
     * 获取是否跳过站位121过滤标记
     * @return 是否跳过站位121过滤
     */
    private String getProPrmSkipPosNotFilter() {
        DataRow pro_prm = getProPrm();
        return pro_prm.existsAndNotEmpty("skip_pos_not_filter") ? pro_prm.getString("skip_pos_not_filter") : "";
    }

    /**
     * 获取文件编码
     * @return encode_code
     */
    private String getEncodeCode() {
        // Read once per attachment by parseAtt to choose the charset for decoding.
        DataRow pro_prm = getProPrm();
        return pro_prm.existsAndNotEmpty("encode_code") ? pro_prm.getString("encode_code") : "";
    }
}
