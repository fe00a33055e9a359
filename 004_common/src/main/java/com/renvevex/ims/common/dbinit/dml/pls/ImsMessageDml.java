/*
 * Registers the pls message keys with their Chinese texts. Each add call in the constructor pairs
 * one key with one text, so every key is present as soon as an instance is built.
 */
package com.renvevex.ims.common.dbinit.dml.pls;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

@DbMetaData
public class ImsMessageDml extends BaseImsMessageDml {

    public ImsMessageDml() {

        add("pls.msg.0001", "模具明细");
        add("pls.msg.0002", "已维护");
        add("pls.msg.0003", "产品明细");
        add("pls.msg.0004", "单位(克)");
        add("pls.msg.0005", "产品模穴明细");
        // Each %s is filled in order from the caller's arguments, so this text takes two values
        // and 0009 below takes five.
        add("pls.msg.0006", "PLS0006：工装编码：%s、产品编码：%s 的模穴信息维护不全。");
        add("pls.msg.0007", "设备明细");
        add("pls.msg.0008", "料斗明细");
        add("pls.msg.0009", "PLS0009：设备编码：%s 的锁模力(吨)：%s 不正确，值超出工装编码：%s 吨位上下限范围(%s ~ %s)。");
        add("pls.msg.0010", "PLS0010：工装编码：%s 的子模信息与设备编码：%s 的料斗信息关系维护不全。");
        add("pls.msg.0011", "配方物料导入");
        add("pls.msg.0012", "PLS0012：物料总调配比例要等于100，不能操作。");
    }
}
