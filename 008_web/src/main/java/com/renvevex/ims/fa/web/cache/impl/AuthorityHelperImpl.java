/*
 * Decides whether the current request's user may call a URL, use an authority code on a menu, or
 * act on an org, using a per-user permission tree that is built from database tables and kept in
 * memory. getAuthority builds a UserAuthorityDto holding two maps: menu code to authority code to
 * org codes, and request URI to authority code to org codes. The allow* methods look up these
 * maps, and the check* methods wrap them and throw UnAuthorityException with a localized message.
 * A request flagged to ignore authority checks passes every allow* method, and cached trees stay
 * until reset is called.
 */
package com.renvevex.ims.fa.web.cache.impl;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.exception.UnAuthorityException;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.cache.OrgCacheHelper;
import com.renvevex.ims.fa.web.dao.util.SqlConvertHelper;
import com.renvevex.ims.fa.web.util.ConfigHelper;
import com.renvevex.ims.fa.web.util.JdbcResultSetHelper;
import com.renvevex.ims.fa.web.util.RequestHelper;
import com.renvevex.ims.fa.web.util.UserAuthorityDto;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class AuthorityHelperImpl implements AuthorityHelper {

    private final Logger logger = LoggerFactory.getLogger(AuthorityHelperImpl.class);

    /**
     * Per-user cache keyed by user code. Entries are added only by getAuthority and removed only
     * by the reset methods, so database changes to roles or grants take effect for a user only
     * after a reset.
     */
    private Map<String, UserAuthorityDto> authorityMap = new ConcurrentHashMap<>();

    /**
     * Every permission query in this class runs through select on this template, so all lookups
     * read from the data source registered under this qualifier.
     */
    @Autowired
    @Qualifier("masterJdbcTemplate")
    private NamedParameterJdbcTemplate masterJdbcTemplate;
    @Autowired
    private RequestHelper requestHelper;
    @Autowired
    private MessageHelper messageHelper;
    @Autowired
    private ParamHelper paramHelper;
    @Autowired
    private ConvertHelper convertHelper;
    @Autowired
    private OrgCacheHelper orgCacheHelper;
    @Autowired
    private JdbcResultSetHelper jdbcResultSetHelper;
    @Autowired
    private SqlConvertHelper sqlConvertHelper;
    @Autowired
    private ConfigHelper configHelper;

    @Override
    public void checkUrl() throws UnAuthorityException {
        // The exception is held in a variable so that logging can be switched off before it is
        // thrown. The other check methods throw without changing that flag.
        if (!allowUrl()) {
            // The request may have no user, so the message falls back to an empty user code.
            String userCode = requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "";
            String url = requestHelper.getRequest().getRequestURI();
            // 没有权限的信息，不在日志记录
            SystemException exception = new UnAuthorityException(messageHelper.getAsFormat("common.no.url.call.permission", new Object[]{userCode, url}));
            exception.setSupportLog(false);
            throw exception;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void checkUrl(final String authorityCode) throws UnAuthorityException {
        // The authority code is shown through the message key "authority_name_key." plus the code,
        // so an authority code with no matching message text still produces a message built from
        // whatever messageHelper returns for that key.
        if (!allowUrl(authorityCode)) {
            String userCode = requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "";
            throw new UnAuthorityException(messageHelper.getAsFormat("common.no.url.spec.permission",
                    new Object[]{userCode, messageHelper.get("authority_name_key." + authorityCode)}));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void checkUrl(final String authorityCode, final String orgCode) throws UnAuthorityException {
        // The failure message also includes the org code, using a separate message key from the
        // single-argument form.
        if (!allowUrl(authorityCode, orgCode)) {
            String userCode = requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "";
            throw new UnAuthorityException(messageHelper.getAsFormat("common.no.url.spec.org.permission",
                    new Object[]{userCode, orgCode, messageHelper.get("authority_name_key." + authorityCode)}));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void checkMenu(final String authorityCode) throws UnAuthorityException {
        // The menu code comes from the request, not from a parameter, so this check only makes
        // sense inside a request that carries a menu code.
        if (!allowMenu(authorityCode)) {
            String userCode = requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "";
            throw new UnAuthorityException(messageHelper.getAsFormat("common.no.url.spec.permission",
                    new Object[]{userCode, messageHelper.get("authority_name_key." + authorityCode)}));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void checkMenu(final UserAuthorityDto authorityDto, final String authorityCode) throws UnAuthorityException {
        // The user code in the message is taken from the given DTO rather than from the request
        // user, so this works for a DTO loaded for another user.
        if (!allowMenu(authorityDto, authorityCode)) {
            throw new UnAuthorityException(messageHelper.getAsFormat("common.no.url.spec.permission",
                    new Object[]{authorityDto.getUserCode(), messageHelper.get("authority_name_key." + authorityCode)}));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void checkMenu(final UserAuthorityDto authorityDto, final String menuCode, final String authorityCode) throws UnAuthorityException {
        // Same as the two-argument form, except that the caller names the menu instead of taking
        // it from the request.
        if (!allowMenu(authorityDto, menuCode, authorityCode)) {
            throw new UnAuthorityException(messageHelper.getAsFormat("common.no.url.spec.permission",
                    new Object[]{authorityDto.getUserCode(), messageHelper.get("authority_name_key." + authorityCode)}));
        }
    }

    @Override
    public void checkMenu(final UserAuthorityDto authorityDto, final String menuCode, final String authorityCode, final String orgCode) throws UnAuthorityException {
        // Fails if the code is granted on the menu but the org is not among its org codes, as well
        // as when the code is absent.
        if (!allowMenu(authorityDto, menuCode, authorityCode, orgCode)) {
            throw new UnAuthorityException(messageHelper.getAsFormat("common.no.url.spec.org.permission",
                    new Object[]{authorityDto.getUserCode(), orgCode, messageHelper.get("authority_name_key." + authorityCode)}));
        }
    }

    @Override
    public boolean allowUrl() {
        // Every allow* method tests this flag first, so a flagged request is allowed before any
        // cache lookup or database load happens.
        if (requestHelper.isIgnoreAuthorityCheck()) {
            return true;
        }
        String url = requestHelper.getRequest().getRequestURI();
        UserAuthorityDto authorityDto = getAuthority();
        // Only the presence of the URI is checked. Any authority code mapped to the URI is enough,
        // whatever its org set.
        return authorityDto.getUrlAuthorityMap().containsKey(url);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean allowUrl(final String authorityCode) {
        if (requestHelper.isIgnoreAuthorityCheck()) {
            return true;
        }
        String url = requestHelper.getRequest().getRequestURI();
        UserAuthorityDto authorityDto = getAuthority();
        // The URI must match a stored key exactly. Stored keys carry the servlet context path,
        // which getRequestURI also includes.
        Map<String, Set<String>> urlMap = authorityDto.getUrlAuthorityMap().get(url);
        return urlMap != null ? urlMap.containsKey(authorityCode) : false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean allowUrl(final String authorityCode, final String orgCode) {
        if (requestHelper.isIgnoreAuthorityCheck()) {
            return true;
        }
        // Whether the org is looked up under the menu or under the URI is decided by getOrgList
        // from the request's menu code.
        List<String> orgList = getOrgList(authorityCode);
        return orgList.contains(orgCode);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean allowMenu(final String authorityCode) {
        if (requestHelper.isIgnoreAuthorityCheck()) {
            return true;
        }
        String menuCode = requestHelper.getMenuCode();
        UserAuthorityDto authorityDto = getAuthority();
        // An unknown menu yields null, which is treated as no permission rather than an error.
        Map<String, Set<String>> menuMap = authorityDto.getMenuAuthorityMap().get(menuCode);
        return menuMap != null ? menuMap.containsKey(authorityCode) : false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean allowMenu(final UserAuthorityDto authorityDto, final String authorityCode) {
        if (requestHelper.isIgnoreAuthorityCheck()) {
            return true;
        }
        // The DTO comes from the caller, but the menu code still comes from the current request.
        String menuCode = requestHelper.getMenuCode();
        Map<String, Set<String>> menuMap = authorityDto.getMenuAuthorityMap().get(menuCode);
        return menuMap != null ? menuMap.containsKey(authorityCode) : false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean allowMenu(final UserAuthorityDto authorityDto, final String menuCode, final String authorityCode) {
        if (requestHelper.isIgnoreAuthorityCheck()) {
            return true;
        }
        // Membership uses containsKey, so a code stored with an empty org set still counts as
        // allowed here.
        Map<String, Set<String>> menuMap = authorityDto.getMenuAuthorityMap().get(menuCode);
        return menuMap != null ? menuMap.containsKey(authorityCode) : false;
    }

    @Override
    public boolean allowMenu(final UserAuthorityDto authorityDto, final String menuCode, final String authorityCode, final String orgCode) {
        if (requestHelper.isIgnoreAuthorityCheck()) {
            return true;
        }
        Map<String, Set<String>> menuMap = authorityDto.getMenuAuthorityMap().get(menuCode);
        if (menuMap != null) {
            Set<String> orgList = menuMap.get(authorityCode);
            // A code granted with an empty org set passes the menu check but fails this org check.
            return orgList != null ? orgList.contains(orgCode) : false;
        }
        return false;
    }

    @Override
    public List<String> getOrgList(final String authorityCode) {
        List<String> result = new ArrayList<>(16);
        // Priority: a non-empty menu code from the request wins. Otherwise a request flagged to
        // ignore checks gets every org from the org cache. Otherwise the request URI is used.
        String menuCode = requestHelper.getMenuCode();
        if (StringUtils.isNotEmpty(menuCode)) {
            UserAuthorityDto authorityDto = getAuthority();
            Map<String, Set<String>> menuMap = authorityDto.getMenuAuthorityMap().get(menuCode);
            if (menuMap != null) {
                Set<String> orgList = menuMap.get(authorityCode);
                if (orgList != null) {
                    // The org codes are copied into a new list, so callers such as getWhereOrgList
                    // can change the result without touching the cached sets.
                    result.addAll(orgList);
                }
            }
        } else if (requestHelper.isIgnoreAuthorityCheck()) {
            // Only here does the ignore flag affect the result. When a menu code is present, the
            // flag is not consulted and the user's real grants are returned.
            result.addAll(orgCacheHelper.getOrgList());
        } else {
            String url = requestHelper.getRequest().getRequestURI();
            UserAuthorityDto authorityDto = getAuthority();
            // If neither the URI nor the code is mapped, the result stays empty.
            Map<String, Set<String>> urlMap = authorityDto.getUrlAuthorityMap().get(url);
            if (urlMap != null) {
                Set<String> orgList = urlMap.get(authorityCode);
                if (orgList != null) {
                    result.addAll(orgList);
                }
            }
        }
        return result;
    }

    @Override
    public Collection<String> getWhereOrgList(final String authorityCode) {
        List<String> result = getOrgList(authorityCode);
        // Makes the returned collection never empty: with no permitted orgs it holds a single null
        // element instead.
        if (result.isEmpty()) {
            result.add(null);
        }
        return result;
    }

    @Override
    public String getDefOrgCode(final String authorityCode) {
        String result = "";
        List<String> authorityOrgList = getOrgList(authorityCode);
        // Example: permitted orgs [A] give A; [A, B] with user org B give B; [A, B] with user org
        // C give ""; no orgs give "".
        if (authorityOrgList.size() > 0) {
            if (authorityOrgList.size() == 1) {
                result = authorityOrgList.get(0);
            } else {
                // Only consulted when two or more orgs are permitted; the request user's own org
                // is preferred only if it is one of them.
                if (authorityOrgList.contains(requestHelper.getUser().getOrgCode())) {
                    result = requestHelper.getUser().getOrgCode();
                } else {
                    result = "";
                }
            }
        }
        return result;
    }

    @Override
    public void reset() {
        // Drops every cached tree; each user's next getAuthority call rebuilds from the database.
        authorityMap.clear();
        logger.info("reset.");
    }

    @Override
    public void reset(final String userCode) {
        // Removes just this user's tree; unknown codes are ignored by the map.
        authorityMap.remove(userCode);
        logger.info("reset(" + userCode + ")");
    }

    @Override
    public UserAuthorityDto getAuthority() {
        // Uses the request user, so it depends on a user being present on the request.
        return getAuthority(requestHelper.getUser());
    }

    @Override
    public UserAuthorityDto getAuthority(final UserDto userDto) {
        // Double-checked lookup: the map read needs no lock, and only a miss enters the
        // synchronized block, where the map is read again so two threads missing together build
        // the tree once.
        UserAuthorityDto result = authorityMap.get(userDto.getUserCode());
        if (result == null) {
            // The lock is the helper itself, so first-time builds for different users also wait
            // for one another, and each build runs its queries while holding it.
            synchronized (this) {
                result = authorityMap.get(userDto.getUserCode());
                if (result == null) {
                    // The tree is filled fully before it is stored in the cache, so other threads
                    // never see a partly built one.
                    result = new UserAuthorityDto(userDto.getUserCode());
                    // Admins get every authority code of every valid menu, with all valid orgs,
                    // without reading any role or user grant tables.
                    if (userDto.isAdmin()) {
                        String sql = "select distinct a.menu_code,a.authority_code,a.service_url\n" +
                                "from ims_menu_authority a\n" +
                                "join ims_menu b on a.menu_code = b.menu_code and b.is_valid=:is_valid\n" +
                                "order by a.menu_code";

                        // The same parameters serve both admin queries, since each only needs the
                        // is_valid flag.
                        DataRow params = new DataRowImpl();
                        params.setString("is_valid", "y");
                        DataTable authorityTable = select(sql, params);

                        sql = "select org_code from ims_org where is_valid=:is_valid";
                        DataTable orgTable = select(sql, params);
                        // One set instance holds all valid org codes and is stored under every
                        // non-"show" code, so a change to it through any entry would show under
                        // all of them.
                        Set<String> orgList = new HashSet<>(16);
                        Set<String> nullOrgList = new HashSet<>(1);
                        orgTable.forEach(orgRow -> {
                            orgList.add(orgRow.getString("org_code"));
                        });

                        for (int index = 0; index < authorityTable.size(); index++) {
                            DataRow authorityRow = authorityTable.get(index);

                            String menuCode = authorityRow.getString("menu_code");
                            String authorityCode = authorityRow.getString("authority_code");
                            String serviceUrl = authorityRow.getString("service_url");
                            // A service URL of "." means the code has no URL. Otherwise the
                            // servlet context path is prefixed so the key matches getRequestURI.
                            if (!".".equals(serviceUrl)) {
                                serviceUrl = configHelper.getServletContextPath() + serviceUrl;
                            }
                            Map<String, Set<String>> menuMap = result.getMenuAuthorityMap().get(menuCode);
                            if (menuMap == null) {
                                menuMap = new HashMap<>(16);
                                result.getMenuAuthorityMap().put(menuCode, menuMap);
                            }
                            boolean notShow = !"show".equals(authorityCode);
                            // The "show" code gets an empty set: it passes the menu and URL
                            // checks, which use containsKey, but fails any org check.
                            menuMap.put(authorityCode, notShow ? orgList : nullOrgList);
                            // Codes with no URL are left out of the URL map, so they can only be
                            // checked by menu.
                            if (!".".equals(serviceUrl)) {
                                Map<String, Set<String>> urlMap = result.getUrlAuthorityMap().get(serviceUrl);
                                if (urlMap == null) {
                                    urlMap = new HashMap<>(8);
                                    result.getUrlAuthorityMap().put(serviceUrl, urlMap);
                                }
                                notShow = !"show".equals(authorityCode);
                                urlMap.put(authorityCode, notShow ? orgList : nullOrgList);
                            }
                        }
                    } else {
                        // The parameter defaults to "y". When on, every code the user is granted
                        // starts with the user's own org in its org set.
                        boolean isSelfPerm = "y".equals(paramHelper.getStringDef("self_org_permission", "y"));
                        String userOrgCode = userDto.getOrgCode();

                        // Same catalog query as the admin branch. Here it is only used to find
                        // which URLs belong to each menu and code pair.
                        String sql = "select distinct a.menu_code,a.authority_code,a.service_url\n" +
                                "from ims_menu_authority a\n" +
                                "join ims_menu b on a.menu_code = b.menu_code and b.is_valid=:is_valid\n" +
                                "order by a.menu_code";
                        DataRow params = new DataRowImpl();
                        params.setString("is_valid", "y");
                        DataTable stdAuthority = select(sql, params);

                        // Key is menu code and authority code joined with no separator, e.g. menu
                        // "M01" and code "edit" give "M01edit". One key can collect several URLs.
                        Map<String, List<String>> authorityUrlMap = new HashMap<>(64);
                        stdAuthority.forEach(dataRow -> {
                            // Rows whose URL is "." are skipped, so such pairs have no entry and
                            // later add nothing to the URL map.
                            if (!".".equals(dataRow.getString("service_url"))) {
                                String key = dataRow.getString("menu_code") + dataRow.getString("authority_code");
                                String serviceUrl = dataRow.getString("service_url");
                                if (!".".equals(serviceUrl)) {
                                    serviceUrl = configHelper.getServletContextPath() + serviceUrl;
                                }

                                if (authorityUrlMap.containsKey(key)) {
                                    authorityUrlMap.get(key).add(serviceUrl);
                                } else {
                                    List<String> urlList = new ArrayList<>(3);
                                    urlList.add(serviceUrl);

                                    authorityUrlMap.put(key, urlList);
                                }
                            }
                        });

                        // Combines grants from the user's valid roles with grants made to the user
                        // directly. Each row holds a comma-separated list of authority codes for
                        // one menu.
                        sql = "select distinct x.*\n" +
                                "from (\n" +
                                "select menu_code,authority_codes\n" +
                                "from ims_role_authority\n" +
                                "where role_code in (\n" +
                                "select a.role_code from ims_user_role a join ims_role b on a.role_code=b.role_code and b.is_valid=:is_valid\n" +
                                "where user_code=:user_code\n" +
                                ")\n" +
                                "union all\n" +
                                "select menu_code,authority_codes\n" +
                                "from ims_user_authority\n" +
                                "where user_code=:user_code\n" +
                                ") x\n" +
                                "order by x.menu_code";
                        // The parameters are cleared and refilled so that only the named values
                        // this query uses are bound.
                        params.clear();
                        params.setString("user_code", userDto.getUserCode());
                        params.setString("is_valid", "y");
                        DataTable authorityTable = select(sql, params);

                        // Every authority code of menus whose menu_type is "w" is granted to each
                        // non-admin user, whatever their roles.
                        String widgetSql = "select distinct a.menu_code,a.authority_code\n" +
                                "from ims_menu_authority a\n" +
                                "join ims_menu b on a.menu_code=b.menu_code and b.menu_type=:menu_type";
                        DataRow selParams = new DataRowImpl();
                        selParams.setString("menu_type", "w");
                        DataTable widgetTable = select(widgetSql, selParams);
                        // Collapses the rows into one comma-joined code list per menu, e.g. rows
                        // (W1, a) and (W1, b) give "a,b", matching the authority_codes format of
                        // the grant rows.
                        Map<String, String> widgetMap = new HashMap<>(16);
                        widgetTable.forEach(dataRow -> {
                            String menuCode = dataRow.getString("menu_code");
                            String authorityCode = widgetMap.get(menuCode);
                            if (StringUtils.isEmpty(authorityCode)) {
                                widgetMap.put(menuCode, dataRow.getString("authority_code"));
                            } else {
                                widgetMap.put(menuCode, authorityCode + "," + dataRow.getString("authority_code"));
                            }

                        });
                        // These rows are appended to the grant table, so the loop below handles
                        // them like role or user grants.
                        widgetMap.forEach((menuCode, authorityCodes) -> {
                            DataRowImpl addRow = new DataRowImpl();
                            addRow.setString("menu_code", menuCode);
                            addRow.setString("authority_codes", authorityCodes);
                            authorityTable.add(addRow);
                        });

                        // Grant rows for the same menu may repeat through roles, direct grants and
                        // the "w" menus; the containsKey checks below keep the first org set and
                        // add nothing twice.
                        for (int index = 0; index < authorityTable.size(); index++) {
                            DataRow currentRow = authorityTable.get(index);

                            String menuCode = currentRow.getString("menu_code");
                            Map<String, Set<String>> menuMap = result.getMenuAuthorityMap().get(menuCode);
                            if (menuMap == null) {
                                menuMap = new HashMap<>(16);
                                result.getMenuAuthorityMap().put(menuCode, menuMap);
                            }

                            String codes = currentRow.getString("authority_codes");
                            // Empty pieces such as those from "a,,b" are skipped below.
                            String[] authorityCodes = codes.split(",");
                            for (String authorityCode : authorityCodes) {
                                if (StringUtils.isNotEmpty(authorityCode)) {
                                    // An existing entry is kept, so the org set created for the
                                    // first grant of a code is the one later org grants add to.
                                    if (!menuMap.containsKey(authorityCode)) {
                                        HashSet<String> orgSet = new HashSet<>(16);
                                        // Without self permission the set starts empty, so the
                                        // code only gets orgs from the org grant tables loaded
                                        // next.
                                        if (isSelfPerm) {
                                            orgSet.add(userOrgCode);
                                        }
                                        menuMap.put(authorityCode, orgSet);
                                    }
                                }
                            }

                            // Second pass over the same codes to copy each grant onto every URL
                            // that the catalog links to its menu and code pair.
                            codes = currentRow.getString("authority_codes");
                            authorityCodes = codes.split(",");
                            for (String authorityCode : authorityCodes) {
                                if (StringUtils.isNotEmpty(authorityCode)) {
                                    String key = menuCode + authorityCode;
                                    // No entry means the pair is not in the catalog or has no URL,
                                    // so nothing is added to the URL map.
                                    List<String> urlList = authorityUrlMap.get(key);
                                    if (urlList != null) {
                                        for (String serviceUrl : urlList) {
                                            Map<String, Set<String>> urlMap = result.getUrlAuthorityMap().get(serviceUrl);
                                            if (urlMap == null) {
                                                urlMap = new HashMap<>(16);
                                                result.getUrlAuthorityMap().put(serviceUrl, urlMap);
                                            }
                                            // The menu map and the URL map get separate set
                                            // instances, so the org grants below must be added to
                                            // each of them.
                                            if (!urlMap.containsKey(authorityCode)) {
                                                HashSet<String> orgSet = new HashSet<>(16);
                                                if (isSelfPerm) {
                                                    orgSet.add(userOrgCode);
                                                }
                                                urlMap.put(authorityCode, orgSet);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Same union as before, but each row also names one org on which the
                        // listed codes apply.
                        sql = "select distinct x.*\n" +
                                "from (\n" +
                                "select menu_code,org_code,authority_codes\n" +
                                "from ims_role_org_authority\n" +
                                "where role_code in (\n" +
                                "select a.role_code from ims_user_role a join ims_role b on a.role_code=b.role_code and b.is_valid=:is_valid\n" +
                                "where user_code=:user_code\n" +
                                ")\n" +
                                "union all\n" +
                                "select menu_code,org_code,authority_codes\n" +
                                "from ims_user_org_authority\n" +
                                "where user_code=:user_code\n" +
                                ") x\n" +
                                "order by x.menu_code";

                        params.clear();
                        params.setString("user_code", userDto.getUserCode());
                        params.setString("is_valid", "y");
                        DataTable orgAuthorityTable = select(sql, params);

                        for (int index = 0; index < orgAuthorityTable.size(); index++) {
                            DataRow currentRow = orgAuthorityTable.get(index);

                            String menuCode = currentRow.getString("menu_code");
                            Map<String, Set<String>> menuMap = result.getMenuAuthorityMap().get(menuCode);
                            // Org grants only widen codes already granted on the menu; a menu or
                            // code with no entry from the earlier step is ignored here.
                            if (menuMap != null) {
                                String codes = currentRow.getString("authority_codes");
                                String[] authorityCodes = codes.split(",");
                                for (String authorityCode : authorityCodes) {
                                    if (StringUtils.isNotEmpty(authorityCode)) {
                                        Set<String> menuOrgList = menuMap.get(authorityCode);
                                        if (menuOrgList != null) {
                                            menuOrgList.add(currentRow.getString("org_code"));
                                        }
                                    }
                                }
                            }

                            // Repeats the org addition for each URL of the pair, again only where
                            // the URL map already has the code.
                            String codes = currentRow.getString("authority_codes");
                            String[] authorityCodes = codes.split(",");
                            for (String authorityCode : authorityCodes) {
                                if (StringUtils.isNotEmpty(authorityCode)) {
                                    String key = menuCode + authorityCode;
                                    List<String> urlList = authorityUrlMap.get(key);
                                    if (urlList != null) {
                                        for (String serviceUrl : urlList) {
                                            Map<String, Set<String>> urlMap = result.getUrlAuthorityMap().get(serviceUrl);
                                            // Entries missing here mean the code was never
                                            // granted, so the org row adds nothing for that URL.
                                            if (urlMap != null) {
                                                Set<String> urlOrgList = urlMap.get(authorityCode);
                                                if (urlOrgList != null) {
                                                    urlOrgList.add(currentRow.getString("org_code"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Stored under the DTO's user code, which it was created with from userDto.
                    authorityMap.put(result.getUserCode(), result);
                }
            }
        }
        return result;
    }

    private DataTable select(final String sql, final DataRow params) {
        // Reads the configured row limit on every call, so a change to that parameter applies to
        // the next query.
        int maxCount = paramHelper.getInt("query_max_record_count");
        // Asks the database for maxCount + 1 rows in the dialect of the configured database type,
        // while maxCount itself is passed to the result-set helper.
        String sqlText = sqlConvertHelper.getSelectTopSql(configHelper.getDatabaseType(), sql, maxCount + 1);
        logger.info(sqlText);
        // The extractor copies the rows into a fresh DataTable and gives the result-set helper the
        // limit to check.
        DataTable result = masterJdbcTemplate.query(sqlText, params.asMap(), (ResultSetExtractor<DataTable>) (ResultSet resultSet) -> {
            DataTable dataTable = new DataTable();
            jdbcResultSetHelper.toDataTableAndCheckLimit(resultSet, dataTable, maxCount);
            return dataTable;
        });
        // The total size is set to the number of rows actually loaded.
        result.setTotalSize(result.size());
        return result;
    }
}
