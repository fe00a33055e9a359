/*
 * Holds one authorised menu entry as a menu code, its parent menu code and its system code. The
 * values are set only by the three-argument constructor, because the class has getters and no
 * setters.
 */
package com.renvevex.ims.fa.core.util;

/*****************************************************
 * 授权的菜单数据描述。
*****************************************************/
public class GrantMenuDesc {

    private String menuCode;
    private String parentMenuCode;
    private String systemCode;

    /**
     * The no-argument constructor leaves all three codes null, and no setter exists to fill them
     * afterwards.
     */
    public GrantMenuDesc() {

    }

    /**
     * 构造函数。
     * @param menuCode 菜单代码
     * @param parentMenuCode 父级菜单代码
     * @param systemCode 系统代码
     */
    public GrantMenuDesc(final String menuCode, final String parentMenuCode, final String systemCode) {
        this.menuCode = menuCode;
        this.parentMenuCode = parentMenuCode;
        this.systemCode = systemCode;
    }

    public String getMenuCode() {
        return menuCode;
    }

    public String getParentMenuCode() {
        return parentMenuCode;
    }

    public String getSystemCode() {
        return systemCode;
    }
}
