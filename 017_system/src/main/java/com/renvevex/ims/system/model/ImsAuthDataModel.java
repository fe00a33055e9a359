/*
 * Serves authorization data under system/imsAuthData. getAuthData reads the data from the core
 * service when an auth_type is given, and from the cluster helper otherwise. updateAuthData hands
 * the submitted auth_data string to the grant helper and then posts an ims_auth_data event.
 * getMenuList lists menus of type i, with names in the request locale. The org authority check
 * flag is set to n for the whole model.
 */
package com.renvevex.ims.system.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.ClusterHelper;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.system.service.CoreService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("system/imsAuthData")
public class ImsAuthDataModel extends MasterDataModel {
    @Autowired
    private EventHelper eventHelper;
    @Autowired
    private GrantHelper grantHelper;
    @Autowired
    private CoreService coreService;
    @Autowired
    private ClusterHelper clusterHelper;

    /**
     * 构造方法
     */
    public ImsAuthDataModel() {
        setModelCode("ims_auth_data");
        setCheckOrgAuthority("n");
    }

    /**
     * 获取授权信息
     *
     * @param params 参数
     * @return 授权信息
     */
    @ResponseBody
    @RequestMapping(value = "/getAuthData", method = RequestMethod.POST)
    public DataRow getAuthData(@RequestBody final Params params) {
        // An absent or empty auth_type falls through to the cluster helper; any non-empty value
        // goes to getAuthSoftId.
        if (params.existsAndNotEmpty("auth_type")) {
            return coreService.getAuthSoftId(params);
        }

        return clusterHelper.getAuthData(params);
    }

    /**
     * 设置授权信息
     *
     * @param params 授权信息
     * @return 空结果
     */
    @ResponseBody
    @RequestMapping(value = "/updateAuthData", method = RequestMethod.POST)
    public DataRow updateAuthData(@RequestBody final Params params) {
        checkHelper.checkParams(params, "auth_data", 5L);

        DataRow result = DataRowImpl.create();

        // Persistence runs before the event is posted, so if the grant helper throws, no
        // ims_auth_data event goes out.
        grantHelper.persistence(params.getString("auth_data"));

        Params event = Params.create();

        event.setString("event_type", "ims_auth_data");

        eventHelper.post(event);

        // The caller waits a fixed second after the event is posted before receiving the empty
        // result row.
        CoreUtils.sleep(1000L);

        return result;
    }

    /**
     * 获取菜单列表
     *
     * @param params 参数
     * @return 菜单列表
     */
    @ResponseBody
    @RequestMapping(value = "/getMenuList", method = RequestMethod.POST)
    public DataTable getMenuList(@RequestBody final Params params) {
        // Each menu name comes from the request-locale message and falls back to the zh_CN message
        // only when the first join finds nothing; with neither, menu_name is null. The left joins
        // keep menus that have no message at all.
        String sql = "select	ims_menu.menu_code,\n"
                + "(case when ims_message.msg_value is null then def_message.msg_value else ims_message.msg_value end) as menu_name,\n"
                + "ims_menu.menu_type,ims_menu.icon_code\n"
                + "from ims_menu\n"
                + "left join ims_message\n"
                + "on ims_menu.menu_name_key=ims_message.msg_key and ims_message.locale_code=:current_locale_code\n"
                + "left join ims_message def_message\n"
                + "on ims_menu.menu_name_key=def_message.msg_key and def_message.locale_code=:default_locale_code\n"
                + "where ims_menu.menu_type=:menu_type";
        // These three keys overwrite whatever the caller sent under the same names, so the menu
        // type is always i. For example, with locale en_US and only a zh_CN message, the zh_CN
        // text is returned.
        params.setString("current_locale_code", this.requestHelper.getLocaleCode());
        params.setString("default_locale_code", "zh_CN");
        params.setString("menu_type", "i");
        return this.masterDaoHelper.select(sql, params);
    }
}
