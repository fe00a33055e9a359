/*
 * Turns the first sheet of an uploaded JUKI spreadsheet into placement result rows for the current
 * device. parseAtt first checks the device against the device table and returns only error rows if
 * that check fails. Otherwise it loads the workbook from the att_data bytes. iteratorFileRows then
 * splits the sheet into a placement block and a pickup block by the header markers in column 0,
 * and iteratorFieldArrList joins the two blocks on part name. The first stored row of each block
 * holds its column captions, so columns are found by caption text, not by fixed position.
 */
package com.renvevex.ims.smt.service.pgmanalysis.juki.jukixls;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.util.AppBeanContext;
import com.renvevex.ims.fa.web.util.CheckHelper;
import com.renvevex.ims.smt.service.pgmanalysis.AbstractPgmAnalysis;
import com.renvevex.ims.smt.service.pgmanalysis.ParserResult;
import com.renvevex.ims.smt.service.pgmanalysis.SmtPgmAnalysisUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 描述：JUKI xls 程序的分析,贴片数据与吸取数据按"<"开头的标题行区分,飞达层取值为1,2层
 * </p>
 */
public class JukiDoJukiIsXlsAnalysis extends AbstractPgmAnalysis {

    private MessageHelper messageHelper;

    private CheckHelper checkHelper;

    private Logger logger = LoggerFactory.getLogger(JukiDoJukiIsXlsAnalysis.class);

    /**
     * Helpers come from the context after the base class is built; messageHelper formats the
     * device error messages in proDevCodeIsOk.
     */
    public JukiDoJukiIsXlsAnalysis(final AppBeanContext appBeanContext) {
        super(appBeanContext);
        this.messageHelper = appBeanContext.getMessageHelper();
        this.checkHelper = appBeanContext.getCheckHelper();
    }

    /**
     * Device errors stop parsing before the attachment is read, so a rejected device never opens
     * the workbook. An IOException while opening it is rethrown as BusinessException with the same
     * message.
     */
    @Override
    protected ParserResult parseAtt(final DataRow attRow) {
        final ParserResult result = new ParserResult();
        final List<DataRow> errorMsgList = new ArrayList<>();
        final List<DataRow> resultFormList = new ArrayList<>();

        //判断当前设备是否有效
        this.proDevCodeIsOk(errorMsgList);

        if (null != errorMsgList && errorMsgList.size() > 0) {
            result.addErrorList(errorMsgList);
            return result;
        }
        Workbook workbook = null;
        try {
            workbook = WorkbookFactory.create(new ByteArrayInputStream(attRow.getBytes("att_data")));
        } catch (IOException e) {
            throw new BusinessException(e.getMessage(), e);
        }
        // Only the first sheet is read, and any other sheets are ignored.
        Sheet sheet = workbook.getSheetAt(0);
        // fieldArrList一层List 是sheet的某一行, 二层List 是该行各单元格的数据
        final List<List<String>> fieldArrList = new ArrayList<>();
        // captArrList一层List 是sheet的某一行, 二层List 是该行各单元格的数据
        final List<List<String>> captArrList = new ArrayList<>();
        // Both lists must be filled before the join, because index 0 of each list is taken as that
        // block's caption row.
        this.iteratorFileRows(fieldArrList, captArrList, sheet);
        this.iteratorFieldArrList(captArrList, fieldArrList, resultFormList);

        result.addErrorList(errorMsgList);
        result.addResultList(resultFormList);
        return result;
    }

