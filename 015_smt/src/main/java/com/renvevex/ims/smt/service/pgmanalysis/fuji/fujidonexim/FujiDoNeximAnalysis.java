/*
 * Parses a Fuji DoNexim ATT file into placement rows for the current production-line device.
 * parseAtt decodes the bytes with the charset named by pro_prm's encode_code, skips the first
 * three lines, and splits each remaining line on commas, first shielding commas that sit inside
 * double quotes. It maps field 2 to a line device code through pro_prm's device_map. Lines whose
 * device has no mapping, or whose mapped device is not in pl_dev_table, become SMT0836 or SMT0840
 * error rows. Otherwise each reference designator in field 23 yields one result row, and results
 * and errors come back together in one ParserResult.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujidonexim;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Supplies the DoNexim-specific ATT parsing by overriding parseAtt of AbstractPgmAnalysis.
 */
public class FujiDoNeximAnalysis extends AbstractPgmAnalysis {

    /**
     * Turns message keys such as smt.msg.0836 into formatted error text.
     */
    private MessageHelper messageHelper;

    public FujiDoNeximAnalysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
    }

    /**
     * Fuji DoNexim的ATT解析
     *
     * @param attRow attRow
     * @return 解析結果和錯誤訊息
     */
    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        //最終結果(正常解析結果和錯誤訊息結果)
        ParserResult finalResult = new ParserResult();
        //編碼資訊
        String encodeCode = this.getEncodeCode();
        // An empty or absent encode_code falls back to UTF-8; an unknown charset name makes
        // Charset.forName throw before any line is read.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;
        //att檔內容
        byte[] attData = attRow.getBytes("att_data");
        //att檔內容行索引
        Integer rowIdx = 0;
        rowIdx = -1;
        //錯誤list
        List<DataRow> errorMsgList = new ArrayList<>();
        //行內容, 多行
        List<String> lines = null;
        try {
            Collection<String> strings = TextFileUtils.readLines(attData, charset);
            lines = (List<String>) strings;
        } catch (Exception e) {
            // Any read failure is rethrown as a BusinessException with the original message, so no
            // partial result is returned.
            throw new BusinessException(e.getMessage(), e);
        }

        //doneXim從索引3的行開始解析
        rowIdx = 3;

        // This is the same pro_prm row that getEncodeCode reads; it drives both the device mapping
        // and the two-sided position rule below.
        DataRow proPrmRow = super.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        String deviceMapStr = proPrmRow.getString("device_map");

        //device_map轉成Map<proDevCode, aDevCode>
        Map<String, String> devInfoMap = SmtPgmAnalysisUtil.splitDeviceMap(deviceMapStr);

        String regx = "\"(.*?)\"";
        // The pattern is non-greedy, so each quoted span matches on its own: "a,b","c" gives two
        // matches, not one spanning both.
        Pattern p = Pattern.compile(regx);


        // Starting at index 3 skips the first three lines; a file with three or fewer lines yields
        // an empty result and no errors.
        for (int i = rowIdx; i < lines.size(); i++) {
            String rowData = StringUtils.trimToEmpty(lines.get(i));

            //雙引號內的逗號換成|, 避免被當作欄位分隔
            Matcher m = p.matcher(rowData);

            while (m.find()) {
                String group = m.group();
                String r = group.replaceAll(",", "|");

                // String.replace swaps every occurrence of the quoted text, e.g. a,"x,y",b becomes
                // a,"x|y",b, so the split sees three fields; the pipe stays in the stored value.
                rowData = rowData.replace(group, r);
            }

            // split drops trailing empty fields, so a line ending in commas can fall short of the
            // 24-field check.
            String[] arrTmp = rowData.split(",");
            //去掉欄位中的引號
            List<String> listTmp = new ArrayList<>();
            for (String s : arrTmp) {
                // Both double and single quotes are removed after splitting, so no quote reaches
                // the stored values.
                listTmp.add(s.replace("\"", "").replace("'", ""));
            }
            String[] arr = new String[listTmp.size()];
            listTmp.toArray(arr);

            // Only lines with at least 24 fields and a non-empty material code in field 7 are
            // parsed; others, such as headers or blank lines, are skipped without an error.
            if (arr.length > 23 && !StringUtils.isEmpty(arr[7])) {

                //proDevCode
                String proDevCode = arr[2];
                //取得proDevCode對應的aDevCode
                String aDevCode = null;
                if (null != devInfoMap && devInfoMap.size() > 0) {
                    aDevCode = devInfoMap.get(proDevCode);
                }
                // An empty map and an unmapped code report the same error, once per line rather
                // than once per reference.
                if (null == devInfoMap || devInfoMap.size() <= 0 || StringUtils.isEmpty(aDevCode)) {
                    //沒有取到devCode的情況
                    String errMsg = messageHelper.getAsFormat("smt.msg.0836", new Object[]{proDevCode});
                    DataRow errRow = DataRowImpl.create();
                    errRow.setObject("msg_code", "SMT0836");
                    errRow.setObject("msg", errMsg);
                    errorMsgList.add(errRow);
                } else {
                    //產線設備清單
                    DataTable plDevTable = sourceParam.getObject("pl_dev_table", DataTable.class);
                    // The set is rebuilt for each mapped line, and membership is an exact string
                    // match on dev_code.
                    Set<String> dsDevRowDevCodeSet = plDevTable.stream().map(x -> x.getString("dev_code")).collect(Collectors.toSet());
                    if (!dsDevRowDevCodeSet.contains(aDevCode)) {
                        //對應的設備不在產線設備中的情況
                        String errMsg = messageHelper.getAsFormat("smt.msg.0840", new Object[]{proDevCode, aDevCode});
                        DataRow errRow = DataRowImpl.create();
                        errRow.setObject("msg_code", "SMT0840");
                        errRow.setObject("msg", errMsg);
                        errorMsgList.add(errRow);
                    } else {
                        //位號清單
                        String arr23 = arr[23];
                        if (!StringUtils.isEmpty(arr23)) {
                            //以空白分隔
                            String[] refList = arr23.split("\\s+");

                            for (String refListValue : refList) {
                                //取冒號之後的內容
                                refListValue = StringUtils.substring(refListValue, StringUtils.indexOf(refListValue, ":") + 1);
                                // Only the text after the first colon is kept, e.g. "1:R12" gives
                                // "R12"; a token with no colon stays whole because indexOf returns
                                // -1, and a token ending in a colon becomes empty and is skipped.
                                if (!StringUtils.isEmpty(refListValue)) {

                                    String aPosCode = null;
                                    // Two-sided gives field3-field4-field10, e.g. 1-A-12.
                                    // Otherwise an all-digit field 10 gets field 3 as a prefix,
                                    // e.g. 1-12, while any other value, such as T3, is used as it
                                    // stands.
                                    if (proPrmTwoSideSlIsY(proPrmRow)) {
                                        //雙面: arr[3]-arr[4]-arr[10]
                                        aPosCode = arr[3] + "-" + arr[4] + "-" + arr[10];
                                    } else {
                                        if (NumberUtils.isDigits(arr[10])) { //arr[10]為數字時加上arr[3]
                                            aPosCode = arr[3] + "-" + arr[10];
                                        } else {
                                            aPosCode = arr[10];
                                        }

                                    }

                                    // Each reference becomes its own row with dosage 1, so a
                                    // feeder line listing three references adds three rows.
                                    DataRow resultForm = DataRowImpl.create();
                                    resultForm.setObject("dev_code", aDevCode);//dev_code
                                    resultForm.setObject("dosage", BigDecimal.ONE);//用量
                                    resultForm.setObject("is_skip", "n");
                                    resultForm.setObject("mtrl_code", arr[7]);//mtrl_code,
                                    resultForm.setObject("pos_code", aPosCode);//pos_code,
                                    resultForm.setObject("point_loc", refListValue);//point_loc
                                    resultForm.setObject("sub_code", arr[3]);//sub_code,
                                    resultForm.setObject("fed_desc", arr[8]);
                                    // board_code is fixed at "1" for every row this parser
                                    // produces.
                                    resultForm.setObject("board_code", "1");

                                    resultForm.setObject("verb_code", arr[7]);
                                    finalResult.addResult(resultForm);
                                }
                            }
                        }
                    }
                }

            }

        }
        // Errors are attached only after all lines are read, so a bad line never stops the lines
        // after it.
        finalResult.addErrorList(errorMsgList);
        return finalResult;
    }

    private boolean proPrmTwoSideSlIsY(DataRow proPrmRow) {
        String twoSideSl = "n";
        if (proPrmRow.existsAndNotEmpty("two_side_sl")) {
            twoSideSl = proPrmRow.getString("two_side_sl");
        }
        // Only an exact uppercase "Y" counts as two-sided; "y", a missing value or an empty value
        // all give false.
        return Objects.equals(twoSideSl, "Y");
    }

    private DataRow getProPrm() {
        return this.getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
    }

    private String getEncodeCode() {
        DataRow proPrm = this.getProPrm();
        // Returns an empty string rather than null when encode_code is missing or empty, which
        // parseAtt treats as UTF-8.
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }


}
