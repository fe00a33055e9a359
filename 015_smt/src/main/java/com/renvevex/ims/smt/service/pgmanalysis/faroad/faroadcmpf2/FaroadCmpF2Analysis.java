/*
 * Parses a Faroad CPM-F2 text program into placement rows. beforeParseAtt looks up the device's
 * standard station with pos_seq=1 and stores it on the base data row as dev_md_pos_row. parseAtt
 * then decodes the attachment bytes, finds the header line, maps column names to token positions,
 * and turns each later non-blank line into one row tied to that single station. Missing header
 * columns become SMT0841 error rows rather than exceptions, but a missing station raises a
 * BusinessException.
 */
package com.renvevex.ims.smt.service.pgmanalysis.faroad.faroadcmpf2;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.TextFileUtils;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParseAttContext;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Faroad CPM-F2
 * 所有解析行都归到设备标准站位中 pos_seq=1 的站位下
 *
 */
public class FaroadCmpF2Analysis extends AbstractPgmAnalysis {

    private Logger logger = LoggerFactory.getLogger(FaroadCmpF2Analysis.class);

    private MessageHelper messageHelper;

    private MasterDaoHelper masterDaoHelper;

    /**
     * 标题字段: 坐标X
     */
    private static final String COLUMN_X = "X";
    /**
     * 标题字段: 坐标Y
     */
    private static final String COLUMN_Y = "Y";
    /**
     * 标题字段: 角度
     */
    private static final String COLUMN_R = "R";
    /**
     * 标题字段: 名称
     */
    private static final String COLUMN_DESC = "Desc";
    /**
     * 标题字段: ChipName
     */
    private static final String COLUMN_CHIP_NAME = "ChipName";


    public FaroadCmpF2Analysis(AppBeanContext appBeanContext) {
        super(appBeanContext);
        messageHelper = appBeanContext.getMessageHelper();
        masterDaoHelper = appBeanContext.getMasterDaoHelper();
    }

    /**
     * Always returns true. When no pos_seq=1 station exists nothing is stored, and parseAtt
     * reports that case itself.
     */
    @Override
    protected boolean beforeParseAtt(ParseAttContext parseAttContext) {

        final String orgCode = parseAttContext.getBaseDataRow().getString("org_code");
        final String dmdCode = parseAttContext.getCurrentPlDevRow().getString("dmd_code");

        // 设备标准站位,固定获取站位行
        DataRow onePosCodeRow = getSmtBsDevMdPosByDmdCodeByOne(orgCode, dmdCode);

        if (null != onePosCodeRow) {
            // 设备标准站位,固定获取站位行
            parseAttContext.getBaseDataRow().setObject("dev_md_pos_row", onePosCodeRow);
        }

        return true;
    }

