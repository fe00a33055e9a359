/*
 * Offers an organisation-permission check for data rows in the current request, plus two
 * independent concurrent key-value stores: a general object cache and a record of kicked clients.
 * The three helpers are field-injected, so the check only works on an instance populated by
 * Spring. The stores need no injection and hold whatever callers put in them for the life of the
 * instance.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 组织权限检查,以及缓存对象和被踢客户端的存取
 */
public class CheckBridgeHelper {
    @Autowired
    private RequestHelper requestHelper;
    @Autowired
    private AuthorityHelper authorityHelper;
    @Autowired
    private MessageHelper messageHelper;
    /**
     * ConcurrentHashMap rejects null keys and values, so a null in setObject or setKickClientName
     * throws NullPointerException.
     */
    private Map<String,Object> cacheMap= new ConcurrentHashMap<>(16);
    private Map<String,Object> kickedClientMap=new ConcurrentHashMap<>(16);

    /**
     * 检查当前用户是否拥有数据行中组织的权限
     * @param dataRow 待检查的数据行
     * */
    public void checkOrgAuthority(final DataRow dataRow) {
        // Outside a request, no check is made and every row passes.
        if((requestHelper.getRequest()!=null)){
            String menuCode=requestHelper.getMenuCode();
            // The user code is only used in the error message; "" when no user is present.
            String userCode=requestHelper.getUser()!=null?requestHelper.getUser().getUserCode():"";
            String authorityCode=requestHelper.getAuthorityCode();
            // If either the menu code or the authority code is empty, the row is not restricted.
            if(StringUtils.isNotEmpty(menuCode)&&StringUtils.isNotEmpty(authorityCode)){
                Collection<String> orgList= authorityHelper.getOrgList(authorityCode);
                // Rows lacking org_code or with it empty pass. For example, with allowed orgs
                // {"01","02"}, a row whose org_code is "03" throws, citing the user code and "03".
                if(dataRow.existsAndNotEmpty("org_code") && (!orgList.contains(dataRow.getString("org_code")))){
                    throw new SystemException(messageHelper.getAsFormat("common.no.menu.org.permission",new Object[]{userCode,dataRow.getString("org_code")}));
                }
            }
        }
    }

    /**
     * 记录被踢的客户端
     * @param key 被踢的触发key
     * @param value 存在的内容
     */
    public void setKickClientName(final String key, final Object value){
        kickedClientMap.put(key,value);
    }

    /**
     * 移除被踢的客户端
     * @param key key值
     */
    public void removeKickClientName(final String key){
        kickedClientMap.remove(key);
    }


    /**
     * 获取被踢的客户端
     * @param key key值
     * @return 对应的KEY键值
     */
    public Object getKickClientObject(final String key){
        return kickedClientMap.get(key);
    }

    /**
     * 设置对象
     * @param key key值
     * @param value value值
     */
    public void setObject(final String key, final Object value){
        cacheMap.put(key,value);
    }

    /**
     * 移除对象
     * @param key key名称
     */
    public void removeObject(final String key){
        cacheMap.remove(key);
    }

    /**
     * 获取对象
     * @param key key值
     * @return 获取对象 对应的KEY键值
     */
    public Object getObject(final String key){
        return cacheMap.get(key);
    }

    /**
     * 获取全部的键值对象
     * @return 获取全部的键值对象
     */
    public Map<String, Object> getObjects(){
        // Returns a snapshot copy, so changes to the result do not reach the cache.
        return new HashMap<>(cacheMap);
    }

}
