package com.renvevex.ims.bs.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.ParamRuleDto;

/**
 * Define the rule of maintaining parameter for automatic generation.
 * 参数维护界面，自动生成的业务规则定义。
 *
 */
public class PrmRuleDto extends ParamRuleDto {

    /**
     * 选择器代码。用于定义参数的取值来源
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String selectorCode;

    /**
     * 选择器返回列
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String selectorResultColumn;

    /**
     * 选择器的查询条件分组对象（ConditionGroup）
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private ConditionGroup selectorConditionGroup;

    /**
     * 参数校验类型
     */
    private String checkType = CoreUtils.checkTypeToStr(0L);

    /**
     * 参数校验模型编码
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String checkModelCode;

    /**
     * 参数校验列
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String checkColumn;

    /**
     * 参数是否与组织关联。默认：否
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String checkOrg = "n";

    /**
     * 参数是否与阶段关联。默认：否
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String checkPhase = "n";

    /**
     * 互斥的参数编码。默认值：null
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    private String mutexPrmCode;

    /**
     * Passes the fixed arguments "y" and 0 to the parent constructor, so every instance starts
     * with those parent settings.
     */
    public PrmRuleDto() {
        super("y", 0);
    }

    public String getSelectorCode() {
        return this.selectorCode;
    }

    public void setSelectorCode(final String selectorCode) {
        this.selectorCode = selectorCode;
    }

    public String getSelectorResultColumn() {
        return this.selectorResultColumn;
    }

    public void setSelectorResultColumn(final String selectorResultColumn) {
        this.selectorResultColumn = selectorResultColumn;
    }

    public ConditionGroup getSelectorConditionGroup() {
        return this.selectorConditionGroup;
    }

    /**
     * The condition group is kept by reference, not copied.
     */
    public void setSelectorConditionGroup(final ConditionGroup selectorConditionGroup) {
        this.selectorConditionGroup = selectorConditionGroup;
    }

    /**
     * Stays null unless set, and a null value is then left out of the JSON.
     */
    public String getMutexPrmCode() {
        return this.mutexPrmCode;
    }

    public void setMutexPrmCode(final String mutexPrmCode) {
        this.mutexPrmCode = mutexPrmCode;
    }

    /**
     * Starts as the text that CoreUtils.checkTypeToStr produces for 0; a setter call can change
     * it, including to null.
     */
    public String getCheckType() {
        return this.checkType;
    }

    public void setCheckType(final String checkType) {
        this.checkType = checkType;
    }

    public String getCheckModelCode() {
        return this.checkModelCode;
    }

    public void setCheckModelCode(final String checkModelCode) {
        this.checkModelCode = checkModelCode;
    }

    public String getCheckColumn() {
        return this.checkColumn;
    }

    public void setCheckColumn(final String checkColumn) {
        this.checkColumn = checkColumn;
    }

    /**
     * Defaults to "n". Setting it to null removes it from the JSON, whereas "n" is written out.
     */
    public String getCheckOrg() {
        return this.checkOrg;
    }

    public void setCheckOrg(final String checkOrg) {
        this.checkOrg = checkOrg;
    }

    /**
     * Defaults to "n" and follows the same null rule as checkOrg.
     */
    public String getCheckPhase() {
        return this.checkPhase;
    }

    public void setCheckPhase(final String checkPhase) {
        this.checkPhase = checkPhase;
    }
}
