/*
 * Menu node that holds its display data, client flags and a list of authority entries, each tying
 * an authority code to a service URL. The constructor seeds two default entries. The addAuthority
 * overloads then add more: one code and URL at a time, copied from another menu, or derived from a
 * data model class whose DataModel annotation supplies a URL prefix and whose type decides which
 * endpoints apply. Every URL built from a code and a URL passes through getUrl. Entries live in
 * plain lists, so repeated calls add duplicates, and removal works either by object or by code.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 菜单对象
 */
public class MenuDto {

    /**
     * Leading character that getUrl prepends to service URLs that lack it.
     */
    public static final String URL_PREFIX_CHAR = "/";
    //菜单编码
    private final String menuCode;
    //菜单排序
    private final int menuSort;
    //菜单名称
    private final String menuName;
    //菜单类型
    private final String menuType;
    //菜单URL
    private final String menuUrl;
    //ICON代码
    private final String iconCode;
    //是否支持WEB
    private final boolean isWeb;
    //是否支持PDA
    private final boolean isPda;
    //是否支持CS
    private final boolean isCs;
    //是否支持组织管理
    private boolean supportOrg = true;
    //是否支持报表统计
    private boolean supportReport = true;
    //是否支持发布到MCM
    private boolean isMcm = false;
    //是否预加载URL，用于区分运行时产生的URL
    private boolean preset = false;
    //是否有效
    private boolean valid = true;
    //系统代码
    private final String systemCode;
    //上级节点菜单编码
    private final String parentMenuCode;
    //权限集合
    private final Collection<MenuAuthorityDto> authorityList = new ArrayList<>(16);
    //上下文菜单集合
    private final Collection<ContextMenuDto> contextMenuList = new ArrayList<>(16);

    /**
     * A null menuName becomes "" and other names are trimmed; the remaining arguments are stored
     * as given. Report support is on only for web menus whose type is exactly "i", so a PDA-only
     * menu of type "i" gets false. Every new menu starts with "show" and "reportma" entries whose
     * URL is ".", which getUrl leaves as "." because one-character strings are not prefixed.
     */
    public MenuDto(final String menuCode, final int menuSort, final String menuName, final String menuType, final String menuUrl,
                   final String iconCode, final boolean isWeb, final boolean isPda, final boolean isCs, final String systemCode,
                   final String parentMenuCode) {
        this.menuCode = menuCode;
        this.menuSort = menuSort;
        this.menuName = menuName != null ? menuName.trim() : "";
        this.menuType = menuType;
        this.menuUrl = menuUrl;
        this.iconCode = iconCode;
        this.isWeb = isWeb;
        this.isPda = isPda;
        this.isCs = isCs;
        this.systemCode = systemCode;
        this.parentMenuCode = parentMenuCode;
        this.preset = true;//预加载URL
        this.supportReport = isWeb && "i".equals(menuType);
        this.addAuthority("show", ".");
        this.addAuthority("reportma", ".");
    }

    /**
     * Returns the backing list itself, so additions or removals made through it change this menu.
     */
    public Collection<MenuAuthorityDto> getAuthorityList() {
        return authorityList;
    }

    public String getMenuCode() {
        return menuCode;
    }

    public int getMenuSort() {
        return menuSort;
    }

    public String getMenuName() {
        return menuName;
    }

    public String getMenuType() {
        return menuType;
    }

    public String getMenuUrl() {
        return menuUrl;
    }

    public String getIconCode() {
        return iconCode;
    }

    public boolean isWeb() {
        return isWeb;
    }

    public boolean isPda() {
        return isPda;
    }

