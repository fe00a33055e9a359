package com.renvevex.ims.fa.web.util;

/**
 * 组织对象
 */
public interface OrgDto {
    /**
     * 组织编码
     *
     * @return 组织编码
     */
    String getOrgCode();

    /**
     * 组织名称
     *
     * @return 组织名称
     */
    String getOrgName();

    /**
     * 组织类型
     *
     * @return 组织类型
     */
    String getOrgType();

    /**
     * 备注
     *
     * @return 备注
     */
    String getRemark();
}
