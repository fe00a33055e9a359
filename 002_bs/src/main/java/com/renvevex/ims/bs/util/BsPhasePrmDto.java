/*
 * Extends the global parameter definition with a product class, a parameter class and a phase
 * code. Unlike the organisation variant, the product class here is a String, and both String
 * fields stay null until set, with no fallback in their getters.
 */
package com.renvevex.ims.bs.util;

/**
 * the object of configuration of phase parameter
 * 阶段参数配置对象
 *
 */
public class BsPhasePrmDto extends BsGlobalPrmDto {

    /**
     * 产品分类
     */
    private String productClass;

    /**
     * 参数分类
     * 默认：0
     */
    private int prmClass = 0;

    /**
     * 阶段代码
     */
    private String phaseCode;

    /**
     * Only code and name are set; prmClass starts at 0, and productClass and phaseCode start as
     * null.
     */
    public BsPhasePrmDto(final String prmCode, final String prmName) {
        super(prmCode, prmName);
    }

    public String getProductClass() {
        return this.productClass;
    }

    public void setProductClass(String productClass) {
        this.productClass = productClass;
    }

    /**
     * Same int meaning and default as the parameter class in the organisation variant, but
     * declared separately here.
     */
    public int getPrmClass() {
        return this.prmClass;
    }

    public void setPrmClass(int prmClass) {
        this.prmClass = prmClass;
    }

    public String getPhaseCode() {
        return this.phaseCode;
    }

    public void setPhaseCode(String phaseCode) {
        this.phaseCode = phaseCode;
    }
}
