/*
 * Builds, in its constructor, the full list of receipt-order-type parameter definitions and hands
 * each one to the inherited add method, in ascending parameter-code order. Each definition starts
 * in setAttr. The constructor then gives it one of three extras: an option map of key/label pairs
 * for the combox and listCombox controls, a numeric rule for the int control, or a transaction
 * message code for the textbox name rows. The textbox parameters come in code/name pairs, and each
 * name row points back to the code default of the row just before it.
 */
package com.renvevex.ims.wms.dbinit.dml;

import com.renvevex.ims.bs.util.PrmRuleDto;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.wms.util.BaseWmsRoTypePrmDml;
import com.renvevex.ims.wms.util.WmsRoTypePrmDto;

/**
 * Wms收货单类型参数初始化类
 */
@DbMetaData
public class WmsRoTypePrmDml extends BaseWmsRoTypePrmDml {
    /**
     * Creates a new DTO from the code and name, then copies the description, default value and
     * control type onto it. Null description or default values are stored as given. It returns the
     * DTO without adding it, so the caller can attach options or rules first.
     */
    private WmsRoTypePrmDto setAttr(String prmCode, String prmName, String prmDesc, Object defaultValue, String prmControlType) {
        WmsRoTypePrmDto dto = new WmsRoTypePrmDto(prmCode, prmName);
        dto.setPrmDesc(prmDesc);
        dto.setDefaultValue(defaultValue);
        dto.setControlType(prmControlType);
        return dto;
    }

