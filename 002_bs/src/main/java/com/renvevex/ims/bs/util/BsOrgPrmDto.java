/*
 * Extends the global parameter definition with an organisation product class (1 unless set) and a
 * parameter class (0 unless set). It keeps all of the base class's null fallbacks and value-map
 * building.
 */
package com.renvevex.ims.bs.util;

/**
 * the object of configuration of organization parameter
 * 组织参数配置对象
 *
 */
public class BsOrgPrmDto extends BsGlobalPrmDto {

    /**
     * 组织产品大类
     * 默认：1
     */
    private int orgProductClass = 1;

    /**
     * 参数分类
     * 默认：0
     */
    private int prmClass = 0;

    /**
     * Only code and name are set here; the two int fields keep their defaults until their setters
     * are called.
     */
    public BsOrgPrmDto(final String prmCode, final String prmName) {
        super(prmCode, prmName);
    }

    public int getOrgProductClass() {
        return this.orgProductClass;
    }

    public void setOrgProductClass(final int orgProductClass) {
        this.orgProductClass = orgProductClass;
    }

    public int getPrmClass() {
        return this.prmClass;
    }

    public void setPrmClass(final int prmClass) {
        this.prmClass = prmClass;
    }
}