    /**
     * Walks rowIdx from 0 up to, but not including, the last row number. While inside a block, it
     * copies the row three below rowIdx, so the two rows after a header are passed over and the
     * third becomes the caption row. Example: with a placement header in row 0, row 3 enters
     * fieldArrList as captions, then rowIdx 1 adds row 4, and so on. Column 0 is never copied, so
     * list index i is sheet column i+1.
     */
    private void iteratorFileRows(List<List<String>> fieldArrList, List<List<String>> captArrList, Sheet sheet) {
        debug("method:[{}] begin", "iteratorFileRows");
        int lastRowNum = sheet.getLastRowNum();
        boolean flg1 = false;
        boolean flg2 = false;
        for (int rowIdx = 0; rowIdx < lastRowNum; rowIdx++) {
            Row row = sheet.getRow(rowIdx);
            if (null == row) {
                debug("rowIdx:[{}],row is null", rowIdx);
                continue;
            }
            Cell cell = row.getCell(0);
            debug("cell({},0):[{}]",rowIdx,cell);
            String cellValue = SmtPgmAnalysisUtil.getCellValueAsString(cell);
            if (StringUtils.equalsIgnoreCase(cellValue, "< 贴片数据 >")) {
                flg1 = true;
                flg2 = false;
            } else if (StringUtils.equalsIgnoreCase(cellValue, "< 吸取数据 >")) {
                flg1 = false;
                flg2 = true;
            }
            // Look-ahead: when the row three below is the pickup header, placement collection
            // stops here, so the header is not stored as placement data. flg1 stays off until
            // another placement header appears, so the two rows just before the pickup header add
            // nothing either.
            String matchStr2 = "< 吸取数据 >";
            Row row3 = sheet.getRow(rowIdx + 3);
            String row3col0Val = null;
            if (null != row3) {
                Cell newCell = row3.getCell(0);
                row3col0Val = SmtPgmAnalysisUtil.getCellValueAsString(newCell);
                if (StringUtils.equalsIgnoreCase(row3col0Val, matchStr2)) {
                    flg1 = false;
                }
            }

            if (flg1) {
                // 判读贴片数据
                if (null != row3 && !StringUtils.equals(row3col0Val, matchStr2) && rowIdx + 3 <= lastRowNum) {
                    List<String> aList = new ArrayList<>();
                    for (int k = 1; k < row3.getLastCellNum(); k++) {
                        aList.add(SmtPgmAnalysisUtil.getCellValueAsString(row3.getCell(k)));
                    }
                    fieldArrList.add(aList);
                }
            }
            // Once the pickup header is seen, flg2 stays on until a later placement header
            // switches it back.
            if (flg2) {
                // 判读吸取数据
                if (null != row3 && rowIdx + 3 <= lastRowNum) {
                    List<String> aList = new ArrayList<>();
                    for (int k = 1; k < row3.getLastCellNum(); k++) {
                        aList.add(SmtPgmAnalysisUtil.getCellValueAsString(row3.getCell(k)));
                    }
                    captArrList.add(aList);
                }
            }
        }
        debug("method:[{}] complete", "iteratorFileRows");
    }

