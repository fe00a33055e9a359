/*
 * Parses a dispense program attachment into one result row per dispense point for the current
 * device. parseAtt first runs proDevCodeIsOk and, if that reports errors, returns only those
 * errors. Otherwise it decodes the attachment and scans its lines as sections. Head assignment
 * lines fill a slot list through doWithDispenseHead, and doWithInsertion matches insertion lines
 * against that slot list by material code. Vertex lines in the board section decide how many times
 * the point list is copied into the output.
 */
package com.renvevex.ims.smt.service.pgmanalysis.universal.doimport02;

import com.renvevex.ims.fa.core.dao.DataTable;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 萬用吐膠檔02解析演算法
 *
 */
public class UniversalDoImport02Analysis extends AbstractPgmAnalysis {

    private Logger logger = LoggerFactory.getLogger(UniversalDoImport02Analysis.class);

    /**
     * Formats the SMT0854 and SMT0855 error texts in proDevCodeIsOk; it is set once in the
     * constructor.
     */
    private MessageHelper messageHelper;

    public UniversalDoImport02Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * Returns either only the device-check errors, or the device-check error list together with
     * the generated rows, which may be empty.
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        //分析結果
        ParserResult result = new ParserResult();
        //取得附件編碼
        String encodeCode = this.getEncodeCode();
        // With no encode_code the text is decoded as UTF-8; a name the JVM does not know makes
        // Charset.forName throw before the device check runs.
        Charset charset = StringUtils.isNotEmpty(encodeCode)
                ? Charset.forName(encodeCode)
                : StandardCharsets.UTF_8;
        //錯誤訊息list
        List<DataRow> errorMsgList = new ArrayList<>();
        //解析完成後的吐膠清單
        List<DataRow> resultFormList = new ArrayList<>();
        //取得設備代碼
        String devCode = this.getCurrentPlDevRow().getString("dev_code");
        //檢查設備編碼是在模版裡面有無存在
        proDevCodeIsOk(errorMsgList);
        //錯誤訊息List有無資料
        if(null != errorMsgList && errorMsgList.size() > 0){
            // The device check failed, so the attachment is never read and no rows are produced.
            result.addErrorList(errorMsgList);
            return result;
        }
        //取得Lines
        List<String> lines = null;
        try {
            //取得檔案內容
            lines = TextFileUtils.readLines(attRow.getBytes("att_data"),charset);
        }catch (Exception e){
            // Any read failure is rethrown as BusinessException, keeping the original message and
            // cause.
            throw new BusinessException(e.getMessage(),e);
        }
        //共有幾個area
        boolean isBoard = false, isMtrl = false, isPosLoc= false;
        // Counts lines containing Vertex while isBoard is set; this count becomes the number of
        // copies of the point list.
        int jbCnt = 0;
        //儲存盤分析的結果
        List<DsSlotDto> dsSlotList = new ArrayList<>();
        //儲存點位座標結果
        List<DsPointDto> dsPointList = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            //取的資料
            String rowData = StringUtils.trimToEmpty(lines.get(i));