    @Override
    protected ParserResult parseAtt(DataRow attRow) {
        ParserResult result = new ParserResult();

        // 取得上载设置进行了的编码进行转换
        final String encodeCode = getEncodeCode();
        // An unknown charset name makes Charset.forName throw before any parsing starts. An empty
        // encode_code falls back to UTF-8.
        Charset charset = StringUtils.isNotEmpty(encodeCode) ? Charset.forName(encodeCode) : StandardCharsets.UTF_8;

        List<DataRow> errorMsgList = new ArrayList<>();
        List<DataRow> resultFormList = new ArrayList<>();

        List<String> lines = null;
        try {
            // Any read failure is rethrown as a BusinessException that keeps the original message
            // and cause.
            lines = TextFileUtils.readLines(attRow.getBytes("att_data"), charset);
        } catch (Exception e) {
            throw new BusinessException(e.getMessage(), e);
        }

        int titleIdx = getTitleIdx(lines);
        // With no header line the method returns one SMT0841 error naming all five expected
        // columns, and no result rows.
        if (titleIdx == -1) {
            String titleStr = String.format("%s %s %s %s %s", COLUMN_X, COLUMN_Y, COLUMN_R, COLUMN_DESC, COLUMN_CHIP_NAME);
            String errMsg = messageHelper.getAsFormat("smt.msg.0841", new Object[]{titleStr});
            DataRow errRow = DataRowImpl.create();
            errRow.setObject("msg_code", "SMT0841");
            errRow.setObject("msg", errMsg);
            errorMsgList.add(errRow);
            result.addErrorList(errorMsgList);
            return result;
        }

        // Every column starts at -1, meaning unmatched. matchTitleIndex overwrites the ones it
        // finds, and getToken turns -1 into null.
        Map<String, Integer> titleIndexMap = new HashMap<>();
        titleIndexMap.put(COLUMN_X, -1);
        titleIndexMap.put(COLUMN_Y, -1);
        titleIndexMap.put(COLUMN_R, -1);
        titleIndexMap.put(COLUMN_DESC, -1);
        titleIndexMap.put(COLUMN_CHIP_NAME, -1);

        String titleRowData = StringUtils.trimToEmpty(lines.get(titleIdx));

        // 标题行列对应的数据
        matchTitleIndex(titleIndexMap, titleRowData, errorMsgList);

        // This check throws, so any SMT0841 header errors gathered above are not returned. The
        // message smt.msg.1340 gets dmdCode and 0 as its arguments.
        if (getBaseDataRow().notExistsOrIsEmpty("dev_md_pos_row")) {
            // 找不到站位信息时:通常是基础设置未配置
            final String dmdCode = getCurrentPlDevRow().getString("dmd_code");
            final String errMsg = messageHelper.getAsFormat("smt.msg.1340", new Object[]{dmdCode, 0});
            throw new BusinessException(errMsg);
        }

        // 设备标准站位,固定获取站位行
        DataRow devMdPosRow = getBaseDataRow().getObject("dev_md_pos_row", DataRow.class);

        // Only lines after the header are read, so anything above it is ignored. rowIdx always
        // equals i and only feeds the debug log.
        for (int i = titleIdx + 1, rowIdx = i; i < lines.size(); i++, rowIdx = i) {
            final String rowData = StringUtils.trimToEmpty(lines.get(i));

            debug("rowIdx:[{}],rowData:[{}]", rowIdx, rowData);

            if (StringUtils.isEmpty(rowData)) {
                continue;
            }

            // Columns are separated by whitespace, so a Desc or ChipName value containing spaces
            // shifts the later tokens. Example: header "X Y R Desc ChipName" gives Desc=3 and
            // ChipName=4, so the line "10.5 20.3 90 C1 0402-10K" yields point_loc "C1" and
            // mtrl_code "0402-10K".
            String[] arr = this.splitContent(rowData);

            DataRow resultRow = DataRowImpl.create();
            // 上载设备编码
            resultRow.setObject("dev_code", getCurrentPlDevRow().getString("dev_code"));
            // 机联
            resultRow.setObject("sub_code", devMdPosRow.getString("sub_code"));
            // ND
            resultRow.setObject("pos_code", devMdPosRow.getString("pos_code"));
            // 物料号
            resultRow.setObject("mtrl_code", StringUtils.trimToEmpty(getToken(arr, titleIndexMap.get(COLUMN_CHIP_NAME))));
            // 点位位置
            resultRow.setObject("point_loc", StringUtils.trimToEmpty(getToken(arr, titleIndexMap.get(COLUMN_DESC))));
            // 用量
            resultRow.setObject("dosage", BigDecimal.ONE);

            resultFormList.add(resultRow);
        }

        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);


