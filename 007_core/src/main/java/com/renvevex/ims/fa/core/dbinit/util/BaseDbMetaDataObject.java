package com.renvevex.ims.fa.core.dbinit.util;

import com.renvevex.ims.fa.core.uuid.UuidHelper;
import com.renvevex.ims.fa.core.uuid.impl.UuidHelperImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * 基本数据库元数据配置
 *
 */
public class BaseDbMetaDataObject {

    /**
     * UUID 操作helper
     */
    protected static final UuidHelper UUID_HELPER = new UuidHelperImpl();

    /**
     * 名称
     */
    private String name;

    /**
     * 描述
     */
    private String desc = "";

    /**
     * 数据库元数据配置上下文
     */
    private DbMetaContext dbMetaContext = null;

    /**
     * 构造函数
     *
     * @param name 元数据名称
     */
    public BaseDbMetaDataObject(final String name) {
        this(name, "");
    }

    /**
     * 构造函数
     *
     * @param name 元数据名称
     * @param desc 元数据描述
     */
    public BaseDbMetaDataObject(final String name, final String desc) {
        // The name is lower-cased, then trimmed, so " T_User " becomes "t_user". Null or empty
        // becomes "", and a name of only spaces also ends up "".
        this.name = StringUtils.isNotEmpty(name) ? name.toLowerCase().trim() : "";
        // The description is kept as given and may be null; getDesc reads null as "".
        this.desc = desc;
    }

    /**
     * 获取名称
     *
     * @return 名称
     */
    public String getName() {
        return this.name != null ? this.name : "";
    }

    /**
     * 设置名称
     *
     * @param name 名称
     */
    public void setName(final String name) {
        // This applies the same normalisation as the constructor, so names set either way compare
        // alike.
        this.name = StringUtils.isNotEmpty(name) ? name.toLowerCase().trim() : "";
    }

    /**
     * 获取描述
     *
     * @return 描述
     */
    public String getDesc() {
        return desc != null ? desc : "";
    }

    /**
     * 设置描述
     *
     * @param desc 描述
     */
    public void setDesc(final String desc) {
        this.desc = desc;
    }

    /**
     * 获取数据库元数据配置上下文
     *
     * @return 数据库元数据配置上下文
     */
    public DbMetaContext getDbMetaContext() {
        return dbMetaContext;
    }

    /**
     * 设置数据库元数据配置上下文
     *
     * @param dbMetaContext 数据库元数据配置上下文
     */
    protected void setDbMetaContext(final DbMetaContext dbMetaContext) {
        this.dbMetaContext = dbMetaContext;
    }
}