    /**
     * Joins every placement row with each pickup row whose 元件名 matches it, ignoring case, and adds
     * one result row per match. A part listed in several pickup rows therefore yields several
     * result rows. fieldArrList must hold at least its caption row, because get(0) is called
     * without a size check.
     */
    private void iteratorFieldArrList(final List<List<String>> captArrList, final List<List<String>> fieldArrList, List<DataRow> resultFormList) {
        debug("method:[{}] begin","iteratorFieldArrList");
        final String devCode = this.getCurrentPlDevRow().getString("dev_code");
        List<String> captList = fieldArrList.get(0);
        Integer fieldIdx = -1;
        for (int i = 0; i < captList.size(); i++) {
            if (StringUtils.equalsIgnoreCase(captList.get(i), "贴片ID")) {
                fieldIdx = i;
                break;
            }
        }
        // Without a 贴片ID caption, no rows are produced at all.
        if (fieldIdx == -1) {
            return;
        }
        for (int i = 1; i < fieldArrList.size(); i++) {
            List<String> fieldList = fieldArrList.get(i);
            final String aLoc = fieldList.get(fieldIdx);
            // 料号(元件名)
            final String aMtrlCode;
            // indexOf matches the caption exactly, while getIndex ignores case. If this caption is
            // missing, every placement row is skipped.
            int aIdx = captList.indexOf("元件名");
            if (aIdx >= 0) {
                aMtrlCode = fieldList.get(aIdx);
            } else {
                continue;
            }
            Integer posIdx = -1;
            // 位置代码(取值规则:F[编号]或MTS-[编号])
            if (captArrList.size() > 0) {
                List<String> list = captArrList.get(0);
                posIdx = this.getIndex("编号", list);
            }
            // With no pickup rows or no 编号 caption, no placement row can get a position, so every
            // row is skipped.
            if (posIdx == -1) {
                continue;
            }
            List<String> captArr0List = captArrList.get(0);
            Integer bIdx = this.getIndex("元件名", captArr0List);
            // A pickup block without a 元件名 caption ends the whole join, not just the current
            // placement row.
            if (bIdx == -1) {
                break;
            }
            for (int x = 1; x < captArrList.size(); x++) {
                if (bIdx == -1) {
                    break;
                }
                List<String> ctList = captArrList.get(x);
                if (StringUtils.equalsIgnoreCase(ctList.get(bIdx), aMtrlCode)) {
                    Integer fedIdx = this.getIndex("供应装置", captArr0List);
                    if (fedIdx == -1) {
                        continue;
                    }
                    String aFedDesc = ctList.get(fedIdx);
                    // 杂散编号,飞达号
                    final String aPosCode;
                    // Example: feeder device MTS with number 12 gives MTS-12, and any other device
                    // with number 12 gives F12.
                    if (StringUtils.equalsIgnoreCase(aFedDesc, "MTS")) {
                        aPosCode = "MTS-" + ctList.get(posIdx);
                    } else {
                        aPosCode = "F" + ctList.get(posIdx);
                    }

                    final DataRow resultForm;
                    Integer mtrlIdx;
                    Integer xIdx, yIdx, rIdx;

                    // The 元件名 lookup is repeated here ignoring case; only if it fails is the
                    // placement ID written as mtrl_code.
                    mtrlIdx = this.getIndex("元件名", captList);
                    // 坐标X,Y及角度
                    xIdx = this.getIndex("X", captList);
                    yIdx = this.getIndex("Y", captList);
                    rIdx = this.getIndex("角度", captList);

                    // 跳过 is optional: when its caption is absent or the row is shorter than it,
                    // is_skip is n, and only the text 是 gives y.
                    Integer skipIdx = getIndex("跳过", captList);
                    resultForm = DataRowImpl.create();
                    resultForm.setObject("dev_code", devCode);
                    // 如果找不到料号,直接取贴片ID
                    if (mtrlIdx == -1) {
                        resultForm.setObject("mtrl_code", aLoc);
                    } else {
                        resultForm.setObject("mtrl_code", fieldList.get(mtrlIdx));
                    }
                    // sub_code is derived from this code: a leading F gives layer 1, so F12 maps
                    // to 1 and MTS-12 to 2.
                    resultForm.setObject("pos_code", aPosCode);
                    // 飞达层
                    resultForm.setObject("sub_code", StringUtils.equalsIgnoreCase(StringUtils.left(aPosCode, 1), "F") ? "1" : "2");
                    // 是否跳贴
                    if (skipIdx > -1 && skipIdx < fieldList.size() && StringUtils.equalsIgnoreCase(fieldList.get(skipIdx), "是")) {
                        resultForm.setObject("is_skip", "y");
                    } else {
                        resultForm.setObject("is_skip", "n");
                    }
                    // X坐标
                    if (xIdx == -1 || xIdx >= fieldList.size()) {
                        // A missing column or a short row gives 0 for X, Y and the angle alike.
                        // The parse passes BigDecimal.ZERO as its fallback value.
                        resultForm.setObject("x_point", BigDecimal.ZERO);
                    } else {
                        resultForm.setObject("x_point", SmtPgmAnalysisUtil.strToBigDecimal(fieldList.get(xIdx), BigDecimal.ZERO));
                    }
                    // Y坐标
                    if (yIdx == -1 || yIdx >= fieldList.size()) {
                        resultForm.setObject("y_point", BigDecimal.ZERO);
                    } else {
                        resultForm.setObject("y_point", SmtPgmAnalysisUtil.strToBigDecimal(fieldList.get(yIdx), BigDecimal.ZERO));
                    }
                    // R坐标
                    if (rIdx == -1 || rIdx >= fieldList.size()) {
                        resultForm.setObject("r_point", BigDecimal.ZERO);
                    } else {
                        resultForm.setObject("r_point", SmtPgmAnalysisUtil.strToBigDecimal(fieldList.get(rIdx), BigDecimal.ZERO));
                    }
                    // point_loc keeps the placement ID, and dosage below counts 1 for a non-empty
                    // ID and 0 otherwise.
                    resultForm.setObject("point_loc", aLoc);
                    resultForm.setObject("fed_desc", aFedDesc);
                    // 贴片点
                    resultForm.setObject("verb_code", "0");
                    // 点数
                    resultForm.setObject("dosage", resultForm.existsAndNotEmpty("point_loc") ? BigDecimal.ONE : BigDecimal.ZERO);
                    resultFormList.add(resultForm);
                }
            }
        }
        debug("method:[{}] complete","iteratorFieldArrList");
    }