        return result;
    }

    /**
     * Returns the first line that contains all five names as case-insensitive substrings, or -1.
     * Because this is substring matching, it only picks the line; the exact column positions come
     * from matchTitleIndex.
     */
    private int getTitleIdx(List<String> lines) {
        int titleIdx = -1;
        for (int i = 0; i < lines.size(); i++) {
            String row = StringUtils.trimToEmpty(lines.get(i));
            boolean isContainsAllTitle =
                    StringUtils.containsIgnoreCase(row, COLUMN_X)
                            && StringUtils.containsIgnoreCase(row, COLUMN_Y)
                            && StringUtils.containsIgnoreCase(row, COLUMN_R)
                            && StringUtils.containsIgnoreCase(row, COLUMN_DESC)
                            && StringUtils.containsIgnoreCase(row, COLUMN_CHIP_NAME);
            if (isContainsAllTitle) {
                titleIdx = i;
                break;
            }
        }
        return titleIdx;
    }

    /**
     * Matches each header token to a column name by whole-token equality, case ignored; if a name
     * appears twice, the later position wins. Each name still at -1 then adds one SMT0841 error
     * row naming it, and parsing goes on with that column empty.
     */
    private void matchTitleIndex(Map<String, Integer> titleIndexMap, String rowData, List<DataRow> errorMsgList) {
        String[] titleArr = this.splitContent(rowData);
        for (int i = 0; i < titleArr.length; i++) {
            String col = titleArr[i];
            if (StringUtils.equalsIgnoreCase(col, COLUMN_X)) {
                titleIndexMap.put(COLUMN_X, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_Y)) {
                titleIndexMap.put(COLUMN_Y, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_R)) {
                titleIndexMap.put(COLUMN_R, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_DESC)) {
                titleIndexMap.put(COLUMN_DESC, i);
            }
            if (StringUtils.equalsIgnoreCase(col, COLUMN_CHIP_NAME)) {
                titleIndexMap.put(COLUMN_CHIP_NAME, i);
            }
        }
        // 有找不到的字段则记错误
        for (Map.Entry<String, Integer> entry : titleIndexMap.entrySet()) {
            String key = entry.getKey();
            int value = entry.getValue();
            if (value == -1) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0841", new Object[]{key});
                DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0841");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
            }
        }
    }

    /**
     * Trims first so that leading spaces produce no empty first token. A blank input still yields
     * one empty token.
     */
    private String[] splitContent(String rowData) {
        rowData = StringUtils.trimToEmpty(rowData);
        return rowData.split("\\s+");
    }

    /**
     * Returns the token at idx, or null when the column is unmatched or the line is too short.
     */
    private String getToken(String[] arr, int idx) {
        return (idx >= 0 && idx < arr.length) ? arr[idx] : null;
    }

    /**
     * 获取设备标准站位,默认只需要取第一个站位来分摊即可
     */
    private DataRow getSmtBsDevMdPosByDmdCodeByOne(String orgCode, String dmdCode) {
        // Reads the pos_seq=1 station of bs_dev_md_pos for the given org_code and dmd_code through
        // named parameters. beforeParseAtt treats a null result as no station found.
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("dmd_code", dmdCode);

        String sql = "select org_code ,dmd_code ,sub_code ,pos_code ,pos_seq ,pos_type ,track_num ,is_mixed ,remark \n" +
                " from bs_dev_md_pos \n" +
                " where org_code=:org_code and dmd_code=:dmd_code and pos_seq=1 \n";

        return masterDaoHelper.selectOne(sql, p);
    }

    private DataRow getProPrm() {
        DataRow proPrm = getCurrentPlDevRow().getObject("pro_prm", DataRow.class);
        return proPrm;
    }

    /**
     * Requires pro_prm on the current device row. Returns an empty string when encode_code is
     * absent or empty.
     */
    private String getEncodeCode() {
        DataRow proPrm = this.getProPrm();
        return proPrm.existsAndNotEmpty("encode_code") ? proPrm.getString("encode_code") : "";
    }

    private void debug(String msg, Object... obj) {
        if (logger.isDebugEnabled()) {
            logger.debug(msg, obj);
        }
    }
}