            debug("rowIdx:[{}],rowData:[{}]", i, rowData);
            if(StringUtils.equalsIgnoreCase(rowData, "//* Board")){
                isBoard = true;
            }else{
                if(isBoard && StringUtils.containsIgnoreCase(rowData, "Vertex")){
                    jbCnt++;
                }
                if(StringUtils.equalsIgnoreCase(rowData, "//* Components")){
                    isBoard = false;
                }
                else if(StringUtils.equalsIgnoreCase(rowData, "//* Dispense Head Assignments")){
                    isMtrl = true;
                }else{
                    if(isMtrl && StringUtils.containsIgnoreCase(rowData, "DispenseHead")){
                        doWithDispenseHead(dsSlotList, rowData);
                    }
                    if(StringUtils.equalsIgnoreCase(rowData, "//* Insertions")){
                        isMtrl = false;
                        isPosLoc = true;
                    }else{
                        if(isPosLoc && StringUtils.containsIgnoreCase(rowData, "Insertion")){
                            // Slots are looked up as insertions are read, so head assignments must
                            // come before insertions; an insertion whose material has no head yet
                            // is dropped.
                            doWithInsertion(dsSlotList, dsPointList, rowData);
                        }
                        if(StringUtils.equalsIgnoreCase(rowData, "//* Sequence")){
                            isPosLoc = false;
                            // Reading stops at the Sequence header, so later lines, including any
                            // Vertex lines, are never counted or parsed.
                            break;
                        }
                    }
                }
            }
        }
        // Copies the point list jbCnt times, with a minimum of one: jbCnt 3 with 4 points gives 12
        // rows, and jbCnt 0 with 4 points gives 4 rows. The copies are identical.
        int max = IntStream.of(jbCnt, 1).max().getAsInt();
        for (int i = 0; i < max; i++) {
            for (DsPointDto dsPoint : dsPointList) {
                //吐膠檔
                DataRow resultForm = DataRowImpl.create();
                resultForm.setObject("dev_code", devCode);   //設備代碼
                //是否略過 y(是)n(否)
                resultForm.setObject("is_skip", "n");
                //盤別代碼
                resultForm.setObject("pos_code", dsPoint.getPosCode());
                //物料代碼
                resultForm.setObject("mtrl_code", dsPoint.getMtrlCode());
                //點位的順序代碼
                resultForm.setObject("point_loc", dsPoint.getPointLoc());
                //x點位座標
                resultForm.setObject("x_point", dsPoint.getxPoint());
                //y點位座標
                resultForm.setObject("y_point", dsPoint.getyPoint());
                //r點位座標
                resultForm.setObject("r_point", dsPoint.getrPoint());
                //子盤號
                resultForm.setObject("sub_code", "1");
                //吐出膠水量
                resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);
                //將吐膠檔儲存至list
                resultFormList.add(resultForm);
            }
        }
        //放置錯誤訊息list
        result.addErrorList(errorMsgList);
        //放置結果list
        result.addResultList(resultFormList);

        return result;
    }

    /**
     * Turns a line such as DispenseHead:"2"   Assignment:"GLUE01/",x into a slot. The first field
     * is stripped to "2", which becomes the position code. The second field is stripped to
     * GLUE01/,x; its first comma part, GLUE01/, loses the slash and becomes the material code
     * GLUE01.
     */
    private void doWithDispenseHead(List<DsSlotDto> dsSlotList, String rowData){
        debug("method:[{}] begin", "doWithDispenseHead");
        // Each run of three spaces becomes a separator. The -1 limit keeps empty fields, so six
        // spaces leave an empty field between the two parts.
        rowData = rowData.replaceAll("   ", "|");
        String[] arr = rowData.split("\\|",-1);
        String aStr = StringUtils.trimToEmpty(arr[0]);
        aStr = aStr.replaceAll("DispenseHead","").replaceAll(":","").replaceAll("\"","").trim();
        // Text that is not an integer becomes 0, so the line is skipped just like a line with a
        // single field. The stored position code is the stripped text, not the parsed number.
        int aStrInt = CoreUtils.isInteger(aStr) ? Integer.parseInt(aStr) : 0;
        if(arr.length >= 2 && aStrInt > 0){
            String aPosCode = aStr;
            aStr = arr[1];
            aStr = aStr.replaceAll("Assignment","").replaceAll(":","").replaceAll("\"","");
            String[] mrr = aStr.split(",");
            String aMtrlCode = mrr[0];
            String aMtrlCodeLastChar = StringUtils.right(aMtrlCode, 1);
            // Only one trailing slash is removed.
            if(StringUtils.equalsIgnoreCase(aMtrlCodeLastChar, "/")){
                aMtrlCode = StringUtils.substring(aMtrlCode, 0, aMtrlCode.length() - 1);
            }
            DsSlotDto dsSlot = new DsSlotDto();
            dsSlot.setMtrlCode(aMtrlCode);
            dsSlot.setPosCode(aPosCode);
            dsSlotList.add(dsSlot);
        }
        debug("method:[{}] complete", "doWithDispenseHead");
    }
    /**
     * Builds a point from the location, the Type material and the Pos coordinates of an insertion
     * line. The position code is taken from the head slot that has the same material.
     */
    private void doWithInsertion(List<DsSlotDto> dsSlotList, List<DsPointDto> dsPointList, String rowData){
        debug("method:[{}] begin", "doWithInsertion");
        rowData = rowData.replaceAll("   ", "|");
        String[] arr = rowData.split("\\|",-1);
        String aLoc = StringUtils.trimToEmpty(arr[0]);
        aLoc = aLoc.replaceAll("Insertion","").replaceAll(":","").replaceAll("\"","").trim();
        // A point is added only when the stripped location is not an integer and the line has at
        // least three fields; otherwise nothing is added.
        if(arr.length >= 3 && !CoreUtils.isInteger(aLoc))  {
            String aMtrlCode = StringUtils.trimToEmpty(arr[1]);
            aMtrlCode = aMtrlCode.replaceAll("Type","").replaceAll(":","").replaceAll("\"","");

            String aMtrlCodeLastChar = StringUtils.right(aMtrlCode, 1);
            if(StringUtils.equalsIgnoreCase(aMtrlCodeLastChar, "/")){
                aMtrlCode = StringUtils.substring(aMtrlCode, 0, aMtrlCode.length() - 1);
            }
            String aStr = arr[2];
            // Colons and the word Pos are removed, but quotes are not. The text is then split on
            // commas into x, y and r.
            aStr = aStr.replaceAll("Pos", "").replaceAll(":","");
            String[] xrr = aStr.split(",");

            String aMtrlCodeFinal = aMtrlCode;
            // Materials are compared without regard to case. When no slot matches, the point is
            // dropped. When several heads share a material, findAny decides which position code is
            // used.
            Optional<DsSlotDto> findAny = dsSlotList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getMtrlCode(), aMtrlCodeFinal)).findAny();
            if(findAny.isPresent()){
                DsSlotDto dsSlot = findAny.get();
                BigDecimal x = BigDecimal.ZERO, y = BigDecimal.ZERO, r = BigDecimal.ZERO;
                // Coordinates are read only when Pos splits into at least three comma parts.
                // Otherwise x, y and r all stay zero, and zero is also the fallback passed in for
                // a value that cannot be parsed.
                if(xrr.length >= 3) {
                    x = SmtPgmAnalysisUtil.strToBigDecimal(xrr[0],BigDecimal.ZERO);
                    y = SmtPgmAnalysisUtil.strToBigDecimal(xrr[1],BigDecimal.ZERO);
                    r = SmtPgmAnalysisUtil.strToBigDecimal(xrr[2],BigDecimal.ZERO);
                }
                DsPointDto dsPoint = new DsPointDto();
                // The material code is stored trimmed, even though the lookup used the untrimmed
                // value.
                dsPoint.setMtrlCode(StringUtils.trimToEmpty(aMtrlCode));
                dsPoint.setPosCode(dsSlot.getPosCode());
                dsPoint.setPointLoc(aLoc);
                dsPoint.setxPoint(x);
                dsPoint.setyPoint(y);
                dsPoint.setrPoint(r);
                dsPointList.add(dsPoint);
            }
        }
        debug("method:[{}] complete", "doWithInsertion");
    }

    /**
     * 檢查設備有無建置
     * @param errorMsgList 錯誤時資料儲存
     */
    private void proDevCodeIsOk(List<DataRow> errorMsgList){
        //目前程式參數佈建
        DataRow currentDsDevRow = getCurrentPlDevRow();
        //設備代碼
        String devCode = currentDsDevRow.getString("dev_code");
        //模板代碼
        String dmdCode = currentDsDevRow.getString("dmd_code");
        //取得程式參數佈建所有的設備
        DataTable dsDevRowList = getPlDevTable();
        // Without a device table the method returns and adds no error, so parsing goes on.
        if(null == dsDevRowList) return;
        //過濾程式ID只有SPRO007的資料
        List<DataRow> dsDevList = dsDevRowList.stream()
                .filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO007"))
                .collect(Collectors.toList());
        // If there are SPRO007 rows, SMT0855 is added when none of them has the current dev_code,
        // compared without regard to case. If there are none, SMT0854 is added, naming the device,
        // the template code and the display name of SPRO007.
        if(null != dsDevList && dsDevList.size() > 0){
            //比對有無相同的DEV_CODE,如果沒有的話
            boolean anyMatch = dsDevList.stream()
                    .anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), currentDsDevRow.getString("dev_code")));
            if(!anyMatch){
                //錯誤訊息
                String errMsg = messageHelper.getAsFormat("smt.msg.0855", new Object[]{devCode});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code","SMT0855");
                errRow.setObject("msg",errMsg);
                errorMsgList.add(errRow);
            }
        }else{
            //萬用傳送程式ID名稱
            String spro007Name = messageHelper.get("pro_ana_id.SPRO007");
            //錯誤訊息
            String errMsg = messageHelper.getAsFormat("smt.msg.0854", new Object[]{devCode, dmdCode, spro007Name});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code","SMT0854");
            errRow.setObject("msg",errMsg);
            errorMsgList.add(errRow);
        }
    }
    /**
     * 讀取程式參數資料
     * @return DataRow 程式參數
     */
    private DataRow getProPrm() {
        // getEncodeCode calls methods on this row directly, so pro_prm must be present.
        return this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }
    /**
     * 取得編碼代碼
     * @return String
     */
    private String getEncodeCode(){
        DataRow proPrm = this.getProPrm();
        // A missing or empty encode_code gives "", which parseAtt treats as UTF-8.
        return proPrm.existsAndNotEmpty("encode_code")?proPrm.getString("encode_code"): "";
    }
    /**
     * DEBUG
     * @param format 訊息格式
     * @param params 參數
     */
    private void debug(String format, Object... params) {
        // Forwards to the logger only when debug level is on.
        if (logger.isDebugEnabled()) {
            logger.debug(format, params);
        }
    }

}