    /**
     * 获取元素在List中的位置(忽略大小写),无则返回 -1
     *
     * @param target 要查找的元素
     * @param list   查找的列表
     * @return 元素位置,无则 -1
     */
    private int getIndex(String target, List<String> list) {
        // The first match wins, so duplicate captions resolve to the leftmost column. A null cell
        // never matches a non-null target.
        int result = -1;
        for (int i = 0; i < list.size(); i++) {
            String str = list.get(i);
            if (StringUtils.equalsIgnoreCase(str, target)) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Appends at most one error row. With no device table it adds nothing. When SPRO003 devices
     * exist, it adds SMT0855 only if the current dev_code is not among them. When none exist, it
     * adds SMT0854 naming the device, its dmd_code and the display text for pro_ana_id.SPRO003.
     */
    private void proDevCodeIsOk(List<DataRow> errorMsgList) {
        final DataRow currentPlDevRow = this.getCurrentPlDevRow();

        final String devCode = currentPlDevRow.getString("dev_code");
        final String dmdCode = currentPlDevRow.getString("dmd_code");

        DataTable dsDevRowList = this.getPlDevTable();
        if (null == dsDevRowList) {
            return;
        }
        // 对贴件机的判断
        final List<DataRow> dsDevList = dsDevRowList.stream().filter(x -> StringUtils.equalsIgnoreCase(x.getString("pro_ana_id"), "SPRO003")).collect(Collectors.toList());
        if (null != dsDevList && dsDevList.size() > 0) {
            // 判断这些设备里是否包含当前设备
            boolean anyMatch = dsDevList.stream().anyMatch(x -> StringUtils.equalsIgnoreCase(x.getString("dev_code"), devCode));
            if (!anyMatch) {
                String errMsg = messageHelper.getAsFormat("smt.msg.0855", new Object[]{devCode});
                final DataRow errRow = DataRowImpl.create();
                errRow.setObject("msg_code", "SMT0855");
                errRow.setObject("msg", errMsg);
                errorMsgList.add(errRow);
            }
            return;
        }

        final String spro0013Name = this.messageHelper.get("pro_ana_id.SPRO003");

        String errMsg = messageHelper.getAsFormat("smt.msg.0854", new Object[]{devCode, dmdCode, spro0013Name});
        final DataRow errRow = DataRowImpl.create();
        errRow.setObject("msg_code", "SMT0854");
        errRow.setObject("msg", errMsg);
        errorMsgList.add(errRow);
    }

    /**
     * Skips the logger call when debug is off, though callers still build their argument arrays.
     */
    private void debug(String str, Object... params) {
        if (logger.isDebugEnabled()) {
            logger.debug(str, params);
        }
    }

}
