/*
 * Immutable value that links a menu code and an authority code to a service URL.
 */
package com.renvevex.ims.fa.web.util;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 授权权限范围
 */
public class MenuAuthorityDto {

    private final String menuCode;
    private final String authorityCode;
    private final String serviceUrl;

    public MenuAuthorityDto(final String menuCode, final String authorityCode, final String serviceUrl) {
        super();
        this.menuCode = menuCode;
        this.authorityCode = authorityCode;
        this.serviceUrl = serviceUrl;
    }

    public String getMenuCode() {
        return menuCode;
    }

    public String getAuthorityCode() {
        return authorityCode;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    @Override
    public String toString() {
        // Prints every field by reflection, one per line. There is no equals or hashCode, so two
        // instances with the same values are still different objects.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
