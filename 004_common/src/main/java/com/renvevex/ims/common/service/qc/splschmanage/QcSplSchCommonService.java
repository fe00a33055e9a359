/*
 * Validates the cells of a sampling-scheme grid and makes a pass/fail decision from measured
 * values. checkSpl and checkAcre each test one cell string against a pattern and rule chosen by
 * model code. When a test fails they throw BusinessException with a localized message built
 * through messageHelper. get1916Result averages the values and gets the sample standard deviation
 * from standardDeviation. It then compares limit distances, or a deviation-to-tolerance ratio,
 * against splValue and records them with a y/n flag in a DataRow.
 */
package com.renvevex.ims.common.service.qc.splschmanage;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;

public class QcSplSchCommonService extends BaseService {

    /**
     * 校验抽样分类分值/字码
     *
     * @param spl 分值/字码
     * @param labelId 添加列的labelId
     * @param modelCode 单据模型
     */
    public void checkSpl(String spl, String labelId, String modelCode) {
        String reg;
        // These two models take either a lone asterisk or a whole number above zero; "0" matches
        // the pattern but fails the parse check, and the short-circuit keeps parseInt away from
        // "*".
        if (Objects.equals(modelCode, "qc_spl_sch1916js")
                || Objects.equals(modelCode, "qc_spl_sch_cz")) {
            reg = "^(\\*|[0-9]+)$";
            if (!Pattern.compile(reg).matcher(spl).find() || (!spl.contains("*") && Integer.parseInt(spl) <= 0)) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0026", new Object[]{messageHelper.get("column." + labelId), spl}));
            }
        } else if (Objects.equals(modelCode, "qc_spl_sch1916jl")) {
            // Any run of digits passes here, zero included.
            reg = "^(\\d+)$";
            if (!Pattern.compile(reg).matcher(spl).find()) {
                throw new BusinessException(messageHelper.get("column." + labelId) + messageHelper.getAsFormat("qc.msg.0087", new Object[]{spl}) + messageHelper.get("qc.msg.0088"));
            }
        } else {
            // An optional fraction is allowed, so "0.5" passes, ".5" fails the pattern and "0.00"
            // fails the zero test.
            reg = "^(\\d+(\\.\\d+)?)$";
            if (!Pattern.compile(reg).matcher(spl).find() || Double.parseDouble(spl) == 0) {
                throw new BusinessException(messageHelper.get("column." + labelId) + messageHelper.getAsFormat("qc.msg.0087", new Object[]{spl}) + messageHelper.get("qc.msg.0089"));
            }
        }
    }

    /**
     * 校验AQL值
     *
     * @param aql            列值
     * @param labelId        label codes
     * @param modelCode      单据模型
     */
    public void checkAcre(String aql, String labelId, String modelCode) {
        // Accepts a down arrow, an up arrow, or two integers separated by whitespace.
        String reg = "^(↓|↑|(\\d+\\s+\\d+))$";
        if (!Pattern.compile(reg).matcher(aql).find()) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0022", new Object[]{messageHelper.get("column." + labelId), aql}));
        }
        if (!Objects.equals(aql, "↓") && !Objects.equals(aql, "↑")) {
            // With several spaces, split leaves empty middle elements, so the first and last
            // elements are the two numbers; "1 2" passes and "2 2" fails.
            String[] vals = aql.split(" ");
            if (Integer.parseInt(vals[0]) != Integer.parseInt(vals[vals.length - 1]) - 1) {
                // The label text is inserted right after the "QC0023" code and colon prefix of the
                // message.
                throw new BusinessException(messageHelper.get("qc.msg.0023").replace("QC0023" + messageHelper.get("common.colon"), "QC0023" + messageHelper.get("common.colon") + messageHelper.get("column." + labelId)));
            }
        }
    }

    /**
     * 判定 1916
     * @param valueList 用于统计的值
     * @param splValue 关键指标
     * @param splLev splLev
     * @param specType 规格限类型
     * @param lowValue 下规格限
     * @param highValue 上规格限
     */
    public DataRow get1916Result(List<BigDecimal> valueList, BigDecimal splValue, Integer splLev, Integer specType, BigDecimal lowValue, BigDecimal highValue){
        DataRow resultRow = DataRowImpl.create();
        // The row stays "n" unless a threshold is met, and any computed distances are still
        // returned with it.
        resultRow.setString("result", "n");
        BigDecimal sum = BigDecimal.ZERO;
        for (BigDecimal value : valueList) {
            sum = NumberUtils.add(sum, value);
        }
        BigDecimal avg = NumberUtils.divide(sum, valueList.size());
        // The average is passed in so standardDeviation does not recompute it.
        BigDecimal stdDev = standardDeviation(valueList, avg);
        // splLev and specType are unboxed here, so they must not be null.
        if(splLev == 31){
            if(specType == 1){
                if((null != lowValue && null != highValue)){
                    // A single-limit spec with both limits set gives null, as does a missing limit
                    // in the later branches, so callers must tell null apart from "n".
                    return null;
                }else if(null != lowValue){
                    // Example: average 10, lower limit 7 and deviation 1 give 3, which passes when
                    // splValue is 2.
                    BigDecimal lowResult = NumberUtils.divide(NumberUtils.subtract(avg, lowValue), stdDev);
                    resultRow.setNumeric("low_result", lowResult);
                    if(NumberUtils.greaterEqual(lowResult, splValue)){
                        resultRow.setString("result", "y");
                        return resultRow;
                    }
                }else if(null != highValue){
                    BigDecimal highResult = NumberUtils.divide(NumberUtils.subtract(highValue, avg), stdDev);
                    resultRow.setNumeric("high_result", highResult);
                    if(NumberUtils.greaterEqual(highResult, splValue)){
                        resultRow.setString("result", "y");
                        return resultRow;
                    }
                }
            }else if(specType == 2){
                if(null == lowValue || null == highValue){
                    return null;
                }
                BigDecimal lowResult = NumberUtils.divide(NumberUtils.subtract(avg, lowValue), stdDev);
                BigDecimal highResult = NumberUtils.divide(NumberUtils.subtract(highValue, avg), stdDev);
                resultRow.setNumeric("low_result", lowResult);
                resultRow.setNumeric("high_result", highResult);
                if(NumberUtils.greaterEqual(lowResult, splValue) && NumberUtils.greaterEqual(highResult, splValue)){
                    resultRow.setString("result", "y");
                    return resultRow;
                }
            }
        }else if(splLev == 32){
            if(null == lowValue || null == highValue){
                return null;
            }
            //稳健率f
            BigDecimal fResult = NumberUtils.divide(stdDev, NumberUtils.subtract(highValue, lowValue));
            resultRow.setNumeric("f_result", fResult);
            if(NumberUtils.lessEqual(fResult, splValue)){
                resultRow.setString("result", "y");
                return resultRow;
            }
        }
        // Other splLev or specType values skip every check and return the row still marked "n".
        return resultRow;
    }

    private BigDecimal standardDeviation(List<BigDecimal> valueList, BigDecimal avg) {
        // Fewer than two values give zero, since n-1 below would not be positive.
        if (CollectionUtils.isEmpty(valueList) || valueList.size() < 2) {
            return BigDecimal.ZERO;
        }
        //算术平均值
        if (null == avg) {
            BigDecimal sum = BigDecimal.ZERO;
            for (BigDecimal value : valueList) {
                sum = NumberUtils.add(sum, value);
            }
            avg = NumberUtils.divide(sum, valueList.size());
        }
        BigDecimal multiplySum = BigDecimal.ZERO;
        for (BigDecimal value : valueList) {
            //计算每一个值与算术平均值的差值的绝对值
            BigDecimal sub = NumberUtils.subtract(avg, value).abs();
            //差值平方
            BigDecimal multiply = NumberUtils.multiply(sub, sub);
            //累加
            multiplySum = NumberUtils.add(multiplySum, multiply);
        }
        //样本标准差
        BigDecimal divide = NumberUtils.divide(multiplySum, valueList.size() - 1);
        // The root is taken in double, so the result is only as exact as a double, then truncated
        // toward zero to the quantity precision; the root of 2 is about 1.414.
        BigDecimal sqrt = BigDecimal.valueOf(Math.sqrt(divide.doubleValue()));
        return sqrt.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
    }
}