    public boolean isCs() {
        return isCs;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public String getParentMenuCode() {
        return parentMenuCode;
    }

    public boolean isMcm() {
        return isMcm;
    }

    public void setMcm(final boolean mcm) {
        this.isMcm = mcm;
    }

    public boolean isSupportReport() {
        return supportReport;
    }

    public void setSupportReport(final boolean supportReport) {
        this.supportReport = supportReport;
    }

    public boolean isSupportOrg() {
        return supportOrg;
    }

    public void setSupportOrg(final boolean supportOrg) {
        this.supportOrg = supportOrg;
    }

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(final boolean preset) {
        this.preset = preset;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(final boolean valid) {
        this.valid = valid;
    }

    /**
     * Also the backing list, not a copy.
     */
    public Collection<ContextMenuDto> getContextMenuList() {
        return contextMenuList;
    }

    /**
     * Builds a context menu from the code, appends it and returns it so the caller can configure
     * it further.
     */
    public ContextMenuDto addContextMenu(final String ctMenuCode) {
        ContextMenuDto contextMenuDto = new ContextMenuDto(ctMenuCode);
        contextMenuList.add(contextMenuDto);
        return contextMenuDto;
    }

    /**
     * Appends the given instance without a duplicate check and returns it.
     */
    public ContextMenuDto addContextMenu(final ContextMenuDto contextMenuDto) {
        contextMenuList.add(contextMenuDto);
        return contextMenuDto;
    }


    /**
     * Adds the standard authority set for a data model class, but only when its DataModel
     * annotation exists and lists exactly one value; otherwise nothing is added. That value,
     * slash-prefixed, is the base URL, so a value "a/b" gives "/a/b/select" for select. Master
     * models get the full edit set and query models get only select, export and an optional
     * download. Any other class gets nothing.
     */
    public void addAuthority(final Class<? extends AbstractDataModel> dataModelClass) {
        DataModel anno = dataModelClass.getAnnotation(DataModel.class);
        if (anno != null && anno.value().length == 1) {
            String prefixUrl = this.getUrl(anno.value()[0]);
            if (MasterDataModel.class.isAssignableFrom(dataModelClass)) {
                //查询
                this.addAuthority("select", prefixUrl + "/select");
                //新增
                this.addAuthority("add", prefixUrl + "/update");
                //修改
                this.addAuthority("modify", prefixUrl + "/update");
                //删除
                this.addAuthority("delete", prefixUrl + "/update");
                // Delete needs two entries, so code "delete" ends up with both the update URL and
                // the deleteCheck URL; in this method one code can map to several URLs.
                this.addAuthority("delete", prefixUrl + "/deleteCheck");
                //导出
                this.addAuthority("export", prefixUrl + "/export");
                //导入
                this.addAuthority("import", prefixUrl + "/importData");
                // Attachment endpoints are added only when the annotation's supportAtt is set, and
                // they reuse the add, modify, delete and select codes instead of new ones.
                if (anno.supportAtt()) {
                    //上传文件权限
                    this.addAuthority("add", prefixUrl + "/upLoadAtt");
                    this.addAuthority("add", prefixUrl + "/copyAtt");
                    //修改、删除文件权限
                    this.addAuthority("modify", prefixUrl + "/upLoadAtt");
                    this.addAuthority("delete", prefixUrl + "/deleteAtt");
                    //下载文件权限
                    this.addAuthority("select", prefixUrl + "/downLoadAtt");
                }
                // Each operation interface the class implements adds one more code; the four
                // checks are independent, so a class implementing several gets all of them.
                if (SubmitOperation.class.isAssignableFrom(dataModelClass)) {
                    //提交
                    this.addAuthority("submit", prefixUrl + "/submit");
                }
                if (UnSubmitOperation.class.isAssignableFrom(dataModelClass)) {
                    //返回
                    this.addAuthority("unsubmit", prefixUrl + "/unSubmit");
                }
                if (ConfirmOperation.class.isAssignableFrom(dataModelClass)) {
                    //确认
                    this.addAuthority("confirm", prefixUrl + "/confirm");
                }
                if (CloseDocOperation.class.isAssignableFrom(dataModelClass)) {
                    //关闭单据
                    this.addAuthority("closedoc", prefixUrl + "/closeDoc");
                }
            } else if (QueryDataModel.class.isAssignableFrom(dataModelClass)) {
                //查询
                this.addAuthority("select", prefixUrl + "/select");
                //导出
                this.addAuthority("export", prefixUrl + "/export");
                // Query models get no upload or delete endpoints, only download under select.
                if (anno.supportAtt()) {
                    //下载文件权限
                    this.addAuthority("select", prefixUrl + "/downLoadAtt");
                }
            }
        }
    }


    /**
     * Follows the same rules as the one-argument form, but each group is added only if its code
     * appears in authorityCodes. An empty or null array adds nothing, since ArrayUtils.contains
     * returns false for a null array. Codes match case-sensitively, so "Select" adds nothing.
     */
    public void addAuthority(final Class<? extends AbstractDataModel> dataModelClass, final String... authorityCodes) {
        DataModel anno = dataModelClass.getAnnotation(DataModel.class);
        if (anno != null && anno.value().length == 1) {
            String prefixUrl = this.getUrl(anno.value()[0]);
            if (MasterDataModel.class.isAssignableFrom(dataModelClass)) {
                //查询
                if (ArrayUtils.contains(authorityCodes, "select")) {
                    this.addAuthority("select", prefixUrl + "/select");
                }
                //新增
                if (ArrayUtils.contains(authorityCodes, "add")) {
                    this.addAuthority("add", prefixUrl + "/update");
                }
                //修改
                if (ArrayUtils.contains(authorityCodes, "modify")) {
                    this.addAuthority("modify", prefixUrl + "/update");
                }
                //删除
                if (ArrayUtils.contains(authorityCodes, "delete")) {
                    this.addAuthority("delete", prefixUrl + "/update");
                    this.addAuthority("delete", prefixUrl + "/deleteCheck");
                }
                //导出
                if (ArrayUtils.contains(authorityCodes, "export")) {
                    this.addAuthority("export", prefixUrl + "/export");
                }
                //导入
                if (ArrayUtils.contains(authorityCodes, "import")) {
                    this.addAuthority("import", prefixUrl + "/importData");
                }
                // Attachment URLs follow the code that requests them: add brings upLoadAtt and
                // copyAtt, modify brings upLoadAtt, delete brings deleteAtt, and select brings
                // downLoadAtt.
                if (anno.supportAtt()) {
                    //上传文件权限
                    if (ArrayUtils.contains(authorityCodes, "add")) {
                        this.addAuthority("add", prefixUrl + "/upLoadAtt");
                        this.addAuthority("add", prefixUrl + "/copyAtt");
                    }
                    //修改、删除文件权限
                    if (ArrayUtils.contains(authorityCodes, "modify")) {
                        this.addAuthority("modify", prefixUrl + "/upLoadAtt");
                    }
                    if (ArrayUtils.contains(authorityCodes, "delete")) {
                        this.addAuthority("delete", prefixUrl + "/deleteAtt");
                    }
                    //下载文件权限
                    if (ArrayUtils.contains(authorityCodes, "select")) {
                        this.addAuthority("select", prefixUrl + "/downLoadAtt");
                    }
                }
                // Operation codes need both the interface on the class and the code in the array;
                // asking for "submit" on a class without SubmitOperation adds nothing.
                if (SubmitOperation.class.isAssignableFrom(dataModelClass)) {
                    //提交
                    if (ArrayUtils.contains(authorityCodes, "submit")) {
                        this.addAuthority("submit", prefixUrl + "/submit");
                    }
                }
                if (UnSubmitOperation.class.isAssignableFrom(dataModelClass)) {
                    //返回
                    if (ArrayUtils.contains(authorityCodes, "unsubmit")) {
                        this.addAuthority("unsubmit", prefixUrl + "/unSubmit");
                    }
                }
                if (ConfirmOperation.class.isAssignableFrom(dataModelClass)) {
                    //确认
                    if (ArrayUtils.contains(authorityCodes, "confirm")) {
                        this.addAuthority("confirm", prefixUrl + "/confirm");
                    }
                }
                if (CloseDocOperation.class.isAssignableFrom(dataModelClass)) {
                    //关闭单据
                    if (ArrayUtils.contains(authorityCodes, "closedoc")) {
                        this.addAuthority("closedoc", prefixUrl + "/closeDoc");
                    }
                }
            } else if (QueryDataModel.class.isAssignableFrom(dataModelClass)) {
                //查询
                if (ArrayUtils.contains(authorityCodes, "select")) {
                    this.addAuthority("select", prefixUrl + "/select");
                    // Unlike the master branch, download here is nested under select, so it is
                    // added only when select is requested.
                    if (anno.supportAtt()) {
                        //下载文件权限
                        this.addAuthority("select", prefixUrl + "/downLoadAtt");
                    }
                }
                if (ArrayUtils.contains(authorityCodes, "export")) {
                    this.addAuthority("export", prefixUrl + "/export");
                }

            }
        }
    }

    /**
     * Appends the entry as given, with no URL normalization and no duplicate check.
     */
    public void addAuthority(final MenuAuthorityDto authorityDto) {
        this.authorityList.add(authorityDto);
    }

    /**
     * Creates an entry owned by this menu's code. The URL gets a leading slash when it has two or
     * more characters and lacks one, so "a/b" becomes "/a/b".
     */
    public void addAuthority(final String authorityCode, final String serviceUrl) {
        this.addAuthority(new MenuAuthorityDto(this.getMenuCode(), authorityCode, getUrl(serviceUrl)));
    }

    /**
     * When the class has a single-valued DataModel annotation, serviceUrl is appended as given to
     * the prefixed annotation value, so "/x" after "/a" gives "/a/x" while "x" gives "/ax".
     * Otherwise the class is ignored and serviceUrl alone is normalized.
     */
    public void addAuthority(final String authorityCode, final Class<? extends AbstractDataModel> dataModelClass,
                             final String serviceUrl) {
        DataModel anno = dataModelClass.getAnnotation(DataModel.class);
        if (anno != null && anno.value().length == 1) {
            String prefixUrl = this.getUrl(anno.value()[0]);
            this.addAuthority(new MenuAuthorityDto(this.getMenuCode(), authorityCode, prefixUrl + serviceUrl));
        } else {
            this.addAuthority(new MenuAuthorityDto(this.getMenuCode(), authorityCode, getUrl(serviceUrl)));
        }
    }

    //从其它节点菜单复制权限
    public void addAuthority(final MenuDto sourceMenuDto) {
        // Entries are recreated under this menu's code rather than shared, and URLs that already
        // start with a slash pass through getUrl unchanged. The source's default "show" and
        // "reportma" entries are copied too, so this menu holds them twice. A null source adds
        // nothing.
        if (sourceMenuDto != null && sourceMenuDto.getAuthorityList() != null) {
            for (MenuAuthorityDto authorityDto : sourceMenuDto.getAuthorityList()) {
                this.addAuthority(authorityDto.getAuthorityCode(), authorityDto.getServiceUrl());
            }
        }
    }

    /**
     * Removes at most one entry, the first that equals the argument under MenuAuthorityDto's
     * equals.
     */
    public void remove(final MenuAuthorityDto menuAuthorityDto) {
        this.authorityList.remove(menuAuthorityDto);
    }

    /**
     * Removes every entry with this code, for example both delete URLs at once; StringUtils.equals
     * lets a null code match entries whose code is null.
     */
    public void remove(final String authorityCode) {
        this.authorityList.removeIf(new Predicate<MenuAuthorityDto>() {
            @Override
            public boolean test(final MenuAuthorityDto menuAuthorityDto) {
                return StringUtils.equals(menuAuthorityDto.getAuthorityCode(), authorityCode);
            }
        });
    }

    /**
     * Reflection lists every field, including both collections, one per line.
     */
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

    /**
     * Returns url unchanged when it is null, empty, one character long or already starts with "/";
     * otherwise it prepends "/". So "x" stays "x", but "xy" becomes "/xy".
     */
    private String getUrl(final String url) {
        String result = url;
        if (StringUtils.isNotEmpty(url) && url.length() > 1 && !url.startsWith(MenuDto.URL_PREFIX_CHAR)) {
            result = MenuDto.URL_PREFIX_CHAR + url;
        }
        return result;
    }
}
