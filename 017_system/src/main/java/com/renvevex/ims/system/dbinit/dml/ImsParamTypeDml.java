/*
 * Registers ten parameter types through the inherited add(code, order, label). The orders rise
 * from 10 to 120, mostly in steps of 10 or 20, with im placed at 55 between email (50) and atts
 * (60).
 */
package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsParamTypeDml;

@DbMetaData
public class ImsParamTypeDml extends BaseImsParamTypeDml {

    public ImsParamTypeDml() {
        add("currency",10,"通用配置");

        add("security",20,"安全配置");

        add("imports",30,"导入配置");

        add("export",40,"导出配置");

        add("email",50,"邮件配置");

        add("im",55,"消息平台配置");

        add("atts",60,"通用附件配置");

        add("iot_atts",80,"通用IOT附件配置");

        add("mes_atts",100,"通用MES附件配置");

        add("synanet_ai",120,"数垒大模型配置");

    }
}