    /**
     * Wms收货单参数构造函数
     */
    public WmsRoTypePrmDml() {
        // This one variable is reused by every block. Each block must call add before the next
        // setAttr reassigns it, or that definition is dropped.
        WmsRoTypePrmDto prmDto = null;
        // The listCombox parameters (ro0001, ro0003, ro0014, ro0016) all pass a null default,
        // while every combox parameter gets a default key.
        prmDto = setAttr("ro0001", "单据必填项", null, null, "listCombox");
        prmDto.addMapValue(1, "供应商编码");
        prmDto.addMapValue(2, "客户编码");
        prmDto.addMapValue(3, "ASN");
        prmDto.addMapValue(4, "工单编码");
        prmDto.addMapValue(5, "部门编码");
        prmDto.addMapValue(6, "ERP单据类型编码");
        prmDto.addMapValue(7, "项目编码");
        this.add(prmDto);

        // The default 1 must match a key in this parameter's option map, here the first of the two
        // entries.
        prmDto = setAttr("ro0002", "收料流程", "先收后检：先收料再物料IQC；先检后收：先物料IQC再收料", 1, "combox");
        prmDto.addMapValue(1, "先收后检");
        prmDto.addMapValue(2, "先检后收");
        this.add(prmDto);

        prmDto = setAttr("ro0003", "采集类型", null, null, "listCombox");
        prmDto.addMapValue(1, "容器LPN");
        prmDto.addMapValue(2, "客退编码");
        prmDto.addMapValue(3, "产品SN");
        this.add(prmDto);

        // The three comparison-mode parameters (ro0004 to ro0006) share the same key 1 to 3 option
        // map, and each defaults to key 1.
        prmDto = setAttr("ro0004", "供应商对照码核对模式", null, 1, "combox");
        prmDto.addMapValue(1, "不核对");
        prmDto.addMapValue(2, "部分核对");
        prmDto.addMapValue(3, "全部核对");
        this.add(prmDto);

        prmDto = setAttr("ro0005", "客户对照码核对模式", null, 1, "combox");
        prmDto.addMapValue(1, "不核对");
        prmDto.addMapValue(2, "部分核对");
        prmDto.addMapValue(3, "全部核对");
        this.add(prmDto);

        prmDto = setAttr("ro0006", "制造商对照码核对模式", null, 1, "combox");
        prmDto.addMapValue(1, "不核对");
        prmDto.addMapValue(2, "部分核对");
        prmDto.addMapValue(3, "全部核对");
        this.add(prmDto);

        prmDto = setAttr("ro0007", "超过最高库存收料管控方式", null, 1, "combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "提示且允许收料");
        prmDto.addMapValue(3, "禁止收料");
        this.add(prmDto);

        // ro0008 and ro0009 default to key 3, the last option, while ro0007 above uses the same
        // map but defaults to key 1.
        prmDto = setAttr("ro0008", "超过保质期收料管控方式", null, 3, "combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "提示且允许收料");
        prmDto.addMapValue(3, "禁止收料");
        this.add(prmDto);

        prmDto = setAttr("ro0009", "红牌物料收料管控方式", null, 3, "combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "提示且允许收料");
        prmDto.addMapValue(3, "禁止收料");
        this.add(prmDto);

        prmDto = setAttr("ro0010", "物料编码收料生产批次来源", "只对按“批次”管理的物料生效", 1, "combox");
        prmDto.addMapValue(1, "采集");
        prmDto.addMapValue(2, "自动生成");
        this.add(prmDto);

        // The int parameter's default of 0 equals the rule's minimum. Its description makes 0 mean
        // no check, so any value from 1 to 9999 turns the check on.
        prmDto = setAttr("ro0011", "剩余未超期天数", "当此值为零时不管控，否则管控物料实际剩余未超期天数不能小于此值", 0, "int");
        // The rule DTO must be set before the two getRuleDto calls below, which change that same
        // object in place.
        prmDto.setRuleDto(new PrmRuleDto());
        prmDto.getRuleDto().setMinValue(0);
        prmDto.getRuleDto().setMaxValue(9999.0);
        this.add(prmDto);

        prmDto = setAttr("ro0012", "入库确认模式", null, 1, "combox");
        prmDto.addMapValue(1, "禁用");
        prmDto.addMapValue(2, "启用且良品与不良品合并");
        prmDto.addMapValue(3, "启用且良品与不良品分开");
        this.add(prmDto);

        // Unlike the other option maps, this one starts at key 0. The default 1 selects the second
        // entry, not the first.
        prmDto = setAttr("ro0013", "检验模式", null, 1, "combox");
        prmDto.addMapValue(0, "禁用检验");
        prmDto.addMapValue(1, "按物料");
        prmDto.addMapValue(2, "按物料+生产批次");
        prmDto.addMapValue(3, "按物料+SKU");
        prmDto.addMapValue(4, "按物料+生产批次+SKU");
        this.add(prmDto);

        // The keys here are meant to be picked as a list with no default, so any mix of the three
        // entries, or none, is possible.
        prmDto = setAttr("ro0014", "交易模式", null, null, "listCombox");
        prmDto.addMapValue(1, "禁用入库交易队列");
        prmDto.addMapValue(2, "禁用检验交易队列");
        prmDto.addMapValue(3, "禁用确认交易队列");
        this.add(prmDto);

        prmDto = setAttr("ro0015", "物料流向", null, 1, "combox");
        prmDto.addMapValue(1, "仓库");
        prmDto.addMapValue(2, "先入库然后自动备料到工单");
        this.add(prmDto);

        // This option map has a single entry, key 1.
        prmDto = setAttr("ro0016", "物料明细只读栏位", null, null, "listCombox");
        prmDto.addMapValue(1, "采购单编码");
        this.add(prmDto);

        prmDto = setAttr("ro0017", "单据状态管控方式", null, 1, "combox");
        prmDto.addMapValue(1, "不管控");
        prmDto.addMapValue(2, "已审核的单据才允许收料");
        this.add(prmDto);

        // The parameter codes jump from ro0017 to ro0100 here. From this point every definition is
        // a textbox whose default is plain text rather than an option key.
        prmDto = setAttr("ro0100", "收料交易编码", null, "WMSRCV001", "textbox");
        this.add(prmDto);
        // Each name row repeats its partner's code-row default through setDefaultTrxTypeMsgCode
        // and is marked setValid(false). If a code default changes, the matching string on the
        // next row must change with it.
        prmDto = setAttr("ro0101", "收料交易名称", null, "收料", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSRCV001");
        prmDto.setValid(false);
        this.add(prmDto);

        prmDto = setAttr("ro0102", "备品收料交易编码", null, "WMSRCV002", "textbox");
        this.add(prmDto);
        prmDto = setAttr("ro0103", "备品收料交易名称", null, "备品收料", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSRCV002");
        prmDto.setValid(false);
        this.add(prmDto);

        // The codes jump again to ro0124. From here on, even codes hold the confirm transaction
        // code and odd codes hold its name, with the WMSCFM suffix going up by one for each pair.
        prmDto = setAttr("ro0124", "收料确认交易编码", null, "WMSCFM001", "textbox");
        this.add(prmDto);
        prmDto = setAttr("ro0125", "收料确认交易名称", null, "收料确认", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSCFM001");
        prmDto.setValid(false);
        this.add(prmDto);

        prmDto = setAttr("ro0126", "备品收料确认交易编码", null, "WMSCFM002", "textbox");
        this.add(prmDto);
        prmDto = setAttr("ro0127", "备品收料确认交易名称", null, "备品收料确认", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSCFM002");
        prmDto.setValid(false);
        this.add(prmDto);

        prmDto = setAttr("ro0128", "不良品收料确认交易编码", null, "WMSCFM003", "textbox");
        this.add(prmDto);
        prmDto = setAttr("ro0129", "不良品收料确认交易名称", null, "不良品收料确认", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSCFM003");
        prmDto.setValid(false);
        this.add(prmDto);

        prmDto = setAttr("ro0130", "备品不良收料确认交易编码", null, "WMSCFM004", "textbox");
        this.add(prmDto);
        prmDto = setAttr("ro0131", "备品不良收料确认交易名称", null, "备品不良收料确认", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSCFM004");
        prmDto.setValid(false);
        this.add(prmDto);

        prmDto = setAttr("ro0132", "报废品收料确认交易编码", null, "WMSCFM005", "textbox");
        this.add(prmDto);
        prmDto = setAttr("ro0133", "报废品收料确认交易名称", null, "报废品收料确认", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSCFM005");
        prmDto.setValid(false);
        this.add(prmDto);

        prmDto = setAttr("ro0134", "备品报废收料确认交易编码", null, "WMSCFM006", "textbox");
        this.add(prmDto);
        prmDto = setAttr("ro0135", "备品报废收料确认交易名称", null, "备品报废收料确认", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSCFM006");
        prmDto.setValid(false);
        this.add(prmDto);

        prmDto = setAttr("ro0136", "拒收品收料确认交易编码", null, "WMSCFM007", "textbox");
        this.add(prmDto);
        prmDto = setAttr("ro0137", "拒收品收料确认交易名称", null, "拒收品收料确认", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSCFM007");
        prmDto.setValid(false);
        this.add(prmDto);

        prmDto = setAttr("ro0138", "备品拒收收料确认交易编码", null, "WMSCFM008", "textbox");
        this.add(prmDto);
        prmDto = setAttr("ro0139", "备品拒收收料确认交易名称", null, "备品拒收收料确认", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSCFM008");
        prmDto.setValid(false);
        this.add(prmDto);

        prmDto = setAttr("ro0140", "检验过程报废收料确认交易编码", null, "WMSCFM009", "textbox");
        this.add(prmDto);
        prmDto = setAttr("ro0141", "检验过程报废收料确认交易名称", null, "检验过程报废收料确认", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSCFM009");
        prmDto.setValid(false);
        this.add(prmDto);

        prmDto = setAttr("ro0142", "备品检验过程报废收料确认交易编码", null, "WMSCFM010", "textbox");
        this.add(prmDto);
        prmDto = setAttr("ro0143", "备品检验过程报废收料确认交易名称", null, "备品检验过程报废收料确认", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSCFM010");
        prmDto.setValid(false);
        this.add(prmDto);

        // This last pair ends the sequence at ro0145 and WMSCFM011. A new pair should use the same
        // two-add pattern with the next even/odd codes.
        prmDto = setAttr("ro0144", "标本收料确认交易编码", null, "WMSCFM011", "textbox");
        this.add(prmDto);
        prmDto = setAttr("ro0145", "标本收料确认交易名称", null, "标本收料确认", "textbox");
        prmDto.setDefaultTrxTypeMsgCode("WMSCFM011");
        prmDto.setValid(false);
        this.add(prmDto);
    }
}
