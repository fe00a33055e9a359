/*
 * Queues menu-authority links into ims_menu_authority with cache mode on, keyed by menu, authority
 * and service URL.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 菜单权限对应的数据载入
 * 
 *
 */
public class BaseImsMenuAuthorityDml extends Dml {
    public BaseImsMenuAuthorityDml() {
        super("ims_menu_authority");
        setCacheMode(true);
        setKeyColumns(new String[] { "menu_code", "authority_code", "service_url" });
    }

    /**
     * Builds the row without is_preset, unlike BaseImsMenuDml's string addAuthority, so rows added
     * here carry no such column.
     */
    public ScriptParams add(final String menuCode, final String authorityCode, final String serviceUrl) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("menu_code", menuCode);
        dataRow.setString("authority_code", authorityCode);
        dataRow.setString("service_url", serviceUrl);
        return add(dataRow);
    }
}
