package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.web.cache.AuthorityHelper;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 业务处理基类 <br/>
 * 基础功能开发时，注入基类中的成员变量即可快速开发
 */
public class BaseService {
    /**
     * 消息帮助类
     */
    @Autowired
    protected MessageHelper messageHelper;
    /**
     * 请求帮助类
     */
    @Autowired
    protected RequestHelper requestHelper;
    /**
     * 校验帮助类
     */
    @Autowired
    protected CheckHelper checkHelper;
    /**
     * 主配置文件
     */
    @Autowired
    protected ConfigHelper configHelper;
    /**
     * 主库数据库操作类
     */
    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    /**
     * UUID生成帮助类
     */
    @Autowired
    protected UuidHelper uuidHelper;
    /**
     * 权限帮助类
     */
    @Autowired
    protected AuthorityHelper authorityHelper;
    /**
     * 系统内置操作权限帮助类
     */
    @Autowired
    protected GrantHelper grantHelper;
}
