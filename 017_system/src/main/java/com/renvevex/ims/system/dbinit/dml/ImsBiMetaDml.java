package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsBiMetaDml;

/**
 * 数据库初始化设置: 报表数据源资源表
 *
 */
@DbMetaData
public class ImsBiMetaDml extends BaseImsBiMetaDml {
}
