/*
 * Queues menu rows into ims_menu and fans each MenuDto out into three inner loaders, for zh_CN
 * name messages, menu-authority links and context-menu links, all returned by getArrayDml.
 * add(MenuDto) turns booleans into "y"/"n" text and queues authorities and context menus first. It
 * then passes the row through add(ScriptParams), which trims strings and replaces the name with a
 * message key.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dbinit.Dml;
import com.renvevex.ims.fa.core.dbinit.util.AdditionalDml;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;

/**
 * 菜单对应的数据装载机
 * 
 *
 */
public class BaseImsMenuDml extends Dml implements AdditionalDml {
    public static final String MENU_NAME_KEY_PREFIX = "menu_name_key.";

    private BaseImsMessageDml messageDml = new BaseImsMessageDml();
    private BaseImsMenuAuthorityDml authorityDml = new BaseImsMenuAuthorityDml();
    private Dml contextDml = new Dml("ims_menu_context");

    public BaseImsMenuDml() {
        super("ims_menu");
        setCacheMode(true);
        setKeyColumns(new String[] { "menu_code" });
        // Columns outside this list, such as menu_sort, icon_code or is_valid, are not among the
        // compared ones.
        setCompareColumns(new String[] {"menu_url", "is_web", "is_pda", "is_cs", "system_code", "support_org", "menu_type"});
        contextDml.setKeyColumns(new String[]{"menu_code", "ct_menu_code"});
    }

    @Override
    public ScriptParams add(final ScriptParams dataRow) {
        // Trimming runs first so the message key and text built below use trimmed values; " m01 "
        // becomes "m01".
        for (String key : dataRow.keySet()) {
            Object value = dataRow.get(key);
            if (value != null && (value instanceof String)) {
                dataRow.setString(key, dataRow.getString(key).trim());
            }
        }

        // The key is the prefix plus the trimmed menu code, so "m01" gives "menu_name_key.m01".
        if (dataRow.existsAndNotEmpty("menu_name")) {
            dataRow.setString("menu_name_key", MENU_NAME_KEY_PREFIX + dataRow.getString("menu_code"));
            ScriptParams row = this.messageDml.add(dataRow.getString("menu_name_key"), dataRow.getString("menu_name"));
            row.setString("msg_type", "c");
        }

        // Removed even when empty, so ims_menu never receives the name column.
        dataRow.remove("menu_name");

        return super.add(dataRow);
    }

    /**
     * 新增一个菜单
     * @param menuDto	菜单用DTO对象  @see com.renvevex.ims.fa.web.util.MenuDto
     */
    public void add(final MenuDto menuDto) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("menu_code", menuDto.getMenuCode());
        dataRow.setString("is_valid", menuDto.isValid() ? "y" : "n");
        dataRow.setInt("menu_sort", menuDto.getMenuSort());
        dataRow.setString("menu_name", menuDto.getMenuName());
        dataRow.setString("menu_type", menuDto.getMenuType());
        dataRow.setString("menu_url", menuDto.getMenuUrl());
        dataRow.setString("icon_code", menuDto.getIconCode());
        dataRow.setString("is_web", menuDto.isWeb() ? "y" : "n");
        dataRow.setString("is_pda", menuDto.isPda() ? "y" : "n");
        dataRow.setString("is_cs", menuDto.isCs() ? "y" : "n");
        dataRow.setString("is_mcm", menuDto.isMcm() ? "y" : "n");
        // Menu type "m" forces web, PDA and CS to "y" whatever the DTO says, while is_mcm keeps
        // the DTO value.
        if ("m".equals(menuDto.getMenuType())) {// 类型为m的菜单在所有终端显示
            dataRow.setString("is_web", "y");
            dataRow.setString("is_pda", "y");
            dataRow.setString("is_cs", "y");
        }
        dataRow.setString("system_code", menuDto.getSystemCode());
        dataRow.setString("parent_menu_code", menuDto.getParentMenuCode());
        dataRow.setString("support_org", menuDto.isSupportOrg() ? "y" : "n");
        dataRow.setString("is_preset", menuDto.isPreset() ? "y" : "n");

        // Authority "reportma" is kept only when the menu supports reports; every other authority
        // code is queued as given.
        for (MenuAuthorityDto authorityDto : menuDto.getAuthorityList()) {
            boolean ok = !"reportma".equals(authorityDto.getAuthorityCode()) || ("reportma".equals(authorityDto.getAuthorityCode()) && menuDto.isSupportReport());
            if (ok) {
            	addAuthority(menuDto.getMenuCode(), authorityDto.getAuthorityCode(), authorityDto.getServiceUrl());
            }
            
        }
        
        for(ContextMenuDto contextMenuDto : menuDto.getContextMenuList()){
            addContextMenu(menuDto, contextMenuDto);
        }

        // The menu row is queued last, after its authorities and context menus have gone to their
        // own loaders.
        add(dataRow);

    }
    
    /**
     * Links the menu to ct_menu_code, with the preset and valid flags taken from the context DTO.
     */
    public void addContextMenu(final MenuDto menuDto, final ContextMenuDto contextMenuDto){
        ScriptParams dataRow=new ScriptParams(ScriptType.INSERT);
        dataRow.setString("menu_code", menuDto.getMenuCode());
        dataRow.setString("ct_menu_code", contextMenuDto.getCtMenuCode());
        dataRow.setString("is_preset", contextMenuDto.isPreset()?"y":"n");
        dataRow.setString("is_valid", contextMenuDto.isValid()?"y":"n");
        
        contextDml.add(dataRow);
    }

    /**增加一个菜单权限
     * @param authorityDto 菜单权限DTO  @see com.renvevex.ims.fa.web.util.MenuAuthorityDto
     */
    public void addAuthority(final MenuAuthorityDto authorityDto) {
        // Goes through BaseImsMenuAuthorityDml's three-argument add, which sets no is_preset.
        authorityDml.add(authorityDto.getMenuCode(), authorityDto.getAuthorityCode(), authorityDto.getServiceUrl());
    }
    
    /**
     * 增加一个菜单权限
     * @param menuCode		菜单代码
     * @param authorityCode	权限代码
     * @param serviceUrl	服务URL
     */
    public void addAuthority(final String menuCode, final String authorityCode, final String serviceUrl) {
        ScriptParams dataRow = new ScriptParams(ScriptType.INSERT);
        dataRow.setString("menu_code", menuCode);
        dataRow.setString("authority_code", authorityCode);
        dataRow.setString("service_url", serviceUrl);
        // Rows built here are flagged as preset, unlike those from the DTO overload.
        dataRow.setString("is_preset", "y");
        authorityDml.add(dataRow);
    }

    /**
     * The order is messages, then authorities, then context menus.
     */
    public Dml[] getArrayDml() {
        return new Dml[] { this.messageDml, this.authorityDml, this.contextDml};
    }
}
